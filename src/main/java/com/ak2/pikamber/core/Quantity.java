/*
 * Parses quantity text into a BigDecimal and turns it into one canonical plain string; normalize
 * is another name for canonical.
 */
package com.ak2.pikamber.core;

import java.math.BigDecimal;

public final class Quantity {
    public static final int MAX_INPUT_LENGTH = 512;

    private Quantity() {
    }

    /** Validates a bounded non-negative decimal; comma or dot is accepted as the decimal separator. */
    public static BigDecimal parse(String value) {
        // The length limit applies before trimming, so surrounding whitespace counts toward it.
        if (value == null || value.length() > MAX_INPUT_LENGTH) {
            throw new IllegalArgumentException("Quantity is missing or longer than " + MAX_INPUT_LENGTH + " characters");
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Quantity must not be empty");
        }
        boolean decimalMarkSeen = false;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= '0' && c <= '9') continue;
            // A separator may not be first or last, so ",5" and "5." fail while "5,0" passes.
            // Signs, exponents, inner spaces and a second separator fail below.
            if ((c == '.' || c == ',') && !decimalMarkSeen && i > 0 && i < trimmed.length() - 1) {
                decimalMarkSeen = true;
                continue;
            }
            throw new IllegalArgumentException("Quantity must be a nonnegative decimal without grouping");
        }
        // stripTrailingZeros can leave an exponent, so "100" becomes 1E+2. That is why canonical
        // uses toPlainString and returns "100".
        return new BigDecimal(trimmed.replace(',', '.')).stripTrailingZeros();
    }

    public static String canonical(String value) {
        return parse(value).toPlainString();
    }

    public static String normalize(String value) {
        return canonical(value);
    }
}
