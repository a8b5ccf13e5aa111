/*
 * Integer codes for a session carrying no media, audio only, video only, or both.
 */
package com.gardadex.mediasdk.constant;

public class MediaType {

	//枚举
		public static final int enSdkNone = 0;
		public static final int enSdkAudioOnly = 1;
		public static final int enSdkVideoOnly =2;
		public static final int enSdkAudioVideo = 3;
}
