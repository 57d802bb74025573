/*
 * Drives a sequencer panel from external MIDI timing and from parameter edits. Clock ticks are
 * counted in windows to measure a smoothed, rounded tempo, while start, continue and stop bytes
 * and processed sync-engine flags start or stop playback. Parameter setters write a byte into a
 * track slot, optionally send it on, flag a rebuild and refresh the matching view row. View arrays
 * can be null and are checked before use, and most refresh loops swallow RuntimeException so a
 * partly built view never aborts a caller. Tempo measurement shares lastTapTime, activeTick,
 * offsetX and smoothedBpm across successive onMidiRealtime calls.
 */
package unnamed;
import android.os.HandlerThread;
import android.view.View;

import com.jalvilix.android.common.seekbar.CustomProgressBar;

public class ChannelMatrixPanel extends SequencerEngine implements ParamListener, ModeListener, ChannelInterface {
    public static final int[] knobIndexes = {0, 1, 2, 3, 4, 5};

    public static final int[] INDEXES = {0, 1, 2, 3, 4, 5};

    public static final int[] sixColumnIndices = new int[]{0, 1, 2, 3, 4, 5};

    public static final int[] fourStepIndices = new int[]{0, 1, 2, 3};
    public static final int[] STEP_ORDER = new int[]{0, 1, 2, 3};

    public static boolean animationsEnabled = true;
    public static boolean debugEnabled = false;
    public ChannelProcessor[] filterPanels;
    /**
     * Set by scheduleTouchUpdate just before deferredTask is posted, so the value is in place
     * before that deferred run.
     */
    public byte pendingTouch;
    public KeyRow[] cellGrids;
    public ChannelProcessor[] labelBars;
    public SliderGroup[] keyRows;
    public DialogHost dialogHost;
    public NoteRail[] noteRails;
    public ButtonRow[] buttonRows;
    public HandlerThread workerThread;
    public boolean autoScrolling;
    public RowViews rowViews;
    public EditorHost bottomControls;
    public StepControl[] channelStrips;
    public LabelView[] controlRows;
    public LabelView[] keyRows2;
    public PadControl keyboardState;
    public LabelView[] keyRowsLow;
    public LabelView[] gridRows;
    /**
     * Nanosecond timestamp of the clock tick that opened the current tempo-measuring window.
     */
    public long lastTapTime;
    public boolean active;
    public PanelViews binding;
    public int activePattern;
    public int defaultMode = 3;
    public boolean dirty = false;
    public boolean hasSelection = false;
    public int bankIndex;
    public boolean armed2;
    public boolean labelsDirty;
    public boolean isBusy;
    /**
     * Last value passed to setTempo; onMidiControl feeds it clock positions scaled to steps, or -1
     * on a restart from zero.
     */
    public int currentTempo;
    public int lastIndex;
    /**
     * Selection marker; -1 means nothing is selected, and cancelSelection does nothing in that
     * case.
     */
    public int lastIndex2;
    public Runnable deferredRunnable;
    public ChannelBank clock;
    public int releaseRow;
    public byte lastSelection;
    public int lastRange;
    public View anchorView;
    public Runnable deferredTask;
    public EnvelopeEditor envelopeEditor;
    public ChannelBank clockTick;
    public EffectBank envelopeE;
    public double bpm;
    /**
     * Number of clock ticks per measuring window, recomputed as 0.2 times the rounded BPM, so 120
     * BPM gives 24 ticks (about half a second at 24 ticks per beat).
     */
    public int offsetX;
    /**
     * Ticks counted in the current window; -1 means no window has started yet.
     */
    public int activeTick;
    /**
     * Running tempo fed back into Limits.smooth on each finished window.
     */
    public double smoothedBpm;
    /**
     * Compared with each tick's timestamp; a gap of at least half a second reports clock activity.
     */
    public long lastChangeTime;

