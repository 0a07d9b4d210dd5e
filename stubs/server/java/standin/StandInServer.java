/*
 * Stand-in for the app's backend: its REST API (OAuth under oauth/, the rest under api/v4/) and the
 * S3 bucket that log and avatar uploads go to, for the tests and the start example. The real
 * backend cannot be had here. It runs on 127.0.0.1 with com.sun.net.httpserver and Gson, keeps its
 * state in memory (Model) and starts empty: a company and its admin come from POST companies.
 * A company's plan is an unpaid trial; once the trial ends its calls get 403 code 1002. Nothing a
 * client sends makes it paid or longer; only test code can, through Model.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Model.Company;
import standin.Model.Device;
import standin.Model.Future;
import standin.Model.Phone;
import standin.Model.Recent;
import standin.Model.Role;
import standin.Model.Status;
import standin.Model.Token;
import standin.Model.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves the app's calls on one HttpServer: handle sends paths under oauth/ and api/v4/ to JSON
 * handlers and every other path to a path-style imitation of S3 object storage. All reads and
 * writes of the shared Model happen while holding its lock. The S3 part does less than S3 itself:
 * it never checks the SigV4 signature in the Authorization header, so a request with a wrong
 * signature is still served, where S3 answers 403 SignatureDoesNotMatch.
 */
