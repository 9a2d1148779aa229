/*
 * Publishes snapshots of the repository's entries as CSV or TXT documents in a user-chosen folder
 * of the device's external-storage documents provider, and lists, verifies, opens and clears those
 * archives. Finishing asks Repository for a pending archive record, writes the snapshot to a
 * partial document and checks it by full SHA-256 readback. It then renames or copies the partial
 * to the final name, publishes the record, and acknowledges the clear of active entries. Progress
 * is recorded in Repository before each provider step, so reconcile can resume a pending snapshot
 * or retry a clear after a crash. One static lock serializes saving the folder, finishing,
 * reconciling, verifying, clearing and listing.
 */
package com.ak2.pikamber.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import com.ak2.pikamber.core.CsvExport;
import com.ak2.pikamber.core.Entry;
import com.ak2.pikamber.core.FileNames;
import com.ak2.pikamber.data.ArchiveRecord;
import com.ak2.pikamber.data.Repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ArchiveStorage {
    private static final String TAG = "PikamberArchives";
    /**
     * Authority every tree and document URI must carry; requireLocalTree and requireLocalDocument
     * reject any other provider.
     */
    public static final String LOCAL_AUTHORITY =
        "com.android.externalstorage.documents";
    /**
     * Column order matters: documents and documentOrNull read these by index, 0 for id through 4
     * for last-modified.
     */
    private static final String[] DOCUMENT_COLUMNS = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_FLAGS,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED
    };
    /**
     * Static, so every ArchiveStorage instance in the process shares it. Methods ending in Locked
     * assume the caller already holds it.
     */
    private static final Object ARCHIVE_LOCK = new Object();

    private final ContentResolver resolver;
    private final SharedPreferences preferences;
    private final Repository repository;

    /**
     * Uses the application context so the resolver and preferences do not keep the caller's
     * context alive; a null repository fails immediately.
     */
    public ArchiveStorage(Context context, Repository repository) {
        Context app = context.getApplicationContext();
        resolver = app.getContentResolver();
        preferences = app.getSharedPreferences("pikamber_archives", Context.MODE_PRIVATE);
        this.repository = Objects.requireNonNull(repository, "repository");
    }

    /**
     * Folder-picker request. The persistable and prefix grants let setTree keep access to the tree
     * and its child documents across restarts, and EXTRA_LOCAL_ONLY asks the picker for on-device
     * locations.
     */
    public static Intent treeIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
            .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    }

    /**
     * Validation runs before anything changes, so a non-local URI throws IllegalArgumentException
     * with no grant taken. The preference is written only after the grant call returns.
     */
    public void setTree(Uri tree) {
        requireLocalTree(tree);
        synchronized (ARCHIVE_LOCK) {
            resolver.takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Commit synchronously so a failed save is reported to the caller.
            if (!preferences.edit().putString("tree_uri", tree.toString()).commit()) {
                throw new IllegalStateException("Archive folder preference could not be saved");
            }
        }
    }

    /**
     * Returns null when no folder was saved. A stored value that is not a local tree URI throws
     * IllegalArgumentException instead of being returned.
     */
    public Uri getTree() {
        String value = preferences.getString("tree_uri", null);
        if (value == null) return null;
        Uri tree = Uri.parse(value);
        requireLocalTree(tree);
        return tree;
    }

    /**
     * Same flow as finishAndClear; the two differ only in the acknowledgeEmpty flag handed to
     * prepareArchive.
     */
    public ArchiveRecord finish(String fileName) throws IOException {
        return finish(fileName, false);
    }

    public ArchiveRecord finishAndClear(String fileName) throws IOException {
        return finish(fileName, true);
    }

    /**
     * Runs under the lock so a concurrent reconcile or listing never sees a half-written draft.
     * Provider permission loss surfaces as the IOException from permissionFailure.
     */
    private ArchiveRecord finish(String fileName, boolean acknowledgeEmpty)
        throws IOException {
        synchronized (ARCHIVE_LOCK) {
        try {
            Uri tree = getTree();
            if (tree == null) {
                throw new IOException("Choose a local archive folder first");
            }
            List<Entry> entries = repository.entries();
            // The requested display name is normalized by FileNames before it is compared with any
            // stored draft name.
            String requested = FileNames.generate(fileName);
            ArchiveRecord pending = repository.prepareArchive(
                requested, entries, acknowledgeEmpty);
            // A record that already has a URI was published earlier, so no new file is written.
            // Its content is re-verified, the leftover partial is removed and only the clear is
            // retried.
            if (pending.uri != null) {
                if (!verifyLocked(pending)) {
                    throw new IOException("The existing archive failed integrity verification");
                }
                cleanupPart(repository.archiveDraft(pending.id), Uri.parse(pending.uri));
                return completeClear(pending);
            }
            Repository.ArchiveDraft initial = repository.archiveDraft(pending.id);
            // The folder is bound to the draft once. A draft keeps the tree it started in even if
            // setTree later points elsewhere.
            if (initial.treeUri == null) {
                repository.configureArchive(pending.id, tree.toString());
            }
            // Cancel a requested display-name change that can be proven never
            // to have become a target, unless it already owns a CSV copy.
            if (initial.finalizing && initial.copyUri == null &&
                !requested.equals(initial.record.name)) {
                // Looks up the old target name in the draft's own tree. If no such document exists
                // or its content differs from the snapshot hash, the new name is adopted.
                Document currentTarget = find(
                    documents(Uri.parse(initial.treeUri)),
                    initial.record.name);
                if (currentTarget == null ||
                    !matches(currentTarget.uri, initial.record.sha256)) {
                    repository.retargetPendingArchive(pending.id, requested);
                }
            }
            return completePending(pending.id);
        } catch (SecurityException error) {
            throw permissionFailure(error);
        }
        }
    }

    /**
     * Public entry for recovery. It throws the first failure and attaches the rest as suppressed
     * exceptions.
     */
    public void reconcile() throws IOException {
        synchronized (ARCHIVE_LOCK) {
        try {
            reconcileLocked(true);
        } catch (SecurityException error) {
            throw permissionFailure(error);
        }
        }
    }

    /**
     * Two passes: first every pending snapshot is driven toward publication, then every published
     * archive gets its clear and partial cleanup retried. One failing archive does not stop the
     * others.
     */
    private void reconcileLocked(boolean throwOnFailure) throws IOException {
        IOException first = null;
        for (ArchiveRecord pending : repository.pendingArchives()) {
            try {
                Repository.ArchiveDraft draft =
                    repository.archiveDraft(pending.id);
                if (draft.treeUri == null) {
                    Uri tree = getTree();
                    // A pending snapshot with no folder on record waits until the user chooses
                    // one; it is skipped without counting as a failure.
                    if (tree == null) continue;
                    repository.configureArchive(pending.id, tree.toString());
                }
                completePending(pending.id);
            } catch (IOException | SecurityException | IllegalStateException error) {
                // Normalizes to IOException: SecurityException becomes the permission message, and
                // IllegalStateException is read as unrecoverable snapshot data.
                IOException failure = error instanceof IOException
                    ? (IOException) error
                    : error instanceof SecurityException
                        ? permissionFailure(error)
                        : new IOException(
                            "Pending archive snapshot could not be recovered", error);
                // Leave the pending snapshot replayable and continue recovering
                // other archive states.
                Log.w(TAG, "Pending archive retained for later recovery: " +
                    pending.id, failure);
                // Example: two failing pending archives yield one thrown IOException carrying the
                // second failure as suppressed.
                if (first == null) first = failure;
                else first.addSuppressed(failure);
            }
        }
        for (ArchiveRecord archive : repository.archives()) {
            try {
                completeClear(archive);
                cleanupPart(repository.archiveDraft(archive.id),
                    Uri.parse(archive.uri));
            } catch (IOException | SecurityException | IllegalStateException error) {
                IOException failure = new IOException(
                    "Archive cleanup remains pending; active entries are retained",
                    error);
                Log.w(TAG, "Archive cleanup remains pending: " +
                    archive.id, failure);
                if (first == null) first = failure;
                else first.addSuppressed(failure);
            }
        }
        // archives() passes false so the listing still appears while recovery keeps failing;
        // failures are then only logged.
        if (throwOnFailure && first != null) throw first;
    }

    /**
     * Resumable publication driven entirely by the draft state stored in Repository. Each branch
     * checks what a previous, possibly interrupted, attempt already achieved before doing provider
     * work again.
     */
    private ArchiveRecord completePending(String pendingId) throws IOException {
        Repository.ArchiveDraft draft = repository.archiveDraft(pendingId);
        // Already published: only the clear of active entries can remain.
        if (draft.record.uri != null) return completeClear(draft.record);
        Uri tree = Uri.parse(Objects.requireNonNull(draft.treeUri,
            "archive tree"));
        requireLocalTree(tree);
        List<Document> listing = documents(tree);
        // A target exists only once publication has begun. With no owned copy it is found by exact
        // name; otherwise it is the recorded copy document, and null if that document has
        // vanished.
        Document target = draft.finalizing
            ? draft.copyUri == null
                ? find(listing, draft.record.name)
                : documentOrNull(Uri.parse(draft.copyUri))
            : null;
        // A target already holding the exact snapshot bytes means an earlier attempt finished
        // writing, so it is published as is.
        if (target != null && matches(target.uri, draft.record.sha256)) {
            return publish(draft, target.uri);
        }
        // Only an owned copy reservation is kept. A same-named document without a recorded copy
        // URI failed the hash check above and is dropped here, so it is never overwritten.
        if (draft.copyUri != null && target != null) {
            // Retry the same owned copy reservation instead of creating another.
            if (!target.name.equals(draft.record.name)) {
                throw new IOException("Owned CSV name changed");
            }
        } else {
            target = null;
        }
        // Loads the stored snapshot entries before any provider write.
        List<Entry> snapshot = repository.archiveEntries(pendingId);
        // The partial is found by its recorded URI, or by its derived name when the URI was never
        // recorded.
        Document part = draft.partUri == null ? find(listing, draft.partName()) :
            documentOrNull(Uri.parse(draft.partUri));
        if (part == null) {
            // Created in the tree's root document. The returned name is checked because the
            // provider may pick a different one.
            Uri created = createDocument(parent(tree), "application/octet-stream",
                draft.partName());
            if (created == null) throw new IOException("The provider did not create the archive partial");
            part = document(created);
            if (!part.name.equals(draft.partName())) {
                throw new IOException("The provider changed the unique partial filename");
            }
        }
        // Refuses to write into any document not named exactly as this draft's partial.
        requireOwnPartial(draft, part);
        // The partial's URI is recorded before writing, so a crash mid-write leaves it
        // discoverable for reuse and cleanup.
        repository.recordArchivePart(pendingId, part.uri.toString());
        // Writes only when the partial does not already hold the snapshot. The second hash check
        // is the readback that proves the write landed.
        if (!matches(part.uri, draft.record.sha256)) {
            writeSnapshot(part.uri, snapshot);
        }
        if (!matches(part.uri, draft.record.sha256)) {
            throw new IOException("Archive partial readback failed");
        }

        // A non-null target here is the owned copy reservation from an earlier attempt, so the
        // verified partial is copied into it.
        if (target != null) {
            copy(part.uri, target.uri);
            if (!matches(target.uri, draft.record.sha256)) {
                throw new IOException("Final CSV readback failed");
            }
            return publish(repository.archiveDraft(pendingId), target.uri);
        }

        // Throws FileAlreadyExistsException if any name matches case-insensitively. The name is
        // recorded as finalizing before the rename, so a retry looks for it.
        String finalName = availableName(tree, draft.record.name);
        repository.beginArchivePublication(pendingId, finalName);
        draft = repository.archiveDraft(pendingId);
        Uri finalUri = null;
        // The full content readback decides whether the rename left the exact
        // snapshot at the final target.
        if ((part.flags & DocumentsContract.Document.FLAG_SUPPORTS_RENAME) != 0) {
            // Rename is attempted only when the provider flags the partial as renameable.
            try {
                finalUri = DocumentsContract.renameDocument(
                    resolver, part.uri, finalName);
            } catch (IOException | UnsupportedOperationException
                | IllegalStateException error) {
                Log.w(TAG, "Rename unavailable; checking publication before fallback", error);
            }
            // The folder is re-listed even after an exception, because a rename can take effect
            // although the call reported failure.
            Document renamed = find(documents(tree), finalName);
            if (renamed != null && matches(renamed.uri, draft.record.sha256)) {
                // Any partial left behind is removed by publish after readback.
                return publish(draft, renamed.uri);
            }
            // The rename succeeded but the content under the final name differs. The code stops
            // here rather than copying over that document.
            if (finalUri != null) {
                throw new IOException("Renamed archive failed final readback");
            }
        }

        // Copy fallback: the final name must still be free, and it is recorded again before the
        // reservation is created.
        String copyName = availableName(tree, draft.record.name);
        repository.beginArchivePublication(pendingId, copyName);
        draft = repository.archiveDraft(pendingId);
        Uri created = createDocument(parent(tree), mimeType(copyName),
            copyName);
        if (created == null) {
            throw new IOException("The provider did not reserve a final CSV");
        }
        Document createdTarget = document(created);
        // Some providers choose the display name themselves. Recording that
        // exact name as owned state lets a retry discover the reservation.
        if (!createdTarget.name.equals(copyName)) {
            // Records the provider-chosen name and URI as owned before failing, so reconcile and
            // listings treat that document as this app's.
            repository.recordOwnedArchiveDocument(pendingId,
                createdTarget.name, created.toString());
            throw new IOException(
                "Naziv datoteke nije sačuvan. " +
                    "Upišite drugi naziv za lokalnu arhivu.");
        }
        // Recording the copy URI before writing makes a retry take the owned-reservation branch
        // above instead of creating a second file.
        repository.recordArchiveCopy(pendingId, created.toString());
        copy(part.uri, created);
        if (!matches(created, draft.record.sha256)) {
            throw new IOException("Final CSV readback failed");
        }
        return publish(repository.archiveDraft(pendingId), created);
    }

    /**
     * Re-verifies the target, stores it as the published location with the snapshot hash, then
     * removes the partial and clears entries. A verification failure leaves the draft pending.
     */
    private ArchiveRecord publish(Repository.ArchiveDraft draft, Uri target)
        throws IOException {
        requireLocalDocument(target);
        if (!matches(target, draft.record.sha256)) {
            throw new IOException("Archive integrity verification failed");
        }
        ArchiveRecord archive = repository.publishArchive(draft.record.id,
            target.toString(), draft.record.sha256);
        // cleanupPart skips the published document itself, which matters when the rename turned
        // the partial into the final file.
        cleanupPart(repository.archiveDraft(archive.id), target);
        return completeClear(archive);
    }

    /**
     * Clears active entries only after the published file verifies; if verification fails they
     * stay and the call throws.
     */
    private ArchiveRecord completeClear(ArchiveRecord archive) throws IOException {
        // A crash after publication but before clearing retries here.
        if (repository.needsArchiveClear(archive.id)) {
            if (!verifyLocked(archive)) {
                throw new IOException("Archive verification failed; active entries were retained");
            }
            repository.acknowledgeClear(archive.id);
        }
        return archive;
    }

    /**
     * Public, locked wrapper that reports permission loss as IOException.
     */
    public boolean verify(ArchiveRecord archive) throws IOException {
        synchronized (ARCHIVE_LOCK) {
        try {
            return verifyLocked(archive);
        } catch (SecurityException error) {
            throw permissionFailure(error);
        }
        }
    }

    /**
     * Stored records must match the repository copy field by field and have loadable entries.
     * Records the repository does not know pass only as legacy ids without a snapshot hash. Then
     * the document must exist and its full content must hash to the recorded value.
     */
    private boolean verifyLocked(ArchiveRecord archive) throws IOException {
        if (archive == null || archive.uri == null || archive.sha256 == null) {
            return false;
        }
        ArchiveRecord stored = repository.archive(archive.id);
        if (stored != null) {
            // Any field change between caller and storage, or a stored record without a URI, fails
            // verification instead of trusting the caller's copy.
            if (!sameRecord(archive, stored) || stored.uri == null) {
                return false;
            }
            try {
                repository.archiveEntries(stored.id);
            } catch (IllegalStateException missingOrCorruptArchiveData) {
                return false;
            }
        } else if (archive.snapshotHash != null ||
            !archive.id.startsWith("legacy:")) {
            return false;
        }
        Uri uri = Uri.parse(archive.uri);
        requireLocalDocument(uri);
        if (documentOrNull(uri) == null) return false;
        // A legacy record must not point at a document this app owns.
        if (stored == null && isOwnedDocument(
            uri, repository.ownedArchiveDocuments())) return false;
        return matches(uri, archive.sha256);
    }

    /**
     * Only repository-backed archives with a snapshot hash can clear entries, so legacy listings
     * are always refused here. Returns whatever acknowledgeClear reports after a successful
     * verification.
     */
    public int clear(ArchiveRecord archive) throws IOException {
        synchronized (ARCHIVE_LOCK) {
        try {
            if (archive == null || archive.snapshotHash == null ||
                repository.archive(archive.id) == null) {
                throw new IOException(
                    "This archive has no saved snapshot and cannot clear entries");
            }
            if (!verifyLocked(archive)) {
                throw new IOException(
                    "Archive integrity verification failed; entries were retained");
            }
            return repository.acknowledgeClear(archive.id);
        } catch (SecurityException error) {
            throw permissionFailure(error);
        }
        }
    }

    /**
     * Not run under the lock. The caller owns and must close the returned stream.
     */
    public InputStream open(ArchiveRecord archive) throws IOException {
        if (archive == null || archive.uri == null) {
            throw new IOException("Archive has not been published");
        }
        Uri uri = Uri.parse(archive.uri);
        requireLocalDocument(uri);
        try {
            InputStream input = resolver.openInputStream(uri);
            if (input == null) throw new IOException("The provider did not open the archive");
            return input;
        } catch (SecurityException error) {
            throw permissionFailure(error);
        }
    }

    /**
     * Case-insensitive suffix check: "Report.TXT" gives text/plain; any other name, including one
     * without an extension, gives text/csv.
     */
    public static String mimeType(String fileName) {
        return fileName.toLowerCase(Locale.ROOT).endsWith(".txt")
            ? "text/plain" : "text/csv";
    }

    /**
     * Runs a non-throwing reconcile first. It then lists published TXT archives whose documents
     * still exist, plus unrecorded TXT files in the chosen folder as legacy entries.
     */
    public List<ArchiveRecord> archives() throws IOException {
        synchronized (ARCHIVE_LOCK) {
        try {
            reconcileLocked(false);
            Uri tree = getTree();
            List<Document> listing = tree == null
                ? new ArrayList<Document>() : documents(tree);
            // Child listings cached per tree string. The current tree is filled in up front so
            // publishedDocumentExists does not list it again.
            HashMap<String, Set<String>> localTxtKeys = new HashMap<>();
            if (tree != null) {
                HashSet<String> txtKeys = new HashSet<>();
                for (Document item : listing) {
                    if (isTxt(item)) txtKeys.add(documentKey(item.uri));
                }
                localTxtKeys.put(tree.toString(), txtKeys);
            }
            List<ArchiveRecord> result = new ArrayList<>();
            Set<String> publishedDocumentKeys = new HashSet<>();
            for (ArchiveRecord archive : repository.archives()) {
                Uri uri = Uri.parse(archive.uri);
                String key = documentKey(uri);
                // Every published key is collected, TXT or not, so the legacy pass below never
                // lists a published document twice.
                publishedDocumentKeys.add(key);
                // Only published TXT archives whose document still exists are listed.
                if (archive.name.toLowerCase(Locale.ROOT).endsWith(".txt") &&
                    publishedDocumentExists(uri, localTxtKeys)) {
                    result.add(archive);
                }
            }
            Set<String> ownedCsvNames = new HashSet<>();
            for (Repository.ArchiveDocument document : repository.ownedArchiveDocuments()) {
                if (document.uri != null) {
                    publishedDocumentKeys.add(documentKey(Uri.parse(document.uri)));
                }
                // Only owned documents in the currently chosen tree contribute names to exclude.
                if (tree != null && sameTree(tree, Uri.parse(document.treeUri))) {
                    ownedCsvNames.add(document.name.toLowerCase(Locale.ROOT));
                }
            }
            // Unrecorded TXT files in the chosen folder are listed as legacy archives.
            if (tree != null) for (Document item : listing) {
                // Each legacy candidate is read in full to compute its hash on every listing call.
                if (isTxt(item) && !ownedCsvNames.contains(item.name.toLowerCase(Locale.ROOT)) &&
                    !publishedDocumentKeys.contains(documentKey(item.uri))) {
                    result.add(new ArchiveRecord("legacy:" + documentKey(item.uri),
                        item.name, item.uri.toString(), item.modified, -1, -1,
                        sha256(item.uri), null));
                }
            }
            // Newest createdAt first; equal times are ordered by id so the order is deterministic.
            result.sort(Comparator.comparingLong((ArchiveRecord item) -> item.createdAt)
                .reversed().thenComparing(item -> item.id));
            return result;
        } catch (SecurityException error) {
            throw permissionFailure(error);
        }
        }
    }

    /**
     * Plain document URIs are queried directly. Tree-based ones are checked against the cached set
     * of TXT children of the tree root they belong to.
     */
    private boolean publishedDocumentExists(Uri uri,
        Map<String, Set<String>> localTxtKeys) throws IOException {
        requireLocalDocument(uri);
        if (!DocumentsContract.isTreeUri(uri)) {
            Document document = documentOrNull(uri);
            return document != null && isTxt(document);
        }
        Uri tree = DocumentsContract.buildTreeDocumentUri(
            uri.getAuthority(), DocumentsContract.getTreeDocumentId(uri));
        Set<String> keys = localTxtKeys.get(tree.toString());
        if (keys == null) {
            keys = new HashSet<>();
            for (Document document : documents(tree)) {
                if (isTxt(document)) keys.add(documentKey(document.uri));
            }
            localTxtKeys.put(tree.toString(), keys);
        }
        return keys.contains(documentKey(uri));
    }

    /**
     * Directories are excluded even when their name ends in .txt.
     */
    private static boolean isTxt(Document document) {
        return !DocumentsContract.Document.MIME_TYPE_DIR.equals(document.mime) &&
            document.name.toLowerCase(Locale.ROOT).endsWith(".txt");
    }

    /**
     * "rwt" truncates, so a longer earlier write cannot leave trailing bytes. sync pushes the data
     * to storage before the readback hash.
     */
    private void writeSnapshot(Uri target, List<Entry> snapshot) throws IOException {
        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(target, "rwt");
        if (descriptor == null) throw new IOException("The provider did not open the archive partial");
        try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
            CsvExport.write(snapshot, output);
            output.flush();
            descriptor.getFileDescriptor().sync();
        }
    }

    /**
     * SecurityException is rethrown unchanged so callers map it to the permission message. Other
     * runtime failures become IOException so they follow the retryable path.
     */
    private Uri createDocument(Uri parent, String mime, String name)
        throws IOException {
        try {
            return DocumentsContract.createDocument(resolver, parent, mime, name);
        } catch (SecurityException error) {
            // Permission loss is reported as such by the callers.
            throw error;
        } catch (RuntimeException error) {
            // Provider-internal failures are reported as IO errors.
            throw new IOException("The provider could not reserve the archive document",
                error);
        }
    }

    /**
     * Streams source into the target with truncation and a sync. Callers verify the target by hash
     * afterwards.
     */
    private void copy(Uri source, Uri target) throws IOException {
        try (InputStream input = resolver.openInputStream(source)) {
            if (input == null) throw new IOException("The provider did not open the verified partial");
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(target, "rwt");
            if (descriptor == null) throw new IOException("The provider did not open the reserved final CSV");
            try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (count > 0) output.write(buffer, 0, count);
                }
                output.flush();
                descriptor.getFileDescriptor().sync();
            }
        }
    }

    /**
     * Compares the expected hex digest with a fresh full read of the document.
     */
    private boolean matches(Uri document, String expectedHash) throws IOException {
        return expectedHash.equals(sha256(document));
    }

    /**
     * Hashes the document's entire content with the repository's digest and hex encoding, so
     * results compare with stored hashes.
     */
    private String sha256(Uri document) throws IOException {
        requireLocalDocument(document);
        MessageDigest digest = Repository.digest();
        try (InputStream input = resolver.openInputStream(document)) {
            if (input == null) throw new IOException("The provider did not open the archive for verification");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (count > 0) digest.update(buffer, 0, count);
            }
        }
        return Repository.hex(digest.digest());
    }

    /**
     * Case-insensitive: an existing "Log.txt" blocks "log.txt". Otherwise the name is returned
     * unchanged, never altered to make it unique.
     */
    private String availableName(Uri tree, String name) throws IOException {
        if (findIgnoringCase(documents(tree), name) != null) {
            throw new FileAlreadyExistsException("Datoteka „" + name +
                "” već postoji u lokalnoj arhivi. Upišite drugi naziv.");
        }
        return name;
    }

    /**
     * Lists only direct children of the tree's root document. A null last-modified column is
     * stored as 0.
     */
    private List<Document> documents(Uri tree) throws IOException {
        requireLocalTree(tree);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree));
        ArrayList<Document> result = new ArrayList<>();
        try (Cursor cursor = resolver.query(children, DOCUMENT_COLUMNS, null, null, null)) {
            if (cursor == null) throw new IOException("The archive folder could not be listed");
            while (cursor.moveToNext()) {
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(
                    tree, cursor.getString(0));
                result.add(new Document(uri, cursor.getString(1), cursor.getString(2),
                    cursor.getLong(3), cursor.isNull(4) ? 0 : cursor.getLong(4)));
            }
        }
        return result;
    }

    private Document document(Uri uri) throws IOException {
        Document document = documentOrNull(uri);
        if (document == null) throw new IOException("The archive document is missing");
        return document;
    }

    /**
     * Returns null when the provider yields no row for the document. A null cursor is treated as
     * an IO failure instead.
     */
    private Document documentOrNull(Uri uri) throws IOException {
        requireLocalDocument(uri);
        try (Cursor cursor = resolver.query(uri, DOCUMENT_COLUMNS, null, null, null)) {
            if (cursor == null) throw new IOException("The archive document could not be queried");
            if (!cursor.moveToFirst()) return null;
            return new Document(uri, cursor.getString(1), cursor.getString(2),
                cursor.getLong(3), cursor.isNull(4) ? 0 : cursor.getLong(4));
        }
    }

    /**
     * Removes the draft's partial unless it is the published document itself.
     */
    private void cleanupPart(Repository.ArchiveDraft draft, Uri published) {
        // Failures are only logged; cleanup is retried on a later reconcile.
        if (draft.treeUri == null) return;
        try {
            Document part = draft.partUri == null
                ? find(documents(Uri.parse(draft.treeUri)), draft.partName())
                : documentOrNull(Uri.parse(draft.partUri));
            // Comparing document keys keeps the published file safe even when it was reached
            // through a different URI form.
            if (part != null && !documentKey(part.uri).equals(
                documentKey(published))) {
                requireOwnPartial(draft, part);
                DocumentsContract.deleteDocument(resolver, part.uri);
            }
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "Archive partial cleanup can be retried", error);
        }
    }

    /**
     * Ownership is decided by the exact partial name plus the local provider check.
     */
    private static void requireOwnPartial(Repository.ArchiveDraft draft,
        Document part) throws IOException {
        if (!draft.partName().equals(part.name)) {
            throw new IOException("Refusing to modify an unowned partial");
        }
        requireLocalDocument(part.uri);
    }

    /**
     * The final call is made only for the check it performs on the tree's document id; its result
     * is discarded.
     */
    public static void requireLocalTree(Uri tree) {
        if (tree == null || !"content".equals(tree.getScheme())
            || !LOCAL_AUTHORITY.equals(tree.getAuthority())
            || !DocumentsContract.isTreeUri(tree)) {
            throw new IllegalArgumentException("Choose a local folder from the device external-storage provider");
        }
        DocumentsContract.getTreeDocumentId(tree);
    }

    /**
     * Same pattern as requireLocalTree: the document id is extracted only so a malformed URI
     * throws.
     */
    private static void requireLocalDocument(Uri document) {
        if (document == null || !"content".equals(document.getScheme())
            || !LOCAL_AUTHORITY.equals(document.getAuthority())) {
            throw new IllegalArgumentException("Archive documents must use the local external-storage provider");
        }
        DocumentsContract.getDocumentId(document);
    }

    /**
     * Root document of the tree, used as the parent for new partials and copies.
     */
    private static Uri parent(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree));
    }

    /**
     * Authority plus document id, so tree-based and plain URIs for the same document produce equal
     * keys.
     */
    private static String documentKey(Uri document) {
        return document.getAuthority() + "/" +
            DocumentsContract.getDocumentId(document);
    }

    private static boolean sameTree(Uri first, Uri second) {
        return Objects.equals(first.getAuthority(), second.getAuthority()) &&
            DocumentsContract.getTreeDocumentId(first).equals(
                DocumentsContract.getTreeDocumentId(second));
    }

    /**
     * Owned if the URI matches a recorded one, or if its id is the tree id joined to the recorded
     * name. Example: tree id "primary:Archive" and name "a.txt" give "primary:Archive/a.txt".
     */
    private static boolean isOwnedDocument(Uri document,
        List<Repository.ArchiveDocument> owned) {
        String key = documentKey(document);
        for (Repository.ArchiveDocument item : owned) {
            if (item.uri != null && key.equals(
                documentKey(Uri.parse(item.uri)))) return true;
            Uri tree = Uri.parse(item.treeUri);
            String prefix = DocumentsContract.getTreeDocumentId(tree);
            String childId = prefix + (prefix.endsWith("/") ? "" : "/") +
                item.name;
            if (Objects.equals(tree.getAuthority(), document.getAuthority()) &&
                DocumentsContract.getDocumentId(document).equals(childId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match; the first document with that name wins.
     */
    private static Document find(List<Document> documents, String name) {
        for (Document document : documents) if (name.equals(document.name)) return document;
        return null;
    }

    private static Document findIgnoringCase(List<Document> documents, String name) {
        for (Document document : documents) if (name.equalsIgnoreCase(document.name)) return document;
        return null;
    }

    /**
     * Field-by-field equality used to detect a caller's record that differs from storage.
     */
    private static boolean sameRecord(ArchiveRecord first, ArchiveRecord second) {
        return Objects.equals(first.id, second.id) &&
            Objects.equals(first.name, second.name) &&
            Objects.equals(first.uri, second.uri) &&
            first.createdAt == second.createdAt &&
            first.entryCount == second.entryCount &&
            first.unknownCount == second.unknownCount &&
            Objects.equals(first.sha256, second.sha256) &&
            Objects.equals(first.snapshotHash, second.snapshotHash);
    }

    /**
     * Single message for lost folder access, keeping the provider exception as the cause.
     */
    private static IOException permissionFailure(Exception cause) {
        return new IOException(
            "Archive folder permission is unavailable; choose the local folder again",
            cause);
    }

    /**
     * One row read from the provider with the five DOCUMENT_COLUMNS values; flags carries the
     * provider's capability bits, such as rename support.
     */
    private static final class Document {
        final Uri uri;
        final String name;
        final String mime;
        final long flags;
        final long modified;
        Document(Uri uri, String name, String mime, long flags, long modified) {
            this.uri = uri;
            this.name = name;
            this.mime = mime;
            this.flags = flags;
            this.modified = modified;
        }
    }
}
