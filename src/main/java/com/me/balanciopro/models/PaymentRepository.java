/*
 * Calls the backend's payment endpoints to read the payment configuration and to request a hosted
 * payment link for a credit top-up or a subscription. Every URL is the api_base_url string
 * resource followed by an endpoint path resource, and every request carries the access token held
 * by SessionManager. ApiUtils hands an ApiResponse to a lambda. The lambda turns a Success body
 * into parsed JSON or a link, and any other response into the Error's message on the matching
 * callback. Both link requests go through handleLinkResponse, so they accept the same response
 * shapes.
 */
package com.me.balanciopro.models;

import android.content.Context;

import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.utils.ApiResponse;
import com.me.balanciopro.utils.ApiUtils;
import com.me.balanciopro.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRepository {
    private final ApiUtils apiUtils;
    private final SessionManager sessionManager;
    private final Context context;

    /**
     * Receives the parsed configuration object, or a message when the request fails or its body
     * cannot be parsed.
     */
    public interface PaymentConfigCallback {
        void onConfigFetched(JSONObject config);

        void onError(String message);
    }

    public interface PaymentLinkCallback {
        void onLinkGenerated(String link);

        void onError(String message);
    }

    public PaymentRepository(Context context) {
        this.context = context;
        this.apiUtils = MainApplication.getApiUtils();
        this.sessionManager = new SessionManager(context);
    }

    /**
     * The Success body must be a JSON object as a whole; a JSON array or plain text fails in the
     * JSONObject constructor and is reported as "Failed to parse config".
     */
    public void getPaymentConfig(PaymentConfigCallback callback) {
        String url = context.getString(R.string.api_base_url) + context.getString(R.string.payments_config_url);
        apiUtils.makeGetRequestWithTokenCallback(
                url,
                sessionManager.getAccessToken(),
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        try {
                            callback.onConfigFetched(new JSONObject(((ApiResponse.Success) response).getData()));
                        } catch (JSONException e) {
                            callback.onError("Failed to parse config");
                        }
                    } else {
                        callback.onError(((ApiResponse.Error) response).getMessage());
                    }
                    return null;
                }
        );
    }

    /**
     * Only "stripe", in any letter case such as "Stripe", selects the Stripe credit path;
     * "flutterwave" and every other value select the Flutterwave path. provider must not be null,
     * because equalsIgnoreCase is called on it. The amount goes out as a JSON number next to the
     * session user's id.
     */
    public void generateCreditLink(String provider, long amount, PaymentLinkCallback callback) {
        int urlResId = provider.equalsIgnoreCase("stripe") ? 
                R.string.stripe_credit_url : R.string.flutterwave_credit_url;
        String urlPath = context.getString(urlResId);
        String url = context.getString(R.string.api_base_url) + urlPath;

        JSONObject body = new JSONObject();
        try {
            body.put("amount", amount);
            body.put("user_id", sessionManager.getUserId());
        } catch (JSONException e) {
            // A failure while filling the body is reported as "Request error", and the method
            // returns before any request is sent.
            callback.onError("Request error");
            return;
        }

        apiUtils.makePostRequestWithTokenCallback(
                url,
                sessionManager.getAccessToken(),
                body.toString(),
                response -> {
                    handleLinkResponse(response, callback);
                    return null;
                }
        );
    }

    /**
     * Works like generateCreditLink but picks the subscription path for the provider and sends
     * plan_id in place of amount.
     */
    public void generateSubscriptionLink(String provider, int planId, PaymentLinkCallback callback) {
        int urlResId = provider.equalsIgnoreCase("stripe") ? 
                R.string.stripe_subscription_url : R.string.flutterwave_subscription_url;
        String provider_url = context.getString(urlResId);
        String url = context.getString(R.string.api_base_url) + provider_url;

        JSONObject body = new JSONObject();
        try {
            body.put("plan_id", planId);
            body.put("user_id", sessionManager.getUserId());
        } catch (JSONException e) {
            callback.onError("Request error");
            return;
        }

        apiUtils.makePostRequestWithTokenCallback(
                url,
                sessionManager.getAccessToken(),
                body.toString(),
                response -> {
                    handleLinkResponse(response, callback);
                    return null;
                }
        );
    }

    /**
     * Prefers payment_link and falls back to url; when neither key exists the fallback is an empty
     * string, which is reported as an error. For example, {"url":"x"} yields "x", and {} yields
     * "Payment link not found in response".
     */
    private void handleLinkResponse(ApiResponse response, PaymentLinkCallback callback) {
        if (response instanceof ApiResponse.Success) {
            try {
                JSONObject json = new JSONObject(((ApiResponse.Success) response).getData());
                String link = json.optString("payment_link", json.optString("url")); 
                if (!link.isEmpty()) {
                    callback.onLinkGenerated(link);
                } else {
                    callback.onError("Payment link not found in response");
                }
            } catch (JSONException e) {
                callback.onError("Parse error");
            }
        } else {
            callback.onError(((ApiResponse.Error) response).getMessage());
        }
    }
}
