/*
 * Loads chat-room lists and room details and runs room commands on worker threads, handing results
 * to the view as event-bus posts. The tid constructor creates a content observer on the chat-room
 * table, registered only while a view is attached; each table change re-queries either the rooms
 * for that tid or the top-contact rooms. Load methods keep one task per kind and cancel the
 * previous one before starting the next. Each command method builds a ChatRoomCmdTask carrying
 * only the argument its command type reads. Room creation reports through the caller's callback,
 * member addition reports nothing, and commands post a ChatRoomResult only when the SDK reports an
 * error.
 */
package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.GzbChatRoomCmdType;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.dba.chatroom.ChatRoomTable;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver{
    private static final String LOG_TAG = ChatRoomPresenter.class.getSimpleName();

    /**
     * Kept so CreateRoomTask can be built with it; the base class receives the same context in the
     * constructor.
     */
    private Context context;
    /**
     * Stays empty unless the tid constructor sets it; onChange tests it with TextUtils.isEmpty, so
     * both an empty and a null tid fall back to reloading top-contact rooms.
     */
    private String chatRoomTid = "";
    /**
     * Null when the single-argument constructor is used, which is why attachActivity and
     * detachActivity check it before registering or unregistering.
     */
    private ForceLoadContentObserver observer;

    /**
     * Each task field holds the most recent task of its kind, so the next request of that kind can
     * cancel it before replacing it.
     */
    private TidRoomListTask tidTask = null;
    private TopContactTask topTask = null;
    private RoomInfoTask infoTask = null;
    private CreateRoomTask createTask = null;
    private AddMembersTask addMembersTask = null;
    private ChatRoomCmdTask cmdTask = null;

    /**
     * The view must be an Activity or null; any other type fails the cast. Routing through
     * attachActivity registers the observer along with the base attach.
     */
    @Override
    public void attachView(@Nullable Object view) {
        attachActivity((Activity) view);
    }

    @Override
    public void detachView(@Nullable Object view) {
        detachActivity((Activity) view);
    }

    /**
     * No observer is created here, so a presenter built this way never reloads on table changes;
     * its data comes only from explicit load calls.
     */
    public ChatRoomPresenter(Context context) {
        super(context, LOG_TAG);
        this.context = context;
    }

    /**
     * 重点关注一下tid，如果没有tid则展示企信置顶的群组
     */
    public ChatRoomPresenter(Context context, String tid) {
        super(context, LOG_TAG);
        this.context = context;
        this.chatRoomTid = tid;

        // Only the chat-room table URI is watched, so changes to other tables never reach
        // onChange.
        List<Uri> chatRoomUris = new ArrayList<>(7);
        chatRoomUris.add(ChatRoomTable.CONTENT_URI);
        observer = new ForceLoadContentObserver(context, this, chatRoomUris);
    }

    /**
     * Runs once per change notification from ForceLoadContentObserver; because each load call
     * cancels its predecessor, a burst of changes leaves only the newest query task in its field.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        //数据变化后有tid则按tid重新查询群组列表，否则重新加载置顶的群组
        Logger.d(LOG_TAG, "\u63a5\u6536\u5230\u7fa4\u7ec4(ChatRoom)\u6570\u636e\u5e93\u53d8\u5316\u7684\u901a\u77e5: uri = " + uri + "  mTid: " + chatRoomTid);
        if (!TextUtils.isEmpty(chatRoomTid)) {
            loadRoomsByTid(chatRoomTid);
        } else {
            loadTopContacts();
        }
    }

    /**
     * Calls the base attachView directly rather than this class's override, which would route
     * straight back here and recurse.
     */
    public void attachActivity(@Nullable Activity activity) {
        super.attachView(activity);
        if (observer != null) {
            observer.registerObserver();
        }
    }

    /**
     * Mirrors attachActivity, again calling the base method to avoid recursion; unregistering
     * stops onChange reloads once the view has gone.
     */
    public void detachActivity(@Nullable Activity activity) {
        super.detachView(activity);
        if (observer != null) {
            observer.unregisterObserver();
        }
    }

    /**
     * 加载置顶的群组
     */
    public void loadTopContacts() {
        // Cancel and drop the earlier top-contact task so only the newest one is tracked; its list
        // arrives as a ChatRoomListEvent on the attached bus.
        if (topTask != null) {
            topTask.cancel();
            topTask = null;
        }
        topTask = new TopContactTask();
        runOnWorkerThread(topTask);
    }

    /**
     * 加载tid对应的所有群组
     */
    public void loadRoomsByTid(String tid) {
        // Same replace-the-previous pattern as loadTopContacts; both post ChatRoomListEvent, so a
        // subscriber cannot tell a tid list from a top list by event type.
        if (tidTask != null) {
            tidTask.cancel();
            tidTask = null;
        }
        tidTask = new TidRoomListTask(tid);
        runOnWorkerThread(tidTask);
    }

    /**
     * 加载某个群的信息
     */
    public void loadRoomInfo(String id, boolean owner) {
        // The owner flag plays no part in the lookup; it is copied unchanged into
        // RoomInfoEvent.flagged for the view.
        if (infoTask != null) {
            infoTask.cancel();
            infoTask = null;
        }
        infoTask = new RoomInfoTask(id, owner);
        runOnWorkerThread(infoTask);
    }

    /**
     * 创建群
     */
    public void createRoom(String id, IResult<Object, GzbErrorCode> callback) {
        // The outcome goes to the caller's callback, not to the event bus; member ids come from
        // the SDK pick list as it stands when the task runs, not when this method is called.
        if (createTask != null) {
            createTask.cancel();
            createTask = null;
        }
        createTask = new CreateRoomTask(context, id, callback);
        runOnWorkerThread(createTask);
    }

    public void addRoomMembers(String id) {
        // Picked editable contacts are added on the worker thread; no callback is passed to the
        // SDK, so no success or error reaches the view from this call.
        if (addMembersTask != null) {
            addMembersTask.cancel();
            addMembersTask = null;
        }
        addMembersTask = new AddMembersTask(id);
        runOnWorkerThread(addMembersTask);

    }

    /**
     * 群组执行带成员的命令
     * @param roomId 群ID
     * @param cmdType 命令类型
     * @param memberId 成员ID
     */
    public void runCmdWithMember(String roomId, GzbChatRoomCmdType cmdType, String memberId) {

        resetCmd();

        // Only memberId is set; among the switch cases, REMOVE_MEMBER is the one that reads it,
        // wrapping it in a one-element list.
        cmdTask = new ChatRoomCmdTask(roomId, cmdType);
        cmdTask.setMemberId(memberId);
        runOnWorkerThread(cmdTask);
    }

    /**
     * 群组执行带签名命令
     * @param roomId 群ID
     * @param cmdType 命令类型
     * @param sign 签名
     */
    public void runCmdWithSign(String roomId, GzbChatRoomCmdType cmdType, String sign) {

        resetCmd();

        // MODIFY_SIGN is the case that reads sign; any other command type ignores it.
        cmdTask = new ChatRoomCmdTask(roomId, cmdType);
        cmdTask.setSign(sign);

        runOnWorkerThread(cmdTask);
    }

    /**
     * 群组执行带群名称命令
     * @param roomId 群ID
     * @param cmdType 命令类型
     * @param name 群名
     */
    public void runCmdWithName(String roomId, GzbChatRoomCmdType cmdType, String name) {

        resetCmd();

        // MODIFY_NAME is the case that reads roomName; other command types ignore it.
        cmdTask = new ChatRoomCmdTask(roomId, cmdType);
        cmdTask.setRoomName(name);

        runOnWorkerThread(cmdTask);
    }

    /**
     * 群组执行带开关设置命令
     * @param roomId 群ID
     * @param cmdType 命令类型
     */
    public void runCmdAllowAddMember(String roomId, GzbChatRoomCmdType cmdType, boolean allow) {

        resetCmd();

        // ALLOW_ADD_MEMBER reads allowAddMember; the other boolean fields keep their default
        // false.
        cmdTask = new ChatRoomCmdTask(roomId, cmdType);
        cmdTask.setAllowAddMember(allow);

        runOnWorkerThread(cmdTask);
    }

    public void runCmdAllowExit(String roomId, GzbChatRoomCmdType cmdType, boolean allow) {

        resetCmd();

        // ALLOW_EXIT_CHATROOM is the case that reads allowExit.
        cmdTask = new ChatRoomCmdTask(roomId, cmdType);
        cmdTask.setAllowExit(allow);

        runOnWorkerThread(cmdTask);
    }

    public void runCmdAllowConf(String roomId, GzbChatRoomCmdType cmdType, boolean allow) {

        resetCmd();

        // ALLOW_MAKE_CONF is the case that reads allowConf.
        cmdTask = new ChatRoomCmdTask(roomId, cmdType);
        cmdTask.setAllowConf(allow);

        runOnWorkerThread(cmdTask);
    }

    public void runCmd(String roomId, GzbChatRoomCmdType cmdType) {

        resetCmd();

        // No optional field is set, so this fits the cases that read only roomId: EXIT_CHATROOM,
        // DISBAND_CHATROOM, ADD_TOP_CONTACT and DEL_TOP_CONTACT. For example, runCmd(id,
        // MODIFY_NAME) would hand modifyRoomName a null name.
        cmdTask = new ChatRoomCmdTask(roomId, cmdType);

        runOnWorkerThread(cmdTask);
    }

    private void resetCmd() {
    }

    /********************************** 群信息变化 **********************************/
    public static class ChatRoomListEvent {
        /**
         * Filled by both TopContactTask and TidRoomListTask with the SDK's list exactly as
         * returned, with no copy and no null check.
         */
        public List<ChatRoom> rooms;
    }

    public static class RoomInfoEvent {
        public ChatRoom room;
        /**
         * Carries the owner argument of loadRoomInfo unchanged.
         */
        public boolean flagged;
        /**
         * Read from the contact module at the moment the task runs.
         */
        public boolean freeUser;
    }

    public static class ChatRoomResult {
        /**
         * Never set to true in this class; a posted result always comes from an error callback, so
         * subscribers see success false with error filled in.
         */
        public boolean success;
        public GzbErrorCode error;
    }

    /********************************** 异步获取群信息 **********************************/
    private class TopContactTask extends TaskRunnable {

        public TopContactTask() {
        }

        @Override
        protected void doRun() {
            // Runs on a worker thread; the list is posted through getAttachedEventBus so the
            // attached view's subscriber receives it.
            List<ChatRoom> rooms = GzbIMClient.getInstance().chatRoomModule().getTopContactChatRoomList();
            ChatRoomPresenter.ChatRoomListEvent event = new ChatRoomPresenter.ChatRoomListEvent();
            event.rooms = rooms;

            getAttachedEventBus().post(event);
        }
    }

    private class TidRoomListTask extends TaskRunnable {

        private String tid;

        public TidRoomListTask(String tid) {
            this.tid = tid;
        }

        @Override
        protected void doRun() {
            // Same as TopContactTask except that the query filters by the tid captured at
            // construction.
            List<ChatRoom> rooms = GzbIMClient.getInstance().chatRoomModule().getChatRoomListByTid(tid);
            ChatRoomPresenter.ChatRoomListEvent event = new ChatRoomPresenter.ChatRoomListEvent();
            event.rooms = rooms;

            getAttachedEventBus().post(event);
        }
    }

    private class RoomInfoTask extends TaskRunnable {

        private String id;
        private boolean owner;

        public RoomInfoTask(String id, boolean owner) {
            this.id = id;
            this.owner = owner;
        }

        @Override
        protected void doRun() {
            // Room, owner flag and free-user state are all gathered on the worker thread before a
            // single post, so the view receives them together.
            ChatRoom room = GzbIMClient.getInstance().chatRoomModule().getChatRoomById(id);

            ChatRoomPresenter.RoomInfoEvent event = new ChatRoomPresenter.RoomInfoEvent();
            event.room = room;
            event.flagged = owner;
            event.freeUser = GzbIMClient.getInstance().contactModule().isFreeUser();

            getAttachedEventBus().post(event);
        }
    }

    private class CreateRoomTask extends TaskRunnable {

        private Context context;
        private String roomId;
        private IResult<Object, GzbErrorCode> callback;

        public CreateRoomTask(Context context, String id, IResult<Object, GzbErrorCode> callback) {
            this.context = context;
            this.roomId = id;
            this.callback = callback;
        }

        @Override
        protected void doRun() {
            // Only PickContact entries contribute user ids and other BasePickEntity subclasses are
            // skipped; picks of contact u1, a non-contact entry and contact u2 give users [u1,
            // u2].
            List<String> users = new ArrayList<>();
            List<BasePickEntity> picked = GzbIMClient.getInstance().contactModule().getPickList().getPickedList();
            for (BasePickEntity entity : picked) {
                if (entity instanceof PickContact) {
                    users.add(((PickContact)entity).getUserId());
                }
            }

            // Empty strings fill the first two arguments; roomId, the collected users and the
            // caller's callback pass straight through to the SDK.
            GzbIMClient.getInstance().chatRoomModule().createRoom("", "", roomId, users, callback);
        }
    }

    private class AddMembersTask extends TaskRunnable {

        private String roomId;

        public AddMembersTask(String id) {
            this.roomId = id;
        }

        @Override
        protected void doRun() {
            List<String> users = new ArrayList<>();
            List<BasePickEntity> picked = GzbIMClient.getInstance().contactModule().getPickList().getPickedList();
            for (BasePickEntity entity : picked) {
                // Unlike CreateRoomTask, a contact must also report isEditable(); picks of u1
                // (editable) and u2 (not editable) send only [u1].
                if (entity instanceof PickContact && entity.isEditable()) {
                    users.add(((PickContact)entity).getUserId());
                }
            }

            GzbIMClient.getInstance().chatRoomModule().addRoomMembers(roomId, users, null);
        }
    }

    private class ChatRoomCmdTask extends TaskRunnable {

        private String roomId;
        private GzbChatRoomCmdType cmdType;

        /**
         * Optional arguments, each set by exactly one runCmd method; unset strings stay null and
         * unset flags stay false.
         */
        private String memberId;
        private String sign;
        private String roomName;
        private boolean allowAddMember;
        private boolean allowExit;
        private boolean allowConf;

        public ChatRoomCmdTask(String roomId, GzbChatRoomCmdType cmdType) {
            this.roomId = roomId;
            this.cmdType = cmdType;
        }

        public void setMemberId(String memberId) {
            this.memberId = memberId;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public void setRoomName(String name) {
            this.roomName = name;
        }

        public void setAllowAddMember(boolean allow) {
            this.allowAddMember = allow;
        }

        public void setAllowExit(boolean allow) {
            this.allowExit = allow;
        }

        public void setAllowConf(boolean allow) {
            this.allowConf = allow;
        }

        @Override
        protected void doRun() {
            // One result object, declared final so the anonymous callbacks can capture it, is
            // shared by whichever case runs; it is posted only from an error callback.
            final ChatRoomPresenter.ChatRoomResult result = new ChatRoomPresenter.ChatRoomResult();
            // cmdType picks both the SDK call and the optional field that is read; a null cmdType
            // throws NullPointerException on the switch.
            switch (cmdType) {

                // Only the error path reaches the view here; a successful exit posts nothing from
                // this task.
                case EXIT_CHATROOM: {
                    GzbIMClient.getInstance().chatRoomModule().exitRoom(roomId, new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(String id) {
                            handleSuccess(id);
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            handleError(error);
                        }

                        public void handleSuccess(String id) {
                            // 成功
                        }

                        public void handleError(GzbErrorCode error) {
                            // 失败
                            result.error = error;
                            getAttachedEventBus().post(result);
                        }
                    });
                    break;
                }
                case DISBAND_CHATROOM: {
                    GzbIMClient.getInstance().chatRoomModule().disbandRoom(roomId, new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(String id) {
                            handleSuccess(id);
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            handleError(error);
                        }

                        public void handleSuccess(String id) {
                            // 成功
                        }

                        public void handleError(GzbErrorCode error) {
                            // 失败
                            result.error = error;
                            getAttachedEventBus().post(result);
                        }
                    });
                    break;
                }
                case REMOVE_MEMBER: {
                    List<String> members = new ArrayList<>();
                    // The single memberId becomes a one-element list for the SDK's list-based
                    // removal call.
                    members.add(memberId);
                    GzbIMClient.getInstance().chatRoomModule().rmvRoomMembers(roomId, members, new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(String id) {
                            handleSuccess(id);
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            handleError(error);
                        }

                        public void handleSuccess(String id) {
                            // 成功
                        }

                        public void handleError(GzbErrorCode error) {
                            // 失败
                            result.error = error;
                            getAttachedEventBus().post(result);
                        }
                    });
                    break;
                }
                case MODIFY_SIGN: {
                    GzbIMClient.getInstance().chatRoomModule().modifyRoomSign(roomId, sign, new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(String id) {
                            handleSuccess(id);
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            handleError(error);
                        }

                        public void handleSuccess(String id) {
                            // 成功
                        }

                        public void handleError(GzbErrorCode error) {
                            // 失败
                            result.error = error;
                            getAttachedEventBus().post(result);
                        }
                    });
                    break;
                }
                case MODIFY_NAME: {
                    GzbIMClient.getInstance().chatRoomModule().modifyRoomName(roomId, roomName, new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(String id) {
                            handleSuccess(id);
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            handleError(error);
                        }

                        public void handleSuccess(String id) {
                            // 成功
                        }

                        public void handleError(GzbErrorCode error) {
                            // 失败
                            result.success = false;
                            result.error = error;
                            getAttachedEventBus().post(result);
                        }
                    });
                    break;
                }
                case ALLOW_ADD_MEMBER: {
                    GzbIMClient.getInstance().chatRoomModule().allowAddMember(roomId, allowAddMember, new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(String id) {
                            handleSuccess(id);
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            handleError(error);
                        }

                        public void handleSuccess(String id) {
                            // 成功
                        }

                        public void handleError(GzbErrorCode error) {
                            // 失败
                            result.success = false;
                            result.error = error;
                            getAttachedEventBus().post(result);
                        }
                    });
                    break;
                }
                case ALLOW_EXIT_CHATROOM: {
                    GzbIMClient.getInstance().chatRoomModule().allowMemberExit(roomId, allowExit, new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(String id) {
                            handleSuccess(id);
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            handleError(error);
                        }

                        public void handleSuccess(String id) {
                            // 成功
                        }

                        public void handleError(GzbErrorCode error) {
                            // 失败
                            result.success = false;
                            result.error = error;
                            getAttachedEventBus().post(result);
                        }
                    });
                    break;
                }
                case ALLOW_MAKE_CONF: {
                    GzbIMClient.getInstance().chatRoomModule().allowMakeConference(roomId, allowConf, new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(String id) {
                            handleSuccess(id);
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            handleError(error);
                        }

                        public void handleSuccess(String id) {
                            // 成功
                        }

                        public void handleError(GzbErrorCode error) {
                            // 失败
                            result.success = false;
                            result.error = error;
                            getAttachedEventBus().post(result);
                        }
                    });
                    break;
                }
                case ADD_TOP_CONTACT: {
                    List<GzbId> topList = new ArrayList<>();
                    // The room id is wrapped as a GzbId tagged CHATROOM, in a one-element list,
                    // because the top-contact module takes a list of GzbId.
                    topList.add(new GzbId(roomId, GzbIdType.CHATROOM));
                    GzbIMClient.getInstance().topContactModule().addTopContacts(topList, new IResult<Void, GzbErrorCode>() {
                        @Override
                        public void onSuccess(Void unused) {
                            handleSuccess(unused);
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            handleError(error);
                        }

                        public void handleSuccess(Void unused) {
                            // 成功
                        }

                        public void handleError(GzbErrorCode error) {
                            // 失败
                            result.success = false;
                            result.error = error;
                            getAttachedEventBus().post(result);
                        }
                    });
                    break;
                }
                case DEL_TOP_CONTACT: {
                    List<GzbId> topList = new ArrayList<GzbId>();
                    // Mirrors ADD_TOP_CONTACT, removing the same CHATROOM-tagged id from the top
                    // contacts.
                    topList.add(new GzbId(roomId, GzbIdType.CHATROOM));
                    GzbIMClient.getInstance().topContactModule().deleteTopContacts(topList, new IResult<Void, GzbErrorCode>() {
                        @Override
                        public void onSuccess(Void unused) {
                            handleSuccess(unused);
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            handleError(error);
                        }

                        public void handleSuccess(Void unused) {
                            // 成功
                        }

                        public void handleError(GzbErrorCode error) {
                            // 失败
                            result.success = false;
                            result.error = error;
                            getAttachedEventBus().post(result);
                        }
                    });
                    break;
                }
                // Any other command type makes no SDK call and posts nothing.
                default:
                    break;
            }
        }
    }
}
