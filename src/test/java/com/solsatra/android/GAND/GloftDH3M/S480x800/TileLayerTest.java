package com.solsatra.android.GAND.GloftDH3M.S480x800;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.port.ui.Graphics;
import app.port.ui.Image;
import app.ui.AppConfig;

import com.solsatra.android.GAND.GloftDH3M.Animation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileLayerTest {
	/**
	 * Compared with Bitmap.getPixel, which gives ARGB ints; a pixel nothing drew on reads 0 in
	 * these tests.
	 */
	private static final int BLACK = 0xff000000, RED = 0xffd04040, BLUE = 0xff4060d0, GREEN = 0xff40d060;
	private static final int TILE = 0xff3a7d44, BROWN = 0xff7d5a3a, BLUE_TILE = 0xff3a5a7d;
	private Image screen;

	@Before
	public void setUp() {
		AppConfig.activity = Robolectric.buildActivity(Activity.class).get();
		// A fresh 64x48 screen per test, with GfxUtil's shared graphics pointed at it, so one
		// test's drawing never reaches another.
		screen = Image.createImage(64, 48);
		GfxUtil.graphics = screen.getGraphics();
	}

	private int pixel(int x, int y) {
		return screen.bitmap.getPixel(x, y);
	}

	// player seq 1: frames 0, 1 of 4 ticks each = 4 * (1000 / 24) ms
	@Test
	public void sequenceAdvancesByTheSheetsTicksThenEndsOrRepeats() {
		AnimatedTileLayer layer = new AnimatedTileLayer(SpriteSheet.load("sprites/player.txt"), 0, 0);
		// 2 passes, after which it holds the last frame; -1 at 61 repeats without end, so isDone
		// stays false.
		layer.setSequence(1, 2);
		// 163 + 1 = 164 ms, which is 4 ticks of 41 ms (1000 / 24 in ints), one whole frame; the
		// frame still reads 0 until the next advanceTime, even one of 0 ms.
		layer.advanceTime(163);
		layer.advanceTime(1);
		assertEquals(0, layer.getFrame());
		layer.advanceTime(0);
		assertEquals(1, layer.getFrame());
		int[] frames = new int[4];
		for (int i = 0; i < 4; i++) {
			layer.advanceTime(164);
			frames[i] = layer.getFrame();
		}
		// two passes, then it stays on the last frame, done
		assertArrayEquals(new int[] {1, 0, 1, 1}, frames);
		assertTrue(layer.isDone());

		layer.setSequence(1, -1);
		for (int i = 0; i < 20; i++) {
			layer.advanceTime(164);
		}
		assertFalse(layer.isDone());
		assertEquals(1, layer.getFrame());
	}

	@Test
	public void animationDrawsItsChildrenAfterItInPriorityOrder() {
		SpriteSheet sheet = SpriteSheet.load("sprites/player.txt");
		Animation parent = node(sheet, 20, 0);
		// added high priority first: the list, not the adding order, decides
		parent.addChild(node(sheet, 36, 2), 5);
		parent.addChild(node(sheet, 28, 1), 1);
		parent.render(GfxUtil.graphics);
		// bodies span x-12..x+12 at rows 8..40: parent red, then blue (1), then green (5)
		assertEquals(RED, pixel(10, 35));
		// X 20 lies in red (8..32) and blue; blue wins over the parent.
		assertEquals(BLUE, pixel(20, 35));
		// X 30 lies in both the blue (16..40) and the green (24..48) body; green showing proves
		// priority 5 drew last.
		assertEquals(GREEN, pixel(30, 35));
		assertEquals(GREEN, pixel(44, 35));
	}

	@Test
	public void removedOrResetParentsChildrenCanBeAddedAgain() {
		SpriteSheet sheet = SpriteSheet.load("sprites/player.txt");
		Animation parent = node(sheet, 20, 0);
		Animation child = node(sheet, 36, 2);
		parent.addChild(child, 5);
		parent.removeChild(child);
		// 0 is what addChild gives when it takes the child; removal, and at 93 the old parent's
		// reset, must free it for another parent.
		assertEquals(0, parent.addChild(child, 5));
		parent.reset();
		assertEquals(0, node(sheet, 20, 0).addChild(child, 1));
	}

	@Test
	public void savedSequenceWhoseSheetIsGoneEndsWithoutRestoring() {
		Animation node = node(SpriteSheet.load("sprites/player.txt"), 20, 0);
		node.saveAndSelect(1);
		// The sheet goes away while a saved sequence waits; the tick must drop the saved state
		// rather than restore it.
		node.setContent(null);
		node.tick();
		assertFalse(node.hasSavedState());
	}

	private static Animation node(SpriteSheet sheet, int x, int palette) {
		Animation node = new Animation();
		node.setContent(sheet);
		node.selectIndex(0, true);
		node.palette = palette;
		node.setPosition(x, 40);
		return node;
	}

	@Test
	public void mirroredFrameDrawsMirrored() {
		AnimatedTileLayer layer = new AnimatedTileLayer(SpriteSheet.load("sprites/player.txt"), 32, 40);
		layer.setSequence(0, -1);
		layer.render();
		// the facing mark (8x8 at x+12, y-26) is on the right
		assertEquals(RED, pixel(48, 18));
		assertEquals(0, pixel(16, 18));
		// Cleared so the second render is judged only by its own pixels.
		screen.bitmap.eraseColor(0);
		layer.setTransform(2);
		layer.render();
		assertEquals(RED, pixel(16, 18));
		assertEquals(0, pixel(48, 18));
	}

	@Test
	public void labelDrawsGlyphsAndSwitchesPalette() {
		Animation label = node(SpriteSheet.load("sprites/font.txt"), 2, 0);
		// The Java text is A, backslash, 1, B: the backslash and digit select palette 1 and take
		// no width.
		label.setLabel("A\\1B");
		label.render(GfxUtil.graphics);
		// 'A' 6 wide in white at x 2..8, 'B' after it in palette 1 (yellow)
		assertEquals(0xffffffff, pixel(4, 45));
		assertEquals(0xffffff40, pixel(10, 45));
		assertEquals(0, pixel(15, 45));
	}

	// View 64x32 over a 96x64 buffer; tiles sheet frame 0 is a 30x30 block at 1,1 of each 32x32 cell
	@Test
	public void scrolledBufferRedrawsOnlyTheNewStripAndBlitsTheWrappedPieces() {
		SpriteSheet tiles = SpriteSheet.load("sprites/tiles.txt");
		AnimatedTileLayer.initLayers(64, 32);
		AnimatedTileLayer.createLayer0();
		int[] bounds = frame(tiles, 0, 0, 0);
		assertArrayEquals(new int[] {0, 0, 96, 64}, bounds);
		// Scrolling 40 on each axis brings one new 32-pixel column and one new row into the 96x64
		// buffer.
		bounds = frame(tiles, 40, 40, 1);
		// the new column x 96..128 and row y 64..96 (their bounding box)
		assertArrayEquals(new int[] {32, 32, 128, 96}, bounds);
		// a full 32x32 tile across old and new parts: only its new parts are drawn
		tiles.setPalette(2);
		AnimatedTileLayer.drawRepeatedTile(tiles, 1, 80, 56, 0, 0, 0, 0, 0, 1, 1);
		AnimatedTileLayer.drawLayers(GfxUtil.graphics);
		// screen x, y is world 40 + x, 40 + y; world 64..96 x 32..64 was there before: kept
		assertEquals(TILE, pixel(26, 10));
		// World (88, 60) lies under the palette 2 tile at 80, 56 but in the old part, so it keeps
		// the palette 0 colour.
		assertEquals(TILE, pixel(48, 20));
		// Screen x 15 and 16 are world x 95 and 96, cell offsets 31 and 0, the gap columns between
		// two cells' 30-pixel blocks.
		assertEquals(BLACK, pixel(55, 10));
		assertEquals(BLACK, pixel(56, 10));
		// the wrapped pieces: world x 96.. is buffer x 0.., world y 64.. is buffer y 0..
		assertEquals(BROWN, pixel(57, 10));
		// World (100, 60) is in both the new column and the palette 2 tile, so only there does
		// BLUE_TILE show.
		assertEquals(BLUE_TILE, pixel(60, 20));
		assertEquals(BROWN, pixel(26, 28));
		assertEquals(BLUE_TILE, pixel(60, 28));
		// World y 63 is cell offset 31, a gap row, so nothing but black.
		assertEquals(BLACK, pixel(26, 23));
	}

	// One frame: scroll, clear what came into view, stamp tiles (in palette) over its bounds
	private static int[] frame(SpriteSheet tiles, int x, int y, int palette) {
		int[] bounds = new int[4];
		AnimatedTileLayer.setLayerPosition(x, y);
		AnimatedTileLayer.updateBuffer();
		AnimatedTileLayer.computeBounds(bounds);
		tiles.setPalette(palette);
		// Row and column counts of 32-pixel cells in the bounds; for {32, 32, 128, 96} that is 2
		// rows by 3 columns.
		AnimatedTileLayer.drawRepeatedTile(tiles, 0, bounds[0], bounds[1], 0, 0, 32, 32, 0, (bounds[3] - bounds[1]) / 32, (bounds[2] - bounds[0]) / 32);
		return bounds;
	}
}
