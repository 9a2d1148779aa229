package com.ak2.pikamber.data;

/** One finished count as the archives table keeps it, or a legacy TXT file found in the folder. */
public final class ArchiveRecord {
    public final String id;
    public final String name;
    public final String uri;
    public final long createdAt;
    public final int entryCount;
    public final int unknownCount;
    public final String sha256;
    public final String snapshotHash;

    public ArchiveRecord(String id, String name, String uri, long createdAt, int entryCount,
                         int unknownCount, String sha256, String snapshotHash) {
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.createdAt = createdAt;
        this.entryCount = entryCount;
        this.unknownCount = unknownCount;
        this.sha256 = sha256;
        this.snapshotHash = snapshotHash;
    }
}
