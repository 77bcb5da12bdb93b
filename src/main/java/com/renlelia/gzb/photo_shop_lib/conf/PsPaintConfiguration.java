package com.renlelia.gzb.photo_shop_lib.conf;

import android.support.annotation.ColorInt;

import com.renlelia.gzb.photo_shop_lib.paint.PsPaintMode;

/**
 * 描述 : 画板工具的配置
 */
public interface PsPaintConfiguration {
    /**
     * @return 当前画笔颜色
     */
    @ColorInt
    int getPenColor();

    /**
     * 改变画笔颜色
     * @param color 画笔新颜色
     */
    void changePenColor(@ColorInt int color);

    /**
     * @return 橡皮擦颜色
     */
    @ColorInt
    int getEraserColor();

    /**
     * @return 画笔最小像素描边宽度
     */
    float getMinPenStrokeWidth();

    /**
     * @return 画笔描边宽度
     */
    float getPenStrokeWidth();

    /**
     * @return 画笔最大像素描边宽度
     */
    float getMaxPenStrokeWidth();

    /**
     * 改变画笔描边宽度
     * @param strokeWidth 像素描边宽度
     */
    void changePenStrokeWidth(float strokeWidth);

    /**
     * @return 返回橡皮擦描边宽度
     */
    float getEraserStrokeWidth();

    /**
     * @return 返回当前系统的最小舒适滑动距离
     */
    int getScaledTouchSlop();

    /**
     * @return 当前绘笔模式
     * @see PsPaintMode
     */
    PsPaintMode getPaintMode();

    /**
     * 改变绘笔模式
     * @param newPaintMode 新模式
     * @return 旧模式,如果两个模式一致就不会切换,返回PsPaintMode.NONE
     */
    PsPaintMode changePaintMode(PsPaintMode newPaintMode);

}
