/*
 * Shows a table where each row has a date and time, one movement in either the IN or the OUT
 * columns, and the balance, each given as value, quantity and rate. The currency code is taken
 * from the current record once, when the adapter is built. The adapter works on the caller's list:
 * setItems empties and refills that same list before redrawing everything.
 */
package com.me.balanciopro.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.models.TripleItem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class TripleAdapter extends RecyclerView.Adapter<TripleAdapter.VH> {

    private final List<TripleItem> items;
    /**
     * Read once at construction, so MainApplication.currentRecordItem must already be set, and a
     * later change of record does not reach this adapter.
     */
    private String currency = MainApplication.currentRecordItem.getRecordCurrencyCode();
    /**
     * Both formats round to whole numbers with thousands separators, e.g. 2500.75 becomes "2,501",
     * so rates lose their decimals too.
     */
    private NumberFormat currencyFormat = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.US));
    private NumberFormat qtyFormat = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.US));

    public TripleAdapter(List<TripleItem> items) {
        this.items = items;
    }

    public void setItems(List<TripleItem> newItems) {
        // Changes the list that was passed to the constructor, so the caller sees the new content
        // too.
        items.clear();
        if (newItems != null)
            items.addAll(newItems);
        // Redraws every row, since no per-item changes are computed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_triple, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        TripleItem item = items.get(position);

        // Date / Time
        holder.tvDate.setText(item.getDate() != null ? item.getDate() : "");
        holder.tvTime.setText(item.getTime() != null ? item.getTime() : "");

        // Clear values
        holder.tvIn.setText("");
        holder.tvInQty.setText("");
        holder.tvInPrice.setText("");
        holder.tvOut.setText("");
        holder.tvOutQty.setText("");
        holder.tvOutPrice.setText("");

        // IN value (either OUT or IN, never both)
        if (item.isReceipt()) {
            // A receipt fills the IN columns, e.g. a value of 1200 with the currency code in
            // front, qty 3 and rate 400, plus the " @ " and " each" connectors. The OUT connectors
            // and currency are blanked so a recycled row shows nothing there.
            holder.tvIn.setText(item.getInValue() != null ? currency + currencyFormat.format(item.getInValue()) : "");
            holder.tvInQty.setText(item.getInQty() != null ? qtyFormat.format(item.getInQty()) : "");
            // The rate gets no prefix; its currency appears in the separate tvInCurrency view.
            holder.tvInPrice.setText(item.getInRate() != null ? currencyFormat.format(item.getInRate()) : "");
            holder.tvInCurrency.setText(currency);
            holder.tvInAt.setText(" @ ");
            holder.tvInEach.setText(" each");
            holder.tvOutAt.setText("");
            holder.tvOutEach.setText("");
            holder.tvOutCurrency.setText("");
        } else {
            // Any row that is not a receipt fills the OUT columns from the same value, quantity
            // and rate getters the receipt branch uses, and blanks the IN connectors.
            holder.tvOut.setText(item.getInValue() != null ? currency + currencyFormat.format(item.getInValue()) : "");
            holder.tvOutQty.setText(item.getInQty() != null ? qtyFormat.format(item.getInQty()) : "");
            holder.tvOutPrice.setText(item.getInRate() != null ? currencyFormat.format(item.getInRate()) : "");
            holder.tvOutCurrency.setText(currency);
            holder.tvOutAt.setText(" @ ");
            holder.tvOutEach.setText(" each");
            holder.tvInAt.setText("");
            holder.tvInEach.setText("");
            holder.tvInCurrency.setText("");
        }

        // BAL
        holder.tvBalance.setText(item.getBalValue() != null ? currency + currencyFormat.format(item.getBalValue()) : "");
        // Balance parts are filled on every row whatever the direction; each null part shows as
        // empty text.
        holder.tvBalanceQty.setText(item.getBalQty() != null ? qtyFormat.format(item.getBalQty()) : "");
        holder.tvBalancePrice.setText(item.getBalRate() != null ? currencyFormat.format(item.getBalRate()) : "");
        // The balance currency is always set, even when the balance value is null.
        holder.tvBalanceCurrency.setText(currency);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds all eighteen text views of a row, so binding does no view lookups.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvDate, tvTime;
        TextView tvIn, tvInQty, tvInPrice, tvOut, tvOutQty, tvOutPrice;
        TextView tvBalance, tvBalanceQty, tvBalancePrice, tvBalanceCurrency;
        TextView tvInAt, tvInEach, tvOutAt, tvOutEach, tvInCurrency, tvOutCurrency;

        VH(View v) {
            super(v);
            tvDate = v.findViewById(R.id.tvDate);
            tvTime = v.findViewById(R.id.tvTime);
            tvIn = v.findViewById(R.id.tvIn);
            tvInQty = v.findViewById(R.id.tvInQty);
            tvInPrice = v.findViewById(R.id.tvInPrice);
            tvOut = v.findViewById(R.id.tvOut);
            tvOutQty = v.findViewById(R.id.tvOutQty);
            tvOutPrice = v.findViewById(R.id.tvOutPrice);
            tvBalance = v.findViewById(R.id.tvBalance);
            tvBalanceQty = v.findViewById(R.id.tvBalanceQty);
            tvBalancePrice = v.findViewById(R.id.tvBalancePrice);
            tvBalanceCurrency = v.findViewById(R.id.tvBalanceCurrency);
            tvInAt = v.findViewById(R.id.tvInAt);
            tvInEach = v.findViewById(R.id.tvInEach);
            tvOutAt = v.findViewById(R.id.tvOutAt);
            tvOutEach = v.findViewById(R.id.tvOutEach);
            tvInCurrency = v.findViewById(R.id.tvInCurrency);
            tvOutCurrency = v.findViewById(R.id.tvOutCurrency);
        }
    }
}
