/*
 * Checks that choosing the phone camera in settings is stored by ScannerSettings and survives
 * destroying and relaunching MainActivity. It also checks that the scan tab shows the camera
 * button only in that mode.
 */
package com.ak2.pikamber;

import android.widget.RadioButton;

import com.ak2.pikamber.scan.ScannerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The scanner mode is chosen in settings and kept across starts. */
@RunWith(RobolectricTestRunner.class)
public final class SettingsTest {
    @Test
    public void scannerModeIsKeptAcrossStarts() {
        AppDriver driver = AppDriver.start();
        // The default mode is the touch terminal, where the camera button is absent.
        assertFalse(driver.shows("Skeniraj kamerom"));
        driver.tab("Postavke");
        assertTrue(radio(driver, "Terminal na dodir").isChecked());
        driver.click("Kamera telefona");
        assertEquals(ScannerSettings.Mode.CAMERA, new ScannerSettings(driver.app).getMode());

        // A full destroy and relaunch shows that the choice is read back from storage and not held
        // by the old activity.
        driver.controller.pause().stop().destroy();
        driver.launch();
        driver.tab("Postavke");
        assertTrue(radio(driver, "Kamera telefona").isChecked());
        driver.tab("Pikanje");
        assertTrue(driver.shows("Skeniraj kamerom"));
    }

    private static RadioButton radio(AppDriver driver, String label) {
        return driver.view(RadioButton.class, view -> label.equals(view.getText().toString()));
    }
}
