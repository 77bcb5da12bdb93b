package com.renlelia.gzb.directory;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.renlelia.gzb.adapter.LocalContactAdapter;
import com.renlelia.gzb.view.Pair2;
import com.syvitec.sdk.localcontact.LocalContact;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone's contacts in LocalContactActivity's list, grouped into sections by LocalContactAdapter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalContactListTest {

    /** Contacts with no section letter are listed together as one section. */
    @Test
    public void untaggedContactsAreListed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Pair2> items = new ArrayList<>();
        items.add(new Pair2(new LocalContact(), null));
        items.add(new Pair2(new LocalContact(), null));
        LocalContactAdapter adapter = new LocalContactAdapter(activity);

        adapter.setItems(items);

        assertEquals(2, adapter.getItemCount());
    }

    /** A contact's xmpp address names its JID once. */
    @Test
    public void contactUriNamesTheJidOnce() {
        LocalContact contact = new LocalContact("gzb_alice@example.com", "Alice");

        assertEquals("xmpp:gzb_alice@example.com/mobile", contact.toUri("mobile").toString());
    }
}
