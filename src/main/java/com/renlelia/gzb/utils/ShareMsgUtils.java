/*
 * Turns incoming share intents into message codes and local file copies, and sends app content out
 * to chat platforms, the system chooser or the app's own share screen. getShareMsgType and
 * copyFileFromUri keep no state. getShareMsgType reads the action, MIME type and text extra.
 * copyFileFromUri resolves a display name, picks a target folder from the MIME type and streams
 * the bytes there. Outgoing URL and image shares build a PlatformAppsSharer, store the content on
 * it, then open a ShareDialog. The dialog's click callback routes to a Umeng ShareAction for
 * WeChat, Moments, QQ or Weibo, to ShareContentHandlerActivity, or to an ACTION_SEND chooser.
 */
package com.renlelia.gzb.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.privacy.data.UrlInfo;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FilePathUtils;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.UriUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.ShareContentHandlerActivity;
import com.renlelia.gzb.ui.dialog.ShareDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

public class ShareMsgUtils {
    private static final String TAG = "ShareMsgUtils";

    /**
     * 获取共享信息的类型
     * @param context
     * @param intent
     * @return
     */
    public static int getShareMsgType(Context context, Intent intent){
        // Starts at 33, so a SEND whose MIME type matches none of the prefixes below, such as
        // video/mp4, keeps 33; only a non-SEND action or a missing type gives 0.
        int msgType = 33;
        String action = intent.getAction();
        String type = intent.getType();

        if(Intent.ACTION_SEND.equals(action) && type != null){

            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

            // A non-empty text extra wins over the MIME type: image/png carrying EXTRA_TEXT "hi"
            // returns 11, not 22.
            if(!TextUtils.isEmpty(sharedText)){
                msgType = 11;
            }else {
                if (type.startsWith("image/")) {
                    msgType = 22;
                } else if (type.startsWith("text/x-vcard")) {
                    msgType = 44;
                } else if (type.startsWith("text/") || type.startsWith("application/")) {
                    msgType = 33;
                } else if(type.startsWith("audio/")) {
                    msgType = 33;
                }
            }
        } else {
            msgType = 0;
        }

        return msgType;
    }

    /**
     * 将文件从uri中拷贝到指定的文件中去
     * @param activity
     * @param uri
     * @return      成功获取到新的文件路径，否则返回null
     */
    public static String copyFileFromUri(Activity activity, Uri uri){

        // Stays null on every failure path, which is how callers learn the copy did not happen.
        String newFilePath = null;

        try{
            // A file Uri into the app's private data folder is not copied out: no other app can
            // share those files, so such a share is refused as a failed copy.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && FilePathUtils.isInsideDirectory(
                    new File(activity.getApplicationInfo().dataDir), new File(uri.getPath()))) {
                return null;
            }
            Cursor cursor = activity.getContentResolver().query(uri,
                    null,
                    null,
                    null,
                    null);

            String fileName;
            if (cursor != null) {
                try {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // The name comes from the first row's DISPLAY_NAME; an empty cursor or a
                    // missing column makes getString throw, and the outer catch then returns null.
                    cursor.moveToFirst();

                    fileName = cursor.getString(nameIndex);
                } finally {
                    cursor.close();
                }
            }else {
                try {
                    String filePath = uri.getPath();
                    File file = new File(filePath);
                    fileName = file.getName();
                } catch (Exception e) {
                    fileName = "unknown_file_name";
                }
            }

            // Second attempt at a name through the path UriUtils resolves, used when the provider
            // gave none or the path could not be read; a failure here keeps the earlier value.
            if(TextUtils.isEmpty(fileName) || fileName.equals("unknown_file_name")){
                try {
                    String realFilePath =  UriUtils.getPathFromUri(activity, uri);
                    File file = new File(realFilePath);
                    fileName = file.getName();
                } catch (Exception e) {
                    // keep the file name found above
                }
            }

            // Keeps only the last path segment, so a name like ../../x.txt becomes x.txt and the
            // copy lands in the folder chosen below.
            fileName = toFileName(fileName);

            //将文件保存到指定的文件夹
            String type = activity.getContentResolver().getType(uri);
            // Only image and video types get their own folder, e.g. photo.jpg with image/jpeg
            // becomes IMAGE_PATH2 + photo.jpg.
            if(type != null){
                if (type.startsWith("image/")) {
                    newFilePath = PATHConstant.IMAGE_PATH2 + fileName;
                }else if(type.startsWith("video/")){
                    newFilePath = PATHConstant.VIDEO_PATH + fileName;
                }
            }

            // Every other type, or a null type, goes under FILE_PATH. When the result already
            // equals the Uri's own resolved path, the copy below is skipped and that path is
            // returned as it is.
            if(TextUtils.isEmpty(newFilePath)){
                newFilePath = PATHConstant.FILE_PATH + fileName;
            }

