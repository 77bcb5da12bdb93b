/*
 * Describes a submenu item by its name, icon link and target URL. OnClickListener hands the
 * clicked item to its receiver, and toString prints the three fields.
 */
package com.renlelia.gzb.model;

public class SubMenuItem {
    /**
     * 子菜单名称
     */
    private String name;
    /**
     * 子菜单图标链接
     */
    private String icon;
    /**
     * 子菜单点击跳转的网址
     */
    private String url;

    public interface OnClickListener {
        void onClick(SubMenuItem item);
    }

    @Override
    public String toString() {
        return "SubMenuItem{" +
                ", mName='" + name + '\'' +
                ", mIcon='" + icon + '\'' +
                ", mUrl='" + url + '\'' +
                '}';
    }
}