public class StandInServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String[] LANGS = {"en", "en-au", "en-ca", "en-gb", "es", "fr", "fr-ca"};
    static final Map<String, Integer> LIMITS = Map.of("groups", 100, "fences", 150, "beacons", 100, "networks", 100);
    static final Map<String, String> KINDS = Map.of("Fence", "fences", "Beacon", "beacons", "Network", "networks");

    public final Model model = new Model();
    /** While true every request is answered 503, as a backend that is down (set by tests). */
    public volatile boolean down;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in-futures");
        t.setDaemon(true);
        return t;
    });

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        // Futures are applied on every request, and each second besides.
        timer.scheduleAtFixedRate(() -> {
            synchronized (model) {
                model.begin();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /** Binds 127.0.0.1 on this port (0: any free port) and starts serving. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        timer.shutdownNow();
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        new CountDownLatch(1).await();
    }

    // Transport

    static class Fail extends RuntimeException {
        final int code;
        final JsonElement body;
        String wwwAuthenticate;

        Fail(int code, JsonElement body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    static class Req {
        final String method, path;
        final Headers headers;
        final Map<String, List<String>> query = new HashMap<>();
        final byte[] body;
        final Headers out = new Headers();
        long lastModified = -1;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            parse(ex.getRequestURI().getRawQuery(), query);
            body = ex.getRequestBody().readAllBytes();
        }

        static void parse(String s, Map<String, List<String>> into) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        String q(String k) {
            List<String> v = query.get(k);
            return v == null ? null : v.get(0);
        }

        int qi(String k, int def) {
            try {
                return q(k) == null ? def : Integer.parseInt(q(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String header(String k) {
            return headers.getFirst(k);
        }

        JsonObject json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            try {
                return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400, obj("code", 400, "message", "Malformed JSON", "details", new JsonArray()));
            }
        }

        Map<String, List<String>> form() {
            Map<String, List<String>> f = new HashMap<>(query);
            parse(new String(body, StandardCharsets.UTF_8), f);
            return f;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (down) {
                send(ex, 503, null, null);
                return;
            }
            Req r = new Req(ex);
            String[] segs = r.path.replaceAll("^/+|/+$", "").split("/");
            if (segs[0].equals("oauth")) {
                synchronized (model) {
                    respond(ex, r, 200, oauth(r, segs));
                }
            } else if (segs[0].equals("api")) {
                if (segs.length < 3 || !segs[1].equals("v4")) throw noRoute();
                api(ex, r, Arrays.copyOfRange(segs, 2, segs.length));
            } else {
                s3(ex, r, segs);
            }
        } catch (Fail f) {
            if (f.wwwAuthenticate != null) ex.getResponseHeaders().set("Www-Authenticate", f.wwwAuthenticate);
            send(ex, f.code, GSON.toJson(f.body).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "{\"status\":500,\"error\":\"Internal Server Error\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        } finally {
            ex.close();
        }
    }

    private static void respond(HttpExchange ex, Req r, int code, JsonElement body) throws IOException {
        ex.getResponseHeaders().putAll(r.out);
        if (body == null) send(ex, code == 200 ? 204 : code, null, null);
        else send(ex, code, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || code == 204 || code == 304;
        ex.sendResponseHeaders(code, empty ? -1 : body.length == 0 ? -1 : body.length);
        if (!empty && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // JSON helpers

    static JsonElement tree(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return GSON.toJsonTree(v);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], tree(kv[i + 1]));
        return o;
    }

    static JsonArray arr(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject sub(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static Set<String> expand(String s) {
        Set<String> set = new HashSet<>();
        if (s != null) for (String x : s.split(",")) if (!x.trim().isEmpty()) set.add(x.trim());
        return set;
    }

    /** The expansions below one key: "status.changed_by_user" gives "changed_by_user" under "status". */
    static Set<String> under(Set<String> ex, String key) {
        Set<String> set = new HashSet<>();
        for (String x : ex) if (x.startsWith(key + ".")) set.add(x.substring(key.length() + 1));
        return set;
    }

    static boolean has(Set<String> ex, String key) {
        return ex.contains(key) || !under(ex, key).isEmpty();
    }

    static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String httpDate(long seconds) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(seconds).atZone(ZoneOffset.UTC));
    }

    static long parseHttpDate(String s) {
        try {
            return ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // Errors, as the client parses them

    static Fail invalid(String field, String value) {
        return new Fail(422, obj("code", 422, "message", "Validation failed: " + field + " " + value,
                "details", arr(List.of(obj(field, value)))));
    }

    static Fail notFound() {
        return new Fail(404, obj("code", 404, "message", "Record not found", "details", new JsonArray()));
    }

    static Fail noRoute() {
        return new Fail(404, obj("status", 404, "error", "Not Found"));
    }

    static Fail unauthorized(String text) {
        Fail f = new Fail(401, obj("error", "invalid_token", "error_description", text));
        f.wwwAuthenticate = "Bearer realm=\"Doorkeeper\", error=\"invalid_token\", error_description=\"" + text + "\"";
        return f;
    }

    static Fail forbidden(String message) {
        return new Fail(403, obj("code", 1001, "message", message, "details", new JsonArray()));
    }

    /** A role without the permission: the 403 carries the company and the user with the role in force. */
    Fail denied(User me) {
        return new Fail(403, obj("company", companyJson(me.company, Set.of()), "user", userJson(me, Set.of("role"), null)));
    }

    void need(User me, String perm) {
        if (!me.role().can(perm)) throw denied(me);
    }

    // OAuth

    private JsonElement oauth(Req r, String[] segs) {
        model.begin();
        Map<String, List<String>> f = r.form();
        String clientId = first(f, "client_id"), secret = first(f, "client_secret");
        if (!r.method.equals("POST") || segs.length != 2) throw noRoute();
        if (blank(clientId) || blank(secret)) {
            throw new Fail(401, obj("error", "invalid_client", "error_description", "Client authentication failed"));
        }
        if (segs[1].equals("revoke")) {
            Token t = model.tokens.get(first(f, "token"));
            if (t != null) t.revoked = true;
            return new JsonObject();
        }
        if (!segs[1].equals("token")) throw noRoute();
        String grant = first(f, "grant_type");
        Fail badGrant = new Fail(401, obj("error", "invalid_grant", "error_description",
                "The provided authorization grant is invalid, expired, revoked, does not match the redirection URI"
                        + " used in the authorization request, or was issued to another client."));
        Token t;
        if ("password".equals(grant)) {
            String login = first(f, "username"), password = first(f, "password");
            User u = login == null ? null : model.findUser(login.trim());
            if (u == null || u.password == null || !u.password.equals(password)) throw badGrant;
            t = model.issue(u);
        } else if ("refresh_token".equals(grant)) {
            String refresh = first(f, "refresh_token");
            Token old = refresh == null ? null : model.tokens.get(refresh);
            if (old == null || old.revoked || !refresh.equals(old.refresh) || !old.user.company.users.contains(old.user)) {
                throw badGrant;
            }
            old.revoked = true;
            t = model.issue(old.user);
        } else if ("client_credentials".equals(grant)) {
            t = model.issue(null);
        } else {
            throw new Fail(400, obj("error", "unsupported_grant_type", "error_description", "The authorization grant type is not supported."));
        }
        return obj("access_token", t.access, "refresh_token", t.refresh, "token_type", "Bearer",
                "expires_in", t.expiresAt - t.createdAt, "scope", "executive", "created_at", t.createdAt);
    }

    static String first(Map<String, List<String>> f, String k) {
        List<String> v = f.get(k);
        return v == null ? null : v.get(0);
    }

    Token auth(Req r) {
        String h = r.header("Authorization");
        Token t = h != null && h.startsWith("Bearer ") ? model.tokens.get(h.substring(7).trim()) : null;
        if (t == null || !t.access.equals(h.substring(7).trim())) throw unauthorized("The access token is invalid");
        if (t.revoked) throw unauthorized("The access token was revoked");
        if (Model.now() >= t.expiresAt) throw unauthorized("The access token expired");
        if (t.user != null && !t.user.company.users.contains(t.user)) throw unauthorized("The access token was revoked");
        return t;
    }

    // REST

    private void api(HttpExchange ex, Req r, String[] p) throws IOException {
        synchronized (model) {
            model.begin();
            Company c = null;
            JsonObject out;
            String m = r.method;
            if (p[0].equals("companies") && p.length == 1 && m.equals("POST")) {
                auth(r);
                c = createCompany(r.json());
                out = obj("companies", companyJson(c, expand("billing,beacons,fences,groups,favorites,networks,roles")));
            } else if (p[0].equals("passwords") && p.length == 1 && m.equals("POST")) {
                auth(r);
                User u = r.q("email") == null ? null : model.findUser(r.q("email").trim());
                if (u == null) throw new Fail(404, obj("code", 404, "message", "Email not found", "details", arr(List.of(obj("email", "not_found")))));
                u.passwordResetAt = Model.now();
                out = new JsonObject();
            } else {
                Token t = auth(r);
                if (t.user == null) throw forbidden("You are not authorized to view this content");
                c = t.user.company;
                if (c.disabled()) {
                    throw new Fail(403, obj("code", 1002, "message", "Company is disabled: the trial has ended",
                            "details", arr(List.of(obj("company", "disabled")))));
                }
                out = route(r, p, t.user);
            }
            if (out != null && m.equals("GET")) {
                String etag = "\"" + md5(GSON.toJson(out).getBytes(StandardCharsets.UTF_8)) + "\"";
                r.out.set("ETag", etag);
                if (r.lastModified >= 0) r.out.set("Last-Modified", httpDate(model.serve(r.lastModified)));
                String inm = r.header("If-None-Match"), ims = r.header("If-Modified-Since");
                boolean same = inm != null ? inm.contains(etag)
                        : ims != null && r.lastModified >= 0 && parseHttpDate(ims) >= r.lastModified;
                if (same) {
                    respond(ex, r, 304, null);
                    return;
                }
            }
            if (out != null && c != null) addMeta(out, c, r.header("SIO-Version"));
            respond(ex, r, 200, out);
        }
    }

    private void addMeta(JsonObject out, Company c, String appVersion) {
        JsonObject meta = sub(out, "meta");
        if (meta == null) out.add("meta", meta = obj("paging", null));
        JsonObject lua = new JsonObject();
        for (String s : Model.SECTIONS) lua.addProperty(s, model.serve(c.updated.get(s)));
        meta.add("last_updated_at", lua);
        meta.add("trusted_cached_at", JsonNull.INSTANCE);
        meta.addProperty("update_available", model.latestAppVersion != null && !model.latestAppVersion.equals(appVersion));
    }

    private JsonObject route(Req r, String[] p, User me) {
        Company c = me.company;
        String kind = LIMITS.containsKey(p[0]) && !p[0].equals("groups") ? p[0] : null;
        StringBuilder k = new StringBuilder(r.method).append(' ').append(kind != null ? "triggers" : p[0]);
        for (int i = 1; i < p.length; i++) {
            k.append('/').append(p[i].matches("\\d+") || i == 1 && p[0].equals("users") && p[i].equals("my") ? "#" : p[i]);
        }
        String id = p.length > 1 ? p[1] : null;
        switch (k.toString()) {
            case "GET users":
                return listUsers(r, me);
            case "POST users": {
                need(me, "manage_company_and_users");
                JsonObject b = r.json();
                return obj("users", userJson(createUser(me, sub(b, "user")), expand(str(b, "expand")), null));
            }
            case "GET users/#": {
                User u = target(me, id);
                if (u != me) need(me, "user_board");
                r.lastModified = u.stamp;
                return obj("users", userJson(u, expand(r.q("expand")), null));
            }
            case "PATCH users/#": {
                User u = target(me, id);
                if (u != me) need(me, "manage_company_and_users");
                JsonObject b = r.json();
                updateUser(me, u, sub(b, "user"));
                return obj("users", userJson(u, expand(str(b, "expand")), null));
            }
            case "DELETE users/#": {
                User u = target(me, id);
                need(me, "manage_company_and_users");
                if (u == me) throw new Fail(403, obj("code", 1003, "message", "You cannot delete yourself", "details", arr(List.of(obj("base", "self")))));
                c.users.remove(u);
                c.usersStamp = model.stamp;
                for (Device d : u.devices) c.safeties.removeIf(x -> d.id.equals(str(x, "device_id")));
                for (User o : c.users) for (Device d : o.devices) d.followUsers.remove(Integer.valueOf(u.id));
                return null;
            }
            case "POST users/#/statuses":
            case "POST users/#/statuses_without_fingerprint": {
                User u = target(me, id);
                need(me, u == me ? "manage_own_status" : "manage_others_status");
                JsonObject b = r.json(), s = sub(b, "status");
                String status = str(s, "status"), comment = str(s, "comment");
                if ("toggle".equalsIgnoreCase(status) && p[2].equals("statuses_without_fingerprint")) {
                    status = u.status.status.equals("in") ? "out" : "in";
                    JsonObject both = sub(s, "comment");
                    comment = both == null ? comment : str(both, status);
                }
                checkStatus(status, comment, false);
                model.setStatus(u, status, comment, s.has("soft") && s.get("soft").getAsBoolean(), u == me ? null : me, "Android");
                Set<String> ex = expand(str(b, "expand"));
                if (p[2].equals("statuses")) return obj("statuses", statusJson(u.status, u, ex));
                return obj("statuses", obj("status", u.status.status, "comment", u.status.comment, "user", userJson(u, under(ex, "user"), null),
                        "changed_by_user", me == u ? null : userJson(me, Set.of(), null), "created_at", u.status.createdAt));
            }
            case "PATCH users/#/statuses/favorite":
            case "PATCH users/#/statuses/unfavorite":
            case "PATCH users/#/statuses/hide": {
                User u = target(me, id);
                if (u != me) throw notFound();
                need(me, "manage_own_status");
                JsonObject s = sub(r.json(), "status");
                String status = str(s, "status"), comment = str(s, "comment");
                comment = blank(comment) ? null : comment;
                Recent found = null;
                for (Recent x : u.recents) if (x.same(status, comment)) found = x;
                if (p[3].equals("hide")) {
                    if (found == null) throw notFound();
                    u.recents.remove(found);
                } else {
                    checkStatus(status, comment, false);
                    if (found == null) u.recents.add(0, found = new Recent(status, comment, false));
                    found.favorite = p[3].equals("favorite");
                }
                model.touch(u);
                return obj("users", userJson(u, Set.of("recents"), null));
            }
            case "GET users/#/statuses": {
                User u = target(me, id);
                if (u != me) need(me, "view_others_archives");
                List<Status> list = new ArrayList<>();
                String f = r.q("created_at");
                for (Status s : u.history) if (f == null || matches(s.createdAt, f)) list.add(s);
                if ("created_at".equals(r.q("sort"))) list.sort(Comparator.comparingLong(s -> s.createdAt));
                Set<String> ex = expand(r.q("expand"));
                List<JsonObject> items = new ArrayList<>();
                for (Status s : list) items.add(statusJson(s, u, ex));
                return page(r, "statuses", items, 25);
            }
            case "GET users/#/futures": {
                User u = target(me, id);
                if (u != me) need(me, "view_others_futures");
                List<Future> list = new ArrayList<>();
                for (Future f : c.futures) if (f.user == u) list.add(f);
                list.sort(Comparator.comparingLong(f -> f.applyAt));
                if ("-apply_at".equals(r.q("sort"))) java.util.Collections.reverse(list);
                List<JsonObject> items = new ArrayList<>();
                for (Future f : list) items.add(futureJson(f, expand(r.q("expand"))));
                return page(r, "futures", items, 25);
            }
            case "POST users/#/futures": {
                User u = target(me, id);
                need(me, u == me ? "manage_own_futures" : "manage_others_futures");
                if (!c.scheduledStatuses) throw forbidden("Scheduled statuses are off for this company");
                JsonObject b = r.json(), fs = sub(b, "future");
                Future f = new Future();
                f.status = str(fs, "status");
                f.comment = blank(str(fs, "comment")) ? null : str(fs, "comment");
                checkStatus(f.status, f.comment, false);
                try {
                    f.applyAt = Long.parseLong(String.valueOf(str(fs, "apply_at")));
                } catch (NumberFormatException e) {
                    throw invalid("apply_at", "not_a_number");
                }
                if (f.applyAt <= Model.now()) throw invalid("apply_at", "greater_than");
                f.id = model.id();
                f.user = u;
                f.changedBy = me;
                c.futures.add(f);
                return obj("futures", futureJson(f, expand(str(b, "expand"))));
            }
            case "DELETE futures/#": {
                Future f = null;
                for (Future x : c.futures) if (x.id.equals(id)) f = x;
                if (f == null) throw notFound();
                need(me, f.user == me ? "manage_own_futures" : "manage_others_futures");
                c.futures.remove(f);
                return null;
            }
            case "GET companies/my":
                return obj("companies", companyJson(c, expand(r.q("expand"))));
            case "POST companies/my/favorites": {
                need(me, "manage_company_and_users");
                JsonObject b = r.json();
                List<String[]> list = new ArrayList<>();
                JsonElement favs = b.get("favorites");
                if (favs != null && favs.isJsonArray()) {
                    for (JsonElement e : favs.getAsJsonArray()) {
                        JsonObject fo = e.getAsJsonObject();
                        String comment = blank(str(fo, "comment")) ? null : str(fo, "comment");
                        checkStatus(str(fo, "status"), comment, false);
                        list.add(new String[]{str(fo, "status"), comment});
                    }
                }
                if (list.size() > 20) throw invalid("base", "greater_than");
                c.favorites.clear();
                c.favorites.addAll(list);
                model.touch(c, "favorites");
                return obj("companies", companyJson(c, expand(str(b, "expand"))));
            }
            case "GET companies/my/badges": {
                need(me, "manage_company_and_users");
                StringBuilder csv = new StringBuilder("id,name\n");
                for (User u : c.users) csv.append(u.id).append(',').append(u.name).append('\n');
                String key = "badges/" + c.id + "-" + c.badgeSalt + ".csv";
                model.s3.put(model.s3Bucket + "/" + key, csv.toString().getBytes(StandardCharsets.UTF_8));
                return obj("badges", obj("url", baseUrl() + model.s3Bucket + "/" + key));
            }
            case "POST companies/my/badges":
                need(me, "manage_company_and_users");
                c.badgeSalt = Model.hex(16);
                model.touch(c, "settings");
                return obj("companies", companyJson(c, Set.of()));
            case "GET groups":
                return page(r, "groups", c.groups, 25);
            case "POST groups":
            case "PATCH groups/#": {
                need(me, "manage_groups_and_memberships");
                JsonObject g = id == null ? null : find(c.groups, id);
                String name = str(sub(r.json(), "group"), "name");
                if (blank(name)) throw invalid("name", "blank");
                for (JsonObject o : c.groups) if (o != g && str(o, "name").equalsIgnoreCase(name.trim())) throw invalid("name", "taken");
                if (g == null) {
                    if (c.groups.size() >= LIMITS.get("groups")) throw invalid("base", "greater_than");
                    c.groups.add(g = obj("id", model.id(), "name", null));
                }
                g.addProperty("name", name.trim());
                for (User u : c.users) for (String[] ms : u.memberships) if (ms[1].equals(str(g, "id"))) model.touch(u);
                model.touch(c, "groups");
                return obj("groups", g);
            }
            case "DELETE groups/#": {
                need(me, "manage_groups_and_memberships");
                JsonObject g = find(c.groups, id);
                c.groups.remove(g);
                for (User u : c.users) if (u.memberships.removeIf(ms -> ms[1].equals(id))) model.touch(u);
                for (JsonObject s : c.safeties) if (id.equals(str(s, "group_id"))) s.add("group_id", JsonNull.INSTANCE);
                model.touch(c, "groups");
                return null;
            }
            case "GET triggers":
                return page(r, kind, c.triggers(kind), 25);
            case "POST triggers":
            case "PATCH triggers/#": {
                need(me, "manage_company_and_users");
                List<JsonObject> list = c.triggers(kind);
                JsonObject t = id == null ? null : find(list, id);
                if (t == null && list.size() >= LIMITS.get(kind)) throw invalid("base", "greater_than");
                JsonObject b = sub(r.json(), kind.substring(0, kind.length() - 1));
                JsonObject next = t != null ? t.deepCopy() : obj("id", model.id(), "name", null,
                        "comment_on_entry", null, "comment_on_exit", null, "status_on_entry", "in", "status_on_exit", "out",
                        "dwell_time_on_entry", 0, "dwell_time_on_exit", 0);
                applyTrigger(kind, next, b == null ? new JsonObject() : b, list, t);
                if (t == null) list.add(t = next);
                else for (String f : next.keySet()) t.add(f, next.get(f));
                model.touch(c, kind);
                return obj(kind, t);
            }
            case "DELETE triggers/#":
                need(me, "manage_company_and_users");
                c.triggers(kind).remove(find(c.triggers(kind), id));
                model.touch(c, kind);
                return null;
            case "POST devices": {
                JsonObject b = sub(r.json(), "device");
                String token = str(b, "token");
                Device d = null;
                for (Device x : me.devices) if (token != null && token.equals(x.token)) d = x;
                if (d == null) {
                    d = new Device();
                    d.id = model.id();
                    d.os = "android";
                    applyDevice(d, b, c);
                    me.devices.add(d);
                } else {
                    applyDevice(d, b, c);
                }
                return obj("devices", deviceJson(d));
            }
            case "GET devices/#":
                return obj("devices", deviceJson(device(me, id)));
            case "PATCH devices/#": {
                Device d = device(me, id);
                applyDevice(d, sub(r.json(), "device"), c);
                return obj("devices", deviceJson(d));
            }
            case "DELETE devices/#":
                me.devices.remove(device(me, id));
                for (JsonObject s : new ArrayList<>(c.safeties)) if (id.equals(str(s, "device_id"))) c.safeties.remove(s);
                return null;
            case "POST devices/#/follow/all":
            case "DELETE devices/#/follow/all": {
                need(me, "followed_users");
                Device d = device(me, id);
                d.followEveryone = r.method.equals("POST");
                d.followUsers.clear();
                return obj("devices", deviceJson(d));
            }
            case "POST devices/#/follow/users":
            case "POST devices/#/follow/users/#":
            case "DELETE devices/#/follow/users/#": {
                need(me, "followed_users");
                Device d = device(me, id);
                List<String> ids = new ArrayList<>();
                if (p.length > 4) ids.add(p[4]);
                else if (r.json().get("user_ids") instanceof JsonArray) for (JsonElement e : r.json().getAsJsonArray("user_ids")) ids.add(e.getAsString());
                if (ids.isEmpty()) throw invalid("user_ids", "blank");
                for (String uid : ids) target(me, uid);
                if (r.method.equals("DELETE")) {
                    if (d.followEveryone) for (User u : c.users) if (u != me) d.followUsers.add(Integer.valueOf(u.id));
                    d.followEveryone = false;
                    d.followUsers.remove(Integer.valueOf(ids.get(0)));
                } else if (!d.followEveryone) {
                    for (String uid : ids) if (!d.followUsers.contains(Integer.valueOf(uid))) d.followUsers.add(Integer.valueOf(uid));
                }
                d.updatedAt = Model.now();
                return obj("devices", deviceJson(d));
            }
            case "GET devices/#/follow/users/followed":
            case "GET devices/#/follow/users/available": {
                need(me, "followed_users");
                Device d = device(me, id);
                boolean followed = p[4].equals("followed");
                List<User> users = new ArrayList<>();
                for (User u : c.users) {
                    if (u != me && followed == (d.followEveryone || d.followUsers.contains(Integer.valueOf(u.id)))) users.add(u);
                }
                users.sort(Comparator.comparing(u -> u.name.toLowerCase()));
                List<JsonObject> items = new ArrayList<>();
                for (User u : users) items.add(userJson(u, Set.of("status"), null));
                return page(r, "users", items, 25);
            }
            case "GET safeties": {
                need(me, "safeties");
                String device = r.q("device_id");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject s : c.safeties) if (blank(device) || device.equals(str(s, "device_id"))) list.add(s);
                return page(r, "safeties", list, 25);
            }
            case "GET safeties/#": {
                need(me, "safeties");
                JsonObject s = find(c.safeties, id);
                JsonObject out = obj("safeties", s);
                if (expand(r.q("expand")).contains("users")) {
                    List<JsonObject> users = new ArrayList<>();
                    for (User u : violators(c, s)) users.add(userJson(u, Set.of("status"), null));
                    out.add("users", arr(users));
                }
                return out;
            }
            case "POST safeties":
            case "PATCH safeties/#": {
                need(me, "safeties");
                JsonObject s = id == null ? null : find(c.safeties, id);
                JsonObject b = sub(r.json(), "safety");
                JsonObject next = s != null ? s.deepCopy() : obj("id", model.id(), "created_at", Model.now());
                applySafety(next, b == null ? new JsonObject() : b, me);
                next.addProperty("updated_at", Model.now());
                if (s == null) c.safeties.add(next);
                else for (String f : next.keySet()) s.add(f, next.get(f));
                return obj("safeties", s == null ? next : s);
            }
            case "DELETE safeties/#":
                need(me, "safeties");
                c.safeties.remove(find(c.safeties, id));
                return null;
            case "POST automatic_update_events": {
                need(me, "manage_own_status");
                JsonArray in = r.json().getAsJsonArray("automatic_update_events"), res = new JsonArray();
                for (JsonElement e : in == null ? new JsonArray() : in) res.add(applyEvent(me, e.getAsJsonObject()));
                return obj("automatic_update_events", res);
            }
            case "GET keys":
                return obj("keys", obj("amazon_access_key", model.s3AccessKey, "amazon_secret_key", model.s3SecretKey, "amazon_bucket", model.s3Bucket));
            case "GET ok":
                return new JsonObject();
            default:
                throw noRoute();
        }
    }

    // Lookups

    User target(User me, String id) {
        if (id.equals("my")) return me;
        for (User u : me.company.users) if (u.id.equals(id)) return u;
        throw notFound();
    }

    Device device(User me, String id) {
        for (Device d : me.devices) if (d.id.equals(id)) return d;
        throw notFound();
    }

    static JsonObject find(List<JsonObject> list, String id) {
        for (JsonObject o : list) if (id.equals(str(o, "id"))) return o;
        throw notFound();
    }

    /** A created_at filter: ">=N", ">N", "<=N", "<N" or "N" in epoch seconds. */
    static boolean matches(long t, String f) {
        String op = f.replaceAll("[0-9.\\s-]+$", "");
        long v;
        try {
            v = new BigDecimal(f.substring(op.length()).trim()).longValue();
        } catch (NumberFormatException e) {
            throw invalid("created_at", "invalid");
        }
        switch (op) {
            case ">=": return t >= v;
            case ">": return t > v;
            case "<=": return t <= v;
            case "<": return t < v;
            case "": return t == v;
            default: throw invalid("created_at", "invalid");
        }
    }

    JsonObject page(Req r, String key, List<JsonObject> items, int defaultSize) {
        int size = Math.max(1, Math.min(5000, r.qi("page_size", defaultSize)));
        int count = items.size(), pages = Math.max(1, (count + size - 1) / size), page = Math.max(1, r.qi("page", 1));
        List<JsonObject> slice = items.subList(Math.min(count, (page - 1) * size), Math.min(count, page * size));
        String prev = page > 1 ? String.valueOf(Math.min(page - 1, pages)) : null, next = page < pages ? String.valueOf(page + 1) : null;
        String href = r.path + "?page_size=" + size + "&page=";
        return obj(key, arr(slice), "meta", obj("paging", obj("page", page, "page_size", size, "page_count", pages, "count", count,
                "previous_page", prev, "next_page", next, "first_href", href + 1, "last_href", href + pages,
                "previous_href", prev == null ? null : href + prev, "next_href", next == null ? null : href + next)));
    }

    JsonObject listUsers(Req r, User me) {
        need(me, "user_board");
        Company c = me.company;
        List<User> users = new ArrayList<>(c.users);
        String group = r.q("group_id"), name = r.q("name"), cached = r.q("cached_at");
        List<String> ids = r.query.get("id[]");
        if (!blank(cached) && !cached.matches("\\d+(\\.\\d+)?")) throw invalid("cached_at", "not_a_number");
        users.removeIf(u -> ids != null && !ids.contains(u.id)
                || !blank(group) && u.memberships.stream().noneMatch(ms -> ms[1].equals(group))
                || !blank(name) && !u.name.toLowerCase().contains(name.trim().toLowerCase())
                || !blank(cached) && u.stamp <= new BigDecimal(cached).doubleValue());
        Comparator<User> order = null;
        for (String s : (r.q("sort") == null ? "name" : r.q("sort")).split(",")) {
            s = s.trim();
            boolean desc = s.startsWith("-");
            String key = desc ? s.substring(1) : s;
            Comparator<User> one;
            if (key.equals("status.status")) one = Comparator.comparing(u -> u.status.status);
            else if (key.equals("status.created_at")) one = Comparator.comparingLong(u -> u.status.createdAt);
            else if (key.equals("created_at")) one = Comparator.comparingLong(u -> u.createdAt);
            else if (key.equals("email")) one = Comparator.comparing(u -> u.email.toLowerCase());
            else if (key.equals("name")) one = Comparator.comparing(u -> u.name.toLowerCase());
            else throw invalid("sort", "inclusion");
            one = desc ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        users.sort(order.thenComparing(u -> Integer.parseInt(u.id)));
        Set<String> ex = expand(r.q("expand")), only = r.q("only") == null ? null : expand(r.q("only"));
        List<JsonObject> items = new ArrayList<>();
        for (User u : users) items.add(userJson(u, ex, only));
        r.lastModified = c.usersStamp;
        return page(r, "users", items, 25);
    }

    // Rendering

    JsonObject userJson(User u, Set<String> ex, Set<String> only) {
        JsonObject o = obj("id", u.id);
        JsonObject base = obj("name", u.name, "email", u.email, "image_url", u.imageUrl, "details", u.details,
                "created_at", u.createdAt, "updated_at", u.updatedAt, "lang", u.lang, "cached_at", u.stamp,
                "role_id", u.roleId, "company_id", u.company.id);
        for (String k : base.keySet()) if (only == null || only.contains(k)) o.add(k, base.get(k));
        if (has(ex, "memberships")) {
            List<JsonObject> ms = new ArrayList<>();
            for (String[] m : u.memberships) {
                ms.add(obj("id", m[0], "group_id", m[1], "_destroy", false, "group", find(u.company.groups, m[1])));
            }
            o.add("memberships", arr(ms));
        }
        if (ex.contains("phones")) {
            List<JsonObject> ps = new ArrayList<>();
            for (Phone p : u.phones) ps.add(obj("id", p.id, "number", p.number, "_destroy", false));
            o.add("phones", arr(ps));
        }
        if (has(ex, "status")) o.add("status", statusJson(u.status, u, under(ex, "status")));
        if (ex.contains("recents")) {
            List<JsonObject> rs = new ArrayList<>();
            for (boolean fav : new boolean[]{true, false}) {
                for (Recent r : u.recents) if (r.favorite == fav) rs.add(obj("status", r.status, "comment", r.comment, "favorite", r.favorite));
            }
            o.add("recents", arr(rs));
        }
        if (ex.contains("role") || ex.contains("roles")) o.add("roles", roleJson(u.role()));
        return o;
    }

    JsonObject statusJson(Status s, User u, Set<String> ex) {
        return obj("status", s.status, "comment", s.comment, "user_id", u.id, "soft", s.soft, "favorite", false,
                "created_at", s.createdAt, "application", obj("name", s.application),
                "changed_by_user", s.changedBy != null && has(ex, "changed_by_user") ? userJson(s.changedBy, under(ex, "changed_by_user"), null) : null,
                "user", has(ex, "user") ? userJson(u, under(ex, "user"), null) : null);
    }

    static JsonObject roleJson(Role r) {
        JsonObject o = obj("id", r.id, "name", r.name);
        r.perms.forEach(o::addProperty);
        o.addProperty("created_at", r.createdAt);
        o.addProperty("updated_at", r.updatedAt);
        return o;
    }

    JsonObject companyJson(Company c, Set<String> ex) {
        JsonObject o = obj("id", c.id, "name", c.name, "badge_salt", c.badgeSalt, "scheduled_statuses", c.scheduledStatuses,
                "logo_url", null, "created_at", c.createdAt, "default_role_id", c.defaultRoleId);
        for (String kind : new String[]{"beacons", "fences", "networks"}) if (ex.contains(kind)) o.add(kind, arr(c.triggers(kind)));
        if (ex.contains("groups")) o.add("groups", arr(c.groups));
        if (ex.contains("favorites")) {
            List<JsonObject> fs = new ArrayList<>();
            for (String[] f : c.favorites) fs.add(obj("status", f[0], "comment", f[1]));
            o.add("favorites", arr(fs));
        }
        if (ex.contains("roles")) {
            List<JsonObject> rs = new ArrayList<>();
            for (Role r : c.roles) rs.add(roleJson(r));
            o.add("roles", arr(rs));
        }
        if (ex.contains("billing")) {
            User admin = c.users.stream().filter(u -> u.role().can("billing")).findFirst().orElse(null);
            o.add("billing", obj("active", !c.disabled(), "admin_name", admin == null ? null : admin.name,
                    "next_billing_date", c.paid ? null : Instant.ofEpochSecond(c.trialEndsAt).atZone(ZoneOffset.UTC).toLocalDate().toString(),
                    "plan", obj("name", c.paid ? "Pro" : "Trial", "limit", c.userLimit, "push", c.paid, "provider", c.paid ? "invoice" : null,
                            "trial", !c.paid, "sub_company_count", 0, "user_count", c.users.size())));
        }
        return o;
    }

    JsonObject futureJson(Future f, Set<String> ex) {
        return obj("id", f.id, "status", f.status, "comment", f.comment, "apply_at", f.applyAt, "user_id", f.user.id,
                "changed_by_user", has(ex, "changed_by_user") ? userJson(f.changedBy, under(ex, "changed_by_user"), null) : null);
    }

    static JsonObject deviceJson(Device d) {
        return obj("id", d.id, "token", d.token, "os", d.os, "follow_everyone", d.followEveryone, "follow_users", d.followUsers,
                "created_at", d.createdAt, "updated_at", d.updatedAt, "active_time", d.activeTime, "on_reminder", d.onReminder,
                "notifications_enabled", d.notificationsEnabled, "deliver_status_notifications", d.deliverStatusNotifications);
    }

    // Changes, with the checks that answer 422

    static void checkStatus(String status, String comment, boolean off) {
        if (!"in".equals(status) && !"out".equals(status) && !(off && "off".equals(status))) throw invalid("status", "inclusion");
        if (comment != null && comment.length() > 50) throw invalid("comment", "too_long");
    }

    void checkEmail(Company own, User self, String email) {
        if (blank(email)) throw invalid("email", "blank");
        if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw invalid("email", "invalid");
        User other = model.findUser(email.trim());
        if (other != null && other != self) throw invalid("email", "taken");
    }

    Company createCompany(JsonObject b) {
        JsonObject co = sub(b, "company"), u = sub(b, "user");
        String name = str(co, "name"), userName = str(u, "user_name"), email = str(u, "email"), password = str(u, "password"), lang = str(u, "lang");
        if (blank(name)) throw invalid("name", "blank");
        if (blank(userName)) throw invalid("name", "blank");
        checkEmail(null, null, email);
        if (blank(password)) throw invalid("password", "blank");
        if (password.length() < 6) throw invalid("password", "too_short");
        if (lang != null && !Arrays.asList(LANGS).contains(lang)) throw invalid("lang", "inclusion");
        return model.createCompany(name.trim(), userName.trim(), email.trim(), password, lang);
    }

    User createUser(User me, JsonObject b) {
        Company c = me.company;
        if (b == null) throw invalid("name", "blank");
        if (blank(str(b, "name"))) throw invalid("name", "blank");
        checkEmail(c, null, str(b, "email"));
        String roleId = str(b, "role_id");
        if (roleId != null && c.role(roleId) == null) throw invalid("role_id", "inclusion");
        if (c.users.size() >= c.userLimit) throw invalid("base", "greater_than");
        User u = model.createUser(c, str(b, "name").trim(), str(b, "email").trim(), roleId == null ? null : c.role(roleId).id);
        try {
            updateUser(me, u, b);
        } catch (Fail f) {
            c.users.remove(u);
            throw f;
        }
        return u;
    }

    /** Applies a UserSend's user: null fields stay as they are. Checks everything before changing anything. */
    void updateUser(User me, User u, JsonObject b) {
        if (b == null) return;
        Company c = u.company;
        String name = str(b, "name"), email = str(b, "email"), lang = str(b, "lang"), roleId = str(b, "role_id");
        if (b.has("name") && name != null && blank(name)) throw invalid("name", "blank");
        if (email != null) checkEmail(c, u, email);
        if (lang != null && !Arrays.asList(LANGS).contains(lang)) throw invalid("lang", "inclusion");
        Role role = roleId == null ? null : c.role(roleId);
        if (roleId != null && role == null) throw invalid("role_id", "inclusion");
        if (role != null && !role.id.equals(u.roleId)) need(me, "manage_company_and_users");
        JsonArray phones = b.has("phones_attributes") && b.get("phones_attributes").isJsonArray() ? b.getAsJsonArray("phones_attributes") : new JsonArray();
        JsonArray members = b.has("memberships_attributes") && b.get("memberships_attributes").isJsonArray() ? b.getAsJsonArray("memberships_attributes") : new JsonArray();
        for (JsonElement e : phones) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "id") != null && u.phones.stream().noneMatch(x -> x.id.equals(str(p, "id")))) throw notFound();
            if (!isTrue(p, "_destroy") && blank(str(p, "number"))) throw invalid("number", "blank");
        }
        List<String> groupIds = new ArrayList<>();
        for (JsonElement e : members) {
            JsonObject m = e.getAsJsonObject();
            String gid = str(m, "group_id") != null ? str(m, "group_id") : str(sub(m, "group"), "id");
            if (!isTrue(m, "_destroy") && str(m, "id") == null) {
                if (gid == null || c.groups.stream().noneMatch(g -> gid.equals(str(g, "id")))) throw invalid("group", "blank");
                groupIds.add(gid);
            }
        }
        if (!members.isEmpty() && me != u) need(me, "manage_groups_and_memberships");
        if (name != null) u.name = name.trim();
        if (email != null) u.email = email.trim();
        if (lang != null) u.lang = lang;
        if (b.has("image_url") && str(b, "image_url") != null) u.imageUrl = str(b, "image_url");
        if (b.has("details") && str(b, "details") != null) u.details = str(b, "details");
        if (role != null) u.roleId = role.id;
        for (JsonElement e : phones) {
            JsonObject p = e.getAsJsonObject();
            String pid = str(p, "id");
            if (isTrue(p, "_destroy")) u.phones.removeIf(x -> x.id.equals(pid));
            else if (pid != null) u.phones.stream().filter(x -> x.id.equals(pid)).forEach(x -> x.number = str(p, "number").trim());
            else {
                Phone ph = new Phone();
                ph.id = model.id();
                ph.number = str(p, "number").trim();
                u.phones.add(ph);
            }
        }
        for (JsonElement e : members) {
            JsonObject m = e.getAsJsonObject();
            String mid = str(m, "id"), gid = str(m, "group_id") != null ? str(m, "group_id") : str(sub(m, "group"), "id");
            if (isTrue(m, "_destroy")) u.memberships.removeIf(x -> x[0].equals(mid) || mid == null && x[1].equals(gid));
        }
        for (String gid : groupIds) {
            if (u.memberships.stream().noneMatch(x -> x[1].equals(gid))) u.memberships.add(new String[]{model.id(), gid});
        }
        model.touch(u);
    }

    static boolean isTrue(JsonObject o, String k) {
        return "true".equals(str(o, k));
    }

    void applyTrigger(String kind, JsonObject t, JsonObject b, List<JsonObject> list, JsonObject self) {
        List<String> fields = new ArrayList<>(List.of("name", "comment_on_entry", "comment_on_exit", "status_on_entry",
                "status_on_exit", "dwell_time_on_entry", "dwell_time_on_exit"));
        fields.addAll(kind.equals("fences") ? List.of("radius", "latitude", "longitude") : List.of(kind.equals("beacons") ? "uuid" : "ssid"));
        for (String f : fields) if (b.has(f) && !b.get(f).isJsonNull()) t.add(f, b.get(f));
        String name = str(t, "name");
        if (blank(name)) throw invalid("name", "blank");
        if (str(t, "comment_on_entry") == null) t.addProperty("comment_on_entry", name);
        if (str(t, "comment_on_exit") == null) t.addProperty("comment_on_exit", "Left " + name);
        for (String side : new String[]{"entry", "exit"}) {
            String status = str(t, "status_on_" + side);
            if (!List.of("in", "out", "off").contains(status)) throw invalid(side, "inclusion");
            if (str(t, "comment_on_" + side).length() > 50) throw invalid("comment", "too_long");
            int dwell = number(t, "dwell_time_on_" + side, "not_an_integer").intValue();
            if (dwell < 0) throw invalid("dwell_time_on_" + side, "greater_than_or_equal_to");
            t.addProperty("dwell_time_on_" + side, dwell);
        }
        if (kind.equals("fences")) {
            double lat = number(t, "latitude", "not_a_number").doubleValue(), lng = number(t, "longitude", "not_a_number").doubleValue();
            if (lat < -90 || lat > 90) throw invalid("latitude", lat < -90 ? "greater_than_or_equal_to" : "less_than_or_equal_to");
            if (lng < -180 || lng > 180) throw invalid("longitude", lng < -180 ? "greater_than_or_equal_to" : "less_than_or_equal_to");
            int radius = number(t, "radius", "not_an_integer").intValue();
            if (radius <= 0) throw invalid("radius", "greater_than");
            t.addProperty("latitude", String.valueOf(lat));
            t.addProperty("longitude", String.valueOf(lng));
            t.addProperty("radius", radius);
        } else {
            String key = kind.equals("beacons") ? "uuid" : "ssid", v = str(t, key);
            if (blank(v)) throw invalid(key, "blank");
            if (key.equals("uuid") && !v.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) throw invalid("uuid", "invalid");
            for (JsonObject o : list) if (o != self && v.equalsIgnoreCase(str(o, key))) throw invalid(key, "taken");
        }
    }

    static BigDecimal number(JsonObject o, String k, String error) {
        try {
            BigDecimal n = new BigDecimal(String.valueOf(str(o, k)).trim());
            if (error.equals("not_an_integer") && n.stripTrailingZeros().scale() > 0) throw invalid(k, error);
            return n;
        } catch (NumberFormatException e) {
            throw invalid(k, error);
        }
    }

    void applyDevice(Device d, JsonObject b, Company c) {
        if (b == null) b = new JsonObject();
        String os = str(b, "os");
        if (os != null && !os.equals("android") && !os.equals("ios")) throw invalid("os", "inclusion");
        JsonObject at = sub(b, "active_time_attributes");
        if (at != null) {
            at = at.deepCopy();
            if (!String.valueOf(str(at, "wdays")).matches("[0-6]{0,7}")) throw invalid("wdays", "invalid");
            if (!String.valueOf(str(at, "time_range")).matches("\\d{1,2}:\\d{2}\\.\\.\\d{1,2}:\\d{2}")) throw invalid("time_range", "invalid");
            try {
                ZoneId.of(String.valueOf(str(at, "time_zone")));
            } catch (RuntimeException e) {
                throw invalid("time_zone", "invalid");
            }
            for (String f : new String[]{"enabled", "on_push", "on_update", "on_safety", "on_reminder"}) at.addProperty(f, isTrue(at, f));
            d.activeTime = at;
        }
        if (b.has("token")) d.token = str(b, "token");
        if (os != null) d.os = os;
        if (str(b, "deliver_status_notifications") != null) d.deliverStatusNotifications = isTrue(b, "deliver_status_notifications");
        if (str(b, "notifications_enabled") != null) d.notificationsEnabled = isTrue(b, "notifications_enabled");
        if (str(b, "on_reminder") != null) d.onReminder = isTrue(b, "on_reminder");
        d.updatedAt = Model.now();
    }

    void applySafety(JsonObject s, JsonObject b, User me) {
        for (String f : new String[]{"name", "group_id", "device_id", "run_time", "run_time_zone", "status", "unsafe_after", "wdays"}) {
            if (b.has(f)) s.add(f, b.get(f));
            else if (!s.has(f)) s.add(f, JsonNull.INSTANCE);
        }
        if (blank(str(s, "name"))) throw invalid("name", "blank");
        checkStatus(str(s, "status"), null, false);
        if (!String.valueOf(str(s, "wdays")).matches("[0-6]{1,7}")) throw invalid("wdays", "invalid");
        String group = str(s, "group_id"), device = str(s, "device_id"), runTime = str(s, "run_time");
        if (group != null && me.company.groups.stream().noneMatch(g -> group.equals(str(g, "id")))) throw invalid("group", "blank");
        if (device == null || me.devices.stream().noneMatch(d -> d.id.equals(device))) throw invalid("device", "blank");
        if (str(s, "unsafe_after") != null) {
            if (number(s, "unsafe_after", "not_an_integer").intValue() <= 0) throw invalid("unsafe_after", "greater_than");
            s.add("run_time", JsonNull.INSTANCE);
        } else if (runTime == null) {
            throw invalid("run_time", "blank");
        } else if (!runTime.matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
            throw invalid("run_time", "invalid");
        } else {
            try {
                ZoneId.of(String.valueOf(str(s, "run_time_zone")));
            } catch (RuntimeException e) {
                throw invalid("run_time_zone", "invalid");
            }
        }
    }

    /** Users of the rule's group (or everyone) with the rule's status, for longer than unsafe_after hours if set. */
    static List<User> violators(Company c, JsonObject s) {
        String group = str(s, "group_id"), hours = str(s, "unsafe_after");
        List<User> out = new ArrayList<>();
        for (User u : c.users) {
            if (group != null && u.memberships.stream().noneMatch(m -> m[1].equals(group))) continue;
            if (!u.status.status.equals(str(s, "status"))) continue;
            if (hours != null && Model.now() - u.status.createdAt < Long.parseLong(hours) * 3600) continue;
            out.add(u);
        }
        return out;
    }

    /** Applies one automatic-update event to the user's status as its trigger says, unless it was abandoned. */
    JsonObject applyEvent(User me, JsonObject e) {
        JsonObject errors = null;
        String kind = KINDS.get(String.valueOf(str(e, "trigger_type"))), type = str(e, "event_type"), deviceId = str(e, "device_id");
        JsonObject trigger = null;
        if (kind != null) for (JsonObject t : me.company.triggers(kind)) if (str(t, "id").equals(str(e, "trigger_id"))) trigger = t;
        if (deviceId == null || me.devices.stream().noneMatch(d -> d.id.equals(deviceId))) errors = obj("device", "blank");
        else if (trigger == null) errors = obj("trigger", "blank");
        else if (!"entry".equals(type) && !"exit".equals(type)) errors = obj("event_type", "inclusion");
        else if (str(e, "abandoned_at") == null) {
            String status = str(trigger, "status_on_" + type);
            if (!status.equals("off")) {
                model.setStatus(me, status, str(trigger, "comment_on_" + type), false, null, "Automatic update");
            }
        }
        // The client reads "errors" as a JSON object: a success leaves it out rather than null.
        JsonObject out = obj("id", model.id());
        if (errors != null) out.add("errors", errors);
        return out;
    }

    // S3: path-style PUT / GET of objects, PUT ?acl

    private void s3(HttpExchange ex, Req r, String[] segs) throws IOException {
        // Only path-style addressing is read, with the bucket as the first path segment; S3 also
        // accepts the bucket in the host name. Slashes at both ends of the path were already
        // stripped in handle, so a key ending in "/" is stored without it, while S3 keeps that
        // slash as part of the key.
        String bucket = segs[0], key = segs.length > 1 ? String.join("/", Arrays.copyOfRange(segs, 1, segs.length)) : "";
        synchronized (model) {
            String auth = r.header("Authorization");
            int at = auth == null ? -1 : auth.indexOf("Credential=");
            // Only the key id before the first "/" is used; the date, region and service parts of
            // the credential scope are not checked, though S3 rejects a mismatched scope.
            // Credentials in the query string, as in a presigned URL, are not read here, so such a
            // request counts as anonymous and gets AccessDenied unless the object is public-read,
            // whereas S3 accepts it.
            String accessKey = at < 0 ? null : auth.substring(at + 11).split("[/,\\s]")[0];
            // As on S3, anyone may read an object whose ACL is public-read (avatars).
            boolean publicRead = r.method.equals("GET") && "public-read".equals(model.s3Acl.get(bucket + "/" + key));
            if (accessKey == null && !publicRead) {
                s3Error(ex, 403, "AccessDenied", "Access Denied");
            } else if (accessKey != null && !accessKey.equals(model.s3AccessKey)) {
                s3Error(ex, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
            } else if (!bucket.equals(model.s3Bucket)) {
                s3Error(ex, 404, "NoSuchBucket", "The specified bucket does not exist");
            } else if (key.isEmpty()) {
                // A request on the bucket itself is refused here, while S3 answers a GET of the
                // bucket with a listing of its objects and a PUT by creating the bucket.
                s3Error(ex, 400, "InvalidRequest", "Only object requests are served");
            } else if (r.method.equals("PUT") && r.query.containsKey("acl")) {
                if (!model.s3.containsKey(bucket + "/" + key)) {
                    s3Error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                } else {
                    // Whatever x-amz-acl holds is stored, and a missing header is stored as the
                    // text "null". S3 accepts only its canned ACL names there, or an XML grant
                    // list in the body, and rejects other values with 400.
                    model.s3Acl.put(bucket + "/" + key, String.valueOf(r.header("x-amz-acl")));
                    send(ex, 200, null, null);
                }
            } else if (r.method.equals("PUT")) {
                byte[] data = decodeChunks(r);
                model.s3.put(bucket + "/" + key, data);
                ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                send(ex, 200, null, null);
            } else if (r.method.equals("GET")) {
                byte[] data = model.s3.get(bucket + "/" + key);
                if (data == null) {
                    s3Error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                } else {
                    ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                    // The type is always application/octet-stream, where S3 returns the
                    // Content-Type given at upload. A Range header is ignored and the whole object
                    // is sent with 200, while S3 answers a range with 206 and only those bytes.
                    send(ex, 200, data, "application/octet-stream");
                }
            } else {
                // DELETE and HEAD on an object also land here, while S3 supports both.
                s3Error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        }
    }

    /** Undoes the aws-chunked body encoding that SigV4 streaming uploads use ("size;chunk-signature=..."). */
    static byte[] decodeChunks(Req r) throws IOException {
        String sha = r.header("x-amz-content-sha256"), enc = r.header("Content-Encoding");
        // Only the chunk framing is removed. Each chunk's signature and any trailing checksum
        // headers after the zero-size chunk are dropped unchecked, while S3 verifies them and
        // rejects a mismatch.
        if ((sha == null || !sha.startsWith("STREAMING-")) && (enc == null || !enc.contains("aws-chunked"))) return r.body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new java.io.ByteArrayInputStream(r.body);
        while (true) {
            StringBuilder line = new StringBuilder();
            int ch;
            while ((ch = in.read()) != -1 && ch != '\n') if (ch != '\r') line.append((char) ch);
            if (line.length() == 0 && ch == -1) break;
            if (line.length() == 0) continue;
            int size = Integer.parseInt(line.toString().split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(in.readNBytes(size));
        }
        return out.toByteArray();
    }

    private static void s3Error(HttpExchange ex, int code, String error, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + error + "</Code><Message>" + message
                + "</Message><RequestId>" + Model.hex(8) + "</RequestId></Error>";
        send(ex, code, xml.getBytes(StandardCharsets.UTF_8), "application/xml");
    }
}
