/*
 * Shows a two-column account report for the record in MainApplication.currentRecordItem, with the
 * report type picked by the "account_code" intent extra. onCreate binds the views, sets the title
 * and back label, sets the range from 1 January 1900 to now, and calls fetchData. fetchData sends
 * the range to an AccountsRepository call and turns the result into DoubleItem rows for a single
 * DoubleAdapter. That adapter is created on the first result and reused after. The date picker
 * changes the shared startDate and endDate Calendars in place, then fetches again. Download and
 * share draw the card view into a bitmap and write it as a PNG or a one-page PDF, either to
 * Downloads or to the cache, where a FileProvider URI is shared.
 */
package com.me.balanciopro.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.adapters.DoubleAdapter;
import com.me.balanciopro.models.AccountFetchFilter;
import com.me.balanciopro.models.AccountsRepository;
import com.me.balanciopro.models.BalanceSheet;
import com.me.balanciopro.models.DoubleItem;
import com.me.balanciopro.models.ProfitAndLoss;
import com.me.balanciopro.models.TransactionPagination;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the two-column reports; the stock valuation code goes on to TripleColumnActivity
 * instead of being shown here.
 */
public class DoubleColumnActivity extends AppCompatActivity {

    /**
     * Chooses the title, the back label and the fetch branch, always by exact string equality.
     */
    private String accountCode;
    private AccountsRepository accountsRepository;
    private TextView title;
    private LinearLayout backButton;
    /**
     * startDate and endDate are mutated in place by the picker and read by fetchData and
     * updateDateTextView, so they must stay non-null once onCreate has run.
     */
    private Calendar startDate;
    private Calendar endDate;
    private TextView dateTextView;
    /**
     * Null until the first successful fetch. After that each result goes through setItems, so the
     * RecyclerView keeps the same adapter.
     */
    private DoubleAdapter adapter;
    private RecyclerView rv;
    private Button upgradeButton;
    private ImageView notificationButton, settingsButton;

    private ProgressBar progressBar;

    private LinearLayout dateRange;

    private ImageView downloadButton, shareButton;
    /**
     * Request code passed to requestPermissions; it only has to equal the value checked in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    /**
     * Root view used as the Snackbar anchor by showSnackbar.
     */
    private View main;

