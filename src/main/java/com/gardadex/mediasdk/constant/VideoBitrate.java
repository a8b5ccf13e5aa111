/*
 * Preset bitrate codes, from 0 for 1024K down to 4 for 200K.
 */
package com.gardadex.mediasdk.constant;

public class VideoBitrate {

	//枚举
		public static final int BITRATE_1024K = 0;
		public static final int BITRATE_800K = 1;
		public static final int BITRATE_600K = 2;
		public static final int BITRATE_400K = 3;
		public static final int BITRATE_200K = 4;
}
