/*
 * Stand-in for the LiteAV SDK's video view (the SDK does not run on a JVM): a plain FrameLayout
 * that the player and pusher are given to render into; nothing is drawn in it here.
 */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {

    public TXCloudVideoView(Context context) {
        super(context);
    }

    /** Removes the render surfaces inside; the view itself stays where it is. */
    public void removeVideoView() {
        removeAllViews();
    }

    public void onPause() {
        setVisibility(INVISIBLE);
    }

    public void onResume() {
        setVisibility(VISIBLE);
    }

    public void onDestroy() {
        removeAllViews();
    }
}
