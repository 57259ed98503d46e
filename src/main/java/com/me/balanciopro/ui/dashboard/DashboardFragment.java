/*
 * Shows the signed-in user's greeting and avatar, a list of KPIs, and asset and liability totals
 * for one record chosen from a spinner. fetchKpis loads every KPI for the user, keeps them all in
 * allKpiItems, and fills the spinner with the distinct records they belong to. Choosing a record
 * filters that list into displayedKpiItems and starts two total requests. Network answers arrive
 * through callbacks, and each totals answer is matched against totalsBody so only the latest
 * selection is shown. An adapter observer keeps the empty-state image in step with the KPI list.
 */
package com.me.balanciopro.ui.dashboard;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.activities.ProfileActivity;
import com.me.balanciopro.adapters.KpiAdapter;
import com.me.balanciopro.models.DashboardKpiItem;
import com.me.balanciopro.models.RecordItem;
import com.me.balanciopro.utils.ApiResponse;
import com.me.balanciopro.utils.ApiUtils;
import com.me.balanciopro.utils.SessionManager;
import com.me.balanciopro.utils.TimeUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    private SessionManager sessionManager;
    private ApiUtils apiUtils;
    private TextView assetsTextView, liabilitiesTextView;
    private LinearLayout profile;
    private TextView usernameTextView;
    private ImageView profileImageView;
    private RecyclerView kpiRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private ImageView emptyFolderView;
    private Spinner recordSpinner;
    /**
     * Backing list of recordAdapter, rebuilt on each KPI fetch from the records the KPIs name,
     * with one entry per distinct record.
     */
    private ArrayList<RecordItem> records;
    /**
     * Every KPI from the last successful fetch, across all records; filterAndDisplayKpis selects
     * from this list.
     */
    private ArrayList<DashboardKpiItem> allKpiItems;
    /**
     * The subset for the selected record. It is handed to kpiAdapter once and afterwards only
     * cleared and refilled, never reassigned.
     */
    private ArrayList<DashboardKpiItem> displayedKpiItems;
    private KpiAdapter kpiAdapter;
    private ArrayAdapter<RecordItem> recordAdapter;
    /** Body of the latest totals request; an answer to any older one is dropped. */
    private String totalsBody;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sessionManager = new SessionManager(getContext());
        apiUtils = MainApplication.getApiUtils();
        profile = view.findViewById(R.id.profile_details_cont);
        usernameTextView = view.findViewById(R.id.textView12);
        profileImageView = view.findViewById(R.id.profile);
        kpiRecyclerView = view.findViewById(R.id.kpi_recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressBar = view.findViewById(R.id.progressBar);
        emptyFolderView = view.findViewById(R.id.empty_folder_view);
        recordSpinner = view.findViewById(R.id.spinner);
        assetsTextView = view.findViewById(R.id.textView180);
        liabilitiesTextView = view.findViewById(R.id.textView80);

        usernameTextView.setText("Hi " + sessionManager.getUsername());

        String imageUrl = sessionManager.getImageUrl();
        Glide.with(this)
                .load(imageUrl)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.profile_placeholder)
                .error(R.drawable.profile_placeholder)
                .into(profileImageView);

        profile.setOnClickListener(view2 -> {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            startActivity(intent);
        });

        allKpiItems = new ArrayList<>();
        displayedKpiItems = new ArrayList<>();
        kpiAdapter = new KpiAdapter(getContext(), displayedKpiItems);
        kpiRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        kpiRecyclerView.setAdapter(kpiAdapter);

        // Each change to the shown KPI list re-runs checkIsEmpty, so the empty-folder image and
        // the list swap visibility without each caller doing it.
        kpiAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkIsEmpty();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                checkIsEmpty();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                checkIsEmpty();
            }
        });

        records = new ArrayList<>();

        // Pull-to-refresh runs the same full KPI load as the first display.
        swipeRefreshLayout.setOnRefreshListener(this::fetchKpis);

        recordSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Filtering is local and immediate; only the totals go back to the server.
                RecordItem selectedRecord = (RecordItem) parent.getItemAtPosition(position);
                filterAndDisplayKpis(selectedRecord);
                fetchAssetsAndLiabilities(selectedRecord);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // This is the first load; the spinner stays empty until it answers.
        fetchKpis();
    }

    private void fetchKpis() {
        // The swipe indicator is dismissed at once and the progress bar shows the wait instead, so
        // a pull never leaves both spinning.
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.VISIBLE);

        // kpis_url is formatted with the user id and appended to the base URL.
        String url = getString(R.string.api_base_url) + String.format(getString(R.string.kpis_url), sessionManager.getUserId());

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), "{}", response -> {
            // The progress bar is hidden before any other check, so it also clears when the answer
            // is an error or unreadable.
            progressBar.setVisibility(View.GONE);
            // Once the user has left the dashboard the fragment has no context, so the answer is
            // dropped.
            if (getContext() == null) return null;
            if (response instanceof ApiResponse.Success) {
                try {
                    JSONObject jsonResponse = new JSONObject(((ApiResponse.Success) response).getData());
                    JSONArray jsonArray = jsonResponse.getJSONArray("kpis");

                    // Old KPIs are dropped only once the response and its kpis array have parsed,
                    // so a failed request keeps the previous list.
                    allKpiItems.clear();
                    // Each KPI carries its record. The set collapses records that compare equal,
                    // so the spinner gets one entry per distinct record, in the set's iteration
                    // order rather than response order.
                    HashSet<RecordItem> recordSet = new HashSet<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        DashboardKpiItem kpiItem = new DashboardKpiItem(jsonObject);
                        allKpiItems.add(kpiItem);
                        recordSet.add(new RecordItem(jsonObject.getJSONObject("record")));
                    }

                    records.clear();
                    records.addAll(recordSet);

                    // A fresh adapter is set over the refilled records list on every fetch.
                    recordAdapter = new ArrayAdapter<>(getContext(), R.layout.custom_spinner_item, records);
                    recordAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
                    recordSpinner.setAdapter(recordAdapter);
                    recordAdapter.notifyDataSetChanged();

                    // With no records the shown list is emptied, which through the observer shows
                    // the empty-folder image.
                    if (records.isEmpty()) {
                        displayedKpiItems.clear();
                        kpiAdapter.notifyDataSetChanged();
                    } else if (recordSpinner.getSelectedItem() == null) {
                        // This method picks the first record and loads its KPIs and totals itself
                        // only when the spinner reports no selection.
                        recordSpinner.setSelection(0);
                        filterAndDisplayKpis(records.get(0));
                        fetchAssetsAndLiabilities(records.get(0));
                    }

                    checkIsEmpty();

                } catch (JSONException e) {
                    showSnackbar("Error parsing data");
                    Log.d("DashboardFragment", "Error parsing data: " + e.getMessage());
                }
            } else if (response instanceof ApiResponse.Error) {
                showSnackbar("Error fetching dashboard data.");
                Log.d("DashboardFragment", ((ApiResponse.Error) response).getMessage());
            }
            return null;
        });
    }

    private void fetchAssetsAndLiabilities(RecordItem recordItem) {
        // The body names the record and user and asks for the span from a year ago to now. Its
        // string form also tags the requests it starts.
        JSONObject body = new JSONObject();
        try {
            body.put("record_id", recordItem.getId());
            body.put("user_id", sessionManager.getUserId());
            body.put("start_date", TimeUtils.getFormattedDateOneYearAgo());
            body.put("end_date", TimeUtils.getFormattedDateNow());
        } catch (JSONException e) {
            Log.e("DashboardFragment", "Error creating request body", e);
            return;
        }

        // Assets and liabilities are two independent requests; each writes only its own view,
        // whichever finishes first, unless another record was chosen since.
        totalsBody = body.toString();
        fetchTotal(getString(R.string.assets_url), body.toString(), assetsTextView, recordItem.getRecordCurrencyCode());
        fetchTotal(getString(R.string.liabilities_url), body.toString(), liabilitiesTextView, recordItem.getRecordCurrencyCode());
    }

    private void fetchTotal(String endpoint, String body, TextView textView, String currencyCode) {
        String url = getString(R.string.api_base_url) + endpoint;

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), body, response -> {
            // Bodies are compared by content, so a repeated request for the same record with the
            // same dates also counts as current.
            if (!body.equals(totalsBody)) return null;
            if (response instanceof ApiResponse.Success) {
                try {
                    JSONObject jsonResponse = new JSONObject(((ApiResponse.Success) response).getData());
                    // The response shape isn't fixed here: every number anywhere in it is added
                    // up.
                    double total = parseJsonAndSumValues(jsonResponse);
                    // The sign is dropped, so a total of -59.5 shows as 59.5, which then rounds to
                    // 60.
                    double value = Math.abs(total);

                    // Currency formatter without fraction digits
                    NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                    numberFormat.setMaximumFractionDigits(0);
                    numberFormat.setMinimumFractionDigits(0);

                    // Check if currencyCode is missing or looks like an ISO currency code
                    if (currencyCode == null || currencyCode.matches("[A-Z]{3}")) {
                        // Use the Currency.getInstance() method, falling back to the default currency

                        try {
                            // A null code makes Currency.getInstance throw, and so does an unknown
                            // three-letter code. The catch then formats the unrounded value with
                            // the locale's default currency, where the zero fraction digits set
                            // above still round it.
                            numberFormat.setCurrency(Currency.getInstance(currencyCode));
                            // The value is rounded to whole units, half up: 1234.9 shows as 1235 in
                            // the currency format.
                            textView.setText(numberFormat.format(Math.round(value)));
                        } catch (Exception e) {
                            textView.setText(numberFormat.format(value));
                        }
                    } else {
                        // Use the provided currency symbol
                        String formattedValue = numberFormat.format(Math.round(value));

                        // Remove trailing currency codes and any characters except digits, comma, period, single quote, whitespace and minus
                        formattedValue = formattedValue.replaceAll("(?<=\\d)[A-Z]{3}|[^\\d.,'\\s-]", "").trim();

                        // Any other code is treated as a symbol. The locale currency text is
                        // stripped of its symbol and letters, and then the code is prefixed. With
                        // a US locale and code Rs, 1234.6 becomes $1,235, then 1,235, then
                        // Rs1,235.
                        textView.setText(currencyCode + formattedValue);
                    }

                } catch (JSONException e) {
                    // The total of the record chosen before is cleared, not left as this one's.
                    textView.setText("");
                    Log.d("DashboardFragment", "Error parsing total: " + e.getMessage());
                }
            } else if (response instanceof ApiResponse.Error) {
                // A failed request also blanks the view rather than leaving the previous record's
                // total.
                textView.setText("");
                Log.d("DashboardFragment", "Error fetching total: " + ((ApiResponse.Error) response).getMessage());
            }
            return null;
        });
    }

    // Sums all numeric values of the response, including those in nested objects
    private double parseJsonAndSumValues(JSONObject jsonObject) throws JSONException {
        // Only numbers and nested objects count; arrays, strings, booleans and nulls add nothing.
        // For {"a":100,"b":{"c":-40.5},"d":"7"} the result is 59.5.
        double totalSum = 0.0;
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                totalSum += parseJsonAndSumValues((JSONObject) value);
            } else if (value instanceof Number) {
                totalSum += ((Number) value).doubleValue();
            }
        }
        return totalSum;
    }

    private void filterAndDisplayKpis(RecordItem selectedRecord) {
        // A null record leaves the shown list unchanged.
        if (selectedRecord == null) {
            return;
        }

        displayedKpiItems.clear();
        // Both branches keep the KPIs whose record_id equals the record's id, in fetched order.
        // Streams need API level 24, so older devices use the loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            displayedKpiItems.addAll(allKpiItems.stream()
                    .filter(kpi -> kpi.record_id == selectedRecord.getId())
                    .collect(Collectors.toList()));
        } else {
            for (DashboardKpiItem kpi : allKpiItems) {
                if (kpi.record_id == selectedRecord.getId()) {
                    displayedKpiItems.add(kpi);
                }
            }
        }

        // The observer's onChanged then updates the empty-state views.
        kpiAdapter.notifyDataSetChanged();
    }

    private void checkIsEmpty() {
        // Exactly one of the image and the list is visible; with zero items the image shows.
        emptyFolderView.setVisibility(kpiAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        kpiRecyclerView.setVisibility(kpiAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    private void showSnackbar(String message) {
        // Once the view is destroyed there is nothing to anchor the snackbar to, so the message is
        // dropped.
        if (getView() != null) {
            Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT).show();
        }
    }

}
