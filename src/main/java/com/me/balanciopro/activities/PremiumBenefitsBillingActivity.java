/*
 * Shows the subscription plans screen and runs Google Play subscription purchases for it. onCreate
 * connects the billing client. When setup succeeds, queryProducts fills productDetailsMap and
 * checkActiveSubscriptions records any owned subscription, then fetchSubscriptions loads plans
 * from the repository and attaches PlansAdapter. Tapping a paid plan calls launchPurchaseFlow,
 * which picks an offer and opens the Play purchase sheet. The result returns through
 * onPurchasesUpdated to handlePurchase, which updates activeSubscriptionId, refreshes the button
 * and rows, and reports the purchase to the backend. A connectivity LiveData drives a banner that
 * hides itself after a delay.
 */
package com.me.balanciopro.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.models.Plan;
import com.me.balanciopro.models.Subscription;
import com.me.balanciopro.models.SubscriptionRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementing PurchasesUpdatedListener lets the billing client built in onCreate deliver every
 * purchase result, success or failure, to onPurchasesUpdated.
 */
public class PremiumBenefitsBillingActivity extends AppCompatActivity implements
        PurchasesUpdatedListener {
    private static final String TAG = "PremiumBenefitsBilling";

    RecyclerView rvPlans;
    private Button upgradeButton;
    private LinearLayout backBtn;
    /**
     * Assigned only in fetchSubscriptions, so it stays null until the repository answers;
     * handlePurchase searches it to find the backend id of a bought plan.
     */
    List<Plan> plans;
    /**
     * Null until the first successful fetch; updateUiForSubscriptionStatus checks for null before
     * touching it.
     */
    PlansAdapter adapter;
    private NestedScrollView scrollView;
    private ProgressBar progressBar;

    private BillingClient billingClient;
    /**
     * Keyed by Play product id, filled by queryProducts and read by launchPurchaseFlow with
     * Plan.id, so a plan can only be bought when its id equals a product id. Until the product
     * query returns, the map is empty and a tap shows "Product not found".
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Null means no subscription is known. Otherwise it holds the first product id of a purchased
     * subscription, set by checkActiveSubscriptions or handlePurchase, and it drives both the top
     * button and the matching plan row.
     */
    private String activeSubscriptionId = null;

    private SubscriptionRepository subscriptionRepository;
    /**
     * Bound to the main looper, so the delayed banner hide runs on the UI thread; onDestroy clears
     * anything still queued.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private CardView networkStatusBannerContainer;
    private TextView networkStatusBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_premium_benefits);

        rvPlans = findViewById(R.id.rvPlans);
        progressBar = findViewById(R.id.progressBar);
        scrollView = findViewById(R.id.scroll);
        upgradeButton = findViewById(R.id.ugrade);
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> finish());

        rvPlans.setLayoutManager(new LinearLayoutManager(this));

        subscriptionRepository = new SubscriptionRepository(this);

        // ✅ Initialize BillingClient with listener to receive purchase updates
        billingClient = BillingClient.newBuilder(this)
                .setListener(this) // Connects this activity to listen for purchases
                .enablePendingPurchases()
                .build();

        // Both queries start only when setup returns OK. fetchSubscriptions is reached only
        // through checkActiveSubscriptions, so the plan list loads only after a successful setup.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                    checkActiveSubscriptions();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // init network status banner container and text
        networkStatusBannerContainer = findViewById(R.id.network_status_banner_container);
        networkStatusBanner = findViewById(R.id.network_status_banner);

        // Observing with this activity as lifecycle owner means callbacks arrive only while it is
        // started, and the observer is removed on destroy. LiveData also replays its current
        // value, so the banner can appear as soon as the screen opens.
        MainApplication.getNetworkUtils().getIsNetworkAvailable().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isConnected) {
                if (isConnected) {
                    networkStatusBanner.setText("Connected");
                    // Both branches make the banner visible; only the text and card colour differ.
                    networkStatusBannerContainer.setCardBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.primaryVariant));
                    networkStatusBannerContainer.setVisibility(View.VISIBLE);
                } else {
                    networkStatusBanner.setText("Disconnected");
                    networkStatusBannerContainer.setCardBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.danger_dark));
                    networkStatusBannerContainer.setVisibility(View.VISIBLE);
                }

                // Every change shows the banner and schedules a hide 15000 ms later, replacing the
                // hide queued by an earlier change, so the banner follows the latest change.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> networkStatusBannerContainer.setVisibility(View.GONE), 15000);
            }
        });
    }

    /**
     * Asks Play for owned subscriptions. The first purchase in PURCHASED state with at least one
     * product sets activeSubscriptionId to its first product id. Pending purchases are skipped,
     * and when nothing qualifies the field keeps its previous value.
     */
    private void checkActiveSubscriptions() {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.getProducts().isEmpty()) {
                        activeSubscriptionId = purchase.getProducts().get(0); // Assume one active sub
                        break;
                    }
                }
            }
            // Runs whatever the result code, so plans still load when the purchase query fails.
            // runOnUiThread moves the view work to the main thread, whichever thread the listener
            // ran on.
            runOnUiThread(this::fetchSubscriptions);
        });
    }

    /**
     * Ending the connection ties the billing client to this activity's lifetime. Purchase
     * callbacks stop once it is destroyed. A pending banner hide is dropped too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);

        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * OK with a non-null list handles each purchase. USER_CANCELED shows a short toast. Any other
     * code, and also OK with a null list, falls to the error toast that carries the debug message.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, "Purchase Canceled", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Error: " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts only on purchases in PURCHASED state; any other state is ignored without feedback. It
     * shows the new state first, then finds the Plan whose id matches the product and sends its
     * backendId, the string "completed" and the purchase token to the repository. If no plan
     * matches, the backend is not told.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Toast.makeText(this, "Purchase successful!", Toast.LENGTH_SHORT).show();

            if (!purchase.getProducts().isEmpty()) {
                activeSubscriptionId = purchase.getProducts().get(0); // e.g., "pro"
            }
            updateUiForSubscriptionStatus();

            String purchasedProductId = purchase.getProducts().get(0); // e.g., "pro" or "business"

            Plan purchasedPlan = null;
            // Linear search; the first plan whose id equals the product id wins.
            for (Plan plan : plans) {
                if (plan.id.equals(purchasedProductId)) {
                    purchasedPlan = plan; break;
                }
            }

            if (purchasedPlan != null) {
                // The callbacks only log. The button and rows already read "Subscribed" before the
                // backend replies, and a failed notice does not undo that.
                subscriptionRepository.subscribe(purchasedPlan.backendId, "completed", purchase.getPurchaseToken(), new SubscriptionRepository.SubscribeCallback() {
                    @Override
                    public void onSubscriptionActivated() {
                        Log.d(TAG, "Backend notified of subscription activation.");
                    }

                    @Override
                    public void onActivationFailed(String errorMessage) {
                        Log.e(TAG, "Failed to notify backend of subscription activation: " + errorMessage);
                    }
                });
            }
        }
    }

    /**
     * Hides the content and shows the spinner while the repository loads "monthly" subscriptions.
     * On success, a new adapter is built on every call with the current active id. On failure, the
     * spinner hides but the scroll view stays hidden, leaving only the toast.
     */
    private void fetchSubscriptions() {
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        subscriptionRepository.findSubscriptions("monthly", new SubscriptionRepository.FetchSubscriptionsCallback() {
            @Override
            public void onSubscriptionsFetched(List<Subscription> subscriptions) {
                plans = buildPlans(subscriptions);
                // On the first fetch, adapter is still null here, so this call only sets the top
                // button; the new adapter gets the active id through its constructor just below.
                updateUiForSubscriptionStatus();

                adapter = new PlansAdapter(PremiumBenefitsBillingActivity.this, plans, PremiumBenefitsBillingActivity.this::launchPurchaseFlow, activeSubscriptionId);
                rvPlans.setAdapter(adapter);
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFetchFailed(String errorMessage) {
                Log.e(TAG, "Failed to fetch subscriptions: " + errorMessage);
                Toast.makeText(PremiumBenefitsBillingActivity.this, "Failed to load subscription plans.", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The top button reads "Subscribed" and is disabled while any subscription is known; otherwise
     * it offers "Upgrade". Every row is rebound because any card's button can change with the
     * active id.
     */
    private void updateUiForSubscriptionStatus() {
        if (activeSubscriptionId != null) {
            upgradeButton.setText("Subscribed");
            upgradeButton.setEnabled(false);
        } else {
            upgradeButton.setText("Upgrade");
            upgradeButton.setEnabled(true);
        }

        if (adapter != null) {
            adapter.setActiveSubscriptionId(activeSubscriptionId);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests details for the two fixed subscription ids "pro" and "business". Results overwrite
     * map entries by product id. A non-OK result or a null list leaves the map as it was, with no
     * message.
     */
    private void queryProducts() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("pro")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("business")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                        for (ProductDetails productDetails : productDetailsList) {
                            productDetailsMap.put(productDetails.getProductId(), productDetails);
                        }
                    }
                }
        );
    }

    /**
     * Missing product details or an empty offer list end in a toast. A single offer opens the
     * purchase sheet directly, and several offers open a chooser first.
     */
    void launchPurchaseFlow(Plan plan) {
        ProductDetails productDetails = productDetailsMap.get(plan.id);
        if (productDetails == null) {
            Toast.makeText(this, "Product not found", Toast.LENGTH_SHORT).show();
            return;
        }

        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            Toast.makeText(this, "No offers found for this subscription.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (offers.size() == 1) {
            // Only one offer, launch directly
            launchBillingFlowWithOffer(productDetails, offers.get(0));
        } else {
            // Show chooser dialog
            showOfferSelectionDialog(productDetails, offers);
        }
    }

    /**
     * Play subscriptions are bought through one offer, so the offer token is set beside the
     * product details. The returned BillingResult is not checked; the outcome arrives later in
     * onPurchasesUpdated.
     */
    private void launchBillingFlowWithOffer(ProductDetails productDetails,
                                            ProductDetails.SubscriptionOfferDetails offer) {
        String offerToken = offer.getOfferToken();

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build()
                );

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Each offer is labelled from its first pricing phase as price, " / ", readable period, then
     * the offer id in brackets when present. For example, a phase "$4.99" with period "P1M" gives
     * "$4.99 / Month". Offers without pricing phases get no label, and when none are labelled, a
     * toast replaces the dialog.
     */
    private void showOfferSelectionDialog(ProductDetails productDetails,
                                          List<ProductDetails.SubscriptionOfferDetails> offers) {
        List<String> options = new ArrayList<>();
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (offer.getPricingPhases() != null && !offer.getPricingPhases().getPricingPhaseList().isEmpty()) {
                ProductDetails.PricingPhase phase =
                        offer.getPricingPhases().getPricingPhaseList().get(0);

                String period = formatBillingPeriod(phase.getBillingPeriod());

                StringBuilder sb = new StringBuilder()
                        .append(phase.getFormattedPrice())
                        .append(" / ")
                        .append(period);

                if (offer.getOfferId() != null) {
                    sb.append(" (").append(offer.getOfferId()).append(")");
                }

                options.add(sb.toString());
            }
        }

        if (options.isEmpty()) {
            Toast.makeText(this, "No valid offers found.", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Choose a subscription plan")
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    ProductDetails.SubscriptionOfferDetails selectedOffer = offers.get(which);
                    launchBillingFlowWithOffer(productDetails, selectedOffer);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Maps the ISO 8601 periods P1W, P1M, P3M, P6M and P1Y to words. Any other value is returned
     * unchanged, so "P2W" shows as "P2W", and null becomes an empty string.
     */
    private String formatBillingPeriod(String period) {
        if (period == null) return "";
        return switch (period) {
            case "P1W" -> "Week";
            case "P1M" -> "Month";
            case "P3M" -> "3 Months";
            case "P6M" -> "6 Months";
            case "P1Y" -> "Year";
            default -> period;
        };
    }

    // === Helpers ===

    private List<Plan> buildPlans(List<Subscription> subscriptions) {
        // Free always comes first and Enterprise always comes last. Pro and Business appear only
        // when the repository returned a subscription with that name, matched ignoring case. Names
        // "Pro" and "BUSINESS" give four plans; only "pro" gives Free, Pro, Enterprise.
        List<Plan> result = new ArrayList<>();

        // A helper map to quickly find subscriptions by name
        Map<String, Subscription> subscriptionMap = new HashMap<>();
        for (Subscription sub : subscriptions) {
            // Lower-casing the key makes lookups case-insensitive; when two subscriptions share a
            // name, the later one replaces the earlier.
            subscriptionMap.put(sub.getName().toLowerCase(), sub);
        }

        // Free plan (always static)
        result.add(new Plan(
                "free", "Free", "Get started, record and analyze instantly", "🧾",
                "50 credits/mo", "$0", "Continue using",
                Arrays.asList(
                        "Record transactions manually", "Auto-suggestion (basic AI)",
                        "View ledgers & dashboard", "Generate summary graph",
                        "1 user, local storage only"
                ), 0
        ));

        // Pro plan (from API if exists)
        Subscription pro = subscriptionMap.get("pro");
        if (pro != null) {
            Plan proPlan = new Plan(
                    "pro", "Pro", "Smart accounting for growing businesses", "📊",
                    "200 credits/mo", "$" + pro.getPrice() + " / mo", "Upgrade to Pro",
                    Arrays.asList(
                            "Everything in Free", "Full AI vector matching (auto categorize)",
                            "Export P&L, Balance Sheet, Cash Flow",
                            "Stock & manufacturing account support",
                            "Custom KPI dashboard", "Cloud sync across devices",
                            "Priority email support"
                    ), 1
            );

            // handlePurchase sends this id to the backend; Free and Enterprise never get one.
            proPlan.backendId = pro.getId(); // store backend id for later subscribe()
            result.add(proPlan);
        }

        // Business plan (from API if exists)
        Subscription business = subscriptionMap.get("business");
        if (business != null) {
            Plan businessPlan = new Plan(
                    "business", "Business", "Collaborate, analyze, and scale", "🏢",
                    "1000 credits/mo", "$" + business.getPrice() + " / mo", "Upgrade to Business",
                    Arrays.asList(
                            "Everything in Pro", "Multi-user collaboration", "Role-based access",
                            "Team dashboard sharing", "PDF invoice and receipt branding",
                            "Custom reports and data exports", "API integration (Zapier, Google Sheets)",
                            "Priority chat support"
                    ), 2
            );

            businessPlan.backendId = business.getId();
            result.add(businessPlan);
        }

        // Enterprise plan (always static, contact sales)
        result.add(new Plan(
                "enterprise", "Enterprise", "Tailored AI accounting for your company", "⚙️",
                "Custom allocation", "Contact Sales", "Contact Sales",
                Arrays.asList(
                        "Everything in Business", "Dedicated AI training (custom vectors)",
                        "Branded dashboard / white label", "API + webhook access",
                        "SLA & on-premise options"
                ), 3
        ));

        return result;
    }

    // === Adapter (RecyclerView) ===
    static class PlansAdapter extends RecyclerView.Adapter<PlansAdapter.PlanVH> {
        private final Context ctx;
        private final List<Plan> data;

        /**
         * Only stores the id; the caller must notify the adapter so bound rows redraw, as
         * updateUiForSubscriptionStatus does.
         */
        public void setActiveSubscriptionId(String activeSubscriptionId) {
            this.activeSubscriptionId = activeSubscriptionId;
        }

        private final PlanClickListener clickListener;
        private String activeSubscriptionId;

        public interface PlanClickListener { void onPlanClick(Plan plan); }

        public PlansAdapter(Context ctx, List<Plan> data, PlanClickListener clickListener, String activeSubscriptionId) {
            this.ctx = ctx;
            this.data = data;
            this.clickListener = clickListener;
            this.activeSubscriptionId = activeSubscriptionId;
        }

        @NonNull @Override
        public PlanVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ctx).inflate(R.layout.item_plan_card, parent, false);
            return new PlanVH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PlanVH h, int pos) {
            Plan p = data.get(pos);
            h.tvTitle.setText(p.title);
            h.tvTagline.setText(p.tagline);
            h.tvIcon.setText(p.iconEmoji);
            h.tvCreditsBadge.setText(p.creditsText);
            h.tvPrice.setText(p.priceText);

            // Holders are recycled, so the old feature rows are cleared first; without this,
            // features from earlier plans would pile up in the card.
            h.llFeatures.removeAllViews();
            for (String f : p.features) {
                TextView tv = new TextView(ctx);
                tv.setText("•  " + f);
                tv.setTypeface(ResourcesCompat.getFont(ctx, R.font.sora_medium));
                tv.setTextColor(ContextCompat.getColor(ctx, R.color.grey_dark));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // These padding values are raw pixels, not dp.
                tv.setPadding(0, 6, 0, 6);
                h.llFeatures.addView(tv);
            }

            // Background drawable based on type
            int bgRes;
            // Types 1 to 3 map to the Pro, Business and Enterprise drawables; 0 and any other
            // value fall back to the Free drawable.
            switch (p.backgroundType) {
                case 1: bgRes = R.drawable.bg_plan_pro; break;
                case 2: bgRes = R.drawable.bg_plan_business; break;
                case 3: bgRes = R.drawable.bg_plan_enterprise; break;
                default: bgRes = R.drawable.bg_plan_free;
            }

            // The background goes on the card's first child, not on the card itself. If the card
            // has no child, the background is not set.
            View innerView = h.card.getChildAt(0);
            if (innerView != null) {
                innerView.setBackgroundResource(bgRes);
            }

            // Button state and action per plan
            if (p.id.equals(activeSubscriptionId)) {
                h.btnAction.setText("Subscribed");
                h.btnAction.setEnabled(false);
                h.btnAction.setOnClickListener(null);
            } else {
                h.btnAction.setText(p.ctaText);
                if ("Contact Sales".equalsIgnoreCase(p.ctaText)) {
                    h.btnAction.setEnabled(true);
                    h.btnAction.setOnClickListener(v -> {
                        // ACTION_SENDTO with a mailto URI is handled only by email apps. When none
                        // is installed, startActivity throws ActivityNotFoundException, which is
                        // caught and shown as a toast.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:sales@vendor.example"));
                        try {
                            ctx.startActivity(emailIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ctx, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    boolean isFree = "Continue using".equalsIgnoreCase(p.ctaText);
                    h.btnAction.setEnabled(!isFree);
                    if (!isFree) {
                        h.btnAction.setOnClickListener(v -> clickListener.onPlanClick(p));
                    } else {
                        h.btnAction.setOnClickListener(null);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * The root view is cast to CardView, so item_plan_card must have a CardView root or the
         * cast throws when a holder is created.
         */
        static class PlanVH extends RecyclerView.ViewHolder {
            CardView card;
            TextView tvIcon, tvTitle, tvTagline, tvCreditsBadge, tvPrice, btnAction;
            LinearLayout llFeatures;
            public PlanVH(@NonNull View v) {
                super(v);
                card = (CardView) v;
                tvIcon = v.findViewById(R.id.tvIcon);
                tvTitle = v.findViewById(R.id.tvTitle);
                tvTagline = v.findViewById(R.id.tvTagline);
                tvCreditsBadge = v.findViewById(R.id.tvCreditsBadge);
                tvPrice = v.findViewById(R.id.tvPrice);
                llFeatures = v.findViewById(R.id.llFeatures);
                btnAction = v.findViewById(R.id.btnAction);
            }
        }
    }
}
