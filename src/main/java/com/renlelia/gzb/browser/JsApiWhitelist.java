/*
 * Holds a fixed set of exact method names in a static list, filled once when the class is first
 * initialised.
 */
package com.renlelia.gzb.browser;

import java.util.ArrayList;
import java.util.List;

public class JsApiWhitelist {

    /**
     * Public and mutable: it holds exactly the names added below until some code changes it, and a
     * lookup such as contains compares whole names case-sensitively.
     */
    public static final List<String> apiWhitelist = new ArrayList<>();

    static {
        // Entries are plain names with no arguments or prefixes, so openUrl matches only openUrl,
        // not OpenUrl or openUrl2.
        apiWhitelist.add("makeCallToNumber");
        apiWhitelist.add("sendSmsToNumber");
        apiWhitelist.add("openCamera");
        apiWhitelist.add("openAlbum");
        apiWhitelist.add("openVideo");
        apiWhitelist.add("openFile");
        apiWhitelist.add("exitWebApp");
        apiWhitelist.add("showBar");
        apiWhitelist.add("setBarColor");
        apiWhitelist.add("setWebTitle");
        apiWhitelist.add("mainbar");
        apiWhitelist.add("mainbarRe");
        apiWhitelist.add("openContact");
        apiWhitelist.add("openContactItem");
        apiWhitelist.add("openDate");
        apiWhitelist.add("openUrl");
        apiWhitelist.add("openMail");
        apiWhitelist.add("openDialog");
        apiWhitelist.add("setGps");
        apiWhitelist.add("getLocation");
        apiWhitelist.add("apiList");
        apiWhitelist.add("webLog");
        apiWhitelist.add("setBar");
        apiWhitelist.add("scanQRCode");
        apiWhitelist.add("openDialog");
        apiWhitelist.add("openWebApp");
        apiWhitelist.add("shareTo");
        apiWhitelist.add("chooseImg");
        apiWhitelist.add("selectSession");
        apiWhitelist.add("getLanguage");
        apiWhitelist.add("setNativeMenuItem");
        apiWhitelist.add("removeMenuItem");
        apiWhitelist.add("addMenuItem");
        apiWhitelist.add("previewImg");
        apiWhitelist.add("geoNavigate");
        apiWhitelist.add("rpc");
    }
}
