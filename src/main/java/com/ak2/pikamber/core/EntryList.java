/*
 * Builds a newest-first list of rows, each keeping its entry and its 1-based position in the
 * chronological input. filter returns the rows whose barcode, code or name contains the query.
 */
package com.ak2.pikamber.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Provides reverse-order, case-insensitive search over precomputed fields. */
public final class EntryList {
    private final List<Row> newestFirst = new ArrayList<>();

    public EntryList(List<Entry> chronological) {
        // Walks backwards so the last entry comes first; with three entries the rows are numbered
        // 3, 2, 1.
        for (int i = chronological.size() - 1; i >= 0; i--)
            newestFirst.add(new Row(chronological.get(i), i + 1));
    }

    public List<Row> filter(String query) {
        // A null or blank query matches every row, and only the query is trimmed, never the
        // fields.
        String lowerQuery = searchable(query).trim();
        List<Row> matches = new ArrayList<>();
        for (Row row : newestFirst) {
            if (lowerQuery.isEmpty() || row.barcode.contains(lowerQuery)
                    || row.code.contains(lowerQuery) || row.name.contains(lowerQuery)) {
                matches.add(row);
            }
        }
        return matches;
    }

    private static String searchable(String value) {
        // Locale.ROOT keeps lowercasing independent of the default locale. Null becomes empty
        // text, so a missing code or name never matches a non-empty query.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    public static final class Row {
        public final Entry entry;
        public final int number;
        private final String barcode;
        private final String code;
        private final String name;

        private Row(Entry entry, int number) {
            this.entry = entry;
            this.number = number;
            barcode = searchable(entry.barcode);
            code = searchable(entry.code);
            name = searchable(entry.name);
        }
    }
}
