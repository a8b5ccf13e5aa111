/*
 * Stand-in for the hybrid-app host's module base class (the host is not served by any registry).
 * Only the members the modules call: the context, the host window and the activity helpers.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public Context getContext() {
        return mWebView.getActivity();
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        mWebView.addView(view, params);
    }

    public void runOnUiThread(Runnable action) {
        mWebView.getActivity().runOnUiThread(action);
    }

    public void startActivity(Intent intent) {
        mWebView.getActivity().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mWebView.getActivity().startActivityForResult(intent, requestCode);
    }
}
