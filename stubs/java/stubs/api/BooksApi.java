// Part of the stand-in for the app's REST API server (not the real backend): records, transactions, entities, statements.
package stubs.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.api.ApiServer.ApiError;
import stubs.api.ApiServer.Call;
import stubs.api.Store.Entity;
import stubs.api.Store.Perm;
import stubs.api.Store.Rec;
import stubs.api.Store.Txn;

/** api-contract §4 (records), §5 (transactions), §6 (transaction entities); §7/§8 go to Statements. */
final class BooksApi {
    private static final String[][] STATEMENTS = {
            {"accounts/ledger/list", "accounts_ledger_list"}, {"accounts/stock/list", "accounts_stock_list"},
            {"accounts/trading/list", "accounts_trading_list"}, {"accounts/ledger", "accounts_ledger"},
            {"accounts/trading", "accounts_trading"}, {"accounts/trading/overall", "accounts_trading_overall"},
            {"accounts/stock", "accounts_stock_valuation"}, {"accounts/stock/overall", "accounts_stock_overall"},
            {"accounts/balance-sheet", "accounts_balance_sheet"}, {"accounts/profit-and-loss", "accounts_pnl"},
            {"accounts/assets", "assets"}, {"accounts/liabilities", "liabilities"}};

    private BooksApi() {
    }

    static void routes(ApiServer s) {
        s.route("POST", "records/find", BooksApi::findRecords);
        s.route("POST", "records", BooksApi::createRecord);
        s.route("PUT", "records/(\\d+)", BooksApi::editRecord);
        s.route("DELETE", "records/(\\d+)", BooksApi::deleteRecord);
        s.route("GET", "records/(\\d+)/export", BooksApi::exportRecord);
        s.route("POST", "records/import", BooksApi::importRecord);
        s.route("PUT", "records/join/([^/]+)/(\\d+)", BooksApi::joinRecord);
        s.route("PUT", "users/(\\d+)/records/permissions", BooksApi::grantPermission);
        s.route("POST", "users/(\\d+)/transactions/find", BooksApi::findTransactions);
        s.route("POST", "users/(\\d+)/transactions", BooksApi::createTransaction);
        s.route("PUT", "transactions/(\\d+)/users/(\\d+)", BooksApi::editTransaction);
        s.route("DELETE", "transactions/(\\d+)", BooksApi::deleteTransaction);
        s.route("POST", "users/(\\d+)/transaction-entities/find", BooksApi::findEntities);
        s.route("POST", "users/(\\d+)/transaction-entities/similar", BooksApi::similarEntities);
        s.route("POST", "users/(\\d+)/transaction-entities", BooksApi::createEntity);
        s.route("PUT", "transaction-entities/(\\d+)", BooksApi::editEntity);
        s.route("DELETE", "transaction-entities/(\\d+)", BooksApi::deleteEntity);
        for (String[] st : STATEMENTS) s.route("POST", st[0], c -> statement(c, st[1]));
        s.route("POST", "users/(\\d+)/kpis", c -> ApiServer.json(200, Statements.answer("kpis", c.sameUser(1), c.body, c.store)));
    }

    // ---- records ----

    /** The record if the user is a member (404 otherwise); read permission when asked (403). */
    private static Rec member(Call c, Integer recordId, int uid, boolean read) {
        Rec r = recordId == null ? null : c.store.records.get(recordId);
        if (r == null || c.store.perm(r, uid) == null) throw new ApiError(404, "Record not found.");
        if (read && !c.store.canRead(r, uid)) throw new ApiError(403, "You don't have permission to view this record.");
        return r;
    }

    private static String required(Call c, String key, String label) {
        String v = c.str(key);
        if (v == null || v.isBlank()) throw new ApiError(422, "The " + label + " is required.");
        return v.trim();
    }

