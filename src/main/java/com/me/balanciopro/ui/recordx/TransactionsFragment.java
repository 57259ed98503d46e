/*
 * Shows the transactions of the current record as a vertical list and lets the user narrow them
 * with a filter dialog. onViewCreated binds the views, builds an empty adapter and creates one
 * TransactionFetchFilter that is tied to the record in MainApplication.currentRecordItem. That
 * filter is the shared state: the dialog writes the user's choices into it, and onRefresh passes
 * it to TransactionsRepository.fetchTransactions, which fills the adapter and the page and total
 * labels. An observer on the adapter switches between the list and an empty-folder image whenever
 * the item count can change. Tapping a row stores the item in
 * MainApplication.currentTransactionItem and opens its detail screen.
 */
package com.me.balanciopro.ui.recordx;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.activities.NewTransactionActivity;
import com.me.balanciopro.activities.RecordXTransactionXActivity;
import com.me.balanciopro.activities.RecordXTransactionsActivity;
import com.me.balanciopro.adapters.TransactionAdapter;
import com.me.balanciopro.models.TransactionFetchFilter;
import com.me.balanciopro.models.TransactionItem;
import com.me.balanciopro.models.TransactionsRepository;
import com.me.balanciopro.utils.ApiUtils;
import com.me.balanciopro.utils.SessionManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the adapter's click listener and as the host activity's RefreshableFragment, so loading
 * is started from outside through onRefresh.
 */
public class TransactionsFragment extends Fragment implements TransactionAdapter.OnTransactionClickListener, RecordXTransactionsActivity.RefreshableFragment {

    private SessionManager sessionManager;
    private TransactionsRepository transactionRepository;
    private Button newTransBtn;
    private RecyclerView recyclerView;
    private TransactionAdapter adapter;
    private ProgressBar progressBar;
    private ImageView emptyFolderView;
    private LinearLayout filterButton;
    /**
     * Shows "Page x of y" after each fetch and also opens the filter dialog when tapped.
     */
    private TextView page;
    /**
     * Shows the total count from the last fetch and, like page, opens the filter dialog when
     * tapped.
     */
    private TextView limit;
    private ApiUtils apiUtils;
    /**
     * Created at the end of onViewCreated and kept for the fragment's life. Every dialog apply
     * changes this same object, so the choices carry over into later refreshes.
     */
    private TransactionFetchFilter transactionFetchFilter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_transactions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        sessionManager = new SessionManager(requireContext());
        apiUtils = MainApplication.getApiUtils();
        transactionRepository = new TransactionsRepository(requireContext());
        recyclerView = view.findViewById(R.id.recycler_transactions);
        newTransBtn = view.findViewById(R.id.new_btn);
        progressBar = view.findViewById(R.id.progressBar);
        emptyFolderView = view.findViewById(R.id.empty_folder_view);
        filterButton = view.findViewById(R.id.filter);
        page = view.findViewById(R.id.page_of);
        limit = view.findViewById(R.id.limit);

        newTransBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TransactionsFragment.this.getContext(), NewTransactionActivity.class);
                startActivity(intent);
            }
        });

        // All three controls open the same dialog, which is filled from the current filter each
        // time.
        filterButton.setOnClickListener(v -> showFilterDialog());
        page.setOnClickListener(v -> showFilterDialog());
        limit.setOnClickListener(v -> showFilterDialog());


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true); // Set to true if the size of items is fixed
        // Starts with an empty list. Rows arrive only through updateData in fetchTransactions, and
        // this fragment receives the row taps.
        adapter = new TransactionAdapter(requireContext(), new ArrayList<>(), this);
        // Registered before any data arrives so that the first update already drives the empty
        // view. No empty check runs here, so the visibility set in the layout holds until the
        // first change.
        setAdapterListeners();

        recyclerView.setAdapter(adapter);

        // Needs MainApplication.currentRecordItem to be set when the view is created, because its
        // id is read without a null check.
        initializeTransactionFetchFilters();
    }

    /**
     * Builds a new dialog on every call and fills it from the filter. Nothing reaches the filter
     * until Apply is pressed and reads the fields back.
     */
    private void showFilterDialog() {
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_filter_transactions);
        // Runs after setContentView so the window already exists, and it makes the dialog as wide
        // as the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        DatePicker startDatePicker = dialog.findViewById(R.id.start_date_picker);
        DatePicker endDatePicker = dialog.findViewById(R.id.end_date_picker);
        EditText amountMinInput = dialog.findViewById(R.id.amount_min_input);
        EditText amountMaxInput = dialog.findViewById(R.id.amount_max_input);
        EditText idInput = dialog.findViewById(R.id.id_input);
        EditText transactionActionIdInput = dialog.findViewById(R.id.transaction_action_id_input);
        EditText transactionObjectIdInput = dialog.findViewById(R.id.transaction_object_id_input);
        EditText transactionIndirectObjectIdInput = dialog.findViewById(R.id.transaction_indirect_object_id_input);
        EditText transactionMediaIdInput = dialog.findViewById(R.id.transaction_media_id_input);
        EditText quantityMaxInput = dialog.findViewById(R.id.quantity_max_input);
        EditText limitInput = dialog.findViewById(R.id.limit_input);
        EditText pageInput = dialog.findViewById(R.id.page_input);

        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        Button applyButton = dialog.findViewById(R.id.apply_button);

        // Increase and decrease buttons
        ImageButton amountMinDecreaseButton = dialog.findViewById(R.id.amount_min_decrease_button);
        ImageButton amountMinIncreaseButton = dialog.findViewById(R.id.amount_min_increase_button);
        ImageButton amountMaxDecreaseButton = dialog.findViewById(R.id.amount_max_decrease_button);
        ImageButton amountMaxIncreaseButton = dialog.findViewById(R.id.amount_max_increase_button);
        ImageButton quantityMaxDecreaseButton = dialog.findViewById(R.id.quantity_max_decrease_button);
        ImageButton quantityMaxIncreaseButton = dialog.findViewById(R.id.quantity_max_increase_button);
        ImageButton limitDecreaseButton = dialog.findViewById(R.id.limit_decrease_button);
        ImageButton limitIncreaseButton = dialog.findViewById(R.id.limit_increase_button);
        ImageButton pageDecreaseButton = dialog.findViewById(R.id.page_decrease_button);
        ImageButton pageIncreaseButton = dialog.findViewById(R.id.page_increase_button);

        // Set up listeners for number fields
        setupNumberFieldControls(amountMinInput, amountMinDecreaseButton, amountMinIncreaseButton);
        setupNumberFieldControls(amountMaxInput, amountMaxDecreaseButton, amountMaxIncreaseButton);
        setupNumberFieldControls(quantityMaxInput, quantityMaxDecreaseButton, quantityMaxIncreaseButton);
        setupNumberFieldControls(limitInput, limitDecreaseButton, limitIncreaseButton);
        setupNumberFieldControls(pageInput, pageDecreaseButton, pageIncreaseButton);

        // Stored dates have the form "year-month-day hours:minutes:seconds", so the first
        // space-split part holds the date. DatePicker months run from zero, so a stored month of
        // 03 becomes picker month 2.
        if (this.transactionFetchFilter.getStart_date() != null) {
            String date = this.transactionFetchFilter.getStart_date().split(" ")[0];

            String[] date_split = date.split("-");
            int year = Integer.parseInt(date_split[0]);
            int month = Integer.parseInt(date_split[1]) - 1;
            int day = Integer.parseInt(date_split[2]);

            startDatePicker.updateDate(year, month, day);
        }

        if (this.transactionFetchFilter.getEnd_date() != null) {
            String date = this.transactionFetchFilter.getEnd_date().split(" ")[0];

            String[] date_split = date.split("-");
            int year = Integer.parseInt(date_split[0]);
            int month = Integer.parseInt(date_split[1]) - 1;
            int day = Integer.parseInt(date_split[2]);

            endDatePicker.updateDate(year, month, day);
        }

        if (this.transactionFetchFilter.getAmount_min() != null) {
            amountMinInput.setText(String.valueOf(this.transactionFetchFilter.getAmount_min()));
        }

        if (this.transactionFetchFilter.getAmount_max() != null) {
            amountMaxInput.setText(String.valueOf(this.transactionFetchFilter.getAmount_max()));
        }

        if (this.transactionFetchFilter.getId() != null) {
            // Only the numeric id is checked, but the field is filled with the hashed form. The
            // user sees and edits the hash, which Apply turns back into the id.
            idInput.setText(String.valueOf(this.transactionFetchFilter.getHashedID()));
        }

        if (this.transactionFetchFilter.getTransaction_action_id() != null) {
            // intValue drops the fraction of the stored Double, so 5.0 is shown as "5". The amount
            // fields above use String.valueOf directly and show "5.0".
            transactionActionIdInput.setText(String.valueOf(this.transactionFetchFilter.getTransaction_action_id().intValue()));
        }

        if (this.transactionFetchFilter.getTransaction_object_id() != null) {
            transactionObjectIdInput.setText(String.valueOf(this.transactionFetchFilter.getTransaction_object_id().intValue()));
        }

        if (this.transactionFetchFilter.getTransaction_indirect_object_id() != null) {
            transactionIndirectObjectIdInput.setText(String.valueOf(this.transactionFetchFilter.getTransaction_indirect_object_id().intValue()));
        }

        if (this.transactionFetchFilter.getTransaction_media_id() != null) {
            transactionMediaIdInput.setText(String.valueOf(this.transactionFetchFilter.getTransaction_media_id().intValue()));
        }

        if (this.transactionFetchFilter.getQuantity_max() != null) {
            quantityMaxInput.setText(String.valueOf(this.transactionFetchFilter.getQuantity_max().intValue()));
        }

        if (this.transactionFetchFilter.getLimit() != null) {
            limitInput.setText(String.valueOf(this.transactionFetchFilter.getLimit().intValue()));
        }

        if (this.transactionFetchFilter.getPage() != null) {
            pageInput.setText(String.valueOf(this.transactionFetchFilter.getPage().intValue()));
        }

        // Closing here leaves the filter untouched, because the filter is written only in the
        // Apply handler.
        cancelButton.setOnClickListener(v -> dialog.dismiss());

        // A picker counts as set once it holds a stored date or the user changes it; an untouched
        // picker only shows today and sets no bound.
        boolean[] datesSet = {this.transactionFetchFilter.getStart_date() != null, this.transactionFetchFilter.getEnd_date() != null};
        // init keeps the date the picker already shows and only attaches a change listener. It
        // runs after updateDate, so the prefill itself does not mark the date as set. The flags
        // live in an array because the lambdas can only capture an effectively final variable.
        startDatePicker.init(startDatePicker.getYear(), startDatePicker.getMonth(), startDatePicker.getDayOfMonth(), (picker, y, m, d) -> datesSet[0] = true);
        endDatePicker.init(endDatePicker.getYear(), endDatePicker.getMonth(), endDatePicker.getDayOfMonth(), (picker, y, m, d) -> datesSet[1] = true);

        applyButton.setOnClickListener(v -> {
            // The start date is written from the picker once it is set. Starting at 00:00:00 makes
            // the chosen day inclusive. Locale.US keeps the digits ASCII for the server.
            if (datesSet[0]) this.transactionFetchFilter.setStart_date(String.format(Locale.US, "%d-%02d-%02d 00:00:00",
                    startDatePicker.getYear(),
                    startDatePicker.getMonth() + 1,
                    startDatePicker.getDayOfMonth()));

            // Ending at 23:59:59 makes the chosen end day inclusive. Neither date is ever set back
            // to null here, unlike the number fields below.
            if (datesSet[1]) this.transactionFetchFilter.setEnd_date(String.format(Locale.US, "%d-%02d-%02d 23:59:59",
                    endDatePicker.getYear(),
                    endDatePicker.getMonth() + 1,
                    endDatePicker.getDayOfMonth()));

            // Fields are written one after another. If a later field fails to parse, the earlier
            // ones are already changed in the filter, even though no fetch runs and the dialog
            // stays open.
            try {
                String amountMinText = amountMinInput.getText().toString();
                // An empty field clears the bound to null instead of keeping the previous value, so
                // blanking a field removes that condition. Text that is no number, such as a lone dot
                // or minus sign, is refused with a message and the dialog stays open.
                if (!amountMinText.isEmpty()) {
                    this.transactionFetchFilter.setAmount_min(Double.parseDouble(amountMinText));
                } else {
                    this.transactionFetchFilter.setAmount_min(null);
                }

                String amountMaxText = amountMaxInput.getText().toString();
                if (!amountMaxText.isEmpty()) {
                    this.transactionFetchFilter.setAmount_max(Double.parseDouble(amountMaxText));
                } else {
                    this.transactionFetchFilter.setAmount_max(null);
                }


                String idText = idInput.getText().toString();
                if (!idText.isEmpty()) {
                    try {
                        // The typed text is decoded to a numeric id. The hash is kept next to it
                        // so the next dialog can show the same text. If the decoder throws
                        // NumberFormatException, the inner IllegalArgumentException catch handles
                        // it, because NumberFormatException is a subclass.
                        this.transactionFetchFilter.setId((double) TransactionItem.getIdFromHash(idText));
                        this.transactionFetchFilter.setHashedID(idText);
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    } catch (Exception e) {
                        Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // The old hashed id is left in place. The prefill checks getId, so that stale
                    // hash is not shown again.
                    this.transactionFetchFilter.setId(null);
                }

                String transactionActionIdText = transactionActionIdInput.getText().toString();
                if (!transactionActionIdText.isEmpty()) {
                    // The id fields are parsed as Double like the amounts, so an input of 7 is
                    // stored as 7.0 and shown again as "7" through intValue.
                    this.transactionFetchFilter.setTransaction_action_id(Double.parseDouble(transactionActionIdText));
                } else {
                    this.transactionFetchFilter.setTransaction_action_id(null);
                }

                String transactionObjectIdText = transactionObjectIdInput.getText().toString();
                if (!transactionObjectIdText.isEmpty()) {
                    this.transactionFetchFilter.setTransaction_object_id(Double.parseDouble(transactionObjectIdText));
                } else {
                    this.transactionFetchFilter.setTransaction_object_id(null);
                }

                String transactionIndirectObjectIdText = transactionIndirectObjectIdInput.getText().toString();
                if (!transactionIndirectObjectIdText.isEmpty()) {
                    this.transactionFetchFilter.setTransaction_indirect_object_id(Double.parseDouble(transactionIndirectObjectIdText));
                } else {
                    this.transactionFetchFilter.setTransaction_indirect_object_id(null);
                }

                String transactionMediaIdText = transactionMediaIdInput.getText().toString();
                if (!transactionMediaIdText.isEmpty()) {
                    this.transactionFetchFilter.setTransaction_media_id(Double.parseDouble(transactionMediaIdText));
                } else {
                    this.transactionFetchFilter.setTransaction_media_id(null);
                }

                String quantityMaxText = quantityMaxInput.getText().toString();
                if (!quantityMaxText.isEmpty()) {
                    this.transactionFetchFilter.setQuantity_max(Double.parseDouble(quantityMaxText));
                } else {
                    this.transactionFetchFilter.setQuantity_max(null);
                }

                String limitText = limitInput.getText().toString();
                if (!limitText.isEmpty()) {
                    // A fractional entry such as "2.5" passes the parse and is stored as it is.
                    // Its later use is up to the repository.
                    this.transactionFetchFilter.setLimit(Double.parseDouble(limitText));
                } else {
                    this.transactionFetchFilter.setLimit(null);
                }

                String pageText = pageInput.getText().toString();
                if (!pageText.isEmpty()) {
                    this.transactionFetchFilter.setPage(Double.parseDouble(pageText));
                } else {
                    this.transactionFetchFilter.setPage(null);
                }
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Please enter a valid number", Toast.LENGTH_SHORT).show();
                return;
            }

            ((RecordXTransactionsActivity) requireActivity()).fetchData();

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Moves a field by one in either direction. String.valueOf writes the result in Double form,
     * for example "3" becomes "2.0", and that form parses again on the next press.
     */
    private void setupNumberFieldControls(EditText field, ImageButton decreaseButton, ImageButton increaseButton) {
        decreaseButton.setOnClickListener(v -> {
            try {
                double value = Double.parseDouble(field.getText().toString());
                // Only values above zero are lowered, so 0 stays 0 while 0.5 goes to -0.5. Empty
                // or non-numeric text is reset to "0".
                if (value > 0) {
                    field.setText(String.valueOf(value - 1));
                }
            } catch (NumberFormatException e) {
                field.setText("0");
            }
        });

        increaseButton.setOnClickListener(v -> {
            try {
                double value = Double.parseDouble(field.getText().toString());
                field.setText(String.valueOf(value + 1));
            } catch (NumberFormatException e) {
                // Empty or non-numeric text starts counting at "1".
                field.setText("1");
            }
        });
    }



    /**
     * Leaves every bound except the record id at null, which the dialog treats as unset. Calling
     * it again would discard all filter choices.
     */
    private void initializeTransactionFetchFilters() {
        this.transactionFetchFilter = new TransactionFetchFilter();
        this.transactionFetchFilter.setRecord_id(MainApplication.currentRecordItem.getId());
    }

    /**
     * The swipe spinner is stopped at once because the progress bar stands in for it during the
     * load.
     */
    private void fetchTransactions(SwipeRefreshLayout swipeRefreshLayout, TransactionFetchFilter transactionFetchFilter) {
        progressBar.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);

        // The callback runs on the UI thread through runOnUiThread. It is skipped when the
        // fragment has no activity, which protects the view fields from updates after detachment.
        transactionRepository.fetchTransactions(transactionFetchFilter, (transactions, pagination) -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    adapter.updateData(transactions);
                    // Both labels are rewritten from the pagination returned with each page, so
                    // they always match the data just shown.
                    page.setText(String.format("Page %d of %d", pagination.getCurrentPage(), pagination.getLastPage()));
                    limit.setText(String.format("Total %d", pagination.getTotal()));
                });
            }
        });
    }

    @Override
    public void onRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        // Always loads with the fragment's shared filter, including any dialog changes.
        fetchTransactions(swipeRefreshLayout, this.transactionFetchFilter);
    }

    @Override
    public void onTransactionClick(TransactionItem currentTransactionItem) {
        // The detail screen gets the item both through the global field and as its id in the
        // "transaction_id" extra.
        MainApplication.currentTransactionItem = currentTransactionItem;
        Intent intent = new Intent(this.getContext(), RecordXTransactionXActivity.class);
        intent.putExtra("transaction_id", currentTransactionItem.getId());
        startActivity(intent);
    }

    /**
     * Long presses are accepted from the adapter but do nothing.
     */
    @Override
    public void onTransactionLongClick(TransactionItem currentTransactionItem) {

    }

    /**
     * Listens only for full changes, insertions and removals, the notifications that can change
     * the item count. Item changes and moves keep the count, so they are not observed.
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

    private void checkIsEmpty() {
        // The empty image and the list are always set to opposite states, so exactly one of them
        // is visible.
        emptyFolderView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }
}
