/*
 * Names a catalog source with its creation and modification times in epoch milliseconds; values
 * below zero are clamped to 0, which means unknown.
 */
package com.ak2.pikamber.core;

import java.util.Objects;

public final class CatalogSource {

    public final String name;
    public final long createdAt;
    public final long modifiedAt;

    public CatalogSource(String name, long createdAt, long modifiedAt) {
        this.name = Objects.requireNonNull(name, "name");
        this.createdAt = Math.max(0, createdAt);
        this.modifiedAt = Math.max(0, modifiedAt);
    }

    /**
     * Modification time wins over creation time, and when both are 0 a fixed text is returned.
     */
    public String dateLabel() {
        if (modifiedAt > 0) return DisplayDates.dateTime(modifiedAt);
        return createdAt > 0 ? DisplayDates.dateTime(createdAt) : "Datum nije dostupan";
    }

    /**
     * Same fallback order as dateLabel, with a lowercase fallback text that reads inside the
     * sentence.
     */
    public String description() {
        String time = modifiedAt > 0 ? DisplayDates.dateTime(modifiedAt)
                : createdAt > 0 ? DisplayDates.dateTime(createdAt)
                : "datum nije dostupan";
        return "Izvor: " + name + " (" + time + ")";
    }
}
