/*
 * Fetches a chat room by id on a worker thread for the @-mention picker and posts it as a
 * ChatRoomLoadedEvent on the event bus passed to create. Each loadChatRoom call cancels the
 * previous load, so only the latest request is meant to report.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.renlelia.gzb.ui.activity.SelectPeopleForAtActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择@对象的ActivityPresenter
 */
public class SelectPeopleForAtPresenter extends BasePresenter<SelectPeopleForAtActivity> {
    private TaskRunnable loadTask;

    private SelectPeopleForAtPresenter(Context context, EventBus eventBus) {
        super(context, "SelectPeopleForAtPresenter", eventBus);
    }

    public static SelectPeopleForAtPresenter create(Context context, EventBus eventBus) {
        return new SelectPeopleForAtPresenter(context, eventBus);
    }

    public void loadChatRoom(final GzbId gzbId) {
        cancelLoad();

        loadTask = new TaskRunnable() {
            @Override
            protected void doRun() {
                fetchChatRoom(gzbId);
            }
        };
        runOnWorkerThread(loadTask);
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
    }

    public static class ChatRoomLoadedEvent {
        public ChatRoom chatRoom;
    }

    @WorkerThread
    private void fetchChatRoom(GzbId gzbId) {
        // The room is posted exactly as the SDK returns it, without a null check, so subscribers
        // must handle a missing room.
        ChatRoom chatRoom = GzbIMClient.getInstance().chatRoomModule().getChatRoomById(gzbId);

        ChatRoomLoadedEvent event = new ChatRoomLoadedEvent();
        event.chatRoom = chatRoom;

        getAttachedEventBus().post(event);
    }
}
