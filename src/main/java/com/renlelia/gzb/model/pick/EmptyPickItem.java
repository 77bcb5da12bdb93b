package com.renlelia.gzb.model.pick;

/**
 * 空的PickItem类型
 */
public class EmptyPickItem extends PickItem {
    /**
     * All fields are zero and the label is null, so getDisplayLabel returns "null".
     */
    protected EmptyPickItem() {
        super(0, 0, null, 0);
    }
}
