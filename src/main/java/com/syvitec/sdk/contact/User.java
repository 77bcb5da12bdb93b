/*
 * Carries one invited user either as a jid alone or as a mobile number with a name. Each form has
 * its own factory, and the fields a factory does not set stay null.
 */
package com.syvitec.sdk.contact;

public class User {

    private String mInvitedUserMobile;

    private String mInvitedUserJid;

    private String mInvitedUserName;

    /**
     * Private, so instances come only from the create methods.
     */
    private User() {

    }

    /**
     * 创建一个User对象，包含jid
     * 
     * @param invitedUserJid
     */
    public static User create(String invitedUserJid) {
        User user = new User();
        user.mInvitedUserJid = invitedUserJid;
        return user;
    }

    /**
     * 创建一个User对象，包含手机号和姓名
     * 
     * @param mobile
     * @param name
     */
    public static User create(String mobile,String name){
        User user = new User();
        user.mInvitedUserMobile = mobile;
        user.mInvitedUserName = name;
        return user;
    }
    public String getInvitedUserName() {
        return mInvitedUserName;
    }

    public String getInvitedUserJid() {
        return mInvitedUserJid;
    }

    public String getInvitedUserMobile() {
        return mInvitedUserMobile;
    }
}
