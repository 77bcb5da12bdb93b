/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Xml.El;

/**
 * The personal vCard fields' metadata from the data file's "vcardMetas" (one object per field: its
 * id and the properties showMode, category, editable, required): getVCardMetas lists them as items,
 * getVCard with withMeta puts them on the card's fields as attributes, and a required field sent
 * blank in updateVCard is refused.
 */
final class VcardMetas {
    private VcardMetas() {
    }

    /** {@code <item id=><prop name=>value</prop>...</item>} per field. */
    static void items(Store store, El out) {
        for (JSONObject m : store.vcardMetas) {
            El item = El.of("item").a("id", m.getString("id"));
            for (String k : m.keySet()) {
                if (!k.equals("id")) {
                    item.add(El.of("prop").a("name", k).t(m.getString(k)));
                }
            }
            out.add(item);
        }
    }

    /** The card's fields with their metadata as attributes (withMeta="true"). */
    static El withMeta(Store store, El user) {
        for (El f : user.child("vCard").children()) {
            for (JSONObject m : store.vcardMetas) {
                for (String k : m.keySet()) {
                    if (!k.equals("id") && f.name.equals(m.getString("id"))) {
                        f.a(k, m.getString(k));
                    }
                }
            }
        }
        return user;
    }

    /** True when the field is required and the value blank. */
    static boolean refused(Store store, String id, String value) {
        for (JSONObject m : store.vcardMetas) {
            if (id.equals(m.getString("id")) && "true".equals(m.getString("required"))
                    && (value == null || value.trim().isEmpty())) {
                return true;
            }
        }
        return false;
    }
}
