/*
 * Marks the owning SoundPlayer CLOSED when its MediaPlayer reports that playback has completed,
 * without releasing the media player.
 */
package app.media;

import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
	private SoundPlayer player;
	
	CompletionListener(SoundPlayer player) {
		this.player = player;
	}
	
	@Override
	public final void onCompletion(MediaPlayer mediaPlayer) {
		this.player.state = SoundPlayer.CLOSED;
	}
}
