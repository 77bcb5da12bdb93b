/*
 * Stores and merges "meta" extended attributes in the metas table, with one row per tid, jid, id
 * and key holding one value. Rows with an empty jid act as shared defaults. Rows with a user jid
 * carry that user's own values, and the read methods prefer them over the default for the same id
 * and key. insert is the single row writer and opens no transaction. The bulk and replace methods
 * wrap it in DBHelper's begin, setTransactionSuccessful and end sequence. The update methods touch
 * only default rows, while deletes by id and tid remove the rows of every jid.
 */
package com.syvitec.sdk.dba.organization;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.contact.vcard.ExtAttr;
import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class MetaHelper {
    private static final String TAG = MetaHelper.class.getSimpleName();

    /**
     * Writes one row for each attribute of meta under the given jid and meta's tid and id, and
     * returns how many inserts did not report -1. SQL_CREATE_TABLE2 declares UNIQUE(tid, jid, id,
     * key) ON CONFLICT REPLACE, so writing an existing key replaces the old row instead of
     * failing.
     */
    public static int insert(String jid, Meta meta) {
        int count = 0;
        List<Meta.AttrKV> attrKVList = meta.getAttrKVList();
        for (Meta.AttrKV attrKV : attrKVList) {
            ContentValues vals = new ContentValues();
            vals.put(MetasTable.TID, meta.getTid());
            vals.put(MetasTable.JID, jid);
            vals.put(MetasTable.ID, meta.getId());
            vals.put(MetasTable.KEY, attrKV.getKey());
            vals.put(MetasTable.VALUE, attrKV.getValue());
            count += DBHelper.getWritableDatabase().insert(MetasTable.TABLE_NAME, null, vals) == -1 ? 0 : 1;
        }
        return count;
    }

    /**
     * Replaces each vcard's stored metas. Every row for its jid is deleted first, so attributes
     * dropped from the vcard do not linger. Then the metas of each tenement's extended attributes
     * and of the vcard's own meta map are inserted; extended attributes without a meta are
     * skipped. The jid is used as given, with no GzbIdUtils conversion, and no transaction is
     * opened here.
     */
    public static int bulkInsertWithVcards(List<Vcard> vcards) {
        int count = 0;
        for (Vcard vcard : vcards) {
            deleteByJid(vcard.getJid());
            for (TenementInfo tenementInfo : vcard.getTenementList()) {
                List<ExtAttr> extAttrs = tenementInfo.getExtAttrs();
                for (ExtAttr extAttr : extAttrs) {
                    Meta meta = extAttr.getMeta();
                    if (meta != null) {
                        count += insert(vcard.getJid(), meta);
                    }
                }
            }
            Map<String, Meta> metaMap = vcard.getMetaMap();
            Set<String> keys = metaMap.keySet();
            for (String key : keys) {
                Meta meta = metaMap.get(key);
                count += insert(vcard.getJid(), meta);
            }
        }
        return count;
    }

    /**
     * Inserts each meta as a default row with an empty jid. setTransactionSuccessful is reached
     * only after every insert returns, so an exception skips it before endTransaction runs in the
     * finally block. An empty list returns 0.
     */
    public static int bulkInsert(List<Meta> metaList) {
        int count = 0;
        DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            for (Meta meta : metaList) {
                count += insert("", meta);
            }
            DBHelper.setTransactionSuccessful();
        } finally {
            DBHelper.endTransaction();
        }
        return count;
    }

    /**
     * Replaces the whole set of default rows in one transaction, leaving per-user rows alone;
     * insert counts are not collected, and the elapsed time is logged.
     */
    public static void replaceAllSystemMetas(List<Meta> metaList) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        long start = System.currentTimeMillis();
        DBHelper.beginTransaction();
        try {
            // The delete has to come before the inserts, because the new rows also have an empty
            // jid and would be removed if it ran after them.
            db.delete(MetasTable.TABLE_NAME, MetasTable.JID + " = ''", null);
            for (Meta meta : metaList) {
                insert("", meta);
            }
            DBHelper.setTransactionSuccessful();
        } finally {
            DBHelper.endTransaction();
        }
        Logger.w(TAG, "replaceAllSystemMetas" + " spend " + (System.currentTimeMillis() - start) + " ms.");
    }

    /**
     * The map keys only serve to look up metas and are never written; each meta's own tid and id
     * are stored.
     */
    @Deprecated
    public static int bulkInsert(Map<String, Meta> metaMap) {
        int count = 0;
        DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            Set<String> tenantIds = metaMap.keySet();
            for (String tenantId : tenantIds) {
                Meta meta = metaMap.get(tenantId);
                count += insert("", meta);
            }
            DBHelper.setTransactionSuccessful();
        } finally {
            DBHelper.endTransaction();
        }
        return count;
    }

    /**
     * Converts jid with GzbIdUtils for a private conversation, then writes every meta found two
     * map levels down under it. The keys are used only to reach the metas, and no transaction is
     * opened.
     */
    @Deprecated
    public static int bulkInsertTenementMeta(String jid, Map<String, Map<String, Meta>> tenementMetaMap) {
        jid = GzbIdUtils.generateUserJid(jid, GzbConversationType.PRIVATE);
        int count = 0;
        Set<String> corpIds = tenementMetaMap.keySet();
        for (String corpId : corpIds) {
            Map<String, Meta> deptIdMap = tenementMetaMap.get(corpId);
            Set<String> deptIds = deptIdMap.keySet();
            for (String deptId : deptIds) {
                Meta meta = deptIdMap.get(deptId);
                count += insert(jid, meta);
            }
        }
        return count;
    }

    /**
     * Sets new values on existing default rows matching meta's id, tid and each attribute key;
     * keys with no row are not inserted. The count rises by one for each attribute whose update
     * call did not return -1, whatever number of rows it changed.
     */
    public static int update(Meta meta) {
        int count = 0;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            for (Meta.AttrKV attrKV : meta.getAttrKVList()) {
                ContentValues vals = new ContentValues();
                vals.put(MetasTable.VALUE, attrKV.getValue());
                count += db.update(MetasTable.TABLE_NAME, vals, MetasTable.ID + " = ? AND " + MetasTable.TID + " = ? AND " + MetasTable.JID + " = ''" + " AND " + MetasTable.KEY + " = ?"
                        , new String[]{meta.getId(), meta.getTid(), attrKV.getKey()}) == -1 ? 0 : 1;
            }
            DBHelper.setTransactionSuccessful();
        } finally {
            DBHelper.endTransaction();
        }
        return count;
    }

    /**
     * Applies the single-meta update to each meta in one transaction; a list CollectionUtils
     * reports as empty returns 0 without opening the database.
     */
    public static int update(List<Meta> metaList) {
        int count = 0;
        if (!CollectionUtils.isEmpty(metaList)) {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            try {
                for (Meta meta : metaList) {
                    for (Meta.AttrKV attrKV : meta.getAttrKVList()) {
                        ContentValues vals = new ContentValues();
                        vals.put(MetasTable.VALUE, attrKV.getValue());
                        count += db.update(MetasTable.TABLE_NAME, vals, MetasTable.ID + " = ? AND " + MetasTable.TID + " = ? AND " + MetasTable.JID + " = ''" + " AND " + MetasTable.KEY + " = ?"
                                , new String[]{meta.getId(), meta.getTid(), attrKV.getKey()}) == -1 ? 0 : 1;
                    }
                }
                DBHelper.setTransactionSuccessful();
            } finally {
                DBHelper.endTransaction();
            }
        }
        return count;
    }

    /**
     * Matches on id and tid only, so the default row and every user's rows for that meta go,
     * across all keys.
     */
    public static void delete(Meta meta) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            db.delete(MetasTable.TABLE_NAME, MetasTable.ID + " = ? AND " + MetasTable.TID + " = ?", new String[]{meta.getId(), meta.getTid()});
            DBHelper.setTransactionSuccessful();
        } finally {
            DBHelper.endTransaction();
        }
    }

    public static void delete(List<Meta> metaList) {
        if (!CollectionUtils.isEmpty(metaList)) {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            DBHelper.beginTransaction();
            try {
                for (Meta meta : metaList) {
                    db.delete(MetasTable.TABLE_NAME, MetasTable.ID + " = ? AND " + MetasTable.TID + " = ?", new String[]{meta.getId(), meta.getTid()});
                }
                DBHelper.setTransactionSuccessful();
            } finally {
                DBHelper.endTransaction();
            }
        }
    }

    /**
     * Opens no transaction of its own, unlike the other writers.
     */
    public static void deleteByJid(String jid) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        db.delete(MetasTable.TABLE_NAME, MetasTable.JID + " = ?", new String[]{jid});
    }

    /**
     * Maps meta id to Meta using rows with an empty tid, for both the user's jid and the defaults.
     * Ordering by id, key, jid DESC puts a non-empty user jid before the empty default for the
     * same id and key, and hasAttrKV then skips the later default. Example: rows (a, color, user,
     * red) and (a, color, empty, blue) give meta a with color = red. Empty values are kept here.
     */
    public static Map<String, Meta> getSystemMetaMap(String jid) {
        Map<String, Meta> metaMap = new HashMap<String, Meta>();
        jid = GzbIdUtils.generateUserJid(jid, GzbConversationType.PRIVATE);
        String[] selectColumn = new String[]{ MetasTable.ID, MetasTable.KEY, MetasTable.VALUE};
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            cursor = db.query(MetasTable.TABLE_NAME, selectColumn
                    , MetasTable.TID + " = '' AND (" + MetasTable.JID + " = ? OR " + MetasTable.JID + " = '')"
                    , new String[]{jid}
                    , null, null, MetasTable.ID + ", " + MetasTable.KEY+ ", "+MetasTable.JID+" DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex(MetasTable.ID));
                    String key = cursor.getString(cursor.getColumnIndex(MetasTable.KEY));
                    String value = cursor.getString(cursor.getColumnIndex(MetasTable.VALUE));
                    Meta meta = metaMap.get(id);
                    if (meta == null) {
                        meta = new Meta(id);
                        meta.addAttr(key, value);
                        metaMap.put(id, meta);
                    } else {
                        if (!meta.hasAttrKV(key)) {
                            meta.addAttr(key, value);
                        }
                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return metaMap;
    }

    /**
     * 获取相对应tid的原信息
     * @param tid 企业id
     * @param jid 用户的jid
     */
    public static Map<String, Meta> getPersonalMetaMapWithCorp(String tid, String jid) {
        // Uses the same user-first merge, limited to tid. Rows with an empty or null value are
        // skipped before merging, so an empty user value falls back to the default. Example: (a,
        // title, user, empty) and (a, title, empty jid, Staff) give title = Staff.
        Map<String, Meta> metaMap = new HashMap<String, Meta>();
        jid = GzbIdUtils.generateUserJid(jid, GzbConversationType.PRIVATE);
        String[] selectColumn = new String[]{ MetasTable.ID, MetasTable.KEY, MetasTable.VALUE};
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            cursor = db.query(MetasTable.TABLE_NAME, selectColumn
                    , MetasTable.TID + " = ? AND (" + MetasTable.JID + " = ? OR " + MetasTable.JID + " = '')"
                    , new String[]{tid, jid}
                    , null, null, MetasTable.ID + ", " + MetasTable.KEY + ", "+MetasTable.JID+" DESC, "+MetasTable.TID+" DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex(MetasTable.ID));
                    String key = cursor.getString(cursor.getColumnIndex(MetasTable.KEY));
                    String value = cursor.getString(cursor.getColumnIndex(MetasTable.VALUE));
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }
                    Meta meta = metaMap.get(id);
                    if (meta == null) {
                        meta = new Meta(id);
                        meta.addAttr(key, value);
                        metaMap.put(id, meta);
                    } else {
                        if (!meta.hasAttrKV(key)) {
                            meta.addAttr(key, value);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return metaMap;
    }

    /**
     * Applies the same merge and empty-value skipping to the single id itemId; returns null when
     * no matching row has a non-empty value.
     */
    public static Meta getPersonalMetaMapWithCorp(String tid, String jid, String itemId) {
        Meta meta = null;
        jid = GzbIdUtils.generateUserJid(jid, GzbConversationType.PRIVATE);
        String[] selectColumn = new String[]{ MetasTable.KEY, MetasTable.VALUE};
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBHelper.getWritableDatabase();
            cursor = db.query(MetasTable.TABLE_NAME, selectColumn
                    , MetasTable.TID + " = ? AND (" + MetasTable.JID + " = ? OR " + MetasTable.JID + " = '') AND "+ MetasTable.ID+" = ?"
                    , new String[]{tid, jid, itemId}
                    , null, null, MetasTable.ID + ", " + MetasTable.KEY+ ", "+MetasTable.JID+" DESC, "+MetasTable.TID+" DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(cursor.getColumnIndex(MetasTable.KEY));
                    String value = cursor.getString(cursor.getColumnIndex(MetasTable.VALUE));
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }
                    if (meta == null) {
                        meta = new Meta(itemId);
                        meta.addAttr(key, value);
                    } else {
                        if (!meta.hasAttrKV(key)) {
                            meta.addAttr(key, value);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return meta;
    }
}
