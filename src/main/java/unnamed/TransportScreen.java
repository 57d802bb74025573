/*
 * Drives an abstract Android transport screen: it builds play, stop and record buttons, a tinted
 * progress bar, a volume bar, toggle and loop buttons and several dialogs, all acting on an
 * inherited settings object. attachToGroup sets things up in order: initScreen, then the button
 * row through itemClickListener and bindRowButtons, then setupControls, then the exit, menu and
 * settings buttons. The progress bar's middle layer is tinted from filterColors:
 * updateProgressFilter turns a 0–100 value into an index and posts filterUpdater, which reads the
 * shared filterIndex and progressDrawable. Three dialog fields are non-null only while their
 * dialog is open, which blocks a second copy. confirmRecordToggle and confirmPlayToggle share
 * recordConfirmDialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.gstompercommon.AudioPlaybackService;
import com.jalvilix.gstompercommon.GprdBaseActivity;

/**
 * Abstract screen that owns the transport row, the progress and volume bars and three tracked
 * pop-up dialogs. It relies on inherited members such as settings, activity, childScreen, findView
 * and getResources. A subclass that overrides bindRowButtons reaches the row through
 * itemClickListener.
 */
public abstract class TransportScreen extends BaseScreen {
    /**
     * Optional delegate, and every use checks it for null first. It receives settings requests,
     * activity results and control-state events before the superclass does. On destroy it is told
     * onDestroy and then cleared.
     */
    public ScreenListener resultHandler;

    /**
     * Created in setupControls, and its callback copies ProgressModel.value into the progress bar.
     * It stays null until then, so onDestroy cancels it only when it exists.
     */
    public ChannelBank progressTimer;

    /**
     * Middle layer of the progress bar's drawable, replaced by each resetProgressBar call.
     * filterUpdater tints it, so it must be set before that Runnable first runs.
     */
    public Drawable progressDrawable;

    /**
     * Tint table indexed by filterIndex. Index 0 is used for progress at or below 40, and the last
     * index for progress at or above 95.
     */
    public final LightingColorFilter[] filterColors;
    /**
     * Highest valid index into filterColors. It is kept as a float so that the scale factor in
     * updateProgressFilter is computed in floating point and not by integer division.
     */
    public final float maxFilterIndex;

    /**
     * Index of the filter last scheduled for the progress drawable. updateProgressFilter posts a
     * new tint only when the index it computes differs from this one.
     */
    public int filterIndex;
    /**
     * Reads filterIndex when it runs, not when it is posted. Several posts queued before it runs
     * therefore all apply the latest index.
     */
    public Runnable filterUpdater;

    /**
     * Each of these three fields is non-null only while its dialog exists. The matching show
     * method returns early while it is set, and the dialog's dismiss listener sets it back to
     * null.
     */
    public Dialog metronomeDialog;
    public Dialog countInDialog;
    public Dialog volumeDialog;

    /**
     * Binder handed to bindPanelControls. It forwards to this object's bindRowButtons, so a
     * subclass override is the version that runs.
     */
    public ViewUtil.RowBinder itemClickListener;

    /** The permission confirmation on show; its callbacks clear it */
    public ConfirmDialog recordConfirmDialog;

    /**
     * Fills the filter table first, because maxFilterIndex is derived from its length, and starts
     * with every dialog closed. No views are touched here; they are looked up later from
     * attachToGroup.
     */
    public TransportScreen(GprdBaseActivity host, Integer contentResId) {
        super(host, contentResId);

        filterColors = ColorFilters.createFilters();
        maxFilterIndex = filterColors.length - 1;

        filterIndex = 0;
        filterUpdater = new Runnable() {
            @Override
            public void run() {
                progressDrawable.setColorFilter(filterColors[filterIndex]);
            }
        };

        metronomeDialog = null;
        countInDialog = null;
        volumeDialog = null;

        itemClickListener = new ViewUtil.RowBinder() {
            @Override
            public void bindRowButtons(RowViews controls) {
                TransportScreen.this.bindRowButtons(controls);
            }
        };
    }

    /**
     * Asks for confirmation before recording is turned on from a toggle. ConfirmDialog gets four
     * callbacks. Confirm calls onRecordToggled with true and clears the field. The content
     * callback also clears it, and cancel unchecks the toggle. The fourth callback shows a
     * rationale dialog through DialogActions.showConfirm; its continue action shows the same
     * ConfirmDialog again, and its cancel unchecks the toggle.
     */
    public void confirmRecordToggle(final CompoundButton button) {
        final Resources resources = getResources();
        // Shared by the ConfirmDialog content and the rationale dialog, so declining in either
        // place leaves the toggle unchecked.
        final Callback onCancel = new Callback() {
            @Override
            public void onComplete() {
                button.setChecked(false);
            }
        };
        // The 7 is passed through to ConfirmDialog as it stands. confirmPlayToggle writes this
        // same field, so only one of the two confirmations is tracked at a time.
        recordConfirmDialog = new ConfirmDialog(activity, 7,
                new Callback() {
                    @Override
                    public void onComplete() {
                        // RecordingSettings changes only here, after confirmation. Until then the
                        // toggle shows as checked while recording settings stay as they were.
                        onRecordToggled(button, true);
                        recordConfirmDialog = null;
                    }
                },
                new ConfirmDialog.Content(
                        resources.getString(ResourceIds4.recordConfirmTitle),
                        resources.getString(ResourceIds4.recordConfirmMessage, AppFlags.APP_NAME),
                        new Callback() {
                            @Override
                            public void onComplete() {
                                recordConfirmDialog = null;
                            }
                        },
                        onCancel
                ),
                new Callback() {
                    @Override
                    public void onComplete() {
                        Resources res = activity.getResources();
                        DialogActions.showConfirm(activity,
                                res.getString(ResourceIds4.recordRationaleTitle),
                                res.getString(ResourceIds4.recordRationaleMessage, AppFlags.APP_NAME),
                                true,
                                res.getString(ResourceIds4.rationaleContinueLabel),
                                new Callback() {
                                    @Override
                                    public void onComplete() {
                                        // Re-shows the instance held in the field once the
                                        // rationale is accepted, so the user returns to the same
                                        // confirmation.
                                        recordConfirmDialog.show();
                                    }
                                },
                                onCancel);
                    }
                }
        );
        recordConfirmDialog.show();
    }

