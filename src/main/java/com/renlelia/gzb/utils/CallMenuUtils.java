/*
 * Starts outgoing calls, either as a network (SIP) call through CallActivity or as an ordinary
 * phone call through PhoneUtil. callPhoneNumber reads the current user's workcell meta on a worker
 * thread. Depending on it, it places a SIP call, posts a GSM call to the main thread, or shows a
 * bottom-sheet menu where the user chooses. callFreeCall fills in contact details for the number
 * and then places a SIP call. sipCall rejects empty numbers, numbers longer than 64 characters
 * once spaces are removed, and any call while the VoIP call state is not idle. The menu clears the
 * given input field only when the chosen call actually started.
 */
package com.renlelia.gzb.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.CallActivity;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class CallMenuUtils {

    private static final String TAG = CallMenuUtils.class.getSimpleName();

    /**
     * @return 返回callNum的phone类型
     */
    private static int getPhoneType(String callNumType) {
        // Strings other than the two recognised ids fall back to the same value as "telephone".
        int type = 9;
        if (callNumType.equals("telephone")) {
            type = 9;
        } else if (callNumType.equals("jobNumber")) {
            type = 16;
        } else if (callNumType.equals("extTelephone")) {
            type = 10;
        }
        return type;
    }

    /**
     * 拨打免费电话
     */
    public static void callFreeCall(final Activity activity, final CallNumber callNumber) {
        if (callNumber != null) {
            // Both branches do the same lookup. On the main looper it is handed to ExecutorHelper,
            // and on any other thread it runs inline.
            if (Looper.myLooper() == Looper.getMainLooper()) { // 当前是在主线程中
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getCallNumbersByPhone(callNumber.getCallNumber());
                        if (!CollectionUtils.isEmpty(callNumbers)) {
                            // Only the first matching contact is copied. With no match, callNumber
                            // keeps its current details and is still dialed.
                            callNumber.setUserId(callNumbers.get(0).getUserId());
                            callNumber.setUserName(callNumbers.get(0).getUserName());
                            callNumber.setUserAvatar(callNumbers.get(0).getUserAvatar());
                            callNumber.setShowMode(callNumbers.get(0).getShowMode());
                        }
                        sipCall(activity, callNumber, 1);
                    }
                });
            } else { // 当前是在子线程中
                List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getCallNumbersByPhone(callNumber.getCallNumber());
                if (!CollectionUtils.isEmpty(callNumbers)) {
                    callNumber.setUserId(callNumbers.get(0).getUserId());
                    callNumber.setUserName(callNumbers.get(0).getUserName());
                    callNumber.setUserAvatar(callNumbers.get(0).getUserAvatar());
                    callNumber.setShowMode(callNumbers.get(0).getShowMode());
                }
                sipCall(activity, callNumber, 1);
            }
        }
    }

    /**
     * 根据呼叫配置拨打号码或显示呼叫菜单
     */
    public static void callPhoneNumber(final Activity activity, final CallNumber callNumber, final TextView numInputText) {
        // A null number shows a toast and returns before anything is queued.
        if (callNumber == null) {
            ToastUtils.showToast(activity, R.string.no_phone_number, Toast.LENGTH_SHORT);
            return;
        }
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                // The meta lookup queries the contact module, so it runs in the executor task
                // rather than on the caller's thread.
                String selfId = GzbIMClient.getInstance().getCurrentUserId();
                Meta selfMeta = GzbIMClient.getInstance().contactModule().getWorkcellMeta(selfId);
                // With no meta, the user picks the call type from the menu.
                if (selfMeta == null) {
                    showCallMenuOnUI(activity, callNumber, numInputText);
                    return;
                }
                // A blank category becomes "callNum". That starts with "callNum" but is neither
                // "callNumSIP" nor "callNumGSM", so with a voice gateway it ends at the menu.
                String cat = !TextUtils.isEmpty(selfMeta.getCategory()) ? selfMeta.getCategory() : "callNum";
                if (TextUtils.isEmpty(cat)) {
                    return;
                }
                // A category that does not start with "callNum", or a missing voice gateway, ends
                // the task silently: no call, no toast and no menu.
                if (cat.startsWith("callNum")) {
                    int type = getPhoneType(selfMeta.getId());
                    if (GzbIMClient.getInstance().contactModule().hasVoiceGataway()) {
                        // The SIP branch calls sipCall from this worker thread. The GSM branch
                        // posts to the main looper because gsmCall is marked UiThread.
                        if (cat.equals("callNumSIP")) {
                            sipCall(activity, callNumber, type);
                        } else if (cat.equals("callNumGSM")) {
                            // 放在主线程中运行
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    gsmCall(activity, callNumber.getCallNumber());
                                }
                            });
                        } else {
                            showCallMenuOnUI(activity, callNumber, numInputText);
                        }
                    }
                }
            }
        });
    }

    /**
     * 在UI线程中显示呼叫选框
     */
    public static void showCallMenuOnUI(final Activity activity, final CallNumber callNumber, final TextView numInputText) {
        // Calls from callPhoneNumber's executor task always take the posting path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showCallMenu(activity, callNumber, numInputText);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showCallMenu(activity, callNumber, numInputText);
                }
            });
        }
    }

    @UiThread
    private static void showCallMenu(final Activity activity, final CallNumber callNumber, final TextView numInputText) {
        // Items, top to bottom: network call, separator, GSM call, wide separator, cancel. Each
        // item dismisses the dialog before it acts.
        final GzbRecyclerBottomSheetDialog callDialog = new GzbRecyclerBottomSheetDialog(activity);
        List menuItems = new ArrayList<>(1);
        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                R.string.network_call, R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v) {
                        if (callDialog.isShowing()) {
                            callDialog.dismiss();
                        }
                        // The input is cleared only when sipCall returns true, so a rejected
                        // number stays in the field for editing.
                        if (sipCall(activity, callNumber, 2)) {
                            if (numInputText != null) {
                                numInputText.setText(""); // 清空输入框
                            }
                        }
                    }
                }));
        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                R.string.sub_gsm_call, R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v) {
                        if (callDialog.isShowing()) {
                            callDialog.dismiss();
                        }
                        if (gsmCall(activity, callNumber.getCallNumber())) {
                            if (numInputText != null) {
                                numInputText.setText("");//清空输入框
                            }
                        }
                    }
                }));
        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                R.string.cancel, R.color.read_e00000, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v) {
                        if (callDialog.isShowing()) {
                            callDialog.dismiss();
                        }
                    }
                }));
        callDialog.setAdapter(new GzbRecyclerBottomSheetDialog.BottomSheetAdapter<>(activity, menuItems));
        callDialog.show();
    }

    /**
     * @return 是否已发起网络呼叫
     */
    @WorkerThread
    private static boolean sipCall(Activity activity, CallNumber callNumber, int type) {
        boolean isSuccessSip = false;
        // The checks run in this order: empty number, length, then call state. Each failure shows
        // its own toast and returns false.
        if (callNumber == null || TextUtils.isEmpty(callNumber.getCallNumber())) {
            ToastUtils.showToast(activity, R.string.no_phone_number, Toast.LENGTH_SHORT);
            return isSuccessSip;
        }

        // Spaces are removed only for the length check; the intent still carries the original
        // CallNumber. For example, "138 0000 0000" counts as 11 characters.
        String callNumStr = callNumber.getCallNumber().replaceAll(" ", "");
        //判断拨打网络号码的长度
        if (callNumStr.length() > 64) {
            ToastUtils.showToast(activity, R.string.number_exceed_length, Toast.LENGTH_SHORT);
            return isSuccessSip;
        }
        // Any state other than IDLE means a call is already running, so no second call is started.
        if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
            ToastUtils.showToast(activity, R.string.conf_running_tips, Toast.LENGTH_SHORT);
            return isSuccessSip;
        }
        // A true result means CallActivity was launched, not that the call connected.
        Intent intent = IntentUtils.openCall(activity, CallActivity.class, 2, callNumber, "make_call_action");
        activity.startActivity(intent);
        isSuccessSip = true;
        return isSuccessSip;
    }


    /**
     * @return 是否已发起普通电话呼叫
     */
    @UiThread
    private static boolean gsmCall(Activity activity, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtils.showToast(activity, R.string.no_phone_number, Toast.LENGTH_SHORT);
            return false;
        }

        // A mobile number longer than 11 characters after trimming is passed through
        // intercepPhoneNumWithPrefix first. A number of 11 characters or fewer is dialed
        // untrimmed, as given.
        if (PhoneUtils.isMobileNumber(phoneNumber)) { // 如果是手机号码
            if (phoneNumber.trim().length() > 11) { // 去掉前缀
                PhoneUtil.callPhone(activity, PhoneUtil.intercepPhoneNumWithPrefix(phoneNumber));
            } else {
                PhoneUtil.callPhone(activity, phoneNumber);
            }

        } else {
            PhoneUtil.callPhone(activity, phoneNumber);
        }
        // Returns true once callPhone has been invoked, whatever it does.
        return true;
    }
}
