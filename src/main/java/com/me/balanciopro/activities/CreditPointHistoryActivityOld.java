/*
 * Shows the signed-in user's credit point balance, current subscription plan name and a filterable
 * list of credit transactions, and sells consumable credit packs through Google Play Billing.
 * onCreate wires the views, starts the billing connection and fires three independent server
 * loads; a successful billing setup fills productDetailsMap, which the buy dialog and purchase
 * validation both read. A purchase runs from onPurchasesUpdated through handlePurchase to backend
 * validation in the repository, then to Play consumption, then to a reload of the balance and the
 * list. One shared filter object holds the last applied criteria and is reused by swipe refresh,
 * post-purchase reload and the filter dialog's prefill. View updates coming from async callbacks
 * are posted with runOnUiThread.
 */
package com.me.balanciopro.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.snackbar.Snackbar;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.adapters.CreditTransactionAdapter;
import com.me.balanciopro.models.CreditPointsRepository;
import com.me.balanciopro.models.CreditTransactionFetchFilter;
import com.me.balanciopro.models.CreditTransactionItem;
import com.me.balanciopro.utils.ApiResponse;
import com.me.balanciopro.utils.ApiUtils;
import com.me.balanciopro.utils.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener because the BillingClient built in onCreate registers this
 * activity as its listener, so every purchase result launched here arrives in onPurchasesUpdated.
 */
