/*
 * Keeps a conversation list screen in step with the portal table. A full load reads every portal,
 * decorates and sorts it, and posts a sticky PortalListEvent. Change notifications for single
 * portals are queued by id and drained in batches that post Add, Update or Delete events. Full
 * loads and batch drains all run on one shared single-thread executor, so they never overlap, and
 * cancelUpdates can drop the queued work of both. pendingRequests is the state shared between the
 * observer callback and the drain task, and both guard it with the presenter's monitor.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.friends.FriendApplyMessageHelper;
import com.syvitec.sdk.dba.portal.ConversationPortalWrapper;
import com.syvitec.sdk.dba.portal.FriendApplyMessagePortalWrapper;
import com.syvitec.sdk.dba.portal.IPortal;
import com.syvitec.sdk.dba.portal.IPortalContent;
import com.syvitec.sdk.dba.portal.Portal;
import com.syvitec.sdk.dba.portal.PortalsTable;
import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.utils.GzbMessageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements IObserver so the ForceLoadContentObserver built in the constructor can hand
 * notifications to onChange.
 */
public class ConversationListPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver {

    // Shared by every presenter, so logout can drop their pending refreshes (cancelUpdates).
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    /**
     * Watches PortalsTable.CONTENT_URI; it is registered on attach and unregistered on detach.
     */
    private ForceLoadContentObserver observer;
    /**
     * Maps each portal content id to the latest method type seen for it, so a later notification
     * for the same id overwrites an earlier one: ADD then UPDATE within one tick dispatches only
     * UPDATE. Cleared by reload and by every drain.
     */
    private Map<UUID, QueryParamConstant.MethodType> pendingRequests = new ConcurrentHashMap<>();
    /**
     * The recurring drain task; it is null until the first single-portal change and done once it
     * cancels itself on an empty drain, which lets onChange schedule a fresh one.
     */
    private ScheduledFuture batchFuture;

    @Override
    protected void onAttachView(Object view) {
        // The view is cast, so anything but a support Fragment throws ClassCastException.
        this.attachFragment((Fragment)view);
    }

    @Override
    protected void onDetachView(Object view) {
        detachFragment((Fragment)view);
    }

    /**
     * Holds the full sorted list from LoadPortalListTask, or an empty list posted by a batch
     * DELETE notification.
     */
    public static class PortalListEvent {
        @NonNull
        public List<IPortal> portals;
    }

    /**
     * Add, Update and Delete events each carry one portal built by dispatchEvents.
     */
    public static class UpdatePortalEvent {
        @Nullable
        public IPortal portal;
    }

    /**
     * The portal carries only the deleted id, with category UNKNOWN and no content.
     */
    public static class DeletePortalEvent {
        @Nullable
        public IPortal portal;
    }

    public static class AddPortalEvent {
        @Nullable
        public IPortal portal;
    }

    private ConversationListPresenter(Context context) {
        super(
            context,
            ConversationListPresenter.class.getSimpleName(),
            org.greenrobot.eventbus.EventBus.getDefault()
        );
        // Only one URI is added; the capacity of 7 just presizes the list.
        List<Uri> uris = new ArrayList<>(7);
        uris.add(PortalsTable.CONTENT_URI);
        observer = new ForceLoadContentObserver(getContext(), this, uris);
    }

    /**
     * The constructor is private, so this factory is the only entry point, and each call makes a
     * new presenter that shares the static executor.
     */
    public static ConversationListPresenter create(Context context) {
        return new ConversationListPresenter(context);
    }

    /**
     * Drops the pending refreshes and waits for one in progress to end (it may queue its next tick,
     * which is dropped too); logout calls it before the database closes.
     */
    public static void cancelUpdates() {
        try {
            // The queued entries of a ScheduledThreadPoolExecutor are its scheduled futures, so
            // the cast holds; cancel(false) lets a task that is already running finish.
            for (Runnable pending : executor.getQueue()) {
                ((Future<?>) pending).cancel(false);
            }
            // With a single thread, this empty task runs only after the task in progress returns,
            // so get() blocks until then.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
            for (Runnable pending : executor.getQueue()) {
                ((Future<?>) pending).cancel(false);
            }
        } catch (Exception e) {
            Logger.e(ConversationListPresenter.class.getSimpleName(), "cancelUpdates", e);
        }
    }

