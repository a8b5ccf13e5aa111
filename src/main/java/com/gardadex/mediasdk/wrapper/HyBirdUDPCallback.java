/*
 * Reports UDP link results; disconnect codes are negative LiveConstant values.
 */
package com.gardadex.mediasdk.wrapper;

public interface HyBirdUDPCallback {

    void onUDPDisconnected(int code);
    void onUDPConnected();
}
