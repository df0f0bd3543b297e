/*
 * Picks which of the app's own activities to launch for the current screen, and configures how its
 * drawing is scaled. configure reads the display size, turns it to the configured orientation and
 * raises the old-device flag. It then builds, once, a list of activities whose names carry a WxH
 * resolution and scores them in findMatchIndex, which may replace an entry's canvas size from the
 * lookup tables or from autoAlign. The chosen entry's scale, translation and canvas size go to
 * Screen and AppConfig, and its class is started through the current activity's intent. All state
 * is static, and the constructor must run before configure because it stores the activity that
 * getNavigationBarHeight and getScreenInches read.
 */
package com.solsatra.android.wrapper;

import app.port.ui.Image;
import app.core.graphics.Screen;
import app.ui.AppConfig;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds all of its state in static fields, so each instance shares one configuration, and a later
 * constructor call replaces the activity, offsets and device lists for every caller.
 */
public final class ScreenAdapter
{    
    /**
     * Set by the constructor and dereferenced by getScreenInches and getNavigationBarHeight, so it
     * must be non-null before configure runs.
     */
    private static Activity activity;    

    /**
     * Used in findMatchIndex: a 1280x720 screen against an 800x480 entry gives scales 1.6 and 1.5,
     * which differ by 0.1, more than 0.01, so both become 1.5.
     */
    static float ratioTolerance = 0.01f; // allowed difference between horizontal and vertical scale

  // all possible positions for screen translation
    private static float[] offsets = {0, 25, 50};     
    /**
     * 800 and 480 identify the reference entry (800x480 or 480x800) that the alignment paths
     * adjust, and 800 also bounds the 720 to 800 band handled specially in configure.
     */
    private static int referenceLongSide  = 800;
    private static int referenceShortSide = 480;
    /**
     * Rows are looked up by exact screen size: columns 0 and 1 are the screen width and height,
     * and columns 2 and 3 become the canvas size. Columns 4 to 6 are not read by findMatchIndex.
     * Example: a 1280x720 screen matches {1280,720,854,480,...} and gets an 854x480 canvas.
     */
    private static float[][] landscapeScalesMain = 
    {
        {640,480,800,480,0.8f,0,0},{782,480,800,491,0.98f,0,0},{791,480,800,485,0.99f,0,0},{800,480,800,480,1,0,0},
        {854,480,854,480,1,0,0},{896,540,800,480,1.12f,0,0},{897,540,800,480,1.12f,0,0},{960,540,854,480,1.13f,0,0},
        {960,640,800,480,1.2f,0,0},{1024,552,854,480,1.15f,0,0},{1024,580,847,480,1.21f,0,0},{1024,600,820,480,1.25f,0,0},{1024,672,800,480,1.28f,0,0},{1024,720,800,480,1.28f,0,0},{1024,768,800,480,1.28f,0,0},
        {1196,720,800,480,1.5f,0,0},{1196,768,800,480,1.5f,0,0},{1196,800,800,480,1.5f,0,0},
        {1202,720,800,480,1.5f,0,0},{1216,800,800,480,1.52f,0,0},{1217,720,812,480,1.5f,0,0},    
        
        {1280,720,854,480,1.5f,0,0},{1280,736,835,480,1.54f,0,0},{1280,752,817,480,1.57f,0,0},
        {1280,768,800,480,1.6f,0,0},{1280,800,800,480,1.6f,0,0},{1280,960,800,480,1.6f,0,0},
        {1440,816,847,480,1.7f,0,0}, {1440,828,833,480,1.73f,0,0},{1440,900,800,480,1.8f,0,0},
        {1794,1080,800,480,2.25f,0,0},{1800,1080,800,480,2.25f,0,0},{1836,1080,817,480,2.25f,0,0},{1920,1080,854,480,2.25f,0,0},{1920,1104,835,480,2.3f,0,0},
        {1920,1128,817,480,2.35f,0,0},{1920,1152,800,480,2.4f,0,0},{1920,1196,800,480,2.4f,0,0},{1920,1200,800,480,2.4f,0,0},{1920,1280,800,480,2.4f,0,0},
        {2392,1440,800,480,3.0f,0,0},
        {2560,1440,854,480,3,0,0},{2560,1504,817,480,3.14f,0,0},{2560,1600,800,480,3.2f,0,0}
    };

