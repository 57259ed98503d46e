/*
 * Sends authenticated create, edit, delete and search requests for transactions and hands each
 * outcome to a callback interface chosen per operation. Every URL is the base URL resource plus a
 * formatted path resource, filled with the session's user id and, for edit and delete, the
 * transaction id; the access token is read from the session at each call. Search runs in two
 * steps: fetchTransactions turns a filter into a JSON body, then findTransactions posts it and
 * parses the paginated reply into TransactionItem objects. Only Success and Error responses reach
 * a callback; any other ApiResponse type is passed over silently.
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

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsRepository {
    private static final String TAG = "TransactionsRepository";
    private final ApiUtils apiUtils;
    private final SessionManager sessionManager;
    private final Context context;

    /**
     * The context supplies the string resources for every URL and backs the session manager that
     * provides the user id and access token.
     */
    public TransactionsRepository(Context context) {
        this.context = context;
        this.apiUtils = MainApplication.getApiUtils();
        this.sessionManager = new SessionManager(context);
    }

    /**
     * One of the two methods is called per request that ends in Success or Error; a Success whose
     * body cannot be read reports failure with the text Error parsing response.
     */
    public interface CreateCallback {
        void onTransactionCreated(JSONObject transaction);
        void onCreateFailed(String error);
    }

    public interface EditCallback {
        void onTransactionEdited(JSONObject transaction);
        void onEditFailed(String error);
    }

    public interface DeleteCallback {
        void onTransactionDeleted();
        void onDeleteFailed(String error);
    }

    /**
     * There is no failure method: errors and unreadable replies arrive as an empty list with
     * pagination built from four zeros.
     */
    public interface FetchCallback {
        void onTransactionsFetched(List<TransactionItem> transactions, TransactionPagination pagination);
    }

    /**
     * Posts the transaction JSON as the body and expects a reply whose transaction field holds the
     * created record, which is passed on as is.
     */
    public void createTransaction(JSONObject transaction, CreateCallback callback) {
        String url = context.getString(R.string.api_base_url) +
                String.format(context.getString(R.string.transactions_create_url), sessionManager.getUserId());

        apiUtils.makePostRequestWithTokenCallback(
                url,
                sessionManager.getAccessToken(),
                transaction.toString(),
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        try {
                            // Invalid JSON and a missing or non-object transaction field both
                            // throw JSONException and end in onCreateFailed.
                            JSONObject jsonResponse = new JSONObject(
                                    ((ApiResponse.Success) response).getData());
                            callback.onTransactionCreated(jsonResponse.getJSONObject("transaction"));
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing created transaction", e);
                            callback.onCreateFailed("Error parsing response");
                        }
                    } else if (response instanceof ApiResponse.Error) {
                        String error = ((ApiResponse.Error) response).getMessage();
                        Log.e(TAG, "Error creating transaction: " + error);
                        callback.onCreateFailed(error);
                    }
                    // The callback is a Kotlin function returning Unit, and a Java lambda must
                    // still return a value; null here and Unit.INSTANCE in editTransaction both
                    // satisfy it.
                    return null;
                }
        );
    }

    /**
     * The edit path resource is formatted with the transaction id first and the user id second, so
     * this argument order must match its placeholders.
     */
    public void editTransaction(int transactionId, JSONObject transaction, EditCallback callback) {
        String url = context.getString(R.string.api_base_url) +
                String.format(context.getString(R.string.transactions_edit_url),
                        transactionId, sessionManager.getUserId());

        // Uses PUT with the full transaction JSON; the reply is handled like a create, with
        // edit-specific callbacks and log text.
        apiUtils.makePutRequestWithTokenCallback(
                url,
                sessionManager.getAccessToken(),
                transaction.toString(),
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        try {
                            JSONObject jsonResponse = new JSONObject(
                                    ((ApiResponse.Success) response).getData());
                            callback.onTransactionEdited(jsonResponse.getJSONObject("transaction"));
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing edited transaction", e);
                            callback.onEditFailed("Error parsing response");
                        }
                    } else if (response instanceof ApiResponse.Error) {
                        String error = ((ApiResponse.Error) response).getMessage();
                        Log.e(TAG, "Error editing transaction: " + error);
                        callback.onEditFailed(error);
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Formats only the transaction id into its path and sends an empty body; a Success with any
     * content counts as deleted, since the reply is never parsed.
     */
    public void deleteTransaction(int transactionId, DeleteCallback callback) {
        String url = context.getString(R.string.api_base_url) +
                String.format(context.getString(R.string.transactions_url), transactionId);

        apiUtils.makeDeleteRequestWithTokenCallback(
                url,
                sessionManager.getAccessToken(),
                "",
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        callback.onTransactionDeleted();
                    } else if (response instanceof ApiResponse.Error) {
                        String error = ((ApiResponse.Error) response).getMessage();
                        Log.e(TAG, "Error deleting transaction: " + error);
                        callback.onDeleteFailed(error);
                    }
                    return null;
                }
        );
    }

    /**
     * Copies the fourteen filter fields into the request body under snake_case keys, including
     * limit and page for paging, then delegates to findTransactions.
     */
    public void fetchTransactions(TransactionFetchFilter filter, FetchCallback callback) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("id", filter.getId());
            requestBody.put("record_id", filter.getRecord_id());
            requestBody.put("start_date", filter.getStart_date());
            requestBody.put("end_date", filter.getEnd_date());
            requestBody.put("transaction_action_id", filter.getTransaction_action_id());
            requestBody.put("transaction_object_id", filter.getTransaction_object_id());
            requestBody.put("transaction_indirect_object_id", filter.getTransaction_indirect_object_id());
            requestBody.put("transaction_media_id", filter.getTransaction_media_id());
            requestBody.put("quantity_min", filter.getQuantity_min());
            requestBody.put("quantity_max", filter.getQuantity_max());
            requestBody.put("amount_min", filter.getAmount_min());
            requestBody.put("amount_max", filter.getAmount_max());
            requestBody.put("limit", filter.getLimit());
            requestBody.put("page", filter.getPage());
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the body fails, no request is sent and the callback at once gets an
            // empty list with zeroed pagination.
            callback.onTransactionsFetched(new ArrayList<>(), new TransactionPagination(0, 0, 0, 0));
            return;
        }
        findTransactions(requestBody, callback);
    }

    /**
     * Posts the search body to the user's find URL and expects transactions.data as an array of
     * transaction objects, with per_page, total, current_page and last_page beside it.
     */
    private void findTransactions(JSONObject request, FetchCallback callback) {
        String url = context.getString(R.string.api_base_url) +
                String.format(context.getString(R.string.transactions_find_url), sessionManager.getUserId());

        apiUtils.makePostRequestWithTokenCallback(
                url,
                sessionManager.getAccessToken(),
                request.toString(),
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        try {
                            String responseData = ((ApiResponse.Success) response).getData();
                            JSONObject jsonResponse = new JSONObject(responseData);
                            JSONObject transactionsObj = jsonResponse.getJSONObject("transactions");

                            JSONArray dataArray = transactionsObj.getJSONArray("data");
                            List<TransactionItem> items = new ArrayList<>();

                            // Any JSONException inside this loop, such as one item lacking action,
                            // object or media, discards the whole page: the catch reports an empty
                            // list rather than the items parsed so far.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject transactionObj = dataArray.getJSONObject(i);

                                int id = transactionObj.getInt("id");
                                // The record id is read whole as a long, so a value beyond int
                                // range keeps its value.
                                long recordId = transactionObj.getLong("transaction_record_id");
                                String date = transactionObj.getString("transaction_date");

                                JSONObject actionObj = transactionObj.getJSONObject("action");
                                TransactionEntity action = new TransactionEntity(actionObj);

                                JSONObject objectObj = transactionObj.getJSONObject("object");
                                TransactionEntity object = new TransactionEntity(objectObj);

                                // indirect_object is the only optional nested entity: when it is
                                // missing or not an object, an entity is built from null instead
                                // of failing the page.
                                TransactionEntity indirect_object;
                                try {
                                    JSONObject indirect_objectObj = transactionObj.getJSONObject("indirect_object");
                                    indirect_object = new TransactionEntity(indirect_objectObj);
                                } catch (JSONException ex) {
                                    // The cast makes the null argument resolve to the
                                    // TransactionEntity constructor that takes a JSONObject.
                                    indirect_object = new TransactionEntity((JSONObject) null);
                                }

                                JSONObject mediaObj = transactionObj.getJSONObject("media");
                                TransactionEntity media = new TransactionEntity(mediaObj);

                                int quantity = transactionObj.getInt("transaction_quantity");
                                double amount = transactionObj.getDouble("transaction_total_amount");
                                // Every item takes the currency of the globally current record,
                                // not a value from the reply; that record must be set before the
                                // reply is parsed, since a null here is not caught by the
                                // JSONException handler.
                                String currencyCode = MainApplication.currentRecordItem.getRecordCurrencyCode();

                                TransactionItem item = new TransactionItem(
                                        id,
                                        recordId,
                                        date,
                                        action,
                                        object,
                                        indirect_object,
                                        quantity,
                                        media,
                                        amount,
                                        currencyCode
                                );

                                items.add(item);
                            }

                            // Parse pagination data
                            TransactionPagination pagination = new TransactionPagination(
                                    transactionsObj.getInt("per_page"),
                                    transactionsObj.getInt("total"),
                                    transactionsObj.getInt("current_page"),
                                    transactionsObj.getInt("last_page")
                            );

                            // Reached only after every item and all four pagination fields parsed.
                            callback.onTransactionsFetched(items, pagination);

                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing Transactions", e);
                            callback.onTransactionsFetched(new ArrayList<>(), new TransactionPagination(0, 0, 0, 0));
                        }
                    } else if (response instanceof ApiResponse.Error) {
                        String error = ((ApiResponse.Error) response).getMessage();
                        Log.e(TAG, "Error fetching Transactions: " + error);
                        // Server errors are logged and reduced to the same empty result as a parse
                        // failure, so the message does not reach the caller.
                        callback.onTransactionsFetched(new ArrayList<>(), new TransactionPagination(0, 0, 0, 0));
                    }
                    return null;
                }
        );
    }
}
