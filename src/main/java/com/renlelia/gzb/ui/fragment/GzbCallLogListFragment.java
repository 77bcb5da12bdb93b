/*
 * Drives the phone tab of the main screen: a dialpad with a number input, a call-history list fed
 * by CallLogsPresenter, and a global-search result list fed by GlobalSearchPresenter. Setup is
 * split across the lifecycle. onCreateView builds the call-log presenter, and onFirstUserVisible
 * builds views and listeners, registers with EventBus, and then sets up presenters after the
 * call-log permission check. Typing into the input triggers searches. Sticky EventBus events then
 * swap between the history list, the search list and the empty view. Dialpad keys flow through
 * onTrigger into keyPressed, which dials the input through a free call, a voice gateway or the
 * system phone.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.event.SyncLocalCallLogsEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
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
import com.renlelia.gzb.presenter.CallLogsPresenter;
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
import com.renlelia.gzb.view.DialTonePlayer;
import com.renlelia.gzb.view.Dialpad;
import com.renlelia.gzb.view.DigitsEditText;
import com.renlelia.gzb.view.GzbSwipeRefreshLayout;
import com.renlelia.gzb.view.ProgressLayout;
import com.joker.api.Permissions4M;
import com.joker.api.wrapper.Wrapper;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主界面电话tab
 */
