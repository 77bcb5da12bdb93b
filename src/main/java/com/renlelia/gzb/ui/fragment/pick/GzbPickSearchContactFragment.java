/*
 * Searches pickable contacts and lets the user add a typed phone number to the shared pick list as
 * a temporary entry. newInstance stores the options in the arguments bundle, and onActivityCreated
 * reads them back. It then turns the pick-source bits into a search token, builds the views,
 * registers with EventBus and binds a PickSearchPresenter. The host activity must implement
 * IPickMemberListener and calls searchKeyword, which hands the token and keyword to the presenter.
 * The sticky SearchKeywordEvent and SearchResultBundle handlers then show the spinner, the result
 * rows or the empty text. The pick list held by GzbIMClient's contact module is the state that
 * this fragment, the adapter and the host all read and change.
 */
package com.renlelia.gzb.ui.fragment.pick;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickLocalContact;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.PhoneUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.pick.PickItem;
import com.renlelia.gzb.adapter.pick.PickListAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IPickMemberListener;
import com.renlelia.gzb.listener.IPickSearchContactListener;
import com.renlelia.gzb.presenter.pick.PickSearchPresenter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GzbPickSearchContactFragment extends BaseFragment implements IPickSearchContactListener{

    private static final String TAG = GzbPickSearchContactFragment.class.getSimpleName();
    private static final String PHONE_NUM_REG = "^[0-9]+.*$";
    /**
     * Bit set of pick sources, defaulting to 1 when the argument is absent; onActivityCreated
     * translates each recognised bit into a bit of mToken.
     */
    private int mPickFrom = 1;
    private int mPickType = 2;
    /**
     * Upper limit on picked members; Integer.MAX_VALUE means no practical limit. It is checked
     * against the pick list count in onClick and also given to the adapter.
     */
    private int mMaxCnt = Integer.MAX_VALUE;
    private int mMinCnt = -1;
    /**
     * When true, the add-phone row can appear for typed numbers that PhoneUtils accepts.
     */
    private boolean mSupportTempNumber = false;
    private String mTips = "";
    /**
     * Read from the arguments and may be null, since newInstance stores whatever list it is given.
     */
    private ArrayList<String> mExcludeTids;

    private RelativeLayout mAddPhoneLayout;
    private TextView mPhoneNumText;
    private Button mAddPhoneNumBtn;

    private IPickMemberListener mPickMemberListener;

    private PickSearchPresenter mPickSearchPresenter;
    /**
     * Search flags built only by OR-ing bits in onActivityCreated, starting from 0, and passed
     * unchanged to every presenter search.
     */
    private int mToken = 0;

    /**
     * Holds a copy of the latest non-empty result; it is cleared on every result bundle.
     */
    private List<PickItem> mDataSource = new ArrayList<>();

    private PickListAdapter mPickContactAdapter = null;
    private RecyclerView mRecyclerView;
    private TextView  mEmptyTextView;
    private View mProgressBar;

    /**
     * @param excludeTid 可能为null
     */
    public static GzbPickSearchContactFragment newInstance(ArrayList<String> excludeTid,
                                                           int pickFrom,
                                                           int pickType,
                                                           int pickMaxCnt, //最大可选人数
                                                           int pickMinCnt, //最小可选人数，目前不用
                                                           boolean supportTempNumber,     //是否支持临时号码
                                                           String emptyTips) {                       //空白的时候提示
        // Options go through setArguments so they are still there when the fragment is recreated.
        // The keys must match the ones read in onActivityCreated.
        GzbPickSearchContactFragment pickFragment = new GzbPickSearchContactFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("exclude_tid", excludeTid);
        bundle.putInt("pick_from", pickFrom);
        bundle.putInt("pick_type", pickType);
        //单选或者多选人数
        bundle.putInt("pick_max_count", pickMaxCnt);
        bundle.putInt("pick_min_count", pickMinCnt);
        bundle.putBoolean("support_temp_number", supportTempNumber);
        bundle.putString("empty_tips", emptyTips);
        pickFragment.setArguments(bundle);
        return pickFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement IPickMemberListener fails with
        // ClassCastException, so an attached fragment always has a listener.
        if (context instanceof IPickMemberListener) {
            mPickMemberListener = (IPickMemberListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement PickMemberListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_pick_search_contact, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The defaults here match the field initialisers, so a missing key leaves the same value
        // as no bundle at all.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mExcludeTids = bundle.getStringArrayList("exclude_tid");
            mPickFrom = bundle.getInt("pick_from", 1);
            mPickType = bundle.getInt("pick_type", 2);
            mMaxCnt = bundle.getInt("pick_max_count", Integer.MAX_VALUE);
            mMinCnt = bundle.getInt("pick_min_count", -1);
            mSupportTempNumber = bundle.getBoolean("support_temp_number", false);
            mTips = bundle.getString("empty_tips", "");
        }

        // map the pick sources to the search token flags
        if ((mPickFrom & 0x20) != 0) {
            mToken |= 0x100;
        }
        // Worked example: mPickFrom 0x23 has bits 0x20, 1 and 2 set, giving mToken 0x100 | 1 | 8 =
        // 0x109. Bits not tested here have no effect.
        if ((mPickFrom & 1) != 0) {
            mToken |= 1;
        }
        if ((mPickFrom & 2) != 0) {
            mToken |= 8;
        }
        if ((mPickFrom & 0x10) != 0) {
            mToken |= 0x20;
        }
        if ((mPickFrom & 4) != 0) {
            mToken |= 0x10;
        }
        if ((mPickFrom & 0x40) != 0) {
            mToken |= 0x40;
        }
        if ((mPickFrom & 0x80) != 0) {
            mToken |= 0x200;
        }

        // initViews reads mTips, mPickType, mMaxCnt and mSupportTempNumber, so it must run after
        // the arguments are parsed. It also needs getView(), which exists once onCreateView has
        // returned.
        initViews();
        // The handlers are sticky, so registering delivers the last posted search events at once.
        // Those handlers touch mProgressBar and mRecyclerView, which is why initViews must come
        // first.
        EventBus.getDefault().register(this);

        //IMPORTANT,增加presenter 和 view 的绑定
        mPickSearchPresenter = new PickSearchPresenter(getActivity());
        mPickSearchPresenter.attachView(this);
    }

    @Override
    protected void initViews() {

        mRecyclerView = (RecyclerView) getViewById(getView(), R.id.recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setHasFixedSize(true);
        // The adapter starts with no items and receives the pick type and maximum count. It
        // reports picks to the host listener and uses this fragment as its search-contact
        // listener.
        mPickContactAdapter = new PickListAdapter(getActivity(), null, mPickType, mMaxCnt);
        mPickContactAdapter.setMemberListener(mPickMemberListener);
        mPickContactAdapter.setSearchContactListener(this);
        mRecyclerView.setAdapter(mPickContactAdapter);

        mEmptyTextView = (TextView) getViewById(getView(), android.R.id.empty);
        // The default empty-result text is replaced by the caller's tip only when that tip is
        // non-empty.
        mEmptyTextView.setText(R.string.tip_search_empty_upshot);
        if (!TextUtils.isEmpty(mTips)) {
            mEmptyTextView.setText(mTips);
        }

        mProgressBar = getViewById(getView(), R.id.progress_loading);

        mAddPhoneLayout = (RelativeLayout) getView().findViewById(R.id.rv_add_layout);
        mPhoneNumText = (TextView) getView().findViewById(R.id.tv_phone_number);
        mAddPhoneNumBtn = (Button) getView().findViewById(R.id.btn_add);
        mAddPhoneNumBtn.setOnClickListener(this);

        if (mSupportTempNumber) {
            mAddPhoneLayout.setVisibility(View.VISIBLE);
            // The number starts out empty, so showAddBtnLayout decides whether the row just made
            // visible stays visible.
            showAddBtnLayout("");
        } else  {
            mAddPhoneLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_add:
                // Limit check: with mMaxCnt 5 and 5 members already picked, cnt >= mMaxCnt, so the
                // host is told the count and nothing is added.
                int cnt = GzbIMClient.getInstance().contactModule().getPickList().getCount();
                if (cnt >= mMaxCnt) {
                    if (mPickMemberListener != null) {
                        mPickMemberListener.onCntOverLimit(GzbIMClient.getInstance().contactModule().getPickList().getCount());
                    }
                    return;
                }
                PickLocalContact pickLocalContact = null;
                // The text view holds the keyword that searchKeyword last wrote, so the entry
                // added is exactly the typed number, trimmed.
                String phoneNumber = mPhoneNumText.getText().toString().trim();
                // The number is used as both the identifier and the name of the local contact.
                pickLocalContact = new PickLocalContact(phoneNumber, phoneNumber, new VcardItem(phoneNumber, 2), true);
                GzbIMClient.getInstance().contactModule().getPickList().add((BasePickEntity) pickLocalContact);
                // Disabling the button stops the same number being added twice. showAddBtnLayout
                // re-enables it once the number is no longer a temporary pick.
                mAddPhoneNumBtn.setText(getResources().getString(R.string.conf_pick_added_members));
                mAddPhoneNumBtn.setClickable(false);
                if (mPickMemberListener != null) {
                    mPickMemberListener.updateGalleryView(pickLocalContact, true, false);
                    mPickMemberListener.refreshGalleryAndTitle();
                }
                // Redraws the rows so they reflect the new pick list.
                refreshListViews();
                break;
                default:
                    break;

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters early only when the fragment is leaving for good. A plain pause keeps it
        // registered, so search events still reach it.
        if (isRemoving() || getActivity().isFinishing()) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * //IMPORTANT,增加presenter 和 view 的分离
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // onPause may already have unregistered, so this check avoids unregistering a second time.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mPickSearchPresenter != null) {
            mPickSearchPresenter.detachView(this);
        }
        if (mPickMemberListener != null) {
            // Tells the host to clear its search input when this fragment is destroyed.
            mPickMemberListener.clearEditext();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mPickMemberListener != null) {
            mPickMemberListener.onDetachFragment(this);
        }
    }

    private void showAddBtnLayout(String phoneNumber) {
        // The row is shown only for numbers PhoneUtils accepts. If the number is already a
        // temporary pick, the button reads "added" and is disabled; otherwise it reads "add" and
        // is enabled.
        if (PhoneUtils.isConfAcceptPhoneNum(phoneNumber)) {
            if (GzbIMClient.getInstance().contactModule().getPickList().containTempPhone(phoneNumber)) {
                mAddPhoneNumBtn.setText(getResources().getString(R.string.conf_pick_added_members));
                mAddPhoneNumBtn.setClickable(false);
            }else {
                mAddPhoneNumBtn.setText(getResources().getString(R.string.conf_pick_add_members));
                mAddPhoneNumBtn.setClickable(true);
            }
            mAddPhoneLayout.setVisibility(View.VISIBLE);
        }else {
            mAddPhoneLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void searchKeyword(String keyword, List<String> contactItems) {

        // The row and its number are updated before searching, so a later tap on the add button
        // uses this keyword.
        if (mSupportTempNumber) {
            showAddBtnLayout(keyword);
            mPhoneNumText.setText(keyword);
        }
        mPickSearchPresenter.search(mToken, contactItems, keyword);
    }

    @Override
    public void refreshTempLayout() {
        if (mSupportTempNumber) {
            // showAddBtnLayout calls getResources(), which throws when the fragment is not
            // attached, hence the isAdded check.
            if (isAdded()) {
                showAddBtnLayout(mPhoneNumText.getText().toString().trim());
            }
        }
    }

    @Override
    public void refreshListViews() {
        if (mPickContactAdapter != null) {
            mPickContactAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(PickSearchPresenter.SearchKeywordEvent event) {
         // A search has started: the spinner is shown and any old empty text is hidden until a
         // result arrives.
         mProgressBar.setVisibility(View.VISIBLE);
         mEmptyTextView.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(PickSearchPresenter.SearchResultBundle result) {
        mDataSource.clear();
        mProgressBar.setVisibility(View.GONE);
        if (result.items != null && !result.items.isEmpty()) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyTextView.setVisibility(View.GONE);
            mDataSource.addAll(result.items);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.VISIBLE);
        }

        // The adapter always gets result.items, including null or empty, so rows from the previous
        // search never remain.
        mPickContactAdapter.replaceItems(result.items);
    }
}
