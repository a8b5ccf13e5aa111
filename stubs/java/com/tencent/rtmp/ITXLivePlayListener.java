/*
 * Stand-in for the LiteAV SDK's player listener (the SDK does not run on a JVM).
 */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
