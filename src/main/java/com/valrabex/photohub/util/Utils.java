package com.valrabex.photohub.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class Utils {

    /**
     * A short text of how long ago pMillis was, in the largest whole unit: "45 seconds ago",
     * "1 minute ago", "3 hours ago", "2 days ago".
     */
    public static String getTimeAgo(long pMillis) {
        long seconds = Math.max(0, (System.currentTimeMillis() - pMillis) / 1000);
        long value;
        String unit;
        if (seconds < 60) {
            value = seconds;
            unit = "second";
        } else if (seconds < 60 * 60) {
            value = seconds / 60;
            unit = "minute";
        } else if (seconds < 24 * 60 * 60) {
            value = seconds / (60 * 60);
            unit = "hour";
        } else {
            value = seconds / (24 * 60 * 60);
            unit = "day";
        }
        return value + " " + unit + (value == 1 ? "" : "s") + " ago";
    }

    public static int getDpPixels(Context pContext, int pDp) {
        return Math.round(pDp * pContext.getResources().getDisplayMetrics().density);
    }

    /**
     * True where the platform has a native action bar (API 11 and later).
     */
    public static boolean hasActionBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Two decimals with a dot in every locale and no currency sign, so Double.parseDouble reads
     * it back: 12.5f gives "12.50".
     */
    public static String getDisplayDollarAmount(float pAmount) {
        return String.format(Locale.US, "%.2f", pAmount);
    }
}
