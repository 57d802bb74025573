/*
 * Keeps a sequencer panel's grids, strips and labels in step with the engine state it extends, and
 * routes cell and key edits back into the current pattern. Selection changes are clamped or
 * wrapped, stored in fields, then pushed to optional listeners and view arrays, each null-checked
 * first: the pattern index wraps, and the octave offset and level are limited to 0..7. Grid
 * refreshes read the focused track's beat rows for activePattern and write into cellGrids, where
 * rows 0..12 are note lanes, row 13 holds labels and row 14 accents. Edits write to an EfxSlot and
 * then call updateTrackSelection2. Most view refreshes swallow RuntimeException, so a missing or
 * short view leaves the screen unchanged instead of failing.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ChannelMatrixPanel extends SequencerEngine implements ChannelInterface, ModeListener, ParamListener {

    public static final int[] STEP_ORDER = {0, 1, 2, 3};
    public static boolean animationsEnabled = true;
    public ChannelProcessor[] lowerLabels;
    public boolean needsRefresh;
    public PartListener primaryListener;
    /**
     * Page of 16 channel strips: highlightSlot subtracts bankOffset * 16 from a pattern number to
     * find its strip.
     */
    public int bankOffset;
    /**
     * Rows 0..12 are the note lanes drawn by updateGridCells, row 13 the beat labels and row 14
     * the accent marks.
     */
    public KeyRow[] cellGrids;
    public PartListener bottomBar;
    public ChannelProcessor[] unitLabels;
    public SliderGroup[] keyRows;
    public boolean syncEnabled;
    public StripView[] ccRows;
    public PartListener footerPanel;
    public boolean mirrorEnabled;
    public GridCell[] gridCells;
    public Knob[] columnStrips;
    public RowPanel[] rowPanels;
    public boolean playingBack;
    public HandlerThread workerThread;
    public PartListener delayedTask;
    public ModeSelector modeSelector;
    public boolean autoScrolling;
    public RowViews midiSink;
    public StepControl[] channelStrips;
    public Overlay activeOverlay;
    public long lastNanoTime;
    public KeyboardView keyboardView;
    /**
     * Written by postRefresh just before it posts pendingRunnable, so that runnable can read which
     * index asked for the refresh.
     */
    public int lastIndex;
    public boolean active;
    public ChannelProcessor[] labelViews;
    public PanelViews binding;
    /**
     * Kept within 0..getPartLength()-1 by setCurrentIndex.
     */
    public int activePattern;
    public ZoomSetting zoomSetting;
    /**
     * Follows currentLevel on every change made through setLevel.
     */
    public int savedLevel = 4;
    public boolean hasSavedState = false;
    public boolean muted = false;
    public boolean expanded = false;
    public boolean compact = false;
    public int previousDisplayMode = 4;
    public int displayMode = 0;
    public boolean armed = false;
    public int activeSlider = 0;
    public boolean hasSelection = false;
    /**
     * When 1, the 12 column knobs show tracks 12..23 instead of 0..11.
     */
    public int bankOffset2 = 0;
    /**
     * Clamped to 0..7 by setZoomLevel; the lowest visible note lane is (octaveOffset + 1) * 12.
     */
    public int octaveOffset;
    public int bankIndex;
    public boolean isScrolling;
    /**
     * Clamped to 0..7 by setLevel.
     */
    public int currentLevel;
    public int activeVoices;
    public boolean[] colEnabled;
    public boolean[] colChecked;
    public boolean[] laneEnabled;
    public boolean[] laneChecked;
    public Runnable deferredRunnable;
    public int lastDownColumn;
    public int lastDownRow;
    public int lastDownY;
    public boolean drawingLocked;
    public Runnable pendingRunnable;
    public ChannelBank octaveSelector;
    public EnvelopeEditor envelopeEditor;
    public EffectBank envelopeE;
    public EffectBank clearTask;
    public final Runnable reloadRunnable;
    public ChannelBank pendingFlash;
    public EffectBank addRowsTask;
    public ChannelBank fadeTimer;
    public EffectBank flashTask;
    public Handler animHandler;
    public boolean dirty;
    public double lastScale;
    public boolean isMuted;

    /**
     * Selects a pattern, wrapping out-of-range input. With a part length of 4 the valid range is
     * 0..3, so -1 becomes 3 and 4 becomes 0. The field is set before the listeners run, so each
     * listener and refresh sees the new value.
     */
    public void setCurrentIndex(int i, boolean isPrev) {
        int oldIndex = activePattern;
        final int currentLength = getPartLength() - 1;

        if (i < 0)
            i = currentLength;
        else if (i > currentLength)
            i = 0;

        // An unchanged index triggers no navigation and no refresh.
        if (oldIndex != i) {

            // Backward steps while following playback also move the navigation position: one step
            // behind i unless sceneActivity is sceneDialog.
            if (isPrev && AppFlags2.followPlayback) {
                if (sceneActivity != sceneDialog)
                    navigateTo(i - 1);
                else
                    navigateTo(i);
            }

            activePattern = i;
            Limits.setPattern(i);

            // In view mode 1 the current view shows the octave, not the pattern, so neither that
            // view nor the channel rows need refreshing here.
            if (AppFlags2.viewMode != 1) {
                refreshCurrentView();
                refreshChannelRows();
            }
            if (primaryListener != null) {
                primaryListener.select(activePattern, false, Limits.animate);
                refreshChannelPanels();
            }
            if (bottomBar != null) {
                bottomBar.select(activePattern, false, Limits.animate);
                refreshNoteLabels();
            }
            if (footerPanel != null) {
                footerPanel.select(activePattern, false, Limits.animate);
                refreshSlotPanels();
            }
            // When active, the pattern offset is re-applied for bankIndex; otherwise only the
            // selected slot is redrawn.
            if (active) {
                setPatternOffset(bankIndex, true);
            } else {
                refreshSelectedSlot();
            }
        }
    }

    @Override
    public void onCurrentChanged(int length) {
        // Captured before super runs so a change in part length can be detected afterwards.
        final int oldLength = getPartLength();
        super.onCurrentChanged(length);

        if (oldLength != getPartLength()) {
            if (AppFlags2.followPlayback) {
                if (keyRows != null)
                    refreshNoteLabels();
            } else {
                // Resetting to pattern 0 does its own refreshing through setCurrentIndex, so note
                // labels are refreshed directly only when the index is already 0.
                if (activePattern != 0)
                    setCurrentIndex(0, false);
                else if (keyRows != null)
                    refreshNoteLabels();
            }
            refreshPartLength();
            onEnd();
        }
    }

    /**
     * Opens or closes the track and prepares the pattern; a note of -1 skips note output,
     * otherwise the note is sent with 1 for on and 0 for off.
     */
    public void queueStep(int patNo, boolean on, int note) {
        currentPattern.setTrackOpen(patNo, on);
        currentPattern.prepare();

        if (note != -1)
            applyNote(patNo, note, (byte) (on ? 1 : 0), -1, -1, false);

        updateTrackSelection2();
        scheduleUpdate(patternIndex);
    }

    /**
     * Forwards a control change unless a saved state blocks it; force overrides that block, and
     * the focused part also receives the event. When autoscrolling with a deferred runnable:
     * during playback, if the selected part's drum instrument has stopped, the binding is hidden
     * and the transport synced; outside playback the runnable is posted 100 ms later. Any
     * RuntimeException from the cast or the post is ignored.
     */
    public void dispatchItemEvent(int channel, byte cc, boolean force,
                                  boolean queue) {
        if (force || !hasSavedState) {
            super.sendControlChange(channel, cc, queue);

            if (channel == focusedPart) {
                sendEvent(channel, cc, false, true);
            }
        }
        if (autoScrolling) {
            final Runnable runnable = deferredRunnable;
            if (runnable != null) {
                try {
                    if (playingBack) {
                        if (!((DrumKitInstrument) getSelectedPart().instrument).isPlaying()) {
                            final PanelViews views = this.binding;
                            if (views != null) {
                                views.setVisible(false);
                                syncTransport();
                                return;
                            }
                        }
                    } else {
                        zoomSetting.handler.postDelayed(runnable, 100L);
                    }
                } catch (final RuntimeException e) {
                }
            }
        }
    }

    public void refreshCurrentView() {
        if (delayedTask != null) {
            try {
                // View mode 1 selects by octave with the flag set to true; other modes select by
                // active pattern with the flag set to false.
                if (AppFlags2.viewMode == 1)
                    delayedTask.select(octaveOffset, true, Limits.animate);
                else
                    delayedTask.select(activePattern, false, Limits.animate);
            } catch (final RuntimeException e) {
            }
        }
    }

    /**
     * Lights one lane per visible beat. Beats past getBeatWidth are not touched, and ties are
     * shown only while the muted flag is set.
     */
    public void updateGridCells() {
        if (cellGrids == null)
            return;
        try {
            final Beat[] beats = getFocusedTrack().beatRows[activePattern];
            final int beatWidth = getBeatWidth();
            final KeyRow[] rows = cellGrids;

            final boolean isA = this.muted;

            for (int j = 0; j < beatWidth; j++) {
                final boolean isB = isA ? beats[j].tied
                        : false;
                // Lane is the beat's note minus the window base: octaveOffset 3 and note 50 give
                // 50 - 48 = 2, lighting row 2. Notes below or above the 13-lane window match no
                // row, so the whole column is cleared.
                final int lane = beats[j].values[14] - (octaveOffset + 1) * 12;
                for (int k = 0; k < 13; k++) {
                    rows[k].keys[j].setState(lane == k, null,
                            isB);
                }
            }
        } catch (final RuntimeException e) {
        }
    }

    /**
     * Ignores -1 and does nothing while there are no channel strips. It restarts the existing
     * timer or creates it on first use, then flashes the strip at idx.
     */
    public void scheduleUpdate(int idx) {
        if (channelStrips == null)
            return;
        if (idx == -1) return;

        if (octaveSelector != null)
            octaveSelector.restart();
        else
            octaveSelector = new ChannelBank(500, 1, envelopeE);

        envelopeEditor.flash(idx);
    }

    /**
     * Clamps the octave to 0..7 and acts only on a real change; only view mode 1 shows the octave
     * in the current view. Callers that pass false must refresh rows and grid themselves.
     */
    public void setZoomLevel(int octave, boolean refresh) {
        int origin = octaveOffset;
        if (octave < 0)
            octave = 0;
        else if (octave > 7)
            octave = 7;

        if (origin != octave) {
            octaveOffset = octave;
            if (AppFlags2.viewMode == 1)
                refreshCurrentView();
            if (refresh) {
                refreshChannelRows();
                updateGridCells();
            }
        }
    }

    public void applyBoardOp(EfxSlot holder, byte value, int opMode) {
        holder.setValue(value);
        // A value of -1 is played as note value 0; an opMode of -1 skips note output.
        if (opMode != -1)
            applyNoteAt(opMode, value == -1 ? 0 : value, -1, -1, false);
        updateTrackSelection2();
    }

    /**
     * Type 0 indexes tracks, 1 indexes filters, 2 returns the master regardless of index, and any
     * other type returns null.
     */
    public ParamRef findLayoutAt(final int index, final int type) {
        switch (type) {
            case 0:
                return getCurrentPattern().tracks[index];
            case 1:
                return getCurrentPattern().filters[index];
            case 2:
                return getCurrentPattern().master;
            default:
                return null;
        }
    }

    public void refreshAll() {
        onRefresh(true);
    }

    /**
     * Each row has 16 cells; those at or beyond the beat width are disabled. A width of 12
     * disables cells 12..15.
     */
    public void updateRowEnabled() {
        if (cellGrids == null)
            return;
        try {
            final int n = getBeatWidth();
            final KeyRow[] rows = cellGrids;
            for (final KeyRow row : rows) {
                final KeyButton[] cells = row.keys;
                for (int j = 0; j < 16; j++)
                    cells[j].setEnabled(j < n);
            }
        } catch (final RuntimeException e) {
        }
    }

    /**
     * A patNo of -1 means the current note's pattern. That pattern maps to a strip by subtracting
     * bankOffset * 16: pattern 21 on bankOffset 1 is strip 5. Anything outside strips 0..15 is
     * ignored.
     */
    public void highlightSlot(final int patNo) {
        if (channelStrips == null) return;
        try {
            final int cur = this.currentNote.pattern;
            final int uiIdx = (patNo == -1 ? cur : patNo) - bankOffset * 16;
            if (uiIdx < 0 || uiIdx > 15)
                return;
            final StepControl row = channelStrips[uiIdx];
            updateTrackSelection(null, patNo == -1 ? cur : patNo);
        } catch (final RuntimeException e) {
        }
    }

    /**
     * Chooses a note to centre the octave on. With animate, it uses the track's note at the active
     * pattern, scene and variation. When active, it uses the computed parameter 14. In both cases
     * -128 means none and falls back to the stored parameter 14. Otherwise it reads the stored
     * value directly.
     */
    public void syncIndexFromTrack(boolean animate) {
        final OscState sub = getFocusedTrack();
        byte newOct;
        if (animate) {
            newOct = sub.getNoteAt(activePattern,
                    currentPattern.scene, currentPattern.variation);
            if (newOct == -128)
                newOct = sub.params.getByte(14);
        } else if (active) {
            newOct = computeByteAt(14, sub);
            if (newOct == -128)
                newOct = sub.params.getByte(14);
        } else {
            newOct = sub.params.getByte(14);
        }
        // Octave is note / 12 - 1 with truncating division: 60 gives 4, and 5 gives -1, which
        // setZoomLevel clamps to 0. No refresh is requested here.
        setZoomLevel(newOct / 12 - 1, false);
    }

    @Override
    public void setRecordMode(boolean enabled, boolean refresh) {
        super.setRecordMode(enabled, refresh);
    }

    public void applyCellState(final int slot, final byte value) {
        // The -1 opMode means no note is played for this edit.
        applyBoardOp(currentPattern.slots[slot], value, -1);
        updateEffects();
    }

    public TileRef tileRefAt(final int index, final int type) {
        switch (type) {
            case 0:
                return getCurrentPattern().tracks[index].params.tile;
            case 1:
                return getCurrentPattern().filters[index].params.tile;
            case 2:
                // The master uses its own masterTile rather than tile.
                return getCurrentPattern().master.params.masterTile;
            default:
                return null;
        }
    }

    public void onRefresh(boolean animate) {
    }

    /**
     * Shades alternate groups of steps: with groupSize 4, steps 4..7 and 12..15 are shaded. A
     * groupSize of 0 throws ArithmeticException, which the catch absorbs.
     */
    public void updateBeatShading() {
        if (cellGrids == null)
            return;
        try {
            final int groupSize = getGroupSize();
            final KeyRow[] rows = cellGrids;
            for (final KeyRow row : rows) {
                final KeyButton[] cells = row.keys;
                for (int j = 0; j < 16; j++) {
                    // alternate shading per group of steps
                    cells[j].setShaded(j / groupSize % 2 == 1);
                }
            }
        } catch (final RuntimeException e) {
        }
    }

    public void updateTrackSelection(StepControl control, int pattern) {
        int current = patternIndex;
        // Only when pattern is the engine's current pattern and the transport is playing or paused
        // are the queue and event buffer examined in detail.
        if (pattern == current && (playing || paused)) {
            StepQueue queue = this.stepQueue;
            if (recording && queue.size() > 0) {
                int size = queue.size();
                // Set to 1 when the queued steps do not all belong to pattern: the head is on
                // another pattern, a later entry differs from the head, or the current note is
                // elsewhere.
                int changed = 0;
                if (size > 0) {
                    try {
                        StepEvent first = (StepEvent) queue.peekFirst();
                        if (first.pattern == pattern) {
                            Iterator iterator = queue.iterator();
                            if (iterator.hasNext()) {
                                iterator.next();
                            }
                            while (iterator.hasNext()) {
                                if (((StepEvent) iterator.next()).pattern != first.pattern) {
                                    changed = 1;
                                    break;
                                }
                            }
                            if (this.currentNote.pattern != pattern) {
                                changed = 1;
                            }
                        } else {
                            changed = 1;
                        }
                    } catch (NoSuchElementException e) {
                    }
                }
                if (followMode && this.currentNote.pattern == current) {
                    try {
                        Iterator iterator = queue.descendingIterator();
                        while (iterator.hasNext() && ((StepEvent) iterator.next()).pattern == current) {
                        }
                    } catch (NoSuchElementException e) {
                    }
                }
                if (changed == 0) {
                    EventBuffer buffer = eventBuffer;
                    int count = buffer.count;
                    if (loopEnabled && count > 0) {
                        int start = eventIndex;
                        StepEvent[] events = buffer.events;
                        for (int k = start + 1; k < count && events[k].pattern == patternIndex; k++) {
                        }
                    }
                }
            } else if (recording && followMode && this.currentNote.pattern == current) {
                int start = eventIndex;
                EventBuffer buffer = eventBuffer;
                StepEvent[] events = buffer.events;
                int count = buffer.count;
                if (loopEnabled && count > 0) {
                    for (int k = start + 1; k < count && events[k].pattern == patternIndex; k++) {
                    }
                }
            } else {
                int notePattern;
                if ((!followMode || (notePattern = this.currentNote.pattern) < 0 || notePattern == current)
                        && (loopEnabled && !overdub)) {
                    EventBuffer buffer = eventBuffer;
                    int count = buffer.count;
                    if (count > 0) {
                        int start = eventIndex;
                        if (start != -1) {
                            StepEvent[] events = buffer.events;
                            int eventPattern = events[start].pattern;
                            if (eventPattern >= 0 && eventPattern < Limits.patternCount && eventPattern == current) {
                                // Scans the event buffer backwards to eventStart and forwards to
                                // count while events stay on the same pattern as the one at
                                // eventIndex.
                                for (int k = start - 1; k >= eventStart && events[k].pattern == eventPattern; k--) {
                                }
                                for (int k = start + 1; k < count && events[k].pattern == eventPattern; k++) {
                                }
                            } else {
                                for (int k = start + 1; k < count && events[k].pattern == patternIndex; k++) {
                                }
                            }
                        }
                    }
                }
            }
        } else if (recording) {
            StepQueue queue = this.stepQueue;
            if (queue.size() > 0) {
                try {
                    StepEvent first = (StepEvent) queue.peekFirst();
                    if (first.pattern == pattern) {
                        Iterator iterator = queue.iterator();
                        if (iterator.hasNext()) {
                            iterator.next();
                        }
                        while (iterator.hasNext() && ((StepEvent) iterator.next()).pattern == first.pattern) {
                        }
                        int notePattern = this.currentNote.pattern;
                    }
                } catch (NoSuchElementException e) {
                }
            } else if (recording && followMode) {
                int notePattern = this.currentNote.pattern;
            }
        }
        throw null;
    }

    /**
     * Clamps to 0..7 and acts only on a change, copying the level into savedLevel and the optional
     * zoom setting. Note labels are refreshed only on request.
     */
    public void setLevel(int level, boolean refresh) {
        int origin = currentLevel;
        if (level < 0)
            level = 0;
        else if (level > 7)
            level = 7;

        if (origin != level) {
            currentLevel = level;
            savedLevel = level;
            final ZoomSetting setting = this.zoomSetting;
            if (setting != null)
                setting.setLevel(level);
            if (refresh)
                refreshNoteLabels();
        }
    }

    @Override
    public void onIndexChanged(int index) {
        super.onIndexChanged(index);
        refreshKeys();
    }

    public void applyCellValue(final int slot, final int field, final byte value) {
        // Edits are applied with recording off and no note output.
        applyCellEdit(currentPattern.slots[slot],
                field, value, false, -1);
        refreshSliders();
    }

    /**
     * Same type mapping as findLayoutAt, but it returns the parameter set itself.
     */
    public ParamSet stubNote(final int index, final int type) {
        switch (type) {
            case 0:
                return getCurrentPattern().tracks[index].params;
            case 1:
                return getCurrentPattern().filters[index].params;
            case 2:
                return getCurrentPattern().master.params;
            default:
                return null;
        }
    }

    /**
     * Each of the 12 knobs shows mute, solo and focus for its track. Indexes at or past trackCount
     * are skipped, so with 16 tracks and bankOffset2 1 knobs 0..3 show tracks 12..15 and knobs
     * 4..11 are left as they were. The last flag is true only for slider 4 or 5.
     */
    public void updateDigitViews() {
        if (columnStrips == null)
            return;
        try {
            final TrackSet track = currentPattern;
            final int max = Limits.trackCount;
            for (int k = 0; k < 12; k++) {
                int effIdx = (bankOffset2 == 1) ? (k + 12) : k;
                if (effIdx >= max) {
                    continue;
                }
                final Knob lb = columnStrips[k];
                final OscState ch = track.tracks[effIdx];
                lb.setState(ch.muted, ch.soloed, effIdx == focusedChannel, (activeSlider == 4 || activeSlider == 5));
                lb.setColor(track.getColor(ch));
            }
        } catch (final RuntimeException e) {
        }
    }

    public void updateLabels() {
        if (cellGrids == null)
            return;
        try {
            final Beat[] beats = getFocusedTrack().beatRows[activePattern];
            final int beatWidth = getBeatWidth();
            final KeyRow[] rows = cellGrids;
            // Row 13 shows each beat's enabled state with its value as text.
            for (int i = 0; i < beatWidth; i++) {
                rows[13].keys[i].setState(beats[i].enabled,
                        String.valueOf(beats[i].value), false);
            }
        } catch (final RuntimeException e) {
        }
    }

    /**
     * Redraws one upper label; idx must be below both 12 and filterCount, or nothing changes.
     */
    public void updateUpperView(int idx) {
        if (labelViews == null)
            return;
        try {
            final TrackSet track = currentPattern;
            if (idx < 0 || idx >= 12
                    || idx < 0 || idx >= Limits.filterCount) return;

            final ChannelProcessor lb = labelViews[idx];
            final FilterState inst = track.filters[idx];
            lb.setState(inst.muted, inst.soloed,
                    idx == focusedPart);
            lb.setColor(track.getColor(inst));
        } catch (final RuntimeException e) {
        }
    }

    /**
     * -128 means no note here, so the level stays put; otherwise the level becomes note / 12 - 1,
     * clamped by setLevel.
     */
    public void adjustZoomFromState() {
        final PartState state = getSelectedPart();
        final byte newOct = state.findNoteAt(activePattern,
                currentPattern.scene, currentPattern.variation);
        if (newOct == -128)
            return;
        setLevel(newOct / 12 - 1, false);
    }

    @Override
    public void stopPlayback(boolean hard, boolean refresh, boolean panic,
                             boolean loopCut) {
        // Sampled before super runs so the decision below reflects the queue as it was before
        // stopping.
        final boolean recWasActive = stepQueue.size() > 0;
        super.stopPlayback(hard, refresh, panic, loopCut);

        // A hard stop, looping off or a pending refresh updates record buttons only if steps were
        // queued, and also clears the recording file while still recording. A soft stop with
        // looping goes idle and always refreshes the buttons.
        if (hard || !loopEnabled || needsRefresh) {
            if (recWasActive) {
                refreshRecordButtons();

                if (recording)
                    clearRecordingFile();
            }
        } else {
            onIdle();
            refreshRecordButtons();
        }

        updateRecordState();

        // When the caller skipped the refresh, a ChannelBank is given a callback that refreshes
        // the controls, and the channel rows too when not active.
        if (!refresh) {
            new ChannelBank(50, new EffectBank() {
                @Override
                public void onFire() {
                    refreshControls(true);
                    if (!active) {
                        refreshChannelRows();
                    }
                }
            });
        }
    }

    @Override
    public void resetView() {
        // Returns to page 0 with both flags off.
        setCurrentPage(0, false, false);
    }

    public void applyCellOverride(final int slot, final int field, final byte value) {
        // Writes an override rather than a value and plays no note.
        applyCellChange(currentPattern.slots[slot], field, value, -1);
        updateEffects();
    }

    public ParamRef findParamRefAt(final int index, final int type) {
        switch (type) {
            case 0:
                return getCurrentPattern().tracks[index];
            case 1:
                return getCurrentPattern().filters[index];
            case 2:
                return getCurrentPattern().master;
            default:
                return null;
        }
    }

    /**
     * Uses the same knob-to-track mapping and trackCount limit as updateDigitViews.
     */
    public void updateDigitSummaries() {
        if (columnStrips == null)
            return;
        try {
            final int max = Limits.trackCount;
            for (int k = 0; k < 12; k++) {
                int effIdx = (bankOffset2 == 1) ? (k + 12) : k;
                if (effIdx < max) {
                    final PatchState state = currentPattern.tracks[effIdx];
                    columnStrips[k].setSummary(state.getSummary());
                }
            }
        } catch (final RuntimeException e) {
        }
    }

    public void updateAccentCell(final int index) {
        if (cellGrids == null)
            return;
        try {
            final Beat beat = getFocusedTrack().beatRows[activePattern][index];
            // Row 14 mirrors the beat's accent flag.
            cellGrids[14].keys[index].setState(beat.accent, null, false);
        } catch (final RuntimeException e) {
        }
    }

    public void updateUnitView(int idx) {
        if (unitLabels == null)
            return;
        try {
            final TrackSet track = currentPattern;
            if (idx < 0 || idx >= 12
                    || idx < 0 || idx >= Limits.filterCount) return;

            final ChannelProcessor lb = unitLabels[idx];
            final FilterState inst = track.filters[idx];
            lb.setState(inst.muted, inst.soloed,
                    idx == focusedPart);
            lb.setColor(track.getColor(inst));
        } catch (final RuntimeException e) {
        }
    }

    /**
     * No-op when the mode is unchanged. Entering mode 1 first re-derives the octave from the track
     * without refreshing, so the later refreshCurrentView selects the new octaveOffset.
     */
    public void setViewMode(int mode, boolean refreshRows, boolean animate) {
        if (mode != AppFlags2.viewMode) {
            AppFlags2.viewMode = mode;
            if (mode == 1)
                syncIndexFromTrack(false);
            refreshModeButtons();
            refreshModeLabels();
            if (refreshRows)
                refreshChannelRows();
            refreshCurrentView();
            final ModeSelector selector = this.modeSelector;
            if (selector != null)
                selector.setMode(mode);
            refreshModeViews();
        }
    }

    @Override
    public void setPlaybackFlags(boolean enabled, boolean refresh) {
        super.setPlaybackFlags(enabled, refresh);
    }

    /**
     * When active, the change is recorded against the active pattern, bankIndex and record target,
     * but written to the slot at once only while not playing. Otherwise it is recorded only during
     * overdub playback and always written. Both paths end with updateTrackSelection2.
     */
    public void applyCellEdit(final EfxSlot holder, final int field, final byte value,
                              final boolean record, final int opMode) {
        if (active) {
            recordParamChange(holder, field, value, activePattern, bankIndex, AppFlags2.recordTarget);
            if (!playing) {
                holder.params.setValue(field, value);
                if (opMode != -1)
                    applyNoteAt(opMode, value, -1, -1, false);
            }
        } else {
            if (playing && overdub)
                recordParamEdit(holder, field, value, record);
            holder.params.setValue(field, value);
            if (opMode != -1)
                applyNoteAt(opMode, value, -1, -1, false);
        }
        updateTrackSelection2();
    }

    /**
     * Has no master case: type 2, like any unknown type, returns null.
     */
    public PatchState findHolderAt(final int index, final int type) {
        switch (type) {
            case 0:
                return getCurrentPattern().tracks[index];
            case 1:
                return getCurrentPattern().filters[index];
            default:
                return null;
        }
    }

    /**
     * Recolours the knobs only, using the same mapping and limit as updateDigitViews.
     */
    public void updateDigitValues() {
        if (columnStrips == null)
            return;
        try {
            final TrackSet track = currentPattern;
            final int limit = Limits.trackCount;
            for (int l = 0; l < 12; l++) {
                int effIdx = (bankOffset2 == 1) ? (l + 12) : l;
                if (effIdx >= limit) {
                    continue;
                }
                final Knob lb = columnStrips[l];
                lb.setColor(track.getColor(track.tracks[effIdx]));
            }
        } catch (final RuntimeException e) {
        }
    }

    /**
     * Single-column form of updateGridCells, using the same lane formula and tie rule.
     */
    public void updateCellDisplay(final int index) {
        if (cellGrids == null)
            return;
        try {
            final Beat[] beats = getFocusedTrack().beatRows[activePattern];
            final KeyRow[] rows = cellGrids;
            final Beat beat = beats[index];
            final byte state = beat.values[14];
            final boolean isA = this.muted
                    ? beat.tied : false;

            final int lane = state - (octaveOffset + 1) * 12;
            for (int j = 0; j < 13; j++) {
                rows[j].keys[index].setState(lane == j, null, isA);
            }
        } catch (final RuntimeException e) {
        }
    }

    /**
     * Same index limits as updateUpperView, applied to the lower labels.
     */
    public void updateLowerView(int idx) {
        if (lowerLabels == null)
            return;
        try {
            final TrackSet track = currentPattern;
            if (idx < 0 || idx >= 12
                    || idx < 0 || idx >= Limits.filterCount) return;

            final ChannelProcessor lb = lowerLabels[idx];
            final FilterState inst = track.filters[idx];
            lb.setState(inst.muted, inst.soloed,
                    idx == focusedPart);
            lb.setColor(track.getColor(inst));
        } catch (final RuntimeException e) {
        }
    }

    /**
     * Acts only on a change. setStepIndexValue runs before the field is stored, and channel mutes
     * are redrawn only when a mute or solo bit is set.
     */
    public void setMuted(boolean value) {
        if (value != this.isMuted) {
            setStepIndexValue(value);
            this.isMuted = value;
            refreshSlotPanels2();
            if (muteMask != 0 || soloMask != 0) {
                refreshChannelMutes();
            }
        }
    }

    @Override
    public void stopAll(boolean panic) {
        // Captured before super so a transition from playing to paused can be detected.
        boolean wasPlaying = playing;
        super.stopAll(panic);

        updateChannelStates(true);

        updateChannelMutes();
        updateTransportState();
        updateRecordState();

        if (paused && wasPlaying)
            onAfterRefresh();
    }

    public void applyCellChange(final EfxSlot target,
                                final int id, final byte value, final int opMode) {
        target.params.setOverride(id, value);
        if (opMode != -1)
            applyNoteAt(opMode, value, -1, -1, false);
        updateTrackSelection2();
    }

    /**
     * Resolves the parameter with the active pattern, bankIndex and the current pattern's scene
     * and variation; computeByteAt does the same for bytes.
     */
    public short computeShortAt(final int index, final ParamRef p) {
        return p.getShortValue(index, activePattern, bankIndex,
                currentPattern.scene, currentPattern.variation);
    }

    public void onPrepare() {
    }

    /**
     * lastIndex is set before posting so pendingRunnable sees it when it later runs on the view's
     * UI thread.
     */
    public void postRefresh(final int i, final View view) {
        lastIndex = i;
        view.post(pendingRunnable);
    }

    public void updateSliderView(final int index) {
        if (ccRows == null)
            return;
        try {
            final OscState ch = currentPattern.tracks[index];
            final StripView row = ccRows[index];

            final boolean isA = ch.muted;
            if (displayMode != 4) {
            }
            throw null;
        } catch (final RuntimeException e) {
        }
    }

    /**
     * Stores the flag in mirrorEnabled and forwards it to midiSink when present.
     */
    public void setScrollLocked(boolean locked) {
        this.mirrorEnabled = locked;
        if (midiSink != null) {
            midiSink.setScrollLocked(locked);
        }
    }

    @Override
    public void onInputEvent(InputControl control, int ctrlNo, int eventType, int x, int y) {
        // Ignored unless interactive; bit 0 of inputFlags gates everything below.
        if (!isInteractive())
            return;

        if ((Limits.inputFlags & 1) == 1) {
            if (Limits.matchesControl(ctrlNo, eventType) && x == 138) {
                // y is clamped between the step equivalents of 20 and 999, then converted back
                // from steps into the offset sent.
                float pitchOffset = Meter2.fromSteps(
                        Features.clamp(y, Meter2.toSteps(20.0F),
                                Meter2.toSteps(999.0F)));
                sendPitchBend(pitchOffset, false);
                refreshAll2Hook();
            }
            // Runs for every event while the flag bit is set, whether or not the control matched.
            fadeOut();
        }
    }

    public void applyKeyEvent(int keyIndex, byte velocity) {
        sendNote(keyIndex, velocity, false, -1);

        // Keys 2 through 11 refresh channel row 2; any other key refreshes the pads.
        switch (keyIndex) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                refreshChannelRow(false, 2);
                return;
            default:
                refreshPads();
                return;
        }
    }

    /**
     * The parameter named limit is the parameter index passed to getByteValue; callers in this
     * class pass 14.
     */
    public byte computeByteAt(final int limit, final ParamRef p) {
        return p.getByteValue(limit, activePattern, bankIndex,
                currentPattern.scene, currentPattern.variation);
    }

    public void onPanelReady() {
    }

    public void updateLabelCell(final int index) {
        if (cellGrids == null)
            return;
        try {
            final Beat beat = getFocusedTrack().beatRows[activePattern][index];
            // Single-cell form of updateLabels.
            cellGrids[13].keys[index].setState(beat.enabled, String.valueOf(beat.value), false);
        } catch (final RuntimeException e) {
        }
    }

    /**
     * Marks every groupSize-th button as a group start: groupSize 4 marks 0, 4, 8 and 12. The
     * cursor button is highlighted only when the cursor is shown and not hidden; no other button
     * is un-highlighted here.
     */
    public void updateStripes(final LabelView[] buttons) {
        try {
            final int groupSize = getGroupSize();
            final int len = buttons.length;
            for (int j = 0; j < len; j++) {
                buttons[j].setGroupStart(j % groupSize == 0);
                if (AppFlags2.showCursor && !cursorHidden && selectedIndex == j) {
                    buttons[j].highlight();
                }
            }
        } catch (final RuntimeException e) {
        }
    }

    public void setSyncEnabled(boolean enabled) {
        // Stores the flag and forwards it to midiSink when present.
        this.syncEnabled = enabled;
        if (midiSink != null) {
            midiSink.setSyncEnabled(enabled);
        }
    }

    @Override
    public void onOverlayDismissed(OverlayItem item) {
        // Cleared first and recomputed from activeOverlay after the removal.
        Limits.overlayActive = false;
        final Overlay overlay = this.activeOverlay;
        // A lone overlay is cleared only if it is the dismissed item; a group loses the item.
        if (overlay instanceof OverlayItem && item == overlay) {
            this.activeOverlay = null;
        } else if (overlay instanceof OverlayGroup) {
            final OverlayGroup group = (OverlayGroup) overlay;
            group.remove(item);
            // a group left with a single entry collapses into that entry
            if (group.size() == 1) {
                this.activeOverlay = group.get(0);
                group.clear();
            }
        }
        Limits.overlayActive = this.activeOverlay != null;
        // activeOverlay and the flag are updated even when not interactive; only the overlay state
        // refresh is skipped.
        if (!isInteractive())
            return;
        updateOverlayState();
    }
}
