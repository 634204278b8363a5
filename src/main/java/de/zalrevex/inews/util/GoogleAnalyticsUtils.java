package de.zalrevex.inews.util;

import android.content.Context;

/**
 * No analytics service can be had for this app, so each hit is written to the log instead of
 * being sent.
 */
public class GoogleAnalyticsUtils {

    public static void sendAdwebHit(Context c, String category, String url) {
        LogUtils.i("Analytics hit: " + category + " " + url);
    }

    public static void sendTiming(Context c, long millis, String category, String label, String name) {
        LogUtils.i("Analytics timing: " + category + " " + name + " " + label + " " + millis + " ms");
    }
}
