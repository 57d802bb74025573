package unnamed;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvilix.android.common.view.CustomTabHost;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

// Dialog and button wiring of the sound set screen: builds the option, tab and
// confirmation dialogs, binds the panel buttons, and hands save and capture
// requests to the background queues.
public abstract class SoundSetController extends BaseScreen {
    public static FilterControl midiHandler;
    public static LoadParams audioHandler;
    public static Dialog confirmDialog = null;
    public static Toast toast;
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
                        activity.progress.dismiss();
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

    public PatternCopyDialogs mixerControl;
    public Dialog loadDialog = null;
    public Dialog auxDialog = null;
    public Dialog infoDialog = null;
    public int selectedIndex;
    public int currentIndex;

    public boolean busy = false;

    public static class LoadedPattern {
        public SampleData soundSet;
        public SampleInfo setInfo;
    }

    public Thread workerThread = null;

    /**
     * The offset starts at 0 on every call and steps between -8 and 64 inclusive.
     */
    public void showTransposeDialog(final SoundSetFile data) {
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
        new DialogBuilder(activity).setTitleView(resources.getString(StringIds.importTitle, new Object[]{resources.getString(StringIds.soundSetLabel)}), null).setView(view).setPositiveButton(resources.getString(StringIds.ok), new DialogInterface.OnClickListener() {

            // The radio states and offset are read when OK is pressed, not when the dialog was
            // built.
            public void onClick(DialogInterface dialog, int which) {
                onDialogDismissed();
                boolean overwrite = button.isChecked();
                boolean ignoreNotes = checkBox.isChecked();
                importSoundSet(data, overwrite, ignoreNotes, currentIndex);
            }
        }).setNegativeButton(resources.getString(StringIds.cancel), DialogListeners.CLOSE).show();
    }

