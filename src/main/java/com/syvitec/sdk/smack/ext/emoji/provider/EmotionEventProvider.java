/*
 * Turns a pushed jeEvent element into one of two event objects, publishes it on the default
 * EventBus and then returns it. parse looks for either a packageState tag, which signals a version
 * change, or a doCollect tag, which signals a favorites change. For doCollect it passes the same
 * parser to processChangedEvent, which fills a single favorite item from the first file element.
 * Because posting happens inside parsing, subscribers are notified before the caller receives the
 * return value.
 */
package com.syvitec.sdk.smack.ext.emoji.provider;

import com.syvitec.sdk.emoji.EmotionFavoriteItem;
import com.syvitec.sdk.smack.ext.emoji.packet.ActionType;
import com.syvitec.sdk.smack.ext.emoji.packet.EmotionBaseEvent;
import com.syvitec.sdk.smack.ext.emoji.packet.EmotionChangedEvent;
import com.syvitec.sdk.smack.ext.emoji.packet.EmotionFavoritesChangedEvent;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EmotionEventProvider extends ExtensionElementProvider<EmotionBaseEvent> {

    private static final String TAG = EmotionEventProvider.class.getSimpleName();

    public EmotionEventProvider() {

    }

    /**
     * The parser scans forward to the first packageState or doCollect start tag and handles only
     * that one. It returns null if the element ends without either tag.
     */
    @Override
    public EmotionBaseEvent parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        // Starts from the current event instead of calling next, so the tag the parser is already
        // on is checked as well.
        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("packageState")) {
                    EmotionChangedEvent emotionChangedEvent = new EmotionChangedEvent();
                    int version = 0;
                    try {
                        // A missing or non-numeric attribute makes valueOf throw, and the empty
                        // catch keeps the version at 0. For example, version="7" gives 7 and
                        // version="x" gives 0.
                        version = Integer.valueOf(parser.getAttributeValue("", "version"));
                    } catch (Throwable e) {
                    }
                    emotionChangedEvent.setVersion(version);
                    // The event is published here, before the return, so subscribers get it as
                    // part of parsing itself.
                    EventBus.getDefault().post(emotionChangedEvent);
                    return emotionChangedEvent;
                } else if (parser.getName().equals("doCollect")) {
                    EmotionFavoritesChangedEvent emotionFavoritesChangedEvent = new EmotionFavoritesChangedEvent();
                    // An absent or unknown action becomes ADD through fromValue.
                    emotionFavoritesChangedEvent.setActionType(ActionType.fromValue(parser.getAttributeValue("", "action")));
                    int version = 0;
                    try {
                        version = Integer.valueOf(parser.getAttributeValue("", "version"));
                    } catch (Throwable e) {
                    }
                    emotionFavoritesChangedEvent.setVersion(version);
                    // The item is attached first so that processChangedEvent can fill it in place
                    // through the getter.
                    emotionFavoritesChangedEvent.setEmotionFavoriteItem(new EmotionFavoriteItem());
                    processChangedEvent(parser, emotionFavoritesChangedEvent.getEmotionFavoriteItem());
                    EventBus.getDefault().post(emotionFavoritesChangedEvent);
                    return emotionFavoritesChangedEvent;
                }
            }
            // The loop ends at the end of the document or at a closing tag back at the starting
            // depth, which is the end of the element this provider was given.
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT
                && !(eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth));
        return null;
    }

    /**
     * Starts with next, so the doCollect start tag is not read again. It fills the given item from
     * a file start tag and returns at the first closing file tag, so only the first file element
     * counts.
     */
    public void processChangedEvent(XmlPullParser parser, EmotionFavoriteItem emotionFavoriteItem) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        String fileType = "";
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("file")) {
                    // A missing string attribute is passed to its setter as null.
                    emotionFavoriteItem.setFileId(parser.getAttributeValue("", "id"));
                    fileType = parser.getAttributeValue("", "type");
                    emotionFavoriteItem.setFileType(fileType);
                    emotionFavoriteItem.setName(parser.getAttributeValue("", "name"));
                    try {
                        // Size, the high-quality flag and order each have their own try block, so
                        // one bad value does not skip the others. When a missing or non-numeric
                        // size or order makes valueOf throw, that setter is not called.
                        emotionFavoriteItem.setSize(Long.valueOf(parser.getAttributeValue("", "size")));
                    } catch (Throwable e) {
                    }
                    emotionFavoriteItem.setDigest(parser.getAttributeValue("", "digest"));
                    emotionFavoriteItem.setDownloadURL(parser.getAttributeValue("", "downloadURL"));
                    emotionFavoriteItem.setMimeType(parser.getAttributeValue("", "mimeType"));
                    try {
                        // Boolean.valueOf gives true only for "true" in any letter case, and gives
                        // false for null or any other text.
                        emotionFavoriteItem.setHighQuality(Boolean.valueOf(parser.getAttributeValue("", "isHighQuality")));
                    } catch (Throwable e) {
                    }
                    try {
                        emotionFavoriteItem.setOrder(Long.valueOf(parser.getAttributeValue("", "order")));
                    } catch (Throwable e) {
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Returning at the closing file tag leaves the parser inside doCollect, and the
                // caller returns straight away.
                if (parser.getName().equals("file")) {
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }
}
