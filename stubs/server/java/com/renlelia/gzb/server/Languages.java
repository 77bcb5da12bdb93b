/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * utils.client.getLangConfig: the language package of the data file's "langConfig" (an id, a
 * version and texts by language: zh-CN, zh-TW, en-US, each entity id to its text), offered as one
 * tar.gz holding one JSON file, in the layout the client's GzbLangModule unpacks and parses.
 */
final class Languages {

    private Languages() {
    }

    /** The langConfig list of the answer: empty when the data file has no package. */
    static JSONArray list(Store store, HttpApi http) {
        JSONArray out = new JSONArray();
        JSONObject pkg = store.langConfig;
        if (pkg == null) {
            return out;
        }
        JSONObject file = new JSONObject(true).fluentPut("version", pkg.getString("version"));
        for (String lang : new String[]{"zh-CN", "zh-TW", "en-US"}) {
            if (pkg.getJSONObject(lang) != null) {
                file.put(lang, pkg.getJSONObject(lang));
            }
        }
        String url = http.publish("lang", Orgs.tgz(pkg.getString("id") + ".json", file.toJSONString()));
        out.add(new JSONObject(true).fluentPut("id", pkg.getString("id")).fluentPut("version", pkg.getString("version"))
                .fluentPut("fileId", pkg.getString("id")).fluentPut("url", url));
        return out;
    }
}
