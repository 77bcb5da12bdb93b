/*
 * Runs keyword searches on a worker thread and reports them as events on the attached event bus.
 * The public entry points cancel the task held in currentTask and schedule a new TaskRunnable.
 * That task sleeps 500 ms, combines one or more search engines, queries them inside a DBHelper
 * transaction, removes duplicates, adds file and sender details to message hits, and posts a
 * result event. Every task first posts a SearchKeywordEvent for its keyword. Exceptions from the
 * query are logged rather than thrown, and the result event is posted anyway with whatever list
 * had been assigned, which is null if the search call itself threw.
 */
package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.BaseMessage.MessageDirection;
import com.syvitec.sdk.chatmessage.BaseMessage.MessageType;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.search.upshot.SearchUpshot;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FileSizeUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.search2.CompositeSearchingEngine;
import com.renlelia.gzb.search2.ContactSearchEngine;
import com.renlelia.gzb.search2.ConversationSearchingEngine;
import com.renlelia.gzb.search2.FriendSearchEngine;
import com.renlelia.gzb.search2.LocalContactSearchEngine;
import com.renlelia.gzb.search2.MessageSearchEngine;
import com.renlelia.gzb.search2.PublicAccountSearchEngine;
import com.renlelia.gzb.search2.RoomSearchingEngine;
import com.renlelia.gzb.search2.core.KeywordRecognizer;
import com.renlelia.gzb.search2.core.ResultDeduplicator;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.search2.core.SearchingEngine;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Presenter bound to an Activity; all output leaves through events on the bus given to the
 * constructor rather than through direct calls on the view.
 */
public class GlobalSearchPresenter extends BasePresenter<Activity> {

    /**
     * Passes a fixed tag string and the event bus to the base class, which getAttachedEventBus
     * later returns for every post.
     */
    public GlobalSearchPresenter(Context context, EventBus eventBus) {
        super(context, "GlobalSearchPresenter", eventBus);
    }

    /**
     * Posted only by the global search task, so subscribers can tell combined contact, room and
     * account results apart from the narrower searches that post SearchResultEvent.
     */
    public static class GlobalSearchResultEvent {
        public CharSequence keyword;
        public List<com.renlelia.gzb.search2.core.SearchItem> results;
    }

    /**
     * Posted by the file, message, conversation and T9 tasks and by searchMessages; results may be
     * null when the search failed.
     */
    public static class SearchResultEvent {
        public CharSequence keyword;
        public List<com.renlelia.gzb.search2.core.SearchItem> results;
    }

    /**
     * Posted by search when the keyword is rejected before any task runs; this class only ever
     * sets KEYWORD_TOO_SHORT.
     */
    public static class SearchFailedEvent {
        public CharSequence keyword;
        public Reason reason;

        public enum Reason {
            KEYWORD_TOO_SHORT,
            UNKNOWN_REASON
        }
    }

    public static class SearchUpshotEvent {
        public List<SearchUpshot> upshots;
    }

    /**
     * Posted on the worker thread at the start of each task, before any database work, so it
     * always arrives ahead of that task's result event.
     */
    public static class SearchKeywordEvent {
        public CharSequence keyword;
    }

    private void postSearchKeyword(String key) {
        SearchKeywordEvent eventKeyword = new SearchKeywordEvent();
        eventKeyword.keyword = key;
        getAttachedEventBus().post(eventKeyword);
    }

    /**
     * Most recently scheduled task, shared by search and searchMessages, so starting either kind
     * of search cancels whichever task was pending.
     */
    private TaskRunnable currentTask;

    /**
     * Picks one task from inputTypeFlags by testing bit masks in a fixed order, so the first
     * matching branch wins. For example, 0x106 runs the conversation search even though bits 0x2
     * and 0x4 are also set.
     */
    public void search(int inputTypeFlags, String keyword) {
        // The old task is cancelled before the keyword is checked, so a rejected keyword also ends
        // the previous search.
        if (this.currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }

        // When KeywordRecognizer rejects the keyword, only a failure event is posted and
        // currentTask stays null until the next call.
        if (!KeywordRecognizer.isCategorized(keyword)) {
            SearchFailedEvent e = new SearchFailedEvent();
            e.keyword = keyword;
            e.reason = SearchFailedEvent.Reason.KEYWORD_TOO_SHORT;
            getAttachedEventBus().post(e);

        } else {
            if ((inputTypeFlags & 0x100) == 0x100) {
                this.currentTask = createConversationSearchTask(keyword);

            } else if ((inputTypeFlags & 0x2) == 0x2) {
                this.currentTask = createMessageSearchTask(keyword);

            } else if ((inputTypeFlags & 0x4) == 0x4) {
                this.currentTask = createFileSearchTask(keyword);

            } else if ((inputTypeFlags & 0xF9) == 0xF9) {
                this.currentTask = createGlobalSearchTask(keyword);

            } else if ((inputTypeFlags & 0x29) == 0x29) {
                this.currentTask = createT9SearchTask(keyword);
            }
            runOnWorkerThread(currentTask);
        }
    }

