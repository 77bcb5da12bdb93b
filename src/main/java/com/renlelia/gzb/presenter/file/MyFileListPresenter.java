/*
 * Loads file messages from the local database on a worker thread, turns each into a FileListItem
 * with a participant name, and posts the results on the attached EventBus. loadMore posts a
 * FileMessagePage and loadAll posts a FileListLoaded; both run the same direction-filtered,
 * offset/limit query and build items through fillTitle. A ForceLoadContentObserver is created in
 * the constructor, registered when a fragment attaches and unregistered when it detaches. While it
 * is registered, each reported database change becomes a FileEvent holding one freshly built item.
 * Each load kind keeps at most one tracked task, and a new request cancels the previous one.
 */
package com.renlelia.gzb.presenter.file;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.BaseMessage.MessageDirection;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.constant.QueryParamConstant.MethodType;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatmessage.BaseMessageTable;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.dba.chatmessage.FileMessageTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.myfile.FileListItem;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.presenter.BasePresenter;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MyFileListPresenter extends BasePresenter<Fragment> implements ForceLoadContentObserver.IObserver {
    /**
     * Latest paging task; it is cancelled and replaced on each loadMore call, and cleared by
     * cancelLoadMore.
     */
    private LoadMoreTask loadMoreTask;
    private LoadAllTask loadAllTask;
    /**
     * Created once per presenter and reused across attach/detach cycles.
     */
    private ForceLoadContentObserver observer;

    @Override
    protected void onAttachView(@Nullable Fragment view) {
        // Goes through attachFragment so that observer registration happens right after the base
        // attach.
        attachFragment(view);
    }

    @Override
    protected void onDetachView(@Nullable Fragment view) {
        detachFragment(view);
    }

    private MyFileListPresenter(Context context, EventBus attachedEventBus) {
        super(context, "MyFileListPresenter", attachedEventBus);
        List<Uri> uriList = new ArrayList<>(7);
        // Two URIs are watched: the message table narrowed by an appended FILE type path segment,
        // and the file message table.
        uriList.add(BaseMessageTable.CONTENT_URI.buildUpon().
                appendPath(BaseMessage.MessageType.FILE.getName()).build());
        uriList.add(FileMessageTable.CONTENT_URI);
        observer = new ForceLoadContentObserver(context, this, uriList);
    }

    /**
     * The constructor is private, so this factory is the only way to build the presenter.
     */
    public static MyFileListPresenter create(Context context, EventBus attachedEventBus) {
        return new MyFileListPresenter(context, attachedEventBus);
    }

    /**
     * The base attach runs first, then the observer is registered, so change notifications start
     * only once a view is attached.
     */
    protected void attachFragment(@Nullable Fragment fragment) {
        super.onAttachView(fragment);

        observer.registerObserver();
    }

    /**
     * Mirrors attachFragment by unregistering the observer, so changes stop producing events after
     * detach.
     */
    protected void detachFragment(@Nullable Fragment fragment) {
        super.onDetachView(fragment);

        observer.unregisterObserver();
    }

    /**
     * offset and limit go straight to the query and are echoed back in the posted FileMessagePage,
     * so the receiver can match the result to its request.
     */
    public void loadMore(int offset, int limit, MessageDirection direction) {
        cancelLoadMore();

        loadMoreTask = new LoadMoreTask(offset, limit, direction);
        runOnWorkerThread(loadMoreTask);
    }

    /**
     * Does nothing when no task is tracked; otherwise it cancels the task and drops the reference.
     */
    void cancelLoadMore() {
        if (loadMoreTask != null) {
            loadMoreTask.cancel();
            loadMoreTask = null;
        }
    }

    /**
     * Runs the same query as loadMore, but the result is posted as a FileListLoaded, which carries
     * no offset or limit.
     */
    public void loadAll(int offset, int limit, MessageDirection direction) {
        cancelLoadAll();

        loadAllTask = new LoadAllTask(offset, limit, direction);
        runOnWorkerThread(loadAllTask);
    }

    void cancelLoadAll() {
        if (loadAllTask != null) {
            loadAllTask.cancel();
            loadAllTask = null;
        }
    }

    /**
     * The method and message_id query parameters of the changed URI decide which FileEvent is
     * posted and which message it carries.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger.i("MyFileListPresenter", "接收到消息(FileMessage)数据库变化的通知: uri = " + uri);

        final MethodType methodType = MethodType.fromName(uri.getQueryParameter("method"));
        final String messageId = uri.getQueryParameter("message_id");
        uri.getQueryParameter("message_direction");
        uri.getQueryParameter("from");

        // buildItem reads the database and resolves names, so the work is done on a worker thread
        // and not in the observer callback.
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                switch (methodType) {
                    case ADD:
                        // Each event carries exactly one item, built from the message id in the
                        // URI; ADD, DELETE and UPDATE differ only in the method type stamped on
                        // the event.
                        getAttachedEventBus().post(FileEvent.create(MethodType.ADD).addFiles(buildItem(messageId)));
                        break;
                    case DELETE:
                        // A DELETE still looks the message up by id; if the lookup returns null,
                        // the event's item has a null message and no participant name.
                        getAttachedEventBus().post(FileEvent.create(MethodType.DELETE).addFiles(buildItem(messageId)));
                        break;
                    case UPDATE:
                        getAttachedEventBus().post(FileEvent.create(MethodType.UPDATE).addFiles(buildItem(messageId)));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The item built here carries the message and its participant name. If the
     * message lookup returns null, the item stays empty.
     */
    private final FileListItem buildItem(String messageKey) {
        FileMessage message = FileMessageHelper.getFileMessage(messageKey);
        FileListItem fileListItem = new FileListItem();
        fileListItem.setMessage(message);
        fillTitle(message, fileListItem);
        return fileListItem;
    }

    /**
     * Leaves the item untouched when message is null; otherwise the name depends on direction,
     * conversation type and the sync flag.
     */
    private void fillTitle(FileMessage message, FileListItem fileListItem) {
        if (message != null) {
            // A received message that isSync is labelled with to_who and the chat partner; any
            // other received message is labelled with from_who and its uploader.
            if (message.getDirection().equals(MessageDirection.RECEIVE)) {
                // The uploader id falls back to an empty string when the message has no uploader,
                // and that string is what the public account and contact lookups receive.
                String uploadId = "";
                if (message.getUploaderId() != null) {
                    uploadId = message.getUploaderId().getId();
                }

                // Example: a received, non-sync one-to-one message gives from_who formatted with
                // the contact name of the uploader id. For chat rooms, both branches use the room
                // name from the chat id and differ only in the template.
                fileListItem.setParticipantName(message.getConversationType() == GzbConversationType.PUBLIC ?
                        (message.isSync() ?
                            String.format(getContext().getResources().getString(R.string.to_who),
                                GzbIMClient.getInstance().publicAccountModule().getPublicAccountName(message.getChatWithId().getId())) :
                            String.format(getContext().getResources().getString(R.string.from_who),
                                GzbIMClient.getInstance().publicAccountModule().getPublicAccountName(uploadId))) :
                        (message.getConversationType() == GzbConversationType.CHATROOM ?
                            (message.isSync() ?
                                String.format(getContext().getResources().getString(R.string.to_who),
                                    GzbIMClient.getInstance().chatRoomModule().getChatRoomNameById(message.getChatWithId())) :
                                String.format(getContext().getResources().getString(R.string.from_who),
                                    GzbIMClient.getInstance().chatRoomModule().getChatRoomNameById(message.getChatWithId()))) :
                            (message.isSync() ?
                                String.format(getContext().getResources().getString(R.string.to_who),
                                    GzbIMClient.getInstance().contactModule().getUserName(message.getChatWithId().getId())) :
                                String.format(getContext().getResources().getString(R.string.from_who),
                                    GzbIMClient.getInstance().contactModule().getUserName(uploadId)))));

            } else {
                // Every non-RECEIVE direction uses to_who with the chat partner: a public account
                // name, a chat room name or a contact user name, depending on the conversation
                // type.
                fileListItem.setParticipantName(message.getConversationType() == GzbConversationType.PUBLIC ?
                        String.format(getContext().getResources().getString(R.string.to_who),
                                GzbIMClient.getInstance().publicAccountModule().getPublicAccountName(message.getChatWithId().getId())) :
                        (message.getConversationType() == GzbConversationType.CHATROOM ?
                                String.format(getContext().getResources().getString(R.string.to_who),
                                        GzbIMClient.getInstance().chatRoomModule().getChatRoomNameById(message.getChatWithId())) :
                                String.format(getContext().getResources().getString(R.string.to_who),
                                        GzbIMClient.getInstance().contactModule().getUserName(message.getChatWithId().getId()))));

            }
        }
    }

    /**
     * Change notification posted from onChange; addFiles is private, so only this presenter fills
     * the list.
     */
    public static class FileEvent {
        /**
         * getFiles returns this LinkedList itself, so receivers share and can modify it.
         */
        private List<FileListItem> files = new LinkedList<>();
        private QueryParamConstant.MethodType methodType;

        private FileEvent() {

        }

        public static FileEvent create(MethodType methodType) {
            FileEvent event = new FileEvent();
            event.methodType = methodType;
            return event;
        }

        private FileEvent addFiles(FileListItem... fileList) {
            Collections.addAll(files, fileList);
            return this;
        }

        public MethodType getMethodType() {
            return methodType;
        }

        public List<FileListItem> getFiles() {
            return files;
        }
    }

    /**
     * Result of loadAll; it stores the given list as is, without a copy.
     */
    public static class FileListLoaded {
        private List<FileListItem> files;

        private FileListLoaded(List<FileListItem> files) {
            this.files = files;
        }

        public static FileListLoaded create(List<FileListItem> files) {
            return new FileListLoaded(files);
        }

        public List<FileListItem> getFiles() {
            return files;
        }
    }

    /**
     * Result of loadMore; offset and limit are stored, but getFiles is the only accessor.
     */
    public static class FileMessagePage {
        private List<FileListItem> files;
        private int offset = 0;
        private int limit = 0;

        private FileMessagePage() {

        }

        public static FileMessagePage create(List<FileListItem> files, int offset, int limit) {
            FileMessagePage page = new FileMessagePage();
            page.files = files;
            page.offset = offset;
            page.limit = limit;
            return page;
        }

        public List<FileListItem> getFiles() {
            return files;
        }
    }

    /**
     * Captures its query arguments when it is built, so a later loadMore call cannot change a task
     * that is already queued.
     */
    private class LoadMoreTask extends TaskRunnable {

        private int offset;
        private int limit;
        private MessageDirection direction;

        public LoadMoreTask(int offset, int limit, MessageDirection direction) {
            this.offset = offset;
            this.limit = limit;
            this.direction = direction;
        }

        @Override
        protected void doRun() {
            // The query runs before the transaction begins; only the item building and the name
            // lookups in fillTitle run inside it.
            List<FileMessage> messages = FileMessageHelper.getFileMessagesByDirection(direction.getValue(), offset, limit);
            List<FileListItem> files = new ArrayList<FileListItem>();

            // If anything in the loop throws, the error is logged and the transaction ends without
            // being marked successful. The page is still posted, holding the items built up to
            // that point.
            DBHelper.beginTransaction();
            try {
                try {

                    for (int i = 0; i < messages.size(); ++i) {
                        FileMessage message = messages.get(i);

                        FileListItem fileListItem = new FileListItem();
                        // The item is added before it is filled, so if fillTitle throws, that item
                        // stays in the list with its message but no participant name.
                        files.add(fileListItem);
                        fileListItem.setMessage(message);
                        fillTitle(message, fileListItem);
                    }

                    DBHelper.setTransactionSuccessful();
                } catch (Exception ex) {
                    Logger.e("MyFileListPresenter", "LoadMoreFileMsgListTask FAILED:" + ex);
                }
            } finally {
                DBHelper.endTransaction();
            }

            // Posted from the worker thread even after a failure; a query with no rows yields an
            // empty page.
            getAttachedEventBus().post(FileMessagePage.create(files, offset, limit));
        }
    }

    /**
     * Identical to LoadMoreTask except for the error log text and the posted event type.
     */
    private class LoadAllTask extends TaskRunnable {

        private int offset;
        private int limit;
        private MessageDirection direction;

        public LoadAllTask(int offset, int limit, MessageDirection direction) {
            this.offset = offset;
            this.limit = limit;
            this.direction = direction;
        }

        @Override
        protected void doRun() {
            List<FileMessage> messages = FileMessageHelper.getFileMessagesByDirection(direction.getValue(), offset, limit);
            List<FileListItem> files = new ArrayList<FileListItem>();

            DBHelper.beginTransaction();
            try {
                try {

                    for (int i = 0; i < messages.size(); ++i) {
                        FileMessage message = messages.get(i);

                        FileListItem fileListItem = new FileListItem();
                        files.add(fileListItem);
                        fileListItem.setMessage(message);

                        fillTitle(message, fileListItem);
                    }

                    DBHelper.setTransactionSuccessful();
                } catch (Exception ex) {
                    Logger.e("MyFileListPresenter", "LoadAllFileMsgListTask failed:" + ex);
                }
            } finally {
                DBHelper.endTransaction();
            }

            // Posted even when building failed partway, so the receiver may get a partial or empty
            // list.
            getAttachedEventBus().post(FileListLoaded.create(files));
        }
    }
}
