/*
 * Callback contract adding duration reporting and a loading notification to PlayerCallback.
 */
package com.gardadex.player;

public interface SimplePlayerCallback extends PlayerCallback{

    void onDuration(float duration);

    void onLoading();
}
