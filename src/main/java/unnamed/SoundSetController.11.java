package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.lang.ref.WeakReference;

/**
 * Base for screens that load, save and assign presets, samples and songs, and that switch pattern
 * slots. The static dialog, toast and name fields are shared by every instance.
 */
public abstract class SoundSetController extends BaseScreen {
    ///////////////////////////////////////////////////////////////////

    public static boolean pendingRefresh;

    //// Toasts

    public static Toast toast;

    //// Dialogs

    public static Dialog activeDialog  = null;
    public static String lastRenamedName = null;
    public static Dialog confirmDialog = null;
    public static Dialog slotDialog    = null;
    public static String currentName   = null;
    public static Dialog browserDialog = null;
    public static int currentIndex     = -1;

    public int selectedIndex;
    public String currentPresetName;
    public String pendingSongName;
    public int selectedType;

    public Dialog folderDialog   = null;
    public Dialog presetDialog   = null;
    public Dialog progressDialog = null;

    //// Threads

    public Thread workerThread    = null;
    public boolean abortRequested = false;
    public boolean isSaving       = false;

    //// Alerts

    public AlertDialog alertDialog = null;

    //// Handlers

    public static class DialogHandler extends BaseHandler {
        /**
         * Weak so that a queued message does not keep a closed controller alive. Messages that
         * arrive after it has been collected are dropped.
         */
        public final WeakReference activityRef;

        public DialogHandler(final SoundSetController activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // The handler only dispatches DialogMessage objects. Any other payload is ignored.
            final SoundSetController activity = (SoundSetController)
                                                        activityRef.get();

            if (activity != null) {
                final Object obj = msg.obj;
                if (obj instanceof DialogMessage) {
                    final DialogMessage dialogMessage = (DialogMessage) obj;

                    // A reload message first dismisses the busy indicator. Bank 0 then only closes
                    // the control dialog, and any other bank asks whether to overwrite.
                    if (dialogMessage.reload) {
                        // Hide the busy cursor
                        activity.busyIndicator.dismiss();

                        final int bank = dialogMessage.bank;
                        if (bank == 0) {
                            activity.dismissControlDialog();
                            return;
                        }
                        activity.showConfirmDialog(
                            dialogMessage.name, bank,
                            dialogMessage.program);
                        return;
                    }
                    // A message without the reload flag loads the named sample instead.
                    activity.loadSampleFile(dialogMessage.name,
                        false, dialogMessage.notifyUser);
                }
            }
        }
    }

    /**
     * Saves the synth preset of the given slot through a save-mode file browser. The saved name is
     * remembered in lastRenamedName.
     */
    public void renamePreset(final int slot, final boolean notifyUser) {
        final ChannelParams sp =
            ((ChannelDevice) settings.synthTracks[slot].device).params;

        // Resources
        final Resources res = getResources();

        // A protected preset needs explicit consent on the first pass. Answering yes re-enters
        // with notifyUser true, which skips this check, so the question is asked at most once.
        if (!notifyUser && PresetChecks.isProtected(sp)) {
            new DialogBuilder(activity).
                setTitle(res.getString(R.string.dialog_saveVaBeastPreset_title)).
                setMessage(res.getString(
                    R.string.dialog_saveVaBeastPreset_message,
                    "VA\u2011Beast\u00A0Preset")).
                setPositiveButton(res.getString(R.string.dialog_yes_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            SoundSetController.this.renamePreset(slot, true);
                        }
                    }).
                setNegativeButton(res.getString(R.string.dialog_no_button),
                                  DialogActions.dismiss).show();
            return;
        }

        // Default filename
        if (sp.defaultFileName == null) {
            // The default filename is derived only once. It comes from a non-empty last file name
            // placed in the preset folder, and an existing default is never replaced here.
            final String lsn = sp.lastFileName;
            if ((lsn != null) && (lsn.length() > 0)) {
                sp.defaultFileName = PresetStrings.path(
                    PresetStrings.folder(3),
                    sp.lastFileName + PresetStrings.extensionFor(
                           3, notifyUser));
            }
        }

