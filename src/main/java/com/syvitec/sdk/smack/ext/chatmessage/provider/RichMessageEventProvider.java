/*
 * Parses a rich-message extension element from an XMPP stanza into RichMsgEvent objects, one for
 * each child item element. parse walks the stream, reads each item's type attribute and hands the
 * parser to the matching process method. That method reads the item's fields into a new message
 * object and returns once it reaches the item's end tag, leaving the parser there so parse can
 * continue. The messages of the items are collected in document order, and the event built for the
 * last item is returned carrying that list once the closing x tag has been seen. Every method
 * shares the one XmlPullParser, so each must stop exactly at its own closing tag and no earlier.
 */
package com.syvitec.sdk.smack.ext.chatmessage.provider;

import android.graphics.Color;
import android.text.TextUtils;

import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.chatmessage.Article;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.EmoticonMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.FunctionMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.chatmessage.MultiContentMessage;
import com.syvitec.sdk.chatmessage.RedPacketMessage;
import com.syvitec.sdk.chatmessage.RichContentMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.chatmessage.VideoMessage;
import com.syvitec.sdk.chatmessage.VoiceMessage;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichContentMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichEmoticonMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichFileMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichFunctionMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichImageMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichMultiContentMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichRedPacketMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichTextMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichVideoMsgEvent;
import com.syvitec.sdk.smack.ext.chatmessage.packet.RichVoiceMsgEvent;
import com.syvitec.sdk.utils.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 富文本消息的解析提供类
 *
 */
public class RichMessageEventProvider extends ExtensionElementProvider<RichMsgEvent> {
    /**
     * Log tag for the warning on unknown item types and for the debug lines written when a numeric
     * field fails to parse.
     */
    private static final String TAG = "RichMsgEventProvider";

    /**
     * Values of the item type attribute, which parse compares with case-sensitive equals. A file
     * item arrives as sessionFile, and any value not listed here, such as File or TEXT, falls
     * through to the unknown-type branch.
     */
    private static final String FILE = "sessionFile";

    private static final String SHORTVIDEO = "shortvideo";

    private static final String TEXT = "text";

    private static final String IMAGE = "image";

    private static final String VOICE = "voice";

    /**
     * news items carry one or more article elements and are parsed into a multi-article message by
     * processMultiContentMessage.
     */
    private static final String NEWS = "news";

    private static final String EMOTICON = "emoticon";

    private static final String FUNCTION = "function";

    private static final String RED_PACKET = "redPacket";

    /**
     * richText items hold styled text runs under a richContent element and are parsed by
     * processRichTextMessage.
     */
    private static final String RICH_TEXT = "richText";

