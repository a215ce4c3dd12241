/*
 * Answers the app's HTTP calls from state that one object holds in memory, and nothing is written
 * to disk. handle picks the endpoint from the path and method. Unless the request is multipart, it
 * parses the body into r.json first, and for most /v1.0/ paths it maps the bearer token to a uid
 * before anything else. Sign-in, registration and code checks share the maps (accounts, passwords,
 * tokens, codes), so later calls see what earlier ones wrote. For example, a code has to come from
 * vcs before register, a password change or an e-mail change can take it. lastCode, signInAs and
 * handle are synchronized, so the calls that reach the state through them run one at a time.
 */
package stubserver.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the app's cloud backend: what the replacement server keeps (accounts and their
 * passwords, the codes it sent, tokens, devices, settings, records by device and time, files,
 * accounts being deleted) and how it answers each endpoint, with the keys of the app's entity
 * classes. Every JSON reply is an object with error_id (0 = ok, else a code of the app's ErrorCode),
 * except the time-zone table, which the app reads as an array, and a file download, which is the
 * file's bytes. The account-deletion calls also answer status (0 = ok) and refuse with HTTP 500.
 * The third-party sign-in pages (outside /v1.0/) are HTML for the app's web view.
 * The Google Fit links (/api/v1/googlefit/...) answer the app's other client: code as text ("200" =
 * ok) and data.
 */
final class CloudBackend {

    static final int SUCCESS = 0, UNSUPPORTED = 1, REQUIRED_PARAMS = 2, PARAMS_TYPE_ERROR = 3, INVALID = 5, NOT_FOUND = 6, EXIST = 7,
            UNAUTHORIZED = 10, FORBIDDEN = 11;

    /** Record lists: path name -> list key and the key of each record's time. */
    private static final Map<String, String[]> RECORDS = new HashMap<>();
    static {
        RECORDS.put("activity", new String[]{"activity", "start_time"});
        RECORDS.put("timeline", new String[]{"timeline", "start_time"});
        RECORDS.put("health", new String[]{"heartInfos", "check_time"});
        RECORDS.put("healthsummary", new String[]{"healthsummary", "check_time"});
        RECORDS.put("workout", new String[]{"workout", "saveTime"});
    }
    /** Records with the same time and the same values of these keys are one record. */
    private static final List<String> RECORD_KINDS = Arrays.asList("type", "action_type", "dataType", "lapNum");
    /** Per-device documents, stored as sent: settings, daily goals, upload timestamps. */
    private static final List<String> DOCUMENTS = Arrays.asList("settings", "dailyrecord", "timestamp");
    /** Request keys that are not part of a stored account. */
    private static final List<String> NOT_STORED = Arrays.asList("password", "new_password", "vcode", "sid",
            "language", "access_token", "secret", "uid", "error_id", "error_msg", "error_field", "expired_at",
            "expired_time", "account_expired_time");

