package com.me.balanciopro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Follows the default network and publishes whether it offers internet. The value is never null:
 * it starts from the active network and changes only when availability flips.
 */
public class NetworkUtils {
    private final MutableLiveData<Boolean> isNetworkAvailable;
    // Last value handed to the LiveData; postValue may not have reached getValue() yet.
    private boolean available;

    public NetworkUtils(Context context) {
        // getActiveNetwork returns null when there is no network. Capabilities can also be null
        // for a network that has just gone, and both cases read as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = activeNetwork == null ? null : connectivityManager.getNetworkCapabilities(activeNetwork);
        available = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Seeded with the current value so a new observer gets a non-null value right away.
        isNetworkAvailable = new MutableLiveData<>(available);

        // The default-network callback follows whichever network the system is using. After a
        // switch, the new network's capabilities arrive through onCapabilitiesChanged.
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                update(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
            }

            @Override
            public void onLost(@NonNull Network network) {
                // Losing the default network means offline until a new default reports its
                // capabilities.
                update(false);
            }
        });
    }

    public LiveData<Boolean> getIsNetworkAvailable() {
        return isNetworkAvailable;
    }

    // Capabilities change often (e.g. signal strength); only a change of availability is posted.
    private synchronized void update(boolean isAvailable) {
        if (isAvailable != available) {
            available = isAvailable;
            // Callbacks arrive off the main thread, so postValue is used. Two flips posted before
            // the main thread runs may reach observers as the last one only.
            isNetworkAvailable.postValue(isAvailable);
        }
    }
}
