/*
 * Tests the engine's save, load, export, import and recording paths against real files in JUnit
 * temporary folders, under Robolectric. Each test gets a fresh engine from the shared wiring in
 * build. Tests that need a second engine call newEngine, which also replaces the host field, so
 * host belongs to the engine built last. The helpers target, header and exportSong turn an export
 * request into a written WAV and read its format back from the standard header offsets. The last
 * two tests drive the started app's dialogs through helpers from the other job tests rather than
 * calling the engine directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's file jobs, on files in a temporary folder: projects, scenes, audio and MIDI export,
 * MIDI import, live recording, and copying track settings; then, from the started app, the Control
 * tab's Save, a project saved again under its name, and a file that is no WAV chosen as a sample.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * Created fresh for each test and deleted after it; it holds the data folder and the export
     * folders that the tests create.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /** the started app's files */
    @Rule
    public TemporaryFolder appFiles = new TemporaryFolder();
    Mixer engine;
    SourceHost host;

    @Before
    public void build() throws Exception {
        // Data folder is a static field that every test overwrites, so it must point into this
        // test's folder before the engine is built.
        ProgressModel.dataDir = temp.newFolder("data");
        AudioDefaults.files = new AssetFileResources(null);
        engine = newEngine();
    }

    /** An engine wired as the init activity wires it (EngineTest's wiring); it becomes AppContext.engine. */
    Mixer newEngine() {
        // A new wiring on each call; host is overwritten with this wiring's host, so a later call
        // changes which host the tests drive.
        EngineTest wiring = new EngineTest();
        wiring.build();
        host = wiring.host;
        return wiring.engine;
    }

    /**
     * Casts the slot's pattern, so a slot holding any other pattern type throws ClassCastException
     * here.
     */
    static DeviceParams params(Sequencer track, int slot) {
        return ((DeviceSlot) track.getPatterns()[slot]).params;
    }

    @Test
    public void projectComesBackIntoAFreshEngine() {
        // Every value set below differs from a fresh engine's: tempo, meter, a step, a note, a
        // mute, a clip and a loaded sample, so the round trip can check each one.
        engine.setTempo(133.0F);
        engine.setMeter(3, 4);
        params(engine.instrumentTracks[1], 2).cells[0][5].active = true;
        params(engine.instrumentTracks[1], 2).cells[0][5].velocity = 77;
        params(engine.instrumentTracks[1], 2).defaults[0] = 99;
        ((ChannelDevice) engine.audioTracks[0].getPatterns()[0]).params.cells[0][3].addNote((short) 2, (byte) 62, (byte) 90, (byte) 0);
        engine.instrumentTracks[2].muted = true;
        engine.instrumentTracks[1].patternCache.add(TimeRange.create(2, 0.0, 4.0));
        params(engine.instrumentTracks[0], 0).loadSample(new SetInfo(SampleJobsTest.wav("kick", 500)), null);
        params(engine.instrumentTracks[0], 0).commit();
        // writeProject writes this snapshot rather than the live engine, and the presetName it
        // reports is the file name without its extension.
        SnapshotState saved = new SnapshotState();
        saved.save(engine);
        String path = new File(temp.getRoot(), "song" + PresetStrings.extension(19)).getPath();
        assertEquals("song", PresetStrings.writeProject(saved, path, false, null).presetName);

        // A second engine, so every value asserted below can only have come from the file.
        Mixer fresh = newEngine();
        PresetStrings.readSong(path, null).apply(fresh, null);

        assertEquals(133.0F, fresh.getTempo(), 0.01F);
        assertEquals(3, fresh.getBeatCount());
        assertEquals(4, fresh.getBeatDenominator());
        DeviceParams loaded = params(fresh.instrumentTracks[1], 2);
        assertTrue(loaded.cells[0][5].active);
        assertEquals(77, loaded.cells[0][5].velocity);
        assertEquals(99, loaded.defaults[0]);
        // Slot 1 of the same track stays off, so the step came back to slot 2 only.
        assertFalse(params(fresh.instrumentTracks[1], 1).cells[0][5].active);
        Step note = ((ChannelDevice) fresh.audioTracks[0].getPatterns()[0]).params.cells[0][3];
        assertEquals(1, note.noteCount);
        assertEquals(62, note.notes[0]);
        assertTrue(fresh.instrumentTracks[2].muted);
        assertEquals(1, fresh.instrumentTracks[1].patternCache.clips.size());
        assertEquals(2, fresh.instrumentTracks[1].patternCache.clips.get(0).start.pattern);
        assertEquals("song", fresh.songName);
        // the sample the drum plays comes back with its audio, shared by both fields that held it
        DeviceParams drum = params(fresh.instrumentTracks[0], 0);
        assertEquals(500, drum.sample.frames());
        assertTrue(drum.sample == drum.info.audio);
        // the file holds what was set, not every untouched step of every slot (once about 90 MB)
        assertTrue(new File(path).length() + " bytes", new File(path).length() < 1000000);
    }

    @Test
    public void sceneComesBackIntoAnotherSlot() {
        params(engine.instrumentTracks[0], 3).cells[0][7].active = true;
        SnapshotState scene = new SnapshotState();
        // Captured from slot 3; applyAt later places it at slot 5 of the fresh engine.
        scene.saveAt(engine, 3);
        PresetStrings.saveSnapshot(scene, "verse", false, null);
        // saveSnapshot was given only a name, so the path is rebuilt from the type's folder and
        // extension to read the file back.
        String path = PresetStrings.join(PresetStrings.folderPath(20), "verse" + PresetStrings.extension(20));

        Mixer fresh = newEngine();
        PresetStrings.readSongTemplate(path, null).applyAt(fresh, 5, null);

        assertTrue(params(fresh.instrumentTracks[0], 5).cells[0][7].active);
        // Slot 3 stays empty and slot 5 becomes the active pattern, so applying a scene both moves
        // its content and switches to that slot.
        assertFalse(params(fresh.instrumentTracks[0], 3).cells[0][7].active);
        assertEquals(5, fresh.instrumentTracks[0].getActivePatternIndex());
    }

    /**
     * Rate, depth and channels set here are what header later reads back from the written file.
     */
    static PresetFile.SampleData target(File folder, String name, int rate, int depth, int channels) {
        PresetFile.SampleData data = new PresetFile.SampleData();
        data.folder = folder.getPath();
        data.name = name;
        data.sampleRate = rate;
        data.bitDepth = depth;
        data.channelCount = channels;
        data.format = 0;
        return data;
    }

    /** {format tag, channels, rate, bits, data bytes} of a WAV file */
    static int[] header(File file) throws Exception {
        // WAV stores its fields little-endian; offsets 0 and 8 hold the RIFF and WAVE tags, and
        // offset 4 holds the size of everything after the first eight bytes.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath()))
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x46464952, b.getInt(0));
        assertEquals(0x45564157, b.getInt(8));
        assertEquals(b.capacity() - 8, b.getInt(4));
        // These fixed offsets match only a header whose 16-byte fmt chunk is followed directly by
        // the data chunk.
        return new int[]{b.getShort(20), b.getShort(22), b.getInt(24), b.getShort(34), b.getInt(40)};
    }

    /** Frames of the WAV file an export of the song (0 to end) writes. */
    int exportSong(File folder, String name, double end) throws Exception {
        // The kit track's clips are replaced by one clip of pattern 0 from 0 to end, so end alone
        // sets the song's length.
        Sequencer kit = engine.audioTracks[0];
        kit.patternCache.clear();
        kit.patternCache.add(TimeRange.create(0, 0.0, end));
        // The request is 24-bit mono at 44100 Hz, and the header's first four fields must match
        // it, with format tag 1.
        engine.exportSong(target(folder, name, 44100, 24, 1), false, new int[0], new int[]{0});
        int[] wave = header(new File(folder, name + PresetStrings.extension(8)));
        assertArrayEquals(new int[]{1, 1, 44100, 24}, java.util.Arrays.copyOf(wave, 4));
        // 24-bit mono uses 3 bytes per frame, so 264600 data bytes would be 88200 frames.
        return wave[4] / 3;
    }

    @Test
    public void songPatternSetAndTracksExportAsWave() throws Exception {
        ((ChannelDevice) engine.audioTracks[0].getPatterns()[0]).params.cells[0][0].addNote((short) 2, (byte) 60, (byte) 100, (byte) 0);
        params(engine.instrumentTracks[0], 0).cells[0][0].active = true;
        File folder = temp.newFolder("export");
        // four more song units are two more seconds at 120 BPM
        int longer = exportSong(folder, "long", 8.0) - exportSong(folder, "short", 4.0);
        // 600 frames is about 14 ms at 44100 Hz.
        assertEquals(2 * 44100, longer, 600);

        engine.exportPatternSets(target(folder, "set", 22050, 16, 2), false, new int[]{0}, false, 1);
        // The pattern-set file name carries more than the given name: the test expects
        // set_A-01_120.0, whose last part matches the 120 BPM tempo.
        int[] set = header(new File(folder, "set_A-01_120.0" + PresetStrings.extension(8)));
        assertArrayEquals(new int[]{1, 2, 22050, 16}, java.util.Arrays.copyOf(set, 4));

        File tracks = temp.newFolder("tracks");
        // The per-track export writes two files into the empty folder; stem_A1 has format tag 3,
        // IEEE float in the WAV standard, for the 32-bit depth requested.
        engine.exportAudio(target(tracks, "stem", 48000, 32, 2), true, false, new int[]{0}, new int[]{0}, false, 1);
        assertEquals(2, tracks.list().length);
        assertEquals(3, header(new File(tracks, "stem_A1" + PresetStrings.extension(8)))[0]);
    }

    @Test
    public void midiExportAndImport() throws Exception {
        // A tempo other than the default, so the tempo event shows the set value.
        engine.setTempo(133.0F);
        DeviceParams drum = params(engine.instrumentTracks[0], 0);
        drum.cells[0][0].active = true;
        drum.cells[0][8].active = true;
        File folder = temp.newFolder("midi");
        engine.exportMidi("beat", folder.getPath(), 1, 2, new int[]{0}, new int[0], "app", "1");

        File file = new File(folder, "beat" + PresetStrings.extension(14));
        javax.sound.midi.Sequence sequence = javax.sound.midi.MidiSystem.getSequence(file);
        assertEquals(800, sequence.getResolution());
        byte[] tempo = sequence.getTracks()[0].get(1).getMessage().getMessage();
        // A MIDI set-tempo event stores microseconds per quarter note in three bytes after its
        // status, type and length bytes; 60000000 / 133 rounds to 451128.
        assertEquals(Math.round(60000000 / 133.0), (tempo[3] & 0xFF) << 16 | (tempo[4] & 0xFF) << 8 | tempo[5] & 0xFF);
        javax.sound.midi.Track notes = sequence.getTracks()[1];
        // 0x90 is a note-on on the first channel, for note 64. Tick 1600 is two quarter notes at
        // 800 ticks per quarter, where step 8's note is expected.
        assertEquals(0x90, notes.get(1).getMessage().getStatus());
        assertEquals(64, notes.get(1).getMessage().getMessage()[1]);
        assertEquals(1600, notes.get(3).getTick());

        Mixer fresh = newEngine();
        SampleData2 data = new SampleData2(MidiBuilder.read(file.getPath()), file.getPath(), false);
        // Routes the import's second assignment to instrument track 2, where the steps are read
        // back; steps 0 and 8 return on and step 4 between them stays off.
        data.assignments[1].instrument = 2;
        fresh.renderRegion(data, false, false, 0);
        DeviceParams imported = params(fresh.instrumentTracks[2], 0);
        assertTrue(imported.cells[0][0].active);
        assertTrue(imported.cells[0][8].active);
        assertFalse(imported.cells[0][4].active);
        // The imported step's values[14] holds 64, the note number the export wrote.
        assertEquals(64, imported.cells[0][8].values[14]);
    }

    @Test
    public void liveRecordingIsSavedOrDiscarded() throws Exception {
        File folder = StoragePaths.getRecordingDir("test.pkg");
        engine.startLiveRecording(target(folder, "take", 48000, 16, 2));
        // Resuming the host lets the engine's audio run so the recording grows; the loop waits for
        // 4800 frames, a tenth of a second at 48000 Hz.
        host.resume();
        while (engine.getRecordingFile().getLength() < 4800) {
            Thread.sleep(10);
        }
        host.pause();
        engine.saveLiveRecording(null);
        int[] take = header(new File(folder, "take" + PresetStrings.extension(8)));
        assertEquals(48000, take[2]);
        // 16-bit stereo uses 4 bytes per frame, so at least 4800 frames means at least 19200 data
        // bytes.
        assertTrue(take[4] >= 4800 * 4);

        engine.startLiveRecording(target(folder, "dropped", 48000, 16, 2));
        host.resume();
        Thread.sleep(50);
        host.pause();
        // The second take ends through saveInstantRecording, and the folder still holds only the
        // first file, so that take left no file here.
        engine.saveInstantRecording();
        assertEquals(1, folder.list().length);
    }

    @Test
    public void trackSettingsCopyByMaskFromASoundSet() {
        DeviceSlot drum = (DeviceSlot) engine.instrumentTracks[0].activePattern;
        ChannelDevice kit = (ChannelDevice) engine.audioTracks[0].activePattern;
        // Values at save time are 90, 50, mode 2 and kit 70; after saving they change to 10, 20, 3
        // and 30 and are committed.
        drum.params.edit[0] = 90;
        drum.params.edit[14] = 50;
        drum.mode = 2;
        kit.params.edit[0] = 70;
        PresetStrings.saveSoundSet(SnapshotSync.captureSnapshot(-1, engine), "kit", false, null);
        // The set is saved by name and read back from its file, so settings holds the saved values
        // rather than the live ones.
        TrackSet settings = PresetStrings.loadSoundSet(PresetStrings.filePath("kit", 2), null);
        drum.params.edit[0] = 10;
        drum.params.edit[14] = 20;
        drum.mode = 3;
        kit.params.edit[0] = 30;
        drum.commit();
        kit.commit();

        FieldMask mask = new FieldMask();
        // With only trackLevel set, just the drum's field 0 goes back to its saved 90; field 14,
        // the mode and the kit's field 0 keep the later values.
        mask.trackLevel = true;
        SnapshotSync.applySnapshot(settings, mask, -1, engine);

        assertEquals(90, drum.params.defaults[0]);
        assertEquals(20, drum.params.defaults[14]);
        assertEquals(3, drum.mode);
        assertEquals(30, kit.params.defaults[0]);
    }

    @Test
    public void damagedEmptyOrOtherFilesDoNotLoad() throws Exception {
        // Three files must all be refused with the same message: bytes that are not a whole
        // project, an empty file, and a valid file of another type.
        File damaged = temp.newFile("damaged" + PresetStrings.extension(19));
        java.nio.file.Files.write(damaged.toPath(), new byte[]{0x50, 0x52, 0x4A, 0x31, 0, 10, 0x7F, -1, -1, -1, 0});
        File empty = temp.newFile("empty" + PresetStrings.extension(19));
        SnapshotState scene = new SnapshotState();
        scene.saveAt(engine, 0);
        // Given a full path this time; filePath passes such a path through unchanged, as
        // FileRulesTest shows.
        PresetStrings.saveSnapshot(scene, new File(temp.getRoot(), "scene.scn").getPath(), false, null);
        for (String path : new String[]{damaged.getPath(), empty.getPath(), new File(temp.getRoot(), "scene.scn").getPath()}) {
            try {
                PresetStrings.readSong(path, null);
                // Reached only if readSong returned normally, and the failure then names the file.
                org.junit.Assert.fail(path);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("damaged file"));
            }
        }
    }

    static void sample(Sequencer track, int slot, String path) {
        ((DeviceSlot) track.getPatterns()[slot]).volumeTarget.sample = new SetInfo(path);
    }

    @Test
    public void samplePoolKeepsOneCopyOfEachSample() throws Exception {
        // Two kick.wav files with equal bytes in different embedded folders, a hat file with the
        // same bytes but another name, and one snare path used by two slots.
        File first = new File(temp.newFolder("a", "embedded", "1"), "kick.wav");
        File second = new File(temp.newFolder("b", "embedded", "2"), "kick.wav");
        File other = new File(temp.newFolder("c", "embedded", "3"), "hat.wav");
        java.nio.file.Files.write(first.toPath(), new byte[]{1, 2, 3});
        java.nio.file.Files.write(second.toPath(), new byte[]{1, 2, 3});
        java.nio.file.Files.write(other.toPath(), new byte[]{1, 2, 3});
        sample(engine.instrumentTracks[0], 0, first.getPath());
        sample(engine.instrumentTracks[0], 1, second.getPath());
        sample(engine.instrumentTracks[1], 0, other.getPath());
        sample(engine.instrumentTracks[1], 1, "/s/snare.wav");
        sample(engine.instrumentTracks[2], 4, "/s/snare.wav");
        assertTrue(SamplePathUtils.hasEmbeddedPathInArrays(engine.instrumentTracks, engine.audioTracks));
        assertTrue(SamplePathUtils.hasEmbeddedPathAtIndex(engine.instrumentTracks, engine.audioTracks));
        SnapshotState state = new SnapshotState();
        state.save(engine);

        java.util.List<?> pool = SamplePathUtils.gatherUniqueSamplesFromBank(state);
        // Equal name and content count once and a repeated path counts once, giving kick, hat and
        // snare; the first kick seen is the copy kept.
        assertEquals(3, pool.size());
        assertEquals(first.getPath(), ((SetInfo) pool.get(0)).path);

        // the same name with other content is a conflict: both copies stay
        java.nio.file.Files.write(second.toPath(), new byte[]{9});
        assertEquals(4, SamplePathUtils.gatherUniqueSamplesFromBank(state).size());
    }

    /**
     * In the started app's main menu: taps a button of the tab's page, and in the save dialog it
     * opens chooses name; gives the question that follows for a name that exists, or null.
     */
    static AlertDialog save(ExportController controller, int tab, int page, int button, String name) {
        controller.showTabbedDialog(controller.activity.getString(tab));
        // Idling the main looper builds the tabbed dialog before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SoundSetController.activeDialog.findViewById(page).findViewById(button).performClick();
        AlertDialog browser = ControllerJobsTest.browse(name);
        DialogJobsTest.ok(browser);
        // If the browser is still on top, no question followed and null is returned.
        return ControllerJobsTest.top() != browser ? ControllerJobsTest.top() : null;
    }

    @Test
    public void theControlTabsSaveSavesTheProjectAndASaveUnderItsNameRewritesItOnceAsked() throws Exception {
        ExportController controller = DialogJobsTest.started(appFiles);
        controller.settings.setTempo(133.0F);
        save(controller, ResourceIds4.controlTabTitle, ResourceIds2.controlTabPage, Ids.saveButton, "song");
        ControllerJobsTest.finish(3);
        String path = PresetStrings.filePath("song", 19);
        // The read project's volume field carries the tempo that was just set.
        assertEquals(133.0F, PresetStrings.readSong(path, null).volume, 0.01F);
        // Saving clears the modified flag.
        assertFalse(controller.settings.isModified());

        // the Loop tab's Save under the same name, the question answered OK
        controller.settings.setTempo(150.0F);
        // A different tab's button under the same name finds the existing file and asks first; the
        // new tempo is written only after OK.
        AlertDialog question = save(controller, ResourceIds4.loopTabTitle, ResourceIds2.loopTabPage,
                ResourceIds2.primaryActionButton, "song");
        assertTrue(String.valueOf(shadowOf(question).getMessage()).contains("Overwrite"));
        DialogJobsTest.ok(question);
        ControllerJobsTest.finish(3);
        assertEquals(150.0F, PresetStrings.readSong(path, null).volume, 0.01F);
    }

    @Test
    public void aFileThatIsNoWaveEndsInTheLoadMessageAndTheBrowserGoesOn() throws Exception {
        ExportController controller = DialogJobsTest.started(appFiles);
        String kick = SampleJobsTest.wav("kick", 500);
        // Written to folderPath(5), which the browser lists together with kick.wav.
        File broken = new File(PresetStrings.folderPath(5), "broken.wav");
        java.nio.file.Files.write(broken.toPath(), "no sound in here".getBytes());
        // the instrument tab's sample button of the first drum track
        controller.applyValueChange(0, false);
        AlertDialog browser = SampleJobsTest.latest();
        DialogJobsTest.pick(browser, ResourceIds2.fileList, "broken.wav");
        ControllerJobsTest.finish(3);
        AlertDialog message = ControllerJobsTest.top();
        // The message names the full path of the refused file.
        assertEquals("Unable to load Sample '" + broken.getPath() + "'!", String.valueOf(shadowOf(message).getMessage()));
        message.dismiss();

        // The same browser stays open after the error, and a valid WAV picked from it loads into
        // the first drum track's active pattern.
        DialogJobsTest.pick(browser, ResourceIds2.fileList, "kick.wav");
        ControllerJobsTest.finish(3);
        ControllerJobsTest.confirm(browser);
        DeviceParams drum = ((DeviceSlot) controller.settings.instrumentTracks[0].activePattern).params;
        assertEquals(kick, drum.info.path);
        assertEquals(500, drum.sample.frames());
    }
}
