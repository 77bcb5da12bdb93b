/*
 * Wraps one IPortalContent as a database-backed list entry that carries a content UUID, the
 * content's category and, through BaseEntity, a row id and row count. Portals built with create
 * take their UUID and category from the content. createFromCursor restores only the stored UUID,
 * category and row fields, and leaves the content null until setContent is called. asContentValues
 * writes the same two fields the cursor reads back, and the parcel form carries all five.
 */
package com.syvitec.sdk.dba.portal;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syvitec.sdk.dba.BaseEntity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Portal<CONTENT extends IPortalContent> extends BaseEntity implements Parcelable, IPortal<CONTENT> {

    /**
     * Lookup uses the exact runtime class, so a subclass of either wrapper, or any other
     * IPortalContent, maps to UNKNOWN.
     */
    private static final Map<Class<? extends IPortalContent>, ContentCategory> sCfgInfos = new HashMap<>();

    static {
        sCfgInfos.put(ConversationPortalWrapper.class, ContentCategory.CONVERSATION);
        sCfgInfos.put(FriendApplyMessagePortalWrapper.class, ContentCategory.FRIENDAPPLYMESSAGE);
    }

    private CONTENT mPortalContent;
    private ContentCategory mContentCategory;
    private UUID mPortalContentID;

    private Portal(UUID portalContentID, @Nullable CONTENT portalContent, @NonNull ContentCategory category) {
        mPortalContentID = portalContentID;
        mPortalContent = portalContent;
        mContentCategory = category;
    }

    private static final ContentCategory getContentCategory(IPortalContent portalContent) {
        ContentCategory category = sCfgInfos.get(portalContent.getClass());
        return category == null ? ContentCategory.UNKNOWN : category;
    }

    public static <T extends IPortalContent> Portal create(T portalContent) {
        return new Portal(portalContent.getContentUUID(), portalContent, getContentCategory(portalContent));
    }

    public static <T extends IPortalContent> Portal create(@NonNull UUID portalConteneUUID, @Nullable T portalContent, @NonNull ContentCategory category) {
        return new Portal(portalConteneUUID, portalContent, category);
    }

    /**
     * A null or empty list yields an empty list, and each element goes through the single-item
     * create.
     */
    public static <T extends IPortalContent> List<IPortal> create(List<T> portalContents) {
        List<IPortal> result = new LinkedList<>();
        if (null != portalContents && portalContents.size() > 0) {
            for (T portalContent : portalContents) {
                result.add(create(portalContent));
            }
        }
        return result;
    }

    @Override
    public CONTENT getContent() {
        return mPortalContent;
    }

    /**
     * Package-private, so code in this package can attach content to a portal restored by
     * createFromCursor.
     */
    void setContent(CONTENT content) {
        mPortalContent = content;
    }

    @Override
    public ContentCategory getContentCategory() {
        return mContentCategory;
    }

    @Override
    public long getItemId() {
        return getRowId();
    }

    @Override
    public int getItemViewType() {
        // Shifts the category value above the low eight bits and adds the content's own view type.
        // For example, CONVERSATION (1) with content type 3 gives 256 + 3 = 259. Results stay
        // distinct only while content types lie in 0 to 255, and a portal without content throws
        // here.
        return (getContentCategory().getValue() << 8) + getContent().getItemViewType();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Portal)) {
            return false;
        }
        Portal other = (Portal) obj;
        // Identity is the content UUID alone. hashCode is overridden to match, so hash-based
        // collections treat equal portals as one.
        return mPortalContentID.equals(other.mPortalContentID);
    }

    @Override
    public int hashCode() {
        return mPortalContentID.hashCode();
    }

    @Override
    public int compareTo(@NonNull IPortal another) {
        // Ordering is delegated to the content, so two conversation portals compare by their
        // conversations, while friend-apply content always returns 0. The content must be
        // non-null.
        return mPortalContent.compareTo(another.getContent());
    }

    protected Portal(Parcel in) {
        // Fields must be read in the order writeToParcel wrote them: row id, row count, UUID
        // string, content, category value.
        setRowId(in.readLong());
        setRowCount(in.readLong());
        mPortalContentID = UUID.fromString(in.readString());
        mPortalContent = in.readParcelable(getClass().getClassLoader());
        mContentCategory = ContentCategory.fromInt(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getRowId());
        dest.writeLong(getRowCount());
        dest.writeString(mPortalContentID.toString());
        dest.writeParcelable(mPortalContent, 0);
        dest.writeInt(mContentCategory.getValue());
    }

    public static Portal createFromCursor(@NonNull Cursor rawQuery) {
        // The cursor must be positioned on a row with content_id, content_category, _id and _count
        // columns, and an unknown category value becomes UNKNOWN.
        Portal result = new Portal<>(UUID.fromString(rawQuery.getString(rawQuery.getColumnIndex("content_id"))), null,
                ContentCategory.fromInt(rawQuery.getInt(rawQuery.getColumnIndex("content_category"))));
        result.setRowId(rawQuery.getLong(rawQuery.getColumnIndex("_id")));
        result.setRowCount(rawQuery.getLong(rawQuery.getColumnIndex("_count")));
        return result;
    }

    public ContentValues asContentValues() {
        // Only the UUID and the category go into the values; the row id and row count are not part
        // of them.
        ContentValues values = new ContentValues();
        values.put("content_id", mPortalContentID.toString());
        values.put("content_category", mContentCategory.getValue());
        return values;
    }

    public static final Creator<Portal> CREATOR = new Creator<Portal>() {
        @Override
        public Portal createFromParcel(Parcel in) {
            return new Portal(in);
        }

        @Override
        public Portal[] newArray(int size) {
            return new Portal[size];
        }
    };

    public static <T> T asConcretePortalContent(IPortalContent element) {
        // The cast is unchecked because of erasure, so a mismatch surfaces as a ClassCastException
        // where the caller uses the result as T.
        return (T) element;
    }

    public UUID getContentID() {
        return mPortalContentID;
    }
}
