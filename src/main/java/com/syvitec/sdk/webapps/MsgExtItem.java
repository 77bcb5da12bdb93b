/*
 * Message-extension entry belonging to an app agent, converted to and from rows of the
 * message-extension table. An item is made either with create, from values, or with
 * createFromCursor, from a query row. asContentValues writes it back under the same column names
 * and needs the owning agent set first. The list of session types is stored as a single
 * '|'-separated string that SessionType.fromCompositeStr parses back.
 */
package com.syvitec.sdk.webapps;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.gzbId.GzbJid;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用的消息扩展
 *
 */
public class MsgExtItem extends BaseEntity {

    /**
     * Used only to supply the agentid column in asContentValues. It is not read from the cursor,
     * so call setAppAgent before writing.
     */
    private AppAgent mAppAgent;

    private String mId = "session_ext_id";
    private String mName = "session_ext_name";
    private int mOrder = 0;
    private String mUrl = "session_ext_url";
    private boolean mAvailableInAndroid = true;
    private List<SessionType> mAvailableSession = new LinkedList<>();
    private String mOpenMode = "foreground";

    /**
     * Private, so every instance comes from create or createFromCursor.
     */
    private MsgExtItem() {
        super();
    }

    public static MsgExtItem create(String id, String name, int order, String url, boolean availableInAndroid, List<SessionType> availableSession, String openMode) {
        MsgExtItem msgExtItem = new MsgExtItem();
        msgExtItem.mId = id;
        msgExtItem.mName = name;
        msgExtItem.mOrder = order;
        msgExtItem.mUrl = url;
        msgExtItem.mAvailableInAndroid = availableInAndroid;
        // Copies the elements into this item's own list, so later changes to the caller's list do
        // not reach this item. A null list throws from addAll.
        msgExtItem.mAvailableSession.addAll(availableSession);
        msgExtItem.mOpenMode = openMode;
        return msgExtItem;
    }

    public static MsgExtItem createFromCursor(@NonNull Cursor cursor) {
        MsgExtItem msgExtItem = new MsgExtItem();
        // _id and _count go to the BaseEntity row fields; every other column name matches one
        // written by asContentValues.
        msgExtItem.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        msgExtItem.setRowCount(cursor.getLong(cursor.getColumnIndex("_count")));

        msgExtItem.mId = cursor.getString(cursor.getColumnIndex("msg_ext_id"));
        msgExtItem.mName = cursor.getString(cursor.getColumnIndex("msg_ext_name"));
        msgExtItem.mOrder = cursor.getInt(cursor.getColumnIndex("msg_ext_order"));
        msgExtItem.mUrl = cursor.getString(cursor.getColumnIndex("msg_ext_url"));
        // The flag is stored as an integer; any non-zero value reads back as true.
        msgExtItem.mAvailableInAndroid = cursor.getInt(cursor.getColumnIndex("msg_ext_available_in_android")) != 0;
        List<SessionType> availableSession = SessionType.fromCompositeStr(cursor.getString(cursor.getColumnIndex("msg_ext_available_session")));
        msgExtItem.mAvailableSession.addAll(availableSession);
        msgExtItem.mOpenMode = cursor.getString(cursor.getColumnIndex("open_mode"));
        return msgExtItem;
    }

    public ContentValues asContentValues() {
        ContentValues contentValues = new ContentValues();
        // Throws if setAppAgent was never called, because mAppAgent is dereferenced here.
        contentValues.put("agentid", GzbJid.getJid(mAppAgent.getAppId()));
        contentValues.put("msg_ext_id", mId);
        contentValues.put("msg_ext_name", mName);
        contentValues.put("msg_ext_order", mOrder);
        contentValues.put("msg_ext_url", mUrl);
        contentValues.put("msg_ext_available_in_android", mAvailableInAndroid);

        // Each name is followed by '|'. For example, [USER, APP] becomes "user|app|", and an empty
        // list becomes "".
        StringBuilder available = new StringBuilder();
        for (SessionType sessionType : mAvailableSession) {
            available.append(sessionType.getName()).append('|');
        }
        contentValues.put("msg_ext_available_session", available.toString());
        contentValues.put("open_mode", mOpenMode);
        return contentValues;
    }

    public AppAgent getAppAgent() {
        return mAppAgent;
    }

    public void setAppAgent(AppAgent mAppAgent) {
        this.mAppAgent = mAppAgent;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getOrder() {
        return mOrder;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public List<SessionType> getAvailableSession() {
        // Returns the item's own list, so changes made by the caller change this item.
        return mAvailableSession;
    }

    public boolean isAvailableInAndroid() {
        return mAvailableInAndroid;
    }

    public String getOpenMode() {
        return mOpenMode;
    }

    public boolean isOpenBackground() {

        // Decided by the URL text alone, not by mOpenMode. For example, "page?openMode=background"
        // gives true even when mOpenMode is "foreground".
        return mUrl != null && mUrl.contains("openMode=background");
    }

    public void setOpenMode(String openMode) {

        mOpenMode = openMode;
    }

}
