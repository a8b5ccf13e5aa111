package com.gardadex.player.listener;

/**
 * No-op OnVideoControlListener; override only what is needed.
 */
public class SimpleOnVideoControlListener implements OnVideoControlListener {
    @Override
    public void onRetry(int errorStatus) {
    }

    @Override
    public void onBack() {
    }

    @Override
    public void onFullScreen() {
    }
}
