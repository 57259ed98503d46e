/*
 * Shows the subscription plans screen: it fetches monthly subscriptions from the backend, merges
 * them with the fixed Free and Enterprise tiers into an ordered list of Plan cards, and renders
 * them in a RecyclerView through the nested PlansAdapter. Taps on a card's button come back to the
 * activity through a listener, which asks the user for a payment provider, requests a subscription
 * link from the payment repository and opens it with an ACTION_VIEW intent. While a request is
 * pending, the progress bar is shown; while plans load, the scroll view is also hidden. A
 * main-thread Handler hides the network status banner 15 seconds after each connectivity change.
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.models.PaymentRepository;
import com.me.balanciopro.models.Plan;
import com.me.balanciopro.models.Subscription;
import com.me.balanciopro.models.SubscriptionRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PremiumBenefitsActivity extends AppCompatActivity {

    RecyclerView rvPlans;
    PlansAdapter adapter;
    /**
     * Built in the fetch callback, so it stays null until the first successful fetch.
     */
    List<Plan> plans;
    private ProgressBar progressBar;
    private NestedScrollView scrollView;
    private Button upgradeButton;
    private LinearLayout backBtn;
    private SubscriptionRepository subscriptionRepository;
    private PaymentRepository paymentRepository;
    private static final String TAG = "PremiumBenefits";
    /**
     * Null means no active plan (Free tier). When non-null, the main button is disabled and any
     * card whose id equals this value shows "Subscribed".
     */
    private String activeSubscriptionId = null;

    // Network status banner
    private CardView networkStatusBannerContainer;
    private TextView networkStatusBanner;
    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread. The network observer
     * and onDestroy share it, and both clear all of its pending messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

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
        backBtn.setOnClickListener(view -> finish());

        rvPlans.setLayoutManager(new LinearLayoutManager(this));

        subscriptionRepository = new SubscriptionRepository(this);
        paymentRepository = new PaymentRepository(this);

        fetchSubscriptions();

        // Network status banner views
        networkStatusBannerContainer = findViewById(R.id.network_status_banner_container);
        networkStatusBanner = findViewById(R.id.network_status_banner);

        // Observe network availability
        MainApplication.getNetworkUtils().getIsNetworkAvailable().observe(this, isConnected -> {
            if (isConnected) {
                // Network is available
                networkStatusBanner.setText("Connected");
                // The banner colour is green-ish or red-ish depending on the state, and the banner
                // is made visible in both cases before the hide timer is reset.
                networkStatusBannerContainer.setCardBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.primaryVariant));
                networkStatusBannerContainer.setVisibility(View.VISIBLE);
            } else {
                // Network is unavailable
                networkStatusBanner.setText("Disconnected");
                networkStatusBannerContainer.setCardBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.danger_dark));
                networkStatusBannerContainer.setVisibility(View.VISIBLE);
            }

            // Hide the banner after a delay, replacing any earlier pending hide
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> networkStatusBannerContainer.setVisibility(View.GONE), 15000); // 15 seconds
        });
    }

    /** A hide still pending when the screen closes is dropped with it. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Hides the content and shows the spinner until the repository answers. On success, plans are
     * rebuilt and a fresh adapter replaces any earlier one before the content is shown. On
     * failure, only the spinner is hidden, so the scroll view stays GONE and the screen is left
     * with just the toast.
     */
    private void fetchSubscriptions() {
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        // Fetch monthly plans and update the UI
        subscriptionRepository.findSubscriptions("monthly", new SubscriptionRepository.FetchSubscriptionsCallback() {
            @Override
            public void onSubscriptionsFetched(List<Subscription> subscriptions) {
                plans = buildPlans(subscriptions);
                // Runs before the new adapter is assigned. On the first fetch, adapter is still
                // null, so only the main button changes, and the new adapter receives
                // activeSubscriptionId through its constructor instead.
                updateUiForSubscriptionStatus();

                adapter = new PlansAdapter(PremiumBenefitsActivity.this, plans, plan -> {
                    showPaymentProviderDialog(plan);
                }, activeSubscriptionId);
                rvPlans.setAdapter(adapter);

                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFetchFailed(String error) {
                Log.e(TAG, "Failed to fetch subscriptions: " + error);
                Toast.makeText(PremiumBenefitsActivity.this, "Failed to load subscription plans.", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Syncs the main button and the list with activeSubscriptionId. The adapter needs
     * notifyDataSetChanged because its setter only stores the value and does not rebind the
     * visible cards.
     */
    private void updateUiForSubscriptionStatus() {
        if (activeSubscriptionId != null) {
            // User has an active subscription. Set the main button to "Subscribed" and disable it.
            upgradeButton.setText("Subscribed");
            upgradeButton.setEnabled(false);
        } else {
            // User is on the Free tier. Keep the main button enabled.
            upgradeButton.setText("Upgrade");
            upgradeButton.setEnabled(true);
        }

        // Update the adapter to show the active plan as subscribed and disable its button.
        if (adapter != null) {
            adapter.setActiveSubscriptionId(activeSubscriptionId);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The tapped index `which` selects from providers, and the lowercased display name is the
     * provider key passed on to the repository.
     */
    private void showPaymentProviderDialog(Plan plan) {
        String[] providers = {"Flutterwave","Stripe"};
        new AlertDialog.Builder(this)
                .setTitle("Select Payment Provider")
                .setItems(providers, (dialog, which) -> {
                    String selectedProvider = providers[which].toLowerCase();
                    generatePaymentLink(selectedProvider, plan);
                })
                .show();
    }

    /**
     * Uses plan.backendId, which buildPlans sets only for Pro and Business. Only those two cards
     * reach here, because Free's button is disabled and Enterprise's opens email. The callbacks
     * post to runOnUiThread, so the views are touched on the UI thread whichever thread the
     * repository answers on.
     */
    private void generatePaymentLink(String provider, Plan plan) {
        progressBar.setVisibility(View.VISIBLE);
        paymentRepository.generateSubscriptionLink(provider, plan.backendId, new PaymentRepository.PaymentLinkCallback() {
            @Override
            public void onLinkGenerated(String link) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    // ACTION_VIEW with the returned link lets the system pick the app that opens
                    // the checkout page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(PremiumBenefitsActivity.this, "Error: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Produces a fixed order: Free, then Pro and Business only if the backend returned them, then
     * Enterprise. For example, a backend list holding only "Business" yields three cards: Free,
     * Business, Enterprise. The final constructor argument (0 to 3) is the background type the
     * adapter uses to pick the card drawable.
     */
    private List<Plan> buildPlans(List<Subscription> backendSubscriptions) {
        List<Plan> list = new ArrayList<>();
        Map<String, Subscription> subscriptionMap = new HashMap<>();
        for (Subscription sub : backendSubscriptions) {
            // Keys are lowercased, so "Pro" and "PRO" both match "pro". If two subscriptions share
            // a lowercased name, the later one overwrites the earlier.
            subscriptionMap.put(sub.getName().toLowerCase(), sub);
        }

        list.add(new Plan(
                "free",
                "Free",
                "Get started, record and analyze instantly",
                "🧾",
                "50 credits/mo",
                "$0",
                "Continue using",
                Arrays.asList(
                        "Record transactions manually",
                        "Auto-suggestion (basic AI)",
                        "View ledgers & dashboard",
                        "Generate summary graph",
                        "1 user, local storage only"
                ),
                0
        ));

        // The price is concatenated as returned, so whatever getPrice yields appears between "$"
        // and " / mo".
        Subscription proSub = subscriptionMap.get("pro");
        if (proSub != null) {
            Plan proPlan = new Plan(
                    "pro",
                    "Pro",
                    "Smart accounting for growing businesses",
                    "📊",
                    "200 credits/mo",
                    "$" + proSub.getPrice() + " / mo",
                    "Upgrade to Pro",
                    Arrays.asList(
                            "Everything in Free",
                            "Full AI vector matching (auto categorize)",
                            "Export P&L, Balance Sheet, Cash Flow",
                            "Stock & manufacturing account support",
                            "Custom KPI dashboard",
                            "Cloud sync across devices",
                            "Priority email support"
                    ),
                    1
            );
            // The backend id is what generatePaymentLink sends, separate from the local id "pro"
            // that the adapter compares with activeSubscriptionId.
            proPlan.backendId = proSub.getId();
            list.add(proPlan);
        }

        Subscription businessSub = subscriptionMap.get("business");
        if (businessSub != null) {
            Plan businessPlan = new Plan(
                    "business",
                    "Business",
                    "Collaborate, analyze, and scale",
                    "🏢",
                    "1000 credits/mo",
                    "$" + businessSub.getPrice() + " / mo",
                    "Upgrade to Business",
                    Arrays.asList(
                            "Everything in Pro",
                            "Multi-user collaboration",
                            "Role-based access",
                            "Team dashboard sharing",
                            "PDF invoice and receipt branding",
                            "Custom reports and data exports",
                            "API integration (Zapier, Google Sheets)",
                            "Priority chat support"
                    ),
                    2
            );
            businessPlan.backendId = businessSub.getId();
            list.add(businessPlan);
        }

        // Enterprise has no backend entry. Its CTA text "Contact Sales" is what the adapter
        // matches to send an email instead of starting payment.
        list.add(new Plan(
                "enterprise",
                "Enterprise",
                "Tailored AI accounting for your company",
                "\u2699\ufe0f",
                "Custom allocation",
                "Contact Sales",
                "Contact Sales",
                Arrays.asList(
                        "Everything in Business",
                        "Dedicated AI training (custom vectors)",
                        "Branded dashboard / white label",
                        "API + webhook access",
                        "SLA & on-premise options"
                ),
                3
        ));

        return list;
    }

    // ======= Adapter =======
    static class PlansAdapter extends RecyclerView.Adapter<PlansAdapter.PlanVH> {
        public interface PlanClickListener {
            void onPlanClick(Plan plan);
        }

        private final Context ctx;
        private final List<Plan> data;
        private final PlanClickListener clickListener;
        /**
         * Mutable, unlike the other fields. After setting it, callers must notify the adapter so
         * the bound cards refresh.
         */
        private String activeSubscriptionId;

        public void setActiveSubscriptionId(String activeSubscriptionId) {
            this.activeSubscriptionId = activeSubscriptionId;
        }

        public PlansAdapter(Context ctx, List<Plan> data, PlanClickListener clickListener, String activeSubscriptionId) {
            this.ctx = ctx;
            this.data = data;
            this.clickListener = clickListener;
            this.activeSubscriptionId = activeSubscriptionId;
        }

        @NonNull
        @Override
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

            // Holders are recycled, so the old feature rows must be cleared. Without this, rows
            // from the previously bound plan would pile up under the new ones.
            h.llFeatures.removeAllViews();
            for (String f : p.features) {
                TextView tv = new TextView(ctx);
                tv.setText("•  " + f);
                tv.setTypeface(ResourcesCompat.getFont(ctx, R.font.sora_medium));
                tv.setTextColor(ContextCompat.getColor(ctx, R.color.grey_dark));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // Padding here is in raw pixels, not dp.
                tv.setPadding(0, 6, 0, 6);
                h.llFeatures.addView(tv);
            }

            // Free's drawable is the default, so background type 0, or any value outside 1 to 3,
            // gets the Free background.
            int bgRes = R.drawable.bg_plan_free;
            switch (p.backgroundType) {
                case 1: bgRes = R.drawable.bg_plan_pro; break;
                case 2: bgRes = R.drawable.bg_plan_business; break;
                case 3: bgRes = R.drawable.bg_plan_enterprise; break;
            }
            // The background goes on the card's first child rather than the CardView itself, and
            // is skipped when the card has no children.
            View innerView = h.card.getChildAt(0);
            if (innerView != null) innerView.setBackgroundResource(bgRes);

            // Checks run in order: active plan first, then "Contact Sales", then "Continue using".
            // With a null activeSubscriptionId, equals is false for every plan, so no card is
            // marked.
            if (p.id.equals(activeSubscriptionId)) {
                h.btnAction.setText("Subscribed");
                h.btnAction.setEnabled(false);
                // Clearing the listener matters because a recycled holder may still carry another
                // plan's click handler.
                h.btnAction.setOnClickListener(null);
            } else {
                h.btnAction.setText(p.ctaText);
                if ("Contact Sales".equalsIgnoreCase(p.ctaText)) {
                    h.btnAction.setEnabled(true);
                    h.btnAction.setOnClickListener(v -> {
                        Intent i = new Intent(Intent.ACTION_SENDTO);
                        i.setData(Uri.parse("mailto:sales@vendor.example"));
                        // Catches the case where no installed app handles mailto, showing a toast
                        // instead of crashing.
                        try {
                            ctx.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ctx, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // "Continue using" (the Free card) gets a disabled button with no listener.
                    // Every other CTA forwards the plan to the activity's click listener.
                    boolean isContinueUsing = "Continue using".equalsIgnoreCase(p.ctaText);
                    h.btnAction.setEnabled(!isContinueUsing);
                    if (!isContinueUsing) {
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
         * Caches the card's child views once per holder. The inflated root must be a CardView, or
         * the cast fails.
         */
        static class PlanVH extends RecyclerView.ViewHolder {
            CardView card;
            /**
             * btnAction is typed as TextView, so any view with that id works for the text, enabled
             * and click calls made on it.
             */
            TextView tvIcon, tvTitle, tvTagline, tvCreditsBadge, tvPrice, btnAction;
            LinearLayout llFeatures;

            public PlanVH(@NonNull View itemView) {
                super(itemView);
                card = (CardView) itemView;
                tvIcon = itemView.findViewById(R.id.tvIcon);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvTagline = itemView.findViewById(R.id.tvTagline);
                tvCreditsBadge = itemView.findViewById(R.id.tvCreditsBadge);
                tvPrice = itemView.findViewById(R.id.tvPrice);
                llFeatures = itemView.findViewById(R.id.llFeatures);
                btnAction = itemView.findViewById(R.id.btnAction);
            }
        }
    }
}
