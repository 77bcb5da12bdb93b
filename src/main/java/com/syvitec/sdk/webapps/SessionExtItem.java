/*
 * Session-extension entry belonging to an app agent, mapped to and from rows of the
 * session-extension table. It has the same shape as MsgExtItem: create builds one from values,
 * createFromCursor reads a query row, and asContentValues writes the fields back under matching
 * column names. Allowed session types are persisted as one '|'-separated string that
 * SessionType.fromCompositeStr parses back. The owning agent is never read from a cursor and must
 * be set before writing.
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
 * 应用的会话扩展
 *
 */
public class SessionExtItem extends BaseEntity {

    /**
     * Only source of the agentid column. It stays null after createFromCursor until setAppAgent is
     * called.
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
     * Private, so every instance is built through create or createFromCursor.
     */
    private SessionExtItem() {
        super();
    }

    public static SessionExtItem create(String id, String name, int order, String url, boolean availableInAndroid, List<SessionType> availableSession, String openMode) {
        SessionExtItem sessionExtItem = new SessionExtItem();
        sessionExtItem.mId = id;
        sessionExtItem.mName = name;
        sessionExtItem.mOrder = order;
        sessionExtItem.mUrl = url;
        sessionExtItem.mAvailableInAndroid = availableInAndroid;
        // Elements are copied into this item's own LinkedList, so the caller's list is not shared.
        // Passing null throws from addAll.
        sessionExtItem.mAvailableSession.addAll(availableSession);
        sessionExtItem.mOpenMode = openMode;
        return sessionExtItem;
    }

    public static SessionExtItem createFromCursor(@NonNull Cursor cursor) {
        SessionExtItem sessionExtItem = new SessionExtItem();
        // _id and _count fill the BaseEntity row fields. The remaining column names match the ones
        // asContentValues writes.
        sessionExtItem.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        sessionExtItem.setRowCount(cursor.getLong(cursor.getColumnIndex("_count")));

        sessionExtItem.mId = cursor.getString(cursor.getColumnIndex("session_ext_id"));
        sessionExtItem.mName = cursor.getString(cursor.getColumnIndex("session_ext_name"));
        sessionExtItem.mOrder = cursor.getInt(cursor.getColumnIndex("session_ext_order"));
        sessionExtItem.mUrl = cursor.getString(cursor.getColumnIndex("session_ext_url"));
        // Stored as an integer; zero reads back as false and anything else as true.
        sessionExtItem.mAvailableInAndroid = cursor.getInt(cursor.getColumnIndex("session_ext_available_in_android")) != 0;
        List<SessionType> availableSession = SessionType.fromCompositeStr(cursor.getString(cursor.getColumnIndex("session_ext_available_session")));
        sessionExtItem.mAvailableSession.addAll(availableSession);
        sessionExtItem.mOpenMode = cursor.getString(cursor.getColumnIndex("open_mode"));
        return sessionExtItem;
    }

    public ContentValues asContentValues() {
        ContentValues contentValues = new ContentValues();
        // mAppAgent must be non-null here, or this line throws.
        contentValues.put("agentid", GzbJid.getJid(mAppAgent.getAppId()));
        contentValues.put("session_ext_id", mId);
        contentValues.put("session_ext_name", mName);
        contentValues.put("session_ext_order", mOrder);
        contentValues.put("session_ext_url", mUrl);
        contentValues.put("session_ext_available_in_android", mAvailableInAndroid);

        // Joins the names with a trailing '|'. For example, [CHATROOM, VISITOR] becomes
        // "chatroom|visitor|".
        StringBuilder available = new StringBuilder();
        for (SessionType sessionType : mAvailableSession) {
            available.append(sessionType.getName()).append('|');
        }
        contentValues.put("session_ext_available_session", available.toString());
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

    public List<SessionType> getAvailableSession() {
        // Returns the live internal list rather than a copy.
        return mAvailableSession;
    }

    public boolean isAvailableInAndroid() {
        return mAvailableInAndroid;
    }

    public String getOpenMode() {
        return mOpenMode;
    }

    public boolean isOpenBackground() {

        // Depends only on the URL containing "openMode=background", not on mOpenMode. A null URL
        // gives false.
        return mUrl != null && mUrl.contains("openMode=background");
    }

    public void setOpenMode(String openMode) {

        mOpenMode = openMode;
    }

}
