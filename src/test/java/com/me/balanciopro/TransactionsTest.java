/*
 * Robolectric tests drive the record screen's transactions tab, the new/edit transaction form, the
 * transaction detail screen and the list filter dialog against the stub API server. Each test
 * starts from setUp, which clears the stub server and two preference files, signs a user in,
 * creates one record and four entities, and leaves their ids in fields that txn uses to seed
 * transactions directly through the API. Tests open screens with Robolectric controllers, follow
 * each started intent with next or nextController, and advance the main looper with settle so that
 * debounced lookups and server callbacks get to run. Assertions read the rendered window text,
 * toasts and the server's stored rows from serverTxns. tearDown puts back the default time zone
 * that one test changes.
 */
package com.me.balanciopro;

import static org.junit.Assert.assertEquals;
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
import android.widget.AutoCompleteTextView;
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
import com.me.balanciopro.utils.SessionManager;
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
import java.util.List;
import java.util.TimeZone;

import stubs.api.ApiServer;

/** The record screen's transactions tab, the new/edit form and the transaction screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class TransactionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, so tearDown can undo the Asia/Kolkata default that
     * newTransactionIsSavedAndListed sets and later tests see the usual zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private String token;
    /**
     * Ids filled in by setUp: the user, the seeded record and the four entities that txn and the
     * assertions refer to.
     */
    private int uid, recordId, bought, rice, acme, cash;

    @Before
    public void setUp() throws Exception {
        // Server data and both preference files are wiped before signing in, so every test starts
        // with no records, no transactions and no cached responses left by an earlier test.
        ApiServer.shared().reset();
        app.getSharedPreferences("balancio_prefs", 0).edit().clear().commit();
        app.getSharedPreferences("api_cache", 0).edit().clear().commit();
        Ui.online();
        // The token authorises the direct API calls made by entity, txn and serverTxns; the
        // screens themselves are driven only through their views.
        token = Ui.signedIn("ann", "ann@example.com", "Secret123!");
        uid = new SessionManager(app).getUserId();
        JSONObject rec = Ui.api("POST", "records", token, new JSONObject().put("record_name", "Corner shop")
                .put("record_currency_code", "USD")).getJSONObject("record");
        recordId = rec.getInt("id");
        // These static fields outlive a single test in the same JVM, so the record is set fresh
        // here and any transaction selected by an earlier test is cleared.
        MainApplication.currentRecordItem = new RecordItem(rec);
        MainApplication.currentTransactionItem = null;
        // The action's past tense "bought" is what the form's action field is typed with and what
        // rows show capitalised; the object and the vendor are tradable, and the medium has no
        // type.
        bought = entity("action", "Buy", "debit", "bought");
        rice = entity("object", "Rice", "tradable", null);
        acme = entity("indirect_object", "Acme Ltd", "tradable", null);
        cash = entity("media", "Cash", null, null);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Posts one entity for the user and returns its new id from the response's "entity" object; a
     * null type is sent as JSON null and a null past tense as an empty string.
     */
    private int entity(String category, String name, String type, String past) throws Exception {
        return Ui.api("POST", "users/" + uid + "/transaction-entities", token, new JSONObject()
                .put("transaction_entity_name", name).put("transaction_entity_category", category)
                .put("transaction_entity_type", type == null ? JSONObject.NULL : type)
                .put("transaction_entity_past_tense", past == null ? "" : past)).getJSONObject("entity").getInt("id");
    }

    /**
     * Every seeded transaction is Rice bought with Cash in the seeded record; only the date, the
     * optional vendor (JSON null when absent), the quantity and the amount vary, and the created
     * "transaction" object is returned.
     */
    private JSONObject txn(String date, Integer vendor, double qty, double amount) throws Exception {
        return Ui.api("POST", "users/" + uid + "/transactions", token, new JSONObject().put("transaction_record_id", recordId)
                .put("transaction_date", date).put("transaction_action_id", bought).put("transaction_object_id", rice)
                .put("transaction_indirect_object_id", vendor == null ? JSONObject.NULL : vendor).put("transaction_media_id", cash)
                .put("transaction_quantity", qty).put("transaction_total_amount", amount)).getJSONObject("transaction");
    }

    /**
     * Reads the record's transactions straight from the server's find endpoint, so the tests check
     * what was stored rather than what a screen shows.
     */
    private JSONArray serverTxns() throws Exception {
        return Ui.api("POST", "users/" + uid + "/transactions/find", token, new JSONObject().put("record_id", recordId))
                .getJSONObject("transactions").getJSONArray("data");
    }

    /**
     * Runs every main-looper task due within the next ms milliseconds of simulated time.
     */
    private static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a) {
        // Collects the visible text of the whole window, so assertions can look for
        // newline-separated runs of labels.
        return Ui.text(a.getWindow().getDecorView());
    }

    private static String text(Dialog d) {
        return Ui.text(d.getWindow().getDecorView());
    }

    /** The record screen as the records list opens it (tab_index 2), then the Transactions tab tapped. */
    private ActivityController<RecordXTransactionsActivity> openTransactionsTab(String waitFor) {
        // The intent carries tab_index 2, as the records list sends it; tapping tab 0 then
        // switches to the Transactions tab.
        ActivityController<RecordXTransactionsActivity> c = Robolectric.buildActivity(RecordXTransactionsActivity.class,
                new Intent(app, RecordXTransactionsActivity.class).putExtra("tab_index", 2)).setup();
        TabLayout tabs = c.get().findViewById(R.id.tab_layout);
        tabs.getTabAt(0).view.performClick();
        // Waits until the list exists, the expected text such as "Total 2" has rendered and the
        // tab's progress bar is gone, so assertions see loaded rows rather than a loading state.
        Ui.waitFor(waitFor, () -> {
            settle(50);
            return list(c.get()) != null && text(c.get()).contains(waitFor)
                    && tab(c.get(), R.id.progressBar).getVisibility() == View.GONE;
        });
        return c;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler_transactions);
    }

    /** A view of the transactions tab (the entities tab uses the same ids). */
    private static View tab(Activity a, int id) {
        // The list's grandparent is the transactions tab's own root, so the lookup finds this
        // tab's view and not the same id in the entities tab.
        return ((View) list(a).getParent().getParent()).findViewById(id);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    private static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent the screen started; the class check makes a
        // wrong navigation fail here instead of later.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void type(TextView field, String value) {
        field.setText(value);
        settle(1100); // the suggestion lookup is debounced by 1 s
    }

    private static void waitLocked(TextView field) {
        // A field becomes disabled once its typed name is matched to an entity, so disabled means
        // locked.
        Ui.waitFor("the field to lock on its entity", () -> !field.isEnabled());
    }

    /** Types a name no entity has yet and taps the field's add button, which opens the entity dialog. */
    private static Dialog newEntityDialog(Activity form, int field, int addButton, String name) {
        type(form.findViewById(field), name);
        View add = form.findViewById(addButton);
        // The add button shows only after the debounced lookup has found no entity for the typed
        // name.
        Ui.waitFor("the add button", () -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        settle(100);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void recordScreenListsTransactionsOfTheRecord() throws Exception {
        // The first row has no vendor and quantity 1, and its row shows no quantity line; the
        // second has a vendor and quantity 4.
        txn("2024-03-15 09:30:00", null, 1, 1500);
        txn("2024-03-16 09:30:00", acme, 4, 12.5);
        ActivityController<RecordXTransactionsActivity> c = openTransactionsTab("Total 2");
        String screen = text(c.get());
        assertTrue(screen, screen.contains("Corner shop") && screen.contains("Page 1 of 1"));
        // The vendor row lists action, object, "x4", vendor and medium in that order, and 1500 is
        // shown with a grouping separator as USD1,500.
        assertTrue(screen, screen.contains("Bought\nRice\nx4\nAcme Ltd\nCash\n") && screen.contains("USD1,500"));
        assertTrue(screen, screen.contains("Bought\nRice\nCash\n"));
        Ui.screenshot(c.get(), "transactions-list");
    }

    @Test
    public void newTransactionIsSavedAndListed() throws Exception {
        // Asia/Kolkata is UTC+5:30, so the local 14:07 picked below is stored as 08:37 UTC, as
        // asserted on the saved row.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ActivityController<RecordXTransactionsActivity> c = openTransactionsTab("Total 0");
        assertEquals(View.VISIBLE, tab(c.get(), R.id.empty_folder_view).getVisibility());
        tab(c.get(), R.id.new_btn).performClick();
        // Stopping the record screen here lets the later restart show whether it reloads and picks
        // up the new row.
        c.pause().stop();
        NewTransactionActivity form = next(c.get(), NewTransactionActivity.class);

        // Typed as the action's past tense rather than its name, and the field still locks on it.
        type(form.findViewById(R.id.input_action), "bought");
        waitLocked(form.findViewById(R.id.input_action));
        // a name with no entity yet: "add" opens the entity dialog with it
        Dialog dialog = newEntityDialog(form, R.id.input_object, R.id.add_object, "Beans");
        assertTrue(text(dialog), text(dialog).contains("Add New object") && text(dialog).contains("Beans"));
        ((Spinner) dialog.findViewById(R.id.entity_category)).setSelection(1);
        settle(100);
        dialog.findViewById(R.id.save_button).performClick();
        // The dialog's save creates "Beans" and the object field then locks on it, just as on a
        // typed match.
        Ui.waitFor("the new entity", () -> !form.findViewById(R.id.input_object).isEnabled());

        ((CheckBox) form.findViewById(R.id.check_vendor)).setChecked(true);
        type(form.findViewById(R.id.input_vendor), "acme ltd");
        waitLocked(form.findViewById(R.id.input_vendor));
        ((CheckBox) form.findViewById(R.id.check_quantity)).setChecked(true);
        ((EditText) form.findViewById(R.id.input_quantity)).setText("3");
        type(form.findViewById(R.id.input_payment), "Cash");
        waitLocked(form.findViewById(R.id.input_payment));

        // Month is counted from 0, so 2 is March, and the form shows the result as 2024-03-15
        // 14:07:00.
        pickDate(form, 2024, 2, 15, 14, 7);
        assertEquals("2024-03-15 14:07:00", ((TextView) form.findViewById(R.id.input_date)).getText().toString());

        // The info dialog is opened and closed only to show it does not block the form.
        form.findViewById(R.id.info).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.close_btn).performClick();

        // the harmless mistake: no amount
        form.findViewById(R.id.save_button).performClick();
        settle(100);
        // The save is refused in the form and nothing reaches the server, since serverTxns still
        // returns no rows.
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
        // After a successful save the names typed for the vendor and the action are stored
        // locally, and a new form offers "bought" first in its action suggestions.
        assertEquals("[Acme Ltd]", SharedPrefHelper.getSavedEntityList(app, "indirect_object").toString());
        assertEquals("[bought]", SharedPrefHelper.getSavedEntityList(app, "action").toString());
        TextView action = Robolectric.buildActivity(NewTransactionActivity.class).setup().get().findViewById(R.id.input_action);
        assertEquals("bought", ((AutoCompleteTextView) action).getAdapter().getItem(0));

        // Restarting the record screen that was stopped before the form opened must reload the
        // list to show the new row.
        c.restart().start().resume();
        Ui.waitFor("the new row", () -> {
            settle(50);
            return text(c.get()).contains("Total 1");
        });
        assertTrue(text(c.get()), text(c.get()).contains("Bought\nBeans\nx3\nAcme Ltd\nCash\n"));
    }

    @Test
    public void transactionScreenEditsAndDeletes() throws Exception {
        // Kept so the test can check after the edit that the stored date did not change.
        JSONObject t = txn("2024-03-15 09:30:00", acme, 2, 12.5);
        ActivityController<RecordXTransactionsActivity> c = openTransactionsTab("Total 1");
        list(c.get()).getChildAt(0).performClick();
        c.pause().stop();
        ActivityController<RecordXTransactionXActivity> dc = nextController(c.get(), RecordXTransactionXActivity.class);
        RecordXTransactionXActivity detail = dc.get();
        String screen = text(detail);
        // Tapping a row leaves that transaction in this static field, and the detail screen shows
        // its hashed id.
        String hash = MainApplication.currentTransactionItem.getHashedId();
        assertTrue(screen, screen.contains(hash) && screen.contains("Bought") && screen.contains("Acme Ltd")
                && screen.contains("USD12.5"));
        Ui.screenshot(detail, "transaction-detail");

        detail.findViewById(R.id.edit_button).performClick();
        NewTransactionActivity form = next(detail, NewTransactionActivity.class);
        // The edit form fills all four entity fields from the transaction and locks each of them
        // before editing starts.
        for (int field : new int[] {R.id.input_action, R.id.input_object, R.id.input_vendor, R.id.input_payment}) {
            waitLocked(form.findViewById(field));
        }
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
        // Only the quantity was changed, so the amount and the date must come back unchanged from
        // the server.
        assertEquals(t.getString("transaction_date"), saved.getString("transaction_date"));

        dc.pause().resume(); // back from the form: the screen fetches the saved version
        Ui.waitFor("the edited quantity", () -> text(detail).contains("\n5\n"));

        detail.findViewById(R.id.delete_button).performClick();
        // The delete button asks for confirmation first; its positive button deletes the
        // transaction and closes the screen.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the screen to close", detail::isFinishing);
        assertEquals(0, serverTxns().length());
        c.restart().start().resume();
        Ui.waitFor("the empty list", () -> {
            settle(50);
            return text(c.get()).contains("Total 0");
        });
        // With no transactions left, the tab shows its empty-folder view again after the reload.
        assertEquals(View.VISIBLE, tab(c.get(), R.id.empty_folder_view).getVisibility());
    }

    @Test
    public void fieldsTypedTogetherLockAndTheVendorBoxReopens() throws Exception {
        // Opened directly with no transaction, so the form starts empty, in new-transaction mode.
        ActivityController<NewTransactionActivity> fc = Robolectric.buildActivity(NewTransactionActivity.class).setup();
        NewTransactionActivity form = fc.get();
        // typed within a second of each other: each field still finds its entity
        ((TextView) form.findViewById(R.id.input_action)).setText("bought");
        type(form.findViewById(R.id.input_object), "rice");
        waitLocked(form.findViewById(R.id.input_action));
        waitLocked(form.findViewById(R.id.input_object));

        // a vendor found, the box unchecked and checked again: the field is open for another vendor
        CheckBox box = form.findViewById(R.id.check_vendor);
        box.setChecked(true);
        type(form.findViewById(R.id.input_vendor), "acme ltd");
        waitLocked(form.findViewById(R.id.input_vendor));
        // Unchecking and rechecking the vendor box clears the locked vendor and enables the field
        // again for a new name.
        box.setChecked(false);
        box.setChecked(true);
        assertTrue(form.findViewById(R.id.input_vendor).isEnabled());
        assertEquals("", ((TextView) form.findViewById(R.id.input_vendor)).getText().toString());

        // the new-entity dialog's save answered only after the screen has rotated
        Dialog dialog = newEntityDialog(form, R.id.input_payment, R.id.add_payment, "Card");
        ((Spinner) dialog.findViewById(R.id.entity_category)).setSelection(3);
        settle(100);
        // Crashes on any thread are collected from here on and must be none at the end.
        List<Throwable> crashes = Ui.watchCrashes();
        // The click and the recreate happen inside one block on the server lock, so the save
        // request is already out before the activity is rebuilt.
        synchronized (Ui.serverLock()) {
            dialog.findViewById(R.id.save_button).performClick();
            fc.recreate();
        }
        Ui.waitFor("the created entity", () -> {
            settle(50);
            return !form.findViewById(R.id.input_payment).isEnabled();
        });
        // The entity created by the dialog still fills and locks the payment field as "Card".
        assertEquals("Card", ((TextView) form.findViewById(R.id.input_payment)).getText().toString());
        Ui.assertNoCrash(crashes);
    }

    @Test
    public void editKeepsThePickedDateThroughARotation() throws Exception {
        txn("2024-03-15 09:30:00", null, 1, 5);
        ActivityController<RecordXTransactionsActivity> c = openTransactionsTab("Total 1");
        list(c.get()).getChildAt(0).performClick();
        // Tapping the only row opens the detail screen, and its edit button opens the form in edit
        // mode.
        RecordXTransactionXActivity detail = next(c.get(), RecordXTransactionXActivity.class);
        detail.findViewById(R.id.edit_button).performClick();
        ActivityController<NewTransactionActivity> fc = nextController(detail, NewTransactionActivity.class);
        // Month 3 is April, so the picked value is 2024-04-20 10:15:00 and must survive recreating
        // the form.
        pickDate(fc.get(), 2024, 3, 20, 10, 15);
        fc.recreate();
        assertEquals("2024-04-20 10:15:00", ((TextView) fc.get().findViewById(R.id.input_date)).getText().toString());
    }

    /** Picks a date (month from 0) and then a time in the form's date and time pickers. */
    private static void pickDate(NewTransactionActivity form, int year, int month, int day, int hour, int minute) {
        // Tapping the date field opens a date picker; confirming it opens a time picker, and
        // confirming that writes the combined value to the field.
        form.findViewById(R.id.input_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    /** Opens the filter from a view of the transactions tab (the entities tab uses the same ids). */
    private static Dialog filter(Activity a, int opener) {
        // The opener is looked up within the transactions tab, so the filter, page label and limit
        // label can each open the dialog.
        tab(a, opener).performClick();
        settle(100);
        return ShadowDialog.getLatestDialog();
    }

    private static void set(Dialog d, int field, String value) {
        ((EditText) d.findViewById(field)).setText(value);
    }

    private static String get(Dialog d, int field) {
        return ((TextView) d.findViewById(field)).getText().toString();
    }

    /**
     * Applies the dialog and waits, polling the looper, until the list shows the expected text,
     * such as a new total or page label.
     */
    private static void apply(Dialog d, ActivityController<RecordXTransactionsActivity> c, String waitFor) {
        d.findViewById(R.id.apply_button).performClick();
        Ui.waitFor(waitFor, () -> {
            settle(50);
            return text(c.get()).contains(waitFor);
        });
    }

    @Test
    public void filterDialogNarrowsTheListAndPages() throws Exception {
        // Three March rows with amounts 5, 12.5 and 40, and one April row with 80, so date and
        // amount bounds each remove rows.
        txn("2024-03-15 09:00:00", null, 1, 5);
        txn("2024-03-15 10:00:00", acme, 2, 12.5);
        txn("2024-03-15 11:00:00", null, 9, 40);
        txn("2024-04-02 11:00:00", null, 1, 80);
        ActivityController<RecordXTransactionsActivity> c = openTransactionsTab("Total 4");
        Dialog d = filter(c.get(), R.id.filter);
        ((DatePicker) d.findViewById(R.id.start_date_picker)).updateDate(2024, 2, 1);
        ((DatePicker) d.findViewById(R.id.end_date_picker)).updateDate(2024, 2, 31);
        set(d, R.id.amount_min_input, "10");
        // The limit stepper turns an empty page-size field into "1".
        d.findViewById(R.id.limit_increase_button).performClick(); // empty -> "1"
        assertEquals("1", get(d, R.id.limit_input));
        // Between March 1 and 31 with an amount of at least 10, the rows for 12.5 and 40 remain; a
        // page size of 1 gives two pages, and page 1 holds the 40 row.
        apply(d, c, "Total 2");
        assertTrue(text(c.get()), text(c.get()).contains("Page 1 of 2") && text(c.get()).contains("USD40"));

        // reopened from the page label, the dialog shows what was applied; the steppers move by one
        d = filter(c.get(), R.id.page_of);
        // The applied values come back in the reopened dialog; the amount bound is shown
        // reformatted as a decimal, "10.0".
        assertEquals("10.0", get(d, R.id.amount_min_input));
        assertEquals(1, ((DatePicker) d.findViewById(R.id.start_date_picker)).getDayOfMonth());
        assertEquals(31, ((DatePicker) d.findViewById(R.id.end_date_picker)).getDayOfMonth());
        set(d, R.id.page_input, "1");
        d.findViewById(R.id.page_increase_button).performClick();
        // The page stepper adds one to "1" and writes "2.0".
        assertEquals("2.0", get(d, R.id.page_input));
        set(d, R.id.quantity_max_input, "0");
        d.findViewById(R.id.quantity_max_decrease_button).performClick(); // never below 0
        assertEquals("0", get(d, R.id.quantity_max_input));
        set(d, R.id.quantity_max_input, "3");
        d.findViewById(R.id.quantity_max_decrease_button).performClick();
        // Decreasing "3" by one gives "2.0".
        assertEquals("2.0", get(d, R.id.quantity_max_input));
        apply(d, c, "Page 2 of 1"); // quantity <= 2 leaves one match: page 2 is past the end
        assertTrue(text(c.get()), text(c.get()).contains("Total 1"));

        // Opened from the limit label, the dialog is cleared of page, quantity, amount and page
        // size and given the vendor id, so only the Acme row matches.
        d = filter(c.get(), R.id.limit);
        set(d, R.id.page_input, "");
        set(d, R.id.quantity_max_input, "");
        set(d, R.id.amount_min_input, "");
        set(d, R.id.limit_input, "");
        set(d, R.id.transaction_indirect_object_id_input, String.valueOf(acme));
        apply(d, c, "Page 1 of 1");
        assertTrue(text(c.get()), text(c.get()).contains("Total 1") && text(c.get()).contains("Acme Ltd"));
    }

    @Test
    public void filterWithUntouchedDatesAndALoneSign() throws Exception {
        txn("2024-03-15 09:00:00", null, 1, 5);
        txn("2024-04-02 11:00:00", null, 1, 80);
        ActivityController<RecordXTransactionsActivity> c = openTransactionsTab("Total 2");
        Dialog d = filter(c.get(), R.id.filter);
        // A lone "." or "-" is not a number: the apply is refused with a toast and the dialog
        // stays open.
        for (String sign : new String[] {".", "-"}) {
            set(d, R.id.quantity_max_input, sign);
            d.findViewById(R.id.apply_button).performClick();
            assertEquals("Please enter a valid number", ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
        }
        // only the page size set: the date pickers, never touched, bound nothing
        set(d, R.id.quantity_max_input, "");
        set(d, R.id.limit_input, "1");
        // With the date pickers untouched both rows match, and a page size of 1 splits them over
        // two pages.
        apply(d, c, "Page 1 of 2");
        assertTrue(text(c.get()), text(c.get()).contains("Total 2"));
    }

    @Test
    public void hashedIdFindsOneTransaction() throws Exception {
        txn("2024-03-15 09:00:00", null, 1, 5);
        // The id of the second transaction, the one with the Acme vendor and quantity 2, is the
        // one the hashed-id filter must find.
        long id = txn("2024-03-15 10:00:00", acme, 2, 12.5).getLong("id");
        ActivityController<RecordXTransactionsActivity> c = openTransactionsTab("Total 2");
        // An item built only to compute the hashed id; apart from the id, the record id, the
        // quantity and the currency, its values are placeholders.
        TransactionItem item = new TransactionItem(id, recordId, null, null, null, null, 1, null, 0, "USD");
        // With its first four characters replaced by "TXN_", the hash still decodes to the same
        // id.
        assertEquals(id, TransactionItem.getIdFromHash("TXN_" + item.getHashedId().substring(4)));
        Dialog d = filter(c.get(), R.id.filter);
        ((DatePicker) d.findViewById(R.id.start_date_picker)).updateDate(2024, 0, 1);
        ((DatePicker) d.findViewById(R.id.end_date_picker)).updateDate(2024, 11, 31);
        // Each pair is a bad id and the toast it must raise: one lacks the prefix, the other has
        // the prefix but a body that cannot be decoded.
        String[][] bad = {{"12", "Invalid ID format. Must start with 'txn_'."}, {"txn_zzzz", "Invalid Transaction ID format"}};
        for (String[] b : bad) {
            set(d, R.id.id_input, b[0]);
            d.findViewById(R.id.apply_button).performClick();
            assertEquals(b[1], ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
        }
        set(d, R.id.id_input, item.getHashedId());
        apply(d, c, "Total 1");
        assertTrue(text(c.get()), text(c.get()).contains("x2\nAcme Ltd"));
        assertEquals(item.getHashedId(), get(filter(c.get(), R.id.filter), R.id.id_input));
    }

    @Test
    public void transactionWithoutVendorAndScreensWithoutTransaction() throws Exception {
        txn("2024-03-15 09:00:00", null, 1, 7.25);
        ActivityController<RecordXTransactionsActivity> c = openTransactionsTab("Total 1");
        list(c.get()).getChildAt(0).performClick();
        RecordXTransactionXActivity detail = next(c.get(), RecordXTransactionXActivity.class);
        // The detail screen shows "None" for a missing vendor and the amount as USD7.25.
        assertTrue(text(detail), text(detail).contains("Vendor\nNone\n") && text(detail).contains("USD7.25"));
        detail.findViewById(R.id.edit_button).performClick();
        NewTransactionActivity form = next(detail, NewTransactionActivity.class);
        for (int field : new int[] {R.id.input_action, R.id.input_object, R.id.input_payment}) {
            waitLocked(form.findViewById(field));
        }
        // Saved without changes: the vendor must stay null and the amount 7.25 on the server.
        form.findViewById(R.id.save_button).performClick();
        Ui.waitFor("the form to close", () -> {
            settle(100);
            return form.isFinishing();
        });
        assertTrue(serverTxns().getJSONObject(0).isNull("indirect_object"));
        assertEquals(7.25, serverTxns().getJSONObject(0).getDouble("transaction_total_amount"), 0);

        // a name typed but never matched to an entity is refused
        NewTransactionActivity fresh = Robolectric.buildActivity(NewTransactionActivity.class).setup().get();
        ((TextView) fresh.findViewById(R.id.input_action)).setText("stole");
        ((TextView) fresh.findViewById(R.id.input_object)).setText("Rice");
        ((TextView) fresh.findViewById(R.id.input_payment)).setText("Cash");
        ((TextView) fresh.findViewById(R.id.input_total_amount)).setText("3");
        // "stole" matches no action entity, so the save is refused with that message and the save
        // button is enabled again.
        fresh.findViewById(R.id.save_button).performClick();
        settle(100);
        assertTrue(text(fresh), text(fresh).contains("No entity found with name: stole in type: action"));
        assertTrue(fresh.findViewById(R.id.save_button).isEnabled());

        // the credit-history screen's settings button opens the transaction screen with no transaction
        CreditPointHistoryActivity credits = Robolectric.buildActivity(CreditPointHistoryActivity.class).setup().get();
        // Opened this way, the detail screen has no transaction to show: it says so and hides the
        // edit button.
        credits.findViewById(R.id.settings_btn).performClick();
        RecordXTransactionXActivity empty = next(credits, RecordXTransactionXActivity.class);
        assertTrue(text(empty), text(empty).contains("No transaction selected"));
        assertEquals(View.GONE, empty.findViewById(R.id.edit_button).getVisibility());
    }
}
