package com.gardadex.player.listener;

/**
 * Actions the video controls hand to their owner: retry after an error (with the error view's
 * status), back and full screen.
 */
public interface OnVideoControlListener {
    void onRetry(int errorStatus);
    void onBack();
    void onFullScreen();
}
