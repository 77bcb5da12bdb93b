/*
 * A friend search result with no fields of its own. It forwards the sex argument to SearchUpshot,
 * so unlike local contact or public account results, getSex returns the value given to create.
 */
package com.syvitec.sdk.search.upshot;

import android.graphics.drawable.Drawable;

/**
 * SearchUpshot wrapper for a friend search result
 */

public class FriendSearchUpshot extends SearchUpshot {

    protected FriendSearchUpshot(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                 Drawable defaultIcon, String iconUrl, String sex) {
        super(source, title, subTitle, description, defaultIcon, iconUrl, sex);
    }

    public static FriendSearchUpshot create(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                            Drawable defaultIcon, String iconUrl, String sex) {
        return new FriendSearchUpshot(source, title, subTitle, description, defaultIcon, iconUrl, sex);
    }
}
