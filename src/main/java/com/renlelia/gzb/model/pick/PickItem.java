/*
 * Base pick-list entry holding an id, the type code getItemType exposes, the order PickDataSource
 * sorts by, and a label that getDisplayLabel renders through String.valueOf.
 */
package com.renlelia.gzb.model.pick;

public abstract class PickItem {
    private long id;

    public PickItem(long id, int type, String label, int order) {
        this.id = id;
        this.type = type;
        this.order = order;
        this.label = label;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getDisplayLabel() {
        return String.valueOf(label);
    }

    public int getOrder() {
        return order;
    }

    private int type;
    private int order;
    private String label;


}
