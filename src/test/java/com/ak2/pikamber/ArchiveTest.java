package com.ak2.pikamber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.ak2.pikamber.data.ArchiveRecord;
import com.ak2.pikamber.start.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The archive folder, finishing a count, the archive tab and sharing. */
@RunWith(RobolectricTestRunner.class)
public final class ArchiveTest {
    @Test
    public void archiveFolderIsChosenThroughThePickerAndKept() {
        AppDriver driver = AppDriver.start();
        driver.tab("Postavke");
        assertTrue(driver.shows("Mapa nije odabrana"));
        driver.click("Odaberi mapu arhive");
        ShadowActivity.IntentForResult picker =
                shadowOf(driver.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = StandIns.documentsTree(driver.documents);
        shadowOf(driver.activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(tree));
        driver.settle();
        assertEquals("Mapa arhive je spremljena.", ShadowToast.getTextOfLatestToast());
        assertEquals(tree, driver.app.archiveStorage.getTree());

        driver.controller.pause().stop().destroy();
        driver.launch();
        driver.tab("Postavke");
        assertTrue(driver.shows("primary:Documents"));
    }

    @Test
    public void finishingWritesTheArchiveAndClearsTheEntries() throws Exception {
        AppDriver driver = AppDriver.start();
        File folder = driver.chooseFolder();
        driver.app.repository.addEntry(UUID.randomUUID().toString(), "3850000000011", "2");
        driver.app.repository.addEntry(UUID.randomUUID().toString(), "999", "1.5");
        driver.tab("Stavke");
        driver.click("Završi pikanje");
        assertEquals("Završi pikanje", driver.dialogTitle());
        driver.view(EditText.class, edit -> "Naziv datoteke".contentEquals(edit.getHint()))
                .setText("inventura");
        driver.press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Datoteka je uspješno arhivirana", driver.dialogTitle());
        assertEquals("inventura.txt\nStavki: 2", driver.dialogMessage());
        AlertDialog result = driver.dialog();
        assertEquals("Pošalji na server", result.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Dijeli", result.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("Zatvori", result.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("3850000000011;2\r\n999;1.5\r\n", AppDriver.read(new File(folder, "inventura.txt")));
        assertEquals(1, folder.list().length);
        assertTrue(driver.app.repository.entries().isEmpty());
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(driver.shows("Nema evidentiranih stavki."));
    }

    @Test
    public void archiveInterruptedBeforeItsFileIsFinishedAtTheNextStart() throws Exception {
        AppDriver driver = AppDriver.start();
        File folder = driver.chooseFolder();
        driver.app.repository.addEntry(UUID.randomUUID().toString(), "111", "4");
        ArchiveRecord pending = driver.app.repository.prepareArchive(
                "prekinuto.txt", driver.app.repository.entries(), true);
        driver.app.repository.configureArchive(pending.id,
                driver.app.archiveStorage.getTree().toString());

        driver.app.onCreate();
        driver.settle();
        assertEquals("111;4\r\n", AppDriver.read(new File(folder, "prekinuto.txt")));
        assertEquals(1, folder.list().length);
        assertTrue(driver.app.repository.entries().isEmpty());
        assertNotNull(driver.app.repository.archive(pending.id).uri);
    }

    @Test
    public void archiveTabAsksForAFolderThenListsArchivesAndOlderTxtFiles() throws Exception {
        AppDriver driver = AppDriver.start();
        driver.tab("Arhiva");
        assertEquals("Mapa arhive nije odabrana", driver.dialogTitle());
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.shows("Odaberi mapu arhive"));

        File folder = driver.chooseFolder();
        Files.writeString(new File(folder, "stari.txt").toPath(), "1;1\r\n");
        Files.writeString(new File(folder, "sifarnik.csv").toPath(), "x");
        driver.app.repository.addEntry(UUID.randomUUID().toString(), "111", "4");
        driver.app.archiveStorage.finishAndClear("nova");
        new File(folder, "stari.txt").setLastModified(1_000_000_000_000L);
        driver.tab("Arhiva");
        assertEquals(2, driver.view(ListView.class, view -> true).getAdapter().getCount());
        assertTrue(driver.row(0).startsWith("nova.txt|"));
        assertTrue(driver.row(0).endsWith("  |  1 stavki"));
        assertTrue(driver.row(1).startsWith("stari.txt|"));
        assertFalse(driver.row(1).contains("stavki"));
    }

    @Test
    public void verifiedArchiveIsSharedThroughTheChooser() throws Exception {
        AppDriver driver = AppDriver.start();
        driver.chooseFolder();
        driver.app.repository.addEntry(UUID.randomUUID().toString(), "111", "4");
        ArchiveRecord archive = driver.app.archiveStorage.finishAndClear("dijeli");
        driver.tab("Arhiva");
        driver.archiveAction(0, 0);

        Intent chooser = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(Uri.parse(archive.uri), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
