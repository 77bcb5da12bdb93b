/*
 * Normalizes and checks phone-number strings. getCallNum pulls the number out of a colon- or
 * at-separated address, replaceSpecialNum strips formatting and the +86 prefix, and the is-methods
 * test strings with regular expressions.
 */
package com.syvitec.sdk.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syvitec.sdk.utils.log.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {

    private static final String TAG = "PhoneUtils";

    public static String getCallNum(String str) {
        // Splits on ':' or '@' and keeps the second part, e.g. sip:1001@host gives 1001; without
        // either separator the input is returned unchanged.
        String[] splitStr = str.split(":|@");
        if (splitStr.length > 1) {
            str = splitStr[1];
        } else {
            Logger.d(TAG, "getCallNum, str: " + str);
        }

        return str;
    }

    public static String replaceSpecialNum(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }


        // Checked before stripping, since the replacements below remove +86.
        boolean hasZhengHao = source.contains("+86");

        // 处理特殊格式号码
        source = source.replaceAll(" ", "");
        source = source.replaceAll("-", "");
        source = source.replaceAll("\\(", "");
        source = source.replaceAll("\\)", "");
        source = source.replaceAll("\\+86", "");



        // A non-mobile number that had +86 gets a leading 0, e.g. +86 10 1234 5678 becomes
        // 01012345678, while +86 138 0013 8000 stays 13800138000.
        if (!isMobileNumber(source)&&hasZhengHao) {
            source = "0"+source;
        }

        return source;
    }

    public static boolean isMobileNumber(String value) {
        // An optional 0, then 13 to 18 and one digit, then eight digits: 11 digits, or 12 with the
        // 0.
        String str = "^(0?)((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(value);

        return m.matches();
    }

    public static boolean isNumeric(String str) {
        // Zero or more digits, so an empty string counts as numeric.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    //是否为有效的电话号码
    public static boolean isPhoneNumeric(@NonNull String phone) {
        if (phone.contains("-")) {
            return isNumeric(phone.replace("-", ""));
        }
        return isNumeric(phone);
    }

    public static boolean isConfAcceptPhoneNum(@NonNull String shortNumber) {
        return isPhoneNumeric(shortNumber);
    }

    /**
     * 是否允许使用软电话（始终允许）
     *
     * @param context
     * @return
     */
    public static boolean isAllowUseSoftphone(Context context) {
        return true;
    }

    public static String getMaskText(String desCallNumber) {
        String callNumber = "";
        final String numberWildcard = "****************";
        if (TextUtils.isEmpty(desCallNumber)) return "";
        // Returns one asterisk per character, capped at 11, e.g. 12345 gives *****.
        if (desCallNumber.length() < 11) {
            callNumber = numberWildcard.substring(0, desCallNumber.length());
        } else {
            callNumber = numberWildcard.substring(0, 11);
        }

        return callNumber;
    }
}
