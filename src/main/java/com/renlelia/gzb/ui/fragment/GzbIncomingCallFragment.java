/*
 * Shows the incoming-call screen for the CallNumber passed in the arguments, filling in the
 * caller's name, number and avatar, and ringing and vibrating once it first becomes visible. When
 * the caller has no user id, it tries a local contact lookup by phone and then an async vcard
 * lookup. The first SHOW-mode match is copied into mCallNumber and pushed to the SIP call module,
 * and the view is refreshed. Answer and reject buttons drive the SIP module and tell the host
 * activity to switch to the in-call view or finish. Disconnect and hangup callbacks also stop the
 * alert and finish. Set-up order matters: onAttach must find the listener, and onActivityCreated
 * reads the arguments before initViews and setListeners run.
 */
package com.renlelia.gzb.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.sdk.voip.listener.ICallCallback;
import com.syvitec.uisdk.R;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.ICallFragmentInteractionListener;
import com.renlelia.gzb.utils.GzbAlertUtil;
import com.renlelia.gzb.utils.GzbAvatarUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GzbIncomingCallFragment extends BaseFragment implements View.OnClickListener, ICallCallback {

    private static final String TAG = "GzbIncomingCallFragment";
    /**
     * Key under which newInstance stores the CallNumber and onActivityCreated reads it back.
     */
    private static final String INCALLNUMBER = "incall_number";

    private TextView mInCallNumText, mInCallNameText;
    private ImageView mAvatarView;
    private ImageButton mHangupBtn;
    private ImageButton mMessageBtn;
    private ImageButton mAnswerBtn;

    /**
     * Caller being shown. It starts from the arguments and is enriched in place by
     * matchExtPhoneNum, and the vcard callback may hand this same object to the current SIP call.
     */
    private CallNumber mCallNumber;

    private LinearLayout mBackToMainLayout;
    /**
     * Only dismissed by the menu handlers, and only when it is non-null and showing.
     */
    private Dialog mCallMsgDialog;
    private View mCallMsgMenuView;

    /**
     * Host activity, set in onAttach; used to switch to the in-call screen or to finish.
     */
    private ICallFragmentInteractionListener mListener;

    public static GzbIncomingCallFragment newInstance(CallNumber callNumber) {
        GzbIncomingCallFragment fragment = new GzbIncomingCallFragment();
        Bundle args = new Bundle();
        args.putParcelable(INCALLNUMBER, callNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.gzb_fragment_incoming_call, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setFragmentBackground(Color.parseColor("#111111"));

        // While this screen is up, the hardware volume keys adjust the voice-call stream instead
        // of the ringer or media volume.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        Bundle args = getArguments();
        if (args != null) {
            // initViews reads mCallNumber without a null check, so the fragment must be built
            // through newInstance with a CallNumber.
            mCallNumber = getArguments().getParcelable(INCALLNUMBER);
        }
        // initViews must run first because setListeners dereferences the buttons and the menu view
        // it creates.
        initViews();
        setListeners();

    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        Logger.d(TAG, "onFirstUserVisible and startRingAndVirbrate");
        // Ringing starts here, and each exit path (answer, reject, disconnect, hangup, the no-call
        // timer) calls stopRingAndVibrate.
        GzbAlertUtil.getInstance(getActivity()).startRingAndVibrate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.d(TAG, "onAttach");
        // Fails fast at attach time rather than at the first button press.
        if (context instanceof ICallFragmentInteractionListener) {
            mListener = (ICallFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ICallFragmentInteractionListener");
        }
    }

    @Override
    protected void initViews() {
        Logger.d(TAG, "initViews");
        mInCallNumText = (TextView) getViewById(getView(), R.id.callee_num);
        mInCallNameText = (TextView) getViewById(getView(), R.id.callee_name);
        mAvatarView = (ImageView) getViewById(getView(), R.id.callee_avatar);
        mHangupBtn = (ImageButton) getViewById(getView(), R.id.hangup_call_btn);
        mMessageBtn = (ImageButton) getViewById(getView(), R.id.message_btn);
        mAnswerBtn = (ImageButton) getViewById(getView(), R.id.answer_call_btn);

        // Inflated with no parent, so it is not part of the fragment's layout; only its menu items
        // are wired to onClick.
        mCallMsgMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.gzb_call_message_menu_layout, null);
        mBackToMainLayout = (LinearLayout) getViewById(getView(), R.id.back_to_main);
        mBackToMainLayout.setVisibility(View.GONE);

        // Only a caller without a user id triggers the lookup. It runs before the labels are set,
        // so a local match is shown straight away.
        if (mCallNumber.getUserId() == null) {
            matchExtPhoneNum(mCallNumber.getCallNumber());
        }

        // A "sipAccount" number attribute blanks the number line; an empty attribute falls through
        // and shows the raw number.
        if (!TextUtils.isEmpty(mCallNumber.getNumberAttrId()) && mCallNumber.getNumberAttrId().equals("sipAccount")) {
            mInCallNumText.setText("");
        } else {
            mInCallNumText.setText(mCallNumber.getCallNumber());
        }

        // With no user name, the number doubles as the name.
        if (!TextUtils.isEmpty(mCallNumber.getUserName())) {
            mInCallNameText.setText(mCallNumber.getUserName());
        } else {
            mInCallNameText.setText(mCallNumber.getCallNumber());
        }

        Drawable palceHolder = GzbAvatarUtils.getDefaultUserCircleDrawable(getActivity());
        GzbAvatarUtils.setCircleAvatar(getActivity(), mAvatarView, palceHolder, mCallNumber.getUserAvatar());
    }

    /**
     * Resolves the caller in two stages: a synchronous local lookup by mCallNumber's number (num
     * itself is only logged), then a remote vcard lookup if the user id or name is still missing.
     */
    public void matchExtPhoneNum(final String num) {
        Logger.d(TAG, "matchExtPhoneNum: " + num);
        List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getCallNumbersByPhone(mCallNumber.getCallNumber());
        if (!CollectionUtils.isEmpty(callNumbers)) {
            for (CallNumber cn : callNumbers) {
                // The first SHOW-mode entry wins and the rest are ignored. If none qualifies,
                // mCallNumber is left unchanged.
                if (cn.getShowMode() == ShowMode.SHOW) {
                    mCallNumber.setUserId(cn.getUserId());
                    mCallNumber.setUserName(cn.getUserName());
                    mCallNumber.setUserAvatar(cn.getUserAvatar());
                    mCallNumber.setNumberTid(cn.getNumberTid());
                    mCallNumber.setNumberAttrId(cn.getNumberAttrId());
                    mCallNumber.setShowMode(cn.getShowMode());
                    break;
                }
            }
        }

        // The SIP call's display name and jid are updated only when both the user id and the name
        // are known.
        if (mCallNumber.getUserId() != null && !TextUtils.isEmpty(mCallNumber.getUserName())) {
            GzbVoIPClient.getInstance().sipCallModule().updateCallNameAndJid(mCallNumber.getCallNumber(),
                    GzbJid.getJid(mCallNumber.getUserId()), mCallNumber.getUserName());
        }

        Logger.d(TAG, "CallNumber: " + mCallNumber);
        // A local match that brought an id but no name still goes to the vcard lookup.
        if (mCallNumber.getUserId() == null || TextUtils.isEmpty(mCallNumber.getUserName())) {

            GzbIMClient.getInstance().contactModule().getVcardsByNum(mCallNumber.getCallNumber(),
                                                                        new IResult<Vcard, GzbErrorCode>() {
                @Override
                public void onSuccess(Vcard vcard) {
                    // A null vcard leaves the screen as initVews set it.
                    if (vcard != null) {
                        List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getCallNumberByPhoneFromVCard(
                                mCallNumber.getCallNumber(), vcard);
                        if (!CollectionUtils.isEmpty(callNumbers)) {
                            for (CallNumber callNumber : callNumbers) {
                                if (callNumber.getShowMode() == ShowMode.SHOW) {
                                    mCallNumber.setUserId(callNumber.getUserId());
                                    mCallNumber.setUserName(callNumber.getUserName());
                                    mCallNumber.setUserAvatar(callNumber.getUserAvatar());
                                    mCallNumber.setNumberTid(callNumber.getNumberTid());
                                    mCallNumber.setNumberAttrId(callNumber.getNumberAttrId());
                                    mCallNumber.setShowMode(callNumber.getShowMode());
                                    break;
                                }
                            }
                        }

                        // Gives the enriched CallNumber to the live call so that later screens
                        // reading the call see the resolved caller.
                        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
                            GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().setCallNumber(mCallNumber);
                        }

                        // The UI changes are handed to runOnWeakMainThread rather than made
                        // directly inside the result callback.
                        runOnWeakMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Name priority: the resolved user name, then the raw number if
                                // the entry is SHOW mode, otherwise the name line is hidden.
                                if (!TextUtils.isEmpty(mCallNumber.getUserName())) {
                                    mInCallNameText.setText(mCallNumber.getUserName());
                                } else if (mCallNumber.getShowMode() == ShowMode.SHOW) {
                                    mInCallNameText.setText(mCallNumber.getCallNumber());
                                } else {
                                    mInCallNameText.setVisibility(View.GONE);
                                }
                                Drawable palceHolder = GzbAvatarUtils.getDefaultUserCircleDrawable(getResources());

                                // The avatar comes from the vcard's URL, not from mCallNumber's
                                // avatar.
                                GzbAvatarUtils.setCircleAvatar(getActivity(), mAvatarView, palceHolder, vcard.getAvatarUrl());
                            }
                        });


                        // Runs only when the vcard has a nickname, but it passes the vcard's jid
                        // with mCallNumber's user name.
                        if (!TextUtils.isEmpty(vcard.getNickName())) {
                            GzbVoIPClient.getInstance().sipCallModule().updateCallNameAndJid(mCallNumber.getCallNumber(),
                                    vcard.getJid(), mCallNumber.getUserName());
                        }
                    }
                }

                // Lookup errors are ignored, so the screen keeps what initViews showed.
                @Override
                public void onError(GzbErrorCode gzbErrorCode) {

                }
            });
        }
    }

    @Override
    protected void setListeners() {
        mHangupBtn.setOnClickListener(this);
        mMessageBtn.setOnClickListener(this);
        mAnswerBtn.setOnClickListener(this);
        mBackToMainLayout.setOnClickListener(this);
        mCallMsgMenuView.findViewById(R.id.menu_message_later).setOnClickListener(this);
        mCallMsgMenuView.findViewById(R.id.menu_message_night).setOnClickListener(this);
        mCallMsgMenuView.findViewById(R.id.menu_message_right_now).setOnClickListener(this);
        mCallMsgMenuView.findViewById(R.id.menu_message_what).setOnClickListener(this);
        mCallMsgMenuView.findViewById(R.id.menu_cancel).setOnClickListener(this);
        mCallMsgMenuView.findViewById(R.id.menu_message_custom).setOnClickListener(this);

        // Paired with removeCallCallback in onDestroy.
        GzbVoIPClient.getInstance().sipCallModule().addCallCallback(this);

        // If no call exists when the screen is set up (for example, it was already torn down), the
        // alert is stopped and the host finished after 1000 ms. TimerTask.run executes on the
        // Timer's own background thread, not the main thread.
        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() == null) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    GzbAlertUtil.getInstance(getActivity()).stopRingAndVibrate();
                    if (mListener != null) {
                        mListener.finishActivity();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Returns whether the SIP module accepted the answer. On success the host switches to the
     * in-call view; on failure a toast is shown and this screen stays.
     */
    private boolean answerCall() {
        Logger.d(TAG, "answer the call");
        // The alert is stopped before answering, whatever the outcome.
        GzbAlertUtil.getInstance(getActivity()).stopRingAndVibrate();
        boolean answer = GzbVoIPClient.getInstance().sipCallModule().answerCall();
        if (answer) {
            if (mListener != null) {
                mListener.switchToInCall();
            }
        } else {
            Logger.e(TAG, "answer call failed");
            ToastUtils.showToast(getActivity(), R.string.answer_failed, Toast.LENGTH_LONG);
        }
        return answer;
    }

    private void hangupCall() {
        Logger.i(TAG, "hangupCall by user");
        GzbAlertUtil.getInstance(getActivity()).stopRingAndVibrate();
        // Rejects with code 0. The host is finished whether or not the reject succeeded; only the
        // toast depends on it.
        boolean hangup = GzbVoIPClient.getInstance().sipCallModule().rejectCall(0);
        if (hangup) {
            ToastUtils.showToastText(getActivity(), getResources().getString(R.string.hang_up_sucess), Toast.LENGTH_SHORT);
        } else {
            Logger.d(TAG, "rejectCall fail, but activity finish");
        }
        if (mListener != null) {
            mListener.finishActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        // Without this, the SIP module would keep calling back into a destroyed fragment.
        GzbVoIPClient.getInstance().sipCallModule().removeCallCallback(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.answer_call_btn) {
            answerCall();
            // Disabled after the first tap, even if answering failed, so a second tap cannot
            // answer again.
            mAnswerBtn.setEnabled(false);
        } else if (id == R.id.hangup_call_btn) {
            hangupCall();
        } else if (id == R.id.message_btn) {
            // the message button has no action here
        } else if (id == R.id.menu_message_later) {
            // Each menu item, cancel included, only dismisses the dialog.
            if (mCallMsgDialog != null && mCallMsgDialog.isShowing()) {
                mCallMsgDialog.dismiss();
            }
        } else if (id == R.id.menu_message_night) {
            if (mCallMsgDialog != null && mCallMsgDialog.isShowing()) {
                mCallMsgDialog.dismiss();
            }
        } else if (id == R.id.menu_message_right_now) {
            if (mCallMsgDialog != null && mCallMsgDialog.isShowing()) {
                mCallMsgDialog.dismiss();
            }
        } else if (id == R.id.menu_message_what) {
            if (mCallMsgDialog != null && mCallMsgDialog.isShowing()) {
                mCallMsgDialog.dismiss();
            }
        } else if (id == R.id.menu_cancel) {
            if (mCallMsgDialog != null && mCallMsgDialog.isShowing()) {
                mCallMsgDialog.dismiss();
            }
        } else if (id == R.id.menu_message_custom) {
            if (mCallMsgDialog != null && mCallMsgDialog.isShowing()) {
                mCallMsgDialog.dismiss();
            }
        } else if (id == R.id.back_to_main) {
            // Finishes the activity directly rather than through mListener.
            getActivity().finish();
        }
    }

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onCallState(CallState callState) {
        // State changes are only logged; ending the screen is left to the disconnect and hangup
        // callbacks.
        Logger.i(TAG, "onCallState, state: " + callState);
    }

    @Override
    public void onCallState(CallState state, String info) {
    }
    /**
     * Both disconnect overloads and onHangup do the same thing: stop the alert and finish the
     * host.
     */
    @Override
    public void onCallDisconnected(CallState callState) {
        Logger.i(TAG, "onCallDisconnected, state: " + callState);
        GzbAlertUtil.getInstance(getActivity()).stopRingAndVibrate();
        if (mListener != null) {
            mListener.finishActivity();
        }
    }

    @Override
    public void onCallDisconnected(CallState callState, int errorCode, String info) {
        Logger.i(TAG, "onCallDisconnected, state: " + callState + ", ext: " + info);
        GzbAlertUtil.getInstance(getActivity()).stopRingAndVibrate();
        if (mListener != null) {
            mListener.finishActivity();
        }
    }

    @Override
    public void onAnswerFail() {

    }

    @Override
    public void onHangupFail() {

    }

    @Override
    public void onHangup() {
        GzbAlertUtil.getInstance(getActivity()).stopRingAndVibrate();
        if (mListener != null) {
            mListener.finishActivity();
        }

    }
}