    private static Object findRecords(Call c) {
        int uid = c.user();
        String name = c.str("record_name");
        List<Rec> l = new ArrayList<>();
        for (Rec r : c.store.records.values()) {
            if (c.store.perm(r, uid) == null) continue;
            if (name != null && !r.name.toLowerCase().contains(name.trim().toLowerCase())) continue;
            l.add(r);
        }
        l.sort(Comparator.comparing((Rec r) -> r.created).thenComparingInt(r -> r.id).reversed());
        JSONArray out = new JSONArray();
        for (Rec r : l) out.put(c.store.recordJson(r));
        return Store.obj("records", out);
    }

    private static Object createRecord(Call c) {
        int uid = c.user();
        String name = required(c, "record_name", "record name"), currency = required(c, "record_currency_code", "currency");
        String description = c.str("record_description");
        Rec r = c.store.newRecord(uid, name, description == null ? "" : description.trim(), currency);
        return ApiServer.created(Store.obj("record", c.store.recordJson(r)));
    }

    private static Object editRecord(Call c) {
        int uid = c.user();
        Rec r = member(c, c.pathInt(1), uid, false);
        if (!c.store.canWrite(r, uid)) throw new ApiError(403, "You don't have permission to edit this record.");
        r.name = required(c, "record_name", "record name");
        r.currency = required(c, "record_currency_code", "currency");
        if (c.str("record_description") != null) r.description = c.str("record_description").trim();
        return Store.obj("records", c.store.recordJson(r));
    }

    /** With the code emailed to the user: the creator deletes the record, a member leaves it. */
    private static Object deleteRecord(Call c) {
        int uid = c.user();
        Rec r = member(c, c.pathInt(1), uid, false);
        UsersApi.useCode(c, c.store.users.get(uid).email, "record", "verification_code");
        if (r.creatorId != uid) {
            r.perms.remove(uid);
            return Store.obj("message", "You left the record.");
        }
        c.store.txns.values().removeIf(t -> t.recordId == r.id);
        c.store.records.remove(r.id);
        return Store.obj("message", "Record deleted.");
    }

    private static JSONObject entityRow(Entity e) {
        return Store.obj("id", e.id, "transaction_entity_name", e.name, "transaction_entity_description", e.description,
                "transaction_entity_category", e.category, "transaction_entity_type", e.type,
                "transaction_entity_past_tense", e.pastTense);
    }

    /** The record, its entities and flat transaction rows (one key set, scalars only, so the app can make a CSV). */
    private static Object exportRecord(Call c) throws JSONException {
        int uid = c.user();
        Rec r = member(c, c.pathInt(1), uid, true);
        Store st = c.store;
        Map<Integer, Entity> used = new java.util.LinkedHashMap<>();
        JSONArray rows = new JSONArray();
        for (Txn t : st.recordTxns(r.id)) {
            for (int id : Store.entityIds(t)) used.put(id, st.entities.get(id));
            Entity io = t.indirectId == null ? null : st.entities.get(t.indirectId);
            rows.put(Store.obj("id", t.id, "transaction_date", Store.ISO.format(t.date),
                    "transaction_action_id", t.actionId, "action", st.entities.get(t.actionId).pastTense,
                    "transaction_object_id", t.objectId, "object", st.entities.get(t.objectId).name,
                    "transaction_indirect_object_id", t.indirectId, "indirect_object", io == null ? null : io.name,
                    "transaction_media_id", t.mediaId, "media", st.entities.get(t.mediaId).name,
                    "transaction_quantity", t.quantity, "transaction_total_amount", t.amount));
        }
        JSONArray ents = new JSONArray();
        for (Entity e : used.values()) ents.put(entityRow(e));
        JSONObject out = Store.obj("format", "balancio-record-v1",
                "record", Store.obj("record_name", r.name, "record_description", r.description, "record_currency_code", r.currency),
                "transaction_entities", ents, "transactions", rows);
        return ApiServer.json(200, out.toString(2));
    }

