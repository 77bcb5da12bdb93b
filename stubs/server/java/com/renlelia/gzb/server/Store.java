/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Directory data loaded from the data file (users, tenements, departments, public accounts,
 * configuration) plus everything the server keeps while it runs (archives, rooms, top contacts,
 * tokens, subscriptions, uploaded files). All access is synchronized on the store.
 */
final class Store {

    static final class User {
        String username;
        String password;
        String name;
        String englishName = "";
        String gender = "0";
        String mobile = "";
        String mobileShow = "show";
        String email = "";
        String signature = "";
        String avatar = "";
        String status = "normal";
        String department = "";
        String position = "";
        String telephone = "";
        String jobNumber = "";
        int order;
        int version = 1;
        long modified = System.currentTimeMillis();
    }

    static final class Tenement {
        String id;
        String name;
        String shortName = "";
        String version = "1";
        String superAdmin = "";
        List<String> admins = new ArrayList<>();
        String creationDate = iso(System.currentTimeMillis());
    }

    static final class Department {
        String id;
        String tenementId;
        String parentId = "";
        String name;
        int order;
        String version = "1";
    }

    /** One archived message, seen from its sender and its receivers. */
    static final class Archive {
        String id;
        String sender;
        String with;            // receiver bare JID (user or room)
        boolean room;
        Set<String> receivers = new LinkedHashSet<>();
        Set<String> processed = new HashSet<>();
        Set<String> deleted = new HashSet<>();
        boolean canceled;
        long time;
        Xml.El stanza;
    }

    static final class Room {
        String local;
        String subject = "";
        String description = "";
        String tid = "";
        String admin;
        Set<String> members = new LinkedHashSet<>();
        boolean certified;
        /** What members may do in the room (isMemberInviteEnabled, isMemberExitEnabled, isCreateConfEnabled). */
        final Map<String, String> privileges = new LinkedHashMap<>();
        long created = System.currentTimeMillis();
        long modified = created;
    }

    /** A friend application between two users (bare JIDs). */
    static final class FriendApply {
        String from;
        String to;
        String status = "applying";   // applying, accept or refuse
        String desc = "";
        boolean checked;
        long time = System.currentTimeMillis();
    }

    static final class FileEntry {
        String id;
        String name;
        String owner;
        long size;
        String digest = "";
        File data;
        boolean complete;
    }

    final String domain;
    /**
     * The app key of the clients (their GZB_APP_KEY): a user's XMPP local part is
     * {@code <appKey>_<username of the data file>}, as the client builds private JIDs.
     */
    final String appKey;
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Tenement> tenements = new ArrayList<>();
    final List<Department> departments = new ArrayList<>();
    final List<JSONObject> publicAccounts = new ArrayList<>();
    /** The contents each public account pushed, oldest first, by account id (its history page lists them). */
    final Map<String, List<String>> pushed = new LinkedHashMap<>();
    /** The devices each user's clients announced (WebPages.deviceSeen), by bare JID then device id. */
    final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    final List<JSONObject> apps = new ArrayList<>();
    /** The data file's "mainTabs" (WebTabs); GzbServer drops it unless web-tabs=true. */
    JSONObject mainTabs;
    final Map<String, String> generalConfig = new LinkedHashMap<>();
    final Map<String, String> systemProperties = new LinkedHashMap<>();
    /** The language package for getLangConfig (see Languages), or null. */
    final JSONObject langConfig;
    /** The video device platform's account and devices for VideoDevices, or null. */
    final JSONObject videoDevices;
    /** Whose location the server asks for (Locations): the data file's "locationReport" users, or null. */
    final JSONObject locationReport;
    /** The location reports kept, by user name: {time, items}. */
    final Map<String, JSONArray> locationReports = new LinkedHashMap<>();
    /** A new room's certified flag and privileges, from the data file's "roomDefaults". */
    final boolean roomCertified;
    final Map<String, String> roomPrivileges = new LinkedHashMap<>();
    /** The web entries of the "me" page (getConfigItems): name, name_en-US, name_zh-TW, url, icon; and their version. */
    final List<JSONObject> configItems = new ArrayList<>();
    final String configItemsVersion;
    /** The sticker packages (Files): the data file's "stickers", their folders beside the data file. */
    final JSONObject stickers;
    final File dataDir;
    /** The personal vCard fields' metadata (see VcardMetas). */
    final List<JSONObject> vcardMetas = new ArrayList<>();
    /** Requests for a user's phone-contacts sync (see LocalContacts). */
    final List<JSONObject> applySync = new ArrayList<>();
    final Set<String> corpCodes = new LinkedHashSet<>();
    final String corpName;

