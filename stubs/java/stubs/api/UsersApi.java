// Part of the stand-in for the app's REST API server (not the real backend): users, notifications, credits, plans, payments.
package stubs.api;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.api.ApiServer.ApiError;
import stubs.api.ApiServer.Call;
import stubs.api.ApiServer.Reply;
import stubs.api.Store.Code;
import stubs.api.Store.Credit;
import stubs.api.Store.Note;
import stubs.api.Store.Payment;
import stubs.api.Store.Plan;
import stubs.api.Store.Sub;
import stubs.api.Store.User;
import stubs.google.GoogleIdTokens;

/** api-contract §3 (auth/users), §9 (notifications), §10 (credit points), §11 (plans, payments) and the checkout pages. */
final class UsersApi {
    private static final int CODE_MINUTES = 10;
    private static final double CREDIT_PRICE = 0.10; // USD per credit point
    private static final Map<String, Integer> CREDIT_PRODUCTS = Map.of("credit_point", 1, "10_credit_points", 10, "100_credit_points", 100);

    private UsersApi() {
    }

    static void routes(ApiServer s) {
        s.route("POST", "auth/login", UsersApi::login);
        s.route("POST", "auth/google", UsersApi::googleLogin);
        s.route("POST", "users/register", UsersApi::register);
        s.route("POST", "auth/verification-code", UsersApi::sendCode);
        s.route("PUT", "users/password", UsersApi::resetPassword);
        s.route("GET", "users/(\\d+)/notifications", UsersApi::notifications);
        s.route("PUT", "notifications/(\\d+)/read", UsersApi::markRead);
        s.route("GET", "users/(\\d+)/credit-points/balance", UsersApi::balance);
        s.route("POST", "users/(\\d+)/credit-points/transactions", UsersApi::creditTransactions);
        s.route("POST", "users/(\\d+)/credit-points/purchase", UsersApi::creditPurchase);
        s.route("POST", "users/(\\d+)/subscriptions", UsersApi::subscriptions);
        s.route("POST", "subscriptions/features", UsersApi::features);
        s.route("POST", "subscriptions/find", UsersApi::plans);
        s.route("POST", "subscriptions/subscribe/(\\d+)", UsersApi::subscribe);
        s.route("GET", "payments/config", UsersApi::paymentConfig);
        s.route("POST", "payments/(stripe|flutterwave)/(credit|subscription)", UsersApi::paymentLink);
        s.route("GET", "checkout/([0-9a-f]+)", UsersApi::checkoutPage);
    }

    // ---- auth ----

    private static JSONObject session(Store st, User u) throws JSONException {
        String token = st.randomHex(32);
        st.tokens.put(token, u.id);
        JSONObject user = Store.obj("id", u.id, "username", u.username, "email", u.email);
        if (u.imageUrl != null) user.put("image_url", u.imageUrl); // absent: the app stores "/"
        return Store.obj("access_token", token, "token_type", "Bearer", "user", user);
    }

    private static Object login(Call c) throws JSONException {
        String email = c.str("email"), password = c.str("password");
        if (email == null || email.isBlank() || password == null || password.isEmpty()) {
            throw new ApiError(422, "The email and password are required.");
        }
        User u = c.store.userByEmail(email);
        if (u == null || u.hash == null || !u.hash.equals(Store.hash(u.salt, password))) {
            throw new ApiError(422, "Invalid email or password.");
        }
        return session(c.store, u);
    }

    private static JSONObject googlePayload(Call c) {
        // Only tokens signed with the shared secret in GoogleIdTokens pass here, so a genuine
        // Google ID token, which Google signs with its own keys, is always rejected with 422.
        JSONObject p = GoogleIdTokens.verify(c.str("google_token"), GoogleIdTokens.WEB_CLIENT_ID);
        if (p == null) throw new ApiError(422, "Invalid Google token.");
        return p;
    }

    private static Object googleLogin(Call c) throws JSONException {
        JSONObject p = googlePayload(c);
        User u = c.store.userByEmail(p.optString("email"));
        if (u == null) throw new ApiError(404, "No account for " + p.optString("email") + ". Please sign up with Google first.");
        return session(c.store, u);
    }

