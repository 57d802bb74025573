/*
 * Chains dialogs into background jobs for exporting audio and MIDI, importing and sharing files,
 * and instant recording. Audio exports pass from applySampleSettings (format dialog) to
 * confirmSampleRate (rate warning, then dispatch on type). The next step is a file-browser prompt
 * that stores the chosen name and folder in the SampleData and starts a BackgroundTasks job under
 * the edit lock. Long exports add a poller that copies settings.getTotalLength() into
 * progressTimer while a running flag is true; a ChannelBank callback clears it. Instant recording
 * shares the static recordingOverlay, exportDoneCallback and RecordingHandler. Picker imports
 * return through onActivityResult, gated by handleUri.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Abstract layer over SoundSetController. It reads the inherited activity, container, settings and
 * progressTimer fields and calls inherited helpers such as startExport, showExportOptions,
 * showSaveDialog and canProceed.
 */
public abstract class ExportController extends SoundSetController {

    /**
     * Shared by every instance and filled on the first getExportTypeLabels call. Index 0 is all
     * patterns, 1 selected patterns and 2 selected banks, the same positions showExportDialog
     * tests on its selection spinner. Being static, it keeps the strings resolved from whichever
     * Resources were current at that first call.
     */
    public static String[] cachedExportLabels;
    /**
     * The info view added while an instant recording runs. showRecordingOverlay sets it and
     * removeRecordingOverlay clears it. Because it is static, a controller re-attached by
     * attachToGroup during a recording sees the same field, and onPause, RecordingHandler and
     * exportDoneCallback all reach it through removeRecordingOverlay.
     */
    public static View recordingOverlay;
    /**
     * Raw list of Integer pattern positions checked in the choosePatternsToExport list. Each click
     * rebuilds it from the ListView's checked positions, so unchecked rows drop out. It gets a new
     * list when that dialog opens and is set to null when OK takes it.
     */
    public ArrayList selectedPatterns;
    /**
     * Same role as selectedPatterns for chooseBanksToExport, holding bank positions from 0 up to
     * patternSlots / 16 minus one.
     */
    public ArrayList selectedBanks;
    /**
     * The export dialog from showExportDialog while it is open. A non-null value makes
     * showExportDialog return at once, so only one such dialog exists. Its dismiss listener sets
     * it back to null whether OK, Cancel or back closed it.
     */
    public Dialog activeDialog2 = null;
    /**
     * Loop condition of the progress poller in exportMultiAudio. It is set true after the export
     * job is queued and set false in the job's ChannelBank callback, which ends the poller's loop.
     */
    public boolean patternExportRunning = false;
    /**
     * Loop condition of the progress poller in exportAudio. It is set true before the poller
     * starts and set false in the export job's ChannelBank callback.
     */
    public boolean instExportRunning = false;

    // Watches a running instant recording and ends it when it can't go on.
    public EffectBank exportDoneCallback = new EffectBank() {
        // Each run checks the recording in a fixed order and stops at the first hit. No recording
        // file ends it with reason 99; a cleared recording state ends it quietly and removes the
        // overlay; a length over the maximum ends it with reason 3; too much storage used ends it
        // with reason 2. The null check must come first because the later checks read the sample.
        // Each ending is posted to container so it runs on the UI thread.
        @Override
        public void execute() {
            final PresetFile.SampleData sample = ExportController.this.settings.getRecordingFile();
            if (sample == null) {
                ExportController.this.container.post(new Runnable() {
                    @Override
                    public void run() {
                        ExportController.this.finishInstantRecording(99);
                    }
                });
                return;
            }
            // Recording has already stopped, so no reason dialog is shown; only the session and
            // the overlay are torn down.
            if (!Limits.isRecording()) {
                ExportController.this.container.post(new Runnable() {
                    @Override
                    public void run() {
                        ExportController.this.endInstantRecording();
                        ExportController.this.removeRecordingOverlay();
                    }
                });
                return;
            }
            // The length is divided by the sample rate before exceedsMaxLength sees it; for
            // example a length of 1,323,000 at 44100 gives 30.
            if (PresetFile.exceedsMaxLength(sample.getLength() / sample.sampleRate)) {
                ExportController.this.container.post(new Runnable() {
                    @Override
                    public void run() {
                        ExportController.this.finishInstantRecording(3);
                    }
                });
                return;
            }
            // Any exception from reading free space is caught and dropped, so the storage check is
            // simply skipped for this run and the recording goes on.
            try {
                int freeSpace = sample.freeSpaceAtStart;
                // The second argument is the storage used since the recording began. With 5000
                // free at the start and 3200 free now it is 1800, passed together with the
                // starting 5000.
                if (PresetFile.exceedsFreeSpace(freeSpace, freeSpace - StorageDirs.getFreeSpace(ExportController.this.activity))) {
                    ExportController.this.container.post(new Runnable() {
                        @Override
                        public void run() {
                            ExportController.this.finishInstantRecording(2);
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Loop condition of the progress poller in exportMultiMidi. It is set true after the MIDI job
     * is queued and false in that job's ChannelBank callback.
     */
    public boolean bankExportRunning = false;

    /**
     * Passes both arguments straight to SoundSetController; nothing is set up here beyond the
     * field initialisers.
     */
    public ExportController(GprdBaseActivity paramActivity, ProgressTimer paramEngine) {
        super(paramActivity, paramEngine);
    }

    /**
     * Used by refreshState's link callback to get Resources from the controller that the anonymous
     * Callback belongs to.
     */
    public static Resources resourcesForHelpLink(ExportController controller) {
        return controller.getResources();
    }

    /**
     * Starts the help intent on the controller's activity. An ActivityNotFoundException propagates
     * to refreshState's callback, which catches it.
     */
    public static void startHelpLinkIntent(ExportController controller, Intent intent) {
        controller.activity.startActivity(intent);
    }

    /**
     * Used by openNoteDialog's link callback; returns the same Resources as resourcesForHelpLink.
     */
    public static Resources resourcesForSupportLink(ExportController controller) {
        return controller.getResources();
    }

    /**
     * Starts the support intent on the controller's activity; openNoteDialog catches
     * ActivityNotFoundException around this call.
     */
    public static void startSupportLinkIntent(ExportController controller, Intent intent) {
        controller.activity.startActivity(intent);
    }

    /**
     * Opens a set file for loading. paramBoolean1 asks for an unsaved-changes check: when settings
     * are modified, a warning appears and its OK calls back with false, so the warning is not
     * shown twice. paramBoolean2 chooses the system picker via openFolder with 102, a request code
     * onActivityResult resolves to openUriIntoSlot. Otherwise the in-app browser for folder type 1
     * calls loadPatternSet with the chosen path.
     */
    public void promptExportFile(boolean paramBoolean1, final boolean paramBoolean2) {
        final Resources resources = getResources();
        if (paramBoolean1 && settings.isModified()) {
            new DialogBuilder(this.activity)
                    .setTitle(resources.getString(Strings.confirmLoadTitle, resources.getString(Strings.setLabel), "")
                            + "?\n" + resources.getString(Strings.unsavedWarning), ButtonImages.getIcon(Icons.WARNING))
                    .setMessage(resources.getString(Strings.loadReplaceMessage, PresetStrings.typeName(1), PresetStrings.typeName(19)))
                    .setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            ExportController.this.promptExportFile(false, paramBoolean2);
                        }
                    }).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.DISMISS)
                    .show();
            return;
        }
        if (paramBoolean2) {
            openFolder(102, 1);
            return;
        }
        new FileBrowserDialog(this.activity, 0)
                .setFolderType(1)
                .setAllowExternal(PresetStrings.allowExternal)
                .setExtraInfo(resources.getString(Strings.loadHint))
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String path) {
                        ExportController.this.loadPatternSet(path);
                    }
                }).show();
    }

