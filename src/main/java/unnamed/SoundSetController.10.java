package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvilix.gstompercommon.BaseActivity;

import java.lang.ref.WeakReference;

/**
 * Base for screens that load and save samples, presets, scenes and sound sets. The static fields
 * are shared by every instance, so a dialog or pending picker result stored here outlives the
 * screen that set it.
 */
public abstract class SoundSetController extends BaseScreen {
    public static Toast toast;
    public static PendingResultStore fileLauncher = new PendingResultStore();
    public static Dialog openDialog = null;
    public static int loadingCount = 0;
    public static Dialog pendingDialog = null;
    public static Dialog overlayDialog = null;
    public String selectedName;
    public int selectedIndex;
    public Dialog progressDialog = null;
    public boolean isSaving = false;
    /**
     * Forwards change notifications to handleChange. It is kept as a field so the same instance
     * can be registered and later removed.
     */
    public final ChangeNotifier.Listener changeListener = new ChangeNotifier.Listener() {
        @Override
        public void onChange() {
            handleChange();
        }
    };
    public AlertDialog alertDialog = null;

    /**
     * Holds the controller through a weak reference, so queued messages do not keep a closed
     * screen alive. Once the screen is collected, its messages are dropped.
     */
    public static class MessageHandler extends BaseHandler {
        public final WeakReference activityRef;

