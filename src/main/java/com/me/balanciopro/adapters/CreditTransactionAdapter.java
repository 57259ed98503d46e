/*
 * Shows transaction rows with name, description, amount, type and date, and colours the amount by
 * its type. The adapter keeps the list it was built with, and updateData empties and refills that
 * same list in place, so the caller's list object changes too.
 */
package com.me.balanciopro.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.R;
import com.me.balanciopro.models.CreditTransactionItem;

import java.util.List;

public class CreditTransactionAdapter extends RecyclerView.Adapter<CreditTransactionAdapter.VH> {

    private List<CreditTransactionItem> items;

    public CreditTransactionAdapter(List<CreditTransactionItem> items) {
        this.items = items;
    }

    /**
     * newItems must be a different list from the one held, because the held list is cleared before
     * copying. The held list must also support clear and addAll.
     */
    public void updateData(List<CreditTransactionItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_credit_transaction, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        CreditTransactionItem item = items.get(position);

        holder.name.setText(item.getName());
        holder.description.setText(item.getDescription());
        // The amount is shown in its plain string form, with no grouping and no currency.
        holder.amount.setText(String.valueOf(item.getAmount()));
        holder.type.setText(item.getType());
        holder.createdAt.setText(item.getCreatedAt());
        // Type is compared without case, so Credit and CREDIT also match. Only debit gets the
        // danger colour; every other type uses the same colour as credit.
        if (item.getType().equalsIgnoreCase("credit")) {
            holder.amount.setTextColor(holder.itemView.getContext().getColor(R.color.primary));
        } else if (item.getType().equalsIgnoreCase("debit")) {
            holder.amount.setTextColor(holder.itemView.getContext().getColor(R.color.danger_dark));
        } else {
            holder.amount.setTextColor(holder.itemView.getContext().getColor(R.color.primary));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView name, description, amount, type;
        TextView createdAt;

        VH(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvTransactionName);
            description = itemView.findViewById(R.id.tvTransactionDescription);
            amount = itemView.findViewById(R.id.tvTransactionAmount);
            type = itemView.findViewById(R.id.tvTransactionType);
            createdAt = itemView.findViewById(R.id.tvTransactionDate);
        }
    }
}
