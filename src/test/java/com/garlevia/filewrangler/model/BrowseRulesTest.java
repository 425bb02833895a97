/*
 * Checks three things against real files in a temporary folder: the listing rules of
 * FileModelCollection, the name search of Search, and URI normalizing. Each model is backed by a
 * file created on disk with a chosen size and modification time, so sorting by size and by date
 * has real values to compare.
 */
package com.garlevia.filewrangler.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.file.Search;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A negative size makes a folder instead of a file. modified is in milliseconds since the
     * epoch and is set after writing, so the write cannot overwrite it.
     */
    private FileModel model(String name, int bytes, long modified) throws Exception {
        java.io.File file = new java.io.File(folder.getRoot(), name);
        if (bytes < 0) {
            file.mkdir();
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[bytes]);
            }
        }
        file.setLastModified(modified);
        return new FileModel(File.createNodeFromUri(file.toURI().toString()));
    }

    /**
     * Configures the collection before adding the models, then lists their names, showing the up
     * row as "..". filter is a MIME pattern, or null for none.
     */
    private static List<String> sorted(FileModelCollection.SortType type, List<FileModel> models, boolean showHidden,
                                       String filter) {
        FileModelCollection collection = new FileModelCollection();
        collection.setSortType(type);
        collection.setShowHiddenFiles(showHidden);
        collection.setFilter(filter);
        for (FileModel model : models)
            collection.addFile(model);
        List<String> names = new ArrayList<>();
        for (FileModel model : collection.getFiles())
            names.add(model.isUpNode() ? ".." : model.getNode().getName());
        return names;
    }

    @Test
    public void sortsKeepUpRowThenFoldersThenFilesAndHiddenAndTypeFiltersApply() throws Exception {
        // b.txt, A.png and c.mp3 get sizes of 30, 10 and 20 bytes and times of 3, 1 and 2 million
        // ms, so size order and date order agree. The last model, built with true, is the up row
        // for the parent folder.
        List<FileModel> models = Arrays.asList(
            model("b.txt", 30, 3_000_000L), model("A.png", 10, 1_000_000L), model("c.mp3", 20, 2_000_000L),
            model("zdir", -1, 4_000_000L), model("Adir", -1, 5_000_000L), model(".hidden", 5, 6_000_000L),
            new FileModel(File.createNodeFromUri(folder.getRoot().getParentFile().toURI().toString()), true));
        assertEquals(Arrays.asList("..", "Adir", "zdir", "A.png", "b.txt", "c.mp3"),
            sorted(FileModelCollection.SortType.Name, models, false, null));
        // Largest first: b.txt 30, then c.mp3 20, then A.png 10; the folders keep their name
        // order.
        assertEquals(Arrays.asList("..", "Adir", "zdir", "b.txt", "c.mp3", "A.png"),
            sorted(FileModelCollection.SortType.Size, models, false, null));
        // Newest first: 3, then 2, then 1 million ms.
        assertEquals(Arrays.asList("..", "Adir", "zdir", "b.txt", "c.mp3", "A.png"),
            sorted(FileModelCollection.SortType.Date, models, false, null));
        // Files are grouped by type: mp3, then png, then txt.
        assertEquals(Arrays.asList("..", "Adir", "zdir", "c.mp3", "A.png", "b.txt"),
            sorted(FileModelCollection.SortType.Type, models, false, null));
        // .hidden appears only when hidden files are shown, and it sorts first among the files.
        assertEquals(Arrays.asList("..", "Adir", "zdir", ".hidden", "A.png", "b.txt", "c.mp3"),
            sorted(FileModelCollection.SortType.Name, models, true, null));
        // A MIME filter drops unmatched files but keeps every folder and the up row.
        assertEquals(Arrays.asList("..", "Adir", "zdir", "A.png"),
            sorted(FileModelCollection.SortType.Name, models, false, "image/*"));
        assertEquals(Arrays.asList("..", "Adir", "zdir", "b.txt"),
            sorted(FileModelCollection.SortType.Name, models, false, "text/plain"));
    }

    @Test
    public void searchMatchesNamesInAnyCaseBelowTheFolderAndStopsAtTheLimit() throws Exception {
        java.io.File root = folder.getRoot();
        new java.io.File(root, "deep/er").mkdirs();
        new java.io.File(root, "deep/er/MyNotes.txt").createNewFile();
        new java.io.File(root, "notes").mkdir();
        new java.io.File(root, "other.txt").createNewFile();
        File directory = File.createNodeFromUri(root.toURI().toString());
        List<String> found = new ArrayList<>();
        // NOTES matches both notes and MyNotes.txt, two folders down, ignoring case. The names are
        // sorted because the test does not rely on the search's order.
        for (File node : new Search("NOTES", directory).getFiles())
            found.add(node.getName());
        java.util.Collections.sort(found);
        assertEquals(Arrays.asList("MyNotes.txt", "notes"), found);

        java.io.File many = folder.newFolder("many");
        // There are five more matches than the limit, so the result stops at MAX_RESULTS and
        // reports that it was cut off.
        for (int i = 0; i < Search.MAX_RESULTS + 5; i++)
            new java.io.File(many, "hit" + i).createNewFile();
        Search search = new Search("hit", File.createNodeFromUri(many.toURI().toString()));
        assertEquals(Search.MAX_RESULTS, search.getFiles().size());
        assertTrue(search.didSearchExceedMaxResults());
        assertFalse(new Search("nothing", directory).getFiles().size() > 0);
    }

    @Test
    public void normalizingDropsRepeatedAndTrailingSlashesButKeepsTheAuthority() {
        assertEquals("file:/a/b", com.garlevia.filewrangler.util.UriUtils.getNormalizedUri("file:/a//b/"));
        // The double slash after content: belongs to the authority and stays; only the trailing
        // slash goes.
        assertEquals("content://media/external", com.garlevia.filewrangler.util.UriUtils.getNormalizedUri("content://media/external/"));
    }
}
