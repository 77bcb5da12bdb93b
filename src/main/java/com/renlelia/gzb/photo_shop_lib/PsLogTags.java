/*
 * Log tag shared by the photo-editing views.
 */
package com.renlelia.gzb.photo_shop_lib;

public class PsLogTags {
     public static final String MAIN = "PHOTO_SHOP";
}
