/*
 * Launcher activity that checks the license on a background thread before handing off to the
 * game's Start activity. onCreate configures LicenseManager from app properties and builds the
 * checker, and onStart spawns the thread only on the first launch in the process. The thread posts
 * a progress dialog, asks LicenseManager.isValid and then isRestricted, and either starts Start
 * and finishes or shows a license screen whose buttons exit the process. Static flags outlive
 * instances, so a later onStart just finishes, and exitOnPause makes leaving during the check or
 * license screen kill the app.
 */
package com.solsatra.android.GAND.GloftDH3M;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.ui.AppConfig;

import java.util.ArrayList;

public class SolsatraDRM extends Activity implements Runnable {
    /**
     * Assigned in onCreate; the static resource helpers and the posted tasks read through it, so
     * none of them may run before onCreate.
     */
    static SolsatraDRM instance = null;
    private LicenseManager licenseChecker = null;
    private boolean licenseValid = false;
    /**
     * Resource id of the license status message, set by run and read by LayoutTask.
     */
    int messageId = 0;
    /**
     * Static, so only the first onStart in the process starts a license thread.
     */
    private static boolean firstLaunch = true;
    private static boolean exitOnPause = false;
    /**
     * Created by run only on the license-screen path and null until then.
     */
    private ArrayList buttons;
    private static boolean checkedFlag = false;

    /**
     * Every button on the license screen receives this listener, so any of them exits.
     */
    public View.OnClickListener okClickListener = new ExitClickListener(this);

    /**
     * Returns 0 when the package has no string resource of that name.
     */
    public static int getStringId(String name) {
        return instance.getResources().getIdentifier(name, "string", instance.getPackageName());
    }

    public static int getViewId(String name) {
        return instance.getResources().getIdentifier(name, "id", instance.getPackageName());
    }

    static void exitApp() {
        // Build.VERSION.SDK is a string, so any value containing the digit 3, such as "3" or "13",
        // takes the System.exit path.
        if(Build.VERSION.SDK.indexOf("3") >= 0) {
            System.exit(0);
        }
        else {
            int sdkVersion = 0;

            try {
                // SDK_INT is read by reflection; if the lookup fails sdkVersion stays 0 and
                // System.exit is used.
                sdkVersion = Build.VERSION.class.getField("SDK_INT").getInt(null);
            }
            catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            }
            if (sdkVersion > 7) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            else {
                System.exit(0);
            }
        }
    }

    /**
     * Replaces every occurrence of tag in the string resource, falling back to {SIZE} when tag is
     * null. Example: resource "Play {GAME_NAME} now" with tag {GAME_NAME} and data "Foo" gives
     * "Play Foo now".
     */
    public final String formatString(int id, String tag, String formatData) {
        String result = this.getString(id);
        String key = tag;
        if (tag == null) {
            key = "{SIZE}";
        }
        result = result.replace(key, formatData);
        return result;
    }

    ProgressDialog progressDialog;

    private void dismissProgress() {
        runOnUiThread(new DismissTask(this));
    }

    public final ArrayList getButtons() {
        return this.buttons;
    }

    public SolsatraDRM() {
        // StorageUtil receives the context at construction, before onCreate runs.
        StorageUtil.setContext(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        getSystemService(TELEPHONY_SERVICE);
        LicenseManager.defaultToken = AppConfig.getProperty(this, "GAME-PRODUCT-ID");
        LicenseManager.keyPrefix = AppConfig.getProperty(this, "GAME-IGP-CODE");
        this.licenseChecker = new LicenseManager(this);
        // 1024 and 128 are the window flags for full screen and keeping the screen on.
        getWindow().setFlags(1024, 1024);
        getWindow().setFlags(128, 128);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the process outright; other keys fall through to default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onPause() {
        super.onPause();
        if(exitOnPause) {
            exitApp();
        }
    }

    protected void onStart() {
        super.onStart();
        exitOnPause = true;
        if(firstLaunch) {
            new Thread(this).start();
            firstLaunch = false;
        }
        else {
            // Later starts in the same process skip the check and simply close this activity.
            finish();
        }
    }

    public void run() {
        boolean skipOptions;
        Looper.prepare();
        runOnUiThread(new ProgressDialogTask(this));
        // A valid license, or a restricted result from the checker followed by incrementCounter,
        // leads to the game; any other outcome shows the license screen.
        this.licenseValid = LicenseManager.isValid();
        if(!this.licenseValid) {
            this.licenseValid = this.licenseChecker.isRestricted();
            if(!this.licenseValid) {
                this.messageId = this.licenseChecker.getStatusMessage();
                // The list must exist before LayoutTask runs, because that task adds the OK button
                // to it.
                this.buttons = new ArrayList();
                this.buttons.clear();
                this.getApplicationContext();
                runOnUiThread(new LayoutTask(this, this.getResources().getIdentifier("gloftdrm_layout_license_info", "layout", this.getPackageName())));
                skipOptions = false;
            }
            else {
                this.licenseChecker.incrementCounter();
                skipOptions = true;
            }
        }
        else {
            skipOptions = true;
        }
        if(skipOptions) {
            dismissProgress();
            // Cleared before startActivity so the onPause caused by the hand-off does not call
            // exitApp.
            exitOnPause = false;
            Intent intent = new Intent();
            // Start is resolved by name as the Start class inside this package.
            intent.setClassName(instance.getPackageName(), instance.getPackageName() + ".Start");
            instance.startActivity(intent);
            instance.finish();
        }
        else {
            dismissProgress();
            // keep this thread alive while the license screen is shown
            while(true) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception e) {
                }
            }
        }
    }

}
