/*
 * Shows the members of one chat room in a grid and lets the user open a member's card, remove
 * members, add members, or hand the owner role to someone else, depending on the mode passed in
 * the launching intent. onCreate reads the mode, room id and admin id, registers with EventBus and
 * attaches a ChatRoomPresenter; initViews then asks the presenter for the room, and the answer
 * comes back as a sticky RoomInfoEvent that fills the adapter and the title. Grid taps are routed
 * by the member id of the tapped cell to add, delete-mode toggling or per-member actions. Removals
 * and transfers are confirmed in a dialog and then run through the presenter or through
 * ChatRoomManageAsyncTask, while SDK room events either close the screen or refresh the shown
 * room.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.chatroom.GzbChatRoomCmdType;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.event.ChatRoomEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.RoomMemberGridAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.ChatRoomPresenter;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.view.CustomGridView;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomMemberListActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RoomMemberListActivity";

    private CustomGridView mMembersGridView;
    private ProgressBar mLoadingView;
    private RelativeLayout mEmptyLayout;
    private RoomMemberGridAdapter mRoomMemberAdapter;

    /**
     * Null until the first RoomInfoEvent or ChatRoomEvent for this room sets it; title and count
     * code must tolerate that.
     */
    private ChatRoom mChatRoom;
    private String mChatRoomId;
    /**
     * Owner id from the intent; showDialog refuses to act unless it equals the current user's id.
     */
    private String mAdminId;
    /**
     * Shared with ChatRoomManageAsyncTask: set in onPreExecute and dismissed in onPostExecute.
     */
    private Dialog mProgressDialog;

    // 1: 删除成员模式, 4: 群主转让模式
    private int mMode;
    /**
     * Only this request code is handled in onActivityResult; results for the search request are
     * ignored there.
     */
    private static final int REQUEST_PICK_ADD_MEMBER = 2;
    private static final int REQUEST_CODE_SEARCH_CHATROOM_MEMBER = 1;

    private ChatRoomPresenter mChatRoomPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom_checkall);
        // When no mode extra is given the default 2 is neither delete (1) nor transfer (4), so the
        // screen just lists members and opens their cards.
        mMode = getIntent().getIntExtra("mode", 2);
        mChatRoomId = getIntent().getStringExtra("chatroom_id");
        mAdminId = getIntent().getStringExtra("admin_id");
        EventBus.getDefault().register(this);
        // The presenter must exist before initViews, which calls loadRoomInfo on it, and initViews
        // must run before setUpChatRoomList, which sets the adapter on the grid found there, which
        // in turn must run before setListeners, which attaches a listener to that adapter.
        mChatRoomPresenter = new ChatRoomPresenter(this);
        mChatRoomPresenter.attachActivity(this);
        initToolBar();
        initViews();
        setUpChatRoomList();
        setListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy " + this);
        EventBus.getDefault().unregister(this);
        mChatRoomPresenter.detachActivity(this);
        mChatRoomPresenter = null;
        mRoomMemberAdapter = null;
        // Clears the static listener registered when search was opened, so the search screen no
        // longer calls back into this finished activity.
        SearchChatRoomMemberActivity.registerMemberSelectedListener(null, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onChatRoomEvent(final ChatRoomEvent event) {
        // Events for any other room are ignored.
        if (mChatRoomId.equals(event.getChatRoom().getChatRoomId().getId())) {
            switch (event.getEvent()) {
                // Disbanding, quitting or a member removal in this room all close the screen.
                case DISBAND:
                case QUIT:
                case RMV_MEMBER:
                    finish();
                    break;
                // Ownership transfer and room changes replace the held room and redraw the grid
                // and the member count.
                case ADMIN_TRANSFER:
                case ROOM_CHANGE:
                    mChatRoom = event.getChatRoom();
                    mRoomMemberAdapter.setRoom(event.getChatRoom());
                    updateToolbarTitle();
                default:
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onChatRoomEvent(final ChatRoomPresenter.RoomInfoEvent event) {
        // Flagged room-info events are skipped; only unflagged ones fill the screen and hide the
        // spinner.
        if (!event.flagged) {
            Logger.i(TAG, "on chat room event. room membeers:" + event.room.getRoomMembers().size());
            mChatRoom = event.room;
            mLoadingView.setVisibility(View.GONE);
            if (mEmptyLayout != null) {
                // The empty view shows only when the loaded room has no members.
                mEmptyLayout.setVisibility(CollectionUtils.isEmpty(mChatRoom.getRoomMembers()) ? View.VISIBLE : View.GONE);
            }
            mRoomMemberAdapter.setRoom(mChatRoom);
            updateToolbarTitle();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onChatRoonControlErroEvent(final ChatRoomPresenter.ChatRoomResult chatRoomResult) {
        GzbErrorCode errorCode = chatRoomResult.error;
        if (GzbErrorCode.ERROR_REQUEST_FAILED.equals(errorCode)) {
            ToastUtils.showToast(this, R.string.operation_failed, Toast.LENGTH_SHORT);
        } else if (GzbErrorCode.ERROR_SERVER_NOT_RESPOND.equals(errorCode)) {
            ToastUtils.showToast(this, R.string.weak_network, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(this, R.string.do_fail_later_todo, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void initViews() {
        mMembersGridView = (CustomGridView) getViewById(R.id.gridview);
        mLoadingView = (ProgressBar) getViewById(R.id.progress_loading);
        mEmptyLayout = (RelativeLayout) getViewById(R.id.empty_layout);
        mLoadingView.setVisibility(View.VISIBLE);
        // Opens member search with the room id and the current toolbar title, then registers a
        // static callback that acts on the member chosen there.
        getViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GzbToolBar toolBar = (GzbToolBar) ViewUtils.findView(RoomMemberListActivity.this, R.id.toolbar);
                SearchChatRoomMemberActivity.startActivityForResult(RoomMemberListActivity.this,
                        REQUEST_CODE_SEARCH_CHATROOM_MEMBER,
                        new GzbId(mChatRoomId, GzbIdType.CHATROOM),
                        String.valueOf(toolBar.getTitle()));
                SearchChatRoomMemberActivity.registerMemberSelectedListener(RoomMemberListActivity.this, new SearchChatRoomMemberActivity.IMemberSelectedListener() {
                    @Override
                    public void onMemberSelected(Context context, Activity activity, ChatRoomMember member) {
                        // The callback may fire after this activity is gone, so it only acts when
                        // the context is still a live RoomMemberListActivity.
                        if (context != null && context instanceof RoomMemberListActivity && !((Activity) context).isFinishing()) {
                            String memberJid = member.getMemberJid().getId();
                            RoomMemberListActivity roomMemberListActivity = (RoomMemberListActivity) context;
                            // Transfer mode asks for confirmation and closes search; delete mode
                            // confirms removal and closes search; otherwise the member's card is
                            // opened on top of the still-open search screen.
                            if (mMode == 4) {
                                roomMemberListActivity.showDialog(roomMemberListActivity, GzbChatRoomCmdType.TRANSFER_ADMIN, member);
                                activity.finish();
                            } else {
                                if (roomMemberListActivity.mRoomMemberAdapter.isAllowDelete()) {
                                    roomMemberListActivity.doDelMember(member);
                                    activity.finish();
                                } else {
                                    activity.startActivity(IntentUtils.openVCard(RoomMemberListActivity.this, memberJid));
                                }
                            }
                        }
                    }
                });
            }
        });
        // The result is not returned here but arrives later through the RoomInfoEvent handler.
        mChatRoomPresenter.loadRoomInfo(mChatRoomId, false);
    }

    public void setUpChatRoomList() {
        // mChatRoom may still be null at this point; the room is handed to the adapter later
        // through setRoom.
        mRoomMemberAdapter = new RoomMemberGridAdapter(this, mChatRoom, 0);
        // Mode 1 starts with delete badges shown; mode 4 asks the adapter not to show all entries.
        if (mMode == 1) {
            mRoomMemberAdapter.setAllowDelete(true);
        } else if (mMode == 4) {
            mRoomMemberAdapter.setShowAll(false);
        }
        mMembersGridView.setAdapter(mRoomMemberAdapter);
        updateToolbarTitle();
    }

    public void onShowAddMember() {
        // 打开群组联系人选择界面
        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
        for (ChatRoomMember member : mChatRoom.getRoomMembers()) {
            GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(member.getMemberJid().getId(),false));
        }
        // The picker's result returns to onActivityResult under REQUEST_PICK_ADD_MEMBER.
        Intent intent = PickMemberUtils.openPickMemberAddChatRoomMember(this,
                getString(R.string.sub_add_member), mChatRoom.getChatRoomId().getId(), "");
        startActivityForResult(intent, REQUEST_PICK_ADD_MEMBER);
    }

    @Override
    protected void setListeners() {
        mMembersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter's list holds the add and delete cells as pseudo-members whose ids
                // are "add_btn" and "delete_btn", so the tapped cell is identified by its id.
                String userId = mRoomMemberAdapter.getMembers().get(i).getMemberJid().getId();

                if (userId.equals("add_btn")) {
                    // 群成员限制判断
                    if (mChatRoom.getRoomMembers().size() >= 1000) {
                        ToastUtils.showToast(RoomMemberListActivity.this, R.string.room_member_limited, Toast.LENGTH_LONG);
                        return;
                    }
                    // While delete badges are shown, tapping add just leaves delete mode instead
                    // of opening the picker.
                    if (mRoomMemberAdapter.isAllowDelete()) {
                        mRoomMemberAdapter.setAllowDelete(false);
                        mRoomMemberAdapter.notifyDataSetChanged();
                    } else {
                        onShowAddMember();
                    }

                } else if (userId.equals("delete_btn")) {
                    // The delete cell toggles delete mode on and off.
                    mRoomMemberAdapter.setAllowDelete(!mRoomMemberAdapter.isAllowDelete());
                    mRoomMemberAdapter.notifyDataSetChanged();
                } else {
                    onSelectedUserForNextAction(mRoomMemberAdapter.getMembers().get(i));
                }
            }
        });

        // Touching empty grid space leaves delete mode; returning false does not consume the
        // touch.
        mMembersGridView.setOnTouchBlankPositionListener(new CustomGridView.OnTouchBlankPositionListener() {
            @Override
            public boolean onTouchBlankPosition() {
                if (mRoomMemberAdapter.isAllowDelete()) {
                    mRoomMemberAdapter.setAllowDelete(false);
                    mRoomMemberAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        mRoomMemberAdapter.setClickDelButtonListener(new RoomMemberGridAdapter.ClickDelButtonListener() {
            @Override
            public void onClick(ChatRoomMember member) {
                // A tap on a member's delete badge goes through showDialog, which only proceeds
                // when the current user is the room owner.
                showDialog(RoomMemberListActivity.this, GzbChatRoomCmdType.REMOVE_MEMBER, member);
            }
        });
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolbar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(toolbar);
        // Called before the room is loaded, so in list mode the title first shows without a member
        // count.
        updateToolbarTitle();
        toolbar.setRightLayoutVisibility(View.GONE);
        toolbar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initOnService() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; the picked members are added by passing the room id
        // from the "extra_data" bundle to the presenter.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICK_ADD_MEMBER:
                    if (data != null) {
                        Bundle bundle = data.getBundleExtra("extra_data");
                        if (bundle != null) {
                            String roomJid = bundle.getString("chat_room_id");
                            if (!TextUtils.isEmpty(roomJid)) {
                                mChatRoomPresenter.addRoomMembers(roomJid);
                            }
                        }

                    }
                    break;
            }
        }
    }


    /**
     * Mode 4 uses a fixed pick title; other modes show the members title plus the count in
     * full-width parentheses, e.g. 12 members gives the title followed by "（12）", and no count
     * while mChatRoom is null.
     */
    private void updateToolbarTitle() {
        GzbToolBar toolbar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        if (mMode == 4) {
            toolbar.setTitle(getResources().getString(R.string.room_pick_session_participator));
        } else {
            String title = getResources().getString(R.string.room_members);
            if (mChatRoom != null) {
                title += "（" + mChatRoom.getRoomMembers().size() + "）";
            }
            toolbar.setTitle(title);
        }
    }

    private void onSelectedUserForNextAction(ChatRoomMember member) {
        String memberJId = member.getMemberJid().getId();

        // Transfer mode confirms a transfer; in other modes a tap removes the member while delete
        // mode is on, otherwise opens the member's card.
        if (mMode == 4) {
            showDialog(this, GzbChatRoomCmdType.TRANSFER_ADMIN, member);
        } else {
            if (mRoomMemberAdapter.isAllowDelete()) {
                doDelMember(member);
            } else {
                startActivity(IntentUtils.openVCard(this, memberJId));
            }
        }
    }

    public void doDelMember(final ChatRoomMember member) {
        String memberId = member.getMemberJid().getId();
        String curUserId = GzbIMClient.getInstance().getCurrentUserGzbId().getId();
        // The current user cannot remove themselves; a toast is shown instead.
        if (memberId.equals(curUserId)) {
            ToastUtils.showToastText(this, getResources().getString(R.string.not_allow_delete_admin), Toast.LENGTH_SHORT);
            return;
        }

        // "No" does nothing; "yes" sends REMOVE_MEMBER through the presenter. This path does not
        // check the owner id the way showDialog does.
        GzbDialogUtils.showCommonDialog(this, null, String.format(getString(R.string.del_room_member_tip), member.getMemberName()), getString(R.string.no), getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChatRoomPresenter.runCmdWithMember(mChatRoomId, GzbChatRoomCmdType.REMOVE_MEMBER, member.getMemberJid().getId());
            }
        }).show();
    }

    /**
     * 确认群主转让或删除成员
     */
    public void showDialog(Context context, final GzbChatRoomCmdType type, final ChatRoomMember member) {
        final String memberId = member.getMemberJid().getId();

        // Returns without a dialog when no owner id was passed, when the current user is not the
        // owner, or when the target is the current user.
        if (TextUtils.isEmpty(mAdminId) || (!mAdminId.equals(GzbIMClient.getInstance().getCurrentUserGzbId().getId()))
                || (memberId.equals(GzbIMClient.getInstance().getCurrentUserGzbId().getId()))) {
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // ADD_MEMBER and REMOVE_MEMBER share the delete progress text,
                        // TRANSFER_ADMIN uses the rights text; any other type confirms without
                        // doing anything.
                        if (type == GzbChatRoomCmdType.ADD_MEMBER || type == GzbChatRoomCmdType.REMOVE_MEMBER) {
                            String dialogType = getResources().getString(R.string.delete_member);
                            new ChatRoomManageAsyncTask(dialogType, memberId).execute(type);
                        } else if (type == GzbChatRoomCmdType.TRANSFER_ADMIN) {
                            String dialogType = getResources().getString(R.string.modifying_right);
                            new ChatRoomManageAsyncTask(dialogType, memberId).execute(type);
                        }

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                });
        // A transfer prompt names the member in quotes; every other type shows the generic delete
        // prompt.
        if (type == GzbChatRoomCmdType.TRANSFER_ADMIN) {
            builder.content(R.string.room_transfer_admin_tip, "\"" + member.getMemberName() + "\"");
        } else {
            builder.content(R.string.dialog_delete_member);
        }
        builder.show();
    }

    /**
     * Shows a progress dialog, issues one SDK call for the given command on the background thread,
     * and dismisses the dialog in onPostExecute once doInBackground returns, independent of the
     * SDK callbacks.
     */
    class ChatRoomManageAsyncTask extends AsyncTask<GzbChatRoomCmdType, Integer, Boolean> {

        GzbChatRoomCmdType mCmdType;
        String dialogType = "";
        String mId = "";

        public ChatRoomManageAsyncTask(String dialogType, String id) {
            this.dialogType = dialogType;
            mId = id;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = GzbDialogUtils.showProgressDialog(RoomMemberListActivity.this, getResources().getString(R.string.tip), dialogType);
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    // The back key is consumed so the progress dialog cannot be dismissed with it;
                    // other keys are left to the dialog.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }

        @Override
        protected Boolean doInBackground(GzbChatRoomCmdType... params) {
            // Only the first command argument is used.
            mCmdType = params[0];
            if (mCmdType == GzbChatRoomCmdType.REMOVE_MEMBER) {
                // The SDK removal call takes a list, so the single member id is wrapped in a
                // one-element list; its callbacks take no action.
                List<String> users = new ArrayList<String>();
                users.add(mId);
                GzbIMClient.getInstance().chatRoomModule().rmvRoomMembers(mChatRoomId, users, new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String resultCode) {
                    }

                    @Override
                    public void onError(GzbErrorCode error) {

                    }
                });
            } else if (mCmdType == GzbChatRoomCmdType.TRANSFER_ADMIN) {
                // A successful transfer closes this screen; a failure shows a network toast.
                GzbIMClient.getInstance().chatRoomModule().transferRoomAdmin(mChatRoomId, mId, new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String resultCode) {
                        finish();
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        ToastUtils.showToastText(RoomMemberListActivity.this, getResources().getString(R.string.network_wrong), Toast.LENGTH_SHORT);
                    }
                });
            }
            // The return value is always false and onPostExecute does not read it.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuc) {
            super.onPostExecute(isSuc);

            if (RoomMemberListActivity.this != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Clears the command so the task holds no state after finishing.
                mCmdType = null;
            }
        }
    }
}
