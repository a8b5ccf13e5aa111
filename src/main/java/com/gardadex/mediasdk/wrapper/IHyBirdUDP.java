/*
 * Starts and stops the UDP link that hybrid sessions add beside RTMP.
 */
package com.gardadex.mediasdk.wrapper;

public interface IHyBirdUDP {
    public void startUDP(String addr,int sid,int uid);
    public void stopUDP();
}
