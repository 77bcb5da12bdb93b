/*
 * Parses a jeEvent state extension into a MsgStateEvent. It recognises the processed, request,
 * isShowInRecent, markRead and unRead children. A single loop scans events until the jeEvent end
 * tag. For each recognised child it sets the content field to that child's name, so when several
 * children are present the last one decides content, and it fills in the matching fields. The
 * processed and markRead branches can run inner loops that consume their own children up to their
 * end tags, so the outer loop resumes after those tags.
 */
package com.syvitec.sdk.smack.ext.chatmessage.provider;

import android.text.TextUtils;

import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DateTimeUtils;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MsgStateEventProvider extends ExtensionElementProvider<MsgStateEvent> {
        private static final String TAG = "MsgStateEventProvider";
    @Override
    public MsgStateEvent parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        MsgStateEvent chatStateMsg = new MsgStateEvent();
        while (true) {
            // next() is called before the first check, so the start tag the parser is on when
            // parse is entered is skipped.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("processed")) {
                    chatStateMsg.setContent("processed");   // 设置为已读消息
                    String with = parser.getAttributeValue("", "with");
                    String messageId = parser.getAttributeValue("", "messageId");
                    // The with attribute takes priority: when it is present, any messageId
                    // attribute is ignored. When neither attribute is present, message ids are
                    // read from messageId child elements.
                    if (!TextUtils.isEmpty(with)) {
                        chatStateMsg.setWith(with);
                    } else if (!TextUtils.isEmpty(messageId)) {
                        //标记已读具体消息id
                        MsgStateEvent.MarkReadMsg msg = new MsgStateEvent.MarkReadMsg(messageId);
                        chatStateMsg.addMarkRead(msg);
                    } else {
                        int markEventType = parser.next();
                        do {
                            if (markEventType == XmlPullParser.START_TAG) {
                                if (parser.getName().equals("messageId")) {
                                    // nextText leaves the parser on the messageId end tag, so the
                                    // following next() continues after it; empty ids are dropped.
                                    messageId = parser.nextText();
                                    //标记已读具体消息id
                                    if (!TextUtils.isEmpty(messageId)) {
                                        MsgStateEvent.MarkReadMsg msg = new MsgStateEvent.MarkReadMsg(messageId);
                                        chatStateMsg.addMarkRead(msg);
                                    }
                                }
                            } else if (markEventType == XmlPullParser.END_TAG) {
                                if (parser.getName().equals("processed"))   // 必须成对出现，在此处表示 processed 结束
                                {
                                    break;
                                }
                            }
                            markEventType = parser.next();
                        } while (markEventType != XmlPullParser.END_DOCUMENT);
                    }
                } else if (parser.getName().equals("request")) {
                    // 收到回执请求
                    chatStateMsg.setContent("request");
                    chatStateMsg.setRequest(true);  // 收到接收回执请求
                } else if (parser.getName().equals("isShowInRecent")) {
                    //是否在会话列表中显示
                    chatStateMsg.setContent("isShowInRecent");
                    // Boolean.valueOf gives true only for the text "true" in any letter case; any
                    // other text, including empty text, gives false.
                    boolean isShowInRecent = Boolean.valueOf(parser.nextText());
                    chatStateMsg.setShowInRecent(isShowInRecent);
                } else if (parser.getName().equals("markRead")) {
                    chatStateMsg.setContent("markRead");
                    int markEventType = parser.next();
                    do {
                        if (markEventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("message")) {
                                String messageId = parser.getAttributeValue("", "id");
                                String msgType = parser.getAttributeValue("", "type");
                                // Each message child becomes one MarkReadMsg that carries id,
                                // type, unread count, time and with; a missing or empty type
                                // defaults to "message".
                                if(TextUtils.isEmpty(msgType)){
                                    msgType = "message";
                                }
                                String unRead = parser.getAttributeValue("", "unRead");
                                int unReadNum = -1;
                                try{
                                    // parseInt throws NumberFormatException for a missing
                                    // attribute (null) as well as for non-numeric text; the
                                    // exception is logged and the count stays -1. For example,
                                    // unRead="3" gives 3 and unRead="x" gives -1.
                                    unReadNum = Integer.parseInt(unRead);
                                }catch (NumberFormatException n){
                                    Logger.w(TAG,"##NumberFormatException",n);
                                    unReadNum = -1;
                                }

                                long markReadTime = 0L;
                                try{
                                    // timestamp is parsed with the DateTimeUtils.utcIsoFormat
                                    // formatter into epoch milliseconds; any failure, including a
                                    // missing attribute, leaves 0.
                                    markReadTime = DateTimeUtils.utcIsoFormat.get().parse(parser.getAttributeValue("", "timestamp")).getTime();
                                }catch (Throwable e){}
                                String with = parser.getAttributeValue("","with");
                                MsgStateEvent.MarkReadMsg readMsg = new MsgStateEvent.MarkReadMsg(messageId,msgType,unReadNum,markReadTime,with);
                                chatStateMsg.addMarkRead(readMsg);
                            }
                        } else if (markEventType == XmlPullParser.END_TAG) {
                            if (parser.getName().equals("markRead")) {
                                break;
                            }
                        }
                        markEventType = parser.next();
                    } while (markEventType != XmlPullParser.END_DOCUMENT);
                }else if (parser.getName().equals("unRead")) {
                    chatStateMsg.setContent("unRead");
                    int num = -1;
                    try{
                        // Uses the same fallback as the markRead count: element text that is not a
                        // decimal integer is logged and stored as -1.
                        num = Integer.parseInt(parser.nextText());
                    }catch (NumberFormatException n){
                        Logger.w(TAG,"##NumberFormatException",n);
                        num = -1;
                    }
                    chatStateMsg.setUnReadNum(num);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only the jeEvent end tag ends parsing, and the event is returned with whatever
                // fields were set along the way.
                if (parser.getName().equals("jeEvent")) {
                    return chatStateMsg;
                }
            }
        }
    }
}
