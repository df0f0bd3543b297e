package com.solsatra.android.wrapper;

/**
 * One WxH resolution activity of the package, with the scale, translation and canvas
 * ScreenAdapter works out for the display.
 */
final class ActivityEntry
{
	String className;
	int dataWidth;
	int dataHeight;
	float scaleX = 1;
	float scaleY = 1;
	int translateX;
	int translateY;
	int canvasWidth;
	int canvasHeight;

	ActivityEntry(String className, int width, int height)
	{
		this.className = className;
		this.dataWidth = width;
		this.dataHeight = height;
		this.canvasWidth = width;
		this.canvasHeight = height;
	}

	/**
	 * Fits the canvas (set from a table or autoAlign) into the screen and centres it. As in
	 * findMatchIndex, scales more than ratioTolerance apart both take the smaller one.
	 */
	void align(int screenW, int screenH, boolean useAspect)
	{
		if (useAspect) {
			scaleX = (float) screenW / (float) canvasWidth;
			scaleY = (float) screenH / (float) canvasHeight;
		} else {
			scaleX = 1;
			scaleY = 1;
		}
		// Example: a 480x800 canvas on a 720x1280 screen scales by 1.5 and 1.6; if these are
		// further apart than the tolerance, both become 1.5 and translateY is (1280 - 1200) / 2 =
		// 40.
		if (Math.abs(scaleX - scaleY) > ScreenAdapter.ratioTolerance) {
			scaleX = scaleY = Math.min(scaleX, scaleY);
		}
		// This is negative when the scaled canvas is larger than the screen.
		translateX = (int) ((screenW - canvasWidth * scaleX) / 2);
		translateY = (int) ((screenH - canvasHeight * scaleY) / 2);
	}
}
