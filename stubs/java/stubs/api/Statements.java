// Part of the stand-in for the app's REST API server: accounts statements, dashboard totals and KPIs.
package stubs.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Computes the statements of one record from its stored transactions (api-contract §7, §8).
 * Balances are debit minus credit; amounts are rounded to cents; date bounds are inclusive, null means open.
 */
public final class Statements {
    private static final List<String> CATEGORIES = List.of("action", "object", "indirect_object", "media");
    private static final String[] FIELDS = {"transaction_entity_name", "transaction_entity_description",
            "transaction_entity_category", "transaction_entity_type", "transaction_entity_past_tense"};

    private final JSONObject body;
    private final int recordId;
    private final List<JSONObject> txns;
    private final LocalDateTime start, end;

    public static String answer(String name, int userId, JSONObject body, Books books) {
        try {
            if (name.equals("kpis")) return kpis(userId, books).toString();
            Statements s = new Statements(userId, body, books);
            JSONObject out = switch (name) {
                case "accounts_ledger_list", "accounts_stock_list", "accounts_trading_list" -> s.list(name);
                case "accounts_ledger" -> s.ledger(s.entity(userId, books));
                case "accounts_trading" -> s.trading(s.entity(userId, books));
                case "accounts_trading_overall" -> s.trading(null);
                case "accounts_stock_valuation" -> s.stockRows(s.entity(userId, books));
                case "accounts_stock_overall" -> s.stockRows(null);
                case "accounts_pnl" -> s.pnl();
                case "accounts_balance_sheet" -> s.balanceSheet();
                // dashboard totals: no numeric ids, the app sums every number
                case "assets", "liabilities" -> s.dates(new JSONObject()).put(name, s.balanceSheet().get(name));
                default -> throw new IllegalArgumentException("Unknown statement " + name);
            };
            return out.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad request: " + e.getMessage());
        }
    }

    private Statements(int userId, JSONObject body, Books books) {
        this.body = body;
        recordId = body.optInt("record_id", -1);
        if (books.records(userId).stream().noneMatch(r -> r.optInt("id") == recordId)) {
            throw new IllegalArgumentException("Record not found");
        }
        txns = sorted(books.transactions(recordId));
        start = bound("start_date", false);
        end = bound("end_date", true);
        if (start != null && end != null && end.isBefore(start)) {
            throw new IllegalArgumentException("The end date is before the start date");
        }
    }

    // Posting rules (api-contract §8.8). A debit action (buy, pay: stock in) debits the object, a credit action
    // (sell, receive: stock out) credits it. The other leg goes to the party when the media is payable (on
    // account) and a party is named, else to the media. The action is a memorandum on the side of its own type.
    // Returns 1 when t debits the entity, -1 when it credits it, 0 when it does not post to it.
    static int side(JSONObject t, int id) {
        int dir = isDebit(t) ? 1 : -1;
        JSONObject party = t.optJSONObject("indirect_object"), media = t.optJSONObject("media");
        JSONObject other = party != null && "payable".equals(str(media, "transaction_entity_type")) ? party : media;
        if (id == id(t.optJSONObject("action")) || id == id(t.optJSONObject("object"))) return dir;
        return id == id(other) ? -dir : 0;
    }

    // Stock movements: every tradable object (obj null) or the one object asked for.
    private static boolean moves(JSONObject t, Integer obj) {
        JSONObject o = t.optJSONObject("object");
        return obj == null ? "tradable".equals(str(o, "transaction_entity_type")) : id(o) == obj;
    }

    /** {amount, quantity} balance of an entity over the transactions dated within [from, to]. */
    static double[] bal(List<JSONObject> txns, int id, LocalDateTime from, LocalDateTime to) {
        double[] b = new double[2];
        for (JSONObject t : txns) {
            int s = side(t, id);
            if (s != 0 && within(at(t), from, to)) {
                b[0] += s * amount(t);
                b[1] += s * t.optDouble("transaction_quantity", 0);
            }
        }
        return b;
    }

