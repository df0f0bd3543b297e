package app.ui;

import android.content.Context;
import android.media.AudioManager;

final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	private AudioFocusActivity activity;
	
	AudioFocusListener(AudioFocusActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Only AUDIOFOCUS_LOSS is acted on; transient losses and gains pass with no effect here.
	 */
	@Override
	public final void onAudioFocusChange(int focusChange) {
		// A permanent loss ends this request; the activity asks again on its next resume. The
		// activity asked through the application context's AudioManager, so it is abandoned there.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			((AudioManager) this.activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		}
	}
}
