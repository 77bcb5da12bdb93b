/*
 * Supplies fixed defaults for the text tool: green text of size 17, empty default text, and a
 * constant prompt string used as the input hint.
 */
package com.renlelia.gzb.photo_shop_lib.facade;

import android.graphics.Color;

import com.renlelia.gzb.photo_shop_lib.conf.PsTextConfiguration;

class TextConfiguration implements PsTextConfiguration {
    @Override
    public int getTextColor() {
        return Color.GREEN;
    }

    @Override
    public float getTextSize() {
        return 17;
    }

    @Override
    public CharSequence getDefaultText() {
        return "";
    }

    @Override
    public CharSequence getHint() {
        return "请输入文字 ";
    }
}
