/*
 * Creates the Start activity under different screen qualifiers and amounts of free storage. It
 * checks the canvas size and scale that ScreenAdapter derives, the launch of the 480x800 game
 * activity, the low-space dialog with its exit, and the finish-all broadcast receiver.
 * DeviceConfig alignment switches and StatFs stats are static, so tearDown resets them after each
 * test.
 */
package com.solsatra.android.GAND.GloftDH3M;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import app.core.graphics.Screen;
import app.ui.AppConfig;

import com.solsatra.android.wrapper.DeviceConfig;
import com.solsatra.android.wrapper.ScreenAdapter;

import java.security.Permission;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static final String GAME = "com.solsatra.android.GAND.GloftDH3M.S480x800.GameActivity";
	/**
	 * The receiver's action string, used exactly as the app registers it.
	 */
	private static final String FINISH_ALL = "com.solsatra.android.wrapper.FISH_ALL_ACTIVITIES_RUNNING";

	// Turns System.exit into an exception the test can see
	private static final class ExitTrap extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@After
	public void tearDown() {
		DeviceConfig.useSingleAxisAlign = false;
		DeviceConfig.useQualityAlign = false;
		ShadowStatFs.reset();
	}

	// The host's StatFs reports 0 free bytes for a path nobody registered
	private ActivityController<Start> start(int freeBlocks) {
		// Reports 100 blocks, with freeBlocks of them free and available, for the files dir. Only
		// create() runs, which is enough for the space check and the launch decision.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100, freeBlocks, freeBlocks);
		return Robolectric.buildActivity(Start.class).create();
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void portrait480x800StartsTheS480x800Activity() {
		Start start = start(100).get();
		assertEquals("Orbit Play Lab YouTube", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(GAME, next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("SCREEN_ORIENTATION", -1));
		assertEquals(480, AppConfig.canvasWidth);
		assertEquals(800, AppConfig.canvasHeight);
		assertEquals(1f, Screen.scaleX, 0f);
		assertEquals(1f, Screen.scaleY, 0f);
		assertEquals("DH3M", AppConfig.igpCode);
		assertTrue(start.isFinishing());
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp-mdpi")
	public void alignmentOffScalesEachAxisAlignmentOnFitsTheCanvas() {
		Start start = start(100).get();
		assertFalse(DeviceConfig.useSingleAxisAlign || DeviceConfig.useQualityAlign);
		// No alignment scales each axis on its own: 720 / 480 = 1.5 and 1280 / 800 = 1.6.
		assertEquals(1.5f, Screen.scaleX, 1e-4f);
		assertEquals(1.6f, Screen.scaleY, 1e-4f);
		assertTrue(Screen.filtered);
		assertEquals(800, Screen.dataHeight);

		// 720x1280 is a row of the portrait table: its canvas is 480x854
		DeviceConfig.useSingleAxisAlign = true;
		WindowManager wm = (WindowManager) start.getSystemService(Context.WINDOW_SERVICE);
		ScreenAdapter.configure(start.getPackageManager(), wm.getDefaultDisplay());
		assertEquals(480, AppConfig.canvasWidth);
		assertEquals(854, AppConfig.canvasHeight);
		assertEquals(854, Screen.dataHeight);
		assertEquals(1.5f, Screen.scaleX, 1e-4f);
		// 1280 / 854 ≈ 1.4988, so the height scale now differs from the width's 1.5.
		assertEquals(1280f / 854, Screen.scaleY, 1e-4f);

		// 600x1010 is in no table: autoAlign makes 480 x (1010 / 1.25), exact, so not raised
		RuntimeEnvironment.setQualifiers("w600dp-h1010dp-mdpi");
		ScreenAdapter.configure(start.getPackageManager(), wm.getDefaultDisplay());
		assertEquals(480, AppConfig.canvasWidth);
		assertEquals(808, AppConfig.canvasHeight);
		// 600 / 480 = 1.25, and 808 × 1.25 is exactly 1010, so the canvas fills the height and
		// translateY stays 0.
		assertEquals(1.25f, Screen.scaleX, 1e-4f);
		assertEquals(0, Screen.translateY);

		// 1280x1920 is a row of the quality table alone: with both alignments on, that row's canvas
		DeviceConfig.useQualityAlign = true;
		RuntimeEnvironment.setQualifiers("w1280dp-h1920dp-mdpi");
		ScreenAdapter.configure(start.getPackageManager(), wm.getDefaultDisplay());
		assertEquals(590, AppConfig.canvasWidth);
		assertEquals(885, AppConfig.canvasHeight);
		assertEquals(GAME, shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lowSpaceShowsTheDialogInTheDeviceLanguageAndOkExits() {
		Locale saved = Locale.getDefault();
		// The default locale is restored in finally, even if creation throws, so later tests do
		// not run in French; the dialog text is fixed when it is created.
		Locale.setDefault(Locale.FRANCE);
		Start start;
		try {
			start = start(0).get();
		} finally {
			Locale.setDefault(saved);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Espace de stockage insuffisant. Libérez de l'espace et réessayez.", shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
		assertTrue(AppConfig.lowMemory);
		assertNull(shadowOf(start).getNextStartedActivity());
		assertFalse(start.isFinishing());

		System.setSecurityManager(new ExitTrap());
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs anything the click posted to the main looper, so a deferred exit also surfaces
			// here.
			shadowOf(Looper.getMainLooper()).idle();
			fail("OK did not end the app");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void finishAllBroadcastReachesTheRegisteredActivity() {
		ActivityController<Start> controller = start(0);
		Intent finishAll = new Intent(FINISH_ALL);
		// Creating the activity registers exactly one receiver for the finish-all action.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(finishAll).size());
		// The first argument is the assertion message; with the default locale the dialog is in
		// English.
		assertEquals("EN", "Not enough free storage space. Please free some space and try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		RuntimeEnvironment.getApplication().sendBroadcast(finishAll);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());

		controller.destroy();
		// Destroying the activity unregisters the receiver.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(finishAll));
	}
}
