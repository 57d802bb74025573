package unnamed;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.seekbar.HorizontalSeekBar;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.audio.view.WaveformDetailVisualizer;
import com.jalvilix.audio.view.WaveformMarkers;
import com.jalvilix.audio.view.WaveformVisualizer;

public abstract class SceneDialogActivity extends BaseScreen {

    /**
     * A static action that onDialogDismissed runs once after closing the dialogs, then clears.
     */
    public static Action pendingAction;

    /**
     * -1 means no sample bank is shown. It is set to the active bank while the picker is open.
     */
    public static int lastSampleIndex = -1;

    /**
     * -1 means no preset bank is shown. It is set to 0..3 while the preset picker is open.
     */
    public static int lastPatternIndex = -1;

    public static Toast toast;

    public static Dialog activeDialog = null;

    public static Dialog confirmDialog4 = null;

    public static Dialog presetDialog = null;

    public static Dialog confirmDialog = null;

    public Dialog folderDialog = null;

    public Thread workerThread = null;

    public boolean isSaving2 = false;

    public SceneStore listController;

    public int selectedIndex;

    /**
     * When a helper dialog reports it is done, this reopens the slot picker. The picker's own
     * guard ignores the call if one is already open.
     */
    public final DialogHelperBase.OnDoneListener firstCallback = new DialogHelperBase.OnDoneListener() {

        @Override
        public void onDone() {
            onRefreshRequested();
        }
    };

