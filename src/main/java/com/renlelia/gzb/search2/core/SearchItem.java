/*
 * Wraps one search hit: the source object, a key identifying it for duplicate removal, a sort key,
 * the category it matched in and the matched text. equals and hashCode rest on the key alone,
 * while compareTo rests on the sort key alone, so two items can be equal yet sort apart.
 */
package com.renlelia.gzb.search2.core;

import android.support.annotation.NonNull;

public class SearchItem<SOURCE, SORTCON extends Comparable<? super SORTCON>> implements
        Comparable<Object> {

    @Override
    public int compareTo(@NonNull Object another) {
        return compareSortKey(SearchItem.class.cast(another));
    }

    // key --- 用于判重的唯一标识
    private Object key;

    //原始对象
    private SOURCE source;

    // 排序用的参数
    private SORTCON sortKey;

    private SearchCategory category;

    // 被匹配的条目
    private CharSequence matchedText;

    /**
     * @param key         唯一标识
     * @param source      原始
     * @param category    类型
     * @param sortKey     排序字段
     * @param matchedText 匹配的内容
     */
    public SearchItem(Object key, SOURCE source, SORTCON sortKey,
                      SearchCategory category, CharSequence matchedText) {
        this.key = key;
        this.source = source;
        this.sortKey = sortKey;
        this.category = category;
        this.matchedText = matchedText;
    }

    public Object getKey() {
        return this.key;
    }


    /**
     * 返回原始对象 数据
     */
    public SOURCE getSource() {
        return this.source;
    }

    public SearchCategory getCategory() {
        return this.category;
    }

    public CharSequence getMatchedText() {
        return this.matchedText;
    }

    /**
     * hashCode 值 和 equal 方法按 key 判断相等
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SearchItem))
            return false;
        SearchItem other = (SearchItem) o;
        // key is dereferenced directly, so an item built with a null key throws
        // NullPointerException here and in hashCode.
        return key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * A null sort key sorts after every non-null one and two null sort keys compare as equal;
     * otherwise SORTCON's own compareTo decides.
     */
    public int compareSortKey(@NonNull SearchItem<SOURCE, SORTCON> another) {
        if (this.sortKey == null) {
            return another.sortKey == null ? 0 : 1;
        } else {
            return another.sortKey == null ? -1 : this.sortKey.compareTo(another.sortKey);
        }
    }

}
