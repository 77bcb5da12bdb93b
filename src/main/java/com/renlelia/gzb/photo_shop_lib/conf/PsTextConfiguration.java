package com.renlelia.gzb.photo_shop_lib.conf;

import android.support.annotation.ColorInt;

/**
 * 描述 : 文字视图的配置
 */
public interface PsTextConfiguration {
    /**
     * @return 文字的大小
     */
    float getTextSize();

    /**
     * @return 文字的颜色
     */
    @ColorInt int getTextColor();

    /**
     * @return 输入框文字的提示内容文本
     */
    CharSequence getHint();

    /**
     *
     * @return 默认文本
     */
    CharSequence getDefaultText();

}
