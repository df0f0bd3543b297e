package app.core.graphics;

/**
 * Display settings from Start and ScreenAdapter. The game's view draws its dataWidth x dataHeight
 * frame scaled by scaleX/scaleY and moved by translateX/translateY (screen pixels).
 */
public final class Screen
{
	/**
	 * Default 1 draws the frame unscaled until setScale is called.
	 */
	public static float scaleX = 1;
	public static float scaleY = 1;
	public static int translateX;
	public static int translateY;
	public static int dataWidth;
	public static int dataHeight;
	public static boolean filtered;		// bitmap filtering when the frame is scaled
	public static boolean smoothing;
	public static boolean fullScreen;
	public static int leftSoftKey;
	public static int rightSoftKey;

	public static void setScale(float sx, float sy)
	{
		scaleX = sx;
		scaleY = sy;
	}

	// Offset of the width x height frame on the screen
	public static void setTranslation(int x, int y, int width, int height)
	{
		translateX = x;
		translateY = y;
		// The frame size changes along with its offset; setDataSize alone changes the size and
		// keeps the offset.
		setDataSize(width, height);
	}

	public static void setDataSize(int width, int height)
	{
		dataWidth = width;
		dataHeight = height;
	}

	public static void setFiltered(boolean on)
	{
		filtered = on;
	}

	public static void setSmoothing(boolean on)
	{
		smoothing = on;
	}

	public static void setFullScreenMode(boolean on)
	{
		fullScreen = on;
	}

	public static void setLeftSoftKey(int keyCode)
	{
		leftSoftKey = keyCode;
	}

	public static void setRightSoftKey(int keyCode)
	{
		rightSoftKey = keyCode;
	}
}
