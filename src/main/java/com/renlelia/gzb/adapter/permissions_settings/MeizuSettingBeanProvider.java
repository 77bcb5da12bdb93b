/*
 * Provider for one manufacturer name that always returns two entries in a fixed order: a
 * background-management screen in the vendor security package, then the general settings screen
 * for notifications. It reuses the fallback logo and, unlike the class it extends, adds no
 * battery-optimization entry.
 */
package com.renlelia.gzb.adapter.permissions_settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import com.renlelia.gzb.R;

import java.util.ArrayList;
import java.util.List;

public class MeizuSettingBeanProvider extends DefaultSettingBeanProvider {
    @Override
    public boolean isSupported(String manufacturerLowerCase) {
        // Case-insensitive equality via compareToIgnoreCase; a null name throws
        // NullPointerException.
        return "MEIZU".compareToIgnoreCase(manufacturerLowerCase) == 0;
    }

    @Override
    public String getManufacturerName(Context context) {
        return context.getString(R.string.meizu_name);
    }

    @Override
    public Bitmap getManufacturerLogo(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_nor_xh);
    }

    @Override
    public List<SettingBean> getSettingBeans(Context context) {
        List<SettingBean> settingBeans = new ArrayList<>();
        settingBeans.add(getBackgroundManageSettingBean(context));
        settingBeans.add(getNotificationSettingBean(context));
        return settingBeans;
    }

    private SettingBean getBackgroundManageSettingBean(Context context) {
        // The component is not checked against the installed packages, so the entry is listed even
        // on a device where that activity is absent.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName comp = new ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(comp);
        SettingBean pm = new SettingBean(context.getResources().getString(R.string.background_manage_bat),
            intent);
        pm.setXmlNames("mz_background_manage.xml");
        pm.setTip(context.getString(R.string.allow_background_running));
        return pm;
    }

    private SettingBean getNotificationSettingBean(Context context) {
        // Opens the top-level settings screen rather than a per-app notification page.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SettingBean pm = new SettingBean(context.getString(R.string.notification_management),
            intent);
        pm.setTip(context.getString(R.string.notification_tips));
        pm.setXmlNames("mz_notification_manager.xml");
        return pm;
    }
}
