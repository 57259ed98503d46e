/*
 * Tests the home Dashboard tab over the data StatementsTest seeds plus a second record, a kiosk,
 * whose transaction entities kpi() links to KPIs. The first test switches the record spinner,
 * compares the asset and liability totals and the KPI row text, then follows a row link into the
 * record screen and the profile header. A second test binds KpiAdapter directly to check how
 * balances are rounded and printed. A third leaves the tab while the KPI answer is held back and
 * checks that no crash is recorded.
 */
package com.me.balanciopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.activities.HomeActivity;
import com.me.balanciopro.activities.ProfileActivity;
import com.me.balanciopro.activities.RecordXTransactionsActivity;
import com.me.balanciopro.adapters.KpiAdapter;
import com.me.balanciopro.models.DashboardKpiItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import stubs.api.ApiServer;

/**
 * The home's Dashboard tab over StatementsTest's shop and a kiosk: KPIs of the entities linked to one, narrowed by the
 * record spinner, and the chosen record's assets and liabilities.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
public class DashboardTest {

    /**
     * PUTs the full entity named name, looked up in StatementsTest.ids, with linked_to_kpi set.
     * position sets its place among the KPI rows, and the type field is sent only when type is not
     * null.
     */
    static void kpi(int record, String name, String category, String type, int position) throws Exception {
        JSONObject b = new JSONObject().put("record_id", record).put("linked_to_kpi", true).put("position", position)
                .put("transaction_entity_name", name).put("transaction_entity_category", category).put("transaction_entity_description", "")
                .put("transaction_entity_past_tense", "");
        if (type != null) b.put("transaction_entity_type", type);
        Ui.api("PUT", "transaction-entities/" + StatementsTest.ids.get(name), StatementsTest.token, b);
    }

    @Test
    public void kpisOfTheChosenRecordWithItsTotals() throws Exception {
        // seed() returns the shop record, and its id is kept.
        int shop = StatementsTest.seed().getInt("id");
        kpi(shop, "cash", "media", "non_payable", 1);
        kpi(shop, "Ade", "indirect_object", null, 2);
        // the kiosk's cash: 100 paid out in 2024 and 50 this month, so 150 now against 100 at last month's end
        int kiosk = Ui.api("POST", "records", StatementsTest.token, new JSONObject().put("record_name", "Kiosk")
                .put("record_description", "").put("record_currency_code", "$")).getJSONObject("record").getInt("id");
        // One payment in an earlier year, so it counts toward last month's closing balance.
        StatementsTest.txn(kiosk, "2024-03-02 09:00:00", "pay", "rent", null, "cash", 1, 100);
        // Dated today in UTC at midnight, so it falls in the current month whatever the default
        // time zone.
        StatementsTest.txn(kiosk, LocalDate.now(ZoneOffset.UTC) + " 00:00:00", "pay", "rent", null, "cash", 1, 50);
        kpi(kiosk, "cash", "media", "non_payable", 1);

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.navigation_dashboard).performClick();
        Ui.waitFor("the dashboard", () -> home.findViewById(R.id.kpi_recycler_view) != null);
        Spinner records = home.findViewById(R.id.spinner);
        // Waits until both records are in the spinner.
        Ui.waitFor("the records", () -> records.getCount() == 2);
        // The spinner's order is not fixed, so the shop's position is looked up.
        int shopAt = records.getItemAtPosition(0).toString().equals("Shop") ? 0 : 1;
        records.setSelection(shopAt);
        TextView assets = home.findViewById(R.id.textView180), liabilities = home.findViewById(R.id.textView80);
        // as at now: stock 870 + Bola 750 + cash 2,040; Ade 2,800
        Ui.waitFor("the shop's totals", () -> assets.getText().toString().equals("$3,660") && liabilities.getText().toString().equals("$2,800"));
        RecyclerView kpis = home.findViewById(R.id.kpi_recycler_view);
        // Line breaks are replaced with '|' so the whole list compares as one string, rows in KPI
        // position order.
        assertEquals("cash|$2,040|0% past month|Shop|Open record →|Ade|$2,800|0% past month|Shop|Open record →|",
                Ui.text(kpis).replace('\n', '|'));
        Ui.screenshot(home, "dashboard_shop");

        // With two entries, 1 - shopAt is the kiosk's position.
        records.setSelection(1 - shopAt);
        Ui.waitFor("the kiosk's totals", () -> assets.getText().toString().equals("$0") && liabilities.getText().toString().equals("$150"));
        // 150 now against 100 at last month's end gives (150 - 100) / 100 = 50%.
        assertEquals("cash|$150|50% past month|Kiosk|Open record →|", Ui.text(kpis).replace('\n', '|'));

        // Taps the link on the kiosk's only KPI row.
        kpis.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.record_link).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(RecordXTransactionsActivity.class.getName(), opened.getComponent().getClassName());
        // The click stores the kiosk as the current record before the record screen opens.
        assertEquals(kiosk, MainApplication.currentRecordItem.getId());
        Activity record = Robolectric.buildActivity(RecordXTransactionsActivity.class, opened).setup().get();
        assertEquals("Kiosk", ((TextView) record.findViewById(R.id.record_name)).getText().toString());

        // The profile area of the header opens ProfileActivity.
        home.findViewById(R.id.profile_details_cont).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Ui.text(home.getWindow().getDecorView()).contains("Hi ann"));
    }

    @Test
    public void kpiBalancesAreRoundedAndKeepLargeAmounts() {
        // Wrapping the app in the app theme provides the theme attributes the item layout inflates
        // with.
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_BalancioPro);
        List<DashboardKpiItem> items = new ArrayList<>();
        // 1999.6 should round up to $2,000, and 3e9 exceeds the int range yet must be printed in
        // full.
        for (double balance : new double[]{1999.6, 3e9}) {
            items.add(new DashboardKpiItem(1, 1, "Shop", "", "$", "cash", "media", "non_payable", balance,
                    DashboardKpiItem.BalanceType.DEBIT, 0, DashboardKpiItem.DifferenceType.POSITIVE, 0));
        }
        KpiAdapter adapter = new KpiAdapter(app, items);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // A fresh FrameLayout serves only as the parent the holder's layout is inflated
            // against.
            KpiAdapter.KpiViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
            adapter.onBindViewHolder(holder, i);
            shown.append(((TextView) holder.itemView.findViewById(R.id.balance_amount)).getText()).append('|');
        }
        assertEquals("$2,000|$3,000,000,000|", shown.toString());
    }

    @Test
    public void leavingBeforeTheKpisArriveKeepsTheAppRunning() throws Exception {
        ApiServer.shared().reset();
        Ui.online();
        Ui.signedIn("ann", "ann@example.com", "secret123");
        // Collects crashes from here on, so any raised after leaving the tab are caught.
        List<Throwable> crashes = Ui.watchCrashes();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View bar;
        synchronized (Ui.serverLock()) { // the stand-in answers only once the user has gone back to the records
            home.findViewById(R.id.navigation_dashboard).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment host = ((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            // Keeps the Dashboard fragment's progress bar so it can still be checked after the tab
            // is left.
            bar = host.getChildFragmentManager().getPrimaryNavigationFragment().requireView().findViewById(R.id.progressBar);
            // Switches to the records tab while the KPI request has not been answered.
            home.findViewById(R.id.navigation_records).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The bar turning GONE shows that the late answer was handled on a view no longer shown.
        Ui.waitFor("the KPI answer", () -> bar.getVisibility() == View.GONE);
        Ui.assertNoCrash(crashes);
    }
}