    final List<Archive> archives = new ArrayList<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, LinkedHashSet<String>> topContacts = new ConcurrentHashMap<>();
    final Map<String, Integer> topVersions = new ConcurrentHashMap<>();
    final Map<String, Map<String, String>> privateConfig = new ConcurrentHashMap<>();
    final Map<String, Set<String>> subscribers = new ConcurrentHashMap<>();
    final Map<String, String[]> tokens = new ConcurrentHashMap<>();   // token -> {user, kind}
    final Map<String, FileEntry> files = new ConcurrentHashMap<>();
    final Map<String, Set<String>> friends = new ConcurrentHashMap<>();    // bare JID -> friends' bare JIDs
    final List<FriendApply> friendApplies = new ArrayList<>();
    final Map<String, Set<String>> tenementMembers = new ConcurrentHashMap<>(); // tenement id -> members' bare JIDs (see Tenements)

    Store(File dataFile, String domainOverride) throws IOException {
        JSONObject d = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        domain = domainOverride != null ? domainOverride : d.getString("domain");
        corpName = d.getString("corpName");
        appKey = d.getString("appKey") == null ? "" : d.getString("appKey");
        JSONArray codes = d.getJSONArray("corpCodes");
        for (int i = 0; codes != null && i < codes.size(); i++) {
            corpCodes.add(codes.getString(i).toUpperCase(Locale.ROOT));
        }
        for (Object o : d.getJSONArray("tenements")) {
            Tenement t = fill(new Tenement(), (JSONObject) o);
            t.superAdmin = account(t.superAdmin);
            t.admins.replaceAll(this::account);
            tenements.add(t);
        }
        for (Object o : d.getJSONArray("departments")) {
            departments.add(fill(new Department(), (JSONObject) o));
        }
        for (Object o : d.getJSONArray("users")) {
            User u = fill(new User(), (JSONObject) o);
            u.username = account(u.username);
            users.put(u.username, u);
        }
        JSONArray pas = d.getJSONArray("publicAccounts");
        for (int i = 0; pas != null && i < pas.size(); i++) {
            publicAccounts.add(pas.getJSONObject(i));
        }
        JSONArray as = d.getJSONArray("apps");
        for (int i = 0; as != null && i < as.size(); i++) {
            apps.add(as.getJSONObject(i));
        }
        mainTabs = d.getJSONObject("mainTabs");
        putStrings(d.getJSONObject("generalConfig"), generalConfig);
        putStrings(d.getJSONObject("systemProperties"), systemProperties);
        langConfig = d.getJSONObject("langConfig");
        videoDevices = d.getJSONObject("videoDevices");
        locationReport = d.getJSONObject("locationReport");
        JSONObject rd = d.getJSONObject("roomDefaults");
        roomCertified = rd != null && rd.getBooleanValue("certified");
        putStrings(rd == null ? null : rd.getJSONObject("privileges"), roomPrivileges);
        JSONObject ci = d.getJSONObject("configItems");
        configItemsVersion = ci == null ? "" : ci.getString("version");
        JSONArray cis = ci == null ? null : ci.getJSONArray("items");
        for (int i = 0; cis != null && i < cis.size(); i++) {
            configItems.add(cis.getJSONObject(i));
        }
        JSONArray vms = d.getJSONArray("vcardMetas");
        for (int i = 0; vms != null && i < vms.size(); i++) {
            vcardMetas.add(vms.getJSONObject(i));
        }
        JSONArray aps = d.getJSONArray("applySync");
        for (int i = 0; aps != null && i < aps.size(); i++) {
            applySync.add(aps.getJSONObject(i));
        }
        stickers = d.getJSONObject("stickers");
        dataDir = dataFile.getAbsoluteFile().getParentFile();
    }

