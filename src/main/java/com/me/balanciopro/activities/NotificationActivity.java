/*
 * Lists the signed-in user's notifications from the server, lets the user refresh by swiping and
 * mark items as read, and shows a connection banner like the home screen. Every server call checks
 * connectivity first, then the stored session; fetchNotifications issues a GET, parses the body as
 * a JSON array and installs a fresh adapter. The adapter reports mark-as-read taps back through
 * onMarkAsRead, which sends a PUT and, on success, refetches the whole list. An empty-state image
 * replaces the list whenever the adapter holds no items.
 */
package com.me.balanciopro.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.adapters.NotificationAdapter;
import com.me.balanciopro.utils.ApiResponse;
import com.me.balanciopro.utils.ApiUtils;
import com.me.balanciopro.utils.SessionManager;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity passes itself to each new NotificationAdapter, so row actions arrive at
 * onMarkAsRead.
 */
public class NotificationActivity extends AppCompatActivity implements NotificationAdapter.OnMarkAsReadListener{

    private RecyclerView notificationsRecyclerView;
    private ProgressBar progressBar;
    private NotificationAdapter adapter;
    private ApiUtils apiUtils;
    private SessionManager sessionManager;
    private SwipeRefreshLayout swipe;
    /**
     * Replaced by a newly parsed array on each successful fetch; a failed parse leaves the
     * previous array and adapter in place.
     */
    private JSONArray notifications;
    private LinearLayout backButton;
    private ImageView emptyFolderView;
    private CardView networkStatusBannerContainer;
    private TextView networkStatusBanner;
    /**
     * Main-looper handler shared by the banner observer and onDestroy so pending hides can be
     * cancelled.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_notification);

        notificationsRecyclerView = findViewById(R.id.notificationsRecyclerView);
        progressBar = findViewById(R.id.progressBar);
        swipe = findViewById(R.id.swipeRefreshLayout);
        backButton = findViewById(R.id.back_btn);
        emptyFolderView = findViewById(R.id.empty_folder_view);

        sessionManager = new SessionManager(this);
        apiUtils = MainApplication.getApiUtils();

        // Setup RecyclerView
        notificationsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        backButton.setOnClickListener(v -> finish());

        swipe.setOnRefreshListener(() -> {
            fetchNotifications();
            // The swipe spinner is cleared as soon as fetchNotifications returns; any wait for the
            // response is shown by progressBar instead.
            swipe.setRefreshing(false);
        });

        // Fetch notifications
        fetchNotifications();

        networkStatusBannerContainer = findViewById(R.id.network_status_banner_container);
        networkStatusBanner = findViewById(R.id.network_status_banner);
        // Observe network changes
        MainApplication.getNetworkUtils().getIsNetworkAvailable().observe(this, isConnected -> {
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

    /**
     * Stops with a snackbar when offline, and silently when there is no token or the user id is
     * the -1 value meaning no stored user.
     */
    private void fetchNotifications() {
        if(!isInternetAvailable(this)){
            showSnackbar("No internet connection. Please check your network.");
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        String token = sessionManager.getAccessToken();
        int user_id = sessionManager.getUserId();
        if (token == null || user_id == -1) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        // The user id is formatted into the notifications URL template from resources and appended
        // to the base API URL.
        String url = getString(R.string.api_base_url) + String.format(getString(R.string.notifications_all_url), user_id);
        apiUtils.makeGetRequestWithTokenCallback(url, token, response -> {
            progressBar.setVisibility(View.GONE);
            if (response instanceof ApiResponse.Success) {
                try {
                    notifications = new JSONArray(((ApiResponse.Success) response).getData());
                    // A new adapter is built on every fetch, so the observer below is registered
                    // once per adapter rather than piling up on one instance.
                    adapter = new NotificationAdapter(notifications, this);
                    notificationsRecyclerView.setAdapter(adapter);
                    // Only onChanged is overridden; the per-item range callbacks of
                    // AdapterDataObserver do nothing by default, so only a whole-data-set
                    // notification rechecks the empty state.
                    adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            checkIsEmpty();
                        }
                    });
                    // Registering the observer does not fire it, so the empty state is checked
                    // once here for the initial data.
                    checkIsEmpty();
                } catch (JSONException e) {
                    showSnackbar("Failed to parse notifications");
                }
            } else if (response instanceof ApiResponse.Error) {
                showSnackbar(((ApiResponse.Error) response).getMessage());
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onMarkAsRead(int notificationId, int position) {
        if(!isInternetAvailable(this)){
            showSnackbar("No internet connection. Please check your network.");
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        String token = sessionManager.getAccessToken();
        if (token == null) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        String url = getString(R.string.api_base_url) + String.format(getString(R.string.notification_mark_as_read_url), notificationId);
        // Sends an empty JSON object as the body; on success the full list is reloaded instead of
        // updating the single row at the given position.
        apiUtils.makePutRequestWithTokenCallback(url, token, "{}", response -> {
            progressBar.setVisibility(View.GONE);
            if (response instanceof ApiResponse.Success) {
                fetchNotifications(); // Refresh the list
            } else if (response instanceof ApiResponse.Error) {
                showSnackbar(((ApiResponse.Error) response).getMessage());
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Requires a non-null adapter; it is called only after fetchNotifications has assigned one.
     */
    private void checkIsEmpty() {
        emptyFolderView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        notificationsRecyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * True only if an active network exists and reports Wi-Fi, cellular or Ethernet transport; any
     * other transport alone counts as offline. Only the transport type is checked, so a connected
     * Wi-Fi without reachable internet still counts as available.
     */
    private boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        return networkCapabilities != null && (
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        );
    }

    private void showSnackbar(String message) {
        // Anchored to the activity's root content view, so the message shows regardless of which
        // child views are visible.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }
}
