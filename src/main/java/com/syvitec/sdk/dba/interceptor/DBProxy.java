/*
 * Process-wide entry point that builds one chain of 21 table interceptors and forwards each
 * provider call to its head. Data calls catch any exception, log it and return null or 0, so
 * callers see a failure the same way as an unmatched URI. Schema creation and upgrade run the
 * whole chain inside a single database transaction. init must run before the first getInstance,
 * because building the chain reads the stored application context.
 */
package com.syvitec.sdk.dba.interceptor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.syvitec.sdk.dba.calllogs.CallLogsDBProxy;
import com.syvitec.sdk.dba.chatmessage.MessageDBProxy;
import com.syvitec.sdk.dba.chatroom.ChatRoomDBProxy;
import com.syvitec.sdk.dba.conference.ConferencesDBProxy;
import com.syvitec.sdk.dba.conversation.ConversationDBProxy;
import com.syvitec.sdk.dba.emotion.EmotionFavoritesDBProxy;
import com.syvitec.sdk.dba.friends.FriendDBProxy;
import com.syvitec.sdk.dba.lang.LanguageDBProxy;
import com.syvitec.sdk.dba.localcontact.LocalContactDBProxy;
import com.syvitec.sdk.dba.organization.ContactExtsDBProxy;
import com.syvitec.sdk.dba.organization.DCMapsDBProxy;
import com.syvitec.sdk.dba.organization.DepartmentsDBProxy;
import com.syvitec.sdk.dba.organization.MetaxDBProxy;
import com.syvitec.sdk.dba.organization.OrgUpdateListDBProxy;
import com.syvitec.sdk.dba.organization.PositionsDBProxy;
import com.syvitec.sdk.dba.organization.TenementsDBProxy;
import com.syvitec.sdk.dba.organization.VcardDBProxy;
import com.syvitec.sdk.dba.portal.PortalDBProxy;
import com.syvitec.sdk.dba.publicaccount.PublicAccountDBProxy;
import com.syvitec.sdk.dba.topcontact.TopContactDBProxy;
import com.syvitec.sdk.dba.webapps.WebAppsDBProxy;
import com.syvitec.sdk.utils.log.Logger;

import net.sqlcipher.database.SQLiteDatabase;

public class DBProxy {

    private static final String TAG = "DBProxy";

    /**
     * Volatile, and read without the lock on the fast path of getInstance.
     */
    private static volatile DBProxy sInstance;

    private static Context sAppContext;

    /**
     * Lets only the first init store a context; later calls are ignored, even when they pass a
     * different context.
     */
    private static Boolean sIsAlreadyInit = false;

    /**
     * Head of the interceptor chain; null until onConfig runs.
     */
    private IDBProxyInterceptor mChain;


    /**
     * Creates the instance once and builds its chain through onConfig inside the lock; later calls
     * return the same object.
     */
    public static final DBProxy getInstance() {
        if (sInstance == null) {
            synchronized (DBProxy.class) {
                if (sInstance == null) {
                    sInstance = new DBProxy();

                    // Runs with whatever sAppContext holds at this moment; if getInstance comes
                    // before init, that is null and each interceptor receives a null context.
                    sInstance.onConfig();
                }
            }
        }

        return sInstance;
    }

    /**
     * Stores the application context before building the singleton, so that onConfig sees it.
     */
    public static void init(Context context) {
        if (!sIsAlreadyInit) {
            sAppContext = context.getApplicationContext();
            sIsAlreadyInit = true;

            getInstance();
        }
    }

