/*
 * Holds one catalog row as exactly eleven non-null strings, copying the array in and out so the
 * stored values never change. Code, name and barcode come from the first three fields and mpc from
 * the ninth. The barcode must pass Barcode.requireValid or the constructor throws
 * IllegalArgumentException.
 */
package com.ak2.pikamber.core;

import java.util.Objects;

public final class Article {
    public static final int FIELD_COUNT = 11;
    private final String[] fields;
    public final String code;
    public final String name;
    public final String barcode;

    public Article(String[] fields) {
        Objects.requireNonNull(fields, "fields");
        if (fields.length != FIELD_COUNT) {
            throw new IllegalArgumentException("An article must have exactly eleven fields");
        }
        // Cloning before the null checks means the array that was checked is the one kept.
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            Objects.requireNonNull(this.fields[i], "article field");
        }
        code = this.fields[0];
        name = this.fields[1];
        barcode = Barcode.requireValid(this.fields[2]);
    }

    public String getCode() { return code; }
    public String getName() { return name; }
    public String getBarcode() { return barcode; }
    public String getMpc() { return fields[8]; }
    public String getField(int index) { return fields[index]; }
    public String[] getFields() { return fields.clone(); }
}
