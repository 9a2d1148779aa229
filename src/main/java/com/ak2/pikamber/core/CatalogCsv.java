/*
 * Reads a semicolon-separated catalog of eleven-column rows into Article objects. The bytes are
 * read fully, decoded strictly, checked for quote placement and then parsed with Apache Commons
 * CSV. An exact header is skipped, and so are rows with a blank barcode. A barcode may repeat only
 * with the same code and name. Each bad record raises an IOException naming its record number, and
 * a catalog with no article also fails.
 */
package com.ak2.pikamber.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public final class CatalogCsv {
    public enum Encoding { AUTO, UTF8, WINDOWS1250 }

    /**
     * The only accepted header: these names, in lower case, in this order, and only as record 1.
     */
    private static final String[] HEADER = {
            "sifra", "naziv", "barcode", "kat_broj", "stanje", "dodatno_polje",
            "roba_id", "krobe_id", "mpc", "siframt", "sifragr"
    };
    private static final Charset WINDOWS_1250 = Charset.forName("windows-1250");
    /**
     * Semicolon-delimited RFC 4180 with nothing trimmed and empty lines kept, so a blank line
     * becomes a record and fails the eleven-field check.
     */
    private static final CSVFormat FORMAT = CSVFormat.RFC4180.builder()
            .setDelimiter(';')
            .setIgnoreEmptyLines(false)
            .setIgnoreSurroundingSpaces(false)
            .setTrim(false)
            .setLenientEof(false)
            .setTrailingData(false)
            .get();

    private CatalogCsv() {
    }

    public static List<Article> read(InputStream input) throws IOException {
        return read(input, Encoding.AUTO);
    }

    /** AUTO tries UTF-8 first and falls back to Windows-1250 when there is no BOM. */
    public static List<Article> read(InputStream input, Encoding encoding) throws IOException {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(encoding, "encoding");
        String text = decode(readBytes(input), encoding);
        // Quote placement is checked on the whole decoded text first, so malformed quoting is
        // reported by line before the parser runs.
        validateQuotes(text);
        List<Article> result = new ArrayList<>();
        Map<String, Article> byBarcode = new HashMap<>();
        try (CSVParser parser = FORMAT.parse(new StringReader(text))) {
            for (CSVRecord record : parser.getRecords()) {
                if (record.size() != Article.FIELD_COUNT) {
                    throw invalid(record, "Expected eleven fields, found " + record.size());
                }
                String[] values = record.values();
                // values() is compared exactly, so a header that differs in case or spacing is not
                // skipped and reaches the check below.
                if (Arrays.equals(HEADER, values)) {
                    if (record.getRecordNumber() != 1) {
                        throw invalid(record, "Header is only allowed as the first record");
                    }
                    continue;
                }
                // A first record with at least ten header-like names that is not an exact match is
                // rejected instead of being read as an article.
                if (record.getRecordNumber() == 1 && looksLikeHeader(values)) {
                    throw invalid(record, "Header names and order must match exactly");
                }
                if (values[2].trim().isEmpty()) continue;
                Article article;
                try {
                    // Constructor errors, such as a barcode containing a quote, are rethrown as
                    // IOException with the record number.
                    article = new Article(values);
                } catch (IllegalArgumentException error) {
                    throw new IOException("Record " + record.getRecordNumber() + ": " + error.getMessage(), error);
                }
                // A repeated barcode with the same code and name is accepted and both rows stay in
                // the result; only the map entry is replaced.
                Article previous = byBarcode.get(article.getBarcode());
                if (previous != null && (!previous.getCode().equals(article.getCode())
                        || !previous.getName().equals(article.getName()))) {
                    throw invalid(record, "Conflicting code or name for duplicate barcode");
                }
                byBarcode.put(article.getBarcode(), article);
                result.add(article);
            }
        }
        if (result.isEmpty()) throw new IOException("\u0160ifarnik ne sadr\u017ei nijedan artikl s barkodom.");
        return result;
    }

    /**
     * Counts values equal to any header name, ignoring case and surrounding spaces. The header
     * with "Sifra" capitalised scores 11, and with one misspelt name it still scores 10, so both
     * reach the threshold.
     */
    private static boolean looksLikeHeader(String[] values) {
        int known = 0;
        for (String value : values) {
            for (String name : HEADER) {
                if (name.equalsIgnoreCase(value.trim())) { known++; break; }
            }
        }
        return known >= HEADER.length - 1;
    }

    private static IOException invalid(CSVRecord record, String message) {
        return new IOException("Record " + record.getRecordNumber() + ": " + message);
    }

    private static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (read > 0) {
                output.write(buffer, 0, read);
                continue;
            }
            // A zero-length read falls back to a single-byte read to make progress.
            int single = input.read();
            if (single == -1) break;
            output.write(single);
        }
        return output.toByteArray();
    }

    /**
     * UTF8 fails on invalid UTF-8, and WINDOWS1250 refuses a BOM. AUTO drops a BOM and tries
     * UTF-8. If that fails, it throws when a BOM was present. Otherwise it decodes the same bytes
     * as Windows-1250, so a file with single-byte accented letters is still read.
     */
    private static String decode(byte[] bytes, Encoding encoding) throws IOException {
        boolean bom = bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF
                && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF;
        if (bom && encoding == Encoding.WINDOWS1250) {
            throw new IOException("UTF-8 BOM conflicts with WINDOWS1250 encoding");
        }
        int skip = bom ? 3 : 0;
        if (encoding == Encoding.WINDOWS1250) {
            return decodeStrict(bytes, skip, WINDOWS_1250);
        }
        try {
            return decodeStrict(bytes, skip, StandardCharsets.UTF_8);
        } catch (CharacterCodingException utf8Error) {
            if (encoding == Encoding.UTF8 || bom) {
                throw new IOException("Catalog is not valid UTF-8", utf8Error);
            }
            try {
                return decodeStrict(bytes, 0, WINDOWS_1250);
            } catch (CharacterCodingException legacyError) {
                legacyError.addSuppressed(utf8Error);
                throw new IOException("Catalog is neither valid UTF-8 nor Windows-1250", legacyError);
            }
        }
    }

    /**
     * REPORT makes bad or unmappable bytes throw instead of becoming replacement characters, which
     * is what lets AUTO notice the wrong encoding.
     */
    private static String decodeStrict(byte[] bytes, int offset, Charset charset) throws CharacterCodingException {
        return charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, offset, bytes.length - offset))
                .toString();
    }

    /**
     * Position within the current field: START before any character, UNQUOTED in plain text,
     * QUOTED inside quotes, CLOSED right after the closing quote.
     */
    private enum QuoteState { START, UNQUOTED, QUOTED, CLOSED }

    /**
     * A quote may only open a field, "" inside quotes is an escaped quote, and only a semicolon or
     * a line break may follow a closing quote. For example a"b fails at the quote and "ab"c fails
     * at c.
     */
    private static void validateQuotes(String text) throws IOException {
        QuoteState state = QuoteState.START;
        long line = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (state == QuoteState.QUOTED) {
                if (c == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') i++;
                    else state = QuoteState.CLOSED;
                }
            } else if (c == ';' || c == '\r' || c == '\n') {
                state = QuoteState.START;
            } else if (c == '"' && state == QuoteState.START) {
                state = QuoteState.QUOTED;
            } else if (c == '"' || state == QuoteState.CLOSED) {
                throw new IOException("Line " + line + ": Malformed CSV quote placement");
            } else {
                state = QuoteState.UNQUOTED;
            }
            // && binds tighter than ||, so LF always counts a line and CR counts only when no LF
            // follows. CRLF therefore advances the counter once.
            if (c == '\n' || c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n')) line++;
        }
        if (state == QuoteState.QUOTED) throw new IOException("Line " + line + ": Unclosed quoted field");
    }
}