    private void onConfig() {
        final Context appContext = DBProxy.sAppContext;

        MessageDBProxy messageDBProxy = new MessageDBProxy(appContext);
        ConversationDBProxy conversationDBProxy = new ConversationDBProxy(appContext);
        ChatRoomDBProxy chatRoomDBProxy = new ChatRoomDBProxy(appContext);
        VcardDBProxy vcardDBProxy = new VcardDBProxy(appContext);
        CallLogsDBProxy callLogsDBProxy = new CallLogsDBProxy(appContext);
        ConferencesDBProxy conferencesDBProxy = new ConferencesDBProxy(appContext);
        FriendDBProxy friendDBProxy = new FriendDBProxy(appContext);
        LocalContactDBProxy localContactDBProxy = new LocalContactDBProxy(appContext);
        WebAppsDBProxy webAppsDBProxy = new WebAppsDBProxy(appContext);
        TopContactDBProxy topContactDBProxy = new TopContactDBProxy(appContext);
        PortalDBProxy portalDBProxy = new PortalDBProxy(appContext);
        EmotionFavoritesDBProxy emotionFavoritesDBProxy = new EmotionFavoritesDBProxy(appContext);
        LanguageDBProxy languageDBProxy = new LanguageDBProxy(appContext);
        // The order of links is the routing priority: a URI accepted by two interceptors is served
        // by the earlier one, and create and upgrade callbacks also run in this order.
        mChain = messageDBProxy;
        // Each setNext returns its argument, so this expression appends links one after another
        // rather than replacing the head's successor.
        mChain.setNext(conversationDBProxy)
                .setNext(chatRoomDBProxy)
                .setNext(vcardDBProxy)
                .setNext(callLogsDBProxy)
                .setNext(conferencesDBProxy)
                .setNext(friendDBProxy)
                .setNext(localContactDBProxy)
                .setNext(new PublicAccountDBProxy(appContext))
                .setNext(webAppsDBProxy)
                .setNext(new TenementsDBProxy(appContext))
                .setNext(new DepartmentsDBProxy(appContext))
                .setNext(new DCMapsDBProxy(appContext))
                .setNext(new ContactExtsDBProxy(appContext))
                .setNext(new PositionsDBProxy(appContext))
                .setNext(new MetaxDBProxy(appContext))
                .setNext(new OrgUpdateListDBProxy(appContext))
                .setNext(topContactDBProxy)
                .setNext(portalDBProxy)
                .setNext(emotionFavoritesDBProxy)
                .setNext(languageDBProxy);
    }

    @Nullable
    public String getType(Uri uri) {
        try {
            return mChain.getType(uri);
        } catch (Exception e) {
            Logger.e(TAG, "#getType", e);
        }

        return null;
    }

    @Nullable
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return mChain.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Logger.e(TAG, "#query", e);
        }

        return null;
    }

    @Nullable
    public Uri insert(Uri uri, ContentValues values) {
        try {
            return mChain.insert(uri, values);
        } catch (Exception e) {
            Logger.e(TAG, "#insert", e);
        }

        return null;
    }

    /**
     * A result of 0 can mean an unclaimed URI, an exception, or a real count of zero.
     */
    public int bulkInsert(Uri uri, ContentValues[] values) {
        try {
            return mChain.bulkInsert(uri, values);
        } catch (Exception e) {
            Logger.e(TAG, "#bulkInsert", e);
        }

        return 0;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return mChain.delete(uri, selection, selectionArgs);
        } catch (Exception e) {
            Logger.e(TAG, "#delete", e);
        }

        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            return mChain.update(uri, values, selection, selectionArgs);
        } catch (Exception e) {
            Logger.e(TAG, "#update", e);
        }

        return 0;
    }

    /**
     * All links create their tables in one transaction. An exception skips
     * setTransactionSuccessful, so endTransaction rolls back every link's work, and the error is
     * only logged, leaving the database without those tables.
     */
    public void onCreateDatabase(SQLiteDatabase database) {
        database.beginTransaction();

        try {
            mChain.onCreateDatabase(database);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#onCreateDatabase", e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Uses the same single transaction as creation, but a failure is rethrown wrapped in a
     * RuntimeException after the rollback. The caller therefore sees the upgrade fail instead of
     * continuing with a partly changed schema.
     */
    public void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.beginTransaction();

        try {
            mChain.onUpgradeDatabase(database, oldVersion, newVersion);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "#onUpgradeDatabase", e);

            throw new RuntimeException(e);
        } finally {
            database.endTransaction();
        }
    }
}
