/*
 * review checks in order: above 10000 is LARGE, under eight characters is NONE, equal to the
 * barcode or knownBarcode true is BARCODE, and all digits is BARCODE_LIKE.
 */
package com.ak2.pikamber.core;

import java.math.BigDecimal;

/** Classifies quantities that look suspicious and should be reviewed before saving. */
public final class QuantitySafety {

    public static final int MIN_BARCODE_LENGTH = 8;
    public static final BigDecimal WARNING_THRESHOLD = new BigDecimal("10000");

    private QuantitySafety() {
    }

    public enum Review { NONE, BARCODE, BARCODE_LIKE, LARGE }

    public static Review review(String quantity, String barcode, boolean knownBarcode) {
        // Parsing first makes invalid or null text throw before any classification.
        BigDecimal parsed = Quantity.parse(quantity);
        String value = quantity.trim();
        if (parsed.compareTo(WARNING_THRESHOLD) > 0) return Review.LARGE;
        // Any eight-digit number without leading zeros already exceeds 10000. So the checks below
        // only see values like "00001234", which is BARCODE_LIKE unless it equals the barcode.
        if (value.length() < MIN_BARCODE_LENGTH) return Review.NONE;
        if (value.equals(barcode) || knownBarcode) return Review.BARCODE;
        return value.matches("[0-9]+") ? Review.BARCODE_LIKE : Review.NONE;
    }
}
