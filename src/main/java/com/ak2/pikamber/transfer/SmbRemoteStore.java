/*
 * Implements RemoteStore over one folder of an SMB disk share and can also list and download CSV
 * catalogs from it. The constructor opens the folder as a directory handle that is held until
 * close. Temporary files created through createNew are tracked in owned, and later calls look them
 * up through requireOwned, which refuses files that are already published or whose rename outcome
 * is unknown. close deletes each tracked file that was never published and whose rename is not
 * uncertain, then releases every handle.
 */
package com.ak2.pikamber.transfer;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class SmbRemoteStore implements RemoteStore, AutoCloseable {
    private final DiskShare share;
    private final String folder;
    private final Directory directory;
    /**
     * Holds the temporary files created by this store, keyed by the name passed to createNew;
     * entries leave only through delete or close.
     */
    private final Map<String, OwnedFile> owned = new HashMap<>();

    SmbRemoteStore(final DiskShare share, final String folder) {
        this.share = share;
        this.folder = folder;
        // The FILE_OPEN disposition requires the directory to exist already; it is never created
        // here.
        this.directory = share.openDirectory(
                folder,
                EnumSet.of(AccessMask.FILE_READ_ATTRIBUTES),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY),
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                SMB2CreateDisposition.FILE_OPEN,
                EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE));
    }

    /**
     * Returns the names only, in the same sorted order as listCatalogs.
     */
    List<String> listCsv() throws IOException {
        final List<String> names = new ArrayList<>();
        for (final CatalogFile file : listCatalogs()) {
            names.add(file.name);
        }
        return names;
    }

    List<CatalogFile> listCatalogs() throws IOException {
        final List<CatalogFile> names = new ArrayList<>();
        for (final FileIdBothDirectoryInformation entry : share.list(folder)) {
            TransferPublisher.checkInterrupted();
            final boolean directory = (entry.getFileAttributes()
                    & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
            // Directories and non-CSV names are filtered here, before CatalogFile's constructor
            // would reject them.
            if (CatalogDownload.isCsv(entry.getFileName(), directory)) {
                names.add(new CatalogFile(entry.getFileName(),
                        timestamp(entry.getCreationTime()),
                        timestamp(entry.getLastWriteTime()),
                        entry.getEndOfFile()));
            }
        }
        // Sorts without regard to case, then breaks ties by exact case so the order is fixed:
        // "A.csv" comes before "a.csv".
        names.sort(Comparator.comparing((CatalogFile file) -> file.name,
                String.CASE_INSENSITIVE_ORDER).thenComparing(file -> file.name));
        return names;
    }

    void downloadCsv(final String filename, final OutputStream output, final long maximum)
            throws IOException {
        downloadCatalog(filename, output, maximum);
    }

    CatalogFile downloadCatalog(final String filename, final OutputStream output, final long maximum)
            throws IOException {
        // The name is validated before any network call, so separators or reserved names never
        // reach openFile.
        if (!CatalogDownload.isCsv(filename, false)) {
            throw new IOException("Select a CSV filename in the configured folder");
        }
        // Because only read sharing is granted, other clients may read the file but cannot open it
        // for writing while this handle is held.
        try (File file = share.openFile(
                path(filename),
                EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_READ_ATTRIBUTES),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                SMB2CreateDisposition.FILE_OPEN,
                EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
                InputStream input = file.getInputStream()) {
            // Size and timestamps are captured before the copy and compared after it, while copy
            // enforces the exact byte count against this size.
            final long size = file.getFileInformation(FileStandardInformation.class).getEndOfFile();
            final FileBasicInformation before = file.getFileInformation(FileBasicInformation.class);
            CatalogDownload.copy(input, output, size, maximum);
            // Detect modification during the copy by comparing size and timestamps.
            final long afterSize = file.getFileInformation(FileStandardInformation.class).getEndOfFile();
            if (afterSize != size) throw new IOException("CSV changed while downloading");
            final FileBasicInformation after = file.getFileInformation(FileBasicInformation.class);
            // Objects.equals lets two null times compare as equal.
            if (!Objects.equals(before.getCreationTime(), after.getCreationTime())
                    || !Objects.equals(before.getLastWriteTime(), after.getLastWriteTime())) {
                throw new IOException("CSV timestamps changed while downloading");
            }
            // Reports the values read before the copy, which the checks above showed were
            // unchanged.
            return new CatalogFile(filename,
                    timestamp(before.getCreationTime()),
                    timestamp(before.getLastWriteTime()),
                    size);
        }
    }

    /**
     * A null time becomes 0, and times before the epoch are clamped to 0.
     */
    private static long timestamp(final FileTime value) {
        return value == null ? 0 : Math.max(0, value.toEpochMillis());
    }

    @Override
    public OutputStream createNew(final String name) throws IOException {
        // Only a single-component check is applied here, not finalName, so a name with the
        // reserved temporary prefix is allowed.
        RemotePaths.component(name, "temporary filename");
        // This check comes before opening, so a repeated name cannot replace a tracked handle in
        // the map.
        if (owned.containsKey(name)) throw new IOException("Temporary file already belongs to this transfer");
        // FILE_CREATE fails if the file already exists, and granting no share access keeps other
        // opens out while this handle lives; DELETE access serves the delete-on-close and rename
        // paths.
        final File file = share.openFile(
                path(name),
                EnumSet.of(AccessMask.FILE_WRITE_DATA, AccessMask.FILE_READ_DATA,
                        AccessMask.FILE_READ_ATTRIBUTES, AccessMask.DELETE),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                EnumSet.noneOf(SMB2ShareAccess.class),
                SMB2CreateDisposition.FILE_CREATE,
                EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
        // The file is tracked before its stream is returned, so close removes it even if nothing
        // is ever written.
        owned.put(name, new OwnedFile(file));
        return file.getOutputStream();
    }

    @Override
    public InputStream openRead(final String name) throws IOException {
        return requireOwned(name).file.getInputStream();
    }

    @Override
    public long size(final String name) throws IOException {
        return requireOwned(name).file.getFileInformation(FileStandardInformation.class)
                .getEndOfFile();
    }

    @Override
    public void flush(final String name) throws IOException {
        requireOwned(name).file.flush();
    }

    @Override
    public void renameReplacing(final String sourceName, final String destinationName)
            throws IOException {
        // The destination is checked first, so an invalid name throws IllegalArgumentException
        // without marking the source.
        RemotePaths.finalName(destinationName);
        final OwnedFile source = requireOwned(sourceName);
        // If the rename fails with something other than a server rejection, the outcome is unknown,
        // so the file must not be deleted on close.
        source.renameUncertain = true;
        try {
            // true asks the server to replace an existing destination.
            source.file.rename(path(destinationName), true);
        } catch (final SMBApiException error) {
            // A server error means the rename did not happen, so the file goes back to being a
            // deletable temporary.
            source.renameUncertain = false;
            // A name collision is reported as FileAlreadyExistsException, which is a subclass of
            // IOException.
            if (error.getStatusCode() == NtStatus.STATUS_OBJECT_NAME_COLLISION.getValue()) {
                throw new FileAlreadyExistsException("Destination already exists");
            }
            throw new IOException("SMB server rejected publication");
        }
        // From here on, requireOwned refuses the file and close will not delete it; it stays in
        // owned until close releases its handle.
        source.published = true;
        source.renameUncertain = false;
    }

    @Override
    public void delete(final String name) throws IOException {
        final OwnedFile owned = requireOwned(name);
        // Marking delete-on-close and then closing removes the file on the server; the map entry
        // is dropped only if close returns normally.
        owned.file.deleteOnClose();
        owned.file.close();
        this.owned.remove(name);
    }

    @Override
    public void close() throws IOException {
        // The interrupt flag is cleared while cleanup runs and restored in the finally block.
        final boolean interrupted = Thread.interrupted();
        boolean failed = false;
        try {
            // Each file is closed even if marking it for deletion throws, and errors are recorded
            // instead of thrown, so every handle and the directory get a close attempt.
            for (final OwnedFile file : owned.values()) {
                try {
                    if (!file.published && !file.renameUncertain) file.file.deleteOnClose();
                } catch (final RuntimeException error) {
                    failed = true;
                } finally {
                    try {
                        file.file.close();
                    } catch (final RuntimeException error) {
                        failed = true;
                    }
                }
            }
            // The map is cleared even after failures, so a second close does not retry these
            // handles.
            owned.clear();
            try {
                directory.close();
            } catch (final RuntimeException error) {
                failed = true;
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
        // This is thrown only after the interrupt flag has been restored.
        if (failed) throw new IOException("SMB resource cleanup failed");
    }

    /**
     * Published and uncertain files are refused, so after a rename attempt the source name can no
     * longer be read, sized, flushed, renamed again or deleted.
     */
    private OwnedFile requireOwned(final String name) throws IOException {
        final OwnedFile file = owned.get(name);
        if (file == null || file.published || file.renameUncertain) {
            throw new IOException("File is not an owned temporary file");
        }
        return file;
    }

    private String path(final String name) {
        return RemotePaths.inFolder(folder, name);
    }

    /**
     * published is set after a successful rename; renameUncertain is true while a rename is in
     * progress and stays true if the rename ended with an exception other than SMBApiException.
     */
    private static final class OwnedFile {
        private final File file;
        private boolean published;
        private boolean renameUncertain;

        private OwnedFile(final File file) {
            this.file = file;
        }
    }
}
