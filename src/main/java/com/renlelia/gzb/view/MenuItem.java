/*
 * Holds a menu entry's id, text, icon and checked flag. The no-argument constructor gives id -1
 * with no text or icon, and checked stays false because nothing here sets it.
 */
package com.renlelia.gzb.view;

import android.graphics.drawable.Drawable;

/**
 * 菜单项
 */
public class MenuItem {
    private int id = -1;
    private String text;
    private Drawable icon;
    private boolean checked;


    public MenuItem(int id, String text, Drawable drawable) {
        this.text = text;
        this.icon = drawable;
        this.id = id;
    }

    public MenuItem(){
        this(-1 ,null,null);
    }

    public String getText() {
        return text;
    }

    public int getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }
}
