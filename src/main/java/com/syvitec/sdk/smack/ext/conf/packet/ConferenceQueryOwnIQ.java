/*
 * Get-type IQ whose request body is just an empty queryOwn element. Conferences collected with
 * addConference are kept in a list, and getConferenceList returns that same list object.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import com.syvitec.sdk.conf.Conference;

import java.util.ArrayList;
import java.util.List;

public class ConferenceQueryOwnIQ extends ConfIQ {

    private List<Conference> mConferenceList;

    public ConferenceQueryOwnIQ() {
        super();

        mConferenceList = new ArrayList<>();
        setType(Type.get);
    }

    public List<Conference> getConferenceList() {
        return mConferenceList;
    }

    public void addConference(Conference conference) {
        if (null == mConferenceList) {
            mConferenceList = new ArrayList<>();
        }

        mConferenceList.add(conference);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // No serial number or other filter is sent, only the bare element.
        xml.emptyElement("queryOwn");

        return xml;
    }
}
