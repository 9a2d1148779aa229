/*
 * Writes entries as UTF-8 lines of barcode, semicolon and quantity, each ending in CRLF, with no
 * header and no quoting.
 */
package com.ak2.pikamber.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CsvExport {
    private CsvExport() {
    }

    public static void write(List<Entry> entries, OutputStream output) throws IOException {
        Objects.requireNonNull(entries, "entries");
        Objects.requireNonNull(output, "output");
        // Every barcode in the copy is checked before anything is written, so an invalid entry
        // throws with the output untouched.
        List<Entry> copy = new ArrayList<>(entries);
        for (Entry entry : copy) {
            Objects.requireNonNull(entry, "entry");
            Barcode.requireValid(entry.barcode);
        }
        Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        for (Entry entry : copy) {
            writer.write(entry.barcode);
            writer.write(';');
            writer.write(entry.quantity);
            writer.write("\r\n");
        }
        // The writer is flushed, not closed, so the caller's stream stays open and the caller
        // still owns closing it.
        writer.flush();
    }
}
