/*
 * Connects the sequencer engine to a panel of pads, keys, meters, label strips and selection bars.
 * Control changes for tracks, main-patch slots and mute, solo or recording bytes go to apply
 * methods. These may record the change, write it into the patch controls and send it out when a
 * target index is given, then mark state dirty and redraw the affected rows. Delayed work runs on
 * ChannelBank timers whose callbacks set their timer field back to null when done, so a non-null
 * field means the work is still pending. The start methods restart an existing timer rather than
 * creating a second one. Note-offs from user input are handled by a Handler on a dedicated
 * HandlerThread that the constructor starts, and they are routed to dispatchAction.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

/**
 * Of the listener interfaces it declares, only onTempoChanged is overridden here; it forwards both
 * values to tempoClock.
 */
public class ChannelMatrixPanel extends SequencerEngine implements ParamListener, ModeListener, ChannelInterface {
    /**
     * The first four tables hold the indices 0 to 5 and the last three hold 0 to 3; the static
     * block fills them.
     */
    public static final int[] barIndices6;
    public static final int[] knobIndexes;
    public static final int[] INDEXES;
    public static final int[] sixColumnIndices;
    public static final int[] fourStepIndices;
    public static final int[] STEP_ORDER;
    public static final int[] fourRowIndices;
    /**
     * Holds the same array object as CurveTables.standard, not a copy, so any change to its
     * elements is seen through both names.
     */
    public static final float[] curveTable;
    public static boolean animationsEnabled;
    /**
     * setSmoothScroll is the only method in this class that writes this flag.
     */
    public static boolean debugEnabled;

    static {
        barIndices6 = new int[]{0, 1, 2, 3, 4, 5};
        knobIndexes = new int[]{0, 1, 2, 3, 4, 5};
        INDEXES = new int[]{0, 1, 2, 3, 4, 5};
        sixColumnIndices = new int[]{0, 1, 2, 3, 4, 5};
        fourStepIndices = new int[]{0, 1, 2, 3};
        STEP_ORDER = new int[]{0, 1, 2, 3};
        fourRowIndices = new int[]{0, 1, 2, 3};
        curveTable = CurveTables.standard;
        animationsEnabled = true;
        debugEnabled = false;
    }

