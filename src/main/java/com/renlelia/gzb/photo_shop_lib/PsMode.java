/*
 * Editing modes: none, pen, eraser or text.
 */
package com.renlelia.gzb.photo_shop_lib;

public enum PsMode {

    NONE,

    PEN,

    ERASER,

    TEXT,
}
