package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.event.ChatRoomEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.ChatRoomPresenter;
import com.renlelia.gzb.ui.fragment.GzbChatRoomSettingFragment;
import com.renlelia.gzb.ui.fragment.GzbPersonalChatSettingFragment;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings of one conversation ("chat_with_id", "conversation"): a chat room gets the room setting
 * page, any other conversation the personal one. The pages' requests (member list, adding
 * members, name card, files, message search, announcement and QR code pages, creating a room
 * from a one-to-one chat) are carried out here.
 */
public class ChatSettingActivity extends BaseActivity implements GzbChatRoomSettingFragment.IOnFragmentInteractionListener,
        GzbPersonalChatSettingFragment.IOnFragmentInteractionListener {

    private static final String TAG = "ChatSettingActivity";

    public static final String EXTRA_CHAT_WITH_ID = "chat_with_id";
    public static final String EXTRA_CONVERSATION = "conversation";

    private static final int REQUEST_PICK_ADD_MEMBER = 1;
    private static final int REQUEST_PICK_CREATE_ROOM = 2;

    private static final String FRAGMENT_TAG = "chat_setting";

    private String mChatWithId;
    private Conversation mConversation;
    private GzbConversationType mConversationType = GzbConversationType.PRIVATE;
    private GzbToolBar mToolBar;
    private ChatRoomPresenter mChatRoomPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting);
        mChatWithId = getIntent().getStringExtra(EXTRA_CHAT_WITH_ID);
        mConversation = getIntent().getParcelableExtra(EXTRA_CONVERSATION);
        if (mConversation != null && mConversation.getConversationType() != null) {
            mConversationType = mConversation.getConversationType();
            if (TextUtils.isEmpty(mChatWithId) && mConversation.getChatWithId() != null) {
                mChatWithId = mConversation.getChatWithId().getId();
            }
        }
        if (TextUtils.isEmpty(mChatWithId)) {
            Logger.e(TAG, "no chat_with_id, nothing to set");
            finish();
            return;
        }
        mChatRoomPresenter = new ChatRoomPresenter(this);
        mChatRoomPresenter.attachActivity(this);
        initToolBar();
        initViews();
        EventBus.getDefault().register(this);
    }

    /**
     * The room's changes (members added or removed, admin handed on) go to the room setting page;
     * the page closes, as the chat does, once the room is disbanded, left or the user removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatRoomEvent(ChatRoomEvent event) {
        Fragment page = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        boolean thisRoom = event.getChatRoom() != null && mChatWithId.equals(event.getChatRoom().getChatRoomId().getId());
        if (thisRoom && (event.getEvent() == ChatRoomEvent.EventType.DISBAND || event.getEvent() == ChatRoomEvent.EventType.QUIT
                || event.getEvent() == ChatRoomEvent.EventType.RMV_MEMBER)) {
            finish();
        } else if (page instanceof GzbChatRoomSettingFragment && thisRoom
                && (event.getEvent() == ChatRoomEvent.EventType.ROOM_CHANGE
                || event.getEvent() == ChatRoomEvent.EventType.ADMIN_TRANSFER)) {
            ((GzbChatRoomSettingFragment) page).upDateMemberData(event.getChatRoom());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mChatRoomPresenter != null) {
            mChatRoomPresenter.detachActivity(this);
            mChatRoomPresenter = null;
        }
    }

    private boolean isChatRoom() {
        return mConversationType == GzbConversationType.CHATROOM;
    }

    @Override
    protected void initToolBar() {
        mToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(mToolBar);
        mToolBar.setTitle(getString(isChatRoom() ? R.string.chat_room_info : R.string.chat_info));
        mToolBar.setRightLayoutVisibility(View.GONE);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) != null) {
            return;
        }
        Fragment fragment = isChatRoom()
                ? GzbChatRoomSettingFragment.newInstance(mChatWithId, mConversationType)
                : GzbPersonalChatSettingFragment.newInstance(mChatWithId, mConversationType);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, FRAGMENT_TAG)
                .commit();
    }

    @Override
    public void onDetachFragment(Fragment fragment) {
    }

    /* ---------------- chat room page ---------------- */

    @Override
    public void onRefreshMemberCount(int count) {
        // e.g. "Chat room info (12)"
        mToolBar.setTitle(getString(R.string.chat_room_info) + "（" + count + "）");
    }

    @Override
    public void onStartAnnounce(String chatRoomInfo) {
        openWebPage(chatRoomInfo);
    }

    @Override
    public void onShowAllMember(int source, String roomJid, String adminJid) {
        Intent intent = new Intent(this, RoomMemberListActivity.class);
        intent.putExtra("mode", source);
        intent.putExtra("chatroom_id", roomJid);
        intent.putExtra("admin_id", adminJid);
        startActivity(intent);
    }

    @Override
    public void onShowChatRoomQrCode(String chatRoomQrCode) {
        openWebPage(chatRoomQrCode);
    }

    @Override
    public void onShowAddMember(ChatRoom roomInfo) {
        if (roomInfo == null || roomInfo.getChatRoomId() == null) {
            return;
        }
        // Present members go on the pick list as fixed entries, so the picker shows them as in the room.
        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
        if (roomInfo.getRoomMembers() != null) {
            for (ChatRoomMember member : roomInfo.getRoomMembers()) {
                GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(member.getMemberJid().getId(), false));
            }
        }
        Intent intent = PickMemberUtils.openPickMemberAddChatRoomMember(this,
                getString(R.string.sub_add_member), roomInfo.getChatRoomId().getId(), "");
        startActivityForResult(intent, REQUEST_PICK_ADD_MEMBER);
    }

    @Override
    public void onOpenNameCard(String jid) {
        startActivity(IntentUtils.openVCard(this, NameCardActivity.class, jid));
    }

    @Override
    public void onFileMangerActivity() {
        Intent intent = new Intent(this, FileManagerActivity.class);
        intent.putExtra("chat_with_id", mChatWithId);
        intent.putExtra("conversation", mConversation);
        startActivity(intent);
    }

    @Override
    public void onGotoSearchMsg(GzbId gzbId) {
        SearchChatMsgActivity.startActivity(this, gzbId);
    }

    /* ---------------- personal chat page ---------------- */

    @Override
    public void onShowCreateRoom(String leaderJid, String title) {
        // The chat partner and the user are fixed members of the new room.
        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(leaderJid, false));
        String myId = GzbIMClient.getInstance().getCurrentUserId();
        if (!TextUtils.isEmpty(myId) && !myId.equals(leaderJid)) {
            GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(myId, false));
        }
        Intent intent = PickMemberUtils.openPickMemberCreateChatRoom(this,
                TextUtils.isEmpty(title) ? getString(R.string.create_chat_room) : title, "");
        startActivityForResult(intent, REQUEST_PICK_CREATE_ROOM);
    }

    private void openWebPage(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("web_url", url);
        startActivity(IntentUtils.openWebView(this, AppWebViewActivity.class, bundle));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PICK_ADD_MEMBER) {
            Bundle bundle = data != null ? data.getBundleExtra("extra_data") : null;
            String roomJid = bundle != null ? bundle.getString("chat_room_id") : null;
            if (!TextUtils.isEmpty(roomJid)) {
                // The updated room comes back through the room events the page listens to.
                mChatRoomPresenter.addRoomMembers(roomJid);
            }
        } else if (requestCode == REQUEST_PICK_CREATE_ROOM) {
            mChatRoomPresenter.createRoom("", new IResult<Object, GzbErrorCode>() {
                @Override
                public void onSuccess(Object o) {
                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The new room shows up in the conversation list.
                            Intent intent = new Intent(ChatSettingActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
                }

                @Override
                public void onError(final GzbErrorCode errorCode) {
                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg = errorCode != null ? errorCode.getDescription() : null;
                            ToastUtils.showToastText(ChatSettingActivity.this,
                                    TextUtils.isEmpty(msg) ? getString(R.string.operation_failed) : msg, Toast.LENGTH_SHORT);
                        }
                    });
                }
            });
        }
    }
}
