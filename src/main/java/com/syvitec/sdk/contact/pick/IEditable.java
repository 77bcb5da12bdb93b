/*
 * Contract for entries whose editable flag can be read and set.
 */
package com.syvitec.sdk.contact.pick;

public interface IEditable {
    /**
     * 是否可以编辑
     */
    boolean isEditable();

    /**
     * 设置是否可以编辑
     */
    void setEditable(boolean mEditable);
}