    static final class Request {
        String method, path, contentType, token;
        Map<String, String> query;
        byte[] body;
        JsonObject json;
    }

    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        String location;
        byte[] body;
    }

    private static final class Code {
        String to, code;
        /** The app has checked it (vcs/<sid>): it proves the address once, for a password change. */
        boolean verified;
    }

    private static final class StoredFile {
        String contentType;
        byte[] bytes;
    }

    private final SecureRandom random = new SecureRandom();
    /**
     * Each new account takes this value and raises it by one. The counter is never reset, so a
     * deleted uid is not handed out again.
     */
    private long nextUid = 15545197900000001L;
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();      // uid -> profile
    private final Map<String, String> passwords = new HashMap<>();              // uid -> password
    private final Map<String, String> tokens = new HashMap<>();                 // token -> uid
    private final Map<String, Code> codes = new HashMap<>();                    // sid -> code
    /**
     * Codes are not delivered anywhere in this stub. The newest code for each address is kept here
     * so that lastCode can hand it out, and a later code for the same address overwrites the older
     * one.
     */
    private final Map<String, String> mailbox = new HashMap<>();                // to -> last code
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();      // device_id -> device
    private final Map<String, String> deviceOwners = new HashMap<>();           // device_id -> uid
    private final Map<String, JsonObject> documents = new HashMap<>();          // "kind/id" -> document
    private final Map<String, TreeMap<String, JsonObject>> records = new HashMap<>(); // "kind/device" -> records
    private final Map<String, Map<Integer, JsonObject>> badges = new HashMap<>(); // id -> badgeId -> badge
    private final Map<String, StoredFile> files = new HashMap<>();               // fid -> file
    private final Map<String, Long> deletions = new HashMap<>();                 // uid -> time of deletion
    private final Map<String, String[]> signInUsers = new HashMap<>();           // platform -> openid, name
    private final Map<String, String[]> signIns = new HashMap<>();               // one-time code -> platform, openid, name
    private final Map<String, JsonObject> fitLinks = new HashMap<>();            // uid -> Google Fit link

    synchronized String lastCode(String to) {
        return mailbox.get(to);
    }

    synchronized void signInAs(String platform, String openid, String name) {
        if (openid == null) signInUsers.remove(platform);
        else signInUsers.put(platform, new String[]{openid, name});
    }

    synchronized Reply handle(Request r) {
        if (r.path.equals("/v1.1/timezones") && r.method.equals("GET")) return json(timeZones());
        if (r.path.startsWith("/account/thirdParty") && r.method.equals("GET")) return signInPage(r.path, r.query);
        if (r.path.startsWith("/api/v1/googlefit/")) return googleFit(r);
        if (!r.path.startsWith("/v1.0/")) return error(UNSUPPORTED, "unknown path");
        String[] p = r.path.substring("/v1.0/".length()).split("/");
        boolean multipart = r.contentType != null && r.contentType.startsWith("multipart/");
        if (!multipart) {
            // An empty body, or JSON that is not an object, leaves an empty JsonObject in r.json,
            // so the handlers can read keys without a null check.
            String text = new String(r.body, StandardCharsets.UTF_8).trim();
            JsonElement parsed;
            try {
                parsed = text.isEmpty() ? null : JsonParser.parseString(text);
            } catch (JsonParseException e) {
                return error(PARAMS_TYPE_ERROR, "body is not JSON");
            }
            r.json = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }
        String m = r.method;
        if (p[0].equals("account")) {
            if (p.length == 2 && m.equals("POST")) {
                switch (p[1]) {
                    case "login": return login(r.json);
                    case "tplogin": return thirdPartyLogin(r.json);
                    case "register": return register(r.json);
                    case "modifypassword": return modifyPassword(r.json);
                    case "logout": return logout(r.token);
                    case "refresh_token": return refreshToken(r.token);
                }
            }
            if (p.length == 3 && p[2].equals("registered") && m.equals("GET")) return registered(p[1], r.token);
            if (p.length == 3 && p[2].equals("verify") && m.equals("POST")) return verifyUser(p[1], r.json, r.token);
            if (p.length == 3 && p[2].equals("unregister") && m.equals("POST")) return unregister(p[1], r.json, r.token);
            if (p.length == 2 && m.equals("GET")) return getAccount(p[1], r.token);
            if (p.length == 2 && (m.equals("PUT") || m.equals("PATCH"))) return putAccount(p[1], r.json, r.token);
        } else if (p[0].equals("vcs")) {
            if (p.length == 1 && m.equals("POST")) return sendCode(r.json);
            if (p.length == 2 && m.equals("DELETE")) return deleteCode(p[1]);
            if (p.length == 2) return verifyCode(p[1], r.json);
        } else if (p[0].equals("fs")) {
            String uid = tokens.get(r.token);
            if (uid == null) return error(UNAUTHORIZED, "unknown token");
            if (p.length == 1 && m.equals("POST")) return upload(r);
            if (p.length == 2 && m.equals("GET")) return download(p[1]);
            if (p.length == 2) return deleteFile(p[1]);
        } else {
            String uid = tokens.get(r.token);
            if (uid == null) return error(UNAUTHORIZED, "unknown token");
            if (p[0].equals("device") && p.length == 1 && m.equals("GET")) return deviceList(uid);
            if (p[0].equals("device") && p.length == 2) return device(m, p[1], r.json, uid);
            if (p.length == 2 && DOCUMENTS.contains(p[0])) return document(m, p[0] + "/" + p[1], r.json);
            if (p.length == 2 && RECORDS.containsKey(p[0])) return records(m, p[0], p[1], r.query, r.json);
            if (p.length == 3 && p[0].equals("data") && p[2].equals("filtrate") && m.equals("DELETE")) return filtrate(p[1], r.json);
            if (p.length == 2 && p[0].equals("badge")) return badges(m, p[1], r.json);
        }
        return error(UNSUPPORTED, "unsupported: " + m + " " + r.path);
    }

    // ---- accounts ----

    private Reply login(JsonObject body) {
        String name = string(body, "username");
        if (name.isEmpty()) name = string(body, "email");
        if (name.isEmpty() || string(body, "password").isEmpty()) return error(REQUIRED_PARAMS, "username and password");
        String uid = findAccount(name);
        if (uid == null) return error(NOT_FOUND, "no such user", "username");
        if (!passwords.get(uid).equals(string(body, "password"))) return error(INVALID, "wrong password", "password");
        return signedIn(uid);
    }

    private Reply thirdPartyLogin(JsonObject body) {
        String platform = string(body, "platform"), openid = string(body, "openid");
        if (platform.isEmpty() || openid.isEmpty()) return error(REQUIRED_PARAMS, "platform and openid");
        for (Map.Entry<String, JsonObject> e : accounts.entrySet()) {
            if (platform.equals(string(e.getValue(), "platform")) && openid.equals(string(e.getValue(), "openid"))) {
                return signedIn(e.getKey());
            }
        }
        String name = string(body, "username");
        if (name.isEmpty() || findAccount(name) != null) name = platform + "_" + openid;
        JsonObject profile = new JsonObject();
        profile.addProperty("username", name);
        profile.addProperty("platform", platform);
        profile.addProperty("openid", openid);
        return signedIn(newAccount(profile, ""));
    }

    private Reply register(JsonObject body) {
        String name = string(body, "username"), password = string(body, "password");
        if (name.isEmpty() || password.isEmpty()) return error(REQUIRED_PARAMS, "username and password");
        if (findAccount(name) != null) return error(EXIST, "username is taken", "username");
        Code code = codes.get(string(body, "sid"));
        boolean addressed = code != null && (code.to.equals(string(body, "email"))
                || code.to.equals(string(body, "phone")) || code.to.equals(name));
        if (!addressed || !code.code.equals(string(body, "vcode"))) return error(INVALID, "wrong code", "vcode");
        codes.remove(string(body, "sid"));
        return signedIn(newAccount(body, password));
    }

    private Reply modifyPassword(JsonObject body) {
        String name = string(body, "username");
        if (name.isEmpty()) name = string(body, "phone");
        if (name.isEmpty() || string(body, "password").isEmpty()) return error(REQUIRED_PARAMS, "username and password");
        String uid = findAccount(name);
        if (uid == null) return error(NOT_FOUND, "no such user", "username");
        String phone = string(body, "phone");
        if (!phone.isEmpty() && !phone.equals(string(accounts.get(uid), "phone"))) {
            return error(INVALID, "phone does not match", "phone");
        }
        if (!takeCode(body, string(accounts.get(uid), "email"), string(accounts.get(uid), "phone"))) {
            return error(INVALID, "no checked code", "vcode");
        }
        passwords.put(uid, string(body, "password"));
        // Changing the password ends every session of the account, because all tokens that map to
        // its uid are removed.
        tokens.values().removeIf(uid::equals);
        JsonObject reply = ok();
        reply.addProperty("uid", uid);
        return json(reply);
    }

    private Reply logout(String token) {
        if (tokens.remove(token) == null) return error(UNAUTHORIZED, "unknown token");
        return json(ok());
    }

    private Reply refreshToken(String token) {
        // The given token is removed before signedIn issues a new one, so a refresh swaps one
        // token for another instead of adding a second.
        String uid = tokens.remove(token);
        if (uid == null) return error(UNAUTHORIZED, "unknown token");
        return signedIn(uid);
    }

    private Reply registered(String name, String token) {
        String uid = findAccount(name);
        JsonObject reply = ok();
        reply.addProperty("registered", uid != null);
        reply.addProperty("isme", uid != null && uid.equals(tokens.get(token)));
        return json(reply);
    }

    private Reply getAccount(String uid, String token) {
        String caller = tokens.get(token);
        if (caller == null) return error(UNAUTHORIZED, "unknown token");
        if (!accounts.containsKey(uid)) return error(NOT_FOUND, "no such user", "uid");
        if (!uid.equals(caller)) return error(FORBIDDEN, "another user's account", "uid");
        return json(accountReply(uid));
    }

    private Reply putAccount(String uid, JsonObject body, String token) {
        String caller = tokens.get(token);
        if (caller == null) return error(UNAUTHORIZED, "unknown token");
        if (!accounts.containsKey(uid)) return error(NOT_FOUND, "no such user", "uid");
        if (!uid.equals(caller)) return error(FORBIDDEN, "another user's account", "uid");
        String name = string(body, "username");
        String holder = name.isEmpty() ? null : findAccount(name);
        if (holder != null && !holder.equals(uid)) return error(EXIST, "username is taken", "username");
        String email = string(body, "email");
        if (!email.isEmpty() && !email.equals(string(accounts.get(uid), "email")) && !takeCode(body, email)) {
            return error(INVALID, "wrong code", "vcode");
        }
        String newPassword = string(body, "new_password");
        if (!newPassword.isEmpty()) {
            if (!passwords.get(uid).equals(string(body, "password"))) return error(INVALID, "wrong password", "password");
            passwords.put(uid, newPassword);
        }
        JsonObject profile = accounts.get(uid);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!NOT_STORED.contains(e.getKey()) && !e.getValue().isJsonNull()) profile.add(e.getKey(), e.getValue());
        }
        return json(accountReply(uid));
    }

    private String newAccount(JsonObject body, String password) {
        String uid = String.valueOf(nextUid++);
        JsonObject profile = new JsonObject();
        profile.addProperty("nickname", "");
        profile.addProperty("gender", "");
        profile.addProperty("profile", "");
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!NOT_STORED.contains(e.getKey()) && !e.getValue().isJsonNull()) profile.add(e.getKey(), e.getValue());
        }
        accounts.put(uid, profile);
        passwords.put(uid, password);
        return uid;
    }

    /** The account whose username, e-mail or phone is name. */
    private String findAccount(String name) {
        for (Map.Entry<String, JsonObject> e : accounts.entrySet()) {
            JsonObject a = e.getValue();
            if (name.equals(string(a, "username")) || name.equals(string(a, "email")) || name.equals(string(a, "phone"))) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * For an account being deleted, account_expired_time is the time of its deletion (else 0):
     * with it the app offers to take the deletion back instead of logging in.
     */
    private Reply signedIn(String uid) {
        String token = hex(16);
        tokens.put(token, uid);
        JsonObject reply = accountReply(uid);
        reply.addProperty("access_token", token);
        reply.addProperty("account_expired_time", deletions.getOrDefault(uid, 0L));
        return json(reply);
    }

    // ---- account deletion ----

    /** Checks the e-mail and password of the account and mails a code for the deletion session. */
    private Reply verifyUser(String uid, JsonObject body, String token) {
        if (!uid.equals(tokens.get(token))) return refused(UNAUTHORIZED, 401, "unknown token");
        String email = string(body, "email");
        if (email.isEmpty() || !email.equals(string(accounts.get(uid), "email"))) return refused(INVALID, 500, "wrong e-mail");
        if (!passwords.get(uid).equals(string(body, "password"))) return refused(INVALID, 500, "wrong password");
        Code code = new Code();
        code.to = email;
        code.code = String.format("%06d", random.nextInt(1000000));
        String session = hex(8);
        codes.put(session, code);
        mailbox.put(email, code.code);
        JsonObject reply = ok();
        reply.addProperty("status", SUCCESS);
        reply.addProperty("session_id", session);
        return json(reply);
    }

    /**
     * confirm "confirm" with the mailed code of the session deletes the account (its sessions end,
     * and a login only offers to take it back); confirm "cancel" takes the deletion back.
     */
    private Reply unregister(String uid, JsonObject body, String token) {
        if (!uid.equals(tokens.get(token))) return refused(UNAUTHORIZED, 401, "unknown token");
        String confirm = string(body, "confirm");
        if (confirm.equals("cancel")) {
            if (deletions.remove(uid) == null) return refused(NOT_FOUND, 500, "no deletion under way");
        } else if (confirm.equals("confirm")) {
            Code code = codes.get(string(body, "session_id"));
            if (code == null || !code.to.equals(string(accounts.get(uid), "email"))
                    || !code.code.equals(string(body, "code"))) return refused(INVALID, 500, "wrong code");
            codes.remove(string(body, "session_id"));
            deletions.put(uid, System.currentTimeMillis());
            tokens.values().removeIf(uid::equals);
        } else {
            return refused(REQUIRED_PARAMS, 500, "confirm");
        }
        JsonObject reply = ok();
        reply.addProperty("status", SUCCESS);
        return json(reply);
    }

    private JsonObject accountReply(String uid) {
        JsonObject reply = accounts.get(uid).deepCopy();
        reply.addProperty("uid", uid);
        reply.addProperty("error_id", SUCCESS);
        reply.addProperty("error_msg", "");
        return reply;
    }

    // ---- verification codes ----

    private Reply sendCode(JsonObject body) {
        String to = string(body, "to");
        if (to.isEmpty()) return error(REQUIRED_PARAMS, "to", "to");
        Code code = new Code();
        code.to = to;
        code.code = String.format("%06d", random.nextInt(1000000));
        String sid = hex(8);
        codes.put(sid, code);
        mailbox.put(to, code.code);
        JsonObject reply = ok();
        reply.addProperty("sid", sid);
        reply.addProperty("to", to);
        return json(reply);
    }

    private Reply verifyCode(String sid, JsonObject body) {
        Code code = codes.get(sid);
        if (code == null) return error(NOT_FOUND, "no such code", "sid");
        if (!code.code.equals(string(body, "vcode"))) return error(INVALID, "wrong code", "vcode");
        code.verified = true;
        JsonObject reply = ok();
        reply.addProperty("sid", sid);
        return json(reply);
    }

    private Reply deleteCode(String sid) {
        if (codes.remove(sid) == null) return error(NOT_FOUND, "no such code", "sid");
        return json(ok());
    }

    /**
     * Takes the code that proves one of the addresses: the body's sid with its vcode, else one the
     * app has checked. Each code serves once.
     */
    private boolean takeCode(JsonObject body, String... addresses) {
        List<String> to = Arrays.asList(addresses);
        Code given = codes.get(string(body, "sid"));
        // If the sid's code went to another address, or its vcode differs, the check falls through
        // to the next line. That line removes every checked code for any of the addresses and
        // succeeds when at least one was removed.
        if (given != null && to.contains(given.to) && given.code.equals(string(body, "vcode"))) {
            return codes.remove(string(body, "sid")) != null;
        }
        return codes.values().removeIf(code -> code.verified && to.contains(code.to));
    }

    // ---- devices, settings, records, badges ----

    private Reply deviceList(String uid) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : devices.entrySet()) {
            if (uid.equals(deviceOwners.get(e.getKey()))) list.add(e.getValue());
        }
        JsonObject reply = ok();
        reply.add("devices", list);
        return json(reply);
    }

    private Reply device(String method, String id, JsonObject body, String uid) {
        String owner = deviceOwners.get(id);
        if (owner != null && !owner.equals(uid)) return error(FORBIDDEN, "another user's device", "device_id");
        if (method.equals("GET")) {
            if (owner == null) return error(NOT_FOUND, "no such device", "device_id");
            JsonObject reply = devices.get(id).deepCopy();
            reply.addProperty("error_id", SUCCESS);
            return json(reply);
        }
        if (method.equals("DELETE")) {
            if (owner == null) return error(NOT_FOUND, "no such device", "device_id");
            devices.remove(id);
            deviceOwners.remove(id);
            return json(ok());
        }
        JsonObject device = devices.computeIfAbsent(id, k -> new JsonObject());
        merge(device, body);
        device.addProperty("device_id", id);
        deviceOwners.put(id, uid);
        return json(ok());
    }

    private Reply document(String method, String key, JsonObject body) {
        if (method.equals("GET")) {
            JsonObject document = documents.get(key);
            if (document == null) return error(NOT_FOUND, "nothing stored", "device_id");
            JsonObject reply = document.deepCopy();
            reply.addProperty("error_id", SUCCESS);
            reply.addProperty("error_msg", "");
            return json(reply);
        }
        if (method.equals("DELETE")) {
            return documents.remove(key) == null ? error(NOT_FOUND, "nothing stored", "device_id") : json(ok());
        }
        merge(documents.computeIfAbsent(key, k -> new JsonObject()), body);
        return json(ok());
    }

    private Reply records(String method, String kind, String deviceId, Map<String, String> query, JsonObject body) {
        String listKey = RECORDS.get(kind)[0], timeKey = RECORDS.get(kind)[1];
        TreeMap<String, JsonObject> stored = records.computeIfAbsent(kind + "/" + deviceId, k -> new TreeMap<>());
        if (method.equals("GET")) {
            long start = number(query.get("start_time"), Long.MIN_VALUE);
            // A missing, unparsable or zero end_time means no upper bound.
            long end = number(query.get("end_time"), 0);
            if (end <= 0) end = Long.MAX_VALUE;
            int size = (int) number(query.get("page_size"), 0);
            if (size <= 0) size = 100;
            int from = (int) Math.max(0, number(query.get("page_token"), 0));
            List<JsonObject> window = new ArrayList<>();
            for (JsonObject record : stored.values()) {
                long time = record.has(timeKey) ? record.get(timeKey).getAsLong() : 0;
                if (time >= start && time <= end) window.add(record);
            }
            JsonArray page = new JsonArray();
            // For example, with 250 records in the window, page_size 100 and page_token 200, the
            // page holds items 200 to 249, total is 50 and new_page_token is empty. With
            // page_token 0, the same query gives total 250 and new_page_token "100".
            for (int i = from; i < Math.min(window.size(), from + size); i++) page.add(window.get(i));
            JsonObject reply = ok();
            reply.addProperty("device_id", deviceId);
            // The items left from this page on: the app asks for the next page while this is
            // more than its page size.
            reply.addProperty("total", Math.max(0, window.size() - from));
            reply.addProperty("new_page_token", from + size < window.size() ? String.valueOf(from + size) : "");
            reply.add(listKey, page);
            return json(reply);
        }
        boolean upload = !method.equals("DELETE") && body.has(listKey) && body.get(listKey).isJsonArray();
        if (upload) {
            for (JsonElement e : body.getAsJsonArray(listKey)) {
                if (!e.isJsonObject() || !e.getAsJsonObject().has(timeKey)) return error(REQUIRED_PARAMS, timeKey, timeKey);
                JsonObject record = e.getAsJsonObject();
                // A record with the same time and the same kind keys as a stored one gets the same
                // key, so uploading it again replaces the stored record instead of adding a
                // duplicate.
                stored.put(recordKey(record, timeKey), record);
            }
            return json(ok());
        }
        // A delete: the listed check times, or else the time window of the body.
        List<Long> times = new ArrayList<>();
        if (body.has("delete_check_times") && body.get("delete_check_times").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("delete_check_times")) times.add(e.getAsLong());
        }
        long start = body.has("start_time") ? body.get("start_time").getAsLong() : Long.MIN_VALUE;
        // As with GET, an end_time of zero or less means no upper bound.
        long end = body.has("end_time") && body.get("end_time").getAsLong() > 0 ? body.get("end_time").getAsLong() : Long.MAX_VALUE;
        if (times.isEmpty() && !body.has("start_time")) return error(REQUIRED_PARAMS, "delete_check_times or start_time");
        stored.values().removeIf(record -> {
            long time = record.get(timeKey).getAsLong();
            return times.isEmpty() ? time >= start && time <= end : times.contains(time);
        });
        return json(ok());
    }

    /**
     * Deletes a device's records by the filters of the body (TodayInfoEntity): for each, the records of
     * its dbname between start_time and end_time whose action_type is one of its action_type (all of
     * them when that list is empty).
     */
    private Reply filtrate(String deviceId, JsonObject body) {
        if (deviceId.isEmpty()) return error(REQUIRED_PARAMS, "device_id", "device_id");
        if (!body.has("filtrate") || !body.get("filtrate").isJsonArray()) return error(REQUIRED_PARAMS, "filtrate", "filtrate");
        for (JsonElement e : body.getAsJsonArray("filtrate")) {
            JsonObject filter = e.getAsJsonObject();
            String kind = string(filter, "dbname");
            if (!RECORDS.containsKey(kind)) return error(PARAMS_TYPE_ERROR, "unknown dbname " + kind, "dbname");
            String timeKey = RECORDS.get(kind)[1];
            long start = filter.has("start_time") ? filter.get("start_time").getAsLong() : Long.MIN_VALUE;
            long end = filter.has("end_time") ? filter.get("end_time").getAsLong() : Long.MAX_VALUE;
            List<String> types = new ArrayList<>();
            if (filter.has("action_type") && filter.get("action_type").isJsonArray()) {
                for (JsonElement type : filter.getAsJsonArray("action_type")) types.add(type.getAsString());
            }
            TreeMap<String, JsonObject> stored = records.get(kind + "/" + deviceId);
            if (stored == null) continue;
            stored.values().removeIf(record -> {
                long time = record.get(timeKey).getAsLong();
                return time >= start && time <= end
                        && (types.isEmpty() || types.contains(string(record, "action_type")));
            });
        }
        return json(ok());
    }

    private static String recordKey(JsonObject record, String timeKey) {
        // Sign bit flipped, so the keys sort by time.
        StringBuilder key = new StringBuilder(String.format("%016x", record.get(timeKey).getAsLong() ^ Long.MIN_VALUE));
        for (String kind : RECORD_KINDS) {
            if (record.has(kind)) key.append('|').append(record.get(kind).toString());
        }
        return key.toString();
    }

    private Reply badges(String method, String id, JsonObject body) {
        Map<Integer, JsonObject> stored = badges.computeIfAbsent(id, k -> new TreeMap<>());
        if (method.equals("GET")) {
            JsonArray list = new JsonArray();
            stored.values().forEach(list::add);
            JsonObject reply = ok();
            reply.add("badges", list);
            return json(reply);
        }
        if (!body.has("badgeId")) return error(REQUIRED_PARAMS, "badgeId", "badgeId");
        merge(stored.computeIfAbsent(body.get("badgeId").getAsInt(), k -> new JsonObject()), body);
        return json(ok());
    }

    // ---- files ----

    private Reply upload(Request r) {
        String boundary = null;
        for (String part : String.valueOf(r.contentType).split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) boundary = part.substring("boundary=".length()).replace("\"", "");
        }
        if (boundary == null) return error(REQUIRED_PARAMS, "multipart file", "file");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(r.body, delimiter, 0);
        while (at >= 0) {
            // The 2 skips the CRLF after the delimiter. The part's content starts after the blank
            // line that ends its headers, and it ends 2 bytes before the next delimiter, at the
            // CRLF that precedes it.
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(r.body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(r.body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("filename=")) {
                StoredFile file = new StoredFile();
                file.contentType = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) file.contentType = line.substring(13).trim();
                }
                file.bytes = Arrays.copyOfRange(r.body, headersEnd + 4, next - 2);
                // A fid is the count of stored files plus one, a comma, then ten hex digits. Only
                // the first part that carries a filename is stored.
                String fid = (files.size() + 1) + "," + hex(5);
                files.put(fid, file);
                JsonObject reply = ok();
                reply.addProperty("fid", fid);
                reply.addProperty("type", r.query.getOrDefault("type", ""));
                reply.addProperty("duration", number(r.query.get("duration"), 0));
                return json(reply);
            }
            at = next;
        }
        return error(REQUIRED_PARAMS, "multipart file", "file");
    }

    private Reply download(String fid) {
        StoredFile file = files.get(fid);
        if (file == null) {
            // The app reads the status of a download alone: a missing file is not a 2xx.
            Reply reply = error(NOT_FOUND, "no such file", "fid");
            reply.status = 404;
            return reply;
        }
        Reply reply = new Reply();
        reply.contentType = file.contentType;
        reply.body = file.bytes;
        return reply;
    }

    private Reply deleteFile(String fid) {
        if (files.remove(fid) == null) return error(NOT_FOUND, "no such file", "fid");
        JsonObject reply = ok();
        reply.addProperty("fid", fid);
        return json(reply);
    }

    // ---- third-party sign-in pages ----

    /**
     * Stands in for the sign-in service behind the cloud's third-party sign-in page: the page of a
     * platform signs in the user set for it (signInAs) and sends the browser on to the callback
     * page with a one-time code, or with error=cancelled when none is set. The callback page's body
     * is the JSON the app reads: status 1 with platform, openid, name and a token, else status 0.
     */
    private Reply signInPage(String path, Map<String, String> query) {
        if (path.equals("/account/thirdParty")) {
            String platform = query.getOrDefault("platform", "");
            String[] user = signInUsers.get(platform);
            Reply reply = new Reply();
            reply.status = 302;
            reply.location = "/account/thirdParty/callback?platform=" + platform;
            if (user == null) {
                reply.location += "&error=cancelled";
            } else {
                String code = hex(8);
                signIns.put(code, new String[]{platform, user[0], user[1]});
                reply.location += "&code=" + code;
            }
            reply.body = new byte[0];
            return reply;
        }
        if (!path.equals("/account/thirdParty/callback")) return error(NOT_FOUND, "no such page");
        String[] signIn = signIns.remove(query.getOrDefault("code", ""));
        JsonObject body = new JsonObject();
        if (signIn == null) {
            body.addProperty("status", 0);
            body.addProperty("error", query.getOrDefault("error", "no sign-in"));
        } else {
            body.addProperty("status", 1);
            body.addProperty("platform", signIn[0]);
            body.addProperty("openid", signIn[1]);
            body.addProperty("name", signIn[2]);
            body.addProperty("token", hex(16));
        }
        Reply reply = new Reply();
        reply.contentType = "text/html; charset=utf-8";
        reply.body = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    // ---- Google Fit links ----

    /**
     * bind/user links the user's Google account and its tokens (code 1801 when another user has
     * linked it), shutdown/sync drops the link, token/detail answers it as data (1802: no link).
     */
    private Reply googleFit(Request r) {
        JsonObject body = new JsonObject();
        String text = new String(r.body, StandardCharsets.UTF_8).trim();
        try {
            JsonElement parsed = text.isEmpty() ? null : JsonParser.parseString(text);
            if (parsed != null && parsed.isJsonObject()) body = parsed.getAsJsonObject();
        } catch (JsonParseException e) {
            return fit("400", null);
        }
        String action = r.method + " " + r.path.substring("/api/v1/googlefit/".length());
        String uid = action.startsWith("GET") ? r.query.getOrDefault("userId", "") : string(body, "userId");
        if (!accounts.containsKey(uid)) return fit("1802", null);
        switch (action) {
            case "POST bind/user":
                String name = string(body, "accountName");
                if (name.isEmpty() || string(body, "refreshToken").isEmpty()) return fit("400", null);
                for (Map.Entry<String, JsonObject> e : fitLinks.entrySet()) {
                    if (!e.getKey().equals(uid) && name.equals(string(e.getValue(), "accountName"))) return fit("1801", null);
                }
                JsonObject link = new JsonObject();
                link.addProperty("accountName", name);
                link.addProperty("refreshToken", string(body, "refreshToken"));
                link.addProperty("accessToken", string(body, "accessToken"));
                link.addProperty("authStatus", string(body, "accessToken").isEmpty() ? "N" : "Y");
                link.addProperty("syncStatus", "Y");
                fitLinks.put(uid, link);
                return fit("200", null);
            case "POST shutdown/sync":
                return fit(fitLinks.remove(uid) == null ? "1802" : "200", null);
            case "GET token/detail":
                return fitLinks.containsKey(uid) ? fit("200", fitLinks.get(uid)) : fit("1802", null);
        }
        return fit("404", null);
    }

    private static Reply fit(String code, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.add("data", data);
        return json(reply);
    }

    // ---- time zones ----

    /**
     * One zone per UTC offset of the JDK's time-zone database (the first region/city id of each),
     * by offset: TimeZoneId, gmtoffset (standard offset, "+08:00") and dstoffset (hours while
     * daylight saving is on, or the standard offset where there is none).
     */
    private static JsonArray timeZones() {
        TreeMap<Integer, String> byOffset = new TreeMap<>();
        Instant now = Instant.now();
        for (String id : new java.util.TreeSet<>(ZoneId.getAvailableZoneIds())) {
            if (!id.matches("(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/[A-Za-z_]+")) continue;
            // The ids are walked in sorted order and putIfAbsent keeps the first one, so each
            // offset gets the alphabetically first matching region/city id.
            byOffset.putIfAbsent(ZoneId.of(id).getRules().getStandardOffset(now).getTotalSeconds(), id);
        }
        JsonArray table = new JsonArray();
        for (Map.Entry<Integer, String> e : byOffset.entrySet()) {
            ZoneRules rules = ZoneId.of(e.getValue()).getRules();
            int daylight = 0;
            for (ZoneOffsetTransitionRule rule : rules.getTransitionRules()) {
                daylight = Math.max(daylight, rule.getOffsetAfter().getTotalSeconds() - rule.getStandardOffset().getTotalSeconds());
            }
            JsonObject zone = new JsonObject();
            zone.addProperty("TimeZoneId", e.getValue());
            // ZoneOffset names a zero offset "Z", which is rewritten to "+00:00" so that every
            // entry has the same form.
            zone.addProperty("gmtoffset", ZoneOffset.ofTotalSeconds(e.getKey()).getId().replace("Z", "+00:00"));
            // For example, a zone at 3600 seconds standard offset whose rules add 3600 seconds in
            // summer gives 2.0. A zone with no transition rules gives its standard offset in
            // hours.
            zone.addProperty("dstoffset", (e.getKey() + daylight) / 3600f);
            zone.addProperty("countryname", "");
            zone.addProperty("lat", "");
            zone.addProperty("lng", "");
            table.add(zone);
        }
        return table;
    }

    // ---- helpers ----

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (!e.getKey().startsWith("error_")) into.add(e.getKey(), e.getValue());
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long number(String text, long otherwise) {
        try {
            return Long.parseLong(text);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("error_id", SUCCESS);
        o.addProperty("error_msg", "");
        return o;
    }

    private static Reply error(int id, String message) {
        return error(id, message, "");
    }

    private static Reply error(int id, String message, String field) {
        JsonObject o = new JsonObject();
        o.addProperty("error_id", id);
        o.addProperty("error_msg", message);
        o.addProperty("error_field", field);
        return json(o);
    }

    private static Reply refused(int id, int status, String message) {
        Reply reply = error(id, message);
        reply.status = status;
        return reply;
    }

    private static Reply json(JsonElement body) {
        Reply reply = new Reply();
        reply.body = body.toString().getBytes(StandardCharsets.UTF_8);
        return reply;
    }
}
