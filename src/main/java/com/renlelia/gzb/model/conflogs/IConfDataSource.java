/*
 * Position-indexed contract for a conference list: size, conference, item type and id.
 */
package com.renlelia.gzb.model.conflogs;

import com.syvitec.sdk.conf.Conference;

public interface IConfDataSource<T>{
    int getSize();
    Conference getItem(int position);
    int getItemType(int position);
    long getItemId(int position);
}
