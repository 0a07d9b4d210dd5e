package standin;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory state of the stand-in backend (see StandInServer): companies with their roles, users,
 * groups, triggers, devices, safeties and futures, the OAuth tokens and the S3 objects. It starts
 * empty. Tests reach it as StandInServer.model; the public synchronized methods at the end are the
 * only way to end a trial, change a user's role or expire a token (making a company paid is test code: PaidPlan).
 */
public class Model {
    static final String[] PERMS = {"billing", "followed_users", "reminders", "safeties", "manage_company_and_users",
            "manage_groups_and_memberships", "manage_others_archives", "manage_others_futures", "manage_others_status",
            "manage_own_archives", "manage_own_futures", "manage_own_status", "view_others_archives",
            "view_others_futures", "view_others_reports", "view_user_board_updated_at", "user_board"};
    static final String[] SECTIONS = {"beacons", "favorites", "fences", "groups", "settings", "networks", "roles"};
    static final long TRIAL_SECONDS = 14 * 24 * 3600;
    static final SecureRandom RANDOM = new SecureRandom();

    public final List<Company> companies = new ArrayList<>();
    /** Tokens by their access and by their refresh string. */
    public final Map<String, Token> tokens = new HashMap<>();
    /** S3 objects by "bucket/key". */
    public final Map<String, byte[]> s3 = new HashMap<>();
    public final Map<String, String> s3Acl = new HashMap<>();
    public String s3Bucket = "daldaren-uploads";
    public String s3AccessKey = "AKIA" + hex(8).toUpperCase();
    public String s3SecretKey = hex(20);
    /** The app version last published, if any: a client sending another SIO-Version gets update_available. */
    public String latestAppVersion;
    int nextId = 1;
    /** The change stamp of the running request, and the highest stamp any response handed out. */
    long stamp, served;

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    String id() {
        return String.valueOf(nextId++);
    }

    /**
     * Starts a request: a change made now gets a stamp above everything already handed out, so a
     * client holding an older Last-Modified or last_updated_at always sees the change. Futures whose
     * time has come are applied here.
     */
    void begin() {
        stamp = Math.max(now(), served + 1);
        for (Company c : companies) {
            for (Future f : new ArrayList<>(c.futures)) {
                if (f.applyAt <= now() && c.users.contains(f.user)) {
                    c.futures.remove(f);
                    setStatus(f.user, f.status, f.comment, false, f.changedBy, "Scheduled");
                } else if (!c.users.contains(f.user)) {
                    c.futures.remove(f);
                }
            }
        }
    }

    long serve(long s) {
        served = Math.max(served, s);
        return s;
    }

    void touch(User u) {
        u.stamp = stamp;
        u.updatedAt = now();
        u.company.usersStamp = stamp;
    }

    void touch(Company c, String section) {
        c.updated.put(section, stamp);
    }

    void setStatus(User u, String status, String comment, boolean soft, User by, String app) {
        Status s = new Status(status, comment == null || comment.isEmpty() ? null : comment, soft, by, app);
        u.status = s;
        u.history.add(0, s);
        boolean favorite = false;
        for (Recent r : new ArrayList<>(u.recents)) {
            if (r.same(s.status, s.comment)) {
                favorite = r.favorite;
                u.recents.remove(r);
            }
        }
        u.recents.add(0, new Recent(s.status, s.comment, favorite));
        int kept = 0;
        for (Recent r : new ArrayList<>(u.recents)) {
            if (!r.favorite && ++kept > 10) u.recents.remove(r);
        }
        touch(u);
    }

    Company createCompany(String name, String userName, String email, String password, String lang) {
        Company c = new Company();
        c.id = id();
        c.name = name;
        c.createdAt = now();
        c.trialEndsAt = c.createdAt + TRIAL_SECONDS;
        c.badgeSalt = hex(16);
        c.roles.add(new Role(id(), "Administrator", PERMS));
        Role standard = new Role(id(), "Standard", "followed_users", "reminders", "safeties", "manage_own_archives",
                "manage_own_futures", "manage_own_status", "view_others_archives", "view_others_futures",
                "view_user_board_updated_at", "user_board");
        c.roles.add(standard);
        c.roles.add(new Role(id(), "Status only", "reminders", "manage_own_archives", "manage_own_futures", "manage_own_status"));
        c.defaultRoleId = standard.id;
        for (String s : SECTIONS) touch(c, s);
        companies.add(c);
        User admin = createUser(c, userName, email, c.roles.get(0).id);
        admin.password = password;
        admin.lang = lang == null ? "en" : lang;
        return c;
    }

    User createUser(Company c, String name, String email, String roleId) {
        User u = new User();
        u.id = id();
        u.company = c;
        u.name = name;
        u.email = email;
        u.roleId = roleId == null ? c.defaultRoleId : roleId;
        u.createdAt = now();
        c.users.add(u);
        setStatus(u, "out", null, false, null, "Account");
        u.recents.clear();
        return u;
    }

    Token issue(User user) {
        Token t = new Token();
        t.access = hex(24);
        t.refresh = user == null ? null : hex(24);
        t.user = user;
        t.createdAt = now();
        t.expiresAt = t.createdAt + 7200;
        tokens.put(t.access, t);
        if (t.refresh != null) tokens.put(t.refresh, t);
        return t;
    }

