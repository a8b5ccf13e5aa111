/*
 * Stand-in for the hybrid-app host's web view (the host is not served by any registry).
 * It is the host window that modules insert their native views into.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.widget.RelativeLayout;

public class UZWebView extends RelativeLayout {

    public UZWebView(Activity activity) {
        super(activity);
    }

    public Activity getActivity() {
        return (Activity) getContext();
    }
}