public class CreditPointHistoryActivityOld extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Only the consume-failure log uses this tag; the other log calls in this class pass their own
     * literal tag.
     */
    private static final String TAG = "CreditPointHistory";

    RecyclerView rv;
    /**
     * Backing list given to the adapter at construction; fetched results reach the screen through
     * the adapter's updateData rather than by changes made to this list here.
     */
    List<CreditTransactionItem> creditTransactions;
    CreditTransactionAdapter creditTransactionAdapter;
    LinearLayout backBtn;
    Button upgradeBtn;
    ImageView notificationBtn, settingsBtn;
    TextView tvBalance, tvSubscriptionPlan;
    Button filterBtn;
    Button buyMoreBtn;
    ProgressBar progressBar;

    private BillingClient billingClient;
    /**
     * Product ID to ProductDetails, filled only by queryProducts; while it is empty the buy dialog
     * refuses to open, and a purchase whose product ID is missing here is not sent for validation.
     */
    private Map<String, ProductDetails> productDetailsMap;
    private SessionManager sessionManager;
    private ApiUtils apiUtils;
    private CreditPointsRepository creditPointsRepository;
    /**
     * Last applied filter criteria, read through its getters at each reload so swipe refresh,
     * post-purchase reload and the dialog prefill all see the same values.
     */
    private CreditTransactionFetchFilter creditTransactionFetchFilter;

    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_credit_point_history_column);

        sessionManager = new SessionManager(this);
        apiUtils = MainApplication.getApiUtils();
        creditPointsRepository = new CreditPointsRepository(this);
        // Must exist before startConnection below, since the setup callback can call
        // queryProducts, which clears and fills this map.
        productDetailsMap = new HashMap<>();

        // Initialize RecyclerView
        rv = findViewById(R.id.rvSingle);
        rv.setLayoutManager(new LinearLayoutManager(this));
        creditTransactions = new ArrayList<>();
        creditTransactionAdapter = new CreditTransactionAdapter(creditTransactions);
        rv.setAdapter(creditTransactionAdapter);

        // Initialize UI components
        backBtn = findViewById(R.id.back_btn);
        upgradeBtn = findViewById(R.id.ugrade);
        notificationBtn = findViewById(R.id.notification_btn);
        settingsBtn = findViewById(R.id.settings_btn);
        tvBalance = findViewById(R.id.tvBalance);
        tvSubscriptionPlan = findViewById(R.id.textView23);
        filterBtn = findViewById(R.id.filter_btn);
        buyMoreBtn = findViewById(R.id.buy_more);
        progressBar = findViewById(R.id.progressBar3);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        // Set click listeners
        backBtn.setOnClickListener(v -> finish());

        upgradeBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, PremiumBenefitsActivity.class);
            startActivity(intent);
        });

        notificationBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, NotificationActivity.class);
            startActivity(intent);
        });

        settingsBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, RecordXTransactionXActivity.class);
            startActivity(intent);
        });

        filterBtn.setOnClickListener(v -> showFilterDialog());

        buyMoreBtn.setOnClickListener(v -> showPurchaseOptionsDialog());

        // Created before the refresh listener and the first fetch use it; the listener reads the
        // getters when a refresh happens, so it picks up whatever the filter dialog applied later.
        creditTransactionFetchFilter = new CreditTransactionFetchFilter();

        swipeRefreshLayout.setOnRefreshListener(() ->
                fetchCreditPointTransactions(
                        creditTransactionFetchFilter.getTransactionId(),
                        creditTransactionFetchFilter.getType(),
                        creditTransactionFetchFilter.getStartDate(),
                        creditTransactionFetchFilter.getEndDate()));

        // Initialize BillingClient
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous; products are queried only when setup returns OK, and the
        // disconnect callback does nothing, so there is no reconnect and the map keeps whatever it
        // last held.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // The three loads are independent requests with their own callbacks, so their order here
        // does not matter and they may finish in any order.
        fetchCreditBalance();
        fetchSubscriptionStatus();
        fetchCreditPointTransactions(
                creditTransactionFetchFilter.getTransactionId(),
                creditTransactionFetchFilter.getType(),
                creditTransactionFetchFilter.getStartDate(),
                creditTransactionFetchFilter.getEndDate());
    }

    /**
     * Ends the billing connection so the service binding does not outlive the activity; the null
     * check covers a destroy before the client was built.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Asks Play for the three one-time products; only an OK result with a non-null list replaces
     * the map, so a failed query keeps the previous contents (empty on first run).
     */
    private void queryProducts() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("credit_point")
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("10_credit_points")
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("100_credit_points")
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                            productDetailsList != null) {
                        // Cleared before refilling so that a product Play no longer returns is
                        // dropped instead of lingering from an earlier query.
                        productDetailsMap.clear();
                        for (ProductDetails productDetails : productDetailsList) {
                            productDetailsMap.put(productDetails.getProductId(), productDetails);
                        }
                    }
                });
    }

    /**
     * Builds the pick-a-pack dialog from the loaded details; an empty map triggers a reload and a
     * message, and the user has to tap again once the query finishes.
     */
    private void showPurchaseOptionsDialog() {
        // Check if product details are loaded
        if (productDetailsMap.isEmpty()) {
            showSnackbar("Products not yet loaded. Please try again in a moment.");
            queryProducts(); // Try to reload products
            return;
        }

        // Create dialog with product options
        List<String> productIds = Arrays.asList("credit_point", "10_credit_points", "100_credit_points");
        List<String> productNames = new ArrayList<>();
        List<ProductDetails> productDetailsList = new ArrayList<>();

        // Collect only products that are available
        for (String productId : productIds) {
            if (productDetailsMap.containsKey(productId)) {
                ProductDetails details = productDetailsMap.get(productId);
                // A product without one-time offer details is skipped, so it neither appears in
                // the dialog nor shifts the indexes.
                if (details != null && details.getOneTimePurchaseOfferDetails() != null) {
                    productDetailsList.add(details);
                    productNames.add(details.getTitle());
                }
            }
        }

        if (productDetailsList.isEmpty()) {
            showSnackbar("No products available for purchase at the moment.");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Purchase Credit Points");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, productNames);

        // The which index is the tapped row and matches productDetailsList because both lists were
        // filled in the same loop.
        builder.setAdapter(adapter, (dialog, which) -> {
            ProductDetails selectedProduct = productDetailsList.get(which);
            launchPurchaseFlow(selectedProduct);
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the Play purchase screen for a single product; its outcome is not returned here but
     * delivered later to onPurchasesUpdated.
     */
    private void launchPurchaseFlow(ProductDetails productDetails) {
        if (productDetails != null) {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build());

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            billingClient.launchBillingFlow(this, billingFlowParams);
        } else {
            showSnackbar("Unable to process purchase. Please try again later.");
        }
    }

    /**
     * An OK result with a list handles each purchase; user cancel shows a short message; any other
     * code, or OK with a null list, falls to the error branch and shows Play's debug message.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            showSnackbar("Purchase Canceled");
        } else {
            showSnackbar("Error: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Only PURCHASED goes on to validation; PENDING or any other state is ignored, so such a
     * purchase is neither credited nor consumed here.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Validate purchase with backend first
            validatePurchaseWithBackend(purchase);
        }
    }

    /**
     * Sends the purchase token and a credit amount to the backend and consumes the purchase only
     * after the backend accepts it, so a rejected purchase stays unconsumed on Play.
     */
    private void validatePurchaseWithBackend(Purchase purchase) {
        // Check if we have product details for this purchase
        if (purchase.getProducts().isEmpty()) {
            showSnackbar("Product details not available. Cannot validate purchase.");
            return;
        }

        // Only the first product ID of the purchase decides the amount and is sent to the backend.
        String productId = purchase.getProducts().get(0);

        // Make sure we have details for this product
        if (!productDetailsMap.containsKey(productId)) {
            showSnackbar("Product details not available. Cannot validate purchase.");
            return;
        }

        // Hidden again only by the failure callback below or by the consume listener, which
        // together cover both outcomes of validation.
        progressBar.setVisibility(View.VISIBLE);

        // Extract credit amount from product ID
        long creditAmount;
        // The amount comes from the product ID. Example: "10_credit_points" gives 10,
        // "100_credit_points" gives 100, and "credit_point" or any other ID gives 1.
        switch (productId) {
            case "10_credit_points":
                creditAmount = 10;
                break;
            case "100_credit_points":
                creditAmount = 100;
                break;
            case "credit_point":
            default:
                creditAmount = 1;
                break;
        }

        String purchaseToken = purchase.getPurchaseToken();

        creditPointsRepository.validateCreditPurchase(
                creditAmount,
                purchaseToken,
                productId,
                new CreditPointsRepository.ValidateCreditPurchaseCallback() {
                    @Override
                    public void onPurchaseValidated() {
                        // Backend validation successful, now consume the purchase
                        consumePurchase(purchase);
                    }

                    @Override
                    public void onValidationFailed(String errorMessage) {
                        // The callback may not run on the UI thread, so the progress bar and
                        // snackbar updates are posted to it.
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            showSnackbar("Backend validation failed: " + errorMessage);
                        });
                    }
                });
    }

    // Consume the purchase on Google Play
    private void consumePurchase(Purchase purchase) {
        // Consuming a one-time product lets the same pack be bought again; it is keyed only by the
        // purchase token.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Runs after Play answers; on OK it reloads the balance and the list with the current
        // filter so the new credits show, otherwise it logs and tells the user to contact support.
        ConsumeResponseListener listener = (billingResult, outToken) -> {
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    showSnackbar("Purchase successful and verified!");
                    fetchCreditBalance();
                    fetchCreditPointTransactions(creditTransactionFetchFilter.getTransactionId(),
                            creditTransactionFetchFilter.getType(), creditTransactionFetchFilter.getStartDate(),
                            creditTransactionFetchFilter.getEndDate());
                } else {
                    Log.e(TAG, "Error consuming purchase: " + billingResult.getDebugMessage());
                    showSnackbar("Error finalizing purchase. Please contact support.");
                }
            });
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Opens a dialog prefilled from the current filter and, on Apply, writes the chosen values
     * back into that filter and reloads the list.
     */
    private void showFilterDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_filter_credit_transactions);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        EditText transactionIdInput = dialog.findViewById(R.id.transaction_id_input);
        Spinner typeSpinner = dialog.findViewById(R.id.type_spinner);
        DatePicker startDatePicker = dialog.findViewById(R.id.start_date_picker);
        DatePicker endDatePicker = dialog.findViewById(R.id.end_date_picker);
        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        Button applyButton = dialog.findViewById(R.id.apply_button);

        // Order matters: the stored type is looked up by position in this array, and "All" is
        // turned into a null type on Apply.
        String[] typeOptions = {"All", "credit", "debit"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, typeOptions);
        adapter.setDropDownViewResource(R.layout.item_dropdown);
        typeSpinner.setAdapter(adapter);

        // A null ID leaves the field empty, which on Apply sets the ID back to null.
        if (creditTransactionFetchFilter.getTransactionId() != null) {
            transactionIdInput.setText(String.valueOf(creditTransactionFetchFilter.getTransactionId()));
        }

        if (creditTransactionFetchFilter.getType() != null && !creditTransactionFetchFilter.getType().isEmpty()) {
            // A stored type that is not one of the three options gives -1 and leaves the spinner
            // at its default first item.
            int typePosition = Arrays.asList(typeOptions).indexOf(creditTransactionFetchFilter.getType());
            if (typePosition != -1) {
                typeSpinner.setSelection(typePosition);
            }
        } else {
            typeSpinner.setSelection(0); // Default to "All"
        }

        // Captured when the dialog opens; it is both the picker default and the "today" that Apply
        // compares the start date with.
        Calendar calendar = Calendar.getInstance();
        // The same pattern parses stored dates and formats new ones, so filter strings written on
        // Apply parse back here the next time the dialog opens.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // Only year, month and day of the stored start are shown; a missing or unparseable value
        // makes the picker show today.
        if (creditTransactionFetchFilter.getStartDate() != null && !creditTransactionFetchFilter.getStartDate().isEmpty()) {
            try {
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(dateFormat.parse(creditTransactionFetchFilter.getStartDate()));
                startDatePicker.updateDate(
                        startCal.get(Calendar.YEAR),
                        startCal.get(Calendar.MONTH),
                        startCal.get(Calendar.DAY_OF_MONTH)
                );
            } catch (ParseException e) {
                Log.e("CreditPointHistoryActivity", "Error parsing start date", e);
                startDatePicker.updateDate(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
            }
        } else {
            startDatePicker.updateDate(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
        }

        // Same handling as the start date: the stored end date fills the picker, and a missing or
        // unparseable one falls back to today.
        if (creditTransactionFetchFilter.getEndDate() != null && !creditTransactionFetchFilter.getEndDate().isEmpty()) {
            try {
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(dateFormat.parse(creditTransactionFetchFilter.getEndDate()));
                endDatePicker.updateDate(
                        endCal.get(Calendar.YEAR),
                        endCal.get(Calendar.MONTH),
                        endCal.get(Calendar.DAY_OF_MONTH)
                );
            } catch (ParseException e) {
                Log.e("CreditPointHistoryActivity", "Error parsing end date", e);
                endDatePicker.updateDate(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
            }
        } else {
            endDatePicker.updateDate(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
        }

        cancelButton.setOnClickListener(v -> dialog.dismiss());

        // Rebuilds every filter field from the dialog widgets, so nothing left over from an
        // earlier filter survives unless it was prefilled into the widgets.
        applyButton.setOnClickListener(v -> {
            String idStr = transactionIdInput.getText().toString();
            // An empty field or text Integer.parseInt rejects clears the ID filter. Example: "12a"
            // or "99999999999" (above int range) both become null.
            if (!TextUtils.isEmpty(idStr)) {
                try {
                    creditTransactionFetchFilter.setTransactionId(Integer.parseInt(idStr));
                } catch (NumberFormatException e) {
                    creditTransactionFetchFilter.setTransactionId(null);
                }
            } else {
                creditTransactionFetchFilter.setTransactionId(null);
            }

            String selectedType = typeSpinner.getSelectedItem().toString();
            if (selectedType.equals("All")) {
                creditTransactionFetchFilter.setType(null);
            } else {
                creditTransactionFetchFilter.setType(selectedType);
            }

            int startDay = startDatePicker.getDayOfMonth();
            int startMonth = startDatePicker.getMonth();
            int startYear = startDatePicker.getYear();
            Calendar selectedStartDate = Calendar.getInstance();
            // Start bound is set to midnight of the picked day.
            selectedStartDate.set(startYear, startMonth, startDay, 0, 0, 0);

            // If the picker still shows today and no start date was set before, the start stays
            // null, so applying without touching the picker adds no lower bound; once a start date
            // exists, picking today stores today.
            if (selectedStartDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                    selectedStartDate.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                    selectedStartDate.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) &&
                    creditTransactionFetchFilter.getStartDate() == null) {
                creditTransactionFetchFilter.setStartDate(null);
            } else {
                creditTransactionFetchFilter.setStartDate(dateFormat.format(selectedStartDate.getTime()));
            }

            int endDay = endDatePicker.getDayOfMonth();
            int endMonth = endDatePicker.getMonth();
            int endYear = endDatePicker.getYear();
            Calendar selectedEndDate = Calendar.getInstance();
            // The end bound is always set, to 23:59:59 of the picked day; applying with an
            // untouched end picker therefore limits results to today at 23:59:59.
            selectedEndDate.set(endYear, endMonth, endDay, 23, 59, 59);
            creditTransactionFetchFilter.setEndDate(dateFormat.format(selectedEndDate.getTime()));

            fetchCreditPointTransactions(
                    creditTransactionFetchFilter.getTransactionId(),
                    creditTransactionFetchFilter.getType(),
                    creditTransactionFetchFilter.getStartDate(),
                    creditTransactionFetchFilter.getEndDate()
            );

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Builds the URL from the base URL plus a format string filled with the user ID, GETs it with
     * the access token and shows the integer "balance" field.
     */
    private void fetchCreditBalance() {
        String urlPath = String.format(
                getString(R.string.credit_point_balance_url),
                sessionManager.getUserId()
        );
        String url = getString(R.string.api_base_url) + urlPath;

        apiUtils.makeGetRequestWithTokenCallback(url, sessionManager.getAccessToken(), response -> {
            if (response instanceof ApiResponse.Success) {
                try {
                    JSONObject jsonObject = new JSONObject(((ApiResponse.Success) response).getData());
                    int balance = jsonObject.getInt("balance");
                    runOnUiThread(() -> tvBalance.setText(String.valueOf(balance)));
                } catch (JSONException e) {
                    Log.e("CreditPointHistoryActivity", "Error parsing credit balance", e);
                    showSnackbar("Failed to parse credit balance");
                }
            } else if (response instanceof ApiResponse.Error) {
                Log.e("CreditPointHistoryActivity", "Error fetching credit balance: " +
                        ((ApiResponse.Error) response).getMessage());
                showSnackbar("Failed to fetch credit balance");
            }
            // The callback type requires a return value; null is returned on every branch.
            return null;
        });
    }

    /**
     * POSTs a body asking for active subscriptions and shows the "subscription_name" of the first
     * element of "data"; an empty array leaves the plan text unchanged.
     */
    private void fetchSubscriptionStatus() {
        String urlPath = String.format(
                getString(R.string.subscription_url),
                sessionManager.getUserId()
        );
        String url = getString(R.string.api_base_url) + urlPath;

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("subscription_status", "active");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(),
                requestBody.toString(), response -> {
                    if (response instanceof ApiResponse.Success) {
                        try {
                            JSONObject jsonObject = new JSONObject(((ApiResponse.Success) response).getData());
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            // Only the first subscription is shown; any later elements are
                            // ignored.
                            if (dataArray.length() > 0) {
                                JSONObject subscription = dataArray.getJSONObject(0);
                                String subscriptionName = subscription.getString("subscription_name");
                                runOnUiThread(() -> tvSubscriptionPlan.setText(subscriptionName));
                            }
                        } catch (JSONException e) {
                            Log.e("CreditPointHistoryActivity", "Error parsing subscription data", e);
                            showSnackbar("Failed to parse subscription data");
                        }
                    } else if (response instanceof ApiResponse.Error) {
                        Log.e("CreditPointHistoryActivity", "Error fetching subscription data: " +
                                ((ApiResponse.Error) response).getMessage());
                        showSnackbar("Failed to fetch subscription data");
                    }
                    return null;
                });
    }

    /**
     * Passes the filter values straight to the repository; both callbacks hide the progress bar
     * and stop the swipe indicator, so no loading state is left showing after success or failure.
     */
    private void fetchCreditPointTransactions(Integer transactionId, String type, String startDate, String endDate) {
        progressBar.setVisibility(View.VISIBLE);
        // The swipe indicator is turned off right away, so during a reload only the progress bar
        // shows loading.
        swipeRefreshLayout.setRefreshing(false);

        creditPointsRepository.fetchCreditPointTransactions(
                transactionId,
                type,
                startDate,
                endDate,
                new CreditPointsRepository.FetchCreditTransactionsCallback() {
                    @Override
                    public void onCreditTransactionsFetched(List<CreditTransactionItem> transactions) {
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            swipeRefreshLayout.setRefreshing(false);
                            // The fetched list replaces the rows shown, including when the fetch
                            // returns no transactions.
                            creditTransactionAdapter.updateData(transactions);
                        });
                    }

                    @Override
                    public void onFetchFailed(String error) {
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            swipeRefreshLayout.setRefreshing(false);
                            showSnackbar(error);
                        });
                    }
                });
    }

    /**
     * Anchored to the activity's root content view, so it can be called from any method here
     * without a specific anchor view.
     */
    private void showSnackbar(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }
}
