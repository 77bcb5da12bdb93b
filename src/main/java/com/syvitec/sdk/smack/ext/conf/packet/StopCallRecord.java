/*
 * Builds a set IQ that asks to stop recording a call. The call is named by a call id, a conference
 * serial number or both, set through the setters before serialization.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import android.text.TextUtils;

public class StopCallRecord extends ConfIQ {

    private String  mSerialNumber ;
    private String mCallId ;

    public StopCallRecord() {
        setType(Type.set);
    }

    public void setCallId(String callId) {
        this.mCallId = callId;
    }

    public void setSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        buf.openElement("stopCallRecord");
        // Each child is written only when its value is non-null and non-empty. With neither value
        // set, the body is an empty stopCallRecord element.
        if(!TextUtils.isEmpty(mCallId)) {
            buf.element("callId", mCallId);
        }
        if(!TextUtils.isEmpty(mSerialNumber)) {
            buf.element("serialNumber", mSerialNumber);
        }
        buf.closeElement("stopCallRecord");
        return buf;
    }
}
