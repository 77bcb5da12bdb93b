package com.renlelia.gzb.groupchat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renlelia.gzb.adapter.pick.VcardListAdapter;
import com.renlelia.gzb.listener.IPickOrgContactListener;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.contact.pick.PickList;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.im.GzbIMClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A department's contacts in the member picker (pick's VcardListAdapter), picked several at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PickContactRowTest {

    private static Vcard vcard(String user) {
        Vcard vcard = new Vcard(user + "@" + SdkTestSupport.DOMAIN);
        vcard.setNickName(user);
        return vcard;
    }

    /** A row tapped to pick bob, scrolled away and shown again for carol, leaves bob picked. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void pickStaysWhenItsRowShowsAnotherContact() {
        SdkTestSupport.loggedIn();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IPickOrgContactListener org = (IPickOrgContactListener) Proxy.newProxyInstance(
                    IPickOrgContactListener.class.getClassLoader(), new Class<?>[]{IPickOrgContactListener.class},
                    (proxy, method, args) -> null);
            List<Vcard> vcards = new ArrayList<>();
            vcards.add(vcard("bob"));
            vcards.add(vcard("carol"));
            VcardListAdapter adapter = new VcardListAdapter(activity, org, vcards, 2, Integer.MAX_VALUE);
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity));
            RecyclerView.Adapter rows = adapter;
            RecyclerView.ViewHolder holder = rows.createViewHolder(list, rows.getItemViewType(0));
            rows.bindViewHolder(holder, 0);
            PickList picked = GzbIMClient.getInstance().contactModule().getPickList();
            String bob = vcards.get(0).getUserId();

            holder.itemView.performClick();
            assertNotNull("bob picked", picked.getEntryById(bob));
            rows.bindViewHolder(holder, 1);

            assertNotNull("bob still picked", picked.getEntryById(bob));
            assertNull(picked.getEntryById(vcards.get(1).getUserId()));
        } finally {
            SdkTestSupport.logout();
        }
    }
}
