/*
 * Shows long toasts using the application instance, so callers need no Context.
 */
package com.gardadex.mediasdk;

import android.text.TextUtils;
import android.widget.Toast;

import com.uzmap.pkg.uzapp.UZApplication;

public class ToastHelper {

	public static void show(String tip) {

        // Null or empty tips show nothing.
        if (! TextUtils.isEmpty(tip)) {
            Toast.makeText(UZApplication.instance(), tip, Toast.LENGTH_LONG).show();
        }

	}
	
}
