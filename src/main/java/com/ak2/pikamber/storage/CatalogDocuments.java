/*
 * Wraps Storage Access Framework calls for choosing, remembering and browsing a catalog folder.
 * picker and folderPicker build the intents that start a selection. saveTree makes the granted
 * read access persistent and stores the tree URI in private preferences, and savedTree reads that
 * URI back. list queries one folder document and its children through a ContentResolver, keeps
 * subfolders and .csv files, and sorts them with folders first; listArchive and requireArchiveCsv
 * build on it for the top level of the archive folder. requireCsv and metadata check a single
 * document's display name and read its name and modification time into a CatalogSource, and
 * provider SecurityExceptions are rethrown as IOException with user-facing messages.
 */
package com.ak2.pikamber.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import com.ak2.pikamber.CatalogPickerActivity;
import com.ak2.pikamber.core.CatalogSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Catalog Storage Access Framework folder browser and identity selector. */
public final class CatalogDocuments {
    /**
     * One listing entry: the provider's document id and display name, a document URI built under
     * the tree, whether the entry is a folder, and a CatalogSource holding the name, 0 and the
     * last-modified time; withSource returns a copy with only the source replaced.
     */
    public static final class Item {
        public final String id, name; public final Uri uri; public final boolean directory;
        public final CatalogSource source;
        private Item(String id, String name, Uri uri, boolean directory, CatalogSource source) {
            this.id=id; this.name=name; this.uri=uri; this.directory=directory; this.source=source;
        }
        public Item withSource(CatalogSource value){return new Item(id,name,uri,directory,value);}
    }

    public static final class Directory {
        public final String name; public final List<Item> items;
        private Directory(String name, List<Item> items) {
            // The list is copied before it is wrapped, so later changes to the caller's list do
            // not show through items.
            this.name=name; this.items=Collections.unmodifiableList(new ArrayList<>(items));
        }
    }

    private CatalogDocuments() { }

    /** Opens the catalog picker. */
    public static Intent picker(Context context) {
        return new Intent(context, CatalogPickerActivity.class);
    }

    /** Opens Android's folder selector with persistable read access. */
    public static Intent folderPicker(Uri current) {
        // When no current URI is given, the selector opens at a fixed storage location; the flags
        // request read access that covers documents below the tree and can be made persistent,
        // which saveTree depends on.
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                .putExtra(DocumentsContract.EXTRA_INITIAL_URI, current == null
                        ? Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments")
                        : current)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    }

    /** The last catalog folder the user explicitly selected. */
    public static Uri savedTree(Context context) {
        // Returns null until saveTree has stored a URI under the same preference file and key.
        String uri = context.getSharedPreferences("pikamber_catalog_folder",
                Context.MODE_PRIVATE).getString("tree_uri", null);
        return uri == null ? null : Uri.parse(uri);
    }

    /** Takes persistent tree read access and stores the tree URI. */
    public static void saveTree(Context context, Uri uri, int flags)
            throws IOException {
        requireTree(uri);
        // The flags come from the picker result; without the read grant there is nothing for
        // takePersistableUriPermission to keep.
        if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            throw new IOException("Čitanje odabrane mape nije dopušteno.");
        }
        // Persisting the grant keeps the tree readable after the app restarts; a refusal is
        // reported as IOException so the user is asked to pick again.
        try { context.getContentResolver().takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (SecurityException e) {
            throw new IOException("Pristup mapi nije moguće zapamtiti. Ponovno odaberite mapu.", e);
        }
        // commit writes synchronously and returns false on failure, so a URI that was not stored
        // is reported instead of being lost silently.
        if (!context.getSharedPreferences("pikamber_catalog_folder",
                Context.MODE_PRIVATE).edit().putString("tree_uri", uri.toString()).commit()) {
            throw new IOException("Odabranu mapu nije moguće spremiti.");
        }
    }

