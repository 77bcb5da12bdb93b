/*
 * An organization search result with no fields of its own. It forwards the sex argument to
 * SearchUpshot, so getSex returns that value, and construction from outside the package goes
 * through create.
 */
package com.syvitec.sdk.search.upshot;

import android.graphics.drawable.Drawable;

/**
 * SearchUpshot wrapper for an organization search result
 */

public class OrganizationSearchUpshot extends SearchUpshot {

    protected OrganizationSearchUpshot(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                       Drawable defaultIcon, String iconUrl, String sex) {
        super(source, title, subTitle, description, defaultIcon, iconUrl, sex);
    }

    public static OrganizationSearchUpshot create(Object source, CharSequence title, CharSequence subTitle, CharSequence description,
                                                  Drawable defaultIcon, String iconUrl, String sex) {
        return new OrganizationSearchUpshot(source, title, subTitle, description, defaultIcon, iconUrl, sex);
    }
}
