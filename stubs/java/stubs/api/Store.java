// Part of the stand-in for the app's REST API server (not the real backend): the data, kept in memory.
package stubs.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Every table of the stand-in, the JSON shapes the app parses, and the Books view the statements read. */
final class Store implements Books {
    static final List<String> CATEGORIES = List.of("action", "object", "indirect_object", "media");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter INPUT = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd().toFormatter();

    static final class User {
        int id;
        String username, email, salt, hash, imageUrl;
        boolean google;
    }

    static final class Code {
        int value;
        String purpose; // "signup", "reset" or "record"
        Instant expires;
    }

    static final class Perm {
        boolean read, write;
    }

    static final class Rec {
        int id, creatorId, inviteCode;
        String name, description, currency;
        Instant created;
        final Map<Integer, Perm> perms = new LinkedHashMap<>(); // creator first, then members by joining order
        final Map<Integer, Integer> kpis = new HashMap<>();     // entity id -> KPI position
    }

    static final class Entity {
        int id, ownerId;
        String name, description, category, type, pastTense;
    }

    static final class Txn {
        int id, recordId, userId, actionId, objectId, mediaId;
        Integer indirectId;
        Instant date;
        double quantity, amount;
    }

    static final class Note {
        int id, userId;
        String subject, content;
        Instant created;
        boolean read;
    }

    static final class Credit {
        int id, userId, amount;
        String name, type, description;
        Instant created;
    }

    static final class Plan {
        int id, duration, price, credits;
        String name, type;
        String[][] features; // code, name; credit_point_per_month is added from credits
    }

    static final class Sub {
        int id, userId, planId, grants;
        String status;
        Instant start, end; // end null: renews every month
    }

    static final class Payment {
        String id, provider, kind;
        int userId, credits, planId;
        double price;
        Instant created;
    }

    final SecureRandom random = new SecureRandom();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>(); // by lower-cased email
    final Map<Integer, Rec> records = new LinkedHashMap<>();
    final Map<Integer, Entity> entities = new LinkedHashMap<>();
    final Map<Integer, Txn> txns = new LinkedHashMap<>();
    final Map<Integer, Note> notes = new LinkedHashMap<>();
    final Map<Integer, Credit> credits = new LinkedHashMap<>();
    final Map<Integer, Sub> subs = new LinkedHashMap<>();
    final Map<String, Payment> payments = new LinkedHashMap<>();
    final List<Plan> plans = new ArrayList<>();
    private int seq;

    Store() {
        clear();
    }

    void clear() {
        for (Map<?, ?> m : List.of(users, tokens, codes, records, entities, txns, notes, credits, subs, payments)) m.clear();
        plans.clear();
        seq = 0;
        plan("Free", 0, 50, new String[][]{{"manual_transactions", "Record transactions manually"},
                {"basic_suggestions", "Auto-suggestion (basic)"}, {"ledgers_dashboard", "View ledgers & dashboard"}});
        plan("Pro", 10, 200, new String[][]{{"vector_matching", "Full vector matching"},
                {"statement_exports", "Export P&L and Balance Sheet"}, {"kpi_dashboard", "Custom KPI dashboard"}});
        plan("Business", 30, 1000, new String[][]{{"multi_user", "Multi-user collaboration"},
                {"role_based_access", "Role-based access"}, {"custom_reports", "Custom reports and data exports"}});
        plan("Enterprise", 100, 5000, new String[][]{{"custom_vectors", "Dedicated training (custom vectors)"},
                {"white_label", "Branded dashboard / white label"}, {"api_webhooks", "API + webhook access"}});
    }

    private void plan(String name, int price, int monthlyCredits, String[][] features) {
        Plan p = new Plan();
        p.id = plans.size() + 1;
        p.name = name;
        p.type = "monthly";
        p.duration = 30;
        p.price = price;
        p.credits = monthlyCredits;
        p.features = features;
        plans.add(p);
    }

    int nextId() {
        return ++seq;
    }

