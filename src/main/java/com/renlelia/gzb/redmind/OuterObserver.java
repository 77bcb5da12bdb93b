package com.renlelia.gzb.redmind;

/**
 * 监听器。
 */
public interface OuterObserver {

    /**
     * 更新个数。
     *
     * @param count 更新的个数。
     */
    public void update(int count);

}
