/*
 * Supplies the pick list with the user's top contact chat rooms, building one PickItem per room
 * when PickPresenter runs loadItems on its worker thread.
 */
package com.renlelia.gzb.presenter.pick;

import android.content.Context;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.contact.pick.PickChatRoom;
import com.syvitec.sdk.im.GzbIMClient;
import com.renlelia.gzb.adapter.pick.PickItem;

import java.util.ArrayList;
import java.util.List;

public class PickChatRoomPresenter extends PickPresenter {

    private static final String TAG = PickChatRoomPresenter.class.getSimpleName();

    public PickChatRoomPresenter(Context context) {
        super(context, TAG);
    }

    @Override
    List<PickItem> loadItems() {
        List<ChatRoom> chatRoomList = GzbIMClient.getInstance().chatRoomModule().getTopContactChatRoomList();
        List<PickItem> items = new ArrayList<>();
        for (ChatRoom chatRoom : chatRoomList) {
            // The room id and subject are used both for the PickChatRoom payload and for the
            // item's id and display name.
            PickItem item = new PickItem(new PickChatRoom(chatRoom.getChatRoomId().getId(),
                    chatRoom.getSubject(), true),
                    chatRoom.getChatRoomId().getId(), chatRoom.getSubject(), chatRoom.getAvatarUrl(), "0");
            // The item's verified flag copies the room's certified state.
            item.setVerified(chatRoom.isCertified());
            items.add(item);
        }
        return items;
    }
}
