/*
 * Lets the user edit an image whose path comes in the launching Intent, then forward the edited
 * picture as a chat message, keep it in the image save folder, or share it. The save button opens
 * a menu, and each menu choice goes through savePhoto. savePhoto renders the board, writes the
 * file from work handed to ExecutorHelper.executeParallel, and calls a SaveTask back on the UI
 * thread with the new path. The mDialog field is shared by onBeforeSave and onAfterSaved to show
 * and hide a progress dialog around each write. Forwarding opens a member picker for result, and
 * onActivityResult sends an image message to each recognised picked target before finishing.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickChatRoom;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.contact.pick.PickVisitorAccount;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.photo_shop_lib.facade.PhotoShopView;
import com.renlelia.gzb.ui.dialog.GzbMaterialListDialog;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.utils.ShareMsgUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @Description 编辑图片，完成后可转发、保存到相册或分享
 */

public class PhotoEditor2Activity extends BaseActivity {

    public static final String TAG = "PhotoEditor2Activity";

    /**
     * Intent key for the source image path; startActivityForResult writes it and onCreate reads
     * it.
     */
    private static final String EXTRA_PHOTO_PATH = "extra_photo_path";

    /**
     * Request code for the member picker opened by onSend; onActivityResult acts only on a
     * RESULT_OK reply carrying this code.
     */
    private static final int REQUEST_PICKMEMBER_FORWARD = 777;

    private PhotoShopView mPhotoShopView;

    /**
     * Path of the source image. It is used to load the board, and savePhoto checks it again to
     * choose JPEG or PNG output.
     */
    private String mBeforeEditFilePath;
    /**
     * Progress dialog that onBeforeSave creates anew for each save and onAfterSaved dismisses.
     */
    private MaterialDialog mDialog;

    @Override
    protected void initViews() {

    }

    @Override
    protected void initToolBar() {

    }

