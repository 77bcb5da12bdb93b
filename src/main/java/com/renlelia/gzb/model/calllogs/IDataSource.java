/*
 * Position-indexed contract for a list of SIP call logs: size, item, item type and id.
 */
package com.renlelia.gzb.model.calllogs;

import com.syvitec.sdk.sipcall.calllogs.SipCallLog;

public interface IDataSource<T>{
    int getSize();
    SipCallLog getItem(int position);
    int getItemType(int position);
    long getItemId(int position);
}