    // ---- helpers ----

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static String hash(String salt, String password) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(d.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** "yyyy-MM-dd HH:mm:ss[.f]", "yyyy-MM-dd" (start or end of the day) or ISO with T and Z, read as UTC. */
    static Instant parseDate(String s, boolean endOfDay) {
        String t = s.trim();
        try {
            if (t.length() == 10) {
                LocalDateTime day = java.time.LocalDate.parse(t).atStartOfDay();
                return (endOfDay ? day.plusDays(1).minusNanos(1) : day).toInstant(ZoneOffset.UTC);
            }
            if (t.endsWith("Z")) t = t.substring(0, t.length() - 1);
            return LocalDateTime.parse(t.replace('T', ' '), INPUT).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            throw new ApiServer.ApiError(422, "Invalid date: " + s);
        }
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    void note(int userId, String subject, String content) {
        Note n = new Note();
        n.id = nextId();
        n.userId = userId;
        n.subject = subject;
        n.content = content;
        n.created = Instant.now();
        notes.put(n.id, n);
    }

    Plan plan(int id) {
        for (Plan p : plans) if (p.id == id) return p;
        return null;
    }

    // ---- records and permissions ----

    Perm perm(Rec r, int userId) {
        return r.perms.get(userId);
    }

    boolean canRead(Rec r, int userId) {
        Perm p = perm(r, userId);
        return p != null && p.read;
    }

    boolean canWrite(Rec r, int userId) {
        Perm p = perm(r, userId);
        return p != null && p.write;
    }

    int newInviteCode() {
        while (true) {
            int code = 100000 + random.nextInt(900000);
            if (records.values().stream().noneMatch(r -> r.inviteCode == code)) return code;
        }
    }

    Rec newRecord(int creatorId, String name, String description, String currency) {
        Rec r = new Rec();
        r.id = nextId();
        r.creatorId = creatorId;
        r.name = name;
        r.description = description;
        r.currency = currency;
        r.inviteCode = newInviteCode();
        r.created = Instant.now();
        Perm own = new Perm();
        own.read = own.write = true;
        r.perms.put(creatorId, own);
        records.put(r.id, r);
        return r;
    }

    JSONObject recordJson(Rec r) {
        JSONArray perms = new JSONArray();
        r.perms.forEach((uid, p) -> {
            User u = users.get(uid);
            perms.put(obj("user_id", uid, "username", u.username, "image_url", u.imageUrl, "record_id", r.id,
                    "can_read", p.read, "can_write", p.write));
        });
        return obj("id", r.id, "record_name", r.name, "record_description", r.description, "created_at", ISO.format(r.created),
                "record_creator_id", r.creatorId, "record_currency_code", r.currency, "record_invite_code", r.inviteCode,
                "permissions", perms);
    }

    // ---- entities and transactions ----

    /** Entity JSON; recordId gives is_linked_to_kpi and position for that record (0 or less: none). */
    JSONObject entityJson(Entity e, int recordId) {
        Rec r = records.get(recordId);
        Integer pos = r == null ? null : r.kpis.get(e.id);
        return obj("id", e.id, "transaction_entity_name", e.name, "transaction_entity_description", e.description,
                "transaction_entity_category", e.category, "transaction_entity_type", e.type,
                "transaction_entity_past_tense", e.pastTense, "is_linked_to_kpi", pos != null, "position", pos == null ? 0 : pos);
    }

    JSONObject txnJson(Txn t) {
        Entity io = t.indirectId == null ? null : entities.get(t.indirectId);
        return obj("id", t.id, "transaction_record_id", t.recordId, "transaction_date", ISO.format(t.date),
                "action", entityJson(entities.get(t.actionId), t.recordId), "object", entityJson(entities.get(t.objectId), t.recordId),
                "indirect_object", io == null ? null : entityJson(io, t.recordId), "media", entityJson(entities.get(t.mediaId), t.recordId),
                "transaction_quantity", t.quantity, "transaction_total_amount", t.amount);
    }

    List<Txn> recordTxns(int recordId) {
        List<Txn> l = new ArrayList<>();
        for (Txn t : txns.values()) if (t.recordId == recordId) l.add(t);
        l.sort(Comparator.comparing((Txn t) -> t.date).thenComparingInt(t -> t.id));
        return l;
    }

    static int[] entityIds(Txn t) {
        return t.indirectId == null ? new int[]{t.actionId, t.objectId, t.mediaId}
                : new int[]{t.actionId, t.objectId, t.indirectId, t.mediaId};
    }

    /** The user's own entities, those used by the record's transactions and those linked to its KPIs. */
    List<Entity> recordEntities(int userId, int recordId) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Entity e : entities.values()) if (e.ownerId == userId) ids.add(e.id);
        for (Txn t : recordTxns(recordId)) for (int id : entityIds(t)) ids.add(id);
        Rec r = records.get(recordId);
        if (r != null) ids.addAll(r.kpis.keySet());
        List<Entity> l = new ArrayList<>();
        for (int id : ids) if (entities.containsKey(id)) l.add(entities.get(id));
        return l;
    }

