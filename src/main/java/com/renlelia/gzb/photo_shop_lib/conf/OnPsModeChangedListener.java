package com.renlelia.gzb.photo_shop_lib.conf;

import com.renlelia.gzb.photo_shop_lib.PsMode;

/**
 * Receives the old mode first and the new mode second, which is the reverse of the order in the
 * parameter docs below.
 */
public interface OnPsModeChangedListener {
    /**
     * 模式变更监听器
     * @param newMode 变更后的模式
     * @param oldMode 变更前的模式
     */
    void onModeChanged(PsMode oldMode, PsMode newMode);

}
