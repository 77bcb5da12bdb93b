package com.renlelia.gzb.photo_shop_lib.paint;

/**
 * <strong>画笔模式</strong>
 * <ul>
 * <li><code>PsPaintMode.NONE</code> : 无功能</li>
 * <li><code>PsPaintMode.PEN</code> : 钢笔</li>
 * <li><code>PsPaintMode.ERASER</code> : 橡皮擦</li>
 * </ul>
 */
public enum PsPaintMode {

    /**
     * 无功能
     */
    NONE,

    /**
     * 钢笔
     */
    PEN,

    /**
     * 橡皮擦
     */
    ERASER

}
