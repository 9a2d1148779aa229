/*
 * Immutable record of one saved scan. The constructor requires a token, validates the barcode
 * through Barcode.requireValid and stores the quantity in canonical form, so "007,50" becomes
 * "7.5". Invalid input throws before an Entry exists.
 */
package com.ak2.pikamber.core;

import java.util.Objects;

public final class Entry {
    public final long id;
    public final String token;
    public final String barcode;
    public final String quantity;
    public final String code;
    public final String name;
    public final boolean known;
    public final long createdAt;

    public Entry(long id, String token, String barcode, String quantity, String code,
                 String name, boolean known, long createdAt) {
        this.id = id;
        this.token = Objects.requireNonNull(token, "token");
        this.barcode = Barcode.requireValid(barcode);
        this.quantity = Quantity.canonical(quantity);
        // Code and name are not checked and may be null; EntryList treats null as empty text.
        this.code = code;
        this.name = name;
        this.known = known;
        this.createdAt = createdAt;
    }

    public long getId() { return id; }
    public String getToken() { return token; }
    public String getBarcode() { return barcode; }
    public String getQuantity() { return quantity; }
    public String getCode() { return code; }
    public String getName() { return name; }
    public boolean isKnown() { return known; }
    public long getCreatedAt() { return createdAt; }
}
