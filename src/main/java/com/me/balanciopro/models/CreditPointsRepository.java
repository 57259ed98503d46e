/*
 * Calls two credit point endpoints for the signed-in user: one lists credit transactions filtered
 * by id, type and date range, the other sends a completed in-app purchase's token and product id
 * for validation. Both build the URL by formatting a resource string with the user id from
 * SessionManager, send a JSON body with the access token, and report back through a callback
 * interface rather than a return value. A failure while building the body ends the call before any
 * request is sent.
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

public class CreditPointsRepository {
    public interface FetchCreditTransactionsCallback {
        void onCreditTransactionsFetched(List<CreditTransactionItem> transactions);
        void onFetchFailed(String errorMessage);
    }

    /**
     * Only the outcome is reported; nothing from the server's success reply is passed on.
     */
    public interface ValidateCreditPurchaseCallback {
        void onPurchaseValidated();
        void onValidationFailed(String errorMessage);
    }

    private final Context context;
    private final ApiUtils apiUtils;
    private final SessionManager sessionManager;

    public CreditPointsRepository(Context context) {
        this.context = context;
        this.apiUtils = MainApplication.getApiUtils();
        this.sessionManager = new SessionManager(context);
    }

    /**
     * Each filter is optional: id is sent when non-null, and type and both dates only when
     * non-null and non-empty, so passing null or an empty string means no filter on that field.
     */
    public void fetchCreditPointTransactions(Integer id, String type, String startDate, String endDate,FetchCreditTransactionsCallback callback) {
        String url = context.getString(R.string.api_base_url) + String.format(context.getString(R.string.credit_point_find_url), sessionManager.getUserId());

        JSONObject requestBody = new JSONObject();

        try {
            if(id != null){
                requestBody.put("id", id);
            }
            if(type != null && !type.isEmpty()){
                requestBody.put("type", type);
            }
            if(startDate != null && !startDate.isEmpty()){
                requestBody.put("start_date", startDate);
            }
            if(endDate != null && !endDate.isEmpty()){
                requestBody.put("end_date", endDate);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning right after the failure callback keeps the request from going out with an
            // incomplete body.
            callback.onFetchFailed("Error creating request body");
            return;
        }

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(),requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                try {
                    JSONObject responseObject = new JSONObject(((ApiResponse.Success) response).getData());
                    // Every transaction needs id, name, amount as an int, type, created_at,
                    // user_id and description; one missing or ill-typed field fails the whole list
                    // through onFetchFailed rather than skipping that entry.
                    JSONArray transactionArray = responseObject.getJSONArray("transactions");
                    List<CreditTransactionItem> transactions = new ArrayList<>();

                    for (int i = 0; i < transactionArray.length(); i++) {
                        JSONObject transactionObject = transactionArray.getJSONObject(i);
                        transactions.add(new CreditTransactionItem(
                                transactionObject.getInt("id"),
                                transactionObject.getString("name"),
                                transactionObject.getInt("amount"),
                                transactionObject.getString("type"),
                                transactionObject.getString("created_at"),
                                transactionObject.getInt("user_id"),
                                transactionObject.getString("description")
                        ));
                    }

                    callback.onCreditTransactionsFetched(transactions);
                } catch (JSONException e) {
                    Log.e("CreditPointsRepository", "Error parsing credit transactions", e);
                    callback.onFetchFailed("Error parsing credit transactions");
                }
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error error = (ApiResponse.Error) response;
                String errorMessage = error.getMessage();
                Log.e("CreditPointsRepository", "Error fetching credit transactions: " + errorMessage);
                callback.onFetchFailed(errorMessage);
            }
            return null;
        });
    }

    /**
     * creditPoint is sent as amount next to the purchase token and product id; the response body
     * is never read, so any Success result counts as a validated purchase.
     */
    public void validateCreditPurchase(long creditPoint, String purchaseToken, String productId, ValidateCreditPurchaseCallback callback) {
        String url = context.getString(R.string.api_base_url) + String.format(context.getString(R.string.credit_webhook_url), sessionManager.getUserId());

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("amount", creditPoint);
            requestBody.put("one_time_purchase_token", purchaseToken);
            requestBody.put("product_id", productId);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onValidationFailed("Error creating request body");
            return;
        }

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(),requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                callback.onPurchaseValidated();
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error error = (ApiResponse.Error) response;
                String errorMessage = error.getMessage();
                Log.e("CreditPointsRepository", "Error validating purchase: " + errorMessage);
                // Here onValidationFailed receives the server's message, unlike the fixed text
                // used when the body cannot be built.
                callback.onValidationFailed(errorMessage);
            }
            return null;
        });
    }
}
