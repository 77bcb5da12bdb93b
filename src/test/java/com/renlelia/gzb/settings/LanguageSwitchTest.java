package com.renlelia.gzb.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.LanguageSwitchActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.preference.SharePreHelper;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Language job: LanguageSwitchActivity with its LanguageSwitchListFragment. Tapping a row stores
 * the language, reopens the main screen, and a screen opened afterwards reads its strings in it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageSwitchTest {

    @Test
    public void choosingLanguageChangesStoredLanguageAndScreens() {
        SdkTestSupport.loggedIn();

        LanguageSwitchActivity first = open();
        // Nothing stored yet: simplified Chinese.
        assertEquals("语言", first.getString(R.string.language));

        tapRow(first, 2); // English
        assertEquals(Locale.US, SharePreHelper.getLanguageFromPreference(RuntimeEnvironment.getApplication()));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        LanguageSwitchActivity second = open();
        assertEquals("Language", second.getString(R.string.language));

        tapRow(second, 1); // traditional Chinese
        assertEquals(Locale.TRADITIONAL_CHINESE,
                SharePreHelper.getLanguageFromPreference(RuntimeEnvironment.getApplication()));
        assertEquals("語言", open().getString(R.string.language));
    }

    private static LanguageSwitchActivity open() {
        LanguageSwitchActivity activity = Robolectric.buildActivity(LanguageSwitchActivity.class)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tapRow(LanguageSwitchActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ryv_language_list);
        View row = ChatTestSupport.scrollToRow(list, position);
        assertNotNull("row " + position, row);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
