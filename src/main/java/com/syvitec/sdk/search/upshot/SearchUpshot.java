/*
 * Base type of the search results above. It holds the source object a result was built from, plus
 * title, subtitle, description, icon URL, default icon, an optional sex value and an int feature.
 * Subclasses choose one of the two constructors depending on whether a sex value is known, since
 * no setter exists for it. Identity rests on the source object alone: equals and hashCode delegate
 * to it, so results wrapping equal sources count as duplicates whatever their display text.
 */
package com.syvitec.sdk.search.upshot;

import android.graphics.drawable.Drawable;

/**
 * Search upshot item
 */
public abstract class SearchUpshot {

    private Object mSource;
    private Drawable mDefaultIcon;
    private CharSequence mTitle;
    private CharSequence mSubTitle;
    private CharSequence mDescription;
    private String mIconUrl;
    private String mSex;
    /**
     * Starts at 0 and changes only through setFeature; it is not part of equals, hashCode or
     * toString.
     */
    private int mFeature;

    protected SearchUpshot(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                           Drawable defaultIcon, String iconUrl) {
        mSource = source;
        mTitle = title;
        mSubTitle = subTitle;
        mDescription = description;
        mDefaultIcon = defaultIcon;
        mIconUrl = iconUrl;
    }

    protected SearchUpshot(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                           Drawable defaultIcon, String iconUrl, String sex) {
        mSource = source;
        mTitle = title;
        mSubTitle = subTitle;
        mDescription = description;
        mDefaultIcon = defaultIcon;
        mIconUrl = iconUrl;
        mSex = sex;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public CharSequence getDescription() {
        return mDescription;
    }

    public void setDescription(CharSequence description) {
        mDescription = description;
    }

    public CharSequence getSubTitle() {
        return mSubTitle;
    }

    public void setSubTitle(CharSequence subTitle) {
        mSubTitle = subTitle;
    }


    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public Drawable getDefaultIcon() {
        return mDefaultIcon;
    }

    public void setDefaultIcon(Drawable defaultIcon) {
        mDefaultIcon = defaultIcon;
    }

    public String getSex() {
        return mSex;
    }

    public Object getSource() {
        return mSource;
    }

    public int getFeature() {
        return mFeature;
    }

    public void setFeature(int mFeature) {
        this.mFeature = mFeature;
    }

    /**
     * Only mSource is compared, so titles, icons and feature may differ. Two distinct instances
     * with a null source are unequal. The subclass is not checked, so a file result and a message
     * result wrapping the same source compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof SearchUpshot)) {
            return false;
        }

        SearchUpshot upshot = (SearchUpshot) o;

        if (upshot != null && mSource != null) {
            return mSource.equals(upshot.mSource);
        }

        return false;
    }

    /**
     * Matches equals by using only the source. Instances placed in hash-based collections need a
     * non-null source, since this calls mSource.hashCode().
     */
    @Override
    public int hashCode() {
        return mSource.hashCode();
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SearchUpshot{");
        sb.append("mSource=").append(mSource);
        sb.append(", mDefaultIcon=").append(mDefaultIcon);
        sb.append(", mTitle=").append(mTitle);
        sb.append(", mSubTitle=").append(mSubTitle);
        sb.append(", mDescription=").append(mDescription);
        sb.append(", mIconUrl='").append(mIconUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