    private static Object register(Call c) {
        Store st = c.store;
        String username = c.str("username"), email = c.str("email");
        if (username == null || username.isBlank()) throw new ApiError(422, "The username is required.");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(422, "A valid email is required.");
        email = email.trim();
        if (st.userByEmail(email) != null) throw new ApiError(422, "The email has already been taken.");
        User u = new User();
        u.username = username.trim();
        if (c.bool("is_google_auth")) {
            JSONObject p = googlePayload(c);
            if (!p.optString("email").equalsIgnoreCase(email)) throw new ApiError(422, "The email does not match the Google account.");
            u.google = true;
            u.imageUrl = p.isNull("picture") ? null : p.optString("picture");
        } else {
            String password = c.str("password");
            if (password == null || password.isEmpty()) throw new ApiError(422, "The password is required.");
            if (!password.equals(c.str("password_confirmation"))) throw new ApiError(422, "The password confirmation does not match.");
            useCode(c, email, "signup", "verification_code");
            u.salt = st.randomHex(16);
            u.hash = Store.hash(u.salt, password);
        }
        u.id = st.nextId();
        u.email = email;
        st.users.put(u.id, u);
        st.subscribe(u.id, st.plans.get(0), Instant.now());
        return ApiServer.created(Store.obj("message", "Registration successful.",
                "user", Store.obj("id", u.id, "username", u.username, "email", u.email, "image_url", u.imageUrl)));
    }

    /** Checks and consumes the live code of this purpose emailed to the address (422 otherwise). */
    static void useCode(Call c, String email, String purpose, String key) {
        Integer given = c.integer(key);
        Code code = c.store.codes.get(email.trim().toLowerCase());
        if (given == null || code == null || !code.purpose.equals(purpose) || code.value != given
                || Instant.now().isAfter(code.expires)) {
            throw new ApiError(422, "Invalid or expired verification code.");
        }
        c.store.codes.remove(email.trim().toLowerCase());
    }

    /**
     * With a token: a code for deleting or leaving a record, sent to the token user's email. Without one: a
     * password-reset code for a registered email (429 while its last code lives), else a sign-up code; the
     * body is the same in both flows, so an unknown email means sign-up and never gets a 404 here.
     */
    private static Object sendCode(Call c) {
        Store st = c.store;
        String email = c.str("email");
        if (email == null || email.isBlank()) throw new ApiError(422, "The email is required.");
        email = email.trim();
        String purpose;
        if (c.authorization != null) {
            User u = st.users.get(c.user());
            if (!u.email.equalsIgnoreCase(email)) throw new ApiError(403, "Codes are only sent to your own email.");
            purpose = "record";
        } else if (st.userByEmail(email) != null) {
            Code last = st.codes.get(email.toLowerCase());
            if (last != null && last.purpose.equals("reset") && Instant.now().isBefore(last.expires)) {
                throw new ApiError(429, "A verification code was sent recently.");
            }
            purpose = "reset";
        } else {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(422, "A valid email is required.");
            purpose = "signup";
        }
        Code code = new Code();
        code.value = 100000 + st.random.nextInt(900000);
        code.purpose = purpose;
        code.expires = Instant.now().plus(CODE_MINUTES, ChronoUnit.MINUTES);
        st.codes.put(email.toLowerCase(), code);
        // The code is only printed to standard output, with the address and purpose, and no mail
        // is sent, though the reply below says it was emailed; tests have to read the code from
        // the console or from the store.
        System.out.println("[api stand-in mail] To: " + email + " | Your Balancio Pro verification code is " + code.value
                + " (" + purpose + ", valid " + CODE_MINUTES + " minutes)");
        return Store.obj("message", "Verification code sent to your email.");
    }

    private static Object resetPassword(Call c) {
        String email = c.str("email");
        User u = email == null ? null : c.store.userByEmail(email);
        if (u == null) throw new ApiError(404, "We can't find a user with that email address.");
        String password = c.str("password");
        if (password == null || password.isEmpty()) throw new ApiError(422, "The password is required.");
        if (!password.equals(c.str("password_confirmation"))) throw new ApiError(422, "The password confirmation does not match.");
        useCode(c, u.email, "reset", "code");
        u.salt = c.store.randomHex(16);
        u.hash = Store.hash(u.salt, password);
        return Store.obj("message", "Password reset successfully.");
    }

