package com.renlelia.gzb.media;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.LocalMediaAdapter;
import com.renlelia.gzb.model.LocalVideo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The picker's grid of pictures and videos, as LocalMediaAdapter fills it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalMediaGridTest {

    /** With the camera tile first, a video is shown in a video cell with its length. */
    @Test
    public void videoIsShownBesideTheCameraTile() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalMediaAdapter adapter = new LocalMediaAdapter(activity, true);
        List<LocalVideo> videos = new ArrayList<>();
        videos.add(new LocalVideo("/sdcard/DCIM/clip.mp4", "clip.mp4", 1000L, 5000L));
        adapter.setVideos(videos);

        View cell = adapter.getView(1, null, new GridView(activity));

        assertEquals("00:05", ((TextView) cell.findViewById(R.id.duration)).getText().toString());
    }
}
