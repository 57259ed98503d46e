/*
 * Fetches the available subscriptions from the backend and activates one for the current user.
 * Each public method builds its endpoint from string resources and packs its arguments into a JSON
 * body. It posts that body with the session's access token through ApiUtils, and the reply lambda
 * reports to a per-call callback interface. findSubscriptions turns the reply's data array into
 * Subscription objects, while subscribe reports only success or failure. A failure while building
 * the body is reported before any request is sent.
 */
package com.me.balanciopro.models;

import android.content.Context;
import android.util.Log;

import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.utils.ApiResponse;
import com.me.balanciopro.utils.ApiUtils;
import com.me.balanciopro.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionRepository {
    private final ApiUtils apiUtils;
    private final SessionManager sessionManager;
    private final Context context;

    public SubscriptionRepository(Context context) {
        this.context = context;
        this.apiUtils = MainApplication.getApiUtils();
        // The access token and user id are asked of this session object on every request, not
        // cached in the repository.
        this.sessionManager = new SessionManager(context);
    }

    public interface FetchSubscriptionsCallback {
        void onSubscriptionsFetched(List<Subscription> subscriptions);
        void onFetchFailed(String error);
    }

    public interface SubscribeCallback {
        void onSubscriptionActivated();
        void onActivationFailed(String error);
    }

    /**
     * A null subscriptionType is left out of the body, because JSONObject.put removes the key for
     * a null value, so the server then receives an empty object.
     */
    public void findSubscriptions(String subscriptionType, FetchSubscriptionsCallback callback) {
        String url = context.getString(R.string.api_base_url) +
                context.getString(R.string.subscriptions_find_url);

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("subscription_type", subscriptionType);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFetchFailed("Error creating request body");
            return;
        }

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                ApiResponse.Success successResponse = (ApiResponse.Success) response;
                try {
                    JSONObject jsonResponse = new JSONObject(successResponse.getData());
                    JSONArray dataArray = jsonResponse.getJSONArray("data");

                    List<Subscription> subscriptions = new ArrayList<>();

                    // Every row needs all five keys, with id, duration and price readable as
                    // integers. One bad row throws JSONException and replaces the whole list with
                    // onFetchFailed. getInt truncates decimals, so a price of 9.99 arrives as 9.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject rowData = dataArray.getJSONObject(i);

                        Subscription subscription = new Subscription(
                                rowData.getInt("id"),
                                rowData.getString("subscription_name"),
                                rowData.getString("subscription_type"),
                                rowData.getInt("subscription_duration"),
                                rowData.getInt("subscription_price")
                        );
                        subscriptions.add(subscription);
                    }
                    callback.onSubscriptionsFetched(subscriptions);
                } catch (JSONException e) {
                    Log.e("SubscriptionRepository", "Error parsing subscriptions", e);
                    callback.onFetchFailed("Error parsing response");
                }
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error errorResponse = (ApiResponse.Error) response;
                String errorMessage = errorResponse.getMessage();
                Log.e("SubscriptionRepository", "Error fetching subscriptions: " + errorMessage);
                // The server's message is passed on unchanged; only local failures use the fixed
                // texts in this class.
                callback.onFetchFailed(errorMessage);
            }
            // The callback type needs a return value, and null carries no result.
            return null;
        });
    }

    /**
     * The user id is appended to the subscribe path by plain concatenation, so the resource string
     * must end where the id belongs. paymentStatus and transactionReference are forwarded
     * unchecked, and a null one is left out of the body.
     */
    public void subscribe(int subscriptionId, String paymentStatus, String transactionReference, SubscribeCallback callback) {
        String url = context.getString(R.string.api_base_url) +
                context.getString(R.string.subscriptions_subscribe_url) +
                sessionManager.getUserId();

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("subscription_id", subscriptionId);
            requestBody.put("payment_status", paymentStatus);
            requestBody.put("transaction_reference", transactionReference);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onActivationFailed("Error creating request body");
            return;
        }

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                // The success body is not read; any Success response counts as activation.
                callback.onSubscriptionActivated();
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error errorResponse = (ApiResponse.Error) response;
                String errorMessage = errorResponse.getMessage();
                Log.e("SubscriptionRepository", "Error activating subscription: " + errorMessage);
                callback.onActivationFailed(errorMessage);
            }
            return null;
        });
    }
}
