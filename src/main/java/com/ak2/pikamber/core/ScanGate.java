/*
 * beginScan opens a scan with a random UUID token, and beginConfirm marks it as confirming. Then
 * commit clears it, or confirmFailed returns it to plain pending. cancel clears it only while no
 * confirmation runs. A call with any other token returns false and changes nothing, and every
 * public method locks the instance.
 */
package com.ak2.pikamber.core;

import java.util.Objects;
import java.util.UUID;

/** Allows one pending scan at a time, identified by a token until it is committed or cancelled. */
public final class ScanGate {
    public static final class PendingScan {
        public final String token = UUID.randomUUID().toString();
        public final String barcode;
        private PendingScan(String barcode) { this.barcode = barcode; }
        public String getToken() { return token; }
        public String getBarcode() { return barcode; }
    }

    private PendingScan pending;
    private boolean confirming;

    public synchronized PendingScan beginScan(String barcode) {
        Objects.requireNonNull(barcode, "barcode");
        // A second scan while one is pending gets null. The barcode is validated only after this
        // check, so an invalid barcode also yields null while the gate is busy.
        if (pending != null) return null;
        pending = new PendingScan(Barcode.requireValid(barcode));
        return pending;
    }

    public synchronized PendingScan getPending() {
        return pending;
    }

    public synchronized boolean beginConfirm(String token) {
        if (!matches(token) || confirming) return false;
        confirming = true;
        return true;
    }

    public synchronized boolean commit(String token) {
        if (!matches(token) || !confirming) return false;
        pending = null;
        confirming = false;
        return true;
    }

    public synchronized boolean confirmFailed(String token) {
        if (!matches(token) || !confirming) return false;
        confirming = false;
        return true;
    }

    public synchronized boolean cancel(String token) {
        // Refused while confirming, so a running confirmation must end through commit or
        // confirmFailed first.
        if (!matches(token) || confirming) return false;
        pending = null;
        return true;
    }

    public synchronized boolean isConfirming() {
        return confirming;
    }

    /**
     * A null token never matches, because equals(null) is false.
     */
    private boolean matches(String token) {
        return pending != null && pending.token.equals(token);
    }
}
