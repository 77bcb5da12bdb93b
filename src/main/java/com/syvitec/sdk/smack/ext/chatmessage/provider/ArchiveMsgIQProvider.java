/*
 * Parses the server's archive query results, carried in a jeExtension IQ, into either a message
 * count or a list of past chat messages. parse looks for one of five query element names and hands
 * the parser to processRecentMessages; for queryArchiveCount it hands the parser to processCount
 * instead. processRecentMessages reads the paging fields and passes the archives element to
 * processArchiveMsg. That method turns each archive entry into BaseMessage objects through the
 * per-extension handlers, or through parseOfflineFile and parseChatRoomSharedFiles for file
 * entries. All methods share one XmlPullParser and advance it in place, so each helper stops on
 * its own closing tag and the caller keeps reading from there.
 */
package com.syvitec.sdk.smack.ext.chatmessage.provider;

import android.text.TextUtils;

import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.CustomMessageHandler;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.HtmlMessageHandler;
import com.syvitec.sdk.chatmessage.MessageWithBodyHandler;
import com.syvitec.sdk.chatmessage.NonTextMessageHandler;
import com.syvitec.sdk.chatmessage.NotifyMessageHandler;
import com.syvitec.sdk.chatmessage.RichMessageHandler;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.chatmessage.packet.ArchiveMessageIQ;
import com.syvitec.sdk.smack.ext.chatmessage.packet.CustomMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.HtmlMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.MsgStateEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.NonTextMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.QueryArchiveMsgCountIQ;
import com.syvitec.sdk.smack.ext.chatmessage.packet.QueryRecentArchiveMsgIQ;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.SystemNotifyEvent;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicBaseEvent;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PushMessageEventPublic;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.DateTimeUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Smack IQ provider for archive replies; the returned IQ is null when no recognised query element
 * appears before jeExtension closes or the document ends.
 */
public class ArchiveMsgIQProvider extends IQProvider<ArchiveMessageIQ> {

    private static final String TAG = ArchiveMsgIQProvider.class.getSimpleName();

