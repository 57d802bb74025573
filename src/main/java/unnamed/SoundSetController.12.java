package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;

import java.lang.ref.WeakReference;

/**
 * Base screen for loading, importing and auditioning sound sets. The busy, workerThread and
 * abortRequested fields coordinate the single audition thread started by auditionSlot.
 */
public abstract class SoundSetController extends BaseScreen {

    public boolean busy = false;
    public java.lang.Thread workerThread = null;
    public boolean abortRequested = false;

    /**
     * A sample together with its set info.
     */
    public static class LoadedPattern {
        public SampleData sample;
        public SetInfo setInfo;
    }

    private static final long COLLAPSE_DELAY = 200L; // ms

    public static Toast toast;
    public static Action callback;
    public static int loadingCount = 0;
    public static Dialog activeDialog = null;
    public static Dialog confirmDialog = null;

    public interface ParameterAccess {
        void update(int index, int value);
        String getLabel(int index);
        int convert(int index, int value);
        void select(int value);
        int getMinimum();
        int getMaximum();
        int getValue();
    }

    // --- Shared handler/container classes ---

    public static class MessageHandler extends BaseHandler {
        /**
         * Held weakly so a queued message never keeps the controller alive. If it has been
         * collected, the message is ignored.
         */
        public final WeakReference activityRef;

        public MessageHandler(SoundSetController activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SoundSetController dialog = (SoundSetController) this.activityRef.get();
            if (dialog == null) {
                return;
            }
            Object obj = msg.obj;
            // Messages whose obj is not an ImportSet are ignored.
            if (!(obj instanceof ImportSet)) {
                return;
            }
            dialog.showSampleListDialog((ImportSet) obj);
        }
    }

    public static class ResultHandler extends BaseHandler {
        public final WeakReference ownerRef;

        public ResultHandler(SoundSetController owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            SoundSetController outerRef = (SoundSetController) this.ownerRef.get();
            if (outerRef == null) {
                return;
            }
            Object msgObj = msg.obj;
            // Messages whose obj is not a TrackSet are ignored. arg1 carries the slot index, where
            // -1 means no slot.
            if (!(msgObj instanceof TrackSet)) {
                return;
            }
            outerRef.showSoundSetDialog((TrackSet) msgObj, msg.arg1);
        }
    }

    public static class SampleEditHandler extends BaseHandler {
        public final WeakReference activityRef;
        public final WeakReference paramsRef;

        public SampleEditHandler(SoundSetController controller, LoadParams params) {
            activityRef = new WeakReference<>(controller);
            paramsRef = new WeakReference<>(params);
        }

        @Override
        public void handleMessage(Message msg) {
            SoundSetController controller = (SoundSetController) this.activityRef.get();
            LoadParams params = (LoadParams) this.paramsRef.get();
            // Both weak references must still resolve, otherwise the message is dropped. msg.obj
            // must be a SampleData or null; any other type fails the cast.
            if (controller != null
                    && params != null) {
                SampleData result = (SampleData) msg.obj;
                // A null result means nothing was loaded. Both dialogs are closed and the busy
                // indicator cleared, and nothing is saved.
                if (result == null) {
                    controller.dismissSampleDialog();
                    controller.dismissMidiDialog();
                    controller.pageSwitcher.clearBusy();
                    return;
                }

                // The current sample is saved in place. Otherwise the sample goes to the slot and
                // layer named in params.
                if (params.isCurrent()) {
                    controller.saveCurrentSample(result);
                } else {
                    controller.saveSample(result, params.getName(), params.slot, params.layer, false, true);
                }
            }
        }
    }

    public static class ExportParams {
        public PresetFile.Entry fileInfo;
        public int bank;
        public int[] ids;
        public int[] extraIds;
        public int channel;
        public int flags;
    }

    public static class ExportHandler extends BaseHandler {
        public final WeakReference activity;

        public ExportHandler(SoundSetController activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SoundSetController controller = (SoundSetController) this.activity.get();
            if (controller == null) {
                return;
            }
            Object msgObj = msg.obj;
            // fileInfo must be non-null in any ExportParams sent here.
            if (!(msgObj instanceof ExportParams)) {
                return;
            }
            ExportParams args = (ExportParams) msgObj;
            PresetFile.Entry fileInfo = args.fileInfo;
            controller.selectBouncedSample(fileInfo.name, fileInfo.path, args.bank, args.ids, args.extraIds, args.channel, args.flags);
        }
    }

