/*
 * Validates names used on the SMB share: single path components, relative backslash-separated
 * subfolders, and final file names. subfolder and finalName both rely on component for the checks
 * on each segment, and inFolder joins a validated folder and name with a backslash.
 */
package com.ak2.pikamber.transfer;

import java.util.Locale;
import java.util.Objects;

final class RemotePaths {
    private RemotePaths() {
    }

    /**
     * Empty segments are dropped, so "a//b/" becomes "a\b", but a leading separator is rejected
     * rather than dropped; empty input returns the empty string.
     */
    static String subfolder(final String value) {
        final String folder = value.replace('/', '\\');
        if (folder.isEmpty()) return "";
        if (folder.startsWith("\\")) throw new IllegalArgumentException("Subfolder must be relative to the share");
        final StringBuilder result = new StringBuilder();
        for (final String segment : folder.split("\\\\", -1)) {
            if (segment.isEmpty()) continue;
            component(segment, "subfolder");
            if (result.length() > 0) result.append('\\');
            result.append(segment);
        }
        return result.toString();
    }

    static String finalName(final String value) {
        final String name = component(Objects.requireNonNull(value, "Filename is required"), "filename");
        // The prefix test ignores case, so an upper-case form of the reserved prefix is also
        // refused.
        if (name.toLowerCase(Locale.ROOT).startsWith(".pikamber-")) {
            throw new IllegalArgumentException("Filename uses the reserved temporary prefix");
        }
        return name;
    }

    /**
     * Returns value unchanged on success and otherwise throws IllegalArgumentException naming
     * label; trailing dots or spaces, separators, wildcard characters and control characters are
     * all refused.
     */
    static String component(final String value, final String label) {
        if (value.isEmpty() || value.equals(".") || value.equals("..") || value.length() > 255
                || value.endsWith(".") || value.endsWith(" ")) {
            throw new IllegalArgumentException("Invalid " + label);
        }
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (Character.isISOControl(c) || "\\/:*?\"<>|".indexOf(c) >= 0) {
                throw new IllegalArgumentException("Invalid " + label);
            }
        }
        // Reject Windows reserved device names, with or without an extension.
        final String stem = value.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
        if (stem.equals("CON") || stem.equals("PRN") || stem.equals("AUX") || stem.equals("NUL")
                || stem.matches("(?:COM|LPT)[1-9]")) {
            throw new IllegalArgumentException("Invalid " + label);
        }
        return value;
    }

    static String inFolder(final String folder, final String name) {
        return folder.isEmpty() ? name : folder + "\\" + name;
    }
}