    User findUser(String login) {
        for (Company c : companies) {
            for (User u : c.users) {
                if (login.equalsIgnoreCase(u.email)) return u;
                for (Phone p : u.phones) if (login.equals(p.number)) return u;
            }
        }
        return null;
    }

    public static class Company {
        public String id, name, badgeSalt, defaultRoleId;
        public boolean scheduledStatuses = true;
        /** A paid plan (push notifications, no trial end). Only test code sets it (src/test/java/standin/PaidPlan). */
        public boolean paid;
        public long createdAt, trialEndsAt;
        public int userLimit = 25;
        public final List<Role> roles = new ArrayList<>();
        public final List<User> users = new ArrayList<>();
        public final List<JsonObject> groups = new ArrayList<>();
        public final List<String[]> favorites = new ArrayList<>();
        /** Fences, beacons and networks as the client sees them, by section name. */
        public final Map<String, List<JsonObject>> triggers = new HashMap<>();
        public final List<JsonObject> safeties = new ArrayList<>();
        public final List<Future> futures = new ArrayList<>();
        /** meta.last_updated_at by section. */
        public final Map<String, Long> updated = new LinkedHashMap<>();
        public long usersStamp;

        public boolean disabled() {
            return !paid && now() >= trialEndsAt;
        }

        public Role role(String idOrName) {
            for (Role r : roles) if (r.id.equals(idOrName) || r.name.equalsIgnoreCase(idOrName)) return r;
            return null;
        }

        List<JsonObject> triggers(String kind) {
            return triggers.computeIfAbsent(kind, k -> new ArrayList<>());
        }
    }

    public static class Role {
        public final String id, name;
        public final Map<String, Boolean> perms = new LinkedHashMap<>();
        public long createdAt = now(), updatedAt = now();

        Role(String id, String name, String... granted) {
            this.id = id;
            this.name = name;
            for (String p : PERMS) perms.put(p, false);
            for (String p : granted) perms.put(p, true);
        }

        public boolean can(String perm) {
            return perms.get(perm);
        }
    }

    public static class User {
        public String id, name, email, password, imageUrl, details, lang = "en", roleId;
        public Company company;
        public long createdAt, updatedAt, stamp, passwordResetAt;
        public Status status;
        public final List<Status> history = new ArrayList<>();
        public final List<Recent> recents = new ArrayList<>();
        public final List<Phone> phones = new ArrayList<>();
        /** Memberships as {membership id, group id}. */
        public final List<String[]> memberships = new ArrayList<>();
        public final List<Device> devices = new ArrayList<>();

        public Role role() {
            return company.role(roleId);
        }
    }

    public static class Status {
        public final String status, comment, application;
        public final boolean soft;
        public final User changedBy;
        public final long createdAt = now();

        Status(String status, String comment, boolean soft, User changedBy, String application) {
            this.status = status;
            this.comment = comment;
            this.soft = soft;
            this.changedBy = changedBy;
            this.application = application;
        }
    }

    public static class Recent {
        public final String status, comment;
        public boolean favorite;

        Recent(String status, String comment, boolean favorite) {
            this.status = status;
            this.comment = comment;
            this.favorite = favorite;
        }

        boolean same(String status, String comment) {
            return this.status.equals(status) && String.valueOf(this.comment).equals(String.valueOf(comment));
        }
    }

    public static class Phone {
        public String id, number;
    }

    public static class Device {
        public String id, token, os;
        public boolean followEveryone, onReminder = true, notificationsEnabled = true, deliverStatusNotifications = true;
        public final List<Integer> followUsers = new ArrayList<>();
        public long createdAt = now(), updatedAt = now();
        public JsonObject activeTime;
    }

    public static class Future {
        public String id, status, comment;
        public long applyAt;
        public User user, changedBy;
    }

    public static class Token {
        public String access, refresh;
        /** Null for a client-credentials token. */
        public User user;
        public long createdAt, expiresAt;
        public boolean revoked;
    }

    // Test-facing changes. The server never calls these: no request can make a company paid or
    // lengthen its trial.

    public synchronized User user(String email) {
        return findUser(email);
    }

    public synchronized Company company(String email) {
        User u = findUser(email);
        return u == null ? null : u.company;
    }

    /** Ends the trial of the company of the user with this e-mail: its calls then get 403 code 1002. */
    public synchronized void endTrial(String email) {
        Company c = company(email);
        begin();
        c.trialEndsAt = now() - 1;
        touch(c, "settings");
    }

    /** Gives the user with this e-mail another role of the company, by role name or id. */
    public synchronized void setRole(String email, String role) {
        User u = findUser(email);
        begin();
        u.roleId = u.company.role(role).id;
        touch(u);
    }

    /** Expires every access token of the user with this e-mail, so the client must refresh. */
    public synchronized void expireTokens(String email) {
        User u = findUser(email);
        for (Token t : tokens.values()) if (t.user == u) t.expiresAt = now() - 1;
    }

    /** The bytes stored under this key in the S3 bucket that GET keys hands out, or null. */
    public synchronized byte[] s3Object(String key) {
        return s3.get(s3Bucket + "/" + key);
    }

    /** Hands out a new S3 key pair: the old access key then gets InvalidAccessKeyId. */
    public synchronized void rotateS3Keys() {
        s3AccessKey = "AKIA" + hex(8).toUpperCase();
        s3SecretKey = hex(20);
    }
}
