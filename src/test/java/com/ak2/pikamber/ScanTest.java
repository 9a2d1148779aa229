/*
 * Covers the scan tab with keyboard-style entry: typing a barcode and pressing Enter looks it up
 * and sets a pending scan in scanGate. Confirming a quantity saves an entry and clears the pending
 * scan. Invalid input sets a field error and saves nothing. Large quantities pass through a review
 * dialog first. Other tests also use scan to enter a code the same way.
 */
package com.ak2.pikamber;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start, a keyboard scan and the quantity review. */
@RunWith(RobolectricTestRunner.class)
public final class ScanTest {
    @Test
    public void startShowsScanTabWithoutCatalog() {
        AppDriver driver = AppDriver.start();
        assertTrue(driver.shows("Šifarnik nije učitan"));
        assertTrue(driver.view(android.widget.Button.class,
                button -> "Pikanje".equals(button.getText().toString())).isSelected());
        assertTrue(driver.shows("Evidentirano stavki: 0"));
    }

    @Test
    public void keyboardScanOfCatalogArticleIsSaved() throws Exception {
        AppDriver driver = AppDriver.start();
        driver.importCatalog(AppDriver.CATALOG);
        // The code is in CATALOG, so the article card appears and the no-catalog notice is gone.
        scan(driver, "3850000000011");
        assertFalse(driver.shows("Šifarnik nije učitan"));
        assertTrue(driver.shows("Mlijeko 1L\nŠifra: A1\nMPC: 1,29"));
        // A decimal comma is accepted; the toast and the stored quantity use a dot, so 12,5
        // becomes 12.5.
        driver.field("Količina").setText("12,5");
        driver.click("Potvrdi unos");
        assertEquals("Spremljeno: 3850000000011 / 12.5", ShadowToast.getTextOfLatestToast());
        assertEquals("12.5", driver.app.repository.entries().get(0).quantity);
        assertTrue(driver.shows("Evidentirano stavki: 1"));
        // After the save the barcode field is cleared for the next scan.
        assertEquals("", driver.field("Barkod").getText().toString());
    }

    @Test
    public void unknownBarcodeIsWarnedAndSearchButtonLooksUp() throws Exception {
        AppDriver driver = AppDriver.start();
        driver.importCatalog(AppDriver.CATALOG);
        // No Enter here: the search button alone triggers the lookup, and 12345 is not in CATALOG.
        driver.field("Barkod").setText("12345");
        driver.view(View.class, view -> "Pronađi artikl".contentEquals(
                String.valueOf(view.getContentDescription()))).performClick();
        driver.settle();
        assertTrue(driver.shows("Barkod nije pronađen u šifarniku.\n12345"));
    }

    @Test
    public void badBarcodeAndBadQuantityGetFieldErrorsAndScanCanBeCancelled() {
        AppDriver driver = AppDriver.start();
        // With no catalog loaded, a code containing ';' still gets a field error and sets no
        // pending scan.
        scan(driver, "12;34");
        assertNotNull(driver.field("Barkod").getError());
        assertNull(driver.app.scanGate.getPending());

        // 777 is accepted without a catalog and becomes pending; 1.2.3 is not a number, so only
        // the quantity field shows an error.
        scan(driver, "777");
        driver.field("Količina").setText("1.2.3");
        driver.click("Potvrdi unos");
        assertNotNull(driver.field("Količina").getError());
        assertTrue(driver.app.repository.entries().isEmpty());

        driver.view(View.class, view -> "Otkaži unos".contentEquals(
                String.valueOf(view.getContentDescription()))).performClick();
        driver.settle();
        assertNull(driver.app.scanGate.getPending());
        assertTrue(driver.field("Barkod").isEnabled());
    }

    @Test
    public void largeQuantityIsReviewedBeforeSaving() {
        AppDriver driver = AppDriver.start();
        scan(driver, "777");
        // This quantity triggers the review dialog before anything is saved.
        driver.field("Količina").setText("38500000");
        driver.click("Potvrdi unos");
        assertEquals("Provjerite količinu", driver.dialogTitle());
        // The negative button saves nothing and keeps the pending scan, so confirming again
        // reopens the review.
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(driver.app.repository.entries().isEmpty());
        assertNotNull(driver.app.scanGate.getPending());

        driver.click("Potvrdi unos");
        assertEquals("Provjerite količinu", driver.dialogTitle());
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("38500000", driver.app.repository.entries().get(0).quantity);
        // Only the confirmed save clears the pending scan.
        assertNull(driver.app.scanGate.getPending());
    }

    /** Types a barcode and ends it with Enter, as a keyboard-wedge scanner does. */
    static void scan(AppDriver driver, String barcode) {
        EditText field = driver.field("Barkod");
        field.setText(barcode);
        // Both the down and the up events are sent, as a real key press produces, so the field
        // sees a complete Enter.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        driver.settle();
    }
}
