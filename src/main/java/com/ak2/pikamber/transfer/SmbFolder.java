/*
 * Splits a user-entered folder string into a share name and a relative subfolder, and validates
 * both through RemotePaths.
 */
package com.ak2.pikamber.transfer;

import java.util.Objects;

public final class SmbFolder {
    public final String share;
    public final String subfolder;

    private SmbFolder(final String share, final String subfolder) {
        this.share = share;
        this.subfolder = subfolder;
    }

    public static SmbFolder parse(final String value) {
        // Surrounding whitespace is trimmed and forward slashes become backslashes, so " data/in/
        // " gives share "data" and subfolder "in".
        final String normalized = Objects.requireNonNull(value, "Folder is required").trim().replace('/', '\\');
        final int separator = normalized.indexOf('\\');
        final String shareName = separator < 0 ? normalized : normalized.substring(0, separator);
        final String path = separator < 0 ? "" : normalized.substring(separator + 1);
        return new SmbFolder(
                RemotePaths.component(shareName, "share"),
                RemotePaths.subfolder(path));
    }

    /**
     * Rejoins the parts as share\subfolder, or returns just the share when subfolder is empty.
     */
    public String path() {
        return RemotePaths.inFolder(share, subfolder);
    }
}
