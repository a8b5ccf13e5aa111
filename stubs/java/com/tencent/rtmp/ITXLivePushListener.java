/*
 * Stand-in for the LiteAV SDK's pusher listener (the SDK does not run on a JVM).
 */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePushListener {
    void onPushEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