    /**
     * Same layout as landscapeScalesMain, consulted when DeviceConfig.useQualityAlign is set.
     * Because that lookup runs after the single-axis one, a hit here replaces the canvas size
     * taken from the main table.
     */
    private static float[][] landscapeScalesAlt = 
    {
        {640,480,800,600,0.8f,0,0},{782,480,800,491,0.98f,0,0},{800,480,800,480,1,0,0},{854,480,854,480,1,0,0},
        {791,480,800,485,0.99f,0,0},{896,540,800,480,1.12f,0,0},{897,540,800,480,1.12f,0,0},{960,540,888,500,1.08f,0,0},
        {960,640,882,588,1.09f,0,0},{1024,552,888,480,1.15f,0,0},{1024,580,847,480,1.21f,0,0},{1024,600,820,480,1.25f,0,0},{1024,672,883,580,1.16f,0,0}, {1024,720,853,600,1.2f,0,0},
        {1024,768,800,600,1.28f,0,0},{1196,720,800,480,1.5f,0,0},{1196,768,886,570,1.35f,0,0},{1196,800,886,594,1.35f,0,0}, {1202,720,800,480,1.51f,0,0},{1216,800,888,584,1.37f,0,0},{1217,720,812,480,1.521f,0,0},
        {1280,720,853,480,1.5f,0,0},{1280,736,835,480,1.54f,0,0},{1280,752,817,480,1.57f,0,0},{1280,768,800,480,1.6f,0,0},{1280,800,888,555,1.44f,0,0},
        {1280,960,800,600,1.6f,0,0}, {1440,816,847,480,1.7f,0,0}, {1440,828,833,480,1.73f,0,0},{1440,900,884,553,1.63f,0,0},
        {1794,1080,800,480,2.25f,0,0},{1800,1080,800,480,2.25f,0,0},{1836,1080,817,480,2.25f,0,0},{1920,1080,853,480,2.25f,0,0},{1920,1104,835,480,2.3f,0,0},{1920,1128,885,590,2.17f,0,0},{1920,1152,800,480,2.4f,0,0},{1920,1196,885,553,2.17f,0,0},{1920,1200,885,553,2.17f,0,0},
        {2392,1440,800,480,3.0f,0,0},{2560,1440,854,480,3.0f,0,0},{2560,1504,817,480,3.14f,0,0},{2560,1600,886,554,2.89f,0,0}
    };

    /**
     * Portrait counterpart of landscapeScalesMain, searched when the screen is not wider than it
     * is tall. Column 0 is the short screen side.
     */
    private static float[][] portraitScalesMain = 
    {        
        {480,640,480,800,0.8f,0,0},{480,782,491,800,0.98f,0,0},{480,800,480,800,1.0f,0,0},{480,854,480,854,1.0f,0,0},
        {540,888,480,800,1.11f,0,0},{540,896,480,800,1.12f,0,0},{540,897,480,854,1.12f,0,0},{540,960,480,854,1.13f,0,0},{552,1024,480,854,1.15f,0,0},
        {580,1024,480,847,1.21f,0,0},{600,976,480,800,1.22f,0,0},{600,1004,480,804,1.25f,0,0},{600,1024,480,820,1.25f,0,0},{640,960,480,800,1.2f,0,0},
        {672,1024,480,800,1.28f,0,0},
        {720,1184,480,800,1.48f,0,0},{720,1196,480,800,1.5f,0,0},{720,1024,480,800,1.28f,0,0},{720,1202,480,800,1.5f,0,0},{720,1208,480,806,1.5f,0,0},{720,1217,480,812,1.5f,0,0},{720,1280,480,854,1.5f,0,0},
        {736,1280,480,835,1.54f,0,0},{752,1280,480,817,1.57f,0,0},
        {768,976,480,800,1.22f,0,0},{768,1024,480,800,1.28f,0,0},{768,1184,480,800,1.48f,0,0},{768,1196,480,800,1.5f,0,0},{768,1280,480,800,1.6f,0,0},
        {800,1205,480,800,1.51f,0,0},{800,1216,480,800,1.52f,0,0},{800,1232,480,800,1.54f,0,0},{800,1280,480,800,1.6f,0,0},
        {816,1440,480,847,1.7f,0,0}, {828,1440,480,833,1.73f,0,0},{900,1356,480,800,1.7f,0,0},{900,1368,480,800,1.71f,0,0},{900,1440,480,800,1.8f,0,0},
        {960,1280,480,800,1.6f,0,0},
        {1080,1776,480,800,2.22f,0,0},{1080,1794,480,800,2.25f,0,0},{1080,1800,480,800,2.25f,0,0},{1080,1824,480,811,2.25f,0,0},
        {1080,1836,480,817,2.25f,0,0},{1080,1920,480,854,2.25f,0,0},{1104,1920,480,835,2.3f,0,0},{1128,1920,480,817,2.35f,0,0},{1152,1920,480,800,2.4f,0,0},{1196,1920,480,800,2.4f,0,0},
        {1200,1824,480,800,2.28f,0,0},{1200,1848,480,800,2.31f,0,0},{1200,1920,480,800,2.4f,0,0},
        {1280,1836,480,800,2.3f,0,0},
        {1440,2392,480,800,3.0f,0,0},
        {1440,2560,480,854,3,0,0},{1504,2560,480,800,3.14f,0,0},{1600,2464,480,800,3.08f,0,0},{1600,2560,480,800,3.2f,0,0}
    };

    /**
     * Portrait counterpart of landscapeScalesAlt. The row order is not sorted, so the first exact
     * match in array order wins.
     */
    private static float[][] portraitScalesAlt = 
    {        
        {480,782,490,800,0.98f,0,0},{480,800,480,800,1.0f,0,0},{480,854,480,854,1.0f,0,0},
        {540,888,540,888,1.0f,0,0},{540,896,480,800,1.13f,0,0},{540,960,500,888,1.08f,0,0},
        {600,1004,480,803,1.25f,0,0},{600,1024,480,820,1.25f,0,0},{720,1202,480,800,1.51f,0,0},{720,1208,480,806,1.5f,0,0},
        {720,1280,480,853,1.5f,0,0},{768,1280,480,800,1.6f,0,0},{960,1280,600,800,1.6f,0,0},{900,1440,553,884,1.63f,0,0},{1080,1800,480,800,2.25f,0,0},{1080,1824,480,811,2.25f,0,0},{1080,1920,480,853,2.25f,0,0},{1152,1920,480,800,2.4f,0,0},
        {480,640,600,800,0.8f,0,0},{480,791,485,800,0.99f,0,0},{600,976,546,888,1.1f,0,0},{640,960,592,888,1.08f,0,0},{672,1024,583,888,1.15f,0,0},{720,1184,540,888,1.33f,0,0},{720,1217,480,812,1.521f,0,0},{768,976,630,800,1.22f,0,0},{768,1024,600,800,1.28f,0,0},{768,1184,574,888,1.34f,0,0},{800,1216,584,888,1.37f,0,0},{800,1205,589,888,1.36f,0,0},{800,1232,576,888,1.39f,0,0},{800,1280,555,888,1.44f,0,0},
        {900,1356,589,887,1.53f,0,0},{900,1368,585,888,1.54f,0,0},{1080,1776,540,888,2,0,0},{1200,1824,586,888,2.05f,0,0},{1200,1848,577,888,2.08f,0,0},
        {1200,1920,553,885,2.17f,0,0},{1280,1920,590,885,2.17f,0,0},{1280,1836,598,858,2.14f,0,0},
        {1440,2392,480,800,3.0f,0,0},
        {1440,2560,480,854,3,0,0},{1600,2464,576,887,2.78f,0,0},
        {1600,2560,554,886,2.89f,0,0} 
    };

