package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomTabHost;
import java.util.HashSet;
import java.util.Set;
import sampling.SampleData;

/**
 * Base screen holding the shared sample and transport state. The static fields are shared by every
 * instance, while the dialog guard and selection fields belong to each instance.
 */
public abstract class SoundSetController extends BaseScreen {

    public static boolean editLocked;

    public static Dialog activeDialog = null;

    public static FilterControl filterControl;

    public static LoadParams loadParams;

    public static Toast toast;

    public AlertDialog alertDialog = null;

    public static PendingTask pendingTask = null;

    public boolean busy = false;

    public int selectedIndex;

    public static String lastSampleName = null;

    public static int lastPatternIndex = -1;

    public static String currentFileName = null;

    /**
     * Starts at most one background task across all instances, because pendingTask is static. It
     * also does nothing unless the root container is currently viewRoot. Being synchronized keeps
     * two callers from both seeing null and starting two tasks.
     */
    public synchronized void startPlaybackThread(EffectBank callback) {
        if (pendingTask == null) {
            ViewGroup viewGroup = getRootContainer();
            if (viewGroup != viewRoot) {
                return;
            }
            pendingTask = new PendingTask(callback, 1000L);
            // Runs at minimum priority so the task yields to UI and audio threads.
            pendingTask.setPriority(Thread.MIN_PRIORITY);
            pendingTask.start();
        }
    }

    public int currentIndex;

    public String currentName;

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
                String channelName = program < 0 ? resources.getString(ResourceIds4.noChannel) : ViewUtil.getLabel(program);
                rowHolder.title.setText(name);

