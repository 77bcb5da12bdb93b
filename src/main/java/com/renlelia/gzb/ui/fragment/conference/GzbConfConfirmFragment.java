/*
 * Shows a three-column grid of conference members for confirmation and lets the user start the
 * conference, book it for later, or, in adding mode, add the listed members to a running
 * conference. The member list is shared with the grid adapter, which reads the same list instance,
 * and it ends with two placeholder entries that act as the add and delete buttons.
 * onActivityCreated builds the views and click handling, and a background task fills in missing
 * avatars, SIP accounts and mobile numbers. onResume and the refresh methods rebuild the list from
 * the conference module and apply the member-count limits to the start button. The host activity
 * must implement the listener interface, which receives every user action.
 */
package com.renlelia.gzb.ui.fragment.conference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.uisdk.R;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.adapter.GzbConfConfirmGridAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;
import com.renlelia.gzb.ui.dialog.GzbAlertDialog;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.renlelia.gzb.view.GzbBottomView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 确认页
 */
public class GzbConfConfirmFragment extends BaseFragment {
    private static final String TAG = "ConfConfirmFragment";

    /**
     * Three-column grid that shows mConfConfirmMembersList, including the add and delete
     * placeholders at its end.
     */
    private RecyclerView mConfConfirmGridView;
    private GzbBottomView mBottomView;
    /**
     * Set in onAttach, cleared in onDetach; calls made from async or click paths check it for null
     * first.
     */
    private IOnConfConfirmFragmentInteractionListener mListener;
    /**
     * CopyOnWriteArrayList because a background task iterates it while the main thread may clear
     * and refill it; the task walks a snapshot, so it cannot hit a
     * ConcurrentModificationException. The adapter holds this same instance, so each change here
     * needs a notify call to show up.
     */
    private List<ConfMemberInfo> mConfConfirmMembersList = new CopyOnWriteArrayList<>();
    private GzbConfConfirmGridAdapter mConfConfirmGridAdapter;
    // 创建会议允许的最大人数
    private int maxCnt;
    // 创建会议允许的最小人数
    private int minCnt;
    /**
     * Chairman identity; null means no member is protected, so any member can be deleted or
     * switched.
     */
    private GzbId mChairManGzbId = null;

    /**
     * Field initializers run before the constructor body, so mAddBtn and mDelBtn already exist
     * here even though they are declared at the end. Giving them fixed private ids is what lets
     * placeholder entries be matched by equals and contains.
     */
    public GzbConfConfirmFragment() {
        mAddBtn.setGzbId(new GzbId("add_btn", GzbIdType.PRIVATE));
        mDelBtn.setGzbId(new GzbId("del_btn", GzbIdType.PRIVATE));
    }

