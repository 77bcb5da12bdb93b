/*
 * Imports a tenant's department list from a JSON file and rebuilds the department table from it.
 * parse streams the "tenementId" and "departments" keys, collects departments by ID, and inserts
 * each one into a JSONDepartmentTree whose sorted order sets every department's sortnum. In one
 * transaction it then replaces the tenant's rows in the orgUpdateList staging table. It finishes
 * by queuing four tasks through ExecutorHelper.executeSerial. In turn they copy the staging rows
 * into department, update top department names, delete invalid and empty dcmap entries, and update
 * the versions of empty departments.
 */
package com.syvitec.sdk.contact.json;

import android.content.Context;

import com.alibaba.fastjson.JSONReader;
import com.syvitec.sdk.contact.JSONDepartmentTree;
import com.syvitec.sdk.contact.JSONDepartmentTree.NodeInfo;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.DCMapsHelper;
import com.syvitec.sdk.dba.organization.DepartmentsHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class DepartmentParser extends JSONFileParser {
    private static final String TAG = DepartmentParser.class.getSimpleName();
    private static final String ORGANALY_TAG = "OrgAnaly_DList_" + TAG;
    private static DepartmentParser mInstance = null;
    private Context mContext;
    /**
     * Tenant of the most recent parse. Because it is a field on a shared instance, it keeps its
     * value between calls, so a file without "tenementId" reuses the previous tenant, or "" before
     * any.
     */
    private String mTenementId = "";

    /**
     * Lazily creates the shared instance; only the context passed on the first call is kept, and
     * it is later passed to DepartmentsHelper.updateVersions.
     */
    public static DepartmentParser getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DepartmentParser.class) {
                if (mInstance == null) {
                    mInstance = new DepartmentParser(context);
                }
            }
        }
        return mInstance;
    }

    public DepartmentParser(Context context) {
        mContext = context;
    }

    @Override
    public boolean parse(File file) {
        // Keyed by department ID; for a repeated ID the map keeps the last object read.
        Map<String, JSONDepartment> departmentMap = new HashMap<String, JSONDepartment>();
        JSONDepartmentTree departmentTree = new JSONDepartmentTree();

        // Staging insert with seven positional parameters, bound in column order by the loop
        // below.
        String insert_sql = "insert into orgUpdateList("
                + "gid,"
                + "tid,"
                + "pid,"
                + "name,"
                + "sortnum,"
                + "count,"
                + "version) values (?,?,?,?,?,?,?)";
        // Clears the tenant's previous staging rows so that, for this tid, the table holds only
        // this file's departments.
        String delete_sql = "delete from orgUpdateList WHERE " +
                "tid = ?";
        long time = System.currentTimeMillis();
        JSONReader reader = null;
        // Parsing runs outside any transaction; on failure, nothing is written and false is
        // returned.
        try {
            reader = new JSONReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            reader.startObject();
            while (reader.hasNext()) {
                String key = (String) reader.readObject();
                if (key.equals("tenementId")) {
                    mTenementId = reader.readString();
                } else if (key.equals("departments")) {
                    reader.startArray();
                    while (reader.hasNext()) {
                        JSONDepartment department = reader.readObject(JSONDepartment.class);
                        departmentMap.put(department.getID(), department);
                        // The tree receives only ID, parent ID and order, and it later returns the
                        // nodes in its sorted order.
                        departmentTree.insert(new NodeInfo(department.getID(), department.getParentID(), department.getOrder()));
                    }
                    reader.endArray();
                } else {
                    Logger.e(TAG, "unknow key: " + key);
                    // An unexpected key stops the key loop; any departments read before it are
                    // still staged afterwards.
                    break;
                }
            }
            reader.endObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
            return false;
        }finally {
            if (reader != null) {
                reader.close();
            }
            if (file != null) {
                file.delete();
            }
        }
        time = System.currentTimeMillis() - time;
        Logger.d(ORGANALY_TAG, "parse DepartmentList file for [" + mTenementId + "], spend: " + time + "ms");

        // Database writes begin only after the file has been fully read and deleted.
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        List<NodeInfo> sortedDepartments = departmentTree.getSortDepartments();
        long start = System.currentTimeMillis();
        DBHelper.beginTransaction();
        SQLiteStatement sqLiteStatement = db.compileStatement(insert_sql);
        db.execSQL(delete_sql, new String[]{mTenementId});
        // sortnum comes from this counter rather than from the order in the file: the first
        // department in tree order gets 0, the next gets 1, and so on. A tree node with no map
        // entry is skipped without using up a number.
        int order = 0;

        try {
            for (NodeInfo nodeInfo : sortedDepartments) {
                JSONDepartment department = departmentMap.get(nodeInfo.getID());
                if (department != null) {
                    sqLiteStatement.clearBindings();
                    sqLiteStatement.bindString(1, department.getID());
                    sqLiteStatement.bindString(2, mTenementId);
                    sqLiteStatement.bindString(3, department.getParentID());
                    sqLiteStatement.bindString(4, department.getName());
                    sqLiteStatement.bindLong(5, order++);
                    sqLiteStatement.bindLong(6, department.getMemberCount());
                    sqLiteStatement.bindString(7, department.getVersion());
                    sqLiteStatement.executeInsert();
                }
            }
            DBHelper.setTransactionSuccessful();
        } finally {
            if (sqLiteStatement != null) {
                sqLiteStatement.close();
            }

            DBHelper.endTransaction();
        }

        long end = System.currentTimeMillis();
        Logger.d(ORGANALY_TAG, "write data to table [OrgUpdateList], spend: " + (end - start) + "ms");

        // The tenant is copied to a final local because the queued task runs later, and
        // mTenementId may change first if another file is parsed.
        final String tid = mTenementId;
        // These tasks are only queued, so parse returns true before the department table itself is
        // rebuilt.
        ExecutorHelper.executeSerial(new TaskRunnable() {
            @Override
            protected void doRun() {
                long startTime = System.currentTimeMillis();
                departmentPrepare(tid);
                long endTime = System.currentTimeMillis();
                Logger.d(DepartmentParser.ORGANALY_TAG, "departmentPrepare, spend: " + (endTime - startTime) + "ms");
            }
        });

        ExecutorHelper.executeSerial(new TaskRunnable() {
            @Override
            protected void doRun() {
                long startTime = System.currentTimeMillis();
                DepartmentsHelper.updateTopDepartmentName();
                long endTime = System.currentTimeMillis();
                Logger.d(DepartmentParser.ORGANALY_TAG, "updateTopDepartmentName, spend: " + (endTime - startTime) + "ms");
            }
        });

        ExecutorHelper.executeSerial(new TaskRunnable() {
            @Override
            protected void doRun() {
                long startTime = System.currentTimeMillis();
                // Opens the writable database before beginning the transaction, as parse and
                // departmentPrepare also do.
                DBHelper.getWritableDatabase();
                DBHelper.beginTransaction();
                try {
                    // If either delete throws, the error is logged and the transaction ends
                    // without being marked successful.
                    DCMapsHelper.deleteInvalidMap();
                    DCMapsHelper.deleteEmptyMap();
                    DBHelper.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.e(DepartmentParser.TAG, "delete map failed:" + e);
                } finally {
                    DBHelper.endTransaction();
                }
                long endTime = System.currentTimeMillis();
                Logger.d(DepartmentParser.ORGANALY_TAG, "delete DCMap with Empty Department, spend: " + (endTime - startTime) + "ms");
            }
        });

        ExecutorHelper.executeSerial(new TaskRunnable() {
            @Override
            protected void doRun() {
                long startTime = System.currentTimeMillis();

                DBHelper.beginTransaction();
                try {
                    // Empty department IDs are looked up and their versions updated inside one
                    // transaction, with mContext passed through to the helper.
                    List<String> ids = DepartmentsHelper.getEmptyDepartmentIds();
                    DepartmentsHelper.updateVersions(mContext, ids);
                    DBHelper.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.e(DepartmentParser.TAG, "DepartmentsHelper.updateVersions failed:" + e);
                } finally {
                    DBHelper.endTransaction();
                }
                long endTime = System.currentTimeMillis();

                Logger.d(DepartmentParser.ORGANALY_TAG, "update Empty Department Version, spend: " + (endTime - startTime) + "ms");
            }
        });
        // Returns true once the file has been parsed completely.
        return true;
    }

    /**
     * Syncs the department table with one tenant's staging rows in a single transaction; any SQL
     * error is logged, and the transaction ends without being marked successful.
     */
    private void departmentPrepare(String tenementId) {
        long time = System.currentTimeMillis();
        // Each staging row is copied along with the version of the existing department row that
        // has the same id, through the LEFT JOIN; a department new to the table gets NULL there.
        String INSERT_TO_DEPARTMENT_TABLE =
                "INSERT INTO department (" +
                        "id, " +
                        "tid, " +
                        "parentID, " +
                        "name, " +
                        "version, " +
                        "sortnum, " +
                        "count) " +
                        " SELECT " +
                        " t1.gid, " +
                        " t1.tid, " +
                        " t1.pid, " +
                        " t1.name, " +
                        " t2.version, " +
                        " t1.sortnum, " +
                        " t1.count" +
                        " FROM orgUpdateList t1 " +
                        " LEFT JOIN department t2 " +
                        " ON t1.gid = t2.id" +
                        " WHERE t1.tid = ?";

        // Turns those NULL versions into '0'; it has no tid filter, so it also applies to NULL
        // versions belonging to other tenants.
        String UPDATE_DEPARTMENT_TABLE_VERSION = "UPDATE department SET " +
                "version = '0' " +
                " WHERE version IS NULL;";

        // Selects this tenant's departments whose id has no staging row at all, that is,
        // departments that were left out of the latest file.
        String DELETE_DEPARTMENT_TABLE_NULL_ITEM = "DELETE FROM department" +
                " WHERE id IN ( "
                + "SELECT t1.id FROM department t1 "
                + " LEFT JOIN orgUpdateList t2 "
                + "ON t1.id = t2.gid"
                + " WHERE t1.tid = ?"
                + " AND t2.gid IS NULL);";

        SQLiteDatabase sqLiteDatabase = DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            Logger.d(TAG, "update table [department] from [orgUpdateList], tid: " + tenementId);
            // Dropped departments are removed before the insert copies the current list.
            sqLiteDatabase.execSQL(DELETE_DEPARTMENT_TABLE_NULL_ITEM, new Object[]{tenementId});
            sqLiteDatabase.execSQL(INSERT_TO_DEPARTMENT_TABLE, new Object[]{tenementId});
            sqLiteDatabase.execSQL(UPDATE_DEPARTMENT_TABLE_VERSION);
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "departmentPrepare failed:" + e);
        } finally {
            DBHelper.endTransaction();
        }
        long time2 = System.currentTimeMillis();
        Logger.d(ORGANALY_TAG, "departmentPrepare(tid:" + tenementId + "), time exhaust: " + (time2 - time) + "ms");
    }

    @Override
    public String getTag() {
        return ORGANALY_TAG;
    }

}
