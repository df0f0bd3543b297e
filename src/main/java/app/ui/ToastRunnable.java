/*
 * Shows a short toast with the given message, first cancelling any toast still stored in
 * AppConfig.currentToast so the new message replaces it.
 */
package app.ui;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	private String message;
	private AppConfig activity;
	
	ToastRunnable(AppConfig activity, String message) {
		this.activity = activity;
		this.message = message;
	}
	
	@Override
	public final void run() {
		if (AppConfig.currentToast != null) {
			AppConfig.currentToast.cancel();
		}
		
		AppConfig.currentToast = Toast.makeText(
				this.activity.getApplicationContext(), 
				this.message,
				Toast.LENGTH_SHORT
				);
		
		AppConfig.currentToast.show();
	}
}
