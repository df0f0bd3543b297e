package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.core.graphics.Screen;

public class AppConfig extends AudioFocusActivity {
	// Settings written by Start
	public static String VERSION;
	public static String versionName;
	public static String igpCode;
	public static boolean trackingEnabled;
	public static boolean soundPoolEnabled;
	public static boolean vibrationEnabled;
	public static boolean leaderboardEnabled;
	public static boolean cloudSaveEnabled;
	public static boolean keyboardEnabled;
	public static boolean multiTouchEnabled;
	public static boolean onlineEnabled;
	public static boolean browserEnabled;
	public static boolean billingEnabled;
	public static boolean igpEnabled;
	public static boolean achievementsEnabled;
	public static boolean notificationsEnabled;
	public static boolean gameInfoEnabled;
	public static boolean demoMode;
	public static boolean launched;
	public static boolean lowMemory;
	
	// The activity in front: Start, then the game activity
	public static Activity activity;
	
	// Sizes chosen by ScreenAdapter
	public static int canvasWidth;
	public static int canvasHeight;
	public static int screenWidth;
	public static int screenHeight;
	public static double screenInches;
	
	// State of the runnables
	public static boolean keepScreenOn;
	public static boolean screenFlagLocked;
	public static Toast currentToast;
	
	// Manifest <meta-data> value; aapt stores numbers as Integer, so no getString
	public static String getProperty(Context context, String name) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), 
					PackageManager.GET_META_DATA
					).metaData;
			
			if (metaData != null && metaData.containsKey(name)) {
				// A missing key, no meta-data or an unknown package all give null.
				return String.valueOf(metaData.get(name));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		// Set first, so code reached from super.onCreate already sees this activity.
		activity = this;
		// Start asks for the game without title and status bars
		if (Screen.fullScreen) {
			// Window features must be requested before content is set; here they come before
			// super.onCreate as well.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN
					);
		}
		super.onCreate(bundle);
	}
	
	// The game keeps the screen on while it is in front
	@Override
	public void onResume() {
		super.onResume();
		keepScreenOn();
	}
	
	@Override
	public void onPause() {
		// onPause runs on the UI thread, where runOnUiThread runs the runnable at once, so the
		// flag is changed before super.onPause.
		allowScreenOff();
		super.onPause();
	}
	
	public void keepScreenOn() {
		// Posted to the UI thread, so any thread may call this; window flags change only on the UI
		// thread.
		runOnUiThread(new ScreenOnRunnable(this));
	}
	
	public void allowScreenOff() {
		runOnUiThread(new ScreenOffRunnable(this));
	}
	
	public void showToast(String message) {
		runOnUiThread(new ToastRunnable(this, message));
	}
}
