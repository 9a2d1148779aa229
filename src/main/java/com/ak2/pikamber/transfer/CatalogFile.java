/*
 * Immutable metadata for one listed or downloaded CSV; the constructor accepts only names that
 * pass CatalogDownload.isCsv.
 */
package com.ak2.pikamber.transfer;

public final class CatalogFile {
    public final String name;
    public final long createdAt;
    public final long modifiedAt;
    public final long size;

    public CatalogFile(final String name, final long createdAt, final long modifiedAt, final long size) {
        if (!CatalogDownload.isCsv(name, false)) throw new IllegalArgumentException("Invalid CSV filename");
        this.name = name;
        // Negative times are stored as 0.
        this.createdAt = Math.max(0, createdAt);
        this.modifiedAt = Math.max(0, modifiedAt);
        this.size = size;
    }
}
