package unnamed;
import android.app.Dialog;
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
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.gstompercommon.AbsDocumentProvider;

import java.lang.ref.WeakReference;

public abstract class SoundSetController extends BaseScreen {
    /**
     * Static and shared by all controllers; onDismiss and saveCurrentSample read it.
     */
    public static LoadParams loadParams = null;
    public SceneCopyDialog listController;
    /**
     * Static, so picker extras survive until the result arrives under their request code.
     */
    public static PendingResultStore pendingResults = new PendingResultStore();
    public int selectedIndex;
    public static Dialog loadDialog = null;
    public static Dialog saveDialog = null;
    public static Dialog presetDialog = null;
    public static Dialog confirmDialog = null;
    public Dialog folderDialog = null;
    public boolean busy = false;
    public Dialog confirmDialog2 = null;
    public Dialog controlDialog = null;
    public final DialogHelperBase.OnDoneListener firstCallback = new DialogHelperBase.OnDoneListener() {
        @Override
        public void onDone() {
            SoundSetController.this.onRefreshRequested();
        }
    };
    /**
     * Passed to listController.open for the scene copy and load buttons.
     */
    public final DialogHelperBase.OnDoneListener onCancelListener = new DialogHelperBase.OnDoneListener() {
        @Override
        public void onDone() {
            SoundSetController.this.onCancelRequested();
        }
    };

    public static class DialogHandler extends BaseHandler {
        /**
         * A weak reference, so a message still queued after the controller is gone is dropped
         * instead of keeping it alive.
         */
        public final WeakReference activityRef;

        public DialogHandler(SoundSetController activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the controller has been collected; the message is then ignored.
            SoundSetController activity = (SoundSetController) this.activityRef.get();
            if (activity != null) {
                Object msgObject = msg.obj;
                if (msgObject instanceof DialogMessage) {
                    DialogMessage dialogMsg = (DialogMessage) msgObject;
                    // The fields are read differently by path: a reload message carries a dialog
                    // request, a plain one carries a file to load.
                    if (dialogMsg.reload) {
                        activity.progress.hide();
                        // A bank of 0 means the save only closes the control dialog; any other
                        // bank opens the confirm dialog with bank and program.
                        if (dialogMsg.bank == 0) {
                            activity.dismissControlDialog();
                        } else {
                            activity.showConfirmDialog(dialogMsg.name, dialogMsg.bank, dialogMsg.program);
                        }
                    } else {
                        // Progress is hidden only on the reload path; this path leaves it to the
                        // sample load.
                        activity.loadSampleFile(dialogMsg.name, false, dialogMsg.notifyUser);
                    }
                }
            }
        }
    }

    /**
     * Carries the outcome of saveSample from the worker to DialogHandler. For example,
     * saveSample(buf, "a.wav", 3, 1, true, false) arrives as name "a.wav", bank 3, program 1,
     * reload true.
     */
    public static class DialogMessage {
        public String name;
        public int bank;
        public int program;
        public boolean reload;
        public boolean notifyUser;
    }

