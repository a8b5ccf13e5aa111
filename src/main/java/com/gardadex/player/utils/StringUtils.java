package com.gardadex.player.utils;

import android.net.Uri;

import com.gardadex.mediasdk.utils.utils;

public class StringUtils {

    public static String stringForTime(int timeMs) {
        return utils.stringForTime(timeMs);
    }

    /**
     * A file uri gives its file path; any other uri (http, rtmp, ...) is passed on as written.
     */
    public static String getRealPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return uri.toString();
    }
}
