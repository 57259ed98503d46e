/*
 * Shows a form dialog that either adds a new transaction entity or edits an existing one, with the
 * mode fixed by which newInstance factory filled the arguments. onAttach finds the created and
 * edited listeners on the parent fragment or the host activity and makes the repository;
 * onCreateDialog fills the form, lets the category spinner drive the type list and past-tense
 * field, and wires the buttons. Save copies the form into an entity and calls the repository to
 * create or edit it; on success it notifies the matching listener and dismisses, and on failure it
 * re-enables Save and shows the message in a Snackbar.
 */
package com.me.balanciopro.ui.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.me.balanciopro.R;
import com.me.balanciopro.models.TransactionEntity;
import com.me.balanciopro.models.TransactionEntityRepository;

import org.json.JSONObject;

public class NewEntityDialogFragment extends DialogFragment {
    private static final String ARG_ENTITY_TYPE = "entityType";
    private static final String ARG_ENTITY_NAME = "entityName";
    private static final String ARG_ENTITY = "entity";
    /**
     * Set only in edit mode, from the arguments in onCreateDialog; when non-null it selects the
     * edit path on save, enables the KPI fields and drives type preselection.
     */
    private TransactionEntity entityToEdit;

    public interface OnNewEntityCreatedListener {
        void onNewEntityCreated(TransactionEntity entity);
    }
    public interface OnEntityEditedListener {
        void onEntityEdited(TransactionEntity entity);
    }

    private TransactionEntityRepository transactionEntitiesRepository;
    /**
     * Either listener may stay null when neither the parent fragment nor the activity implements
     * it; the save callbacks check before calling.
     */
    private OnNewEntityCreatedListener createdListener;
    private OnEntityEditedListener editedListener;

    private ProgressBar progressBar;
    private EditText entityNameEditText;
    private EditText entityDescriptionEditText;
    private EditText entityPastTenseEditText;
    private Spinner entityCategorySpinner;
    private Spinner entityTypeSpinner;
    private CheckBox entityLinkedToKpiCheckbox;
    private EditText entityPositionEditText;
    private LinearLayout entityPositionLayout;

