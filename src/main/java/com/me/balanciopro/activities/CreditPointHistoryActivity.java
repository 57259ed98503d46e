/*
 * Shows the signed-in user's credit point balance, the name of their current subscription plan and
 * a filterable list of credit point transactions, and lets them buy more points through a payment
 * link opened outside the app. onCreate binds the views and wires the buttons, then starts three
 * independent network loads. Each load's callback switches back to the UI thread before touching
 * views. One filter object holds a transaction id, a type and start/end date strings: the filter
 * dialog prefills its inputs from it and writes the user's choices back, and both the initial load
 * and swipe-to-refresh fetch with its current values. Buying goes through two chained dialogs,
 * first the amount and then the provider, before the payment repository is asked for a link.
 */
package com.me.balanciopro.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.adapters.CreditTransactionAdapter;
import com.me.balanciopro.models.CreditPointsRepository;
import com.me.balanciopro.models.CreditTransactionFetchFilter;
import com.me.balanciopro.models.CreditTransactionItem;
import com.me.balanciopro.models.PaymentRepository;
import com.me.balanciopro.utils.ApiResponse;
import com.me.balanciopro.utils.ApiUtils;
import com.me.balanciopro.utils.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditPointHistoryActivity extends AppCompatActivity {

    private static final String TAG = "CreditPointHistory";
    private ApiUtils apiUtils;
    private SessionManager sessionManager;
    RecyclerView rv;
    CreditTransactionAdapter creditTransactionAdapter;
    /**
     * Handed to the adapter at creation and empty until the first fetch returns; fetched results
     * reach the adapter through updateData rather than through this field.
     */
    List<CreditTransactionItem> creditTransactions;

    private PaymentRepository paymentRepository;
    LinearLayout backBtn;
    ImageView notificationBtn;
    ImageView settingsBtn;
    Button upgradeBtn;
    Button filterBtn;
    Button buyMoreBtn;
    TextView tvBalance;
    TextView tvSubscriptionPlan;
    ProgressBar progressBar;

    SwipeRefreshLayout swipeRefreshLayout;
    private CreditPointsRepository creditPointsRepository;
    /**
     * Shared, mutable filter read by onCreate, the refresh listener and the filter dialog;
     * whatever the dialog last applied is reused by later refreshes. Fields left null are passed
     * to the repository as null.
     */
    private CreditTransactionFetchFilter creditTransactionFetchFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_credit_point_history_column);

        // Session, API helper and repositories are created before any fetch below, since the fetch
        // methods use them directly.
        sessionManager = new SessionManager(this);
        apiUtils = MainApplication.getApiUtils();
        creditPointsRepository = new CreditPointsRepository(this);
        this.paymentRepository = new PaymentRepository(this);

        rv = findViewById(R.id.rvSingle);
        rv.setLayoutManager(new LinearLayoutManager(this));

        creditTransactions = new ArrayList<>();
        creditTransactionAdapter = new CreditTransactionAdapter(creditTransactions);
        rv.setAdapter(creditTransactionAdapter);

        backBtn = findViewById(R.id.back_btn);
        upgradeBtn = findViewById(R.id.ugrade);
        notificationBtn = findViewById(R.id.notification_btn);
        settingsBtn = findViewById(R.id.settings_btn);
        tvBalance = findViewById(R.id.tvBalance);
        // This view is the one that displays the subscription plan name fetched in
        // fetchSubscriptionStatus.
        tvSubscriptionPlan = findViewById(R.id.textView23);
        filterBtn = findViewById(R.id.filter_btn);
        buyMoreBtn = findViewById(R.id.buy_more); // Initialize the Buy More button
        progressBar = findViewById(R.id.progressBar3);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        backBtn.setOnClickListener(v -> finish());
        upgradeBtn.setOnClickListener(v -> startActivity(new Intent(CreditPointHistoryActivity.this, PremiumBenefitsActivity.class)));
        notificationBtn.setOnClickListener(v -> startActivity(new Intent(CreditPointHistoryActivity.this, NotificationActivity.class)));
        settingsBtn.setOnClickListener(v -> startActivity(new Intent(CreditPointHistoryActivity.this, RecordXTransactionXActivity.class)));
        filterBtn.setOnClickListener(v -> showFilterDialog());
        buyMoreBtn.setOnClickListener(v -> showPurchaseOptionsDialog()); // Set click listener for Buy More button

        // Must be created before the refresh listener can fire and before the initial fetch below,
        // because both read its getters.
        this.creditTransactionFetchFilter = new CreditTransactionFetchFilter();
        // Pull-to-refresh repeats the fetch with the current filter, so an applied filter survives
        // a refresh.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            fetchCreditPointTransactions(creditTransactionFetchFilter.getTransactionId(), creditTransactionFetchFilter.getType(), creditTransactionFetchFilter.getStartDate(), creditTransactionFetchFilter.getEndDate());
        });

        // The three requests are started without waiting on each other, so they may finish in any
        // order; each one updates only its own view.
        fetchCreditBalance();
        fetchSubscriptionStatus();
        fetchCreditPointTransactions(creditTransactionFetchFilter.getTransactionId(), creditTransactionFetchFilter.getType(), creditTransactionFetchFilter.getStartDate(), creditTransactionFetchFilter.getEndDate());
    }

    private void showPurchaseOptionsDialog() {
        final String[] options = {"1 Credit Point", "10 Credit Points", "100 Credit Points"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Purchase Credit Points");
        // Parallel to options, so the tapped row index picks the amount: tapping the second row
        // gives which = 1, which means 10 points.
        final long[] amounts = {1, 10, 100};

        builder.setItems(options, (dialog, which) -> {
            showPaymentProviderDialog(amounts[which]);
        });

        builder.show();
    }

    private void showPaymentProviderDialog(long creditPoints) {
        final String[] providers = {"Flutterwave", "Stripe"};
        new AlertDialog.Builder(this)
                .setTitle("Select Payment Provider")
                .setItems(providers, (dialog, which) -> {
                    // The lower-cased display name is what gets sent as the provider identifier.
                    String selectedProvider = providers[which].toLowerCase();
                    generatePaymentLink(selectedProvider, creditPoints);
                })
                .show();
    }


    private void generatePaymentLink(String provider, long creditPoints) {
        // The spinner stays visible until one of the two callbacks below hides it.
        progressBar.setVisibility(View.VISIBLE);
        paymentRepository.generateCreditLink(provider, creditPoints, new PaymentRepository.PaymentLinkCallback() {
            @Override
            public void onLinkGenerated(String link) {
                // The repository callback may arrive off the main thread, so view changes and the
                // activity start are posted to the UI thread.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    // ACTION_VIEW with the parsed link hands it to whichever installed app handles
                    // that URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(CreditPointHistoryActivity.this, "Error: " + message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }


    private void showFilterDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_filter_credit_transactions);
        // Stretches the dialog to full width while its height wraps its content.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        EditText transactionIdInput = dialog.findViewById(R.id.transaction_id_input);
        Spinner typeSpinner = dialog.findViewById(R.id.type_spinner);
        DatePicker startDatePicker = dialog.findViewById(R.id.start_date_picker);
        DatePicker endDatePicker = dialog.findViewById(R.id.end_date_picker);
        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        Button applyButton = dialog.findViewById(R.id.apply_button);

        // "All" is a display-only choice that becomes a null type on apply; the other two strings
        // are stored and sent as the type exactly as written.
        String[] types = {"All", "credit", "debit"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(R.layout.item_dropdown);
        typeSpinner.setAdapter(adapter);

        // Prefills the inputs from the current filter, so reopening the dialog shows the last
        // applied values.
        if (creditTransactionFetchFilter.getTransactionId() != null) {
            transactionIdInput.setText(String.valueOf(creditTransactionFetchFilter.getTransactionId()));
        }

        if (creditTransactionFetchFilter.getType() == null || creditTransactionFetchFilter.getType().isEmpty()) {
            typeSpinner.setSelection(0);
        } else {
            // The match is exact and case-sensitive. A stored type that is not in the array leaves
            // the spinner at its default first position.
            int index = Arrays.asList(types).indexOf(creditTransactionFetchFilter.getType());
            if (index != -1) {
                typeSpinner.setSelection(index);
            }
        }

        final Calendar today = Calendar.getInstance();
        // The same pattern both parses the stored dates and formats new ones, so the values
        // round-trip. Locale.US keeps the digits ASCII regardless of the device locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // A missing start date, or one that fails to parse, makes the picker show today.
        if (creditTransactionFetchFilter.getStartDate() == null || creditTransactionFetchFilter.getStartDate().isEmpty()) {
            startDatePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        } else {
            try {
                Date date = sdf.parse(creditTransactionFetchFilter.getStartDate());
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar months are zero-based like DatePicker months, so the values pass
                // straight through: March is 2 in both.
                startDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
                startDatePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            }
        }

        if (creditTransactionFetchFilter.getEndDate() == null || creditTransactionFetchFilter.getEndDate().isEmpty()) {
            endDatePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        } else {
            try {
                Date date = sdf.parse(creditTransactionFetchFilter.getEndDate());
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                endDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
                endDatePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            }
        }

        cancelButton.setOnClickListener(v -> dialog.dismiss());

        applyButton.setOnClickListener(v -> {
            String transactionIdStr = transactionIdInput.getText().toString();
            // Empty text clears the id. Text that isn't a valid int, such as "12a" or "3000000000"
            // (above the int range), throws NumberFormatException and also clears it rather than
            // keeping the old value.
            if (!TextUtils.isEmpty(transactionIdStr)) {
                try {
                    creditTransactionFetchFilter.setTransactionId(Integer.parseInt(transactionIdStr));
                } catch (NumberFormatException e) {
                    creditTransactionFetchFilter.setTransactionId(null);
                }
            } else {
                creditTransactionFetchFilter.setTransactionId(null);
            }

            String selectedType = typeSpinner.getSelectedItem().toString();
            // Maps the "All" choice back to no type constraint.
            if (selectedType.equals("All")) {
                creditTransactionFetchFilter.setType(null);
            } else {
                creditTransactionFetchFilter.setType(selectedType);
            }

            int startDay = startDatePicker.getDayOfMonth();
            int startMonth = startDatePicker.getMonth();
            int startYear = startDatePicker.getYear();
            Calendar startCalendar = Calendar.getInstance();
            // Pins the chosen day to midnight so the range starts at that day's first second.
            startCalendar.set(startYear, startMonth, startDay, 0, 0, 0);
            // If the picker is left on today and no start date was set before, the start stays
            // null, so simply opening and applying adds no lower bound. If a start date already
            // existed, choosing today stores today at 00:00:00 instead.
            if (startCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && startCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) && startCalendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
                    && creditTransactionFetchFilter.getStartDate() == null) {
                creditTransactionFetchFilter.setStartDate(null);
            } else {
                creditTransactionFetchFilter.setStartDate(sdf.format(startCalendar.getTime()));
            }

            int endDay = endDatePicker.getDayOfMonth();
            int endMonth = endDatePicker.getMonth();
            int endYear = endDatePicker.getYear();
            Calendar endCalendar = Calendar.getInstance();
            // The end date is always stored, even when untouched, at 23:59:59 of the chosen day,
            // so that whole day falls inside the range.
            endCalendar.set(endYear, endMonth, endDay, 23, 59, 59);
            creditTransactionFetchFilter.setEndDate(sdf.format(endCalendar.getTime()));
            // The filter is fully updated before the fetch reads it, and the dialog closes only
            // after the request has started.
            fetchCreditPointTransactions(creditTransactionFetchFilter.getTransactionId(), creditTransactionFetchFilter.getType(), creditTransactionFetchFilter.getStartDate(), creditTransactionFetchFilter.getEndDate());
            dialog.dismiss();
        });

        dialog.show();
    }


    private void fetchCreditBalance() {
        // The resource string is a format pattern that takes the user id; the result is appended
        // to the base URL below.
        String url = String.format(getString(R.string.credit_point_balance_url), sessionManager.getUserId());
        String baseUrl = getString(R.string.api_base_url);
        String token = sessionManager.getAccessToken();

        apiUtils.makeGetRequestWithTokenCallback(baseUrl + url, token, result -> {
            if (result instanceof ApiResponse.Success) {
                String jsonString = ((ApiResponse.Success) result).getData();
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // getInt throws if "balance" is missing or not numeric; the catch only logs,
                    // so the displayed balance keeps its previous text.
                    int balance = jsonObject.getInt("balance");
                    runOnUiThread(() -> tvBalance.setText(String.valueOf(balance)));
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing credit balance", e);
                }
            } else if (result instanceof ApiResponse.Error) {
                // Request failures are only logged; the user sees no message, and the balance view
                // is left as it was.
                Log.e(TAG, "Error fetching credit balance: " + ((ApiResponse.Error) result).getMessage());
            }
            // The callback type requires a return value, and nothing uses it here, so null is
            // returned.
            return null;
        });
    }

    private void fetchSubscriptionStatus() {
        String url = String.format(getString(R.string.subscription_url), sessionManager.getUserId());
        String baseUrl = getString(R.string.api_base_url);
        String token = sessionManager.getAccessToken();
        JSONObject data = new JSONObject();
        try {
            // The request body is {"subscription_status":"active"}. put declares JSONException,
            // which is why the call is wrapped.
            data.put("subscription_status", "active");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        apiUtils.makePostRequestWithTokenCallback(baseUrl + url, token, data.toString(), result -> {
            if (result instanceof ApiResponse.Success) {
                String jsonString = ((ApiResponse.Success) result).getData();
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONArray subscriptionData = jsonObject.getJSONArray("data");
                    // Only the first entry's name is shown. An empty array leaves the plan text
                    // unchanged, and a missing "data" key is caught and logged below.
                    if (subscriptionData.length() > 0) {
                        String subscriptionName = subscriptionData.getJSONObject(0).getString("subscription_name");
                        runOnUiThread(() -> tvSubscriptionPlan.setText(subscriptionName));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing subscription data", e);
                }
            } else if (result instanceof ApiResponse.Error) {
                Log.e(TAG, "Error fetching subscription data: " + ((ApiResponse.Error) result).getMessage());
            }
            return null;
        });
    }

    private void fetchCreditPointTransactions(Integer transactionId, String type, String startDate, String endDate) {
        progressBar.setVisibility(View.VISIBLE);
        // Clears any swipe spinner at once, so the progress bar is the only loading indicator
        // while the request runs.
        swipeRefreshLayout.setRefreshing(false);
        creditPointsRepository.fetchCreditPointTransactions(transactionId, type, startDate, endDate, new CreditPointsRepository.FetchCreditTransactionsCallback() {
            @Override
            public void onCreditTransactionsFetched(List<CreditTransactionItem> transactions) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    // The fetched list replaces what the adapter shows, whether the fetch came
                    // from onCreate, a refresh or the filter dialog.
                    creditTransactionAdapter.updateData(transactions);
                });
            }

            @Override
            public void onFetchFailed(String errorMsg) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    // On failure the current list stays on screen and the repository's message is
                    // shown.
                    showSnackbar(errorMsg);
                });
            }
        });
    }

    private void showSnackbar(String message) {
        // android.R.id.content is the root of the activity's content, so the snackbar can attach
        // whatever the layout contains.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }
}
