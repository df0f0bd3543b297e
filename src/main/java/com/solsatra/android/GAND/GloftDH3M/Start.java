/*
 * Game launch activity that fills the static AppConfig and DeviceConfig settings, checks free
 * storage, then hands control to ScreenAdapter and finishes itself. When free space under the
 * files directory is below 1, it shows a localized low-memory alert that cannot be cancelled and
 * whose button and key listeners handle exit, sets AppConfig.lowMemory and skips the launch.
 * Otherwise it measures the display, using the real size via reflection on KitKat and later, runs
 * compatibility-mode checks against device lists, and constructs and configures ScreenAdapter. All
 * settings are written before super.onCreate and before ScreenAdapter is built.
 */
package com.solsatra.android.GAND.GloftDH3M;

import app.port.ui.Image;
import app.core.graphics.Screen;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import app.ui.AppConfig;
import app.ui.AudioFocusActivity;

import com.solsatra.android.wrapper.DeviceConfig;
import com.solsatra.android.wrapper.GamePaths;
import com.solsatra.android.wrapper.ScreenAdapter;

import java.net.URLEncoder;
import java.util.Locale;

public class Start extends AudioFocusActivity
{
    /**
     * Returns true at the first entry equal to deviceId by compareTo, so matching is exact and
     * case-sensitive. Splitting an empty string yields one empty entry, so the empty lists used
     * below match only an empty id.
     */
    private static boolean matchesAny(String deviceId, String[] deviceIds) {
        StringBuilder sb = new StringBuilder();
		sb.append(" DEVICE MODEL: ");
		sb.append(deviceId);
        String debugMsg = sb.toString();
        boolean bFound = false;
        for (int i =0; i < deviceIds.length; i++) {
            if (deviceId.compareTo(deviceIds[i]) == 0) {
                bFound = true;
                break;
            }
        }

        return bFound;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean launched = AppConfig.launched;
        super.onActivityResult(requestCode, resultCode, data);
    }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // A long toast appears before any configuration is applied.
    Toast.makeText(this, "Orbit Play Lab YouTube", Toast.LENGTH_LONG).show();

