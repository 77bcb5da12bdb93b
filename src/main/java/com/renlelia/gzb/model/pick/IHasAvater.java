/*
 * Avatar source: an image URL plus a fallback drawable resource.
 */
package com.renlelia.gzb.model.pick;

public interface IHasAvater {
    String getAvatarUrl();

    int getDefaultAvatarResId();
}