    public void saveCapturedSample(final int mode) {
        // MIDI handling is stopped first, even on the early-return paths below.
        if (midiHandler != null) {
            midiHandler.stop();
        }
        // When Limits reports enabled, nothing is saved: playback is resumed and the method
        // returns.
        if (!Limits.isEnabled()) {
            runWithCallback(null);
            return;
        }
        final CaptureStore.Capture capture = settings.takeCapture();
        // With no pending capture, the recorder is cleared, the error reported and the pending
        // task released. No progress is shown and playback is not resumed.
        if (capture == null) {
            ProgressModel.instance.recorder.clear();
            reportError("ERROR: Unable to save captured sample!", new RuntimeException());
            releasePendingTask();
            return;
        }

        // Mode 4 replaces in place. It gets a progress range of 100 rather than 200 and skips
        // reloading the written file as a new sample.
        final boolean replace = mode == 4;
        progress.show(replace ? 100 : 200);
        final Resources resources = getResources();
        BackgroundTasks.submit(7, new Runnable() {
            @Override
            public void run() {
                try {
                    EditCallback callback = new EditCallback() {
                        @Override
                        public void onStep() {
                            SoundSetController.this.progress.advance(1);
                        }

                        @Override
                        public void onTotal(int sampleCount) {
                            SoundSetController.this.progress.setTotal(sampleCount);
                        }
                    };
                    // The pending task is released before writing, so it does not wait for the
                    // write to finish.
                    releasePendingTask();
                    settings.writeCapture(callback);
                    settings.updateTransportState();
                    if (!replace) {
                        // Reloads the file just written (folder, name and the extension for type
                        // 8) and applies it as the current sample. Its load progress reports
                        // through the same callback.
                        SampleInfo sampleInfo = SampleInfoFactory.fromPath(PresetStrings.joinPath(capture.folder, capture.name) + PresetStrings.extension(8));
                        SampleData sample = SampleLoader.load(sampleInfo, callback);
                        applySample(sample, sampleInfo, true);
                    }
                    // Mode 0 is the only mode that moves on to screen 2, and it shows no saved
                    // message.
                    if (mode == 0) {
                        openScreen(2);
                    }
                } catch (Exception e) {
                    reportError("Unable to save captured sample: " + PresetStrings.joinPath(capture.folder, capture.name) + "'!", e);
                    releasePendingTask();
                    // This resume also refreshes the transport state. The delayed action in
                    // finally resumes once more without a callback.
                    runWithCallback(new Callback() {
                        @Override
                        public void invoke() {
                            settings.updateTransportState();
                        }
                    });
                } finally {
                    // Runs on success and failure alike. After 500 ms the progress is closed, a
                    // saved message is shown for modes 1, 2, 3, 4 and 99 only, and playback is
                    // resumed.
                    new DelayedTask(500, new DelayedAction()  {
                        @Override
                        public void execute() {
                            SoundSetController.this.progress.dismiss();
                            switch (mode) {
                                case 1:
                                    showErrorMessage(
                                            resources.getString(StringIds.savedTitle, new Object[]{resources.getString(StringIds.captureLabel)}),
                                            resources.getString(StringIds.captureSavedFormat, new Object[]{resources.getString(StringIds.captureMode1)}),
                                            true);
                                    break;
                                case 2:
                                    showErrorMessage(
                                            resources.getString(StringIds.savedTitle, new Object[]{resources.getString(StringIds.captureLabel)}),
                                            resources.getString(StringIds.captureSavedFormat, new Object[]{resources.getString(StringIds.captureMode2)}),
                                            true);
                                    break;
                                case 3:
                                    showErrorMessage(
                                            resources.getString(StringIds.savedTitle, new Object[]{resources.getString(StringIds.captureLabel)}),
                                            resources.getString(StringIds.captureSavedFormat, new Object[]{resources.getString(StringIds.captureMode3, 15)}),
                                            true);
                                    break;
                                case 4:
                                    showErrorMessage(
                                            resources.getString(StringIds.savedTitle, new Object[]{resources.getString(StringIds.captureLabel)}),
                                            resources.getString(StringIds.captureSavedFormat, new Object[]{resources.getString(StringIds.captureMode4)}),
                                            true);
                                    break;
                                case 99:
                                    showErrorMessage(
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
        ViewUtil.styleRoot(base.findViewById(ViewIds.dialogRoot));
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
                    onModeChanged(8);
                } else {
                    showToastResource(StringIds.featureUnavailable);
                }
            }
        });
        ViewUtil.showView(base, ViewIds.mode14Button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PlaybackGuard.isFeatureEnabled()) {
                    onModeChanged(14);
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
                        showMenu(true);
                    } else {
                        openMenu("shrmnu");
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
                    DialogActions.confirm(activity,
                            new Callback() {
                                @Override
                                public void invoke() {
                                    try {
                                        String path = getUrlSuffix();
                                        Intent intent = Intents.create("android.intent.action.VIEW", Uri.parse(resources.getString(StringIds.helpUrlPrefix) + path));
                                        dispatchIntent(SoundSetController.this, intent);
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
     * Nothing happens unless the load dialog is open.
     */
    public void showPendingDialog() {
        if (loadDialog != null) {
            final Resources resources = getResources();
            // Uses the shared static audioHandler, which every path below reads. It must therefore
            // be set whenever loadDialog is open.
            final LoadParams params = audioHandler;
            boolean enabled = Limits.isEnabled();
            // When unlimited with a pending load, unsaved changes first ask whether to apply them.
            // Otherwise a valid nonzero bank goes straight to confirmation, and anything else just
            // closes the control dialog.
            if (!enabled && params.isPending()) {
                if (params.hasChanges()) {
                    new DialogBuilder(activity).setTitle(buildTitle(params.bank, params.program, resources)).setMessage(resources.getString(StringIds.unsavedChangesMessage, resources.getString(StringIds.itemLabel))).setPositiveButton(resources.getString(StringIds.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes applies the pending bank and program with the flag set. No
                            // discards them and closes the control dialog.
                            applySampleSettings(params.bank, params.program, true);
                        }
                    }).setNegativeButton(resources.getString(StringIds.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissControlDialog();
                        }
                    }).show();
                } else if (params.bank != 0 && params.isValid()) {
                    showConfirmDialog(params.entry.name, params.bank, params.program);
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
                }).setNegativeButton(resources.getString(StringIds.no), DialogListeners.CLOSE).show();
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
        ViewUtil.styleRoot(view.findViewById(ViewIds.dialogRoot));
        ViewUtil.showView(view, ViewIds.loadButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadSample(first, second);
            }
        });
        View importView = ViewUtil.setViewVisible(view, ViewIds.importButton, true);
        importView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applySampleFromFile(first, second, false);
            }
        });
        // A long press imports with the flag set to true. Returning true consumes the press, so
        // the plain click does not also fire.
        importView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                applySampleFromFile(first, second, true);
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
        View notesButton = isTablet() ? ViewUtil.showView(view, ViewIds.controlButton) : ViewUtil.hideView(view, ViewIds.controlButton);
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
            View noteEditButton = isTablet() ? ViewUtil.showView(view, ViewIds.slotControlButton) : ViewUtil.hideView(view, ViewIds.slotControlButton);
            noteEditButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SampleInfo sampleInfo = null;
                    if (settings.hasOtherSlot()) {
                        Sequencer sequencer = settings.getCurrentSequencer();
                        if (sequencer.sequencerType == 1) {
                            ChannelParams params = ((ChannelDevice) sequencer.activePattern).params;
                            // Any runtime failure while reaching the cell, such as an index out of
                            // range, leaves sampleInfo null. The control dialog then opens without
                            // a sample.
                            try {
                                sampleInfo = ((Cell[]) params.slots[settings.selectedSlot]
                                        .cells)[settings.editColumn].sample;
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
                    Sequencer sequencer = settings.getCurrentSequencer();
                    // Only sequencer type 1 has channel slots to clear; with other types the click
                    // does nothing.
                    if (sequencer.sequencerType == 1) {
                        final ChannelParams params = ((ChannelDevice) sequencer.activePattern).params;
                        // The column is captured at click time, so a later change of editColumn
                        // does not alter what the confirmation clears.
                        final int column = settings.editColumn;
                        SampleInfo sampleInfo = ((Cell[]) params.slots[second].cells)[column].sample;
                        // An empty slot shows an empty name in the title.
                        String str = sampleInfo != null ? sampleInfo.name : "";
                        new DialogBuilder(activity).setTitle(resources.getString(StringIds.clearSlotTitle, str)).setIcon(Icons.alert).setMessage(resources.getString(StringIds.clearSlotMessage)).setPositiveButton(resources.getString(StringIds.ok),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dismissLoadDialog();
                                        params.clearSlot(second, column);
                                        settings.refreshTasks();
                                        settings.refreshBoardState();
                                        settings.sendCurrentStepMidi();
                                    }
                                }).setNegativeButton(resources.getString(StringIds.cancel), DialogListeners.CLOSE).show();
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

    public abstract void performAction(int id);

    public void setupEditButtons(View view, final int first, final int second,
                                 final int third) {
        ViewUtil.styleRoot(view.findViewById(ViewIds.dialogRoot));
        ViewUtil.showView(view, ViewIds.primaryAction).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A NullPointerException, such as while mixerControl is unset, is swallowed, so
                // the click silently does nothing.
                try {
                    // Copy opens with mode 3 for the given position.
                    mixerControl.openCopy(first, second, third, 3);
                } catch (NullPointerException ignored) {
                }
            }
        });
        ViewUtil.showView(view, ViewIds.secondaryAction).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    mixerControl.openPaste(first, second, third);
                } catch (NullPointerException ignored) {
                }
            }
        });
    }

    public void saveMidiSettings(final String name) {
        progress.showIndeterminate();
        // Queue 3 is also used for project saves.
        BackgroundTasks.submit(3, new Runnable() {
            @Override
            public void run() {
                // Work proceeds only if the transfer lock is taken. Once taken, the finally block
                // always releases it and closes progress, even after a failed write.
                if (!tryLockTransfer()) {
                    return;
                }
                try {
                    PresetStrings.writeMidiSettings(Limits.getDataDir(), name);
                } catch (Exception e) {
                    reportError("Unable to save MIDI Settings '" + name + "'!", e);
                } finally {
                    progress.dismiss();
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
        BackgroundTasks.submit(7, new Runnable() {
            @Override
            public void run() {
                ProgressModel.instance.resume();
                if (callback != null) {
                    callback.invoke();
                }
            }
        });
    }

    public void setupTrackButtons(View view, final int first, final int second,
                                  final int third) {
        ViewUtil.styleRoot(view.findViewById(ViewIds.dialogRoot));
        ViewUtil.showView(view, ViewIds.primaryAction).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // As above, a NullPointerException leaves the click without effect.
                try {
                    // Transfer uses mode 0 here and mode 2 for the alternate button. Both refresh
                    // the screen through refreshListener when done.
                    mixerControl.openTransfer(first, second, third, 0, refreshListener);
                } catch (NullPointerException ignored) {
                }
            }
        });
        ViewUtil.showView(view, ViewIds.alternateAction).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    mixerControl.openTransfer(first, second, third, 2, refreshListener);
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
        tabbedDialog = new DialogBuilder(activity).setOnShowListener(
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

    public void dismissAllDialogs() {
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
        ViewUtil.styleRoot(view.findViewById(ViewIds.dialogRoot));
        ViewUtil.showView(view, ViewIds.stepButton1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!settings.recordFlag) {
                    settings.getTrack(first, second).prepare();
                }
                dispatchAction(first, second, third, true, false, v);
                dismissSaveDialog();
            }
        });
        ViewUtil.showView(view, ViewIds.stepButton2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!settings.recordFlag) {
                    settings.getTrack(first, second).prepare();
                }
                dispatchAction(first, second, third, true, false, v);
                onCellClick(first, second, third, false, v);
                dismissSaveDialog();
            }
        });
        ViewUtil.showView(view, ViewIds.stepButton3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!settings.recordFlag) {
                    settings.getTrack(first, second).prepare();
                }
                dispatchAction(first, second, third, true, false, v);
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
        progress.show(settings.getSaveSteps());
        onDialogDismissed();
        BackgroundTasks.submit(3, new Runnable() {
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
                        public void onStep() {
                            progress.advance(1);
                        }

                        @Override
                        public void onTotal(int sampleCount) {
                            progress.setTotal(sampleCount);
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
                    settings.refreshLabel();
                    // Order matters: the success callback runs, then the snapshot is stored, then
                    // AFTER_SAVE. AFTER_SAVE runs only when there is no callback and
                    // exportSnapshot is set.
                    if (onSuccess != null) {
                        onSuccess.invoke();
                    }
                    if (exportSnapshot) {
                        settings.storeSnapshot();
                    }
                    if (onSuccess == null && exportSnapshot) {
                        runAction(ViewUtil.AFTER_SAVE);
                    }
                } catch (Exception e) {
                    reportError("Unable to save Project '" + fileName + "'!", e);
                } finally {
                    progress.dismiss();
                    unlockTransfer();
                }
            }
        });
    }

}
