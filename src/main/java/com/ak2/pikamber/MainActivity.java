/*
 * Runs the whole counting workflow in one activity with four tabs: scanning, entries, archives and
 * settings. On the scan tab a barcode arrives from a hardware scanner, a touch keyboard or a
 * camera activity, the article is looked up, and a checked quantity is saved. The entries tab
 * lists, filters, edits and archives the counted items. The archives tab shares archive files or
 * sends them over SMB. The settings tab imports or downloads article catalogs and stores SMB and
 * scanner settings. Each tab's views are rebuilt in code by render(), and background work goes
 * through task() on app.io or app.network. A generation counter drops results that arrive after a
 * rebuild, and app.scanGate tokens keep drafts, lookups and saves tied to the one pending scan.
 * App-wide job states reach the UI through workObserver, which rebuilds progress and result
 * dialogs from the app's current state objects.
 */
package com.ak2.pikamber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ak2.pikamber.core.Article;
import com.ak2.pikamber.core.Barcode;
import com.ak2.pikamber.core.CatalogCsv;
import com.ak2.pikamber.core.CatalogSource;
import com.ak2.pikamber.core.DisplayDates;
import com.ak2.pikamber.core.Entry;
import com.ak2.pikamber.core.EntryList;
import com.ak2.pikamber.core.Quantity;
import com.ak2.pikamber.core.QuantitySafety;
import com.ak2.pikamber.core.ScanGate;
import com.ak2.pikamber.data.ArchiveRecord;
import com.ak2.pikamber.data.Repository;
import com.ak2.pikamber.net.SecureSettings;
import com.ak2.pikamber.scan.CameraScanActivity;
import com.ak2.pikamber.scan.KeyboardWedgeSource;
import com.ak2.pikamber.scan.QuantityEditText;
import com.ak2.pikamber.scan.ScannerSettings;
import com.ak2.pikamber.storage.ArchiveStorage;
import com.ak2.pikamber.storage.CatalogDocuments;
import com.ak2.pikamber.storage.CatalogStorage;
import com.ak2.pikamber.transfer.CatalogFile;
import com.ak2.pikamber.transfer.SmbSettings;
import com.ak2.pikamber.transfer.SmbTransfer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class MainActivity extends Activity {
    /**
     * Request codes for the three startActivityForResult callers; onActivityResult tells them
     * apart with these, and the camera request also carries its own token.
     */
    private static final int SELECT_FOLDER = 11;
    private static final int IMPORT_CSV = 10;
    private static final int SCAN_CAMERA = 12;
    /**
     * Compared in updateServerSendDialog with the time since send.startedAt, so a transfer that
     * ends within 500 ms goes straight to its result dialog and never shows the spinner.
     */
    private static final long SERVER_PROGRESS_DELAY_MS = 500;
    /**
     * Text colours: INK for main text, MUTED for secondary text and unselected tabs, and WARNING
     * for unknown articles.
     */
    private static final int INK = Color.rgb(28, 36, 34);
    private static final int MUTED = Color.rgb(93, 104, 100);
    private static final int WARNING = Color.rgb(155, 49, 32);

    private PikamberApp app;
    /**
     * Every Runnable posted to this main-thread handler is removed again in onPause or onStop, so
     * no queued camera or keyboard action runs while the activity is in the background.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The Runnables are kept as fields so that removeCallbacks can cancel exactly the instance
     * that was posted; a fresh lambda on each call would not match.
     */
    private final Runnable serverProgressTimer = this::updateServerSendDialog;
    private final Runnable cameraRestart = this::restartCamera;
    private final Runnable quantityKeyboard = this::showQuantityKeyboard;
    private final Runnable barcodeKeyboardHide = this::hideBarcodeKeyboard;
    private LinearLayout root;
    private LinearLayout content;
    /**
     * Index of the current tab: 0 scan, 1 entries, 2 archives, 3 settings. It matches the order of
     * the titles array in render().
     */
    private int screen;
    /**
     * Incremented on every render(). Async callbacks capture the value and ignore their result
     * once it has changed, because the views they would update have been replaced.
     */
    private int generation;
    /**
     * The screen whose views currently exist. retainDraft copies field text only when this is 0,
     * so the starting value of -1 means there is no draft to copy before the first render.
     */
    private int renderedScreen = -1;
    /**
     * Lifecycle flags read by the dialog, keyboard and camera helpers; these helpers do nothing
     * unless the activity is started and, for keyboard and camera, also resumed.
     */
    private boolean started;
    private boolean resumed;
    /**
     * Set while the help activity is being launched. It blocks a second launch and a camera
     * restart, and onResume clears it.
     */
    private boolean helpOpening;
    /**
     * Stops the catalog file picker from opening twice. It is saved in the instance state so it
     * survives recreation, and any IMPORT_CSV result clears it.
     */
    private boolean catalogPickerOpening;
    /**
     * Keeps the blocking archive-folder dialog alive across stop, start and recreation until the
     * user acknowledges it.
     */
    private boolean archiveFolderRequired;
    private AlertDialog archiveFolderDialog;
    private AlertDialog serverSendDialog;
    private AlertDialog catalogImportDialog;
    private TextView catalogImportMessage;
    private AlertDialog catalogDownloadDialog;
    /**
     * The app state object each dialog currently shows. It is compared by identity with the app's
     * current state, so an unchanged state never rebuilds its dialog.
     */
    private PikamberApp.ArchiveSendState displayedArchiveSend;
    private PikamberApp.CatalogImportState displayedCatalogImport;
    private PikamberApp.CatalogDownloadState displayedCatalogDownload;
    /**
     * The catalog import state seen when the scan or entries screen was last built. A different
     * object means a newer import, so those screens reload their catalog data.
     */
    private PikamberApp.CatalogImportState scanCatalogState;
    private PikamberApp.CatalogImportState entriesCatalogState;
    private TextView status;

    private EditText barcodeInput;
    private EditText quantityInput;
    private EditText entrySearch;
    private TextView articleLabel;
    private TextView countLabel;
    private TextView catalogWarning;
    private Button cameraButton;
    private Button confirmButton;
    private Button helpButton;
    /**
     * Token of the camera activity that is currently open, or null. It is matched against the
     * result extra, and while it is set the camera button is disabled and no restart is scheduled.
     */
    private String cameraRequest;
    private boolean cameraMode;
    private ScannerSettings.Mode scannerMode;
    /**
     * Token of the pending scan that the scan views were built or updated for; null while the
     * views show no scan.
     */
    private String renderedScanToken;
    /**
     * The pending-scan token that quantityDraft and barcodeDraft belong to. A null token means the
     * barcode draft is free text that is not tied to a scan.
     */
    private String draftToken;
    private String quantityDraft = "";
    private String barcodeDraft = "";
    /**
     * Set to a scan token when the quantity soft keyboard should open for that scan. It is cleared
     * once the keyboard request succeeds or the request has become obsolete.
     */
    private String quantityKeyboardToken;
    /**
     * True after the user asked for the soft keyboard on the barcode field. Scheduled keyboard
     * hiding skips the field until a render, a pause or a new scan clears it.
     */
    private boolean manualBarcodeEntry;
    private boolean lookupRunning;
    private boolean quantityReviewShowing;
    private String entriesQuery = "";
    /**
     * The spinner position and the enum ordinal are converted into each other both ways, so the
     * spinner's three labels must stay in the enum's order. The ordinal is also saved in the
     * instance state.
     */
    private CatalogCsv.Encoding importEncoding = CatalogCsv.Encoding.AUTO;
    private int accent;

    private EditText host;
    private EditText share;
    private EditText username;
    private EditText password;
    private ImageButton passwordVisibilityButton;
    private EditText domain;
    private TextView catalogCountLabel;
    private TextView catalogSourceLabel;
    /**
     * A copy of the rows loaded for the entries screen, replaced on each load.
     */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * Registered in onStart and run once there, then run through app.observers whenever app work
     * changes. It re-syncs the status line, the job dialogs and the scan controls with app state.
     */
    private final Runnable workObserver = () -> {
        // Nothing to update before render() has created the status line.
        if (status == null) return;
        validateDraft();
        // Shows the first running job in this order: archiving, catalog import, catalog download,
        // network transfer. An archive in progress therefore hides the other messages.
        status.setText(app.finishing.get() ? "Arhiviranje..."
                : app.importing.get() ? "Uvoz šifarnika..."
                : app.getCatalogDownloadState().running ? "Preuzimanje šifarnika..."
                : app.sending.get()
                ? "Prijenos na server je u tijeku..." : "");
        updateCatalogImportDialog();
        updateServerSendDialog();
        updateCatalogDownloadDialog();
        updateArchiveFolderDialog();
        updateScanActions();
        scheduleBarcodeKeyboardHide();
        // On the scan screen, a new import state object means the catalog changed, so the item
        // count, the warning banner and the pending article label are reloaded.
        if (screen == 0 && barcodeInput != null) {
            if (scanCatalogState != app.getCatalogImportState()) {
                scanCatalogState = app.getCatalogImportState();
                refreshScanSummary(generation);
                reloadPendingArticle(generation);
            }
            // Reconciles the views with the scan gate. If the scan was cleared elsewhere, the
            // views are reset. With no scan, the barcode field is enabled unless archiving is
            // running. With the shown scan no longer confirming, for example after confirmFailed,
            // the quantity controls are enabled again.
            ScanGate.PendingScan pending = app.scanGate.getPending();
            if (pending == null && renderedScanToken != null) {
                resetScan();
            } else if (pending == null) {
                barcodeInput.setEnabled(!app.finishing.get());
            } else if (pending != null && pending.token.equals(renderedScanToken)
                    && !app.scanGate.isConfirming()) {
                quantityInput.setEnabled(true);
                confirmButton.setEnabled(true);
            }
        }
        // The settings screen reloads the catalog count on every notification, but not during an
        // import, when the count would still change.
        if (screen == 3 && catalogCountLabel != null && !app.importing.get()) {
            int loadGeneration = generation;
            task(() -> app.repository.catalogInfo(), info -> {
                if (generation == loadGeneration) showCatalogInfo(info);
            }, "Učitavanje šifarnika");
        }
        // After a successful import that the entries screen has not shown yet, the list is rebuilt
        // so the known or unknown article lines use the new catalog.
        if (screen == 1
                && app.getCatalogImportState().stage == PikamberApp.CatalogImportStage.SUCCESS
                && entriesCatalogState != app.getCatalogImportState()) {
            render();
        }
        // An archive that finished while no result dialog was open, for example across a
        // recreation, gets its result dialog here; archiveResultShowing prevents a second one.
        if (!app.finishing.get() && app.finishedArchive != null && !this.archiveResultShowing) {
            archiveComplete(app.finishedArchive);
        }
        scheduleCameraRestart();
    };

    @Override
    public void onCreate(Bundle state) {
        // The theme must be set before super.onCreate so that views and dialogs pick it up.
        setTheme(R.style.AppTheme);
        super.onCreate(state);
        app = (PikamberApp) getApplication();
        accent = getColor(R.color.ak2_red);
        scannerMode = new ScannerSettings(this).getMode();
        cameraMode = scannerMode == ScannerSettings.Mode.CAMERA;
        if (state != null) {
            screen = state.getInt("screen");
            quantityDraft = state.getString("quantity", "");
            barcodeDraft = state.getString("barcode", "");
            draftToken = state.getString("draftToken");
            // Restores the encoding from its saved ordinal, with 0 as the default.
            importEncoding = CatalogCsv.Encoding.values()[state.getInt("encoding", 0)];
            entriesQuery = state.getString("entriesQuery", "");
            cameraRequest = state.getString("cameraRequest");
            quantityKeyboardToken = state.getString("quantityKeyboardToken");
            catalogPickerOpening = state.getBoolean("catalogPickerOpening");
            archiveFolderRequired = state.getBoolean("archiveFolderRequired");
        }
        validateDraft();
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        app.observers.add(workObserver);
        workObserver.run();
    }

    @Override
    protected void onStop() {
        started = false;
        app.observers.remove(workObserver);
        ui.removeCallbacks(cameraRestart);
        ui.removeCallbacks(quantityKeyboard);
        ui.removeCallbacks(barcodeKeyboardHide);
        // The camera cycle is kept while a camera activity is outstanding or during a
        // configuration change, so the returning camera result can continue the cycle.
        if (cameraRequest == null && !isChangingConfigurations()) stopCameraCycle();
        ui.removeCallbacks(serverProgressTimer);
        dismissServerSendDialog();
        dismissCatalogImportDialog();
        dismissCatalogDownloadDialog();
        dismissArchiveFolderDialog();
        super.onStop();
    }

    /**
     * Returns true when an archive folder is set. Otherwise it keeps the draft, stops the camera,
     * raises the blocking dialog and returns false, and callers abort their action.
     */
    private boolean requireArchiveFolder() {
        if (app.archiveStorage.getTree() != null) return true;
        retainDraft();
        stopCameraCycle();
        archiveFolderRequired = true;
        updateArchiveFolderDialog();
        return false;
    }

    /**
     * Shows at most one blocking archive-folder dialog, and only while the activity is started and
     * alive. Its OK button clears the flag and moves to the settings tab.
     */
    private void updateArchiveFolderDialog() {
        if (!archiveFolderRequired || !started || isDestroyed() || isFinishing()) return;
        if (archiveFolderDialog != null && archiveFolderDialog.isShowing()) return;
        archiveFolderDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.archive_folder_required_title)
                .setMessage(R.string.archive_folder_required_message)
                .setCancelable(false)
                .setPositiveButton("U redu", (dialog, which) -> {
                    // The click can arrive after the activity has stopped or after the flag was
                    // cleared, so the conditions are checked again.
                    if (!archiveFolderRequired || !started || isDestroyed() || isFinishing()) return;
                    archiveFolderRequired = false;
                    retainDraft();
                    stopCameraCycle();
                    screen = 3;
                    render();
                })
                .create();
        archiveFolderDialog.setCanceledOnTouchOutside(false);
        // Keys for which QuantityEditText.isSuffix is true are consumed by the dialog, so they
        // never reach its button.
        archiveFolderDialog.setOnKeyListener((dialog, keyCode, event) ->
                QuantityEditText.isSuffix(keyCode));
        archiveFolderDialog.show();
    }

    private void dismissArchiveFolderDialog() {
        if (archiveFolderDialog != null) archiveFolderDialog.dismiss();
        archiveFolderDialog = null;
    }

    /**
     * Builds a dialog that cannot be cancelled, with a message and an indeterminate bar. The ids
     * let callers find the message view later and change its text, and the polite live region
     * announces each change.
     */
    private AlertDialog workingDialog(int title, String message, int messageId, int progressId) {
        LinearLayout body = column();
        body.setPadding(dp(20), dp(12), dp(20), dp(24));
        TextView text = text(message, 16, INK);
        text.setId(messageId);
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(text);
        ProgressBar spinner = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        spinner.setId(progressId);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(accent));
        spinner.setContentDescription(getString(title));
        // -1 is MATCH_PARENT, so the bar spans the dialog and is 8 dp high.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(8));
        params.topMargin = dp(16);
        body.addView(spinner, params);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title).setView(body).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener((dialogInterface, keyCode, event) ->
                QuantityEditText.isSuffix(keyCode));
        return dialog;
    }

    /**
     * Clears the fields before dismissing and removes the dismiss listener. A result dialog closed
     * this way, for example in onStop, therefore does not acknowledge the send, and the next
     * onStart shows it again.
     */
    private void dismissServerSendDialog() {
        AlertDialog dialog = serverSendDialog;
        serverSendDialog = null;
        displayedArchiveSend = null;
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }

    /**
     * Drives the send dialog from app.getArchiveSendState(). IDLE removes the dialog. SENDING
     * shows a spinner once the delay has passed. Any other stage shows a result dialog, and
     * dismissing that dialog acknowledges the send.
     */
    private void updateServerSendDialog() {
        // Any queued timer is removed first, so at most one is ever waiting.
        ui.removeCallbacks(serverProgressTimer);
        if (!started || isFinishing() || isDestroyed()) return;

        PikamberApp.ArchiveSendState send = app.getArchiveSendState();
        if (send.stage == PikamberApp.ArchiveSendStage.IDLE) {
            dismissServerSendDialog();
            return;
        }
        // The same state object already shown in an open dialog needs no rebuild.
        if (displayedArchiveSend == send && serverSendDialog != null
                && serverSendDialog.isShowing()) return;

        if (send.stage == PikamberApp.ArchiveSendStage.SENDING) {
            // The progress dialog only appears once the transfer has run for a moment.
            long remaining = SERVER_PROGRESS_DELAY_MS
                    - (SystemClock.elapsedRealtime() - send.startedAt);
            if (remaining > 0) {
                ui.postDelayed(serverProgressTimer, remaining);
                return;
            }
            dismissServerSendDialog();
            serverSendDialog = workingDialog(R.string.server_send_title,
                    getString(R.string.server_send_message, send.name),
                    R.id.server_send_message, R.id.server_send_progress);
            serverSendDialog.show();
        } else {
            dismissServerSendDialog();
            boolean success = send.stage == PikamberApp.ArchiveSendStage.SUCCESS;
            serverSendDialog = new AlertDialog.Builder(this)
                    .setTitle(success ? R.string.server_send_success_title
                            : R.string.server_send_failed_title)
                    .setMessage(success ? send.name : send.errorMessage)
                    .setPositiveButton(R.string.server_send_acknowledge, null)
                    .create();
            serverSendDialog.setOnKeyListener((dialog, keyCode, event) ->
                    QuantityEditText.isSuffix(keyCode));
            AlertDialog dialog = serverSendDialog;
            // The fields are cleared only if this dialog is still the current one, since a newer
            // dialog may already have replaced it.
            serverSendDialog.setOnDismissListener(ignored -> {
                if (serverSendDialog == dialog) {
                    serverSendDialog = null;
                    displayedArchiveSend = null;
                }
                // Acknowledges the exact state object this dialog showed.
                app.acknowledgeArchiveSend(send);
            });
            serverSendDialog.show();
        }
        displayedArchiveSend = send;
    }

    private void dismissCatalogImportDialog() {
        AlertDialog dialog = catalogImportDialog;
        catalogImportDialog = null;
        catalogImportMessage = null;
        displayedCatalogImport = null;
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }

    /**
     * Removes the dismiss listener before dismissing, so closing the dialog from code does not
     * acknowledge the download.
     */
    private void dismissCatalogDownloadDialog() {
        if (catalogDownloadDialog != null) {
            catalogDownloadDialog.setOnDismissListener(null);
            catalogDownloadDialog.dismiss();
        }
        catalogDownloadDialog = null;
        displayedCatalogDownload = null;
    }

    /**
     * Job 0 means no download to show. While running, the dialog shows the 1-based number of the
     * file in progress and its name; for example completed 2 of total 5 shows 3/5. When finished,
     * a result dialog shows completed/total and any error, and dismissing it acknowledges the
     * download.
     */
    private void updateCatalogDownloadDialog() {
        if (!started || isFinishing() || isDestroyed()) return;
        PikamberApp.CatalogDownloadState download = app.getCatalogDownloadState();
        if (download.job == 0) {
            dismissCatalogDownloadDialog();
            return;
        }
        if (displayedCatalogDownload == download && catalogDownloadDialog != null
                && catalogDownloadDialog.isShowing()) return;
        if (download.running) {
            String message = download.name == null ? "Priprema preuzimanja..."
                    : "Preuzimanje " + (download.completed + 1) + "/" + download.total
                    + "\n" + download.name;
            // If the previous state shown was also running, only the message text changes, instead
            // of replacing the progress dialog.
            if (catalogDownloadDialog != null && displayedCatalogDownload != null
                    && displayedCatalogDownload.running) {
                ((TextView) catalogDownloadDialog.findViewById(
                        R.id.catalog_download_message)).setText(message);
            } else {
                dismissCatalogDownloadDialog();
                catalogDownloadDialog = workingDialog(R.string.catalog_download_title,
                        message, R.id.catalog_download_message,
                        R.id.catalog_download_progress);
                catalogDownloadDialog.show();
            }
        } else {
            dismissCatalogDownloadDialog();
            catalogDownloadDialog = new AlertDialog.Builder(this)
                    .setTitle(download.success ? R.string.catalog_download_success
                            : R.string.catalog_download_failed)
                    .setMessage("Preuzeto datoteka: " + download.completed + "/"
                            + download.total + (download.error == null ? ""
                            : "\n\n" + download.error))
                    .setPositiveButton("U redu", null)
                    .create();
            catalogDownloadDialog.setOnDismissListener(ignored ->
                    app.acknowledgeCatalogDownload(download));
            catalogDownloadDialog.show();
        }
        displayedCatalogDownload = download;
    }

    /**
     * Works like the download dialog, for catalog imports. A running import shows the downloading
     * or parsing message in one progress dialog. A finished one shows the article count or the
     * state's error title and message.
     */
    private void updateCatalogImportDialog() {
        if (!started || isFinishing() || isDestroyed()) return;

        PikamberApp.CatalogImportState importState = app.getCatalogImportState();
        if (importState.stage == PikamberApp.CatalogImportStage.IDLE) {
            dismissCatalogImportDialog();
            return;
        }
        if (displayedCatalogImport == importState && catalogImportDialog != null
                && catalogImportDialog.isShowing()) return;

        if (importState.running()) {
            String message = getString(importState.stage
                    == PikamberApp.CatalogImportStage.DOWNLOADING
                    ? R.string.catalog_import_downloading
                    : R.string.catalog_import_parsing);
            // A new progress dialog is built only when none is shown or the one shown belonged to
            // a finished state; otherwise only the text is swapped.
            if (catalogImportDialog == null || displayedCatalogImport == null
                    || !displayedCatalogImport.running()) {
                dismissCatalogImportDialog();
                catalogImportDialog = workingDialog(R.string.catalog_import_title,
                        message, R.id.catalog_import_message,
                        R.id.catalog_import_progress);
                catalogImportDialog.show();
                catalogImportMessage = catalogImportDialog.findViewById(
                        R.id.catalog_import_message);
            } else {
                catalogImportMessage.setText(message);
            }
        } else {
            dismissCatalogImportDialog();
            boolean success = importState.stage == PikamberApp.CatalogImportStage.SUCCESS;
            catalogImportDialog = new AlertDialog.Builder(this)
                    .setTitle(success ? getString(R.string.catalog_import_success_title)
                            : importState.errorTitle)
                    .setMessage(success
                            ? getString(R.string.catalog_import_success_message,
                            importState.count)
                            : importState.errorMessage)
                    .setPositiveButton(R.string.catalog_import_acknowledge, null)
                    .create();
            catalogImportDialog.setOnKeyListener((dialog, keyCode, event) ->
                    QuantityEditText.isSuffix(keyCode));
            AlertDialog dialog = catalogImportDialog;
            catalogImportDialog.setOnDismissListener(ignored -> {
                // As with the send dialog, only the current dialog clears the fields on dismissal.
                if (catalogImportDialog == dialog) {
                    catalogImportDialog = null;
                    displayedCatalogImport = null;
                }
                // After a successful import, the screen is rebuilt only if the app accepts this
                // acknowledgement and the activity is still started and alive.
                if (app.acknowledgeCatalogImport(importState)
                        && success && started && !isDestroyed()) {
                    render();
                }
            });
            catalogImportDialog.show();
        }
        displayedCatalogImport = importState;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        boolean returnedFromHelp = helpOpening;
        helpOpening = false;
        if (helpButton != null) helpButton.setEnabled(true);
        if (screen == 2) render();
        if (returnedFromHelp && screen == 0) {
            if (quantityInput != null && quantityInput.isEnabled()) quantityInput.requestFocus();
            else if (barcodeInput != null && barcodeInput.isEnabled()) barcodeInput.requestFocus();
        }
        scheduleCameraRestart();
        scheduleQuantityKeyboard();
        scheduleBarcodeKeyboardHide();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scheduleBarcodeKeyboardHide();
            scheduleQuantityKeyboard();
        } else {
            ui.removeCallbacks(quantityKeyboard);
            ui.removeCallbacks(barcodeKeyboardHide);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        ui.removeCallbacks(cameraRestart);
        ui.removeCallbacks(quantityKeyboard);
        ui.removeCallbacks(barcodeKeyboardHide);
        manualBarcodeEntry = false;
        if (barcodeInput != null) barcodeInput.setShowSoftInputOnFocus(false);
        if (cameraRequest == null && !isChangingConfigurations()) stopCameraCycle();
        setPasswordVisible(false);
        super.onPause();
    }

    /**
     * The button's selected state records whether the password is shown. The caret and selection
     * are put back after the transformation changes, clamped to the text length.
     */
    private void setPasswordVisible(boolean visible) {
        if (password == null || passwordVisibilityButton == null) return;
        int start = password.getSelectionStart();
        int end = password.getSelectionEnd();
        password.setTransformationMethod(visible
                ? null : PasswordTransformationMethod.getInstance());
        // getSelectionStart returns -1 when there is no selection, and that case is skipped.
        if (start >= 0 && end >= 0) {
            password.setSelection(Math.min(start, password.length()),
                    Math.min(end, password.length()));
        }
        passwordVisibilityButton.setSelected(visible);
        passwordVisibilityButton.setImageTintList(ColorStateList.valueOf(visible ? accent : INK));
        String label = getString(visible ? R.string.smb_password_hide
                : R.string.smb_password_show);
        passwordVisibilityButton.setContentDescription(label);
        passwordVisibilityButton.setTooltipText(label);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        retainDraft();
        state.putInt("screen", screen);
        state.putString("quantity", quantityDraft);
        state.putString("barcode", barcodeDraft);
        state.putString("draftToken", draftToken);
        state.putInt("encoding", importEncoding.ordinal());
        state.putString("entriesQuery", entriesQuery);
        state.putString("cameraRequest", cameraRequest);
        state.putString("quantityKeyboardToken", quantityKeyboardToken);
        state.putBoolean("catalogPickerOpening", catalogPickerOpening);
        state.putBoolean("archiveFolderRequired", archiveFolderRequired);
        super.onSaveInstanceState(state);
    }

    /**
     * Copies the field text into the drafts only while the scan views exist. If those views show a
     * scan that is no longer pending, because it was saved or cancelled, the drafts are cleared
     * instead so old text is not restored.
     */
    private void retainDraft() {
        if (renderedScreen != 0 || quantityInput == null || barcodeInput == null) return;
        ScanGate.PendingScan pending = app.scanGate.getPending();
        if (renderedScanToken != null && (pending == null
                || !renderedScanToken.equals(pending.token))) {
            quantityDraft = "";
            barcodeDraft = "";
            draftToken = null;
            return;
        }
        quantityDraft = quantityInput.getText().toString();
        barcodeDraft = barcodeInput.getText().toString();
        draftToken = renderedScanToken;
    }

    /**
     * Drafts tied to a token survive only while that token is still pending. A draft with a null
     * token, such as a barcode being typed, always survives.
     */
    private void validateDraft() {
        ScanGate.PendingScan pending = app.scanGate.getPending();
        if (draftToken != null && (pending == null || !draftToken.equals(pending.token))) {
            quantityDraft = "";
            barcodeDraft = "";
            draftToken = null;
        }
    }

    /**
     * Rebuilds the whole view tree for the current screen. The drafts are saved from the old views
     * first. The scan view references are then nulled, so stray callbacks find no views, and the
     * generation is bumped, so results still pending for the old views are dropped.
     */
    private void render() {
        setPasswordVisible(false);
        retainDraft();
        validateDraft();
        manualBarcodeEntry = false;
        ui.removeCallbacks(barcodeKeyboardHide);
        updateScanKeyboardPolicy();
        barcodeInput = null;
        quantityInput = null;
        catalogWarning = null;
        cameraButton = null;
        renderedScreen = screen;
        generation++;

        root = column();
        root.setBackgroundColor(Color.WHITE);
        // On API 30 and later, the padding covers the system bars and the IME, so the bottom tabs
        // sit above an open keyboard. Older versions use the deprecated system window insets.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
            root.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        // The span turns the characters after the first segment black, while the rest keeps the
        // header's accent colour.
        SpannableString brand = new SpannableString("ak2.Pikamber.ig");
        brand.setSpan(new ForegroundColorSpan(Color.BLACK), "ak2.Pikamber".length(),
                brand.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView header = text("", 24, accent);
        header.setTypeface(null, Typeface.NORMAL);
        header.setText(brand);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setPadding(dp(56), dp(12), dp(56), dp(6));
        header.setMinimumHeight(dp(56));
        FrameLayout headerRoot = new FrameLayout(this);
        headerRoot.addView(header, new FrameLayout.LayoutParams(-1, -2));
        // The help button's default minimum sizes, padding, elevation and animator are removed so
        // the glyph centres in its 48 dp square at the end of the header.
        helpButton = button("?", this::openHelp);
        helpButton.setId(R.id.help_button);
        helpButton.setContentDescription(getString(R.string.help_title));
        helpButton.setTooltipText(getString(R.string.help_title));
        helpButton.setTextColor(Color.BLACK);
        helpButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        helpButton.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        helpButton.setIncludeFontPadding(false);
        helpButton.setLetterSpacing(0);
        helpButton.setGravity(Gravity.CENTER);
        helpButton.setPadding(0, 0, 0, 0);
        helpButton.setMinWidth(0);
        helpButton.setMinimumWidth(0);
        helpButton.setMinHeight(0);
        helpButton.setMinimumHeight(0);
        helpButton.setStateListAnimator(null);
        helpButton.setElevation(0);
        helpButton.setBackgroundResource(R.drawable.help_button_background);
        helpButton.setBackgroundTintList(null);
        helpButton.setEnabled(!helpOpening);
        int headerBackground;
        // The header background comes from the theme's colorButtonNormal, with light grey as the
        // fallback. The TypedArray is recycled in finally, even if getColor throws.
        TypedArray background = obtainStyledAttributes(
                new int[]{android.R.attr.colorButtonNormal});
        try {
            headerBackground = background.getColor(0, Color.LTGRAY);
        } finally {
            background.recycle();
        }
        header.setBackgroundColor(headerBackground);
        FrameLayout.LayoutParams helpLayout = new FrameLayout.LayoutParams(dp(48),
                dp(48), Gravity.CENTER_VERTICAL | Gravity.END);
        helpLayout.setMarginEnd(dp(4));
        headerRoot.addView(helpButton, helpLayout);
        root.addView(headerRoot, new LinearLayout.LayoutParams(-1, -2));

        // The warning banner exists only on the scan screen and stays hidden until a snapshot
        // shows an empty catalog.
        if (screen == 0) {
            catalogWarning = text("Šifarnik nije učitan", 16, accent);
            catalogWarning.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            catalogWarning.setGravity(Gravity.CENTER);
            catalogWarning.setPadding(dp(8), dp(8), dp(8), dp(8));
            catalogWarning.setBackgroundColor(getColor(R.color.ak2_yellow));
            catalogWarning.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            catalogWarning.setVisibility(View.GONE);
            root.addView(catalogWarning, new LinearLayout.LayoutParams(-1, -2));
        }

        status = text(app.sending.get() ? "Prijenos na server je u tijeku..." : "",
                13, getColor(R.color.status_success));
        status.setPadding(dp(16), 0, dp(16), dp(4));
        root.addView(status);

        content = column();
        content.setPadding(dp(12), 0, dp(12), 0);
        // Weight 1 with zero height lets the content fill the space between the header and the
        // tabs.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout tabs = row();
        String[] titles = {"Pikanje", "Stavke", "Arhiva", "Postavke"};
        // Tapping a tab saves the draft, and the archives tab first requires a folder. Stopping
        // the camera happens only when the tab really changes; tapping the current tab just
        // rebuilds it.
        for (int i = 0; i < 4; i++) {
            int tab = i;
            Button item = button(titles[i], () -> {
                if (tab != screen) stopCameraCycle();
                retainDraft();
                if (tab == 2 && !requireArchiveFolder()) return;
                screen = tab;
                barcodeInput = null;
                quantityInput = null;
                render();
            });
            item.setTextSize(12);
            item.setPadding(0, 0, 0, 0);
            item.setMinWidth(0);
            item.setTextColor(i == screen ? accent : MUTED);
            item.setSelected(i == screen);
            if (i == screen) {
                item.setTypeface(null, Typeface.BOLD);
                item.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.ak2_yellow)));
            }
            tabs.addView(item, new LinearLayout.LayoutParams(0, dp(56), 1));
        }
        root.addView(tabs);
        setContentView(root);
        // The new root replaces the old one, so insets are requested again for its padding.
        root.requestApplyInsets();

        if (screen == 0) buildScan(generation);
        if (screen == 1) buildEntries(generation);
        if (screen == 2) buildArchives(generation);
        if (screen == 3) buildSettings(generation);
    }

    /**
     * Guards against a double tap. The button stays disabled until onResume, and a failed launch
     * restores both the flag and the button.
     */
    private void openHelp() {
        if (helpOpening) return;
        stopCameraCycle();
        helpOpening = true;
        helpButton.setEnabled(false);
        try {
            startActivity(new Intent(this, HelpActivity.class));
        } catch (RuntimeException e) {
            helpOpening = false;
            helpButton.setEnabled(true);
            error(getString(R.string.help_title), e);
        }
    }

    /**
     * Builds the scan screen. With a pending scan, the barcode field is locked and shows that
     * barcode, and the quantity controls work unless a confirmation is running. Without one, the
     * barcode field takes input unless archiving is running. Drafts of a scan that is no longer
     * pending are dropped first.
     */
    private void buildScan(int expectedGeneration) {
        ScanGate.PendingScan pending = app.scanGate.getPending();
        if (draftToken != null && (pending == null || !draftToken.equals(pending.token))) {
            quantityDraft = "";
            barcodeDraft = "";
            draftToken = null;
        }
        renderedScanToken = pending == null ? null : pending.token;
        scanCatalogState = app.getCatalogImportState();
        LinearLayout body = scrollingBody();
        countLabel = text("", 14, MUTED);
        body.addView(countLabel);

        label(body, "Barkod");
        LinearLayout barcodeRow = row();
        barcodeInput = input("Barkod", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        barcodeInput.setText(barcodeDraft);
        // The soft keyboard is off on the barcode field by default; only the manual-entry button
        // turns it on.
        barcodeInput.setShowSoftInputOnFocus(false);
        barcodeInput.setOnFocusChangeListener((view, focused) -> {
            if (focused) scheduleBarcodeKeyboardHide();
        });
        barcodeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        barcodeRow.addView(barcodeInput, new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton manual = new ImageButton(this);
        manual.setImageResource(android.R.drawable.ic_menu_edit);
        manual.setContentDescription("Ručni unos barkoda");
        manual.setTooltipText("Ručni unos barkoda");
        // Works only when the barcode field is enabled and no scan is pending. It sets
        // manualBarcodeEntry so scheduled hides skip the field, loosens the window keyboard state
        // and asks the IME to show.
        manual.setOnClickListener(view -> {
            if (!barcodeInput.isEnabled() || app.scanGate.getPending() != null) return;
            manualBarcodeEntry = true;
            ui.removeCallbacks(barcodeKeyboardHide);
            setKeyboardWindowState(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
            barcodeInput.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .showSoftInput(barcodeInput, InputMethodManager.SHOW_IMPLICIT);
        });
        barcodeRow.addView(manual, new LinearLayout.LayoutParams(dp(52), dp(52)));
        body.addView(barcodeRow);
        // Barcodes delivered through the field by KeyboardWedgeSource go to acceptBarcode.
        new KeyboardWedgeSource(barcodeInput).start(this::acceptBarcode);

        barcodeRow.addView(icon(android.R.drawable.ic_menu_search, "Pronađi artikl", this::acceptBarcode),
                new LinearLayout.LayoutParams(dp(48), dp(52)));
        articleLabel = text("", 16, INK);
        articleLabel.setPadding(dp(8), dp(8), dp(8), dp(8));
        articleLabel.setBackgroundColor(getColor(R.color.ak2_yellow));
        articleLabel.setVisibility(View.GONE);
        body.addView(articleLabel);

        label(body, getString(R.string.quantity_label));
        quantityInput = quantityField();
        quantityInput.setShowSoftInputOnFocus(false);
        // The quantity keyboard opens on tap only when a scan is pending and its lookup has
        // finished.
        quantityInput.setOnClickListener(view -> {
            if (!quantityInput.isEnabled() || app.scanGate.getPending() == null || lookupRunning) return;
            setKeyboardWindowState(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
            quantityInput.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .showSoftInput(quantityInput, InputMethodManager.SHOW_IMPLICIT);
        });
        quantityInput.setText(quantityDraft);
        quantityInput.setTextSize(24);
        quantityInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout quantityRow = row();
        quantityRow.addView(quantityInput, new LinearLayout.LayoutParams(0, -2, 1));
        // Without a pending scan the screen is simply reset. With one, it is reset only if
        // scanGate.cancel accepts the token.
        quantityRow.addView(icon(android.R.drawable.ic_menu_close_clear_cancel, "Otkaži unos",
                () -> {
                    stopCameraCycle();
                    ScanGate.PendingScan activePending = app.scanGate.getPending();
                    if (activePending == null || app.scanGate.cancel(activePending.token)) {
                        resetScan();
                    }
                }),
                new LinearLayout.LayoutParams(dp(52), dp(52)));
        body.addView(quantityRow);
        terminator(quantityInput, this::confirmQuantity, EditorInfo.IME_ACTION_DONE);

        confirmButton = primaryButton("Potvrdi unos", this::confirmQuantity);
        // In camera mode the confirm and camera buttons share one frame, and updateScanActions
        // shows exactly one of them. The transparent drawable, the same size as the camera icon,
        // balances it so the text stays centred.
        if (cameraMode) {
            cameraButton = button(getString(R.string.camera_scan_button), this::openCamera);
            cameraButton.setId(R.id.camera_scan_button);
            cameraButton.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            cameraButton.setGravity(Gravity.CENTER);
            Drawable icon = getDrawable(R.drawable.ic_camera_outline).mutate();
            icon.setTint(accent);
            icon.setBounds(0, 0, dp(24), dp(24));
            Drawable reserve = new ColorDrawable(Color.TRANSPARENT);
            reserve.setBounds(0, 0, dp(24), dp(24));
            cameraButton.setCompoundDrawablesRelative(icon, null, reserve, null);
            cameraButton.setCompoundDrawablePadding(dp(8));
            FrameLayout actions = new FrameLayout(this);
            actions.setMinimumHeight(dp(52));
            actions.addView(confirmButton, new FrameLayout.LayoutParams(-1, -1));
            actions.addView(cameraButton, new FrameLayout.LayoutParams(-1, -1));
            body.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        } else {
            body.addView(confirmButton);
        }

        // During an ongoing confirmation both quantity controls stay disabled; workObserver
        // enables them again once the gate is no longer confirming.
        boolean locked = pending != null;
        quantityInput.setEnabled(locked && !app.scanGate.isConfirming());
        confirmButton.setEnabled(locked && !app.scanGate.isConfirming());
        updateScanActions();
        barcodeInput.setEnabled(pending == null && !app.finishing.get());
        if (pending != null) {
            barcodeInput.setText(pending.barcode);
            // A scan still pending after a rebuild gets its article label reloaded, and focus
            // moves to quantity.
            reloadPendingArticle(expectedGeneration);
            quantityInput.requestFocus();
        } else {
            barcodeInput.requestFocus();
            scheduleBarcodeKeyboardHide();
        }
        refreshScanSummary(expectedGeneration);
    }

    /**
     * An article, which may be null, together with whether any catalog is loaded at all. The two
     * cases are shown differently: no catalog versus an unknown barcode.
     */
    private record ArticleLookup(Article article, boolean catalogLoaded) {
    }

    /**
     * Both reads run while holding the repository's monitor, so any writer that also locks it
     * cannot change the catalog between the lookup and the count.
     */
    private ArticleLookup lookupArticle(String barcode) {
        synchronized (app.repository) {
            return new ArticleLookup(app.repository.findArticle(barcode),
                    app.repository.catalogCount() > 0);
        }
    }

    private record EntrySnapshot(List<Entry> rows, boolean catalogLoaded) {
    }

    /**
     * The entries and the catalog-loaded flag are read under the same lock, so they come from one
     * consistent state.
     */
    private EntrySnapshot entrySnapshot() {
        synchronized (app.repository) {
            return new EntrySnapshot(app.repository.entries(), app.repository.catalogCount() > 0);
        }
    }

    private void showCatalogAvailability(boolean loaded) {
        if (catalogWarning != null) catalogWarning.setVisibility(loaded ? View.GONE : View.VISIBLE);
    }

    /**
     * The result applies only if the views were not rebuilt and the scan tab is still shown.
     */
    private void refreshScanSummary(int expectedGeneration) {
        task(this::entrySnapshot, snapshot -> {
            if (generation == expectedGeneration && screen == 0) {
                countLabel.setText("Evidentirano stavki: " + snapshot.rows().size());
                showCatalogAvailability(snapshot.catalogLoaded());
            }
        }, "Učitavanje stavki");
    }

    /**
     * The label is shown only if the same scan is still pending when the lookup returns.
     */
    private void reloadPendingArticle(int expectedGeneration) {
        ScanGate.PendingScan pending = app.scanGate.getPending();
        if (pending == null) return;
        task(() -> lookupArticle(pending.barcode), lookup -> {
            ScanGate.PendingScan current = app.scanGate.getPending();
            if (generation == expectedGeneration && screen == 0 && current != null
                    && current.token.equals(pending.token)) {
                showArticle(lookup, pending.barcode);
            }
        }, "Pronalaženje artikla");
    }

    private void acceptBarcode() {
        if (barcodeInput != null) acceptBarcode(barcodeInput.getText().toString());
    }

    /**
     * Only in camera mode. A pending scan swaps the camera button for the confirm button. The
     * camera button is enabled only with no camera open, no lookup running, no archiving and no
     * pending scan.
     */
    private void updateScanActions() {
        if (cameraButton == null) return;
        ScanGate.PendingScan pending = app.scanGate.getPending();
        boolean locked = pending != null;
        cameraButton.setVisibility(locked ? View.INVISIBLE : View.VISIBLE);
        confirmButton.setVisibility(locked ? View.VISIBLE : View.INVISIBLE);
        cameraButton.setEnabled(cameraRequest == null && !lookupRunning
                && !app.finishing.get() && !locked);
    }

    /**
     * Launches the camera activity under a new UUID token, which also starts the app's camera
     * cycle. If the launch throws, the token and the cycle are rolled back and an error is shown.
     */
    private void openCamera() {
        if (!cameraMode || screen != 0 || cameraRequest != null || lookupRunning
                || app.finishing.get() || app.scanGate.getPending() != null) return;
        retainDraft();
        cameraRequest = UUID.randomUUID().toString();
        updateScanActions();
        app.cameraCycle.start(cameraRequest);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(barcodeInput.getWindowToken(), 0);
        try {
            startActivityForResult(new Intent(this, CameraScanActivity.class)
                    .putExtra("camera_request", cameraRequest), SCAN_CAMERA);
        } catch (RuntimeException exception) {
            cameraRequest = null;
            stopCameraCycle();
            updateScanActions();
            error(getString(R.string.camera_error_title), exception);
        }
    }

    /**
     * Stops automatic camera restarts and also cancels any pending quantity keyboard request,
     * since both follow up on a scan.
     */
    private void stopCameraCycle() {
        app.cameraCycle.stop();
        ui.removeCallbacks(cameraRestart);
        quantityKeyboardToken = null;
        ui.removeCallbacks(quantityKeyboard);
    }

    /**
     * A camera restart needs the scan screen in camera mode, running in the foreground, with no
     * camera, lookup, help, quantity review, archiving or pending scan in progress.
     */
    private boolean canRestartCamera() {
        return resumed && started && !isDestroyed() && !isFinishing() && screen == 0
                && cameraMode && cameraRequest == null && barcodeInput != null
                && !lookupRunning && !helpOpening && !quantityReviewShowing
                && !app.finishing.get() && app.scanGate.getPending() == null;
    }

    /**
     * The restart is posted only when the cycle reports ready; restartCamera checks again, since
     * conditions can change before the post runs.
     */
    private void scheduleCameraRestart() {
        ui.removeCallbacks(cameraRestart);
        if (app.cameraCycle.ready() && canRestartCamera()) ui.post(cameraRestart);
    }

    /**
     * takeNext decides whether this restart may use the cycle, so a restart that is posted more
     * than once opens the camera no more than takeNext allows.
     */
    private void restartCamera() {
        if (canRestartCamera() && app.cameraCycle.takeNext()) openCamera();
    }

    private void scheduleQuantityKeyboard() {
        ui.removeCallbacks(quantityKeyboard);
        if (quantityKeyboardToken != null) ui.post(quantityKeyboard);
    }

    // Replaces only the soft input state bits and keeps the adjust mode.
    private void setKeyboardWindowState(int state) {
        int current = getWindow().getAttributes().softInputMode;
        // Example: with ADJUST_RESIZE | STATE_ALWAYS_HIDDEN set, asking for STATE_UNSPECIFIED,
        // which is 0, leaves just ADJUST_RESIZE.
        int requested = state | (current
                & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
        // The window is updated only when the mode really changes.
        if (current != requested) getWindow().setSoftInputMode(requested);
    }

    /**
     * On the scan screen the keyboard is kept hidden unless a scan is pending and the scanner mode
     * opens a keyboard for quantity. Every other screen leaves the state unspecified.
     */
    private void updateScanKeyboardPolicy() {
        setKeyboardWindowState(screen == 0
                && (app.scanGate.getPending() == null
                || !scannerMode.opensQuantityKeyboard())
                ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

    /**
     * Hides the keyboard only on the scan screen, with no manual entry and no pending scan; the
     * posted Runnable checks the full conditions again.
     */
    private void scheduleBarcodeKeyboardHide() {
        ui.removeCallbacks(barcodeKeyboardHide);
        if (screen == 0 && !manualBarcodeEntry && app.scanGate.getPending() == null) {
            ui.post(barcodeKeyboardHide);
        }
    }

    /**
     * Every condition is checked again when it runs, since focus, screen or scan state may change
     * after the post.
     */
    private void hideBarcodeKeyboard() {
        if (!started || !resumed || screen != 0 || manualBarcodeEntry
                || app.scanGate.getPending() != null || barcodeInput == null
                || !barcodeInput.hasFocus() || !barcodeInput.isAttachedToWindow()) return;
        setKeyboardWindowState(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(barcodeInput.getWindowToken(), 0);
    }

    /**
     * Conditions that make the request obsolete clear the token. Passing conditions, such as no
     * window focus or a dialog being open, return with the token kept, so a later schedule from
     * onResume or a focus gain tries again. The token is cleared only once the IME accepts the
     * request.
     */
    private void showQuantityKeyboard() {
        ScanGate.PendingScan pending = app.scanGate.getPending();
        if (quantityKeyboardToken == null) return;
        if (!scannerMode.opensQuantityKeyboard() || screen != 0 || pending == null
                || !quantityKeyboardToken.equals(pending.token) || quantityInput == null
                || app.scanGate.isConfirming()) {
            quantityKeyboardToken = null;
            return;
        }
        if (!started || !resumed || isFinishing() || isDestroyed() || !hasWindowFocus()
                || cameraRequest != null || lookupRunning || helpOpening
                || quantityReviewShowing || archiveFolderRequired || app.finishing.get()
                || !quantityInput.isEnabled() || !quantityInput.isAttachedToWindow()) return;
        setKeyboardWindowState(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        if (quantityInput.requestFocus()
                && ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(quantityInput, InputMethodManager.SHOW_IMPLICIT)) {
            quantityKeyboardToken = null;
        }
    }

    private void acceptBarcode(String barcode) {
        acceptBarcode(barcode, null);
    }

    /**
     * Validates the barcode, opens a scan in the gate, locks the barcode field and looks up the
     * article on app.io. A camera result keeps the cycle running only if cameraCycle.accepted
     * takes this scan's token; typed or scanned input always stops it.
     */
    private void acceptBarcode(String barcode, String cameraRequestToUse) {
        if (screen != 0 || lookupRunning || app.finishing.get()
                || app.scanGate.getPending() != null) return;
        final ScanGate.PendingScan pending;
        try {
            // An invalid barcode throws, which stops the camera and puts an error on the field.
            pending = app.scanGate.beginScan(Barcode.requireValid(barcode));
        } catch (Exception e) {
            stopCameraCycle();
            barcodeInput.setError("Upišite ispravan barkod bez ; i kontrolnih znakova.");
            return;
        }
        // A null result means the gate did not open a scan, and nothing changes.
        if (pending == null) return;
        if (cameraRequestToUse == null) {
            stopCameraCycle();
        } else if (!app.cameraCycle.accepted(cameraRequestToUse, pending.token)) {
            stopCameraCycle();
        }
        // In modes that open a keyboard for quantity, the request is tied to this scan's token.
        if (scannerMode.opensQuantityKeyboard()) quantityKeyboardToken = pending.token;
        manualBarcodeEntry = false;
        ui.removeCallbacks(barcodeKeyboardHide);
        barcodeInput.setShowSoftInputOnFocus(false);
        updateScanKeyboardPolicy();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(barcodeInput.getWindowToken(), 0);
        // Both tokens are set before the lookup, so retainDraft and workObserver treat the views
        // as showing this scan.
        draftToken = pending.token;
        renderedScanToken = pending.token;
        lookupRunning = true;
        updateScanActions();
        barcodeInput.setEnabled(false);
        int expectedGeneration = generation;
        task(() -> lookupArticle(pending.barcode), lookup -> {
            // lookupRunning is cleared even for stale results; otherwise later scans and the
            // camera would stay blocked.
            lookupRunning = false;
            updateScanActions();
            if (generation == expectedGeneration && screen == 0
                    && app.scanGate.getPending() != null
                    && app.scanGate.getPending().token.equals(pending.token)) {
                showArticle(lookup, pending.barcode);
                quantityInput.setEnabled(true);
                confirmButton.setEnabled(true);
                quantityInput.requestFocus();
                quantityInput.selectAll();
                scheduleQuantityKeyboard();
            }
        }, failure -> {
            // A failed lookup cancels the scan in the gate, so the user can scan again.
            lookupRunning = false;
            app.scanGate.cancel(pending.token);
            if (screen == 0) resetScan();
            error("Pronalaženje artikla", failure);
        });
    }

    /**
     * Without a catalog the label is hidden and the warning banner shows instead. An unknown
     * article shows in the warning colour with its barcode appended.
     */
    private void showArticle(ArticleLookup lookup, String barcode) {
        showCatalogAvailability(lookup.catalogLoaded());
        if (!lookup.catalogLoaded()) {
            articleLabel.setText("");
            articleLabel.setVisibility(View.GONE);
            return;
        }
        Article article = lookup.article();
        articleLabel.setTextColor(article == null ? WARNING : INK);
        articleLabel.setText(ArticlePresentation.details(article)
                + (article == null ? "\n" + barcode : ""));
        articleLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Normalizes the quantity, locks the gate with beginConfirm, and on app.io runs a safety
     * review. The review checks whether the typed text could itself be a barcode; a review other
     * than NONE releases the lock and asks the user to confirm. NONE saves the entry at once.
     */
    private void confirmQuantity() {
        ScanGate.PendingScan pending = app.scanGate.getPending();
        if (pending == null || screen != 0 || lookupRunning || quantityReviewShowing
                || app.scanGate.isConfirming()) return;
        String quantityText = quantityInput.getText().toString();
        final String quantity;
        try {
            quantity = Quantity.normalize(quantityText);
        } catch (Exception e) {
            stopCameraCycle();
            quantityInput.setError("Upišite nenegativnu količinu, npr. 36 ili 12,5.");
            return;
        }
        int expectedGeneration = generation;
        // Returning early when beginConfirm refuses keeps a second confirm, such as Enter plus a
        // tap, from saving twice.
        if (!app.scanGate.beginConfirm(pending.token)) return;
        confirmButton.setEnabled(false);
        quantityInput.setEnabled(false);
        task(() -> {
            String quantityAsBarcode = quantityText.trim();
            // The trimmed text counts as a known barcode only if it has at least
            // MIN_BARCODE_LENGTH characters and matches a catalog article; shorter text skips the
            // lookup.
            boolean knownArticle = quantityAsBarcode.length()
                    >= QuantitySafety.MIN_BARCODE_LENGTH
                    && app.repository.findArticle(quantityAsBarcode) != null;
            QuantitySafety.Review review = QuantitySafety.review(
                    quantityText, pending.barcode, knownArticle);
            if (review != QuantitySafety.Review.NONE) {
                // The lock is released before the review returns, and workObserver, prompted by
                // workChanged, enables the controls again.
                app.scanGate.confirmFailed(pending.token);
                app.workChanged();
                return review;
            }
            return saveConfirmedQuantity(pending, quantity);
        }, result -> {
            // A saved Entry is always finished off, even if the screen changed in the meantime.
            if (result instanceof Entry) {
                quantitySaved(pending, (Entry) result);
                return;
            }
            // The review dialog appears only if the same scan is pending and the field still holds
            // the text that was checked; otherwise the review is dropped.
            if (generation == expectedGeneration && screen == 0 && isCurrentQuantity(pending, quantityText)) {
                reviewQuantity(quantityInput, pending.barcode, quantityText,
                        quantity, (QuantitySafety.Review) result, () -> {
                            if (isCurrentQuantity(pending, quantityText)) {
                                persistQuantity(pending, quantity);
                            }
                        });
            }
        }, failure -> {
            app.scanGate.confirmFailed(pending.token);
            app.workChanged();
            error("Provjera količine", failure);
        });
    }

    /**
     * True only while the scan screen is built, the same scan is pending and the quantity field
     * still holds exactly the given text.
     */
    private boolean isCurrentQuantity(ScanGate.PendingScan pending, String draft) {
        ScanGate.PendingScan activePending = app.scanGate.getPending();
        return screen == 0 && quantityInput != null && activePending != null
                && pending.token.equals(activePending.token)
                && draft.equals(quantityInput.getText().toString());
    }

    /**
     * Runs on a worker. The entry is added under the scan token, and the camera cycle hears of the
     * save only if the gate commit succeeds. On an exception the gate confirm is released, the
     * cycle is told, and the exception is rethrown to the task's failure handler; workChanged
     * fires either way.
     */
    private Entry saveConfirmedQuantity(ScanGate.PendingScan pending, String quantity) {
        Entry entry;
        try {
            entry = app.repository.addEntry(pending.token, pending.barcode, quantity);
            if (app.scanGate.commit(pending.token)) {
                app.cameraCycle.saved(pending.token);
            }
        } catch (RuntimeException e) {
            app.scanGate.confirmFailed(pending.token);
            app.cameraCycle.failed(pending.token);
            throw e;
        } finally {
            app.workChanged();
        }
        return entry;
    }

    /**
     * Runs after the user confirms a review, and needs its own beginConfirm because the review
     * path released the earlier lock.
     */
    private void persistQuantity(ScanGate.PendingScan pending, String quantity) {
        if (!app.scanGate.beginConfirm(pending.token)) return;
        confirmButton.setEnabled(false);
        quantityInput.setEnabled(false);
        task(() -> saveConfirmedQuantity(pending, quantity),
                entry -> quantitySaved(pending, entry), exception -> {
                    if (screen == 0) {
                        confirmButton.setEnabled(true);
                        quantityInput.setEnabled(true);
                    }
                    error("Spremanje stavke nije uspjelo", exception);
                });
    }

    /**
     * Clears the drafts and the views only if they still belong to this scan, then reports the
     * save and lets the camera cycle continue.
     */
    private void quantitySaved(ScanGate.PendingScan pending, Entry entry) {
        if (pending.token.equals(draftToken)) {
            quantityDraft = "";
            barcodeDraft = "";
            draftToken = null;
        }
        if (screen == 0 && pending.token.equals(renderedScanToken)) {
            resetScan();
        }
        toast("Spremljeno: " + entry.barcode + " / " + entry.quantity);
        scheduleCameraRestart();
    }

    /**
     * Only one review dialog is shown at a time. It lists the barcode, the typed text and the
     * normalized quantity, with a warning chosen by review kind. Confirming runs the save only if
     * the field text is unchanged; correcting, cancelling or a changed field stops the camera
     * cycle instead.
     */
    private void reviewQuantity(EditText field, String barcode, String shown,
                                String normalized, QuantitySafety.Review review,
                                Runnable confirm) {
        if (quantityReviewShowing) return;
        quantityReviewShowing = true;
        String warning = review == QuantitySafety.Review.BARCODE
                ? "Moguće je da je u polje količine unesen barkod. Provjerite količinu prije spremanja."
                : review == QuantitySafety.Review.LARGE
                ? "Količina je veća od 10.000. Provjerite da nije unesen barkod."
                : "Unos izgleda kao barkod. Provjerite da je ovo stvarna količina.";
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Provjerite količinu")
                .setMessage("Barkod: " + barcode + "\nUneseno: " + shown
                        + "\nKoličina: " + normalized + "\n\n" + warning)
                .setPositiveButton("Potvrdi količinu", (dialogInterface, which) -> {
                    if (shown.equals(field.getText().toString())) {
                        confirm.run();
                    } else {
                        stopCameraCycle();
                    }
                })
                .setNegativeButton("Ispravi", (dialogInterface, which) -> {
                    stopCameraCycle();
                    field.requestFocus();
                    field.selectAll();
                })
                .create();
        dialog.setOnCancelListener(ignored -> stopCameraCycle());
        dialog.setOnKeyListener((dialogInterface, keyCode, event) ->
                QuantityEditText.isSuffix(keyCode));
        // Every way of closing the dialog clears the flag, and the camera may then restart.
        dialog.setOnDismissListener(ignored -> {
            quantityReviewShowing = false;
            scheduleCameraRestart();
        });
        dialog.show();
        // The positive button may wrap, since its label can be longer than one line.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setSingleLine(false);
    }

    /**
     * Returns the scan screen to an empty barcode. The state is cleared even when no views exist,
     * while the view updates need the scan views. The summary reloads so the count includes a
     * just-saved entry.
     */
    private void resetScan() {
        quantityKeyboardToken = null;
        ui.removeCallbacks(quantityKeyboard);
        manualBarcodeEntry = false;
        ui.removeCallbacks(barcodeKeyboardHide);
        updateScanKeyboardPolicy();
        quantityDraft = "";
        barcodeDraft = "";
        draftToken = null;
        renderedScanToken = null;
        if (barcodeInput == null) return;
        barcodeInput.setEnabled(true);
        barcodeInput.setShowSoftInputOnFocus(false);
        barcodeInput.setText("");
        quantityInput.setText("");
        quantityInput.setEnabled(false);
        confirmButton.setEnabled(false);
        articleLabel.setText("");
        articleLabel.setVisibility(View.GONE);
        updateScanActions();
        barcodeInput.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(barcodeInput.getWindowToken(), 0);
        scheduleBarcodeKeyboardHide();
        refreshScanSummary(generation);
    }

    /**
     * Loads the display entries and the catalog flag as one locked snapshot on app.io. refresh
     * filters them with EntryList.filter into visibleEntries and stores the query in entriesQuery
     * so a rebuild restores it.
     */
    private void buildEntries(int expectedGeneration) {
        entriesCatalogState = app.getCatalogImportState();
        TextView summary = text("Učitavanje...", 16, MUTED);
        content.addView(summary);
        LinearLayout searchRow = row();
        entrySearch = input("Pretraga stavki", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        entrySearch.setText(entriesQuery);
        searchRow.addView(entrySearch, new LinearLayout.LayoutParams(0, -2, 1));
        searchRow.addView(icon(android.R.drawable.ic_menu_close_clear_cancel, "Očisti pretragu",
                () -> entrySearch.setText("")), new LinearLayout.LayoutParams(dp(48), dp(52)));
        content.addView(searchRow);
        FrameLayout listFrame = new FrameLayout(this);
        ListView list = new ListView(this);
        list.setDividerHeight(dp(1));
        list.setDrawSelectorOnTop(true);
        listFrame.addView(list, new FrameLayout.LayoutParams(-1, -1));
        TextView empty = text("Nema evidentiranih stavki.", 16, MUTED);
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(View.GONE);
        listFrame.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        list.setEmptyView(empty);
        content.addView(listFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        Button finish = primaryButton("Završi pikanje", this::finishDialog);
        finish.setVisibility(View.GONE);
        content.addView(finish);

        task(() -> {
            synchronized (app.repository) {
                return new EntrySnapshot(app.repository.entriesForDisplay(),
                        app.repository.catalogCount() > 0);
            }
        }, snapshot -> {
            if (generation != expectedGeneration) return;
            List<Entry> allEntries = snapshot.rows();
            entries.clear();
            entries.addAll(allEntries);
            // The finish button appears only when there is something to archive.
            finish.setVisibility(allEntries.isEmpty() ? View.GONE : View.VISIBLE);
            EntryList entryList = new EntryList(allEntries);
            List<EntryList.Row> visibleEntries = new ArrayList<>();
            BaseAdapter adapter = new BaseAdapter() {
                @Override public int getCount() { return visibleEntries.size(); }
                @Override public Object getItem(int position) { return visibleEntries.get(position).entry; }
                @Override public long getItemId(int position) { return visibleEntries.get(position).entry.id; }
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    EntryList.Row item = visibleEntries.get(position);
                    Entry entry = item.entry;
                    // A recycled row is reused if it is a LinearLayout; its two text children are
                    // created only once.
                    LinearLayout row = convertView instanceof LinearLayout
                            ? (LinearLayout) convertView : column();
                    if (row.getChildCount() == 0) {
                        row.setPadding(dp(8), dp(10), dp(8), dp(10));
                        row.addView(text("", 18, INK));
                        row.addView(text("", 14, MUTED));
                    }
                    // Row backgrounds alternate by position parity, so they follow the filtered
                    // order.
                    row.setBackgroundColor(position % 2 == 0
                            ? getColor(R.color.entry_row_alternate) : Color.WHITE);
                    ((TextView) row.getChildAt(0)).setText(item.number + ".  "
                            + entry.barcode + "   /   " + entry.quantity);
                    TextView article = (TextView) row.getChildAt(1);
                    article.setVisibility(snapshot.catalogLoaded() ? View.VISIBLE : View.GONE);
                    // Without a catalog the article line is hidden. A known entry shows its name
                    // and code, and an unknown one shows the warning text in the warning colour.
                    article.setText(snapshot.catalogLoaded()
                            ? entry.known ? entry.name + "  [" + entry.code + "]"
                            : "Nema u šifarniku" : "");
                    article.setTextColor(entry.known ? MUTED : WARNING);
                    return row;
                }
                @Override public boolean hasStableIds() { return true; }
            };
            Runnable refresh = () -> {
                entriesQuery = entrySearch.getText().toString();
                visibleEntries.clear();
                visibleEntries.addAll(entryList.filter(entriesQuery));
                summary.setText("Prikazano: " + visibleEntries.size() + " / " + allEntries.size()
                        + (snapshot.catalogLoaded()
                        ? "  |  Nepoznato: " + unknownCount(allEntries) : ""));
                empty.setText(allEntries.isEmpty() ? "Nema evidentiranih stavki."
                        : "Nema rezultata pretrage.");
                adapter.notifyDataSetChanged();
                // Each filter change scrolls back to the first row.
                list.setSelection(0);
            };
            list.setAdapter(adapter);
            refresh.run();
            // The watcher is attached after the first refresh, so setting the restored query
            // earlier did not trigger it.
            entrySearch.addTextChangedListener(watcher(refresh));
            list.setOnItemClickListener((parent, view, position, id) ->
                    editEntry(visibleEntries.get(position).entry));
        }, "Učitavanje stavki");
    }

    /**
     * Ignored during archiving. The article is looked up first so the edit dialog can show its
     * details.
     */
    private void editEntry(Entry entry) {
        if (app.finishing.get()) return;
        int expectedGeneration = generation;
        task(() -> lookupArticle(entry.barcode), lookup -> {
            if (generation == expectedGeneration) showEditEntry(entry, lookup);
        }, "Učitavanje detalja artikla");
    }

    /**
     * The Save button's listener is replaced in onShow, so the dialog stays open on invalid input
     * or while a review is needed. Deleting asks for confirmation, deletes on app.io and rebuilds
     * the screen.
     */
    private void showEditEntry(Entry entry, ArticleLookup lookup) {
        Article article = lookup.article();
        EditText quantity = quantityField();
        quantity.setText(entry.quantity);
        quantity.selectAll();
        LinearLayout body = column();
        body.setPadding(dp(20), dp(8), dp(20), dp(8));
        LinearLayout note = column();
        note.setBackgroundColor(getColor(R.color.ak2_yellow));
        note.setPadding(dp(8), dp(8), dp(8), dp(8));
        if (lookup.catalogLoaded()) {
            note.addView(text(ArticlePresentation.details(article), 16,
                    article == null ? WARNING : INK));
        }
        note.addView(text("Barkod: " + entry.barcode, 16, MUTED));
        body.addView(note);
        label(body, getString(R.string.quantity_label));
        body.addView(quantity);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Uredi stavku").setView(scroll)
                .setPositiveButton("Spremi", null)
                .setNeutralButton("Izbriši", (dialogInterface, which) ->
                        new AlertDialog.Builder(this).setTitle("Izbrisati stavku?")
                                .setMessage(entry.barcode + " / " + entry.quantity)
                                .setPositiveButton("Izbriši", (ignored, button) -> task(() -> {
                                    app.repository.deleteEntry(entry.id);
                                    return true;
                                }, ignored2 -> render(), "Brisanje stavke"))
                                .setNegativeButton("Odustani", null).show())
                .setNegativeButton("Odustani", null).create();
        // A one-element array, because the lambdas need a flag they can change. It blocks a second
        // save while one is running.
        final boolean[] saving = {false};
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (saving[0] || quantityReviewShowing) return;
                    String shown = quantity.getText().toString();
                    final String value;
                    try { value = Quantity.normalize(shown); }
                    catch (Exception e) { quantity.setError("Neispravna količina"); return; }
                    saving[0] = true;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    quantity.setEnabled(false);
                    // Runs the same barcode-like safety review as a new scan, and writes the new
                    // quantity only when the review is NONE.
                    task(() -> {
                        String quantityAsBarcode = shown.trim();
                        boolean knownArticle = quantityAsBarcode.length()
                                >= QuantitySafety.MIN_BARCODE_LENGTH
                                && app.repository.findArticle(quantityAsBarcode) != null;
                        QuantitySafety.Review review = QuantitySafety.review(
                                shown, entry.barcode, knownArticle);
                        if (review == QuantitySafety.Review.NONE) {
                            app.repository.updateQuantity(entry.id, value);
                        }
                        return review;
                    }, result -> {
                        saving[0] = false;
                        if (result == QuantitySafety.Review.NONE) {
                            dialog.dismiss(); render();
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            quantity.setEnabled(true);
                            // The review opens only while the edit dialog is still shown;
                            // confirming it writes the quantity without another review.
                            if (dialog.isShowing()) reviewQuantity(quantity, entry.barcode,
                                    shown, value, (QuantitySafety.Review) result, () -> {
                                        if (!dialog.isShowing()) return;
                                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                        quantity.setEnabled(false);
                                        task(() -> { app.repository.updateQuantity(entry.id, value); return true; },
                                                updated -> { dialog.dismiss(); render(); }, failure -> {
                                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                                    quantity.setEnabled(true);
                                                    error("Uređivanje stavke", failure);
                                                });
                                    });
                        }
                    }, failure -> {
                        saving[0] = false;
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        quantity.setEnabled(true);
                        error("Uređivanje stavke", failure);
                    });
                }));
        dialog.show();
    }

    /**
     * Archiving needs a folder and no pending scan. The entries are loaded first; an empty list is
     * an error. Otherwise a name dialog reports the item and unknown counts and archives on
     * confirm.
     */
    private void finishDialog() {
        if (app.finishing.get() || !requireArchiveFolder()) return;
        if (app.scanGate.getPending() != null) {
            error("Nedovršen unos", new Exception(
                    "Potvrdite ili otkažite trenutačni barkod."));
            return;
        }
        int expectedGeneration = generation;
        task(() -> app.repository.entries(), all -> {
            if (generation != expectedGeneration || !started || isDestroyed()) return;
            if (all.isEmpty()) {
                error("Prazno pikanje", new Exception("Nema stavki za arhiviranje."));
                return;
            }
            if (!requireArchiveFolder()) return;
            EditText name = input("Naziv datoteke", InputType.TYPE_CLASS_TEXT);
            LinearLayout body = dialogBody(name);
            body.addView(text("Stavki: " + all.size() + "\nNepoznatih barkodova: "
                    + unknownCount(all), 16, INK), 0);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Završi pikanje").setView(body)
                    .setPositiveButton("Arhiviraj", null)
                    .setNegativeButton("Odustani", null).create();
            // Guards this dialog against a second click, while app.finishing below guards against
            // any other archive run in the app.
            AtomicBoolean active = new AtomicBoolean();
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> {
                        String fileName = name.getText().toString();
                        if (fileName.trim().isEmpty()) {
                            name.setError("Upišite naziv datoteke");
                            return;
                        }
                        if (!requireArchiveFolder()) {
                            dialog.dismiss();
                            return;
                        }
                        // The compare-and-set succeeds for only one caller at a time, so two
                        // archive runs cannot start together.
                        if (active.get()
                                || !app.finishing.compareAndSet(false, true)) {
                            return;
                        }
                        active.set(true);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        status.setText("Arhiviranje...");
                        task(() -> {
                            try {
                                // The record is stored in the app before returning, so a recreated
                                // activity can still show the result through workObserver. The
                                // finally block frees app.finishing even if the archive fails.
                                ArchiveRecord record = app.archiveStorage.finishAndClear(fileName);
                                app.finishedArchive = record;
                                return record;
                            } finally {
                                app.finishing.set(false);
                                app.workChanged();
                            }
                        }, record -> {
                            dialog.dismiss();
                            status.setText("");
                            archiveComplete(record);
                        }, failure -> {
                            active.set(false);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            status.setText("");
                            error("Arhiviranje nije uspjelo. Stavke su sačuvane.", failure);
                        });
                    }));
            dialog.show();
        }, "Priprema pikanja");
    }

    /**
     * Rebuilds the screen first, since the archived entries were cleared, then offers send, share
     * or close. Each choice, and cancelling, clears app.finishedArchive if it still holds this
     * record.
     */
    private void archiveComplete(ArchiveRecord record) {
        if (archiveResultShowing) return;
        archiveResultShowing = true;
        render();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Datoteka je uspješno arhivirana")
                .setMessage(record.name + "\nStavki: " + record.entryCount)
                .setPositiveButton("Pošalji na server", (dialogInterface, which) -> {
                    acknowledgeFinish(record);
                    sendArchive(record);
                })
                .setNeutralButton("Dijeli", (dialogInterface, which) -> {
                    acknowledgeFinish(record);
                    shareArchive(record);
                })
                .setNegativeButton("Zatvori", (dialogInterface, which) -> {
                    acknowledgeFinish(record); render();
                }).create();
        dialog.setOnCancelListener(ignored -> { acknowledgeFinish(record); render(); });
        dialog.setOnDismissListener(ignored -> archiveResultShowing = false);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setSingleLine(false);
    }

    private void acknowledgeFinish(ArchiveRecord record) {
        if (app.finishedArchive != null && app.finishedArchive.id.equals(record.id)) {
            app.finishedArchive = null;
        }
    }

    /**
     * True while the archive result dialog is open; it keeps workObserver from opening a second
     * one.
     */
    private boolean archiveResultShowing;

    /**
     * Needs an archive folder and loads the records on app.io. A record with a negative entryCount
     * shows no item count, and a tapped record offers share or send.
     */
    private void buildArchives(int expectedGeneration) {
        if (!requireArchiveFolder()) return;
        ListView list = new ListView(this);
        list.setDrawSelectorOnTop(true);
        content.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        task(() -> app.archiveStorage.archives(), records -> {
            if (generation != expectedGeneration) return;
            // emptyView adds its text to content, so the ListView can show it when there are no
            // records.
            list.setEmptyView(emptyView("Nema završenih datoteka."));
            list.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return records.size(); }
                @Override public Object getItem(int position) { return records.get(position); }
                @Override public long getItemId(int position) { return position; }
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    ArchiveRecord record = records.get(position);
                    LinearLayout row = column();
                    row.setPadding(dp(8), dp(12), dp(8), dp(12));
                    row.setBackgroundColor(position % 2 == 0 ? Color.WHITE : getColor(R.color.entry_row_alternate));
                    row.addView(text(record.name, 17, INK));
                    row.addView(text(DisplayDates.dateTime(record.createdAt)
                            + (record.entryCount < 0 ? "" : "  |  " + record.entryCount + " stavki"), 14, MUTED));
                    return row;
                }
            });
            list.setOnItemClickListener((parent, view, index, id) -> {
                ArchiveRecord record = records.get(index);
                String[] choices = {"Dijeli datoteku", "Pošalji na server"};
                new AlertDialog.Builder(this).setTitle(record.name).setItems(choices,
                        (dialog, selection) -> {
                            if (selection == 0) shareArchive(record);
                            if (selection == 1) sendArchive(record);
                        }).show();
            });
        }, "Učitavanje arhive");
    }

    /**
     * The file is verified on app.io first. The share intent grants read access to the URI, and
     * the URI is also set as ClipData so the grant covers it.
     */
    private void shareArchive(ArchiveRecord record) {
        task(() -> {
            if (!app.archiveStorage.verify(record)) {
                throw new IOException("Arhivska datoteka nedostaje ili je promijenjena.");
            }
            return Uri.parse(record.uri);
        }, uri -> {
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType(ArchiveStorage.mimeType(record.name))
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, record.name)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setClipData(ClipData.newUri(getContentResolver(), record.name, uri));
            try {
                startActivity(Intent.createChooser(share, "Dijeli datoteku"));
            } catch (Exception e) { error("Dijeljenje datoteke", e); }
        }, "Provjera arhivske datoteke");
    }

    /**
     * beginArchiveSend refuses while another send is running. The job number is captured so the
     * result is reported against this job, and the background task uses only the application
     * object.
     */
    private void sendArchive(ArchiveRecord record) {
        if (!app.beginArchiveSend(record.name)) {
            toast("Prijenos je već u tijeku.");
            return;
        }
        status.setText("Prijenos na server je u tijeku...");
        updateServerSendDialog();
        PikamberApp application = app;
        long sendGeneration = application.getArchiveSendState().job;
        application.network.execute(() -> {
            Exception outcome = null;
            try {
                // try-with-resources closes the loaded settings after the transfer, whether it
                // succeeds or fails.
                try (SmbSettings settings = new SecureSettings(application).load()) {
                    if (settings == null) throw new Exception("Unesite SMB vezu u postavkama.");
                    if (!application.archiveStorage.verify(record)) {
                        throw new IOException("Arhivska datoteka nedostaje ili je promijenjena.");
                    }
                    try (java.io.InputStream input = application.archiveStorage.open(record)) {
                        new SmbTransfer().send(settings, record.name, input);
                    }
                }
            } catch (Exception e) { outcome = e; }
            // Completion is always reported, with null on success or the exception, and the
            // observer then shows the result dialog.
            application.archiveSendCompleted(sendGeneration, outcome);
        });
    }

    /**
     * Builds the settings form. A scanner mode change takes effect at once and is saved through
     * ScannerSettings. Save and Test stay disabled until the stored SMB settings have loaded, so a
     * save cannot replace them with empty fields first.
     */
    private void buildSettings(int expectedGeneration) {
        LinearLayout body = scrollingBody();
        label(body, getString(R.string.scanner_mode_title));
        RadioGroup scannerModes = new RadioGroup(this);
        scannerModes.setOrientation(LinearLayout.VERTICAL);
        RadioButton industrial = new RadioButton(this);
        industrial.setId(R.id.scanner_industrial);
        industrial.setText(R.string.scanner_industrial);
        RadioButton touch = new RadioButton(this);
        touch.setId(R.id.scanner_touch);
        touch.setText(R.string.scanner_touch);
        RadioButton camera = new RadioButton(this);
        camera.setId(R.id.scanner_camera);
        camera.setText(R.string.scanner_camera);
        industrial.setMinimumHeight(dp(48));
        touch.setMinimumHeight(dp(48));
        camera.setMinimumHeight(dp(48));
        scannerModes.addView(industrial, new RadioGroup.LayoutParams(
                -1, RadioGroup.LayoutParams.WRAP_CONTENT));
        scannerModes.addView(touch, new RadioGroup.LayoutParams(
                -1, RadioGroup.LayoutParams.WRAP_CONTENT));
        scannerModes.addView(camera, new RadioGroup.LayoutParams(
                -1, RadioGroup.LayoutParams.WRAP_CONTENT));
        scannerModes.check(scannerMode == ScannerSettings.Mode.CAMERA ? camera.getId()
                : scannerMode == ScannerSettings.Mode.TOUCH_TERMINAL
                ? touch.getId() : industrial.getId());
        scannerModes.setOnCheckedChangeListener((group, id) -> {
            stopCameraCycle();
            scannerMode = id == camera.getId() ? ScannerSettings.Mode.CAMERA
                    : id == touch.getId() ? ScannerSettings.Mode.TOUCH_TERMINAL
                    : ScannerSettings.Mode.PHYSICAL_KEYBOARD;
            cameraMode = scannerMode == ScannerSettings.Mode.CAMERA;
            new ScannerSettings(this).setMode(scannerMode);
        });
        body.addView(scannerModes);
        label(body, "Šifarnik artikala");
        catalogCountLabel = text("", 15, MUTED);
        body.addView(catalogCountLabel);
        catalogSourceLabel = text("", 14, MUTED);
        catalogSourceLabel.setId(R.id.catalog_source);
        body.addView(catalogSourceLabel);
        Spinner encoding = new Spinner(this);
        encoding.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Automatsko kodiranje", "UTF-8", "Windows-1250"}));
        encoding.setSelection(importEncoding.ordinal());
        body.addView(encoding);
        // Ignored during an import or download. It needs the archive folder, because the chosen
        // file is later checked against it. The encoding is read before the picker opens.
        Button load = button(getString(R.string.catalog_load_button), () -> {
            if (app.importing.get() || app.getCatalogDownloadState().running) return;
            if (app.archiveStorage.getTree() == null) {
                toast(getString(R.string.catalog_picker_no_folder));
                return;
            }
            importEncoding = CatalogCsv.Encoding.values()[encoding.getSelectedItemPosition()];
            if (catalogPickerOpening) return;
            catalogPickerOpening = true;
            Intent picker = CatalogDocuments.picker(this);
            try {
                startActivityForResult(picker, IMPORT_CSV);
            } catch (Exception e) {
                catalogPickerOpening = false;
                error("Odabir šifarnika", e);
            }
        });
        load.setId(R.id.catalog_load_button);
        body.addView(load, new LinearLayout.LayoutParams(-1, -2));
        Button download = button(getString(R.string.catalog_download_button),
                this::chooseNetworkCatalog);
        download.setId(R.id.catalog_download_button);
        body.addView(download, new LinearLayout.LayoutParams(-1, -2));
        label(body, "Lokalna arhiva");
        // Shows the decoded last path segment of the folder tree URI.
        body.addView(text(app.archiveStorage.getTree() == null ? "Mapa nije odabrana"
                : Uri.decode(app.archiveStorage.getTree().getLastPathSegment()), 14, MUTED));
        body.addView(button("Odaberi mapu arhive", this::chooseFolder));
        label(body, "Windows server (SMB2 / SMB3)");
        host = labeledInput(body, "Ime servera ili IP adresa", InputType.TYPE_CLASS_TEXT);
        share = labeledInput(body, "Mapa", InputType.TYPE_CLASS_TEXT);
        username = labeledInput(body, "Korisničko ime", InputType.TYPE_CLASS_TEXT);
        label(body, "Lozinka");
        LinearLayout passwordRow = row();
        password = input("Lozinka", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        passwordRow.addView(password, new LinearLayout.LayoutParams(0, -2, 1));
        passwordVisibilityButton = icon(R.drawable.ic_password_visibility,
                getString(R.string.smb_password_show), () -> {
                    setPasswordVisible(!passwordVisibilityButton.isSelected());
                    password.requestFocus();
                });
        passwordVisibilityButton.setId(R.id.smb_password_visibility);
        // The framework does not save this button's state, so the password starts masked after a
        // recreation.
        passwordVisibilityButton.setSaveEnabled(false);
        passwordRow.addView(passwordVisibilityButton,
                new LinearLayout.LayoutParams(dp(52), dp(52)));
        setPasswordVisible(false);
        body.addView(passwordRow);
        domain = labeledInput(body, "Domena (neobavezno)", InputType.TYPE_CLASS_TEXT);
        Button save = primaryButton("Spremi SMB postavke", () -> saveSettings(false));
        Button test = button("Testiraj vezu", () -> saveSettings(true));
        body.addView(save);
        body.addView(test);

        task(() -> app.repository.catalogInfo(), info -> {
            if (generation == expectedGeneration) showCatalogInfo(info);
        }, "Učitavanje šifarnika");
        save.setEnabled(false);
        test.setEnabled(false);
        // If the screen changed before the load finished, the settings are closed and nothing else
        // is done. The password character array is zeroed after its text is copied into the field.
        task(() -> new SecureSettings(app).load(), settings -> {
            if (generation != expectedGeneration) {
                if (settings != null) settings.close();
                return;
            }
            if (settings != null) {
                host.setText(settings.getHost());
                share.setText(settings.getFolderPath());
                username.setText(settings.getUsername());
                domain.setText(settings.getDomain());
                char[] secret = settings.getPassword();
                password.setText(new String(secret));
                java.util.Arrays.fill(secret, '\0');
                settings.close();
            }
            save.setEnabled(true);
            test.setEnabled(true);
        }, failure -> {
            if (generation == expectedGeneration) {
                save.setEnabled(true);
                test.setEnabled(true);
            }
            error("Učitavanje SMB postavki", failure);
        });
    }

    private void showCatalogInfo(Repository.CatalogInfo info) {
        if (catalogCountLabel == null || catalogSourceLabel == null) return;
        catalogCountLabel.setText("Učitanih artikala: " + info.count);
        catalogSourceLabel.setText(info.source == null
                ? "Izvor: nije zabilježen" : info.source.description());
    }

    /**
     * Builds SmbSettings from the fields; the entered password array is zeroed in finally,
     * whatever the outcome. The settings are saved on app.network and, for a test, also checked.
     * app.sending lets only one test or catalog listing run at a time.
     */
    private void saveSettings(boolean test) {
        char[] entered = password.getText().toString().toCharArray();
        SmbSettings settings;
        try {
            settings = SmbSettings.fromFolder(host.getText().toString(),
                    share.getText().toString(), username.getText().toString(),
                    domain.getText().toString(), entered);
        } catch (Exception e) { error("Neispravne SMB postavke", e); return; }
        finally { java.util.Arrays.fill(entered, '\0'); }
        // A test refused because a network job is running closes the settings it built and stops.
        if (test && !app.sending.compareAndSet(false, true)) {
            settings.close(); toast("Prijenos je već u tijeku."); return;
        }
        if (test) status.setText("Testiranje veze...");
        app.network.execute(() -> {
            Exception failure = null;
            try (SmbSettings verified = settings) {
                new SecureSettings(app).save(verified);
                if (test) new SmbTransfer().test(verified);
            } catch (Exception e) { failure = e; }
            finally { if (test) { app.sending.set(false); app.workChanged(); } }
            Exception outcome = failure;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (test) status.setText("");
                if (outcome != null) {
                    error(test ? "Test veze nije uspio" : "Spremanje SMB postavki", outcome);
                } else if (test) {
                    new AlertDialog.Builder(this).setTitle("Veza je ispravna")
                            .setMessage("Provjereni su pristup mapi i pisanje datoteke.")
                            .setPositiveButton("U redu", null).show();
                } else {
                    toast("SMB postavke su spremljene.");
                }
            });
        });
    }

    /**
     * Opens a tree picker limited to local storage, with persistable read and write grants and a
     * fixed starting location; the result arrives as SELECT_FOLDER.
     */
    private void chooseFolder() {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        picker.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        picker.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments"));
        try { startActivityForResult(picker, SELECT_FOLDER); }
        catch (Exception e) { error("Odabir mape arhive", e); }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == SCAN_CAMERA) {
            if (cameraRequest == null || (data != null
                    && !cameraRequest.equals(data.getStringExtra("camera_request")))) {
                return;
            }
            String completedCycle = cameraRequest;
            cameraRequest = null;
            updateScanActions();
            // With no intent there is nothing to read, and the cycle stops.
            if (data == null) {
                stopCameraCycle();
                return;
            }
            if (result != Activity.RESULT_OK) {
                stopCameraCycle();
                String cameraError = data.getStringExtra("camera_error");
                if (cameraError != null) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.camera_error_title)
                            .setMessage(cameraError)
                            .setPositiveButton(R.string.camera_acknowledge, null)
                            .show();
                }
                return;
            }
            // A barcode that arrives after the screen, the mode or the scan state changed is
            // discarded.
            if (screen != 0 || !cameraMode || barcodeInput == null
                    || app.scanGate.getPending() != null || app.finishing.get()) {
                stopCameraCycle();
                return;
            }
            String cameraPayload = data.getStringExtra("camera_barcode");
            final String cameraBarcode;
            try {
                cameraBarcode = Barcode.requireValid(cameraPayload);
            } catch (RuntimeException e) {
                stopCameraCycle();
                barcodeInput.setError(getString(R.string.camera_invalid_barcode));
                return;
            }
            barcodeInput.setText(cameraBarcode);
            acceptBarcode(cameraBarcode, completedCycle);
            return;
        }
        // Any picker result clears the flag, including a cancel.
        if (request == IMPORT_CSV) catalogPickerOpening = false;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri selected = data.getData();
        if (request == SELECT_FOLDER) {
            // The folder is stored on app.io, and the failure message says it must be on local
            // storage.
            task(() -> {
                app.archiveStorage.setTree(selected);
                return true;
            }, ignored -> { toast("Mapa arhive je spremljena."); render(); },
                    "Mapa mora biti dostupna u lokalnoj memoriji terminala");
        }
        // Refused while a download is running or if beginCatalogImport declines. The job number is
        // captured, the file is checked against the archive folder, and the catalog is imported.
        // Success or failure is reported to the app for that job.
        if (request == IMPORT_CSV) {
            if (app.getCatalogDownloadState().running) return;
            if (!app.beginCatalogImport(false)) return;
            updateCatalogImportDialog();
            CatalogCsv.Encoding encoding = importEncoding;
            PikamberApp application = app;
            long importJob = application.getCatalogImportState().job;
            application.io.execute(() -> {
                try {
                    CatalogDocuments.requireArchiveCsv(application.getContentResolver(),
                            application.archiveStorage.getTree(), selected);
                    try (CatalogStorage.Selection catalog =
                                 application.catalogStorage.selection(selected)) {
                        int count = application.repository.importCatalog(
                                catalog.input, encoding, catalog.source);
                        application.catalogImportSucceeded(importJob, count);
                    }
                } catch (Exception e) {
                    application.catalogImportFailed(importJob,
                            "Uvoz nije uspio. Prethodni šifarnik je sačuvan.", e);
                }
            });
        }
    }

    /**
     * Needs an archive folder and opens the folder picker otherwise. It takes app.sending as the
     * network lock and lists the CSV catalogs on app.network. The lock is released before the list
     * is shown.
     */
    private void chooseNetworkCatalog() {
        if (app.importing.get() || app.getCatalogDownloadState().running) return;
        if (app.archiveStorage.getTree() == null) {
            toast("Najprije odaberite lokalnu mapu arhive.");
            chooseFolder();
            return;
        }
        if (!app.sending.compareAndSet(false, true)) {
            toast("Mrežna operacija je već u tijeku.");
            return;
        }
        int expectedGeneration = generation;
        status.setText("Učitavanje mrežne mape...");
        app.network.execute(() -> {
            Exception failure = null;
            try (SmbSettings settings = new SecureSettings(app).load()) {
                if (settings == null) {
                    throw new IOException("Unesite i spremite SMB postavke.");
                }
                List<CatalogFile> files = new SmbTransfer().listCatalogs(settings);
                String serverHost = settings.getHost();
                String folderPath = settings.getFolderPath();
                app.sending.set(false);
                app.workChanged();
                // The list is shown only if the screen was not rebuilt and no import has started
                // meanwhile. The host and folder are passed along so the download can detect
                // changed settings.
                runOnUiThread(() -> {
                    if (isDestroyed() || expectedGeneration != generation
                            || app.importing.get()) {
                        return;
                    }
                    if (files.isEmpty()) {
                        error("Preuzimanje šifarnika", new Exception(
                                "U konfiguriranoj mapi nema CSV datoteka."));
                    } else {
                        showNetworkCatalogs(files, serverHost, folderPath);
                    }
                });
                // Returning here skips the shared failure path below.
                return;
            } catch (Exception e) {
                failure = e;
            }
            app.sending.set(false);
            app.workChanged();
            Exception cause = failure;
            runOnUiThread(() -> {
                if (!isDestroyed() && expectedGeneration == generation) {
                    error("Mrežna mapa nije dostupna. Provjerite SMB postavke i vezu.", cause);
                }
            });
        });
    }

    /**
     * Each label has two lines, the name at 17 sp and the date at 13 sp. The second span starts
     * one character after the name, skipping the newline.
     */
    private void showNetworkCatalogs(List<CatalogFile> files, String serverHost,
                                     String folderPath) {
        CharSequence[] labels = new CharSequence[files.size()];
        boolean[] selected = new boolean[files.size()];
        for (int i = 0; i < files.size(); i++) {
            CatalogFile file = files.get(i);
            SpannableString label = new SpannableString(file.name + "\n"
                    + new CatalogSource(file.name, file.createdAt, file.modifiedAt).dateLabel());
            int primarySize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    17, getResources().getDisplayMetrics()));
            int secondarySize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    13, getResources().getDisplayMetrics()));
            label.setSpan(new android.text.style.AbsoluteSizeSpan(primarySize), 0,
                    file.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setSpan(new android.text.style.AbsoluteSizeSpan(secondarySize),
                    file.name.length() + 1, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            labels[i] = label;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.catalog_download_select)
                .setMultiChoiceItems(labels, selected, (dialogInterface, which, checked) -> {
                    // The count is taken again after each toggle; Download is enabled only while
                    // at least one file is checked.
                    selected[which] = checked;
                    int count = 0;
                    for (boolean value : selected) if (value) count++;
                    ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE)
                            .setEnabled(count > 0);
                })
                .setPositiveButton(R.string.catalog_download_confirm, (dialogInterface, which) -> {
                    List<CatalogFile> chosen = new ArrayList<>();
                    for (int i = 0; i < files.size(); i++) {
                        if (selected[i]) chosen.add(files.get(i));
                    }
                    downloadCatalogs(chosen, serverHost, folderPath);
                })
                .setNegativeButton("Odustani", null)
                .create();
        dialog.show();
        // The list is at least 88 dp per file, for up to three files; for example, five files give
        // 3 * 88 = 264 dp.
        dialog.getListView().setMinimumHeight(dp(Math.min(3, files.size()) * 88));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * A job number of 0 means the download was refused. The worker reloads the settings and
     * rejects them if the host or folder changed since the listing. It then reconciles storage and
     * receives each file with a size limit, reporting progress before each file.
     */
    private void downloadCatalogs(List<CatalogFile> files, String serverHost,
                                  String folderPath) {
        long downloadJob = app.beginCatalogDownload(files.size());
        if (downloadJob == 0) return;
        updateCatalogDownloadDialog();
        PikamberApp application = app;
        application.network.execute(() -> {
            int completed = 0;
            try {
                try (SmbSettings settings = new SecureSettings(application).load()) {
                    if (settings == null) {
                        throw new IOException("Unesite i spremite SMB postavke.");
                    }
                    if (!serverHost.equals(settings.getHost())
                            || !folderPath.equals(settings.getFolderPath())) {
                        throw new IOException("SMB mapa je promijenjena. Ponovno odaberite datoteku.");
                    }
                    application.catalogStorage.reconcile();
                    for (CatalogFile file : files) {
                        application.catalogDownloadProgress(downloadJob, completed, file.name);
                        application.catalogStorage.receive(file.name,
                                sink -> new SmbTransfer().downloadCatalog(
                                        settings, file.name, sink, Repository.MAX_CATALOG_BYTES));
                        // Counts only files that were received in full, so a failure reports how
                        // many finished.
                        completed++;
                    }
                }
            } catch (Exception e) {
                application.catalogDownloadCompleted(downloadJob, completed, e);
                return;
            } catch (Throwable e) {
                application.catalogDownloadCompleted(downloadJob, completed, null);
                throw e;
            }
            application.catalogDownloadCompleted(downloadJob, completed, null);
        });
    }

    // Enter, Tab and numpad Enter from hardware scanners confirm the field.
    private void terminator(EditText field, Runnable confirm, int imeAction) {
        field.setOnKeyListener((view, keyCode, event) -> {
            boolean enter = keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (!enter) return false;
            // Only the first key-down runs confirm. Key-up and repeats are still consumed, so Tab
            // does not move focus and nothing fires twice.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) confirm.run();
            return true;
        });
        field.setOnEditorActionListener((view, actionId, event) -> {
            // Only editor actions without a KeyEvent, such as a soft keyboard action, count here;
            // hardware keys are handled by the key listener above.
            boolean keyboard = event == null && (actionId == imeAction || actionId == EditorInfo.IME_NULL);
            if (keyboard) { confirm.run(); return true; }
            return false;
        });
    }

    /**
     * Uses an error dialog titled with the given action as the failure handler.
     */
    private <T> void task(Callable<T> work, Consumer<T> success, String action) {
        task(work, success, exception -> error(action, exception));
    }

    // Runs work on the io executor and delivers the result on the UI thread;
    // a closeable result that arrives after destruction is closed instead.
    private <T> void task(Callable<T> work, Consumer<T> success, Consumer<Exception> failure) {
        app.io.execute(() -> {
            try {
                T value = work.call();
                runOnUiThread(() -> {
                    if (!isDestroyed()) success.accept(value);
                    else if (value instanceof AutoCloseable) {
                        try { ((AutoCloseable) value).close(); } catch (Exception ignored) { }
                    }
                });
            } catch (Exception e) { runOnUiThread(() -> { if (!isDestroyed()) failure.accept(e); }); }
        });
    }

    /**
     * Every error stops the camera cycle before the dialog appears, and a null exception message
     * falls back to a generic text.
     */
    private void error(String action, Exception exception) {
        if (isDestroyed()) return;
        stopCameraCycle();
        String message = exception.getMessage();
        new AlertDialog.Builder(this).setTitle(action)
                .setMessage(message == null ? "Operacija nije uspjela. Pokušajte ponovno." : message)
                .setPositiveButton("U redu", null).show();
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    private int unknownCount(List<Entry> all) {
        int count = 0; for (Entry entry : all) if (!entry.known) count++; return count;
    }

    /**
     * Converts dp to pixels with the display density and rounds; for example, density 2.0 makes
     * dp(52) equal 104.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); return view;
    }

    private void label(LinearLayout parent, String value) {
        TextView view = text(value, 16, INK); view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(14), 0, dp(4)); parent.addView(view);
    }

    private EditText input(String hint, int type) {
        EditText edit = new EditText(this); edit.setSingleLine(true); edit.setInputType(type);
        edit.setHint(hint); edit.setTextSize(18); edit.setMinimumHeight(dp(52));
        edit.setPadding(dp(8), dp(6), dp(8), dp(6)); return edit;
    }

    /**
     * Quantity fields use QuantityEditText instead of the plain input helper.
     */
    private EditText quantityField() {
        QuantityEditText edit = new QuantityEditText(this);
        edit.setHint(R.string.quantity_label);
        edit.setTextSize(18); edit.setMinimumHeight(dp(52));
        edit.setPadding(dp(8), dp(6), dp(8), dp(6)); return edit;
    }

    private EditText labeledInput(LinearLayout parent, String labelText, int type) {
        label(parent, labelText); EditText edit = input(labelText, type); parent.addView(edit); return edit;
    }

    private Button button(String value, Runnable action) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false);
        button.setTextSize(16); button.setTextColor(accent); button.setMinimumHeight(dp(52));
        button.setOnClickListener(view -> action.run()); return button;
    }

    /**
     * A disabled button gets a grey background and muted text, and an enabled one the accent
     * background and white text. The first matching state wins, so the empty set acts as the
     * default.
     */
    private Button primaryButton(String value, Runnable action) {
        Button button = button(value, action);
        button.setBackgroundTintList(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{Color.rgb(224, 224, 224), accent}));
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{MUTED, Color.WHITE}));
        return button;
    }

    /**
     * Only onTextChanged runs the action, so it runs on every edit, including setText.
     */
    private TextWatcher watcher(Runnable action) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { action.run(); }
            @Override public void afterTextChanged(Editable s) { }
        };
    }

    private ImageButton icon(int source, String label, Runnable action) {
        ImageButton button = new ImageButton(this); button.setImageResource(source);
        button.setContentDescription(label); button.setTooltipText(label);
        button.setOnClickListener(view -> action.run()); return button;
    }

    /**
     * Adds a ScrollView that fills content and returns its inner column for the screen's views.
     */
    private LinearLayout scrollingBody() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout body = column(); body.setPadding(dp(4), 0, dp(4), dp(12));
        scroll.addView(body); content.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        return body;
    }

    private LinearLayout dialogBody(View child) {
        LinearLayout body = column(); body.setPadding(dp(20), dp(8), dp(20), dp(8));
        body.addView(child); return body;
    }

    private TextView emptyView(String value) {
        TextView view = text(value, 16, MUTED); view.setGravity(Gravity.CENTER);
        content.addView(view); return view;
    }
}
