/*
 * Keeps a friend-application list current. Attaching an Activity registers a watcher on the
 * friend-apply table and starts a worker task, and each later table change starts the task again.
 * Every start cancels the previous task first, so at most one task is tracked. The task checks all
 * unchecked applications with the friends module, then posts the application list, non-sticky, on
 * the default EventBus. Detaching unregisters the watcher and cancels the task.
 */
package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syvitec.sdk.dba.friends.FriendApplyMessageHelper;
import com.syvitec.sdk.dba.friends.FriendApplyMessageTable;
import com.syvitec.sdk.friends.FriendApplyData;
import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendApplyPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver {

    private Context context;
    private Activity activity;

    public static class FriendApplyListEvent {
        @NonNull
        public List<FriendApplyData> friendApplies;
    }

    private ForceLoadContentObserver observer;

    private CheckFriendApplyTask loadTask;

    public FriendApplyPresenter(Context context, String name) {
        super(context, name);
        // Keeps the application context, which the observer is built with.
        this.context = context.getApplicationContext();
        List<Uri> uris = new ArrayList<>();
        uris.add(FriendApplyMessageTable.CONTENT_URI);
        observer = new ForceLoadContentObserver(this.context, this, uris);
    }

    @Override
    public void attachView(@Nullable Object view) {
        // The view is cast to Activity; any other type throws ClassCastException.
        this.onAttach((Activity) view);
    }

    @Override
    public void detachView(@Nullable Object view) {
        this.onDetach((Activity) view);
    }

    public void onAttach(@Nullable Activity view) {
        super.attachView(view);
        this.activity = view;
        observer.registerObserver();
        startTask();
    }

    public void onDetach(@Nullable Activity view) {
        super.detachView(view);
        if (observer != null)
            observer.unregisterObserver();

        cancelTask();
    }

    private void cancelTask() {
        if (loadTask != null) {
            loadTask.cancel();
        }
    }

    private void startTask() {
        cancelTask();
        loadTask = new CheckFriendApplyTask();
        runOnWorkerThread(loadTask);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        startTask();
    }

    private static class CheckFriendApplyTask extends TaskRunnable {
        @Override
        protected void doRun() {
            // Each unchecked jid becomes a FriendApplyMessage paired with the current user's jid,
            // and the whole list is checked in one call before the applications are read back.
            List<String> jids = FriendApplyMessageHelper.getUnCheckedJidLists();
            List<FriendApplyMessage> friendApplyMessages = new ArrayList<>();
            for (String id : jids) {
                friendApplyMessages.add(new FriendApplyMessage(id, GzbIMClient.getInstance().getCurrentUserJid()));
            }
            GzbIMClient.getInstance().friendsModule().checkFriendApply(friendApplyMessages);

            FriendApplyListEvent event = new FriendApplyListEvent();
            event.friendApplies = GzbIMClient.getInstance().friendsModule().getApplyFriends();
            // A null result becomes an empty list, so the NonNull field holds.
            if (event.friendApplies == null) {
                event.friendApplies = Collections.emptyList();
            }
            // The task is a static class with no presenter reference, so it posts on the default
            // bus.
            org.greenrobot.eventbus.EventBus.getDefault().post(event);

        }
    }

}
