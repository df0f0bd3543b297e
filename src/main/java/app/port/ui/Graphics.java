package app.port.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import app.core.graphics.Screen;

/**
 * J2ME-style drawing over an android.graphics.Canvas: one colour, one clip rectangle, and images
 * or image regions drawn at their top-left corner.
 */
public class Graphics {
	private final Canvas canvas;
	private final Paint paint = new Paint();
	private final Paint imagePaint = new Paint();
	private final int saveCount;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		Rect clip = canvas.getClipBounds();
		clipX = clip.left;
		clipY = clip.top;
		clipWidth = clip.width();
		clipHeight = clip.height();
		// setClip goes back to this state, so a clip can grow again up to the canvas' own clip
		saveCount = canvas.save();
		setColor(0);
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	// Replaces the clip
	public void setClip(int x, int y, int width, int height) {
		// Restoring to the count from construction drops every clip set since then. Saving again
		// gives the next setClip the same point to go back to.
		canvas.restoreToCount(saveCount);
		canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	// Narrows the clip to its intersection with the rectangle
	public void clipRect(int x, int y, int width, int height) {
		// The canvas clip and the tracked fields narrow together. Example: a clip of 0,0,100,100
		// narrowed by 50,50,100,100 gives 50,50,50,50. With no overlap the width or height is 0,
		// never negative.
		canvas.clipRect(x, y, x + width, y + height);
		int right = Math.min(clipX + clipWidth, x + width);
		int bottom = Math.min(clipY + clipHeight, y + height);
		clipX = Math.max(clipX, x);
		clipY = Math.max(clipY, y);
		clipWidth = Math.max(0, right - clipX);
		clipHeight = Math.max(0, bottom - clipY);
	}

	// 0xRRGGBB, drawn opaque
	public void setColor(int rgb) {
		// The alpha byte is forced to 0xff, so alpha bits passed in rgb are ignored.
		paint.setColor(0xff000000 | rgb);
	}

	public void fillRect(int x, int y, int width, int height) {
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void drawImage(Image image, int x, int y) {
		// Filtering needs both the image switch and the screen's; with either off the bitmap is
		// drawn unfiltered.
		imagePaint.setFilterBitmap(Image.filter && Screen.filtered);
		canvas.drawBitmap(image.bitmap, x, y, imagePaint);
	}

	/**
	 * Draws the width x height region at sx, sy of the image, mirrored on x (flag 1), on y (flag
	 * 2), then turned a quarter clockwise (flag 4), with the top-left of the result at x, y.
	 */
	public void drawRegion(Image image, int sx, int sy, int width, int height, int flags, int x, int y) {
		// Steps apply in order: mirror, then shift back into 0..width or 0..height; then turn
		// about the origin and shift right by height. Example: 10 x 4 turned covers x -4..0, and
		// the shift of 4 brings it to 0..4.
		Matrix matrix = new Matrix();
		if ((flags & 1) != 0) {
			matrix.postScale(-1, 1);
			matrix.postTranslate(width, 0);
		}
		if ((flags & 2) != 0) {
			matrix.postScale(1, -1);
			matrix.postTranslate(0, height);
		}
		if ((flags & 4) != 0) {
			matrix.postRotate(90);
			matrix.postTranslate(height, 0);
		}
		matrix.postTranslate(x, y);
		imagePaint.setFilterBitmap(Image.filter && Screen.filtered);
		// The save and restore keep the matrix off later drawing.
		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(image.bitmap, new Rect(sx, sy, sx + width, sy + height), new Rect(0, 0, width, height), imagePaint);
		canvas.restore();
	}
}
