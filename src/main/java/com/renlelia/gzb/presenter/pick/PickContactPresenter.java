/*
 * Supplies the pick list with the user's friends from the local friend table, one PickItem per
 * vcard, loaded on PickPresenter's worker thread.
 */
package com.renlelia.gzb.presenter.pick;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.friends.FriendHelper;
import com.renlelia.gzb.adapter.pick.PickItem;

import java.util.ArrayList;
import java.util.List;

public class PickContactPresenter extends PickPresenter {
    private static final String TAG = PickContactPresenter.class.getSimpleName();

    public PickContactPresenter(Context context) {
        super(context, TAG);
    }

    @WorkerThread
    @Override
    List<PickItem> loadItems() {
        List<PickItem> items = new ArrayList<>();
        List<Vcard> vcards = FriendHelper.getFriends();
        for (Vcard vcard : vcards) {
            String bareId = vcard.getUserId();
            // The payload carries the work cell number, while the bare user id serves as both the
            // pick id and the item id.
            PickContact pickContact = new PickContact(bareId, vcard.getWorkCell(), true);
            // The vcard's nickname, avatar URL and sex fill the display fields of the item.
            items.add(new PickItem(pickContact, bareId, vcard.getNickName(), vcard.getAvatarUrl(), vcard.getSex()));
        }
        return items;
    }
}
