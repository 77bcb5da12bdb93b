/*
 * Supplies the settings shortcuts shown for Vivo devices. isSupported matches the brand
 * case-insensitively. getSettingBeans asks three private builders plus the inherited
 * battery-optimization builder for one SettingBean each, and keeps only the non-null ones in a
 * fixed order. Each bean pairs a title and tip with an Intent that opens a system page, and a
 * builder returns null when the API level or the installed packages give no page to open.
 */
package com.renlelia.gzb.adapter.permissions_settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.renlelia.gzb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: Vivo公司
 */
public class VivoSettingBeanProvider extends DefaultSettingBeanProvider {

    @Override
    public boolean isSupported(String manufacturer) {
        // compareToIgnoreCase returning 0 means equal ignoring case, so the brands "vivo" and
        // "Vivo" both match.
        return "VIVO".compareToIgnoreCase(manufacturer) == 0;
    }

    @Override
    public String getManufacturerName(Context ctx) {
        return ctx.getString(R.string.vivo_name);
    }

    @Override
    public Bitmap getManufacturerLogo(Context ctx) {
        return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_nor_xh);
    }

    @Override
    public List<SettingBean> getSettingBeans(Context ctx) {
        // On API 26 and below the startup and notification builders return null, so at most the
        // two power-related beans remain.
        List<SettingBean> beans = new ArrayList<>();
        SettingBean bean;

        // 自启动
        if ((bean = buildStartupBean(ctx)) != null) {
            beans.add(bean);
        }
        // 电量管理
        if ((bean = buildPowerBean(ctx)) != null) {
            beans.add(bean);
        }
        // Inherited from DefaultSettingBeanProvider and null-checked like the others.
        if ((bean = getBatteryOptimizationSettingBean(ctx)) != null) {
            beans.add(bean);
        }
        // 通知管理
        if ((bean = buildNotificationBean(ctx)) != null) {
            beans.add(bean);
        }

        return beans;

    }

    private SettingBean buildStartupBean(Context ctx) {
        // API 27 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ComponentName componentName = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");  //Vivo自家的权限管理页面

            intent.putExtra("packagename", ctx.getPackageName());    //包名
            intent.putExtra("title", ctx.getString(R.string.app_name));         //显示在跳转页面上面的Title位置
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);

            SettingBean bean = new SettingBean(ctx.getString(R.string.startup_management), intent);
            bean.setTip(ctx.getString(R.string.auto_launch_tips));
            return bean;
        }
        return null;
    }

    private SettingBean buildPowerBean(Context ctx) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("packagename", ctx.getPackageName());
        intent.setComponent(new ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));

        // Checks whether the explicit power-manager activity resolves on this device before using
        // it.
        List<ResolveInfo> resolveInfos = ctx.getPackageManager().queryIntentActivities(intent, 0);
        // If no activity matches, or the first match declares a permission needed to start it, the
        // code switches to the launch intent of the com.iqoo.secure package. That replacement is a
        // fresh Intent, so the packagename extra is not carried over.
        if (resolveInfos.size() == 0 || !TextUtils.isEmpty(resolveInfos.get(0).activityInfo.permission)) {
            intent = ctx.getPackageManager().getLaunchIntentForPackage("com.iqoo.secure");
        }

        // getLaunchIntentForPackage returns null when that package has no launcher activity, and
        // then no power bean is offered.
        if (intent == null) return null;
        intent.putExtra("title", ctx.getString(R.string.app_name));
        // Added again because a fallback intent carries none of the flags set above.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SettingBean bean = new SettingBean(ctx.getString(R.string.power_manager), intent);
        bean.setTip(ctx.getString(R.string.allow_ignore_battery_protect));

        return bean;
    }
    
    public SettingBean buildNotificationBean(Context ctx) {
        // API 27 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Opens the general system settings screen, not a page for this app.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SettingBean bean = new SettingBean(ctx.getString(R.string.notification_management), intent);
            bean.setTip(ctx.getString(R.string.notification_tips));
            return bean;
        }
        return null;
    }
}
