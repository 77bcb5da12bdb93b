package com.renlelia.gzb.search2.core;

public interface SearchingEngine {
    /**
     * 默认返回的结果最大限制
     */
    int DEFAULT_SEARCH_RESULT_MAX_LIMIT = Integer.MAX_VALUE;


    /**
     * PHONE 默认返回的结果最大限制
     */
    int DEFAULT_SEARCH_RESULT_MAX_LIMIT_PHONE = 1000;


    /**
     * 根据关键字, 批量搜索库中的数据
     *
     * @param keywords 关键字
     * @param results  结果
     */
    public SearchResultStore search(CharSequence keywords, SearchResultStore results);
}
