package com.renlelia.gzb.photo_shop_lib.conf;

import com.renlelia.gzb.photo_shop_lib.PsMode;

/**
 * 描述 : Photo Shop 的模式总配置
 */
public interface PsGlobalConfiguration {

    /**
     * @return 当前模式
     */
    PsMode getMode();

    /**
     * 改变当前模式
     * @param newMode 要切换的模式
     * @return 切换前的模式 返回NONE代表没有切换
     */
    PsMode changeMode(PsMode newMode);

    /**
     * 设置模式变更监听器
     * @param listener 监听器
     */
    void setOnPsModeChangedListener(OnPsModeChangedListener listener);

}