    @Override
    public void onMidiRealtime(DataSink sink, int port, int status, long timestamp) {
        // Only bytes from a port flagged as clock input are handled, and only while notifyOnTap
        // allows it.
        if (notifyOnTap() && MidiPorts.isClockInput(port)) {
            switch (status) {
                // MIDI timing clock
                case 248:
                    // Tempo is measured only when bit 0 of clockSyncMode is set and the tempo is
                    // not locked.
                    if ((Limits.clockSyncMode & 1) == 1 && !tempoLocked) {
                        // A zero timestamp means the sender supplied none, so the local monotonic
                        // clock is used instead.
                        if (timestamp == 0L) {
                            timestamp = System.nanoTime();
                        }
                        if (timestamp - lastChangeTime >= 500000000L) {
                            onClockActivity(timestamp);
                        }
                        int count = this.activeTick;
                        // The first tick only opens a window and records its time; no tempo can be
                        // derived from one tick.
                        if (count == -1) {
                            this.lastTapTime = timestamp;
                            this.activeTick = 1;
                            return;
                        }
                        int target = this.offsetX;
                        // Once the window holds offsetX ticks, the average tick interval gives the
                        // tempo and a new window starts at this tick.
                        if (count == target) {
                            long interval = (timestamp - this.lastTapTime) / target;
                            this.lastTapTime = timestamp;
                            this.activeTick = 1;
                            // 24 clocks per quarter note: 60e9 ns / 24
                            double measuredBpm = 2.5E09 / interval;
                            if (pendingStartTicks != 0 || pendingStopTicks != 0) {
                                flushPendingTicks();
                            }
                            // Rounds the smoothed value to one decimal: 120.04 becomes 1200.9,
                            // truncates to 1200, then 120.0.
                            float roundedBpm = (float) ((int) ((smoothedBpm = Limits.smooth(measuredBpm, smoothedBpm)) * 10.0 + 0.5) / 10.0);
                            this.offsetX = (int) (0.2F * roundedBpm);
                            float delta = getTempo() - roundedBpm;
                            // Any nonzero difference from the current tempo applies and displays
                            // the new value; an equal value leaves the tempo untouched.
                            if ((delta < 0.0F ? -delta : delta) > 0.0F) {
                                applyTempo(roundedBpm);
                                updateTempoDisplay();
                                return;
                            }
                            break;
                        }
                        // Tick inside an open window: only the count advances.
                        this.activeTick = count + 1;
                    }
                    break;
                // MIDI start
                case 250:
                    if ((Limits.transportSyncMode & 1) == 1) {
                        // Start stops the transport first so playback begins fresh rather than
                        // resuming.
                        stopAndFinish(false, false, true, false);
                        if ((Limits.clockSyncMode & 1) == 1) {
                            resetClockSync();
                        }
                        // When keepStateOnStart is set, the transport state saved before
                        // startPlayback is restored right after it, so the start does not discard
                        // it.
                        if (Limits.keepStateOnStart) {
                            saveTransportState();
                        }
                        startPlayback(false, false, true);
                        if (Limits.keepStateOnStart) {
                            restoreTransportState();
                        }
                    }
                    // The transport display is refreshed for every start byte, even when transport
                    // sync is off.
                    refreshTransportState();
                    return;
                // MIDI continue
                case 251:
                    // Continue resumes without the prior stop that a start performs.
                    if ((Limits.transportSyncMode & 1) == 1) {
                        if ((Limits.clockSyncMode & 1) == 1) {
                            resetClockSync();
                        }
                        startPlayback(false, false, true);
                    }
                    refreshTransportState();
                    return;
                // MIDI stop
                case 252:
                    if ((Limits.transportSyncMode & 1) == 1) {
                        if ((Limits.clockSyncMode & 1) == 1) {
                            stopClockSync();
                        }
                        // A running sequence is only marked stopped and reported; otherwise
                        // stopWithSave performs the stop.
                        if (playing) {
                            setRunning(false);
                            onSyncStopped();
                        } else {
                            stopWithSave(false, false, true);
                        }
                    }
                    refreshTransportState();
                    return;
                default:
                    break;
            }
        }
    }

