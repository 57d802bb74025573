package unnamed;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvilix.android.common.view.CustomTabHost;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public abstract class SoundSetController extends BaseScreen {
    public static boolean editLocked;
    public static boolean transferLocked;
    public static LoadParams currentEditor;
    public static Toast toast;
    /**
     * Holds the tag of the last tab chosen in the tabbed dialog when it was opened without a key.
     */
    public static String lastSampleName = null;
    public static Dialog dialog = null;
    public static boolean pending = false;
    public static String lastRenamedName = null;
    public String selectedName;
    public boolean exporting = false;
    public Dialog activeDialog = null;
    public Dialog secondaryDialog = null;
    public Dialog optionsDialog = null;
    public boolean changed = false;

    /**
     * Holds the screen weakly so a pending message does not keep it alive. If the screen has been
     * collected, the message is dropped.
     */
    public static class MessageHandler extends BaseHandler {
        public final WeakReference<SoundSetController> activityRef;

        public MessageHandler(SoundSetController activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SoundSetController activity = activityRef.get();
            if (activity != null) {
                Object messageObject = msg.obj;
                if (messageObject instanceof ExportParams) {
                    ExportParams export = (ExportParams) messageObject;
                    SampleExport.SampleData fileInfo = export.fileInfo;
                    activity.selectBouncedSample(fileInfo.name, fileInfo.path, export.bank, export.ids, export.extraIds, export.channel, export.flags);
                }
            }
        }
    }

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
     * Delivers a loaded TrackSet to showSoundSetDialog, with the window index in arg1. It holds
     * the screen weakly, like MessageHandler.
     */
    public static class ResultHandler extends BaseHandler {
        public final WeakReference<SoundSetController> activityRef;

        public ResultHandler(SoundSetController activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SoundSetController activity = activityRef.get();
            if (activity != null) {
                Object messageObject = msg.obj;
                if (messageObject instanceof TrackSet) {
                    activity.showSoundSetDialog((TrackSet) messageObject, msg.arg1);
                }
            }
        }
    }

    /**
     * Carries a finished bounce from the export thread to MessageHandler.
     */
    public static class ExportParams {
        public SampleExport.SampleData fileInfo;
        public int bank;
        public int[] ids;
        public int[] extraIds;
        public int channel;
        public int flags;
    }

    public void loadScene(String name, int sceneIndex) {
        resources();
        // The progress bar gets two steps per track.
        int steps = settings.getTrackCount() + settings.getTrackCount();
        progress.start(steps);
        // An out-of-range index only refreshes the scene list. The load below then targets
        // whichever scene is currently selected.
        if (sceneIndex >= 0 && sceneIndex < Constants.sceneCount) {
            settings.stopPlayback(false, true);
            selectScene(sceneIndex);
        } else {
            refreshScenes();
        }
        System.gc();
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                // If another transfer holds the lock, the task returns without loading.
                if (!tryLockTransfer()) {
                    return;
                }
                try {
                    EditCallback callback = new EditCallback() {
                        @Override
                        public void onStep() {
                            progress.step(1);
                        }

                        @Override
                        public void onReport(int amount) {
                            progress.report(amount);
                        }
                    };
                    settings.recomputeTiming();
                    settings.stopPlayback(false, true);
                    int selectedScene = settings.getSelectedScene();
                    // -1 means no single scene is selected, so there is no target. The exception
                    // goes to the catch below and is reported as a failed load.
                    if (selectedScene == -1) {
                        throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to load the Scene into!");
                    }
                    resolveDataFile(name, callback).applyAt(settings, selectedScene, callback);
                    settings.applyChanges();
                    settings.markDirty();
                    System.gc();
                } catch (RuntimeException e) {
                    showError("Unable to load Scene '" + name + "'!", e);
                } finally {
                    // The lock is always released once it has been acquired, whether the load
                    // succeeds or fails.
                    progress.finish();
                    unlockTransfer();
                }
            }
        });
    }

    public abstract void handlePageAction(int page);

    public void performFileActionChecked(boolean primary, boolean skipCheck) {
        // When permission is missing, the action runs only from the permission callback. The
        // return stops it from also running now.
        if (!skipCheck && PermissionHelper.isMissing(activity, 1)) {
            PermissionHelper.request(activity, 5, 1, new ContinuationCallback() {
                @Override
                public void proceed() {
                    performFileAction(5, primary, skipCheck);
                }
            });
            return;
        }
        performFileAction(5, primary, skipCheck);
    }

    public void startExport(SampleExport.SampleData target, boolean perTrack, int[] trackIds, int[] audioIds, int channel, boolean extraPass, int mode, int passes) {
        settings.prepareExport();
        boolean singleMode = mode == 1;
        boolean mixMode = mode == 2;
        // A single-track bounce needs a non-empty id array. Instrument ids take precedence over
        // audio ids, and only the first id is used.
        boolean singleInstrument = singleMode && trackIds.length > 0;
        boolean singleAudio = singleMode && audioIds.length > 0;
        boolean bounce = singleMode || mixMode;
        // without a bounce, per-track exports count progress in tracks instead of steps
        boolean countTracks = perTrack && !bounce;
        Track track;
        int stepsPerPass;
        if (singleInstrument) {
            track = settings.instrumentTracks[trackIds[0]];
            stepsPerPass = track.timing.steps;
        } else if (singleAudio) {
            track = settings.audioTracks[audioIds[0]];
            stepsPerPass = track.timing.steps;
        } else if (countTracks) {
            stepsPerPass = trackIds.length + audioIds.length;
            track = null;
        } else {
            // Every other case measures progress on one track combined from all the selected ids.
            track = settings.getCombinedTrack(trackIds, audioIds);
            stepsPerPass = track.timing.steps;
        }
        // Step-counted exports run over `passes` passes, plus one more if extraPass is set. For
        // example, 64 steps with 2 passes and an extra pass give 192. Track-counted exports total
        // one unit per track, e.g. 3 instrument and 2 audio tracks give 5.
        int total = !countTracks ? stepsPerPass * (extraPass ? passes + 1 : passes) : stepsPerPass;
        progress.start(total);
        Handler handler = new MessageHandler(this);
        BackgroundTasks.executeAtPriority(7, new Runnable() {
            @Override
            public void run() {
                if (!tryLockEdit()) {
                    return;
                }
                try {
                    // exportRunning stays true only while settings.export runs on this thread.
                    AppScreen.exportRunning = true;
                    settings.export(target, perTrack, bounce, trackIds, audioIds, extraPass, passes);
                    AppScreen.exportRunning = false;
                    AppScreen screen = SoundSetController.this;
                    if (bounce) {
                        screen.refreshPage(3);
                    } else {
                        screen.refreshAll();
                    }
                } catch (Exception e) {
                    // The type passed to describe is 9 for a bounce and 8 otherwise.
                    int type = bounce ? 9 : 8;
                    showError("Unable to export " + ExportNames.describe(target.name, type, perTrack, bounce, trackIds, audioIds) + "'!", e);
                } finally {
                    // The exporting flag, the progress bar and the bounce hand-off are all cleared
                    // or sent from this delayed action. unlockEdit runs right after the action is
                    // created, without waiting for it.
                    new DelayedTask(600, new DelayedAction() {
                        @Override
                        public void perform() {
                            SoundSetController activity = SoundSetController.this;
                            activity.exporting = false;
                            activity.progress.finish();
                            if (bounce) {
                                Message message = new Message();
                                ExportParams export = new ExportParams();
                                export.fileInfo = target;
                                // The bounced file goes to selectBouncedSample through
                                // MessageHandler, with bank 9 and the export mode as flags.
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
        BackgroundTasks.executeAtPriority(3, new Runnable() {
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
                    int position = countTracks ? settings.getTotalExportProgress() : settings.getTrackExportProgress(track);
                    progress.setPosition(position);
                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });
    }

    public void loadSample(SampleRef sample, boolean autoStart, boolean replace) {
        // An already active progress bar is reused, so this load reports into it instead of
        // restarting it.
        if (!progress.isActive()) {
            progress.start(100);
        }
        EditCallback callback = new EditCallback() {
            @Override
            public void onStep() {
                progress.step(1);
            }

            @Override
            public void onReport(int amount) {
                progress.report(amount);
            }
        };
        BackgroundTasks.executeAtPriority(3, new Runnable() {
            @Override
            public void run() {
                try {
                    LoadedSample loaded = SampleLoader.load(sample, callback);
                    applyLoadedSample(loaded, sample, replace);
                    // The editor is read after the load, so the result goes to whichever editor is
                    // current at that moment.
                    LoadParams editor = currentEditor;
                    if (editor != null) {
                        editor.refresh();
                        if (autoStart) {
                            editor.start();
                        }
                    }
                } catch (Exception e) {
                    showError("Unable to load Sample '" + sample.name + "'!", e);
                } finally {
                    // Slots and info are refreshed even when the load fails.
                    updateSampleSlots();
                    updateSampleInfo();
                    progress.finish();
                }
            }
        });
    }

    public abstract void selectTrackSendToBpm();

    public void openTabbedDialog() {
        showTabbedDialog(null);
    }

    public void applyLoadedSample(LoadedSample loaded, SampleRef sample, boolean replace) {
        LoadParams editor = currentEditor;
        if (editor != null) {
            editor.setSample(loaded, sample, replace);
            // The hint is shown only while the preference is unset or true. The same key is passed
            // to the confirm dialog.
            if (editor.isBasicMode() && Prefs.of(activity).getBoolean("showSeBasicInfoConfirm", true)) {
                // applyLoadedSample runs on a background thread, so the dialog is posted to the
                // editor view.
                editor.view.post(new Runnable() {
                    @Override
                    public void run() {
                        Resources resources = getResourcesS(SoundSetController.this);
                        InfoDialogs.showConfirmable(activity, resources.getString(ResourceIds4.sampleEditorBasicInfoTitle), resources.getString(ResourceIds4.sampleEditorBasicInfoMessage), "showSeBasicInfoConfirm");
                    }
                });
            }
        }
    }

    public void loadSampleFromPath(String path, boolean autoStart, boolean replace) {
        loadSample(SampleRefs.fromPath(path), autoStart, replace);
    }

    public abstract void selectTrackSendToDiv();

    public void showTabbedDialog(String key) {
        // Only one tabbed dialog can be open at a time. The dismiss listener below clears the
        // field again.
        if (optionsDialog != null) {
            return;
        }
        Resources resources = resources();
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
        Dialog dialog = new DialogBuilder(activity).setOnShowListener(new DialogInterface.OnShowListener() {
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
        optionsDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dismissed) {
                optionsDialog = null;
            }
        });
        dialog.show();
    }

    @Override
    public void bindLayout(ViewGroup group) {
        super.bindLayout(group);
    }

    public String[] getOptionLabels() {
        String[] labels = new String[3];
        Resources resources = resources();
        labels[0] = resources.getString(ResourceIds4.optionLabelFirst);
        labels[1] = resources.getString(ResourceIds4.optionLabelSecond);
        labels[2] = resources.getString(ResourceIds4.optionLabelThird);
        return labels;
    }

    public void reloadSample(SampleRef sample, int page) {
        if (page == 5 && !SampleFormats.isCached(sample.file)) {
            progress.start(100);
        }
        progress.start(100);
        EditCallback callback = new EditCallback() {
            @Override
            public void onStep() {
                progress.step(1);
            }

            @Override
            public void onReport(int amount) {
                progress.report(amount);
            }
        };
        BackgroundTasks.executeAtPriority(3, new Runnable() {
            @Override
            public void run() {
                try {
                    LoadedSample loaded = SampleLoader.load(sample, callback);
                    applyLoadedSample(loaded, sample, true);
                } catch (Exception e) {
                    showError("Unable to load Sample '" + sample.name + "'!", e);
                } finally {
                    progress.finish();
                }
            }
        });
    }

    public void openSubPage(int page) {
        showPage(page, 13, false);
    }

    public void showRatioDialog(int type) {
        Resources resources = resources();
        View view = LayoutInflater.from(activity).inflate(LayoutIds.ratioDialog, null);
        AppScreen.styleDialog(view.findViewById(ResourceIds2.dialogRoot));
        Prefs.of(activity);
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
        bar.setOnSeekBarChangeListener(new SeekBarAdapter() {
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
        }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.dismiss).show().show();
    }

    @Override
    public boolean isDialogOpen() {
        return activeDialog != null;
    }

    public void loadSoundSet(String name, int window) {
        progress.startIndeterminate();
        System.gc();
        Handler handler = new ResultHandler(this);
        BackgroundTasks.executeAtPriority(3, new Runnable() {
            @Override
            public void run() {
                // If another transfer holds the lock, the task returns without loading.
                if (!tryLockTransfer()) {
                    return;
                }
                try {
                    EditCallback callback = new EditCallback() {
                        @Override
                        public void onStep() {
                            progress.step(1);
                        }

                        @Override
                        public void onReport(int amount) {
                            progress.report(amount);
                        }
                    };
                    TrackSet soundSet = resolveSampleData(name, callback);
                    Message msg = new Message();
                    msg.obj = soundSet;
                    // The window index travels as arg1 and is passed on to showSoundSetDialog.
                    msg.arg1 = window;
                    handler.sendMessage(msg);
                } catch (RuntimeException e) {
                    showError("Unable to load Sound Set '" + name + "'!", e);
                } finally {
                    progress.finish();
                    unlockTransfer();
                }
            }
        });
    }

    public void exportProject(boolean skipNormalization) {
        Resources resources = resources();
        if (!skipNormalization) {
            // When the tracks need a warning, export waits for the user. Confirming calls this
            // method again with true, which skips this check.
            AbstractSequencer current = settings;
            if (SamplePathUtils.requiresWarning(current.instrumentTracks, current.audioTracks)) {
                String title = resources.getString(ResourceIds4.warningTitle);
                String message = resources.getString(ResourceIds4.warningMessage, "Project");
                String positiveButton = resources.getString(ResourceIds4.ok);
                String negativeButton = resources.getString(ResourceIds4.cancel);
                new DialogBuilder(activity).setTitle(title).setMessage(message).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        exportProject(true);
                    }
                }).setNegativeButton(negativeButton, DialogListeners.dismiss).show();
                return;
            }
        }
        new FileBrowserDialog(activity, 2).configure(19, skipNormalization, settings.songNameOverride).setFilter(FileExtensions.project).setCallback(new FileBrowserDialog.FileCallback() {
            @Override
            public void onFileChosen(String name) {
                saveProject(name, skipNormalization);
            }
        }).open();
    }

    public abstract void onValueChanged(int index, int value, boolean flag);
}
