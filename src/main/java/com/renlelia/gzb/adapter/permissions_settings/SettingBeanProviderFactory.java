/*
 * Chooses the vendor-specific settings provider for the running device. Each class in
 * providerClasses is instantiated in list order and asked whether it supports Build.BRAND. The
 * first that accepts is cached in a static field and returned by every later call, and a
 * DefaultSettingBeanProvider is cached instead when none accepts.
 */
package com.renlelia.gzb.adapter.permissions_settings;

import android.os.Build;
import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

/**
 * @description: 提供厂商
 */
public class SettingBeanProviderFactory {

    /**
     * List order is test order, so the first class whose isSupported accepts the brand wins.
     */
    private static final List<Class<? extends ISettingBeanProvider>> providerClasses;

    static {
        providerClasses = new LinkedList<>();
        providerClasses.add(HuaweiSettingBeanProvider.class);
        providerClasses.add(XiaomiSettingBeanProvider.class);
        providerClasses.add(SamsungSettingBeanProvider.class);
        providerClasses.add(MeizuSettingBeanProvider.class);
        providerClasses.add(OppoSettingBeanProvider.class);
        providerClasses.add(VivoSettingBeanProvider.class);
    }

    private static ISettingBeanProvider cachedProvider = null;

    @NonNull
    public static ISettingBeanProvider getProvider(String manufacturer) {
        // The search runs only while nothing is cached; after that the same provider is returned.
        if (cachedProvider == null) {
            for (Class<? extends ISettingBeanProvider> clazz : providerClasses) {
                ISettingBeanProvider provider = null;
                try {
                    provider = clazz.newInstance();
                } catch (Exception e) {
                    // do nothing
                }
                if (provider.isSupported(Build.BRAND)) {
                    cachedProvider = provider;
                    break;
                }
            }
            if (cachedProvider == null) {
                cachedProvider = new DefaultSettingBeanProvider();
            }
        }
        return cachedProvider;
    }
}