    public void cancelSelection(boolean clearPattern) {
        // Resetting the marker before touching views ensures the view clearing runs once per
        // selection, and the marker is reset even without a binding.
        if (lastIndex2 != -1) {
            lastIndex2 = -1;
            PanelViews views = binding;
            if (views != null) {
                if (clearPattern) {
                    views.selectionView.clear();
                }
                // The highlight is removed only for lastIndex values 4, 5 and 6.
                if (lastIndex == 4 || lastIndex == 5 || lastIndex == 6) {
                    views.selectionView.setHighlighted(false);
                }
            }
        }
    }

    public void setRangeAt(int range1, int range2, int param, byte value) {
        // Writes the stored value of a secondary track slot; passing -1 suppresses the secondary
        // send, then refreshes cell row 1.
        setParamValue(range1, trackSet.secondaryTracks[range1].slots[range2], param, value, -1);
        refreshCellRow(1);
    }

    /**
     * Mirror rows are always refreshed; cell and key rows for both rows only when
     * reassignHighlight is true.
     */
    public void resetSlots(boolean reassignHighlight) {
        refreshMirrorRow(0);
        refreshMirrorRow(1);
        if (reassignHighlight) {
            refreshCellRow(0);
            refreshCellRow(1);
            refreshKeyCell(-1, 0);
            refreshKeyCell(-1, 1);
        }
    }

    public void onEmptyListener() {

    }

    public void onEmptyCallback() {
    }

    public void clearPending() {
    }

    public void captureMeasure() {
        Limits.resetMeasure();
        // Snapshots the current tempo after resetting the measure in Limits.
        bpm = getTempo();
    }

    @Override
    public void setTimeSignature(int beats, boolean isAnimation) {
        // Part length is captured before the superclass call so the rebuild runs only when it
        // actually changed.
        final int olPreviousBeatWidth = getPartLength();
        super.setTimeSignature(beats, isAnimation);
        if (olPreviousBeatWidth != getPartLength()) {
            // Slots are released first, then each view group that exists recomputes its states and
            // redraws; blink timer and onEnd also run only on a change.
            releaseAllSlots();
            if (buttonRows != null) {
                updateChannelStates();
                refreshChannelRows();
            }
            if (cellGrids != null) {
                updateRowStripes();
                refreshChannelPanels();
            }
            if (keyRows != null) {
                updateStepStates();
                refreshNoteLabels();
            }
            if (noteRails != null) {
                refreshModulators();
                refreshSlotPanels();
            }
            startBlinkTimer();
            onEnd();
        }
    }

    public void updateStepStates() {
        if (keyRows != null) {
            try {
                int count = getPartLength();
                SliderGroup[] views = keyRows;
                for (SliderGroup view : views) {
                    StepButton[] controls = view.steps;
                    for (int i = 0; i < 16; i++) {
                        // Shades alternate blocks of count steps: with count 4, steps 0–3 are
                        // plain, 4–7 alternate, 8–11 plain, 12–15 alternate. Exactly 16 step
                        // buttons are assumed; a zero count throws ArithmeticException, which is
                        // swallowed and leaves the buttons unchanged.
                        controls[i].setAlternate(((i / count) % 2 == 1));
                    }
                }
            } catch (RuntimeException ei) {
            }
        }
    }

    public void updateStepGroups() {
        if (keyRows != null) {
            try {
                int a = getBeatWidth();
                SliderGroup[] views = keyRows;
                for (SliderGroup view : views) {
                    StepButton[] controls = view.steps;
                    for (int i = 0; i < 16; i++) {
                        // Steps below the beat width are in range: a width of 12 marks steps 0–11.
                        controls[i].setInRange(i < a);
                    }
                }
            } catch (RuntimeException ei) {
            }
        }
    }

    public void updateRailPattern(int trackIndex) {
        NoteRail[] rails = noteRails;
        if (rails != null) {
            try {
                StepEvent[] steps = trackSet.primaryTracks[trackIndex].patternSteps[activePattern];
                NoteRail rail = rails[trackIndex];
                throw null;
            } catch (RuntimeException e) {
            }
        }
    }

