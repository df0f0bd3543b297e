/*
 * Checks AppConfig as an activity: the keep-screen-on window flag set on resume and cleared on
 * pause, full-screen mode, replacing toasts, and audio focus. The keep-screen-on flag is guarded
 * by the statics keepScreenOn and screenFlagLocked. Statics persist across tests in one JVM, so
 * the first test resets them, and the full-screen test restores the mode straight after building.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.WindowManager;
import android.widget.Toast;

import app.core.graphics.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
	private static final int KEEP_ON = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

	private static boolean keptOn(AppConfig activity) {
		// True when the window attributes carry FLAG_KEEP_SCREEN_ON.
		return (activity.getWindow().getAttributes().flags & KEEP_ON) != 0;
	}

	@Test
	public void gameKeepsTheScreenOnWhileInFrontOnceEachWay() {
		// Both statics may be left set by an earlier test; with them cleared, resume really adds
		// the flag.
		AppConfig.keepScreenOn = false;
		AppConfig.screenFlagLocked = false;
		ActivityController<AppConfig> controller = Robolectric.buildActivity(AppConfig.class).create().resume();
		AppConfig activity = controller.get();
		// Creating the activity registers it as AppConfig.activity.
		assertSame(activity, AppConfig.activity);
		assertTrue(keptOn(activity));

		// The static flag makes a repeated request skip the window
		activity.getWindow().clearFlags(KEEP_ON);
		activity.keepScreenOn();
		assertFalse(keptOn(activity));
		activity.getWindow().addFlags(KEEP_ON);

		// Pause clears both the flag and the keepScreenOn static; allowScreenOff then finds the
		// static already false and leaves the hand-added flag on, which is the same skip rule as
		// keepScreenOn but in the other direction.
		controller.pause();
		assertFalse(keptOn(activity));
		assertFalse(AppConfig.keepScreenOn);
		activity.getWindow().addFlags(KEEP_ON);
		activity.allowScreenOff();
		assertTrue(keptOn(activity));

		// A locked flag blocks the change
		activity.getWindow().clearFlags(KEEP_ON);
		AppConfig.screenFlagLocked = true;
		activity.keepScreenOn();
		assertFalse(keptOn(activity));
		AppConfig.screenFlagLocked = false;
	}

	@Test
	public void fullScreenModeHidesTheBars() {
		// The mode is read while the activity is created, so it is set before building and reset
		// at once so later tests get a normal window.
		Screen.setFullScreenMode(true);
		AppConfig activity = Robolectric.buildActivity(AppConfig.class).create().get();
		Screen.setFullScreenMode(false);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNull(activity.getActionBar());
	}

	@Test
	public void secondToastCancelsTheFirst() {
		AppConfig activity = Robolectric.buildActivity(AppConfig.class).create().get();
		activity.showToast("first");
		// currentToast holds the toast shown last, which is the one the next showToast cancels.
		Toast first = AppConfig.currentToast;
		activity.showToast("second");
		assertTrue(shadowOf(first).isCancelled());
		assertNotSame(first, AppConfig.currentToast);
		assertEquals("second", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void focusAskedWhileMusicPlaysIsAbandonedOnLoss() {
		ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
		// Resume asks for audio focus only while music is active; the listener is taken from that
		// request.
		audio.setIsMusicActive(true);
		Robolectric.buildActivity(AppConfig.class).create().resume();
		AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
		// A transient loss keeps the focus request; only a full loss abandons it, and it does so
		// with the same listener.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertNull(audio.getLastAbandonedAudioFocusListener());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertSame(listener, audio.getLastAbandonedAudioFocusListener());
	}
}
