/*
 * Lets the user pick members into the SDK's shared pick list, then returns RESULT_OK to the
 * caller. onCreate reads limits and options from the intent. initViews then adds either an
 * org-contact fragment (exactly one specific tid) or the main pick fragment into R.id.vPager, plus
 * an avatar gallery of picked entries when the pick type is 2. Fragments and this activity share
 * the selection through GzbIMClient's pick list. The activity implements IPickMemberListener for
 * gallery, count and completion callbacks, and it pushes refreshes back through the listener
 * fragments captured in onAttachFragment. Search text of measured length two or more swaps in a
 * search fragment on the back stack, and clearing the text pops it.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.bumptech.glide.manager.SupportRequestManagerFragment;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickChatRoom;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickDepart;
import com.syvitec.sdk.contact.pick.PickLocalContact;
import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.contact.pick.PickVisitorAccount;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.StringUtils2;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.AvatarGalleryAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.listener.IPickMemberListener;
import com.renlelia.gzb.listener.IPickRefreshListener;
import com.renlelia.gzb.listener.IPickSearchContactListener;
import com.renlelia.gzb.ui.fragment.pick.GzbPickMemberMainFragment;
import com.renlelia.gzb.ui.fragment.pick.GzbPickOrgContactFragment;
import com.renlelia.gzb.ui.fragment.pick.GzbPickSearchContactFragment;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.GzbClearEditText;
import com.renlelia.gzb.view.HorizontalListView;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 选人界面
 */

public class PickMemberActivity extends BaseActivity implements IPickMemberListener {

    /**
     * Request code for the NameCardActivity launched by onAvatarClicked; onActivityResult handles
     * only results that carry this code.
     */
    public static final int PICK_FROM_NAMECARD = 1;

    private static final String TAG = PickMemberActivity.class.getSimpleName();

    private GzbToolBar mToolBar;

    private String mTitle;

    private IPickRefreshListener mPickRefreshListener = null;

    private IPickSearchContactListener mPickSearchContactListener = null;

    private HorizontalListView mMembersGallery;
    private AvatarGalleryAdapter mAvatarAdapter;
    private Button mOkBtn;
    private GzbClearEditText mSearchEditText;
    private GzbPickMemberMainFragment mPickMemberMainFragment;

    /**
     * Used as bit flags: onCreate and initViews test bit 1, and onCreate forces the value to 1
     * when specific tids are given.
     */
    private int mPickFrom = 1;    // 选人来源
    private int mPickType = 2;
    /**
     * The default places no upper limit; onClick blocks OK only when the total count is strictly
     * greater than this.
     */
    private int mMaxCnt = Integer.MAX_VALUE;
    /**
     * With -1 the OK button is never disabled, because refreshGalleryAndTitle disables it only
     * when the total count is below this value.
     */
    private int mMinCnt = -1;
    private boolean mSupportDepart = false;
    private boolean mSupportSelectAll = false;
    private boolean mSupportTempNumber = false;
    /**
     * Chooses the count shown on the OK label: getCount() when true, getCount(true) when false.
     */
    private boolean mCountAll = true;
    /**
     * The caller's bundle, handed back unchanged in the result intent by completed().
     */
    private Bundle mBundle = null;

    private ArrayList<String> mSpecificTids;
    private ArrayList<String> mExcludeTids;
    private ArrayList<String> mIncludeTids;
    /**
     * Ids of editable picked entries in gallery order; positions from gallery clicks index into
     * this list.
     */
    private ArrayList<String> mImgList = new ArrayList<>();

    /**
     * Both counts are cached from the shared pick list and re-read by refreshGalleryAndTitle.
     */
    private int mCurMemberCount = 0;
    private int mAllMemberCount = 1;
    /**
     * Current trimmed search text, set on every text change.
     */
    private String mAddPhone = "";

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each attaching fragment re-targets both listener fields. Glide's request manager
        // fragment is skipped so that it does not clear them, while any other fragment lacking the
        // interface sets the field to null.
        if (fragment instanceof IPickRefreshListener) {
            mPickRefreshListener = (IPickRefreshListener) fragment;
        } else if (fragment instanceof SupportRequestManagerFragment) {
            Logger.d(TAG, fragment.toString() + " should be ingored !!!");
        } else {
            mPickRefreshListener = null;
            Logger.e(TAG, fragment.toString() + " NOT implement IPickRefreshListener !!!");
        }

