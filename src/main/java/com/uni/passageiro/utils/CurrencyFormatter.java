/*
 * Converts fare strings between dot and comma decimal styles for display and parsing.
 */
package com.uni.passageiro.utils;

import android.content.Context;
import android.text.TextUtils;

import com.uni.passageiro.R;

import java.text.DecimalFormat;

public class CurrencyFormatter {




    public static String formatCurrency(String price) {

        // Empty or null input short-circuits to a comma-style zero, whatever the locale.
        if (TextUtils.isEmpty(price))
            return "0,00";
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setGroupingSize(3);
        // Separators follow the default locale; for example "1234.5" gives "1,234.50" in an
        // English locale, and non-numeric text throws NumberFormatException.
        price = decimalFormat.format(Double.parseDouble(price));

        System.out.println("CurrencyFormatter Formatted amount " + price);
        return price;
    }

    public static String checkBrazilCurrency(Context ctx, String amt) {
        // Only the "pt" locale string resource triggers the dot-to-comma swap; null passes through
        // unchanged.
        if (ctx.getString(R.string.locale).equalsIgnoreCase("pt")) {
            System.out.println("Currency Formatter Locale is portuguese");
            if (amt != null)
                return amt.replace(".", ",");
            else
                return amt;
        } else
            return amt;
    }

    /**
     * Swaps each comma and dot in a single pass, so "1.234,50" becomes "1,234.50"; null input
     * throws.
     */
    public static String sanitizeAmount(String amt) {
        char[] fare = amt.toCharArray();
        for (int i = 0; i < fare.length; i++) {
            if (fare[i] == ",".charAt(0))
                fare[i] = ".".charAt(0);
            else if (fare[i] == ".".charAt(0))
                fare[i] = ",".charAt(0);

        }
        return String.valueOf(fare);
    }
}
