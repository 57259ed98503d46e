/*
 * Drives the credit-point history, plans and billing screens against the shared ApiServer as a
 * signed-in user whose id is read back from the session. Screens are opened either directly or the
 * way HomeActivity opens them: a view is clicked and the intent it starts is replayed. Either way
 * the opened activity is stored in screen, which text(), shows(), rows() and filter() all read, so
 * a screen must be opened before those helpers are used. filter() fills the filter dialog and taps
 * apply, and rowsAre() waits until the list count matches and the progress bar is gone. Purchases
 * are followed to the page their browser intent points at, and the server-side balance and plan
 * are checked to stay unchanged.
 */
package com.me.balanciopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.me.balanciopro.activities.CreditPointHistoryActivity;
import com.me.balanciopro.activities.CreditPointHistoryActivityOld;
import com.me.balanciopro.activities.CreditPointHistoryBillingActivity;
import com.me.balanciopro.activities.HomeActivity;
import com.me.balanciopro.activities.PremiumBenefitsActivity;
import com.me.balanciopro.activities.PremiumBenefitsBillingActivity;
import com.me.balanciopro.models.CreditPointsRepository;
import com.me.balanciopro.models.CreditTransactionFetchFilter;
import com.me.balanciopro.models.Plan;
import com.me.balanciopro.models.Subscription;
import com.me.balanciopro.models.SubscriptionRepository;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import stubs.api.ApiServer;

