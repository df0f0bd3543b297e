package com.solsatra.android.GAND.GloftDH3M.S480x800;

import app.port.ui.Graphics;
import app.port.ui.Image;

import com.solsatra.android.wrapper.GamePaths;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Drawing helpers of the tile layer, the current frame's Graphics, and the packed data files.
 * Pack file (an asset, little-endian): int count N, int offset[N + 1] from the file start, then the
 * blocks; block i is offset[i]..offset[i + 1]: one flag byte, then its data.
 */
public final class GfxUtil {
	// Where AnimatedTileLayer.render draws: the Graphics of the frame being drawn
	static Graphics graphics;
	// Set while the game is paused: sound events are not played
	static boolean suspended;
	// Flag byte of the block last loaded, or the one set for the player being made
	public static int mPackFlag;
	// Size of the buffer sprites are drawn into (0: not a buffer), set by SpriteSheet.setBufferSize
	static int bufferWidth;
	static int bufferHeight;
	private static String archiveName;
	private static byte[] archive;
	// Overlay state of the hint drawing: active mode bits, level, colours, target image
	private static int modes;
	private static int overlayLevel;
	private static final int[][] tileColors = new int[16][4];
	private static Image overlayImage;
	private static boolean wide;

	static boolean hasGraphics(Graphics g) {
		return g != null;
	}

	static int getClipX(Graphics g) {
		return g.getClipX();
	}

	static int getClipY(Graphics g) {
		return g.getClipY();
	}

	static int getClipWidth(Graphics g) {
		return g.getClipWidth();
	}

	static int getClipHeight(Graphics g) {
		return g.getClipHeight();
	}

	static void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	// Narrows the clip to the rectangle, before a piece is drawn into it
	static void clipRect(Graphics g, int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	// Fills the rectangle with the current colour
	static void fillBox(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	static void drawImage(Graphics g, Image image, int x, int y) {
		g.drawImage(image, x, y);
	}

	// Rectangles given by inclusive corners
	static boolean rectOverlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		// Corners are inclusive, so rectangles that only share an edge count as overlapping:
		// right1 == left2 is enough.
		return left1 <= right2 && left2 <= right1 && top1 <= bottom2 && top2 <= bottom1;
	}

	// Grows the left, top, right, bottom bounds to hold the rectangle
	static void expandBounds(int[] bounds, int left, int top, int right, int bottom) {
		bounds[0] = Math.min(bounds[0], left);
		bounds[1] = Math.min(bounds[1], top);
		bounds[2] = Math.max(bounds[2], right);
		bounds[3] = Math.max(bounds[3], bottom);
	}

	static short readShortAt(byte[] data, int offset) {
		// Little-endian: the low byte is masked and the high byte keeps its sign. Bytes 0x34, 0x12
		// give 0x1234.
		return (short) (data[offset] & 0xff | data[offset + 1] << 8);
	}

	private static int readIntAt(byte[] data, int offset) {
		// The low half is masked so its sign bit does not fill the high half; bytes 01 00 00 00
		// give 1.
		return readShortAt(data, offset) & 0xffff | readShortAt(data, offset + 2) << 16;
	}

	static int getBufferWidth() {
		return bufferWidth;
	}

	static int getBufferHeight() {
		return bufferHeight;
	}

	public static void setPackFlag(int flag) {
		mPackFlag = flag;
	}

	// Reads the pack file of that asset name, unless it is the one already open
	static void openArchive(String name) {
		// The name is kept even when the read fails, so that name is not read again and loadBlock
		// keeps returning null until another name is opened.
		if (!name.equals(archiveName)) {
			archiveName = name;
			try (InputStream in = GamePaths.getContext().getAssets().open(name)) {
				archive = in.readAllBytes();
			} catch (IOException e) {
				archive = null;
			}
		}
	}

	// Block id of the open pack file (null when it could not be read or has no such block); sets
	// mPackFlag to its flag
	static byte[] loadBlock(int id) {
		if (archive == null || id >= readIntAt(archive, 0)) {
			return null;
		}
		// Block id starts at the int at 4 + 4 * id and ends at the next one, 8 + 4 * id; block 2
		// runs from the offset stored at byte 12 to the one stored at byte 16.
		int start = readIntAt(archive, 4 + id * 4);
		// The flag is a signed byte, so mPackFlag is -128..127.
		mPackFlag = archive[start];
		// The copy leaves out the flag byte; the end offset is exclusive.
		return Arrays.copyOfRange(archive, start + 1, readIntAt(archive, 8 + id * 4));
	}

	static void setFlag(int mode) {
		// Java uses only the low five bits of the shift count, so mode 32 sets the same bit as
		// mode 0.
		modes |= 1 << mode;
	}

	static boolean isModeActive(int mode) {
		return (modes & 1 << mode) != 0;
	}

	static void clearFlagBits() {
		modes = 0;
	}

	static void setOverlayLevel(int level) {
		overlayLevel = level;
	}

	static void setTileColor(int mode, int index, int color) {
		// Mode is 0..15 and index 0..3.
		tileColors[mode][index] = color;
	}

	// The image overlays go to, or null for the screen
	static void setCanvas(Image image) {
		overlayImage = image;
	}

	// Wide: the frame's Graphics is wider than high
	static void refreshWideFlag() {
		wide = graphics != null && graphics.getClipWidth() > graphics.getClipHeight();
	}
}
