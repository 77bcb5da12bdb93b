/*
 * Loads the public accounts of one tenement and reloads them each time the public-account table
 * changes. The observer is built once in the constructor, registered on attach and unregistered on
 * detach. Each load cancels the previous task, then posts a PublicAccountsEvent on the default
 * EventBus.
 */
package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.syvitec.sdk.dba.publicaccount.PublicAccountTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PublicAccountListPresenter extends BasePresenter
        implements ForceLoadContentObserver.IObserver {
    private LoadPublicAccountsTask accountTask;
    /**
     * Application context, so the observer does not hold on to the activity.
     */
    private Context appContext;

    public static class PublicAccountsEvent {
        @NonNull
        public List<PublicAccount> accounts;
    }

    private ForceLoadContentObserver observer;
    private Activity activity;
    private String tenementId;

    @Override
    public void attachView(@Nullable Object view) {
        startObserving((Activity)view);
    }

    @Override
    public void detachView(@Nullable Object view) {
        stopObserving((Activity)view);
    }

    public PublicAccountListPresenter(Context context, String tenementId) {
        super(context, "PublicAccountListPresenter");
        this.appContext = context.getApplicationContext();
        this.tenementId = tenementId;
        List<Uri> uris = new ArrayList<>();
        uris.add(PublicAccountTable.CONTENT_URI);
        observer = new ForceLoadContentObserver(appContext, this, uris);
    }

    /**
     * Attaching both registers for table changes and starts an initial load, so the screen gets a
     * list without waiting for a change.
     */
    public void startObserving(@Nullable Activity activity) {
        super.attachView(activity);
        this.activity = activity;
        observer.registerObserver();

        loadAccounts(tenementId);
    }

    public void stopObserving(@Nullable Activity ref) {
        super.detachView(ref);
        if (observer != null) {
            observer.unregisterObserver();
        }
        cancelLoad();
    }

    @MainThread
    @UiThread
    @WorkerThread
    void loadAccounts(String tenementId) {
        // Only the latest load is meant to report. A cancelled task stays referenced until it is
        // replaced.
        cancelLoad();

        accountTask = new LoadPublicAccountsTask(activity, tenementId);
        runOnWorkerThread(accountTask);
    }

    void cancelLoad() {
        if (accountTask != null) {
            accountTask.cancel();
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        String msg = "接收到公众账号(publicAccount)数据库变化的通知: " + "uri = " + uri;
        Logger.d("PublicAccountListPresenter", msg);
        loadAccounts(tenementId);
    }

    private static class LoadPublicAccountsTask extends TaskRunnable {
        private Context context;
        private String tenementId;

        public LoadPublicAccountsTask(Context context, String tenementId) {
            this.context = context;
            this.tenementId = tenementId;
        }

        /**
         * Uses EventBus.getDefault(), not the presenter's attached bus, because the static task
         * holds no presenter reference.
         */
        protected EventBus getEventBus() {
            return EventBus.getDefault();
        }

        @Override
        protected void doRun() {
            PublicAccountsEvent event = new PublicAccountsEvent();
            event.accounts = GzbIMClient.getInstance().publicAccountModule().getPublicAccountsByTid(tenementId);
            // A null from the SDK becomes an empty list, so the @NonNull accounts field holds for
            // subscribers.
            if (event.accounts == null)
                event.accounts = Collections.emptyList();

            getEventBus().post(event);
        }
    }
}