    /**
     * Entered with the parser on the extension's start tag. The result is null when no item
     * element occurs. Otherwise it is the event of the last item, so for a stanza with several
     * items getBaseMessage gives only the last message, while the attached list holds all
     * collected messages in order.
     */
    @Override
    public RichMsgEvent parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        // Captured before the first next() call, while the parser still sits on the extension's
        // start tag; matching this name later is what ends the loop.
        final String topElement = parser.getName();
        RichMsgEvent richMsgEvent = null;
        // Shared across all iterations, and each dispatched item adds its message here in document
        // order. For example, a text item followed by an image item yields [TextMessage,
        // ImageMessage].
        List<BaseMessage> baseMessageList = new ArrayList<>();
        // Runs until an event whose name equals the starting element, normally its end tag. Text
        // events have no name, so they never end the loop.
        do {
            // Each process method returns with the parser on its own item's end tag, so this call
            // moves past that item instead of seeing its closing tag again.
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("item")) {
                        // The type attribute is read with an empty namespace, and its value alone
                        // picks the sub-parser below.
                        String type = parser.getAttributeValue("", "type");
                        if (type.equals(FILE)) {
                            richMsgEvent = processFileMessage(parser);
                            // A sub-parser sets the base message only when it meets the item's end
                            // tag. If the document ends first, the message stays null and nothing
                            // is added to the list.
                            if (richMsgEvent.getBaseMessage() != null) {
                                baseMessageList.add(richMsgEvent.getBaseMessage());
                            }
                        } else if (type.equals(SHORTVIDEO)) {
                            richMsgEvent = processVideoMessage(parser);
                            if (richMsgEvent.getBaseMessage() != null) {
                                baseMessageList.add(richMsgEvent.getBaseMessage());
                            }
                        } else if (type.equals(TEXT)) {
                            richMsgEvent = processTextMessage(parser);
                            if (richMsgEvent.getBaseMessage() != null) {
                                baseMessageList.add(richMsgEvent.getBaseMessage());
                            }
                        } else if (type.equals(IMAGE)) {
                            richMsgEvent = processImageMessage(parser);
                            if (richMsgEvent.getBaseMessage() != null) {
                                baseMessageList.add(richMsgEvent.getBaseMessage());
                            }
                        } else if (type.equals(VOICE)) {
                            richMsgEvent = processVoiceMessage(parser);
                            if (richMsgEvent.getBaseMessage() != null) {
                                baseMessageList.add(richMsgEvent.getBaseMessage());
                            }
                        } else if (type.equals(NEWS)) {
                            // A news item yields one MultiContentMessage, however many article
                            // elements it contains.
                            richMsgEvent = processMultiContentMessage(parser);
                            if (richMsgEvent.getBaseMessage() != null) {
                                baseMessageList.add(richMsgEvent.getBaseMessage());
                            }
                        } else if (type.equals(FUNCTION)) {
                            richMsgEvent = processFunctionMessage(parser);
                            if (richMsgEvent.getBaseMessage() != null) {
                                baseMessageList.add(richMsgEvent.getBaseMessage());
                            }
                        } else if (type.equals(EMOTICON)) {
                            richMsgEvent = processEmoticonMessage(parser);
                            if (richMsgEvent.getBaseMessage() != null) {
                                baseMessageList.add(richMsgEvent.getBaseMessage());
                            }
                        } else if (type.equals(RED_PACKET)) {
                            richMsgEvent = processRedPacketMessage(parser);
                            if (richMsgEvent.getBaseMessage() != null) {
                                baseMessageList.add(richMsgEvent.getBaseMessage());
                            }
                        } else if (type.equals(RICH_TEXT)) {
                            // The styled runs inside a richText item are themselves item elements;
                            // the sub-parser consumes them, so they never reach this dispatch.
                            richMsgEvent = processRichTextMessage(parser);
                            if (richMsgEvent.getBaseMessage() != null) {
                                baseMessageList.add(richMsgEvent.getBaseMessage());
                            }
                        } else {
                            // An unrecognized type does not stop parsing. A text placeholder
                            // stands in for the item, and the outer loop then steps over the
                            // item's children, acting only on item start tags and x end tags.
                            Logger.w(TAG, "parse richMessage unknown type " + type);
                            richMsgEvent = new RichTextMsgEvent();
                            TextMessage textMessage = new TextMessage();
                            // The tip from the SDK is used as a String.format pattern with the
                            // unknown type as its argument, so a %s in the tip is replaced by the
                            // type value.
                            textMessage.setTextBody(String.format(GzbSdk.getInstance().getUnknownMessageTip(), type));
                            richMsgEvent.setBaseMessage(textMessage);
                            // Added without a null check, since the placeholder message was set
                            // just above.
                            baseMessageList.add(richMsgEvent.getBaseMessage());
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The list is attached only on an end tag named x, and only if some item
                    // produced an event. When the extension element itself is x, this happens on
                    // the same event that ends the loop.
                    if (parser.getName().equals("x") && richMsgEvent != null) {
                        richMsgEvent.setBaseMessageList(baseMessageList);
                    }
                    break;
            }
        } while (!topElement.equals(parser.getName()));
        // Either the last item's event or null when no item element was found.
        return richMsgEvent;
    }

    /**
     * 解析文本富文本
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    public RichTextMsgEvent processTextMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Collects every content element of the item into the event's content map, keyed by its
        // lang attribute. A missing or empty lang is filed under the default key, and the message
        // body then takes only the default-key entry.
        RichTextMsgEvent richTextMsgEvent = new RichTextMsgEvent();
        TextMessage baseMessage = new TextMessage();
        // Locale.CHINA has language zh and country CN, so the default key is zh-CN.
        String lang = Locale.CHINA.getLanguage() + "-" + Locale.CHINA.getCountry();
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("content")) {
                        String langAttr = parser.getAttributeValue("", "lang");
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            String value = parser.getText();
                            // A later content with the same key replaces an earlier one. For
                            // example, <content lang="en-US">Hi</content><content>你好</content>
                            // stores en-US→Hi and zh-CN→你好.
                            richTextMsgEvent.getContentMap().put(TextUtils.isEmpty(langAttr) ? lang : langAttr, value);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("item")) {
                        // Only the zh-CN entry becomes the text body. An item whose contents are
                        // all tagged with other languages, such as only en-US, ends with a null
                        // body while the map still holds the text.
                        baseMessage.setTextBody(richTextMsgEvent.getContentMap().get(lang));
                        richTextMsgEvent.setBaseMessage(baseMessage);
                        // Returning on the item end tag leaves the parser there for parse to step
                        // past; each sub-parser ends this way.
                        return richTextMsgEvent;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        // Reached only if the document ends before the item closes. The event then has no base
        // message, so parse leaves it out of the list.
        return richTextMsgEvent;
    }

    /**
     * 解析图片富文本，标签名大小写敏感
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    public RichImageMsgEvent processImageMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Reads the item's child elements into an ImageMessage, matching names case-sensitively.
        // An unknown element is skipped, and an empty element leaves its field unset because no
        // TEXT event follows its start tag.
        RichImageMsgEvent richImageMsgEvent = new RichImageMsgEvent();
        ImageMessage baseMessage = new ImageMessage();
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("id")) {
                        // Each field steps once past its start tag and takes the text only if a
                        // TEXT event comes next. The loop's own next() then lands on the element's
                        // end tag, which is ignored because it is not item.
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setImageId(parser.getText());
                        }
                    } else if (parser.getName().equals("name")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setName(parser.getText());
                        }
                    } else if (parser.getName().equals("mimeType")) {
                        // The mimeType text is stepped over like any other field, so the parser
                        // stays aligned with the following elements.
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            // mimeType 不保存
                        }
                    } else if (parser.getName().equals("size")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            try {
                                // Long.valueOf parses the raw text: "2048" gives 2048, while "
                                // 2048" with whitespace or "2KB" throws, and the size becomes 0.
                                long size = Long.valueOf(parser.getText());
                                baseMessage.setFileSize(size);
                            } catch (NumberFormatException e) {
                                Logger.d(TAG, "processImageMessage " + e);
                                baseMessage.setFileSize(0L);
                            }
                        }
                    } else if (parser.getName().equals("width")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            try {
                                // Width is an int. "3000000000" exceeds Integer.MAX_VALUE and
                                // throws NumberFormatException, leaving width 0, as does any
                                // non-numeric text.
                                baseMessage.setWidth(Integer.valueOf(parser.getText()));
                            } catch (NumberFormatException e) {
                                Logger.d(TAG, "processImageMessage " + e);
                                baseMessage.setWidth(0);
                            }
                        }
                    } else if (parser.getName().equals("height")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            try {
                                baseMessage.setHeight(Integer.valueOf(parser.getText()));
                            } catch (NumberFormatException e) {
                                Logger.d(TAG, "processImageMessage " + e);
                                baseMessage.setHeight(0);
                            }
                        }
                    } else if (parser.getName().equals("downloadURL")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setImageUrl(parser.getText());
                        }
                    } else if (parser.getName().equals("digest")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setDigest(parser.getText());
                        }
                    }else if (parser.getName().equals("isHighQuality")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            // Boolean.valueOf is true only for "true" in any letter case, so "1"
                            // or "yes" gives false.
                            baseMessage.setHighQuality(Boolean.valueOf(parser.getText()));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("item")) {
                        richImageMsgEvent.setBaseMessage(baseMessage);
                        return richImageMsgEvent;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return richImageMsgEvent;
    }

    /**
     * 解析音频富文本，标签名大小写敏感
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    public RichVoiceMsgEvent processVoiceMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Same scheme as the image parser, filling a VoiceMessage from id, length, size,
        // downloadURL, name and digest. length and size are both parsed as long and fall back to 0
        // on unparsable text.
        RichVoiceMsgEvent richVoiceMsgEvent = new RichVoiceMsgEvent();
        VoiceMessage baseMessage = new VoiceMessage();
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("id")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setVoiceId(parser.getText());
                        }
                    } else if (parser.getName().equals("length")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            try {
                                // Length is parsed from the raw text without trimming, so "15"
                                // gives 15 while "15s" is stored as 0.
                                baseMessage.setLength(Long.valueOf(parser.getText()));
                            } catch (NumberFormatException e) {
                                Logger.d(TAG, "processVoiceMessage " + e);
                                baseMessage.setLength(0L);
                            }
                        }
                    } else if (parser.getName().equals("size")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            try {
                                long size = Long.valueOf(parser.getText());
                                baseMessage.setFileSize(size);
                            } catch (NumberFormatException e) {
                                Logger.d(TAG, "processVoiceMessage " + e);
                                baseMessage.setFileSize(0L);
                            }
                        }
                    } else if (parser.getName().equals("downloadURL")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setVoiceUrl(parser.getText());
                        }
                    } else if (parser.getName().equals("name")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setName(parser.getText());
                        }
                    } else if (parser.getName().equals("digest")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setDigest(parser.getText());
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("item")) {
                        richVoiceMsgEvent.setBaseMessage(baseMessage);
                        return richVoiceMsgEvent;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return richVoiceMsgEvent;
    }

    /**
     * 解析文件类型，标签名大小写敏感
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    public RichFileMsgEvent processFileMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Fills a FileMessage from id, name, size, downloadURL and digest; mimeType is stepped
        // over as in the image parser. Reached for items whose type is sessionFile.
        RichFileMsgEvent richFileMsgEvent = new RichFileMsgEvent();
        FileMessage baseMessage = new FileMessage();
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("id")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setFileId(parser.getText());
                        }
                    } else if (parser.getName().equals("name")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setFileName(parser.getText());
                        }
                    } else if (parser.getName().equals("mimeType")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            // mimeType 不保存
                        }
                    } else if (parser.getName().equals("size")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            try {
                                long size = Long.valueOf(parser.getText());
                                baseMessage.setFileSize(size);
                            } catch (NumberFormatException e) {
                                Logger.d(TAG, "processFileMessage " + e);
                                baseMessage.setFileSize(0L);
                            }
                        }
                    } else if (parser.getName().equals("downloadURL")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setFileUrl(parser.getText());
                        }
                    } else if (parser.getName().equals("digest")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            baseMessage.setDigest(parser.getText());
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("item")) {
                        richFileMsgEvent.setBaseMessage(baseMessage);
                        return richFileMsgEvent;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return richFileMsgEvent;
    }

    /**
     * Parses a shortvideo item into a VideoMessage covering both the video and its thumbnail. The
     * integer fields (length, thumbnailWidth, thumbnailHeight) use Integer.parseInt and the sizes
     * use Long.valueOf, each falling back to 0 on unparsable text. Like the other sub-parsers, it
     * returns on the item end tag.
     */
    public RichVideoMsgEvent processVideoMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        RichVideoMsgEvent richVideoMsgEvent = new RichVideoMsgEvent();
        VideoMessage videoMessage = new VideoMessage();
        int eventType = parser.next();
        do{
            switch(eventType){
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("id")){
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT){
                            videoMessage.setVideoId(parser.getText());
                        }
                    }else if (parser.getName().equals("length")){
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT){
                            try {
                                // Video length is an int, so text like "12.5" or any value above
                                // 2147483647 throws and is stored as 0.
                                videoMessage.setVideoLength(Integer.parseInt(parser.getText()));

                            }catch (NumberFormatException e){
                                Logger.d(TAG, "processVideoMessage " + e);
                                videoMessage.setVideoLength(0);
                            }
                        }
                    }else if (parser.getName().equals("size")){
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT){
                            try {
                                videoMessage.setVideoSize(Long.valueOf(parser.getText()));
                            }catch (NumberFormatException e){
                                Logger.d(TAG, "processVideoMessage " + e);
                               videoMessage.setVideoSize(0L);
                            }
                        }
                    }else if (parser.getName().equals("downloadURL")){
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT){
                            videoMessage.setVideoUrl(parser.getText());
                        }
                    }else if(parser.getName().equals("digest")){
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT){
                            videoMessage.setVideoDigest(parser.getText());
                        }
                    }else if (parser.getName().equals("thumbnailId")){
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT){
                            videoMessage.setThumbnailId(parser.getText());
                        }
                    }else if (parser.getName().equals("length")){
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT){
                            try {
                                videoMessage.setVideoLength(Integer.parseInt(parser.getText()));
                            }catch (NumberFormatException e){
                                Logger.d(TAG, "processVideoMessage " + e);
                                videoMessage.setVideoLength(0);
                            }
                        }
                    }else if (parser.getName().equals("thumbnailSize")){
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT){
                            try{
                                // The thumbnail size is a long, so values beyond the int range
                                // such as "5000000000" are kept.
                                videoMessage.setThumbnailSize(Long.valueOf(parser.getText()));
                            }catch (NumberFormatException e){
                                Logger.d(TAG, "processVideoMessage " + e);
                                videoMessage.setThumbnailSize(0L);
                            }
                        }
                    }else if (parser.getName().equals("thumbnailURL")){
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT){
                            videoMessage.setThumbnailUrl(parser.getText());
                        }
                    }else if (parser.getName().equals("thumbnailWidth")){
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT){
                            try {
                                videoMessage.setThumbnailWidth(Integer.parseInt(parser.getText()));
                            }catch (NumberFormatException e){
                                Logger.d(TAG, "processVideoMessage " + e);
                                videoMessage.setThumbnailWidth(0);
                            }
                        }
                    }else if (parser.getName().equals("thumbnailHeight")){
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT){
                            try{
                                videoMessage.setThumbnailHeight(Integer.parseInt(parser.getText()));
                            }catch (NumberFormatException e){
                                Logger.d(TAG, "processVideoMessage " + e);
                                videoMessage.setThumbnailHeight(0);
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("item")){
                        richVideoMsgEvent.setBaseMessage(videoMessage);
                        return richVideoMsgEvent;
                    }
                    break;
            }
            eventType = parser.next();
        }while (eventType != XmlPullParser.END_DOCUMENT);
        return richVideoMsgEvent;
    }

    /**
     * 解析功能型消息
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    private RichFunctionMsgEvent processFunctionMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Reads name, title, desc, url and picUrl with nextText(), which returns the element's
        // text and leaves the parser on that element's end tag. Unlike the TEXT-event checks
        // elsewhere, an empty element here yields an empty string rather than leaving the field
        // unset. A child element inside one of these fields makes nextText throw, which aborts the
        // whole parse.
        RichFunctionMsgEvent richFunctionMsgEvent = new RichFunctionMsgEvent();
        FunctionMessage functionMessage = new FunctionMessage();
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("name")) {
                        functionMessage.setFuctionName(parser.nextText());
                    } else if (parser.getName().equals("title")) {
                        functionMessage.setTitle(parser.nextText());
                    } else if (parser.getName().equals("desc")) {
                        functionMessage.setDesc(parser.nextText());
                    } else if (parser.getName().equals("url")) {
                        functionMessage.setUrl(parser.nextText());
                    } else if (parser.getName().equals("picUrl")) {
                        functionMessage.setPicUrl(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("item")) {
                        richFunctionMsgEvent.setBaseMessage(functionMessage);
                        return richFunctionMsgEvent;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return richFunctionMsgEvent;
    }

    /**
     * 解析图文消息
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    private RichMultiContentMsgEvent processMultiContentMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Parses a news item into a MultiContentMessage holding one Article per article element,
        // in document order.
        RichMultiContentMsgEvent richMultiContentMsgEvent = new RichMultiContentMsgEvent();
        MultiContentMessage multiContentMessage = new MultiContentMessage();
        int eventType = parser.next();
        // Counter for article ids within this item: the first article gets "0", the second "1",
        // and so on. It restarts at 0 for each news item.
        int i = 0;
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("article")) {
                        Article article = new Article();
                        article.setArticleId(String.valueOf(i++));
                        // An inner loop consumes the article's children up to its end tag, so the
                        // outer loop never sees title, desc, url or picUrl directly.
                        eventType = parser.next();
                        do {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    if (parser.getName().equals("title")) {
                                        // nextText leaves the parser on the field's end tag, so
                                        // the inner loop's next() moves straight on to the
                                        // following element.
                                        article.setTitle(parser.nextText());
                                    } else if (parser.getName().equals("desc")) {
                                        article.setDesc(parser.nextText());
                                    } else if (parser.getName().equals("url")) {
                                        article.setUrl(parser.nextText());
                                    } else if (parser.getName().equals("picUrl")) {
                                        article.setPicUrl(parser.nextText());
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    if (parser.getName().equals("article")) {
                                        // An article is added only when its end tag is reached, so
                                        // a document that ends inside an article drops it.
                                        multiContentMessage.addArticle(article);
                                    }
                                    break;
                            }
                            // The break inside the switch only leaves the switch, so this separate
                            // check is what ends the inner loop on the article end tag. The outer
                            // loop's next() then moves past it.
                            if (eventType == XmlPullParser.END_TAG && parser.getName().equals("article")) {
                                break;
                            }
                            eventType = parser.next();
                        } while (eventType != XmlPullParser.END_DOCUMENT);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("item")) {
                        richMultiContentMsgEvent.setBaseMessage(multiContentMessage);
                        return richMultiContentMsgEvent;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return richMultiContentMsgEvent;
    }

    /**
     * 解析表情消息
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    public RichEmoticonMsgEvent processEmoticonMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Fills an EmoticonMessage from content, id and pId. It uses the TEXT-event check, so
        // empty elements leave their fields unset.
        RichEmoticonMsgEvent richEmotionMsgEvent = new RichEmoticonMsgEvent();
        EmoticonMessage baseMessage = new EmoticonMessage();
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("content")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            String value = parser.getText();
                            baseMessage.setContent(value);
                        }
                    } else if (parser.getName().equals("id")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            String value = parser.getText();
                            baseMessage.setEmoticonId(value);
                        }
                    } else if (parser.getName().equals("pId")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            String value =parser.getText();
                            baseMessage.setEmoticonPkgId(value);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("item")) {
                        richEmotionMsgEvent.setBaseMessage(baseMessage);
                        return richEmotionMsgEvent;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return richEmotionMsgEvent;
    }

    /**
     * 解析红包消息
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    public RichRedPacketMsgEvent processRedPacketMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Fills a RedPacketMessage from content and id only; any other child element is skipped.
        RichRedPacketMsgEvent richRedPacketMsgEvent = new RichRedPacketMsgEvent();
        RedPacketMessage baseMessage = new RedPacketMessage();
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("content")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            String value = parser.getText();
                            baseMessage.setContent(value);
                        }
                    }else if (parser.getName().equals("id")) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            String value =parser.getText();
                            baseMessage.setRedPacketId(value);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("item")) {
                        richRedPacketMsgEvent.setBaseMessage(baseMessage);
                        return richRedPacketMsgEvent;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return richRedPacketMsgEvent;
    }

    /**
     * Parses a richText item whose richContent child holds styled runs, each in its own nested
     * item element. processRichTextContent consumes those nested items, so the item end-tag check
     * here is reached only by the outer item's closing tag.
     */
    public RichContentMsgEvent processRichTextMessage(XmlPullParser parser) throws IOException, XmlPullParserException{
        RichContentMsgEvent richContentMsgEvent = new RichContentMsgEvent();
        RichContentMessage richContentMsg = new RichContentMessage();
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("richContent")) {
                        // This call must consume everything up to the richContent end tag. A
                        // nested item end tag left behind would be taken as this item's end, and
                        // the method would return too early.
                        processRichTextContent(parser, richContentMsg);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("item")) {
                        richContentMsg.getPlainText();
                        richContentMsgEvent.setBaseMessage(richContentMsg);
                        return richContentMsgEvent;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return richContentMsgEvent;
    }

    /**
     * Turns each item under richContent into one Style appended to the message in document order.
     * font-size, text-decoration and font-weight are copied as raw attribute strings, null when
     * absent, together with the text that directly follows the start tag.
     */
    private void processRichTextContent(XmlPullParser parser, RichContentMessage richContentMessage) throws IOException, XmlPullParserException{
        int eventType = parser.next();
        do {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("item")) {
                        String fontSize = parser.getAttributeValue("", "font-size");
                        String decoration = parser.getAttributeValue("", "text-decoration");
                        String color = parser.getAttributeValue("", "color");
                        String fontWeight = parser.getAttributeValue("", "font-weight");
                        RichContentMessage.Style style = new RichContentMessage.Style();
                        try{
                            // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a few
                            // color names, so "#FF0000" becomes 0xFFFF0000. A missing or malformed
                            // color throws, and the exception is swallowed, so the style keeps no
                            // parsed color while the other attributes are still applied.
                            style.setColor(Color.parseColor(color));
                        }catch (Exception e) {
                            // 颜色无效时忽略
                        }

                        style.setFontSize(fontSize);
                        style.setTextDecoration(decoration);
                        style.setFontWeight(fontWeight);

                        // Only text immediately after the start tag is taken. An empty run still
                        // adds a style, just without text.
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            String text = parser.getText();
                            style.setText(text);
                        }
                        richContentMessage.addStyle(style);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returns on the richContent end tag and leaves the parser there. The end tags
                    // of the nested items are passed over by this loop because only richContent
                    // ends it.
                    if (parser.getName().equals("richContent")) {
                        return;
                    }
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }
}
