/*
 * Checks the entries tab on a repository seeded with three entries, one of them with a barcode
 * missing from the catalog. The list shows newest first, while repository.entries() keeps
 * insertion order, so list row 2 and entries().get(0) are the same entry. Editing goes through a
 * dialog with the same quantity review as scanning. Deleting takes the neutral button plus a
 * confirmation.
 */
package com.ak2.pikamber;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The entries tab, and editing or deleting an entry. */
@RunWith(RobolectricTestRunner.class)
public final class EntriesTest {
    @Test
    public void entriesTabListsNewestFirstWithCatalogNamesAndSearches() throws Exception {
        AppDriver driver = seeded();
        driver.tab("Stavke");
        // All 3 are shown; 999 is the only barcode without a catalog article, hence one unknown.
        assertTrue(driver.shows("Prikazano: 3 / 3  |  Nepoznato: 1"));
        // Rows are numbered by insertion order, so the last entry added, number 3, sits on top.
        assertEquals("3.  3850000000028   /   4|Kruh bijeli  [B2]", driver.row(0));
        assertEquals("2.  999   /   1|Nema u šifarniku", driver.row(1));
        assertEquals("1.  3850000000011   /   2|Mlijeko 1L  [A1]", driver.row(2));

        // An upper-case query still finds Mlijeko 1L, so the search matches article names
        // regardless of case.
        driver.field("Pretraga stavki").setText("MLIJEKO");
        assertTrue(driver.shows("Prikazano: 1 / 3"));
        assertEquals("1.  3850000000011   /   2|Mlijeko 1L  [A1]", driver.row(0));
    }

    @Test
    public void entryQuantityIsEditedWithReviewAndEntryIsDeleted() throws Exception {
        AppDriver driver = seeded();
        driver.tab("Stavke");
        driver.tapRow(2);
        assertEquals("Uredi stavku", driver.dialogTitle());
        assertTrue(driver.view(TextView.class, view -> view.getText().toString()
                .equals("Mlijeko 1L\nŠifra: A1\nMPC: 1,29")).isShown());
        driver.field("Količina").setText("5");
        driver.press(AlertDialog.BUTTON_POSITIVE);
        // Row 2 of the newest-first list is the first entry added, which is entries().get(0).
        assertEquals("5", driver.app.repository.entries().get(0).quantity);

        driver.tapRow(2);
        // Eight digits trigger the same quantity review as a large scanned quantity; confirming
        // saves the value as typed.
        driver.field("Količina").setText("12345678");
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Provjerite količinu", driver.dialogTitle());
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("12345678", driver.app.repository.entries().get(0).quantity);
        // The edit does not reorder the list; the newest entry is still on top.
        assertEquals("3.  3850000000028   /   4|Kruh bijeli  [B2]", driver.row(0));

        driver.tapRow(0);
        // The neutral button of the edit dialog starts deletion, which asks for confirmation
        // first.
        driver.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Izbrisati stavku?", driver.dialogTitle());
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, driver.app.repository.entries().size());
        // Deleting the 3850000000028 entry leaves 999 in place, so the unknown count stays 1.
        assertTrue(driver.shows("Prikazano: 2 / 2  |  Nepoznato: 1"));
    }

    private static AppDriver seeded() throws Exception {
        AppDriver driver = AppDriver.start();
        driver.importCatalog(AppDriver.CATALOG);
        driver.app.repository.addEntry(UUID.randomUUID().toString(), "3850000000011", "2");
        driver.app.repository.addEntry(UUID.randomUUID().toString(), "999", "1");
        driver.app.repository.addEntry(UUID.randomUUID().toString(), "3850000000028", "4");
        return driver;
    }
}
