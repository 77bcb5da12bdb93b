package com.syvitec.sdk.contact.json;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.utils.TgzUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The organisation's department-member archive as the sync downloads it, unpacked and parsed by
 * DCMapParser.
 */
@RunWith(RobolectricTestRunner.class)
public class DCMapParserTest {

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    @Test
    public void archiveCutShortIsNotReportedAsParsed() throws Exception {
        Application app = SdkTestSupport.loggedIn();
        File dir = new File(app.getCacheDir(), "dcmap");
        dir.mkdirs();
        StringBuilder json = new StringBuilder("{\"departments\":[{\"id\":\"d1\",\"tid\":\"t1\",\"members\":[");
        Random random = new Random(1);
        for (int i = 0; i < 3000; i++) {
            json.append(i == 0 ? "" : ",").append("{\"u\":\"").append(Long.toHexString(random.nextLong()))
                    .append("\",\"n\":\"user").append(i).append("\"}");
        }
        json.append("]}]}");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "dcmap.json"))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        File archive = TgzUtil.tarFile(dir, new File(app.getCacheDir(), "dcmap.tar.gz"));
        // the download stopped half way
        try (RandomAccessFile f = new RandomAccessFile(archive, "rw")) {
            f.setLength(f.length() / 2);
        }

        assertFalse(DCMapParser.getInstance(app).parse(archive.getPath()));
    }
}
