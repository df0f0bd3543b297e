package com.solsatra.android.GAND.GloftDH3M;

import android.provider.Settings;

public final class DeviceInfo {
	// ANDROID_ID, read through the context the launcher hands StorageUtil before the check.
	public static String getDeviceId() {
		// Settings.Secure.getString gives null when the value is not set.
		return Settings.Secure.getString(StorageUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