    /**
     * Chooses between the scale path and the translation-only path in configure. In findMatchIndex
     * it also enables the exact-fit pass, which requires it.
     */
    public static boolean firstRun = true;      
    
    // Current W x H of the screen handset
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    
    /**
     * Gets a '/' suffix in configure whenever it is non-empty.
     */
    private static String basePath = ""; 			// Hold information about the game resolution modules directory
    private static String resolutionDir = "";

    /**
     * Index into activities from findBestIndex, or -1 when nothing was chosen.
     */
    private static int selectedIndex = 0;
    private static String packageName;
    
    /**
     * List of ActivityEntry. It is filled once and then reused, and indexes returned by
     * findMatchIndex refer to positions in it.
     */
    private static ArrayList<ActivityEntry> activities = new ArrayList<ActivityEntry>();

    // for optimize old device in a group
    private static String[] deviceModels = {""};
    /**
     * Entries are compared by exact, case-sensitive equality against strings such as "1280x720",
     * built from the screen size in both orders.
     */
    private static String[] sizeStrings = {""};

    /**
     * Must run before configure. Each offSets string is parsed with Integer.parseInt, so a
     * non-integer entry throws NumberFormatException. When firstRun is false, offsets collapses to
     * the single value 0.
     */
    public ScreenAdapter(Activity act, float simplify, String[] offSets, String[] devModels, String[] sizeScreens, String PKGName)
    {
        activity = act;
        // Resets any tolerance a previous caller may have changed.
        ratioTolerance = 0.01f;
        if (firstRun){
            offsets = new float[offSets.length];
            for (int i = 0; i < offSets.length; i++) {
                offsets[i] = Integer.parseInt( offSets[i] );
            }
        }else
        {
            offsets = new float[]{0};
            firstRun = false;
        }
        deviceModels = devModels;
        sizeStrings = sizeScreens;         
        packageName = PKGName;
    }
    