            //判断uri指向的文件路径稍微和即将拷贝到新的文件路径一致，则不拷贝
            if(!newFilePath.equals(UriUtils.getPathFromUri(activity, uri))) {
                //检查指定的文件是否存在，存在则采用另外的文件名保存
                while (FileSizeUtils.isExisting(newFilePath)) {
                    // Renames until the name is free, so an existing file at the target is never
                    // overwritten; each generated name is checked again.
                    newFilePath = FileSizeUtils.generateNewFileName(newFilePath);
                }

                // Copy file from input URI to output path
                InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                // Streams in 1 KB chunks until read returns -1. Both streams are closed in nested
                // finally blocks even when a write fails, and the error then reaches the outer
                // catch.
                try {
                    FileOutputStream outputStream = new FileOutputStream(newFilePath);
                    try {
                        byte[] buffer = new byte[1024];

                        int read;
                        while ((read = inputStream.read(buffer)) > 0 ) {
                            outputStream.write(buffer, 0, read);
                        }
                    } finally {
                        outputStream.close();
                    }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "copyFileFromUri " + e);
            newFilePath = null;
        }

        return newFilePath;
    }

    /**
     * Reduces a possibly path-like name to its last segment. Null passes through, and . or ..,
     * which name directories, become unknown_file_name.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        String baseName = new File(name).getName();
        if (baseName.equals(".") || baseName.equals("..")) {
            return "unknown_file_name";
        }
        return baseName;
    }

    /**
     * 获取文档的真实路径
     * @param context       上下文环境
     * @param contentUri    文档的Uri
     * @return              文档的真实路径
     */
    public static String getRealPathFromURI(Activity context, Uri contentUri) {

        // Reads the MediaStore DATA column of the first row, and with no cursor falls back to the
        // Uri's own path. A provider without that column makes getColumnIndexOrThrow throw to the
        // caller.
        String realPath;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.managedQuery(contentUri, proj, null, null, null);

        if(cursor == null){
            realPath = contentUri.getPath();
        } else {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            realPath = cursor.getString(column_index);
        }

        return realPath;
    }


    /**
     * Stores the URL and its title on a new sharer; nothing is sent until the user picks a target
     * in the dialog.
     */
    public static void shareURL(Activity activity, String url, String msgText){
        PlatformAppsSharer appsSharer = new PlatformAppsSharer(activity);
        appsSharer.setShareUrl(url, msgText);
        appsSharer.showPlatformSelector();
    }

    /**
     * 分享视频
     * @param activity
     * @param videoPath
     */
    public static void shareVideo(Activity activity, String videoPath){
        // Sends a file Uri to the system chooser with a boolean extra marking the share as coming
        // from this app; any failure to build or start the chooser ends in the share_fail toast.
        try{
            Uri videoUri = Uri.fromFile(new File(videoPath));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, videoUri);
            intent.putExtra("gzb.intent.extra.SHARE_FROM_GZB", true);
            intent.setType("video/*");//此处可发送多种文件
            activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_photo)));
        }catch (Exception e) {
            Logger.e(TAG, "error on get url info:" + e);
            ToastUtils.showToast(activity, R.string.share_fail, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same flow as shareURL, with the image path as the content.
     */
    public static void shareImage(Activity activity, String imagePath) {
        PlatformAppsSharer appsSharer = new PlatformAppsSharer(activity);
        appsSharer.setShareImage(imagePath);
        appsSharer.showPlatformSelector();
    }

    /**
     * 分享的平台
     */
    private static class PlatformAppsSharer implements ShareDialog.OnSharePlatformClick {

        private Activity mActivity;

        private ShareDialog mShareDialog;

        /**
         * Holds one pending share for one dialog. A setter fixes this to 66 with mUrl and
         * mUrlTitle, or to 22 with mShareContent. The setter must run before showPlatformSelector
         * so the click routes find the content. With any other value every route does nothing.
         */
        private int mShareType;

        private String mShareContent;

        private String mUrl;
        private String mUrlTitle;

        /**
         * Toasts on success and on error only; start and cancel are silent.
         */
        private UMShareListener mShareListener = new UMShareListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                ToastUtils.showToastText(mActivity, mActivity.getString(R.string.share_success), Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                ToastUtils.showToastText(mActivity, mActivity.getString(R.string.share_fail), Toast.LENGTH_SHORT);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
            }
        };

        public PlatformAppsSharer(Activity activity){
            mActivity = activity;
        }

        /**
         * 显示支持的平台选择界面
         */
        public void showPlatformSelector(){
            // Builds a new dialog on each call, with this sharer as its click listener; back or a
            // touch outside closes it.
            mShareDialog = new ShareDialog(mActivity, R.style.share_dialog);
            mShareDialog.setCancelable(true);
            mShareDialog.setCanceledOnTouchOutside(true);
            mShareDialog.setOnPlatformClickListener(this);
            mShareDialog.show();
        }

        private void dismissPlatformSelector(){
            // Clearing the reference makes a second call do nothing.
            if(mShareDialog != null){
                mShareDialog.dismiss();
                mShareDialog = null;
            }
        }

        /**
         * 设置需要分享的图片
         * @param imagePath 图片路径
         */
        public void setShareImage(String imagePath){
            mShareType = 22;

            mShareContent = imagePath;
        }

        /**
         * 设置即将分享的URL内容
         * @param url               需要分享的URL
         * @param urlTitle          需要分享的URL的标题
         */
        public void setShareUrl(String url, String urlTitle){
            mShareType = 66;

            mUrl = url;
            mUrlTitle = urlTitle;
        }


        /**
         * 将URL分享到指定的平台（友盟的方式）
         * @param url                  需要分享的URL
         * @param defaultTitle         默认标题
         * @param platform             URL分享的平台
         */
        private void shareUrlToPlatform(final String url, final String defaultTitle, final SHARE_MEDIA platform) {
            //获取URL的相关信息
            GzbIMClient.getInstance().privacyModule().getUrlInfo(url,
                    new IResult<UrlInfo, GzbErrorCode>() {

                        @Override
                        public void onSuccess(UrlInfo value) {
                            // The share is sent from the SDK callback once the URL info arrives,
                            // so it runs after onPlatformClick has already closed the dialog. An
                            // empty title falls back to defaultTitle and an empty description to
                            // the chosen title, so with both empty, title and description are both
                            // defaultTitle.
                            String titleText = TextUtils.isEmpty(value.getTitle()) ? defaultTitle : value.getTitle();
                            String description = TextUtils.isEmpty(value.getDesc()) ? titleText : value.getDesc();

                            UMWeb web = new UMWeb(url);
                            web.setTitle(titleText);//标题
                            web.setDescription(description);//描述
                            // A page picture URL becomes the thumbnail; without one the bundled
                            // link icon is used.
                            if(TextUtils.isEmpty(value.getPicUrl())){
                                UMImage image = new UMImage(mActivity, R.drawable.icon_default_link);
                                web.setThumb(image);  //缩略图
                            }else {
                                UMImage image = new UMImage(mActivity, value.getPicUrl());
                                web.setThumb(image);  //缩略图
                            }
                            new ShareAction(mActivity)
                                    .setPlatform(platform)
                                    .withMedia(web)
                                    .setCallback(mShareListener)
                                    .share();
                        }

                        @Override
                        public void onError(GzbErrorCode errorCode) {
                            // A failed lookup still shares the link, with defaultTitle as both
                            // title and description and the default icon.
                            Logger.e(TAG, "error on get url info:" + errorCode);

                            UMWeb web = new UMWeb(url);
                            web.setTitle(defaultTitle);//标题
                            web.setDescription(defaultTitle);//描述
                            UMImage image = new UMImage(mActivity, R.drawable.icon_default_link);
                            web.setThumb(image);  //缩略图
                            new ShareAction(mActivity)
                                    .setPlatform(platform)
                                    .withMedia(web)
                                    .setCallback(mShareListener)
                                    .share();
                        }
                    }
            );

        }

        /**
         * 分享图片到其他的应用
         * @param imagePath
         */
        private void shareImageToOtherApps(String imagePath){
            try {
                // The current time in milliseconds is both title and description of the MediaStore
                // entry. The content Uri string that insertImage returns, not the file path, goes
                // into EXTRA_STREAM. A failed insert or launch ends in the share_fail toast.
                String filename = String.valueOf(new Date().getTime());
                Uri stream = Uri.parse(MediaStore.Images.Media.insertImage(
                        mActivity.getContentResolver(), imagePath, filename, filename));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, stream);
                intent.setType("image/*");//此处可发送多种文件
                mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.share_image)));
            } catch (Exception e) {
                e.printStackTrace();

                ToastUtils.showToast(mActivity, R.string.share_fail, Toast.LENGTH_SHORT);
            }
        }

        /**
         * 分享文本到其他的应用
         * @param content
         */
        private void shareTextToOtherApps(String content){
            try {
                // Sends the content as plain text through the system chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, content);
                intent.setType("text/plain");//此处可发送多种文件
                mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.share_image)));
            } catch (Exception e) {
                e.printStackTrace();

                ToastUtils.showToast(mActivity, R.string.share_fail, Toast.LENGTH_SHORT);
            }
        }

        /**
         * 分享消息到其他的应用
         */
        private void shareContentToOtherApps(){
            // For a URL only mUrl goes out as text; mUrlTitle is not sent on this route.
            if(mShareType == 66){
                shareTextToOtherApps(mUrl);
            }else if(mShareType == 22){
                shareImageToOtherApps(mShareContent);
            }
        }

        /**
         * 分享指定的图片到指定的平台（友盟的方式）
         * @param imagePath    图片的保存路径
         * @param platform     分享的平台
         */
        public void shareImageToPlatform(String imagePath, SHARE_MEDIA platform){
            //分享图片
            try {
                //构建两个UMImage，一个是原始图片，一个是缩略图
                Bitmap bmp = BitmapUtils.decodeThumImage(mActivity, imagePath, 2048, 2048);
                // Decodes the same file twice, with bounds 2048 and 256. The larger bitmap is the
                // shared image and the smaller one its thumbnail. A decode or share failure ends
                // in the share_fail toast.
                Bitmap thumBmp = BitmapUtils.decodeThumImage(mActivity, imagePath, 256, 256);

                UMImage image = new UMImage(mActivity, bmp);
                UMImage thumb =  new UMImage(mActivity, thumBmp);
                image.setThumb(thumb);

                new ShareAction(mActivity)
                            .setPlatform(platform)
                            .withMedia(image)
                            .setCallback(mShareListener)
                            .share();

            } catch (Exception e) {
                Logger.e(TAG, "error on get url info:" + e);

                ToastUtils.showToast(mActivity, R.string.share_fail, Toast.LENGTH_SHORT);
            }
        }

        /**
         * 将消息分享到微信好友中
         */
        private void shareContentToWeChat() {
            // The four platform routes share this shape: 66 goes through the URL info lookup and
            // 22 through the bitmap share, and only the SHARE_MEDIA target differs.
            if(mShareType == 66){
                shareUrlToPlatform(mUrl, mUrlTitle, SHARE_MEDIA.WEIXIN);
            }else if(mShareType == 22){
                shareImageToPlatform(mShareContent, SHARE_MEDIA.WEIXIN);
            }
        }

        /**
         * 将消息分享到微信朋友圈中
         */
        private void shareContentToWeChatCircle() {
            if(mShareType == 66){
                shareUrlToPlatform(mUrl, mUrlTitle, SHARE_MEDIA.WEIXIN_CIRCLE);
            }else if(mShareType == 22){
                shareImageToPlatform(mShareContent, SHARE_MEDIA.WEIXIN_CIRCLE);
            }
        }

        /**
         * 将消息分享到QQ好友中
         */
        private void shareContentToQQ() {
            if(mShareType == 66){
                shareUrlToPlatform(mUrl, mUrlTitle, SHARE_MEDIA.QQ);
            }else if(mShareType == 22){
                shareImageToPlatform(mShareContent, SHARE_MEDIA.QQ);
            }
        }

        /**
         * 将消息分享到新浪微博中
         */
        private void shareContentToSina() {
            if(mShareType == 66){
                shareUrlToPlatform(mUrl, mUrlTitle, SHARE_MEDIA.SINA);
            }else if(mShareType == 22){
                shareImageToPlatform(mShareContent, SHARE_MEDIA.SINA);
            }
        }

        /**
         * 将消息分享到机要通中
         */
        private void shareContentToGzb(){
            // Hands the content to ShareContentHandlerActivity instead of an outside platform,
            // keeping the URL title.
            if(mShareType == 66){
                ShareContentHandlerActivity.handleShareUrl(mActivity, mUrl, mUrlTitle);
            }else if(mShareType == 22){
                ShareContentHandlerActivity.handleShareImage(mActivity, mShareContent);
            }
        }

        @Override
        public void onPlatformClick(int id){
            // Maps each dialog row's view id to a route; an unmatched id shares nothing.
            switch (id) {
                case R.id.share_weixin_layout:  //点击了微信分享
                    shareContentToWeChat();
                    break;
                case R.id.share_qq_layout:      //点击这QQ好友分享
                    shareContentToQQ();
                    break;
                case R.id.share_cricles_layout: //点击了微信朋友圈分享
                    shareContentToWeChatCircle();
                    break;
                case R.id.share_weibo_layout:      //点击了微博分享
                    shareContentToSina();
                    break;
                case R.id.share_gzb_layout:
                    shareContentToGzb();
                    break;
                case R.id.share_more_layout:
                    shareContentToOtherApps();
                    break;
            }
            // Closes the dialog after every click, matched or not, before any asynchronous URL
            // share completes.
            dismissPlatformSelector();
        }
    }
}