    // ---- notifications ----

    private static Object notifications(Call c) {
        int uid = c.sameUser(1);
        c.store.grantDue(uid);
        List<Note> mine = new ArrayList<>();
        for (Note n : c.store.notes.values()) if (n.userId == uid) mine.add(n);
        mine.sort(Comparator.comparing((Note n) -> n.created).thenComparingInt(n -> n.id).reversed());
        JSONArray out = new JSONArray();
        for (Note n : mine) {
            out.put(Store.obj("id", n.id, "user_notification_subject", n.subject, "user_notification_content", n.content,
                    "created_at", Store.PLAIN.format(n.created), "is_user_notification_read", n.read ? 1 : 0));
        }
        return out;
    }

    private static Object markRead(Call c) {
        int uid = c.user();
        Note n = c.store.notes.get(c.pathInt(1));
        if (n == null) throw new ApiError(404, "Notification not found.");
        if (n.userId != uid) throw new ApiError(403, "This notification is not yours.");
        n.read = true;
        return Store.obj("message", "Notification marked as read.");
    }

    // ---- credit points ----

    private static Object balance(Call c) {
        int uid = c.sameUser(1);
        c.store.grantDue(uid);
        return Store.obj("balance", c.store.balance(uid));
    }

    private static Object creditTransactions(Call c) {
        int uid = c.sameUser(1);
        c.store.grantDue(uid);
        Integer id = c.integer("id");
        String type = c.str("type");
        Instant from = c.str("start_date") == null ? null : Store.parseDate(c.str("start_date"), false);
        Instant to = c.str("end_date") == null ? null : Store.parseDate(c.str("end_date"), true);
        List<Credit> l = new ArrayList<>();
        for (Credit cr : c.store.credits.values()) {
            if (cr.userId != uid || (id != null && cr.id != id) || (type != null && !type.isEmpty() && !type.equals(cr.type))) continue;
            if ((from != null && cr.created.isBefore(from)) || (to != null && cr.created.isAfter(to))) continue;
            l.add(cr);
        }
        l.sort(Comparator.comparing((Credit cr) -> cr.created).thenComparingInt(cr -> cr.id).reversed());
        JSONArray out = new JSONArray();
        for (Credit cr : l) {
            out.put(Store.obj("id", cr.id, "name", cr.name, "amount", cr.amount, "type", cr.type,
                    "created_at", Store.PLAIN.format(cr.created), "user_id", cr.userId, "description", cr.description));
        }
        return Store.obj("transactions", out);
    }

    /** Google Play purchase confirmation: nothing here can see a Play purchase paid, so it is refused. */
    private static Object creditPurchase(Call c) {
        c.sameUser(1);
        String product = c.str("product_id"), token = c.str("one_time_purchase_token");
        Integer amount = c.integer("amount");
        if (product == null || !CREDIT_PRODUCTS.containsKey(product)) throw new ApiError(422, "Unknown product.");
        if (amount == null || !amount.equals(CREDIT_PRODUCTS.get(product))) throw new ApiError(422, "The amount does not match the product.");
        if (token == null || token.isEmpty()) throw new ApiError(422, "The purchase token is required.");
        throw new ApiError(422, unpaid(c.store, token));
    }

    private static String unpaid(Store st, String reference) {
        Payment p = st.payments.get(reference);
        return p == null ? "Payment not verified: no paid purchase " + reference + " was seen."
                : "Payment not verified: payment " + reference + " is unpaid.";
    }

    // ---- subscriptions ----

    private static Object subscriptions(Call c) {
        int uid = c.sameUser(1);
        c.store.grantDue(uid);
        String status = c.str("subscription_status");
        List<Sub> l = new ArrayList<>();
        for (Sub s : c.store.subs.values()) {
            if (s.userId == uid && (status == null || status.isEmpty() || status.equals(s.status))) l.add(s);
        }
        l.sort(Comparator.comparing((Sub s) -> s.start).thenComparingInt(s -> s.id).reversed());
        JSONArray out = new JSONArray();
        for (Sub s : l) {
            Plan p = c.store.plan(s.planId);
            out.put(Store.obj("id", s.id, "subscription_id", p.id, "subscription_name", p.name, "subscription_status", s.status,
                    "start_date", Store.PLAIN.format(s.start), "end_date", s.end == null ? null : Store.PLAIN.format(s.end)));
        }
        return Store.obj("data", out);
    }

