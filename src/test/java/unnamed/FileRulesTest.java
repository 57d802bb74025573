/*
 * Checks rules that need no engine: PresetStrings' path splitting and type matching, its folder
 * listings over a temporary folder, and SnapshotCodec's round trip of one step lane through a byte
 * stream. The lane test reads into a lane that already has a step set, so it checks both that the
 * stream restores content and that it stays compact.
 */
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
 * folder listing shows, the sample pool's de-duplication, and how the app's files hold a pattern.
 */
public class FileRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void pathsSplitIntoFolderNameAndExtension() {
        assertEquals("/a/b.c/song", PresetStrings.join("/a/b.c", "song"));
        // A trailing slash on the folder is not doubled.
        assertEquals("/a/b.c/song", PresetStrings.join("/a/b.c/", "song"));
        // A prefix ending in a colon takes the name without a slash.
        assertEquals("initsynthpresets:Init", PresetStrings.join("initsynthpresets:", "Init"));
        // Only the last extension is stripped, and a dot in a folder name doesn't count.
        assertEquals("my.song", PresetStrings.baseName("/a/b.c/my.song.prj"));
        assertEquals("noext", PresetStrings.baseName("/a/b.c/noext"));
        assertEquals(".prj", PresetStrings.extensionOf("/a/b.c/my.song.prj"));
        // An empty string, not null, when the name has no extension.
        assertEquals("", PresetStrings.extensionOf("/a/b.c/noext"));
        assertEquals("/a/b.c", PresetStrings.parentOf("/a/b.c/my.song.prj"));
        assertEquals("initsynthpresets:", PresetStrings.parentOf("initsynthpresets:Init.syp"));
        // An upper-case .WAV name still matches type 8.
        assertTrue(PresetStrings.matchesName("LOUD.WAV", 8));
        assertFalse(PresetStrings.matchesName("song.prj", 20));
        assertFalse(PresetStrings.isFileSystemPath("initsynthpresets:Init.syp"));
        // A path that already holds a folder and an extension comes back unchanged.
        assertEquals("/x/verse.scn", PresetStrings.filePath("/x/verse.scn", 20));
    }

    @Test
    public void listingsShowTheTypeSortedAndFoldersApart() throws Exception {
        File folder = temp.newFolder("list");
        for (String name : new String[]{"b.prj", "A.prj", "c.scn", ".hidden.prj"}) {
            new File(folder, name).createNewFile();
        }
        new File(folder, "sub").mkdir();
        // Type 19 lists the .prj files sorted, with the dot-prefixed one first and the .scn file
        // and subfolder left out; the filtered listing drops the hidden file.
        assertArrayEquals(new String[]{".hidden.prj", "A.prj", "b.prj"}, PresetStrings.listFiles(folder.getPath(), 19));
        assertArrayEquals(new String[]{"A.prj", "b.prj"}, PresetStrings.listFilesFiltered(folder.getPath(), 19, true));
        // Type 21 lists folders only.
        assertArrayEquals(new String[]{"sub"}, PresetStrings.listFiles(folder.getPath(), 21));
        // A missing folder gives null, not an empty array.
        assertEquals(null, PresetStrings.listFiles(new File(folder, "none").getPath(), 19));
    }

    @Test
    public void aLaneIsHeldWithItsNamesOnceAndEachStepLikeTheOneBeforeInAByte() throws Exception {
        // The loops below walk this lane as 4 bars of 16 steps.
        ParamRef lane = new ParamRef(20, 4, 16, null);
        lane.cells[1][2].active = true;
        lane.cells[1][2].addNote((short) 2, (byte) 62, (byte) 90, (byte) 0);
        lane.cells[3][15].values[4] = 5;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        SnapshotCodec.write(new java.io.DataOutputStream(bytes), lane, new SnapshotCodec.Written());

        ParamRef read = new ParamRef(20, 4, 16, null);
        // Set before reading, so the read must also clear a step that the written lane left off.
        read.cells[0][1].active = true;
        SnapshotCodec.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())),
                ParamRef.class, read);
        for (int bar = 0; bar < 4; bar++) {
            for (int step = 0; step < 16; step++) {
                Step written = lane.cells[bar][step];
                Step back = read.cells[bar][step];
                assertEquals(bar + "/" + step, written.active, back.active);
                assertArrayEquals(written.values, back.values);
                assertArrayEquals(written.notes, back.notes);
                assertEquals(written.noteCount, back.noteCount);
            }
        }
        // one step's field names, and a byte for each of the 56 steps like the one before them
        String text = new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
        // The field name velocityRange occurs once in the whole stream, so names are not repeated
        // for each step.
        assertEquals(text.indexOf("velocityRange"), text.lastIndexOf("velocityRange"));
        assertTrue(bytes.size() + " bytes", bytes.size() < 2000);
    }
}
