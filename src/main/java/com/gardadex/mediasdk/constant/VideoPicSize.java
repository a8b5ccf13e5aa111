/*
 * Preset picture size codes, from 0 for 1920x1080 down to 5 for 192x144.
 */
package com.gardadex.mediasdk.constant;

public class VideoPicSize {
	// 枚举
	public static final int SIZE_1920x1080 = 0;
	public static final int SIZE_1280x720 = 1;
	public static final int SIZE_640x480 = 2;
	public static final int SIZE_480x360 = 3;
	public static final int SIZE_320x240 = 4;
	public static final int SIZE_192x144 = 5;
}