    private static Plan plan(Call c, String key) {
        Integer id = c.integer(key);
        Plan p = id == null ? null : c.store.plan(id);
        if (p == null) throw new ApiError(404, "Subscription plan not found.");
        return p;
    }

    private static Object features(Call c) {
        c.user();
        Plan p = plan(c, "subscription_id");
        JSONArray out = new JSONArray();
        out.put(Store.obj("feature_code", "credit_point_per_month", "feature_name", "Monthly credit points",
                "feature_credit_point_price", p.credits));
        for (String[] f : p.features) out.put(Store.obj("feature_code", f[0], "feature_name", f[1], "feature_credit_point_price", 0));
        return out;
    }

    private static Object plans(Call c) {
        c.user();
        String type = c.str("subscription_type");
        JSONArray out = new JSONArray();
        for (Plan p : c.store.plans) {
            if (type != null && !type.isEmpty() && !type.equals(p.type)) continue;
            out.put(Store.obj("id", p.id, "subscription_name", p.name, "subscription_type", p.type,
                    "subscription_duration", p.duration, "subscription_price", p.price));
        }
        return Store.obj("data", out);
    }

    /** Google Play subscription confirmation: refused, as no paid purchase can be seen here. */
    private static Object subscribe(Call c) {
        c.sameUser(1);
        plan(c, "subscription_id");
        String reference = c.str("transaction_reference");
        if (reference == null || reference.isEmpty()) throw new ApiError(422, "The transaction reference is required.");
        throw new ApiError(422, unpaid(c.store, reference));
    }

    // ---- payments (checkout stand-in) ----

    private static Object paymentConfig(Call c) {
        c.user();
        return Store.obj("providers", new JSONArray(List.of("flutterwave", "stripe")), "currency", "USD",
                "credit_point_price", CREDIT_PRICE, "checkout", "stand-in: payments stay unpaid");
    }

    private static Object paymentLink(Call c) {
        int uid = c.user();
        Payment p = new Payment();
        p.provider = c.path.group(1);
        p.kind = c.path.group(2);
        p.userId = uid;
        if (p.kind.equals("credit")) {
            Integer amount = c.integer("amount");
            if (amount == null || amount < 1) throw new ApiError(422, "The amount of credit points must be at least 1.");
            p.credits = amount;
            p.price = Math.round(amount * CREDIT_PRICE * 100) / 100.0;
        } else {
            Plan plan = plan(c, "plan_id");
            if (plan.price == 0) throw new ApiError(422, "The " + plan.name + " plan needs no payment.");
            p.planId = plan.id;
            p.price = plan.price;
        }
        p.id = c.store.randomHex(12);
        p.created = Instant.now();
        c.store.payments.put(p.id, p);
        // The link leads to this server's own checkout page rather than a Stripe or Flutterwave
        // hosted checkout, and nothing here ever marks the stored payment as paid.
        String link = "http://127.0.0.1:" + c.port + "/checkout/" + p.id;
        return Store.obj("payment_link", link, "reference", p.id, "status", "unpaid");
    }

    private static Object checkoutPage(Call c) {
        Payment p = c.store.payments.get(c.path.group(1));
        if (p == null) return new Reply(404, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><p>Unknown payment.</p></body></html>");
        String what = p.kind.equals("credit") ? p.credits + " credit points" : c.store.plan(p.planId).name + " plan (monthly)";
        String provider = p.provider.equals("stripe") ? "Stripe" : "Flutterwave";
        return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Checkout stand-in</title>"
                + "</head><body><h1>Checkout stand-in</h1><p>Checkout stand-in: payment providers are not available here; "
                + "this payment stays unpaid.</p><p>" + provider + " payment " + p.id + ": " + what + ", "
                + String.format(java.util.Locale.ROOT, "%.2f", p.price) + " USD. Status: unpaid.</p></body></html>");
    }
}
