package com.renlelia.gzb.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.dba.chatroom.ChatRoomTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.ChatRoomListAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.utils.operation.StartActivityUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chat rooms of one company ("tid"), or the user's own chat rooms when the tid is empty. The list
 * is read again whenever the chat room table changes; a tap opens the room's chat.
 */
public class ChatRoomActivity extends BaseActivity implements ForceLoadContentObserver.IObserver {

    public static final String EXTRA_TID = "tid";
    public static final String EXTRA_TITLE = "extra_title";

    private String mTid = "";

    private RecyclerView mChatRoomList;
    private RelativeLayout mEmptyLayout;
    private ChatRoomListAdapter mAdapter;
    private ForceLoadContentObserver mObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        String tid = getIntent().getStringExtra(EXTRA_TID);
        mTid = tid == null ? "" : tid;
        initToolBar();
        initViews();

        List<Uri> uris = new ArrayList<>(1);
        uris.add(ChatRoomTable.CONTENT_URI);
        mObserver = new ForceLoadContentObserver(getApplicationContext(), this, uris);
        mObserver.registerObserver();
        loadChatRooms();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mObserver != null) {
            mObserver.unregisterObserver();
        }
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(toolBar);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (TextUtils.isEmpty(title)) {
            toolBar.setTitle(R.string.my_chat_room);
        } else {
            toolBar.setTitle(title);
        }
        toolBar.setRightLayoutVisibility(View.GONE);
        toolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        mEmptyLayout = (RelativeLayout) getViewById(R.id.empty_layout);
        TextView emptyText = (TextView) getViewById(R.id.empty_textView);
        emptyText.setText(getString(R.string.no_chat_room));
        mChatRoomList = (RecyclerView) getViewById(R.id.chat_room_list);
        mChatRoomList.setLayoutManager(new LinearLayoutManager(this));
        mChatRoomList.setHasFixedSize(true);
        mChatRoomList.setItemAnimator(null);
        mAdapter = new ChatRoomListAdapter(this);
        mAdapter.setOnItemClickListener(new ChatRoomListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, int position, long id) {
                List<ChatRoom> rooms = mAdapter.getChatRooms();
                if (rooms != null && position >= 0 && position < rooms.size()) {
                    StartActivityUtils.startChatActivity(rooms.get(position).getChatRoomId(), ChatRoomActivity.this);
                }
            }
        });
        mChatRoomList.setAdapter(mAdapter);
    }

    /**
     * Reads the rooms off the main thread and shows them.
     */
    private void loadChatRooms() {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                List<ChatRoom> rooms = GzbIMClient.getInstance().chatRoomModule().getChatRoomListByTid(mTid);
                final List<ChatRoom> result = rooms == null ? Collections.<ChatRoom>emptyList() : rooms;
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter clears the list it held before, so it gets its own copy.
                        mAdapter.replaceChatRooms(new ArrayList<>(result));
                        mEmptyLayout.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        loadChatRooms();
    }
}
