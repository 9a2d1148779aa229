/*
 * Keeps private copies of downloaded catalog CSV files in app storage and publishes them into the
 * user's archive folder through the Storage Access Framework. receive writes a download to a .part
 * file, checks its name and size, hashes it with SHA-256, moves it to <id>.csv, registers the
 * record as pending with Repository, then calls publish. publish copies the file into the tree
 * under a hidden temporary name, verifies the hash, swaps it in for any same-named file through a
 * hidden backup rename, and saves the record with its destination URI; reconcile reruns publish
 * for pending records so an interrupted swap can finish. source and selection recognise a chosen
 * document by its saved URI and hash and prefer the verified private copy, and publicationLock
 * serializes publishing with selection.
 */
package com.ak2.pikamber.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.ak2.pikamber.core.CatalogSource;
import com.ak2.pikamber.data.CatalogRecord;
import com.ak2.pikamber.data.Repository;
import com.ak2.pikamber.transfer.CatalogFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/** Manages private local copies of catalog CSV files and their publication into the archive folder. */
public final class CatalogStorage {
    /**
     * Writes the catalog bytes to the given stream and returns the CatalogFile metadata that
     * receive checks against what was actually written.
     */
    public interface Downloader {
        CatalogFile download(OutputStream output) throws IOException;
    }

    /**
     * Pairs an open stream with the identity to report for it; close closes the stream, so callers
     * own it and should close it.
     */
    public static final class Selection implements AutoCloseable {
        /** Local private-copy stream when available, otherwise the user-selected stream. */
        public final InputStream input;
        public final CatalogSource source;
        private Selection(InputStream input, CatalogSource source) {
            this.input = input;
            this.source = source;
        }
        @Override public void close() throws IOException { input.close(); }
    }

    private final ContentResolver resolver;
    private final Repository repository;
    private final ArchiveStorage archive;
    /**
     * Private directory under the app's files holding finished <id>.csv copies and in-progress
     * <id>.part downloads.
     */
    private final File folder;
    /**
     * Held by receive's publication step, by reconcile and by selection, so a selection never runs
     * while documents are being renamed.
     */
    private final Object publicationLock = new Object();

    public CatalogStorage(Context context, Repository repository, ArchiveStorage archive) {
        resolver = context.getContentResolver();
        this.repository = repository;
        this.archive = archive;
        folder = new File(context.getFilesDir(), "catalog-copies");
    }

