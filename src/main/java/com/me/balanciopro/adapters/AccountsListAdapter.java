/*
 * Shows account entries as rows with a name and a balance, coloured by whether the balance is a
 * credit or a debit. The constructor fills the adapter's own list, setItems replaces it and
 * addItems extends it, and each tap hands the tapped row to the listener. The currency code is
 * read from the application's current record on every bind, so rows use whichever record is
 * current when they are drawn.
 */
package com.me.balanciopro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.models.AccountListItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AccountsListAdapter extends RecyclerView.Adapter<AccountsListAdapter.VH> {
    public interface OnAccountClickListener { void onAccountClick(AccountListItem account); }

    /**
     * The list belongs to the adapter: incoming lists are copied into it, so later changes to a
     * caller's list do not reach the rows until setItems is called again.
     */
    private final List<AccountListItem> items = new ArrayList<>();
    private final Context ctx;
    private final OnAccountClickListener listener;

    public AccountsListAdapter(Context ctx, List<AccountListItem> data, OnAccountClickListener listener) {
        this.ctx = ctx;
        if (data != null) this.items.addAll(data);
        this.listener = listener;
    }

    public void setItems(List<AccountListItem> data) {
        items.clear(); if (data != null) items.addAll(data); notifyDataSetChanged();
    }

    public void addItems(List<AccountListItem> data) {
        // The first new row's position is the old size. For example, with 5 rows and 3 added,
        // positions 5 to 7 are announced as inserted, so existing rows are not rebound.
        int start = items.size();
        items.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_account_list, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        AccountListItem it = items.get(position);
        h.tvTitle.setText(it.getTransactionEntityName());
        // The pattern allows at most two fraction digits and drops trailing zeros, using grouping
        // and separators from the default locale. In a US locale 1234.5 shows as 1,234.5 and 1000
        // as 1,000.
        String amount = new DecimalFormat("#,###.##").format(it.getTransactionEntityBalanceAmount());
        String currencyCode = MainApplication.currentRecordItem.getRecordCurrencyCode();
        h.tvAmount.setText(String.format("%s %s", currencyCode, amount));
        // Type strings are matched exactly and with case. Any other value, null included, gets the
        // neutral colour.
        if ("credit".equals(it.getTransactionEntityBalanceType())) {
            h.tvAmount.setTextColor(ContextCompat.getColor(ctx, R.color.primary));
        } else if ("debit".equals(it.getTransactionEntityBalanceType())) {
            h.tvAmount.setTextColor(ContextCompat.getColor(ctx, R.color.danger));
        } else {
            h.tvAmount.setTextColor(ContextCompat.getColor(ctx, R.color.dark_b));
        }
        // The listener is checked when the row is tapped, not when it is bound. The row captured
        // here is the one bound to this holder.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onAccountClick(it);
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        ImageView ivIcon; ImageView ivChevron; TextView tvTitle; TextView tvAmount;
        VH(@NonNull View v) {
            super(v);
            ivIcon = v.findViewById(R.id.iv_icon);
            ivChevron = v.findViewById(R.id.iv_chevron);
            tvTitle = v.findViewById(R.id.tv_title);
            tvAmount = v.findViewById(R.id.tv_amount);
        }
    }
}
