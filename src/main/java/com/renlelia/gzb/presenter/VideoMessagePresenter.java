package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.dba.chatmessage.BaseMessageTable;
import com.syvitec.sdk.dba.chatmessage.VideoMessageTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one video message by id and republishes it whenever the video message table changes.
 */
public class VideoMessagePresenter extends BasePresenter implements ForceLoadContentObserver.IObserver {

    private Context context;
    private ForceLoadContentObserver observer;
    private UriMatcher uriMatcher;
    private LoadVideoMessageTask loadTask;
    private String messageId = "";

    @Override
    public void attachView(@Nullable Object view) {
        onActivityAttached((Activity) view);
    }

    @Override
    public void detachView(@Nullable Object view) {
        onActivityDetached((Activity) view);
    }

    public VideoMessagePresenter(Context context, String messageId) {
        super(context, "VideoPresenter");
        this.context = context.getApplicationContext();
        this.messageId = messageId;
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // This matcher is never consulted; onChange reloads on any notified URI.
        uriMatcher.addURI(BaseMessageTable.CONTENT_URI.getEncodedAuthority(), BaseMessageTable.CONTENT_URI.getEncodedPath().substring(1) + "/unread_num", 1);
        List<Uri> uris = new ArrayList<Uri>(7);
        uris.add(VideoMessageTable.CONTENT_URI);
        observer = new ForceLoadContentObserver(this.context, this, uris);
    }

    public void onActivityAttached(@Nullable Activity activity) {
        super.attachView(activity);
        observer.registerObserver();
        // Receiving the video is requested on every attach, on the calling thread.
        GzbIMClient.getInstance().chatMessageModule().receiveVideoMessage(messageId);
    }

    public void onActivityDetached(@Nullable Activity activity) {
        super.detachView(activity);
        // Removes the sticky VideoMessageEvent so a later screen does not receive this message's
        // stale event.
        getEventBus().removeStickyEvent(VideoMessageEvent.class);
        observer.unregisterObserver();
    }

    protected EventBus getEventBus() {
        return EventBus.getDefault();
    }

    public static class VideoMessageEvent {
        @NonNull
        public BaseMessage message;
    }

    @MainThread
    @UiThread
    @WorkerThread
    public void startLoad() {
        Logger.d("VideoPresenter", "------asyncGetVideo!");
        // An earlier load is cancelled so rapid change notifications do not publish out of order.
        cancelLoad();
        loadTask = new LoadVideoMessageTask(messageId);
        runOnWorkerThread(loadTask);
    }

    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel();
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger.d("VideoPresenter", "------接收到视频(VideoMessage)数据库变化的通知: uri = " + uri);
        startLoad();
    }

    /**
     * Static, so the task holds only the message id and not the presenter.
     */
    private static class LoadVideoMessageTask extends TaskRunnable {

        private String messageId = "";

        public LoadVideoMessageTask(String messageId) {
            this.messageId = messageId;
        }

        protected EventBus getEventBus() {
            return EventBus.getDefault();
        }

        @Override
        protected void doRun() {
            VideoMessageEvent event = new VideoMessageEvent();
            // The message may be null if the id is not found; the event is posted regardless.
            event.message = GzbIMClient.getInstance().chatMessageModule().getBaseMessage(messageId);
            getEventBus().post(event);
        }
    }
}
