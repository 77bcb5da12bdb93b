// Stand-in for com.stfalcon.smsverifycatcher.SmsVerifyCatcher (SmsVerifyCatcher, not served by
// Maven Central): between onStart() and onStop() it listens for incoming SMS broadcasts and passes
// the text of each message (its parts joined) to the listener. The broadcast only arrives when the
// app holds RECEIVE_SMS.
package com.stfalcon.smsverifycatcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsVerifyCatcher {
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private final Activity activity;
    private final OnSmsCatchListener<String> listener;
    private BroadcastReceiver receiver;

    public SmsVerifyCatcher(Activity activity, OnSmsCatchListener<String> listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void onStart() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = readMessage(intent);
                if (message != null && listener != null) {
                    listener.onSmsCatch(message);
                }
            }
        };
        IntentFilter filter = new IntentFilter(SMS_RECEIVED);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        activity.registerReceiver(receiver, filter);
    }

    public void onStop() {
        if (receiver != null) {
            BroadcastReceiver r = receiver;
            receiver = null;
            activity.unregisterReceiver(r);
        }
    }

    private static String readMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        Object[] pdus = (Object[]) extras.get("pdus");
        if (pdus == null || pdus.length == 0) {
            return null;
        }
        String format = extras.getString("format");
        StringBuilder text = new StringBuilder();
        for (Object pdu : pdus) {
            SmsMessage sms = format != null
                    ? SmsMessage.createFromPdu((byte[]) pdu, format)
                    : SmsMessage.createFromPdu((byte[]) pdu);
            if (sms != null && sms.getMessageBody() != null) {
                text.append(sms.getMessageBody());
            }
        }
        return text.length() > 0 ? text.toString() : null;
    }
}
