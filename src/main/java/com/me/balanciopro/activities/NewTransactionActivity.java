/*
 * Runs the form that creates a transaction in the current record, or edits the one held in
 * MainApplication.currentTransactionItem. Four autocomplete fields (action, object, vendor,
 * payment medium) turn typed text into entity ids: typing schedules fetchSuggestions, which fills
 * a per-field cache of TransactionEntity objects from a similarity search, and getEntityIdFromName
 * later resolves the text against that same cache. A date and time are picked into
 * selectedCalendar, shown in local time and sent as UTC. saveTransaction validates, builds a JSON
 * payload and hands it to TransactionsRepository, while setEnabledAnimation pulses a border as a
 * busy indicator.
 */
package com.me.balanciopro.activities;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.models.RecordItem;
import com.me.balanciopro.models.TransactionEntity;
import com.me.balanciopro.models.TransactionEntityRepository;
import com.me.balanciopro.models.TransactionItem;
import com.me.balanciopro.models.TransactionsRepository;
import com.me.balanciopro.ui.Dialog.NewEntityDialogFragment;
import com.me.balanciopro.utils.Debouncer;
import com.me.balanciopro.utils.SharedPrefHelper;
import com.me.balanciopro.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog listener so an entity created in NewEntityDialogFragment comes back
 * through onNewEntityCreated and is put into the matching field and cache.
 */
public class NewTransactionActivity extends AppCompatActivity implements NewEntityDialogFragment.OnNewEntityCreatedListener {
    /**
     * Bundle key under which onSaveInstanceState stores selectedCalendar as epoch millis, so
     * onCreate can restore the picked moment after recreation.
     */
    private static final String KEY_SELECTED_TIME = "selected_time_millis";
    private AutoCompleteTextView inputAction, inputObject, inputVendor, inputPayment;
    private ImageView clearAction, addAction, clearObject, addObject, clearVendor, addVendor, clearPayment, addPayment, infoBtn;
    private EditText inputQuantity, inputTotalAmount;
    private TextView inputDate, currency;
    private ImageView ivCalendar;
    private Button saveButton;
    private ProgressBar progressBar;
    private SimpleDateFormat displayFormat;
    private TextView analyse, title;
    private TransactionsRepository transactionsRepository;
    private CheckBox checkVendor, checkQuantity;
    private LinearLayout vendorLayout, quantityLayout;
    private View analyzingContainer;
    private final Handler handler = new Handler();
    private Runnable searchRunnable;
    private ValueAnimator borderAnimator;
    private GradientDrawable bgDrawable;
    private boolean isEdit = false;
    /**
     * Default suggestion names per category, read once in onCreate from SharedPrefHelper and
     * returned by getDefaultList as adapter data for empty fields.
     */
    private ArrayList<String> paymentMedia, vendors, objects, actions;
    private TransactionEntityRepository transactionEntitiesRepository;
    /**
     * Per-field caches: cleared and refilled by each similarity search in fetchSuggestions, and
     * extended by onNewEntityCreated. getEntityIdFromName searches only these, so text that was
     * neither searched nor created here can't be resolved at save time.
     */
    private ArrayList<TransactionEntity> tActionEntities = new ArrayList<>();
    private ArrayList<TransactionEntity> tObjectEntities = new ArrayList<>();
    private ArrayList<TransactionEntity> tVendorEntities = new ArrayList<>();
    private ArrayList<TransactionEntity> tMediaEntities = new ArrayList<>();
    private LinearLayout dateRow;

