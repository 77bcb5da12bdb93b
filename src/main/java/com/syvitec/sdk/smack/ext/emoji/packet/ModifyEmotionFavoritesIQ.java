/*
 * Request to add or remove favorites. It lists each file id inside a collect element that carries
 * the chosen action, and every file is given the type chatImg.
 */
package com.syvitec.sdk.smack.ext.emoji.packet;

import java.util.List;

public class ModifyEmotionFavoritesIQ extends BaseIQ {
    private ActionType mActionType = ActionType.ADD;
    /**
     * Must be non-null before the IQ is serialized, because the builder loop iterates it directly.
     */
    private List<String> mFileIds;
    private final String mFileType;

    public ModifyEmotionFavoritesIQ() {
        mFileType = "chatImg";
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public ModifyEmotionFavoritesIQ setActionType(ActionType actionType) {
        mActionType = actionType;
        return this;
    }

    public List<String> getFileIds() {
        return mFileIds;
    }

    public ModifyEmotionFavoritesIQ setFileIds(List<String> fileIds) {
        mFileIds = fileIds;
        return this;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // For example, REMOVE with the ids a and b gives collect action="remove" containing two
        // file elements, id a and id b, each with type chatImg. An empty list gives a collect
        // element with no files.
        xml.rightAngleBracket()
                .halfOpenElement("collect")
                .attribute("action", mActionType.getValue())
                .rightAngleBracket();
        for (String fileId : mFileIds) {
            xml.halfOpenElement("file")
                    .attribute("id", fileId)
                    .attribute("type", mFileType)
                    .rightAngleBracket()
                    .closeElement("file");
        }
        xml.closeElement("collect");
        return xml;
    }
}