    /**
     * Same confirm flow as confirmRecordToggle, but for the count-in toggle. Confirming calls
     * settings.setMuted2(true) and clears the field. The rationale and cancel paths mirror the
     * record version, and cancel unchecks the toggle.
     */
    public void confirmPlayToggle(final CustomToggleButton button) {
        final Resources resources = getResources();
        final Callback onCancel = new Callback() {
            @Override
            public void onComplete() {
                button.setChecked(false);
            }
        };
        recordConfirmDialog = new ConfirmDialog(activity, 6,
                new Callback() {
                    @Override
                    public void onComplete() {
                        settings.setMuted2(true);
                        // The service starts only when the sequence is already running. If
                        // playback is stopped, the play button's handler starts the service later,
                        // when it sees muted set and nothing playing.
                        if (settings.isRunning()) {
                            AudioPlaybackService.start(activity.getApplicationContext());
                        }
                        recordConfirmDialog = null;
                    }
                },
                new ConfirmDialog.Content(
                        resources.getString(ResourceIds4.playbackConfirmTitle),
                        resources.getString(ResourceIds4.playbackConfirmMessage, AppFlags.APP_NAME),
                        new Callback() {
                            @Override
                            public void onComplete() {
                                recordConfirmDialog = null;
                            }
                        },
                        onCancel
                ),
                new Callback() {
                    @Override
                    public void onComplete() {
                        Resources res = activity.getResources();
                        DialogActions.showConfirm(activity,
                                res.getString(ResourceIds4.playbackRationaleTitle),
                                res.getString(ResourceIds4.playbackRationaleMessage, AppFlags.APP_NAME),
                                true,
                                res.getString(ResourceIds4.rationaleContinueLabel),
                                new Callback() {
                                    @Override
                                    public void onComplete() {
                                        recordConfirmDialog.show();
                                    }
                                },
                                onCancel);
                    }
                }
        );
        recordConfirmDialog.show();
    }

    /**
     * Maps a 0–100 progress value to a filter index. Values up to 40 give 0, values from 95 up
     * give maxFilterIndex, and the 55 steps in between scale linearly with rounding. Example with
     * 12 filters: maxFilterIndex is 11 and diffFactor is 0.2. Progress 70 gives diff 30, and 30 ×
     * 0.2 + 0.5 = 6.5, which truncates to index 6.
     */
    public void updateProgressFilter(int smoothProgress, HorizontalProgressBar bar) {
        int threshold = 40;
        float diffFactor = maxFilterIndex / (95 - threshold);
        float diff = smoothProgress <= threshold ? 0 : (smoothProgress >= 95 ? 95 - threshold : smoothProgress - threshold);
        // Adding 0.5 before the int cast rounds to the nearest index. diff is clamped to 0–55 and
        // 55 × diffFactor equals maxFilterIndex, so the result stays inside the table.
        int newFilterIndex = (int) (diff * diffFactor + 0.5F);
        if (newFilterIndex != filterIndex) {
            filterIndex = newFilterIndex;
            // Posting sends setColorFilter through the bar's UI message queue whatever thread
            // calls this. No post is made while the band stays the same.
            bar.post(filterUpdater);
        }
    }

