/*
 * Shows a paged list of accounts of one kind for the current record, chosen by the "account_code"
 * intent extra, and lets the user filter it by date range, page and page size. onCreate wires the
 * views and navigation, builds one AccountFetchFilter for the current record's id and makes a
 * first fetch. The filter dialog reads that same filter object to prefill its fields, writes the
 * user's choices back into it and refetches with replacement. fetchAccountList picks a repository
 * method by account code; its callback toggles the empty view, creates or updates the adapter and
 * refreshes the page and total labels. Tapping a row stores the chosen account in
 * MainApplication.currentDoubleColumnEntity and opens a triple- or double-column screen, while a
 * network observer shows a status banner that a main-thread Handler later hides.
 */
package com.me.balanciopro.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.adapters.AccountsListAdapter;
import com.me.balanciopro.models.AccountFetchFilter;
import com.me.balanciopro.models.AccountListItem;
import com.me.balanciopro.models.AccountsRepository;
import com.me.balanciopro.models.TransactionEntity;
import com.me.balanciopro.models.TransactionPagination;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AccountsListActivity extends AppCompatActivity {
    private LinearLayout filterButton;
    private TextView title,pageTextView,totalTextView;
    private LinearLayout backButton;
    private Button upgradeButton;
    private ImageView notificationButton, settingsButton, emptyFolderView;
    private RecyclerView recycler;
    private AccountsListAdapter adapter;
    private ProgressBar progressBar;
    private CardView networkStatusBannerContainer;
    /**
     * Bound to the main looper so delayed banner hides run on the UI thread; the observer and
     * onDestroy share this one instance, so clearing it drops every pending hide.
     */
    private Handler handler=new Handler(Looper.getMainLooper());
    private TextView networkStatusBanner;
    /**
     * Lives as long as the activity, so values applied in the filter dialog persist and prefill
     * the dialog the next time it opens.
     */
    private AccountFetchFilter accountFetchFilter;
    /**
     * Decides which repository fetch runs and which detail screen a row opens; it is also shown as
     * the title and forwarded to the detail screen.
     */
    private String accountCode;
    private AccountsRepository accountsRepository;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_accounts_list);
        accountsRepository=new AccountsRepository(this);
        accountCode = getIntent().getStringExtra("account_code");
        title = findViewById(R.id.textView25);
        backButton = findViewById(R.id.back_btn);
        upgradeButton = findViewById(R.id.ugrade);
        notificationButton = findViewById(R.id.imageView);
        settingsButton = findViewById(R.id.imageView2);
        recycler=findViewById(R.id.recycler_account_list);
        pageTextView=findViewById(R.id.page_of);
        totalTextView=findViewById(R.id.limit);
        filterButton=findViewById(R.id.filter);
        progressBar = findViewById(R.id.progressBar);
        emptyFolderView = findViewById(R.id.empty_folder_view);
        ((TextView)findViewById(R.id.textView11)).setText(MainApplication.currentRecordItem.getRecordName());
        title.setText(accountCode);
        backButton.setOnClickListener(v->finish());
        upgradeButton.setOnClickListener(v -> startActivity(new Intent(this,PremiumBenefitsActivity.class)));
        settingsButton.setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        notificationButton.setOnClickListener(v -> startActivity(new Intent(this,NotificationActivity.class)));
        filterButton.setOnClickListener(v->showFilterDialog());

        recycler.setLayoutManager(new LinearLayoutManager(AccountsListActivity.this,LinearLayoutManager.VERTICAL,false));
        recycler.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recycler.addItemDecoration(itemDecoration);

        // Starts with only the record id; dates, page and per-page stay unset until the filter
        // dialog is applied.
        accountFetchFilter=new AccountFetchFilter(MainApplication.currentRecordItem.getId());

        // Passes false (append), but the adapter is still null here, so the first non-empty result
        // creates the adapter instead of appending.
        fetchAccountList(false);


        networkStatusBannerContainer= findViewById(R.id.network_status_banner_container);
        networkStatusBanner= findViewById(R.id.network_status_banner);
        //Network availability banner configuration
        MainApplication.getNetworkUtils().getIsNetworkAvailable().observe(this, isAvailable -> {
            if(isAvailable){
                networkStatusBanner.setText("Connected");
                networkStatusBannerContainer.setCardBackgroundColor(ContextCompat.getColor(getBaseContext(),R.color.primaryVariant));
                networkStatusBannerContainer.setVisibility(View.VISIBLE);
            }else{
                networkStatusBanner.setText("Disconnected");
                networkStatusBannerContainer.setCardBackgroundColor(ContextCompat.getColor(getBaseContext(),R.color.danger_dark));
                networkStatusBannerContainer.setVisibility(View.VISIBLE);
            }

            // Each network change queues its own hide after 15 seconds, in place of any earlier
            // queued hide, so every banner stays its full 15 seconds.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(()-> networkStatusBannerContainer.setVisibility(View.GONE),15000);


        });
    }

    @Override
    protected void onDestroy() {
        // A pending banner hide must not outlive the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Shows the progress bar and asks the repository for one page of accounts; shouldReplace true
     * swaps the adapter's items for the new page, false appends them after the existing rows.
     */
    private void fetchAccountList(boolean shouldReplace) {
        progressBar.setVisibility(View.VISIBLE);

        AccountsRepository.FetchCallback callback = new AccountsRepository.FetchCallback() {
            @Override
            public void onAccountsFetched(List<AccountListItem> accounts, TransactionPagination pagination) {
                progressBar.setVisibility(View.GONE);

                // An empty result hides the list but leaves the adapter's items as they were; the
                // pagination labels below are still updated.
                if (accounts.isEmpty()) {
                    emptyFolderView.setVisibility(View.VISIBLE);
                    recycler.setVisibility(View.GONE);
                } else {
                    emptyFolderView.setVisibility(View.GONE);
                    recycler.setVisibility(View.VISIBLE);

                    // The adapter is created lazily on the first non-empty result, so
                    // shouldReplace only matters on later calls.
                    if (adapter == null) {
                        adapter = new AccountsListAdapter(AccountsListActivity.this, accounts, accountListItem -> {
                            Intent intent;

                            // An exact match, trailing space included, with the same string used
                            // to choose the fetch below; every other account code opens the
                            // double-column screen.
                            if(accountCode.equals("Stock Valuation (FIFO) Accounts ")){
                                intent = new Intent(getApplicationContext(), TripleColumnActivity.class);
                            }else{
                                intent = new Intent(getApplicationContext(), DoubleColumnActivity.class);
                            }

                            // The selected account reaches the detail screen through this shared
                            // static field, not through intent extras; each tap replaces it with a
                            // fresh entity holding that row's fields.
                            MainApplication.currentDoubleColumnEntity = new TransactionEntity();
                            MainApplication.currentDoubleColumnEntity.setId(accountListItem.getId());
                            MainApplication.currentDoubleColumnEntity.setTransaction_entity_name(accountListItem.getTransactionEntityName());
                            MainApplication.currentDoubleColumnEntity.setTransaction_entity_description(accountListItem.getTransactionEntityDescription());
                            MainApplication.currentDoubleColumnEntity.setTransaction_entity_category(accountListItem.getTransactionEntityCategory());
                            MainApplication.currentDoubleColumnEntity.setTransaction_entity_type(accountListItem.getTransactionEntityType());
                            MainApplication.currentDoubleColumnEntity.setTransaction_entity_past_tense(accountListItem.getTransactionEntityPastTense());
                            intent.putExtra("account_code", accountCode);

                            startActivity(intent);
                        });
                        recycler.setAdapter(adapter);
                    } else {
                        if (shouldReplace) {
                            adapter.setItems(accounts);
                        } else {
                            adapter.addItems(accounts);
                        }
                    }
                }

                // For example, current page 2 and last page 5 give "Page 2 of 5".
                pageTextView.setText(String.format("Page %d of %d",
                        pagination.getCurrentPage(), pagination.getLastPage()));
                totalTextView.setText(String.format("Total %d",
                        pagination.getTotal()));
            }

            @Override
            public void onFetchFailed(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                showErrorSnackbar(errorMessage);
            }
        };

        // Only these three codes start a fetch; with any other code no callback arrives, so the
        // progress bar shown above stays visible.
        if (accountCode.equals("Ledger Accounts")) {
            accountsRepository.fetchLedgerAccounts(accountFetchFilter, callback);
        } else if (accountCode.equals("Stock Valuation (FIFO) Accounts ")) {
            accountsRepository.fetchStockValuationAccounts(accountFetchFilter, callback);
        } else if (accountCode.equals("Trading Accounts")) {
            accountsRepository.fetchTradingAccounts(accountFetchFilter, callback);
        }
    }

    /**
     * Builds a fresh dialog on every open, prefilled from accountFetchFilter; only Apply writes
     * back into the filter and refetches, while Cancel leaves it unchanged.
     */
    private void showFilterDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_filter_accounts);
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Initialize dialog views
        DatePicker startDatePicker = dialog.findViewById(R.id.start_date_picker);
        DatePicker endDatePicker = dialog.findViewById(R.id.end_date_picker);
        EditText pageInput = dialog.findViewById(R.id.page_input);
        EditText limitInput = dialog.findViewById(R.id.limit_input);
        ImageButton pageDecreaseBtn = dialog.findViewById(R.id.page_decrease_button);
        ImageButton pageIncreaseBtn = dialog.findViewById(R.id.page_increase_button);
        ImageButton limitDecreaseBtn = dialog.findViewById(R.id.limit_decrease_button);
        ImageButton limitIncreaseBtn = dialog.findViewById(R.id.limit_increase_button);
        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        Button applyButton = dialog.findViewById(R.id.apply_button);

        // Set current filter values if they exist
        if (accountFetchFilter.getStartDate() != null) {
            // Stored dates are in the "yyyy-MM-dd HH:mm:ss" form written by Apply; splitting on
            // the space, then on hyphens, yields year, month and day, and the month is reduced by
            // one because DatePicker months are zero-based.
            String[] dateParts = accountFetchFilter.getStartDate().split(" ")[0].split("-");
            startDatePicker.updateDate(
                    Integer.parseInt(dateParts[0]),
                    Integer.parseInt(dateParts[1]) - 1,
                    Integer.parseInt(dateParts[2]));
        }else {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 0);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DATE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            startDatePicker.updateDate(
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DATE));
        }

        if (accountFetchFilter.getEndDate() != null) {
            String[] dateParts = accountFetchFilter.getEndDate().split(" ")[0].split("-");
            endDatePicker.updateDate(
                    Integer.parseInt(dateParts[0]),
                    Integer.parseInt(dateParts[1]) - 1,
                    Integer.parseInt(dateParts[2]));
        }else {
            // With no end date the picker shows today's date; the time fields set here are not
            // read by the picker, since Apply appends 23:59:59 itself.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);

            endDatePicker.updateDate(
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DATE));
        }

        // Page and per-page are only prefilled when set; otherwise the inputs keep whatever the
        // layout provides.
        if (accountFetchFilter.getPage() != null) {
            pageInput.setText(String.valueOf(accountFetchFilter.getPage()));
        }
        if (accountFetchFilter.getPerPage() != null) {
            limitInput.setText(String.valueOf(accountFetchFilter.getPerPage()));
        }

        // Set up number field controls
        setupNumberFieldControls(pageInput, pageDecreaseBtn, pageIncreaseBtn);
        setupNumberFieldControls(limitInput, limitDecreaseBtn, limitIncreaseBtn);

        // Set up button actions
        cancelButton.setOnClickListener(v -> dialog.dismiss());

        applyButton.setOnClickListener(v -> {
            // Format dates and set in filter object
            String startDate = String.format(Locale.US, "%d-%02d-%02d 00:00:00",
                    startDatePicker.getYear(),
                    startDatePicker.getMonth() + 1,
                    startDatePicker.getDayOfMonth());

            String endDate = String.format(Locale.US, "%d-%02d-%02d 23:59:59",
                    endDatePicker.getYear(),
                    endDatePicker.getMonth() + 1,
                    endDatePicker.getDayOfMonth());

            accountFetchFilter.setStartDate(startDate);
            accountFetchFilter.setEndDate(endDate);

            // Set page and limit if they're valid numbers
            try {
                // Empty or non-numeric text clears the page to null rather than keeping the
                // previous value; the same holds for per-page below.
                accountFetchFilter.setPage(Integer.parseInt(pageInput.getText().toString()));
            } catch (NumberFormatException e) {
                accountFetchFilter.setPage(null);
            }

            try {
                accountFetchFilter.setPerPage(Integer.parseInt(limitInput.getText().toString()));
            } catch (NumberFormatException e) {
                accountFetchFilter.setPerPage(null);
            }

            // Fetch accounts with new filter
            fetchAccountList(true);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Wires minus and plus buttons to an integer text field. Minus stops at 1 and plus has no
     * upper bound; any text that does not parse resets the field to "1" for either button, e.g.
     * "3" minus gives "2", "1" minus stays "1", "abc" gives "1".
     */
    private void setupNumberFieldControls(EditText input, ImageButton decreaseBtn, ImageButton increaseBtn) {
        decreaseBtn.setOnClickListener(v -> {
            try {
                int value = Integer.parseInt(input.getText().toString());
                if (value > 1) {
                    input.setText(String.valueOf(value - 1));
                }
            } catch (NumberFormatException e) {
                input.setText("1");
            }
        });

        increaseBtn.setOnClickListener(v -> {
            try {
                int value = Integer.parseInt(input.getText().toString());
                input.setText(String.valueOf(value + 1));
            } catch (NumberFormatException e) {
                input.setText("1");
            }
        });
    }

    private void showErrorSnackbar(String message) {
        // Anchored to the root view with id main and shown for the long duration.
        Snackbar.make(findViewById(R.id.main), message, Snackbar.LENGTH_LONG).show();
    }
}
