/*
 * Keeps a set of panel views (knob arrays, row indicators, pad controls and part listeners) in
 * step with the sequencer engine it extends. Each overridden engine call runs the superclass
 * first, compares the state before and after, and then redraws only the views affected. The value
 * setters write into the tracks or hosts of currentPattern, may record while playing, forward the
 * value to output, and then call markDirty. Any view array may be null, so each refresher checks
 * before use, and many wrap their work in a catch of RuntimeException that drops a failed refresh
 * without notice.
 */
package unnamed;

import android.os.Handler;

import com.jalvilix.audio.efx.EffectParameter;

public class ChannelMatrixPanel extends SequencerEngine implements ParamListener, ModeListener, ChannelInterface {
    public static final int[] INDEXES = {0, 1, 2, 3, 4, 5};
    public boolean hasSelection;
    public PartListener bottomBar;
    public Knob[] keyRowCells;
    public PartListener changeListener;
    public EffectView[] effectViews;
    public RouteView[] routeViews;
    public ChannelBank blinkTimer;
    public Knob[] bankButtons;
    public ChannelStrip[] channelStrips;
    public PartListener footerPanel;
    public MixerStrip[] mixerStrips;
    public Knob[] columnStrips;
    public ClipRow[] clipRows;
    public PartListener primaryListener;
    public PadControl leftDisplay;
    public EffectRow[] effectRows;
    public RowIndicator[] controlRows;
    public Handler messageHandler;
    public PadControl rightPopup;
    public RowIndicator[] keyRows2;
    public PadControl keyboardState;
    public RowIndicator[] keyRowsLow;
    public boolean needsRefresh;
    public PadControl infoPopup;
    public RowIndicator[] gridRows;
    public CellRow[] cells;
    public CellRow[] sectionViews;
    public boolean active;
    public PanelViews binding;
    public int activePattern;
    public int visibleRows = 3;
    public int visibleColumns = 4;
    /**
     * -1 when no slot is focused; resetState restores it, and applyMeterValue uses it as the index
     * into the selected part's modifiers.
     */
    public int focusedSlot = -1;
    public boolean wantsRedraw = true;
    public boolean muted = false;
    public boolean dirty = false;
    /**
     * Set by setSwingValue once it has triggered pads on a step change, and cleared by its release
     * pass, so pads are triggered and released in turn.
     */
    public boolean snapped = false;
    public boolean armed = false;
    /**
     * When 1, setSwingValue shifts the knob columns so that column 0 shows track 12; any other
     * value shows track 0 in column 0.
     */
    public int bankOffset2 = 0;
    /**
     * Picks the layout used by refreshCellState: 2 shows hosts, 1 shows tracks 12 and up, and any
     * other value shows tracks from 0.
     */
    public int cellMode;
    /**
     * Plays the same layout role as cellMode, but for sectionViews in updatePadGroups and
     * refreshPadGroups.
     */
    public int count;
    /**
     * Plays the same layout role as cellMode, but for clipRows: 2 shows hosts, 1 shows tracks
     * offset by 12, and anything else shows tracks directly.
     */
    public int gridSize;
    /**
     * When set, the row refreshers read the link flags of tracks or hosts instead of their muted
     * or soloed state.
     */
    public boolean dragArmed;
    public int bankIndex;
    public boolean deferredRefresh;
    public boolean pendingLayout;
    public EffectBank gridTask;
    public FilterControl gestureTracker;
    public boolean stepChanged;
    public int offsetX;
    public int offsetY;
    /**
     * Index into the focused modifier's slot array in applyMeterValue; resetState(true) sets it
     * back to 0.
     */
    public int flashCount;
    public boolean deferredWrite;
    /**
     * -1 means no meter edit is pending; 4, 5 and 6 choose which envelope field applyMeterValue
     * writes, and that method resets it to -1.
     */
    public int meterEditMode;
    public Runnable deferredRunnable;
    /**
     * Bank page number; multiplied by AppFlags2.bankSize it gives the first track shown in
     * bankButtons, so with bankSize 8 and page 2 the buttons show tracks 16 to 23.
     */
    public int nextRequest;
    public RowData[][] channelCells;
    public ColumnData[] channelRows;
    public TileSet[] channelPanels;
    public PendingTask pendingTask;
    public EffectBank envelopeC;
    public EffectBank addRowsTask;
    public final Runnable reloadRunnable;
    public EffectBank envelopeE;
    public Handler uiHandler;
    public Handler animHandler;
    public int activeTick;
    public boolean tracking;
    public double smoothedBpm;
    public int dragSteps;
    public int dragTick;
    public double dragBpm;

