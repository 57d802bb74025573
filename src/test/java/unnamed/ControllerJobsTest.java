/*
 * Drives the controller's file, scene, MIDI, export and slot jobs as a user would, under
 * Robolectric. Each test gets a started activity and a fresh data folder from start, then calls a
 * controller method or taps a menu button. It answers the dialogs that follow with the static
 * helpers browse, pick, confirm and top, and waits with finish for the background queues before
 * checking files on disk or the engine's state. The controller's dialog guards and
 * AppFlags2.chngSceneAtEnd are statics shared by every test, so start and closeDialogs both reset
 * them. DialogJobsTest reuses top and finish from here.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.content.Intent;
import android.os.Looper;

import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The file, scene, MIDI, export and slot jobs of the screens' controller (SoundSetController and
 * ExportController), from the launcher on: each job through the controller's own methods, on files
 * in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerJobsTest {
    /**
     * JUnit makes a new root for each test and deletes it afterwards; start places
     * ProgressModel.dataDir inside it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    GprdBaseActivity activity;
    /**
     * The started activity's active engine, cast to ExportController; tests call its methods
     * directly to open the dialogs under test.
     */
    ExportController controller;
    /**
     * The controller's settings object: the tests read and change tracks, tempo, playback and the
     * modified flag through it.
     */
    SynthPanelController engine;

    @Before
    public void start() throws Exception {
        // Both storage permissions are granted before the activity starts, so any permission check
        // made by the file jobs passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the controller's dialog guards are statics another test may leave set
        SoundSetController.tabbedDialog = null;
        SoundSetController.confirmDialog = null;
        // Also a static; the scene test depends on it, so it is reset here and again in
        // closeDialogs.
        AppFlags2.chngSceneAtEnd = false;
        // the file browser's last folders (statics): earlier tests' temporary folders are gone
        for (int type : PresetStrings.browsableFolderTypes) {
            FileBrowserDialog.recentFoldersStale.put(type, true);
        }
        // The controller and engine are read from this activity, so those two assignments must
        // follow this call.
        activity = TransportJobTest.startMain();
        controller = (ExportController) activity.getActiveEngine();
        engine = controller.settings;
        // Set after start-up, just before the test body runs. The jobs depend on it:
        // DialogJobsTest points it under a plain file and the import then reports a folder it
        // cannot access.
        ProgressModel.dataDir = temp.newFolder("data");
    }

    /** The controller's dialog guards are statics: none is left set for the next test. */
    @After
    public void closeDialogs() {
        SoundSetController.tabbedDialog = null;
        // activeDialog is only cleared here, not in start; menu dismisses any that is still
        // showing before opening another.
        SoundSetController.activeDialog = null;
        SoundSetController.confirmDialog = null;
        AppFlags2.chngSceneAtEnd = false;
    }

    /** Waits for the jobs queued on a background queue (-1: the default one), then for the UI thread. */
    static void finish(int queue) throws Exception {
        // A single count is enough, since one marker job is queued behind whatever the test
        // already put on that queue.
        CountDownLatch done = new CountDownLatch(1);
        if (queue < 0) {
            // The marker goes on the same queue as the test's jobs, so the wait relies on that
            // queue running its jobs in order.
            BackgroundTasks.post(done::countDown);
        } else {
            BackgroundTasks.execute(queue, done::countDown);
        }
        // The test fails rather than hanging if the marker has not run within 60 seconds.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Work the background jobs post back to the main thread runs now. idleFor also moves the
        // looper clock 2 seconds, so posts delayed by up to that much run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The cast expects instrument tracks to hold DeviceSlot patterns; slot is an index into
     * getPatterns().
     */
    static DeviceParams instrument(SynthPanelController engine, int track, int slot) {
        return ((DeviceSlot) engine.instrumentTracks[track].getPatterns()[slot]).params;
    }

    /**
     * Builds the path under the temporary root, not under PresetStrings.folderPath, adding the
     * extension of the given type.
     */
    String file(String name, int type) {
        return new File(temp.getRoot(), name + PresetStrings.extension(type)).getPath();
    }

    /**
     * The dialog on top, a file browser: its list's entry whose name begins with name is clicked,
     * or, with no such entry (a new file), its name field gets name.
     */
    static AlertDialog browse(String name) {
        // Read without idling; callers whose browser is opened by posted work idle the main looper
        // first, as the project test does before its browse.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(ResourceIds2.fileList);
        for (int i = 0; i < list.getCount(); i++) {
            // A prefix match, so "song" also matches a row shown as the name plus its extension.
            // The first matching row wins, so with two names sharing a prefix the earlier row is
            // clicked.
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(name)) {
                list.performItemClick(null, i, i);
                return dialog;
            }
        }
        // No row matched, so the name is typed instead, as for a new file; the caller's confirm
        // then uses it.
        EditText field = dialog.findViewById(ResourceIds2.fileNameEdit);
        field.setText(name);
        return dialog;
    }

    /** Sets a value as an edit of the user would: the edit and the stored value. */
    static void set(ParamRef lane, int param, int value) {
        // Both arrays get the same byte, so a value above 127 wraps: 200 is stored as -56.
        lane.edit[param] = lane.defaults[param] = (byte) value;
    }

    static AlertDialog top() {
        // Idles first, so a dialog opened by work posted from the last step is shown before the
        // latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the main menu on a tab and taps one of the tab's buttons. */
    void menu(int tabTitle, int page, int button) {
        // Any menu still open is closed first, so the lookup below finds the one opened by this
        // call.
        if (SoundSetController.activeDialog != null) {
            SoundSetController.activeDialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This overload takes only a tab title; slotMenu uses the one that also names a track, a
        // kind and a slot.
        controller.showTabbedDialog(activity.getString(tabTitle));
        shadowOf(Looper.getMainLooper()).idle();
        // The page is looked up first and then the button inside it, so the button id resolves
        // within the chosen page.
        SoundSetController.activeDialog.findViewById(page).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the list dialog on top, checks the row index and confirms. */
    static void pick(int index) {
        AlertDialog dialog = top();
        // The ListView is found by type anywhere in the window's views, since the test knows no id
        // for it.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // The row is checked, not clicked; the positive button in confirm then acts on the dialog
        // as it stands.
        list.setItemChecked(index, true);
        confirm(dialog);
    }

    /**
     * Depth-first search with the view itself tested first. It returns the first match in child
     * order, or null when the tree has none.
     */
    static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A WAV file's channels, sample rate and bits per sample. */
    static int[] wav(File file) throws Exception {
        // Reads the whole file and decodes the canonical 44-byte RIFF header in little-endian
        // order: channels at byte 22, sample rate at 24 and bits per sample at 34.
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath()))
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The offsets expect the fmt chunk to follow the RIFF header directly. For a 48000 Hz
        // stereo 24-bit file the result is {2, 48000, 24}.
        return new int[]{header.getShort(22), header.getInt(24), header.getShort(34)};
    }

    static File[] files(int folderType) {
        // listFiles gives null for a folder that does not exist yet; an empty array is returned
        // instead, so a count of 0 can still be asserted.
        File[] found = new File(PresetStrings.folderPath(folderType)).listFiles();
        return found == null ? new File[0] : found;
    }

    static android.widget.CheckBox box(AlertDialog dialog, int id) {
        // Null when the dialog has no view with that id.
        return (android.widget.CheckBox) dialog.findViewById(id);
    }

    /** The latest toast's text. */
    static String shown() {
        // Idles first, so a toast posted by the job has been made before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Opens a slot's menu on its copy tab and taps one of its buttons. */
    void slotMenu(int track, int kind, int slot, int button) {
        // Here the guard is tabbedDialog, where this overload of showTabbedDialog leaves its
        // dialog, not activeDialog as in menu.
        if (SoundSetController.tabbedDialog != null) {
            SoundSetController.tabbedDialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.showTabbedDialog(track, kind, slot, activity.getString(StringIds.secondTabTitle));
        shadowOf(Looper.getMainLooper()).idle();
        // The button is looked up inside the second tab's content, the copy tab named in the doc
        // comment.
        SoundSetController.tabbedDialog.findViewById(ViewIds.secondTabContent).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePatternDialogsSwitchButtonsChooseWhenTheQueuedPatternComesIn() {
        // Playback runs for the whole loop and is stopped at the end, so the next test starts with
        // a stopped engine.
        engine.startPlayback(false, true, false);
        Sequencer track = engine.instrumentTracks[0];
        int[] buttons = {ViewIds.stepButton1, ViewIds.stepButton2, ViewIds.stepButton3};
        // Expected {armed, keepPosition} for each button: button 1 sets neither, button 2 sets
        // armed only and button 3 sets both.
        boolean[][] modes = {{false, false}, {true, false}, {true, true}};
        for (int i = 0; i < 3; i++) {
            // The dialog is reopened on each pass for track 0, kind 0, slot 2, so every button is
            // checked against the same queued pattern 2.
            controller.showTabbedDialog(0, 0, 2, activity.getString(StringIds.firstTabTitle));
            shadowOf(Looper.getMainLooper()).idle();
            SoundSetController.tabbedDialog.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // at the pattern end, at the next bar, at the next bar in the same bar of the pattern
            assertEquals(2, track.nextSwitch.pattern);
            assertArrayEquals(modes[i], new boolean[]{track.nextSwitch.armed, track.nextSwitch.keepPosition});
        }
        engine.stopPlayback(true, false, false);
    }

    static void confirm(AlertDialog dialog) {
        // After the click, 100 ms of main-looper time pass, so work posted with a short delay also
        // runs; background jobs still need finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void projectIsSavedAndLoadedBackThroughTheFileDialogs() throws Exception {
        // Tempo 128 and one active cell mark the saved state; both are changed before the reload
        // and must come back.
        engine.setTempo(128.0F);
        instrument(engine, 0, 0).cells[0][3].active = true;
        // onReggaeToneOn(false) opens the save browser here, as the browse and confirm after it
        // show.
        controller.onReggaeToneOn(false);
        shadowOf(Looper.getMainLooper()).idle();
        confirm(browse("song"));
        // The save runs on queue 3; the file and the cleared modified flag are checked only after
        // waiting for it.
        finish(3);
        assertTrue(new File(PresetStrings.folderPath(19), "song" + PresetStrings.extension(19)).exists());
        assertFalse(engine.isModified());

        engine.setTempo(90.0F);
        instrument(engine, 0, 0).cells[0][3].active = false;
        // The modified flag is set by hand, which is what brings up the warning before the
        // browser.
        engine.markModified();
        controller.onModeChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        // unsaved changes: a warning comes first, the browser after it
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // The warning is told apart from the browser by its lack of a file list.
        assertTrue(warning.findViewById(ResourceIds2.fileList) == null);
        confirm(warning);
        confirm(browse("song"));
        // Unlike the save, this load is waited for on the default queue.
        finish(-1);
        assertEquals(128.0F, engine.getTempo(), 0.01F);
        assertTrue(instrument(engine, 0, 0).cells[0][3].active);
    }

    @Test
    public void patternSetLoadsAndAPatternImportsTheChosenParts() throws Exception {
        // a pattern set: every pattern slot of every track
        instrument(engine, 1, 2).cells[0][5].active = true;
        // save(engine) takes every pattern slot of every track, so slot 2 of track 1, with cell 5
        // active, is written into "groove".
        SnapshotState patterns = new SnapshotState();
        patterns.save(engine);
        new File(PresetStrings.folderPath(1)).mkdirs();
        PresetStrings.writeSnapshot(new File(PresetStrings.folderPath(1), "groove" + PresetStrings.extension(1)).getPath(),
                PresetStrings.PATTERN_SET_TAG, false, patterns, null);
        instrument(engine, 1, 2).cells[0][5].active = false;
        // The flag is cleared so the load does not start with the unsaved-changes warning that the
        // project test meets.
        engine.clearModified();
        // the Menu's Control tab: its Load opens the system picker, answered with the file
        controller.showTabbedDialog(activity.getString(ResourceIds4.controlTabTitle));
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView load = SoundSetController.activeDialog.findViewById(Ids.loadButton);
        assertEquals("Load pattern set", load.getText().toString());
        load.performClick();
        // The Load button starts an activity for a result; the test answers it with a file Uri to
        // the written set, so no picker is shown.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent()
                .setData(android.net.Uri.fromFile(new File(PresetStrings.folderPath(1), "groove" + PresetStrings.extension(1)))));
        // Queue 3 and then the default queue are waited for, in that order, before the cell is
        // checked.
        finish(3);
        finish(-1);
        assertTrue(instrument(engine, 1, 2).cells[0][5].active);

        // a pattern: the track settings and one slot of every track; only the volume is chosen
        DeviceParams track = instrument(engine, 0, engine.instrumentTracks[0].getActivePatternIndex());
        set(track, 0, 40);
        set(track, 14, 70);
        // The capture gives the track settings; sceneData then holds one slot of every track,
        // taken at track 0's active index.
        TrackSet pattern = SnapshotSync.captureSnapshot(-1, engine);
        pattern.sceneData = new SnapshotState();
        pattern.sceneData.saveAt(engine, engine.instrumentTracks[0].getActivePatternIndex());
        new File(PresetStrings.folderPath(0)).mkdirs();
        PresetStrings.writeSnapshot(new File(PresetStrings.folderPath(0), "fill" + PresetStrings.extension(0)).getPath(),
                PresetStrings.PATTERN_TAG, false, pattern, null);
        set(track, 0, 100);
        set(track, 14, 60);
        // setPadParams(0, -1, 2, false) opens the browser from which "fill" is loaded.
        controller.setPadParams(0, -1, 2, false);
        confirm(browse("fill"));
        finish(-1);
        // A parts dialog follows the load; with "everything" and transpose unticked, the volume
        // box is left ticked.
        AlertDialog parts = top();
        ((android.widget.CheckBox) parts.findViewById(ResourceIds.checkEverything)).setChecked(false);
        ((android.widget.CheckBox) parts.findViewById(ResourceIds.checkTranspose)).setChecked(false);
        assertTrue(((android.widget.CheckBox) parts.findViewById(ResourceIds.checkVolume)).isChecked());
        confirm(parts);
        // Param 0 returns to the saved 40, while param 14 keeps 60 instead of the saved 70, so
        // only the ticked part was imported.
        assertEquals(40, track.defaults[0]);
        assertEquals(60, track.defaults[14]);
        assertTrue(engine.isModified());
    }

    @Test
    public void soundSetAndSynthPresetAreSavedAndLoadedWithPreview() throws Exception {
        // sound set: the tracks' settings, every part ticked
        DeviceParams track = instrument(engine, 0, engine.instrumentTracks[0].getActivePatternIndex());
        set(track, 0, 40);
        // showOptionsDialog(-1, false) first shows the parts dialog, confirmed as it is with every
        // part ticked, then the save browser.
        controller.showOptionsDialog(-1, false);
        confirm(top());
        confirm(browse("kit"));
        finish(3);
        assertTrue(new File(PresetStrings.folderPath(2), "kit" + PresetStrings.extension(2)).exists());
        set(track, 0, 100);
        // setParamEnabled(-1, false) opens the load browser. After queue 3 one more dialog is
        // confirmed, and only then is param 0 back at 40.
        controller.setParamEnabled(-1, false);
        confirm(browse("kit"));
        finish(3);
        confirm(top());
        assertEquals(40, track.defaults[0]);

        // synth preset of audio track 0
        ChannelParams synth = ((ChannelDevice) engine.audioTracks[0].activePattern).params;
        set(synth, 2, 33);
        // renamePreset(0, false) saves audio track 0's synth settings as "lead".
        controller.renamePreset(0, false);
        confirm(browse("lead"));
        finish(3);
        assertTrue(new File(PresetStrings.folderPath(3), "lead" + PresetStrings.extension(3)).exists());
        set(synth, 2, 99);
        // browsing previews each preset clicked; cancelling brings the sound back
        controller.showValueDialog(0, 3, false);
        AlertDialog browser = browse("lead");
        finish(3);
        assertEquals(33, synth.defaults[2]);
        browser.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(99, synth.defaults[2]);
        // choosing keeps it
        controller.showValueDialog(0, 3, false);
        browser = browse("lead");
        finish(3);
        // Confirming after the preview keeps 33 and also sets the preset's name.
        confirm(browser);
        assertEquals(33, synth.defaults[2]);
        assertEquals("lead", synth.name);
    }

    @Test
    public void scenesAreSavedLoadedSwitchedClearedAndCopied() throws Exception {
        instrument(engine, 0, 0).cells[0][1].active = true;
        // save the scene on show from the menu, load it into scene 3
        menu(ResourceIds4.loopTabTitle, ResourceIds2.loopTabPage, ResourceIds2.secondaryActionButton);
        confirm(browse("verse"));
        finish(3);
        assertTrue(new File(PresetStrings.folderPath(20), "verse" + PresetStrings.extension(20)).exists());
        menu(ResourceIds4.mainTabTitle, ResourceIds2.mainTabPage, ResourceIds2.secondaryActionButton);
        confirm(browse("verse"));
        pick(3);
        finish(-1);
        // The loaded scene becomes the active one, so the common index is 3.
        assertEquals(3, engine.getCommonActiveIndex());
        assertTrue(instrument(engine, 0, 3).cells[0][1].active);

        // a scene change now, and one at the end of the bar while playing, in the scene dialog
        // of a slot the user's way: the transport's Menu, its scene slots, a long press on a slot
        if (SoundSetController.activeDialog != null) {
            SoundSetController.activeDialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((TransportScreen) activity.primaryScreen.getPortraitBottomPanel()).findView(ResourceIds2.menuButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CustomTabHost host = (CustomTabHost) SoundSetController.activeDialog.findViewById(ResourceIds2.tabHost);
        // The tab is chosen by tag, which is the control tab's title string.
        host.setCurrentTabHostTabByTag(activity.getString(ResourceIds4.controlTabTitle));
        SoundSetController.activeDialog.findViewById(Ids.sceneButton).performClick();
        // A long press on slotButton2 opens that slot's scene dialog; changing now gives common
        // index 1.
        top().findViewById(ResourceIds.slotButton2).performLongClick();
        AlertDialog scene = top();
        scene.findViewById(ViewIds.changeNowButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scene.isShowing());
        assertEquals(1, engine.getCommonActiveIndex());
        // With playback on, change-at-end only queues: the index stays 1 and pendingPatternIndex
        // is 2 until stopPlayback applies it.
        engine.startPlayback(false, true, false);
        SoundSetController.activeDialog.findViewById(Ids.sceneButton).performClick();
        top().findViewById(ResourceIds.slotButton3).performLongClick();
        top().findViewById(ViewIds.changeAtEndButton).performClick();
        assertEquals(1, engine.getCommonActiveIndex());
        assertEquals(2, engine.pendingPatternIndex);
        engine.stopPlayback(true, false, false);
        assertEquals(2, engine.getCommonActiveIndex());

        // the scene on show (3 again) is copied to scene 2, then scene 3 is cleared
        AppFlags2.chngSceneAtEnd = false;
        // openSlot(3) shows scene 3 again, the one with cell 1 active, as the source of the copy.
        controller.openSlot(3);
        menu(ResourceIds4.extraTabTitle, ResourceIds2.extraTabPage, Ids.openItemButton);
        // Target scene 2 is picked; two confirmations follow before the copy is made.
        pick(2);
        confirm(top());
        confirm(top());
        assertTrue(instrument(engine, 0, 2).cells[0][1].active);
        // Clearing scene 3 leaves the copy in scene 2 as it was.
        menu(ResourceIds4.extraTabTitle, ResourceIds2.extraTabPage, Ids.removeItemButton);
        pick(3);
        confirm(top());
        assertFalse(instrument(engine, 0, 3).cells[0][1].active);
        assertTrue(instrument(engine, 0, 2).cells[0][1].active);
        assertTrue(engine.isModified());
    }

    @Test
    public void exportsAreLockedAtTheirMenusAndWriteTheChosenFormatsBehindTheGate() throws Exception {
        instrument(engine, 0, 0).cells[0][0].active = true;
        instrument(engine, 1, 0).cells[0][4].active = true;
        // without a licence, Limits.isLimitReached closes every export menu: audio, MIDI, bounce
        String locked = activity.getString(R.string.limitWarning);
        controller.showExportOptions(0);
        assertEquals(locked, shown());
        controller.exportAllBanks();
        assertEquals(locked, shown());
        // onPlaybackStopped asks a question first; the locked toast appears only after it is
        // confirmed.
        controller.onPlaybackStopped();
        confirm(top());
        assertEquals(locked, shown());

        // behind the gate: the mix of tracks 1 and 2, one pass, 22050 Hz, 16 bit, mono
        controller.showExportCountDialog(0, false, -1, null, new int[]{0, 1}, new int[0]);
        confirm(top());
        AlertDialog format = top();
        ((android.widget.Spinner) format.findViewById(Ids.sampleRateSpinner)).setSelection(6);
        ((android.widget.Spinner) format.findViewById(Ids.bitDepthSpinner)).setSelection(2);
        box(format, Ids.stereoCheck).setChecked(false);
        confirm(format);
        confirm(browse("mix"));
        // The export runs on queue 7; folder type 8 then holds one file, whose header reads mono,
        // 22050 Hz, 16 bit.
        finish(7);
        assertEquals(1, files(8).length);
        assertArrayEquals(new int[]{1, 22050, 16}, wav(files(8)[0]));

        // one file per track, 48000 Hz, 24 bit, stereo
        controller.showExportCountDialog(0, true, -1, null, new int[]{0, 1}, new int[0]);
        confirm(top());
        format = top();
        ((android.widget.Spinner) format.findViewById(Ids.sampleRateSpinner)).setSelection(3);
        ((android.widget.Spinner) format.findViewById(Ids.bitDepthSpinner)).setSelection(1);
        confirm(format);
        // One more question is confirmed only when the host rate is not 48000, so the steps match
        // either host setting.
        if (AudioDefaults.host.getSampleRate() != 48000) {
            confirm(top());
        }
        confirm(browse("stem"));
        finish(7);
        // Three files: the earlier mix plus one stem for each of the two tracks.
        assertEquals(3, files(8).length);
        // Only the stems are checked; the mix keeps its own format.
        for (File file : files(8)) {
            if (file.getName().startsWith("stem")) {
                assertArrayEquals(new int[]{2, 48000, 24}, wav(file));
            }
        }

        // MIDI: one MIDI track per instrument track
        controller.exportMidiFile("beat", PresetStrings.folderPath(14), 1, -1, new int[]{0, 1}, new int[0]);
        finish(7);
        File midi = new File(PresetStrings.folderPath(14), "beat" + PresetStrings.extension(14));
        assertEquals(3, javax.sound.midi.MidiSystem.getSequence(midi).getTracks().length);

        // bounce tracks 1 and 2 into the sample of track 4
        controller.applySampleSettings(null, 4, false, null, new int[]{0, 1}, new int[0], 3, false, 1, false);
        confirm(top());
        confirm(browse("bounce"));
        // The render is waited for on queue 7 and the load into the track on queue 3.
        finish(7);
        finish(3);
        DeviceParams target = instrument(engine, 3, engine.instrumentTracks[3].getActivePatternIndex());
        assertNotNull(target.sample);
        assertTrue(target.info.path.startsWith(new File(PresetStrings.folderPath(9), "bounce").getPath()));
    }

    @Test
    public void instantRecordingIsLockedWithoutTheFullVersion() {
        // Precondition: the test build is not the full version.
        assertFalse(Features.isFullVersion());
        controller.refreshPresets();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(StringIds.featureUnavailable), shown());
        // The locked answer leaves exportMode at some value other than 5.
        assertFalse(controller.exportMode == 5);
    }

    @Test
    public void midiFileIsImportedWithItsTrackListAndMidiSettingsAreSavedAndLoaded() throws Exception {
        instrument(engine, 0, 0).cells[0][0].active = true;
        instrument(engine, 0, 0).cells[0][8].active = true;
        new File(PresetStrings.folderPath(17)).mkdirs();
        // Steps 0 and 8 of track 0 are exported to "song", then cleared, so only the import can
        // bring them back.
        engine.exportMidi("song", PresetStrings.folderPath(17), 1, -1, new int[]{0}, new int[0], "app", "1");
        instrument(engine, 0, 0).cells[0][0].active = false;
        instrument(engine, 0, 0).cells[0][8].active = false;
        engine.clearModified();

        // refreshPatternList opens the browser that picks the MIDI file to import.
        controller.refreshPatternList();
        confirm(browse("song"));
        finish(3);
        // the track list: the first instrument's MIDI track (row 1) goes to instrument 3
        AlertDialog list = top();
        ListView rows = find(list.getWindow().getDecorView(), ListView.class);
        // Two rows; row 1 is the first instrument's MIDI track.
        assertEquals(2, rows.getCount());
        rows.performItemClick(null, 1, 1);
        // Item 2 + 2 of the target list is instrument 3, the track at index 2 that the checks
        // below read.
        shadowOf(top()).clickOnItem(2 + 2);
        shadowOf(Looper.getMainLooper()).idle();
        confirm(list);
        // options: notes start at pattern 0
        confirm(top());
        finish(3);
        assertTrue(instrument(engine, 2, 0).cells[0][0].active);
        assertTrue(instrument(engine, 2, 0).cells[0][8].active);
        // Step 4 stays off, so only the exported notes were written.
        assertFalse(instrument(engine, 2, 0).cells[0][4].active);
        assertTrue(engine.isModified());

        // MIDI settings: saved as a file, loaded back into the app and its preferences
        int latency = Limits.latencyMs;
        // latencyMs and latencyNanos are statics; the finally block restores them even when an
        // assertion fails.
        try {
            Limits.latencyMs = 40;
            // showSampleChooser saves the MIDI settings, including latency 40, as "studio".
            controller.showSampleChooser();
            confirm(browse("studio"));
            finish(3);
            // Zeroed before the load, so 40 afterwards can only come from the file.
            Limits.latencyMs = 0;
            boolean[] done = new boolean[1];
            // Loads "studio" into the app and into the given preferences, then runs the callback,
            // which sets done[0].
            controller.exportSamplesWithPrompt(PreferenceStore.get(activity), () -> done[0] = true);
            confirm(browse("studio"));
            finish(3);
            assertEquals(40, Limits.latencyMs);
            assertTrue(done[0]);
            assertEquals(40, PreferenceStore.get(activity).getInt("midiLatencyMs", 0));
        } finally {
            Limits.latencyMs = latency;
            // Rebuilt from the saved milliseconds: 40 ms would give 40,000,000 ns.
            Limits.latencyNanos = latency * 1000000L;
        }
    }

    @Test
    public void savedFilesAreSharedAndCopiedBehindTheirGate() throws Exception {
        // A three-byte file in folder type 8 is the one shared and then copied.
        File take = new File(PresetStrings.folderPath(8), "take" + PresetStrings.extension(8));
        take.getParentFile().mkdirs();
        java.nio.file.Files.write(take.toPath(), new byte[]{1, 2, 3});
        // without a licence the panel's share and copy buttons give the locked answer
        String locked = activity.getString(StringIds.featureUnavailable);
        // On the panel tab, slot8Button and mode8Button are the share and copy buttons.
        menu(ResourceIds4.panelTabTitle, ResourceIds2.panelTabPage, ViewIds.slot8Button);
        assertEquals(locked, shown());
        menu(ResourceIds4.panelTabTitle, ResourceIds2.panelTabPage, ViewIds.mode8Button);
        assertEquals(locked, shown());

        // behind the gate: share a saved file, copy it to the shared music folder
        controller.onSlotSelected(8);
        confirm(browse("take"));
        // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the file as
        // EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        controller.chooseFileToExport(8);
        confirm(browse("take"));
        // Item 3 of the list that follows is chosen before confirming; the copy must then appear
        // in the DIR_AUDIO folder, matching byte for byte.
        shadowOf(top()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        confirm(top());
        finish(3);
        File copy = new File(StorageDirs.getDir(activity, StorageDirs.DIR_AUDIO), take.getName());
        assertArrayEquals(new byte[]{1, 2, 3}, java.nio.file.Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void slotsAreSelectedStartedCopiedAndMoved() throws Exception {
        Sequencer track = engine.instrumentTracks[0];
        instrument(engine, 0, 0).cells[0][6].active = true;
        // select: a tap on another slot
        controller.toggleSlot(0, 0, 2, false, true, null);
        assertEquals(2, track.activeIndex);
        controller.toggleSlot(0, 0, 0, false, true, null);
        assertEquals(0, track.activeIndex);

        // copy: the slot menu's copy, then a tap on the target slot pastes
        slotMenu(0, 0, 0, ViewIds.primaryAction);
        confirm(top());
        controller.toggleSlot(0, 0, 5, false, true, null);
        assertTrue(instrument(engine, 0, 5).cells[0][6].active);
        assertTrue(instrument(engine, 0, 0).cells[0][6].active);
        assertEquals(5, track.activeIndex);

        // move: the slot menu's move, then a tap on the target
        slotMenu(0, 0, 5, ViewIds.alternateAction);
        confirm(top());
        controller.toggleSlot(0, 0, 7, false, true, null);
        assertTrue(instrument(engine, 0, 7).cells[0][6].active);
        assertFalse(instrument(engine, 0, 5).cells[0][6].active);
        assertTrue(engine.isModified());

        // while the song plays, a tap on another slot is queued for the track's pattern end
        engine.startPlayback(false, true, false);
        // While playing, the tap on track 1 leaves activeIndex at 0 and queues slot 3 in
        // nextSwitch, with a toast naming the instrument and setting.
        controller.toggleSlot(1, 0, 3, false, true, null);
        assertEquals(0, engine.instrumentTracks[1].activeIndex);
        assertTrue(engine.instrumentTracks[1].switchQueued);
        assertEquals(3, engine.instrumentTracks[1].nextSwitch.pattern);
        assertEquals(activity.getString(R.string.toast_slotSelected, NoteNameFormatter.instrumentName(3),
                SynthPanelController.describeSetting(1, 0, activity.getResources())), shown());
        engine.stopPlayback(true, false, false);
    }

    @Test
    public void aDrumChannelTrackGoesToASynthOnlyWhenTheUserAgrees() throws Exception {
        instrument(engine, 0, 0).cells[0][0].active = true;
        new File(PresetStrings.folderPath(17)).mkdirs();
        // the GM drum map: the instruments play on MIDI channel 10
        engine.exportMidi("drums", PresetStrings.folderPath(17), 1, 0, new int[]{0}, new int[0], "app", "1");
        controller.loadMidiFile(new File(PresetStrings.folderPath(17), "drums" + PresetStrings.extension(17)).getPath());
        finish(3);
        ListView rows = find(top().getWindow().getDecorView(), ListView.class);
        // Row 1's detail names the drum track at index Limits.instrumentCount, the entry after the
        // instruments.
        assertTrue(detail(rows, 1).contains(NoteNameFormatter.drumTrackName(Limits.instrumentCount)));
        // Declined on the first pass and accepted on the second; only acceptance leaves row 1
        // pointing at audio track 0.
        for (boolean agree : new boolean[]{false, true}) {
            rows.performItemClick(null, 1, 1);
            // Item 2 + instrumentCount of the target list is chosen, which brings up the question
            // answered next.
            shadowOf(top()).clickOnItem(2 + Limits.instrumentCount);
            shadowOf(Looper.getMainLooper()).idle();
            top().getButton(agree ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(agree, detail(rows, 1).contains(NoteNameFormatter.audioName(0)));
        }
    }

    static String detail(ListView rows, int row) {
        // A fresh view for the row is built from the adapter, so the text reflects the adapter's
        // current data rather than an old view.
        View view = rows.getAdapter().getView(row, null, rows);
        return String.valueOf(((android.widget.TextView) view.findViewById(ResourceIds2.rowDetail)).getText());
    }

    @Test
    public void aDamagedProjectIsReportedAndTheNextLoadStillRuns() throws Exception {
        File broken = new File(PresetStrings.folderPath(19), "broken" + PresetStrings.extension(19));
        broken.getParentFile().mkdirs();
        // Plain text saved with the project extension, so reading the project fails.
        java.nio.file.Files.write(broken.toPath(), "not a project".getBytes());
        controller.loadProject(broken.getPath());
        // The failure is reported in a dialog once the default queue has finished.
        finish(-1);
        AlertDialog message = top();
        assertTrue(String.valueOf(shadowOf(message).getMessage()).contains("Unable to load Project"));
        message.dismiss();

        // the transfer lock was given back: a good project loads after it
        engine.setTempo(140.0F);
        SnapshotState song = new SnapshotState();
        song.save(engine);
        File good = new File(PresetStrings.folderPath(19), "good" + PresetStrings.extension(19));
        // A good project is written directly with PROJECT_TAG; loading it must restore tempo 140
        // over the 90 set after saving.
        PresetStrings.writeSnapshot(good.getPath(), PresetStrings.PROJECT_TAG, false, song, null);
        engine.setTempo(90.0F);
        controller.loadProject(good.getPath());
        finish(-1);
        assertEquals(140.0F, engine.getTempo(), 0.01F);
    }
}