    public void updateModulators() {
        if (noteRails != null) {
            try {
                getBeatWidth();
                NoteRail[] controls = noteRails;
                if (Limits.partCount > 0) {
                    NoteRail first = controls[0];
                    throw null;
                }
            } catch (RuntimeException ei) {
            }
        }
    }

    public void refreshModulators() {
        if (noteRails != null) {
            try {
                getPartLength();
                NoteRail[] controls = noteRails;
                if (Limits.partCount > 0) {
                    NoteRail first = controls[0];
                    throw null;
                }
            } catch (RuntimeException ei) {
            }
        }
    }

    /**
     * A null group is ignored; a failing cast or lookup is swallowed, leaving the bars as they
     * were.
     */
    public void updateProgressBars(ButtonGroup2 r) {
        if (r != null) {
            try {
                PatchState view = currentPatchState();
                DrumKitInstrument instrument = (DrumKitInstrument) view.instrument;
                if (active) {

                    // While active, computeByteAt supplies the value; -128 means none is set, so
                    // the instrument's own parameter is used instead.
                    int amount = computeByteAt(41, view);
                    CustomProgressBar controlA = r.primaryBar;
                    if (amount == -128) {
                        amount = instrument.getParam(41);
                    }
                    // The primary bar is shifted by 100, so a value of -20 shows as 80.
                    controlA.setProgress(100 + amount);

                    amount = computeByteAt(60, view);
                    CustomProgressBar controlB = r.secondaryBar;
                    if (amount == -128) {
                        amount = instrument.getParam(60);
                    }
                    controlB.setProgress(amount);

                    amount = computeByteAt(61, view);
                    if (amount == -128) {
                        amount = instrument.getParam(61);
                    }
                    // The third value goes to applyMeterValue together with the global meter mode
                    // rather than to a bar directly.
                    applyMeterValue((byte) amount, AppFlags2.meterMode, r, instrument);
                } else {
                    r.primaryBar.setProgress(100 + instrument.getParam(41));
                    r.secondaryBar.setProgress(instrument.getParam(60));
                    applyMeterValue(instrument.getParam(61), AppFlags2.meterMode, r, instrument);
                }
            } catch (RuntimeException eI) {
            }
        }
    }

    /**
     * Row 1 counterpart of refreshFirstRow; the last three calls pass 1 as the row index.
     */
    public void refreshSecondRow(int ptrFrom) {
        refreshKeyRowColors();
        updateSliderView(ptrFrom);
        refreshMeters();
        updateSliderA(ptrFrom);
        refreshSliderValues();
        updateSecondStepGroups(ptrFrom);
        refreshValueSliders();
        refreshKeyGroup(ptrFrom);
        sendAllToCells();
        refreshPadState(ptrFrom);
        refreshNoteCells();
        updateDigitValues();
        refreshKeyState(ptrFrom);
        refreshKeyOverview();
        refreshNoteRails();
        refreshPanels();
        refreshChannelCell(ptrFrom, 1);
        refreshKeyCell(ptrFrom, 1);
        refreshLevelCell(ptrFrom, 1);
    }

    public void setTempo(int bpm) {
        final int previousBpm = currentTempo;
        // An unchanged value returns early, and views are updated only when showPositions is set.
        if (bpm != previousBpm) {
            currentTempo = bpm;
            if (AppFlags2.showPositions) {
                if (keyRows2 != null) {
                    // Each label group that exists receives both the new and the previous value so
                    // it can move its marker.
                    dispatchRange(keyRows2, bpm, previousBpm);
                }
                if (keyRowsLow != null) {
                    dispatchRange(keyRowsLow, bpm, previousBpm);
                }
                if (gridRows != null) {
                    dispatchRange(gridRows, bpm, previousBpm);
                }
                if (controlRows != null) {
                    dispatchRange(controlRows, bpm, previousBpm);
                }
            }
        }
    }

