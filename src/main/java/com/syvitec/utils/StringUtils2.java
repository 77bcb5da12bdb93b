/*
 * Holds stateless string helpers: format checks for email, port, domain and IP address; XML and
 * HTML escaping; control-character stripping; input validation codes; length counting that weights
 * Chinese characters; device id derivation; and JSON pretty-printing. Most helpers stand alone.
 * escapeHtml builds on replaceAll, and formatName builds on removeControlChars.
 */
package com.syvitec.utils;

import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 字符串工具类
 *
 */
public class StringUtils2 {

    public static boolean isEmail(String str){
        // The pattern is compiled on every call.
        String check = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern regex = Pattern.compile(check);
        if(str == null || str.trim().length() == 0)
            return false;
        Matcher matcher = regex.matcher(str);
        return matcher.matches();
    }

    /***
     * 校验端口号
     * @param str
     * @return
     */
    public static boolean isValidPort(String str) {
        // The pattern also admits a dot, as in "80.5". Integer.valueOf then throws, and the catch
        // turns that into false. A value beyond int range takes the same path.
        if (str.matches("\\d+\\.{0,1}\\d*")) {
            try{
                if (Integer.valueOf(str).intValue() < 0 || Integer.valueOf(str).intValue() > 65535) {
                    return false;
                }
            }catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }

    /***
     * 校验域名
     * @param str
     * @return
     */
    public static boolean isDomain(String str) {
        return str.matches("^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$");
    }

    /***
     * 校验IP
     * @param str
     * @return
     */
    public static boolean isIpAddress(String str) {
        // The first octet must be 1 to 255, while the others may be 0. Leading zeros such as "01"
        // are rejected in every position.
        return str.matches("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String escapeXml(String xml) {
        if (TextUtils.isEmpty(xml)) {
            return "";
        }

        final char[] value = xml.toCharArray();
        final int length = value.length;
        final StringBuilder copy = new StringBuilder((int)(length * 1.3));
        // last marks the start of the run of source characters not yet copied. A run is flushed
        // into copy just before each replacement is appended.
        int last = 0;
        int i;
        for (i = 0; i < length; i++) {
            final char c = value[i];
            // Every character this method escapes sorts at or below '>' (quote 34, ampersand 38,
            // apostrophe 39, '<' 60, '>' 62), so anything larger is skipped at once and is copied
            // later as part of a run.
            if (c > '>') {
                continue;
            }
            switch (c) {
                case '&':
                    if (i > last) {
                        int lengD = i - last;
                        copy.append(value, last, lengD);
                    }
                    // A three-digit numeric entity such as "&#123;" is kept. Setting last to i,
                    // instead of i + 1, leaves the '&' in the pending run, so it is copied
                    // unchanged rather than becoming "&amp;".
                    if (length > i + 5
                            && value[i + 1] == '#'
                            && Character.isDigit(value[i + 2])
                            && Character.isDigit(value[i + 3])
                            && Character.isDigit(value[i + 4])
                            && value[i + 5] == ';') {
                        // 已是数字实体，原样保留
                        last = i;
                        continue;
                    } else {
                        last = i + 1;
                    }
                    copy.append(AMP_ENTITY);
                    continue;

                case '<':
                    if (i > last) {
                        int lengD = i - last;
                        copy.append(value, last, lengD);
                    }
                    last = i + 1;
                    copy.append(LT_ENTITY);
                    continue;

                case '>':
                    if (i > last) {
                        int lengD = i - last;
                        copy.append(value, last, lengD);
                    }
                    last = i + 1;
                    copy.append(GT_ENTITY);
                    continue;

                case '\"':
                    if (i > last) {
                        int lengD = i - last;
                        copy.append(value, last, lengD);
                    }
                    last = i + 1;
                    copy.append(QUOT_ENTITY);
                    continue;

                case '\'':
                    if (i > last) {
                        int lengD = i - last;
                        copy.append(value, last, lengD);
                    }
                    last = i + 1;
                    copy.append(APOS_ENTITY);
                    continue;
            }
        }
        // If last is still 0, nothing was replaced, so the original string is returned and the
        // builder's contents are discarded.
        if (last == 0) {
            return xml;
        }
        // This flushes the trailing run after the last replaced character. For example, "a<b"
        // gives "a", then "&lt;", then "b".
        if (i > last) {
            final int lengD = i - last;
            copy.append(value, last, lengD);
        }
        return copy.toString();
    }

    private static final char[] QUOT_ENTITY = "&quot;".toCharArray();
    private static final char[] APOS_ENTITY = "&apos;".toCharArray();
    private static final char[] AMP_ENTITY = "&amp;".toCharArray();
    private static final char[] LT_ENTITY = "&lt;".toCharArray();
    private static final char[] GT_ENTITY = "&gt;".toCharArray();

    public static String removeControlChars(String xml) {
        if (xml == null) {
            return null;
        }

        final char[] value = xml.toCharArray();
        final int length = value.length;
        final StringBuilder copy = new StringBuilder((int)(length * 1.3));
        int last = 0;
        int i;
        for (i = 0; i < length; i++) {
            final char c = value[i];
            if (c < ' ' && c != '\t' && c != '\n' && c != '\r') {
                if (i > last) {
                    int lengD = i - last;
                    copy.append(value, last, lengD);
                }

                last = i + 1;
            }
        }
        if (last == 0) {
            return xml;
        }
        if (i > last) {
            final int lengD = i - last;
            copy.append(value, last, lengD);
        }
        return copy.toString();
    }

    /**
     * Returns a status code. 0 means acceptable (also for empty input when empty is allowed), 1
     * means empty but required, 3 means a forbidden character is present, and 2 means longer than
     * maxLength characters.
     */
    public static int checkInputType(String content, int maxLength, boolean isCanBeEmpty) {
        if (TextUtils.isEmpty(content)) {
            if (isCanBeEmpty) {
                return 0;
            } else {
                return 1;
            }
        }

        int wordsCount = 0;
        for (int i = 0; i < content.length();) {
            // The forbidden set is & < > ' \ / and the double quote. The first one found returns 3
            // before the length is checked.
            if (content.substring(i, i + 1).matches("[&<>'\\\\/\"]")) {
                return 3;
            } else {
                i++;
                wordsCount++;
            }
        }

        if (wordsCount > maxLength) {
            return 2;
        }
        return 0;
    }


    /**
     * 规范化名称：去掉控制字符和首尾空白
     * @param name
     * @return
     */
    public static String formatName(String name) {
        if (name == null) {
            return null;
        }
        // Control characters are removed first, then trim takes off spaces and any tabs or line
        // breaks at either end.
        return removeControlChars(name).trim();
    }

    /**
     * 判断输入的字符串是否内容只有换行符
     * @param inputStr
     * @return
     */
    public static boolean isNewlineOnly(String inputStr) {
        // This needs at least one '\n', so an empty string gives false. A string containing "\r"
        // gives false as well.
        Matcher matcher = Pattern.compile("[\n]+").matcher(inputStr);
        return matcher.matches();
    }



    /**
     * 把文本内容中的html标签转换成相应的实体字符 如 &转换成&amp
     * @param text 文本内容
     * @return 转换后的文本内容
     */
    public static String escapeHtml(String text) {
        if(TextUtils.isEmpty(text))
            return "";
        String result = text;
        // '&' is replaced first, so the ampersands brought in by the later entities are not
        // escaped a second time.
        result = replaceAll(result, "&", "&amp;");
        result = replaceAll(result, "<", "&lt;");
        result = replaceAll(result, ">", "&gt;");
        result = replaceAll(result, "'", "&apos;");
        result = replaceAll(result, "\"", "&quot;");
        return result;
    }

    /**
     * 替换字符串
     * @param src
     * @param oldStr
     * @param newStr
     * @return
     */
    public static String replaceAll(String src, String oldStr, String newStr) {
        // An empty or null src gives null, not "". The loop cuts src after each hit, so
        // replaceAll("a&b&", "&", "&amp;") gives "a&amp;b&amp;".
        if(TextUtils.isEmpty(src))
            return null;
        String result = "";
        int pos = src.indexOf(oldStr);
        while(pos>=0) {
            result += src.substring(0, pos) + newStr;
            src = src.substring(pos+oldStr.length());
            pos = src.indexOf(oldStr);
        }
        result += src;
        return result;
    }

    /**
     * 用于获取中文和英文混合字符串的真实长度，中文个数*2+英文个数
     * @param text
     * @return
     */
    public static int getChineseAwareLength(String text) {
        int length = 0;
        for (int i = 0; i < text.length();) {
            // Each char in U+4E00 to U+9FA5 counts 2 and every other char counts 1, so "ab中" gives
            // 4.
            if (text.substring(i, i + 1).matches("[\\u4e00-\\u9fa5]")) {
                i++;
                length+=2;
            } else {
                i++;
                length++;
            }
        }
        return length;
    }

    /**
     * 获取设备的唯一标示
     * @return
     */
    public static String getDeviceId() {
        // Builds "35" followed by seven digits, each the length of a Build field mod 10. The hash
        // of that string becomes the high 64 bits of the UUID.
        String m_szDevIDShort = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
        String serial = null;
        try {
            // SERIAL is read by reflection as a static field. Any failure, including a null value,
            // falls back to the literal "serial" for the low bits.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            serial = "serial";
        }
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * 格式化JSON字符串（缩进2个空格），非JSON时返回去除首尾空白后的字符串
     * @param str
     * @return
     */
    public static String formatJson(String str) {
        // Null or empty input is returned as is. Other input is trimmed, and only input starting
        // with "{" or "[" is re-indented by two spaces. If parsing fails, the trimmed text is
        // returned.
        if (!TextUtils.isEmpty(str)) {
            try {
                str = str.trim();
                if (str.startsWith("{")) {
                    JSONObject jsonObject = new JSONObject(str);
                    str = jsonObject.toString(2);
                } else if (str.startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(str);
                    str = jsonArray.toString(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }
}
