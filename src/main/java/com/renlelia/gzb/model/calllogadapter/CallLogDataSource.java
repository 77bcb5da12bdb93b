/*
 * Lays out a call-log list as one flat run of positions: an optional header, then the main
 * entities, then a footer that exists only while there is at least one entity, then the extra
 * entities. Each lookup (entity, item type, row id) tests the header, entity, footer and extra
 * ranges in that order and turns the position into a list index. A null list counts as empty.
 */
package com.renlelia.gzb.model.calllogadapter;

import android.content.Context;

import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.renlelia.gzb.model.conflogs.IDataSource;

import java.util.List;

public class CallLogDataSource implements IDataSource{

    private Context context;
    /**
     * Returned only at position 0, and only while headerVisible is true.
     */
    private BaseCallLogEntity headerEntity;
    private List<BaseCallLogEntity> entities;
    private BaseCallLogEntity footerEntity;
    private List<BaseCallLogEntity> extraEntities;
    private boolean headerVisible = false;
    private boolean selectable = false;

    @Override
    public Object getItem(int position) {
        return getEntity(position);
    }

    public CallLogDataSource(Context context) {
        this.context = context;
        initFooter();
        initHeader();
    }

    private void initFooter() {
        footerEntity = new BaseCallLogEntity(4);
    }

    private void initHeader() {
        headerEntity = new BaseCallLogEntity(1);
    }

    /**
     * Example: header visible, 3 entities and 2 extras gives 2+1+3+1 = 8; no header, no entities
     * and 2 extras gives 2, because the footer drops out.
     */
    public int getSize() {
        int size = getExtraCount();

        if (isHeaderVisible()) {
            size++;
        }

        size += getEntityCount();

        if (hasFooter()) {
            size++;
        }

        return size;
    }

    /**
     * A position outside every range, such as a negative one or one at or past getSize(), matches
     * no branch and returns null. getItemType and getItemId return 0 in that case.
     */
    public BaseCallLogEntity getEntity(int position) {
        BaseCallLogEntity temp = null;
        if (isHeaderPosition(position)) {
            temp = headerEntity;
        } else if (isEntityPosition(position)) {
            temp = entities.get(entityIndex(position));
        } else if (isFooterPosition(position)) {
            temp = footerEntity;
        } else if (isExtraPosition(position)) {
            temp = extraEntities.get(extraIndex(position));
        }

        return temp;
    }

    public int getItemType(int position) {
        int type = 0;
        if (isHeaderPosition(position)) {
            type = headerEntity.getItemType();
        } else if (isEntityPosition(position)) {
            type = entities.get(entityIndex(position)).getItemType();
        } else if (isFooterPosition(position)) {
            type = footerEntity.getItemType();
        } else if (isExtraPosition(position)) {
            type = extraEntities.get(extraIndex(position)).getItemType();
        }

        return type;
    }

    public long getItemId(int position) {
        long id = 0;
        if (isHeaderPosition(position)) {
            id = headerEntity.getRowId();
        } else if (isEntityPosition(position)) {
            id = entities.get(entityIndex(position)).getRowId();
        } else if (isFooterPosition(position)) {
            id = footerEntity.getRowId();
        } else if (isExtraPosition(position)) {
            id = extraEntities.get(extraIndex(position)).getRowId();
        }

        return id;
    }

    /**
     * The footer depends on having entities, so with an empty or null entity list the extras start
     * right after the header.
     */
    public boolean hasFooter() {
        return getEntityCount() != 0;
    }
    /**
     * Whether the rows can be checked for multiple selection.
     */
    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setHeaderVisible(boolean visible) {
        this.headerVisible = visible;
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    /**
     * Only the header shifts entity indexes, because entities come straight after it. A result
     * outside 0..count-1 means the position is not an entity.
     */
    private int entityIndex(int position) {
        int index = position;
        if (isHeaderVisible()) {
            index--;
        }
        return index;
    }

    /**
     * With a header, 3 entities and the footer, position 5 gives 5-3-1-1 = 0, the first extra.
     */
    private int extraIndex(int position) {
        int index = position - getEntityCount();

        if (hasFooter()) {
            index -= 1;
        }

        if (isHeaderVisible()) {
            index -= 1;
        }

        return index;
    }

    private boolean isHeaderPosition(int position) {
        return isHeaderVisible() && position == 0;
    }

    public final boolean isEntityPosition(int position) {
        int index = entityIndex(position);
        return (index >= 0 && index < getEntityCount());
    }

    public final boolean isFooterPosition(int position) {
        if(hasFooter() == false)
            return false;

        // Equals the entity count, plus one for a visible header, so 3 entities with a header put
        // the footer at 4.
        int footerIndex = getEntityCount() - 1 + 1;//footer位于最后一个实体之后
        if (isHeaderVisible()) {
            footerIndex++;
        }
        return (position == footerIndex);

    }

    public final boolean isExtraPosition(int position) {
        int index = extraIndex(position);
        return (index >= 0 && index < getExtraCount());
    }

    public int getEntityCount() {
        return ((entities != null) ? (entities.size()) : 0);
    }

    public int getExtraCount() {
        return ((extraEntities != null) ? (extraEntities.size()) : 0);
    }

    public List<BaseCallLogEntity> getEntities() {
        return entities;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list change the size and positions
     * without another call here.
     */
    public void setEntities(List<BaseCallLogEntity> entities) {
        this.entities = entities;
    }
    public List<BaseCallLogEntity> getExtraEntities() {
        return extraEntities;
    }

    public void setExtraEntities(List<BaseCallLogEntity> extraEntities) {
        this.extraEntities = extraEntities;
    }
}
