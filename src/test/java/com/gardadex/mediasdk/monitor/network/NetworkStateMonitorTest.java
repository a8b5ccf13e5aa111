/*
 * Tests that NetworkStateMonitor reports the operator group and network type of a mobile
 * connection to a NetMonitor. It also tests that a started NetMonitor has a connectivity receiver
 * on the application and that stop removes it. The reported values are read from NetMonitor's
 * private fields by reflection.
 */
package com.gardadex.mediasdk.monitor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.gardadex.mediasdk.application.MediaSdkApplication;
import com.gardadex.mediasdk.monitor.NetMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateMonitorTest {

    /**
     * Reads an int field by its name, and throws if NetMonitor has no such field.
     */
    private static int reported(NetMonitor monitor, String field) throws Exception {
        Field f = NetMonitor.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(monitor);
    }

    @Test
    public void mobileOperatorsMapToTheirGroups() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An LTE mobile connection stays active for every operator checked.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        NetworkStateMonitor state = new NetworkStateMonitor(context);
        NetMonitor monitor = new NetMonitor(0);
        String[] operators = {"46007", "46000", "46003", "46001", "40007"};
        // These are the groups expected for each operator code, in the same order. The last code
        // is expected to map to -1.
        int[] groups = {0, 0, 1, 2, -1};
        for (int i = 0; i < operators.length; i++) {
            shadowOf(tm).setNetworkOperator(operators[i]);
            // Each pass sets the monitor again after changing the operator, then reads the values
            // it was given.
            state.setMonitor(monitor);
            assertEquals(operators[i], groups[i], reported(monitor, "ispType"));
            // The network type is expected to stay 2 on this LTE connection, whatever the
            // operator.
            assertEquals(2, reported(monitor, "netType"));
        }
    }

    @Test
    public void stoppedNetMonitorNoLongerReceivesNetworkChanges() {
        Application app = RuntimeEnvironment.getApplication();
        // The application is registered first, and the test then looks for the receiver on it.
        MediaSdkApplication.registContext(app);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        NetMonitor monitor = new NetMonitor(0);
        monitor.start();
        assertTrue(shadowOf(app).hasReceiverForIntent(change));
        monitor.stop();
        assertFalse(shadowOf(app).hasReceiverForIntent(change));
    }
}
