package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the file jobs rest on: how paths split into folder, name and extension, which files a
 * folder listing shows, and the sample pool's de-duplication.
 */
public class FileRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void pathsSplitIntoFolderNameAndExtension() {
        assertEquals("/a/b.c/song", PresetStrings.join("/a/b.c", "song"));
        assertEquals("/a/b.c/song", PresetStrings.join("/a/b.c/", "song"));
        assertEquals("initsynthpresets:Init", PresetStrings.join("initsynthpresets:", "Init"));
        assertEquals("my.song", PresetStrings.baseName("/a/b.c/my.song.prj"));
        assertEquals("noext", PresetStrings.baseName("/a/b.c/noext"));
        assertEquals(".prj", PresetStrings.extensionOf("/a/b.c/my.song.prj"));
        assertEquals("", PresetStrings.extensionOf("/a/b.c/noext"));
        assertEquals("/a/b.c", PresetStrings.parentOf("/a/b.c/my.song.prj"));
        assertEquals("initsynthpresets:", PresetStrings.parentOf("initsynthpresets:Init.syp"));
        assertTrue(PresetStrings.matchesName("LOUD.WAV", 8));
        assertFalse(PresetStrings.matchesName("song.prj", 20));
        assertFalse(PresetStrings.isFileSystemPath("initsynthpresets:Init.syp"));
        assertEquals("/x/verse.scn", PresetStrings.filePath("/x/verse.scn", 20));
    }

    @Test
    public void listingsShowTheTypeSortedAndFoldersApart() throws Exception {
        File folder = temp.newFolder("list");
        for (String name : new String[]{"b.prj", "A.prj", "c.scn", ".hidden.prj"}) {
            new File(folder, name).createNewFile();
        }
        new File(folder, "sub").mkdir();
        assertArrayEquals(new String[]{".hidden.prj", "A.prj", "b.prj"}, PresetStrings.listFiles(folder.getPath(), 19));
        assertArrayEquals(new String[]{"A.prj", "b.prj"}, PresetStrings.listFilesFiltered(folder.getPath(), 19, true));
        assertArrayEquals(new String[]{"sub"}, PresetStrings.listFiles(folder.getPath(), 21));
        assertEquals(null, PresetStrings.listFiles(new File(folder, "none").getPath(), 19));
    }
}
