package com.solsatra.android.GAND.GloftDH3M.S480x800;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.port.ui.Graphics;
import app.port.ui.Image;

import com.solsatra.android.wrapper.GamePaths;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A sprite sheet: modules cut from an image, frames made of modules at offsets, sequences of
 * frames with durations in ticks, palettes, and the glyphs of labels. Transform flags: 1 mirrors
 * on x, 2 on y, 4 turns a quarter clockwise (after mirroring). Loaded from a text asset, one
 * record a line ('#' comments, colours in hex):
 *   image PATH | module X Y W H | frame (MODULE DX DY FLAGS)... | seq (FRAME TICKS)...
 *   palette RGB... | anchor FRAME (X Y)... | glyphs FIRST_MODULE CHARS
 * Palette 0 lists colours of the image; palette k draws colour j of palette 0 as its colour j.
 */
public final class SpriteSheet {
	// One image per palette
	private Image[] images;
	private int palette;
	private int[][] modules;
	// A frame's entries are firstEntry[f]..firstEntry[f + 1] - 1; each entry is module, dx, dy, flags
	private int[] firstEntry;
	private int[][] entries;
	// Frame boxes relative to the frame's anchor: x, y, w, h
	private int[][] boxes;
	private int[][] anchors;
	// Per sequence: frame, ticks, frame, ticks...
	private int[][] sequences;
	private int glyphModule;
	private String glyphChars = "";
	private final int[] textGlyphs = new int[256];
	// Modules groupFirst[i]..groupFirst[i] + groupCount[i] - 1 are drawn from children[i], when set
	private final int[] groupFirst = new int[7];
	private final int[] groupCount = new int[7];
	private SpriteSheet[] children;
	private byte[] childPalettes;
	private short[] childOffsets;

