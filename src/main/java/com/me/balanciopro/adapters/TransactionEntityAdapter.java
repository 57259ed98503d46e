/*
 * Lists transaction entities with a name, a category, a KPI marker and a colored type label, and
 * passes click, edit and delete taps to a listener. As in the transaction list, the given rows are
 * copied and then replaced wholesale in updateData. The type string decides both whether the label
 * shows and what color it has. A long press only shows the entity's description in a toast.
 */
package com.me.balanciopro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.R;
import com.me.balanciopro.models.TransactionEntity;

import java.util.ArrayList;
import java.util.List;

public class TransactionEntityAdapter extends RecyclerView.Adapter<TransactionEntityAdapter.VH> {
    private final List<TransactionEntity> items = new ArrayList<>();
    private final TransactionEntityAdapter.OnTransactionClickListener listener;
    private final Context context;

    public interface OnTransactionClickListener {
        void onTransactionClick(TransactionEntity transaction);
        void onTransactionEdit(TransactionEntity transaction);
        void onTransactionDelete(TransactionEntity transaction);
    }

    public TransactionEntityAdapter(Context context, List<TransactionEntity> items, TransactionEntityAdapter.OnTransactionClickListener listener) {
        this.context = context;
        // Copied, so the adapter owns its list; null gives no rows.
        if (items != null) this.items.addAll(items);
        this.listener = listener;
    }

    public void updateData(List<TransactionEntity> newTransactions) {
        this.items.clear();
        if (newTransactions != null) {
            this.items.addAll(newTransactions);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_transaction_entity, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final TransactionEntity item = items.get(position);

        holder.name.setText(item.getTransaction_entity_name());
        holder.category.setText(item.getTransaction_entity_category());
        // Both branches set the visibility because holders are reused; INVISIBLE keeps the
        // marker's space so the layout does not shift.
        if (item.isLinked_to_kpi()) {
            holder.kpi.setVisibility(View.VISIBLE);
        }else {
            holder.kpi.setVisibility(View.INVISIBLE);
        }
        // The label is hidden when the type is empty or is the literal text "null"; GONE removes
        // the label's space.
        if (!item.getTransaction_entity_type().isEmpty() && !item.getTransaction_entity_type().equals("null")) {
            holder.categoryType.setText(item.getTransaction_entity_type());
            holder.categoryType.setVisibility(View.VISIBLE);
        }else {
            holder.categoryType.setVisibility(View.GONE);
        }
        // The check ignores case: "credit", "cr" and "non_payable" use the primary color,
        // "tradable" and "non_tradable" use grey, and any other type, even an empty or hidden one,
        // uses the danger color.
        if (item.getTransaction_entity_type().toLowerCase().equals("credit") || item.getTransaction_entity_type().toLowerCase().equals("cr") || item.getTransaction_entity_type().toLowerCase().equals("non_payable")) {
            holder.categoryType.setTextColor(ContextCompat.getColor(context, R.color.primary));
        }else{
            if (item.getTransaction_entity_type().toLowerCase().equals("tradable") || item.getTransaction_entity_type().toLowerCase().equals("non_tradable")){
                holder.categoryType.setTextColor(ContextCompat.getColor(context, R.color.grey_dark));
            }else holder.categoryType.setTextColor(ContextCompat.getColor(context, R.color.danger));
        }
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onTransactionClick(item);
        });
        holder.itemView.setOnLongClickListener(v -> {
            // Appending "" turns a null description into the text "null" instead of passing null.
            Toast.makeText(context, item.getTransaction_entity_description() + "", Toast.LENGTH_SHORT).show();
            // Returning false leaves the long press unconsumed, so the click listener can still
            // run when the finger lifts.
            return false;
        });

        // Edit and delete have their own icon listeners, so tapping an icon does not trigger the
        // row click.
        holder.editImg.setOnClickListener(v -> {
            if (listener != null) listener.onTransactionEdit(item);
        });

        holder.deleteImg.setOnClickListener(v -> {
            if (listener != null) listener.onTransactionDelete(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView name, kpi, category, categoryType;
        ImageView editImg, deleteImg;

        VH(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            kpi = v.findViewById(R.id.kpi);
            category = v.findViewById(R.id.category_name);
            categoryType = v.findViewById(R.id.category_type);
            editImg = v.findViewById(R.id.action_edit);
            deleteImg = v.findViewById(R.id.action_delete);
        }
    }
}
