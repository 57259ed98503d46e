/*
 * Drives the record screen's entities tab with Robolectric against the shared ApiServer. Each test
 * resets the server and the api_cache preferences, signs a user in, creates one record over the
 * API and sets MainApplication.currentRecordItem to it before any activity is built. Entities are
 * seeded straight through Ui.api, and the screen is opened on tab_index 2. The helpers then click
 * buttons, pick spinner positions and poll the rendered text until the tab's progress bar is gone
 * and an expected string such as "Total 3" appears. Results are checked both on screen and by
 * reading the entities back from the server.
 */
package com.me.balanciopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.me.balanciopro.activities.RecordXTransactionsActivity;
import com.me.balanciopro.models.RecordItem;
import com.me.balanciopro.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import stubs.api.ApiServer;

/** The entities tab of the record screen and the entity dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class EntitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String token;
    /**
     * uid comes from the SessionManager after sign-in, because the entity endpoints take the user
     * in their path. recordId scopes the find query.
     */
    private int uid, recordId;
    /**
     * Set by open(). The text, row and dialog helpers read it, so they only work after open() has
     * run.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // Empties the server so that entity counts and ids start from nothing in every test.
        ApiServer.shared().reset();
        // Clears the app's api_cache preferences so nothing stored during an earlier test carries
        // over into this one.
        app.getSharedPreferences("api_cache", 0).edit().clear().commit();
        Ui.online();
        token = Ui.signedIn("bob", "bob@example.com", "Secret123!");
        uid = new SessionManager(app).getUserId();
        JSONObject rec = Ui.api("POST", "records", token, new JSONObject().put("record_name", "Farm")
                .put("record_currency_code", "NGN")).getJSONObject("record");
        recordId = rec.getInt("id");
        // Sets the current record the same way tapping its card on the records list does
        // (RecordsTest checks that the tap sets it), so the screen opened later shows this record.
        MainApplication.currentRecordItem = new RecordItem(rec);
    }

    /**
     * Creates an entity for the signed-in user over the API and returns its server id. A null type
     * is sent as JSON null, as the tests do for media entities.
     */
    private int entity(String category, String name, String type) throws Exception {
        return Ui.api("POST", "users/" + uid + "/transaction-entities", token, new JSONObject()
                .put("transaction_entity_name", name).put("transaction_entity_category", category)
                .put("transaction_entity_type", type == null ? JSONObject.NULL : type)).getJSONObject("entity").getInt("id");
    }

    /**
     * Reads this record's entities back from the server. The tests read index 0 as the first one
     * created, and so on.
     */
    private JSONArray serverEntities() throws Exception {
        return Ui.api("POST", "users/" + uid + "/transaction-entities/find", token,
                new JSONObject().put("record_id", recordId)).getJSONArray("data");
    }

    /**
     * Runs the main looper's queued work for 100 ms of simulated time. The polling loops call it
     * between checks so that answers from the app's other threads reach the UI.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String text() {
        return Ui.text(screen.getWindow().getDecorView());
    }

    private static String text(Dialog d) {
        return Ui.text(d.getWindow().getDecorView());
    }

    /** The record screen as the records list opens it: on its entities tab (tab_index 2). */
    private ActivityController<RecordXTransactionsActivity> open(String waitFor) {
        // setup() runs create, start and resume and makes the window visible, so the tab starts
        // loading at once.
        ActivityController<RecordXTransactionsActivity> c = Robolectric.buildActivity(RecordXTransactionsActivity.class,
                new Intent(app, RecordXTransactionsActivity.class).putExtra("tab_index", 2)).setup();
        screen = c.get();
        waitFor(waitFor);
        return c;
    }

    private void waitFor(String what) {
        // Looks up progressBar in the list's parent rather than the whole activity, so the view
        // found belongs to the entities tab's own layout.
        View progress = ((View) screen.findViewById(R.id.recycler_transactions_entities).getParent()).findViewById(R.id.progressBar);
        Ui.waitFor(what, () -> {
            settle();
            // Both conditions are needed. The text alone could match a list that is still drawn
            // while a reload is in flight, so the progress bar must also be gone.
            return progress.getVisibility() == View.GONE && text().contains(what);
        });
    }

    /**
     * Matches rows by their name text, searching only the children the RecyclerView has laid out.
     * A miss fails with the whole screen text to show what was there.
     */
    private View row(String name) {
        RecyclerView list = screen.findViewById(R.id.recycler_transactions_entities);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.name)).getText().toString().equals(name)) return v;
        }
        throw new AssertionError("no row " + name + " in\n" + text());
    }

    /**
     * The new button opens a Dialog. After settling, the latest dialog Robolectric has seen is
     * taken to be that one.
     */
    private Dialog newEntityDialog() {
        screen.findViewById(R.id.new_btn).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * setSelection reports the change to the spinner's listener through the looper, so settle()
     * gives the dialog time to update its other fields.
     */
    private static void select(Dialog d, int spinner, int position) {
        ((Spinner) d.findViewById(spinner)).setSelection(position);
        settle();
    }

    @Test
    public void listShowsEntitiesWithCategoryTypeAndKpi() throws Exception {
        // "Total 0" is what the tab shows once its first, empty load has finished.
        open("Total 0");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_folder_view).getVisibility());
        // These entities are added after the screen is open, so they only appear once the list is
        // refreshed below.
        entity("action", "Sell", "credit");
        int maize = entity("object", "Maize", "tradable");
        entity("media", "Bank", null);
        // Links Maize to a KPI at position 1 over the API, so its row should show the KPI badge
        // while the other rows hide it.
        Ui.api("PUT", "transaction-entities/" + maize, token, new JSONObject().put("record_id", recordId)
                .put("transaction_entity_name", "Maize").put("transaction_entity_category", "object")
                .put("linked_to_kpi", true).put("position", 1));
        // pull to refresh
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its refresh listener in the private mListener field. Calling
        // that listener directly does what a swipe gesture would, without simulating touches.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, as the gesture would set it, so the check after the reload
        // proves that the screen turned it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor("Total 3");
        assertFalse(swipe.isRefreshing());
        // Each row's visible texts appear on separate lines in layout order: name, category, type,
        // then the KPI badge. The media row has no type line.
        assertTrue(text(), text().contains("Page 1 of 1") && text().contains("Sell\naction\ncredit\n")
                && text().contains("Maize\nobject\ntradable\nKPI\n") && text().contains("Bank\nmedia\n"));
        // INVISIBLE rather than GONE: on rows that are not linked, the KPI view keeps its space.
        assertEquals(View.INVISIBLE, row("Sell").findViewById(R.id.kpi).getVisibility());
        Ui.screenshot(screen, "entities-list");
    }

    @Test
    public void newEntityOfEachCategory() throws Exception {
        open("Total 0");
        Dialog d = newEntityDialog();
        // the harmless mistake: no name; Save does nothing and the dialog stays
        d.findViewById(R.id.save_button).performClick();
        settle();
        assertTrue(d.isShowing());
        assertEquals(0, serverEntities().length());
        ((EditText) d.findViewById(R.id.entity_name)).setText("Sell");
        ((EditText) d.findViewById(R.id.entity_description)).setText("Sales of produce");
        ((EditText) d.findViewById(R.id.entity_past_tense)).setText("sold");
        // This first entity keeps the dialog's default category and type. The server check below
        // finds it stored as an action of type credit, which are the first items of the two
        // spinners.
        d.findViewById(R.id.save_button).performClick();
        waitFor("Total 1");
        // Each entry is category, name, and the entity_category spinner position that picks it: 1
        // for object, 2 for indirect_object, 3 for media. The loop does not use the category
        // string.
        String[][] more = {{"object", "Maize", "1"}, {"indirect_object", "Green Grocers", "2"}, {"media", "Bank", "3"}};
        for (String[] m : more) {
            // A new dialog is opened for each entity, since the previous one closed on save.
            d = newEntityDialog();
            select(d, R.id.entity_category, Integer.parseInt(m[2]));
            ((EditText) d.findViewById(R.id.entity_name)).setText(m[1]);
            d.findViewById(R.id.save_button).performClick();
            // Waiting for each name makes every save land before the next dialog opens, so the
            // server's order matches this loop.
            waitFor(m[1]);
        }
        waitFor("Total 4");
        JSONArray all = serverEntities();
        assertEquals("sold", all.getJSONObject(0).getString("transaction_entity_past_tense"));
        // credit and tradable come from leaving the type spinner on its first item. Media has no
        // type spinner, so its type is stored as null.
        assertEquals("credit", all.getJSONObject(0).getString("transaction_entity_type"));
        assertEquals("Sales of produce", all.getJSONObject(0).getString("transaction_entity_description"));
        assertEquals("tradable", all.getJSONObject(1).getString("transaction_entity_type"));
        assertEquals("Green Grocers", all.getJSONObject(2).getString("transaction_entity_name"));
        assertTrue(all.getJSONObject(3).isNull("transaction_entity_type"));
        Ui.screenshot(screen, "entities-created");
    }

    @Test
    public void editRenamesAndLinksToKpi() throws Exception {
        // Seeded before open(), so the first load already shows it.
        entity("object", "Maize", "tradable");
        open("Maize");
        row("Maize").findViewById(R.id.action_edit).performClick();
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(text(d), text(d).contains("Edit Entity"));
        assertEquals("Maize", ((EditText) d.findViewById(R.id.entity_name)).getText().toString());
        ((EditText) d.findViewById(R.id.entity_name)).setText("Yellow maize");
        // For an object, type position 1 is non_tradable, as the list text below confirms.
        select(d, R.id.entity_type, 1);
        ((CheckBox) d.findViewById(R.id.entity_linked_to_kpi)).setChecked(true);
        ((EditText) d.findViewById(R.id.entity_position)).setText("2");
        d.findViewById(R.id.save_button).performClick();
        waitFor("Yellow maize");
        assertTrue(text(), text().contains("Yellow maize\nobject\nnon_tradable\nKPI\n"));
        // Reads the user's KPIs. Linking during the edit created one at the typed position 2, tied
        // to the renamed entity.
        JSONObject kpi = Ui.api("POST", "users/" + uid + "/kpis", token, new JSONObject()).getJSONArray("kpis").getJSONObject(0);
        assertEquals(2, kpi.getInt("position"));
        assertEquals("Yellow maize", kpi.getJSONObject("transaction_entity").getString("transaction_entity_name"));
    }

    @Test
    public void deleteAsksThenRemoves() throws Exception {
        // Cash is used by a transaction and Bank is not, so the two deletes take the refused path
        // and the allowed path. Sell and Maize, created inline below, bring the total to 4.
        entity("media", "Bank", null);
        int cash = entity("media", "Cash", null);
        Ui.api("POST", "users/" + uid + "/transactions", token, new JSONObject().put("transaction_record_id", recordId)
                .put("transaction_date", "2024-05-01 08:00:00").put("transaction_action_id", entity("action", "Sell", "credit"))
                .put("transaction_object_id", entity("object", "Maize", "tradable")).put("transaction_media_id", cash)
                .put("transaction_total_amount", 300));
        open("Total 4");
        // an entity in use: the server refuses and says why
        row("Cash").findViewById(R.id.action_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's refusal text is shown on screen, and the list stays at four entities.
        waitFor("\"Cash\" is used by 1 transaction(s) and cannot be deleted.");
        assertTrue(text(), text().contains("Total 4"));
        row("Bank").findViewById(R.id.action_delete).performClick();
        // A confirmation comes first: nothing is sent until its positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(confirm), text(confirm).contains("Are you sure you want to delete this entity?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Total 3");
        assertFalse(text(), text().contains("Bank"));
        // Cash, Sell and Maize remain.
        assertEquals(3, serverEntities().length());
    }

    @Test
    public void deleteAnsweredAfterTheScreenIsLeft() throws Exception {
        entity("media", "Bank", null);
        ActivityController<RecordXTransactionsActivity> c = open("Bank");
        row("Bank").findViewById(R.id.action_delete).performClick();
        // Starts collecting uncaught exceptions, so a callback that reaches the destroyed activity
        // fails the test.
        List<Throwable> crashes = Ui.watchCrashes();
        // Confirms the delete and tears the activity down while holding Ui.serverLock(), so the
        // server cannot handle the delete before destroy() has run. The answer therefore arrives
        // after the screen is gone.
        synchronized (Ui.serverLock()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            c.pause().stop().destroy();
        }
        Ui.waitFor("the delete", () -> {
            settle();
            try {
                // Polls until the entity is gone from the server, which proves the request
                // completed even though its screen did not outlive it.
                return serverEntities().length() == 0;
            } catch (Exception e) {
                // The polling lambda cannot throw checked exceptions, so JSON or network errors
                // are rethrown as assertion failures.
                throw new AssertionError(e);
            }
        });
        for (int i = 0; i < 5; i++) { // the answer takes a few hops between the app's threads
            Thread.sleep(100);
            settle();
        }
        Ui.assertNoCrash(crashes);
    }

    /**
     * Joins a spinner's adapter items with commas, for example "None,credit,debit", so the list
     * can be compared as one string.
     */
    private static String items(Spinner spinner) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) out.append(i == 0 ? "" : ",").append(spinner.getAdapter().getItem(i));
        return out.toString();
    }

    private Dialog filterDialog() {
        screen.findViewById(R.id.filter).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void filterOffersTheTypesOfItsCategory() throws Exception {
        // Five entities, one or more in each category, with both object types present so that
        // filtering by type can drop Tractor.
        entity("action", "Sell", "credit");
        entity("object", "Maize", "tradable");
        entity("object", "Tractor", "non_tradable");
        entity("indirect_object", "Green Grocers", "tradable");
        entity("media", "Bank", "payable");
        open("Total 5");
        Dialog d = filterDialog();
        // Type choices for each category_spinner position, each list starting with None.
        // category_spinner has an extra first entry, so object is position 2 here but position 1
        // in the entity dialog.
        String[] types = {"None", "None,credit,debit", "None,tradable,non_tradable", "None", "None,payable,non_payable"};
        for (int i = 0; i < types.length; i++) {
            select(d, R.id.category_spinner, i);
            assertEquals(types[i], items(d.findViewById(R.id.type_spinner)));
        }
        select(d, R.id.category_spinner, 2);
        // Category object, type tradable and name "a" together leave only Maize: Tractor fails the
        // type and Green Grocers fails the category.
        select(d, R.id.type_spinner, 1);
        ((EditText) d.findViewById(R.id.name_input)).setText("a");
        d.findViewById(R.id.apply_button).performClick();
        waitFor("Total 1");
        assertTrue(text(), text().contains("Maize") && !text().contains("Tractor") && !text().contains("Green Grocers"));

        // reopened from the total label, the dialog shows the filter applied; the steppers move by whole numbers
        screen.findViewById(R.id.limit).performClick();
        settle();
        d = ShadowDialog.getLatestDialog();
        assertEquals("object", ((Spinner) d.findViewById(R.id.category_spinner)).getSelectedItem());
        assertEquals("tradable", ((Spinner) d.findViewById(R.id.type_spinner)).getSelectedItem());
        assertEquals("a", ((EditText) d.findViewById(R.id.name_input)).getText().toString());
        EditText limit = d.findViewById(R.id.limit_input), page = d.findViewById(R.id.page_input);
        // Two increases give "2", so the limit starts at 0 here and each tap adds one.
        d.findViewById(R.id.limit_increase_button).performClick();
        d.findViewById(R.id.limit_increase_button).performClick();
        assertEquals("2", limit.getText().toString());
        page.setText("0");
        // Decreasing from 0 leaves 0, so the page stepper does not go below zero.
        d.findViewById(R.id.page_decrease_button).performClick();
        assertEquals("0", page.getText().toString());
        // Two increases take the page from 0 to 2.
        d.findViewById(R.id.page_increase_button).performClick();
        d.findViewById(R.id.page_increase_button).performClick();
        ((EditText) d.findViewById(R.id.name_input)).setText("");
        select(d, R.id.category_spinner, 0);
        // With the name cleared and the category back at position 0, only limit 2 and page 2 still
        // apply. Five entities at two per page make 3 pages, so the label reads "Page 2 of 3" and
        // the total stays 5.
        d.findViewById(R.id.apply_button).performClick();
        waitFor("Page 2 of 3");
        assertTrue(text(), text().contains("Total 5"));
    }

    @Test
    public void dialogFieldsFollowTheCategory() throws Exception {
        entity("object", "Maize", "tradable");
        open("Maize");
        Dialog d = newEntityDialog();
        // The KPI link and position fields only appear when editing; a new entity starts without
        // them.
        assertEquals(View.GONE, d.findViewById(R.id.entity_linked_to_kpi_layout).getVisibility());
        Spinner type = d.findViewById(R.id.entity_type);
        // Expected type choices for each entity_category position. null means the type spinner is
        // hidden, which is the case for media at position 3. The past-tense field shows only for
        // actions, at position 0.
        String[] types = {"credit,debit", "tradable,non_tradable", "tradable,non_tradable", null};
        for (int i = 0; i < types.length; i++) {
            select(d, R.id.entity_category, i);
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, d.findViewById(R.id.entity_past_tense).getVisibility());
            assertEquals(types[i] == null ? View.GONE : View.VISIBLE, type.getVisibility());
            if (types[i] != null) assertEquals(types[i], items(type));
        }
        // a name the server refuses: its answer shows in the dialog, which stays open to try again
        select(d, R.id.entity_category, 1);
        ((EditText) d.findViewById(R.id.entity_name)).setText("maize");
        d.findViewById(R.id.save_button).performClick();
        // Copied into an effectively final local so the lambda can read it, because d is
        // reassigned earlier in the method.
        Dialog shown = d;
        Ui.waitFor("the refusal", () -> {
            settle();
            return text(shown).contains("You already have a object named \"maize\".");
        });
        // The save button is enabled again after the refused request, so the user can retry.
        assertTrue(d.isShowing() && d.findViewById(R.id.save_button).isEnabled());
        d.findViewById(R.id.cancel_button).performClick();
        settle();
        assertFalse(d.isShowing());
        // Only the seeded entity exists: the refused one was never stored, and cancel sends
        // nothing.
        assertEquals(1, serverEntities().length());
    }
}
