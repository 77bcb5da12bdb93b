/*
 * Exposes the SDK database as an Android ContentProvider by forwarding each query, insert, bulk
 * insert, update, delete and type lookup to the DBProxy singleton. Setup happens in attachInfo
 * rather than onCreate: super.attachInfo runs onCreate first, then the authority is stored in the
 * static AUTHORITY and DBProxy is initialised, so the forwarding methods depend on that step
 * having completed.
 */
package com.syvitec.sdk.dba;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.syvitec.sdk.dba.interceptor.DBProxy;

import java.util.regex.Pattern;

public class GzbDatabaseProvider extends ContentProvider {

    /**
     * Empty until attachInfo runs; afterwards it holds the manifest authority or the fallback
     * value.
     */
    public static String AUTHORITY = "";
    private static final String TAG = "GzbDatabaseProvider";

    public static final String KEY_LIMIT = "limit";
    /**
     * Accepts one number or two comma-separated numbers with optional spaces, for example "10" or
     * " 20 , 5 ".
     */
    public static final Pattern sLimitPattern = Pattern.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)?");

    public GzbDatabaseProvider() {
        super();
    }

    @Override
    public boolean onCreate() {
        // Returns true with no work, because initialisation is done in attachInfo.
        return true;
    }

    /**
     * 记录 provider 的 authority（为空时使用默认值），并初始化 DBProxy。
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        String tempAuthority = info.authority;
        if (TextUtils.isEmpty(tempAuthority)) {
            AUTHORITY = "com.renlelia.gzb.provider.userdataprovider";
        } else {
            AUTHORITY = tempAuthority;
        }

        // getContext is non-null here because super.attachInfo has already attached the context.
        DBProxy.init(getContext().getApplicationContext());
    }

    @Override
    public String getType(Uri uri) {
        return DBProxy.getInstance().getType(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        return DBProxy.getInstance().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return DBProxy.getInstance().insert(uri, values);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return DBProxy.getInstance().bulkInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return DBProxy.getInstance().update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return DBProxy.getInstance().delete(uri, selection, selectionArgs);
    }

}
