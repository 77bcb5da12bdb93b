/*
 * Stores and reads per-user extension attributes in the contactexts table, keyed by tenant id,
 * user jid and attribute id. Writes come either one at a time or from vcards in batch. The batch
 * path clears a user's rows for each tenant and then re-inserts only the attributes of type 2, all
 * inside one DBHelper transaction. Reads turn a uid into a private-conversation jid through
 * GzbIdUtils. They attach Meta definitions from MetaHelper and, when asked, add empty-valued
 * entries for metas the user has no stored value for.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * desc: table operation of the contactexts table
 */
public class ExtAttrHelper {

    private static ExtAttrHelper sInstance = new ExtAttrHelper();

    public static ExtAttrHelper getInstance() {
        return sInstance;
    }

    private ExtAttrHelper() {

    }

    /**
     * insert a user`s extension attr which in vcard
     *
     * @param tid       tid
     * @param jid       jid
     * @param extattr   extension attr
     * @return  1 for success, 0 for failed
     */
    public static int insert(String tid, String jid, ExtAttr extattr) {
        // The result reflects only the argument check: 1 whenever tid, jid and extattr are all
        // present, since the insert's return value is not examined.
        int ret = 0;
        if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(jid) || extattr == null) { return ret; }

        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("tid", tid);
        values.put("jid", jid);
        values.put("extid", extattr.getId());
        values.put("value", extattr.getValue());
        values.put("showmode", extattr.getShowMode().getValue());
        db.insert("contactexts", null, values);
        ret = 1;

