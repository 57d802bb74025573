package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.seekbar.HorizontalSeekBar;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.audio.view.WaveformDetailVisualizer;
import com.jalvilix.audio.view.WaveformMarkers;
import com.jalvilix.audio.view.WaveformVisualizer;
import com.jalvilix.gstompercommon.AbsDocumentProvider;
import com.jalvilix.gstompercommon.BaseActivity;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class SoundSetController extends BaseScreen {
    public static boolean transferLocked;
    /**
     * Both lock flags are changed only under the class monitor, but the isEditLocked and
     * isTransferActive getters read them without it.
     */
    public static boolean editLocked;
    public static Dialog pendingDialog = null;
    public static String pendingName = null;
    /**
     * Counts calls to shouldRetryPoll between two true results.
     */
    public static int loadingCount = 0;
    public static String currentFileName = null;
    public static String currentSamplePath = null;
    public static boolean cleanupPending = false;
    public static boolean shareEnabled = false;
    public static Dialog errorDialog = null;
    public static String errorMessage = null;
    public static Dialog infoDialog = null;
    public static Dialog patternDialog = null;
    public int currentIndex;
    public String currentName;
    public String currentPresetName;
    public String currentSampleName;
    public Dialog dialogPending = null;
    public Dialog confirmDialogLocal = null;
    public Dialog infoDialogLocal = null;

    // Checks whether the captured sample can be stored and reports the reason if it cannot
    public EffectBank sampleLoadCallback = new EffectBank() {
        @Override
        public void execute() {
            // Checks run in a fixed order and only the first failing one reports: no sample data
            // gives 99, a locked state releases the pending task, the longest take gives 3, and
            // too little storage gives 2.
            final PresetFile.SampleData sampleData = settings.getRecordingFile();
            if (sampleData == null) {
                // Results are posted to the handler so that the dialogs open on the handler's
                // thread, not on the thread running this callback.
                container.post(new Runnable() {
                    public void run() {
                        saveCapturedSample(99);
                    }
                });
                return;
            }
            if (!Limits.isUnlocked()) {
                container.post(new Runnable() {
                    public void run() {
                        releasePendingTask();
                    }
                });
                return;
            }
            // Recorded bytes over the bytes per second give the whole seconds recorded, checked
            // against the longest take.
            if (PresetFile.exceedsMaxLength(AudioDefaults.host.livePreset.getRecordedBytes() / sampleData.bytesPerSecond())) {
                container.post(new Runnable() {
                    public void run() {
                        saveCapturedSample(3);
                    }
                });
                return;
            }
            try {
                // The second argument is the storage used since recording began.
                if (PresetFile.exceedsFreeSpace(sampleData.freeSpaceAtStart, sampleData.freeSpaceAtStart - StorageDirs.getFreeSpace(activity))) {
                    container.post(new Runnable() {
                        public void run() {
                            saveCapturedSample(2);
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    };
    public Dialog statusDialog = null;
    public Dialog detailDialog = null;

    public ProgressTimer progressTimer;

    public SoundSetController(GprdBaseActivity genActivity, ProgressTimer genProgressTimer) {
        super(genActivity, null);
        progressTimer = genProgressTimer;

        // One listener is shared by both helpers, so dismissals from either one end in
        // onDialogDismissed.
        DialogHelperBase.OnDoneListener callback = new DialogHelperBase.OnDoneListener() {
            @Override
            public void onDone() {
                onDialogDismissed();
            }
        };

        // 初始化SceneCopyDialog和PatternCopyDialogs
        listController = new SceneCopyDialog(genActivity, genProgressTimer, callback);
        mixerControl = new PatternCopyDialogs(genActivity, genProgressTimer, callback);
    }

    public static boolean isEditLocked() {
        return editLocked;
    }

    public static boolean isTransferActive() {
        return transferLocked;
    }

    public static synchronized void unlockEdit() {
        if (!editLocked) {
            return;
        }
        editLocked = false;
    }

    public static synchronized void unlockTransfer() {
        // Sticky is set before the early return, so it becomes true even when no transfer lock was
        // held.
        Mixer.sticky = true;
        if (!transferLocked) {
            return;
        }
        transferLocked = false;
    }

    /**
     * Returns true on every fourth call and then restarts the count: calls 1 to 3 return false and
     * call 4 returns true. The counter is not synchronized.
     */
    public static boolean shouldRetryPoll() {
        loadingCount++;
        if (loadingCount >= 4) {
            loadingCount = 0;
            return true;
        }
        return false;
    }

    /**
     * Kind 1 prefixes the track name and kind 2 the sequence name. Any other kind returns the
     * plain title.
     */
    public static String buildTitle(int kind, int index, Resources r) {
        String base = r.getString(Strings.sampleTitle);

        switch (kind) {
            case 1:
                return NoteNameFormatter.instrumentName(index) + ": " + base;
            case 2:
                return NoteNameFormatter.audioName(index) + ": " + base;
        }
        return base;
    }

    public static float getScaleFactor() {
        return DeviceInfo.isLargeScreen() ? 0.9405f : 0.855f;
    }

    /**
     * For a large screen this gives 0.61325 / (0.9405 * 0.525), about 1.2420. Otherwise it gives
     * 0.61325 / (0.855 * 0.525), about 1.3662.
     */
    public static float getInverseScale() {
        return 0.61325f / (getScaleFactor() * 0.525f);
    }

    public static boolean tryLockEdit() {
        // The check and the set happen inside one class-monitor block, the same monitor used by
        // unlockEdit, so only one caller can win the lock.
        synchronized (SoundSetController.class) {
            if (!editLocked) {
                editLocked = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Taking the transfer lock clears Mixer.sticky, and unlockTransfer sets it again.
     */
    public static synchronized boolean tryLockTransfer() {
        if (transferLocked) return false;
        transferLocked = true;
        Mixer.sticky = false;
        return true;
    }

    /**
     * An enabled box starts checked. A disabled box is unchecked, disabled and set to GONE, so it
     * takes no layout space.
     */
    public static CheckBox findCheckBox(View view, int id, boolean enabled) {
        CheckBox box = (CheckBox) view.findViewById(id);
        if (enabled) {
            box.setChecked(true);
            return box;
        }
        box.setChecked(false);
        box.setEnabled(false);
        box.setVisibility(View.GONE);
        return box;
    }

    public void bindMainButtons(View v) {
        ViewUtil.styleTitle(v.findViewById(Ids.panelHeader));
        final Resources res = getResources();
        ViewUtil.findView(v, Ids.resetSceneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmResetScene();
            }
        });

        ViewUtil.findView(v, Ids.clearAllButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title gets a question mark and, when there are unsaved changes, a warning on
                // a second line.
                String confirm = res.getString(Strings.confirmTemplate, res.getString(Strings.clearAllLabel), "") + "?";
                String confirmRefLost = res.getString(Strings.confirmTemplate, res.getString(Strings.clearAllLabel), "");
                if (settings.isModified())
                    confirm += "\n" + res.getString(Strings.unsavedWarning);
                new DialogBuilder(activity)
                        .setTitle(confirm)
                        .setIcon(Icons.alert)
                        .setMessage(res.getString(Strings.clearMessage))
                        .setPositiveButton(res.getString(Strings.confirmLabel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onDialogDismissed();
                                settings.resetEngine(null);
                                settings.clearModified();
                                settings.refresh();
                            }
                        })
                        .setNegativeButton(res.getString(Strings.cancelLabel), DialogListeners.DISMISS)
                        .show();
            }
        });

        ViewUtil.findView(v, Ids.openItemButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPatternIndexPicker(new ItemPicker() {
                    @Override
                    public void onPicked(int i) {
                        String category = ViewUtil.patternLabel(i);
                        // A NullPointerException from showCopyDialog is ignored, so the pick then has no
                        // effect.
                        try {
                            listController.showCopyDialog(i, category, 3);
                        } catch (NullPointerException e) {
                        }
                    }
                });
            }
        });
        ViewUtil.findView(v, Ids.removeItemButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPatternIndexPicker(new ItemPicker() {
                    @Override
                    public void onPicked(int i) {
                        try {
                            listController.showConfirmDialog(i);
                        } catch (NullPointerException e) {
                        }
                    }
                });
            }
        });
    }

    public void resetValueDefault(int i) {
        runEditTask(i, 0f);
    }

    /**
     * When browsable, the pick goes to the document picker under request code 103, with the
     * pattern index in the extras. Otherwise the in-app browser loads the file directly. An index
     * of -1 leaves the title without a pattern prefix.
     */
    public void showPatternPicker(final int typeId, final int patternIndex, boolean browsable) {
        final Resources res = getResources();
        if (browsable) {
            Bundle extras = new Bundle();
            extras.putInt("patternIndex", patternIndex);
            openDocumentPicker(103, typeId, extras);
        } else {
            final FileBrowserDialog dialog = new FileBrowserDialog(activity, 0)
                    .setFolderTypeWithFlag(typeId,
                            typeId == 2)
                    .setTitlePrefix(patternIndex != -1 ?
                            ViewUtil.patternLabel(patternIndex) + ": " : null)
                    .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                        @Override
                        public void onFileChosen(String path) {
                            loadSoundSet(path, patternIndex);
                        }
                    });

            if (Features.isEnabled()) {
                final String btn = res.getString(Strings.refreshLabel);
                dialog.addButton(btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refreshState();
                    }
                });
            }
            dialog.show();
        }
    }

    public void showSampleLoader(final int drumSeqIndex, final int typeId, boolean browsable) {
        final Resources res = getResources();
        // The track's active pattern must be a DeviceSlot, or this cast throws.
        final DeviceParams param = ((DeviceSlot) settings.instrumentTracks[drumSeqIndex].activePattern).params;
        final boolean isEnabled = param.enabled;

        // An enabled track is switched off while files are previewed. Only a cancel switches it
        // back on, and a confirm leaves it off.
        if (isEnabled) {
            param.enabled = false;
            settings.selectTrack(drumSeqIndex, 0);
        }
        if (browsable) {
            Bundle extras = new Bundle();
            extras.putInt("drumSeqIndex", drumSeqIndex);
            // Request code 122 marks a sample result, and the track index travels in the extras.
            openDocumentPicker(122, typeId, extras);
        } else {
            FileBrowserDialog dialog = new FileBrowserDialog(activity, 1);
            dialog.setFolderTypeWithFlag(typeId, typeId == 5);
            dialog.setTitlePrefix(NoteNameFormatter.instrumentName(drumSeqIndex) + ": ");
            dialog.setPreloadCallback(new FileBrowserDialog.FileCallback() {
                @Override
                public void onFileChosen(final String path) {
                    final SetInfo info;
                    // Type 22 is read with SampleFormats and every other type with SampleReader.
                    if (typeId == 22)
                        info = SampleFormats.loadFrom(path);
                    else
                        info = SampleReader.read(path);
                    // Progress is shown, and the listener passed, only for type 5 files in a
                    // format SampleFormats does not support.
                    final boolean isWave = (typeId == 5 && !SampleFormats.isSupported(info.type));
                    if (isWave) {
                        // The range of 100 matches the percentage values sent to onProgress.
                        progressTimer.begin(100);
                    }
                    final EditCallback listener = new EditCallback() {
                        @Override
                        public void onEdit() {
                            progressTimer.advance(1);
                        }

                        @Override
                        public void onProgress(int i) {
                            progressTimer.setProgress(i);
                        }
                    };
                    // The load runs on background queue 3, and the progress timer is dismissed
                    // even when the load fails or progress was never shown.
                    BackgroundTasks.execute(3, new Runnable() {
                        public void run() {
                            try {
                                param.loadSample(info, isWave ? listener : null);
                                if (FileBrowserDialog.autoPreview) {
                                    // With autoPreview on, each preview is played at velocity 127
                                    // once it has loaded.
                                    settings.sendInstrumentEvent(drumSeqIndex, (byte) 127, false);
                                }
                            } catch (Exception e) {
                                logError("Unable to load Sample '" + path + "'!", e);
                            } finally {
                                progressTimer.finish();
                            }
                        }
                    });
                }
            });
            dialog.setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                @Override
                public void onFileChosen(String path) {
                    onDialogDismissed();
                    // The previewed sample is committed, and the path is stored in a static field
                    // shared by every instance.
                    param.commit();
                    settings.selectTrack(drumSeqIndex, 0);
                    currentSamplePath = path;
                    settings.refresh();
                }
            });
            dialog.setOnCancel(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface paramDialogInterface) {
                    try {
                        // If restore throws, the error is only logged and a track that was enabled
                        // stays off.
                        param.restore();
                        if (isEnabled) {
                            param.enabled = true;
                            settings.selectTrack(drumSeqIndex, 0);
                        }
                    } catch (RuntimeException e) {
                        logError("Unable to restore the original Sample!", e);
                    }
                }
            });
            dialog.setNeutralListenerWithPreview(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.sendInstrumentEvent(drumSeqIndex, (byte) 127, false);
                }
            }, new FileBrowserDialog.PreviewToggleCallback() {
                @Override
                public void onPreviewChanged(boolean isStart) {
                    settings.setAutoPreview(isStart);
                }
            });
            if (Features.isEnabled()) {
                String btn = res.getString(Strings.refreshLabel);
                dialog.addButton(btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        refreshState();
                    }
                });
            }
            dialog.show();
        }
    }

    public void bindSecondaryButtons(View v) {
        ViewUtil.styleTitle(v.findViewById(Ids.panelHeader));
        Resources res = getResources();

        ViewUtil.findView(v, Ids.refreshButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                exportAllPatterns();
            }
        });
        ViewUtil.findView(v, Ids.exportButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showExportOptions(0);
            }
        });
        ViewUtil.findView(v, Ids.slot7Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectSlot(7);
            }
        });

        ViewUtil.findView(v, Ids.sampleButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                exportAllBanks();
            }
        });
        ViewUtil.findView(v, Ids.slot9Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectSlot(9);
            }
        });

        ViewUtil.findView(v, Ids.stopButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onPlaybackStopped();
            }
        });
    }

// This file is one part of the SoundSetController class. It holds the background sample edit
// task, the preset browser dialog, and the helpers that bind the about and control views.
// Members used here but declared in other parts:
//   public SoundSetController(GprdBaseActivity activity, ProgressTimer timer)
//   public static Resources getResourcesF(SoundSetController controller)
//   public static void dispatchIntentG(SoundSetController controller, Intent intent)
//   public static Resources getResourcesH(SoundSetController controller)
//   public static void dispatchIntentI(SoundSetController controller, Intent intent)
//   public static Resources getResourcesJ(SoundSetController controller)
//   public static void dispatchIntentK(SoundSetController controller, Intent intent)
//   public static void dispatchIntentL(SoundSetController controller, Intent intent)
//   public static void dispatchIntentQ(SoundSetController controller, Intent intent)
//   public static Resources getResourcesU(SoundSetController controller)
//   public static void dispatchIntentV(SoundSetController controller, Intent intent)
//   public static Resources getResourcesW(SoundSetController controller)
//   public static void dispatchIntentX(SoundSetController controller, Intent intent)
//   public static Resources getResourcesY(SoundSetController controller)
//   public static void dispatchIntentZ(SoundSetController controller, Intent intent)
//   public static Resources getResourcesA(SoundSetController controller)
//   public void showSampleLoader(int c, int a, boolean z10)
//   public void onDialogDismissed()
//   public void saveSample(SampleData a, String b, int c, int d, boolean e, boolean f)
//   public void saveCurrentSample(SampleData m10)
//   public void openDocumentPicker(int i10, int i11, Bundle bundle)
//   public void dismissSampleDialog()
//   public void dismissMidiDialog()
//   public void stopAllPlayback()
//   public void resetChannel(int i10)
//   public void cancelPendingThread()
//   public abstract void syncSceneDisplay()
//   public void resetTrackPatterns(int i10)
//   public abstract void refreshPatternList()
//   public void loadPreset(String a, int b, boolean c)
//   public void showSaveDialog(boolean z10, boolean a)
//   public abstract void setPadParams(int p0, int p1, int p2, boolean p3)
//   public abstract void onLoadingChanged(boolean p0)
//   public void auditionSlot(int a)
    /**
     * Shared by all controllers. runEditTask reads it once when an edit starts.
     */
    public static LoadParams loadParams;
    /**
     * Set when a file is chosen in showValueDialog.
     */
    public static String lastRenamedName = null;

    /**
     * Receives the result of runEditTask on the handler's thread and either saves it or closes the
     * edit dialogs.
     */
    public static class SampleEditHandler extends BaseHandler {
        /**
         * Weak references keep a queued message from holding the controller and its params alive.
         * If either has been collected, the result is dropped without any action.
         */
        public final WeakReference activityRef;
        public final WeakReference paramsRef;

        public SampleEditHandler(SoundSetController controller, LoadParams loadParams) {
            activityRef = new WeakReference<>(controller);
            paramsRef = new WeakReference<>(loadParams);
        }

        @Override
        public void handleMessage(Message msg) {
            SoundSetController controller = (SoundSetController) activityRef.get();
            LoadParams loadParams = (LoadParams) paramsRef.get();
            if (controller == null || loadParams == null) {
                return;
            }

            SampleData data = (SampleData) msg.obj;
            // A null result means the edit threw, was cancelled or produced no new data, as with
            // copy. The dialogs are closed and the timer stopped instead of saving.
            if (data == null) {
                controller.dismissSampleDialog();
                controller.dismissMidiDialog();
                controller.progressTimer.finish();
            } else if (loadParams.hasSample()) {
                // With a loaded sample the edited data is saved as the current sample. Otherwise
                // it is saved as a new sample under the params' file name, screen and slot.
                controller.saveCurrentSample(data);
            } else {
                controller.saveSample(data, loadParams.fileName(), loadParams.bank, loadParams.program, false, true);
            }
        }
    }

    // Closes the sample editor's Edit menu and process dialog after an edit that gave no sample.
    public void dismissMidiDialog() {
        if (dialogU != null) {
            dialogU.dismiss();
        }
        if (processDialog != null) {
            processDialog.dismiss();
        }
    }

    // A cancelled edit leaves the sample as it was; the user is told so.
    public void onEditCancelled() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, getResources().getString(Strings.editCancelled), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Runs the chosen sample edit in the background and hands the result to SampleEditHandler.
    public void runEditTask(final int action, final float parameter) {
        // The static params are read once so the task and its handler work on the same object even
        // if loadParams is reassigned while the edit runs.
        final LoadParams totalLoadParams = loadParams;
        // The progress timer is started with a value chosen per action before any work begins.
        // Unknown actions use the same value as paste-like edits without a sample.
        switch (action) {
        case 0:
            progressTimer.begin(500);
            break;
        case 1:
            progressTimer.begin(200);
            break;
        case 2:
        // Paste-like actions pick their timer value by whether a sample is loaded.
        case 3:
        case 4:
        case 5:
            if (totalLoadParams.hasSample()) {
                progressTimer.begin(400);
            } else {
                progressTimer.begin(300);
            }
            break;
        default:
            progressTimer.begin(300);
            break;
        }

        stopAllPlayback();

        final Handler handler = new SampleEditHandler(this, totalLoadParams);
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                SampleData sampleData = null;
                try {
                    // Progress from the edit routines is forwarded to this controller's timer.
                    EditCallback editCallback = new EditCallback() {
                        @Override
                        public void onEdit() {
                            SoundSetController.this.progressTimer.advance(1);
                        }
                        @Override
                        public void onProgress(int progress) {
                            SoundSetController.this.progressTimer.setProgress(progress);
                        }
                    };

                    switch (action) {
                    case 0: {
                        // Cut moves the cursor to the selection start and writes the selection to
                        // the clipboard file. Only then is it removed, so the clipboard is written
                        // before the sample changes.
                        totalLoadParams.setCursor(totalLoadParams.selectionStart());
                        totalLoadParams.clearSelection();
                        SampleLoader.save(SampleEditing.extract(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback), totalLoadParams.clipboardPath(), editCallback);
                        sampleData = SampleEditing.remove(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 1: {
                        // Copy writes only the clipboard file. sampleData stays null, so the
                        // handler dismisses the dialogs rather than saving.
                        SampleLoader.save(SampleEditing.extract(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback), totalLoadParams.clipboardPath(), editCallback);
                        break;
                    }
                    case 2: {
                        SampleData inputData = SampleLoader.load(SampleFiles.open(totalLoadParams.clipboardPath()), editCallback);
                        // Without a sample, the clipboard contents become the whole new sample and
                        // no selection is set.
                        if (totalLoadParams.hasSample()) {
                            SampleData info = inputData;
                            sampleData = SampleEditing.insert(totalLoadParams.sample, inputData, totalLoadParams.cursor(), editCallback);
                            // The clipboard can have a different rate than the current format. Its
                            // frame count is converted to the format rate before it sizes the new
                            // selection.
                            int length = SampleEditing.convertLength(info.rate(), info.frames(), totalLoadParams.format.rate());
                            // The pasted range becomes the selection. With cursor 1000 and a
                            // converted length of 500 it runs from 1000 to 1500, and the cursor
                            // stays at 1000.
                            totalLoadParams.setSelection(totalLoadParams.cursor(), totalLoadParams.cursor() + length, totalLoadParams.cursor(), 2);
                            break;
                        }
                        sampleData = SampleData.copyOf(inputData);
                        break;
                    }
                    case 3: {
                        // Cases 3 to 5 pass totalLoadParams.sample to the edit whether or not
                        // hasSample is true.
                        SampleData inputData = SampleLoader.load(SampleFiles.open(totalLoadParams.clipboardPath()), editCallback);
                        SampleData info = inputData;
                        sampleData = SampleEditing.mix(totalLoadParams.sample, inputData, totalLoadParams.cursor(), true, editCallback);
                        int length = SampleEditing.convertLength(info.rate(), info.frames(), totalLoadParams.format.rate());
                        totalLoadParams.setSelection(totalLoadParams.cursor(), totalLoadParams.cursor() + length, totalLoadParams.cursor(), 2);
                        break;
                    }
                    case 4: {
                        SampleData inputData = SampleLoader.load(SampleFiles.open(totalLoadParams.clipboardPath()), editCallback);
                        SampleData info = inputData;
                        sampleData = SampleEditing.mix(totalLoadParams.sample, inputData, totalLoadParams.cursor(), false, editCallback);
                        int length = SampleEditing.convertLength(info.rate(), info.frames(), totalLoadParams.format.rate());
                        totalLoadParams.setSelection(totalLoadParams.cursor(), totalLoadParams.cursor() + length, totalLoadParams.cursor(), 2);
                        break;
                    }
                    case 5: {
                        SampleData inputData = SampleLoader.load(SampleFiles.open(totalLoadParams.clipboardPath()), editCallback);
                        SampleData info = inputData;
                        sampleData = SampleEditing.overwrite(totalLoadParams.sample, inputData, totalLoadParams.cursor(), editCallback);
                        int length = SampleEditing.convertLength(info.rate(), info.frames(), totalLoadParams.format.rate());
                        totalLoadParams.setSelection(totalLoadParams.cursor(), totalLoadParams.cursor() + length, totalLoadParams.cursor(), 2);
                        break;
                    }
                    case 6: {
                        sampleData = SampleEditing.extract(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 7: {
                        totalLoadParams.setCursor(totalLoadParams.selectionStart());
                        totalLoadParams.clearSelection();
                        sampleData = SampleEditing.remove(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 8: {
                        totalLoadParams.setCursor(totalLoadParams.selectionStart());
                        totalLoadParams.clearSelection();
                        // Fade in and fade out share one routine and differ only in the LoadParams
                        // constant.
                        sampleData = SampleEditing.fade(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), LoadParams.FADE_IN, editCallback);
                        break;
                    }
                    case 9: {
                        totalLoadParams.setCursor(totalLoadParams.selectionStart());
                        totalLoadParams.clearSelection();
                        sampleData = SampleEditing.fade(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), LoadParams.FADE_OUT, editCallback);
                        break;
                    }
                    case 10: {
                        // Actions 10 to 25 call prepareEdit first and then process only the
                        // selected range.
                        totalLoadParams.prepareEdit();
                        sampleData = SampleEditing.reverse(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 11: {
                        totalLoadParams.prepareEdit();
                        sampleData = SampleEditing.silence(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 12: {
                        totalLoadParams.prepareEdit();
                        // Actions 12 to 15 change the gain of the selection by -3, +3, -1 and +1
                        // dB.
                        float gain = Decibels.toGain(-3.0f);
                        sampleData = SampleEditing.amplify(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), gain, editCallback);
                        break;
                    }
                    case 13: {
                        totalLoadParams.prepareEdit();
                        float gain = Decibels.toGain(3.0f);
                        sampleData = SampleEditing.amplify(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), gain, editCallback);
                        break;
                    }
                    case 14: {
                        totalLoadParams.prepareEdit();
                        float gain = Decibels.toGain(-1.0f);
                        sampleData = SampleEditing.amplify(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), gain, editCallback);
                        break;
                    }
                    case 15: {
                        totalLoadParams.prepareEdit();
                        float gain = Decibels.toGain(1.0f);
                        sampleData = SampleEditing.amplify(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), gain, editCallback);
                        break;
                    }
                    case 16: {
                        totalLoadParams.prepareEdit();
                        sampleData = SampleEditing.invert(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 17: {
                        totalLoadParams.prepareEdit();
                        sampleData = SampleEditing.removeDcOffset(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 18: {
                        totalLoadParams.prepareEdit();
                        sampleData = SampleEditing.smooth(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 19: {
                        totalLoadParams.prepareEdit();
                        sampleData = SampleEditing.swapChannels(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 20: {
                        totalLoadParams.prepareEdit();
                        sampleData = SampleEditing.mixToMono(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 21: {
                        totalLoadParams.prepareEdit();
                        sampleData = SampleEditing.dither(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 22: {
                        totalLoadParams.prepareEdit();
                        sampleData = SampleEditing.declip(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 23: {
                        totalLoadParams.prepareEdit();
                        sampleData = SampleEditing.declick(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), editCallback);
                        break;
                    }
                    case 24: {
                        totalLoadParams.prepareEdit();
                        // Actions 24 and 25 normalize to two different target levels (dB) taken
                        // from LoadParams, the ones the buttons show.
                        float level = Decibels.toGain(LoadParams.firstCount);
                        sampleData = SampleEditing.normalize(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), level, editCallback);
                        break;
                    }
                    case 25: {
                        totalLoadParams.prepareEdit();
                        float level = Decibels.toGain(LoadParams.secondCount);
                        sampleData = SampleEditing.normalize(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), level, editCallback);
                        break;
                    }
                    case 26: {
                        float factor = parameter;
                        int start = totalLoadParams.selectionStart();
                        int end = totalLoadParams.selectionEnd();
                        // With ratio 1.0 the selection length is not recomputed. Start and end are
                        // kept as they were, and the cursor moves to start.
                        sampleData = SampleEditing.stretch(totalLoadParams.sample, start, end, 1.0, factor, editCallback);
                        totalLoadParams.setSelection(start, end, start, totalLoadParams.selectionMode);
                        break;
                    }
                    case 27: {
                        float factor = parameter;
                        int start = totalLoadParams.selectionStart();
                        int end = totalLoadParams.selectionEnd();
                        SampleData source = totalLoadParams.sample;
                        double ratio = factor;
                        // The factor and its inverse are passed together. A parameter of 0 gives
                        // an infinite inverse, so this action needs a non-zero value.
                        sampleData = SampleEditing.stretch(source, start, end, ratio, 1.0F / factor, editCallback);
                        // Selection ends are inclusive, so the length is end + 1 - start. With
                        // start 100 and end 199 the length is 100; if stretchedLength returns 200
                        // for the ratio, the new end is 100 + 200 - 1 = 299.
                        int newEnd = SampleEditing.stretchedLength(end + 1 - start, ratio) + start - 1;
                        totalLoadParams.setSelection(start, newEnd, start, totalLoadParams.selectionMode);
                        break;
                    }
                    default:
                        break;
                    }

                    // Only params that hold a sample are marked modified.
                    if (totalLoadParams.hasSample()) {
                        totalLoadParams.markModified();
                    }
                } catch (Exception e) {
                    // Cancellation is routed to onEditCancelled and shows no error message. Every
                    // other exception is reported.
                    if (e instanceof EditCancelledException) {
                        onEditCancelled();
                    } else {
                        logError("Unable to edit Sample!", e);
                    }
                } finally {
                    // The message is sent from finally so the handler runs on every outcome. After
                    // an exception, for action 1 and for unknown action codes, obj stays null and
                    // the handler takes its dismiss path.
                    Message message = new Message();
                    message.obj = sampleData;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Lets the user pick a file for slot targetIndex. With isPreload set, the document picker is
     * opened instead, with the slot passed under "synthSeqIndex", and nothing else changes.
     */
    public void showValueDialog(final int targetIndex, int folderType, boolean isPreload) {
        Resources resources = getResources();
        if (isPreload) {
            Bundle bundle = new Bundle();
            bundle.putInt("synthSeqIndex", targetIndex);
            openDocumentPicker(104, folderType, bundle);
            return;
        }
        // Cleared so a new browse starts with no previewed name.
        currentSampleName = null;

        SynthPanelController params = settings;
        final ChannelParams channelParams = ((ChannelDevice) params.audioTracks[targetIndex].activePattern).params;
        final boolean wasActive = channelParams.active;
        channelParams.beginPreview();
        // The channel is made inactive while the browser is open. Only the cancel path restores
        // it; choosing a file leaves active false here.
        if (wasActive) {
            channelParams.active = false;
            params.refreshTrack(1, targetIndex);
        }
        // The parent entry is offered only for folder type 3.
        FileBrowserDialog browser = new FileBrowserDialog(activity, 1)
            .setFolderType(folderType)
            .setAllowExternal(folderType == 3 ? PresetStrings.showUpEntry : false)
            .setTitlePrefix(NoteNameFormatter.instrumentName(targetIndex) + ": ")
            .setPreloadCallback(new FileBrowserDialog.FileCallback() {
                @Override
                public void onFileChosen(String name) {
                    String previous = currentSampleName;
                    // A pending load is cancelled only when a different name was recorded before.
                    // While currentSampleName is null, a preview never cancels.
                    if (previous != null && !previous.equals(name)) {
                        currentSampleName = name;
                        cancelPendingThread();
                    }
                    loadPreset(name, targetIndex, true);
                }
            })
            .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                @Override
                public void onFileChosen(String name) {
                    // Choosing a file cancels pending loads, resets the slot's patterns and
                    // announces the slot change. The chosen name is kept in the static
                    // lastRenamedName.
                    onDialogDismissed();
                    cancelPendingThread();
                    channelParams.endPreview();
                    resetTrackPatterns(targetIndex);
                    settings.refreshTrack(1, targetIndex);
                    lastRenamedName = name;
                }
            })
            .setOnCancel(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling resets the channel and puts back the active state it had before
                    // browsing.
                    cancelPendingThread();
                    resetChannel(targetIndex);
                    if (wasActive) {
                        channelParams.active = true;
                        settings.refreshTrack(1, targetIndex);
                    }
                }
            })
            .setNeutralListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    auditionSlot(targetIndex);
                }
            });
        if (AppFlags.extraActionEnabled()) {
            browser.addButton(resources.getString(Strings.extraAction), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNoteDialog();
                }
            });
        }
        browser.show();
    }

    /**
     * Confirmation is asked only for non-preload loads when shouldConfirm says so. In every other
     * case the loader opens at once, and the confirmed callback always sees isPreload false.
     */
    public void applyValueChange(final int targetIndex, final boolean isPreload) {
        if (!isPreload && StorageChoice.shouldOffer(activity, 1)) {
            StorageChoice.offerForTarget(activity, 5, NoteNameFormatter.instrumentName(targetIndex) + ": ", 1, new Callback() {
                @Override
                public void onComplete() {
                    showSampleLoader(targetIndex, 5, isPreload);
                }
            });
            return;
        }
        showSampleLoader(targetIndex, 5, isPreload);
    }

    /**
     * Outside link buttons are wired only when links are enabled. Otherwise the listed buttons are
     * hidden and nothing is wired for them.
     */
    public void bindAboutView(View v) {
        ViewUtil.prepareView(v.findViewById(Ids.contentRoot));

        CustomButton versionButton = ViewUtil.findButton(v, Ids.versionButton);
        versionButton.setText(versionButton.getText() + " " + AppFlags.APP_VERSION);
        versionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVersionClicked();
            }
        });

        CustomButton infoButton = ViewUtil.findButton(v, Ids.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInfoClicked();
            }
        });

        CustomButton privacyButton = ViewUtil.findButton(v, Ids.privacyButton);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyDialog.showIfNeeded(activity, null);
            }
        });

        if (AppFlags.linksEnabled()) {
            CustomButton websiteButton = ViewUtil.findButton(v, Ids.websiteButton);
            websiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogActions.confirmOpenLink(activity, new Callback() {
                        @Override
                        public void onComplete() {
                            // If no app can handle the VIEW intent, ActivityNotFoundException is
                            // swallowed and the tap does nothing. The other link buttons follow
                            // the same pattern.
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResources().getString(Strings.websiteUrl)));
                                activity.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton manualButton = ViewUtil.findButton(v, Ids.manualButton);
            manualButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogActions.confirmOpenLink(activity, new Callback() {
                        @Override
                        public void onComplete() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResources().getString(Strings.manualUrl)));
                                activity.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton videosButton = ViewUtil.findButton(v, Ids.videosButton);
            videosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogActions.confirmOpenLink(activity, new Callback() {
                        @Override
                        public void onComplete() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResources().getString(Strings.videosUrl)));
                                activity.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton forumButton = ViewUtil.findButton(v, Ids.forumButton);
            forumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogActions.confirmOpenLink(activity, new Callback() {
                        @Override
                        public void onComplete() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResources().getString(Strings.forumUrl)));
                                activity.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton newsButton = ViewUtil.findButton(v, Ids.newsButton);
            newsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogActions.confirmOpenLink(activity, new Callback() {
                        @Override
                        public void onComplete() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResources().getString(Strings.newsUrl)));
                                activity.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton storeButton = ViewUtil.findButton(v, Ids.storeButton);
            storeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Store links are confirmed like the web links.
                    DialogActions.confirmOpenLink(activity, new Callback() {
                        @Override
                        public void onComplete() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResources().getString(Strings.storeUrl)));
                                activity.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton otherAppsButton = ViewUtil.findButton(v, Ids.otherAppsButton);
            otherAppsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogActions.confirmOpenLink(activity, new Callback() {
                        @Override
                        public void onComplete() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResources().getString(Strings.otherAppsUrl)));
                                activity.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton contactButton = ViewUtil.findButton(v, Ids.contactButton);
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Contact first passes the privacy dialog and then the mail confirmation
                    // before the mail intent is built.
                    PrivacyPolicyDialog.showIfNeeded(activity, new Callback() {
                        @Override
                        public void onComplete() {
                            DialogActions.confirmOpenLink(activity, new Callback() {
                                @Override
                                public void onComplete() {
                                    try {
                                        // The subject is URI-encoded because it holds spaces, a
                                        // colon and parentheses that would otherwise break the
                                        // mailto query.
                                        String subject = AppFlags.APP_NAME + " : Contact (" + AppFlags.APP_VERSION + ")";
                                        Intent i = Intents.create("android.intent.action.VIEW",
                                                Uri.parse("mailto:" + getResources().getString(Strings.contactAddress) + "?subject=" + Uri.encode(subject)));
                                        activity.startActivity(i);
                                    } catch (ActivityNotFoundException e) {
                                    }
                                }
                            });
                        }
                    });
                }
            });
            return;
        }
        ViewUtil.hideView(v, Ids.websiteButton);
        ViewUtil.hideView(v, Ids.manualButton);
        ViewUtil.hideView(v, Ids.videosButton);
        ViewUtil.hideView(v, Ids.forumButton);
        ViewUtil.hideView(v, Ids.newsButton);
        ViewUtil.hideView(v, Ids.storeButton);
        ViewUtil.hideView(v, Ids.contactButton);
    }

    public void updateDialogButton(SampleData2 state) {
        AlertDialog dialog = alertDialog;
        if (dialog != null) {
            // -1 is DialogInterface.BUTTON_POSITIVE. getButton can return null before the dialog
            // is shown, so the button is checked as well as the dialog.
            View button = dialog.getButton(-1);
            if (button != null) {
                button.setEnabled(state.isValid());
            }
        }
    }

    public abstract void setParamEnabled(int sliderIndex, boolean enabled);

    public abstract void refreshPresets();

    public void bindControlButtons(View v) {
        ViewUtil.prepareView(v.findViewById(Ids.contentRoot));

        CustomButton patternsBtn = ViewUtil.findButton(v, Ids.patternListButton);
        patternsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPatternList();
            }
        });

        CustomButton scenesBtn = ViewUtil.findButton(v, Ids.sceneButton);
        scenesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetDialog();
            }
        });

        // Tap and long press both open the save dialog but pass different second flags.
        View saveButton = ViewUtil.findView(v, Ids.saveButton, true);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveDialog(true, true);
            }
        });
        saveButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSaveDialog(true, false);
                return true;
            }
        });

        ViewUtil.findButton(v, Ids.loadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoadingChanged(true);
            }
        });

        // The first argument picks one of three parameters (0, 1 or 2). The third argument is 0 to
        // decrement and 1 to increment.
        ViewUtil.findButton(v, Ids.firstDecButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(0, -1, 0, true);
            }
        });

        ViewUtil.findButton(v, Ids.firstIncButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(0, -1, 1, true);
            }
        });

        ViewUtil.findButton(v, Ids.thirdDecButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(2, -1, 0, true);
            }
        });

        ViewUtil.findButton(v, Ids.thirdIncButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(2, -1, 1, true);
            }
        });

        ViewUtil.findButton(v, Ids.secondDecButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(1, -1, 0, true);
            }
        });

        ViewUtil.findButton(v, Ids.secondIncButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(1, -1, 1, true);
            }
        });
    }

    public void populateNoteList(ListView listView, final int categoryIndex) {
        final Resources resources = getResources();
        final PresetInfo info = PresetInfo.of(categoryIndex);
        final int[] IDs = info.ids();
        String[] paramNames = info.names();
        String[] paramNamesCopy = paramNames;
        // Category 1 shows only the first 24 names. It needs at least 24 names, or arraycopy
        // throws IndexOutOfBoundsException. IDs is not trimmed and is read at the same positions.
        if (categoryIndex == 1) {
            int paramCount = 24;
            paramNamesCopy = new String[paramCount];
            System.arraycopy(paramNames, 0, paramNamesCopy, 0, paramCount);
        }
        final String[] sItems = paramNamesCopy;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, Layouts.valueListItem, sItems) {

            private LayoutInflater mInflater = LayoutInflater.from(activity);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RowHolder holder = null;
                // Recycled rows reuse the holder stored in their tag, so findViewById runs once
                // per inflated row.
                if (convertView == null) {
                    convertView = mInflater.inflate(Layouts.valueListItem, null);
                    holder = new RowHolder();
                    holder.name = (TextView) convertView.findViewById(Ids.itemName);
                    holder.value = (TextView) convertView.findViewById(Ids.itemValue);
                    convertView.setTag(holder);
                } else {
                    holder = (RowHolder) convertView.getTag();
                }

                String name = sItems[position];
                holder.name.setText(name);
                holder.value.setText(PresetInfo.format(info.value(IDs[position]), categoryIndex, resources));

                return convertView;
            }
        };

        // setAdapter resets the scroll, so the first visible position and its pixel offset are
        // saved first and restored after. With item 5 first, its top at 12 and padding 8, the list
        // comes back at item 5, 4 pixels down.
        int top = 0;
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        if (v != null) {
            top = v.getTop() - listView.getPaddingTop();
        }
        listView.setAdapter(adapter);
        listView.setSelectionFromTop(index, top);
    }

    public abstract void setEnabledState(int sliderIndex, boolean enabled);

    public abstract void openNoteDialog();

/**
 * Base screen holding the shared sample and transport state. The static fields are shared by every
 * instance, while the dialog guard and selection fields belong to each instance.
 */
    public static FilterControl filterControl;

    public static PendingTask pendingTask = null;

    /**
     * Starts at most one background task across all instances, because pendingTask is static. It
     * also does nothing unless the root container is currently viewRoot. Being synchronized keeps
     * two callers from both seeing null and starting two tasks.
     */
    public synchronized void startPlaybackThread(EffectBank callback) {
        if (pendingTask == null) {
            ViewGroup viewGroup = getRootContainer();
            if (viewGroup != container) {
                return;
            }
            pendingTask = new PendingTask(callback, 1000L);
            // Runs at minimum priority so the task yields to UI and audio threads.
            pendingTask.setPriority(Thread.MIN_PRIORITY);
            pendingTask.start();
        }
    }

    public void bindMainTab(View view) {
        ViewUtil.hide(view.findViewById(ResourceIds2.pageHeader));
        getResources();

        // Short click passes false and long click passes true to the same handler. The long-click
        // listeners return true, which consumes the press so no short click follows it.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                onModeChanged(false);
            }
        };
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                onModeChanged(true);
                return true;
            }
        };
        View.OnClickListener onClickListener2 = new View.OnClickListener() {
            public void onClick(View view) {
                onSlotToggled(-1, false);
            }
        };
        View.OnLongClickListener onLongClickListener2 = new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                onSlotToggled(-1, true);
                return true;
            }
        };
        View.OnClickListener onClickListener3 = new View.OnClickListener() {
            public void onClick(View view) {
                resetParameter(-1);
            }
        };
        View.OnClickListener onClickListener4 = new View.OnClickListener() {
            public void onClick(View view) {
                setParamEnabled(-1, false);
            }
        };
        View.OnLongClickListener onLongClickListener3 = new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                setParamEnabled(-1, true);
                return true;
            }
        };
        // Passed to findView for the tertiary button, like the literal true used for the first two
        // buttons.
        final boolean isEnabled = true;
        View findView = ViewUtil.findView(view, ResourceIds2.primaryActionButton, true);
        findView.setOnClickListener(onClickListener);
        findView.setOnLongClickListener(onLongClickListener);
        View findView2 = ViewUtil.findView(view, ResourceIds2.secondaryActionButton, true);
        findView2.setOnClickListener(onClickListener2);
        findView2.setOnLongClickListener(onLongClickListener2);
        ViewUtil.findButton(view, ResourceIds2.resetActionButton).setOnClickListener(onClickListener3);
        View findLabeledView = ViewUtil.findView(view, ResourceIds2.tertiaryActionButton, isEnabled);
        findLabeledView.setOnClickListener(onClickListener4);
        findLabeledView.setOnLongClickListener(onLongClickListener3);
    }

    public void bindSampleList(ListView listView, final SampleData2 sampleData) {
        final Resources resources = getResources();
        ArrayAdapter adapter = new ArrayAdapter(activity, LayoutIds.sampleRow, sampleData.names) {

            private LayoutInflater inflater = LayoutInflater.from(SoundSetController.this.activity);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Standard row recycling: a new row is inflated only when there is no convertView,
                // and its holder is kept in the tag for reuse.
                RowHolder rowHolder;
                String keyDesc;
                if (convertView == null) {
                    convertView = inflater.inflate(LayoutIds.sampleRow, null);
                    rowHolder = new RowHolder();
                    rowHolder.title = ((TextView) convertView.findViewById(ResourceIds2.rowTitle));
                    rowHolder.detail = ((TextView) convertView.findViewById(ResourceIds2.rowDetail));
                    convertView.setTag(rowHolder);
                } else {
                    rowHolder = (RowHolder) convertView.getTag();
                }

                String name = sampleData.names[position];
                int duration = sampleData.counts[position];
                int program = sampleData.channels[position];

                // A negative channel is shown as the "no channel" text instead of a label.
                String channelName = program < 0 ? resources.getString(ResourceIds4.noChannel) : NoteNameFormatter.instrumentName(program);
                rowHolder.title.setText(name);

                TrackAssignment slot = sampleData.assignments[position];
                // Target text precedence: the drum map first, then a single instrument when
                // instrument >= 0, then the audio track. No target shows "no key".
                boolean isFull = slot.drums;
                if (isFull) {
                    keyDesc = NoteNameFormatter.drumTrackName(Limits.instrumentCount);
                } else {
                    int singleNote = slot.instrument;
                    if (singleNote >= 0) {
                        keyDesc = NoteNameFormatter.instrumentName(singleNote);
                    } else {
                        int lowNote = slot.audio;
                        if (lowNote < 0) {
                            keyDesc = resources.getString(ResourceIds4.noKey);
                        } else {
                            keyDesc = NoteNameFormatter.audioName(lowNote);
                        }
                    }
                }

                rowHolder.detail.setText(resources.getString(ResourceIds4.sampleRowDetail, channelName, String.valueOf(duration), keyDesc));
                return convertView;
            }

        };
        // keep the list's scroll position while the adapter is replaced
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        View firstChild = listView.getChildAt(0);
        // The offset is measured from inside the list padding. For example, with the first child's
        // top at 30 and top padding 8, the row is restored 22 pixels down. With no children the
        // offset is 0.
        int topOffset = firstChild != null ? firstChild.getTop() - listView.getPaddingTop() : 0;
        listView.setAdapter(adapter);
        listView.setSelectionFromTop(firstVisiblePosition, topOffset);
    }

    public void openTabbedDialog() {
        showTabbedDialog(null);
    }

    /**
     * Playback on filterControl is started before the blocked check, so it starts even when
     * capture is blocked.
     */
    public void startCapture(final PresetFile.SampleData sample) {
        if (filterControl != null) {
            filterControl.startPlayback();
        }
        if (Limits.isCaptureBlocked()) {
            return;
        }
        // The steps run in this order: the recorder source is set on sample before the sample is
        // stored, and the capture is finished before the playback task starts. On any exception
        // the pending task is released and finishCapture still runs, so a failed capture does not
        // leave capture mode open.
        BackgroundTasks.execute(7, new Runnable() {
            public void run() {
                try {
                    try {
                        sample.source = SampleRecorder.create(SoundSetController.this.activity);
                        SoundSetController.this.settings.storeSample(sample);
                        SoundSetController.this.settings.finishCapture();
                        startPlaybackThread(sampleLoadCallback);
                    } catch (Exception exception) {
                        logError("Unable to capture Sample from Mic!", exception);
                        releasePendingTask();
                        SoundSetController.this.settings.finishCapture();
                        return;
                    }
                } catch (Throwable throwable) {
                    throw throwable;
                }
            }

        });
    }

    public void bindLoopTab(View view) {
        ViewUtil.hide(view.findViewById(ResourceIds2.pageHeader));
        getResources();

        ViewUtil.findButton(view, ResourceIds2.primaryActionButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onReggaeToneOn(false);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.secondaryActionButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmSceneAction(-1, false);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.tertiaryActionButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showOptionsDialog(-1, false);
            }
        });
    }

    public void stopRecorderController() {
        // Read once into a local so the null check and the call use the same instance even if
        // loadParams is replaced meanwhile.
        final LoadParams loads = SoundSetController.loadParams;
        if (loads != null) {
            loads.stopRecorder();
        }
    }

    /**
     * Opens the shared tabbed dialog unless one is already open. activeDialog is static, so only
     * one can exist across all instances. A null initialTag means "restore the last tab chosen by
     * the user", with the first tab as the fallback.
     */
    public void showTabbedDialog(final String initialTag) {
        if (activeDialog != null) {
            return;
        }
        Resources resources = getResources();
        final String title1 = resources.getString(ResourceIds4.mainTabTitle);
        final String title2 = resources.getString(ResourceIds4.loopTabTitle);
        final String title3 = resources.getString(ResourceIds4.aboutTabTitle);
        final String title4 = resources.getString(ResourceIds4.controlTabTitle);
        final String title5 = resources.getString(ResourceIds4.secondaryTabTitle);
        final String title6 = resources.getString(ResourceIds4.panelTabTitle);
        final String title7 = resources.getString(ResourceIds4.extraTabTitle);
        View view = LayoutInflater.from(activity).inflate(LayoutIds.tabbedDialog, null);
        final View page1 = view.findViewById(ResourceIds2.mainTabPage);
        final View page2 = view.findViewById(ResourceIds2.loopTabPage);
        final View page3 = view.findViewById(ResourceIds2.aboutTabPage);
        final View page4 = view.findViewById(ResourceIds2.controlTabPage);
        final View page5 = view.findViewById(ResourceIds2.secondaryTabPage);
        final View page6 = view.findViewById(ResourceIds2.panelTabPage);
        final View page7 = view.findViewById(ResourceIds2.extraTabPage);
        final CustomTabHost tabHost = (CustomTabHost) view.findViewById(ResourceIds2.tabHost);

        final CustomTabHost.OnTabChangedAdapter tabListener = new CustomTabHost.OnTabChangedAdapter() {
            private Set seen = new HashSet();
            private boolean started = false;

            @Override
            public void onTabChanged(String tag) {
                // The first callback comes from the initial selection in onShow and is not
                // recorded. Later changes are remembered in currentFileName only when the dialog
                // was opened without an explicit tag, so a forced tag never overwrites the
                // remembered one.
                if (started) {
                    if (initialTag == null) {
                        currentFileName = tag;
                    }
                } else {
                    started = true;
                }
                // Each page is bound lazily and only once, on its first visit. A tag that matches
                // none of the titles is marked as seen and then ignored.
                if (!seen.contains(tag)) {
                    seen.add(tag);
                    if (title1.equals(tag)) {
                        bindMainTab(page1);
                    } else if (title2.equals(tag)) {
                        bindLoopTab(page2);
                    } else if (title3.equals(tag)) {
                        bindAboutView(page3);
                    } else if (title4.equals(tag)) {
                        bindControlButtons(page4);
                    } else if (title5.equals(tag)) {
                        bindSecondaryButtons(page5);
                    } else if (title6.equals(tag)) {
                        setupPanelButtons(page6);
                    } else if (title7.equals(tag)) {
                        bindMainButtons(page7);
                    }
                }
            }
        };

        tabHost.setOnTabChangedAdapter(tabListener);

        DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // Tabs are added only once the dialog is shown, with each title serving as both
                // tag and label. Selection therefore happens after all seven tabs exist.
                tabHost.addTab(ResourceIds2.mainTabPage, title1, title1);
                tabHost.addTab(ResourceIds2.loopTabPage, title2, title2);
                tabHost.addTab(ResourceIds2.aboutTabPage, title3, title3);
                tabHost.addTab(ResourceIds2.controlTabPage, title4, title4);
                tabHost.addTab(ResourceIds2.secondaryTabPage, title5, title5);
                tabHost.addTab(ResourceIds2.panelTabPage, title6, title6);
                tabHost.addTab(ResourceIds2.extraTabPage, title7, title7);
                if (initialTag != null) {
                    tabHost.setCurrentTabHostTabByTag(initialTag);
                } else {
                    String activeTab = SoundSetController.currentFileName;
                    if (activeTab == null) {
                        tabHost.setCurrentTabHostTab(0);
                    } else {
                        tabHost.setCurrentTabHostTabByTag(activeTab);
                    }
                }
                tabHost.refresh();
            }
        };
        Dialog tabDialog = new DialogBuilder(activity).withShowListener(onShowListener).setView(view).create();
        // Set before show() and cleared on dismiss, so the guard above also covers the time while
        // the dialog is still opening.
        activeDialog = tabDialog;
        tabDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activeDialog = null;
            }
        });
        tabDialog.show();
    }

    public void bindCountTab(View view) {
        ViewUtil.hide(view.findViewById(ResourceIds2.pageHeader));

        Resources resources = getResources();

        CustomButton button1 = ViewUtil.findButton(view, ResourceIds2.tuningButton26);
        button1.setText(resources.getString(ResourceIds4.tuningButton26Label));
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showRatioDialog(26);
            }
        });

        CustomButton button2 = ViewUtil.findButton(view, ResourceIds2.tuningButton27);
        button2.setText(resources.getString(ResourceIds4.tuningButton27Label));
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showRatioDialog(27);
            }
        });

        CustomButton button3 = ViewUtil.findButton(view, ResourceIds2.valueButton24);
        // The labels show the static counts as they are when the tab is bound. They are not
        // refreshed here when the counts change later.
        button3.setText(resources.getString(ResourceIds4.countFormat, Integer.valueOf(LoadParams.firstCount)));
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(24);
            }
        });

        CustomButton button4 = ViewUtil.findButton(view, ResourceIds2.valueButton25);
        button4.setText(resources.getString(ResourceIds4.countFormat, Integer.valueOf(LoadParams.secondCount)));
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(25);
            }
        });
    }

    public void updateButtonBackgrounds(CustomButton primaryButton, Drawable rampDrawable, Drawable textureDrawable, CustomButton secondaryButton, Drawable littleTextDrawable, Drawable favoriteListDrawable) {
        // altStyle selects which drawable pair is applied. Each background is refreshed right
        // after it is set so the button redraws with it.
        if (AppFlags2.altStyle) {
            primaryButton.setBackground(rampDrawable);
            primaryButton.refreshBackground();
            secondaryButton.setBackground(favoriteListDrawable);
            secondaryButton.refreshBackground();
        } else {
            primaryButton.setBackground(textureDrawable);
            primaryButton.refreshBackground();
            secondaryButton.setBackground(littleTextDrawable);
            secondaryButton.refreshBackground();
        }
    }

    /**
     * Only one sample list dialog per instance: alertDialog is cleared on dismiss, which reopens
     * the guard.
     */
    public void showSampleListDialog(final SampleData2 sampleData) {
        if (alertDialog != null) {
            return;
        }
        Resources resources = getResources();
        final ListView listView = new ListView(activity);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(true);
        // A cache colour hint of 0 is transparent, so scrolling does not paint a solid backdrop
        // behind the rows.
        listView.setCacheColorHint(0);
        listView.setScrollbarFadingEnabled(false);
        bindSampleList(listView, sampleData);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                showRoutingDialog(listView, sampleData, position);
            }
        });
        LayoutInflater inflater = LayoutInflater.from(activity);
        View titleView = inflater.inflate(LayoutIds.dialogTitleBar, null);
        ((TextView) titleView.findViewById(ResourceIds2.titleText)).setText(resources.getString(ResourceIds4.listTitleFormat, resources.getString(ResourceIds4.sampleListName)));
        ((Button) titleView.findViewById(ResourceIds2.titleButton)).setText(resources.getString(ResourceIds4.titleButtonLabel));
        titleView.findViewById(ResourceIds2.titleButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                updateListItems(listView, sampleData);
            }
        });
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setCustomTitle(titleView);
        builder.setView(listView);
        builder.setPositiveButton(resources.getString(ResourceIds4.positiveLabel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i10) {
                showTransposeDialog(sampleData);
            }
        });
        builder.setNegativeButton(resources.getString(ResourceIds4.negativeLabel), DialogListeners.CANCEL);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                alertDialog = null;
            }
        });
        alertDialog = dialog;
        dialog.show();
        // Runs after show(); AlertDialog creates its buttons only once the dialog is shown.
        updateDialogButton(sampleData);
    }

    /**
     * The shared progress model is reset and cleared before the filter control is stopped and
     * released. The filter step is skipped while no controls have been wired.
     */
    public void releaseAudio() {
        AudioDefaults.host.livePreset.stopRecording();
        AudioDefaults.host.sampleCache.stop();
        if (filterControl != null) {
            filterControl.stopAndRelease();
        }
    }

    public void bindOffsetTab(View view) {
        ViewUtil.hide(view.findViewById(ResourceIds2.pageHeader));

        Resources resources = getResources();
        ViewUtil.findButton(view, ResourceIds2.valueButton17).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(17);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.valueButton18).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(18);
            }
        });

        // The same step value labels both formats. Buttons 14 and 15 show 1 and buttons 12 and 13
        // show 3, while their clicks reset values 14, 15, 12 and 13.
        CustomButton button1 = ViewUtil.findButton(view, ResourceIds2.valueButton14);
        button1.setText(resources.getString(ResourceIds4.stepFormat, new Object[]{Integer.valueOf(1)}));
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(14);
            }
        });
        CustomButton button2 = ViewUtil.findButton(view, ResourceIds2.valueButton15);
        button2.setText(resources.getString(ResourceIds4.stepAltFormat, new Object[]{Integer.valueOf(1)}));
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(15);
            }
        });

        CustomButton button3 = ViewUtil.findButton(view, ResourceIds2.valueButton12);
        button3.setText(resources.getString(ResourceIds4.stepFormat, new Object[]{Integer.valueOf(3)}));
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(12);
            }
        });
        CustomButton button4 = ViewUtil.findButton(view, ResourceIds2.valueButton13);
        button4.setText(resources.getString(ResourceIds4.stepAltFormat, new Object[]{Integer.valueOf(3)}));
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(13);
            }
        });

        ViewUtil.findButton(view, ResourceIds2.valueButton16).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(16);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.valueButton19).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(19);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.valueButton20).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(20);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.valueButton21).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(21);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.valueButton22).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(22);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.valueButton23).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(23);
            }
        });
    }

    /**
     * Wires the transport buttons of filters to loads and sample, then builds filters and
     * publishes both as the static filterControl and loadParams, so the static fields always point
     * at the most recently wired pair. Each click handler reads the playing, armed and recording
     * flags once at the start, so later branches and the hint check see the state from before the
     * click.
     */
    public void wireControls(final FilterControl filters, final LoadParams loads, final PresetFile.SampleData sample) {
        filters.inputButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean currentRecordingState = filters.recording;
                // Branch order matters: recording, armed and not playing starts a capture;
                // recording while playing saves the capture; with none of the three flags set,
                // only the storage check runs. Any other combination falls through to the hint
                // check without acting.
                if (currentRecordingState
                        || filters.playing
                        || filters.armed) {
                    if (currentRecordingState
                            && !filters.playing && filters.armed) {
                        if (loads.isModified()) {

                            Resources resources = getResources();
                            Object[] args = new Object[1];
                            Object[] args1 = new Object[2];
                            String optionsName = PresetStrings.typeName(5);
                            args1[0] = optionsName;
                            args1[1] = "";
                            String title = new StringBuilder().append(resources.getString(ResourceIds4.confirmTitleFormat, args1)).append("?\n")
                                    .append(resources.getString(ResourceIds4.confirmTitleSuffix)).toString();
                            args[0] = optionsName;
                            String message = resources.getString(ResourceIds4.confirmMessageFormat, args);
                            new DialogBuilder(activity)
                                    .setTitle(title, ButtonImages.getIcon(Icons.DIALOG_ICON))
                                    .setMessage(message)
                                    .setPositiveButton(resources.getString(ResourceIds4.positiveLabel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            startCapture(sample);
                                        }
                                    }).setNegativeButton(resources.getString(ResourceIds4.negativeLabel), DialogListeners.CANCEL)
                                    .show();
                            // Returning here skips the hint check below; the capture starts only
                            // if the user confirms.
                            return;
                        } else {
                            startCapture(sample);
                        }
                    } else if (filters.playing && currentRecordingState) {
                        saveCapturedSample(0);
                    }
                } else {
                    checkStorageAccess();
                }
                PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(activity);
                // The hint is shown only while the "showSePlayStopRecConfirm" preference is true
                // (default true) and recording was off when the click began.
                if (prefs.getBoolean("showSePlayStopRecConfirm", true) && !currentRecordingState) {
                    if (shouldRetryPoll()) {
                        Resources resources1 = getResources();
                        DialogActions.showNotice(activity, resources1.getString(ResourceIds4.recHintTitle), resources1.getString(ResourceIds4.recHintMessage), "showSePlayStopRecConfirm");
                    }
                }
            }
        });
        filters.inputButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                startCapture(sample);
                return true;
            }
        });
        filters.stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean currentPlayingState = filters.playing;
                boolean currentArmedState = filters.armed;
                boolean currentRecordingState = filters.recording;
                // Recording takes priority and is saved. Otherwise an armed state only stops
                // playback, while the unarmed case also resets loads first.
                if (currentRecordingState) {
                    saveCapturedSample(0);
                } else {
                    if (!currentRecordingState && currentArmedState) {
                        filters.stopPlayback();
                    } else {
                        loads.reset();
                        filters.stopPlayback();
                    }
                }
                PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(activity);
                // Unlike the play button, this hint depends on playing and armed having been off
                // at the start of the click, not on recording.
                if (prefs.getBoolean("showSePlayStopRecConfirm", true) && !currentPlayingState && !currentArmedState) {
                    if (shouldRetryPoll()) {
                        Resources resources1 = getResources();
                        DialogActions.showNotice(activity, resources1.getString(ResourceIds4.recHintTitle), resources1.getString(ResourceIds4.recHintMessage), "showSePlayStopRecConfirm");
                    }
                }
            }
        });
        filters.transportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean currentPlayingState = filters.playing;
                boolean currentArmedState = filters.armed;
                boolean currentRecordingState = filters.recording;
                // Recording without playing starts a capture, asking first when loads reports
                // modifications. When recording and playing are both on, neither branch runs and
                // only the hint check follows.
                if (currentRecordingState && !currentPlayingState) {
                    if (loads.isModified()) {
                        Resources resources = getResources();
                        Object[] args = new Object[1];
                        Object[] args1 = new Object[2];
                        String optionsName = PresetStrings.typeName(5);
                        args1[0] = optionsName;
                        args1[1] = "";
                        String title = new StringBuilder().append(resources.getString(ResourceIds4.confirmTitleFormat, args1)).append("?\n")
                                .append(resources.getString(ResourceIds4.confirmTitleSuffix)).toString();
                        args[0] = optionsName;
                        String message = resources.getString(ResourceIds4.confirmMessageFormat, args);
                        new DialogBuilder(activity)
                                .setTitle(title, ButtonImages.getIcon(Icons.DIALOG_ICON))
                                .setMessage(message)
                                .setPositiveButton(resources.getString(ResourceIds4.positiveLabel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        startCapture(sample);
                                    }
                                }).setNegativeButton(resources.getString(ResourceIds4.negativeLabel), DialogListeners.CANCEL)
                                .show();
                        return;
                    } else {
                        startCapture(sample);
                    }
                } else if (!currentRecordingState || !currentPlayingState) {
                    // When loads is startable, playback starts only if it is not already running.
                    // Otherwise playback is stopped.
                    if (loads.isStartable()) {
                        if (!filters.playing) {
                            filters.startPlayback();
                        }
                    } else {
                        filters.stopPlayback();
                    }
                }
                PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(activity);
                if (prefs.getBoolean("showSePlayStopRecConfirm", true) && !currentPlayingState && !currentArmedState) {
                    if (shouldRetryPoll()) {
                        Resources resources1 = getResources();
                        DialogActions.showNotice(activity, resources1.getString(ResourceIds4.recHintTitle), resources1.getString(ResourceIds4.recHintMessage), "showSePlayStopRecConfirm");
                    }
                }
            }
        });
        filters.transportButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                // Long press toggles looping and mirrors the new state in loads, in filters and in
                // the button label, for example "Loop: ON".
                boolean newLoopState = !loads.isLooping();
                loads.setLooping(newLoopState);
                filters.setLoopState(newLoopState);
                filters.transportButton.setText("Loop: ".concat(newLoopState ? "ON" : "OFF"));
                return true;
            }
        });
        filters.firstEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String previousFile = loads.getPreviousName();
                // A null name means there is no neighbour in that direction, and playback is left
                // untouched.
                if (previousFile != null) {
                    stopAllPlayback();
                    loadSampleFile(previousFile, false, false);
                }
            }
        });
        filters.secondEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String nextFile = loads.getNextName();
                if (nextFile != null) {
                    stopAllPlayback();
                    loadSampleFile(nextFile, false, false);
                }
            }
        });
        filters.firstToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showFileMenu();
            }
        });
        filters.thirdEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onValueChanged(loads.bank, loads.program, false);
            }
        });
        filters.fourthEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showImportMenu();
            }
        });
        filters.fifthEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showProcessDialog(null);
            }
        });
        filters.secondToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingsDialog2();
            }
        });
        // Built before being published, so code reading filterControl or loadParams never sees the
        // controls before build() has run.
        filters.build();
        filterControl = filters;
        loadParams = loads;
        settings.attachControls(filters);
    }

// Dialog and button wiring of the sound set screen: builds the option, tab and
// confirmation dialogs, binds the panel buttons, and hands save and capture
// requests to the background queues.
    public static Dialog optionsDialog = null;
    public static Dialog tabbedDialog = null;
    /**
     * Last tab the user chose in the tabbed dialog. It is static so it carries over to the next
     * dialog opened without a tag.
     */
    public static String lastTabTag = null;

    /**
     * Payload posted to DialogHandler. The reload flag chooses between confirming a bank and
     * program (bank 0 closes the control dialog instead) and loading the sample file called name.
     */
    public static class DialogMessage {
        public String name;
        public int bank;
        public int program;
        public boolean reload;
        public boolean notifyUser;
    }

    public static class DialogHandler extends BaseHandler {
        public final WeakReference<SoundSetController> activityRef;

        public DialogHandler(SoundSetController activity) {
            activityRef = new WeakReference<SoundSetController>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DialogMessage dialogMessage;
            // The handler holds the screen only weakly, so a queued message cannot keep it alive.
            // Once the screen has been collected, the message is dropped without any action.
            SoundSetController activity = activityRef.get();
            if (activity != null) {
                // Messages whose obj is not a DialogMessage are ignored.
                if (msg.obj instanceof DialogMessage) {
                    dialogMessage = (DialogMessage) msg.obj;
                    if (dialogMessage.reload) {
                        activity.progressTimer.finish();
                        // With reload set, bank 0 means nothing is left to confirm, so the control
                        // dialog is closed. Any other bank opens the confirmation for that bank
                        // and program.
                        int i = dialogMessage.bank;
                        if (i == 0) {
                            activity.dismissControlDialog();
                        }
                        else {
                            activity.showConfirmDialog(dialogMessage.name, i, dialogMessage.program);
                        }
                    }
                    else {
                        // Without reload, the message only asks for the named sample file to be
                        // loaded, passing notifyUser through. The progress dialog is left as it
                        // is.
                        activity.loadSampleFile(dialogMessage.name, false, dialogMessage.notifyUser);
                    }
                }
            }
        }
    }

    /**
     * Shared by the transfer dialogs so the screen refreshes once they report done.
     */
    public final DialogHelperBase.OnDoneListener refreshListener = new DialogHelperBase.OnDoneListener() {
        @Override
        public void onDone() {
            SoundSetController.this.onRefreshRequested();
        }
    };

    public Dialog auxDialog = null;

    /**
     * The offset starts at 0 on every call and steps between -8 and 64 inclusive.
     */
    public void showTransposeDialog(final SampleData2 data) {
        Resources resources = getResources();
        View view = LayoutInflater.from(activity).inflate(LayoutIds.importLayout, null);
        final RadioButton button = (RadioButton) view.findViewById(ViewIds.overwriteOption);
        final RadioButton checkBox = (RadioButton) view.findViewById(ViewIds.ignoreNotesOption);
        view.findViewById(ViewIds.offsetRow).setVisibility(View.VISIBLE);
        currentIndex = 0;
        final TextView valueView = (TextView) view.findViewById(ViewIds.offsetValue);
        valueView.setText(String.valueOf(currentIndex));
        view.findViewById(ViewIds.offsetUp).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The check comes before the increment, so 64 is the highest value reached.
                if (currentIndex < 64) {
                    valueView.setText(TimeFormat.format(++currentIndex));
                }
            }
        });
        view.findViewById(ViewIds.offsetDown).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Likewise, -8 is the lowest value reached.
                if (currentIndex > -8) {
                    valueView.setText(TimeFormat.format(--currentIndex));
                }
            }
        });
        new DialogBuilder(activity).setTitle(resources.getString(StringIds.importTitle, new Object[]{resources.getString(StringIds.soundSetLabel)}), null).setView(view).setPositiveButton(resources.getString(StringIds.ok), new DialogInterface.OnClickListener() {

            // The radio states and offset are read when OK is pressed, not when the dialog was
            // built.
            public void onClick(DialogInterface dialog, int which) {
                onDialogDismissed();
                boolean overwrite = button.isChecked();
                boolean ignoreNotes = checkBox.isChecked();
                importSoundSet(data, overwrite, ignoreNotes, currentIndex);
            }
        }).setNegativeButton(resources.getString(StringIds.cancel), DialogListeners.DISMISS).show();
    }

    public void saveCapturedSample(final int mode) {
        // MIDI handling is stopped first, even on the early-return paths below.
        if (filterControl != null) {
            filterControl.stop();
        }
        // Nothing is saved unless Limits reports the limited mode: playback is resumed and the
        // method returns.
        if (!Limits.isEnabled()) {
            runWithCallback(null);
            return;
        }
        final PresetFile.SampleData capture = settings.getRecordingFile();
        // With no pending capture, the recorder is cleared, the error reported and the pending
        // task released. No progress is shown and playback is not resumed.
        if (capture == null) {
            AudioDefaults.host.livePreset.stopRecording();
            logError("ERROR: Unable to save captured sample!", new RuntimeException());
            releasePendingTask();
            return;
        }

        // Mode 4 replaces in place. It gets a progress range of 100 rather than 200 and skips
        // reloading the written file as a new sample.
        final boolean replace = mode == 4;
        progressTimer.begin(replace ? 100 : 200);
        final Resources resources = getResources();
        BackgroundTasks.execute(7, new Runnable() {
            @Override
            public void run() {
                try {
                    EditCallback callback = new EditCallback() {
                        @Override
                        public void onEdit() {
                            SoundSetController.this.progressTimer.advance(1);
                        }

                        @Override
                        public void onProgress(int sampleCount) {
                            SoundSetController.this.progressTimer.setMax(sampleCount);
                        }
                    };
                    // The pending task is released before writing, so it does not wait for the
                    // write to finish.
                    releasePendingTask();
                    settings.saveLiveRecording(callback);
                    settings.finishCapture();
                    if (!replace) {
                        // Reloads the file just written (folder, name and the extension for type
                        // 8) and applies it as the current sample. Its load progress reports
                        // through the same callback.
                        SetInfo sampleInfo = SampleFiles.open(PresetStrings.join(capture.folder, capture.name) + PresetStrings.extension(8));
                        SampleData sample = SampleLoader.load(sampleInfo, callback);
                        applyLoadedSample(sample, sampleInfo, true);
                    }
                    // Mode 0 is the only mode that moves on to screen 2, and it shows no saved
                    // message.
                    if (mode == 0) {
                        switchView(2);
                    }
                } catch (Exception e) {
                    logError("Unable to save captured sample: " + PresetStrings.join(capture.folder, capture.name) + "'!", e);
                    releasePendingTask();
                    // This resume also refreshes the transport state. The delayed action in
                    // finally resumes once more without a callback.
                    runWithCallback(new Callback() {
                        @Override
                        public void onComplete() {
                            settings.finishCapture();
                        }
                    });
                } finally {
                    // Runs on success and failure alike. After 500 ms the progress is closed, a
                    // saved message is shown for modes 1, 2, 3, 4 and 99 only, and playback is
                    // resumed.
                    new ChannelBank(500, 1, new EffectBank() {
                        @Override
                        public void execute() {
                            SoundSetController.this.progressTimer.finish();
                            switch (mode) {
                                case 1:
                                    showMessage(
                                            resources.getString(StringIds.savedTitle, new Object[]{resources.getString(StringIds.captureLabel)}),
                                            resources.getString(StringIds.captureSavedFormat, new Object[]{resources.getString(StringIds.captureMode1)}),
                                            true);
                                    break;
                                case 2:
                                    showMessage(
                                            resources.getString(StringIds.savedTitle, new Object[]{resources.getString(StringIds.captureLabel)}),
                                            resources.getString(StringIds.captureSavedFormat, new Object[]{resources.getString(StringIds.captureMode2)}),
                                            true);
                                    break;
                                case 3:
                                    showMessage(
                                            resources.getString(StringIds.savedTitle, new Object[]{resources.getString(StringIds.captureLabel)}),
                                            resources.getString(StringIds.captureSavedFormat, new Object[]{resources.getString(StringIds.captureMode3, 15)}),
                                            true);
                                    break;
                                case 4:
                                    showMessage(
                                            resources.getString(StringIds.savedTitle, new Object[]{resources.getString(StringIds.captureLabel)}),
                                            resources.getString(StringIds.captureSavedFormat, new Object[]{resources.getString(StringIds.captureMode4)}),
                                            true);
                                    break;
                                case 99:
                                    showMessage(
                                            resources.getString(StringIds.savedTitle, new Object[]{resources.getString(StringIds.captureLabel)}),
                                            resources.getString(StringIds.captureSavedFormat, new Object[]{resources.getString(StringIds.captureMode99)}),
                                            true);
                                    break;
                            }
                            runWithCallback(null);
                        }
                    });
                }
            }
        });
    }

    public void setupPanelButtons(View base) {
        ViewUtil.prepareView(base.findViewById(ViewIds.dialogRoot));
        ViewUtil.showView(base, ViewIds.slot23Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every panel button is gated by the same feature check and shows the unavailable
                // toast otherwise.
                if (PlaybackGuard.isFeatureEnabled()) {
                    onSlotSelected(23);
                } else {
                    showToastResource(StringIds.featureUnavailable);
                }
            }
        });
        ViewUtil.showView(base, ViewIds.slot8Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PlaybackGuard.isFeatureEnabled()) {
                    onSlotSelected(8);
                } else {
                    showToastResource(StringIds.featureUnavailable);
                }
            }
        });
        ViewUtil.showView(base, ViewIds.slot14Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PlaybackGuard.isFeatureEnabled()) {
                    onSlotSelected(14);
                } else {
                    showToastResource(StringIds.featureUnavailable);
                }
            }
        });
        ViewUtil.showView(base, ViewIds.mode8Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PlaybackGuard.isFeatureEnabled()) {
                    chooseFileToExport(8);
                } else {
                    showToastResource(StringIds.featureUnavailable);
                }
            }
        });
        ViewUtil.showView(base, ViewIds.mode14Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PlaybackGuard.isFeatureEnabled()) {
                    chooseFileToExport(14);
                } else {
                    showToastResource(StringIds.featureUnavailable);
                }
            }
        });
        ViewUtil.showView(base, ViewIds.shareMenuButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PlaybackGuard.isFeatureEnabled()) {
                    // Depending on PlaybackGuard, the share menu is shown as a dialog or opened by
                    // its "shrmnu" tag.
                    if (PlaybackGuard.useMenuDialog()) {
                        onSlotSelected(23);
                    } else {
                        onSlotSelected(23);
                    }
                } else {
                    showToastResource(StringIds.featureUnavailable);
                }
            }
        });
        if (PlaybackGuard.hasHelpLink()) {
            ViewUtil.showView(base, ViewIds.helpLinkButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Resources resources = SoundSetController.this.activity.getResources();
                    // The help page opens only after confirmation, at helpUrlPrefix followed by
                    // getUrlSuffix(). If no activity can handle the link, the exception is ignored
                    // and nothing happens.
                    DialogActions.confirmOpenLink(activity,
                            new Callback() {
                                @Override
                                public void onComplete() {
                                    try {
                                        String path = getUrlSuffix();
                                        Intent intent = Intents.create("android.intent.action.VIEW", Uri.parse(resources.getString(StringIds.helpUrlPrefix) + path));
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException ignored) {
                                    }
                                }
                            }
                    );
                }
            });
        } else {
            // Without a help link, the button stays hidden.
            ViewUtil.hideView(base, ViewIds.helpLinkButton);
        }
    }

    /**
     * Nothing happens unless the control dialog is open.
     */
    public void showPendingDialog() {
        if (controlDialog != null) {
            final Resources resources = getResources();
            // Uses the shared static loadParams, which every path below reads. It must therefore
            // be set whenever controlDialog is open.
            final LoadParams params = loadParams;
            boolean enabled = Limits.isEnabled();
            // When unlimited with a pending load, unsaved changes first ask whether to apply them.
            // Otherwise a valid nonzero bank goes straight to confirmation, and anything else just
            // closes the control dialog.
            if (!enabled && params.hasSample()) {
                if (params.isModified()) {
                    new DialogBuilder(activity).setTitle(buildTitle(params.bank, params.program, resources)).setMessage(resources.getString(StringIds.unsavedChangesMessage, resources.getString(StringIds.itemLabel))).setPositiveButton(resources.getString(StringIds.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes saves the edit and applies it to the pending bank and program. No
                            // discards them and closes the control dialog.
                            saveSample(params.sample, params.fileName(), params.bank, params.program, true, false);
                        }
                    }).setNegativeButton(resources.getString(StringIds.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissControlDialog();
                        }
                    }).show();
                } else if (params.bank != 0 && params.isValid()) {
                    showConfirmDialog(params.current.name, params.bank, params.program);
                } else {
                    dismissControlDialog();
                }
            } else if (enabled) {
                // When limited, Yes closes the control dialog, while No only closes this prompt.
                new DialogBuilder(activity).setTitle(buildTitle(params.bank, params.program, resources)).setMessage(resources.getString(StringIds.limitedMessage, resources.getString(StringIds.itemLabel))).setPositiveButton(resources.getString(StringIds.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissControlDialog();
                    }
                }).setNegativeButton(resources.getString(StringIds.no), DialogListeners.DISMISS).show();
            } else {
                dismissControlDialog();
            }
        }
    }

    public void showOptionsDialog(final int first, final int second) {
        // The static field keeps a single options dialog across all instances, so a call while one
        // is showing does nothing. Only the dismiss listener below clears it.
        if (optionsDialog != null) {
            return;
        }
        final Resources resources = getResources();
        View view = LayoutInflater.from(activity).inflate(LayoutIds.optionsLayout, null);
        ViewUtil.prepareView(view.findViewById(ViewIds.dialogRoot));
        ViewUtil.showView(view, ViewIds.loadButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadSampleFromFile(first, second, 5, false);
            }
        });
        View importView = ViewUtil.setViewVisible(view, ViewIds.importButton, true);
        importView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadSampleFromFile(first, second, 22, false);
            }
        });
        // A long press imports with the flag set to true. Returning true consumes the press, so
        // the plain click does not also fire.
        importView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                loadSampleFromFile(first, second, 22, true);
                return true;
            }
        });
        ViewUtil.showView(view, ViewIds.defaultButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadDefaultSample(first, second);
            }
        });
        // The listener is attached even when the button is hidden, so it only has an effect on
        // tablets.
        View notesButton = DeviceInfo.isTablet() ? ViewUtil.showView(view, ViewIds.controlButton) : ViewUtil.hideView(view, ViewIds.controlButton);
        notesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isPlaying()) {
                    stopPlayback();
                }
                showControlDialog(2, first, null);
                dismissLoadDialog();
            }
        });
        // While the current pattern plays, the slot and clear rows are hidden and their listeners
        // are never set.
        if (settings.isPlayingCurrent()) {
            view.findViewById(ViewIds.slotRow).setVisibility(View.GONE);
            view.findViewById(ViewIds.clearRow).setVisibility(View.GONE);
        } else {
            view.findViewById(ViewIds.slotRow).setVisibility(View.VISIBLE);
            View noteEditButton = DeviceInfo.isTablet() ? ViewUtil.showView(view, ViewIds.slotControlButton) : ViewUtil.hideView(view, ViewIds.slotControlButton);
            noteEditButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SetInfo sampleInfo = null;
                    if (settings.hasOtherSlot()) {
                        Sequencer sequencer = settings.getSelectedTrack();
                        if (sequencer.type == 1) {
                            ChannelParams params = ((ChannelDevice) sequencer.activePattern).params;
                            // Any runtime failure while reaching the cell, such as an index out of
                            // range, leaves sampleInfo null. The control dialog then opens without
                            // a sample.
                            try {
                                sampleInfo = params.slots[settings.selectedSlot]
                                        .modifiers[settings.editColumn].sample;
                            } catch (RuntimeException ignored) {
                            }
                        }
                    }
                    if (isPlaying()) {
                        stopPlayback();
                    }
                    showControlDialog(2, first, sampleInfo);
                    dismissLoadDialog();
                }
            });
            view.findViewById(ViewIds.clearRow).setVisibility(View.VISIBLE);
            ViewUtil.showView(view, ViewIds.clearSlotButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Sequencer sequencer = settings.getSelectedTrack();
                    // Only sequencer type 1 has channel slots to clear; with other types the click
                    // does nothing.
                    if (sequencer.type == 1) {
                        final ChannelParams params = ((ChannelDevice) sequencer.activePattern).params;
                        // The column is captured at click time, so a later change of editColumn
                        // does not alter what the confirmation clears.
                        final int column = settings.editColumn;
                        SetInfo sampleInfo = params.slots[second].modifiers[column].sample;
                        // An empty slot shows an empty name in the title.
                        String str = sampleInfo != null ? sampleInfo.name : "";
                        new DialogBuilder(activity).setTitle(resources.getString(StringIds.clearSlotTitle, str)).setIcon(Icons.alert).setMessage(resources.getString(StringIds.clearSlotMessage)).setPositiveButton(resources.getString(StringIds.ok),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dismissLoadDialog();
                                        params.clearSlot(second, column);
                                        settings.refresh();
                                        settings.sendCurrentStepMidi();
                                    }
                                }).setNegativeButton(resources.getString(StringIds.cancel), DialogListeners.DISMISS).show();
                    }
                }
            });
        }
        optionsDialog = new DialogBuilder(activity).setView(view).create();
        optionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                optionsDialog = null;
            }
        });
        optionsDialog.show();
    }

    public abstract void selectSlot(int id);

    public void setupEditButtons(View view, final int first, final int second,
                                 final int third) {
        ViewUtil.prepareView(view.findViewById(ViewIds.dialogRoot));
        ViewUtil.showView(view, ViewIds.primaryAction).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A NullPointerException, such as while mixerControl is unset, is swallowed, so
                // the click silently does nothing.
                try {
                    // Copy opens with mode 3 for the given position.
                    mixerControl.showCopyDialog(first, second, third, 3);
                } catch (NullPointerException ignored) {
                }
            }
        });
        ViewUtil.showView(view, ViewIds.secondaryAction).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    mixerControl.showConfirmDialog(first, second, third);
                } catch (NullPointerException ignored) {
                }
            }
        });
    }

    public void saveMidiSettings(final String name) {
        progressTimer.begin(0);
        // Queue 3 is also used for project saves.
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                // Work proceeds only if the transfer lock is taken. Once taken, the finally block
                // always releases it and closes progress, even after a failed write.
                if (!tryLockTransfer()) {
                    return;
                }
                try {
                    PresetStrings.writeMidiSettings(Limits.midiSettingsText(), name);
                } catch (Exception e) {
                    logError("Unable to save MIDI Settings '" + name + "'!", e);
                } finally {
                    progressTimer.finish();
                    unlockTransfer();
                }
            }
        });
    }

    public void showTabbedDialogDefault(int first, int second, int third) {
        showTabbedDialog(first, second, third, null);
    }

    /**
     * Resumes the progress model on background queue 7, then runs the optional callback in the
     * same task.
     */
    public void runWithCallback(final Callback callback) {
        BackgroundTasks.execute(7, new Runnable() {
            @Override
            public void run() {
                AudioDefaults.host.resume();
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    public void setupTrackButtons(View view, final int first, final int second,
                                  final int third) {
        ViewUtil.prepareView(view.findViewById(ViewIds.dialogRoot));
        ViewUtil.showView(view, ViewIds.primaryAction).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // As above, a NullPointerException leaves the click without effect.
                try {
                    // Transfer uses mode 0 here and mode 2 for the alternate button. Both refresh
                    // the screen through refreshListener when done.
                    mixerControl.showCopyOptionsDialog(first, second, third, 0, refreshListener);
                } catch (NullPointerException ignored) {
                }
            }
        });
        ViewUtil.showView(view, ViewIds.alternateAction).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    mixerControl.showCopyOptionsDialog(first, second, third, 2, refreshListener);
                } catch (NullPointerException ignored) {
                }
            }
        });
    }

    /**
     * Always exports the snapshot and passes no callback, so AFTER_SAVE follows every successful
     * save.
     */
    public void saveProject(String fileName, boolean overwrite) {
        saveProjectFile(fileName, overwrite, true, null);
    }

    /**
     * The static field allows one tabbed dialog at a time across instances. A non-null tag forces
     * which tab opens.
     */
    public void showTabbedDialog(final int first, final int second, final int third,
                                 final String tag) {
        if (tabbedDialog != null) {
            return;
        }
        final Resources resources = getResources();
        final String firstTabHost = resources.getString(StringIds.firstTabTitle);
        final String secondTabHost = resources.getString(StringIds.secondTabTitle);
        final String thirdTabHost = resources.getString(StringIds.thirdTabTitle);
        View view = LayoutInflater.from(activity).inflate(LayoutIds.tabbedLayout, null);
        final View firstTab = view.findViewById(ViewIds.firstTabContent);
        final View secondTab = view.findViewById(ViewIds.secondTabContent);
        final View thirdTab = view.findViewById(ViewIds.thirdTabContent);
        final CustomTabHost tabHost = (CustomTabHost) view
                .findViewById(ViewIds.tabHost);
        tabHost.setOnTabChangedAdapter(new CustomTabHost.OnTabChangedAdapter() {
            boolean initialized = false;
            Set tagSet = new HashSet();

            // Remembers tabs picked by the user (not the first selection) and
            // builds each tab's buttons only the first time it is shown.
            @Override
            public void onTabChanged(String tabTag) {
                if (initialized) {
                    // When an explicit tag was given, later choices do not overwrite the
                    // remembered tab.
                    if (tag == null) {
                        lastTabTag = tabTag;
                    }
                }
                else {
                    initialized = true;
                }
                // Tags are the localized tab titles, so they are matched against the same resource
                // strings. An unknown tag is recorded but builds nothing.
                if (!tagSet.contains(tabTag)) {
                    tagSet.add(tabTag);
                    if (firstTabHost.equals(tabTag)) {
                        setupStepButtons(firstTab, first, second, third);
                    }
                    else if (secondTabHost.equals(tabTag)) {
                        setupTrackButtons(secondTab, first, second, third);
                    }
                    else if (thirdTabHost.equals(tabTag)) {
                        setupEditButtons(thirdTab, first, second, third);
                    }
                }
            }
        });
        tabbedDialog = new DialogBuilder(activity).withShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Tabs are added only when the dialog shows. The first tab's label comes
                        // from buildLabel, and the other two use their titles.
                        tabHost.addTab(ViewIds.firstTabContent, firstTabHost, BaseScreen.buildLabel(
                                first, second, third, resources));
                        tabHost.addTab(ViewIds.secondTabContent, secondTabHost, secondTabHost);
                        tabHost.addTab(ViewIds.thirdTabContent, thirdTabHost, thirdTabHost);
                        // Tab priority is the explicit tag, then the tab remembered from earlier
                        // dialogs, then the first tab.
                        if (tag != null) {
                            tabHost.setCurrentTabHostTabByTag(tag);
                        }
                        else {
                            if (lastTabTag == null) {
                                tabHost.setCurrentTabHostTab(0);
                            }
                            else {
                                tabHost.setCurrentTabHostTabByTag(lastTabTag);
                            }
                        }
                        tabHost.refresh();
                    }
                }).setView(view).create();
        tabbedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                tabbedDialog = null;
            }
        });
        tabbedDialog.show();
    }

    /** Closes this screen's dialogs, then tells the caller (the transport's popups close after) */
    public void dismissAll(Callback done) {
        dismissPopups();
        done.onComplete();
    }

    public void dismissPopups() {
        onDialogDismissed();
        dismissProgressDialog();
        dismissLoadDialog();
        dismissSaveDialog();
        dismissPresetDialog();
        dismissSceneDialog();
        dismissSoundSetDialog();
    }

    /**
     * Each of the three buttons prepares the track unless recording and dispatches the action.
     * Button 2 then adds one cell click and button 3 two, before the save dialog closes.
     */
    public void setupStepButtons(View view, final int first, final int second,
                                 final int third) {
        ViewUtil.prepareView(view.findViewById(ViewIds.dialogRoot));
        ViewUtil.showView(view, ViewIds.stepButton1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!settings.recordArmed) {
                    settings.getTrack(first, second).clearQueuedSwitch(true);
                }
                toggleSlot(first, second, third, true, false, v);
                dismissSaveDialog();
            }
        });
        ViewUtil.showView(view, ViewIds.stepButton2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!settings.recordArmed) {
                    settings.getTrack(first, second).clearQueuedSwitch(true);
                }
                toggleSlot(first, second, third, true, false, v);
                onCellClick(first, second, third, false, v);
                dismissSaveDialog();
            }
        });
        ViewUtil.showView(view, ViewIds.stepButton3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!settings.recordArmed) {
                    settings.getTrack(first, second).clearQueuedSwitch(true);
                }
                toggleSlot(first, second, third, true, false, v);
                onCellClick(first, second, third, false, v);
                onCellClick(first, second, third, false, v);
                dismissSaveDialog();
            }
        });
    }

    /**
     * Saves the project on queue 3 under the transfer lock. An optional onSuccess runs on the
     * worker after the write.
     */
    public void saveProjectFile(final String fileName, final boolean overwrite,
                                final boolean exportSnapshot, final Callback onSuccess) {
        // The initial range comes from getSaveSteps, and the callback can replace it with its own
        // total.
        progressTimer.begin(settings.getTrackCount());
        onDialogDismissed();
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                // This is the same lock that saveMidiSettings takes, so the two saves never write
                // together.
                if (!tryLockTransfer()) {
                    return;
                }
                try {
                    EditCallback callback = new EditCallback() {
                        @Override
                        public void onEdit() {
                            progressTimer.advance(1);
                        }

                        @Override
                        public void onProgress(int sampleCount) {
                            progressTimer.setMax(sampleCount);
                        }
                    };
                    // Settings are captured into a snapshot on the worker, and the one returned by
                    // writeProject replaces it. A null presetName leaves the song names unchanged.
                    SnapshotState snapshot = new SnapshotState();
                    snapshot.save(settings);
                    snapshot = PresetStrings.writeProject(snapshot, fileName, overwrite, callback);
                    if (snapshot.presetName != null) {
                        settings.songName = snapshot.presetName;
                        settings.songNameOverride = snapshot.presetCategory;
                    }
                    settings.refresh();
                    // Order matters: the success callback runs, then the snapshot is stored, then
                    // AFTER_SAVE. AFTER_SAVE runs only when there is no callback and
                    // exportSnapshot is set.
                    if (onSuccess != null) {
                        onSuccess.onComplete();
                    }
                    if (exportSnapshot) {
                        settings.clearModified();
                    }
                    if (onSuccess == null && exportSnapshot) {
                        runAction(ViewUtil.AFTER_SAVE);
                    }
                } catch (Exception e) {
                    logError("Unable to save Project '" + fileName + "'!", e);
                } finally {
                    progressTimer.finish();
                    unlockTransfer();
                }
            }
        });
    }

    /**
     * Static, so picker extras survive until the result arrives under their request code.
     */
    public static HashMap<Integer, Bundle> fileLauncher = new HashMap<Integer, Bundle>();
    public static Dialog saveDialog = null;
    public Dialog controlDialog = null;
    /**
     * Passed to listController.showCopyOptionsDialog for the scene copy and load buttons.
     */
    public final DialogHelperBase.OnDoneListener onCancelListener = new DialogHelperBase.OnDoneListener() {
        @Override
        public void onDone() {
            SoundSetController.this.onDialogDismissed();
        }
    };
    public void saveSample(SampleData audioBuffer, final String filePath, final int audioSource, final int inputDevice, final boolean disableOutFx, final boolean loadPreset) {
        // If progress is already showing, it is left running rather than restarted.
        if (!this.progressTimer.isShowing()) {
            // Reload saves use the shorter delay, 100 rather than 200.
            this.progressTimer.begin(disableOutFx ? 100 : 200);
        }
        // Built before the worker starts, so the handler is not created on the background thread.
        Handler handler = new DialogHandler(this);

        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                try {
                    EditCallback envelope = new EditCallback() {
                        @Override
                        public void onEdit() {
                            SoundSetController.this.progressTimer.setStage(1);
                        }

                        @Override
                        public void onProgress(int progress) {
                            SoundSetController.this.progressTimer.setProgress(progress);
                        }
                    };
                    SampleLoader.save(audioBuffer, filePath, envelope);
                } catch (Exception ex) {
                    SoundSetController.this.logError("Unable to save Sample '" + filePath + "'!", ex);
                } finally {
                    // The handler finishes the save on the UI thread, whatever the outcome
                    Message msg = new Message();
                    // Sent from finally, so even a failed save reaches the handler. In a plain
                    // save that means loadSampleFile still runs for filePath.
                    DialogMessage dialogMessage = new DialogMessage();
                    dialogMessage.name = filePath;
                    dialogMessage.bank = audioSource;
                    dialogMessage.program = inputDevice;
                    // disableOutFx decides which branch DialogHandler takes; loadPreset becomes
                    // notifyUser for the plain-load branch.
                    dialogMessage.reload = disableOutFx;
                    dialogMessage.notifyUser = loadPreset;
                    msg.obj = dialogMessage;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    public void openFolder(int requestCode, int folderType) {
        openDocumentPicker(requestCode, folderType, new Bundle());
    }

    public void dismissLoadDialog() {
        Dialog dialog = optionsDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void bindPresetButtons(View view, final int bank) {
        ViewUtil.prepareView(view.findViewById(ResourceIds2.buttonPanel));
        ViewUtil.findButton(view, ResourceIds2.sceneCopyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ViewUtil.getSceneName(bank);
                try {
                    // Mode 0 copies and mode 2 loads. Any NullPointerException, including one from
                    // a null listController, ends the click without effect.
                    SoundSetController.this.listController.showCopyOptionsDialog(bank, name, 0, SoundSetController.this.onCancelListener);
                } catch (NullPointerException e) {
                }
            }
        });
        ViewUtil.findButton(view, ResourceIds2.sceneLoadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ViewUtil.getSceneName(bank);
                try {
                    SoundSetController.this.listController.showCopyOptionsDialog(bank, name, 2, SoundSetController.this.onCancelListener);
                } catch (NullPointerException e) {
                }
            }
        });
    }

    public void saveCurrentSample(SampleData tempSampleBuffer) {
        LoadParams sampleLoader = loadParams;
        // loadParams must be set before this call, because it is dereferenced without a check.
        // Numbered markers are cleared only when the current entry is not in the list.
        if (!sampleLoader.contains(sampleLoader.current)) {
            StoragePaths.deleteNumberedMarkers(this.activity.getPackageName(), 0);
        }
        String fileName = sampleLoader.current.path;
        // Row and slot travel as bank and program. reload is false, so after the save the handler
        // calls loadSampleFile(path, false, false).
        saveSample(tempSampleBuffer, StoragePaths.uniqueFileName(this.activity.getPackageName(), fileName), sampleLoader.bank, sampleLoader.program, false, false);
    }

    public void openDocumentPicker(int requestCode, int folderType, Bundle extras) {
        String prefix;
        // A null bundle is replaced, so the folder type is always stored under "folderType".
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt("folderType", folderType);
        Intent intent = Intents.create(Intent.ACTION_OPEN_DOCUMENT, "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        boolean useProvider = false;
        // Only folder type 5 passes false as the second argument of getMimeTypes.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, PresetStrings.getMimeTypes(folderType, folderType != 5));
        Resources r = getResources();
        // Types 0, 1, 6 and 7 open in a document provider root. Types 2, 3, 19 and 20 share one
        // provider name, and 5 uses the package name. Every other type, 17 included, gets no
        // prefix here.
        switch (folderType) {
            case 0:
            case 1:
                prefix = r.getString(ResourceIds4.providerName) + ".docs";
                useProvider = true;
                break;
            case 2:
            case 3:
                prefix = r.getString(ResourceIds4.appProviderName) + ".docs";
                break;
            case 5:
                prefix = this.activity.getPackageName() + ".docs";
                break;
            case 6:
                prefix = r.getString(ResourceIds4.secondProviderName) + ".docs";
                useProvider = true;
                break;
            case 7:
                prefix = r.getString(ResourceIds4.thirdProviderName) + ".docs";
                useProvider = true;
                break;
            case 19:
            case 20:
                prefix = r.getString(ResourceIds4.appProviderName) + ".docs";
                break;
            default:
                prefix = null;
                break;
        }
        // Type 17 is checked before the prefix, so it gets an initial URI without the extra flags.
        if (folderType == 17) {
            intent.putExtra("android.provider.extra.INITIAL_URI", StorageUris.fromPath(null));
        } else if (prefix != null) {
            // Open the picker in the folder that belongs to the requested type
            Uri start;
            if (useProvider) {
                start = DocumentsContract.buildDocumentUri(prefix, AbsDocumentProvider.getDocumentId(PresetStrings.folderPath(folderType)));
            } else if (!StorageChoice.shouldOffer(this.activity, 1)) {
                start = StorageUris.fromPath(r.getString(ResourceIds4.storageFolderName) + "/" + PresetStrings.getSubfolder(folderType));
            } else {
                start = StorageUris.fromPath(null);
            }
            intent.putExtra("android.provider.extra.INITIAL_URI", start);
            // Flags are added only when an initial folder was chosen from a prefix.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        }
        // Keyed by request code, so the result for this picker can recover the extras and folder
        // type. A second call with the same code overwrites the first.
        fileLauncher.put(requestCode, extras);
        // Set before the picker starts, so it is already true when the activity pauses for it.
        ViewUtil.pickerActive = true;
        activity.startForResult(intent, requestCode);
    }

    public void dismissSaveDialog() {
        // The preset dialog is closed only when the save dialog exists.
        if (saveDialog != null) {
            dismissPresetDialog();
            saveDialog.dismiss();
        }
    }

    public void bindOctaveButtons(View view, final int bank) {
        ViewUtil.prepareView(view.findViewById(ResourceIds2.buttonPanel));
        getResources();
        ViewUtil.findButton(view, ResourceIds2.lowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Octave selector: 0 is low, 1 is mid and 2 is high. The third argument is 1 for
                // all three buttons.
                SoundSetController.this.setPadParams(0, bank, 1, true);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.highButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSetController.this.setPadParams(2, bank, 1, true);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.midButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSetController.this.setPadParams(1, bank, 1, true);
            }
        });
    }

    public void saveSoundSet(final TrackSet scene, final String fileName, final boolean isAutoSave) {
        // Shown on the calling thread before the worker runs, so the indicator appears even while
        // the worker waits.
        progressTimer.begin(0);
        refreshUi();
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                // When the transfer lock is taken, nothing is saved and no status or error is
                // shown.
                if (SoundSetController.tryLockTransfer()) {
                    EditCallback envelope = new EditCallback() {
                        @Override
                        public void onEdit() {
                            SoundSetController.this.progressTimer.setStage(1);
                        }

                        @Override
                        public void onProgress(int progress) {
                            SoundSetController.this.progressTimer.setProgress(progress);
                        }
                    };
                    try {
                        PresetStrings.saveSoundSet(scene, fileName, isAutoSave, envelope);
                        SoundSetController.this.showStatus(SoundSetController.this.getResources().getString(ViewUtil.savedMessageId));
                    } catch (Exception ex) {
                        SoundSetController.this.logError("Unable to save Sound Set '" + fileName + "'!", ex);
                    } finally {
                        SoundSetController.this.progressTimer.finish();
                        // Unlocked in finally, so a failed save never keeps the lock.
                        SoundSetController.unlockTransfer();
                    }
                }
            }
        });
    }

    /**
     * Mode 0, title id -1, and no set to load when shown.
     */
    public void showControlDialogDefault() {
        showControlDialog(0, -1, null);
    }

    public void dismissPresetDialog() {
        if (presetDialog != null) {
            presetDialog.dismiss();
        }
    }

    public void bindToggleButtons(View view, final int toggleSlot) {
        ViewUtil.prepareView(view.findViewById(ResourceIds2.buttonPanel));
        getResources();
        View toggleButton = ViewUtil.findView(view, ResourceIds2.leftActionButton, true);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short press passes false and a long press passes true; returning true stops
                // the long press from also firing a click.
                SoundSetController.this.onSlotToggled(toggleSlot, false);
            }
        });
        toggleButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SoundSetController.this.onSlotToggled(toggleSlot, true);
                return true;
            }
        });
        View paramResetButton = ViewUtil.findButton(view, ResourceIds2.resetButton);
        paramResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSetController.this.resetParameter(toggleSlot);
            }
        });
        View recordButton = ViewUtil.findView(view, ResourceIds2.rightActionButton, true);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSetController.this.setParamEnabled(toggleSlot, false);
            }
        });
        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SoundSetController.this.setParamEnabled(toggleSlot, true);
                return true;
            }
        });
    }

    public void savePreset(final String fileName, final int index, final ChannelParams trackEnvelope, final boolean isAutoSave) {
        progressTimer.begin(0);
        refreshUi();
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                if (SoundSetController.tryLockTransfer()) {
                    try {
                        EditCallback envelope = new EditCallback() {
                            @Override
                            public void onEdit() {
                                SoundSetController.this.progressTimer.setStage(1);
                            }

                            @Override
                            public void onProgress(int progress) {
                                SoundSetController.this.progressTimer.setProgress(progress);
                            }
                        };
                        // Prepared before any of its fields are captured into the preset.
                        trackEnvelope.commitEdit();

                        LoadedPreset channelParams = new LoadedPreset();
                        channelParams.params = trackEnvelope;

                        // Assumes fxRef holds an EnvelopeModule and auxRef an LfoModule; any other
                        // type throws ClassCastException and is reported as a save error.
                        EnvelopeModule envelopeModule = (EnvelopeModule) settings.envelopeTrack.activePattern;
                        channelParams.envelopeAmount = envelopeModule.main.defaults[0];
                        channelParams.envelopePattern = SoundSetController.this.copyPatternData(envelopeModule.main);

                        LfoModule lfoModule = (LfoModule) settings.controlTrack.activePattern;
                        channelParams.lfoRate = lfoModule.main.defaults[0];
                        channelParams.lfoDepth = lfoModule.main.defaults[1];

                        PresetStrings.savePreset(channelParams, fileName, isAutoSave, envelope);
                        // Reached only after savePreset returns without throwing, so a failed save
                        // leaves the selection unchanged.
                        settings.selectTrack(index, 1);
                        SoundSetController.this.showStatus(SoundSetController.this.getResources().getString(ViewUtil.savedMessageId));
                    } catch (Exception ex) {
                        SoundSetController.this.logError("Unable to save Preset '" + fileName + "'!", ex);
                    } finally {
                        progressTimer.finish();
                        SoundSetController.unlockTransfer();
                    }
                }
            }
        });
    }

    /**
     * The sample editor's model over its panel (the waveform, markers and bars of dialogView), with
     * the editor settings read from the preferences.
     */
    public LoadParams createLoadParams(View dialogView, PresetFile.SampleData sample, FilterControl filter, int mode, int titleId) {
        LoadParams.loadSettings(PreferenceStore.get(activity));
        final LoadParams params = new LoadParams(dialogView, sample, filter, mode, titleId);
        final EditorPanel panel = createEditorPanel(dialogView, sample, filter, mode, titleId);
        panel.params = params;
        params.panel = new Runnable() {
            public void run() {
                panel.refreshAll();
            }
        };
        return params;
    }

    // Redraws the sample editor, if one is open.
    public void refreshUi() {
        LoadParams params = loadParams;
        if (params != null) {
            params.refresh();
        }
    }

    public void showControlDialog(final int mode, final int titleId, final SetInfo set) {
        // Built only when no control dialog exists; a repeat call while it is open does nothing.
        // onDismiss clears the field, which allows the next build.
        if (this.controlDialog == null) {
            Resources r = getResources();
            ViewGroup dialogView = (ViewGroup) LayoutInflater.from(this.activity).inflate(LayoutIds.recordDialog, null);
            dialogView.setBackground(PanelDrawables.createBackground());
            Drawable frame = ButtonImages.load("ctrl_frame.9.png", !ButtonImages.compactMode);
            dialogView.findViewById(ResourceIds2.controlFrame).setBackground(frame);
            DynamicSolidTextView sampleNameTextView = (DynamicSolidTextView) dialogView.findViewById(ResourceIds2.titleText);
            sampleNameTextView.setText(buildTitle(mode, titleId, r));
            sampleNameTextView.setTypeface(AppFlags.typeface, AppFlags.typefaceStyle);
            dialogView.findViewById(ResourceIds2.closeButton)
                    .setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false),
                    DrawableUtil.icon(2, "rbutton_synthland_tclose.png", false)));
            FilterControl filter = new FilterControl();
            filter.inputButton = (CustomButton) dialogView.findViewById(ResourceIds2.inputButton);
            filter.inputButton.setup(dialogView, getScaleFactor(), getScaleFactor(), 0);
            filter.stopButton = (CustomButton) dialogView.findViewById(ResourceIds2.stopButton);
            filter.stopButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tstop.png", false)));
            filter.transportButton = (CustomButton) dialogView.findViewById(ResourceIds2.transportButton);
            filter.playOff = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_tplay.png", 3));
            filter.playOn = DrawableUtil.combine(ButtonImages.load("rbutton_on3_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_tplay.png", 2));
            filter.playOffSelected = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc_lcsel.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_tplay.png", 3));
            filter.playOnSelected = DrawableUtil.combine(ButtonImages.load("rbutton_on3_lc_lcsel.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_tplay.png", 2));
            filter.playDisabled = DrawableUtil.combine(ButtonImages.load("rbutton_disabled_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_tplay.png", 4));
            filter.recordOff = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_trec.png", 3));
            filter.recordOn = DrawableUtil.combine(ButtonImages.load("rbutton_on2_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_trec.png", 1));
            filter.recordDisabled = DrawableUtil.combine(ButtonImages.load("rbutton_disabled_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_trec.png", 4));
            filter.firstEditButton = (CustomButton) dialogView.findViewById(ResourceIds2.firstEditButton);
            filter.firstEditButton.setText(r.getString(ResourceIds4.firstEditLabel));
            filter.firstEditButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
            filter.firstEditButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null));
            filter.secondEditButton = (CustomButton) dialogView.findViewById(ResourceIds2.secondEditButton);
            filter.secondEditButton.setText(r.getString(ResourceIds4.secondEditLabel));
            filter.secondEditButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
            filter.secondEditButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null));
            filter.firstToggleButton = (CustomButton) dialogView.findViewById(ResourceIds2.firstToggleButton);
            filter.firstToggleButton.setText(r.getString(ResourceIds4.firstToggleLabel));
            filter.firstToggleButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
            filter.firstToggleButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
            filter.thirdEditButton = (CustomButton) dialogView.findViewById(ResourceIds2.thirdEditButton);
            filter.thirdEditButton.setText(r.getString(ResourceIds4.thirdEditLabel));
            filter.thirdEditButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
            filter.thirdEditButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null));
            filter.fourthEditButton = (CustomButton) dialogView.findViewById(ResourceIds2.fourthEditButton);
            filter.fourthEditButton.setText(r.getString(ResourceIds4.fourthEditLabel));
            filter.fourthEditButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
            filter.fourthEditButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null));
            filter.fifthEditButton = (CustomButton) dialogView.findViewById(ResourceIds2.fifthEditButton);
            filter.fifthEditButton.setText(r.getString(ResourceIds4.fifthEditLabel));
            filter.fifthEditButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
            filter.fifthEditButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null));
            filter.secondToggleButton = (CustomButton) dialogView.findViewById(ResourceIds2.secondToggleButton);
            filter.secondToggleButton.setText(r.getString(ResourceIds4.secondToggleLabel));
            filter.secondToggleButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
            filter.secondToggleButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
            filter.levelText = (DynamicSolidTextView) dialogView.findViewById(ResourceIds2.levelText);
            filter.levelSeekBar = (VerticalSeekBar) dialogView.findViewById(ResourceIds2.levelSeekBar);
            attachSeekBar(filter.levelSeekBar, dialogView);
            filter.levelMeter = (VerticalProgressBar) dialogView.findViewById(ResourceIds2.levelMeter);
            styleLevelBar(filter.levelMeter, false);
            int f = ButtonImages.margin();
            View recordingView = dialogView.findViewById(ResourceIds2.meterFrame);
            ViewGroup.MarginLayoutParams layoutLp = (ViewGroup.MarginLayoutParams) recordingView.getLayoutParams();
            layoutLp.setMargins(f, f, f, f);
            recordingView.setLayoutParams(layoutLp);
            // Recordings go to the recording directory with the base name "recording".
            PresetFile.SampleData sample = Limits.createTarget(6);
            sample.folder = StoragePaths.getRecordingDir(this.activity.getPackageName()).getAbsolutePath();
            sample.name = "recording";
            wireControls(filter, createLoadParams(dialogView, sample, filter, mode, titleId), sample);
            // Playback is stopped before the dialog appears.
            if (isPlaying()) {
                stopPlayback();
            }
            int theme = DialogBuilder.themeFor(screenMode);
            Dialog dialog = new DialogBuilder(this.activity, getScaleFactor(), 0.525f, theme, false).withShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    // With no set, the dialog opens empty; showControlDialogDefault relies on
                    // this.
                    if (set != null) {
                        SoundSetController.this.loadSample(set, true, true);
                    }
                }
            }).setView(dialogView).create();
            this.controlDialog = dialog;
            ViewUtil.activeDialog = dialog;
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    LoadParams params = SoundSetController.loadParams;
                    // Both paths are read from loadParams before releaseHandlers and runExport run.
                    // With no loadParams, both stay null.
                    String keepCurrent = null;
                    String keepOrigin = null;
                    if (params != null) {
                        keepCurrent = params.getCurrentPath();
                        // The origin is kept only when Limits allows it; otherwise only the current
                        // file survives the cleanup.
                        if (Limits.keepsFolder()) {
                            keepOrigin = params.getOriginPath();
                        }
                    }
                    SoundSetController.this.releaseHandlers();
                    SoundSetController.this.runExport(4);
                    SoundSetController.this.releaseDialog(SoundSetController.this.controlDialog);
                    // Cleared so dismissControlDialog becomes a no-op and the next
                    // showControlDialog builds a new dialog.
                    SoundSetController.this.controlDialog = null;
                    // Removes the package's stored files except the current and origin paths
                    // captured above.
                    StoragePaths.deleteExcept(SoundSetController.this.activity.getPackageName(), keepCurrent, keepOrigin);
                }
            });
            dialogView.findViewById(ResourceIds2.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close does not dismiss directly; it goes through showPendingDialog.
                    SoundSetController.this.showPendingDialog();
                }
            });
            dialog.show();
            refreshUi();
        }
    }

    public void dismissSoundSetDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    public void bindRecordButtons(View view, final int slot) {
        ViewUtil.prepareView(view.findViewById(ResourceIds2.buttonPanel));
        View saveButton = ViewUtil.findButton(view, ResourceIds2.leftActionButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSetController.this.confirmSceneAction(slot, false);
            }
        });
        View loadButton = ViewUtil.findButton(view, ResourceIds2.rightActionButton);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSetController.this.showOptionsDialog(slot, false);
            }
        });
    }

    public void selectBouncedSample(String fileName, String folder, int format, final int[] trackIndexes, final int[] busIndexes, final int targetIndex, int bounceMode) {
        final String suffix = PresetStrings.extension(format);
        final String basePath = PresetStrings.join(folder, fileName);
        // Mode 1 bounces a single source, mode 2 a mix of several sources
        final boolean singleSource = bounceMode == 1;
        final boolean mixedSource = bounceMode == 2;
        // Any bounce mode other than 1 or 2 only swaps the target's sample, loading basePath
        // followed by the suffix.
        final boolean replaceTrack = singleSource || mixedSource;
        progressTimer.begin(0);
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                try {
                    Sequencer target = settings.instrumentTracks[targetIndex];
                    boolean trackViewsUpdated = true;
                    if (replaceTrack) {
                        SetInfo sample;
                        if (singleSource) {
                            // Only the first entry of each array is used; an empty array gives -1.
                            int firstTrack = trackIndexes.length == 0 ? -1 : trackIndexes[0];
                            int firstBus = busIndexes.length == 0 ? -1 : busIndexes[0];
                            // A bus wins over a track when both are given. The file name is
                            // basePath, then the bus label, then the suffix.
                            if (firstBus != -1) {
                                sample = SampleFiles.open(basePath + Limits.audioSuffix(firstBus) + suffix);
                                SynthPanelController engine = settings;
                                Sequencer bus = engine.audioTracks[firstBus];
                                // The bus slot is refreshed before the target takes the bus level,
                                // balance and tuning.
                                engine.setSlotWithGroup(firstBus, 1, bus.getActivePatternIndex(), new CopyOptions(true));
                                settings.refreshTrack(1, firstBus);
                                settings.setSlotWithGroup(targetIndex, 0, target.getActivePatternIndex(), new CopyOptions(true));
                                settings.copyMix(bus, target);
                                settings.refreshTrack(0, targetIndex);
                            } else if (firstTrack != -1) {
                                sample = SampleFiles.open(basePath + Limits.instrumentSuffix(firstTrack) + suffix);
                                // Samples and sequence are left out of this copy, so the track
                                // sample loaded below is not overwritten.
                                CopyOptions options = new CopyOptions(true);
                                options.trackSettings = false;
                                options.noteOn = false;
                                settings.setSlotWithGroup(targetIndex, 0, target.getActivePatternIndex(), options);
                                settings.refreshTrack(0, targetIndex);
                            } else {
                                // With no track and no bus, the target is cleared and gets a null
                                // sample.
                                sample = null;
                            }
                        } else if (mixedSource) {
                            sample = SampleFiles.open(basePath + Limits.mixSuffix(trackIndexes, busIndexes) + suffix);
                            // Read before the loops below change the source slots, so the target
                            // takes the mix values from before those changes.
                            Sequencer mixSource = settings.findLongestTrack(trackIndexes, busIndexes);
                            // Tracks are applied with type 0 and buses with type 1, matching the
                            // instrumentTracks and busTracks arrays.
                            for (int i = 0; i < trackIndexes.length; i++) {
                                int trackIndex = trackIndexes[i];
                                SynthPanelController engine = settings;
                                engine.setSlotWithGroup(trackIndex, 0, engine.instrumentTracks[trackIndex].getActivePatternIndex(), new CopyOptions(true));
                                settings.refreshTrack(0, trackIndex);
                            }
                            for (int i = 0; i < busIndexes.length; i++) {
                                int busIndex = busIndexes[i];
                                SynthPanelController engine = settings;
                                engine.setSlotWithGroup(busIndex, 1, engine.audioTracks[busIndex].getActivePatternIndex(), new CopyOptions(true));
                                settings.refreshTrack(1, busIndex);
                            }
                            settings.setSlotWithGroup(targetIndex, 0, target.getActivePatternIndex(), new CopyOptions(true));
                            settings.copyMix(mixSource, target);
                            settings.refreshTrack(0, targetIndex);
                        } else {
                            sample = null;
                        }
                        DeviceParams sampler = ((DeviceSlot) target.activePattern).params;
                        sampler.reset();
                        if (sample != null) {
                            sampler.loadSample(sample, null);
                        }
                        sampler.commit();
                        settings.refresh();
                        // Only a linked target sends the change notification.
                        if (sampler.linked) {
                            settings.markModified();
                        }
                    } else {
                        // Unlike the replace path, the sample is swapped and the track's level and
                        // tuning are left alone.
                        SetInfo sample = SampleFiles.open(basePath + suffix);
                        DeviceParams sampler = ((DeviceSlot) target.activePattern).params;
                        sampler.reset();
                        sampler.loadSample(sample, null);
                        sampler.commit();
                    }
                    settings.refresh();
                    // With no track indexes, the track-level refresh runs in the bus branch below
                    // instead.
                    if (trackIndexes.length > 0) {
                        settings.refresh();
                    } else {
                        trackViewsUpdated = false;
                    }
                    if (busIndexes.length > 0) {
                        settings.refresh();
                        // With buses only, the track and channel views are refreshed here as well.
                        // With no tracks and no buses, neither group is refreshed.
                        if (!trackViewsUpdated) {
                            settings.refresh();
                        }
                    }
                    settings.refresh();
                    System.gc();
                    System.gc();
                } catch (Exception ex) {
                    SoundSetController.this.logError("Unable to select bounced sample!", ex);
                } finally {
                    progressTimer.finish();
                }
            }
        });
    }

    public abstract void openExportOptions();

    public void dismissControlDialog() {
        // Dismissing triggers onDismiss, which releases and clears controlDialog.
        Dialog dialog = this.controlDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

/**
 * Abstract screen controller for sound sets, scenes and samples. The static fields are shared by
 * every instance, so any dialog, pending task or sample path stored in them outlives the screen
 * that set it.
 */
	public static SamplePreviewer playbackEngine;
	public static Dialog confirmDialog3 = null;
	public static boolean inputLocked = false;
	public static Dialog extraDialog = null;

	public Dialog sampleDialog = null;

	// Передаёт результат фоновой загрузки MIDI-файла обратно в экран.
	public static class MessageHandler extends BaseHandler {

		/**
		 * Holds the controller weakly so a queued message does not keep a closed screen alive. If
		 * the controller has already been collected, the message is dropped.
		 */
		public final WeakReference activityRef;

		public MessageHandler(SoundSetController controller) {
			activityRef = new WeakReference<>(controller);
		}

		@Override
		public void handleMessage(Message message) {
			SoundSetController controller = (SoundSetController) activityRef.get();
			if (controller != null) {
				Object obj = message.obj;
				// Only SampleData2 payloads are acted on; any other message object is ignored.
				if (obj instanceof SampleData2) {
					controller.showSampleListDialog((SampleData2) obj);
				}
			}
		}
	}

	// Настраивает кнопки смены сцены: сразу или в конце такта.
	public void setupSceneButtons(View paramRootView, int paramSceneId) {
		ViewUtil.hide(paramRootView.findViewById(ViewIds.hintPanel));
		Resources localResources = getResources();
		CustomButton changeNowButton = ViewUtil.findButton(paramRootView, ViewIds.changeNowButton);
		// Each button gets its own pair of Drawable instances even though the images are the same,
		// because a state-list drawable tracks the state of the single view it is attached to.
		Drawable changeNowBackground = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null);
		Drawable changeNowSelected = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), null);
		changeNowButton.setLongClickable(true);
		CustomButton changeAtEndButton = ViewUtil.findButton(paramRootView, ViewIds.changeAtEndButton);
		Drawable localDrawable1 = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null);
		Drawable localDrawable2 = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), null);
		changeAtEndButton.setLongClickable(true);

		changeNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				// false here means the scene changes immediately; the other button passes true to
				// change at the end of the quantum.
				SoundSetController.this.selectPresetSlot(paramSceneId, false, false, paramAnonymousView);
				SoundSetController.this.dismissSceneDialog();
			}
		});

		// Долгое нажатие сохраняет режим смены сцены по умолчанию.
		changeNowButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View paramAnonymousView) {
				// The flag is set before it is written, so the stored default always matches the
				// in-memory value.
				AppFlags2.chngSceneAtEnd = false;
				PreferenceStore.PreferencesAccess.Editor editor = PreferenceStore.get(SoundSetController.this.activity).edit();
				editor.putBoolean("defaultChngSceneAtEndOfQuantum", AppFlags2.chngSceneAtEnd);
				editor.apply();
				Object[] args = new Object[1];
				args[0] = localResources.getString(Strings.chngSceneImmediately);
				// Duration 0 is Toast.LENGTH_SHORT.
				Toast.makeText(SoundSetController.this.activity, localResources.getString(Strings.defaultSetTo, args), Toast.LENGTH_SHORT).show();
				// Refreshes both buttons so the selected background follows the new default.
				SoundSetController.this.updateButtonBackgrounds(changeNowButton, changeNowBackground, changeNowSelected, changeAtEndButton, localDrawable1, localDrawable2);
				return true;
			}
		});

		changeAtEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				SoundSetController.this.selectPresetSlot(paramSceneId, true, false, paramAnonymousView);
				SoundSetController.this.dismissSceneDialog();
			}
		});

		// Долгое нажатие сохраняет режим смены сцены по умолчанию.
		changeAtEndButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View paramAnonymousView) {
				AppFlags2.chngSceneAtEnd = true;
				PreferenceStore.PreferencesAccess.Editor editor = PreferenceStore.get(SoundSetController.this.activity).edit();
				editor.putBoolean("defaultChngSceneAtEndOfQuantum", AppFlags2.chngSceneAtEnd);
				editor.apply();
				Object[] args = new Object[1];
				args[0] = localResources.getString(Strings.chngSceneAtEndOfQuantum);
				Toast.makeText(SoundSetController.this.activity, localResources.getString(Strings.defaultSetTo, args), Toast.LENGTH_SHORT).show();
				SoundSetController.this.updateButtonBackgrounds(changeNowButton, changeNowBackground, changeNowSelected, changeAtEndButton, localDrawable1, localDrawable2);
				return true;
			}
		});
		// Applies the backgrounds once at setup so the current default is visible before any long
		// press.
		updateButtonBackgrounds(changeNowButton, changeNowBackground, changeNowSelected, changeAtEndButton, localDrawable1, localDrawable2);
	}

	// Загружает сохранённый сэмпл в фоне; mode 1 — дорожка инструмента, 2 — аудиодорожка.
	public void selectSavedSample(final String path, final int mode, final int trackIndex) {
		// Mode 0 returns before the progress timer starts. Any mode other than 1 or 2 still starts
		// and finishes the timer without loading anything.
		if (mode == 0) {
			return;
		}
		progressTimer.begin(100);

		final EditCallback progress = new EditCallback() {
			@Override
			public void onEdit() {
				SoundSetController.this.progressTimer.setStage(1);
			}

			@Override
			public void onProgress(int value) {
				SoundSetController.this.progressTimer.setProgress(value);
			}
		};
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				try {
					// index does two jobs. In mode 1 it is the effect-slot loop counter starting
					// at 0. In mode 2 it becomes 1 to mark that the edit column is one past the
					// last modifier in the group.
					int index = 0;
					if (mode != 1) {
						if (mode == 2) {
							SynthPanelController panel = SoundSetController.this.settings;
							PanTarget panTarget = ((ChannelDevice) panel.audioTracks[trackIndex].activePattern).panTarget;
							int slot = panel.selectedSlot2;
							int column = panel.editColumn;
							ModifierGroup group = panTarget.modifierGroups[slot];
							if (column == group.count) {
								index = 1;
							}
							Modifier modifier;
							// When the column is past the end, a modifier is taken from
							// panTarget.getModifier(slot) and released after use. Otherwise the
							// existing item at that column is edited in place.
							if (index != 0) {
								modifier = panTarget.getModifier(slot);
							} else {
								modifier = group.items[column];
							}
							modifier.loadSample(SampleFiles.open(path), progress);
							if (index != 0) {
								modifier.release();
							}
							panTarget.modifierGroups[slot].items[column].commit();
							SoundSetController.this.settings.markModified();
							SoundSetController.this.settings.refresh();
							SoundSetController.this.settings.sendCurrentStepMidi();
						}
					} else {
						DeviceParams params = ((DeviceSlot) SoundSetController.this.settings.instrumentTracks[trackIndex].activePattern).params;
						// The device and every effect slot are reset before the sample loads, so
						// nothing from the previous sample carries over. finish() runs only after
						// loading succeeds.
						params.reset();
						EfxSlot[] efxSlots = params.efxSlots;
						int length = efxSlots.length;
						for (; index < length; index++) {
							efxSlots[index].reset();
						}
						params.loadSample(SampleFiles.open(path), progress);
						params.commit();
						SoundSetController.this.settings.markModified();
						SoundSetController.this.settings.refreshTrack(0, trackIndex);
					}
					System.gc();
					System.gc();
				} catch (Exception e) {
					SoundSetController.this.logError("Unable to select saved sample!", e);
				} finally {
					SoundSetController.this.progressTimer.finish();
				}
			}
		});
	}

	public void showSampleChooser() {
		new FileBrowserDialog(activity, 2).setFolderType(18).setAllowExternal(PresetStrings.showUpEntry).setSingleFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void onFileChosen(String path) {
				SoundSetController.this.saveMidiSettings(path);
			}
		}).show();
	}

	public void dismissSceneDialog() {
		// exportDialog is static, so this also closes a dialog opened by another instance.
		if (exportDialog != null) {
			dismissSoundSetDialog();
			exportDialog.dismiss();
		}
	}

	/**
	 * Same check as fileExists, but always with the plain name rather than per-track resolved
	 * names.
	 */
	public boolean fileExists(boolean perTrack, boolean combined, String name, String directory, int type, int[] instrumentIndexes, int[] audioIndexes) {
		return fileExists(perTrack, combined, name, directory, type, instrumentIndexes, audioIndexes, false);
	}

	public void setCallback(Callback myCallback) {
		pendingAction = myCallback;
	}

	public abstract void applyKeyMap(int[] sourceKeys, int targetKey, int modeId);

	public void dismissSampleDialog() {
		Dialog dialog = sampleDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	// Проверяет, существует ли уже файл с таким именем (для каждой дорожки или общий).
	public boolean fileExists(boolean perTrack, boolean combined, String name, String directory, int type, int[] instrumentIndexes, int[] audioIndexes, boolean resolveNames) {
		String suffix = PresetStrings.extension(type);
		if (perTrack) {
			int audioIndex = 0;
			boolean found = false;
			for (int i = 0; i < instrumentIndexes.length; i++) {
				found = PresetStrings.exists((resolveNames ? PresetStrings.join(directory, AbstractSequencer.replacePatternName(name, settings.instrumentTracks[instrumentIndexes[i]])) : PresetStrings.join(directory, name)) + Limits.instrumentSuffix(instrumentIndexes[i]) + suffix);
				if (found) {
					break;
				}
			}
			if (!found) {
				for (; audioIndex < audioIndexes.length; audioIndex++) {
					found = PresetStrings.exists((resolveNames ? PresetStrings.join(directory, AbstractSequencer.replacePatternName(name, settings.audioTracks[audioIndexes[audioIndex]])) : PresetStrings.join(directory, name)) + Limits.audioSuffix(audioIndexes[audioIndex]) + suffix);
					if (found) {
						return found;
					}
				}
			}
			return found;
		}
		String base = PresetStrings.join(directory, name);
		if (combined) {
			return PresetStrings.exists(base + Limits.mixSuffix(instrumentIndexes, audioIndexes) + suffix);
		}
		return PresetStrings.exists(base + suffix);
	}

	// Запоминает путь текущего сэмпла дорожки при включении режима.
	public void setUseSampleName(int trackIndex, boolean enabled) {
		// Acts only when the setting actually changes. Turning it off keeps the last
		// currentSamplePath.
		if (enabled != shareEnabled) {
			if (enabled) {
				SetInfo info = ((DeviceSlot) settings.instrumentTracks[trackIndex].activePattern).params.info;
				String name = info.name;
				String path = info.path;
				// A blank sample name stores null instead of the track's path.
				currentSamplePath = SampleFiles.isBlank(name) ? null : path;
			}
			shareEnabled = enabled;
		}
	}

	// Открывает выбор файла для сохранения выбранных дорожек.
	public void showSaveDialog(final PresetFile.SampleData param, final boolean perTrack, final int[] instrumentIndexes, final int[] audioIndexes, final boolean exportOption, final int exportMode) {
		final Resources resources = getResources();
		// Type 8 supplies both the default folder prefix and the file suffix.
		String prefix = PresetStrings.folderPath(8);
		String suffix = PresetStrings.extension(8);
		StringBuffer buffer = new StringBuffer();
		String namePrefix = settings.songName;
		// The initial name is namePrefix (null is treated as "") followed by the formatted list of
		// the selected tracks and then the type suffix.
		String initialPath = PresetStrings.join(prefix,
				buffer.append(namePrefix == null ? "" : namePrefix).append(Limits.mixSuffix(instrumentIndexes, audioIndexes)).toString() + suffix);
		FileBrowserDialog dialog = new FileBrowserDialog(activity, 2).setFolderTypeWithPath(8, initialPath).setAllowExternal(true).setOverwriteCheck(new FileBrowserDialog.OverwriteCheck() {
			@Override
			public boolean check(String path) {
				String directory = PresetStrings.parentOf(path);
				String name = PresetStrings.baseName(path);
				// Per-track saves check the resolved per-track names, which is why perTrack is
				// passed as resolveNames.
				return SoundSetController.this.fileExists(perTrack, false, name, directory, 8, instrumentIndexes, audioIndexes, perTrack);
			}
		}).setOverwriteMessageProvider(new FileBrowserDialog.OverwriteMessageProvider() {
			@Override
			public String getMessage(String path) {
				return resources.getString(Strings.overwriteConfirm, AppFlags2.describeTarget(path, 8, perTrack, false, instrumentIndexes, audioIndexes));
			}
		}).setSingleFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void onFileChosen(String path) {
				// The chosen name and directory are written into the caller's param object before
				// the export starts.
				SoundSetController.this.onDialogDismissed();
				param.name = PresetStrings.baseName(path);
				param.folder = PresetStrings.parentOf(path);
				SoundSetController.this.startExport(param, perTrack, instrumentIndexes, audioIndexes, -1, exportOption, 0, exportMode);
			}
		});
		// The extra file-name hint appears only for per-track saves, where one name yields several
		// files.
		if (perTrack) {
			dialog.setNote(resources.getString(Strings.fileNameInfo));
		}
		dialog.show();
	}

	public void dismissSharedDialog() {
		Dialog dialog = confirmDialog3;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public abstract void refreshSceneSlots(int[] instrumentTrackArray, int[] audioTrackArray);

	public abstract void onSampleChanged(int trackIndex, int mode, int[] instrumentIndexes, int[] audioIndexes);

	public void dismissProgressDialog() {
		Dialog dialog = confirmDialog2;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public abstract void onPlaybackStopped();

	public void onReggaeToneOn(final boolean enabled) {
		// When storage access must be granted first, the export runs from the grant callback. The
		// return prevents it from also running here.
		if (StorageChoice.shouldOffer(activity, 0)) {
			StorageChoice.offer(activity, 19, 0, new Callback() {
				@Override
				public void onComplete() {
					SoundSetController.this.exportProject(enabled);
				}
			});
			return;
		}
		exportProject(enabled);
	}

	/**
	 * The Control tab's Save: the project's save dialog, the one thing that holds what the tab's
	 * buttons bring into the song. With askStorage it comes after the storage question, as the Loop
	 * tab's Save has it (onReggaeToneOn); skipNormalization is exportProject's: a tap saves without
	 * the warning about samples from other folders, a long press gives that warning first.
	 */
	public void showSaveDialog(boolean askStorage, boolean skipNormalization) {
		if (askStorage) {
			onReggaeToneOn(skipNormalization);
		} else {
			exportProject(skipNormalization);
		}
	}

	public void checkStorageAccess() {
		Resources resources = getResources();
		if (!StorageDirs.isAvailable()) {
			new DialogBuilder(activity).setTitle(resources.getString(Strings.storageUnavailableTitle)).setMessage(resources.getString(Strings.storageUnavailableMessage))
					.setPositiveButton(resources.getString(Strings.ok), DialogListeners.DISMISS).show();
			return;
		}
		// The exit prompt is shown only with a valid license; otherwise a "feature unavailable"
		// message is shown.
		if (LicenseState.isValid()) {
			showExitPrompt();
			return;
		}
		showToastResource(Strings.featureUnavailable);
	}

	public boolean isInputEnabled() {
		return !inputLocked;
	}

	public abstract void onSceneSelected(int sceneId);

	public void confirmSceneAction(final int trackIndex, final boolean flag) {
		if (StorageChoice.shouldOffer(activity, 0)) {
			// A track label prefix is shown only when trackIndex is not -1.
			StorageChoice.offerForTarget(activity, 20, trackIndex != -1 ? NoteNameFormatter.instrumentName(trackIndex) + ": " : null, 0, new Callback() {
				@Override
				public void onComplete() {
					SoundSetController.this.promptSceneName(trackIndex, flag);
				}
			});
			return;
		}
		promptSceneName(trackIndex, flag);
	}

	// Отменяет отложенную задачу, если она принадлежит текущему контейнеру.
	public synchronized void releasePendingTask() {
		if (pendingTask != null) {
			if (getRootContainer() != container) {
				return;
			}
			pendingTask.release();
			pendingTask = null;
		}
	}

	public void loadSampleIntoSlot(final SetInfo info, final int trackIndex, int mode) {
		final DeviceParams params = ((DeviceSlot) settings.instrumentTracks[trackIndex].activePattern).params;
		// Progress is shown only for mode 5 with a non-embedded sample name. Otherwise loadSample
		// gets a null callback, but finish() still runs in the finally block.
		final boolean showProgress = mode == 5 && !EmbeddedSamples.isEmbedded(info.path);
		if (showProgress) {
			progressTimer.begin(100);
		}
		final EditCallback progress = new EditCallback() {
			@Override
			public void onEdit() {
				SoundSetController.this.progressTimer.setStage(1);
			}

			@Override
			public void onProgress(int value) {
				SoundSetController.this.progressTimer.setProgress(value);
			}
		};
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				try {
					params.loadSample(info, showProgress ? progress : null);
					SoundSetController.this.settings.refreshTrack(0, trackIndex);
					SoundSetController.this.settings.markModified();
				} catch (Exception e) {
					SoundSetController.this.logError("Unable to load Sample '" + info.path + "'!", e);
				} finally {
					SoundSetController.this.progressTimer.finish();
				}
			}
		});
	}

	public abstract void onSampleSlotUpdated(int first, int second);

	// Диалог выбора частей набора перед сохранением Sound Set.
	public void showOptionsDialog(final int confirmCallback, final boolean confirmed) {
		final Resources resources = getResources();
		View view = LayoutInflater.from(activity).inflate(Layouts.saveOptionsDialog, null);
		ViewUtil.hide(view.findViewById(ViewIds.folderRow));
		ViewUtil.hide(view.findViewById(ViewIds.fileNameRow));
		ViewUtil.hide(view.findViewById(ViewIds.formatRow));
		((TextView) view.findViewById(ViewIds.titleText)).setText(resources.getString(Strings.selectContents));
		// The checkboxes start from the defaults of a FieldMask built with true.
		final FieldMask mask = new FieldMask(true);
		final CheckBox checkA = (CheckBox) view.findViewById(ViewIds.checkFlagA);
		checkA.setChecked(mask.trackPitch);
		final CheckBox checkB = (CheckBox) view.findViewById(ViewIds.checkFlagB);
		checkB.setChecked(mask.trackParams);
		final CheckBox checkD = (CheckBox) view.findViewById(ViewIds.checkFlagD);
		checkD.setChecked(mask.trackLevel);
		final CheckBox checkE = (CheckBox) view.findViewById(ViewIds.checkFlagE);
		checkE.setChecked(mask.channelParams);
		final CheckBox checkF = (CheckBox) view.findViewById(ViewIds.checkFlagF);
		checkF.setChecked(mask.channelMode);
		final CheckBox checkG = (CheckBox) view.findViewById(ViewIds.checkFlagG);
		checkG.setChecked(mask.channelLevel);
		final CheckBox checkH = (CheckBox) view.findViewById(ViewIds.checkFlagH);
		checkH.setChecked(mask.envelope);
		final CheckBox checkI = (CheckBox) view.findViewById(ViewIds.checkFlagI);
		checkI.setChecked(mask.lfo);
		final CheckBox checkJ = (CheckBox) view.findViewById(ViewIds.checkFlagJ);
		checkJ.setChecked(mask.trackFlags);
		final CheckBox checkC = (CheckBox) view.findViewById(ViewIds.checkFlagC);
		checkC.setChecked(mask.trackMode);
		View selectAllButton = view.findViewById(ViewIds.selectAllButton);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				// Select all and deselect all skip disabled boxes, leaving their state unchanged.
				if (checkA.isEnabled()) {
					checkA.setChecked(true);
				}
				if (checkB.isEnabled()) {
					checkB.setChecked(true);
				}
				if (checkD.isEnabled()) {
					checkD.setChecked(true);
				}
				if (checkE.isEnabled()) {
					checkE.setChecked(true);
				}
				if (checkF.isEnabled()) {
					checkF.setChecked(true);
				}
				if (checkG.isEnabled()) {
					checkG.setChecked(true);
				}
				if (checkH.isEnabled()) {
					checkH.setChecked(true);
				}
				if (checkI.isEnabled()) {
					checkI.setChecked(true);
				}
				if (checkJ.isEnabled()) {
					checkJ.setChecked(true);
				}
				if (checkC.isEnabled()) {
					checkC.setChecked(true);
				}
			}
		});
		view.findViewById(ViewIds.deselectAllButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				if (checkA.isEnabled()) {
					checkA.setChecked(false);
				}
				if (checkB.isEnabled()) {
					checkB.setChecked(false);
				}
				if (checkD.isEnabled()) {
					checkD.setChecked(false);
				}
				if (checkE.isEnabled()) {
					checkE.setChecked(false);
				}
				if (checkF.isEnabled()) {
					checkF.setChecked(false);
				}
				if (checkG.isEnabled()) {
					checkG.setChecked(false);
				}
				if (checkH.isEnabled()) {
					checkH.setChecked(false);
				}
				if (checkI.isEnabled()) {
					checkI.setChecked(false);
				}
				if (checkJ.isEnabled()) {
					checkJ.setChecked(false);
				}
				if (checkC.isEnabled()) {
					checkC.setChecked(false);
				}
			}
		});
		// When embedded samples are present, a warning is shown first. Its OK button reopens this
		// dialog with confirmed true, so the warning appears at most once per save.
		if (!confirmed) {
			AbstractSequencer sequencer = settings;
			if (SamplePathUtils.hasEmbeddedPathAtIndex(sequencer.instrumentTracks, sequencer.audioTracks)) {
				new DialogBuilder(activity).setTitle(resources.getString(Strings.embeddedSamplesTitle)).setMessage(resources.getString(Strings.embeddedSamplesMessage, "Sound\u00a0Set"))
						.setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
						SoundSetController.this.showOptionsDialog(confirmCallback, true);
					}
				}).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.CANCEL).show();
				return;
			}
		}
		String prefix;
		if (confirmCallback != -1) {
			prefix = NoteNameFormatter.instrumentName(confirmCallback) + ": ";
		} else {
			prefix = "";
		}
		new DialogBuilder(activity).setTitle(new StringBuilder(prefix).append(resources.getString(Strings.saveTitle, PresetStrings.typeName(2), "")).toString())
				.setView(view).setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
				// The mask is filled only when OK is pressed; cancelling discards the checkbox
				// states.
				mask.trackPitch = checkA.isChecked();
				mask.trackParams = checkB.isChecked();
				mask.trackLevel = checkD.isChecked();
				mask.channelParams = checkE.isChecked();
				mask.channelMode = checkF.isChecked();
				mask.channelLevel = checkG.isChecked();
				mask.envelope = checkH.isChecked();
				mask.lfo = checkI.isChecked();
				mask.trackFlags = checkJ.isChecked();
				mask.trackMode = checkC.isChecked();
				// The snapshot is taken when OK is pressed, not when the dialog opens, so it
				// reflects any track changes made in between.
				TrackSet trackSet = SnapshotSync.captureSnapshot(confirmCallback, SoundSetController.this.settings);
				trackSet.mask = mask;
				SoundSetController.this.saveWithPrompt(trackSet, confirmCallback, confirmed);
			}
		}).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.CANCEL).show();
	}

	// Останавливает проигрыватель и, если секвенсор запущен, вызывает runExport(0).
	public void stopAllPlayback() {
		// playbackEngine may be null; in that case only the sequencer check runs.
		SamplePreviewer engine = playbackEngine;
		if (engine != null && engine.isPlaying()) {
			engine.stop();
		}
		// runExport(0) is called only if the sequencer or the main transport is running.
		if (!settings.isRunning()) {
			return;
		}
		runExport(0);
	}

	// Читает MIDI-файл в фоне и передаёт результат через MessageHandler.
	public void loadMidiFile(final String path) {
		// The timer is reset on the calling thread before the background task starts.
		progressTimer.reset();
		final Handler handler = new MessageHandler(this);
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				// If another transfer holds the lock, the load is skipped entirely. unlockTransfer
				// runs only on the path where the lock was taken.
				if (!SoundSetController.tryLockTransfer()) {
					return;
				}
				try {
					MidiSequence midiFile = MidiBuilder.read(path);
					SampleData2 data = new SampleData2(midiFile, path, false);
					Message message = new Message();
					message.obj = data;
					// The result is handed to MessageHandler, which calls showSampleListDialog only
					// while this controller is still reachable.
					handler.sendMessage(message);
				} catch (Exception e) {
					SoundSetController.this.logError("Unable to load MIDI File '" + path + "'!", e);
				} finally {
					SoundSetController.this.progressTimer.finish();
					SoundSetController.unlockTransfer();
				}
			}
		});
	}

	// Сбрасывает все дорожки после подтверждения.
	public void confirmResetScene() {
		Resources resources = getResources();
		String label = PresetStrings.typeName(19);
		String title = new StringBuilder().append(resources.getString(Strings.actionFormat, resources.getString(Strings.clearAll), "")).append("?").toString();
		String message;
		// While recording, a different message is used and a warning line is added to the title.
		if (settings.isRecording()) {
			message = resources.getString(Strings.resetWhileRecordingMessage, label);
			title = new StringBuilder(title).append("\n").append(resources.getString(Strings.recordingWarning)).toString();
		} else {
			message = resources.getString(Strings.resetMessage, label);
		}
		new DialogBuilder(activity).setTitle(title).setIcon(Icons.appIcon).setMessage(message)
				.setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
				SoundSetController controller = SoundSetController.this;
				// Progress is scaled to settings.getTrackCount().
				controller.progressTimer.begin(controller.settings.getTrackCount());
				SoundSetController.this.onDialogDismissed();
				BackgroundTasks.execute(3, new Runnable() {
					@Override
					public void run() {
						EditCallback progress = new EditCallback() {
							@Override
							public void onEdit() {
								SoundSetController.this.progressTimer.setStage(1);
							}

							@Override
							public void onProgress(int value) {
								SoundSetController.this.progressTimer.setProgress(value);
							}
						};
						// Order matters: clear everything, reset the first track, re-enable hosts
						// with progress reporting, render, then flush. Playback is stopped only
						// after the timer has finished.
						SoundSetController.this.settings.resetEngine(null);
						SoundSetController.this.settings.setLockState(false, true);
						SoundSetController.this.settings.setMixerEnabled(true);
						SoundSetController.this.settings.refresh();
						SoundSetController.this.settings.flushTracks();
						SoundSetController.this.progressTimer.finish();
						AbstractSequencer sequencer = SoundSetController.this.settings;
						if (sequencer.running) {
							sequencer.stopPlayback(false, false, false);
						}
					}
				});
			}
		}).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.CANCEL).show();
	}

	public void saveWithPrompt(final TrackSet trackSet, final int trackIndex, final boolean confirmed) {
		if (StorageChoice.shouldOffer(activity, 0)) {
			StorageChoice.offerForTarget(activity, 2, trackIndex != -1 ? NoteNameFormatter.instrumentName(trackIndex) + ": " : null, 0, new Callback() {
				@Override
				public void onComplete() {
					SoundSetController.this.promptRename(trackSet, trackIndex, confirmed);
				}
			});
			return;
		}
		promptRename(trackSet, trackIndex, confirmed);
	}

	// Открывает выбор сэмпла для дорожки и загружает выбранный файл.
	public void loadSampleFromChooser(final int trackIndex, int requestCode, final Callback onCancel) {
		SynthPanelController panel = settings;
		final DeviceParams params = ((DeviceSlot) panel.instrumentTracks[trackIndex].activePattern).params;
		// A dirty flag is cleared and the track refreshed before the chooser opens.
		if (params.dirty) {
			params.dirty = false;
			panel.refreshTrack(0, trackIndex);
		}
		SetInfo info = params.info;
		String name = info.name;
		String initialPath;
		// With shared sample names on, the chooser starts from the last shared path instead of
		// this track's own path.
		if (shareEnabled) {
			initialPath = currentSamplePath;
		} else {
			initialPath = info.path;
		}
		final int folderType;
		// External paths use folder type 5, which also enables load progress. For the default
		// folder, a blank sample name drops the initial path.
		if (initialPath != null && PresetStrings.isExternalPath(initialPath)) {
			folderType = 5;
		} else {
			if (SampleFiles.isBlank(name)) {
				initialPath = null;
			}
			folderType = 4;
		}
		new FileBrowserDialog(activity, 0).setFolderType(folderType).setSingleFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void onFileChosen(final String path) {
				// A null path shows the "no sample" dialog. Its OK runs onCancel; its cancel runs
				// only the generic listener.
				if (path == null) {
					Resources resources = SoundSetController.this.activity.getResources();
					new DialogBuilder(SoundSetController.this.activity).setTitle(resources.getString(Strings.noSampleTitle))
							.setMessage(resources.getString(Strings.noSampleMessage,
							(Features.isPatternSetAllowed() ? "Pattern\u00a0Set, " : "").concat("Pattern or Sound\u00a0Set")))
							.setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
							onCancel.onComplete();
						}
					}).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.CANCEL).show();
					return;
				}
				final SetInfo chosen = SampleFiles.open(path);
				final boolean showProgress = folderType == 5 && !EmbeddedSamples.isEmbedded(chosen.path);
				if (showProgress) {
					SoundSetController.this.progressTimer.begin(100);
				}
				final EditCallback progress = new EditCallback() {
					@Override
					public void onEdit() {
						SoundSetController.this.progressTimer.setStage(1);
					}

					@Override
					public void onProgress(int value) {
						SoundSetController.this.progressTimer.setProgress(value);
					}
				};
				BackgroundTasks.execute(3, new Runnable() {
					@Override
					public void run() {
						try {
							params.loadSample(chosen, showProgress ? progress : null);
							SoundSetController.this.settings.refreshTrack(0, trackIndex);
							// currentSamplePath is updated after every successful load, whether or
							// not sharing is on.
							SoundSetController.currentSamplePath = path;
							// The event is sent only when autoPreview is set.
							if (FileBrowserDialog.autoPreview) {
								SoundSetController.this.settings.sendInstrumentEvent(trackIndex, (byte) 127, false);
							}
							SoundSetController.this.settings.markModified();
						} catch (Exception e) {
							SoundSetController.this.logError("Unable to load Sample '" + path + "'!", e);
						} finally {
							SoundSetController.this.progressTimer.finish();
						}
					}
				});
			}
		}).selectNeighbor(initialPath, requestCode);
	}

	// Показывает список (listType 0 или 1); для 2 — сообщение о недоступности.
	public void showSceneListDialog(int listType) {
		// While folderDialog is set, further calls do nothing. The dismiss listener clears it so
		// the list can open again.
		if (folderDialog == null) {
			Resources resources = getResources();
			int titleId;
			int listMode;
			// listType 0 shows the instrument list (mode 4) and 1 the audio list (mode 1). 2 shows
			// a "not supported" message, and any other value does nothing.
			if (listType != 0) {
				if (listType != 1) {
					if (listType != 2) {
						return;
					}
					new DialogBuilder(activity).setTitle(resources.getString(Strings.notSupportedTitle)).setMessage(resources.getString(Strings.notSupportedMessage))
							.setPositiveButton(resources.getString(Strings.ok), DialogListeners.CANCEL).show();
					return;
				}
				titleId = Strings.audioListTitle;
				listMode = 1;
			} else {
				titleId = Strings.instrumentListTitle;
				listMode = 4;
			}
			ListView listView = new ListView(activity);
			listView.setItemsCanFocus(false);
			listView.setFastScrollEnabled(true);
			// A cache color hint of 0 (transparent) keeps the list background from turning solid
			// while it scrolls.
			listView.setCacheColorHint(0);
			listView.setScrollbarFadingEnabled(false);
			populateNoteList(listView, listMode);
			Dialog dialog = new DialogBuilder(activity).setTitle(resources.getString(titleId)).setView(listView)
					.setPositiveButton(resources.getString(Strings.ok), DialogListeners.CANCEL).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface paramAnonymousDialogInterface) {
					SoundSetController.this.folderDialog = null;
				}
			});
			folderDialog = dialog;
			dialog.show();
		}
	}

	public void applyPatternWithPrompt(final int patternIndex, final boolean flag) {
		if (StorageChoice.shouldOffer(activity, 0)) {
			StorageChoice.offerForTarget(activity, 3, ViewUtil.patternLabel(patternIndex) + ": ", 0, new Callback() {
				@Override
				public void onComplete() {
					SoundSetController.this.renamePreset(patternIndex, flag);
				}
			});
			return;
		}
		renamePreset(patternIndex, flag);
	}

/**
 * Screen dialogs: track/channel selection for export, the export count dialog,
 * file picking and the tabbed instrument dialog.
 */
    // Tag of the tab last chosen in the instrument dialog.
    public static String exportName = null;
    // Open dialogs; a non-null one blocks opening it again.
    public static Dialog exportDialog = null;
    public Dialog folderDialog = null;
    public Dialog confirmDialog2 = null;

    // Closed in dispose().
    public PatternCopyDialogs mixerControl;

    // Count chosen in the export count dialog (1 to 32).
    public int selectedIndex;

    // Assigns slots to the active entries, then refreshes the list view.
    public void updateListItems(final ListView listView, final SampleData2 data) {
        // Slots are given out in entry order, only to entries with a positive state, and count up
        // from 0 until Limits.audioCount. Example: in slot mode with a limit of 12 and 15 active
        // entries, the first 12 get slots 0 to 11. The last 3 are left as they were.
        final int size = data.trackCount;
        final boolean sfzState = Features.isClearMode();
        final boolean nativeState = Features.isSlotMode();
        int slot = 0;
        for(int i=0; i<size; ++i) {
            if(data.counts[i] > 0) {
                // For type 9 entries clear mode wins over slot mode. In clear mode their slot is
                // cleared and no slot number is used up.
                if(data.types[i] == 9) {
                    if(sfzState) {
                        data.assignments[i].unassign();
                    }
                    else if(nativeState) {
                        if(slot < Limits.audioCount) {
                            data.assignments[i].assignSynth(slot++, true);
                        }
                    }
                }
                else if(nativeState) {
                    // Other entries get a slot only in slot mode; in clear mode they are left
                    // unchanged. The second argument of assignSlot is true only for type 9.
                    if(slot < Limits.audioCount) {
                        data.assignments[i].assignSynth(slot++, false);
                    }
                }
            }
        }
        // The list is bound after all slots are set, so it shows the final assignment; the dialog
        // button is updated from the same data.
        bindSampleList(listView, data);
        updateDialogButton(data);
    }

    // Lets the user pick a file and loads it into the channel; when nothing
    // comes back, offers to run the callback instead.
    public void promptSaveName(final int channel, final int bank, final Callback callback) {
        // A pending patch change is flushed before the browser opens. The flag is cleared first,
        // so the notification runs once.
        final SynthPanelController synthPanels = settings;
        final ChannelParams patchState = ((ChannelDevice) synthPanels.audioTracks[channel].activePattern).params;
        if(patchState.dirty) {
            patchState.dirty = false;
            synthPanels.refreshTrack(1, channel);
        }

        final int folderType;
        // The browser opens in folder type 3 only when the remembered name matches the preset type
        // test; otherwise, including when nothing is remembered yet, it uses 11.
        if(lastRenamedName != null && PresetStrings.matchesName(lastRenamedName, 3)) {
            folderType = 3;
        }
        else {
            folderType = 11;
        }
        // selectNeighbor starts the browser next to the last chosen file, in the given bank.
        new FileBrowserDialog(activity, 0)
        .setFolderType(folderType)
        .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
            @Override
            public void onFileChosen(String selectedFolder) {
                // A null result means there was nothing to pick. The user is offered the callback
                // through the positive button; cancel only closes the prompt.
                if(selectedFolder == null) {
                    Resources resources = activity.getResources();
                    new DialogBuilder(activity)
                    .setTitle(resources.getString(R.string.dialog_no_folders_title))
                    .setMessage(resources.getString(R.string.dialog_no_folders_message))
                    .setPositiveButton(resources.getString(R.string.btn_create_folder),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onComplete();
                        }
                    })
                    .setNegativeButton(resources.getString(R.string.btn_cancel), DialogListeners.DISMISS)
                    .show();
                }
                else {
                    loadPreset(selectedFolder, channel, false);
                    // The name is remembered only after loadPreset returns, so a load that throws
                    // does not change where the next browse starts.
                    lastRenamedName = selectedFolder;
                }
            }
        }).selectNeighbor(lastRenamedName, bank);
    }

    // Shows the track/channel selection dialog for export mode 0, 1, 4 or 8,
    // then starts the matching action for the checked entries.
    public void showExportOptions(final int channel) {
        // Only one selection dialog at a time. confirmDialog2 is set just before show() and
        // cleared on dismiss, so another call while it is open returns here.
        if(canProceed() == false || confirmDialog2 != null) {
            return;
        }
        // The channel argument is a mode, not a channel index. 0 is full export, 1 the option
        // export, 4 the selection and 8 the target export. Any other value still opens the dialog,
        // but with no title and no action.
        final boolean optionMode = (channel == 1);
        final boolean fullMode = (channel == 0);
        final boolean selectionMode = (channel == 4);
        // Modes 0, 4 and 8 seed the checkboxes from canExport/isSelected. Only mode 1 (and unknown
        // values) seeds them from in-use state and content.
        final boolean fromState = fullMode || selectionMode;
        final boolean targetMode = (channel == 8);
        final Resources resources = getResources();

        final View view = LayoutInflater.from(activity).inflate(LayoutIds.export_tracks_dialog, null);

        final RadioButton editTemplate = view.findViewById(R.id.option_radio);

        // The option radio is shown only in modes 0 and 1. It is still read on confirm in every
        // mode.
        if(fullMode || optionMode) {
            view.findViewById(R.id.option_section).setVisibility(View.VISIBLE);
        }
        TextView dialogTitle=(TextView)view.findViewById(R.id.dialog_title);
        switch(channel) {
            case 0 :
            case 4 :
            case 8 :
                dialogTitle.setText(resources.getString(R.string.export_tracks_label));
                break;
            case 1 :
                dialogTitle.setText(resources.getString(R.string.export_tracks_label_option));
                break;
        }

        // One checkbox per track.
        final CheckBox[] linearCheckboxes = new CheckBox[] {
            view.findViewById(R.id.track_check_1),
            view.findViewById(R.id.track_check_2),
            view.findViewById(R.id.track_check_3),
            view.findViewById(R.id.track_check_4),
            view.findViewById(R.id.track_check_5),
            view.findViewById(R.id.track_check_6),
            view.findViewById(R.id.track_check_7),
            view.findViewById(R.id.track_check_8),
            view.findViewById(R.id.track_check_9),
            view.findViewById(R.id.track_check_10),
            view.findViewById(R.id.track_check_11),
            view.findViewById(R.id.track_check_12),
            view.findViewById(R.id.track_check_13),
            view.findViewById(R.id.track_check_14),
            view.findViewById(R.id.track_check_15),
            view.findViewById(R.id.track_check_16),
            view.findViewById(R.id.track_check_17),
            view.findViewById(R.id.track_check_18),
            view.findViewById(R.id.track_check_19),
            view.findViewById(R.id.track_check_20),
            view.findViewById(R.id.track_check_21),
            view.findViewById(R.id.track_check_22),
            view.findViewById(R.id.track_check_23),
            view.findViewById(R.id.track_check_24)
        };
        // One checkbox per channel.
        final CheckBox[] splitCheckboxes = new CheckBox[] {
            view.findViewById(R.id.channel_check_1),
            view.findViewById(R.id.channel_check_2),
            view.findViewById(R.id.channel_check_3),
            view.findViewById(R.id.channel_check_4),
            view.findViewById(R.id.channel_check_5),
            view.findViewById(R.id.channel_check_6),
            view.findViewById(R.id.channel_check_7),
            view.findViewById(R.id.channel_check_8),
            view.findViewById(R.id.channel_check_9),
            view.findViewById(R.id.channel_check_10),
            view.findViewById(R.id.channel_check_11),
            view.findViewById(R.id.channel_check_12)
        };
        SynthPanelController model = settings;
        Sequencer[] tracks = model.instrumentTracks;
        Sequencer[] channels = model.audioTracks;
        int disabledColor = AppFlags.disabledTextColors[1];
        // The loop bound matches the 24 checkboxes. Track data is read only below
        // Limits.instrumentCount, so that limit must not exceed 24.
        for(int i=0; i<24; ++i) {
            linearCheckboxes[i].setText(NoteNameFormatter.instrumentName(i));
            if(i < Limits.instrumentCount) {
                // A track that is unused or has no data starts unchecked and disabled, so
                // select-all can never turn it on.
                if(!fromState && !targetMode) {
                    Sequencer track = tracks[i];
                    if(settings.isPlaying(track)) {
                        linearCheckboxes[i].setChecked(true);
                    }
                    else {
                        linearCheckboxes[i].setChecked(false);
                        linearCheckboxes[i].setEnabled(false);
                        linearCheckboxes[i].setTextColor(disabledColor);
                    }
                }
                else {
                    boolean exportable = settings.isPlaying(tracks[i]);
                    boolean selected = (tracks[i] == settings.getSelectedTrack());
                    // In selection mode a box shows only the current selection. In modes 0 and 8
                    // any exportable track also starts checked.
                    if(selectionMode) {
                        linearCheckboxes[i].setChecked(selected);
                    }
                    else {
                        linearCheckboxes[i].setChecked(selected || exportable);
                    }
                    // A box can end up checked but disabled here (selected but not exportable).
                    // The confirm handler ignores disabled boxes, so it is never exported.
                    if(!exportable) {
                        linearCheckboxes[i].setEnabled(false);
                        linearCheckboxes[i].setTextColor(disabledColor);
                    }
                }
            }
            else {
                // Rows past Limits.instrumentCount stay visible but are disabled and never count.
                linearCheckboxes[i].setEnabled(false);
                linearCheckboxes[i].setTextColor(disabledColor);
            }
        }
        // Same rules as the track loop, for the 12 channel boxes; Limits.audioCount must not
        // exceed 12.
        for(int i=0; i<12; ++i) {
            splitCheckboxes[i].setText(NoteNameFormatter.audioName(i));
            if(i < Limits.audioCount) {
                if(!fromState && !targetMode) {
                    Sequencer part = channels[i];
                    if(settings.isPlaying(part)) {
                        splitCheckboxes[i].setChecked(true);
                    }
                    else {
                        splitCheckboxes[i].setChecked(false);
                        splitCheckboxes[i].setEnabled(false);
                        splitCheckboxes[i].setTextColor(disabledColor);
                    }
                }
                else {
                    boolean exportable = settings.isPlaying(channels[i]);
                    boolean selected = (channels[i] == settings.getSelectedTrack());
                    if(selectionMode) {
                        splitCheckboxes[i].setChecked(selected);
                    }
                    else {
                        splitCheckboxes[i].setChecked(selected || exportable);
                    }
                    if(!exportable) {
                        splitCheckboxes[i].setEnabled(false);
                        splitCheckboxes[i].setTextColor(disabledColor);
                    }
                }
            }
            else {
                splitCheckboxes[i].setEnabled(false);
                splitCheckboxes[i].setTextColor(disabledColor);
            }
        }
        // Select-all and deselect-all touch enabled boxes only, so disabled rows keep the state
        // they were seeded with.
        view.findViewById(R.id.select_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0; i<linearCheckboxes.length; ++i) {
                    if(linearCheckboxes[i].isEnabled()) {
                        linearCheckboxes[i].setChecked(true);
                    }
                }
                for(int i=0; i<splitCheckboxes.length; ++i) {
                    if(splitCheckboxes[i].isEnabled()) {
                        splitCheckboxes[i].setChecked(true);
                    }
                }
            }
        });
        view.findViewById(R.id.deselect_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0; i<linearCheckboxes.length; ++i) {
                    if(linearCheckboxes[i].isEnabled()) {
                        linearCheckboxes[i].setChecked(false);
                    }
                }
                for(int i=0; i<splitCheckboxes.length; ++i) {
                    if(splitCheckboxes[i].isEnabled()) {
                        splitCheckboxes[i].setChecked(false);
                    }
                }
            }
        });
        if(selectionMode) {
            view.findViewById(R.id.selection_section).setVisibility(View.VISIBLE);
            view.findViewById(R.id.show_selection_button).setVisibility(View.GONE);
        }
        else {
            // The button reveals the selection section once and then hides itself; there is no way
            // to collapse it again.
            final Button showSelection = view.findViewById(R.id.show_selection_button);
            showSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.findViewById(R.id.selection_section).setVisibility(View.VISIBLE);
                    showSelection.setVisibility(View.GONE);
                }
            });
        }
        final Spinner targetSpinner = view.findViewById(R.id.target_spinner);
        // The target spinner gets an adapter only in target mode with clear mode on. Otherwise it
        // has no items, and the position passed on confirm points at nothing.
        if(targetMode && Features.isClearMode()) {
            ((TextView)view.findViewById(R.id.target_label)).setText(resources.getString(R.string.export_target_label, ""));
            view.findViewById(R.id.target_hint).setVisibility(View.INVISIBLE);
            final Button showTarget = view.findViewById(R.id.target_expand_button);
            showTarget.setVisibility(View.VISIBLE);
            showTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.findViewById(R.id.target_section).setVisibility(View.VISIBLE);
                    showTarget.setVisibility(View.GONE);
                }
            });
            // Spinner positions match the order of getExportTargetNames(), and that index is what
            // openExportTarget and the export receive.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, getExportTargetNames());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            targetSpinner.setAdapter(adapter);
            targetSpinner.setSelection(0);
            view.findViewById(R.id.target_open_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openExportTarget(targetSpinner.getSelectedItemPosition());
                }
            });
        }
        String title;
        switch(channel) {
            case 0 :
                title = resources.getString(R.string.export_title);
                break;
            case 1 :
                title = resources.getString(R.string.export_title_option);
                break;
            case 4 :
                title = resources.getString(R.string.export_title_selection);
                break;
            case 8 :
                title = resources.getString(R.string.export_title_target);
                break;
            default :
                title = null;
                break;
        }
        Dialog dialog = new DialogBuilder(activity).setTitle(title).setView(view)
        .setPositiveButton(resources.getString(R.string.btn_create_folder), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                boolean checked = editTemplate.isChecked();
                IntList trackIds = new IntList(24);
                for(int i=0; i<linearCheckboxes.length; ++i) {
                    // A box counts only if it is both checked and enabled, so stale checks on
                    // disabled rows are dropped.
                    if(linearCheckboxes[i].isChecked() && linearCheckboxes[i].isEnabled()) {
                        trackIds.add(i);
                    }
                }
                IntList channelIds = new IntList(12);
                for(int i=0; i<splitCheckboxes.length; ++i) {
                    if(splitCheckboxes[i].isChecked() && splitCheckboxes[i].isEnabled()) {
                        channelIds.add(i);
                    }
                }
                // Each mode returns after starting its action. The message below is reached only
                // when no enabled box is checked.
                if(trackIds.size + channelIds.size > 0) {
                    int[] checkedTracks = trackIds.toArray();
                    int[] checkedChannels = channelIds.toArray();
                    switch(channel) {
                        case 0 :
                            // The count dialog is not modal for this code: show() returns at once,
                            // so the view switch happens while the count dialog is still open.
                            showExportCountDialog(0, checked, -1, null, checkedTracks, checkedChannels);
                            switchView(EXPORT_VIEW);
                            return;
                        case 1 :
                            updateSceneBuffers(checked, checkedTracks, checkedChannels);
                            switchView(5);
                            return;
                        case 4 :
                            refreshSceneSlots(checkedTracks, checkedChannels);
                            return;
                        case 8 :
                            // Target mode passes the spinner position as the target and never
                            // passes the option flag.
                            showExportCountDialog(8, false, targetSpinner.getSelectedItemPosition(), null, checkedTracks, checkedChannels);
                            switchView(EXPORT_VIEW);
                            return;
                        default :
                            return;
                    }
                }
                // Nothing checked: explain why nothing happens.
                String messageTitle;
                String message;
                switch(channel) {
                    case 0 :
                        messageTitle = resources.getString(R.string.nothing_selected_title);
                        message = resources.getString(R.string.nothing_selected_message);
                        break;
                    case 1 :
                        messageTitle = resources.getString(R.string.nothing_selected_title);
                        message = resources.getString(R.string.nothing_selected_message_option);
                        break;
                    case 4 :
                        messageTitle = resources.getString(R.string.nothing_selected_title);
                        message = resources.getString(R.string.nothing_selected_message_selection);
                        break;
                    case 8 :
                        messageTitle = resources.getString(R.string.nothing_selected_title_target);
                        message = resources.getString(R.string.nothing_selected_message_target);
                        break;
                    default :
                        messageTitle = null;
                        message = null;
                        break;
                }
                new DialogBuilder(activity).setTitle(messageTitle).setMessage(message)
                .setPositiveButton(resources.getString(R.string.btn_create_folder), DialogListeners.DISMISS).show();
            }
        }).setNegativeButton(resources.getString(R.string.btn_cancel), DialogListeners.DISMISS).create();
        // The field is set before show() so the guard at the top sees the dialog at once. The
        // dismiss listener clears it, which allows reopening.
        confirmDialog2 = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                confirmDialog2 = null;
            }
        });
        dialog.show();
    }

    public void openInstrumentDialog(int index) {
        showInstrumentDialog(index, null);
    }

    public void releaseHandlers() {
        filterControl = null;
        // The static field is read once into a local so the null check and release() act on the
        // same object.
        LoadParams handler = loadParams;
        if(handler != null) {
            handler.release();
        }
        loadParams = null;
        settings.onHandlersReleased();
    }

    @Override
    public void onDestroy() {
        // Open dialogs are closed before the controllers. Each controller field is nulled after
        // close(), so a second onDestroy() skips it.
        dismissPopups();
        DialogHelperBase list = listController;
        if(list != null) {
            list.close();
            listController = null;
        }
        DialogHelperBase mixer = mixerControl;
        if(mixer != null) {
            mixer.close();
            mixerControl = null;
        }
    }

    public void startSave(int slot) {
        // Any running MIDI handler is stopped before the checks below, even when the save then
        // does not run.
        FilterControl handler = filterControl;
        if(handler != null) {
            handler.stop();
        }
        // Unless Limits reports the limited mode, nothing is stored and the operation is completed
        // at once with no retry.
        if(!Limits.isEnabled()) {
            runWithCallback(null);
            return;
        }
        // Without a recording, the output recording is stopped and the progress is dismissed.
        // runWithCallback is not called on this path.
        if(settings.getRecordingFile() == null) {
            AudioDefaults.host.preset.stopRecording();
            progressTimer.finish();
            return;
        }
        getResources();
        // Storing and refreshing run on the background executor with id 7, off the calling thread.
        BackgroundTasks.execute(7, new Runnable() {
            @Override
            public void run() {
                try {
                    // The progress is dismissed before the recording is saved, so it does not stay
                    // up while the save runs.
                    progressTimer.finish();
                    settings.saveHostRecording(null);
                    settings.refresh();
                } catch(Exception e) {
                    // On failure the user is offered a retry of refresh() only; the save is not
                    // repeated.
                    progressTimer.finish();
                    // Offer a retry of the refresh.
                    runWithCallback(new Callback() {
                        @Override
                        public void onComplete() {
                            settings.refresh();
                        }
                    });
                    return;
                } finally {
                    // finally runs after the return in the catch as well. Success and failure both
                    // get runWithCallback(null) after the 500 delay, and the failure path gets
                    // it after the retry offer.
                    new ChannelBank(500, 1, new EffectBank() {
                        @Override
                        public void execute() {
                            runWithCallback(null);
                        }
                    });
                }
            }
        });
    }

    public void loadFile(String name, int target, int offset, int mode) {
        importPattern(name, target, offset, mode, null);
    }

    // Asks for the export count (1 to 32), then runs the export of the given type.
    public void showExportCountDialog(final int type, final boolean optionChecked, final int target, final int[] keys, final int[] trackIds, final int[] channelIds) {
        Resources resources = getResources();
        View view = LayoutInflater.from(activity).inflate(LayoutIds.export_count_dialog, null);
        final CheckBox exportCheck = view.findViewById(R.id.export_check);
        exportCheck.setChecked(true);
        // The count restarts at 1 each time the dialog opens. It lives in a field shared with the
        // click handlers, which read it when the button is pressed.
        selectedIndex = 1;
        final TextView countText = view.findViewById(R.id.count_text);
        countText.setText(String.valueOf(selectedIndex));
        view.findViewById(R.id.count_plus_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus and minus buttons keep the count within 1 to 32; the text is updated
                // only when the value changes.
                if(selectedIndex < 32) {
                    selectedIndex++;
                    countText.setText(String.valueOf(selectedIndex));
                }
            }
        });
        view.findViewById(R.id.count_minus_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedIndex > 1) {
                    selectedIndex--;
                    countText.setText(String.valueOf(selectedIndex));
                }
            }
        });
        TextView summary = view.findViewById(R.id.count_summary_text);
        String title;
        // Types 0 and 7 show the export checkbox and build the summary from the option flag. Type
        // 8 uses no prefix, and type 9 always uses the plain prefix and suffix.
        switch(type) {
            case 0 :
                view.findViewById(R.id.export_check_section).setVisibility(View.VISIBLE);
                summary.setText(resources.getString(R.string.export_count_summary,
                        optionChecked ? resources.getString(R.string.count_prefix_option) : "",
                        resources.getString(optionChecked ? R.string.count_suffix_alt : R.string.count_suffix)));
                title = resources.getString(R.string.export_title);
                break;
            case 7 :
                view.findViewById(R.id.export_check_section).setVisibility(View.VISIBLE);
                summary.setText(resources.getString(R.string.export_count_summary,
                        resources.getString(optionChecked ? R.string.count_prefix_alt : R.string.count_prefix),
                        resources.getString(optionChecked ? R.string.count_suffix_alt : R.string.count_suffix)));
                title = resources.getString(R.string.export_title_all);
                break;
            case 8 :
                summary.setText(resources.getString(R.string.export_count_summary, "", resources.getString(R.string.count_suffix)));
                title = resources.getString(R.string.export_title_target);
                break;
            case 9 :
                summary.setText(resources.getString(R.string.export_count_summary,
                        resources.getString(R.string.count_prefix), resources.getString(R.string.count_suffix)));
                title = resources.getString(R.string.export_title_keys);
                break;
            // An unknown type shows an error and no dialog is opened.
            default :
                logError("Unknown Export Type!", null);
                return;
        }
        new DialogBuilder(activity).setTitle(title).setView(view)
        .setPositiveButton(resources.getString(R.string.btn_create_folder), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // Type 9 applies the key map and type 8 hands the count to onSampleChanged with
                // the target. Only types 0 and 7 reach applySampleSettings below.
                if(type != 0 && type != 7) {
                    if(type != 8) {
                        if(type == 9) {
                            applyKeyMap(keys, selectedIndex, target);
                            return;
                        }
                        logError("Unknown Export Type!", null);
                        return;
                    }
                    onSampleChanged(selectedIndex, target, trackIds, channelIds);
                    return;
                }
                // The export checkbox is read only for types 0 and 7, where it is shown. It starts
                // checked.
                boolean checked = exportCheck.isChecked();
                applySampleSettings(null, type, optionChecked, keys, trackIds, channelIds, -1, checked, selectedIndex, false);
            }
        }).setNegativeButton(resources.getString(R.string.btn_cancel), DialogListeners.DISMISS).show();
    }

    // Tabbed instrument dialog; each page is filled the first time its tab is shown.
    public void showInstrumentDialog(final int index, final String tabTag) {
        // Only one instrument dialog at a time: exportDialog is set before show() and cleared on
        // dismiss.
        if(exportDialog != null) {
            return;
        }
        Resources resources = getResources();
        // Tab tags are the localized tab titles, so tabs are matched by string equality with these
        // values.
        final String firstTab = resources.getString(R.string.instrument_tab_1);
        final String secondTab = resources.getString(R.string.instrument_tab_2);
        final String thirdTab = resources.getString(R.string.instrument_tab_3);
        final String fourthTab = resources.getString(R.string.instrument_tab_4);
        final String fifthTab = resources.getString(R.string.instrument_tab_5);
        final String sixthTab = resources.getString(R.string.instrument_tab_6);
        View view = LayoutInflater.from(activity).inflate(LayoutIds.instrument_dialog, null);
        final View firstPage = view.findViewById(R.id.instrument_page_1);
        final View secondPage = view.findViewById(R.id.instrument_page_2);
        final View thirdPage = view.findViewById(R.id.instrument_page_3);
        final View fourthPage = view.findViewById(R.id.instrument_page_4);
        final View fifthPage = view.findViewById(R.id.instrument_page_5);
        final View sixthPage = view.findViewById(R.id.instrument_page_6);
        final CustomTabHost host = view.findViewById(R.id.instrument_tab_host);
        // A new adapter is made per dialog, so every open starts with no filled pages and each
        // page is set up again.
        CustomTabHost.OnTabChangedAdapter tabAdapter = new CustomTabHost.OnTabChangedAdapter() {
            public boolean firstCallSeen = false;
            // Holds the tags of pages already set up, so each page is filled only the first time
            // its tab is shown in this dialog.
            public Set<String> filledTabs = new HashSet<>();

            @Override
            public void onTabChanged(String tag) {
                // The first call comes from the initial selection, not from the user.
                if(firstCallSeen) {
                    // A user tab change is remembered only when no tab was requested. Example:
                    // opened with a null tag, the user picks the third tab, and the next open
                    // without a tag starts on the third tab. exportName is static, so this carries
                    // across instances.
                    if(tabTag == null) {
                        exportName = tag;
                    }
                }
                else {
                    firstCallSeen = true;
                }
                // add() before the setup call means a setup that throws is not retried for that
                // tag. A tag that matches no title is recorded and ignored.
                if(!filledTabs.contains(tag)) {
                    filledTabs.add(tag);
                    if(firstTab.equals(tag)) {
                        setupSceneButtons(firstPage, index);
                        return;
                    }
                    if(secondTab.equals(tag)) {
                        bindLoadButtons(secondPage, index);
                        return;
                    }
                    if(thirdTab.equals(tag)) {
                        bindPresetButtons(thirdPage, index);
                        return;
                    }
                    if(fourthTab.equals(tag)) {
                        bindRecordButtons(fourthPage, index);
                        return;
                    }
                    if(fifthTab.equals(tag)) {
                        bindToggleButtons(fifthPage, index);
                        return;
                    }
                    if(sixthTab.equals(tag)) {
                        bindOctaveButtons(sixthPage, index);
                    }
                }
            }
        };
        host.setOnTabChangedAdapter(tabAdapter);
        // Tabs are added in onShow, after the view is attached to the shown dialog; that selection
        // is what triggers the first onTabChanged call.
        Dialog dialog = new DialogBuilder(activity).withShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                host.addTab(R.id.instrument_page_1, firstTab, ViewUtil.getSceneName(index));
                host.addTab(R.id.instrument_page_2, secondTab, secondTab);
                host.addTab(R.id.instrument_page_3, thirdTab, thirdTab);
                host.addTab(R.id.instrument_page_4, fourthTab, fourthTab);
                host.addTab(R.id.instrument_page_5, fifthTab, fifthTab);
                host.addTab(R.id.instrument_page_6, sixthTab, sixthTab);
                // Tab choice order: the requested tab, else the tab last remembered, else the
                // first tab.
                if(tabTag != null) {
                    host.setCurrentTabHostTabByTag(tabTag);
                }
                else {
                    String lastTab = exportName;
                    if(lastTab == null) {
                        host.setCurrentTabHostTab(0);
                    }
                    else {
                        host.setCurrentTabHostTabByTag(lastTab);
                    }
                }
                // refresh runs last, after all six tabs exist and the current tab is set.
                host.refresh();
            }
        }).setView(view).create();
        // Set before show() so the guard at the top blocks a second open immediately.
        exportDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                exportDialog = null;
            }
        });
        dialog.show();
    }

    public abstract boolean handleUri(Uri uri, int mode);

    @Override
    public void onPause() {
        // The dialog is only dismissed here; activeDialog keeps its reference.
        Dialog dialog = activeDialog;
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    public void resetChannelPads(int channel) {
        PanTarget patch = ((ChannelDevice) settings.audioTracks[channel].activePattern).panTarget;
        // The pads' pending edits are dropped before the views are refreshed.
        patch.resetGroupEdit();
        settings.refresh();
    }

/**
 * Shared base for the screen's load and import actions. Loads of patterns, pattern sets and
 * projects run on a background task guarded by the static transfer lock. The static fields are
 * shared by every instance, so their guards hold app-wide.
 */
    public static boolean busy2;
    public Dialog dialogU = null;

    /**
     * Holds the most recently read sample between file selection and confirm. It is filled on a
     * background task, then applied or cleared by the browser's confirm and cancel callbacks.
     */
    public static class LoadedPattern {
        public SampleData soundSet;
        public SetInfo setInfo;
    }

    /**
     * Delivers a settings-only TrackSet to the UI thread. The controller is held only weakly, so a
     * pending message cannot keep it alive. If the controller has been collected, the message is
     * dropped.
     */
    public static class ResultHandler extends BaseHandler {
        public final WeakReference ownerRef;

        public ResultHandler(SoundSetController owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            SoundSetController owner = (SoundSetController) ownerRef.get();
            if (owner != null) {
                Object obj = message.obj;
                // Any message object that is not a TrackSet is ignored. arg1 carries the slot mode
                // given to importPattern.
                if (obj instanceof TrackSet) {
                    owner.showSoundSetDialog((TrackSet) obj, message.arg1);
                }
            }
        }
    }

    /**
     * operation 0 loads everything, 1 loads into the selected scene, and 2 loads settings only.
     * fileType picks one of three readers (0, 1, 2); any other value resolves nothing and only
     * runs the cleanup.
     */
    public void importPattern(String name, int fileType, int mode, int operation, Callback completion) {
        boolean all = operation == 0;
        boolean onlyScene = operation == 1;
        boolean settingsOnly = operation == 2;
        // The progress maximum must cover every step the callbacks advance. A full load counts
        // three full passes; the other modes count two partial passes. For example,
        // fullLoadSteps() = 10 gives a maximum of 30.
        int steps = all
                ? settings.getTrackCount() + settings.getTrackCount() + settings.getTrackCount()
                : settings.getTrackCount() + settings.getTrackCount();
        progressTimer.begin(steps);
        // Only partial imports with a mode in [0, Limits.patternSlots) halt playback and switch to
        // that slot. Full imports and out-of-range modes just dismiss the dialog. The same mode is
        // later passed to showSoundSetDialog.
        if (!all && mode >= 0 && mode < Limits.patternSlots) {
            settings.stopPlayback(false, true, false);
            selectScene(mode);
        } else {
            onDialogDismissed();
        }
        System.gc();
        Handler resultHandler = new ResultHandler(this);
        BackgroundTasks.post(new Runnable() {
            @Override
            public void run() {
                // The return comes before the try, so the finally block that closes progress and
                // unlocks only runs for the task that took the lock. A concurrent load gives up
                // instead of waiting.
                if (!SoundSetController.tryLockTransfer()) {
                    return;
                }
                try {
                    // onStart adds one step to the bar; onProgress overwrites it with an absolute
                    // value.
                    EditCallback progressCallback = new EditCallback() {
                        @Override
                        public void onEdit() {
                            SoundSetController.this.progressTimer.advance(1);
                        }

                        @Override
                        public void onProgress(int value) {
                            SoundSetController.this.progressTimer.setProgress(value);
                        }
                    };
                    if (fileType == 0) {
                        TrackSet song = SoundSetController.this.resolvePresetFile(name, fileType, progressCallback);
                        // A settings-only import does not touch the model here. It strips scene
                        // and channel data and lets the dialog on the UI thread decide what to
                        // apply.
                        if (settingsOnly) {
                            FieldMask mask = new FieldMask();
                            mask.trackParams = true;
                            mask.trackMode = true;
                            mask.trackFlags = true;
                            mask.trackPitch = true;
                            mask.channelParams = true;
                            mask.channelMode = true;
                            mask.envelope = true;
                            mask.trackLevel = true;
                            mask.lfo = true;
                            // This mask includes every category. The fileType 2 branch uses a
                            // narrower mask without samples, voices or effects.
                            song.mask = mask;
                            song.sceneData = null;
                            song.channelData = null;
                            // The loaded set is handed back to the UI thread
                            Message message = new Message();
                            message.obj = song;
                            message.arg1 = mode;
                            resultHandler.sendMessage(message);
                        } else {
                            // Playback is prepared and halted before resetAll and before any state
                            // is applied, so the model is not changed while it is still running.
                            SoundSetController.this.settings.flushTracks();
                            SoundSetController.this.settings.stopPlayback(false, true, false);
                            if (all) {
                                SoundSetController.this.settings.resetEngine(progressCallback);
                            }
                            LoadedBundle bundle = new LoadedBundle();
                            bundle.addTrackSet(song);
                            bundle.name = song.title;
                            if (all) {
                                SnapshotState state = PatternFileIo.convertBundle(bundle, true, progressCallback);
                                // A path is derived only for named states. Folder and extension
                                // both use type code 19, so the path is that type's folder plus
                                // name plus that type's extension.
                                if (state.name != null) {
                                    state.path = PresetStrings.join(PresetStrings.folderPath(19), state.name + PresetStrings.extension(19));
                                }
                                state.apply(SoundSetController.this.settings, progressCallback);
                            } else if (onlyScene) {
                                int sceneIndex = SoundSetController.this.settings.getCommonActiveIndex();
                                // -1 means no single scene is selected. The exception is caught
                                // below and shown as a load error. Progress is still closed and
                                // the lock released.
                                if (sceneIndex == -1) {
                                    throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern into!");
                                }
                                PatternFileIo.convertBundle(bundle, false, progressCallback).applyAt(SoundSetController.this.settings, sceneIndex, progressCallback);
                            }
                            // Completion runs on this background thread, after the state is
                            // applied but before the load notifications and view refresh. If it
                            // throws a RuntimeException, the refresh is skipped and an error is
                            // shown.
                            if (completion != null) {
                                completion.onComplete();
                            }
                            if (all) {
                                SoundSetController.this.settings.clearModified();
                                SoundSetController.this.settings.refresh();
                            } else if (onlyScene) {
                                SoundSetController.this.settings.markModified();
                                SoundSetController.this.settings.refresh();
                            }
                        }
                    } else if (fileType == 1) {
                        // This type has no settings-only branch. With operation 2, neither the
                        // full branch nor the scene branch below applies anything.
                        TrackSet song = SoundSetController.this.resolvePresetFile(name, fileType, progressCallback);
                        SoundSetController.this.settings.flushTracks();
                        SoundSetController.this.settings.stopPlayback(false, true, false);
                        if (all) {
                            SoundSetController.this.settings.resetEngine(progressCallback);
                        }
                        // The legacy conversion must run before the set is bundled, because
                        // convertBundle reads the bundled set.
                        song.convertLegacyFormat();
                        LoadedBundle bundle = new LoadedBundle();
                        bundle.addTrackSet(song);
                        bundle.name = song.title;
                        if (all) {
                            SnapshotState state = PatternFileIo.convertBundle(bundle, true, progressCallback);
                            if (state.name != null) {
                                state.path = PresetStrings.join(PresetStrings.folderPath(19), state.name + PresetStrings.extension(19));
                            }
                            state.apply(SoundSetController.this.settings, progressCallback);
                        } else if (onlyScene) {
                            int sceneIndex = SoundSetController.this.settings.getCommonActiveIndex();
                            if (sceneIndex == -1) {
                                throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern to!");
                            }
                            PatternFileIo.convertBundle(bundle, false, progressCallback).applyAt(SoundSetController.this.settings, sceneIndex, progressCallback);
                        }
                        if (completion != null) {
                            completion.onComplete();
                        }
                        if (all) {
                            SoundSetController.this.settings.clearModified();
                            SoundSetController.this.settings.refresh();
                        } else if (onlyScene) {
                            SoundSetController.this.settings.markModified();
                            SoundSetController.this.settings.refresh();
                        }
                    } else if (fileType == 2) {
                        TrackSet song = SoundSetController.this.resolvePresetFile(name, fileType, progressCallback);
                        if (settingsOnly) {
                            FieldMask mask = new FieldMask();
                            mask.trackParams = true;
                            mask.trackMode = true;
                            mask.trackFlags = true;
                            mask.trackPitch = true;
                            // Settings-only import from this type leaves samples, voices and
                            // effects out of the mask.
                            mask.channelParams = false;
                            mask.channelMode = false;
                            mask.envelope = false;
                            mask.trackLevel = true;
                            mask.lfo = true;
                            song.mask = mask;
                            song.sceneData = null;
                            song.channelData = null;
                            // The loaded set is handed back to the UI thread
                            Message message = new Message();
                            message.obj = song;
                            message.arg1 = mode;
                            resultHandler.sendMessage(message);
                        } else {
                            SoundSetController.this.settings.flushTracks();
                            SoundSetController.this.settings.stopPlayback(false, true, false);
                            if (all) {
                                SoundSetController.this.settings.resetEngine(progressCallback);
                            }
                            // The extended-format conversion must happen before bundling, as with
                            // the legacy path.
                            song.convertExtendedFormat();
                            LoadedBundle bundle = new LoadedBundle();
                            bundle.addTrackSet(song);
                            bundle.name = song.title;
                            if (all) {
                                SnapshotState state = PatternFileIo.convertBundle(bundle, true, progressCallback);
                                if (state.name != null) {
                                    state.path = PresetStrings.join(PresetStrings.folderPath(19), state.name + PresetStrings.extension(19));
                                }
                                state.apply(SoundSetController.this.settings, progressCallback);
                            } else if (onlyScene) {
                                int sceneIndex = SoundSetController.this.settings.getCommonActiveIndex();
                                if (sceneIndex == -1) {
                                    throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern to!");
                                }
                                PatternFileIo.convertBundle(bundle, false, progressCallback).applyAt(SoundSetController.this.settings, sceneIndex, progressCallback);
                            }
                            if (completion != null) {
                                completion.onComplete();
                            }
                            if (all) {
                                SoundSetController.this.settings.clearModified();
                                SoundSetController.this.settings.refresh();
                            } else if (onlyScene) {
                                SoundSetController.this.settings.markModified();
                                SoundSetController.this.settings.refresh();
                            }
                        }
                    }
                    System.gc();
                } catch (RuntimeException ex) {
                    SoundSetController.this.logError("Unable to load Pattern '" + name + "'!", ex);
                } finally {
                    SoundSetController.this.progressTimer.finish();
                    SoundSetController.unlockTransfer();
                }
            }
        });
    }

    public abstract void updateSceneBuffers(boolean enabled, int[] first, int[] second);

    /**
     * An Edit menu choice: the menu closes and the edit of the same number runs (0 cut, 1 copy,
     * 2 paste, 3 and 4 mix, 5 overwrite, 6 crop, 7 delete, 8 fade in, 9 fade out, 10 reverse,
     * 11 silence).
     */
    public void handleImportOption(int option) {
        if (dialogU != null) {
            dialogU.dismiss();
        }
        runEditTask(option, 0f);
    }

    /**
     * dialogU being non-null means the menu is already open. It is cleared on dismiss, so a second
     * tap while the menu is shown does nothing.
     */
    public void showImportMenu() {
        if (dialogU != null) {
            return;
        }
        Resources resources = getResources();
        View view = LayoutInflater.from(activity).inflate(LayoutIds.importMenu, null);
        ViewUtil.setupCloseButton(view.findViewById(ViewIds.closeButton));
        LoadParams params = loadParams;
        boolean unlocked = params.isUnlocked();
        boolean extended = params.hasExtendedImport();
        // Options 0 and 6 to 10 need unlocked and not restricted. Option 1 needs unlocked only,
        // option 2 needs extended only, options 3 to 5 need unlocked and extended, and option 11
        // needs unlocked and hasExtraImport().
        boolean restricted = params.isRestricted();
        (unlocked && !restricted ? ViewUtil.enabledButton(view, ViewIds.importOption0) : ViewUtil.disabledButton(view, ViewIds.importOption0)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(0);
            }
        });
        (unlocked ? ViewUtil.enabledButton(view, ViewIds.importOption1) : ViewUtil.disabledButton(view, ViewIds.importOption1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(1);
            }
        });
        (extended ? ViewUtil.enabledButton(view, ViewIds.importOption2) : ViewUtil.disabledButton(view, ViewIds.importOption2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(2);
            }
        });
        (unlocked && extended ? ViewUtil.enabledButton(view, ViewIds.importOption3) : ViewUtil.disabledButton(view, ViewIds.importOption3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(3);
            }
        });
        (unlocked && extended ? ViewUtil.enabledButton(view, ViewIds.importOption4) : ViewUtil.disabledButton(view, ViewIds.importOption4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(4);
            }
        });
        (unlocked && extended ? ViewUtil.enabledButton(view, ViewIds.importOption5) : ViewUtil.disabledButton(view, ViewIds.importOption5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(5);
            }
        });
        (unlocked && !restricted ? ViewUtil.enabledButton(view, ViewIds.importOption6) : ViewUtil.disabledButton(view, ViewIds.importOption6)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(6);
            }
        });
        (unlocked && !restricted ? ViewUtil.enabledButton(view, ViewIds.importOption7) : ViewUtil.disabledButton(view, ViewIds.importOption7)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(7);
            }
        });
        CustomButton button;
        if (unlocked && !restricted) {
            button = ViewUtil.enabledButton(view, ViewIds.importOption8);
        } else {
            button = ViewUtil.disabledButton(view, ViewIds.importOption8);
        }
        // The labels of options 8 and 9 show the slot count they import, formatted from the static
        // slot counts.
        button.setText(resources.getString(StringIds.slotCountFormat, Integer.valueOf(LoadParams.primarySlotCount)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(8);
            }
        });
        CustomButton button1;
        if (unlocked && !restricted) {
            button1 = ViewUtil.enabledButton(view, ViewIds.importOption9);
        } else {
            button1 = ViewUtil.disabledButton(view, ViewIds.importOption9);
        }
        button1.setText(resources.getString(StringIds.slotCountFormat, Integer.valueOf(LoadParams.secondarySlotCount)));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(9);
            }
        });
        (unlocked && !restricted ? ViewUtil.enabledButton(view, ViewIds.importOption10) : ViewUtil.disabledButton(view, ViewIds.importOption10)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(10);
            }
        });
        (unlocked && params.hasExtraImport() ? ViewUtil.enabledButton(view, ViewIds.importOption11) : ViewUtil.disabledButton(view, ViewIds.importOption11)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImportOption(11);
            }
        });
        Dialog dialog = new DialogBuilder(activity).setView(view).create();
        dialogU = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                SoundSetController.this.dialogU = null;
            }
        });
        dialog.show();
    }

    /**
     * The flag is set only while a worker thread exists, so a request made with no worker running
     * is dropped.
     */
    public void cancelPendingThread() {
        if (workerThread != null) {
            abortRequested = true;
        }
    }

    public void loadPatternSet(String name) {
        loadPatternSet(name, null);
    }

    public void openDocumentPicker() {
        int[] fileTypes = {19, 20, 1, 0, 6, 7, 2, 3, 17};
        Intent intent = Intents.create("android.intent.action.OPEN_DOCUMENT", "*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.putExtra("android.intent.extra.MIME_TYPES", FileTypes.mimeTypes(fileTypes, true));
        getResources();
        intent.putExtra("android.provider.extra.INITIAL_URI", StorageUris.fromPath(null));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // The pending flag is set before the activity starts. The result arrives under request
        // code 100.
        ViewUtil.externalActivityPending = true;
        activity.startForResult(intent, 100);
    }

    public void loadPatternSample(boolean confirm) {
        loadSample(4, confirm, false);
    }

    /**
     * exitPrompt is assigned inside the expression before show(), so the info callback below can
     * show it again. The confirm and cancel callbacks both clear it.
     */
    public void showExitPrompt() {
        Resources resources = getResources();
        (exitPrompt = new ConfirmDialog(activity, 2, new Callback() {
            @Override
            public void onComplete() {
                releaseAudio();
                exitPrompt = null;
            }
        }, new ConfirmDialog.Content(resources.getString(StringIds.exitTitle), resources.getString(StringIds.exitMessage, AppFlags.APP_NAME), new Callback() {
            @Override
            public void onComplete() {
                exitPrompt = null;
            }
        }), new Callback() {
            @Override
            public void onComplete() {
                Resources activityResources = activity.getResources();
                // The full version gets a different info message. Both messages are formatted with
                // the app name.
                int messageId = Features.isFullVersion() ? StringIds.exitInfoFullMessage : StringIds.exitInfoMessage;
                DialogActions.showConfirm(activity, activityResources.getString(StringIds.exitInfoTitle), activityResources.getString(messageId, AppFlags.APP_NAME), true,
                        activityResources.getString(StringIds.ok), new Callback() {
                    @Override
                    public void onComplete() {
                        exitPrompt.show();
                    }
                }, null);
            }
        })).show();
    }

    public void loadPatternSet(String name, Callback completion) {
        getResources();
        // The maximum covers three full model passes plus the pattern-set read steps. For example,
        // fullLoadSteps() = 10 and loadStepCount() = 5 give 35.
        int steps = settings.getTrackCount() + PatternFileIo.loadStepCount() + settings.getTrackCount() + settings.getTrackCount();
        progressTimer.begin(steps);
        onDialogDismissed();
        System.gc();
        BackgroundTasks.post(new Runnable() {
            @Override
            public void run() {
                if (!SoundSetController.tryLockTransfer()) {
                    return;
                }
                try {
                    EditCallback progressCallback = new EditCallback() {
                        @Override
                        public void onEdit() {
                            SoundSetController.this.progressTimer.advance(1);
                        }

                        @Override
                        public void onProgress(int value) {
                            SoundSetController.this.progressTimer.setProgress(value);
                        }
                    };
                    SoundSetController.this.settings.flushTracks();
                    SoundSetController.this.settings.stopPlayback(false, true, false);
                    // The model is reset before the file is read. If reading or converting fails,
                    // the model stays reset rather than keeping its earlier contents.
                    SoundSetController.this.settings.resetEngine(progressCallback);
                    LoadedBundle bundle = SoundSetController.this.resolveSampleFile(name, progressCallback);
                    SnapshotState state = PatternFileIo.convertBundle(bundle, false, progressCallback);
                    if (state.name != null) {
                        state.path = PresetStrings.join(PresetStrings.folderPath(19), state.name + PresetStrings.extension(19));
                    }
                    state.apply(SoundSetController.this.settings, progressCallback);
                    if (completion != null) {
                        completion.onComplete();
                    }
                    // Only one rescue message is shown. A rescue while reading the file takes
                    // precedence over a rescue during conversion.
                    if (bundle.rescued) {
                        SoundSetController.this.showMessage("Corrupted/Inclomplete File Rescued!",
                                "The file you were trying to load was corrupted or some data was missing, but it was possible to rescue all undamaged/remaining data.");
                    } else if (state.rescued) {
                        SoundSetController.this.showMessage("Corrupted/Inclomplete File Rescued!",
                                "The file you were trying to convert was corrupted or some data was missing, but it was possible to rescue all undamaged/remaining data.");
                    }
                    SoundSetController.this.settings.clearModified();
                    System.gc();
                    System.gc();
                    SoundSetController.this.settings.refresh();
                } catch (RuntimeException ex) {
                    SoundSetController.this.logError("Unable to load Pattern Set '" + name + "'!", ex);
                } finally {
                    SoundSetController.this.progressTimer.finish();
                    SoundSetController.unlockTransfer();
                }
            }
        });
    }

    public abstract void refreshPatternList();

    public void loadSampleSet(boolean confirm) {
        loadSample(22, confirm, false);
    }

    public void loadProject(String name) {
        loadProject(name, null);
    }

    public void openAppFolder() {
        try {
            // The document authority is the package name plus ".docs". The document id comes from
            // the app directory's absolute path.
            Uri uri = DocumentsContract.buildDocumentUri(activity.getPackageName() + ".docs",
                    AbsDocumentProvider.getDocumentId(StoragePaths.getDataDir().getAbsolutePath()));
            Intent intent = Intents.create("android.intent.action.VIEW");
            intent.setDataAndType(uri, null);
            // The read grant lets the chosen app read the folder URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ViewUtil.externalActivityPending = true;
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (Exception ignored) {
            // opening the folder is optional
        }
    }

    public void loadSample(int fileType, boolean confirm, boolean fromFolder) {
        // With no audio handler, nothing is loaded and no dialog is shown.
        if (loadParams == null) {
            return;
        }
        Resources resources = getResources();
        if (confirm && loadParams.isModified()) {
            String typeName = PresetStrings.typeName(5);
            String title = resources.getString(StringIds.loadConfirmTitle, typeName, "") + "?\n"
                    + resources.getString(StringIds.unsavedChangesWarning);
            new DialogBuilder(activity).setTitle(title, ButtonImages.getIcon(DrawableIds.alert))
                    .setMessage(resources.getString(StringIds.loadConfirmMessage, typeName))
                    .setPositiveButton(resources.getString(StringIds.proceed), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    // Re-entering with confirm false skips the unsaved-changes check, so the
                    // prompt is not shown again.
                    loadSample(fileType, false, fromFolder);
                }
            }).setNegativeButton(resources.getString(StringIds.cancel), DialogListeners.CANCEL).show();
            return;
        }
        if (fromFolder) {
            // Loading from a folder hands off under request code 124 and skips the in-app browser.
            openFolder(124, fileType);
            return;
        }
        // The holder is shared by the selection, preview, confirm and cancel callbacks of this one
        // browser.
        LoadedPattern loaded = new LoadedPattern();
        SamplePreviewer cache = AudioDefaults.host.sampleCache;
        stopRecorderController();
        // Browsing is restricted only for type 5.
        FileBrowserDialog fileInstance = new FileBrowserDialog(activity, 1).setFolderTypeWithFlag(fileType, fileType == 5).setPreloadCallback(new FileBrowserDialog.FileCallback() {
            @Override
            public void onFileChosen(String filepath) {
                // The sample load reports on a scale of 0 to 100, not in model load steps.
                SoundSetController.this.progressTimer.begin(100);
                EditCallback progressCallback = new EditCallback() {
                    @Override
                    public void onEdit() {
                        SoundSetController.this.progressTimer.advance(1);
                    }

                    @Override
                    public void onProgress(int value) {
                        SoundSetController.this.progressTimer.setProgress(value);
                    }
                };
                // This load does not take the transfer lock. It runs at priority 3 and reports any
                // Exception, not just RuntimeExceptions.
                BackgroundTasks.execute(3, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SetInfo info;
                            // Type 22 is read as a sample set; every other type is read as a
                            // single sample.
                            if (fileType == 22) {
                                info = SampleFormats.loadFrom(filepath);
                            } else {
                                info = SampleReader.read(filepath);
                            }
                            loaded.setInfo = info;
                            loaded.soundSet = SampleLoader.load(info, progressCallback);
                            if (FileBrowserDialog.autoPreview) {
                                cache.play(loaded.soundSet);
                            }
                        } catch (Exception ex) {
                            SoundSetController.this.logError("Unable to load Sample '" + filepath + "'!", ex);
                        } finally {
                            SoundSetController.this.progressTimer.finish();
                        }
                    }
                });
            }
        }).setSingleFileCallback(new FileBrowserDialog.FileCallback() {
            @Override
            public void onFileChosen(String file) {
                onDialogDismissed();
                cache.stop();
                // The holder is cleared after applying, so a later cancel or preview does not
                // reuse the applied sample.
                applyLoadedSample(loaded.soundSet, loaded.setInfo, true);
                loaded.soundSet = null;
                loaded.setInfo = null;
            }
        }).setOnCancel(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                cache.stop();
                loaded.soundSet = null;
                loaded.setInfo = null;
            }
        }).setNeutralListenerWithPreview(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cache.play(loaded.soundSet);
            }
        }, new FileBrowserDialog.PreviewToggleCallback() {
            @Override
            public void onPreviewChanged(boolean autoPreview) {
                SoundSetController.this.settings.setAutoPreview(autoPreview);
            }
        });
        if (Features.hasSampleOptions()) {
            fileInstance.addButton(resources.getString(StringIds.sampleOptions), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingsDialog2();
                }
            });
        }
        fileInstance.show();
    }

    public void resetTrackPatterns(int channel) {
        // While busy2 is set, the reset is not done. It is only recorded in isSaving, and a later
        // call resets that flag.
        if (busy2) {
            isSaving = true;
            return;
        }
        isSaving = false;
        // This assumes the channel's engine is a ChannelDevice; any other engine throws
        // ClassCastException.
        ChannelParams params = ((ChannelDevice) settings.audioTracks[channel].activePattern).params;
        // The modified flag is set even when input is disabled and no voice is reset.
        params.setModified(true);
        if (isInputEnabled()) {
            for (int i = 0; i < params.voices.length; i++) {
                params.voices[i].reset();
            }
        }
        settings.refresh();
    }

    public void loadProject(String name, Callback completion) {
        getResources();
        // Three full model passes: for example, fullLoadSteps() = 10 gives 30.
        int steps = settings.getTrackCount() + settings.getTrackCount() + settings.getTrackCount();
        progressTimer.begin(steps);
        onDialogDismissed();
        System.gc();
        BackgroundTasks.post(new Runnable() {
            @Override
            public void run() {
                if (!SoundSetController.tryLockTransfer()) {
                    return;
                }
                try {
                    EditCallback progressCallback = new EditCallback() {
                        @Override
                        public void onEdit() {
                            SoundSetController.this.progressTimer.advance(1);
                        }

                        @Override
                        public void onProgress(int value) {
                            SoundSetController.this.progressTimer.setProgress(value);
                        }
                    };
                    SoundSetController.this.settings.flushTracks();
                    SoundSetController.this.settings.stopPlayback(false, true, false);
                    // The model is reset before the project file is resolved, so a failed read
                    // leaves the model reset.
                    SoundSetController.this.settings.resetEngine(progressCallback);
                    SnapshotState state = SoundSetController.this.resolveSongFile(name, progressCallback);
                    state.apply(SoundSetController.this.settings, progressCallback);
                    if (completion != null) {
                        completion.onComplete();
                    }
                    if (state.rescued) {
                        SoundSetController.this.showMessage("Corrupted/Inclomplete File Rescued!",
                                "The file you were trying to load was corrupted or some data was missing, but it was possible to rescue all undamaged/remaining data.");
                    }
                    SoundSetController.this.settings.clearModified();
                    System.gc();
                    System.gc();
                    SoundSetController.this.settings.refresh();
                } catch (RuntimeException ex) {
                    SoundSetController.this.logError("Unable to load Project '" + name + "'!", ex);
                } finally {
                    SoundSetController.this.progressTimer.finish();
                    SoundSetController.unlockTransfer();
                }
            }
        });
    }

    public abstract void refreshState();

    public void showFileMenu() {
        // The guard is static, so only one file menu can be open across all instances. It is
        // cleared on dismiss.
        if (confirmDialog3 != null) {
            return;
        }
        getResources();
        View content = LayoutInflater.from(activity).inflate(LayoutIds.fileMenu, null);
        ViewUtil.setupCloseButton(content.findViewById(ViewIds.closeButton));
        ViewUtil.enabledButton(content, ViewIds.patternSampleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                loadPatternSample(true);
            }
        });
        View exportButton = ViewUtil.findView(content, ViewIds.exportButton, true);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                performFileActionChecked(true, false);
            }
        });
        exportButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long click loads through the system picker. Returning true consumes the long
                // press, so the click load does not fire as well.
                performFileActionChecked(true, true);
                return true;
            }
        });
        ViewUtil.enabledButton(content, ViewIds.sampleSetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                loadSampleSet(true);
            }
        });
        Dialog d = new DialogBuilder(activity).setView(content).create();
        confirmDialog3 = d;
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SoundSetController.confirmDialog3 = null;
            }
        });
        d.show();
    }

    /**
     * Only page 0 is taken from the source. The source is prepared first, and the assignment is
     * wrapped in beginEdit and endEdit.
     */
    public ParamRef copyPatternData(ParamRef source) {
        ParamRef copy = new ParamRef(source.paramCount, 8, 16, null);
        source.commitEdit();
        copy.beginAutomation();
        copy.cells[0] = source.cells[0];
        copy.commitEdit();
        return copy;
    }

    /**
     * Holds the tag of the last tab chosen in the tabbed dialog when it was opened without a key.
     */
    public static String lastSampleName = null;
    public static Dialog dialog = null;
    public static boolean pending = false;
    public String selectedName;
    public boolean exporting = false;
    public Dialog secondaryDialog = null;
    public Dialog processDialog = null;
    public boolean changed = false;

    /**
     * Adapts one integer ratio to a slider. onChange and normalizeValue must be inverses over
     * getMin()..getMax() for the same sliderMax.
     */
    public interface ParameterAccess {
        void onChange(int progress, int sliderMax);

        String formatValue(int value);

        int normalizeValue(int value, int sliderMax);

        void setValue(int value);

        int getMin();

        int getMax();

        int getValue();
    }

    /**
     * Carries a finished bounce from the export thread to ExportHandler.
     */
    public static class ExportParams {
        public PresetFile.SampleData fileInfo;
        public int bank;
        public int[] ids;
        public int[] extraIds;
        public int channel;
        public int flags;
    }

    public void loadScene(String name, int sceneIndex) {
        getResources();
        // The progress bar gets two steps per track.
        int steps = settings.getTrackCount() + settings.getTrackCount();
        progressTimer.begin(steps);
        // An out-of-range index only refreshes the scene list. The load below then targets
        // whichever scene is currently selected.
        if (sceneIndex >= 0 && sceneIndex < Limits.patternSlots) {
            settings.stopPlayback(false, true, false);
            selectScene(sceneIndex);
        } else {
            refreshScenes();
        }
        System.gc();
        BackgroundTasks.post(new Runnable() {
            @Override
            public void run() {
                // If another transfer holds the lock, the task returns without loading.
                if (!tryLockTransfer()) {
                    return;
                }
                try {
                    EditCallback callback = new EditCallback() {
                        @Override
                        public void onEdit() {
                            progressTimer.advance(1);
                        }

                        @Override
                        public void onProgress(int amount) {
                            progressTimer.setProgress(amount);
                        }
                    };
                    settings.updateRatio();
                    settings.stopPlayback(false, true, false);
                    int selectedScene = settings.getCommonActiveIndex();
                    // -1 means no single scene is selected, so there is no target. The exception
                    // goes to the catch below and is reported as a failed load.
                    if (selectedScene == -1) {
                        throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to load the Scene into!");
                    }
                    resolveSongTemplateFile(name, callback).applyAt(settings, selectedScene, callback);
                    settings.finishTrackUpdates();
                    settings.markModified();
                    System.gc();
                } catch (RuntimeException e) {
                    logError("Unable to load Scene '" + name + "'!", e);
                } finally {
                    // The lock is always released once it has been acquired, whether the load
                    // succeeds or fails.
                    progressTimer.finish();
                    unlockTransfer();
                }
            }
        });
    }

    public abstract void onSlotSelected(int page);

    public void performFileActionChecked(boolean primary, boolean skipCheck) {
        // When permission is missing, the action runs only from the permission callback. The
        // return stops it from also running now.
        if (!skipCheck && StorageChoice.shouldOffer(activity, 1)) {
            StorageChoice.offer(activity, 5, 1, new Callback() {
                @Override
                public void onComplete() {
                    loadSample(5, primary, skipCheck);
                }
            });
            return;
        }
        loadSample(5, primary, skipCheck);
    }

    public void startExport(PresetFile.SampleData target, boolean perTrack, int[] trackIds, int[] audioIds, int channel, boolean extraPass, int mode, int passes) {
        settings.resetTakes();
        boolean singleMode = mode == 1;
        boolean mixMode = mode == 2;
        // A single-track bounce needs a non-empty id array. Instrument ids take precedence over
        // audio ids, and only the first id is used.
        boolean singleInstrument = singleMode && trackIds.length > 0;
        boolean singleAudio = singleMode && audioIds.length > 0;
        boolean bounce = singleMode || mixMode;
        // without a bounce, per-track exports count progress in tracks instead of steps
        boolean countTracks = perTrack && !bounce;
        Sequencer track;
        int stepsPerPass;
        if (singleInstrument) {
            track = settings.instrumentTracks[trackIds[0]];
            stepsPerPass = track.activePattern.steps;
        } else if (singleAudio) {
            track = settings.audioTracks[audioIds[0]];
            stepsPerPass = track.activePattern.steps;
        } else if (countTracks) {
            stepsPerPass = trackIds.length + audioIds.length;
            track = null;
        } else {
            // Every other case measures progress on one track combined from all the selected ids.
            track = settings.findLongestTrack(trackIds, audioIds);
            stepsPerPass = track.activePattern.steps;
        }
        // Step-counted exports run over `passes` passes, plus one more if extraPass is set. For
        // example, 64 steps with 2 passes and an extra pass give 192. Track-counted exports total
        // one unit per track, e.g. 3 instrument and 2 audio tracks give 5.
        int total = !countTracks ? stepsPerPass * (extraPass ? passes + 1 : passes) : stepsPerPass;
        progressTimer.begin(total);
        Handler handler = new ExportHandler(this);
        BackgroundTasks.execute(7, new Runnable() {
            @Override
            public void run() {
                if (!tryLockEdit()) {
                    return;
                }
                try {
                    // exportRunning stays true only while settings.export runs on this thread.
                    ViewUtil.exporting = true;
                    settings.exportAudio(target, perTrack, bounce, trackIds, audioIds, extraPass, passes);
                    ViewUtil.exporting = false;
                    SoundSetController screen = SoundSetController.this;
                    if (bounce) {
                        screen.settings.refresh();
                    } else {
                        screen.settings.refresh();
                    }
                } catch (Exception e) {
                    // The type passed to describe is 9 for a bounce and 8 otherwise.
                    int type = bounce ? 9 : 8;
                    logError("Unable to export " + AppFlags2.describeTarget(target.name, type, perTrack, bounce, trackIds, audioIds) + "'!", e);
                } finally {
                    // The exporting flag, the progress bar and the bounce hand-off are all cleared
                    // or sent from this delayed action. unlockEdit runs right after the action is
                    // created, without waiting for it.
                    new ChannelBank(600, 1, new EffectBank() {
                        @Override
                        public void execute() {
                            SoundSetController activity = SoundSetController.this;
                            activity.exporting = false;
                            activity.progressTimer.finish();
                            if (bounce) {
                                Message message = new Message();
                                ExportParams export = new ExportParams();
                                export.fileInfo = target;
                                // The bounced file goes to selectBouncedSample through
                                // ExportHandler, with bank 9 and the export mode as flags.
                                export.bank = 9;
                                export.ids = trackIds;
                                export.extraIds = audioIds;
                                export.channel = channel;
                                export.flags = mode;
                                message.obj = export;
                                handler.sendMessage(message);
                            }
                        }
                    });
                    unlockEdit();
                }
            }
        });
        // Set after the export task is queued. The poller first sleeps 600 ms before it checks the
        // flag.
        exporting = true;
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(600L);
                } catch (InterruptedException ignored) {
                }
                // poll the export progress until the export task clears the flag
                while (exporting) {
                    // The position is polled every 150 ms until the delayed action clears
                    // exporting.
                    int position = countTracks ? settings.getTotalLength() : settings.getTakePosition(track);
                    progressTimer.setProgress(position);
                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });
    }

    public void loadSample(SetInfo sample, boolean autoStart, boolean replace) {
        // An already active progress bar is reused, so this load reports into it instead of
        // restarting it.
        if (!progressTimer.isShowing()) {
            progressTimer.begin(100);
        }
        EditCallback callback = new EditCallback() {
            @Override
            public void onEdit() {
                progressTimer.advance(1);
            }

            @Override
            public void onProgress(int amount) {
                progressTimer.setProgress(amount);
            }
        };
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                try {
                    SampleData loaded = SampleLoader.load(sample, callback);
                    applyLoadedSample(loaded, sample, replace);
                    // The editor is read after the load, so the result goes to whichever editor is
                    // current at that moment.
                    LoadParams editor = loadParams;
                    if (editor != null) {
                        editor.refresh();
                        if (autoStart) {
                            editor.start();
                        }
                    }
                } catch (Exception e) {
                    logError("Unable to load Sample '" + sample.name + "'!", e);
                } finally {
                    // Slots and info are refreshed even when the load fails.
                    settings.refresh();
                    refreshUi();
                    progressTimer.finish();
                }
            }
        });
    }

    public abstract void exportAllPatterns();

    public void applyLoadedSample(SampleData loaded, SetInfo sample, boolean replace) {
        LoadParams editor = loadParams;
        if (editor != null) {
            editor.setSample(loaded, sample, replace);
            // The hint is shown only while the preference is unset or true. The same key is passed
            // to the confirm dialog.
            if (editor.isBasicMode() && PreferenceStore.get(activity).getBoolean("showSeBasicInfoConfirm", true)) {
                // applyLoadedSample runs on a background thread, so the dialog is posted to the
                // editor view.
                editor.view.post(new Runnable() {
                    @Override
                    public void run() {
                        Resources resources = getResources();
                        DialogActions.showNotice(activity, resources.getString(ResourceIds4.sampleEditorBasicInfoTitle), resources.getString(ResourceIds4.sampleEditorBasicInfoMessage), "showSeBasicInfoConfirm");
                    }
                });
            }
        }
    }

    public void loadSampleFile(String path, boolean autoStart, boolean replace) {
        loadSample(SampleFiles.open(path), autoStart, replace);
    }

    public abstract void exportAllBanks();

    public void showProcessDialog(String key) {
        // Only one tabbed dialog can be open at a time. The dismiss listener below clears the
        // field again.
        if (processDialog != null) {
            return;
        }
        Resources resources = getResources();
        String offsetTitle = resources.getString(ResourceIds4.offsetTabTitle);
        String countTitle = resources.getString(ResourceIds4.countTabTitle);
        View dialogView = LayoutInflater.from(activity).inflate(LayoutIds.tabbedDialog, null);
        View offsetView = dialogView.findViewById(ResourceIds2.offsetTab);
        View countView = dialogView.findViewById(ResourceIds2.countTab);
        CustomTabHost tabHost = (CustomTabHost) dialogView.findViewById(ResourceIds2.tabHost);
        tabHost.setOnTabChangedAdapter(new CustomTabHost.OnTabChangedAdapter() {
            // The first tab change after opening is not stored. Only later changes in a dialog
            // opened without a key update lastSampleName.
            public boolean initiated_change = false;
            public Set<String> tab_set = new HashSet<>();

            @Override
            public void onTabChanged(String tabTag) {
                if (initiated_change) {
                    if (key == null) {
                        lastSampleName = tabTag;
                    }
                } else {
                    initiated_change = true;
                }
                // each tab's content is bound only the first time it is shown
                if (!tab_set.contains(tabTag)) {
                    tab_set.add(tabTag);
                    if (offsetTitle.equals(tabTag)) {
                        bindOffsetTab(offsetView);
                        return;
                    }
                    if (countTitle.equals(tabTag)) {
                        bindCountTab(countView);
                    }
                }
            }
        });
        Dialog dialog = new DialogBuilder(activity).withShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                // Tags equal the titles, which lets the adapter match a tag against offsetTitle
                // and countTitle.
                tabHost.addTab(ResourceIds2.offsetTab, offsetTitle, offsetTitle);
                tabHost.addTab(ResourceIds2.countTab, countTitle, countTitle);
                // An explicit key wins. Otherwise the last remembered tab is shown, or the first
                // tab if none is remembered.
                if (key != null) {
                    tabHost.setCurrentTabHostTabByTag(key);
                } else {
                    String lastTag = lastSampleName;
                    if (lastTag == null) {
                        tabHost.setCurrentTabHostTab(0);
                    } else {
                        tabHost.setCurrentTabHostTabByTag(lastTag);
                    }
                }
                tabHost.refresh();
            }
        }).setView(dialogView).create();
        processDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dismissed) {
                processDialog = null;
            }
        });
        dialog.show();
    }

    @Override
    public void attachToGroup(ViewGroup group) {
        super.attachToGroup(group);
    }

    public String[] getOptionLabels() {
        String[] labels = new String[3];
        Resources resources = getResources();
        labels[0] = resources.getString(ResourceIds4.optionLabelFirst);
        labels[1] = resources.getString(ResourceIds4.optionLabelSecond);
        labels[2] = resources.getString(ResourceIds4.optionLabelThird);
        return labels;
    }

    public void reloadSample(SetInfo sample, int page) {
        if (page == 5 && !EmbeddedSamples.isEmbedded(sample.path)) {
            progressTimer.begin(100);
        }
        progressTimer.begin(100);
        EditCallback callback = new EditCallback() {
            @Override
            public void onEdit() {
                progressTimer.advance(1);
            }

            @Override
            public void onProgress(int amount) {
                progressTimer.setProgress(amount);
            }
        };
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                try {
                    SampleData loaded = SampleLoader.load(sample, callback);
                    applyLoadedSample(loaded, sample, true);
                } catch (Exception e) {
                    logError("Unable to load Sample '" + sample.name + "'!", e);
                } finally {
                    progressTimer.finish();
                }
            }
        });
    }

    public void openSubPage(int page) {
        switchView(page);
    }

    public void showRatioDialog(int type) {
        Resources resources = getResources();
        View view = LayoutInflater.from(activity).inflate(LayoutIds.ratioDialog, null);
        ViewUtil.prepareView(view.findViewById(ResourceIds2.dialogRoot));
        PreferenceStore.get(activity);
        TextView valueText = (TextView) view.findViewById(ResourceIds2.valueText);
        // 26 and 27 select which ratio of LoadParams is edited; 1000 stands for 100 %
        ParameterAccess access;
        // Any type other than 26 or 27 returns here, before anything is shown.
        if (type != 26) {
            if (type != 27) {
                return;
            }
            access = new ParameterAccess() {
                public final TextView label;

                {
                    this.label = valueText;
                }

                @Override
                public void onChange(int position, int sliderMax) {
                    int middle = sliderMax / 2;
                    if (position > middle) {
                        // Integer maths truncates toward 1000. The largest product, 7000 * 1000,
                        // still fits an int.
                        setValue((getMax() - 1000) * (position - middle) / middle + 1000);
                        return;
                    }
                    if (position < middle) {
                        // Position 0 gives exactly getMin(), 125, and position 2000 gives exactly
                        // getMax(), 8000.
                        setValue(1000 - (1000 - getMin()) * (middle - position) / middle);
                        return;
                    }
                    setValue(1000);
                }

                @Override
                public String formatValue(int value) {
                    // One value unit is 0.1 %. The second figure is the reciprocal percentage
                    // rounded to one decimal: 2000 shows 200.0 and 50.0, and 125 shows 12.5 and
                    // 800.0.
                    float percent = value / 10.0F;
                    return resources.getString(ResourceIds4.stretchValueFormat, String.valueOf(percent),
                            String.valueOf((int) (1.0F / (percent / 100.0F) * 100.0F * 10.0F + 0.5F) / 10.0F));
                }

                @Override
                public int normalizeValue(int value, int sliderMax) {
                    int middle = sliderMax / 2;
                    if (value > 1000) {
                        // This is the inverse of onChange, rounded to the nearest position. Value
                        // 4500 maps back to 1000 + 500 = 1500, and values at 1000 map to the
                        // middle.
                        return middle + (int) ((float) middle * (value - 1000) / (getMax() - 1000) + 0.5F);
                    }
                    return value < 1000 ? middle - (int) ((float) middle * (1000 - value) / (1000 - getMin()) + 0.5F) : middle;
                }

                @Override
                public void setValue(int value) {
                    LoadParams.stretchRatio = value;
                    this.label.setText(formatValue(value));
                }

                @Override
                public int getMin() {
                    return 125;
                }

                @Override
                public int getMax() {
                    return 8000;
                }

                @Override
                public int getValue() {
                    return LoadParams.stretchRatio;
                }
            };
        } else {
            access = new ParameterAccess() {
                public final TextView label;

                {
                    this.label = valueText;
                }

                @Override
                public void onChange(int position, int sliderMax) {
                    int middle = sliderMax / 2;
                    if (position > middle) {
                        setValue((getMax() - 1000) * (position - middle) / middle + 1000);
                        return;
                    }
                    if (position < middle) {
                        setValue(1000 - (1000 - getMin()) * (middle - position) / middle);
                        return;
                    }
                    setValue(1000);
                }

                @Override
                public String formatValue(int value) {
                    float raw = value;
                    float percent = raw / 10.0F;
                    float semitones = AudioMath.toSemitones(raw / 1000.0F);
                    // Rounds to one decimal, half away from zero, so -0.25 becomes -0.3 rather
                    // than -0.2.
                    float rounded = (int) (semitones * 10.0F + (semitones < 0.0F ? -0.5F : 0.5F)) / 10.0F;
                    return resources.getString(ResourceIds4.pitchValueFormat, String.valueOf(percent),
                            rounded < 0.0F ? String.valueOf(rounded) : "+" + String.valueOf(rounded));
                }

                @Override
                public int normalizeValue(int value, int sliderMax) {
                    int middle = sliderMax / 2;
                    if (value > 1000) {
                        return middle + (int) ((float) middle * (value - 1000) / (getMax() - 1000) + 0.5F);
                    }
                    return value < 1000 ? middle - (int) ((float) middle * (1000 - value) / (1000 - getMin()) + 0.5F) : middle;
                }

                @Override
                public void setValue(int value) {
                    LoadParams.pitchRatio = value;
                    this.label.setText(formatValue(value));
                }

                @Override
                public int getMin() {
                    return 125;
                }

                @Override
                public int getMax() {
                    return 8000;
                }

                @Override
                public int getValue() {
                    return LoadParams.pitchRatio;
                }
            };
        }
        int value = access.getValue();
        valueText.setText(access.formatValue(value));
        SeekBar bar = (SeekBar) view.findViewById(ResourceIds2.valueSeekBar);
        // 2000 places the middle at 1000. Each slider step is 7 value units above the middle and
        // 0.875 below it.
        bar.setMax(2000);
        bar.setProgress(access.normalizeValue(value, 2000));
        bar.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only drags by the user update the value. The buttons set the progress themselves
                // after clamping, and this check keeps that from feeding back into onChange.
                if (fromUser) {
                    access.onChange(position, 2000);
                }
            }
        });
        view.findViewById(ResourceIds2.minusTenButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Steps are in value units, so 10 is one percentage point. The result is clamped
                // to getMin() before it is stored and the slider is resynced.
                int newValue = access.getValue() - 10;
                if (newValue < access.getMin()) {
                    newValue = access.getMin();
                }
                access.setValue(newValue);
                bar.setProgress(access.normalizeValue(newValue, 2000));
            }
        });
        view.findViewById(ResourceIds2.minusOneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                int newValue = access.getValue() - 1;
                if (newValue < access.getMin()) {
                    newValue = access.getMin();
                }
                access.setValue(newValue);
                bar.setProgress(access.normalizeValue(newValue, 2000));
            }
        });
        view.findViewById(ResourceIds2.plusTenButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Clamped to getMax(), 8000, before the value is stored and the slider is
                // resynced.
                int newValue = access.getValue() + 10;
                if (newValue > access.getMax()) {
                    newValue = access.getMax();
                }
                access.setValue(newValue);
                bar.setProgress(access.normalizeValue(newValue, 2000));
            }
        });
        view.findViewById(ResourceIds2.plusOneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                int newValue = access.getValue() + 1;
                if (newValue > access.getMax()) {
                    newValue = access.getMax();
                }
                access.setValue(newValue);
                bar.setProgress(access.normalizeValue(newValue, 2000));
            }
        });
        new DialogBuilder(activity).setView(view).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // The factor is read from LoadParams only on confirm, so it reflects every slider
                // and button change. Cancel leaves the ratio already written by setValue in place.
                int selectedType = type;
                float factor;
                if (selectedType != 26) {
                    if (selectedType != 27) {
                        return;
                    }
                    factor = LoadParams.getStretchFactor();
                } else {
                    factor = LoadParams.getPitchFactor();
                }
                runEditTask(type, factor);
            }
        }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).show().show();
    }

    @Override
    public boolean handleBackPressed() {
        return activeDialog != null;
    }

    public void loadSoundSet(String name, int window) {
        progressTimer.begin(0);
        System.gc();
        Handler handler = new ResultHandler(this);
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                // If another transfer holds the lock, the task returns without loading.
                if (!tryLockTransfer()) {
                    return;
                }
                try {
                    EditCallback callback = new EditCallback() {
                        @Override
                        public void onEdit() {
                            progressTimer.advance(1);
                        }

                        @Override
                        public void onProgress(int amount) {
                            progressTimer.setProgress(amount);
                        }
                    };
                    TrackSet soundSet = resolveSequenceFile(name, callback);
                    Message msg = new Message();
                    msg.obj = soundSet;
                    // The window index travels as arg1 and is passed on to showSoundSetDialog.
                    msg.arg1 = window;
                    handler.sendMessage(msg);
                } catch (RuntimeException e) {
                    logError("Unable to load Sound Set '" + name + "'!", e);
                } finally {
                    progressTimer.finish();
                    unlockTransfer();
                }
            }
        });
    }

    public void exportProject(boolean skipNormalization) {
        Resources resources = getResources();
        if (!skipNormalization) {
            // When the tracks need a warning, export waits for the user. Confirming calls this
            // method again with true, which skips this check.
            AbstractSequencer current = settings;
            if (SamplePathUtils.hasEmbeddedPathInArrays(current.instrumentTracks, current.audioTracks)) {
                String title = resources.getString(ResourceIds4.warningTitle);
                String message = resources.getString(ResourceIds4.warningMessage, "Project");
                String positiveButton = resources.getString(ResourceIds4.ok);
                String negativeButton = resources.getString(ResourceIds4.cancel);
                new DialogBuilder(activity).setTitle(title).setMessage(message).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        exportProject(true);
                    }
                }).setNegativeButton(negativeButton, DialogListeners.DISMISS).show();
                return;
            }
        }
        new FileBrowserDialog(activity, 2).configureFolderType(19, skipNormalization, settings.songNameOverride).setNote(PresetStrings.extension(19)).setSingleFileCallback(new FileBrowserDialog.FileCallback() {
            @Override
            public void onFileChosen(String name) {
                saveProject(name, skipNormalization);
            }
        }).show();
    }

    public abstract void onValueChanged(int index, int value, boolean flag);

/**
 * Base for screens that load and save samples, presets, scenes and sound sets. The static fields
 * are shared by every instance, so a dialog or pending picker result stored here outlives the
 * screen that set it.
 */
    public static Dialog openDialog = null;
    public static Dialog overlayDialog = null;
    public Dialog progressDialog = null;


    /**
     * Holds the controller through a weak reference, so queued messages do not keep a closed
     * screen alive. Once the screen is collected, its messages are dropped.
     */
    public static class ExportHandler extends BaseHandler {
        public final WeakReference activityRef;

        public ExportHandler(SoundSetController controller) {
            activityRef = new WeakReference(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            final SoundSetController controller = (SoundSetController)activityRef.get();

            if (controller != null) {
                // Only ExportParams payloads are acted on. Any other msg.obj is ignored.
                if (msg.obj instanceof ExportParams) {
                    ExportParams params = (ExportParams) msg.obj;
                    PresetFile.SampleData data = params.fileInfo;
                    controller.selectBouncedSample(data.name, data.folder, params.bank, params.ids, params.extraIds, params.channel, params.flags);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 103 to 124 read the Bundle stored under the same code when the picker was
        // launched. Each entry is removed once read, even when the result is cancelled, so a later
        // result cannot reuse stale arguments.
        switch (requestCode) {
            // Code 100 does not use fileLauncher. It only persists access to the chosen URI and
            // then closes the dialog.
            case 100 -> {
                if (resultCode == BaseActivity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    onDialogDismissed();
                }
            }
            case 103 -> {
                Bundle old = fileLauncher.get(requestCode);
                // With no stored Bundle the result is ignored entirely.
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int folderType = old.getInt("folderType");
                        Uri uri = data.getData();
                        // The import is run only when handleUri accepts the URI for this folder
                        // type. Note that 103 and 121 leave their dialogs open, while the other
                        // codes each close a specific dialog.
                        if (handleUri(uri, folderType)) {
                            String folder = activity.getDisplayName(uri);
                            activity.importUriWithValue(folder, uri, folderType, old.getInt("patternIndex"), this);
                        }
                    }
                }
            }
            case 104 -> {
                Bundle old = fileLauncher.get(requestCode);
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int folderType = old.getInt("folderType");
                        int slotNumber = old.getInt("synthSeqIndex");
                        Uri uri = data.getData();
                        if (handleUri(uri, folderType)) {
                            String folder = activity.getDisplayName(uri);
                            activity.importUriWithOffset(folder, uri, folderType, slotNumber, this);
                            onDialogDismissed();
                        }
                    }
                }
            }
            case 121 -> {
                Bundle old = fileLauncher.get(requestCode);
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int targetFolderType = old.getInt("folderType");
                        Uri uri = data.getData();
                        if (handleUri(uri, targetFolderType)) {
                            String folder = activity.getDisplayName(uri);
                            activity.openUriForEngine(folder, uri, targetFolderType, this);
                        }
                    }
                }
            }
            case 122 -> {
                Bundle old = fileLauncher.get(requestCode);
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int folderType = old.getInt("folderType");
                        int slotNumber = old.getInt("drumSeqIndex");
                        Uri uri = data.getData();
                        if (handleUri(uri, folderType)) {
                            String folder = activity.getDisplayName(uri);
                            activity.importUriIntoEngine(folder, uri, folderType, slotNumber, this);
                            onDialogDismissed();
                        }
                    }
                }
            }
            case 123 -> {
                Bundle old = fileLauncher.get(requestCode);
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int folderType = old.getInt("folderType");
                        int slotNumber = old.getInt("synthSeqIndex");
                        int drumIndex = old.getInt("oscId");
                        Uri uri = data.getData();
                        if (handleUri(uri, folderType)) {
                            String folder = activity.getDisplayName(uri);
                            activity.importUriWithRange(folder, uri, folderType, slotNumber, drumIndex, this);
                            // Code 123 closes the load dialog rather than calling
                            // onDialogDismissed like 104 and 122.
                            dismissLoadDialog();
                        }
                    }
                }
            }
            case 124 -> {
                Bundle old = fileLauncher.get(requestCode);
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int folderType = old.getInt("folderType");
                        Uri uri = data.getData();
                        if (handleUri(uri, folderType)) {
                            String folder = activity.getDisplayName(uri);
                            activity.importUriWithTrack(folder, uri, folderType, this);
                            dismissProgressDialog();
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    public void loadSample(SetInfo info, int sampleType, int sampleIndex, int openState) {
        ChannelParams be = ((ChannelDevice) settings.audioTracks[sampleType].activePattern).params;
        // The edit column is read on the calling thread, so the task uses the column in effect
        // when the load was requested, not when it runs.
        final int column = settings.editColumn;
        // Progress callbacks are wired only for openState 5 with a sample that is not embedded. In
        // every other case the loader gets a null callback.
        final boolean withListener = openState == 5 && !EmbeddedSamples.isEmbedded(info.path);
        if (withListener) {
            progressTimer.begin(100);
        }
        final EditCallback centre = new EditCallback() {
            public void onEdit() {
                progressTimer.setStage(1);
            }

            public void onProgress(int p) {
                progressTimer.setProgress(p);
            }
        };
        BackgroundTasks.execute(3, new Runnable() {
            public void run() {
                try {
                    boolean visible;
                    Modifier m;
                    // When the slot already shows the edit column, the live modifier is loaded and
                    // then committed. Otherwise the sample goes straight into that column's stored
                    // modifier and is not committed.
                    if (column == be.slots[sampleIndex].column) {
                        visible = true;
                    } else {
                        visible = false;
                    }

                    if (visible) {
                        m = be.getModifier(sampleIndex);
                    } else {
                        m = be.slots[sampleIndex].modifiers[column];
                    }

                    m.loadSample(info, withListener ? centre : null);

                    if (visible) {
                        m.commit();
                    }

                    settings.refreshTrack(1, sampleType);
                } catch (Exception e) {
                    logError("Unable to load Sample '" + info.name + "'!", e);
                } finally {
                    // This runs even when startLoading was never called, because withListener was
                    // false.
                    progressTimer.finish();
                }
            }
        });
    }

    public void promptSceneName(final int param, final boolean removeZones) {
        Resources r = getResources();
        // The confirmation path calls this method again with removeZones true. That second call
        // always takes this branch, so the user is asked at most once.
        if (removeZones || !SamplePathUtils.hasEmbeddedPathAtIndex(settings.instrumentTracks, settings.audioTracks)) {
            new FileBrowserDialog(activity, 2)
                    .setFolderTypeWithFlag(20, removeZones)
                    .setAllowExternal(PresetStrings.showUpEntry)
                    .setTitlePrefix(param != -1 ? ViewUtil.getSceneName(param) + ": " : null)
                    .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                        public void onFileChosen(String absolutePath) {
                            saveScene(absolutePath, param, removeZones);
                        }
                    })
                    .show();
        } else {
            // Ask for confirmation before saving when the tracks hold embedded content
            new DialogBuilder(activity)
                    .setTitle(r.getString(ResourceIds4.confirmTitle))
                    .setMessage(r.getString(ResourceIds4.confirmMessageFormat, "Scene"))
                    .setPositiveButton(r.getString(ResourceIds4.buttonOk),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    promptSceneName(param, true);
                                }
                            })
                    .setNegativeButton(r.getString(ResourceIds4.buttonCancel), DialogListeners.CANCEL)
                    .show();
        }
    }

    public void showSettingsDialog2() {
        // Only one settings dialog can be open at a time. The dismiss listener below clears the
        // field so the dialog can be opened again.
        if (progressDialog != null)
            return;

        final Resources r = getResources();

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(LayoutIds.settingsDialogLayout, null);
        ViewUtil.disableFocus(dialogView.findViewById(ResourceIds2.sectionLabel1));
        ViewUtil.disableFocus(dialogView.findViewById(ResourceIds2.sectionLabel2));
        ViewUtil.disableFocus(dialogView.findViewById(ResourceIds2.sectionLabel3));
        ViewUtil.disableFocus(dialogView.findViewById(ResourceIds2.sectionLabel4));
        ViewUtil.disableFocus(dialogView.findViewById(ResourceIds2.sectionLabel5));

        final PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(activity);
        CheckBox snapMktoCheck = (CheckBox) dialogView.findViewById(ResourceIds2.snapMarkerCheckBox);
        snapMktoCheck.setChecked(LoadParams.snapMarkerToZeroPass);
        snapMktoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                LoadParams.snapMarkerToZeroPass = state;
                PreferenceStore.PreferencesAccess.Editor e2 = prefs.edit();
                e2.putBoolean("seSnapMarkerToZeroPass", state);
                e2.apply();
            }
        });

        final int value = LoadParams.zeroPassScanRange;
        final TextView label = (TextView) dialogView.findViewById(ResourceIds2.zeroPassScanRangeText);
        label.setText(r.getString(ResourceIds4.zeroPassScanRangeLabel, value));

        // Scan range goes from 5 to 300 in steps of 5
        final SeekBar seekBar = (SeekBar) dialogView.findViewById(ResourceIds2.zeroPassScanRangeSeekBar);
        seekBar.setMax(59);
        // Integer division rounds a stored value down to the nearest step. For example, 37 gives
        // progress 6, which shows as 35 the next time the user moves the bar.
        seekBar.setProgress((value - 5) / 5);
        seekBar.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Inverse of the mapping above: progress 0 gives 5 and progress 59 gives 300.
                    int value = progress * 5 + 5;
                    LoadParams.zeroPassScanRange = value;
                    label.setText(r.getString(ResourceIds4.zeroPassScanRangeLabel, value));
                    PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                    ed.putInt("seZeroPassScanRange", value);
                    ed.apply();
                }
            }
        });

        final int value2 = LoadParams.smoothDelete1XfadeMs;
        final TextView label2 = (TextView) dialogView.findViewById(ResourceIds2.smoothDelete1Text);
        label2.setText(r.getString(ResourceIds4.smoothDeleteXfadeLabel, value2, 1));

        final SeekBar seekBar2 = (SeekBar) dialogView.findViewById(ResourceIds2.smoothDelete1SeekBar);
        // A max of 495 gives progress 0..495, which maps to 5..500 ms. For example, 120 ms sits at
        // progress 115.
        seekBar2.setMax(500 - 5);
        seekBar2.setProgress(value2 - 5);
        seekBar2.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int value = progress + 5;
                    LoadParams.smoothDelete1XfadeMs = value;
                    label2.setText(r.getString(ResourceIds4.smoothDeleteXfadeLabel, value, 1));
                    PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                    ed.putInt("seSmoothDelete1XfadeMs", value);
                    ed.apply();
                }
            }
        });

        dialogView.findViewById(ResourceIds2.smoothDelete1Minus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int value = LoadParams.smoothDelete1XfadeMs;
                // Clamped to the same 5 ms floor the seek bar uses, so the value always maps to a
                // valid progress.
                value = Math.max(value - 1, 5);
                LoadParams.smoothDelete1XfadeMs = value;
                label2.setText(r.getString(ResourceIds4.smoothDeleteXfadeLabel, value, 1));
                // When code calls setProgress, the seek bar listener gets fromUser false, so it
                // does not store the value a second time. This keeps the bar in step with the
                // button's clamped value.
                seekBar2.setProgress(value - 5);
                PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                ed.putInt("seSmoothDelete1XfadeMs", value);
                ed.apply();
            }
        });

        dialogView.findViewById(ResourceIds2.smoothDelete1Plus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int value = LoadParams.smoothDelete1XfadeMs;
                // Clamped to the 500 ms ceiling that matches seekBar2's max.
                value = Math.min(value + 1, 500);
                LoadParams.smoothDelete1XfadeMs = value;
                label2.setText(r.getString(ResourceIds4.smoothDeleteXfadeLabel, value, 1));
                seekBar2.setProgress(value - 5);
                PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                ed.putInt("seSmoothDelete1XfadeMs", value);
                ed.apply();
            }
        });

        final int value3 = LoadParams.smoothDelete2XfadeMs;
        final TextView label3 = (TextView) dialogView.findViewById(ResourceIds2.smoothDelete2Text);
        label3.setText(r.getString(ResourceIds4.smoothDeleteXfadeLabel, value3, 2));

        final SeekBar seekBar3 = (SeekBar) dialogView.findViewById(ResourceIds2.smoothDelete2SeekBar);
        seekBar3.setMax(500 - 5);
        seekBar3.setProgress(value3 - 5);
        seekBar3.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int value = progress + 5;
                    LoadParams.smoothDelete2XfadeMs = value;
                    label3.setText(r.getString(ResourceIds4.smoothDeleteXfadeLabel, value, 2));
                    PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                    ed.putInt("seSmoothDelete2XfadeMs", value);
                    ed.apply();
                }
            }
        });

        dialogView.findViewById(ResourceIds2.smoothDelete2Minus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int value = LoadParams.smoothDelete2XfadeMs;
                value = Math.max(value - 1, 5);
                LoadParams.smoothDelete2XfadeMs = value;
                label3.setText(r.getString(ResourceIds4.smoothDeleteXfadeLabel, value, 2));
                seekBar3.setProgress(value - 5);
                PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                ed.putInt("seSmoothDelete2XfadeMs", value);
                ed.apply();
            }
        });

        dialogView.findViewById(ResourceIds2.smoothDelete2Plus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int value = LoadParams.smoothDelete2XfadeMs;
                value = Math.min(value + 1, 500);
                LoadParams.smoothDelete2XfadeMs = value;
                label3.setText(r.getString(ResourceIds4.smoothDeleteXfadeLabel, value, 2));
                seekBar3.setProgress(value - 5);
                PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                ed.putInt("seSmoothDelete2XfadeMs", value);
                ed.apply();
            }
        });

        final int gate1Db = LoadParams.noiseGate1ThresholdDb;
        final TextView label4 = (TextView) dialogView.findViewById(ResourceIds2.noiseGate1Text);
        label4.setText(r.getString(ResourceIds4.noiseGateThresholdLabel, gate1Db, 1));

        final SeekBar seekBar4 = (SeekBar) dialogView.findViewById(ResourceIds2.noiseGate1SeekBar);
        // A max of 34 gives progress 0..34, which maps to -40..-6 dB.
        seekBar4.setMax(-6 - -40);
        // Progress is the threshold offset from -40. For example, -20 dB sits at progress 20.
        seekBar4.setProgress(gate1Db - -40);
        seekBar4.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Inverse of the offset above: progress 0 gives -40 dB and progress 34 gives
                    // -6 dB.
                    int value = progress - 40;
                    LoadParams.noiseGate1ThresholdDb = value;
                    label4.setText(r.getString(ResourceIds4.noiseGateThresholdLabel, value, 1));
                    PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                    ed.putInt("seNoiseGate1ThresholdDb", value);
                    ed.apply();
                }
            }
        });

        dialogView.findViewById(ResourceIds2.noiseGate1Minus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int value = LoadParams.noiseGate1ThresholdDb;
                // Keeps the threshold inside the -40..-6 dB range so the progress stays between 0
                // and 34.
                value = Math.max(value - 1, -40);
                LoadParams.noiseGate1ThresholdDb = value;
                label4.setText(r.getString(ResourceIds4.noiseGateThresholdLabel, value, 1));
                seekBar4.setProgress(value - -40);
                PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                ed.putInt("seNoiseGate1ThresholdDb", value);
                ed.apply();
            }
        });

        dialogView.findViewById(ResourceIds2.noiseGate1Plus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int value = LoadParams.noiseGate1ThresholdDb;
                value = Math.min(value + 1, -6);
                LoadParams.noiseGate1ThresholdDb = value;
                label4.setText(r.getString(ResourceIds4.noiseGateThresholdLabel, value, 1));
                seekBar4.setProgress(value - -40);
                PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                ed.putInt("seNoiseGate1ThresholdDb", value);
                ed.apply();
            }
        });

        final int gate2Db = LoadParams.noiseGate2ThresholdDb;
        final TextView label5 = (TextView) dialogView.findViewById(ResourceIds2.noiseGate2Text);
        label5.setText(r.getString(ResourceIds4.noiseGateThresholdLabel, gate2Db, 2));

        final SeekBar seekBar5 = (SeekBar) dialogView.findViewById(ResourceIds2.noiseGate2SeekBar);
        seekBar5.setMax(-6 - -40);
        seekBar5.setProgress(gate2Db - -40);
        seekBar5.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int value = progress - 40;
                    LoadParams.noiseGate2ThresholdDb = value;
                    label5.setText(r.getString(ResourceIds4.noiseGateThresholdLabel, value, 2));
                    PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                    ed.putInt("seNoiseGate2ThresholdDb", value);
                    ed.apply();
                }
            }
        });

        dialogView.findViewById(ResourceIds2.noiseGate2Minus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int value = LoadParams.noiseGate2ThresholdDb;
                value = Math.max(value - 1, -40);
                LoadParams.noiseGate2ThresholdDb = value;
                label5.setText(r.getString(ResourceIds4.noiseGateThresholdLabel, value, 2));
                seekBar5.setProgress(value - -40);
                PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                ed.putInt("seNoiseGate2ThresholdDb", value);
                ed.apply();
            }
        });

        dialogView.findViewById(ResourceIds2.noiseGate2Plus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int value = LoadParams.noiseGate2ThresholdDb;
                value = Math.min(value + 1, -6);
                LoadParams.noiseGate2ThresholdDb = value;
                label5.setText(r.getString(ResourceIds4.noiseGateThresholdLabel, value, 2));
                seekBar5.setProgress(value - -40);
                PreferenceStore.PreferencesAccess.Editor ed = prefs.edit();
                ed.putInt("seNoiseGate2ThresholdDb", value);
                ed.apply();
            }
        });

        progressDialog = new DialogBuilder(activity)
                .setView(dialogView)
                .create();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field here re-arms the guard at the top of this method.
                progressDialog = null;
            }
        });
        progressDialog.show();
    }

    public void loadPreset(final String filePath, final int pref, final boolean channelType) {
        this.progressTimer.begin(0);
        // A full collection is requested before the load is queued to free memory for the preset
        // data.
        System.gc();
        BackgroundTasks.execute(3, new Runnable() {
            public void run() {
                try {
                    // Skip everything below when the transfer lock could not be taken
                    if (!SoundSetController.tryLockTransfer()) {
                        // Returning here still runs the finally block, so the progress display is
                        // closed. It also skips the slot reset after the try, because the whole
                        // run ends here.
                        return;
                    }

                    EditCallback centre = new EditCallback() {
                        public void onEdit() {
                            progressTimer.setStage(1);
                        }

                        public void onProgress(int p) {
                            progressTimer.setProgress(p);
                        }
                    };
                    LoadedPreset lp = loadPresetFile(filePath, false, isInputEnabled(), centre);
                    ChannelParams be = ((ChannelDevice) settings.audioTracks[pref].activePattern).params;

                    // Without input enabled, every channel is released before copyFrom replaces
                    // the parameters.
                    if (!isInputEnabled()) {
                        for (int j = 0; j < be.voices.length; j++) {
                            be.voices[j].reset();
                        }
                    }

                    be.copyFrom(lp.params);

                    if (isInputEnabled()) {
                        // With input enabled, each channel takes its value from the loaded preset
                        // by the same index. This relies on lp.params.channels being at least as
                        // long as be.channels.
                        for (int j = 0; j < be.voices.length; j++) {
                            be.applyVoice(j, lp.params);
                        }
                    }

                    if (settings.selectedAudio != -1) {
                        settings.refresh();
                    }

                    settings.refresh();
                    settings.refresh();
                    settings.refresh();
                    be.dispatch();
                } catch (RuntimeException e) {
                    logError("Unable to load Preset '" + filePath + "'!", e);
                } finally {
                    progressTimer.finish();
                    SoundSetController.unlockTransfer();
                }

                // This runs after the finally block, so it also runs after a load error caught
                // above. It runs whenever channelType is false or a save is in progress.
                if (!channelType || isSaving) {
                    resetTrackPatterns(pref);
                    settings.refreshTrack(1, pref);
                }
            }
        });
    }

    public void promptRename(final TrackSet sequence, final int existence, final boolean rename) {
        new FileBrowserDialog(activity, 2)
                .configureFolderType(2, rename, sequence.secondLabel)
                .setAllowExternal(PresetStrings.showUpEntry)
                .setTitlePrefix(existence != -1 ? ViewUtil.getSceneName(existence) + ": " : null)
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    public void onFileChosen(String absolutePath) {
                        saveSoundSet(sequence, absolutePath, rename);
                    }
                })
                .show();
    }

    public void openPatternIndexPicker(final ItemPicker listener) {
        final Resources r = getResources();
        // One row per slot, each labelled with its slot name.
        final int entryCount = Limits.patternSlots;
        String[] countries = new String[entryCount];
        for (int i = 0; i < entryCount; i++)
            countries[i] = ViewUtil.getSceneName(i);

        final ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0x00000000);
        list.setAdapter(new CheckListAdapter(activity, LayoutIds.listItemLayout, ResourceIds2.listItemText, countries));
        new DialogBuilder(activity)
                .setTitle(r.getString(ResourceIds4.selectItemTitle))
                .setView(list)
                .setPositiveButton(r.getString(ResourceIds4.buttonOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int index = list.getCheckedItemPosition();
                        // getCheckedItemPosition is negative when no row is checked, and that case
                        // shows the nothing-selected toast.
                        if (index < 0 || index >= entryCount) {
                            Toast.makeText(activity, r.getString(ResourceIds4.nothingSelectedMessage), Toast.LENGTH_SHORT).show();
                            onDialogDismissed();
                        } else {
                            // With no callback the dialog flow is closed. With a callback, the
                            // listener decides what happens next.
                            if (listener != null) {
                                listener.onPicked(index);
                            } else {
                                onDialogDismissed();
                            }
                        }
                    }
                })
                .setNegativeButton(r.getString(ResourceIds4.buttonCancel), DialogListeners.CANCEL)
                .show();
    }

    /**
     * The primary screen's bottom panel takes precedence over the secondary screen's right page.
     * The result is 0 when neither screen exists, and also before the view has been laid out.
     */
    public int getContentHeight() {
        if (activity.primaryScreen != null)
            return activity.primaryScreen.portraitBottomPanel.view.getHeight();

        PageSwitcherBase widescreen = activity.secondaryScreen;
        if (widescreen != null)
            return widescreen.rightPage.view.getHeight();

        return 0;
    }

/**
 * Base for screens that load, save and assign presets, samples and songs, and that switch pattern
 * slots. The static dialog, toast and name fields are shared by every instance.
 */
    ///////////////////////////////////////////////////////////////////

    public static boolean pendingRefresh;

    //// Toasts

    public static Toast toast;

    //// Dialogs

    public static Dialog slotDialog    = null;
    public static Dialog browserDialog = null;

    public String pendingSongName;
    public int selectedType;

    //// Threads

    public boolean isSaving       = false;

    //// Alerts

    public AlertDialog alertDialog = null;

    /**
     * Saves the synth preset of the given slot through a save-mode file browser. The saved name is
     * remembered in lastRenamedName.
     */
    public void renamePreset(final int slot, final boolean notifyUser) {
        final ChannelParams sp =
            ((ChannelDevice) settings.audioTracks[slot].activePattern).params;

        // Resources
        final Resources res = getResources();

        // A protected preset needs explicit consent on the first pass. Answering yes re-enters
        // with notifyUser true, which skips this check, so the question is asked at most once.
        if (!notifyUser && sp.isProtected()) {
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
                                  DialogListeners.DISMISS).show();
            return;
        }

        // Default filename
        if (sp.defaultFileName == null) {
            // The default filename is derived only once. It comes from a non-empty last file name
            // placed in the preset folder, and an existing default is never replaced here.
            final String lsn = sp.name;
            if ((lsn != null) && (lsn.length() > 0)) {
                sp.defaultFileName = PresetStrings.join(
                    PresetStrings.folderPath(3),
                    sp.name + PresetStrings.extension(
                           3, notifyUser));
            }
        }

        new FileBrowserDialog(activity, 2).
            configureFolderType(3, notifyUser, sp.defaultFileName).
            setAllowExternal(PresetStrings.foldersAllowed).
            setTitlePrefix(NoteNameFormatter.audioName(slot) + ": ").
            setSingleFileCallback(new FileBrowserDialog.FileCallback() {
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

    public abstract void applySampleSettings(PresetFile.SampleData selection, int mode,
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
        showValueDialog(slot, 12, false);
    }

    public abstract void chooseFileToExport(int value);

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
        if (!path.startsWith(PresetStrings.folderPath(index))) {
            // A label that points outside the preset's own folder is discarded, so a later save
            // does not write back into a foreign folder.
            set.label = null;
        }

        // Rebuilds the label as folder plus title plus that folder's extension.
        if (set.label == null) {
            set.label = PresetStrings.join(PresetStrings.folderPath(index),
                                   set.title + PresetStrings.extension(index));
        }

        // This runs last so that it overrides the rebuilt label. Files read from the app's private
        // directory keep neither a title nor a label.
        if (path.startsWith(StoragePaths.getTempRoot().
                                getAbsolutePath())) {
            set.title = null;
            set.label = null;
        }

        return set;
    }

    public void resetParameter(final int index) {
        showPatternPicker(11, index, false);
    }

    public abstract void finishInstantRecording(int value);

    public void onCellClick(final int row, final int column,
                    final int slotIndex, final boolean longClick,
                    final View view) {
        toggleSlot(row, column, slotIndex, false, longClick, view);
    }

    public LoadedBundle resolveSampleFile(final String path,
                                        final EditCallback listener) {
        // Follows the same three-step rule as resolvePresetFile, with folder 1: drop a foreign
        // path, rebuild it from the name, then clear both for private files.
        final LoadedBundle slot = PresetStrings.readSample(path, listener);

        if (!path.startsWith(PresetStrings.folderPath(1))) {
            slot.path = null;
        }

        if (slot.path == null) {
            slot.path = PresetStrings.join(
                PresetStrings.folderPath(1),
                slot.name + PresetStrings.extension(1));
        }

        if (path.startsWith(StoragePaths.getTempRoot().getAbsolutePath())) {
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
        final ChannelParams sp = ((ChannelDevice) settings.audioTracks[slot].activePattern).params;

        // The synth is muted while the browser previews presets. It is re-enabled only on cancel;
        // confirming leaves it as the preview left it.
        final boolean wasActive = sp.active;
        if (wasActive) {
            sp.active = false;
            settings.refreshTrack(1, slot);
        }

        final FileBrowserDialog browser =
            new FileBrowserDialog(activity, 1).
                setFolderType(15).
                setTitlePrefix(NoteNameFormatter.audioName(slot) + ": ").
                setAllowExternal(true).
                setPreloadCallback(new FileBrowserDialog.FileCallback() {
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
                            loadPreset(fileName, slot, true);
                    }
                }).
                setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(final String fileName) {
                        // Confirming keeps the previewed preset. Its patterns are reset and the
                        // synth is refreshed.
                        onDialogDismissed();
                        cancelPendingThread();
                        SoundSetController.this.resetTrackPatterns(slot);
                        settings.refreshTrack(1, slot);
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
                            settings.refreshTrack(1, slot);
                        }
                    }
                }).
                setNeutralListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        SoundSetController.this.auditionSlot(slot);
                    }
                });

        if (AppFlags.extraActionEnabled()) {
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
    public void showRoutingDialog(final ListView list, final SampleData2 table, final int index) {
        final Resources res = getResources();
        final boolean drums = Features.isDrumRoutingEnabled();
        final boolean synths = Features.isSynthRoutingEnabled();
        final String[] items;
        final int drumStart;
        final int synthStart;
        if (drums && synths) {
            items = new String[Limits.instrumentCount + 2 + Limits.audioCount];
            items[0] = res.getString(R.string.none);
            items[1] = NoteNameFormatter.drumTrackName(Limits.instrumentCount);
            for (int i = 0; i < Limits.instrumentCount; i++) {
                items[2 + i] = NoteNameFormatter.instrumentName(i);
            }
            synthStart = Limits.instrumentCount + 2;
            for (int i = 0; i < Limits.audioCount; i++) {
                items[synthStart + i] = NoteNameFormatter.audioName(i);
            }
            drumStart = 2;
        } else if (drums) {
            items = new String[Limits.instrumentCount + 2];
            items[0] = res.getString(R.string.none);
            items[1] = NoteNameFormatter.drumTrackName(Limits.instrumentCount);
            for (int i = 0; i < Limits.instrumentCount; i++) {
                items[2 + i] = NoteNameFormatter.instrumentName(i);
            }
            drumStart = 2;
            // MAX_VALUE makes the synth range test below never match.
            synthStart = Integer.MAX_VALUE;
        } else {
            // With neither kind enabled, no dialog is shown.
            if (!synths) {
                return;
            }
            items = new String[Limits.audioCount + 1];
            items[0] = res.getString(R.string.none);
            for (int i = 0; i < Limits.audioCount; i++) {
                items[i + 1] = NoteNameFormatter.audioName(i);
            }
            // Without drums there is no "all drums" entry, so synths start at index 1.
            synthStart = 1;
            // MAX_VALUE makes the drum range test below never match.
            drumStart = Integer.MAX_VALUE;
        }
        final String label = table.names[index];
        new DialogBuilder(activity).setTitle(res.getString(R.string.dialog_routing_title, label), null)
                .setAdapter(new CheckListAdapter(activity, R.layout.dialog_list_item, R.id.text, items),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final TrackAssignment entry = table.assignments[index];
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
                                    label, String.valueOf(type + 1))).
                                setPositiveButton(res.getString(R.string.dialog_continue_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog2, final int which2) {
                                            entry.assignSynth(target, true);
                                            SoundSetController.this.bindSampleList(list, table);
                                        }
                                    }).
                                setNegativeButton(res.getString(R.string.dialog_cancel_button),
                                    DialogListeners.DISMISS).show();
                        }
                    } else if (which >= drumStart) {
                        entry.assignDrum(which - drumStart);
                    } else if (which == 1) {
                        // Index 1 means all drums, and index 0 means none.
                        entry.assignAllDrums();
                    } else {
                        entry.unassign();
                    }
                    SoundSetController.this.bindSampleList(list, table);
                    SoundSetController.this.updateDialogButton(table);
                }
            }).show();
    }

    /**
     * Kind 0 is a drum track, 1 a synth track, 2 the effect track, 3 the mixer track and 4 the
     * song track (the track types). Any other kind toggles nothing, but onSlotChanged still runs.
     */
    public void toggleSlot(final int track, final int kind, final int slot,
                    final boolean immediate, final boolean showToast, final View view) {
        switch (kind) {
            case 0: {
                toggleTrackSlot(settings.instrumentTracks[track], slot, immediate, showToast, view);
                settings.refreshTrack(kind, track);
                break;
            }
            case 1: {
                toggleTrackSlot(settings.audioTracks[track], slot, immediate, showToast, view);
                settings.refreshTrack(kind, track);
                break;
            }
            case 2:
            case 3:
            case 4: {
                // the kind is the track's type: 2 the effect track, 3 the mixer track, 4 the song
                // (master) track, as the engine's getTrack maps them
                toggleTrackSlot(settings.getTrack(track, kind), slot, immediate, showToast, view);
                settings.refresh();
                break;
            }
        }
        settings.refreshTrack(kind, track);
    }

    public SnapshotState resolveSongFile(final String path, final EditCallback listener) {
        final SnapshotState file = PresetStrings.readSong(path, listener);

        if (!path.startsWith(PresetStrings.folderPath(19))) {
            file.path = null;
        }

        if (file.path == null) {
            file.path = PresetStrings.join(
                PresetStrings.folderPath(19),
                file.name + PresetStrings.extension(19));
        }

        if (path.startsWith(StoragePaths.getTempRoot().getAbsolutePath())) {
            file.name = null;
            file.path = null;
        }

        return file;
    }

    public void openSongDialog(final boolean confirm, final boolean useSystemPicker) {
        final Resources res = getResources();
        // When there are unsaved changes, loading asks first. Answering yes re-enters with confirm
        // false, so the question is not asked again.
        if (confirm && settings.isModified()) {
            final Object[] args = {PresetStrings.typeName(17), PresetStrings.typeName(19)};
            new DialogBuilder(activity).
                setTitle(res.getString(R.string.dialog_load_format,
                        res.getString(R.string.song), "") + "?\n" +
                        res.getString(R.string.dialog_unsavedChanges),
                    ButtonImages.getIcon(R.drawable.ic_dialog_alert)).
                setMessage(res.getString(R.string.dialog_loadTypes_message, args)).
                setPositiveButton(res.getString(R.string.dialog_yes_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            SoundSetController.this.openSongDialog(false, useSystemPicker);
                        }
                    }).
                setNegativeButton(res.getString(R.string.dialog_no_button),
                                  DialogListeners.DISMISS).show();
            return;
        }
        // The system picker path returns at once. pendingSongName is reset only for the built-in
        // browser.
        if (useSystemPicker) {
            openFolder(121, 17);
            return;
        }
        pendingSongName = null;
        new FileBrowserDialog(activity, 0).
            setFolderType(17).
            setAllowExternal(true).
            setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                @Override
                public void onFileChosen(final String fileName) {
                    SoundSetController.this.loadMidiFile(fileName);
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
                message  = NoteNameFormatter.instrumentName(index);
                title    = message + ": " + title;
                break;
            }
            case 2: {
                // A synth overwrite needs a selected set. Without one, nothing is asked.
                if (settings.selectedAudio == -1) {
                    dismissControlDialog();
                    return;
                }
                final String program = NoteNameFormatter.audioName(index);
                title   = program + ": " + title;
                // The set number is shown 1-based. For example, selectedSet 0 is shown as 1.
                message = program + " / " + res.
                        getString(R.string.dialog_overwriteQuestion_message_program,
                            Integer.valueOf(settings.selectedAudio + 1)) +
                            " / " + NoteNameFormatter.format(settings.getCommonActiveIndex(), 16);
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
                              DialogListeners.DISMISS).show();
        // The control dialog is closed while the overwrite question stays open.
        dismissControlDialog();
    }

    /**
     * Handles a tap on a pattern slot. The outcome depends on whether an operation is busy, a copy
     * or move is pending, or the track is live or running. Slots outside 0 to slotCount-1 are
     * ignored silently.
     */
    public final void toggleTrackSlot(final Sequencer track, final int slot, final boolean immediate,
                    final boolean showToast, final View view) {
        if (slot >= 0 && slot < Limits.patternSlots) {
            final Resources res = getResources();
            int result;
            // While an operation is pending, the tap only shows a busy toast.
            if (settings.pendingPatternIndex >= 0) {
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
                    (toast = Toast.makeText(activity, res.getString(R.string.toast_busy), Toast.LENGTH_SHORT)).show();
                } catch (Exception e) {
                }
                result = 0;
            } else if (settings.isCopyTarget(track.type)) {
                final String target = BaseScreen.buildLabel(track.channel, track.type, slot, res);
                final boolean move = settings.swapMode;
                final int sourceSlot = settings.targetIndex;
                final int sourceType = settings.targetSection;
                final int sourceIndex = settings.targetSlot;
                final String source = BaseScreen.buildLabel(sourceIndex, sourceType, sourceSlot, res);
                // A move completes at once. The source track is refreshed because its slot has
                // been emptied.
                if (move) {
                    settings.swapPattern(track.channel, track.type, slot);
                    settings.refreshTrack(sourceType, sourceIndex);
                    Toast.makeText(activity, res.getString(R.string.toast_slotMoved, source, target), Toast.LENGTH_SHORT).show();
                    track.switchTo(slot, false);
                } else if (settings.hasContent(track, slot)) {
                    // Overwriting existing content needs confirmation. Answering no cancels the
                    // pending copy.
                    new DialogBuilder(activity).
                        setTitle(res.getString(R.string.dialog_overwriteSlot_title)).
                        setMessage(res.getString(R.string.dialog_overwriteSlot_message)).
                        setPositiveButton(res.getString(R.string.dialog_yes_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    settings.pasteCopiedPattern(track.channel, track.type, slot);
                                    Toast.makeText(activity,
                                        res.getString(R.string.toast_slotCopied, source, target), Toast.LENGTH_SHORT).show();
                                    track.switchTo(slot, false);
                                    settings.refreshTrack(track.type, track.channel);
                                }
                            }).
                        setNegativeButton(res.getString(R.string.dialog_no_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    settings.clearPendingCopy();
                                }
                            }).show();
                } else {
                    settings.pasteCopiedPattern(track.channel, track.type, slot);
                    Toast.makeText(activity, res.getString(R.string.toast_slotCopied, source, target), Toast.LENGTH_SHORT).show();
                    track.switchTo(slot, false);
                }
                result = 0;
            } else if (!settings.isCopyBlocked(track.type)) {
                // A normal tap ends any pending copy mode that it does not complete.
                if (settings.hasCopyPending()) {
                    Toast.makeText(activity, res.getString(R.string.toast_copyCancelled), Toast.LENGTH_SHORT).show();
                    settings.clearPendingCopy();
                }
                // Tapping the current slot toggles playback. Tapping another slot selects it.
                if (slot == track.activeIndex) {
                    // In live mode the tap stops the track, unless a stop is already running or
                    // queued, in which case it resumes.
                    if (settings.songMode) {
                        if (track.playing) {
                            track.enterPlayback(false);
                            result = 2;
                        } else {
                            track.prepareStart(false);
                            result = 3;
                        }
                    } else if (!settings.isRunning()) {
                        result = 0;
                    } else if (!track.resumable) {
                        // A track that is not stopped but idle is started. With syncStart it
                        // restarts in sync.
                        if (track.isIdle()) {
                            if (settings.queueEnabled) {
                                track.prepareStart(true);
                            } else {
                                track.prepareStart(false);
                            }
                            result = 4;
                        } else {
                            result = 0;
                        }
                    } else {
                        track.prepareStart(false);
                        result = 3;
                    }
                } else {
                    track.queueNote(slot, true, immediate, true);
                    // A newly selected slot is started immediately only when the sequencer is
                    // running and the track is idle.
                    if (settings.isRunning() && track.isIdle()) {
                        if (settings.queueEnabled) {
                            track.prepareStart(true);
                        } else {
                            track.prepareStart(false);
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
                        DialogListeners.DISMISS).show();
                settings.clearPendingCopy();
                result = 0;
            }

            // Result codes map to toasts. 1 is selected, 2 stopped, 3 resumed, 4 started and 5
            // selected and started. 0 shows nothing.
            if (showToast) {
                final String slotName = NoteNameFormatter.instrumentName(slot);
                switch (result) {
                    case 1: {
                        Toast.makeText(activity, res.getString(R.string.toast_slotSelected, slotName,
                            SynthPanelController.describeSetting(track.channel, track.type, res)), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 2: {
                        Toast.makeText(activity, res.getString(R.string.toast_slotStopped, slotName,
                            SynthPanelController.describeSetting(track.channel, track.type, res)), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 3: {
                        Toast.makeText(activity, res.getString(R.string.toast_slotResumed, slotName,
                            SynthPanelController.describeSetting(track.channel, track.type, res)), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 4: {
                        Toast.makeText(activity, res.getString(R.string.toast_slotStarted, slotName,
                            SynthPanelController.describeSetting(track.channel, track.type, res)), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 5: {
                        Toast.makeText(activity, res.getString(R.string.toast_slotSelectedStarted, slotName,
                            SynthPanelController.describeSetting(track.channel, track.type, res)), Toast.LENGTH_SHORT).show();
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

    public SnapshotState resolveSongTemplateFile(final String path, final EditCallback listener) {
        final SnapshotState file = PresetStrings.readSongTemplate(path, listener);

        if (!path.startsWith(PresetStrings.folderPath(20))) {
            file.path = null;
        }

        if (file.path == null) {
            file.path = PresetStrings.join(
                PresetStrings.folderPath(20),
                file.name + PresetStrings.extension(20));
        }

        if (path.startsWith(StoragePaths.getTempRoot().getAbsolutePath())) {
            file.name = null;
            file.path = null;
        }

        return file;
    }

    public abstract void exportSamplesWithPrompt(PreferenceStore.PreferencesAccess request, Callback target);

    public void loadDefaultSample(final int slot, final int index) {
        loadSampleFromFile(slot, index, 4, false);
    }

    public boolean handleGridTap(final int row, final int column,
        final int slotIndex, final int page,
        final boolean longClick, final View view) {
        // 16 slots per page. For example, page 1, index 4 gives slot 20. Slots at or above
        // slotCount are rejected with false.
        final int slot = page * 16 + slotIndex;
        if (slot >= Limits.patternSlots) {
            return false;
        }
        // In edit mode the tap edits the cell; otherwise it runs the slot's action.
        if (settings.isLocked()) {
            onGridCellClick(row, column, slotIndex, page, longClick, view);
            return true;
        }
        showTabbedDialogDefault(row, column, slot);
        return true;
    }

    public TrackSet resolveSequenceFile(final String path, final EditCallback listener) {
        final TrackSet set = PresetStrings.loadSoundSet(path, listener);

        if (!path.startsWith(PresetStrings.folderPath(2))) {
            set.secondLabel = null;
        }

        if (set.secondLabel == null) {
            set.secondLabel = PresetStrings.join(PresetStrings.folderPath(2),
                                   set.secondTitle + PresetStrings.extension(2));
        }

        if (path.startsWith(StoragePaths.getTempRoot().
                                getAbsolutePath())) {
            set.secondTitle = null;
            set.secondLabel = null;
        }

        return set;
    }

    public abstract void setPadParams(int track, int kind, int slot, boolean flag);

    public void loadSecondarySample(final int slot, final int index) {
        loadSampleFromFile(slot, index, 22, false);
    }

    public void onGridClick(final int cellIndex, final int blockIndex,
                    final boolean up, final View view) {
        selectPresetSlot(cellIndex + blockIndex * 16, AppFlags2.chngSceneAtEnd, up, view);
    }

    public abstract void onLoadingChanged(boolean usePicker);

    /**
     * Loads a sample into one oscillator of a synth for the current pattern. With result true, it
     * hands over to the document picker (request 123) and passes the slot and oscillator in the
     * bundle.
     */
    public void loadSampleFromFile(final int slot, final int osc, final int mode, final boolean result) {
        final Resources res = getResources();

        final ChannelParams sp = ((ChannelDevice) settings.audioTracks[slot].activePattern).params;

        // The synth is muted while samples are browsed. This method never restores the flag.
        final boolean wasActive = sp.active;
        if (wasActive) {
            sp.active = false;
            settings.refreshTrack(1, slot);
        }

        final int pattern = settings.audioTracks[slot].activeIndex;
        // Records whether the current pattern was the oscillator's active one when browsing began.
        // Cancel uses it to reselect that pattern.
        final boolean key = (pattern == sp.oscillators[osc].activeIndex);
        final SamplePreviewer previewer = ((DrumKitInstrument)
                            settings.audioTracks[slot].instrument).previewer;

        if (result) {
            final Bundle bundle = new Bundle();
            bundle.putInt("synthSeqIndex", slot);
            bundle.putInt("oscId", osc);
            openDocumentPicker(123, mode, bundle);
        } else {
            final FileBrowserDialog dialog = new FileBrowserDialog(
                activity, 1).
                setFolderType(mode).
                setTitlePrefix(NoteNameFormatter.audioName(slot) + ": ").
                setAllowExternal(mode == 5).
                setPreloadCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(final String fileName) {
                        // Mode 22 decodes the file and every other mode loads it. Both run on the
                        // calling thread, before the background task.
                        final SetInfo sample = (mode == 22) ?
                            SampleFormats.loadFrom(fileName) :
                            SampleReader.read(fileName);

                        // Progress is shown only for mode 5 with non-native data. The busy
                        // indicator is still dismissed after every load.
                        final boolean show = (mode == 5) && !EmbeddedSamples.isEmbedded(sample.path);
                        if (show) {
                            progressTimer.begin(100);
                        }

                        final EditCallback progress =
                            new EditCallback() {
                                @Override
                                public void onEdit() {
                                    progressTimer.setStage(1);
                                }

                                @Override
                                public void onProgress(final int value) {
                                    progressTimer.setProgress(value);
                                }
                            };

                        // The sample is attached on a background task so that the browser stays
                        // responsive.
                        BackgroundTasks.execute(3,
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        final SampleBank bank = sp.oscillators[osc];
                                        final boolean active = (pattern == bank.activeIndex);

                                        // For the active pattern a fresh sample object is created
                                        // and activated. Otherwise the pattern's existing entry is
                                        // reloaded in place.
                                        final Modifier modifier = active ? sp.newSampleFor(osc) :
                                            bank.samples[pattern];
                                        modifier.loadSample(sample, show ? progress : null);
                                        if (active) {
                                            modifier.activate();
                                        }

                                        if (FileBrowserDialog.autoPreview) {
                                            previewer.play(modifier.sample.audio);
                                        }
                                    } catch (Exception e) {
                                        logError(
                                            "Unable to load Sample '" +
                                                fileName + "'!", e);
                                    } finally {
                                        // In finally, so the indicator closes even when loading
                                        // fails.
                                        progressTimer.finish();
                                    }
                                }
                            });
                    }
                }).
                setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    @Override
                    public void onFileChosen(final String fileName) {
                        onDialogDismissed();
                        // Confirm failures are swallowed. The preview still stops and playback
                        // restarts.
                        try {
                            sp.oscillators[osc].samples[pattern].commit();
                            settings.refreshTrack(1, slot);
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
                                bank.samples[pattern].revert();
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
                setNeutralListenerWithPreview(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final Modifier modifier =
                            sp.oscillators[osc].samples[pattern];
                        previewer.play(modifier.sample.audio);
                    }
                }, new FileBrowserDialog.PreviewToggleCallback() {
                    @Override
                    public void onPreviewChanged(final boolean state) {
                        settings.setAutoPreview(state);
                    }
                });

            if (Features.isEnabled()) {
                dialog.addButton(res.
                    getString(R.string.shPatternEvent_consumer),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            refreshState();
                        }
                    });
            }

            dialog.show();
        }
    }

/**
 * Base screen for loading, importing and auditioning sound sets. The busy, workerThread and
 * abortRequested fields coordinate the single audition thread started by auditionSlot.
 */
    public boolean busy = false;
    public java.lang.Thread workerThread = null;
    public boolean abortRequested = false;

    private static final long COLLAPSE_DELAY = 200L; // ms

    public void selectPresetSlot(int index, final boolean replace, final boolean showDialog, final View view) {
        // Valid slots are 0 to slotCount - 1. Anything else returns before any state changes.
        if (index < 0 || index >= Limits.patternSlots) {
            return;
        }
        Resources resources = getResources();
        boolean canAssign = true;

        boolean showInfo = false;
        boolean following = false;
        if (settings.canAssignSlot()) {
            String targetTrackName = NoteNameFormatter.instrumentName(index);
            SynthPanelController song = settings;
            int prevTrack = song.getSoloIndex;
            boolean noPrev = prevTrack == -1;
            // With recording armed, every selected part gets this instrument. Otherwise only the
            // current part is assigned, and the toast names the previous slot if there was one.
            if (song.recordArmed) {
                // Assign instrument to all selected parts
                song.setAllInstruments(index);
                Toast.makeText(activity, resources.getString(ResourceIds4.toastAssignedToAll, NoteNameFormatter.instrumentName(prevTrack), targetTrackName), Toast.LENGTH_SHORT).show();
            } else {
                if (noPrev) {
                    // Assign instrument to current part
                    song.setChannel(index);
                    Toast.makeText(activity, resources.getString(ResourceIds4.toastAssigned, targetTrackName), Toast.LENGTH_SHORT).show();
                } else {
                    song.setChannel(index);
                    Toast.makeText(activity, resources.getString(ResourceIds4.toastReassigned, NoteNameFormatter.instrumentName(prevTrack), targetTrackName), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            canAssign = false;
            showInfo = true;
        }
        // A pending target track is reset whether or not the slot could be assigned.
        if (settings.hasCopyPending()) {
            Toast.makeText(activity, resources.getString(ResourceIds4.toastTargetReset), Toast.LENGTH_SHORT).show();
            settings.clearPendingCopy();
        }

        // replace chooses between setting the take index and setting the track index. This happens
        // after any assignment above.
        if (replace) {
            settings.switchActiveIndex(index, true);
        } else {
            settings.setTrackIndex(index, true);
        }

        // When assignment is not allowed and updates are pending, idle tracks follow if muteAll is
        // set, otherwise they enter playback. following then selects the toast text below.
        if (!canAssign) {
            if (settings.pendingPatternIndex != -1) {
                boolean isLocked = settings.queueEnabled;
                for (Sequencer track : settings.tracks) {
                    if (track.isIdle()) {
                        if (isLocked) {
                            track.prepareStart(false);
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
        settings.refresh();
    }

    public LoadedPreset loadPresetFile(String name, boolean modifyOnDemand, boolean notifyUser, EditCallback callback) {
        LoadedPreset result;
        // Names in folder 15 load with the init sound as fallback; every other name loads
        // directly. name must be non-null.
        boolean initial = PresetStrings.matchesFolder(name, 15);
        if (initial) {
            result = PresetStrings.loadWithFallback(name, PresetStrings.join("initsynthpresets:", "Init Sound.gsy"), modifyOnDemand, notifyUser, callback);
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
            track.path = PresetStrings.join(PresetStrings.folderPath(3), result.data.name + PresetStrings.extension(3));
        }

        String currPrefix = StoragePaths.getDataDir().getAbsolutePath();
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
                || !StorageChoice.shouldOffer(activity, 1)) {
            loadSampleFromFile(type, program, 5,
                    allowGmDrumAccess);
        } else {
            StorageChoice.offerForTarget(activity, 5,
                    ViewUtil.getLabelFor(type) + ": ", 1, new Callback() {
                        @Override
                        public void onComplete() {
                            loadSampleFromFile(type, program, 5,
                                    allowGmDrumAccess);
                        }
                    });
        }
    }

    public boolean handleSlotClick(int column, int row, boolean long1, View btn) {
        // Slots are laid out 16 per row. For example, row 2, column 3 gives index 35.
        int index = (row * 16) + column;
        if (index >= Limits.patternSlots) {
            return false;
        }
        // Returns true only when the tabbed dialog was shown. Grid clicks and out-of-range slots
        // return false.
        if (settings.canAssignSlot()) {
            onGridClick(column, row, long1, btn);
            return false;
        }
        openInstrumentDialog(index);
        return true;
    }

    public void attachSeekBar(VerticalSeekBar bar, ViewGroup parent) {
        // The bar is styled before it is attached with the current scales.
        styleSeekBar(bar);
        bar.attach(parent, getInverseScale(),
                getScaleFactor(), 0);
    }

    public abstract void onSlotToggled(int slot, boolean toggledOn);

    public void onSlotTapped(int index) {
        showSampleLoader(index, 4, false);
    }

    public void onSlotLongTapped(int index) {
        showSampleLoader(index, 22, false);
    }

    public void importSoundSet(final SampleData2 setInfo, final boolean yielded1,
                                final boolean yielded2, final int includeMode) {
        // showBusy runs on the calling thread; clearBusy runs in the task's finally block.
        progressTimer.begin(0);

        // The work runs on background task queue 3. The transfer lock must be held for the whole
        // import; the finally block unlocks it only after the lock was taken.
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                if (!tryLockTransfer()) {
                    return;
                }
                try {
                    EditCallback callback = new EditCallback() {
                        @Override
                        public void onEdit() {
                            progressTimer.setStage(1);
                        }

                        @Override
                        public void onProgress(int pct) {
                            progressTimer.setProgress(pct);
                        }
                    };

                    // Load the GM drum kits the set depends on
                    if (Features.hasGmDrumKit()
                            && setInfo.needsGmDrumKit()) {
                        String path = PresetStrings.join(PresetStrings.folderPath(12),
                                "GM Drum Kit - Mixed" + PresetStrings.extension(12));
                        setInfo.soundSet = PresetStrings.loadSoundSet(path,
                                null);
                    }
                    if (Features.hasPcmDrumKit()
                            && setInfo.needsPcmDrumKit()) {
                        String path = PresetStrings.join(PresetStrings.folderPath(11),
                                "PCM Based Presets/GM Drum Kit - Mixed PH"
                                        + PresetStrings.extension(11));
                        setInfo.preset = PresetStrings.loadPreset(path, false, true,
                                null);
                    }

                    // Order matters: samples are cleared and tracks prepared before the engine
                    // reset and render. Rendering is then flagged and committed before
                    // finishRender.
                    settings.flushTracks();
                    settings.stopPlayback(false, true, false);
                    settings.resetEngine(callback);
                    int totalSamples = settings.renderRegion(setInfo,
                            yielded1, yielded2, includeMode);
                    settings.markModified();
                    settings.finishTrackUpdates();

                    // Clear memory
                    System.gc();
                    System.gc();

                    settings.refresh();

                    // Exceeding maxSamples does not undo the import. It only shows a message with
                    // the limit and the actual count.
                    if (totalSamples > Limits.maxSamples) {
                        Resources resources = SoundSetController.this.getResources();
                        showMessage(
                                resources.getString(ResourceIds4.tooManySamplesTitle),
                                resources.getString(
                                        ResourceIds4.tooManySamplesMessage,
                                        Limits.maxSamples,
                                        totalSamples, ""),
                                true);
                    }
                } catch (Exception t) {
                    logError("Unable to import '" + setInfo.title + "'!", t);
                } finally {
                    if (setInfo.soundSet != null) {
                        setInfo.soundSet.release();
                    }
                    if (setInfo.preset != null) {
                        setInfo.preset.data.release();
                    }
                    progressTimer.finish();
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
        progressTimer.begin(0);
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Plays notes 48, 60, 72 and 84, each held for 500 ms. The note-off is sent before
                // the abort check, so an abort never leaves a note hanging. After 84 the note
                // becomes 96, which still fits in a byte, so the loop ends.
                for (byte note = 48; note <= 84; note += 12) {
                    settings.audioTracks[index].notePressed(note, (byte) 127, true);
                    BackgroundTasks.sleep(500L);

                    settings.audioTracks[index].noteReleased(note, true);
                    if (abortRequested) {
                        break;
                    }
                }

                // On abort the chord is skipped, but the state reset and clearBusy still happen.
                // Without them later auditions would be blocked for good.
                if (abortRequested) {
                    workerThread = null;
                    abortRequested = false;
                    progressTimer.finish();
                    return;
                }

                // The slot's engine must be a SynthEngine whose setup.kit is an Instrument. Flag
                // 37 set to 1 marks a drum kit.
                Instrument instr = settings.audioTracks[index].instrument;
                boolean isDrumKit = instr.getValue(37) == 1;
                // Play a C major chord unless this is a drum kit with more than two notes
                if (!isDrumKit || isDrumKit && instr.slots.length <= 2) {
                    // Notes 60, 64 and 67 are held together for 1000 ms and then released.
                    settings.audioTracks[index].notePressed((byte) 60, (byte) 127, true);
                    settings.audioTracks[index].notePressed((byte) 64, (byte) 127, true);
                    settings.audioTracks[index].notePressed((byte) 67, (byte) 127, true);
                    BackgroundTasks.sleep(1000L);

                    settings.audioTracks[index].noteReleased((byte) 60, true);
                    settings.audioTracks[index].noteReleased((byte) 64, true);
                    settings.audioTracks[index].noteReleased((byte) 67, true);
                }
                workerThread = null;
                abortRequested = false;
                progressTimer.finish();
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
                mask.trackParams);
        final CheckBox volumeCheckBox = findCheckBox(importLayout, ResourceIds.checkVolume,
                mask.trackLevel);
        // Modulation and pan start checked when either everything or volume is present.
        final CheckBox modulationCheckBox = findCheckBox(importLayout, ResourceIds.checkModulation,
                mask.trackParams || mask.trackLevel);
        final CheckBox panCheckBox = findCheckBox(importLayout, ResourceIds.checkPan,
                mask.trackParams || mask.trackLevel);
        // All three effect boxes follow mask.envelope and start unchecked on legacy builds.
        final CheckBox effect1CheckBox = findCheckBox(importLayout, ResourceIds.checkEffect1,
                Features.isLegacy() ? false : mask.envelope);
        final CheckBox effect2CheckBox = findCheckBox(importLayout, ResourceIds.checkEffect2,
                Features.isLegacy() ? false : mask.envelope);
        final CheckBox effect3CheckBox = findCheckBox(importLayout, ResourceIds.checkEffect3,
                !Features.isLegacy() ? mask.envelope : false);
        final CheckBox transposeCheckBox = findCheckBox(importLayout, ResourceIds.checkTranspose,
                mask.trackPitch);
        final CheckBox pitchBendCheckBox = findCheckBox(importLayout, ResourceIds.checkPitchBend,
                mask.trackMode);
        final CheckBox aiCheckBox = findCheckBox(importLayout, ResourceIds.checkAi,
                mask.trackFlags);

        // Hide rows with nothing to import
        if (!mask.trackParams
                && !mask.trackLevel
                && !mask.channelParams
                && !mask.channelLevel
                && !mask.trackFlags) {
            row1.setVisibility(View.GONE);
        }
        if (!mask.envelope
                && !mask.lfo
                && !mask.channelMode) {
            row2.setVisibility(View.GONE);
        }
        if (!mask.trackPitch
                && !mask.trackMode) {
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
            title = NoteNameFormatter.instrumentName(slotIndex) +
                    ": ";
        } else {
            title = "";
        }

        Dialog dialog = new DialogBuilder(activity).setTitle(
                title
                        + res.getString(ResourceIds4.soundSetImportTitle,
                        PresetStrings.typeName(2), ""))
                .setView(importLayout).setPositiveButton(
                        res.getString(ResourceIds4.buttonImport),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A valid slot is prepared and selected before the snapshot is
                                // applied. Otherwise the dialog-dismissed path runs instead.
                                if (slotIndex >= 0
                                        && slotIndex < Limits.patternSlots) {
                                    settings.stopPlayback(false, true, false);
                                    selectScene(slotIndex);
                                } else {
                                    onDialogDismissed();
                                }

                                try {
                                    // The mask passed on comes from the checkbox states, not from
                                    // the set's own mask.
                                    FieldMask mask = new FieldMask();
                                    mask.trackParams = everythingCheckBox.isChecked();
                                    mask.trackLevel = volumeCheckBox.isChecked();
                                    mask.channelParams = modulationCheckBox.isChecked();
                                    mask.channelLevel = panCheckBox.isChecked();
                                    mask.envelope = effect1CheckBox.isChecked();
                                    mask.lfo = effect2CheckBox.isChecked();
                                    mask.channelMode = effect3CheckBox.isChecked();
                                    mask.trackPitch = transposeCheckBox.isChecked();
                                    mask.trackMode = pitchBendCheckBox.isChecked();
                                    mask.trackFlags = aiCheckBox.isChecked();
                                    SnapshotSync.applySnapshot(tempSet, mask, slotIndex, settings);

                                    settings.markModified();

                                    // The set is released only after the snapshot is applied and
                                    // the state saved.
                                    tempSet.release();

                                    settings.markModified();
                                } catch (RuntimeException t) {
                                    logError("Unable to load Sound Set '"
                                            + tempSet.title + "'!", t);
                                }
                            }
                        }).setNegativeButton(
                        res.getString(ResourceIds4.buttonCancel), DialogListeners.DISMISS).create();
        // Cancelling releases the set, since the import path never runs.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tempSet.release();
            }
        });
        dialog.show();
    }

    /**
     * A static action that onDialogDismissed runs once after closing the dialogs, then clears.
     */
    public static Callback pendingAction;

    /**
     * -1 means no sample bank is shown. It is set to the active bank while the picker is open.
     */
    public static int lastSampleIndex = -1;

    /**
     * -1 means no preset bank is shown. It is set to 0..3 while the preset picker is open.
     */
    public static int lastPatternIndex = -1;

    public static Dialog activeDialog = null;

    public static Dialog confirmDialog4 = null;

    public static Dialog presetDialog = null;

    public static Dialog confirmDialog = null;

    public boolean isSaving2 = false;

    public SceneCopyDialog listController;

    /**
     * Builds the sample slot picker for the current sequencer: 4 bank tabs of 16 slots each,
     * covering pattern indices 0..63.
     */
    public void onRefreshRequested() {

        // Show already in progress
        if (presetDialog != null) {
            return;
        }

        if (DialogActions.canShow(activity)) {
            final View dialogView = LayoutInflater.from(activity).inflate(LayoutIds.slotPickerDialog, null);
            ViewUtil.prepareView(dialogView.findViewById(ResourceIds.contentRoot));
            final Sequencer sequencer = settings.getSelectedTrack();
            // With no sequencer, nothing is shown and presetDialog stays null. A later request can
            // therefore try again.
            if (sequencer != null) {
                final Dialog dialog;
                {
                    // Title
                    final Resources resources = getResources();
                    final TextView catalogNameLabel = (TextView) dialogView.findViewById(ResourceIds.titleText);
                    catalogNameLabel.setText(resources.getString(StringIds.selectSlotTitle, SynthPanelController.describeSetting(sequencer.channel, sequencer.type, resources)));
                    catalogNameLabel.setVisibility(View.VISIBLE);

                    dialog = new DialogBuilder(activity)
                            .setView(dialogView)
                            .create();
                }
                // This is assigned before any listener is attached. The dismiss listener is the
                // only place that clears it.
                presetDialog = dialog;

                DialogInterface.OnDismissListener PresetDialog = new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Dismissing frees the guard for the next picker and resets the bank to
                        // -1, meaning no bank is shown.
                        presetDialog = null;
                        lastSampleIndex = -1;
                    }
                };
                dialog.setOnDismissListener(PresetDialog);
                final DialogInterface.OnCancelListener noSelection = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a cancel (back or outside touch) discards the pending selection. A
                        // plain dismiss after choosing a slot does not.
                        settings.clearPendingPattern();
                    }
                };
                dialog.setOnCancelListener(noSelection);

                // Array order is the slot order. Element i must be the button for slot i, because
                // indices are computed as bank * 16 + i.
                final CustomToggleButton[] trackButtons = {(CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton1), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton2), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton3), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton4), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton5), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton6), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton7), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton8), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton9), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton10), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton11), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton12), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton13), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton14), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton15), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton16)};
                final CustomToggleButton[] bankingButtons = {(CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton1), (CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton2), (CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton3), (CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton4)};

                // Integer division picks the bank holding the active pattern, and the remainder is
                // the slot inside it. For example, pattern 37 opens bank 2 (37 / 16), where slot 5
                // (37 - 32) is checked.
                lastSampleIndex = sequencer.getActivePatternIndex() / 16;

                // The bank listeners are bound before the slot loop. The initial slot check below
                // relies on lastSampleIndex, which was set just above.
                for (int i = 0; i < 4; i++) {
                    final CustomToggleButton bankingButton = bankingButtons[i];
                    bankingButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", true), null));
                    bankingButton.setText(ViewUtil.bankLabel(i));
                    final int bankIndex = i;
                    final Sequencer seq = sequencer;
                    final CustomToggleButton[] slots = trackButtons;
                    final CustomToggleButton[] tabButtons = bankingButtons;
                    final View.OnClickListener tabListener = new View.OnClickListener() {

                        @Override
                        public void onClick(final View view) {
                            for (CustomToggleButton tab : tabButtons)
                                tab.setChecked(false);

                            // A bank is usable only if its whole 16-slot range fits under
                            // Limits.maxSteps. With a limit of 32, banks 0 and 1 are enabled, but
                            // bank 2 would need 48 and has its slots disabled.
                            final boolean active = ((bankIndex + 1) * 16) <= Limits.maxSteps;
                            for (CustomToggleButton slot : slots) {
                                slot.setChecked(false);
                                slot.setEnabled(active);
                            }

                            if (!active) {
                                settings.showMaxTracksToast(view.getContext());
                            }

                            lastSampleIndex = bankIndex;

                            final CustomToggleButton tab = (CustomToggleButton) view;
                            tab.setChecked(true);

                            {
                                // This gives the active pattern's position relative to the newly
                                // chosen bank. Anything outside 0..15 means the pattern lives in
                                // another bank, so no slot is checked.
                                int i = seq.getActivePatternIndex() - lastSampleIndex * 16;

                                if (i >= 0 && i < 16) {
                                    slots[i].setChecked(true);
                                }
                            }
                        }

                    };
                    bankingButton.setOnClickListener(tabListener);
                    if (i == lastSampleIndex) {
                        bankingButton.setChecked(true);
                    }
                }

                for (int i = 0; i < 16; i++) {
                    final CustomToggleButton trackButton = trackButtons[i];
                    trackButton.setLongClickable(true);
                    trackButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", "rbutton_disabled_lc.9.png", true), null));
                    trackButton.setText(ViewUtil.slotLabel(i));

                    final int slotIndex = i;
                    final CustomToggleButton[] slots = trackButtons;
                    final Sequencer seq = sequencer;
                    trackButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View view) {
                            for (CustomToggleButton button : slots)
                                button.setChecked(button == trackButton);

                            // lastSampleIndex is the static field read at click time, not a
                            // captured copy. The bank passed on is the tab selected last, not the
                            // one shown when the dialog opened.
                            onGridCellClick(seq.channel, seq.type, slotIndex, lastSampleIndex, true, view);
                        }

                    });
                    trackButton.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(final View view) {
                            // In long-click mode, a long press acts exactly like a click and
                            // consumes the event. Otherwise handleGridTap's result decides whether
                            // the long press is consumed.
                            if (AppFlags2.quickSwitch) {
                                for (int i = 0; i < slots.length; i++) {
                                    CustomToggleButton slot = slots[i];
                                    if (slot != trackButton)
                                        slot.setChecked(false);
                                    else
                                        slot.setChecked(true);
                                }
                                onGridCellClick(seq.channel, seq.type, slotIndex, lastSampleIndex, true, view);
                                return true;
                            }
                            return handleGridTap(seq.channel, seq.type, slotIndex, lastSampleIndex, true, view);
                        }

                    });
                    // Only the slot matching the active pattern in the initially shown bank starts
                    // checked. In every other bank, no slot is checked until a tab click
                    // recomputes it.
                    if (lastSampleIndex * 16 + slotIndex == sequencer.getActivePatternIndex()) {
                        trackButton.setChecked(true);
                    }
                }

                DialogActions.showDialog(dialog, activity);
            }
        }
    }

    /**
     * Closes every scene-related dialog first, then runs the queued action. pendingAction is
     * cleared only after run returns. If the action throws, it stays queued. If the action queues
     * a new one, that new one is wiped as well.
     */
    public void onDialogDismissed() {
        final Dialog dialog = activeDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        dismissSceneDialog();
        dismissSaveDialog();
        final Callback action = pendingAction;
        if (action != null) {
            action.onComplete();
            pendingAction = null;
        }
    }

    /**
     * Builds the sample editor panel on the given view. All views must be looked up before
     * bindViews and applyColors, and every listener must be attached before the final refreshAll.
     */
    public EditorPanel createEditorPanel(final View view, final PresetFile.SampleData data, final FilterControl filter, final int slot, final int bank) {

        final EditorPanel panel = new EditorPanel();

        panel.slot = slot;
        panel.bank = bank;
        panel.filter = filter;
        panel.sampleRate = AudioDefaults.host.getSampleRate();
        panel.sample = data;

        panel.packageName = activity.getPackageName();

        // Padding is given in dp and converted once here. The title takes the larger value on both
        // sides and the smaller one on top.
        final float paddingStart = DialogListeners.toPixels(5.5f);
        final float paddingEnd = DialogListeners.toPixels(1f);

        {

            panel.titleView = ((DynamicSolidTextView) view.findViewById(ResourceIds.editorTitleText));

            panel.titleView.setTypeface(AppFlags.typeface, AppFlags.typefaceStyle);
            panel.titleView.setTextColor(ColorFilters.textColor());

            DialogListeners.setPadding(panel.titleView, paddingStart, paddingEnd, paddingStart, 0);

            panel.valueView = ((DynamicSolidTextView) view.findViewById(ResourceIds.editorValueText));

            panel.valueView.setTypeface(AppFlags.typeface, AppFlags.typefaceStyle);
            panel.valueView.setTextColor(ColorFilters.textColor());

            panel.labelView = ((DynamicSolidTextView) view.findViewById(ResourceIds.editorLabelText));

            panel.labelView.setTypeface(AppFlags.typeface, AppFlags.typefaceStyle);
            panel.labelView.setTextColor(ColorFilters.textColor());

            panel.hintView = ((DynamicSolidTextView) view.findViewById(ResourceIds.editorHintText));

            panel.hintView.setTypeface(AppFlags.typeface, AppFlags.typefaceStyle);
            panel.hintView.setTextColor(ColorFilters.textColor());

            DialogListeners.setPadding(view.findViewById(ResourceIds.editorInfoPanel), paddingStart, 0, paddingStart, paddingEnd);
        }

        {
            panel.startBar = ((HorizontalSeekBar) view.findViewById(ResourceIds.startSeekBar));
            styleSeekBar(panel.startBar);
            panel.middleBar = ((HorizontalSeekBar) view.findViewById(ResourceIds.middleSeekBar));
            styleSeekBar(panel.middleBar);
            panel.endBar = ((HorizontalSeekBar) view.findViewById(ResourceIds.endSeekBar));
            styleSeekBar(panel.endBar);
        }

        {
            panel.markers = (WaveformMarkers) view.findViewById(ResourceIds.waveformMarkers);
            panel.waveformView = (WaveformVisualizer) view.findViewById(ResourceIds.waveformCh1);
            panel.waveformView2 = (WaveformVisualizer) view.findViewById(ResourceIds.waveformCh2);
            panel.detailView = (WaveformDetailVisualizer) view.findViewById(ResourceIds.waveformDetailCh1);
            panel.detailView2 = (WaveformDetailVisualizer) view.findViewById(ResourceIds.waveformDetailCh2);

            {
                DialogListeners.setPadding(view.findViewById(ResourceIds.waveformContainer), ViewUtil.padding, ViewUtil.smallPadding, ViewUtil.padding, ViewUtil.smallPadding);
            }

            {
                View markersContainer = view.findViewById(ResourceIds.markersContainer);
                float small = ViewUtil.smallPadding;
                DialogListeners.setPadding(markersContainer, ViewUtil.padding, small, small, small);
            }
        }

        {
            // bindViews runs only after every field above has been assigned from the view.
            panel.bindViews();
            panel.applyColors();
        }

        {

            final WaveformVisualizer view2 = panel.waveformView;

            view2.setScaleColor(AppFlags.colors[2]);
            view2.setSecondaryScaleColor(ColorFilters.secondaryScaleColor());
            view2.setWaveformColor(ColorFilters.waveformColor());

            view2.setOverlayMask(ButtonImages.load("generic_glow_mask.9.png", true));

            view2.setBackgroundColor(ColorFilters.backgroundColor());

            // The first overview and detail views draw channel 0, and the second pair draws
            // channel 1.
            view2.setCurrentCh(0);

            {
                final WaveformDetailVisualizer detail = panel.detailView;

                detail.setWaveSegmentSize(120);

                detail.setScaleColor(AppFlags.colors[2]);
                detail.setSecondaryScaleColor(ColorFilters.secondaryScaleColor());

                detail.setOverlayMask(ButtonImages.load("generic_glow_mask.9.png", true));

                detail.setBackgroundColor(ColorFilters.backgroundColor());

                detail.setCurrentCh(0);
                detail.setSeekable(true);
                // Scrolling either detail view moves the shared center and then mirrors it onto
                // the other channel's view.
                detail.setOnCenterPosChangeListener(new WaveformDetailVisualizer.OnCenterPosChangeListener() {

                    @Override
                    public void onCenterPosChanged(final WaveformDetailVisualizer sender, final float newCenterPos) {
                        // Center changes that arrive while the panel is busy are dropped entirely,
                        // including the sync to the other channel.
                        if (panel.isBusy())
                            return;

                        // The float center is truncated toward zero before snapping, so 10.7 is
                        // snapped from 10. The view is moved only when snapping changed the value,
                        // which keeps it on the snapped position.
                        final int waveCenterPos = panel.snapPosition((int) newCenterPos);
                        final float snappedPos = waveCenterPos;
                        if (snappedPos != newCenterPos)
                            sender.setCenterPos(snappedPos);

                        panel.setCenterPosition(waveCenterPos);

                        panel.refreshMarkers();
                        panel.updateInfo();

                        // Keep the other channel's detail view in sync
                        panel.detailView2.setCenterPos(snappedPos);
                    }
                });

                // A double click resets the zoom and commits the edit in one step.
                detail.setOnDoubleClickListener(new WaveformDetailVisualizer.OnDoubleClickListener() {

                    @Override
                    public void onDoubleClick(final WaveformDetailVisualizer sender) {
                        panel.resetZoom();
                        panel.commitEdit();
                    }
                });
            }

            {
                WaveformVisualizer view3 = panel.waveformView2;

                view3.setScaleColor(AppFlags.colors[2]);
                view3.setSecondaryScaleColor(ColorFilters.secondaryScaleColor());
                view3.setWaveformColor(ColorFilters.waveformColor());

                view3.setOverlayMask(ButtonImages.load("generic_glow_mask.9.png", true));

                view3.setBackgroundColor(ColorFilters.backgroundColor());

                view3.setCurrentCh(1);
            }

            {
                final WaveformDetailVisualizer detail = panel.detailView2;

                detail.setWaveSegmentSize(120);

                detail.setSecondaryScaleColor(ColorFilters.secondaryScaleColor());
                detail.setScaleColor(AppFlags.colors[2]);

                detail.setOverlayMask(ButtonImages.load("generic_glow_mask.9.png", true));

                detail.setBackgroundColor(ColorFilters.backgroundColor());

                detail.setCurrentCh(1);
                detail.setSeekable(true);
                detail.setOnCenterPosChangeListener(new WaveformDetailVisualizer.OnCenterPosChangeListener() {

                    @Override
                    public void onCenterPosChanged(final WaveformDetailVisualizer sender, final float newCenterPos) {
                        if (panel.isBusy())
                            return;

                        // This mirrors channel 0's listener: truncate, snap, and move the view
                        // only when the value changed.
                        final int waveCenterPos = panel.snapPosition((int) newCenterPos);
                        final float snappedPos = waveCenterPos;
                        if (snappedPos != newCenterPos)
                            sender.setCenterPos(snappedPos);

                        panel.setCenterPosition(waveCenterPos);

                        panel.refreshMarkers();
                        panel.updateInfo();

                        // Keep the other channel's detail view in sync
                        panel.detailView.setCenterPos(snappedPos);
                    }
                });

                detail.setOnDoubleClickListener(new WaveformDetailVisualizer.OnDoubleClickListener() {

                    @Override
                    public void onDoubleClick(final WaveformDetailVisualizer sender) {
                        panel.resetZoom();
                        panel.commitEdit();
                    }

                });
            }

            {
                final WaveformMarkers markers = panel.markers;

                markers.setStartColor(ColorFilters.startColor());
                markers.setEndColor(ColorFilters.endColor());
                markers.setMiddleThumbColor(AppFlags.colors[2]);
                markers.setMiddleLineColor(ColorFilters.middleLineColor());
                markers.setDrawMiddleMarker(true);
                markers.setDrawShadowOutside(true);
                markers.setShadowColor(AppFlags.colors[2]);
                markers.setAlpha(0.5f);

                markers.setThumbHeightFactor(0.15f);

            }

            {
                final HorizontalSeekBar progressBar = panel.startBar;
                final WaveformMarkers markers = panel.markers;

                progressBar.setOnSeekBarChangeListener(new SeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(final HorizontalSeekBar seekBar) {

                        // Touch start on the start bar does nothing unless an editor panel is
                        // active.
                        if (!EditorPanel.isActive) {
                            return;
                        }

                        // The bar's progress and the panel's start position can differ when touch
                        // begins. The bar is first re-synced to the panel's value before tracking
                        // starts.
                        final int progress = seekBar.getProgress();
                        final int start = (int) panel.getStartPos();

                        if (start != progress) {

                            onProgressChanged(seekBar, start, true);

                            // The playback position follows the handle only if it sat exactly on
                            // the bar's old progress and the panel is not busy. Otherwise it stays
                            // where it was.
                            if (!panel.isBusy() && panel.getPlaybackPos() == progress) {

                                // If the handle was at the same position as the playback pos, the pos stays at the new position
                                panel.setPlaybackPos(start);
                                panel.flushEdits();
                            }
                        }

                        // The panel's start position is recorded even when the bar already matched
                        // it.
                        panel.setStartPosition(start);

                    }

                    @Override
                    public void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean fromUser) {

                        if (!fromUser)
                            return;

                        // An out-of-range value is re-dispatched through the bar's current
                        // listener with the clamped value, then the bar is moved there. The return
                        // keeps the unclamped value from being applied. If setProgress reports
                        // back with fromUser false, the check above ignores it.
                        final int start = panel.clampStart(progress);
                        if (start != progress) {
                            seekBar.getOnSeekBarChangeListener().onProgressChanged(seekBar, start, fromUser);
                            seekBar.setProgress(start);
                            return;
                        }

                        // While the panel is busy, only the activeBar field is set, and marker
                        // refresh and commit are skipped. When it is not busy, setActiveBar and a
                        // full refresh plus commit run.
                        final boolean busy = panel.isBusy();

                        if (!busy)
                            panel.setActiveBar(0);
                        else
                            panel.activeBar = 0;

                        panel.setStartValue(progress);
                        markers.setStartPos(progress);

                        if (!busy) {
                            panel.refreshMarkers();
                            panel.commitEdit();
                        }
                    }
                });
            }

            {
                final HorizontalSeekBar progressBar = panel.endBar;
                final WaveformMarkers markers = panel.markers;

                progressBar.setOnSeekBarChangeListener(new SeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(final HorizontalSeekBar seekBar) {

                        if (!EditorPanel.isActive) {
                            return;
                        }

                        // The end bar keeps the same touch-start re-sync rule as the start bar,
                        // using the panel's end position.
                        final int progress = seekBar.getProgress();
                        final int pos = (int) panel.getEndPos();

                        if (pos != progress) {

                            onProgressChanged(seekBar, pos, true);

                            if (!panel.isBusy() && panel.getPlaybackPos() == progress) {

                                // If the handle was at the same position as the playback pos, the pos stays at the new position
                                panel.setPlaybackPos(pos);
                                panel.flushEdits();
                            }
                        }

                        // The end position is recorded whether or not a re-sync happened.
                        panel.setEndPosition(pos);
                    }

                    @Override
                    public void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean fromUser) {

                        if (!fromUser)
                            return;

                        // This uses the same clamp-and-redispatch rule as the start bar. Here the
                        // end marker is clamped, and a changed value returns before any state is
                        // written.
                        final int end = panel.clampEnd(progress);
                        if (end != progress) {
                            seekBar.getOnSeekBarChangeListener().onProgressChanged(seekBar, end, fromUser);
                            seekBar.setProgress(end);
                            return;
                        }

                        final boolean dragging = panel.isBusy();

                        if (!dragging)
                            panel.setActiveBar(1);
                        else
                            panel.activeBar = 1;

                        panel.setEndValue(progress);
                        markers.setEndPos(progress);

                        if (!dragging) {
                            panel.refreshMarkers();
                            panel.commitEdit();
                        }
                    }
                });
            }

            {
                final HorizontalSeekBar progressBar = panel.middleBar;
                final WaveformMarkers markers = panel.markers;

                progressBar.setOnSeekBarChangeListener(new SeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(final HorizontalSeekBar seekBar) {

                        // The middle bar marks the panel as dragging from touch start until
                        // onStopTrackingTouch clears it.
                        panel.setMiddleProgress(seekBar.getProgress());
                        panel.dragging = true;
                    }

                    @Override
                    public void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean fromUser) {

                        if (!fromUser)
                            return;

                        // The middle marker uses the same clamp-and-redispatch rule as the other
                        // two bars.
                        final int middleMarker = panel.clampMiddle(progress);
                        if (middleMarker != progress) {
                            seekBar.getOnSeekBarChangeListener().onProgressChanged(seekBar, middleMarker, fromUser);
                            seekBar.setProgress(middleMarker);
                            return;
                        }

                        panel.setActiveBar(2);
                        // Moving the middle bar sets the playback position directly and commits at
                        // once, with no busy check.
                        panel.setPlaybackPos(progress);

                        markers.setMiddlePos(progress);

                        panel.commitEdit();
                    }

                    @Override
                    public void onStopTrackingTouch(HorizontalSeekBar seekBar) {
                        panel.dragging = false;
                    }
                });
            }
        }

        // This runs only after every listener is attached, so the first refresh sees a fully wired
        // panel.
        panel.refreshAll();

        return panel;
    }

    /**
     * Dialogs are dismissed and progress is prepared on the calling thread. The save itself runs
     * later as a background task.
     */
    public void saveScene(final String name, final int slot, final boolean integrated) {

        progressTimer.begin(settings.getTrackCount());

        onDialogDismissed();

        final Runnable doSaveScene = new Runnable() {

            @Override
            public void run() {
                // If the transfer lock is already held, this save is skipped with no message.
                // Returning before the try keeps unlockTransfer from running for a lock that was
                // never taken.
                if (!tryLockTransfer())
                    return;

                try {

                    final EditCallback progressListener = new EditCallback() {

                        @Override
                        public void onEdit() {
                            progressTimer.advance(1);
                        }

                        @Override
                        public void onProgress(final int currentPos) {
                            progressTimer.setProgress(currentPos);
                        }
                    };

                    {
                        // The snapshot is captured from the settings at run time, not at the
                        // moment saveScene was called.
                        final SnapshotState state = new SnapshotState();
                        state.saveAt(settings, slot);

                        PresetStrings.saveSnapshot(state, name, integrated, progressListener);
                    }

                    showToastResource(ViewUtil.savedMessageId);

                } catch (final Exception e) {
                    logError("Unable to save Scene '" + name + "'!", e);
                } finally {
                    progressTimer.finish();
                    unlockTransfer();
                }
            }
        };

        BackgroundTasks.execute(3, doSaveScene);
    }

    /**
     * Builds the preset slot picker. confirmDialog doubles as the guard against opening two at
     * once.
     */
    public void showPresetDialog() {
        if (confirmDialog == null && DialogActions.canShow(activity)) {
            final View dialogView = LayoutInflater.from(activity).inflate(LayoutIds.slotPickerDialog, null);
            ViewUtil.prepareView(dialogView.findViewById(ResourceIds.contentRoot));
            Sequencer sequencer = settings.getSelectedTrack();
            if (sequencer != null) {
                {
                    // Title
                    final Resources resources = getResources();
                    final TextView catalogNameLabel = (TextView) dialogView.findViewById(ResourceIds.titleText);
                    catalogNameLabel.setText(resources.getString(StringIds.selectPresetSlotTitle));
                    catalogNameLabel.setVisibility(View.VISIBLE);
                }

                confirmDialog = new DialogBuilder(activity)
                        .setView(dialogView)
                        .create();

                DialogInterface.OnDismissListener PresetDialog = new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Frees the guard and resets the bank to -1 when the dialog goes away for
                        // any reason.
                        confirmDialog = null;
                        lastPatternIndex = -1;
                    }
                };
                confirmDialog.setOnDismissListener(PresetDialog);

                final DialogInterface.OnCancelListener patternSelect = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a cancel drops the pending preset choice.
                        settings.clearPendingPattern();
                    }
                };
                confirmDialog.setOnCancelListener(patternSelect);

                final CustomToggleButton[] trackButtons = {(CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton1), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton2), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton3), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton4), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton5), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton6), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton7), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton8), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton9), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton10), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton11), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton12), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton13), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton14), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton15), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton16)};
                final CustomToggleButton[] bankingButtons = {(CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton1), (CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton2), (CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton3), (CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton4)};

                final int activePatternIndex = settings.getCommonActiveIndex();

                // If a pattern was selected show appropriate range (0-15, 16-31, 32-47, 48-63) if not show the first
                // range (0-15)
                if (activePatternIndex >= 0) {
                    lastPatternIndex = activePatternIndex / 16;
                } else {
                    lastPatternIndex = 0;
                }

                for (int i = 0; i < 4; i++) {
                    final CustomToggleButton bankingButton = bankingButtons[i];
                    bankingButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", true), null));
                    bankingButton.setText(ViewUtil.bankLabel(i));
                    final int bankIndex = i;
                    final CustomToggleButton[] tabButtons = bankingButtons;
                    final View.OnClickListener tabListener = new View.OnClickListener() {

                        @Override
                        public void onClick(final View view) {
                            for (CustomToggleButton tab : tabButtons)
                                tab.setChecked(false);

                            // Banks are enabled by the same rule as the sample picker: the bank's
                            // full 16-slot range must fit under Limits.maxSteps.
                            final boolean active = ((bankIndex + 1) * 16) <= Limits.maxSteps;
                            for (CustomToggleButton slot : trackButtons) {
                                slot.setChecked(false);
                                slot.setEnabled(active);
                            }

                            if (!active) {
                                settings.showMaxTracksToast(view.getContext());
                            }

                            lastPatternIndex = bankIndex;

                            final CustomToggleButton tab = (CustomToggleButton) view;
                            tab.setChecked(true);

                            {
                                // The index is re-read on each tab click. A negative value means
                                // no pattern is selected, and nothing is checked.
                                int currentPattern = settings.getCommonActiveIndex();

                                if (currentPattern >= 0) {
                                    currentPattern -= lastPatternIndex * 16;
                                    if (currentPattern >= 0 && currentPattern < 16) {
                                        // Pattern in that range: check the toggle button
                                        trackButtons[currentPattern].setChecked(true);

                                    }
                                }
                            }

                        }

                    };
                    bankingButton.setOnClickListener(tabListener);
                    if (i == lastPatternIndex) {
                        bankingButton.setChecked(true);
                    }
                }

                for (int i = 0; i < 16; i++) {

                    CustomToggleButton trackButton = trackButtons[i];
                    trackButton.setLongClickable(true);
                    trackButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", "rbutton_disabled_lc.9.png", true), null));
                    trackButton.setText(ViewUtil.slotLabel(i));

                    final int slotIndex = i;
                    final CustomToggleButton[] slots = trackButtons;
                    final CustomToggleButton thisButton = trackButton;
                    final View.OnClickListener trackListener = new View.OnClickListener() {

                        @Override
                        public void onClick(final View view) {
                            for (CustomToggleButton b : slots)
                                b.setChecked(b == thisButton);

                            // lastPatternIndex is read when the click happens, so the bank passed
                            // on is the tab chosen last.
                            onGridClick(slotIndex, lastPatternIndex, true, view);

                        }
                    };
                    trackButton.setOnClickListener(trackListener);
                    trackButton.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(final View view) {
                            // With multi-select on, a long press acts as a click and is consumed.
                            // Otherwise handleSlotClick decides.
                            if (AppFlags2.quickSwitch) {
                                for (int i = 0; i < slots.length; i++) {
                                    CustomToggleButton b = slots[i];
                                    if (b != thisButton)
                                        b.setChecked(false);
                                    else
                                        b.setChecked(true);
                                }
                                onGridClick(slotIndex, lastPatternIndex, true, view);
                                return true;
                            }
                            return handleSlotClick(slotIndex, lastPatternIndex, true, view);
                        }

                    });
                    // A negative activePatternIndex never matches, because lastPatternIndex * 16 +
                    // slotIndex is at least 0. With no current pattern, no slot starts checked.
                    if ((lastPatternIndex * 16 + slotIndex) == activePatternIndex) {
                        trackButton.setChecked(true);
                    }
                }

                DialogActions.showDialog(confirmDialog, activity);
            }
        }
    }

    public void openSlot(final int slotIndex) {
        onDialogDismissed();
        // Any pending preset or sample selection is cancelled before the new slot is opened, so no
        // stale choice applies to it.
        settings.clearPendingPattern();
        settings.clearPendingPattern();
        selectPresetSlot(slotIndex, AppFlags2.chngSceneAtEnd, false, null);
    }

    public void bindLoadButtons(final View view, final int slotIndex) {
        ViewUtil.prepareView(view.findViewById(ResourceIds.contentRoot));

        {
            final View saveButton = ViewUtil.findButton(view, ResourceIds.saveButton);

            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // The default name is derived from the slot index alone.
                    final String defaultSceneName = NoteNameFormatter.instrumentName(slotIndex);
                    // If listController is unset, the NullPointerException is swallowed and the
                    // click does nothing.
                    try {
                        listController.showCopyDialog(slotIndex, defaultSceneName, 3);
                    } catch (NullPointerException ignore) {
                    }
                }

            });
        }

        {
            final View deleteButton = ViewUtil.findButton(view, ResourceIds.deleteButton);

            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // As with saving, an unset listController makes the click a no-op.
                    try {
                        listController.showConfirmDialog(slotIndex);
                    } catch (NullPointerException ignore) {
                    }
                }

            });
        }
    }

    // What the file, export and scene jobs tell the user. They report from their worker threads,
    // so the dialogs and toasts are posted to the UI thread.

    /** A failed job: logged with its cause and told to the user. */
    public void logError(String message, Throwable e) {
        AppLog.error(message, e);
        showMessage(getResources().getString(R.string.errorTitle), message);
    }

    public void showMessage(String title, String message) {
        showMessage(title, message, true);
    }

    @Override
    public void showMessage(final String title, final String message, final boolean cancelable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SoundSetController.super.showMessage(title, message, cancelable);
            }
        });
    }

    public void showToastResource(int id) {
        showStatus(getResources().getString(id));
    }

    public void showStatus(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The about page's version button: the app's name and version. */
    public void onVersionClicked() {
        showMessage(AppFlags.APP_NAME, AppFlags.APP_VERSION);
    }

    /** The about page's info button: the app and the folder its files are kept in. */
    public void onInfoClicked() {
        showMessage(getResources().getString(R.string.infoText),
                AppFlags.APP_NAME + " " + AppFlags.APP_VERSION + "\n" + StoragePaths.getDataDir().getAbsolutePath());
    }

    /** The export gate: instant recordings and live output need the full version. */
    public boolean canStartExport(boolean instantOrLive, boolean liveOutput) {
        if (instantOrLive && !Features.isFullVersion()) {
            showToastResource(StringIds.featureUnavailable);
            return false;
        }
        // one export at a time
        return !ViewUtil.exporting;
    }

    /** Switches every track to pattern slot index now: the scene loads and imports go to. */
    public void selectScene(int index) {
        settings.setTrackIndex(index, true);
        settings.refresh();
    }

    public void refreshScenes() {
        settings.refresh();
    }

    /** What follows a job; AFTER_SAVE: the project just saved has no unsaved changes left. */
    public void runAction(int action) {
        if (action == ViewUtil.AFTER_SAVE) {
            settings.clearModified();
        }
    }

    /** Stops the song; mode 0 from the transport, 4 when the sample editor closes. */
    public void runExport(int mode) {
        settings.stopPlayback(true, true, mode != 0);
    }

    public boolean isPlaying() {
        return settings.isRunning() || playbackEngine != null && playbackEngine.isPlaying();
    }

    public void stopPlayback() {
        stopAllPlayback();
    }

    /** The kind of export the export settings dialog prepares (4 files, 5 an instant recording). */
    public int exportMode;

    public void setExportMode(int mode) {
        exportMode = mode;
    }

    public void notifyExportDone() {
        showToastResource(R.string.exportDone);
    }

    /** Files of folderType were written outside the app's folders. */
    public void refreshFolder(int folderType) {
        showToastResource(ViewUtil.savedMessageId);
    }

    /** An instant recording ends: its watcher stops. */
    public void endInstantRecording() {
        releasePendingTask();
    }

    /** The path the help pages of this app are found under, after helpUrlPrefix. */
    public String getUrlSuffix() {
        return getResources().getString(Strings.appId);
    }

    /** The view the screens show once the tracks of an export are chosen. */
    public static final int EXPORT_VIEW = 0;
    /** the view the last export or page switch asked for */
    public int currentView;

    public void switchView(int view) {
        currentView = view;
        settings.refresh();
    }

    /** A cancelled preset browse: the audio track gets back the sound it had before the previews. */
    public void resetChannel(int channel) {
        ((ChannelDevice) settings.audioTracks[channel].activePattern).params.restorePreview();
        settings.refreshTrack(1, channel);
    }

    /** Where a MIDI export sends the instrument tracks: the GM drum map, the kit map, or one MIDI track each. */
    public String[] getExportTargetNames() {
        return new String[]{NoteNameFormatter.drumTrackName(Limits.instrumentCount),
                NoteNameFormatter.kitTrackName(Limits.instrumentCount), getResources().getString(R.string.exportTargetPerTrack)};
    }

    /** Shows the notes the instrument tracks get under that target. */
    public void openExportTarget(int target) {
        StringBuilder notes = new StringBuilder();
        for (int i = 0; i < Limits.instrumentCount; i++) {
            notes.append(NoteNameFormatter.instrumentName(i)).append(": ");
            notes.append(target == 0 ? String.valueOf(MidiMapping.drumMap.lookup(i))
                    : target == 1 ? String.valueOf(MidiMapping.kitMap.lookup(i)) : NoteNameFormatter.instrumentName(i)).append('\n');
        }
        showMessage(getExportTargetNames()[target], notes.toString());
    }

    /** The storage permission prompt, open while it waits for the answer */
    public ConfirmDialog exitPrompt;
}
