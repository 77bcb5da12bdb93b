/*
 * Drives the phone tab: a list of call logs and conferences, a global search result list, and a
 * dial pad that shares one number field with the search. Setup is spread over lifecycle callbacks.
 * onActivityCreated creates the main-thread executor, and onFirstUserVisible builds views, wires
 * listeners, registers on the default EventBus and only then starts the presenters. Presenter
 * results arrive as EventBus events that fill the adapters and decide whether the history list,
 * the search list or the empty view shows. Typing in the field triggers a search, call-key presses
 * place calls through the VoIP or phone helpers, and contacts permissions are requested through
 * Permissions4M.
 */
package com.renlelia.gzb.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfNotifyEvent;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.event.ConferenceEvent;
import com.syvitec.sdk.event.SyncLocalCallLogsEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.FunctionCode;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.MultipleCallLogsRecylerAdapter;
import com.renlelia.gzb.adapter.search.SearchResultAdapter;
import com.renlelia.gzb.adapter.search.SearchViewHolder;
import com.renlelia.gzb.model.calllogadapter.CallLogDataSource;
import com.renlelia.gzb.presenter.CallLogPresenter;
import com.renlelia.gzb.presenter.GlobalSearchPresenter;
import com.renlelia.gzb.redmind.RedMindManager;
import com.renlelia.gzb.ui.activity.CallDetailsActivity;
import com.renlelia.gzb.ui.activity.LocalNameCardActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.utils.CallMenuUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.PhoneUtil;
import com.renlelia.gzb.view.Dialpad;
import com.renlelia.gzb.view.DialTonePlayer;
import com.renlelia.gzb.view.DigitsEditText;
import com.renlelia.gzb.view.GzbSwipeRefreshLayout;
import com.renlelia.gzb.view.ProgressLayout;
import com.joker.api.Permissions4M;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @Description 电话Fragment：通话记录、搜索结果与拨号盘，拨打电话
 */
