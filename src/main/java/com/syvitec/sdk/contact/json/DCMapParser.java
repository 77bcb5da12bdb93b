/*
 * Streams a JSON file whose only expected key is "departments", an array of department-to-member
 * maps, and writes every member into the dcmap and vcards tables. parse reads maps in groups of 50
 * and hands each group to insertDCMapIntoDataBase. That method clears a department's dcmap rows
 * and then builds multi-row INSERT statements, which it runs every 451 rows and once more at the
 * end. The whole file is written inside one DBHelper transaction that is marked successful only
 * after the closing brace has been read. The input file is deleted whether or not parsing
 * succeeds.
 */
package com.syvitec.sdk.contact.json;

import android.content.Context;

import com.alibaba.fastjson.JSONReader;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DCMapParser extends JSONFileParser {
    private static final String TAG = DCMapParser.class.getSimpleName();
    private static final String ORGANALY_TAG = "OrgAnaly_DCMap_" + TAG;
    private static DCMapParser mInstance = null;
    private Context mContext;

    /**
     * Lazily creates the shared instance; only the context passed on the first call is kept, and
     * later contexts are ignored.
     */
    public static DCMapParser getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DCMapParser.class) {
                if (mInstance == null) {
                    mInstance = new DCMapParser(context);
                }
            }
        }
        return mInstance;
    }

    public DCMapParser(Context context) {
        mContext = context;
    }

    @Override
    public boolean parse(File file) {
        List<JSONDCMap> mapList = new ArrayList<JSONDCMap>();
        // Domain appended to member jids that have no "@" part.
        String domain = GzbIMClient.getInstance().getDomain();
        long startTime = System.currentTimeMillis();
        JSONReader reader = null;
        boolean success = false;
        // One transaction covers every batch, so a failure partway through ends it without
        // setTransactionSuccessful having been called for any of this file's rows.
        DBHelper.beginTransaction();
        try {
            reader = new JSONReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            reader.startObject();
            while (reader.hasNext()) {
                String key = (String) reader.readObject();
                // Any other key stops the key loop; maps already written remain in the same
                // transaction.
                if (key.equals("departments")) {
                    reader.startArray();
                    while (reader.hasNext()) {
                        JSONDCMap dcMap = reader.readObject(JSONDCMap.class);
                        mapList.add(dcMap);
                        // Maps reach the database in groups of 50 so the list never holds the
                        // whole array; for example, 120 maps give calls with 50 and 50, then 20
                        // after the loop.
                        if (mapList.size() >= 50) {
                            insertDCMapIntoDataBase(mapList, domain);
                            mapList.clear();
                        }
                    }
                    if (!mapList.isEmpty()) {
                        insertDCMapIntoDataBase(mapList, domain);
                    }
                    reader.endArray();
                } else {
                    Logger.e(TAG, "unknow key: " + key);
                    break;
                }
            }
            reader.endObject();
            DBHelper.setTransactionSuccessful();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e){
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (reader != null) {
                reader.close();
            }
            // The JSON file is removed in every outcome, including failure, so it cannot be parsed
            // a second time from here.
            if (file != null) {
                file.delete();
            }
            DBHelper.endTransaction();
        }
        long endTime = System.currentTimeMillis();
        Logger.d(ORGANALY_TAG, "parse DCMap file, spend: " + (endTime - startTime) + "ms");
        // Returns false after an exception and rollback, so callers can tell success from
        // failure.
        return success;
    }

    /**
     * Rows for every member are accumulated into two parallel multi-row INSERT strings, one for
     * dcmap and one for vcards, which always hold the same number of rows and are executed
     * together.
     */
    private void insertDCMapIntoDataBase(List<JSONDCMap> mapList, String domain) {
        if (mapList.isEmpty()) {
            return;
        }

        String insert_map_sql = "INSERT INTO dcmap(" +
                "tid," +
                "gid," +
                "jid," +
                "sortnum" +
                ") VALUES ";
        String insert_vcard_sql = "INSERT INTO vcards(" +
                "jid," +
                "nickname" +
                ") VALUES";
        StringBuilder sb_map = new StringBuilder(insert_map_sql);
        StringBuilder sb_vcard = new StringBuilder(insert_vcard_sql);
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        int countPerTime = 0;
        for (JSONDCMap dcMap : mapList) {
            List<JSONDCMap.JSONMember> members = dcMap.getMembers();
            // Each department's existing dcmap rows are deleted by gid before its members are
            // added, so a department listed with no members ends up with no rows.
            db.execSQL("DELETE FROM dcmap WHERE gid = '" + dcMap.getId() + "'");
            if (members == null || members.isEmpty()) {
                continue;
            }
            for (JSONDCMap.JSONMember member : members) {
                String jid = member.getJid();
                if (!jid.contains("@")) {
                    jid += "@" + domain;
                }
                // The getters trim the values and double single quotes, so the values can sit
                // inside these quoted SQL literals.
                sb_map.append("('" + dcMap.getTid() + "'," + "'" + dcMap.getId() + "'," +
                        "'" + jid + "'," + "'" + member.getOrder() + "')").append(",");

                sb_vcard.append("('" + jid + "',"
                        + "'" + member.getName() + "')").append(",");
                // write the collected rows out in batches
                if (countPerTime < 450) {
                    ++countPerTime;
                    continue;
                }
                // The trailing comma after the last tuple is removed before executing. Tracing the
                // counter: rows 1 to 450 only raise countPerTime to 450, and row 451 fails the
                // check, so a batch of 451 rows is flushed and the counter reset.
                sb_map.deleteCharAt(sb_map.lastIndexOf(","));
                db.execSQL(sb_map.toString());
                sb_map = new StringBuilder(insert_map_sql);

                sb_vcard.deleteCharAt(sb_vcard.lastIndexOf(","));
                db.execSQL(sb_vcard.toString());
                sb_vcard = new StringBuilder(insert_vcard_sql);
                countPerTime = 0;
            }

        }

        // countPerTime is nonzero exactly when rows were appended since the last flush; if no map
        // has members, it stays 0 and only the deletes run.
        if (countPerTime > 0) {
            sb_map.deleteCharAt(sb_map.lastIndexOf(","));
            db.execSQL(sb_map.toString());

            sb_vcard.deleteCharAt(sb_vcard.lastIndexOf(","));
            db.execSQL(sb_vcard.toString());
        }
    }

    @Override
    public String getTag() {
        return ORGANALY_TAG;
    }

}
