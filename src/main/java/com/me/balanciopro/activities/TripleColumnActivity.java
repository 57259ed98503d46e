/*
 * Shows the stock-valuation report for the current record, either for one account or for all
 * accounts, and exports it. The "account_code" extra picks both the title and the
 * AccountsRepository call that fetchData makes. Two Calendars bound the report: the date picker
 * changes them in place and then reloads. The card view is drawn to a bitmap and written as a PNG
 * or a one-page PDF. It goes either into public Downloads or into the cache for sharing through
 * FileProvider, and below Android 10 downloads first need a storage permission check.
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
import com.me.balanciopro.adapters.TripleAdapter;
import com.me.balanciopro.models.AccountFetchFilter;
import com.me.balanciopro.models.AccountsRepository;
import com.me.balanciopro.models.TransactionPagination;
import com.me.balanciopro.models.TripleItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Three-column stock valuation (FIFO) report: in, out and running balance, for one account or for
 * the whole record. Sibling of DoubleColumnActivity.
 */
public class TripleColumnActivity extends AppCompatActivity {

    /**
     * The request code passed to requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    /**
     * Compared by exact text, including the trailing space of the per-account label.
     */
    private String accountCode;
    private AccountsRepository accountsRepository;
    private TextView title;
    private TextView dateTextView;
    /**
     * Both dates are changed in place by the picker and read by fetchData and updateDateTextView.
     */
    private Calendar startDate;
    private Calendar endDate;
    private TripleAdapter adapter;
    private ProgressBar progressBar;
    private View main;
    /**
     * This view is drawn into the exported bitmap, so its on-screen size sets the image or page
     * size.
     */
    private LinearLayout card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_triple_column);

        accountsRepository = new AccountsRepository(this);
        accountCode = getIntent().getStringExtra("account_code");

        title = findViewById(R.id.tvSingleTitle);
        LinearLayout backButton = findViewById(R.id.back_btn);
        Button upgradeButton = findViewById(R.id.ugrade);
        ImageView notificationButton = findViewById(R.id.imageView);
        ImageView settingsButton = findViewById(R.id.imageView2);
        RecyclerView rv = findViewById(R.id.rvTriple);
        LinearLayout dateRange = findViewById(R.id.date_range);
        dateTextView = findViewById(R.id.date_text);
        ImageView downloadButton = findViewById(R.id.imageView10);
        ImageView shareButton = findViewById(R.id.imageView13);
        progressBar = findViewById(R.id.progressBar);
        main = findViewById(R.id.main);
        card = findViewById(R.id.card);

        // As in DoubleColumnActivity: one account is named after the entity picked in
        // AccountsListActivity; the overall report is named by its code.
        TextView backButtonText = backButton.findViewById(R.id.textView3);
        // trimEs trims the trailing space and drops the final "s", so an entity named "Rice" gives
        // the title "Rice Stock Valuation (FIFO) Account". The back label keeps the untrimmed
        // code.
        if (accountCode.equals("Stock Valuation (FIFO) Accounts ")) {
            title.setText(MainApplication.currentDoubleColumnEntity.getTransaction_entity_name() + " " + MainApplication.trimEs(accountCode, "s"));
            backButtonText.setText(accountCode + " List");
        } else if (accountCode.equals("Overall Stock Valuation (FIFO) Account")) {
            title.setText(accountCode);
            // For the overall report, the back label names the record instead of a list.
            backButtonText.setText(MainApplication.currentRecordItem.getRecordName());
        }

        backButton.setOnClickListener(e -> finish());
        upgradeButton.setOnClickListener(e -> startActivity(new Intent(this, PremiumBenefitsActivity.class)));
        settingsButton.setOnClickListener(e -> startActivity(new Intent(this, ProfileActivity.class)));
        notificationButton.setOnClickListener(e -> startActivity(new Intent(this, NotificationActivity.class)));
        downloadButton.setOnClickListener(e -> showExportOptions("Download as", false));
        shareButton.setOnClickListener(e -> showExportOptions("Share as", true));
        dateRange.setOnClickListener(e -> showDatePicker());

        rv.setLayoutManager(new LinearLayoutManager(this));
        // TripleAdapter refills the list it is given, so it gets its own mutable one.
        adapter = new TripleAdapter(new ArrayList<>());
        rv.setAdapter(adapter);

        // From 1900-01-01 up to now, as in DoubleColumnActivity.
        startDate = Calendar.getInstance();
        // Only the year, month and day are set, so this start keeps the current time of day until
        // the picker resets it.
        startDate.set(1900, Calendar.JANUARY, 1);
        // The end is the moment of creation and moves only when the user picks an end date.
        endDate = Calendar.getInstance();
        updateDateTextView();

        // This is the first load; after it, only a completed date pick reloads the report.
        fetchData();
    }

    private void fetchData() {
        progressBar.setVisibility(View.VISIBLE);

        // The filter uses a fixed 24-hour pattern with US digits, whatever the device locale, in
        // the device's time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The filter is tied to the current record's id, which both reports share.
        AccountFetchFilter dateFilter = new AccountFetchFilter(MainApplication.currentRecordItem.getId());
        dateFilter.setStartDate(dateFormat.format(startDate.getTime()));
        dateFilter.setEndDate(dateFormat.format(endDate.getTime()));

        AccountsRepository.FetchTripleItemCallback callback = new AccountsRepository.FetchTripleItemCallback() {
            @Override
            public void onTripleItemsFetched(List<TripleItem> items, TransactionPagination pagination) {
                progressBar.setVisibility(View.GONE);
                // Each success replaces the whole list.
                adapter.setItems(items);
            }

            @Override
            public void onFetchFailed(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                // On failure the list keeps whatever it showed before.
                Snackbar.make(main, errorMessage, Snackbar.LENGTH_LONG).show();
            }
        };

        // The same two labels as in onCreate choose between the per-account endpoint and the
        // overall one.
        if (accountCode.equals("Stock Valuation (FIFO) Accounts ")) {
            accountsRepository.fetchStockValuationDetails(dateFilter, callback);
        } else if (accountCode.equals("Overall Stock Valuation (FIFO) Account")) {
            accountsRepository.fetchOverallStockValuationDetails(dateFilter, callback);
        }
    }

    private void updateDateTextView() {
        // This text is only for display, so it uses the device locale, unlike the filter format.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        dateTextView.setText(sdf.format(startDate.getTime()) + " - " + sdf.format(endDate.getTime()));
    }

    /**
     * Start date first, then end date; the report reloads once both are chosen.
     */
    private void showDatePicker() {
        DatePickerDialog.OnDateSetListener startDateSetListener = (view, year, month, dayOfMonth) -> {
            // The start is set to midnight so that the whole start day is included.
            startDate.set(year, month, dayOfMonth, 0, 0, 0);
            // This listener is built inside the first one, so the end dialog opens only after a
            // start date is chosen, preset to the current end date.
            DatePickerDialog.OnDateSetListener endDateSetListener = (view2, year2, month2, dayOfMonth2) -> {
                // The end is set to the last second of the day so that the whole end day is
                // included.
                endDate.set(year2, month2, dayOfMonth2, 23, 59, 59);
                updateDateTextView();
                // If the end dialog is dismissed, startDate has already changed, but neither the
                // text nor the report updates until a later full pick.
                fetchData();
            };
            new DatePickerDialog(this, endDateSetListener,
                    endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH)).show();
        };
        new DatePickerDialog(this, startDateSetListener,
                startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showExportOptions(String dialogTitle, boolean share) {
        new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setItems(new String[]{"PNG", "PDF"}, (dialog, which) -> {
                    // Downloads below Android 10 wait for the storage permission; the user then
                    // chooses again.
                    if (share || checkPermission()) export(which == 1, share);
                })
                .show();
    }

    /**
     * Renders the report card as a PNG or a one-page PDF, then saves it to Downloads/BalancioPro
     * or shares it from the cache through the FileProvider, as DoubleColumnActivity does.
     */
    private void export(boolean pdf, boolean share) {
        // The bitmap has the card's laid-out size at four bytes per pixel, so a 1080×2000 card
        // takes about 8.6 MB.
        Bitmap bitmap = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(bitmap));
        String type = pdf ? "PDF" : "PNG";
        String mimeType = pdf ? "application/pdf" : "image/png";
        // The file name is built from the title: the overall report as a PDF becomes
        // "overall_stock_valuation_(fifo)_account.pdf".
        String fileName = title.getText().toString().toLowerCase().replace(" ", "_") + (pdf ? ".pdf" : ".png");
        File file = null;
        try {
            OutputStream out;
            if (share) {
                File dir = new File(getCacheDir(), pdf ? "documents" : "images");
                dir.mkdirs();
                // Each type reuses one fixed cache name, so every share overwrites the previous
                // file.
                file = new File(dir, pdf ? "document.pdf" : "image.png");
                out = new FileOutputStream(file);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BalancioPro");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Below Android 10 the file is written straight into the public Downloads folder,
                // which relies on the permission checked in showExportOptions.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BalancioPro");
                dir.mkdirs();
                out = new FileOutputStream(new File(dir, fileName));
            }
            // try-with-resources closes the stream whichever branch opened it, also when writing
            // throws.
            try (OutputStream stream = out) {
                if (pdf) {
                    PdfDocument document = new PdfDocument();
                    PdfDocument.Page page = document.startPage(
                            new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create());
                    page.getCanvas().drawBitmap(bitmap, 0, 0, null);
                    document.finishPage(page);
                    document.writeTo(stream);
                    document.close();
                } else {
                    // PNG is lossless, so the quality argument has no effect here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
            }
        } catch (IOException e) {
            // Any write failure ends here with a message, and neither the share nor the download
            // notice follows.
            e.printStackTrace();
            showSnackbar("Error " + (share ? "sharing " : "downloading ") + type);
            return;
        }

        if (share) {
            // The authority is the package name plus ".provider", which has to match the
            // FileProvider declared for the app.
            Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // This grants the receiving app read access to this one URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        } else {
            showSnackbar(type + " downloaded to Downloads/BalancioPro folder");
        }
    }

    /**
     * WRITE_EXTERNAL_STORAGE is needed only below Android 10.
     */
    private boolean checkPermission() {
        // On Android 10 and above this returns true at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
            // Returns false so the export does not run now; the user chooses again after answering
            // the prompt.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // An empty result array, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            showSnackbar(granted ? "Permission granted. Please try again." : "Permission denied.");
        }
    }

    private void showSnackbar(String message) {
        // Every message from this screen is a short Snackbar on the root view.
        Snackbar.make(main, message, Snackbar.LENGTH_SHORT).show();
    }
}
