/*
 * Provider for one manufacturer name that assembles up to four entries in order: a vendor
 * permission screen on API 27 only, a power-consumption screen, per-app notification settings
 * chosen by API level, and the inherited battery-optimization request. Only the power entry checks
 * whether its target resolves, and it falls back to general settings when it cannot. None of the
 * entries carries xml file names.
 */
package com.renlelia.gzb.adapter.permissions_settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.renlelia.gzb.R;

import java.util.ArrayList;
import java.util.List;

public class OppoSettingBeanProvider extends DefaultSettingBeanProvider {
    @Override
    public boolean isSupported(String manufacturerLowerCase) {
        return "OPPO".compareToIgnoreCase(manufacturerLowerCase) == 0;
    }

    @Override
    public String getManufacturerName(Context context) {
        return context.getString(R.string.oppo_name);
    }

    @Override
    public Bitmap getManufacturerLogo(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_nor_xh);
    }

    @Override
    public List<SettingBean> getSettingBeans(Context context) {
        List<SettingBean> settingBeans = new ArrayList<>();
        // Null results are dropped and the power entry is never null, so API 27 yields all four
        // entries, API 22 yields power and notifications, and versions below API 19 yield only
        // power.
        SettingBean permission = getPermissionSettingBean(context);
        if (permission != null) {
            settingBeans.add(permission);
        }
        SettingBean powerManager = getPowerManagerSettingBean(context);
        if (powerManager != null) {
            settingBeans.add(powerManager);
        }
        SettingBean notification = getNotificationSettingBean(context);
        if (notification != null) {
            settingBeans.add(notification);
        }
        // Uses the inherited getter, so this entry has no xml files and is null below API 23.
        SettingBean batteryOptimization = getBatteryOptimizationSettingBean(context);
        if (batteryOptimization != null) {
            settingBeans.add(batteryOptimization);
        }
        return settingBeans;
    }

    private SettingBean getPermissionSettingBean(Context context) {
        // Exact match on API 27; every other version returns null.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName componentName = new ComponentName("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity");
            intent.putExtra("package_name", context.getPackageName());
            intent.putExtra("package_label", "gzb");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            SettingBean pm = new SettingBean(context.getResources().getString(R.string.startup_management),
                intent);
            pm.setTip(context.getString(R.string.auto_launch_tips));
            return pm;
        }
        return null;
    }

    private SettingBean getPowerManagerSettingBean(Context context) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity");
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", "gzb");
        intent.setComponent(componentName);
        // An empty result means the component is not installed, and a non-empty permission on the
        // first match means launching it requires a permission; both cases switch to the general
        // settings screen.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        if(resolveInfoList.size() ==0 || !TextUtils.isEmpty(resolveInfoList.get(0).activityInfo.permission)){
            //权限设置被拒接访问
            intent = new Intent(Settings.ACTION_SETTINGS);
        }
        // Added after the fallback so it applies to whichever intent was chosen; the fallback
        // intent carries none of the earlier extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SettingBean pm = new SettingBean(context.getString(R.string.power_manager),
            intent);
        pm.setTip(context.getString(R.string.allow_ignore_battery_protect));
        return pm;
    }

    private SettingBean getNotificationSettingBean(Context context) {
        // API 26 and later use the platform extra; API 21 to 25 use the same action string with
        // older extra keys, including the app uid; API 19 opens the app details screen; anything
        // older returns null and the entry is omitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            SettingBean pm = new SettingBean(context.getResources().getString(R.string.notification_management),
                intent);
            pm.setTip(context.getString(R.string.notification_tips));
            return pm;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent localIntent = new Intent();
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            localIntent.putExtra("app_package", context.getPackageName());
            localIntent.putExtra("app_uid", context.getApplicationInfo().uid);
            SettingBean pm = new SettingBean(context.getResources().getString(R.string.notification_management),
                localIntent);
            pm.setTip(context.getString(R.string.notification_tips));
            return pm;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            SettingBean pm = new SettingBean(context.getResources().getString(R.string.notification_management),
                intent);
            pm.setTip(context.getString(R.string.notification_tips));
            return pm;
        }
        return null;
    }
}
