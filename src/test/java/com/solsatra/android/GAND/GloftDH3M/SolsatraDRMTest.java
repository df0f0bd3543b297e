/*
 * Launches the SolsatraDRM activity with no licence key available and waits for the check to end.
 * It then checks the closed checking dialog, licence status 1, the invalid-licence text and the OK
 * button, and verifies that OK calls System.exit(0).
 */
package com.solsatra.android.GAND.GloftDH3M;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import host.CryptoProvider;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SolsatraDRMTest {
	@Before
	public void setUp() {
		CryptoProvider.install();
		// Gives the device a fixed ANDROID_ID, so the licence check always has a device id to
		// read.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "host-device-1");
	}

	// No key ships: after the "checking" dialog the launcher shows the invalid-licence screen and OK ends the process.
	@Test
	public void launcherShowsInvalidLicenceScreenAndOkEndsTheApp() throws Exception {
		SolsatraDRM drm = Robolectric.buildActivity(SolsatraDRM.class).setup().get();
		TextView message = null;
		// Polls for up to 1000 × 10 ms, running the main looper each time, until the licence
		// message view exists and progressDialog has been cleared.
		for (int i = 0; i < 1000 && (message == null || drm.progressDialog != null); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			message = drm.findViewById(R.id.txMessageLicense);
		}
		ProgressDialog checking = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(drm.getString(R.string.CHECKING_LICENSE), shadowOf(checking).getMessage().toString());
		assertFalse(checking.isShowing());
		assertEquals(1, LicenseManager.getInstance().getLicenseStatus());
		assertEquals("This copy of " + drm.getString(R.string.MIDlet_Name) + " has no valid licence, so the game cannot start.", message.getText().toString());
		Button ok = drm.findViewById(R.id.bt_ly_license_info_ok);
		assertEquals("OK", ok.getText().toString());

		// Allows every permission but makes System.exit throw, so the exit status reaches the
		// catch below instead of ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkPermission(Permission perm, Object context) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ok.performClick();
			fail("OK did not end the app");
		}
		catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		finally {
			// Removed in finally, so later tests run without the exit trap.
			System.setSecurityManager(null);
		}
	}
}
