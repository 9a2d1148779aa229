/*
 * Stores the chosen reader mode in private shared preferences. getMode reads the reader_mode
 * string first, then the use_camera boolean, and otherwise returns TOUCH_TERMINAL. setMode writes
 * both keys so the two read paths agree.
 */
package com.ak2.pikamber.scan;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

/** User's reader choice; camera stays off until explicitly selected. */
public final class ScannerSettings {
    public enum Mode {
        PHYSICAL_KEYBOARD("physical_keyboard"),
        TOUCH_TERMINAL("touch_terminal"),
        CAMERA("camera");

        private final String key;

        Mode(String key) {
            this.key = key;
        }

        /** External-keyboard mode keeps the system keyboard hidden. */
        public boolean opensQuantityKeyboard() {
            return this != PHYSICAL_KEYBOARD;
        }
    }

    private final SharedPreferences preferences;

    public ScannerSettings(Context context) {
        // The application context is used, so this object does not hold on to the caller's
        // context.
        preferences = context.getApplicationContext().getSharedPreferences(
                "pikamber_scanner", Context.MODE_PRIVATE);
    }

    public boolean useCamera() {
        return getMode() == Mode.CAMERA;
    }

    /**
     * Passing false always gives PHYSICAL_KEYBOARD, so this setter can never select
     * TOUCH_TERMINAL.
     */
    public void setUseCamera(boolean camera) {
        setMode(camera ? Mode.CAMERA : Mode.PHYSICAL_KEYBOARD);
    }

    public Mode getMode() {
        String stored = preferences.getString("reader_mode", null);
        for (Mode mode : Mode.values()) {
            // A missing string is null and matches no key, as does an unknown one, so both fall
            // through to the checks below.
            if (mode.key.equals(stored)) return mode;
        }
        if (preferences.contains("use_camera")) {
            // For example, use_camera=true with no reader_mode gives CAMERA, and use_camera=false
            // gives PHYSICAL_KEYBOARD.
            return preferences.getBoolean("use_camera", false)
                    ? Mode.CAMERA : Mode.PHYSICAL_KEYBOARD;
        }
        return Mode.TOUCH_TERMINAL;
    }

    public void setMode(Mode mode) {
        Objects.requireNonNull(mode, "mode");
        preferences.edit()
                .putString("reader_mode", mode.key)
                .putBoolean("use_camera", mode == Mode.CAMERA)
                .apply();
    }
}
