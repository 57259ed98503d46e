/*
 * Hosts the main screen: a bottom navigation bar bound to the navigation host's controller, three
 * header buttons that each open another screen, and a connection banner. The banner is driven by
 * the app-wide network LiveData; each change shows it with matching text and color, then a delayed
 * task on the main-thread handler hides it after 15 seconds. onDestroy clears that handler so no
 * hide runs after the screen is gone.
 */
package com.me.balanciopro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;

public class HomeActivity extends AppCompatActivity {
    private CardView networkStatusBannerContainer;
    private TextView networkStatusBanner;
    /**
     * Bound to the main looper so the delayed hide runs on the UI thread; the observer and
     * onDestroy share it to cancel pending hides.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_home);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        // The cast assumes the view with this id in the layout is a NavHostFragment; its
        // controller owns fragment navigation for the bottom bar.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHostFragment.getNavController();

        // Makes each bottom-bar tap navigate to the destination with the same id and keeps the
        // selected item in step with the current destination.
        NavigationUI.setupWithNavController(bottomNav, navController);

        // Initialize views
        Button upgradeButton = findViewById(R.id.ugrade);
        ImageView notificationsButton = findViewById(R.id.imageView);
        ImageView profileButton = findViewById(R.id.imageView2);

        // Set click listeners
        upgradeButton.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, PremiumBenefitsActivity.class);
            startActivity(intent);
        });

        profileButton.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, ProfileActivity.class);
            startActivity(intent);
        });

        notificationsButton.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, NotificationActivity.class);
            startActivity(intent);
        });

        networkStatusBannerContainer = findViewById(R.id.network_status_banner_container);
        networkStatusBanner = findViewById(R.id.network_status_banner);
        // Observe network changes
        MainApplication.getNetworkUtils().getIsNetworkAvailable().observe(this, isConnected -> {
            // The banner is made visible in both states; only the text and the card color differ.
            if(isConnected){
                networkStatusBanner.setText("Connected");
                networkStatusBannerContainer.setCardBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.primaryVariant));
                networkStatusBannerContainer.setVisibility(View.VISIBLE);
            } else {
                networkStatusBanner.setText("Disconnected");
                networkStatusBannerContainer.setCardBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.danger_dark));
                networkStatusBannerContainer.setVisibility(View.VISIBLE);
            }
            // Post a delayed action to hide the banner after 15 seconds, replacing any earlier one
            handler.removeCallbacksAndMessages(null);
            // Because earlier callbacks are removed just before, only the latest change counts,
            // e.g. a change at 0 s and another at 10 s hides the banner at 25 s, not at 15 s.
            handler.postDelayed(() -> {
                networkStatusBannerContainer.setVisibility(View.GONE);
            }, 15000); // 15000ms = 15 sec
        });
    }

    /** A hide still pending when the screen closes is dropped with it. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