    public void saveSample(SampleData audioBuffer, final String filePath, final int audioSource, final int inputDevice, final boolean disableOutFx, final boolean loadPreset) {
        // If progress is already showing, it is left running rather than restarted.
        if (!this.progress.isShowing()) {
            // Reload saves use the shorter delay, 100 rather than 200.
            this.progress.showDelayed(disableOutFx ? 100 : 200);
        }
        // Built before the worker starts, so the handler is not created on the background thread.
        Handler handler = new DialogHandler(this);

        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                try {
                    EditCallback envelope = new EditCallback() {
                        @Override
                        public void onStart() {
                            SoundSetController.this.progress.setStyle(1);
                        }

                        @Override
                        public void onProgress(int progress) {
                            SoundSetController.this.progress.setProgress(progress);
                        }
                    };
                    SampleLoader.save(audioBuffer, filePath, envelope);
                } catch (Exception ex) {
                    SoundSetController.this.showError("Unable to save Sample '" + filePath + "'!", ex);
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
        Dialog dialog = loadDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void bindPresetButtons(View view, final int bank) {
        ViewUtil.styleButtonPanel(view.findViewById(ResourceIds2.buttonPanel));
        ViewUtil.findButton(view, ResourceIds2.sceneCopyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ViewUtil.getSceneName(bank);
                try {
                    // Mode 0 copies and mode 2 loads. Any NullPointerException, including one from
                    // a null listController, ends the click without effect.
                    SoundSetController.this.listController.open(bank, name, 0, SoundSetController.this.onCancelListener);
                } catch (NullPointerException e) {
                }
            }
        });
        ViewUtil.findButton(view, ResourceIds2.sceneLoadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ViewUtil.getSceneName(bank);
                try {
                    SoundSetController.this.listController.open(bank, name, 2, SoundSetController.this.onCancelListener);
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
        String fileName = sampleLoader.current.fileName;
        // Row and slot travel as bank and program. reload is false, so after the save the handler
        // calls loadSampleFile(path, false, false).
        saveSample(tempSampleBuffer, StoragePaths.uniqueFileName(this.activity.getPackageName(), fileName), sampleLoader.row, sampleLoader.slot, false, false);
    }

    public void openDocumentPicker(int requestCode, int folderType, Bundle extras) {
        String prefix;
        // A null bundle is replaced, so the folder type is always stored under "folderType".
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt("folderType", folderType);
        Intent intent = IntentUtil.create(Intent.ACTION_OPEN_DOCUMENT, "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        boolean useProvider = false;
        // Only folder type 5 passes false as the second argument of getMimeTypes.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, PresetStrings.getMimeTypes(folderType, folderType != 5));
        Resources r = getAppResources();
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
                start = DocumentsContract.buildDocumentUri(prefix, AbsDocumentProvider.getDocumentId(PresetStrings.getRootPath(folderType)));
            } else if (StorageAccess.hasAccess(this.activity)) {
                start = StorageUris.fromPath(r.getString(ResourceIds4.storageFolderName) + "/" + PresetStrings.getSubfolder(folderType));
            } else {
                start = StorageUris.fromPath(null);
            }
            intent.putExtra("android.provider.extra.INITIAL_URI", start);
            // Flags are added only when an initial folder was chosen from a prefix.
            intent.addFlags(129);
        }
        // Keyed by request code, so the result for this picker can recover the extras and folder
        // type. A second call with the same code overwrites the first.
        pendingResults.put(requestCode, extras);
        // Set before the picker starts, so it is already true when the activity pauses for it.
        ViewUtil.pickerActive = true;
        startForResult(intent, requestCode);
    }

    public void dismissSaveDialog() {
        // The preset dialog is closed only when the save dialog exists.
        if (saveDialog != null) {
            dismissPresetDialog();
            saveDialog.dismiss();
        }
    }

    public void bindOctaveButtons(View view, final int bank) {
        ViewUtil.styleButtonPanel(view.findViewById(ResourceIds2.buttonPanel));
        getAppResources();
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
        progress.show();
        refreshUi();
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                // When the transfer lock is taken, nothing is saved and no status or error is
                // shown.
                if (SoundSetController.tryLockTransfer()) {
                    EditCallback envelope = new EditCallback() {
                        @Override
                        public void onStart() {
                            SoundSetController.this.progress.setStyle(1);
                        }

                        @Override
                        public void onProgress(int progress) {
                            SoundSetController.this.progress.setProgress(progress);
                        }
                    };
                    try {
                        PresetStrings.saveSoundSet(scene, fileName, isAutoSave, envelope);
                        SoundSetController.this.showStatus(ViewUtil.savedMessage);
                    } catch (Exception ex) {
                        SoundSetController.this.showError("Unable to save Sound Set '" + fileName + "'!", ex);
                    } finally {
                        SoundSetController.this.progress.hide();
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
        ViewUtil.styleButtonPanel(view.findViewById(ResourceIds2.buttonPanel));
        getAppResources();
        View toggleButton = ViewUtil.findHoldButton(view, ResourceIds2.leftActionButton, true);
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
        View recordButton = ViewUtil.findHoldButton(view, ResourceIds2.rightActionButton, true);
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
        progress.show();
        refreshUi();
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                if (SoundSetController.tryLockTransfer()) {
                    try {
                        EditCallback envelope = new EditCallback() {
                            @Override
                            public void onStart() {
                                SoundSetController.this.progress.setStyle(1);
                            }

                            @Override
                            public void onProgress(int progress) {
                                SoundSetController.this.progress.setProgress(progress);
                            }
                        };
                        // Prepared before any of its fields are captured into the preset.
                        trackEnvelope.prepare();

                        LoadedPreset channelParams = new LoadedPreset();
                        channelParams.channel = trackEnvelope;

                        // Assumes fxRef holds an EnvelopeModule and auxRef an LfoModule; any other
                        // type throws ClassCastException and is reported as a save error.
                        EnvelopeModule envelopeModule = (EnvelopeModule) settings.fxRef.params;
                        channelParams.envelopeAmount = envelopeModule.amount;
                        channelParams.envelopePattern = SoundSetController.this.copyPatternData(envelopeModule.pattern);

                        LfoModule lfoModule = (LfoModule) settings.auxRef.params;
                        channelParams.lfoRate = lfoModule.rate;
                        channelParams.lfoDepth = lfoModule.depth;

                        PresetStrings.savePreset(channelParams, fileName, isAutoSave, envelope);
                        // Reached only after savePreset returns without throwing, so a failed save
                        // leaves the selection unchanged.
                        settings.selectPreset(index);
                        SoundSetController.this.showStatus(ViewUtil.savedMessage);
                    } catch (Exception ex) {
                        SoundSetController.this.showError("Unable to save Preset '" + fileName + "'!", ex);
                    } finally {
                        progress.hide();
                        SoundSetController.unlockTransfer();
                    }
                }
            }
        });
    }

