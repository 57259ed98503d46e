/*
 * Shows a list of SingleItem rows, each a title and a price formatted as US-dollar currency. The
 * adapter keeps the caller's list itself rather than a copy and has no update method, so whoever
 * changes that list must also call the RecyclerView notify methods.
 */
package com.me.balanciopro.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.R;
import com.me.balanciopro.models.SingleItem;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class SingleAdapter extends RecyclerView.Adapter<SingleAdapter.VH> {

    static class VH extends RecyclerView.ViewHolder {
        TextView title, price;
        VH(View v){
            super(v);
            title = v.findViewById(R.id.tvTitle);
            price = v.findViewById(R.id.tvPrice);
        }
    }

    private final List<SingleItem> items;
    /**
     * Locale.US currency format, so 1234.5 is shown as "$1,234.50" whatever the device locale.
     */
    private NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);

    public SingleAdapter(List<SingleItem> items){ this.items = items; }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        SingleItem it = items.get(position);
        holder.title.setText(it.getTitle());
        holder.price.setText(format.format(it.getPrice()));
    }

    @Override
    public int getItemCount() { return items.size(); }
}