    /**
     * Searches contacts, chat rooms, public accounts, friends and local contacts together and
     * posts a GlobalSearchResultEvent. Unlike the message searches, it does no final natural-order
     * sort.
     */
    private TaskRunnable createGlobalSearchTask(final String keyword) {
        return new TaskRunnable() {
            @Override
            protected void doRun() throws InterruptedException {
                // Every task starts with this half-second pause; doRun declares
                // InterruptedException, so an interrupt during the pause ends the task before the
                // engines are built.
                Thread.sleep(500);

                ArrayList<String> excludedAccounts = new ArrayList<>();
                // An empty exclusion list means no account is filtered out by the contact engine.
                ContactSearchEngine contactSearchEngine = new ContactSearchEngine(excludedAccounts, Integer.MAX_VALUE, null);
                RoomSearchingEngine roomSearchEngine = new RoomSearchingEngine();
                PublicAccountSearchEngine publicAccountSearchEngine = new PublicAccountSearchEngine();
                FriendSearchEngine friendSearchEngine = new FriendSearchEngine();
                LocalContactSearchEngine localContactSearchEngine = new LocalContactSearchEngine();

                List<SearchingEngine> engines = new LinkedList<>();
                engines.add(contactSearchEngine);
                engines.add(roomSearchEngine);
                engines.add(publicAccountSearchEngine);
                engines.add(friendSearchEngine);
                engines.add(localContactSearchEngine);
                CompositeSearchingEngine compositeSearchingEngine = new CompositeSearchingEngine(engines);

                SearchResultStore resultStore = new SearchResultStore();

                GlobalSearchResultEvent e = new GlobalSearchResultEvent();
                e.keyword = keyword;

                // Categories handed to getSortedResults in this order; the file and message
                // searches use content, name and title instead.
                List<SearchCategory> searchCategories = new LinkedList<>();
                searchCategories.add(SearchCategory.NAME);
                searchCategories.add(SearchCategory.ENGLISH_NAME);
                searchCategories.add(SearchCategory.SHORT_PY);
                searchCategories.add(SearchCategory.FULL_PY);
                searchCategories.add(SearchCategory.EXTPHONE);
                searchCategories.add(SearchCategory.PHONE);


                // Sent before the transaction starts, so the keyword event is not held up by
                // database work.
                postSearchKeyword(keyword);

                Logger.i("GlobalSearchPresenter", "global search wait for database");

                // Search, deduplication and decoration all run in one transaction. It is marked
                // successful only if all three finish, and the finally block always ends it, even
                // after an exception.
                DBHelper.beginTransaction();
                List<SearchItem> results = null;
                try {
                    Logger.i("GlobalSearchPresenter", "begin global search");
                    results = compositeSearchingEngine.search(keyword, resultStore).getSortedResults(searchCategories);
                    ResultDeduplicator.create().removeDuplicates(results);
                    decorateResults(results);
                    DBHelper.setTransactionSuccessful();
                    Logger.i("GlobalSearchPresenter", "end global search");
                } catch (Exception exception) {
                    Logger.i("GlobalSearchPresenter", "getSearchAllContactsRunnable FAILED:" + exception);
                } finally {
                    DBHelper.endTransaction();
                }
                // Posted whether or not the search succeeded, so subscribers must handle a null
                // result list.
                e.results = results;
                getAttachedEventBus().post(e);
            }
        };
    }

