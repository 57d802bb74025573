package unnamed;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.gstompercommon.AbsDocumentProvider;

import java.lang.ref.WeakReference;

/**
 * Shared base for the screen's load and import actions. Loads of patterns, pattern sets and
 * projects run on a background task guarded by the static transfer lock. The static fields are
 * shared by every instance, so their guards hold app-wide.
 */
public abstract class SoundSetController extends BaseScreen {
    public static boolean busy2;
    public static LoadParams audioHandler;
    public static Toast toast;
    public static Dialog confirmDialog3 = null;
    public int selectedIndex;
    public String currentName;
    public boolean busy = false;
    public Dialog confirmDialog2 = null;
    public Dialog progressDialog = null;
    public Dialog dialogU = null;
    public Thread workerThread = null;
    public boolean abortRequested = false;
    public boolean isSaving = false;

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
                ? model.fullLoadSteps() + model.fullLoadSteps() + model.fullLoadSteps()
                : model.partialLoadSteps() + model.partialLoadSteps();
        progress.setMax(steps);
        // Only partial imports with a mode in [0, Limits.slotCount) halt playback and switch to
        // that slot. Full imports and out-of-range modes just dismiss the dialog. The same mode is
        // later passed to showSoundSetDialog.
        if (!all && mode >= 0 && mode < Limits.slotCount) {
            model.halt(false, true);
            selectSlot(mode);
        } else {
            onDialogDismissed();
        }
        System.gc();
        Handler resultHandler = new ResultHandler(this);
        BackgroundTasks.execute(new Runnable() {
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
                        public void onStart() {
                            SoundSetController.this.progress.advance(1);
                        }

                        @Override
                        public void onProgress(int value) {
                            SoundSetController.this.progress.setValue(value);
                        }
                    };
                    if (fileType == 0) {
                        TrackSet song = SoundSetController.this.resolvePresetFile(name, fileType, progressCallback);
                        // A settings-only import does not touch the model here. It strips scene
                        // and channel data and lets the dialog on the UI thread decide what to
                        // apply.
                        if (settingsOnly) {
                            FieldMask mask = new FieldMask();
                            mask.includeSettings = true;
                            mask.includeTempo = true;
                            mask.includeSwing = true;
                            mask.includeLength = true;
                            mask.includeSamples = true;
                            mask.includeVoices = true;
                            mask.includeEffects = true;
                            mask.includeMixer = true;
                            mask.includeScenes = true;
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
                            SoundSetController.this.model.prepareForLoad();
                            SoundSetController.this.model.halt(false, true);
                            if (all) {
                                SoundSetController.this.model.resetAll(progressCallback);
                            }
                            LoadedBundle bundle = new LoadedBundle();
                            bundle.addTrackSet(song);
                            bundle.name = song.name;
                            if (all) {
                                SnapshotState state = PatternFileIo.convertBundle(bundle, true, progressCallback);
                                // A path is derived only for named states. Folder and extension
                                // both use type code 19, so the path is that type's folder plus
                                // name plus that type's extension.
                                if (state.name != null) {
                                    state.path = FileTypes.joinPath(FileTypes.folder(19), state.name + FileTypes.extension(19));
                                }
                                state.apply(SoundSetController.this.model, progressCallback);
                            } else if (onlyScene) {
                                int sceneIndex = SoundSetController.this.model.getSelectedScene();
                                // -1 means no single scene is selected. The exception is caught
                                // below and shown as a load error. Progress is still closed and
                                // the lock released.
                                if (sceneIndex == -1) {
                                    throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern into!");
                                }
                                PatternFileIo.convertBundle(bundle, false, progressCallback).applyAt(SoundSetController.this.model, sceneIndex, progressCallback);
                            }
                            // Completion runs on this background thread, after the state is
                            // applied but before the load notifications and view refresh. If it
                            // throws a RuntimeException, the refresh is skipped and an error is
                            // shown.
                            if (completion != null) {
                                completion.call();
                            }
                            if (all) {
                                SoundSetController.this.model.onPatternsLoaded();
                                SoundSetController.this.model.refreshAllViews();
                            } else if (onlyScene) {
                                SoundSetController.this.model.onSceneLoaded();
                                SoundSetController.this.model.refreshSceneView();
                            }
                        }
                    } else if (fileType == 1) {
                        // This type has no settings-only branch. With operation 2, neither the
                        // full branch nor the scene branch below applies anything.
                        TrackSet song = SoundSetController.this.resolvePresetFile(name, fileType, progressCallback);
                        SoundSetController.this.model.prepareForLoad();
                        SoundSetController.this.model.halt(false, true);
                        if (all) {
                            SoundSetController.this.model.resetAll(progressCallback);
                        }
                        // The legacy conversion must run before the set is bundled, because
                        // convertBundle reads the bundled set.
                        song.convertLegacyFormat();
                        LoadedBundle bundle = new LoadedBundle();
                        bundle.addTrackSet(song);
                        bundle.name = song.name;
                        if (all) {
                            SnapshotState state = PatternFileIo.convertBundle(bundle, true, progressCallback);
                            if (state.name != null) {
                                state.path = FileTypes.joinPath(FileTypes.folder(19), state.name + FileTypes.extension(19));
                            }
                            state.apply(SoundSetController.this.model, progressCallback);
                        } else if (onlyScene) {
                            int sceneIndex = SoundSetController.this.model.getSelectedScene();
                            if (sceneIndex == -1) {
                                throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern to!");
                            }
                            PatternFileIo.convertBundle(bundle, false, progressCallback).applyAt(SoundSetController.this.model, sceneIndex, progressCallback);
                        }
                        if (completion != null) {
                            completion.call();
                        }
                        if (all) {
                            SoundSetController.this.model.onPatternsLoaded();
                            SoundSetController.this.model.refreshAllViews();
                        } else if (onlyScene) {
                            SoundSetController.this.model.onSceneLoaded();
                            SoundSetController.this.model.refreshSceneView();
                        }
                    } else if (fileType == 2) {
                        TrackSet song = SoundSetController.this.resolvePresetFile(name, fileType, progressCallback);
                        if (settingsOnly) {
                            FieldMask mask = new FieldMask();
                            mask.includeSettings = true;
                            mask.includeTempo = true;
                            mask.includeSwing = true;
                            mask.includeLength = true;
                            // Settings-only import from this type leaves samples, voices and
                            // effects out of the mask.
                            mask.includeSamples = false;
                            mask.includeVoices = false;
                            mask.includeEffects = false;
                            mask.includeMixer = true;
                            mask.includeScenes = true;
                            song.mask = mask;
                            song.sceneData = null;
                            song.channelData = null;
                            // The loaded set is handed back to the UI thread
                            Message message = new Message();
                            message.obj = song;
                            message.arg1 = mode;
                            resultHandler.sendMessage(message);
                        } else {
                            SoundSetController.this.model.prepareForLoad();
                            SoundSetController.this.model.halt(false, true);
                            if (all) {
                                SoundSetController.this.model.resetAll(progressCallback);
                            }
                            // The extended-format conversion must happen before bundling, as with
                            // the legacy path.
                            song.convertExtendedFormat();
                            LoadedBundle bundle = new LoadedBundle();
                            bundle.addTrackSet(song);
                            bundle.name = song.name;
                            if (all) {
                                SnapshotState state = PatternFileIo.convertBundle(bundle, true, progressCallback);
                                if (state.name != null) {
                                    state.path = FileTypes.joinPath(FileTypes.folder(19), state.name + FileTypes.extension(19));
                                }
                                state.apply(SoundSetController.this.model, progressCallback);
                            } else if (onlyScene) {
                                int sceneIndex = SoundSetController.this.model.getSelectedScene();
                                if (sceneIndex == -1) {
                                    throw new RuntimeException("ERROR: Ambiguous Scene Selection! Therefore it's unclear where to import the pattern to!");
                                }
                                PatternFileIo.convertBundle(bundle, false, progressCallback).applyAt(SoundSetController.this.model, sceneIndex, progressCallback);
                            }
                            if (completion != null) {
                                completion.call();
                            }
                            if (all) {
                                SoundSetController.this.model.onPatternsLoaded();
                                SoundSetController.this.model.refreshAllViews();
                            } else if (onlyScene) {
                                SoundSetController.this.model.onSceneLoaded();
                                SoundSetController.this.model.refreshSceneView();
                            }
                        }
                    }
                    System.gc();
                } catch (RuntimeException ex) {
                    SoundSetController.this.showError("Unable to load Pattern '" + name + "'!", ex);
                } finally {
                    SoundSetController.this.progress.close();
                    SoundSetController.unlockTransfer();
                }
            }
        });
    }

    public abstract void updateSceneBuffers(boolean enabled, int[] first, int[] second);

    /**
     * dialogU being non-null means the menu is already open. It is cleared on dismiss, so a second
     * tap while the menu is shown does nothing.
     */
    public void showImportMenu() {
        if (dialogU != null) {
            return;
        }
        Resources resources = resources();
        View view = LayoutInflater.from(activity).inflate(LayoutIds.importMenu, null);
        ViewUtil.setupCloseButton(view.findViewById(ViewIds.closeButton));
        LoadParams params = audioHandler;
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
    public void requestAbort() {
        if (workerThread != null) {
            abortRequested = true;
        }
    }

    public void loadPatternSet(String name) {
        loadPatternSet(name, null);
    }

    public void openDocumentPicker() {
        int[] fileTypes = {19, 20, 1, 0, 6, 7, 2, 3, 17};
        Intent intent = IntentFactory.forActionAndType("android.intent.action.OPEN_DOCUMENT", "*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.putExtra("android.intent.extra.MIME_TYPES", FileTypes.mimeTypes(fileTypes, true));
        resources();
        intent.putExtra("android.provider.extra.INITIAL_URI", DocumentUris.initialUri(null));
        // 129 is FLAG_GRANT_READ_URI_PERMISSION (1) plus FLAG_GRANT_PREFIX_URI_PERMISSION (128).
        intent.addFlags(129);
        // The pending flag is set before the activity starts. The result arrives under request
        // code 100.
        ViewUtil.externalActivityPending = true;
        startForResult(intent, 100);
    }

    public void loadPatternSample(boolean confirm) {
        loadSample(4, confirm, false);
    }

    /**
     * exitPrompt is assigned inside the expression before show(), so the info callback below can
     * show it again. The confirm and cancel callbacks both clear it.
     */
    public void showExitPrompt() {
        Resources resources = resources();
        (exitPrompt = new ConfirmDialog(activity, 2, new Callback() {
            @Override
            public void call() {
                releaseAudio();
                exitPrompt = null;
            }
        }, new ConfirmDialog.Text(resources.getString(StringIds.exitTitle), resources.getString(StringIds.exitMessage, AppInfo.appName), new Callback() {
            @Override
            public void call() {
                exitPrompt = null;
            }
        }), new Callback() {
            @Override
            public void call() {
                Resources activityResources = activity.getResources();
                // The full version gets a different info message. Both messages are formatted with
                // the app name.
                int messageId = Features.isFullVersion() ? StringIds.exitInfoFullMessage : StringIds.exitInfoMessage;
                DialogActions.showInfo(activity, activityResources.getString(StringIds.exitInfoTitle), activityResources.getString(messageId, AppInfo.appName), true,
                        activityResources.getString(StringIds.ok), new Callback() {
                    @Override
                    public void call() {
                        exitPrompt.show();
                    }
                }, null);
            }
        })).show();
    }

    public void loadPatternSet(String name, Callback completion) {
        resources();
        // The maximum covers three full model passes plus the pattern-set read steps. For example,
        // fullLoadSteps() = 10 and loadStepCount() = 5 give 35.
        int steps = model.fullLoadSteps() + PatternSets.loadStepCount() + model.fullLoadSteps() + model.fullLoadSteps();
        progress.setMax(steps);
        onDialogDismissed();
        System.gc();
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                if (!SoundSetController.tryLockTransfer()) {
                    return;
                }
                try {
                    EditCallback progressCallback = new EditCallback() {
                        @Override
                        public void onStart() {
                            SoundSetController.this.progress.advance(1);
                        }

                        @Override
                        public void onProgress(int value) {
                            SoundSetController.this.progress.setValue(value);
                        }
                    };
                    SoundSetController.this.model.prepareForLoad();
                    SoundSetController.this.model.halt(false, true);
                    // The model is reset before the file is read. If reading or converting fails,
                    // the model stays reset rather than keeping its earlier contents.
                    SoundSetController.this.model.resetAll(progressCallback);
                    LoadedBundle bundle = SoundSetController.this.resolveSampleFile(name, progressCallback);
                    SnapshotState state = PatternFileIo.convertBundle(bundle, false, progressCallback);
                    if (state.name != null) {
                        state.path = FileTypes.joinPath(FileTypes.folder(19), state.name + FileTypes.extension(19));
                    }
                    state.apply(SoundSetController.this.model, progressCallback);
                    if (completion != null) {
                        completion.call();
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
                    SoundSetController.this.model.onPatternsLoaded();
                    System.gc();
                    System.gc();
                    SoundSetController.this.model.refreshAllViews();
                } catch (RuntimeException ex) {
                    SoundSetController.this.showError("Unable to load Pattern Set '" + name + "'!", ex);
                } finally {
                    SoundSetController.this.progress.close();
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
                    AbsDocumentProvider.getDocumentId(StorageDirs.appDir().getAbsolutePath()));
            Intent intent = IntentFactory.forAction("android.intent.action.VIEW");
            intent.setDataAndType(uri, null);
            // 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the chosen app read the folder URI.
            intent.addFlags(1);
            ViewUtil.externalActivityPending = true;
            startIntent(IntentFactory.createChooser(intent, null));
        } catch (Exception ignored) {
            // opening the folder is optional
        }
    }

    public void loadSample(int fileType, boolean confirm, boolean fromFolder) {
        // With no audio handler, nothing is loaded and no dialog is shown.
        if (audioHandler == null) {
            return;
        }
        Resources resources = resources();
        if (confirm && audioHandler.hasUnsavedChanges()) {
            String typeName = FileTypes.typeName(5);
            String title = resources.getString(StringIds.loadConfirmTitle, typeName, "") + "?\n"
                    + resources.getString(StringIds.unsavedChangesWarning);
            new DialogBuilder(activity).setIconTitle(title, Drawables.get(DrawableIds.alert))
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
        SampleCache cache = AudioDefaults.instance.sampleCache;
        beginSampleBrowse();
        // Browsing is restricted only for type 5.
        FileBrowserDialog fileInstance = new FileBrowserDialog(activity, 1).setFileType(fileType).setRestricted(fileType == 5).setOnFileSelected(new FileBrowserDialog.FileCallback() {
            @Override
            public void onFileChosen(String filepath) {
                // The sample load reports on a scale of 0 to 100, not in model load steps.
                SoundSetController.this.progress.setMax(100);
                EditCallback progressCallback = new EditCallback() {
                    @Override
                    public void onStart() {
                        SoundSetController.this.progress.advance(1);
                    }

                    @Override
                    public void onProgress(int value) {
                        SoundSetController.this.progress.setValue(value);
                    }
                };
                // This load does not take the transfer lock. It runs at priority 3 and reports any
                // Exception, not just RuntimeExceptions.
                BackgroundTasks.executeWithPriority(3, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SetInfo info;
                            // Type 22 is read as a sample set; every other type is read as a
                            // single sample.
                            if (fileType == 22) {
                                info = SampleSetReader.read(filepath);
                            } else {
                                info = SampleReader.read(filepath);
                            }
                            loaded.setInfo = info;
                            loaded.soundSet = SampleLoader.load(info, progressCallback);
                            if (FileBrowserDialog.autoPreview) {
                                cache.preview(loaded.soundSet);
                            }
                        } catch (Exception ex) {
                            SoundSetController.this.showError("Unable to load Sample '" + filepath + "'!", ex);
                        } finally {
                            SoundSetController.this.progress.close();
                        }
                    }
                });
            }
        }).setOnConfirm(new FileBrowserDialog.FileCallback() {
            @Override
            public void onFileChosen(String file) {
                endSampleBrowse();
                cache.stopPreview();
                // The holder is cleared after applying, so a later cancel or preview does not
                // reuse the applied sample.
                applySample(loaded.soundSet, loaded.setInfo, true);
                loaded.soundSet = null;
                loaded.setInfo = null;
            }
        }).setOnCancel(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                cache.stopPreview();
                loaded.soundSet = null;
                loaded.setInfo = null;
            }
        }).setPreviewListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cache.preview(loaded.soundSet);
            }
        }, new FileBrowserDialog.PreviewToggleCallback() {
            @Override
            public void onPreviewChanged(boolean autoPreview) {
                SoundSetController.this.model.setAutoPreview(autoPreview);
            }
        });
        if (Features.hasSampleOptions()) {
            fileInstance.addExtraButton(resources.getString(StringIds.sampleOptions), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSampleOptions();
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
        ChannelParams params = ((ChannelDevice) model.channels[channel].engine).params;
        // The modified flag is set even when input is disabled and no voice is reset.
        params.setModified(true);
        if (isInputEnabled()) {
            for (int i = 0; i < params.voices.length; i++) {
                params.voices[i].reset();
            }
        }
        model.refreshSceneView();
    }

    public void loadProject(String name, Callback completion) {
        resources();
        // Three full model passes: for example, fullLoadSteps() = 10 gives 30.
        int steps = model.fullLoadSteps() + model.fullLoadSteps() + model.fullLoadSteps();
        progress.setMax(steps);
        onDialogDismissed();
        System.gc();
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                if (!SoundSetController.tryLockTransfer()) {
                    return;
                }
                try {
                    EditCallback progressCallback = new EditCallback() {
                        @Override
                        public void onStart() {
                            SoundSetController.this.progress.advance(1);
                        }

                        @Override
                        public void onProgress(int value) {
                            SoundSetController.this.progress.setValue(value);
                        }
                    };
                    SoundSetController.this.model.prepareForLoad();
                    SoundSetController.this.model.halt(false, true);
                    // The model is reset before the project file is resolved, so a failed read
                    // leaves the model reset.
                    SoundSetController.this.model.resetAll(progressCallback);
                    SnapshotState state = SoundSetController.this.resolveProjectFile(name, progressCallback);
                    state.apply(SoundSetController.this.model, progressCallback);
                    if (completion != null) {
                        completion.call();
                    }
                    if (state.rescued) {
                        SoundSetController.this.showMessage("Corrupted/Inclomplete File Rescued!",
                                "The file you were trying to load was corrupted or some data was missing, but it was possible to rescue all undamaged/remaining data.");
                    }
                    SoundSetController.this.model.onPatternsLoaded();
                    System.gc();
                    System.gc();
                    SoundSetController.this.model.refreshAllViews();
                } catch (RuntimeException ex) {
                    SoundSetController.this.showError("Unable to load Project '" + name + "'!", ex);
                } finally {
                    SoundSetController.this.progress.close();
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
        resources();
        View content = LayoutInflater.from(activity).inflate(LayoutIds.fileMenu, null);
        ViewUtil.setupCloseButton(content.findViewById(ViewIds.closeButton));
        ViewUtil.enabledButton(content, ViewIds.patternSampleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                loadPatternSample(true);
            }
        });
        View exportButton = ViewUtil.button(content, ViewIds.exportButton, true);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                exportSelection(true, false);
            }
        });
        exportButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long click exports with the second flag set. Returning true consumes the long
                // press, so the click export does not fire as well.
                exportSelection(true, true);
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
    public PatternCopy copyPatternData(PatternSource source) {
        PatternCopy copy = new PatternCopy(8, 16, null);
        source.prepare();
        copy.beginEdit();
        copy.pages[0] = source.pages[0];
        copy.endEdit();
        return copy;
    }
}