    public MeterView[] mainMeters;
    public boolean layoutLocked;
    public int padColumns;
    /**
     * pendingKeyReleaseAction reads this value when it runs, not when it is posted, so the latest
     * value written before it runs is the one released.
     */
    public byte pendingReleaseKey;
    public SelectionBar primarySelectionBar;
    /**
     * clearChannels uses this as a page of 16 steps: the step is stepPage * 16 + slot.
     */
    public int stepPage;
    public PagerView topPager;
    public StateRecord stateRecord;
    public PagerView bottomPager;
    public BankButton[] bankButtons;
    public ModeTab[] modeTabs;
    public SelectionBar secondarySelectionBar;
    public MeterView[] trackMeters;
    public ValueRow[] valueRows;
    public GridModel gridModel;
    public LayoutState layoutState;
    public PadPalette padPalette;
    public boolean paletteShown;
    public BankButton[] pageButtons;
    public CcRow[] ccRows;
    public SelectionBar tertiarySelectionBar;
    public boolean externalClock;
    public MixerStrip[] mixerStrips;
    public BankButton[] partButtons;
    public InputRow[] inputRows;
    public boolean inputsEnabled;
    /**
     * Started by startNoteOffThread from the constructor, so every panel owns one running thread.
     */
    public HandlerThread noteOffThread;
    public SelectionBar stepSelectionBar;
    public WaveView waveView;
    public boolean waveVisible;
    public Handler noteOffHandler;
    public ZoomView zoomView;
    public PagerView sidePager;
    public boolean sidePagerOpen;
    public LabelStrip primaryLabelStrip;
    public StepControl[] stepControls;
    public boolean stepsEditable;
    public LabelView[] primaryLabels;
    public Handler uiHandler;
    public ClockView clockView;
    public LabelStrip secondaryLabelStrip;
    public long lastTapTime;
    public LabelView[] secondaryLabels;
    public LabelStrip tertiaryLabelStrip;
    public LabelView[] tertiaryLabels;
    public boolean labelsDirty;
    public LabelStrip quaternaryLabelStrip;
    /**
     * Non-null while a tap-tempo commit is waiting; tempoCallback sets it to null after
     * committing.
     */
    public ChannelBank tempoTimer;
    public LabelView[] quaternaryLabels;
    public ButtonRow[] padRows;
    public long lastTempoUpdate;
    public RowBinding[] padBindings;
    public ButtonRow[] markerRows;
    public boolean markersEnabled;
    public RowBinding[] markerBindings;
    public ButtonGroup2 topButtonGroup;
    /**
     * padRowReleaseAction reads this row when it runs.
     */
    public int pendingPadRow;
    public ButtonGroup2 primaryPattern;
    public boolean captureEnabled;
    public MeterView[] auxMeters;
    public PanelState panelState;
    /**
     * Used as the first index into the voice matrices, and passed to the selection bars and to
     * recordChange.
     */
    public int activeBank;
    public ButtonGroup2 bottomHolder;
    public int visibleRows = 3;
    public int visibleColumns = 4;
    public int stepColumns = 4;
    public boolean showLabels = true;
    public boolean compactLabels = false;
    public boolean labelsLocked = false;
    public int selectedLabel = -1;
    public int scrollOffset = 0;
    /**
     * When true, a pad release also clears the voice's pressed and latched flags, and a row
     * release clears and redraws that pad.
     */
    public boolean autoRelease = true;
    public boolean holdMode = false;
    public int rowOffset = 0;
    public int columnOffset = 0;
    public int pageOffset = 0;
    public boolean pageLocked = false;
    public int bankOffset = 0;
    public boolean bankLocked = false;
    public boolean bankVisible = false;
    public int bankColumns = 4;
    public int noteRailMode = 0;
    public boolean railsLocked = false;
    public boolean followPlayhead = false;
    public int playheadOffset = 0;
    public boolean autoScroll = false;
    public boolean snapToGrid = false;
    public int gridOffset = 0;
    public int padSpacing;
    public int rowSpacing;
    public int columnSpacing;
    public int labelSpacing;
    public int markerSpacing;
    public boolean wrapRows;
    public int rowsPerPage;
    /**
     * Passed to recordChange as the lane of each captured change.
     */
    public int activeLane;
    public boolean lanesLinked;
    public boolean lanesLocked;
    public boolean lanesVisible;
    public boolean lanesExpanded;
    public int laneCount;
    public TimerCallback meterProgressCallback;
    public TimerCallback progressResetCallback;
    public PendingTimer meterTimer;
    public boolean meterPending;
    public boolean refreshPending;
    public boolean overlayPending;
    public TimerCallback refreshCallback;
    public PendingTimer refreshTimer;
    public boolean realistic4Button;
    public TimerCallback realistic4ButtonCallback;
    /**
     * Set to null here; realistic4ButtonCallback calls saveAndNotify.
     */
    public PendingTimer saveTimer;
    public int pressedPad;
    public int pressCount;
    public boolean[] rowHeld;
    public boolean[] rowLatched;
    public boolean[] markerPressed;
    public boolean[] markerSelected;
    public Runnable pendingAction;
    public int tapCount;
    public int tapWindow;
    public int dragColumn;
    public int dragRow;
    public boolean dragging;
    public int dragTarget;
    /**
     * Pad release bookkeeping: -1 in an index or note field means nothing is pending, and
     * padReleaseCallback resets all four fields to -1 once the pad view is no longer pressed.
     */
    public ChannelBank padReleaseTimer;
    public int releasedPadIndex;
    public byte releasedPadNote;
    public int pressedPadIndex;
    public byte pressedPadNote;
    public View padReleaseView;
    public TimerCallback padReleaseCallback;
    public Runnable padRowReleaseAction;
    public Runnable heldNotesReleaseAction;
    /**
     * The key-release fields follow the same -1 convention as the pad fields and are reset by
     * keyReleaseCallback.
     */
    public ChannelBank keyReleaseTimer;
    public int releasedKeyIndex;
    public byte releasedKey;
    public int pressedKeyIndex;
    public byte pressedKey;
    public View releasedKeyView;
    public TimerCallback keyReleaseCallback;
    public Runnable keyRowReleaseAction;
    public Runnable pendingKeyReleaseAction;
    public int keyboardOctave;
    public ButtonRow[][] keyRows;
    public KeyBlock[] keyBlocks;
    public boolean[][][] keyPressed;
    public boolean[][][] keyLatched;
    public OverlayCell[][] overlayCells;
    public OverlayColumn[] overlayColumns;
    public TrackLane[] trackLanes;
    public ChannelBank pendingRedrawTimer;
    public TimerCallback pendingRedrawCallback;
    public ChannelBank stepRefreshTimer;
    /**
     * Step indices waiting for stepRefreshCallback, which redraws each one and then clears the
     * list.
     */
    public IntList dirtySteps;
    public TimerCallback stepRefreshCallback;
    public ChannelBank deferredTimer;
    public TimerCallback deferredCallback;
    /**
     * Runs only flushPendingRedraw. Unlike pendingRedrawCallback, it does not refresh labels and
     * does not touch pendingRedrawTimer.
     */
    public final Runnable redrawAction;
    public ChannelBank primaryFlashTimer;
    public TimerCallback primaryFlashCallback;
    public ChannelBank secondaryFlashTimer;
    public TimerCallback secondaryFlashCallback;
    public Handler tempoHandler;
    public Handler clockHandler;
    /**
     * -1 until a source is set; the tempo fields start at 120.0 and clockResolution at 24.
     */
    public int tempoSource;
    public boolean tapTempoActive;
    public double tempo;
    public TimerCallback tempoCallback;
    public int clockResolution;
    public int clockTick;
    public double displayedTempo;
    public long blinkStartTime;
    public boolean blinking;
    public ChannelBank blinkTimer;
    public TimerCallback blinkCallback;

