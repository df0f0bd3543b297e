package app.port.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A J2ME-style image over a Bitmap.
 */
public class Image {
	// Set for old devices: images made by createImage use 16-bit pixels, half the memory
	public static boolean optimizeOldDevice;
	/**
	 * Graphics filters only when this and Screen.filtered are both true.
	 */
	static boolean filter = true;
	public final Bitmap bitmap;

	public Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	// A mutable image to draw into
	public static Image createImage(int width, int height) {
		return new Image(Bitmap.createBitmap(width, height, optimizeOldDevice ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888));
	}

	// Compatibility mode draws images without bitmap filtering, unless filtered is asked for; a
	// frame drawn at scale 1 (Screen.filtered off) needs none
	public static void setCompatibilityMode(boolean compatible, boolean filtered) {
		// Not compatible always filters; compatible filters only when filtered is true.
		filter = !compatible || filtered;
	}

	public Graphics getGraphics() {
		// A new Graphics on each call, its clip the whole bitmap.
		return new Graphics(new Canvas(bitmap));
	}
}
