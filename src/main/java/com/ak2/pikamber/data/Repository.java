/*
 * Stores a product catalog, scanned entries, catalog file records and archive snapshots in one
 * SQLite database, and serializes all database access by synchronizing on the repository. Changes
 * that span several statements run in a non-exclusive transaction, so a thrown exception rolls
 * back every write made so far. Entries are added idempotently by UUID token through an
 * entry_tokens ledger, and each entry change bumps a generation counter in the metadata table. An
 * archive starts as a pending copy of the current entries, with a CSV SHA-256 and a snapshot hash.
 * configureArchive must bind a folder before beginArchivePublication, publishArchive turns the
 * archive into a published one, and only then can acknowledgeClear delete the archived entries.
 * Catalog imports are capped at MAX_CATALOG_BYTES twice: on the raw stream, and on the UTF-8 size
 * of the validated fields.
 */
package com.ak2.pikamber.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ak2.pikamber.core.Article;
import com.ak2.pikamber.core.CatalogCsv;
import com.ak2.pikamber.core.CatalogSource;
import com.ak2.pikamber.core.CsvExport;
import com.ak2.pikamber.core.Entry;
import com.ak2.pikamber.core.Quantity;

import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class Repository implements AutoCloseable {
    /**
     * 64L << 20 is 67,108,864 bytes (64 MiB). The same limit bounds the raw bytes counted by
     * BoundedCatalogInputStream and the field sizes that validateCatalog adds up.
     */
    public static final long MAX_CATALOG_BYTES = 64L << 20;
    /**
     * Immutable pair built by catalogInfo. source is null when the catalog_source table has no
     * row.
     */
    public static final class CatalogInfo {
        public final int count;
        public final CatalogSource source;
        private CatalogInfo(int count, CatalogSource source) {
            this.count = count;
            this.source = source;
        }
    }
    /**
     * Read by archiveDraft from one archives row. treeUri, partUri and copyUri stay null until
     * configureArchive, recordArchivePart and recordArchiveCopy set them. beginArchivePublication
     * sets finalizing and retargetPendingArchive clears it.
     */
    public static final class ArchiveDraft {
        public final ArchiveRecord record;
        public final String treeUri;
        public final String partUri;
        public final String copyUri;
        public final boolean finalizing;

        private ArchiveDraft(ArchiveRecord record, String treeUri, String partUri,
                             String copyUri, boolean finalizing) {
            this.record = record;
            this.treeUri = treeUri;
            this.partUri = partUri;
            this.copyUri = copyUri;
            this.finalizing = finalizing;
        }

        /**
         * The name comes from the archive id alone, so the same archive always maps to the same
         * part-file name, for example ".pikamber-" followed by the UUID and ".part".
         */
        public String partName() { return ".pikamber-" + record.id + ".part"; }
    }
    /**
     * One row of archive_documents. Rows inserted by beginArchivePublication carry no uri value,
     * while recordOwnedArchiveDocument writes one.
     */
    public static final class ArchiveDocument {
        public final String treeUri;
        public final String name;
        public final String uri;

        private ArchiveDocument(String treeUri, String name, String uri) {
            this.treeUri = treeUri;
            this.name = name;
            this.uri = uri;
        }
    }
    /**
     * The order is significant: entry(cursor) reads indices 0 to 7 by position, and snapshotHash
     * also reads revision at index 8. Arrays.copyOf(ENTRY_COLUMNS, 8) drops revision for reads
     * that do not need it.
     */
    private static final String[] ENTRY_COLUMNS = {
            "id", "token", "barcode", "quantity", "code", "name", "known",
            "created_at", "revision"
    };
    /**
     * A byte sink that keeps nothing. Wrapped in a DigestOutputStream, it lets the data reach only
     * the digest. It has no state, so one shared instance serves every caller.
     */
    private static final OutputStream DISCARD = new OutputStream() {
        @Override public void write(int value) { }
        @Override public void write(byte[] bytes, int offset, int length) { }
    };
    /**
     * The order must match the positional reads in archiveRecord.
     */
    private static final String[] ARCHIVE_COLUMNS = {
            "id", "name", "uri", "created_at", "entry_count", "unknown_count",
            "sha256", "snapshot_hash"
    };

    /**
     * Every query gets its database through getWritableDatabase; close() closes this helper.
     */
    private final PikamberDatabase helper;

    /**
     * Passes the application context, so the helper keeps no reference to the possibly
     * shorter-lived context supplied by the caller.
     */
    public Repository(Context context) {
        helper = new PikamberDatabase(context.getApplicationContext());
    }

    public synchronized int catalogCount() {
        return (int) DatabaseUtils.queryNumEntries(helper.getWritableDatabase(), "catalog");
    }

    public synchronized Article findArticle(String barcode) {
        return findArticle(helper.getWritableDatabase(), barcode);
    }

    /**
     * Builds column names f0 up to f(FIELD_COUNT-1) and matches column f2 against the barcode.
     * When duplicate barcodes exist, the row with the lowest id is returned. A null barcode
     * returns null without running a query.
     */
    private static Article findArticle(SQLiteDatabase database, String barcode) {
        if (barcode == null) return null;
        String[] columns = new String[Article.FIELD_COUNT];
        for (int i = 0; i < columns.length; i++) columns[i] = "f" + i;
        try (Cursor cursor = database.query("catalog", columns, "f2=?",
                new String[]{barcode}, null, null, "id ASC", "1")) {
            if (!cursor.moveToFirst()) return null;
            String[] fields = new String[Article.FIELD_COUNT];
            for (int i = 0; i < fields.length; i++) fields[i] = cursor.getString(i);
            return new Article(fields);
        }
    }

    /**
     * Uses automatic encoding detection and records no catalog source.
     */
    public int importCatalog(InputStream input) throws IOException {
        return importCatalog(input, CatalogCsv.Encoding.AUTO);
    }

    public int importCatalog(InputStream input, CatalogCsv.Encoding encoding) throws IOException {
        return importCatalog(input, encoding, null);
    }

    /**
     * Parsing runs outside the repository lock because this method is not synchronized; only
     * replaceCatalog takes the lock. The wrapped stream fails once more than 64 MiB has been read.
     */
    public int importCatalog(InputStream input, CatalogCsv.Encoding encoding,
                             CatalogSource source) throws IOException {
        return replaceCatalog(CatalogCsv.read(new BoundedCatalogInputStream(input), encoding),
                source);
    }

    /**
     * With a null source, the catalog_source row is deleted and none is written, so
     * catalogSource() returns null afterwards.
     */
    public synchronized int replaceCatalog(List<Article> articles) {
        return replaceCatalog(articles, null);
    }

    /**
     * Validates before touching the catalog table, then replaces all rows atomically.
     */
    private synchronized int replaceCatalog(List<Article> articles, CatalogSource source) {
        List<Article> copy = validateCatalog(articles);
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            // Old rows are deleted and new ones inserted in one transaction. If any insertOrThrow
            // fails, setTransactionSuccessful is skipped and endTransaction restores both the
            // catalog and its source.
            database.delete("catalog", null, null);
            for (Article article : copy) {
                ContentValues row = new ContentValues();
                for (int i = 0; i < Article.FIELD_COUNT; i++) row.put("f" + i, article.getField(i));
                database.insertOrThrow("catalog", null, row);
            }
            database.delete("catalog_source", null, null);
            if (source != null) {
                ContentValues provenance = sourceValues(source);
                // Provenance is always stored under id 1, so the table holds at most one row.
                provenance.put("id", 1);
                database.insertOrThrow("catalog_source", null, provenance);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return copy.size();
    }

    /**
     * Shared column mapping for catalog_source, catalog_files and catalog_publications.
     */
    private static ContentValues sourceValues(CatalogSource source) {
        ContentValues values = new ContentValues();
        values.put("name", source.name);
        values.put("created_at", source.createdAt);
        values.put("modified_at", source.modifiedAt);
        return values;
    }

    public synchronized CatalogSource catalogSource() {
        try (Cursor cursor = helper.getWritableDatabase().query("catalog_source",
                new String[]{"name", "created_at", "modified_at"}, null, null, null, null, null)) {
            return cursor.moveToFirst()
                    ? new CatalogSource(
                    cursor.getString(0), cursor.getLong(1), cursor.getLong(2))
                    : null;
        }
    }

    public synchronized void saveCatalogFile(CatalogRecord record) {
        // Rejects an id that is not a UUID in canonical form. The returned value is not used, so
        // the id is stored exactly as given.
        canonicalToken(record.id);
        ContentValues values = sourceValues(record.source);
        values.put("id", record.id);
        // Lower-cases with Locale.ROOT so the key does not depend on the device locale. This makes
        // name lookups case-insensitive.
        values.put("name_key", record.source.name.toLowerCase(Locale.ROOT));
        values.put("byte_size", record.size);
        values.put("sha256", record.sha256);
        values.put("uri", record.uri);
        values.put("tree_uri", record.treeUri);
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            // Deleting any row with the same name key first makes a new file replace the old one.
            // For example, saving "Stock.csv" removes an existing "stock.csv" record.
            database.delete("catalog_files", "name_key=?", new String[]{
                    record.source.name.toLowerCase(Locale.ROOT)});
            database.insertOrThrow("catalog_files", null, values);
            // Removes the pending publication with this id in the same transaction, so the record
            // moves from pending to saved in one step.
            database.delete("catalog_publications", "id=?", new String[]{record.id});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Queues a catalog file in catalog_publications before it has a document uri.
     * pendingCatalogFiles returns these rows until saveCatalogFile removes them.
     */
    public synchronized void prepareCatalogFile(CatalogRecord record) {
        canonicalToken(record.id);
        ContentValues values = sourceValues(record.source);
        values.put("id", record.id);
        values.put("byte_size", record.size);
        values.put("sha256", record.sha256);
        values.put("tree_uri", record.treeUri);
        helper.getWritableDatabase().insertOrThrow("catalog_publications", null, values);
    }

    public synchronized List<CatalogRecord> pendingCatalogFiles() {
        List<CatalogRecord> records = new ArrayList<>();
        try (Cursor cursor = helper.getWritableDatabase().query("catalog_publications",
                null, null, null, null, null, null)) {
            while (cursor.moveToNext()) records.add(catalogRecord(cursor));
        }
        return records;
    }

    public synchronized CatalogRecord catalogFileByUri(String uri) {
        try (Cursor cursor = helper.getWritableDatabase().query("catalog_files", null,
                "uri=?", new String[]{uri}, null, null, null)) {
            return cursor.moveToFirst() ? catalogRecord(cursor) : null;
        }
    }

    public synchronized CatalogRecord catalogFileByName(String name) {
        try (Cursor cursor = helper.getWritableDatabase().query("catalog_files", null,
                "name_key=?", new String[]{name.toLowerCase(Locale.ROOT)}, null, null, null)) {
            return cursor.moveToFirst() ? catalogRecord(cursor) : null;
        }
    }

    /** Reads both catalog values under one lock so they cannot disagree during import. */
    public synchronized CatalogInfo catalogInfo() {
        // Both calls enter the monitor this method already holds, which Java's reentrant locks
        // allow.
        return new CatalogInfo(catalogCount(), catalogSource());
    }

    /**
     * Sorted by the lower-cased name, so the order ignores case.
     */
    public synchronized List<CatalogRecord> catalogFiles() {
        List<CatalogRecord> records = new ArrayList<>();
        try (Cursor cursor = helper.getWritableDatabase().query("catalog_files", null,
                null, null, null, null, "name_key ASC")) {
            while (cursor.moveToNext()) records.add(catalogRecord(cursor));
        }
        return records;
    }

    public synchronized CatalogRecord catalogFile(String id) {
        try (Cursor cursor = helper.getWritableDatabase().query("catalog_files", null,
                "id=?", new String[]{id}, null, null, null)) {
            return cursor.moveToFirst() ? catalogRecord(cursor) : null;
        }
    }

    /**
     * Looks up columns by name rather than position. The uri column is optional: if the cursor
     * lacks it, the record gets a null uri.
     */
    private static CatalogRecord catalogRecord(Cursor cursor) {
        int uriIndex = cursor.getColumnIndex("uri");
        return new CatalogRecord(
                cursor.getString(cursor.getColumnIndexOrThrow("id")),
                new CatalogSource(
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("modified_at"))),
                cursor.getLong(cursor.getColumnIndexOrThrow("byte_size")),
                cursor.getString(cursor.getColumnIndexOrThrow("sha256")),
                uriIndex < 0 ? null : cursor.getString(uriIndex),
                cursor.getString(cursor.getColumnIndexOrThrow("tree_uri")));
    }

    /**
     * Copy inner arrays so callers cannot mutate validated values before insertion.
     */
    private static List<Article> validateCatalog(List<Article> source) {
        Objects.requireNonNull(source, "articles");
        List<Article> result = new ArrayList<>();
        Map<String, Article> byBarcode = new HashMap<>();
        long bytes = 0;
        // The caller's Article objects are never inserted directly; each one is copied first.
        for (Article value : source) {
            Objects.requireNonNull(value, "article");
            Article copy = new Article(value.getFields());
            for (String field : copy.getFields()) {
                // Each field counts its UTF-8 length plus one byte. For example, fields "A", "é"
                // and "" add 2 + 3 + 1 = 6. The check runs after every field, so an oversized list
                // fails as soon as the running total passes the limit.
                bytes += utf8Length(field) + 1L;
                if (bytes > MAX_CATALOG_BYTES) {
                    throw new IllegalArgumentException("Catalog exceeds 64 MiB");
                }
            }
            // A repeated barcode is allowed only if its code and name equal those of the earlier
            // article. Both copies are kept in the result, and findArticle later picks the lowest
            // id.
            Article previous = byBarcode.put(copy.getBarcode(), copy);
            if (previous != null && (!previous.getCode().equals(copy.getCode())
                    || !previous.getName().equals(copy.getName()))) {
                throw new IllegalArgumentException(
                        "Conflicting code or name for duplicate barcode");
            }
            result.add(copy);
        }
        // An empty list is rejected, so replaceCatalog never leaves the catalog empty.
        if (result.isEmpty()) throw new IllegalArgumentException("Catalog must contain at least one article");
        return result;
    }

    /**
     * Counts UTF-8 bytes without encoding the string. For example, "a€😀" gives 1 + 3 + 4 = 8,
     * because the emoji is a surrogate pair counted once as four bytes. A high surrogate without a
     * following low surrogate, or a lone low surrogate, throws.
     */
    private static long utf8Length(String value) {
        long size = 0;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (Character.isHighSurrogate(character)) {
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) {
                    throw new IllegalArgumentException("Catalog contains an unpaired surrogate");
                }
                size += 4;
            } else if (Character.isLowSurrogate(character)) {
                throw new IllegalArgumentException("Catalog contains an unpaired surrogate");
            } else if (character < 0x80) {
                size += 1;
            } else if (character < 0x800) {
                size += 2;
            } else {
                size += 3;
            }
        }
        return size;
    }

    /**
     * Returns the code, name and known flag stored when each entry was added, not the current
     * catalog values.
     */
    public synchronized List<Entry> entries() {
        return entries(helper.getWritableDatabase(), "entries", null);
    }

    /** Resolves names for display with one joined read instead of one query per row. */
    public synchronized List<Entry> entriesForDisplay() {
        List<Entry> result = new ArrayList<>();
        // Code and name come from the current catalog, and the known column is true when a catalog
        // row matched. The subquery picks the lowest catalog id for each barcode, matching
        // findArticle. The column order follows entry(cursor).
        try (Cursor cursor = helper.getWritableDatabase().rawQuery(
                "SELECT e.id,e.token,e.barcode,e.quantity,c.f0,c.f1,c.id IS NOT NULL,e.created_at "
                        + "FROM entries e LEFT JOIN catalog c ON c.id=(SELECT id FROM catalog "
                        + "WHERE f2=e.barcode ORDER BY id ASC LIMIT 1) ORDER BY e.id ASC",
                null)) {
            while (cursor.moveToNext()) result.add(entry(cursor));
        }
        return result;
    }

    public synchronized Entry addEntry(String token, String barcode, String quantity) {
        String canonicalToken = canonicalToken(token);
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            // The entry_tokens ledger keeps every token ever added. A repeated token returns the
            // live row, or the ledger copy if the entry was deleted since, so a retried request
            // never adds a row twice or revives a deleted one.
            Entry retained = entryByToken(database, "entry_tokens", canonicalToken);
            if (retained != null) {
                Entry current = entryByToken(database, "entries", canonicalToken);
                database.setTransactionSuccessful();
                return current != null ? current : retained;
            }
            // The catalog is read inside the transaction, so the stored code and name match the
            // catalog at insert time.
            Article article = findArticle(database, barcode);
            Entry value = new Entry(0, canonicalToken, barcode, quantity,
                    article == null ? null : article.getCode(),
                    article == null ? null : article.getName(),
                    article != null, System.currentTimeMillis());
            ContentValues current = entryValues(value);
            long id = database.insertOrThrow("entries", null, current);
            // The ledger row reuses the id that the entries table assigned, so both copies share
            // one id.
            current.put("id", id);
            database.insertOrThrow("entry_tokens", null, current);
            // Bumps the generation in the same transaction, so a rollback also undoes the bump.
            changed(database);
            database.setTransactionSuccessful();
            return new Entry(id, value.token, value.barcode, value.quantity, value.code,
                    value.name, value.known, value.createdAt);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * UUID.fromString accepts short groups, so the parsed value is converted back to text and
     * compared ignoring case. For example, "1-2-3-4-5" parses but comes back as
     * 00000001-0002-0003-0004-000000000005, so it is rejected. Upper-case input passes and is
     * returned in lower case.
     */
    private static String canonicalToken(String value) {
        Objects.requireNonNull(value, "token");
        String canonical = UUID.fromString(value).toString();
        if (!canonical.equalsIgnoreCase(value)) {
            throw new IllegalArgumentException("Token must be a UUID");
        }
        return canonical;
    }

    public synchronized void updateQuantity(long id, String quantity) {
        String canonical = Quantity.canonical(quantity);
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();
        try (Cursor cursor = database.query("entries", new String[]{"quantity", "revision"},
                "id=?", new String[]{Long.toString(id)}, null, null, null)) {
            // Writes only when the row exists and the canonical quantity differs. An unknown id or
            // an unchanged value writes nothing and leaves the generation alone.
            if (cursor.moveToFirst() && !canonical.equals(cursor.getString(0))) {
                ContentValues values = new ContentValues();
                values.put("quantity", canonical);
                // Raising the revision makes acknowledgeClear keep this entry if it was archived
                // before the edit.
                values.put("revision", cursor.getLong(1) + 1);
                database.update("entries", values, "id=?", new String[]{Long.toString(id)});
                changed(database);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public synchronized void deleteEntry(long id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            // The entry_tokens row is kept, so addEntry with the same token later returns the
            // ledger copy instead of adding the entry again.
            if (database.delete("entries", "id=?", new String[]{Long.toString(id)}) > 0) {
                changed(database);
            }
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    public synchronized List<ArchiveRecord> archives() {
        return archiveList("state='published'");
    }

    public synchronized List<ArchiveRecord> pendingArchives() {
        return archiveList("state='pending'");
    }

    /**
     * state is used as a literal SQL selection, not a bound argument. Only archives() and
     * pendingArchives() call this method, each with a fixed string. Results are sorted newest
     * first, with id breaking ties.
     */
    private List<ArchiveRecord> archiveList(String state) {
        List<ArchiveRecord> result = new ArrayList<>();
        try (Cursor cursor = helper.getWritableDatabase().query("archives", ARCHIVE_COLUMNS, state,
                null, null, null, "created_at DESC, id DESC")) {
            while (cursor.moveToNext()) {
                result.add(archiveRecord(cursor));
            }
        }
        return result;
    }

    public synchronized ArchiveRecord archive(String id) {
        return archive(helper.getWritableDatabase(), id);
    }

    /**
     * Returns null when no archive has this id.
     */
    private static ArchiveRecord archive(SQLiteDatabase database, String id) {
        try (Cursor cursor = database.query("archives", ARCHIVE_COLUMNS, "id=?",
                new String[]{id}, null, null, null)) {
            return cursor.moveToFirst() ? archiveRecord(cursor) : null;
        }
    }

    public synchronized ArchiveRecord prepareArchive(String name, List<Entry> snapshot) {
        return prepareArchive(name, snapshot, false);
    }

    public synchronized ArchiveRecord prepareArchive(String name, List<Entry> snapshot,
                                                     boolean automatic) {
        Objects.requireNonNull(name, "name");
        // The caller's list is copied before comparison, so later changes to it have no effect.
        List<Entry> drafts = new ArrayList<>(Objects.requireNonNull(snapshot, "snapshot"));
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            List<Entry> current = entries(database, "entries", null);
            if (current.isEmpty()) throw new IllegalStateException("There are no entries to archive");
            // The caller's snapshot must equal the current entries field by field, so the archive
            // holds exactly what the caller saw.
            if (!sameEntries(drafts, current)) {
                throw new IllegalStateException(
                        "Entries changed before the archive snapshot was prepared");
            }
            long generation = generation(database);
            // The hash includes the generation, so any entry change between two calls yields a new
            // hash even if the rows end up looking the same.
            String captured = snapshotHash(database, "entries", null, generation);
            try (Cursor cursor = database.query("archives", ARCHIVE_COLUMNS,
                    "snapshot_hash=?", new String[]{captured}, null, null, null)) {
                // An archive with the same snapshot hash is reused, so calling again without any
                // entry change returns the existing archive instead of creating a duplicate.
                if (cursor.moveToFirst()) {
                    ArchiveRecord record = archiveRecord(cursor);
                    // Renames only when the archive is unpublished, the name differs and
                    // publication has not started. The update is also limited to pending rows.
                    if (record.uri == null && !name.equals(record.name)
                            && !archiveDraft(record.id).finalizing) {
                        ContentValues values = new ContentValues();
                        values.put("name", name);
                        database.update("archives", values, "id=? AND state='pending'", new String[]{record.id});
                    }
                    // An automatic request sets auto_clear on a reused archive. Nothing here
                    // resets the flag to 0.
                    if (automatic) {
                        ContentValues values = new ContentValues();
                        values.put("auto_clear", 1);
                        database.update("archives", values, "id=?", new String[]{record.id});
                    }
                    database.setTransactionSuccessful();
                    return archive(database, record.id);
                }
            }
            String id = UUID.randomUUID().toString();
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("name", name);
            values.put("created_at", System.currentTimeMillis());
            values.put("entry_count", current.size());
            int unknown = 0;
            for (Entry entry : current) if (!entry.known) unknown++;
            values.put("unknown_count", unknown);
            // The digest covers the CSV bytes of the current entries. publishArchive later
            // compares it with the digest supplied for the written file.
            values.put("sha256", csvSha256(current));
            values.put("snapshot_hash", captured);
            values.put("generation", generation);
            values.put("auto_clear", automatic ? 1 : 0);
            database.insertOrThrow("archives", null, values);
            // Each row is copied with its original id and revision. entryValues leaves both out,
            // so they are added explicitly. acknowledgeClear and requireSnapshot rely on these
            // values.
            try (Cursor cursor = database.query("entries", ENTRY_COLUMNS, null, null, null,
                    null, "id ASC")) {
                while (cursor.moveToNext()) {
                    ContentValues draft = entryValues(entry(cursor));
                    draft.put("archive_id", id);
                    draft.put("id", cursor.getLong(0));
                    draft.put("revision", cursor.getLong(8));
                    database.insertOrThrow("archive_entries", null, draft);
                }
            }
            ArchiveRecord result = archive(database, id);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    public synchronized List<Entry> archiveEntries(String archiveId) {
        SQLiteDatabase database = helper.getWritableDatabase();
        // Checks the archive's ledger before returning its entries, so damaged snapshot rows fail
        // here instead of being used.
        requireSnapshot(database, archiveId);
        return entries(database, "archive_entries", archiveId);
    }

    public synchronized int acknowledgeClear(String archiveId) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            requireSnapshot(database, archiveId);
            // Only a published archive, one with a uri, may clear entries.
            if (archive(database, archiveId).uri == null) {
                throw new IllegalStateException("Pending archives cannot clear entries");
            }
            // Deletes only entries whose id, token, barcode, quantity and revision still match the
            // snapshot. For example, if the snapshot held ids 1 and 2, then id 2 was edited and id
            // 3 added, only id 1 is deleted and the method returns 1.
            int changed = database.delete("entries",
                    "EXISTS (SELECT 1 FROM archive_entries s WHERE s.archive_id=? "
                            + "AND s.id=entries.id AND s.token=entries.token "
                            + "AND s.barcode=entries.barcode "
                            + "AND s.quantity=entries.quantity AND s.revision=entries.revision)",
                    new String[]{archiveId});
            if (changed > 0) changed(database);
            ContentValues values = new ContentValues();
            values.put("cleared", 1);
            // The archive is marked cleared even when no row matched.
            database.update("archives", values, "id=?", new String[]{archiveId});
            database.setTransactionSuccessful();
            return changed;
        } finally {
            database.endTransaction();
        }
    }

    public synchronized boolean needsArchiveClear(String archiveId) {
        // True only when auto_clear is set and no clear has been recorded. An unknown id counts 0
        // and gives false.
        return DatabaseUtils.longForQuery(helper.getWritableDatabase(),
                "SELECT COUNT(*) FROM archives WHERE id=? AND auto_clear=1 AND cleared=0",
                new String[]{archiveId}) > 0;
    }

    /**
     * archiveDraft throws for an unknown id. Resetting finalizing and copy_uri makes publication
     * start over under the new name. updatePending throws if the archive was published in the
     * meantime.
     */
    public synchronized void retargetPendingArchive(String archiveId, String name) {
        if (archiveDraft(archiveId).record.uri != null) {
            throw new IllegalStateException("Published archives cannot be renamed");
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("finalizing", 0);
        values.putNull("copy_uri");
        updatePending(archiveId, values);
    }

    /**
     * Runs three checks: row count, the CSV digest, and the snapshot hash recomputed with the
     * stored generation. archive_entries keeps every column that snapshotHash reads from entries,
     * so an intact copy reproduces the hash taken in prepareArchive.
     */
    private static void requireSnapshot(SQLiteDatabase database, String archiveId) {
        ArchiveRecord record = archive(database, archiveId);
        if (record == null) throw new IllegalArgumentException("Archive has no saved snapshot");
        long generation = DatabaseUtils.longForQuery(database,
                "SELECT generation FROM archives WHERE id=?", new String[]{archiveId});
        List<Entry> snapshot = entries(database, "archive_entries", archiveId);
        if (snapshot.size() != record.entryCount
                || !record.sha256.equals(csvSha256(snapshot))
                || !record.snapshotHash.equals(
                        snapshotHash(database, "archive_entries", archiveId, generation))) {
            throw new IllegalStateException("Archive snapshot ledger is damaged");
        }
    }

    public synchronized void configureArchive(String id, String treeUri) {
        ArchiveDraft current = archiveDraft(id);
        // The folder can be set once. Repeating the same tree uri is accepted, while a different
        // one, including null, throws.
        if (current.treeUri != null && !current.treeUri.equals(treeUri)) {
            throw new IllegalStateException("A pending archive is bound to its original folder");
        }
        ContentValues values = new ContentValues();
        values.put("tree_uri", Objects.requireNonNull(treeUri, "treeUri"));
        updatePending(id, values);
    }

    public synchronized void recordArchivePart(String id, String partUri) {
        ContentValues values = new ContentValues();
        values.put("part_uri", partUri);
        updatePending(id, values);
    }

    /**
     * Records the archive name as an owned document and marks the archive as finalizing.
     */
    public synchronized void beginArchivePublication(String id, String name) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            ArchiveDraft current = archiveDraft(id);
            // configureArchive must have run first to bind the folder.
            if (current.treeUri == null) throw new IllegalStateException("Archive folder is missing");
            ContentValues claim = new ContentValues();
            claim.put("archive_id", id);
            claim.put("tree_uri", current.treeUri);
            claim.put("name", name);
            // With CONFLICT_IGNORE, a conflicting existing row is kept as it is, along with any
            // uri it holds.
            database.insertWithOnConflict("archive_documents", null, claim,
                    SQLiteDatabase.CONFLICT_IGNORE);
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("finalizing", 1);
            values.putNull("copy_uri");
            updatePending(id, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The document record and copy_uri are written in one transaction, so neither is kept without
     * the other.
     */
    public synchronized void recordArchiveCopy(String id, String copyUri) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            // The copy is recorded under the archive's current name. A non-pending archive rolls
            // this record back.
            recordOwnedArchiveDocument(id, archiveDraft(id).record.name, copyUri);
            ContentValues values = new ContentValues();
            values.put("copy_uri", copyUri);
            updatePending(id, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * CONFLICT_REPLACE makes a later write for a conflicting row overwrite the earlier one, uri
     * included. The row takes the archive's tree uri, which is null if configureArchive never ran.
     */
    public synchronized void recordOwnedArchiveDocument(String id, String name, String uri) {
        ArchiveDraft current = archiveDraft(id);
        ContentValues row = new ContentValues();
        row.put("archive_id", id);
        row.put("tree_uri", current.treeUri);
        row.put("name", name);
        row.put("uri", uri);
        helper.getWritableDatabase().insertWithOnConflict("archive_documents", null, row,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns rows for every archive, pending or published, in no set order.
     */
    public synchronized List<ArchiveDocument> ownedArchiveDocuments() {
        List<ArchiveDocument> documents = new ArrayList<>();
        try (Cursor cursor = helper.getWritableDatabase().query("archive_documents",
                new String[]{"tree_uri", "name", "uri"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                documents.add(new ArchiveDocument(
                        cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        return documents;
    }

    /**
     * Exactly one pending row must change. A missing or published archive throws. Inside a
     * caller's transaction, that exception also discards the caller's earlier writes.
     */
    private void updatePending(String id, ContentValues values) {
        if (helper.getWritableDatabase().update("archives", values,
                "id=? AND state='pending'", new String[]{id}) != 1) {
            throw new IllegalStateException("Archive is no longer pending");
        }
    }

    /**
     * Verifies the ledger first, then requires the supplied digest to equal the stored CSV digest.
     * Publishing again with the same uri returns the record unchanged, while a different uri
     * throws.
     */
    public synchronized ArchiveRecord publishArchive(String id, String uri, String sha256) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            requireSnapshot(database, id);
            ArchiveRecord record = archive(database, id);
            if (!record.sha256.equals(sha256)) {
                throw new IllegalArgumentException("Archive digest mismatch");
            }
            if (uri == null || uri.isEmpty()) {
                throw new IllegalArgumentException("Archive URI is missing");
            }
            if (record.uri != null) {
                if (!record.uri.equals(uri)) {
                    throw new IllegalStateException("Published archives are immutable");
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("uri", uri);
                values.put("state", "published");
                database.update("archives", values, "id=?", new String[]{id});
            }
            database.setTransactionSuccessful();
            return archive(database, id);
        } finally {
            database.endTransaction();
        }
    }

    public synchronized ArchiveDraft archiveDraft(String id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ArchiveRecord record = archive(database, id);
        if (record == null) throw new IllegalArgumentException("Unknown archive");
        try (Cursor cursor = database.query("archives",
                new String[]{"tree_uri", "part_uri", "copy_uri", "finalizing"},
                "id=?", new String[]{id}, null, null, null)) {
            // The result of moveToFirst is not checked, because archive(database, id) found the
            // row under the same lock a moment earlier.
            cursor.moveToFirst();
            return new ArchiveDraft(record, cursor.getString(0), cursor.getString(1),
                    cursor.getString(2), cursor.getInt(3) != 0);
        }
    }

    /**
     * With a null archiveId every row of the table is read. Otherwise only rows of that archive
     * are read, ordered by id. Revision is not selected when reading entry_tokens.
     */
    private static List<Entry> entries(SQLiteDatabase database, String table, String archiveId) {
        List<Entry> result = new ArrayList<>();
        try (Cursor cursor = database.query(table,
                table.equals("entry_tokens") ? Arrays.copyOf(ENTRY_COLUMNS, 8)
                        : ENTRY_COLUMNS,
                archiveId == null ? null : "archive_id=?",
                archiveId != null ? new String[]{archiveId} : null, null, null, "id ASC")) {
            while (cursor.moveToNext()) result.add(entry(cursor));
        }
        return result;
    }

    /**
     * Selects only the first eight columns, so entries and entry_tokens can both be read.
     */
    private static Entry entryByToken(SQLiteDatabase database, String table, String token) {
        try (Cursor cursor = database.query(table, Arrays.copyOf(ENTRY_COLUMNS, 8),
                "token=?", new String[]{token}, null, null, null)) {
            return cursor.moveToFirst() ? entry(cursor) : null;
        }
    }

    /**
     * Reads by position following ENTRY_COLUMNS. The flag is true for any nonzero integer, and
     * revision at index 8 is not read.
     */
    private static Entry entry(Cursor cursor) {
        return new Entry(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5),
                cursor.getInt(6) != 0, cursor.getLong(7));
    }

    /**
     * id and revision are left out. addEntry adds id for the ledger row, and prepareArchive adds
     * both.
     */
    private static ContentValues entryValues(Entry entry) {
        ContentValues values = new ContentValues();
        values.put("token", entry.token);
        values.put("barcode", entry.barcode);
        values.put("quantity", entry.quantity);
        values.put("code", entry.code);
        values.put("name", entry.name);
        values.put("known", entry.known ? 1 : 0);
        values.put("created_at", entry.createdAt);
        return values;
    }

    /**
     * Positions follow ARCHIVE_COLUMNS.
     */
    private static ArchiveRecord archiveRecord(Cursor cursor) {
        return new ArchiveRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                cursor.getLong(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6),
                cursor.getString(7));
    }

    /** Compares every persisted draft field that contributes to the archive. */
    private static boolean sameEntries(List<Entry> expected, List<Entry> actual) {
        // Entries are compared index by index, so both lists must share the id-ascending order
        // that entries() returns. Revision is not compared. A null element in the caller's list
        // throws.
        if (expected.size() != actual.size()) return false;
        for (int i = 0; i < expected.size(); i++) {
            Entry left = Objects.requireNonNull(expected.get(i), "entry");
            Entry right = actual.get(i);
            if (left.id != right.id || left.createdAt != right.createdAt
                    || left.known != right.known
                    || !left.token.equals(right.token)
                    || !left.barcode.equals(right.barcode)
                    || !left.quantity.equals(right.quantity)
                    || !Objects.equals(left.code, right.code)
                    || !Objects.equals(left.name, right.name)) {
                return false;
            }
        }
        return true;
    }

    private static long generation(SQLiteDatabase database) {
        // The metadata table is read at its single row with id 1.
        return DatabaseUtils.longForQuery(database, "SELECT generation FROM metadata WHERE id=1", null);
    }

    private static void changed(SQLiteDatabase database) {
        // Runs in the caller's transaction, so a rollback also undoes the increment.
        database.execSQL("UPDATE metadata SET generation=generation+1 WHERE id=1");
    }

    /** Streams records directly into SHA-256, avoiding a second byte-array copy. */
    private static String snapshotHash(SQLiteDatabase database, String table, String archiveId, long generation) {
        try {
            MessageDigest digest = digest();
            try (DataOutputStream output = new DataOutputStream(
                    new DigestOutputStream(DISCARD, digest))) {
                // The stream starts with format version 1 and the generation. Then, for each row:
                // id, five length-prefixed strings (token, barcode, quantity, code, name), known,
                // created_at and revision.
                output.writeInt(1);
                output.writeLong(generation);
                try (Cursor cursor = database.query(table, ENTRY_COLUMNS,
                        archiveId == null ? null : "archive_id=?",
                        archiveId != null ? new String[]{archiveId} : null, null, null, "id ASC")) {
                    while (cursor.moveToNext()) {
                        output.writeLong(cursor.getLong(0));
                        for (int i = 1; i <= 5; i++) writeString(output, cursor.getString(i));
                        output.writeBoolean(cursor.getInt(6) != 0);
                        output.writeLong(cursor.getLong(7));
                        output.writeLong(cursor.getLong(8));
                    }
                }
            }
            // Runs after the DataOutputStream is closed, so every buffered byte has reached the
            // digest.
            return hex(digest.digest());
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The length prefix keeps adjacent strings distinct, so "ab"+"c" and "a"+"bc" hash
     * differently. Null is written as -1, so it differs from an empty string, which is written as
     * 0.
     */
    private static void writeString(DataOutputStream output, String value) throws IOException {
        if (value == null) {
            output.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * Hashes exactly the bytes CsvExport.write produces for the list, without keeping them in
     * memory.
     */
    public static String csvSha256(List<Entry> entries) {
        MessageDigest digest = digest();
        try {
            CsvExport.write(entries, new DigestOutputStream(DISCARD, digest));
        } catch (IOException error) {
            // A digest stream cannot normally fail, so a failure is reported as an unchecked error.
            throw new IllegalStateException(error);
        }
        return hex(digest.digest());
    }

    /**
     * Every Java platform must provide SHA-256, so its absence is treated as an assertion failure,
     * not a checked error.
     */
    public static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException unavailable) { throw new AssertionError(unavailable); }
    }

    /**
     * Gives two lower-case characters per byte. For example, bytes 0x0a and 0xff give "0aff".
     */
    public static String hex(byte[] bytes) {
        char[] characters = new char[bytes.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            // The mask stops sign extension: byte -1 becomes 255, giving "ff", instead of a
            // negative index.
            int value = bytes[i] & 0xff;
            characters[i * 2] = digits[value >>> 4];
            characters[i * 2 + 1] = digits[value & 0x0f];
        }
        return new String(characters);
    }

    @Override
    public synchronized void close() {
        helper.close();
    }

    /**
     * Counts bytes passed through read() and read(byte[], int, int), and throws once the count
     * goes past MAX_CATALOG_BYTES.
     */
    private static final class BoundedCatalogInputStream extends FilterInputStream {
        private long read;

        BoundedCatalogInputStream(InputStream input) {
            super(Objects.requireNonNull(input, "input"));
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            // Exactly 64 MiB is allowed; the byte that brings the count to 67,108,865 throws.
            if (value != -1 && ++read > MAX_CATALOG_BYTES) {
                throw new IOException("Catalog exceeds 64 MiB");
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            // Each request is capped so at most one byte past the limit is read. For example,
            // after 67,108,860 bytes, a request for 8192 asks for only 5.
            int value = in.read(buffer, offset, (int) Math.min(length,
                    MAX_CATALOG_BYTES + 1 - read));
            if (value > 0 && (read += value) > MAX_CATALOG_BYTES) {
                throw new IOException("Catalog exceeds 64 MiB");
            }
            return value;
        }
    }
}
