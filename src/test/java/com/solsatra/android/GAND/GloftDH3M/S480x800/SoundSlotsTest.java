/*
 * Checks AnimatedTileLayer's sound slot 0: its state, its Player and the id it holds as queued
 * play, stop, pause and resume requests are handled. setUp installs host.MediaHost, collects the
 * shadow of each new MediaPlayer in creation order, sets AppConfig.activity, initialises the
 * players and loads sounds 30, 31 and 32 from the "snd" archive. Requests only wait in a queue
 * until kickWorker runs them, so every test kicks the worker after queueing. The private statics
 * slotState, players, playingIds and cachedPlayers are read through reflection.
 */
package com.solsatra.android.GAND.GloftDH3M.S480x800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.media.Player;
import app.media.SoundPlayer;
import app.ui.AppConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class SoundSlotsTest {
	// MediaPlayers of the sounds 30, 31, 32
	private final List<ShadowMediaPlayer> media = new ArrayList<>();

	@Before
	public void setUp() {
		host.MediaHost.install();
		// Shadows are added as each MediaPlayer is made, so media.get(0), get(1) and get(2) belong
		// to sounds 30, 31 and 32.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> media.add(shadow));
		AppConfig.activity = Robolectric.buildActivity(Activity.class).get();
		AnimatedTileLayer.initPlayers();
		for (int id : new int[] {30, 31, 32}) {
			AnimatedTileLayer.loadSound("snd", id);
		}
	}

	private static Object field(String name) throws Exception {
		Field f = AnimatedTileLayer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void event(int type) throws Exception {
		// enqueueEvent is private and takes six ints; event fills slot 0 and the type and passes
		// -1 for the rest, and the tests use type 5 to pause and 6 to resume.
		Method m = AnimatedTileLayer.class.getDeclaredMethod("enqueueEvent", int.class, int.class, int.class, int.class, int.class, int.class);
		m.setAccessible(true);
		m.invoke(null, 0, type, -1, -1, -1, -1);
		AnimatedTileLayer.kickWorker();
	}

	// Slot 0: its state (0 idle, 1 loaded, 2 playing, 3 paused), its player's state, the id it holds
	private static void assertSlot(int slotState, int playerState, int id) throws Exception {
		assertEquals(slotState, ((int[]) field("slotState"))[0]);
		assertEquals(playerState, ((Player[]) field("players"))[0].getState());
		assertEquals(id, ((int[]) field("playingIds"))[0]);
	}

	private static Player cached(int id) throws Exception {
		// cachedPlayers is indexed by sound id, not by slot.
		return ((Player[]) field("cachedPlayers"))[id];
	}

	@Test
	public void loadedSoundPlaysOnSlotAndReplaysAfterItEnds() throws Exception {
		// Reopens the archive to read block 31 itself, then checks that loadSound stored those
		// exact bytes in a ".wav" file.
		GfxUtil.openArchive("snd");
		byte[] tone = GfxUtil.loadBlock(31);
		boolean stored = false;
		for (File f : AppConfig.activity.getFilesDir().listFiles()) {
			stored |= f.getName().endsWith(".wav") && Arrays.equals(tone, Files.readAllBytes(f.toPath()));
		}
		assertTrue(stored);
		// Arguments as the tests use them: slot 0, sound id 31, two 1s, and the level last.
		AnimatedTileLayer.queuePlay(0, 31, 1, 1, 0);
		AnimatedTileLayer.kickWorker();
		assertSlot(2, Player.STARTED, 31);
		assertTrue(((Player[]) field("players"))[0] instanceof SoundPlayer);
		ShadowLooper.idleMainLooper(host.MediaHost.DURATION_MS + 10, TimeUnit.MILLISECONDS);
		// After the sound ends, its cached player is CLOSED, yet playing the same id again starts
		// it.
		assertEquals(Player.CLOSED, cached(31).getState());
		AnimatedTileLayer.queuePlay(0, 31, 1, 1, 0);
		AnimatedTileLayer.kickWorker();
		assertSlot(2, Player.STARTED, 31);
	}

	@Test
	public void stopPauseAndResumeMoveTheSlot() throws Exception {
		AnimatedTileLayer.queuePlay(0, 30, 1, 1, 0);
		AnimatedTileLayer.kickWorker();
		// Pausing a playing slot gives slot state 3 and leaves the player PREFETCHED; resuming
		// gives back 2 and STARTED.
		event(5);
		assertSlot(3, Player.PREFETCHED, 30);
		event(6);
		assertSlot(2, Player.STARTED, 30);
		// A stop leaves the slot loaded (1) and holding id 30, with the player still PREFETCHED.
		AnimatedTileLayer.queueStop(0);
		AnimatedTileLayer.kickWorker();
		assertSlot(1, Player.PREFETCHED, 30);
		// Resume only leaves a paused slot, pause only a playing one
		event(6);
		assertSlot(1, Player.PREFETCHED, 30);
		event(5);
		assertSlot(1, Player.PREFETCHED, 30);
	}

	@Test
	public void newerPlayCancelsOlderOfSameLevel() throws Exception {
		// Both requests are queued before one kick, so only 31 starts; the MediaPlayer of 30 stays
		// PREPARED and is never started.
		AnimatedTileLayer.queuePlay(0, 30, 1, 1, 0);
		AnimatedTileLayer.queuePlay(0, 31, 1, 1, 0);
		AnimatedTileLayer.kickWorker();
		assertSlot(2, Player.STARTED, 31);
		assertEquals(State.PREPARED, media.get(0).getState());
	}

	@Test
	public void levelAbovePlayingOneIsIgnored() throws Exception {
		// With 30 playing at level 1, a level 2 request is ignored and its MediaPlayer stays
		// PREPARED; a level 0 request replaces it.
		AnimatedTileLayer.queuePlay(0, 30, 1, 1, 1);
		AnimatedTileLayer.kickWorker();
		AnimatedTileLayer.queuePlay(0, 31, 1, 1, 2);
		AnimatedTileLayer.kickWorker();
		assertSlot(2, Player.STARTED, 30);
		assertEquals(State.PREPARED, media.get(1).getState());
		AnimatedTileLayer.queuePlay(0, 32, 1, 1, 0);
		AnimatedTileLayer.kickWorker();
		assertSlot(2, Player.STARTED, 32);
		// The cached player it displaced is stopped, not closed
		assertEquals(Player.PREFETCHED, cached(30).getState());
		assertEquals(State.PAUSED, media.get(0).getState());
	}

	@Test
	public void unloadSoundClosesCachedPlayer() throws Exception {
		AnimatedTileLayer.queuePlay(0, 30, 1, 1, 0);
		AnimatedTileLayer.kickWorker();
		Player player = cached(30);
		// Unloading closes the cached player, ends its MediaPlayer and empties both the cache
		// entry and the slot; a later play of that id leaves the slot without a player.
		AnimatedTileLayer.unloadSound(30);
		assertEquals(Player.CLOSED, player.getState());
		assertEquals(State.END, media.get(0).getState());
		assertNull(cached(30));
		assertNull(((Player[]) field("players"))[0]);
		assertEquals(0, ((int[]) field("slotState"))[0]);
		AnimatedTileLayer.queuePlay(0, 30, 1, 1, 0);
		AnimatedTileLayer.kickWorker();
		assertNull(((Player[]) field("players"))[0]);
	}
}
