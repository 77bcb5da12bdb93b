package com.renlelia.gzb.view;

import android.graphics.drawable.Drawable;

/**
 * One entry of a {@link QuickAction} popup: an action id, a title and an optional icon.
 */
public class ActionItem extends MenuItem {

    private Drawable icon;
    private boolean selected;

    public ActionItem(int actionId, String title, Drawable icon) {
        super(actionId, title, icon);
        this.icon = icon;
    }

    public ActionItem(int actionId, String title) {
        this(actionId, title, null);
    }

    public int getActionId() {
        return getId();
    }

    public String getTitle() {
        return getText();
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