    protected void attachFragment(Fragment fragment) {
        observer.registerObserver();
    }

    protected void detachFragment(Fragment fragment) {
        observer.unregisterObserver();
        // Once the sticky list is removed, a later subscriber gets nothing until a reload posts a
        // new list, instead of the list from a previous attach.
        getAttachedEventBus().removeStickyEvent(PortalListEvent.class);
    }

    /**
     * Sums unread counts over the portals. A conversation adds its own count, each friend-apply
     * portal adds FriendApplyMessageHelper's count, and other categories add nothing. Example:
     * conversations with 3 and 2 unread plus one friend-apply portal whose helper count is 4 give
     * 9. The iterator is used up.
     */
    @MainThread
    public int countUnread(Iterator<IPortal> iterator) {
        int count = 0;
        while (iterator.hasNext()) {
            IPortal portal = iterator.next();
            IPortalContent content = portal.getContent();
            if (IPortal.ContentCategory.CONVERSATION.equals(portal.getContentCategory())) {
                // Content of a CONVERSATION portal is assumed to be a ConversationPortalWrapper.
                count += ((ConversationPortalWrapper) content).getSource().getUnreadMessageCount();
            } else if (IPortal.ContentCategory.FRIENDAPPLYMESSAGE.equals(portal.getContentCategory())) {
                count += FriendApplyMessageHelper.getUnReadMessageCount(getContext());
            }
        }
        return count;
    }

    /**
     * Returns, in iterator order, the contents of conversation and friend-apply portals whose
     * unread count is above zero. Unlike countUnread, the friend-apply count here is read from the
     * wrapped message.
     */
    @MainThread
    public List<IPortalContent> collectUnread(Iterator<IPortal> iterator) {
        List<IPortalContent> select = new ArrayList<>();
        while (iterator.hasNext()) {
            IPortal portal = iterator.next();
            IPortalContent member = portal.getContent();
            if (IPortal.ContentCategory.CONVERSATION.equals(portal.getContentCategory())) {
                long unread = ((ConversationPortalWrapper) member).getSource().getUnreadMessageCount();
                if (unread > 0) {
                    select.add(member);
                }
            }
            if (IPortal.ContentCategory.FRIENDAPPLYMESSAGE.equals(portal.getContentCategory())) {
                int count = ((FriendApplyMessagePortalWrapper)member).getSource().getUnreadMessageCount();
                if (count > 0)
                    select.add(member);
            }
        }
        return select;
    }

