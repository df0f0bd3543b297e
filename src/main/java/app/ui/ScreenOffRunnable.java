/*
 * Clears the window's keep-screen-on flag when it is set and not locked, updating
 * AppConfig.keepScreenOn so repeated runs do nothing.
 */
package app.ui;

import android.view.WindowManager;

final class ScreenOffRunnable implements Runnable {
	private AppConfig activity;
	
	ScreenOffRunnable(AppConfig activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if(AppConfig.keepScreenOn && !AppConfig.screenFlagLocked) {
			// A value of 0 with this mask clears only the keep-screen-on flag.
			this.activity.getWindow().setFlags(
					0, 
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					);
			
			AppConfig.keepScreenOn = false;
		}
	}
}
