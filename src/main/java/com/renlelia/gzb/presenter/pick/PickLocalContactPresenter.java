/*
 * Supplies the pick list with local contacts from the SDK's local contact module, turning each
 * contact and its phone number into a PickItem.
 */
package com.renlelia.gzb.presenter.pick;

import android.content.Context;

import com.syvitec.sdk.contact.pick.PickLocalContact;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.localcontact.LocalContact;
import com.renlelia.gzb.adapter.pick.PickItem;

import java.util.ArrayList;
import java.util.List;

public class PickLocalContactPresenter extends PickPresenter {

    private static final String TAG = PickLocalContactPresenter.class.getSimpleName();

    public PickLocalContactPresenter(Context context) {
        super(context, TAG);
    }

    @Override
    List<PickItem> loadItems() {
        List<LocalContact> localContacts = GzbIMClient.getInstance().localContactModule().getLocalContacts();

        List<PickItem> items = new ArrayList<>();
        for (LocalContact localContact : localContacts) {
            String bareId = localContact.getUserId();
            // The contact's phone number is wrapped in a VcardItem, which is passed into the pick
            // payload and also read back for display.
            VcardItem vcardItem = new VcardItem(localContact.getPhoneNum(), 2);
            PickLocalContact pickContact = new PickLocalContact(bareId, localContact.getName(), vcardItem, true);
            // Local contacts have no avatar URL, so an empty string is passed and the phone number
            // is shown as the item's extra text.
            PickItem pickItem = new PickItem(pickContact, bareId, localContact.getName(), "", "0");
            pickItem.setExtraText(vcardItem.getPhoneNumber());
            items.add(pickItem);
        }
        return items;
    }
}
