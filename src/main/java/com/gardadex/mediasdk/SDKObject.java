/*
 * Base for native-backed objects: the first construction loads the mediasdk library, and each
 * instance gets the next process-wide index.
 */
package com.gardadex.mediasdk;

import android.util.Log;

public class SDKObject {
    protected long mSDKIdx;
    private static long sObjID = 0L;
    private static boolean sInitJNI = false;
    private static String TAG = "SDKObjectJNI";

    public SDKObject() {
        this.mSDKIdx = 0L;
        if (!sInitJNI) {
            try {
                System.loadLibrary("mediasdk");
                sInitJNI = true;
            } catch (Exception e) {
                Log.e(TAG, "loadlibrary exception:" + e);
            }
        }

        // The class lock makes each increment atomic, so no two instances share an index.
        synchronized(SDKObject.class) {
            this.mSDKIdx = sObjID++;
        }

        Log.i(TAG, "object jni index:" + this.mSDKIdx);
    }
}
