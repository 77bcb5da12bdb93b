/*
 * Turns an HTML-formatted chat body into an HtmlMsgEvent that holds a sequence of text and image
 * messages. parse walks the extension's XML and normalises each text node it meets. It then hands
 * that text to parserHtmlMsg, which reparses it as a separate XML document with a new Android pull
 * parser. parserHtmlMsg adds a TextMessage for each text run and an ImageMessage for each IMG tag,
 * in document order, and stops at the body end tag.
 */
package com.syvitec.sdk.smack.ext.chatmessage.provider;

import android.text.TextUtils;
import android.util.Xml;

import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.smack.ext.chatmessage.packet.HtmlMsgEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Description:xml转java对象
 */

public class HtmlMessageEventProvider extends ExtensionElementProvider<HtmlMsgEvent> {
    private final static String TAG = "HtmlMsgEventProvider";

    @Override
    public HtmlMsgEvent parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        HtmlMsgEvent htmlMsgEvent = new HtmlMsgEvent();
        // Begins with next(), which skips the event the parser is on; reading stops at the jeEvent
        // end tag, or at the end of the document if that tag never comes.
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.TEXT) {
                // The regex turns each closing-then-opening P pair and each BR tag, in any letter
                // case, into a newline; for example "a</p><P>b<br/>c" becomes "a\nb\nc".
                final String textContent = parser.
                        getText().
                        replaceAll("(<\\/(?i)P><(?i)P>)|(<(?i)BR[^>]*>)", "\n");
                // Each text node replaces the event built so far, so the returned event comes from
                // the last text node seen before jeEvent closes.
                htmlMsgEvent = parserHtmlMsg(new ByteArrayInputStream(textContent.getBytes()));
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("jeEvent")) {
                    return htmlMsgEvent;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return htmlMsgEvent;
    }

    public static HtmlMsgEvent parserHtmlMsg(InputStream inputStream) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // The input is read as UTF-8 and is expected to be a well-formed document whose content
        // closes with a body end tag.
        parser.setInput(inputStream, "UTF-8");
        HtmlMsgEvent htmlMsgEvent = new HtmlMsgEvent();
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("IMG")) {
                    String id = parser.getAttributeValue("", "id");
                    String fileId = parser.getAttributeValue("", "FileId");
                    String height = parser.getAttributeValue("", "Height");
                    String width = parser.getAttributeValue("", "Width");
                    String name = parser.getAttributeValue("", "name");
                    String srcUrl = parser.getAttributeValue("", "src");
                    int imgHeight = 0;
                    int imgWidth = 0;
                    // Height and Width are optional: if either is absent, empty or the literal
                    // text "null", that size stays 0; otherwise the text is parsed as a decimal
                    // integer, so Height="240" gives 240.
                    if (!TextUtils.isEmpty(height) && !height.equals("null")) {
                        imgHeight = Integer.parseInt(height);
                    }

                    if (!TextUtils.isEmpty(width) && !width.equals("null")) {
                        imgWidth = Integer.parseInt(width);
                    }

                    ImageMessage imageMessage = new ImageMessage();
                    imageMessage.setId(id);
                    imageMessage.setImageId(fileId);
                    imageMessage.setName(name);
                    imageMessage.setImageUrl(srcUrl);
                    imageMessage.setHeight(imgHeight);
                    imageMessage.setWidth(imgWidth);
                    imageMessage.setHighQuality(false);
                    htmlMsgEvent.addBaseMessage(imageMessage);
                }

            } else if (eventType == XmlPullParser.TEXT) {
                // Each text run between tags becomes its own TextMessage, so text on both sides of
                // an image produces two messages around the ImageMessage.
                String text = parser.getText();
                TextMessage textMessage = new TextMessage();
                textMessage.setTextBody(text);
                htmlMsgEvent.addBaseMessage(textMessage);
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("body")) {
                    return htmlMsgEvent;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return htmlMsgEvent;
    }
}
