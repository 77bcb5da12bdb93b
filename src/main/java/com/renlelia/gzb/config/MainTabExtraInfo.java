/*
 * Data model for the main-tab configuration, parsed by fastjson from the decoded value that
 * ClientConfigUtils caches. The root holds one Tabs object with a version string and a list of
 * Item entries. Each Item carries one tab's names, icon URLs, availability, order, target URL and
 * app id. Two name fields map to JSON keys containing hyphens through @JSONField, because such
 * keys cannot be Java property names. Each Item also holds four Drawable fields beside its icon
 * URL strings; in this code they are only read and written through their accessors.
 */
package com.renlelia.gzb.config;

import android.graphics.drawable.Drawable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class MainTabExtraInfo {
    /**
     * fastjson fills this field through setTabs, so the JSON property it binds to is "tabs" and
     * not the field's own name. It stays null when the key is absent, which makes
     * getTabs().getVersion() throw in ClientConfigUtils.extractVersion.
     */
    private MainTabExtraInfo.Tabs mTabs;

    public MainTabExtraInfo.Tabs getTabs() {
        return mTabs;
    }

    public void setTabs(MainTabExtraInfo.Tabs tabs) {
        mTabs = tabs;
    }

    public static class Tabs {
        /**
         * The version that ClientConfigUtils.extractVersion reads and sends back to the server, so
         * the server can compare it with its current tab config.
         */
        private String version;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * Stays null when the JSON has no items key, so callers must check for null before
         * iterating.
         */
        private List<MainTabExtraInfo.Item> items = null;

        public List<MainTabExtraInfo.Item> getItems() {
            return items;
        }

        public void setItems(List<MainTabExtraInfo.Item> items) {
            this.items = items;
        }

        @Override
        public String toString() {
            // Each Item in items is printed through its own toString, so the result lists every
            // tab field.
            StringBuffer sb = new StringBuffer("Tabs{");
            sb.append("version='").append(version).append('\'');
            sb.append(", items=").append(items);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * One tab entry. The string fields come straight from JSON, and a field absent from the JSON
     * stays null.
     */
    public static class Item {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Bound to the JSON key "name_en-US". The hyphen makes an explicit name necessary.
         */
        @JSONField(name = "name_en-US")
        private String nameEN;

        public String getNameEN() {
            return nameEN;
        }

        public void setNameEN(String nameEN) {
            this.nameEN = nameEN;
        }

        /**
         * Bound to the JSON key "name_zh-TW". Like nameEN, it cannot be bound by default naming.
         */
        @JSONField(name = "name_zh-TW")
        private String nameTW;

        public String getNameTW() {
            return nameTW;
        }

        public void setNameTW(String nameTW) {
            this.nameTW = nameTW;
        }

        /**
         * icon and activeIcon are a pair of image URLs, one for each state of the tab.
         */
        private String icon;

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        private String activeIcon;

        public String getActiveIcon() {
            return activeIcon;
        }

        public void setActiveIcon(String activeIcon) {
            this.activeIcon = activeIcon;
        }

        private String winIcon;

        public String getWinIcon() {
            return winIcon;
        }

        public void setWinIcon(String winIcon) {
            this.winIcon = winIcon;
        }


        /**
         * Kept as the raw string from JSON and not converted to a boolean. Any interpretation is
         * left to the code that reads it.
         */
        private String available;

        public String getAvailable() {
            return available;
        }

        public void setAvailable(String available) {
            this.available = available;
        }

        /**
         * A boxed Integer, so an absent key yields null rather than 0. Code that compares or
         * unboxes it must handle null.
         */
        private Integer order;

        public Integer getOrder() {
            return order;
        }

        public void setOrder(Integer order) {
            this.order = order;
        }

        /**
         * A second pair of icon URLs, laid out like icon and activeIcon.
         */
        private String dialIcon;
        private String activeDialIcon;

        public String getDialIcon() {
            return dialIcon;
        }

        public void setDialIcon(String dialIcon) {
            this.dialIcon = dialIcon;
        }

        public String getActiveDialIcon() {
            return activeDialIcon;
        }

        public void setActiveDialIcon(String activeDialIcon) {
            this.activeDialIcon = activeDialIcon;
        }

        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * appId and url are stored as given. This model does not check whether they are present or
         * consistent.
         */
        private String appId;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        /**
         * These Drawable fields hold images that sit beside the string URLs above. Their getters
         * and setters are derived by fastjson like any other property.
         */
        private Drawable mIconDrawable;
        private Drawable mActiveIconDrawable;

        private Drawable mDialIconDrawable;
        private Drawable mActiveDialDrawable;


        public Drawable getIconDrawable() {
            return mIconDrawable;
        }

        public void setIconDrawable(Drawable mIconDrawable) {
            this.mIconDrawable = mIconDrawable;
        }

        public Drawable getActiveIconDrawable() {
            return mActiveIconDrawable;
        }

        public void setActiveIconDrawable(Drawable mActiveIconDrawable) {
            this.mActiveIconDrawable = mActiveIconDrawable;
        }


        public Drawable getDialIconDrawable() {
            return mDialIconDrawable;
        }

        public void setDialIconDrawable(Drawable mDialIconDrawable) {
            this.mDialIconDrawable = mDialIconDrawable;
        }

        public Drawable getActiveDialDrawable() {
            return mActiveDialDrawable;
        }

        public void setActiveDialDrawable(Drawable mActiveDialDrawable) {
            this.mActiveDialDrawable = mActiveDialDrawable;
        }

        /**
         * The Drawable fields print through Drawable's own toString, so the output shows object
         * identities and not image data.
         */
        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("Item{");
            sb.append("id='").append(id).append('\'');
            sb.append(", name='").append(name).append('\'');
            sb.append(", nameEN='").append(nameEN).append('\'');
            sb.append(", nameTW='").append(nameTW).append('\'');
            sb.append(", icon='").append(icon).append('\'');
            sb.append(", activeIcon='").append(activeIcon).append('\'');
            sb.append(", winIcon='").append(winIcon).append('\'');
            sb.append(", available='").append(available).append('\'');
            sb.append(", order=").append(order);
            sb.append(", dialIcon='").append(dialIcon).append('\'');
            sb.append(", activeDialIcon='").append(activeDialIcon).append('\'');
            sb.append(", url='").append(url).append('\'');
            sb.append(", appId='").append(appId).append('\'');
            sb.append(", mIconDrawable=").append(mIconDrawable);
            sb.append(", mActiveIconDrawable=").append(mActiveIconDrawable);
            sb.append(", mDialIconDrawable=").append(mDialIconDrawable);
            sb.append(", mActiveDialDrawable=").append(mActiveDialDrawable);
            sb.append('}');
            return sb.toString();
        }
    }
}
