package com.solsatra.android.wrapper;

import app.ui.AppConfig;

import android.content.Context;
import android.os.StatFs;

public final class GamePaths
{
	public static boolean debugEnabled;
	public static String resolutionPath = "";	// "WxH/" of the chosen resolution activity

	// The application context of the activity in front (set in AppConfig.activity)
	public static Context getContext()
	{
		// AppConfig.activity must be set first; while it is null this throws NullPointerException.
		return AppConfig.activity.getApplicationContext();
	}

	// Bytes the app may still write on the file system holding path
	public static long getFreeSpace(String path, Context context)
	{
		return new StatFs(path).getAvailableBytes();
	}
}
