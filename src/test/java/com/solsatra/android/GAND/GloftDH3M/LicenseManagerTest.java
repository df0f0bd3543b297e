/*
 * Checks LicenseManager's records in SharedPreferences and its restriction rule. setUp installs
 * host.CryptoProvider, sets this device's ANDROID_ID, gives StorageUtil the context and opens the
 * preferences file named by R.string.PREF_NAME. put writes a "#"-separated record encrypted with
 * the key prefix plus the device id, the same form saveState writes, so a new LicenseManager reads
 * it on construction.
 */
package com.solsatra.android.GAND.GloftDH3M;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import host.CryptoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
	private Context context;
	private SharedPreferences store;

	@Before
	public void setUp() {
		CryptoProvider.install();
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "host-device-1");
		StorageUtil.setContext(context);
		store = context.getSharedPreferences(context.getString(R.string.PREF_NAME), 0);
		new LicenseManager(context);
	}

	// A record as saveState writes it, sealed with this device's key.
	private void put(String key, String plain) {
		store.edit().putString(key, new AesCipher(LicenseManager.keyPrefix + "host-device-1").encrypt(plain)).commit();
	}

	@Test
	public void storeRoundTripHoldsForThisDeviceOnly() {
		// A negative counter of -1 for this device, which makes a status other than 1 restricted.
		put("gl_l", "7#host-device-1#-1");
		LicenseManager manager = new LicenseManager(context);
		manager.setLicenseToken("TOKEN-1");
		// saveState is static and writes the token; the next manager reads it back.
		LicenseManager.saveState();

		LicenseManager back = new LicenseManager(context);
		assertEquals("TOKEN-1", back.getStoredData());
		assertTrue(back.isRestricted());

		// Both records name another device, so the manager built from them reads back neither the
		// token nor the restriction.
		put("gl_d", "7#other-device#3#TOKEN-1");
		put("gl_l", "7#other-device#-1");
		LicenseManager other = new LicenseManager(context);
		assertEquals("", other.getStoredData());
		assertFalse(other.isRestricted());
	}

	// Restricted only with a negative counter and a status other than 1; the message is the string the status names.
	@Test
	public void statusDecidesRestrictionAndMessage() {
		// fresh is built before any negative counter is stored, so no status restricts it.
		LicenseManager fresh = new LicenseManager(context);
		put("gl_l", "7#host-device-1#-1");
		LicenseManager negative = new LicenseManager(context);
		// A message id of 0 stands for status 0, which has no message.
		int[] messages = {0, R.string.LICENSE_INVALID_MESSAGE, R.string.LICENSE_SERVER_MESSAGE};
		for (int status = 0; status < 3; status++) {
			fresh.setLicenseStatus(status);
			negative.setLicenseStatus(status);
			assertFalse(fresh.isRestricted());
			assertEquals(status != 1, negative.isRestricted());
			assertEquals(messages[status], negative.getStatusMessage());
		}
	}

	@Test
	public void cipherRoundTripNeedsTheSameSeed() {
		// The same seed decrypts its own output, while a different seed yields some other string.
		String sealed = new AesCipher("DH3Mhost-device-1").encrypt("1#host-device-1#5");
		assertEquals("1#host-device-1#5", new AesCipher("DH3Mhost-device-1").decrypt(sealed));
		assertNotEquals("1#host-device-1#5", new AesCipher("DH3Mother-device").decrypt(sealed));
	}
}
