/*
 * Parses replies to the emoticon IQs, reusing the matching request class as the result holder.
 * parse chooses the class from the first getPackages, getCollections or collect start tag it
 * meets. processPkgs fills a package reply and processItems fills a favorites reply, each
 * advancing the shared parser up to its own closing tag. A collect reply yields a bare
 * ModifyEmotionFavoritesIQ.
 */
package com.syvitec.sdk.smack.ext.emoji.provider;

import com.syvitec.sdk.emoji.EmojiPkgMetaData;
import com.syvitec.sdk.emoji.EmotionFavoriteItem;
import com.syvitec.sdk.smack.ext.emoji.packet.BaseIQ;
import com.syvitec.sdk.smack.ext.emoji.packet.GetEmotionFavoritesIQ;
import com.syvitec.sdk.smack.ext.emoji.packet.GetPackagesIQ;
import com.syvitec.sdk.smack.ext.emoji.packet.ModifyEmotionFavoritesIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EmotionProvider extends IQProvider<BaseIQ> {

	private static final String TAG = EmotionProvider.class.getSimpleName();
    public EmotionProvider() {
    }

    @Override
    public BaseIQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        // Stays null, and is returned as null, if none of the three tags appears before the
        // closing jeExtension tag or the end of the document.
        BaseIQ iqPacket = null;
        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("getPackages")) {
                    long globalVersion = 0;
                    boolean isNeedUpdate = false;
                    try {
                        // A missing or non-numeric version leaves 0. isNeedUpdate cannot throw,
                        // and it is false when absent or when it is anything but "true".
                        globalVersion = Long.valueOf(parser.getAttributeValue("", "version"));
                    } catch (Throwable e) {
                    }
                    try {
                        isNeedUpdate = Boolean.valueOf(parser.getAttributeValue("", "isNeedUpdate"));
                    } catch (Throwable e) {
                    }
                    iqPacket = new GetPackagesIQ()
                            .setGlobalVersion(globalVersion)
                            .setNeedUpdate(isNeedUpdate);
                    // processPkgs first calls next, so this getPackages start tag is not re-read,
                    // and it returns with the parser on the closing getPackages tag.
                    processPkgs(parser, (GetPackagesIQ) iqPacket);
                    return iqPacket;
                } else if (parser.getName().equals("getCollections")) {
                    int globalVersion = 0;
                    try {
                        globalVersion = Integer.valueOf(parser.getAttributeValue("", "version"));
                    } catch (Throwable e) {
                    }
                    iqPacket = new GetEmotionFavoritesIQ().setGlobalVersion(globalVersion);
                    processItems(parser, (GetEmotionFavoritesIQ) iqPacket);
                    // This break leaves the do-while loop, because no switch is involved, so
                    // control reaches the final return with the parser on the closing
                    // getCollections tag.
                    break;
                } else if (parser.getName().equals("collect")) {
                    // ignore
                    iqPacket = new ModifyEmotionFavoritesIQ();
                    // Nothing inside collect is read, so the returned IQ keeps ADD and a null id
                    // list.
                    break;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Matches the closing jeExtension tag by name only, at any depth.
                if (parser.getName().equals("jeExtension")) {
                    return iqPacket;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return iqPacket;
    }

    /**
     * Adds one metadata entry for each package start tag until the closing getPackages tag. Other
     * elements are ignored, and entries keep document order.
     */
    public void processPkgs(XmlPullParser parser, GetPackagesIQ packet) throws IOException, XmlPullParserException {

        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("package")) {
                    EmojiPkgMetaData metaData = new EmojiPkgMetaData();
                    metaData.packageId = parser.getAttributeValue("", "id");
                    // The version is reset to 0 first, so version="3" gives 3 while a missing or
                    // non-numeric value leaves 0.
                    metaData.version = 0;
                    try {
                        metaData.version = Integer.valueOf(parser.getAttributeValue("", "version"));
                    } catch (Throwable e) {
                    }
                    // The creation date is kept as the raw attribute string, and the url attribute
                    // is stored in src.
                    metaData.creationDate = parser.getAttributeValue("", "creationDate");
                    metaData.src = parser.getAttributeValue("", "url");
                    packet.addEmojiPkgMetaData(metaData);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("getPackages")) {
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads the same attributes as the event provider's processChangedEvent. Here, though, a fresh
     * item is made for each file element, every one is collected, and reading stops at the closing
     * getCollections tag.
     */
    public void processItems(XmlPullParser parser, GetEmotionFavoritesIQ packet) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("file")) {
                    EmotionFavoriteItem emotionFavoriteItem = new EmotionFavoriteItem();
                    emotionFavoriteItem.setFileId(parser.getAttributeValue("", "id"));
                    emotionFavoriteItem.setFileType(parser.getAttributeValue("", "type"));
                    emotionFavoriteItem.setName(parser.getAttributeValue("", "name"));
                    try {
                        // When size or order is missing or non-numeric, valueOf throws and that
                        // setter is skipped, so the item keeps whatever value it had when it was
                        // constructed.
                        emotionFavoriteItem.setSize(Long.valueOf(parser.getAttributeValue("", "size")));
                    } catch (Throwable e) {
                    }
                    emotionFavoriteItem.setDigest(parser.getAttributeValue("", "digest"));
                    emotionFavoriteItem.setDownloadURL(parser.getAttributeValue("", "downloadURL"));
                    emotionFavoriteItem.setMimeType(parser.getAttributeValue("", "mimeType"));
                    try {
                        emotionFavoriteItem.setHighQuality(Boolean.valueOf(parser.getAttributeValue("", "isHighQuality")));
                    } catch (Throwable e) {
                    }
                    try {
                        emotionFavoriteItem.setOrder(Long.valueOf(parser.getAttributeValue("", "order")));
                    } catch (Throwable e) {
                    }
                    // Each item is added once all its attributes are read, so the list order
                    // matches the order of the file elements.
                    packet.addEmotionFavoriteItem(emotionFavoriteItem);
                }
            }   else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("getCollections")) {
                    return;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }
}
