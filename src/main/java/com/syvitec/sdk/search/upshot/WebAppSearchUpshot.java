/*
 * Holds a search result that comes from a WebApp. It adds a message style, a show mode and an app
 * URL to the common fields that SearchUpshot stores, and callers build instances through the
 * static create method because the constructor is protected.
 */
package com.syvitec.sdk.search.upshot;

import android.graphics.drawable.Drawable;

import com.syvitec.sdk.webapps.AppAgent;

/**
 * WebApp 返回的消息数据
 *
 */
public class WebAppSearchUpshot extends SearchUpshot{

    /**
     *  消息推送的样式
     */
    public AppAgent.MsgStyle mMsgType;

    /**
     *  显示的方式
     */
    public AppAgent.ShowMode mShowMode;

    /**
     *  WebApp url
     */
    public String mAppUrl;

    /**
     * The three extra fields belong to each instance, so every result keeps its own values.
     */
    protected WebAppSearchUpshot(Object clickTarget, CharSequence text1, CharSequence text2, CharSequence defaultTitle,
                                Drawable thumbnailDrawable, String cardName, AppAgent.MsgStyle msgType, AppAgent.ShowMode showMode, String appUrl) {
        // The six shared values go to SearchUpshot first, and only the three WebApp values are
        // stored here.
        super(clickTarget, text1, text2, defaultTitle, thumbnailDrawable, cardName);
        mMsgType = msgType;
        mShowMode = showMode;
        mAppUrl = appUrl;
    }

    /**
     * Forwards every argument unchanged, in the same order, to the protected constructor.
     */
    public static WebAppSearchUpshot create(Object clickTarget,
                                               CharSequence text1, CharSequence text2, CharSequence defaultTitle,
                                               Drawable thumbnailDrawable, String cardName, AppAgent.MsgStyle msgType, AppAgent.ShowMode showMode,String appUrl) {
        return new WebAppSearchUpshot(clickTarget, text1, text2, defaultTitle, thumbnailDrawable, cardName, msgType, showMode,appUrl);
    }

}