        AppConfig.activity = this;
        DeviceConfig.orientation = "portrait";
        String uninformativeDebug = "Phone Model: " + Build.MODEL;
        uninformativeDebug = "Phone SDK: " + Build.VERSION.SDK_INT;
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int iPhoneWidth = display.getWidth();
        int iPhoneHeight = display.getHeight();
        uninformativeDebug = "Phone Width: " + iPhoneWidth;
        uninformativeDebug = "Phone Height: " + iPhoneHeight;
        Screen.setScale(1f, 1f);
        // Comparing the empty string with these mode names never yields 0, so both align flags end
        // up false.
        DeviceConfig.useSingleAxisAlign = "".compareTo("Single_axis_auto_align") == 0;
        DeviceConfig.useQualityAlign = "".compareTo("Multiple_axis_auto_align") == 0;
        Screen.setSmoothing(false);
        Screen.setFullScreenMode(true);
        // Both soft keys get negative key codes.
        Screen.setLeftSoftKey(-7);
        Screen.setRightSoftKey(-8);
        Image.setCompatibilityMode(false, false);
        AppConfig.trackingEnabled = false;
        GamePaths.debugEnabled = false;
        AppConfig.soundPoolEnabled = false;
        AppConfig.vibrationEnabled = false;
        AppConfig.leaderboardEnabled = false;
        AppConfig.cloudSaveEnabled = false;
        AppConfig.keyboardEnabled = true;
        AppConfig.multiTouchEnabled = false;
        AppConfig.onlineEnabled = false;
        DeviceConfig.extraParams = "";
        DeviceConfig.accelerometerEnabled = false;
        DeviceConfig.trackballEnabled = false;
        DeviceConfig.hardwareKeyboard = false;
        DeviceConfig.touchScaling = false;
        DeviceConfig.splashEnabled = false;
        AppConfig.browserEnabled = false;
        AppConfig.billingEnabled = false;
        AppConfig.igpEnabled = true;
        DeviceConfig.storeCode = "GAND";
        DeviceConfig.glLiveEnabled = false;
        DeviceConfig.igpEnabled = false;
        DeviceConfig.gameCode = "DH3M";
        DeviceConfig.platformCode = "GAND";
        DeviceConfig.buildCode = "BFL4";
        DeviceConfig.billingEnabled = false;
        DeviceConfig.adsEnabled = false;
        DeviceConfig.wrapperVersion = "14.0";
        DeviceConfig.injectedIgp = true;
        AppConfig.achievementsEnabled = false;
        AppConfig.notificationsEnabled = false;
        AppConfig.gameInfoEnabled = true;
        DeviceConfig.storeCode = DeviceConfig.storeCode;
        // Reads the same GAME-IGP-CODE property that SolsatraDRM hands to LicenseManager.
        AppConfig.igpCode = AppConfig.getProperty(this, "GAME-IGP-CODE");
        // Version code and display name are fixed strings here.
        AppConfig.VERSION = "121";
        AppConfig.versionName = "1.2.1";
        DeviceConfig.rotation = 0;
        DeviceConfig.hdEnabled = false;
        DeviceConfig.highResEnabled = false;
        DeviceConfig.lowResEnabled = false;
        DeviceConfig.configured = true;
        DeviceConfig.splashDelay = 0;
        AppConfig.demoMode = false;
        // Only a result below 1 is treated as out of space; any positive amount continues the
        // launch.
        long currentMemorySpace = GamePaths.getFreeSpace(getFilesDir().getPath(), this);
        uninformativeDebug = " Current memory space: " + currentMemorySpace;
        boolean enoughSpace = true;
        // language and strings are parallel arrays: index i of language selects row i of strings,
        // whose first entry is the message and second the button label.
        String[] language = {"EN", "FR", "DE", "IT", "ES", "JA", "KO", "ZH", "BR", "PT", "RU", "PL", "TR", "AR", "TH", "ID", "VI", "ZT"};
        int[][] strings = {{R.string.LOW_MEMORY_EN, R.string.LOW_MEMORY_OK_EN}, {R.string.LOW_MEMORY_FR, R.string.LOW_MEMORY_OK_FR}, {R.string.LOW_MEMORY_DE, R.string.LOW_MEMORY_OK_DE}, {R.string.LOW_MEMORY_IT, R.string.LOW_MEMORY_OK_IT}, {R.string.LOW_MEMORY_SP, R.string.LOW_MEMORY_OK_SP}, {R.string.LOW_MEMORY_JP, R.string.LOW_MEMORY_OK_JP}, {R.string.LOW_MEMORY_KR, R.string.LOW_MEMORY_OK_KR}, {R.string.LOW_MEMORY_CN, R.string.LOW_MEMORY_OK_CN}, {R.string.LOW_MEMORY_BR, R.string.LOW_MEMORY_OK_BR}, {R.string.LOW_MEMORY_PT, R.string.LOW_MEMORY_OK_PT}, {R.string.LOW_MEMORY_RU, R.string.LOW_MEMORY_OK_RU}, {R.string.LOW_MEMORY_PL, R.string.LOW_MEMORY_OK_PL}, {R.string.LOW_MEMORY_TR, R.string.LOW_MEMORY_OK_TR}, {R.string.LOW_MEMORY_AR, R.string.LOW_MEMORY_OK_AR}, {R.string.LOW_MEMORY_TH, R.string.LOW_MEMORY_OK_TH}, {R.string.LOW_MEMORY_ID, R.string.LOW_MEMORY_OK_ID}, {R.string.LOW_MEMORY_VI, R.string.LOW_MEMORY_OK_VI}, {R.string.LOW_MEMORY_ZT, R.string.LOW_MEMORY_OK_ZT}};
        if (currentMemorySpace < 1L) {
            Locale locale = Locale.getDefault();
            String lang = "EN";
            try {
                // A language such as "fr" becomes "FR"; if encoding throws, lang stays "EN".
                lang = URLEncoder.encode(locale.getLanguage(), "UTF-8").toUpperCase();
            }
            catch (Exception e) {
            }
            int langid = 0;
            // Linear search where -1 marks no match and is then mapped to 0, so unknown languages
            // get English. Example: "JA" stops at index 5.
            while (true) {
                if (langid >= language.length) {
                    langid = -1;
                    break;
                }
                if (lang.equals(language[langid])) {
                    break;
                }
                langid++;
            }

            if (langid == -1) {
                langid = 0;
            }

            try {
                // Errors while building or showing the alert are ignored; the low-memory path
                // still sets lowMemory below.
                android.app.AlertDialog alertDialog = new AlertDialog.Builder(this).setPositiveButton(getString(strings[langid][1]), new ExitButtonListener(this)).setMessage(getString(strings[langid][0])).create();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setOnKeyListener(new ExitKeyListener(this));
                alertDialog.show();
            }
            catch (Exception e) {
            }
            enoughSpace = false;
        }
        // super.onCreate runs in both branches, after the static configuration above.
        if (!enoughSpace) {
            AppConfig.lowMemory = true;
            super.onCreate(savedInstanceState);
        }
        else {
            super.onCreate(savedInstanceState);
            StringBuilder sb = new StringBuilder();
            sb.append(" Phone model ");
            sb.append(Build.MODEL);
            String sdebug = sb.toString();
            sb = new StringBuilder();
            sb.append(" Phone sdk ");
            sb.append(Build.VERSION.SDK_INT);
            sdebug = sb.toString();
            Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            int iWidth = defaultDisplay.getWidth();
            int iHeight = defaultDisplay.getHeight();
            // On KitKat and later the real size replaces getWidth and getHeight; if the reflective
            // call fails, realSize stays 0 by 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                DeviceConfig.useRealSize = true;
                Point realSize = new Point();
                try {
                    Class.forName("android.view.Display").getDeclaredMethod("getRealSize", Point.class).invoke(defaultDisplay, realSize);
                }
                catch (Exception e) {
                }
                iWidth = realSize.x;
                iHeight = realSize.y;
            }
            sb = new StringBuilder();
            sb.append(" Width = ");
            sb.append(iWidth);
            sb.append(" Height = ");
            sb.append(iHeight);
            sdebug = sb.toString();
            // Each size is tried in both orientations; any match turns on image compatibility
            // mode. Since every list here comes from an empty string, only an empty value can
            // match.
            if (matchesAny(iWidth + "x" + iHeight, "".split(","))) {
                Image.setCompatibilityMode(true, false);
            }
            if (matchesAny(iHeight + "x" + iWidth, "".split(","))) {
                Image.setCompatibilityMode(true, false);
            }
            if (matchesAny(Build.MODEL, "".split(","))) {
                Image.setCompatibilityMode(true, false);
            }
            if (matchesAny("" + Build.VERSION.SDK_INT, "".split(","))) {
                Image.setCompatibilityMode(true, false);
            }
            // Marks the game as launched and sets firstRun before the adapter is built.
            AppConfig.launched = true;
            ScreenAdapter.firstRun = true;
            // The third argument splits into 17 entries, 0 to 400 in steps of 25; the two empty
            // lists split to a single empty entry each.
            new ScreenAdapter(this, 0.01f, "0,25,50,75,100,125,150,175,200,225,250,275,300,325,350,375,400".split(","), "".split(","), "".split(","), "com.solsatra.android.GAND.GloftDH3M");
            ScreenAdapter.configure(getPackageManager(), ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay());
            // The activity finishes right after configuration, and launching is cleared
            // afterwards.
            finish();
            DeviceConfig.launching = false;
        }
  }

  protected void onPause()
  {
    super.onPause();
  }

  public void onDestroy()
  {
    boolean done = true;
    super.onDestroy();
    if (AppConfig.launched)
    	done = false;
    else
    	done = false;
  }

  public void onResume()
  {
    boolean done = true;
    super.onResume();
    try {
      // Blocks the UI thread for one second on every resume; an interruption is ignored.
      Thread.sleep(1000L);
    }
    catch (Exception e)
    {
    }
    if (AppConfig.launched)
    	done = false;
    else
    	done = false;
  }
}
