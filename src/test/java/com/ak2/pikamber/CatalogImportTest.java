/*
 * Imports catalog CSV files from the chosen archive folder through CatalogPickerActivity and
 * checks the outcome in dialogs, the settings text and later scans. pick selects the encoding in
 * the settings spinner and starts the picker for a result. It then clicks the single listed file
 * and hands the picker's result back to MainActivity. One test proves the chosen charset is
 * applied by reading an accented name back through a scan. The other shows that a malformed file
 * is refused while the earlier catalog keeps serving lookups.
 */
package com.ak2.pikamber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A catalog CSV of the archive folder is picked and imported. */
@RunWith(RobolectricTestRunner.class)
public final class CatalogImportTest {
    @Test
    public void pickedCatalogIsImportedWithTheChosenEncodingAndFound() throws Exception {
        AppDriver driver = AppDriver.start();
        File folder = driver.chooseFolder();
        // The replaced name holds a character whose windows-1250 bytes differ from UTF-8, so the
        // later scan shows it correctly only if that charset was used to read the file.
        Files.write(new File(folder, "artikli.csv").toPath(), AppDriver.CATALOG.replace(
                "Kruh bijeli", "Kruh čokoladni").getBytes(Charset.forName("windows-1250")));
        // A non-CSV file in the same folder; since the picker lists exactly one entry, it is left
        // out.
        Files.writeString(new File(folder, "popis.txt").toPath(), "x");
        driver.tab("Postavke");
        pick(driver, "Windows-1250", "artikli.csv");

        assertEquals("Šifarnik je učitan", driver.dialogTitle());
        assertEquals("Učitanih artikala: 2", driver.dialogMessage());
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.shows("Učitanih artikala: 2"));
        assertTrue(driver.shows("Izvor: artikli.csv ("));
        driver.tab("Pikanje");
        // The scan card shows the replaced name with code B2, read from the newly imported file.
        ScanTest.scan(driver, "3850000000028");
        assertTrue(driver.shows("Kruh čokoladni\nŠifra: B2"));
    }

    @Test
    public void rejectedCatalogFailsAndTheOldOneIsKept() throws Exception {
        AppDriver driver = AppDriver.start();
        File folder = driver.chooseFolder();
        // A working catalog is loaded first, so the failed import has an earlier one to keep.
        driver.importCatalog(AppDriver.CATALOG);
        // One record with three fields, which the importer rejects; the error text gives the
        // record number and the field count found.
        Files.writeString(new File(folder, "los.csv").toPath(), "A1;Mlijeko;3850000000011\r\n");
        driver.tab("Postavke");
        pick(driver, "Automatsko kodiranje", "los.csv");

        assertEquals("Uvoz nije uspio. Prethodni šifarnik je sačuvan.", driver.dialogTitle());
        assertEquals("Record 1: Expected eleven fields, found 3", driver.dialogMessage());
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.shows("Učitanih artikala: 2"));
        // The lookup still returns the name from the first import, so the failed one left the
        // repository unchanged.
        assertEquals("Mlijeko 1L", driver.app.repository.findArticle("3850000000011").name);
    }

    /** Loads a catalog through CatalogPickerActivity as a user picks it from the list. */
    private static void pick(AppDriver driver, String encoding, String name) {
        // The predicate accepts any Spinner, so the settings tab is expected to hold just one; if
        // no item matches the label, the selection stays as it was.
        Spinner spinner = driver.view(Spinner.class, view -> true);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (encoding.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        driver.click("Učitaj šifarnik (CSV)");
        ShadowActivity.IntentForResult request =
                shadowOf(driver.activity).getNextStartedActivityForResult();
        ActivityController<CatalogPickerActivity> picker =
                Robolectric.buildActivity(CatalogPickerActivity.class, request.intent).setup();
        driver.settle();
        ListView list = picker.get().findViewById(R.id.catalog_picker_list);
        assertEquals(1, list.getAdapter().getCount());
        // The row is built fresh from the adapter; its first child holds the file name.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals(name, ((TextView) row.getChildAt(0)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        Intent result = shadowOf(picker.get()).getResultIntent();
        // The result goes to MainActivity with the original request intent, then settling lets the
        // import and its dialog finish before the caller asserts.
        shadowOf(driver.activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        driver.settle();
    }
}
