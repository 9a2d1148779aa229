/*
 * Checks that a barcode can be written as one unquoted CSV field and returns it unchanged, so
 * callers can validate and assign in one step.
 */
package com.ak2.pikamber.core;

import java.util.Objects;

public final class Barcode {
    private Barcode() {
    }

    public static String requireValid(String value) {
        Objects.requireNonNull(value, "barcode");
        // Blank means only whitespace, so " " fails while " 123 " passes with its spaces kept.
        if (value.trim().isEmpty()) {
            throw new IllegalArgumentException("Barcode must not be empty");
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ';' || c == '"' || Character.isISOControl(c)) {
                throw new IllegalArgumentException("Barcode cannot be written as unquoted CSV");
            }
            // A high surrogate must be followed by a low one, and the index then skips past that
            // low half. A low surrogate reached on its own is rejected below.
            if (Character.isHighSurrogate(c)) {
                i++;
                if (i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) {
                    throw new IllegalArgumentException("Barcode contains an unpaired surrogate");
                }
            } else if (Character.isLowSurrogate(c)) {
                throw new IllegalArgumentException("Barcode contains an unpaired surrogate");
            }
        }
        return value;
    }
}