    /** A new record owned by the importer; entities are matched to the importer's by category and name, or created. */
    private static Object importRecord(Call c) {
        int uid = c.user();
        Store st = c.store;
        JSONObject root, rec;
        JSONArray ents, rows;
        try {
            root = new JSONObject(c.str("json") == null ? "" : c.str("json"));
            rec = root.getJSONObject("record");
            ents = root.optJSONArray("transaction_entities");
            rows = root.getJSONArray("transactions");
        } catch (JSONException e) {
            throw new ApiError(422, "Invalid record file.");
        }
        String name = rec.optString("record_name").trim(), currency = rec.optString("record_currency_code").trim();
        if (name.isEmpty() || currency.isEmpty() || rec.isNull("record_name")) throw new ApiError(422, "Invalid record file: no record name or currency.");
        // first pass: check everything, so a bad file changes nothing
        Map<Integer, Entity> fileEntities = new HashMap<>();
        for (int i = 0; ents != null && i < ents.length(); i++) {
            JSONObject o = ents.optJSONObject(i);
            Entity e = new Entity();
            e.id = o == null ? 0 : o.optInt("id");
            e.name = o == null || o.isNull("transaction_entity_name") ? "" : o.optString("transaction_entity_name").trim();
            e.category = o == null ? "" : o.optString("transaction_entity_category");
            if (e.id == 0 || e.name.isEmpty() || !Store.CATEGORIES.contains(e.category)) {
                throw new ApiError(422, "Invalid record file: bad transaction entity at index " + i + ".");
            }
            e.description = o.isNull("transaction_entity_description") ? "" : o.optString("transaction_entity_description");
            e.type = checkType(e.category, o.isNull("transaction_entity_type") ? null : o.optString("transaction_entity_type"), null);
            e.pastTense = pastTense(e.category, o.isNull("transaction_entity_past_tense") ? null : o.optString("transaction_entity_past_tense"), e.name);
            fileEntities.put(e.id, e);
        }
        List<Txn> txns = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null || o.isNull("transaction_date")) throw new ApiError(422, "Invalid record file: bad transaction at index " + i + ".");
            Txn t = new Txn();
            t.date = Store.parseDate(o.optString("transaction_date"), false);
            t.actionId = fileEntity(fileEntities, o, "transaction_action_id", "action", i);
            t.objectId = fileEntity(fileEntities, o, "transaction_object_id", "object", i);
            t.indirectId = o.isNull("transaction_indirect_object_id") ? null
                    : fileEntity(fileEntities, o, "transaction_indirect_object_id", "indirect_object", i);
            t.mediaId = fileEntity(fileEntities, o, "transaction_media_id", "media", i);
            t.quantity = o.optDouble("transaction_quantity", Double.NaN);
            t.amount = o.optDouble("transaction_total_amount", Double.NaN);
            if (!(t.quantity > 0) || !(t.amount >= 0)) throw new ApiError(422, "Invalid record file: bad amount or quantity at index " + i + ".");
            txns.add(t);
        }
        // second pass: resolve or create the entities, then the record and its transactions
        Map<Integer, Integer> ids = new HashMap<>();
        for (Map.Entry<Integer, Entity> fe : fileEntities.entrySet()) {
            Entity mine = ownEntity(st, uid, fe.getValue().category, fe.getValue().name, -1);
            if (mine == null) {
                mine = fe.getValue();
                mine.id = st.nextId();
                mine.ownerId = uid;
                st.entities.put(mine.id, mine);
            }
            ids.put(fe.getKey(), mine.id);
        }
        Rec r = st.newRecord(uid, name, rec.isNull("record_description") ? "" : rec.optString("record_description"), currency);
        for (Txn t : txns) {
            t.id = st.nextId();
            t.recordId = r.id;
            t.userId = uid;
            t.actionId = ids.get(t.actionId);
            t.objectId = ids.get(t.objectId);
            t.indirectId = t.indirectId == null ? null : ids.get(t.indirectId);
            t.mediaId = ids.get(t.mediaId);
            st.txns.put(t.id, t);
        }
        return ApiServer.created(Store.obj("message", "Record imported.", "record", st.recordJson(r)));
    }

    private static int fileEntity(Map<Integer, Entity> fileEntities, JSONObject row, String key, String category, int index) {
        Entity e = fileEntities.get(row.optInt(key, 0));
        if (e == null || !e.category.equals(category)) {
            throw new ApiError(422, "Invalid record file: transaction at index " + index + " has no valid " + key + ".");
        }
        return e.id;
    }

    private static Object joinRecord(Call c) {
        int uid = c.sameUser(2);
        String code = c.path.group(1).trim();
        Rec r = null;
        for (Rec x : c.store.records.values()) if (code.matches("\\d{1,9}") && x.inviteCode == Integer.parseInt(code)) r = x;
        if (r == null) throw new ApiError(404, "No record matches the invite code " + code + ".");
        if (r.creatorId == uid) throw new ApiError(422, "You own this record.");
        if (c.store.perm(r, uid) != null) throw new ApiError(422, "You are already a member of this record.");
        Perm p = new Perm();
        p.read = true;
        r.perms.put(uid, p);
        String who = c.store.users.get(uid).username;
        c.store.note(r.creatorId, who + " joined \"" + r.name + "\"", who + " joined your record \"" + r.name + "\" with its invite code.");
        return Store.obj("message", "Joined record.", "record", c.store.recordJson(r));
    }

    private static Object grantPermission(Call c) {
        int uid = c.sameUser(1);
        Rec r = member(c, c.integer("record_id"), uid, false);
        if (r.creatorId != uid) throw new ApiError(403, "Only the record's creator can change permissions.");
        Integer target = c.integer("target_user_id");
        if (target != null && target == r.creatorId) throw new ApiError(422, "The creator's permissions cannot be changed.");
        Perm p = target == null ? null : r.perms.get(target);
        if (p == null) throw new ApiError(404, "That user is not a member of this record.");
        boolean read = c.bool("can_read"), write = c.bool("can_write");
        if (p.read != read || p.write != write) {
            p.read = read;
            p.write = write;
            String now = read && write ? "can now read and write" : read ? "can now only read" : write ? "can now only write" : "can no longer open";
            c.store.note(target, "Your permissions on \"" + r.name + "\" changed",
                    c.store.users.get(uid).username + " changed your permissions: you " + now + " \"" + r.name + "\".");
        }
        return Store.obj("message", "Permissions updated.", "permission", Store.obj("user_id", target, "record_id", r.id,
                "can_read", p.read, "can_write", p.write));
    }

    // ---- transactions ----

    private static Object findTransactions(Call c) {
        int uid = c.sameUser(1);
        Rec r = member(c, c.integer("record_id"), uid, true);
        Integer id = c.integer("id"), action = c.integer("transaction_action_id"), object = c.integer("transaction_object_id"),
                indirect = c.integer("transaction_indirect_object_id"), media = c.integer("transaction_media_id");
        Double qMin = c.num("quantity_min"), qMax = c.num("quantity_max"), aMin = c.num("amount_min"), aMax = c.num("amount_max");
        java.time.Instant from = c.str("start_date") == null ? null : Store.parseDate(c.str("start_date"), false);
        java.time.Instant to = c.str("end_date") == null ? null : Store.parseDate(c.str("end_date"), true);
        List<JSONObject> out = new ArrayList<>();
        List<Txn> l = c.store.recordTxns(r.id);
        java.util.Collections.reverse(l);
        for (Txn t : l) {
            if ((id != null && t.id != id) || (action != null && t.actionId != action) || (object != null && t.objectId != object)
                    || (indirect != null && !indirect.equals(t.indirectId)) || (media != null && t.mediaId != media)) continue;
            if ((qMin != null && t.quantity < qMin) || (qMax != null && t.quantity > qMax)
                    || (aMin != null && t.amount < aMin) || (aMax != null && t.amount > aMax)) continue;
            if ((from != null && t.date.isBefore(from)) || (to != null && t.date.isAfter(to))) continue;
            out.add(c.store.txnJson(t));
        }
        return Store.obj("transactions", ApiServer.page(out, c.integer("limit"), c.integer("page")));
    }

    private static int slot(Call c, Set<Integer> visible, String key, String category) {
        Integer id = c.integer(key);
        if (id == null) throw new ApiError(422, "The " + category.replace('_', ' ') + " is required.");
        Entity e = c.store.entities.get(id);
        if (e == null || !visible.contains(id)) throw new ApiError(422, "Unknown " + category.replace('_', ' ') + " entity " + id + ".");
        if (!e.category.equals(category)) throw new ApiError(422, "\"" + e.name + "\" is not a(n) " + category.replace('_', ' ') + ".");
        return id;
    }

    /** Fills t from the body after checking write permission on the target record and every entity. */
    private static Txn fill(Call c, Txn t, int uid) {
        Rec r = member(c, c.integer("transaction_record_id"), uid, false);
        if (!c.store.canWrite(r, uid)) throw new ApiError(403, "You don't have permission to write to this record.");
        String date = c.str("transaction_date");
        if (date == null || date.isBlank()) throw new ApiError(422, "The transaction date is required.");
        Set<Integer> visible = c.store.visibleEntityIds(uid);
        int action = slot(c, visible, "transaction_action_id", "action"), object = slot(c, visible, "transaction_object_id", "object");
        Integer indirect = c.integer("transaction_indirect_object_id") == null ? null
                : slot(c, visible, "transaction_indirect_object_id", "indirect_object");
        int media = slot(c, visible, "transaction_media_id", "media");
        Double quantity = c.num("transaction_quantity"), amount = c.num("transaction_total_amount");
        if (quantity != null && !(quantity > 0)) throw new ApiError(422, "The quantity must be more than 0.");
        if (amount == null || !(amount >= 0)) throw new ApiError(422, "The total amount must be 0 or more.");
        t.recordId = r.id;
        t.date = Store.parseDate(date, false);
        t.actionId = action;
        t.objectId = object;
        t.indirectId = indirect;
        t.mediaId = media;
        t.quantity = quantity == null ? 1 : quantity;
        t.amount = amount;
        return t;
    }

    private static Object createTransaction(Call c) {
        int uid = c.sameUser(1);
        Txn t = fill(c, new Txn(), uid);
        t.id = c.store.nextId();
        t.userId = uid;
        c.store.txns.put(t.id, t);
        return ApiServer.created(Store.obj("transaction", c.store.txnJson(t)));
    }

    private static Txn writable(Call c, int txnId, int uid) {
        Txn t = c.store.txns.get(txnId);
        Rec r = t == null ? null : c.store.records.get(t.recordId);
        if (t == null || c.store.perm(r, uid) == null) throw new ApiError(404, "Transaction not found.");
        if (!c.store.canWrite(r, uid)) throw new ApiError(403, "You don't have permission to write to this record.");
        return t;
    }

    private static Object editTransaction(Call c) {
        int uid = c.sameUser(2);
        Txn t = writable(c, c.pathInt(1), uid);
        Txn edited = fill(c, new Txn(), uid);
        t.recordId = edited.recordId;
        t.date = edited.date;
        t.actionId = edited.actionId;
        t.objectId = edited.objectId;
        t.indirectId = edited.indirectId;
        t.mediaId = edited.mediaId;
        t.quantity = edited.quantity;
        t.amount = edited.amount;
        return Store.obj("transaction", c.store.txnJson(t));
    }

    private static Object deleteTransaction(Call c) {
        Txn t = writable(c, c.pathInt(1), c.user());
        c.store.txns.remove(t.id);
        return Store.obj("message", "Transaction deleted.");
    }

    // ---- transaction entities ----

    private static String checkType(String category, String type, String keep) {
        if (type != null && (type.isEmpty() || type.equals("null"))) type = null;
        List<String> allowed = switch (category) {
            case "action" -> List.of("credit", "debit");
            case "media" -> List.of("payable", "non_payable");
            default -> List.of("tradable", "non_tradable");
        };
        if (type == null) {
            if (keep == null && (category.equals("action") || category.equals("object"))) {
                throw new ApiError(422, "The type of " + category + " is required: " + String.join(" or ", allowed) + ".");
            }
            return keep;
        }
        if (!allowed.contains(type)) throw new ApiError(422, "The type of " + category.replace('_', ' ') + " must be " + String.join(" or ", allowed) + ".");
        return type;
    }

    /** An action keeps its past tense (its name when empty); other categories have none. */
    private static String pastTense(String category, String given, String name) {
        if (!category.equals("action")) return "";
        return given == null || given.isBlank() || given.equals("null") ? name : given.trim();
    }

    private static Entity ownEntity(Store st, int uid, String category, String name, int except) {
        for (Entity e : st.entities.values()) {
            if (e.ownerId == uid && e.id != except && e.category.equals(category) && e.name.equalsIgnoreCase(name)) return e;
        }
        return null;
    }

    private static String category(Call c) {
        String category = c.str("transaction_entity_category");
        if (category == null || !Store.CATEGORIES.contains(category)) {
            throw new ApiError(422, "The category must be one of " + String.join(", ", Store.CATEGORIES) + ".");
        }
        return category;
    }

    private static Object findEntities(Call c) {
        int uid = c.sameUser(1);
        Rec r = member(c, c.integer("record_id"), uid, true);
        Integer id = c.integer("id");
        String name = c.str("name"), category = c.str("category"), type = c.str("type");
        boolean linked = c.bool("linked_to_kpi");
        List<Entity> l = new ArrayList<>();
        for (Entity e : c.store.recordEntities(uid, r.id)) {
            if ((id != null && e.id != id) || (category != null && !category.equals(e.category)) || (type != null && !type.equals(e.type))) continue;
            if (name != null && !e.name.toLowerCase().contains(name.trim().toLowerCase())
                    && !e.pastTense.toLowerCase().contains(name.trim().toLowerCase())) continue;
            if (linked && !r.kpis.containsKey(e.id)) continue;
            l.add(e);
        }
        l.sort(Comparator.comparingInt((Entity e) -> Store.CATEGORIES.indexOf(e.category)).thenComparing(e -> e.name.toLowerCase()));
        List<JSONObject> out = new ArrayList<>();
        for (Entity e : l) out.add(c.store.entityJson(e, r.id));
        return ApiServer.page(out, c.integer("limit"), c.integer("page"));
    }

    /** Character-bigram counts of the lower-cased text, padded with a space at each end. */
    private static Map<String, Integer> bigrams(String text) {
        String s = " " + text.toLowerCase().trim().replaceAll("\\s+", " ") + " ";
        Map<String, Integer> v = new HashMap<>();
        for (int i = 0; i + 2 <= s.length(); i++) v.merge(s.substring(i, i + 2), 1, Integer::sum);
        return v;
    }

    static double cosine(String a, String b) {
        Map<String, Integer> x = bigrams(a), y = bigrams(b);
        double dot = 0, nx = 0, ny = 0;
        for (Map.Entry<String, Integer> e : x.entrySet()) {
            dot += e.getValue() * y.getOrDefault(e.getKey(), 0);
            nx += e.getValue() * e.getValue();
        }
        for (int n : y.values()) ny += n * n;
        return nx == 0 || ny == 0 ? 0 : dot / Math.sqrt(nx * ny);
    }

    /** The user's visible entities of the category ranked by bigram cosine of name (and past tense) to the query. */
    private static Object similarEntities(Call c) throws JSONException {
        int uid = c.sameUser(1);
        String query = c.str("query"), category = c.str("category");
        if (category == null || !Store.CATEGORIES.contains(category)) {
            throw new ApiError(422, "The category must be one of " + String.join(", ", Store.CATEGORIES) + ".");
        }
        JSONArray out = new JSONArray();
        if (query == null || query.isBlank()) return out;
        List<Object[]> scored = new ArrayList<>();
        for (int id : c.store.visibleEntityIds(uid)) {
            Entity e = c.store.entities.get(id);
            if (!e.category.equals(category)) continue;
            double s = Math.max(cosine(query, e.name), e.pastTense.isEmpty() ? 0 : cosine(query, e.pastTense));
            if (e.name.equalsIgnoreCase(query.trim()) || e.pastTense.equalsIgnoreCase(query.trim())) s = 1;
            if (s >= 0.3) scored.add(new Object[]{e, s});
        }
        scored.sort(Comparator.comparingDouble((Object[] o) -> -(double) o[1]).thenComparing(o -> ((Entity) o[0]).name.toLowerCase()));
        for (Object[] o : scored.subList(0, Math.min(10, scored.size()))) {
            out.put(Store.obj("entity", c.store.entityJson((Entity) o[0], 0), "similarity", Math.round((double) o[1] * 10000) / 10000.0));
        }
        return out;
    }

    private static Object createEntity(Call c) {
        int uid = c.sameUser(1);
        Entity e = new Entity();
        e.name = required(c, "transaction_entity_name", "name");
        e.category = category(c);
        if (ownEntity(c.store, uid, e.category, e.name, -1) != null) {
            throw new ApiError(422, "You already have a " + e.category.replace('_', ' ') + " named \"" + e.name + "\".");
        }
        e.type = checkType(e.category, c.str("transaction_entity_type"), null);
        e.description = c.str("transaction_entity_description") == null ? "" : c.str("transaction_entity_description").trim();
        e.pastTense = pastTense(e.category, c.str("transaction_entity_past_tense"), e.name);
        e.id = c.store.nextId();
        e.ownerId = uid;
        c.store.entities.put(e.id, e);
        return ApiServer.created(Store.obj("entity", c.store.entityJson(e, 0)));
    }

    private static Entity owned(Call c, int uid) {
        Entity e = c.store.entities.get(c.pathInt(1));
        if (e == null) throw new ApiError(404, "Entity not found.");
        if (e.ownerId != uid) throw new ApiError(403, "Only the entity's owner can change it.");
        return e;
    }

    /** Updates the entity and its KPI link on record_id; answers the entity itself at the top level. */
    private static Object editEntity(Call c) {
        int uid = c.user();
        Entity e = owned(c, uid);
        Rec r = member(c, c.integer("record_id"), uid, true);
        String name = required(c, "transaction_entity_name", "name"), category = category(c);
        if (!category.equals(e.category) && c.store.entityInUse(e.id)) {
            throw new ApiError(422, "\"" + e.name + "\" is used by transactions, so its category cannot change.");
        }
        if (ownEntity(c.store, uid, category, name, e.id) != null) {
            throw new ApiError(422, "You already have a " + category.replace('_', ' ') + " named \"" + name + "\".");
        }
        String type = checkType(category, c.str("transaction_entity_type"), category.equals(e.category) ? e.type : null);
        e.name = name;
        e.category = category;
        e.type = type;
        if (c.str("transaction_entity_description") != null) e.description = c.str("transaction_entity_description").trim();
        e.pastTense = pastTense(category, c.str("transaction_entity_past_tense"), name);
        if (c.bool("linked_to_kpi")) {
            Integer position = c.integer("position");
            r.kpis.put(e.id, position == null ? 0 : position);
        } else {
            r.kpis.remove(e.id);
        }
        return c.store.entityJson(e, r.id);
    }

    private static Object deleteEntity(Call c) {
        Entity e = owned(c, c.user());
        long uses = c.store.txns.values().stream().filter(t -> {
            for (int id : Store.entityIds(t)) if (id == e.id) return true;
            return false;
        }).count();
        if (uses > 0) throw new ApiError(422, "\"" + e.name + "\" is used by " + uses + " transaction(s) and cannot be deleted.");
        for (Rec r : c.store.records.values()) r.kpis.remove(e.id);
        c.store.entities.remove(e.id);
        return Store.obj("message", "Entity deleted.");
    }

    // ---- statements (Statements.java) ----

    private static Object statement(Call c, String name) {
        int uid = c.user();
        Integer recordId = c.integer("record_id");
        if (recordId != null) member(c, recordId, uid, true);
        return ApiServer.json(200, Statements.answer(name, uid, c.body, c.store));
    }
}