    /**
     * The view rendered by getViewBitmap for every PNG and PDF export, so exports capture only
     * what it holds.
     */
    private LinearLayout card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_double_column);

        accountsRepository = new AccountsRepository(this);
        // Read once. equals is called on it directly below, so the extra must be present.
        accountCode = getIntent().getStringExtra("account_code");

        title = findViewById(R.id.tvSingleTitle);
        backButton = findViewById(R.id.back_btn);
        upgradeButton = findViewById(R.id.ugrade);
        notificationButton = findViewById(R.id.imageView);
        settingsButton = findViewById(R.id.imageView2);
        rv = findViewById(R.id.rvDouble);
        dateRange = findViewById(R.id.date_range);
        dateTextView = findViewById(R.id.date_text);
        downloadButton = findViewById(R.id.imageView10);
        shareButton = findViewById(R.id.imageView13);
        progressBar = findViewById(R.id.progressBar);
        main = findViewById(R.id.main);
        card = findViewById(R.id.card);


        // Entity-level accounts: the title joins the current entity name with the code passed
        // through trimEs, and the back label becomes the code plus " List". The stock valuation
        // literal ends in a space and must match the one in fetchData exactly.
        if(accountCode.equals("Ledger Accounts") || accountCode.equals("Stock Valuation (FIFO) Accounts ") || accountCode.equals("Trading Accounts")){
            title.setText(MainApplication.currentDoubleColumnEntity.getTransaction_entity_name() + " " + MainApplication.trimEs(accountCode, "s"));

            TextView backButtonText = backButton.findViewById(R.id.textView3);

            backButtonText.setText(accountCode + " List");
        }else if(accountCode.equals("Overall Trading Account") || accountCode.equals("Profit and Loss") || accountCode.equals("Balance Sheet")){
            title.setText(accountCode);

            TextView backButtonText = backButton.findViewById(R.id.textView3);

            backButtonText.setText(MainApplication.currentRecordItem.getRecordName());
        }





        // Returns to the previous screen without passing any result back.
        backButton.setOnClickListener(e -> {
            finish();
        });

        upgradeButton.setOnClickListener(e -> {
            startActivity(new Intent(this, PremiumBenefitsActivity.class));
        });

        settingsButton.setOnClickListener(e -> {
            startActivity(new Intent(this, ProfileActivity.class));
        });

        notificationButton.setOnClickListener(e -> {
            startActivity(new Intent(this, NotificationActivity.class));
        });


        // Both open a PNG/PDF chooser. Only download checks storage permission, since sharing
        // writes to the app's own cache.
        downloadButton.setOnClickListener(e -> showDownloadOptions());
        shareButton.setOnClickListener(e -> showShareOptions());


        // Opens the chained start/end pickers; a new fetch runs only after both dates are set.
        dateRange.setOnClickListener(e -> showDatePicker());


        // Set up RecyclerView

        rv.setLayoutManager(new LinearLayoutManager(this));


        // Initialize dates (from 1900-01-01 up to now)
        startDate = Calendar.getInstance();
        // Only year, month and day are set, so the time of day stays that of getInstance. At
        // 14:30:05 the start bound is sent as "1900-01-01 14:30:05".
        startDate.set(1900, Calendar.JANUARY, 1);
        // Now, so the first load covers everything up to the moment the screen opened.
        endDate = Calendar.getInstance();
        updateDateTextView();

        // Fetch initial data
        fetchData();


    }

    /**
     * Loads the rows for the current account code and date range. The progress bar is shown here
     * and hidden in both the success and the failure callback. The stock valuation code is handed
     * on to TripleColumnActivity. If the code matches none of the branches, the bar stays visible
     * and no data is loaded.
     */
    private void fetchData() {
        progressBar.setVisibility(View.VISIBLE);

        // Locale.US keeps the digits ASCII whatever the device locale. A start picked through the
        // dialog is sent as e.g. "1900-01-01 00:00:00".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        String startDateFormated = dateFormat.format(startDate.getTime());
        String endDateFormated = dateFormat.format(endDate.getTime());


        // Scopes the query to the current record and the chosen range. Every branch below uses
        // this one filter.
        AccountFetchFilter dateFilter = new AccountFetchFilter(MainApplication.currentRecordItem.getId());
        dateFilter.setStartDate(startDateFormated);
        dateFilter.setEndDate(endDateFormated);

        // The ledger, trading and overall trading branches share one callback body and differ only
        // in the repository method called.
        if(accountCode.equals("Ledger Accounts")) {
            accountsRepository.fetchLedgerDetail(dateFilter, new AccountsRepository.FetchDoubleItemCallback() {
                @Override
                public void onDoubleItemsFetched(List<DoubleItem> doubleItems, TransactionPagination pagination) {
                    progressBar.setVisibility(View.GONE);

                    // Initialize or update adapter with new data
                    if (adapter == null) {
                        adapter = new DoubleAdapter(getApplicationContext(), doubleItems);
                        rv.setAdapter(adapter);
                    } else {
                        adapter.setItems(doubleItems);
                    }
                }

                @Override
                public void onFetchFailed(String error) {
                    progressBar.setVisibility(View.GONE);

                    // Looks up the root view again instead of using the main field; both point at
                    // R.id.main.
                    Snackbar.make(findViewById(R.id.main), error, Snackbar.LENGTH_LONG).show();
                }
            });
        }else if(accountCode.equals("Trading Accounts")) {
            accountsRepository.fetchTradingAccountDetails(dateFilter, new AccountsRepository.FetchDoubleItemCallback() {
                @Override
                public void onDoubleItemsFetched(List<DoubleItem> doubleItems, TransactionPagination pagination) {
                    progressBar.setVisibility(View.GONE);

                    // Initialize or update adapter with new data
                    if (adapter == null) {
                        adapter = new DoubleAdapter(getApplicationContext(), doubleItems);
                        rv.setAdapter(adapter);
                    } else {
                        adapter.setItems(doubleItems);
                    }
                }

                @Override
                public void onFetchFailed(String error) {
                    progressBar.setVisibility(View.GONE);

                    Snackbar.make(findViewById(R.id.main), error, Snackbar.LENGTH_LONG).show();
                }
            });
        }else if(accountCode.equals("Overall Trading Account")){
            accountsRepository.fetchOverallTradingAccountDetails(dateFilter, new AccountsRepository.FetchDoubleItemCallback() {
                @Override
                public void onDoubleItemsFetched(List<DoubleItem> doubleItems, TransactionPagination pagination) {
                    progressBar.setVisibility(View.GONE);

                    // Initialize or update adapter with new data
                    if (adapter == null) {
                        adapter = new DoubleAdapter(getApplicationContext(), doubleItems);
                        rv.setAdapter(adapter);
                    } else {
                        adapter.setItems(doubleItems);
                    }
                }

                @Override
                public void onFetchFailed(String error) {
                    progressBar.setVisibility(View.GONE);

                    Snackbar.make(findViewById(R.id.main), error, Snackbar.LENGTH_LONG).show();
                }
            });
        }else if(accountCode.equals("Profit and Loss")){
            // Profit and loss comes as two JSON maps of name to amount. Credit amounts go in the
            // sixth DoubleItem argument and debits in the fifth, with the other four null. All
            // credits are listed before all debits, each side in JSONObject key order.
            accountsRepository.fetchProfitAndLoss(dateFilter, new AccountsRepository.FetchProfitAndLossCallback() {
                @Override
                public void onProfitAndLossFetched(ProfitAndLoss profitAndLoss) {
                    progressBar.setVisibility(View.GONE);

                    List<DoubleItem> doubleItems = new ArrayList<>();

                    // A JSONException ends both loops. Rows added before it are kept and still
                    // reach the adapter below.
                    try {
                        JSONObject credit = profitAndLoss.getCredit();
                        Iterator<String> keys = credit.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();  // Get account code

                            // getDouble accepts numbers and numeric strings; any other value
                            // throws and ends the parsing.
                            double amount = credit.getDouble(key); // Get credit amount

                            doubleItems.add(new DoubleItem(key, null, null, null, null, amount));
                        }

                        JSONObject debit = profitAndLoss.getDebit();
                        Iterator<String> debitKeys = debit.keys();

                        while (debitKeys.hasNext()) {
                            String key = debitKeys.next();  // Get account code

                            double amount = debit.getDouble(key); // Get debit amount

                            doubleItems.add(new DoubleItem(key, null, null, null, amount, null));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Initialize or update adapter with new data
                    if (adapter == null) {
                        adapter = new DoubleAdapter(getApplicationContext(), doubleItems);
                        rv.setAdapter(adapter);
                    } else {
                        adapter.setItems(doubleItems);
                    }
                }

                @Override
                public void onFetchFailed(String error) {
                    progressBar.setVisibility(View.GONE);

                    Snackbar.make(findViewById(R.id.main), error, Snackbar.LENGTH_LONG).show();
                }
            });
        }else if(accountCode.equals("Balance Sheet")){
            // Assets may be nested one level deep. Liabilities and capital are read as flat maps.
            // Asset amounts go in the fifth argument; liability and capital amounts go in the
            // sixth.
            accountsRepository.fetchBalanceSheet(dateFilter, new AccountsRepository.FetchBalanceSheetCallback() {
                @Override
                public void onBalanceSheetFetched(BalanceSheet balanceSheet) {
                    progressBar.setVisibility(View.GONE);

                    List<DoubleItem> doubleItems = new ArrayList<>();

                    try {
                        JSONObject assets = balanceSheet.getAssets();

                        Iterator<String> keys = assets.keys();

                        while (keys.hasNext()) {
                            String key = keys.next(); // Parent key (e.g., "Fixed Assets")

                            Object child = assets.get(key); // fetch the value (can be object or double)

                            // A nested group gives one row per child, and the group key gets no
                            // row of its own. {"A":{"x":10,"y":5},"B":3} gives x=10, y=5, B=3.
                            if (child instanceof JSONObject) {
                                JSONObject assetsObject = (JSONObject) child;

                                Iterator<String> childKeys = assetsObject.keys();

                                while (childKeys.hasNext()) {
                                    String fullKey = childKeys.next(); // Full account name with code
                                    double value = assetsObject.getDouble(fullKey); // total debit

                                    doubleItems.add(new DoubleItem(fullKey, null, null, null, value, null));
                                }
                            } else {
                                // Reads through the key instead of casting child, so a numeric
                                // string converts the same way as a number.
                                double value = assets.getDouble(key); // current/fixed asset value

                                doubleItems.add(new DoubleItem(key, null, null, null, value, null));
                            }
                        }

                        // Each liability value must be numeric; a nested object here throws and
                        // skips the capital section.
                        JSONObject liabilities = balanceSheet.getLiabilities();
                        Iterator<String> liabilityKeys = liabilities.keys();

                        while (liabilityKeys.hasNext()) {
                            String key = liabilityKeys.next();  // Get account code

                            double amount = liabilities.getDouble(key); // Get credit amount

                            doubleItems.add(new DoubleItem(key, null, null, null, null, amount));
                        }

                        JSONObject capital = balanceSheet.getCapital();

                        Iterator<String> capitalKeys = capital.keys();

                        while (capitalKeys.hasNext()) {
                            String key = capitalKeys.next();  // Get account code

                            double amount = capital.getDouble(key); // Get credit amount

                            // Only capital names go through capitalizeFirstLetter before display.
                            doubleItems.add(new DoubleItem(MainApplication.capitalizeFirstLetter(key), null, null, null, null, amount));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Initialize or update adapter with new data
                    if (adapter == null) {
                        adapter = new DoubleAdapter(getApplicationContext(), doubleItems);
                        rv.setAdapter(adapter);
                    } else {
                        adapter.setItems(doubleItems);
                    }
                }

                @Override
                public void onFetchFailed(String error) {
                    progressBar.setVisibility(View.GONE);

                    Snackbar.make(findViewById(R.id.main), error, Snackbar.LENGTH_LONG).show();
                }
            });
        }else if(accountCode.equals("Stock Valuation (FIFO) Accounts ")){
            // Its rows have three columns, so the three-column screen fetches and shows them.
            startActivity(new Intent(this, TripleColumnActivity.class).putExtras(getIntent()));
            finish();
        }
    }

    /**
     * The display uses slashes and the device locale, unlike the fetch format, and shows no time.
     */
    private void updateDateTextView() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String dateString = sdf.format(startDate.getTime()) + " - " + sdf.format(endDate.getTime());
        dateTextView.setText(dateString);
    }

    /**
     * The start dialog opens first, and its callback opens the end dialog set to the current
     * endDate. startDate changes as soon as the first date is picked, but the label and data
     * refresh only after the end date is set.
     */
    private void showDatePicker() {
        DatePickerDialog.OnDateSetListener startDateSetListener = (view, year, month, dayOfMonth) -> {
            // Midnight to 23:59:59 makes the range cover whole days: picking the same day twice
            // spans all 24 hours of it.
            startDate.set(year, month, dayOfMonth, 0, 0, 0);

            DatePickerDialog.OnDateSetListener endDateSetListener = (view2, year2, month2, dayOfMonth2) -> {
                endDate.set(year2, month2, dayOfMonth2, 23, 59, 59);
                updateDateTextView();
                fetchData();
            };

            new DatePickerDialog(this, endDateSetListener,
                    endDate.get(Calendar.YEAR),
                    endDate.get(Calendar.MONTH),
                    endDate.get(Calendar.DAY_OF_MONTH)).show();
        };

        new DatePickerDialog(this, startDateSetListener,
                startDate.get(Calendar.YEAR),
                startDate.get(Calendar.MONTH),
                startDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Index 0 is PNG and any other index is PDF. If checkPermission returns false, the request is
     * shown and nothing is saved, so the user must pick again after granting.
     */
    private void showDownloadOptions() {
        String[] options = {"PNG", "PDF"};

        new AlertDialog.Builder(this)
                .setTitle("Download as")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        if (checkPermission())
                            downloadAsPng();
                    } else {
                        if (checkPermission()) {
                            downloadAsPdf();
                        }
                    }
                })
                .show();
    }

    /**
     * No permission check, because the files go to getCacheDir.
     */
    private void showShareOptions() {
        String[] options = {"PNG", "PDF"};

        new AlertDialog.Builder(this)
                .setTitle("Share as")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        shareAsPng();
                    } else {
                        shareAsPdf();
                    }
                })
                .show();
    }


    /**
     * Returns true on Android 10 and later, where MediaStore needs no write permission. Below that
     * it returns false and starts a request when WRITE_EXTERNAL_STORAGE is missing.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_STORAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Only reports the outcome; the export is not retried, so the user repeats the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // An empty grantResults counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, try the action again
                showSnackbar("Permission granted. Please try again.");
            } else {
                showSnackbar("Permission denied.");
            }
        }
    }

    /**
     * Draws the view at its laid-out size, so it must already be measured; createBitmap rejects a
     * zero width or height. ARGB_8888 takes 4 bytes per pixel, so a 1080×2000 card needs 8,640,000
     * bytes.
     */
    private Bitmap getViewBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    private void downloadAsPng() {
        Bitmap bitmap = getViewBitmap(card);
        // Lowercased with spaces replaced: "Profit and Loss" becomes "profit_and_loss.png".
        String fileName = title.getText().toString().toLowerCase().replace(" ", "_") + ".png";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ approach using MediaStore
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "image/png");
            // Puts the file in a subfolder of the public Downloads collection through MediaStore,
            // with no direct file path.
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BalancioPro");

            // insert creates the entry, and openOutputStream then gives the stream the bytes are
            // written to.
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                // PNG is lossless, so the quality value of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                showSnackbar("PNG downloaded to Downloads/BalancioPro folder");
            } catch (IOException e) {
                e.printStackTrace();
                showSnackbar("Error downloading PNG");
            }
        } else {
            // Legacy approach for Android 9 and below
            try {
                // Direct file write for Android 9 and lower; it needs the permission that
                // checkPermission asked for.
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BalancioPro");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                File file = new File(directory, fileName);
                // FileOutputStream truncates, so an export with the same title replaces the
                // earlier file.
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                showSnackbar("PNG downloaded to Downloads/BalancioPro folder");
            } catch (IOException e) {
                e.printStackTrace();
                showSnackbar("Error downloading PNG");
            }
        }
    }

    /**
     * One page, sized to the bitmap. PdfDocument sizes are in points (1/72 inch), so a
     * 1080-pixel-wide card gives a page 15 inches wide.
     */
    private void downloadAsPdf() {
        Bitmap bitmap = getViewBitmap(card);
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                bitmap.getWidth(), bitmap.getHeight(), 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        page.getCanvas().drawBitmap(bitmap, 0, 0, null);
        // The page must be finished before writeTo, or the document has no finished page to write.
        document.finishPage(page);

        String fileName = title.getText().toString().toLowerCase().replace(" ", "_") + ".pdf";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ approach using MediaStore
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BalancioPro");

            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                document.writeTo(outputStream);
                showSnackbar("PDF downloaded to Downloads/BalancioPro folder");
            } catch (IOException e) {
                e.printStackTrace();
                showSnackbar("Error downloading PDF");
            }
            // Closed after the write attempt, even when it failed, to release the document's
            // native resources.
            document.close();
        } else {
            // Legacy approach for Android 9 and below
            try {
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BalancioPro");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                File file = new File(directory, fileName);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    document.writeTo(fos);
                }
                showSnackbar("PDF downloaded to Downloads/BalancioPro folder");
            } catch (IOException e) {
                e.printStackTrace();
                showSnackbar("Error downloading PDF");
            }
            // As above, the document is closed after the write attempt, whether or not it succeeded.
            document.close();
        }
    }

    /**
     * Always writes the same cache name, so each share overwrites the last image.
     */
    private void shareAsPng() {
        Bitmap bitmap = getViewBitmap(card);

        try {
            File cachePath = new File(getCacheDir(), "images");
            cachePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

            File imageFile = new File(new File(getCacheDir(), "images"), "image.png");
            // The authority is the package name plus ".provider". A provider with that authority
            // must be declared, and it must expose the cache "images" folder, or getUriForFile
            // throws.
            Uri contentUri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider", imageFile);

            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Lets the app that receives the share read the content URI without any storage
                // permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type comes from the provider, based on the file extension.
                shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            showSnackbar("Error sharing PNG");
        }
    }

    /**
     * Builds the same one-page PDF as downloadAsPdf but writes it to a fixed cache file for
     * sharing.
     */
    private void shareAsPdf() {
        Bitmap bitmap = getViewBitmap(card);
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                bitmap.getWidth(), bitmap.getHeight(), 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        page.getCanvas().drawBitmap(bitmap, 0, 0, null);
        document.finishPage(page);

        try {
            File cachePath = new File(getCacheDir(), "documents");
            cachePath.mkdirs();
            try (FileOutputStream stream = new FileOutputStream(cachePath + "/document.pdf")) {
                document.writeTo(stream);
            } finally {
                document.close();
            }

            File pdfFile = new File(new File(getCacheDir(), "documents"), "document.pdf");
            Uri contentUri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider", pdfFile);

            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            showSnackbar("Error sharing PDF");
        }
    }

    /**
     * Does nothing if the root view was not found.
     */
    private void showSnackbar(String message) {
        if (main != null) {
            Snackbar.make(main, message, Snackbar.LENGTH_SHORT).show();
        }
    }
}