    @Override
    public void onMidiControl(int params) {
        final MidiEngine e = engine;
        if (e.isSyncing()) {
            // A pending start is honoured only while playing or following the clock; starting also
            // clears a pending resync, since the start realigns anyway.
            if (startPending && (playing || followClock)) {
                startFromSync();
                startPending = false;
                resyncPending = false;
            } else if (resyncPending) {
                e.resync(stepResolution);
                resyncPending = false;
            }

            // After processing, params carries flag bits: 0x10 leads to a tempo update, 0x10000 to
            // a run-state change, 0x100 to a position change.
            params = e.process(params);
            if ((params & 0x10) == 16) {
                setTempoSynced(e.getSyncedTempo(), false);
                updateTempoDisplay();
            }
            if ((params & 0x10000) == 65536) {
                // A positive run state starts playback when canPlay allows it; otherwise playback
                // is stopped when canPlay is false.
                if (e.getRunState() > 0) {
                    if (canPlay()) {
                        startPlayback(true, false, false);
                    }
                } else {
                    if (!canPlay()) {
                        stopWithSave(false, true, false);
                    }
                }
            }

            final double mVal = e.getPosition();
            if ((params & 0x100) == 256) {
                // A raw position of zero while following the clock restarts playback from the top
                // and resets the position and active slots; otherwise a playing sequence corrects
                // drift.
                if (e.getRawPosition() == 0 && followClock) {
                    startPlayback(true, true, false);
                    setTempo(-1);
                    clearActiveSlots();
                } else if (playing) computeDrift(mVal);
            }

            if (followClock || (tempoLocked && !playing && !paused)) {
                // Scales the clock position to 16 per step resolution: position 48 with
                // stepResolution 96 gives 8.
                setTempo((int) ((float) mVal * 16.0F / (float) stepResolution));
            }
        } else
            e.forward(params);
    }

    @Override
    public void selectMode(int a) {
        // The mode is stored before applyMode runs for the active pattern, which presumably reads
        // it, then the bars are hidden.
        Limits.currentMode = a;
        Limits.applyMode(activePattern);
        hideBars();
    }

    public void trimToCount(int pm12) {
        // Only indices below partCount are marked dirty; larger ones are ignored.
        if (Limits.partCount > pm12) {
            markPartDirty(pm12);

        }
    }

    public void setMidiChannel(int ch) {
        engine.setChannel(ch);
    }

    public void setTrackBank() {
        engine.setBank(getBankIndex());
    }

    public void setVoiceParam(int range1, int range2, int param, byte value) {
        applyParamValue(range1, trackSet.secondaryTracks[range1].slots[range2], param, value, false, -1);
        refreshMirrorRow(1);
    }

    public void syncPlayhead() {

    }

    public void armPlayback(boolean x) {
        if (x) {
            armTransport();
            // Arms the transport and leaves startPending set, which onMidiControl consumes on the
            // next sync update.
            startPending = true;
        }
    }

    @Override
    public void onStart() {
        // Timers and the worker thread are torn down before the superclass start runs.
        cancelPendingTask();
        stopTempoTimer();
        stopPlayTimer();
        releaseWorkerThread();
        super.onStart();
    }

    public void flushAll() {

    }

    public void assignPatch(int param, int range, byte pm12) {
        // Assigns a secondary slot's value without sending it, then refreshes both row-1 views and
        // the velocity keys of that track.
        setSlotAndNotify(param, trackSet.secondaryTracks[param].slots[range], pm12, -1);
        refreshCellRow(1);
        refreshMirrorRow(1);
        refreshVelocityKeys(param);
    }

    public void applyParamValue(int range1, EfxSlot param, int range2, byte value, boolean preview, int param1) {
        // When active, the change is recorded against the current pattern and bank; the slot's
        // live value is only written while stopped.
        if (active) {
            recordParamChange(param, range2, value, activePattern, bankIndex, AppFlags2.recordMode);
            if (!playing) {
                param.params.setValue(range2, value);
                if (param1 != -1) {
                    sendSecondaryParam(range1, param1, value, -1, -1, false);
                }
            }
        } else {
            // When not active, a playing, recording sequence previews the change, and the value is
            // always written.
            if (playing && recordEnabled) {
                previewParamChange(param, range2, value, preview);
            }
            param.params.setValue(range2, value);
            if (param1 != -1) {
                sendSecondaryParam(range1, param1, value, -1, -1, false);
            }
        }
        // Every path flags a rebuild, whether or not the value was sent.
        markRebuild();
    }