        new FileBrowserDialog(activity, 2).
            setSaveMode(3, notifyUser, sp.defaultFileName).
            allowFolders(PresetStrings.foldersAllowed).
            setTitlePrefix(ViewUtil.synthName(slot) + ": ").
            setOnConfirm(new FileBrowserDialog.FileCallback() {
                @Override
                public void onFileChosen(final String fileName) {
                    SoundSetController.this.savePreset(
                        fileName, slot, sp, notifyUser);
                    // This is set only after savePreset returns. If the save throws, the previous
                    // name is kept.
                    SoundSetController.lastRenamedName = fileName;
                }
            }).show();
    }

    public abstract void applySampleSettings(SampleEditing.Selection selection, int mode,
                boolean apply, int[] starts, int[] ends, int[] results, int count,
                boolean loop, int target, boolean notify);

    /**
     * Prefers the bottom panel of the primary screen, then the right page of the secondary screen.
     * Returns null when neither screen exists.
     */
    public ViewGroup getRootContainer() {
        final GprdBaseActivity window = activity;
        final ViewPanelManager left = window.primaryScreen;
        if (left != null) {
            return left.portraitBottomPanel.container;
        }
        final PageSwitcherBase right = window.secondaryScreen;
        if (right != null) {
            return right.rightPage.container;
        }
        return null;
    }

    public void resetSlot(final int slot) {
        showValueDialog(12, slot, false);
    }

    public abstract void handleAction(int value);

    @Override
    public void onBackPressed() {
        showPendingDialog();
    }

    public void onGridCellClick(final int cellIndex, final int blockIndex, final int pageIndex,
                                final int page, final boolean up, final View view) {
        // Flattens page and cell into one slot number of 16 per page. For example, page 2, cell 3
        // gives slot 35.
        onCellClick(cellIndex, blockIndex, pageIndex + page * 16, up, view);
    }

    /**
     * Reads a preset and fixes its default save location. Type 1 maps to folder 6, type 2 to
     * folder 7, and every other type to folder 0.
     */
    public TrackSet resolvePresetFile(final String path, final int type,
                final EditCallback listener) {
        final TrackSet set = PresetStrings.readPreset(path, listener);

        // Select the preset folder
        int index;
        switch (type) {
            case 1: {
                index = 6;
                break;
            }
            case 2: {
                index = 7;
                break;
            }
            default: {
                index = 0;
            }
        }

        // Discard the preset's default filename if it's not in the default folder
        if (!path.startsWith(PresetStrings.folder(index))) {
            // A label that points outside the preset's own folder is discarded, so a later save
            // does not write back into a foreign folder.
            set.label = null;
        }

        // Rebuilds the label as folder plus title plus that folder's extension.
        if (set.label == null) {
            set.label = PresetStrings.path(PresetStrings.folder(index),
                                   set.title + PresetStrings.extension(index));
        }

        // This runs last so that it overrides the rebuilt label. Files read from the app's private
        // directory keep neither a title nor a label.
        if (path.startsWith(StoragePaths.privateDir(activity.getPackageName()).
                                getAbsolutePath())) {
            set.title = null;
            set.label = null;
        }

        return set;
    }

    public void resetParameter(final int index) {
        showPatternPicker(index, 11, false);
    }

    public abstract void handleTrackAction(int value);

    public void onCellClick(final int row, final int column,
                    final int slotIndex, final boolean longClick,
                    final View view) {
        toggleSlot(row, column, slotIndex, false, longClick, view);
    }

    public ClipSlot resolveSampleFile(final String path,
                                        final EditCallback listener) {
        // Follows the same three-step rule as resolvePresetFile, with folder 1: drop a foreign
        // path, rebuild it from the name, then clear both for private files.
        final ClipSlot slot = PresetStrings.readSample(path, listener);

        if (!path.startsWith(PresetStrings.folder(1))) {
            slot.path = null;
        }

        if (slot.path == null) {
            slot.path = PresetStrings.path(
                PresetStrings.folder(1),
                slot.name + PresetStrings.extension(1));
        }

        if (path.startsWith(StoragePaths.privateDir(
                                activity.getPackageName()).
                                getAbsolutePath())) {
            slot.name = null;
            slot.path = null;
        }

        return slot;
    }

    public void showRenameDialog(final int slot) {
        // Resources
        final Resources res = getResources();

        // Cleared so the selection callback starts without a recorded preset name.
        currentPresetName = null;
        final ChannelParams sp = ((ChannelDevice) settings.synthTracks[slot].device).params;

        // The synth is muted while the browser previews presets. It is re-enabled only on cancel;
        // confirming leaves it as the preview left it.
        final boolean wasActive = sp.active;
        if (wasActive) {
            sp.active = false;
            settings.updateSynth(slot);
        }

        final FileBrowserDialog browser =
            new FileBrowserDialog(activity, 1).
                setOpenMode(15).
                setTitlePrefix(ViewUtil.synthName(slot) + ": ").
                allowFolders(true).
                setOnSelect(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(final String fileName) {
                        // The pending preview thread is cancelled only when a name is already
                        // recorded and differs from the new choice.
                        final String a = SoundSetController.this.currentPresetName;
                        if ((a != null) && !a.equals(fileName)) {
                            SoundSetController.this.currentPresetName = fileName;
                            cancelPendingThread();
                        }
                        SoundSetController.this.
                            previewPreset(fileName, slot, true);
                    }
                }).
                setOnConfirm(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(final String fileName) {
                        // Confirming keeps the previewed preset. Its patterns are reset and the
                        // synth is refreshed.
                        onDialogDismissed();
                        cancelPendingThread();
                        SoundSetController.this.resetTrackPatterns(slot);
                        settings.updateSynth(slot);
                    }
                }).
                setOnCancel(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling discards the preview by resetting the channel, then restores
                        // the active flag captured before the browser opened.
                        cancelPendingThread();
                        SoundSetController.this.resetChannel(slot);
                        if (wasActive) {
                            sp.active = true;
                            settings.updateSynth(slot);
                        }
                    }
                }).
                setOnAudition(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        SoundSetController.this.auditionSlot(slot);
                    }
                });

        if (Capabilities.check()) {
            browser.addButton(res.getString(
                R.string.shPatternEvent_consumer),
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        openNoteDialog();
                    }
                });
        }

        browser.show();
    }

    /**
     * Builds the routing target list. With both kinds enabled, the order is none, all drums, each
     * drum, then each synth. For example, 8 drums and 4 synths give 14 items, with drums at 2 to 9
     * and synths at 10 to 13.
     */
    public void showRoutingDialog(final ListView list, final RoutingTable table, final int index) {
        final Resources res = getResources();
        final boolean drums = Features.isDrumRoutingEnabled();
        final boolean synths = Features.isSynthRoutingEnabled();
        final String[] items;
        final int drumStart;
        final int synthStart;
        if (drums && synths) {
            items = new String[Settings.drumTrackCount + 2 + Settings.synthTrackCount];
            items[0] = res.getString(R.string.none);
            items[1] = Labels.allTracks(Settings.drumTrackCount);
            for (int i = 0; i < Settings.drumTrackCount; i++) {
                items[2 + i] = ViewUtil.drumName(i);
            }
            synthStart = Settings.drumTrackCount + 2;
            for (int i = 0; i < Settings.synthTrackCount; i++) {
                items[synthStart + i] = ViewUtil.synthName(i);
            }
            drumStart = 2;
        } else if (drums) {
            items = new String[Settings.drumTrackCount + 2];
            items[0] = res.getString(R.string.none);
            items[1] = Labels.allTracks(Settings.drumTrackCount);
            for (int i = 0; i < Settings.drumTrackCount; i++) {
                items[2 + i] = ViewUtil.drumName(i);
            }
            drumStart = 2;
            // MAX_VALUE makes the synth range test below never match.
            synthStart = Integer.MAX_VALUE;
        } else {
            // With neither kind enabled, no dialog is shown.
            if (!synths) {
                return;
            }
            items = new String[Settings.synthTrackCount + 1];
            items[0] = res.getString(R.string.none);
            for (int i = 0; i < Settings.synthTrackCount; i++) {
                items[i + 1] = ViewUtil.synthName(i);
            }
            // Without drums there is no "all drums" entry, so synths start at index 1.
            synthStart = 1;
            // MAX_VALUE makes the drum range test below never match.
            drumStart = Integer.MAX_VALUE;
        }
        final String label = table.labels[index];
        new DialogBuilder(activity).setHeader(res.getString(R.string.dialog_routing_title, label), null)
                .setAdapter(new ListItemAdapter(activity, R.layout.dialog_list_item, R.id.text, items),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final RoutingEntry entry = table.entries[index];
                    final int type = table.types[index];
                    // The order of the tests matters. Synth indices are highest and are checked
                    // first, so in synth-only mode index 1 is a synth, not "all drums".
                    if (which >= synthStart) {
                        final int target = which - synthStart;
                        // The assignment is first tried without forcing. For type 9 a conflict
                        // dialog follows, and continuing repeats it with force set to true.
                        entry.assignSynth(target, false);
                        // The list is refreshed and routing applied below before the user answers
                        // this dialog. Continuing refreshes the list again.
                        if (type == 9) {
                            new DialogBuilder(activity).
                                setTitle(res.getString(R.string.dialog_routingConflict_title)).
                                setMessage(res.getString(R.string.dialog_routingConflict_message,
                                    label, Labels.typeName(type))).
                                setPositiveButton(res.getString(R.string.dialog_continue_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog2, final int which2) {
                                            entry.assignSynth(target, true);
                                            SoundSetController.this.refreshRoutingList(list, table);
                                        }
                                    }).
                                setNegativeButton(res.getString(R.string.dialog_cancel_button),
                                    DialogActions.dismiss).show();
                        }
                    } else if (which >= drumStart) {
                        entry.assignDrum(which - drumStart);
                    } else if (which == 1) {
                        // Index 1 means all drums, and index 0 means none.
                        entry.assignAllDrums();
                    } else {
                        entry.unassign();
                    }
                    SoundSetController.this.refreshRoutingList(list, table);
                    SoundSetController.this.applyRouting(table);
                }
            }).show();
    }

    /**
     * Kind 0 is a drum track, 1 a synth track, 2 the song track, 3 the mixer track and 4 the
     * effect track. Any other kind toggles nothing, but onSlotChanged still runs.
     */
    public void toggleSlot(final int track, final int kind, final int slot,
                    final boolean immediate, final boolean showToast, final View view) {
        switch (kind) {
            case 0: {
                toggleTrackSlot(settings.drumTracks[track], slot, immediate, showToast, view);
                settings.updateTrack(track, kind, false);
                break;
            }
            case 1: {
                toggleTrackSlot(settings.synthTracks[track], slot, immediate, showToast, view);
                settings.updateTrack(track, kind, false);
                break;
            }
            case 2: {
                toggleTrackSlot(settings.songTrack, slot, immediate, showToast, view);
                settings.updateSongTrack(false);
                break;
            }
            case 3: {
                toggleTrackSlot(settings.mixerTrack, slot, immediate, showToast, view);
                settings.updateMixerTrack(false);
                break;
            }
            case 4: {
                toggleTrackSlot(settings.effectTrack, slot, immediate, showToast, view);
                settings.updateEffectTrack(false);
                break;
            }
        }
        settings.onSlotChanged(track, kind);
    }

    public ProjectFile resolveSongFile(final String path, final EditCallback listener) {
        final ProjectFile file = PresetStrings.readSong(path, listener);

        if (!path.startsWith(PresetStrings.folder(19))) {
            file.path = null;
        }

        if (file.path == null) {
            file.path = PresetStrings.path(
                PresetStrings.folder(19),
                file.name + PresetStrings.extension(19));
        }

        if (path.startsWith(StoragePaths.privateDir(
                                activity.getPackageName()).
                                getAbsolutePath())) {
            file.name = null;
            file.path = null;
        }

        return file;
    }

    public void openSongDialog(final boolean confirm, final boolean useSystemPicker) {
        final Resources res = getResources();
        // When there are unsaved changes, loading asks first. Answering yes re-enters with confirm
        // false, so the question is not asked again.
        if (confirm && settings.hasUnsavedChanges()) {
            final Object[] args = {PresetStrings.typeName(17), PresetStrings.typeName(19)};
            new DialogBuilder(activity).
                setHeader(res.getString(R.string.dialog_load_format,
                        res.getString(R.string.song), "") + "?\n" +
                        res.getString(R.string.dialog_unsavedChanges),
                    Icons.load(R.drawable.ic_dialog_alert)).
                setMessage(res.getString(R.string.dialog_loadTypes_message, args)).
                setPositiveButton(res.getString(R.string.dialog_yes_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            SoundSetController.this.openSongDialog(false, useSystemPicker);
                        }
                    }).
                setNegativeButton(res.getString(R.string.dialog_no_button),
                                  DialogActions.dismiss).show();
            return;
        }
        // The system picker path returns at once. pendingSongName is reset only for the built-in
        // browser.
        if (useSystemPicker) {
            openSystemPicker(121, 17);
            return;
        }
        pendingSongName = null;
        new FileBrowserDialog(activity, 0).
            setOpenMode(17).
            allowFolders(true).
            setOnConfirm(new FileBrowserDialog.FileCallback() {
                @Override
                public void onFileChosen(final String fileName) {
                    SoundSetController.this.loadSong(fileName);
                }
            }).show();
    }

    public void showConfirmDialog(final String a, final int bank, final int index) {
        final Resources res = getResources();

        String title = res.getString(R.string.dialog_overwriteQuestion);
        final String message;
        // Bank 1 names a drum and bank 2 a synth. Any other bank only closes the control dialog.
        switch (bank) {
            case 1: {
                message  = ViewUtil.drumName(index);
                title    = message + ": " + title;
                break;
            }
            case 2: {
                // A synth overwrite needs a selected set. Without one, nothing is asked.
                if (settings.selectedSet == -1) {
                    dismissControlDialog();
                    return;
                }
                final String program = ViewUtil.synthName(index);
                title   = program + ": " + title;
                // The set number is shown 1-based. For example, selectedSet 0 is shown as 1.
                message = program + " / " + res.
                        getString(R.string.dialog_overwriteQuestion_message_program,
                            Integer.valueOf(settings.selectedSet + 1)) +
                            " / " + Digits.format(settings.patternIndex);
                break;
            }
            default: {
                dismissControlDialog();
                return;
            }
        }

        new DialogBuilder(activity).
            setTitle(title).
            setMessage(res.
                    getString(R.string.dialog_overwriteQuestion_message, message)).
            setPositiveButton(res.getString(R.string.dialog_yes_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        selectSavedSample(a, bank, index);
                    }
                }).
            setNegativeButton(res.getString(R.string.dialog_no_button),
                              DialogActions.dismiss).show();
        // The control dialog is closed while the overwrite question stays open.
        dismissControlDialog();
    }

    /**
     * Handles a tap on a pattern slot. The outcome depends on whether an operation is busy, a copy
     * or move is pending, or the track is live or running. Slots outside 0 to slotCount-1 are
     * ignored silently.
     */
    public final void toggleTrackSlot(final Track track, final int slot, final boolean immediate,
                    final boolean showToast, final View view) {
        if (slot >= 0 && slot < Settings.slotCount) {
            final Resources res = getResources();
            int result;
            // While an operation is pending, the tap only shows a busy toast.
            if (settings.pendingOperation >= 0) {
                // Any previous toast is cancelled first so that repeated taps do not queue toasts.
                // Toast errors are swallowed.
                final Toast current = toast;
                if (current != null) {
                    try {
                        current.cancel();
                    } catch (Exception e) {
                    }
                    toast = null;
                }
                try {
                    (toast = Toast.makeText(activity, res.getString(R.string.toast_busy), 0)).show();
                } catch (Exception e) {
                }
                result = 0;
            } else if (settings.isCopyTarget(track.index)) {
                final String target = BaseScreen.describePosition(track.type, track.index, slot, res);
                final boolean move = settings.moveMode;
                final int sourceSlot = settings.sourceSlot;
                final int sourceType = settings.sourceType;
                final int sourceIndex = settings.sourceIndex;
                final String source = BaseScreen.describePosition(sourceType, sourceIndex, sourceSlot, res);
                // A move completes at once. The source track is refreshed because its slot has
                // been emptied.
                if (move) {
                    settings.moveSlot(track.type, track.index, slot);
                    settings.refreshTrack(sourceType, sourceIndex);
                    Toast.makeText(activity, res.getString(R.string.toast_slotMoved, source, target), 0).show();
                    track.setSlot(slot, false, true);
                } else if (settings.hasContent(track.index)) {
                    // Overwriting existing content needs confirmation. Answering no cancels the
                    // pending copy.
                    new DialogBuilder(activity).
                        setTitle(res.getString(R.string.dialog_overwriteSlot_title)).
                        setMessage(res.getString(R.string.dialog_overwriteSlot_message)).
                        setPositiveButton(res.getString(R.string.dialog_yes_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    settings.copySlot(track.type, track.index, slot);
                                    Toast.makeText(activity,
                                        res.getString(R.string.toast_slotCopied, source, target), 0).show();
                                    track.setSlot(slot, false, true);
                                    settings.refreshTrack(track.type, track.index);
                                }
                            }).
                        setNegativeButton(res.getString(R.string.dialog_no_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    settings.cancelCopy();
                                }
                            }).show();
                } else {
                    settings.copySlot(track.type, track.index, slot);
                    Toast.makeText(activity, res.getString(R.string.toast_slotCopied, source, target), 0).show();
                    track.setSlot(slot, false, true);
                }
                result = 0;
            } else if (!settings.isCopySource(track.index)) {
                // A normal tap ends any pending copy mode that it does not complete.
                if (settings.isCopyPending()) {
                    Toast.makeText(activity, res.getString(R.string.toast_copyCancelled), 0).show();
                    settings.cancelCopyMode();
                }
                // Tapping the current slot toggles playback. Tapping another slot selects it.
                if (slot == track.currentSlot) {
                    // In live mode the tap stops the track, unless a stop is already running or
                    // queued, in which case it resumes.
                    if (settings.live) {
                        if (!track.stopping && !track.stopQueued) {
                            track.stop(false);
                            result = 2;
                        } else {
                            track.resume(false);
                            result = 3;
                        }
                    } else if (!settings.isRunning()) {
                        result = 0;
                    } else if (!track.isStopped()) {
                        // A track that is not stopped but idle is started. With syncStart it
                        // restarts in sync.
                        if (track.isIdle()) {
                            if (settings.syncStart) {
                                track.restartSynced(true);
                            } else {
                                track.start(false);
                            }
                            result = 4;
                        } else {
                            result = 0;
                        }
                    } else {
                        track.resume(false);
                        result = 3;
                    }
                } else {
                    track.selectSlot(slot, true, immediate, true);
                    // A newly selected slot is started immediately only when the sequencer is
                    // running and the track is idle.
                    if (settings.isRunning() && track.isIdle()) {
                        if (settings.syncStart) {
                            track.restartSynced(true);
                        } else {
                            track.start(false);
                        }
                        result = 5;
                    } else {
                        result = 1;
                    }
                }
            } else {
                // Tapping the copy source again cancels the copy after telling the user.
                new DialogBuilder(activity).
                    setTitle(res.getString(R.string.dialog_sameSource_title)).
                    setMessage(res.getString(R.string.dialog_sameSource_message)).
                    setPositiveButton(res.getString(R.string.dialog_yes_button),
                        DismissListeners.ok).show();
                settings.cancelCopy();
                result = 0;
            }

            // Result codes map to toasts. 1 is selected, 2 stopped, 3 resumed, 4 started and 5
            // selected and started. 0 shows nothing.
            if (showToast) {
                final String slotName = ViewUtil.slotName(slot);
                switch (result) {
                    case 1: {
                        Toast.makeText(activity, res.getString(R.string.toast_slotSelected, slotName,
                            SequencerEngine.trackName(track.type, track.index, res)), 0).show();
                        break;
                    }
                    case 2: {
                        Toast.makeText(activity, res.getString(R.string.toast_slotStopped, slotName,
                            SequencerEngine.trackName(track.type, track.index, res)), 0).show();
                        break;
                    }
                    case 3: {
                        Toast.makeText(activity, res.getString(R.string.toast_slotResumed, slotName,
                            SequencerEngine.trackName(track.type, track.index, res)), 0).show();
                        break;
                    }
                    case 4: {
                        Toast.makeText(activity, res.getString(R.string.toast_slotStarted, slotName,
                            SequencerEngine.trackName(track.type, track.index, res)), 0).show();
                        break;
                    }
                    case 5: {
                        Toast.makeText(activity, res.getString(R.string.toast_slotSelectedStarted, slotName,
                            SequencerEngine.trackName(track.type, track.index, res)), 0).show();
                        break;
                    }
                }
                // Close the slot dialog shortly after the tap
                final Dialog dialog = slotDialog;
                // The slot dialog is closed only when toasts are requested and a view is available
                // to post on. The dialog referenced is the one open at the time of the tap.
                if (dialog != null && view != null) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 200L);
                }
            }
        }
    }

    public ProjectFile resolveSongTemplateFile(final String path, final EditCallback listener) {
        final ProjectFile file = PresetStrings.readSongTemplate(path, listener);

        if (!path.startsWith(PresetStrings.folder(20))) {
            file.path = null;
        }

        if (file.path == null) {
            file.path = PresetStrings.path(
                PresetStrings.folder(20),
                file.name + PresetStrings.extension(20));
        }

        if (path.startsWith(StoragePaths.privateDir(
                                activity.getPackageName()).
                                getAbsolutePath())) {
            file.name = null;
            file.path = null;
        }

        return file;
    }

    public abstract void handleImport(ImportJob.Request request, ImportTarget target);

    public void loadDefaultSample(final int slot, final int index) {
        loadSampleFromFile(slot, index, 4, false);
    }

    public boolean handleGridTap(final int row, final int column,
        final int slotIndex, final int page,
        final boolean longClick, final View view) {
        // 16 slots per page. For example, page 1, index 4 gives slot 20. Slots at or above
        // slotCount are rejected with false.
        final int slot = page * 16 + slotIndex;
        if (slot >= Settings.slotCount) {
            return false;
        }
        // In edit mode the tap edits the cell; otherwise it runs the slot's action.
        if (settings.isEditMode()) {
            onGridCellClick(row, column, slotIndex, page, longClick, view);
            return true;
        }
        dispatchAction(row, column, slot);
        return true;
    }

    public TrackSet resolveSequenceFile(final String path, final EditCallback listener) {
        final TrackSet set = PresetStrings.readSequence(path, listener);

        if (!path.startsWith(PresetStrings.folder(2))) {
            set.secondLabel = null;
        }

        if (set.secondLabel == null) {
            set.secondLabel = PresetStrings.path(PresetStrings.folder(2),
                                   set.secondTitle + PresetStrings.extension(2));
        }

        if (path.startsWith(StoragePaths.privateDir(activity.getPackageName()).
                                getAbsolutePath())) {
            set.secondTitle = null;
            set.secondLabel = null;
        }

        return set;
    }

    public abstract void handleSlotAction(int track, int kind, int slot, boolean flag);

    public void loadSecondarySample(final int slot, final int index) {
        loadSampleFromFile(slot, index, 22, false);
    }

    public void onGridClick(final int cellIndex, final int blockIndex,
                    final boolean up, final View view) {
        onSlotSelected(cellIndex + blockIndex * 16, TapMode.current, up, view);
    }

    public abstract void setEditing(boolean editing);

    /**
     * Loads a sample into one oscillator of a synth for the current pattern. With result true, it
     * hands over to the document picker (request 123) and passes the slot and oscillator in the
     * bundle.
     */
    public void loadSampleFromFile(final int slot, final int osc, final int mode, final boolean result) {
        final Resources res = getResources();

        final ChannelParams sp = ((ChannelDevice) settings.synthTracks[slot].device).params;

        // The synth is muted while samples are browsed. This method never restores the flag.
        final boolean wasActive = sp.active;
        if (wasActive) {
            sp.active = false;
            settings.updateSynth(slot);
        }

        final int pattern = settings.patternIndex;
        // Records whether the current pattern was the oscillator's active one when browsing began.
        // Cancel uses it to reselect that pattern.
        final boolean key = (pattern == sp.oscillators[osc].activeIndex);
        final SamplePreviewer previewer = ((DrumKitInstrument)
                            sp.instrument).previewer;

        if (result) {
            final Bundle bundle = new Bundle();
            bundle.putInt("synthSeqIndex", slot);
            bundle.putInt("oscId", osc);
            openDocumentPicker(123, mode, bundle);
        } else {
            final FileBrowserDialog dialog = new FileBrowserDialog(
                activity, 1).
                setOpenMode(mode).
                setTitlePrefix(ViewUtil.synthName(slot) + ": ").
                allowFolders(mode == 5).
                setOnSelect(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(final String fileName) {
                        // Mode 22 decodes the file and every other mode loads it. Both run on the
                        // calling thread, before the background task.
                        final SampleFile smpl = (mode == 22) ?
                            SampleDecoder.decode(fileName) :
                            SampleLoader.load(fileName);

                        // Progress is shown only for mode 5 with non-native data. The busy
                        // indicator is still dismissed after every load.
                        final boolean show = (mode == 5) && !SampleDecoder.isNative(smpl.data);
                        if (show) {
                            busyIndicator.show(100);
                        }

                        final EditCallback flp =
                            new EditCallback() {
                                @Override
                                public void onBegin() {
                                    busyIndicator.setPhase(1);
                                }

                                @Override
                                public void onProgress(final int value) {
                                    busyIndicator.setProgress(value);
                                }
                            };

                        // The sample is attached on a background task so that the browser stays
                        // responsive.
                        BackgroundTasks.post(3,
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        final SampleBank bank = sp.oscillators[osc];
                                        final boolean active = (pattern == bank.activeIndex);

                                        // For the active pattern a fresh sample object is created
                                        // and activated. Otherwise the pattern's existing entry is
                                        // reloaded in place.
                                        final Modifier mf = active ? sp.newSampleFor(osc) :
                                            ((Modifier[]) bank.samples)[pattern];
                                        mf.load(smpl, show ? flp : null);
                                        if (active) {
                                            mf.activate();
                                        }

                                        if (FileBrowserDialog.autoPreview) {
                                            previewer.play(mf.sample.audio);
                                        }
                                    } catch (Exception e) {
                                        logError(
                                            "Unable to load Sample '" +
                                                fileName + "'!", e);
                                    } finally {
                                        // In finally, so the indicator closes even when loading
                                        // fails.
                                        busyIndicator.dismiss();
                                    }
                                }
                            });
                    }
                }).
                setOnConfirm(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(final String fileName) {
                        onSampleConfirmed();
                        // Confirm failures are swallowed. The preview still stops and playback
                        // restarts.
                        try {
                            ((Modifier[]) sp.oscillators[osc].samples)[pattern].confirm();
                            settings.updateSampleViews();
                            settings.updateWaveforms();
                        } catch (RuntimeException e) {
                        }

                        previewer.stop();
                        settings.restartPlayback();
                    }
                }).
                setOnCancel(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        try {
                            final SampleBank bank = sp.oscillators[osc];
                            // Only a pattern other than the active one holds a replaceable entry
                            // to revert. It is reselected when it was the active pattern at the
                            // start.
                            if (pattern != bank.activeIndex) {
                                ((Modifier[]) bank.samples)[pattern].revert();
                                if (key) {
                                    sp.oscillators[osc].select(pattern);
                                }
                            }
                        } catch (RuntimeException e) {
                            logError(
                                "Unable to restore the original Sample!", e);
                        }
                        previewer.stop();
                    }
                }).
                setPreviewControls(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final Modifier mf =
                            ((Modifier[]) sp.oscillators[osc].samples)[pattern];
                        previewer.play(mf.sample.audio);
                    }
                }, new FileBrowserDialog.PreviewToggleCallback() {
                    @Override
                    public void onToggled(final boolean state) {
                        settings.setPreviewEnabled(state);
                    }
                });

            if (Capabilities.check()) {
                dialog.addButton(res.
                    getString(R.string.shPatternEvent_consumer),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            openSampleEditor();
                        }
                    });
            }

            dialog.show();
        }
    }
}
