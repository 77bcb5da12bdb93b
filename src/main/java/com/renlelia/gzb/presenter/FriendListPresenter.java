/*
 * Loads the friend list on a worker thread when an Activity attaches and again after each
 * friends-table change, cancelling the previous load before starting the next. Each load posts a
 * sticky FriendListEvent on the default EventBus, so a subscriber that registers later still gets
 * the last list. A null result from the friends module is posted as an empty list. Detaching
 * unregisters the table watcher.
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

import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.friends.FriendsTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 好友列表：监听好友表的变化，在后台重新加载好友并发送 {@link FriendListEvent}。
 */
public class FriendListPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver {

    private Context context;

    private LoadFriendsTask loadTask;

    private ForceLoadContentObserver observer;

    @Override
    public void attachView(@Nullable Object view) {
        this.onAttach((Activity) view);
    }

    @Override
    public void detachView(@Nullable Object view) {
        this.onDetach((Activity) view);
    }

    public static class FriendListEvent {
        @NonNull
        public List<Vcard> friends;
    }

    public FriendListPresenter(Context context) {
        super(context, FriendListPresenter.class.getSimpleName());
        // The application context is stored and used to build the observer.
        this.context = context.getApplicationContext();
        List<Uri> uris = new ArrayList<>();
        uris.add(FriendsTable.CONTENT_URI);
        observer = new ForceLoadContentObserver(this.context, this, uris);
    }

    public void onAttach(@Nullable Activity activity) {
        super.attachView(activity);
        observer.registerObserver();
        restartLoad();
    }

    public void onDetach(@Nullable Activity activity) {
        super.detachView(activity);
        observer.unregisterObserver();
    }

    @MainThread
    @UiThread
    @WorkerThread
    void restartLoad() {
        // Cancelling first leaves only the newest load referenced, so a burst of changes restarts
        // the load each time.
        cancelLoad();
        loadTask = new LoadFriendsTask();
        runOnWorkerThread(loadTask);
    }

    void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel();
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        restartLoad();
    }

    private static class LoadFriendsTask extends TaskRunnable {
        /**
         * The static task has no presenter reference, so it uses the default bus.
         */
        protected org.greenrobot.eventbus.EventBus getEventBus() {
            return org.greenrobot.eventbus.EventBus.getDefault();
        }

        @Override
        protected void doRun() {
            FriendListEvent event = new FriendListEvent();
            event.friends = GzbIMClient.getInstance().friendsModule().getFriends();
            // A null result is replaced with an empty list so the NonNull field holds.
            if (event.friends == null) {
                event.friends = Collections.emptyList();
            }
            getEventBus().postSticky(event);
        }
    }
}
