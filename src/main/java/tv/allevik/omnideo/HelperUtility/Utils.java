package tv.allevik.omnideo.HelperUtility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logger.Log;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Layout of the dates the server sends, the same one RESTClient gives Gson, e.g.
     * "01-05-2026 10:00:00 +0000".
     */
    private static final String SERVER_DATE_FORMAT = "MM-dd-yyyy HH:mm:ss Z";

    /**
     * Layout of the dates shown in the lists.
     */
    private static final String DISPLAY_DATE_FORMAT = "MM/dd/yyyy HH:mm";

    /**
     * Buckets the display width in pixels to the upper bound of its range, like the adapters' own
     * copies: 480, 600, 720, 1080, else 1200.
     */
    public static String DetectScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        if (width <= 480) {
            return "480";
        } else if (width <= 600) {
            return "600";
        } else if (width <= 720) {
            return "720";
        } else if (width <= 1080) {
            return "1080";
        }
        return "1200";
    }

    /**
     * How many small list rows a load-more scroll stops short of a full screen, per width bucket
     * of DetectScreenSize. Bigger screens show more rows.
     */
    public static int NumberReturnSmallItem(String screenSize) {
        if (screenSize.equalsIgnoreCase("480") || screenSize.equalsIgnoreCase("600")) {
            return 2;
        } else if (screenSize.equalsIgnoreCase("1200")) {
            return 4;
        }
        return 3;
    }

    /**
     * Date for the lists, in the device's time zone. A missing date gives an empty text.
     */
    public static String dateToString(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Parses a server date with its time zone offset. A missing or unreadable date gives null.
     */
    public static Date dateFromStringWithTimezone(String date) {
        if (date == null || date.isEmpty())
            return null;
        try {
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            Log.e(TAG, "[dateFromStringWithTimezone] " + date + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes a picture from the app's assets, or null when it cannot be read.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        InputStream stream = null;
        try {
            stream = context.getAssets().open(filePath);
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Log.e(TAG, "[getBitmapFromAsset] " + filePath + ": " + e.getMessage());
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "[getBitmapFromAsset] close: " + e.getMessage());
                }
            }
        }
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Height of the soft navigation bar for the given Configuration orientation.
     */
    public static int getNavigationBarHeight(Context context, int orientation) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(
                orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Shows the status and navigation bars. The content stays laid out behind them, so the
     * screens' spacer views keep it clear of the bars.
     */
    public static void showSystemUI(View decorView) {
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Hides the status and navigation bars (immersive; a swipe from the edge shows them for a
     * while).
     */
    public static void hideSystemUI(View decorView) {
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void HideKeyBoard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Seconds as "H:MM:SS", e.g. 3725 gives "1:02:05".
     */
    public static String convertSecondsToHMmSs(long seconds) {
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = seconds / 3600;
        return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
    }
}