        return ret;
    }

    /**
     * insert contact extension attributes
     *
     * @param vcards    vcard
     */
    public static void batchUpdateWithVcard(List<Vcard> vcards) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        SQLiteStatement deleteStatement = null;
        SQLiteStatement insertStatement = null;

        //delete
        StringBuilder deleteSql = new StringBuilder();
        deleteSql.append("DELETE FROM ").append("contactexts")
                .append(" WHERE ").append("tid").append(" = ?")
                .append(" AND ").append("jid").append(" = ?");
        //insert
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO ").append("contactexts")
                .append("(")
                .append("tid")
                .append(", ").append("jid")
                .append(", ").append("extid")
                .append(", ").append("value")
                .append(", ").append("showmode")
                .append(")")
                .append(" VALUES(?,?,?,?,?)");

        try {
            DBHelper.beginTransaction();
            // Both statements are compiled once and reused for every row; clearBindings runs
            // before each rebind.
            deleteStatement = db.compileStatement(deleteSql.toString());
            insertStatement = db.compileStatement(insertSql.toString());
            for (Vcard vcard : vcards) {
                for (TenementInfo tenementInfo : vcard.getTenementList()) {
                    // For each vcard and each of its tenants, all stored rows for that (tid, jid)
                    // pair are deleted first. A tenant with no type-2 attributes therefore ends up
                    // with no rows. For example, a vcard listing two tenants issues two deletes,
                    // followed by one insert per type-2 attribute.
                    deleteStatement.clearBindings();
                    deleteStatement.bindString(1, tenementInfo.getTid());
                    deleteStatement.bindString(2, vcard.getJid());
                    deleteStatement.executeUpdateDelete();

                    List<ExtAttr> extattrs = tenementInfo.getExtAttrs();
                    for (ExtAttr attrs : extattrs) {
                        // only extension attributes are stored
                        if (attrs.getType() == 2) {
                            insertStatement.clearBindings();
                            insertStatement.bindString(1, tenementInfo.getTid());
                            insertStatement.bindString(2, vcard.getJid());
                            insertStatement.bindString(3, attrs.getId());
                            insertStatement.bindString(4, attrs.getValue());
                            insertStatement.bindString(5, attrs.getShowMode().getValue());
                            insertStatement.executeInsert();
                        }
                    }
                }
            }

            // An exception skips this line, so the batch's deletes and inserts are not marked
            // successful. The statements are closed in finally before the transaction ends.
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (deleteStatement != null) {
                deleteStatement.close();
            }
            if (insertStatement != null) {
                insertStatement.close();
            }
            DBHelper.endTransaction();
        }
    }

    /**
     * delete a user`s extension attrs
     *
     * @param tid
     * @param jid
     */
    public static void delete(String tid, String jid) {
        // Uses the where clause declared below, binding tid and jid in that order.
        DBHelper.getWritableDatabase().delete("contactexts", extswithjid, new String[]{tid, jid});
    }

    /**
     * delete a user`s extension attrs
     *
     * @param tid
     * @param jid
     * @param extid
     */
    public static void delete(String tid, String jid, String extid) {
        // Same as the two-argument delete, narrowed to one attribute id.
        DBHelper.getWritableDatabase().delete("contactexts", extwithextid, new String[]{tid, jid, extid});
    }

    private static final String extswithjid = "tid = ? and jid = ?";

    private static final String extwithextid = "tid = ? and jid = ? and extid = ?";

    /**
     * get ExtAttr of specified user
     *
     * @param tid
     * @param uid
     * @param isReturnAll {@code true} if need to return all meta data, {@code false} if need to return set-meta-data only
     * @return ExtAttr list
     */
    public static List<ExtAttr> getExtAttrs(String tid, String uid, boolean isReturnAll) {
        List<ExtAttr> list = new ArrayList<>();
        // Rows are stored under the jid, so the uid is first converted to a private-conversation
        // jid.
        String jid = GzbIdUtils.generateUserJid(uid, GzbConversationType.PRIVATE);
        Map<String, Meta> metamap = MetaHelper.getPersonalMetaMapWithCorp(tid, uid);
        Cursor cursor = DBHelper.getWritableDatabase().query("contactexts", new String[]{"extid", "value"}, "tid = ? AND jid = ?", new String[]{tid, jid}, null, null, null);
        while (cursor.moveToNext()) {
            String extid = cursor.getString(cursor.getColumnIndex("extid"));
            String value = cursor.getString(cursor.getColumnIndex("value"));
            // Each stored row becomes a type-2 attribute. Its Meta is looked up by extid and is
            // null when metamap has no entry for it.
            ExtAttr extAttr = new ExtAttr(extid, value, 2);
            extAttr.setMeta(metamap.get(extid));
            list.add(extAttr);
        }
        cursor.close();

        //return all data
        if (isReturnAll) {
            // Metas that already have a stored value are removed first, so each id appears only
            // once. For example, metas {a, b, c} with only a stored give a with its value, then b
            // and c with "". b and c follow metamap's key iteration order.
            for (ExtAttr attr : list) {
                metamap.remove(attr.getId());
            }
            // add metas that have no stored value
            for (String key : metamap.keySet()) {
                ExtAttr extAttr = new ExtAttr(key, "", 2);
                extAttr.setMeta(metamap.get(key));
                list.add(extAttr);
            }
        }
        return list;
    }

    /**
     * get ExtAttr of specified user and extattr id
     *
     * @param tid   tid
     * @param uid   uid
     * @param id    extension attr id
     * @return ExtAttr
     */
    public static ExtAttr getExtAttr(String tid, String uid, String id) {
        // Stays null when no row matches. If several rows share the extid, the last one read is
        // returned.
        ExtAttr extAttr = null;
        String jid = GzbIdUtils.generateUserJid(uid, GzbConversationType.PRIVATE);
        Map<String, Meta> metamap = MetaHelper.getPersonalMetaMapWithCorp(tid, uid);
        Cursor cursor = DBHelper.getWritableDatabase().query("contactexts",new String[]{"extid", "value"}, "tid = ? AND jid = ? AND extid = ?", new String[]{tid, jid, id}, null, null, null);
        while (cursor.moveToNext()) {
            String extid = cursor.getString(cursor.getColumnIndex("extid"));
            String value = cursor.getString(cursor.getColumnIndex("value"));
            extAttr = new ExtAttr(extid, value, 2);
            extAttr.setMeta(metamap.get(extid));
        }
        cursor.close();

        return extAttr;
    }
}
