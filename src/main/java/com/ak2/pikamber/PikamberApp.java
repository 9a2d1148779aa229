/*
 * Application object that builds the shared repository and storages at startup, runs their
 * recovery on a single-thread io executor, and tracks three jobs: catalog download, archive send
 * and catalog import. Each job keeps an immutable snapshot in a volatile field that is replaced
 * only under this object's lock, so readers can use it without locking. Begin methods issue a new
 * job number, progress and completion methods drop calls whose job no longer matches, and
 * acknowledge methods return to idle only when handed the exact snapshot still held. The sending
 * flag is shared by download and archive send, so only one of them runs at a time, and a download
 * is also refused while importing is set. Every state change calls workChanged, which runs the
 * registered observers on the main thread.
 */
package com.ak2.pikamber;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.ak2.pikamber.core.CameraScanCycle;
import com.ak2.pikamber.core.ScanGate;
import com.ak2.pikamber.data.ArchiveRecord;
import com.ak2.pikamber.data.Repository;
import com.ak2.pikamber.storage.ArchiveStorage;
import com.ak2.pikamber.storage.CatalogStorage;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PikamberApp extends Application {
    public enum CatalogImportStage {
        IDLE,
        DOWNLOADING,
        IMPORTING,
        SUCCESS,
        FAILED
    }

    /**
     * Immutable import snapshot; count is set only for SUCCESS, and errorTitle and errorMessage
     * only for FAILED.
     */
    public static final class CatalogImportState {
        public final long job;
        public final CatalogImportStage stage;
        public final int count;
        public final String errorTitle;
        public final String errorMessage;

        private CatalogImportState(
                long job,
                CatalogImportStage stage,
                int count,
                String errorTitle,
                String errorMessage
        ) {
            this.job = job;
            this.stage = stage;
            this.count = count;
            this.errorTitle = errorTitle;
            this.errorMessage = errorMessage;
        }

        /**
         * Progress and completion calls are accepted only in these two stages, and acknowledge
         * rejects them.
         */
        public boolean running() {
            return this.stage == CatalogImportStage.DOWNLOADING
                    || this.stage == CatalogImportStage.IMPORTING;
        }
    }

    /**
     * Download snapshot; job 0 with running false is the idle state, name is set only by progress
     * reports, and error is non-null exactly when a completed job has success false.
     */
    public static final class CatalogDownloadState {
        public final long job;
        public final boolean running;
        public final int completed;
        public final int total;
        public final String name;
        public final String error;
        public final boolean success;

        private CatalogDownloadState(
                long job,
                boolean running,
                int completed,
                int total,
                String name,
                String error,
                boolean success
        ) {
            this.job = job;
            this.running = running;
            this.completed = completed;
            this.total = total;
            this.name = name;
            this.error = error;
            this.success = success;
        }
    }

    public Repository repository;
    public ArchiveStorage archiveStorage;
    public CatalogStorage catalogStorage;
    /**
     * Both executors are single-threaded, so the tasks on each one run one at a time in submission
     * order.
     */
    public final ExecutorService io = Executors.newSingleThreadExecutor();
    public final ExecutorService network = Executors.newSingleThreadExecutor();
    public final ScanGate scanGate = new ScanGate();
    public final CameraScanCycle cameraCycle = new CameraScanCycle();
    public final AtomicBoolean finishing = new AtomicBoolean();
    /**
     * Held from beginCatalogDownload or beginArchiveSend until the matching completion method, not
     * until acknowledgement.
     */
    public final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Held from beginCatalogImport until the import succeeds or fails.
     */
    public final AtomicBoolean importing = new AtomicBoolean();
    /**
     * Copy-on-write, so workChanged can iterate on the main thread while observers are added or
     * removed on other threads.
     */
    public final CopyOnWriteArrayList<Runnable> observers = new CopyOnWriteArrayList<>();
    public volatile ArchiveRecord finishedArchive;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Read and incremented only inside synchronized methods; numbering starts at 1 because job 0
     * marks the idle state.
     */
    private long catalogDownloadSequence;
    private volatile CatalogDownloadState catalogDownloadState =
            new CatalogDownloadState(0, false, 0, 0, null, null, false);

    public CatalogDownloadState getCatalogDownloadState() {
        return this.catalogDownloadState;
    }

    /**
     * Returns the new job number, or 0 when refused: a total of zero or less, an import in
     * progress, an earlier download not yet acknowledged (its job stays nonzero after completion),
     * or sending already held. The compareAndSet comes last, so the flag is claimed only when
     * every other check has passed.
     */
    public synchronized long beginCatalogDownload(int total) {
        if (total <= 0
                || this.importing.get()
                || this.catalogDownloadState.job != 0
                || !this.sending.compareAndSet(false, true)) {
            return 0;
        }
        long job = ++this.catalogDownloadSequence;
        this.catalogDownloadState =
                new CatalogDownloadState(job, true, 0, total, null, null, false);
        workChanged();
        return job;
    }

    public synchronized void catalogDownloadProgress(
            long job,
            int completed,
            String name
    ) {
        // Reports from an older job, or reports that arrive after completion, are dropped;
        // completed is stored as given and is not checked against total.
        if (this.catalogDownloadState.job != job
                || !this.catalogDownloadState.running) {
            return;
        }
        this.catalogDownloadState =
                new CatalogDownloadState(
                        job,
                        true,
                        completed,
                        this.catalogDownloadState.total,
                        name,
                        null,
                        false
                );
        workChanged();
    }

    public synchronized void catalogDownloadCompleted(
            long job,
            int completed,
            Exception error
    ) {
        if (this.catalogDownloadState.job != job
                || !this.catalogDownloadState.running) {
            return;
        }
        // success is derived from error being null, and a failure without a message gets fixed
        // fallback text, so error is never null on a failed download.
        this.catalogDownloadState =
                new CatalogDownloadState(
                        job,
                        false,
                        completed,
                        this.catalogDownloadState.total,
                        null,
                        error == null
                                ? null
                                : error.getMessage() == null
                                ? "Prijenos nije uspio."
                                : error.getMessage(),
                        error == null
                );
        // sending is released here rather than at acknowledgement, so an archive send can begin
        // while a finished download still waits to be acknowledged.
        this.sending.set(false);
        workChanged();
    }

    public synchronized void acknowledgeCatalogDownload(
            CatalogDownloadState sealed
    ) {
        // Identity comparison: a caller holding a snapshot that has since been replaced cannot
        // clear the newer state, and a running download can never be acknowledged.
        if (this.catalogDownloadState != sealed || sealed.running) {
            return;
        }
        this.catalogDownloadState =
                new CatalogDownloadState(0, false, 0, 0, null, null, false);
        workChanged();
    }

    public enum ArchiveSendStage {
        IDLE,
        SENDING,
        SUCCESS,
        FAILED
    }

    public static final class ArchiveSendState {
        public final long job;
        public final long startedAt;
        public final ArchiveSendStage stage;
        public final String name;
        public final String errorMessage;

        private ArchiveSendState(
                long job,
                long startedAt,
                ArchiveSendStage stage,
                String name,
                String errorMessage
        ) {
            this.job = job;
            this.startedAt = startedAt;
            this.stage = stage;
            this.name = name;
            this.errorMessage = errorMessage;
        }
    }

    private long archiveSendSequence;
    private volatile ArchiveSendState archiveSendState =
            new ArchiveSendState(0, 0, ArchiveSendStage.IDLE, null, null);

    public ArchiveSendState getArchiveSendState() {
        return this.archiveSendState;
    }

    /**
     * Refused while an earlier send is still SENDING or waiting for acknowledgement, or while a
     * download holds sending. startedAt comes from elapsedRealtime, which counts from boot and
     * ignores wall-clock changes.
     */
    public synchronized boolean beginArchiveSend(String name) {
        if (this.archiveSendState.stage != ArchiveSendStage.IDLE
                || !this.sending.compareAndSet(false, true)) {
            return false;
        }
        this.archiveSendState =
                new ArchiveSendState(
                        ++this.archiveSendSequence,
                        SystemClock.elapsedRealtime(),
                        ArchiveSendStage.SENDING,
                        name,
                        null
                );
        workChanged();
        return true;
    }

    public synchronized void archiveSendCompleted(long job, Exception error) {
        if (this.archiveSendState.job != job
                || this.archiveSendState.stage != ArchiveSendStage.SENDING) {
            return;
        }
        // A missing exception message falls back to a string resource, so a FAILED send always
        // carries a message.
        String message = error == null ? null : error.getMessage();
        if (error != null && message == null) {
            message = getString(R.string.server_send_failed_message);
        }
        // startedAt and name carry over from the SENDING snapshot.
        this.archiveSendState =
                new ArchiveSendState(
                        job,
                        this.archiveSendState.startedAt,
                        error == null
                                ? ArchiveSendStage.SUCCESS
                                : ArchiveSendStage.FAILED,
                        this.archiveSendState.name,
                        message
                );
        this.sending.set(false);
        workChanged();
    }

    /**
     * Returns true only when the given snapshot is still current and finished; the block takes the
     * same lock as the synchronized methods.
     */
    public boolean acknowledgeArchiveSend(ArchiveSendState sealed) {
        synchronized (this) {
            if (this.archiveSendState != sealed
                    || sealed.stage == ArchiveSendStage.SENDING
                    || sealed.stage == ArchiveSendStage.IDLE) {
                return false;
            }
            this.archiveSendState =
                    new ArchiveSendState(0, 0, ArchiveSendStage.IDLE, null, null);
            workChanged();
        }
        return true;
    }

    private long catalogImportSequence;
    private volatile CatalogImportState catalogImportState =
            new CatalogImportState(0, CatalogImportStage.IDLE, 0, null, null);

    public CatalogImportState getCatalogImportState() {
        return this.catalogImportState;
    }

    /**
     * downloading chooses the first stage, and a DOWNLOADING job later moves to IMPORTING through
     * catalogImportParsing; sending is not checked here.
     */
    public synchronized boolean beginCatalogImport(boolean downloading) {
        if (this.catalogImportState.stage != CatalogImportStage.IDLE
                || !this.importing.compareAndSet(false, true)) {
            return false;
        }
        this.catalogImportState =
                new CatalogImportState(
                        ++this.catalogImportSequence,
                        downloading
                                ? CatalogImportStage.DOWNLOADING
                                : CatalogImportStage.IMPORTING,
                        0,
                        null,
                        null
                );
        workChanged();
        return true;
    }

    /**
     * Accepted from either running stage; calling it while already IMPORTING rebuilds the same
     * state and still notifies observers.
     */
    public synchronized void catalogImportParsing(long job) {
        if (this.catalogImportState.job != job
                || !this.catalogImportState.running()) {
            return;
        }
        this.catalogImportState =
                new CatalogImportState(
                        job,
                        CatalogImportStage.IMPORTING,
                        0,
                        null,
                        null
                );
        workChanged();
    }

    public synchronized void catalogImportSucceeded(long job, int count) {
        if (this.catalogImportState.job != job
                || !this.catalogImportState.running()) {
            return;
        }
        this.catalogImportState =
                new CatalogImportState(
                        job,
                        CatalogImportStage.SUCCESS,
                        count,
                        null,
                        null
                );
        this.importing.set(false);
        workChanged();
    }

    public synchronized void catalogImportFailed(
            long job,
            String errorTitle,
            Exception error
    ) {
        if (this.catalogImportState.job != job
                || !this.catalogImportState.running()) {
            return;
        }
        // error must be non-null, because its message is read directly; a null message falls back
        // to a string resource.
        String message = error.getMessage();
        if (message == null) {
            message = getString(R.string.catalog_import_failed_message);
        }
        this.catalogImportState =
                new CatalogImportState(
                        job,
                        CatalogImportStage.FAILED,
                        0,
                        errorTitle,
                        message
                );
        this.importing.set(false);
        workChanged();
    }

    public boolean acknowledgeCatalogImport(CatalogImportState sealed) {
        synchronized (this) {
            // Rejects a replaced snapshot, a running import and the idle state, so only SUCCESS or
            // FAILED can be cleared.
            if (this.catalogImportState != sealed
                    || sealed.running()
                    || sealed.stage == CatalogImportStage.IDLE) {
                return false;
            }
            this.catalogImportState =
                    new CatalogImportState(
                            0,
                            CatalogImportStage.IDLE,
                            0,
                            null,
                            null
                    );
            workChanged();
        }
        return true;
    }

    @Override
    public void onCreate() {
        // Storages are built in dependency order: archive storage needs the repository, and
        // catalog storage needs both.
        super.onCreate();
        this.repository = new Repository(this);
        this.archiveStorage = new ArchiveStorage(this, this.repository);
        this.catalogStorage =
                new CatalogStorage(this, this.repository, this.archiveStorage);
        // Recovery runs on io rather than the main thread; archive reconcile comes first, and a
        // failure there is only logged, so catalog reconcile still runs.
        this.io.execute(() -> {
            try {
                this.archiveStorage.reconcile();
            } catch (Exception exception) {
                Log.w("Pikamber", "Archive recovery remains pending", exception);
            }
            try {
                this.catalogStorage.reconcile();
            } catch (Exception exception) {
                Log.w("Pikamber", "Catalog recovery remains pending", exception);
            } finally {
                workChanged();
            }
        });
    }

    /**
     * Safe to call from any thread, even while holding this object's lock: the observers run later
     * on the main looper, in list order, and never inside the caller.
     */
    public void workChanged() {
        this.main.post(() -> {
            for (Runnable observer : this.observers) {
                observer.run();
            }
        });
    }
}