    public static class DialogHandler extends BaseHandler {
        public final WeakReference activityRef;

        public DialogHandler(SoundSetController activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SoundSetController activity = (SoundSetController) this.activityRef.get();
            if (activity == null) {
                return;
            }
            Object msgObj = msg.obj;
            if (!(msgObj instanceof DialogMessage)) {
                return;
            }
            DialogMessage msgData = (DialogMessage) msgObj;
            // For reload messages, bank holds the dialog type. Type 0 closes the control dialog;
            // any other value opens the confirm dialog.
            if (msgData.reload) {
                activity.pageSwitcher.clearBusy();
                int type = msgData.bank;
                if (type == 0) {
                    activity.dismissControlDialog();
                } else {
                    activity.showConfirmDialog(msgData.name, type, msgData.program);
                }
            } else {
                activity.loadSampleFile(msgData.name, false, msgData.notifyUser);
            }
        }
    }

    /**
     * Payload for DialogHandler. bank doubles as the dialog type when reload is set.
     */
    public static class DialogMessage {
        public String name;
        public int bank;
        public int program;
        public boolean reload;
        public boolean notifyUser;
    }

    public void selectPresetSlot(int index, final boolean replace, final boolean showDialog, final View view) {
        // Valid slots are 0 to slotCount - 1. Anything else returns before any state changes.
        if (index < 0 || index >= Limits.slotCount) {
            return;
        }
        Resources resources = getResources();
        boolean canAssign = true;

        boolean showInfo = false;
        boolean following = false;
        if (settings.canAssignSlot()) {
            String targetTrackName = ViewUtil.getSlotName(index);
            AbstractSequencer song = settings;
            int prevTrack = song.soloIndex;
            boolean noPrev = prevTrack == -1;
            // With recording armed, every selected part gets this instrument. Otherwise only the
            // current part is assigned, and the toast names the previous slot if there was one.
            if (song.recordArmed) {
                // Assign instrument to all selected parts
                song.setAllInstruments(index);
                Toast.makeText(activity, resources.getString(ResourceIds4.toastAssignedToAll, ViewUtil.getSlotName(prevTrack), targetTrackName), Toast.LENGTH_SHORT).show();
            } else {
                if (noPrev) {
                    // Assign instrument to current part
                    song.setChannel(index);
                    Toast.makeText(activity, resources.getString(ResourceIds4.toastAssigned, targetTrackName), Toast.LENGTH_SHORT).show();
                } else {
                    song.setChannel(index);
                    Toast.makeText(activity, resources.getString(ResourceIds4.toastReassigned, ViewUtil.getSlotName(prevTrack), targetTrackName), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            canAssign = false;
            showInfo = true;
        }
        // A pending target track is reset whether or not the slot could be assigned.
        if (settings.hasTargetTrack()) {
            Toast.makeText(activity, resources.getString(ResourceIds4.toastTargetReset), Toast.LENGTH_SHORT).show();
            settings.resetTargetTrack();
        }

        // replace chooses between setting the take index and setting the track index. This happens
        // after any assignment above.
        if (replace) {
            settings.setTrackTakeIndex(index, true);
        } else {
            settings.setTrackIndex(index, true);
        }

        // When assignment is not allowed and updates are pending, idle tracks follow if muteAll is
        // set, otherwise they enter playback. following then selects the toast text below.
        if (!canAssign) {
            if (settings.hasPendingUpdates()) {
                boolean isLocked = settings.muteAll;
                for (Sequencer track : settings.tracks) {
                    if (track.isIdle()) {
                        if (isLocked) {
                            track.setFollowing(true);
                        } else {
                            track.enterPlayback(false);
                        }
                    }
                }
                following = true;
            }
        }

        if (showDialog) {
            if (showInfo) {
                if (following) {
                    Toast.makeText(activity, resources.getString(ResourceIds4.toastSlotFollowing, ViewUtil.getSlotName(index)), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, resources.getString(ResourceIds4.toastSlotSelected, ViewUtil.getSlotName(index)), Toast.LENGTH_SHORT).show();
                }
            }
            // confirmDialog is read now. It is closed after COLLAPSE_DELAY only when both it and a
            // view to post on exist.
            final Dialog dialog = confirmDialog;
            if (dialog != null
                    && view != null) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, COLLAPSE_DELAY);
            }
        }
        // Settings are refreshed on every path past the range check.
        settings.refreshSettings();
    }

    public LoadedPreset loadPresetFile(String name, boolean modifyOnDemand, boolean notifyUser, EditCallback callback) {
        LoadedPreset result;
        // Names in folder 15 load with the init sound as fallback; every other name loads
        // directly. name must be non-null.
        boolean initial = PresetStrings.matchesFolder(name, 15);
        if (initial) {
            result = PresetStrings.loadWithFallback(name, PresetStrings.joinPath("initsynthpresets:", "Init Sound.gsy"), modifyOnDemand, notifyUser, callback);
        } else {
            result = PresetStrings.loadPreset(name, modifyOnDemand, notifyUser, callback);
        }

        String patternsPath = PresetStrings.folderPath(3);
        // Only presets from the patterns folder (3) keep their stored path. Fallback-loaded
        // presets always lose it.
        if (!name.startsWith(patternsPath)
                || initial) {
            result.data.path = null;
        }

        PresetData track = result.data;
        // A missing path is rebuilt as the patterns folder joined with the preset name and that
        // folder's extension. For example, a preset named "Pad" gets folderPath(3) + "/Pad" +
        // fileExtension(3).
        if (track.path == null) {
            track.path = PresetStrings.joinPath(PresetStrings.folderPath(3), result.data.name + PresetStrings.fileExtension(3));
        }

        String currPrefix = Files.getAppDir(activity.getPackageName()).getAbsolutePath();
        String newName = name;
        // Names under the app's own directory end with both name and path null. This overrides the
        // path rebuilt just above.
        if (newName.startsWith(currPrefix)) {
            PresetData params = result.data;
            params.name = null;
            params.path = null;
        }
        return result;
    }

    public abstract void onModeChanged(boolean batch);

    public void confirmAndWrite(final int type, final int program, final boolean allowGmDrumAccess) {
        // allowGmDrumAccess skips the confirmation. Both paths load with the same arguments.
        if (allowGmDrumAccess
                || !ConfirmHelper.needsConfirm(activity, 1)) {
            loadSampleFromFile(type, program, 5,
                    allowGmDrumAccess);
        } else {
            ConfirmHelper.showConfirm(activity, 5,
                    ViewUtil.getLabelFor(type) + ": ", 1, new Action() {
                        @Override
                        public void perform() {
                            loadSampleFromFile(type, program, 5,
                                    allowGmDrumAccess);
                        }
                    });
        }
    }

    public boolean handleSlotClick(int column, int row, boolean long1, View btn) {
        // Slots are laid out 16 per row. For example, row 2, column 3 gives index 35.
        int index = (row * 16) + column;
        if (index >= Limits.slotCount) {
            return false;
        }
        // Returns true only when the tabbed dialog was shown. Grid clicks and out-of-range slots
        // return false.
        if (settings.canAssignSlot()) {
            onGridClick(column, row, long1, btn);
            return false;
        }
        showTabbedDialogAtTab(index);
        return true;
    }

    public void attachSeekBar(VerticalSeekBar bar, ViewGroup parent) {
        // The bar is laid out at offset 0,0 before it is attached with the current scales.
        layoutSeekBar(bar, 0, 0, false);
        bar.attach(parent, getInverseScale(),
                getBarScale(), 0);
    }

    public abstract void onSlotToggled(int slot, boolean toggledOn);

    public void onSlotTapped(int index) {
        showSampleLoader(index, 4, false);
    }

    public void onSlotLongTapped(int index) {
        showSampleLoader(index, 22, false);
    }

    public void importSoundSet(final ImportSet setInfo, final boolean yielded1,
                                final boolean yielded2, final int includeMode) {
        // showBusy runs on the calling thread; clearBusy runs in the task's finally block.
        pageSwitcher.showBusy();

        // The work runs on background task queue 3. The transfer lock must be held for the whole
        // import; the finally block unlocks it only after the lock was taken.
        BackgroundTasks.runTask(3, new Runnable() {
            @Override
            public void run() {
                if (!tryLockTransfer()) {
                    return;
                }
                try {
                    EditCallback callback = new EditCallback() {
                        @Override
                        public void onStarted() {
                            pageSwitcher.setProgressState(1);
                        }

                        @Override
                        public void onProgress(int pct) {
                            pageSwitcher.setProgressValue(pct);
                        }
                    };

                    // Load the GM drum kits the set depends on
                    if (Features.hasGmDrumKit()
                            && setInfo.needsGmDrumKit()) {
                        String path = PresetStrings.joinPath(PresetStrings.folderPath(12),
                                "GM Drum Kit - Mixed" + PresetStrings.fileExtension(12));
                        setInfo.soundSet = PresetStrings.loadSoundSet(path,
                                null);
                    }
                    if (Features.hasPcmDrumKit()
                            && setInfo.needsPcmDrumKit()) {
                        String path = PresetStrings.joinPath(PresetStrings.folderPath(11),
                                "PCM Based Presets/GM Drum Kit - Mixed PH"
                                        + PresetStrings.fileExtension(11));
                        setInfo.preset = PresetStrings.loadPreset(path, false, true,
                                null);
                    }

                    // Order matters: samples are cleared and tracks prepared before the engine
                    // reset and render. Rendering is then flagged and committed before
                    // finishRender.
                    settings.clearSamples();
                    settings.prepareTracks(false, true);
                    settings.resetEngine(callback);
                    int totalSamples = settings.renderRegion(setInfo,
                            yielded1, yielded2, includeMode);
                    settings.setRendering(true);
                    settings.commitChanges();

                    // Clear memory
                    System.gc();
                    System.gc();

                    settings.finishRender();

                    // Exceeding maxSamples does not undo the import. It only shows a message with
                    // the limit and the actual count.
                    if (totalSamples > Limits.maxSamples) {
                        Resources resources = SoundSetController.getResourcesT(SoundSetController.this);
                        showMessage(
                                resources.getString(ResourceIds4.tooManySamplesTitle),
                                resources.getString(
                                        ResourceIds4.tooManySamplesMessage,
                                        Limits.maxSamples,
                                        totalSamples, ""),
                                true);
                    }
                } catch (Exception t) {
                    logError("Unable to import '" + setInfo.name + "'!", t);
                } finally {
                    if (setInfo.soundSet != null) {
                        setInfo.soundSet.release();
                    }
                    if (setInfo.preset != null) {
                        setInfo.preset.data.release();
                    }
                    pageSwitcher.clearBusy();
                    unlockTransfer();
                }
            }
        });
    }

    public void auditionSlot(final int index) {
        // Only one audition runs at a time. The thread clears workerThread itself when it ends,
        // whether it finished or was aborted.
        if (workerThread != null) {
            return;
        }
        pageSwitcher.showBusy();
        workerThread = BackgroundTasks.startThread(new Runnable() {
            @Override
            public void run() {
                // Plays notes 48, 60, 72 and 84, each held for 500 ms. The note-off is sent before
                // the abort check, so an abort never leaves a note hanging. After 84 the note
                // becomes 96, which still fits in a byte, so the loop ends.
                for (byte note = 48; note <= 84; note += 12) {
                    settings.sendAuxParam(index, note,
                            (byte) 127, true);
                    BackgroundTasks.pause(500L);

                    settings.sendAuxNoteOff(index, note, true, true);
                    if (abortRequested) {
                        break;
                    }
                }

                // On abort the chord is skipped, but the state reset and clearBusy still happen.
                // Without them later auditions would be blocked for good.
                if (abortRequested) {
                    workerThread = null;
                    abortRequested = false;
                    pageSwitcher.clearBusy();
                    return;
                }

                // The slot's engine must be a SynthEngine whose setup.kit is an Instrument. Flag
                // 37 set to 1 marks a drum kit.
                Instrument instr = (Instrument) ((SynthEngine) settings.channels[index].engine).setup.kit;
                boolean isDrumKit = instr.getFlag(37) == 1;
                // Play a C major chord unless this is a drum kit with more than two notes
                if (!isDrumKit || isDrumKit && instr.notes.length <= 2) {
                    // Notes 60, 64 and 67 are held together for 1000 ms and then released.
                    settings.sendAuxParam(index, (byte) 60, (byte) 127, true);
                    settings.sendAuxParam(index, (byte) 64, (byte) 127, true);
                    settings.sendAuxParam(index, (byte) 67, (byte) 127, true);
                    BackgroundTasks.pause(1000L);

                    settings.sendAuxNoteOff(index, (byte) 60, true, true);
                    settings.sendAuxNoteOff(index, (byte) 64, true, true);
                    settings.sendAuxNoteOff(index, (byte) 67, true, true);
                }
                workerThread = null;
                abortRequested = false;
                pageSwitcher.clearBusy();
            }
        });
        // workerThread is assigned before start(), so the thread's own reset to null always comes
        // after this assignment.
        workerThread.start();
    }

    public void showSoundSetDialog(final TrackSet tempSet,
                                    final int slotIndex) {
        Resources res = getResources();

        LayoutInflater inflater = LayoutInflater.from(activity);
        View importLayout = inflater.inflate(LayoutIds.soundSetImport,
                null);

        View row1 = importLayout.findViewById(ResourceIds.importRowMain);
        ViewUtil.setupRow(row1);

        View row2 = importLayout.findViewById(ResourceIds.importRowEffects);
        ViewUtil.setupRow(row2);

        View row3 = importLayout.findViewById(ResourceIds.importRowExtras);
        ViewUtil.setupRow(row3);

        TextView message = (TextView) importLayout.findViewById(ResourceIds.importMessage);
        message.setText(res.getString(ResourceIds4.soundSetImportMessage));

        FieldMask mask = tempSet.mask;

        // Set up the checkboxes from what the sound set holds
        final CheckBox everythingCheckBox = findCheckBox(importLayout, ResourceIds.checkEverything,
                mask.everything);
        final CheckBox volumeCheckBox = findCheckBox(importLayout, ResourceIds.checkVolume,
                mask.volume);
        // Modulation and pan start checked when either everything or volume is present.
        final CheckBox modulationCheckBox = findCheckBox(importLayout, ResourceIds.checkModulation,
                mask.everything || mask.volume);
        final CheckBox panCheckBox = findCheckBox(importLayout, ResourceIds.checkPan,
                mask.everything || mask.volume);
        // All three effect boxes follow mask.effect1 and start unchecked on legacy builds.
        final CheckBox effect1CheckBox = findCheckBox(importLayout, ResourceIds.checkEffect1,
                Features.isLegacy() ? false : mask.effect1);
        final CheckBox effect2CheckBox = findCheckBox(importLayout, ResourceIds.checkEffect2,
                Features.isLegacy() ? false : mask.effect1);
        final CheckBox effect3CheckBox = findCheckBox(importLayout, ResourceIds.checkEffect3,
                !Features.isLegacy() ? mask.effect1 : false);
        final CheckBox transposeCheckBox = findCheckBox(importLayout, ResourceIds.checkTranspose,
                mask.transpose);
        final CheckBox pitchBendCheckBox = findCheckBox(importLayout, ResourceIds.checkPitchBend,
                mask.pitchBend);
        final CheckBox aiCheckBox = findCheckBox(importLayout, ResourceIds.checkAi,
                mask.ai);

        // Hide rows with nothing to import
        if (!mask.everything
                && !mask.volume
                && !mask.modulation
                && !mask.pan
                && !mask.ai) {
            row1.setVisibility(View.GONE);
        }
        if (!mask.effect1
                && !mask.effect2
                && !mask.effect3) {
            row2.setVisibility(View.GONE);
        }
        if (!mask.transpose
                && !mask.pitchBend) {
            row3.setVisibility(View.GONE);
        }

        View selectAll = importLayout.findViewById(ResourceIds.buttonSelectAll);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select all and select none change only enabled boxes, so disabled choices keep
                // their state.
                if (everythingCheckBox.isEnabled()) {
                    everythingCheckBox.setChecked(true);
                }
                if (volumeCheckBox.isEnabled()) {
                    volumeCheckBox.setChecked(true);
                }
                if (modulationCheckBox.isEnabled()) {
                    modulationCheckBox.setChecked(true);
                }
                if (panCheckBox.isEnabled()) {
                    panCheckBox.setChecked(true);
                }
                if (effect1CheckBox.isEnabled()) {
                    effect1CheckBox.setChecked(true);
                }
                if (effect2CheckBox.isEnabled()) {
                    effect2CheckBox.setChecked(true);
                }
                if (effect3CheckBox.isEnabled()) {
                    effect3CheckBox.setChecked(true);
                }
                if (transposeCheckBox.isEnabled()) {
                    transposeCheckBox.setChecked(true);
                }
                if (pitchBendCheckBox.isEnabled()) {
                    pitchBendCheckBox.setChecked(true);
                }
                if (aiCheckBox.isEnabled()) {
                    aiCheckBox.setChecked(true);
                }
            }
        });

        View deselectAll = importLayout.findViewById(ResourceIds.buttonSelectNone);
        deselectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (everythingCheckBox.isEnabled()) {
                    everythingCheckBox.setChecked(false);
                }
                if (volumeCheckBox.isEnabled()) {
                    volumeCheckBox.setChecked(false);
                }
                if (modulationCheckBox.isEnabled()) {
                    modulationCheckBox.setChecked(false);
                }
                if (panCheckBox.isEnabled()) {
                    panCheckBox.setChecked(false);
                }
                if (effect1CheckBox.isEnabled()) {
                    effect1CheckBox.setChecked(false);
                }
                if (effect2CheckBox.isEnabled()) {
                    effect2CheckBox.setChecked(false);
                }
                if (effect3CheckBox.isEnabled()) {
                    effect3CheckBox.setChecked(false);
                }
                if (transposeCheckBox.isEnabled()) {
                    transposeCheckBox.setChecked(false);
                }
                if (pitchBendCheckBox.isEnabled()) {
                    pitchBendCheckBox.setChecked(false);
                }
                if (aiCheckBox.isEnabled()) {
                    aiCheckBox.setChecked(false);
                }
            }
        });

        String title;
        // A slot index of -1 means no slot, so the title gets no slot prefix.
        if (slotIndex != -1) {
            title = ViewUtil.getSlotName(slotIndex) +
                    ": ";
        } else {
            title = "";
        }

        Dialog dialog = new AlertDialogBuilder(activity).setTitle(
                title
                        + res.getString(ResourceIds4.soundSetImportTitle,
                        PresetStrings.typeLabel(2), ""))
                .setView(importLayout).setPositiveButton(
                        res.getString(ResourceIds4.buttonImport),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A valid slot is prepared and selected before the snapshot is
                                // applied. Otherwise the dialog-dismissed path runs instead.
                                if (slotIndex >= 0
                                        && slotIndex < Limits.slotCount) {
                                    settings.prepareTracks(false, true);
                                    onItemSelected(slotIndex);
                                } else {
                                    onDialogDismissed();
                                }

                                try {
                                    // The mask passed on comes from the checkbox states, not from
                                    // the set's own mask.
                                    FieldMask fil = new FieldMask();
                                    fil.everything = everythingCheckBox.isChecked();
                                    fil.volume = volumeCheckBox.isChecked();
                                    fil.modulation = modulationCheckBox.isChecked();
                                    fil.pan = panCheckBox.isChecked();
                                    fil.effect1 = effect1CheckBox.isChecked();
                                    fil.effect2 = effect2CheckBox.isChecked();
                                    fil.effect3 = effect3CheckBox.isChecked();
                                    fil.transpose = transposeCheckBox.isChecked();
                                    fil.pitchBend = pitchBendCheckBox.isChecked();
                                    fil.ai = aiCheckBox.isChecked();
                                    SnapshotSync.applySnapshot(tempSet, fil, slotIndex, settings);

                                    settings.saveState();

                                    // The set is released only after the snapshot is applied and
                                    // the state saved.
                                    tempSet.release();

                                    settings.markDirty();
                                } catch (RuntimeException t) {
                                    logError("Unable to load Sound Set '"
                                            + tempSet.name + "'!", t);
                                }
                            }
                        }).setNegativeButton(
                        res.getString(ResourceIds4.buttonCancel), DialogListeners.NONE).create();
        // Cancelling releases the set, since the import path never runs.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tempSet.release();
            }
        });
        dialog.show();
    }

}
