/*
 * Shows a draggable floating caller card when the ringing number matches a stored work cell. On a
 * ringing phone-state broadcast, it looks up the number's jid and loads that user's vcard. It
 * picks the main-corp tenement, or else the first one, fills in name, department and position, and
 * attaches the card through the WindowManager. The idle state dismisses the card, and popupShowing
 * keeps a second card from opening while one is shown. With no no-argument constructor, the system
 * cannot create this receiver from a manifest declaration.
 */
package com.renlelia.gzb.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.organization.PositionsHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.view.FloatingViewDragger;

import java.util.List;

public class PhoneStateReceiver extends WakefulBroadcastReceiver implements View.OnTouchListener {

    private final static String TAG = PhoneStateReceiver.class.getSimpleName();

    /**
     * Display size in pixels, read once in the constructor and passed to each FloatingViewDragger.
     */
    private int screenWidth;
    private int screenHeight;

    private Context context;

    private WindowManager windowManager;

    /**
     * True from showCallerPopup until dismissPopup; onReceive checks it so that another ringing
     * broadcast does not open a second card.
     */
    private boolean popupShowing = false;
    private FloatingViewDragger popup;

    /**
     * The stored context, not the one passed to onReceive, is what the popup is later shown with.
     */
    public PhoneStateReceiver(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        this.context = context;
    }

    /**
     * A second call does nothing, since popup is null after the first.
     */
    public void dismissPopup() {
        if (popup != null) {
            popup.hide();
            popup = null;
            popupShowing = false;
        }
    }

    /**
     * popupShowing is set before the view is built. The department and position rows are hidden
     * when tenement is null or the field is empty. The context argument only inflates the layout,
     * while showPopup receives the stored context.
     */
    public void showCallerPopup(Context context, Vcard vcard, TenementInfo tenement) {
        popupShowing = true;

        String name = vcard.getNickName();
        String departmentName = null;
        String positionName = null;

        View popupView = LayoutInflater.from(context).inflate(R.layout.caller_display_dialog, null);
        TextView nameText = (TextView) popupView.findViewById(R.id.nickname);
        TextView departmentNameText = (TextView) popupView.findViewById(R.id.department_name);
        TextView positionNameText = (TextView) popupView.findViewById(R.id.position_name);
        ImageView closeButton = (ImageView) popupView.findViewById(R.id.close_window);

        nameText.setText(name);
        if (tenement != null) {
            departmentName = tenement.getDepartment();
            positionName = tenement.getPosition();
        }

        if (!TextUtils.isEmpty(positionName)) {
            positionNameText.setText(positionName);
        } else {
            positionNameText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(departmentName)) {
            departmentNameText.setText(departmentName);
        } else {
            departmentNameText.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });

        showPopup(this.context, popupView);
    }

    /**
     * Attaches through the WindowManager obtained in the constructor before showing; this receiver
     * is the touch listener, and its onTouch returns false, so it consumes no events.
     */
    private void showPopup(Context context, View view) {
        popup = new FloatingViewDragger(view, context.getClass().getCanonicalName(), screenWidth, screenHeight);
        popup.setTouchListener(this);
        popup.attach(windowManager);
        popup.show();
    }

    @Override
    public void onReceive(Context context, Intent dialIntent) {
        // Only ACTION_PHONE_STATE_CHANGED is handled: IDLE dismisses the card, OFFHOOK does
        // nothing, and RINGING looks up the caller.
        if (dialIntent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            String phoneState = dialIntent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // 挂电话时隐藏弹框
                dismissPopup();
            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                String incomingNumber = dialIntent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                // An empty or missing number ends handling without a card.
                if (TextUtils.isEmpty(incomingNumber)) {
                    Logger.d(TAG, "incomingNumber is null");
                    return;
                }

                String jid = VcardHelper.getJidByWorkCell(incomingNumber);
                Logger.d(TAG, "incomingNumber, jid is " + (jid == null ? "not find " : jid));

                // Lookup continues only for a known jid while no card is showing.
                if (!TextUtils.isEmpty(jid) && !popupShowing) {
                    Vcard vcard = VcardHelper.getVcardByUserId(jid);
                    List<TenementInfo> tenementInfos = PositionsHelper.getTenementInfosByUserId(jid, false);
                    TenementInfo tenementInfo = null;

                    String mainTid = GzbIMClient.getInstance().contactModule().getMainCorpTid();
                    // Example: with tenements [A, B] and main tid B, B is chosen; with no match, A
                    // is chosen; with a null or empty list, tenementInfo stays null and both rows
                    // are hidden.
                    if (tenementInfos != null && tenementInfos.size() > 0) {
                        // 优先得到主部门信息
                        for (TenementInfo tenement : tenementInfos) {
                            if (tenement.getTid().equals(mainTid)) {
                                tenementInfo = tenement;
                                break;
                            }
                        }

                        if (tenementInfo == null) { // 取第一个部门
                            tenementInfo = tenementInfos.get(0);
                        }
                    }

                    // No card is shown without a vcard, even when a jid was found.
                    if (vcard != null) {
                        showCallerPopup(this.context, vcard, tenementInfo);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