                SampleSlot slot = sampleData.slots[position];
                // Key text precedence: the full range first, then a single note when note >= 0,
                // then the octave. A negative octave shows "no key"; otherwise flat selects the
                // alternate format.
                boolean isFull = slot.all;
                if (isFull) {
                    keyDesc = NoteNameFormatter.formatMax(LimitsHolder.maxValue);
                } else {
                    int singleNote = slot.note;
                    if (singleNote >= 0) {
                        keyDesc = NoteNameFormatter.format(singleNote);
                    } else {
                        int lowNote = slot.octave;
                        if (lowNote < 0) {
                            keyDesc = resources.getString(ResourceIds4.noKey);
                        } else if (slot.flat) {
                            keyDesc = NoteNameFormatter.formatAlt(lowNote);
                        } else {
                            keyDesc = NoteNameFormatter.formatPlain(lowNote);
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
    public void startCapture(final SampleData sample) {
        if (filterControl != null) {
            filterControl.startPlayback();
        }
        if (LimitsHolder.isCaptureBlocked()) {
            return;
        }
        // The steps run in this order: the recorder source is set on sample before the sample is
        // stored, and the capture is finished before the playback task starts. On any exception
        // the pending task is released and finishCapture still runs, so a failed capture does not
        // leave capture mode open.
        BackgroundTasks.submit(7, new Runnable() {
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
                applyWithPermission(PresetStrings.DEFAULT_FLAG);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.secondaryActionButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmSceneAction(-1, PresetStrings.DEFAULT_FLAG);
            }
        });
        ViewUtil.findButton(view, ResourceIds2.tertiaryActionButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showOptionsDialog(-1, PresetStrings.DEFAULT_FLAG);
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
                        bindExtraTab(page7);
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
        Dialog tabDialog = new DialogBuilder(activity).setOnShowListener(onShowListener).setView(view).create();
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
                showTuningDialog(26);
            }
        });

        CustomButton button2 = ViewUtil.findButton(view, ResourceIds2.tuningButton27);
        button2.setText(resources.getString(ResourceIds4.tuningButton27Label));
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showTuningDialog(27);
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
                showCopyToDialog(listView, sampleData, position);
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
        ProgressModel.shared.reset();
        ProgressModel.shared.clear();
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
        final int oct1 = 1;
        CustomButton button1 = (CustomButton) ViewUtil.findButton(view, ResourceIds2.valueButton14);
        button1.setText(resources.getString(ResourceIds4.stepFormat, new Object[]{Integer.valueOf(oct1)}));
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(14);
            }
        });
        CustomButton button2 = (CustomButton) ViewUtil.findButton(view, ResourceIds2.valueButton15);
        button2.setText(resources.getString(ResourceIds4.stepAltFormat, new Object[]{Integer.valueOf(oct1)}));
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(15);
            }
        });

        final int oct3 = 3;
        CustomButton button3 = (CustomButton) ViewUtil.findButton(view, ResourceIds2.valueButton12);
        button3.setText(resources.getString(ResourceIds4.stepFormat, new Object[]{Integer.valueOf(oct3)}));
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetValueDefault(12);
            }
        });
        CustomButton button4 = (CustomButton) ViewUtil.findButton(view, ResourceIds2.valueButton13);
        button4.setText(resources.getString(ResourceIds4.stepAltFormat, new Object[]{Integer.valueOf(oct3)}));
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
    public void wireControls(final FilterControl filters, final LoadParams loads, final SampleData sample) {
        filters.playButton.setOnClickListener(new View.OnClickListener() {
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

                            Resources resources = getResourcesM(SoundSetController.this);
                            Object[] args = new Object[1];
                            Object[] args1 = new Object[2];
                            Object optionsName = PresetStrings.getName(5);
                            args1[0] = optionsName;
                            args1[1] = "";
                            String title = new StringBuilder().append(resources.getString(ResourceIds4.confirmTitleFormat, args1)).append("?\n")
                                    .append(resources.getString(ResourceIds4.confirmTitleSuffix)).toString();
                            args[0] = optionsName;
                            String message = resources.getString(ResourceIds4.confirmMessageFormat, args);
                            new DialogBuilder(activity)
                                    .setTitle(title, ButtonImages.get(Icons.DIALOG_ICON))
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
                PreferenceStore prefs = PreferenceStore.from(activity);
                // The hint is shown only while the "showSePlayStopRecConfirm" preference is true
                // (default true) and recording was off when the click began.
                if (prefs.getBoolean("showSePlayStopRecConfirm", true) && !currentRecordingState) {
                    if (shouldRetryPoll()) {
                        Resources resources1 = getResourcesN(SoundSetController.this);
                        DialogActions.showConfirm(activity, resources1.getString(ResourceIds4.recHintTitle), resources1.getString(ResourceIds4.recHintMessage), "showSePlayStopRecConfirm");
                    }
                }
            }
        });
        filters.playButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                startPlaybackThreadWithSample(sample, 6, false, null, null, null, -1, false, 1, false);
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
                PreferenceStore prefs = PreferenceStore.from(activity);
                // Unlike the play button, this hint depends on playing and armed having been off
                // at the start of the click, not on recording.
                if (prefs.getBoolean("showSePlayStopRecConfirm", true) && !currentPlayingState && !currentArmedState) {
                    if (shouldRetryPoll()) {
                        Resources resources1 = getResourcesO(SoundSetController.this);
                        DialogActions.showConfirm(activity, resources1.getString(ResourceIds4.recHintTitle), resources1.getString(ResourceIds4.recHintMessage), "showSePlayStopRecConfirm");
                    }
                }
            }
        });
        filters.recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean currentPlayingState = filters.playing;
                boolean currentArmedState = filters.armed;
                boolean currentRecordingState = filters.recording;
                // Recording without playing starts a capture, asking first when loads reports
                // modifications. When recording and playing are both on, neither branch runs and
                // only the hint check follows.
                if (currentRecordingState && !currentPlayingState) {
                    if (loads.isModified()) {
                        Resources resources = getResourcesP(SoundSetController.this);
                        Object[] args = new Object[1];
                        Object[] args1 = new Object[2];
                        Object optionsName = PresetStrings.getName(5);
                        args1[0] = optionsName;
                        args1[1] = "";
                        String title = new StringBuilder().append(resources.getString(ResourceIds4.confirmTitleFormat, args1)).append("?\n")
                                .append(resources.getString(ResourceIds4.confirmTitleSuffix)).toString();
                        args[0] = optionsName;
                        String message = resources.getString(ResourceIds4.confirmMessageFormat, args);
                        new DialogBuilder(activity)
                                .setTitle(title, ButtonImages.get(Icons.DIALOG_ICON))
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
                PreferenceStore prefs = PreferenceStore.from(activity);
                if (prefs.getBoolean("showSePlayStopRecConfirm", true) && !currentPlayingState && !currentArmedState) {
                    if (shouldRetryPoll()) {
                        Resources resources1 = getResourcesR(SoundSetController.this);
                        DialogActions.showConfirm(activity, resources1.getString(ResourceIds4.recHintTitle), resources1.getString(ResourceIds4.recHintMessage), "showSePlayStopRecConfirm");
                    }
                }
            }
        });
        filters.recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                // Long press toggles looping and mirrors the new state in loads, in filters and in
                // the button label, for example "Loop: ON".
                boolean newLoopState = !loads.isLooping();
                loads.setLooping(newLoopState);
                filters.setLoopState(newLoopState);
                filters.recordButton.setLabel("Loop: ".concat(newLoopState ? "ON" : "OFF"));
                return true;
            }
        });
        filters.previousButton.setOnClickListener(new View.OnClickListener() {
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
        filters.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String nextFile = loads.getNextName();
                if (nextFile != null) {
                    stopAllPlayback();
                    loadSampleFile(nextFile, false, false);
                }
            }
        });
        filters.fileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showFileMenu();
            }
        });
        filters.tuningButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onValueChanged(loads.bank, loads.program, false);
            }
        });
        filters.presetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPresetDialog();
            }
        });
        filters.settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingsDialog();
            }
        });
        filters.settingsButton2.setOnClickListener(new View.OnClickListener() {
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

}