    /**
     * Message search limited to FileMessage types. Results are sorted by natural order after the
     * transaction and posted as a SearchResultEvent.
     */
    private TaskRunnable createFileSearchTask(final String keyword) {
        return new TaskRunnable() {
            @Override
            protected void doRun() throws InterruptedException {
                Thread.sleep(500);
                Set<Class<? extends BaseMessage>> msgTypes = new HashSet<Class<? extends BaseMessage>>();
                msgTypes.clear();
                msgTypes.add(FileMessage.class);
                MessageSearchEngine messageSearchEngine = new MessageSearchEngine(msgTypes);

                List<SearchingEngine> engines = new LinkedList<SearchingEngine>();
                engines.add(messageSearchEngine);
                CompositeSearchingEngine compositeSearchingEngine = new CompositeSearchingEngine(engines);

                SearchResultStore resultStore = new SearchResultStore();

                SearchResultEvent e = new SearchResultEvent();
                e.keyword = keyword;

                List<SearchCategory> searchCategories = new LinkedList<SearchCategory>();
                searchCategories.add(SearchCategory.CONTENT);
                searchCategories.add(SearchCategory.NAME);
                searchCategories.add(SearchCategory.TITLE);

                postSearchKeyword(keyword);
                DBHelper.beginTransaction();
                // A raw List lets Collections.sort compile over SearchItem values; the sort needs
                // every item to be Comparable at runtime.
                List results = null;
                try {
                    results = compositeSearchingEngine.search(keyword, resultStore).getSortedResults(searchCategories);
                    ResultDeduplicator.create().removeDuplicates(results);
                    decorateResults(results);
                    DBHelper.setTransactionSuccessful();
                } catch (Exception exception) {
                    Logger.e("GlobalSearchPresenter", "getSearchFileRunnable failed:" + exception);
                } finally {
                    DBHelper.endTransaction();
                }

                // results is null when the try block failed; it is then posted unsorted.
                if (results != null) {
                    // The natural-order sort replaces the category order produced by
                    // getSortedResults.
                    Collections.sort(results);
                }
                e.results = results;
                getAttachedEventBus().post(e);
            }
        };
    }

    /**
     * Same flow as the file search, but the MessageSearchEngine is built without a type set or
     * chat id.
     */
    private TaskRunnable createMessageSearchTask(final String keyword) {
        return new TaskRunnable() {
            @Override
            protected void doRun() throws InterruptedException {
                Thread.sleep(500);
                MessageSearchEngine messageSearchEngine = new MessageSearchEngine();

                List<SearchingEngine> engines = new LinkedList<SearchingEngine>();
                engines.add(messageSearchEngine);
                CompositeSearchingEngine compositeSearchingEngine = new CompositeSearchingEngine(engines);

                SearchResultStore resultStore = new SearchResultStore();

                SearchResultEvent e = new SearchResultEvent();
                e.keyword = keyword;

                List<SearchCategory> searchCategories = new LinkedList<SearchCategory>();
                searchCategories.add(SearchCategory.CONTENT);
                searchCategories.add(SearchCategory.NAME);
                searchCategories.add(SearchCategory.TITLE);

                postSearchKeyword(keyword);

                DBHelper.beginTransaction();
                List results = null;
                try {
                    results = compositeSearchingEngine.search(keyword, resultStore).getSortedResults(searchCategories);
                    ResultDeduplicator.create().removeDuplicates(results);
                    decorateResults(results);
                    DBHelper.setTransactionSuccessful();
                } catch (Exception exception) {
                    Logger.e("GlobalSearchPresenter", "getSearchMessageRunnable FAILED:" + exception);
                } finally {
                    DBHelper.endTransaction();
                }

                // As in the file search, null results from a failed query are posted unsorted.
                if (results != null) {
                    Collections.sort(results);
                }
                e.results = results;
                getAttachedEventBus().post(e);
            }
        };
    }