    /**
     * The transaction moment in device local time; displayFormat renders it in the field and
     * utcFormat renders the same instant in UTC for the payload.
     */
    private Calendar selectedCalendar;
    /**
     * For example, 14:30:00 picked on a device at UTC+2 is sent as 12:30:00. Locale.US keeps the
     * digits ASCII whatever the device locale.
     */
    private SimpleDateFormat utcFormat;
    private TransactionEntityRepository transactionEntityRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_new_transaction);
        transactionsRepository = new TransactionsRepository(this);
        transactionEntityRepository = new TransactionEntityRepository(getApplicationContext());
        transactionEntitiesRepository = new TransactionEntityRepository(this);

        progressBar = findViewById(R.id.progressBar);
        // Initialize Views
        inputAction = findViewById(R.id.input_action);
        inputObject = findViewById(R.id.input_object);
        inputVendor = findViewById(R.id.input_vendor);
        inputPayment = findViewById(R.id.input_payment);
        inputQuantity = findViewById(R.id.input_quantity);
        inputTotalAmount = findViewById(R.id.input_total_amount);
        inputDate = findViewById(R.id.input_date);
        ivCalendar = findViewById(R.id.calendar);
        dateRow = findViewById(R.id.calendar_layout);
        saveButton = findViewById(R.id.save_button);
        currency = findViewById(R.id.currency);
        analyse = findViewById(R.id.analyzing);
        title = findViewById(R.id.title);
        infoBtn = findViewById(R.id.info);

        checkVendor = findViewById(R.id.check_vendor);
        checkQuantity = findViewById(R.id.check_quantity);
        vendorLayout = findViewById(R.id.vendor_layout);
        quantityLayout = findViewById(R.id.quantity_layout);

        clearAction = findViewById(R.id.clear_action);
        addAction = findViewById(R.id.add_action);
        clearObject = findViewById(R.id.clear_object);
        addObject = findViewById(R.id.add_object);
        clearVendor = findViewById(R.id.clear_vendor);
        addVendor = findViewById(R.id.add_vendor);
        clearPayment = findViewById(R.id.clear_payment);
        addPayment = findViewById(R.id.add_payment);
        analyzingContainer = findViewById(R.id.analyzingContainer);
        // INVISIBLE rather than GONE keeps the status text's space in the layout, so showing it
        // later does not shift the form.
        analyse.setVisibility(View.INVISIBLE);

        // Get current record
        RecordItem record = MainApplication.currentRecordItem;
        // Without a current record the currency and record-name views keep their layout defaults.
        if (record != null) {
            currency.setText(record.getRecordCurrencyCode());

            TextView recordName = findViewById(R.id.textView3);
            recordName.setText(record.getRecordName());
        }


        // Setup Checkbox Listeners
        checkVendor.setOnCheckedChangeListener((buttonView, isChecked) ->{
            vendorLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            // Unchecking clears and unlocks the field, as its clear button does, so a hidden vendor
            // is never submitted and a later check finds the field ready for a new vendor.
            if (!isChecked){
                inputVendor.setText("");
                inputVendor.setEnabled(true);
            }
        });
        // Unchecking empties the quantity, so saveTransaction falls back to sending a quantity of
        // 1.
        checkQuantity.setOnCheckedChangeListener((buttonView, isChecked) ->{
            quantityLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (!isChecked){
                inputQuantity.setText("");
            }
        });
        // These keys are the same category strings that setupDropdown, getDefaultList and
        // saveEntityNames use.
        paymentMedia = SharedPrefHelper.getSavedEntityList(this, "media");
        vendors = SharedPrefHelper.getSavedEntityList(this, "indirect_object");
        objects = SharedPrefHelper.getSavedEntityList(this, "object");
        actions = SharedPrefHelper.getSavedEntityList(this, "action");

        LinearLayout backButton = findViewById(R.id.back_btn);
        Button upgradeButton = findViewById(R.id.ugrade);
        ImageView notificationButton = findViewById(R.id.imageView);
        ImageView settingsButton = findViewById(R.id.imageView2);

        backButton.setOnClickListener(view -> {
            finish();
        });
        upgradeButton.setOnClickListener(view -> {
            startActivity(new Intent(this, PremiumBenefitsActivity.class));
        });
        notificationButton.setOnClickListener(view -> {
            startActivity(new Intent(this, NotificationActivity.class));
        });
        settingsButton.setOnClickListener(view -> {
            startActivity(new Intent(this, ProfileActivity.class));
        });

        infoBtn.setOnClickListener(v -> showInfoDialog());

        // Each call binds a field to its own cache list. Because the text watchers are attached
        // here, later setText calls in populateFieldsForEdit also schedule a delayed lookup
        // besides its direct fetchSuggestions calls.
        setupDropdown(inputAction, "action", clearAction, addAction, tActionEntities);
        setupDropdown(inputObject, "object", clearObject, addObject, tObjectEntities);
        setupDropdown(inputVendor, "indirect_object", clearVendor, addVendor, tVendorEntities);
        setupDropdown(inputPayment, "media", clearPayment, addPayment, tMediaEntities);


        // Starts at the current local time; replaced below by a restored value or, in edit mode,
        // by the stored transaction date.
        selectedCalendar = Calendar.getInstance();
        // Device-locale pattern used both to show selectedCalendar and, in populateFieldsForEdit,
        // to parse the converted stored date back into it.
        displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // utcFormat with timezone UTC
        utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Restore state (rotation-safe)
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_TIME)) {
            long timeMillis = savedInstanceState.getLong(KEY_SELECTED_TIME);
            selectedCalendar.setTimeInMillis(timeMillis);
            inputDate.setText(displayFormat.format(selectedCalendar.getTime()));
        } else {
            // First open
            inputDate.setText(displayFormat.format(selectedCalendar.getTime()));
        }

        // Attach to input, icon and date row
        View.OnClickListener openPicker = v -> showDatePicker();
        inputDate.setOnClickListener(openPicker);
        ivCalendar.setOnClickListener(openPicker);
        if(dateRow != null) dateRow.setOnClickListener(openPicker);

        // Edit mode reads the transaction to edit from MainApplication.currentTransactionItem
        // rather than from the intent.
        isEdit = getIntent().getBooleanExtra("is_edit", false);
        if(isEdit){
            title.setText("Edit Transaction");
            saveButton.setText("Update Transaction");
            populateFieldsForEdit();
            // After a rotation the picked date, not the stored one, stays in the calendar and field.
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_TIME)) {
                selectedCalendar.setTimeInMillis(savedInstanceState.getLong(KEY_SELECTED_TIME));
                inputDate.setText(displayFormat.format(selectedCalendar.getTime()));
            }

            TransactionItem transactionItem = MainApplication.currentTransactionItem;
            if (transactionItem != null) {
                // In edit mode this view is overwritten with the transaction's hashed id,
                // replacing the record name set earlier.
                TextView recordHash = findViewById(R.id.textView3);
                recordHash.setText(transactionItem.getHashedId());
            }
        }

        saveButton.setOnClickListener(v -> {
            saveTransaction();
        });
    }
    /**
     * The dialog is created before the close listener is attached, so the lambda can capture it
     * and dismiss it.
     */
    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View infoView = getLayoutInflater().inflate(R.layout.dialog_transaction_info, null);
        builder.setView(infoView);
        AlertDialog dialog = builder.create();
        infoView.findViewById(R.id.close_btn).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Fills every field from the stored transaction and runs fetchSuggestions at once for each, so
     * the caches hold the stored entities and getEntityIdFromName can resolve them on save even if
     * the user changes nothing. The action field takes the past-tense form because action lookups
     * compare against that form.
     */
    private void populateFieldsForEdit() {
        TransactionItem transactionItem = MainApplication.currentTransactionItem;
        if (transactionItem != null) {
            inputAction.setText(transactionItem.getAction().getTransaction_entity_past_tense());
            fetchSuggestions("action", inputAction.getText().toString().trim(), inputAction, addAction, tActionEntities);
            inputObject.setText(transactionItem.getDirect_object().getTransaction_entity_name());
            fetchSuggestions("object", inputObject.getText().toString().trim(), inputObject, addObject, tObjectEntities);
            if(transactionItem.getIndirect_object() != null) {
                checkVendor.setChecked(true);
                inputVendor.setText(transactionItem.getIndirect_object().getTransaction_entity_name());
                fetchSuggestions("indirect_object", inputVendor.getText().toString(), inputVendor, addVendor, tVendorEntities);
            }
            inputPayment.setText(transactionItem.getPaymentMedia().getTransaction_entity_name());
            fetchSuggestions("media", inputPayment.getText().toString().trim(), inputPayment, addPayment, tMediaEntities);
            // A stored quantity of 1 leaves the box unchecked, and save then sends the default 1;
            // the int cast turns 3.0 into "3".
            if(transactionItem.getQty() > 1) {
                checkQuantity.setChecked(true);
                inputQuantity.setText(String.valueOf((int) transactionItem.getQty()));
            }
            inputTotalAmount.setText(String.valueOf(transactionItem.getAmount()));
            // Turns an ISO-style "yyyy-MM-ddTHH:mm:ss.fff…" value into "yyyy-MM-dd HH:mm:ss" by
            // swapping the T and cutting at the first dot; a value without a dot passes through
            // whole.
            String s = transactionItem.getDateTime().replace("T", " ").split("\\.")[0];
            String localDate = TimeUtils.convertUtcToLocal(s);
            inputDate.setText(localDate);
            // If the converted text does not match displayFormat, the field shows it but
            // selectedCalendar keeps its earlier time, and that time is what gets saved.
            try {
                Date parsedDate = displayFormat.parse(localDate);
                selectedCalendar.setTime(parsedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            currency.setText(transactionItem.getCurrency());
        }
    }
    /**
     * Puts the UI into a busy state, reads and trims the fields, validates, builds the JSON
     * payload and submits it. Every early exit and failure callback undoes the busy state; the
     * success callbacks leave the save button disabled until the activity finishes.
     */
    private void saveTransaction() {
        progressBar.setVisibility(View.VISIBLE);
        setEnabledAnimation(true);
        saveButton.setEnabled(false);
        analyse.setVisibility(View.VISIBLE);
        analyse.setText("Validating...");

        String action = inputAction.getText().toString().trim();
        String object = inputObject.getText().toString().trim();
        String vendor = inputVendor.getText().toString().trim();
        String payment = inputPayment.getText().toString().trim();
        String totalAmount = inputTotalAmount.getText().toString().trim();
        String quantity = inputQuantity.getText().toString().trim();

        // Validate
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(object)
                || TextUtils.isEmpty(payment) || TextUtils.isEmpty(totalAmount)) {
            Snackbar.make(saveButton, "Please fill all required fields", Snackbar.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            setEnabledAnimation(false);
            saveButton.setEnabled(true);
            analyse.setVisibility(View.INVISIBLE);
            return;
        }

        analyse.setText("Preparing...");
        // The payload holds ids, not names; each id comes from the field's cache via
        // getEntityIdFromName.
        JSONObject data = new JSONObject();
        try {
            data.put("transaction_record_id", MainApplication.currentRecordItem.getId());
            data.put("transaction_date", utcFormat.format(selectedCalendar.getTime()));
            // getEntityIdFromName throws IllegalArgumentException when the text is not in the
            // cache, which the second catch turns into a snackbar with its message.
            data.put("transaction_action_id", getEntityIdFromName("action",action));
            data.put("transaction_object_id", getEntityIdFromName("object",object));
            // An empty vendor, including one cleared by unchecking its box, is sent as JSON null
            // instead of being looked up.
            data.put("transaction_indirect_object_id", vendor.isEmpty() ? JSONObject.NULL : getEntityIdFromName("indirect_object", vendor));
            data.put("transaction_media_id", getEntityIdFromName("media", payment));
            if(!quantity.isEmpty()){
                // Text such as "2.5" makes parseInt throw NumberFormatException, which ends in the
                // generic error below.
                data.put("transaction_quantity", Integer.parseInt(quantity));
            }else{
                data.put("transaction_quantity", 1);
            }
            data.put("transaction_total_amount", Double.parseDouble(totalAmount));

        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            Snackbar.make(saveButton, "Error creating transaction data", Snackbar.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            setEnabledAnimation(false);
            saveButton.setEnabled(true);
            analyse.setVisibility(View.INVISIBLE);
            return;
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
            Snackbar.make(saveButton, e.getMessage(), Snackbar.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            setEnabledAnimation(false);
            saveButton.setEnabled(true);
            analyse.setVisibility(View.INVISIBLE);
            return;
        }
        analyse.setText("Saving...");
        if (isEdit) {
            // Pass transaction ID when editing
            int transactionId = (int) MainApplication.currentTransactionItem.getId();
            transactionsRepository.editTransaction(transactionId, data, new TransactionsRepository.EditCallback() {
                @Override
                public void onTransactionEdited(JSONObject response) {
                    progressBar.setVisibility(View.GONE);
                    // Names join the default suggestion lists only after the server accepts the
                    // transaction.
                    saveEntityNames(action, object, vendor, payment);
                    setEnabledAnimation(false);
                    analyse.setText("Success!");
                    Snackbar.make(saveButton, "Transaction updated successfully", Snackbar.LENGTH_SHORT).show();
                    // The 500 ms pause lets "Success!" and the snackbar show before finish(); the
                    // save button stays disabled meanwhile, so no second submit can start.
                    new Handler().postDelayed(() -> {
                        analyse.setVisibility(View.INVISIBLE);
                        finish();
                    }, 500);
                }

                @Override
                public void onEditFailed(String errorMessage) {
                    progressBar.setVisibility(View.GONE);
                    setEnabledAnimation(false);
                    saveButton.setEnabled(true);
                    analyse.setVisibility(View.INVISIBLE);
                    Snackbar.make(saveButton, errorMessage, Snackbar.LENGTH_LONG).show();
                }
            });
        } else {
            // Create new transaction
            transactionsRepository.createTransaction(data, new TransactionsRepository.CreateCallback() {
                @Override
                public void onTransactionCreated(JSONObject transaction) {
                    progressBar.setVisibility(View.GONE);
                    saveEntityNames(action, object, vendor, payment);
                    setEnabledAnimation(false);
                    analyse.setText("Success!");
                    Snackbar.make(saveButton, "Transaction created successfully", Snackbar.LENGTH_SHORT).show();
                    new Handler().postDelayed(() -> {
                        analyse.setVisibility(View.INVISIBLE);
                        finish();
                    }, 500);
                }

                @Override
                public void onCreateFailed(String errorMessage) {
                    progressBar.setVisibility(View.GONE);
                    setEnabledAnimation(false);
                    saveButton.setEnabled(true);
                    analyse.setVisibility(View.INVISIBLE);
                    Snackbar.make(saveButton, errorMessage, Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Keeps the names of a saved transaction as the default suggestions of their fields; an empty
     * vendor is skipped by SharedPrefHelper.
     */
    private void saveEntityNames(String action, String object, String vendor, String payment) {
        SharedPrefHelper.addToSavedEntityList(this, action, "action");
        SharedPrefHelper.addToSavedEntityList(this, object, "object");
        SharedPrefHelper.addToSavedEntityList(this, vendor, "indirect_object");
        SharedPrefHelper.addToSavedEntityList(this, payment, "media");
    }

    /**
     * Resolves text to an entity id by a case-insensitive scan of the category's cache, comparing
     * the past-tense form for actions and the name otherwise; the first hit wins. With "Coffee"
     * cached, "coffee" resolves to its id. Both an unknown category and no match throw
     * IllegalArgumentException, which fetchSuggestions uses as a membership test and
     * saveTransaction as a validation error.
     */
    private int getEntityIdFromName(String entityCategory, String entityName) {
        switch (entityCategory) {
            case "action":
                for (TransactionEntity entity : tActionEntities) {
                    if (entity.getTransaction_entity_past_tense().equalsIgnoreCase(entityName)) {
                        return (int) entity.getId();
                    }
                }
                break;

            case "object":
                for (TransactionEntity entity : tObjectEntities) {
                    if (entity.getTransaction_entity_name().equalsIgnoreCase(entityName)) {
                        return (int) entity.getId();
                    }
                }
                break;

            case "indirect_object":
                for (TransactionEntity entity : tVendorEntities) {
                    if (entity.getTransaction_entity_name().equalsIgnoreCase(entityName)) {
                        return (int) entity.getId();
                    }
                }
                break;

            case "media":
                for (TransactionEntity entity : tMediaEntities) {
                    if (entity.getTransaction_entity_name().equalsIgnoreCase(entityName)) {
                        return (int) entity.getId();
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown entity type: " + entityCategory);
        }

        throw new IllegalArgumentException("No entity found with name: " + entityName + " in type: " + entityCategory);
    }

    /**
     * Builds a fresh adapter on the category's default list each time, replacing any search
     * results shown before.
     */
    private void resetAutoTextViewAdapter(AutoCompleteTextView autoTextView, String type) {
        autoTextView.setAdapter(new ArrayAdapter<>(this, R.layout.item_dropdown, getDefaultList(type)));
    }
    /**
     * Wires one field: focus opens the dropdown, clear unlocks the field, add opens the creation
     * dialog with the current text, picking an item locks the field, and typing schedules
     * fetchSuggestions. A locked (disabled) field takes no input until its clear button is used.
     */
    private void setupDropdown(AutoCompleteTextView autoTextView, String type,
                               ImageView clearBtn, ImageView addBtn, ArrayList<TransactionEntity> cachedEntities) {

        // Each field debounces its own lookups, so typing in another field cancels none of them.
        Debouncer debouncer = new Debouncer();
        // Show default suggestions initially
        resetAutoTextViewAdapter(autoTextView, type);
        autoTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ((AutoCompleteTextView) v).showDropDown(); // shows suggestions below the field
            }
        });

        // CLEAR button resets the field
        clearBtn.setOnClickListener(v -> {
            autoTextView.setText("");
            autoTextView.setEnabled(true);
            clearBtn.setVisibility(View.GONE);
        });

        // ADD button triggers dialog
        addBtn.setOnClickListener(v -> {
            // The dialog gets the category and the typed text; its result returns through
            // onNewEntityCreated.
            String currentText = autoTextView.getText().toString();
            NewEntityDialogFragment.newInstance(type, currentText)
                    .show(getSupportFragmentManager(), "NewEntityDialogFragment");
        });

        // When an item from dropdown is selected, lock field
        autoTextView.setOnItemClickListener((parent, v, pos, id) -> {
            // Choosing an item also replaces the text, so the watcher below schedules a lookup
            // that fills the cache for a name taken from the default list.
            autoTextView.setEnabled(false);
            clearBtn.setVisibility(View.VISIBLE);
            addBtn.setVisibility(View.GONE);
        });

        // Track typing
        autoTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query hides both buttons at once; the scheduled lookup then restores
                // the default suggestions.
                String query = s.toString().trim();
                if (query.isEmpty()) {
                    clearBtn.setVisibility(View.GONE);
                    addBtn.setVisibility(View.GONE);
                }

                // Debounce typing 1s
                debouncer.schedule(() -> {
                    try {
                        fetchSuggestions(type, query, autoTextView, addBtn, cachedEntities);
                    } catch (Throwable t) {
                        Log.e("Debounce", "fetchSuggestions crashed", t);
                    }
                }, 1000L);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Checks the typed text against known entities; if none matches, searches for similar ones.
     */
    private void fetchSuggestions(String type, String query, AutoCompleteTextView autoTextView, ImageView addBtn, ArrayList<TransactionEntity> cachedEntities) {
        // An empty query skips both the cache check and the search.
        if (query.isEmpty()) {
            // If text is empty, reset adapter to default suggestions
            resetAutoTextViewAdapter(autoTextView, type);
            runOnUiThread(() -> addBtn.setVisibility(View.GONE));
            return;
        }
        try {
            // Only the thrown exception matters here; the returned id is discarded.
            getEntityIdFromName(type, query);
            runOnUiThread(() -> {
                addBtn.setVisibility(View.GONE);
            });
        } catch (IllegalArgumentException e) {
            analyse.setVisibility(View.VISIBLE);
            analyse.setText("Searching...");
            progressBar.setVisibility(View.VISIBLE);
            setEnabledAnimation(true);

            transactionEntitiesRepository.findEntityByCosineSimilarity(query, type, new TransactionEntityRepository.FindByCosineSimilarityCallback() {
                @Override
                public void onEntitiesFound(List<TransactionEntity> entities) {
                    // The cache is replaced wholesale, so entries from an earlier search or from
                    // the creation dialog drop out, and afterwards getEntityIdFromName knows only
                    // this result set.
                    cachedEntities.clear();
                    cachedEntities.addAll(entities);
                    boolean exactMatch = false;
                    // Starts as the typed text and takes the entity's spelling on a match: typing
                    // "coffee" with a result "Coffee" sets the field to "Coffee". If several
                    // match, the last one wins.
                    String matchedValue = query;
                    List<String> names = new ArrayList<>();
                    for (TransactionEntity e : entities) {
                        String value = "action".equals(type) ? e.getTransaction_entity_past_tense() : e.getTransaction_entity_name();
                        names.add(value);
                        if (value.equalsIgnoreCase(query)) {
                            exactMatch = true;
                            matchedValue = value;
                        }
                    }
                    // Effectively final copies, since the UI lambda below can only capture such
                    // values.
                    boolean showAddBtn = !exactMatch, finalExactMatch = exactMatch;
                    String finalMatchedValue = matchedValue;
                    runOnUiThread(() -> {
                        addBtn.setVisibility(showAddBtn ? View.VISIBLE : View.GONE);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(NewTransactionActivity.this, R.layout.item_dropdown, names);
                        autoTextView.setAdapter(adapter);

                        if (finalExactMatch) {
                            // Passing false sets the text without filtering, so no dropdown opens
                            // for it; the watcher still schedules a lookup, which now resolves
                            // from the cache and only hides the add button.
                            autoTextView.setText(finalMatchedValue, false);
                            autoTextView.dismissDropDown();
                            autoTextView.setEnabled(false);
                            ImageView clear = null;
                            // The clear button is not a parameter, so it is picked by category; an
                            // unknown category leaves it null and unshown.
                            switch (type) {
                                case "action":
                                    clear = clearAction;
                                    break;
                                case "object":
                                    clear = clearObject;
                                    break;
                                case "indirect_object":
                                    clear = clearVendor;
                                    break;
                                case "media":
                                    clear = clearPayment;
                                    break;
                            }
                            if (clear != null) clear.setVisibility(View.VISIBLE);

                        } else if (!names.isEmpty()) {
                            autoTextView.showDropDown();
                        } else {
                            autoTextView.dismissDropDown();
                        }
                        // With no results the add button is already visible (no exact match), and
                        // "No match found." stays for one second.
                        if (entities.isEmpty()) {
                            analyse.setText("No match found.");
                            new Handler().postDelayed(() -> {
                                analyse.setVisibility(View.INVISIBLE);
                            }, 1000);
                        }else{
                            analyse.setVisibility(View.INVISIBLE);
                        }
                        progressBar.setVisibility(View.GONE);
                        setEnabledAnimation(false);
                    });
                }

                @Override
                public void onFindFailed(String message) {
                    runOnUiThread(() -> {
                        // On failure the add button lets the user create the entity instead, and
                        // the field falls back to its default suggestions.
                        addBtn.setVisibility(View.VISIBLE);
                        analyse.setText(message);
                        new Handler().postDelayed(() -> {
                            analyse.setVisibility(View.INVISIBLE);
                        }, 1000);
                        progressBar.setVisibility(View.GONE);
                        setEnabledAnimation(false);
                    });
                    resetAutoTextViewAdapter(autoTextView, type);
                }
            });
        }
    }

    /**
     * Maps a category to its list loaded in onCreate; any other string gets a new empty list.
     */
    private List<String> getDefaultList(String type) {
        switch (type) {
            case "object": return objects;
            case "indirect_object": return vendors;
            case "media": return paymentMedia;
            case "action": return actions;

        }
        return new ArrayList<>();
    }

    /**
     * Opens at the date currently in selectedCalendar; Calendar.MONTH and the dialog both count
     * months from 0, so the value passes through unchanged. The field text is refreshed in
     * showTimePicker, once a time is also chosen.
     */
    private void showDatePicker() {
        int year = selectedCalendar.get(Calendar.YEAR);
        int month = selectedCalendar.get(Calendar.MONTH);
        int day = selectedCalendar.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, (view, year1, month1, dayOfMonth) -> {
            selectedCalendar.set(Calendar.YEAR, year1);
            selectedCalendar.set(Calendar.MONTH, month1);
            selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // Show time picker after date
            showTimePicker();
        }, year, month, day).show();
    }

    /**
     * Seconds and milliseconds are zeroed, so both the shown and sent values end in ":00". The
     * false argument asks for a 12-hour clock dialog.
     */
    private void showTimePicker() {
        int hour = selectedCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = selectedCalendar.get(Calendar.MINUTE);
        new TimePickerDialog(this, (view, hourOfDay, minute1) -> {
            selectedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            selectedCalendar.set(Calendar.MINUTE, minute1);
            selectedCalendar.set(Calendar.SECOND, 0);
            selectedCalendar.set(Calendar.MILLISECOND, 0);
            inputDate.setText(displayFormat.format(selectedCalendar.getTime()));
        }, hour, minute, false).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under KEY_SELECTED_TIME to restore the picked moment after
        // rotation.
        outState.putLong(KEY_SELECTED_TIME, selectedCalendar.getTimeInMillis());
    }

    @Override
    public void onNewEntityCreated(TransactionEntity newEntity) {
        analyse.setVisibility(View.VISIBLE);
        analyse.setText("Entity created!");
        new Handler().postDelayed(() -> {
            analyse.setVisibility(View.INVISIBLE);
        }, 500);
        String category = newEntity.getTransaction_entity_category();
        AutoCompleteTextView targetField = null;
        ImageView clearBtn = null;
        ArrayList<TransactionEntity> list = null;

        switch (category) {
            case "action":
                targetField = inputAction;
                clearBtn = clearAction;
                list = tActionEntities;
                break;
            case "object":
                targetField = inputObject;
                clearBtn = clearObject;
                list = tObjectEntities;
                break;
            case "indirect_object":
                targetField = inputVendor;
                clearBtn = clearVendor;
                list = tVendorEntities;
                break;
            case "media":
                targetField = inputPayment;
                clearBtn = clearPayment;
                list = tMediaEntities;
                break;
        }

        if (targetField != null) {
            if ("action".equals(category)) {
                targetField.setText(newEntity.getTransaction_entity_past_tense());
            } else {
                targetField.setText(newEntity.getTransaction_entity_name());
            }
            targetField.setEnabled(false);
            clearBtn.setVisibility(View.VISIBLE);
            if (list != null) {
                list.add(newEntity);
            }
            switch (category) {
                case "action":
                    addAction.setVisibility(View.GONE);
                    break;
                case "object":
                    addObject.setVisibility(View.GONE);
                    break;
                case "indirect_object":
                    addVendor.setVisibility(View.GONE);
                    break;
                case "media":
                    addPayment.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Built lazily by setEnabledAnimation; the container's background must be a GradientDrawable
     * for the cast. The animator runs 0 to 1 over 800 ms and back, forever, and each frame redraws
     * a 1 dp stroke blended between the secondary colour and grey_light.
     */
    private void setupPulseAnimation(View container) {
        bgDrawable = (GradientDrawable) container.getBackground();
        borderAnimator = ValueAnimator.ofFloat(0f, 1f);
        borderAnimator.setDuration(800);
        borderAnimator.setRepeatCount(ValueAnimator.INFINITE);
        borderAnimator.setRepeatMode(ValueAnimator.REVERSE);

        int colorSecondary = ContextCompat.getColor(this, R.color.secondary);
        int colorSurface = ContextCompat.getColor(this, R.color.grey_light);

        borderAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            int blended = blendColors(colorSecondary, colorSurface, fraction);
            bgDrawable.setStroke(dp( 1), blended);
            container.invalidate();
        });
    }
    /**
     * Interpolates each RGB channel linearly and truncates; ratio 0 gives c1 and 1 gives c2. At
     * 0.25, red channels 200 and 100 give 200*0.75 + 100*0.25 = 175. Alpha is dropped, since
     * Color.rgb yields an opaque colour.
     */
    private int blendColors(int c1, int c2, float ratio) {
        final float inverseRatio = 1f - ratio;
        int r = (int) (Color.red(c1) * inverseRatio + Color.red(c2) * ratio);
        int g = (int) (Color.green(c1) * inverseRatio + Color.green(c2) * ratio);
        int b = (int) (Color.blue(c1) * inverseRatio + Color.blue(c2) * ratio);
        return Color.rgb(r, g, b);
    }

    /**
     * Converts dp to pixels by display density and truncates: at density 2.75, dp(1) is 2.
     */
    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Starting creates the pulse animator on first use. Stopping cancels it and resets the stroke
     * to grey_light; the drawable is fetched here if the animation never ran, so stopping before
     * any start works.
     */
    private void setEnabledAnimation(boolean enabled) {
        if (enabled) {
            if (borderAnimator == null) setupPulseAnimation(analyzingContainer);
            borderAnimator.start();
        } else {
            if (borderAnimator != null) borderAnimator.cancel();
            if (bgDrawable == null) bgDrawable = (GradientDrawable) analyzingContainer.getBackground();
            int colorDefault = ContextCompat.getColor(this, R.color.grey_light);
            bgDrawable.setStroke(dp(1), colorDefault);
        }
    }
}
