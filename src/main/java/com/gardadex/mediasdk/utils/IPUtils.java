/*
 * Parses comma-separated host:port lists into two pairs of parallel lists, one pair for ms and one
 * for vs. It hands them out as arrays: hosts as strings, and each port in its own one-element
 * short array. It also fetches an address string with an HTTP GET to a join endpoint. The lists
 * only grow, since nothing clears them, so repeated parses append to earlier results.
 */
package com.gardadex.mediasdk.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class IPUtils {
    private static final String TAG = "IPUtils";

    /**
     * msips and msports share indices: entry i of each comes from the same host:port item; vsips
     * and vsports do the same.
     */
    private List<String> msips = new ArrayList<>();
    private List<Integer> msports = new ArrayList<>();

    private List<String> vsips = new ArrayList<>();
    private List<Integer> vsports = new ArrayList<>();


    public boolean parse(String addr) {
        if (null == addr || addr.isEmpty()) {
            Log.e(TAG, "parse ms addr, null/empty");
            return false;
        }
        // Only the segment before the first ';' is used, and always for the ms lists. A string
        // made only of separators, such as ";", splits to an empty array and fails here.
        String []array = addr.split(";");
        if (0 == array.length) {
            Log.e(TAG, "parse ms addr, format error, not contain ms and vs:" + array.length);
            if (array.length > 0) {
                Log.e(TAG, "array[0] = " + array[0]);
            }
            return false;
        }
        return parse(array[0], true);
    }

    public boolean parse(String addr, boolean is_for_ms) {
        Log.v(TAG, "addr:" + addr);
        String []array = addr.split(",");
        if (0 == array.length) {
            Log.v(TAG, "prase:" + addr + " error");
            return false;
        }
        List<String> ips = msips;
        List<Integer> ports = msports;
        if (!is_for_ms) {
            ips = vsips;
            ports = vsports;
        }

        // Items without exactly one ':' are skipped, so "a:80,b,c:90" yields hosts [a, c] and
        // ports [80, 90]. A non-numeric port makes parseInt throw, leaving earlier items already
        // added. The method returns true even if nothing was added.
        for (String ip_port : array) {
            String [] split = ip_port.split(":");
            if (2 == split.length) {
                ips.add(split[0]);
                ports.add(Integer.parseInt(split[1]));
            }
        }
        return true;
    }

    public String []getIps(boolean is_ms) {
        List<String> ips = msips;
        if (!is_ms) {
            ips = vsips;
        }
        String []array = new String[ips.size()];
        int index = 0;
        for (String item : ips) {
            array[index++] = item;
        }
        return array;
    }

    public short[][]getPorts(boolean is_ms) {
        List<Integer> ports = msports;
        if (!is_ms) {
            ports = vsports;
        }

        // Each port goes into its own one-element array. shortValue keeps the low 16 bits, so
        // ports above 32767 turn negative: 40000 becomes -25536.
        short[][]array = new short[ports.size()][];
        int index = 0;
        for (Integer item : ports) {
            array[index] = new short[1];
            array[index][0] = item.shortValue();
            index++;
        }
        return array;
    }

    /**
     * Blocking GET that returns the response body, or null on any non-200 status or exception. On
     * Android's main thread, network I/O throws NetworkOnMainThreadException, which the catch also
     * turns into null.
     */
    public static String requestMSAddrIn(String connectURL, int sessionId, int appUid) {
        String rtmp_url = String.format("http://%s/join?sid=%d&uid=%d&type=0", connectURL, sessionId, appUid);
        Log.i(TAG, "rtmp_url:" + rtmp_url);
        String addr = null;
        try {
            URL url = new URL(rtmp_url);
            //HttpUrlConnection对象的获取不能直接new，需要通过URL对象来获得
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            //设置请求类型，一般默认是GET，大写
            urlConnection.setRequestMethod("GET");

            //连接操作
            urlConnection.connect();

            //判断响应状态是否为成功的，200为成功
            if (urlConnection.getResponseCode() == 200) {
                //获取服务器返回输入流
                InputStream inputStream = urlConnection.getInputStream();

                // Lines are joined without separators, so a multi-line body comes back as a single
                // line.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                StringBuffer content = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null) {
                    content.append(line);
                }
                inputStream.close();
                bufferedReader.close();
                urlConnection.disconnect();
                Log.d(TAG, "addr:" + content.toString());
                return content.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return addr;
    }
}
