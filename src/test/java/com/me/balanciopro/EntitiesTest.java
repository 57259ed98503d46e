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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.api.ApiServer;

/** Issue 9: the entities tab of the record screen and the entity dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class EntitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String token;
    private int uid, recordId;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        ApiServer.shared().reset();
        app.getSharedPreferences("api_cache", 0).edit().clear().commit();
        Ui.online();
        token = Ui.signedIn("bob", "bob@example.com", "Secret123!");
        uid = new SessionManager(app).getUserId();
        JSONObject rec = Ui.api("POST", "records", token, new JSONObject().put("record_name", "Farm")
                .put("record_currency_code", "NGN")).getJSONObject("record");
        recordId = rec.getInt("id");
        MainApplication.currentRecordItem = new RecordItem(rec);
    }

    private int entity(String category, String name, String type) throws Exception {
        return Ui.api("POST", "users/" + uid + "/transaction-entities", token, new JSONObject()
                .put("transaction_entity_name", name).put("transaction_entity_category", category)
                .put("transaction_entity_type", type == null ? JSONObject.NULL : type)).getJSONObject("entity").getInt("id");
    }

    private JSONArray serverEntities() throws Exception {
        return Ui.api("POST", "users/" + uid + "/transaction-entities/find", token,
                new JSONObject().put("record_id", recordId)).getJSONArray("data");
    }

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
    private void open(String waitFor) {
        screen = Robolectric.buildActivity(RecordXTransactionsActivity.class,
                new Intent(app, RecordXTransactionsActivity.class).putExtra("tab_index", 2)).setup().get();
        waitFor(waitFor);
    }

    private void waitFor(String what) {
        View progress = ((View) screen.findViewById(R.id.recycler_transactions_entities).getParent()).findViewById(R.id.progressBar);
        Ui.waitFor(what, () -> {
            settle();
            return progress.getVisibility() == View.GONE && text().contains(what);
        });
    }

    private View row(String name) {
        RecyclerView list = screen.findViewById(R.id.recycler_transactions_entities);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.name)).getText().toString().equals(name)) return v;
        }
        throw new AssertionError("no row " + name + " in\n" + text());
    }

    private Dialog newEntityDialog() {
        screen.findViewById(R.id.new_btn).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    private static void select(Dialog d, int spinner, int position) {
        ((Spinner) d.findViewById(spinner)).setSelection(position);
        settle();
    }

    @Test
    public void listShowsEntitiesWithCategoryTypeAndKpi() throws Exception {
        open("Total 0");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_folder_view).getVisibility());
        entity("action", "Sell", "credit");
        int maize = entity("object", "Maize", "tradable");
        entity("media", "Bank", null);
        Ui.api("PUT", "transaction-entities/" + maize, token, new JSONObject().put("record_id", recordId)
                .put("transaction_entity_name", "Maize").put("transaction_entity_category", "object")
                .put("linked_to_kpi", true).put("position", 1));
        // pull to refresh
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        ((RecordXTransactionsActivity) screen).fetchData();
        waitFor("Total 3");
        assertFalse(swipe.isRefreshing());
        assertTrue(text(), text().contains("Page 1 of 1") && text().contains("Sell\naction\ncredit\n")
                && text().contains("Maize\nobject\ntradable\nKPI\n") && text().contains("Bank\nmedia\n"));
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
        d.findViewById(R.id.save_button).performClick();
        waitFor("Total 1");
        String[][] more = {{"object", "Maize", "1"}, {"indirect_object", "Green Grocers", "2"}, {"media", "Bank", "3"}};
        for (String[] m : more) {
            d = newEntityDialog();
            select(d, R.id.entity_category, Integer.parseInt(m[2]));
            ((EditText) d.findViewById(R.id.entity_name)).setText(m[1]);
            d.findViewById(R.id.save_button).performClick();
            waitFor(m[1]);
        }
        waitFor("Total 4");
        JSONArray all = serverEntities();
        assertEquals("sold", all.getJSONObject(0).getString("transaction_entity_past_tense"));
        assertEquals("credit", all.getJSONObject(0).getString("transaction_entity_type"));
        assertEquals("Sales of produce", all.getJSONObject(0).getString("transaction_entity_description"));
        assertEquals("tradable", all.getJSONObject(1).getString("transaction_entity_type"));
        assertEquals("Green Grocers", all.getJSONObject(2).getString("transaction_entity_name"));
        assertTrue(all.getJSONObject(3).isNull("transaction_entity_type"));
        Ui.screenshot(screen, "entities-created");
    }

    @Test
    public void editRenamesAndLinksToKpi() throws Exception {
        entity("object", "Maize", "tradable");
        open("Maize");
        row("Maize").findViewById(R.id.action_edit).performClick();
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(text(d), text(d).contains("Edit Entity"));
        assertEquals("Maize", ((EditText) d.findViewById(R.id.entity_name)).getText().toString());
        ((EditText) d.findViewById(R.id.entity_name)).setText("Yellow maize");
        select(d, R.id.entity_type, 1);
        ((CheckBox) d.findViewById(R.id.entity_linked_to_kpi)).setChecked(true);
        ((EditText) d.findViewById(R.id.entity_position)).setText("2");
        d.findViewById(R.id.save_button).performClick();
        waitFor("Yellow maize");
        assertTrue(text(), text().contains("Yellow maize\nobject\nnon_tradable\nKPI\n"));
        JSONObject kpi = Ui.api("POST", "users/" + uid + "/kpis", token, new JSONObject()).getJSONArray("kpis").getJSONObject(0);
        assertEquals(2, kpi.getInt("position"));
        assertEquals("Yellow maize", kpi.getJSONObject("transaction_entity").getString("transaction_entity_name"));
    }

    @Test
    public void deleteAsksThenRemoves() throws Exception {
        entity("media", "Bank", null);
        entity("media", "Cash", null);
        open("Total 2");
        row("Bank").findViewById(R.id.action_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(confirm), text(confirm).contains("Are you sure you want to delete this entity?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Total 1");
        assertFalse(text(), text().contains("Bank"));
        assertEquals(1, serverEntities().length());
    }
}
