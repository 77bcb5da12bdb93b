// Stand-in for com.umeng.socialize.bean.SHARE_MEDIA (Umeng share SDK, not served by Maven Central):
// the share targets the app offers.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    QZONE,
    SINA,
    WEIXIN,
    WEIXIN_CIRCLE
}
