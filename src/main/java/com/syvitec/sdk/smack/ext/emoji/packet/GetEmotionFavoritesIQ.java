/*
 * Serves as both the request and the result for the favorites list. As an outgoing IQ it writes a
 * getCollections element. As a parsed reply it holds the server's version and the favorite items
 * in reply order.
 */
package com.syvitec.sdk.smack.ext.emoji.packet;

import com.syvitec.sdk.emoji.EmotionFavoriteItem;

import java.util.LinkedList;
import java.util.List;

public class GetEmotionFavoritesIQ extends BaseIQ {

    private int mGlobalVersion = 0;
    private List<EmotionFavoriteItem> mEmotionFavoriteItems = new LinkedList<>();

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket()
                .halfOpenElement("getCollections")
                .attribute("localVersion", "")
                .rightAngleBracket()
                .closeElement("getCollections");
        return xml;
    }

    /**
     * Returns the live list itself, so callers see every later addition.
     */
    public List<EmotionFavoriteItem> getEmotionFavoriteItems() {
        return mEmotionFavoriteItems;
    }

    /**
     * Items are appended, so the list follows the order of the file elements in the reply, and
     * duplicates are kept.
     */
    public boolean addEmotionFavoriteItem(EmotionFavoriteItem emotionFavoriteItem) {
        return mEmotionFavoriteItems.add(emotionFavoriteItem);
    }

    public int getGlobalVersion() {
        return mGlobalVersion;
    }

    /**
     * Returns this so the provider can chain it onto the constructor.
     */
    public GetEmotionFavoritesIQ setGlobalVersion(int globalVersion) {
        mGlobalVersion = globalVersion;
        return this;
    }
}
