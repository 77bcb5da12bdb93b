package com.renlelia.gzb.directory;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

import org.robolectric.Shadows;

/** Finding and tapping shown views by their text or id, for the directory screens' tests. */
final class DirectoryViews {

    private DirectoryViews() {
    }

    /** Clicks the shown view with that text (a dialog's button, a bottom bar's item). */
    static void click(View root, String text) {
        View v = find(root, text);
        assertTrue("no view " + text, v != null);
        // the click goes to the view or to the item layout holding it
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown TextView under v with that text, or null. */
    static View find(View v, String text) {
        return first(v, t -> t instanceof TextView && t.isShown() && text.contentEquals(((TextView) t).getText()));
    }

    /** The first shown view under v with that id, or null. */
    static View findId(View v, int id) {
        return first(v, t -> t.getId() == id && t.isShown());
    }

    private static View first(View v, Predicate<View> match) {
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), match);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