    @Override
    public ArchiveMessageIQ parse(XmlPullParser parser, int initialDepth) throws IOException,
            XmlPullParserException {
        // Starts from the parser's current event instead of calling next(), so the element the
        // provider was invoked on is checked by the loop as well.
        int eventType = parser.getEventType();
        ArchiveMessageIQ iq = null;

        do {

            if (eventType == XmlPullParser.START_TAG) {
                // All five query variants produce the same result type through the same parsing
                // path; the element name is used only in the log lines.
                if (parser.getName().equals("queryArchive") ||
                        parser.getName().equals("queryLastArchives") ||
                        parser.getName().equals("queryRecentArchive") ||
                        parser.getName().equals("queryArchivesById") ||
                        parser.getName().equals("queryHistoryArchive")) {
                	// Measures how long the archive list takes to parse, for the debug log that
                	// follows.
                	long start = System.currentTimeMillis();
                    Logger.d(TAG, "receive arch message:" + parser.getName());
                    iq = processRecentMessages(parser);
                    Logger.d(TAG, "after process " + parser.getName() + " messages. took:" + (System.currentTimeMillis() - start)+ " ms");
                }else if(parser.getName().equals("queryArchiveCount")){
                	// A count query reads only its count child; other children are skipped by
                	// processCount's scan.
                	iq = processCount(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // The closing jeExtension tag ends the payload, so returning here stops before the
                // parser reads past it.
                if (parser.getName().equals("jeExtension")) {
                    return iq;
                }
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);


        // Reached only if the document ends without a closing jeExtension; iq is whatever the last
        // matched query produced, or null.
        return iq;
    }

    /**
     * Reads the total from the first count element's text. The first next() moves off the
     * queryArchiveCount start tag. Example: <count>42</count> gives totalCount 42, and
     * <count>abc</count> logs the error and gives 0.
     */
    public QueryArchiveMsgCountIQ processCount(XmlPullParser parser) throws IOException, XmlPullParserException {
    	
    	QueryArchiveMsgCountIQ iq = new QueryArchiveMsgCountIQ();
    	
    	int eventType = parser.next();
    	
    	do{
    		if (eventType == XmlPullParser.START_TAG) {
                if(parser.getName().equals("count")){
                	// If count is empty, the next event is its END_TAG, so the method returns
                	// there directly.
                	eventType = parser.next();
                	if(eventType==XmlPullParser.END_TAG){
                		return iq;
                	}
                	// Only a TEXT event that comes straight after the count start tag is parsed,
                	// and the text is not trimmed: " 42 " makes Integer.valueOf throw, and the
                	// total becomes 0.
                	if(eventType==XmlPullParser.TEXT){
                		try{
                			iq.setTotalCount(Integer.valueOf(parser.getText()));
                    	}catch (NumberFormatException e){
                    		Logger.e(TAG, "processCount " + e);
                    		iq.setTotalCount(0);
                    	}            			
                	}
                }
            } else
                if (eventType == XmlPullParser.END_TAG && parser.getName().equals("count")) {
                    // After the text has been read, the next loop step lands on this end tag and
                    // returns, leaving any later siblings for the caller's loop.
                    return iq;
            }
    		eventType = parser.next();
    	}while(eventType!= XmlPullParser.END_DOCUMENT);
    	
    	// Falls through only when the document ends before count closes, so the total may still be
    	// unset.
    	return iq;
    }
    
    /**
     * Collects paging data and messages until a query element closes. totalItems and count both
     * write into totalCount, so the later one in the XML wins; for example, totalItems 120
     * followed by count 20 leaves totalCount at 20.
     */
    private QueryRecentArchiveMsgIQ processRecentMessages(XmlPullParser parser)
            throws IOException, XmlPullParserException {

        QueryRecentArchiveMsgIQ iq = new QueryRecentArchiveMsgIQ();

        int eventType = parser.next();

        do {
            if (eventType == XmlPullParser.START_TAG) {
            	if (parser.getName().equals("totalItems")){
            		eventType = parser.next();
            		if(eventType == XmlPullParser.TEXT){
            			try{
                			// Text that is not a number is logged and stored as zero instead of
                			// stopping the parse.
                			iq.setTotalCount(Integer.valueOf(parser.getText()));
                    	}catch (NumberFormatException e){
                    		Logger.e(TAG, "processCount " + e);
                    		iq.setTotalCount(0);
                    	}                			
            		}                	
            	}	
            	else if(parser.getName().equals("count") ){
            		
                	eventType = parser.next();
                	if(eventType == XmlPullParser.TEXT){
                		try{
                			iq.setTotalCount(Integer.valueOf(parser.getText()));
                    	}catch (NumberFormatException e){
                    		Logger.e(TAG, "processCount " + e);
                    		iq.setTotalCount(0);
                    	}
                	}
                }
            	else
            	if (parser.getName().equals("queryContext")) {
                	// The queryContext text is stored as-is; an empty element produces no TEXT
                	// event, so the context stays unset.
                	eventType = parser.next();
                	if(eventType == XmlPullParser.TEXT){
                		iq.setContext(parser.getText());
                	}            		
            	}
            	else if (parser.getName().equals("archives")) {
                    if (iq == null) {
                        iq = new QueryRecentArchiveMsgIQ();
                    }
                    Logger.i(TAG, "begin processArchiveMsg");
                    // processArchiveMsg consumes everything up to the closing archives tag, so
                    // this loop resumes after the whole list.
                    iq.setBaseMessages(processArchiveMsg(parser));
                    Logger.i(TAG, "end processArchiveMsg");
                }
            } else {
                // Returns when any of the five query elements closes; the name does not have to
                // match the one that opened this parse.
                if (eventType == XmlPullParser.END_TAG
                        && (parser.getName().equals("queryArchive") ||
                        parser.getName().equals("queryLastArchives") ||
                        parser.getName().equals("queryRecentArchive") ||
                        parser.getName().equals("queryArchivesById") ||
                        parser.getName().equals("queryHistoryArchive"))) {
                    return iq;
                }
            }

            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        // Reached only when the document ends first; the IQ holds whatever was read up to that
        // point.
        return iq;
    }

    /**
     * Builds the message list from each archive child of archives. The per-archive flags are reset
     * for every archive, and a flag counts only if it appears before the message, file or
     * chatRoomShared child, because that child is converted as soon as it is met. Example:
     * isProcessed true and unRead 3 followed by a chat message give a message with unread false
     * and unReadNum 3.
     */
    private List<BaseMessage> processArchiveMsg(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        List<BaseMessage> messages = new ArrayList<BaseMessage>();
        BaseMessage message = null;

        int eventType;
        do {

            // Advancing at the top of the loop skips the archives start tag that the caller
            // stopped on.
            eventType = parser.next();


            if (eventType == XmlPullParser.START_TAG) {
                //过滤掉一些标签
                if (parser.getName().equals("archive")) {
                    // These defaults apply when an archive leaves out its flag elements:
                    // isProcessed false makes the message unread, -1 marks an unknown unread
                    // count, and the ids stay empty.
                    boolean isProcessed = false;
                    boolean isDelete = false;
                    boolean isCanceled = false;
                    int unReadNum = -1;
                    String messageId = "";
                    String with = "";
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            // A child that fails is logged by the catch below and skipped, so one
                            // bad entry does not lose the rest of the archive or the list.
                            try {
                                if (parser.getName().equals("isProcessed")) {
                                    // nextText returns the element's text and leaves the parser on
                                    // its end tag; Boolean.parseBoolean returns true only for
                                    // "true", ignoring case.
                                    isProcessed = Boolean.parseBoolean(parser.nextText());
                                } else
                                if (parser.getName().equals("isDeleted")) {
                                    isDelete = Boolean.parseBoolean(parser.nextText());
                                } else
                                if (parser.getName().equals("isCanceled")) {
                                    isCanceled = Boolean.parseBoolean(parser.nextText());
                                } else if (parser.getName().equals("unRead")) {
                                    try {
                                        // A count that cannot be parsed keeps the default of -1.
                                        unReadNum = Integer.parseInt(parser.nextText());
                                    } catch (NumberFormatException e) {
                                        Logger.w(TAG, "##NumberFormatException", e);
                                    }
                                } else if (parser.getName().equals("with")) {
                                    with = parser.nextText();
                                } else if (parser.getName().equals("messageId")) {
                                    messageId = parser.nextText();
                                } else if (parser.getName().equals("message")) {
                                    // Smack parses the embedded message stanza, including its
                                    // extensions, so the lookups below get extension objects
                                    // instead of raw XML.
                                    Message msg = (Message) PacketParserUtils.parseStanza(parser);
                                    // Each extension is looked up by element name and namespace,
                                    // and a missing one is null; the first non-null match in the
                                    // branch order below picks the handler.
                                    RichMsgEvent richMsgEventExtension = (RichMsgEvent) msg.getExtension("x", "je:x:richMsg");
                                    SystemNotifyEvent systemNotifyExt = (SystemNotifyEvent) msg.getExtension("systemNotify", "je:eim:im");
                                    CustomMsgEvent customMsgEvent = (CustomMsgEvent) msg.getExtension("x", "je:x:customMsg");
                                    PublicBaseEvent publicMsgEvent = (PublicBaseEvent) msg.getExtension("jeEvent", "http://ejiahe.com/eim/public");
                                    NonTextMsgEvent nonTextMsgEvent = (NonTextMsgEvent) msg.getExtension("x", "non-textmessage-temp:x:non-textmessage");
                                    HtmlMsgEvent htmlMsgEvent = (HtmlMsgEvent) msg.getExtension("jeEvent", "http://ejiahe.com/eim/jeim");
                                    MsgStateEvent msgStateEvent = (MsgStateEvent) msg.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");


                                    // Chat stanzas are matched in this fixed order: rich plus
                                    // system notify, rich, custom, non-text, HTML, public push,
                                    // and finally a plain body.
                                    if (msg.getType().equals(Message.Type.chat)) {
                                        // A rich message that also carries a system notification
                                        // becomes a notification whose body is the rich content
                                        // for the device language.
                                        if(richMsgEventExtension != null && systemNotifyExt != null){
                                            Locale tmp = LanguageUtils.getSuitableLocale(GzbSdk.getInstance().getContext());
                                            // Falls back to zh-CN when the chosen locale is null
                                            // or has no language or country; for example, an en-US
                                            // locale gives the key en-US.
                                            String result = Locale.CHINA.getLanguage() + "-" + Locale.CHINA.getCountry();
                                            if (tmp != null && !TextUtils.isEmpty(tmp.getLanguage()) && !TextUtils.isEmpty(tmp.getCountry())) {
                                                result = tmp.getLanguage() + "-" + tmp.getCountry();
                                            }
                                            Map<String, String> contentMap = richMsgEventExtension.getContentMap();
                                            // Map.get returns null when there is no entry for that
                                            // language key, and that null becomes the body.
                                            String body = contentMap.get(result);
                                            msg.setBody(body);
                                            message = new NotifyMessageHandler().handlerMessage(msg);
                                            if(message != null){
                                                message.setUnread(!isProcessed);
                                                message.setUnReadNum(unReadNum);
                                                if (!TextUtils.isEmpty(with)) {
                                                    message.setChatWithId(new GzbId(with));
                                                }
                                                // When the message-state extension is present, it
                                                // decides whether the notification shows in the
                                                // recent list.
                                                if(msgStateEvent != null){
                                                    message.setIsShowInRecent(msgStateEvent.isShowInRecent());
                                                }
                                                messages.add(message);
                                            }

                                        }else if (richMsgEventExtension != null) {
                                            // The rich handler can turn one stanza into several
                                            // messages, and each of them gets the same archive
                                            // flags.
                                            List<BaseMessage> tempMsgList = new RichMessageHandler().handlerMessageList(msg);
                                            if(!CollectionUtils.isEmpty(tempMsgList)){
                                                for(BaseMessage baseMessage:tempMsgList){
                                                    baseMessage.setUnread(!isProcessed);
                                                    baseMessage.setUnReadNum(unReadNum);
                                                    baseMessage.setIsDeleted(isDelete);
                                                    baseMessage.setCanceled(isCanceled);
                                                    if (!TextUtils.isEmpty(with)) {
                                                        baseMessage.setChatWithId(new GzbId(with));
                                                    }
                                                    messages.add(baseMessage);
                                                }
                                            }
                                        } else if (customMsgEvent != null) {
                                            // The custom handler is used through its shared
                                            // instance, while the other handlers are created anew
                                            // for each message.
                                            message = CustomMessageHandler.getInstance().handlerMessage(msg);
                                            if (message != null) {
                                                message.setUnread(!isProcessed);
                                                message.setUnReadNum(unReadNum);
                                                message.setIsDeleted(isDelete);
                                                message.setCanceled(isCanceled);
                                                if (!TextUtils.isEmpty(with)) {
                                                    message.setChatWithId(new GzbId(with));
                                                }
                                                messages.add(message);
                                            }
                                        } else if (nonTextMsgEvent != null) {
                                            List<BaseMessage> nonTextMsgList = new NonTextMessageHandler().handlerMessageList(msg);
                                            if(!CollectionUtils.isEmpty(nonTextMsgList)){
                                                for (BaseMessage baseMessage : nonTextMsgList) {
                                                    baseMessage.setUnread(!isProcessed);
                                                    baseMessage.setUnReadNum(unReadNum);
                                                    baseMessage.setIsDeleted(isDelete);
                                                    baseMessage.setCanceled(isCanceled);
                                                    if (!TextUtils.isEmpty(with)) {
                                                        baseMessage.setChatWithId(new GzbId(with));
                                                    }
                                                    messages.add(baseMessage);
                                                }

                                            }
                                        } else if (htmlMsgEvent != null) {
                                            List<BaseMessage> htmlMsgList = new HtmlMessageHandler().handlerMessageList(msg);
                                            if (!CollectionUtils.isEmpty(htmlMsgList)) {
                                                for (BaseMessage baseMessage : htmlMsgList) {
                                                    baseMessage.setUnread(!isProcessed);
                                                    baseMessage.setUnReadNum(unReadNum);
                                                    baseMessage.setIsDeleted(isDelete);
                                                    baseMessage.setCanceled(isCanceled);
                                                    if (!TextUtils.isEmpty(with)) {
                                                        baseMessage.setChatWithId(new GzbId(with));
                                                    }
                                                    messages.add(baseMessage);
                                                }

                                            }
                                        }else if (publicMsgEvent != null) {
                                            // Only push-type public-account events are converted;
                                            // other public events add no message.
                                            if (publicMsgEvent instanceof PushMessageEventPublic) {
                                                List<BaseMessage> tempMsgList = new RichMessageHandler().handlerMessageList(msg);
                                                if(!CollectionUtils.isEmpty(tempMsgList)){
                                                    for(BaseMessage baseMessage:tempMsgList){
                                                        baseMessage.setUnread(!isProcessed);
                                                        baseMessage.setUnReadNum(unReadNum);
                                                        baseMessage.setIsDeleted(isDelete);
                                                        baseMessage.setCanceled(isCanceled);
                                                        if (!TextUtils.isEmpty(with)) {
                                                            baseMessage.setChatWithId(new GzbId(with));
                                                        }
                                                        messages.add(baseMessage);
                                                    }
                                                }
                                            }
                                        }  else {
                                            // A chat stanza with none of the known extensions is
                                            // treated as a plain-body message, and a null result
                                            // is dropped.
                                            message = new MessageWithBodyHandler().handlerMessage(msg);
                                            if (message != null) {
                                                message.setUnread(!isProcessed);
                                                message.setUnReadNum(unReadNum);
                                                message.setIsDeleted(isDelete);
                                                message.setCanceled(isCanceled);
                                                if (!TextUtils.isEmpty(with)) {
                                                    message.setChatWithId(new GzbId(with));
                                                }
                                                messages.add(message);
                                            }
                                        }
                                    } else if (msg.getType().equals(Message.Type.normal)) {
                                        if (customMsgEvent != null) {
                                            message = CustomMessageHandler.getInstance().handlerMessage(msg);
                                            if (message != null) {
                                                message.setUnread(!isProcessed);
                                                message.setUnReadNum(unReadNum);
                                                message.setIsDeleted(isDelete);
                                                message.setCanceled(isCanceled);
                                                if (!TextUtils.isEmpty(with)) {
                                                    message.setChatWithId(new GzbId(with));
                                                }
                                                messages.add(message);
                                            }
                                        }
                                    } else if (msg.getType().equals(Message.Type.headline)) {
                                        // A headline stanza becomes a notification when it has the
                                        // system-notify extension, and a plain-body message
                                        // otherwise.
                                        if (systemNotifyExt != null) {
                                            Locale tmp = LanguageUtils.getSuitableLocale(GzbSdk.getInstance().getContext());
                                            String result = Locale.CHINA.getLanguage() + "-" + Locale.CHINA.getCountry();
                                            if (tmp != null && !TextUtils.isEmpty(tmp.getLanguage()) && !TextUtils.isEmpty(tmp.getCountry())) {
                                                result = tmp.getLanguage() + "-" + tmp.getCountry();
                                            }
                                            Map<String, String> contentMap = richMsgEventExtension.getContentMap();
                                            String body = contentMap.get(result);
                                            msg.setBody(body);
                                            message = new NotifyMessageHandler().handlerMessage(msg);
                                            if (message != null) {
                                                message.setUnread(!isProcessed);
                                                message.setUnReadNum(unReadNum);
                                                message.setIsDeleted(isDelete);
                                                message.setCanceled(isCanceled);
                                                if (!TextUtils.isEmpty(with)) {
                                                    message.setChatWithId(new GzbId(with));
                                                }
                                                messages.add(message);
                                            }
                                        } else {
                                            message = new MessageWithBodyHandler().handlerMessage(msg);
                                            if (message != null) {
                                                message.setUnread(!isProcessed);
                                                message.setUnReadNum(unReadNum);
                                                message.setIsDeleted(isDelete);
                                                message.setCanceled(isCanceled);
                                                if (!TextUtils.isEmpty(with)) {
                                                    message.setChatWithId(new GzbId(with));
                                                }
                                                messages.add(message);
                                            }
                                        }
                                    }
                                } else if (parser.getName().equals("file")) {
                                    // A file entry has no message stanza, so a FileMessage is
                                    // built from the archive's own messageId and flags and then
                                    // filled from the file element's attributes.
                                    message = new FileMessage();
                                    message.setId(messageId);
                                    message.setStanzaId(messageId);
                                    message.setUnread(!isProcessed);
                                    message.setUnReadNum(unReadNum);
                                    message.setIsDeleted(isDelete);
                                    message.setCanceled(isCanceled);
                                    if (!TextUtils.isEmpty(with)) {
                                        message.setChatWithId(new GzbId(with));
                                    }
                                    // The parser is still on the file start tag, which
                                    // parseOfflineFile reads its attributes from.
                                    parseOfflineFile(parser, message);
                                    messages.add(message);
                                } else if (parser.getName().equals("chatRoomShared")) {
                                    // Shared files in a group chat follow the same path but are
                                    // filled by parseChatRoomSharedFiles.
                                    message = new FileMessage();
                                    message.setId(messageId);
                                    message.setStanzaId(messageId);
                                    message.setUnread(!isProcessed);
                                    message.setUnReadNum(unReadNum);
                                    message.setIsDeleted(isDelete);
                                    message.setCanceled(isCanceled);
                                    if (!TextUtils.isEmpty(with)) {
                                        message.setChatWithId(new GzbId(with));
                                    }
                                    parseChatRoomSharedFiles(parser, message);
                                    messages.add(message);
                                }
                            } catch (Exception e) {
                                // After a failure the parser may be stopped partway through an
                                // element; scanning carries on from there until the archive
                                // closes.
                                Logger.e(TAG, "can not process tag:" + parser.getName() + ", err:" + e);
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            // Leaving at the archive's end tag returns to the outer loop, which
                            // looks for the next archive.
                            if (parser.getName().equals("archive")) {
                                break;
                            }
                        }
                    } while (eventType != XmlPullParser.END_DOCUMENT);
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                // A closing archives tag ends the list, and the caller's loop continues from this
                // end tag.
                if (parser.getName().equals("archives")) {
                    return messages;
                }
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return messages;
    }

    /**
     * Fills a FileMessage from the attributes of a file element, starting at its start tag and
     * returning on its end tag; nothing is set if the id is empty. A file whose sender's bare JID
     * equals the current user is marked SEND and synced, and it is addressed to the chat partner
     * taken from the archive's with value. Any other file is marked RECEIVE, from the sender to
     * the receiver.
     */
    private void parseOfflineFile(XmlPullParser parser, BaseMessage message) throws IOException,
            ParseException, XmlPullParserException {
        int eventType = parser.getEventType();
        // The formatter from utcIsoFormat is set to UTC before creationDate is parsed below.
        DateTimeUtils.utcIsoFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
        FileMessage fileMessage = (FileMessage) message;

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("file")) {
                    String fileId = parser.getAttributeValue("", "id");
                    if (!TextUtils.isEmpty(fileId)) {
                        fileMessage.setFileId(parser.getAttributeValue("", "id"));
                        fileMessage.setFileName(parser.getAttributeValue("", "name"));
                        try {
                            // A missing or non-numeric size is logged and stored as 0;
                            // Integer.valueOf also rejects values above 2147483647, so a
                            // 3000000000-byte file records 0.
                            fileMessage.setFileSize(Integer.valueOf(parser.getAttributeValue("", "size")));
                        } catch (NumberFormatException e) {
                            Logger.e(TAG, "parseOfflineFile " + e);
                            fileMessage.setFileSize(0);
                        }

                        // parseBareJid drops any resource, so user@host/phone becomes user@host
                        // before it is compared with the current user.
                        String from = XmppStringUtils.parseBareJid(parser.getAttributeValue("", "sender"));
                        String to = XmppStringUtils.parseBareJid(parser.getAttributeValue("", "receiver"));
                        fileMessage.setUploaderId(new GzbId(from));
                        if(!TextUtils.isEmpty(from) && from.equals(GzbIMClient.getInstance().getCurrentUserJid())){
                            fileMessage.setDirection(BaseMessage.MessageDirection.SEND);
                            fileMessage.setFrom(new GzbId(from));
                            fileMessage.setIsSync(true);
                            fileMessage.setTo(fileMessage.getChatWithId());
                            // For a sent file the vCard subscribed to is the chat partner's; for a
                            // received file it is the sender's.
                            GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(fileMessage.getChatWithId()));
                        }else{
                            fileMessage.setDirection(BaseMessage.MessageDirection.RECEIVE);
                            fileMessage.setFrom(new GzbId(from));
                            fileMessage.setTo(new GzbId(to));
                            fileMessage.setUploaderId(new GzbId(from));
                            GzbIMClient.getInstance().contactModule().subscribeVCard(from);
                        }

                        try {
                            // If fromString throws EnumConstantNotPresentException, the status
                            // defaults to ACTIVE; other exceptions go on to the caller.
                            fileMessage.setFileStatus(FileMessage.FileStatus.fromString(parser.getAttributeValue("", "status")));
                        } catch (EnumConstantNotPresentException mle) {
                            fileMessage.setFileStatus(FileMessage.FileStatus.ACTIVE);
                        }
                        fileMessage.setFileUrl(parser.getAttributeValue("", "accessableURL"));
                        String creationDate = parser.getAttributeValue("", "creationDate");
                        // A creationDate that cannot be parsed throws out of this method;
                        // processArchiveMsg catches it, and this file message is then not added to
                        // the list.
                        fileMessage.setTimestamp(DateTimeUtils.utcIsoFormat.get().parse(creationDate).getTime());
                        fileMessage.setDigest(parser.getAttributeValue("", "digest"));

                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Returning on the file end tag leaves the parser where processArchiveMsg expects
                // to resume.
                if (parser.getName().equals("file")) {
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Works like parseOfflineFile, but for a chatRoomShared element. The room JID comes from
     * chatRoomJID, or from chatRoomJid if that is empty, and the uploader is stored as both
     * uploader and sender. A file uploaded by the current user is SEND from that user to the room;
     * any other file is RECEIVE, with the room as from and the current user as to.
     */
    private void parseChatRoomSharedFiles(XmlPullParser parser, BaseMessage message) throws IOException,
            ParseException, XmlPullParserException {
        int eventType = parser.getEventType();
        DateTimeUtils.utcIsoFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
        FileMessage fileMessage = (FileMessage) message;

        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("chatRoomShared")) {
                    String fileId = parser.getAttributeValue("", "id");
                    if (!TextUtils.isEmpty(fileId)) {
                        fileMessage.setFileId(parser.getAttributeValue("", "id"));
                        fileMessage.setFileName(parser.getAttributeValue("", "name"));
                        try {
                            fileMessage.setFileSize(Integer.valueOf(parser.getAttributeValue("", "size")));
                        } catch (NumberFormatException e) {
                            Logger.e(TAG, "parseOfflineFile " + e);
                            fileMessage.setFileSize(0);
                        }

                        String to = parser.getAttributeValue("", "chatRoomJID");
                        if (TextUtils.isEmpty(to)) {
                            to = parser.getAttributeValue("", "chatRoomJid");
                        }
                        String from = XmppStringUtils.parseBareJid(parser.getAttributeValue("", "uploader"));
                        fileMessage.setUploaderId(new GzbId(from));
                        fileMessage.setSenderId(new GzbId(from));
                        // The comparison uses the bare JID, so an upload from any of the current
                        // user's resources counts as sent.
                        if (from.equals(GzbIMClient.getInstance().getCurrentUserJid())) {
                            fileMessage.setDirection(BaseMessage.MessageDirection.SEND);
                            fileMessage.setFrom(fileMessage.getUploaderId());
                            fileMessage.setTo(new GzbId(to));
                            fileMessage.setIsSync(true);
                        } else {
                            fileMessage.setDirection(BaseMessage.MessageDirection.RECEIVE);
                            fileMessage.setFrom(new GzbId(to));
                            fileMessage.setTo(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));
                            GzbIMClient.getInstance().contactModule().subscribeVCard(from);
                        }

                        fileMessage.setFileUrl(parser.getAttributeValue("", "accessableURL"));
                        String creationDate = parser.getAttributeValue("", "creationDate");
                        // As in parseOfflineFile, a date that cannot be parsed throws, and the
                        // shared-file message is not added.
                        fileMessage.setTimestamp(DateTimeUtils.utcIsoFormat.get().parse(creationDate).getTime());
                        fileMessage.setDigest(parser.getAttributeValue("", "digest"));

                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Returns on the chatRoomShared end tag so that processArchiveMsg resumes within
                // the same archive.
                if (parser.getName().equals("chatRoomShared")) {
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }


}
