/*
 * A public account search result holding only the common display fields. The base constructor
 * without sex leaves getSex null, and the static create factory wraps the protected constructor.
 */
package com.syvitec.sdk.search.upshot;

import android.graphics.drawable.Drawable;

/**
 * SearchUpshot wrapper for a public account search result
 */
public class PublicAccountSearchUpshot extends SearchUpshot {

    protected PublicAccountSearchUpshot(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                        Drawable defaultIcon, String iconUrl) {
        super(source, title, subTitle, description, defaultIcon, iconUrl);
    }

    public static PublicAccountSearchUpshot create(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                                   Drawable defaultIcon, String iconUrl) {
        return new PublicAccountSearchUpshot(source, title, subTitle, description, defaultIcon, iconUrl);
    }
}
