/*
 * Plain holder for a link's URL, title, description and picture URL. Each field starts null and is
 * read and written only through its own getter and setter, with no checks or conversions.
 */
package com.syvitec.sdk.privacy.data;

public class UrlInfo {
    private String mUrl, mTitle, mDesc, mPicUrl;

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDesc(String desc) {
        this.mDesc = desc;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setPicUrl(String picUrl) {
        this.mPicUrl = picUrl;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

}
