package com.syvitec.sdk.chatmessage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 多图文消息中的一篇文章. articleId is the article's position within its message ("0", "1", ...).
 */
public class Article implements Parcelable {

    private String articleId;
    private String title;
    private String desc;
    private String url;
    private String picUrl;

    public Article() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Article(Parcel in) {
        articleId = in.readString();
        title = in.readString();
        desc = in.readString();
        url = in.readString();
        picUrl = in.readString();
    }

    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel source) {
            return new Article(source);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(articleId);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(url);
        dest.writeString(picUrl);
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    @Override
    public String toString() {
        return "Article{" +
                "articleId='" + articleId + '\'' +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", url='" + url + '\'' +
                ", picUrl='" + picUrl + '\'' +
                '}';
    }
}