    /** Account list rows: ledger balance of every entity used, or FIFO stock / gross profit of tradable objects. */
    private JSONObject list(String name) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject e : used()) {
            int id = id(e);
            boolean object = "object".equals(str(e, "transaction_entity_category"));
            if (name.equals("accounts_ledger_list")) {
                double[] b = bal(txns, id, start, end);
                rows.add(row(e, b[0], sideOf(b[0]), object ? b[1] : 0));
            } else if (!object || !"tradable".equals(str(e, "transaction_entity_type"))) {
                continue;
            } else if (name.equals("accounts_stock_list")) {
                Fifo f = fifo(id, this::upToEnd).getOrDefault(id, new Fifo());
                rows.add(row(e, f.value(), "debit", f.qty()));
            } else {
                double gp = gp(trading(id));
                rows.add(row(e, gp, sideOf(-gp), 0)); // profit is a credit, loss a debit
            }
        }
        return page(rows);
    }

    private static JSONObject row(JSONObject e, double amount, String type, double qty) throws JSONException {
        JSONObject r = new JSONObject().put("id", id(e));
        for (String k : FIELDS) r.put(k, e.isNull(k) ? JSONObject.NULL : e.get(k));
        return r.put("is_exclusive", 0).put("transaction_entity_balance_amount", r(Math.abs(amount)))
                .put("transaction_entity_balance_type", type).put("transaction_entity_balance_quantity", qty);
    }

    /** Ledger of one entity in the period; each row carries the running balance over the whole history. */
    private JSONObject ledger(int id) throws JSONException {
        JSONArray dr = new JSONArray(), cr = new JSONArray();
        double run = 0;
        for (JSONObject t : txns) {
            int s = side(t, id);
            if (s == 0) continue;
            run += s * amount(t);
            if (in(t)) {
                (s > 0 ? dr : cr).put(new JSONObject(t.toString())
                        .put("balance_amount", r(Math.abs(run))).put("balance_type", sideOf(run)));
            }
        }
        return new JSONObject().put("credit_transactions", cr).put("debit_transactions", dr);
    }

    // Vertical trading account (the app shows Closing Stock as a deduction):
    // Opening Stock + Purchases - Closing Stock + Gross Profit = Sales (+ Gross Loss). No returns in this model.
    private JSONObject trading(Integer obj) throws JSONException {
        double open = start == null ? 0 : stock(obj, d -> d.isBefore(start)), close = stock(obj, this::upToEnd);
        double buy = 0, sell = 0;
        for (JSONObject t : txns) {
            if (!moves(t, obj) || !in(t)) continue;
            if (isDebit(t)) buy += amount(t); else sell += amount(t);
        }
        double gp = r(r(sell) - (r(open) + r(buy) - r(close)));
        JSONObject dr = new JSONObject().put("Opening Stock", r(open)).put("Purchases", r(buy)).put("Closing Stock", r(close));
        JSONObject cr = new JSONObject().put("Sales", r(sell));
        if (gp >= 0) dr.put("Gross Profit", gp); else cr.put("Gross Loss", -gp);
        return new JSONObject().put("debit", dr).put("credit", cr);
    }

    private static double gp(JSONObject trading) {
        return trading.optJSONObject("debit").optDouble("Gross Profit", 0) - trading.optJSONObject("credit").optDouble("Gross Loss", 0);
    }

    /** FIFO stock card (TripleItem rows): balances over the whole history, rows of the period, paged when asked. */
    private JSONObject stockRows(Integer obj) throws JSONException {
        Map<Integer, Fifo> all = new HashMap<>();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : txns) {
            if (!moves(t, obj)) continue;
            Fifo f = all.computeIfAbsent(id(t.optJSONObject("object")), k -> new Fifo());
            f.move(t);
            if (!in(t)) continue;
            JSONArray layers = new JSONArray();
            for (double[] l : f.layers) layers.put(new JSONObject().put("quantity", l[0]).put("unit_cost", r(l[1])));
            rows.add(new JSONObject().put("transaction", t)
                    .put("balance_quantity", all.values().stream().mapToDouble(Fifo::qty).sum())
                    .put("balance_amount", r(all.values().stream().mapToDouble(Fifo::value).sum()))
                    .put("layers", layers));
        }
        // TripleColumnActivity asks for no page and shows one: the whole card then, not the first 10 rows
        if (!body.has("per_page")) body.put("per_page", Math.max(1, rows.size()));
        return page(rows);
    }

    // Profit and loss for the period: gross profit of the overall trading account, then each non-tradable
    // object's net (a debit balance is an expense, a credit balance an income); Net Profit or Net Loss balances.
    private JSONObject pnl() throws JSONException {
        double gp = gp(trading(null));
        JSONObject cr = new JSONObject(), dr = new JSONObject();
        add(gp >= 0 ? cr : dr, gp >= 0 ? "Gross Profit" : "Gross Loss", Math.abs(gp));
        for (JSONObject e : used()) {
            if (!"object".equals(str(e, "transaction_entity_category")) || "tradable".equals(str(e, "transaction_entity_type"))) continue;
            double b = r(bal(txns, id(e), start, end)[0]);
            add(b > 0 ? dr : cr, str(e, "transaction_entity_name"), Math.abs(b));
        }
        double np = r(sum(cr) - sum(dr));
        add(np >= 0 ? dr : cr, np >= 0 ? "Net Profit" : "Net Loss", Math.abs(np));
        return dates(new JSONObject().put("record_id", recordId)).put("credit", cr).put("debit", dr)
                .put("total_debit", r(sum(dr))).put("total_credit", r(sum(cr)));
    }

    // Balance sheet as at end_date: assets = FIFO stock + debit balances of media and parties, liabilities =
    // their credit balances, capital = the balancing figure (profit before start_date) + this period's profit.
    private JSONObject balanceSheet() throws JSONException {
        JSONObject current = new JSONObject(), liabilities = new JSONObject();
        add(current, "Stock", stock(null, this::upToEnd));
        for (JSONObject e : used()) {
            String category = str(e, "transaction_entity_category"), name = str(e, "transaction_entity_name");
            if (!category.equals("media") && !category.equals("indirect_object")) continue;
            double b = r(bal(txns, id(e), null, end)[0]);
            if (category.equals("indirect_object")) name += b > 0 ? " (debtor)" : " (creditor)";
            add(b > 0 ? current : liabilities, name, Math.abs(b));
        }
        JSONObject pnl = pnl();
        double np = pnl.getJSONObject("debit").optDouble("Net Profit", 0) - pnl.getJSONObject("credit").optDouble("Net Loss", 0);
        JSONObject capital = new JSONObject().put("capital", r(sum(current) - sum(liabilities) - np))
                .put(np >= 0 ? "Net Profit" : "Net Loss", np);
        return dates(new JSONObject().put("record_id", recordId)).put("assets", new JSONObject().put("Current Assets", current))
                .put("liabilities", liabilities).put("capital", capital);
    }

    /** KPIs: every entity linked to a KPI on each readable record, by position; balance now vs last month's end. */
    private static JSONObject kpis(int userId, Books books) throws JSONException {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        LocalDateTime prev = now.toLocalDate().withDayOfMonth(1).atStartOfDay().minusNanos(1);
        JSONArray out = new JSONArray();
        for (JSONObject rec : books.records(userId)) {
            List<JSONObject> txns = sorted(books.transactions(rec.optInt("id"))), linked = new ArrayList<>();
            for (JSONObject e : books.entities(userId, rec.optInt("id"))) if (e.optBoolean("is_linked_to_kpi")) linked.add(e);
            linked.sort(Comparator.comparingInt(e -> e.optInt("position")));
            for (JSONObject e : linked) {
                double b = r(bal(txns, id(e), null, now)[0]), p = r(bal(txns, id(e), null, prev)[0]);
                double diff = r(Math.abs(b) - Math.abs(p));
                int pct = p == 0 ? (diff == 0 ? 0 : 100) : (int) Math.round(Math.abs(diff) / Math.abs(p) * 100);
                out.put(new JSONObject().put("position", e.optInt("position")).put("record", rec).put("transaction_entity", e)
                        .put("balance_amount", Math.abs(b)).put("balance_type", b < 0 ? "credit" : "debit")
                        .put("difference", diff).put("difference_percentage", pct)
                        .put("difference_type", diff >= 0 ? "positive" : "negative"));
            }
        }
        return new JSONObject().put("kpis", out);
    }

    /** FIFO layers {quantity, unit cost} of one object; an issue beyond the stock on hand leaves a negative layer. */
    static final class Fifo {
        final ArrayDeque<double[]> layers = new ArrayDeque<>();
        private double cost; // last unit cost seen, values a shortage

        void move(JSONObject t) {
            double q = t.optDouble("transaction_quantity", 0);
            if (isDebit(t)) { // receipt: fills a shortage first, the rest is the newest layer
                if (q > 0) cost = amount(t) / q;
                double[] f = layers.peekFirst();
                if (f != null && f[0] < 0) {
                    double k = Math.min(q, -f[0]);
                    f[0] += k;
                    q -= k;
                    if (f[0] > -1e-9) layers.poll();
                }
                if (q > 1e-9) layers.addLast(new double[]{q, cost});
            } else { // issue: consumes the oldest layers
                while (q > 1e-9 && !layers.isEmpty() && layers.peekFirst()[0] > 0) {
                    double[] f = layers.peekFirst();
                    double k = Math.min(q, f[0]);
                    f[0] -= k;
                    q -= k;
                    cost = f[1];
                    if (f[0] < 1e-9) layers.poll();
                }
                if (q > 1e-9) {
                    if (layers.isEmpty()) layers.add(new double[]{0, cost});
                    layers.peekFirst()[0] -= q;
                }
            }
        }

        double qty() {
            return layers.stream().mapToDouble(l -> l[0]).sum();
        }

        double value() {
            return layers.stream().mapToDouble(l -> l[0] * l[1]).sum();
        }
    }

    private Map<Integer, Fifo> fifo(Integer obj, Predicate<LocalDateTime> until) {
        Map<Integer, Fifo> m = new HashMap<>();
        for (JSONObject t : txns) {
            if (moves(t, obj) && until.test(at(t))) m.computeIfAbsent(id(t.optJSONObject("object")), k -> new Fifo()).move(t);
        }
        return m;
    }

    private double stock(Integer obj, Predicate<LocalDateTime> until) {
        return fifo(obj, until).values().stream().mapToDouble(Fifo::value).sum();
    }

    /** Entities used by the record's transactions up to end_date, by category then name. */
    private List<JSONObject> used() {
        Map<Integer, JSONObject> m = new LinkedHashMap<>();
        for (JSONObject t : txns) {
            if (!upToEnd(at(t))) continue;
            for (String c : CATEGORIES) if (t.optJSONObject(c) != null) m.putIfAbsent(id(t.optJSONObject(c)), t.optJSONObject(c));
        }
        List<JSONObject> l = new ArrayList<>(m.values());
        l.sort(Comparator.comparingInt((JSONObject e) -> CATEGORIES.indexOf(str(e, "transaction_entity_category")))
                .thenComparing(e -> str(e, "transaction_entity_name").toLowerCase()));
        return l;
    }

    /** entity_id of the per-entity endpoints: must be used by the record or be one of the user's entities. */
    private int entity(int userId, Books books) {
        int id = body.optInt("entity_id", -1);
        boolean known = txns.stream().anyMatch(t -> CATEGORIES.stream().anyMatch(c -> id(t.optJSONObject(c)) == id))
                || books.entities(userId, recordId).stream().anyMatch(e -> id(e) == id);
        if (!known) throw new IllegalArgumentException("Unknown entity");
        return id;
    }

    private JSONObject page(List<JSONObject> rows) throws JSONException {
        int per = Math.max(1, body.optInt("per_page", 10)), cur = Math.max(1, body.optInt("page", 1));
        JSONArray data = new JSONArray();
        for (long i = (long) (cur - 1) * per; i < Math.min(rows.size(), (long) cur * per); i++) data.put(rows.get((int) i));
        return new JSONObject().put("data", data).put("per_page", per).put("total", rows.size())
                .put("current_page", cur).put("last_page", Math.max(1, (rows.size() + per - 1) / per));
    }

    private JSONObject dates(JSONObject o) throws JSONException {
        return o.put("start_date", body.optString("start_date", "")).put("end_date", body.optString("end_date", ""));
    }

    private LocalDateTime bound(String key, boolean isEnd) {
        String s = body.optString(key, "").trim();
        if (s.isEmpty()) return null;
        try {
            return s.length() == 10 ? LocalDate.parse(s).atTime(isEnd ? LocalTime.MAX : LocalTime.MIN)
                    : LocalDateTime.parse(s.replace(' ', 'T'));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid " + key + " " + s + ", expected yyyy-MM-dd HH:mm:ss");
        }
    }

    private boolean in(JSONObject t) {
        return within(at(t), start, end);
    }

    private boolean upToEnd(LocalDateTime d) {
        return end == null || !d.isAfter(end);
    }

    private static boolean within(LocalDateTime d, LocalDateTime from, LocalDateTime to) {
        return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
    }

    private static List<JSONObject> sorted(List<JSONObject> txns) {
        List<JSONObject> l = new ArrayList<>(txns);
        l.sort(Comparator.comparing(Statements::at));
        return l;
    }

    /** transaction_date "2024-03-05T10:20:30.000000Z", read as UTC to the second. */
    private static LocalDateTime at(JSONObject t) {
        return LocalDateTime.parse(t.optString("transaction_date").substring(0, 19).replace(' ', 'T'));
    }

    private static boolean isDebit(JSONObject t) {
        return "debit".equals(str(t.optJSONObject("action"), "transaction_entity_type"));
    }

    private static double amount(JSONObject t) {
        return t.optDouble("transaction_total_amount", 0);
    }

    private static int id(JSONObject e) {
        return e == null ? Integer.MIN_VALUE : e.optInt("id", Integer.MIN_VALUE);
    }

    private static String str(JSONObject e, String key) {
        return e == null || e.isNull(key) ? "" : e.optString(key);
    }

    private static String sideOf(double balance) {
        double b = r(balance);
        return b > 0 ? "debit" : b < 0 ? "credit" : "";
    }

    private static void add(JSONObject o, String key, double v) throws JSONException {
        if (r(v) != 0) o.put(key, r(o.optDouble(key, 0) + v));
    }

    private static double sum(JSONObject o) {
        double s = 0;
        for (Iterator<String> k = o.keys(); k.hasNext(); ) s += o.optDouble(k.next(), 0);
        return s;
    }

    private static double r(double x) {
        return Math.round(x * 100) / 100.0;
    }
}
