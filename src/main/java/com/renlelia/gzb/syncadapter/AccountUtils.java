package com.renlelia.gzb.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.syvitec.sdk.utils.log.Logger;

/**
 * The app's sync account, used to keep the push service alive: while sync is on, the system
 * syncs the account now and then, and each sync (SyncAdapter) starts the push service again if it
 * is gone. The account has no data; it only gives the system a reason to wake the app.
 * <p>
 * The manifest declares AuthenticatorService (action android.accounts.AccountAuthenticator, meta
 * android.accounts.AccountAuthenticator pointing at an authenticator xml with the account type
 * below), SyncService (action android.content.SyncAdapter, meta android.content.SyncAdapter with
 * the authority below) and SyncProvider under that authority.
 */
public final class AccountUtils {

    private static final String TAG = "AccountUtils";

    /**
     * Seconds between periodic syncs.
     */
    private static final long SYNC_PERIOD_SECONDS = 30 * 60;

    private AccountUtils() {
    }

    /**
     * The account type: the package name with ".sync".
     */
    public static String getAccountType(Context context) {
        return context.getPackageName() + ".sync";
    }

    /**
     * The authority the account syncs: the package name with ".syncprovider".
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".syncprovider";
    }

    public static Account getAccount(Context context) {
        return new Account(context.getPackageName(), getAccountType(context));
    }

    /**
     * Adds the account when it is missing and turns on its automatic and periodic sync.
     */
    public static void enableSync(Context context) {
        try {
            Account account = getAccount(context);
            AccountManager manager = AccountManager.get(context);
            if (!hasAccount(manager, account)) {
                manager.addAccountExplicitly(account, null, null);
            }
            String authority = getAuthority(context);
            ContentResolver.setIsSyncable(account, authority, 1);
            ContentResolver.setSyncAutomatically(account, authority, true);
            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, SYNC_PERIOD_SECONDS);
        } catch (RuntimeException e) {
            // Adding accounts is not allowed everywhere (for example without the authenticator
            // declared); the app then runs without this keep-alive.
            Logger.w(TAG, "enableSync failed: " + e);
        }
    }

    /**
     * Turns the account's sync off; the account itself stays.
     */
    public static void disableSync(Context context) {
        try {
            Account account = getAccount(context);
            String authority = getAuthority(context);
            ContentResolver.removePeriodicSync(account, authority, Bundle.EMPTY);
            ContentResolver.setSyncAutomatically(account, authority, false);
            ContentResolver.cancelSync(account, authority);
        } catch (RuntimeException e) {
            Logger.w(TAG, "disableSync failed: " + e);
        }
    }

    private static boolean hasAccount(AccountManager manager, Account account) {
        for (Account existing : manager.getAccountsByType(account.type)) {
            if (existing.equals(account)) {
                return true;
            }
        }
        return false;
    }
}
