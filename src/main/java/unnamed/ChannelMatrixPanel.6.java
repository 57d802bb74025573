/*
 * A sequencer panel that reacts to transport events such as song start, song stop and hold
 * changes, and forwards note, command, lane and pitch-bend edits to the engine's master router or
 * envelope. Edits made while `active` is set are written into the pattern board at `activePattern`
 * and `bankIndex`; otherwise they go live and may be recorded. Many refresh methods mirror the
 * state of `engineState.tracks` onto arrays of pad, label and meter views; each is guarded by a
 * null check and a RuntimeException catch. Gestures are turned into MIDI messages for one or two
 * output ports through a listener that can fan out to several receivers. Three periodic tasks are
 * started and stopped under the object's monitor, and each is created only when its field is null.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

public class ChannelMatrixPanel extends SequencerEngine implements ChangeListener, ModeListener, ParamCallback
{
    public static final int[] GATE_STEP_ORDER = {0, 1, 2, 3};

    public static boolean debugEnabled = false;

    /**
     * When set, onSongStart skips its song-mode schedule refresh.
     */
    public boolean updatesPaused;
    /**
     * Page of 16 pattern buttons; clearPendingCells subtracts patternPage * 16 from a pattern
     * index to get a button slot from 0 to 15.
     */
    public int patternPage;
    /**
     * Twelve cells showing tracks 0–11, or tracks 12–23 when bankOffset is 1.
     */
    public PadControl[] keyRowCells;
    public VolumeBinding overlayManager;
    public PadControl[] bankButtons;
    public MeterSlot[] buttonRows;
    public PadControl[] combinedGrid;
    public MatrixCell[] flatMatrix;
    public boolean autoScrolling;
    public HandlerThread uiThread;
    public Meter modeListener;
    public boolean hasSelection;
    public Handler uiHandler;
    public boolean hasCell;
    public KnobView primaryKnob;
    public PatternBinding[] patternBind;
    public boolean recordMode;
    public LabelView[] controlRows;
    public Handler mainHandler;
    public GestureReceiver gestureListener;
    public long lastUpdateTime;
    public LabelView[] keyRows2;
    public KnobView secondaryKnob;
    public LabelView[] keyRowsLow;
    public LabelView[] gridRows;
    public PadGroup[] effectStrips;
    public ButtonGroup2 primaryPattern;
    /**
     * When true, sendNote and sendPitchBend write into the pattern board instead of only setting
     * the live value; setLooping changes it and tells modeListener.
     */
    public boolean active;
    public PanelViews binding;
    public int activePattern;
    public ButtonGroup2 bottomHolder;
    /**
     * -1 means no focused slot, and hasLaneChanged then returns false.
     */
    public int focusedSlot = -1;
    /**
     * refreshKeyRow marks its cells as selected only when this is 4 or 5.
     */
    public int editMode = 0;
    public boolean dirty = false;
    /**
     * refreshStepCells marks bankButtons as selected only when this is 4 or 5.
     */
    public int lastLevel = 4;
    public boolean dualMode = false;
    public boolean drawingLocked = false;
    /**
     * A value of 1 shifts the 12 key-row cells to the upper bank, so cell i shows track i + 12;
     * any other value shows tracks 0–11.
     */
    public int bankOffset = 0;
    public int rowCount;
    /**
     * Base octave for the keyboard display; the rows show notes from (octaveOffset + 1) * 12
     * upward.
     */
    public int octaveOffset;
    public int bankIndex;
    public boolean editLocked;
    public StepControl scheduleTask1;
    public StepControl scheduleTask2;
    /**
     * Null while the schedule task is not running; startScheduleTimer creates a task only when
     * this is null.
     */
    public PendingTask timerTask;
    public StepControl tempoTask;
    public PendingTask tempoTimer;
    /**
     * refreshAllViews redraws during playback only while this is set, and clears it on each
     * redraw.
     */
    public boolean needsRefresh;
    public StepControl blinkTask;
    /**
     * Null while the blink task is stopped, which lets startPlayTimer create a new one.
     */
    public PendingTask blinkTimer;
    /**
     * resetHighlight sets this to -1.
     */
    public int currentTempo;
    public boolean[] laneFlags;
    public Runnable pendingRunnable;
    public int laneIndex;
    public int activeRow;
    public int flashCount;
    public boolean armed;
    public byte lastNote;
    public View cursorView;
    public Runnable deferredRunnable;
    /**
     * Page index for bankButtons: button i shows track envelopeOffset * bankButtons.length + i.
     */
    public int envelopeOffset;
    public PadGroup[][] padPages;
    public ChannelCell[][] channelCells;
    public ChannelBank blinkAnimation;
    public StepControl blinkStep;
    public StepControl pulseStep;
    public Handler uiHandler2;
    public Handler callbackHandler;
    public int tickCount;
    public boolean previewing;
    public double previewPosition;

    @Override
    public void onSongStart(boolean focusFirst, boolean afterRecord, boolean starting)
    {
        // Captured before super runs, so the code below can tell whether the start changed the
        // current pattern.
        int previousPattern = patternIndex;

        if(starting && canPlay())
            setMidiChannel(1);

        // Pause and play flags are read before super, so the code below can detect the change from
        // stopped to playing.
        boolean wasPaused = paused;
        boolean wasPlaying = playing;
        super.onSongStart(focusFirst, afterRecord, starting);

        // Runs only on the change from stopped to playing, not when start is called while already
        // playing.
        if(playing && !wasPlaying)
        {
            // A fresh start in song mode begins at pendingPosition; resuming from pause keeps the
            // current songStep.
            if(!wasPaused && songMode)
                songStep = pendingPosition;

            if(soloOn)
                refreshQueuedSlots();
            else
                refreshSelectedSlot();
        }

        refreshTransport();

        if(songMode && !updatesPaused)
        {
            // When the pattern did not change, the refresh runs right here; otherwise the schedule
            // refresh is posted through MainThread instead of being run inline.
            if(patternIndex == previousPattern)
            {
                refreshPlayState();
                refreshSchedule();
                return;
            }

            MainThread.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ChannelMatrixPanel.this.refreshSchedule();
                }
            });
        }
    }

    /**
     * Sends the value to the lane first and then chooses which views to redraw from the lane
     * number. Lanes 2–4 refresh the controls and channel row 2, lanes 5–6 refresh only row 2, lane
     * 7 refreshes both, and any other lane refreshes only the controls.
     */
    public void applyCommand(int lane, byte msg)
    {
        sendCommand(lane, msg, -1);

        switch(lane)
        {
            case 2:
            case 3:
            case 4:
                // Example: applyCommand(3, 1) while router param 0 is 1 also sets param 0 to 0
                // before the views redraw.
                if(msg == 1 && engineState.master.router.getParam(0) == 1)
                    sendCommand(0, (byte) 0, -1);

                refreshControls();
                refreshChannelRow(true, 2);
                return;

            case 5:
            case 6:
                refreshChannelRow(true, 2);
                return;

            case 7:
                refreshControls();
                refreshChannelRow(true, 2);
                return;

            default:
                refreshControls();
                return;
        }
    }

    /**
     * Sets the time signature from the pattern value cast to a byte, then updates the meters and
     * clears the selection. A swing of -1 leaves swing unchanged; any other value is applied with
     * the current pattern length.
     */
    public void applyPatch(int pattern, boolean setRowStart, int swing)
    {
        setTimeSignature2((byte) pattern, setRowStart);
        updateMeters();
        clearSelection();

        if(swing != -1)
            setSwing(swing, (byte) currentPatternLength(), -1, -1, false);
    }

    public void onFocusGained() {}

    public void onFocusLost() {}

    /**
     * Selects only the entry whose index equals activePart, and only while soloFollow is set;
     * every other entry is deselected. A RuntimeException ends the loop early and is ignored.
     */
    public void releaseSlots(LabelView[] group)
    {
        try
        {
            int length = group.length;

            for(int n = 0; n < length; n++)
            {
                if(AppFlags2.soloFollow && activePart == n)
                    group[n].select();
                else
                    group[n].deselect();
            }
        }
        catch(RuntimeException error) {}
    }

    /**
     * Refreshes the track list, track states and update schedule only when the linked flag really
     * changes, so repeated calls with the same value do no work.
     */
    public void setSoloMode(boolean solo)
    {
        MatrixSlot engine = engineState;

        boolean old = engine.linked;

        engine.setLinked(solo);
        if(solo != old)
        {
            refreshTrackList();
            refreshTrackStates();
            scheduleUpdate(patternIndex);
        }
    }

    @Override
    public void onScrollEvent(DataSink source, int port, int index, int value)
    {
        // Acts only when the panel is interactive and bit 0 of Limits.mask is set.
        if(isInteractive() && (Limits.mask & 1) == 1)
        {
            // The scroll offset changes only for a port and index inside Limits, but fadeOut runs
            // for every event that gets past the outer check.
            if(Limits.contains(port, index))
                setScrollOffset(value);
            fadeOut();
        }
    }

    @Override
    public void resetCounters()
    {
        super.resetCounters();

        // While playing, the playback path keeps the selected slot current, so the refresh is
        // needed only when stopped.
        if(!playing)
            refreshSelectedSlot();
    }

    /**
     * In active mode the note is written to the board at activePattern and bankIndex and goes live
     * only when stopped. Otherwise it is recorded as an event when playing with record enabled,
     * and always goes live. A swing of -1 skips the swing change. The rebuild is marked on every
     * path.
     */
    public void sendNote(int row, byte note, boolean forEditor, int swing)
    {
        MasterBus master = engineState.master;

        if(active)
        {
            writeBoardValue(master, row, note, activePattern, bankIndex, AppFlags2.mixMode);

            if(!playing)
            {
                master.router.setValue(row, note);
                if(swing != -1)
                    setSwing(swing, note, -1, -1, false);
            }
        }
        else
        {
            if(playing && recordEnabled)
                writeEventValue(master, row, note, forEditor);

            master.router.setValue(row, note);

            if(swing != -1)
                setSwing(swing, note, -1, -1, false);
        }
        markRebuild();
    }

    public void clearPendingCells()
    {
        PatternBinding[] bindings = patternBind;
        if(bindings == null) return;

        try
        {
            int index = patternIndex;
            // When patternIndex is -1 and a step is pending, the pending step's index is used
            // instead. Example: index 35 on patternPage 2 gives slot 35 - 32 = 3.
            int slot = (index == -1 && hasPendingStep ? pendingStep.index : index) - patternPage * 16;

            if(slot >= 0 && slot <= 15)
            {
                PatternBinding button = bindings[slot];
                throw null;
            }
        }
        catch(RuntimeException error) {}
    }

    public void onShow() {}

    /**
     * Updates mute, solo, play and selected state plus the open flag for the 12 key-row cells.
     * Cells whose track index is at or beyond Limits.stepCount are left unchanged.
     */
    public void refreshKeyRow()
    {
        if(keyRowCells == null)
            return;

        try
        {
            MatrixSlot engine = engineState;
            int count = Limits.stepCount;

            for(int i = 0; i < 12; i++)
            {
                int offset = this.bankOffset;
                boolean selected = true;
                int idx;

                // Example: with bankOffset 1, cell 3 shows track 15.
                if(offset == 1)
                    idx = i + 12;
                else
                    idx = i;

                if(idx < count)
                {
                    PadControl btn = keyRowCells[i];
                    ChannelSlot slot = engine.tracks[idx];

                    boolean isMuted = slot.muted;
                    boolean isSolo = slot.solo;
                    // The play flag marks the track that is the selected part.
                    boolean isPlay = idx == selectedPart;

                    int mode = editMode;
                    if(mode != 4 && mode != 5)
                        selected = false;

                    btn.setState(isMuted, isSolo, isPlay, selected);
                    btn.setOpen(engine.isTrackOpen2(slot));
                }
            }
        }
        catch(RuntimeException error) {}
    }

    /**
     * Each group is reset only if it exists, so panels that lack some row groups still work.
     */
    public void resetAllSlots()
    {
        if(keyRows2 != null) resetSlots(keyRows2);
        if(keyRowsLow != null) resetSlots(keyRowsLow);
        if(gridRows != null) resetSlots(gridRows);
        if(controlRows != null) resetSlots(controlRows);
    }

    /**
     * modeListener is told only when the flag changes, but setPatternOffset runs on every call
     * with true, even when active was already set.
     */
    public void setLooping(boolean active)
    {
        if(active != this.active)
        {
            this.active = active;
            Meter layout = modeListener;
            if(layout != null) layout.setActive(active);
        }

        if(active)
            setPatternOffset(bankIndex, true);
    }

    @Override
    public void onDataEvent(DataSink source, int port, byte[] data) {}

    @Override
    public void decrementHold()
    {
        super.decrementHold();

        // Counters are refreshed only once no part is still held.
        if(!hasHeldParts())
            refreshCounters();
    }

    @Override
    public void toggleHold()
    {
        super.toggleHold();

        refreshTransport();
        if(songMode)
        {
            refreshSchedule();

            // When not recording, song mode steps back by one song length. Example:
            // pendingPosition 40 and currentSongLength 32 give songStep 8.
            if(!recordEnabled)
                songStep = pendingPosition - currentSongLength;
            refreshSelectedSlot();
        }
    }

    /**
     * Writes the value straight to the router parameter for the lane, applies swing unless it is
     * -1, and marks a rebuild. applyCommand calls this before it redraws views.
     */
    public void sendCommand(int lane, byte msg, int swing)
    {
        engineState.master.router.setParam(lane, msg);

        if(swing != -1)
            setSwing(swing, msg, -1, -1, false);
        markRebuild();
    }

    /**
     * Resets the display of every meter row; an exception stops the loop and the remaining rows
     * keep their state.
     */
    public void tickAllChannels()
    {
        MeterSlot[] rows = buttonRows;
        if(rows != null)
        {
            try
            {
                for(MeterSlot row : rows)
                    row.display.reset();
            }
            catch(RuntimeException error) {}
        }
    }

    /**
     * Shows one page of tracks on bankButtons. Example: 8 buttons with envelopeOffset 2 show
     * tracks 16 to 23.
     */
    public void refreshStepCells()
    {
        PadControl[] btns = bankButtons;
        if(btns == null) return;

        try
        {
            MatrixSlot engine = engineState;
            int size = btns.length;

            for(int i = 0; i < size; i++)
            {
                int idx = envelopeOffset * size + i;

                PadControl btn = btns[i];
                ChannelSlot state = engine.tracks[idx];

                boolean isMuted = state.muted;
                boolean isSolo = state.solo;
                boolean isPlay = idx == selectedPart;
                boolean selected = true;

                int level = lastLevel;
                if(level != 4 && level != 5)
                    selected = false;

                btn.setState(isMuted, isSolo, isPlay, selected);
                btn.setOpen(engine.isTrackOpen2(state));
            }
        }
        catch(RuntimeException error) {}
    }

    /**
     * Copies each visible track's colour onto its key-row cell, using the same bank shift and
     * stepCount limit as refreshKeyRow.
     */
    public void refreshKeyRowStates()
    {
        if(keyRowCells == null)
            return;

        try
        {
            int count = Limits.stepCount;

            for(int i = 0; i < 12; i++)
            {
                int idx;
                if(bankOffset == 1)
                    idx = i + 12;
                else
                    idx = i;

                if(idx < count)
                {
                    PatchState slot = engineState.tracks[idx];
                    keyRowCells[i].setColor(slot.getColor());
                }
            }
        }
        catch(RuntimeException error) {}
    }

    /**
     * Draws each meter row from the selected slot's steps in activePattern according to
     * AppFlags2.displayMode. Mode 1 is the keyboard view; modes 3, 4 and 5 show note, gate and
     * swing values; every other mode shows step on/off and accent.
     */
    public void refreshChannelRows()
    {
        if(this.buttonRows == null || modeListener == null) return;

        try
        {
            ChannelSlot slot = getSelectedSlot();
            NoteEvent[] steps = slot.steps[activePattern];
            boolean skipData = this.active;
            int dispMode = AppFlags2.displayMode;

            int palette = getBeatWidth();
            MeterSlot[] rows = this.buttonRows;
            int n_rows = rows.length;

            for(int idx = 0; idx < n_rows; idx++)
            {
                NoteEvent event = steps[idx];
                MeterSlot row = rows[idx];

                switch(dispMode)
                {
                    case 1:
                    {
                        // Keyboard view: rows are the notes of one octave page
                        byte data;
                        if(skipData)
                        {
                            // In active mode the note is first computed at the current position;
                            // -128 means there is no value there, so the stored parameter 14 is
                            // used instead.
                            data = computeByteAt(14, slot);
                            if(data == -128)
                                data = slot.params.get(14);
                        }
                        else
                            data = slot.params.get(14);

                        int octave = octaveOffset;
                        // Example: octaveOffset 3 and note 50 give 50 - 48 = 2, so row 2 is
                        // selected; row 2 then holds note 4 * 12 + 2 = 50, is enabled because it
                        // is not above 108, and is labelled octave 48 / 12 - 1 = 3.
                        boolean selected = idx == data - (octave + 1) * 12;
                        octave++;
                        byte note = (byte) (octave * 12 + idx);

                        row.showKey(selected, !(note > 108), (note - note % 12) / 12 - 1);
                        break;
                    }

                    case 3:
                        // Rows at or beyond the beat width, or with inactive events, have their
                        // value hidden.
                        if(idx < palette && event.active)
                        {
                            row.setValueVisible(true);
                            row.showNote(event.note);
                        }
                        else
                            row.setValueVisible(false);
                        break;

                    case 4:
                        if(idx < palette && event.active)
                        {
                            row.setValueVisible(true);
                            row.showGate(event.gate);
                        }
                        else
                            row.setValueVisible(false);
                        break;

                    case 5:
                        if(idx < palette && event.active)
                        {
                            row.setValueVisible(true);
                            row.showSwing(event.swing);
                        }
                        else
                            row.setValueVisible(false);
                        break;

                    default:
                        if(skipData)
                        {
                            // In active mode the row at bankIndex is also flagged as the playing
                            // row.
                            boolean playing = idx == bankIndex;

                            row.showStepSelected(event.active, event.accent, dispMode == 2, playing);
                        }
                        else
                            row.showStep(event.active, event.accent, dispMode == 2);
                        break;
                }
            }
        }
        catch(RuntimeException error) {}
    }

    /**
     * Bars are hidden only when the mode really changes and hide is true.
     */
    public void setFollowPlayhead(boolean dual, boolean hide)
    {
        if(dual != dualMode)
        {
            dualMode = dual;
            if(hide)
                hideBars();
        }
    }

    @Override
    public void onSizeEvent(DataSink source, int w, int h, int minW, int minH) {}

    @Override
    public void releaseHold(int disable)
    {
        super.releaseHold(disable);

        // Counters are refreshed only once no part is still held.
        if(!hasHeldParts())
            refreshCounters();
    }

    @Override
    public void onPatternChanged(int orient, byte palette, byte volume, boolean se, boolean propagate)
    {
        super.onPatternChanged(orient, palette, volume, se, propagate);
        // Rows and panels are redrawn only when the change is on the selected part, and the grid
        // states are skipped when palette is -128. The filter layer and the schedule update run
        // for every part.
        if(orient == selectedPart)
        {
            refreshChannelRows();
            refreshPanels2();

            if(palette != -128)
                updateGridStates();
        }
        applyFilterLayer(orient);
        scheduleUpdate(patternIndex);
    }

    @Override
    public void onSongStop(boolean focusFirst, boolean afterRecord, boolean starting, boolean devStop)
    {
        // Captured before super, so the timers and engine settings are refreshed only when the
        // stop came while the song was not playing.
        boolean prev = playing;

        // Sets MIDI channel 0 when starting without being able to play, the reverse of
        // onSongStart, which sets channel 1 when play is possible.
        if(starting && !canPlay())
            setMidiChannel(0);

        super.onSongStop(focusFirst, afterRecord, starting, devStop);

        if(!prev)
        {
            tickTimers();
            applyEngineSettings();
        }
    }

    /**
     * col selects an entry of engineState.lanes; the lane pads are redrawn afterwards.
     */
    public void sendKeyRowCommand(int col, byte value)
    {
        applyBoardOp(engineState.lanes[col], value, -1);
        refreshLanePads();
    }

    /**
     * Picks a base index and steps it by one, wrapping at both ends. The base is the first queued
     * request in solo mode, otherwise a pending step, otherwise patternIndex. An exception while
     * reading keeps any value found so far.
     */
    public int findNextIndex(boolean forward)
    {
        int queued = -1, pos = -1, next = -1;

        try
        {
            if(soloOn)
            {
                if(pendingSteps.count() > 0)
                    queued = ((PatternRequest) pendingSteps.first()).index;
            }

            if(hasPendingStep)
                pos = pendingStep.index;

            next = patternIndex;
        }
        catch(Exception error) {}

        if(soloOn && queued >= 0) next = queued;
        else if(pos >= 0) next = pos;

        int count = Limits.patternCount;

        if(forward) ++next;
        else --next;

        // Wrap around at both ends
        if(next < 0) next = count - 1;
        else if(next > count - 1) next = 0;

        return next;
    }

    /**
     * Copies the track colours of the current envelopeOffset page onto bankButtons.
     */
    public void fadeOutAll()
    {
        PadControl[] btns = bankButtons;

        if(btns == null) return;

        try
        {
            int size = btns.length;

            for(int i = 0; i < size; i++)
            {
                int idx = envelopeOffset * size + i;

                PatchState state = engineState.tracks[idx];

                btns[i].setColor(state.getColor());
            }
        }
        catch(RuntimeException error) {}
    }

    /**
     * Sets only the open state of each visible key-row cell, with the same bank shift and
     * stepCount limit as refreshKeyRow.
     */
    public void refreshKeyRowColors()
    {
        if(keyRowCells == null)
            return;
        try
        {
            MatrixSlot engine = engineState;
            int n_steps = Limits.stepCount;

            for(int i = 0; i < 12; i++)
            {
                int idx;
                if(bankOffset == 1)
                    idx = i + 12;
                else
                    idx = i;

                if(idx < n_steps)
                    keyRowCells[i].setOpen(engine.isTrackOpen2(engine.tracks[idx]));
            }
        }
        catch(RuntimeException error) {}
    }

    /**
     * Rows at or beyond the beat width are marked unusable, except in display mode 1, where every
     * row stays usable. Example: beat width 12 with 16 rows disables rows 12 to 15.
     */
    public void refreshChannelMutes()
    {
        if(buttonRows == null) return;

        try
        {
            int palette = getBeatWidth();
            int n_rows = buttonRows.length;

            for(int i = 0; i < n_rows; i++)
            {
                MeterSlot row = buttonRows[i];
                boolean pass = true;

                if(i >= palette && AppFlags2.displayMode != 1)
                    pass = false;

                row.setUsable(pass);
            }
        }
        catch(RuntimeException error)
        {
        }
    }

    /**
     * Synchronized with stopPlayTimer, so a task is created only when none exists. It is built
     * from blinkTask and 500L at priority 1.
     */
    public synchronized void startPlayTimer()
    {
        if(blinkTimer == null)
        {
            PendingTask task = new PendingTask(blinkTask, 500L);
            task.setPriority(1);
            blinkTimer = task;
            task.start();
        }
    }

    @Override
    public void flushAll()
    {
        // Stores the current parameter list through settings.
        settings.save(getParamsList());
    }

    @Override
    public void onTrackChanged(int index, int old, int focusCount)
    {
        super.onTrackChanged(index, old, focusCount);
        // Rows, panels and the filter layer are refreshed only when the changed track's old value
        // matches activePattern; the schedule update always runs.
        if(activePattern == old)
        {
            refreshChannelRows();
            refreshPanels2();
            applyFilterLayer(index);
        }
        scheduleUpdate(patternIndex);
    }

    /**
     * Codes from 0x64 upward are realtime codes and go to handleGestureCode. Codes 0 to 5 become
     * note on, note off with velocity 0, control change, poly pressure, program change and channel
     * pressure. Each is sent to sw1 when open, and to sw2 when it is open and does not match sw1,
     * so one port is not sent the same message twice. sw2 is considered only when sw1 is not null.
     */
    @Override
    public void onGesture(GestureInput sw1, GestureInput sw2, int what, int arg1, int arg2)
    {
        GestureReceiver listener = gestureListener;

        if(listener == null)
            return;

        if(!isInteractive())
            return;

        if(what >= 0x64)
        {
            handleGestureCode(what);
            return;
        }

        boolean animate = false;

        if(sw1 != null)
        {
            if(sw1.isOpen())
            {
                switch(what)
                {
                    case 0:
                        listener.sendNoteOn(sw1.getDevice(), sw1.channel, arg1, arg2);
                        break;

                    case 1:
                        listener.sendNoteOff(sw1.getDevice(), sw1.channel, arg1, 0);
                        break;

                    case 2:
                        listener.sendControlChange(sw1.getDevice(), sw1.channel, arg1, arg2, controlMode);
                        break;

                    case 3:
                        listener.sendPolyPressure(sw1.getDevice(), sw1.channel, arg1, arg2);
                        break;

                    case 4:
                        listener.sendProgramChange(sw1.getDevice(), sw1.channel, arg1);
                        break;

                    case 5:
                        listener.sendChannelPressure(sw1.getDevice(), sw1.channel, arg1);
                        break;
                }

                animate = true;
            }

            if(sw2 != null && sw2.isOpen() && !sw2.matches(sw1))
            {
                switch(what)
                {
                    case 0:
                        listener.sendNoteOn(sw2.getDevice(), sw2.channel, arg1, arg2);
                        break;

                    case 1:
                        listener.sendNoteOff(sw2.getDevice(), sw2.channel, arg1, 0);
                        break;

                    case 2:
                        listener.sendControlChange(sw2.getDevice(), sw2.channel, arg1, arg2, controlMode);
                        break;

                    case 3:
                        listener.sendPolyPressure(sw2.getDevice(), sw2.channel, arg1, arg2);
                        break;

                    case 4:
                        listener.sendProgramChange(sw2.getDevice(), sw2.channel, arg1);
                        break;

                    case 5:
                        listener.sendChannelPressure(sw2.getDevice(), sw2.channel, arg1);
                        break;
                }

                animate = true;
            }
        }

        // flash runs when at least one open port was reached, even when the code matched none of
        // the cases.
        if(animate) flash();
    }

    /**
     * row selects an entry of engineState.lanes; the markers are redrawn after the cell change.
     */
    public void sendStepCommand(int row, int what, byte value)
    {
        applyCellChange(engineState.lanes[row], what, value, false, -1);
        refreshMarkers();
    }

    public void nextSection()
    {
        // Returns when there are no sections; otherwise it asks for the section after the current
        // one.
        if(sections.count == 0)
            return;

        selectSection(currentSection + 1);
    }

    /**
     * Sets the open state of bankButtons from the tracks, indexed directly by track number up to
     * Limits.stepCount.
     */
    public void refreshPanels()
    {
        PadControl[] btns = bankButtons;

        if(btns == null) return;

        try
        {
            MatrixSlot engine = engineState;
            int n_btns = Limits.stepCount;

            for(int i = 0; i < n_btns; i++)
            {
                ChannelSlot slot = engine.tracks[i];
                btns[i].setOpen(engine.isTrackOpen2(slot));
            }
        }
        catch(RuntimeException error) {}
    }

    public void refreshAllViews(boolean force)
    {
        // Redraws when forced, or during playback when needsRefresh is set; the flag is cleared
        // before drawing so a request made during the redraw is kept for the next call.
        if(force || (playing && needsRefresh))
        {
            needsRefresh = false;

            if(binding != null)
                syncBindings(false);

            ButtonGroup2 holder = bottomHolder;
            if(holder != null)
                updateProgressBars(holder);

            ButtonGroup2 pattern = primaryPattern;
            if(pattern != null)
                updateProgressBars(pattern);

            // The mirror and channel rows are refreshed only when the flat matrix exists.
            if(flatMatrix != null)
            {
                refreshMatrix(false);

                if(padPages[0] != null) refreshMirrorRow(0);
                if(padPages[1] != null) refreshMirrorRow(1);

                if(channelCells[0] != null) refreshChannelRow(false, 0);
                if(channelCells[1] != null) refreshChannelRow(false, 1);
            }

            if(effectStrips != null) refreshPads();

            if(Limits.renderEnabled)
            {
                // When an overlay manager exists, the overlay is rendered in place of the renderer
                // update.
                if(overlayManager != null)
                {
                    renderOverlay();
                    return;
                }
                updateRenderer();
            }
        }
    }

    /**
     * In keyboard mode (display mode 1) every row is alternate. Otherwise rows are grouped by
     * pattern length and odd groups are alternate; for example, length 4 makes rows 4–7 and 12–15
     * alternate. A length of 0 throws ArithmeticException, which is caught, leaving the rows
     * unchanged.
     */
    public void updateChannelStates()
    {
        MeterSlot[] rows = this.buttonRows;
        if(rows == null) return;

        try
        {
            int n_buttons = rows.length;

            if(AppFlags2.displayMode == 1)
            {
                for(int i = 0; i < n_buttons; i++)
                    this.buttonRows[i].setAlternate(true);
            }
            else
            {
                int length = currentPatternLength();

                for(int idx = 0; idx < n_buttons; idx++)
                {
                    int group = idx / length;
                    boolean rowdata = (group % 2) == 1;

                    this.buttonRows[idx].setAlternate(rowdata);
                }
            }
        }
        catch(RuntimeException error)
        {
        }
    }

    /**
     * Synchronized with stopTempoTimer; a task is created from tempoTask and 17L only when none
     * exists.
     */
    public synchronized void startTempoTimer()
    {
        if(tempoTimer == null)
        {
            PendingTask task = new PendingTask(tempoTask, 17L);
            task.setPriority(1);
            tempoTimer = task;
            task.start();
        }
    }

    /**
     * The first listener is stored directly. A second, different listener wraps both in a
     * GestureFanout, and later ones are added to that fanout. Adding the current single listener
     * again changes nothing. hasListeners is false while the field changes and is then recomputed.
     */
    @Override
    public void addGestureListener(ControlMessage cb)
    {
        Limits.hasListeners = false;

        GestureReceiver current = gestureListener;

        if(current == null)
            gestureListener = cb;
        else if((current instanceof ControlMessage) && cb != current)
        {
            GestureFanout multi = new GestureFanout();

            multi.add((ControlMessage) gestureListener);
            multi.add(cb);

            gestureListener = multi;
        }
        else if(current instanceof GestureFanout)
        {
            ((GestureFanout) current).add(cb);
        }

        Limits.hasListeners = (gestureListener != null);
        refreshSlotPanels();

        // The slot panels are refreshed every time, but the marker states only when the panel is
        // interactive.
        if(!isInteractive())
            return;

        refreshMarkerStates();
    }

    @Override
    public void clearStopMarkers()
    {
        super.clearStopMarkers();
        // Counters are redrawn after super clears the stop markers.
        refreshCounters();
    }

    /**
     * row selects an entry of engineState.lanes; the lane pads are redrawn afterwards.
     */
    public void sendLaneCommand(int row, int cmd, byte value)
    {
        sendLaneValue(engineState.lanes[row], cmd, value, -1);
        refreshLanePads();
    }

    /**
     * Lights or unlights one step on both the combined grid and bankButtons. Steps outside 0 to
     * stepCount - 1 are ignored.
     */
    public void setStepLit(int step, boolean toggle)
    {
        if(step < 0 || step >= Limits.stepCount)
            return;

        PadControl[] grid = combinedGrid;

        if(grid != null)
        {
            try
            {
                int idx;
                // Example: step 14 maps to grid cell 2 when bankOffset is 1; with bankOffset 0 it
                // maps to 14, which is out of range, so only bankButtons changes.
                if(bankOffset == 1)
                    idx = step - 12;
                else
                    idx = step;

                if(idx >= 0 && idx < 12)
                {
                    PadControl btn = grid[idx];

                    if(toggle)
                        btn.light();
                    else
                        btn.unlight();
                }
            }
            catch(RuntimeException error) {}
        }

        PadControl[] btns = bankButtons;
        if(btns != null)
        {
            try
            {
                if(toggle)
                    btns[step].light();
                else
                    btns[step].unlight();
            }
            catch(RuntimeException error) {}
        }
    }

    public void onHide() {}

    /**
     * Selects the activePart entry in each group without deselecting the others. An exception in
     * one group skips every group after it.
     */
    public void clearActiveSlots()
    {
        try
        {
            if(keyRows2 != null)
                keyRows2[activePart].select();
            if(keyRowsLow != null)
                keyRowsLow[activePart].select();
            if(gridRows != null)
                gridRows[activePart].select();
            if(controlRows != null)
                controlRows[activePart].select();
        }
        catch(RuntimeException error) {}
    }

    /**
     * Synchronized with the other timer methods; the task is built from both schedule steps and
     * 55L, only when none exists.
     */
    public synchronized void startScheduleTimer()
    {
        if(timerTask == null)
        {
            PendingTask task = new PendingTask(scheduleTask1, scheduleTask2, 55L);
            task.setPriority(1);
            timerTask = task;
            task.start();
        }
    }

    /**
     * Sends MIDI realtime bytes to the clock device, and only when a listener and a clock device
     * exist. 0x64 sends a timing clock without a flash. 0x65 resets the counters and sends stop,
     * then start, so playback begins again from the top. 0x66 sends stop and 0x67 sends continue.
     */
    @Override
    public void handleGestureCode(int code)
    {
        GestureReceiver listener = gestureListener;

        if(listener == null)
            return;

        if(!isInteractive() || !GestureInput.hasClockDevice())
            return;

        switch(code)
        {
            case 0x64:
                listener.sendRealtime(GestureInput.clockDevice, 0xf8);
                break;

            case 0x65:
                resetCounters2();

                listener.sendRealtime(GestureInput.clockDevice, 0xfc);
                listener.sendRealtime(GestureInput.clockDevice, 0xfa);

                refreshSlotPanels();
                flash();
                return;

            case 0x66:
                listener.sendRealtime(GestureInput.clockDevice, 0xfc);
                flash();
                return;

            case 0x67:
                listener.sendRealtime(GestureInput.clockDevice, 0xfb);
                flash();
                return;

            default:
                break;
        }
    }

    public void sendPitchBend(float value, boolean rec)
    {
        EnvelopeState orb = engineState.envelope;

        // The float is packed into a 16-bit half-float before it is stored or queued.
        short val = HalfFloat.encode(value);

        // The board write happens only when active and rendering are both on; when active is set
        // but rendering is off, the live path below is taken.
        if(active && Limits.renderEnabled)
        {
            writePitchBend(orb, 1, val,
                activePattern, bankIndex, AppFlags2.mixMode);

            if(!playing)
                setPitchBendValue(value);
        }
        else
        {
            // While playing with record enabled, the bend is queued only when rendering is on; the
            // live value is set in every case on this path.
            if(playing && recordEnabled)
            {
                if(Limits.renderEnabled)
                    queuePitchBend(orb, 1, val, rec);
            }

            setPitchBendValue(value);
        }

        markRebuild();
    }

    public void resetHighlight()
    {
        currentTempo = -1;
    }

    public void onRedrawDone() {}

    /**
     * Does nothing without pattern bindings. It restarts an existing animation rather than making
     * a second one, and builds one from blinkStep on the first call.
     */
    public void startBlinkTimer()
    {
        if(patternBind == null)
        {
            return;
        }

        ChannelBank animation = blinkAnimation;
        if(animation != null)
        {
            animation.restart();
            return;
        }

        blinkAnimation = new ChannelBank(500, 1, blinkStep);
    }

    /**
     * Applies releaseSlots to each row group that exists.
     */
    public void releaseAllSlots()
    {
        if(keyRows2 != null) releaseSlots(keyRows2);
        if(keyRowsLow != null) releaseSlots(keyRowsLow);
        if(gridRows != null) releaseSlots(gridRows);
        if(controlRows != null) releaseSlots(controlRows);
    }

    /**
     * The field is cleared after cancelling so that startPlayTimer can create a new task.
     */
    public synchronized void stopPlayTimer()
    {
        PendingTask task = blinkTimer;
        if(task != null)
        {
            task.cancel();
            blinkTimer = null;
        }
    }

    @Override
    public void onDestroy()
    {
        // The engine is stopped before the active pattern is released and the views are torn down.
        Limits.stopEngine();
        Limits.releasePattern(activePattern);
        releaseViews();
    }

    public void sendSimpleCommand(int what, byte value)
    {
        // Sends the value without the extra flag and with swing -1, then redraws the rows.
        sendSimpleValue(what, value, false, -1);

        refreshRows2();
        onRedrawDone();
    }

    /**
     * Compares activeRow with the row of the focused lane. Example: focusedSlot 2, activeRow 5 and
     * lane 2's row 5 give false.
     */
    public boolean hasLaneChanged()
    {
        ParamRef ref = getParams();
        int track = focusedSlot;

        if(track == -1) return false;

        return (activeRow != ref.lanes[track].row);
    }

    public void onPageLoaded() {}

    public void resetCursor() {}

    public void clearSelection() {}

    /**
     * Synchronized with startTempoTimer; the field is cleared so that a later start can create a
     * new task.
     */
    public synchronized void stopTempoTimer()
    {
        PendingTask task = tempoTimer;
        if(task != null)
        {
            task.cancel();
            tempoTimer = null;
        }
    }
}
