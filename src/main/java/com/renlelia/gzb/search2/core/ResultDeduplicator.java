/*
 * Strips null items and items whose key was already seen from a search result list, keeping the
 * first item for each key; create is the only way to get an instance.
 */
package com.renlelia.gzb.search2.core;

import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 去除重复结果
 */
public class ResultDeduplicator {
    private ResultDeduplicator() {
    }

    public static ResultDeduplicator create() {
        return new ResultDeduplicator();
    }

    /**
     * 去除重复的item
     * 根据key
     */
    @NonNull
    public List<SearchItem> removeDuplicates(List<SearchItem> data) {
        // The input list is edited in place through its iterator and returned itself, so it must
        // support Iterator.remove; only a null input yields a new empty list. Keys match by equals
        // and hashCode, so items keyed [a, b, a] leave [a, b].
        List<SearchItem> results = null;
        if (data == null) {
            results = new LinkedList<SearchItem>();
        } else if (data.isEmpty()) {
            results = data;
        } else {
            results = data;
            Set<Object> keys = new HashSet<Object>();

            Iterator<SearchItem> iter = data.iterator();
            while (iter.hasNext()) {
                SearchItem item = iter.next();
                if (item == null) {
                    iter.remove();
                } else if (keys.contains(item.getKey())) {
                    iter.remove();
                } else {
                    keys.add(item.getKey());
                }
            }
        }
        return results;
    }
}
