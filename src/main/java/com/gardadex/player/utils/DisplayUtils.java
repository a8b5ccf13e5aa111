/*
 * Screen helpers: an orientation check read from the context's current configuration, and a
 * dp-to-pixel conversion handed to the media SDK's utils.
 */
package com.gardadex.player.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.gardadex.mediasdk.utils.utils;

public class DisplayUtils {

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The fraction of dpValue is dropped before scaling.
     */
    public static int dp2px(Context context, float dpValue) {
        // For example, 1.9 dp is passed on as 1.
        return utils.dip2px(context, (int) dpValue);
    }
}
