package com.renlelia.gzb.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.chat.ChatTestSupport;
import com.renlelia.gzb.ui.activity.DiagnosticsActivity;
import com.renlelia.gzb.ui.activity.SystemSettingActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Diagnostics: the system settings' "diagnose a problem" row runs DiagnoseAsyncTask, which
 * collects the app's logs into one archive and uploads it to the backend replacement's log folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseTest extends ChatTestCase {

    @Test
    public void diagnosisUploadsTheLogsToTheServersLogFolder() throws IOException {
        env.login("alice", "Alice@123");
        File folder = env.server.logFolder();
        File[] before = folder.listFiles();
        int existing = before == null ? 0 : before.length;
        SystemSettingActivity activity = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();

        row(activity, R.id.diagnosis_problem).performClick();

        ChatTestSupport.await("log archive uploaded", () -> {
            File[] now = folder.listFiles();
            return now != null && now.length > existing;
        });
        File newest = null;
        for (File f : folder.listFiles()) {
            if (newest == null || f.lastModified() >= newest.lastModified()) {
                newest = f;
            }
        }
        assertNotNull(newest);
        File uploaded = newest;
        ChatTestSupport.await("whole archive stored", () -> uploaded.length() > 4);
        try (InputStream in = new FileInputStream(uploaded)) {
            // the collected logs come as a zip archive
            assertEquals('P', in.read());
            assertEquals('K', in.read());
        }
    }

    /** A diagnosis whose upload finishes tells the user it succeeded. */
    @Test
    public void finishedDiagnosisUploadIsReported() {
        env.login("alice", "Alice@123");
        SystemSettingActivity activity = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();

        row(activity, R.id.diagnosis_problem).performClick();

        String success = activity.getString(R.string.diagnosis_success);
        ChatTestSupport.await("success toast", () -> success.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The log upload's progress stays up when the back key is pressed; the upload is not cancelable. */
    @Test
    public void logUploadProgressIsNotDismissedByBack() {
        env.login("alice", "Alice@123");
        DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();

        activity.findViewById(R.id.upload_logs).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.onBackPressed();
        assertTrue(progress.isShowing());
    }

    /** The settings row with that id, as laid out on screen. */
    private static View row(SystemSettingActivity activity, int id) {
        View row = ChatTestSupport.scrollToRow((RecyclerView) activity.findViewById(R.id.setting_recyclerview), r -> r.getId() == id);
        if (row != null) {
            return row;
        }
        throw new AssertionError("no settings row " + activity.getResources().getResourceEntryName(id));
    }
}
