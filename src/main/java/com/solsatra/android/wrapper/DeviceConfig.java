package com.solsatra.android.wrapper;

/**
 * Launch settings written by Start; ScreenAdapter reads the orientation and the alignment modes.
 */
public final class DeviceConfig
{
	/**
	 * All fields are static, so a value stays for the whole process until Start writes it again.
	 * Tests run in one JVM see values left by earlier tests.
	 */
	public static String orientation;
	public static boolean useSingleAxisAlign;	// portrait/landscape "Main" tables, then autoAlign
	public static boolean useQualityAlign;		// the "Alt" tables (multiple axis)
	public static boolean useRealSize;			// display size with the system bars
	public static int rotation;
	public static int splashDelay;
	public static String extraParams;
	public static String storeCode;
	public static String gameCode;
	public static String platformCode;
	public static String buildCode;
	public static String wrapperVersion;
	public static boolean accelerometerEnabled;
	public static boolean trackballEnabled;
	public static boolean hardwareKeyboard;
	public static boolean touchScaling;
	public static boolean splashEnabled;
	public static boolean glLiveEnabled;
	public static boolean igpEnabled;
	public static boolean injectedIgp;
	public static boolean billingEnabled;
	public static boolean adsEnabled;
	public static boolean hdEnabled;
	public static boolean highResEnabled;
	public static boolean lowResEnabled;
	public static boolean configured;
	public static boolean launching;
}
