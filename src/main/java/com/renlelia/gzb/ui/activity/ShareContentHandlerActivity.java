/*
 * Receives shared text, an image or file path, a video path or a URL through intent extras, asks
 * the user to pick a recipient, and sends the content as a chat message once the user confirms.
 * The static starters put a numeric share type and the content into an intent. onCreate reads
 * them, clears the SDK's shared pick list and opens the member picker. onActivityResult then goes
 * through shareContentToGzb to a per-type method, which reads the first picked entity, turns it
 * into a GzbId and shows a confirm dialog. Dismissing that dialog finishes the activity, so each
 * instance handles one share.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.FunctionMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.chatmessage.VideoMessage;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickChatRoom;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.contact.pick.PickVisitorAccount;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.privacy.data.UrlInfo;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.DialogUtils;
import com.renlelia.gzb.utils.ForwardMessageUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.utils.operation.StartActivityUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ShareContentHandlerActivity extends BaseActivity {
    /**
     * Request code for the member picker; onActivityResult shares only when the result carries
     * this code.
     */
    private static final int ACTION_REQUEST_PICK_USER = 0x10;
    /**
     * Holds 11, 22, 33, 55 or 66 once onCreate passes its checks; any other value makes onCreate
     * finish before the picker opens.
     */
    private int mShareType;
    private String mShareContent;
    /**
     * Read only for type 66; it becomes the fallback title when the URL lookup returns no title.
     */
    private String mArg;

    private static final String TAG = ShareContentHandlerActivity.class.getSimpleName();

    /**
     * Every handleShare* helper ends here, and the extra keys written here must match the ones
     * onCreate reads.
     */
    public static void startActivity(Activity activity, int msgType, String shareMsg, String shareMsgArg) {
        Intent intent = new Intent(activity, ShareContentHandlerActivity.class);
        intent.putExtra("gzb.intent.SHARE_TYPE", msgType);
        intent.putExtra("gzb.intent.extra.SHARE_MSG", shareMsg);
        intent.putExtra("gzb.intent.extra.SHARE_MSG_ARG", shareMsgArg);
        activity.startActivity(intent);
    }

    public static void handleShareImage(Activity activity, String shareMsg) {
        startActivity(activity, 22, shareMsg, "");
    }

    public static void handleShareFile(Activity activity, String shareMsg) {
        startActivity(activity, 33, shareMsg, "");
    }

    public static void handleShareText(Activity activity, String shareMsg) {
        startActivity(activity, 11, shareMsg, "");
    }

    public static void handleShareUrl(Activity activity, String shareMsg, String shareMsgArg) {
        startActivity(activity, 66, shareMsg, shareMsgArg);
    }

    public static void handleShareVideo(Activity activity, String shareMsg) {
        startActivity(activity, 55, shareMsg, "");
    }

    /**
     * Maps a type code to its starter: 44 goes through the file starter, so the activity receives
     * 33. A URL started this way gets the literal "..." as its fallback title. Any unlisted code
     * starts nothing.
     */
    public static void handleShareContent(Activity activity, int msgType, String shareMsg) {
        if (msgType == 22) {
            handleShareImage(activity,shareMsg);
        } else if (msgType == 66) {
            handleShareUrl(activity, shareMsg, "...");
        } else if (msgType == 33 || msgType == 44) {
            handleShareFile(activity,shareMsg);
        } else if (msgType == 11) {
            handleShareText(activity,shareMsg);
        } else if (msgType == 55) {
            handleShareVideo(activity,shareMsg);
        }
    }

    /**
     * Any exception thrown while sending is caught and shown as a toast, so the chat screen is not
     * opened. The chat screen opens only when toStartActivity is true and sendMessage returns
     * normally; it is opened from the application, since this screen finishes right after.
     */
    private void sendShareMessage(BaseMessage message, boolean toStartActivity) {
        try {
            GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
            if(toStartActivity)
                StartActivityUtils.startChatActivity(message.getChatWithId(),getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToastText(this, "2131231568:" + e.getMessage(),Toast.LENGTH_SHORT);
        }
    }

    /**
     * Each picked-entity subclass maps to its own id getter and conversation type. Any other
     * subclass yields null, and every caller except shareUrlToGzb treats that as failure and
     * returns false.
     */
    private GzbId getGzbIdFromPickEntity(BasePickEntity basePickEntity) {
        GzbId gzbId = null;
        if(basePickEntity instanceof PickContact){
            String id = ((PickContact) basePickEntity).getUserId();
            gzbId = new GzbId(id, GzbConversationType.PRIVATE);
        }else if(basePickEntity instanceof PickChatRoom){
            String id = ((PickChatRoom) basePickEntity).getChatRoomId();
            gzbId = new GzbId(id, GzbConversationType.CHATROOM);
        }else if(basePickEntity instanceof PickPublicAccount){
            String id = ((PickPublicAccount) basePickEntity).getAccountId();
            gzbId = new GzbId(id, GzbConversationType.PUBLIC);
        }else if(basePickEntity instanceof PickVisitorAccount){
            String id = ((PickVisitorAccount) basePickEntity).getAccountId();
            gzbId = new GzbId(id, GzbConversationType.VISITOR);
        }
        return gzbId;
    }

    /**
     * Returns true when a confirm dialog was shown or a URL lookup was started; false makes
     * onActivityResult finish the activity. Empty or null content shows a failure toast and
     * returns false without looking at the type.
     */
    private boolean shareContentToGzb() {
        boolean ret = false;
        if (TextUtils.isEmpty(mShareContent)) {
            ToastUtils.showToast(this, R.string.share_fail, Toast.LENGTH_SHORT);
        } else {
            switch (mShareType) {
                case 22:
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight
                    // and allocates no pixels, so the size check stays cheap for large images.
                    option.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(mShareContent, option);
                    // The byte limit comes from the general config, defaulting to 20971520 when
                    // unset. Example: a 25,000,000-byte image, or a 1,000,000-byte image 9000
                    // pixels wide, takes the file path; a 2,000,000-byte 4000x3000 image is sent
                    // as an image.
                    int limit =  SharePreHelper.getGeneralConfig(this,"image.asFileLimit",20971520);
                    // too large images are sent as plain files
                    if (new File(mShareContent).length() <=limit && option.outWidth < 8000 && option.outHeight < 8000) {
                        ret = shareImageToGzb(mShareContent);
                    } else {
                        ret = shareFileToGzb(mShareContent);
                    }
                    break;
                case 33:
                    ret = shareFileToGzb(mShareContent);
                    break;
                // Video is not handled separately here; shareFileToGzb checks the MIME type and
                // size on confirm and sends a video message when they qualify.
                case 55:
                    ret = shareFileToGzb(mShareContent);
                    break;
                case 11:
                    ret = shareTextToGzb(mShareContent);
                    break;
                case 66:
                    ret = shareUrlToGzb(mShareContent, mArg);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Because every confirm dialog gets this listener, any dismissal, whether confirm, cancel or
     * back, ends the activity.
     */
    private void setDialogDismissListener(Dialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    private boolean shareImageToGzb(String path) {
        // Depends on the picker having filled the shared pick list; only the first picked entity
        // is used, even when several are picked.
        if (GzbIMClient.getInstance().contactModule().getPickList().getPickedList().size()<=0) {
            return false;
        }
        final BasePickEntity basePickEntity = GzbIMClient.getInstance().contactModule().getPickList().getPickedList().get(0);
        final GzbId gzbId = getGzbIdFromPickEntity(basePickEntity);
        if(gzbId == null){
            return false;
        }

        final String imagePath = path;

        Dialog dlg = DialogUtils.showImageConfirmDialog(
            this,
            ForwardMessageUtils.buildDialogTitle(ShareContentHandlerActivity.this, basePickEntity),
            imagePath,
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The image message is built only on confirm, so cancelling sends nothing.
                    ImageMessage message = ChatMessageFactory.generateSendImage(gzbId.getId(), imagePath, false,gzbId.getGzbConversationType());
                    sendShareMessage(message, true);
                }
            }, null
            );
        setDialogDismissListener(dlg);
        return true;
    }

    private boolean shareFileToGzb(String path) {
        if (GzbIMClient.getInstance().contactModule().getPickList().getPickedList().size()<=0) {
            return false;
        }
        final BasePickEntity basePickEntity = GzbIMClient.getInstance().contactModule().getPickList().getPickedList().get(0);
        final GzbId gzbId = getGzbIdFromPickEntity(basePickEntity);
        if(gzbId == null){
            return false;
        }

        final File frdFile = new File(path);
        // The dialog shows only a localized label plus the file name, not the full path.
        String sendText = (getResources().getString(R.string.remind_file)) + ":\n" + frdFile.getName();
        final String filePath = path;
        Dialog dlg = DialogUtils.showTextConfirmDialog(this,
                ForwardMessageUtils.buildDialogTitle(ShareContentHandlerActivity.this, basePickEntity),
                sendText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       File file = new File(filePath);
                        boolean isSendVedio = false;
                        String type =  FileSizeUtils.getMimeType(file);
                        // Only an mp4 of at most 26214400 bytes goes the video route. For example,
                        // a 30,000,000-byte mp4 or any other MIME type is sent as a plain file
                        // message.
                        if(type .equals("video/mp4")&&file.length()<=26214400L){
                            isSendVedio = true;
                        }else{
                            isSendVedio= false;
                        }
                        if(isSendVedio){
                            // The thumbnail is named after the video with every "mp4" substring
                            // replaced by "jpg", so clip.mp4 becomes clip.jpg in the thumbnail
                            // directory.
                            File thumbImagePath = new File(PATHConstant.THUMBNAIL_IMAGE_PATH, file.getName().replace("mp4", "jpg"));
                            try {
                                MediaMetadataRetriever media = new MediaMetadataRetriever();
                                media.setDataSource(filePath);
                                // The thumbnail's width and height come from this frame and are
                                // copied onto the message below.
                                Bitmap bm = media.getFrameAtTime();

                                int w = bm.getWidth();
                                int h = bm.getHeight();

                                FileOutputStream fos = new FileOutputStream(thumbImagePath.getAbsolutePath());
                                // Writes the frame as a JPEG at quality 90 to the thumbnail file
                                // whose path the video message references.
                                bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.close();
                                fos.flush();

                                int duration=0;
                                MediaPlayer mediaPlayer = new MediaPlayer();
                                mediaPlayer.setDataSource(filePath);
                                mediaPlayer.prepare();
                                // MediaPlayer reports the duration in milliseconds; the player is
                                // released right after, since only the length is needed.
                                duration =  mediaPlayer.getDuration();
                                mediaPlayer.release();

                                Logger.e(TAG,"width "+w+"x height: "+h);
							 Logger.e(TAG,"duration: "+duration);

                                VideoMessage msg = ChatMessageFactory.generateSendVideo(gzbId.getId(), filePath,
                            	  	thumbImagePath.getAbsolutePath(),gzbId.getGzbConversationType());
                                // The length is stored in whole seconds, rounded up by adding one:
                                // 12,345 ms gives 13, and an exact 5,000 ms gives 6.
                                msg.setVideoLength(duration/1000+1);
                                msg.setThumbnailWidth(w);
                                msg.setThumbnailHeight(h);
                                // Sent directly rather than through sendShareMessage, so no chat
                                // screen opens, and a send failure falls into the catch below.
                                GzbIMClient.getInstance().chatMessageModule().sendMessage(msg, null);

                            } catch (Exception e) {
                                // Any failure while extracting the frame, writing the thumbnail,
                                // reading the duration or sending the video falls back to sending
                                // the same path as a plain file message.
                                e.printStackTrace();
                                FileMessage message = ChatMessageFactory.generateSendFile(gzbId.getId(), filePath,gzbId.getGzbConversationType());
                                GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                            }
                        }else{
                            FileMessage message = ChatMessageFactory.generateSendFile(gzbId.getId(), filePath,gzbId.getGzbConversationType());
                            // Only the plain-file route opens the chat screen afterwards.
                            sendShareMessage(message,true);
                        }
                    }
                }, null);
        setDialogDismissListener(dlg);
        return true;
    }

    private boolean shareTextToGzb(String key) {
        if (GzbIMClient.getInstance().contactModule().getPickList().getPickedList().size()<=0) {
            return false;
        }
        final BasePickEntity basePickEntity = GzbIMClient.getInstance().contactModule().getPickList().getPickedList().get(0);
        final GzbId gzbId = getGzbIdFromPickEntity(basePickEntity);
        if(gzbId == null){
            return false;
        }
        Dialog dlg = DialogUtils.showTextConfirmDialog(
            this,
                ForwardMessageUtils.buildDialogTitle(ShareContentHandlerActivity.this, basePickEntity),
            key,
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends mShareContent, the same string the dialog displayed through key.
                    TextMessage message = ChatMessageFactory.generateSendText(gzbId.getId(), mShareContent,gzbId.getGzbConversationType());
                    sendShareMessage(message, true);
                    // Finishing here ends the screen right after the send; the dismiss listener
                    // would also finish it.
                    finish();
                }
            }, null
        );
        setDialogDismissListener(dlg);
        return true;
    }

    /**
     * Runs on the UI thread because it is called from the getUrlInfo callback, whose thread is not
     * fixed by this class; runOnUiThread runs the block at once when already on it.
     */
    private void sendUrlMessage(final BasePickEntity basePickEntity, final String title, final String desc, final String url, final String imgUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dlg = DialogUtils.showURLConfirmDialog(
                        ShareContentHandlerActivity.this,
                        ForwardMessageUtils.buildDialogTitle(ShareContentHandlerActivity.this, basePickEntity),
                        title,
                        imgUrl,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String type = getResources().getString(R.string.function_type_link);
                                // The id is resolved only on confirm; a null id skips the send,
                                // but the activity still finishes.
                                GzbId gzbId = getGzbIdFromPickEntity(basePickEntity);
                                if(gzbId != null){
                                    // Builds a function message with an empty second argument, the
                                    // description, the title, the localized link type label, the
                                    // url and the image url.
                                    FunctionMessage msg = ChatMessageFactory.generateSendFunction(gzbId.getId(), "", desc, title, type, url, imgUrl,gzbId.getGzbConversationType());
                                    sendShareMessage(msg,true);
                                }
                                finish();
                            }
                        },null);
                setDialogDismissListener(dlg);
            }
        });
    }

    /**
     * Does not resolve a GzbId first, and it returns true as soon as the lookup is requested. That
     * keeps the activity open until the callback either shows the dialog or finishes.
     */
    private boolean shareUrlToGzb(final String url, final String defaultTitle) {
        if (GzbIMClient.getInstance().contactModule().getPickList().getPickedList().size()<=0) {
            return false;
        }
        final BasePickEntity basePickEntity = GzbIMClient.getInstance().contactModule().getPickList().getPickedList().get(0);
        GzbIMClient.getInstance().privacyModule().getUrlInfo(url, new IResult<UrlInfo, GzbErrorCode>() {
            @Override
            public void onSuccess(UrlInfo urlInfo) {
                // An empty title from the lookup falls back to defaultTitle (mArg). For example, a
                // page with no title is shown under the argument passed with type 66.
                String title = TextUtils.isEmpty(urlInfo.getTitle()) ? defaultTitle:urlInfo.getTitle();
                sendUrlMessage(basePickEntity,title,urlInfo.getDesc(),urlInfo.getUrl(),urlInfo.getPicUrl());
            }

            @Override
            public void onError(GzbErrorCode gzbErrorCode) {
                Logger.e(TAG, "error on get url info:"+gzbErrorCode);
                // A failed lookup shows the failure toast and closes the screen without showing
                // any dialog.
                ToastUtils.showToast(ShareContentHandlerActivity.this, R.string.share_fail, Toast.LENGTH_SHORT);
                ShareContentHandlerActivity.this.finish();
            }
        });
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_content);
        mShareType = getIntent().getIntExtra("gzb.intent.SHARE_TYPE", 0);
        if (mShareType == 22) {
            mShareContent = getIntent().getStringExtra("gzb.intent.extra.SHARE_MSG");
        } else if (mShareType == 55) {
            mShareContent = getIntent().getStringExtra("gzb.intent.extra.SHARE_MSG");
        } else if (mShareType == 33) {
            mShareContent = getIntent().getStringExtra("gzb.intent.extra.SHARE_MSG");
        } else if (mShareType == 66) {
            mShareContent = getIntent().getStringExtra("gzb.intent.extra.SHARE_MSG");
            mArg = getIntent().getStringExtra("gzb.intent.extra.SHARE_MSG_ARG");
        } else if (mShareType == 11) {
            mShareContent = getIntent().getStringExtra("gzb.intent.extra.SHARE_MSG");
        } else {
            // Logs the intent action because the share type alone was not recognised.
            Logger.e(TAG, "UNKNOWN share action:" + getIntent().getAction());
            finish();
            return;
        }
        // Cleared before the picker opens so that getPickedList later holds only this session's
        // choice, not entries left over from an earlier pick.
        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
        String title = getString(R.string.forward_pick_title);
        Intent intent = PickMemberUtils.openPickMemberForShare(ShareContentHandlerActivity.this, title);
        startActivityForResult(intent, ACTION_REQUEST_PICK_USER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker ends the screen without sharing anything.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        // Because of short-circuiting, shareContentToGzb runs only for the picker's request code;
        // a false result from it also finishes.
        if (requestCode != ACTION_REQUEST_PICK_USER || !shareContentToGzb()) {
            finish();
        }
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initToolBar() {

    }
}