    /**
     * Builds the sample slot picker for the current sequencer: 4 bank tabs of 16 slots each,
     * covering pattern indices 0..63.
     */
    public void onRefreshRequested() {

        // Show already in progress
        if (presetDialog != null) {
            return;
        }

        if (DialogHelper.canShow(activity)) {
            final View dialogView = LayoutInflater.from(activity).inflate(LayoutIds.slotPickerDialog, null);
            ViewUtil.setupView(dialogView.findViewById(ResourceIds.contentRoot));
            final Sequencer sequencer = settings.getSequencer();
            // With no sequencer, nothing is shown and presetDialog stays null. A later request can
            // therefore try again.
            if (sequencer != null) {
                final Dialog dialog;
                {
                    // Title
                    final Resources resources = getResources();
                    final TextView catalogNameLabel = (TextView) dialogView.findViewById(ResourceIds.titleText);
                    catalogNameLabel.setText(resources.getString(StringIds.selectSlotTitle, Mixer.describeSetting(sequencer.channel, sequencer.sequencerType, resources)));
                    catalogNameLabel.setVisibility(View.VISIBLE);

                    dialog = new AlertDialogBuilder(activity)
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
                        settings.cancelSelection();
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
                    bankingButton.setBackground(DrawableFactory.createStateDrawable(AssetLoader.loadButtonBackground("rbutton_on.9.png", "rbutton_off.9.png", true), null));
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
                    trackButton.setBackground(DrawableFactory.createStateDrawable(AssetLoader.loadLongClickBackground("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", "rbutton_disabled_lc.9.png", true), null));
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
                            onGridCellClick(seq.channel, seq.sequencerType, slotIndex, lastSampleIndex, true, view);
                        }

                    });
                    trackButton.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(final View view) {
                            // In long-click mode, a long press acts exactly like a click and
                            // consumes the event. Otherwise handleGridTap's result decides whether
                            // the long press is consumed.
                            if (settings.isLongClickMode()) {
                                for (int i = 0; i < slots.length; i++) {
                                    CustomToggleButton slot = slots[i];
                                    if (slot != trackButton)
                                        slot.setChecked(false);
                                    else
                                        slot.setChecked(true);
                                }
                                onGridCellClick(seq.channel, seq.sequencerType, slotIndex, lastSampleIndex, true, view);
                                return true;
                            }
                            return handleGridTap(seq.channel, seq.sequencerType, slotIndex, lastSampleIndex, true, view);
                        }

                    });
                    // Only the slot matching the active pattern in the initially shown bank starts
                    // checked. In every other bank, no slot is checked until a tab click
                    // recomputes it.
                    if (lastSampleIndex * 16 + slotIndex == sequencer.getActivePatternIndex()) {
                        trackButton.setChecked(true);
                    }
                }

                DialogHelper.show(dialog, activity);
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
        final Action action = pendingAction;
        if (action != null) {
            action.run();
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
        panel.sampleRate = AudioDefaults.Config.defaultRate;
        panel.sample = data;

        panel.packageName = activity.getPackageName();

        // Padding is given in dp and converted once here. The title takes the larger value on both
        // sides and the smaller one on top.
        final float paddingStart = DialogListeners.toDp(5.5f);
        final float paddingEnd = DialogListeners.toDp(1f);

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
            setupSeekBar(panel.startBar);
            panel.middleBar = ((HorizontalSeekBar) view.findViewById(ResourceIds.middleSeekBar));
            setupSeekBar(panel.middleBar);
            panel.endBar = ((HorizontalSeekBar) view.findViewById(ResourceIds.endSeekBar));
            setupSeekBar(panel.endBar);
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

            view2.setOverlayMask(AssetLoader.loadOverlayMask("generic_glow_mask.9.png", true));

            view2.setBackgroundColor(ColorFilters.backgroundColor());

            // The first overview and detail views draw channel 0, and the second pair draws
            // channel 1.
            view2.setCurrentCh(0);

            {
                final WaveformDetailVisualizer detail = panel.detailView;

                detail.setWaveSegmentSize(120);

                detail.setScaleColor(AppFlags.colors[2]);
                detail.setSecondaryScaleColor(ColorFilters.secondaryScaleColor());

                detail.setOverlayMask(AssetLoader.loadOverlayMask("generic_glow_mask.9.png", true));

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

                view3.setOverlayMask(AssetLoader.loadOverlayMask("generic_glow_mask.9.png", true));

                view3.setBackgroundColor(ColorFilters.backgroundColor());

                view3.setCurrentCh(1);
            }

            {
                final WaveformDetailVisualizer detail = panel.detailView2;

                detail.setWaveSegmentSize(120);

                detail.setSecondaryScaleColor(ColorFilters.secondaryScaleColor());
                detail.setScaleColor(AppFlags.colors[2]);

                detail.setOverlayMask(AssetLoader.loadOverlayMask("generic_glow_mask.9.png", true));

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

        progressHelper.prepare(settings.getCurrentPageIndex());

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

                    final ProgressListener progressListener = new ProgressListener() {

                        @Override
                        public void onStart() {
                            progressHelper.beginProgress(1);
                        }

                        @Override
                        public void onProgress(final int currentPos) {
                            progressHelper.setProgress(currentPos);
                        }
                    };

                    {
                        // The snapshot is captured from the settings at run time, not at the
                        // moment saveScene was called.
                        final SnapshotState state = new SnapshotState();
                        state.saveAt(settings, slot);

                        PresetStrings.saveSnapshot(state, name, integrated, progressListener);
                    }

                    showMessage(ViewUtil.savedMessageId);

                } catch (final Exception e) {
                    showError("Unable to save Scene '" + name + "'!", e);
                } finally {
                    progressHelper.finishProgress();
                    unlockTransfer();
                }
            }
        };

        BackgroundTasks.schedule(3, doSaveScene);
    }

    /**
     * Builds the preset slot picker. confirmDialog doubles as the guard against opening two at
     * once.
     */
    public void showPatternDialog() {
        if (confirmDialog == null && DialogHelper.canShow(activity)) {
            final View dialogView = LayoutInflater.from(activity).inflate(LayoutIds.slotPickerDialog, null);
            ViewUtil.setupView(dialogView.findViewById(ResourceIds.contentRoot));
            Sequencer sequencer = settings.getSequencer();
            if (sequencer != null) {
                {
                    // Title
                    final Resources resources = getResources();
                    final TextView catalogNameLabel = (TextView) dialogView.findViewById(ResourceIds.titleText);
                    catalogNameLabel.setText(resources.getString(StringIds.selectPresetSlotTitle));
                    catalogNameLabel.setVisibility(View.VISIBLE);
                }

                confirmDialog = new AlertDialogBuilder(activity)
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
                        settings.cancelPending();
                    }
                };
                confirmDialog.setOnCancelListener(patternSelect);

                final CustomToggleButton[] trackButtons = {(CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton1), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton2), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton3), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton4), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton5), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton6), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton7), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton8), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton9), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton10), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton11), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton12), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton13), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton14), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton15), (CustomToggleButton) dialogView.findViewById(ResourceIds.slotButton16)};
                final CustomToggleButton[] bankingButtons = {(CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton1), (CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton2), (CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton3), (CustomToggleButton) dialogView.findViewById(ResourceIds.bankButton4)};

                final int activePatternIndex = settings.getCurrentIndex();

                // If a pattern was selected show appropriate range (0-15, 16-31, 32-47, 48-63) if not show the first
                // range (0-15)
                if (activePatternIndex >= 0) {
                    lastPatternIndex = activePatternIndex / 16;
                } else {
                    lastPatternIndex = 0;
                }

                for (int i = 0; i < 4; i++) {
                    final CustomToggleButton bankingButton = bankingButtons[i];
                    bankingButton.setBackground(DrawableFactory.createStateDrawable(AssetLoader.loadButtonBackground("rbutton_on.9.png", "rbutton_off.9.png", true), null));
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
                                int currentPattern = settings.getCurrentIndex();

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
                    trackButton.setBackground(DrawableFactory.createStateDrawable(AssetLoader.loadLongClickBackground("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", "rbutton_disabled_lc.9.png", true), null));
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
                            if (settings.isMultiSelect()) {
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

                DialogHelper.show(confirmDialog, activity);
            }
        }
    }

    public void openSlot(final int slotIndex) {
        onDialogDismissed();
        // Any pending preset or sample selection is cancelled before the new slot is opened, so no
        // stale choice applies to it.
        settings.cancelPending();
        settings.cancelSelection();
        selectPresetSlot(slotIndex, PresetConfig.defaultMode, false, null);
    }

    public void bindLoadButtons(final View view, final int slotIndex) {
        ViewUtil.setupView(view.findViewById(ResourceIds.contentRoot));

        {
            final View saveButton = ViewUtil.findButton(view, ResourceIds.saveButton);

            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // The default name is derived from the slot index alone.
                    final String defaultSceneName = ViewUtil.slotName(slotIndex);
                    // If listController is unset, the NullPointerException is swallowed and the
                    // click does nothing.
                    try {
                        listController.saveScene(slotIndex, defaultSceneName, 3);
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
                        listController.deleteScene(slotIndex);
                    } catch (NullPointerException ignore) {
                    }
                }

            });
        }
    }

    /**
     * This is the contract a parameter editor works through. normalizeValue receives both the
     * requested value and the previous one.
     */
    public interface ParameterAccess {
        int getMin();

        int getMax();

        int getValue();

        void setValue(int value);

        String formatValue(int value);

        void onChange(int oldValue, int newValue);

        int normalizeValue(int value, int oldValue);
    }
}
