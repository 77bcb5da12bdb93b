/*
 * Places phone calls from an Activity after three gates: a one-time tip dialog, a non-empty number
 * and the CALL_PHONE permission. It also strips a one- or two-character prefix from numbers whose
 * remainder the SDK's PhoneUtils accepts as a mobile number.
 */
package com.renlelia.gzb.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.uisdk.R;
import com.syvitec.utils.ToastUtils;
import com.joker.api.Permissions4M;

public class PhoneUtil {
    /**
     * Request code sent with the CALL_PHONE request, used to match the permission result.
     */
    public static final int CALL_PHONE_CODE = 100;

    /**
     * 去除手机号码前缀后返回
     * 去除一位前缀 0185xxxxxxxx => 185xxxxxxxx
     * 去除两位前缀 86185xxxxxxxx => 185xxxxxxxx
     * @param phoneNumber 原始号码
     * @return 去除前缀后的号码，不符合条件时原样返回
     */
    public static String intercepPhoneNumWithPrefix(String phoneNumber) {
        // Only exact lengths are handled: 12 characters drop one and 13 drop two, and only when
        // the rest passes isMobileNumber. phoneNumber must not be null, because length() is called
        // first.
        if (phoneNumber.length() == 12 && PhoneUtils.isMobileNumber(phoneNumber.substring(1))) {
            phoneNumber = phoneNumber.substring(1);
        } else if (phoneNumber.length() == 13 && PhoneUtils.isMobileNumber(phoneNumber.substring(2))) {
            phoneNumber = phoneNumber.substring(2);
        }

        return phoneNumber;
    }

    private static boolean requestCallPhonePermission(Activity context) {
        boolean result = true;
        // If the permission is not yet granted, a request is launched and false is returned at
        // once, so the current call is dropped rather than waiting for the user's answer.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            try {
                Permissions4M
                        .get(context)
                        .requestForce(true)
                        .requestPermissions(new String[]{Manifest.permission.CALL_PHONE})
                        .requestCodes(new int[]{CALL_PHONE_CODE})
                        .request();
            } catch (Exception e) {
                e.printStackTrace();
            }

            result = false;
        }

        return result;
    }

    @UiThread
    public static void callPhone(Activity context, String phoneNumber) {
        // On the first use only the tip is shown and the flag cleared; no call is made until
        // callPhone is invoked again.
        if (UserPreHelper.isNeedToShowPhoneTip(context)) {
            GzbDialogUtils.showPhoneTips(context, phoneNumber);
            UserPreHelper.setNeedToShowPhoneTip(context, false);
            return;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtils.showToast(context, R.string.no_phone_number, Toast.LENGTH_SHORT);
            return;
        }
        if (!requestCallPhonePermission(context)) {
            return;
        }

        // ACTION_CALL needs the CALL_PHONE permission, so a SecurityException is caught apart from
        // other launch failures, though both show the same toast.
        try {
            context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.cannot_makecall, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.cannot_makecall, Toast.LENGTH_SHORT).show();
        }
    }
}
