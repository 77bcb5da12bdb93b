/*
 * Builds a bottom-sheet menu of the installed map apps and, when one is tapped, launches it with a
 * driving-route URI toward a destination. showNavigationSelectorMenu creates the dialog and an
 * empty item list. Three private helpers each check one package with isPackageInstalled and append
 * an item only if that app is present. Two of the item handlers first shift the destination with
 * wgs84ToGcj02, which uses outOfChina, transformLat, transformLon and the shared static constants
 * a, ee and pi. The first helper instead passes the raw coordinates tagged coord_type=wgs84.
 */
package com.renlelia.gzb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NavigationUtils {
    private static final String TAG = "NavigationUtils";

    /**
     * 判断坐标是否在中国范围之外
     *
     * @param lat 纬度
     * @param lng 经度
     * @return boolean
     */
    public static boolean outOfChina(double lat, double lng) {
        // A coarse longitude/latitude box, not a border test: (lat 60, lng 100) fails lat >
        // 55.8271 and counts as outside, while (39.9, 116.4) is inside every bound.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * Mutable latitude/longitude pair returned by wgs84ToGcj02 and read by the menu handlers; the
     * 0.0 defaults are always overwritten by the constructor.
     */
    public static class GpsPosition {
        private double mLatitude = 0.0;
        private double mLongitude = 0.0;

        public GpsPosition(double latitude, double longitude) {
            setLatitude(latitude);
            setLongitude(longitude);
        }

        public double getLatitude() {
            return mLatitude;
        }

        public void setLatitude(double mLatitude) {
            this.mLatitude = mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public void setLongitude(double mLongitude) {
            this.mLongitude = mLongitude;
        }

        @Override
        public String toString() {
            // Latitude comes first, so new GpsPosition(39.9, 116.4) prints "39.9,116.4".
            return mLatitude + "," + mLongitude;
        }
    }

    /**
     * Takes latitude first, then longitude, and returns a new position; points outside the
     * outOfChina box come back unchanged. Inside the box, the offset polynomials are evaluated
     * relative to longitude 105 and latitude 35, then scaled into degrees using the ellipsoid
     * given by a and ee at this latitude.
     */
    public static GpsPosition wgs84ToGcj02(double lat, double lng) {
        if (outOfChina(lat, lng)) {
            return new GpsPosition(lat, lng);
        }

        // Both transforms get the same shifted pair (x, y) = (longitude - 105, latitude - 35);
        // only the polynomial differs.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLon(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        // magic becomes 1 - e²·sin²(lat), and its square root sets the two radii of curvature used
        // below.
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Divides by the meridian radius of curvature a(1 - e²)/(1 - e²sin²φ)^1.5 times pi/180,
        // turning the latitude offset into degrees.
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        // Longitude is scaled by the radius of the parallel, a/√(1 - e²sin²φ)·cosφ, so the same
        // offset gives a larger degree shift farther from the equator.
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);

        return new GpsPosition(lat+dLat, lng+dLng);
    }

    // 地球长半轴
    public static double a = 6378245.0;
    // 偏心率平方
    public static double ee = 0.00669342162296594323;
    /**
     * These three are public and non-final, so any assignment to them changes every later
     * wgs84ToGcj02, transformLat and transformLon result.
     */
    public static double pi = 3.14159265358979324;

    /**
     * Latitude offset for the shifted pair from wgs84ToGcj02: a quadratic base plus three sine
     * series. The sqrt(|x|) term keeps it defined for negative x.
     */
    public static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Longitude counterpart of transformLat, with its own base polynomial and sine terms keyed on
     * x alone; wgs84ToGcj02 converts its result to degrees.
     */
    public static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * 检测是否安装对应的包
     *
     * @param context     上下文
     * @param packageName 包名
     * @return true == 安装 false == 未安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch turns that into false; any other failure also reads as not installed.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends an item for the first map package checked and returns true, or returns false and
     * leaves list untouched when the app is missing. Unlike the other two helpers it sends both
     * origin and destination, latitude first in each pair, with no conversion.
     */
    private static boolean addBaiduMap(final Activity context, final GzbRecyclerBottomSheetDialog menuDialog,
                                       List<GzbRecyclerBottomSheetDialog.BaseMenuItem> list, double longitudeSrc, double latitudeSrc,
                                       double longitude, double latitude) {
        if (!isPackageInstalled(context, "com.baidu.BaiduMap")) {
            return false;
        }

        // Final copies so the anonymous click listener can capture the values.
        final double longitudeBaidu = longitude;
        final double latitudeBaidu = latitude;
        final double longitudeSrcBaidu = longitudeSrc;
        final double latitudeSrcBaidu = latitudeSrc;

        list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.baidu_map_name, R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView) {
                // The sheet is dismissed before launching so it is not left open behind the map
                // app; the null check covers a helper called without a dialog.
                if (menuDialog != null && menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }
                try {
                    // Locale.US keeps a dot as the decimal separator in %f, which prints six
                    // decimals, so 39.9 becomes 39.900000; a comma from another locale would break
                    // the query.
                    String baiduUriString = String.format(Locale.US,
                            "baidumap://map/direction?origin=%f,%f&destination=%f,%f&coord_type=wgs84&mode=driving",
                            latitudeSrcBaidu, longitudeSrcBaidu,
                            latitudeBaidu, longitudeBaidu);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baiduUriString));
                    context.startActivity(intent);
                } catch (Exception e) {
                    // A URI with no app to handle it, or any other launch failure, ends here and
                    // is only logged; the user sees no message.
                    Logger.e(TAG, "CAN NOT open baidu map:" + e);
                }

            }
        }));
        return true;
    }

    /**
     * Same pattern for the second map package, but it sends only the destination, converted with
     * wgs84ToGcj02, and names this app from resources as the source application.
     */
    private static boolean addAMap(final Activity context, final GzbRecyclerBottomSheetDialog menuDialog,
                                   List<GzbRecyclerBottomSheetDialog.BaseMenuItem> list, double longitude, double latitude) {
        if (!isPackageInstalled(context, "com.autonavi.minimap")) {
            return false;
        }

        final double longitudeAMap = longitude;
        final double latitudeAMap = latitude;

        list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.amap_name, R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView) {
                if (menuDialog != null && menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }
                try {
                    // Arguments go latitude then longitude to match wgs84ToGcj02, the reverse of
                    // this helper's own parameter order.
                    GpsPosition position = wgs84ToGcj02(latitudeAMap, longitudeAMap);
                    String uriString = String.format(Locale.US,
                            "androidamap://route?sourceApplication=%s&dlat=%f&dlon=%f&dev=0&t=0",
                            context.getString(R.string.app_name),
                            position.getLatitude(),
                            position.getLongitude());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                    context.startActivity(intent);
                } catch (Exception e) {
                    Logger.e(TAG, "CAN NOT open gaode map:" + e);
                }
            }
        }));
        return true;
    }

    /**
     * Third map package: the destination is converted as in the second helper and labelled with
     * address.
     */
    private static boolean addTencentMap(final Activity context, final GzbRecyclerBottomSheetDialog menuDialog,
                                         List<GzbRecyclerBottomSheetDialog.BaseMenuItem> list, double longitude, double latitude,
                                         String address) {
        if (!isPackageInstalled(context, "com.tencent.map")) {
            return false;
        }
        final double longitudeTencent = longitude;
        final double latitudeTencent = latitude;
        final String addressTencent = address;

        list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.tencent_map_name, R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView) {
                if (menuDialog != null && menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }
                try {
                    GpsPosition position = wgs84ToGcj02(latitudeTencent, longitudeTencent);
                    // Uri.encode keeps spaces or non-ASCII characters in the address inside one
                    // query value; an empty or null address is replaced by the literal "target".
                    String uriString = String.format(Locale.US,
                            "qqmap://map/routeplan?&type=drive&to=%s&tocoord=%f,%f&coord_type=1&policy=0&referer=%s",
                            TextUtils.isEmpty(addressTencent) ? "target" : Uri.encode(addressTencent),
                            position.getLatitude(),
                            position.getLongitude(),
                            context.getString(R.string.app_name));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                    context.startActivity(intent);
                } catch (Exception e) {
                    Logger.e(TAG, "CAN NOT open tencent map:" + e);
                }
            }
        }));
        return true;
    }

    /**
     * Entry point. Items are appended in a fixed order, so the menu lists the apps in that order.
     * The same dialog instance goes to every helper so each item can dismiss it. If no app is
     * installed, only a toast appears and the dialog is never shown. Only the first helper
     * receives the origin coordinates.
     */
    public static void showNavigationSelectorMenu(Activity context, double longitudeSrc, double latitudeSrc,
                                                  String title, double longitude, double latitude, String address) {
        GzbRecyclerBottomSheetDialog menuDlg = new GzbRecyclerBottomSheetDialog(context);
        List<GzbRecyclerBottomSheetDialog.BaseMenuItem> list = new ArrayList<>();
        addBaiduMap(context, menuDlg, list, longitudeSrc, latitudeSrc, longitude, latitude);
        addAMap(context, menuDlg, list, longitude, latitude);
        addTencentMap(context, menuDlg, list, longitude, latitude, address);
        if (list.size() == 0) {
            ToastUtils.showToast(context, R.string.not_install_maps_yet, Toast.LENGTH_SHORT);
        } else {
            menuDlg.setAdapter(new GzbRecyclerBottomSheetDialog.BottomSheetAdapter<GzbRecyclerBottomSheetDialog.BaseMenuItem>(context, list));
            menuDlg.show();
        }
    }
}
