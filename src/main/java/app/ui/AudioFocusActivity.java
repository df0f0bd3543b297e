/*
 * Activity base that listens for one broadcast action for as long as it exists, and on resume
 * requests music audio focus when music is already active. The receiver is registered in onCreate
 * and unregistered in onDestroy only while the registered flag says so.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

import com.solsatra.android.wrapper.GamePaths;

public class AudioFocusActivity extends Activity {
	private AudioManager audioManager;
	private BroadcastReceiver receiver;
	private boolean registered;
	
	private static IntentFilter runningFilter;

	static {
		runningFilter = new IntentFilter();
		runningFilter.addAction("com.solsatra.android.wrapper.FISH_ALL_ACTIVITIES_RUNNING");
	}
	
	public AudioFocusActivity() {
		receiver = new ActivityStateReceiver(this);
		registered = false;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		this.registered = false;
		
		super.onCreate(bundle);
		
		this.registered = true;
		this.registerReceiver(receiver, runningFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (this.registered) {
			this.registered = false;
			this.unregisterReceiver(receiver);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Fetched lazily from the shared context on the first resume and reused afterwards.
		if(this.audioManager == null) {
			this.audioManager = (AudioManager) GamePaths.getContext().getSystemService(
					Context.AUDIO_SERVICE
					);
		}
		
		if(this.audioManager.isMusicActive()) {
			// A new AudioFocusListener is created for each request.
			this.audioManager.requestAudioFocus(
					new AudioFocusListener(this), 
					AudioManager.STREAM_MUSIC, 
					AudioManager.AUDIOFOCUS_GAIN
					);
		}
	}
}