    /**
     * Static launcher that puts the image path under EXTRA_PHOTO_PATH so onCreate can find it; the
     * caller receives the result under requestCode.
     */
    public static void startActivityForResult(Activity activity, int requestCode, String intentImagePath) {
        Intent intent = new Intent(activity, PhotoEditor2Activity.class);
        intent.putExtra(PhotoEditor2Activity.EXTRA_PHOTO_PATH, intentImagePath);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean isWaterMarkEnable() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        mBeforeEditFilePath = getIntent().getStringExtra(EXTRA_PHOTO_PATH);
        mPhotoShopView = (PhotoShopView) findViewById(R.id.ps_view);
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, and that value
        // is passed to setBoardBg as is.
        Bitmap bitmap = BitmapFactory.decodeFile(mBeforeEditFilePath);
        mPhotoShopView.setBoardBg(bitmap);


        final TextView saveButton = (TextView) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog();
            }
        });

        ((TextView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void showMenuDialog() {
        // Branches below compare the resource id stored at the clicked position, not the position
        // itself, so reordering this array keeps each action tied to its label.
        final int[] items = new int[]{R.string.forward, R.string.save_to_album, R.string.share_image};
        GzbMaterialListDialog.Builder builder = new GzbMaterialListDialog.Builder(this);
        final MaterialDialog dialog = builder.setItemRes(items).setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
            @Override
            public void clickItem(int position, String content) {
                if (items[position] == R.string.forward) {
                    // Forwarding saves first because the picker started by onSend is given the
                    // saved file's path.
                    savePhoto(PATHConstant.IMAGE_SAVE, new SaveTask() {
                        @Override
                        @MainThread
                        @UiThread
                        public void onAfterSaved(String filePath) {
                            onSend(filePath);
                        }
                    });
                } else if (items[position] == R.string.save_to_album) {
                    savePhoto(PATHConstant.IMAGE_SAVE, new SaveTask() {
                        @Override
                        @MainThread
                        @UiThread
                        public void onAfterSaved(String filePath) {
                            ToastUtils.showToastText(PhotoEditor2Activity.this, PhotoEditor2Activity.this.getResources().getString(R.string.save_photo_suc) + filePath, Toast.LENGTH_SHORT);
                            // The one-second delay lets the toast with the saved path appear
                            // before the activity returns RESULT_OK and closes.
                            mPhotoShopView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PhotoEditor2Activity.this.setResult(RESULT_OK);
                                    PhotoEditor2Activity.this.finish();
                                }
                            }, 1000);
                        }
                    });
                } else if (items[position] == R.string.share_image) {
                    savePhoto(PATHConstant.IMAGE_SAVE, new SaveTask() {
                        @Override
                        @MainThread
                        @UiThread
                        public void onAfterSaved(String filePath) {
                            ShareMsgUtils.shareImage(PhotoEditor2Activity.this, filePath);
                        }
                    });
                }
            }
        }).create();
        // Skips showing the menu when the activity is already finishing, so no dialog is attached
        // to a closing window.
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shared save path for every menu action. toDir must be non-empty, because its last character
     * is read before any other check.
     */
    private void savePhoto(final String toDir, final SaveTask task) {
        // The board is rendered into a bitmap on the calling UI thread, so the background work
        // touches only the bitmap and not the view.
        final Bitmap boardBmp = mPhotoShopView.boardToBmp();
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is posted back to the UI thread. The later runOnUiThread
                // call is queued behind it, so the show runs before the dismiss.
                PhotoEditor2Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBeforeSave();
                    }
                });

                Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                // Output is JPEG only when the source is detected as JPEG by MIME type, and PNG
                // otherwise.
                if (BitmapUtils.isJpegByMimeType(mBeforeEditFilePath)) {
                    format = Bitmap.CompressFormat.JPEG;
                }
                String outDirPath;
                // Makes sure exactly one separator joins directory and file name: "a/b" becomes
                // "a/b/", and "a/b/" is kept unchanged.
                if (toDir.charAt(toDir.length() - 1) == '/') {
                    outDirPath = toDir;
                } else {
                    outDirPath = toDir + "/";
                }
                // The name has second resolution, so two saves in the same second produce the same
                // file name.
                String outFileName = "PhotoEdit_" + (new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date())) + ".png";
                PhotoShopView.saveBoard(PhotoEditor2Activity.this, boardBmp, outDirPath, outFileName, format, 80);
                // This path is built by the same concatenation passed to saveBoard, so callbacks
                // receive the location that was written to.
                final String afterEditedFilePath = outDirPath + outFileName;

                PhotoEditor2Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAfterSaved();
                        // onAfterSaved always hides the dialog first; the SaveTask callback is
                        // optional and skipped when null.
                        if (task != null) {
                            task.onAfterSaved(afterEditedFilePath);
                        }
                    }
                });
            }
        });
    }

    @MainThread
    @UiThread
    private void onBeforeSave() {
        mDialog = new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .progress(true, 0)
                .content("保存中...")
                .cancelable(false)
                .build();
        mDialog.show();
    }

    @MainThread
    @UiThread
    private void onAfterSaved() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }



    /**
     * Callback run on the UI thread after savePhoto has written the file, receiving the full
     * output path.
     */
    interface SaveTask {
        @MainThread
        @UiThread
        abstract void onAfterSaved(String filePath);
    }



    public void onSend(String filePath) {
        // Clears the shared pick list before opening the picker, so onActivityResult reads only
        // the picks made in this round.
        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
        Intent intent = PickMemberUtils.openPickMemberForwardMsg(this, getString(R.string.forward_pick_title), filePath);
        startActivityForResult(intent, REQUEST_PICKMEMBER_FORWARD);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies are handled; other result codes leave the activity open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICKMEMBER_FORWARD:
                    if (data != null) {
                        // The picker returns the forwarded message id in the "extra_data" bundle.
                        // The "is_original" flag defaults to false when absent.
                        Bundle bundle = data.getBundleExtra("extra_data");
                        if (bundle != null) {
                            String originalMessageId = bundle.getString("message_id");
                            // Recipients are read from the SDK's shared pick list, not from the
                            // result Intent. Each of the four target types maps to its own
                            // conversation type, and entries with an empty id are skipped.
                            for (BasePickEntity entity : GzbIMClient.getInstance().contactModule().getPickList().getPickedList()) {
                                if (entity instanceof PickContact) {
                                    String to = ((PickContact) entity).getUserId();
                                    if (!TextUtils.isEmpty(to)) {
                                        ImageMessage message = ChatMessageFactory.generateSendImage(to, originalMessageId,
                                                data.getBooleanExtra("is_original", false), GzbConversationType.PRIVATE);
                                        GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                                    }
                                } else if (entity instanceof PickChatRoom) {
                                    String to = ((PickChatRoom) entity).getChatRoomId();
                                    if (!TextUtils.isEmpty(to)) {
                                        ImageMessage message = ChatMessageFactory.generateSendImage(to, originalMessageId,
                                                data.getBooleanExtra("is_original", false), GzbConversationType.CHATROOM);
                                        GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                                    }
                                } else if (entity instanceof PickPublicAccount) {
                                    String to = ((PickPublicAccount) entity).getAccountId();
                                    if (!TextUtils.isEmpty(to)) {
                                        ImageMessage message = ChatMessageFactory.generateSendImage(to, originalMessageId,
                                                data.getBooleanExtra("is_original", false), GzbConversationType.PUBLIC);
                                        GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                                    }
                                } else if (entity instanceof PickVisitorAccount) {
                                    String to = ((PickVisitorAccount) entity).getAccountId();
                                    if (!TextUtils.isEmpty(to)) {
                                        ImageMessage message = ChatMessageFactory.generateSendImage(to, originalMessageId,
                                                data.getBooleanExtra("is_original", false), GzbConversationType.VISITOR);
                                        GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                                    }
                                }
                                // This line sits inside the loop, so it runs once for each picked
                                // entity.
                                ToastUtils.showToast(this, R.string.forward_success, Toast.LENGTH_SHORT);
                            }
                        }
                        // RESULT_OK is returned only when data is present, but the activity
                        // finishes for every RESULT_OK reply to this request.
                        setResult(RESULT_OK);
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
