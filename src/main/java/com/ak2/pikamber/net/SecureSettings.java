package com.ak2.pikamber.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.ak2.pikamber.transfer.SmbSettings;

import java.io.IOException;

/** Keeps the SMB connection in the app's private preferences. */
public final class SecureSettings {
    private final SharedPreferences preferences;

    public SecureSettings(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(
                "pikamber_smb", Context.MODE_PRIVATE);
    }

    /** Returns null while nothing is saved. */
    public SmbSettings load() {
        String host = preferences.getString("host", null);
        if (host == null) return null;
        return SmbSettings.fromFolder(host, preferences.getString("folder", ""),
                preferences.getString("username", ""), preferences.getString("domain", ""),
                preferences.getString("password", "").toCharArray());
    }

    public void save(SmbSettings settings) throws IOException {
        char[] password = settings.getPassword();
        try {
            if (!preferences.edit()
                    .putString("host", settings.getHost())
                    .putString("folder", settings.getFolderPath())
                    .putString("username", settings.getUsername())
                    .putString("domain", settings.getDomain())
                    .putString("password", new String(password))
                    .commit()) {
                throw new IOException("SMB postavke nije moguće spremiti.");
            }
        } finally {
            java.util.Arrays.fill(password, '\0');
        }
    }
}
