/*
 * Holds one menu row's title, link, subtitle, icon and count. All of these are set once in the
 * constructor and exposed through getters with no setters, so an entry cannot change after it is
 * created.
 */
package com.renlelia.gzb.model;

import android.graphics.drawable.Drawable;

public class MenuEntry {

    private String title;
    private String url;
    private String subtitle;
    private Drawable icon;
    private int count;

    public MenuEntry(String title, String url,  String subtitle, Drawable icon, int count){
        this.title = title;
        this.url = url;
        this.subtitle = subtitle;
        this.icon = icon;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }
}
