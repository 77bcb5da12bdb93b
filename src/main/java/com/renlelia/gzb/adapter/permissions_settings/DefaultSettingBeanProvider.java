/*
 * Fallback provider that accepts any manufacturer name and offers up to two entries: a request to
 * exempt the app from battery optimization, then the app's own details screen. The other providers
 * extend it and either inherit its battery-optimization entry or override it.
 */
package com.renlelia.gzb.adapter.permissions_settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.renlelia.gzb.R;

import java.util.ArrayList;
import java.util.List;

public class DefaultSettingBeanProvider implements ISettingBeanProvider {
    @Override
    public boolean isSupported(String manufacturerName) {
        // Returning true unconditionally makes this provider match every manufacturer name, so it
        // can serve when no specific provider applies.
        return true;
    }

    @Override
    public String getManufacturerName(Context context) {
        return "";
    }

    @Override
    public Bitmap getManufacturerLogo(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_nor_xh);
    }

    @Override
    public List<SettingBean> getSettingBeans(Context context) {
        List<SettingBean> settingBeans = new ArrayList<>();
        // The getter returns null below API 23, so there the list holds only the details entry; on
        // API 23 and later it holds two entries, battery first.
        if (getBatteryOptimizationSettingBean(context) != null) {
            settingBeans.add(getBatteryOptimizationSettingBean(context));
        }
        //获取设置应用详情的SettingBean
        settingBeans.add(getAppDetailsSettingBean(context));
        return settingBeans;
    }

    /**
    * @return 安卓原生设置应用权限的SettingBean
    */
    public SettingBean getAppDetailsSettingBean(Context context) {
        // 直接跳转到应用详情界面
        Intent intent = new Intent();
        // NEW_TASK lets the intent be started from a non-Activity context such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI scopes the details screen to this app instead of a list of all apps.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return new SettingBean(context.getString(R.string.other_settings), intent);
    }
    /**
     * 获取忽略电池优化的设置项SettingBean
     *
     * @return 忽略电池优化的设置项SettingBean
     */
    public SettingBean getBatteryOptimizationSettingBean(Context context) {
        // PowerManager.isIgnoringBatteryOptimizations and the request action exist only from API
        // 23, so older versions get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SettingBean batteryOptimization = null;
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            batteryOptimization = new SettingBean(context.getString(R.string.ignore_bat),
                intent);
            // The tip is a snapshot taken when the bean is built and is not refreshed if the user
            // later changes the exemption, so the list must be rebuilt to show the new state.
            if (powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                batteryOptimization.setTip(context.getString(R.string.ignored_bat));
            } else {
                batteryOptimization.setTip(context.getString(R.string.allow));
            }
            return batteryOptimization;
        }
        return null;
    }

}
