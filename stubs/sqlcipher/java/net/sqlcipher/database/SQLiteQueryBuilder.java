/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteQueryBuilder, part of the JVM
 * stand-in of SQLCipher that works over android.database.sqlite (see SQLiteDatabase).
 */
package net.sqlcipher.database;

/**
 * Builds a SELECT over the tables set with setTables and runs it; the SQL text is made by
 * Android's SQLiteQueryBuilder.
 */
public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder mBuilder =
            new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public net.sqlcipher.Cursor query(SQLiteDatabase db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder) {
        return query(db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    public net.sqlcipher.Cursor query(SQLiteDatabase db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        if (mBuilder.getTables() == null) {
            return null;
        }
        String sql = mBuilder.buildQuery(projectionIn, selection, groupBy, having, sortOrder, limit);
        return db.rawQuery(sql, selectionArgs);
    }
}
