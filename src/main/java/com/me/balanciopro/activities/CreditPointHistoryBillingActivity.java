/*
 * Shows the signed-in user's credit-point balance, subscription plan name and a filterable list of
 * credit transactions, and lets the user buy credit-point packs in-app. onCreate wires the views,
 * connects the BillingClient and starts the balance, subscription and transaction fetches. The
 * purchase path runs from product details cached in productDetailsMap, through the buy-more dialog
 * and launchBillingFlow, into onPurchasesUpdated, handlePurchase, backend validation via
 * CreditPointsRepository, consumeAsync, and finally a refresh of balance and history.
 * creditTransactionFetchFilter is shared state: the filter dialog writes it, and every later
 * transaction fetch reads it. UI changes made inside network and billing callbacks are posted with
 * runOnUiThread.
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
 * Registered as the billing client's listener in onCreate, so every purchase result, successful or
 * not, arrives in onPurchasesUpdated rather than as the return value of launchBillingFlow.
 */
public class CreditPointHistoryBillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Used by consumePurchase's error log; the other log calls pass the class name as a literal
     * tag instead.
     */
    private static final String TAG = "CreditPointHistoryBilling";
    RecyclerView rv;
    CreditTransactionAdapter creditTransactionAdapter;
    private ApiUtils apiUtils;
    List<CreditTransactionItem> creditTransactions;
    private SessionManager sessionManager;
    LinearLayout backBtn;
    Button upgradeBtn;
    ImageView notificationBtn, settingsBtn;
    TextView tvBalance, tvSubscriptionPlan;
    /**
     * Current history filter; the filter dialog sets a field to null to mean no constraint on it,
     * and swipe refresh, purchase completion and Apply all refetch with its present values.
     */
    private CreditTransactionFetchFilter creditTransactionFetchFilter;
    SwipeRefreshLayout swipeRefreshLayout;
    Button filterBtn, buyMoreBtn;
    ProgressBar progressBar;
    private BillingClient billingClient;
    /**
     * Product id to details, filled only by queryProducts; stays empty until a product query
     * succeeds, and purchases whose product id is not a key here are not sent for validation.
     */
    private Map<String, ProductDetails> productDetailsMap;
    private CreditPointsRepository creditPointsRepository;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_credit_point_history_column);
        // Helpers are created before anything else because the fetches at the end of onCreate and
        // the click handlers use them.
        sessionManager = new SessionManager(this);
        apiUtils = MainApplication.getApiUtils();
        creditPointsRepository = new CreditPointsRepository(this);
        // Created before the billing connection starts, so the product query callback always has a
        // map to fill.
        productDetailsMap = new HashMap<>();

        rv = findViewById(R.id.rvSingle);
        rv.setLayoutManager(new LinearLayoutManager(this));
        creditTransactions = new ArrayList<>();
        // The adapter starts on an empty list; each fetch result is handed over through updateData
        // rather than by changing this list.
        creditTransactionAdapter = new CreditTransactionAdapter(creditTransactions);
        rv.setAdapter(creditTransactionAdapter);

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

        backBtn.setOnClickListener(v -> finish());

        upgradeBtn.setOnClickListener(v -> startActivity(new Intent(CreditPointHistoryBillingActivity.this, PremiumBenefitsActivity.class)));
        notificationBtn.setOnClickListener(v -> startActivity(new Intent(CreditPointHistoryBillingActivity.this, NotificationActivity.class)));
        settingsBtn.setOnClickListener(v -> startActivity(new Intent(CreditPointHistoryBillingActivity.this, RecordXTransactionXActivity.class)));
        filterBtn.setOnClickListener(v -> showFilterDialog());

        buyMoreBtn.setOnClickListener(v -> showPurchaseOptionsDialog());

        // Must exist before the refresh listener or the initial fetch read it; the first fetch
        // uses whatever the new filter holds.
        creditTransactionFetchFilter = new CreditTransactionFetchFilter();

        // Pull-to-refresh reuses the stored filter, so an applied filter stays in force across
        // refreshes.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            fetchCreditPointTransactions(creditTransactionFetchFilter.getTransactionId(), creditTransactionFetchFilter.getType(), creditTransactionFetchFilter.getStartDate(), creditTransactionFetchFilter.getEndDate());
        });

        // enablePendingPurchases lets the client report purchases that are not yet paid;
        // handlePurchase acts only on the PURCHASED state, so pending ones get no action here.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Connecting is asynchronous; products are queried only after an OK setup, and if setup
        // fails the map stays empty and the buy dialog triggers another query.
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

        // The three requests run independently and each updates only its own views, so their
        // completion order does not matter.
        fetchCreditBalance();
        fetchSubscriptionStatus();
        fetchCreditPointTransactions(creditTransactionFetchFilter.getTransactionId(), creditTransactionFetchFilter.getType(), creditTransactionFetchFilter.getStartDate(), creditTransactionFetchFilter.getEndDate());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            // Releases the billing service connection when the screen is destroyed; the null check
            // covers destruction before onCreate assigned the client.
            billingClient.endConnection();
        }
    }

    /**
     * Asks for all three one-time (INAPP) packs in one call; on an OK result the map is rebuilt
     * from whatever came back, on any other result the earlier contents are kept. If only two ids
     * are returned, the map and later the dialog hold just those two.
     */
    private void queryProducts() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId("credit_point").setProductType(BillingClient.ProductType.INAPP).build());
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId("10_credit_points").setProductType(BillingClient.ProductType.INAPP).build());
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId("100_credit_points").setProductType(BillingClient.ProductType.INAPP).build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                // Cleared before refilling so a repeated query never leaves details for a product
                // the latest result no longer includes.
                productDetailsMap.clear();
                for (ProductDetails productDetails : productDetailsList) {
                    productDetailsMap.put(productDetails.getProductId(), productDetails);
                }
            }
        });
    }

    /**
     * Lists the loaded packs in a dialog and starts the purchase flow for the tapped one.
     */
    private void showPurchaseOptionsDialog() {
        // With nothing cached the dialog is not shown; a new query is started and the user has to
        // tap again once it finishes.
        if (productDetailsMap.isEmpty()) {
            showSnackbar("Products not yet loaded. Please try again in a moment.");
            queryProducts(); // Try to load products again
            return;
        }
        // Fixed order, so the dialog lists the packs as 1, 10, 100 no matter how the HashMap
        // orders its keys.
        List<String> productIds = Arrays.asList("credit_point", "10_credit_points", "100_credit_points");

        List<ProductDetails> availableProducts = new ArrayList<>();
        List<String> productTitles = new ArrayList<>();

        for (String productId : productIds) {
            if (productDetailsMap.containsKey(productId)) {
                ProductDetails productDetails = productDetailsMap.get(productId);
                // Packs without one-time offer details are left out, as are ids the query did not
                // return.
                if (productDetails != null && productDetails.getOneTimePurchaseOfferDetails() != null) {
                    availableProducts.add(productDetails);
                    productTitles.add(productDetails.getTitle());
                }
            }
        }

        if (availableProducts.isEmpty()) {
            showSnackbar("No products available for purchase at the moment.");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Purchase Credit Points");

        // productTitles and availableProducts are filled in step, so position which in the list is
        // the same product in both; if the 10 pack is missing, which = 1 selects the 100 pack.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, productTitles);
        builder.setAdapter(adapter, (dialog, which) -> {
            ProductDetails selectedProduct = availableProducts.get(which);
            launchPurchaseFlow(selectedProduct);
        });

        builder.create().show();
    }

    /**
     * Builds a single-product flow; the outcome is delivered later to onPurchasesUpdated and the
     * BillingResult returned here is not read.
     */
    private void launchPurchaseFlow(ProductDetails productDetails) {
        if (productDetails != null) {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
            billingClient.launchBillingFlow(this, billingFlowParams);
        } else {
            showSnackbar("Unable to process purchase. Please try again later.");
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // A null list with an OK code is not treated as success and falls through to the error
        // branch with the debug message.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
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
     * Only completed purchases move on to validation; pending and other states are left untouched
     * here.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // First, validate with our backend
            validatePurchaseWithBackend(purchase);
        }
    }

    /**
     * Sends the purchase token to the backend, and only after the backend accepts it consumes the
     * purchase; on rejection the purchase stays unconsumed.
     */
    private void validatePurchaseWithBackend(Purchase purchase) {
        if (purchase.getProducts().isEmpty()) {
            showSnackbar("Product details not available. Cannot validate purchase.");
            return;
        }

        // Only the first product id of the purchase is read; it decides both the map check and the
        // credit count.
        String itemName = purchase.getProducts().get(0);
        if (!productDetailsMap.containsKey(itemName)) {
            showSnackbar("Product details not available. Cannot validate purchase.");
            return;
        }

        // Shown only once both checks pass; it is hidden again either in the failure callback
        // below or inside consumePurchase's callback.
        progressBar.setVisibility(View.VISIBLE);

        // Maps the product id to the credit count sent to the backend as itemPrice, for example
        // "10_credit_points" gives 10; an id not listed in the switch keeps the starting value of
        // 1.
        long itemPrice = 1L;
        switch (itemName) {
            case "credit_point":
                itemPrice = 1L;
                break;
            case "10_credit_points":
                itemPrice = 10L;
                break;
            case "100_credit_points":
                itemPrice = 100L;
                break;
        }

        String purchaseToken = purchase.getPurchaseToken();

        creditPointsRepository.validateCreditPurchase(itemPrice, purchaseToken, itemName, new CreditPointsRepository.ValidateCreditPurchaseCallback() {
            @Override
            public void onPurchaseValidated() {
                // Backend validation successful, now consume the purchase
                consumePurchase(purchase);
            }

            @Override
            public void onValidationFailed(String errorMessage) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showSnackbar("Backend validation failed: " + errorMessage);
                });
            }
        });
    }

    /**
     * Consuming the token is what lets the same consumable pack be bought again. On OK the balance
     * and history are refetched, the history with the current filter; otherwise the debug message
     * is logged and the user is told to contact support. The progress bar is hidden in both cases.
     */
    private void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    showSnackbar("Purchase successful and verified!");
                    fetchCreditBalance(); // Refresh balance
                    fetchCreditPointTransactions(creditTransactionFetchFilter.getTransactionId(), creditTransactionFetchFilter.getType(), creditTransactionFetchFilter.getStartDate(), creditTransactionFetchFilter.getEndDate()); // Refresh history
                } else {
                    Log.e(TAG, "Error consuming purchase: " + billingResult.getDebugMessage());
                    showSnackbar("Error finalizing purchase. Please contact support.");
                }
            });
        });
    }

    /**
     * Builds the filter dialog, prefills it from creditTransactionFetchFilter, and on Apply writes
     * the inputs back into the filter and refetches the history.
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

        // Position 0 stands for no type filter and is stored as null; "credit" and "debit" are
        // stored and sent exactly as spelled here.
        String[] types = {"All", "credit", "debit"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        typeAdapter.setDropDownViewResource(R.layout.item_dropdown);
        typeSpinner.setAdapter(typeAdapter);

        if (creditTransactionFetchFilter.getTransactionId() != null) {
            transactionIdInput.setText(String.valueOf(creditTransactionFetchFilter.getTransactionId()));
        }

        if (creditTransactionFetchFilter.getType() != null && !creditTransactionFetchFilter.getType().isEmpty()) {
            // A stored type missing from this array gives -1 and leaves the spinner at its default
            // first entry.
            int typePosition = Arrays.asList(types).indexOf(creditTransactionFetchFilter.getType());
            if (typePosition != -1) {
                typeSpinner.setSelection(typePosition);
            }
        } else {
            typeSpinner.setSelection(0); // Default to "All"
        }

        // Today's date is both the default for the pickers and, in Apply, the marker for a start
        // date the user never set.
        Calendar today = Calendar.getInstance();
        int currentDay = today.get(Calendar.DAY_OF_MONTH);
        int currentMonth = today.get(Calendar.MONTH);
        int currentYear = today.get(Calendar.YEAR);
        // The same pattern is used for parsing and for formatting in Apply, so dates saved by this
        // dialog parse back; a stored string that fails to parse is logged and the picker falls
        // back to today.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        if (creditTransactionFetchFilter.getStartDate() != null && !creditTransactionFetchFilter.getStartDate().isEmpty()) {
            try {
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(sdf.parse(creditTransactionFetchFilter.getStartDate()));
                startDatePicker.updateDate(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
                Log.e("CreditPointHistoryBillingActivity", "Error parsing start date", e);
                startDatePicker.updateDate(currentYear, currentMonth, currentDay);
            }
        } else {
            startDatePicker.updateDate(currentYear, currentMonth, currentDay);
        }

        if (creditTransactionFetchFilter.getEndDate() != null && !creditTransactionFetchFilter.getEndDate().isEmpty()) {
            try {
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(sdf.parse(creditTransactionFetchFilter.getEndDate()));
                endDatePicker.updateDate(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
                Log.e("CreditPointHistoryBillingActivity", "Error parsing end date", e);
                endDatePicker.updateDate(currentYear, currentMonth, currentDay);
            }
        } else {
            endDatePicker.updateDate(currentYear, currentMonth, currentDay);
        }

        cancelButton.setOnClickListener(v -> dialog.dismiss());

        applyButton.setOnClickListener(v -> {
            // Empty, non-numeric or out-of-range text clears the id filter: "42" becomes 42, while
            // "12a" or a value beyond the int range throws NumberFormatException and gives null.
            String transactionIdStr = transactionIdInput.getText().toString();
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
            if (selectedType.equals("All")) {
                creditTransactionFetchFilter.setType(null);
            } else {
                creditTransactionFetchFilter.setType(selectedType);
            }

            int startDay = startDatePicker.getDayOfMonth();
            int startMonth = startDatePicker.getMonth();
            int startYear = startDatePicker.getYear();
            Calendar startCalendar = Calendar.getInstance();
            // The start bound is midnight at the beginning of the chosen day, written with the
            // pattern above.
            startCalendar.set(startYear, startMonth, startDay, 0, 0, 0);
            // If the picker still shows today and no start date was stored, the start stays null,
            // meaning no lower bound; once a start date exists, choosing today stores today at
            // 00:00:00.
            if (startCalendar.get(Calendar.YEAR) == currentYear && startCalendar.get(Calendar.MONTH) == currentMonth && startCalendar.get(Calendar.DAY_OF_MONTH) == currentDay && creditTransactionFetchFilter.getStartDate() == null) {
                creditTransactionFetchFilter.setStartDate(null);
            } else {
                creditTransactionFetchFilter.setStartDate(sdf.format(startCalendar.getTime()));
            }

            int endDay = endDatePicker.getDayOfMonth();
            int endMonth = endDatePicker.getMonth();
            int endYear = endDatePicker.getYear();
            Calendar endCalendar = Calendar.getInstance();
            // The end bound is always written, at 23:59:59 of the chosen day, so the whole day is
            // included; left untouched, it limits the history to the end of today.
            endCalendar.set(endYear, endMonth, endDay, 23, 59, 59);
            creditTransactionFetchFilter.setEndDate(sdf.format(endCalendar.getTime()));

            // Fetches with the updated filter before closing the dialog; the result arrives later
            // through the repository callback.
            fetchCreditPointTransactions(creditTransactionFetchFilter.getTransactionId(), creditTransactionFetchFilter.getType(), creditTransactionFetchFilter.getStartDate(), creditTransactionFetchFilter.getEndDate());
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Builds the URL as the base URL plus the balance endpoint formatted with the user id, reads
     * the integer "balance" field, and shows it; a parse error or an error response leaves the old
     * text and shows a snackbar.
     */
    private void fetchCreditBalance() {
        String endpointUrl = String.format(getString(R.string.credit_point_balance_url), sessionManager.getUserId());
        String url = getString(R.string.api_base_url) + endpointUrl;

        apiUtils.makeGetRequestWithTokenCallback(url, sessionManager.getAccessToken(), response -> {
            if (response instanceof ApiResponse.Success) {
                String responseData = ((ApiResponse.Success) response).getData();
                try {
                    JSONObject jsonResponse = new JSONObject(responseData);
                    int creditBalance = jsonResponse.getInt("balance");
                    runOnUiThread(() -> tvBalance.setText(String.valueOf(creditBalance)));
                } catch (JSONException e) {
                    Log.e("CreditPointHistoryBillingActivity", "Error parsing credit balance", e);
                    showSnackbar("Failed to parse credit balance");
                }
            } else if (response instanceof ApiResponse.Error) {
                Log.e("CreditPointHistoryBillingActivity", "Error fetching credit balance: " + ((ApiResponse.Error) response).getMessage());
                showSnackbar("Failed to fetch credit balance");
            }
            // The callback must return a value, so null is returned after handling the response.
            return null;
        });
    }

    /**
     * Posts a body asking for subscriptions with status "active" and shows the "subscription_name"
     * of the first entry in "data"; an empty array leaves the plan label unchanged.
     */
    private void fetchSubscriptionStatus() {
        String endpointUrl = String.format(getString(R.string.subscription_url), sessionManager.getUserId());
        String url = getString(R.string.api_base_url) + endpointUrl;

        JSONObject body = new JSONObject();
        try {
            // JSONObject.put declares the checked JSONException, so the catch is required even
            // with constant values.
            body.put("subscription_status", "active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), body.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                String responseData = ((ApiResponse.Success) response).getData();
                try {
                    JSONObject jsonResponse = new JSONObject(responseData);
                    JSONArray jsonArray = jsonResponse.getJSONArray("data");
                    if (jsonArray.length() > 0) {
                        JSONObject latestSubscription = jsonArray.getJSONObject(0);
                        String subscriptionPlan = latestSubscription.getString("subscription_name");
                        runOnUiThread(() -> tvSubscriptionPlan.setText(subscriptionPlan));
                    }
                } catch (JSONException e) {
                    Log.e("CreditPointHistoryBillingActivity", "Error parsing subscription data", e);
                    showSnackbar("Failed to parse subscription data");
                }
            } else if (response instanceof ApiResponse.Error) {
                Log.e("CreditPointHistoryBillingActivity", "Error fetching subscription data: " + ((ApiResponse.Error) response).getMessage());
                showSnackbar("Failed to fetch subscription data");
            }
            return null;
        });
    }

    /**
     * Shows the progress bar and stops the swipe indicator at once, so only the progress bar marks
     * loading; both callbacks hide it again, success replaces the adapter contents and failure
     * shows the repository's message.
     */
    private void fetchCreditPointTransactions(Integer transactionId, String type, String startDate, String endDate) {
        progressBar.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);

        creditPointsRepository.fetchCreditPointTransactions(transactionId, type, startDate, endDate, new CreditPointsRepository.FetchCreditTransactionsCallback() {
            @Override
            public void onCreditTransactionsFetched(List<CreditTransactionItem> transactions) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    creditTransactionAdapter.updateData(transactions);
                });
            }

            @Override
            public void onFetchFailed(String errorMessage) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    showSnackbar(errorMessage);
                });
            }
        });
    }

    private void showSnackbar(String message) {
        // Anchored to the activity's root content view, so it works wherever it is called from on
        // this screen.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }
}
