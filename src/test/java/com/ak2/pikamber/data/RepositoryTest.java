package com.ak2.pikamber.data;

import com.ak2.pikamber.PikamberApp;
import com.ak2.pikamber.core.Article;
import com.ak2.pikamber.core.CatalogCsv;
import com.ak2.pikamber.core.CatalogSource;
import com.ak2.pikamber.core.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** The data rules that saving, editing, finishing and importing rest on. */
@RunWith(RobolectricTestRunner.class)
public final class RepositoryTest {
    private final Repository repository =
            ((PikamberApp) RuntimeEnvironment.getApplication()).repository;

    @Test
    public void tokenSavedTwiceStaysOneEntryAndIsNotRevivedAfterDelete() {
        String token = UUID.randomUUID().toString();
        Entry first = repository.addEntry(token, "111", "2");
        Entry again = repository.addEntry(token.toUpperCase(), "111", "2");
        assertEquals(first.id, again.id);
        assertEquals(1, repository.entries().size());

        repository.deleteEntry(first.id);
        assertEquals(first.id, repository.addEntry(token, "111", "2").id);
        assertEquals(0, repository.entries().size());
        Entry next = repository.addEntry(UUID.randomUUID().toString(), "222", "1");
        assertNotEquals(first.id, next.id);
    }

    @Test
    public void unchangedSnapshotReusesItsArchiveAndAChangeMakesANewOne() {
        repository.addEntry(UUID.randomUUID().toString(), "111", "2");
        ArchiveRecord first = repository.prepareArchive("a.txt", repository.entries());
        ArchiveRecord same = repository.prepareArchive("b.txt", repository.entries());
        assertEquals(first.id, same.id);
        assertEquals("b.txt", same.name);
        assertEquals(1, repository.pendingArchives().size());

        repository.updateQuantity(repository.entries().get(0).id, "3");
        assertNotEquals(first.id, repository.prepareArchive("b.txt", repository.entries()).id);
        assertThrows(IllegalStateException.class,
                () -> repository.prepareArchive("c.txt", List.of()));
    }

    @Test
    public void clearingAfterPublicationKeepsAnEntryEditedAfterTheSnapshot() {
        Entry kept = repository.addEntry(UUID.randomUUID().toString(), "111", "2");
        repository.addEntry(UUID.randomUUID().toString(), "222", "5");
        ArchiveRecord archive = repository.prepareArchive("a.txt", repository.entries(), true);
        repository.updateQuantity(kept.id, "7");
        Entry later = repository.addEntry(UUID.randomUUID().toString(), "333", "1");
        assertThrows(IllegalStateException.class, () -> repository.acknowledgeClear(archive.id));

        repository.publishArchive(archive.id, "content://x/document/a", archive.sha256);
        assertEquals(1, repository.acknowledgeClear(archive.id));
        List<Entry> left = repository.entries();
        assertEquals(2, left.size());
        assertEquals(kept.id, left.get(0).id);
        assertEquals("7", left.get(0).quantity);
        assertEquals(later.id, left.get(1).id);
        assertEquals(List.of("111", "222"), barcodes(repository.archiveEntries(archive.id)));
        assertEquals(0, repository.pendingArchives().size());
        assertEquals(false, repository.needsArchiveClear(archive.id));
    }

    @Test
    public void rejectedCatalogLeavesTheOldOneAndItsSource() throws IOException {
        CatalogSource source = new CatalogSource("stari.csv", 0, 1_700_000_000_000L);
        repository.importCatalog(csv("A1;Mlijeko;385001;K;1;;1;1;1,00;kom;1\n"),
                CatalogCsv.Encoding.AUTO, source);
        assertThrows(IOException.class, () -> repository.importCatalog(
                csv("A1;Mlijeko;385001;K;1;;1;1;1,00;kom\n"), CatalogCsv.Encoding.AUTO,
                new CatalogSource("novi.csv", 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> repository.replaceCatalog(List.of(
                article("A1", "Mlijeko", "385001"), article("B2", "Kruh", "385001"))));
        assertThrows(IllegalArgumentException.class, () -> repository.replaceCatalog(List.of()));
        Repository.CatalogInfo info = repository.catalogInfo();
        assertEquals(1, info.count);
        assertEquals("stari.csv", info.source.name);
        assertEquals("Mlijeko", repository.findArticle("385001").name);
        assertNull(repository.findArticle("385002"));
    }

    private static ByteArrayInputStream csv(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Article article(String code, String name, String barcode) {
        return new Article(new String[]{code, name, barcode, "K", "1", "", "1", "1", "1,00", "kom", "1"});
    }

    private static List<String> barcodes(List<Entry> entries) {
        return entries.stream().map(entry -> entry.barcode).toList();
    }
}
