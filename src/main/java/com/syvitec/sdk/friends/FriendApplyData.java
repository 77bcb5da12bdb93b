/*
 * Friend application record extended with the applicant's avatar URL, vcard name and sex, each a
 * plain string with a getter and setter. The parent's writeToParcel writes only its own fields, so
 * these three do not travel through a Parcel.
 */
package com.syvitec.sdk.friends;

/**
 * 好友申请信息
 */
public class FriendApplyData extends FriendApplyMessage {

    /**
     * 头像Url
     */
    private String AvatarUrl;
    private String VcardName;

    public String getAvatarUrl() {
        return AvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        AvatarUrl = avatarUrl;
    }

    public String getVcardName() {
        return VcardName;
    }

    public void setVcardName(String vcardName) {
        VcardName = vcardName;
    }


    private String mSex;

    public String getSex() { return mSex;}

    public void setSex(String sex) { mSex = sex;}
}