/** Credit point history, buying through a payment link, the plans, and the Play Billing screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class CreditsPlansTest {
    /**
     * Whatever Ui.signedIn returns, passed as the token argument of every Ui.api call.
     */
    private String ann;
    /**
     * Read from SessionManager after sign-in and used to build the users/<id>/... API paths.
     */
    private int annId;
    /**
     * The last activity opened by fromHome or start.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        ApiServer.shared().reset();
        Ui.online();
        ann = Ui.signedIn("ann", "ann@example.com", "secret123");
        // The user id is read only after sign-in has stored it in the session.
        annId = new com.me.balanciopro.utils.SessionManager(RuntimeEnvironment.getApplication()).getUserId();
    }

    /** The device's network without the INTERNET capability. */
    static void offline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A new capabilities object has no capabilities set, INTERNET included, and it replaces
        // those of the active network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private String text() {
        return Ui.text(screen.getWindow().getDecorView());
    }

    private void shows(String t) {
        // Searches the whole window text of the current screen, dialogs not included.
        Ui.waitFor(t, () -> text().contains(t));
    }

    /** Opens the screen the way the app does: the intent HomeActivity starts from the given view. */
    private <T extends Activity> T fromHome(Class<T> type, int viewId) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for the header text to appear before clicking.
        Ui.waitFor("home header", () -> Ui.text(home.getWindow().getDecorView()).contains("free credit/month"));
        home.findViewById(viewId).performClick();
        // The click must have started exactly the expected activity, otherwise the assertion
        // fails.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent passes on whatever extras HomeActivity put in it.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        screen = a;
        return a;
    }

    private <T extends Activity> T start(Class<T> type) {
        T a = Robolectric.buildActivity(type).setup().get();
        screen = a;
        return a;
    }

    private int rows() {
        RecyclerView rv = screen.findViewById(R.id.rvSingle);
        // Counts the adapter's items, not the laid-out children, so rows scrolled off screen are
        // still counted.
        return rv.getAdapter().getItemCount();
    }

    /** Taps the row with this label in the latest (AppCompat) list dialog. */
    static void pick(String label) {
        // Assumes the latest dialog is an AppCompat AlertDialog, otherwise the cast throws.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Labels must match each item's toString() exactly.
            if (lv.getAdapter().getItem(i).toString().equals(label)) {
                // Clicks with a view taken from the adapter, using the position as both position
                // and id.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                // Running the main looper lets the work the click posted, such as opening the next
                // dialog, finish before pick returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No matching label fails the test.
        throw new AssertionError("no row " + label);
    }

    private static void setDate(Dialog d, int pickerId, int daysFromToday) {
        Calendar c = Calendar.getInstance();
        // Calendar.add carries over month and year, so -1 on the first of a month gives the
        // previous month's last day. Calendar's month is zero-based like DatePicker's, so it is
        // passed through unchanged.
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        ((DatePicker) d.findViewById(pickerId)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /** Opens the filter dialog; id null leaves the field, type is the spinner position, days are from today (null: untouched). */
    private void filter(String id, int type, Integer startDays, Integer endDays) {
        // Tapping the filter button opens a new dialog, which is then taken as the latest one.
        screen.findViewById(R.id.filter_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        if (id != null) ((EditText) d.findViewById(R.id.transaction_id_input)).setText(id);
        ((Spinner) d.findViewById(R.id.type_spinner)).setSelection(type);
        if (startDays != null) setDate(d, R.id.start_date_picker, startDays);
        if (endDays != null) setDate(d, R.id.end_date_picker, endDays);
        // Apply makes the screen fetch with the new filter.
        d.findViewById(R.id.apply_button).performClick();
    }

    private void rowsAre(int n) {
        // Requiring the progress bar to be gone as well keeps a matching count from before the
        // refetch from passing too early.
        Ui.waitFor(n + " rows", () -> rows() == n && screen.findViewById(R.id.progressBar3).getVisibility() == View.GONE);
    }

    private int grantId() throws Exception {
        // Posts an empty JSON body to the user's credit transactions endpoint and returns the id
        // of the first entry in the "transactions" array of the answer.
        return Ui.api("POST", "users/" + annId + "/credit-points/transactions", ann, new JSONObject())
                .getJSONArray("transactions").getJSONObject(0).getInt("id");
    }

    /**
     * Checks the header and then narrows the list with four filters, expecting 0, 1, 0 and 1 rows.
     * The grant made by grantId() is the one row expected later.
     */
    @Test
    public void historyShowsBalancePlanAndTheFilteredCreditTransactions() throws Exception {
        fromHome(CreditPointHistoryActivity.class, R.id.credit_points_layout);
        shows("Free monthly credits");
        shows("Credit balance\n50");
        shows("Plan\nFree");
        String s = text();
        // Rechecks every header value in one text snapshot.
        assertTrue(s, s.contains("Credit balance\n50") && s.contains("Plan\nFree") && s.contains("Free plan allowance for"));
        Ui.screenshot(screen, "credit-history");

        filter(null, 2, null, null);
        rowsAre(0);
        // grantId() runs before filter() opens the dialog, so the new transaction exists when the
        // filter is applied.
        filter(String.valueOf(grantId()), 1, null, null);
        rowsAre(1);
        // The empty id clears the field, and a window from 3 days ahead to 1 day ahead starts
        // after it ends and matches nothing.
        filter("", 0, 3, 1);
        rowsAre(0);
        // Yesterday through today covers the grant made earlier in this test.
        filter("", 0, -1, 0);
        rowsAre(1);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        // After the pull-to-refresh the single row remains and the refresh indicator has stopped.
        RecordsTest.pull(swipe);
        rowsAre(1);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void buyingCreditPointsOpensTheProvidersCheckoutLinkThatStaysUnpaid() throws Exception {
        fromHome(CreditPointHistoryActivity.class, R.id.credit_points_layout);
        shows("Free monthly credits");
        shows("Credit balance\n50");
        shows("Plan\nFree");
        screen.findViewById(R.id.buy_more).performClick();
        // Two list dialogs follow in turn: the credit package, then the payment provider.
        pick("100 Credit Points");
        pick("Flutterwave");
        Ui.waitFor("the browser", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Downloads the page the ACTION_VIEW intent points at, to check what it says about the
        // purchase.
        String page = new String(new URL(browser.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Flutterwave payment") && page.contains("100 credit points, 10.00 USD. Status: unpaid."));
        // Nothing was paid, so the balance is still the starting 50.
        assertEquals(50, Ui.api("GET", "users/" + annId + "/credit-points/balance", ann, null).getInt("balance"));
    }

    @Test
    public void plansListFreeProBusinessEnterpriseAndOpenTheSubscriptionLink() throws Exception {
        fromHome(PremiumBenefitsActivity.class, R.id.ugrade);
        shows("Contact Sales");
        String s = text();
        assertTrue(s, s.contains("Free\n") && s.contains("$0") && s.contains("Pro\n") && s.contains("$10 / mo")
                && s.contains("Business\n") && s.contains("$30 / mo") && s.contains("Enterprise\n") && s.contains("Connected"));
        Ui.screenshot(screen, "plans");
        RecyclerView rv = screen.findViewById(R.id.rvPlans);
        // The first card's action button is disabled.
        assertFalse(rv.getChildAt(0).findViewById(R.id.btnAction).isEnabled());
        // The second card's button leads to the provider list and then to a checkout page for the
        // monthly Pro plan.
        rv.getChildAt(1).findViewById(R.id.btnAction).performClick();
        pick("Stripe");
        Ui.waitFor("the browser", () -> shadowOf(screen).peekNextStartedActivity() != null);
        String link = shadowOf(screen).getNextStartedActivity().getDataString();
        String page = new String(new URL(link).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Stripe payment") && page.contains("Pro plan (monthly), 10.00 USD. Status: unpaid."));

        // The fourth card starts a SENDTO mail intent, which is read right after the click with no
        // wait.
        rv.getChildAt(3).findViewById(R.id.btnAction).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:sales@vendor.example", mail.getDataString());
    }

    @Test
    public void playBillingScreensShowHistoryAndSayBillingIsUnavailable() throws Exception {
        // Both history variants are expected to show the same header and filter results, and the
        // same message when buy_more is tapped before products are loaded.
        for (Class<? extends Activity> type : List.of(CreditPointHistoryBillingActivity.class, CreditPointHistoryActivityOld.class)) {
            start(type);
            shows("Free monthly credits");
            shows("Credit balance\n50");
            shows("Plan\nFree");
            assertTrue(text(), text().contains("Credit balance\n50") && text().contains("Plan\nFree"));
            filter(null, 2, null, null);
            rowsAre(0);
            screen.findViewById(R.id.buy_more).performClick();
            shows("Products not yet loaded. Please try again in a moment.");
        }
        start(PremiumBenefitsBillingActivity.class);
        shows("Connected");
        // billing setup answers BILLING_UNAVAILABLE, and the plans are loaded only after an OK setup
        assertNull(((RecyclerView) screen.findViewById(R.id.rvPlans)).getAdapter());
        // The button text stays "Upgrade".
        assertEquals("Upgrade", ((TextView) screen.findViewById(R.id.ugrade)).getText().toString());
    }

    @Test
    public void purchaseConfirmationsAreRefusedWhenNothingWasPaid() throws Exception {
        // Slot 0 receives the credit validation outcome and slot 1 the subscription outcome; each
        // stays null until its callback fires.
        String[] outcome = new String[2];
        // Asks to validate a purchase token for which no paid purchase exists.
        new CreditPointsRepository(RuntimeEnvironment.getApplication()).validateCreditPurchase(10, "play-token", "10_credit_points",
                new CreditPointsRepository.ValidateCreditPurchaseCallback() {
                    public void onPurchaseValidated() { outcome[0] = "validated"; }
                    public void onValidationFailed(String m) { outcome[0] = m; }
                });
        // Creates a payment for plan 2 and keeps its reference, but never pays it.
        String ref = Ui.api("POST", "payments/stripe/subscription", ann, new JSONObject().put("plan_id", 2)).getString("reference");
        // Reports that reference as completed, which the server refuses because the payment is
        // unpaid.
        new SubscriptionRepository(RuntimeEnvironment.getApplication()).subscribe(2, "completed", ref,
                new SubscriptionRepository.SubscribeCallback() {
                    public void onSubscriptionActivated() { outcome[1] = "activated"; }
                    public void onActivationFailed(String m) { outcome[1] = m; }
                });
        // Both requests are asynchronous, so the test waits until both callbacks have filled their
        // slot.
        Ui.waitFor("both answers", () -> outcome[0] != null && outcome[1] != null);
        assertEquals("Payment not verified: no paid purchase play-token was seen.", outcome[0]);
        assertEquals("Payment not verified: payment " + ref + " is unpaid.", outcome[1]);
        assertEquals(50, Ui.api("GET", "users/" + annId + "/credit-points/balance", ann, null).getInt("balance"));
        // Asking for active subscriptions still returns Free as the first entry.
        assertEquals("Free", Ui.api("POST", "users/" + annId + "/subscriptions", ann, new JSONObject().put("subscription_status", "active"))
                .getJSONArray("data").getJSONObject(0).getString("subscription_name"));
    }

    /**
     * Returns the screen's own filter object by reflection, not a copy. The test below keeps this
     * reference across later filter() calls, so its checks hold only while the screen updates this
     * same object.
     */
    private CreditTransactionFetchFilter appliedFilter() throws Exception {
        Field f = CreditPointHistoryActivity.class.getDeclaredField("creditTransactionFetchFilter");
        f.setAccessible(true);
        return (CreditTransactionFetchFilter) f.get(screen);
    }

    @Test
    public void filterSendsEndOfDayAndAStartOnlyOnceOneWasChosen() throws Exception {
        start(CreditPointHistoryActivity.class);
        // Uses the same yyyy-MM-dd pattern that the expected values below are built from.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        String today = day.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = day.format(c.getTime());

        // "12a" is not a whole number, so the id stays null; spinner position 0 leaves the type
        // null; with no start chosen the start stays null, and the end defaults to the end of
        // today.
        filter("12a", 0, null, null);
        CreditTransactionFetchFilter f = appliedFilter();
        assertNull(f.getTransactionId());
        assertNull(f.getType());
        assertNull(f.getStartDate());
        assertEquals(today + " 23:59:59", f.getEndDate());
        // Position 1 maps to "credit", and a start of one day back becomes yesterday at midnight.
        filter("7", 1, -1, null);
        assertEquals(Integer.valueOf(7), f.getTransactionId());
        assertEquals("credit", f.getType());
        assertEquals(yesterday + " 00:00:00", f.getStartDate());
        // A null id leaves the dialog's field unchanged, so 7 is still applied, and a start of 0
        // days gives today at midnight.
        filter(null, 1, 0, null);
        assertEquals(Integer.valueOf(7), f.getTransactionId());
        assertEquals(today + " 00:00:00", f.getStartDate());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void buildPlansKeepsFreeAndEnterpriseAndTakesProAndBusinessFromTheServer() throws Exception {
        // The server list has Pro with id 7 and Free with id 1, and no Business entry.
        List<Subscription> server = new ArrayList<>(List.of(new Subscription(7, "PRO", "monthly", 30, 12), new Subscription(1, "Free", "monthly", 30, 0)));
        for (Class<? extends Activity> type : List.of(PremiumBenefitsActivity.class, PremiumBenefitsBillingActivity.class)) {
            // buildPlans is private, so it is reached by reflection on each screen class.
            Method m = type.getDeclaredMethod("buildPlans", List.class);
            m.setAccessible(true);
            // The activity is built but never set up, so buildPlans runs without any lifecycle
            // call.
            List<Plan> plans = (List<Plan>) m.invoke(Robolectric.buildActivity(type).get(), server);
            StringBuilder ids = new StringBuilder();
            for (Plan p : plans) ids.append(p.id).append(' ');
            // Free and Enterprise are always present, Pro comes from the server entry, and
            // Business is dropped when the server has none.
            assertEquals("free pro enterprise ", ids.toString());
            assertEquals(7, plans.get(1).backendId);
            assertEquals("$12 / mo", plans.get(1).priceText);
            // Free keeps backendId 0 even though the server lists Free with id 1.
            assertEquals(0, plans.get(0).backendId);
        }
    }
}