    /**
     * Drops queued single-portal changes and queues a full load with no delay. A drain task
     * already scheduled finds the map empty on its next tick and stops, unless new changes arrive
     * first.
     */
    @MainThread
    @UiThread
    @WorkerThread
    public void reload() {
        pendingRequests.clear();
        executor.schedule(
            new LoadPortalListTask(getContext()),
            0,
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * Full reload run on the shared executor. It posts a PortalListEvent whatever happens, so
     * subscribers always get a list.
     */
    private class LoadPortalListTask extends TaskRunnable {
        private Context context;

        public LoadPortalListTask(Context context) {
            this.context = context;
        }

        @Override
        protected void doRun() {
            PortalListEvent event = new PortalListEvent();
            Logger.d("LoadPortalListTask", "开始加载 会话数据 GzbIMClient.getInstance().portalModule().getPortalList() ");
            try {
                // The portal read and the lookups made while decorating share one database
                // transaction; endTransaction in finally closes it on failure too.
                DBHelper.beginTransaction();
                List<IPortal> portals = GzbIMClient.getInstance().portalModule().getPortalList();
                event.portals = decorateAll(context , portals);
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e("LoadPortalListTask", "加载出错:" + e);
            } finally {
                DBHelper.endTransaction();
            }
            // An exception before the assignment leaves portals null, and an empty list is posted
            // instead.
            if (event.portals == null) {
                event.portals = new LinkedList<>();
            }
            // Sorting a new LinkedList copy never touches the module's list and works even if that
            // list is unmodifiable.
            event.portals = new LinkedList<>(event.portals);
            Collections.sort(event.portals, new ConversationComparator(context));
            Logger.d("LoadPortalListTask", "结束加载 会话数据 GzbIMClient.getInstance().portalModule().getPortalList() result size " + event.portals.size());
            // Posted sticky so a subscriber that registers after the load still gets the latest
            // list.
            getAttachedEventBus().postSticky(event);
        }
    }

    /**
     * Turns each drained id into one event. ADD and UPDATE reload the portal by id and decorate
     * it, DELETE sends a placeholder holding only the id, and QUERY sends nothing. It runs inside
     * the caller's transaction on the executor thread.
     */
    private void dispatchEvents(Map<UUID, QueryParamConstant.MethodType> cIds) {
        for (Map.Entry<UUID, QueryParamConstant.MethodType> entry : cIds.entrySet()) {
            UUID cId = entry.getKey();
            switch (entry.getValue()) {
            case ADD: {
                AddPortalEvent add = new AddPortalEvent();
                // If getPortalBy returns null, decoratePortal returns null and the event carries
                // null, which the Nullable field allows.
                IPortal portal = GzbIMClient.getInstance().portalModule().getPortalBy(cId);
                add.portal = decoratePortal(getContext() , portal);
                getAttachedEventBus().post(add);
                break;
            }
            case DELETE: {
                DeletePortalEvent delete = new DeletePortalEvent();
                delete.portal = Portal.create(cId, null, IPortal.ContentCategory.UNKNOWN);
                getAttachedEventBus().post(delete);
                break;
            }
            case QUERY:
                break;
            case UPDATE: {
                UpdatePortalEvent update = new UpdatePortalEvent();
                update.portal = GzbIMClient.getInstance().portalModule().getPortalBy(cId);
                update.portal = decoratePortal(getContext() , update.portal);
                getAttachedEventBus().post(update);
                break;
            }
            default:
                Logger.w(ConversationListPresenter.class.getSimpleName(), "Invalid cId " + cId);
            }
        }
    }

    /**
     * Batch notifications carry no single id: a batch DELETE posts an empty, non-sticky
     * PortalListEvent, and any other batch method is ignored. Single-portal notifications are
     * queued and drained by a fixed-delay task.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        boolean batch = uri.getBooleanQueryParameter("batch", false);
        QueryParamConstant.MethodType type = QueryParamConstant.MethodType.fromName(uri.getQueryParameter("method"));
        if (batch) {
            if (type == QueryParamConstant.MethodType.DELETE) {
                PortalListEvent event = new PortalListEvent();
                event.portals = new LinkedList<>();
                getAttachedEventBus().post(event);
            }
        } else {
            // portal_content_id must be a UUID string; a malformed value makes UUID.fromString
            // throw IllegalArgumentException.
            UUID cId = UUID.fromString(uri.getQueryParameter("portal_content_id"));
            // The drain below locks the same monitor, so a put can never fall between the drain's
            // copy and its clear and be lost.
            synchronized (this) {
                pendingRequests.put(cId, type);
            }
            // Only one drain task is active at a time; a new one is scheduled when none exists or
            // the previous one has stopped.
            if (batchFuture == null || batchFuture.isDone()) {
                // The first run is immediate. After that it runs once per second, counted from the
                // end of the previous run, so changes that arrive within that gap are dispatched
                // together.
                batchFuture = executor.scheduleWithFixedDelay(
                    new Runnable() {
                        @Override
                        public void run() {
                            final Map<UUID, QueryParamConstant.MethodType> cIds;
                            synchronized (ConversationListPresenter.this) {
                                //1.获取所有更新完数据库的ID
                                cIds = new ConcurrentHashMap<>(pendingRequests);
                                //2.清楚所有更新完数据库的ID
                                pendingRequests.clear();
                                if (cIds.size() == 0) {//没有待处理的更新时停止轮询
                                    // Cancelling from inside its own run stops further ticks and
                                    // marks the future done.
                                    batchFuture.cancel(false);
                                    return;
                                }
                            }
                            try {
                                Logger.i(ConversationListPresenter.class.getSimpleName(), "begin load batch conversations, size:" + cIds.size());
                                // One transaction wraps the whole batch. An exception on any id
                                // ends the loop, and events already posted for earlier ids stay
                                // posted.
                                DBHelper.beginTransaction();
                                dispatchEvents(cIds);
                                DBHelper.setTransactionSuccessful();
                                Logger.i(ConversationListPresenter.class.getSimpleName(), "end load batch conversations");
                            } catch (Exception e) {
                                Logger.e(ConversationListPresenter.class.getSimpleName(), "processUpdateRequest failed:" + e);
                            } finally {
                                DBHelper.endTransaction();
                            }
                        }
                    },
                    0,
                    1000,
                    TimeUnit.MILLISECONDS
                );
            }
        }
    }

    /**
     * Decorates each portal in place and returns the same list, or null when given null.
     */
    private List<IPortal> decorateAll(Context context ,List<IPortal> portals) {
        if (portals != null && !portals.isEmpty()) {
            for (IPortal portal : portals) {
                decoratePortal(context , portal);
            }
        }
        return portals;
    }

    /**
     * 好友申请：补全未读数，申请描述为空时填入默认描述；
     * 群聊会话：为最新消息添加描述扩展字段（有未读的@消息时加红色[@]前缀）
     */
    private IPortal decoratePortal(Context context , IPortal portal) {
        if (portal != null) {
            IPortalContent content = portal.getContent();
            if (content instanceof FriendApplyMessagePortalWrapper) {
                FriendApplyMessage friendApplyMessage = (FriendApplyMessage) content.getSource();
                // The unread count comes from FriendApplyMessageHelper rather than from a value
                // stored on the message.
                friendApplyMessage.setUnreadMessageCount(FriendApplyMessageHelper.getUnReadMessageCount(getContext()));

                // The default text is built from the applying_msg format and the operator's user
                // name; it is computed even when an existing description is kept.
                String title = String.format(getContext().getResources().getString(R.string.applying_msg), GzbIMClient.getInstance().contactModule().getUserName(friendApplyMessage.getOperatorId().getId()));
                if (TextUtils.isEmpty(friendApplyMessage.getApplyDesc())) {
                    friendApplyMessage.setApplyDesc(title);
                }
            }

            // Content is null-checked only here; the instanceof test above is already false for
            // null.
            if (content != null && IPortal.ContentCategory.CONVERSATION.equals(portal.getContentCategory())) {
                Conversation conversation = ((ConversationPortalWrapper) content).getSource();
                if (conversation != null && conversation.getLatestMessage() != null) {
                    // Only chat-room conversations get extra_content_description from this method.
                    if (conversation.getConversationType() == GzbConversationType.CHATROOM) {
                        conversation.putExtraData("extra_content_description",
                            buildDescription(context, conversation.getLatestMessage()));
                    }
                }
            }
        }
        return portal;
    }

    /**
     * Returns the group content description of the latest message, prefixed with a red [@] when
     * the chat's remind message exists and is still unread. Example: "hello" with an unread remind
     * message becomes "[@]hello", with only the first three characters red. An empty description
     * is returned without the prefix.
     */
    private CharSequence buildDescription(Context context , BaseMessage latestMessage) {
        CharSequence latestMessageDesc = GzbMessageUtils.getGroupContentDescription(context , latestMessage);
        String remindMessageId = GzbIMClient.getInstance().chatMessageModule().getRemindMessageId(latestMessage.getChatWithId().getId());
        if (!TextUtils.isEmpty(remindMessageId)) {
            BaseMessage remindMessage = GzbIMClient.getInstance().chatMessageModule().getBaseMessage(remindMessageId);
            if (remindMessage != null && remindMessage.isUnread()) {
                CharSequence remind =  new SpannableString("[@]");
                ((SpannableString) remind).setSpan(
                    new ForegroundColorSpan(0xFFFF0000),
                    0,
                    remind.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                if (!TextUtils.isEmpty(remind) && !TextUtils.isEmpty(latestMessageDesc)) {
                    return TextUtils.concat(remind, latestMessageDesc);
                }
            }
        }
        return latestMessageDesc;
    }

    /**
     * Orders IPortals: portals whose sources are the same class use the portal's own compareTo. A
     * conversation against a friend application puts the pinned one first, then the newer one.
     * Example: neither pinned, conversation at 200 and application at 100 gives compare(100, 200)
     * < 0, so the conversation sorts first.
     */
    public static final class ConversationComparator implements Comparator {
        private Context context ;

        public ConversationComparator(Context context) {
            this.context = context ;
        }

        @Override
        public int compare(Object o1 , Object o2) {
            return comparePortals((IPortal) o1 , (IPortal) o2);
        }

        public int comparePortals(IPortal p1, IPortal p2) {
            // Compares the classes of the wrapped sources, not the portal categories.
            Object p1c = p1.getContent().getSource();
            Object p2c = p2.getContent().getSource();
            if (p1c.getClass().equals(p2c.getClass())) {
                return p1.compareTo(p2);
            } else {
                if (p1c instanceof Conversation && p2c instanceof FriendApplyMessage) {
                    if (((Conversation) p1c).isTop() && ((FriendApplyMessage) p2c).isTop(context)) {
                        // A conversation with no latest message uses its modified timestamp
                        // instead.
                        long conversationTime = ((Conversation) p1c).getLatestMessage() == null ? ((Conversation) p1c).getModifiedTimestamp() : ((Conversation) p1c).getLatestMessage().getTimestamp();
                        long friendAppliyMessageTime = ((FriendApplyMessage) p2c).getTimeStamp();
                        // Both pinned: the application time is compared to the conversation time,
                        // so the later timestamp sorts first.
                        return Long.valueOf(friendAppliyMessageTime).compareTo(conversationTime);
                    } else if (((Conversation) p1c).isTop() && (!((FriendApplyMessage) p2c).isTop(context))) {
                        return -1;
                    } else if ((!((Conversation) p1c).isTop()) && ((FriendApplyMessage) p2c).isTop(context)) {
                        return 1;
                    } else {
                        long conversationTime = ((Conversation) p1c).getLatestMessage() == null ? ((Conversation) p1c).getModifiedTimestamp() : ((Conversation) p1c).getLatestMessage().getTimestamp();
                        long friendAppliyMessageTime = ((FriendApplyMessage) p2c).getTimeStamp();
                        return Long.valueOf(friendAppliyMessageTime).compareTo(conversationTime);
                    }
                } else {
                    // Here p1's source is cast to FriendApplyMessage and p2's to Conversation,
                    // mirroring the branch above with the signs reversed so both argument orders
                    // agree.
                    if (((Conversation) p2c).isTop() && ((FriendApplyMessage) p1c).isTop(context)) {
                        long conversationTime = ((Conversation) p2c).getLatestMessage() == null ? ((Conversation) p2c).getModifiedTimestamp() : ((Conversation) p2c).getLatestMessage().getTimestamp();
                        long friendAppliyMessageTime = ((FriendApplyMessage) p1c).getTimeStamp();
                        return Long.valueOf(conversationTime).compareTo(friendAppliyMessageTime);
                    } else if (((Conversation) p2c).isTop() && (!((FriendApplyMessage) p1c).isTop(context))) {
                        return 1;
                    } else if ((!((Conversation) p2c).isTop()) && ((FriendApplyMessage) p1c).isTop(context)) {
                        return -1;
                    } else {
                        long conversationTime = ((Conversation) p2c).getLatestMessage() == null ? ((Conversation) p2c).getModifiedTimestamp() : ((Conversation) p2c).getLatestMessage().getTimestamp();
                        long friendAppliyMessageTime = ((FriendApplyMessage) p1c).getTimeStamp();
                        return Long.valueOf(conversationTime).compareTo(friendAppliyMessageTime);
                    }
                }
            }
        }
    }
}
