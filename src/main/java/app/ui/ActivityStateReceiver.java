/*
 * Finishes the activity it was built with when a broadcast it is registered for arrives.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ActivityStateReceiver extends BroadcastReceiver {
	private AudioFocusActivity activity;
	
	ActivityStateReceiver(AudioFocusActivity activity) {
		this.activity = activity;
	}
	
	// FISH_ALL_ACTIVITIES_RUNNING: every running activity of the app finishes.
	@Override
	public final void onReceive(Context context, Intent intent) {
		// The intent is not inspected, so any delivered broadcast finishes the activity.
		this.activity.finish();
	}
}