    public void setParamValue(int range1, EfxSlot param, int range2, byte value, int param1) {
        // Writes the stored value rather than the live one; param1 of -1 skips the send.
        param.params.setStoredValue(range2, value);
        if (param1 != -1) {
            sendSecondaryParam(range1, param1, value, -1, -1, false);
        }

        markRebuild();
    }


    public void scheduleTouchUpdate(byte pmR, View param) {
        pendingTouch = pmR;
        param.post(deferredTask);
    }

    public void setPatchValue(int range1, EfxSlot param, byte detail, int source) {
        // A detail of -1 is sent as 0, while the slot itself keeps -1.
        param.setValue(detail);
        if (source != -1) {
            sendPrimaryParam(range1, source, detail == -1 ? 0 : detail, -1, -1, false);
        }

        markRebuild();
    }
    /**
     * Refreshes every view tied to row 0; the last three calls pass 0 as the row index.
     */
    public void refreshFirstRow(int ptrFrom) {
        refreshVelocityState(ptrFrom);
        refreshKeyRowColors();
        refreshMeters();
        refreshSliderValues();
        refreshValueSliders();
        refreshKeyGroup(ptrFrom);
        sendAllToCells();
        refreshPadState(ptrFrom);
        refreshNoteCells();
        updateFirstSliderA(ptrFrom);
        updateDigitValues();
        refreshKeyState(ptrFrom);
        refreshKeyOverview();
        updateFirstSliderView(ptrFrom);
        refreshNoteRails();
        updateSliderB(ptrFrom);
        refreshPanels();
        refreshChannelCell(ptrFrom, 0);
        refreshKeyCell(ptrFrom, 0);
        refreshLevelCell(ptrFrom, 0);
    }

    public void saveAndNotify() {
        try {
            // Row views update only when animations are enabled; sample info is shown only if
            // Limits enables it.
            if (animationsEnabled) {
                RowViews r = rowViews;
                if (r != null) {
                    r.update(sessionState);
                }
            }
            if (Limits.isSampleInfoEnabled()) {
                notifyListener();
            }
        } catch (RuntimeException eK) {
        }
    }

    public void notifyListener() {
        if (dialogHost != null) {
            // Any exception, checked or not, while reading sample data is swallowed, and a null
            // result shows nothing.
            try {
                PresetFile.SampleData d6 = currentSampleData();
                if (d6 != null) {
                    dialogHost.showSampleInfo(d6.getLabel(), d6.getDetail());
                }
            } catch (Exception eJ) {
            }
        }
    }

    public void setDefaultPatch(int param, int range, byte pm12) {
        // Primary-track counterpart of assignPatch, refreshing row 0 instead of row 1.
        setPatchValue(param, trackSet.primaryTracks[param].slots[range], pm12, -1);
        refreshCellRow(0);
        refreshMirrorRow(0);
        refreshVelocityKeys(param);
    }

    public void setAllCharts(boolean pIN2) {
        // Applies the same flag to channel rows 0, 1 and 2.
        refreshChannelRow(pIN2, 0);
        refreshChannelRow(pIN2, 1);
        refreshChannelRow(pIN2, 2);
    }

    @Override
    public void onMidiNoop(DataSink sink, int receivedMidiPort, int midiStatus, int cc, int value) {

    }

    public void updateLfoPanels() {
        if (labelBars != null) {
            try {
                TrackSet tracks = trackSet;
                int count = Limits.trackCount;
                // Walks 12 panels but updates only the first trackCount; the selected track's
                // panel is highlighted and each shows its track label.
                for (int i = 0; i < 12; i++) {
                    if (i < count) {
                        ChannelProcessor panel = labelBars[i];
                        TrackChannel track = tracks.secondaryTracks[i];
                        panel.setState(track.mainLevel, track.altLevel, i == selectedTrack);
                        panel.setLabel(tracks.labelFor(track));
                    }
                }
            } catch (RuntimeException e) {
            }
        }
    }

}
