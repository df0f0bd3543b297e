package com.solsatra.android.GAND.GloftDH3M.S480x800;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.media.Player;

import com.solsatra.android.GAND.GloftDH3M.Start;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class GameStartTest {
	/**
	 * 1 << 24, the flag raised on actors to send them a hit.
	 */
	private static final int HIT = 16777216;

	// runs the activity's loop until the world has made that many more ticks
	private static void runTicks(int count) {
		// Counts ticks, not time: each idle advances one frameDelta, and the loop ends only once
		// the world has ticked enough.
		for (int end = GameScreen.getTickCount() + count; GameScreen.getTickCount() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameScreen.frameDelta));
		}
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object slot(String name) throws Exception {
		return field(AnimatedTileLayer.class, name).get(null);
	}

	private static GameObject actor(int id) {
		return GameScreen.findActorById(id);
	}

	@Test
	public void startLoadsTheLevelAndTheLoopRunsItsObjects() throws Exception {
		host.MediaHost.install();
		host.StorageHost.install();
		// a fresh process: no saved bits or checkpoint left by an earlier test in this JVM
		field(GameScreen.class, "savedBits").set(null, new int[0][]);
		field(GameScreen.class, "checkpoint").set(null, null);
		Robolectric.buildActivity(Start.class).setup();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.get().getRequestedOrientation());
		assertTrue(((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0) instanceof GameScreen);
		assertEquals(10, GameScreen.actorCount);
		Unit player = GameScreen.player;
		GameObject pusher = actor(12), door = actor(13), trap = actor(14), switchPlate = actor(17);

		// the trap fires on its timer (500 ms = 12 ticks): its sound starts on slot 0
		for (int k = 0; k < 24 && (trap.state == 0 || trap.state == 11); k++) {
			runTicks(1);
		}
		assertEquals(6, trap.state);
		Player[] players = (Player[]) slot("players");
		assertEquals(31, ((int[]) slot("playingIds"))[0]);
		assertEquals(Player.STARTED, players[0].getState());

		runTicks(18);
		// the pusher pushed the player standing in its footprint: stunned and walking away
		assertEquals(12, pusher.state);
		assertTrue(player.isBusy());
		assertNotEquals(2, player.getTileCol());
		// the player stood on the switch: it opened, its script opened the door and freed its tiles
		assertEquals(19, switchPlate.state);
		assertEquals(2, GameScreen.getFlag(1));
		assertEquals(14, door.state);
		assertTrue(GameScreen.isSlotFree(4, 0) && GameScreen.isSlotFree(4, 1));
		// The mask keeps only bit 64 of the door's saved bits; other bits may be set.
		assertEquals(64, GameScreen.applySavedBits(13, 0) & 64);
		// the zone ran its script once the switch's script ended
		assertEquals(2, GameScreen.getFlag(2));
		// the level entry opened and waits
		assertEquals(4, actor(10).state);
		assertEquals(GameScreen.entryAnims[0][2], actor(10).spriteId);

		// hits: the toggle applies its item, the shooter always hits, the turret always misses
		actor(18).raiseFlag(HIT);
		actor(15).raiseFlag(HIT);
		actor(16).raiseFlag(HIT);
		runTicks(1);
		assertEquals(2, GameScreen.getFlag(5));
		assertEquals(6, actor(15).state);
		assertEquals(6, actor(16).state);
		assertEquals(32, ((int[]) slot("playingIds"))[0]);
		runTicks(60);
		assertEquals(1, actor(15).state);
		assertEquals(2, GameScreen.getFlag(3));
		assertEquals(2, GameScreen.getFlag(4));

		// the player walks next to the entry and picks it up: the tile is marked, the entry leaves
		player.setPixelTarget(GameScreen.tileToScreenX(2, 3) << 8, GameScreen.tileToScreenY(2, 3) + 22 << 8);
		runTicks(60);
		assertEquals(26, GameScreen.tileMap[3][1]);
		assertEquals(-1, GameScreen.levelData[0][0]);

		// a pause stops the loop and the sound slot; resuming goes on
		GameScreen.playSound(30);
		runTicks(1);
		assertEquals(Player.STARTED, players[0].getState());
		int ticks = GameScreen.getTickCount();
		game.pause();
		assertTrue(GfxUtil.suspended);
		assertNotEquals(Player.STARTED, players[0].getState());
		// A second of idling with no new ticks shows that the loop stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ticks, GameScreen.getTickCount());
		game.resume();
		// Two ticks let the loop run again before suspended is checked.
		runTicks(2);
		assertFalse(GfxUtil.suspended);
	}

	// the frame scaled 1.5 x 1.6 covers the window: no row or column shows its (magenta) background
	@Test
	@Config(qualifiers = "w720dp-h1280dp-mdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aScaledFrameCoversTheWholeWindow() {
		host.MediaHost.install();
		host.StorageHost.install();
		Robolectric.buildActivity(Start.class).setup();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		game.getWindow().setBackgroundDrawable(new ColorDrawable(Color.MAGENTA));
		View decor = game.getWindow().getDecorView();
		// The bitmap matches the decor view, so every window pixel is checked.
		Bitmap window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		int[] pixels = new int[window.getWidth() * window.getHeight()];
		// The second round draws after the view has scrolled with the player.
		for (int round = 0; round < 2; round++) {
			decor.draw(new Canvas(window));
			window.getPixels(pixels, 0, window.getWidth(), 0, 0, window.getWidth(), window.getHeight());
			for (int k = 0; k < pixels.length; k++) {
				// Magenta means red and blue are both well above green; the margin of 40 lets
				// filtered edge pixels pass.
				int red = Color.red(pixels[k]) - Color.green(pixels[k]);
				int blue = Color.blue(pixels[k]) - Color.green(pixels[k]);
				assertFalse("background at " + k % window.getWidth() + "," + k / window.getWidth(), red > 40 && blue > 40);
			}
			// the player walks, and the view follows
			GameScreen.player.setPixelTarget(GameScreen.tileToScreenX(2, 3) << 8, GameScreen.tileToScreenY(2, 3) + 22 << 8);
			runTicks(48);
		}
	}
}
