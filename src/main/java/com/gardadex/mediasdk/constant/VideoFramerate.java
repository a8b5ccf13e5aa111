/*
 * Preset frame rate codes, from 0 for 30 fps to 3 for 15 fps.
 */
package com.gardadex.mediasdk.constant;

public class VideoFramerate {
	//枚举
		public static final int FRAMERATE_30 = 0;
		public static final int FRAMERATE_25 = 1;
		public static final int FRAMERATE_20 = 2;
		public static final int FRAMERATE_15 = 3;
}
