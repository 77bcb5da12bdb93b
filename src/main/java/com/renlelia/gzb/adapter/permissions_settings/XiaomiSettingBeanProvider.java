/*
 * Supplies the settings shortcuts shown for Xiaomi devices. getSettingBeans always returns four
 * beans in a fixed order: auto-start, power saving, notifications and permissions. Each is an
 * explicit Intent into a MIUI system activity that carries this app's package name. Beans also
 * name XML resources through setXmlNames, and auto-start names one only on Android 7.0 and later.
 */
package com.renlelia.gzb.adapter.permissions_settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.renlelia.gzb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 小米公司
 */
public class XiaomiSettingBeanProvider extends DefaultSettingBeanProvider {

    @Override
    public boolean isSupported(String manufacturer) {
        // Case-insensitive equality, so "Xiaomi" and "xiaomi" both match.
        return "XIAOMI".compareToIgnoreCase(manufacturer) == 0;
    }

    @Override
    public String getManufacturerName(Context ctx) {
        return ctx.getString(R.string.xiaomi_name);
    }

    @Override
    public Bitmap getManufacturerLogo(Context ctx) {
        return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_mi_xh);
    }

    @Override
    public List<SettingBean> getSettingBeans(Context ctx) {
        List<SettingBean> beans = new ArrayList<>();

        // No null checks are needed here because every builder below always returns a bean.
        beans.add(buildAutoStartBean(ctx));
        beans.add(buildPowerSavingBean(ctx));
        beans.add(buildNotificationBean(ctx));
        beans.add(buildPermissionsBean(ctx));

        return beans;
    }

    private SettingBean buildAutoStartBean(Context ctx) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");  //MIUI的权限管理页面

        intent.putExtra("package_name", ctx.getPackageName());    //包名
        // Unlike the other builders, the label here is the literal "gzb" rather than the app_name
        // string resource.
        intent.putExtra("package_label", "gzb");         //显示在跳转页面上面的Title位置
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(componentName);

        SettingBean bean = new SettingBean(ctx.getString(R.string.startup_management), intent);
        // N is API 24, so below it this bean carries no XML names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bean.setXmlNames(new String[]{"xm_auto_launch_7.0.xml"});
        }
        bean.setTip(ctx.getString(R.string.auto_launch_tips));
        return bean;
    }

    private SettingBean buildPowerSavingBean(Context ctx) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        intent.putExtra("package_name", ctx.getPackageName());    //包名
        intent.putExtra("package_label", ctx.getString(R.string.app_name));         //显示在跳转页面上面的Title位置

        SettingBean bean = new SettingBean(ctx.getString(R.string.power_saving_strategy), intent);
        bean.setXmlNames(new String[]{"xm_power_manager.xml"});
        // This tip is a literal, not a string resource, so it shows the same text in every locale;
        // the tips of the next two beans are literals too.
        bean.setTip("允许省电策略、无限制");
        return bean;
    }

    private SettingBean buildNotificationBean(Context ctx) {
        Intent intent = new Intent();
        // The notifications and permissions beans open the same app-details activity with the same
        // extras; they differ only in title, XML name and tip.
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.appmanager.ApplicationsDetailsActivity"));  //MIUI的权限管理页面
        intent.putExtra("package_name", ctx.getPackageName());    //包名
        intent.putExtra("package_label", ctx.getString(R.string.app_name));         //显示在跳转页面上面的Title位置

        SettingBean bean = new SettingBean(ctx.getResources().getString(R.string.notification_management), intent);
        bean.setXmlNames(new String[]{"xm_notification_manager.xml"});
        bean.setTip("需允许通知、在状态栏上显示提示语、振动图标");
        return bean;
    }

    private SettingBean buildPermissionsBean(Context ctx) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.appmanager.ApplicationsDetailsActivity"));  //MIUI的权限管理页面
        intent.putExtra("package_name", ctx.getPackageName());    //包名
        intent.putExtra("package_label", ctx.getString(R.string.app_name));         //显示在跳转页面上面的Title位置

        // The title here is a literal as well, unlike the resource titles of the other beans.
        SettingBean bean = new SettingBean("权限管理", intent);
        bean.setXmlNames(new String[]{"xm_permissions_manager.xml"});
        bean.setTip("允许锁屏显示");
        return bean;
    }

}