    public void showControlDialog(final int mode, final int titleId, final SetInfo set) {
        // Built only when no control dialog exists; a repeat call while it is open does nothing.
        // onDismiss clears the field, which allows the next build.
        if (this.controlDialog == null) {
            Resources r = getAppResources();
            ViewGroup dialogView = (ViewGroup) LayoutInflater.from(this.activity).inflate(LayoutIds.recordDialog, null);
            dialogView.setBackground(Backgrounds.dialogBackground());
            Drawable frame = ButtonImages.frame("ctrl_frame.9.png", !ButtonImages.compactMode);
            dialogView.findViewById(ResourceIds2.controlFrame).setBackground(frame);
            DynamicSolidTextView sampleNameTextView = (DynamicSolidTextView) dialogView.findViewById(ResourceIds2.titleText);
            sampleNameTextView.setText(buildTitle(mode, titleId, r));
            sampleNameTextView.setTypeface(AppFlags.typeface, AppFlags.typefaceStyle);
            dialogView.findViewById(ResourceIds2.closeButton)
                    .setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false),
                    DrawableUtil.icon(2, "rbutton_synthland_tclose.png", false)));
            FilterControl filter = new FilterControl();
            filter.inputButton = (CustomButton) dialogView.findViewById(ResourceIds2.inputButton);
            filter.inputButton.setup(dialogView, getButtonScale(), getTextScale(), 0);
            filter.stopButton = (CustomButton) dialogView.findViewById(ResourceIds2.stopButton);
            filter.stopButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tstop.png", false)));
            filter.transportButton = (CustomButton) dialogView.findViewById(ResourceIds2.transportButton);
            filter.playOff = DrawableUtil.combine(ButtonImages.image("rbutton_off_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_tplay.png", 3));
            filter.playOn = DrawableUtil.combine(ButtonImages.image("rbutton_on3_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_tplay.png", 2));
            filter.playOffSelected = DrawableUtil.combine(ButtonImages.image("rbutton_off_lc_lcsel.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_tplay.png", 3));
            filter.playOnSelected = DrawableUtil.combine(ButtonImages.image("rbutton_on3_lc_lcsel.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_tplay.png", 2));
            filter.playDisabled = DrawableUtil.combine(ButtonImages.image("rbutton_disabled_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_tplay.png", 4));
            filter.recordOff = DrawableUtil.combine(ButtonImages.image("rbutton_off_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_trec.png", 3));
            filter.recordOn = DrawableUtil.combine(ButtonImages.image("rbutton_on2_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_trec.png", 1));
            filter.recordDisabled = DrawableUtil.combine(ButtonImages.image("rbutton_disabled_lc.9.png"), DrawableUtil.stateIcon(2, "rbutton_cmnland_trec.png", 4));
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
            attachProgressBar(filter.levelMeter);
            int f = ButtonImages.frameInset();
            View recordingView = dialogView.findViewById(ResourceIds2.meterFrame);
            ViewGroup.MarginLayoutParams layoutLp = (ViewGroup.MarginLayoutParams) recordingView.getLayoutParams();
            layoutLp.setMargins(f, f, f, f);
            recordingView.setLayoutParams(layoutLp);
            // Recordings go to the recording directory with the base name "recording".
            FileBrowser.Target sample = Limits.createTarget(6);
            sample.directory = StoragePaths.getRecordingDir(this.activity.getPackageName()).getAbsolutePath();
            sample.name = "recording";
            wireControls(filter, createLoadParams(dialogView, sample, filter, mode, titleId), sample);
            // Playback is stopped before the dialog appears.
            if (hasActivePlayback()) {
                stopActivePlayback();
            }
            int theme = ScaledDialogBuilder.themeFor(displayMode);
            Dialog dialog = new ScaledDialogBuilder(this.activity, getDialogScale(), 0.525f, theme, false).withShowListener(new DialogInterface.OnShowListener() {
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
                    // Both paths are read from loadParams before releaseTasks and runExport run.
                    // With no loadParams, both stay null.
                    String keepPreset = null;
                    String keepFolder = null;
                    if (params != null) {
                        keepPreset = params.getPresetPath();
                        // The folder is kept only when Limits allows it; otherwise only the preset
                        // file survives the cleanup.
                        if (Limits.keepsFolder()) {
                            keepFolder = params.getFolderPath();
                        }
                    }
                    SoundSetController.this.releaseTasks();
                    SoundSetController.this.runExport(4);
                    SoundSetController.this.releaseDialog(SoundSetController.this.controlDialog);
                    // Cleared so dismissControlDialog becomes a no-op and the next
                    // showControlDialog builds a new dialog.
                    SoundSetController.this.controlDialog = null;
                    // Removes the package's stored files except the preset and folder paths
                    // captured above.
                    StoragePaths.deleteExcept(SoundSetController.this.activity.getPackageName(), keepPreset, keepFolder);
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
        ViewUtil.styleButtonPanel(view.findViewById(ResourceIds2.buttonPanel));
        View saveButton = ViewUtil.findButton(view, ResourceIds2.leftActionButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSetController.this.confirmSceneAction(slot, PresetStrings.stripMode);
            }
        });
        View loadButton = ViewUtil.findButton(view, ResourceIds2.rightActionButton);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSetController.this.showOptionsDialog(slot, PresetStrings.stripMode);
            }
        });
    }

    public void selectBouncedSample(String fileName, String folder, int format, final int[] trackIndexes, final int[] busIndexes, final int targetIndex, int bounceMode) {
        final String suffix = PresetStrings.getFileSuffix(format);
        final String basePath = PresetStrings.buildPath(folder, fileName);
        // Mode 1 bounces a single source, mode 2 a mix of several sources
        final boolean singleSource = bounceMode == 1;
        final boolean mixedSource = bounceMode == 2;
        // Any bounce mode other than 1 or 2 only swaps the target's sample, loading basePath
        // followed by the suffix.
        final boolean replaceTrack = singleSource || mixedSource;
        progress.show();
        BackgroundTasks.execute(3, new Runnable() {
            @Override
            public void run() {
                try {
                    Track target = settings.instrumentTracks[targetIndex];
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
                                sample = SampleFiles.open(basePath + Limits.busLabel(firstBus) + suffix);
                                Engine engine = settings;
                                Track bus = engine.busTracks[firstBus];
                                TrackSettings busSettings = bus.params;
                                // The bus slot is refreshed before the target takes the bus level,
                                // balance and tuning.
                                engine.setSlotWithGroup(firstBus, 1, bus.getActivePatternIndex(), new CopyOptions(true));
                                settings.applyTrackChange(firstBus, 1);
                                settings.setSlotWithGroup(targetIndex, 0, target.getActivePatternIndex(), new CopyOptions(true));
                                target.setLevel(busSettings.level);
                                target.setBalance(busSettings.balance);
                                target.setTuning(busSettings.tuning, false);
                                settings.applyTrackChange(targetIndex, 0);
                            } else if (firstTrack != -1) {
                                sample = SampleFiles.open(basePath + Limits.trackLabel(firstTrack) + suffix);
                                // Samples and sequence are left out of this copy, so the track
                                // sample loaded below is not overwritten.
                                CopyOptions options = new CopyOptions(true);
                                options.includeSamples = false;
                                options.includeSequence = false;
                                settings.setSlotWithGroup(targetIndex, 0, target.getActivePatternIndex(), options);
                                settings.applyTrackChange(targetIndex, 0);
                            } else {
                                // With no track and no bus, the target is cleared and gets a null
                                // sample.
                                sample = null;
                            }
                        } else if (mixedSource) {
                            sample = SampleFiles.open(basePath + Limits.mixLabel(trackIndexes, busIndexes) + suffix);
                            // Read before the loops below change the source slots, so the target
                            // takes the mix values from before those changes.
                            TrackSettings mixSettings = settings.getMixSource(trackIndexes, busIndexes).params;
                            // Tracks are applied with type 0 and buses with type 1, matching the
                            // instrumentTracks and busTracks arrays.
                            for (int i = 0; i < trackIndexes.length; i++) {
                                int trackIndex = trackIndexes[i];
                                Engine engine = settings;
                                engine.setSlotWithGroup(trackIndex, 0, engine.instrumentTracks[trackIndex].getActivePatternIndex(), new CopyOptions(true));
                                settings.applyTrackChange(trackIndex, 0);
                            }
                            for (int i = 0; i < busIndexes.length; i++) {
                                int busIndex = busIndexes[i];
                                Engine engine = settings;
                                engine.setSlotWithGroup(busIndex, 1, engine.busTracks[busIndex].getActivePatternIndex(), new CopyOptions(true));
                                settings.applyTrackChange(busIndex, 1);
                            }
                            settings.setSlotWithGroup(targetIndex, 0, target.getActivePatternIndex(), new CopyOptions(true));
                            target.setLevel(mixSettings.level);
                            target.setBalance(mixSettings.balance);
                            target.setTuning(mixSettings.tuning, false);
                            settings.applyTrackChange(targetIndex, 0);
                        } else {
                            sample = null;
                        }
                        Sampler sampler = ((SamplerParams) target.params).sampler;
                        sampler.clearSamples();
                        sampler.setSample(sample, null);
                        sampler.prepare();
                        sampler.refresh();
                        // Relies on prepare having built at least one zone, so the first zone can
                        // be selected.
                        sampler.zones[0][0].selected = true;
                        settings.resetSampleSlots();
                        settings.refreshSampleSlots();
                        // Only a linked target sends the change notification.
                        if (target.linked) {
                            settings.notifyTrackChanged(targetIndex, 29);
                        }
                    } else {
                        // Unlike the replace path, the sampler is reset and its slots are cleared,
                        // and the track's level and tuning are left alone.
                        SetInfo sample = SampleFiles.open(basePath + suffix);
                        Sampler sampler = ((SamplerParams) target.params).sampler;
                        sampler.reset();
                        sampler.clearSlots();
                        sampler.setSample(sample, null);
                        sampler.prepare();
                        sampler.refresh();
                    }
                    settings.updateTrackViews();
                    settings.updateSampleViews();
                    settings.updateWaveViews();
                    settings.updatePatternViews(true, 0);
                    settings.updateStepViews(0);
                    settings.updateMixerViews(0);
                    settings.updateEffectViews();
                    // With no track indexes, the track-level refresh runs in the bus branch below
                    // instead.
                    if (trackIndexes.length > 0) {
                        settings.updateTrackMixer();
                        settings.updateTrackSends();
                        settings.updateTrackEffects();
                        settings.updateTrackVolumes();
                        settings.updateChannelStrips();
                        settings.updateChannelLabels();
                    } else {
                        trackViewsUpdated = false;
                    }
                    if (busIndexes.length > 0) {
                        settings.updateBusMixer();
                        settings.updateBusSends();
                        settings.updateBusEffects();
                        settings.updateBusVolumes();
                        // With buses only, the track and channel views are refreshed here as well.
                        // With no tracks and no buses, neither group is refreshed.
                        if (!trackViewsUpdated) {
                            settings.updateChannelStrips();
                            settings.updateChannelLabels();
                            settings.updateTrackMixer();
                            settings.updateTrackSends();
                            settings.updateTrackEffects();
                            settings.updateTrackVolumes();
                        }
                    }
                    settings.refreshAll(false, false, false);
                    System.gc();
                    System.gc();
                } catch (Exception ex) {
                    SoundSetController.this.showError("Unable to select bounced sample!", ex);
                } finally {
                    progress.hide();
                }
            }
        });
    }

    public abstract void refreshContent();

    public void dismissControlDialog() {
        // Dismissing triggers onDismiss, which releases and clears controlDialog.
        Dialog dialog = this.controlDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
