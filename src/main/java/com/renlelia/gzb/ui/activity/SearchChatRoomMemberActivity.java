/*
 * Lets the user search the members of one chat room and pick one. startActivityForResult passes
 * the room's GzbId and an optional title. onCreate builds a screen-scoped EventBus, registers
 * itself on it, and has a SearchChatRoomPresenter load the room. Every edit runs a search, and the
 * sticky ChatRoomSearchResultEvent refills the list and toggles the empty text. A tapped member
 * goes either to a statically registered IMemberSelectedListener or back to the caller as
 * RESULT_OK, which getResult reads. Back, the cancel button and toolbar navigation all finish with
 * RESULT_CANCELED.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.gzbId.GzbId;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.search.SearchResultAdapter;
import com.renlelia.gzb.adapter.search.SearchViewHolder;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.SearchChatRoomPresenter;
import com.renlelia.gzb.view.GzbClearEditText;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 搜索群成员
 */
public class SearchChatRoomMemberActivity extends BaseActivity {

    private static final String EXTRA_REQUEST_CHATROOM = "extra_request_chatroom";
    private static final String EXTRA_RESPONSE_SELECTED_MEMBER = "extra_response_selected_member";
    private static final String EXTRA_TOOLBAR_TITLE = "extra_toolbar_title";

    /**
     * Receives the tapped member, the context kept at registration and this screen. When a
     * listener handles the tap, the screen does not finish by itself.
     */
    interface IMemberSelectedListener {
        void onMemberSelected(Context context, Activity activity, ChatRoomMember selectedMember);
    }

    /**
     * Assigned in initViews; setupList and onEvent both depend on it being set.
     */
    RecyclerView mResultListView;
    private String mToolbarTitle;

    private SearchChatRoomPresenter mSearchChatRoomPresenter;
    private EventBus mScopedEventBus;

    /**
     * A weak reference stops the static field from keeping the registering context alive. get()
     * can return null after garbage collection, and always returns null after
     * startActivityForResult registers null.
     */
    private static WeakReference<Context> mContextRef;
    /**
     * Cleared each time the screen is started, so only a caller that registers after starting it
     * handles its item clicks; otherwise a click returns the OK result.
     */
    private static IMemberSelectedListener sMemberSelectedListener;

    /**
     * Both statics are replaced together, so passing nulls clears any earlier registration.
     */
    public static void registerMemberSelectedListener(Context context,
                                                      IMemberSelectedListener listener) {
        mContextRef = new WeakReference<>(context);
        sMemberSelectedListener = listener;
    }

