/*
 * Provider for one manufacturer name that offers up to six entries, most of them screens in vendor
 * device-care packages. Every candidate except the battery one is kept only if the package manager
 * resolves an activity for its intent, so the list follows what is installed. The
 * battery-optimization entry overrides the inherited one to attach an xml file on API 26 only.
 */
package com.renlelia.gzb.adapter.permissions_settings;

import android.content.ComponentName;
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

public class SamsungSettingBeanProvider extends DefaultSettingBeanProvider {
    @Override
    public boolean isSupported(String manufacturerLowerCase) {
        // Case-insensitive equality via compareToIgnoreCase; a null name throws
        // NullPointerException.
        return "SAMSUNG".compareToIgnoreCase(manufacturerLowerCase) == 0;
    }

    @Override
    public String getManufacturerName(Context context) {
        return context.getString(R.string.samsung_name);
    }

    @Override
    public Bitmap getManufacturerLogo(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_samsung_xh);
    }

    @Override
    public List<SettingBean> getSettingBeans(Context context) {

        // The order is fixed: background, battery monitoring, smart manager, device care, battery
        // optimization, notifications. Each null is dropped, so the count can range from zero to
        // six.
        List<SettingBean> settingBeans = new ArrayList<>();
        SettingBean allowBackgroundSettingBean = getAllowBackgroundSettingBean(context);
        if (allowBackgroundSettingBean != null) {
            settingBeans.add(allowBackgroundSettingBean);
        }
        SettingBean watchBatterySettingBean = getWatchBatterySettingBean(context);
        if (watchBatterySettingBean != null) {
            settingBeans.add(watchBatterySettingBean);
        }
        SettingBean smartManagerSettingBean = getSmartManagerSettingBean(context);
        if (smartManagerSettingBean != null) {
            settingBeans.add(smartManagerSettingBean);
        }
        SettingBean deviceCareSettingBean = getDeviceCareSettingBean(context);
        if (deviceCareSettingBean != null) {
            settingBeans.add(deviceCareSettingBean);
        }
        SettingBean batteryOptimizationSettingBean = getBatteryOptimizationSettingBean(context);
        if (batteryOptimizationSettingBean != null) {
            settingBeans.add(batteryOptimizationSettingBean);
        }
        SettingBean blockNotificationSettingBean = getBlockNotificationSettingBean(context);
        if (blockNotificationSettingBean != null) {
            settingBeans.add(blockNotificationSettingBean);
        }
        return settingBeans;
    }

    /**
     * Sets no tip and no xml file, so getTip returns an empty string and getXmlNames returns null
     * for this entry.
     */
    private SettingBean getDeviceCareSettingBean(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName componentName = new ComponentName("com.samsung.android.sm",
            "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", "gzb");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(componentName);
        SettingBean pm = new SettingBean(context.getResources().getString(R.string.memory_bat),
            intent);

        // With flags 0, queryIntentActivities returns the activities matching the explicit
        // component; an empty list means the device lacks that component, and the entry is dropped
        // rather than offering a screen that cannot open.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            return pm;
        } else {
            return null;
        }
    }

    private SettingBean getAllowBackgroundSettingBean(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uses the platform app-details action scoped to this app's package instead of a vendor
        // component; the same resolve check still guards it.
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        SettingBean pm = new SettingBean(context.getString(R.string.allow_run_in_background), intent);
        pm.setXmlNames("ss_allow_run_in_background_8.0.xml");
        pm.setTip(context.getString(R.string.allow_run_in_background_use_battery));
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            return pm;
        } else {
            return null;
        }
    }

    /**
     * Has the same label and tip as the smart-manager entry but a different package and xml file;
     * whichever of the two resolves is shown, and both appear if both resolve.
     */
    private SettingBean getWatchBatterySettingBean(Context context) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.samsung.android.lool",
            "com.samsung.android.sm.ui.scoreboard.ScoreBoardActivity");
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", "gzb");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(componentName);
        SettingBean pm = new SettingBean(context.getString(R.string.watch_battery),
            intent);
        pm.setXmlNames("ss_power_optimize_8.0.xml");
        pm.setTip(context.getString(R.string.unmonitored_battery_apps));
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            return pm;
        } else {
            return null;
        }
    }

    private SettingBean getSmartManagerSettingBean(Context context) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.samsung.android.sm_cn",
            "com.samsung.android.sm.ui.cstyleboard.SmartManagerDashBoardActivity");
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", "gzb");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(componentName);
        SettingBean pm = new SettingBean(context.getString(R.string.watch_battery),
            intent);
        pm.setXmlNames("ss_power_optimize_8.0_1.xml");
        pm.setTip(context.getString(R.string.unmonitored_battery_apps));
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            return pm;
        } else {
            return null;
        }
    }

    /**
     * 获取忽略电池优化的设置项SettingBean
     *
     * @return 忽略电池优化的设置项SettingBean
     */
    @Override
    public SettingBean getBatteryOptimizationSettingBean(Context context) {
        // Null below API 23; the tip reflects the exemption state at the moment the bean is built.
        SettingBean batteryOptimization = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            batteryOptimization = new SettingBean(context.getString(R.string.ignore_bat),
                intent);
            if (powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                batteryOptimization.setTip(context.getString(R.string.ignored_bat));
            } else {
                batteryOptimization.setTip(context.getString(R.string.allow));
            }
            // Exact match on API 26; on every other version xmlNames stays null.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                batteryOptimization.setXmlNames("ss_ignore_power_limit_8.0.xml");
            }

        }
        return batteryOptimization;
    }

    private SettingBean getBlockNotificationSettingBean(Context context) {
        Intent intent = new Intent();
        // unflattenFromString reads the package/class form, expanding a leading dot with the
        // package name; the $ marks a nested activity class.
        intent.setComponent(ComponentName.unflattenFromString("com.android.settings/.Settings$BlockNotificationListActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SettingBean pm = new SettingBean(context.getString(R.string.notification_management),
            intent);
        pm.setTip(context.getString(R.string.notification_tips));
        // Dropped when no activity matches, so devices without this settings page get no
        // notification entry.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            return pm;
        } else {
            return null;
        }
    }
}
