/*
 * Shows dashboard cards, one per KPI entry, each with an entity name, a balance in the record's
 * currency, the record name and the change since the past month. The arrow and trend icons are
 * chosen from the entry's enums. Tapping a card's record link replaces the application-wide
 * current record with one built from that entry, then opens the record's transactions screen. The
 * adapter reads the list it was given directly and has no method to change it, so a caller that
 * changes the list must notify the adapter.
 */
package com.me.balanciopro.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.activities.RecordXTransactionsActivity;
import com.me.balanciopro.models.DashboardKpiItem;
import com.me.balanciopro.models.RecordItem;

import java.text.NumberFormat;
import java.util.List;

public class KpiAdapter extends RecyclerView.Adapter<KpiAdapter.KpiViewHolder> {

    private Context context;
    private List<DashboardKpiItem> kpiItems;

    public KpiAdapter(Context context, List<DashboardKpiItem> kpiItems) {
        this.context = context;
        this.kpiItems = kpiItems;
    }

    @NonNull
    @Override
    public KpiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_dashboard_kpi, parent, false);
        return new KpiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KpiViewHolder holder, int position) {
        DashboardKpiItem kpiItem = kpiItems.get(position);
        holder.entityName.setText(kpiItem.transaction_entity_name);
        // A new formatter is made on every bind. It uses the default locale's grouping and allows
        // no fraction digits.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(0);
        numberFormat.setMinimumFractionDigits(0);
        // Rounded to whole units, half up, as a long, so 1999.9 shows as 2,000 and large balances
        // keep their value.
        holder.balanceAmount.setText(kpiItem.record_currency_code + numberFormat.format(Math.round(kpiItem.balance_amount)));

        holder.recordName.setText(kpiItem.record_name);
        // The percentage is printed as stored, with no sign added. Direction is shown only by the
        // arrow and colour set below.
        holder.differencePercent.setText(kpiItem.difference_percentage + "% past month" );

        // Only POSITIVE gets the up arrow and variant colour. Every other value, null included,
        // gets the down arrow and danger colour.
        if (kpiItem.difference_type == DashboardKpiItem.DifferenceType.POSITIVE) {
            holder.differenceTypeIndicator.setImageResource(R.drawable.arrow_up);
            holder.differencePercent.setTextColor(context.getResources().getColor(R.color.primaryVariant));
        } else {
            holder.differenceTypeIndicator.setImageResource(R.drawable.arrow_down);
            holder.differencePercent.setTextColor(context.getResources().getColor(R.color.danger));
        }

        // The same rule applies here: only CREDIT shows the increase icon, and any other value
        // shows decrease.
        if (kpiItem.balance_type == DashboardKpiItem.BalanceType.CREDIT) {
            holder.balanceTypeIndicator.setImageResource(R.drawable.increase);
        } else {
            holder.balanceTypeIndicator.setImageResource(R.drawable.decrease);
        }

        // A fresh record item is built rather than changing the shared one, so any code holding
        // the old object keeps its values. All four fields are set before startActivity, so the
        // new record is in place when the screen opens.
        holder.recordLink.setOnClickListener(view -> {
            MainApplication.currentRecordItem = new RecordItem();
            MainApplication.currentRecordItem.setId(kpiItem.record_id);
            MainApplication.currentRecordItem.setRecordName(kpiItem.record_name);
            MainApplication.currentRecordItem.setRecordDescription(kpiItem.record_description);
            MainApplication.currentRecordItem.setRecordCurrencyCode(kpiItem.record_currency_code);
            Intent intent = new Intent(context, RecordXTransactionsActivity.class);
            // The tab to open is passed as an extra named tab_index.
            intent.putExtra("tab_index", 2);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return kpiItems.size();
    }

    public static class KpiViewHolder extends RecyclerView.ViewHolder {
        TextView entityName, balanceAmount, recordName, differencePercent;
        ImageView differenceTypeIndicator, balanceTypeIndicator;
        LinearLayout recordLink;

        public KpiViewHolder(@NonNull View itemView) {
            super(itemView);
            entityName = itemView.findViewById(R.id.entity_name);
            balanceAmount = itemView.findViewById(R.id.balance_amount);
            recordName = itemView.findViewById(R.id.record_name);
            differencePercent = itemView.findViewById(R.id.difference_percent);
            differenceTypeIndicator = itemView.findViewById(R.id.difference_type_indicator);
            balanceTypeIndicator = itemView.findViewById(R.id.balance_type_indicator);
            recordLink = itemView.findViewById(R.id.record_link);
        }
    }
}
