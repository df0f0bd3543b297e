/*
 * Plays one sound file from the app's private files through an Android MediaPlayer and tracks a
 * state code alongside it. The constructor loads the data source. start prepares on demand while
 * the state is below PREFETCHED. stop either rewinds or reloads and re-prepares, so the sound can
 * start again. A CompletionListener marks finished playback CLOSED. close and release both free
 * the media player and set it to null, after which getState reports CLOSED.
 */
package app.media;

import android.media.MediaPlayer;

import com.solsatra.android.wrapper.GamePaths;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class SoundPlayer implements Player {
	private static boolean loggingEnabled = false;
	private static boolean verboseEnabled = false;
	
	private String sourcePath;
	/**
	 * Holds CLOSED, PREFETCHED or STARTED, and is public so CompletionListener can mark a finished
	 * sound CLOSED.
	 */
	public int state;
	private boolean looping;
	private MediaPlayer mediaPlayer;
	
	protected SoundPlayer(String sourcePath) {
		this.mediaPlayer = null;
		this.looping = false;
		this.state = CLOSED;
		
		this.sourcePath = sourcePath;
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setOnCompletionListener(
				new CompletionListener(this));
		
		// The descriptor is handed to the media player before the stream is closed. A missing file
		// gives a null stream, so getFD throws, and the catch below absorbs it.
		try {
			FileInputStream inputStream = openSourceStream(sourcePath);
			this.mediaPlayer.setDataSource(inputStream.getFD());
			inputStream.close();
		} catch(Exception e) {
			String s = "WRAPPER: Player error" + e.toString();
		}
	}
	
	/**
	 * Opens the path in the app's private files directory through the shared context, and returns
	 * null instead of throwing when the file is absent.
	 */
	private static FileInputStream openSourceStream(String path) {
		FileInputStream inputStream = null;
		
		try {
			inputStream = GamePaths.getContext().openFileInput(path);
		} catch (FileNotFoundException e) { }
		
		return inputStream;
	}
	
	@Override
	public final long seek(long at) {		
		try {
			// The position in milliseconds is narrowed to int. If seekTo throws, 0 is returned
			// instead of the requested time.
			this.mediaPlayer.seekTo((int) at);
			return at;
		} catch (Exception e) {
			boolean debug = GamePaths.debugEnabled;
		}
		
		return 0;
	}
	
	@Override
	public final void close() {
		try {
			// A completed or never prepared player is CLOSED too, and still holds its media player.
			if (this.mediaPlayer != null) {
				this.looping = false;
				this.state = CLOSED;
				
				this.mediaPlayer.release();
				this.mediaPlayer = null;
			}
		} catch (Exception e) {
			if(GamePaths.debugEnabled) {
				String s = "player.close() FAILED->" + e.toString();
			}
			
			e.printStackTrace();
		}
	}
	
	@Override
	public final void setLooping(int count) {
		// A count outside 0..1 means repeat; ignored while already looping
		if ((this.looping) && ((count > 1) || (count < 0))) {
			return;
		}
		
		// Example: a count of 5 or -1 turns looping on, while 0 or 1 turns it off.
		if ((count > 1) || (count < 0)) {
			this.looping = true;
			this.mediaPlayer.setLooping(true);
			return;
		}
		
		this.looping = false;
		this.mediaPlayer.setLooping(false);
	}

	@Override
	public final int getState() {
		// After close or release the media player is null, so CLOSED is reported whatever state
		// still holds.
		if(this.mediaPlayer != null) {
			return this.state;
		}
		
		return CLOSED;
	}

	@Override
	public final void prepare() {
		try {
			this.mediaPlayer.prepare();
			// Only reached if prepare did not throw, so a failed prepare leaves state unchanged.
			this.state = PREFETCHED;
		} catch (Exception e) {
			boolean debug = GamePaths.debugEnabled;
		}
	}

	@Override
	public final void release() {
		try {
			if (this.mediaPlayer != null) {
				this.state = CLOSED;
				this.mediaPlayer.release();
				this.mediaPlayer = null;
				this.looping = false;
			}
		} catch (Exception e) {
			if(GamePaths.debugEnabled) {
				String str = "player.deallocate() FAILED->" + e.toString();
			}
			
			e.printStackTrace();
		}
	}
	
	@Override
	public final void start() {
		if(this.mediaPlayer != null) {
			try {
				// Example: a CLOSED (0) player is prepared first, while a PREFETCHED (300) or
				// STARTED (400) player goes straight to start.
				if(this.state < PREFETCHED) {
					this.prepare();
				}
				
				this.mediaPlayer.start();
				this.state = STARTED;
			} catch (Exception e) {
				boolean debug = GamePaths.debugEnabled;
			}
		} else {
			boolean debug = GamePaths.debugEnabled;
		}
	}
	
	@Override
	public final void stop() {
		this.looping = false;
		
		// Already PREFETCHED means nothing to undo, and a released player has nothing to stop.
		if(this.state != PREFETCHED && this.mediaPlayer != null) {
			// A playing sound is paused and rewound to 0. Otherwise the player is reset, which
			// drops its data source, so the file is reopened from sourcePath and prepared again.
			if (this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.pause();
				this.mediaPlayer.seekTo(0);
			} else {				
				this.mediaPlayer.reset();
				
				try {
					FileInputStream inputStream = openSourceStream(this.sourcePath);
					this.mediaPlayer.setDataSource(inputStream.getFD());
					inputStream.close();
				} catch(Exception e) {
					boolean debug = GamePaths.debugEnabled;
				}
				
				try {
					this.mediaPlayer.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Set even when reloading or prepare failed above.
			this.state = PREFETCHED;
		}
	}
}
