/*
 * A local contact search result with only the display fields of SearchUpshot. It uses the base
 * constructor without sex, so getSex always returns null, and callers outside the package build it
 * through create.
 */
package com.syvitec.sdk.search.upshot;

import android.graphics.drawable.Drawable;

/**
 * SearchUpshot wrapper for a local contact search result
 */

public class LocalContactSearchUpshot extends SearchUpshot {

    protected LocalContactSearchUpshot(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                       Drawable defaultIcon, String iconUrl) {
        super(source, title, subTitle, description, defaultIcon, iconUrl);
    }

    public static LocalContactSearchUpshot create(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                                  Drawable defaultIcon, String iconUrl) {
        return new LocalContactSearchUpshot(source, title, subTitle, description, defaultIcon, iconUrl);
    }
}
