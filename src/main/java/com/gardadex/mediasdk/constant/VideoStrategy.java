/*
 * Integer codes for three video strategies: library, OpenGL and direct.
 */
package com.gardadex.mediasdk.constant;

public class VideoStrategy {
	//枚举
		public static final int enLibraryStrategy = 0;
		public static final int enOpenGLStrategy = 1;
		public static final int enDirectStrategy = 2;
}
