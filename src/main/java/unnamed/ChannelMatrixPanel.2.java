/*
 * Feeds the panel's level bars, waveform views and phase view from the meters and stereo buffers
 * of the current trackSet, and keeps track state and views in step when a pattern switch or a
 * parameter message arrives. updateMeterProgress reads every meter through the same
 * curve-and-round step and skips any view group whose field is null. switchPattern runs its long
 * refresh chain only when the superclass call actually replaced trackSet. Several methods map a
 * 12-slot row of views onto drum hosts or synth tracks with the same gridSize rule. Most view
 * updates sit inside a RuntimeException catch, so a failing update is dropped silently.
 */
package unnamed;
import android.view.View;

import com.jalvilix.audio.efx.AudioEffect;

public class ChannelMatrixPanel extends SequencerEngine implements ParamListener,
        ModeListener,ChannelInterface {

    // maps a level (0..1, scaled by 1000) to a progress bar value
    public static final float[] LEVEL_CURVE = MeterScale.levelCurve;

    /**
     * Each of these index arrays holds its own positions in order, so element i equals i.
     */
    public static final int[] barIndices6 = { 0, 1, 2, 3, 4, 5 };
    public static final int[] knobIndexes = { 0, 1, 2, 3, 4, 5 };
    public static final int[] INDEXES = { 0, 1, 2, 3, 4, 5 };
    public static final int[] fourStepIndices = { 0, 1, 2, 3 };
    public static final int[] STEP_ORDER = { 0, 1, 2, 3 };
    public static final int[] fourRowIndices = { 0, 1, 2, 3 };

    /**
     * The view and engine-handle fields below are public and may be null; the methods that read
     * them test for null first and skip that group of views when it is absent.
     */
    public View anchorView;
    /**
     * Only entries 0, 1 and 2 are read here: 0 shows a synth track, 1 a drum host and 2 the master
     * output.
     */
    public TileSet[] channelPanels;

    public PadGroup[] knobRowB;
    public PadGroup[] effectStrips;
    /**
     * Row 0 holds cells for synth-track slots and row 1 holds cells for drum-host slots; within a
     * row, a cell's position is also the slot index it reads.
     */
    public PadGroup[][] cellBuffers;

    /**
     * When set, switchPattern calls onIdle only if no input is currently pressed.
     */
    public boolean needsRefresh;

    public EffectBank envelopeA;
    public EffectBank envelopeB;
    public EffectBank envelopeC;
    public EffectSlot slotA;
    public EffectSlot slotB;
    public Runnable addRowsTask;
    public Runnable playTask;

    public boolean invertFlag  = false;
    public boolean updatePending = false;
    public boolean expanded = false;

    public int defaultMode = 3;
    public int displayMode2 = 4;

    /**
     * A value of -1 makes switchPattern skip stopPlayback after a track-set change.
     */
    public int focusedSlot = -1;
    /**
     * Read by updateSliderB: a value of 4 or 5 sets the last argument passed to Knob.setState.
     */
    public int bankLastLevel = 4;
    /**
     * The same 4-or-5 test as bankLastLevel, but it applies to the column strips in updateSliderA.
     */
    public int lastLevel = 0;
    /**
     * When this is 1, updateSliderA subtracts 12 from the track number to find the strip, so
     * strips 0..11 show tracks 12..23.
     */
    public int bankOffset2 = 0;

    public LabelView[] keyRowsLow;
    public LaneView[] laneViews;
    public KnobBank[] knobBanks;

    public EditorHost mainControls;
    public EditorHost secondaryControls;
    public EditorHost bottomControls;

    public Knob[] bankButtons;
    public Knob[] columnStrips;
    public Knob[] groupKnobs;

    public ColumnData[] channelRows;

    public ClipRow[] clipRows;
    public RowViews midiSink;
    public FilterControl gestureTracker;
    public PanelHolder panelHolder;
    public PatternView patternView;
    public KeyboardView keyboardA;
    public KeyboardView keyboardB;

    public NoteEditor noteEditor;
    /**
     * Selects what the 12-slot clip rows show: 2 means drum hosts 0..11, 1 means synth tracks
     * 12..23, and any other value means synth tracks 0..11.
     */
    public int gridSize;
    public int bankIndex;
    public int bankOffset;
    public int activePattern;
    /**
     * Page number for bankButtons: the page starts at track nextRequest * AppFlags2.tracksPerBank.
     */
    public int nextRequest;

    public boolean pendingRedraw = true;
    public boolean muted = false;
    public boolean presetLoaded;
    /**
     * While true, updateLevelMeters clears a parameter only if its computed byte is 0x80, and
     * switchPattern turns looping off when the track set changes.
     */
    public boolean active;
    public boolean labelsDirty;
    public boolean layoutDirty;
    /**
     * This flag and the two below ask updateMeterProgress to rewind a stereo buffer before its
     * next read; each is cleared only after its buffer has been rewound.
     */
    public boolean dirtyFlagA;
    public boolean deferredRefresh;
    public boolean dirtyFlagC;
    public boolean refreshRequested;

    public boolean[][][] stepFlagsA;
    public boolean[][][] stepFlagsB;

    public ButtonGroup2 primaryPattern;
    public ButtonGroup2 bottomHolder;
    public ButtonGroup2 leftHolder;

    /**
     * Called repeatedly to redraw the meters: each bar shows the meter's level as its progress and
     * the meter's peak as its secondary progress, using LEVEL_CURVE[(int)(x * 1000)] rounded to
     * the nearest integer.
     */
    public void updateMeterProgress() {
        // A RuntimeException anywhere ends this pass silently, and bars after the failing one keep
        // their old values until the next call.
        try {
            TrackSet fx = trackSet;
            RowViews cv = midiSink;
            if (cv != null) {
                LevelMeter env = ((MasterTrack) fx.master.engine).meter;
                // Adding 0.5 before the int cast rounds a non-negative curve value to the nearest
                // integer. For example, level 0.25 reads LEVEL_CURVE[250], and a curve value of
                // 42.6 becomes 43.1 and then 43.
                cv.levelBar.setProgress((int) (LEVEL_CURVE[(int) (env.level * 1000.0f)] + 0.5f));
                cv.levelBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (env.peak * 1000.0f)] + 0.5f));
            }
            FilterControl ch = gestureTracker;
            if (ch != null) {
                LevelMeter sl = ProgressModel.shared.meter;
                ch.levelBar.setProgress((int) (LEVEL_CURVE[(int) (sl.level * 1000.0f)] + 0.5f));
                ch.levelBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (sl.peak * 1000.0f)] + 0.5f));
            }
            // The three channel rows read different sources: row 0 reads a synth track meter, row
            // 1 a drum host meter, and row 2 the master track's input meter instead of its output
            // meter.
            ColumnData row0 = channelRows[0];
            if (row0 != null) {
                LevelMeter sl = ((ValueMapper) fx.tracks[row0.trackIndex].engine).meter;
                row0.levelBar.setProgress((int) (LEVEL_CURVE[(int) (sl.level * 1000.0f)] + 0.5f));
                row0.levelBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (sl.peak * 1000.0f)] + 0.5f));
            }
            ColumnData row1 = channelRows[1];
            if (row1 != null) {
                LevelMeter sl = ((DrumKitInstrument) fx.hosts[row1.trackIndex].engine).meter;
                row1.levelBar.setProgress((int) (LEVEL_CURVE[(int) (sl.level * 1000.0f)] + 0.5f));
                row1.levelBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (sl.peak * 1000.0f)] + 0.5f));
            }
            ColumnData row2 = channelRows[2];
            if (row2 != null) {
                LevelMeter sl = ((MasterTrack) fx.master.engine).inputMeter;
                row2.levelBar.setProgress((int) (LEVEL_CURVE[(int) (sl.level * 1000.0f)] + 0.5f));
                row2.levelBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (sl.peak * 1000.0f)] + 0.5f));
            }
            PadGroup[] cells = cellBuffers[0];
            if (cells != null) {
                int n = cells.length;
                for (int i0 = 0; i0 < n; i0++) {
                    PadGroup cell = cells[i0];
                    // The cell at position i0 reads slot i0 of the track named by cell.trackIndex,
                    // so a cell array longer than that track's slot list ends the pass with an
                    // exception.
                    SlotParams p0 = fx.tracks[cell.trackIndex].slots[i0].engine;
                    cell.preBar.setProgress((int) (LEVEL_CURVE[(int) (p0.preMeter.level * 1000.0f)] + 0.5f));
                    cell.preBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (p0.preMeter.peak * 1000.0f)] + 0.5f));
                    cell.postBar.setProgress((int) (LEVEL_CURVE[(int) (p0.postMeter.level * 1000.0f)] + 0.5f));
                    cell.postBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (p0.postMeter.peak * 1000.0f)] + 0.5f));
                }
            }
            PadGroup[] instrumentRows = cellBuffers[1];
            if (instrumentRows != null) {
                int n = instrumentRows.length;
                for (int i0 = 0; i0 < n; i0++) {
                    PadGroup cell = instrumentRows[i0];
                    SlotParams p0 = fx.hosts[cell.trackIndex].slots[i0].engine;
                    cell.preBar.setProgress((int) (LEVEL_CURVE[(int) (p0.preMeter.level * 1000.0f)] + 0.5f));
                    cell.preBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (p0.preMeter.peak * 1000.0f)] + 0.5f));
                    cell.postBar.setProgress((int) (LEVEL_CURVE[(int) (p0.postMeter.level * 1000.0f)] + 0.5f));
                    cell.postBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (p0.postMeter.peak * 1000.0f)] + 0.5f));
                }
            }
            ClipRow[] oscs = clipRows;
            if (oscs != null) {
                // Uses the same gridSize mapping as updateLevelMeters. With gridSize 1 and i0 = 3,
                // slot 3 maps to synth track 15, and only when 15 is below Limits.synthTrackCount.
                if (gridSize == 2) {
                    int s = Limits.drumTrackCount;
                    for (int i0 = 0; i0 < 12; i0++) {
                        if (i0 < s) {
                            ClipRow osc = oscs[i0];
                            LevelMeter sl = ((DrumKitInstrument) fx.hosts[i0].engine).meter;
                        }
                    }
                }
                else {
                    int s = Limits.synthTrackCount;
                    for (int i0 = 0; i0 < 12; i0++) {
                        int i1;
                        i1 = gridSize == 1 ? i0 + 12 : i0;
                        if (i1 < s) {
                            ClipRow osc = oscs[i0];
                            LevelMeter levels = ((ValueMapper) fx.tracks[i1].engine).meter;
                        }
                    }
                }
            }
            PadGroup[] effects = effectStrips;
            if (effects != null) {
                int n = effects.length;
                for (int i2 = 0; i2 < n; i2++) {
                    PadGroup cell = effects[i2];
                    // Effect strip i2 reads MIDI track i2, which has three stages: pre, effect and
                    // post.
                    SlotParams sp = fx.midiTracks[i2].engine;
                    cell.preBar.setProgress((int) (LEVEL_CURVE[(int) (sp.preMeter.level * 1000.0f)] + 0.5f));
                    cell.preBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (sp.preMeter.peak * 1000.0f)] + 0.5f));
                    AudioEffect effect = sp.getEffect();
                    // The effect bar is read only when an effect is present and enabled; otherwise
                    // both of its values are forced to 0, so a stale reading never remains on
                    // screen.
                    if (effect != null && effect.enabled) {
                        cell.effectBar.setProgress((int) (LEVEL_CURVE[(int) (sp.effectMeter.level * 1000.0f)] + 0.5f));
                        cell.effectBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (sp.effectMeter.peak * 1000.0f)] + 0.5f));
                    }
                    else {
                        cell.effectBar.setProgress(0);
                        cell.effectBar.setSecondaryProgress(0);
                    }
                    cell.postBar.setProgress((int) (LEVEL_CURVE[(int) (sp.postMeter.level * 1000.0f)] + 0.5f));
                    cell.postBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (sp.postMeter.peak * 1000.0f)] + 0.5f));
                }
            }
            PadGroup[] expanders = knobRowB;
            if (expanders != null) {
                int n = expanders.length;
                for (int i3 = 0; i3 < n; i3++) {
                    PadGroup cell = expanders[i3];
                    SlotParams p1 = fx.busses[i3].engine;
                    cell.preBar.setProgress((int) (LEVEL_CURVE[(int) (p1.preMeter.level * 1000.0f)] + 0.5f));
                    cell.preBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (p1.preMeter.peak * 1000.0f)] + 0.5f));
                    cell.postBar.setProgress((int) (LEVEL_CURVE[(int) (p1.postMeter.level * 1000.0f)] + 0.5f));
                    cell.postBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (p1.postMeter.peak * 1000.0f)] + 0.5f));
                }
            }
            LevelMeter masterMeter = ((MasterTrack) fx.master.engine).meter;
            // An idle master meter means playback is stopped. In that case the waveform and phase
            // views are cleared instead of being fed from the buffers.
            boolean stopped = masterMeter.isIdle();
            TileSet[] aviews = channelPanels;
            TileSet av = aviews[2];
            TileSet keyStrip = aviews[0];
            TileSet lfoHost = aviews[1];
            // When all three panels are absent, this block is skipped, and the master buffer and
            // analyzer are not acquired on this pass.
            if (av != null || keyStrip != null || lfoHost != null) {
                if (av != null) {
                    av.levelBar.setProgress((int) (LEVEL_CURVE[(int) (masterMeter.level * 1000.0f)] + 0.5f));
                    av.levelBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (masterMeter.peak * 1000.0f)] + 0.5f));
                }
                if (keyStrip != null) {
                    ValueMapper mapper = (ValueMapper) fx.tracks[keyStrip.trackIndex].engine;
                    LevelMeter levels = mapper.meter;
                    keyStrip.levelBar.setProgress((int) (LEVEL_CURVE[(int) (levels.level * 1000.0f)] + 0.5f));
                    keyStrip.levelBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (levels.peak * 1000.0f)] + 0.5f));
                }
                if (lfoHost != null) {
                    DrumKitInstrument drum = (DrumKitInstrument) fx.hosts[lfoHost.trackIndex].engine;
                    LevelMeter sl = drum.meter;
                    lfoHost.levelBar.setProgress((int) (LEVEL_CURVE[(int) (sl.level * 1000.0f)] + 0.5f));
                    lfoHost.levelBar.setSecondaryProgress((int) (LEVEL_CURVE[(int) (sl.peak * 1000.0f)] + 0.5f));
                }
                MasterTrack csTrack = (MasterTrack) fx.master.engine;
                StereoBuffer centerS = csTrack.buffer;
                StereoAnalyzer comb = csTrack.analyzer;
                if (stopped) {
                    if (av != null) {
                        av.leftView.setData(null, false);
                        av.rightView.setData(null, false);
                    }
                    if (keyStrip != null) {
                        keyStrip.leftView.setDataWithReference(null, null, false);
                        keyStrip.rightView.setDataWithReference(null, null, false);
                    }
                    if (lfoHost != null) {
                        lfoHost.leftView.setDataWithReference(null, null, false);
                        lfoHost.rightView.setDataWithReference(null, null, false);
                    }
                }
                else {
                    if (centerS.isReady()) {
                        int i4 = centerS.getFrameCount();
                        // Any of the three dirty flags rewinds the master buffer, but this step
                        // clears only dirtyFlagA. The other two flags stay set until their own
                        // buffers are rewound below, because those branches need them too.
                        if (dirtyFlagA || deferredRefresh || dirtyFlagC) {
                            centerS.rewind(i4);
                            dirtyFlagA = false;
                        }
                        // The master buffer is acquired even when av is null, because the keyStrip
                        // and lfoHost branches read its channels as the reference curve for their
                        // own waveforms.
                        centerS.acquire();
                        if (av != null) {
                            centerS.prepare(i4);
                            float[] wv = centerS.getChannel(0, i4);
                            float[] hv = centerS.getChannel(1, i4);
                            av.leftView.setData(wv, true);
                            av.rightView.setData(hv, true);
                        }
                    }
                    // The synth-track waveform is drawn against the master buffer. Each side reads
                    // as many frames as its own buffer reports, so the two arrays can differ in
                    // length.
                    if (keyStrip != null) {
                        ValueMapper mapper = (ValueMapper) fx.tracks[keyStrip.trackIndex].engine;
                        StereoBuffer trackBuffer = mapper.buffer;
                        if (trackBuffer.isReady()) {
                            int i4 = trackBuffer.getFrameCount();
                            // Only this branch clears deferredRefresh, and only after a ready
                            // track buffer has been rewound. If the buffer is not ready, the
                            // request waits for a later pass.
                            if (deferredRefresh) {
                                trackBuffer.rewind(i4);
                                deferredRefresh = false;
                            }
                            trackBuffer.acquire();
                            trackBuffer.prepare(i4);
                            float[] expW = trackBuffer.getChannel(0, i4);
                            float[] expH = trackBuffer.getChannel(1, i4);
                            int i5 = centerS.getFrameCount();
                            centerS.prepare(i5);
                            float[] cW = centerS.getChannel(0, i5);
                            float[] cH = centerS.getChannel(1, i5);
                            keyStrip.leftView.setDataWithReference(expW, cW, true);
                            keyStrip.rightView.setDataWithReference(expH, cH, true);
                        }
                    }
                    if (lfoHost != null) {
                        DrumKitInstrument drum = (DrumKitInstrument) fx.hosts[lfoHost.trackIndex].engine;
                        StereoBuffer drumBuffer = drum.buffer;
                        if (drumBuffer.isReady()) {
                            int i4 = drumBuffer.getFrameCount();
                            // dirtyFlagC is cleared here in the same way, once the drum buffer is
                            // ready and has been rewound.
                            if (dirtyFlagC) {
                                drumBuffer.rewind(i4);
                                dirtyFlagC = false;
                            }
                            drumBuffer.acquire();
                            drumBuffer.prepare(i4);
                            float[] hdSlotW = drumBuffer.getChannel(0, i4);
                            float[] hdSlotH = drumBuffer.getChannel(1, i4);
                            int i5 = centerS.getFrameCount();
                            centerS.prepare(i5);
                            float[] cW = centerS.getChannel(0, i5);
                            float[] cH = centerS.getChannel(1, i5);
                            lfoHost.leftView.setDataWithReference(hdSlotW, cW, true);
                            lfoHost.rightView.setDataWithReference(hdSlotH, cH, true);
                        }
                    }
                }
                // A stopped engine sets the correlation bar to 100, the same position a
                // correlation of 0 gives in the formula below, and removes the phase points.
                if (stopped) {
                    if (av != null) {
                        av.correlationBar.setProgress(100);
                        av.phaseView.setPoints(null, false);
                        return;
                    }
                }
                else if (comb.isReady()) {
                    comb.acquire();
                    if (av != null) {
                        // The correlation is scaled into the bar by 100 + correlation * 100. For
                        // example, a correlation of 0.25 shows as 125.
                        av.correlationBar.setProgress(100 + (int) (comb.correlation * 100.0f));
                        av.phaseView.setPoints(comb.points, true);
                    }
                }
            }
        }
        catch (RuntimeException ignored) {
        }
    }

    /**
     * Swaps in a new track set through the superclass and, only when trackSet really changed,
     * resets modes and selection and refreshes every view group in sequence. A call that leaves
     * trackSet unchanged skips straight to the idle hooks at the end.
     */
    @Override
    public void switchPattern(TrackSet fx, int index, int readMode) {
        // The old reference must be captured before super.switchPattern runs, because that call is
        // what replaces trackSet, and the identity comparison after it decides whether anything
        // gets refreshed.
        TrackSet fxOld = trackSet;
        super.switchPattern(fx, index, readMode);
        if (trackSet != fxOld) {
            if (active) {
                setLooping(false);
            }
            if (!AppFlags2.keepSelection) {
                setCurrentIndex(0, false);
            }
            if (!trackBankFixed) {
                setTrackBank();
            }
            // Resets a bank index that the new set cannot hold. For example, with bankCount 2 and
            // bankIndex 2, the check 2 < 3 is true, so the index falls back to 0.
            if (trackSet.bankCount < bankIndex + 1) {
                bankIndex = 0;
            }
            refreshPageButtonsViews();
            // Modes are reset to their base values before the refresh calls below, so those calls
            // draw the new set in its default state.
            setMode(0, false, false);
            setFollowPlayhead(false, false);
            refreshAll();
            if (focusedSlot != -1) {
                stopPlayback();
            }
            enableRefresh();
            refreshHolders();
            resetCursor();
            refreshSoundPanel();
            onEmptyListener();
            clearPending();
            clearHook();
            onPanelRefresh();
            onShow2();
            updateTimerSync();
            onPageLoaded();
            clearSelection();
            refreshBars();
            refreshTrackHeader();
            refreshParamStates(true);
            refreshKnobStates(true);
            refreshOrder();
            refreshController();
            refreshAllPanels(false);
            updateDigitViews();
            refreshTrackList();
            stopControls();
            syncIndexFromTrack(true);
            refreshCursorView();
            refreshChannelMutes();
            updateChannelStates();
            refreshChannelRows();
            releaseAllSlots();
            refreshPads();
            updateEffects();
            onFocusLost();
            refreshCells();
            onRedrawDone();
            // Two of the refresh steps run only when their flag is set: releaseRecord needs muted
            // and releaseSave needs invertFlag.
            if (muted)
                releaseRecord();
            refreshKeyRow();
            updateRowStripes();
            updateRowEnabled();
            refreshChannelPanels();
            refreshPageSliders();
            if (invertFlag)
                releaseSave();
            updateLfoPanels();
            updateStepStates();
            updateStepGroups();
            refreshNoteLabels();
            updateViews();
            refreshCursorList();
            updateCursorView();
            updatePianoKeys();
            refreshSlotPanels();
            refreshStepCells();
            refreshMarkers();
            refreshLoopBar();
            onAfterRefresh();
            resetHook();
            refreshMixerViews();
            onEmptyCallback();
            onFocusGained();
            onEnd();
            refreshBottomBars(false, true);
            // The note editor is refreshed last, after every other view has been rebuilt for the
            // new set.
            noteEditor.refresh(true);
        }
        // onIdle runs when needsRefresh is off, or when it is on and nothing is pressed; onIdle3
        // runs on every call, whether or not the set changed.
        if ((!needsRefresh) || (inputState.pressedCount == 0)) {
            onIdle();
        }
        onIdle3();
    }

    /**
     * Handles a parameter change that arrives for a channel. Messages for channels at or above
     * Limits.synthTrackCount are ignored entirely. The value is always stored first through
     * setTrackParam, and then only the views tied to that parameter id are refreshed.
     */
    public void onParamMessage(int sourceChannel, int paramId, byte value) {
        if (Limits.synthTrackCount > sourceChannel) {
            setTrackParam(sourceChannel, paramId, value, false, -1);
            switch (paramId) {
                case 2:
                case 27:
                    // Parameters 2 and 27 are the same pair that updateLevelMeters clears on synth
                    // tracks, and here they only update the key state for that channel.
                    refreshKeyStateAlt(sourceChannel);
                    break;
                case 9:
                    // Parameter 9 rebuilds the sound panel and clears selection and pending state,
                    // but only for the selected track; the track button is refreshed for any
                    // channel.
                    if (sourceChannel == selectedTrack) {
                        refreshSoundPanel();
                        clearSelection();
                        clearPending();
                        refreshSoundEditor(true);
                    }
                    refreshTrackButton(sourceChannel);
                    break;
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                    // Any id from 17 through 26 refreshes the channel row, whichever channel sent
                    // it.
                    refreshChannelRow(false, 0);
                    break;
                default:
                    // Every other parameter id refreshes the sound editor, and only when the
                    // message concerns the selected track.
                    if (sourceChannel == selectedTrack) {
                        refreshSoundEditor(false);
                    }
                    break;
            }
        }
    }

    /**
     * Sets a drum host's part-enabled flag and has the track set apply it with updateHost. A
     * soundRow of -1 skips sending the value as a 1/0 byte. setPartMuted does not call updateHost
     * or scheduleUpdate, but this method does both.
     */
    public void setPartEnabled(int track, boolean value, int soundRow) {
        TrackSet fx = trackSet;
        fx.hosts[track].partEnabled = value;
        fx.updateHost(track);
        if (soundRow != -1) {
            sendParam(track, soundRow, (byte) (value ? 1 : 0), -1, -1, false);
        }
        notifyChanged();
        scheduleUpdate(refreshTarget);
    }

    /**
     * Sends the bottom button group first and then the primary pattern group; leftHolder is not
     * sent.
     */
    public void resendLinkedState() {
        sendToHost(bottomHolder);
        sendToHost(primaryPattern);
    }

    public void refreshBars() {
        updateLevelMeters(true);
    }

    /**
     * Copies engine state into midiSink. A locked state is shown first, then a paused state, and
     * only otherwise the position. Preset, status and display mode are then set in every case.
     */
    public void applyEngineSettings() {
        RowViews ct = midiSink;
        if (ct != null) {
            try {
                ct.owner = owner;
                if (locked) {
                    ct.showLocked();
                } else if (paused) {
                    ct.showPaused();
                } else {
                    ct.showPosition(position);
                }
                midiSink.setPresetLoaded(presetLoaded);
                midiSink.setStatus(status);
                midiSink.setDisplayMode(getDisplayMode());
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void onIdle2() {
    }

    /**
     * Forwards to setPortParam with the same false and -1 defaults that onParamMessage passes to
     * setTrackParam.
     */
    public void setPortValue(int sourceChannel, byte value) {
        setPortParam(sourceChannel, value, false, -1);
    }

    /**
     * Routes the source host's engine port to targetChannel with the given value, echoes the value
     * through sendParam unless soundRow is -1, and then notifies listeners.
     */
    public void setPortRoute(int sourceChannel, int targetChannel, byte value, int soundRow) {
        trackSet.hosts[sourceChannel].engine.setPort(targetChannel, value);
        if (soundRow != -1) {
            sendParam(sourceChannel, soundRow, value, -1, -1, false);
        }
        notifyChanged();
    }

    /**
     * The four calls before the if always run; the three calls inside it run only when view is
     * true.
     */
    public void refreshAllPanels(boolean view) {
        refreshStatusText();
        updateMeters();
        refreshCellSliders();
        pushStatesToViews();
        if (view) {
            updateDisplayValues();
            finishCells();
            refreshUpperPads();
        }
    }

    /**
     * Despite its name, this method clears parameters rather than drawing meters. For each
     * clip-row slot it walks the mapped track: on drum hosts it clears params 2 and 1, and on
     * synth tracks params 2 and 27.
     */
    public void updateLevelMeters(boolean keysDirty) {
        ClipRow[] oscs = clipRows;
        if (oscs != null) {
            try {
                boolean on = labelsDirty;
                int gridView = gridSize;
                boolean eng = active;
                // While active, a parameter is cleared only if computeByteAt yields the byte 0x80;
                // while inactive, both parameters are cleared without any test.
                if (gridView == 2) {
                    if (eng) {
                        int s = Limits.drumTrackCount;
                        for (int i = 0; i < 12; i++) {
                            if (i < s) {
                                ClipRow osc = oscs[i];
                                PatchState os = trackSet.hosts[i];
                                // Java bytes are signed, so the literal must be cast to byte for
                                // this equality test to match the value computeByteAt returns.
                                if (computeByteAt(2, os) == (byte) 0x80) {
                                    os.engine.clearParam(2);
                                }
                                if (computeByteAt(1, os) == (byte) 0x80)
                                    os.engine.clearParam(1);
                            }
                        }
                    }

                    else {
                        int s = Limits.drumTrackCount;
                        for (int i = 0; i < 12; i++) {
                            if (i < s) {
                                ClipRow osc = oscs[i];
                                PatchState os = trackSet.hosts[i];
                                os.engine.clearParam(2);
                                os.engine.clearParam(1);
                            }
                        }
                    }
                }
                else if (eng) {
                    int s = Limits.synthTrackCount;
                    for (int i = 0; i < 12; i++) {
                        // Same slot-to-track mapping as in updateMeterProgress: gridSize 1 shifts
                        // the index by 12, and slots whose track is at or above
                        // Limits.synthTrackCount are skipped.
                        int i1 = gridSize == 1 ? i + 12 : i;
                        if (i1 < s) {
                            ClipRow osc = oscs[i];
                            PatchState os = trackSet.tracks[i1];
                            if (computeByteAt(2, os) == (byte) 0x80) {
                                os.engine.clearParam(2);
                            }
                            if (computeByteAt(27, os) == (byte) 0x80)
                                os.engine.clearParam(27);
                        }
                    }
                }
                else {
                    int s = Limits.synthTrackCount;
                    for (int i = 0; i < 12; i++) {
                        int i1 = gridSize == 1 ? i + 12 : i;
                        if (i1 < s) {
                            ClipRow osc = oscs[i];
                            PatchState os = trackSet.tracks[i1];
                            os.engine.clearParam(2);
                            os.engine.clearParam(27);
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Redraws the column strip for one synth track. The track must lie both in
     * 0..synthTrackCount-1 and in the current 12-strip window, or nothing happens.
     */
    public void updateSliderA(int soundDelta) {
        Knob[] st1Btns = columnStrips;
        if (st1Btns != null) {
            try {
                TrackSet fx = trackSet;
                // For example, with bankOffset2 1 and soundDelta 14, rn is 2, so strip 2 is
                // updated. soundDelta 5 would give -7 and be ignored.
                int rn = bankOffset2 == 1 ? soundDelta - 12 : soundDelta;
                if (rn >= 0 && rn < 12) {
                    if ((soundDelta >= 0) && (soundDelta < Limits.synthTrackCount)) {
                        Knob btn = st1Btns[rn];
                        OscState os = fx.tracks[soundDelta];
                        boolean on = os.enabled;
                        boolean abTrack = os.abTrack;

                        // The third argument marks the strip as selected, and the fourth is true
                        // when lastLevel is 4 or 5.
                        btn.setState(on, abTrack, soundDelta == selectedTrack, (lastLevel == 4) || (lastLevel == 5));
                        btn.setBarValues(fx.barValuesFor(os));
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Passes the same timestamp to all three button groups, so they advance in step. Each call has
     * its own try block, so a failure in one group does not stop the others from ticking.
     */
    public void tickTimers() {
        long now = currentTime();
        ButtonGroup2 bottomHolder2 = this.bottomHolder;
        if (bottomHolder2 != null) {
            try {
                bottomHolder2.tick(now);
            } catch (RuntimeException ignored) {
            }
        }
        ButtonGroup2 primaryPattern2 = this.primaryPattern;
        if (primaryPattern2 != null) {
            try {
                primaryPattern2.tick(now);
            } catch (RuntimeException ignored) {
            }
        }
        ButtonGroup2 leftHolder2 = this.leftHolder;
        if (leftHolder2 != null) {
            try {
                leftHolder2.tick(now);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Sets up the panel before use. noteEditor is assigned before super.initialize, so it is
     * already non-null during that call. Afterwards the active pattern, bank offset, part
     * selection and timers are set, and the arm and active callbacks are registered.
     */
    @Override
    public void initialize(SourceHost sourceHost) {
        noteEditor = new NoteEditor(this);

        super.initialize(sourceHost);

        Limits.setActivePattern(activePattern);

        bankOffset = 0;

        setSelectedPart(0);

        active = false;
        // The optional timers start only when their AppFlags2 switches are on, while blinking
        // always starts.
        AppFlags2.metronomeOffset = 0;

        if (AppFlags2.scheduleTimerEnabled) {
            startScheduleTimer();
        }
        if (AppFlags2.tempoTimerEnabled) {
            startTempoTimer();
        }

        startBlinking();

        // Both listeners only forward the new boolean value to this panel: the arm listener to
        // armPlayback and the active listener to setActiveState.
        StateCallbacks.setArmListener(new StateCallbacks.Listener() {
            @Override
            public void onChanged(boolean value) {
                armPlayback(value);
            }
        });
        StateCallbacks.setActiveListener(new StateCallbacks.Listener() {
            @Override
            public void onChanged(boolean value) {
                setActiveState(value);
            }
        });
    }

    @Override
    public void resetSongState() {
        super.resetSongState();
        // After the superclass reset, the current page is set to -1.
        setCurrentPage(-1, true, false);
    }

    public void selectMode(int kbRow, byte cc) {
        // A cc of exactly 1 mutes the key row, and any other byte value unmutes it. The first row
        // is then redrawn for that row.
        setKeyMute(kbRow, cc == 1, -1);
        refreshFirstRow(kbRow);
    }

    /**
     * Only stores the muted flag on the drum host, echoes it as a 1/0 byte unless soundRow is -1,
     * and notifies listeners. No updateHost or scheduled update follows.
     */
    public void setPartMuted(int track, boolean value, int soundRow) {
        trackSet.hosts[track].muted = value;
        if (soundRow != -1) {
            sendParam(track, soundRow, (byte) (value ? 1 : 0), -1, -1, false);
        }
        notifyChanged();
    }

    /**
     * Refreshes a subset of the views that switchPattern rebuilds, without resetting modes,
     * selection or cursor.
     */
    public void refreshAllViews() {
        refreshMixerViews();
        refreshCells();
        updateDigitViews();
        refreshTrackHeader();
        refreshKeyRow();
        updatePianoKeys();
        refreshStepCells();
        updateLfoPanels();
        refreshPageSliders();
        updateViews();
    }

    /**
     * Asks each mapped drum host or synth track for its display values, using the gridSize mapping
     * shared with updateLevelMeters. Slots beyond the track limits are skipped.
     */
    public void updateDisplayValues() {
        ClipRow[] aallOscs = clipRows;
        if (aallOscs != null) {
            try {
                if (gridSize == 2) {
                    int s = Limits.drumTrackCount;
                    for (int i = 0; i < 12; i++) {
                        ClipRow osc = aallOscs[i];
                        if (i < s) {
                            trackSet.hosts[i].getDisplayValues();
                        }
                    }
                }
                else {
                    int s = Limits.synthTrackCount;
                    for (int i = 0; i < 12; i++) {
                        ClipRow osc = aallOscs[i];
                        int i1 = gridSize == 1 ? i + 12 : i;
                        if (i1 < s) {
                            trackSet.tracks[i1].getDisplayValues();
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Redraws one button on the current bank page. fx.tracks[soundDelta] is read before the page
     * check, so an invalid track number throws, and the catch below ends the call.
     */
    public void updateSliderB(int soundDelta) {
        Knob[] btns = bankButtons;
        if (btns != null) {
            try {
                TrackSet fx = trackSet;
                OscState os = fx.tracks[soundDelta];
                int trackBank = AppFlags2.tracksPerBank;
                // For example, with tracksPerBank 8 and nextRequest 2, track 19 gives rn 3; track
                // 12 gives -4 and is left alone.
                int rn = soundDelta - (nextRequest * trackBank);
                if (rn >= 0 && rn < trackBank) {
                    Knob btn = btns[rn];
                    boolean on = os.enabled;
                    boolean abTrack = os.abTrack;

                    btn.setState(on, abTrack, soundDelta == selectedTrack, (bankLastLevel == 4) || (bankLastLevel == 5));
                    bankButtons[rn].setBarValues(fx.barValuesFor(os));
                }

            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Stops any in-progress change on the bottom, main and secondary editor hosts in that order,
     * skipping null ones. A single try wraps the loop, so an exception from one host also skips
     * the hosts after it.
     */
    public void stopControls() {
        try {
            for (EditorHost ch : new EditorHost[] { bottomControls, mainControls, secondaryControls }) {
                if (ch != null) {
                    ch.stopChange();
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

}