        public MessageHandler(SoundSetController activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SoundSetController sroot = (SoundSetController)activityRef.get();

            if (sroot != null) {
                // Only ExportParams payloads are acted on. Any other msg.obj is ignored.
                if (msg.obj instanceof ExportParams) {
                    ExportParams params = (ExportParams) msg.obj;
                    PresetFile.SampleData data = params.fileInfo;
                    sroot.selectBouncedSample(data.name, data.path, params.bank, params.ids, params.extraIds, params.channel, params.flags);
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
                    BaseActivity.takeUriPermission(uri, activity.resolveName(uri), true);
                    onDialogDismissed();
                }
            }
            case 103 -> {
                Bundle old = (Bundle) fileLauncher.get(requestCode);
                // With no stored Bundle the result is ignored entirely.
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int ft2 = old.getInt("folderType");
                        Uri uri = data.getData();
                        // The import is run only when handleUri accepts the URI for this folder
                        // type. Note that 103 and 121 leave their dialogs open, while the other
                        // codes each close a specific dialog.
                        if (handleUri(uri, ft2)) {
                            String folder = activity.resolvePath(uri);
                            activity.importUriWithValue(folder, uri, ft2, old.getInt("patternIndex"), this);
                        }
                    }
                }
            }
            case 104 -> {
                Bundle old = (Bundle) fileLauncher.get(requestCode);
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int ft2 = old.getInt("folderType");
                        int slotNumber = old.getInt("synthSeqIndex");
                        Uri uri = data.getData();
                        if (handleUri(uri, ft2)) {
                            String folder = activity.resolvePath(uri);
                            activity.importUriWithOffset(folder, uri, ft2, slotNumber, this);
                            onDialogDismissed();
                        }
                    }
                }
            }
            case 121 -> {
                Bundle old = (Bundle) fileLauncher.get(requestCode);
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int targetFolderType = old.getInt("folderType");
                        Uri uri = data.getData();
                        if (handleUri(uri, targetFolderType)) {
                            String folder = activity.resolvePath(uri);
                            activity.saveUriToFolder(folder, uri, targetFolderType, this);
                        }
                    }
                }
            }
            case 122 -> {
                Bundle old = (Bundle) fileLauncher.get(requestCode);
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int ft2 = old.getInt("folderType");
                        int slotNumber = old.getInt("drumSeqIndex");
                        Uri uri = data.getData();
                        if (handleUri(uri, ft2)) {
                            String folder = activity.resolvePath(uri);
                            activity.importUriIntoEngine(folder, uri, ft2, slotNumber, this);
                            onDialogDismissed();
                        }
                    }
                }
            }
            case 123 -> {
                Bundle old = (Bundle) fileLauncher.get(requestCode);
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int ft2 = old.getInt("folderType");
                        int slotNumber = old.getInt("synthSeqIndex");
                        int drumIndex = old.getInt("oscId");
                        Uri uri = data.getData();
                        if (handleUri(uri, ft2)) {
                            String folder = activity.resolvePath(uri);
                            activity.importUriWithRange(folder, uri, ft2, slotNumber, drumIndex, this);
                            // Code 123 closes the load dialog rather than calling
                            // onDialogDismissed like 104 and 122.
                            dismissLoadDialog();
                        }
                    }
                }
            }
            case 124 -> {
                Bundle old = (Bundle) fileLauncher.get(requestCode);
                if (old != null) {
                    fileLauncher.remove(requestCode);
                    if (resultCode == BaseActivity.RESULT_OK && data != null) {
                        int ft2 = old.getInt("folderType");
                        Uri uri = data.getData();
                        if (handleUri(uri, ft2)) {
                            String folder = activity.resolvePath(uri);
                            activity.importUriWithTrack(folder, uri, ft2, this);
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
        ChannelParams be = ((ChannelDevice) settings.channels[sampleType].device).params;
        // The edit column is read on the calling thread, so the task uses the column in effect
        // when the load was requested, not when it runs.
        final int column = settings.editColumn;
        // Progress callbacks are wired only for openState 5 with a sample that is not embedded. In
        // every other case the loader gets a null callback.
        final boolean withListener = openState == 5 && !SampleCheck.isEmbedded(info.data);
        if (withListener) {
            progress.startLoading(100);
        }
        final EditCallback centre = new EditCallback() {
            public void onStart() {
                progress.setBusy(1);
            }

            public void onProgress(int p) {
                progress.setValue(p);
            }
        };
        BackgroundTasks.submit(3, new Runnable() {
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

                    settings.refreshBoardState();
                    settings.sendCurrentStepMidi();
                    settings.refreshTask2();
                } catch (Exception e) {
                    showError("Unable to load Sample '" + info.name + "'!", e);
                } finally {
                    // This runs even when startLoading was never called, because withListener was
                    // false.
                    progress.dismiss();
                }
            }
        });
    }

    public void promptSceneName(final int param, final boolean removeZones) {
        Resources r = getResources();
        // The confirmation path calls this method again with removeZones true. That second call
        // always takes this branch, so the user is asked at most once.
        if (removeZones || !TrackPaths.hasEmbeddedPathAtIndex(settings.instrumentTracks, settings.channels)) {
            new FileBrowserDialog(activity, 2)
                    .setFolderTypeWithFlag(20, removeZones)
                    .setShowUpEntry(PresetStrings.upEntry)
                    .setInitialName(param != -1 ? ViewUtil.getName(param) + ": " : null)
                    .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                        public void onFileChosen(String absolutePath) {
                            saveSceneName(absolutePath, param, removeZones);
                        }
                    })
                    .show2();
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
                    .setNegativeButton(r.getString(ResourceIds4.buttonCancel), DialogListeners.cancelListener)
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

        final PreferenceStore.PreferencesAccess prefs = PreferenceStore.open(activity);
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
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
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
        seekBar2.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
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
        seekBar3.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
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
        seekBar4.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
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
        seekBar5.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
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
        this.progress.begin();
        // A full collection is requested before the load is queued to free memory for the preset
        // data.
        System.gc();
        BackgroundTasks.submit(3, new Runnable() {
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
                        public void onStart() {
                            progress.setBusy(1);
                        }

                        public void onProgress(int p) {
                            progress.setValue(p);
                        }
                    };
                    LoadedPreset lp = loadPresetFile(filePath, false, isInputEnabled(), centre);
                    ChannelParams be = ((ChannelDevice) settings.channels[pref].device).params;

                    // Without input enabled, every channel is released before copyFrom replaces
                    // the parameters.
                    if (!isInputEnabled()) {
                        for (int j = 0; j < be.channels.length; j++) {
                            be.channels[j].release();
                        }
                    }

                    be.copyFrom(lp.params);

                    if (isInputEnabled()) {
                        // With input enabled, each channel takes its value from the loaded preset
                        // by the same index. This relies on lp.params.channels being at least as
                        // long as be.channels.
                        for (int j = 0; j < be.channels.length; j++) {
                            ((VoiceChannel) be.channels[j]).applyValue(lp.params.channels[j], j);
                        }
                    }

                    if (settings.selectedSlot2 != -1) {
                        settings.resetAndRefresh();
                    }

                    settings.refreshAllMeters();
                    settings.clearSelectors();
                    settings.refreshAllFaders();
                    settings.refreshRecording(true, 1);
                    settings.refreshNoteGrid(1);
                    settings.refreshChainBinding(1);
                    lp.params.dispatch();
                } catch (RuntimeException e) {
                    showError("Unable to load Preset '" + filePath + "'!", e);
                } finally {
                    progress.dismiss();
                    SoundSetController.unlockTransfer();
                }

                // This runs after the finally block, so it also runs after a load error caught
                // above. It runs whenever channelType is false or a save is in progress.
                if (!channelType || isSaving) {
                    resetTrackPatterns(pref);
                    settings.onSlotChanged(pref);
                }
            }
        });
    }

    public void promptRename(final TrackSet sequence, final int existence, final boolean rename) {
        new FileBrowserDialog(activity, 2)
                .configureFolderType(2, rename, sequence.path)
                .setShowUpEntry(PresetStrings.upEntry)
                .setInitialName(existence != -1 ? ViewUtil.getName(existence) + ": " : null)
                .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
                    public void onFileChosen(String absolutePath) {
                        saveSoundSet(sequence, absolutePath, rename);
                    }
                })
                .show2();
    }

    public void showItemPicker(final ItemCallback listener) {
        final Resources r = getResources();
        // One row per slot, each labelled with its slot name.
        final int entryCount = Limits.slotCount;
        String[] countries = new String[entryCount];
        for (int i = 0; i < entryCount; i++)
            countries[i] = ViewUtil.getName(i);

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
                            // With no callback, the default action runs and the dialog flow is
                            // closed. With a callback, the listener decides what happens next.
                            if (listener != null) {
                                listener.onItemChosen(index);
                            } else {
                                DialogActions.handleAction(activity);
                                onDialogDismissed();
                            }
                        }
                    }
                })
                .setNegativeButton(r.getString(ResourceIds4.buttonCancel), DialogListeners.cancelListener)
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
}
