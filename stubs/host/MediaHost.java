// Host stand-in: tells Robolectric's shadowed MediaPlayer what each data source holds (every shipped sound is a 250 ms tone).
package host;

import org.robolectric.shadows.ShadowMediaPlayer;

public final class MediaHost {
	public static final int DURATION_MS = 250;

	public static void install() {
		// Ignores the source, whereas a real player reports each file's own length.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
	}
}
