package com.me.balanciopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.me.balanciopro.activities.CreditPointHistoryActivity;
import com.me.balanciopro.activities.NewTransactionActivity;
import com.me.balanciopro.activities.RecordXTransactionXActivity;
import com.me.balanciopro.activities.RecordXTransactionsActivity;
import com.me.balanciopro.models.RecordItem;
import com.me.balanciopro.models.TransactionItem;
import com.me.balanciopro.utils.SharedPrefHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TimeZone;

import stubs.api.ApiServer;

/** Issue 5: the record screen's transactions tab, the new/edit form and the transaction screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class TransactionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private String token;
    private int uid, recordId, bought, rice, acme, cash;

    @Before
    public void setUp() throws Exception {
        ApiServer.shared().reset();
        app.getSharedPreferences("balancio_prefs", 0).edit().clear().commit();
        app.getSharedPreferences("api_cache", 0).edit().clear().commit();
        Ui.online();
        token = Ui.signedIn("ann", "ann@example.com", "Secret123!");
        uid = new com.me.balanciopro.utils.SessionManager(app).getUserId();
        JSONObject rec = Ui.api("POST", "records", token, new JSONObject().put("record_name", "Corner shop")
                .put("record_currency_code", "USD")).getJSONObject("record");
        recordId = rec.getInt("id");
        MainApplication.currentRecordItem = new RecordItem(rec);
        MainApplication.currentTransactionItem = null;
        bought = entity("action", "Buy", "debit", "bought");
        rice = entity("object", "Rice", "tradable", null);
        acme = entity("indirect_object", "Acme Ltd", "tradable", null);
        cash = entity("media", "Cash", null, null);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private int entity(String category, String name, String type, String past) throws Exception {
        return Ui.api("POST", "users/" + uid + "/transaction-entities", token, new JSONObject()
                .put("transaction_entity_name", name).put("transaction_entity_category", category)
                .put("transaction_entity_type", type == null ? JSONObject.NULL : type)
                .put("transaction_entity_past_tense", past == null ? "" : past)).getJSONObject("entity").getInt("id");
    }

    private JSONObject txn(String date, Integer vendor, double qty, double amount) throws Exception {
        return Ui.api("POST", "users/" + uid + "/transactions", token, new JSONObject().put("transaction_record_id", recordId)
                .put("transaction_date", date).put("transaction_action_id", bought).put("transaction_object_id", rice)
                .put("transaction_indirect_object_id", vendor == null ? JSONObject.NULL : vendor).put("transaction_media_id", cash)
                .put("transaction_quantity", qty).put("transaction_total_amount", amount)).getJSONObject("transaction");
    }

    private JSONArray serverTxns() throws Exception {
        return Ui.api("POST", "users/" + uid + "/transactions/find", token, new JSONObject().put("record_id", recordId))
                .getJSONObject("transactions").getJSONArray("data");
    }

    private static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a) {
        return Ui.text(a.getWindow().getDecorView());
    }

    private static String text(Dialog d) {
        return Ui.text(d.getWindow().getDecorView());
    }

    /** The record screen as the records list opens it (tab_index 2), then the Transactions tab tapped. */
    private ActivityController<RecordXTransactionsActivity> openTransactionsTab(String waitFor) {
        ActivityController<RecordXTransactionsActivity> c = Robolectric.buildActivity(RecordXTransactionsActivity.class,
                new Intent(app, RecordXTransactionsActivity.class).putExtra("tab_index", 2)).setup();
        TabLayout tabs = c.get().findViewById(R.id.tab_layout);
        tabs.getTabAt(0).view.performClick();
        Ui.waitFor(waitFor, () -> {
            settle(50);
            return list(c.get()) != null && text(c.get()).contains(waitFor)
                    && ((View) list(c.get()).getParent()).findViewById(R.id.progressBar).getVisibility() == View.GONE;
        });
        return c;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler_transactions);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    private static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void type(TextView field, String value) {
        field.setText(value);
        settle(1100); // the suggestion lookup is debounced by 1 s
    }

    private static void waitLocked(TextView field) {
        Ui.waitFor("the field to lock on its entity", () -> !field.isEnabled());
    }

    @Test
    public void recordScreenListsTransactionsOfTheRecord() throws Exception {
        txn("2024-03-15 09:30:00", null, 1, 1500);
        txn("2024-03-16 09:30:00", acme, 4, 12.5);
        ActivityController<RecordXTransactionsActivity> c = openTransactionsTab("Total 2");
        String screen = text(c.get());
        assertTrue(screen, screen.contains("Corner shop") && screen.contains("Page 1 of 1"));
        assertTrue(screen, screen.contains("Bought\nRice\nx4\nAcme Ltd\nCash\n") && screen.contains("USD1,500"));
        assertTrue(screen, screen.contains("Bought\nRice\nCash\n"));
        Ui.screenshot(c.get(), "transactions-list");
    }

    @Test
    public void newTransactionIsSavedAndListed() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ActivityController<RecordXTransactionsActivity> c = openTransactionsTab("Total 0");
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.empty_folder_view).getVisibility());
        c.get().findViewById(R.id.new_btn).performClick();
        c.pause().stop();
        NewTransactionActivity form = next(c.get(), NewTransactionActivity.class);

        type(form.findViewById(R.id.input_action), "bought");
        waitLocked(form.findViewById(R.id.input_action));
        // a name with no entity yet: "add" opens the entity dialog with it
        type(form.findViewById(R.id.input_object), "Beans");
        View add = form.findViewById(R.id.add_object);
        Ui.waitFor("the add button", () -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog), text(dialog).contains("Add New object") && text(dialog).contains("Beans"));
        ((Spinner) dialog.findViewById(R.id.entity_category)).setSelection(1);
        settle(100);
        dialog.findViewById(R.id.save_button).performClick();
        Ui.waitFor("the new entity", () -> !form.findViewById(R.id.input_object).isEnabled());

        ((CheckBox) form.findViewById(R.id.check_vendor)).setChecked(true);
        type(form.findViewById(R.id.input_vendor), "acme ltd");
        waitLocked(form.findViewById(R.id.input_vendor));
        ((CheckBox) form.findViewById(R.id.check_quantity)).setChecked(true);
        ((EditText) form.findViewById(R.id.input_quantity)).setText("3");
        type(form.findViewById(R.id.input_payment), "Cash");
        waitLocked(form.findViewById(R.id.input_payment));

        form.findViewById(R.id.input_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("2024-03-15 14:07:00", ((TextView) form.findViewById(R.id.input_date)).getText().toString());

        form.findViewById(R.id.info).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.close_btn).performClick();

        // the harmless mistake: no amount
        form.findViewById(R.id.save_button).performClick();
        settle(100);
        assertTrue(text(form), text(form).contains("Please fill all required fields"));
        assertEquals(0, serverTxns().length());

        ((EditText) form.findViewById(R.id.input_total_amount)).setText("12.50");
        Ui.screenshot(form, "transaction-new");
        form.findViewById(R.id.save_button).performClick();
        Ui.waitFor("the form to close", () -> {
            settle(100);
            return form.isFinishing();
        });
        JSONObject saved = serverTxns().getJSONObject(0);
        assertEquals("2024-03-15T08:37:00.000000Z", saved.getString("transaction_date"));
        assertEquals("Beans", saved.getJSONObject("object").getString("transaction_entity_name"));
        assertEquals(acme, saved.getJSONObject("indirect_object").getInt("id"));
        assertEquals(3, saved.getInt("transaction_quantity"));
        assertEquals(12.5, saved.getDouble("transaction_total_amount"), 0);
        assertEquals("[Acme Ltd]", SharedPrefHelper.getSavedEntityList(app, "indirect_object").toString());
        assertEquals("[bought]", SharedPrefHelper.getSavedEntityList(app, "action").toString());

        c.restart().start().resume();
        Ui.waitFor("the new row", () -> {
            settle(50);
            return text(c.get()).contains("Total 1");
        });
        assertTrue(text(c.get()), text(c.get()).contains("Bought\nBeans\nx3\nAcme Ltd\nCash\n"));
    }

    @Test
    public void transactionScreenEditsAndDeletes() throws Exception {
        JSONObject t = txn("2024-03-15 09:30:00", acme, 2, 12.5);
        ActivityController<RecordXTransactionsActivity> c = openTransactionsTab("Total 1");
        list(c.get()).getChildAt(0).performClick();
        c.pause().stop();
        ActivityController<RecordXTransactionXActivity> dc = nextController(c.get(), RecordXTransactionXActivity.class);
        RecordXTransactionXActivity detail = dc.get();
        String screen = text(detail);
        String hash = MainApplication.currentTransactionItem.getHashedId();
        assertTrue(screen, screen.contains(hash) && screen.contains("Bought") && screen.contains("Acme Ltd")
                && screen.contains("USD12.5"));
        Ui.screenshot(detail, "transaction-detail");

        detail.findViewById(R.id.edit_button).performClick();
        NewTransactionActivity form = next(detail, NewTransactionActivity.class);
        waitLocked(form.findViewById(R.id.input_payment));
        waitLocked(form.findViewById(R.id.input_vendor));
        assertTrue(text(form), text(form).contains("Edit Transaction") && text(form).contains(hash));
        assertEquals("12.5", ((TextView) form.findViewById(R.id.input_total_amount)).getText().toString());
        ((EditText) form.findViewById(R.id.input_quantity)).setText("5");
        form.findViewById(R.id.save_button).performClick();
        Ui.waitFor("the form to close", () -> {
            settle(100);
            return form.isFinishing();
        });
        JSONObject saved = serverTxns().getJSONObject(0);
        assertEquals(5, saved.getInt("transaction_quantity"));
        assertEquals(12.5, saved.getDouble("transaction_total_amount"), 0);
        assertEquals(t.getString("transaction_date"), saved.getString("transaction_date"));

        dc.pause().resume(); // back from the form: the screen fetches the saved version
        Ui.waitFor("the edited quantity", () -> text(detail).contains("\n5\n"));

        detail.findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the screen to close", detail::isFinishing);
        assertEquals(0, serverTxns().length());
        c.restart().start().resume();
        Ui.waitFor("the empty list", () -> {
            settle(50);
            return text(c.get()).contains("Total 0");
        });
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.empty_folder_view).getVisibility());
    }
}
