package com.me.balanciopro;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.me.balanciopro.models.RecordItem;
import com.me.balanciopro.models.TransactionEntity;
import com.me.balanciopro.models.TransactionItem;
import com.me.balanciopro.utils.ApiUtils;
import com.me.balanciopro.utils.NetworkUtils;

/**
 * Owns the app-wide ApiUtils and NetworkUtils, tracks the resumed activity, and holds the
 * selection that screens hand to each other through static fields.
 */
public class MainApplication extends Application {
    /**
     * Set in onCreate, which runs before any activity, so the getters return null only before
     * that.
     */
    private static ApiUtils apiUtils;
    private static NetworkUtils networkUtils;

    // Set before the screen that reads it is started.
    public static RecordItem currentRecordItem;
    // The account opened from the accounts list; null until one is chosen.
    public static TransactionEntity currentDoubleColumnEntity;
    /**
     * RecordXTransactionXActivity checks this item's id before showing it and clears it after a
     * delete.
     */
    public static TransactionItem currentTransactionItem;

    // Read from OkHttp threads by ApiUtils.
    private volatile Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        apiUtils = new ApiUtils(this);
        networkUtils = new NetworkUtils(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                // Clears only when the paused activity is still the stored one, so an activity
                // resumed later is never wiped by an earlier one's pause.
                if (currentActivity == activity) currentActivity = null;
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(@NonNull Activity activity) { }

            @Override
            public void onActivityStopped(@NonNull Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) { }
        });
    }

    public static ApiUtils getApiUtils() {
        return apiUtils;
    }

    public static NetworkUtils getNetworkUtils() {
        return networkUtils;
    }

    /**
     * The activity currently resumed, or null when none is.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Trims whitespace, then removes suffix from the end if present: "Trading Accounts " with "s"
     * gives "Trading Account".
     */
    public static String trimEs(String text, String suffix) {
        String trimmed = text.trim();
        // The suffix is removed once, not repeatedly: "Accountss" with "s" gives "Accounts".
        if (trimmed.endsWith(suffix)) {
            return trimmed.substring(0, trimmed.length() - suffix.length());
        }
        return trimmed;
    }

    public static String capitalizeFirstLetter(String text) {
        // An empty text would make substring(0, 1) throw.
        if (text.isEmpty()) return text;
        // Only the first character changes, in the default locale: "credit card" gives "Credit
        // card".
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
