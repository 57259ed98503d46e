/*
 * Turns an AccountFetchFilter into a POST body, sends it with the session's access token to one of
 * several account report endpoints, and parses the JSON result into model objects handed to a
 * callback. Each public fetch method only picks a resource URL and a parser: list endpoints go
 * through findAccounts, detail endpoints through findDoubleItems or findTripleItems, and whole
 * reports through findBalanceSheet or findProfitAndLoss. Every request body also carries the
 * session user id and, when set, the entity id from the static
 * MainApplication.currentDoubleColumnEntity, so that field must be assigned before a fetch that
 * needs it. Results arrive only through the callback, since every method returns void.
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsRepository {
    /**
     * At most one of these runs per request: the list with its paging on success, or a message on
     * an API error or a parse failure.
     */
    public interface FetchCallback {
        void onAccountsFetched(List<AccountListItem> accounts,
                               TransactionPagination pagination);
        void onFetchFailed(String errorMessage);
    }
    /**
     * Used by the ledger and trading detail fetches; the pagination passed here is built locally
     * so the whole result counts as one page.
     */
    public interface FetchDoubleItemCallback {
        void onDoubleItemsFetched(List<DoubleItem> items,
                               TransactionPagination pagination);
        void onFetchFailed(String errorMessage);
    }

    /**
     * Used by the stock valuation fetches, with paging read from the server response.
     */
    public interface FetchTripleItemCallback {
        void onTripleItemsFetched(List<TripleItem> items,
                               TransactionPagination pagination);
        void onFetchFailed(String errorMessage);
    }

    public interface FetchBalanceSheetCallback {
        void onBalanceSheetFetched(BalanceSheet balanceSheet);
        void onFetchFailed(String errorMessage);
    }

    public interface FetchProfitAndLossCallback {
        void onProfitAndLossFetched(ProfitAndLoss profitAndLoss);
        void onFetchFailed(String errorMessage);
    }

    private final Context context;
    private final ApiUtils apiUtils;
    /**
     * Source of the user id put into every request body and of the access token sent with every
     * request.
     */
    private final SessionManager sessionManager;


    /**
     * ApiUtils is taken from MainApplication once at construction and kept for this repository's
     * lifetime; the SessionManager is created here from the given context.
     */
    public AccountsRepository(Context context) {
        this.context = context;
        this.apiUtils = MainApplication.getApiUtils();
        this.sessionManager = new SessionManager(context);
    }

    /**
     * Each fetch method joins the base URL resource with an endpoint resource and hands off to a
     * shared parser; list fetches like this one keep server-side paging driven by the filter's
     * page and per_page.
     */
    public void fetchLedgerAccounts(AccountFetchFilter filterData, FetchCallback callback) {
        JSONObject requestBody = createRequestBody(filterData);
        String url = context.getString(R.string.api_base_url) + context.getString(R.string.accounts_ledger_list_url);
        findAccounts(url, requestBody, callback);
    }

    public void fetchStockValuationAccounts(AccountFetchFilter filterData,FetchCallback callback) {
        JSONObject requestBody = createRequestBody(filterData);
        String url = context.getString(R.string.api_base_url) + context.getString(R.string.accounts_stock_list_url);
        findAccounts(url, requestBody, callback);
    }

    public void fetchTradingAccounts(AccountFetchFilter filterData,FetchCallback callback) {
        JSONObject requestBody = createRequestBody(filterData);
        String url = context.getString(R.string.api_base_url) + context.getString(R.string.accounts_trading_list_url);
        findAccounts(url, requestBody, callback);
    }

    /**
     * Ledger detail passes isTrading false, so the response must hold credit_transactions and
     * debit_transactions arrays and the rows come back date-sorted.
     */
    public void fetchLedgerDetail(AccountFetchFilter filterData,FetchDoubleItemCallback callback) {
        JSONObject requestBody = createRequestBody(filterData);
        String url = context.getString(R.string.api_base_url) + context.getString(R.string.accounts_ledger_url);
        findDoubleItems(url, requestBody, callback,false);
    }

    /**
     * Trading details pass isTrading true: the response is read as credit and debit objects whose
     * keys become row labels, with no dates and no sorting.
     */
    public void fetchTradingAccountDetails(AccountFetchFilter filterData,FetchDoubleItemCallback callback) {
        JSONObject requestBody = createRequestBody(filterData);
        String url = context.getString(R.string.api_base_url) + context.getString(R.string.accounts_trading_url);
        findDoubleItems(url, requestBody, callback,true);
    }

    public void fetchOverallTradingAccountDetails(AccountFetchFilter filterData,FetchDoubleItemCallback callback) {
        JSONObject requestBody = createRequestBody(filterData);
        String url = context.getString(R.string.api_base_url) + context.getString(R.string.accounts_trading_overall_url);
        findDoubleItems(url, requestBody, callback,true);
    }

    /**
     * Stock valuation detail responses are paged like the account lists, with each element parsed
     * by TripleItem.
     */
    public void fetchStockValuationDetails(AccountFetchFilter filterData,FetchTripleItemCallback callback) {
        JSONObject requestBody = createRequestBody(filterData);
        String url = context.getString(R.string.api_base_url) + context.getString(R.string.accounts_stock_valuation_url);
        findTripleItems(url, requestBody, callback);
    }

    public void fetchOverallStockValuationDetails(AccountFetchFilter filterData,FetchTripleItemCallback callback) {
        JSONObject requestBody = createRequestBody(filterData);
        String url = context.getString(R.string.api_base_url) + context.getString(R.string.accounts_stock_overall_url);
        findTripleItems(url, requestBody, callback);
    }

    public void fetchBalanceSheet(AccountFetchFilter filterData,FetchBalanceSheetCallback callback) {
        JSONObject requestBody = createRequestBody(filterData);
        String url = context.getString(R.string.api_base_url) + context.getString(R.string.accounts_balance_sheet_url);
        findBalanceSheet(url, requestBody, callback);
    }

    public void fetchProfitAndLoss(AccountFetchFilter filterData,FetchProfitAndLossCallback callback) {
        JSONObject requestBody = createRequestBody(filterData);
        String url = context.getString(R.string.api_base_url) + context.getString(R.string.accounts_pnl_url);
        findProfitAndLoss(url, requestBody, callback);
    }

    /**
     * record_id and user_id are always put, while per_page, page and the dates are added only when
     * the filter holds a non-null value, so an unset filter field leaves the key out rather than
     * sending JSON null. If a put throws, the exception is only printed and the partly filled body
     * is still returned and sent.
     */
    private JSONObject createRequestBody(AccountFetchFilter filterData) {
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("record_id", filterData.getRecordId());
            requestBody.put("user_id", this.sessionManager.getUserId());
            // Reads global state: the entity id depends on whichever entity is currently stored in
            // MainApplication, not on the filter.
            if(MainApplication.currentDoubleColumnEntity != null) {
                requestBody.put("entity_id", MainApplication.currentDoubleColumnEntity.getId());
            }
            if (filterData.getPerPage()!= null) {
                requestBody.put("per_page", filterData.getPerPage());
            }
            if (filterData.getPage() != null) {
                requestBody.put("page", filterData.getPage());
            }
            if (filterData.getStartDate() != null) {
                requestBody.put("start_date", filterData.getStartDate());
            }
            if (filterData.getEndDate() != null) {
                requestBody.put("end_date", filterData.getEndDate());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestBody;
    }
    /**
     * Expects a data array plus per_page, total, current_page and last_page; any missing key or
     * malformed element throws JSONException, which discards the whole list and reports Error
     * parsing response instead of partial results.
     */
    private void findTripleItems(String url,JSONObject requestBody,FetchTripleItemCallback callback){
        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                try {
                    JSONObject responseObject = new JSONObject(((ApiResponse.Success) response).getData());

                    JSONArray dataArray = responseObject.getJSONArray("data");
                    List<TripleItem> items = new ArrayList<>();

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject itemJson = dataArray.getJSONObject(i);
                        items.add(new TripleItem(itemJson));
                    }
                    callback.onTripleItemsFetched(items, new TransactionPagination(
                            responseObject.getInt("per_page"),
                            responseObject.getInt("total"),
                            responseObject.getInt("current_page"),
                            responseObject.getInt("last_page")
                    ));
                } catch (JSONException e) {
                    Log.e("AccountsRepository", "Error parsing triple items", e);
                    callback.onFetchFailed("Error parsing response");
                }
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error error = (ApiResponse.Error) response;
                String errorMessage = error.getMessage();
                Log.e("AccountsRepository", "Error fetching triple items: " + errorMessage);
                callback.onFetchFailed(errorMessage);
            }
            // The request callback is value-returning, so null is returned; results reach the
            // caller only through the fetch callback, and only Success and Error results invoke
            // it.
            return null;
        });
    }
    /**
     * Builds one flat list of debit and credit rows from one of two response shapes chosen by
     * isTrading, then reports it as a single page. Example: a trading response with credit {Sales:
     * 500} and debit {Purchases: 300} yields two rows, Sales with cr 500 and Purchases with dr
     * 300, and pagination (1, 2, 1, 1).
     */
    private void findDoubleItems(String url,JSONObject requestBody,FetchDoubleItemCallback callback,boolean isTrading){
        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                try {
                    JSONObject responseObject = new JSONObject(((ApiResponse.Success) response).getData());

                    List<DoubleItem> items = new ArrayList<>();

                    // Sorting is done only in the ledger branch because trading rows have a null
                    // datetime and compareTo would throw on them. The ledger sort compares
                    // strings, so it is chronological only while every transaction_date uses the
                    // same fixed-width format; the sort is stable, so rows with equal datetimes
                    // keep credits ahead of debits.
                    if (isTrading) {
                        JSONObject creditObject = responseObject.getJSONObject("credit");
                        String creditKey;

                        Iterator<String> creditIterator = creditObject.keys();

                        while (creditIterator.hasNext()) {
                            creditKey = creditIterator.next();
                            // Argument order is (action, datetime, object, indirect_object, dr,
                            // cr), so credit values go in the last slot and dr stays null.
                            items.add(new DoubleItem(creditKey, null, null, null,null, creditObject.getDouble(creditKey)));
                        }

                        JSONObject debitObject = responseObject.getJSONObject("debit");
                        String debitKey;

                        Iterator<String> debitIterator = debitObject.keys();

                        while (debitIterator.hasNext()) {
                            debitKey = debitIterator.next();
                            // Debit values go in the dr slot with cr null; all credit rows are
                            // added before any debit row, each group in the order the JSON key
                            // iterator yields.
                            items.add(new DoubleItem(debitKey, null, null, null, debitObject.getDouble(debitKey), null));
                        }
                    } else {
                        JSONArray creditDataArray = responseObject.getJSONArray("credit_transactions");
                        JSONArray debitDataArray = responseObject.getJSONArray("debit_transactions");

                        for (int i = 0; i < creditDataArray.length(); i++) {
                            JSONObject itemJson = creditDataArray.getJSONObject(i);
                            // The flag picks the column: false stores the amount as cr, true as
                            // dr.
                            items.add(new DoubleItem(itemJson,false));
                        }

                        for (int i = 0; i < debitDataArray.length(); i++) {
                            JSONObject itemJson = debitDataArray.getJSONObject(i);
                            items.add(new DoubleItem(itemJson,true));
                        }

                        // Sort items based on the datetime field
                        Collections.sort(items, (item1, item2) -> item1.getDatetime().compareTo(item2.getDatetime()));
                    }
                    // No paging comes from the server here: per_page 1, total equal to the row
                    // count, and current and last page 1 present the full list as one page.
                    callback.onDoubleItemsFetched(items, new TransactionPagination(
                            1,
                            items.size(),
                            1,
                            1
                    ));
                } catch (JSONException e) {
                    Log.e("AccountsRepository", "Error parsing double items", e);
                    callback.onFetchFailed("Error parsing response");
                }
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error error = (ApiResponse.Error) response;
                String errorMessage = error.getMessage();
                Log.e("AccountsRepository", "Error fetching double items: " + errorMessage);
                callback.onFetchFailed(errorMessage);
            }
            return null;
        });
    }

    /**
     * Hands the whole parsed response to BalanceSheet, whose constructor throws on any missing
     * section; that is reported as a parse failure.
     */
    private void findBalanceSheet(String url, JSONObject requestBody, FetchBalanceSheetCallback callback) {
        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                try {
                    JSONObject responseObject = new JSONObject(((ApiResponse.Success) response).getData());

                    BalanceSheet balanceSheet = new BalanceSheet(responseObject);
                    callback.onBalanceSheetFetched(balanceSheet);
                } catch (JSONException e) {
                    Log.e("AccountsRepository", "Error parsing balance sheet", e);
                    callback.onFetchFailed("Error parsing response");
                }
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error error = (ApiResponse.Error) response;
                String errorMessage = error.getMessage();
                Log.e("AccountsRepository", "Error fetching balance sheet: " + errorMessage);
                callback.onFetchFailed(errorMessage);
            }
            return null;
        });
    }

    /**
     * Same flow as findBalanceSheet, with ProfitAndLoss as the parser.
     */
    private void findProfitAndLoss(String url, JSONObject requestBody, FetchProfitAndLossCallback callback){
        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                try {
                    JSONObject responseObject = new JSONObject(((ApiResponse.Success) response).getData());

                    ProfitAndLoss profitAndLoss = new ProfitAndLoss(responseObject);
                    callback.onProfitAndLossFetched(profitAndLoss);
                } catch (JSONException e) {
                    Log.e("AccountsRepository", "Error parsing profit and loss", e);
                    callback.onFetchFailed("Error parsing response");
                }
            } else if (response instanceof ApiResponse.Error) {
                ApiResponse.Error error = (ApiResponse.Error) response;
                String errorMessage = error.getMessage();
                Log.e("AccountsRepository", "Error fetching profit and loss: " + errorMessage);
                callback.onFetchFailed(errorMessage);
            }
            return null;
        });
    }

    /**
     * Same paged flow as findTripleItems but builds AccountListItem rows; one row missing a
     * required field fails the whole page.
     */
    private void findAccounts(String url,JSONObject requestBody,FetchCallback callback){
        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), requestBody.toString(), response -> {
            if (response instanceof ApiResponse.Success) {
                try {
                    JSONObject responseObject = new JSONObject(((ApiResponse.Success) response).getData());
                    JSONArray dataArray = responseObject.getJSONArray("data");
                    List<AccountListItem> items = new ArrayList<>();

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject itemJson = dataArray.getJSONObject(i);
                        items.add(new AccountListItem(itemJson));
                    }
                    callback.onAccountsFetched(items, new TransactionPagination(
                            responseObject.getInt("per_page"),
                            responseObject.getInt("total"),
                            responseObject.getInt("current_page"),
                            responseObject.getInt("last_page")
                    ));
                } catch (JSONException e) {
                    Log.e("AccountsRepository", "Error parsing accounts", e);
                    callback.onFetchFailed("Error parsing response");
                }
            } else if (response instanceof ApiResponse.Error) {
                // API errors pass the returned message straight to the caller, while parse
                // failures use a fixed message.
                ApiResponse.Error error = (ApiResponse.Error) response;
                String errorMessage = error.getMessage();
                Log.e("AccountsRepository", "Error fetching accounts: " + errorMessage);
                callback.onFetchFailed(errorMessage);
            }
            return null;
        });
    }
}
