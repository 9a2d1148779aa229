package com.ak2.pikamber.data;

import com.ak2.pikamber.core.CatalogSource;

/** A downloaded catalog CSV: its private copy's id and digest, and where it is published. */
public final class CatalogRecord {
    public final String id;
    public final CatalogSource source;
    public final long size;
    public final String sha256;
    public final String uri;
    public final String treeUri;

    public CatalogRecord(String id, CatalogSource source, long size, String sha256, String uri,
                         String treeUri) {
        this.id = id;
        this.source = source;
        this.size = size;
        this.sha256 = sha256;
        this.uri = uri;
        this.treeUri = treeUri;
    }
}
