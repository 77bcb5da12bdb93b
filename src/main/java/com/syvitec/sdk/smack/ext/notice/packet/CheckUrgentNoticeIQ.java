/*
 * Asks the server about one urgent notice by writing its id inside a checkUrgentNotice element.
 */
package com.syvitec.sdk.smack.ext.notice.packet;

public class CheckUrgentNoticeIQ extends BaseIQ {

    private String mNoticeId;

    public String getNoticeId() {
        return mNoticeId;
    }

    public void setNoticeId(String mNoticeId) {
        this.mNoticeId = mNoticeId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buff) {
        buff.rightAngleBracket();
        buff.openElement("checkUrgentNotice");
        // String.valueOf turns an unset id into the text "null", and append writes the value
        // without escaping.
        buff.openElement("noticeId").append(String.valueOf(mNoticeId)).closeElement("noticeId");
        buff.closeElement("checkUrgentNotice");
        return buff;
    }
}
