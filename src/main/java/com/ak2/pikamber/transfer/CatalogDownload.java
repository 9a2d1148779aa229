/*
 * Decides whether a remote entry counts as an importable CSV and copies its bytes to an output
 * while enforcing a size measured beforehand. isCsv adds an extension check on top of
 * RemotePaths.finalName. copy checks for thread interruption before each read and fails if the
 * bytes copied differ from the declared size.
 */
package com.ak2.pikamber.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class CatalogDownload {
    private CatalogDownload() {
    }

    public static boolean isCsv(final String name, final boolean directory) {
        // The extension test ignores case, so "DATA.CSV" passes, but a directory named "x.csv"
        // does not.
        if (directory || name == null || !name.toLowerCase(Locale.ROOT).endsWith(".csv")) {
            return false;
        }
        try {
            RemotePaths.finalName(name);
            return true;
        } catch (final IllegalArgumentException ignored) {
            return false;
        }
    }

    public static void copy(
            final InputStream input, final OutputStream output, final long size, final long maximum)
            throws IOException {
        // size is the length reported before copying; for example, size 0, or size 11 with maximum
        // 10, fails before any byte is read.
        if (size <= 0 || size > maximum) throw new IOException("CSV is empty or exceeds the import size limit");
        final byte[] buffer = new byte[8192];
        long copied = 0;
        while (true) {
            TransferPublisher.checkInterrupted();
            int read = input.read(buffer);
            if (read < 0) break;
            if (read == 0) {
                // A zero-length read is not end of stream; fall back to a single-byte read.
                final int single = input.read();
                if (single < 0) break;
                buffer[0] = (byte) single;
                read = 1;
            }
            copied += read;
            // This is checked before writing, so output never receives more than size bytes.
            if (copied > size || copied > maximum) throw new IOException("CSV changed while downloading");
            output.write(buffer, 0, read);
        }
        if (copied != size) throw new IOException("CSV download is incomplete");
        output.flush();
    }
}
