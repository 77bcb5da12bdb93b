package com.syvitec.sdk.contact.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.syvitec.sdk.SdkTestSupport;
import com.syvitec.sdk.dba.organization.OrgUpdateListHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Organisation files as the server sends them (see the backend's Orgs), parsed into the user's
 * database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrgFileParserTest {

    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.loggedIn();
    }

    @After
    public void tearDown() {
        SdkTestSupport.logout();
    }

    private File file(String json) throws IOException {
        File f = File.createTempFile("org", ".json", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void mainVcardNameWithApostropheIsStoredAsSent() throws IOException {
        String jid = SdkTestSupport.APP_KEY + "_oneil@" + SdkTestSupport.DOMAIN;
        MainVcardParser.getInstance(app).parse(file(
                "{\"departmentIds\":[],\"users\":[{\"u\":\"" + jid + "\",\"mV\":\"1\",\"n\":\"O'Neil\"}]}"));

        assertEquals("O'Neil", VcardHelper.getVcardByUserId(jid).getNickName());
    }

    @Test
    public void truncatedMainVcardFileIsReportedFailed() throws IOException {
        assertFalse(MainVcardParser.getInstance(app).parse(file(
                "{\"departmentIds\":[],\"users\":[{\"u\":\"bob\",\"mV\":\"1\",\"n\":\"Bob\"}")));
    }

    @Test
    public void downloadThatIsNoArchiveIsReportedFailed() throws IOException {
        assertFalse(MainVcardParser.getInstance(app).parse(file("<html>gateway timeout</html>").getPath()));
    }

    @Test
    public void truncatedDcMapFileIsReportedFailed() throws IOException {
        assertFalse(DCMapParser.getInstance(app).parse(file(
                "{\"departments\":[{\"id\":\"g1\",\"tid\":\"t1\",\"members\":[{\"u\":\"bob\",\"n\":\"Bob\",\"o\":1}]}")));
    }

    @Test
    public void truncatedDepartmentFileKeepsStoredDepartments() throws IOException {
        DepartmentParser parser = DepartmentParser.getInstance(app);
        parser.parse(file("{\"tenementId\":\"t1\",\"departments\":[{\"id\":\"g1\",\"parentId\":\"\","
                + "\"name\":\"Sales\",\"order\":1,\"memberCount\":2,\"version\":\"7\"}]}"));

        parser.parse(file("{\"tenementId\":\"t1\",\"departments\":["));

        assertEquals("7", OrgUpdateListHelper.getVersion("g1"));
    }
}
