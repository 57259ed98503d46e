/*
 * Shows transactions as rows built from the action, time, entities, amount and quantity, and
 * reports taps and long presses to a listener. The adapter owns its rows: the constructor copies
 * the given list, and updateData replaces the whole content and then redraws every row. Each bind
 * reads the item's action, direct object, indirect object and payment media entities, using their
 * names or past-tense text.
 */
package com.me.balanciopro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.R;
import com.me.balanciopro.models.TransactionItem;
import com.me.balanciopro.utils.TimeUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.VH> {
    private final List<TransactionItem> items = new ArrayList<>();
    private final OnTransactionClickListener listener;
    private final Context context;
    /**
     * Whole numbers with thousands separators and no decimals, so 1234.56 becomes "1,235".
     */
    private NumberFormat format = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.US));

    public interface OnTransactionClickListener {
        void onTransactionClick(TransactionItem transaction);

        void onTransactionLongClick(TransactionItem transaction);
    }

    public TransactionAdapter(Context context, List<TransactionItem> items, OnTransactionClickListener listener) {
        this.context = context;
        // The entries are copied, so later changes to the caller's list stay hidden until
        // updateData is called; null gives an empty adapter.
        if (items != null) this.items.addAll(items);
        this.listener = listener;
    }

    public void updateData(List<TransactionItem> newTransactions) {
        this.items.clear();
        if (newTransactions != null) {
            this.items.addAll(newTransactions);
        }
        // Redraws all rows, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_transaction, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final TransactionItem item = items.get(position);
        holder.tvAction.setText(item.getAction().getTransaction_entity_past_tense());
        // Rewrites the text that was just set, so it must follow the setText call.
        capitalizeFirstWord(holder.tvAction);
        holder.tvDatetime.setText(TimeUtils.timeAgoT(item.getDateTime()));
        holder.tvDObject.setText(item.getDirect_object().getTransaction_entity_name());
        holder.tvIObject.setText(item.getIndirect_object().getTransaction_entity_name());
        holder.tvPaymentMedia.setText(item.getPaymentMedia().getTransaction_entity_name());
        // The item's currency string is placed directly before the number, with no space.
        holder.tvAmount.setText(item.getCurrency() + format.format(item.getAmount()));
        // Quantity shows only above 1, e.g. 3 becomes "x3", and the int cast drops any fraction; a
        // quantity of 1 or less sets empty text, which also clears text left over from a recycled
        // row.
        holder.tvQty.setText(item.getQty() > 1 ? "x" + String.valueOf((int) item.getQty()) : "");
        // Listeners are reattached on every bind because holders are reused; each lambda keeps the
        // item for this position.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onTransactionClick(item);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onTransactionLongClick(item);
            // Returning true consumes the long press, so the click listener does not fire as well.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvAction, tvDatetime, tvDObject, tvIObject, tvPaymentMedia, tvQty, tvAmount;
        ImageView ivChevron;

        VH(View v) {
            super(v);
            tvAction = v.findViewById(R.id.tv_action);
            tvDatetime = v.findViewById(R.id.tv_datetime);
            tvDObject = v.findViewById(R.id.tv_d_object);
            tvIObject = v.findViewById(R.id.tv_indirect_object);
            tvPaymentMedia = v.findViewById(R.id.tv_payment);
            tvQty = v.findViewById(R.id.tv_qty);
            tvAmount = v.findViewById(R.id.tv_amount);
            ivChevron = v.findViewById(R.id.iv_chevron);
        }
    }

    /**
     * Capitalizes the first word and lowercases its other letters, e.g. "PAID  rent" becomes "Paid
     * rent"; text after the first word is left as is. Leading and trailing whitespace is dropped.
     */
    public static void capitalizeFirstWord(TextView textView) {
        String text = textView.getText().toString().trim();
        if (text == null || text.isEmpty()) return;

        String[] parts = text.split("\\s+");
        if (parts.length > 0) {
            String firstWord = parts[0];
            String remainder = text.substring(firstWord.length()); // keeps whitespace and rest
            // For "PAID rent", firstWord is "PAID", remainder is " rent" and the result is "Paid
            // rent". A one-character first word also works, because substring(1) is then empty.
            String capitalized = firstWord.substring(0, 1).toUpperCase()
                    + firstWord.substring(1).toLowerCase();
            textView.setText(capitalized + remainder);
        }
    }

}
