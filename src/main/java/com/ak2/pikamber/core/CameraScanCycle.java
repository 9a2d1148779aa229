/*
 * Tracks one camera scan through the phases STOPPED, CAMERA, QUANTITY and NEXT, and each step must
 * present the current key. start enters CAMERA with the request as key. accepted moves to QUANTITY
 * only when the active key matches, and then swaps in the pending key. saved with that key moves
 * to NEXT, and failed with it stops. takeNext consumes NEXT by stopping, and calls with stale keys
 * change nothing.
 */
package com.ak2.pikamber.core;

import java.util.Objects;

public final class CameraScanCycle {
    private enum Phase { STOPPED, CAMERA, QUANTITY, NEXT }

    private Phase phase = Phase.STOPPED;
    /**
     * The key the next step must present: the camera request during CAMERA, the pending key during
     * QUANTITY, otherwise null.
     */
    private String key;

    public synchronized void start(String cameraRequest) {
        Objects.requireNonNull(cameraRequest, "camera request");
        if (cameraRequest.isEmpty()) throw new IllegalArgumentException("Empty camera request");
        phase = Phase.CAMERA;
        key = cameraRequest;
    }

    public boolean accepted(String activeKey, String pendingKey) {
    synchronized (this) {
        if (phase != Phase.CAMERA || activeKey == null
                || pendingKey == null || pendingKey.isEmpty()
                || !activeKey.equals(key)) {
            return false;
        }
        phase = Phase.QUANTITY;
        key = pendingKey;
        return true;
    }
}

    public synchronized void saved(String writeKey) {
        if (phase == Phase.QUANTITY && writeKey != null && writeKey.equals(key)) {
            phase = Phase.NEXT;
            key = null;
        }
    }

    public synchronized void failed(String writeKey) {
        if (phase == Phase.QUANTITY && writeKey != null && writeKey.equals(key))
            stop();
    }

    public synchronized boolean ready() { return phase == Phase.NEXT; }

    public boolean takeNext() {
    synchronized (this) {
        if (!ready()) return false;
        stop();
        return true;
    }
}

    public synchronized void stop() { phase = Phase.STOPPED; key = null; }
}
