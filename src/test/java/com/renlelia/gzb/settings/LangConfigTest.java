package com.renlelia.gzb.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.text.TextUtils;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.EditMyProfileActivity;
import com.renlelia.gzb.ui.activity.LanguageSwitchActivity;
import com.syvitec.sdk.im.GzbIMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's language package: the login pulls getLangConfig from the backend replacement,
 * downloads, unpacks and stores its texts; the labels the screens take from it (here the profile's
 * "mobile" label) follow the language chosen on LanguageSwitchActivity once a screen opens after it.
 */
@RunWith(RobolectricTestRunner.class)
public class LangConfigTest extends ChatTestCase {

    @Test
    public void serverLabelsArriveAndFollowTheChosenLanguage() {
        env.login("alice", "Alice@123");
        ChatTestSupport.await("language package stored", () -> !TextUtils.isEmpty(mobileLabel()));

        choose(1); // traditional Chinese
        openProfile();
        assertEquals("手機", mobileLabel());
        choose(2); // English
        openProfile();
        assertEquals("Mobile phone", mobileLabel());
    }

    /** Taps a row of the language screen, as LanguageSwitchTest does. */
    private static void choose(int row) {
        LanguageSwitchActivity activity = Robolectric.buildActivity(LanguageSwitchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ryv_language_list);
        View shown = ChatTestSupport.scrollToRow(list, row);
        assertNotNull("row " + row, shown);
        shown.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that shows these labels, opened after the switch as the person goes on. */
    private void openProfile() {
        Robolectric.buildActivity(EditMyProfileActivity.class, new Intent(env.app, EditMyProfileActivity.class)
                .putExtra("user_id", GzbIMClient.getInstance().getCurrentUserId())).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The name card's "mobile" label, as the profile screen takes it from the language package. */
    private String mobileLabel() {
        return GzbIMClient.getInstance().langModule().getLanguageConfig("vcard.personal.mobile").getMatchedLangValue(env.app);
    }
}
