/*
 * Serves as both the request and the result for emoji package metadata. The outgoing form sends
 * the version the client already knows. The parsed reply carries the server's version, a flag
 * saying whether an update is needed, and one metadata entry per package element.
 */
package com.syvitec.sdk.smack.ext.emoji.packet;

import com.syvitec.sdk.emoji.EmojiPkgMetaData;

import java.util.LinkedList;
import java.util.List;

public class GetPackagesIQ extends BaseIQ {
    private long mGlobalVersion = 0;
    private boolean mIsNeedUpdate = false;
    private List<EmojiPkgMetaData> mEmojiPkgMetaDatas = new LinkedList<>();

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket()
                .halfOpenElement("getPackages")
                .attribute("localVersion", String.valueOf(mGlobalVersion))
                .rightAngleBracket()
                .closeElement("getPackages");
        return xml;
    }

    /**
     * Returns the live list, and entries are appended in reply order.
     */
    public List<EmojiPkgMetaData> getEmojiPkgMetaDatas() {
        return mEmojiPkgMetaDatas;
    }

    public boolean addEmojiPkgMetaData(EmojiPkgMetaData emojiPkgMetaData) {
        return mEmojiPkgMetaDatas.add(emojiPkgMetaData);
    }

    public boolean isNeedUpdate() {
        return mIsNeedUpdate;
    }

    /**
     * Each setter returns this so calls can be chained, as the provider does after construction.
     */
    public GetPackagesIQ setNeedUpdate(boolean needUpdate) {
        mIsNeedUpdate = needUpdate;
        return this;
    }

    public long getGlobalVersion() {
        return mGlobalVersion;
    }

    public GetPackagesIQ setGlobalVersion(long globalVersion) {
        mGlobalVersion = globalVersion;
        return this;
    }
}
