/*
 * Imports a contact file in JSON form into the local encrypted SQLite store. parse streams a
 * top-level object and collects the "departmentIds" array. For each element of the "users" array,
 * insertUserIntoDataBase binds one vcards row plus positions rows and show-mode metadata. All
 * writes share one transaction, marked successful only after the whole object has been read and
 * DepartmentsHelper.updateVersions has run; observers of VcardsTable are then notified with a
 * batch ADD URI. The two compiled statements are fields opened at the start of parse and closed at
 * its end, so insertUserIntoDataBase works only within a parse call.
 */
package com.syvitec.sdk.contact.json;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.DepartmentsHelper;
import com.syvitec.sdk.dba.organization.MetaHelper;
import com.syvitec.sdk.dba.organization.VcardsTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.T9Utils;
import com.syvitec.sdk.utils.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class MainVcardParser extends JSONFileParser {

    private static final String TAG = MainVcardParser.class.getSimpleName();

    private static final String ORGANALY_TAG = "OrgAnaly_MVcard_" + TAG;

    /**
     * Filled lazily by getInstance; the Context of the first caller is the one kept.
     */
    private static MainVcardParser mInstance = null;

    private Context mContext;
    private String mInsertVcardSql = "";
    private String mInsertPositionSql = "";
    /**
     * Compiled anew on each parse and closed in its finally block, so they are never reused across
     * calls.
     */
    private SQLiteStatement mInsertVcardStmt = null;
    private SQLiteStatement mInsertPositionStmt = null;

    public MainVcardParser(Context context) {
        mContext = context;

        // Column order here fixes the bind indexes 1 to 14 in insertUserIntoDataBase; adding a
        // column means adding a placeholder and matching its index there.
        mInsertVcardSql = new StringBuilder()
                .append("INSERT INTO ")
                .append("vcards")
                .append("(")
                .append("jid").append(",")
                .append("nickname").append(",")
                .append("sex").append(",")
                .append("workCell").append(",")
                .append("sipAccount").append(",")
                .append("mobileShow").append(",")
                .append("pinyin").append(",")
                .append("short_pinyin").append(",")
                .append("t9key").append(",")
                .append("avatar_url").append(",")
                .append("english_name").append(",")
                .append("main_version").append(",")
                .append("status").append(",")
                .append("clientEnabled")
                .append(") ")
                .append("VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
                .toString();

        // Five placeholders, bound as tid, jid, orgunit, position and extphone in that order.
        mInsertPositionSql = new StringBuilder()
                .append("INSERT INTO ")
                .append("positions")
                .append("(")
                .append("tid").append(",")
                .append("jid").append(",")
                .append("orgunit").append(",")
                .append("position").append(",")
                .append("extphone")
                .append(") ")
                .append("VALUES(?,?,?,?,?)")
                .toString();
    }

    /**
     * Double-checked creation: later calls return the first instance and ignore their own context
     * argument.
     */
    public static MainVcardParser getInstance(Context context) {
        if (mInstance == null) {
            synchronized (MainVcardParser.class) {
                if (mInstance == null) {
                    mInstance = new MainVcardParser(context);
                }
            }
        }
        return mInstance;
    }

    @Override
    public boolean parse(File file) {
        List<String> departmentIds = new ArrayList<>();
        String domain = GzbIMClient.getInstance().getDomain();
        final SQLiteDatabase db = DBHelper.getWritableDatabase();
        long timeStart = System.currentTimeMillis();
        // Opened before any insert, so a failure anywhere in the file leaves no partial import:
        // without setTransactionSuccessful, the endTransaction call in finally rolls back.
        DBHelper.beginTransaction();
        mInsertVcardStmt = db.compileStatement(mInsertVcardSql);
        mInsertPositionStmt = db.compileStatement(mInsertPositionSql);
        JSONReader jsonReader = null;
        boolean success = false;
        try {
            jsonReader = new JSONReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            jsonReader.startObject();
            while (jsonReader.hasNext()) {
                // Keys may come in any order; department ids are only collected here and applied
                // after all users are inserted.
                String key = (String) jsonReader.readObject();
                Logger.d(TAG, "key: " + key);
                if (key.equals("departmentIds")) {
                    jsonReader.startArray();
                    while (jsonReader.hasNext()) {
                        departmentIds.add((String) jsonReader.readObject());
                    }
                    jsonReader.endArray();

                } else if (key.equals("users")) {
                    jsonReader.startArray();
                    while (jsonReader.hasNext()) {
                        // Users are bound one element at a time, and a null element is skipped
                        // inside insertUserIntoDataBase.
                        JSONMainVCard jsonMainVCard = jsonReader.readObject(JSONMainVCard.class);
                        insertUserIntoDataBase(jsonMainVCard, domain);
                    }
                    jsonReader.endArray();
                } else {
                    Logger.e(TAG, "unknow key: " + key);
                    // Reads and drops the value of an unknown key so the reader is positioned at
                    // the next key.
                    jsonReader.readObject();
                }
            }
            jsonReader.endObject();

            // Runs before the transaction is marked successful, so an exception here also discards
            // the user inserts.
            DepartmentsHelper.updateVersions(mContext, departmentIds);

            DBHelper.setTransactionSuccessful();
            success = true;

            // Reached only after the transaction was marked successful; a failed parse sends no
            // change notification.
            Uri uri = VcardsTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
                    .appendQueryParameter("batch", String.valueOf(true))
                    .build();
            mContext.getContentResolver().notifyChange(uri, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, so the input file is deleted even when its
            // content was rolled back.
            DBHelper.endTransaction();
            if (jsonReader != null) {
                jsonReader.close();
            }
            if (file != null) {
                file.delete();
            }
            if (mInsertVcardStmt != null) {
                mInsertVcardStmt.close();
            }
            if (mInsertPositionStmt != null) {
                mInsertPositionStmt.close();
            }
        }

        long timeEnd = System.currentTimeMillis();
        Logger.d(ORGANALY_TAG, "parse MainVCard file for depart: ["
                + ", " + departmentIds.toString() + "], exhaust: " + (timeEnd - timeStart) + "ms");
        // Returns false after an exception and rollback, so callers can tell success from
        // failure.
        return success;
    }

    /**
     * Writes one user; callers must be inside parse, where both statements are compiled and the
     * transaction is open.
     */
    private void insertUserIntoDataBase(JSONMainVCard user, String domain) {
        if (user == null) {
            return;
        }
        String jid = user.getJid();
        // getJid returns "" rather than null; with domain "corp", a jid of "1001" is stored as
        // "1001@corp", and that same value keys the user's positions rows and metadata.
        if (!jid.contains("@")) {
            // JID不带domain时补全domain
            jid += "@" + domain;
        }
        // Clears the previous user's values before all 14 slots are bound again.
        mInsertVcardStmt.clearBindings();
        mInsertVcardStmt.bindString(1, jid);
        mInsertVcardStmt.bindString(2, user.getName());
        mInsertVcardStmt.bindString(3, user.getGender());
        mInsertVcardStmt.bindString(4, user.getMobile());
        mInsertVcardStmt.bindString(5, user.getSipAccount());
        mInsertVcardStmt.bindString(6, user.getMobileShowMode());
        mInsertVcardStmt.bindString(7, user.getFull_py());
        mInsertVcardStmt.bindString(8, user.getShort_py());
        // Stored as the T9 key of short_py, a comma, then the T9 key of full_py.
        mInsertVcardStmt.bindString(9, T9Utils.convertPinyinToT9Key(user.getShort_py()) + ","
                + T9Utils.convertPinyinToT9Key(user.getFull_py()));
        mInsertVcardStmt.bindString(10, user.getAvatar());
        mInsertVcardStmt.bindString(11, user.getEnglishName());
        mInsertVcardStmt.bindString(12, user.getMainVersion());
        mInsertVcardStmt.bindString(13, user.getStatus());
        // getClientEnabled is unboxed here; the field's default of true stores 1.
        mInsertVcardStmt.bindLong(14, user.getClientEnabled() ? 1 : 0);
        mInsertVcardStmt.executeInsert();

        // 添加职位信息
        List<JSONMainVCard.JSONTenement> tenements = user.getTenements();
        // Each tenement becomes one positions row keyed by its tenant id and the completed jid.
        if (tenements != null && !tenements.isEmpty()) {
            for (JSONMainVCard.JSONTenement tenement : tenements) {
                String tenantId = tenement.getId();
                mInsertPositionStmt.clearBindings();
                mInsertPositionStmt.bindString(1, tenantId);
                mInsertPositionStmt.bindString(2, jid);
                mInsertPositionStmt.bindString(3, tenement.getOrgunit());
                mInsertPositionStmt.bindString(4, tenement.getPosition());
                mInsertPositionStmt.bindString(5, tenement.getExtTel());
                mInsertPositionStmt.executeInsert();

                // 添加职位显示方式
                String positionShowMode = tenement.getPositionShowMode();
                // Metadata is written only for a non-empty show mode; the Meta tag carries the
                // tenant id and a showMode attribute and is stored under the jid.
                if (!TextUtils.isEmpty(positionShowMode)) {
                    Meta factory = new Meta("position");
                    factory.setTid(tenantId);
                    factory.addAttr("showMode", positionShowMode);
                    MetaHelper.insert(jid, factory);
                }

                // 添加分机号码显示方式
                String extTelShowMode = tenement.getExtTelShowMode();
                // Same pattern as the position show mode, with the extTelephone tag.
                if (!TextUtils.isEmpty(extTelShowMode)) {
                    Meta factory = new Meta("extTelephone");
                    factory.setTid(tenantId);
                    factory.addAttr("showMode", extTelShowMode);
                    MetaHelper.insert(jid, factory);
                }

            }
        }
    }

    /**
     * Returns the analysis log tag that parse also uses for its timing line.
     */
    @Override
    public String getTag() {
        return ORGANALY_TAG;
    }

}
