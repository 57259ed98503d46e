/*
 * Shows a paged, filterable list of transaction entities in a RecyclerView, loaded through
 * TransactionEntityRepository. One TransactionEntityFetchFilter object is the shared state: the
 * filter dialog writes into it, and every reload passes it to fetchTransactionEntities. Reloads
 * happen on first view, swipe refresh, Apply, and after delete, create or edit. Results come back
 * in a repository callback, move to the UI thread, and fill the adapter and the page and total
 * labels. An adapter data observer switches between the list and the empty-folder image, and
 * onViewCreated must run first because it builds the repository, adapter and filter that every
 * other method uses.
 */
package com.me.balanciopro.ui.recordx;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.activities.RecordXTransactionsActivity;
import com.me.balanciopro.adapters.TransactionEntityAdapter;
import com.me.balanciopro.models.TransactionEntity;
import com.me.balanciopro.models.TransactionEntityFetchFilter;
import com.me.balanciopro.models.TransactionEntityRepository;
import com.me.balanciopro.models.TransactionPagination;
import com.me.balanciopro.ui.Dialog.NewEntityDialogFragment;
import com.me.balanciopro.utils.ApiUtils;
import com.me.balanciopro.utils.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TxnEntitiesFragment extends Fragment implements TransactionEntityAdapter.OnTransactionClickListener, RecordXTransactionsActivity.RefreshableFragment, NewEntityDialogFragment.OnNewEntityCreatedListener, NewEntityDialogFragment.OnEntityEditedListener {

    /**
     * Labels for the pagination text ("Page x of y", "Total n"); tapping either one opens the
     * filter dialog.
     */
    private TextView page, limit;
    private LinearLayout filterButton;
    private Button newEntityButton;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TransactionEntityAdapter adapter;
    private ApiUtils apiUtils;
    private SessionManager sessionManager;
    private TransactionEntityRepository transactionEntityRepository;
    /**
     * Shared filter for every fetch. A null field is how blank input or a "None" choice is stored.
     */
    private TransactionEntityFetchFilter transactionEntityFetchFilter;
    private ImageView emptyFolderView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_txn_entities, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        sessionManager = new SessionManager(requireContext());
        apiUtils = MainApplication.getApiUtils();
        transactionEntityRepository = new TransactionEntityRepository(requireContext());
        recyclerView = view.findViewById(R.id.recycler_transactions_entities);
        progressBar = view.findViewById(R.id.progressBar);
        emptyFolderView = view.findViewById(R.id.empty_folder_view);
        filterButton = view.findViewById(R.id.filter);
        newEntityButton = view.findViewById(R.id.new_btn);
        page = view.findViewById(R.id.page_of);
        limit = view.findViewById(R.id.limit);
        // The filter button and both pagination labels open the same dialog, so page and limit are
        // changed there.
        filterButton.setOnClickListener(v -> showFilterDialog());
        page.setOnClickListener(v -> showFilterDialog());
        limit.setOnClickListener(v -> showFilterDialog());
        newEntityButton.setOnClickListener(v -> {
            // A new entity uses the empty-argument factory. Edit uses the entity overload, and
            // both use the child fragment manager under one tag.
            NewEntityDialogFragment dialog = NewEntityDialogFragment.newInstance("","");
            dialog.show(getChildFragmentManager(), "NewEntityDialogFragment");
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The list's own size does not depend on how many rows the adapter holds, so RecyclerView
        // can skip re-measuring on data changes.
        recyclerView.setHasFixedSize(true);
        // Starts with an empty list; rows arrive only through adapter.updateData in the fetch
        // callback.
        adapter = new TransactionEntityAdapter(requireContext(), new ArrayList<>(), this);
        // The observer is registered before the first fetch so that the first data update already
        // toggles the empty view.
        setAdapterListeners();
        recyclerView.setAdapter(adapter);
        // The filter must exist before the fetch below and before any dialog reads it.
        initializeTransactionEntityFetchFilters();
        fetchTransactionEntities(null, transactionEntityFetchFilter);
    }

    /**
     * Builds a fresh dialog on each call, prefilled from the shared filter. The filter is changed
     * only when Apply is pressed; Cancel leaves it as it was.
     */
    private void showFilterDialog(){
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_filter_transaction_entities);
        // Makes the dialog full width; the height follows its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        EditText idInput = dialog.findViewById(R.id.id_input);
        EditText nameInput = dialog.findViewById(R.id.name_input);
        Spinner categorySpinner = dialog.findViewById(R.id.category_spinner);
        Spinner typeSpinner = dialog.findViewById(R.id.type_spinner);
        EditText limitInput = dialog.findViewById(R.id.limit_input);
        EditText pageInput = dialog.findViewById(R.id.page_input);
        ImageButton limitDecrease = dialog.findViewById(R.id.limit_decrease_button);
        ImageButton limitIncrease = dialog.findViewById(R.id.limit_increase_button);
        ImageButton pageDecrease = dialog.findViewById(R.id.page_decrease_button);
        ImageButton pageIncrease = dialog.findViewById(R.id.page_increase_button);
        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        Button applyButton = dialog.findViewById(R.id.apply_button);
        setupNumberFieldControls(limitInput, limitDecrease, limitIncrease);
        setupNumberFieldControls(pageInput, pageDecrease, pageIncrease);
        // Order matters: a category's position picks the matching row of typeOptions, so "object"
        // at position 2 gets None/tradable/non_tradable.
        String[] options = {"None", "action", "object", "indirect_object","media"};
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, options);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);
        final String[][] typeOptions = {
                {"None"},
                {"None", "credit", "debit"},
                {"None", "tradable", "non_tradable"},
                {"None"},
                {"None", "payable", "non_payable"}
        };
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, typeOptions[position]);
                typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                typeSpinner.setAdapter(typeAdapter);
                // Keeps the saved type when the category spinner rebuilds the type list. If the
                // saved type is not in the new row, indexOf returns -1 and "None" is selected.
                if(transactionEntityFetchFilter.getType() != null)
                    typeSpinner.setSelection(Math.max(0, Arrays.asList(typeOptions[position]).indexOf(transactionEntityFetchFilter.getType())));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The id is kept as a Double and shown as a whole number, e.g. 12.0 is shown as "12".
        if(transactionEntityFetchFilter.getId() != null)
            idInput.setText(String.valueOf(transactionEntityFetchFilter.getId().intValue()));
        if(transactionEntityFetchFilter.getName() != null)
            nameInput.setText(transactionEntityFetchFilter.getName());
        // Selecting a category fires the listener above, which rebuilds the type list and restores
        // the saved type. With no saved category the spinner stays on "None", whose type row holds
        // only "None".
        if(transactionEntityFetchFilter.getCategory() != null)
            categorySpinner.setSelection(Arrays.asList(options).indexOf(transactionEntityFetchFilter.getCategory()));
        if(transactionEntityFetchFilter.getLimit() != null)
            limitInput.setText(String.valueOf(transactionEntityFetchFilter.getLimit().intValue()));
        if(transactionEntityFetchFilter.getPage() != null)
            pageInput.setText(String.valueOf(transactionEntityFetchFilter.getPage().intValue()));
        cancelButton.setOnClickListener(view -> dialog.dismiss());
        // Each field is written back to the filter. Blank text or "None" becomes null, and any
        // other value is stored as parsed.
        applyButton.setOnClickListener(view -> {
            String id = idInput.getText().toString(), name = nameInput.getText().toString(), category = categorySpinner.getSelectedItem().toString(), type = typeSpinner.getSelectedItem().toString(), limitText = limitInput.getText().toString(), pageText = pageInput.getText().toString();
            if(!id.isEmpty())
                transactionEntityFetchFilter.setId(Double.parseDouble(id));
            else
                transactionEntityFetchFilter.setId(null);
            if(!name.isEmpty())
                transactionEntityFetchFilter.setName(name);
            else
                transactionEntityFetchFilter.setName(null);
            if(category.equals("None"))
                transactionEntityFetchFilter.setCategory(null);
            else
                transactionEntityFetchFilter.setCategory(category);
            if(type.equals("None"))
                transactionEntityFetchFilter.setType(null);
            else
                transactionEntityFetchFilter.setType(type);
            // Limit and page are parsed as doubles, e.g. "20" becomes 20.0.
            if(!limitText.isEmpty())
                transactionEntityFetchFilter.setLimit(Double.parseDouble(limitText));
            else
                transactionEntityFetchFilter.setLimit(null);
            if(!pageText.isEmpty())
                transactionEntityFetchFilter.setPage(Double.parseDouble(pageText));
            else
                transactionEntityFetchFilter.setPage(null);
            // The page value is kept as typed, so a narrower filter can ask for a page beyond the
            // new last page.
            fetchTransactionEntities(null, transactionEntityFetchFilter);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Wires -/+ buttons to a numeric field. Decrease stops at 0 ("3" to "2", "0" stays "0");
     * unparseable text resets to "0" on decrease or "1" on increase.
     */
    private void setupNumberFieldControls(EditText editText, ImageButton decreaseButton, ImageButton increaseButton){
        decreaseButton.setOnClickListener(view -> {
            try {
                int value = Integer.parseInt(editText.getText().toString());
                if (value > 0) {
                    editText.setText(String.valueOf(value - 1));
                }
            } catch (NumberFormatException e) {
                editText.setText("0");
            }
        });
        increaseButton.setOnClickListener(view -> {
            try {
                int value = Integer.parseInt(editText.getText().toString());
                editText.setText(String.valueOf(value + 1));
            } catch (NumberFormatException e) {
                editText.setText("1");
            }
        });
    }

    /**
     * Called once from onViewCreated; replaces any earlier filter with a new, blank one.
     */
    private void initializeTransactionEntityFetchFilters(){
        transactionEntityFetchFilter = new TransactionEntityFetchFilter();
    }

    /**
     * The swipe spinner is stopped at once and the progress bar takes over until the callback
     * arrives. Only the success callback exists here.
     */
    private void fetchTransactionEntities(SwipeRefreshLayout swipeRefreshLayout, TransactionEntityFetchFilter transactionEntityFetchFilter){
        progressBar.setVisibility(View.VISIBLE);
        if(swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        transactionEntityRepository.fetchTransactionEntities(transactionEntityFetchFilter, new TransactionEntityRepository.FetchCallback() {
            @Override
            public void onTransactionEntitiesFetched(List<TransactionEntity> transactionEntities, TransactionPagination transactionPagination) {
                // A fragment no longer attached to an activity drops the result, and the progress
                // bar stays visible.
                if(getActivity() != null){
                    getActivity().runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        adapter.updateData(transactionEntities);
                        // For example, currentPage 2, lastPage 5 and total 47 give "Page 2 of 5"
                        // and "Total 47".
                        page.setText(String.format("Page %d of %d",transactionPagination.getCurrentPage(), transactionPagination.getLastPage()));
                        limit.setText(String.format("Total %d",transactionPagination.getTotal()));
                    });
                }
            }
        });
    }

    /**
     * Called by the hosting activity's swipe layout; refreshes with the current filter without
     * resetting it.
     */
    @Override
    public void onRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        fetchTransactionEntities(swipeRefreshLayout, transactionEntityFetchFilter);
    }

    @Override
    public void onTransactionDelete(TransactionEntity transactionEntity) {
        // Deletion happens only after the user confirms in this dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle("Delete Entity")
                .setMessage("Are you sure you want to delete this entity?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // The entity id is cast to int before it is passed to the repository.
                    transactionEntityRepository.deleteTransactionEntity((int) transactionEntity.getId(), new TransactionEntityRepository.DeleteCallback() {
                        @Override
                        public void onTransactionEntityDeleted() {
                            // After a successful delete the list is fetched again with the current
                            // filter rather than removing the row locally. A screen left meanwhile
                            // has no view to show or refresh.
                            if (getView() == null) return;
                            Snackbar.make(getView(), "Entity deleted successfully", Snackbar.LENGTH_SHORT).show();
                            fetchTransactionEntities(null, transactionEntityFetchFilter);
                        }
                        @Override
                        public void onDeleteFailed(String errorMessage) {
                            // Failure messages come from the repository and stay on screen longer
                            // than the success message.
                            if (getView() != null) Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void onTransactionEdit(TransactionEntity transactionEntity) {
        // Editing passes the entity itself, and onEntityEdited reports the result back here.
        NewEntityDialogFragment dialog = NewEntityDialogFragment.newInstance(transactionEntity);
        dialog.show(getChildFragmentManager(), "NewEntityDialogFragment");
    }

    /**
     * Row taps do nothing; only the adapter's edit and delete actions are handled.
     */
    @Override
    public void onTransactionClick(TransactionEntity transactionEntity) {
    }

    /**
     * Full changes, insertions and removals all recheck emptiness, so the empty image follows the
     * item count whichever notification the adapter sends.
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
     * Shows exactly one of the two views: the image when the adapter holds zero items, otherwise
     * the list.
     */
    private void checkIsEmpty() {
        emptyFolderView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNewEntityCreated(TransactionEntity entity) {
        // Refetches with the current filter rather than inserting locally, so the new entity
        // appears only if it matches the filter and falls on the current page.
        Snackbar.make(getView(), "Entity created successfully", Snackbar.LENGTH_SHORT).show();
        fetchTransactionEntities(null, transactionEntityFetchFilter);
    }

    @Override
    public void onEntityEdited(TransactionEntity entity) {
        // The edited row is reloaded from the repository with the same filter, so an edit that no
        // longer matches the filter drops the row from view.
        Snackbar.make(getView(), "Entity edited successfully", Snackbar.LENGTH_SHORT).show();
        fetchTransactionEntities(null, transactionEntityFetchFilter);
    }
}
