/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Store.Archive;
import com.renlelia.gzb.server.Store.Department;
import com.renlelia.gzb.server.Store.Room;
import com.renlelia.gzb.server.Store.Tenement;
import com.renlelia.gzb.server.Store.User;
import com.renlelia.gzb.server.Xml.El;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The custom services (jeorganization.D, jeprivacy.D, jemessage.D, ...). Requests come as
 * {@code <jeExtension xmlns=NS><request .../></jeExtension>}; replies repeat jeExtension in the
 * namespace of the request with the request element holding the data.
 */
final class Services {
    private static final int PAGE = 200;
    private final Store store;
    private final XmppServer xmpp;
    private final HttpApi http;
    /** Red packet credentials by user name: {timestamp, sign}. */
    private final Map<String, String[]> redPacketTokens = new LinkedHashMap<>();
    final PublicAccounts publicAccounts;
    final Notices notices;
    final Files files;
    final LocalContacts localContacts;

    Services(Store store, XmppServer xmpp, HttpApi http) {
        this.store = store;
        this.xmpp = xmpp;
        this.http = http;
        this.publicAccounts = new PublicAccounts(store, xmpp, this);
        this.notices = new Notices(store, xmpp);
        this.files = new Files(store, xmpp, http);
        this.localContacts = new LocalContacts(store, xmpp);
    }

    /** Answers a custom IQ, or returns null for service-unavailable. */
    El handle(XmppServer.Session s, El iq, El ext) {
        El req = ext.first();
        if (!ext.name.equals("jeExtension") || req == null) {
            return null;
        }
        String ns = ext.ns();
        El out = El.of(req.name);
        boolean ok;
        if (req.name.equals("getUrlInfo")) {
            ok = urlInfo(req.attr("url"), out); // the page is fetched outside the store's lock
        } else {
            synchronized (store) {
                ok = dispatch(s.user, ns, req, out);
            }
        }
        if (!ok) {
            return null;
        }
        return XmppServer.extensionResult(iq, ns, out);
    }