public class GzbMultiplePhoneFragment extends GzbBaseMainFragment implements
        View.OnClickListener,
        MultipleCallLogsRecylerAdapter.IOnItemClickListener,
        Dialpad.OnDialKeyListener {

    private static final String TAG = "GzbMultiplePhoneFragment";

    private CallLogPresenter mMultipleLogsPresenter;
    private RecyclerView mCallHistoryRecyclerView;
    private RecyclerView mSearchResultRV;
    private DigitsEditText mNumInputText;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private LinearLayout mDialPadLayout;
    private Dialpad mDialPad;
    private ProgressLayout mProgressLayout;
    private FrameLayout mResultLayout;
    private DialTonePlayer mDialFeedback;
    private MultipleCallLogsRecylerAdapter<BaseCallLogEntity> mAdapter;
    private GzbSwipeRefreshLayout mSwipeRefreshLayout;
    private GlobalSearchPresenter mGlobalSearchPresenter;
    private AudioManager mAudioManager;
    private IOnFragmentInteractionListener mListener;
    private MainThreadExecutor mMainThreadExecutor;
    /**
     * Static, so every instance shares it; it is replaced on each ConferenceListResult and
     * searched by getConferenceByConfId.
     */
    private static List<BaseCallLogEntity> mConfList = new ArrayList<>();
    /**
     * Both flags are set by the result events, and the history empty view appears only when both
     * are true and the data source has no entities.
     */
    private boolean isConfListNull = false;
    private boolean isHistoryNull = false;

    private CallLogDataSource mDataSource;

    /**
     * Keeps the config on the field and also in the arguments bundle under arg_fragment_config,
     * which the framework retains when it re-creates the fragment.
     */
    public static GzbMultiplePhoneFragment newInstance(FragmentConfig fragmentConfig) {
        GzbMultiplePhoneFragment fragment = new GzbMultiplePhoneFragment();
        fragment.mFragmentConfig = fragmentConfig;
        Bundle args = new Bundle();
        args.putParcelable("arg_fragment_config", fragmentConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onNewConference() {
        if(mListener != null){
            mListener.onNewConference();
        }
    }

    /**
     * With no jid, the number is treated as a local contact; the found local name is used, or the
     * number itself if none is found. With a jid, only PRIVATE ids open NameCardActivity, and any
     * other type is only logged.
     */
    @Override
    public void onOpenVcard(String contactJid, String contactNum) {
        if(TextUtils.isEmpty(contactJid)){
            String callName = GzbIMClient.getInstance().localContactModule().getLocalContactNameByNum(contactNum);

            Intent intent = new Intent(getActivity(), LocalNameCardActivity.class);
            intent.putExtra("callName", TextUtils.isEmpty(callName) ? contactNum : callName);
            intent.putExtra("callNum", contactNum);
            startActivity(intent);
        }else{
            if(GzbIdType.PRIVATE.equals(GzbIdUtils.parseIdType(contactJid))){
                startActivity(IntentUtils.openVCard(getContext(), NameCardActivity.class, contactJid));
            }else{
                Logger.d(TAG, "onOpenVcard, but jid is empty.");
            }
        }
    }

    @Override
    public void onShowConfHistory(int position, Conference conference, boolean isBelongToMe) {
        if(mListener != null){
            mListener.onShowConfHistroy(position, conference, isBelongToMe);
        }
    }

    @Override
    public void showDetails(CallNumber number) {
        Intent intent = new Intent(getActivity(), CallDetailsActivity.class);
        intent.putExtra("CallNumber", number);
        startActivity(intent);
    }

    /**
     * While the SIP call state is not IDLE, only a toast is shown. Otherwise a null or empty
     * number is ignored, the dial field is cleared, numbers tagged sipAccount take the free-call
     * path and all others go through callPhoneNumber.
     */
    @Override
    public void makeCall(CallNumber number) {
        if(GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE){
            ToastUtils.showToastText(getActivity(), getActivity().getResources().getString(R.string.conf_running_tips), Toast.LENGTH_SHORT);
        }else {
            Logger.d(TAG,"try to call: " + number);

            if (number == null || TextUtils.isEmpty(number.getCallNumber())) {
                return ;
            }

            if(mNumInputText != null)
                mNumInputText.setText("");

            if (number.getNumberAttrId().equals("sipAccount")) {
                CallMenuUtils.callFreeCall(getActivity(), number);
            } else {
                CallMenuUtils.callPhoneNumber(getActivity(), number, null);
            }
        }
    }

    /**
     * Runs from onFirstUserVisible once the view exists and looks up every view that setListeners
     * and the event handlers touch, so those must run after it.
     */
    @Override
    protected void initViews() {
        View mView = getView();

        mEmptyLayout = getViewById(mView, R.id.empty_layout);
        mEmptyTextView = getViewById(mView, R.id.empty_textView);
        mEmptyTextView.setText(R.string.empty_list);

        // init swipe refresh
        mSwipeRefreshLayout = getViewById(mView, R.id.swipe_refresh);
        mSwipeRefreshLayout.setSize(1);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_orange_light);

        // init call log list
        mCallHistoryRecyclerView = getViewById(mView, R.id.call_history_list);
        mCallHistoryRecyclerView.setHasFixedSize(true);
        mCallHistoryRecyclerView.setItemAnimator(null);
        // The same data source feeds the adapter and the getEntityCount check in
        // setEmptyLayoutVisibility.
        mDataSource = new CallLogDataSource(getActivity());
        mAdapter = new MultipleCallLogsRecylerAdapter<>(this, mDataSource);
        mAdapter.setEditMode(false);
        mCallHistoryRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        // init search result list
        mResultLayout = getViewById(mView, R.id.call_result_layout);
        mSearchResultRV = getViewById(mView, R.id.search_result_list);
        mSearchResultRV.setHasFixedSize(true);
        mSearchResultRV.setItemAnimator(null);
        SearchResultAdapter searchResultAdapter = new SearchResultAdapter();
        mSearchResultRV.setAdapter(searchResultAdapter);
        // Builds a CallNumber from a Vcard's work cell or from a LocalContact; a Vcard without a
        // work cell, or any other data type, leaves phoneNum empty and the CallNumber unfilled.
        searchResultAdapter.setItemClickListener(new SearchViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(SearchViewHolder holder, Object data) {
                String phoneNum = "";
                CallNumber callNumber = new CallNumber();
                if (data instanceof Vcard) {
                    Vcard vcard = (Vcard) data;
                    if (vcard.getWorkCell() != null) {
                        phoneNum = vcard.getWorkCell().getPhoneNum();
                        callNumber.setUserId(new GzbId(vcard.getJid()));
                        callNumber.setNumberAttrId("mobile");
                        callNumber.setUserName(vcard.getNickName());
                        callNumber.setUserAvatar(vcard.getAvatarUrl());
                        callNumber.setCallNumber(phoneNum);
                        callNumber.setShowMode(vcard.getMobileShowMode());
                    }
                }else if(data instanceof LocalContact){
                    LocalContact localContact = (LocalContact) data;
                    phoneNum = localContact.getPhoneNum();
                    callNumber.setUserName(localContact.getName());
                    callNumber.setCallNumber(phoneNum);
                    callNumber.setShowMode(ShowMode.SHOW);
                }

                // With a voice gateway, the full CallNumber goes to callPhoneNumber; otherwise
                // only the bare number string reaches PhoneUtil.callPhone.
                if (GzbIMClient.getInstance().contactModule().hasVoiceGataway()) {
                    CallMenuUtils.callPhoneNumber(getActivity(), callNumber, null);
                } else {
                    PhoneUtil.callPhone(getActivity(), phoneNum);
                }
            }
        });

        // init dial pad
        mDialPadLayout = getViewById(mView, R.id.dialpad_layout);
        // Restores the saved pad state. INVISIBLE rather than GONE keeps the pad measured, so
        // setDialpadStatus can read its height for the slide.
        mDialPadLayout.setVisibility(UserPreHelper.getDialpadStatus(getActivity()) ? View.VISIBLE : View.INVISIBLE);
        mDialPad = getViewById(mView, R.id.dialpad);
        mNumInputText = getViewById(mView, R.id.num_input);
        mNumInputText.setCursorVisible(true);
        mNumInputText.setFocusable(true);
        mNumInputText.setFocusableInTouchMode(true);
        mNumInputText.requestFocus();
        mNumInputText.setSelection(0);
        // The key listener restricts typed keys to digits, star and hash; onLongPressed adds plus
        // and comma through setText instead.
        mNumInputText.setKeyListener(DigitsKeyListener.getInstance("1234567890*#"));

        mResultLayout = getViewById(mView, R.id.call_result_layout);
    }

    /**
     * Reloads conferences only; the list itself is updated in the ConferenceListResult handler.
     * Does nothing before onCreateView creates the presenter.
     */
    public void getConfList() {
        if(mMultipleLogsPresenter != null)
            mMultipleLogsPresenter.reloadConferences();
    }

    /**
     * Reloads when a conference is created, when an appointed meeting starts, or when any
     * conference finishes; other types and notify events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceEvent event) {
        switch (event.getEventType()) {
            case CONFSTATUS:
                if (event.getNotifyEvent() == ConfNotifyEvent.CREATE || event.getNotifyEvent() == ConfNotifyEvent.APPOINT_MEET_START) {
                    getConfList();
                }
                break;

            case CONFFINISH:
                getConfList();
                break;
        }
    }

    /**
     * Linear scan of the static list, skipping non-Conference entries; returns null when no id
     * matches or before any conference result has arrived.
     */
    @Override
    public Conference getConferenceByConfId(String confId) {
        Conference conf = null;
        for (BaseCallLogEntity entity : mConfList) {
            if(entity instanceof Conference){
                conf = (Conference) entity;
                if (conf.getConfId().equals(confId))
                    return conf;
            }
        }
        return null;
    }

    /**
     * Must follow initViews, because every view used here is looked up there.
     */
    @Override
    protected void setListeners() {
        mResultLayout.setOnClickListener(this);

        // 下拉刷新
        mSwipeRefreshLayout.setOnRefreshListener(new GzbSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped after 3000 ms even if no conference result comes; a
                // ConferenceListResult stops it sooner.
                getConfList();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 3000);
            }
        });

        // dialpad
        mDialPad.setOnDialKeyListener(this);
        mNumInputText.setOnClickListener(this);
        mResultLayout.setOnClickListener(this);

        mNumInputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including setText calls made elsewhere in this class, searches
                // with the whole text and scope 41. The presenter exists only after
                // setupPresenter; the main activity's tab view then gets a has-text flag that is
                // true only while the pad is visible.
                if(mGlobalSearchPresenter != null) {
                    mGlobalSearchPresenter.search(41, String.valueOf(s));
                }
                setEmptyLayoutVisibility();

                ((MainActivity) getActivity()).setMultiplePhoneTabView(true, s.length() > 0 && isDialpadVisible());
            }
        });

        // 触摸列表时收起拨号盘
        mCallHistoryRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch to the list so it still scrolls; the touch only
                // starts hiding the pad.
                if (mDialPadLayout.getVisibility() == View.VISIBLE) {
                    setDialpadStatus(false);
                }

                return false;
            }
        });

        mSearchResultRV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mDialPadLayout.getVisibility() == View.VISIBLE) {
                    setDialpadStatus(false);
                }

                return false;
            }
        });
    }

    /**
     * Goes by which list is VISIBLE. For search, an empty adapter shows the no-result text. For
     * history, the empty text needs both result flags set and zero entities in the data source. If
     * neither list is VISIBLE, the empty layout is left unchanged.
     */
    private void setEmptyLayoutVisibility(){
        if (mSearchResultRV.getVisibility() == View.VISIBLE) {
            if(mSearchResultRV.getAdapter().getItemCount() == 0){
                mEmptyTextView.setText(R.string.tip_search_empty_upshot);
                mEmptyLayout.setVisibility(View.VISIBLE);
            }else{
                mEmptyLayout.setVisibility(View.GONE);
            }
        }else if (mCallHistoryRecyclerView.getVisibility() == View.VISIBLE){
            if(isConfListNull && isHistoryNull && mDataSource.getEntityCount() <= 0){
                mEmptyTextView.setText(R.string.empty_list);
                mEmptyLayout.setVisibility(View.VISIBLE);
            }else{
                mEmptyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The null check covers calls made before initViews, such as from onUserVisible or
     * onBackKeyDown.
     */
    public boolean isDialpadVisible() {
        return mDialPadLayout != null && mDialPadLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The host must implement IOnFragmentInteractionListener, and any other host fails at once
     * with a RuntimeException. Registration through onAttachFragment is undone in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOnFragmentInteractionListener) {
            mListener = (IOnFragmentInteractionListener) context;
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString() + " must implement IOnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener.onDetachFragment(this);
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.i(TAG, "onCreateView");

        // Inflating with a null parent means the layout root's params are not resolved against a
        // container.
        View mView = inflater.inflate(R.layout.gzb_fragment_phone, null);

        mProgressLayout = getViewById(mView, R.id.progress_layout);

        // Only the progress layout and the call-log presenter are created here; the other views
        // wait for initViews.
        mMultipleLogsPresenter = new CallLogPresenter(getActivity());

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setPhoneNumber posts to this executor without a null check, so it must not be called
        // before this point.
        mMainThreadExecutor = MainThreadExecutor.newInstance();
        initOnService();
    }

    /**
     * Runs last in onFirstUserVisible, after bus registration, so the conference and call-log
     * results it triggers reach the subscribers. The spinner shown here is hidden by the
     * CallLogResult handler.
     */
    private void setupPresenter() {
        Logger.i(TAG, "setupPresenter");
        mGlobalSearchPresenter = new GlobalSearchPresenter(getActivity(), getEventBus());

        mMultipleLogsPresenter.attachFragment(this);
        mMultipleLogsPresenter.reloadConferences();
        mMultipleLogsPresenter.reloadCallLogs();

        mProgressLayout.showProgress();
    }

    /**
     * The order is required: views, then listeners, then bus registration, then presenters. The
     * AudioManager fetched here is read by onTrigger on every key press.
     */
    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();

        mAudioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (mDialFeedback == null) {
            mDialFeedback = new DialTonePlayer(getActivity(), false);
        }
        mDialFeedback.start();
        initViews();
        setListeners();
        getEventBus().register(this);
        setupPresenter();
    }


    /**
     * Forces a request for write and read contacts with codes 0x1002 and 0x1003; outcomes go
     * through onRequestPermissionsResult to the proxy.
     */
    private void requestPermissions() {
        Permissions4M
                .get(this)
                .requestForce(true)
                .requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS})
                .requestCodes(new int[]{CODE_REQUEST_WRITE_CONTACTS, CODE_REQUEST_READ_CONTACTS})
                .request();
    }

    /**
     * 0x1002 is 4096 + 2 = 4098 and 0x1003 is 4099, the codes the permissions proxy switches on.
     */
    private static final int CODE_REQUEST_WRITE_CONTACTS = 0x00001002;
    private static final int CODE_REQUEST_READ_CONTACTS = 0x00001003;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result to Permissions4M first, which calls back into denied or rationale on this
        // fragment.
        Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //用户拒绝授权回调，提示用户到设置界面开启相关权限
    public void denied(int requestCode) {
        // Every request code leads to the same settings dialog.
        showApplyPermissionDialog();
    }


    /**
     * Runs on each visit. It clears the call red dot, marks all call logs read on a parallel
     * executor, reopens the pad, updates the tab view, and prompts for permission if either
     * contacts permission is denied.
     */
    @Override
    protected void onUserVisible() {
        RedMindManager.getInstance().removeRedMind("call");
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                GzbVoIPClient.getInstance().sipCallModule().updateAllCallLogsUnRead();
            }
        });
        if (!isDialpadVisible()) {
            setDialpadStatus(true);
        }
        ((MainActivity) getActivity()).setMultiplePhoneTabView(true, mNumInputText != null && mNumInputText.getText().length() > 2 && isDialpadVisible());

        // The prompt reappears on every visit while a permission is missing, and confirming calls
        // requestPermissions.
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_DENIED ) {
            GzbDialogUtils.showCommonDialog(getActivity(), getString(R.string.warm_prompt), getString(R.string.use_contact_permission_tips_1), false, null,
                    getString(R.string.confirm),
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPermissions();
                        }
                    }).show();
        }
    }

    //需要说明权限用途时回调，重新发起权限请求
    public void rationale(int requestCode) {
        // Reached from the proxy's customRationale for 4098 and 4099; re-requests both permissions
        // through the rationale path.
        Permissions4M
                .get(this)
                .requestOnRationale()
                .requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS})
                .requestCodes(new int[]{CODE_REQUEST_WRITE_CONTACTS, CODE_REQUEST_READ_CONTACTS})
                .request();
    }

    private void showApplyPermissionDialog() {

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.apply_for_permission_dialog_title)
                .setMessage("在设置-应用权限管理中开启通讯录权限，以确保功能正常使用")
                .setPositiveButton(R.string.goto_to_app_list_in_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {

                        dialog.dismiss();
                        // This action opens the system list of installed apps, not this app's own
                        // page, so the user must find the app there.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                        getActivity().startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();


    }

    @Override
    public void onFragmentSelected() {
        if(mListener != null){
            mListener.onShowSearchBar(true);
        }
    }

    /**
     * Tells the activity the tab is unselected, keeping the same
     * more-than-2-characters-and-pad-visible flag used in onUserVisible.
     */
    @Override
    protected void onUserInVisible() {
        ((MainActivity) getActivity()).setMultiplePhoneTabView(false, mNumInputText != null && mNumInputText.getText().length() > 2 && isDialpadVisible());
    }

    /**
     * The number field and the result layout both route here; tapping the result area hides the
     * pad.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 点击拨号盘上方输入框时显示光标
            case R.id.num_input:
                if (mNumInputText.length() != 0) {
                    mNumInputText.setCursorVisible(true);
                }
                break;
            case R.id.call_result_layout:
                setDialpadStatus(false);
                break;
        }
    }

    @Override
    public void onTrigger(int keyIndex, int keyCode) {
        // Ringer mode is refreshed before each tone so the player follows the current setting. Key
        // code 501 never plays a tone, and tones also depend on the user preference check.
        mDialFeedback.ringerMode = mAudioManager.getRingerMode();

        if (keyCode != 501 && UserPreHelper.isDailToneConditionToSystemConf(getActivity()))
            mDialFeedback.playTone(keyCode);

        keyPressed(keyIndex);
    }

    /**
     * KEYCODE_CALL strips dashes from the field, so 12-34 becomes 1234, then decides on the main
     * thread. A FunctionCode match only clears the field, a non-IDLE call state shows a toast, a
     * number containing *93 takes the free-call path, and anything else goes through the gateway
     * or a plain phone call.
     */
    public void keyPressed(int keyCode) {

        if (keyCode == KeyEvent.KEYCODE_CALL) {

            final String numString = mNumInputText.getText().toString().replaceAll("-", "");

            runOnWeakMainThread(new Runnable() {
                @Override
                public void run() {

                    if (FunctionCode.match(numString)) {
                        mNumInputText.setText("");
                    } else if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
                        ToastUtils.showToastText(getActivity(), getActivity().getResources().getString(R.string.conf_running_tips), Toast.LENGTH_SHORT);
                    }else{
                        CallNumber number = new CallNumber();
                        number.setCallNumber(numString);
                        number.setShowMode(ShowMode.SHOW);
                        // 含 *93 的号码走免费通话
                        if (numString.contains("*93")) {
                            CallMenuUtils.callFreeCall(getActivity(), number);
                            mNumInputText.setText("");
                        } else {
                            if (GzbIMClient.getInstance().contactModule().hasVoiceGataway()) {
                                // In the gateway branch the field is passed along and is not
                                // cleared here, unlike the other branches.
                                CallMenuUtils.callPhoneNumber(getActivity(), number, mNumInputText);
                            } else {
                                PhoneUtil.callPhone(getActivity(), numString);
                                mNumInputText.setText("");
                            }
                        }
                    }
                }
            });

        } else if(keyCode != 83){
            // Key 83 is dropped; any other key is replayed into the field as a key-down, so
            // deletion and digits edit at the cursor.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            mNumInputText.onKeyDown(keyCode, event);
        }
    }

    /**
     * Posts to the main-thread executor, so callers may be on any thread. It opens the pad if
     * hidden and puts the cursor at the end, so a 5-character number gets selection 5.
     */
    public void setPhoneNumber(final String number ) {
        mMainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {

                if(!isDialpadVisible()){
                    setDialpadStatus(true);
                }
                mNumInputText.setText(number);
                if(!TextUtils.isEmpty(number)){
                    mNumInputText.setSelection(number.length());
                }
                mNumInputText.setCursorVisible(true);
            }
        });
    }

    /**
     * Ignored while the fragment is not visible, and the preference is left untouched then.
     * Otherwise the choice is saved so initViews restores it, and the pad slides by its own height
     * over 400 ms.
     */
    public void setDialpadStatus(final boolean isShow) {
        if (!isVisible()) {
            return;
        }
        UserPreHelper.setDialpadStatus(getActivity(), isShow);

        mDialPadLayout.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        // Height stays valid because INVISIBLE keeps the measured size, so a 600 px pad slides 600
        // px down when hiding and up from 600 px below when showing.
        int height = mDialPadLayout.getHeight();
        ((MainActivity) getActivity()).setMultiplePhoneTabView(true, mNumInputText != null && mNumInputText.getText().length() > 2 && isDialpadVisible());

        mProgressLayout.invalidate();

        TranslateAnimation animation;
        if (!isShow) {
            animation = new TranslateAnimation(0, 0, 0, height);
        } else {
            animation = new TranslateAnimation(0, 0, height, 0);
        }
        animation.setDuration(400);
        // fillAfter holds the end position until onAnimationEnd calls clearAnimation.
        animation.setFillAfter(true);
        mDialPadLayout.startAnimation(animation);
        if (isShow) {
            // Draws the pad above the sibling lists when shown.
            mDialPadLayout.bringToFront();
            mProgressLayout.invalidate();
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isShow) {
                    mDialPadLayout.setVisibility(View.INVISIBLE);

                }
                mDialPadLayout.clearAnimation();
            }
        });
    }

    /**
     * Long-press DEL clears the field. Long-press 0 appends a plus and long-press star appends a
     * comma, so 123 becomes 123+ or 123, with the cursor at the end; each setText also triggers
     * the search watcher.
     */
    @Override
    public void onLongPressed(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                mNumInputText.setText("");
                break;

            case KeyEvent.KEYCODE_0:
                String number = mNumInputText.getText().toString() + "+";
                mNumInputText.setText(number);
                mNumInputText.setSelection(number.length());
                if (mNumInputText.length() != 0) {
                    mNumInputText.setCursorVisible(true);
                }
                break;

            case KeyEvent.KEYCODE_STAR:
                String string = mNumInputText.getText().toString() + ",";
                mNumInputText.setText(string);
                mNumInputText.setSelection(string.length());
                if (mNumInputText.length() != 0) {
                    mNumInputText.setCursorVisible(true);
                }
                break;
        }
    }

    @Override
    public boolean onBackKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (mDialPadLayout != null && mDialPadLayout.getVisibility() == View.VISIBLE) {
            setDialpadStatus(false);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row on each resume; mAdapter is null until initViews has run.
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Undoes what onFirstUserVisible and onActivityCreated set up: stops the tone player,
     * unregisters from the bus, detaches both presenters and stops the executor used by
     * setPhoneNumber.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mDialFeedback != null) {
            mDialFeedback.stop();
        }

        getEventBus().unregister(this);
        if(mMultipleLogsPresenter != null)
            mMultipleLogsPresenter.detachFragment(this);

        if(mGlobalSearchPresenter != null)
            mGlobalSearchPresenter.detachView(getActivity());

        if(mMainThreadExecutor != null){
            mMainThreadExecutor.shutdownNow();
        }
    }


    /**
     * A keyword being searched switches to the search list and hides history and the empty view.
     * Sticky subscriptions also deliver the latest such event again on registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(GlobalSearchPresenter.SearchKeywordEvent event) {
        mSearchResultRV.setVisibility(View.VISIBLE);
        mCallHistoryRecyclerView.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(GlobalSearchPresenter.SearchResultEvent event) {
        ((SearchResultAdapter) mSearchResultRV.getAdapter()).setItems(event.results == null ? new LinkedList() : new LinkedList(event.results));
        setEmptyLayoutVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(GlobalSearchPresenter.SearchFailedEvent event) {
        SearchResultAdapter adapter = ((SearchResultAdapter) mSearchResultRV.getAdapter());
        // Only a too-short, empty keyword, meaning a cleared field, clears results and returns to
        // history; other failures leave the view as it is.
        if (event.reason == GlobalSearchPresenter.SearchFailedEvent.Reason.KEYWORD_TOO_SHORT && TextUtils
                .isEmpty(event.keyword)) {
            adapter.setItems(new LinkedList());
            mSearchResultRV.setVisibility(View.GONE);
            mCallHistoryRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(CallLogPresenter.ConferenceListResult result) {
        // Replaces the shared static list and records whether it is empty before the adapter
        // update, then stops the pull-to-refresh spinner.
        mConfList.clear();
        mConfList.addAll(result.conferences);
        isConfListNull = CollectionUtils.isEmpty(mConfList);

        if(mAdapter != null)
            mAdapter.setConferences(result.conferences);

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        setEmptyLayoutVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(CallLogPresenter.CallLogResult result) {
        // Records emptiness for the empty-view check and hides the progress started in
        // setupPresenter.
        isHistoryNull = CollectionUtils.isEmpty(result.logs);
        if(mAdapter != null)
            mAdapter.setCallLogs(result.logs);

        if(mProgressLayout != null)
            mProgressLayout.hideProgress();

        setEmptyLayoutVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(SyncLocalCallLogsEvent event) {
        // A local call-log sync leads to a full call-log reload.
        if(mMultipleLogsPresenter != null)
            mMultipleLogsPresenter.reloadCallLogs();
    }

    /**
     * Returns the default event bus.
     */
    protected EventBus getEventBus() {
        // The same bus serves registration, unregistration and the GlobalSearchPresenter, so all
        // events flow through one instance.
        return EventBus.getDefault();
    }

    /**
     * 委托所在Activity实现此接口，并完成相应功能
     */
    public interface IOnFragmentInteractionListener extends GzbBaseMainFragment.IOnFragmentInteractionListener {
        /**
         * Both methods are forwarded from this fragment's onNewConference and onShowConfHistory
         * adapter callbacks.
         */
        void onNewConference();
        void onShowConfHistroy(int position, Conference conference, boolean isBelongToMe);
    }
}