    /**
     * Wires the play, stop and record buttons. Clicks change transport state through settings,
     * start or stop AudioPlaybackService and may show a notice whose preference key is passed
     * along. Long presses open the volume, count-in and metronome dialogs. settings.bindToolbar
     * runs last, after every listener is in place.
     */
    public void bindRowButtons(RowViews controls) {
        controls.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are read before startPlayback, which can change them. The service
                // and notice decisions below therefore use the state from before the click.
                boolean wasPlaying = settings.isRunning();
                boolean wasArmed = settings.recordArmed;
                settings.startPlayback(true, false, true);
                // With background play on and the sequence not playing, the service is started. If
                // it was already playing, the service is stopped. Otherwise nothing is done.
                if (settings.muted && !wasPlaying) {
                    AudioPlaybackService.start(activity.getApplicationContext());
                } else if (wasPlaying) {
                    AudioPlaybackService.stop(activity.getApplicationContext());
                }
                Context context = view.getContext();
                // The notice needs three things: the preference (default true), a record arm from
                // before the click, and ViewUtil.isFeatureEnabled(). The same preference key is
                // handed to showNotice.
                if (PreferenceStore.get(context).getBoolean("showPlayStopRecConfirm", true) && wasArmed && ViewUtil.isFeatureEnabled()) {
                    DialogActions.showNotice(context,
                            context.getResources().getString(ResourceIds4.playStopRecConfirmTitle),
                            context.getResources().getString(ResourceIds4.playStopRecConfirmMessage, context.getResources().getString(ResourceIds4.recordLabel), context.getResources().getString(ResourceIds4.playStopLabel)),
                            "showPlayStopRecConfirm");
                }
            }
        });

        controls.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean wasPlaying = settings.isRunning();
                // The service is stopped on every stop click, whatever the prior state. Only the
                // notice depends on whether playback was running before the stop.
                settings.stopPlayback(true, true, false);
                AudioPlaybackService.stop(activity.getApplicationContext());
                Context context = view.getContext();
                if (PreferenceStore.get(context).getBoolean("showPlayStopRecConfirm", true) && wasPlaying && ViewUtil.isFeatureEnabled()) {
                    DialogActions.showNotice(context,
                            context.getResources().getString(ResourceIds4.playStopRecConfirmTitle),
                            context.getResources().getString(ResourceIds4.playStopRecConfirmMessage, context.getResources().getString(ResourceIds4.recordLabel), context.getResources().getString(ResourceIds4.playStopLabel)),
                            "showPlayStopRecConfirm");
                }
            }
        });

        controls.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Note that this reads muteAll, whereas the start check below reads background
                // play. These are two different fields.
                boolean wasMuted = settings.queueEnabled;
                boolean wasArmed = settings.recordArmed;
                boolean canRecord = settings.canStart();
                settings.setRecordEnabled(true);
                // The service starts only when muted is set and canStart() was true before
                // recording was enabled.
                if (settings.muted && canRecord) {
                    AudioPlaybackService.start(activity.getApplicationContext());
                }
                Context context = view.getContext();
                PreferenceStore.PreferencesAccess store = PreferenceStore.get(context);
                boolean showPlayStopConfirm = store.getBoolean("showPlayStopRecConfirm", true);
                boolean showPausedSongConfirm = store.getBoolean("showPausedSongRecConfirm", true);
                // While wasMuted is true, no notice is shown. Otherwise the paused-song notice
                // comes first, when recording was already armed, its preference is on and the song
                // is paused. Failing that, the play/stop notice shows if its preference and the
                // feature flag allow it.
                if (!wasMuted) {
                    if (wasArmed && showPausedSongConfirm && settings.isPaused()) {
                        Resources resources = context.getResources();
                        DialogActions.showNotice(context,
                                resources.getString(ResourceIds4.pausedSongRecConfirmTitle),
                                resources.getString(ResourceIds4.pausedSongRecConfirmMessage),
                                "showPausedSongRecConfirm");
                    } else if (showPlayStopConfirm && ViewUtil.isFeatureEnabled()) {
                        DialogActions.showNotice(context,
                                context.getResources().getString(ResourceIds4.playStopRecConfirmTitle),
                                context.getResources().getString(ResourceIds4.playStopRecConfirmMessage, context.getResources().getString(ResourceIds4.recordLabel), context.getResources().getString(ResourceIds4.playStopLabel)),
                                "showPlayStopRecConfirm");
                    }
                }
            }
        });

        // Each long-press handler returns true, which consumes the event so the button's click
        // listener does not also fire. Record opens the metronome dialog, stop the count-in dialog
        // and play the volume dialog.
        controls.recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showMetronomeDialog();
                return true;
            }
        });
        controls.stopButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showCountInDialog();
                return true;
            }
        });
        controls.playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showVolumeDialog();
                return true;
            }
        });

        // Handed the row only after all six listeners are set.
        settings.bindToolbar(controls);
    }

    /**
     * Makes a view open the volume dialog on tap and offer a reset on long press. While
     * settings.initialized is false, the long press returns false, so the event is not consumed
     * and no dialog appears. Otherwise OK calls settings.startDefault and Cancel dismisses.
     */
    public void setupLongPressMenu(View view) {
        final Resources resources = getResources();
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVolumeDialog();
            }
        });
        view.setLongClickable(true);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!settings.initialized) {
                    return false;
                }
                (new DialogBuilder(activity))
                        .setTitle(resources.getString(ResourceIds4.resetDialogTitle))
                        .setMessage(resources.getString(ResourceIds4.resetDialogMessage))
                        .setPositiveButton(resources.getString(ResourceIds4.okLabel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                settings.startDefault();
                            }
                        })
                        .setNegativeButton(resources.getString(ResourceIds4.cancelLabel), DialogListeners.DISMISS).show();
                return true;
            }
        });
    }

    /**
     * Tap and long press both open the name dialog. The long press returns true, so a tap is not
     * also delivered.
     */
    public void bindSimpleClick(View view) {
        getResources();
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNameDialog();
            }
        });
        view.setLongClickable(true);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showNameDialog();
                return true;
            }
        });
    }

    /**
     * Looks up and styles the title, info, status, progress and volume views and the toggle and
     * loop buttons, and collects them in a ControlViews. It hands that, with a ProgressBinder
     * holding the volume bar, to settings.bindControls. resetProgressBar runs before the first
     * setProgressValue, so progressDrawable exists when filterUpdater runs. Four views then get
     * the long-press menu, and the title gets the name dialog.
     */
    public void setupControls() {
        final Resources resources = getResources();
        final ControlViews controls = new ControlViews();

        controls.titleView = (DynamicTextView) findView(ResourceIds2.titleText);
        controls.sectionView = findView(ResourceIds2.titleSection);
        ViewUtil.linkLabel(controls.sectionView, controls.titleView, 3);

        controls.infoView = (DynamicTextView) findView(ResourceIds2.infoText);
        ViewUtil.setupTextView(controls.infoView);
        controls.statusView = (DynamicTextView) findView(ResourceIds2.statusText);
        ViewUtil.setupTextView(controls.statusView);
        // 0x33000000 is black at alpha 0x33, about 20% opacity, placed behind the status text.
        controls.statusView.setBackgroundColor(0x33000000);
        controls.statusText = resources.getString(ResourceIds4.statusText);
        controls.infoText = resources.getString(ResourceIds4.infoText);

        TextView progressText = (TextView) findView(ResourceIds2.progressLabel);
        ViewUtil.setupTextView(progressText);

        resetProgressBar();
        final HorizontalProgressBar progressBar = (HorizontalProgressBar) findView(ResourceIds2.progressBar);
        // A 0–100 range matches the scale that updateProgressFilter's 40 and 95 thresholds work
        // on.
        progressBar.setMax(100);

        // The callback reads ProgressModel.value fresh on each run. It passes the value through
        // setProgressValue, so the tint and the bar value change together. onDestroy cancels this
        // timer.
        progressTimer = new ChannelBank(5000, 1, new EffectBank() {
            @Override
            public void execute() {
                int target = ProgressModel.value;
                setProgressValue(target, progressBar);
            }
        }, true);
        // The model is reset and its value applied once at once, so the bar and its tint are set
        // before the timer first fires.
        ProgressModel.reset();
        int initialProgress = ProgressModel.value;
        setProgressValue(initialProgress, progressBar);

        TextView volumeText = (TextView) findView(ResourceIds2.volumeLabel);
        ViewUtil.setupTextView(volumeText);

        ProgressBinder progressBinder = new ProgressBinder();

        final HorizontalProgressBar volumeBar = (HorizontalProgressBar) findView(ResourceIds2.volumeBar);
        // The volume bar uses 0–128 and its own drawable set. Only progressDrawable is tinted by
        // filterColors, so this bar never changes colour.
        volumeBar.setMax(128);
        volumeBar.setProgressDrawable(ProgressDrawables.create(
                ButtonImages.load("rprogress_h_bg.9.png"),
                ButtonImages.load("rprogress_h_prim.9.png"),
                ButtonImages.load("rprogress_h_sec.9.png")));
        progressBinder.progressBar = volumeBar;

        controls.toggleButton = (CustomToggleButton) findView(ResourceIds2.toggleButton);
        // Both buttons share the inherited pressListener, and each gets its own handler from
        // createPressHandler.
        controls.toggleButton.setPressListeners(pressListener, createPressHandler());
        // Plain and selected backgrounds are both stored in ControlViews, and the plain one is
        // applied now.
        controls.toggleOnDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), null);
        controls.toggleSelectedDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), null);
        controls.toggleButton.setBackground(controls.toggleOnDrawable);

        controls.toggleButton.setCustomTextBoxFactor(0.30650663F);
        controls.toggleButton.setMaxLines(2);
        controls.toggleButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
        controls.toggleButton.setText(resources.getString(ResourceIds4.toggleLabel));

        // On large layouts, the loop and alternate states share one drawable pair and one label,
        // and the loop button gets no click listener later in this method. On other layouts, the
        // alternate state carries a mixer icon and label.
        if (AppFlags.LARGE_LAYOUT) {
            controls.loopButton = (CustomPaddingButton) findView(ResourceIds2.loopButton);
            controls.loopButton.setPressListeners(pressListener, createPressHandler());

            controls.alternateBackground = controls.loopBackground = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tsongmode.png", false));
            controls.alternatePressed = controls.loopPressed = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tsongmode.png", false));
            controls.loopLabel = resources.getString(ResourceIds4.songModeLabelLarge);
            controls.alternateLabel = resources.getString(ResourceIds4.songModeLabelLarge);

            controls.loopButton.setBackground(controls.loopBackground);
            ViewUtil.setLabel(controls.loopButton, controls.loopLabel);
        } else {
            controls.loopButton = (CustomPaddingButton) findView(ResourceIds2.loopButton);
            controls.loopButton.setPressListeners(pressListener, createPressHandler());

            controls.loopBackground = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tsongmode.png", false));
            controls.alternateBackground = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tmixer.png", false));
            controls.loopPressed = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tsongmode.png", false));
            controls.alternatePressed = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tmixer.png", false));
            controls.loopLabel = resources.getString(ResourceIds4.songModeLabel);
            controls.alternateLabel = resources.getString(ResourceIds4.mixerLabel);

            controls.loopButton.setBackground(controls.loopBackground);
            ViewUtil.setLabel(controls.loopButton, controls.loopLabel);
        }

        // settings receives the ControlViews only after every field has been filled, together with
        // the binder that holds the volume bar.
        settings.bindControls(controls, progressBinder);

        setupLongPressMenu(findView(ResourceIds2.infoPanel));

        setupLongPressMenu(findView(ResourceIds2.progressLabel));

        // This is the same view as controls.infoView, so it gets long-press handling on top of the
        // text setup above.
        setupLongPressMenu(findView(ResourceIds2.infoText));

        setupLongPressMenu(findView(ResourceIds2.volumeLabel));

        bindSimpleClick(controls.titleView);

        // In loop mode, settings.applyZoom runs first. Then pageMode 0 or 1 shows TOAST_A, 2 shows
        // TOAST_B, and any other value shows nothing. Outside loop mode, TOAST_C is shown.
        if (!AppFlags.LARGE_LAYOUT) {
            controls.loopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (controls.isLoopMode()) {
                        settings.applyZoom();
                        int pageMode = settings.pageMode;
                        if (pageMode != 0) {
                            switch (pageMode) {
                                case 1:
                                    activity.notifySecondaryScreen(ToastIds.TOAST_A);
                                    break;
                                case 2:
                                    activity.notifySecondaryScreen(ToastIds.TOAST_B);
                                    break;
                            }
                        } else {
                            activity.notifySecondaryScreen(ToastIds.TOAST_A);
                        }
                    } else {
                        activity.notifySecondaryScreen(ToastIds.TOAST_C);
                    }
                }
            });
        }
    }

    /**
     * Installs a fresh three-layer drawable on the progress bar and keeps its middle layer in
     * progressDrawable. It then sets filterIndex to 0 and posts filterUpdater, so the new drawable
     * starts with the first tint. The next updateProgressFilter call moves the tint to the band
     * for the current value.
     */
    public void resetProgressBar() {
        final HorizontalProgressBar progressBar = (HorizontalProgressBar) findView(ResourceIds2.progressBar);
        progressBar.setProgressDrawable(ProgressDrawables.create(
                ButtonImages.load("rprogress_h_bg.9.png"),
                progressDrawable = ButtonImages.load("rprogress_h_neutral.9.png"),
                ButtonImages.load("rprogress_h_neutral.9.png")
        ));
        filterIndex = 0;
        progressBar.post(filterUpdater);
    }

    /**
     * Works only when childScreen exists. childScreen is asked to dismiss its dialogs, and once
     * that completes the metronome dialog is dismissed too. With no childScreen, nothing is
     * dismissed.
     */
    public void dismissMenuDialogs() {
        if (childScreen != null) {
            childScreen.dismissAll(new Callback() {
                @Override
                public void onComplete() {
                    dismissMetronomeDialog();
                }
            });
        }
    }

    /**
     * Builds the tempo, meter and recording pop-up, one copy at a time. Seek bars and step buttons
     * write to settings, Limits and RecordingSettings directly, and labels are refreshed from
     * those sources. On dismiss, the RecordingSettings listener is removed, settings.clearPending
     * runs and volumeDialog is reset, so a later long press can open it again.
     */
    public void showVolumeDialog() {
        if (volumeDialog != null) {
            return;
        }

        final Resources resources = getResources();

        LayoutInflater inflater = LayoutInflater.from(activity);
        int volumePopupResId = LayoutIds.volumePopup;
        View volumeView = inflater.inflate(volumePopupResId, null);
        View volumeHeader = volumeView.findViewById(ResourceIds2.popupHeader);
        ViewUtil.styleTitle(volumeHeader);

        final VolumeBinding binding = new VolumeBinding();

        // The starting value is settings.getTempo(). It sets both the label and the 0–9790 seek
        // position, converted through AppFlags2.toProgress.
        float currentVolume = settings.getTempo();

        binding.label = (TextView) volumeView.findViewById(ResourceIds2.volumeValueLabel);
        binding.refresh(currentVolume);

        final SeekBar volumeSeek = (SeekBar) volumeView.findViewById(ResourceIds2.volumeSeek);
        binding.seekBar = volumeSeek;
        volumeSeek.setMax(9790);
        volumeSeek.setProgress(AppFlags2.toProgress(currentVolume));
        volumeSeek.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write back, through setParamFromIndex. The label refreshes on
                // every change, including programmatic ones, and reads settings rather than
                // progress.
                if (fromUser) {
                    settings.setParamFromIndex(progress, true, false);
                }
                binding.refresh(settings.getTempo());
            }
        });

        // Step buttons call settings.nudgeBpm. The one with id volumeDownLarge subtracts 1.0 and
        // volumeDownSmall subtracts 0.1. Further down, volumeUpLarge adds 1.0 and volumeUpSmall
        // adds 0.1. None of them touches the seek bar or label directly.
        CustomButton volumeDoubleDownButton = ViewUtil.enabledButton(volumeView, ResourceIds2.volumeDownLarge);
        volumeDoubleDownButton.setGravity(Gravity.CENTER);
        volumeDoubleDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.nudgeBpm(-1.0F);
            }
        });
        CustomButton volumeSingleDownButton = ViewUtil.enabledButton(volumeView, ResourceIds2.volumeDownSmall);
        volumeSingleDownButton.setGravity(Gravity.CENTER);
        volumeSingleDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.nudgeBpm(-0.1F);
            }
        });
        CustomButton volumeSingleUpButton = ViewUtil.enabledButton(volumeView, ResourceIds2.volumeUpLarge);
        volumeSingleUpButton.setGravity(Gravity.CENTER);
        volumeSingleUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.nudgeBpm(1.0F);
            }
        });
        CustomButton volumeDoubleUpButton = ViewUtil.enabledButton(volumeView, ResourceIds2.volumeUpSmall);
        volumeDoubleUpButton.setGravity(Gravity.CENTER);
        volumeDoubleUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.nudgeBpm(0.1F);
            }
        });

        View metronomeRow = volumeView.findViewById(ResourceIds2.meterRow);
        metronomeRow.setVisibility(View.VISIBLE);

        View metronomeStepRow = volumeView.findViewById(ResourceIds2.meterStepRow);
        DialogListeners.setMargins(metronomeStepRow, ViewUtil.PAD_H, ViewUtil.PAD_TOP, ViewUtil.PAD_H, ViewUtil.PAD_BOTTOM);

        // Seek positions 0–26 index this array directly, so it must hold at least 27 entries.
        // Limits.indexOf takes the denominator first and finds the current meter's position.
        final Limits.Entry[] signatures = Limits.entries();
        int currentNumerator = settings.getBeatCount();
        int currentDenominator = settings.getBeatDenominator();

        final TextView metronomeValueLabel = (TextView) volumeView.findViewById(ResourceIds2.meterValueLabel);
        // This label shows the formatted settings.getTempo() value. It is rewritten on every
        // change of the signature seek bar.
        metronomeValueLabel.setText(resources.getString(ResourceIds4.meterTempoFormat, TimeFormat.format(settings.getTempo())));

        int signatureIndex = Limits.indexOf(currentDenominator, currentNumerator);
        PreferenceStore.get(activity);
        final SeekBar signatureSeek = (SeekBar) volumeView.findViewById(ResourceIds2.meterSeek);
        signatureSeek.setMax(26);
        signatureSeek.setProgress(signatureIndex);
        signatureSeek.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags set the meter here. The step buttons set it themselves
                    // before moving the bar, and the programmatic change that follows only
                    // refreshes the label.
                    Limits.Entry signature = signatures[progress];
                    settings.setMeter(signature.beats, signature.division);
                }
                metronomeValueLabel.setText(resources.getString(ResourceIds4.meterTempoFormat, TimeFormat.format(settings.getTempo())));
            }
        });

        CustomButton metronomeSingleDownButton = ViewUtil.enabledButton(volumeView, ResourceIds2.meterDownButton);
        metronomeSingleDownButton.setGravity(Gravity.CENTER);
        metronomeSingleDownButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Steps one position down, clamped at 0. At position 0 the target stays 0
                        // and equals the current progress, so neither setMeter nor setProgress is
                        // called.
                        int targetProgress = signatureSeek.getProgress() - 1;
                        if (targetProgress < 0) {
                            targetProgress = 0;
                        }
                        if (targetProgress != signatureSeek.getProgress()) {
                            Limits.Entry[] signatures = Limits.entries();
                            Limits.Entry signature = signatures[targetProgress];
                            settings.setMeter(signature.beats, signature.division);
                            signatureSeek.setProgress(targetProgress);
                        }
                    }
                });
        CustomButton metronomeSingleUpButton = ViewUtil.enabledButton(volumeView, ResourceIds2.meterUpButton);
        metronomeSingleUpButton.setGravity(Gravity.CENTER);
        metronomeSingleUpButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Mirrors the down button, clamped at 26, the bar's maximum.
                        int targetProgress = signatureSeek.getProgress() + 1;
                        if (targetProgress > 26) {
                            targetProgress = 26;
                        }
                        if (targetProgress != signatureSeek.getProgress()) {
                            Limits.Entry[] signatures = Limits.entries();
                            Limits.Entry signature = signatures[targetProgress];
                            settings.setMeter(signature.beats, signature.division);
                            signatureSeek.setProgress(targetProgress);
                        }
                    }
                });

        View recordingRow = volumeView.findViewById(ResourceIds2.recordingRow);
        recordingRow.setVisibility(View.VISIBLE);

        View recordingStepRow = volumeView.findViewById(ResourceIds2.recordingStepRow);
        DialogListeners.setMargins(recordingStepRow, ViewUtil.PAD_H, ViewUtil.PAD_TOP, ViewUtil.PAD_H, ViewUtil.PAD_BOTTOM);

        final CustomToggleButton recordToggle;
        // RecordingSettings.isAvailable() decides which ViewUtil factory builds this toggle; the
        // option toggle below uses the same test.
        if (RecordingSettings.isAvailable()) {
            recordToggle = ViewUtil.toggleOn(volumeView, ResourceIds2.recordToggle);
        } else {
            recordToggle = ViewUtil.toggleOff(volumeView, ResourceIds2.recordToggle);
        }
        recordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompoundButton toggle = (CompoundButton) view;
                boolean on = toggle.isChecked();
                // On API level 37 and above, turning recording on goes through confirmRecordToggle
                // and waits for the user. Below that level, and for every turn-off,
                // onRecordToggled runs at once.
                if (on) {
                    if (Build.VERSION.SDK_INT >= 37) {
                        confirmRecordToggle(toggle);
                    } else {
                        onRecordToggled(toggle, on);
                    }
                } else {
                    onRecordToggled(toggle, on);
                }
            }
        });
        // Initial check and text mirror RecordingSettings: when active, the toggle shows the
        // formatted limit; otherwise it shows the off label.
        recordToggle.setChecked(RecordingSettings.isActive());
        if (RecordingSettings.isActive()) {
            recordToggle.setText(resources.getString(ResourceIds4.recordingActiveFormat, RecordingSettings.getLimit()));
        } else {
            recordToggle.setText(resources.getString(ResourceIds4.recordingOffLabel));
        }
        final CustomToggleButton recordToggleRef = recordToggle;
        // Posting to the toggle runs the text change on the UI thread, whatever thread reports the
        // count, and only while recording is active. The listener holds this dialog's toggle, and
        // the dismiss listener below sets it back to null.
        RecordingSettings.setListener(new RecordingSettings.Listener() {
            @Override
            public void onCountChanged(final int count) {
                if (RecordingSettings.isActive()) {
                    recordToggleRef.post(new Runnable() {
                        @Override
                        public void run() {
                            recordToggleRef.setText(resources.getString(ResourceIds4.recordingActiveFormat, count));
                        }
                    });
                }
            }
        });

        final CustomToggleButton optionToggle;
        if (RecordingSettings.isAvailable()) {
            optionToggle = ViewUtil.toggleOn(volumeView, ResourceIds2.optionToggle);
        } else {
            optionToggle = ViewUtil.toggleOff(volumeView, ResourceIds2.optionToggle);
        }
        optionToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompoundButton toggle = (CompoundButton) view;
                RecordingSettings.setOptionOn(toggle.isChecked());
            }
        });
        optionToggle.setChecked(RecordingSettings.isOptionOn());

        // This tempo comes from Limits, apart from the settings.getTempo() value shown above. The
        // seek bar spans MIN_TEMPO to 300, with progress = tempo − MIN_TEMPO, so position 0 is
        // MIN_TEMPO and the maximum is 300.
        int currentTempo = Limits.getCurrentTempo();

        final TextView tempoValueLabel = (TextView) volumeView.findViewById(ResourceIds2.tempoValueLabel);
        tempoValueLabel.setText(resources.getString(ResourceIds4.tempoFormat, TimeFormat.format(currentTempo)));

        final SeekBar tempoSeek = (SeekBar) volumeView.findViewById(ResourceIds2.tempoSeek);
        tempoSeek.setMax(300 - Limits.MIN_TEMPO);
        tempoSeek.setProgress(currentTempo - Limits.MIN_TEMPO);
        tempoSeek.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags that land on a tempo different from the current one apply it.
                // applyVolumeStep also persists state through the override near the end of this
                // class.
                if (fromUser) {
                    int targetBpm = progress + Limits.MIN_TEMPO;
                    if (targetBpm != Limits.getCurrentTempo()) {
                        applyVolumeStep(targetBpm);
                        tempoValueLabel.setText(resources.getString(ResourceIds4.tempoFormat, TimeFormat.format(targetBpm)));
                    }
                }
            }
        });
        CustomButton tempoSingleDownButton = ViewUtil.enabledButton(volumeView, ResourceIds2.tempoDownButton);
        tempoSingleDownButton.setGravity(Gravity.CENTER);
        tempoSingleDownButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clamps at MIN_TEMPO and applies even when the clamped value equals the
                        // current tempo. setProgress then fires the listener with fromUser false,
                        // so the step is not applied a second time.
                        int targetTempo = Limits.getCurrentTempo() - 1;
                        if (targetTempo < Limits.MIN_TEMPO) {
                            targetTempo = Limits.MIN_TEMPO;
                        }

                        applyVolumeStep(targetTempo);
                        tempoSeek.setProgress(targetTempo - Limits.MIN_TEMPO);
                        tempoValueLabel.setText(resources.getString(ResourceIds4.tempoFormat, TimeFormat.format(targetTempo)));
                    }
                });
        CustomButton tempoSingleUpButton = ViewUtil.enabledButton(volumeView, ResourceIds2.tempoUpButton);
        tempoSingleUpButton.setGravity(Gravity.CENTER);
        tempoSingleUpButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The upper clamp is 300, the same top as the seek bar.
                        int targetTempo = Limits.getCurrentTempo() + 1;
                        if (targetTempo > 300) {
                            targetTempo = 300;
                        }

                        applyVolumeStep(targetTempo);
                        tempoSeek.setProgress(targetTempo - Limits.MIN_TEMPO);
                        tempoValueLabel.setText(resources.getString(ResourceIds4.tempoFormat, TimeFormat.format(targetTempo)));
                    }
                });
        CustomButton tempoDoubleUpButton = ViewUtil.enabledButton(volumeView, ResourceIds2.tempoResetButton);
        tempoDoubleUpButton.setGravity(Gravity.CENTER);
        tempoDoubleUpButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sets the fixed tempo 120, then moves the bar and label to match.
                        int defaultTempo = 120;

                        applyVolumeStep(defaultTempo);
                        tempoSeek.setProgress(defaultTempo - Limits.MIN_TEMPO);
                        tempoValueLabel.setText(resources.getString(ResourceIds4.tempoFormat, TimeFormat.format(defaultTempo)));
                    }
                });

        volumeDialog = (new DialogBuilder(activity))
                .setView(volumeView).create();
        // The listener is removed here so count updates stop reaching this dialog's toggle.
        // Clearing volumeDialog lets showVolumeDialog build a new one next time.
        volumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RecordingSettings.setListener(null);
                settings.clearPending();
                volumeDialog = null;
            }
        });
        // The binding, with its label and seek bar, is handed to settings before the dialog
        // becomes visible.
        settings.bindVolume(binding);
        volumeDialog.show();
    }

    /**
     * Edits settings.exportTag in a text field, and an extra InputFilter turns styled input into
     * plain text. OK always stores the text and refreshes the label. markModified runs only when
     * the text differs from what was shown at open. Cancel leaves settings untouched.
     */
    public void showNameDialog() {
        final Resources resources = getResources();
        LayoutInflater inflater = LayoutInflater.from(activity);
        int nameDialogResId = LayoutIds.nameDialog;
        View nameView = inflater.inflate(nameDialogResId, null);

        final EditText nameInput = (EditText) nameView.findViewById(ResourceIds2.nameInput);

        nameInput.setHint(resources.getString(ResourceIds4.nameHint));
        // Replaces styled input with its plain text
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning source.toString() swaps span-bearing input for its bare characters.
                // Returning null tells Android to accept the input unchanged.
                if (source instanceof Spanned) {
                    return source.toString();
                } else {
                    return null;
                }
            }
        };
        // The new filter is added after the field's existing filters rather than replacing them,
        // so those filters keep applying.
        InputFilter[] existing = nameInput.getFilters();
        InputFilter[] filters;
        if (existing != null) {
            filters = new InputFilter[existing.length + 1];
        } else {
            filters = new InputFilter[1];
        }
        System.arraycopy(existing, 0, filters, 0, existing.length);
        filters[existing.length] = filter;
        nameInput.setFilters(filters);

        Button clearButton = (Button) nameView.findViewById(ResourceIds2.nameClearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameInput.setText(null);
            }
        });

        String existingTag = settings.exportTag;
        // A null tag is shown as empty and also serves as the comparison base. Pressing OK on an
        // untouched empty field stores an empty string without calling markModified.
        if (existingTag == null) {
            existingTag = "";
        }
        nameInput.setText(existingTag);
        final String previousTag = existingTag;

        Dialog nameDialog = (new DialogBuilder(activity))
                .setTitle(resources.getString(ResourceIds4.nameDialogTitle))
                .setView(nameView)
                .setCancelable(true)
                .setPositiveButton(resources.getString(ResourceIds4.okLabel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newTag = nameInput.getText().toString();
                        boolean unchanged = newTag.equals(previousTag);
                        settings.exportTag = newTag;
                        settings.refreshLabel();
                        if (!unchanged) {
                            settings.markModified();
                        }
                    }
                })
                .setNegativeButton(resources.getString(ResourceIds4.cancelLabel), DialogListeners.CANCEL)
                .create();
        DialogActions.showDialog(nameDialog, activity);
    }

    /**
     * Builds the metronome pop-up if it is not already open. Its lead and preset buttons close the
     * menu dialogs and hand off to childScreen. The toggle and the volume seek bar write to
     * settings and MetronomeSettings, and the volume is also saved to preferences.
     */
    public void showMetronomeDialog() {
        if (metronomeDialog != null) {
            return;
        }

        final Resources resources = getResources();

        LayoutInflater inflater = LayoutInflater.from(activity);
        int metronomePopupResId = LayoutIds.metronomePopup;
        View metronomeView = inflater.inflate(metronomePopupResId, null);

        View metronomeHeader = metronomeView.findViewById(ResourceIds2.popupHeader);
        ViewUtil.styleTitle(metronomeHeader);

        View toggleRow = metronomeView.findViewById(ResourceIds2.popupToggleRow);
        DialogListeners.setMargins(toggleRow, ViewUtil.PAD_H, ViewUtil.PAD_TOP, ViewUtil.PAD_H, ViewUtil.PAD_BOTTOM);

        final PreferenceStore.PreferencesAccess preferences = PreferenceStore.get(activity);

        final CustomButton leadButton;
        // isNotRestricted() decides whether this button is enabled. A click also does nothing
        // while SoundSetController.isEditLocked() is true.
        if (isNotRestricted()) {
            leadButton = ViewUtil.enabledButton(metronomeView, ResourceIds2.metronomeLeadButton);
        } else {
            leadButton = ViewUtil.disabledButton(metronomeView, ResourceIds2.metronomeLeadButton);
        }
        leadButton.setText(resources.getString(ResourceIds4.metronomeLeadLabel, resources.getString(ResourceIds4.recordLabel)));
        leadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SoundSetController.isEditLocked()) {
                    // dismissMenuDialogs also closes this metronome dialog, after childScreen's
                    // own dialogs close, and the tabbed dialog opens afterwards.
                    dismissMenuDialogs();
                    if (childScreen != null) {
                        childScreen.openTabbedDialog();
                    }

                }
            }
        });

        CustomButton presetButton;
        // isRestrictedState() decides whether this button is enabled. After the menus are
        // dismissed, onPause runs only when handleBackPressed() returns true, and then childScreen
        // shows the preset dialog.
        if (isRestrictedState()) {
            presetButton = ViewUtil.enabledButton(metronomeView, ResourceIds2.presetButton);
        } else {
            presetButton = ViewUtil.disabledButton(metronomeView, ResourceIds2.presetButton);
        }
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SoundSetController.isEditLocked()) {
                    dismissMenuDialogs();
                    if (handleBackPressed()) {
                        onPause();
                    }
                    if (childScreen != null) {
                        childScreen.showPresetDialog();
                    }

                }
            }
        });

        final CustomToggleButton metronomeToggle = ViewUtil.toggleOn(metronomeView, ResourceIds2.metronomeToggle);
        metronomeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompoundButton toggle = (CompoundButton) view;
                boolean enabled = toggle.isChecked();
                settings.setMixerEnabled(enabled);
            }
        });
        // Initial state comes from settings.isMixerEnabled(), the same value the click handler
        // sets.
        metronomeToggle.setChecked(settings.isMixerEnabled());

        int initialPercent = MetronomeSettings.getVolumePercent();

        final TextView volumeValueLabel = (TextView) metronomeView.findViewById(ResourceIds2.metronomeVolumeLabel);
        volumeValueLabel.setText(resources.getString(ResourceIds4.metronomeVolumeFormat, initialPercent));

        final SeekBar volumeSeek = (SeekBar) metronomeView.findViewById(ResourceIds2.metronomeVolumeSeek);
        // Seek range 0–50 plus an offset of 50 gives 50–100 percent; for example, progress 30
        // stores 80. The value is applied, saved under metronomeVolumePercent and shown only when
        // it differs from the current one.
        volumeSeek.setMax(50);
        volumeSeek.setProgress(initialPercent - 50);
        volumeSeek.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int targetPercent = progress + 50;
                    if (targetPercent != MetronomeSettings.getVolumePercent()) {
                        MetronomeSettings.setVolumePercent(targetPercent);
                        PreferenceStore.PreferencesAccess.Editor editor = preferences.edit();
                        editor.putInt("metronomeVolumePercent", targetPercent);
                        editor.apply();

                        volumeValueLabel.setText(resources.getString(ResourceIds4.metronomeVolumeFormat, targetPercent));
                    }
                }
            }
        });

        metronomeDialog = (new DialogBuilder(activity))
                .setView(metronomeView).create();
        metronomeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                metronomeDialog = null;
            }
        });
        metronomeDialog.show();
    }

    /**
     * Builds the count-in pop-up if it is not already open. The lead button finishes instant
     * recording through childScreen and closes the dialog. The toggle drives settings.setMuted2
     * together with AudioPlaybackService.
     */
    public void showCountInDialog() {
        if (countInDialog != null) {
            return;
        }

        final Resources resources = getResources();

        LayoutInflater inflater = LayoutInflater.from(activity);
        int countInPopupResId = LayoutIds.countInPopup;
        View countInView = inflater.inflate(countInPopupResId, null);

        View countInHeader = countInView.findViewById(ResourceIds2.popupHeader);
        ViewUtil.styleTitle(countInHeader);

        View toggleRow = countInView.findViewById(ResourceIds2.popupToggleRow);
        DialogListeners.setMargins(toggleRow, ViewUtil.PAD_H, ViewUtil.PAD_TOP, ViewUtil.PAD_H, ViewUtil.PAD_BOTTOM);

        PreferenceStore.get(activity);

        CustomButton leadButton;
        if (Limits.isClearAllowed()) {
            leadButton = ViewUtil.enabledButton(countInView, ResourceIds2.countInLeadButton);
        } else {
            leadButton = ViewUtil.disabledButton(countInView, ResourceIds2.countInLeadButton);
        }
        leadButton.setText(resources.getString(ResourceIds4.countInLeadLabel, resources.getString(ResourceIds4.recordLabel)));
        leadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isClearAllowed() is checked again at click time, because the button's enabled
                // state was fixed when the dialog was built.
                if (Limits.isClearAllowed()) {
                    if (childScreen != null) {
                        childScreen.finishInstantRecording(0);
                    }
                    dismissCountInDialog();
                }
            }
        });

        final CustomToggleButton countInToggle = ViewUtil.toggleOn(countInView, ResourceIds2.countInToggle);
        countInToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompoundButton toggle = (CompoundButton) view;
                boolean pressed = toggle.isChecked();
                // When checked on API level 33 and above, the toggle goes through
                // confirmPlayToggle, whose cancel unchecks it. Lower levels set muted and start
                // the service at once if the sequence is running. When unchecked, the service
                // stops before muted is cleared.
                if (pressed) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        confirmPlayToggle(countInToggle);
                    } else {
                        settings.setMuted2(true);
                        if (settings.isRunning()) {
                            AudioPlaybackService.start(activity.getApplicationContext());
                        }
                    }
                } else {
                    AudioPlaybackService.stop(activity.getApplicationContext());
                    settings.setMuted2(false);
                }
            }
        });
        // The toggle's initial state reflects the background play value set by the handler.
        countInToggle.setChecked(settings.muted);

        countInDialog = (new DialogBuilder(activity))
                .setView(countInView).create();
        // Clearing the field lets a later long press on stop build the dialog again.
        countInDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countInDialog = null;
            }
        });
        countInDialog.show();
    }

    /**
     * Dismissing fires the dialog's dismiss listener, which resets metronomeDialog. Nothing
     * happens when the dialog is closed.
     */
    public void dismissMetronomeDialog() {
        if (metronomeDialog != null) {
            metronomeDialog.dismiss();
        }
    }

    /**
     * Same pattern for the count-in dialog, whose listener clears countInDialog.
     */
    public void dismissCountInDialog() {
        if (countInDialog != null) {
            countInDialog.dismiss();
        }
    }

    /**
     * Asks RecordingSettings to apply the new state. wasConfigured is read before requestEnable
     * runs. A refusal always shows the off label. Only when recording was also unconfigured
     * beforehand does it show a toast and uncheck the button, so a refusal on a configured setup
     * leaves the button checked.
     */
    public void onRecordToggled(CompoundButton button, boolean enabled) {
        Resources resources = button.getResources();
        boolean wasConfigured = RecordingSettings.isConfigured();
        boolean accepted = RecordingSettings.requestEnable(enabled);
        if (!accepted) {
            button.setText(resources.getString(ResourceIds4.recordingOffLabel));
        }
        if (!wasConfigured && !accepted) {
            Toast.makeText(activity, resources.getString(ResourceIds4.recordingUnavailableMessage), Toast.LENGTH_SHORT).show();
            button.setChecked(false);
        }
    }

    /**
     * The tint index is updated before the value is set. The tint itself is posted, while the bar
     * value changes on the caller's thread.
     */
    public void setProgressValue(int value, HorizontalProgressBar bar) {
        updateProgressFilter(value, bar);
        bar.setProgress(value);
    }

    @Override
    public void applyVolumeStep(int value) {
        // persistState runs after each base step, so every tempo change from the volume dialog's
        // seek bar and buttons is persisted right away.
        super.applyVolumeStep(value);
        settings.persistState();
    }

    @Override
    public void onDestroy() {
        // Teardown after super: the progress timer stops, settings releases its active task and
        // handles, and resultHandler is notified and dropped. The null checks cover a screen
        // destroyed before setupControls created the timer.
        super.onDestroy();
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        if (settings != null) {
            settings.releaseActiveTask();
            settings.clearHandles();
        }
        if (resultHandler != null) {
            resultHandler.onDestroy();
            resultHandler = null;
        }
    }

    @Override
    public void attachToGroup(ViewGroup controlsView) {
        // Runs initScreen, then builds the transport row through bindPanelControls with
        // itemClickListener, so bindRowButtons wires it. setupControls follows, calling
        // resetProgressBar before the first tint. The exit, menu and settings buttons are wired
        // last.
        super.attachToGroup(controlsView);
        final Resources resources = getResources();
        initScreen();
        bindPanelControls(findView(ResourceIds2.transportPanel), itemClickListener);
        setupControls();

        CustomPaddingButton goButton = (CustomPaddingButton) findView(ResourceIds2.exitButton);
        goButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false),
                DrawableUtil.icon(2, "rbutton_cmnland_texit.png", false)));
        ViewUtil.setLabel(goButton, resources.getString(ResourceIds4.exitLabel));
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit routes through the activity's back action instead of finishing anything
                // itself.
                activity.onBackPressedAction();
            }
        });

        CustomPaddingButton menuButton = (CustomPaddingButton) findView(ResourceIds2.menuButton);
        menuButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false),
                DrawableUtil.icon(2, "rbutton_cmnland_tmenu.png", false)));
        ViewUtil.setLabel(menuButton, resources.getString(ResourceIds4.menuLabel));
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (childScreen != null) {
                    childScreen.openTabbedDialog();
                }
            }
        });
        // A long press on menu cancels childScreen's pending thread instead of opening the dialog.
        // It returns true, so the tap does not also fire.
        menuButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (childScreen != null) {
                    childScreen.cancelPendingThread();
                }
                return true;
            }
        });

        CustomPaddingButton sharedButton = (CustomPaddingButton) findView(ResourceIds2.settingsButton);
        sharedButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false),
                DrawableUtil.icon(2, "rbutton_cmnland_tmenu.png", false)));
        ViewUtil.setLabel(sharedButton, resources.getString(ResourceIds4.settingsLabel));
        sharedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens when no resultHandler is attached.
                if (resultHandler != null) {
                    resultHandler.onSettingsRequested();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The delegate sees each result before the superclass, and both receive every call.
        if (resultHandler != null) {
            resultHandler.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handleControlState(int eventId, boolean hasFocus) {
        // Same order as onActivityResult: the delegate first, then the superclass.
        if (resultHandler != null) {
            resultHandler.handleControlState(eventId, hasFocus);
        }
        super.handleControlState(eventId, hasFocus);
    }

    /**
     * Puts the play, stop and record buttons into the transport row and hands them to the binder.
     */
    public void bindPanelControls(View panel, ViewUtil.RowBinder binder) {
        ViewGroup row = (ViewGroup) panel;
        // Inflating with attachToRoot true adds the row's views to the panel, which must be a
        // ViewGroup, so the lookups below find the buttons.
        LayoutInflater.from(activity).inflate(R.layout.transport_row, row, true);
        RowViews controls = new RowViews();
        controls.playButton = styleRowButton(row, R.id.playButton, "rbutton_cmnland_tplay.png", R.string.Play);
        controls.stopButton = styleRowButton(row, R.id.stopButton, "rbutton_cmnland_tstop.png", R.string.Stop);
        controls.recordButton = styleRowButton(row, R.id.recordButton, "rbutton_cmnland_trec.png", R.string.recordLabel);
        // The binder, which attachToGroup passes as itemClickListener, attaches the listeners once
        // all three buttons exist.
        binder.bindRowButtons(controls);
    }

    /**
     * Looks up a button in the row, applies the shared two-state background with the given icon,
     * sets the label string and registers the button through registerView.
     */
    public CustomButton styleRowButton(ViewGroup row, int id, String icon, int label) {
        CustomButton button = (CustomButton) row.findViewById(id);
        button.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false),
                DrawableUtil.icon(2, icon, false)));
        button.setText(getResources().getString(label));
        registerView(button);
        return button;
    }
}
