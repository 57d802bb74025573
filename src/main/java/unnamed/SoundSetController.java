package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;
import com.jalvilix.gstompercommon.GprdBaseActivity;

public abstract class SoundSetController extends BaseScreen {
    public static boolean transferLocked;
    /**
     * Both lock flags are changed only under the class monitor, but the isEditLocked and
     * isTransferActive getters read them without it.
     */
    public static boolean editLocked;
    public static SharedState sharedState;
    public static LoadRequest loadRequest;
    public static SaveRequest saveRequest;
    public static Toast toast;
    public static PendingResultStore pendingResults = new PendingResultStore();
    public static Dialog pendingDialog = null;
    public static String pendingName = null;
    /**
     * Counts calls to shouldRetryPoll between two true results.
     */
    public static int loadingCount = 0;
    public static TaskHandle pendingTask = null;
    public static Dialog confirmDialog = null;
    public static String currentFileName = null;
    public static String currentSamplePath = null;
    public static boolean cleanupPending = false;
    public static Dialog exportDialog = null;
    public static boolean shareEnabled = false;
    public static String exportName = null;
    public static Dialog errorDialog = null;
    public static String errorMessage = null;
    public static Dialog infoDialog = null;
    public static int lastSampleIndex = -1;
    public static Dialog presetDialog = null;
    public static String lastSampleName = null;
    public static Dialog patternDialog = null;
    public static int lastPatternIndex = -1;
    public int currentIndex;
    public String currentName;
    public String currentPresetName;
    public String currentSampleName;
    public int selectedIndex;
    public Dialog dialogPending = null;
    public boolean busy = false;
    public Dialog confirmDialogLocal = null;
    public Dialog infoDialogLocal = null;

