/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.renlelia.gzb.server.Store.User;
import com.renlelia.gzb.server.Xml.El;

/**
 * jeorganization.D {@code <bindAuthKey><newMobile/>|<newEmail/><authCode/></bindAuthKey>}
 * (ReBindAuthPhoneActivity): the user's new mobile or e-mail, confirmed by the last code Accounts
 * sent to it. A confirmed binding becomes a vCard update, so the user's clients and colleagues
 * learn of it as of any other card change.
 */
final class PhoneBinding {
    private PhoneBinding() {
    }

    /**
     * The updateVCard request the binding amounts to, or null when it is refused: no code was
     * sent to that key, the code differs, or the key belongs to another user.
     */
    static El asVcardUpdate(Accounts accounts, Store store, User u, El req) {
        String mobile = req.childText("newMobile");
        String email = req.childText("newEmail");
        String key = empty(mobile) ? email : mobile;
        String sent = accounts == null || empty(key) ? null : accounts.lastCode(key);
        if (sent == null || !sent.equals(req.childText("authCode"))) {
            return null;
        }
        User holder = store.byKey(key);
        if (holder != null && holder != u) {
            return null;
        }
        El update = El.of("updateVCard");
        if (!empty(mobile)) {
            update.add(El.of("attr").a("id", "mobile").t(mobile));
        }
        if (!empty(email)) {
            update.add(El.of("attr").a("id", "email").t(email));
        }
        return update;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
