// Stand-in for the CurrencyPicker library (com.github.midorikocak:currency-picker-android), which no registry here serves.
package com.mynameismidori.currencypicker;

/**
 * Called when a currency row is tapped. No flags are bundled, so flagDrawableResID is 0.
 */
public interface CurrencyPickerListener {
    void onSelectCurrency(String name, String code, String symbol, int flagDrawableResID);
}