    /**
     * Add mode: the type only labels the title, and the name pre-fills the name field.
     */
    public static NewEntityDialogFragment newInstance(String entityType, String entityName) {
        NewEntityDialogFragment fragment = new NewEntityDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ENTITY_TYPE, entityType);
        args.putString(ARG_ENTITY_NAME, entityName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit mode: the entity is stored as a Serializable argument, and the presence of this key
     * alone marks the dialog as editing.
     */
    public static NewEntityDialogFragment newInstance(TransactionEntity entity) {
        NewEntityDialogFragment fragment = new NewEntityDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ENTITY, entity);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Get the listener either from parent fragment or activity
        if (getParentFragment() instanceof OnNewEntityCreatedListener) {
            createdListener = (OnNewEntityCreatedListener) getParentFragment();
        } else if (context instanceof OnNewEntityCreatedListener) {
            createdListener = (OnNewEntityCreatedListener) context;
        }

        // Get the listener either from parent fragment or activity
        if (getParentFragment() instanceof OnEntityEditedListener) {
            editedListener = (OnEntityEditedListener) getParentFragment();
        } else if (context instanceof OnEntityEditedListener) {
            editedListener = (OnEntityEditedListener) context;
        }

        transactionEntitiesRepository = new TransactionEntityRepository(context);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate the layout
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // A null parent is passed because the AlertDialog supplies its own container through
        // setView below.
        View view = inflater.inflate(R.layout.dialog_new_entity, null);

        // Initialize views
        TextView title = view.findViewById(R.id.dialog_title);
        entityNameEditText = view.findViewById(R.id.entity_name);
        entityDescriptionEditText = view.findViewById(R.id.entity_description);
        entityPastTenseEditText = view.findViewById(R.id.entity_past_tense);
        entityCategorySpinner = view.findViewById(R.id.entity_category);
        entityTypeSpinner = view.findViewById(R.id.entity_type);
        entityLinkedToKpiCheckbox = view.findViewById(R.id.entity_linked_to_kpi);
        entityPositionEditText = view.findViewById(R.id.entity_position);
        entityPositionLayout = view.findViewById(R.id.entity_position_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button saveButton = view.findViewById(R.id.save_button);

        // Set up entity data if editing
        if (getArguments().containsKey(ARG_ENTITY)) {
            entityToEdit = (TransactionEntity) getArguments().getSerializable(ARG_ENTITY);

            title.setText("Edit Entity");

            String name = entityToEdit.getTransaction_entity_name();
            // Both Java null and the literal text null in any case leave the field empty, so a
            // name stored as NULL is not shown as a word.
            entityNameEditText.setText((name != null && !name.equalsIgnoreCase("null"))?name:"");
            String description = entityToEdit.getTransaction_entity_description();
            entityDescriptionEditText.setText((description != null && !description.equalsIgnoreCase("null"))?description:"");
            String past_tense = entityToEdit.getTransaction_entity_past_tense();
            entityPastTenseEditText.setText((past_tense != null && !past_tense.equalsIgnoreCase("null"))?past_tense:"");

            entityLinkedToKpiCheckbox.setChecked(entityToEdit.isLinked_to_kpi());
            // The position is filled even when it is 0, but its row is visible only while the
            // entity is linked to a KPI.
            entityPositionEditText.setText(String.valueOf(entityToEdit.getPosition()));
            entityPositionLayout.setVisibility(entityToEdit.isLinked_to_kpi() ? View.VISIBLE : View.GONE);

            // Toggling the box only hides or shows the position row; the typed value stays and is
            // read on save only if the box is checked.
            entityLinkedToKpiCheckbox.setOnCheckedChangeListener((compoundButton, b) -> {
                entityPositionLayout.setVisibility(b ? View.VISIBLE : View.GONE);
            });
        } else {
            // Get arguments
            String entityType = getArguments().getString(ARG_ENTITY_TYPE);
            String entityName = getArguments().getString(ARG_ENTITY_NAME);

            title.setText("Add New " + entityType);
            entityNameEditText.setText(entityName);

            // Hide linked-to-KPI and position fields when adding new entity
            view.findViewById(R.id.entity_linked_to_kpi_layout).setVisibility(View.GONE);
            entityPositionLayout.setVisibility(View.GONE);
        }


        // Set up category spinner
        String[] categories = {"action", "object", "indirect_object", "media"};
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, categories);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        entityCategorySpinner.setAdapter(categoryAdapter);

        // Set up type spinner based on category
        entityCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection rebuilds the dependent fields: action loads action_types and
                // shows past tense, object and indirect_object load object_types, and media hides
                // the type spinner and leaves arrayResId at 0, so its previous adapter stays in
                // place while hidden.
                String selectedCategory = (String) parent.getItemAtPosition(position);
                entityTypeSpinner.setVisibility(View.VISIBLE);
                int arrayResId = 0;
                if (selectedCategory.equals("action")) {
                    arrayResId = R.array.action_types;
                    entityPastTenseEditText.setVisibility(View.VISIBLE);
                } else {
                    entityPastTenseEditText.setVisibility(View.GONE);
                    if (selectedCategory.equals("object") || selectedCategory.equals("indirect_object")) {
                        arrayResId = R.array.object_types;
                    } else if (selectedCategory.equals("media")) {
                        // Media doesn't have a type
                        entityTypeSpinner.setVisibility(View.GONE);
                    }
                }

                if (arrayResId != 0) {
                    ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(getContext(),
                            arrayResId, android.R.layout.simple_spinner_item);
                    typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    entityTypeSpinner.setAdapter(typeAdapter);

                    // Set selected type if editing
                    if (entityToEdit != null && entityToEdit.getTransaction_entity_category().equals(selectedCategory)) {
                        // Items are matched by their text against the stored type, and when
                        // nothing matches the first item stays selected.
                        for (int i = 0; i < typeAdapter.getCount(); i++) {
                            if (typeAdapter.getItem(i).toString().equals(entityToEdit.getTransaction_entity_type())) {
                                entityTypeSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Set initial category selection if editing
        if (entityToEdit != null) {
            for (int i = 0; i < categoryAdapter.getCount(); i++) {
                if (categoryAdapter.getItem(i).equals(entityToEdit.getTransaction_entity_category())) {
                    entityCategorySpinner.setSelection(i);
                    break;
                }
            }
        }

        builder.setView(view);

        // Cancel only dismisses; no listener is told.
        cancelButton.setOnClickListener(v -> dismiss());
        saveButton.setOnClickListener(v -> {
            String name = entityNameEditText.getText().toString().trim();
            String description = entityDescriptionEditText.getText().toString().trim();

            // A blank or whitespace-only name does nothing: no request, no message, and the dialog
            // stays open.
            if (!name.isEmpty()) {
                // Create entity object
                TransactionEntity entity = (entityToEdit != null) ? entityToEdit : new TransactionEntity();

                entity.setTransaction_entity_name(name);
                entity.setTransaction_entity_description(description);

                String category = (String) entityCategorySpinner.getSelectedItem();
                entity.setTransaction_entity_category(category);

                // The type spinner's visibility stands for whether the category has types: for
                // media it is hidden and the type is saved as null.
                if (entityTypeSpinner.getVisibility() == View.VISIBLE) {
                    entity.setTransaction_entity_type((String) entityTypeSpinner.getSelectedItem());
                } else {
                    entity.setTransaction_entity_type(null);
                }

                if (entityToEdit != null) {
                    entity.setLinked_to_kpi(entityLinkedToKpiCheckbox.isChecked());

                    // A checked box with an empty position field saves 0, as does an unchecked
                    // box; otherwise the text is parsed as a whole int.
                    if (entityLinkedToKpiCheckbox.isChecked()) {
                        String positionStr = entityPositionEditText.getText().toString();
                        if (!positionStr.isEmpty()) {
                            entity.setPosition(Integer.parseInt(positionStr));
                        } else {
                            entity.setPosition(0);
                        }
                    } else {
                        entity.setPosition(0);
                    }
                }

                // Only actions keep a past tense; any other category clears it to an empty string,
                // even if text was typed while action was chosen.
                if (entityCategorySpinner.getSelectedItem().toString().equals("action")) {
                    entity.setTransaction_entity_past_tense(entityPastTenseEditText.getText().toString().trim());
                } else {
                    entity.setTransaction_entity_past_tense("");
                }

                // Show loading indicator
                progressBar.setVisibility(View.VISIBLE);
                saveButton.setEnabled(false);

                if (entityToEdit != null) {
                    transactionEntitiesRepository.editTransactionEntity((int) entity.getId(),
                            entity, new TransactionEntityRepository.EditCallback() {
                        @Override
                        public void onTransactionEntityEdited(JSONObject transactionEntity) {
                            progressBar.setVisibility(View.GONE);
                            try {
                                // The listener gets a fresh entity parsed from the reply, not the
                                // instance edited here; a parse failure shows a Snackbar, but the
                                // dialog is still dismissed.
                                if(editedListener != null)
                                    editedListener.onEntityEdited(new TransactionEntity(transactionEntity));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Snackbar.make(view, "Failed to parse response", Snackbar.LENGTH_SHORT).show();
                            }
                            // A dialog cancelled or rotated away meanwhile is no longer added and
                            // has nothing left to dismiss.
                            if (isAdded()) dismissAllowingStateLoss();
                        }

                        @Override
                        public void onEditFailed(String message) {
                            // The dialog stays open with the form intact so the user can correct
                            // it and retry.
                            progressBar.setVisibility(View.GONE);
                            saveButton.setEnabled(true);
                            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                        }
                    });
                } else {
                    transactionEntitiesRepository.createTransactionEntity(entity, new TransactionEntityRepository.CreateTransactionEntityCallback() {
                        @Override
                        public void onEntityCreated(TransactionEntity entity) {
                            progressBar.setVisibility(View.GONE);
                            if (createdListener != null) {
                                createdListener.onNewEntityCreated(entity);
                            }
                            if (isAdded()) dismissAllowingStateLoss();
                        }

                        @Override
                        public void onCreateFailed(String error) {
                            progressBar.setVisibility(View.GONE);
                            saveButton.setEnabled(true);
                            Snackbar.make(view, error, Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        return builder.create();
    }
}
