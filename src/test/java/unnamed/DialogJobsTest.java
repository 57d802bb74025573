/*
 * Drives the app's dialogs as a user would, under Robolectric. openApp starts the main activity
 * through started; each test then opens a dialog from a controller, screen or helper object,
 * answers it with the static helpers ok, pick, tickAndConfirm, formThenTick and tap, and checks
 * files, engine parameters or stored preferences. The later tests call rule-level methods
 * directly, such as FileBrowserDialog's recent folders and neighbours,
 * PrivacyPolicyDialog.isAgreed, ParamSource.applyTo and TimelineManager.snapToGrid. top and finish
 * come from ControllerJobsTest, so dialogs are read after idling and background work is waited for
 * per queue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The dialogs' jobs, from the launcher on: each through the screen or controller that opens the
 * dialog, ending in files, the engine or the stored settings; then the rules they rest on: the
 * locked answers, empty choices, the browser's recent folders, save names, neighbours, previews,
 * shares and storage errors, the consent period, the parameter tools' limits and the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
    /**
     * A new root for each test; started puts ProgressModel.dataDir under it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    ExportController controller;
    GprdBaseActivity activity;
    SynthPanelController engine;

    @Before
    public void openApp() throws Exception {
        // The controller is the activity's engine; activity and engine are read back from it.
        controller = started(temp);
        activity = controller.activity;
        engine = controller.settings;
    }

    /** The started app's controller, its files in a new folder of temp. */
    static ExportController started(TemporaryFolder temp) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Among the controller's statics, only tabbedDialog is reset here.
        SoundSetController.tabbedDialog = null;
        GprdBaseActivity main = TransportJobTest.startMain();
        // Set after start-up, as in ControllerJobsTest; aStorageThatCannotBeUsedIsReported sets it
        // again to a path that cannot be a folder.
        ProgressModel.dataDir = temp.newFolder("data");
        return (ExportController) main.getActiveEngine();
    }

    static AlertDialog top() {
        return ControllerJobsTest.top();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike ControllerJobsTest.confirm, this idles without moving the clock, so only work
        // posted without a delay runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row of the dialog's list that shows text. */
    static void pick(AlertDialog dialog, int listId, String text) {
        ListView list = dialog.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            // A whole-text match, unlike ControllerJobsTest.browse's prefix; a missing row fails
            // the test instead of a name being typed.
            if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }


    /** The first list in the dialog's views. */
    static ListView list(AlertDialog dialog) {
        // Breadth-first over the window's views, so the shallowest ListView is returned; a dialog
        // without one fails the test.
        java.util.ArrayList<android.view.View> views = new java.util.ArrayList<android.view.View>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.remove(0);
            if (view instanceof ListView) {
                return (ListView) view;
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no list");
    }

    /** Ticks rows of the dialog's checklist and confirms it, then confirms the question that follows. */
    static void tickAndConfirm(AlertDialog dialog, int... rows) {
        ListView list = list(dialog);
        for (int row : rows) {
            // Each click toggles a checklist row, so naming a row twice leaves it as it was.
            list.performItemClick(null, row, row);
        }
        ok(dialog);
        // The question that follows is confirmed without checking which one it is.
        ok(top());
    }

    /** Opens the copy options from a button of the menu, unticks one box and confirms. */
    static AlertDialog optionsWithout(AlertDialog menu, int button, int box) {
        menu.findViewById(button).performClick();
        AlertDialog options = top();
        ((CheckBox) options.findViewById(box)).setChecked(false);
        ok(options);
        // The options dialog is returned after confirming, so callers can check that a later
        // dialog is a different one.
        return options;
    }

    /** Taps a button that shows where values come from, confirms that, and ticks a row of the list. */
    static void formThenTick(int button, int row) {
        // The button's dialog is confirmed first; the checklist it leads to is then ticked and
        // confirmed.
        tap(button);
        ok(top());
        tickAndConfirm(top(), row);
    }

    /** Taps a button of the dialog on top and returns the dialog it opens. */
    static AlertDialog tap(int id) {
        // top idles before each read, so the returned dialog is the one the click opened.
        top().findViewById(id).performClick();
        return top();
    }

    @Test
    public void fileBrowserSavesOpensAndMakesFolders() throws Exception {
        engine.setTempo(133.0F);
        controller.exportProject(true);
        AlertDialog save = top();
        // The positive button starts disabled while the name is empty; once "song" is typed, it
        // saves.
        assertFalse(save.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) save.findViewById(ResourceIds2.fileNameEdit)).setText("song");
        ok(save);
        ControllerJobsTest.finish(3);
        File project = new File(PresetStrings.folderPath(19), "song" + PresetStrings.extension(19));
        assertTrue(project.exists());

        controller.exportProject(true);
        save = top();
        // The neutral button makes a folder: "old" is created under folder type 19.
        save.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog folder = top();
        ((EditText) folder.findViewById(ResourceIds2.fileNameEdit)).setText("old");
        ok(folder);
        assertTrue(new File(PresetStrings.folderPath(19), "old").isDirectory());
        // ".." leads back up from the new folder, and picking "song" fills the name field.
        pick(save, ResourceIds2.fileList, "..");
        pick(save, ResourceIds2.fileList, "song");
        assertEquals("song", ((EditText) save.findViewById(ResourceIds2.fileNameEdit)).getText().toString());
        ok(save);
        // Saving over an existing name asks first, so a second dialog must appear.
        AlertDialog overwrite = top();
        assertNotSame(save, overwrite);
        long before = project.lastModified();
        // The file's time is moved back 10,000 ms, so a rewrite shows up as a newer time even with
        // a coarse clock.
        project.setLastModified(before - 10000);
        ok(overwrite);
        ControllerJobsTest.finish(3);
        assertTrue(project.lastModified() > before - 10000);

        engine.setTempo(150.0F);
        // promptImportFile(false, false) opens the load browser; going into "old" and back up
        // checks navigation before "song" is picked.
        controller.promptImportFile(false, false);
        AlertDialog open = top();
        pick(open, ResourceIds2.fileList, "old");
        pick(open, ResourceIds2.fileList, "..");
        pick(open, ResourceIds2.fileList, "song");
        ok(open);
        ControllerJobsTest.finish(-1);
        assertEquals(133.0F, engine.getTempo(), 0.01F);
    }

    @Test
    public void privacyConsentIsAskedUntilTickedAndThenKept() {
        controller.showTabbedDialog(activity.getString(ResourceIds4.aboutTabTitle));
        shadowOf(Looper.getMainLooper()).idle();
        // The contact button asks for consent first. OK with the box unticked shows a refusal,
        // keeps the consent dialog up and stores no time.
        SoundSetController.activeDialog.findViewById(Ids.contactButton).performClick();
        AlertDialog consent = top();
        ok(consent);
        AlertDialog refused = top();
        assertNotSame(consent, refused);
        assertTrue(consent.isShowing());
        assertEquals(0L, PreferenceStore.get(activity).getLong("privacyPolicyAgreedTimestamp", 0L));
        refused.dismiss();

        ((CheckBox) consent.findViewById(ViewIds.agreeCheckBox)).setChecked(true);
        ok(consent);
        assertFalse(consent.isShowing());
        assertTrue(PrivacyPolicyDialog.isAgreed(activity));
        AlertDialog mail = top();
        assertNotSame(consent, mail);
        mail.dismiss();

        // Asked again, no consent dialog appears: the dialog on top has no agree box.
        SoundSetController.activeDialog.findViewById(Ids.contactButton).performClick();
        AlertDialog again = top();
        assertNotSame(mail, again);
        assertNull(again.findViewById(ViewIds.agreeCheckBox));
    }

    @Test
    public void lockMasterInitialisesAndCopiesTrackParameterSets() {
        // The ParamTools screen is built directly with the left-page id and hosts the dialogs.
        ParamDialogs screen = new PanelFactory.ParamTools(activity, ToastIds.orientationLeftPage);
        DeviceParams first = ((DeviceSlot) engine.instrumentTracks[0].activePattern).params;
        // Param 27 of track 0 gets default 99 and step value 10. The copyWithFMult job with row 0
        // leaves default 64 and step -128.
        first.defaults[27] = 99;
        first.cells[0][3].values[27] = 10;
        screen.showMainMenu();
        tickAndConfirm(tap(R.id.copyWithFMultButton), 0);
        assertEquals(64, first.defaults[27]);
        assertEquals(-128, first.cells[0][3].values[27]);

        DeviceParams second = ((DeviceSlot) engine.instrumentTracks[1].activePattern).params;
        second.defaults[27] = 77;
        // Track 1's 77 is copied first, and the saveModLockMaster job with row 0 then puts 77 into
        // track 0.
        second.copyParam(27);
        screen.showMainMenu();
        formThenTick(R.id.saveModLockMaster, 0);
        assertEquals(77, first.defaults[27]);
    }

    @Test
    public void eqActionMenuDeletesMovesAndRemovesParameters() {
        ParameterDialogHelper eq = new ParameterDialogHelper(new PanelFactory.ParamTools(activity, ToastIds.orientationLeftPage));
        DeviceParams params = ((DeviceSlot) engine.instrumentTracks[2].activePattern).params;
        // Param 17 gets default 100 and step value 5 at cell [1][0]; param 18 gets default 30.
        params.defaults[17] = 100;
        params.cells[1][0].values[17] = 5;
        params.defaults[18] = 30;
        eq.showActionMenu(2, 0);
        // Delete clears the step to -128 but keeps default 100.
        tickAndConfirm(tap(ResourceIds2.deleteButton), 0);
        assertEquals(-128, params.cells[1][0].values[17]);
        assertEquals(100, params.defaults[17]);
        eq.showActionMenu(2, 0);
        // Move resets the default to 64 and leaves the earlier 100 in ParamSource.clipboard.
        tickAndConfirm(tap(ResourceIds2.moveButton), 0);
        assertEquals(64, params.defaults[17]);
        assertEquals(100, ParamSource.clipboard.values.defaults[17]);
        eq.showActionMenu(2, 0);
        // Remove with row 1 sets param 18 to Limits.LIMIT_U.
        formThenTick(ResourceIds2.removeButton, 1);
        assertEquals(Limits.LIMIT_U, params.defaults[18]);
    }

    @Test
    public void channelAndSampleListsCopyApplyAndReset() {
        BaseScreen screen = new PanelFactory.ParamTools(activity, ToastIds.orientationLeftPage);
        ParamSelectDialogs channels = new ParamSelectDialogs(screen);
        ChannelParams from = ((ChannelDevice) engine.audioTracks[0].activePattern).params;
        ChannelParams to = ((ChannelDevice) engine.audioTracks[1].activePattern).params;
        // Param 41 of audio track 0 is set to 90; the copy dialog with row 1, then
        // showConfirmDialog(1) with row 0, put 90 into audio track 1.
        from.defaults[41] = 90;
        channels.buildCopyDialog(0).show();
        tickAndConfirm(top(), 1);
        channels.showConfirmDialog(1);
        ok(top());
        tickAndConfirm(top(), 0);
        assertEquals(90, to.defaults[41]);

        SampleParamDialogs samples = new SampleParamDialogs(screen);
        DeviceParams slot = ((DeviceSlot) engine.instrumentTracks[3].activePattern).params;
        slot.defaults[1] = 20;
        // Bulk reset with row 1 returns param 1 of instrument track 3 from 20 to 64.
        samples.createBulkResetDialog(3).show();
        tickAndConfirm(top(), 1);
        assertEquals(64, slot.defaults[1]);
    }

    @Test
    public void effectSlotMenuEditsSwitchesAssignsAndResets() {
        SlotSettingsPage page = new SlotSettingsPage(new PanelFactory.ParamTools(activity, ToastIds.orientationLeftPage));
        // The same -1 and 3 pick this channel and the slot menu's target.
        VoiceChannel delay = engine.getSequenceArray(-1, 3)[1];
        delay.edit[0] = 11;
        page.showSlotMenu(-1, 3);
        // btn_edit1 with row 5 moves the edit value 11 into the default and sets step [0][0] to
        // -128.
        tickAndConfirm(tap(R.id.btn_edit1), 5);
        assertEquals(11, delay.defaults[0]);
        assertEquals(-128, delay.cells[0][0].values[0]);
        delay.edit[0] = 12;
        page.showSlotMenu(-1, 3);
        // btn_edit_all writes 12 into the steps, checked at cell [2][7].
        tickAndConfirm(tap(R.id.btn_edit_all), 5);
        assertEquals(12, delay.cells[2][7].values[0]);

        page.showSlotMenu(-1, 3);
        // Two on/off jobs in a row toggle param 0: first 0, then 127.
        tickAndConfirm(tap(R.id.btn_edit_on_off), 4);
        assertEquals(0, delay.defaults[0]);
        page.showSlotMenu(-1, 3);
        tickAndConfirm(tap(R.id.btn_edit_on_off), 4);
        assertEquals(127, delay.defaults[0]);

        // btn_value_midi with row 6 assigns the clipboard's 33 to param 3; reset with the same row
        // then gives 64.
        ParamSource.clipboard.values.defaults[3] = 33;
        page.showSlotMenu(-1, 3);
        formThenTick(R.id.btn_value_midi, 6);
        assertEquals(33, delay.defaults[3]);

        page.showSlotMenu(-1, 3);
        formThenTick(R.id.btn_reset, 6);
        assertEquals(64, delay.defaults[3]);
    }

    @Test
    public void sceneIsCopiedHeldAsTemplateAndStoredWithTheChosenParts() {
        controller.showInstrumentDialog(2, activity.getString(R.string.instrument_tab_3));
        AlertDialog tabs = top();
        // The scene copy with the controller box unticked arms copy-all for index 2, with noteOff
        // off and noteOn on for track 0.
        AlertDialog copy = optionsWithout(tabs, ResourceIds2.sceneCopyButton, ResourceIds2.chk_controller);
        assertTrue(engine.isCopyAllActive());
        assertEquals(2, engine.getSoloIndex);
        assertFalse(engine.instrumentTracks[0].copyOptions.noteOff);
        assertTrue(engine.instrumentTracks[0].copyOptions.noteOn);
        // 100 ms later a different dialog is on top, not the options.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotSame(copy, top());

        // The load button turns the copy into a held template: allCopyExtended and copyHold are
        // set.
        tabs.findViewById(ResourceIds2.sceneLoadButton).performClick();
        ok(top());
        assertTrue(engine.allCopyExtended);
        assertTrue(engine.instrumentTracks[0].copyHold);

        engine.clearCopyAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        top().dismiss();
        tabs.dismiss();
        ((DeviceSlot) engine.instrumentTracks[1].activePattern).params.cells[0][2].active = true;
        // Save, after two confirmations, stores track 1's active pattern into slot 5, including
        // cell 2.
        controller.showInstrumentDialog(5, activity.getString(R.string.instrument_tab_2));
        top().findViewById(ResourceIds.saveButton).performClick();
        ok(top());
        ok(top());
        assertTrue(((DeviceSlot) engine.instrumentTracks[1].getPatterns()[5]).params.cells[0][2].active);
    }

    @Test
    public void patternIsCopiedHereToAllSlotsAndCleared() throws Exception {
        engine.instrumentTracks[0].getPatterns()[1].lanes()[0].cells[0][4].active = true;
        controller.showTabbedDialog(0, 0, 1, activity.getString(StringIds.secondTabTitle));
        AlertDialog tabs = top();
        // With velocity unticked, a copy is pending for target 1 without velocity.
        optionsWithout(tabs, ViewIds.primaryAction, ResourceIds2.velocityCheck);
        assertTrue(engine.hasCopyPending());
        assertEquals(1, engine.targetIndex);
        assertFalse(engine.pendingGroup.velocity);
        engine.clearPendingCopy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        top().dismiss();

        tabs.findViewById(ViewIds.primaryAction).performClick();
        AlertDialog options = top();
        ((android.widget.Spinner) options.findViewById(ResourceIds2.destinationSpinner)).setSelection(1);
        ok(options);
        ControllerJobsTest.finish(3);
        for (CopySource pattern : engine.instrumentTracks[0].getPatterns()) {
            assertTrue(pattern.lanes()[0].cells[0][4].active);
        }

        tabs.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // From the third tab, the secondary action clears slot 1 while slot 2 keeps its copy.
        controller.showTabbedDialog(0, 0, 1, activity.getString(StringIds.thirdTabTitle));
        top().findViewById(ViewIds.secondaryAction).performClick();
        ok(top());
        assertFalse(engine.instrumentTracks[0].getPatterns()[1].lanes()[0].cells[0][4].active);
        assertTrue(engine.instrumentTracks[0].getPatterns()[2].lanes()[0].cells[0][4].active);
    }

    /** A drag of a bar by the user: a touch goes down, the bar moves to progress, the touch ends. */
    static void drag(android.widget.SeekBar bar, int progress) {
        long now = android.os.SystemClock.uptimeMillis();
        bar.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The progress is set between a down and a cancel event, so it falls inside a touch the
        // bar tracks.
        bar.setProgress(progress);
        bar.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }

    @Test
    public void channelStripSetsVolumePanSendMuteAndSolo() {
        ControlPanelBase panel = new PanelFactory.ControlPanel(activity, ToastIds.secondaryVariantPage);
        panel.showMainMenu();
        AlertDialog strip = top();
        // Volume, pan, send and mute in the second row land in params 4 to 7 of the control
        // track's main lane.
        android.view.View row = strip.findViewById(ViewIds.secondRow);
        drag((android.widget.SeekBar) row.findViewById(ViewIds.volumeSeekBar), 100);
        drag((android.widget.SeekBar) row.findViewById(ViewIds.panSeekBar), 20);
        drag((android.widget.SeekBar) row.findViewById(ViewIds.sendSeekBar), 70);
        android.widget.CompoundButton mute = row.findViewById(ViewIds.muteToggle);
        mute.performClick();
        ParamRef channels = ((LfoModule) engine.controlTrack.activePattern).main;
        assertEquals(100, channels.defaults[4]);
        assertEquals(20, channels.defaults[5]);
        assertEquals(70, channels.defaults[6]);
        // The expected value follows the toggle's state: 127 when checked, 0 when not.
        assertEquals(mute.isChecked() ? 127 : 0, channels.defaults[7]);
        strip.findViewById(ViewIds.thirdRow).findViewById(ViewIds.soloButton).performClick();
        // Solo in the third row sets soloChannel to 2.
        assertEquals(2, engine.soloChannel);
        drag((android.widget.SeekBar) strip.findViewById(ViewIds.columnSeekBar), 90);
        assertEquals(90, ((EnvelopeModule) engine.envelopeTrack.activePattern).main.defaults[0]);
        strip.findViewById(ViewIds.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(strip.isShowing());
        // Closing also clears the panel's mainMenuDialogs.dialog.
        assertNull(panel.mainMenuDialogs.dialog);
    }

    @Test
    public void arrangerClipsAreSelectedMovedResizedAndMarkedWhenTheyOverlap() {
        ArrangerScreen arranger = (ArrangerScreen) activity.primaryScreen.getRightPanel();
        ClipLaneController lane = arranger.arrangerViews.allLanes[2];
        Sequencer track = AppContext.engine.instrumentTracks[1];
        // The grid step is read once and used as the unit for the resize checks.
        double step = TimelineManager.getGridStep();
        // A clip is added at 0 and at 4 through button_2 of the lane's menu; the first gets
        // pattern 1.
        for (double at : new double[]{0.0, 4.0}) {
            lane.clipContainer.touchPosition = at;
            lane.clipContainer.performClick();
            TransportJobTest.latest().findViewById(ResourceIds2.button_2).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertEquals(2, lane.clipContainer.getChildCount());
        ClipView first = (ClipView) lane.clipContainer.getChildAt(0);
        ClipView second = (ClipView) lane.clipContainer.getChildAt(1);
        // The view shares the very start object held in the track's clip cache.
        assertSame(first.start, track.patternCache.clips.get(0).start);
        assertEquals(1, first.start.pattern);

        first.performClick();
        assertTrue(first.isEventSelected());
        assertSame(first, TimelineManager.getFirstTrack().clip);

        // Edit mode 2 resizes: a drag of 3 steps plus 0.1 leaves the end exactly at 4 steps.
        TimelineManager.setEditModeRaw(2);
        dragClip(first, 3 * step + 0.1);
        assertEquals(4 * step, first.end.time, 1e-9);
        // Mode 0 moves: a drag of 3.9 puts the start at 4.0, keeps the length of 4 steps, and
        // marks both clips as overlapping.
        TimelineManager.setEditModeRaw(0);
        dragClip(first, 4.0 - 0.1);
        assertEquals(4.0, first.start.time, 1e-9);
        assertEquals(4.0 + 4 * step, first.end.time, 1e-9);
        assertTrue(first.error);
        assertTrue(second.error);
        // A drag of -3.0 from 4.0 gives 1.0, and the second clip loses its error mark.
        dragClip(first, -3.0);
        assertEquals(1.0, first.start.time, 1e-9);
        assertFalse(second.error);
    }

    /** Drags a clip horizontally by units of the lane, from its middle. */
    static void dragClip(ClipView clip, double units) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = 1.0F;
        // The touch starts at x 1 and moves by units times pixels per unit; every event has the
        // same time.
        float dx = (float) (units * TimelineManager.getPixelsPerUnit());
        clip.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, 1, 0));
        clip.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, x + dx, 1, 0));
        clip.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x + dx, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void parameterToolsBehindTheLicenceShowTheLockedAnswer() {
        BaseScreen screen = new PanelFactory.ParamTools(activity, ToastIds.orientationLeftPage);
        String locked = activity.getString(R.string.restrictedMessage);
        // Clear and bulk copy give restrictedMessage, and send gives lockedMessage, with no file
        // browser on top.
        new ParameterDialogHelper(screen).createClearDialog(0, 0).show();
        assertEquals(locked, message(top()));
        new SampleParamDialogs(screen).createBulkCopyDialog(0).show();
        assertEquals(locked, message(top()));
        new ParamSelectDialogs(screen).buildSendDialog(0).show();
        assertEquals(activity.getString(R.string.lockedMessage), message(top()));
        assertNull(top().findViewById(ResourceIds2.fileList));
    }

    @Test
    public void anEmptyChoiceOnlyTellsSo() {
        ParamSelectDialogs channels = new ParamSelectDialogs(new PanelFactory.ParamTools(activity, ToastIds.orientationLeftPage));
        final int[] done = {0};
        channels.setCallback(new Callback() {
            @Override
            public void onComplete() {
                done[0]++;
            }
        });
        channels.buildCopyDialog(0).show();
        AlertDialog list = top();
        // OK with nothing ticked shows a toast, runs the callback once and keeps the list on top.
        ok(list);
        assertEquals("No Parameter selected", ShadowToast.getTextOfLatestToast());
        assertEquals(1, done[0]);
        assertEquals(list, top());

        controller.mixerControl.showCopyOptionsDialog(0, 0, 0, 0, null);
        // Select positions with none chosen shows a toast and leaves checkedSlots null.
        top().findViewById(ResourceIds2.selectPositionsRadio).performClick();
        ok(top());
        assertEquals(activity.getString(R.string.noPositionSelected), ShadowToast.getTextOfLatestToast());
        assertNull(controller.mixerControl.checkedSlots);
    }

    @Test
    public void recentFoldersKeepTheirOrderAndLoseFoldersThatAreGone() {
        File a = new File(temp.getRoot(), "a");
        File b = new File(temp.getRoot(), "b");
        a.mkdir();
        b.mkdir();
        FileBrowserDialog browser = new FileBrowserDialog(activity, 0).setFolderType(7);
        // Twelve folders that do not exist are saved, then b, then a; after these 14 saves the
        // list holds 11 entries, the marker first.
        for (int i = 0; i < 12; i++) {
            browser.saveRecentFolder(new File(temp.getRoot(), "gone" + i).getPath(), 7);
        }
        browser.saveRecentFolder(b.getPath(), 7);
        browser.saveRecentFolder(a.getPath(), 7);
        LinkedList recent = (LinkedList) FileBrowserDialog.recentFolders.get(7);
        assertEquals(11, recent.size());
        assertEquals("<recent folders>", recent.get(0));
        assertEquals(a.getPath(), browser.getLastRecentFolder());

        // The set stored under "recentFolders:7" is read back. fillRecentFolders drops the missing
        // folders, leaving the marker, a, then b: 3 entries, newest first.
        Set stored = PreferenceStore.get(activity).getStringSet("recentFolders:7", null);
        FileBrowserDialog.fillRecentFolders(stored, 7);
        assertEquals(3, recent.size());
        assertEquals(a.getPath(), recent.get(1));
        assertEquals(b.getPath(), recent.get(2));
    }

    @Test
    public void saveNamesDropATakeSuffixAndNeighboursWrapAround() throws Exception {
        File folder = new File(PresetStrings.folderPath(8));
        // Picking "Pad_VT05" fills the name "Pad", while "Bass_T25" stays whole.
        for (String name : new String[]{"Pad_VT05", "Bass_T25", "Lead"}) {
            new File(folder, name + PresetStrings.extension(8)).createNewFile();
        }
        FileBrowserDialog save = new FileBrowserDialog(activity, 2).setFolderType(8);
        save.setSingleFileCallback(null).show();
        AlertDialog dialog = top();
        EditText name = dialog.findViewById(ResourceIds2.fileNameEdit);
        pick(dialog, ResourceIds2.fileList, "Pad_VT05");
        assertEquals("Pad", name.getText().toString());
        pick(dialog, ResourceIds2.fileList, "Bass_T25");
        assertEquals("Bass_T25", name.getText().toString());
        dialog.dismiss();

        final ArrayList<String> chosen = new ArrayList<String>();
        FileBrowserDialog.FileCallback into = new FileBrowserDialog.FileCallback() {
            @Override
            public void onFileChosen(String pathName) {
                chosen.add(pathName == null ? null : PresetStrings.baseName(pathName));
            }
        };
        String first = new File(folder, "Bass_T25" + PresetStrings.extension(8)).getPath();
        String last = new File(folder, "Pad_VT05" + PresetStrings.extension(8)).getPath();
        // The list is Bass_T25, Lead, Pad_VT05. Back from the first wraps to Pad_VT05, forward
        // from the last wraps to Bass_T25, and forward from the first gives Lead; an unknown file
        // gives null.
        new FileBrowserDialog(activity, 0).setFolderType(8).setSingleFileCallback(into).selectNeighbor(first, 0);
        new FileBrowserDialog(activity, 0).setFolderType(8).setSingleFileCallback(into).selectNeighbor(last, 1);
        new FileBrowserDialog(activity, 0).setFolderType(8).setSingleFileCallback(into).selectNeighbor(first, 1);
        new FileBrowserDialog(activity, 0).setFolderType(8).setSingleFileCallback(into).selectNeighbor(new File(folder, "x.wav").getPath(), 1);
        assertEquals("[Pad_VT05, Bass_T25, Lead, null]", chosen.toString());
    }

    @Test
    public void samplesArePreviewedWhileBrowsingAndSeveralFilesShared() throws Exception {
        File folder = new File(PresetStrings.folderPath(5));
        // Clicking kick.wav previews it into instrument track 1, whose sample name then reads
        // "kick".
        SampleLoader.save(SampleEditingTest.ramp(100), new File(folder, "kick.wav").getPath(), null);
        controller.showSampleLoader(1, 5, false);
        AlertDialog browser = top();
        pick(browser, ResourceIds2.fileList, "kick.wav");
        ControllerJobsTest.finish(3);
        DeviceParams params = ((DeviceSlot) engine.instrumentTracks[1].activePattern).params;
        assertEquals("kick", params.info.name);
        boolean auto = FileBrowserDialog.autoPreview;
        // A long press on the neutral button flips auto preview and stores the new value.
        browser.getButton(DialogInterface.BUTTON_NEUTRAL).performLongClick();
        assertEquals(!auto, PreferenceStore.get(activity).getBoolean("fileBrowserAutoPreview", auto));
        browser.cancel();
        controller.showSampleLoader(1, 4, false);
        AlertDialog factory = top();
        // Type 4 lists no files here.
        assertEquals(0, list(factory).getCount());
        factory.cancel();

        File shared = new File(PresetStrings.folderPath(23));
        new File(shared, "one.txt").createNewFile();
        new File(shared, "two.txt").createNewFile();
        controller.onSlotSelected(23);
        AlertDialog share = top();
        pick(share, ResourceIds2.fileList, "one.txt");
        pick(share, ResourceIds2.fileList, "two.txt");
        ok(share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Several files may come wrapped in a chooser; the inner intent must be
        // ACTION_SEND_MULTIPLE with both streams.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void aStorageThatCannotBeUsedIsReported() throws Exception {
        // A path under a plain file cannot be a folder, so the import shows an access error and no
        // browser.
        ProgressModel.dataDir = new File(temp.newFile("not-a-folder"), "data");
        controller.promptImportFile(false, false);
        AlertDialog error = top();
        assertTrue(message(error).startsWith("It was not possible to access the requested folder"));
        assertNull(error.findViewById(ResourceIds2.fileList));
    }

    @Test
    public void consentCountsOnlyWithinItsPeriodAndAfterThePolicyDate() {
        PreferenceStore.PreferencesAccess.Editor prefs = PreferenceStore.get(activity).edit();
        // Consent given 89 days ago counts and 91 days ago does not; a time just before
        // POLICY_DATE does not count either.
        prefs.putLong("privacyPolicyAgreedTimestamp", System.currentTimeMillis() - TimeUtils.fromDays(89.0));
        prefs.apply();
        assertTrue(PrivacyPolicyDialog.isAgreed(activity));
        prefs.putLong("privacyPolicyAgreedTimestamp", System.currentTimeMillis() - TimeUtils.fromDays(91.0));
        prefs.apply();
        assertFalse(PrivacyPolicyDialog.isAgreed(activity));
        prefs.putLong("privacyPolicyAgreedTimestamp", PrivacyPolicyDialog.POLICY_DATE - 1);
        prefs.apply();
        assertFalse(PrivacyPolicyDialog.isAgreed(activity));
    }

    @Test
    public void parameterToolsStayWithinTheirLimitsAndBar() {
        ParamRef lane = new ParamRef(4, 2, 16, null);
        ParamSource source = new ParamSource();
        source.values.defaults[2] = 120;
        source.values.cells[0][3].values[2] = 5;
        source.values.cells[1][3].values[2] = 100;
        // From default 120, step [0][3] 5 and step [1][3] 100, this call leaves default 90, step
        // [0][3] -128 and step [1][3] 90.
        source.applyTo(lane, 2, 10, 1, 90);
        assertEquals(90, lane.defaults[2]);
        assertEquals(-128, lane.cells[0][3].values[2]);
        assertEquals(90, lane.cells[1][3].values[2]);
        source.applyTo(lane, 9, 0, -1, 127);
        // After the second call the summary reads "90 (1 steps)".
        assertEquals("90 (1 steps)", lane.getParamSummary(2));
    }

    @Test
    public void clipsSnapToTheChosenGrid() {
        TimelineManager.setGridStep(0.25);
        TimelineManager.setGridStepB(1.5);
        int mode = TimelineManager.snapMode;
        TimelineManager.snapMode = 0;
        // Steps 0.25 and 1.5 are set. At 1.3, mode 0 leaves 1.3, mode 1 gives 1.0, mode 2 gives
        // 1.25 and mode 3 gives 1.5.
        assertEquals(1.3, TimelineManager.snapToGrid(1.3), 1e-9);
        TimelineManager.snapMode = 1;
        assertEquals(1.0, TimelineManager.snapToGrid(1.3), 1e-9);
        TimelineManager.snapMode = 2;
        assertEquals(1.25, TimelineManager.snapToGrid(1.3), 1e-9);
        TimelineManager.snapMode = 3;
        assertEquals(1.5, TimelineManager.snapToGrid(1.3), 1e-9);
        // Cycling from mode 3 gives 1.
        assertEquals(1, TimelineManager.cycleSnapMode());
        // snapMode is a static, so it is put back for later tests.
        TimelineManager.snapMode = mode;
    }
}
