/*
 * Drives the started app through the controller's dialogs to load a WAV into a drum track, an
 * oscillator and a step, to edit and save a sample in the editor, and to record a microphone take.
 * Each test first writes its WAV with wav() into the samples folder, then opens the job's dialogs.
 * settle() runs the main looper twice so that background work and the results it posts both
 * finish. latest() and choose() depend on that order: a dialog is read only after settling. The
 * fields are set again before each test from the freshly started app.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Samples into tracks, the sample editor, mic recording, each from the
 * started app through the controller's dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleJobsTest {
    GprdBaseActivity main;
    SoundSetController controller;
    Mixer engine;

    @Before
    public void start() {
        // startMain gives each test a new activity; controller and engine are taken from it
        // afterwards so they belong to this run.
        main = TransportJobTest.startMain();
        // the browsers' recent folders are static: those of an earlier test's files are gone
        FileBrowserDialog.loadRecentFolders(main);
        controller = main.getActiveEngine();
        engine = AppContext.engine;
    }

    /** Background jobs and what they post to the main thread, until nothing is left. */
    static void settle() {
        ShellTest.idle();
        ShellTest.idle();
    }

    static AlertDialog latest() {
        settle();
        // Callers use this only where the newest dialog is an AlertDialog; any other dialog makes
        // the cast throw.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A WAV of frames frames in the samples folder: a rising ramp on both channels. */
    static String wav(String name, int frames) {
        SampleData data = new SampleData(2, frames, 44100, 16);
        for (int i = 0; i < frames; i++) {
            // Unlike the unit tests' ramp, both channels are the same rising ramp, so frame 100 of
            // 1000 reads 0.1 on either channel.
            data.channels[0][i] = data.channels[1][i] = i / (float) frames;
        }
        // Source files go into folderPath(5); the editor's saves are later looked for in
        // folderPath(16).
        String path = PresetStrings.join(PresetStrings.folderPath(5), name + ".wav");
        SampleLoader.save(data, path, null);
        return path;
    }

    /** In the open file browser: chooses the file name and confirms. */
    static void choose(String name) {
        AlertDialog browser = latest();
        ListView list = browser.findViewById(ResourceIds2.fileList);
        // Every list entry whose text starts with the name is clicked, so "ramp" selects
        // "ramp.wav"; if several entries match, the last click is the one left selected.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(name)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Settling between the click and OK lets the selection's posted work finish before the
        // browser is confirmed.
        settle();
        browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void wavGoesIntoADrumTrackAnOscillatorAndAStep() {
        String path = wav("kick", 500);
        // the instrument tab's sample button, after the storage question
        controller.applyValueChange(0, false);
        // The first dialog is the storage question; accepting it opens the file browser that
        // choose() works in.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choose("kick");
        // After the load, the drum track's active pattern holds both the file's path and its
        // decoded 500 frames.
        DeviceParams drum = ((DeviceSlot) engine.instrumentTracks[0].activePattern).params;
        assertEquals(path, drum.info.path);
        assertEquals(500, drum.sample.frames());

        // an audio track's second oscillator, from its sample options
        controller.showOptionsDialog(0, 1);
        latest().findViewById(ViewIds.loadButton).performClick();
        choose("kick");
        ChannelParams synth = ((ChannelDevice) engine.audioTracks[0].activePattern).params;
        SampleBank oscillator = synth.oscillators[1];
        assertEquals(path, oscillator.samples[oscillator.activeIndex].sample.path);
        // Closes the oscillator's load dialog before the step job, which runs through a started
        // activity and no dialog.
        controller.dismissLoadDialog();

        // step 3 of pad 1 of that track, through the system picker
        engine.editColumn = 3;
        controller.confirmAndWrite(0, 1, true);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Robolectric shows no system picker, so the result is delivered directly as a file Uri,
        // as if the user had chosen the WAV; the step's name is the file name without ".wav".
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        settle();
        SetInfo step = synth.slots[1].modifiers[3].sample;
        assertEquals("kick", step.name);
        assertEquals(500, step.audio.frames());
    }

    /** In the editor's Edit menu: the option's button. */
    static void edit(LoadParams editor, int start, int end, int option) {
        // Selects the inclusive frame range before the Edit menu opens, so the chosen option acts
        // only on those frames.
        editor.setSelection(start, end, start, 1);
        editor.filter.fourthEditButton.performClick();
        latest().findViewById(option).performClick();
        settle();
    }

    /** The editor's save-as button, after the storage question: the name typed, confirmed. */
    static void saveAs(LoadParams editor, String name) {
        editor.filter.thirdEditButton.performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog browser = latest();
        ((EditText) browser.findViewById(ResourceIds2.fileNameEdit)).setText(name);
        browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void sampleEditorCutsFadesNormalizesReversesAndSavesANewWav() {
        wav("ramp", 1000);
        // the editor opens empty; its file menu's Sample browser brings the WAV in
        controller.showControlDialog(1, 0, null);
        settle();
        Dialog editorDialog = ShadowDialog.getLatestDialog();
        LoadParams editor = SoundSetController.loadParams;
        editor.filter.firstToggleButton.performClick();
        // The Sample browser entry of the file menu opened by the first toggle button.
        latest().findViewById(ViewIds.exportButton).performClick();
        // the storage question
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choose("ramp");
        // The WAV is loaded into the editor already open: the dialog stays shown and loadParams is
        // still the same object.
        assertTrue(editorDialog.isShowing());
        assertSame(editor, SoundSetController.loadParams);
        assertEquals(1000, editor.sample.frames());

        // Option 0 cuts frames 100..199: 1000 becomes 900, and frame 100 now holds the old frame
        // 200, which is 0.2.
        edit(editor, 100, 199, ViewIds.importOption0);
        assertEquals(900, editor.sample.frames());
        assertEquals(0.2f, editor.sample.channels[0][100], 1e-3f);
        edit(editor, 0, 99, ViewIds.importOption8);
        assertEquals(0.0f, editor.sample.channels[0][0], 0.0f);
        // Option 10 over all 900 frames reverses them: the old last frame, 999/1000 = 0.999, moves
        // to index 0 and the old frame 0, which is silent, moves to 899.
        edit(editor, 0, 899, ViewIds.importOption10);
        assertEquals(0.999f, editor.sample.channels[0][0], 1e-3f);
        assertEquals(0.0f, editor.sample.channels[0][899], 0.0f);

        editor.filter.fifthEditButton.performClick();
        Dialog process = latest();
        ((CustomTabHost) process.findViewById(ResourceIds2.tabHost)).setCurrentTabHostTabByTag(
                main.getString(ResourceIds4.countTabTitle));
        process.findViewById(ResourceIds2.valueButton24).performClick();
        settle();

        saveAs(editor, "edited");
        // Saves land in folderPath(16), not in the samples folder the source came from, and the
        // editor's info then points at the new file.
        File saved = new File(PresetStrings.folderPath(16), "edited.wav");
        assertTrue(saved.exists());
        SampleData back = SampleLoader.load(SampleReader.read(saved.getPath()), null);
        assertEquals(900, back.frames());
        assertEquals(1.0f, back.channels[0][0], 1e-3f);
        assertEquals(saved.getPath(), editor.info.path);
    }

    @Test
    public void micTakeIsRecordedAndSavedAsASample() throws Exception {
        controller.showControlDialog(1, 0, null);
        settle();
        LoadParams editor = SoundSetController.loadParams;
        editor.filter.inputButton.performClick();
        settle();
        // The first click on the input button starts sampling on the engine.
        assertTrue(engine.sampling);
        // Waits at most 1000 × 10 ms = 10 s for the recording to reach 4410 frames, a tenth of a
        // second at 44.1 kHz.
        for (int wait = 0; wait < 1000 && engine.getRecordingFile().getLength() < 4410; wait++) {
            Thread.sleep(10);
        }
        // The second click stops the take; the test expects it written to recording.wav in the
        // recording folder and loaded into the editor.
        editor.filter.inputButton.performClick();
        settle();
        assertTrue(new File(StoragePaths.getRecordingDir(main.getPackageName()), "recording.wav").exists());
        assertTrue(editor.sample.frames() >= 4410);

        saveAs(editor, "take");
        SampleData take = SampleLoader.load(SampleReader.read(PresetStrings.join(PresetStrings.folderPath(16), "take.wav")), null);
        // The saved take must read back with exactly the editor's frame count.
        assertEquals(editor.sample.frames(), take.frames());
    }
}