    public CatalogRecord receive(String name, Downloader downloader) throws IOException {
        // The tree is captured before downloading and stored in the record, so publish and
        // reconcile later target this tree even if the setting changes.
        Uri tree = archive.getTree();
        if (tree == null) throw new IOException("Najprije odaberite lokalnu mapu arhive.");
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Lokalnu mapu šifarnika nije moguće pripremiti.");

        // A random UUID names both private files; file() later rejects any id that is not in UUID
        // form.
        String id = UUID.randomUUID().toString();
        File part = new File(folder, id + ".part"), finalFile = file(id);
        boolean published = false;
        try {
            CatalogFile received;
            try (FileOutputStream output = new FileOutputStream(part)) {
                received = downloader.download(output);
                // The data is synced to disk before the length and hash are read back and the file
                // is moved.
                output.getFD().sync();
            }
            // Rejects a download whose reported name differs from the requested one, whose written
            // length differs from the reported size, or whose size is 0 or above
            // MAX_CATALOG_BYTES; e.g. a reported size of 1200 with 1100 bytes written fails.
            if (!name.equals(received.name) || part.length() != received.size
                    || received.size <= 0 || received.size > Repository.MAX_CATALOG_BYTES)
                throw new IOException("Preuzeti CSV nije potpun.");
            String hash; try (InputStream in = new FileInputStream(part)) { hash = hash(in); }
            // The atomic move means <id>.csv only ever exists complete.
            Files.move(part.toPath(), finalFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            if (received.modifiedAt > 0) finalFile.setLastModified(received.modifiedAt);
            CatalogRecord record = new CatalogRecord(id, new CatalogSource(name, received.createdAt,
                    received.modifiedAt), received.size, hash, null, tree.toString());
            // published is set before publish runs, so a failing publish keeps the private copy
            // for reconcile; only failures before the record is prepared delete it.
            synchronized (publicationLock) {
                repository.prepareCatalogFile(record);
                published = true;
                return publish(record);
            }
        } finally {
            // The .part file is always removed, whether the download succeeded or failed.
            Files.deleteIfExists(part.toPath());
            if (!published) Files.deleteIfExists(finalFile.toPath());
        }
    }

    public void reconcile() throws IOException {
        synchronized (publicationLock) {
            // The first record whose publication fails stops the loop and its exception
            // propagates.
            for (CatalogRecord record : repository.pendingCatalogFiles()) publish(record);
        }
    }

    private CatalogRecord publish(CatalogRecord record) throws IOException {
        Uri tree = Uri.parse(record.treeUri);
        // Both names depend only on the record id and begin with a dot, so a retry for the same
        // record finds the documents an earlier attempt left behind.
        String pending = ".pikamber-" + record.id + ".csv.part",
                backupName = ".pikamber-" + record.id + ".csv.bak";
        // find matches names ignoring case and throws when a folder holds the name.
        Uri destination = find(tree, record.source.name), part = find(tree, pending),
                backup = find(tree, backupName);
        // The copy and swap are skipped when the destination already has the exact name and the
        // record's hash, e.g. on a reconcile after a crash that followed the final rename.
        if (destination == null || !record.source.name.equals(name(destination))
                || !matches(destination, record)) {
            // A temporary document from an earlier attempt is reused; otherwise the private copy
            // must still exist to fill a new one.
            if (part == null) {
                if (!file(record.id).isFile()) throw new IOException("Preuzeta kopija šifarnika nedostaje.");
                // The provider may alter the requested name, so the created document's name is
                // checked.
                part = DocumentsContract.createDocument(resolver, parent(tree),
                        "application/octet-stream", pending);
                if (part == null || !pending.equals(name(part)))
                    throw new IOException("Privremeni CSV nije moguće stvoriti.");
            }
            // The temporary document is rewritten only when its content does not already hash to
            // the record; mode "rwt" truncates it so no older, longer content remains.
            if (!matches(part, record)) {
                try (InputStream in = new FileInputStream(file(record.id));
                     ParcelFileDescriptor descriptor = resolver.openFileDescriptor(part, "rwt")) {
                    if (descriptor == null) throw new IOException("Privremeni CSV nije moguće otvoriti.");
                    try (FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor())) {
                        copy(in, output); output.flush(); output.getFD().sync();
                    }
                }
            }
            // Hashing again confirms the bytes that actually went through the provider.
            if (!matches(part, record))
                throw new IOException("Provjera preuzetog CSV-a nije uspjela. Prethodna datoteka ostaje sačuvana.");
            // An existing file with different content is first renamed to the backup; a backup
            // left by an earlier attempt stops the swap instead of being overwritten.
            if (destination != null) {
                if (backup != null) throw new IOException(
                        "Postoji nedovršena zamjena šifarnika. Ponovno pokrenite aplikaciju.");
                backup = DocumentsContract.renameDocument(resolver, destination, backupName);
                if (backup == null || !backupName.equals(name(backup)))
                    throw new IOException("Prethodni CSV nije moguće zaštititi prije zamjene.");
            }
            // If this rename fails, the previous file remains under the backup name.
            destination = DocumentsContract.renameDocument(resolver, part, record.source.name);
            if (destination == null || !record.source.name.equals(name(destination)))
                throw new IOException("CSV nije moguće dovršiti; prethodna kopija je sačuvana.");
        }
        // The final hash check runs both after a swap and when the swap was skipped.
        if (!matches(destination, record)) throw new IOException("Dovršeni CSV nije prošao provjeru.");
        CatalogRecord saved = new CatalogRecord(record.id, record.source, record.size,
                record.sha256, destination.toString(), record.treeUri);
        // The previous record is read before saving, so its private copy can be removed afterwards
        // when it belongs to a different id.
        CatalogRecord previous = repository.catalogFileByName(record.source.name);
        repository.saveCatalogFile(saved);
        // Deleting the backup and the old private copy is best effort, because the new record has
        // already been saved.
        if (backup != null) try { DocumentsContract.deleteDocument(resolver, backup); }
        catch (Exception ignored) { }
        if (previous != null && !previous.id.equals(saved.id))
            try { Files.deleteIfExists(file(previous.id).toPath()); } catch (IOException ignored) { }
        return saved;
    }

