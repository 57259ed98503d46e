// Stand-in for the CurrencyPicker library (com.github.midorikocak:currency-picker-android), which no registry here serves.
package com.mynameismidori.currencypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists every currency the platform knows, sorted by display name, in a dialog built in code.
 * Tapping a row reports its name, ISO code and symbol to the listener.
 */
public class CurrencyPicker extends DialogFragment {
    private static final String ARG_TITLE = "title";

    private CurrencyPickerListener listener;

    public static CurrencyPicker newInstance(String title) {
        CurrencyPicker picker = new CurrencyPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CurrencyPickerListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final List<Currency> currencies = new ArrayList<>(Currency.getAvailableCurrencies());
        currencies.sort(Comparator.comparing(c -> c.getDisplayName().toLowerCase(Locale.ROOT)));
        final Map<String, String> symbols = localSymbols();

        String[] rows = new String[currencies.size()];
        for (int i = 0; i < rows.length; i++) {
            Currency currency = currencies.get(i);
            rows[i] = currency.getDisplayName() + " (" + currency.getCurrencyCode() + ")  " + symbolOf(currency, symbols);
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(ARG_TITLE))
                .setItems(rows, (dialog, which) -> {
                    Currency currency = currencies.get(which);
                    if (listener != null) {
                        // The library reports the row's flag drawable here; this stub always
                        // passes 0.
                        listener.onSelectCurrency(currency.getDisplayName(), currency.getCurrencyCode(), symbolOf(currency, symbols), 0);
                    }
                })
                .create();
    }

    private static String symbolOf(Currency currency, Map<String, String> symbols) {
        String symbol = symbols.get(currency.getCurrencyCode());
        return symbol != null ? symbol : currency.getSymbol();
    }

    /**
     * The symbol each currency has in a country that uses it ("₦" for NGN in Nigeria), which the
     * default locale often gives only as the code. English-language locales are preferred.
     */
    private static Map<String, String> localSymbols() {
        Map<String, String> symbols = new HashMap<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getCountry().length() != 2) continue;
            Currency currency;
            try {
                currency = Currency.getInstance(locale);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (currency == null) continue;
            String code = currency.getCurrencyCode();
            String symbol = currency.getSymbol(locale);
            if (symbol.equals(code)) continue;
            if (!symbols.containsKey(code) || locale.getLanguage().equals("en")) symbols.put(code, symbol);
        }
        return symbols;
    }
}
