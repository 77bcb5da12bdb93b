package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;

/**
 * Fetches messages for one conversation on a worker thread; the type is an int converted with
 * GzbConversationType.fromInt.
 */
public class ChatFetchPresenter extends BasePresenter {

    private Context context;
    private FetchMessagesTask fetchTask;
    private String chatJid;
    private int conversationType;

    @Override
    public void attachView(@Nullable Object view) {
        onActivityAttached((Activity) view);
    }

    @Override
    public void detachView(@Nullable Object view) {
        onActivityDetached((Activity) view);
    }

    public ChatFetchPresenter(Context context,String chatJid,int conversationType) {
        super(context, "SyncDataPresenter");
        this.context = context.getApplicationContext();
        this.chatJid = chatJid;
        this.conversationType = conversationType;
    }

    public void onActivityAttached(@Nullable Activity activity) {
        super.attachView(activity);
    }

    public void onActivityDetached(@Nullable Activity activity) {
        super.detachView(activity);
    }


    @MainThread
    @UiThread
    @WorkerThread
    public void startFetch() {
        // Cancels a pending fetch first so only one fetch task is outstanding.
        cancelFetch();
        fetchTask = new FetchMessagesTask();
        runOnWorkerThread(fetchTask);
    }

    public void cancelFetch() {
        if (fetchTask != null) {
            fetchTask.cancel();
        }
    }

    class FetchMessagesTask extends TaskRunnable {

        @Override
        protected void doRun() {
            // An empty or null jid makes the task do nothing.
            if (!TextUtils.isEmpty(chatJid))
                GzbIMClient.getInstance().chatMessageModule().fetchMessages(chatJid, GzbConversationType.fromInt(conversationType));
        }
    }
}