    /** Returns a verified identity for the selected source, or current provider identity. */
    public CatalogSource source(Uri uri) throws IOException {
        // metadata also checks the CSV name; the saved identity is used only when the names agree
        // and the live document's content hashes to the saved value, otherwise the provider
        // identity is returned.
        CatalogSource provider = CatalogDocuments.metadata(resolver, uri);
        CatalogRecord saved = repository.catalogFileByUri(uri.toString());
        if (saved != null && saved.source.name.equals(provider.name) && matches(uri, saved))
            return saved.source;
        return provider;
    }

    /** Opens the private copy when the selected document matches its record; otherwise the live source. */
    public InputStream open(Uri uri) throws IOException { return selection(uri).input; }

    /**
     * Has three outcomes: the verified private copy with the saved identity, the live document
     * with the saved identity when the private copy is gone, or the live document with the
     * provider identity.
     */
    public Selection selection(Uri uri) throws IOException {
        synchronized (publicationLock) {
            CatalogSource provider = CatalogDocuments.metadata(resolver, uri);
            CatalogRecord saved = repository.catalogFileByUri(uri.toString());
            if (saved != null && saved.source.name.equals(provider.name) && matches(uri, saved)) {
                if (file(saved.id).isFile()) {
                    try (InputStream in = new FileInputStream(file(saved.id))) {
                        // The private copy is rehashed against the record before use, and a
                        // mismatch throws rather than falling back to the live document.
                        if (!saved.sha256.equals(hash(in)))
                            throw new IOException("Lokalan šifarnik je oštećen.");
                    }
                    // A second stream is opened because hashing used up the first.
                    return new Selection(new FileInputStream(file(saved.id)), saved.source);
                }
                InputStream input = resolver.openInputStream(uri);
                if (input == null) throw new IOException("CSV nije moguće otvoriti.");
                return new Selection(input, saved.source);
            }
            InputStream input = resolver.openInputStream(uri);
            if (input == null) throw new IOException("CSV nije moguće otvoriti.");
            return new Selection(input, provider);
        }
    }

    /**
     * Reads the whole document; a null stream counts as no match, and content over the size limit
     * throws from hash.
     */
    private boolean matches(Uri uri, CatalogRecord record) throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            return input != null && record.sha256.equals(hash(input));
        }
    }

    private String name(Uri uri) throws IOException {
        try (Cursor cursor = resolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) throw new IOException("Datoteka nije dostupna.");
            // The display name can be null, which fails the equals checks in publish.
            return cursor.getString(0);
        }
    }

    /**
     * Searches only the direct children of the tree's root document and returns the first match
     * that ignores case.
     */
    private Uri find(Uri tree, String name) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree));
        try (Cursor cursor = resolver.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (cursor == null) throw new IOException("Mapa arhive nije dostupna.");
            while (cursor.moveToNext()) if (name.equalsIgnoreCase(cursor.getString(1))) {
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)))
                    throw new IOException("Naziv CSV datoteke zauzet je podmapom.");
                return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
            }
        }
        return null;
    }

    /**
     * The root document of the tree, used as the parent when the temporary document is created.
     */
    private static Uri parent(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
    }

    private File file(String id) {
        // Round-tripping through UUID.fromString rejects ids that are not canonical UUIDs, so the
        // file name cannot leave folder.
        if (!UUID.fromString(id).toString().equalsIgnoreCase(id))
            throw new IllegalArgumentException("Invalid catalog identity");
        return new File(folder, id + ".csv");
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        // Interruption and the size cap are checked for each 8192-byte chunk before it is written.
        byte[] buffer = new byte[8192]; int read; long total = 0;
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Prijenos je prekinut.");
            total += read;
            if (total > Repository.MAX_CATALOG_BYTES) throw new IOException("CSV je prevelik.");
            output.write(buffer, 0, read);
        }
    }

    private static String hash(InputStream input) throws IOException {
        // The SHA-256 algorithm is expected to be present, so its absence is raised as
        // IllegalStateException.
        MessageDigest digest; try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        byte[] buffer = new byte[8192]; int read; long total = 0;
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Provjera je prekinuta.");
            total += read;
            if (total > Repository.MAX_CATALOG_BYTES) throw new IOException("CSV je prevelik.");
            digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving a 64-character string that is
        // compared with the stored sha256.
        for (byte value : digest.digest()) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }
}
