package com.ak2.pikamber.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ak2.pikamber.core.Article;

/** The schema that Repository reads and writes. */
public final class PikamberDatabase extends SQLiteOpenHelper {
    private static final String ENTRY_FIELDS = "token TEXT NOT NULL, barcode TEXT NOT NULL, "
            + "quantity TEXT NOT NULL, code TEXT, name TEXT, known INTEGER NOT NULL, "
            + "created_at INTEGER NOT NULL";
    private static final String SOURCE_FIELDS = "name TEXT NOT NULL, created_at INTEGER NOT NULL, "
            + "modified_at INTEGER NOT NULL";
    private static final String FILE_FIELDS = "id TEXT PRIMARY KEY, " + SOURCE_FIELDS
            + ", byte_size INTEGER NOT NULL, sha256 TEXT NOT NULL, tree_uri TEXT NOT NULL";

    public PikamberDatabase(Context context) {
        super(context, "pikamber.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        StringBuilder catalog = new StringBuilder("CREATE TABLE catalog (id INTEGER PRIMARY KEY");
        for (int i = 0; i < Article.FIELD_COUNT; i++)
            catalog.append(", f").append(i).append(" TEXT NOT NULL");
        database.execSQL(catalog.append(")").toString());
        database.execSQL("CREATE INDEX catalog_barcode ON catalog (f2, id)");
        database.execSQL("CREATE TABLE catalog_source (id INTEGER PRIMARY KEY, " + SOURCE_FIELDS + ")");
        database.execSQL("CREATE TABLE catalog_files (" + FILE_FIELDS
                + ", name_key TEXT NOT NULL, uri TEXT NOT NULL)");
        database.execSQL("CREATE TABLE catalog_publications (" + FILE_FIELDS + ")");
        // AUTOINCREMENT never reuses an id, so a retained entry_tokens row and an archive
        // snapshot row never meet a newer entry under the same id.
        database.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ENTRY_FIELDS + ", revision INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE TABLE entry_tokens (id INTEGER PRIMARY KEY, " + ENTRY_FIELDS + ")");
        database.execSQL("CREATE TABLE archives (id TEXT PRIMARY KEY, name TEXT NOT NULL, uri TEXT, "
                + "created_at INTEGER NOT NULL, entry_count INTEGER NOT NULL, "
                + "unknown_count INTEGER NOT NULL, sha256 TEXT NOT NULL, "
                + "snapshot_hash TEXT NOT NULL, generation INTEGER NOT NULL, "
                + "state TEXT NOT NULL DEFAULT 'pending', cleared INTEGER NOT NULL DEFAULT 0, "
                + "auto_clear INTEGER NOT NULL DEFAULT 0, finalizing INTEGER NOT NULL DEFAULT 0, "
                + "tree_uri TEXT, part_uri TEXT, copy_uri TEXT)");
        database.execSQL("CREATE TABLE archive_entries (archive_id TEXT NOT NULL, id INTEGER NOT NULL, "
                + ENTRY_FIELDS + ", revision INTEGER NOT NULL, PRIMARY KEY (archive_id, id))");
        // One row per name that an archive claims in a folder: a repeated claim is ignored, and
        // the row that records the document's uri replaces the claim.
        database.execSQL("CREATE TABLE archive_documents (archive_id TEXT NOT NULL, "
                + "tree_uri TEXT NOT NULL, name TEXT NOT NULL, uri TEXT, "
                + "PRIMARY KEY (archive_id, tree_uri, name))");
        database.execSQL("CREATE TABLE metadata (id INTEGER PRIMARY KEY, generation INTEGER NOT NULL)");
        database.execSQL("INSERT INTO metadata (id, generation) VALUES (1, 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
