/*
 * Supplies the pick list with the interactive public accounts known to the SDK, one PickItem per
 * account.
 */
package com.renlelia.gzb.presenter.pick;

import android.content.Context;

import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.adapter.pick.PickItem;

import java.util.ArrayList;
import java.util.List;

public class PickPublicAccountPresenter extends PickPresenter {

    private static final String TAG = PickPublicAccountPresenter.class.getSimpleName();

    public PickPublicAccountPresenter(Context context) {
        super(context, TAG);
    }

    @Override
    List<PickItem> loadItems() {
        List<PickItem> items = new ArrayList<>();
        List<PublicAccount> publicAccountList = GzbIMClient.getInstance().publicAccountModule().getPublicAccountList();
        // A null or empty account list yields an empty item list instead of failing.
        if (!CollectionUtils.isEmpty(publicAccountList)) {
            for (PublicAccount publicAccount : publicAccountList) {
                // Accounts that are not interactive are skipped entirely.
                if (publicAccount.isInteractive()) {
                    // The account's JID id, name and icon URL go into both the PickPublicAccount
                    // payload and the item's display fields.
                    PickPublicAccount pickAccount = new PickPublicAccount(publicAccount.getJid().getId(),
                            publicAccount.getName(), publicAccount.getIconUrl(), true);
                    items.add(new PickItem(pickAccount, publicAccount.getJid().getId(),
                            publicAccount.getName(), publicAccount.getIconUrl(), "0"));

                }
            }
        }
        return items;
    }
}