        if (fragment instanceof IPickSearchContactListener) {
            mPickSearchContactListener = (IPickSearchContactListener) fragment;
        } else if (fragment instanceof SupportRequestManagerFragment) {
            Logger.d(TAG, fragment.toString() + " should be ingored !!!");
        } else {
            mPickSearchContactListener = null;
            Logger.e(TAG, fragment.toString() + " NOT implement IPickSearchContactListener !!!");
        }
    }

    @Override
    public void onDetachFragment(Fragment fragment) {
        // Clears the field whenever any fragment implementing the interface detaches, whether or
        // not it is the one currently stored.
        if (fragment instanceof IPickRefreshListener) {
            mPickRefreshListener = null;
        }

        if (fragment instanceof IPickSearchContactListener) {
            mPickSearchContactListener = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_member);

        // Every extra falls back to the same default as its field initializer when the caller
        // omits it.
        mTitle = getIntent().getStringExtra("pick_title");
        mSpecificTids = getIntent().getStringArrayListExtra("specific_tid");
        mExcludeTids = getIntent().getStringArrayListExtra("exclude_tid");
        mPickFrom = getIntent().getIntExtra("pick_from", 1);
        mPickType = getIntent().getIntExtra("pick_type", 2);
        mMaxCnt = getIntent().getIntExtra("pick_max_count", Integer.MAX_VALUE);
        mMinCnt = getIntent().getIntExtra("pick_min_count", -1);
        mSupportDepart = getIntent().getBooleanExtra("support_depart", false);
        mSupportSelectAll = getIntent().getBooleanExtra("support_all", false);
        mSupportTempNumber = getIntent().getBooleanExtra("support_temp_number", false);
        mCountAll = getIntent().getBooleanExtra("count_all", true);
        mBundle = getIntent().getBundleExtra("extra_data");

        mIncludeTids = new ArrayList<>();
        if (((mPickFrom & 1) != 0) && !CollectionUtils.isEmpty(mSpecificTids)) {  // 必选项优先级高于排除项
            // With bit 1 set and specific tids present, the source is narrowed to 1, and the tids
            // become the include list passed with every search keyword.
            mPickFrom = 1;
            mIncludeTids.addAll(mSpecificTids);
        } else if (!CollectionUtils.isEmpty(mExcludeTids)) {
            mIncludeTids.removeAll(mExcludeTids);
        }
        Logger.i(TAG, "mIncludeTids: " + mIncludeTids + ", mExcludeTids: " + mExcludeTids);

        initToolBar();
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the refresh listener is cleared here; the search listener reference stays until its
        // fragment detaches.
        mPickRefreshListener = null;
    }

    @Override
    protected void initToolBar() {
        mToolBar = ViewUtils.findView(this, R.id.toolbar);
        mToolBar.setBackgroundColor(UserPreHelper.getThemeColorFromPreferece(this));
        mToolBar.setTitle(mTitle);
        mToolBar.setRightLayoutVisibility(View.VISIBLE);
        mToolBar.setRightImageResource(R.drawable.tlb_more_n);
        // Hides the soft keyboard before going back, so it does not stay open after the search
        // field leaves the screen.
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.hideKeyboard(PickMemberActivity.this);
                onBackPressed();
            }
        });
        mToolBar.setRightLayoutVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        // Counts are read before the button exists so that the label is right on first show;
        // refreshGalleryAndTitle repeats this later.
        mCurMemberCount = GzbIMClient.getInstance().contactModule().getPickList().getCount(true);
        mAllMemberCount = GzbIMClient.getInstance().contactModule().getPickList().getCount();
        mOkBtn = getViewById(R.id.btn_ok);
        if (mCountAll) {
            mOkBtn.setText(String.format(getResources().getString(R.string.str_count), mAllMemberCount));
        } else {
            mOkBtn.setText(String.format(getResources().getString(R.string.str_count), mCurMemberCount));
        }

        mOkBtn.setOnClickListener(this);

        mSearchEditText = getViewById(R.id.search_edit);

        // Exactly one specific tid opens straight into that organization node; zero or several
        // tids fall through to the main fragment.
        if (((mPickFrom & 1) != 0) && !CollectionUtils.isEmpty(mSpecificTids) && mSpecificTids.size() == 1) {
            GzbPickOrgContactFragment fragment = GzbPickOrgContactFragment.newInstance(mSpecificTids.get(0), mPickType, mMaxCnt, mMinCnt, mSupportDepart, mSupportSelectAll);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.vPager, fragment);
            transaction.commitAllowingStateLoss();
        } else {
            // Only this branch keeps a reference to the fragment it adds.
            mPickMemberMainFragment = GzbPickMemberMainFragment.newInstance(mExcludeTids, mPickFrom, mPickType, mMaxCnt, mMinCnt, mSupportDepart, mSupportSelectAll);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.vPager, mPickMemberMainFragment);
            transaction.commitAllowingStateLoss();
        }

        // Only pick type 2 builds the gallery, which refreshGalleryAndTitle needs; other types
        // hide the OK bar and its shadow instead.
        if (mPickType == 2) {
            buildGallery();
            refreshGalleryAndTitle();
        } else {
            findViewById(R.id.pick_members_btn_layout).setVisibility(View.GONE);
            findViewById(R.id.divide_shadow_view).setVisibility(View.GONE);
        }

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes spaces-only input count as empty, so it closes the search rather
                // than searching.
                mAddPhone = s.toString().trim();
                int length = StringUtils2.getChineseAwareLength(mAddPhone);
                // Search starts only once the text measures at least 2 by the Chinese-aware
                // length. Shorter non-empty input changes nothing, while empty text closes the
                // search fragment.
                if (length >= 2 || TextUtils.isEmpty(mAddPhone)) {
                    // Non-empty text searches here, and empty text runs the else branch below.
                    if (!TextUtils.isEmpty(mAddPhone)) {
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("GzbPickSearchContactFragment");
                        // The search fragment is created once; later keystrokes reuse it and only
                        // send a new keyword.
                        if (fragment == null) {
                            fragment = GzbPickSearchContactFragment.newInstance(mExcludeTids, mPickFrom, mPickType, mMaxCnt, mMinCnt, mSupportTempNumber, getString(R.string.tip_search_empty_upshot));
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            // Replace with addToBackStack keeps the main fragment on the back
                            // stack, so the onBackPressed call in the empty-text branch brings it
                            // back.
                            transaction.replace(R.id.vPager, fragment, "GzbPickSearchContactFragment");
                            transaction.addToBackStack(null);
                            transaction.commitAllowingStateLoss();
                            // Runs the commit immediately so the new fragment attaches and
                            // onAttachFragment stores it as mPickSearchContactListener before the
                            // searchKeyword call below; otherwise the first keyword would not
                            // reach the new fragment.
                            getSupportFragmentManager().executePendingTransactions();
                        }

                        if (mPickSearchContactListener != null) {
                            mPickSearchContactListener.searchKeyword(mAddPhone, mIncludeTids);
                        }
                    } else {
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("GzbPickSearchContactFragment");
                        // Popping the search fragment is skipped while it is already being removed,
                        // the activity is finishing, or its state is saved (the fragment clears the
                        // text when it is destroyed on recreation), so Back is not pressed then.
                        if (fragment != null && !fragment.isRemoving() && !isFinishing()
                                && !getSupportFragmentManager().isStateSaved()) {
                            onBackPressed();
                        }
                    }
                }
            }
        });

        // With temporary numbers supported, the hint offers adding as well as searching.
        mSearchEditText.setHint(mSupportTempNumber ? R.string.search_or_add : R.string.search);
    }

    private void buildGallery() {
        mMembersGallery = getViewById(R.id.pick_member_gallery);
        mAvatarAdapter = new AvatarGalleryAdapter(this);
        // The adapter is filled on a worker thread because getDataSource does database lookups for
        // each picked entry.
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                mAvatarAdapter.setAvatars(getDataSource());
            }
        });

        mMembersGallery.setAdapter(mAvatarAdapter);
        mMembersGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions beyond mImgList are ignored.
                if (position < mImgList.size()) {
                    BasePickEntity pickEntry = null;
                    // Linear scan of the picked list for the entry whose id matches the clicked
                    // avatar.
                    for (BasePickEntity entry : GzbIMClient.getInstance().contactModule().getPickList().getPickedList()) {
                        if (entry.getId().equals(mImgList.get(position))) {
                            pickEntry = entry;
                            break;
                        }
                    }
                    if (pickEntry != null) {
                        GzbIMClient.getInstance().contactModule().getPickList().remove(pickEntry);
                        mAvatarAdapter.removeAvatar(pickEntry.getId());
                    }
                    // The mImgList entry at this position is removed whether or not a matching
                    // picked entry was found.
                    mImgList.remove(position);
                    refreshGalleryAndTitle();
                    // After the counts are updated, the attached fragments are told to refresh
                    // their lists and temporary layout so they reflect the removal.
                    if (mPickRefreshListener != null) {
                        mPickRefreshListener.refreshListViews();
                    }
                    if (mPickSearchContactListener != null) {
                        mPickSearchContactListener.refreshTempLayout();
                    }
                }
            }
        });

        // Built on the calling thread while the adapter loads asynchronously; both keep only
        // editable entries, walked in picked-list order.
        mImgList.clear();
        for (BasePickEntity entry : GzbIMClient.getInstance().contactModule().getPickList().getPickedList()) {
            if (entry.isEditable()) {
                mImgList.add(entry.getId());
            }
        }
    }

    @WorkerThread
    private AvatarGalleryAdapter.AvatarItem createDataItem(BasePickEntity pickEntry) {
        AvatarGalleryAdapter.AvatarItem item = new AvatarGalleryAdapter.AvatarItem();
        item.setUserId(pickEntry.getId());
        if (pickEntry instanceof PickContact) {
            String nickName = VcardHelper.getNickName(pickEntry.getId());
            // The name falls back to the work cell number when the vcard nickname is empty; for
            // example, an empty nickname with work cell 123 gives the display name "123".
            item.setDisplayName(TextUtils.isEmpty(nickName) ? VcardHelper.getWorkCellByUserId(pickEntry.getId()) : nickName);
            item.setExtraInfo(GzbIMClient.getInstance().contactModule().getUserSex(pickEntry.getId(), GzbIdType.PRIVATE));
            item.setAvatarUrl(VcardHelper.getAvatarUrl(((PickContact) pickEntry).getUserId()));
        } else if (pickEntry instanceof PickLocalContact) {
            item.setDisplayName(((PickLocalContact) pickEntry).getName());
        } else if (pickEntry instanceof PickChatRoom) {
            item.setDisplayName(((PickChatRoom) pickEntry).getName());
            item.setAvatarUrl(GzbIMClient.getInstance().chatRoomModule().getChatRoomAvatar(pickEntry.getId()));
        } else if (pickEntry instanceof PickPublicAccount) {
            item.setDisplayName(((PickPublicAccount) pickEntry).getName());
            item.setAvatarUrl(((PickPublicAccount) pickEntry).getAvatar());
        } else if (pickEntry instanceof PickVisitorAccount) {
            item.setDisplayName(((PickVisitorAccount) pickEntry).getName());
            item.setAvatarUrl(((PickVisitorAccount) pickEntry).getAvatar());
        } else if (pickEntry instanceof PickDepart) {
            // Local contacts and departments get a name but no avatar url.
            item.setDisplayName(((PickDepart) pickEntry).getName());
        }

        return item;
    }

    @WorkerThread
    private List<AvatarGalleryAdapter.AvatarItem> getDataSource() {
        List<AvatarGalleryAdapter.AvatarItem> avatars = new ArrayList<>();
        // A snapshot copy, so later changes to the shared pick list do not alter this loop.
        List<BasePickEntity> datas = new ArrayList<>(GzbIMClient.getInstance().contactModule().getPickList().getPickedList());
        Logger.d(TAG, "begin getDataSource");
        // One transaction wraps all the vcard and chat room lookups made by createDataItem.
        DBHelper.beginTransaction();
        try {
            for (BasePickEntity pickEntry : datas) {
                // Non-editable entries are skipped, the same filter used to build mImgList, so the
                // two lists stay aligned.
                AvatarGalleryAdapter.AvatarItem item = pickEntry.isEditable() ? createDataItem(pickEntry) : null;
                if (item != null) {
                    avatars.add(item);
                }
            }
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            // On failure the items built so far are still returned, and endTransaction runs in
            // finally either way.
            Logger.e(TAG, "getDataSource failed:" + e);
        } finally {
            DBHelper.endTransaction();
        }
        Logger.d(TAG, "end getDataSource");
        return avatars;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Example: with a max of 5, a total of 6 shows the over-limit toast and stays
                // open, while a total of 5 completes.
                if (mAllMemberCount > mMaxCnt) {
                    onCntOverLimit(mAllMemberCount);
                    return;
                }
                completed();
                break;
            default:
                break;
        }
    }

    @Override
    public void updateGalleryView(final BasePickEntity pickEntry, boolean isAdd, boolean isReset) {
        // Reset rebuilds mImgList from the pick list at once and reloads every avatar on a worker
        // thread.
        if (isReset) {
            mImgList.clear();
            for (BasePickEntity entry : GzbIMClient.getInstance().contactModule().getPickList().getPickedList()) {
                if (entry.isEditable()) {
                    mImgList.add(entry.getId());
                }
            }

            ExecutorHelper.executeParallel(new Runnable() {
                @Override
                public void run() {
                    mAvatarAdapter.setAvatars(getDataSource());
                }
            });
        } else if (isAdd) {
            // Duplicate adds are ignored. The id is recorded immediately, and the avatar item is
            // built off the main thread and then posted to the adapter.
            if (!mImgList.contains(pickEntry.getId())) {
                mImgList.add(pickEntry.getId());
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        final AvatarGalleryAdapter.AvatarItem dataItem = createDataItem(pickEntry);
                        if (dataItem != null) {
                            runOnWeakMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAvatarAdapter.addAvatar(dataItem);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Removal updates both mImgList and the adapter right away on the calling thread.
            if (mImgList.contains(pickEntry.getId())) {
                mImgList.remove(pickEntry.getId());
                mAvatarAdapter.removeAvatar(pickEntry.getId());
            }
        }

    }

    @Override
    public void refreshGalleryAndTitle() {
        mCurMemberCount = GzbIMClient.getInstance().contactModule().getPickList().getCount(true);
        mAllMemberCount = GzbIMClient.getInstance().contactModule().getPickList().getCount();

        // Example: with a minimum of 2 and one picked entry, OK is disabled and grayed; with 2
        // picked, it is enabled and red.
        if (mAllMemberCount < mMinCnt) {
            mOkBtn.setEnabled(false);
            mOkBtn.setTextColor(getResources().getColor(R.color.gray_a7a7a7));
        } else {
            mOkBtn.setEnabled(true);
            mOkBtn.setTextColor(getResources().getColor(R.color.red_ffa00000));
        }

        if (mCountAll) {
            mOkBtn.setText(String.format(getResources().getString(R.string.str_count), mAllMemberCount));
        } else {
            mOkBtn.setText(String.format(getResources().getString(R.string.str_count), mCurMemberCount));
        }

        // Scrolls the gallery to the newest avatar. This requires buildGallery to have run, which
        // happens only for pick type 2.
        mMembersGallery.setSelection(mAvatarAdapter.getCount() - 1);
        // Clearing the text fires the watcher's empty-text branch, which pops the search fragment
        // after a pick.
        if (mSearchEditText != null && !TextUtils.isEmpty(mSearchEditText.getText().toString())) {
            clearEditext();
        }
    }

    @Override
    public void completed() {
        Intent intent = new Intent();
        // The result carries only the caller's bundle; the picked entries stay in the shared pick
        // list.
        if (mBundle != null) {
            intent.putExtra("extra_data", mBundle);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCntOverLimit(int allMemberCount) {
        // Shows a toast when the count is at or above the max; calls from onClick always pass a
        // count above it.
        if (allMemberCount >= mMaxCnt) {
            ToastUtils.showToastText(this, String.format(getString(R.string.str_pick_over_limit), "" + mMaxCnt), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAvatarClicked(String userId, BasePickEntity pickEntry) {
        // Checks whether the clicked entity is already picked, so the name card can show the
        // matching state.
        boolean isUserSelected = false;
        for (BasePickEntity entry : GzbIMClient.getInstance().contactModule().getPickList().getPickedList()) {
            if (entry.getId().equals(userId)) {
                isUserSelected = true;
                break;
            }
        }

        // Only contacts open a card for result; onActivityResult uses the returned flag to toggle
        // the pick.
        if (pickEntry instanceof PickContact) {
            Intent intent = new Intent(this, NameCardActivity.class);
            intent.putExtra("user_id", userId);
            intent.putExtra("is_interactive", false);
            intent.putExtra("is_user_selected", isUserSelected);
            intent.putExtra("extra_data", pickEntry);
            startActivityForResult(intent, PICK_FROM_NAMECARD);
        } else if (pickEntry instanceof PickLocalContact) {
            Intent intent = new Intent(this, LocalNameCardActivity.class);
            intent.putExtra("callName", ((PickLocalContact) pickEntry).getName());
            intent.putExtra("callNum", ((PickLocalContact) pickEntry).getPhoneNum());
            intent.putExtra("is_interactive", false);
            startActivity(intent);
        } else if (pickEntry instanceof PickPublicAccount) {
            Intent intent = new Intent(this, PublicAccountUniteCardActivity.class);
            intent.putExtra("is_interactive", false);
            // The public account object is looked up by its id with the PUBLIC id type before
            // being passed to the card.
            GzbId gzbId = new GzbId(((PickPublicAccount) pickEntry).getAccountId(), GzbIdType.PUBLIC);
            intent.putExtra("extra_request_publicaccount", GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(gzbId));
            startActivity(intent);
        } else if (!(pickEntry instanceof PickVisitorAccount) && !(pickEntry instanceof PickChatRoom)) {
            Logger.e(TAG, "not support type <<" + pickEntry.getClass().getSimpleName() + ">>");
        }

    }

    @Override
    public void clearEditext() {
        if (mSearchEditText != null) {
            // Setting empty text runs the search watcher, which may pop the search fragment.
            mSearchEditText.setText("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only accepted name card results with data are handled; cancellations change nothing.
        if (requestCode == PICK_FROM_NAMECARD && resultCode == RESULT_OK && data != null) {
            String userId = data.getStringExtra("user_id");
            Boolean isUserSelected = data.getBooleanExtra("is_user_selected", false);
            BasePickEntity pickEntry = data.getParcelableExtra("extra_data");
            // A result missing the user id or the entity is ignored.
            if (TextUtils.isEmpty(userId) || pickEntry == null) {
                return;
            }

            // The returned flag reflects the state before the card opened, so a selected contact
            // is removed and an unselected one is added.
            if (isUserSelected) {
                GzbIMClient.getInstance().contactModule().getPickList().removeEditableEntry(userId);
                if (mPickType == 2) {
                    updateGalleryView(pickEntry, false, false);
                    refreshGalleryAndTitle();
                }
                if (mPickRefreshListener != null) {
                    mPickRefreshListener.refreshListViews();
                }
                if (mPickSearchContactListener != null) {
                    mPickSearchContactListener.refreshTempLayout();
                }
            } else {
                // The cast relies on only PickContact entities launching the name card for result.
                GzbIMClient.getInstance().contactModule().getPickList().add((PickContact) pickEntry);
                if (mPickType == 2) {
                    updateGalleryView(pickEntry, true, false);
                    refreshGalleryAndTitle();
                    if (mPickRefreshListener != null) {
                        mPickRefreshListener.refreshListViews();
                    }
                    if (mPickSearchContactListener != null) {
                        mPickSearchContactListener.refreshTempLayout();
                    }
                } else {
                    // For pick types other than 2, adding a contact from the card finishes the
                    // picker at once.
                    completed();
                }
            }
        }
    }

}
