/*
 * Runs a contact search, passing ids already checked so results can show them selected.
 */
package com.renlelia.gzb.listener;

import java.util.List;

public interface IPickSearchContactListener extends IPickRefreshListener{
    void searchKeyword(String keyword, List<String> checkedContactIds);
    /**
     * 重置搜索结果列表布局的高度
     */
    void refreshTempLayout();
}
