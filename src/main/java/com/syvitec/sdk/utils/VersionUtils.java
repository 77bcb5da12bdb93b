/*
 * Reads the app's version name and version code from the PackageManager and compares dotted
 * version strings. There are two comparison paths: getAppVersionCode(String) parses a name into
 * four ints that compareAppVersion checks position by position, while compareVersion works on the
 * strings directly and backs needUpgrade. Both paths strip letters before parsing, and parse
 * failures produce zeros or equality instead of exceptions.
 */
package com.syvitec.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.StringTokenizer;

public class VersionUtils {
    public static String getAppVersionName(Context context) {
        // Returns null when the package manager cannot find this app's own package.
        String versionName = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getAppVersionCode(Context context) {
        // The value 7312 is returned when the package lookup fails.
        int versionCode = 7312;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return  versionCode;
    }
    /**
     * 版本号转int数组
     * @param context
     * @return
     */
    public static int[] getLocalAppVersionCode(Context context){
        // Returns null if parsing throws, for instance when the version name is null.
        int[] versionCode = null;
        try {
            versionCode = VersionUtils.getAppVersionCode(VersionUtils.getAppVersionName(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    public static int[] getAppVersionCode(String version) {
        int[] versionCode = { 0, 0, 0, 0 };
        // 去除版本中特殊的字符
        version = version.replaceAll(" a[0-9]", "");
        version = version.replaceAll(" b[0-9]", "");
        version = version.replaceAll("[a-zA-Z]", "");

        String[] versionStringCode = { null, null, null, null };
        StringTokenizer st = new StringTokenizer(version, ".");
        int size = st.countTokens();
        // size < 3 不合法的版本号 直接返回
        if (size < 3) {
            return versionCode;
        }
        for (int i = 0; i < versionStringCode.length; i++) {
            if (st.hasMoreTokens()) {
                versionStringCode[i] = st.nextToken();
            } else {
                break;
            }
        }

        // 转换4个版本号
        for (int i = 0; i < 4; i++) {
            if (versionStringCode[i] == null) {
                versionCode[i] = 0;
            } else {
                try {
                    // A token that is not a plain integer, such as "3-rc" stripped to "3-",
                    // becomes 0.
                    versionCode[i] = Integer.parseInt(versionStringCode[i]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    versionCode[i] = 0;
                }
            }
        }
        return versionCode;
    }

    /**
     * 比较两个4位版本号，新版本某位数字较大时返回true
     * 
     * @param oldCode
     * @param newCode
     * @return
     */
    public static Boolean compareAppVersion(int[] oldCode, int[] newCode) {
        Boolean showAlert = false;
        // 特殊处理1.6.0
        if (newCode[0] == 1 && newCode[1] == 6 && newCode[2] == 0) {
            return false;
        }

        // The first differing position decides: old {1,2,3,0} and new {1,3,0,0} give true at index
        // 1, a smaller new digit stops the loop with false, and equal arrays give false; both
        // arrays need at least four elements.
        for (int i = 0; i < 4; i++) {
            // 数字不相等时，若新版本对应数字大
        	if (newCode[i] != oldCode[i] && newCode[i] > oldCode[i]) {
                showAlert = true;
                break;
            } else if (newCode[i] < oldCode[i]) {
                break;
            }
        }
        return showAlert;
    }

    /**
     * 判断当前版本是否低于新版本
     * 
     * @param context
     * @param newVersionName
     * @return
     */

    public static Boolean needUpgrade(Context context, String newVersionName) {
        Boolean updateFlag = false;
        String oldVersionName = getAppVersionName(context);
        // Only a strictly lower current version triggers an upgrade; an empty or missing version
        // name compares as equal and gives false.
        int re = compareVersion(oldVersionName, newVersionName);
        if (re < 0) {
            // 需要更换版本
        	updateFlag = true;
        }
        return updateFlag;
    }

    public static int compareVersion(String oldVersion, String newVersion) {
        if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(newVersion))
            return 0;
        oldVersion = oldVersion.replaceAll("[a-zA-Z]", "");
        newVersion = newVersion.replaceAll("[a-zA-Z]", "");
        String[] v1 = oldVersion.split("\\.");
        String[] v2 = newVersion.split("\\.");
        int len1 = v1.length;
        int len2 = v2.length;
        int i = 0;
        long num1, num2;
        try {
            while (i < len1 || i < len2) {
                // A missing part counts as -1, so "1.2" against "1.2.0" returns -1, and parts
                // compare numerically, so "1.10" against "1.9" returns 1.
                if (i >= len1)
                    num1 = -1;
                else
                    num1 = Long.parseLong(v1[i]);
                if (i >= len2)
                    num2 = -1;
                else
                    num2 = Long.parseLong(v2[i]);
                if (num1 > num2)
                    return 1;
                else if (num1 < num2)
                    return -1;
                else
                    i++;
            }
        } catch (Exception e) {
            // A part that fails to parse ends the comparison with 0, unless an earlier part
            // already decided the result.
            e.printStackTrace();
        }
        return 0;
    }
}
