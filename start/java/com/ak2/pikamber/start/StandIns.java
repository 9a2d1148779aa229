package com.ak2.pikamber.start;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import com.ak2.pikamber.PikamberApp;
import com.ak2.pikamber.stubs.LocalDocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Puts the stand-ins of stubs/ in place of the host's parts, for the start and the tests. */
public final class StandIns {
    private StandIns() {
    }

    /** Registers the documents provider stand-in under the device provider's authority. */
    public static LocalDocumentsProvider documents() {
        ProviderInfo info = new ProviderInfo();
        info.authority = LocalDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        LocalDocumentsProvider documents =
                Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info).get();
        Bridge bridge = new Bridge(documents);
        bridge.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(info.authority, bridge);
        return documents;
    }

    /** The tree uri that the system folder picker answers with for the volume's Documents. */
    public static Uri documentsTree(LocalDocumentsProvider provider) {
        new File(provider.root(), "Documents").mkdirs();
        return DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY,
                "primary:Documents");
    }

    /** Lets the app's queued background work and the main looper run until both are quiet. */
    public static void settle(PikamberApp app) {
        for (int round = 0; round < 6; round++) {
            try {
                app.io.submit(() -> { }).get(60, TimeUnit.SECONDS);
                app.network.submit(() -> { }).get(60, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the app's background work has shown its result. */
    public static void await(BooleanSupplier done, long seconds) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric's ContentResolver hands a query to a provider in the pre-Android-O form, which
     * DocumentsProvider refuses, where a device uses the Bundle form: this passes each call on in
     * the form that a device uses.
     */
    private static final class Bridge extends ContentProvider {
        private final DocumentsProvider documents;

        Bridge(DocumentsProvider documents) {
            this.documents = documents;
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
                            String sortOrder) {
            return documents.query(uri, projection,
                    ContentResolver.createSqlQueryBundle(selection, arguments, sortOrder), null);
        }

        @Override
        public Bundle call(String method, String argument, Bundle extras) {
            return documents.call(method, argument, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override public String getType(Uri uri) { return documents.getType(uri); }
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    }
}
