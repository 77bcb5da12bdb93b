/*
 * Runs the two steps of setting up a conference. pickUsers seeds the shared pick list with the
 * current user and opens the member picker for a result. createConfWithUsers, meant for after that
 * result, rebuilds the conference member list and opens ConfOperationActivity. Both read the
 * "conference.default.callNumType" preference, defaulting to "sipNum", to choose between SIP and
 * workcell numbers. Both do their SDK work in an ExecutorHelper task before starting the activity.
 */
package com.renlelia.gzb.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.ConfOperationActivity;

public class ConferenceUtils {

    /**
     * Request code used by the one-argument pickUsers; onActivityResult must compare against the
     * same value.
     */
    public static final int REQUEST_PICK_CONFMEMBER = 2000;

    public static void pickUsers(final Activity context) {
        pickUsers(context, REQUEST_PICK_CONFMEMBER);
    }

    /**
     * 选择会议成员
     */
    public static void pickUsers(final Activity context, final int requestCode) {
        // Checked on the calling thread, so nothing is queued while a call is running.
        if(GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE){
            ToastUtils.showToastText(context, context.getResources().getString(R.string.conf_running_tips), 0);
            return;
        }
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                String callNum = SharePreHelper.getGeneralConfig(context, "conference.default.callNumType", "sipNum");
                String sipAccount = GzbIMClient.getInstance().contactModule().getSipAccount(GzbIMClient.getInstance().getCurrentUserId());
                VcardItem selfConfMember = null;
                // The self entry uses the SIP account when the preference is "sipNum". Otherwise
                // it uses the workcell number, falling back to the SIP account when that is empty.
                if(callNum.equals("sipNum")){
                    selfConfMember = new VcardItem(sipAccount, 1);
                } else {
                    String wrcellAccount = GzbIMClient.getInstance().contactModule().getWorkCell(GzbIMClient.getInstance().getCurrentUserId());
                    if (!TextUtils.isEmpty(wrcellAccount)) {
                        selfConfMember = new VcardItem(wrcellAccount, 2);
                    } else {
                        selfConfMember =new VcardItem(sipAccount, 1);
                    }
                }
                // Clearing first means earlier selections do not carry over; the current user is
                // the only entry when the picker opens.
                GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
                GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(
                        GzbIMClient.getInstance().getCurrentUserId(), selfConfMember, false));
                Intent intent = PickMemberUtils.openPickMemberForConf(context, context.getResources().getString(R.string.room_pick_session_participator));
                // Started from the worker thread; the result comes back with requestCode.
                context.startActivityForResult(intent, requestCode);
            }
        });
    }


    /**
     * 选择会议成员成功后，根据选择的成员创建会议
     */
    public static void createConfWithUsers(final Activity context) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                // Cleared so that addConfMember starts from an empty conference list.
                GzbIMClient.getInstance().confModule().clearConfMemberList(); // 清理会议成员

                String callNum = SharePreHelper.getGeneralConfig(context, "conference.default.callNumType", "sipNum");
                boolean isSip = callNum.equals("sipNum");
                // Receives whether the preference is "sipNum", using the same default as
                // pickUsers.
                GzbIMClient.getInstance().confModule().addConfMember(isSip);
                Intent confIntent = new Intent(context, ConfOperationActivity.class);
                confIntent.putExtra("view_flag", 3);
                context.startActivity(confIntent);
            }
        });
    }

}
