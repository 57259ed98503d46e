package com.me.balanciopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.activities.DoubleColumnActivity;
import com.me.balanciopro.activities.RecordXTransactionsActivity;
import com.me.balanciopro.models.RecordItem;
import com.me.balanciopro.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubs.api.ApiServer;

/**
 * The record's Accounts tab and the statements it opens, over a shop seeded through the API (all 2024, UTC):
 * Jan 5 bought 10 rice for 1,000 and Jan 10 20 beans for 600 on credit from Ade; Feb 1 sold 6 rice for 900 cash;
 * Feb 15 bought 10 rice for 1,200 on credit from Ade; Mar 1 sold 8 rice for 1,440 cash; Mar 5 sold 15 beans for 750
 * on credit to Bola; Mar 10 paid rent 300 cash. The expected figures are worked out by hand in the comments.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp")
public class StatementsTest {
    /**
     * Shared by the static helpers; seed() refills all three before each test, so no test relies
     * on another's values.
     */
    static String token;
    static int uid;
    /**
     * Keyed by entity name; the ids are looked up by txn(), so every name used there must be
     * created first.
     */
    static final Map<String, Integer> ids = new HashMap<>();

    /** The shop of the class comment, signed in as its owner and set as the current record. */
    static JSONObject seed() throws Exception {
        // Clearing both the server and the stored session lets sign-in start from nothing each
        // time.
        ApiServer.shared().reset();
        new SessionManager(RuntimeEnvironment.getApplication()).clearSession();
        Ui.online();
        token = Ui.signedIn("ann", "ann@example.com", "secret123");
        uid = new SessionManager(RuntimeEnvironment.getApplication()).getUserId();
        JSONObject rec = Ui.api("POST", "records", token, new JSONObject().put("record_name", "Shop")
                .put("record_description", "Corner shop").put("record_currency_code", "$")).getJSONObject("record");
        entity("buy", "action", "debit", "bought");
        entity("sell", "action", "credit", "sold");
        entity("pay", "action", "debit", "paid");
        entity("rice", "object", "tradable", "");
        entity("beans", "object", "tradable", "");
        entity("rent", "object", "non_tradable", "");
        entity("Ade", "indirect_object", null, "");
        entity("Bola", "indirect_object", null, "");
        entity("cash", "media", "non_payable", "");
        entity("on credit", "media", "payable", "");
        // Seven transactions, in date order; the hand-worked figures in the tests below rely on
        // these amounts and dates.
        int r = rec.getInt("id");
        txn(r, "2024-01-05 09:00:00", "buy", "rice", "Ade", "on credit", 10, 1000);
        txn(r, "2024-01-10 09:00:00", "buy", "beans", "Ade", "on credit", 20, 600);
        txn(r, "2024-02-01 09:00:00", "sell", "rice", null, "cash", 6, 900);
        txn(r, "2024-02-15 09:00:00", "buy", "rice", "Ade", "on credit", 10, 1200);
        txn(r, "2024-03-01 09:00:00", "sell", "rice", null, "cash", 8, 1440);
        txn(r, "2024-03-05 09:00:00", "sell", "beans", "Bola", "on credit", 15, 750);
        txn(r, "2024-03-10 09:00:00", "pay", "rent", null, "cash", 1, 300);
        // Later screens read the current record from here rather than from the intent.
        MainApplication.currentRecordItem = new RecordItem(rec);
        // Cleared so that an account opened in an earlier test does not carry over.
        MainApplication.currentDoubleColumnEntity = null;
        return rec;
    }

    static void entity(String name, String category, String type, String past) throws Exception {
        JSONObject b = new JSONObject().put("transaction_entity_name", name).put("transaction_entity_description", "")
                .put("transaction_entity_category", category).put("transaction_entity_past_tense", past);
        // Indirect objects are sent without a type key at all.
        if (type != null) b.put("transaction_entity_type", type);
        ids.put(name, Ui.api("POST", "users/" + uid + "/transaction-entities", token, b).getJSONObject("entity").getInt("id"));
    }

    static void txn(int record, String date, String action, String object, String party, String media, int qty, double amount) throws Exception {
        Ui.api("POST", "users/" + uid + "/transactions", token, new JSONObject().put("transaction_record_id", record)
                .put("transaction_date", date).put("transaction_action_id", ids.get(action)).put("transaction_object_id", ids.get(object))
                .put("transaction_indirect_object_id", party == null ? JSONObject.NULL : ids.get(party))
                .put("transaction_media_id", ids.get(media)).put("transaction_quantity", qty).put("transaction_total_amount", amount));
    }

    @Before
    public void setUp() throws Exception {
        seed();
    }

    /** Opens the record's Accounts tab, taps a tile and starts the screen it asks for. */
    static Activity tile(int id) {
        Activity tabs = Robolectric.buildActivity(RecordXTransactionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecordXTransactionsActivity.class).putExtra("tab_index", 1)).setup().get();
        Ui.waitFor("accounts tab", () -> tabs.findViewById(id) != null);
        tabs.findViewById(id).performClick();
        return start(tabs);
    }

    static Activity start(Activity from) {
        // Builds the activity the tap asked for, with that same intent, so its extras reach the
        // new screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String screen(Activity a) {
        return Ui.text(a.getWindow().getDecorView());
    }

    static void loaded(Activity a) {
        // The screen counts as loaded once its progress bar stops being visible.
        Ui.waitFor("the figures", () -> a.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    static String rows(Activity a, int list) {
        // Newlines become '|' so that a whole list can be compared as one string.
        return Ui.text(a.findViewById(list)).replace('\n', '|');
    }

    /** Taps row `position` of an accounts list and starts the statement it opens. */
    static Activity row(Activity list, int position) {
        RecyclerView rv = list.findViewById(R.id.recycler_account_list);
        // A view holder exists only once its row is bound, which is why the test screen is tall
        // enough to show row 8.
        Ui.waitFor("the accounts", () -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        Activity a = start(list);
        loaded(a);
        return a;
    }

    /** Picks a period with the screen's two date dialogs (months 1-based). */
    static void period(Activity a, int y1, int m1, int d1, int y2, int m2, int d2) {
        a.findViewById(R.id.date_range).performClick();
        // The first dialog sets the start of the period and the second sets its end.
        pick(y1, m1, d1);
        pick(y2, m2, d2);
        loaded(a);
    }

    static void pick(int y, int m, int d) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based, so month 2 here becomes 1, which is February.
        dialog.updateDate(y, m - 1, d);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work, so the next dialog or load is in place
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountListsShowBalancesByDateAndPage() throws Exception {
        Activity ledger = tile(R.id.ledger_);
        loaded(ledger);
        // ledger balances = debits - credits of each entity used, by category then name
        assertEquals("buy|$ 2,800|pay|$ 300|sell|$ 3,090|beans|$ 150|rent|$ 300|rice|$ 140|Ade|$ 2,800|Bola|$ 750|cash|$ 2,040|on credit|$ 0|",
                rows(ledger, R.id.recycler_account_list));
        // There are ten rows: three actions, three objects, two parties and two media.
        assertTrue(screen(ledger).contains("Page 1 of 1\nTotal 10"));

        // February only, 4 a page, page 2: seven entities were used by then, with February's movements
        ledger.findViewById(R.id.filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((DatePicker) filter.findViewById(R.id.start_date_picker)).updateDate(2024, 1, 1);
        ((DatePicker) filter.findViewById(R.id.end_date_picker)).updateDate(2024, 1, 29);
        ((EditText) filter.findViewById(R.id.limit_input)).setText("4");
        // It takes two taps to reach page 2, which the wait below confirms.
        filter.findViewById(R.id.page_increase_button).performClick();
        filter.findViewById(R.id.page_increase_button).performClick();
        filter.findViewById(R.id.apply_button).performClick();
        Ui.waitFor("page 2", () -> screen(ledger).contains("Page 2 of 2"));
        // By February seven entities had been used (buy, sell, rice, beans, the creditor, cash, on
        // credit). At 4 a page, page 2 holds the last three.
        assertEquals("Ade|$ 1,200|cash|$ 900|on credit|$ 0|", rows(ledger, R.id.recycler_account_list));
        assertTrue(screen(ledger).contains("Total 7"));
        Ui.screenshot(ledger, "ledger_list_february_page2");

        Activity stock = tile(R.id.stock_valuations_);
        loaded(stock);
        // FIFO: beans 5 left of 20 @ 30; rice 6 left of the second lot @ 120
        assertEquals("beans|$ 150|rice|$ 720|", rows(stock, R.id.recycler_account_list));
        Activity trading = tile(R.id.trading_);
        loaded(trading);
        // gross profit: beans 750 - 15 x 30; rice 2,340 - (6 x 100 + 4 x 100 + 4 x 120)
        assertEquals("beans|$ 300|rice|$ 860|", rows(trading, R.id.recycler_account_list));
    }

    @Test
    public void ledgerAndTradingAccountOfOneAccount() throws Exception {
        // Row 8 is cash: buy, pay and sell come first, then beans, rent and rice, then the two
        // parties.
        Activity cash = row(tile(R.id.ledger_), 8);
        // Dr 900 + 1,440 = 2,340 and Cr 300, so 2,040 is carried down.
        assertEquals("sell|2024-02-01 09:00:00|rice|$900|sell|2024-03-01 09:00:00|rice|$1,440|pay|2024-03-10 09:00:00|rent|$300|"
                + "Total|$2,340|$300|Balance|c/d|$2,040|", rows(cash, R.id.rvDouble));
        assertTrue(screen(cash).contains("cash Ledger Account"));
        Ui.screenshot(cash, "ledger_cash");

        Activity rice = row(tile(R.id.trading_), 1);
        // Rice: 2,340 - 2,200 + 720 = 860, where 720 is 6 left at 120 each.
        assertEquals("Sales|$2,340|Opening Stock|$0|Purchases|$2,200|Closing Stock|-$720|Gross Profit|$860|Total|$2,340|$2,340|",
                rows(rice, R.id.rvDouble));
        assertTrue(screen(rice).contains("rice Trading Account"));
    }

    @Test
    public void overallStatementsOverAPeriod() throws Exception {
        Activity trading = tile(R.id.overall_trading_);
        loaded(trading);
        // 3,090 - 2,800 + 870 = 1,160, with closing stock 870 = rice 720 + beans 150.
        assertEquals("Sales|$3,090|Opening Stock|$0|Purchases|$2,800|Closing Stock|-$870|Gross Profit|$1,160|Total|$3,090|$3,090|",
                rows(trading, R.id.rvDouble));
        // the end picked before the start: the server's message, the figures stay
        period(trading, 2024, 3, 31, 2024, 2, 1);
        assertEquals("The end date is before the start date", snackbar(trading));
        assertTrue(rows(trading, R.id.rvDouble).contains("Gross Profit|$1,160|"));
        // February: opening = January's stock 1,000 + 600; closing = rice 4 x 100 + 10 x 120 and beans 600
        period(trading, 2024, 2, 1, 2024, 2, 29);
        assertTrue(screen(trading).contains("2024/02/01 - 2024/02/29"));
        // 900 - 1,600 - 1,200 + 2,200 = 300.
        assertEquals("Sales|$900|Opening Stock|$1,600|Purchases|$1,200|Closing Stock|-$2,200|Gross Profit|$300|Total|$900|$900|",
                rows(trading, R.id.rvDouble));
        Ui.screenshot(trading, "overall_trading_february");

        Activity pnl = tile(R.id.profit_and_loss_);
        loaded(pnl);
        assertEquals("Gross Profit|$1,160|rent|$300|Net Profit|$860|Total|$1,160|$1,160|", rows(pnl, R.id.rvDouble));
        period(pnl, 2024, 2, 1, 2024, 2, 29);
        // There is no rent in February, so Net Profit equals Gross Profit.
        assertEquals("Gross Profit|$300|Net Profit|$300|Total|$300|$300|", rows(pnl, R.id.rvDouble));

        Activity sheet = tile(R.id.balance_sheet_);
        loaded(sheet);
        // 870 + 750 + 2,040 = 2,800 + 0 + 860
        assertEquals("Stock|$870|Bola (debtor)|$750|cash|$2,040|Ade (creditor)|$2,800|Capital|$0|Net Profit|$860|Total|$3,660|$3,660|",
                rows(sheet, R.id.rvDouble));
        Ui.screenshot(sheet, "balance_sheet");
        // as at 29 February: no rent or beans sale yet
        period(sheet, 2024, 2, 1, 2024, 2, 29);
        // Assets 2,200 + 900 = 3,100, and liabilities 2,800 + 0 + 300 = 3,100.
        assertEquals("Stock|$2,200|cash|$900|Ade (creditor)|$2,800|Capital|$0|Net Profit|$300|Total|$3,100|$3,100|",
                rows(sheet, R.id.rvDouble));
    }

    /** A date change rebinds the rows the last range drew: the ledger's balance changes side, an expense takes a profit line's row, a plain line the deducted one's. */
    @Test
    public void statementCellsFollowADateChange() throws Exception {
        Activity cash = row(tile(R.id.ledger_), 8);
        // 10-31 March: only the rent, 300 out; all time had 2,040 on the Dr side
        period(cash, 2024, 3, 10, 2024, 3, 31);
        assertEquals("pay|2024-03-10 09:00:00|rent|$300|Total|$0|$300|Balance|c/d|$300|", rows(cash, R.id.rvDouble));

        Activity pnl = tile(R.id.profit_and_loss_);
        loaded(pnl);
        // February draws two rows. The wider period then draws three, so the rent row lands in a
        // holder last bound to a profit line.
        period(pnl, 2024, 2, 1, 2024, 2, 29);
        period(pnl, 2024, 1, 1, 2024, 3, 31);
        RecyclerView rv = pnl.findViewById(R.id.rvDouble);
        for (int i = 0; i < 3; i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            TextView action = row.findViewById(R.id.tv_action), dr = row.findViewById(R.id.tvDr);
            boolean profit = action.getText().toString().endsWith("Profit");
            // Only the lines ending in Profit may keep the primary colour and the medium font. An
            // expense bound into a reused row must lose both.
            assertEquals(action.getText() + " coloured", profit, dr.getCurrentTextColor() == pnl.getColor(R.color.primary));
            assertEquals(action.getText() + " font", profit, action.getTypeface() == ResourcesCompat.getFont(pnl, R.font.sora_medium));
        }

        // April: a rice sold for 10 at a loss of 110 puts Purchases in the row Closing Stock had; only Closing Stock keeps its rule
        txn(MainApplication.currentRecordItem.getId(), "2024-04-01 09:00:00", "sell", "rice", null, "cash", 1, 10);
        Activity trading = tile(R.id.overall_trading_);
        loaded(trading);
        period(trading, 2024, 4, 1, 2024, 4, 30);
        // The single rice costs 120 under FIFO, so 10 - 120 is a loss of 110. Opening 870 -
        // closing 750 = 120 = 10 + 110.
        assertEquals("Sales|$10|Gross Loss|$110|Opening Stock|$870|Purchases|$0|Closing Stock|-$750|Total|$120|$120|", rows(trading, R.id.rvDouble));
        rv = trading.findViewById(R.id.rvDouble);
        // In the all-time layout, position 3 held Closing Stock and now holds Purchases. The rule
        // has to follow the line, not the position.
        for (int i = 0; i < 5; i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            String action = ((TextView) row.findViewById(R.id.tv_action)).getText().toString();
            assertEquals(action + " rule", action.equals("Closing Stock"), row.findViewById(R.id.line_a).getVisibility() == View.VISIBLE);
        }
    }

    static String snackbar(Activity a) {
        Ui.waitFor("a snackbar", () -> a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void stockValuationFifo() throws Exception {
        Activity rice = row(tile(R.id.stock_valuations_), 1);
        assertTrue(screen(rice).contains("rice Stock Valuation (FIFO) Account"));
        // in 10 @ 100; out 6 leaves 4 @ 100; in 10 @ 120: 14 worth 1,600; out 8 takes 4 @ 100 and 4 @ 120: 6 @ 120
        assertEquals("2024-01-05|09:00:00|$1,000|10| @ |$|100| each|$1,000|10|$|100|"
                + "2024-02-01|09:00:00|$900|6| @ |$|150| each|$400|4|$|100|"
                + "2024-02-15|09:00:00|$1,200|10| @ |$|120| each|$1,600|14|$|114|"
                + "2024-03-01|09:00:00|$1,440|8| @ |$|180| each|$720|6|$|120|", rows(rice, R.id.rvTriple));
        Ui.screenshot(rice, "stock_rice");
        // the two-column screen, given this code, hands it on to the three-column one
        Activity two = Robolectric.buildActivity(DoubleColumnActivity.class, new Intent(RuntimeEnvironment.getApplication(), DoubleColumnActivity.class)
                .putExtra("account_code", "Stock Valuation (FIFO) Accounts ")).setup().get();
        assertTrue(two.isFinishing());
        Activity handed = start(two);
        loaded(handed);
        // The handed-on screen must show exactly the card opened above.
        assertEquals(rows(rice, R.id.rvTriple), rows(handed, R.id.rvTriple));
        // the period's rows keep the balances carried from before it; the sale takes the first receipt's row
        period(rice, 2024, 2, 1, 2024, 3, 31);
        // The first row still shows a balance of 400 for 4, carried from the January purchase that
        // falls outside the period.
        assertEquals("2024-02-01|09:00:00|$900|6| @ |$|150| each|$400|4|$|100|"
                + "2024-02-15|09:00:00|$1,200|10| @ |$|120| each|$1,600|14|$|114|"
                + "2024-03-01|09:00:00|$1,440|8| @ |$|180| each|$720|6|$|120|", rows(rice, R.id.rvTriple));

        // five more beans, one a day: the card has 11 movements, one page more than the server's default
        for (int day = 1; day <= 5; day++) {
            // Each purchase is one bean at 30, on 1 to 5 April.
            txn(MainApplication.currentRecordItem.getId(), "2024-04-0" + day + " 09:00:00", "buy", "beans", null, "cash", 1, 30);
        }
        Activity overall = tile(R.id.overall_stock_);
        loaded(overall);
        assertTrue(screen(overall).contains("Overall Stock Valuation (FIFO) Account"));
        // both objects: after the beans sale, rice 6 @ 120 + beans 5 @ 30 = 870; then 10 beans @ 30: 1,020 for 16
        String card = rows(overall, R.id.rvTriple);
        // 1,000 of rice + 600 of beans = 1,600 for 30, and 1,600 / 30 = 53.33, shown as 53.
        assertTrue(card, card.contains("2024-01-10|09:00:00|$600|20| @ |$|30| each|$1,600|30|$|53|"));
        // 720 + 600 - 15 x 30 = 870 for 11, and 870 / 11 = 79.09, shown as 79.
        assertTrue(card, card.contains("2024-03-05|09:00:00|$750|15| @ |$|50| each|$870|11|$|79|"));
        // The check is on the end, so it fails unless all 11 movements are on the card: 870 + 5 x
        // 30 = 1,020 for 16, and 1,020 / 16 = 63.75, shown as 64.
        assertTrue(card, card.endsWith("2024-04-05|09:00:00|$30|1| @ |$|30| each|$1,020|16|$|64|"));
    }

    // PNG only: Robolectric's PdfDocument has no native side ("document is closed!" on the first page)
    @Test
    public void exportAsPng() throws Exception {
        Activity pnl = tile(R.id.profit_and_loss_);
        loaded(pnl);
        // downloads go to Robolectric's MediaStore, rows 1 and 2; their files are read back through streams of ours
        ShadowContentResolver resolver = shadowOf(pnl.getContentResolver());
        ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
        // Inserted rows are numbered from 1. Sharing inserts nothing, so the second download gets
        // row 2.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), first);
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2), second);
        png(pnl, R.id.imageView10);
        assertEquals("PNG downloaded to Downloads/BalancioPro folder", snackbar(pnl));
        // The first insert is the download made just above.
        assertDownloaded(resolver, 0, first, "profit_and_loss.png");
        png(pnl, R.id.imageView13);
        assertShared(pnl);

        Activity stock = tile(R.id.overall_stock_);
        loaded(stock);
        png(stock, R.id.imageView10);
        assertEquals("PNG downloaded to Downloads/BalancioPro folder", snackbar(stock));
        assertDownloaded(resolver, 1, second, "overall_stock_valuation_(fifo)_account.png");
        png(stock, R.id.imageView13);
        assertShared(stock);
    }

    static void assertDownloaded(ShadowContentResolver resolver, int insert, ByteArrayOutputStream file, String name) {
        ContentValues row = resolver.getInsertStatements().get(insert).getContentValues();
        assertEquals(name + "|Download/BalancioPro|image/png", row.getAsString(MediaStore.Downloads.DISPLAY_NAME) + "|"
                + row.getAsString(MediaStore.Downloads.RELATIVE_PATH) + "|" + row.getAsString(MediaStore.Downloads.MIME_TYPE));
        // A PNG file starts with the byte 0x89 followed by "PNG"; ISO-8859-1 maps each byte to one
        // char.
        assertEquals("\u0089PNG", new String(file.toByteArray(), 0, 4, StandardCharsets.ISO_8859_1));
    }

    /** Taps Download or Share, then PNG in its dialog. */
    static void png(Activity a, int button) {
        a.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chooser shares the cache file through the manifest's FileProvider. */
    static void assertShared(Activity a) throws Exception {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and that inner intent carries the file's content URI.
        Uri uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.me.balanciopro.provider/images/image.png", uri.toString());
        byte[] png = Files.readAllBytes(new File(a.getCacheDir(), "images/image.png").toPath());
        assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
        File look = new File("target/screenshots/shared_" + a.getClass().getSimpleName() + ".png");
        // mkdirs is needed because the screenshots folder may not exist yet.
        look.getParentFile().mkdirs();
        Files.write(look.toPath(), png); // to look at
    }
}