    /**
     * Copies the given members into the fragment's own list and keeps the chairman id in a field;
     * the argument Bundle stays empty. onResume later replaces this list with the conference
     * module's list, so the copy matters only until then.
     */
    public static GzbConfConfirmFragment getInstance(List<ConfMemberInfo> confMembers,
            GzbId chairManGzbId) {
        GzbConfConfirmFragment fragment = new GzbConfConfirmFragment();
        fragment.mConfConfirmMembersList.clear();
        fragment.mConfConfirmMembersList.addAll(confMembers);
        fragment.mChairManGzbId = chairManGzbId;
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fails fast with a RuntimeException when the host cannot receive callbacks, so mListener is
     * non-null for the rest of the attached lifetime.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOnConfConfirmFragmentInteractionListener) {
            mListener = (IOnConfConfirmFragmentInteractionListener) context;
            mListener.onAttachFragment(GzbConfConfirmFragment.this);
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement IOnFragmentInteractionListener");
        }
    }

    /**
     * Tells the host before dropping the reference; mListener cannot be null here because onAttach
     * would have thrown.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDetachFragment(GzbConfConfirmFragment.this);
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.gzb_conf_confirm_layout, container, false);
    }

    /**
     * initViews has to run first, because buildNewConfView uses the adapter and bottom view that
     * it creates.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // 初始化会议的人员网格视图
        buildNewConfView();
    }

    /**
     * Runs on every return to the screen, so the grid and the start button state are rebuilt from
     * the conference module each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 刷新全部成员视图
        refreshConfirmConfInfoMembers();
    }

    /**
     * The adapter is built on mConfConfirmMembersList itself, so a grid position equals the list
     * index, which clickChange relies on.
     */
    @Override
    protected void initViews() {
        mBottomView = (GzbBottomView) getViewById(getView(), R.id.conf_control_bottom);
        mBottomView.setBottomItems(getBottomItems());

        // 图标样式会议成员栅格列表
        mConfConfirmGridView = (RecyclerView) getViewById(getView(), R.id.conf_confirm_gridview);
        mConfConfirmGridView.setLayoutManager(new GridLayoutManager(getContext(), 3));


        mConfConfirmGridAdapter = new GzbConfConfirmGridAdapter(getContext(), mConfConfirmMembersList);
        mConfConfirmGridView.setAdapter(mConfConfirmGridAdapter);
    }

    /**
     * Two bottom actions: book a conference and start one; the click listener tells them apart by
     * these view ids.
     */
    private List<GzbBottomView.BottomViewItem> getBottomItems() {
        List<GzbBottomView.BottomViewItem> items = new ArrayList<>();
        items.add(new GzbBottomView.BottomViewItem(R.id.conf_appointmen_text,
                                                   R.string.conf_appointment, R.color.gray_333333));
        items.add(new GzbBottomView.BottomViewItem(R.id.conf_begin_text, R.string.conf_begin,
                                                   R.color.green_00bb00));
        return items;
    }

    /**
     * Reads the member limits from general config and adds 2 to each, so they can be compared
     * against list sizes that include the two placeholder buttons. With the defaults, maxCnt is
     * 120 + 2 = 122 and minCnt is 3 + 2 = 5. It then shows an over-limit dialog, wires grid and
     * bottom-bar clicks, and starts the background fill of contact data.
     */
    @SuppressLint("NewApi")
    private void buildNewConfView() {
        // 加2是因为列表里还有添加和删除两个按钮
        maxCnt = SharePreHelper.getGeneralConfig(getActivity(), "conference.member.maxCount",
                                                 120) + 2;
        minCnt = SharePreHelper.getGeneralConfig(getActivity(), "conference.member.minCount",
                                                 3) + 2;
        //超过限制人数，提示用户
        if (mConfConfirmMembersList.size() > maxCnt) {
            // The message shows maxCnt - 2, the configured limit without the placeholders, such as
            // 120 with the default config; the OK button only closes the dialog.
            new GzbAlertDialog.Builder(R.layout.gzb_alert_dialog_conf_beyond_max_people,
                                       getActivity()).setTitle(R.string.tip).setMessage(
                    String.format(getResources().getString(R.string.str_pick_over_limit),
                                  String.valueOf(maxCnt - 2))).setCancelable(true).setPositiveButton(
                    R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }

        mConfConfirmGridAdapter.setOnItemClickListener(new GzbConfConfirmGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, final int position,
                    final ConfMemberInfo confMember) {
                // While in delete mode, any tap only leaves delete mode, so the add, delete and
                // member actions below run only when the grid is in normal mode.
                if (mConfConfirmGridAdapter.isDeleteMode()) {
                    mConfConfirmGridAdapter.setDeleteMode(false);
                    mConfConfirmGridAdapter.notifyDataSetChanged();
                } else if (confMember.equals(mAddBtn)) {
                    if (mListener != null) {
                        mListener.onShowPickMember();
                    }
                    mConfConfirmGridAdapter.setDeleteMode(false);
                } else if (confMember.equals(mDelBtn)) {
                    mConfConfirmGridAdapter.setDeleteMode(true);
                    mConfConfirmGridAdapter.notifyDataSetChanged();
                } else {
                    // The bottom sheet is created once and reused; its menu list is cleared and
                    // rebuilt on each tap.
                    if (null == mCallDialog) {
                        mConfConfirmGridAdapter.notifyDataSetChanged();
                        mCallDialog = new GzbRecyclerBottomSheetDialog(getActivity());
                    }
                    mMenuList.clear();

                    // A member without both a SIP account and a mobile number cannot switch call
                    // mode, so only deletion is offered, and not even that for the chairman.
                    if (TextUtils.isEmpty(confMember.getSipAccount())
                            || TextUtils.isEmpty(confMember.getMobile())) {
                        // 缺少sip账号或手机号时不能更改通话方式，只能删除成员
                        if (mChairManGzbId == null || !confMember.getGzbId().getId()
                                .equals(mChairManGzbId.getId())) {
                            // Both the lone delete entry and the delete entry below close the
                            // sheet before calling deleteMember.
                            mMenuList.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                                    R.string.delete_member, R.color.read_e00000,
                                    new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View v) {
                                            if (mCallDialog.isShowing()) {
                                                mCallDialog.dismiss();
                                            }
                                            deleteMember(confMember);
                                        }
                                    }));
                        }
                    } else {
                        // Phone type 1 offers a switch to a mobile call using the stored mobile
                        // number. With forceWork false, clickChange picks the mobile number only
                        // when the current phone number equals the SIP account and the mobile is
                        // non-empty.
                        if (confMember.getPhone().getType() == 1) {
                            mMenuList.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                                    R.string.change_gsm_conf,
                                    R.color.black_ff000000,
                                    new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view) {
                                            if (mCallDialog.isShowing()) {
                                                mCallDialog.dismiss();
                                            }
                                            String workCell = confMember.getMobile();

                                            confMember.setMobile(workCell);
                                            clickChange(workCell, confMember.getSipAccount(), false, position);
                                        }
                                    }));
                        } else if (confMember.getPhone().getType() == 10) {
                            mMenuList.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                                    R.string.change_gsm_conf,
                                    R.color.black_ff000000,
                                    new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view) {
                                            if (mCallDialog.isShowing()) {
                                                mCallDialog.dismiss();
                                            }
                                            String user_id = confMember.getPhone().getPhoneNum();
                                            String main_corp_tid = GzbIMClient.getInstance().contactModule()
                                                    .getMainCorpTid();
                                            String corp_user_id = GzbIMClient.getInstance()
                                                    .contactModule()
                                                    .getUserIdInMainCrop(user_id, main_corp_tid);
                                            String workCell = GzbIMClient.getInstance()
                                                    .contactModule()
                                                    .getWorkCell(corp_user_id);
                                            confMember.setMobile(workCell);
                                            clickChange(workCell, confMember.getSipAccount(), true, position);
                                        }
                                    }));
                        } else {
                            // Any other phone type offers a switch to a SIP call; the empty number
                            // makes clickChange take the SIP branch unless forceWork is set.
                            mMenuList.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                                  .createTitleTextMenuItem(R.string.change_qixin_conf,
                                                                           R.color.black_ff000000,
                                                                           R.string.assure_network_quality,
                                                                           new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                                               @Override
                                                                               public void onItemClick(
                                                                                       View view) {
                                                                                   if (mCallDialog
                                                                                           .isShowing()) {
                                                                                       mCallDialog
                                                                                               .dismiss();
                                                                                   }
                                                                                   clickChange("", confMember.getSipAccount(), false, position);
                                                                               }
                                                                           }));
                        }
                        // The chairman never gets a delete entry, so a chairman with a complete
                        // contact only sees the call-mode entry.
                        if (mChairManGzbId == null || !confMember.getGzbId().getId()
                                .equals(mChairManGzbId.getId())) {
                            // 添加一个分割线
                            mMenuList.add(GzbRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
                            mMenuList.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                                    R.string.delete_member, R.color.read_e00000,
                                    new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View v) {
                                            if (mCallDialog.isShowing()) {
                                                mCallDialog.dismiss();
                                            }
                                            deleteMember(confMember);
                                        }
                                    }));
                        }
                    }
                    GzbRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new GzbRecyclerBottomSheetDialog.BottomSheetAdapter(getActivity(),
                                                                        mMenuList);
                    mCallDialog.setAdapter(adapter);
                    // The sheet is shown only when it has entries; for example, a chairman missing
                    // a SIP account or mobile gets an empty menu and no sheet.
                    if (mMenuList.size() != 0) {
                        mCallDialog.show();
                    }
                }
            }

            @Override
            public void deleteMember(ConfMemberInfo confMemberInfo) {
                GzbIMClient.getInstance().confModule().delConfMember(confMemberInfo);
                GzbIMClient.getInstance().confModule().delConfAddingMember(confMemberInfo);
                if (mListener != null) {
                    mListener.onDelMember(confMemberInfo);
                }
                mConfConfirmMembersList.remove(confMemberInfo);
                refreshConfirmConfInfoMembers();
            }
        });
        // Bottom-bar clicks go to mConfConfirmConfCtlListener, declared further down.
        mBottomView.setOnBottomViewClickListener(mConfConfirmConfCtlListener);
        // 异步补全成员的头像、sip账号和手机号
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                for (ConfMemberInfo confMemberInfo : mConfConfirmMembersList) {
                    if (TextUtils.isEmpty(confMemberInfo.getAvatar())) {
                        confMemberInfo.setAvatar(GzbIMClient.getInstance().contactModule()
                                                         .getUserAvatarUrl(confMemberInfo.getGzbId().getId()));
                    }
                    if (TextUtils.isEmpty(confMemberInfo.getSipAccount())) {
                        confMemberInfo.setSipAccount(GzbIMClient.getInstance().contactModule()
                                                             .getSipAccount(confMemberInfo.getGzbId().getId()));
                    }
                    if (TextUtils.isEmpty(confMemberInfo.getMobile())) {
                        confMemberInfo.setMobile(GzbIMClient.getInstance().contactModule()
                                                         .getWorkCell(confMemberInfo.getGzbId().getId()));
                    }
                }
                // Adapter updates must happen on the main thread; the null check covers a fragment
                // whose views are no longer there when the task ends.
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mConfConfirmGridAdapter != null) {
                            mConfConfirmGridAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

    }

    /**
     * Every user action on this screen goes to the host through these callbacks; the fragment
     * itself starts no conference and opens no picker.
     */
    public interface IOnConfConfirmFragmentInteractionListener
            extends IOnFragmentInteractionBaseListener {

        void onBeginConf();

        void onShowAppointmentConf();

        void onShowPickMember();

        void onShowInConferenceView();

        void onDelMember(ConfMemberInfo confMemberInfo);

        /**
         * Receives the member after its phone has been replaced, together with the new VcardItem,
         * so the host can update the conference.
         */
        void onChangeConfWayByClickPos(ConfMemberInfo member, VcardItem newAccount);
    }

    /**
     * Created on the first member tap and reused after that; the delete and change handlers
     * dismiss it before acting.
     */
    private GzbRecyclerBottomSheetDialog mCallDialog;
    /**
     * Shared by every member tap and cleared before each rebuild, so it only ever holds the menu
     * for the latest tapped member.
     */
    private List<GzbRecyclerBottomSheetDialog.BaseMenuItem> mMenuList = new ArrayList<>();

    /**
     * The start button has two meanings. In adding mode, each real member is sent to the running
     * conference and the in-conference view opens straight away without waiting for the results.
     * Otherwise the host is asked to begin a new conference.
     */
    private GzbBottomView.onBottomViewClickListener mConfConfirmConfCtlListener = new GzbBottomView.onBottomViewClickListener() {
        @Override
        public void onBottonViewClick(GzbBottomView.BottomViewItem item, int btnId, View view) {
            if (btnId == R.id.conf_begin_text) { // 发起会议
                if (isAddingMember) {
                        //直接更新
                        for (ConfMemberInfo confMemberInfo : mConfConfirmMembersList) {
                            // Skips the two placeholders so only real members are added as
                            // participants.
                            if (confMemberInfo.equals(mAddBtn) || confMemberInfo.equals(mDelBtn)) {
                                continue;
                            }
                            GzbIMClient.getInstance().confModule().addParticipator(
                                    GzbIMClient.getInstance().confModule().getConfSN(),
                                    confMemberInfo.getSipAccount(),
                                    confMemberInfo.getPhone().getPhoneNumber(),
                                    confMemberInfo.getName(),
                                    new IResult<String, GzbErrorCode>() {
                                        @Override
                                        public void onSuccess(String s) {

                                        }

                                        @Override
                                        public void onError(GzbErrorCode errorCode) {
                                            // Failures are reported per member as toasts, one for
                                            // a license limit, one for a server timeout and a
                                            // generic one for anything else, so several members
                                            // failing means several toasts.
                                            switch (errorCode) {
                                                case ERROR_CONF_LICENSE_LIMITED:
                                                    ToastUtils.showToast(getActivity(), R.string.conf_license_limited, Toast.LENGTH_SHORT);
                                                    break;
                                                case ERROR_SERVER_NOT_RESPOND:
                                                    ToastUtils.showToast(getActivity(), R.string.weak_network, Toast.LENGTH_SHORT);
                                                    break;
                                                default:
                                                    ToastUtils.showToast(getActivity(), R.string.operation_failed, Toast.LENGTH_SHORT);
                                                    break;
                                            }
                                        }
                                    });
                        }
                        if (mListener != null) {
                            mListener.onShowInConferenceView();
                        }
                        // Returning here keeps onBeginConf from also running in adding mode.
                        return;
                }
                if (mListener != null) {
                    mListener.onBeginConf();
                }
            } else if (btnId == R.id.conf_appointmen_text) {
                if (mListener != null) {
                    mListener.onShowAppointmentConf();
                }
            }
        }
    };

    /**
     * Sets member position to a mobile (type 2) or SIP (type 1) phone entry. Mobile is picked when
     * forceWork is set, or when the current phone number equals sipAccount and number is
     * non-empty. Example: current phone "8001", sipAccount "8001", number "13800000000" gives
     * VcardItem("13800000000", 2); an empty number gives VcardItem("8001", 1). position must be a
     * valid index into the member list.
     */
    public void clickChange(String number, String sipAccount, boolean forceWork, final int position) {
        VcardItem account;
        if ((mConfConfirmMembersList.get(position)
                .getPhone()
                .getPhoneNumber()
                .equals(sipAccount)
                && !TextUtils.isEmpty(number)) ||
                forceWork) {
            account = new VcardItem(number, 2);
            mConfConfirmMembersList.get(position).setPhone(account);
        } else {
            account = new VcardItem(sipAccount, 1);
            mConfConfirmMembersList.get(position).setPhone(account);
        }
        if (mListener != null) {
            mListener.onChangeConfWayByClickPos(mConfConfirmMembersList.get(position), account);
        }
        // Only the changed cell is redrawn, because position is both the list index and the
        // adapter position.
        mConfConfirmGridAdapter.notifyItemChanged(position);
    }

    /**
     * 改变会议方式,如若外部需要同步修改本界面的会议方式，则必须调用该函数 <br>
     * 该函数会直接修改成员界面
     *
     * @param confWay 目标类型
     */
    public void changeConfWay(int confWay) {
        // Mode 0 switches every non-chairman member that has a SIP account to type 1, mode 1
        // switches those with a mobile to type 2; other values change no member but still redraw
        // the grid.
        if (confWay == 0) {
            for (ConfMemberInfo confMemberInfo : mConfConfirmMembersList) {
                if (mChairManGzbId == null || !mChairManGzbId.equals(confMemberInfo.getGzbId())) {
                    if (!TextUtils.isEmpty(confMemberInfo.getSipAccount())) {
                        confMemberInfo.setPhone(
                                new VcardItem(confMemberInfo.getSipAccount(), 1));
                    }
                }
            }
        } else if (confWay == 1) {
            for (ConfMemberInfo confMemberInfo : mConfConfirmMembersList) {
                if (mChairManGzbId == null || !mChairManGzbId.equals(confMemberInfo.getGzbId())) {
                    if (!TextUtils.isEmpty(confMemberInfo.getMobile())) {
                        confMemberInfo.setPhone(
                                new VcardItem(confMemberInfo.getMobile(), 2));
                    }
                }
            }
        }
        mConfConfirmGridAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing until initViews has set mBottomView. Otherwise it reloads the list from the
     * conference module, using the adding list in adding mode and the read-only list otherwise. It
     * puts the placeholders back at the end and sets the start button's label and enabled state.
     */
    public void refreshConfirmConfInfoMembers() {
        if (mBottomView != null) {
            mConfConfirmMembersList.clear();
            if (!isAddingMember) {
                mConfConfirmMembersList
                        .addAll(GzbIMClient.getInstance().confModule().getReadOnlyMemberList());
            } else {
                mConfConfirmMembersList
                        .addAll(GzbIMClient.getInstance().confModule().getAddingMemberList());
            }
            // contains uses equals, so a placeholder is added only once even when the module list
            // already holds it.
            if (!mConfConfirmMembersList.contains(mAddBtn)) {
                mConfConfirmMembersList.add(mAddBtn);
            }
            if (!mConfConfirmMembersList.contains(mDelBtn)) {
                mConfConfirmMembersList.add(mDelBtn);
            }

            if (isAddingMember) {
                mBottomView.setItemText(R.id.conf_begin_text, R.string.conf_add_now);
                mBottomView.setItemTextColor(R.id.conf_begin_text, R.color.green_00bb00);
                mBottomView.setItemVisibility(R.id.conf_appointmen_text, View.GONE);
            } else {
                mBottomView.setItemText(R.id.conf_begin_text, R.string.conf_begin);
                mBottomView.setItemVisibility(R.id.conf_appointmen_text, View.VISIBLE);
            }
            // Limits apply only outside adding mode, and sizes include the two placeholders. With
            // the defaults, 121 members give 123 > 122, which forces delete mode and disables
            // start. 2 members give 4 < 5 and disable start. 3 members give 5 and enable it.
            if (mConfConfirmMembersList.size() > maxCnt
                    && !isAddingMember) { // 人数上限已包含添加和删除两个按钮
                mConfConfirmGridAdapter.setDeleteMode(true);
                mBottomView.setItemEnabled(R.id.conf_begin_text, false);
                mBottomView.setItemTextColor(R.id.conf_begin_text, R.color.gray_a7a7a7);
            } else if (mConfConfirmMembersList.size() < minCnt
                    && !isAddingMember) {
                mBottomView.setItemEnabled(R.id.conf_begin_text, false);
                mBottomView.setItemTextColor(R.id.conf_begin_text, R.color.gray_a7a7a7);
            } else {
                mBottomView.setItemEnabled(R.id.conf_begin_text, true);
                mBottomView.setItemTextColor(R.id.conf_begin_text, R.color.green_00bb00);
            }
            mConfConfirmGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches the screen between creating a conference and adding to a running one; the setter
     * does not refresh, so a refresh call must follow.
     */
    private boolean isAddingMember = false;

    public void setAddingMember(boolean addingMember) {
        isAddingMember = addingMember;
    }

    /**
     * Always reloads from the module's adding list and, unlike refreshConfirmConfInfoMembers,
     * applies the size limits in either mode. It also lets the adapter mark the first item
     * deletable only in adding mode.
     */
    public void refreshConfAddingMembers() {
        if (mBottomView != null) {
            mConfConfirmMembersList.clear();
            mConfConfirmMembersList
                    .addAll(GzbIMClient.getInstance().confModule().getAddingMemberList());
            if (!mConfConfirmMembersList.contains(mAddBtn)) {
                mConfConfirmMembersList.add(mAddBtn);
            }
            if (!mConfConfirmMembersList.contains(mDelBtn)) {
                mConfConfirmMembersList.add(mDelBtn);
            }

            if (isAddingMember) {
                mBottomView.setItemText(R.id.conf_begin_text, R.string.conf_add_now);
                mBottomView.setItemTextColor(R.id.conf_begin_text, R.color.green_00bb00);
                mBottomView.setItemVisibility(R.id.conf_appointmen_text, View.GONE);
            } else {
                mBottomView.setItemText(R.id.conf_begin_text, R.string.conf_begin);
            }
            if (mConfConfirmMembersList.size() > maxCnt) {
                mConfConfirmGridAdapter.setDeleteMode(true);
                mBottomView.setItemEnabled(R.id.conf_begin_text, false);
                mBottomView.setItemTextColor(R.id.conf_begin_text, R.color.gray_a7a7a7);
            } else if (mConfConfirmMembersList.size() < minCnt) {
                mBottomView.setItemEnabled(R.id.conf_begin_text, false);
                mBottomView.setItemTextColor(R.id.conf_begin_text, R.color.gray_a7a7a7);
            } else {
                mBottomView.setItemEnabled(R.id.conf_begin_text, true);
                mBottomView.setItemTextColor(R.id.conf_begin_text, R.color.green_00bb00);
            }
            mConfConfirmGridAdapter.setFirstItemDeletable(isAddingMember);
            mConfConfirmGridAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 确保列表中包含添加和删除按钮
     */
    public void refreshMemberList() {
        if (!mConfConfirmMembersList.contains(mAddBtn)) {
            mConfConfirmMembersList.add(mAddBtn);
        }
        if (!mConfConfirmMembersList.contains(mDelBtn)) {
            mConfConfirmMembersList.add(mDelBtn);
        }
        if (!isAddingMember && mConfConfirmMembersList.size() > minCnt) {
            mBottomView.setItemEnabled(R.id.conf_begin_text, true);
        }
    }

    /**
     * Placeholder entries for the add and delete buttons, kept in the member list so the grid
     * shows them as cells. Their fixed ids set in the constructor are what equals and contains
     * match on.
     */
    private final ConfMemberInfo mAddBtn = new ConfMemberInfo();
    private final ConfMemberInfo mDelBtn = new ConfMemberInfo();

}