    @Override
    public void restartSong(boolean keepPlaying) {
        // The position is captured before super so the restart can be checked for whether it moved
        // the song.
        int previousPosition = songPosition;
        super.restartSong(keepPlaying);
        // The idle hooks run only when the restart left the position unchanged, looping is on and
        // no selection exists.
        if (songPosition == previousPosition && loopEnabled && !hasSelection) {
            onIdle();
            onIdle3();
        }
    }

    @Override
    public void setSelectedPart(int partIndex) {
        // The check after super compares selectedPart itself, not partIndex, so a call that leaves
        // the selection as it was takes the lighter else branch.
        int previousPart = selectedPart;
        super.setSelectedPart(partIndex);
        if (previousPart != selectedPart) {
            // On a real change the mode, cursor, page, pending work and selection are reset before
            // the channel rows and panels are rebuilt for the new part.
            setMode(0, false, false);
            refreshAll();
            resetCursor();
            refreshPage();
            onEmptyListener();
            clearPending();
            onPageLoaded();
            clearSelection();
            // Recording is released only while the panel is muted.
            if (muted) releaseRecord();
            stopControls();
            syncIndexFromTrack(true);
            updateChannelStates();
            refreshChannelRows();
            refreshChannelPanels();
            if (columnStrips != null) {
                // Each slider family is redrawn for both the old and the new part index, so both
                // controls reflect the switch.
                updateSliderA(previousPart);
                updateSliderA(partIndex);
            }
            if (keyRowCells != null) {
                refreshVelocityState(previousPart);
                refreshVelocityState(partIndex);
            }
            if (channelStrips != null) {
                updateSliderView(previousPart);
                updateSliderView(partIndex);
            }
            if (bankButtons != null) {
                updateSliderB(previousPart);
                updateSliderB(partIndex);
            }
        } else {
            // The part did not change, so only the requested part's controls are redrawn.
            if (columnStrips != null) updateSliderA(partIndex);
            if (keyRowCells != null) refreshVelocityState(partIndex);
            if (channelStrips != null) updateSliderView(partIndex);
            if (bankButtons != null) updateSliderB(partIndex);
        }
    }

    public void handleEvent(int slotIndex, int laneIndex, byte parameterValue) {
        // The level is stored first, then the lane picks the refresh: lane 1 redraws the whole
        // page for the selected part and always updates that slot's sliders, lanes 2 to 4 and 13
        // refresh the meter and grid, lanes 5 and 6 refresh only the grid, and any other lane
        // updates meters only for the selected part.
        setKeyLevel(slotIndex, laneIndex, parameterValue, -1);
        switch (laneIndex) {
            case 1:
                if (slotIndex == selectedPart) {
                    refreshPage();
                    clearSelection();
                    clearPending();
                    updateMeters(true);
                }
                updateSliderValues(slotIndex);
                break;

            case 2:
            case 3:
            case 4:
            case 13:
                refreshMeterState(slotIndex);
                refreshGrid(true, 0);
                break;

            case 5:
            case 6:
                refreshGrid(true, 0);
                break;

            default:
                if (slotIndex == selectedPart) updateMeters(true);
                break;
        }
    }

    public void setHostOpenState(int slotIndex, boolean forceOpen, int selectedDevice) {
        // The open state is committed to the pattern before anything is sent, so output follows
        // the stored value.
        currentPattern.setHostOpen(slotIndex, forceOpen);
        currentPattern.commit();
        // A device of -1 means nothing is sent; otherwise the state goes out as byte 1 for open
        // and 0 for closed.
        if (selectedDevice != -1)
            sendHostValue(slotIndex, selectedDevice, forceOpen ? (byte) 1 : 0, -1, -1, false);

        // After the change is marked dirty, an update is scheduled at the current song position.
        markDirty();
        scheduleUpdate(songPosition);
    }

    /**
     * Any RuntimeException from applyPending is discarded, so a caller cannot tell whether the
     * pending work was applied.
     */
    public void refreshSafely() {
        try {
            applyPending();
        } catch (RuntimeException e) {
        }
    }

