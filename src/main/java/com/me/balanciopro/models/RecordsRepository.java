/*
 * Client for the record endpoints: listing and searching, creating, editing, deleting with a
 * verification code, exporting, importing, joining by invite code, and granting access to other
 * users. Each public method builds a URL from the api_base_url resource plus an endpoint resource,
 * filling String.format templates with ids where needed. It then writes a JSON body, usually
 * including the session user's id, and sends it through ApiUtils with the access token from
 * SessionManager. The reply handler turns ApiResponse.Success into RecordItem objects or a plain
 * success call, and turns ApiResponse.Error into a failure call carrying the server's message.
 * Errors are logged under the tag "RecordsRepository".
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
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordsRepository {

    private final ApiUtils apiUtils;
    /**
     * Supplies the user id, email and access token, which are read again on every request rather
     * than cached here.
     */
    private final SessionManager sessionManager;
    /**
     * Used to read the URL string resources and to build the SessionManager.
     */
    private final Context context;

    /**
     * Has no failure method: a failed request delivers an empty list, the same result as when no
     * records match.
     */
    public interface FetchCallback {
        void onRecordsFetched(List<RecordItem> records);
    }

    /**
     * Receives a list even though an edit returns one record.
     */
    public interface EditCallback {
        void onRecordsEdited(List<RecordItem> records);
        void onEditFailed(String errorMessage);
    }

    public interface DeleteCallback {
        void onRecordDeleted();
        void onDeleteFailed(String errorMessage);
    }

    public interface GrantPermissionCallback {
        void onPermissionGranted();
        void onGrantPermissionFailed(String errorMessage);
    }

    public interface CreateCallback {
        void onRecordCreated(RecordItem record);
        void onCreateFailed(String errorMessage);
    }

    public interface ImportCallback {
        void onRecordImported();
        void onImportFailed(String errorMessage);
    }

    public interface JoinCallback {
        void onRecordJoined();
        void onJoinFailed(String errorMessage);
    }

    /**
     * Receives the export as the raw response text.
     */
    public interface ExportCallback {
        void onRecordExported(String jsonString);
        void onExportFailed(String errorMessage);
    }

    /**
     * Reports success only; an error response is logged.
     */
    public interface VerificationCallback {
        void onVerificationCodeSent();
    }

    /**
     * Each repository creates its own SessionManager from the given context.
     */
    public RecordsRepository(Context context) {
        this.context = context;
        this.apiUtils = MainApplication.getApiUtils();
        this.sessionManager = new SessionManager(context);
    }

    /**
     * The URL template is filled with the current session user's id. The user who receives access
     * goes in the body as target_user_id, with the two flags as JSON booleans. The change is sent
     * as a PUT, and the reply carries no data, so only the outcome is reported.
     */
    public void grantPermission(int recordId, int targetUserId, boolean canRead, boolean canWrite, GrantPermissionCallback callback) {
        String urlTemplate = context.getString(R.string.records_grant_permission_url);
        String urlWithUserId = context.getString(R.string.api_base_url)+String.format(urlTemplate, sessionManager.getUserId());

        JSONObject body = new JSONObject();
        try {
            body.put("record_id", recordId);
            body.put("target_user_id", targetUserId);
            body.put("can_read", canRead);
            body.put("can_write", canWrite);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            // A body-building failure is reported before any network call.
            callback.onGrantPermissionFailed("Error creating request body");
            return;
        }

        apiUtils.makePutRequestWithTokenCallback(
                urlWithUserId,
                sessionManager.getAccessToken(),
                body.toString(),
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        callback.onPermissionGranted();
                    } else if (response instanceof ApiResponse.Error) {
                        String error = ((ApiResponse.Error) response).getMessage();
                        Log.e("RecordsRepository", "Error granting permission: " + error);
                        callback.onGrantPermissionFailed(error);
                    }
                    return null;
                }
        );
    }

    /**
     * Lists records for the session user by sending its id as both record_creator_id and user_id
     * to the shared find endpoint.
     */
    public void fetchRecords(FetchCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("record_creator_id", sessionManager.getUserId());
            body.put("user_id", sessionManager.getUserId());
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            callback.onRecordsFetched(new ArrayList<>());
            return;
        }
        findRecords(body, callback);
    }

    /**
     * Sends record_creator_id together with the name, and leaves out user_id, so its filter
     * differs from fetchRecords.
     */
    public void searchRecords(String recordName, FetchCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("record_creator_id", sessionManager.getUserId());
            body.put("record_name", recordName);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            callback.onRecordsFetched(new ArrayList<>());
            return;
        }
        findRecords(body, callback);
    }

    /**
     * Expects a top-level "records" array and reads each entry with strict getters. If one entry
     * lacks a key or has a wrong type, the parse throws and the whole call delivers an empty list
     * rather than a partial one. An Error response also delivers an empty list after it is logged.
     */
    private void findRecords(JSONObject body, FetchCallback callback) {
        String url = context.getString(R.string.api_base_url)+context.getString(R.string.records_find_url);

        apiUtils.makePostRequestWithTokenCallback(
                url,
                sessionManager.getAccessToken(),
                body.toString(),
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        try {
                            // The Success data must be a JSON object text for the parse below.
                            String jsonResponse = ((ApiResponse.Success) response).getData();
                            JSONObject responseObject = new JSONObject(jsonResponse);
                            JSONArray recordsArray = responseObject.getJSONArray("records");
                            List<RecordItem> records = new ArrayList<>();
                            for (int i = 0; i < recordsArray.length(); i++) {
                                JSONObject recordData = recordsArray.getJSONObject(i);
                                // permissions must be present as an array here; RecordItem then
                                // skips any entry in it that is not an object.
                                RecordItem record = new RecordItem(
                                        recordData.getInt("id"),
                                        recordData.getString("record_name"),
                                        recordData.getString("record_description"),
                                        recordData.getString("created_at"),
                                        recordData.getInt("record_creator_id"),
                                        recordData.getString("record_currency_code"),
                                        recordData.getInt("record_invite_code"),
                                        recordData.getJSONArray("permissions")
                                );
                                records.add(record);
                            }
                            callback.onRecordsFetched(records);
                        } catch (JSONException e) {
                            Log.e("RecordsRepository", "Error parsing records", e);
                            // Parsing failures are logged with the exception and still answer the
                            // callback with an empty list.
                            callback.onRecordsFetched(new ArrayList<>());
                        }
                    } else if (response instanceof ApiResponse.Error) {
                        Log.e("RecordsRepository", "Error fetching records: " + ((ApiResponse.Error) response).getMessage());
                        // An Error response also answers with an empty list.
                        callback.onRecordsFetched(new ArrayList<>());
                    }
                    return null;
                }
        );
    }

    /**
     * Sends the edited name, description and currency code from the item, together with the
     * session user's id. The record's id travels only in the URL.
     */
    public void editRecord(RecordItem recordItem, EditCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("record_name", recordItem.getRecordName());
            body.put("record_description", recordItem.getRecordDescription());
            body.put("record_currency_code", recordItem.getRecordCurrencyCode());
            body.put("user_id", sessionManager.getUserId());
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            callback.onEditFailed("Error creating request body");
            return;
        }

        // String.format puts the record's int id into the edit template, so its placeholder must
        // accept an int, as %d or %s do.
        String urlWithRecordId = context.getString(R.string.api_base_url)+String.format(context.getString(R.string.records_edit_url), recordItem.getId());

        apiUtils.makePutRequestWithTokenCallback(
                urlWithRecordId,
                sessionManager.getAccessToken(),
                body.toString(),
                new Function1<ApiResponse, Unit>() {
                    @Override
                    public Unit invoke(ApiResponse response) {
                        if (response instanceof ApiResponse.Success) {
                            try {
                                String jsonResponse = ((ApiResponse.Success) response).getData();
                                JSONObject responseObject = new JSONObject(jsonResponse);
                                // The updated record is read from a "records" key that holds one
                                // object, and it is then wrapped in a one-element list for
                                // onRecordsEdited.
                                JSONObject recordData = responseObject.getJSONObject("records");
                                List<RecordItem> records = new ArrayList<>();
                                RecordItem record = new RecordItem(
                                        recordData.getInt("id"),
                                        recordData.getString("record_name"),
                                        recordData.getString("record_description"),
                                        recordData.getString("created_at"),
                                        recordData.getInt("record_creator_id"),
                                        recordData.getString("record_currency_code"),
                                        recordData.getInt("record_invite_code"),
                                        recordData.getJSONArray("permissions")
                                );
                                records.add(record);
                                callback.onRecordsEdited(records);
                            } catch (JSONException e) {
                                Log.e("RecordsRepository", "Error parsing records", e);
                                callback.onEditFailed("Error parsing response");
                            }
                        } else if (response instanceof ApiResponse.Error) {
                            String error = ((ApiResponse.Error) response).getMessage();
                            Log.e("RecordsRepository", "Error editing record: " + error);
                            callback.onEditFailed(error);
                        }
                        // Unit.INSTANCE is the value this explicit Function1 returns to satisfy
                        // its Unit result type.
                        return Unit.INSTANCE;
                    }
                }
        );
    }

    /**
     * Posts the session user's email to the send-verification endpoint with the access token.
     * deleteRecord is the method in this class that takes a verification code.
     */
    public void sendDeleteVerificationCode(VerificationCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", sessionManager.getEmail());
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            return;
        }
        String url = context.getString(R.string.api_base_url)+context.getString(R.string.send_verification_url);

        apiUtils.makePostRequestWithTokenCallback(
                url,
                sessionManager.getAccessToken(),
                body.toString(),
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        callback.onVerificationCodeSent();
                    } else if (response instanceof ApiResponse.Error) {
                        Log.e("RecordsRepository", "Error sending verification code: " + ((ApiResponse.Error) response).getMessage());
                    }
                    return null;
                }
        );
    }

    /**
     * The record id is sent both in the URL template and in the body as id. The session user goes
     * in as creator_id, and the verification code is sent as a JSON number.
     */
    public void deleteRecord(RecordItem recordItem, int verificationCode, DeleteCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("id", recordItem.getId());
            body.put("creator_id", sessionManager.getUserId());
            body.put("verification_code", verificationCode);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            return;
        }

        String urlWithRecordId = context.getString(R.string.api_base_url)+String.format(context.getString(R.string.records_delete_url), recordItem.getId());
        apiUtils.makeDeleteRequestWithTokenCallback(urlWithRecordId, sessionManager.getAccessToken(), body.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                callback.onRecordDeleted();
            } else if (response instanceof ApiResponse.Error) {
                String error = ((ApiResponse.Error) response).getMessage();
                Log.e("RecordsRepository", "Error deleting record: " + error);
                callback.onDeleteFailed(error);
            }
            return null;
        });
    }

    /**
     * A GET with the record id in the URL; the raw response text is passed on unparsed as the
     * exported JSON.
     */
    public void exportRecord(int recordId, ExportCallback callback) {
        String url = context.getString(R.string.api_base_url)+String.format(context.getString(R.string.records_export_url), recordId);
        apiUtils.makeGetRequestWithTokenCallback(url, sessionManager.getAccessToken(), response -> {
            if (response instanceof ApiResponse.Success) {
                callback.onRecordExported(((ApiResponse.Success) response).getData());
            } else if (response instanceof ApiResponse.Error) {
                String error = ((ApiResponse.Error) response).getMessage();
                Log.e("RecordsRepository", "Error exporting record: " + error);
                callback.onExportFailed(error);
            }
            return null;
        });
    }

    /**
     * Sends the session user's id as both user_id and record_creator_id, so the new record's
     * creator is the signed-in user. The reply must hold the new record with every field,
     * including the invite code and a permissions array, or the call fails with "Error parsing
     * response".
     */
    public void createRecord(String name, String description, String currencyCode, CreateCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("record_name", name);
            body.put("record_description", description);
            body.put("record_currency_code", currencyCode);
            body.put("user_id", sessionManager.getUserId());
            body.put("record_creator_id", sessionManager.getUserId());
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            callback.onCreateFailed("Error creating request body");
            return;
        }

        String url = context.getString(R.string.api_base_url)+context.getString(R.string.records_create_url);

        apiUtils.makePostRequestWithTokenCallback(
                url,
                sessionManager.getAccessToken(),
                body.toString(),
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        try {
                            String jsonResponse = ((ApiResponse.Success) response).getData();
                            JSONObject responseObject = new JSONObject(jsonResponse);
                            // The created record is read from "record", whereas the edit reply
                            // uses "records".
                            JSONObject recordData = responseObject.getJSONObject("record");
                            RecordItem newRecord = new RecordItem(
                                    recordData.getInt("id"),
                                    recordData.getString("record_name"),
                                    recordData.getString("record_description"),
                                    recordData.getString("created_at"),
                                    recordData.getInt("record_creator_id"),
                                    recordData.getString("record_currency_code"),
                                    recordData.getInt("record_invite_code"),
                                    recordData.getJSONArray("permissions")
                            );
                            callback.onRecordCreated(newRecord);
                        } catch (JSONException e) {
                            Log.e("RecordsRepository", "Error parsing created record", e);
                            callback.onCreateFailed("Error parsing response");
                        }
                    } else if (response instanceof ApiResponse.Error) {
                        String error = ((ApiResponse.Error) response).getMessage();
                        Log.e("RecordsRepository", "Error creating record: " + error);
                        callback.onCreateFailed(error);
                    }
                    return null;
                }
        );
    }

    /**
     * The JSON text is stored as a string value, not as a nested object. For example, the input
     * {"a":1} becomes the body {"json":"{\"a\":1}"}.
     */
    public void importRecord(String recordJson, ImportCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("json", recordJson);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            callback.onImportFailed("Error creating request body");
            return;
        }
        String url = context.getString(R.string.api_base_url)+context.getString(R.string.records_import_url);

        apiUtils.makePostRequestWithTokenCallback(
                url,
                sessionManager.getAccessToken(),
                body.toString(),
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        callback.onRecordImported();
                    } else if (response instanceof ApiResponse.Error) {
                        String error = ((ApiResponse.Error) response).getMessage();
                        Log.e("RecordsRepository", "Error importing record: " + error);
                        callback.onImportFailed(error);
                    }
                    return null;
                }
        );
    }

    /**
     * The template is filled with the invite code first and the session user's id second, so its
     * placeholders must expect them in that order. The PUT body is empty because both values
     * travel in the URL.
     */
    public void joinRecord(String inviteCode, JoinCallback callback) {
        String urlTemplate = context.getString(R.string.records_join_url);
        String urlWithInviteCodeAndUserId = context.getString(R.string.api_base_url)+String.format(urlTemplate, inviteCode, sessionManager.getUserId());

        apiUtils.makePutRequestWithTokenCallback(
                urlWithInviteCodeAndUserId,
                sessionManager.getAccessToken(),
                "", // Empty body for PUT request
                response -> {
                    if (response instanceof ApiResponse.Success) {
                        callback.onRecordJoined();
                    } else if (response instanceof ApiResponse.Error) {
                        String error = ((ApiResponse.Error) response).getMessage();
                        Log.e("RecordsRepository", "Error joining record: " + error);
                        callback.onJoinFailed(error);
                    }
                    return null;
                }
        );
    }
}