    /**
     * Searches conversations with a single engine, using the same name, pinyin and phone
     * categories as the global search. Results are posted as a SearchResultEvent without a final
     * sort.
     */
    private TaskRunnable createConversationSearchTask(final String keyword) {
        return new TaskRunnable() {
            @Override
            protected void doRun() throws InterruptedException {
                Thread.sleep(500);
                ConversationSearchingEngine conversationSearchingEngine = new ConversationSearchingEngine(Integer
                        .MAX_VALUE);

                List<SearchingEngine> engines = new LinkedList<SearchingEngine>();
                engines.add(conversationSearchingEngine);
                CompositeSearchingEngine compositeSearchingEngine = new CompositeSearchingEngine(engines);

                SearchResultStore resultStore = new SearchResultStore();

                SearchResultEvent e = new SearchResultEvent();
                e.keyword = keyword;

                List<SearchCategory> searchCategories = new LinkedList<SearchCategory>();
                searchCategories.add(SearchCategory.NAME);
                searchCategories.add(SearchCategory.ENGLISH_NAME);
                searchCategories.add(SearchCategory.SHORT_PY);
                searchCategories.add(SearchCategory.FULL_PY);
                searchCategories.add(SearchCategory.EXTPHONE);
                searchCategories.add(SearchCategory.PHONE);
                postSearchKeyword(keyword);

                List<SearchItem> results = null;
                DBHelper.beginTransaction();
                try {
                    results = compositeSearchingEngine.search(keyword, resultStore).getSortedResults(searchCategories);
                    ResultDeduplicator.create().removeDuplicates(results);
                    decorateResults(results);
                    DBHelper.setTransactionSuccessful();
                } catch (Exception exception) {
                    // Unlike the other tasks, the exception text is not included in this log line.
                    Logger.e("GlobalSearchPresenter", "getSearchConversationRunnable");
                } finally {
                    DBHelper.endTransaction();
                }
                e.results = results;
                getAttachedEventBus().post(e);
            }
        };
    }

    /**
     * Dial-pad style search over contacts, friends and local contacts only, ranked by name,
     * extension phone and phone; the English name and pinyin categories are left out.
     */
    private TaskRunnable createT9SearchTask(final String keyword) {
        return new TaskRunnable() {
            @Override
            protected void doRun() throws InterruptedException {
                Thread.sleep(500);

                ArrayList<String> excludedAccounts = new ArrayList<>();
                ContactSearchEngine contactSearchEngine = new ContactSearchEngine(excludedAccounts, Integer.MAX_VALUE,
                        null);
                FriendSearchEngine friendSearchEngine = new FriendSearchEngine();
                LocalContactSearchEngine localContactSearchEngine = new LocalContactSearchEngine();

                List<SearchingEngine> engines = new LinkedList<>();
                engines.add(contactSearchEngine);
                engines.add(friendSearchEngine);
                engines.add(localContactSearchEngine);
                CompositeSearchingEngine compositeSearchingEngine = new CompositeSearchingEngine(engines);

                SearchResultStore resultStore = new SearchResultStore();

                SearchResultEvent e = new SearchResultEvent();
                e.keyword = keyword;

                List<SearchCategory> searchCategories = new LinkedList<>();
                searchCategories.add(SearchCategory.NAME);
                searchCategories.add(SearchCategory.EXTPHONE);
                searchCategories.add(SearchCategory.PHONE);
                postSearchKeyword(keyword);

                DBHelper.beginTransaction();

                List<SearchItem> results = null;
                try {
                    results = compositeSearchingEngine.search(keyword, resultStore).getSortedResults(searchCategories);
                    ResultDeduplicator.create().removeDuplicates(results);
                    decorateResults(results);
                    DBHelper.setTransactionSuccessful();
                } catch (Exception exception) {
                    Logger.e("GlobalSearchPresenter", "getSearchT9Runnable FAILED:" + exception);
                } finally {
                    DBHelper.endTransaction();
                }
                e.results = results;
                getAttachedEventBus().post(e);
            }

        };
    }

