/*
 * Holds one static show method that takes a message and checks it with TextUtils.isEmpty.
 */
package com.gardadex.liteavsdk;

import android.text.TextUtils;

public class ToastHelper {
    public static void show(final String text) {
        if (!TextUtils.isEmpty(text)) {
        }


    }
}
