/*
 * Reads the active connection and the mobile operator code on each connectivity broadcast, and
 * forwards a network type and a carrier group to a NetMonitor. Constructing it registers the
 * receiver at once with the given context, and unregisterReceiver() removes it from that same
 * context. Until setMonitor() supplies a target, updates are computed and logged but not
 * forwarded; setMonitor() then pushes the current state straight away.
 */
package com.gardadex.mediasdk.monitor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.gardadex.mediasdk.monitor.NetMonitor;

public class NetworkStateMonitor {

    /**
     * Created as a field initializer, so it already exists when the constructor registers it.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateNetworkState(context);
            }
        }
    };

    private NetMonitor monitor;
    private Context context;

    public NetworkStateMonitor(Context ctx) {
        registerReceiver(ctx);
        // Stored after registration. unregisterReceiver relies on it to remove the receiver from
        // the same context it was added to.
        context = ctx;
    }

    private void registerReceiver(Context ctx) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ctx.registerReceiver(connectivityReceiver, filter);
    }

    public void unregisterReceiver() {
        context.unregisterReceiver(connectivityReceiver);
    }

    public void updateNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // The MCC+MNC string of the registered network, used below to group carriers.
        String operator = tm.getNetworkOperator();
        boolean isConnect = (info != null) && info.isConnected();
        int netType = -1;// 0-2g 1-3g 2-4g 3-wifi
        int ispType = -1;// 按运营商代码分组, 3-wifi

        Log.i("networkstate", "getNetWorkType: getSimState();" + tm.getSimState());
        if(isConnect) {
            int infoType = info.getType();
            int infoSubType = info.getSubtype();
            Log.i("getNetWorkType: ", "NetType=" + infoType + ",SubType=" + infoSubType);
            // A connected network that is neither Wi-Fi nor mobile keeps -1 for both values.
            if(infoType == ConnectivityManager.TYPE_WIFI) { // wifi连接
                netType = 3;
                ispType = 3;
            } else if(infoType == ConnectivityManager.TYPE_MOBILE) { // 移动网络
                // Example: LTE gives 2, HSPA gives 1 and EDGE gives 0; any subtype not listed
                // gives -1.
                switch (infoSubType) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = 2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        netType = 1;
                        break;

                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = 0;
                        break;

                    default:
                        netType = -1;
                        break;
                }
                // Codes fall into groups 0, 1 or 2. Example: operator "46011" gives 1, and any
                // unlisted code gives -1. The operator string is read on Wi-Fi too, but it is only
                // used in this branch.
                switch (operator) {
                    case "46007":
                    case "46000":
                    case "46002":
                        ispType = 0;
                        break;

                    case "46003":
                    case "46005":
                    case "46011":
                        ispType = 1;
                        break;

                    case "46001":
                    case "46006":
                        ispType = 2;
                        break;

                    default:
                        ispType = -1;
                        break;
                }
            }
            Log.i("networkstate", "NetType=" + netType + ",ispType=" + ispType);
            if (monitor != null) {
                monitor.on_NetWorkStatus(netType, ispType);
            }
        } else {
            Log.i("networkstate", "isConnect false ");
            if (monitor != null) {
                monitor.on_NetWorkStatus(netType, ispType);
            }
        }
    }

    /**
     * Uses the context stored by the constructor. The immediate update delivers the first report
     * without waiting for a broadcast.
     */
    public void setMonitor(NetMonitor netMonitor) {
        monitor = netMonitor;
        updateNetworkState(context);
    }

}
