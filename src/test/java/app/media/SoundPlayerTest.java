/*
 * Checks the SoundPlayer that PlayerFactory builds from a stream against Robolectric's
 * ShadowMediaPlayer. It covers where the sound bytes are stored, how the Player states CLOSED,
 * PREFETCHED and STARTED follow start, stop, close and the end of playback, and how loop counts
 * map onto MediaPlayer looping. Before each test, setUp installs host.MediaHost, points
 * AppConfig.activity at a fresh activity whose files directory receives the sound, and keeps the
 * newest MediaPlayer in media. Time moves only when a test idles the main looper, so playback ends
 * only once a test idles past host.MediaHost.DURATION_MS.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;

import app.ui.AppConfig;
import com.solsatra.android.GAND.GloftDH3M.S480x800.GfxUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
	/**
	 * Seven bytes used as the sound's content; every create passes the same bytes, so the first
	 * test can check that identical content with the same pack flag reuses its file.
	 */
	private final byte[] tone = {'R', 'I', 'F', 'F', 1, 2, 3};
	private MediaPlayer media;

	@Before
	public void setUp() {
		host.MediaHost.install();
		AppConfig.activity = Robolectric.buildActivity(Activity.class).get();
		// Each create replaces media, so media and mediaState always refer to the player built
		// last.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> media = mp);
	}

	private SoundPlayer create(int packFlag) {
		// The pack flag must be set before the factory call, because it picks the stored file's
		// extension: the first test shows that 0 gives ".ogg" and 2 gives ".wav".
		GfxUtil.setPackFlag(packFlag);
		return (SoundPlayer) PlayerFactory.createPlayer(new ByteArrayInputStream(tone));
	}

	private State mediaState() {
		return ((ShadowMediaPlayer) Shadow.extract(media)).getState();
	}

	@Test
	public void storesSoundInPrivateFileNamedByPackFlag() {
		create(0);
		create(2);
		File dir = AppConfig.activity.getFilesDir();
		String[] names = dir.list();
		// dir.list gives no fixed order, so sorting puts the "snd…ogg" name first and the ".wav"
		// name second.
		Arrays.sort(names);
		assertEquals(2, names.length);
		assertTrue(names[0].startsWith("snd") && names[0].endsWith(".ogg"));
		assertTrue(names[1].endsWith(".wav"));
		create(0);
		assertEquals("same sound, same file", 2, dir.list().length);
	}

	@Test
	public void startFromClosedPreparesAndCompletionCloses() {
		SoundPlayer player = create(0);
		assertEquals(Player.CLOSED, player.getState());
		player.start();
		assertEquals(Player.STARTED, player.getState());
		assertEquals(State.STARTED, mediaState());
		// Idling 10 ms past the host's duration lets the completion callback run, and that
		// callback is what moves the player back to CLOSED.
		ShadowLooper.idleMainLooper(host.MediaHost.DURATION_MS + 10, TimeUnit.MILLISECONDS);
		assertEquals(Player.CLOSED, player.getState());
		// A finished player is reloaded and prepared by stop
		player.stop();
		assertEquals(Player.PREFETCHED, player.getState());
		assertEquals(State.PREPARED, mediaState());
		player.close();
		assertEquals(State.END, mediaState());
		// stop after close has no media player left to ask
		player.stop();
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void closeReleasesAFinishedOrNeverPreparedPlayer() {
		create(0).close();
		assertEquals(State.END, mediaState());
		SoundPlayer player = create(0);
		player.start();
		ShadowLooper.idleMainLooper(host.MediaHost.DURATION_MS + 10, TimeUnit.MILLISECONDS);
		player.close();
		assertEquals(State.END, mediaState());
	}

	@Test
	public void stopWhilePlayingRewindsToPrefetched() {
		SoundPlayer player = create(0);
		player.start();
		// Plays for 100 ms so the position is past 0 when stop pauses it; the following idle lets
		// the rewind to position 0 finish before the position is read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		player.stop();
		assertEquals(Player.PREFETCHED, player.getState());
		assertEquals(State.PAUSED, mediaState());
		ShadowLooper.idleMainLooper();
		assertEquals(0, media.getCurrentPosition());
		player.start();
		assertEquals(State.STARTED, mediaState());
	}

	@Test
	public void loopingCounts() {
		SoundPlayer player = create(0);
		// By these asserts, counts of 1 and 0 leave looping off, while 2 and -1 turn it on.
		player.setLooping(1);
		assertFalse(media.isLooping());
		player.setLooping(2);
		assertTrue(media.isLooping());
		player.setLooping(0);
		assertFalse(media.isLooping());
		player.setLooping(-1);
		assertTrue(media.isLooping());
	}
}
