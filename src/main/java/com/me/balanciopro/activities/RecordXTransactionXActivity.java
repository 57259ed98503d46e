/*
 * Displays one transaction taken from the shared MainApplication.currentTransactionItem and lets
 * the user edit or delete it. The id from the intent decides whether that shared item is shown:
 * currentItem returns it only when the ids match, and otherwise the empty text appears. Each
 * onResume redraws from the shared item. After a return from the edit screen it also fetches the
 * transaction again through TransactionsRepository and stores the result back into the shared
 * field. A successful delete clears that field and closes the screen, and a failed one shows the
 * error.
 */
package com.me.balanciopro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.adapters.TransactionAdapter;
import com.me.balanciopro.models.TransactionFetchFilter;
import com.me.balanciopro.models.TransactionItem;
import com.me.balanciopro.models.TransactionsRepository;
import com.me.balanciopro.utils.TimeUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Shows the transaction in MainApplication.currentTransactionItem whose id came in the
 * "transaction_id" extra, with Edit and Delete.
 */
public class RecordXTransactionXActivity extends AppCompatActivity {

    /**
     * Compared with the shared item's id on every redraw.
     */
    private long transactionId;
    private TransactionsRepository transactionsRepository;
    private LinearLayout details;
    private TextView emptyText, hashedId, date, action, object, vendor, payment, quantity, amount;
    private Button editButton, deleteButton;
    private ProgressBar progressBar;
    /**
     * Set when the edit screen opens and cleared in onResume, so the refetch runs once for each
     * visit to the edit screen.
     */
    private boolean editOpened = false;
    /**
     * Up to two decimals, with grouping, and US symbols so the separators are the same on every
     * device: 1234.5 shows as "1,234.5" and 3.0 as "3".
     */
    private final NumberFormat format = new DecimalFormat("#,##0.##", new DecimalFormatSymbols(Locale.US));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_record_x_transaction_x);

        transactionsRepository = new TransactionsRepository(this);
        // The credit-history screens open this one without an id; -1 matches no transaction.
        transactionId = getIntent().getLongExtra("transaction_id", -1);

        details = findViewById(R.id.details);
        emptyText = findViewById(R.id.empty_text);
        hashedId = findViewById(R.id.tv_hashed_id);
        date = findViewById(R.id.tv_date);
        action = findViewById(R.id.tv_action);
        object = findViewById(R.id.tv_object);
        vendor = findViewById(R.id.tv_vendor);
        payment = findViewById(R.id.tv_payment);
        quantity = findViewById(R.id.tv_quantity);
        amount = findViewById(R.id.tv_amount);
        editButton = findViewById(R.id.edit_button);
        deleteButton = findViewById(R.id.delete_button);
        progressBar = findViewById(R.id.progressBar);
        LinearLayout backButton = findViewById(R.id.back_btn);

        backButton.setOnClickListener(v -> finish());
        editButton.setOnClickListener(v -> {
            editOpened = true;
            // NewTransactionActivity edits MainApplication.currentTransactionItem.
            Intent intent = new Intent(this, NewTransactionActivity.class);
            intent.putExtra("is_edit", true);
            startActivity(intent);
        });
        deleteButton.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Delete Transaction")
                .setMessage("Are you sure you want to delete this transaction?")
                .setPositiveButton("Delete", (dialog, which) -> deleteTransaction())
                .setNegativeButton("Cancel", null)
                .show());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on the first display, since onResume follows onCreate, so the item is
        // first shown here.
        showTransaction(currentItem());
        // The edit screen does not update the shared item, so the saved version is fetched again.
        if (editOpened && currentItem() != null) {
            // Cleared before the fetch, so another onResume while it loads starts no second
            // request.
            editOpened = false;
            reloadTransaction();
        }
    }

    /**
     * The shared item, or null when there is none or it belongs to another transaction.
     */
    private TransactionItem currentItem() {
        TransactionItem item = MainApplication.currentTransactionItem;
        // A leftover item from another screen is treated as absent instead of being shown under
        // the wrong id.
        return item != null && item.getId() == transactionId ? item : null;
    }

    private void showTransaction(TransactionItem item) {
        // The details and both buttons appear together, and the empty text only when they are
        // hidden, so Edit and Delete are never offered without an item.
        details.setVisibility(item != null ? View.VISIBLE : View.GONE);
        editButton.setVisibility(item != null ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(item != null ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(item != null ? View.GONE : View.VISIBLE);
        if (item == null) return;

        hashedId.setText(item.getHashedId());
        // The server's "yyyy-MM-ddTHH:mm:ss.ffffffZ" in UTC is shown in local time, as in the edit
        // form.
        date.setText(TimeUtils.convertUtcToLocal(item.getDateTime().replace("T", " ").split("\\.")[0]));
        action.setText(item.getAction().getTransaction_entity_past_tense());
        TransactionAdapter.capitalizeFirstWord(action);
        object.setText(item.getDirect_object().getTransaction_entity_name());
        // A transaction without a vendor carries an empty entity.
        String vendorName = item.getIndirect_object() != null ? item.getIndirect_object().getTransaction_entity_name() : null;
        // "None" is shown when there is no indirect object or when its name is null.
        vendor.setText(vendorName != null ? vendorName : "None");
        payment.setText(item.getPaymentMedia().getTransaction_entity_name());
        quantity.setText(format.format(item.getQty()));
        // The currency is put straight in front of the number with no space, so "$" and 1234.5
        // give "$1,234.5".
        amount.setText(item.getCurrency() + format.format(item.getAmount()));
    }

    private void reloadTransaction() {
        progressBar.setVisibility(View.VISIBLE);
        TransactionFetchFilter filter = new TransactionFetchFilter();
        // The record id is taken from the shared item, which onResume checked is non-null before
        // calling this method.
        filter.setRecord_id(MainApplication.currentTransactionItem.getRecord_id());
        // The filter id is a double, so the long id is widened.
        filter.setId((double) transactionId);
        transactionsRepository.fetchTransactions(filter, (transactions, pagination) -> {
            progressBar.setVisibility(View.GONE);
            // Failures also come back as an empty list; the item shown then stays.
            if (!transactions.isEmpty()) {
                // The first result replaces the shared item. Redrawing through currentItem hides
                // the details if the returned id differs from this screen's id.
                MainApplication.currentTransactionItem = transactions.get(0);
                showTransaction(currentItem());
            }
        });
    }

    private void deleteTransaction() {
        progressBar.setVisibility(View.VISIBLE);
        // Disabled while the request runs so a second tap cannot send another delete. It is
        // enabled again only on failure, because success closes the screen.
        deleteButton.setEnabled(false);
        // The repository takes an int id, so the long is narrowed here.
        transactionsRepository.deleteTransaction((int) transactionId, new TransactionsRepository.DeleteCallback() {
            @Override
            public void onTransactionDeleted() {
                // Cleared so that no later screen finds the deleted item.
                MainApplication.currentTransactionItem = null;
                Toast.makeText(RecordXTransactionXActivity.this, "Transaction deleted", Toast.LENGTH_SHORT).show();
                // The list reloads when it resumes, so the deleted row is gone there.
                finish();
            }

            @Override
            public void onDeleteFailed(String error) {
                progressBar.setVisibility(View.GONE);
                deleteButton.setEnabled(true);
                // The Snackbar is attached to the layout root with the id main.
                Snackbar.make(findViewById(R.id.main), error, Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
