/*
 * Generic position-indexed list contract. CallLogDataSource implements it raw, so its getItem
 * returns Object.
 */
package com.renlelia.gzb.model.conflogs;

public interface IDataSource<T> {
    int getSize();
    T getItem(int position);
    int getItemType(int position);
    long getItemId(int position);
}
