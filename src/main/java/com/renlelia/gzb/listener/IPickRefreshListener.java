/*
 * Asks the contact picker to redraw its list views.
 */
package com.renlelia.gzb.listener;

/**
 * 选择联系人控件刷新ListView
 */
public interface IPickRefreshListener {
    void refreshListViews();

}
