/*
 * Collects search hits per category and emits them as one list in a caller-given category order,
 * each category's hits sorted by their sort keys. addResults appends to a per-category list,
 * getResults hands out that stored list itself, and getSortedResults sorts those stored lists in
 * place before copying them out.
 */
package com.renlelia.gzb.search2.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SearchResultStore {
    private Map<SearchCategory, List<SearchItem>> resultsByCategory;

    public SearchResultStore() {
        this.resultsByCategory = new HashMap<SearchCategory, List<SearchItem>>();
    }

    /**
     * 添加结果
     */
    public void addResults(SearchCategory category, List<SearchItem> results) {
        if (category == null || results == null) {
            return;
        }
        if (results.isEmpty()) {
            return;
        }
        List<SearchItem> itemList = this.resultsByCategory.get(category);
        if (itemList == null) {
            itemList = new LinkedList<SearchItem>();
            this.resultsByCategory.put(category, itemList);
        }

        // Lists are appended, not merged, so adding the same items twice leaves duplicates in the
        // stored list.
        itemList.addAll(results);
    }

    /**
     * A missing category gets a new empty list that is stored, so items added through the returned
     * list show up in the store; a null category gets a fresh list that is never stored.
     */
    public List<SearchItem> getResults(SearchCategory category) {
        List<SearchItem> results;
        if (category != null) { // null category means fetch empty result.
            results = this.resultsByCategory.get(category);
            if (results == null) {
                results = new LinkedList<SearchItem>();
                this.resultsByCategory.put(category, results);
            }
        } else {
            results = new LinkedList<SearchItem>();
        }
        return results;
    }

    /**
     * Categories absent from priorities are left out, and a category listed twice is appended
     * twice.
     */
    public List<SearchItem> getSortedResults(List<SearchCategory> priorities) {
        List<SearchItem> results = new LinkedList<SearchItem>();
        if (priorities != null && !priorities.isEmpty()) {
            for (SearchCategory category : priorities) {
                List<SearchItem> cur = this.getResults(category);
                if (cur != null && !cur.isEmpty()) {
                    Collections.sort(cur);
                    results.addAll(cur);
                }
            }
        }
        return results;
    }
}