    private boolean dispatch(String me, String ns, El req, El out) {
        User u = store.user(me);
        switch (req.name) {
            // ---- privacy / strategy / client config / private config -----------------------
            case "getSystemProperty":
                for (El p : req.children("property")) {
                    String v = systemProperty(u, p.attr("key", ""));
                    if (v != null) {
                        out.add(El.of("property").a("key", p.attr("key")).a("value", v));
                    }
                }
                return true;
            case "isForcePwdChange":
                boolean force = http.accounts != null && http.accounts.forcePwdChange(u);
                out.e("isForce", String.valueOf(force)).e("text", force ? "Please change your password" : "");
                return true;
            case "modifyPwd":
                if (!u.password.equals(req.childText("oldPwd")) || empty(req.childText("newPwd"))) {
                    return false;
                }
                u.password = req.childText("newPwd");
                return true;
            case "setPacketStrategy":
                // type gzbPush: the device's token for the push WebSocket (PushServer)
                String pushToken = xmpp.push == null ? null : xmpp.push.strategy(me, req);
                if (pushToken != null) {
                    out.e("pushToken", pushToken);
                }
                // fall through: the settings are kept as setConfig keeps them
            case "setConfig":
                for (El c : req.children()) {
                    config(me).put(req.name + "." + c.attr("name", c.attr("type", c.name)), c.toString());
                }
                return true;
            case "getMainTabs":
                return WebTabs.getMainTabs(store, req, out, http.base());
            // ---- utils / token / files -------------------------------------------------------
            case "getTime":
                out.e("UTC", Store.iso(System.currentTimeMillis()));
                return true;
            case "getConfigItems":
                out.a("version", store.configItemsVersion).a("isNeedUpdate", !store.configItemsVersion.equals(req.attr("localVersion")));
                for (JSONObject ci : store.configItems) {
                    El item = El.of("item");
                    for (String k : ci.keySet()) { // a page of this server ("/...") with its address
                        item.a(k, k.equals("url") && ci.getString(k).startsWith("/") ? http.base() + ci.getString(k) : ci.getString(k));
                    }
                    out.add(item);
                }
                return true;
            case "getUsersWithAuthKey":
                for (El k : req.children("user")) {
                    User f = store.byKey(k.attr("key"));
                    if (f != null) {
                        Tenement t = store.tenementOf(f);
                        out.add(El.of("user").a("key", k.attr("key")).e("userId", f.username)
                                .e("tenementId", t == null ? "" : t.id).e("name", f.name).e("userStatus", f.status));
                    } else {
                        out.add(El.of("user").a("key", k.attr("key"))); // no user: no status, read as not registered
                    }
                }
                return true;
            case "getToken":
                if (ns.equals("je:x:redpacket")) { // red packet service credentials: one set per user while running
                    String[] rp = redPacketTokens.computeIfAbsent(u.username, k -> new String[]{
                            String.valueOf(System.currentTimeMillis()), store.newToken(k, "redpacket")});
                    out.e("partner", store.appKey).e("timestamp", rp[0]).e("sign", rp[1]);
                    return true;
                }
                String token = store.newToken(u.username, "access");
                out.e("token", token).e("refreshToken", store.newToken(u.username, "refresh"))
                        .e("deadline", System.currentTimeMillis() + 1800000L).e("timeout", 1800000L);
                return true;
            case "received": // a red packet opened
                return ns.equals(RedPackets.NS) && RedPackets.received(store, xmpp, me, req);
            case "applyDownloadToken":
                out.e("token", store.newToken(u.username, "download"));
                return true;
            case "appFileUpload":
            case "applyUploadTempFile":
                return http.applyUpload(u.username, req, out);
            // ---- organisation ----------------------------------------------------------------
            case "getTenements":
            case "getTenement":
                for (Tenement t : store.tenements) {
                    if (req.name.equals("getTenements") ? new Tenements(store, xmpp).members(t.id).contains(store.jid(u.username))
                            : t.id.equals(req.attr("id"))) {
                        out.add(tenement(t, "true".equals(req.attr("includeDeps"))));
                    }
                }
                return true;
            case "getVCard":
                out.a("withMeta", req.attr("withMeta"));
                for (El r : req.children("user")) {
                    User v = r.attr("jid") != null ? store.user(r.attr("jid")) : store.byKey(r.attr("key"));
                    if (v != null) {
                        out.add("true".equals(req.attr("withMeta")) ? VcardMetas.withMeta(store, userWithVcard(v)) : userWithVcard(v));
                    }
                }
                return true;
            case "getVCards":
                return changedVcards(req, out);
            case "sync":
                return localContacts.sync(me, req);
            case "getVCardMetas":
                VcardMetas.items(store, out);
                return true;
            case "updateVCard":
                return updateVcard(u, req, out);
            case "bindAuthKey": // the code sent to the new number decides (PhoneBinding)
                El bind = PhoneBinding.asVcardUpdate(http.accounts, store, u, req);
                return bind != null && updateVcard(u, bind, El.of("updateVCard"));
            case "loadOrg":
                return loadOrg(req, out);
            case "getFullDepartment":
                User who = store.user(req.child("user") == null ? me : req.child("user").attr("jid"));
                List<String> path = new ArrayList<>();
                for (Department g = who == null ? null : store.department(who.department); g != null;
                        g = store.department(g.parentId)) {
                    path.add(0, g.name);
                }
                for (String n : path) {
                    out.e("department", n);
                }
                return true;
            // ---- friends (je:eim:friend at jeprivatecontact.D) ----------------------------------
            case "addFriends":
            case "cancelApplyFriend":
            case "acceptFriend":
            case "refuseFriend":
            case "deleteFriends":
            case "getFriends":
            case "getFriendApplies":
                return new Friends(store, xmpp).handle(me, req, out);
            // ---- public accounts -------------------------------------------------------------
            case "getPublicAccount":
            case "getPublicAccounts":
                Set<String> wanted = new HashSet<>();
                for (El j : req.children("jid")) {
                    wanted.add(Store.local(j.text()));
                }
                for (JSONObject pa : store.publicAccounts) {
                    if (wanted.isEmpty() ? publicAccounts.isSubscribed(me, pa) : wanted.contains(pa.getString("id"))) {
                        out.add(publicAccount(pa));
                    }
                }
                return true;
            case "getAllAppInfos":
                return WebApps.getAllAppInfos(store, out, http.base());
            case "searchPublicAccount":
                return publicAccounts.search(me, req, out);
            case "getPresences":
                for (El c : req.children("user")) {
                    presenceOf(c.attr("jid"), out);
                }
                return true;
            // ---- presence and vCard subscription (the public NS uses the same names) ----------
            case "subscribe":
            case "unSubscribe":
            case "subscribeVCard":
            case "unSubscribeVCard":
                return subscribe(me, ns, req, out);
            // ---- top contacts ----------------------------------------------------------------
            case "queryVersion":
                if (ns.endsWith("/topContact")) {
                    out.e("version", store.topVersions.getOrDefault(me, 0));
                } else if (http.accounts != null) {
                    http.accounts.queryVersion(out); // jeversion.D: the client version offered
                }
                return true;
            case "queryTopContact":
                for (String jid : tops(me)) {
                    out.add(El.of(jid.contains("@jeconference.") ? "topChatRoom" : "topContact").a("jid", jid));
                }
                return true;
            case "addTopContacts":
            case "deleteTopContacts":
                for (El c : req.children()) {
                    if (req.name.startsWith("add")) {
                        tops(me).add(c.attr("jid"));
                    } else {
                        tops(me).remove(c.attr("jid"));
                    }
                }
                store.topVersions.merge(me, 1, Integer::sum);
                for (XmppServer.Session o : xmpp.sessions(me)) {
                    o.send(El.of("message").a("from", "jeprivatecontact." + store.domain).a("to", o.fullJid)
                            .add(El.of("jeEvent", ns).add(req.copy())));
                }
                return true;
            // ---- emoticons -------------------------------------------------------------------
            case "getPackages":
            case "getCollections":
            case "collect":
                return files.handle(me, req, out);
            // ---- archives --------------------------------------------------------------------
            case "queryRecentArchive":
            case "queryArchive":
            case "queryHistoryArchive":
            case "queryArchivesById":
            case "queryArchiveCount":
                return queryArchives(me, req, out);
            case "cancelArchive":
            case "delArchive":
                return changeArchives(me, ns, req);
            // ---- rooms -----------------------------------------------------------------------
            case "getChatRooms":
                for (Room r : store.roomsOf(me)) {
                    out.add(room(r).a("isNeedUpdate", "true"));
                }
                return true;
            case "getById":
                for (El c : req.children("chatRoom")) {
                    Room r = store.room(c.attr("jid"));
                    if (r != null && r.members.contains(me)) {
                        out.add(room(r));
                    }
                }
                return true;
            case "createChatRoom":
            case "updateChatRoom":
            case "exitChatRoom":
            case "delChatRoom":
                return roomChange(me, ns, req);
            case "transferAdmin":
                return new Rooms(store, xmpp).transferAdmin(me, ns, req);
            case "getUrgentNotices":
            case "checkUrgentNotice":
                return notices.handle(me, req, out);
            case "getEventTypes":
                return Locations.eventTypes(store, u, out);
            default:
                return new Tenements(store, xmpp).handle(me, ns, req, out);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private String systemProperty(User u, String key) {
        if (key.equals("client.secretKey")) {
            return store.secretKey(u.username);
        } else if (key.equals("client.oauth.userIdentify")) {
            return u.username;
        }
        return store.systemProperties.get(key);
    }

    /** The title, description and picture of the page at a shared link, from its HTML (jsoup). */
    private static boolean urlInfo(String url, El out) {
        if (empty(url)) {
            return false;
        }
        out.e("url", url);
        try {
            Document page = Jsoup.connect(url).timeout(5000).get();
            out.e("title", page.title()).e("desc", page.select("meta[name=description]").attr("content"))
                    .e("picUrl", page.select("meta[property=og:image]").attr("abs:content"));
        } catch (IOException | IllegalArgumentException e) {
            // the page can't be had: only its link is known
        }
        return true;
    }

    private Map<String, String> config(String me) {
        return store.privateConfig.computeIfAbsent(me, k -> new LinkedHashMap<String, String>());
    }

    private LinkedHashSet<String> tops(String me) {
        return store.topContacts.computeIfAbsent(me, k -> new LinkedHashSet<String>());
    }

    // ---- organisation ------------------------------------------------------------------------

    private El tenement(Tenement t, boolean withDeps) {
        int count = 0;
        for (User u : store.users.values()) {
            count += store.tenementOf(u) == t ? 1 : 0;
        }
        El e = El.of("tenement").a("id", t.id).a("version", t.version).e("name", t.name)
                .e("shortName", t.shortName.isEmpty() ? t.name : t.shortName)
                .e("mainCorp", "true").e("status", "active").e("userCount", count).e("creationDate", t.creationDate)
                .e("icon", "").e("sipCode", "").e("showTopDepartment", "true").e("fetchChild", "false")
                .e("isVoiceGatawayEnabled", "false").add(El.of("superAdmin").a("jid", store.jid(t.superAdmin)));
        for (String a : t.admins) {
            e.add(El.of("admin").a("jid", store.jid(a)));
        }
        if (withDeps) {
            El deps = El.of("departments");
            for (Department g : store.departments) {
                if (g.tenementId.equals(t.id)) {
                    deps.add(El.of("department").a("id", g.id).a("parentId", g.parentId).a("name", g.name)
                            .a("version", g.version).a("memberCount", store.members(g.id).size()).a("order", g.order));
                }
            }
            e.add(deps);
        }
        return e;
    }

    static String fullPinyin(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    static String shortPinyin(String name) {
        StringBuilder sb = new StringBuilder();
        for (String w : name.toLowerCase().split("[^a-z0-9]+")) {
            if (!w.isEmpty()) {
                sb.append(w.charAt(0));
            }
        }
        return sb.toString();
    }

    El vcard(User u) {
        El v = El.of("vCard").e("name", u.name).e("englishName", u.englishName).e("avatar", u.avatar)
                .e("gender", u.gender).e("signature", u.signature).e("full_py", fullPinyin(u.name))
                .e("short_py", shortPinyin(u.name)).e("status", u.status).e("clientEnabled", "true")
                .e("sipAccount", Conferences.sipAccount(u)).e("mobile", u.mobile).e("email", u.email);
        Tenement t = store.tenementOf(u);
        if (t != null) {
            Department g = store.department(u.department);
            v.add(El.of("tenement").a("id", t.id).e("org", t.name).e("orgunit", g == null ? "" : g.name)
                    .e("position", u.position).e("telephone", u.telephone).e("workEmail", u.email)
                    .e("extTelephone", "").e("jobNumber", u.jobNumber).e("memberStatus", "normal").e("icon", ""));
        }
        return v;
    }

    private El userWithVcard(User v) {
        return El.of("user").a("jid", store.jid(v.username)).a("version", v.version).a("mainVersion", v.version)
                .add(vcard(v));
    }

    private boolean updateVcard(User u, El req, El out) {
        List<String> allowed = Arrays.asList("name", "englishName", "avatar", "gender", "signature", "mobile", "email",
                "position", "telephone", "jobNumber");
        for (El a : req.children("attr")) {
            String id = a.attr("id", "");
            if (!allowed.contains(id) || VcardMetas.refused(store, id, a.text())) {
                return false;
            }
            try {
                Field f = User.class.getDeclaredField(id);
                f.set(u, a.text());
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }
        u.version++;
        u.modified = System.currentTimeMillis();
        out.a("version", u.version);
        // the user's own clients store the new card (doUpdateVCard), online colleagues refetch it (vCardUpdated)
        String jid = store.jid(u.username);
        xmpp.push("jeorganization." + store.domain, jid, El.of("jeEvent", "je:eim:org").add(El.of("doUpdateVCard")
                .a("mainVersion", u.version).a("version", u.version).add(El.of("operator").a("from", jid).a("jid", jid))));
        for (User o : store.users.values()) {
            if (o != u && store.tenementOf(o) == store.tenementOf(u)) {
                xmpp.push("jeorganization." + store.domain, store.jid(o.username), El.of("jeEvent", "je:eim:org").add(
                        El.of("vCardUpdated").add(El.of("user").a("jid", jid).a("mainVersion", u.version).a("version", u.version))));
            }
        }
        return true;
    }

    private boolean changedVcards(El req, El out) {
        long since = Store.parseTime(req.childText("startTime"));
        String tid = req.childText("tenementId");
        List<User> changed = new ArrayList<>();
        for (User u : store.users.values()) {
            Tenement t = store.tenementOf(u);
            if (u.modified > since && (empty(tid) || (t != null && t.id.equals(tid)))) {
                changed.add(u);
            }
        }
        int start = intOr(req.childText("startIndex"), 0);
        int max = intOr(req.childText("maxNumber"), 1000);
        List<User> page = changed.subList(Math.min(start, changed.size()), Math.min(start + max, changed.size()));
        String type = req.attr("resultType", "normal");
        out.a("resultType", type).e("count", changed.size());
        if (type.equals("url")) {
            if (!page.isEmpty()) {
                out.e("url", http.publish("vcards", Orgs.tgz("vcards.json", Orgs.mainVcards(store, page, new ArrayList<String>()))));
            }
        } else {
            for (User u : page) {
                out.add(El.of("user").a("jid", store.jid(u.username)).a("version", u.version).a("mainVersion", u.version));
                out.add(vcard(u));
            }
        }
        return true;
    }

    private boolean loadOrg(El req, El out) {
        String type = req.attr("type", "");
        out.a("type", type);
        Set<String> tids = new LinkedHashSet<>();
        for (El t : req.children("tenement")) {
            tids.add(t.attr("id"));
        }
        List<String> gids = new ArrayList<>();
        for (El g : req.children("department")) {
            gids.add(g.attr("id"));
        }
        if (type.equals("departments")) {
            for (String tid : tids) {
                out.e("url", http.publish("dlist", Orgs.tgz("departments.json", Orgs.departments(store, tid))));
            }
        } else if (type.equals("departmentWithMember")) {
            List<Department> deps = new ArrayList<>();
            for (Department g : store.departments) {
                if (tids.contains(g.tenementId) || gids.contains(g.id)) {
                    deps.add(g);
                }
            }
            out.e("url", http.publish("dcmap", Orgs.tgz("dcmap.json", Orgs.dcMap(store, deps))));
        } else if (type.equals("mainVCard")) {
            List<User> users = new ArrayList<>();
            for (User u : store.users.values()) {
                if (gids.contains(u.department) || req.child("friends") != null) {
                    users.add(u);
                }
            }
            out.e("url", http.publish("mvcard", Orgs.tgz("mvcard.json", Orgs.mainVcards(store, users, gids))));
        } else {
            return false;
        }
        return true;
    }

    El publicAccount(JSONObject pa) {
        El e = El.of("publicAccount").a("jid", pa.getString("id") + "@jepublic." + store.domain);
        for (String k : new String[]{"name", "icon", "type", "description", "tenementId"}) {
            e.e(k, pa.getString(k) == null ? "" : pa.getString(k));
        }
        return e.e("isInteractive", "true").e("isPresenceEnabled", "false").e("shareEnabled", "false")
                .e("subscribeEnabled", String.valueOf("subscription".equals(pa.getString("type")))).e("short_py", shortPinyin(pa.getString("name")))
                .e("full_py", fullPinyin(pa.getString("name")));
    }

    // ---- presence subscription -----------------------------------------------------------------

    private void presenceOf(String jid, El out) {
        for (XmppServer.Session s : xmpp.sessions(jid)) {
            if (s.presence != null) {
                String show = s.presence.childText("show");
                out.add(El.of("user").a("jid", s.fullJid).a("show", empty(show) ? "chat" : show));
            }
        }
    }

    private boolean subscribe(String me, String ns, El req, El out) {
        if (ns.endsWith("/public")) {
            return publicAccounts.subscribe(me, req, out);
        }
        boolean on = req.name.startsWith("subscribe");
        for (El c : req.children("user")) {
            String jid = Store.bare(c.attr("jid", ""));
            User v = store.user(jid);
            if (v == null) {
                continue;
            }
            if (req.name.endsWith("VCard")) {
                out.add(El.of("user").a("jid", jid).a("mainVersion", v.version));
                continue;
            }
            Set<String> subs = store.subscribers.computeIfAbsent(jid, k -> Collections.synchronizedSet(new LinkedHashSet<String>()));
            if (on) {
                subs.add(me);
                presenceOf(jid, out);
            } else {
                subs.remove(me);
            }
        }
        return true;
    }

    // ---- archives ------------------------------------------------------------------------------

    private static int intOr(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private boolean queryArchives(String me, El req, El out) {
        String with = Store.bare(req.childText("with"));
        List<Archive> list = new ArrayList<>();
        for (Archive a : store.archivesOf(me)) {
            if (empty(with) || Store.peerOf(a, me).equals(with)) {
                list.add(a);
            }
        }
        String name = req.name;
        if (name.equals("queryArchivesById")) {
            Set<String> ids = new HashSet<>();
            for (El m : req.children("messageId")) {
                ids.add(m.text());
            }
            list.removeIf(a -> !ids.contains(a.id));
            return archivesReply(me, list, out.e("queryContext", "").e("totalItems", list.size()));
        }
        long start = Store.parseTime(req.childText("startTime"));
        long end = Store.parseTime(req.childText("endTime"));
        boolean unprocessed = "true".equals(req.childText("onlyUnProcessed"));
        String bound = req.childText("inOrOutBound");
        list.removeIf(a -> (start >= 0 && a.time <= start) || (end >= 0 && a.time > end)
                || (unprocessed && (a.sender.equals(me) || a.processed.contains(me)))
                || ("in".equals(bound) && a.sender.equals(me)) || ("out".equals(bound) && !a.sender.equals(me)));
        if (name.equals("queryArchiveCount")) {
            out.e("count", list.size());
            return true;
        }
        String context = req.childText("queryContext");
        int offset;
        if (name.equals("queryArchive")) {
            if (!"true".equals(req.childText("isASC"))) {
                Collections.reverse(list);
            }
            offset = intOr(req.childText("startIndex"), 0);
            int max = intOr(req.childText("maxNumber"), PAGE);
            out.e("queryContext", "").e("totalItems", list.size());
            return archivesReply(me, list.subList(Math.min(offset, list.size()), Math.min(offset + max, list.size())), out);
        }
        if (name.equals("queryHistoryArchive")) {
            Collections.reverse(list); // newest first, paged backwards
        }
        // a paging context is "<time>:<offset>", the time fixing the set the pages come from
        long stamp = System.currentTimeMillis();
        offset = 0;
        if (!empty(context) && context.matches("\\d+:\\d+")) {
            stamp = Long.parseLong(context.substring(0, context.indexOf(':')));
            offset = intOr(context.substring(context.indexOf(':') + 1), 0);
        }
        final long limit = stamp;
        list.removeIf(a -> a.time > limit);
        int to = Math.min(offset + PAGE, list.size());
        out.e("queryContext", to < list.size() ? limit + ":" + to : "").e("totalItems", list.size());
        return archivesReply(me, list.subList(Math.min(offset, list.size()), to), out);
    }

    private boolean archivesReply(String me, List<Archive> list, El out) {
        El archives = El.of("archives");
        for (Archive a : list) {
            int unread = 0;
            for (String r : a.receivers) {
                unread += a.processed.contains(r) ? 0 : 1;
            }
            boolean mineOut = a.sender.equals(me);
            El ae = El.of("archive").e("messageId", a.id).e("with", Store.peerOf(a, me))
                    .e("isProcessed", mineOut || a.processed.contains(me)).e("isDeleted", a.deleted.contains(me))
                    .e("isCanceled", a.canceled);
            if (mineOut) {
                ae.e("unRead", unread);
            }
            archives.add(ae.add(a.stanza.copy()));
        }
        out.add(archives);
        return true;
    }

    /** Marks archives addressed to {@code me} as processed, per a read-state {@code processed}. */
    List<Archive> markProcessed(String me, El p) {
        Set<String> ids = new HashSet<>();
        if (p.attr("messageId") != null) {
            ids.add(p.attr("messageId"));
        }
        for (El m : p.children("messageId")) {
            ids.add(m.text());
        }
        String with = Store.bare(p.attr("with", ""));
        long until = Store.parseTime(p.attr("timestamp"));
        Archive last = p.attr("lastMsg") == null ? null : store.archiveById(p.attr("lastMsg"));
        if (last != null) {
            until = Math.max(until, last.time);
        }
        List<Archive> marked = new ArrayList<>();
        synchronized (store) {
            for (Archive a : store.archivesOf(me)) {
                boolean hit = ids.isEmpty() ? !with.isEmpty() && Store.peerOf(a, me).equals(with) && (until < 0 || a.time <= until)
                        : ids.contains(a.id);
                if (hit && a.receivers.contains(me) && a.processed.add(me)) {
                    marked.add(a);
                }
            }
        }
        return marked;
    }

    private boolean changeArchives(String me, String ns, El req) {
        for (El c : req.children("archive")) {
            Archive a = store.archiveById(c.attr("id", ""));
            if (a == null) {
                continue;
            }
            if (req.name.equals("cancelArchive")) {
                // only the sender recalls, within the data file's msg.cancel.limitMinutes
                long limit = intOr(store.generalConfig.get("msg.cancel.limitMinutes"), Integer.MAX_VALUE) * 60000L;
                if (!a.sender.equals(me) || System.currentTimeMillis() - a.time > limit) {
                    return false;
                }
                a.canceled = true;
                notifyAll(a, El.of("jeEvent", ns).add(req.copy()));
            } else {
                a.deleted.add(me);
            }
        }
        return true;
    }

    private void notifyAll(Archive a, El event) {
        Set<String> to = new LinkedHashSet<>(a.receivers);
        to.add(a.sender);
        for (String u : to) {
            xmpp.push("jemessage." + store.domain, u, event);
        }
    }

    // ---- rooms ---------------------------------------------------------------------------------

    private El room(Room r) {
        String jid = r.local + "@jeconference." + store.domain;
        El e = El.of("chatRoom").a("jid", jid).e("subject", r.subject).e("icon", "").e("description", r.description)
                .e("creationDate", Store.iso(r.created)).e("modificationDate", Store.iso(r.modified))
                .add(El.of("tenement").a("id", r.tid));
        for (String m : r.members) {
            User u = store.user(m);
            e.add(El.of("user").a("jid", m).a("name", u == null ? Store.local(m) : u.name)
                    .a("role", m.equals(r.admin) ? "admin" : "member"));
        }
        e.e("certified", r.certified);
        for (Map.Entry<String, String> p : r.privileges.entrySet()) {
            e.e(p.getKey(), p.getValue());
        }
        return e.e("short_py", shortPinyin(r.subject)).e("full_py", fullPinyin(r.subject));
    }

    private boolean roomChange(String me, String ns, El req) {
        Room r;
        Set<String> notify = new LinkedHashSet<>();
        if (req.name.equals("createChatRoom")) {
            r = new Room();
            r.local = "r" + XmppServer.newId();
            r.subject = req.childText("subject") == null ? "" : req.childText("subject");
            r.description = req.childText("description") == null ? "" : req.childText("description");
            r.tid = req.child("tenement") == null ? "" : req.child("tenement").attr("id", "");
            r.admin = me;
            r.certified = store.roomCertified;
            r.privileges.putAll(store.roomPrivileges);
            r.members.add(me);
            addUsers(r, req.child("inviteUsers"));
            if (r.subject.isEmpty()) { // the app creates rooms without a subject: the room is named after its members
                List<String> names = new ArrayList<>();
                for (String m : r.members) {
                    names.add(store.user(m) == null ? Store.local(m) : store.user(m).name);
                }
                r.subject = String.join("、", names);
            }
            store.rooms.put(r.local, r);
        } else {
            El c = req.child("chatRoom");
            r = c == null ? null : store.room(c.attr("jid"));
            if (r == null || !r.members.contains(me)) {
                return false;
            }
            notify.addAll(r.members);
            if (req.name.equals("exitChatRoom")) {
                r.members.remove(me);
                if (me.equals(r.admin) && !r.members.isEmpty()) { // the role passes to the earliest member left
                    new Rooms(store, xmpp).handOver(r, me, r.members.iterator().next(), ns);
                }
            } else if (req.name.equals("delChatRoom")) {
                if (!me.equals(r.admin)) {
                    return false;
                }
                store.rooms.remove(r.local);
            } else {
                // RoomUpdateIQ writes the changes inside the chatRoom element
                El rm = c.child("removeUsers");
                if (rm != null && !rm.children("user").isEmpty() && !me.equals(r.admin)) {
                    return false; // only the admin removes members
                }
                if (c.childText("subject") != null) {
                    r.subject = c.childText("subject");
                }
                if (c.childText("description") != null) {
                    r.description = c.childText("description");
                }
                El pv = c.child("privileges");
                for (El p : pv == null ? new ArrayList<El>() : pv.children()) {
                    if (r.privileges.containsKey(p.name)) {
                        r.privileges.put(p.name, String.valueOf(Boolean.parseBoolean(p.text())));
                    }
                }
                addUsers(r, c.child("inviteUsers"));
                for (El u : rm == null ? new ArrayList<El>() : rm.children("user")) {
                    r.members.remove(Store.bare(u.attr("jid", "")));
                }
            }
            r.modified = System.currentTimeMillis();
        }
        notify.addAll(r.members);
        El ev = El.of(req.name).add(El.of("operator").a("jid", me));
        if (req.name.equals("createChatRoom")) {
            for (El k : room(r).children()) {
                ev.add(k);
            }
            ev.kids.add(1, El.of("chatRoom").a("jid", r.local + "@jeconference." + store.domain));
        } else {
            for (El k : req.children()) {
                ev.add(k.copy());
            }
            for (El k : req.name.equals("updateChatRoom") ? room(r).children() : new ArrayList<El>()) {
                if (Arrays.asList("subject", "description", "creationDate", "modificationDate", "short_py", "full_py",
                        "isCreateConfEnabled")
                        .contains(k.name)) {
                    ev.add(k); // the client takes these fields of the room from the update event
                }
            }
        }
        El removed = El.of("removeChatRoom").add(El.of("operator").a("jid", me))
                .add(El.of("chatRoom").a("jid", r.local + "@jeconference." + store.domain));
        for (String m : notify) { // a member the update removed is told that the room is gone for her
            boolean gone = req.name.equals("updateChatRoom") && !r.members.contains(m);
            xmpp.push("jeconference." + store.domain, m, El.of("jeEvent", ns).add(gone ? removed : ev));
        }
        return true;
    }

    private void addUsers(Room r, El invite) {
        for (El u : invite == null ? new ArrayList<El>() : invite.children("user")) {
            String jid = Store.bare(u.attr("jid", ""));
            if (store.user(jid) != null) {
                r.members.add(store.jid(Store.local(jid)));
            }
        }
    }
}