    public void updateClipRows() {
        // With gridSize 2, columns map to hosts while below Limits.hostCount; otherwise column c
        // maps to track c + 12 in mode 1 or track c in any other mode, limited by
        // Limits.trackCount. In mode 1 with 16 tracks, only columns 0 to 3 (tracks 12 to 15) pass
        // the guard.
        ClipRow[] rows = clipRows;
        if (rows == null) return;

        // every reachable row ends in an exception that the catch below swallows
        try {
            TrackSet trackSet = currentPattern;
            if (gridSize == 2) {
                if (dragArmed) {
                    for (int columnIndex = 0; columnIndex < 12; columnIndex++) {
                        if (columnIndex < Limits.hostCount) {
                            ClipRow row = rows[columnIndex];
                            PatchState host = trackSet.hosts[columnIndex];
                            boolean linked = trackSet.hostLinks[columnIndex];
                            throw null;
                        }
                    }
                } else {
                    for (int columnIndex = 0; columnIndex < 12; columnIndex++) {
                        if (columnIndex < Limits.hostCount) {
                            ClipRow row = rows[columnIndex];
                            boolean isMuted = trackSet.hosts[columnIndex].muted;
                            throw null;
                        }
                    }
                }
            } else if (dragArmed) {
                for (int columnIndex = 0; columnIndex < 12; columnIndex++) {
                    int slotIndex = gridSize == 1 ? columnIndex + 12 : columnIndex;
                    if (slotIndex < Limits.trackCount) {
                        ClipRow row = rows[columnIndex];
                        OscState track = trackSet.tracks[slotIndex];
                        boolean linked = trackSet.trackLinks[slotIndex];
                        throw null;
                    }
                }
            } else {
                for (int columnIndex = 0; columnIndex < 12; columnIndex++) {
                    int slotIndex = gridSize == 1 ? columnIndex + 12 : columnIndex;
                    if (slotIndex < Limits.trackCount) {
                        ClipRow row = rows[columnIndex];
                        boolean isMuted = trackSet.tracks[slotIndex].muted;
                        throw null;
                    }
                }
            }
        } catch (RuntimeException ignored) {

        }
    }

    public void fillPadGroup(PadGroup padGroup, SlotParams params, boolean reverseRange, boolean discreteRange) {
        // With no effect attached, the group is bound with "-" as its name, null labels, centered
        // and discrete off and a step count of 0; params options 0 to 4 supply the remaining flags
        // in both branches.
        EffectParameter effectParam = params.getEffect();
        if (effectParam == null) {
            padGroup.bind("-", null, null, null, null, false, params.option(0) == 1, false, params.option(1) == 1, 0, params.option(2) == 1, params.option(3), params.option(4) == 1, discreteRange);
        } else {
            // reverseRange swaps each normal label with its inverted twin: when set, the first low
            // slot gets lowTextInverted and the second low slot gets lowText, and the high labels
            // follow the same pattern.
            padGroup.bind(effectParam.getName(),
                    reverseRange ? effectParam.lowTextInverted : effectParam.lowText,
                    reverseRange ? effectParam.highTextInverted : effectParam.highText,
                    reverseRange ? effectParam.lowText : effectParam.lowTextInverted,
                    reverseRange ? effectParam.highText : effectParam.highTextInverted,
                    effectParam.centered, params.option(0) == 1, effectParam.discrete,
                    params.option(1) == 1, effectParam.stepCount, params.option(2) == 1, params.option(3), params.option(4) == 1, discreteRange);
        }
    }

    public void setKeySoloFlag(int partIndex, byte forceOpen) {
        // Only byte 1 turns solo on; any other value turns it off.
        setKeySolo(partIndex, forceOpen == 1, -1);
        if (partIndex == selectedPart) updateMeters(true);
    }

    public void resetPanels() {
        // Passing true also resets flashCount to 0.
        resetState(true);
    }

    public void refreshAllViews() {
        onPrepare();
        updateDigitText();
        refreshKeyRowStates();
        refreshPianoRoll();
        refreshStepCellsState();
        updateDisplayValues();
        finishCells();
        refreshUpperPads();
    }