public class GzbCallLogListFragment extends GzbBaseMainFragment
        implements View.OnClickListener, MultipleCallLogsRecylerAdapter.IOnItemClickListener, Dialpad.OnDialKeyListener {
    private static final String TAG = GzbCallLogListFragment.class.getSimpleName();

    /**
     * Request codes for the contact permission pair. The generated proxy dispatches its denied and
     * rationale callbacks on exactly these values.
     */
    private static final int CODE_REQUEST_WRITE_CONTACTS = 4098;
    private static final int CODE_REQUEST_READ_CONTACTS = 4099;

    private Dialpad mDialPad;
    private DigitsEditText mNumInputText;

    private AudioManager mAudioManager;
    private GzbBaseMainFragment.IOnFragmentInteractionListener mListener; //碎片切换监听

    private LinearLayout mDialPadLayout;

    private RecyclerView mCallHistoryRecyclerView;
    private FrameLayout mResultLayout;
    private MultipleCallLogsRecylerAdapter<BaseCallLogEntity> mAdapter;
    private RecyclerView mSearchResultRV;//搜索结果展示

    private ProgressLayout mProgressLayout; // 进度条
    private GzbSwipeRefreshLayout mSwipeRefreshLayout;
    private CallLogsPresenter mCallLogsPresenter;
    private DialTonePlayer mDialFeedback;
    private RelativeLayout mEmptyLayout;
    private CallLogDataSource mDataSource;

    private TextView mEmptyTextView;
    /**
     * Set from each CallLogResult event; decides whether the empty view shows while the history
     * list is visible.
     */
    private boolean isHistoryNull = false;

    private GlobalSearchPresenter mGlobalSearchPresenter;

    /**
     * Stores the config on the field for immediate use and also puts it into the arguments bundle
     * under the key arg_fragment_config.
     */
    public static GzbCallLogListFragment newInstance(GzbBaseMainFragment.FragmentConfig config) {
        GzbCallLogListFragment fragment = new GzbCallLogListFragment();
        fragment.mFragmentConfig = config;
        Bundle args = new Bundle();
        args.putParcelable("arg_fragment_config", config);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.i(TAG, "onCreateView");
        // Inflating with a null parent means the root view's layout attributes are not resolved
        // against container.
        View rootView = inflater.inflate(R.layout.gzb_fragment_phone, null);
        mProgressLayout = getViewById(rootView, R.id.progress_layout);
        // The presenter is created here but only attached in setupPresenter, after the call-log
        // permission check.
        mCallLogsPresenter = new CallLogsPresenter(getActivity());
        return rootView;
    }

    /**
     * Called from onFirstUserVisible rather than onCreateView, so every view field set here except
     * the progress layout stays null until the tab is first shown. Null-guarded helpers such as
     * isDialpadVisible rely on that.
     */
    @Override
    protected void initViews() {
        View view = getView();

        mEmptyLayout = getViewById(view, R.id.empty_layout);
        mEmptyTextView = getViewById(view, R.id.empty_textView);
        mEmptyTextView.setText(R.string.empty_list);

        mSwipeRefreshLayout = getViewById(view, R.id.swipe_refresh);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_orange_light);
        // Pull-to-refresh is turned off; the list changes only through the presenter events
        // handled at the end of this class.
        mSwipeRefreshLayout.setEnabled(false);
        mCallHistoryRecyclerView = getViewById(view, R.id.call_history_list);
        mCallHistoryRecyclerView.setHasFixedSize(true);
        mCallHistoryRecyclerView.setItemAnimator(null);
        mDataSource = new CallLogDataSource(getActivity());
        mAdapter = new MultipleCallLogsRecylerAdapter<>(this, mDataSource);

        mAdapter.setEditMode(false);
        mCallHistoryRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        mResultLayout = getViewById(view, R.id.call_result_layout);

        mSearchResultRV = getViewById(view, R.id.search_result_list);
        mSearchResultRV.setHasFixedSize(true);
        mSearchResultRV.setItemAnimator(null);
        // The result handlers later fetch this adapter back from the RecyclerView by casting, so
        // it must stay a SearchResultAdapter.
        SearchResultAdapter searchResultAdapter = new SearchResultAdapter();
        mSearchResultRV.setAdapter(searchResultAdapter);
        searchResultAdapter.setItemClickListener(new SearchViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(SearchViewHolder holder, Object model) {
                String phoneNum = "";
                CallNumber callNum = new CallNumber();
                if (model instanceof Vcard) {
                    Vcard vcard = (Vcard) model;
                    if (vcard.getWorkCell() != null) {
                        phoneNum = vcard.getWorkCell().getPhoneNum();
                        callNum.setUserId(new GzbId(vcard.getJid()));
                        callNum.setNumberAttrId("mobile");
                        callNum.setUserName(vcard.getNickName());
                        callNum.setUserAvatar(vcard.getAvatarUrl());
                        callNum.setCallNumber(phoneNum);
                        callNum.setShowMode(vcard.getMobileShowMode());
                    }
                } else if (model instanceof LocalContact) {
                    LocalContact localContact = (LocalContact) model;
                    phoneNum = localContact.getPhoneNum();
                    callNum.setUserName(localContact.getName());
                    callNum.setCallNumber(phoneNum);
                    callNum.setShowMode(ShowMode.SHOW);
                }
                // With a voice gateway the full CallNumber goes to CallMenuUtils; without one only
                // the bare number string is handed to PhoneUtil.
                if (GzbIMClient.getInstance().contactModule().hasVoiceGataway()) {
                    CallMenuUtils.callPhoneNumber(getActivity(), callNum, null);
                } else {
                    PhoneUtil.callPhone(getActivity(), phoneNum);
                }
            }
        });

        mDialPadLayout = getViewById(view, R.id.dialpad_layout);
        // Restores the dialpad's last shown or hidden state, which setDialpadStatus saves to
        // preferences on every toggle.
        mDialPadLayout.setVisibility(UserPreHelper.getDialpadStatus(getActivity()) ? View.VISIBLE : View.INVISIBLE);

        mDialPad = getViewById(view, R.id.dialpad);
        mNumInputText = getViewById(view, R.id.num_input);
        mNumInputText.setCursorVisible(true);
        mNumInputText.setFocusable(true);
        mNumInputText.setFocusableInTouchMode(true);
        mNumInputText.requestFocus();
        mNumInputText.setSelection(0);
        // Key input is limited to digits, star and hash. The plus and comma added in onLongPressed
        // are written with setText, not key events.
        mNumInputText.setKeyListener(DigitsKeyListener.getInstance("1234567890*#"));

        mResultLayout = getViewById(view, R.id.call_result_layout);
    }

    @Override
    public void onFragmentSelected() {
        // The main activity is asked to show its search bar whenever this tab is selected, but
        // only while the fragment is attached.
        if (mListener != null)
            mListener.onShowSearchBar(true);
    }

    @Override
    protected void setListeners() {
        mResultLayout.setOnClickListener(this);
        mDialPad.setOnDialKeyListener(this);

        mNumInputText.setOnClickListener(this);
        mResultLayout.setOnClickListener(this);

        mNumInputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                s.toString().trim();

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The search presenter is null until setupPresenter runs, so typing before then
                // starts no search. Afterwards each change searches with the full current input.
                if (mGlobalSearchPresenter != null) {
                    mGlobalSearchPresenter.search(41, String.valueOf(s));
                }
                // Recomputes the empty view, then updates the activity's tab. The second flag is
                // true only when the input is non-empty and the dialpad is showing.
                setEmptyLayoutVisibility();
                ((MainActivity) getActivity()).setCallLogTabView(true, s.length() > 0 && isDialpadVisible());
            }
        });

        // Touching either list hides an open dialpad. Returning false leaves the touch unconsumed,
        // so the list still scrolls normally.
        mCallHistoryRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mDialPadLayout.getVisibility() == View.VISIBLE) {
                    setDialpadStatus(false);
                }
                return false;
            }
        });

        mSearchResultRV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mDialPadLayout.getVisibility() == View.VISIBLE) {
                    setDialpadStatus(false);
                }
                return false;
            }
        });
    }

    /**
     * Picks the empty-view text for whichever list is showing. If search results are visible with
     * zero items, the search-empty tip is shown. If history is visible and the last CallLogResult
     * was empty, the empty-list text is shown. When neither list is visible, the empty view is
     * left unchanged.
     */
    private void setEmptyLayoutVisibility() {
        if (mSearchResultRV.getVisibility() == View.VISIBLE) {
            if (mSearchResultRV.getAdapter().getItemCount() == 0) {
                mEmptyTextView.setText(R.string.tip_search_empty_upshot);
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyLayout.setVisibility(View.GONE);
            }
        } else if (mCallHistoryRecyclerView.getVisibility() == View.VISIBLE) {
            if (isHistoryNull) {
                mEmptyTextView.setText(R.string.empty_list);
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null-safe, so callers may use it before initViews has created the dialpad layout.
     */
    public boolean isDialpadVisible() {
        return mDialPadLayout != null && mDialPadLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interaction listener; attaching to any other context throws
        // at once.
        if (context instanceof GzbBaseMainFragment.IOnFragmentInteractionListener) {
            mListener = (GzbBaseMainFragment.IOnFragmentInteractionListener) context;
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString() + " must implement IOnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mListener is set whenever onDetach is reached, because onAttach either assigns it or
        // throws.
        mListener.onDetachFragment(this);
        mListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initOnService();
    }

    /**
     * Creates the search presenter, attaches the call-log presenter and shows the progress
     * indicator, which stays until a CallLogResult event calls showContent. It runs whether the
     * call-log permission is granted or denied, so the list loads either way.
     */
    private void setupPresenter() {
        Logger.i(TAG, "setupPresenter");
        mGlobalSearchPresenter = new GlobalSearchPresenter(getActivity(), getEventBus());
        mCallLogsPresenter.attachFragment(this);
        mProgressLayout.showProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes results to the permission library, which then calls back through the proxy or the
        // PermissionRequestListener callbacks.
        Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reached through the generated proxy when a contact request code is denied. The code is
     * ignored and the same settings dialog is shown for both codes.
     */
    public void denied(int requestCode) {
        showApplyPermissionDialog();
    }

    private void showApplyPermissionDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.apply_for_permission_dialog_title)
                .setMessage("在设置-应用权限管理中开启通讯录权限，以确保功能正常使用")
                .setPositiveButton(R.string.goto_to_app_list_in_setting,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(@NonNull DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Opens the system's application management settings. NEW_TASK
                                // allows the start from outside the current task.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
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

    /**
     * Called from the proxy's custom rationale for the contact codes. The passed code is not used,
     * and both contact permissions are re-requested together with their matching codes.
     */
    public void rationale(int bindCode) {
        Permissions4M.get(this).requestOnRationale()
                .requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS})
                .requestCodes(new int[]{CODE_REQUEST_WRITE_CONTACTS, CODE_REQUEST_READ_CONTACTS}).request();
    }

    /**
     * Request code for the call-log permission, which is also passed back into the
     * custom-rationale re-request below.
     */
    private static final int REQUEST_WRITE_CALL_LOG = 0x12c;

    /**
     * Runs once, on first visibility, and performs the deferred setup in order: tone player,
     * views, listeners, then EventBus registration. Views must exist before registering, because
     * sticky events are delivered at registration and their handlers touch the lists and adapters.
     */
    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        mAudioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // An existing tone player is reused, but start runs on each call.
        if (mDialFeedback == null)
            mDialFeedback = new DialTonePlayer(getActivity(), false);
        mDialFeedback.start();
        initViews();
        setListeners();
        getEventBus().register(this);
        // When the call-log write permission is already held, the presenter is set up immediately.
        // Otherwise it is set up from the permission callbacks, and a denial also shows a dialog
        // explaining the missing permission.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            setupPresenter();
        } else {
            Permissions4M.get(this).requestForce(true).requestPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG})
                    .requestCodes(new int[]{REQUEST_WRITE_CALL_LOG}).requestListener(new Wrapper.PermissionRequestListener() {
                @Override
                public void permissionGranted(int requestCode) {
                    setupPresenter();
                }

                @Override
                public void permissionDenied(int requestCode) {
                    setupPresenter();
                    GzbDialogUtils.showPermissionsDeniedDialog(getContext(), getString(R.string.permission_call_log_dialog_content), null, null);
                }

                @Override
                public void permissionRationale(int requestCode) {
                }
            }).requestCustomRationaleListener(new Wrapper.PermissionCustomRationaleListener() {
                @Override
                public void permissionCustomRationale(int requestCode) {
                    // The custom rationale re-requests the same permission with the same code
                    // through requestOnRationale.
                    Permissions4M.get(GzbCallLogListFragment.this).requestOnRationale().requestPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG})
                            .requestCodes(new int[]{requestCode}).request();
                }
            }).request();
        }
    }

    /**
     * Forced request for both contact permissions. The proxy maps their denial and rationale back
     * to denied and rationale above.
     */
    private void requestPermissions() {
        Permissions4M.get(this).requestForce(true)
                .requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS})
                .requestCodes(new int[]{CODE_REQUEST_WRITE_CONTACTS, CODE_REQUEST_READ_CONTACTS}).request();
    }

    /**
     * Runs on every visibility change to shown. It clears the call-log red dot, marks all call
     * logs read and reopens the dialpad. It also prompts for contact permissions each time either
     * of them is still denied.
     */
    @Override
    protected void onUserVisible() {

        RedMindManager.getInstance().removeRedMind("call/calllogs");
        GzbVoIPClient.getInstance().sipCallModule().updateAllCallLogsUnRead();
        // Opens the dialpad if hidden, then tells the activity whether the input is longer than
        // two characters while the pad is visible. For example, 123 gives true and 12 gives false.
        if (!isDialpadVisible()) {
            setDialpadStatus(true);
        }
        ((MainActivity) getActivity()).setCallLogTabView(true,
                mNumInputText != null
                        && mNumInputText.getText().length() > 2
                        && isDialpadVisible());
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            // Confirming this dialog starts the forced contact-permission request.
            GzbDialogUtils.showCommonDialog(getActivity(), getString(R.string.warm_prompt), getString(R.string.use_contact_permission_tips), false, null, getString(R.string.confirm), null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions();
                }
            }).show();
        }

    }

    /**
     * On leaving the tab, the activity gets false for the first flag and the same
     * longer-than-two-characters test for the second.
     */
    @Override
    protected void onUserInVisible() {
        ((MainActivity) getActivity()).setCallLogTabView(false,
                mNumInputText != null
                        && mNumInputText.getText().length() > 2
                        && isDialpadVisible());
    }

    @Override
    public Conference getConferenceByConfId(String confId) {
        return null;
    }

    /**
     * Without a jid, a local name card opens, titled with the matching local contact's name or, if
     * none is found, the number itself. With a jid, the full name card opens only for PRIVATE ids,
     * and any other id type is just logged.
     */
    @Override
    public void onOpenVcard(String jid, String num) {
        if (TextUtils.isEmpty(jid)) {
            String name = GzbIMClient.getInstance().localContactModule().getLocalContactNameByNum(num);
            Intent intent = new Intent(getActivity(), LocalNameCardActivity.class);
            intent.putExtra("callName", TextUtils.isEmpty(name) ? num : name);
            intent.putExtra("callNum", num);
            startActivity(intent);
        } else {
            if (GzbIdType.PRIVATE.equals(GzbIdUtils.parseIdType(jid))) {
                startActivity(IntentUtils.openVCard(getContext(), NameCardActivity.class, jid));
            } else {
                Logger.d(TAG, "onOpenVcard, but jid is empty.");
            }
        }
    }

    @Override
    public void onNewConference() {

    }

    @Override
    public void onShowConfHistory(int leftDirection, Conference conference, boolean hasConferenceDetail) {

    }

    @Override
    public void onClick(View v) {
        // Tapping the input shows the cursor when it holds text; tapping the result area hides the
        // dialpad.
        int id = v.getId();
        if (id == R.id.num_input) {
            if (mNumInputText.length() != 0) {
                mNumInputText.setCursorVisible(true);
            }
        } else if (id == R.id.call_result_layout) {
            setDialpadStatus(false);
        }
    }

    @Override
    public void showDetails(CallNumber number) {
        // The CallNumber travels as an Intent extra under the key CallNumber, which requires it to
        // be Parcelable or Serializable.
        Intent intent = new Intent(getActivity(), CallDetailsActivity.class);
        intent.putExtra("CallNumber", number);
        startActivity(intent);
    }

    @Override
    public void makeCall(CallNumber calllogNumber) {
        if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
            ToastUtils.showToastText(getActivity(), getActivity().getResources().getString(R.string.conf_running_tips), Toast.LENGTH_SHORT);
        } else {
            Logger.d(TAG, "try to call: " + calllogNumber);
            if (calllogNumber != null && !TextUtils.isEmpty(calllogNumber.getCallNumber())) {
                if (mNumInputText != null) {
                    mNumInputText.setText("");
                }
                if (calllogNumber.getNumberAttrId().equals("sipAccount")) {
                    CallMenuUtils.callFreeCall(getActivity(), calllogNumber);
                } else {
                    CallMenuUtils.callPhoneNumber(getActivity(), calllogNumber, null);
                }
            }
        }
    }

    @Override
    public void onTrigger(int keyCode, int dialTonetoPlay) {
        mDialFeedback.ringerMode = mAudioManager.getRingerMode();
        if (dialTonetoPlay != 501) {
            if (UserPreHelper.isDailToneConditionToSystemConf(getActivity())) {
                mDialFeedback.playTone(dialTonetoPlay);
            }
        }
        keyPressed(keyCode);
    }

    /**
     * 按键处理
     */
    public void keyPressed(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            // Dashes are stripped before matching or dialing; for example, 010-1234 becomes
            // 0101234.
            final String inputNum = mNumInputText.getText().toString().replaceAll("-", "");
            runOnWeakMainThread(new Runnable() {
                @Override
                public void run() {
                    // A matching function code clears the input without dialing. Otherwise a
                    // non-IDLE call state blocks dialing. Input containing *93 anywhere goes to a
                    // free call, a voice gateway receives the CallNumber plus the input field, and
                    // the fallback dials through the system phone.
                    if (FunctionCode.match(inputNum)) {
                        mNumInputText.setText("");
                        return;
                    } else if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
                        ToastUtils.showToastText(getActivity(), getActivity().getResources().getString(R.string.conf_running_tips), Toast.LENGTH_SHORT);
                        return;
                    } else {
                        CallNumber calllogNumber = new CallNumber();
                        calllogNumber.setCallNumber(inputNum);
                        calllogNumber.setShowMode(ShowMode.SHOW);
                        if (inputNum.contains("*93")) {
                            CallMenuUtils.callFreeCall(getActivity(), calllogNumber);
                            mNumInputText.setText("");
                        } else if (GzbIMClient.getInstance().contactModule().hasVoiceGataway()) {
                            CallMenuUtils.callPhoneNumber(getActivity(), calllogNumber, mNumInputText);
                        } else {
                            PhoneUtil.callPhone(getActivity(), inputNum);
                            mNumInputText.setText("");
                        }
                    }
                }
            });
        } else if (keyCode == KeyEvent.KEYCODE_NOTIFICATION) {
            // ignored
        } else {

            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            mNumInputText.onKeyDown(keyCode, event);
        }
    }

    /**
     * 设置输入框号码内容
     */
    public void setPhoneNumber(final String number) {
        // Posted to the main thread. It opens the dialpad if hidden, replaces the input with
        // number and moves the cursor to its end. A null or empty number leaves the selection
        // where setText puts it.
        runOnWeakMainThread(new Runnable() {
            public void run() {
                if (!isDialpadVisible()) {
                    setDialpadStatus(true);
                }
                mNumInputText.setText(number);
                if (!TextUtils.isEmpty(number)) {
                    mNumInputText.setSelection(number.length());
                }
                mNumInputText.setCursorVisible(true);
            }
        });
    }

    /**
     * Does nothing unless the fragment is visible. It saves the state, sets visibility and slides
     * the pad by its own height: hiding animates from 0 down to height, showing from height up to
     * 0. A 300-pixel pad hiding moves 300 pixels down over 400 ms. INVISIBLE keeps the pad laid
     * out, so getHeight still returns its height.
     */
    public void setDialpadStatus(final boolean isShow) {
        if (isVisible()) {
            UserPreHelper.setDialpadStatus(getActivity(), isShow);
            mDialPadLayout.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
            int height = mDialPadLayout.getHeight();
            ((MainActivity) getActivity()).setCallLogTabView(true, (mNumInputText != null
                    && mNumInputText.getText().length() > 2
                    && isDialpadVisible()));
            mProgressLayout.invalidate();
            TranslateAnimation translateAnimation;

            if (!isShow)
                translateAnimation = new TranslateAnimation(0f, 0f, 0f, height);
            else {
                translateAnimation = new TranslateAnimation(0f, 0f, height, 0f);
            }
            translateAnimation.setDuration(400);
            translateAnimation.setFillAfter(true);
            mDialPadLayout.startAnimation(translateAnimation);
            if (isShow) {
                mDialPadLayout.bringToFront();
                mProgressLayout.invalidate();
            }
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the animation at the end drops the fillAfter offset, leaving the
                    // pad at its laid-out position with only its visibility deciding whether it
                    // shows.
                    if (!isShow) {
                        mDialPadLayout.setVisibility(View.INVISIBLE);
                    }
                    mDialPadLayout.clearAnimation();
                }
            });
        }
    }

    @Override
    public void onLongPressed(int keycode) {
        if (keycode == KeyEvent.KEYCODE_DEL) {
            mNumInputText.setText("");
        } else if (keycode == KeyEvent.KEYCODE_0) {
            String currentStr = mNumInputText.getText().toString() + "+";
            mNumInputText.setText(currentStr);
            mNumInputText.setSelection(currentStr.length());
            if (mNumInputText.length() != 0) {
                mNumInputText.setCursorVisible(true);
            }
        } else if (keycode == KeyEvent.KEYCODE_STAR) {
            String currentStr = mNumInputText.getText().toString() + ",";
            mNumInputText.setText(currentStr);
            mNumInputText.setSelection(currentStr.length());
            if (mNumInputText.length() != 0) {
                mNumInputText.setCursorVisible(true);
            }
        }
    }

    @Override
    public boolean onBackKeyDown(int keyCode, KeyEvent event) {
        if (mDialPadLayout != null && mDialPadLayout.getVisibility() == View.VISIBLE) {
            setDialpadStatus(false);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // Rebinds the call-log rows on each resume; mAdapter stays null until initViews has run.
        super.onResume();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDialFeedback != null) {
            mDialFeedback.stop();
        }
        getEventBus().unregister(this);

        if (mCallLogsPresenter != null) {
            mCallLogsPresenter.detachFragment(this);
        }
        if (mGlobalSearchPresenter != null) {
            mGlobalSearchPresenter.detachView(getActivity());
        }
    }

    /**
     * All subscriptions here use the default EventBus instance; a subclass can override this to
     * supply another.
     */
    protected EventBus getEventBus() {
        return EventBus.getDefault();
    }


    /**
     * A new keyword switches from history to search results and hides the empty view until results
     * arrive. Every handler here is sticky and runs on the main thread, so the last posted event
     * of each type is replayed at registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(GlobalSearchPresenter.SearchKeywordEvent event) {
        mSearchResultRV.setVisibility(View.VISIBLE);
        mCallHistoryRecyclerView.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(GlobalSearchPresenter.SearchResultEvent event) {
        SearchResultAdapter searchAdapter = ((SearchResultAdapter) mSearchResultRV.getAdapter());
        searchAdapter.setItems(event.results == null ? new LinkedList() : new LinkedList(event.results));
        setEmptyLayoutVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(GlobalSearchPresenter.SearchFailedEvent event) {
        SearchResultAdapter searchAdapter = ((SearchResultAdapter) mSearchResultRV.getAdapter());
        if (event.reason == GlobalSearchPresenter.SearchFailedEvent.Reason.KEYWORD_TOO_SHORT && TextUtils.isEmpty(event.keyword)) {
            searchAdapter.setItems(new LinkedList());
            mSearchResultRV.setVisibility(View.GONE);
            mCallHistoryRecyclerView.setVisibility(View.VISIBLE);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(CallLogsPresenter.CallLogResult event) {
        isHistoryNull = CollectionUtils.isEmpty(event.callLogs);
        if (mAdapter != null) {
            mAdapter.setData(event.callLogs);
        }

        if (mProgressLayout != null) {
            mProgressLayout.showContent();
        }
        setEmptyLayoutVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(SyncLocalCallLogsEvent event) {
        if (mCallLogsPresenter != null) {
            mCallLogsPresenter.loadCallLogs();
        }
    }


}
