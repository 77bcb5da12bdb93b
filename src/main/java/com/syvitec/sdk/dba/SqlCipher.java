/*
 * Copies whole databases between encrypted and plaintext form using SQLCipher's ATTACH,
 * sqlcipher_export and DETACH statements. export_encryption works on a database the caller passes
 * in, while export_decryption uses the shared DBHelper database. Both return true only when all
 * three statements run without an SQLiteException. Paths and keys pass through escapeSqlLiteral,
 * so a quote inside them stays part of the SQL string literal.
 */
package com.syvitec.sdk.dba;

import android.content.Context;

import com.syvitec.sdk.utils.log.Logger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class SqlCipher {

	private static final String TAG="SqlCipher";
	
	/**
	 * Copies every table of db into file exportPath, keyed with password. Returns false if db is null or
	 * closed, or if any statement throws.
	 */
	public static boolean export_encryption(SQLiteDatabase db,String exportPath,String password) {
		boolean result = false;
		if(db != null && db.isOpen()) {
			try {
				Logger.d(TAG,"attach database");
				// The alias encrypted must match the name given to sqlcipher_export and DETACH.
				db.rawExecSQL("ATTACH DATABASE '"+escapeSqlLiteral(exportPath)+"' AS encrypted KEY '"+escapeSqlLiteral(password)+"';");
				
				Logger.d(TAG,"export");
				db.rawExecSQL("SELECT sqlcipher_export('encrypted');");
				
				Logger.d(TAG,"detach database");
				db.rawExecSQL("DETACH DATABASE encrypted;");
				
				result = true;
			} catch (SQLiteException e) {
				Logger.e(TAG,"#SQLiteException",e);
			}
		}
		
		return result;
	}

	public static boolean export_decryption(Context context, String exportPath) {
		boolean result = false;
		// If DBHelper is not open, this call requests a process restart and returns null, and the
		// method then returns false.
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		if(db != null && db.isOpen()) {
			try {
				Logger.d(TAG,"attach database");
				// An empty KEY attaches the target file unencrypted, so the export writes
				// plaintext.
				db.rawExecSQL("ATTACH DATABASE '"+escapeSqlLiteral(exportPath)+"' AS plaintext KEY '';");
				
				Logger.d(TAG,"export");
				db.rawExecSQL("SELECT sqlcipher_export('plaintext');");
				
				Logger.d(TAG,"detach database");
				db.rawExecSQL("DETACH DATABASE plaintext;");
				result = true;
			} catch (SQLiteException e) {
				Logger.e(TAG,"#SQLiteException",e);
			}
		}
		
		
		return result;
	}

	/** 转义 SQL 字符串字面量中的单引号 */
	private static String escapeSqlLiteral(String value) {
		// Doubles each single quote, for example it's becomes it''s, so the value cannot end the
		// surrounding literal.
		return value == null ? null : value.replace("'", "''");
	}
}
