/*
 * Holds validated SMB connection settings and a private copy of the password that can be wiped.
 * The constructor normalizes share and subfolder through RemotePaths, and fromFolder builds the
 * same settings from a combined share\subfolder string. getPassword hands out copies until close
 * zeroes the stored array. Both methods are synchronized on the instance, so a copy is never taken
 * halfway through clearing. toString prints none of the fields, so logging an instance reveals
 * neither the host nor the credential.
 */
package com.ak2.pikamber.transfer;

import java.util.Arrays;
import java.util.Objects;

public final class SmbSettings implements AutoCloseable {
    private final String host;
    private final String share;
    private final String subfolder;
    private final String username;
    private final String domain;
    private final char[] password;
    private boolean closed;

    public SmbSettings(
            final String host, final String share, final String subfolder,
            final String username, final String domain, final char[] password) {
        this.host = validateHost(host);
        this.share = RemotePaths.component(
                Objects.requireNonNull(share, "Share is required"), "share");
        this.subfolder = RemotePaths.subfolder(Objects.requireNonNull(subfolder, "Subfolder is required"));
        this.username = validateIdentity(username, "Username");
        this.domain = validateIdentity(domain, "Domain");
        // The array is cloned, so later changes to the caller's array do not touch the stored
        // password.
        this.password = Objects.requireNonNull(password, "Password is required").clone();
    }

    public String getHost() {
        return host;
    }

    public String getShare() {
        return share;
    }

    public String getSubfolder() {
        return subfolder;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getFolderPath() {
        return RemotePaths.inFolder(share, subfolder);
    }

    public static SmbSettings fromFolder(
            final String host, final String folder,
            final String username, final String domain, final char[] password) {
        final SmbFolder remote = SmbFolder.parse(folder);
        return new SmbSettings(host, remote.share, remote.subfolder, username, domain, password);
    }

    public synchronized char[] getPassword() {
        if (closed) throw new IllegalStateException("Credential has been cleared");
        // Returns a fresh copy on each call, so zeroing the returned array leaves the stored one
        // intact.
        return password.clone();
    }

    @Override
    public synchronized void close() {
        // Calling close again just writes the zeros once more.
        Arrays.fill(password, '\0');
        closed = true;
    }

    @Override
    public String toString() {
        return "SmbSettings[credential=redacted]";
    }

    private static String validateHost(final String value) {
        // The value is trimmed before validation, so " host " is stored as "host".
        final String host = Objects.requireNonNull(value, "Host is required").trim();
        if (host.isEmpty() || host.equals(".") || host.equals("..")) {
            throw new IllegalArgumentException("Host is invalid");
        }
        for (int i = 0; i < host.length(); i++) {
            final char c = host.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c) || c == '/' || c == '\\'
                    || c == '@' || c == '?' || c == '#') {
                throw new IllegalArgumentException("Host must be a hostname or IP address");
            }
        }
        // A colon is only allowed as part of an IPv6 address.
        if (host.indexOf(':') >= 0 && !host.matches("[0-9a-fA-F:]+")) {
            throw new IllegalArgumentException("Host must not include a scheme or port");
        }
        return host;
    }

    private static String validateIdentity(final String value, final String name) {
        // Empty strings are allowed; only null and control characters are rejected.
        Objects.requireNonNull(value, name + " is required");
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                throw new IllegalArgumentException(name + " contains a control character");
            }
        }
        return value;
    }
}
