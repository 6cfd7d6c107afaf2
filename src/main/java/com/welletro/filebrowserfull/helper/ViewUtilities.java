package com.welletro.filebrowserfull.helper;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.welletro.filebrowserfull.Conf;

/**
 * Screen facts shared by the screens: device type, screen size and density, bar heights, the
 * session resolution table and orientation locking.
 */
public final class ViewUtilities {

    /**
     * Android releases by API level: ordinal() is the level.
     */
    public enum SDK_VERSIONS {
        UNKNOWN, BASE, BASE_1_1, CUPCAKE, DONUT, ECLAIR, ECLAIR_0_1, ECLAIR_MR1, FROYO
    }

    /**
     * Status bar and menu (action) bar heights in pixels: 25 and 48 dp at the screen density.
     */
    public static int STATUS_BAR_HEIGHT = 25;
    public static int MENU_BAR_HEIGHT = 48;

    /**
     * The entries of R.array.resolutions, in order; index 0 (0 x 0) is automatic.
     */
    private static final int[][] RESOLUTIONS = { { 0, 0 }, { 640, 480 }, { 800, 600 }, { 1024, 768 },
            { 1280, 720 }, { 1280, 800 }, { 1280, 1024 }, { 1366, 768 }, { 1440, 900 }, { 1600, 900 },
            { 1680, 1050 }, { 1920, 1080 }, { 1920, 1200 } };

    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static float screenDensity = 0;

    private ViewUtilities() {
    }

    /**
     * Sets Conf.SDK_LEVEL and Conf.ANDROID_DEVICE_TYPE: a tablet is a screen at least 600 dp on
     * its smaller side or of size large or xlarge, anything else a phone. Also records the screen
     * dimensions.
     */
    public static void detectUI(Activity activity) {
        Conf.SDK_LEVEL = Build.VERSION.SDK_INT;
        Configuration config = activity.getResources().getConfiguration();
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (config.smallestScreenWidthDp >= 600 || size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            Conf.ANDROID_DEVICE_TYPE = Conf.ANDROID_TABLET;
        } else {
            Conf.ANDROID_DEVICE_TYPE = Conf.ANDROID_PHONE;
        }
        setScreenDimensionsInAux(activity);
    }

    /**
     * Records the activity's display size and density (read back by getScreenWidth,
     * getScreenHeight and getScreenDensity) and scales the bar heights to the density.
     */
    public static void setScreenDimensionsInAux(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        synchronized (ViewUtilities.class) {
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            screenDensity = dm.density;
            STATUS_BAR_HEIGHT = Math.round(25 * dm.density);
            MENU_BAR_HEIGHT = Math.round(48 * dm.density);
        }
    }

    /**
     * The activity's display width in pixels, recorded again on the way.
     */
    public static int getScreenWidth(Activity activity) {
        setScreenDimensionsInAux(activity);
        return screenWidth;
    }

    public static int getScreenHeight(Activity activity) {
        setScreenDimensionsInAux(activity);
        return screenHeight;
    }

    /**
     * The recorded density, or the system's before anything is recorded.
     */
    public static float getScreenDensity() {
        if (screenDensity == 0) {
            return Resources.getSystem().getDisplayMetrics().density;
        }
        return screenDensity;
    }

    /**
     * {width, height} of entry index of R.array.resolutions; {0, 0} (automatic) for index 0 or
     * an index outside the table.
     */
    public static int[] getResolution(int index) {
        if (index < 0 || index >= RESOLUTIONS.length) {
            index = 0;
        }
        return new int[] { RESOLUTIONS[index][0], RESOLUTIONS[index][1] };
    }

    /**
     * The entry of R.array.resolutions for width x height, or 0 when none matches.
     */
    public static int getSpinnerIndexForResolution(int width, int height) {
        for (int i = 1; i < RESOLUTIONS.length; i++) {
            if (RESOLUTIONS[i][0] == width && RESOLUTIONS[i][1] == height) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Keeps the activity in its present orientation until unlockScreenOrientation.
     */
    public static void lockScreenOrientation(Activity activity) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void unlockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
