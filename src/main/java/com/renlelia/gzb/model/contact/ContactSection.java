/*
 * Holds one section of the contacts screen: a title, an optional subtitle, an icon resource, an
 * expanded flag and an ordered list of SubContactInfo entries. Subclasses of SubContactInfo differ
 * in their drawable and in the screen each opens on click. Sections are built through the create
 * factories and filled by chaining addSubContact, and hasChangedSubContact reports whether any
 * entry was flagged as changed.
 */
package com.renlelia.gzb.model.contact;

import android.support.annotation.DrawableRes;
import android.support.annotation.UiThread;
import android.view.View;

import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 通讯录页面数据Bean
 */
public class ContactSection {
    @DrawableRes
    public int iconRes;
    private String subtitle;
    private String title;
    /**
     * A LinkedList keeps entries in insertion order, so any sorting by compareByOrder has to be
     * done by the caller on the list from getSubContacts.
     */
    private List<SubContactInfo> subContacts;
    private boolean isExpanded;


    private ContactSection(String title, boolean isExpanded, String subtitle, @DrawableRes int iconRes) {
        this.iconRes = iconRes;
        this.subtitle = subtitle;
        this.title = title;
        subContacts = new LinkedList<>();
        this.isExpanded = isExpanded;
    }

    /**
     * Without an isExpanded argument the section starts expanded with no subtitle; all three
     * factories use the company drawable as icon.
     */
    public static ContactSection create(String title) {
        return new ContactSection(title, true, null, R.drawable.gzb_ic_default_company);
    }

    public static ContactSection create(String title, boolean isExpanded) {
        return new ContactSection(title, isExpanded, null, R.drawable.gzb_ic_default_company);
    }

    public static ContactSection create(String title, boolean isExpanded, String subTitle) {
        return new ContactSection(title, true, subTitle, R.drawable.gzb_ic_default_company);
    }

    /**
     * Null entries are dropped silently, and returning this lets calls chain, e.g.
     * create("A").addSubContact(x).addSubContact(y).
     */
    public ContactSection addSubContact(SubContactInfo info) {
        if (info != null) {
            subContacts.add(info);
        }
        return this;
    }

    /**
     * Returns the live list, so changes made through it alter this section.
     */
    public List<SubContactInfo> getSubContacts() {
        return subContacts;
    }

    public String getTitle() {
        return title;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Stops at the first entry whose hasChanged is true; an empty section returns false.
     */
    public boolean hasChangedSubContact() {
        for (SubContactInfo subContact : getSubContacts()) {
            if (subContact.hasChanged) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base entry type: its own onClick only shows the title as a toast, and each subclass
     * overrides it to open its own screen.
     */
    public static class SubContactInfo implements View.OnClickListener, Comparable {
        @DrawableRes
        public int iconRes;
        public String iconUrl;
        public String title;
        public int order;
        public boolean hasChanged;

        protected SubContactInfo(int iconRes, String iconUrl, String title, int order,
                boolean hasChanged) {
            this.iconRes = iconRes;
            this.iconUrl = iconUrl;
            this.title = title;
            this.order = order;
            this.hasChanged = hasChanged;
        }

        @Override
        public int compareTo(Object o) {
            // The cast throws ClassCastException when compared with anything that is not a
            // SubContactInfo.
            SubContactInfo otherSub = (SubContactInfo) o;
            return compareByOrder(otherSub);
        }

        @Override
        public String toString() {
            return new StringBuffer("SubContactInfo{").append("defaultIconRes=").append(iconRes)
                    .append(", iconUrl='").append(iconUrl).append('\'')
                    .append(", title='").append(title).append('\'')
                    .append(", order='").append(order)
                    .append(", hasChanged=").append(hasChanged).append("} ")
                    .append(super.toString()).toString();
        }

        @UiThread
        @Override
        public void onClick(View v) {
            ToastUtils.showToastText(v.getContext(), title, 0);
        }

        /**
         * Sorts ascending by order: orders -1 and 3 give a negative result, so the -1 entry comes
         * first, and equal orders give 0.
         */
        public int compareByOrder(SubContactInfo other) {
            return Integer.valueOf(order).compareTo(Integer.valueOf(other.order));
        }
    }
}
