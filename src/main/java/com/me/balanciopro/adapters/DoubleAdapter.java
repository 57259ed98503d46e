/*
 * Shows a two-column debit and credit table with one row per entry and a totals footer after the
 * last row. A row with a timestamp shows its date, and the label column depends on the category of
 * the current double-column entity. A row without a timestamp is a summary line, styled by its
 * label. The footer sums all debits and credits each time it is bound. The currency prefix is
 * taken from the current record once, when the adapter is created.
 */
package com.me.balanciopro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.models.DoubleItem;
import com.me.balanciopro.utils.TimeUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class DoubleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private Context context;
    /**
     * The currency code is read once at construction, so changing the current record later does
     * not change an existing adapter's prefix. The code is joined to amounts with no space.
     */
    private String currency = MainApplication.currentRecordItem.getRecordCurrencyCode();

    private List<DoubleItem> items;
    /**
     * Formats whole numbers with grouping, using US symbols whatever the device locale. For
     * example, 1234567.8 shows as 1,234,568.
     */
    private NumberFormat format = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.US));

    public DoubleAdapter(Context context, List<DoubleItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // The position one past the last item is the footer. With 3 items, positions 0 to 2 are
        // rows and 3 is the footer.
        return position == items.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return items.size() + 1; // +1 for footer, even if empty
    }

    /**
     * Clears and refills, in place, the list given to the constructor, so that list must be
     * modifiable. A null argument leaves the table with only its footer.
     */
    public void setItems(List<DoubleItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_ITEM) {
            View view = inflater.inflate(R.layout.item_double, parent, false);
            return new ItemVH(view);
        } else {
            View view = inflater.inflate(R.layout.item_double_footer, parent, false);
            return new FooterVH(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == TYPE_ITEM) {
            ItemVH vh = (ItemVH) holder;
            DoubleItem item = items.get(position);

            // A missing amount shows as blank, not as zero.
            vh.dr.setText(
                    item.getDr() != null ? currency + format.format(item.getDr()) : ""
            );
            vh.cr.setText(
                    item.getCr() != null ? currency + format.format(item.getCr()) : ""
            );

            if (item.getDatetime() != null) {
                // The category chooses which field fills the label column. action shows the
                // object, object and media show the action, and indirect_object shows the media.
                // Any other category sets no label here.
                String transaction_entity_category = MainApplication.currentDoubleColumnEntity.getTransaction_entity_category();
                if(transaction_entity_category.equals("action")) {
                    vh.action.setText(item.getObject());
                } else if(transaction_entity_category.equals("object")) {
                    vh.action.setText(item.getAction());
                } else if(transaction_entity_category.equals("indirect_object")) {
                    vh.action.setText(item.getMedia());
                } else if(transaction_entity_category.equals("media")) {
                    vh.action.setText(item.getAction());
                }
                // Replaces the T separator with a space and drops everything from the first dot,
                // so fractional seconds are gone before the UTC-to-local conversion.
                String datetime = item.getDatetime().replace("T", " ").split("\\.")[0];
                vh.datetime.setText(TimeUtils.convertUtcToLocal(datetime));
                vh.datetime.setVisibility(View.VISIBLE);
                vh.dObject.setText(item.getObject());
                vh.indirectObject.setText(item.getIndirect_object());
            } else {
                vh.action.setText(item.getAction());
                vh.datetime.setText("");
                vh.datetime.setVisibility(View.GONE);
                // Profit and capital lines are styled by matching their exact English labels, so
                // renaming a label drops the styling. A recycled holder is set back to the plain
                // style, with no rule under it, first.
                vh.lineA.setVisibility(View.GONE);
                vh.dr.setTextColor(context.getResources().getColor(R.color.dark,null));
                vh.cr.setTextColor(context.getResources().getColor(R.color.dark,null));
                vh.action.setTypeface(Typeface.DEFAULT);
                vh.dr.setTypeface(Typeface.DEFAULT);
                vh.cr.setTypeface(Typeface.DEFAULT);
                // The label is read back from the view, which was just set from the item's action.
                if (vh.action.getText().toString().equals("Gross Profit") || vh.action.getText().toString().equals("Net Profit") || vh.action.getText().toString().equals("Capital")) {
                    vh.dr.setTextColor(context.getResources().getColor(R.color.primary,null));
                    vh.cr.setTextColor(context.getResources().getColor(R.color.primary,null));
                    vh.action.setTypeface(ResourcesCompat.getFont(context,R.font.sora_medium));
                    vh.dr.setTypeface(ResourcesCompat.getFont(context,R.font.sora_medium));
                    vh.cr.setTypeface(ResourcesCompat.getFont(context,R.font.sora_medium));
                } else if (vh.action.getText().toString().equals("Return Outwards")  || vh.action.getText().toString().equals("Closing Stock")) {
                    // This replaces the debit text set above. A debit of 500 now shows as a minus
                    // sign, the currency code and 500, while the credit keeps its earlier text.
                    vh.dr.setText( item.getDr() != null ? "-" + currency + format.format(item.getDr()) : "");
                    vh.lineA.setVisibility(View.VISIBLE);
                }
            }
        } else {
            FooterVH vh = (FooterVH) holder;

            // Totals are summed again over every item on each footer bind, and null amounts are
            // skipped.
            double totalDr = 0, totalCr = 0;
            for (DoubleItem item : items) {
                if (item.getDr() != null) totalDr += item.getDr();
                if (item.getCr() != null) totalCr += item.getCr();
            }

            // A timestamp on the first row marks the table as dated entries. Only then are the
            // totals and a balance shown from both sums.
            if(!items.isEmpty() &&  items.get(0).getDatetime() != null) {
                vh.totalDr.setText(currency + format.format(totalDr));
                vh.totalCr.setText(currency + format.format(totalCr));

                double balance = totalDr - totalCr;
                // The difference is shown under the larger total. Debit 500 against credit 800
                // puts 300 in the credit balance cell and blanks the debit one. Equal totals show
                // 0 on the debit side.
                if(totalCr > totalDr) {
                    vh.totalBalCr.setText(currency +format.format(totalCr - totalDr));
                    vh.totalBalDr.setText("");
                }else {
                    vh.totalBalDr.setText(currency +format.format(balance));
                    vh.totalBalCr.setText("");
                }
            }else {
                vh.totalDr.setText(currency + format.format(totalCr));
                vh.totalCr.setText(currency + format.format(totalCr));
                vh.totalBalDr.setText("");
                vh.totalBalCr.setText("");
                vh.dObject.setText("");
                vh.indirectObject.setText("");
                vh.totalDr.setTextColor(context.getResources().getColor(R.color.dark,null));
                vh.totalCr.setTextColor(context.getResources().getColor(R.color.dark,null));
            }
        }
    }

    // ViewHolders
    static class ItemVH extends RecyclerView.ViewHolder {
        TextView action, datetime, dObject, indirectObject, dr, cr;
        LinearLayout lineA, lineB;
        ItemVH(@NonNull View itemView) {
            super(itemView);
            action = itemView.findViewById(R.id.tv_action);
            datetime = itemView.findViewById(R.id.tv_datetime);
            dObject = itemView.findViewById(R.id.tv_d_object);
            indirectObject = itemView.findViewById(R.id.tv_indirect_object);
            lineA = itemView.findViewById(R.id.line_a);
            lineB = itemView.findViewById(R.id.line_b);
            dr = itemView.findViewById(R.id.tvDr);
            cr = itemView.findViewById(R.id.tvCr);
        }
    }

    static class FooterVH extends RecyclerView.ViewHolder {
        TextView totalLabel, totalDr, totalCr, dObject, indirectObject, totalBalDr, totalBalCr;
        FooterVH(@NonNull View itemView) {
            super(itemView);
            totalLabel = itemView.findViewById(R.id.tvTotalLabel);
            totalDr = itemView.findViewById(R.id.tvTotalDr);
            totalCr = itemView.findViewById(R.id.tvTotalCr);
            dObject = itemView.findViewById(R.id.tv_d_object);
            indirectObject = itemView.findViewById(R.id.tv_indirect_object);
            totalBalDr = itemView.findViewById(R.id.tvTotalBalDr);
            totalBalCr = itemView.findViewById(R.id.tvTotalBalCr);
        }
    }
}
