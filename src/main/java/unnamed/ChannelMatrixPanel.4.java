/*
 * Keeps a sequencer panel's views in step with the engine state it inherits from SequencerEngine.
 * Overridden engine calls (note on, loop, pitch bend, mod wheel, song tempo) run the superclass
 * first. Most of them then refresh rows, bars or listeners only if the value actually changed.
 * Refresh methods check that their view array exists and wrap the work in a try that swallows
 * RuntimeException. Grid refreshes map a global track or filter index onto one of 12 visible rows,
 * and the setKey* methods write into the shared trackSet, optionally send the value for a note
 * row, and refresh the dock.
 */
package unnamed;
import android.os.HandlerThread;

public class ChannelMatrixPanel extends SequencerEngine implements ParamListener, ModeListener, ChannelInterface {

    public static final int[] STEP_ORDER = {0, 1, 2, 3};
    public static boolean animationsEnabled = true;
    /**
     * Holds the page index after setCurrentPage has wrapped it by at most one pattern count, so it
     * is in range only when the requested index was within one count of the valid range.
     */
    public int currentPage;
    public AuxListener primaryListener;
    /**
     * Selects a bank of 16 channels for channelStrips; a channel is shown at strip index channel -
     * bankOffset * 16, so bankOffset 1 maps channel 20 to strip 4.
     */
    public int bankOffset;
    public Knob[] keyRowCells;
    /**
     * Read as at least 15 groups by refreshChannelPanels: groups 0 to 12 are note rows, 13 is the
     * velocity row and 14 is the marked row. refreshStepRows scans only groups 0 to 12.
     */
    public VoiceGroup[] cellGrids;
    public AuxListener bottomBar;
    public KeyRow[] keyRows;
    public DialogHost dialogHost;
    public ProgressPanel progressPanel;
    public VolumeBinding overlayManager;
    public ModulatorRow[] ccRows;
    public AuxListener footerPanel;
    public ButtonRow[] buttonRows;
    public ClipRow[] clipRows;
    /**
     * Cleared together with recordingActive by stopRecording.
     */
    public boolean recordPending;
    /**
     * Quit and set to null by quitWorkerThread, so a null value means there is no thread left to
     * stop.
     */
    public HandlerThread workerThread;
    public AuxListener changeListener;
    public boolean recordingActive;
    public RowViews midiSink;
    public PopupView editPopup;
    public StepControl[] channelStrips;
    public PopupView menuPopup;
    public PopupView infoPopup;
    /**
     * Must be true, along with the caller's updateState flag, before setCurrentPage seeks the
     * engine to the new pattern.
     */
    public boolean wantsRedraw;
    public LaneView[] laneViews;
    public PadGroup[] effectStrips;
    public SectionView[] sectionCells;
    public PadGroup[] knobRowB;
    public SectionView[] sectionViews;
    public ScrollSurface scrollSurface;
    /**
     * When true, refreshMeters reads the level stored in the envelope instead of the master level.
     */
    public boolean active;
    public RecordControls recordControls;
    public int activePattern;
    public int displayMode = 4;
    /**
     * Values 4 and 5 make refreshVelocityState pass true as the fourth knob state.
     */
    public int activeSlider = 0;
    /**
     * Makes refreshChannelPanels apply each step's blocked flag as a row mask, and makes
     * releaseRecord refresh the selected track once before the flag is cleared.
     */
    public boolean muted = false;
    public int modeIndex = 0;
    public int pageIndex = 0;
    public int rowIndex = 0;
    /**
     * Consumed by releaseSave, which refreshes the selected filter only while this is set and then
     * clears it.
     */
    public boolean invertFlag = false;
    public int stepIndex = 0;
    public boolean scrolling = false;
    public int tabIndex = 0;
    public boolean editing = false;
    /**
     * When 1, refreshVelocityState shows tracks 12 to 23 on knob rows 0 to 11; any other value
     * maps tracks directly.
     */
    public int bankOffset2 = 0;
    /**
     * Chooses what sectionViews show: 2 means filters, 1 means tracks 12 to 23, and any other
     * value means tracks 0 to 11.
     */
    public int sectionMode;
    /**
     * Plays the same role as sectionMode, but for clipRows.
     */
    public int gridSize;
    /**
     * When set, refreshKeyState and refreshPadState read the gate arrays of trackSet instead of
     * each state's own muted or enabled flag.
     */
    public boolean dragArmed;
    /**
     * Shifts the note shown on the step grid by whole octaves; refreshChannelPanels subtracts
     * (octaveOffset + 1) * 12 from each step's note value.
     */
    public int octaveOffset;
    /**
     * Reset to 0 by setPatternOffset and setSongTempo whenever it no longer fits the span or the
     * step count.
     */
    public int bankIndex;
    public boolean labelsDirty;
    public boolean autoScrolling;
    public DelayedTask delayedTask;
    public PendingTask pendingTask;
    public int currentTempo;
    public Runnable longPressTimer;
    /**
     * Two groups of pad bars, at index 0 and index 1, both cleared by resetProgressBars.
     */
    public PadGroup[][] cellBuffers;
    public PadControl[] padControls;
    public TileSet[] channelPanels;
    public TaskCallback startCallback;
    public EnvelopeEditor envelopeEditor;
    public DelayedTask octaveSelector;
    public TaskCallback stopCallback;
    public DelayedTask refreshTask;