    /** Lists only folders and CSV files below one selected document. */
    public static Directory list(ContentResolver resolver, Uri tree, String documentId)
            throws IOException {
        requireTree(tree);
        // The column order is fixed because the cursors below read by position: 0 is the id, 1 the
        // name and 2 the MIME type.
        String[] projection = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED };
        try {
            String directoryName;
            try (Cursor self = resolver.query(
                    DocumentsContract.buildDocumentUriUsingTree(tree, documentId), projection, null, null, null)) {
                // The requested document must exist and be a directory, so a file id or a vanished
                // folder fails before any children are queried.
                if (self == null || !self.moveToFirst() || !DocumentsContract.Document.MIME_TYPE_DIR.equals(self.getString(2)))
                    throw new IOException("Odabrana mapa nije dostupna. Ponovno odaberite mapu.");
                directoryName = self.getString(1);
                if (directoryName == null) throw new IOException("Naziv mape nije dostupan.");
            }
            List<Item> items = new ArrayList<>();
            try (Cursor cursor = resolver.query(
                    DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId), projection, null, null, null)) {
                if (cursor == null) throw new IOException("Popis mape nije moguće učitati.");
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0), name = cursor.getString(1);
                    boolean directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2));
                    // Rows without an id or name are skipped; files are kept only when the name
                    // ends in .csv ignoring case, so "Cjenik.CSV" stays and "notes.txt" is
                    // dropped.
                    if (id == null || name == null) continue;
                    if (!directory && !name.toLowerCase(Locale.ROOT).endsWith(".csv")) continue;
                    int modified = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                    // A missing column or a null value becomes 0 for the last-modified time.
                    long modifiedAt = modified < 0 || cursor.isNull(modified) ? 0 : cursor.getLong(modified);
                    Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, id);
                    items.add(new Item(id, name, uri, directory, new CatalogSource(name, 0, modifiedAt)));
                }
            }
            // Because false sorts before true, negating directory puts folders first; then names
            // compare in lower case, and the id breaks ties, e.g. "A.csv" with id "7" and "a.csv"
            // with id "3" order as a.csv then A.csv.
            items.sort(Comparator.comparing((Item item) -> !item.directory)
                    .thenComparing(item -> item.name.toLowerCase(Locale.ROOT))
                    .thenComparing(item -> item.id));
            return new Directory(directoryName, items);
        } catch (SecurityException e) {
            throw new IOException("Pristup mapi nije dopušten. Ponovno odaberite mapu.", e);
        }
    }

    /**
     * Accepts only content-scheme tree URIs; saveTree and list call it before touching the
     * provider.
     */
    private static void requireTree(Uri tree) throws IOException {
        if (tree == null || !"content".equals(tree.getScheme()) || !DocumentsContract.isTreeUri(tree))
            throw new IOException("Odaberite mapu s CSV šifarnikom.");
    }

    /** Lists only CSV files directly inside the archive folder. */
    public static Directory listArchive(ContentResolver resolver, Uri tree) throws IOException {
        // A null tree means no archive folder has been chosen in settings.
        if (tree == null) throw new IOException("Odaberite mapu arhive u Postavkama.");
        // Lists the tree's root document, then drops subfolders so only CSV files at the top level
        // remain.
        Directory current = list(resolver, tree, DocumentsContract.getTreeDocumentId(tree));
        List<Item> files = new ArrayList<>();
        for (Item item : current.items) if (!item.directory) files.add(item);
        return new Directory(current.name, files);
    }

    /** Checks that a selection is one of the CSV files currently in the archive folder. */
    public static void requireArchiveCsv(ContentResolver resolver, Uri tree, Uri selected)
            throws IOException {
        // The selection is compared against URIs rebuilt from a fresh listing, so it passes only
        // while it is still a direct CSV child of the current archive tree.
        for (Item item : listArchive(resolver, tree).items)
            if (item.uri.equals(selected)) return;
        throw new IOException("Odaberite CSV šifarnik iz trenutačne mape arhive.");
    }

    /** Checks that the URI is a content URI whose display name ends in .csv. */
    public static void requireCsv(ContentResolver resolver, Uri uri) throws IOException {
        if (uri == null || !"content".equals(uri.getScheme()))
            throw new IOException("Odaberite CSV datoteku šifarnika.");
        try (Cursor cursor = resolver.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst())
                throw new IOException("Naziv odabrane datoteke nije moguće provjeriti. Ponovno odaberite CSV šifarnik.");
            // A provider that omits the display-name column is treated the same as one with no
            // name.
            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String name = index < 0 ? null : cursor.getString(index);
            if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".csv"))
                throw new IOException("Šifarnik mora biti datoteka s nastavkom .csv.");
        } catch (SecurityException e) {
            throw new IOException("Pristup CSV datoteci nije dopušten. Ponovno odaberite šifarnik.", e);
        }
    }

    /** Resolves live source metadata without copying the CSV body. */
    public static CatalogSource metadata(ContentResolver resolver, Uri uri) throws IOException {
        // requireCsv runs first, so the name read below already ends in .csv; the creation time is
        // set to 0 because it is not queried.
        requireCsv(resolver, uri);
        try (Cursor cursor = resolver.query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) throw new IOException("CSV nije dostupan.");
            int index = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
            long modified = index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
            return new CatalogSource(cursor.getString(cursor.getColumnIndexOrThrow(
                    OpenableColumns.DISPLAY_NAME)), 0, modified);
        }
    }
}
