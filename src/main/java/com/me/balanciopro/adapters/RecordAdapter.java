/*
 * Shows records with name, description and an Owned or Shared label, and sends taps and popup-menu
 * choices to one listener. The adapter owns its list. setItems replaces the whole list, while
 * removeItemById and updateItem find one row by id and notify only that row, so a deleted or
 * edited record shows without redrawing the list.
 */
package com.me.balanciopro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.R;
import com.me.balanciopro.models.RecordItem;
import com.me.balanciopro.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {
    public interface OnRecordActionListener {
        void onItemClick(RecordItem item);
        void onEdit(RecordItem item);
        void onDelete(RecordItem item);
        void onExport(RecordItem item);
        void onCopyCode(RecordItem item);
        void onPermission(RecordItem item);
    }

    /**
     * The list is filled by copying from the caller's list, so later changes to that list are not
     * seen here.
     */
    private final List<RecordItem> items = new ArrayList<>();
    private final Context context;
    private final OnRecordActionListener listener;

    public RecordAdapter(Context context, List<RecordItem> data, OnRecordActionListener listener) {
        this.context = context;
        if (data != null) this.items.addAll(data);
        this.listener = listener;
    }

    public void setItems(List<RecordItem> data) {
        items.clear(); if (data != null) items.addAll(data); notifyDataSetChanged();
    }

    /**
     * Searches in order for the first record with this id and does nothing if none matches.
     * Removing by the found position keeps the removal notice aligned with the row that went away.
     */
    public void removeItemById(int id) {
        int pos = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) { pos = i; break; }
        }
        if (pos != -1) {
            items.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    /**
     * Replaces the first record with a matching id and stops there. A record that is not in the
     * list is not added.
     */
    public void updateItem(RecordItem updated) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == updated.getId()) {
                items.set(i, updated);
                notifyItemChanged(i);
                return;
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int position) {
        RecordItem it = items.get(position);
        h.tvTitle.setText(it.getRecordName());
        h.tvSubtitle.setText(it.getRecordDescription());
        h.ivFolder.setImageResource(R.drawable.folder);
        // A new SessionManager is created on each bind to read the current session's user id.
        SessionManager sessionManager = new SessionManager(context);
        // The label is Owned when the record's creator id equals that user id, and Shared
        // otherwise.
        h.tvOwned.setText(it.getRecordCreatorId() == sessionManager.getUserId() ? "Owned" : "Shared");
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onItemClick(it); });
        // A new popup is built on each tap of the menu icon and anchored to it.
        h.ivMenu.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(context, h.ivMenu);
            menu.inflate(R.menu.menu_record_item);
            menu.setOnMenuItemClickListener(mi -> {
                // With no listener, every choice returns false, so the menu treats it as
                // unhandled.
                if (listener == null) return false;
                int id = mi.getItemId();
                if (id == R.id.action_edit) { listener.onEdit(it); return true; }
                else if (id == R.id.action_delete) { listener.onDelete(it); return true; }
                else if (id == R.id.action_export) { listener.onExport(it); return true; }
                else if (id == R.id.action_copy) { listener.onCopyCode(it); return true; }
                else if (id == R.id.action_permissions) { listener.onPermission(it); return true; }
                // Menu ids not matched above are left unhandled.
                return false;
            });
            menu.show();
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFolder, ivMenu;
        TextView tvTitle, tvSubtitle, tvOwned;
        ViewHolder(@NonNull View v) {
            super(v);
            ivFolder = v.findViewById(R.id.iv_folder);
            ivMenu = v.findViewById(R.id.iv_menu);
            tvTitle = v.findViewById(R.id.tv_title);
            tvSubtitle = v.findViewById(R.id.tv_subtitle);
            tvOwned = v.findViewById(R.id.tv_owner);
        }
    }
}
