/*
 * Holds one urgent notice: sender, id, title and alert text, creation time in epoch milliseconds,
 * an optional voice attachment, and an action label in three language variants with a URL.
 * fromXmlPullParser builds it by walking a notice element's children, setting fields by tag name,
 * and stops at the root's end tag or at end of document. String fields start as empty strings, so
 * getters return empty rather than null unless a setter was given null.
 */
package com.syvitec.sdk.notice.data;

import com.syvitec.utils.DateTimeUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UrgentNotice {

    private String mFromId = "";
    private String mFromType = "";
    private String mFromName = "";

    private String mNoticeId = "";
    private String mTitle = "";
    private String mAlert = "";
    /**
     * Milliseconds since the epoch; 0 when the tag is missing or unparsable, which ranks the
     * notice below any positive time in popUrgentNotice.
     */
    private long mCreateTime;

    private String mVoiceId = "";
    private String mVoiceUrl = "";
    /**
     * mVoiceLength and mVoiceSize stay 0 when their tags are missing or not integers.
     */
    private int mVoiceLength;
    private int mVoiceSize;

    /**
     * Default label, used when actionName has no lang attribute or one other than en-US or zh-TW.
     */
    private String mActionName = "";
    private String mActionNameEn = "";
    private String mActionNameTw = "";
    private String mActionUrl = "";

    private String mSound = "";

    public String getFromId() {
        return mFromId;
    }

    public void setFromId(String fromId) {
        this.mFromId = fromId;
    }

    public String getFromType() {
        return mFromType;
    }

    public void setFromType(String fromType) {
        this.mFromType = fromType;
    }

    public String getFromName() {
        return mFromName;
    }

    public void setFromName(String fromName) {
        this.mFromName = fromName;
    }

    /**
     * Maps a null id to an empty string because the module uses this value as a ConcurrentHashMap
     * key, and that map rejects null.
     */
    public String getNoticeId() {
        return mNoticeId == null ? "" : mNoticeId;
    }

    public void setNoticeId(String id) {
        this.mNoticeId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getAlert() {
        return mAlert;
    }

    public void setAlert(String alert) {
        this.mAlert = alert;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        this.mCreateTime = createTime;
    }

    public String getVoiceId() {
        return mVoiceId;
    }

    public void setVoiceId(String voiceId) {
        this.mVoiceId = voiceId;
    }

    public int getVoiceLength() {
        return mVoiceLength;
    }

    public void setVoiceLength(int voiceLength) {
        this.mVoiceLength = voiceLength;
    }

    public int getVoiceSize() {
        return mVoiceSize;
    }

    public void setVoiceSize(int voiceSize) {
        this.mVoiceSize = voiceSize;
    }

    public String getVoiceUrl() {
        return mVoiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.mVoiceUrl = voiceUrl;
    }

    public String getActionName() {
        return mActionName;
    }

    public void setActionName(String actionName) {
        this.mActionName = actionName;
    }

    public String getActionNameEn() {
        return mActionNameEn;
    }

    public void setActionNameEn(String actionNameEn) {
        this.mActionNameEn = actionNameEn;
    }

    public String getActionNameTw() {
        return mActionNameTw;
    }

    public void setActionNameTw(String actionNameTw) {
        this.mActionNameTw = actionNameTw;
    }

    public String getActionUrl() {
        return mActionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.mActionUrl = actionUrl;
    }

    public String getSound() {
        return mSound;
    }

    public void setSound(String sound) {
        this.mSound = sound;
    }

    /**
     * Starts by stepping past the parser's current event, normally the root start tag. Known child
     * tags are read with nextText, which leaves the parser on that child's end tag. Unknown tags
     * are skipped, but their children are still visited, so a nested tag with a known name is read
     * too. Returns on the end tag named rootTag, or at end of document with whatever was filled so
     * far.
     */
    public static UrgentNotice fromXmlPullParser(XmlPullParser parser, String rootTag) throws IOException, XmlPullParserException {

        UrgentNotice urgentNotice = new UrgentNotice();

        int eventType = parser.next();
        while (true) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("fromId")) {
                        urgentNotice.setFromId(parser.nextText());

                    } else if (parser.getName().equals("fromType")) {
                        urgentNotice.setFromType(parser.nextText());

                    } else if (parser.getName().equals("fromName")) {
                        urgentNotice.setFromName(parser.nextText());

                    } else if (parser.getName().equals("noticeId")) {
                        urgentNotice.setNoticeId(parser.nextText());
                    } else if (parser.getName().equals("title")) {
                        urgentNotice.setTitle(parser.nextText());

                    } else if (parser.getName().equals("alert")) {
                        urgentNotice.setAlert(parser.nextText());

                    } else if (parser.getName().equals("sound")) {
                        urgentNotice.setSound(parser.nextText());

                    } else if (parser.getName().equals("createTime")) {

                        // Stays 0 if the text does not parse with the formatter from utcIsoFormat;
                        // the exception is swallowed so that one bad date does not abort the whole
                        // notice.
                        long createTime = 0;
                        try {
                            Date createDate = DateTimeUtils.utcIsoFormat.get().parse(parser.nextText());
                            createTime = createDate.getTime();

                        } catch (Exception e) {
                        }
                        urgentNotice.setCreateTime(createTime);
                    }
                    // 语音及其属性
                    else if (parser.getName().equals("voiceId")) {
                        urgentNotice.setVoiceId(parser.nextText());

                    } else if (parser.getName().equals("voiceLength")) {
                        try {
                            // Integer.valueOf throws NumberFormatException on text such as an
                            // empty string or "12s"; the catch then leaves the length at its
                            // default 0.
                            urgentNotice.setVoiceLength(Integer.valueOf(parser.nextText()));

                        } catch (Exception e) {
                        }
                    }
                    // 语音及其属性
                    else if (parser.getName().equals("voiceSize")) {
                        try {
                            urgentNotice.setVoiceSize(Integer.valueOf(parser.nextText()));

                        } catch (Exception e) {
                        }
                    } else if (parser.getName().equals("voiceUrl")) {
                        urgentNotice.setVoiceUrl(parser.nextText());

                    }
                    // 解析操作项
                    else if (parser.getName().equals("actionName")) {

                        // 操作项名称
                        String lang = parser.getAttributeValue("", "lang");
                        // lang is read before nextText because attributes are only available while
                        // the parser sits on the start tag. Example: lang="zh-TW" fills
                        // mActionNameTw, while a missing attribute gives null and falls through to
                        // the default label.
                        if ("en-US".equals(lang)) {
                            urgentNotice.setActionNameEn(parser.nextText());

                        } else if ("zh-TW".equals(lang)) {
                            urgentNotice.setActionNameTw(parser.nextText());

                        } else {
                            urgentNotice.setActionName(parser.nextText());
                        }
                    } else if (parser.getName().equals("actionUrl")) {
                        urgentNotice.setActionUrl(parser.nextText());

                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the root end tag ends parsing; child end tags, including those left
                    // behind by nextText, fall through to next().
                    if (parser.getName().equals(rootTag)) {
                        return urgentNotice;
                    }
                    break;
            }
            eventType = parser.next();
            // Checked after each advance, so a truncated stream returns the partly filled notice
            // instead of looping forever.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return urgentNotice;
            }
        }

    }
}
