/*
 * Lets a user edit the contact card (Vcard) named by the "user_id" extra in an expandable list,
 * and hands the edited card back to the caller on exit. onCreate loads the editable card, the main
 * corp tid and the list data on a background thread inside a database transaction, then builds the
 * list in initViews. The adapter's listener opens sub-screens (attribute editor, phone rebind,
 * gallery, camera, image cropper, bind-email web page) under request codes. onActivityResult
 * writes each returned value into mVcard and refreshes the adapter. Avatar and sex choices come
 * from bottom sheets built on first use, and isEdit records whether anything changed so that
 * leaving returns the card.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.contact.vcard.ExtAttr;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.EditProfileExpandableListAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.view.ProgressLayout;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * mVcard is shared by the main thread, the background loader and the adapter refresh runnables;
 * every edit changes it in place and then passes it to updateVcard on the adapter.
 */
public class EditMyProfileActivity extends BaseActivity
{
    private static final String TAG = "EditMyProfileActivity";
    /**
     * Request codes 1 to 5 are passed to startActivityForResult, and onActivityResult switches on
     * them to decide how to apply each returned Intent.
     */
    private static final int PICTURE_WITH_DATA = 1;
    private static final int CAMERA_WITH_DATA = 2;
    private static final int IMAGE_EDIT = 3;
    private static final int ATTR_EDIT = 4;
    private static final int REBIND_PHONE = 5;
    private ProgressLayout mProgressLayout = null;
    private EditProfileExpandableListAdapter mExpandableListAdapter = null;
    /**
     * Null until the background load in onCreate finishes; the listeners that lead to edits are
     * only attached in initViews, which runs after that load.
     */
    private Vcard mVcard = null;
    private GzbRecyclerBottomSheetDialog mChangeAvatarDialog;
    private GzbRecyclerBottomSheetDialog mChangeSexDialog;
    /**
     * Target file for a camera capture; mPhotoUri is its file Uri and is read back when the
     * CAMERA_WITH_DATA result arrives, because the camera result is handled from this stored Uri
     * rather than from data.
     */
    private File mPhotoFile;
    private Uri mPhotoUri = null;
    /**
     * Built from mVcard on the background thread and handed to the adapter in initViews.
     */
    private EditProfileExpandableListAdapter.ProfileData mDataSource = null;
    /**
     * Main corporation tid read during the load and passed to the adapter through setCurrentTid.
     */
    private String mMajorTid;
    private String mUserId;
    /**
     * Set by each successful change (avatar, attribute, phone rebind, sex, bind email); when true,
     * leaving through the toolbar or the back key returns mVcard with RESULT_OK, otherwise no
     * result is set.
     */
    private boolean isEdit = false;
    /**
     * Set once the bind-email page is requested and cleared only in onDestroy, so from then on
     * every onResume re-checks the server card version.
     */
    private boolean isBindEmail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editprofile);
        // Read before the background task starts because the task and onResume both use it to load
        // the card.
        mUserId = getIntent().getStringExtra("user_id");

        // The database reads run off the main thread; the UI is built only when they are done.
        ExecutorHelper.executeParallel(new Runnable()
        {
            @Override
            public void run() {
                // All three reads share one transaction, and setTransactionSuccessful is reached
                // only if every read returns without throwing.
                DBHelper.beginTransaction();
                try
                {
                    mVcard = GzbIMClient.getInstance().contactModule().getEditableVcardFromDB(mUserId);
                    mMajorTid = TenementHelper.getMainCorpTid();
                    mDataSource = new EditProfileExpandableListAdapter.ProfileData(EditMyProfileActivity.this, mVcard);
                    DBHelper.setTransactionSuccessful();
                }
                finally
                {
                    // In finally so that the transaction is always closed, even when a read
                    // throws.
                    DBHelper.endTransaction();
                }

                // Posted only after mVcard, mMajorTid and mDataSource are assigned, because
                // initViews reads them; if a read throws, this line is never reached and the list
                // is not built.
                runOnWeakMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        initViews();
                    }
                });
            }
        });

		// Called right away, independent of the background load, so the title and back button
		// appear while the data is still loading.
		initToolBar();
    }

	@Override
	protected void initToolBar()
	{
		// Titles the bar, applies the configured theme color and hides the right-hand layout.
		GzbToolBar toolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);

		setSupportActionBar(toolBar);
		toolBar.setTitle(R.string.edit_profile);
		toolBar.setBackgroundColor(GzbConfiguration.getThemeColor(this));
		toolBar.setRightLayoutVisibility(View.GONE);

		// The left layout acts as back; it keeps the same result rule as onKeyDown, so both exits
		// must change together.
		toolBar.setLeftLayoutClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A result is attached only after an edit; without one the caller receives the
				// default canceled result and no card.
				if(isEdit){
					Intent intent = new Intent();
					intent.putExtra("vcard", mVcard);
					setResult(RESULT_OK , intent);
				}

				finish();
			}
		});
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isEdit){
                Intent intent = new Intent();
                intent.putExtra("vcard", mVcard);
                setResult(RESULT_OK , intent);
            }

            finish();
        }

        return true;
    }

    @Override
    protected void initViews()
    {
        // The content is shown at once, since the data is already loaded by the time initViews
        // runs.
        mProgressLayout = (ProgressLayout) getViewById(R.id.progress_layout);
        mProgressLayout.showContent();

        // Adapter gets the ProfileData built on the background thread, and then the main tid.
        mExpandableListAdapter = new EditProfileExpandableListAdapter(this, mDataSource);
        mExpandableListAdapter.setCurrentTid(mMajorTid);

        ExpandableListView profileList = (ExpandableListView) getViewById(R.id.list_cards);
        profileList.setAdapter(mExpandableListAdapter);
        // Taken before any group is expanded, so it equals the number of groups and the loop bound
        // stays fixed while expanding adds child rows; with 3 groups it expands groups 0, 1 and 2.
        int count = profileList.getCount();
        for (int i = 0; i < count; i++) {
            profileList.expandGroup(i);
        }
        profileList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true marks the click on group 0 as handled, so that group cannot be
                // collapsed; other groups expand and collapse as usual.
                if (groupPosition == 0) {
                    return true;
                }

                return false;
            }
        });

        // The adapter calls back into these methods when the user taps a row.
        mExpandableListAdapter.setListener(new EditProfileExpandableListAdapter.IEditProfileInteractListener()
        {
            @Override
            public void changeAvatar() {
                // The sheet is built on first request and reused afterwards.
                if (mChangeAvatarDialog == null) {
                    initChangeAvatarDialog();
                }
                mChangeAvatarDialog.show();

            }

            @Override
            public void changeSex() {
                if (mChangeSexDialog == null) {
                    initChangeSexDialog();
                }
                mChangeSexDialog.show();
            }

            @Override
            public void editAttr(String id, String tid, String title, String category, String content, boolean isRequired)
            {
                // Falls back to a built-in title when the adapter passes none; for example id
                // "telephone" with an empty title gets R.string.telephone, and an id outside this
                // list keeps the empty title.
                if (TextUtils.isEmpty(title)) {
                    if (id.equals("telephone")) {
                        title = getResources().getString(R.string.telephone);
                    } else if(id.equals("jobNumber")) {
                        title = getResources().getString(R.string.jobnumber);
                    }
                    else if (id.equals("extTelephone")) {
                        title = getResources().getString(R.string.work_pager);
                    } else if (id.equals("position")) {
                        title = getResources().getString(R.string.position);
                    } else if (id.equals("name")) {
                        title = getResources().getString(R.string.edit_name);
                    } else if (id.equals("englishName")) {
                        title = getResources().getString(R.string.eng_name);
                    } else if (id.equals("signature")) {
                        title = getResources().getString(R.string.edit_signature);
                    }
                }
                // The editor gets the attribute identity (id, tid) with the display data;
                // onActivityResult later reads "tid", "id" and "content" from its result to find
                // the field to change.
                Intent intent = new Intent(EditMyProfileActivity.this, EditAttrActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("tid", tid);
                intent.putExtra("title", title);
                intent.putExtra("content", content);
                intent.putExtra("isRequired", isRequired);
                intent.putExtra("Category", category);

                // Length limit by id: "signature" gets 64, "englishName" gets 20, and every other
                // id, such as "position", gets -1.
                if (id.equals("signature")) {
                    intent.putExtra("maxLength", 64);
                } else if (id.equals("englishName")) {
                    intent.putExtra("maxLength", 20);
                } else {
                    intent.putExtra("maxLength", -1);
                }
                startActivityForResult(intent, ATTR_EDIT);
            }

            @Override
            public void rebindAuthPhone(String authPhone) {
                // Passes the current auth phone; the REBIND_PHONE result is read back from its
                // "content" extra.
                Intent intent = new Intent(EditMyProfileActivity.this, ReBindAuthPhoneActivity.class);
                intent.putExtra("authPhone", authPhone);
                startActivityForResult(intent, REBIND_PHONE);
            }

            @Override
            public void bindEmail() {
                // Asks the service for the bind-email page URL; the reply arrives in the callback
                // below.
                GzbIMClient.getInstance().simpleServiceModule().viewBindEmail("ext.vcard", "bindEmail", new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String viewUrl) {
                        // Both flags are set on any successful reply, even when the URL is empty,
                        // so onResume starts checking the server version and leaving returns the
                        // card.
                        isBindEmail = true;
                        isEdit = true;

                        // The web view opens only for a non-empty URL, with sharing turned off.
                        if(!TextUtils.isEmpty(viewUrl)){
                            Bundle bundle = new Bundle();
                            bundle.putString("web_url", viewUrl);
                            bundle.putBoolean("with_share",false);
                            EditMyProfileActivity.this.startActivity(IntentUtils.openWebView(EditMyProfileActivity.this, AppWebViewActivity.class, bundle));
                        }
                    }

                    // Errors are ignored, so the flags keep their earlier values and nothing
                    // opens.
                    @Override
                    public void onError(GzbErrorCode error) {

                    }
                });

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag along with the activity's teardown.
        isBindEmail = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a canceled pick or edit leaves mVcard and isEdit as they
        // were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICTURE_WITH_DATA:
                    // The chosen image Uri goes to the cropper as a string, with "upload_time" 1;
                    // its result comes back under IMAGE_EDIT. Without data or a Uri nothing
                    // happens.
                    if (data != null && data.getData() != null)
                    {
                        Uri uri = data.getData();
                        Intent mIntent = new Intent(this, ClipImageViewActivity.class);
                        mIntent.putExtra("image_source", uri.toString());
                        mIntent.putExtra("upload_time", 1);
                        startActivityForResult(mIntent, IMAGE_EDIT);
                    }

                    break;
                case CAMERA_WITH_DATA:
                    if (resultCode == RESULT_OK)
                    {
                        // The stored Uri is used because this path does not read the returned
                        // Intent; a null Uri only logs a warning and the crop step is skipped.
                        if (mPhotoUri == null)
                        {
                            Logger.w(TAG, "OMG, uri is null!");
                        }
                        else {
                            Logger.d(TAG, mPhotoUri.toString());
                            Intent mIntent = new Intent(this, ClipImageViewActivity.class);
                            mIntent.putExtra("image_source", mPhotoUri.toString());
                            startActivityForResult(mIntent, IMAGE_EDIT);
                        }
                    }
                    break;
                case IMAGE_EDIT:
                    // isEdit is set even when data is null; if "image_url" is missing,
                    // setAvatarUrl receives null.
                    isEdit = true;
                    if (data != null)
                    {
                        String imageUrl = data.getStringExtra("image_url");
                        mVcard.setAvatarUrl(imageUrl);
                    }

                    // The refresh runs through ExecutorHelper; the null check covers a result
                    // arriving before the adapter exists.
                    ExecutorHelper.executeParallel(new Runnable()
                    {
                        @Override
                        public void run() {
                            if (mExpandableListAdapter != null) {
                                mExpandableListAdapter.updateVcard(mVcard);
                            }
                        }
                    });

                    break;
                case ATTR_EDIT:
                    isEdit = true;
                    if (data != null) {
                        // The editor's result carries the same "tid" and "id" that were sent, plus
                        // the new value in "content".
                        String tid = data.getStringExtra("tid");
                        String attrId = data.getStringExtra("id");
                        String attrVal = data.getStringExtra("content");

                        // A non-empty tid means a corp extension attribute; for tid "t1" and id
                        // "dept" the loop finds the tenement whose tid is "t1", sets the value of
                        // its attribute "dept", and stops at the first match at each level.
                        if (!TextUtils.isEmpty(tid)) {
                            for (TenementInfo tenementInfo : mVcard.getTenementList()) {
                                if (tenementInfo.getTid().equals(tid)) {
                                    for (ExtAttr extAttr : tenementInfo.getExtAttrs()) {
                                        if (extAttr.getId().equals(attrId)) {
                                            extAttr.setValue(attrVal);
                                            break;
                                        }
                                    }

                                    break;
                                }
                            }
                        }
                        else {
                            // With no tid only the name, English name and signature are written
                            // into the local card; other ids such as "telephone" are not changed
                            // here, though isEdit is still set.
                            if (attrId.equals("name")) {
                                mVcard.setNickName(attrVal);
                            } else if (attrId.equals("englishName")) {
                                mVcard.setEngName(attrVal);
                            }  else if (attrId.equals("signature")) {
                                mVcard.setSignatrue(attrVal);
                            }
                        }
                    }

                    // Refreshes the list with the changed card, same as the other result cases.
                    ExecutorHelper.executeParallel(new Runnable()
                    {
                        @Override
                        public void run() {
                            if (mExpandableListAdapter != null) {
                                mExpandableListAdapter.updateVcard(mVcard);
                            }
                        }
                    });
                    break;
                case REBIND_PHONE:
                    // The new phone from "content" becomes the card's work cell, built as a
                    // VcardItem with the value 2.
                    isEdit = true;
                    if (data != null) {
                        String attrVal = data.getStringExtra("content");
                        mVcard.setWorkCell(new VcardItem(attrVal , 2));
                    }

                    // Same refresh as above so the list shows the new phone.
                    ExecutorHelper.executeParallel(new Runnable()
                    {
                        @Override
                        public void run() {
                            if (mExpandableListAdapter != null) {
                                mExpandableListAdapter.updateVcard(mVcard);
                            }
                        }
                    });
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // After the bind-email page was opened, each resume fetches the card from the server to
        // see whether the binding changed it.
        if(isBindEmail){
            GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(mUserId, new IResult<Vcard, GzbErrorCode>() {
                @Override
                public void onSuccess(Vcard vcard) {
                    if(vcard != null){
                        // Reloads when either version is empty or the two differ; for example "5"
                        // against "6" reloads, while "5" against "5" keeps the current card.
                        String ver_1 = mVcard.getVersion();
                        String ver_2 = vcard.getVersion();

                        if(TextUtils.isEmpty(ver_1) || TextUtils.isEmpty(ver_2) || !ver_1.equals(ver_2)){
                            ExecutorHelper.executeParallel(new Runnable() {
                                @Override
                                public void run() {
                                    // Reloads from the local database rather than using the server
                                    // card passed in, replacing mVcard before the adapter refresh.
                                    mVcard = GzbIMClient.getInstance().contactModule().getEditableVcardFromDB(mUserId);
                                    if(mExpandableListAdapter != null){
                                        mExpandableListAdapter.updateVcard(mVcard);
                                    }
                                }
                            });
                        }
                    }
                }

                // Errors are ignored and the current card stays as shown.
                @Override
                public void onError(GzbErrorCode error) {

                }
            });
        }
    }

    /**
     * Builds the avatar sheet with three actions and separators; it is only called from
     * changeAvatar when the sheet does not exist yet.
     */
    private void initChangeAvatarDialog()
    {
        List<GzbRecyclerBottomSheetDialog.BaseMenuItem> bottomSheetItems = new ArrayList<>();

        // take photo
        GzbRecyclerBottomSheetDialog.BaseMenuItem item = GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                                                                                    R.string.take_photo,
                                                                                    R.color.black_111111,
                                                                                    new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener()
                                                                                    {
                                                                                        @Override
                                                                                        public void onItemClick(View view)
                                                                                        {
                                                                                            // The sheet is dismissed before the camera starts,
                                                                                            // so it is not still showing when the user returns.
                                                                                            if (mChangeAvatarDialog.isShowing()) {
                                                                                                mChangeAvatarDialog.dismiss();
                                                                                            }

                                                                                            try
                                                                                            {
                                                                                                // The capture target is a new file in the temp files
                                                                                                // directory, with a name from
                                                                                                // BitmapUtils.getPhotoFileName.
                                                                                                mPhotoFile = new File(new File(
                                                                                                        PATHConstant.TEMP_FILES_PATH),
                                                                                                        BitmapUtils.getPhotoFileName());
                                                                                                Intent intent = IntentUtils.photoCapture(mPhotoFile);
                                                                                                startActivityForResult(intent, CAMERA_WITH_DATA);
                                                                                                // Assigned after launching the camera but before its
                                                                                                // result can be delivered; if the launch throws,
                                                                                                // this line is skipped and mPhotoUri keeps its
                                                                                                // earlier value.
                                                                                                mPhotoUri = Uri.fromFile(mPhotoFile);
                                                                                            }
                                                                                            catch (SecurityException e)
                                                                                            {
                                                                                                // A SecurityException is treated as a missing camera
                                                                                                // permission: the user sees a toast and the error is
                                                                                                // logged.
                                                                                                ToastUtils.show(EditMyProfileActivity.this, R.string.permission_camera_dialog_content, Toast.LENGTH_SHORT);
                                                                                                Logger.e(TAG, "take photo " + e);
                                                                                            }
                                                                                        }
                                                                                    });
        bottomSheetItems.add(item);
        bottomSheetItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());


        // choose from library
        item = GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                                                                            R.string.modify_img_choose_from_albums,
                                                                            R.color.black_111111,
                                                                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener()
                                                                            {
                                                                                @Override
                                                                                public void onItemClick(View view)
                                                                                {
                                                                                    if (mChangeAvatarDialog.isShowing()) {
                                                                                        mChangeAvatarDialog.dismiss();
                                                                                    }

                                                                                    // The picked image returns under PICTURE_WITH_DATA
                                                                                    // and then goes on to the cropper.
                                                                                    Intent intent = IntentUtils.pickImage();
                                                                                    startActivityForResult(intent, PICTURE_WITH_DATA);
                                                                                }
                                                                            });
        bottomSheetItems.add(item);

        // A wider separator sets cancel apart from the two actions.
        bottomSheetItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());

        // cancel
        item = GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                                                                            R.string.cancel,
                                                                            R.color.red_e00000,
                                                                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener()
                                                                            {
                                                                                @Override
                                                                                public void onItemClick(View view)
                                                                                {
                                                                                    // Cancel only closes the sheet and changes nothing.
                                                                                    if (mChangeAvatarDialog.isShowing()) {
                                                                                        mChangeAvatarDialog.dismiss();
                                                                                    }
                                                                                }
                                                                            });
        bottomSheetItems.add(item);

        // init dialog
        mChangeAvatarDialog = new GzbRecyclerBottomSheetDialog(this);
        // Items appear in insertion order: take photo, separator, choose from albums, wide
        // separator, cancel.
        GzbRecyclerBottomSheetDialog.BottomSheetAdapter<GzbRecyclerBottomSheetDialog.BaseMenuItem> bottomSheetAdapter = null;
        bottomSheetAdapter = new GzbRecyclerBottomSheetDialog.BottomSheetAdapter<>(this, bottomSheetItems);
        mChangeAvatarDialog.setAdapter(bottomSheetAdapter);
    }

    /**
     * Unlike attribute edits, a sex choice is sent to the server at once through updateVcard, and
     * the local card changes only after the server reports success.
     */
    private void initChangeSexDialog()
    {
        List<GzbRecyclerBottomSheetDialog.BaseMenuItem> bottomSheetItems = new ArrayList<>();

        // male
        GzbRecyclerBottomSheetDialog.BaseMenuItem item = GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                                                                                            R.string.male,
                                                                                            R.color.black_111111,
                                                                                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener()
                                                                                            {
                                                                                                @Override
                                                                                                public void onItemClick(View view)
                                                                                                {
                                                                                                    if (mChangeSexDialog.isShowing()) {
                                                                                                        mChangeSexDialog.dismiss();
                                                                                                    }
                                                                                                    List<VcardItem> items = new ArrayList<>();
                                                                                                    // The male item sends the "gender" value "1", with
                                                                                                    // an empty first argument.
                                                                                                    items.add(new VcardItem("", "gender", "1"));
                                                                                                    GzbIMClient.getInstance().contactModule().updateVcard(items, new IResult<String, GzbErrorCode>()
                                                                                                    {
                                                                                                        @Override
                                                                                                        public void onSuccess(String result)
                                                                                                        {
                                                                                                            // Runs only on success: marks the edit, stores "1"
                                                                                                            // in the local card and refreshes the adapter
                                                                                                            // through ExecutorHelper; on error nothing changes.
                                                                                                            isEdit = true;
                                                                                                            mVcard.setSex("1");
                                                                                                            ExecutorHelper.executeParallel(new Runnable()
                                                                                                            {
                                                                                                                @Override
                                                                                                                public void run() {
                                                                                                                    if (mExpandableListAdapter != null) {
                                                                                                                        mExpandableListAdapter.updateVcard(mVcard);
                                                                                                                    }
                                                                                                                }
                                                                                                            });
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onError(GzbErrorCode error) {
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            });
        bottomSheetItems.add(item);

        bottomSheetItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());

        // female
        item = GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(
                                                                            R.string.female,
                                                                            R.color.black_111111,
                                                                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener()
                                                                            {
                                                                                @Override
                                                                                public void onItemClick(View view)
                                                                                {
                                                                                    if (mChangeSexDialog.isShowing()) {
                                                                                        mChangeSexDialog.dismiss();
                                                                                    }

                                                                                    List<VcardItem> items = new ArrayList<>();
                                                                                    // The female item sends the "gender" value "2" in
                                                                                    // the same way.
                                                                                    items.add(new VcardItem("", "gender", "2"));
                                                                                    GzbIMClient.getInstance().contactModule().updateVcard(items, new IResult<String, GzbErrorCode>() {
                                                                                        @Override
                                                                                        public void onSuccess(String result)
                                                                                        {
                                                                                            // Same as the male success path but stores "2" and
                                                                                            // calls updateVcard directly in the callback instead
                                                                                            // of through ExecutorHelper.
                                                                                            isEdit = true;
                                                                                            mVcard.setSex("2");
                                                                                            if (mExpandableListAdapter != null) {
                                                                                                mExpandableListAdapter.updateVcard(mVcard);
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onError(GzbErrorCode error) {

                                                                                        }
                                                                                    });
                                                                                }
                                                                            });

        bottomSheetItems.add(item);

        // init dialog
        mChangeSexDialog = new GzbRecyclerBottomSheetDialog(this);
        // Items appear in order: male, separator, female; this sheet has no cancel entry.
        GzbRecyclerBottomSheetDialog.BottomSheetAdapter<GzbRecyclerBottomSheetDialog.BaseMenuItem> bottomSheetAdapter = null;
        bottomSheetAdapter = new GzbRecyclerBottomSheetDialog.BottomSheetAdapter<>(this, bottomSheetItems);
        mChangeSexDialog.setAdapter(bottomSheetAdapter);
    }
}