    public ChannelMatrixPanel() {
        // A compact layout gives pads, rows and columns a spacing of 2, otherwise 0; label and
        // marker spacing are 2 either way.
        boolean compact = SequencerEngine.compactLayout;
        padSpacing = compact ? 2 : 0;
        rowSpacing = compact ? 2 : 0;
        columnSpacing = compact ? 2 : 0;
        labelSpacing = 2;
        markerSpacing = 2;
        wrapRows = false;
        rowsPerPage = 4;
        activeLane = 0;
        lanesLinked = false;
        lanesLocked = false;
        lanesVisible = false;
        lanesExpanded = false;
        laneCount = 4;
        // Each callback captures this panel and only forwards to one method, so the timers that
        // fire them need no other state.
        meterProgressCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                ChannelMatrixPanel.this.updateMeterProgress();
            }
        };
        progressResetCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                ChannelMatrixPanel.this.resetProgressBars();
            }
        };
        meterTimer = null;
        meterPending = false;
        refreshPending = false;
        overlayPending = false;
        refreshCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                ChannelMatrixPanel.this.refreshAll2(false);
            }
        };
        refreshTimer = null;
        realistic4Button = false;
        realistic4ButtonCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                ChannelMatrixPanel.this.saveAndNotify();
            }
        };
        saveTimer = null;
        pressedPad = -1;
        pressCount = 0;
        rowHeld = new boolean[3];
        rowLatched = new boolean[3];
        markerPressed = new boolean[2];
        markerSelected = new boolean[2];
        pendingAction = null;
        tapCount = 0;
        tapWindow = 3;
        dragColumn = 0;
        dragRow = 0;
        dragging = false;
        dragTarget = -1;
        padReleaseTimer = null;
        releasedPadIndex = -1;
        releasedPadNote = -1;
        pressedPadIndex = -1;
        pressedPadNote = -1;
        padReleaseView = null;
        // Fired by padReleaseTimer. It releases the pad voice only if the pad view has been let go
        // and the recorded release matches the last pressed pad and note.
        padReleaseCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                View padView = ChannelMatrixPanel.this.padReleaseView;
                // Returns before anything is touched, including padReleaseTimer.
                if (padView == null) {
                    return;
                }
                // While the view is still pressed, the voice and the pending fields are left alone
                // and only the timer field is cleared below.
                if (!padView.isPressed()) {
                    ChannelMatrixPanel panel = ChannelMatrixPanel.this;
                    int padIndex = panel.releasedPadIndex;
                    byte note = panel.releasedPadNote;
                    // Goes ahead if either the index or the note is set.
                    if (padIndex != -1 || note != -1) {
                        VoiceMatrix matrix = panel.padMatrix();
                        PadVoice[][] voices = matrix.voices;
                        ChannelMatrixPanel owner = ChannelMatrixPanel.this;
                        // The voice is chosen by the active bank and the released pad index.
                        PadVoice voice = voices[owner.activeBank][padIndex];
                        byte pressedNote = owner.pressedPadNote;
                        int index = 0;
                        // Only the pad that was pressed last is released
                        if (note == pressedNote && padIndex == owner.pressedPadIndex) {
                            // Slot 14 of the voice parameters is overwritten on every matching
                            // release. The pressed and latched flags are cleared and applied only
                            // when autoRelease is on.
                            voice.params[14] = -128;
                            if (owner.autoRelease) {
                                voice.pressed = false;
                                voice.latched = false;
                                voice.apply();
                            }
                            // With linking on, the release is also sent through the track set with
                            // the bank, the current part, the pad and the link channel.
                            if (Limits.linkEnabled) {
                                TrackSet tracks = ChannelMatrixPanel.trackSetOf(ChannelMatrixPanel.this);
                                ChannelMatrixPanel self = ChannelMatrixPanel.this;
                                tracks.sendPadRelease(self.activeBank, ChannelMatrixPanel.currentPartOf(self), padIndex, Limits.linkChannel);
                            }
                            ChannelMatrixPanel.this.onPadReleased(padIndex, padView);
                        }
                        // This runs whether or not the release matched. Every visible voice in the
                        // active bank that is held or sounding is refreshed, so the other pads
                        // redraw after one is let go.
                        int count = ChannelMatrixPanel.this.visibleVoiceCount();
                        PadVoice[] row = matrix.voices[ChannelMatrixPanel.this.activeBank];
                        for (; index < count; index++) {
                            PadVoice other = row[index];
                            if (other.held || other.sounding) {
                                other.refresh();
                            }
                        }
                    }
                    // Clearing both the released and the pressed pairs means a later firing finds
                    // nothing to release.
                    ChannelMatrixPanel owner = ChannelMatrixPanel.this;
                    owner.releasedPadNote = -1;
                    owner.releasedPadIndex = -1;
                    owner.pressedPadNote = -1;
                    owner.pressedPadIndex = -1;
                }
                ChannelMatrixPanel.this.padReleaseTimer = null;
            }
        };
        // releaseNoteAt always runs. With autoRelease on, the pad is also cleared, the pad and
        // grid are redrawn, and the current part and page are shown again so the views match the
        // cleared state.
        padRowReleaseAction = new Runnable() {
            @Override
            public void run() {
                ChannelMatrixPanel panel = ChannelMatrixPanel.this;
                int row = panel.pendingPadRow;
                panel.releaseNoteAt(row);
                ChannelMatrixPanel owner = ChannelMatrixPanel.this;
                if (owner.autoRelease) {
                    owner.clearPadAt(row);
                    ChannelMatrixPanel.this.refreshPadAt(row);
                    ChannelMatrixPanel.this.refreshPadGrid();
                    ChannelMatrixPanel self = ChannelMatrixPanel.this;
                    self.showPart(ChannelMatrixPanel.currentPartFor(self));
                    ChannelMatrixPanel other = ChannelMatrixPanel.this;
                    other.showPage(ChannelMatrixPanel.currentPageOf(other));
                }
            }
        };
        heldNotesReleaseAction = new Runnable() {
            @Override
            public void run() {
                ChannelMatrixPanel.this.releaseHeldNotes();
            }
        };
        keyReleaseTimer = null;
        releasedKeyIndex = -1;
        releasedKey = -1;
        pressedKeyIndex = -1;
        pressedKey = -1;
        releasedKeyView = null;
        // Follows the pad release path, with these differences. It uses keyMatrix and
        // voice.releaseKey. It reports the current track instead of the part to sendKeyRelease. It
        // refreshes voices for which isActive is true.
        keyReleaseCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                View keyView = ChannelMatrixPanel.this.releasedKeyView;
                if (keyView == null) {
                    return;
                }
                if (!keyView.isPressed()) {
                    ChannelMatrixPanel panel = ChannelMatrixPanel.this;
                    int keyIndex = panel.releasedKeyIndex;
                    byte key = panel.releasedKey;
                    if (keyIndex != -1 || key != -1) {
                        VoiceMatrix matrix = panel.keyMatrix();
                        PadVoice[][] voices = matrix.voices;
                        ChannelMatrixPanel owner = ChannelMatrixPanel.this;
                        PadVoice voice = voices[owner.activeBank][keyIndex];
                        if (key == owner.pressedKey && keyIndex == owner.pressedKeyIndex) {
                            voice.releaseKey(key);
                            if (Limits.linkEnabled) {
                                TrackSet tracks = ChannelMatrixPanel.trackSetFor(ChannelMatrixPanel.this);
                                ChannelMatrixPanel self = ChannelMatrixPanel.this;
                                tracks.sendKeyRelease(self.activeBank, ChannelMatrixPanel.currentTrackOf(self), keyIndex, Limits.linkChannel);
                            }
                            ChannelMatrixPanel.this.onKeyReleased(key, keyView);
                        }
                        // Unlike the pad path, the key is cleared from the voice even when it does
                        // not match the last pressed key.
                        voice.clearKey(key);
                        int count = ChannelMatrixPanel.this.visibleVoiceCount();
                        PadVoice[] row = matrix.voices[ChannelMatrixPanel.this.activeBank];
                        for (int index = 0; index < count; index++) {
                            PadVoice other = row[index];
                            if (other.isActive()) {
                                other.refresh();
                            }
                        }
                    }
                    ChannelMatrixPanel owner = ChannelMatrixPanel.this;
                    owner.releasedKey = -1;
                    owner.releasedKeyIndex = -1;
                    owner.pressedKey = -1;
                    owner.pressedKeyIndex = -1;
                }
                ChannelMatrixPanel.this.keyReleaseTimer = null;
            }
        };
        keyRowReleaseAction = new Runnable() {
            @Override
            public void run() {
                ChannelMatrixPanel.this.releaseKeyRow();
            }
        };
        // Releases whatever pendingReleaseKey holds at run time.
        pendingKeyReleaseAction = new Runnable() {
            @Override
            public void run() {
                ChannelMatrixPanel panel = ChannelMatrixPanel.this;
                panel.releaseKey(panel.pendingReleaseKey);
            }
        };
        keyboardOctave = 0;
        // The key arrays have two entries and the overlay and lane arrays three; keyPressed and
        // keyLatched stay null here.
        keyRows = new ButtonRow[2][];
        keyBlocks = new KeyBlock[2];
        keyPressed = null;
        keyLatched = null;
        overlayCells = new OverlayCell[3][];
        overlayColumns = new OverlayColumn[3];
        trackLanes = new TrackLane[3];
        pendingRedrawTimer = null;
        pendingRedrawCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                ChannelMatrixPanel.this.flushPendingRedraw();
                ChannelMatrixPanel.this.refreshPendingLabels();
                ChannelMatrixPanel.this.pendingRedrawTimer = null;
            }
        };
        stepRefreshTimer = null;
        dirtySteps = new IntList(16);
        // Only the first size entries of values are used, since the backing array can be longer
        // than the list. A step listed twice is redrawn twice, and the list is emptied only after
        // every redraw.
        stepRefreshCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                IntList steps = ChannelMatrixPanel.this.dirtySteps;
                int size = steps.size;
                int[] values = steps.values;
                int index = 0;
                ChannelMatrixPanel panel;
                while (true) {
                    panel = ChannelMatrixPanel.this;
                    if (index >= size) {
                        break;
                    }
                    panel.refreshStep(values[index], true);
                    index++;
                }
                panel.dirtySteps.clear();
                ChannelMatrixPanel.this.stepRefreshTimer = null;
            }
        };
        deferredTimer = null;
        deferredCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                ChannelMatrixPanel.this.applyDeferredChanges();
                ChannelMatrixPanel.this.deferredTimer = null;
            }
        };
        redrawAction = new Runnable() {
            @Override
            public void run() {
                ChannelMatrixPanel.this.flushPendingRedraw();
            }
        };
        primaryFlashTimer = null;
        primaryFlashCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                ChannelMatrixPanel.this.showPrimaryFlash(false);
                ChannelMatrixPanel.this.primaryFlashTimer = null;
            }
        };
        secondaryFlashTimer = null;
        secondaryFlashCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                ChannelMatrixPanel.this.showSecondaryFlash(false);
                ChannelMatrixPanel.this.secondaryFlashTimer = null;
            }
        };
        tempoHandler = null;
        clockHandler = null;
        tempoSource = -1;
        tapTempoActive = false;
        tempo = 120.0;
        // The tempo timer is cleared before refreshTempoLabel runs, so the label refresh sees no
        // pending commit.
        tempoCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                ChannelMatrixPanel.this.commitTapTempo();
                ChannelMatrixPanel panel = ChannelMatrixPanel.this;
                panel.tempoTimer = null;
                panel.refreshTempoLabel();
            }
        };
        clockResolution = 24;
        clockTick = -1;
        displayedTempo = 120.0;
        blinkStartTime = 0L;
        blinking = false;
        blinkTimer = null;
        // Ends the mute that startBlinkTimer began and frees the timer field so that the next
        // start creates a new timer.
        blinkCallback = new TimerCallback() {
            @Override
            public void onTimer() {
                ChannelMatrixPanel.this.setMuted2(false);
                ChannelMatrixPanel.this.blinkTimer = null;
            }
        };
        // Passes 6 as the thread priority; see startNoteOffThread.
        startNoteOffThread(6);
    }

    // Deactivates the labels above the new index, or activates those up to it
    public static void dispatchRange(LabelView[] labels, int from, int to) {
        try {
            int length = labels.length;
            // Moving down, labels above the new index up to the old one are deactivated. For
            // example, from = 4, to = 1 and length 6 deactivates labels 2, 3 and 4.
            if (from > to) {
                while (from > to) {
                    ++to;
                    // Stops at the end of the array. For example, from = 9, to = 4 and length 6
                    // deactivates only label 5.
                    if (to > from || to >= length) {
                        break;
                    }

                    labels[to].deactivate();
                }
            } else if (from < to) {
                // Moving up, labels after the old index up to the new one are activated. For
                // example, from = 1, to = 3 activates labels 2 and 3, and equal indices do
                // nothing.
                while (from < to) {
                    ++from;
                    if (from > to || from >= length) {
                        break;
                    }

                    labels[from].activate();
                }
            }
        } catch (RuntimeException ignored) {
        }

    }

    private void resetPlayback() {
        // The drag state and mute are reset first, and tickTimers runs while the track set is
        // suspended; it is resumed before onIdle2.
        this.resetDragState();
        this.setMuted2(false);
        this.trackSet.suspend();
        this.tickTimers();
        this.trackSet.resume();
        this.onIdle2();
    }

    public static void applyMeterValue(byte value, int mode, ButtonGroup2 group, DrumKitInstrument instrument) {
        // Modes 0 and 1 check their button only when the value is exactly 100, so 99 unchecks it.
        // Mode 2 sends the raw value to the slider, and any other mode does nothing.
        switch (mode) {
            case 0:
                group.setPrimaryChecked(value == 100);
                break;
            case 1:
                group.setSecondaryChecked(value == 100);
                break;
            case 2:
                group.slider.setProgress(value);
        }

    }

    // Note-offs from user input are handled on their own thread
    private void startNoteOffThread(int priority) {
        // The priority argument becomes the thread priority. The thread is started before its
        // looper is read, because getLooper needs a running thread.
        HandlerThread thread = new HandlerThread("autoTrgNoteOffHandlerThreadUserInput", priority);
        thread.start();
        this.noteOffThread = thread;
        // The handler runs on the new thread's looper. Each message's what code goes to
        // dispatchAction with false, and returning true marks the message as handled.
        this.noteOffHandler = HandlerFactory.create(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                ChannelMatrixPanel.this.dispatchAction(message.what, false);
                return true;
            }
        });
    }

    // Static accessors used by the callbacks above
    public static int currentPartOf(ChannelMatrixPanel panel) {
        return panel.currentPart;
    }

    public static TrackSet trackSetOf(ChannelMatrixPanel panel) {
        return panel.trackSet;
    }

    public static int currentPartFor(ChannelMatrixPanel panel) {
        return panel.currentPart;
    }

    public static int currentPageOf(ChannelMatrixPanel panel) {
        return panel.currentPage;
    }

    // Applies the global velocity offset and clamps to the MIDI range
    public static int clampVelocity(int velocity) {
        velocity += Limits.velocityOffset;
        // The offset is added before clamping. For example, 120 + 20 = 140 gives 127, and 5 +
        // (-10) = -5 gives 0.
        if (velocity > 127) {
            velocity = 127;
        } else if (velocity < 0) {
            velocity = 0;
        }

        return velocity;
    }

    public static int currentTrackOf(ChannelMatrixPanel panel) {
        return panel.currentTrack;
    }

    public static TrackSet trackSetFor(ChannelMatrixPanel panel) {
        return panel.trackSet;
    }

    public static void setSmoothScroll(boolean enabled) {
        // Writes the argument into debugEnabled; the comparison only skips a write when the value
        // is already equal.
        if (enabled != debugEnabled) {
            debugEnabled = enabled;
        }

    }

    @Override
    public void onTempoChanged(double first, double second) {
        this.tempoClock.setTempo(first, second);
    }

    public void applyNoteAt(int part, int slot, int control, byte value) {
        // Passing live false and target -1 applies the value without sending any main control out;
        // only mirror row 0 is redrawn.
        this.applyNoteChange(part, this.trackSet.mainPatches[part].slots[slot], control, value, false, -1);
        this.refreshMirrorRow(0);
    }

    public void handleTrackEvent(int track, int control, byte value) {
        // Tracks at or beyond Limits.trackCount are ignored before trackPatches is indexed.
        if (Limits.trackCount <= track) {
            return;
        }

        // target -1 means applyTrackValue sends nothing out, so this path only updates and redraws
        // local state.
        this.applyTrackValue(track, control, value, false, -1);
        switch (control) {
            case 1:
            case 2:
                this.refreshKeyStateAlt(track);
                return;
            case 3:
                // Control 3 redraws the panel only for the current track, but the track state is
                // reset for any track.
                if (track == this.currentTrack) {
                    this.refreshPanelRefresh();
                    this.onHide2();
                    this.onTick();
                }

                this.resetTrackState(track);
                return;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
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
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            // Controls 8 to 41, and every code not listed (such as 0, 4 to 7 or 52 to 59), resync
            // bindings only for the current track.
            default:
                if (track == this.currentTrack) {
                    this.syncBindings(false);
                }
                break;
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                // Controls 42 to 51 redraw the channel row for any track. For example, control 45
                // on a track that is not current still refreshes it.
                this.refreshChannelRow(false, 1);
                return;
            // Controls 60 and 61 act only on the current track; for any other track both do
            // nothing.
            case 60:
                if (track == this.currentTrack) {
                    this.clearHolders();
                    this.syncBindings(false);
                    return;
                }

                return;
            case 61:
                if (track == this.currentTrack) {
                    this.resendLinkedState();
                    this.syncBindings(false);
                    return;
                }
        }

    }

    public void refreshHolders() {
        this.refreshHolder(this.bottomHolder);
        this.refreshHolder(this.primaryPattern);
    }

    public void refreshMarkers() {
        if (this.markerRows != null) {
            TrackSet tracks = this.activeTrackSet();
            // Does nothing until markerRows has been set.
            this.updatePadViews(this.markerRows, tracks.patterns, markerSelected, markerPressed);
        }

    }

    public void updateMeters() {
        if (this.trackMeters != null) {
            try {
                int count = Limits.trackCount;

                // Updates at most 12 meters and stops at the track count. For example, with 8
                // tracks, meters 0 to 7 take the level of their track patch.
                for (int index = 0; index < 12; ++index) {
                    if (index >= count) {
                        return;
                    }

                    PatchState patch = this.trackSet.trackPatches[index];
                    this.trackMeters[index].setLevel(patch.getLevel());
                }
            } catch (RuntimeException ignored) {
            }
        }

    }

    public void updatePianoKeys() {
        CcRow[] rows = this.ccRows;
        if (rows != null) {
            try {
                TrackSet tracks = this.trackSet;
                if (Limits.mainCount > 0) {
                    CcRow row = rows[0];
                    boolean enabled = tracks.mainPatches[0].enabled;
                    if (noteRailMode != 4) {
                    }
                    throw null;
                }
            } catch (RuntimeException ignored) {
            }
        }

    }

    public void onPatternsChanged() {
    }

    @Override
    public void setZoom(float zoom, boolean animate, boolean save) {
        // The zoom before super.setZoom is kept so that the later steps run only when the zoom
        // really changed.
        float oldZoom = this.getZoom();
        super.setZoom(zoom, animate, save);
        if (oldZoom != this.getZoom()) {
            // saveZoom depends on the save flag, but applyZoom runs on every real change.
            if (save) {
                this.saveZoom();
            }
            this.applyZoom();
        }
    }

    public void applyNoteSilently(int part, int slot, int control, byte value) {
        // Uses storeValue instead of applyValue, records nothing and sends nothing out, then
        // redraws stored row 0.
        this.setNoteValue(part, this.trackSet.mainPatches[part].slots[slot], control, value, -1);
        this.refreshStoredRow(0);
    }

    public void setTrackMuted(int track, byte value) {
        // Only a byte of 1 counts as true; any other value is passed as false.
        this.setPartEnabled(track, value == 1, -1);
        this.refreshSecondRow(track);
    }

    public void clearHolders() {
        this.clearHolder(this.bottomHolder);
        this.clearHolder(this.primaryPattern);
    }

    public void refreshMarkerStates() {
        if (this.markerRows != null) {
            try {
                TrackSet tracks = this.activeTrackSet();
                int length = this.markerRows.length;

                for (int index = 0; index < length; ++index) {
                    // Each marker row is paired with the pattern and selection flag at the same
                    // index.
                    this.refreshPadView(this.markerRows[index], tracks.patterns[index].controls, markerSelected[index], false);
                }
            } catch (RuntimeException ignored) {
            }
        }

    }

    public void refreshMeters() {
        if (this.trackMeters != null) {
            try {
                TrackSet tracks = this.trackSet;
                int count = Limits.trackCount;

                // Same bounds as updateMeters: at most 12 meters and no more than the track count,
                // each set to the track set's peak for that patch.
                for (int index = 0; index < 12; ++index) {
                    if (index >= count) {
                        return;
                    }

                    PatchState patch = tracks.trackPatches[index];
                    this.trackMeters[index].setPeak(tracks.peakOf(patch));
                }
            } catch (RuntimeException ignored) {
            }
        }

    }

    public void refreshPianoRoll() {
        CcRow[] rows = this.ccRows;
        if (rows != null) {
            try {
                if (Limits.mainCount <= 0) {
                    return;
                }

                PatchState patch = this.trackSet.mainPatches[0];
                CcRow row = rows[0];
                patch.getLevel();
                throw null;
            } catch (RuntimeException ignored) {
            }
        }

    }

    public void applyNoteChange(int part, EfxSlot slot, int control, byte value, boolean live, int target) {
        // With capture on, the change is always recorded with the active bank, lane and default
        // source. It is written to the slot and sent only when not recording. For example, capture
        // plus recording stores the event but leaves the slot unchanged.
        if (this.captureEnabled) {
            this.recordChange(slot, control, value, this.activeBank, this.activeLane, AppFlags2.defaultSource);
            if (!this.recording) {
                slot.controls.applyValue(control, value);
                if (target != -1) {
                    this.sendMainControl(part, target, value, -1, -1, false);
                }
            }
        } else {
            // Without capture, a live change is recorded only during overdub, and the value is
            // always written, then sent if a target is given.
            if (this.recording && this.overdub) {
                this.recordLiveChange(slot, control, value, live);
            }

            slot.controls.applyValue(control, value);
            if (target != -1) {
                this.sendMainControl(part, target, value, -1, -1, false);
            }
        }

        // markDirty runs on every path, including capture-only.
        this.markDirty();
    }

    public void handleTrackKey(int track, int control, byte value) {
        // Routes the value with target -1, then redraws according to the control code.
        this.setPortRoute(track, control, value, -1);
        switch (control) {
            // Control 0 is handled the same way as control 3 in handleTrackEvent.
            case 0:
                if (track == this.currentTrack) {
                    this.refreshPanelRefresh();
                    this.onHide2();
                    this.onTick();
                }

                this.resetTrackState(track);
                return;
            case 51:
            case 52:
            case 53:
            case 65:
                // Key state is applied before the channel row is redrawn, so the row shows the new
                // state.
                this.applyKeyState(track);
                this.refreshChannelRow(true, 1);
                return;
            case 54:
            case 55:
                this.refreshChannelRow(true, 1);
                return;
            default:
                if (track == this.currentTrack) {
                    this.syncBindings(true);
                }
        }
    }

    public void refreshAll(boolean animate) {
        // Layout and bindings come first, then each view group is redrawn; only layout, bindings,
        // level meters, charts and slots receive the animate flag. onAfterRefresh runs last.
        this.refreshLayout(animate);
        this.syncBindings(animate);
        this.refreshHolders();
        this.refreshStepCounts();
        this.refreshBanks();
        this.refreshSideRows();
        this.refreshChannelRows();
        this.refreshMarkersAll();
        this.refreshPads();
        this.refreshLevelMeters(animate);
        this.setAllCharts(animate);
        this.resetSlots(animate);
        this.refreshPads2();
        this.refreshChannelRows2();
        this.refreshMarkers();
        this.refreshExtraViews();
        this.onAfterRefresh();
    }

    public void refreshExtraViews() {
    }

    /**
     * Has no body in this class; deferredCallback calls it before clearing deferredTimer.
     */
    public void applyDeferredChanges() {
    }

    public void refreshNoteRails() {
        CcRow[] rows = this.ccRows;
        if (rows != null) {
            try {
                TrackSet tracks = this.trackSet;
                if (Limits.mainCount <= 0) {
                    return;
                }

                OscState state = tracks.mainPatches[0];
                CcRow row = rows[0];
                tracks.peakOf(state);
                throw null;
            } catch (RuntimeException ignored) {
            }
        }

    }

    @Override
    public void onActivated() {
        // The superclass activation runs before onAfterActivated.
        super.onActivated();
        this.onAfterActivated();
    }

    public void setNoteValue(int part, EfxSlot slot, int control, byte value, int target) {
        // Writes the value with storeValue and records nothing; it is sent out only when a target
        // is given.
        slot.controls.storeValue(control, value);
        if (target != -1) {
            this.sendMainControl(part, target, value, -1, -1, false);
        }

        this.markDirty();
    }

    public void setTrackActive(int track, byte value) {
        // Passes true to setPartMuted only when the byte is 1.
        this.setPartMuted(track, value == 1, -1);
    }

    public void onHide() {
        // The selection is refreshed first. Each selection bar that exists is then redrawn for the
        // active bank with the link channel.
        this.refreshSelection();
        SelectionBar primary = this.primarySelectionBar;
        if (primary != null) {
            primary.refresh(this.activeBank, false, Limits.linkChannel);
        }

        SelectionBar secondary = this.secondarySelectionBar;
        if (secondary != null) {
            secondary.refresh(this.activeBank, false, Limits.linkChannel);
        }

        SelectionBar tertiary = this.tertiarySelectionBar;
        if (tertiary != null) {
            tertiary.refresh(this.activeBank, false, Limits.linkChannel);
        }

    }

    public void startBlinkTimer(long startTime) {
        // The start time is stored on every call, even when the timer is only restarted.
        this.blinkStartTime = startTime;
        ChannelBank timer = this.blinkTimer;
        // Restarting an existing timer skips the setMuted2 call, so the mute set by the first
        // start stays on until blinkCallback ends it.
        if (timer != null) {
            timer.restart();
            return;
        }

        this.setMuted2(true);
        this.blinkTimer = new ChannelBank(630, 1, blinkCallback);
    }

    public void refreshTransport() {
    }

    /**
     * Has no body in this class; onActivated calls it after the superclass.
     */
    public void onAfterActivated() {
    }

    @Override
    public void onLayoutReady() {
        super.onLayoutReady();
        // The superclass finishes its layout work before applyLayout runs.
        this.applyLayout();
    }

    public void setTrackRecording(int track, byte value) {
        this.setPartRecording(track, value == 1, -1);
        // Step rows are redrawn only when the track is the current part.
        if (track == this.currentPart) {
            this.refreshStepRows();
        }

    }

    public void setTrackSolo(int track, byte value) {
        this.setPartSolo(track, value == 1, -1);
        this.refreshSecondRow(track);
    }

    public void clearChannels() {
        StepControl[] controls = this.stepControls;
        if (controls != null) {
            try {
                int position = this.stepCursor.position;
                int count = Limits.stepCount;

                for (int index = 0; index < 16; ++index) {
                    StepControl control = controls[index];
                    // Step index = page * 16 + slot. For example, stepPage 2 and slot 3 give step
                    // 35.
                    int step = this.stepPage * 16 + index;
                    if (step >= count) {
                        throw null;
                    }

                    this.updateTrackSelection(null, step);
                }
            } catch (RuntimeException ignored) {
            }
        }

    }

    public void startSecondaryFlash() {
        ChannelBank timer = this.secondaryFlashTimer;
        // A running flash is extended by a restart instead of being shown again;
        // secondaryFlashCallback turns it off and frees the field.
        if (timer != null) {
            timer.restart();
            return;
        }

        this.showSecondaryFlash(true);
        this.secondaryFlashTimer = new ChannelBank(120, 1, secondaryFlashCallback);
    }

    public void refreshLoopMarkers() {
    }

    public void refreshGridLabels() {
    }

    @Override
    public void setRunning(boolean running, boolean notify) {
        // The old running state is kept to detect a real transition made by super.setRunning.
        boolean wasRunning = this.running;
        super.setRunning(running, notify);
        // Only a change from running to stopped updates the transport views and clears channels;
        // starting, or stopping again, does nothing more.
        if (this.running != wasRunning && !running) {
            this.updateTransportViews();
            this.clearChannels();
        }
    }

    public void setTrackSelected(int track, byte value) {
        // Unlike the other byte setters, this passes the raw byte to setPartSolo2.
        this.setPartSolo2(track, value, -1);
        if (track == this.currentPart) {
            this.refreshStepRows();
        }

    }

    public void applyTrackValue(int track, int control, byte value, boolean live, int target) {
        // The track must index trackPatches; handleTrackEvent checks it against Limits.trackCount
        // first.
        PatchState patch = this.trackSet.trackPatches[track];
        if (this.captureEnabled) {
            this.recordChange(patch, control, value, this.activeBank, this.activeLane, AppFlags2.defaultSource);
            if (!this.recording) {
                patch.controls.applyValue(control, value);
                if (target != -1) {
                    this.sendTrackControl(track, target, value, -1, -1, false);
                    // When a target is given, controls 1 and 2 also send the controller that
                    // ArpMode.controllerFor maps from the control and track.
                    if (control == 1 || control == 2) {
                        this.sendController(ArpMode.controllerFor(control, track), value, -1, -1, false);
                    }
                }
            }
        } else {
            if (this.recording && this.overdub) {
                this.recordLiveChange(patch, control, value, live);
            }

            patch.controls.applyValue(control, value);
            if (target != -1) {
                this.sendTrackControl(track, target, value, -1, -1, false);
                if (control == 1 || control == 2) {
                    this.sendController(ArpMode.controllerFor(control, track), value, -1, -1, false);
                }
            }
        }

        this.markDirty();
    }

    public void refreshSideHolders() {
        this.refreshSideHolder(this.bottomHolder);
        this.refreshSideHolder(this.primaryPattern);
    }

    public void startPrimaryFlash() {
        // Same restart-or-create pattern as startSecondaryFlash, with primaryFlashCallback turning
        // the flash off.
        ChannelBank timer = this.primaryFlashTimer;
        if (timer != null) {
            timer.restart();
            return;
        }

        this.showPrimaryFlash(true);
        this.primaryFlashTimer = new ChannelBank(120, 1, primaryFlashCallback);
    }

    public void updateRenderer() {
        ZoomView zoomView = this.zoomView;
        if (zoomView != null) {
            try {
                // Copies the panel's current zoom into the zoom view when one exists; a
                // RuntimeException from the view is swallowed.
                zoomView.setZoom(this.getZoom());
            } catch (RuntimeException ignored) {
            }
        }

    }
}
