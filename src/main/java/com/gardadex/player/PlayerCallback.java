/*
 * Listener contract for player errors, warnings, playback and buffering progress, and end.
 */
package com.gardadex.player;

public interface PlayerCallback {
    void onError(int code);
    void onWarning(int code);
    void onPlaying(float current, float duration);
    void onBuffering(long current, long duration);
    void onEnd();
}