    public void refreshVelocityKeys(int padIdx) {
        ClipRow[] rows = this.clipRows;
        if (rows != null) {
            try {
                int mode = this.gridSize;
                if (mode == 2) {
                    // The index must fit both the 12 visible rows and Limits.filterCount; in this
                    // mode the row and the filter share the same index.
                    if (padIdx >= 0 && padIdx < 12 && padIdx >= 0 && padIdx < Limits.filterCount) {
                        ClipRow page = rows[padIdx];
                        trackSet.filters[padIdx].params.snapshot();
                        throw null;
                    }
                } else {
                    // In mode 1 the visible rows show tracks 12 to 23, so padIdx 15 becomes row 3;
                    // in any other non-filter mode the row is padIdx itself.
                    int rowIdx;
                    if (mode == 1) {
                        rowIdx = padIdx - 12;
                    } else {
                        rowIdx = padIdx;
                    }
                    // The row bound is tested on the shifted row, but the track bound uses padIdx
                    // itself, because trackSet.tracks is indexed globally.
                    if (rowIdx >= 0 && rowIdx < 12 && padIdx >= 0 && padIdx < Limits.trackCount) {
                        ClipRow page = rows[rowIdx];
                        trackSet.tracks[padIdx].params.snapshot();
                        throw null;
                    }
                }
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Clears every progress display and panel. The steps share one try block, so a runtime failure
     * in any of them skips the remaining resets; the clip rows have their own, so theirs doesn't.
     */
    public void resetProgressBars() {
        try {
            RowViews views = this.midiSink;
            if (views != null) {
                views.progressBar.setProgress(0);
                views.progressBar.setSecondaryProgress(0);
            }
            ProgressPanel panel = progressPanel;
            if (panel != null) {
                panel.progressBar.setProgress(0);
                panel.progressBar.setSecondaryProgress(0);
            }
            // padControls is indexed 0 to 2 directly, so a shorter array throws
            // ArrayIndexOutOfBoundsException, and the shared catch then skips every reset after
            // this point.
            PadControl firstControl = padControls[0];
            if (firstControl != null) {
                firstControl.progressBar.setProgress(0);
                firstControl.progressBar.setSecondaryProgress(0);
            }
            PadControl secondControl = padControls[1];
            if (secondControl != null) {
                secondControl.progressBar.setProgress(0);
                secondControl.progressBar.setSecondaryProgress(0);
            }
            PadControl thirdControl = padControls[2];
            if (thirdControl != null) {
                thirdControl.progressBar.setProgress(0);
                thirdControl.progressBar.setSecondaryProgress(0);
            }
            // Requires cellBuffers to have at least two entries. A null group inside either array
            // is not checked, so it stops the remaining resets.
            PadGroup[] upperGroups = cellBuffers[0];
            if (upperGroups != null) {
                for (PadGroup group : upperGroups) {
                    group.upperBar.setProgress(0);
                    group.upperBar.setSecondaryProgress(0);
                    group.lowerBar.setProgress(0);
                    group.lowerBar.setSecondaryProgress(0);
                }
            }
            PadGroup[] lowerGroups = cellBuffers[1];
            if (lowerGroups != null) {
                for (PadGroup group : lowerGroups) {
                    group.upperBar.setProgress(0);
                    group.upperBar.setSecondaryProgress(0);
                    group.lowerBar.setProgress(0);
                    group.lowerBar.setSecondaryProgress(0);
                }
            }
            ClipRow[] rows = this.clipRows;
            if (rows != null) {
                try {
                if (gridSize == 2) {
                    int limit = Limits.filterCount;
                    for (int padIdx = 0; padIdx < 12; padIdx++) {
                        if (padIdx < limit) {
                            ClipRow page = rows[padIdx];
                            throw null;
                        }
                    }
                } else {
                    int limit = Limits.trackCount;
                    for (int padIdx = 0; padIdx < 12; padIdx++) {
                        // In mode 1, pad 0 stands for track 12, so the shifted index is what gets
                        // checked; with trackCount 16, only pads 0 to 3 pass.
                        if ((gridSize == 1 ? padIdx + 12 : padIdx) < limit) {
                            ClipRow page = rows[padIdx];
                            throw null;
                        }
                    }
                }
                } catch (RuntimeException ignored) {}
            }
            // Effect strips carry a third, middle bar, which the other pad groups do not reset.
            PadGroup[] strips = this.effectStrips;
            if (strips != null) {
                for (PadGroup group : strips) {
                    group.upperBar.setProgress(0);
                    group.upperBar.setSecondaryProgress(0);
                    group.middleBar.setProgress(0);
                    group.middleBar.setSecondaryProgress(0);
                    group.lowerBar.setProgress(0);
                    group.lowerBar.setSecondaryProgress(0);
                }
            }
            PadGroup[] knobGroups = this.knobRowB;
            if (knobGroups != null) {
                for (PadGroup group : knobGroups) {
                    group.upperBar.setProgress(0);
                    group.upperBar.setSecondaryProgress(0);
                    group.lowerBar.setProgress(0);
                    group.lowerBar.setSecondaryProgress(0);
                }
            }
            // The third panel takes single-content views, and its bar is set to 100 rather than 0,
            // while the first two panels below clear both slots through setContents.
            TileSet thirdPanel = channelPanels[2];
            if (thirdPanel != null) {
                thirdPanel.leftView.setContent(null, false);
                thirdPanel.rightView.setContent(null, false);
                thirdPanel.progressBar.setProgress(100);
                thirdPanel.overlayView.showContent(null, false);
            }
            TileSet firstPanel = channelPanels[0];
            if (firstPanel != null) {
                firstPanel.leftView.setContents(null, null, false);
                firstPanel.rightView.setContents(null, null, false);
            }
            TileSet secondPanel = channelPanels[1];
            if (secondPanel != null) {
                secondPanel.leftView.setContents(null, null, false);
                secondPanel.rightView.setContents(null, null, false);
            }
        } catch (RuntimeException ignored) {}
    }

    @Override
    public void noteOnInternal(int note, boolean accent, boolean highVelocity, boolean excludeQueue, boolean dispatch) {
        super.noteOnInternal(note, accent, highVelocity, excludeQueue, dispatch);
        // The progress display is updated even while paused; when paused, the channels are cleared
        // and the selected slot is not highlighted again.
        updateProgressDisplay();
        if (paused) {
            clearChannels();
            return;
        }
        refreshSelectedSlot();
    }

    @Override
    public void setLoop(boolean enabled) {
        // Read before calling super, so the listeners are told only about a real change; setting
        // the same value twice notifies no one.
        boolean wasEnabled = loopEnabled;
        super.setLoop(enabled);
        if (enabled != wasEnabled) {
            // Listeners are notified in a fixed order, and a RuntimeException from one of them
            // skips those after it because they share one catch.
            try {
                AuxListener v2 = changeListener;
                if (v2 != null) {
                    v2.onLoopChanged(enabled);
                }
                AuxListener v3 = primaryListener;
                if (v3 != null) {
                    v3.onLoopChanged(enabled);
                }
                AuxListener v4 = bottomBar;
                if (v4 != null) {
                    v4.onLoopChanged(enabled);
                }
                AuxListener v5 = footerPanel;
                if (v5 != null) {
                    v5.onLoopChanged(enabled);
                }
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * trackIdx is not checked, so an out-of-range index throws before anything is sent. A noteRow
     * of -1 only stores the flag; any other row also sends 1 or 0 for that note row, and the dock
     * is refreshed in both cases.
     */
    public void setKeyAccent(int trackIdx, boolean accent, int noteRow) {
        TrackSet t = trackSet;
        t.tracks[trackIdx].accent = accent;
        if (noteRow != -1) {
            sendTrackParam(trackIdx, noteRow, (byte) (accent ? 1 : 0), -1, -1, false);
        }
        refreshDock();
    }

    /**
     * At pattern 0 this passes -1 to seekToPattern and does no wrapping of its own.
     */
    public void seekPreviousPattern() {
        if (patterns.count == 0) {
            return;
        }
        seekToPattern(songPattern - 1);
    }

    public void refreshMeters(boolean animate, boolean updateControls) {
        if (overlayManager != null) {
            try {
                if (active) {
                    // The active path takes envelope parameter 1 as a short and scales it through
                    // LevelScale, unless it holds the no-value marker.
                    short raw = computeShortAt(1, trackSet.envelope);
                    float norm;
                    // -32640 means no stored value: fall back to the master level
                    if (raw == -32640) {
                        norm = getMasterLevel();
                    } else {
                        norm = LevelScale.fromShort(raw);
                    }
                    int progress = ProgressScale.fromLevel(norm);
                    VolumeBinding overlay = overlayManager;
                    // With updateControls false the level is still computed, but the overlay is
                    // left as it was.
                    if (overlay != null && updateControls) {
                        overlay.setLevel(norm);
                        overlay.progressBar.setProgress(progress);
                    }
                } else {
                    float norm = getMasterLevel();
                    int progress = ProgressScale.fromLevel(norm);
                    VolumeBinding overlay = overlayManager;
                    if (overlay != null && updateControls) {
                        overlay.setLevel(norm);
                        overlay.progressBar.setProgress(progress);
                    }
                }
            } catch (RuntimeException ignored) {}
        }
        // midiSink always receives the master level, even when the overlay shows the envelope
        // level.
        RowViews rows = midiSink;
        if (rows != null) {
            try {
                rows.setLevel(getMasterLevel());
            } catch (RuntimeException ignored) {}
        }
    }

    public void refreshUpperPads() {
        SectionView[] views = this.sectionViews;
        if (views != null) {
            try {
                int mode = this.sectionMode;
                int padIdx = 0;
                if (mode == 2) {
                    int count = Limits.filterCount;
                    // Loops over the 12 section views, stopping at the filter count when that is
                    // smaller than 12.
                    for (; padIdx < 12; padIdx++) {
                        if (padIdx < count) {
                            SectionView view = views[padIdx];
                            trackSet.filters[padIdx].refresh();
                            throw null;
                        }
                    }
                } else {
                    int count = Limits.trackCount;
                    for (; padIdx < 12; padIdx++) {
                        int rowIdx;
                        // Mode 1 maps view p to track p + 12, so with trackCount 20 only views 0
                        // to 7 have a track.
                        if (this.sectionMode == 1) {
                            rowIdx = padIdx + 12;
                        } else {
                            rowIdx = padIdx;
                        }
                        if (rowIdx < count) {
                            SectionView view = views[padIdx];
                            trackSet.tracks[rowIdx].refresh();
                            throw null;
                        }
                    }
                }
            } catch (RuntimeException ignored) {}
        }
    }

    public void refreshKeyState(int keyIdx) {
        ClipRow[] rows = this.clipRows;
        if (rows != null) {
            try {
                TrackSet ss = trackSet;
                int mode = this.gridSize;
                if (mode == 2) {
                    if (keyIdx >= 0 && keyIdx < 12 && keyIdx >= 0 && keyIdx < Limits.filterCount) {
                        ClipRow pv = rows[keyIdx];
                        FilterState td = ss.filters[keyIdx];
                        // When dragArmed is set, the gate array replaces the filter's own muted
                        // flag as the state shown.
                        if (dragArmed) {
                            boolean engaged = ss.filterGates[keyIdx];
                            throw null;
                        }
                        boolean engaged = td.muted;
                        throw null;
                    }
                } else {
                    int rowIdx;
                    if (mode == 1) {
                        rowIdx = keyIdx - 12;
                    } else {
                        rowIdx = keyIdx;
                    }
                    // As in refreshVelocityKeys, the row is checked against 12 while the key index
                    // is checked against the global track count.
                    if (rowIdx >= 0 && rowIdx < 12 && keyIdx >= 0 && keyIdx < Limits.trackCount) {
                        ClipRow pv = rows[rowIdx];
                        OscState td = ss.tracks[keyIdx];
                        if (dragArmed) {
                            boolean engaged = ss.trackGates[keyIdx];
                            throw null;
                        }
                        boolean engaged = td.muted;
                        throw null;
                    }
                }
            } catch (RuntimeException ignored) {}
        }
    }

    public void stopRecording() {
        // The cast throws ClassCastException if the engine's controller is of a different type,
        // and in that case no flags are cleared.
        EngineController controller = (EngineController) getEngine().controller;
        // Recording is finished only if one is running, but the flags and indicators below are
        // reset either way, so calling this twice is harmless.
        if (controller.isRecording()) {
            controller.finishRecording();
        }
        recordingActive = false;
        recordPending = false;
        recordControls.showRecording(false);
        recordControls.showPending(false);
        // The indicator stays visible only when controller setting 37 is exactly 1; any other
        // value hides it.
        boolean enabled = controller.getSetting(37) == 1;
        recordControls.showIndicator(enabled);
    }

    @Override
    public void markStop() {
        super.markStop();
        // The record state is refreshed after the superclass has applied the stop, so it sees the
        // stopped state.
        refreshRecordState();
    }

    @Override
    public void setPitchBend(boolean engaged, boolean completed) {
        // Taken before super so the refresh chain runs only on an actual change. These six
        // refreshes cover group 2 and the bend, program, bank and volume rows.
        boolean wasEngaged = pitchBendActive;
        super.setPitchBend(engaged, completed);
        if (engaged != wasEngaged) {
            updateBendRow();
            refreshGroup(true, 2);
            updateBendLabels();
            updateProgramRow();
            updateBankRow();
            updateVolumeRow();
        }
    }

    public void setKeyVelocity(int trackIdx, byte level, int noteRow) {
        TrackSet t = trackSet;
        // The stored level is also the byte sent for the note row, so the engine and the track
        // state get the same value.
        t.tracks[trackIdx].velocity = level;
        if (noteRow != -1) {
            sendTrackParam(trackIdx, noteRow, level, -1, -1, false);
        }
        refreshDock();
    }

    public void quitWorkerThread() {
        HandlerThread thread = workerThread;
        if (thread != null) {
            // Quitting and then clearing the field makes a second call do nothing.
            thread.quit();
            workerThread = null;
        }
    }

    public void refreshSelectedSlot() {
        highlightSlot(selectedChannel);
    }

    public void updateHeader() {}

    public void refreshKeyStateAlt(int keyIdx) {
        ClipRow[] rows = this.clipRows;
        if (rows != null) {
            try {
                int mode = this.gridSize;
                if (mode == 2) {
                    if (keyIdx >= 0 && keyIdx < 12 && keyIdx >= 0 && keyIdx < Limits.filterCount) {
                        ClipRow pv = rows[keyIdx];
                        // Which parameter slot is computed depends on whether the panel is active
                        // and whether labelsDirty is set, and a track reads a different slot than
                        // a filter.
                        if (this.active) {
                            FilterState src = trackSet.filters[keyIdx];
                            if (labelsDirty) {
                                computeByteAt(2, src);
                                throw null;
                            }
                            computeByteAt(1, src);
                            throw null;
                        }
                        FilterState src = trackSet.filters[keyIdx];
                        if (labelsDirty) {
                            throw null;
                        }
                        throw null;
                    }
                } else {
                    int rowIdx;
                    if (mode == 1) {
                        rowIdx = keyIdx - 12;
                    } else {
                        rowIdx = keyIdx;
                    }
                    if (rowIdx >= 0 && rowIdx < 12 && keyIdx >= 0 && keyIdx < Limits.trackCount) {
                        ClipRow pv = rows[rowIdx];
                        if (this.active) {
                            OscState src = trackSet.tracks[keyIdx];
                            if (labelsDirty) {
                                computeByteAt(2, src);
                                throw null;
                            }
                            computeByteAt(27, src);
                            throw null;
                        }
                        OscState src = trackSet.tracks[keyIdx];
                        if (labelsDirty) {
                            throw null;
                        }
                        throw null;
                    }
                }
            } catch (RuntimeException ignored) {}
        }
    }

    public void selectPartIfValid(int index) {
        // An out-of-range index is ignored silently instead of throwing.
        if (index >= 0 && index < Limits.partCount) {
            selectPart(index, true, false);
        }
    }

    @Override
    public void moveCursor(int row, int column, int value) {
        int position = trackSet.position;
        super.moveCursor(row, column, value);
    }

    @Override
    public void setModWheel(boolean engaged, boolean blocked) {
        // Compared after super so the bars, groups 0 and 1, and the slots are refreshed only when
        // the mod wheel state flips.
        boolean wasEngaged = modWheelActive;
        super.setModWheel(engaged, blocked);
        if (engaged != wasEngaged) {
            refreshBars();
            refreshGroup(true, 0);
            refreshGroup(true, 1);
            resetSlots(true);
        }
    }

    public void setKeyMute(int trackIdx, boolean mute, int noteRow) {
        TrackSet t = trackSet;
        // Unlike accent, solo and velocity, a mute also updates the track inside trackSet and
        // schedules an update for the selected channel.
        t.tracks[trackIdx].muted = mute;
        t.updateTrack(trackIdx);
        if (noteRow != -1) {
            sendTrackParam(trackIdx, noteRow, (byte) (mute ? 1 : 0), -1, -1, false);
        }
        refreshDock();
        scheduleUpdate(selectedChannel);
    }

    public void releaseRecord() {
        // The selected track is refreshed only if muted was set, so a second call refreshes
        // nothing.
        if (muted) {
            trackSet.refreshTrack(selectedTrack);
        }
        muted = false;
    }

    public void refreshKnobRow() {
        StepControl[] strips = this.channelStrips;
        if (strips != null) {
            try {
                int item = selectedChannel;
                // -1: no channel selected, follow the cursor when enabled
                int idx = (item == -1 && followCursor ? this.cursor.index : item) - bankOffset * 16;
                if (idx >= 0 && idx <= 15) {
                    StepControl td = strips[idx];
                    int position = trackSet.position;
                    throw null;
                }
            } catch (RuntimeException ignored) {}
        }
    }

    public void updateFooter() {}

    public void refreshPadState(int padIdx) {
        SectionView[] views = this.sectionViews;
        if (views != null) {
            try {
            TrackSet ss = trackSet;
            int mode = this.sectionMode;
            if (mode == 2) {
                if (padIdx >= 0 && padIdx < 12 && padIdx >= 0 && padIdx < Limits.filterCount) {
                    SectionView pb = views[padIdx];
                    FilterState td = ss.filters[padIdx];
                    // Note the opposite test from refreshKeyState: without dragArmed the filter's
                    // enabled flag is used, and with it the gate array is used.
                    if (!dragArmed) {
                        boolean on = td.enabled;
                        throw null;
                    }
                    boolean on = ss.filterGates[padIdx];
                    throw null;
                }
            } else {
                int rowIdx;
                if (mode == 1) {
                    rowIdx = padIdx - 12;
                } else {
                    rowIdx = padIdx;
                }
                if (rowIdx >= 0 && rowIdx < 12 && padIdx >= 0 && padIdx < Limits.trackCount) {
                    SectionView pb = views[rowIdx];
                    OscState td = ss.tracks[padIdx];
                    if (!dragArmed) {
                        boolean on = td.enabled;
                        throw null;
                    }
                    boolean on = ss.trackGates[padIdx];
                    throw null;
                }
            }
            } catch (RuntimeException ignored) {}
        }
    }

    public void setCurrentPage(int index, boolean performSeek, boolean updateState) {
        PatternList list = patterns;
        // Wrap the index (negative values count from the end)
        if (index < 0) {
            index += list.count;
        } else {
            int patternCount = list.count;
            if (index > patternCount - 1) {
                index -= patternCount;
            }
        }
        int oldPattern = currentPage;
        currentPage = index;
        // An unchanged page is skipped unless performSeek forces the refresh.
        if (oldPattern == index && !performSeek) return;

        // The engine seeks only when both updateState and wantsRedraw are set; the pattern view
        // and the progress display are refreshed whenever the method gets this far.
        if (updateState && wantsRedraw) {
            seekToPattern(index);
        }
        refreshPatternView();
        updateProgressDisplay();
    }

    @Override
    public void setSustain(boolean engaged, boolean reset) {
        super.setSustain(engaged, reset);
    }

    public void setKeyLevel(int trackIdx, int level, byte value, int noteRow) {
        TrackSet t = trackSet;
        // Stores value in the parameter slot chosen by level, and sends only value for the note
        // row.
        t.tracks[trackIdx].params.assign(level, value);
        if (noteRow != -1) {
            sendTrackParam(trackIdx, noteRow, value, -1, -1, false);
        }
        refreshDock();
    }

    public void releaseSave() {
        if (invertFlag) {
            // Follows the same pattern as releaseRecord, but for the selected filter and the
            // invertFlag field.
            trackSet.refreshFilter(selectedFilter);
        }
        invertFlag = false;
    }

    public void updateToolbar() {}

    public void refreshStepRows() {
        if (cellGrids == null) return;
        try {
            // The step count sets how many pads per row are scanned, so each row's keys array must
            // hold at least that many entries.
            int count = getStepCount();
            VoiceGroup[] cellsCache = cellGrids;
            for (int k = 0; k < 13; k++) {
                VoiceGroup kv = cellsCache[k];
                KeyButton[] pads = kv.keys;
                // Scan the pads only while the row toggle is not pressed
                boolean anyPressed = kv.toggle.isPressed();
                if (!anyPressed) {
                    for (int p = 0; p < count; p++) {
                        if (pads[p].button.isPressed()) {
                            anyPressed = true;
                            break;
                        }
                    }
                }
                // A row is highlighted when its toggle or any of its first count pads is pressed.
                cellsCache[k].setHighlighted(anyPressed);
            }
        } catch (RuntimeException ignored) {}
    }

    public void refreshVelocityState(int trackIdx) {
        if (keyRowCells == null) return;
        try {
            TrackSet ss = trackSet;
            int rowIdx = trackIdx;
            // With bankOffset2 1, track 14 lands on knob row 2; tracks below 12 then give a
            // negative row and are skipped.
            if (bankOffset2 == 1) rowIdx = trackIdx - 12;
            int padLimit = Limits.trackCount;
            if (rowIdx < 0 || rowIdx >= 12 || trackIdx < 0 || trackIdx >= padLimit) return;
            Knob kv = keyRowCells[rowIdx];
            OscState td = ss.tracks[trackIdx];
            // The third state is true only for the selected track, and the fourth is true when
            // activeSlider is 4 or 5.
            kv.setStates(td.enabled, td.muted, trackIdx == selectedTrack, (activeSlider == 4 || activeSlider == 5));
            kv.setInfo(ss.getTrackState(td));
        } catch (RuntimeException ignored) {}
    }

    public void setPatternOffset(int index, boolean autoRefresh) {
        int oldOffset = bankIndex;
        TrackSet set = trackSet;
        // Falls back to 0 when index is at or past the span; with span 3, index 3 becomes 0.
        if (set.span < index + 1) {
            index = 0;
        }
        bankIndex = index;
        if (oldOffset == index && !autoRefresh) return;

        // While frozen, no parameter is reloaded, but the three view refreshes at the end still
        // run.
        if (!frozen) {
            // -128 marks a parameter without a stored value
            OscState[] trackStates = set.tracks;
            int trackCount = trackStates.length;
            // Every parameter of every track is read through computeByteAt, and slots holding the
            // no-value marker are skipped, so the stored values are kept.
            for (int ti = 0; ti < trackCount; ti++) {
                OscState ts = trackStates[ti];
                int sl = ts.paramCount;
                for (int si = 0; si < sl; si++) {
                    byte val = computeByteAt(si, ts);
                    if (val != (byte) 0x80) {
                        // Track parameter 15 goes into extraParam instead of the parameter store.
                        // Parameter 14 is stored but never sent.
                        if (si == 15) {
                            ts.extraParam = val;
                        } else {
                            ts.params.store(si, val);
                        }
                        if (si != 14) {
                            sendTrackValue(ti, si, val, -1, -1, false);
                        }
                    }
                }
            }
            FilterState[] filterStates = trackSet.filters;
            int filterCount = filterStates.length;
            for (int ci = 0; ci < filterCount; ci++) {
                FilterState cs = filterStates[ci];
                int sl = cs.paramCount;
                for (int si = 0; si < sl; si++) {
                    byte val = computeByteAt(si, cs);
                    if (val != (byte) 0x80) {
                        cs.params.store(si, val);
                        sendFilterParam(ci, si, val, -1, -1, false);
                    }
                }
            }
            ParamValue[] partStates = trackSet.parts;
            int partCount = partStates.length;
            for (int pi = 0; pi < partCount; pi++) {
                ParamValue ps = partStates[pi];
                int sl = ps.paramCount;
                for (int si = 0; si < sl; si++) {
                    byte val = computeByteAt(si, ps);
                    if (val != (byte) 0x80) {
                        ps.params.store(si, val);
                        sendPartParam(si, val, pi, -1, -1);
                    }
                }
            }
            ParamValue[] auxStates = trackSet.auxParts;
            int auxCount = auxStates.length;
            for (int pi = 0; pi < auxCount; pi++) {
                ParamValue ps = auxStates[pi];
                int sl = ps.paramCount;
                for (int si = 0; si < sl; si++) {
                    byte val = computeByteAt(si, ps);
                    if (val != (byte) 0x80) {
                        ps.params.store(si, val);
                        sendAuxParam(si, val, pi, -1, -1);
                    }
                }
            }
            MixerState mixer = trackSet.mixer;
            int mixerCount = mixer.paramCount;
            for (int si = 0; si < mixerCount; si++) {
                byte val = computeByteAt(si, mixer);
                if (val != (byte) 0x80) {
                    mixer.params.store(si, val);
                    sendMixerParam(si, val, -1, -1);
                }
            }
            EnvelopeState ts = trackSet.envelope;
            int sl = ts.paramCount;
            for (int si = 0; si < sl; si++) {
                // Envelope parameter 1 is read as a short and sent through sendTempoParam without
                // being stored here; every other envelope slot is a byte, stored and sent.
                if (si == 1) {
                    short tval = computeShortAt(1, ts);
                    if (tval != -32640) {
                        sendTempoParam(1, tval);
                    }
                } else {
                    byte val = computeByteAt(si, ts);
                    if (val != (byte) 0x80) {
                        ts.params.storeValue(si, val);
                        sendEnvelopeParam(si, val, -1, -1);
                    }
                }
            }
        }

        refreshButtonRows();
        refreshSlotViews();
        refreshAll(false);
    }

    @Override
    public void setSongTempo(int tempo) {
        // The step count is read before and after super, and everything below runs only when it
        // changed.
        int oldMode = getStepCount();
        super.setSongTempo(tempo);
        int newMode = getStepCount();
        if (oldMode != newMode) {
            // A bank index that no longer fits is reset; bankIndex 2 needs a step count of at
            // least 3.
            if (newMode < bankIndex + 1) {
                bankIndex = 0;
            }
            // Each view family is rebuilt only if its array exists, and the blink timer and footer
            // are restarted on every change.
            if (buttonRows != null) {
                resetButtonRows();
                refreshButtonRows();
            }
            if (cellGrids != null) {
                updateRowEnabled();
                refreshChannelPanels();
            }
            if (keyRows != null) {
                updateStepGroups();
                refreshKeyRows();
            }
            if (ccRows != null) {
                updateModulators();
                refreshModulators();
            }
            startBlinkTimer();
            refreshFooter();
        }
    }

    public void setKeySolo(int trackIdx, boolean solo, int noteRow) {
        TrackSet t = trackSet;
        // Works the same way as setKeyAccent, but for the solo flag.
        t.tracks[trackIdx].solo = solo;
        if (noteRow != -1) {
            sendTrackParam(trackIdx, noteRow, (byte) (solo ? 1 : 0), -1, -1, false);
        }
        refreshDock();
    }

    public void updateSidebar() {}

    public void refreshChannelPanels() {
        if (cellGrids == null) return;
        try {
            StepData[] steps = getSong().patternSteps[activePattern];
            int rows = getStepCount();
            VoiceGroup[] sh = cellGrids;
            boolean maskEnabled = muted;
            for (int r = 0; r < rows; r++) {
                StepData step = steps[r];
                // Example: a note value of 60 with octaveOffset 3 gives 60 - 48 = 12, which lights
                // the top note group. Values outside 0 to 12 light no group in that column.
                int gRow = step.values[14] - (octaveOffset + 1) * 12;
                // The blocked flag masks a column only while muted is set.
                boolean rowMask = maskEnabled ? step.blocked : false;
                for (int g = 0; g < 13; g++) {
                    // Exactly one of the 13 note groups can be on per step column, and binding all
                    // 13 clears any earlier note.
                    sh[g].keys[r].bind(gRow == g, null, rowMask);
                }
                KeyButton velocityCell = sh[13].keys[r];
                StepData labelStep = steps[r];
                // The velocity row shows whether the step is enabled and labels it with the step's
                // velocity number.
                velocityCell.bind(labelStep.enabled, String.valueOf(labelStep.velocity), false);
                sh[14].keys[r].bind(steps[r].marked, null, false);
            }
        } catch (RuntimeException ignored) {}
    }

    public void refreshChannelStrip(int channel, boolean reset) {
        StepControl[] strips = this.channelStrips;
        if (strips != null) {
            try {
                int selected = selectedChannel;
                int cursorIndex = this.cursor.index;
                // A channel of -1 means the cursor channel.
                if (channel == -1) {
                    channel = cursorIndex;
                }
                // Only channels in the current bank of 16 have a strip; with bankOffset 1,
                // channels 16 to 31 map to strips 0 to 15.
                int idx = channel - bankOffset * 16;
                if (idx >= 0 && idx <= 15) {
                    StepControl strip = strips[idx];
                    TrackSet channelSet = getTrackSet(channel, true);
                    // On reset, the span and position of the matching track set are cleared. When
                    // nothing is selected and the channel is the cursor, this is the panel's
                    // current trackSet; otherwise it is the set returned by getTrackSet for that
                    // channel.
                    if (reset) {
                        if (selected == -1 && channel == cursorIndex) {
                            TrackSet current = trackSet;
                            int position = current.position;
                            float tempo = current.tempo;
                            current.resetSpan();
                            trackSet.resetPosition();
                            throw null;
                        }
                        if (channel == selected) {
                            int position = channelSet.position;
                            channelSet.resetSpan();
                            channelSet.resetPosition();
                            throw null;
                        }
                        int position = channelSet.position;
                        channelSet.resetSpan();
                        channelSet.resetPosition();
                        throw null;
                    }
                    if (selected == -1 && channel == cursorIndex) {
                        TrackSet current = trackSet;
                        int position = current.position;
                        float tempo = current.tempo;
                        throw null;
                    }
                    if (channel == selected) {
                        int position = channelSet.position;
                        throw null;
                    }
                    int position = channelSet.position;
                    throw null;
                }
            } catch (RuntimeException ignored) {}
        }
    }
}