	public static SpriteSheet load(String name) {
		AssetManager assets = GamePaths.getContext().getAssets();
		SpriteSheet sheet = new SpriteSheet();
		Bitmap bitmap = null;
		ArrayList<int[]> modules = new ArrayList<>(), frames = new ArrayList<>(), sequences = new ArrayList<>(), palettes = new ArrayList<>(), anchors = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(assets.open(name)))) {
			for (String line; (line = in.readLine()) != null;) {
				// Blank lines, '#' lines and unknown record words all fall to default and are
				// skipped.
				String[] words = line.trim().split("\\s+");
				switch (words[0]) {
				case "image":
					try (InputStream image = assets.open(words[1])) {
						// A later image record replaces the earlier one. A sheet needs one: with
						// none the bitmap stays null and getWidth below fails.
						bitmap = BitmapFactory.decodeStream(image);
					}
					break;
				case "module":
					modules.add(numbers(words, 10));
					break;
				case "frame":
					frames.add(numbers(words, 10));
					break;
				case "seq":
					sequences.add(numbers(words, 10));
					break;
				case "palette":
					palettes.add(numbers(words, 16));
					break;
				case "anchor":
					anchors.add(numbers(words, 10));
					break;
				case "glyphs":
					sheet.glyphModule = Integer.parseInt(words[1]);
					// The characters are the rest of the untrimmed line after its second single
					// space, so a space can be a glyph.
					sheet.glyphChars = line.split(" ", 3)[2];
					break;
				default:
					break;
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(name, e);
		}
		sheet.modules = modules.toArray(new int[0][]);
		sheet.sequences = sequences.toArray(new int[0][]);
		sheet.firstEntry = new int[frames.size() + 1];
		ArrayList<int[]> entries = new ArrayList<>();
		sheet.boxes = new int[frames.size()][];
		for (int f = 0; f < frames.size(); f++) {
			int[] frame = frames.get(f);
			int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
			// Numbers come in fours, and a shorter tail is dropped. Modules may be listed after
			// frames, since the whole file is read first.
			for (int i = 0; i + 3 < frame.length; i += 4) {
				int[] entry = Arrays.copyOfRange(frame, i, i + 4);
				entries.add(entry);
				int[] module = sheet.modules[entry[0]];
				boolean turned = (entry[3] & 4) != 0;
				left = Math.min(left, entry[1]);
				top = Math.min(top, entry[2]);
				// A quarter turn swaps the module's width and height.
				right = Math.max(right, entry[1] + (turned ? module[3] : module[2]));
				bottom = Math.max(bottom, entry[2] + (turned ? module[2] : module[3]));
			}
			sheet.firstEntry[f + 1] = entries.size();
			// A frame without entries gets a zero box rather than the extremes. Entries at -4, 0
			// and 2, 3 with 8 x 8 modules give -4, 0, 14, 11.
			sheet.boxes[f] = frame.length < 4 ? new int[4] : new int[] {left, top, right - left, bottom - top};
		}
		sheet.entries = entries.toArray(new int[0][]);
		sheet.anchors = new int[frames.size()][];
		for (int[] points : anchors) {
			// Frames without an anchor record keep null. A second record for the same frame
			// replaces the first.
			sheet.anchors[points[0]] = Arrays.copyOfRange(points, 1, points.length);
		}
		// There is always one image, even when no palette is listed.
		sheet.images = new Image[Math.max(1, palettes.size())];
		sheet.images[0] = new Image(bitmap);
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		for (int k = 1; k < palettes.size(); k++) {
			// Pixels are read again for each palette, since the last pass overwrote them.
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			for (int p = 0; p < pixels.length; p++) {
				// Only RGB is matched and replaced, and alpha stays. Colours absent from palette
				// 0, or past the end of palette k, keep their value.
				int j = indexOf(palettes.get(0), pixels[p] & 0xffffff);
				if (j >= 0 && j < palettes.get(k).length) {
					pixels[p] = pixels[p] & 0xff000000 | palettes.get(k)[j];
				}
			}
			sheet.images[k] = new Image(Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888));
		}
		// No character has a glyph until cacheText.
		Arrays.fill(sheet.textGlyphs, -1);
		return sheet;
	}

	private static int[] numbers(String[] words, int radix) {
		int[] values = new int[words.length - 1];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt(words[i + 1], radix);
		}
		return values;
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	// Tells the drawing code the size of the buffer it draws into: modules wholly outside are skipped
	static void setBufferSize(int width, int height) {
		GfxUtil.bufferWidth = width;
		GfxUtil.bufferHeight = height;
	}

	public int getPalette() {
		return palette;
	}

	public void setPalette(int palette) {
		this.palette = palette;
	}

	// Frames in the sequence
	public int getFrameCount(int seq) {
		// Entries are frame, ticks pairs; an odd last value is ignored.
		return sequences[seq].length / 2;
	}

	// Frame id of the sequence's frame
	public int getFrameId(int seq, int frame) {
		return sequences[seq][frame * 2];
	}

	// Duration in ticks of the sequence's frame
	public int getFrameTicks(int seq, int frame) {
		return sequences[seq][frame * 2 + 1];
	}

	public int getFrameX(int frame) {
		return boxes[frame][0];
	}

	public int getFrameY(int frame) {
		return boxes[frame][1];
	}

	public int getFrameW(int frame) {
		return boxes[frame][2];
	}

	public int getFrameH(int frame) {
		return boxes[frame][3];
	}

	// Left, top, right, bottom of the frame drawn at x, y with the flags
	public void computeBoundsScaled(int[] bounds, int frame, int x, int y, int flags) {
		int[] box = place(boxes[frame][0], boxes[frame][1], boxes[frame][2], boxes[frame][3], flags);
		bounds[0] = x + box[0];
		bounds[1] = y + box[1];
		// Right and bottom are exclusive: left plus width.
		bounds[2] = bounds[0] + box[2];
		bounds[3] = bounds[1] + box[3];
	}

	// Points of the frame as x, y pairs, or null
	public int[] getAnchorPoints(int frame) {
		return anchors[frame];
	}

	// Frame entries of the whole sheet; 0 when the sheet is modules only
	public int getEntryCount() {
		return entries.length;
	}

	public int getEntriesPerFrame(int frame) {
		return firstEntry[frame + 1] - firstEntry[frame];
	}

	public int getEntryDyAt(int frame, int entry) {
		return entries[firstEntry[frame] + entry][2];
	}

	// Advance of a glyph module: its width plus the spacing
	public int getEntryDxAt(int module, int spacing) {
		return modules[module][2] + spacing;
	}

	// Looks up the glyphs of the text's characters (and the space) for getGlyph
	public void cacheText(String text) {
		// The space is always looked up. Characters from 256 up are not stored, and entries from
		// earlier texts stay.
		text += ' ';
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int k = glyphChars.indexOf(c);
			if (c < textGlyphs.length) {
				textGlyphs[c] = k < 0 ? -1 : glyphModule + k;
			}
		}
	}

	// Glyph module of a character of the cached text, or -1
	public int getGlyph(int c) {
		return c >= 0 && c < textGlyphs.length ? textGlyphs[c] : -1;
	}

	public void drawEntry(Graphics g, int module, int x, int y, int flags) {
		drawModule(g, module, x, y, flags);
	}

	// Modules first..first + count - 1 form group i
	public void setGroup(int i, int first, int count) {
		groupFirst[i] = first;
		groupCount[i] = count;
	}

	// Group i is drawn from sheets[i] (when set) with palette palettes[i], module m as m + offsets[i]
	public void setChildren(SpriteSheet[] sheets, byte[] palettes, short[] offsets) {
		children = sheets;
		childPalettes = palettes;
		childOffsets = offsets;
	}

	// The module's box, x, y at its top-left
	public void drawModule(Graphics g, int module, int x, int y, int flags) {
		// The first group holding the module wins. Its child draws with palette childPalettes[i],
		// then gets its own palette back.
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i] != null && module >= groupFirst[i] && module < groupFirst[i] + groupCount[i]) {
				int old = children[i].palette;
				children[i].palette = childPalettes[i];
				children[i].drawModule(g, module + childOffsets[i], x, y, flags);
				children[i].palette = old;
				return;
			}
		}
		int[] m = modules[module];
		int width = (flags & 4) != 0 ? m[3] : m[2];
		int height = (flags & 4) != 0 ? m[2] : m[3];
		// Culling happens only when a buffer size is set. A box ending exactly at 0 counts as
		// outside.
		if (GfxUtil.bufferWidth > 0 && (x >= GfxUtil.bufferWidth || y >= GfxUtil.bufferHeight || x + width <= 0 || y + height <= 0)) {
			return;
		}
		// A palette past the images falls back to image 0.
		g.drawRegion(images[palette < images.length ? palette : 0], m[0], m[1], m[2], m[3], flags, x, y);
	}

	// The frame's anchor at x, y
	public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		drawAllRows(g, frame, x, y, flags, 0, 0);
	}

	public void paintAnimFrame(Graphics g, int seq, int frame, int x, int y, int flags) {
		drawFrame(g, getFrameId(seq, frame), x, y, flags);
	}

	// Every entry of the frame, with point hx, hy of the frame at x, y (the flags turn about it)
	public void drawAllRows(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
		for (int e = firstEntry[frame]; e < firstEntry[frame + 1]; e++) {
			int[] entry = entries[e];
			int[] m = modules[entry[0]];
			boolean turned = (entry[3] & 4) != 0;
			// The entry's own turn sizes the module before the outer flags place it about hx, hy.
			int[] box = place(entry[1] - hx, entry[2] - hy, turned ? m[3] : m[2], turned ? m[2] : m[3], flags);
			drawModule(g, entry[0], x + box[0], y + box[1], combine(entry[3], flags));
		}
	}

	// The box x, y, w, h after the flags, as drawRepeatedTile places it
	private static int[] place(int x, int y, int width, int height, int flags) {
		// Mirroring on x with x 2 and width 5 gives -7, so the box covers -7..-2.
		if ((flags & 1) != 0) {
			x = -x - width;
		}
		if ((flags & 2) != 0) {
			y = -y - height;
		}
		// The quarter turn maps x, y, w, h to -y - h, x, h, w, so 2, 3, 5, 4 becomes -7, 2, 4, 5.
		return (flags & 4) != 0 ? new int[] {-y - height, x, height, width} : new int[] {x, y, width, height};
	}

	private static int[] turn(int flags, int x, int y) {
		return place(x, y, 0, 0, flags);
	}

	// The flags that act as inner then outer
	private static int combine(int inner, int outer) {
		// Point 1, 2 lands differently under each of the flag values 0..7, so the first match is
		// the composition, and one is always found among them. Mirroring x twice gives 0, and two
		// quarter turns give 3.
		int[] p = turn(inner, 1, 2);
		p = turn(outer, p[0], p[1]);
		int flags = 0;
		while (!Arrays.equals(turn(flags, 1, 2), p)) {
			flags++;
		}
		return flags;
	}
}
