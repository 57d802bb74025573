package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's file jobs, on files in a temporary folder: projects, scenes, audio and MIDI export,
 * MIDI import, live recording, and copying track settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Mixer engine;
    SourceHost host;

    @Before
    public void build() throws Exception {
        ProgressModel.dataDir = temp.newFolder("data");
        engine = newEngine();
    }

    /** An engine wired as the init activity wires it (EngineTest's wiring); it becomes AppContext.engine. */
    Mixer newEngine() {
        EngineTest wiring = new EngineTest();
        wiring.build();
        host = wiring.host;
        return wiring.engine;
    }

    static DeviceParams params(Sequencer track, int slot) {
        return ((DeviceSlot) track.getPatterns()[slot]).params;
    }

    @Test
    public void projectComesBackIntoAFreshEngine() {
        engine.setTempo(133.0F);
        engine.setMeter(3, 4);
        params(engine.instrumentTracks[1], 2).cells[0][5].active = true;
        params(engine.instrumentTracks[1], 2).cells[0][5].velocity = 77;
        params(engine.instrumentTracks[1], 2).defaults[0] = 99;
        ((ChannelDevice) engine.audioTracks[0].getPatterns()[0]).params.cells[0][3].addNote((short) 2, (byte) 62, (byte) 90, (byte) 0);
        engine.instrumentTracks[2].muted = true;
        engine.instrumentTracks[1].patternCache.add(TimeRange.create(2, 0.0, 4.0));
        SnapshotState saved = new SnapshotState();
        saved.save(engine);
        String path = new File(temp.getRoot(), "song" + PresetStrings.extension(19)).getPath();
        assertEquals("song", PresetStrings.writeProject(saved, path, false, null).presetName);

        Mixer fresh = newEngine();
        PresetStrings.readSong(path, null).apply(fresh, null);

        assertEquals(133.0F, fresh.getTempo(), 0.01F);
        assertEquals(3, fresh.getBeatCount());
        assertEquals(4, fresh.getBeatDenominator());
        DeviceParams loaded = params(fresh.instrumentTracks[1], 2);
        assertTrue(loaded.cells[0][5].active);
        assertEquals(77, loaded.cells[0][5].velocity);
        assertEquals(99, loaded.defaults[0]);
        assertFalse(params(fresh.instrumentTracks[1], 1).cells[0][5].active);
        Step note = ((ChannelDevice) fresh.audioTracks[0].getPatterns()[0]).params.cells[0][3];
        assertEquals(1, note.noteCount);
        assertEquals(62, note.notes[0]);
        assertTrue(fresh.instrumentTracks[2].muted);
        assertEquals(1, fresh.instrumentTracks[1].patternCache.clips.size());
        assertEquals(2, fresh.instrumentTracks[1].patternCache.clips.get(0).start.pattern);
        assertEquals("song", fresh.songName);
    }
}
