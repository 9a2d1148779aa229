package com.ak2.pikamber.start;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.ak2.pikamber.stubs.LocalDocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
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
        return Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info).get();
    }

    /** The tree uri that the system folder picker answers with for the volume's Documents. */
    public static Uri documentsTree(LocalDocumentsProvider provider) {
        new File(provider.root(), "Documents").mkdirs();
        return DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY,
                "primary:Documents");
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
}
