/*
 * Talks to the backend's transaction-entity endpoints: a paged, filtered search, a text similarity
 * search, and create, edit and delete. Each method formats a URL from string resources with either
 * the session's user id or the entity id. It sends a JSON body with the session's access token
 * through ApiUtils and reports through its own callback interface. Search and create replies
 * become TransactionEntity objects through that class's JSON constructor, while edit hands back
 * the raw reply. The record id used by the fetch fallback and by edit comes from
 * MainApplication.currentRecordItem, which must be set before those calls.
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

public class TransactionEntityRepository {
    private final ApiUtils apiUtils;
    private final SessionManager sessionManager;
    private final Context context;

    /**
     * There is no failure method. Every error path reports an empty list and all-zero pagination
     * instead, so an empty list alone does not show that the search matched nothing.
     */
    public interface FetchCallback {
        void onTransactionEntitiesFetched(List<TransactionEntity> entities, TransactionPagination pagination);
    }

    public interface FindByCosineSimilarityCallback {
        void onEntitiesFound(List<TransactionEntity> entities);
        void onFindFailed(String error);
    }

    public interface CreateTransactionEntityCallback {
        void onEntityCreated(TransactionEntity entity);
        void onCreateFailed(String error);
    }

    /**
     * The edited entity is not parsed; onTransactionEntityEdited receives the whole reply object.
     */
    public interface EditCallback {
        void onTransactionEntityEdited(JSONObject data);

        void onEditFailed(String error);
    }

    public interface DeleteCallback {
        void onTransactionEntityDeleted();

        void onDeleteFailed(String error);
    }

    /**
     * Keeps the context for resource lookups; the token and user id are asked of the session at
     * each call.
     */
    public TransactionEntityRepository(Context context) {
        this.context = context;
        this.apiUtils = MainApplication.getApiUtils();
        this.sessionManager = new SessionManager(context);
    }

    /**
     * Primary method to fetch transaction entities using a filter object.
     * @param filter The TransactionEntityFetchFilter object with all parameters.
     * @param callback The callback to return the results to.
     */
    public void fetchTransactionEntities(TransactionEntityFetchFilter filter, FetchCallback callback) {
        JSONObject requestBody = new JSONObject();
        try {
            // Optional keys are added only when the filter value is non-null, so unset filters are
            // absent from the body rather than sent as null.
            if (filter.getId() != null) {
                requestBody.put("id", filter.getId());
            }

            // The KPI flag is always sent, even when it is false.
            requestBody.put("linked_to_kpi", filter.isLinked_to_kpi());

            // Fall back to the currently selected record when the filter has none
            if (filter.getRecord_id() > 0) {
                requestBody.put("record_id", filter.getRecord_id());
            } else {
                // A filter record id of 0 or below counts as unset. In that case currentRecordItem
                // must be non-null, or a NullPointerException escapes, since the catch below
                // handles only JSONException.
                requestBody.put("record_id", MainApplication.currentRecordItem.getId());
            }

            if (filter.getName() != null) {
                requestBody.put("name", filter.getName());
            }
            if (filter.getCategory() != null) {
                requestBody.put("category", filter.getCategory());
            }
            if (filter.getType() != null) {
                requestBody.put("type", filter.getType());
            }
            if (filter.getLimit() != null) {
                requestBody.put("limit", filter.getLimit());
            }
            if (filter.getPage() != null) {
                requestBody.put("page", filter.getPage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A body error is reported like every other failure, as an empty list with zero
            // pagination.
            callback.onTransactionEntitiesFetched(new ArrayList<>(), new TransactionPagination(0, 0, 0, 0));
            return;
        }

        // Now call the private method with the complete request body.
        findTransactionEntities(requestBody, callback);
    }

    /**
     * Private method that performs the actual API call.
     * It is called by the public fetchTransactionEntities method.
     * @param requestBody The complete JSON object for the API request.
     * @param callback The callback to return the results to.
     */
    private void findTransactionEntities(JSONObject requestBody, FetchCallback callback) {
        // The find resource is a format string whose placeholder receives the user id.
        String url = context.getString(R.string.api_base_url) +
                String.format(context.getString(R.string.transaction_entities_find_url),sessionManager.getUserId());

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), requestBody.toString(),
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        ApiResponse.Success successResponse = (ApiResponse.Success) response;
                        try {
                            // The reply must be an object holding a data array and the integers
                            // per_page, total, current_page and last_page at top level.
                            JSONObject root = new JSONObject(successResponse.getData());

                            // The pagination keys are read only after all rows. A missing one
                            // therefore discards the entities already built and ends in the catch
                            // below.
                            JSONArray data = root.getJSONArray("data");

                            // Parse the individual transaction entities
                            List<TransactionEntity> entities = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject entityObj = data.getJSONObject(i);
                                // TransactionEntity's JSON constructor catches its own errors, so
                                // a malformed row still adds a partly filled entity instead of
                                // failing the list.
                                entities.add(new TransactionEntity(entityObj));
                            }

                            // Parse the pagination data
                            TransactionPagination pagination = new TransactionPagination(
                                    root.getInt("per_page"),
                                    root.getInt("total"),
                                    root.getInt("current_page"),
                                    root.getInt("last_page")
                            );

                            // Call the callback with both the list and the pagination object
                            callback.onTransactionEntitiesFetched(entities, pagination);
                        } catch (JSONException e) {
                            Log.e("TransactionEntityRepo", "Error parsing Transaction Entities", e);
                            // Example: a reply with valid rows but no last_page key lands here,
                            // and the caller gets an empty list and zeros.
                            callback.onTransactionEntitiesFetched(new ArrayList<>(), new TransactionPagination(0,0,0,0));
                        }
                    } else if (response instanceof ApiResponse.Error) {
                        ApiResponse.Error errorResponse = (ApiResponse.Error) response;
                        Log.e("TransactionEntityRepo", "Error fetching Transaction Entities: " + errorResponse.getMessage());
                        callback.onTransactionEntitiesFetched(new ArrayList<>(), new TransactionPagination(0,0,0,0));
                    }
                    return null;
                });
    }

    /**
     * The reply here is a bare JSON array, not an object. Each element wraps its entity under an
     * entity key, any other wrapper fields are ignored, and the entities keep the reply's order. A
     * null query or category is left out of the body by JSONObject.put.
     */
    public void findEntityByCosineSimilarity(String query, String category, FindByCosineSimilarityCallback callback) {
        String url = context.getString(R.string.api_base_url) +
                String.format(context.getString(R.string.transaction_entities_find_by_cosine_similarity_url),sessionManager.getUserId());

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("query", query);
            requestBody.put("category", category);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFindFailed("Error creating request body");
            return;
        }

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                ApiResponse.Success successResponse = (ApiResponse.Success) response;
                try {
                    JSONArray jsonArray = new JSONArray(successResponse.getData());

                    List<TransactionEntity> transactionEntities = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject wrapper = jsonArray.getJSONObject(i);
                        // A wrapper without an entity object throws, turning the whole search into
                        // onFindFailed.
                        JSONObject entityJson = wrapper.getJSONObject("entity");

                        TransactionEntity transactionEntity = new TransactionEntity(entityJson);
                        transactionEntities.add(transactionEntity);
                    }
                    callback.onEntitiesFound(transactionEntities);
                } catch (JSONException e) {
                    Log.e("TransactionEntitiesRepo", "Error parsing entities", e);
                    callback.onFindFailed("Error parsing response");
                }
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error errorResponse = (ApiResponse.Error) response;
                String errorMessage = errorResponse.getMessage();
                Log.e("TransactionEntitiesRepo", "Error finding entities: " + errorMessage);
                callback.onFindFailed(errorMessage);
            }
            return null;
        });
    }

    /**
     * Only the five text fields are sent; the given entity's id, KPI flag, position and record id
     * are not. The created entity is read from the reply's entity object, so its id comes from the
     * reply, not from the argument.
     */
    public void createTransactionEntity(TransactionEntity entity, CreateTransactionEntityCallback callback) {
        String url = context.getString(R.string.api_base_url) +
                String.format(context.getString(R.string.transaction_entities_create_url),sessionManager.getUserId());

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("transaction_entity_name", entity.getTransaction_entity_name());
            requestBody.put("transaction_entity_description", entity.getTransaction_entity_description());
            requestBody.put("transaction_entity_category", entity.getTransaction_entity_category());
            requestBody.put("transaction_entity_type", entity.getTransaction_entity_type());
            requestBody.put("transaction_entity_past_tense", entity.getTransaction_entity_past_tense());
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onCreateFailed("Error creating request body");
            return;
        }

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                ApiResponse.Success successResponse = (ApiResponse.Success) response;
                try {
                    JSONObject responseObject = new JSONObject(successResponse.getData());

                    JSONObject entityJson = responseObject.getJSONObject("entity");

                    TransactionEntity createdEntity = new TransactionEntity(entityJson);
                    callback.onEntityCreated(createdEntity);

                } catch (JSONException e) {
                    Log.e("TransactionEntitiesRepo", "Error parsing created entity", e);
                    callback.onCreateFailed("Error parsing response");
                }
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error errorResponse = (ApiResponse.Error) response;
                String errorMessage = errorResponse.getMessage();
                Log.e("TransactionEntitiesRepo", "Error creating entity: " + errorMessage);
                callback.onCreateFailed(errorMessage);
            }
            return null;
        });
    }

    /**
     * The URL is formatted with transactionEntityId, not the user id, and the entity's own id
     * field is not sent. The body carries every editable field plus record_id from
     * currentRecordItem, which must be non-null here.
     */
    public void editTransactionEntity(int transactionEntityId,TransactionEntity transactionEntity, EditCallback callback) {
        String url = context.getString(R.string.api_base_url) +
                String.format(context.getString(R.string.transaction_entities_edit_url),transactionEntityId);

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("linked_to_kpi", transactionEntity.isLinked_to_kpi());
            // position is sent only for a linked entity; for an unlinked one the key is absent.
            if(transactionEntity.isLinked_to_kpi())requestBody.put("position", transactionEntity.getPosition());
            requestBody.put("record_id", MainApplication.currentRecordItem.getId());
            requestBody.put("transaction_entity_name", transactionEntity.getTransaction_entity_name());
            requestBody.put("transaction_entity_description", transactionEntity.getTransaction_entity_description());
            requestBody.put("transaction_entity_category", transactionEntity.getTransaction_entity_category());
            requestBody.put("transaction_entity_type", transactionEntity.getTransaction_entity_type());
            requestBody.put("transaction_entity_past_tense", transactionEntity.getTransaction_entity_past_tense());
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onEditFailed("Error creating request body");
            return;
        }

        // Edit uses PUT, while the other calls here use POST or DELETE.
        apiUtils.makePutRequestWithTokenCallback(url, sessionManager.getAccessToken(), requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                ApiResponse.Success successResponse = (ApiResponse.Success) response;
                try {
                    JSONObject jsonResponse = new JSONObject(successResponse.getData());

                    // The reply is only checked to be a JSON object; its contents reach the caller
                    // unparsed.
                    callback.onTransactionEntityEdited(jsonResponse);
                } catch (JSONException e) {
                    Log.e("TransactionEntityRepo", "Error parsing edited transaction entity", e);
                    callback.onEditFailed("Error parsing response");
                }
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error errorResponse = (ApiResponse.Error) response;
                String errorMessage = errorResponse.getMessage();
                Log.e("TransactionEntityRepo", "Error editing transaction entity: " + errorMessage);
                callback.onEditFailed(errorMessage);
            }
            return null;
        });
    }

    public void deleteTransactionEntity(int transactionEntityId, DeleteCallback callback) {
        String url = context.getString(R.string.api_base_url) +
                String.format(context.getString(R.string.transaction_entities_delete_url),transactionEntityId);

        // Sends an empty JSON object as the body; a Success reply is not read further.
        apiUtils.makeDeleteRequestWithTokenCallback(url, sessionManager.getAccessToken(), "{}", response -> {
            if (response instanceof ApiResponse.Success) {
                callback.onTransactionEntityDeleted();
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error errorResponse = (ApiResponse.Error) response;
                String errorMessage = errorResponse.getMessage();
                Log.e("TransactionEntityRepo", "Error deleting transaction entity: " + errorMessage);
                callback.onDeleteFailed(errorMessage);
            }
            return null;
        });
    }
}
