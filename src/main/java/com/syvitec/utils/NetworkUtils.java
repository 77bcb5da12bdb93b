/*
 * Static helpers that query connectivity: the active network from ConnectivityManager drives the
 * connected checks and the type lookup, TelephonyManager refines a mobile connection into a 2G, 3G
 * or 4G class, and a socket connect loop tests whether a host answers. Nothing is kept between
 * calls; each call reads the system service afresh.
 */
package com.syvitec.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Tools for managing {@link ConnectivityManager}.
 */
public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Each constant is a distinct bit (1, 2, 4, 8), so several types fit in one int mask.
     */
    public enum NetType {

        None(1),
        Mobile(1 << 1),
        Wifi(1 << 2),
        Other(1 << 3);

        public int value;

        NetType(int i) {
            value = i;
        }
    }

    /**
     * Fields are public and mutable, and each enum constant is one shared instance, so setValue or
     * setName changes it for every caller.
     */
    public enum NetWorkType {

        UnKnown(-1, "unKnown"), WIFI(1,"WIFI"), Net2G(2, "2G"), Net3G(3, "3G"), Net4G(4,"4G");

        /**
         * 类型值
         */
        public int value;

        /**
         * 网络名称
         */
        public String name;


        /**
         * 构造方法
         * @param value     分量值
         * @param name      描述
         */
        NetWorkType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * 获取分量值
         */
        public int getValue() {
            return value;
        }

        /**
         * 设置分量值
         */
        public void setValue(int value) {
            this.value = value;
        }

        /**
         * 获取描述
         */
        public String getName() {
            // Returns the label field, not Enum.name(); for UnKnown these are "unKnown" and
            // "UnKnown".
            return name;
        }

        /**
         * 设置描述
         */
        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * 返回{@link ConnectivityManager}。
     *
     * @return ConnectivityManager
     */
    public static ConnectivityManager getConnectivityManager(Context context) {

        // Goes through the application context, unlike getTelephonyManager, which uses the context
        // as given.
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 返回{@link TelephonyManager}.
     *
     * @return TelephonyManager
     */
    public static TelephonyManager getTelephonyManager(Context context) {

        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * 检查网络是否可用。
     *
     * @return true Ok, false otherwise.
     */
    public static boolean isNetworkConnected(Context context) {
        // No active network gives null info, which counts as not connected.
        NetworkInfo activeNetworkInfo = getConnectivityManager(context).getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * 检查WIFI网络是否可用。
     *
     * @return true Ok, false otherwise.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo activeNetworkInfo = getConnectivityManager(context).getActiveNetworkInfo();

        // Looks only at the active network, so Wi-Fi that is up but not active yields false.
        return (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                activeNetworkInfo.isConnected());
    }

    /**
     * 检查数据网络是否可用。
     *
     * @return true Ok, false otherwise.
     */
    public static boolean isMobileConnected(Context context) {
        NetworkInfo activeNetworkInfo = getConnectivityManager(context).getActiveNetworkInfo();

        // Only TYPE_MOBILE counts; subtypes such as TYPE_MOBILE_HIPRI return false here, unlike in
        // getNetWorkType.
        return (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE &&
                activeNetworkInfo.isConnected());
    }

    /**
     * 返回当前活动的网络类型。
     *
     * @return 网络类型。TYPE_WIFI, TYPE_MOBILE...，没有活动网络时为-1
     * @see NetworkInfo#getType()
     */
    public static int getActiveNetworkType(Context context) {
        NetworkInfo activeNetworkInfo = getConnectivityManager(context).getActiveNetworkInfo();

        // getNetWorkType sends -1 to its default branch, giving UnKnown.
        return (activeNetworkInfo != null) ? activeNetworkInfo.getType() : -1;
    }

    /**
     * 获取当前的网络状态 -1：没有网络连接 1：WIFI连接 2：2G 3：3G 4：4G
     */
    public static NetWorkType getNetWorkType(Context context) {

        NetWorkType netType = NetWorkType.UnKnown;
        int connType = getActiveNetworkType(context);
        // Example: an active TYPE_MOBILE_HIPRI link on LTE gives Net4G; an active Ethernet link or
        // no network (-1) gives UnKnown.
        switch (connType) {
            case ConnectivityManager.TYPE_WIFI:
                netType = NetWorkType.WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                // The generation comes from the telephony radio type, not from the connection
                // subtype.
                switch (getTelephonyManager(context).getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        netType = NetWorkType.Net2G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        netType = NetWorkType.Net3G;
                        break;
                    // Only LTE maps to 4G; any unlisted radio type falls to UnKnown.
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = NetWorkType.Net4G;
                        break;
                    default:
                        netType = NetWorkType.UnKnown;
                        break;
                }
                break;
            default:
                netType = NetWorkType.UnKnown;
                break;
        }

        return netType;
    }

    /**
     * Checks, whether the given host can be resolved to its ip address and can be reached with this
     * connection. A retries value of 0 keeps trying until the host is reached.
     */
    public static boolean isHostReachable(final String host, final int port, final int timeout, final int retries) {
        boolean reachable = false;

        // currentTry counts the attempts left; retries of 0 keeps the loop running regardless, and
        // a negative retries never enters it, so false is returned at once.
        int currentTry = retries;
        // Example: retries 3 against a host that never answers makes three connect attempts, each
        // waiting up to the timeout, then returns false.
        while (!reachable && (currentTry > 0 || retries == 0)) {
            try {
                Socket socket = new Socket();
                // An unresolvable host leaves the address unresolved, so connect throws and the
                // attempt counts as failed.
                SocketAddress socketAddress = new InetSocketAddress(host, port);

                // A negative timeout becomes 2000 ms; a timeout of 0 makes connect wait without
                // limit.
                socket.connect(socketAddress, timeout < 0 ? 2000 : timeout); // 2 Seconds timeout
                // If connected, then set to true
                reachable = true;
                socket.close();
            } catch (Exception e) {
                // A failure is only printed; the loop moves on to the next attempt.
                e.printStackTrace();
            } finally {
                // Also runs after a success, but the loop stops anyway because reachable is then
                // true.
                currentTry--;
            }
        }
        return reachable;
    }
}