    /**
     * Returns the first positive width, or height, found in a name piece of the form
     * "<digits>x<digits>", or -1. For a piece "800x480", GetWidth true yields 800 and false yields
     * 480. Pieces that do not split into exactly two parts, or whose chosen part fails to parse,
     * are skipped.
     */
    private static int getWidthHeightParameter(String AppName, boolean GetWidth) {
        String pattern = "[^[0-9][x][0-9]]";
        String[] arr = AppName.split(pattern);
        int width = -1;

        // The loop returns early on the first usable piece, so a name with several size pieces
        // yields the earliest one.
        for (int i = 0; i < arr.length; i++) {
            String[] patternsize = arr[i].split("x");
            boolean succeeded = true;

            int WidthIndex = 0;
            if (!GetWidth) {
                WidthIndex = 1;
            }

            if (patternsize.length == 2) {
                try {
                    width = Integer.parseInt(patternsize[WidthIndex]);
                } catch (Exception e) {
                    succeeded = false;
                    String msg = "getWidthHeightParammeterError " + e;                    
                }

                if (succeeded) {
                    if (width > 0) {
                        return width;
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Fills activities only while it is empty, so the list is built on the first configure call
     * and reused afterwards. Any exception is swallowed, which leaves the list with whatever
     * entries were added before the failure.
     */
    private static void loadActivities(PackageManager pm)
    {    
        try {
            // get static list
            if (activities.size() <= 0) {
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                // The intent carries only the package, so queryIntentActivities returns the
                // package's activities that match an action-less intent.
                Intent mainIntent = new Intent();
                mainIntent.setPackage(appInfo.packageName);

                List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
                for (ResolveInfo im : list) {
                    String searchText = packageName;
                    String strAppName = im.toString();
                    String strResult = null;
                    // The package name must appear after position 0 of the ResolveInfo text. The
                    // name is then cut from there to the next space, and slashes are removed so
                    // the result can serve as a class name in configure.
                    int PkgIndex = strAppName.indexOf(searchText);
                    if (PkgIndex > 0) {
                        int StartIndex = PkgIndex;
                        int EndIndex = strAppName.indexOf(" ", PkgIndex);
                        if (EndIndex <= 0) {
                            EndIndex = strAppName.length();
                        }
                        strResult = strAppName.substring(StartIndex, EndIndex);
                        strResult = strResult.replace("/", "");
                    }

                    if (strResult != null && !strResult.equalsIgnoreCase("")) {
                        int game_width = 0;
                        int game_height = 0;
                        boolean GetWidth = true;
                        game_width = getWidthHeightParameter(strResult, GetWidth);
                        GetWidth = false;
                        game_height = getWidthHeightParameter(strResult, GetWidth);

                        // An activity is kept only when both a width and a height were found in
                        // its name. Names without a size never become candidates.
                        if (game_width != -1 && game_height != -1) {
                            activities.add(new ActivityEntry(strResult, game_width, game_height));
                        }
                    }
                }// for ResolveInfo 

                for (int i = 0; i < activities.size(); ++i) {
                    String info = "ActivitiesGame " + activities.get(i).className + " w= " + activities.get(i).dataWidth + " h= " + activities.get(i).dataHeight;                   
                }

            }

        } catch (Exception ex) {
            String MsdError = "getAllActivitiesError " + ex.toString();                        
        }
    }// load activities
    
    /**
     * Runs the whole selection: screen size, then orientation fix, old-device flags, activity
     * list, index search, and finally Screen/AppConfig setup and launch. Nothing happens after the
     * search when selectedIndex is -1 or activity is null, and in that case the static screen size
     * is still updated.
     */
    public static void configure(PackageManager pm, Display display)
    {
        // get current screen W x H
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // getNavigationBarHeight dereferences activity here, so calling configure before the
        // constructor throws a NullPointerException unless the model contains "R960".
        String screenSize = " getNavigationBarHeight === " + getNavigationBarHeight();        
        
        // getRealSize is called by reflection so it includes the system bar area. If the call
        // throws, the display's size stays.
        if (DeviceConfig.useRealSize){
            Point point = new Point( );
            try {
                Class c = Class.forName("android.view.Display");
                Method method = c.getDeclaredMethod("getRealSize", Point.class);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                method.invoke(display, point);
                screenWidth = point.x;
                screenHeight = point.y;
            } catch (Exception e) {

            }
        }

        // orientation - Force correct width and height values
        if (DeviceConfig.orientation.compareTo("sensorLandscape")==0 && screenWidth < screenHeight) {

            // Swapping makes width the long side in landscape. Example: a reported 720x1280 with
            // "sensorLandscape" becomes 1280x720.
            int swap = screenWidth;
            screenWidth = screenHeight;
            screenHeight = swap;
            // On screens of 6 inches or more, the navigation bar height moves from height to
            // width. With a 96-pixel bar, 1280x720 becomes 1376x624.
            if (getScreenInches() >= 6) {
                screenWidth += getNavigationBarHeight();
                screenHeight -= getNavigationBarHeight();
            }

        } else if (DeviceConfig.orientation.compareTo("portrait")==0 && screenWidth > screenHeight) {

            int swap = screenWidth;
            screenWidth = screenHeight;
            screenHeight = swap;
            if (getScreenInches() >= 6) {
                screenWidth += getNavigationBarHeight();
                screenHeight -= getNavigationBarHeight();
            }
        }
        // The checks below only ever set Image.optimizeOldDevice to true; none of them clears it,
        // so a value set earlier stays. The size check tries both "WxH" and "HxW".
        String currentSize = " Width = " + screenWidth + " Height = " + screenHeight;
        
        // optimize old device
        if (containsAny(screenWidth+""+"x"+screenHeight+"",sizeStrings)){
            Image.optimizeOldDevice = true;
        }
        if (containsAny(screenHeight+""+"x"+screenWidth+"",sizeStrings)){
            Image.optimizeOldDevice = true;
        }
        if (containsAny(getDeviceModel(), deviceModels)){
            Image.optimizeOldDevice = true;
        }
        if (containsAny(Build.VERSION.SDK_INT + "","${env.FIRMWARE_OPTIMIZE}".split(","))) {
            Image.optimizeOldDevice = true;
        }
        
        loadActivities(pm); // Load activities
        
        // Kindle Fire loses 20 pixels of height
        if (getDeviceModel().equals("Kindle Fire")){
            // This runs after the old-device checks, so those compared the uncut height, while the
            // index search and AppConfig use the reduced one.
            screenHeight -= 20;
        }

        // find index
        if (screenWidth < screenHeight && screenHeight <= referenceLongSide && screenHeight > 720) {
            // A portrait height in (720, 800] is searched as if it were exactly 800. For example,
            // 480x760 is looked up as 480x800, and the same band later drives the one-axis scale
            // on the first run.
            selectedIndex = findBestIndex(screenWidth, referenceLongSide);

        } else if (screenWidth > screenHeight && screenWidth <= referenceLongSide && screenWidth > 720) {
            // Landscape mirror of the band above: 760x480 is searched as 800x480.
            selectedIndex = findBestIndex(referenceLongSide, screenHeight);
        } else {
            selectedIndex = findBestIndex(screenWidth, screenHeight);
        }
        
        if (selectedIndex != -1) {

            // findMatchIndex has already rewritten this entry's scale, translation and canvas
            // fields, so they reflect the current screen.
            ActivityEntry entry = activities.get(selectedIndex);

            if (activity != null) {

                String msg = "StartGamePackageName = " + entry.className + " Data Width=" + entry.dataWidth
                        + " Data Height=" + entry.dataHeight + " ScaleW = "
                        + entry.scaleX + " ScaleH = " + entry.scaleY + " TranslateX= "
                        + entry.translateX + " TranslateY= "
                        + entry.translateY + " CanvasWidth= "
                        + entry.canvasWidth + " CanvasHeight= " + entry.canvasHeight + " Inch Screen = " + getScreenInches();                
                AppConfig.canvasWidth  = entry.canvasWidth;
                AppConfig.canvasHeight = entry.canvasHeight;
                AppConfig.screenWidth  = screenWidth;
                AppConfig.screenHeight = screenHeight;
                AppConfig.screenInches = getScreenInches();
                
                // The resolution path is the entry's data size, for example "800x480/", not the
                // screen size.
                resolutionDir = entry.dataWidth + "x" + entry.dataHeight;
                GamePaths.resolutionPath = resolutionDir + "/";
                basePath += (basePath.length() > 0 ? "/" : "");                             // Add a '/' suffix when a base path is set
                
                // On the first run only the scale is set here; translation and data size follow
                // below. On later runs only translation and data size are set, and the scale is
                // left as it was.
                if (firstRun) {             
                    if (screenWidth < screenHeight && screenHeight <= referenceLongSide && screenHeight > 720) {
                        // Scales just the long axis: a 480x760 screen gives setScale(1.0, 760/800
                        // = 0.95).
                        Screen.setScale(1.0f, (float) screenHeight / (float) referenceLongSide);
                    } else if (screenWidth > screenHeight && screenWidth <= referenceLongSide && screenWidth > 720) {
                        Screen.setScale((float) screenWidth / (float) referenceLongSide, 1.0f);
                    } else {
                        Screen.setScale(entry.scaleX, entry.scaleY);    
                    }
                } else {                    
                    Screen.setTranslation(entry.translateX, entry.translateY, entry.dataWidth, entry.dataHeight);
                    Screen.setDataSize(entry.dataWidth, entry.dataHeight);
                }
                
                // Filtering is enabled only when both axes are scaled; an entry with one scale
                // equal to 1 leaves it unchanged.
                if (entry.scaleX != 1f && entry.scaleY != 1f) {   
                    Screen.setFiltered(true);
                }
                
                // With an alignment mode on, the canvas size chosen by the tables or autoAlign is
                // passed as the logical size; otherwise the activity's own data size is.
                if (firstRun && (DeviceConfig.useSingleAxisAlign || DeviceConfig.useQualityAlign) ) {                                                                         
                    Screen.setTranslation(entry.translateX, entry.translateY, entry.canvasWidth, entry.canvasHeight);
                    Screen.setDataSize(entry.canvasWidth, entry.canvasHeight);
                } else if (firstRun) {                    
                    Screen.setTranslation(entry.translateX, entry.translateY, entry.dataWidth, entry.dataHeight);
                    Screen.setDataSize(entry.dataWidth, entry.dataHeight);
                }
                
                if (entry.canvasWidth >= 800 || entry.canvasHeight >= 800) {
                    msg = "Virtual screen " + entry.canvasWidth + "x" + entry.canvasHeight;                    
                    AppConfig.canvasWidth = entry.canvasWidth;
                    AppConfig.canvasHeight = entry.canvasHeight;
                }
                
                // Reuses the launching intent so its extras are carried over, and retargets it at
                // the chosen class inside this package.
                Intent intent = activity.getIntent();                
                intent.setClassName(activity.getPackageName(), entry.className);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // The orientation extra follows the entry's data shape, not the screen. An 800x480
                // entry asks for sensor landscape, and a square entry falls to portrait.
                if (entry.dataWidth > entry.dataHeight) {
                    intent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); // Force landscape for wider resolutions
                } else {
                    intent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Force portrait for rest
                }

                // A bundle under "pn_data_bundle" in the carried extras marks the start as coming
                // from a push.
                if (intent.getExtras() != null && intent.getExtras().getBundle("pn_data_bundle") != null) {
                    intent.putExtra("START_FROM_PUSH", true);
                }

                activity.startActivity(intent);
                              
            } // act != null            
        }// index != -1
    }
    
    /**
     * Returns true on the first exact, case-sensitive match and false for an empty array.
     */
    private static boolean containsAny(String source, String[] items){
        boolean contains = false;
        String msg = " DEVICE MODEL: " + source;
        String item = "";
        for (int i = 0; i < items.length; i++) {
            item = items[i];
            if (source.compareTo(item) == 0){
                contains = true;
                break;
            }
        }
                
        return contains;
    }
    
    /**
     * Returns an index into activities, or -1. As a side effect it rewrites scale, translation and
     * canvas size on every entry. "adaptedWidth" is the screen side that lines up with dataWidth.
     * Example: for a 1280x720 screen and an 800x480 entry, adaptedWidth is 1280 and adaptedHeight
     * is 720, giving scaleX 1.6 and scaleY 1.5.
     */
    private static int findMatchIndex(int width, int height, boolean useAspect) {

        // Starts above any realistic scale, so the first exact-fit entry in the pass below becomes
        // the minimum.
        float minScaleX = 1000f;

        String msg = "MultipleScreen GetGameModule w=" + width + " h=" + height;        
        for (int i = 0; i < activities.size(); ++i) {

            ActivityEntry entry = activities.get(i);
            int adaptedWidth = 0;
            int adaptedHeight = 0;
            // When the screen and the entry share an orientation the sides are used as is;
            // otherwise they are swapped. A 720x1280 screen against an 800x480 entry is therefore
            // measured as 1280x720.
            if ( (width > height && entry.dataWidth > entry.dataHeight) ||
                 (width < height && entry.dataWidth < entry.dataHeight) ) 
            {
                adaptedWidth = width;
                adaptedHeight  = height;
            } else {
                adaptedWidth = height;
                adaptedHeight = width;
            }
            
            if (useAspect) {                
                entry.scaleX = (float) adaptedWidth / (float) entry.dataWidth;
                entry.scaleY = (float) adaptedHeight / (float) entry.dataHeight;
            } else {                
                entry.scaleX = 1;
                entry.scaleY = 1;
            }           

            // Keeping the smaller scale on both axes preserves the aspect ratio and fits the data
            // inside the screen, leaving a border that the translation below centres.
            if ( Math.abs(entry.scaleX - entry.scaleY) <= ratioTolerance ) {
                // scales close enough, keep both
            } else {
                if (entry.scaleX > entry.scaleY) {
                    entry.scaleX = entry.scaleY;
                } else if (entry.scaleX < entry.scaleY) {
                    entry.scaleY = entry.scaleX;
                }
            }

            // The border is split evenly. In the 1280x720 case with scale 1.5, translateX is (1280
            // - 1200) / 2 = 40 and translateY is 0.
            entry.translateX = (int) ((adaptedWidth - (entry.dataWidth * entry.scaleX)) / 2);
            entry.translateY = (int) ((adaptedHeight - (entry.dataHeight * entry.scaleY)) / 2);
            entry.canvasWidth = entry.dataWidth;
            entry.canvasHeight = entry.dataHeight;
            
            msg = "setTo " + entry.className + " W=" + entry.dataWidth + " H=" + entry.dataHeight + " SW=" + entry.scaleX + " SH=" + entry.scaleY + " TX=" + entry.translateX + " TY=" + entry.translateY;            
        }

        int iMini = -1;
        for (int i = 0; i < activities.size(); ++i) {

            // This exact-fit pass runs only on the first run with width under 1000. It keeps
            // entries no wider than the screen that needed no translation and takes the smallest
            // scaleX. On an 800x480 screen, an 800x480 entry at scale 1 qualifies, while an
            // 854x480 entry is skipped because 800 < 854.
            if ((firstRun) && (width < 1000)) {
                if (width >= activities.get(i).dataWidth) {
                    if (activities.get(i).translateX == 0
                            && activities.get(i).translateY == 0) {
                        if (activities.get(i).scaleX < minScaleX) {
                            minScaleX = activities.get(i).scaleX;
                            iMini = i;
                        }
                    }
                }
            }
        }

        if (iMini >= 0) {
            msg = "MultipleScreen MATCH RATIO  " + iMini;
            return iMini;
        }

        // Alignment modes only adjust the first entry whose data size is 800x480 or 480x800.
        // Without such an entry this block yields -1 and the search falls through.
        if (DeviceConfig.useSingleAxisAlign || DeviceConfig.useQualityAlign) {
            int index_selectedGame = -1;
            for (int i = 0; i < activities.size(); i++) {
                if ( ((activities.get(i).dataWidth == referenceShortSide) && (activities.get(i).dataHeight == referenceLongSide)) ||
                     ((activities.get(i).dataWidth == referenceLongSide)  && (activities.get(i).dataHeight == referenceShortSide)) ) 
                {
                    index_selectedGame = i;
                    break;
                }
            }
            String str_Log = "MultipleScreen use_Single_axis_auto_align " + DeviceConfig.useSingleAxisAlign + " index:" + index_selectedGame;         
            int idx_selectedGame = -1;
            if (index_selectedGame >= 0) {

                if (DeviceConfig.useSingleAxisAlign) {
                    
                    if (screenWidth > screenHeight) {                        
                        // The table lookups use the static screenWidth/screenHeight, not this
                        // method's width/height arguments, which differ in the 720 to 800 band.
                        int z; for (z = 0; z < landscapeScalesMain.length  ; z++) {
                            if (landscapeScalesMain[z][0] == screenWidth && landscapeScalesMain[z][1] == screenHeight) {
                                 activities.get(index_selectedGame).canvasWidth = (int) landscapeScalesMain[z][2];
                                 activities.get(index_selectedGame).canvasHeight = (int) landscapeScalesMain[z][3];
                                 activities.get(index_selectedGame).align(screenWidth,screenHeight,useAspect);
                                 break;
                            }
                        }

                        // The loop index reaches the table length only when no row matched, which
                        // is how a miss is detected.
                        if (z == landscapeScalesMain.length) {                           
                            idx_selectedGame = -1;
                        } else {                           
                            idx_selectedGame = index_selectedGame;
                        }
                        
                    } else {                         
                        int z; for (z = 0; z < portraitScalesMain.length  ; z++) {
                            if (portraitScalesMain[z][0] == screenWidth && portraitScalesMain[z][1] == screenHeight) {
                                activities.get(index_selectedGame).canvasWidth = (int) portraitScalesMain[z][2];
                                activities.get(index_selectedGame).canvasHeight = (int) portraitScalesMain[z][3];
                                activities.get(index_selectedGame).align(screenWidth,screenHeight,useAspect);
                                break;
                            }
                        }                    
                        if (z == portraitScalesMain.length) {                            
                            idx_selectedGame = -1;
                        } else {                            
                            idx_selectedGame = index_selectedGame;
                        }
                    } // portrait
                } //use Single axis

                else {
                    idx_selectedGame = index_selectedGame;
                }

                // quality aligns
                if (DeviceConfig.useQualityAlign) {                    
                    // When both modes are on, this lookup decides the result: a miss here sets -1
                    // even after a hit in the main table, and autoAlign is then tried.
                    if (screenWidth > screenHeight) {   
                        int z; for (z = 0; z < landscapeScalesAlt.length; z++) {
                            if (landscapeScalesAlt[z][0] == screenWidth && landscapeScalesAlt[z][1] == screenHeight) {
                                activities.get(index_selectedGame).canvasWidth = (int) landscapeScalesAlt[z][2];
                                activities.get(index_selectedGame).canvasHeight = (int) landscapeScalesAlt[z][3];
                                activities.get(index_selectedGame).align(screenWidth, screenHeight, useAspect);
                                break;
                            }
                        }
             
                        if (z == landscapeScalesAlt.length) {                            
                            idx_selectedGame = -1;
                        } else {
                            idx_selectedGame = index_selectedGame;
                        }
                    } else {
                        int z; for (z = 0; z < portraitScalesAlt.length; z++) {                            
                            if (portraitScalesAlt[z][0] == screenWidth && portraitScalesAlt[z][1] == screenHeight) {
                                activities.get(index_selectedGame).canvasWidth = (int) portraitScalesAlt[z][2];
                                activities.get(index_selectedGame).canvasHeight = (int) portraitScalesAlt[z][3];
                                activities.get(index_selectedGame).align(screenWidth, screenHeight, useAspect);
                                break;
                            }
                        }                       
                        if (z == portraitScalesAlt.length) {                            
                            idx_selectedGame = -1;
                        } else {
                            idx_selectedGame = index_selectedGame;
                        }
                    } // portrait
                }

                // autoAlign computes a canvas size when neither table has the exact screen size.
                if (idx_selectedGame == -1) {
                    if (autoAlign(screenWidth, screenHeight, index_selectedGame, useAspect)) {                      
                        idx_selectedGame = index_selectedGame;
                    }
                }

            } else {                 
                idx_selectedGame = index_selectedGame;
            }

            if (idx_selectedGame >= 0) {
                String log_Auto = "MultipleScreen AUTO ALIGNMENT  " + idx_selectedGame;                
                return idx_selectedGame;
            }
        }

        // The fallback recomputes scale, translation and canvas for every entry without equalizing
        // the two scales, so entries may be stretched, and it overwrites the values set by the
        // first pass.
        for (int i = 0; i < activities.size(); ++i) {

            ActivityEntry entry = activities.get(i);
            int adaptedWidth = 0;
            int adaptedHeight = 0;
            if ( (width > height && entry.dataWidth > entry.dataHeight) ||
                 (width < height && entry.dataWidth < entry.dataHeight) ) 
            {
                adaptedWidth = width;
                adaptedHeight = height;
            } else {
                adaptedWidth = height;
                adaptedHeight = width;
            }

            if (useAspect) {
                entry.scaleX = (float) adaptedWidth / (float) entry.dataWidth;
                entry.scaleY = (float) adaptedHeight / (float) entry.dataHeight;
            } else {
                entry.scaleX = 1;
                entry.scaleY = 1;
            }

            float diff = Math.abs(entry.scaleX - entry.scaleY);

            entry.translateX = (int) ((adaptedWidth - (entry.dataWidth * entry.scaleX)) / 2);
            entry.translateY = (int) ((adaptedHeight - (entry.dataHeight * entry.scaleY)) / 2);
            entry.canvasWidth = entry.dataWidth;
            entry.canvasHeight = entry.dataHeight;

            msg = "setToNoQuality " + entry.className + " W=" + entry.dataWidth + " H=" + entry.dataHeight + " SW=" + entry.scaleX + " SH=" + entry.scaleY + " TX=" + entry.translateX + " TY=" + entry.translateY;            
        }

        // find the index with the least unfilled screen area
        int fillValue = width * height;
        int finded_index = -1;
        int areaFilled;
        // The leftover is screen area minus scaled data area, and the smallest wins. A strict
        // comparison keeps the earlier index on ties. Negative leftovers, from entries larger than
        // the screen, also count as smaller. With any entries present this loop picks one, so -1
        // is returned only for an empty list.
        for (int i = 0; i < activities.size(); ++i) {

            float scaledArea = activities.get(i).dataWidth * activities.get(i).scaleX * activities.get(i).dataHeight;
            areaFilled = width * height - (int) (activities.get(i).scaleY * scaledArea);
            if (finded_index == -1) {
                fillValue = areaFilled;
                finded_index = i;
            } else {
                if (fillValue > areaFilled) {
                    fillValue = areaFilled;
                    finded_index = i;
                }

            }
        }

        if (finded_index < 0) {
            finded_index = -1;
        }
        return finded_index;
    }

    /**
     * Tries aspect-based scaling first and falls back to unit scales when that finds nothing.
     */
    private static int findBestIndex(int width, int height) {

        int index = findMatchIndex(width, height, true);
        if (index < 0) {

            index = findMatchIndex(width, height, false);
            if (index < 0) {
                index = -1;
            }

        }

        return index;
    }

    /**
     * Sets a computed canvas size on the entry at index, calls align on it and returns whether a
     * size was found. When both modes are on, the single-axis block runs last and overwrites the
     * quality result. That block always succeeds, while quality alone returns false if no target
     * width fits.
     */
    private static boolean autoAlign(int width, int height, int index, boolean useAspect) {
        float phone_scale = 0.0f;
        int resoWidth = 0;
        int resoHeight = 0;
        boolean autoAlignactive = false;

        if (width > height) {   
            if (DeviceConfig.useQualityAlign) {
                resoWidth = 888;
                resoHeight = 630;
                phone_scale = 100.0f;
                float smallestGap = 1000.0f;
                // Tries target canvas widths from 888 down to 800. Each target t gives a canvas
                // height of height * t / width, which must lie in [480, 630]. Since the gap t *
                // (width - height) / width falls as t falls, later hits replace earlier ones: for
                // 1280x800 the last hit is t = 800, giving an 800x500 canvas.
                for (int iterator = 888; iterator >= 800; --iterator) {
                    float scale = (float) width / iterator;
                    float scaledHeight = height / scale;
                    float scaledWidth = width / scale;
                    // CANVAS_HEIGHT stays in [480; 630] while CANVAS_WIDTH is at least 800
                    if (((scaledHeight >= 480) && (scaledHeight <= 630)) && (scaledWidth >= 800) && ((scaledWidth-scaledHeight)<smallestGap)) {
                        smallestGap = scaledWidth - scaledHeight;
                        resoWidth = (int) scaledWidth;
                        resoHeight = (int) scaledHeight;
                        autoAlignactive = true;
                        phone_scale = scale;

                        // A fractional height is rounded up unless that would exceed the 630 cap.
                        if (scaledHeight - resoHeight > 0 && resoHeight < 630) {
                            resoHeight++;
                        }
                    }
                }

            }

            // Fixes the canvas height at 480 and derives the width: 1280x720 gives 853.33, rounded
            // up to 854, while 1280x800 gives 768, raised to the 800 minimum. Widths above 854 are
            // capped at 854.
            if (DeviceConfig.useSingleAxisAlign) {
                resoHeight = 480;                
                phone_scale = height / 480.0f;
                float scaledWidth = width / phone_scale;
                int roundedWidth = (int) scaledWidth;
                // Only a fractional width is raised by one; an exact 800.0 stays 800.
                if (scaledWidth - roundedWidth > 0.0f) {
                    roundedWidth++;
                }

                if (roundedWidth < 800) {
                    roundedWidth = 800;
                }
                autoAlignactive = true;
                resoWidth = (roundedWidth > 854) ? 854 : roundedWidth;                
            }
        } else {
            if (DeviceConfig.useQualityAlign) {
                resoWidth = 630;
                resoHeight = 888;                
                phone_scale = 100.0f;
                float smallestGap = 1000.0f;
                // Portrait mirror of the quality search: target heights run from 888 down to 800
                // and the canvas width must lie in [480, 630].
                for (int iterator = 888; iterator >= 800; --iterator) {
                    float scale = (float) height / iterator;
                    float scaledWidth = width / scale;
                    float scaledHeight = height / scale;
                    if (((scaledWidth >= 480) && (scaledWidth <= 630)) && (scaledHeight >= 800) && ((scaledHeight-scaledWidth)<smallestGap)) {
                        smallestGap = scaledHeight - scaledWidth;
                        resoWidth = (int) scaledWidth;
                        resoHeight = (int) scaledHeight;
                        autoAlignactive = true;
                        phone_scale = scale;
                        if (scaledWidth - resoWidth > 0 && resoWidth < 630) {
                            resoWidth++;
                        }
                    }
                }

            }

            // Portrait mirror of the single-axis rule: width fixed at 480 and height held in [800,
            // 854]. For example, 720x1280 gives 853.33, rounded up to 854.
            if (DeviceConfig.useSingleAxisAlign) {
                resoWidth = 480;               
                phone_scale = width / 480.0f;
                float scaledHeight = height / phone_scale;
                int roundedHeight = (int) scaledHeight;
                if (scaledHeight - roundedHeight > 0.0f) {
                    roundedHeight++;
                }
                if (roundedHeight < 800) {
                    roundedHeight = 800;
                }
                autoAlignactive = true;
                resoHeight = (roundedHeight > 854) ? 854 : roundedHeight;
            }            
        }

        // Only the entry at index is changed, and align receives the static screen size, not the
        // width and height arguments.
        if (autoAlignactive) {
            activities.get(index).canvasWidth = resoWidth;
            activities.get(index).canvasHeight = resoHeight;
            activities.get(index).align(screenWidth, screenHeight, useAspect);
            String log_phone = "Phone: (Width x Height) = (" + screenWidth + " x " + screenHeight + ")";
            String log_reso = "Canvas: (Width x Height) = (" + resoWidth + " x " + resoHeight + ")";
            String log_scale = "Scale: " + phone_scale;  
        }

        return autoAlignactive;
    } 

    /**
     * Reads the static Build.MODEL through an instance; this value decides the "Kindle Fire" and
     * "R960" cases and the deviceModels check.
     */
    private static String getDeviceModel() {
        Build bd = new Build();        
        return bd.MODEL;
    }

    /**
     * Computes the diagonal in inches from pixels divided by dpi on each axis. For example,
     * 1080x1920 at 480 dpi gives sqrt(2.25² + 4²), about 4.59.
     */
    private static double getScreenInches() {
  
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y); 
        
        String  msg = "Screen inch of devices : " + screenInches;       
        
        return screenInches;
    }
    
    /**
     * Returns 0 for models whose name contains "R960", or when the platform has no
     * "navigation_bar_height" dimension; otherwise returns that dimension in pixels.
     */
    private static int getNavigationBarHeight() {
        
        String deviceModel = getDeviceModel();
        int result = 0;
        if (deviceModel.indexOf("R960") < 0) {
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }
}