    /** The user's own entities and those used in any record the user may read. */
    Set<Integer> visibleEntityIds(int userId) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Entity e : entities.values()) if (e.ownerId == userId) ids.add(e.id);
        for (Txn t : txns.values()) {
            Rec r = records.get(t.recordId);
            if (r != null && canRead(r, userId)) for (int id : entityIds(t)) ids.add(id);
        }
        return ids;
    }

    boolean entityInUse(int entityId) {
        for (Txn t : txns.values()) for (int id : entityIds(t)) if (id == entityId) return true;
        return false;
    }

    // ---- credits and subscriptions ----

    Sub subscribe(int userId, Plan plan, Instant start) {
        Sub s = new Sub();
        s.id = nextId();
        s.userId = userId;
        s.planId = plan.id;
        s.status = "active";
        s.start = start;
        s.end = plan.price == 0 ? null : start.plus(plan.duration, ChronoUnit.DAYS);
        subs.put(s.id, s);
        grantDue(userId);
        return s;
    }

    /** Grants each active plan's monthly credit points for every month begun since it started, once. */
    void grantDue(int userId) {
        Instant now = Instant.now();
        for (Sub s : subs.values()) {
            if (s.userId != userId || !"active".equals(s.status)) continue;
            if (s.end != null && !now.isBefore(s.end)) {
                s.status = "expired";
                continue;
            }
            Plan p = plan(s.planId);
            LocalDateTime start = LocalDateTime.ofInstant(s.start, ZoneOffset.UTC);
            long due = ChronoUnit.MONTHS.between(start, LocalDateTime.ofInstant(now, ZoneOffset.UTC)) + 1;
            while (s.grants < due) {
                LocalDateTime month = start.plusMonths(s.grants++);
                Credit c = new Credit();
                c.id = nextId();
                c.userId = userId;
                c.amount = p.credits;
                c.type = "credit";
                c.name = p.name + " monthly credits";
                c.description = p.name + " plan allowance for "
                        + month.getMonth().getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH) + " " + month.getYear();
                c.created = month.toInstant(ZoneOffset.UTC);
                credits.put(c.id, c);
                note(userId, "Credit points added", p.credits + " credit points from your " + p.name
                        + " plan were added to your balance.");
            }
        }
    }

    int balance(int userId) {
        int b = 0;
        for (Credit c : credits.values()) {
            if (c.userId == userId) b += "debit".equals(c.type) ? -c.amount : c.amount;
        }
        return b;
    }

    // ---- Books, for Statements ----

    @Override
    public List<JSONObject> records(int userId) {
        List<JSONObject> l = new ArrayList<>();
        for (Rec r : records.values()) if (canRead(r, userId)) l.add(recordJson(r));
        return l;
    }

    @Override
    public List<JSONObject> transactions(int recordId) {
        List<JSONObject> l = new ArrayList<>();
        for (Txn t : recordTxns(recordId)) l.add(txnJson(t));
        return l;
    }

    @Override
    public List<JSONObject> entities(int userId, int recordId) {
        List<JSONObject> l = new ArrayList<>();
        for (Entity e : recordEntities(userId, recordId)) l.add(entityJson(e, recordId));
        return l;
    }
}
