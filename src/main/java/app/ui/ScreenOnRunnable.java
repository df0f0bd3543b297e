/*
 * Sets the window's keep-screen-on flag when it is not yet set and not locked, recording this in
 * AppConfig.keepScreenOn so repeated runs do nothing.
 */
package app.ui;

import android.view.WindowManager;

final class ScreenOnRunnable implements Runnable {
	private AppConfig activity;
	
	ScreenOnRunnable(AppConfig activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if(!AppConfig.keepScreenOn && !AppConfig.screenFlagLocked) {
			this.activity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					);
			
			AppConfig.keepScreenOn = true;
		}
	}
}
