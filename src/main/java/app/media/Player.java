/*
 * Playback contract implemented by SoundPlayer, whose state codes CLOSED, PREFETCHED and STARTED
 * rise in that order so start can compare against them.
 */
package app.media;

public interface Player {
	public static final int PREFETCHED = 300;
	public static final int STARTED = 400;
	public static final int CLOSED = 0;
	
	long seek(long time);
	public abstract void close();
	public abstract void setLooping(int count);
	public abstract int getState();
	public abstract void prepare();
	public abstract void release();
	public abstract void start();
	public abstract void stop();
}
