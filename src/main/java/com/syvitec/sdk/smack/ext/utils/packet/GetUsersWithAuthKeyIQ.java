/*
 * Sends a get IQ that lists phone numbers as key attributes of user elements inside
 * getUsersWithAuthKey. It gathers LocalContact entries through putRet. Both lists start empty, and
 * setPhoneNums replaces the request list with the caller's own list object.
 */
package com.syvitec.sdk.smack.ext.utils.packet;

import com.syvitec.sdk.localcontact.LocalContact;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * 请求通讯录
 *
 */
public class GetUsersWithAuthKeyIQ extends UtilsIQ {
    private List<String> mPhoneNums = new ArrayList<>();
    private List<LocalContact> mLocalContacts = new ArrayList<>();

    public GetUsersWithAuthKeyIQ() {
        super();
        setType(IQ.Type.get);
    }

    public List<String> getPhoneNums() {
        return mPhoneNums;
    }

    public void setPhoneNums(List<String> phoneNums) {
        this.mPhoneNums = phoneNums;
    }

    public void putRet(String username, String phoneNum, String jid, Boolean isNewCollData, Boolean isUpdateAllData) {
        // Empty strings fill LocalContact's third and fourth arguments; username, phone number,
        // jid and both flags pass through as given.
        mLocalContacts.add(new LocalContact(username, phoneNum, "", "", jid, isNewCollData, isUpdateAllData));
    }

    public List<LocalContact> getLocalContacts() {
        return mLocalContacts;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("getUsersWithAuthKey");
        // Each number becomes one user element; with no numbers, an empty getUsersWithAuthKey
        // element is still sent.
        for (String phoneNum : mPhoneNums) {
            xml.halfOpenElement("user");
            xml.attribute("key", phoneNum);
            xml.closeEmptyElement();
        }
        xml.closeElement("getUsersWithAuthKey");
        return xml;
    }
}
