/*
 * Small static helpers for UI code: dp-to-pixel conversion, playback time formatting and screen
 * size lookup.
 */
package com.gardadex.mediasdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Formatter;
import java.util.Locale;

public class utils {

    public static  int dip2px(Context context, int dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return  (int) (dpValue * scale + 0.5f);
    }

    public static String stringForTime(int timeMs) {
        String durationformat = "00:00";
        // Zero, negative values and values of a full day or more stay "00:00". Example: 3,725,000
        // ms is 3725 s and gives "1:02:05"; 65,000 ms gives "01:05"; 999 ms truncates to 0 s and
        // gives "00:00".
        if (timeMs > 0 && timeMs < 24 * 60 * 60 * 1000) { // 24小时内
            int totalSeconds = timeMs / 1000;

            int seconds = totalSeconds % 60;
            int minutes = (totalSeconds / 60) % 60;
            int hours = totalSeconds / 3600;

            StringBuilder stringBuilder = new StringBuilder();
            Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
            if (hours > 0) {
                durationformat = formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            } else {
                durationformat = formatter.format("%02d:%02d", minutes, seconds).toString();
            }
        }
        return durationformat;
    }

    //获取屏幕宽度
    public static int getScreenWidth(Context context){
        WindowManager  windowManager   = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    //获取屏幕高度
    public static int getScreenHeight(Context context){
        WindowManager  windowManager   = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }
}
