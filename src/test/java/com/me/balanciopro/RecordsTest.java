/*
 * Drives HomeActivity and its records list with Robolectric against ApiServer. Each test signs in
 * one user, and records, other users and joins are seeded over the API. Helpers open the home
 * screen and wait for its header, find record cards by title, fire a card's popup menu items
 * through the shadow popup, and pick rows in list dialogs. Tests cover creating, joining,
 * importing, editing, deleting or leaving, exporting, permissions, copying the invite code and
 * opening a record's tabs. Each result is checked on screen and by reading records back from the
 * server, and a few tests change the server's store under its lock to reach states the API does
 * not produce.
 */
package com.me.balanciopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.me.balanciopro.activities.CreditPointHistoryActivity;
import com.me.balanciopro.activities.HomeActivity;
import com.me.balanciopro.activities.NotificationActivity;
import com.me.balanciopro.activities.PremiumBenefitsActivity;
import com.me.balanciopro.activities.ProfileActivity;
import com.me.balanciopro.activities.RecordXTransactionsActivity;
import com.me.balanciopro.ui.dashboard.DashboardFragment;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import stubs.api.ApiServer;

/** Home and the records list, run through HomeActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class RecordsTest {
    /** A record file as the server exports it: one sale of 2 bags of rice for cash. */
    static final String FILE = "{\"format\":\"balancio-record-v1\",\"record\":{\"record_name\":\"Rice stall\","
            + "\"record_description\":\"Market books\",\"record_currency_code\":\"₦\"},\"transaction_entities\":["
            + "{\"id\":1,\"transaction_entity_name\":\"sell\",\"transaction_entity_category\":\"action\",\"transaction_entity_type\":\"credit\",\"transaction_entity_past_tense\":\"sold\"},"
            + "{\"id\":2,\"transaction_entity_name\":\"rice\",\"transaction_entity_category\":\"object\",\"transaction_entity_type\":\"tradable\"},"
            + "{\"id\":3,\"transaction_entity_name\":\"cash\",\"transaction_entity_category\":\"media\"}],\"transactions\":["
            + "{\"id\":9,\"transaction_date\":\"2024-03-05T10:20:30.000000Z\",\"transaction_action_id\":1,\"action\":\"sold\","
            + "\"transaction_object_id\":2,\"object\":\"rice\",\"transaction_indirect_object_id\":null,\"indirect_object\":null,"
            + "\"transaction_media_id\":3,\"media\":\"cash\",\"transaction_quantity\":2,\"transaction_total_amount\":1500}]}";

    /**
     * The signed-in user's access token, returned by Ui.signedIn in setUp.
     */
    private String ann;
    /**
     * Set by open(), or built directly in some tests. The card, menu and screen helpers read it.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        ApiServer.shared().reset();
        Ui.online();
        ann = Ui.signedIn("ann", "ann@example.com", "secret123");
    }

    /**
     * Creates a record with description name plus " books" and currency "$". Returns the server's
     * record object, which includes its id, invite code and creator id.
     */
    static JSONObject record(String token, String name) throws Exception {
        return Ui.api("POST", "records", token, new JSONObject().put("record_name", name)
                .put("record_description", name + " books").put("record_currency_code", "$")).getJSONObject("record");
    }

    /** Registers bob, who joins the record with its invite code; returns bob's login. */
    static JSONObject bobJoins(JSONObject record) throws Exception {
        return join(Ui.register("bob", "bob@example.com", "secret456"), record);
    }

    /**
     * Joins the login's user to the record using its invite code, and returns the same login so
     * calls can be chained.
     */
    static JSONObject join(JSONObject bob, JSONObject record) throws Exception {
        Ui.api("PUT", "records/join/" + record.getInt("record_invite_code") + "/" + bob.getJSONObject("user").getInt("id"),
                bob.getString("access_token"), null);
        return bob;
    }

    /**
     * Writes a login into the app's session, saving its token, user id, username and email, so the
     * next HomeActivity built acts as that user.
     */
    static void useSession(JSONObject login) throws Exception {
        JSONObject u = login.getJSONObject("user");
        SessionManager s = new SessionManager(RuntimeEnvironment.getApplication());
        s.saveAccessToken(login.getString("access_token"));
        s.saveUser(u.getInt("id"), u.getString("username"), u.getString("email"), "/");
    }

    static JSONArray records(String token) throws Exception {
        return Ui.api("POST", "records/find", token, new JSONObject()).getJSONArray("records");
    }

    private String screen() {
        return Ui.text(home.getWindow().getDecorView());
    }

    private void shows(String text) {
        Ui.waitFor(text, () -> screen().contains(text));
    }

    private void open(String... names) {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The header text "free credit/month" appears once the account data has loaded. Later
        // waits start from a screen that has finished its first fetch.
        Ui.waitFor("the header", () -> screen().contains("free credit/month"));
        for (String n : names) shows(n);
    }

    private View card(String name) {
        RecyclerView rv = home.findViewById(R.id.recycler_records);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(R.id.tv_title)).getText().toString())) return v;
        }
        // A miss fails with the whole screen text.
        throw new AssertionError("no card " + name + " in\n" + screen());
    }

    private void menu(String name, int action) {
        card(name).findViewById(R.id.iv_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the chosen menu item, as a tap would. The
        // popup itself is never shown.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
    }

    /** Taps the list row of the latest AlertDialog whose text contains label. */
    static void choose(AlertDialog d, String label) {
        // Matches by substring, so a label like "(NGN)" picks the row that contains it. The first
        // match wins.
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).toString().contains(label)) {
                // clickOnItem runs the dialog's item listener, and idling lets the screen act on
                // the choice before returning.
                shadowOf(d).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * The new button opens a chooser. After the option is picked, the latest AlertDialog is the
     * form that option opened.
     */
    private AlertDialog newRecord(String option) {
        home.findViewById(R.id.new_btn).performClick();
        choose(ShadowAlertDialog.getLatestAlertDialog(), option);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A pull to refresh: the layout's listener, as the swipe gesture calls it. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Refreshing is set first, as the gesture sets it, so the screen's turning it off at the
        // end of the load can be observed.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void homeSwitchesTabsOpensHeaderScreensAndShowsTheNetworkBanner() throws Exception {
        open();
        ShadowActivity sa = shadowOf(home);
        View banner = home.findViewById(R.id.network_status_banner_container);
        assertTrue(screen().contains("Connected"));
        // The banner reads "Connected" at start and hides itself after 15 seconds of simulated
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.GONE, banner.getVisibility());
        // CreditsPlansTest.offline() takes the network down, and Ui.online() brings it back for
        // the clicks that follow.
        CreditsPlansTest.offline();
        shows("Disconnected");
        Ui.online();

        // Each header control starts one activity. getNextStartedActivity returns them in order,
        // so each assert checks the click just made.
        home.findViewById(R.id.ugrade).performClick();
        assertEquals(PremiumBenefitsActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.imageView).performClick();
        assertEquals(NotificationActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.imageView2).performClick();
        assertEquals(ProfileActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.credit_points_layout).performClick();
        assertEquals(CreditPointHistoryActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());

        // The dashboard tab makes DashboardFragment the nav host's primary fragment.
        home.findViewById(R.id.navigation_dashboard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof DashboardFragment);
    }

    @Test
    public void listShowsOwnAndSharedRecordsTheHeaderAndTheEmptyState() throws Exception {
        open();
        // With no records the empty view shows, and the header greets the user and shows the Free
        // plan's 50 credits.
        Ui.waitFor("the empty folder", () -> home.findViewById(R.id.empty_folder_view).getVisibility() == View.VISIBLE);
        Ui.waitFor("the header", () -> screen().contains("Hi ann") && screen().contains("50\n50 free credit/month") && screen().contains("Plan\nFree"));

        record(ann, "Shop");
        JSONObject bob = Ui.register("bob", "bob@example.com", "secret456");
        JSONObject farm = record(bob.getString("access_token"), "Bob's farm");
        // The signed-in user joins the other user's record by invite code with their own user id.
        // After the refresh, the list has one owned record and one shared record.
        Ui.api("PUT", "records/join/" + farm.getInt("record_invite_code") + "/" + new SessionManager(home).getUserId(), ann, null);
        pull(home.findViewById(R.id.swipe_refresh_layout));
        shows("Bob's farm");
        assertEquals("Owned", ((TextView) card("Shop").findViewById(R.id.tv_owner)).getText().toString());
        assertEquals("Shared", ((TextView) card("Bob's farm").findViewById(R.id.tv_owner)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.empty_folder_view).getVisibility());
        Ui.screenshot(home, "records-list");
    }

    @Test
    public void searchFiltersByNameAsTheUserTypesAndClearingShowsAll() throws Exception {
        record(ann, "Shop");
        record(ann, "Farm");
        open("Shop", "Farm");
        EditText search = home.findViewById(R.id.search_input);
        // Lowercase "sh" still matches "Shop", so the search ignores case. The list updates as the
        // text changes, without any submit.
        search.setText("sh");
        Ui.waitFor("only Shop", () -> !screen().contains("Farm"));
        assertTrue(screen().contains("Shop"));
        search.setText("");
        shows("Farm");
        assertTrue(screen().contains("Shop"));
    }

    @Test
    public void createsARecordManuallyWithAPickedCurrency() throws Exception {
        open();
        AlertDialog d = newRecord("Create Manually");
        // Create with empty fields is refused on screen.
        d.findViewById(R.id.createBtn).performClick();
        shows("All fields are required.");
        type(d.getWindow().getDecorView(), R.id.name, "Corner shop");
        type(d.getWindow().getDecorView(), R.id.record_description, "Daily sales");
        // The currency field opens a DialogFragment on the nav host's child fragment manager,
        // tagged CURRENCY_PICKER.
        d.findViewById(R.id.currency).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        DialogFragment picker = (DialogFragment) host.getChildFragmentManager().findFragmentByTag("CURRENCY_PICKER");
        choose((AlertDialog) picker.getDialog(), "(NGN)");
        // Picking the NGN row fills the field with its symbol, and that symbol is what the server
        // stores.
        assertEquals("₦", ((EditText) d.findViewById(R.id.currency)).getText().toString());
        d.findViewById(R.id.createBtn).performClick();
        shows("Record created successfully.");
        shows("Corner shop");
        JSONObject r = records(ann).getJSONObject(0);
        assertEquals("₦", r.getString("record_currency_code"));
        // The creator's own permission entry grants both read and write.
        JSONObject own = r.getJSONArray("permissions").getJSONObject(0);
        assertEquals(r.getInt("record_creator_id"), own.getInt("user_id"));
        assertTrue(own.getBoolean("can_read") && own.getBoolean("can_write"));
    }

    @Test
    public void joinsAnotherUsersRecordWithItsInviteCode() throws Exception {
        JSONObject bob = Ui.register("bob", "bob@example.com", "secret456");
        JSONObject farm = record(bob.getString("access_token"), "Bob's farm");
        open();
        AlertDialog d = newRecord("Join with Code");
        // A code that matches no record produces the server's message, prefixed by the screen's
        // "Failed to join record:".
        type(d.getWindow().getDecorView(), R.id.et_code, "12345");
        d.findViewById(R.id.joinBtn).performClick();
        shows("Failed to join record: No record matches the invite code 12345.");
        d = newRecord("Join with Code");
        // The code is typed with spaces around it, and the join still succeeds.
        type(d.getWindow().getDecorView(), R.id.et_code, " " + farm.getInt("record_invite_code") + " ");
        d.findViewById(R.id.joinBtn).performClick();
        shows("Successfully joined record.");
        shows("Bob's farm");
        assertEquals("Shared", ((TextView) card("Bob's farm").findViewById(R.id.tv_owner)).getText().toString());
    }

    /** Answers the permission request as the user does (allow null: granted before, not asked), then the picker with the file. */
    private void importFile(String content, Boolean allow) throws Exception {
        newRecord("Import from JSON");
        // Choosing import first asks for READ_MEDIA_IMAGES. The test answers through
        // onRequestPermissionsResult with 0 for granted or -1 for denied. A denial returns here,
        // since no picker is expected after it.
        if (allow != null) {
            ShadowActivity.PermissionsRequest ask = shadowOf(home).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_MEDIA_IMAGES, ask.requestedPermissions[0]);
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
            home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{allow ? 0 : -1});
            shadowOf(Looper.getMainLooper()).idle();
            if (!allow) return;
        }
        // The picker must ask for application/json through ACTION_GET_CONTENT. Its result points
        // at a temporary file that holds the content.
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("application/json", picker.intent.getType());
        File f = File.createTempFile("record", ".json");
        Files.writeString(f.toPath(), content);
        // Delivers RESULT_OK with the file's URI, as the picker would after a file is chosen.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test
    public void importsARecordFromAJsonFileThroughThePermissionAndThePicker() throws Exception {
        open();
        // Valid JSON without a record file's structure is refused as an invalid record file.
        importFile("{\"record\": 1}", true);
        shows("Invalid record file.");
        // FILE with line breaks inserted between its parts, so the import must handle multi-line
        // JSON. Permission was granted by the first import, so it is not requested again.
        importFile(FILE.replace("},\"", "},\n\"").replace(",\"transactions\"", ",\n\"transactions\""), null);
        shows("Record imported successfully.");
        shows("Rice stall");
        JSONObject r = records(ann).getJSONObject(0);
        // Reads the imported record's transactions back; FILE holds exactly one sale.
        JSONObject txns = Ui.api("POST", "users/" + r.getInt("record_creator_id") + "/transactions/find", ann,
                new JSONObject().put("record_id", r.getInt("id")));
        assertEquals(1, txns.getJSONObject("transactions").getInt("total"));
    }

    @Test
    public void editsARecordsNameDescriptionAndCurrency() throws Exception {
        record(ann, "Shop");
        open("Shop");
        menu("Shop", R.id.action_edit);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A name of a single space is rejected as empty, so blank names count as empty.
        type(d.getWindow().getDecorView(), R.id.et_name, " ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("Name can't be empty");
        menu("Shop", R.id.action_edit);
        d = ShadowAlertDialog.getLatestAlertDialog();
        type(d.getWindow().getDecorView(), R.id.et_name, "Main shop");
        // An empty description is allowed and stored as an empty string.
        type(d.getWindow().getDecorView(), R.id.et_desc, "");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("Updated");
        shows("Main shop");
        JSONObject r = records(ann).getJSONObject(0);
        assertEquals("Main shop", r.getString("record_name"));
        assertEquals("", r.getString("record_description"));
    }

    /** Delete or leave through the dialog: send the code, type it, confirm. */
    private void deleteWithCode(String name, String email, boolean wrongCode) {
        // Delete and leave go through this same dialog.
        menu(name, R.id.action_delete);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Ui.text(d.getWindow().getDecorView()).contains("Delete/Leave '" + name + "'?"));
        d.findViewById(R.id.sendCodeBtn).performClick();
        shows("Verification code sent to email.");
        // Reads the code the server issued for that email, so the test can type it.
        String code = ApiServer.shared().verificationCode(email);
        // The wrong code is derived from the real one: code mod 999999 plus 1 always differs from
        // the code. For example, 123456 gives 123457 and 999999 gives 1.
        type(d.getWindow().getDecorView(), R.id.et_verification_code, wrongCode ? "" + (Integer.parseInt(code) % 999999 + 1) : code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deletesOwnRecordWithTheEmailedCode() throws Exception {
        record(ann, "Shop");
        record(ann, "Farm");
        open("Shop", "Farm");
        menu("Shop", R.id.action_delete);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // An 11-digit code is refused with a different message from the server's, and the progress
        // bar stays hidden.
        type(d.getWindow().getDecorView(), R.id.et_verification_code, "12345678901");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("Invalid verification code");
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());
        deleteWithCode("Shop", "ann@example.com", true);
        shows("Invalid or expired verification code.");
        deleteWithCode("Shop", "ann@example.com", false);
        shows("Deleted");
        Ui.waitFor("Shop gone", () -> !screen().contains("Shop"));
        // Only Shop was removed; Farm remains on the server.
        assertEquals(1, records(ann).length());
    }

    @Test
    public void membersLeaveWhileTheCreatorDeletesForEveryone() throws Exception {
        JSONObject shop = record(ann, "Shop");
        JSONObject bob = bobJoins(shop);
        // In the member's session, deleting removes the record only for that member, and the
        // creator still has it.
        useSession(bob);
        open("Shop");
        deleteWithCode("Shop", "bob@example.com", false);
        shows("Deleted");
        assertEquals(0, records(bob.getString("access_token")).length());
        assertEquals(1, records(ann).length());

        // The member joins again and the creator logs back in. The creator's delete removes the
        // record for everyone, including the member.
        join(bob, shop);
        useSession(Ui.api("POST", "auth/login", null, new JSONObject().put("email", "ann@example.com").put("password", "secret123")));
        // The old home screen is finished before a new one is built for the new session.
        home.finish();
        open("Shop");
        deleteWithCode("Shop", "ann@example.com", false);
        shows("Deleted");
        assertEquals(0, records(bob.getString("access_token")).length());
    }

    @Test
    public void exportsJsonAndCsvFilesToDownloads() throws Exception {
        // Imports FILE directly over the API, so the record has one transaction to export.
        Ui.api("POST", "records/import", ann, new JSONObject().put("json", FILE));
        open("Rice stall");
        ByteArrayOutputStream json = new ByteArrayOutputStream(), csv = new ByteArrayOutputStream();
        // Each export inserts a row into MediaStore Downloads. The shadow resolver numbers inserts
        // 1 and 2, so the first export writes into json and the second into csv.
        shadowOf(home.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), json);
        shadowOf(home.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/2"), csv);

        menu("Rice stall", R.id.action_export);
        choose(ShadowAlertDialog.getLatestAlertDialog(), "Export as JSON");
        shows("Record exported successfully to Downloads/BalancioPro");
        assertEquals("Rice stall", new JSONObject(json.toString(StandardCharsets.UTF_8)).getJSONObject("record").getString("record_name"));

        menu("Rice stall", R.id.action_export);
        choose(ShadowAlertDialog.getLatestAlertDialog(), "Export as CSV");
        Ui.waitFor("the csv", () -> csv.size() > 0);
        String[] lines = csv.toString(StandardCharsets.UTF_8).split("\n");
        // A header line plus one line for the single transaction, which ends with media, quantity
        // and total.
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].startsWith("id,transaction_date,transaction_action_id,action,"));
        assertTrue(lines[1], lines[1].contains(",sold,") && lines[1].contains(",rice,") && lines[1].endsWith(",cash,2,1500"));
        // The second insert, the CSV, is named after the record.
        assertEquals("Rice stall.csv", shadowOf(home.getContentResolver()).getInsertStatements().get(1).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    private LinearLayout permissionRows(String name) {
        menu(name, R.id.action_permissions);
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.users_container);
    }

    @Test
    public void creatorGrantsWritePermissionToAMember() throws Exception {
        JSONObject shop = record(ann, "Shop");
        JSONObject bob = bobJoins(shop);
        open("Shop");
        LinearLayout rows = permissionRows("Shop");
        // One row for each user with access, with the creator first. The creator cannot untick
        // their own read box.
        assertEquals(2, rows.getChildCount());
        View annRow = rows.getChildAt(0), bobRow = rows.getChildAt(1);
        assertEquals("bob", ((TextView) bobRow.findViewById(R.id.username)).getText().toString());
        assertFalse(annRow.findViewById(R.id.can_read).isEnabled());
        CheckBox write = bobRow.findViewById(R.id.can_write);
        // A member starts with read but not write, and the creator can change write.
        assertTrue(((CheckBox) bobRow.findViewById(R.id.can_read)).isChecked() && !write.isChecked() && write.isEnabled());
        write.setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("Permissions updated for bob");
        // In the member's own view of the record, the permissions list has the member's entry
        // second.
        JSONObject bobPerm = records(bob.getString("access_token")).getJSONObject(0).getJSONArray("permissions").getJSONObject(1);
        assertTrue(bobPerm.getBoolean("can_write"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void creatorListedAfterAMemberStillGrantsTheMember() throws Exception {
        JSONObject shop = record(ann, "Shop");
        JSONObject bob = bobJoins(shop);
        Object store = Ui.serverLock();
        synchronized (store) { // the server lists the creator last
            // Removing the creator's entry and putting it back places it after the member's entry.
            Map<Integer, Object> perms = (Map<Integer, Object>) Ui.field(((Map<?, ?>) Ui.field(store, "records")).get(shop.getInt("id")), "perms");
            perms.put(shop.getInt("record_creator_id"), perms.remove(shop.getInt("record_creator_id")));
        }
        open("Shop");
        ((CheckBox) permissionRows("Shop").getChildAt(1).findViewById(R.id.can_write)).setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("Permissions updated for bob");
        assertTrue(records(bob.getString("access_token")).getJSONObject(0).getJSONArray("permissions").getJSONObject(0).getBoolean("can_write"));
    }

    @Test
    public void headerShowsWithoutAnActiveSubscription() throws Exception {
        // Removes every subscription from the store. The header must still show both its
        // subscription area and its credit points area.
        Object store = Ui.serverLock();
        synchronized (store) {
            ((Map<?, ?>) Ui.field(store, "subs")).clear();
        }
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Ui.waitFor("the header", () -> home.findViewById(R.id.subscription_info_layout).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.credit_points_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void membersSeeThePermissionsReadOnly() throws Exception {
        JSONObject bob = bobJoins(record(ann, "Shop"));
        useSession(bob);
        open("Shop");
        LinearLayout rows = permissionRows("Shop");
        // For a member, the dialog lists the member first and disables every box.
        assertEquals("bob", ((TextView) rows.getChildAt(0).findViewById(R.id.username)).getText().toString());
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertFalse(rows.getChildAt(i).findViewById(R.id.can_read).isEnabled() || rows.getChildAt(i).findViewById(R.id.can_write).isEnabled());
        }
    }

    @Test
    public void copiesTheInviteCodeToTheClipboard() throws Exception {
        JSONObject shop = record(ann, "Shop");
        open("Shop");
        menu("Shop", R.id.action_copy);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the code, and confirming copies exactly that text.
        String code = String.valueOf(shop.getInt("record_invite_code"));
        assertTrue(Ui.text(d.getWindow().getDecorView()).contains(code));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("Record invite code copied to clipboard");
        ClipboardManager cb = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void tappingAReadableRecordOpensItsTabsElseSaysWhy() throws Exception {
        JSONObject shop = record(ann, "Shop");
        JSONObject bob = bobJoins(shop);
        open("Shop");
        card("Shop").performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(RecordXTransactionsActivity.class.getName(), opened.getComponent().getClassName());
        // Tapping a card starts the record screen on tab index 2 and sets
        // MainApplication.currentRecordItem to the tapped record.
        assertEquals(2, opened.getIntExtra("tab_index", -1));
        assertEquals("Shop", MainApplication.currentRecordItem.getRecordName());
        RecordXTransactionsActivity tabs = Robolectric.buildActivity(RecordXTransactionsActivity.class, opened).setup().get();
        assertEquals(2, ((ViewPager2) tabs.findViewById(R.id.view_pager)).getCurrentItem());

        // The creator revokes read and write from the member. In the member's session, tapping the
        // card then shows the refusal and starts nothing.
        Ui.api("PUT", "users/" + new SessionManager(home).getUserId() + "/records/permissions", ann, new JSONObject()
                .put("record_id", shop.getInt("id")).put("target_user_id", bob.getJSONObject("user").getInt("id"))
                .put("can_read", false).put("can_write", false));
        useSession(bob);
        home.finish();
        open("Shop");
        card("Shop").performClick();
        shows("You don't have permission to view this record.");
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void refusedStoragePermissionSaysItIsNeeded() throws Exception {
        open();
        // With the permission denied, importFile returns before the picker is expected.
        importFile(FILE, false);
        shows("Storage permission is required to perform this action.");
    }

    @Test
    public void csvOfARecordWithoutTransactionsHasTheDefaultHeader() throws Exception {
        record(ann, "Shop");
        open("Shop");
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        shadowOf(home.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), csv);
        menu("Shop", R.id.action_export);
        choose(ShadowAlertDialog.getLatestAlertDialog(), "Export as CSV");
        shows("Record exported successfully to Downloads/BalancioPro");
        // With no transactions, the CSV holds only a fixed default header line, not the
        // transaction columns that a non-empty export writes.
        assertEquals("id,description,amount,type,created_at\n", csv.toString(StandardCharsets.UTF_8));
    }
}
