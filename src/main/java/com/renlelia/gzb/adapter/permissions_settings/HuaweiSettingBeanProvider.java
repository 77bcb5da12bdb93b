/*
 * Provider for two manufacturer names that builds an ordered list of up to five entries, each
 * opening a vendor system-manager screen or a platform settings screen chosen by the running
 * Android version. Each builder picks its Intent and its xmlNames by API level, and later
 * setXmlNames calls replace earlier ones, so the highest matching branch wins. Entries whose
 * builder returns null on this version are left out, while the startup and notification entries
 * are always present.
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

public class HuaweiSettingBeanProvider extends DefaultSettingBeanProvider {
    @Override
    public boolean isSupported(String manufacturerLowerCase) {
        // compareToIgnoreCase returning 0 is a case-insensitive equality test, so any casing of
        // either name matches whatever the parameter name says; a null argument throws
        // NullPointerException.
        return "HUAWEI".compareToIgnoreCase(manufacturerLowerCase) == 0
                || "HONOR".compareToIgnoreCase(manufacturerLowerCase) == 0;
    }

    @Override
    public String getManufacturerName(Context context) {
        return context.getResources().getString(R.string.huawei_name);
    }

    @Override
    public Bitmap getManufacturerLogo(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_huawei_xh);
    }

    @Override
    public List<SettingBean> getSettingBeans(Context context) {
        List<SettingBean> settingBeans = new ArrayList<>();
        // The order is fixed: startup, data flow, sleep cleanup, notifications, battery. For
        // example, API 24 yields all five, API 28 drops the sleep entry and yields four, and API
        // 22 yields only startup, sleep and notifications.
        settingBeans.add(getStartupSettingBean(context));
        SettingBean dataFlowSettingBean = getDataFlowSettingBean(context);
        if (dataFlowSettingBean != null) {
            settingBeans.add(dataFlowSettingBean);
        }
        SettingBean sleepNoClearSettingBean = getSleepNoClearSettingBean(context);
        if (sleepNoClearSettingBean != null) {
            settingBeans.add(sleepNoClearSettingBean);
        }
        settingBeans.add(getNotificationSettingBean(context));
        SettingBean batteryOptimizationSettingBean = getBatteryOptimizationSettingBean(context);
        if (batteryOptimizationSettingBean != null) {
            settingBeans.add(batteryOptimizationSettingBean);
        }
        return settingBeans;
    }

    /**
     * 获取设置通知管理的ISettingBeanProvider.SettingBean实例
     *
     * @return 设置通知管理的ISettingBeanProvider.SettingBean实例
     */
    private SettingBean getNotificationSettingBean(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The component is the same on every version; only the xml file name varies below.
        intent.setComponent(ComponentName.unflattenFromString("com.huawei.systemmanager/com.huawei.notificationmanager.ui.NotificationManagmentActivity"));
        SettingBean notificationSettingBean = new SettingBean(context.getString(R.string.notification_management),
            intent);
        notificationSettingBean.setTip(context.getString(R.string.notification_tips));
        // The ranges are half-open, so exactly one file is chosen on API 23 and later; below API
        // 23 no file is set and getXmlNames stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notificationSettingBean.setXmlNames("hw_notification_manager_6.0.xml");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationSettingBean.setXmlNames("hw_notification_manager_7.0.xml");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            notificationSettingBean.setXmlNames("hw_notification_manager_8.0.xml");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            notificationSettingBean.setXmlNames("hw_notification_manager_9.0.xml");
        }
        return notificationSettingBean;
    }

    /**
     * 获取启动管理设置项的ISettingBeanProvider.SettingBean实例
     *
     * @return 设置启动管理的ISettingBeanProvider.SettingBean实例
     */
    private SettingBean getStartupSettingBean(Context context) {
        ComponentName startupComponentName = null;
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // On API 28 and later the earlier intent is replaced by the general settings screen and
        // startupComponentName stays null, so no component is set; NEW_TASK is added again because
        // the replacement is a fresh Intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startupComponentName = ComponentName.unflattenFromString("com.huawei.systemmanager/.appcontrol.activity.StartupAppControlActivity");
            intent.setComponent(startupComponentName);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // For API 23 to 25 the component is only stored here and is applied by the null check
            // below.
            startupComponentName = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } else {
            startupComponentName = ComponentName.unflattenFromString("com.huawei.systemmanager/.optimize.bootstart.BootStartActivity");
        }
        // Applies whichever component a branch chose; on API 26 and 27 the same component is set a
        // second time.
        if (startupComponentName != null) {
            intent.setComponent(startupComponentName);
        }
        SettingBean startupSettingBean = new SettingBean(context.getString(R.string.startup_management),
            intent);
        // These checks are cumulative rather than else-if, so each later match overwrites the
        // array: API 24 and 25 end with the two 7.0 files, API 26 and 27 with the 8.0 file, API 28
        // and later with the 9.0 file, and below API 23 xmlNames stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startupSettingBean.setXmlNames("hw_auto_launch_6.0.xml");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startupSettingBean.setXmlNames("hw_auto_launch_7.0.xml", "hw_relevance_launch_7.0.xml");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startupSettingBean.setXmlNames("hw_auto_launch_8.0.xml");
        }
        startupSettingBean.setTip(context.getString(R.string.auto_launch_tips));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            startupSettingBean.setXmlNames("hw_auto_launch_9.0.xml");
        }
        return startupSettingBean;
    }

    /**
     * 获取设置流量设置项的ISettingBeanProvider.SettingBean实例
     *
     * @return 设置流量设置项的ISettingBeanProvider.SettingBean实例
     */
    private SettingBean getDataFlowSettingBean(Context context) {
        // The background-data exemption screen is used only from API 24; earlier versions get null
        // and the entry is omitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent autoStartSettingIntent = new Intent(
                Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
            SettingBean settingBean = new SettingBean(context.getString(R.string.data_flow),
                autoStartSettingIntent);
            settingBean.setXmlNames("hw_not_limit_data.xml");
            settingBean.setTip(context.getString(R.string.no_data_limit_tips));
            return settingBean;
        }
        return null;
    }

    /**
     * 获取设置锁屏后清理内存的ISettingBeanProvider.SettingBean实例
     * 锁屏后清理内存规则只有安卓7.0及以下才有
     *
     * @return 锁屏后清理内存的ISettingBeanProvider.SettingBean实例
     */
    private SettingBean getSleepNoClearSettingBean(Context context) {
        // Covers API 24 and every version below it, including those before API 23; the two
        // branches differ only in the xml file name.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            //安卓7.0及以下才有锁屏清理内存设置
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                SettingBean sleepNoClear = new SettingBean(context.getString(R.string.cleanup_while_screen_off),
                    intent);
                sleepNoClear.setXmlNames("hw_sleep_no_clear_6.0.xml");
                sleepNoClear.setTip(context.getString(R.string.sleep_no_clear));
                return sleepNoClear;
            } else {
                SettingBean sleepNoClear = new SettingBean(context.getString(R.string.cleanup_while_screen_off),
                    intent);
                sleepNoClear.setXmlNames("hw_sleep_no_clear_7.0.xml");
                sleepNoClear.setTip(context.getString(R.string.sleep_no_clear));
                return sleepNoClear;
            }
        }
        return null;
    }

    /**
     * 获取忽略电池优化的设置项SettingBean
     *
     * @return 忽略电池优化的设置项SettingBean
     */
    @Override
    public SettingBean getBatteryOptimizationSettingBean(Context context) {
        // Builds the same entry as the inherited version and adds vendor xml files; it stays null
        // below API 23, where the exemption API does not exist.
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


            // Successive calls overwrite: API 23 ends with the 6.0 file, API 24 and 25 with 7.0,
            // and API 26 and later with 8.0, including API 28 and later, where no newer file is
            // set.
            batteryOptimization.setXmlNames("hw_ignore_power_limit_6.0.xml");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                batteryOptimization.setXmlNames("hw_ignore_power_limit_7.0.xml");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                batteryOptimization.setXmlNames("hw_ignore_power_limit_8.0.xml");
            }

        }
        return batteryOptimization;
    }
}