    /**
     * Uses the same column-to-slot mapping as updateClipRows and queries isTrackOpen2 for each
     * visible host or track.
     */
    public void clearSliderCells() {
        if (clipRows == null) return;
        try {
            TrackSet trackSet = currentPattern;
            if (gridSize == 2) {
                for (int columnIndex = 0; columnIndex < 12; columnIndex++) {
                    if (columnIndex < Limits.hostCount) {
                        ClipRow row = clipRows[columnIndex];
                        trackSet.isTrackOpen2(trackSet.hosts[columnIndex]);
                        throw null;
                    }
                }
            } else {
                for (int columnIndex = 0; columnIndex < 12; columnIndex++) {
                    int slotIndex = gridSize == 1 ? columnIndex + 12 : columnIndex;
                    if (slotIndex < Limits.trackCount) {
                        ClipRow row = clipRows[columnIndex];
                        trackSet.isTrackOpen2(trackSet.tracks[slotIndex]);
                        throw null;
                    }
                }
            }
        } catch (RuntimeException ignored) {

        }
    }

    /**
     * Maps a part index to a display row before touching the array: in cellMode 1 part 14 becomes
     * row 2, while part 5 becomes -7 and is skipped. The row must lie in 0 to 11 and the part must
     * be below the track or host limit.
     */
    public void refreshCellState(int partIndex) {
        CellRow[] rows = cells;
        if (rows == null) return;

        TrackSet trackSet = currentPattern;
        if (cellMode == 2) {
            if (partIndex >= 0 && partIndex < 12 && partIndex >= 0 && partIndex < Limits.hostCount) {
                CellRow row = rows[partIndex];
                PatchState patch = trackSet.hosts[partIndex];
                if (!dragArmed) {
                    boolean soloed = patch.soloed;
                    throw null;
                }
                boolean linked = trackSet.hostLinks[partIndex];
                throw null;
            }
        } else {
            int displayIndex;
            if (cellMode == 1) {
                displayIndex = partIndex - 12;
            } else {
                displayIndex = partIndex;
            }

            if (displayIndex >= 0 && displayIndex < 12 && partIndex >= 0 && partIndex < Limits.trackCount) {
                CellRow mod = rows[displayIndex];
                OscState trackState = trackSet.tracks[partIndex];
                if (!dragArmed) {
                    boolean soloed = trackState.soloed;
                    throw null;
                }
                boolean linked = trackSet.trackLinks[partIndex];
                throw null;
            }
        }
    }

    public void resetDragState() {
        // Restores the drag defaults and samples the tempo at the moment of the reset.
        dragSteps = 48;
        dragTick = -1;
        dragBpm = getTempo();
    }

    @Override
    public void setBeatIndex(int stepIndex) {
        // Returns early when super left the beat unchanged, except when both the old and requested
        // beats are 0: at beat 4, setBeatIndex(4) does nothing, but at beat 0, setBeatIndex(0)
        // still notifies every listener.
        int previous = beatIndex;
        super.setBeatIndex(stepIndex);
        if (previous == beatIndex && (stepIndex != 0 || previous != 0)) return;

        // Listeners and pad controls receive the requested stepIndex rather than the beatIndex
        // stored by super.
        if (primaryListener != null) primaryListener.onBeat(stepIndex);
        if (bottomBar != null) bottomBar.onBeat(stepIndex);
        if (changeListener != null) changeListener.onBeat(stepIndex);
        if (footerPanel != null) footerPanel.onBeat(stepIndex);

        if (leftDisplay != null) leftDisplay.setBeat(stepIndex);
        if (rightPopup != null) rightPopup.setBeat(stepIndex);
        if (keyboardState != null) keyboardState.setBeat(stepIndex);
        if (infoPopup != null) infoPopup.setBeat(stepIndex);

        // When page follow is on, the page jumps to the new beat as well.
        if (AppFlags2.pageFollow) selectBeat(stepIndex, false);
    }

    public void applyRowSelectionAndRefresh(int laneIndex, byte selectionState) {
        // Byte 1 selects the row; any other value deselects it. Then the first row is redrawn for
        // that lane.
        applyRowSelection(laneIndex, selectionState == 1, -1);
        refreshFirstRow(laneIndex);
    }