    /** Copies the JSON keys named like the object's fields into them. */
    private static <T> T fill(T target, JSONObject j) throws IOException {
        for (Field f : target.getClass().getDeclaredFields()) {
            if (j.containsKey(f.getName())) {
                try {
                    f.set(target, j.getObject(f.getName(), f.getGenericType()));
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
            }
        }
        return target;
    }

    private static void putStrings(JSONObject src, Map<String, String> dst) {
        if (src != null) {
            for (String k : src.keySet()) {
                dst.put(k, src.getString(k));
            }
        }
    }

    // ---- lookups -------------------------------------------------------------------------

    /** The XMPP local part of a user name of the data file (the app key prefixed once). */
    String account(String name) {
        return appKey.isEmpty() || name.isEmpty() || name.startsWith(appKey + "_") ? name : appKey + "_" + name;
    }

    String jid(String username) {
        return username + "@" + domain;
    }

    /** Local part of a JID string ("u@d/r" gives "u"). */
    static String local(String jid) {
        if (jid == null) {
            return "";
        }
        int at = jid.indexOf('@');
        String s = at < 0 ? jid : jid.substring(0, at);
        int slash = s.indexOf('/');
        return slash < 0 ? s : s.substring(0, slash);
    }

    static String bare(String jid) {
        if (jid == null) {
            return "";
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    synchronized User user(String jidOrName) {
        User u = users.get(local(jidOrName));
        return u != null ? u : users.get(account(local(jidOrName)));
    }

    /**
     * Finds a user by login key: user name, mobile, e-mail, optionally prefixed with an app key
     * and "_" (as the client's preLogin sends it).
     */
    synchronized User byKey(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        List<String> keys = new ArrayList<>();
        keys.add(key);
        for (int i = key.indexOf('_'); i >= 0; i = key.indexOf('_', i + 1)) {
            keys.add(key.substring(i + 1));
        }
        for (String k : keys) {
            for (User u : users.values()) {
                if (k.equals(u.username) || account(k).equals(u.username) || k.equals(u.mobile) || k.equalsIgnoreCase(u.email)) {
                    return u;
                }
            }
        }
        return null;
    }

    synchronized boolean checkPassword(String username, String password) {
        User u = user(username);
        return u != null && u.password != null && u.password.equals(password) && "normal".equals(u.status);
    }

    Tenement tenementOf(User u) {
        Department g = department(u.department);
        String tid = g != null ? g.tenementId : (tenements.isEmpty() ? "" : tenements.get(0).id);
        for (Tenement t : tenements) {
            if (t.id.equals(tid)) {
                return t;
            }
        }
        return null;
    }

    Department department(String id) {
        for (Department g : departments) {
            if (g.id.equals(id)) {
                return g;
            }
        }
        return null;
    }

    synchronized List<User> members(String departmentId) {
        List<User> r = new ArrayList<>();
        for (User u : users.values()) {
            if (u.department.equals(departmentId)) {
                r.add(u);
            }
        }
        return r;
    }

    /** Stable per-user key for the client's local database (client.secretKey). */
    String secretKey(String username) {
        return sha256Hex("gzb-stand-in-db-key:" + domain + ":" + username).substring(0, 32);
    }

    // ---- tokens --------------------------------------------------------------------------

    String newToken(String username, String kind) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, new String[]{username, kind});
        return t;
    }

    /** User name owning a token of the given kind, or null. */
    String tokenUser(String token, String kind) {
        String[] v = token == null ? null : tokens.get(token);
        return v != null && v[1].equals(kind) ? v[0] : null;
    }

    // ---- archives ------------------------------------------------------------------------

    synchronized void archive(Archive a) {
        archives.add(a);
    }

    synchronized Archive archiveById(String id) {
        for (Archive a : archives) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** Archives visible to a user, oldest first. */
    synchronized List<Archive> archivesOf(String userBare) {
        List<Archive> r = new ArrayList<>();
        for (Archive a : archives) {
            if ((a.sender.equals(userBare) || a.receivers.contains(userBare)) && !a.deleted.contains(userBare)) {
                r.add(a);
            }
        }
        return r;
    }

    /** The other side of an archive for a user: the room, the receiver or the sender. */
    static String peerOf(Archive a, String userBare) {
        return a.room || a.sender.equals(userBare) ? a.with : a.sender;
    }

    synchronized Room room(String jid) {
        return rooms.get(local(jid));
    }

    synchronized List<Room> roomsOf(String userBare) {
        List<Room> r = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (room.members.contains(userBare)) {
                r.add(room);
            }
        }
        return r;
    }

    // ---- helpers -------------------------------------------------------------------------

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** Parses an ISO UTC stamp (with or without millis) or epoch millis; -1 when empty or bad. */
    static long parseTime(String s) {
        if (s == null || s.trim().isEmpty()) {
            return -1;
        }
        s = s.trim();
        if (s.matches("\\d+")) {
            return Long.parseLong(s);
        }
        for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.ENGLISH);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s).getTime();
            } catch (java.text.ParseException e) {
                // try the next pattern
            }
        }
        return -1;
    }

    static String sha256Hex(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
