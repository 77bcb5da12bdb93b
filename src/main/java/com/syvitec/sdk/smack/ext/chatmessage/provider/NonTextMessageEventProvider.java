/*
 * Reads an image or voice attachment extension into a NonTextMsgEvent and turns it into an
 * ImageMessage or a VoiceMessage. parse steps through the id, name, mimeType, addr, voiceLength,
 * fileLength, isHighQuality, width and height child elements and stores each text value on the
 * event. When the x end tag arrives, the stored mimeType selects which message to build from those
 * values. The resulting list is attached before the method returns; it holds that message, or
 * nothing when the type is neither image nor voice.
 */
package com.syvitec.sdk.smack.ext.chatmessage.provider;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.chatmessage.VoiceMessage;
import com.syvitec.sdk.smack.ext.chatmessage.packet.NonTextMsgEvent;
import com.syvitec.sdk.utils.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Description:图片及语音消息解析器
 * mimeType 666 为图片，777 为语音
 */

public class NonTextMessageEventProvider extends ExtensionElementProvider<NonTextMsgEvent> {
    private final static String TAG = "NonTextMessageEventProvider";
    @Override
    public NonTextMsgEvent parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        NonTextMsgEvent event = new NonTextMsgEvent();
        // Name of the element the parser is on at entry. The loop also stops at the next start or
        // end tag with this name if an x end tag has not already returned.
        String xElement = parser.getName();
        int eventType;
        List<BaseMessage> list = new ArrayList<>();
        do {
            eventType = parser.next();
            if(eventType == XmlPullParser.START_TAG){
                if(parser.getName().equals("id")){
                    // Each child is read with one next(): a value is stored only when the very
                    // next event is text, so an empty element sets nothing.
                    if(parser.next() == XmlPullParser.TEXT){
                        event.setId(parser.getText());
                    }
                }else if(parser.getName().equals("name")){
                    if(parser.next() == XmlPullParser.TEXT){
                        event.setName(parser.getText());
                    }
                }else if(parser.getName().equals("mimeType")){
                    if(parser.next() == XmlPullParser.TEXT){
                        int mimeType = Integer.valueOf(parser.getText());
                        // Wire codes 666 and 777 become the internal codes 1 (image) and 2
                        // (voice); any other value is stored unchanged and produces no message at
                        // the x end tag.
                        if(mimeType == 666){
                            mimeType = 1;
                        }else if(mimeType == 777){
                            mimeType = 2;
                        }
                        event.setMimeType(mimeType);
                    }
                }else if(parser.getName().equals("addr")){
                    if(parser.next() == XmlPullParser.TEXT){
                        event.setSrcUrl(parser.getText());
                    }
                }else if(parser.getName().equals("voiceLength")){
                    if(parser.next() == XmlPullParser.TEXT){
                        // A non-numeric length is logged and stored as 0, and non-numeric
                        // fileLength, width and height below are handled the same way.
                        try{
                            event.setVoiceLength(Integer.valueOf(parser.getText()));
                        }catch (NumberFormatException e){
                            Logger.d(TAG, "processHtmlMessage "+e);
                            event.setVoiceLength(0L);
                        }
                    }
                }else if(parser.getName().equals("fileLength")){
                    if(parser.next() == XmlPullParser.TEXT){
                        try{
                            event.setFileLength(Integer.valueOf(parser.getText()));
                        }catch (NumberFormatException e){
                            Logger.d(TAG, "processHtmlMessage "+e);
                            event.setFileLength(0L);
                        }
                    }
                }else if(parser.getName().equals("isHighQuality")){
                    if(parser.next() == XmlPullParser.TEXT){
                        // Only the text "true", in any letter case, turns high quality on; any
                        // other text turns it off.
                        event.setHighQuality(Boolean.valueOf(parser.getText()));
                    }
                }else if(parser.getName().equals("width")){
                    if(parser.next() == XmlPullParser.TEXT){
                        try{
                            event.setImageWidth(Integer.valueOf(parser.getText()));
                        }catch (NumberFormatException e){
                            Logger.d(TAG, "processHtmlMessage "+e);
                            event.setImageWidth(0);
                        }
                    }
                }else if(parser.getName().equals("height")){
                    if(parser.next() == XmlPullParser.TEXT){
                        try{
                            event.setImageHeight(Integer.valueOf(parser.getText()));
                        }catch (NumberFormatException e){
                            Logger.d(TAG, "processHtmlMessage "+e);
                            event.setImageHeight(0);
                        }
                    }
                }
            }else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("x")) {
                    // mimeType 1 builds an image message from the stored id, name, addr and
                    // high-quality flag.
                    if(event.getMimeType() == 1){
                        ImageMessage imageMessage = new ImageMessage();
                        imageMessage.setImageId(event.getId());
                        imageMessage.setName(event.getName());
                        imageMessage.setImageUrl(event.getSrcUrl());
                        imageMessage.setHighQuality(event.isHighQuality());
                        list.add(imageMessage);
                    }else if(event.getMimeType() == 2){
                        VoiceMessage voiceMessage = new VoiceMessage();
                        voiceMessage.setVoiceId(event.getId());
                        voiceMessage.setName(event.getName());
                        voiceMessage.setVoiceUrl(event.getSrcUrl());
                        // The voice length is divided by 1000 with integer division and raised to
                        // at least 1: voiceLength 2500 gives 2, and 400 gives 0, which becomes 1.
                        long length = event.getVoiceLength() / 1000l < 1 ? 1 :event.getVoiceLength() / 1000l ;
                        voiceMessage.setLength(length);
                        list.add(voiceMessage);
                    }
                    // The list is set even when it is empty, so for any mimeType other than 1 or 2
                    // the event carries an empty list.
                    event.setBaseMessageList(list);
                    return event;
                }
            }
        } while (!xElement.equals(parser.getName()));
        return event;
    }
}
