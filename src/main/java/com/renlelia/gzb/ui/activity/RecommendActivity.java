/*
 * Shows a page for recommending the app to others. onCreate reads the share URL, title,
 * description and SMS text from general config and falls back to string resources when a value is
 * empty. initViews loads an optional QR code image. onClick handles taps from six platform rows
 * and their inner buttons, with a row and its button sharing one case. Five cases build the same
 * web-link share for ShareAction with one shared listener, and the SMS case opens a messaging app
 * directly. onCreate must fill the fields before initViews runs, because the QR load reads
 * qrCodeUrl.
 */
package com.renlelia.gzb.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.utils.SdkVersion;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.glide.GlideUrlNoCacheToken;
import com.renlelia.gzb.view.toolbar.GzbToolBar;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class RecommendActivity extends BaseActivity{
    /**
     * Each platform has both a row layout and an image button; setListeners registers both, and
     * onClick treats the two ids as one case.
     */
    private ImageButton share_WeixinFriendsButton, share_WeixinButton, share_QQButton, share_QzoneButton, share_SMSButton, share_xinLangButton;
    private RelativeLayout share_WeixinFriends, share_Weixin, share_QQ, share_Qzone, share_SMS, share_xinLang;

    /**
     * Display name from the "name" extra; when it is null or empty, shareWithFriend is formatted
     * with the unknown_name string instead.
     */
    private String name;
    private String qrCodeUrl;
    /**
     * These start empty, and onCreate replaces them with config values or, when the config value
     * is empty, with the string resource fallback.
     */
    private String shareUrl = "";
    private String shareTitle = "";
    private String msgContent = "";

    private ImageView qrCode_View;
    private String shareWithFriend;
    private String shareContent = "";

    private GzbToolBar mToolBar;

    /**
     * One listener is shared by every platform share; only onResult and onError react, each with a
     * short toast, while start and cancel stay silent.
     */
    private UMShareListener UMShareListener = new UMShareListener() {
         @Override
         public void onStart(SHARE_MEDIA platform) {
         }
         @Override
         public void onResult(SHARE_MEDIA platform) {
             ToastUtils.showToastText(RecommendActivity.this, getString(R.string.share_success), Toast.LENGTH_SHORT);
         }
         @Override
         public void onError(SHARE_MEDIA platform, Throwable t) {
             ToastUtils.showToastText(RecommendActivity.this, getString(R.string.share_fail), Toast.LENGTH_SHORT);

         }
         @Override
         public void onCancel(SHARE_MEDIA platform) {
         }
     } ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        name = getIntent().getStringExtra("name");

        // The QR URL has no fallback: an empty value means initViews makes no Glide request and
        // the image view keeps its layout content.
        qrCodeUrl = SharePreHelper.getGeneralConfig(getApplicationContext(), "client.share.qrCode.url");

        shareUrl = SharePreHelper.getGeneralConfig(getApplicationContext(), "client.share.umeng.website.url");
        // TextUtils.isEmpty treats null and "" alike, so a missing key and a blank value both take
        // the resource default; the same rule applies to the three values below.
        if(TextUtils.isEmpty(shareUrl)) {
            shareUrl = getResources().getString(R.string.default_url);
        }

        shareTitle = SharePreHelper.getGeneralConfig(getApplicationContext(), "client.share.umeng.title");
        if(TextUtils.isEmpty(shareTitle)){
            shareTitle = getResources().getString(R.string.app_name);
        }

        shareContent = SharePreHelper.getGeneralConfig(getApplicationContext(), "client.share.umeng.desc");
        if (TextUtils.isEmpty(shareContent)) {
            shareContent = getResources().getString(R.string.share_content_default);
        }

        msgContent = SharePreHelper.getGeneralConfig(getApplicationContext(), "client.sms.shareApp");
        if (TextUtils.isEmpty(msgContent)) {
            msgContent = getResources().getString(R.string.share_with_sms);
        }

        // A non-empty name becomes the single format argument of share_with_friends; a null or
        // empty extra passes the unknown_name string instead.
        shareWithFriend = String.format(getResources().getString(R.string.share_with_friends), TextUtils.isEmpty(name)?getResources().getString(R.string.unknown_name):name);

        // Order matters: initViews reads qrCodeUrl set above, and setListeners needs the views
        // that initViews looked up.
        initViews();
        initToolBar();
        setListeners();
    }

    @Override
    protected void initViews() {
        share_WeixinFriends = (RelativeLayout) getViewById(R.id.share_weixinfriends_layout);
        share_Weixin = (RelativeLayout) getViewById(R.id.share_weixin_layout);
        share_QQ = (RelativeLayout) getViewById(R.id.share_qq_layout);
        share_Qzone = (RelativeLayout) getViewById(R.id.share_qzone_layout);
        share_SMS = (RelativeLayout) getViewById(R.id.share_sms_layout);
        share_xinLang = (RelativeLayout) getViewById(R.id.share_xinlang_layout);

        share_WeixinFriendsButton = (ImageButton) getViewById(R.id.share_weixinfriends_button);
        share_WeixinButton = (ImageButton) getViewById(R.id.share_weixin_button);
        share_QQButton = (ImageButton) getViewById(R.id.share_qq_button);
        share_QzoneButton = (ImageButton) getViewById(R.id.share_qzone_button);
        share_SMSButton = (ImageButton) getViewById(R.id.share_sms_button);
        share_xinLangButton = (ImageButton) getViewById(R.id.share_xinlang_button);

        qrCode_View = (ImageView) getViewById(R.id.qrcode_imgeview);

        // getDrawable with a Theme argument exists only from API 21, so older versions use the
        // single-argument form.
        Drawable placeholderDrawable = null;
        if(SdkVersion.isAtLeastApi21()) {
            placeholderDrawable = getResources().getDrawable(R.drawable.icon_twodimensioncode, getTheme());
        } else {
            placeholderDrawable = getResources().getDrawable(R.drawable.icon_twodimensioncode);
        }
        // The same drawable serves as both placeholder and error image, so a slow or failed
        // download still shows the default code icon.
        if (!TextUtils.isEmpty(qrCodeUrl)) {
            Glide.with(this)
                    .load(new GlideUrlNoCacheToken.Builder().url(qrCodeUrl).build())
                    .centerCrop()
                    .error(placeholderDrawable)
                    .placeholder(placeholderDrawable)
                    .into(qrCode_View);
        }

    }

    @Override
    protected void initToolBar() {
        mToolBar = (GzbToolBar) getViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        mToolBar.setTitle(getString(R.string.recommend_gzb));
        // Only the left area stays active, and it closes this page.
        mToolBar.setRightLayoutVisibility(View.GONE);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        // Registers this activity for all twelve views; onClick tells them apart by id.
        share_WeixinFriends.setOnClickListener(this);
        share_Weixin.setOnClickListener(this);
        share_QQ.setOnClickListener(this);
        share_Qzone.setOnClickListener(this);
        share_SMS.setOnClickListener(this);
        share_xinLang.setOnClickListener(this);

        share_WeixinFriendsButton.setOnClickListener(this);
        share_WeixinButton.setOnClickListener(this);
        share_QQButton.setOnClickListener(this);
        share_QzoneButton.setOnClickListener(this);
        share_SMSButton.setOnClickListener(this);
        share_xinLangButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on to UMShareAPI so the share SDK can finish flows that
        // come back through an activity result and reach UMShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first for every click; ids not listed below fall to the default
        // case and do nothing here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.share_weixinfriends_layout:
            case R.id.share_weixinfriends_button:
                // The WEIXIN, QQ, QZONE and SINA cases below build the same UMWeb from shareUrl,
                // shareTitle, the app_share_icon thumbnail and shareContent, and differ only in
                // the SHARE_MEDIA value.
                UMWeb web = new UMWeb(shareUrl);
                web.setTitle(shareTitle);
                web.setThumb(new UMImage(this, R.drawable.app_share_icon));
                web.setDescription(shareContent);
                new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(web).setCallback(UMShareListener).share();
                break;
            case R.id.share_weixin_layout:
            case R.id.share_weixin_button:
                UMWeb weixinWeb = new UMWeb(shareUrl);
                weixinWeb.setTitle(shareTitle);
                weixinWeb.setThumb(new UMImage(this, R.drawable.app_share_icon));
                weixinWeb.setDescription(shareContent);
                new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(weixinWeb).setCallback(UMShareListener).share();
                break;
            case R.id.share_qq_layout:
            case R.id.share_qq_button:
                UMWeb qqWeb = new UMWeb(shareUrl);
                qqWeb.setTitle(shareTitle);
                qqWeb.setThumb(new UMImage(this, R.drawable.app_share_icon));
                qqWeb.setDescription(shareContent);
                new ShareAction(this).setPlatform(SHARE_MEDIA.QQ).withMedia(qqWeb).setCallback(UMShareListener).share();
                break;
            case R.id.share_qzone_layout:
            case R.id.share_qzone_button:
                UMWeb qzoneWeb  = new UMWeb(shareUrl);
                qzoneWeb.setTitle(shareTitle);
                qzoneWeb.setThumb(new UMImage(this, R.drawable.app_share_icon));
                qzoneWeb.setDescription(shareContent);
                new ShareAction(this).setPlatform(SHARE_MEDIA.QZONE).withMedia(qzoneWeb).setCallback(UMShareListener).share();
                break;
            case R.id.share_sms_layout:
            case R.id.share_sms_button:
                // SENDTO with an empty "smsto:" URI opens an SMS app without a recipient,
                // prefilled through the "sms_body" extra; no share callback follows this path, and a
                // toast appears only when no SMS app is available.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:"));
                intent.putExtra("sms_body", msgContent);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showToastText(RecommendActivity.this, getString(R.string.share_fail), Toast.LENGTH_SHORT);
                }
                break;
            case R.id.share_xinlang_layout:
            case R.id.share_xinlang_button:
                // Same payload as the other web cases, sent to SHARE_MEDIA.SINA with the shared
                // listener.
                UMWeb xinlangWeb  = new UMWeb(shareUrl);
                xinlangWeb.setTitle(shareTitle);
                xinlangWeb.setThumb(new UMImage(this, R.drawable.app_share_icon));
                xinlangWeb.setDescription(shareContent);
                new ShareAction(this).setPlatform(SHARE_MEDIA.SINA).withMedia(xinlangWeb).setCallback(UMShareListener).share();
                break;
            default:
                break;
        }
    }

}
