package com.syvitec.sdk.contact.data;

/**
 * A server-configured entry of the "me" page (getConfigItems / updateConfigItems item): a web
 * page with a name in three languages and an icon. Plain bean, also stored as JSON in the
 * preferences.
 */
public class ConfigItem {
    private String icon;
    private String name;
    private String nameEn;
    private String nameTw;
    private String url;

    public ConfigItem() {
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameTw() {
        return nameTw;
    }

    public void setNameTw(String nameTw) {
        this.nameTw = nameTw;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "ConfigItem{name=" + name + ", nameEn=" + nameEn + ", nameTw=" + nameTw
                + ", icon=" + icon + ", url=" + url + '}';
    }
}
