/*
 * Picker refresh listener that can also select every org contact.
 */
package com.renlelia.gzb.listener;

public interface IPickOrgContactListener extends IPickRefreshListener{
    void processSelectAll();
}
