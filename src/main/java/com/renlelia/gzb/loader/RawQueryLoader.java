/*
 * Runs a raw SQL query with selection args on the loader's worker thread and lets a subclass turn
 * the Cursor into the result. After processing, the Cursor is closed unless the subclass returned
 * that same Cursor as the result. In that case closing it falls to onReleaseResources.
 */
package com.renlelia.gzb.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.utils.Preconditions;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * 执行sql查询并在后台处理返回结果
 * 
 * @param <RESULT>
 *            加载返回的内容类型
 */
public abstract class RawQueryLoader<RESULT> extends UriLoader<RESULT> {

	private String mQuerySql;
	private String[] mSelectionArgs;

	public RawQueryLoader(@NonNull Context context, @NonNull Uri[] uris, @NonNull String querySql,
			@Nullable String[] selectionArgs) {
		super(context, uris);
		// Null or empty SQL is rejected here, before any load can run.
		Preconditions.checkNotNull(querySql);
		Preconditions.checkNotEmpty(querySql);
		mQuerySql = querySql;
		mSelectionArgs = selectionArgs;
	}

	@WorkerThread
	protected abstract RESULT processCursorInBackground(Cursor cursor);

	@Override
	public RESULT loadInBackground() {
		Cursor result = DBHelper.getWritableDatabase().rawQuery(mQuerySql, mSelectionArgs);
		RESULT finalResult = null;
		if (result != null) {
			// Calling getCount makes the cursor run the query and fill its window here on the
			// worker thread.
			result.getCount();
			try {
				finalResult = processCursorInBackground(result);
			} catch (Exception e) {
				// A failure while processing is only printed, so the load delivers null.
				e.printStackTrace();
			} finally {
				// the cursor stays open only when it is itself the result
				if ((finalResult == null || !finalResult.equals(result)) && !result.isClosed()) {
					result.close();
				}
			}
		}
		return finalResult;
	}

	public String[] getSelectionArgs() {
		return mSelectionArgs;
	}

	public void setSelectionArgs(String[] selectionArgs) {
		// New args take effect on the next load.
		this.mSelectionArgs = selectionArgs;
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("mQuerySql=");
		writer.println(mQuerySql);
		writer.print(prefix);
		writer.print("mSelectionArgs=");
		writer.println(Arrays.toString(mSelectionArgs));
	}
}
