/*
 * Checks that IMediaSDK.MediaSDKType turns known event codes into their message text and gives an
 * empty string for a code it does not know.
 */
package com.gardadex.mediasdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSDKTypeTest {

    @Test
    public void eventCodesHaveTheirText() {
        assertEquals("user video stream begin", IMediaSDK.MediaSDKType(4));
        assertEquals("video pause", IMediaSDK.MediaSDKType(402));
        assertEquals("", IMediaSDK.MediaSDKType(12345));
    }
}
