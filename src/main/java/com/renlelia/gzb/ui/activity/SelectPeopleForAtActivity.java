/*
 * Lets the user pick one chat room member to mention and hands that member back to the caller as a
 * parcelable result extra. onCreate builds the views, creates a private EventBus and registers
 * this activity on it, then passes the bus to the presenter and asks it to load the room named by
 * the request extra. The ChatRoomLoadedEvent handler groups members into titled sections off the
 * main thread and posts only the list setup back to the UI thread. Picking a row, or getting an OK
 * result from the member search screen, finishes with RESULT_OK; the toolbar's navigation button
 * finishes with RESULT_CANCELED.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.utils.ChineseHelper;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.SelectPeopleForAtListAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.model.group.Section;
import com.renlelia.gzb.presenter.SelectPeopleForAtPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectPeopleForAtActivity extends BaseActivity {
    /**
     * Used only when launching the search screen, so onActivityResult can tell that result apart
     * from any other.
     */
    private static final int REQUEST_CODE_SEARCH_CHATROOM_MEMBER = 1;

    /**
     * The request key carries the room's GzbId in and the response key carries the chosen
     * ChatRoomMember out; both are private, so callers must go through startActivityForResult and
     * getResult.
     */
    private static final String EXTRA_REQUEST_CHATROOM = "extra_request_chatroom";
    private static final String EXTRA_RESPONSE_SELECTED_MEMBER = "extra_response_selected_member";

    private SelectPeopleForAtPresenter mSelectPeopleForAtPresenter;

    /**
     * Built per instance in onCreate instead of using the shared default bus, so loaded events
     * reach only this screen; it is registered in onCreate and unregistered in onDestroy.
     */
    private EventBus mScopedEventBus;

    @Override
    protected void initViews() {
        getViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The room id is read again from the launching intent on each click, and the
                // current toolbar title is passed on for the search screen to show.
                GzbId gzbId = getIntent().getParcelableExtra(EXTRA_REQUEST_CHATROOM);
                Toolbar toolbar = (Toolbar) getViewById(R.id.toolbar);
                SearchChatRoomMemberActivity.startActivityForResult(SelectPeopleForAtActivity.this,
                        REQUEST_CODE_SEARCH_CHATROOM_MEMBER, gzbId, String.valueOf(toolbar.getTitle()));
            }
        });
    }

    @Override
    protected void initToolBar() {
        Toolbar toolbar = (Toolbar) getViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getText(R.string.select_chat_room_member));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackWithCanceledResult();
            }
        });
    }

    /**
     * The caller's onActivityResult should read the picked member with getResult using the same
     * intent it receives.
     */
    public static void startActivityForResult(Activity from, int requestCode, GzbId gzbId) {
        Intent intent = new Intent(from, SelectPeopleForAtActivity.class);
        intent.putExtra(EXTRA_REQUEST_CHATROOM, gzbId);
        from.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the member stored by setOkResult; after a cancel the intent holds no such extra, so
     * getParcelableExtra returns null.
     */
    public static ChatRoomMember getResult(Intent intent) {
        return intent.getParcelableExtra(EXTRA_RESPONSE_SELECTED_MEMBER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_people_for_at);
        initToolBar();
        initViews();

        // Registering before the presenter is created and loadChatRoom is called means an event
        // posted during loading finds this subscriber; the sticky subscription would also deliver
        // an event posted on this bus before registration.
        mScopedEventBus = EventBus.builder().build();
        mScopedEventBus.register(this);

        mSelectPeopleForAtPresenter = SelectPeopleForAtPresenter.create(this, mScopedEventBus);
        mSelectPeopleForAtPresenter.attachView(this);
        GzbId gzbId = getIntent().getParcelableExtra(EXTRA_REQUEST_CHATROOM);
        mSelectPeopleForAtPresenter.loadChatRoom(gzbId);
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
        // After this, events posted on the scoped bus no longer reach the destroyed activity; the
        // presenter is detached and dropped so it holds no view reference.
        mScopedEventBus.unregister(this);
        if (mSelectPeopleForAtPresenter != null) {
            mSelectPeopleForAtPresenter.detachView(this);
            mSelectPeopleForAtPresenter = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results act; a cancelled search leaves this screen open so the user can still
        // pick from the list.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SEARCH_CHATROOM_MEMBER:
                    ChatRoomMember selectedMember = SearchChatRoomMemberActivity.getResult(data);
                    // The member chosen in the search screen becomes this screen's result without
                    // further checks.
                    goBackWithOkResult(selectedMember);
                    break;
            }
        }
    }

    /**
     * BACKGROUND mode keeps the grouping and pinyin work off the main thread when the event is
     * posted from it; only setupList, which touches views, is handed to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true, priority = 0)
    public void onEvent(SelectPeopleForAtPresenter.ChatRoomLoadedEvent event) {
        // Stays empty when the room is null or has no members, and setupList is then still called
        // with no sections.
        final List<Section<ChatRoomMember>> groupItemDatas = new LinkedList<>();

        ChatRoom chatRoom = event.chatRoom;
        if (chatRoom != null && chatRoom.getRoomMembers() != null && !chatRoom.getRoomMembers().isEmpty()) {
            // Key for members whose short pinyin is empty or starts with something other than a
            // letter.
            Character otherKey = '#';
            Map<Character, List<ChatRoomMember>> roomMemberMap = new HashMap<>();
            // If several members have role 1, only the last one seen is kept here, and the earlier
            // ones are skipped by the continue and appear in no section.
            ChatRoomMember administrator = null;
            for (ChatRoomMember roomMember : chatRoom.getRoomMembers()) {
                // role 1 is the administrator, shown in its own section
                if (roomMember.getRole() == 1) {
                    administrator = roomMember;
                    continue;
                }

                String pinyin = ChineseHelper.hanziToShortPinyin(roomMember.getMemberName());
                if (!TextUtils.isEmpty(pinyin)) {
                    // Example: a pinyin starting with 'w' gives key 'W', while one starting with
                    // '3' gives '#'. Character.isLetter also accepts non-Latin letters, so a first
                    // character like that becomes its own section key.
                    Character firstLetter = Character.isLetter(pinyin.charAt(0))
                            ? Character.toUpperCase(pinyin.charAt(0)) : otherKey;
                    if (Character.isLetter(firstLetter) || otherKey.equals(firstLetter)) {
                        List<ChatRoomMember> chatRoomMemberList = roomMemberMap.get(firstLetter);
                        if (chatRoomMemberList == null) {
                            chatRoomMemberList = new LinkedList<>();
                            roomMemberMap.put(firstLetter, chatRoomMemberList);
                        }
                        chatRoomMemberList.add(roomMember);
                    }
                } else {
                    // TextUtils.isEmpty covers both null and empty, so either result from
                    // hanziToShortPinyin puts the member under '#'.
                    List<ChatRoomMember> chatRoomMemberList = roomMemberMap.get(otherKey);
                    if (chatRoomMemberList == null) {
                        chatRoomMemberList = new LinkedList<>();
                        roomMemberMap.put(otherKey, chatRoomMemberList);
                    }
                    chatRoomMemberList.add(roomMember);
                }
            }

            // HashMap keeps no order, so entries are sorted by char code; '#' (35) is below 'A'
            // (65), so the '#' section comes before the letter sections, and non-Latin letter keys
            // come after 'Z'.
            List<Map.Entry<Character, List<ChatRoomMember>>> entryList = new ArrayList<>(roomMemberMap.entrySet());
            Collections.sort(entryList, new Comparator<Map.Entry<Character, List<ChatRoomMember>>>() {
                @Override
                public int compare(Map.Entry<Character, List<ChatRoomMember>> lhs, Map.Entry<Character, List<ChatRoomMember>> rhs) {
                    // Only the sections are sorted; members inside a section stay in the order
                    // getRoomMembers returned them.
                    return lhs.getKey() < rhs.getKey() ? -1 : (lhs.getKey() > rhs.getKey() ? 1 : 0);
                }
            });

            for (Map.Entry<Character, List<ChatRoomMember>> entry : entryList) {
                groupItemDatas.add(new Section<>(String.valueOf(entry.getKey()), entry.getValue()));
            }

            // Inserted at index 0 after the letter sections are added, so it sits above all of
            // them.
            if (administrator != null) {
                groupItemDatas.add(0, new Section<>(getResources().getText(R.string.administrator),
                        Collections.singletonList(administrator)));
            }

            // Inserted at index 0 last, so the final order is this all-member row, then the
            // administrator, then '#', then A to Z. The row is a synthetic member with id "all" of
            // type PRIVATE, and selecting it returns that member like any other. Its section title
            // also uses the administrator string resource.
            ChatRoomMember allMember = new ChatRoomMember(new GzbId("all", GzbIdType.PRIVATE));
            allMember.setMemberName(String.valueOf(getResources().getText(R.string.all_member)));
            groupItemDatas.add(0, new Section<>(getResources().getText(R.string.administrator),
                            Collections.singletonList(allMember)));
        }

        // The sections are built on the background thread, but RecyclerView setup must run on the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupList(groupItemDatas);
            }
        });
    }

    /**
     * Creates a new layout manager and adapter on each call, so a second loaded event replaces the
     * list instead of adding to it.
     */
    private void setupList(List<Section<ChatRoomMember>> groups) {
        RecyclerView recyclerView = (RecyclerView) getViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);

        // Tapping any row, including the all-member row, finishes the screen at once with that
        // member.
        SelectPeopleForAtListAdapter adapter = new SelectPeopleForAtListAdapter(new SelectPeopleForAtListAdapter.IOnItemSelectedListener() {
            @Override
            public void onItemSelected(ChatRoomMember roomMember) {
                goBackWithOkResult(roomMember);
            }
        });
        adapter.setGroups(groups);
        recyclerView.setAdapter(adapter);
    }

    /**
     * setResult has to run before finish for the caller to receive the member.
     */
    private void goBackWithOkResult(ChatRoomMember selectedMember) {
        setOkResult(selectedMember);
        finish();
    }

    private void setOkResult(ChatRoomMember selectedMember) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESPONSE_SELECTED_MEMBER, selectedMember);
        setResult(RESULT_OK, intent);
    }

    private void goBackWithCanceledResult() {
        setCanceledResult();
        finish();
    }

    private void setCanceledResult() {
        // An empty intent rather than null gives the caller non-null data, and getResult on it
        // returns null.
        setResult(RESULT_CANCELED, new Intent());
    }
}