    // Checks whether the captured sample can be stored and reports the reason if it cannot
    public EffectBank sampleLoadCallback = new EffectBank() {
        @Override
        public void execute() {
            // Checks run in a fixed order and only the first failing one reports: no sample data
            // gives 99, a locked state releases the pending task, too little memory gives 3, and
            // an out-of-range count gives 2.
            final PresetFile.SampleData sampleData = settings.getSampleData();
            if (sampleData == null) {
                // Results are posted to the handler so that the dialogs open on the handler's
                // thread, not on the thread running this callback.
                handler.post(new Runnable() {
                    public void run() {
                        saveCapturedSample(99);
                    }
                });
                return;
            }
            if (!Limits.isUnlocked()) {
                handler.post(new Runnable() {
                    public void run() {
                        releasePendingTask();
                    }
                });
                return;
            }
            // The quotient is how many samples of this size fit into the available memory, for
            // example 1000 available over a size of 250 gives 4.
            if (PresetFile.isOverLimit(ProgressModel.current.memory.getAvailable() / sampleData.getSize())) {
                handler.post(new Runnable() {
                    public void run() {
                        saveCapturedSample(3);
                    }
                });
                return;
            }
            try {
                // The second argument is the sample count minus the zones already in use.
                if (PresetFile.isOutOfRange(sampleData.count, sampleData.count - ZoneCalc.getUsed(activity))) {
                    handler.post(new Runnable() {
                        public void run() {
                            saveCapturedSample(2);
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    };
    public Dialog progressDialog = null;
    public Dialog statusDialog = null;
    public Dialog detailDialog = null;
    public Thread workerThread = null;
    public boolean abortRequested = false;
    public boolean isSaving = false;

    public final DialogHelperBase.OnDoneListener firstCallback = new DialogHelperBase.OnDoneListener() {
        @Override
        public void onDone() {
            onRefreshRequested();
        }
    };
    public final DialogHelperBase.OnDoneListener onCancelListener = new DialogHelperBase.OnDoneListener() {
        @Override
        public void onDone() {
            onCancelRequested();
        }
    };
    public AlertDialog alertDialog = null;
    public SceneStore listController;
    public PatternCopyDialogs mixerControl;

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

        // 初始化SceneStore和PatternCopyDialogs
        listController = new SceneStore(genActivity, genProgressTimer, callback);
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
                return ViewUtil.trackName(index) + ": " + base;
            case 2:
                return ViewUtil.sequenceName(index) + ": " + base;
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
    public static CheckBox setupCheckBox(View view, int id, boolean enabled) {
        CheckBox box = (CheckBox) view.findViewById(id);
        if (enabled) {
            box.setChecked(true);
            return box;
        }
        box.setChecked(false);
        box.setEnabled(false);
        box.setVisibility(8);
        return box;
    }

    public void bindMainButtons(View v) {
        ViewUtil.styleHeader(v.findViewById(Ids.panelHeader));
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
                if (settings.hasUnsavedChanges())
                    confirm += "\n" + res.getString(Strings.unsavedWarning);
                new DialogBuilder(activity)
                        .setTitle(confirm)
                        .setIcon(Icons.alert)
                        .setMessage(res.getString(Strings.clearMessage))
                        .setPositiveButton(res.getString(Strings.confirmLabel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onDialogDismissed();
                                settings.clearAll();
                                settings.resetState();
                                settings.refresh();
                                settings.refreshAll2();
                            }
                        })
                        .setNegativeButton(res.getString(Strings.cancelLabel), DialogListeners.dismiss)
                        .show();
            }
        });

        ViewUtil.findView(v, Ids.openItemButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showItemPicker(new ItemPickListener() {
                    @Override
                    public void onPick(int i) {
                        String category = ViewUtil.patternName(i);
                        // A NullPointerException from open is ignored, so the pick then has no
                        // effect.
                        try {
                            listController.open(i, category, 3);
                        } catch (NullPointerException e) {
                        }
                    }
                });
            }
        });
        ViewUtil.findView(v, Ids.removeItemButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showItemPicker(new ItemPickListener() {
                    @Override
                    public void onPick(int i) {
                        try {
                            listController.remove(i);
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
                    .setType(typeId)
                    .setFlag(typeId == 2 ? PatternOptions.defaultFlag : false)
                    .setPrefix(patternIndex != -1 ?
                            ViewUtil.patternName(patternIndex) + ": " : null)
                    .setOnConfirm(new FileBrowserDialog.OnFileSelected() {
                        @Override
                        public void onSelected(String path) {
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
        // The track's instrument must be ChipData, or this cast throws.
        final DeviceParams param = ((ChipData) settings.drumSeqs[drumSeqIndex].instrument).params;
        final boolean isEnabled = param.enabled;

        // An enabled track is switched off while files are previewed. Only a cancel switches it
        // back on, and a confirm leaves it off.
        if (isEnabled) {
            param.enabled = false;
            settings.selectTrack(drumSeqIndex);
        }
        if (browsable) {
            Bundle extras = new Bundle();
            extras.putInt("drumSeqIndex", drumSeqIndex);
            // Request code 122 marks a sample result, and the track index travels in the extras.
            openDocumentPicker(122, typeId, extras);
        } else {
            FileBrowserDialog dialog = new FileBrowserDialog(activity, 1);
            dialog.setType(typeId);
            dialog.setPrefix(ViewUtil.trackName(drumSeqIndex) + ": ");
            dialog.setFlag(typeId == 5);
            dialog.setOnPreview(new FileBrowserDialog.OnFileSelected() {
                @Override
                public void onSelected(final String path) {
                    final SampleInfo info;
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
                        progressTimer.show(100);
                    }
                    final DefaultListener listener = new DefaultListener() {
                        @Override
                        public void onFinished() {
                            progressTimer.advance(1);
                        }

                        @Override
                        public void onProgress(int i) {
                            progressTimer.setProgress(i);
                        }
                    };
                    // The load runs on background queue 3, and the progress timer is dismissed
                    // even when the load fails or progress was never shown.
                    BackgroundTasks.submit(3, new Runnable() {
                        public void run() {
                            try {
                                param.loadSample(info, isWave ? listener : null);
                                if (FileBrowserDialog.autoPlay) {
                                    // With autoPlay on, each preview is played at velocity 127
                                    // once it has loaded.
                                    settings.sendInstrumentEvent(drumSeqIndex, (byte) 127, false);
                                }
                            } catch (Exception e) {
                                logError("Unable to load Sample '" + path + "'!", e);
                            } finally {
                                progressTimer.dismiss();
                            }
                        }
                    });
                }
            });
            dialog.setOnConfirm(new FileBrowserDialog.OnFileSelected() {
                @Override
                public void onSelected(String path) {
                    onDialogDismissed();
                    // The previewed sample is committed, and the path is stored in a static field
                    // shared by every instance.
                    param.commit();
                    settings.selectTrack(drumSeqIndex);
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
                            settings.selectTrack(drumSeqIndex);
                        }
                    } catch (RuntimeException e) {
                        logError("Unable to restore the original Sample!", e);
                    }
                }
            });
            dialog.setPlayControls(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.sendInstrumentEvent(drumSeqIndex, (byte) 127, false);
                }
            }, new FileBrowserDialog.OnPlayToggle() {
                @Override
                public void onToggle(boolean isStart) {
                    settings.setPlaying(isStart);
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
        ViewUtil.styleHeader(v.findViewById(Ids.panelHeader));
        Resources res = getResources();

        ViewUtil.findView(v, Ids.refreshButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refreshViews();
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
                onSampleLoaded();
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
}