    /**
     * Message search limited to the conversation with chatWith. If the keyword is rejected,
     * nothing happens at all: no failure event is posted, and the pending task is neither
     * cancelled nor replaced.
     */
    public void searchMessages(final String keyword, final GzbId chatWith) {
        if (KeywordRecognizer.isCategorized(keyword)) {
            if (this.currentTask != null) {
                currentTask.cancel();
                currentTask = null;
            }
            this.currentTask = new TaskRunnable() {
                @Override
                protected void doRun() throws InterruptedException {
                    Thread.sleep(500);
                    // Passing chatWith to the engine is what limits the search to that
                    // conversation.
                    MessageSearchEngine messageSearchEngine = new MessageSearchEngine(chatWith);

                    List<SearchingEngine> engines = new LinkedList<SearchingEngine>();
                    engines.add(messageSearchEngine);
                    CompositeSearchingEngine compositeSearchingEngine = new CompositeSearchingEngine(engines);

                    SearchResultStore resultStore = new SearchResultStore();

                    SearchResultEvent e = new SearchResultEvent();
                    e.keyword = keyword;

                    List<SearchCategory> searchCategories = new LinkedList<SearchCategory>();
                    searchCategories.add(SearchCategory.CONTENT);
                    searchCategories.add(SearchCategory.NAME);
                    searchCategories.add(SearchCategory.TITLE);
                    postSearchKeyword(keyword);

                    DBHelper.beginTransaction();
                    // Raw list for the same reason as in the file search, so Collections.sort
                    // below can accept the search items.
                    List results = null;
                    try {
                        results = compositeSearchingEngine.search(keyword, resultStore).getSortedResults(searchCategories);
                        ResultDeduplicator.create().removeDuplicates(results);
                        decorateResults(results);
                        DBHelper.setTransactionSuccessful();
                    } catch (Exception exception) {
                        Logger.e("GlobalSearchPresenter", "searchMsg failed:" + exception);
                    } finally {
                        DBHelper.endTransaction();
                    }

                    // As in the other message searches, null results from a failed query are
                    // posted unsorted.
                    if (results != null) {
                        Collections.sort(results);
                    }
                    e.results = results;
                    getAttachedEventBus().post(e);
                }
            };
            // Scheduled inside the keyword check, so a rejected keyword never reaches the worker
            // thread.
            runOnWorkerThread(currentTask);
        }
    }

    /**
     * Changes message hits in place and leaves every other SearchItem untouched. File messages get
     * a highlight naming the other party and the file size. Chat-room messages other than file and
     * MULTI_CONTENT ones get the sender's name as their snippet.
     */
    private void decorateResults(List<SearchItem> results) {
        // A null or empty list is left as is, so a failed search passes through here without
        // error.
        if (results != null && results.size() != 0) {
            for (SearchItem item : results) {
                if (!(item instanceof MessageSearchEngine.MessageSearchResult)) {
                    continue;
                }

                MessageSearchEngine.MessageSearchResult messageSearchResult = (MessageSearchEngine.MessageSearchResult) item;
                GzbId jid = messageSearchResult.getChatWithId();

                // File hits take this branch whatever the chat type, so the chat-room snippet
                // below never applies to them.
                if (MessageType.FILE.equals(messageSearchResult.getMessageType())) {
                    String extraDescription;
                    // For public accounts, from_who with the account name is used in both
                    // directions, since the direction is not checked.
                    if (GzbIdType.PUBLIC.equals(jid.getGzbIdType())) {
                        extraDescription = String.format(getContext().getResources().getString(R.string.from_who), GzbIMClient.getInstance().publicAccountModule()
                                .getPublicAccountName(jid.getId()));

                    } else if (GzbIdType.CHATROOM.equals(jid.getGzbIdType())) {
                        // In a chat room, a received file names its sender, while a sent file
                        // names the room with to_who.
                        if (MessageDirection.RECEIVE.equals(messageSearchResult.getDirection())) {
                            extraDescription = String.format(getContext().getResources().getString(R.string.from_who), GzbIMClient.getInstance().contactModule().getUserName(messageSearchResult.getSenderId().getId()));

                        } else {
                            extraDescription = String.format(getContext().getResources().getString(R.string.to_who), GzbIMClient.getInstance().chatRoomModule().getChatRoomNameById(jid));
                        }

                    } else {
                        // In any other chat, both directions name the same chat partner from jid;
                        // only the from_who or to_who string differs.
                        if (MessageDirection.RECEIVE.equals(messageSearchResult.getDirection())) {
                            extraDescription = String.format(getContext().getResources().getString(R.string.from_who), GzbIMClient.getInstance().contactModule().getUserName(jid.getId()));

                        } else {
                            extraDescription = String.format(getContext().getResources().getString(R.string.to_who), GzbIMClient.getInstance().contactModule().getUserName(jid.getId()));
                        }
                    }
                    // Size text is joined with one space, for example a from_who text, then a
                    // space, then the FileSizeUtils output.
                    extraDescription += " " + FileSizeUtils.formatFileSize(messageSearchResult.getFileSize());
                    messageSearchResult.setHighlight(extraDescription);

                } else if (GzbIdType.CHATROOM.equals(jid.getGzbIdType()) &&
                        !MessageType.MULTI_CONTENT.equals(messageSearchResult.getMessageType())) {
                    messageSearchResult.setSnippet(GzbIMClient.getInstance().contactModule().getUserName(messageSearchResult.getSenderId().getId()));
                }
            }
        }
    }
}