    public void resetState(boolean resetBounds) {
        // focusedSlot is cleared before the binding check, so it is reset even when no views are
        // attached.
        focusedSlot = -1;
        PanelViews views = binding;
        if (views == null) return;

        try {
            Handler handler = messageHandler;
            // Message 0 is posted to the handler before the panel is reset and editing is turned
            // off.
            if (handler != null) handler.sendEmptyMessage(0);
            views.panel.reset();
            setEditing(false);
            if (resetBounds) flashCount = 0;
            refreshCursor();
        } catch (RuntimeException ignored) {
        }
    }

    public void notifyChannelPanel(int channelRef, int rowIndex) {
        // The array is indexed before the null check, so rowIndex must be within channelPanels;
        // row 2 is never updated here.
        TileSet layoutSet = channelPanels[rowIndex];
        if (layoutSet == null || rowIndex == 2) return;

        try {
            // Only a panel that currently shows this channel takes the new solo state.
            if (layoutSet.channel != channelRef) return;
            ParamRef state = computeParamRef(channelRef, rowIndex);
            // Row 0 holds track state and row 1 holds host state, so the solo flag is read through
            // the matching type.
            if (rowIndex == 0)
                layoutSet.setState(((OscState) state).soloed);
            else if (rowIndex == 1)
                layoutSet.setState(((PatchState) state).soloed);
        } catch (RuntimeException ignored) {

        }
    }

