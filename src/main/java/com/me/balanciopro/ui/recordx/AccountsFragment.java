/*
 * Shows seven report tiles for the accounts section and opens a report screen for each. Every tile
 * starts an activity with an "account_code" extra holding one of the constants below. The ledger,
 * stock valuation and trading tiles open a list of accounts, and the overall stock tile opens a
 * three-column view. Overall trading, profit and loss and balance sheet open a two-column view. A
 * refresh from the hosting transactions activity only stops its indicator.
 */
package com.me.balanciopro.ui.recordx;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.activities.AccountsListActivity;
import com.me.balanciopro.activities.DoubleColumnActivity;
import com.me.balanciopro.activities.RecordXTransactionsActivity;
import com.me.balanciopro.activities.TripleColumnActivity;
import com.me.balanciopro.models.RecordItem;

public class AccountsFragment extends Fragment implements RecordXTransactionsActivity.RefreshableFragment {

    private ConstraintLayout tradingCont, ledgerCont, overallTradingCont, profitAndLossCont, balanceSheetCont, overallStockCont, stockValuationsCont;
    private RecordItem currentRecord;

    /**
     * These exact strings travel as the account_code extra, and receivers see them verbatim. The
     * stock valuation one ends in a space that is part of the value.
     */
    public static final String ACCOUNT_CODE_LEDGER = "Ledger Accounts";
    public static final String ACCOUNT_CODE_OVERALL_STOCK = "Overall Stock Valuation (FIFO) Account";
    public static final String ACCOUNT_CODE_STOCK_VALUATION = "Stock Valuation (FIFO) Accounts ";
    public static final String ACCOUNT_CODE_TRADING = "Trading Accounts";
    public static final String ACCOUNT_CODE_OVERALL_TRADING = "Overall Trading Account";
    public static final String ACCOUNT_CODE_PROFIT_AND_LOSS = "Profit and Loss";
    public static final String ACCOUNT_CODE_BALANCE_SHEET = "Balance Sheet";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Listeners are bound here, in onCreateView, so each newly inflated view gets its own.
        View view = inflater.inflate(R.layout.fragment_accounts, container, false);

        ledgerCont = view.findViewById(R.id.ledger_);
        stockValuationsCont = view.findViewById(R.id.stock_valuations_);
        overallStockCont = view.findViewById(R.id.overall_stock_);

        tradingCont = view.findViewById(R.id.trading_);
        overallTradingCont = view.findViewById(R.id.overall_trading_);
        profitAndLossCont = view.findViewById(R.id.profit_and_loss_);
        balanceSheetCont = view.findViewById(R.id.balance_sheet_);

        // Tiles for groups of accounts go through openAccountsList, while single reports start
        // their own activity directly.
        ledgerCont.setOnClickListener(v -> openAccountsList(ACCOUNT_CODE_LEDGER));
        stockValuationsCont.setOnClickListener(v -> openAccountsList(ACCOUNT_CODE_STOCK_VALUATION));

        overallStockCont.setOnClickListener(view1 -> {
            Intent intent = new Intent(getContext(), TripleColumnActivity.class);
            intent.putExtra("account_code", ACCOUNT_CODE_OVERALL_STOCK);
            startActivity(intent);
        });
        tradingCont.setOnClickListener(v -> openAccountsList(ACCOUNT_CODE_TRADING));
        overallTradingCont.setOnClickListener(view1 -> {
            Intent intent = new Intent(getContext(), DoubleColumnActivity.class);
            intent.putExtra("account_code", ACCOUNT_CODE_OVERALL_TRADING);
            startActivity(intent);
        });
        profitAndLossCont.setOnClickListener(view1 -> {
            Intent intent = new Intent(getContext(), DoubleColumnActivity.class);
            intent.putExtra("account_code", ACCOUNT_CODE_PROFIT_AND_LOSS);
            startActivity(intent);
        });
        balanceSheetCont.setOnClickListener(view1 -> {
            Intent intent = new Intent(getContext(), DoubleColumnActivity.class);
            intent.putExtra("account_code", ACCOUNT_CODE_BALANCE_SHEET);
            startActivity(intent);
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // use the shared record item from MainApplication
        currentRecord = MainApplication.currentRecordItem;

    }

    /**
     * Shared launcher for the accounts list screen, which gets the group name as its only extra.
     */
    private void openAccountsList(String accountCode) {
        Intent intent = new Intent(getContext(), AccountsListActivity.class);
        intent.putExtra("account_code", accountCode);
        startActivity(intent);
    }

    @Override
    public void onRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        // Nothing is reloaded: the indicator passed in is turned off so the pull ends at once.
        swipeRefreshLayout.setRefreshing(false);
        Log.d("TransactionsFragment", "Refreshing data...");
    }
}
