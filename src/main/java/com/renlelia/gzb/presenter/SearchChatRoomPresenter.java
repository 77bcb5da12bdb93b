/*
 * Lets the chat-room member search screen find members of one chat room. loadChatRoom first
 * fetches the room into a field on a worker thread. Later search calls run a member search against
 * that room and post the sorted, de-duplicated results on the event bus passed to create. Until a
 * room has been loaded, search does nothing.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.LogTime;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.search2.MemberSearchingEngine;
import com.renlelia.gzb.search2.core.KeywordRecognizer;
import com.renlelia.gzb.search2.core.ResultDeduplicator;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.ui.activity.SearchChatRoomMemberActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.LinkedList;
import java.util.List;

public class SearchChatRoomPresenter extends BasePresenter<SearchChatRoomMemberActivity> {

    private ChatRoom chatRoom;
    private TaskRunnable loadTask;
    private TaskRunnable searchTask;

    /**
     * Private, so instances come only from create with an explicit EventBus.
     */
    private SearchChatRoomPresenter(Context context, EventBus eventBus) {
        super(context, "SearchChatRoomPresenter", eventBus);
    }

    public static SearchChatRoomPresenter create(Context context, EventBus eventBus) {
        return new SearchChatRoomPresenter(context, eventBus);
    }

    public static class ChatRoomSearchResultEvent {
        public List<SearchItem> results;
    }

    /**
     * Nothing happens while chatRoom is null; a previous search is cancelled only once a room is
     * loaded. An unrecognized keyword cancels the previous search and posts no event, so the last
     * results stay on screen.
     */
    public void search(final CharSequence keyword) {
        if (chatRoom != null) {
            if (searchTask != null) {
                searchTask.cancel();
                searchTask = null;
            }

            if (KeywordRecognizer.isCategorized(keyword)) {
                searchTask = new TaskRunnable() {
                    @Override
                    protected void doRun() {
                        // A new engine is built for each search from the room loaded at that
                        // moment.
                        MemberSearchingEngine engine = new MemberSearchingEngine(chatRoom);

                        List<SearchCategory> categories = new LinkedList<>();
                        categories.add(SearchCategory.NAME);
                        categories.add(SearchCategory.ENGLISH_NAME);
                        categories.add(SearchCategory.SHORT_PY);
                        categories.add(SearchCategory.FULL_PY);
                        categories.add(SearchCategory.EXTPHONE);
                        categories.add(SearchCategory.PHONE);

                        SearchResultStore resultStore = new SearchResultStore();
                        // The timing covers both the search and the de-duplication, and it is
                        // logged at warning level.
                        long logTime = LogTime.getLogTime();
                        List<SearchItem> list = engine.search(keyword, resultStore).getSortedResults(categories);
                        ResultDeduplicator.create().removeDuplicates(list);
                        Logger.w("SearchChatRoomPresenter", " # search expand time : "+ LogTime.getElapsedMillis(logTime));

                        ChatRoomSearchResultEvent event = new ChatRoomSearchResultEvent();

                        event.results = list;
                        getAttachedEventBus().post(event);
                    }
                };
                runOnWorkerThread(searchTask);
            }
        }
    }

    /**
     * Stores the room in a field but posts no event, so the screen cannot tell when search becomes
     * possible.
     */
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

    @WorkerThread
    private void fetchChatRoom(GzbId gzbId) {
        chatRoom = GzbIMClient.getInstance().chatRoomModule().getChatRoomById(gzbId);
    }
}
