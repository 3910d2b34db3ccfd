/*
 * Network helpers: a connectivity check through ConnectivityManager, an IPv4 text check by regular
 * expression, and a scan of network interfaces for the device's own IPv4 address.
 */
package com.aldezo.selfpay.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 网络工具
 */
public class NetUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 是否为 IPv4 地址（a.b.c.d，每段 0-255）
     */
    public static boolean isIPAddr(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    /**
     * 本机的 IPv4 地址（第一个已启用、非回环的网卡），没有时返回 null
     */
    public static String getIPAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Returns the first IPv4 address of the first up, non-loopback interface in
                    // enumeration order, so with several active interfaces the one picked depends
                    // on that order.
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Logcat.e("NetUtils", "getIPAddress: " + e.getMessage());
        }
        return null;
    }
}