    /**
     * Same flow as promptExportFile for a project file. There is a warning when modified and
     * paramBoolean1 is set. The picker path uses openFolder with 105, which onActivityResult sends
     * to openUriIntoTrack; otherwise the in-app browser for folder type 19 calls loadProject.
     */
    public void promptImportFile(boolean paramBoolean1, final boolean paramBoolean2) {
        final Resources resources = getResources();
        if (paramBoolean1 && settings.isModified()) {
            new DialogBuilder(this.activity)
                    .setTitle(resources.getString(Strings.confirmLoadTitle, resources.getString(Strings.kitLabel), "")
                            + "?\n" + resources.getString(Strings.unsavedWarning), ButtonImages.getIcon(Icons.WARNING))
                    .setMessage(resources.getString(Strings.loadKitMessage, PresetStrings.typeName(19)))
                    .setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            ExportController.this.promptImportFile(false, paramBoolean2);
                        }
                    }).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.DISMISS)
                    .show();
            return;
        }
        if (paramBoolean2) {
            openFolder(105, 19);
            return;
        }
        new FileBrowserDialog(this.activity, 0)
                .setFolderType(19)
                .setAllowExternal(PresetStrings.allowExternal)
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String path) {
                        ExportController.this.loadProject(path);
                    }
                }).show();
    }

    @Override
    public void setParamEnabled(final int paramIndex, final boolean paramBoolean) {
        if (!paramBoolean && StorageChoice.shouldOffer(this.activity, 0)) {
            String msg = paramIndex != -1 ? ViewUtil.patternLabel(paramIndex) + ": " : null;
            StorageChoice.offerForTarget(this.activity, 2, msg, 0, new Callback() {
                @Override
                public void onComplete() {
                    ExportController.this.showPatternPicker(2, paramIndex, paramBoolean);
                }
            });
            return;
        }
        showPatternPicker(2, paramIndex, paramBoolean);
    }

    @Override
    public void refreshPresets() {
        // Type 5 is the instant-recording path: applySampleSettings treats it as instant and sets
        // export mode 5, and confirmSampleRate then sends it to promptInstantExport.
        applySampleSettings(null, 5, false, null, null, null, -1, false, 1, false);
    }

    /**
     * Exports the selection given by tracks and groups. The suggested file is songName +
     * patternSuffix(common active index, clamped tempo) + the folder-9 extension, inside the
     * folder-9 path; a null song name leaves only suffix and extension. The chosen path's base
     * name and parent become the SampleData's name and folder before startExport runs with false,
     * 2 and 1 as fixed arguments.
     */
    public void exportSelectionToFile(final PresetFile.SampleData paramSampleData, final int[] tracks, final int[] groups, final int target, final boolean paramBoolean) {
        final Resources resources = getResources();
        String parentFolder = PresetStrings.folderPath(9);
        File parent = new File(parentFolder);
        if (!parent.exists()) {
            // File.mkdir creates only this last directory level; exportSongToFolder uses mkdirs
            // for whole paths.
            parent.mkdir();
        }
        String presetExt = PresetStrings.extension(9);
        String folderName = settings.songName;
        if (folderName == null) {
            folderName = "";
        }
        String patternInfo = AbstractSequencer.patternSuffix(settings.getCommonActiveIndexFor(tracks, groups), settings.getClampedTempo());
        String presetPath = folderName + patternInfo + presetExt;
        String fullPath = PresetStrings.join(parentFolder, presetPath);
        new FileBrowserDialog(this.activity, 2)
                .setFolderTypeWithPath(9, fullPath)
                .setTitlePrefix(resources.getString(Strings.exportSelectionPrefix) + ": ")
                .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck() {
                    @Override
                    public boolean check(String path) {
                        // The overwrite test splits the typed path into folder and base name and
                        // asks fileExists about files this export would write. Its first argument
                        // is false here, where exportPatternOrBankToFile passes true.
                        String folder = PresetStrings.parentOf(path);
                        String title = PresetStrings.baseName(path);
                        return ExportController.this.fileExists(false, true, title, folder, 9, tracks, groups);
                    }
                })
                .setOverwriteMessageProvider(new FileBrowserDialog.OverwriteMessageProvider() {
                    @Override
                    public String getMessage(String path) {
                        return resources.getString(Strings.overwriteFilesMessage, AppFlags2.describeTarget(path, 9, false, true, tracks, groups)) +
                                "\n\n" +
                                resources.getString(Strings.exportNote,
                                        resources.getString(Strings.exportNotePatterns));
                    }
                })
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String path) {
                        // Popups close before the SampleData is filled and the export starts.
                        ExportController.this.dismissPopups();
                        paramSampleData.name = PresetStrings.baseName(path);
                        paramSampleData.folder = PresetStrings.parentOf(path);

                        ExportController.this.startExport(paramSampleData, false, tracks, groups,
                                target, paramBoolean, 2, 1);
                    }
                })
                .setNote(resources.getString(Strings.exportSelectionHint))
                .show();
    }

    @Override
    public void setEnabledState(final int paramIndex, final boolean paramBoolean) {
        if (!paramBoolean && StorageChoice.shouldOffer(this.activity, 0)) {
            StorageChoice.offerForTarget(this.activity, 3, ViewUtil.bankLabel(paramIndex) + ": ", 0, new Callback() {
                @Override
                public void onComplete() {
                    ExportController.this.showValueDialog(paramIndex, 3, paramBoolean);
                }
            });
            return;
        }
        showValueDialog(paramIndex, 3, paramBoolean);
    }

    @Override
    public void openNoteDialog() {
        DialogActions.confirmOpenLink(activity, new Callback() {
            @Override
            public void onComplete() {
                Resources resources = resourcesForSupportLink(ExportController.this);
                try {
                    String question = resources.getString(Strings.appId);
                    String cmd = resources.getString(Strings.supportUrl, question);
                    Intent intent = Intents.create("android.intent.action.VIEW", Uri.parse(cmd));
                    startSupportLinkIntent(ExportController.this, intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    /**
     * Exports one instrument track's sound. The default file name is the name in the track's
     * active pattern info; the cast requires that pattern to be a DeviceSlot, and any other type
     * throws ClassCastException. After a path is picked, popups close, name and folder go into the
     * SampleData, and exportInstantFile runs with the same track and flag.
     */
    public void promptExportBank(final PresetFile.SampleData paramSampleData, final int track, final boolean paramBoolean) {
        final Resources resources = getResources();
        SetInfo soundSlot = ((DeviceSlot) settings.instrumentTracks[track].activePattern).params.info;
        String presetLocation = PresetStrings.folderPath(10);
        File presetFolder = new File(presetLocation);
        if (!presetFolder.exists()) {
            presetFolder.mkdir();
        }
        String presetExtension = PresetStrings.extension(10);
        String presetLocationFull = PresetStrings.join(presetLocation, soundSlot.name + presetExtension);
        new FileBrowserDialog(this.activity, 2)
                .setFolderTypeWithPath(10, presetLocationFull)
                .setTitlePrefix(NoteNameFormatter.instrumentName(track) + ": ")
                .setOverwriteMessageProvider(new FileBrowserDialog.OverwriteMessageProvider() {
                    @Override
                    public String getMessage(String path) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(resources.getString(Strings.overwriteFileMessage, PresetStrings.baseName(path), PresetStrings.typeName(10)));
                        sb.append("\n\n");
                        sb.append(resources.getString(Strings.exportNote, resources.getString(Strings.exportNoteSound)));
                        return sb.toString();
                    }
                })
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String path) {
                        ExportController.this.dismissPopups();
                        paramSampleData.name = PresetStrings.baseName(path);
                        paramSampleData.folder = PresetStrings.parentOf(path);
                        ExportController.this.exportInstantFile(paramSampleData, track, paramBoolean);
                    }
                })
                .show();
    }

    /**
     * Exports one track or one audio bank; a group other than -1 wins. Group 1 with any track uses
     * audioTracks[1] and a bank label, while group -1 and track 2 use instrumentTracks[2] and that
     * instrument's name. The default name takes that sequencer's own active index. On a pick,
     * startExport runs with true, 1 and 1 rather than the false, 2 and 1 of exportSelectionToFile.
     */
    public void exportPatternOrBankToFile(final PresetFile.SampleData paramSampleData, int track, int group, final int target, final boolean paramBoolean) {
        final Resources resources = getResources();

        Sequencer sequencer = (group != -1) ? settings.audioTracks[group] : settings.instrumentTracks[track];
        String parentFolder = PresetStrings.folderPath(9);
        File parent = new File(parentFolder);
        if (!parent.exists()) {
            parent.mkdir();
        }
        String presetExt = PresetStrings.extension(9);
        String folderName = settings.songName;
        if (folderName == null) {
            folderName = "";
        }
        String patternInfo = AbstractSequencer.patternSuffix(sequencer.activeIndex, settings.getClampedTempo());
        String presetPath = folderName + patternInfo + presetExt;
        String fullPath = PresetStrings.join(parentFolder, presetPath);

        // -1 becomes an empty array, so fileExists and startExport always get arrays: track 2 and
        // group -1 give tracks {2} and groups {}.
        final int[] tracks = (track == -1) ? new int[0] : new int[]{track};
        final int[] groups = (group == -1) ? new int[0] : new int[]{group};
        FileBrowserDialog fbDialog = new FileBrowserDialog(this.activity, 2)
                .setFolderTypeWithPath(9, fullPath);
        String setupLabel = (group != -1) ? ViewUtil.bankLabel(group) : NoteNameFormatter.instrumentName(track);
        setupLabel = setupLabel + ": ";
        fbDialog.setTitlePrefix(setupLabel)
                .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck() {
                    @Override
                    public boolean check(String path) {
                        String folder = PresetStrings.parentOf(path);
                        String title = PresetStrings.baseName(path);
                        return ExportController.this.fileExists(true, true, title, folder, 9, tracks, groups);
                    }
                })
                .setOverwriteMessageProvider(new FileBrowserDialog.OverwriteMessageProvider() {
                    @Override
                    public String getMessage(String path) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(resources.getString(Strings.overwriteFileMessage, PresetStrings.baseName(path), PresetStrings.typeName(9)));
                        sb.append("\n\n");
                        sb.append(resources.getString(Strings.exportNote, resources.getString(Strings.exportNotePatterns)));
                        return sb.toString();
                    }
                })
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String path) {
                        ExportController.this.dismissPopups();
                        paramSampleData.name = PresetStrings.baseName(path);
                        paramSampleData.folder = PresetStrings.parentOf(path);

                        ExportController.this.startExport(paramSampleData, true, tracks, groups, target, paramBoolean, 1, 1);
                    }
                })
                .setNote(resources.getString(Strings.exportSetupHint)).show();
    }

    /**
     * Picks the target for an instant recording in folder type 8, external storage allowed, with
     * songName plus the folder-8 extension as default. After a path is picked, the
     * showStartInstExpConfirm preference (default true) decides whether a confirmation comes
     * first. Name and folder are written into the SampleData only when recording actually starts,
     * so cancelling that confirmation leaves it unchanged.
     */
    public void promptInstantExport(final PresetFile.SampleData paramSampleData) {
        final Resources resources = getResources();
        String presetLocation = PresetStrings.folderPath(8);
        String presetExtension = PresetStrings.extension(8);
        String folderName = settings.songName;
        String presetLocationFull = PresetStrings.join(presetLocation, (folderName == null ? "" : folderName) + presetExtension);
        new FileBrowserDialog(this.activity, 2)
                .setFolderTypeWithPath(8, presetLocationFull)
                .setAllowExternal(true)
                .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck() {
                    @Override
                    public boolean check(String path) {
                        String folder = PresetStrings.parentOf(path);
                        String title = PresetStrings.baseName(path);
                        return ExportController.this.fileExists(false, false, title, folder, 8, null, null);
                    }
                })
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(final String path) {
                        ExportController.this.dismissPopups();
                        if (PreferenceStore.get(ExportController.this.activity).getBoolean("showStartInstExpConfirm", true)) {
                            String title = resources.getString(Strings.instantExportTitle, resources.getString(Strings.instantExportLabel));
                            // The 15 here is the same value finishInstantRecording passes to the
                            // maximum-length reason text.
                            String info = resources.getString(Strings.instantExportInfo, resources.getString(Strings.instantExportLabel), 15);
                            DialogActions.showConfirm(ExportController.this.activity, title, info, "showStartInstExpConfirm", new Callback() {
                                @Override
                                public void onComplete() {
                                    paramSampleData.name = PresetStrings.baseName(path);
                                    paramSampleData.folder = PresetStrings.parentOf(path);
                                    ExportController.this.exportInstantRecording(paramSampleData);
                                }
                            }, false);
                            return;
                        }
                        paramSampleData.name = PresetStrings.baseName(path);
                        paramSampleData.folder = PresetStrings.parentOf(path);
                        ExportController.this.exportInstantRecording(paramSampleData);
                    }
                })
                .show();
    }

    /**
     * Prompt for a multi-pattern audio export. The overwrite check inspects one file name per
     * pattern, activating each pattern to learn which instruments and audio tracks play there. The
     * note shown depends on split, and a pick hands every argument through to exportMultiAudio.
     */
    public void promptMultiAudioExport(final PresetFile.SampleData paramSampleData, final boolean split, final int[] patterns, final boolean paramBoolean, final int paramInt) {
        final Resources resources = getResources();
        String presetLocation = PresetStrings.folderPath(8);
        String presetExtension = PresetStrings.extension(8);
        String folderName = settings.songName;
        String presetLocationFull = PresetStrings.join(presetLocation, (folderName == null ? "" : folderName) + presetExtension);
        FileBrowserDialog fbDialog = new FileBrowserDialog(this.activity, 2)
                .setFolderTypeWithPath(8, presetLocationFull)
                .setAllowExternal(true)
                .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck() {
                    @Override
                    public boolean check(String path) {
                        int count = patterns.length;
                        String folder = PresetStrings.parentOf(path);
                        String title = PresetStrings.baseName(path);
                        // saveActivePatterns and restoreActivePatterns bracket the loop, on both
                        // the early true exit and the final false, so the user's active patterns
                        // are back in place after the check. Example: patterns {0, 3} with title
                        // Mix test Mix + suffix(0) first and stop there if it exists, otherwise
                        // test Mix + suffix(3).
                        ExportController.this.settings.saveActivePatterns();
                        for (int i = 0; i < count; i++) {
                            int pattern = patterns[i];
                            // Making the pattern active for all tracks changes what
                            // getPlayingInstruments and getPlayingAudio report on the next two
                            // lines.
                            ExportController.this.settings.setTrackFlagsForAll(pattern);
                            int[] tracks = ExportController.this.settings.getPlayingInstruments();
                            int[] groups = ExportController.this.settings.getPlayingAudio();
                            String name = title + AbstractSequencer.patternSuffix(pattern, ExportController.this.settings.getClampedTempo());
                            if (ExportController.this.fileExists(split, false, name, folder, 8, tracks, groups)) {
                                ExportController.this.settings.restoreActivePatterns();
                                return true;
                            }
                        }
                        ExportController.this.settings.restoreActivePatterns();
                        return false;
                    }
                })
                .setOverwriteMessageProvider(new FileBrowserDialog.OverwriteMessageProvider() {
                    @Override
                    public String getMessage(String path) {
                        return resources.getString(Strings.overwriteFilesMessage, AppFlags2.describePatterns(path, 8, split, patterns));
                    }
                })
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String path) {
                        ExportController.this.dismissPopups();
                        paramSampleData.name = PresetStrings.baseName(path);
                        paramSampleData.folder = PresetStrings.parentOf(path);
                        ExportController.this.exportMultiAudio(paramSampleData, split, patterns, paramBoolean, paramInt);
                    }
                });
        if (split) {
            fbDialog.setNote(resources.getString(Strings.multiExportNoteSplit));
        } else {
            fbDialog.setNote(resources.getString(Strings.multiExportNote));
        }
        fbDialog.show();
    }

    /**
     * Prompt for a single audio export of the given tracks and groups. The overwrite test and
     * message follow split, and the hint note appears only for split exports. A pick fills the
     * SampleData and calls exportAudio.
     */
    public void promptAudioExport(final PresetFile.SampleData paramSampleData, final boolean split, final int[] tracks, final int[] groups) {
        final Resources resources = getResources();
        String presetLocation = PresetStrings.folderPath(8);
        String presetExtension = PresetStrings.extension(8);
        String folderName = settings.songName;
        String presetLocationFull = PresetStrings.join(presetLocation, (folderName == null ? "" : folderName) + presetExtension);
        FileBrowserDialog fbDialog = new FileBrowserDialog(this.activity, 2)
                .setFolderTypeWithPath(8, presetLocationFull)
                .setAllowExternal(true)
                .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck() {
                    @Override
                    public boolean check(String path) {
                        String folder = PresetStrings.parentOf(path);
                        String title = PresetStrings.baseName(path);
                        return ExportController.this.fileExists(split, false, title, folder, 8, tracks, groups);
                    }
                })
                .setOverwriteMessageProvider(new FileBrowserDialog.OverwriteMessageProvider() {
                    @Override
                    public String getMessage(String path) {
                        return resources.getString(Strings.overwriteFilesMessage, AppFlags2.describeTarget(path, 8, split, false, tracks, groups));
                    }
                })
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String path) {
                        ExportController.this.dismissPopups();
                        paramSampleData.name = PresetStrings.baseName(path);
                        paramSampleData.folder = PresetStrings.parentOf(path);
                        ExportController.this.exportAudio(paramSampleData, split, tracks, groups);
                    }
                });
        if (split) {
            fbDialog.setNote(resources.getString(Strings.exportSetupHint));
        }
        fbDialog.show();
    }

    @Override
    public void finishInstantRecording(final int reason) {
        final PresetFile.SampleData sample = settings.getRecordingFile();
        if (sample == null) {
            settings.saveInstantRecording();
            logError("ERROR: Unable to save instant recording!", new RuntimeException());
            endInstantRecording();
            removeRecordingOverlay();
            return;
        }
        progressTimer.begin(100);
        final Resources resources = getResources();
        // RecordingHandler message 0 removes the overlay. It is sent from the catch and again from
        // the ChannelBank callback, since the finally block still runs after the catch returns.
        final Handler uiHandler = new RecordingHandler(this);
        BackgroundTasks.execute(7, new Runnable() {
            @Override
            public void run() {
                try {
                    // Saving feeds progressTimer: onEdit switches it to stage 1 and onProgress
                    // passes each progress value through.
                    EditCallback listener = new EditCallback() {
                        @Override
                        public void onEdit() {
                            ExportController.this.progressTimer.setStage(1);
                        }

                        @Override
                        public void onProgress(int progress) {
                            ExportController.this.progressTimer.setProgress(progress);
                        }
                    };
                    // The recording session ends before saveLiveRecording writes the file.
                    ExportController.this.endInstantRecording();
                    ExportController.this.settings.saveLiveRecording(listener);
                    if (reason == 0) {
                        ExportController.this.notifyExportDone();
                    }
                } catch (Exception e) {
                    String msg = sample != null
                            ? "Unable to save final instant export " + AppFlags2.describeTarget(sample.name, 8, false, false, null, null) + "'!"
                            : "Unable to save final instant export : Filename unknown";
                    ExportController.this.logError(msg, e);
                    ExportController.this.endInstantRecording();
                    uiHandler.sendEmptyMessage(0);
                    return;
                } finally {
                    // Runs after success and failure alike. The timer finishes, the reason dialog
                    // appears if reason asks for one, and the overlay message is sent last.
                    new ChannelBank(500, 1, new EffectBank() {
                        @Override
                        public void execute() {
                            ExportController.this.progressTimer.finish();
                            // Reason 0 and any unlisted value skip the dialog.
                            if (reason == 1 || reason == 2 || reason == 3 || reason == 99) {
                                String reasonText;
                                if (reason == 1) {
                                    reasonText = resources.getString(Strings.reasonStopped);
                                } else if (reason == 2) {
                                    reasonText = resources.getString(Strings.reasonLowStorage);
                                } else if (reason == 3) {
                                    reasonText = resources.getString(Strings.reasonMaxLength, Integer.valueOf(15));
                                } else {
                                    reasonText = resources.getString(Strings.reasonNoData);
                                }
                                String title = resources.getString(Strings.recordingStoppedTitle, resources.getString(Strings.instantExportLabel));
                                ExportController.this.showMessage(title, resources.getString(Strings.recordingStoppedMessage, reasonText), true);
                            }
                            uiHandler.sendEmptyMessage(0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Offers a multi-choice list of banks, each 16 patterns wide. bankCount uses integer division,
     * so 70 slots give 4 banks and the last 6 slots are not offered. OK turns each chosen bank b
     * into patterns b*16 to b*16+15 and keeps those isPatternUsed reports as used, then passes
     * them to exportSelectedPatterns. An empty choice shows a toast instead.
     */
    public void chooseBanksToExport(final int exportType, final boolean separate, final int channel) {
        selectedBanks = new ArrayList<>();
        final Resources resources = getResources();
        int bankCount = Limits.patternSlots / 16;
        final String[] labels = new String[bankCount];
        for (int i = 0; i < bankCount; i++) {
            labels[i] = ViewUtil.bankLabel(i);
        }
        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        listView.setAdapter(new CheckListAdapter(activity, Layouts.checkListItem, Ids.checkItemText, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilt from the full checked-position map on each click rather than toggled, so
                // the list matches the rows that are checked right now.
                selectedBanks.clear();
                SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
                for (int i = 0; i < labels.length; i++) {
                    if (checkedItemPositions.get(i)) {
                        selectedBanks.add(Integer.valueOf(i));
                    }
                }
            }
        });
        new DialogBuilder(activity).setTitle(resources.getString(Strings.selectBanksTitle)).setView(listView)
                .setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList list = selectedBanks;
                        // The field is cleared once its list is taken; the next call to this
                        // method assigns a fresh one.
                        selectedBanks = null;
                        if (list.isEmpty()) {
                            Toast.makeText(activity, resources.getString(Strings.noBankSelected), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Capacity leaves room for all 16 patterns of each chosen bank; only used
                        // ones are added.
                        IntList patterns = new IntList(list.size() * 16);
                        for (int i = 0; i < list.size(); i++) {
                            int bank = (Integer) list.get(i);
                            // Active patterns are saved and restored per bank because
                            // setTrackFlagsForAll changes them while each of the 16 positions is
                            // tested; bank 2 tests patterns 32 to 47.
                            settings.saveActivePatterns();
                            for (int j = 0; j < 16; j++) {
                                int pattern = bank * 16 + j;
                                settings.setTrackFlagsForAll(pattern);
                                if (settings.isPatternUsed()) {
                                    patterns.add(pattern);
                                }
                            }
                            settings.restoreActivePatterns();
                        }
                        exportSelectedPatterns(exportType, patterns.toArray(), separate, channel);
                    }
                }).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.DISMISS).show();
    }

    /**
     * Same shape as chooseBanksToExport with one row per pattern slot. The chosen positions are
     * filtered with isPatternUsed inside a single save and restore of the active patterns, so
     * unused patterns are dropped before exportSelectedPatterns.
     */
    public void choosePatternsToExport(final int exportType, final boolean separate, final int channel) {
        selectedPatterns = new ArrayList<>();
        final Resources resources = getResources();
        int patternCount = Limits.patternSlots;
        final String[] labels = new String[patternCount];
        for (int i = 0; i < patternCount; i++) {
            labels[i] = ViewUtil.patternLabel(i);
        }
        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        listView.setAdapter(new CheckListAdapter(activity, Layouts.checkListItem, Ids.checkItemText, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPatterns.clear();
                SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
                for (int i = 0; i < labels.length; i++) {
                    if (checkedItemPositions.get(i)) {
                        selectedPatterns.add(Integer.valueOf(i));
                    }
                }
            }
        });
        new DialogBuilder(activity).setTitle(resources.getString(Strings.selectPatternsTitle)).setView(listView)
                .setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList list = selectedPatterns;
                        selectedPatterns = null;
                        if (list.isEmpty()) {
                            Toast.makeText(activity, resources.getString(Strings.noPatternSelected), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        settings.saveActivePatterns();
                        IntList patterns = new IntList(list.size());
                        for (int i = 0; i < list.size(); i++) {
                            int pattern = (Integer) list.get(i);
                            settings.setTrackFlagsForAll(pattern);
                            if (settings.isPatternUsed()) {
                                patterns.add(pattern);
                            }
                        }
                        settings.restoreActivePatterns();
                        exportSelectedPatterns(exportType, patterns.toArray(), separate, channel);
                    }
                }).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.DISMISS).show();
    }

    /**
     * Shows a single-choice list of instrument names once canProceed passes. The tapped position
     * becomes the target for applySampleSettings type 4, which confirmSampleRate sends to
     * exportSelectionToFile with the same tracks, groups and flag.
     */
    public void chooseBounceTrack(final int[] tracks, final int[] groups, final boolean flag) {
        Resources resources = getResources();
        if (!canProceed()) {
            return;
        }
        int trackCount = Limits.instrumentCount;
        String[] trackLabels = new String[trackCount];
        for (int i = 0; i < trackCount; i++) {
            trackLabels[i] = NoteNameFormatter.instrumentName(i);
        }
        new DialogBuilder(activity).setTitle(resources.getString(Strings.selectBounceTrackTitle))
                .setAdapter(new CheckListAdapter(activity, Layouts.choiceListItem, Ids.choiceItemText, trackLabels), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExportController.this.applySampleSettings(null, 4, false, null, tracks, groups, which, flag, 1, false);
                    }
                }).show();
    }

    /**
     * Picks the instrument track that receives a bank's export. The tapped position is the target
     * of applySampleSettings type 3 with empty tracks and groups {group}, or empty groups for -1.
     * confirmSampleRate then calls exportPatternOrBankToFile with track -1 and that group.
     */
    public void chooseExportChannelFor(final int group, final boolean showConfirm) {
        final Resources res = getResources();
        if (!canProceed()) {
            return;
        }
        int trackCount = Limits.instrumentCount;
        String[] trackLabels = new String[trackCount];
        for (int i = 0; i < trackCount; i++) {
            trackLabels[i] = NoteNameFormatter.instrumentName(i);
        }
        DialogBuilder chooseDialogBuilder = new DialogBuilder(this.activity);
        String chooseDialogTitle = ViewUtil.bankLabel(group) + ": " + res.getString(Strings.selectTargetTrack);
        CheckListAdapter listAdapter = new CheckListAdapter(activity, Layouts.choiceListItem, Ids.choiceItemText, trackLabels);
        chooseDialogBuilder.setTitle(chooseDialogTitle)
                .setAdapter(listAdapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int[] tracks = new int[0];
                                int[] groups;
                                if (group == -1) {
                                    groups = new int[0];
                                } else {
                                    groups = new int[]{group};
                                }
                                applySampleSettings(null, 3, true, null, tracks, groups,
                                        which, showConfirm, 1, false);
                            }
                        }).show();
    }

    /**
     * Starts an instant recording on a BackgroundTasks job. The free space is recorded,
     * settings.startLiveRecording begins writing into the SampleData, and startPlaybackThread is
     * given exportDoneCallback. A failure logs, ends the session and sends message 0. The finally
     * block's ChannelBank callback sends message 1, which shows the overlay, after either outcome.
     */
    public void exportInstantRecording(final PresetFile.SampleData sample) {
        final Handler handler = new RecordingHandler(this);

        BackgroundTasks.execute(7, new Runnable() {
            @Override
            public void run() {
                try {
                    // Stored before recording begins so exportDoneCallback can measure storage
                    // used from this baseline.
                    sample.freeSpaceAtStart = StorageDirs.getFreeSpace(ExportController.this.activity);
                    ExportController.this.settings.startLiveRecording(sample);
                    ExportController.this.startPlaybackThread(exportDoneCallback);
                } catch (Exception e) {
                    ExportController.this.logError("Unable to instant export " + AppFlags2.describeTarget(sample.name, 8, false, false, null, null) + "'!", e);
                    ExportController.this.endInstantRecording();
                    handler.sendEmptyMessage(0);
                    return;
                } finally {
                    new ChannelBank(50, 1, new EffectBank() {
                        @Override
                        public void execute() {
                            handler.sendEmptyMessage(1);
                        }
                    });
                }
            }
        });
    }

    public void removeRecordingOverlay() {
        // The static overlay is cleared only after it has been removed from its container.
        if (recordingOverlay != null) {
            ViewGroup containerGroup = getRootContainer();
            // Only the controller whose container is the current root container removes the
            // overlay; any other returns and leaves the static field set.
            if (containerGroup != this.container) {
                return;
            }
            if (containerGroup != null) {
                containerGroup.removeView(recordingOverlay);
            }
            recordingOverlay = null;
        }
    }

    @Override
    public void refreshState() {
        DialogActions.confirmOpenLink(this.activity, new Callback() {
            @Override
            public void onComplete() {
                Resources resources = resourcesForHelpLink(ExportController.this);
                try {
                    String appPackage = resources.getString(Strings.appId);
                    String cmd = resources.getString(Strings.helpUrl, appPackage);
                    Intent intent = Intents.create("android.intent.action.VIEW", Uri.parse(cmd));
                    startHelpLinkIntent(ExportController.this, intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    @Override
    public void applyKeyMap(final int[] patterns, final int first, final int second) {
        final Resources resources = getResources();
        String presetLocation = PresetStrings.folderPath(14);
        String presetExtension = PresetStrings.extension(14);
        String folderName = settings.songName;
        String presetLocationFull = PresetStrings.join(presetLocation, (folderName == null ? "" : folderName) + presetExtension);
        FileBrowserDialog fbDialog = new FileBrowserDialog(this.activity, 2)
                .setFolderTypeWithPath(14, presetLocationFull)
                .setAllowExternal(true)
                .setOverwriteCheck(new FileBrowserDialog.OverwriteCheck() {
                    @Override
                    public boolean check(String path) {
                        int count = patterns.length;
                        String folder = PresetStrings.parentOf(path);
                        String title = PresetStrings.baseName(path);
                        ExportController.this.settings.saveActivePatterns();
                        for (int i = 0; i < count; i++) {
                            String name = title + AbstractSequencer.patternSuffix(patterns[i], ExportController.this.settings.getClampedTempo());
                            if (ExportController.this.fileExists(false, false, name, folder, 14, null, null)) {
                                ExportController.this.settings.restoreActivePatterns();
                                return true;
                            }
                        }
                        ExportController.this.settings.restoreActivePatterns();
                        return false;
                    }
                })
                .setOverwriteMessageProvider(new FileBrowserDialog.OverwriteMessageProvider() {
                    @Override
                    public String getMessage(String path) {
                        return resources.getString(Strings.overwriteFilesMessage, AppFlags2.describePatterns(path, 14, false, patterns));
                    }
                })
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String path) {
                        ExportController.this.dismissPopups();
                        String name = PresetStrings.baseName(path);
                        String folder = PresetStrings.parentOf(path);
                        ExportController.this.exportMultiMidi(name, folder, patterns, first, second);
                    }
                });
        fbDialog.setNote(resources.getString(Strings.multiMidiExportHint));
        fbDialog.show();
    }

    @Override
    public void refreshSceneSlots(final int[] tracks, final int[] groups) {
        Resources resources = getResources();
        View dialogView = LayoutInflater.from(this.activity).inflate(Layouts.bounceDialog, null);
        final CheckBox orMixCheck = (CheckBox) dialogView.findViewById(Ids.optionCheck);
        orMixCheck.setChecked(true);
        new DialogBuilder(activity)
                .setTitle(resources.getString(Strings.bounceTitle))
                .setView(dialogView)
                .setPositiveButton(resources.getString(Strings.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean checked = orMixCheck.isChecked();
                                ExportController.this.chooseBounceTrack(tracks, groups, checked);
                            }
                        }).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.DISMISS).show();
    }

    @Override
    public void onSampleChanged(final int bars, final int mapping, final int[] tracks, final int[] groups) {
        if (!canProceed()) {
            return;
        }
        String presetLocation = PresetStrings.folderPath(14);
        String presetExtension = PresetStrings.extension(14);
        String folderName = settings.songName;
        if (folderName == null) {
            folderName = "";
        }

        String patternInfo = AbstractSequencer.patternSuffix(settings.getCommonActiveIndexFor(tracks, groups), settings.getClampedTempo());
        String presetFilename = folderName + patternInfo + presetExtension;
        String presetLocationFull = PresetStrings.join(presetLocation, presetFilename);
        new FileBrowserDialog(this.activity, 2)
                .setFolderTypeWithPath(14, presetLocationFull)
                .setAllowExternal(true)
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String path) {
                        ExportController.this.dismissPopups();
                        String name = PresetStrings.baseName(path);
                        String folder = PresetStrings.parentOf(path);
                        ExportController.this.exportMidiFile(name, folder, bars, mapping, tracks, groups);
                    }
                })
                .show();
    }

    @Override
    public void onPlaybackStopped() {
        Resources resources = getResources();
        if (PreferenceStore.get(this.activity).getBoolean("showMultiTrackBounceConfirm", true)) {
            DialogActions.showConfirm(this.activity, resources.getString(Strings.bounceTitle),
                    resources.getString(Strings.bounceConfirmMessage),
                    "showMultiTrackBounceConfirm",
                    new Callback() {
                        @Override
                        public void onComplete() {
                            ExportController.this.showExportOptions(4);
                        }
                    });
            return;
        }
        showExportOptions(4);
    }

    @Override
    public void onSceneSelected(final int dstId) {
        Resources resources = getResources();
        View dialogView = LayoutInflater.from(this.activity).inflate(Layouts.resampleDialog, null);
        final CheckBox orMixCheck = (CheckBox) dialogView.findViewById(Ids.resampleCheck);
        orMixCheck.setChecked(true);

        String dialogTitle = NoteNameFormatter.instrumentName(dstId) + ": " + resources.getString(Strings.resampleTitle);

        new DialogBuilder(this.activity).setTitle(dialogTitle)
                .setView(dialogView)
                .setPositiveButton(resources.getString(Strings.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                boolean preview = orMixCheck.isChecked();
                                int[] padParams;
                                if (dstId == -1) {
                                    padParams = new int[0];
                                } else {
                                    padParams = new int[]{dstId};
                                }
                                int[] groups = new int[0];
                                applySampleSettings(null, 2, true, null, padParams, groups,
                                        -1, false, -1, preview);
                            }
                        }).setNegativeButton(resources.getString(Strings.cancel),
                        DialogListeners.DISMISS).show();
    }

    @Override
    public void onSampleSlotUpdated(final int track, final int group) {
        Resources resources = getResources();

        if (!settings.isPlaying(group != -1 ? settings.audioTracks[group] : settings.instrumentTracks[track])) {
            new DialogBuilder(activity)
                    .setTitle((group != -1 ? ViewUtil.bankLabel(group) : NoteNameFormatter.instrumentName(track))
                            + ": " + resources.getString(Strings.emptySetupTitle))
                    .setMessage(resources.getString(Strings.emptySetupMessage))
                    .setPositiveButton(resources.getString(Strings.ok), DialogListeners.DISMISS)
                    .show();
            return;
        }

        View dialogView = LayoutInflater.from(activity).inflate(Layouts.exportSetupDialog, null);
        final CheckBox orMixCheck = (CheckBox) dialogView.findViewById(Ids.optionCheck);
        orMixCheck.setChecked(true);
        String trackLabel = (group != -1) ? ViewUtil.bankLabel(group) : NoteNameFormatter.instrumentName(track);
        String dialogTitle = trackLabel + ": " + resources.getString(Strings.exportSetupTitle);
        new DialogBuilder(activity)
                .setTitle(dialogTitle)
                .setView(dialogView)
                .setPositiveButton(resources.getString(Strings.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                boolean showConfirm = orMixCheck.isChecked();
                                if (group != -1) {
                                    chooseExportChannelFor(group, showConfirm);
                                    return;
                                }
                                int[] trackList;
                                if (track == -1) {
                                    trackList = new int[0];
                                } else {
                                    trackList = new int[]{track};
                                }
                                int[] emptyList = new int[0];
                                applySampleSettings(null, 3, true, null, trackList, emptyList,
                                        track, showConfirm, 1, false);
                            }
                        })
                .setNegativeButton(resources.getString(Strings.cancel), DialogListeners.DISMISS)
                .show();
    }

    @Override
    public void onPause() {
        // The superclass pause runs first; the recording is then ended and the overlay removed, so
        // an attached controller's recording does not go on through a pause.
        super.onPause();
        // Recording is ended only when an engine is still attached, because both calls use it.
        if (settings != null) {
            endInstantRecording();
            removeRecordingOverlay();
        }
    }

    @Override
    public boolean handleUri(Uri uri, int folderType) {
        String fileName = activity.getDisplayName(uri);
        int detected = detectTypeByMime(activity.getMimeType(uri));
        if ((detected == -999 ? detectTypeByName(fileName) : detected) == folderType) {
            return true;
        }
        Resources resources = getResources();
        new DialogBuilder(activity).setTitle(resources.getString(Strings.wrongFileTypeTitle, fileName))
                .setMessage(resources.getString(Strings.wrongFileTypeMessage, fileName, PresetStrings.typeName(folderType)))
                .setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
        return false;
    }

    @Override
    public void updateSceneBuffers(boolean split, int[] tracks, int[] groups) {
        applySampleSettings(null, 1, split, null, tracks, groups, -1, false, 1, false);
    }

    @Override
    public void openExportOptions() {
        showExportOptions(0);
    }

    @Override
    public void refreshPatternList() {
        openSongDialog(true, false);
    }

    /**
     * Copies a file into parentPath after DialogActions.confirmCopy; songName holds the file's
     * path, as chooseImportFolder passes it. The copy runs on a BackgroundTasks job. The target
     * name is rebuilt from baseName and extensionOf of the source. The new path is scanned, and
     * refreshFolder(2) runs before the timer finishes.
     */
    public void exportSongToFolder(final String songName, final String parentPath) {
        DialogActions.confirmCopy(activity, new Callback() {
            @Override
            public void onComplete() {
                ExportController.this.progressTimer.begin(0);
                ExportController.this.dismissPopups();
                BackgroundTasks.execute(3, new Runnable() {
                    @Override
                    public void run() {
                        // mkdirs creates every missing level of parentPath, not just the last one.
                        new File(parentPath).mkdirs();
                        String setInfo = PresetStrings.baseName(songName);
                        String folderExt = PresetStrings.extensionOf(songName);
                        String outputPath = parentPath + "/" + setInfo + folderExt;
                        FileCopier.copy(songName, outputPath);
                        new MediaScanner(ExportController.this.activity, outputPath).scan();
                        ExportController.this.refreshFolder(2);
                        ExportController.this.progressTimer.finish();
                    }
                });
            }
        });
    }

    @Override
    public void selectSlot(final int exportType) {
        Resources resources = getResources();
        String title;
        String hint;
        String prefKey;
        if (exportType != 7) {
            if (exportType != 9) {
                AppLog.error("ERROR: Unsupported exportType ", exportType);
                return;
            }
            title = resources.getString(Strings.multiMidiExportTitle);
            hint = resources.getString(Strings.multiMidiExportInfo);
            prefKey = "showExpMultiPatternMidiConfirm";
        } else {
            title = resources.getString(Strings.multiAudioExportTitle);
            hint = resources.getString(Strings.multiAudioExportInfo);
            prefKey = "showExpMultiPatternAudioConfirm";
        }

        if (PreferenceStore.get(this.activity).getBoolean(prefKey, true)) {
            DialogActions.showConfirm(this.activity, title, hint, prefKey, new Callback() {
                @Override
                public void onComplete() {
                    showExportDialog(exportType);
                }
            });
            return;
        }
        showExportDialog(exportType);
    }

    /**
     * MIDI export on a BackgroundTasks job. The job returns at once if the edit lock is taken.
     * Otherwise settings.exportMidi writes the file with the app name and version, and the finally
     * block schedules the timer's finish and releases the lock on success or failure.
     */
    public void exportMidiFile(final String name, final String folder, final int bars, final int mapping, final int[] tracks, final int[] groups) {
        progressTimer.begin(0);
        BackgroundTasks.execute(7, new Runnable() {
            @Override
            public void run() {
                if (!SoundSetController.tryLockEdit()) {
                    return;
                }
                try {
                    ExportController.this.settings.exportMidi(name, folder,
                            bars, mapping,
                            tracks, groups,
                            AppFlags.APP_NAME, AppFlags.APP_VERSION);
                    ExportController.this.notifyExportDone();
                } catch (Exception e) {
                    ExportController.this.logError("Unable to export " + name + "'!", e);
                } finally {
                    new ChannelBank(600, 1, new EffectBank() {
                        @Override
                        public void execute() {
                            ExportController.this.progressTimer.finish();
                        }
                    });
                    SoundSetController.unlockEdit();
                }
            }
        });
    }

    @Override
    public void exportAllBanks() {
        showExportOptions(8);
    }

    /**
     * Exports several patterns as audio. The progress total depends on split: one step per pattern
     * when unsplit, otherwise the sum of track and group step counts measured with each pattern
     * active. For example, patterns {1, 2} with 3 + 1 and 2 + 0 steps give 6. One job does the
     * export and a second one polls progress until patternExportRunning goes false.
     */
    public void exportMultiAudio(final PresetFile.SampleData sample, final boolean split, final int[] patterns, final boolean flag, final int option) {
        int count = patterns.length;
        settings.resetTakes();
        int steps;
        if (split) {
            settings.saveActivePatterns();
            steps = 0;
            for (int i = 0; i < count; i++) {
                int pattern = patterns[i];
                settings.setTrackFlagsForAll(pattern);
                steps = steps + settings.getTrackStepCount() + settings.getGroupStepCount();
            }
            settings.restoreActivePatterns();
        } else {
            steps = patterns.length;
        }
        progressTimer.begin(steps);
        BackgroundTasks.execute(7, new Runnable() {
            @Override
            public void run() {
                if (!SoundSetController.tryLockEdit()) {
                    return;
                }
                try {
                    // ViewUtil.exporting is raised for the duration of exportPatternSets and
                    // lowered after it returns normally.
                    ViewUtil.exporting = true;
                    ExportController.this.settings.exportPatternSets(sample, split, patterns, flag, option);
                    ViewUtil.exporting = false;
                    ExportController.this.notifyExportDone();
                } catch (Exception e) {
                    ExportController.this.logError("Unable to export " + AppFlags2.describePatterns(sample.name, 8, split, patterns) + "'!", e);
                    // After a failure, the active patterns are restored from the last save.
                    ExportController.this.settings.restoreActivePatterns();
                } finally {
                    new ChannelBank(600, 1, new EffectBank() {
                        @Override
                        public void execute() {
                            // Cleared in the same callback that finishes the timer, so the poller
                            // stops shortly after the export ends.
                            ExportController.this.patternExportRunning = false;
                            ExportController.this.progressTimer.finish();
                        }
                    });
                    SoundSetController.unlockEdit();
                }
            }
        });
        patternExportRunning = true;
        // Polls the export progress while the export runs.
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                try {
                    // The poller waits 600 ms before its first read, then copies the total length
                    // into the timer every 150 ms while the flag stays true.
                    Thread.sleep(600L);
                } catch (InterruptedException e) {
                }
                while (ExportController.this.patternExportRunning) {
                    // Progress is whatever settings.getTotalLength() reports, set against the
                    // total given to progressTimer.begin above.
                    ExportController.this.progressTimer.setProgress(ExportController.this.settings.getTotalLength());
                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
    }

    @Override
    public void exportAllPatterns() {
        showExportOptions(1);
    }

    /**
     * Multi-pattern MIDI export with one progress step per pattern. It uses the same
     * job-plus-poller pattern as exportMultiAudio, driven by bankExportRunning.
     */
    public void exportMultiMidi(final String name, final String folder, final int[] patterns, final int first, final int second) {
        settings.resetTakes();
        progressTimer.begin(patterns.length);
        BackgroundTasks.execute(7, new Runnable() {
            @Override
            public void run() {
                if (!SoundSetController.tryLockEdit()) {
                    return;
                }
                try {
                    // The MIDI files carry the app name and version, as in exportMidiFile.
                    ExportController.this.settings.exportPatternSetsMidi(name, folder, patterns, first, second, AppFlags.APP_NAME, AppFlags.APP_VERSION);
                    ExportController.this.notifyExportDone();
                } catch (Exception e) {
                    ExportController.this.logError("Unable to export " + AppFlags2.describePatterns(name, 14, false, patterns) + "'!", e);
                    ExportController.this.settings.restoreActivePatterns();
                } finally {
                    new ChannelBank(600, 1, new EffectBank() {
                        @Override
                        public void execute() {
                            ExportController.this.bankExportRunning = false;
                            ExportController.this.progressTimer.finish();
                        }
                    });
                    SoundSetController.unlockEdit();
                }
            }
        });
        bankExportRunning = true;
        // Polls the export progress while the export runs.
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(600L);
                } catch (InterruptedException e) {
                }
                while (ExportController.this.bankExportRunning) {
                    ExportController.this.progressTimer.setProgress(ExportController.this.settings.getTotalLength());
                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
    }

    @Override
    public void attachToGroup(ViewGroup paramViewGroup) {
        super.attachToGroup(paramViewGroup);
        if (this.settings != null) {
            if (Limits.isRecording()) {
                showRecordingOverlay();
                startPlaybackThread(this.exportDoneCallback);
                return;
            }
            if (Limits.isPlaybackActive()) {
                startPlaybackThread(playbackCallback);
            }
        }
    }

    /**
     * Single audio export. The progress total is the tail length, multiplied by the number of
     * tracks plus groups when split: a tail of 200 with 3 tracks and 1 group gives 800, unsplit
     * 200. Unlike exportMultiAudio, the flag is raised and the poller started before the export
     * job.
     */
    public void exportAudio(final PresetFile.SampleData sample, final boolean split, final int[] tracks, final int[] groups) {
        settings.resetTakes();
        int steps = settings.getTailLength();
        int total = split ? steps * (tracks.length + groups.length) : steps;
        progressTimer.begin(total);
        instExportRunning = true;
        // Polls the export progress while the export runs.
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                // No initial wait here: the loop reads progress at once and then every 150 ms
                // until the job's callback clears instExportRunning.
                while (ExportController.this.instExportRunning) {
                    ExportController.this.progressTimer.setProgress(ExportController.this.settings.getTotalLength());
                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        BackgroundTasks.execute(7, new Runnable() {
            @Override
            public void run() {
                if (!SoundSetController.tryLockEdit()) {
                    return;
                }
                try {
                    ViewUtil.exporting = true;
                    ExportController.this.settings.exportAudio(sample, split, false, tracks, groups, false, 1);
                    ViewUtil.exporting = false;
                    ExportController.this.notifyExportDone();
                } catch (Exception e) {
                    ExportController.this.logError("Unable to export " + AppFlags2.describeTarget(sample.name, 8, split, false, tracks, groups) + "'!", e);
                } finally {
                    new ChannelBank(600, 1, new EffectBank() {
                        @Override
                        public void execute() {
                            ExportController.this.instExportRunning = false;
                            ExportController.this.progressTimer.finish();
                        }
                    });
                    SoundSetController.unlockEdit();
                }
            }
        });
    }

    @Override
    public void onValueChanged(final int paramInt1, final int paramInt2, final boolean paramBoolean) {
        if (StorageChoice.shouldOfferSave(activity)) {
            StorageChoice.offerSave(activity, 16, new Callback() {
                @Override
                public void onComplete() {
                    ExportController.this.showSaveInstantDialog(paramInt1, paramInt2, paramBoolean);
                }
            });
            return;
        }
        showSaveInstantDialog(paramInt1, paramInt2, paramBoolean);
    }

    /**
     * Exports one instrument's sample on a BackgroundTasks job under the edit lock, then calls
     * refreshFolder(2). After the timer finishes, a true flag sends an ExportParams message to
     * ExportHandler. It carries the SampleData as fileInfo, bank 10, ids {track}, no extra ids,
     * channel set to the track and flags 0.
     */
    public void exportInstantFile(final PresetFile.SampleData paramSampleData, final int track, final boolean paramBoolean) {
        this.progressTimer.begin(0);
        final Handler handler = new SoundSetController.ExportHandler(this);

        BackgroundTasks.execute(7, new Runnable() {
            @Override
            public void run() {
                if (!SoundSetController.tryLockEdit()) {
                    return;
                }
                try {
                    ExportController.this.settings.exportInstrumentSample(paramSampleData, track);
                    ExportController.this.refreshFolder(2);
                } catch (Exception e) {
                    ExportController.this.logError("Unable to export " + paramSampleData.name + "'!", e);
                } finally {
                    new ChannelBank(600, 1, new EffectBank() {
                        // Runs after success and failure; the ExportParams message goes out only
                        // when paramBoolean is true, so plain exports just finish the timer.
                        @Override
                        public void execute() {
                            ExportController.this.progressTimer.finish();
                            if (paramBoolean) {
                                Message msg = new Message();
                                SoundSetController.ExportParams ep = new SoundSetController.ExportParams();
                                ep.fileInfo = paramSampleData;
                                ep.bank = 10;
                                int[] tracks = new int[1];
                                tracks[0] = track;
                                ep.ids = tracks;
                                ep.extraIds = new int[0];
                                ep.channel = track;
                                ep.flags = 0;
                                msg.obj = ep;
                                handler.sendMessage(msg);
                            }
                        }
                    });
                    SoundSetController.unlockEdit();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            Bundle paramBundle = SoundSetController.fileLauncher.get(requestCode);
            if (paramBundle != null) {
                SoundSetController.fileLauncher.remove(requestCode);
                // A cancelled picker or missing data does nothing.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // These keys are the ones promptPatternFileImport puts in its Bundle for
                    // request 101.
                    final int patternType = paramBundle.getInt("patternType");
                    final int folderType = paramBundle.getInt("folderType");
                    int patternIndex = paramBundle.getInt("patternIndex");
                    final int importMethod = paramBundle.getInt("ptrnImportMethod");
                    final Uri uri = data.getData();
                    // handleUri has already shown its own error dialog on a type mismatch, so the
                    // branch just returns.
                    if (!handleUri(uri, folderType)) {
                        return;
                    }
                    final String srcVal = activity.getDisplayName(uri);
                    if (importMethod == 1) {
                        // An index from 0 to patternSlots - 1 opens directly; -1 or any
                        // out-of-range index asks the user for a pattern first.
                        if (patternIndex >= 0 && patternIndex < Limits.patternSlots) {
                            activity.openUriWithParams(srcVal, uri, folderType, patternType, patternIndex, importMethod, this);
                        } else {
                            openPatternIndexPicker(new ItemPicker() {
                                @Override
                                public void onPicked(int paramAnonymousInt) {
                                    ExportController.this.activity.openUriWithParams(srcVal, uri, folderType, patternType,
                                            paramAnonymousInt, importMethod, ExportController.this);
                                }
                            });
                        }
                    } else {
                        // Non-indexed import methods pass -1 as the pattern index.
                        activity.openUriWithParams(srcVal, uri, folderType, patternType, -1, importMethod, this);
                    }
                }
            }
        } else if (requestCode == 102) {
            Bundle paramBundle = SoundSetController.fileLauncher.get(requestCode);
            if (paramBundle != null) {
                SoundSetController.fileLauncher.remove(requestCode);
                if (resultCode == Activity.RESULT_OK && data != null) {
                    int folderType = paramBundle.getInt("folderType");
                    Uri uri = data.getData();
                    if (!handleUri(uri, folderType)) {
                        return;
                    }
                    String srcVal = activity.getDisplayName(uri);
                    activity.openUriIntoSlot(srcVal, uri, folderType, this);
                }
            }
        } else if (requestCode == 105) {
            Bundle paramBundle = SoundSetController.fileLauncher.get(requestCode);
            if (paramBundle != null) {
                SoundSetController.fileLauncher.remove(requestCode);
                if (resultCode == Activity.RESULT_OK && data != null) {
                    int folderType = paramBundle.getInt("folderType");
                    Uri uri = data.getData();
                    if (!handleUri(uri, folderType)) {
                        return;
                    }
                    String srcVal = activity.getDisplayName(uri);
                    activity.openUriIntoTrack(srcVal, uri, folderType, this);
                }
            }
        } else if (requestCode == 106) {
            Bundle paramBundle = SoundSetController.fileLauncher.get(requestCode);
            if (paramBundle != null) {
                SoundSetController.fileLauncher.remove(requestCode);
                if (resultCode == Activity.RESULT_OK && data != null) {
                    int folderType = paramBundle.getInt("folderType");
                    int patternIndex = paramBundle.getInt("patternIndex");
                    Uri uri = data.getData();
                    if (!handleUri(uri, folderType)) {
                        return;
                    }
                    String srcVal = activity.getDisplayName(uri);
                    // Request 106 comes from importPattern's picker path, which stored the target
                    // patternIndex.
                    activity.openUriWithSlot(srcVal, uri, folderType, patternIndex, this);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a file name to a type number by testing types in a fixed order and returning the first
     * match, so a name matching both 19 and 20 counts as 19. With type detection switched off, or
     * with no match, it returns -999, which handleUri reads as unknown.
     */
    public int detectTypeByName(String fileName) {
        if (Features.isTypeDetectionEnabled()) {
            if (PresetStrings.matchesName(fileName, 19)) {
                return 19;
            }
            if (PresetStrings.matchesName(fileName, 20)) {
                return 20;
            }
            if (PresetStrings.matchesName(fileName, 1)) {
                return 1;
            }
            if (PresetStrings.matchesName(fileName, 17)) {
                return 17;
            }
            if (PresetStrings.matchesName(fileName, 0)) {
                return 0;
            }
            if (PresetStrings.matchesName(fileName, 6)) {
                return 6;
            }
            if (PresetStrings.matchesName(fileName, 7)) {
                return 7;
            }
            if (PresetStrings.matchesName(fileName, 2)) {
                return 2;
            }
            if (PresetStrings.matchesName(fileName, 3)) {
                return 3;
            }
            if (PresetStrings.matchesName(fileName, 5)) {
                return 5;
            }
        }
        return -999;
    }

    /**
     * The three labels are built once and then served from the static cache, so later calls return
     * the same array.
     */
    public String[] getExportTypeLabels() {
        String[] labels = cachedExportLabels;
        if (labels == null) {
            String[] exportLabels = new String[3];
            Resources resources = getResources();
            exportLabels[0] = resources.getString(Strings.exportAllPatterns);
            exportLabels[1] = resources.getString(Strings.exportSelectedPatterns);
            exportLabels[2] = resources.getString(Strings.exportSelectedBanks);
            return cachedExportLabels = exportLabels;
        }
        return labels;
    }

    @Override
    public void applySampleSettings(PresetFile.SampleData sampleData, final int type, final boolean split, final int[] patterns, final int[] tracks, final int[] groups, final int target, final boolean flag, final int option, final boolean resample) {
        Resources resources = getResources();
        final boolean liveOutput = type == 6;
        boolean instant = type == 5;
        boolean instantOrLive = liveOutput || instant;
        if (!canStartExport(instantOrLive, liveOutput)) {
            return;
        }
        if (instant) {
            setExportMode(5);
        }
        View view = LayoutInflater.from(activity).inflate(Layouts.exportSettingsDialog, null);
        // This local SampleData shadows the controller's settings field. Every settings access
        // below, including those in onClick, refers to the export format, not the engine.
        final PresetFile.SampleData settings;
        if (sampleData == null) {
            settings = new PresetFile.SampleData();
        } else {
            settings = sampleData;
        }
        if (settings.sampleRate == -1) {
            settings.sampleRate = liveOutput ? AudioDefaults.host.getSampleRate() : AudioDefaults.host.getSampleRate();
        }
        // Live output offers 4 rates and other exports 7, each listed from highest to lowest;
        // these positions are what the switch below selects.
        final String[] rates = new String[liveOutput ? 4 : 7];
        if (liveOutput) {
            rates[0] = "48000Hz";
            rates[1] = "44100Hz";
            rates[2] = "32000Hz";
            rates[3] = "22050Hz";
        } else {
            rates[0] = "96000Hz";
            rates[1] = "88200Hz";
            rates[2] = "64000Hz";
            rates[3] = "48000Hz";
            rates[4] = "44100Hz";
            rates[5] = "32000Hz";
            rates[6] = "22050Hz";
        }
        final Spinner rateSpinner = (Spinner) view.findViewById(Ids.sampleRateSpinner);
        ArrayAdapter rateAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, rates);
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rateSpinner.setAdapter(rateAdapter);
        int rate = settings.sampleRate;
        if (liveOutput) {
            // Rates not in the list fall back to the 44100Hz entry: 96000 selects position 1 in
            // the live list and position 0 in the full list.
            switch (rate) {
                case 22050:
                    rateSpinner.setSelection(3);
                    break;
                case 32000:
                    rateSpinner.setSelection(2);
                    break;
                case 44100:
                    rateSpinner.setSelection(1);
                    break;
                case 48000:
                    rateSpinner.setSelection(0);
                    break;
                default:
                    rateSpinner.setSelection(1);
                    break;
            }
        } else {
            switch (rate) {
                case 22050:
                    rateSpinner.setSelection(6);
                    break;
                case 32000:
                    rateSpinner.setSelection(5);
                    break;
                case 44100:
                    rateSpinner.setSelection(4);
                    break;
                case 48000:
                    rateSpinner.setSelection(3);
                    break;
                case 64000:
                    rateSpinner.setSelection(2);
                    break;
                case 88200:
                    rateSpinner.setSelection(1);
                    break;
                case 96000:
                    rateSpinner.setSelection(0);
                    break;
                default:
                    rateSpinner.setSelection(4);
                    break;
            }
        }
        if (settings.bitDepth == -1) {
            settings.bitDepth = AudioDefaults.host.getBitDepth();
        }
        final String[] depths = new String[liveOutput ? 2 : 4];
        if (liveOutput) {
            depths[0] = "16bit";
            depths[1] = "8bit";
        } else {
            depths[0] = "32bit(float)";
            depths[1] = "24bit";
            depths[2] = "16bit";
            depths[3] = "8bit";
        }
        final Spinner depthSpinner = (Spinner) view.findViewById(Ids.bitDepthSpinner);
        ArrayAdapter depthAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, depths);
        depthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        depthSpinner.setAdapter(depthAdapter);
        int depth = settings.bitDepth;
        // For live output every depth but 8 selects 16bit. In the full list, 8 selects position 3,
        // 16 position 2, 24 position 1 and 32 the 32bit(float) entry at 0; any other depth falls
        // back to 16bit at 2.
        if (liveOutput) {
            if (depth != 8) {
                depthSpinner.setSelection(0);
            } else {
                depthSpinner.setSelection(1);
            }
        } else if (depth != 8) {
            if (depth != 16) {
                if (depth != 24) {
                    if (depth != 32) {
                        depthSpinner.setSelection(2);
                    } else {
                        depthSpinner.setSelection(0);
                    }
                } else {
                    depthSpinner.setSelection(1);
                }
            } else {
                depthSpinner.setSelection(2);
            }
        } else {
            depthSpinner.setSelection(3);
        }
        // -1 means unset and defaults to stereo, so the checkbox starts checked.
        if (settings.channelCount == -1) {
            settings.channelCount = 2;
        }
        final CheckBox stereoCheck = (CheckBox) view.findViewById(Ids.stereoCheck);
        stereoCheck.setChecked(settings.channelCount == 2);
        final Spinner optionSpinner = (Spinner) view.findViewById(Ids.processingSpinner);
        String[] options = {resources.getString(Strings.processingNone), resources.getString(Strings.processingNormalize), resources.getString(Strings.processingLimit)};
        TextView formatView = (TextView) view.findViewById(Ids.formatLabel);
        // The label and dialog title switch to instant-recording wording for types 5 and 6.
        formatView.setText(resources.getString(Strings.formatLabel, resources.getString(instantOrLive ? Strings.instantRecordingLabel : Strings.exportLabel)));
        ArrayAdapter optionAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, options);
        optionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        optionSpinner.setAdapter(optionAdapter);
        int selectedOption = settings.format;
        // An unset processing option takes Limits.defaultOption(type) and is written back. The
        // value is used as a position in the three-entry options list.
        if (selectedOption == -1) {
            selectedOption = Limits.defaultOption(type);
            settings.format = selectedOption;
        }
        optionSpinner.setSelection(selectedOption);
        AlertDialog.Builder builder = new DialogBuilder(activity);
        builder.setTitle(resources.getString(Strings.settingsTitle, resources.getString(instantOrLive ? Strings.instantRecordingName : Strings.exportName))).setView(view)
                .setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String depthText = depths[depthSpinner.getSelectedItemPosition()];
                        // The number is whatever precedes "bit": 32bit(float) gives 32 and 8bit
                        // gives 8. In the same way, 44100Hz gives 44100 below.
                        settings.bitDepth = Integer.parseInt(depthText.substring(0, depthText.indexOf("bit")));
                        String rateText = rates[rateSpinner.getSelectedItemPosition()];
                        settings.sampleRate = Integer.parseInt(rateText.substring(0, rateText.indexOf("Hz")));
                        settings.channelCount = stereoCheck.isChecked() ? 2 : 1;
                        // Float format is chosen only by the 32bit(float) entry.
                        settings.floatFormat = settings.bitDepth == 32;
                        settings.format = optionSpinner.getSelectedItemPosition();
                        // The rate check is skipped for live output and requested for every other
                        // type.
                        ExportController.this.confirmSampleRate(settings, type, split, patterns, tracks, groups, target, flag, option, resample, !liveOutput);
                    }
                }).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.DISMISS).show();
    }

    /**
     * Loads MIDI settings from a text file on a BackgroundTasks job under the transfer lock, then
     * applies them to the given preferences. The finally block sends the Callback to
     * CallbackHandler, finishes the timer and unlocks, so the callback runs even when loading
     * failed. If the lock cannot be taken, the job returns without running it.
     */
    public void loadMidiSettingsAsync(final String paramString, final PreferenceStore.PreferencesAccess paramPreferencesAccess, final Callback paramCallback) {
        progressTimer.begin(0);
        final Handler handler = new CallbackHandler(this);
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                if (!SoundSetController.tryLockTransfer()) {
                    return;
                }
                try {
                    Limits.loadMidiSettings(PresetStrings.readText(paramString), Features.hasMidiInput(), Features.isMultiChannelMidi(), Features.hasMidiSync());
                    Limits.applyMidiSettings(paramPreferencesAccess);
                } catch (Exception e) {
                    ExportController.this.logError("Unable to load MIDI Settings '" + paramString + "'!", e);
                } finally {
                    Message callbackMsg = new Message();
                    callbackMsg.obj = paramCallback;
                    handler.sendMessage(callbackMsg);
                    ExportController.this.progressTimer.finish();
                    SoundSetController.unlockTransfer();
                }
            }
        });
    }

    @Override
    public void chooseFileToExport(final int folderType) {
        Resources resources = getResources();
        new FileBrowserDialog(this.activity, 0)
                .setFolderType(folderType)
                .setAllowExternal(true)
                .setTitle(resources.getString(Strings.exportToFolderTitle, PresetStrings.typeName(folderType)))
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String filePath) {
                        ExportController.this.chooseImportFolder(filePath, folderType);
                    }
                }).show();
    }

    /**
     * Fills an ExportInfo for an import. msgType 0, 1 and 2 select folder types 0, 6 and 7, with
     * the multi-import hint when many is true and a type-specific hint otherwise. Any other
     * msgType leaves folderType at -1 and message null. A pattern index other than -1 adds its
     * label as a title prefix.
     */
    public ExportInfo createExportInfo(int msgType, boolean many, int patternIndex) {
        Resources resources = getResources();
        ExportInfo exportInfo = new ExportInfo();
        if (msgType == 0) {
            exportInfo.folderType = 0;
            if (many) {
                exportInfo.message = resources.getString(Strings.multiImportHint);
            } else {
                exportInfo.message = resources.getString(Strings.loadHint);
            }
        } else if (msgType == 1) {
            exportInfo.folderType = 6;
            if (many) {
                exportInfo.message = resources.getString(Strings.multiImportHint);
            } else {
                exportInfo.message = resources.getString(Strings.importPresetHint);
            }
        } else if (msgType == 2) {
            exportInfo.folderType = 7;
            if (many) {
                exportInfo.message = resources.getString(Strings.multiImportHint);
            } else {
                exportInfo.message = resources.getString(Strings.importSampleHint);
            }
        }
        if (patternIndex != -1) {
            exportInfo.prefix = ViewUtil.patternLabel(patternIndex) + ": ";
        }
        return exportInfo;
    }

    @Override
    public void onSlotSelected(int folderType) {
        Resources resources = getResources();
        boolean batchMode = folderType == 23;
        FileBrowserDialog fbDialog = new FileBrowserDialog(this.activity, batchMode ? 4 : 0).setFolderType(folderType).setAllowExternal(true);
        if (batchMode) {
            fbDialog.setMultiFileCallback(new FileBrowserDialog.MultiFileCallback() {
                @Override
                public void onFilesChosen(ArrayList filePaths) {
                    ExportController.this.dismissPopups();
                    Sharing.shareFiles(ExportController.this.activity, filePaths);
                }
            });
        } else {
            fbDialog.setTitle(resources.getString(Strings.shareTitle, PresetStrings.typeName(folderType)))
                    .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                        @Override
                        public void onFileChosen(String filePath) {
                            ExportController.this.dismissPopups();
                            Sharing.shareFile(ExportController.this.activity, filePath);
                        }
                    });
        }
        fbDialog.show();
    }

    /**
     * MIME counterpart of detectTypeByName, with the same order and the same -999 result. A null
     * MIME type returns -999 before the feature check.
     */
    public int detectTypeByMime(String mimeType) {
        if (mimeType == null) {
            return -999;
        }
        if (Features.isTypeDetectionEnabled()) {
            if (PresetStrings.matchesMimeType(mimeType, 19)) {
                return 19;
            }
            if (PresetStrings.matchesMimeType(mimeType, 20)) {
                return 20;
            }
            if (PresetStrings.matchesMimeType(mimeType, 1)) {
                return 1;
            }
            if (PresetStrings.matchesMimeType(mimeType, 17)) {
                return 17;
            }
            if (PresetStrings.matchesMimeType(mimeType, 0)) {
                return 0;
            }
            if (PresetStrings.matchesMimeType(mimeType, 6)) {
                return 6;
            }
            if (PresetStrings.matchesMimeType(mimeType, 7)) {
                return 7;
            }
            if (PresetStrings.matchesMimeType(mimeType, 2)) {
                return 2;
            }
            if (PresetStrings.matchesMimeType(mimeType, 3)) {
                return 3;
            }
            if (PresetStrings.matchesMimeType(mimeType, 5)) {
                return 5;
            }
        }
        return -999;
    }

    /**
     * Offers four target folders (samples, presets, MIDI and audio) at list positions 0 to 3, and
     * copies the file at songName into the chosen one through exportSongToFolder.
     */
    public void chooseImportFolder(final String songName, int folderType) {
        Resources resources = getResources();
        String[] folders = new String[]{resources.getString(Strings.folderSamples),
                resources.getString(Strings.folderPresets),
                resources.getString(Strings.folderMidi),
                resources.getString(Strings.folderAudio)
        };
        CheckListAdapter listAdapter = new CheckListAdapter(this.activity, Layouts.choiceListItem,
                Ids.choiceItemText, folders);

        new DialogBuilder(this.activity)
                .setTitle(resources.getString(Strings.copyToFolderTitle, PresetStrings.typeName(folderType)))
                .setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedIndex) {
                        ExportController.this.dismissPopups();
                        switch (selectedIndex) {
                            case 0:
                                File sampleDir = StorageDirs.getDir(activity, StorageDirs.DIR_SAMPLES);
                                exportSongToFolder(songName, sampleDir.getAbsolutePath());
                                break;

                            case 1:
                                File presetDir = StorageDirs.getDir(activity, StorageDirs.DIR_PRESETS);
                                exportSongToFolder(songName, presetDir.getAbsolutePath());
                                break;

                            case 2:
                                File midiDir = StorageDirs.getDir(activity, StorageDirs.DIR_MIDI);
                                exportSongToFolder(songName, midiDir.getAbsolutePath());
                                break;

                            case 3:
                                File audioDir = StorageDirs.getDir(activity, StorageDirs.DIR_AUDIO);
                                exportSongToFolder(songName, audioDir.getAbsolutePath());
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Multi-pattern export dialog for type 7 (audio) or 9 (MIDI). It returns at once when
     * canProceed refuses or another copy is open. The selection spinner decides how patterns are
     * chosen: 0 collects every used pattern here, 1 opens choosePatternsToExport and 2 opens
     * chooseBanksToExport. The separate radio and channel travel along to exportSelectedPatterns.
     */
    public void showExportDialog(final int paramInt) {
        if (!canProceed() || activeDialog2 != null) {
            return;
        }
        Resources resources = getResources();
        final View exportView = LayoutInflater.from(activity).inflate(Layouts.multiExportDialog, null);
        final RadioButton patternRadio = (RadioButton) exportView.findViewById(Ids.separateRadio);
        final Spinner channelSpinner = (Spinner) exportView.findViewById(Ids.channelSpinner);
        String exportLabel;
        if (paramInt != 7) {
            if (paramInt != 9) {
                AppLog.error("ERROR: Unsupported exportType ", paramInt);
                return;
            }
            exportLabel = resources.getString(Strings.multiMidiExportTitle);
            ((TextView) exportView.findViewById(Ids.patternIndicesLabel)).setText(resources.getString(Strings.patternIndicesLabel, ""));
            // With multi-channel MIDI, the option row is hidden but keeps its space (INVISIBLE). A
            // button reveals a channel panel whose start button records that single channel as an
            // instant recording instead of exporting.
            if (Features.isMultiChannelMidi()) {
                exportView.findViewById(Ids.exportOptionsRow).setVisibility(View.INVISIBLE);
                final Button asSoundButton = (Button) exportView.findViewById(Ids.recordChannelButton);
                asSoundButton.setVisibility(View.VISIBLE);
                asSoundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        exportView.findViewById(Ids.channelPanel).setVisibility(View.VISIBLE);
                        asSoundButton.setVisibility(View.GONE);
                    }
                });
                ArrayAdapter spinnerAdapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item,
                        getExportChannelLabels());
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                channelSpinner.setAdapter(spinnerAdapter);
                channelSpinner.setSelection(0);
                exportView.findViewById(Ids.startChannelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        int selectedIndex = channelSpinner.getSelectedItemPosition();
                        // Spinner positions follow getExportChannelLabels, instruments first and
                        // then audio tracks, which exportInstantRecordingAt maps back.
                        ExportController.this.exportInstantRecordingAt(selectedIndex);
                    }
                });
            }
            setExportMode(4);
        } else {
            exportLabel = resources.getString(Strings.multiAudioExportTitle);
            exportView.findViewById(Ids.audioOptionsPanel).setVisibility(View.VISIBLE);
            setExportMode(4);
        }

        ((TextView) exportView.findViewById(Ids.sequencesLabel)).setText(resources.getString(Strings.channelSequencesLabel));
        ((TextView) exportView.findViewById(Ids.allPatternsLabel)).setText(resources.getString(Strings.allPatternsLabel));

        final Spinner datatypeSpinner = (Spinner) exportView.findViewById(Ids.selectionSpinner);
        ArrayAdapter typeAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item,
                getExportTypeLabels());
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        datatypeSpinner.setAdapter(typeAdapter);
        datatypeSpinner.setSelection(0);

        Dialog expDialog = new DialogBuilder(activity)
                .setTitle(exportLabel)
                .setView(exportView)
                .setPositiveButton(resources.getString(Strings.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                                boolean patternRadioChecked = patternRadio.isChecked();
                                int selectedIndex;
                                // A channel is passed only for MIDI with multi-channel support;
                                // every other case uses -1.
                                if (paramInt == 9 && Features.isMultiChannelMidi()) {
                                    selectedIndex = channelSpinner.getSelectedItemPosition();
                                } else {
                                    selectedIndex = -1;
                                }
                                int indexType = datatypeSpinner.getSelectedItemPosition();
                                if (indexType == 0) {
                                    // Every slot is activated in turn to test isPatternUsed, then
                                    // the active patterns are restored. With 64 slots and only 0
                                    // and 5 in use, the export gets {0, 5}.
                                    settings.saveActivePatterns();
                                    int totalPatterns = Limits.patternSlots;
                                    IntList list = new IntList(totalPatterns);
                                    for (int i = 0; i < totalPatterns; i++) {
                                        settings.setTrackFlagsForAll(i);
                                        if (settings.isPatternUsed()) {
                                            list.add(i);
                                        }
                                    }
                                    settings.restoreActivePatterns();
                                    exportSelectedPatterns(paramInt, list.toArray(), patternRadioChecked, selectedIndex);
                                    return;
                                }
                                if (indexType == 1) {
                                    choosePatternsToExport(paramInt, patternRadioChecked, selectedIndex);
                                    return;
                                }
                                if (indexType == 2) {
                                    chooseBanksToExport(paramInt, patternRadioChecked, selectedIndex);
                                }
                            }
                        }).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.DISMISS)
                .create();
        // Stored before show, so a second call returns early; the dismiss listener below clears it
        // on any kind of close.
        this.activeDialog2 = expDialog;
        expDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface paramAnonymousDialogInterface) {
                activeDialog2 = null;
            }
        });
        expDialog.show();
    }

    @Override
    public void exportSamplesWithPrompt(final PreferenceStore.PreferencesAccess paramPreferencesAccess, final Callback paramCallback) {
        new FileBrowserDialog(this.activity, 0)
                .setFolderType(18)
                .setAllowExternal(PresetStrings.allowExternal)
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String filePath) {
                        loadMidiSettingsAsync(filePath, paramPreferencesAccess, paramCallback);
                    }
                })
                .show();
    }

    /**
     * Ends the multi-pattern flow. An empty pattern list shows a type-specific notice; title and
     * message stay null for types other than 7 and 9. Type 9 calls showExportCountDialog with
     * separate forced to false and the chosen channel. Type 7 passes separate and channel -1, and
     * other types are logged.
     */
    public void exportSelectedPatterns(int exportType, int[] patterns, boolean separate, int channel) {
        if (patterns.length == 0) {
            Resources resources = getResources();
            String title;
            String message;
            if (exportType != 7) {
                if (exportType != 9) {
                    title = null;
                    message = null;
                } else {
                    title = resources.getString(Strings.noPatternsMidiTitle);
                    message = resources.getString(Strings.noPatternsMidiMessage);
                }
            } else {
                title = resources.getString(Strings.noPatternsAudioTitle);
                message = resources.getString(Strings.noPatternsAudioMessage);
            }
            new DialogBuilder(activity).setTitle(title).setMessage(message).setPositiveButton(resources.getString(Strings.ok), DialogListeners.DISMISS).show();
            return;
        }
        if (exportType != 7) {
            if (exportType == 9) {
                showExportCountDialog(exportType, false, channel, patterns, null, null);
                return;
            }
            AppLog.error("ERROR: Unsupported exportType ", exportType);
            return;
        }
        showExportCountDialog(exportType, separate, -1, patterns, null, null);
    }

    @Override
    public void setPadParams(final int patternType, final int patternIndex, final int importMethod, final boolean usePicker) {
        boolean multiple = importMethod == 2;
        final boolean checkUnsaved = !multiple;
        if (StorageChoice.shouldOffer(activity, 2)) {
            ExportInfo info = createExportInfo(patternType, multiple, patternIndex);
            StorageChoice.offerWithInfo(activity, info.folderType, info.prefix, info.message, 2, new Callback() {
                @Override
                public void onComplete() {
                    ExportController.this.promptPatternFileImport(patternType, patternIndex, importMethod, checkUnsaved, usePicker);
                }
            });
            return;
        }
        promptPatternFileImport(patternType, patternIndex, importMethod, checkUnsaved, usePicker);
    }

    /**
     * Shows a sample-rate warning in the cases below, then dispatches on type. Since && binds
     * before ||, the warning shows when the rate is at least 44100 and differs from the device, or
     * is above it. With a device at 48000, 44100 and 96000 warn but 32000 does not; at 44100,
     * 48000 warns but 22050 does not. Types 0 to 7 each go to their prompt; any other does
     * nothing.
     */
    public void confirmSampleRate(final PresetFile.SampleData settings, final int type, final boolean split, final int[] patterns, final int[] tracks, final int[] groups, final int target, final boolean flag, final int option, final boolean resample, boolean checkRate) {
        int deviceRate = AudioDefaults.host.getSampleRate();
        boolean instant = false;
        if (checkRate) {
            int rate = settings.sampleRate;
            if (rate >= 44100 && rate != deviceRate || rate > deviceRate) {
                Resources resources = getResources();
                View view = LayoutInflater.from(activity).inflate(Layouts.sampleRateDialog, null);
                // Types 5 and 6 use recording wording in the three texts; other types use export
                // wording.
                if (type == 6 || type == 5) {
                    instant = true;
                }
                TextView warningView = (TextView) view.findViewById(Ids.rateWarningText);
                TextView hintView = (TextView) view.findViewById(Ids.rateHintText);
                TextView noteView = (TextView) view.findViewById(Ids.rateNoteText);
                warningView.setText(resources.getString(Strings.sampleRateWarning, String.valueOf(settings.sampleRate), String.valueOf(deviceRate),
                        resources.getString(instant ? Strings.instantRecordingWord : Strings.exportWord)));
                hintView.setText(resources.getString(Strings.sampleRateHint, String.valueOf(settings.sampleRate),
                        resources.getString(instant ? Strings.recordingWord : Strings.exportWord)));
                noteView.setText(resources.getString(Strings.sampleRateNote, resources.getString(instant ? Strings.instantRecordingWord : Strings.exportWord)));
                new DialogBuilder(activity).setTitle(resources.getString(Strings.sampleRateTitle)).setView(view)
                        .setPositiveButton(resources.getString(Strings.continueAnyway), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Re-entering with checkRate false skips the warning and reaches
                                // the dispatch below with unchanged settings.
                                ExportController.this.confirmSampleRate(settings, type, split, patterns, tracks, groups, target, flag, option, resample, false);
                            }
                        }).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.DISMISS).show();
                return;
            }
        }
        switch (type) {
            case 0:
                showSaveDialog(settings, split, tracks, groups, flag, option);
                return;
            case 1:
                promptAudioExport(settings, split, tracks, groups);
                return;
            case 2:
                // An empty tracks array becomes -1.
                promptExportBank(settings, tracks.length != 0 ? tracks[0] : -1, resample);
                return;
            case 3:
                // Empty arrays turn into -1 for track and group, so a bank export from
                // chooseExportChannelFor arrives with track -1.
                exportPatternOrBankToFile(settings, tracks.length == 0 ? -1 : tracks[0], groups.length != 0 ? groups[0] : -1, target, flag);
                return;
            case 4:
                exportSelectionToFile(settings, tracks, groups, target, flag);
                return;
            case 5:
                promptInstantExport(settings);
                return;
            case 6:
                exportDeviceSetup();
                return;
            case 7:
                promptMultiAudioExport(settings, split, patterns, flag, option);
                return;
            default:
                return;
        }
    }

    @Override
    public void onLoadingChanged(final boolean usePicker) {
        if (StorageChoice.shouldOffer(activity, 2)) {
            StorageChoice.offer(activity, 1, 2, new Callback() {
                @Override
                public void onComplete() {
                    ExportController.this.promptExportFile(true, usePicker);
                }
            });
            return;
        }
        promptExportFile(true, usePicker);
    }

    /**
     * Adds the recording overlay only when this controller's container is the root container. The
     * view is styled, made non-focusable and non-clickable, and added at the top-left after a 110
     * ms delay. The static field is set at once, before the delayed add.
     */
    public void showRecordingOverlay() {
        final ViewGroup overlayParent = getRootContainer();
        if (overlayParent != this.container) {
            return;
        }
        final DynamicSolidTextView infoView = (DynamicSolidTextView) LayoutInflater.from(this.activity).inflate(Layouts.recordingInfo, null);
        infoView.setTypeface(AppFlags.typeface);
        infoView.setTextColor(ColorFilters.textColor());
        infoView.setBackgroundColor(ColorFilters.backgroundColor());
        infoView.setFocusable(false);
        infoView.setClickable(false);
        this.container.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Content height is read only when the delayed task runs; a height of 0 falls back
                // to 60, or to 120 when DeviceInfo.isLargeScreen is true.
                int overlayHeight = ExportController.this.getContentHeight();
                if (overlayHeight == 0) {
                    if (!DeviceInfo.isLargeScreen()) {
                        overlayHeight = 60;
                    } else {
                        overlayHeight = 120;
                    }
                }
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, overlayHeight);
                overlayParent.addView(infoView, params);
                infoView.setX(0.0F);
                infoView.setY(0.0F);
            }
        }, 110L);
        recordingOverlay = infoView;
    }

    @Override
    public void onModeChanged(final boolean usePicker) {
        if (!usePicker && StorageChoice.shouldOffer(activity, 0)) {
            StorageChoice.offer(activity, 19, 0, new Callback() {
                @Override
                public void onComplete() {
                    ExportController.this.promptImportFile(true, usePicker);
                }
            });
            return;
        }
        promptImportFile(true, usePicker);
    }

    /**
     * Loads a scene file into a pattern. Picker mode stores patternIndex in a Bundle under request
     * 106, read back in onActivityResult. Otherwise the browser for folder type 20 loads into
     * patternIndex when it is in range, or asks for a pattern first.
     */
    public void importPattern(final int patternIndex, boolean usePicker) {
        if (usePicker) {
            Bundle paramBundle = new Bundle();
            paramBundle.putInt("patternIndex", patternIndex);
            openDocumentPicker(106, 20, paramBundle);
            return;
        }

        new FileBrowserDialog(activity, 0)
                .setFolderType(20)
                .setAllowExternal(PresetStrings.allowExternal)
                .setTitlePrefix(patternIndex != -1 ? ViewUtil.patternLabel(patternIndex) + ": " : null)
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(final String filePath) {
                        if (patternIndex >= 0 && patternIndex < Limits.patternSlots) {
                            ExportController.this.loadScene(filePath, patternIndex);
                            return;
                        }
                        ExportController.this.openPatternIndexPicker(new ItemPicker() {
                            @Override
                            public void onPicked(int index) {
                                ExportController.this.loadScene(filePath, index);
                            }
                        });
                    }
                })
                .show();
    }

    @Override
    public void onSlotToggled(final int patternIndex, final boolean usePicker) {
        if (!usePicker && StorageChoice.shouldOffer(activity, 0)) {
            String trackLabel = patternIndex != -1 ? ViewUtil.patternLabel(patternIndex) + ": " : null;
            StorageChoice.offerForTarget(activity, 20, trackLabel, 0,
                    new Callback() {
                        @Override
                        public void onComplete() {
                            importPattern(patternIndex, usePicker);
                        }
                    });
            return;
        }
        importPattern(patternIndex, usePicker);
    }

    /**
     * Save dialog for the sample held by loadParams, in folder type 16, with a suggested path
     * built below from its origin. A help button is added when PlaybackGuard.hasHelpLink is true.
     * The chosen path, both numbers and the flag go to saveSample with true as its last argument.
     */
    public void showSaveInstantDialog(final int paramInt1, final int paramInt2, final boolean paramBoolean) {
        // Nothing was loaded yet, so there is no sample to save and no dialog is shown.
        if (SoundSetController.loadParams == null) {
            return;
        }
        final Resources resources = getResources();
        LoadParams params = SoundSetController.loadParams;
        final SampleData sSlot = params.sample;

        String origin = params.origin;
        if (origin != null) {
            // Files under the app's own directory get no suggested path. Asset-folder sources
            // are redirected to the folder-type-16 folder. Local files keep their own folder with
            // the folder-type-16 extension.
            if (origin.startsWith(StoragePaths.getTempDir(activity.getPackageName()).getAbsolutePath())) {
                origin = null;
            } else {
                // For example, an origin whose base name is kick becomes kick plus the folder-16
                // extension, either beside the original or in the folder-16 folder.
                String filename = PresetStrings.baseName(origin) + PresetStrings.extension(16);
                if (PresetStrings.isFileSystemPath(origin)) {
                    origin = PresetStrings.join(PresetStrings.parentOf(origin), filename);
                } else {
                    origin = PresetStrings.join(PresetStrings.folderPath(16), filename);
                }
            }
        }
        FileBrowserDialog localFileBrowserDialog = new FileBrowserDialog(this.activity, 2)
                .setFolderTypeWithPath(16, origin)
                .setAllowExternal(true)
                .setOverwriteMessageProvider(new FileBrowserDialog.OverwriteMessageProvider() {
                    @Override
                    public String getMessage(String path) {
                        StringBuffer localStringBuffer = new StringBuffer();
                        localStringBuffer.append(resources.getString(Strings.overwriteFileMessage, PresetStrings.baseName(path), PresetStrings.typeName(16)));
                        localStringBuffer.append("\n\n");
                        localStringBuffer.append(resources.getString(Strings.exportNote, resources.getString(Strings.exportNoteDevice)));
                        return localStringBuffer.toString();
                    }
                })
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(String path) {
                        // The sample shown when the dialog opened is saved, even if
                        // loadParams changes afterwards.
                        ExportController.this.saveSample(sSlot, path, paramInt1, paramInt2, paramBoolean, true);
                    }
                });
        if (PlaybackGuard.hasHelpLink()) {
            localFileBrowserDialog.addButton(resources.getString(Strings.helpButton), new View.OnClickListener() {
                @Override
                public void onClick(View paramAnonymousView) {
                    ExportController.this.refreshState();
                }
            });
        }
        localFileBrowserDialog.show();
    }

    /**
     * importMethod 0 is single, 1 indexed and 2 multiple. Only a single import with checkUnsaved
     * and modified settings gets the warning, whose OK re-enters with checkUnsaved false. Picker
     * mode saves patternType, patternIndex and the method for request 101. In the browser, indexed
     * imports need an in-range index or ask for one, while other methods load with -1. Multiple
     * imports also get the help button when one is available.
     */
    public void promptPatternFileImport(final int patternType, final int patternIndex, final int importMethod, boolean checkUnsaved, final boolean usePicker) {
        boolean single = importMethod == 0;
        final boolean indexed = importMethod == 1;
        boolean multiple = importMethod == 2;
        Resources resources = getResources();
        ExportInfo info = createExportInfo(patternType, multiple, patternIndex);
        if (single && checkUnsaved && settings.isModified()) {
            String typeName = PresetStrings.typeName(info.folderType);
            new DialogBuilder(activity)
                    .setTitle(resources.getString(Strings.confirmLoadTitle, typeName, "") + "?\n" + resources.getString(Strings.unsavedWarning),
                            ButtonImages.getIcon(Icons.WARNING))
                    .setMessage(resources.getString(Strings.loadReplaceMessage, typeName, PresetStrings.typeName(19)))
                    .setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ExportController.this.promptPatternFileImport(patternType, patternIndex, importMethod, false, usePicker);
                        }
                    }).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.DISMISS).show();
            return;
        }
        if (usePicker) {
            Bundle bundle = new Bundle();
            bundle.putInt("patternType", patternType);
            bundle.putInt("patternIndex", patternIndex);
            bundle.putInt("ptrnImportMethod", importMethod);
            openDocumentPicker(101, info.folderType, bundle);
            return;
        }
        FileBrowserDialog fbDialog = new FileBrowserDialog(activity, 0)
                .setFolderType(info.folderType)
                .setAllowExternal(PresetStrings.allowExternal)
                .setTitlePrefix(info.prefix)
                .setExtraInfo(info.message)
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(final String filePath) {
                        if (indexed) {
                            if (patternIndex >= 0 && patternIndex < Limits.patternSlots) {
                                ExportController.this.loadFile(filePath, patternType, patternIndex, importMethod);
                                return;
                            }
                            ExportController.this.openPatternIndexPicker(new ItemPicker() {
                                @Override
                                public void onPicked(int index) {
                                    ExportController.this.loadFile(filePath, patternType, index, importMethod);
                                }
                            });
                            return;
                        }
                        ExportController.this.loadFile(filePath, patternType, -1, importMethod);
                    }
                });
        if (multiple && PlaybackGuard.hasHelpLink()) {
            fbDialog.addButton(resources.getString(Strings.helpButton), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExportController.this.refreshState();
                }
            });
        }
        fbDialog.show();
    }

    /**
     * Handler for instant-recording overlay messages: what 0 removes the overlay, what 1 shows it,
     * and anything else is ignored. It holds the controller through a WeakReference, so a message
     * arriving after the controller is collected does nothing.
     */
    public static class RecordingHandler extends BaseHandler {
        public final WeakReference controllerRef;

        public RecordingHandler(ExportController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message message) {
            ExportController controller = (ExportController) controllerRef.get();
            if (controller != null) {
                int what = message.what;
                if (what != 0) {
                    if (what == 1) {
                        controller.showRecordingOverlay();
                        return;
                    }
                } else {
                    controller.removeRecordingOverlay();
                }
            }
        }
    }

    /**
     * Result of createExportInfo; -1 and null mean the message type set nothing.
     */
    public static class ExportInfo {
        public int folderType = -1;
        public String prefix = null;
        public String message = null;
    }

    /**
     * Runs a Callback carried in message.obj, as loadMidiSettingsAsync sends it, but only while
     * the controller is still reachable through its WeakReference. Any other obj is ignored.
     */
    public static class CallbackHandler extends BaseHandler {
        public final WeakReference controllerRef;

        public CallbackHandler(ExportController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message message) {
            if ((ExportController) controllerRef.get() != null) {
                Object obj = message.obj;
                if (obj instanceof unnamed.Callback) {
                    unnamed.Callback callback = (unnamed.Callback) obj;
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            }
        }
    }

    /** Watches the song while the screen is attached: when it stops, the watcher ends too. */
    public EffectBank playbackCallback = new EffectBank() {
        @Override
        public void execute() {
            // The check is posted to container so that refresh and release run on the UI thread.
            // While playback is active, the engine state is refreshed on each call.
            ExportController.this.container.post(new Runnable() {
                @Override
                public void run() {
                    if (Limits.isPlaybackActive()) {
                        ExportController.this.settings.refresh();
                    } else {
                        ExportController.this.releasePendingTask();
                    }
                }
            });
        }
    };

    /** The tracks an instant recording can take alone: the instrument tracks, then the audio tracks. */
    public String[] getExportChannelLabels() {
        // One label per instrument track, followed by one per audio track: with 8 instruments and
        // 4 audio tracks there are 12 labels, and position 9 reads audioName(1).
        String[] labels = new String[Limits.instrumentCount + Limits.audioCount];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = i < Limits.instrumentCount ? NoteNameFormatter.instrumentName(i)
                    : NoteNameFormatter.audioName(i - Limits.instrumentCount);
        }
        return labels;
    }

    /** An instant recording of one track: the track is selected, then recorded as usual. */
    public void exportInstantRecordingAt(int channel) {
        // Positions below instrumentCount select an instrument track (second argument 0). Higher
        // positions subtract instrumentCount and select an audio track (second argument 1), so
        // with 8 instruments position 10 selects audio track 2. A fresh SampleData then goes to
        // promptInstantExport.
        if (channel < Limits.instrumentCount) {
            settings.selectTrack(channel, 0);
        } else {
            settings.selectTrack(channel - Limits.instrumentCount, 1);
        }
        promptInstantExport(new PresetFile.SampleData());
    }

    /** Live output is recorded like an instant recording. */
    public void exportDeviceSetup() {
        promptInstantExport(new PresetFile.SampleData());
    }
}
