package unnamed;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.jalvilix.android.common.view.CustomButton;

import java.lang.ref.WeakReference;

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
public abstract class SoundSetController extends BaseScreen {

    /**
     * Shared by all controllers. runEditTask reads it once when an edit starts.
     */
    public static LoadParams loadParams;
    public static int loadingCount = 0;
    /**
     * Set when a file is chosen in showValueDialog.
     */
    public static String lastRenamedName = null;

    public int currentIndex;
    public String currentSampleName;
    public String currentName;
    public int selectedIndex;

    public boolean busy = false;

    public Dialog confirmDialog = null;
    public Dialog progressDialog = null;
    public Dialog infoDialog = null;
    public AlertDialog alertDialog = null;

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
                controller.timer.stop();
            } else if (loadParams.hasSample()) {
                // With a loaded sample the edited data is saved as the current sample. Otherwise
                // it is saved as a new sample under the params' file name, screen and slot.
                controller.saveCurrentSample(data);
            } else {
                controller.saveSample(data, loadParams.fileName(), loadParams.screen, loadParams.slot, false, true);
            }
        }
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
            timer.start(500);
            break;
        case 1:
            timer.start(200);
            break;
        case 2:
        // Paste-like actions pick their timer value by whether a sample is loaded.
        case 3:
        case 4:
        case 5:
            if (totalLoadParams.hasSample()) {
                timer.start(400);
            } else {
                timer.start(300);
            }
            break;
        default:
            timer.start(300);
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
                        public void onStep() {
                            SoundSetController.this.timer.step(1);
                        }
                        @Override
                        public void onProgress(int progress) {
                            SoundSetController.this.timer.setProgress(progress);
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
                            SampleInfo info = new SampleDataInfo(inputData);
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
                        SampleInfo info = new SampleDataInfo(inputData);
                        sampleData = SampleEditing.mix(totalLoadParams.sample, inputData, totalLoadParams.cursor(), true, editCallback);
                        int length = SampleEditing.convertLength(info.rate(), info.frames(), totalLoadParams.format.rate());
                        totalLoadParams.setSelection(totalLoadParams.cursor(), totalLoadParams.cursor() + length, totalLoadParams.cursor(), 2);
                        break;
                    }
                    case 4: {
                        SampleData inputData = SampleLoader.load(SampleFiles.open(totalLoadParams.clipboardPath()), editCallback);
                        SampleInfo info = new SampleDataInfo(inputData);
                        sampleData = SampleEditing.mix(totalLoadParams.sample, inputData, totalLoadParams.cursor(), false, editCallback);
                        int length = SampleEditing.convertLength(info.rate(), info.frames(), totalLoadParams.format.rate());
                        totalLoadParams.setSelection(totalLoadParams.cursor(), totalLoadParams.cursor() + length, totalLoadParams.cursor(), 2);
                        break;
                    }
                    case 5: {
                        SampleData inputData = SampleLoader.load(SampleFiles.open(totalLoadParams.clipboardPath()), editCallback);
                        SampleInfo info = new SampleDataInfo(inputData);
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
                        // Actions 24 and 25 normalize to two different target levels taken from
                        // LoadParams.
                        float level = Decibels.toGain(LoadParams.LEVEL_FULL);
                        sampleData = SampleEditing.normalize(totalLoadParams.sample, totalLoadParams.selectionStart(),
                                totalLoadParams.selectionEnd(), level, editCallback);
                        break;
                    }
                    case 25: {
                        totalLoadParams.prepareEdit();
                        float level = Decibels.toGain(LoadParams.LEVEL_REDUCED);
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
                        showError("Unable to edit Sample!", e);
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
        Resources resources = resources();
        if (isPreload) {
            Bundle bundle = new Bundle();
            bundle.putInt("synthSeqIndex", targetIndex);
            openDocumentPicker(104, folderType, bundle);
            return;
        }
        // Cleared so a new browse starts with no previewed name.
        currentSampleName = null;

        Mixer params = settings;
        final ChannelParams channelParams = ((ChannelDevice) params.slots[targetIndex].device).params;
        final boolean wasActive = channelParams.active;
        // The channel is made inactive while the browser is open. Only the cancel path restores
        // it; choosing a file leaves active false here.
        if (wasActive) {
            channelParams.active = false;
            params.onSlotChanged(targetIndex);
        }
        // The parent entry is offered only for folder type 3.
        FileBrowserDialog fc = new FileBrowserDialog(activity, 1)
            .setFolderType(folderType)
            .setShowUpEntry(folderType == 3 ? PresetStrings.showParent : false)
            .setInitialName(ViewUtil.slotName(targetIndex) + ": ")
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
                    resetTrackPatterns(targetIndex);
                    settings.onSlotChanged(targetIndex);
                    lastRenamedName = name;
                }
            })
            .setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling resets the channel and puts back the active state it had before
                    // browsing.
                    cancelPendingThread();
                    resetChannel(targetIndex);
                    if (wasActive) {
                        channelParams.active = true;
                        settings.onSlotChanged(targetIndex);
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
            fc.setActionButton(resources.getString(Strings.extraAction), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNoteDialog();
                }
            });
        }
        fc.show();
    }

    /**
     * Confirmation is asked only for non-preload loads when shouldConfirm says so. In every other
     * case the loader opens at once, and the confirmed callback always sees isPreload false.
     */
    public void applyValueChange(final int targetIndex, final boolean isPreload) {
        if (!isPreload && ConfirmDialogs.shouldConfirm(activity, 1)) {
            ConfirmDialogs.confirm(activity, 5, ViewUtil.trackName(targetIndex) + ": ", 1, new Callback() {
                @Override
                public void onConfirmed() {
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
        ViewUtil.styleRoot(v.findViewById(Ids.contentRoot));

        CustomButton versionButton = ViewUtil.button(v, Ids.versionButton);
        versionButton.setText(versionButton.getText() + " " + AppInfo.versionLabel);
        versionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVersionClicked();
            }
        });

        CustomButton infoButton = ViewUtil.button(v, Ids.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInfoClicked();
            }
        });

        CustomButton privacyButton = ViewUtil.button(v, Ids.privacyButton);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyDialog.show(activity);
            }
        });

        if (AppFlags.linksEnabled()) {
            CustomButton websiteButton = ViewUtil.button(v, Ids.websiteButton);
            websiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkDialogs.confirmOpen(activity, new Callback() {
                        @Override
                        public void onConfirmed() {
                            // If no app can handle the VIEW intent, ActivityNotFoundException is
                            // swallowed and the tap does nothing. The other link buttons follow
                            // the same pattern.
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResourcesF(SoundSetController.this).getString(Strings.websiteUrl)));
                                dispatchIntentQ(SoundSetController.this, i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton manualButton = ViewUtil.button(v, Ids.manualButton);
            manualButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkDialogs.confirmOpen(activity, new Callback() {
                        @Override
                        public void onConfirmed() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResourcesU(SoundSetController.this).getString(Strings.manualUrl)));
                                dispatchIntentV(SoundSetController.this, i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton videosButton = ViewUtil.button(v, Ids.videosButton);
            videosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkDialogs.confirmOpen(activity, new Callback() {
                        @Override
                        public void onConfirmed() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResourcesW(SoundSetController.this).getString(Strings.videosUrl)));
                                dispatchIntentX(SoundSetController.this, i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton forumButton = ViewUtil.button(v, Ids.forumButton);
            forumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkDialogs.confirmOpen(activity, new Callback() {
                        @Override
                        public void onConfirmed() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResourcesY(SoundSetController.this).getString(Strings.forumUrl)));
                                dispatchIntentZ(SoundSetController.this, i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton newsButton = ViewUtil.button(v, Ids.newsButton);
            newsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkDialogs.confirmOpen(activity, new Callback() {
                        @Override
                        public void onConfirmed() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResourcesA(SoundSetController.this).getString(Strings.newsUrl)));
                                dispatchIntentG(SoundSetController.this, i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton storeButton = ViewUtil.button(v, Ids.storeButton);
            storeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Store links go through their own confirmation rather than the web link one.
                    LinkDialogs.confirmOpenStore(activity, new Callback() {
                        @Override
                        public void onConfirmed() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResourcesH(SoundSetController.this).getString(Strings.storeUrl)));
                                dispatchIntentI(SoundSetController.this, i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton otherAppsButton = ViewUtil.button(v, Ids.otherAppsButton);
            otherAppsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkDialogs.confirmOpenStore(activity, new Callback() {
                        @Override
                        public void onConfirmed() {
                            try {
                                Intent i = Intents.create("android.intent.action.VIEW",
                                        Uri.parse(getResourcesJ(SoundSetController.this).getString(Strings.otherAppsUrl)));
                                dispatchIntentK(SoundSetController.this, i);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
            });

            CustomButton contactButton = ViewUtil.button(v, Ids.contactButton);
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Contact first passes the privacy dialog and then the mail confirmation
                    // before the mail intent is built.
                    PrivacyPolicyDialog.showIfNeeded(activity, new Callback() {
                        @Override
                        public void onConfirmed() {
                            LinkDialogs.confirmMail(activity, new Callback() {
                                @Override
                                public void onConfirmed() {
                                    try {
                                        // The subject is URI-encoded because it holds spaces, a
                                        // colon and parentheses that would otherwise break the
                                        // mailto query.
                                        String subject = Branding.appName() + " : Contact (" + AppInfo.buildInfo() + ")";
                                        Intent i = Intents.create("android.intent.action.VIEW",
                                                Uri.parse("mailto:" + AppInfo.contactAddress + "?subject=" + Uri.encode(subject)));
                                        dispatchIntentL(SoundSetController.this, i);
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
        ViewUtil.hide(v, Ids.websiteButton);
        ViewUtil.hide(v, Ids.manualButton);
        ViewUtil.hide(v, Ids.videosButton);
        ViewUtil.hide(v, Ids.forumButton);
        ViewUtil.hide(v, Ids.newsButton);
        ViewUtil.hide(v, Ids.storeButton);
        ViewUtil.hide(v, Ids.contactButton);
    }

    public void updatePositiveButton(InputState state) {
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
        ViewUtil.styleRoot(v.findViewById(Ids.contentRoot));

        CustomButton patternsBtn = ViewUtil.button(v, Ids.patternListButton);
        patternsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPatternList();
            }
        });

        CustomButton scenesBtn = ViewUtil.button(v, Ids.sceneButton);
        scenesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncSceneDisplay();
            }
        });

        // Tap and long press both open the save dialog but pass different second flags.
        View saveButton = ViewUtil.view(v, Ids.saveButton, true);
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

        ViewUtil.button(v, Ids.loadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoadingChanged(true);
            }
        });

        // The first argument picks one of three parameters (0, 1 or 2). The third argument is 0 to
        // decrement and 1 to increment.
        ViewUtil.button(v, Ids.firstDecButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(0, -1, 0, true);
            }
        });

        ViewUtil.button(v, Ids.firstIncButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(0, -1, 1, true);
            }
        });

        ViewUtil.button(v, Ids.thirdDecButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(2, -1, 0, true);
            }
        });

        ViewUtil.button(v, Ids.thirdIncButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(2, -1, 1, true);
            }
        });

        ViewUtil.button(v, Ids.secondDecButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(1, -1, 0, true);
            }
        });

        ViewUtil.button(v, Ids.secondIncButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPadParams(1, -1, 1, true);
            }
        });
    }

    public void populateNoteList(ListView listView, final int categoryIndex) {
        final Resources resources = resources();
        final PresetInfo info = ScreenListener.presetInfo(categoryIndex);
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
                holder.value.setText(ScreenListener.formatValue(info.value(IDs[position]), categoryIndex, resources));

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
}
