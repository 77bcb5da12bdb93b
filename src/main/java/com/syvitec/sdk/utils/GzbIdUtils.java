/*
 * Converts between plain user ids, SIP accounts and XMPP JIDs for the IM client. The JID builders
 * choose a domain from the id or conversation type, prefixing the client's domain with
 * jeconference, jepublic, jeapp or jevisitor, and for private users put the SDK app key plus an
 * underscore in front of the id. parseIdType reads the type back from a domain, while
 * generateUserId and parseSipAcc strip the app key prefix again. Domain and app key are read from
 * GzbIMClient and GzbSdk on each call, so results follow their current values.
 */
package com.syvitec.sdk.utils;

import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.jxmpp.util.XmppStringUtils;

public class GzbIdUtils {

    public static GzbIdType parseIdType(String id) {
        GzbIdType idType = GzbIdType.NONE;
        // Empty ids and anything that is not a bare JID (local part and domain, no resource) are
        // typed NONE.
        if (TextUtils.isEmpty(id) || !XmppStringUtils.isBareJid(id)) {
            return idType;
        }

        String domain = XmppStringUtils.parseDomain(id);
        if (domain.equals(GzbIMClient.getInstance().getDomain())) {
            idType = GzbIdType.PRIVATE;
        } else if (domain.contains("jepublic")) {
            idType = GzbIdType.PUBLIC;
        } else if (domain.contains("jeapp")) {
            idType = GzbIdType.WEB_APP;
        } else if (domain.contains("jeconference")) {
            idType = GzbIdType.CHATROOM;
        } else if (domain.contains("jevisitor")) {
            idType = GzbIdType.VISITOR;
        } else {
            idType = GzbIdType.PRIVATE;
        }
        return idType;

    }

    public static String generateJid(String id, GzbIdType type) {
        if (TextUtils.isEmpty(id) || type == GzbIdType.NONE) {
            return id;
        }

        String domain = GzbIMClient.getInstance().getDomain();

        if (type == GzbIdType.CHATROOM) {
            domain = "jeconference." + GzbIMClient.getInstance().getDomain();
        } else if (type == GzbIdType.PUBLIC) {
            domain = "jepublic." + GzbIMClient.getInstance().getDomain();
        } else if (type == GzbIdType.WEB_APP) {
            domain = "jeapp." + GzbIMClient.getInstance().getDomain();
        } else if (type == GzbIdType.VISITOR) {
            domain = "jevisitor." + GzbIMClient.getInstance().getDomain();
        }

        // A full JID loses its resource; an id without a domain is completed with the domain
        // chosen above, while an id that is already a bare JID keeps its own domain.
        if (XmppStringUtils.isFullJID(id)) {
            id = XmppStringUtils.parseBareJid(id);
        } else if (!XmppStringUtils.isBareJid(id)) {
            id = XmppStringUtils.completeJidFrom(id, domain);
        }

        if (type == GzbIdType.PRIVATE) {
            // 私有用户，判断是否需要带appkey前缀
            if (!TextUtils.isEmpty(GzbSdk.getGzbAppKey())
                    && !id.contains(GzbSdk.getGzbAppKey() + "_")) {
                id = GzbSdk.getGzbAppKey() + "_" + id;
            }
        }

        return id;
    }


    public static String generateUserId(String id) {
        if (TextUtils.isEmpty(id)) {
            return id;
        }

        if (!TextUtils.isEmpty(GzbSdk.getGzbAppKey())) {
            // replace removes every occurrence of the prefix, then only the local part is kept, so
            // K_alice@d becomes alice; with no app key only the domain is dropped.
            id = id.replace(GzbSdk.getGzbAppKey() + "_", "");
        }

        if (id.contains("@")) {
            id = XmppStringUtils.parseLocalpart(id);
        }

        return id;
    }

    /**
     * Works like generateJid but takes a conversation type and has no step that strips a resource;
     * only ids that are not bare JIDs get the chosen domain.
     */
    public static String generateUserJid(String id, GzbConversationType type) {
        if (TextUtils.isEmpty(id)) {
            return id;
        }

        String domain = GzbIMClient.getInstance().getDomain();

        if (type == GzbConversationType.CHATROOM) {
            domain = "jeconference." + GzbIMClient.getInstance().getDomain();
        } else if (type == GzbConversationType.PUBLIC) {
            domain = "jepublic." + GzbIMClient.getInstance().getDomain();
        } else if (type == GzbConversationType.WEB_APP) {
            domain = "jeapp." + GzbIMClient.getInstance().getDomain();
        } else if (type == GzbConversationType.VISITOR) {
            domain = "jevisitor." + GzbIMClient.getInstance().getDomain();
        }

        if (!(XmppStringUtils.isBareJid(id))) {
            id = XmppStringUtils.completeJidFrom(id, domain);
        }

        if (type == GzbConversationType.PRIVATE) {
            // 私有用户，判断是否需要带appkey前缀
            if (!TextUtils.isEmpty(GzbSdk.getGzbAppKey())
                    && !id.contains(GzbSdk.getGzbAppKey() + "_")) {
                id = GzbSdk.getGzbAppKey() + "_" + id;
            }
        }

        return id;
    }

    public static List<String> generateUserJidList(List<String> idList, GzbConversationType type) {
        // When CollectionUtils reports the list empty, the input list itself is returned;
        // otherwise a new list holds one JID per id, in order.
        if (CollectionUtils.isEmpty(idList)) {
            return idList;
        }

        List<String> jidList = new ArrayList<>();
        for (String id : idList) {
            jidList.add(generateUserJid(id, type));
        }
        return jidList;
    }

    public static List<String> generateUserJidList(List<GzbId> ids) {
        List<String> jids = new ArrayList<>();
        for (GzbId id : ids) {
            // Each GzbId is turned into a JID string by GzbJid.getJid, keeping the input order.
            jids.add(GzbJid.getJid(id));
        }
        return jids;
    }

    public static List<GzbId> generateGzbIdList(List<String> jids) {
        List<GzbId> ids = new ArrayList<>(jids.size());
        for (String jid : jids) {
            ids.add(new GzbId(jid));
        }
        return ids;
    }

    public static String generateFullSipAcc(String sipAcc) {
        if (TextUtils.isEmpty(sipAcc) || TextUtils.isEmpty(GzbSdk.getGzbAppKey())) {
            return sipAcc;
        }

        // Adds the app key prefix unless it already appears anywhere in the account, e.g. 1001
        // becomes K_1001; with no app key the account is unchanged.
        if (!sipAcc.contains(GzbSdk.getGzbAppKey() + "_")) {
            sipAcc = GzbSdk.getGzbAppKey() + "_" + sipAcc;
        }

        return sipAcc;
    }

    public static String parseSipAcc(String sipAcc) {
        if (TextUtils.isEmpty(sipAcc) || TextUtils.isEmpty(GzbSdk.getGzbAppKey())) {
            return sipAcc;
        }

        // Reverses generateFullSipAcc: every occurrence of the prefix is removed, so K_1001
        // becomes 1001.
        if (sipAcc.contains(GzbSdk.getGzbAppKey() + "_")) {
            sipAcc = sipAcc.replace(GzbSdk.getGzbAppKey() + "_", "");
        }

        return sipAcc;
    }
}
