/*
 * Static helpers that parse a URL with android.net.Uri. They return its last path segment, or an
 * empty string rather than null when there is none, and report whether the URL has a query. They
 * also treat large and extra-large screen layouts as tablets.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;

public class MIBUtils {

    public static String lastSegmentFromUrl(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        return segment == null ? "" : segment;
    }

    public static boolean hasParameters(String url) {
        return Uri.parse(url).getQuery() != null;
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
