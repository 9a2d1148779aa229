/*
 * Turns free text into a file base name, and generate adds .txt to it. safeBase replaces
 * characters that file systems reject with underscores and drops trailing dots and spaces and one
 * .txt or .csv ending. It caps the length at 180 chars, falls back to "export" when nothing is
 * left and prefixes an underscore to reserved device names.
 */
package com.ak2.pikamber.core;

import java.util.Locale;
import java.util.regex.Pattern;

public final class FileNames {
    private static final int MAX_BASE_LENGTH = 180;
    /**
     * Matched against the whole part before the first dot, ignoring case, including COM and LPT
     * followed by superscript digits.
     */
    private static final Pattern RESERVED =
            Pattern.compile("(?i)(CON|PRN|AUX|NUL|CONIN\\$|CONOUT\\$|COM[1-9\u00b9\u00b2\u00b3]|LPT[1-9\u00b9\u00b2\u00b3])");

    private FileNames() {
    }

    public static String safeBase(String raw) {
        String value = raw == null ? "" : raw.trim();
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (Character.isHighSurrogate(c) && index + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(index + 1))) {
                result.append(c).append(value.charAt(++index));
            } else if (Character.isSurrogate(c) || Character.isISOControl(c)
                    || "<>:\"/\\|?*".indexOf(c) >= 0) {
                result.append('_');
            } else {
                result.append(c);
            }
        }
        trimEnd(result);
        String removableExtension = result.toString().toLowerCase(Locale.ROOT);
        // Only one ending is removed, so "list.csv.txt" becomes "list.csv", and trimming again
        // turns "a. .txt" into "a".
        if (removableExtension.endsWith(".txt") || removableExtension.endsWith(".csv")) {
            result.setLength(result.length() - 4);
            trimEnd(result);
        }
        if (result.length() > MAX_BASE_LENGTH) {
            // If char 180 is a high surrogate, cutting at 180 would split its pair, so the cut is
            // made at 179.
            result.setLength(Character.isHighSurrogate(result.charAt(MAX_BASE_LENGTH - 1))
                    ? MAX_BASE_LENGTH - 1 : MAX_BASE_LENGTH);
            trimEnd(result);
        }
        if (result.length() == 0)
            return "export";
        String generated = result.toString();
        int dot = generated.indexOf('.');
        String device = (dot < 0 ? generated : generated.substring(0, dot)).trim();
        // For example "con.log" becomes "_con.log", while "console" is kept as is.
        return RESERVED.matcher(device).matches() ? "_" + generated : generated;
    }

    private static void trimEnd(StringBuilder value) {
        while (value.length() > 0) {
            char last = value.charAt(value.length() - 1);
            if (last != '.' && last != ' ') break;
            value.setLength(value.length() - 1);
        }
    }

    public static String generate(String prefix) {
        return safeBase(prefix) + ".txt";
    }
}
