/*
 * Position-indexed access to list items, their type codes and ids.
 */
package com.renlelia.gzb.model.pick;

public interface IDataSource<T> {
    int getSize();

    T getItem(int position);

    int getItemType(int position);

    long getItemId(int position);
}
