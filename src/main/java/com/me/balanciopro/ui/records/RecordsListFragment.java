/*
 * Shows the signed-in user's records in a two-column grid under a header of credit balance, plan
 * name and monthly free credit, and runs the record actions: create, import, join, search, open,
 * edit, delete, copy invite code, export and access changes. Record work goes through
 * RecordsRepository, whose callbacks switch to the UI thread before touching views, while the
 * header comes from ApiUtils requests that end in revealHeader. Each list load refills the shared
 * records list and attaches a fresh RecordAdapter whose observer toggles the empty image. The
 * recordToExport field decides whether a granted permission continues to export or to import.
 */
package com.me.balanciopro.ui.records;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.google.android.material.snackbar.Snackbar;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.activities.CreditPointHistoryActivity;
import com.me.balanciopro.activities.ProfileActivity;
import com.me.balanciopro.activities.RecordXTransactionsActivity;
import com.me.balanciopro.adapters.GridSpacingItemDecoration;
import com.me.balanciopro.adapters.RecordAdapter;
import com.me.balanciopro.models.RecordItem;
import com.me.balanciopro.models.RecordUser;
import com.me.balanciopro.models.RecordsRepository;
import com.me.balanciopro.utils.ApiResponse;
import com.me.balanciopro.utils.ApiUtils;
import com.me.balanciopro.utils.SessionManager;
import com.mynameismidori.currencypicker.CurrencyPicker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordsListFragment extends Fragment implements RecordAdapter.OnRecordActionListener{
    private RecyclerView recyclerView;
    private RecordAdapter adapter;
    /**
     * One list instance is shared with every RecordAdapter built here; loads clear and refill it
     * in place rather than replacing it, so each new adapter reads the same object.
     */
    private List<RecordItem> records = new ArrayList<>();
    private TextView creditPointsTextView;
    private TextView subscriptionTextView;
    private TextView freeCreditTextView;
    private ImageView profileImageView;
    private TextView usernameTextView;
    private ProgressBar creditProgressBar;
    private EditText searchInput;
    private LinearLayout creditPointsLayout;
    private LinearLayout subscriptionInfoLayout;

    private SessionManager sessionManager;
    private ApiUtils apiUtils;
    private ProgressBar progressBar;
    private RecordsRepository recordsRepository;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Covers the credit and subscription header while it loads; it is started once in
     * onViewCreated and stopped by revealHeader, so pull-to-refresh reloads the header values
     * without showing the shimmer again.
     */
    private ShimmerFrameLayout shimmerContainer;
    private ImageView emptyFolderView;

    /**
     * Subfolder under the public Downloads folder that receives every exported file, in both the
     * MediaStore path and the direct-file path.
     */
    private static final String EXPORT_DIRECTORY_NAME = "BalancioPro";
    /**
     * Record waiting for the export dialog. onExport sets it before a possible permission prompt
     * and the import option sets it to null, so the shared permission callback can tell which flow
     * asked. It is not cleared after an export, so the import option has to keep resetting it.
     */
    private RecordItem recordToExport;

    /**
     * Result of the system file picker; an OK result with data hands the chosen Uri to
     * importRecordFromJson.
     */
    private ActivityResultLauncher<Intent> importFileLauncher;
    /**
     * One launcher serves both the read permission for import and the write permission for export
     * before Android 10; its callback routes on recordToExport.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;


    /**
     * Returns the inflated layout without attaching it, since the fragment manager adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_records_list, container, false);
    }

    /**
     * Builds everything once per view: the session, API and repository helpers first, then views
     * and click handlers, then the first loads, then the search watcher and the two result
     * launchers. The helpers have to exist before fetchRecords, fetchCreditBalance and
     * fetchSubscriptionStatus run, because those methods read them right away.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sessionManager = new SessionManager(requireContext());
        apiUtils = MainApplication.getApiUtils();
        recordsRepository = new RecordsRepository(requireContext());
        recyclerView = view.findViewById(R.id.recycler_records);
        // Nested scrolling is turned off so the grid does not pass its scroll events to a
        // nested-scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        creditPointsTextView = view.findViewById(R.id.textView180);
        subscriptionTextView = view.findViewById(R.id.textView23);
        freeCreditTextView = view.findViewById(R.id.textView1800);
        usernameTextView = view.findViewById(R.id.textView12);
        profileImageView = view.findViewById(R.id.imageView3);
        creditProgressBar = view.findViewById(R.id.progressBar2);
        creditPointsLayout = view.findViewById(R.id.credit_points_layout);
        subscriptionInfoLayout = view.findViewById(R.id.subscription_info_layout);
        searchInput = view.findViewById(R.id.search_input);
        progressBar = view.findViewById(R.id.progressBar);
        shimmerContainer = view.findViewById(R.id.shimmer_view_container);
        emptyFolderView = view.findViewById(R.id.empty_folder_view);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        View newBtn = view.findViewById(R.id.new_btn);

        // Tapping the credit header opens the credit history screen; the profile image and the
        // greeting below both open the profile screen.
        creditPointsLayout.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), CreditPointHistoryActivity.class);
            startActivity(intent);
        });

        newBtn.setOnClickListener(v -> showNewRecordOptions());

        // The name is read from the session once, so it stays as it was when the view was built
        // until the view is recreated.
        usernameTextView.setText("Hi " + sessionManager.getUsername());

        // Glide ties the request to this fragment's lifecycle; the placeholder shows while loading
        // and also replaces a failed load, and the circle crop applies to the loaded image.
        String imageUrl = sessionManager.getImageUrl();
        Glide.with(this)
                .load(imageUrl)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.profile_placeholder)
                .error(R.drawable.profile_placeholder)
                .into(profileImageView);

        profileImageView.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            startActivity(intent);
        });

        usernameTextView.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            startActivity(intent);
        });

        // --- Grid Layout Manager ---
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        // Two columns; this span count has to match the first argument given to
        // GridSpacingItemDecoration below.
        recyclerView.setLayoutManager(layoutManager);

        // --- Grid Spacing ---
        int spacing = dpToPx(8); // 8dp
        // The decoration takes pixels, not dp, so the gap scales with the screen density.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacing, true));

        // The shimmer covers the credit and subscription header until the subscription chain
        // finishes. It is stopped in fetchSubscriptionFeatures, or in fetchSubscriptionStatus when
        // there is no active subscription or the request fails.
        shimmerContainer.startShimmer();

        // The three loads run independently and may finish in any order: the list fills on its
        // own, the balance text updates on its own, and the subscription request may lead to a
        // second request before the header is revealed.
        fetchRecords();
        fetchCreditBalance();
        fetchSubscriptionStatus();

        // A pull repeats the same three loads. fetchRecords turns the pull indicator off at once,
        // so the main progress bar shows for the rest of the wait.
        this.swipeRefreshLayout.setOnRefreshListener(() -> {
            fetchRecords();
            fetchCreditBalance();
            fetchSubscriptionStatus();
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The empty image is hidden while a load is pending; checkIsEmpty shows it again
                // when the new adapter reports no items.
                emptyFolderView.setVisibility(View.GONE);
                // Clearing the query reloads the full list; any other text runs a server search.
                // No debounce is applied, so each character sends its own request; a search answer
                // that arrives after the text has changed is dropped in searchRecords.
                if (TextUtils.isEmpty(s.toString())) {
                    fetchRecords();
                } else {
                    searchRecords(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // A granted result continues the flow that asked: with a pending export record it reopens
        // the export dialog, otherwise it opens the import picker. A refusal only shows a message,
        // and recordToExport keeps its value.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        if (recordToExport != null) {
                            showExportOptionsDialog(recordToExport);
                        } else {
                            openFilePicker(); // If it was for import
                        }
                    } else {
                        showSnackbar("Storage permission is required to perform this action.");
                    }
                }
        );

        // A cancelled picker, or one that returns no data, leaves the screen unchanged.
        importFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        importRecordFromJson(uri);
                    }
                }
        );
    }

    /**
     * Each choice is matched by comparing its label, so the strings in options and in the checks
     * below must stay identical.
     */
    private void showNewRecordOptions() {
        final CharSequence[] options = {"Create Manually", "Import from JSON", "Join with Code"};
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("New Record");
        builder.setItems(options, (dialog, item) -> {
            if (options[item].equals("Create Manually")) {
                showCreateRecordDialog();
            } else if (options[item].equals("Import from JSON")) {
                // Check for permission
                String permission;
                // From Android 13 the read-storage permission is split into media permissions, so
                // READ_MEDIA_IMAGES is the one checked there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permission = Manifest.permission.READ_MEDIA_IMAGES;
                } else {
                    permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                }

                if (ContextCompat.checkSelfPermission(requireContext(), permission)
                        == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                } else {
                    // No record pending export, so a granted permission leads to the import picker
                    this.recordToExport = null;
                    this.requestPermissionLauncher.launch(permission);
                }
            } else if (options[item].equals("Join with Code")) {
                showJoinRecordDialog();
            }
        });
        builder.show();
    }

    /**
     * ACTION_GET_CONTENT is limited to application/json; the picked file comes back through
     * importFileLauncher.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/json");
        this.importFileLauncher.launch(intent);
    }

    /**
     * Reads the whole file into memory as text on the calling thread, then hands it to
     * recordsRepository.importRecord; the progress bar stays up until one of the two callbacks
     * answers.
     */
    private void importRecordFromJson(Uri uri) {
        // The stream is closed when the block ends, also when a read throws.
        try (InputStream inputStream = requireContext().getContentResolver().openInputStream(uri)) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine strips line endings and the lines are joined with nothing between them;
            // valid JSON never needs a line break between tokens, so a valid file stays valid
            // after joining.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            String jsonString = stringBuilder.toString();

            // The progress bar appears only after the file has been read; a read error goes
            // straight to the catch below without showing it.
            progressBar.setVisibility(View.VISIBLE);
            recordsRepository.importRecord(jsonString, new RecordsRepository.ImportCallback() {
                @Override
                public void onRecordImported() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            showSnackbar("Record imported successfully.");
                            // A successful import reloads the full list, which also replaces any
                            // search results on screen.
                            fetchRecords();
                        });
                    }
                }

                @Override
                public void onImportFailed(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            showSnackbar(error);
                        });
                    }
                }
            });

        } catch (IOException e) {
            // Covers failures to open or read the Uri; the repository is never called in that
            // case.
            e.printStackTrace();
            showSnackbar("Failed to read file.");
        }
    }


    /**
     * Uses the layout's own buttons rather than dialog buttons, so a failed check leaves the
     * dialog open with the typed text.
     */
    private void showCreateRecordDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.custom_new_record, null);
        EditText nameInput = dialogView.findViewById(R.id.name);
        EditText descriptionInput = dialogView.findViewById(R.id.record_description);
        EditText currencyInput = dialogView.findViewById(R.id.currency);
        Button createBtn = dialogView.findViewById(R.id.createBtn);
        Button cancelBtn = dialogView.findViewById(R.id.cancelBtn);

        // Not focusable, so the field cannot be typed into; a tap opens the currency picker
        // instead.
        currencyInput.setFocusable(false);
        currencyInput.setOnClickListener(v -> {
            CurrencyPicker picker = CurrencyPicker.newInstance("Select Currency");
            picker.setListener((name, code, symbol, flagDrawableResID) -> {
                // The picker's symbol, not its code, fills the field, and that text is sent as the
                // currency code on create.
                currencyInput.setText(symbol);
                picker.dismiss();
            });
            picker.show(getParentFragmentManager(), "CURRENCY_PICKER");
        });

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();


        createBtn.setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim();
            String description = descriptionInput.getText().toString().trim();
            String currencyCode = currencyInput.getText().toString().trim();

            // The values are trimmed first, so a field of only spaces counts as empty.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(description) || TextUtils.isEmpty(currencyCode)) {
                showSnackbar("All fields are required.");
                return;
            }

            // The dialog closes only after the checks pass, just before the request starts.
            progressBar.setVisibility(View.VISIBLE);
            dialog.dismiss();
            recordsRepository.createRecord(name, description, currencyCode, new RecordsRepository.CreateCallback() {
                @Override
                public void onRecordCreated(RecordItem newRecord) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            showSnackbar("Record created successfully.");
                            fetchRecords();
                            // Runs against the adapter attached now, before the new fetch answers;
                            // the fetched adapter's observer updates the empty image again when it
                            // arrives.
                            checkIsEmpty();
                        });
                    }
                }

                @Override
                public void onCreateFailed(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            showSnackbar("Failed to create record: " + error);
                        });
                    }
                }
            });
        });

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Same pattern as the create dialog: custom buttons keep it open on an empty code, and a
     * successful join reloads the list.
     */
    private void showJoinRecordDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_join_record, null);
        EditText codeInput = dialogView.findViewById(R.id.et_code);
        Button joinBtn = dialogView.findViewById(R.id.joinBtn);
        Button cancelBtn = dialogView.findViewById(R.id.cancelBtn);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();

        joinBtn.setOnClickListener(v -> {
            String code = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                showSnackbar("Invitation code is required.");
                return;
            }

            progressBar.setVisibility(View.VISIBLE);
            dialog.dismiss();
            recordsRepository.joinRecord(code, new RecordsRepository.JoinCallback() {
                @Override
                public void onRecordJoined() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            showSnackbar("Successfully joined record.");
                            fetchRecords();
                        });
                    }
                }

                @Override
                public void onJoinFailed(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            showSnackbar("Failed to join record: " + error);
                        });
                    }
                }
            });
        });

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Replaces the shown list with every record from the repository. The pull indicator is cleared
     * at the start, not when data arrives. An answer that comes after the fragment has left its
     * activity is dropped.
     */
    private void fetchRecords() {
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.VISIBLE);
        recordsRepository.fetchRecords(fetchedRecords -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    records.clear();
                    records.addAll(fetchedRecords);
                    // A new adapter is built on each load over the same records list.
                    // setAdapterListeners has to run before notifyDataSetChanged so the observer
                    // sees that change and calls checkIsEmpty; with zero records the empty image
                    // shows and the grid hides.
                    adapter = new RecordAdapter(requireContext(), records, this);
                    setAdapterListeners();
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * Same steps as fetchRecords, with the repository's search in place of the full fetch.
     */
    private void searchRecords(String query) {
        progressBar.setVisibility(View.VISIBLE);

        swipeRefreshLayout.setRefreshing(false);

        recordsRepository.searchRecords(query, searchedRecords -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    // For example, typing "a" then "ab" starts two searches; if the "a" answer
                    // arrives while the box holds "ab", "a" differs from "ab" and the list is left
                    // alone.
                    if (!query.equals(searchInput.getText().toString())) return;
                    records.clear();
                    records.addAll(searchedRecords);
                    adapter = new RecordAdapter(requireContext(), records, this);
                    setAdapterListeners();
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * Loads the user's credit balance into the header text. The endpoint string resource is a
     * format pattern filled with the user id, then appended to the base URL.
     */
    private void fetchCreditBalance() {
        int userId = sessionManager.getUserId();
        String endpoint = String.format(getString(R.string.credit_point_balance_url), userId);
        String url = getString(R.string.api_base_url) + endpoint;

        apiUtils.makeGetRequestWithTokenCallback(url, sessionManager.getAccessToken(), response -> {
            // An answer that arrives after the fragment has left its activity is ignored before
            // any view is touched.
            if (getActivity() == null) return null;
            if (response instanceof ApiResponse.Success) {
                try {
                    JSONObject root = new JSONObject(((ApiResponse.Success) response).getData());
                    // getInt throws JSONException when balance is missing or cannot be read as a
                    // number, which leads to the parse message instead of a changed value.
                    int balance = root.getInt("balance");
                    creditPointsTextView.setText(String.valueOf(balance));
                } catch (JSONException e) {
                    Log.e("RecordsListFragment", "Error parsing credit balance", e);
                    showSnackbar("Failed to parse credit balance");
                }
            } else if (response instanceof ApiResponse.Error) {
                Log.e("RecordsListFragment", "Error fetching credit balance: " + ((ApiResponse.Error) response).getMessage());
                showSnackbar("Failed to fetch credit balance");
            }
            return null;
        });
    }

    /**
     * Asks for the user's active subscriptions by posting a status filter, shows the first plan's
     * name and chains to fetchSubscriptionFeatures with its id. Every ending other than that
     * chained call reveals the header here.
     */
    private void fetchSubscriptionStatus() {
        int userId = sessionManager.getUserId();
        String endpoint = String.format(getString(R.string.subscription_url), userId);
        String url = getString(R.string.api_base_url) + endpoint;

        // put only throws for a null key or a non-finite number, neither of which occurs with this
        // constant key and string value.
        JSONObject body = new JSONObject();
        try {
            body.put("subscription_status", "active");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), body.toString(), response -> {
            if (getActivity() == null) return null;

            if (response instanceof ApiResponse.Success) {
                try {
                    JSONObject root = new JSONObject(((ApiResponse.Success) response).getData());
                    JSONArray dataArray = root.getJSONArray("data");

                    // Only the first subscription in the array is used. With an empty array
                    // no name is shown and the features call is never made, so the header is
                    // revealed here.
                    if (dataArray.length() > 0) {
                        JSONObject subscriptionData = dataArray.getJSONObject(0);

                        // A missing subscription_name or subscription_id throws JSONException,
                        // which reveals the header through the catch below.
                        String subscriptionName = subscriptionData.getString("subscription_name");
                        subscriptionTextView.setText(subscriptionName);

                        int subscriptionId = subscriptionData.getInt("subscription_id");
                        fetchSubscriptionFeatures(subscriptionId);
                    } else {
                        revealHeader();
                    }

                } catch (JSONException e) {
                    revealHeader();
                    Log.e("RecordsListFragment", "Error parsing subscription data", e);
                    showSnackbar("Failed to parse subscription data");
                }
            } else if (response instanceof ApiResponse.Error) {
                revealHeader();
                Log.e("RecordsListFragment", "Error fetching subscription data: " + ((ApiResponse.Error) response).getMessage());
                showSnackbar("Failed to fetch subscription data");
            }
            return null;
        });
    }

    /** Ends the header's loading state: the shimmer stops and the credits and plan show. */
    private void revealHeader() {
        creditProgressBar.setVisibility(View.GONE);
        shimmerContainer.stopShimmer();
        shimmerContainer.setShimmer(null);
        creditPointsLayout.setVisibility(View.VISIBLE);
        subscriptionInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the plan id and looks for the credit_point_per_month feature to show the monthly free
     * credit. This is the last step of the header chain, so it reveals the header however the
     * request ends.
     */
    private void fetchSubscriptionFeatures(int subscriptionId) {
        String url = getString(R.string.api_base_url) + getString(R.string.subscription_features_url);

        JSONObject body = new JSONObject();
        try {
            body.put("subscription_id", subscriptionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        apiUtils.makePostRequestWithTokenCallback(url, sessionManager.getAccessToken(), body.toString(), response -> {
            if (getActivity() == null) return null;

            // Revealed before the answer is read, so a failed or unparsable features answer still
            // shows the balance and plan name.
            revealHeader();

            if (response instanceof ApiResponse.Success) {
                try {
                    JSONArray featuresArray = new JSONArray(((ApiResponse.Success) response).getData());
                    // Stops at the first matching feature; with no match the free-credit text
                    // keeps what it had. Each element needs a feature_code, or the loop ends in
                    // the JSONException catch. For example, a price of 50 gives the text "50 free
                    // credit/month".
                    for (int i = 0; i < featuresArray.length(); i++) {
                        JSONObject feature = featuresArray.getJSONObject(i);
                        if (feature.getString("feature_code").equals("credit_point_per_month")) {
                            int creditPrice = feature.getInt("feature_credit_point_price");
                            freeCreditTextView.setText(creditPrice + " free credit/month");
                            break;
                        }
                    }
                } catch (JSONException e) {
                    Log.e("RecordsListFragment", "Error parsing subscription features", e);
                    showSnackbar("Failed to parse subscription features");
                }
            } else if (response instanceof ApiResponse.Error) {
                Log.e("RecordsListFragment", "Error fetching subscription features: " + ((ApiResponse.Error) response).getMessage());
                showSnackbar("Failed to fetch subscription features");
            }
            return null;
        });
    }

    /**
     * Grid and empty image always take opposite states: zero items shows the image and hides the
     * grid. The adapter has to be set first, which fetchRecords or searchRecords does.
     */
    private void checkIsEmpty() {
        emptyFolderView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Hooks the empty check to full changes, insertions and removals on the current adapter. Item
     * changes and moves do not trigger it, since they leave the count unchanged.
     */
    private void setAdapterListeners() {
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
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
    }

    /**
     * Stores the tapped record in MainApplication before the access check, so it is set even when
     * access is refused. Access needs an entry in the record's permissions for the signed-in user
     * whose can_read equals the string "true".
     */
    @Override
    public void onItemClick(RecordItem currentRecordItem) {
        MainApplication.currentRecordItem = currentRecordItem;

        ArrayList<RecordUser> users = currentRecordItem.getPermissions();

        int currentUserId = new SessionManager(requireContext()).getUserId();
        boolean canRead = false;
        for (RecordUser user : users) {
            // Matching uses the user id and the exact text "true"; any other text, such as "True"
            // or "1", counts as no access.
            if (currentUserId == user.getUser_id() && user.getCan_read().equals("true")) {
                canRead = true;
                break;
            }
        }
        if (canRead) {
            Intent intent = new Intent(getContext(), RecordXTransactionsActivity.class);
            intent.putExtra("tab_index", 2);
            startActivity(intent);
        } else {
            showSnackbar("You don't have permission to view this record.");
        }
    }

    @Override
    public void onEdit(RecordItem item) {
        showEditDialog(item);
    }

    @Override
    public void onDelete(RecordItem item) {
        showDeleteDialog(item);
    }

    /**
     * Remembers the record first, so the permission callback can reopen the export dialog. From
     * Android 10 the file is written through MediaStore Downloads, which needs no storage
     * permission for the app's own files, so the dialog opens at once there.
     */
    @Override
    public void onExport(RecordItem item) {
        this.recordToExport = item;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            showExportOptionsDialog(item);
        } else {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                showExportOptionsDialog(item);
            } else {
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Lists the record's users with read and write boxes. Only the record's creator can change
     * boxes, and never on their own row. Update then sends one grantPermission request for each
     * row whose boxes are enabled.
     */
    @Override
    public void onPermission(RecordItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_record_permissions, null);
        builder.setView(dialogView);
        builder.setTitle("Record's Users Permissions");

        LinearLayout usersContainer = dialogView.findViewById(R.id.users_container);
        TextView noUsersTextView = dialogView.findViewById(R.id.no_users_text_view);

        ArrayList<RecordUser> users = item.getPermissions();
        // A null or empty permissions list leaves the container empty, so Update sends nothing.
        if (users == null || users.isEmpty()) {
            noUsersTextView.setVisibility(View.VISIBLE);
        } else {
            noUsersTextView.setVisibility(View.GONE);
            int currentUserId = new SessionManager(requireContext()).getUserId();

            for (RecordUser user : users) {
                View userView = inflater.inflate(R.layout.item_record_users_permission, usersContainer, false);
                ImageView userImageView = userView.findViewById(R.id.user_image);
                TextView usernameTextView = userView.findViewById(R.id.username);
                CheckBox canReadCheckBox = userView.findViewById(R.id.can_read);
                CheckBox canWriteCheckBox = userView.findViewById(R.id.can_write);

                usernameTextView.setText(user.getUsername());
                Glide.with(this)
                        .load(user.getImageUrl())
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.profile_placeholder)
                        .error(R.drawable.profile_placeholder)
                        .into(userImageView);

                canReadCheckBox.setChecked(user.getCan_read().equals("true"));
                canWriteCheckBox.setChecked(user.getCan_write().equals("true"));

                // For example, when user 7 created the record and is signed in, every row except
                // user 7's own gets enabled boxes; for any other signed-in user all boxes stay
                // disabled and Update sends nothing.
                boolean isCreator = item.getRecordCreatorId() == currentUserId;
                boolean isSelf = user.getUser_id() == currentUserId;

                canReadCheckBox.setEnabled(isCreator && !isSelf);
                canWriteCheckBox.setEnabled(isCreator && !isSelf);

                // The row keeps its user, since child order can differ from the list's.
                userView.setTag(user);
                // The signed-in user's row goes to the top; the others follow in the permissions
                // list order.
                if (isSelf) {
                    usersContainer.addView(userView, 0);
                } else {
                    usersContainer.addView(userView);
                }
            }
        }

        // Each enabled row sends both box states whether or not they were changed, and each
        // success reloads the whole list, so two editable users bring two requests, two refetches
        // and two messages.
        builder.setPositiveButton("Update", (dialog, id) -> {
            for (int i = 0; i < usersContainer.getChildCount(); i++) {
                View userView = usersContainer.getChildAt(i);
                CheckBox canReadCheckBox = userView.findViewById(R.id.can_read);
                CheckBox canWriteCheckBox = userView.findViewById(R.id.can_write);

                if (canReadCheckBox.isEnabled() || canWriteCheckBox.isEnabled()) {
                    // The user is taken from the row's tag, not from users by child index: the
                    // self row was inserted at position 0 while building the dialog.
                    RecordUser user = (RecordUser) userView.getTag();
                    recordsRepository.grantPermission(item.getId(), user.getUser_id(), canReadCheckBox.isChecked(), canWriteCheckBox.isChecked(), new RecordsRepository.GrantPermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    showSnackbar("Permissions updated for " + user.getUsername());
                                    fetchRecords();
                                });
                            }
                        }

                        @Override
                        public void onGrantPermissionFailed(String error) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> showSnackbar("Failed to update permissions for " + user.getUsername() + ": " + error));
                            }
                        }
                    });
                }
            }
            dialog.dismiss();
        });
        builder.setNegativeButton("Close", (dialog, id) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Passes the chosen format as the text "json" or "csv" to exportRecord; the item is captured
     * here, so a later change to recordToExport does not affect this dialog.
     */
    private void showExportOptionsDialog(RecordItem item) {
        final CharSequence[] options = {"Export as JSON", "Export as CSV"};
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Select Export Format");
        builder.setItems(options, (dialog, item1) -> {
            if (options[item1].equals("Export as JSON")) {
                exportRecord(item, "json");
            } else if (options[item1].equals("Export as CSV")) {
                exportRecord(item, "csv");
            }
        });
        builder.show();
    }

    /**
     * Fetches the record's export data from the repository and saves it on the UI thread. The
     * answer is JSON text; the CSV choice converts it, and the file name is the record name plus
     * the extension, for example "Trip.csv".
     */
    private void exportRecord(RecordItem item, String format) {
        progressBar.setVisibility(View.VISIBLE);
        recordsRepository.exportRecord(item.getId(), new RecordsRepository.ExportCallback() {
            @Override
            public void onRecordExported(String data) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        // Any format other than "csv" is saved as JSON.
                        if ("csv".equals(format)) {
                            saveCsvToFile(data, item.getRecordName() + ".csv");
                        } else {
                            saveJsonToFile(data, item.getRecordName() + ".json");
                        }
                    });
                }
            }

            @Override
            public void onExportFailed(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        showSnackbar("Failed to export record: " + error);
                    });
                }
            }
        });
    }

    /**
     * Writes the text to Downloads/BalancioPro under fileName. From Android 10 the file is added
     * through MediaStore with a relative path; older versions create the folder and write the file
     * directly, which needs the write permission checked in onExport.
     */
    private void saveJsonToFile(String data, String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = requireContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
            // RELATIVE_PATH places the entry in the app's subfolder under Downloads, and
            // MediaStore creates that folder when needed.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + EXPORT_DIRECTORY_NAME);

            Uri uri = null;
            try {
                // insert returns null when no entry could be created, which gets its own message
                // instead of an exception.
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if (uri != null) {
                    try (OutputStream fos = resolver.openOutputStream(uri)) {
                        // getBytes uses the platform default charset, which is UTF-8 on Android.
                        fos.write(data.getBytes());
                        showSnackbar("Record exported successfully to Downloads/" + EXPORT_DIRECTORY_NAME);
                    }
                } else {
                    showSnackbar("Failed to create file with MediaStore.");
                }
            } catch (IOException e) {
                Log.e("RecordsListFragment", "Error saving file with MediaStore", e);
                showSnackbar("Failed to save exported file.");
            }
        } else {
            if (isExternalStorageWritable()) {
                // The public Downloads path is used only below Android 10, where direct writes to
                // public folders still work with the write permission.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), EXPORT_DIRECTORY_NAME);
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        showSnackbar("Failed to create directory for export.");
                        return;
                    }
                }
                File file = new File(dir, fileName);
                // FileOutputStream replaces any file with the same name, so exporting the same
                // record twice on these versions keeps only the latest copy.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(data.getBytes());
                    showSnackbar("Record exported successfully to Downloads/" + EXPORT_DIRECTORY_NAME + "/" + fileName);
                } catch (IOException e) {
                    Log.e("RecordsListFragment", "Error saving file", e);
                    showSnackbar("Failed to save exported file.");
                }
            } else {
                showSnackbar("External storage is not available.");
            }
        }
    }

    /**
     * Converts first, then saves through the same two paths as saveJsonToFile with the text/csv
     * type. The outer catch also covers failures inside the CSV library, which show a conversion
     * message.
     */
    private void saveCsvToFile(String jsonData, String fileName) {
        try {
            String csvData = convertJsonToCsv(jsonData);
            if (csvData == null) {
                showSnackbar("Failed to convert record to CSV.");
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = requireContext().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + EXPORT_DIRECTORY_NAME);

                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if (uri != null) {
                    try (OutputStream fos = resolver.openOutputStream(uri)) {
                        fos.write(csvData.getBytes());
                        showSnackbar("Record exported successfully to Downloads/" + EXPORT_DIRECTORY_NAME);
                    } catch (IOException e) {
                        Log.e("RecordsListFragment", "Error saving file with MediaStore", e);
                        showSnackbar("Failed to save exported file.");
                    }
                }
            } else {
                if (isExternalStorageWritable()) {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), EXPORT_DIRECTORY_NAME);
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            showSnackbar("Failed to create directory for export.");
                            return;
                        }
                    }
                    File file = new File(dir, fileName);
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(csvData.getBytes());
                        showSnackbar("Record exported successfully to Downloads/" + EXPORT_DIRECTORY_NAME + "/" + fileName);
                    } catch (IOException e) {
                        Log.e("RecordsListFragment", "Error saving file", e);
                        showSnackbar("Failed to save exported file.");
                    }
                } else {
                    showSnackbar("External storage is not available.");
                }
            }
        } catch (Exception e) {
            Log.e("RecordsListFragment", "Error converting to CSV", e);
            showSnackbar("Failed to convert to CSV.");
        }
    }

    /**
     * Turns the export's transactions array into CSV with a header row. Returns null when the text
     * is not JSON or has no transactions array, which saveCsvToFile reports as a failed
     * conversion.
     */
    private String convertJsonToCsv(String jsonString) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(jsonString);
            JsonNode transactionsNode = rootNode.get("transactions");

            // get returns null for a missing key and also when the root is not an object, so both
            // cases land here.
            if (transactionsNode == null || !transactionsNode.isArray()) {
                Log.e("RecordsListFragment", "JSON does not contain a 'transactions' array.");
                return null;
            }

            // An empty array is written with a fixed five-column schema, since there is no first
            // element to read column names from.
            if (transactionsNode.size() == 0) {
                CsvSchema.Builder schemaBuilder = CsvSchema.builder();
                schemaBuilder.addColumn("id");
                schemaBuilder.addColumn("description");
                schemaBuilder.addColumn("amount");
                schemaBuilder.addColumn("type");
                schemaBuilder.addColumn("created_at");
                CsvSchema schema = schemaBuilder.build().withHeader();
                return new CsvMapper().writerFor(JsonNode.class).with(schema).writeValueAsString(transactionsNode);
            }

            CsvSchema.Builder schemaBuilder = CsvSchema.builder();
            JsonNode firstNode = transactionsNode.get(0);
            // Columns come from the first transaction's field names in their order; for example, a
            // first element with fields id and amount gives the header id,amount. Later elements
            // are written against these same columns.
            Iterator<String> fieldNames = firstNode.fieldNames();
            while (fieldNames.hasNext()) {
                schemaBuilder.addColumn(fieldNames.next());
            }
            CsvSchema schema = schemaBuilder.build().withHeader();

            CsvMapper csvMapper = new CsvMapper();
            return csvMapper.writerFor(JsonNode.class).with(schema).writeValueAsString(transactionsNode);

        } catch (IOException e) {
            Log.e("RecordsListFragment", "Error converting JSON to CSV", e);
            return null;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or missing storage returns false and the caller
     * shows the unavailable message.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows the invite code as the dialog text and, on Copy, puts the same String.valueOf text on
     * the clipboard under the label "Record Code".
     */
    @Override
    public void onCopyCode(RecordItem item) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Copy Record Invite Code")
                .setMessage(String.valueOf(item.getRecordInviteCode()))
                .setPositiveButton("Copy", (dialog1, which) -> {
                    // copy code to clipboard
                    ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Record Code", String.valueOf(item.getRecordInviteCode()));
                    clipboard.setPrimaryClip(clip);

                    showSnackbar("Record invite code copied to clipboard");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Edits name, description and currency of the record. Save is a standard dialog button, so the
     * dialog closes whenever it is pressed, whether the checks pass or not. Currency and name are
     * required; an empty description is accepted.
     */
    private void showEditDialog(RecordItem item) {
        View dialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_edit_record, null);

        EditText nameInput = dialogView.findViewById(R.id.et_name);
        EditText descInput = dialogView.findViewById(R.id.et_desc);
        EditText currencyInput = dialogView.findViewById(R.id.et_currency);

        nameInput.setText(item.getRecordName());
        descInput.setText(item.getRecordDescription());
        currencyInput.setText(item.getRecordCurrencyCode());

        // As in the create dialog, the field is filled only by the picker, which writes the
        // currency symbol.
        currencyInput.setFocusable(false);
        currencyInput.setOnClickListener(v -> {
            CurrencyPicker picker = CurrencyPicker.newInstance("Select Currency");
            picker.setListener((name, code, symbol, flagDrawableResID) -> {
                currencyInput.setText(symbol);
                picker.dismiss();
            });
            picker.show(getParentFragmentManager(), "CURRENCY_PICKER");
        });

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Edit record")
                .setView(dialogView)
                .setPositiveButton("Save", (dialog1, which) -> {
                    // The progress bar is shown before the currency and name checks. An early
                    // return hides it again.
                    progressBar.setVisibility(View.VISIBLE);

                    String newName = nameInput.getText().toString().trim();
                    String newDesc = descInput.getText().toString().trim();
                    String newCurrency = currencyInput.getText().toString().trim();

                    // Currency is checked before name, so with both empty only the currency
                    // message shows.
                    if (TextUtils.isEmpty(newCurrency)) {
                        progressBar.setVisibility(View.GONE);
                        showSnackbar("Currency can't be empty");
                        return;
                    }

                    if (TextUtils.isEmpty(newName)) {
                        progressBar.setVisibility(View.GONE);
                        showSnackbar("Name can't be empty");
                        return;
                    }

                    // The item is changed in place before the server confirms. It is the same
                    // object the adapter holds, so on edit failure the list is fetched again.
                    item.setRecordName(newName);
                    item.setRecordDescription(newDesc);
                    item.setRecordCurrencyCode(newCurrency);

                    recordsRepository.editRecord(item, new RecordsRepository.EditCallback() {
                        @Override
                        public void onRecordsEdited(List<RecordItem> fetchedRecords) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    progressBar.setVisibility(View.GONE);
                                    // The adapter is told about the changed item, then the whole
                                    // data set is marked changed so the grid redraws.
                                    adapter.updateItem(item);
                                    showSnackbar("Updated");
                                    adapter.notifyDataSetChanged();
                                });
                            }
                        }

                        @Override
                        public void onEditFailed(String error) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    progressBar.setVisibility(View.GONE);
                                    showSnackbar(error);
                                    fetchRecords();
                                });
                            }
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .create();

        dialog.show();
    }

    /**
     * Deleting or leaving is a two-step flow in one dialog: the send button asks the repository to
     * email a code, and Delete passes the typed code with the record to deleteRecord. Delete is a
     * standard dialog button, so the dialog closes on every press.
     */
    private void showDeleteDialog(RecordItem item) {
        View dialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_delete_record, null);
        EditText vCodeInput = dialogView.findViewById(R.id.et_verification_code);
        Button sendBtn = dialogView.findViewById(R.id.sendCodeBtn);
        ProgressBar pBar = dialogView.findViewById(R.id.dialog_progress_bar);

        sendBtn.setOnClickListener(v -> {
            sendBtn.setEnabled(false); // prevent multiple clicks
            pBar.setVisibility(View.VISIBLE); // show loading indicator

            // The send button stays disabled after the code is sent; only the delete callbacks
            // below enable it again.
            recordsRepository.sendDeleteVerificationCode(() -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        pBar.setVisibility(View.GONE);
                        showSnackbar("Verification code sent to email.");
                    });
                }
            });
        });

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Delete Or Leave record")
                .setMessage("Delete/Leave '" + item.getRecordName() + "'?")
                .setView(dialogView)
                .setPositiveButton("Delete", (dialog1, which) -> {
                    // The main progress bar is shown before validation. The early returns below
                    // hide it again.
                    progressBar.setVisibility(View.VISIBLE);

                    String vCode = vCodeInput.getText().toString().trim();

                    if (TextUtils.isEmpty(vCode)) {
                        progressBar.setVisibility(View.GONE);
                        showSnackbar("Verification code can't be empty");
                        return;
                    }

                    // The verification code is parsed as an int. Input that is not numeric, or
                    // that falls outside the int range, is refused here, before any repository
                    // call is made.
                    int parsedVCode;
                    try {
                        // For example, "00123" is accepted and sent as 123, while "12a" or
                        // "99999999999" is refused.
                        parsedVCode = Integer.parseInt(vCode);
                    } catch (NumberFormatException e) {
                        progressBar.setVisibility(View.GONE);
                        showSnackbar("Invalid verification code");
                        return;
                    }

                    recordsRepository.deleteRecord(item, parsedVCode, new RecordsRepository.DeleteCallback() {
                        @Override
                        public void onRecordDeleted() {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    progressBar.setVisibility(View.GONE);
                                    // Removes the record from the adapter by id; the following
                                    // notifyDataSetChanged reaches the observer, so removing the
                                    // last record shows the empty image.
                                    adapter.removeItemById(item.getId());
                                    showSnackbar("Deleted");
                                    adapter.notifyDataSetChanged();
                                    sendBtn.setEnabled(true);
                                });
                            }
                        }

                        @Override
                        public void onDeleteFailed(String error) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    progressBar.setVisibility(View.GONE);
                                    showSnackbar(error);
                                    sendBtn.setEnabled(true);
                                });
                            }
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .create();

        dialog.show();
    }

    /**
     * Multiplies by the screen density and rounds to the nearest pixel; 8 dp gives 12 px at
     * density 1.5 and 24 px at density 3.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Skips the message without error when the fragment has no view, for example when an answer
     * arrives after the view was destroyed.
     */
    private void showSnackbar(String message) {
        if (getView() != null) {
            Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT).show();
        }
    }
}
