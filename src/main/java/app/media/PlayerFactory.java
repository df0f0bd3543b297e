package app.media;

import android.content.Context;

import com.solsatra.android.GAND.GloftDH3M.S480x800.GfxUtil;
import com.solsatra.android.wrapper.GamePaths;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class PlayerFactory {
	// File extension of each pack flag value: 0 wav, 1 midi, 2 ogg.
	private static final String[] EXTENSIONS = {".wav", ".mid", ".ogg"};

	/**
	 * Copies the sound into app-private storage, named after its content so the same sound reuses
	 * one file, and returns a player for that file.
	 */
	public static Player createPlayer(InputStream stream) {
		try {
			byte[] data = stream.readAllBytes();
			// Equal bytes give an equal hash and so the same name, so a sound already copied is
			// written over, not added again. mPackFlag must be 0 to 2 to index EXTENSIONS.
			String name = "snd" + Integer.toHexString(Arrays.hashCode(data)) + EXTENSIONS[GfxUtil.mPackFlag];
			OutputStream out = GamePaths.getContext().openFileOutput(name, Context.MODE_PRIVATE);
			out.write(data);
			out.close();
			return new SoundPlayer(name);
		} catch (Exception e) {
			// Any failure, whether reading, naming or writing, gives null instead of an exception.
			return null;
		}
	}
}
