/*
 * Shows the settings screen for a single chat room as one RecyclerView of typed rows, and turns
 * taps on those rows into room commands, IM-client calls or requests to the hosting activity.
 * newInstance stores the room id and conversation type as arguments. onActivityCreated reads them,
 * creates the two presenters, registers with EventBus and calls initViews, which shows a progress
 * state, asks ChatRoomPresenter for the room and installs an empty adapter. The RoomInfoEvent that
 * follows fills mChatRoom, sets mChatRoomType (company when there is no admin, admin when the
 * admin id is the current user's, normal otherwise) and rebuilds the row list. Row data objects
 * carry a resource id and a type bit; ListItemFactory maps that bit to a layout and a view holder,
 * and each holder reads the fragment's shared fields when it binds. Command results come back as
 * EventBus events that refresh the rows or show a toast.
 */
package com.renlelia.gzb.ui.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.chatroom.GzbChatRoomCmdType;
import com.syvitec.sdk.contact.data.Tenement;
import com.syvitec.sdk.event.SyncMessageEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.SdkVersion;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.adapter.RoomMemberGridAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;
import com.renlelia.gzb.presenter.ChatFetchPresenter;
import com.renlelia.gzb.presenter.ChatRoomPresenter;
import com.renlelia.gzb.ui.dialog.GzbAlertDialog;
import com.renlelia.gzb.ui.dialog.GzbProgressDialog;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.view.CustomGridView;
import com.renlelia.gzb.view.ProgressLayout;
import com.renlelia.gzb.view.switchbutton.GzbSwitchButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GzbChatRoomSettingFragment extends BaseFragment {
    /**
     * Log tag, used when createViewHolder meets a view type it does not know.
     */
    private static final String TAG = "ChatRoomSettingActivity";
    private RecyclerView mChatRoomRecyclerView;
    private RoomMemberGridAdapter mRoomMemberAdapter;
    private ProgressLayout mProgressLayout;
    private ChatRoomPresenter mChatRoomPresenter;

    /**
     * The host activity, set in onAttach and nulled in onDetach; this is why most callbacks check
     * it before use.
     */
    private IOnFragmentInteractionListener mListener;

    /**
     * Room kinds kept in mChatRoomType: NORMAL is 0, ADMIN is 1 and COMPANY is 1 << 1 = 2. They
     * are compared with == only, never combined as flags.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ADMIN = 0x1;
    public static final int TYPE_COMPANY = TYPE_ADMIN << 1;

    /**
     * Stores the room id and conversation type under the keys that onActivityCreated reads back.
     * The type must not be null, because onActivityCreated calls getValue on it.
     */
    public static GzbChatRoomSettingFragment newInstance(String chatWithId,
                                                         GzbConversationType conversationType) {
        GzbChatRoomSettingFragment fragment = new GzbChatRoomSettingFragment();
        Bundle args = new Bundle();
        args.putString("chat_with_id", chatWithId);
        args.putSerializable("gzb_conversation_type", conversationType);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only inflates the layout; initViews looks views up later through getView, so it relies on
     * this view having been returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gzb_fragment_chatroom_setting, container,
                false);
    }

    /**
     * Arguments are read first because ChatFetchPresenter is built from the room id and type
     * value. initViews runs last because it starts the room load, which needs both presenters to
     * exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            mChatWithId = getArguments().getString("chat_with_id");
            mGzbConversationType = (GzbConversationType) getArguments().
                    getSerializable("gzb_conversation_type");
        }

        // Bound to the host activity here and detached again in onDestroy; every room command in
        // this class goes through this presenter.
        mChatRoomPresenter = new ChatRoomPresenter(getActivity());
        mChatRoomPresenter.attachActivity(getActivity());
        EventBus.getDefault().register(this);

        // Used only by the "sync all messages" row; the outcome of its fetch comes back as a
        // SyncMessageEvent.
        mPresenter = new ChatFetchPresenter(getActivity(), mChatWithId, mGzbConversationType.getValue());
        mPresenter.onActivityAttached(getActivity());

        initViews();
    }

    /**
     * Starts an asynchronous load; the room itself arrives later through onChatRoomEvent, not as a
     * return value.
     */
    protected void initMemberData() {
        mChatRoomPresenter.loadRoomInfo(mChatWithId, false);
    }

    /**
     * Sticky main-thread subscriber for loaded room info. Example of the type rule: admin id "u1"
     * with current user "u1" gives TYPE_ADMIN, admin id "u2" gives TYPE_NORMAL, and a null admin
     * id gives TYPE_COMPANY. When the event carries no room, only the empty layout is shown and
     * the rows built earlier are left in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onChatRoomEvent(final ChatRoomPresenter.RoomInfoEvent event) {
        // A flagged event is dropped before anything changes, so the progress layout stays as it
        // is.
        if (event.flagged) {
            return;
        }

        mIsFreeUser = event.freeUser;
        // The progress spinner is hidden whether or not a room arrived; the empty layout below
        // covers the null case.
        mProgressLayout.showContent();
        mChatRoom = event.room;

        if (mEmptyLayout != null) {
            mEmptyLayout.setVisibility(mChatRoom == null ? View.VISIBLE : View.GONE);
        }

        if (mChatRoom != null) {
            mRoomSubject = mChatRoom.getSubject();
            mRoomDesc = mChatRoom.getDescription();
            if (mChatRoom.getAdminId() == null) {
                mChatRoomType = TYPE_COMPANY;
            } else if (mChatRoom.getAdminId().getId().equals(GzbIMClient.getInstance().getCurrentUserGzbId().getId())) {
                mChatRoomType = TYPE_ADMIN;
            } else {
                mChatRoomType = TYPE_NORMAL;
            }
            // mRealMemberCount drives the 50-member "more" link, the 1000-member add limit and the
            // conference-size check in the switch rows.
            mRealMemberCount = mChatRoom.getRoomMembers().size();
            upDateMemberCount(mChatRoom.getRoomMembers().size());

            updateSettingListItem();
        }
    }

    /**
     * The host must implement IOnFragmentInteractionListener, otherwise attaching fails with a
     * RuntimeException. onAttachFragment lets the host keep a reference to this fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOnFragmentInteractionListener) {
            mListener = (IOnFragmentInteractionListener) context;
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IOnFragmentInteractionListener");
        }

    }

    /**
     * After this, mListener is null, so any callback that arrives late must not rely on it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDetachFragment(this);
        mListener = null;
    }

    /**
     * Runs in initViews, normally before the room has loaded, so the list usually starts empty and
     * is filled later by updateSettingListItem. The fixed-size flag stays false because the number
     * of rows changes when the room type or its flags change.
     */
    private void setUpSettingAdapter() {
        List<BaseListItem> baseListItems = new ArrayList<>();

        if (mChatRoom != null) {
            setUpSettingListItem(baseListItems);
        }

        mChatRoomRecyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        mChatRoomRecyclerView.setLayoutManager(linearLayoutManager);

        mCustomAdapter = new CustomListItemAdapter<>(getActivity(),
                listItemFactory, baseListItems);
        // With no item animator, the full rebuilds done by notifyDataSetChanged redraw rows
        // without fade or move animations.
        mChatRoomRecyclerView.setItemAnimator(null);
        mChatRoomRecyclerView.setAdapter(mCustomAdapter);
    }

    /**
     * Appends rows in display order: a spacer, the member grid and a spacer, then a block that
     * depends on mChatRoomType, and always a final spacer. Company rooms get file manager, top
     * contact, do-not-disturb, search, sync, name, description, an optional QR code and three
     * switches. Other rooms add the announcement row first, and at the end an admin gets the
     * admin-rights row and the dissolve row, while a member gets the exit row only if the room
     * allows members to leave.
     */
    private void setUpSettingListItem(List<BaseListItem> baseListItems) {
        baseListItems.add(listItemFactory.createSpaceListItem(R.id.space));
        baseListItems.add(listItemFactory.createGridListItem(R.id.member_grid));
        baseListItems.add(listItemFactory.createSpaceListItem(R.id.space));
        if (mChatRoomType == TYPE_COMPANY) {
            baseListItems.add(listItemFactory
                    .createJumpListItem(R.id.file_manager, R.string.file_manager));
            baseListItems.add(listItemFactory
                    .createSwitchListItem(R.id.add_to_contact, R.string.add_topcontact));
            baseListItems.add(listItemFactory
                    .createSwitchListItem(R.id.message_not_disturb, R.string.message_not_disturb));
            baseListItems.add(listItemFactory
                    .createSimpleListItem(R.id.search_chats, R.string.search_chats));
            baseListItems.add(listItemFactory
                    .createSimpleListItem(R.id.sync_all_messages, R.string.sync_all_messages));
            baseListItems.add(listItemFactory.createSpaceListItem(R.id.space));
            baseListItems.add(listItemFactory
                    .createEditListItem(R.id.session_name, R.string.session_name));
            baseListItems.add(listItemFactory
                    .createEditListItem(R.id.chatroom_desc, R.string.chatroom_desc));

            // The QR code row needs a non-empty admin id and current user id, and then either the
            // current user is the admin or members may invite.
            if (mChatRoom != null && mChatRoom.getAdminId() != null
                    && !TextUtils.isEmpty(mChatRoom.getAdminId().getId())
                    && GzbIMClient.getInstance() != null
                    && GzbIMClient.getInstance().getCurrentUserGzbId() != null
                    && !TextUtils.isEmpty(GzbIMClient.getInstance().getCurrentUserGzbId().getId())
                    && (mChatRoom.getAdminId().getId().equals(GzbIMClient.getInstance().getCurrentUserGzbId().getId())
                    || mChatRoom.getMemberInviteFlag())) {
                baseListItems.add(listItemFactory.createSimpleListItem(R.id.chatroom_qr_code,
                        R.string.chatroom_qr_code));
            }

            baseListItems.add(listItemFactory.createSwitchListItem(R.id.set_tenement_chatroom,
                    R.string.set_tenement_chatroom));
            baseListItems.add(listItemFactory.createSwitchListItem(R.id.allow_add_setting,
                    R.string.allow_add_setting));
            baseListItems.add(listItemFactory.createSwitchListItem(R.id.allow_conf,
                    R.string.allow_conf));
        } else {
            baseListItems.add(listItemFactory
                    .createJumpListItem(R.id.chatroom_announcement, R.string.chatroom_announcement));
            baseListItems.add(listItemFactory
                    .createJumpListItem(R.id.file_manager, R.string.file_manager));
            baseListItems.add(listItemFactory
                    .createSwitchListItem(R.id.add_to_contact, R.string.add_topcontact));
            baseListItems.add(listItemFactory
                    .createSwitchListItem(R.id.message_not_disturb, R.string.message_not_disturb));
            baseListItems.add(listItemFactory
                    .createSimpleListItem(R.id.search_chats, R.string.search_chats));
            baseListItems.add(listItemFactory
                    .createSimpleListItem(R.id.sync_all_messages, R.string.sync_all_messages));
            baseListItems.add(listItemFactory.createSpaceListItem(R.id.space));
            baseListItems.add(listItemFactory
                    .createEditListItem(R.id.session_name, R.string.session_name));
            baseListItems.add(listItemFactory
                    .createEditListItem(R.id.chatroom_desc, R.string.chatroom_desc));

            // Offers the QR code when the current user is the admin or when members are allowed to
            // invite.
            if ((mChatRoom != null && mChatRoom.getAdminId().getId().equals(
                    GzbIMClient.getInstance().getCurrentUserGzbId().getId()))
                    || mChatRoom.getMemberInviteFlag()) {
                baseListItems.add(listItemFactory.createSimpleListItem(R.id.chatroom_qr_code,
                        R.string.chatroom_qr_code));
            }
            baseListItems.add(listItemFactory.createSwitchListItem(R.id.set_tenement_chatroom,
                    R.string.set_tenement_chatroom));
            baseListItems.add(listItemFactory.createSwitchListItem(R.id.allow_add_setting,
                    R.string.allow_add_setting));
            baseListItems.add(listItemFactory.createSwitchListItem(R.id.allow_conf,
                    R.string.allow_conf));

            // The admin's dissolve row and a member's exit row share the id exit_or_dissolve;
            // ExitViewHolder chooses the text and the command from mChatRoomType when clicked.
            if (mChatRoomType == TYPE_ADMIN) {
                baseListItems.add(listItemFactory.createJumpListItem(R.id.modify_admin_right,
                        R.string.modify_admin_right));
                baseListItems.add(listItemFactory.createSpaceListItem(R.id.space));
                baseListItems.add(listItemFactory.createExitListItem(R.id.exit_or_dissolve,
                        R.string.dissolve_room));
            } else {
                // A non-admin sees the exit row only when the room's member-exit flag is set;
                // otherwise the list ends without it.
                if (mChatRoom.getMemberExitFlag()) {
                    baseListItems.add(listItemFactory.createSpaceListItem(R.id.space));
                    baseListItems.add(listItemFactory.createExitListItem(R.id.exit_or_dissolve,
                            R.string.exit_room));
                }
            }
        }
        // Trailing spacer, added for every room type.
        baseListItems.add(listItemFactory.createSpaceListItem(R.id.space));
    }

    /**
     * Rebuilds the entire row list from the current fields and rebinds every row. Because binding
     * re-reads switch states from mChatRoom and preferences, error handlers call this to put a
     * switch back to its stored value. It needs mCustomAdapter, so it must not run before
     * setUpSettingAdapter.
     */
    private void updateSettingListItem() {
        List<BaseListItem> baseListItems = new ArrayList<>();

        setUpSettingListItem(baseListItems);
        mCustomAdapter.setDataSource(baseListItems);
        mCustomAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on a background executor because it reads tenant ids and tenant records from the
     * contact module. With no tenants, or a destroyed activity, it returns without feedback. With
     * exactly one tenant the room is bound to it directly; with several, the Tenement records are
     * loaded here and a chooser dialog is shown on the main thread.
     */
    private void onChangeToTenementChatRoom() {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                List<String> tenementIds = GzbIMClient.getInstance().contactModule().getTenementIds();
                if (CollectionUtils.isEmpty(tenementIds) || getActivity() == null
                        || ContextUtils.isActivityDestroyed(getActivity())) {
                    return;
                }

                if (tenementIds.size() == 1) {
                    GzbIMClient.getInstance().chatRoomModule().setTenementChatRoom(
                            mChatRoom.getChatRoomId().getId(), tenementIds.get(0), new IResult<String, GzbErrorCode>() {
                                @Override
                                public void onSuccess(String s) {
                                }

                                @Override
                                public void onError(GzbErrorCode e) {
                                    ToastUtils.showToastText(getActivity(),
                                            getResources().getString(R.string.do_fail_later_todo), Toast.LENGTH_SHORT);
                                    // On failure, rebuilding the rows moves the tenement switch
                                    // back to the state the room object reports.
                                    updateSettingListItem();
                                }
                            });
                } else {
                    final List<Tenement> tenements = new ArrayList<>();
                    for (String tenementId : tenementIds) {
                        tenements.add(GzbIMClient.getInstance().contactModule().getTenementByTid(tenementId));
                    }

                    // Dialogs must be shown from the main thread, so the chooser is posted to the
                    // main looper after the lookups finish.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }

                            // The chooser is built only once, so later calls reuse the tenant list
                            // that was loaded the first time.
                            if (mChooseTenementDialog == null) {
                                initChooseTenementDialog(tenements);
                            }
                            mChooseTenementDialog.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up the views, shows the spinner until the RoomInfoEvent arrives, starts the room load
     * and then installs the adapter.
     */
    @Override
    protected void initViews() {
        mProgressLayout = (ProgressLayout) getViewById(getView(), R.id.progress_layout);
        mProgressLayout.showProgress();
        mChatRoomRecyclerView = (RecyclerView) getViewById(getView(), R.id.chatroom_recyclerview);
        mEmptyLayout = (RelativeLayout) getViewById(getView(), R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(getView(), R.id.empty_textView);

        initMemberData();
        setUpSettingAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Undoes the EventBus registration and both presenter attachments made in onActivityCreated;
     * mPresenter is nulled, so nothing may call startFetch after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mPresenter.onActivityDetached(getActivity());
        mPresenter = null;
        if (mChatRoomPresenter != null) {
            mChatRoomPresenter.detachActivity(getActivity());
        }
    }

    /**
     * Applies a room object handed in from outside, using the same type rule as onChatRoomEvent,
     * then refreshes rows, count, subject, description and the member grid. It uses
     * mRoomMemberAdapter, which is only created when the grid row binds, so it must run after the
     * grid has been shown.
     */
    public void upDateMemberData(ChatRoom chatRoom) {
        this.mChatRoom = chatRoom;
        if (mChatRoom.getAdminId() == null) {
            mChatRoomType = TYPE_COMPANY;
        } else {
            if (mChatRoom.getAdminId().getId().equals(GzbIMClient.getInstance().getCurrentUserGzbId().getId())) {
                mChatRoomType = TYPE_ADMIN;
            } else {
                mChatRoomType = TYPE_NORMAL;
            }
        }

        updateSettingListItem();

        mRealMemberCount = mChatRoom.getRoomMembers().size();

        upDateMemberCount(mRealMemberCount);

        updateRoomSubject(chatRoom.getSubject());
        updateRoomDesc(chatRoom.getDescription());

        mRoomMemberAdapter.setRoom(mChatRoom);
        // Leaves delete mode, so the grid shows the new member set without delete badges.
        mRoomMemberAdapter.allowDelete = false;
    }

    /**
     * Leaves the grid's delete mode if it is active; otherwise it does nothing and does not
     * redraw.
     */
    void refreshMemberGirdAdapter() {
        if (mRoomMemberAdapter != null && mRoomMemberAdapter.isAllowDelete()) {
            mRoomMemberAdapter.setAllowDelete(false);
            mRoomMemberAdapter.notifyDataSetChanged();
        }
    }

    public void doAddMemberManageAsyncTask() { }

    /**
     * Keeps the confirmation dialog so that both of its button handlers can dismiss it.
     */
    private Dialog delMemDialog = null;

    /**
     * Refuses to remove the current user, using a toast. Otherwise it looks up the member's name
     * off the main thread, then posts a confirmation dialog to the main thread. Answering yes
     * sends REMOVE_MEMBER, and the result returns as a ChatRoomResult. getActivity is checked on
     * both threads because the fragment can detach in between.
     */
    public void doDelMember(final String jid) {
        if (jid.equals(GzbIMClient.getInstance().getCurrentUserGzbId().getId())) {
            ToastUtils.showToastText(getContext(),
                    getResources().getString(R.string.not_allow_delete_admin), Toast.LENGTH_SHORT);
            return;
        }

        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                // The confirmation text is the del_room_member_tip format filled with the user
                // name that the contact module returns for the id.
                final String delTips = String.format(getActivity().
                                getString(R.string.del_room_member_tip),
                        GzbIMClient.getInstance().contactModule().getUserName(jid));

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        delMemDialog = GzbDialogUtils.showCommonDialog(getActivity(), null, delTips,
                                getActivity().getString(R.string.no),
                                getActivity().getString(R.string.yes),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (delMemDialog != null) {
                                            delMemDialog.dismiss();
                                        }
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Remembers which member is being removed before the
                                        // command is sent.
                                        mDeleteMemJid = jid;
                                        mChatRoomPresenter.runCmdWithMember(mChatWithId,
                                                GzbChatRoomCmdType.REMOVE_MEMBER, jid);
                                        if (delMemDialog != null) {
                                            delMemDialog.dismiss();
                                        }
                                    }
                                });

                        delMemDialog.show();
                    }
                });
            }
        });
    }

    /**
     * Stores the value only; the name row shows it the next time it binds.
     */
    void updateRoomSubject(String roomSubject) {
        this.mRoomSubject = roomSubject;
    }

    /**
     * Stores the value only; the description row reads it the next time it binds.
     */
    void updateRoomDesc(String roomDesc) {
        this.mRoomDesc = roomDesc;
    }

    /**
     * Forwards the count to the host; the count is dropped while the fragment is detached.
     */
    void upDateMemberCount(int realMemberCount) {

        if (mListener != null) {
            mListener.onRefreshMemberCount(realMemberCount);
        }
    }

    /**
     * Handles every ChatRoomResult posted by ChatRoomPresenter. Success rebuilds the rows to show
     * the new state. Failure picks a toast: REQUEST_FAILED gives "operation failed",
     * SERVER_NOT_RESPOND gives "weak network", and any other error gives the generic retry text.
     * Being sticky, a result posted before registration is delivered as soon as the fragment
     * registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onChatRoonControlErroEvent(final ChatRoomPresenter.ChatRoomResult result) {
        if (result.success) {
            updateSettingListItem();
            return;
        }

        GzbErrorCode error = result.error;

        if (GzbErrorCode.ERROR_REQUEST_FAILED.equals(error)) {
            ToastUtils.showToast(getActivity(), R.string.operation_failed, Toast.LENGTH_SHORT);
        } else if (GzbErrorCode.ERROR_SERVER_NOT_RESPOND.equals(error)) {
            ToastUtils.showToast(getActivity(), R.string.weak_network, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToastText(getActivity(),
                    getResources().getString(R.string.do_fail_later_todo), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Closes the blocking progress dialog opened by the sync row, then toasts success or failure
     * from the event status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onSyncMessageEvent(SyncMessageEvent event) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (event.getStatus() == SyncMessageEvent.Status.SUCCESS) {
            ToastUtils.showToast(getActivity(), R.string.sync_succ, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(getActivity(), R.string.sync_fail, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Stays 0 until a room has been loaded.
     */
    private int mRealMemberCount = 0;
    private String mRoomSubject;
    private String mRoomDesc;
    /**
     * Last name entered in the edit dialog, kept after trimming.
     */
    private String mModifyRoomSuject;
    private String mModifyDesc;
    private ChatRoom mChatRoom;
    /**
     * Public and defaulting to TYPE_NORMAL until a room loads; every holder checks it when it
     * binds or is clicked.
     */
    public int mChatRoomType = TYPE_NORMAL;
    private GzbConversationType mGzbConversationType;
    /**
     * Room id from the arguments; empty until onActivityCreated reads them.
     */
    private String mChatWithId = "";
    private List<String> mAddMembers = new ArrayList<>();
    private Dialog mProgressDialog;
    private ChatFetchPresenter mPresenter;
    /**
     * These three flags are filled just before each permission command, copying the current room
     * values for the two settings that are not being changed.
     */
    private boolean isMemberExitEnabled;
    private boolean isConfEnabled;
    private boolean isMemberInviteEnabled;
    private String mDeleteMemJid;
    /**
     * An inner, non-static factory, so the view holders it creates can reach this fragment's
     * fields.
     */
    private ListItemFactory listItemFactory = new ListItemFactory();
    private TextView mEmptyTextView;
    private RelativeLayout mEmptyLayout;
    public boolean isUpdateDate;
    private CustomListItemAdapter<BaseListItem> mCustomAdapter;
    private GzbChatRoomCmdType mCmdType;
    /**
     * Created lazily by initChooseTenementDialog the first time several tenants are found.
     */
    private GzbRecyclerBottomSheetDialog mChooseTenementDialog;
    /**
     * Set from RoomInfoEvent; when true the tenement switch is locked.
     */
    private boolean mIsFreeUser;

    /**
     * Builds a non-cancelable bottom sheet with a header, a separator, one row and separator per
     * tenant, a wide separator and a Cancel row; for 2 tenants that is 1 + 1 + 2 × 2 + 1 + 1 = 8
     * items. A tenant row dismisses the sheet and binds the room to that tenant id. Cancel
     * dismisses it and rebuilds the rows so the switch goes back to unchecked. Because the sheet
     * is not cancelable, only these rows can close it.
     */
    private void initChooseTenementDialog(List<Tenement> tenements) {
        // Raw list, because header, separator and text items are different menu item types.
        List menuItems = new ArrayList<>();
        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.choose_tenement,
                R.color.gray_666666, null));
        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());

        for (final Tenement tenement : tenements) {
            menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(tenement.getName(),
                    R.color.gray_333333, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View view) {
                    if (mChooseTenementDialog.isShowing()) {
                        mChooseTenementDialog.dismiss();
                    }

                    GzbIMClient.getInstance().chatRoomModule().setTenementChatRoom(
                            mChatRoom.getChatRoomId().getId(), tenement.getTid(), new IResult<String, GzbErrorCode>() {
                                @Override
                                public void onSuccess(String s) {
                                }

                                @Override
                                public void onError(GzbErrorCode e) {
                                    ToastUtils.showToastText(getActivity(),
                                            getResources().getString(R.string.do_fail_later_todo), Toast.LENGTH_SHORT);
                                    updateSettingListItem();
                                }
                            });
                }
            }));
            menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
        }

        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel,
                R.color.gray_666666, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                if (mChooseTenementDialog.isShowing()) {
                    mChooseTenementDialog.dismiss();
                    updateSettingListItem();
                }
            }
        }));

        // Not cancelable, so the back key or an outside tap cannot leave the tenement switch on
        // without a choice being made.
        mChooseTenementDialog = new GzbRecyclerBottomSheetDialog(getActivity());
        mChooseTenementDialog.setCancelable(false);
        GzbRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new GzbRecyclerBottomSheetDialog.BottomSheetAdapter(getActivity(), menuItems);
        mChooseTenementDialog.setAdapter(adapter);
    }

    /**
     * Static adapter that takes the view type from each item's type bit and lets the factory
     * create the matching holder. setDataSource swaps the list without notifying, so the caller
     * must call notifyDataSetChanged, as updateSettingListItem does.
     */
    public static class CustomListItemAdapter<LISTITEM extends BaseListItem>
            extends RecyclerView.Adapter<BaseViewHolder> {

        private List<LISTITEM> mCustomListItems;
        private Context mContext;
        private ListItemFactory listItemFactory;

        public void setDataSource(List<LISTITEM> customListItems) {
            mCustomListItems = customListItems;
        }

        public CustomListItemAdapter(Context context, ListItemFactory listItemFactory,
                                     List<LISTITEM> customListItems) {
            mContext = context;
            mCustomListItems = customListItems;
            this.listItemFactory = listItemFactory;
            // Stable ids are switched on here, so getItemId returns each row's resource id.
            setHasStableIds(true);
        }

        /**
         * Returns the row's resource id as its stable id; because stable ids are enabled in the
         * constructor, the superclass branch is not reached through this adapter.
         */
        @Override
        public long getItemId(int position) {
            return hasStableIds() ? mCustomListItems.get(position).getItemId()
                    : super.getItemId(position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return listItemFactory.createViewHolder(mContext, parent, viewType);
        }

        /**
         * Before a switch holder is reused, the conference tip is hidden and the switch is enabled
         * again, so a disabled state from one row does not carry over to another.
         */
        @Override
        public void onViewRecycled(BaseViewHolder holder) {
            super.onViewRecycled(holder);

            if (holder instanceof SwitchViewHolder) {
                SwitchViewHolder switchHolder = (SwitchViewHolder) holder;
                switchHolder.setSwitchDefault();
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder baseViewHolder, int position) {
            baseViewHolder.onBindViewHolder(mCustomListItems.get(position), position);
        }

        @Override
        public int getItemViewType(int position) {
            return mCustomListItems.get(position).getItemType();
        }

        @Override
        public int getItemCount() {
            return mCustomListItems.size();
        }
    }

    /**
     * Binds the member grid. Each bind creates a new RoomMemberGridAdapter and stores it in the
     * fragment field, which other fragment methods then use. Taps are routed by the member id:
     * "add_btn" and "delete_btn" are action cells, and any other id is a real member.
     */
    public class GridViewHolder<LISTITEM extends GridListItem> extends BaseViewHolder<LISTITEM> {

        public GridViewHolder(Context context, View itemView) {
            super(context, itemView);
            mGridView = (CustomGridView) itemView.findViewById(R.id.gridview);
            mMoreMemberText = (TextView) itemView.findViewById(R.id.more_member);
        }

        @Override
        public void onBindViewHolder(final GridListItem customListItem, int position) {
            this.itemView.setId(customListItem.getId());
            // The "more" link appears only above 50 members: 51 shows it, 50 hides it.
            mMoreMemberText.setVisibility(mRealMemberCount > 50 ? View.VISIBLE : View.GONE);
            mRoomMemberAdapter = new RoomMemberGridAdapter(getActivity(), mChatRoom);
            mGridView.setAdapter(mRoomMemberAdapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mRoomMemberAdapter != null) {
                        String gzbIdString = mRoomMemberAdapter.getMembers()
                                .get(position).getMemberJid().getId();
                        // The add cell is blocked at 1000 members or more. Below that, if delete
                        // mode is on, a tap only leaves delete mode; otherwise the host opens the
                        // add-member screen.
                        if (gzbIdString.equals("add_btn")) {
                            if (mRealMemberCount >= 1000) {
                                ToastUtils.showToast(getActivity(),
                                        R.string.room_member_limited, Toast.LENGTH_LONG);
                            } else {
                                if (mRoomMemberAdapter.isAllowDelete()) {
                                    mRoomMemberAdapter.setAllowDelete(false);
                                    mRoomMemberAdapter.notifyDataSetChanged();
                                } else {
                                    if (mListener != null) {
                                        mListener.onShowAddMember(mChatRoom);
                                    }
                                }
                            }
                        } else if (gzbIdString.equals("delete_btn")) {
                            // Above 50 members the delete cell opens the host's full member list
                            // with source 1 and the admin id, or "" when the room has none. At 50
                            // or fewer it toggles delete mode inside the grid.
                            if (mRealMemberCount > 50) {
                                if (mListener != null) {
                                    mListener.onShowAllMember(1, mChatWithId,
                                            mChatRoom.getAdminId() == null ? "" : mChatRoom.getAdminId().getId());
                                }
                            } else {
                                mRoomMemberAdapter.setAllowDelete(!mRoomMemberAdapter.isAllowDelete());
                                mRoomMemberAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // A member tap starts the removal confirmation in delete mode and
                            // opens the member's name card otherwise.
                            if (mRoomMemberAdapter.isAllowDelete()) {
                                doDelMember(gzbIdString);
                            } else {
                                mListener.onOpenNameCard(gzbIdString);
                            }
                        }
                    }
                }
            });

            // A touch on an empty grid area leaves delete mode and redraws the grid.
            mGridView.setOnTouchBlankPositionListener(new CustomGridView.OnTouchBlankPositionListener() {

                @Override
                public boolean onTouchBlankPosition() {
                    if (mRoomMemberAdapter.isAllowDelete()) {
                        mRoomMemberAdapter.setAllowDelete(false);
                        mRoomMemberAdapter.notifyDataSetChanged();
                        return false;
                    }
                    return false;
                }

            });

            // The per-member delete badge uses the same confirmation path as a member tap in
            // delete mode.
            mRoomMemberAdapter
                    .setClickDelButtonListener(new RoomMemberGridAdapter.ClickDelButtonListener() {

                        @Override
                        public void onClick(ChatRoomMember visitor) {
                            doDelMember(visitor.getMemberJid().getId());
                        }
                    });

            // The "more" link opens the full member list with source 2.
            mMoreMemberText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onShowAllMember(2, mChatWithId,
                                mChatRoom.getAdminId() == null ? "" : mChatRoom.getAdminId().getId());
                    }
                }
            });
        }

        public CustomGridView mGridView;
        public TextView mMoreMemberText;
    }

    /**
     * Spacer rows have nothing to bind.
     */
    public class SpaceViewHolder<LISTITEM extends SpaceListItem>
            extends BaseViewHolder<LISTITEM> {

        public SpaceViewHolder(Context context, View itemView) {
            super(context, itemView);
        }

        @Override
        public void onBindViewHolder(SpaceListItem customListItem, int position) {
        }
    }

    /**
     * One holder type serves every switch row, choosing what to show and what to send from the row
     * id.
     */
    public class SwitchViewHolder extends SimpleViewHolder<SwitchListItem> {
        public GzbSwitchButton mChatRoomSwitchBtn;
        public TextView mConfMaxTips;
        public RelativeLayout mHalfWhiteMask;

        public SwitchViewHolder(Context context, View itemView) {

            super(context, itemView);
            mChatRoomSwitchBtn = (GzbSwitchButton) itemView.findViewById(R.id.chatroom_switch_btn);
            mConfMaxTips = (TextView) itemView.findViewById(R.id.conf_max_text);
            mHalfWhiteMask = (RelativeLayout) itemView.findViewById(R.id.half_white_mask);
        }

        /**
         * Called from onViewRecycled; it resets only the conference tip and the enabled state, and
         * null checks cover layouts that lack those views.
         */
        public void setSwitchDefault() {
            if (mConfMaxTips != null) {
                mConfMaxTips.setVisibility(View.GONE);
            }
            if (mChatRoomSwitchBtn != null) {
                mChatRoomSwitchBtn.setEnabled(true);
            }
        }

        @Override
        public void onBindViewHolder(final SwitchListItem customListItem, int position) {
            super.onBindViewHolder(customListItem, position);
            // The listener is removed before any setChecked call so that restoring state during
            // bind does not send commands; a new one is attached at the end.
            mChatRoomSwitchBtn.setOnCheckedChangeListener(null);

            if (customListItem.getId() == R.id.add_to_contact) {
                // The top-contact state comes from user preferences. For admins the switch is
                // forced on, locked and masked.
                mChatRoomSwitchBtn.setChecked(UserPreHelper.getTopContactFromPreference(getActivity(), mChatWithId));

                if (mChatRoomType == TYPE_ADMIN) {
                    mChatRoomSwitchBtn.setEnabled(false);
                    mChatRoomSwitchBtn.setChecked(true);
                    mHalfWhiteMask.setVisibility(View.VISIBLE);
                }
            } else if (customListItem.getId() == R.id.message_not_disturb) {
                // The do-not-disturb state is read from the chat room module for the current user
                // and this room.
                mChatRoomSwitchBtn.setChecked(GzbIMClient.getInstance().chatRoomModule().isNotDisturb(GzbIMClient.getInstance().getCurrentUserJid(), mChatWithId));
            } else if (customListItem.getId() == R.id.allow_add_setting) {
                // The invite switch reflects the room flag and is locked and masked for anyone who
                // is not the admin.
                mChatRoomSwitchBtn.setChecked(mChatRoom.getMemberInviteFlag());

                if (mChatRoomType == TYPE_COMPANY || mChatRoomType != TYPE_ADMIN) {
                    mChatRoomSwitchBtn.setEnabled(false);
                    mHalfWhiteMask.setVisibility(View.VISIBLE);
                }
            } else if (customListItem.getId() == R.id.allow_exit_setting) {
                mChatRoomSwitchBtn.setChecked(mChatRoom.getMemberExitFlag());

                if (mChatRoomType == TYPE_COMPANY || mChatRoomType != TYPE_ADMIN) {
                    mChatRoomSwitchBtn.setEnabled(false);
                    mHalfWhiteMask.setVisibility(View.VISIBLE);
                }
            } else if (customListItem.getId() == R.id.allow_conf) {
                // The conference cap comes from the general config key, defaulting to 120. With
                // 130 members and a cap of 120, the switch is disabled, the tip is shown and it is
                // formatted with "120".
                int max = SharePreHelper.getGeneralConfig(getActivity(),
                        "conference.member.maxCount", 120);
                if (mRealMemberCount > max) {
                    mChatRoomSwitchBtn.setChecked(false);
                }
                mChatRoomSwitchBtn.setEnabled(mRealMemberCount <= max);

                mConfMaxTips.setVisibility(mRealMemberCount > max ? View.VISIBLE : View.GONE);
                mConfMaxTips.setText(String.format(getResources().getString(R.string.conf_max_tips), max + ""));

                mChatRoomSwitchBtn.setChecked(mChatRoom.isCreateConfEnabled());

                if (mChatRoomType == TYPE_COMPANY || mChatRoomType != TYPE_ADMIN) {
                    mChatRoomSwitchBtn.setEnabled(false);
                    mHalfWhiteMask.setVisibility(View.VISIBLE);
                }
            } else if (customListItem.getId() == R.id.set_tenement_chatroom) {
                // The tenement switch is checked when the room has tenement ids. It is locked for
                // non-admins and for free users.
                mChatRoomSwitchBtn.setChecked(!CollectionUtils.isEmpty(mChatRoom.getTenementId()));

                if (mChatRoomType != TYPE_ADMIN || mIsFreeUser) {
                    mChatRoomSwitchBtn.setEnabled(false);
                    mHalfWhiteMask.setVisibility(View.VISIBLE);
                }
            }

            // Dispatches a user toggle by row id to a presenter command or a direct IM-client
            // call.
            mChatRoomSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (customListItem.getId() == R.id.add_to_contact) {
                        // Toggling top contact sends ADD_TOP_CONTACT or DEL_TOP_CONTACT through
                        // the presenter, and the result returns as a ChatRoomResult.
                        if (isChecked) {
                            mChatRoomPresenter.runCmd(mChatWithId, GzbChatRoomCmdType.ADD_TOP_CONTACT);
                        } else {
                            mChatRoomPresenter.runCmd(mChatWithId, GzbChatRoomCmdType.DEL_TOP_CONTACT);
                        }
                    } else if (customListItem.getId() == R.id.message_not_disturb) {
                        // Do-not-disturb needs a network: offline, only a toast is shown. On a
                        // failed call, SERVER_NOT_RESPOND gives "weak network" and any other error
                        // gives "operation failed".
                        if (!NetworkUtils.isNetworkConnected(getActivity())) {
                            ToastUtils.showToastText(getActivity(), getString(R.string.network_wrong), Toast.LENGTH_SHORT);
                        } else {
                            GzbIMClient.getInstance().chatRoomModule().notDisturb(GzbIMClient.getInstance().
                                    getCurrentUserJid(), mChatWithId, isChecked, new IResult<Void, GzbErrorCode>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                }

                                @Override
                                public void onError(GzbErrorCode e) {
                                    if (e == GzbErrorCode.ERROR_SERVER_NOT_RESPOND) {
                                        ToastUtils.showToast(getActivity(), R.string.weak_network, Toast.LENGTH_SHORT);
                                    } else {
                                        ToastUtils.showToast(getActivity(), R.string.operation_failed, Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                        }
                    } else if (customListItem.getId() == R.id.allow_add_setting) {
                        // Sent only by the admin. The three fields record the new invite value
                        // together with the room's current exit and conference values.
                        if (mChatRoomType == TYPE_ADMIN) {
                            isMemberInviteEnabled = isChecked;
                            isMemberExitEnabled = mChatRoom.getMemberExitFlag();
                            isConfEnabled = mChatRoom.isCreateConfEnabled();

                            mChatRoomPresenter.runCmdAllowAddMember(mChatWithId,
                                    GzbChatRoomCmdType.ALLOW_ADD_MEMBER, isMemberInviteEnabled);
                        }
                    } else if (customListItem.getId() == R.id.allow_exit_setting) {
                        // Same pattern for the member-exit permission: the new value plus the
                        // current invite and conference values.
                        if (mChatRoomType == TYPE_ADMIN) {
                            isMemberExitEnabled = isChecked;
                            isConfEnabled = mChatRoom.isCreateConfEnabled();
                            isMemberInviteEnabled = mChatRoom.getMemberInviteFlag();

                            mChatRoomPresenter.runCmdAllowExit(mChatWithId,
                                    GzbChatRoomCmdType.ALLOW_EXIT_CHATROOM, isMemberExitEnabled);
                        }
                    } else if (customListItem.getId() == R.id.allow_conf) {
                        // Same pattern for the conference permission, which is sent with
                        // ALLOW_MAKE_CONF.
                        if (mChatRoomType == TYPE_ADMIN) {
                            isConfEnabled = isChecked;
                            isMemberInviteEnabled = mChatRoom.getMemberInviteFlag();
                            isMemberExitEnabled = mChatRoom.getMemberExitFlag();

                            mChatRoomPresenter.runCmdAllowConf(mChatWithId, GzbChatRoomCmdType.ALLOW_MAKE_CONF,
                                    isConfEnabled);
                        }
                    } else if (customListItem.getId() == R.id.set_tenement_chatroom) {
                        // Turning tenement mode on first asks for confirmation in a non-cancelable
                        // dialog. OK starts onChangeToTenementChatRoom, and Cancel rebuilds the
                        // rows to uncheck the switch. Turning it off sends the change right away,
                        // and on error the rows are rebuilt to restore the switch.
                        if (isChecked) {
                            new MaterialDialog.Builder(getActivity())
                                    .theme(Theme.LIGHT)
                                    .title(getResources().getString(R.string.tip))
                                    .content(getResources().getString(R.string.set_tenement_chatroom_tip))
                                    .cancelable(false)
                                    .positiveText(R.string.ok)
                                    .negativeText(R.string.cancel)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            dialog.dismiss();
                                            onChangeToTenementChatRoom();
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {
                                            dialog.dismiss();
                                            updateSettingListItem();
                                        }
                                    })
                                    .show();
                        } else {
                            GzbIMClient.getInstance().chatRoomModule().setTenementChatRoom(
                                    mChatRoom.getChatRoomId().getId(), "", new IResult<String, GzbErrorCode>() {
                                        @Override
                                        public void onSuccess(String s) {
                                        }

                                        @Override
                                        public void onError(GzbErrorCode e) {
                                            ToastUtils.showToastText(getActivity(),
                                                    getResources().getString(R.string.do_fail_later_todo), Toast.LENGTH_SHORT);
                                            updateSettingListItem();
                                        }
                                    });
                        }
                    }
                }
            });
        }
    }

    /**
     * Base holder for titled rows: it sets the view id and title and handles taps on plain rows
     * (sync, search, QR code). Subclasses call this bind and then set their own click listener,
     * which replaces the one set here.
     */
    public class SimpleViewHolder<LISTITEM extends SimpleListItem> extends BaseViewHolder<LISTITEM> {
        public TextView mTitleTextView;

        public SimpleViewHolder(Context context, View itemView) {
            super(context, itemView);
            mTitleTextView = (TextView) itemView.findViewById(R.id.chatroom_title_text);
        }

        @Override
        public void onBindViewHolder(final LISTITEM customListItem, int position) {
            this.itemView.setId(customListItem.getId());
            mTitleTextView.setText(customListItem.getTitleResId());

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sync row is matched by id; the search and QR rows are matched by their
                    // title resource.
                    if (customListItem.getId() == R.id.sync_all_messages) {
                        // A non-cancelable progress dialog that stays open until
                        // onSyncMessageEvent dismisses it.
                        mProgressDialog = new GzbProgressDialog.Builder(R.layout
                                .gzb_progress_dialog_sync_all_message, getActivity())
                                .progress(true, 0)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.sync_all_messages_ing)
                                .setCancelable(false)
                                .show();

                        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                // Returning true for the back key consumes it, so the user cannot
                                // close the dialog while the fetch runs.
                                return keyCode == KeyEvent.KEYCODE_BACK;
                            }
                        });
                        mPresenter.startFetch();
                    } else if (customListItem.getTitleResId() == R.string.search_chats) {
                        if (mListener != null) {
                            mListener.onGotoSearchMsg(new GzbId(mChatWithId, GzbIdType.CHATROOM));
                        }
                    } else if (customListItem.getTitleResId() == R.string.chatroom_qr_code) {
                        // Asks the service for the room's QR code content and hands the string to
                        // the host. Any error only shows the network-error toast.
                        GzbIMClient.getInstance().simpleServiceModule().showChatRoomQrCode(
                                mChatWithId, new IResult<String, GzbErrorCode>() {
                                    @Override
                                    public void onSuccess(String s) {
                                        if (mListener != null) {
                                            mListener.onShowChatRoomQrCode(s);
                                        }
                                    }

                                    @Override
                                    public void onError(GzbErrorCode e) {
                                        ToastUtils.showToast(itemView.getContext(),
                                                R.string.network_wrong, Toast.LENGTH_SHORT);
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Navigation rows. The announcement row fetches an external URL for the room's id and passes
     * it to the host, and errors are ignored. The admin-rights row opens the member list with
     * source 4. The file-manager row asks the host to open file management.
     */
    public class JumpViewHolder extends SimpleViewHolder<JumpListItem> {
        public JumpViewHolder(Context context, View itemView) {
            super(context, itemView);
            mJumpBtn = (ImageView) itemView.findViewById(R.id.chatroom_jump_button);
        }

        @Override
        public void onBindViewHolder(final JumpListItem customListItem, int position) {
            super.onBindViewHolder(customListItem, position);

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customListItem.getId() == R.id.chatroom_announcement) {
                        GzbIMClient.getInstance().simpleServiceModule().getExternalUrl(GzbIdUtils.generateJid(mChatWithId,
                                GzbIdType.CHATROOM), "chatRoom",
                                "notifications", new IResult<String, GzbErrorCode>() {
                                    @Override
                                    public void onSuccess(String url) {
                                        if (mListener != null) {
                                            mListener.onStartAnnounce(url);
                                        }
                                    }

                                    @Override
                                    public void onError(GzbErrorCode e) {
                                    }
                                });
                    } else if (customListItem.getId() == R.id.modify_admin_right) {
                        if (mListener != null) {
                            mListener.onShowAllMember(4, mChatWithId,
                                    mChatRoom.getAdminId() == null ? "" : mChatRoom.getAdminId().getId());
                        }
                    } else if (customListItem.getId() == R.id.file_manager) {
                        if (mListener != null) {
                            mListener.onFileMangerActivity();
                        }
                    }
                }
            });

            // The arrow button replays the row's own click. callOnClick, on API 15 and above,
            // calls the listener directly without the click sound or the accessibility event that
            // performClick produces.
            mJumpBtn.setOnClickListener(new View.OnClickListener() {
                @TargetApi(15)
                @Override
                public void onClick(View view) {
                    if (SdkVersion.isAtLeastApi15()) {
                        itemView.callOnClick();
                    } else {
                        itemView.performClick();
                    }
                }
            });
        }

        public ImageView mJumpBtn;
    }

    /**
     * Rows for the room name and description. The edit arrow is visible only to the admin, and a
     * row tap opens the edit dialog only for the admin.
     */
    public class EditViewHolder extends SimpleViewHolder<EditListItem> {

        public EditViewHolder(Context context, View itemView) {
            super(context, itemView);
            mEditText = (TextView) itemView.findViewById(R.id.chatroom_edit_text);
            mEditBtn = (ImageView) itemView.findViewById(R.id.chatroom_jump_button);
        }

        @Override
        public void onBindViewHolder(final EditListItem customListItem, int position) {
            super.onBindViewHolder(customListItem, position);

            // Re-evaluated on every bind, so the arrow appears or disappears after the room type
            // changes and the rows are rebuilt.
            mEditBtn.setVisibility(mChatRoomType == TYPE_ADMIN ? View.VISIBLE : View.GONE);

            if (customListItem.getId() == R.id.session_name) {
                mEditText.setText(mRoomSubject);
            } else if (customListItem.getId() == R.id.chatroom_desc) {
                mEditText.setText(mRoomDesc);
            }

            mEditBtn.setOnClickListener(new View.OnClickListener() {
                @TargetApi(15)
                @Override
                public void onClick(View view) {
                    if (SdkVersion.isAtLeastApi15()) {
                        itemView.callOnClick();
                    } else {
                        itemView.performClick();
                    }
                }
            });

            this.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Non-admins can see the values but taps do nothing.
                    if (mChatRoomType != TYPE_ADMIN) {
                        return;
                    }

                    final View inputView = ViewUtils.inflate(getActivity(),
                            R.layout.gzb_dialog_modify_room_content, null);
                    TextView inputTip = (TextView) inputView.findViewById(R.id.input_tip);
                    final EditText editText = (EditText) inputView.findViewById(R.id.input_edit);

                    if (customListItem.getId() == R.id.session_name) {
                        inputTip.setText(R.string.chatroom_name_label);
                        editText.setText(mRoomSubject);
                        // Places the cursor at the end of the current name; mRoomSubject must not
                        // be null here.
                        editText.setSelection(mRoomSubject.length());
                        new GzbAlertDialog
                                .Builder(R.layout.gzb_alert_dialog_modify_room_subject,
                                getActivity())
                                .setTitle(R.string.chatroom_name)
                                .setView(inputView)
                                .setCancelable(true)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The name is trimmed and checked. Empty input shows "name
                                        // empty", more than 20 characters shows "too long", and
                                        // anything else is sent as MODIFY_NAME. For example "
                                        // Team  " becomes "Team", which is 4 characters and is
                                        // sent.
                                        mModifyRoomSuject = editText.getText().toString().trim();

                                        if (TextUtils.isEmpty(mModifyRoomSuject)) {
                                            ToastUtils.showToast(getActivity(), R.string.name_empty,
                                                    Toast.LENGTH_SHORT);
                                        } else if (mModifyRoomSuject.length() > 20) {
                                            ToastUtils.showToast(getActivity(), R.string.str_team_name_too_long,
                                                    Toast.LENGTH_SHORT);
                                        } else {
                                            mChatRoomPresenter.runCmdWithName(mChatWithId,
                                                    GzbChatRoomCmdType.MODIFY_NAME, mModifyRoomSuject);
                                        }
                                    }
                                })
                                .show();
                    } else if (customListItem.getId() == R.id.chatroom_desc) {
                        inputTip.setText(R.string.chatroom_desc_label);
                        editText.setText(mRoomDesc);
                        // Places the cursor at the end of the current description; mRoomDesc must
                        // not be null here.
                        editText.setSelection(mRoomDesc.length());
                        new GzbAlertDialog
                                .Builder(R.layout.gzb_alert_dialog_modify_room_subject,
                                getActivity())
                                .setTitle(R.string.chatroom_desc)
                                .setView(inputView)
                                .setCancelable(true)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The description is sent as typed, untrimmed and without
                                        // a length check, through MODIFY_SIGN.
                                        mModifyDesc = editText.getText().toString();
                                        mChatRoomPresenter.runCmdWithSign(mChatWithId,
                                                GzbChatRoomCmdType.MODIFY_SIGN, mModifyDesc);
                                    }
                                })
                                .show();
                    }
                }
            });
        }

        public TextView mEditText;
        public ImageView mEditBtn;
    }

    /**
     * The admin's row dissolves the room and any other user's row leaves it. The positive button
     * carries the action's title, and the command is sent only after that confirmation.
     */
    public class ExitViewHolder extends SimpleViewHolder<ExitListItem> {
        public ExitViewHolder(Context context, View itemView) {
            super(context, itemView);
        }

        @Override
        public void onBindViewHolder(final ExitListItem customListItem, int position) {
            super.onBindViewHolder(customListItem, position);

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title;
                    String msg;

                    final GzbChatRoomCmdType cmdType;

                    if (mChatRoomType == TYPE_ADMIN) {
                        title = getResources().getString(R.string.dissolve);
                        msg = getResources().getString(R.string.dissolve_room_msg);
                        cmdType = GzbChatRoomCmdType.DISBAND_CHATROOM;
                    } else {
                        title = getResources().getString(R.string.exit);
                        msg = getResources().getString(R.string.exit_room_msg);
                        cmdType = GzbChatRoomCmdType.EXIT_CHATROOM;
                    }

                    new GzbAlertDialog
                            .Builder(R.layout.gzb_alert_dialog_common, getActivity())
                            .setTitle(R.string.tip)
                            .setMessage(msg)
                            .setCancelable(true)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(title, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mChatRoomPresenter.runCmd(mChatWithId, cmdType);
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Common base for every row holder. It is a non-static inner class, so subclasses read and
     * change this fragment's fields directly.
     */
    public abstract class BaseViewHolder<LISTITEM extends BaseListItem>
            extends RecyclerView.ViewHolder {
        public Context mContext;

        public BaseViewHolder(Context context, View itemView) {
            super(itemView);
            mContext = context;
        }

        /**
         * Each holder binds its own item type; position is passed but most holders do not use it.
         */
        public abstract void onBindViewHolder(LISTITEM customListItem, int position);
    }

    /**
     * Item for the member grid row. The resource id is stored both here and as the base item id,
     * and getId feeds setId on the row view.
     */
    public static class GridListItem extends BaseListItem {
        @IdRes
        private int mId;

        public GridListItem(@IdRes int id) {
            this(LIST_ITEM_TYPE_GRID, id);
        }

        public GridListItem(int itemType, @IdRes int id) {
            super(id, itemType);
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Item for titled rows. The protected constructor lets subclasses choose their own type bit
     * while keeping the id and title.
     */
    public static class SimpleListItem extends BaseListItem {
        @IdRes
        private int mId;
        @StringRes
        private int mTitleResId;

        public SimpleListItem(@IdRes int id, @StringRes int titleResId) {
            this(LIST_ITEM_TYPE_SIMPLE, id, titleResId);
        }

        protected SimpleListItem(int itemType, int id, @StringRes int titleResId) {
            super(id, itemType);
            mId = id;
            mTitleResId = titleResId;
        }

        public int getId() {
            return mId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }
    }

    /**
     * Only chooses the switch type bit, which routes the row to SwitchViewHolder.
     */
    public static class SwitchListItem extends SimpleListItem {

        protected SwitchListItem(int id, int titleResId) {
            super(LIST_ITEM_TYPE_SWITCH, id, titleResId);
        }
    }

    /**
     * Only chooses the jump type bit, which routes the row to JumpViewHolder.
     */
    public static class JumpListItem extends SimpleListItem {

        protected JumpListItem(int id, int titleResId) {
            super(LIST_ITEM_TYPE_JUMP, id, titleResId);
        }
    }

    /**
     * Only chooses the edit type bit, which routes the row to EditViewHolder.
     */
    public static class EditListItem extends SimpleListItem {

        protected EditListItem(int id, int titleResId) {
            super(LIST_ITEM_TYPE_EDIT, id, titleResId);
        }
    }

    /**
     * Only chooses the exit type bit, which routes the row to ExitViewHolder.
     */
    public static class ExitListItem extends SimpleListItem {

        protected ExitListItem(int id, int titleResId) {
            super(LIST_ITEM_TYPE_EXIT, id, titleResId);
        }
    }

    /**
     * Spacer item with no title; the one-argument constructor fixes its type to SPACE.
     */
    public static class SpaceListItem extends BaseListItem {

        public SpaceListItem(int id) {
            this(id, BaseListItem.LIST_ITEM_TYPE_SPACE);
        }

        public SpaceListItem(int id, int itemType) {
            super(id, itemType);
        }
    }

    /**
     * Base row data. The type constants are distinct powers of two from 1 to 64 (EDIT is 1 << 4 =
     * 16) and serve as RecyclerView view types. The item id is a resource id and is returned as
     * the stable id.
     */
    public static class BaseListItem {
        public static final int LIST_ITEM_TYPE_GRID = 1;
        public static final int LIST_ITEM_TYPE_SIMPLE = 1 << 1;
        public static final int LIST_ITEM_TYPE_SWITCH = 1 << 2;
        public static final int LIST_ITEM_TYPE_JUMP = 1 << 3;
        public static final int LIST_ITEM_TYPE_EDIT = 1 << 4;
        public static final int LIST_ITEM_TYPE_EXIT = 1 << 5;
        public static final int LIST_ITEM_TYPE_SPACE = 1 << 6;

        private int mItemType = LIST_ITEM_TYPE_SIMPLE;
        private int mItemId;

        public BaseListItem(int id, int itemType) {
            mItemId = id;
            mItemType = itemType;
        }

        public int getItemType() {
            return mItemType;
        }

        public int getItemId() {
            return mItemId;
        }
    }

    /**
     * Creates row items and, from a view type, the matching holder and layout. Layouts are
     * inflated with the parent but not attached, so RecyclerView can attach them itself. An
     * unknown type is logged and rejected with IllegalArgumentException.
     */
    public class ListItemFactory {
        public BaseListItem createGridListItem(@IdRes int id) {
            return new GridListItem(id);
        }

        public BaseListItem createSimpleListItem(@IdRes int id,
                                                 @StringRes int titleResId) {
            return new SimpleListItem(id, titleResId);
        }

        public BaseListItem createSwitchListItem(@IdRes int id,
                                                 @StringRes int titleResId) {
            return new SwitchListItem(id, titleResId);
        }

        public BaseListItem createJumpListItem(@IdRes int id,
                                               @StringRes int titleResId) {
            return new JumpListItem(id, titleResId);
        }

        public BaseListItem createEditListItem(@IdRes int id,
                                               @StringRes int titleResId) {
            return new EditListItem(id, titleResId);
        }

        public BaseListItem createExitListItem(@IdRes int id,
                                               @StringRes int titleResId) {
            return new ExitListItem(id, titleResId);
        }

        public BaseListItem createSpaceListItem(@IdRes int id) {
            return new SpaceListItem(id);
        }

        public <MENUITEM extends BaseListItem> BaseViewHolder<MENUITEM>
        createViewHolder(Context context, ViewGroup parent, int viewType) {
            BaseViewHolder baseViewHolder;
            View itemView;
            switch (viewType) {
                case BaseListItem.LIST_ITEM_TYPE_GRID: {
                    itemView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.gzb_list_item_chatroom_grid, parent, false);
                    baseViewHolder = new GridViewHolder(context, itemView);
                    break;
                }
                case BaseListItem.LIST_ITEM_TYPE_SIMPLE: {
                    itemView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.gzb_list_item_chatroom_simple, parent, false);
                    baseViewHolder = new SimpleViewHolder(context, itemView);
                    break;
                }
                case BaseListItem.LIST_ITEM_TYPE_SWITCH: {
                    itemView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.gzb_list_item_chatroom_switch, parent, false);
                    baseViewHolder = new SwitchViewHolder(context, itemView);
                    break;
                }
                case BaseListItem.LIST_ITEM_TYPE_JUMP: {
                    itemView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.gzb_list_item_chatroom_jump, parent, false);
                    baseViewHolder = new JumpViewHolder(context, itemView);
                    break;
                }
                case BaseListItem.LIST_ITEM_TYPE_EDIT: {
                    itemView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.gzb_list_item_chatroom_edit, parent, false);
                    baseViewHolder = new EditViewHolder(context, itemView);
                    break;
                }
                case BaseListItem.LIST_ITEM_TYPE_EXIT: {
                    itemView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.gzb_list_item_chatroom_exit, parent, false);
                    baseViewHolder = new ExitViewHolder(context, itemView);
                    break;
                }
                case BaseListItem.LIST_ITEM_TYPE_SPACE: {
                    itemView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.gzb_list_item_chatroom_space, parent, false);
                    baseViewHolder = new SpaceViewHolder(context, itemView);
                    break;
                }
                default:
                    Logger.e(TAG, "no such list type!");
                    throw new IllegalArgumentException("no such list type!");
            }
            return baseViewHolder;
        }
    }

    /**
     * Callbacks the host activity must provide. onShowAllMember receives source 1 from the grid's
     * delete cell, 2 from the "more" link and 4 from the admin-rights row.
     */
    public interface IOnFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
        void onRefreshMemberCount(int count);

        void onStartAnnounce(String chatRoomInfo);

        void onShowAllMember(int source, String roomJid, String adminJid);

        void onShowChatRoomQrCode(String chatRoomQrCode);

        void onShowAddMember(ChatRoom roomInfo);

        void onOpenNameCard(String jid);

        void onFileMangerActivity();

        void onGotoSearchMsg(GzbId gzbId);
    }
}