    public void updateProgress(ButtonGroup2 group) {
        if (group == null) return;

        try {
            PartState part = getSelectedPart();
            MeterBar patch = (MeterBar) part.patch;

            // In active mode the computed byte for parameter 60 is shown, falling back to the
            // patch value; otherwise the patch's stored value is shown directly.
            if (active) {
                byte value = computeByteAt(60, part);
                // -128 marks a value that is not set for this part
                int center = (value == -128) ? (int) patch.getValue(60) : (int) value;
                group.progressBar.setProgress(center);
            } else {
                group.progressBar.setProgress(patch.getValue(60));
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Host mode works on parameter 3 and notifies change 0, while track mode works on parameter 9
     * and notifies change 1; the row mapping is the same as in updateClipRows.
     */
    public void updateSliderValues(int slotIndex) {
        if (clipRows == null) return;

        try {
            if (gridSize == 2) {
                if (slotIndex >= 0 && slotIndex < 12 && slotIndex >= 0 && slotIndex < Limits.hostCount) {
                    ClipRow cell = clipRows[slotIndex];
                    PartState instrument = currentPattern.hosts[slotIndex];
                    if (!active) {
                        instrument.patch.getValue(3);
                        instrument.patch.notifyChange(0);
                        throw null;
                    }
                    if (computeByteAt(3, instrument) == -128) {
                        instrument.patch.getValue(3);
                    }
                    instrument.patch.notifyChange(0);
                    throw null;
                } else {
                    return;
                }
            } else {
                int slotRow = gridSize == 1 ? slotIndex - 12 : slotIndex;
                if (slotRow >= 0 && slotRow < 12 && slotIndex >= 0 && slotIndex < Limits.trackCount) {
                    ClipRow cell = clipRows[slotRow];
                    PartState instrument = currentPattern.tracks[slotIndex];
                    if (!active) {
                        instrument.patch.getValue(9);
                        instrument.patch.notifyChange(1);
                        throw null;
                    }
                    if (computeByteAt(9, instrument) == -128) {
                        instrument.patch.getValue(9);
                    }
                    instrument.patch.notifyChange(1);
                    throw null;
                } else {
                    return;
                }
            }
        } catch (RuntimeException ignored) {

        }
    }

    public void clearHandlersAndTimers() {
        uiHandler = null;
        animHandler = null;
    }

    @Override
    public void holdPart() {
        super.holdPart();
        onStateUpdate();
    }

    @Override
    public void setPendingStep(int patternIndex) {
        // When needsRefresh is set, the visible page jumps to the pending position that super has
        // just stored.
        super.setPendingStep(patternIndex);
        if (needsRefresh) {
            setCurrentPage(pendingPosition, false, false);
        }
    }

    /**
     * In active mode the value goes through applyNoteValue for the active pattern and bank, and it
     * is stored and sent only while stopped. Otherwise it is recorded when playing with recording
     * on, then always stored and sent.
     */
    public void applyChannelValue(int slotIndex, int parameterIndex, byte parameterValue, boolean preserveRange, int selectedRow) {
        PartState part = currentPattern.tracks[slotIndex];
        if (active) {
            applyNoteValue(part, parameterIndex, parameterValue, activePattern, bankIndex, AppFlags2.oscEnabled);
            if (!playing) {
                part.patch.setValue(parameterIndex, parameterValue);
                // A selectedRow of -1 means the value is stored but not sent to a track.
                if (selectedRow != -1) {
                    applyNoteToTrack(slotIndex, selectedRow, parameterValue, -1, -1, false);
                    // Parameters 2 and 27 also send poly pressure under the key that
                    // ModeSetting.paramKey derives from the parameter and slot.
                    if (parameterIndex == 2 || parameterIndex == 27) {
                        sendPolyPressure(ModeSetting.paramKey(parameterIndex, slotIndex), parameterValue, -1, -1, false);
                    }
                }
            }
        } else {
            if (playing && recordEnabled) applyNote(part, parameterIndex, parameterValue, preserveRange);
            part.patch.setValue(parameterIndex, parameterValue);
            if (selectedRow != -1) {
                applyNoteToTrack(slotIndex, selectedRow, parameterValue, -1, -1, false);
                if (parameterIndex == 2 || parameterIndex == 27) {
                    sendPolyPressure(ModeSetting.paramKey(parameterIndex, slotIndex), parameterValue, -1, -1, false);
                }
            }
        }
        // The panel is marked dirty in every branch, including an active-mode change made during
        // playback.
        markDirty();
    }

    public void applyMeterValue(byte meterValue) {
        // Nothing happens unless an edit is pending and the panel reports itself interactive.
        if (meterEditMode == -1 || !isInteractive()) return;
        // The envelope is taken from the focused modifier at slot flashCount; an empty slot ends
        // the edit with the mode still pending.
        Modifier envelope = ((Modifier[]) getSelectedPart().modifiers[focusedSlot].slots)[flashCount];

        if (envelope == null) return;

        Envelope config = envelope.settings;

        switch (meterEditMode) {
            case 4:
                config.setLevel(meterValue);
                break;
            case 5:
                // Setting low above high pulls high up to match: low 90 with high 80 leaves both
                // at 90, so low never exceeds high.
                config.low = meterValue;
                if (meterValue > config.high) config.high = meterValue;
                break;
            case 6:
                // The reverse of case 5: a new high below low pulls low down to it.
                config.high = meterValue;
                if (meterValue < config.low) config.low = meterValue;
                break;
        }

        // Any mode value, including one that writes nothing, is cleared to -1, and the panel is
        // marked dirty.
        meterEditMode = -1;
        markDirty();
        onNoteRelease();
        PanelViews views = binding;
        if (views != null) views.panel.refresh(false);
    }

    public void onStateUpdate() {
    }

    /**
     * count selects hosts or tracks as in refreshPadGroups, and dragArmed selects link flags
     * instead of solo state.
     */
    public void updatePadGroups() {
        CellRow[] buttons = sectionViews;
        if (buttons == null) return;

        try {
            TrackSet trackSet = currentPattern;

            if (count == 2) {
                if (dragArmed) {
                    for (int columnIndex = 0; columnIndex < 12; columnIndex++) {
                        if (columnIndex < Limits.hostCount) {
                            CellRow button = buttons[columnIndex];
                            boolean linked = trackSet.hostLinks[columnIndex];
                            throw null;
                        }
                    }
                } else {
                    for (int columnIndex = 0; columnIndex < 12; columnIndex++) {
                        if (columnIndex < Limits.hostCount) {
                            CellRow button = buttons[columnIndex];
                            boolean soloed = trackSet.hosts[columnIndex].soloed;
                            throw null;
                        }
                    }
                }
            } else if (dragArmed) {
                for (int columnIndex = 0; columnIndex < 12; columnIndex++) {
                    int slotIndex = count == 1 ? columnIndex + 12 : columnIndex;
                    if (slotIndex < Limits.trackCount) {
                        CellRow button = buttons[columnIndex];
                        boolean linked = trackSet.trackLinks[slotIndex];
                        throw null;
                    }
                }
            } else {
                for (int columnIndex = 0; columnIndex < 12; columnIndex++) {
                    int slotIndex = count == 1 ? columnIndex + 12 : columnIndex;
                    if (slotIndex < Limits.trackCount) {
                        CellRow cell = buttons[columnIndex];
                        boolean soloed = trackSet.tracks[slotIndex].soloed;
                        throw null;
                    }
                }
            }
        } catch (RuntimeException ignored) {

        }
    }

    /**
     * Reads the enabled flag of the patch state for the mapped host or track, using gridSize to
     * map rows as updateClipRows does.
     */
    public void refreshMeterState(int rowIndex) {
        ClipRow[] dial = clipRows;
        if (dial == null) return;

        try {
            if (gridSize == 2) {
                if (rowIndex >= 0 && rowIndex < 12 && rowIndex >= 0 && rowIndex < Limits.hostCount) {
                    ClipRow cell = dial[rowIndex];
                    boolean select = currentPattern.hosts[rowIndex].patch.state.enabled;
                    throw null;
                }
            } else {
                int displayIndex = gridSize == 1 ? rowIndex - 12 : rowIndex;
                if (displayIndex >= 0 && displayIndex < 12 && rowIndex >= 0 && rowIndex < Limits.trackCount) {
                    ClipRow pad = dial[displayIndex];
                    boolean enabled = currentPattern.tracks[rowIndex].patch.state.enabled;
                    throw null;
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    public void resetLevelTracking() {
        // -1 clears the active tick, and the tempo is sampled again so that smoothing restarts
        // from the current value.
        activeTick = -1;
        smoothedBpm = getTempo();
    }

    @Override
    public void markPartDirty(int part) {
        super.markPartDirty(part);
        onStateUpdate();
    }

    @Override
    public void setSwingValue(float step) {
        // The index and active flag are captured before super so the change can be detected
        // afterwards.
        int previousIndex = swingIndex;
        boolean wasSwingActive = swingActive;
        super.setSwingValue(step);

        try {
            int currentIndex = swingIndex;
            // The swing counts as changed when its index moved or when it went from active to
            // inactive.
            boolean swingChanged = previousIndex != currentIndex || (wasSwingActive && !swingActive);

            if (swingChanged) {
                if (AppFlags2.markStepChanges) stepChanged = true;
                if (AppFlags2.highlightRows) {
                    if (controlRows != null) {
                        // Each row array must be long enough for both swing indices, since the old
                        // row is deactivated and the new one activated.
                        controlRows[previousIndex].deactivate();
                        controlRows[currentIndex].activate();
                    }
                    if (keyRows2 != null) {
                        keyRows2[previousIndex].deactivate();
                        keyRows2[currentIndex].activate();
                    }
                    if (keyRowsLow != null) {
                        keyRowsLow[previousIndex].deactivate();
                        keyRowsLow[currentIndex].activate();
                    }
                    if (gridRows != null) {
                        gridRows[previousIndex].deactivate();
                        gridRows[currentIndex].activate();
                    }
                }
                if (effectRows != null) refreshKnobRow();
                if (AppFlags2.keyRowMode == 1 && !active) refreshChannelRows();
            }

            Knob[] sliders = columnStrips;
            Knob[] grid = bankButtons;
            // The pad pass below is skipped when neither knob array exists.
            if (sliders == null && grid == null) return;

            // Pads flash only on a swing change while playing with pad flashing on, and only when
            // no flash is already outstanding.
            if (swingChanged && AppFlags2.flashPads && playing && !snapped) {
                int stepIndex = beatIndex;
                int targetBank = bankOffset2 == 1 ? 1 : 0;
                int bankOffset = AppFlags2.bankSize * nextRequest;
                int trackCount = Limits.trackCount;
                TrackSet trackSet = currentPattern;
                boolean[] partDirty = dirtyParts;
                for (int instrIndex = 0; instrIndex < trackCount; instrIndex++) {
                    // displayRow places the track in the 12 base columns, and gridVisible places
                    // it within the current bank of bankButtons.
                    int displayRow = targetBank != 0 ? instrIndex - 12 : instrIndex;
                    OscState instrument = trackSet.tracks[instrIndex];
                    boolean baseVisible = displayRow >= 0 && displayRow < 12;
                    boolean gridVisible = instrIndex - bankOffset >= 0 && instrIndex - bankOffset < AppFlags2.bankSize;
                    boolean hasNote2 = trackSet.isTrackOpen2(instrument);
                    if (hasNote2) {
                        // An open track fires when its step at the current beat and swing is
                        // enabled, or when it is dirty and span * beat + swing is a multiple of
                        // patternSteps. With span 4, beat 3, swing 0 and patternSteps 12, 12 % 12
                        // is 0, so a dirty track fires.
                        if (instrument.steps[stepIndex][currentIndex].enabled || partDirty[instrIndex] && (trackSet.span * stepIndex + currentIndex) % patternSteps == 0) {
                            if (baseVisible && sliders != null) sliders[displayRow].trigger();
                            if (gridVisible && grid != null) grid[instrIndex - bankOffset].trigger();
                        }
                        // snapped is set for every open track, even one that triggered nothing.
                        snapped = true;
                    } else if (partDirty[instrIndex] && (trackSet.span * stepIndex + currentIndex) % patternSteps == 0) {
                        if (baseVisible && sliders != null) sliders[displayRow].trigger();
                        if (gridVisible && grid != null) grid[instrIndex - bankOffset].trigger();
                        snapped = true;
                    }
                }
            } else {
                // The release pass runs once a flash is outstanding and either playback has
                // stopped or the fractional part of the step has reached 0.5; at step 7.6 the
                // fraction 0.6 passes.
                if (snapped && (!playing || step - (int) step >= 0.5f)) {
                    int targetBank = bankOffset2 == 1 ? 1 : 0;
                    int bankOffset = AppFlags2.bankSize * nextRequest;
                    int trackCount = Limits.trackCount;
                    for (int columnIndex = 0; columnIndex < trackCount; columnIndex++) {
                        int displayRow = targetBank != 0 ? columnIndex - 12 : columnIndex;
                        boolean baseVisible = displayRow >= 0 && displayRow < 12;
                        boolean gridVisible = columnIndex - bankOffset >= 0 && columnIndex - bankOffset < AppFlags2.bankSize;
                        // ListUtil.applyTo receives both arrays with their visibility flags and
                        // indices, the same ones the flash pass computed.
                        ListUtil.applyTo(sliders, baseVisible, displayRow, grid, gridVisible, columnIndex - bankOffset
                        );
                    }
                    snapped = false;
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Follows applyChannelValue with parameter 15, but writes the part's velocity field and sends
     * no poly pressure.
     */
    public void setVelocityValue(int slotIndex, byte value, boolean preserveRange, int selectedRow) {
        VoiceState part = currentPattern.tracks[slotIndex];
        if (active) {
            applyNoteValue(part, 15, value, activePattern, bankIndex, AppFlags2.oscEnabled);
            if (!playing) {
                part.velocity = value;
                if (selectedRow != -1)
                    applyNoteToTrack(slotIndex, selectedRow, value, -1, -1, false);
            }
        } else {
            if (playing && recordEnabled)
                applyNote(part, 15, value, preserveRange);
            part.velocity = value;
            if (selectedRow != -1)
                applyNoteToTrack(slotIndex, selectedRow, value, -1, -1, false);
        }
        markDirty();
    }

    public void releaseIfInRange(int rowIndex) {
        // The hold is released only for an index below Limits.trackCount.
        if (Limits.trackCount > rowIndex)
            releaseHold(rowIndex);
    }

    public void refreshMetersAll() {
        refreshMeters(true, true);
    }

    /**
     * Uses count to choose between hosts and tracks offset by 12, and queries isTrackOpen2 for
     * each visible entry.
     */
    public void refreshPadGroups() {
        if (sectionViews == null) return;

        try {
            TrackSet trackSet = currentPattern;
            if (count == 2) {
                for (int i = 0; i < 12; i++) {
                    if (i < Limits.hostCount) {
                        CellRow mod = sectionViews[i];
                        boolean hasNote2 = trackSet.isTrackOpen2(trackSet.hosts[i]);
                        throw null;
                    }
                }
            } else {
                for (int i = 0; i < 12; i++) {
                    int modIndex = count == 1 ? i + 12 : i;
                    if (modIndex < Limits.trackCount) {
                        CellRow mod = sectionViews[i];
                        boolean hasNote2 = trackSet.isTrackOpen2(trackSet.tracks[modIndex]);
                        throw null;
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
    }
}
