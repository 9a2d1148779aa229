/*
 * Runs the SMB features against a live server whose share directory, user and password come from
 * environment variables, with local defaults. Each test gets a fresh random folder under pikamber/
 * on the share. share creates that folder on disk, and save writes matching connection settings
 * through SecureSettings so tests can skip the settings form. Results are checked both in the
 * app's dialogs and directly in the share directory on disk.
 */
package com.ak2.pikamber;

import android.app.AlertDialog;

import com.ak2.pikamber.data.ArchiveRecord;
import com.ak2.pikamber.net.SecureSettings;
import com.ak2.pikamber.transfer.SmbSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending an archive, downloading catalogs and the SMB settings, against the project's SMB server
 * (smb/start-server).
 */
@RunWith(RobolectricTestRunner.class)
public final class SmbTest {
    /**
     * The share's local path; files are read and written here directly to check what the app sent
     * or will download.
     */
    private static final String SHARE = System.getenv().getOrDefault("PIKAMBER_SMB_DIR",
            "/tmp/pikamber-smb") + "/share";
    private static final String USER = System.getenv().getOrDefault("PIKAMBER_SMB_USER", "pikamber");
    private static final String PASSWORD = System.getenv().getOrDefault("PIKAMBER_SMB_PASSWORD",
            "pikamber-test");

    /** A folder of the share of this test's own, as "pikamber/<name>". */
    private final String folder = "pikamber/" + UUID.randomUUID();
    /**
     * Strips the pikamber/ prefix, so the path is SHARE/<uuid>; JUnit 4 builds a new instance per
     * test, so each test has its own folder.
     */
    private final File remote = new File(SHARE, folder.substring("pikamber/".length()));

    @Test
    public void settingsAreSavedShownAfterARestartAndTested() throws IOException {
        share();
        AppDriver driver = AppDriver.start();
        driver.tab("Postavke");
        driver.field("Ime servera ili IP adresa").setText("127.0.0.1");
        driver.field("Mapa").setText(folder);
        driver.field("Korisničko ime").setText(USER);
        driver.field("Lozinka").setText(PASSWORD);
        driver.click("Spremi SMB postavke");
        assertEquals("SMB postavke su spremljene.", ShadowToast.getTextOfLatestToast());

        driver.controller.pause().stop().destroy();
        driver.launch();
        driver.tab("Postavke");
        assertEquals("127.0.0.1", driver.field("Ime servera ili IP adresa").getText().toString());
        // After the reload the folder is shown with backslashes instead of the slashes typed.
        assertEquals(folder.replace('/', '\\'), driver.field("Mapa").getText().toString());
        assertEquals(USER, driver.field("Korisničko ime").getText().toString());
        assertEquals(PASSWORD, driver.field("Lozinka").getText().toString());
        driver.click("Testiraj vezu");
        assertEquals("Veza je ispravna", driver.dialogTitle());
        // A successful connection test leaves the folder empty.
        assertEquals(0, remote.list().length);

        driver.press(AlertDialog.BUTTON_POSITIVE);
        // Only the password changes; the test uses the form values, so the wrong password fails
        // with the SMB error text.
        driver.field("Lozinka").setText("kriva-lozinka");
        driver.click("Testiraj vezu");
        assertEquals("Test veze nije uspio", driver.dialogTitle());
        assertTrue(driver.dialogMessage().startsWith("SMB operation failed."));
    }

    @Test
    public void archiveIsSentToTheShare() throws IOException {
        share();
        AppDriver driver = AppDriver.start();
        driver.chooseFolder();
        save(driver);
        driver.app.repository.addEntry(UUID.randomUUID().toString(), "3850000000011", "6");
        // The archive file on the share is named from the string given here plus .txt.
        ArchiveRecord archive = driver.app.archiveStorage.finishAndClear("za-server");
        driver.tab("Arhiva");
        driver.archiveAction(0, 1);
        assertEquals("Datoteka je poslana na server", driver.dialogTitle());
        assertEquals(archive.name, driver.dialogMessage());
        // The sent file holds one barcode;quantity line per entry, ended by CRLF.
        assertEquals("3850000000011;6\r\n", AppDriver.read(new File(remote, "za-server.txt")));
        // Nothing else is written to the folder.
        assertEquals(1, remote.list().length);
    }

    @Test
    public void chosenCatalogsAreDownloadedIntoTheArchiveFolder() throws IOException {
        share();
        // Two CSV files and one text file; the chooser lists only two, so only .csv names are
        // offered.
        Files.writeString(new File(remote, "a.csv").toPath(), AppDriver.CATALOG);
        Files.writeString(new File(remote, "b.csv").toPath(), "b");
        Files.writeString(new File(remote, "c.txt").toPath(), "c");
        AppDriver driver = AppDriver.start();
        File local = driver.chooseFolder();
        save(driver);
        driver.tab("Postavke");
        driver.click("Preuzmi šifarnik sa servera");
        assertEquals("Odaberite šifarnike", driver.dialogTitle());
        assertEquals(2, driver.dialog().getListView().getAdapter().getCount());
        // Item 0 is checked, and the positive button downloads only the checked files.
        shadowOf(driver.dialog()).clickOnItem(0);
        driver.press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Šifarnici su preuzeti", driver.dialogTitle());
        assertEquals("Preuzeto datoteka: 1/1", driver.dialogMessage());
        assertEquals(AppDriver.CATALOG, AppDriver.read(new File(local, "a.csv")));
        // The unchecked CSV is not copied, and the local folder holds just the one download.
        assertFalse(new File(local, "b.csv").exists());
        assertEquals(1, local.list().length);
    }

    private void share() throws IOException {
        Files.createDirectories(remote.toPath());
        // The folder is opened to every user, so the account that serves the share can read and
        // write it.
        Files.setPosixFilePermissions(remote.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
    }

    private void save(AppDriver driver) throws IOException {
        // Saves connection settings directly, bypassing the settings form, with the same host,
        // folder and credentials that the form test types.
        new SecureSettings(driver.app).save(SmbSettings.fromFolder("127.0.0.1", folder, USER, "",
                PASSWORD.toCharArray()));
    }
}