    @Override
    protected void initViews() {
        // Asks for the soft keyboard to be shown when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ((GzbClearEditText) getViewById(R.id.search_edit))
                .addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit searches at once with the Editable as is: no trimming and no
                        // minimum length.
                        mSearchChatRoomPresenter.search(s);
                    }
                });
        ((TextView) getViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackWithCanceledResult();
            }
        });

        mResultListView = (RecyclerView) getViewById(android.R.id.list);
    }

    @Override
    protected void initToolBar() {
        Toolbar toolbar = (Toolbar) getViewById(R.id.toolbar);
        // A null title falls back to the room_members string; a non-null empty title is still used
        // as given.
        if (mToolbarTitle != null) {
            toolbar.setTitle(mToolbarTitle);
        } else {
            toolbar.setTitle(getResources().getText(R.string.room_members));
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackWithCanceledResult();
            }
        });
    }

    /**
     * Opens with no transition animation. The room id and title travel as extras that onCreate
     * reads.
     */
    public static void startActivityForResult(Activity fromActivity, int requestCode, GzbId chatRoomGzbId, String title) {
        registerMemberSelectedListener(null, null);
        Intent intent = new Intent(fromActivity, SearchChatRoomMemberActivity.class);
        intent.putExtra(EXTRA_REQUEST_CHATROOM, chatRoomGzbId);
        intent.putExtra(EXTRA_TOOLBAR_TITLE, title);
        fromActivity.startActivityForResult(intent, requestCode);
        fromActivity.overridePendingTransition(0, 0);
    }

    /**
     * Returns null when the screen was cancelled, since the cancelled result carries an empty
     * intent.
     */
    public static ChatRoomMember getResult(Intent intent) {
        return (ChatRoomMember) intent.getParcelableExtra(EXTRA_RESPONSE_SELECTED_MEMBER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_chatroom_member);

        mToolbarTitle = getIntent().getStringExtra(EXTRA_TOOLBAR_TITLE);
        final GzbId chatRoomGzbId = (GzbId) getIntent().getParcelableExtra(EXTRA_REQUEST_CHATROOM);

        // mToolbarTitle must be read before initToolBar uses it, and initViews must run before
        // setupList because it assigns mResultListView.
        initToolBar();
        initViews();

        mScopedEventBus = EventBus.builder().build();
        // The screen registers before the presenter is created and starts loading, so any event
        // the presenter posts from then on reaches onEvent.
        mScopedEventBus.register(this);

        mSearchChatRoomPresenter = SearchChatRoomPresenter.create(this, mScopedEventBus);
        mSearchChatRoomPresenter.attachView(this);
        mSearchChatRoomPresenter.loadChatRoom(chatRoomGzbId);

        setupList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering and detaching here end event delivery and presenter updates. The presenter
        // is nulled so it is not detached twice.
        mScopedEventBus.unregister(this);

        if (mSearchChatRoomPresenter != null) {
            mSearchChatRoomPresenter.detachView(this);
            mSearchChatRoomPresenter = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key code, so no key reaches the default handling. Only BACK does
        // anything, finishing with RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackWithCanceledResult();
        }
        return true;
    }

    /**
     * A sticky subscription on the main thread: a result posted before registration is still
     * delivered, and the adapter is updated on the UI thread. The results are copied into a new
     * LinkedList before the adapter gets them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(SearchChatRoomPresenter.ChatRoomSearchResultEvent event) {
        ((SearchResultAdapter)mResultListView.getAdapter()).setItems(new LinkedList(event.results));

        TextView emptyView = (TextView) getViewById(android.R.id.empty);
        // Null or empty results show the "no results" tip; any result hides it.
        if (event.results != null && event.results.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText(getResources().getText(R.string.tip_search_empty_upshot));
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fixed size and no item animator, so refilled results swap in without animation.
     */
    private void setupList() {
        LinearLayoutManager manager = new LinearLayoutManager(mResultListView.getContext());
        mResultListView.setLayoutManager(manager);
        mResultListView.setHasFixedSize(true);
        mResultListView.setItemAnimator(null);

        SearchResultAdapter adapter = new SearchResultAdapter();
        adapter.setItemClickListener(new SearchViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(SearchViewHolder vh, Object itemData) {
                // With a listener registered, the tap is handed off and the screen stays open.
                // Without one, the member is returned as RESULT_OK and the screen finishes.
                if (sMemberSelectedListener != null) {
                    sMemberSelectedListener.onMemberSelected(mContextRef.get(), SearchChatRoomMemberActivity.this, (ChatRoomMember) itemData);
                } else {
                    goBackWithOkResult((ChatRoomMember)itemData);
                }
            }
        });
        mResultListView.setAdapter(adapter);
    }

    private void goBackWithOkResult(ChatRoomMember selectedMember) {
        setOkResult(selectedMember);
        finish();
    }

    private void setOkResult(ChatRoomMember selectedMember) {
        final Intent data = new Intent();
        data.putExtra(EXTRA_RESPONSE_SELECTED_MEMBER, selectedMember);
        setResult(Activity.RESULT_OK, data);
    }

    /**
     * The result is set before finish so the caller receives it. overridePendingTransition(0, 0)
     * after finish removes the exit animation, matching the entry.
     */
    private void goBackWithCanceledResult() {
        setCanceledResult();
        finish();
        overridePendingTransition(0, 0);
    }

    private void setCanceledResult() {
        setResult(Activity.RESULT_CANCELED, new Intent());
    }
}
