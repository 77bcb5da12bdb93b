package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.dba.publicaccount.PublicAccountTable;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Watches the public-account table and, depending on the action string given at construction,
 * either reloads the subscribed list or reruns the search when that table changes.
 */
public class PublicAccountPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver {
    private final static String TAG = PublicAccountPresenter.class.getSimpleName();
    private Context context;
    private ForceLoadContentObserver observer;
    private SearchAccountsTask searchTask = null;
    private LoadAccountsTask loadTask = null;
    private String action;

    @Override
    public void attachView(@Nullable Object view) {
        onActivityAttached((Activity) view);
    }

    @Override
    public void detachView(@Nullable Object view) {
        onActivityDetached((Activity)view);
    }

    public PublicAccountPresenter(Context context,String action) {
        super(context, TAG);
        // The application context is kept so a presenter that outlives its activity does not hold
        // the activity.
        this.context = context.getApplicationContext();
        this.action = action;

        List<Uri> uris = new ArrayList<Uri>();
        uris.add(PublicAccountTable.CONTENT_URI);
        observer = new ForceLoadContentObserver(this.context, this, uris);
    }

    public void onActivityAttached(@Nullable Activity activity) {
        super.attachView(activity);
        if (observer != null) {
            observer.registerObserver();
        }
    }

    /**
     * Detaching also cancels a running search so its result is not delivered after the view is
     * gone; a running load task is not cancelled here.
     */
    public void onActivityDetached(@Nullable Activity activity) {
        super.detachView(activity);
        if (observer != null) {
            observer.unregisterObserver();
        }
        cancelSearch();
    }

    private void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel();
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Only "subscribe" and "unSubscribe" react to changes; any other action string ignores
        // them, and a null action throws here.
        if (action.equals("subscribe")) {
            reloadAccounts();
        }else if (action.equals("unSubscribe")) {
            startSearch();
        }
    }


    /**
     * Any earlier search is cancelled first, so at most one search task is active per presenter.
     */
    public void startSearch() {
        cancelSearch();
        searchTask = new SearchAccountsTask();
        runOnWorkerThread(searchTask);
    }

    /**
     * The previous load task is cancelled before a new one starts, so only the latest load should
     * publish its list.
     */
    public void reloadAccounts() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        loadTask = new LoadAccountsTask();
        runOnWorkerThread(loadTask);
    }

    private class SearchAccountsTask extends TaskRunnable {
        @Override
        protected void doRun() {
            String filter = "enabled";
            GzbIMClient.getInstance().publicAccountModule().searchPublicAccount(filter, true, new IResult() {

                @Override
                public void onError(Object o) {
                    showSearchError((GzbErrorCode) o);
                }

                @Override
                public void onSuccess(Object o) {
                    deliverSearchResult((List<PublicAccount>) o);
                }

                public void deliverSearchResult(List<PublicAccount> infos) {
                    SearchResultEvent event = new SearchResultEvent();
                    event.accounts = infos;
                    // A null result is swapped for an empty list so subscribers can rely on the
                    // non-null accounts field.
                    if (event.accounts == null) {
                        event.accounts = Collections.emptyList();
                    }
                    getAttachedEventBus().post(event);
                }

                public void showSearchError(GzbErrorCode error) {
                    Logger.i(TAG, "error: " + error);
                    ToastUtils.showToastText(context, context.getString(R.string.do_fail_later_todo), Toast.LENGTH_SHORT);
                }
            });

        }
    }

    private class LoadAccountsTask extends TaskRunnable {
        @Override
        protected void doRun() {
            AccountListEvent event = new AccountListEvent();
            List<PublicAccount> allContacts = GzbIMClient.getInstance().publicAccountModule().getSystemAccountList();
            List<PublicAccount> accounts = GzbIMClient.getInstance().publicAccountModule().getSubscribeAccountList();
            event.accounts =  new LinkedList<>();
            if (allContacts != null && !allContacts.isEmpty()) {
                event.accounts.addAll(allContacts);
            }
            if (accounts != null && !accounts.isEmpty()) {
                event.accounts.addAll(accounts);
            }
            // System and subscribed lists may overlap; passing through a HashSet drops duplicates
            // by the account's equals/hashCode, and loses order, which the sort below restores.
            event.accounts = new LinkedList<>(new HashSet<PublicAccount>(event.accounts));
            Collections.sort(event.accounts);
            Iterator<PublicAccount> accountItr = event.accounts.iterator();
            while (accountItr.hasNext()) {
                PublicAccount account = accountItr.next();
                // Accounts whose bare jid starts with "systemnotify" or "App" are hidden from the
                // list; null entries are kept.
                if (account != null && (GzbJid.getJid(account.getJid()).startsWith("systemnotify") || GzbJid.getJid(account.getJid()).startsWith("App"))) {
                    accountItr.remove();
                }
            }
            getAttachedEventBus().post(event);

        }
    }

    public static class SearchResultEvent {
        @NonNull
        public List<PublicAccount> accounts;
    }

    public static class AccountListEvent {
        @NonNull
        public List<PublicAccount> accounts;
    }

}
