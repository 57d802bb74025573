/*
 * Drives a pattern sequencer with a nanosecond playhead that moves through bars of swung
 * sub-steps. It renders the current pattern at step boundaries and queues MIDI and immediate
 * playback events. nextBuffer is the per-buffer entry point: it applies pending seeks, asks
 * advanceClock and advanceTime how long until the next note-grid or timing-grid boundary, renders
 * the pattern when a boundary is reached, and returns the frame count, duration and queued events
 * in one shared static ParamSet. Pattern switches are requested through noteOnInternal as SongStep
 * entries (pendingPattern, pendingSteps) and take effect at bar or pattern ends inside
 * advanceTime, or at once while stopped. Live recording writes values into the step grid at the
 * latency-delayed position that advancePlayhead derives. Subclasses supply raw MIDI output,
 * parameter setting and the tempo-change and song-wrap callbacks.
 */
package unnamed;

import com.jalvilix.audio.composer.MidiEvent;
import com.jalvilix.audio.composer.SequencerEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;

public abstract class SequencerEngine
    extends ParameterHolder
    implements HiresParameterHolder, ByteParameterHolder, EventSource {

  public static final Random random = new Random();
  /**
   * Window in nanoseconds within which an upcoming bar or sub-step boundary counts as already
   * reached in advanceTime. initialize replaces it with a value derived from the sample rate.
   */
  public static int latencyLimit = 50000;
  /**
   * One static buffer is returned by every nextBuffer call, so its frames, duration and events are
   * overwritten on each call. initialize sizes its event array.
   */
  public static final ParamSet outputBuffer = new ParamSet(new EventArray(SequencerEvent.class, 0));
  /**
   * Immediate playback events from live drum and synth input wait here until nextBuffer moves them
   * into the output buffer and nulls their slots.
   */
  public static final EventArray eventQueue = new EventArray(SequencerEvent.class, 1700);
  public static boolean useChorusPreset = false;
  public static boolean deviceFlag = false;
  public static boolean demoFlag = false;
  public static boolean loadStartupPattern = true;
  /**
   * Set once by loadStartupFile. When it is non-null, newPattern returns copies of it instead of
   * building the default pattern.
   */
  public static TrackSet startupPattern = null;
  /**
   * Stays true until the first load attempt, whatever its outcome, so the startup file is read at
   * most once.
   */
  public static boolean defaultPresetPending = true;
  /**
   * Reused result holder for both advanceClock calls made by nextBuffer. It is a static shared by
   * all instances.
   */
  public static final ClockResult tempoSource = new ClockResult();
  public static final MidiPort defaultPart = MidiPort.NONE;

  /**
   * Set by startPlayback. While it is true, setBeatIndex, setSwingValue and setSelectedSongPart
   * keep their stored value and only clear the flag once an incoming value equals the stored one,
   * so the indices hold still until the delayed playhead catches up with them.
   */
  public boolean syncPending;
  /**
   * Tempo captured when tempoFrozen is turned on. getTempo returns it while frozen, and setTempo
   * writes here instead of to the pattern.
   */
  public float tempoBeforeLock;
  /**
   * Note-grid and timing-grid sub-step indices last derived by advancePlayhead from the
   * latency-delayed position. A change in them is what drains the MIDI queues.
   */
  public int currentNoteStep;
  public int currentTimingStep;
  public boolean restartFlag;
  public MixerUnit mixer;
  /**
   * The pattern that actually plays. It is usually patterns[activePattern], but isPartActive and
   * releaseSelected allow for it being a different object, and stopCallback copies it back into
   * the slot.
   */
  public TrackSet currentPattern;
  public TrackSet[] patterns;
  public boolean markerPending;
  /**
   * A value of -1 means no slot is active; stopCallback, isPartActive and releaseSelected all
   * check for it.
   */
  public int activePattern;
  public boolean markerFlag;
  /**
   * While frozenPosition is set, savedPosition moves forward with playback and stands in for
   * playbackPosition in getPlayheadSeconds and computeDrift. Bar ends then repeat the current bar.
   * clearStopMarkers resets the flag.
   */
  public boolean frozenPosition;
  public long savedPosition;
  public boolean holdActive;
  public int selectedPart;
  public Limits.ClockThread playbackThread = null;
  public ObjectPool midiSequence;
  public int selectedDrumPart;
  public boolean[] partDirty;
  public Song song;
  public int sequenceIndex;
  public int shownSequenceIndex;
  public boolean rebuildPending;
  public float tempoFraction;
  /**
   * Nanoseconds from the pattern start; bar n begins at n * stepLengthNs. A tempo change rescales
   * this value so the playhead keeps its musical place.
   */
  public long playbackPosition;
  public int humanizeAmount;
  public float stepRatio;
  public int quantizeValue;
  public float swingFraction;
  public int swingPercent;
  public SourceHost songSource;
  public int sampleRate;
  public int bufferFrames;
  public boolean firstLoopPending;
  /**
   * Duration of one audio buffer in nanoseconds, for example 256 frames at 48000 Hz gives
   * 5,333,333. advanceClock never advances further than this in one call.
   */
  public long stepLengthTicks;
  public int loopsRemaining;
  /**
   * Length of one bar in nanoseconds, set by recalcTiming. stepIndex counts these bars.
   */
  public long stepLengthNs;
  public boolean loopLimitActive;
  /**
   * Frames in one even sub-step, passed to render and to live synth events.
   */
  public int stepFrames;
  public boolean playing;
  public long tickRate;
  public boolean recordEnabled;
  public boolean paused;
  public boolean useTempoValue;
  public ValueBuffer[] partSources;
  public float tempoValue;
  public ValueBuffer[][] partPairs;
  public ValueBuffer[] voiceSources;
  public ValueBuffer[][] voicePairs;
  public ValueBuffer[] drumSources;
  public ValueBuffer[] lfoSources;
  public ValueBuffer recordingSource;
  public ValueBuffer monitorSource;
  /**
   * stepIndex is the bar being rendered; noteStep and timingStep are the sub-step indices on the
   * two grids, all written by advanceTime.
   */
  public int stepIndex;
  public int noteStep;
  public int timingStep;
  /**
   * Set by updateTiming to the number of sub-steps in the timing cycle divided by the pattern's
   * step value. For example, 2 bars of 16 sub-steps with step 4 gives 8.
   */
  public double bpmValue;
  /**
   * Records which grid boundary advanceTime reached: 0 for the note grid, 1 for the timing grid, 2
   * for both. nextBuffer chooses what to render from it.
   */
  public int timingMode;
  /**
   * Recording position: beatIndex is the bar, and swingValue is the fractional sub-step whose
   * integer part is kept in swingIndex.
   */
  public int beatIndex;
  public int swingIndex;
  public float swingValue;
  public boolean tempoFrozen;
  /**
   * A lockedTempo of zero or less means no tempo has been captured yet, and getTempo then falls
   * through to the other sources.
   */
  public boolean tempoLocked = false;
  public float lockedTempo = 0.0F;
  public boolean pitchBendOn = false;
  public boolean sustainOn = false;
  public boolean modWheelOn = false;
  public boolean recordMode = false;
  public boolean soloOn = false;
  public boolean holdFlag = false;
  public String label = "";
  public String pendingLabel = null;
  public String description = "";
  public boolean songMode = false;
  public boolean stopAtSongEnd = false;
  public boolean songRecord = false;
  public int sequenceMarker = 0;
  public boolean initialized = false;
  public int patternLoopCount = 0;
  public int queueLoopCount = 0;
  /**
   * setSongPosition sets this to 1 when a backward jump leaves the active pattern. A pattern
   * change, a stop or a song-mode change clears it.
   */
  public int returnPending = 0;
  /**
   * resetCounters sets this instead of clearing the loop counters while playing.
   * updateStepCounters honours it at the next pattern boundary.
   */
  public boolean countersResetPending = false;
  /**
   * Per-sub-step lengths in nanoseconds, filled by recalcTiming. noteTimings carries the swing
   * split and stepTimings the even grid. Indexes past the end wrap through getStepLength.
   */
  public long[] noteTimings = new long[12];
  public long[] stepTimings = new long[12];
  /**
   * Written by computeDrift and consumed once by advanceClock. driftTotal keeps accumulating until
   * its magnitude passes 10,000,000 ns, which forces a pattern reset.
   */
  public long driftTotal = 0L;
  public long driftPending = 0L;
  public long driftResidual = 0L;
  public int driftSteps = 0;
  /**
   * startPlayback sets this instead of starting when the tempo is frozen and no force is given.
   * canPlay refuses while it is set.
   */
  public boolean startDeferred = false;
  public boolean tempoDirty = false;
  public boolean lengthChanged = false;
  /**
   * Sub-step counts produced by findNearestStepDown from percentage amounts. stopQuantizeSteps is
   * the grid a quantized stop waits for; quantizeSteps is the modulus of the accent flag passed to
   * render.
   */
  public int stopQuantizeSteps = 1;
  public int stopQuantizeAmount = 50;
  public int quantizeSteps = 1;
  public int quantizeAmount = 50;
  public long extraTicks = 0L;
  public int holdCount = 0;
  /**
   * Held drum notes keyed by note byte. recordDrumNote adds them, agePendingNotes ages them each
   * step, and releaseDrumNote turns them into notes.
   */
  public ByteKeyMap pendingNotes = new ByteKeyMap(20);
  public long latencyOffset = 0L;
  public boolean pendingReset = false;
  public Recorder.Session recorderState = null;
  public int recorderIndex = 0;
  public int lastStepCount = 0;
  public float tempoOffset = 0.0F;
  public boolean beatFlag = false;
  /**
   * Pattern-switch requests queued while soloOn is set. switchPatternAt and startPlayback take
   * entries from the front.
   */
  public RingQueue pendingSteps = new RingQueue(32);
  public boolean sequenceStepBack = false;
  /**
   * The next pattern switch, honoured only while hasPendingNote is true. immediate makes it happen
   * at the next bar instead of the pattern end, and keepPosition makes playback continue at the
   * same bar index.
   */
  public SongStep pendingPattern = new SongStep();
  public boolean hasPendingNote = false;
  // Stores a copy of the edited pattern back into its slot
  public final Callback stopCallback = new Callback() {
    @Override
    public void execute() {
      try {
        SequencerEngine engine = SequencerEngine.this;
        int index = engine.activePattern;
        if (index != -1) {
          engine.patterns[index] = PatternCopier.copy(engine.currentPattern);
        }
      } catch (Exception ignored) {
      }
    }
  };
  public boolean copyPending = false;
  public int copySourceIndex = -1;
  public PatternClipboard copyBuffer = null;
  public int[] copySteps = null;
  public boolean patternCopyPending = false;
  public TrackSet copiedPattern = null;
  public int copiedPatternIndex = -1;
  public OscState copiedSynthTrack = null;
  public int copiedSynthIndex = -1;
  public boolean copyNotes = false;
  public boolean copyParameters = false;
  public boolean copyAutomation = false;
  public boolean copyEffects = false;
  public boolean copyMixer = false;
  public int[] copiedSynthSteps = null;
  public boolean drumCopyPending = false;
  public TrackSet copiedDrumPattern = null;
  public int copiedDrumPatternIndex = -1;
  public FilterState copiedDrumTrack = null;
  public int copiedDrumIndex = -1;
  public boolean drumCopyNotes = false;
  public boolean drumCopyParameters = false;
  public boolean drumCopyAutomation = false;
  public boolean drumCopyEffects = false;
  public int[] copiedDrumSteps = null;
  public int copyRangeStart = -1;
  public int copyRangeEnd = -1;
  public int copyRangeTrack = -1;
  public NoteClipboard copyNotesBuffer = null;
  /**
   * Delayed MIDI filled by queueMidi. noteOnQueue holds events queued with swung true and drains
   * on note-grid step changes; noteOffQueue holds the rest, including raw controls, and drains on
   * timing-grid step changes.
   */
  public RingQueue noteOnQueue = new RingQueue(512);
  public RingQueue noteOffQueue = new RingQueue(512);

  /**
   * Static accessors through which the delayed callback in stopAll reaches the queues and the
   * event pool.
   */
  public static RingQueue getNoteOnQueue(SequencerEngine engine) {
    return engine.noteOnQueue;
  }

  public static RingQueue getNoteOffQueue(SequencerEngine engine) {
    return engine.noteOffQueue;
  }

  public static ObjectPool getMidiSequence(SequencerEngine engine) {
    return engine.midiSequence;
  }

  /**
   * Pushes the new effective tempo into every track, effect host and send of the current pattern.
   * It then rescales playbackPosition from the old tempo to the new one, recomputes step timings,
   * publishes the tempo to Limits and requests a pattern reset for the next bar boundary. Callers
   * pass the new tempo first and the old one second.
   */
  private void applyTempoScale(float currentTempo, float previousTempo) {
    for (ParamValue track : currentPattern.midiTracks) {
      track.updateTempo(currentTempo);
    }
    for (ParamValue track : currentPattern.auxTracks) {
      track.updateTempo(currentTempo);
    }
    for (OscState track : currentPattern.tracks) {
      track.setTempo(currentTempo);
    }
    for (FilterState host : currentPattern.hosts) {
      host.setTempo(currentTempo);
    }
    scaleTempoPosition(previousTempo, currentTempo);
    recalcTiming();
    applyTempo();
    resetDriftState();
  }

  /**
   * Returns the smallest k from 1 to 3 for which k * stepCount * 4 / steps has a fractional part
   * below 0.001, or 0 if none does. With stepCount 4: steps 8 gives factor 2.0 and returns 1;
   * steps 3 gives 5.333, then 10.667, then 16.0 and returns 3; steps 5 gives 3.2, 6.4 and 9.6 and
   * returns 0.
   */
  public static int findSmallFactor(int steps, int stepCount) {
    float factor = stepCount * 4.0f / steps;
    for (int k = 1; k <= 3; k++) {
      float value = k * factor;
      if (value - (int) value < 0.001d) {
        return k;
      }
    }
    return 0;
  }

  public static void loadStartupFile() {
    TrackSet result;
    try {
      String fileName = getStartupFileName(false);
      File file = new File(fileName);
      if (file.exists()) {
        result = PresetStrings.loadPattern(fileName, null);
        result.label = null;
        result.title = null;
        result.path = null;
        result.category = null;
      } else {
        fileName = getStartupFileName(true);
        file = new File(fileName);
        if (file.exists()) {
          result = PresetStrings.loadPattern(fileName, null);
          result.label = null;
          result.title = null;
          result.path = null;
          result.category = null;
        } else {
          result = null;
        }
      }
    } catch (Exception ex) {
      result = null;
    }
    startupPattern = result;
    defaultPresetPending = false;
  }

  public static int getPartCount() {
    return Limits.patternCount + 1;
  }

  /**
   * Builds a fresh pattern with 16 sub-steps per bar and step value 4, so one bar lasts four times
   * 60/tempo seconds (2 s at 120). gain is the pattern's own tempo, read by getTempo. The
   * alternating flags mark odd sub-steps active for the swing split, and pending 50 is the swing
   * amount at which computeSwingOffset gives even halves. Effects are then looked up by name and
   * given fixed settings on the sends.
   */
  public static TrackSet createDefaultPattern() {
    TrackSet pattern = new TrackSet(Limits.synthTrackCount, Limits.drumTrackCount, 8, 16);

    pattern.title = "";
    pattern.label = null;
    pattern.span = 16;
    pattern.step = 4;
    pattern.gain = Limits.defaultTempo;
    pattern.setPosition(1);
    pattern.pending = 50;

    boolean[] flags = pattern.flags;
    for (int i = 0, max = flags.length; i < max; i++) {
      flags[i] = ((i % 2) != 0);
    }

    ProgressListener listener = Defaults.synthSetup();
    for (OscState track : pattern.tracks) {
      track.applySetup(listener);
    }
    for (OscState track : pattern.tracks) {
      track.resetValues();
      track.resetAutomation();
      for (EfxSlot slot : track.effects) {
        slot.resetValues();
        slot.resetAutomation();
      }
    }
    for (FilterState host : pattern.hosts) {
      host.resetValues();
      host.resetAutomation();
      for (EfxSlot slot : host.effects) {
        slot.resetValues();
        slot.resetAutomation();
      }
    }
    pattern.timeline.resetValues();
    pattern.timeline.resetAutomation();
    // The chorus variant changes both the first timeline value and the effect placed on the first
    // send.
    if (useChorusPreset) {
      pattern.timeline.values[0] = 1;
    }
    if (useChorusPreset) {
      pattern.midiTracks[0].effect = pattern.midiTracks[0].host.findEffect("Chorus/Flanger");
      pattern.midiTracks[0].setParameters(17, 16, false, 23, 0);
      pattern.midiTracks[0].setModes(false, false, false, 0);
    } else {
      pattern.midiTracks[0].effect = pattern.midiTracks[0].host.findEffect("Distortion");
      pattern.midiTracks[0].setParameters(100, 15, false, 50, 50);
      pattern.midiTracks[0].setModes(false, false, false, 0);
    }
    pattern.midiTracks[1].effect = pattern.midiTracks[1].host.findEffect("Single X-Delay");
    pattern.midiTracks[1].setParameters(85, 30, false, 50, 80);
    pattern.midiTracks[1].setModes(true, false, false, 3);
    pattern.midiTracks[2].effect = pattern.midiTracks[2].host.findEffect("LP Filter 12dB");
    pattern.midiTracks[2].setParameters(32, 40, false, 18, 75);
    pattern.midiTracks[2].setModes(true, false, false, 0);
    pattern.auxTracks[0].effect = pattern.auxTracks[0].host.findEffect("Equalizer (2-Band)");
    pattern.auxTracks[0].setParameters(50, 50, true, 0, 100);
    pattern.auxTracks[0].resetAutomation();
    pattern.auxTracks[1].effect = pattern.auxTracks[1].host.findEffect("Stereo Enhancer");
    pattern.auxTracks[1].setParameters(17, 85, true, 0, 56);
    pattern.auxTracks[1].resetAutomation();
    pattern.master.resetValues();
    pattern.master.resetAutomation();
    return pattern;
  }

  /**
   * First counts the candidate step values from stepCount down to 2 whose small factor is 1 or 3.
   * It then walks that many candidates downward, the number scaled by the percentage and rounded.
   * With stepCount 4, every value from 4 down to 2 qualifies, so there are 3 candidates. At 50%
   * the count is (int)(1.5 + 0.5) = 2, and the walk visits 3 and then 2, returning 2. At 0% it
   * returns 4.
   */
  public static int findNearestStepDown(int maxStepsPercent, int stepCount) {
    int i = 0;

    for (int k = stepCount; k > 1; k--) {
      int factor = findSmallFactor(k, stepCount);
      if (factor == 1 || factor == 3) {
        i++;
      }
    }

    int count = (int) ((float) i * maxStepsPercent / 100.0f + 0.5f);
    int steps = stepCount;
    i = 0;

    // Each pass steps down to the next value whose factor is 1 or 3. The inner loop gives up when
    // it reaches 1.
    while (i < count) {
      steps--;
      int factor = findSmallFactor(steps, stepCount);
      while (factor != 1 && factor != 3) {
        steps--;
        factor = findSmallFactor(steps, stepCount);
        if (steps == 1) {
          break;
        }
      }
      i++;
    }

    return steps;
  }

  /**
   * Flushes the live-recording buffers of one parameter holder into the step now reached; -128
   * marks an empty slot. Per parameter, a value in current is written to the step and cleared.
   * Otherwise a value in held is only cleared, since recordLiveValue already wrote it. Otherwise a
   * value saved in next is written into the step and cleared.
   */
  public static void transferPendingValues(ParamRef ref, int beatIndex, int stepIndex) {
    ValueBuffer set = ref.pendingValues;
    byte[] active = set.current;
    byte[] held = set.held;
    byte[] keep = set.next;
    int len = active.length;

    for (int i = 0; i < len; i++) {
      byte current = active[i];
      if (current != -128) {
        ref.steps[beatIndex][stepIndex].values[i] = current;
        active[i] = -128;
        continue;
      }

      current = held[i];
      if (current != -128) {
        held[i] = -128;
        continue;
      }

      current = keep[i];
      if (current != -128) {
        ref.steps[beatIndex][stepIndex].values[i] = current;
        keep[i] = -128;
      }
    }
  }

  /**
   * Recomputes bar and sub-step lengths from the tempo, the pattern's step value and its sub-steps
   * per bar. When the step value changes during playback, lastStepCount keeps the old value and
   * rebuildPending defers the drum host update to nextBuffer, which needs both the old and the new
   * length.
   */
  private void recalcTiming() {
    int oldStepLength = lastStepCount;
    int partLength = getPartLength();
    if (playing && oldStepLength > 0 && oldStepLength != partLength) {
      rebuildPending = true;
    } else if (oldStepLength != partLength) {
      lastStepCount = partLength;
    }

    // 6E10 ns is 60 s, so a bar lasts 60 s / tempo / step * span. At 120 with step 4 and span 16
    // that is 2,000,000,000 ns, and one sub-step is 125,000,000 ns.
    stepLengthNs = (long) (6E10F / getTempoSeconds() / partLength * getBeatWidth());
    int swingStep = getSwingStep();
    long stepLength = stepLengthNs / getBeatWidth();
    // For the 125,000,000 ns example, tickRate becomes 62 and stepFrames at 44100 Hz becomes 5512.
    tickRate = stepLength / 2000000L;
    stepFrames = (int) (sampleRate * stepLength / 1000000000L);

    // Each note-grid entry splits a pair of sub-steps (twice stepLength) by the swing amount,
    // depending on whether this step and the next are active in the mask. At amount 50 every split
    // is an even 125 ms. At 75 with the default alternating mask, an inactive step followed by an
    // active one gets 187.5 ms and the active step gets 62.5 ms.
    long stepLength2 = stepLength * 2L;
    boolean[] activeFlags = getActiveStepMask();
    int maxSteps = Limits.getTimingSteps(partLength);

    for (int step = 0; step < maxSteps; ++step) {
      int nextStep = step + 1;
      if (nextStep == maxSteps) {
        nextStep = 0;
      }
      boolean curActive = activeFlags[step];
      boolean nextActive = activeFlags[nextStep];
      noteTimings[step] = computeSwingOffset(curActive, nextActive, stepLength2, swingStep);
      stepTimings[step] = stepLength;
    }
  }

  /**
   * Keeps the musical place across a tempo change; for example, 1,000,000,000 ns at 120 becomes
   * 500,000,000 ns at 240.
   */
  private void scaleTempoPosition(float previousTempo, float currentTempo) {
    playbackPosition = (long) ((double) playbackPosition * previousTempo / currentTempo);
  }

  /**
   * Builds the startup pattern path from a directory chosen by deviceFlag or useChorusPreset.
   * backup selects the alternate file name within that directory.
   */
  public static String getStartupFileName(boolean backup) {
    int baseType = 0;
    if (deviceFlag) {
      baseType = 7;
    } else if (useChorusPreset) {
      baseType = 6;
    }
    return PresetStrings.join(PresetStrings.getDir(baseType), "-init-") + PresetStrings.getFileName(baseType, backup);
  }

  /**
   * Only fills lockedTempo when none has been captured yet. It takes tempoValue or the pattern
   * tempo, whichever getTempo would otherwise use.
   */
  private void captureTempo() {
    if (tempoLocked && lockedTempo <= 0.0f) {
      lockedTempo = useTempoValue ? tempoValue : currentPattern.gain;
    }
  }

  public boolean[] getActiveStepMask() {
    return currentPattern.flags;
  }

  public abstract void onTempoChanged(double oldBpm, double newBpm);

  public void setTempoSynced(float requestedTempo, boolean force) {
    setTempo(requestedTempo, true, force);
  }

  /**
   * Sums the first count entries of a timing array, wrapping through getStepLength. With 12.5e7 ns
   * per entry and count 3, it returns 3.75e8.
   */
  public final long sumStepLengths(int count, long[] timings) {
    long total = 0L;
    for (int i = 0; i < count; i++) {
      total += getStepLength(i, timings);
    }
    return total;
  }

  /**
   * Clears every live-recording value buffer: part, voice, drum, LFO, recording and monitor. It is
   * called when recording stops, so half-recorded values are not flushed later.
   */
  public void clearPendingFlags() {
    ValueBuffer[] partSet = partSources;
    int partCount = partSet.length;
    ValueBuffer[][] partPairs = this.partPairs;

    for (int k = 0; k < partCount; k++) {
      partSet[k].clear();
      for (int j = 0; j < 2; j++) {
        partPairs[k][j].clear();
      }
    }

    ValueBuffer[] voiceSet = voiceSources;
    ValueBuffer[][] voicePairs = this.voicePairs;
    partCount = voiceSet.length;

    for (int k = 0; k < partCount; k++) {
      voiceSet[k].clear();
      for (int j = 0; j < 2; j++) {
        voicePairs[k][j].clear();
      }
    }

    for (ValueBuffer set : drumSources) {
      set.clear();
    }

    for (ValueBuffer set : lfoSources) {
      set.clear();
    }

    recordingSource.clear();
    monitorSource.clear();
  }

  /**
   * Clamps the request to 20..999. If it differs from the base tempo, the value is written to
   * whichever source getTempo reads first (the frozen, locked or free tempo value, or the pattern
   * tempo). It is mirrored into tempoValue when that is in use. previousTempo includes tempoOffset
   * so that applyTempoScale compares effective tempos.
   */
  public void setTempo(float requestedTempo, boolean applyScale, boolean force) {
    if (!(requestedTempo > 999.0f)) {
      requestedTempo = requestedTempo < 20.0f ? 20.0f : requestedTempo;
    } else {
      requestedTempo = 999.0f;
    }

    if (getTempo() != requestedTempo) {
      float previousTempo = getTempoSeconds();
      if (tempoFrozen) {
        tempoBeforeLock = requestedTempo;
        if (useTempoValue) {
          tempoValue = requestedTempo;
        }
      } else if (tempoLocked) {
        lockedTempo = requestedTempo;
        if (useTempoValue) {
          tempoValue = requestedTempo;
        }
      } else if (useTempoValue) {
        tempoValue = requestedTempo;
      } else {
        currentPattern.gain = requestedTempo;
      }

      if (applyScale) {
        applyTempoScale(getTempoSeconds(), previousTempo);
      }

      song.touch();
    }
  }

  /**
   * The index wraps modulo the timing step count, so sums and searches can run past the end of the
   * array.
   */
  public long getStepLength(int index, long[] timings) {
    return timings[index % Limits.getTimingSteps(getPartLength())];
  }

  /**
   * Drops the session and its stream reference; both save methods call it from finally.
   */
  public void closeRecording() {
    Recorder.Session session = recorderState;
    if (session != null) {
      session.stream = null;
      recorderState = null;
    }
  }

  /**
   * A forced call while the tempo is frozen is ignored. The percentage becomes swingFraction,
   * which updateTempoLock adds to the tempo times 15, so 100 adds 15.
   */
  public void setSwing(int value, boolean force) {
    if (!force || !tempoFrozen) {
      swingPercent = value;
      swingFraction = value / 100.0f;
      if (force) {
        updateTempoLock();
      }
    }
  }

  /**
   * Converts a sub-step length from nanoseconds to frames; 125,000,000 ns at 48000 Hz is 6000
   * frames.
   */
  public int getScaledStepLength(int index, long[] timings) {
    return (int) (getStepLength(index, timings) * sampleRate / 1000000000L);
  }

  /**
   * Zeroes humanize, swing and tempoOffset without rescaling the position. Callers such as
   * setTempoLock compare effective tempos afterwards themselves.
   */
  public void resetTempoState() {
    setHumanize(0, false);
    setSwing(0, false);
    tempoOffset = 0.0f;
  }

  /**
   * The percentage becomes tempoFraction, which updateTempoLock multiplies by stepRatio to form
   * part of tempoOffset.
   */
  public void setHumanize(int percent, boolean force) {
    humanizeAmount = percent;
    tempoFraction = percent / 100.0f;
    if (force) {
      updateTempoLock();
    }
  }

  public void resetLoopCounters() {
    patternLoopCount = 0;
    queueLoopCount = 0;
  }

  /**
   * Clears pendingReset first, so a reset requested earlier is not applied again at the next bar
   * boundary.
   */
  public void resetPlayhead() {
    pendingReset = false;
    currentPattern.reset(getTempoSeconds());
  }

  /**
   * Sets stepRatio to an exponential of the amount. It then rescales tempoFraction so that its
   * product with stepRatio, and therefore the tempo offset, stays the same. For example, a ratio
   * going from 2 to 4 with fraction 0.5 gives 0.25 and a humanize amount of 25. The result is
   * clamped to -1..1, which can change the offset.
   */
  public void setQuantize(int value, boolean force) {
    quantizeValue = value;
    float previous = stepRatio;
    float target = stepRatio = AudioMath.expRatio(value * 26.0f / 100.0f + 2.0f);
    float fraction = tempoFraction;
    if (fraction != 0.0f) {
      float scaled = previous * fraction / target;
      if (scaled > 1.0f) {
        scaled = 1.0f;
      } else if (scaled < -1.0f) {
        scaled = -1.0f;
      }
      tempoFraction = scaled;
      humanizeAmount = (int) (scaled * 100.0f);
    }
    if (force) {
      updateTempoLock();
    }
  }

  @Override
  public void setHiresParameter(int id, short value) {
    // Parameter 1 sets the pattern tempo from the high-resolution value, and does so only when no
    // frozen, locked or free tempo overrides it.
    if (id == 1) {
      if (tempoFrozen || tempoLocked || useTempoValue) {
        return;
      }
      setTempoValue(AudioMath.fromHires(value));
      return;
    }
    DebugLog.error("ERROR: The hiresParameter: ", id, " is not supported for this parameter holder!");
  }

  // Ages the held drum notes and drops those held for more than 128 steps
  public final void agePendingNotes() {
    int index = 0;
    try {
      while (index < pendingNotes.size()) {
        if (++((PendingNote) pendingNotes.valueAt(index)).length > 128) {
          // removeAt moves the next entry into this index, so the index is not advanced after a
          // removal.
          pendingNotes.removeAt(index);
          continue;
        }
        index++;
      }
    } catch (ClassCastException | NullPointerException ignored) {
    }
  }

  public void resetDrift() {
    driftTotal = 0L;
    driftPending = 0L;
    driftResidual = 0L;
    driftSteps = 0;
  }

  public void setSoloOn(boolean value, boolean notify) {
    if (value != soloOn) {
      soloOn = value;
      if (!value) {
        pendingSteps.clear();
        hasPendingNote = false;
        pendingPattern.reset();
      }
      if (notify) {
        sendControlEvent(88, (byte) (value ? 1 : 0), -1, -1, false);
      }
    }
  }

  @Override
  public void setByteValue(int index, byte value) {
    currentPattern.setByteValue(index, value);
  }

  /**
   * Moves the playhead forward by the given nanoseconds, stepping at most one bar. When that step
   * wraps past the last bar, only the overshoot is kept as the position. For example, with 2 bars
   * of 2e9 in bar 1 at 3.9e9, moving 0.3e9 gives bar 0 at 0.2e9.
   */
  public final void advanceBySteps(long frames) {
    int stepIndex = this.stepIndex;
    long stepLength = this.stepLengthNs;
    long pos = playbackPosition + frames;
    long relative = pos - (stepIndex * stepLength);
    if (relative > stepLength) {
      long overflow = relative - stepLength;
      int stepCount = currentPattern.bars;
      if (++stepIndex >= stepCount) {
        stepIndex -= stepCount;
        pos = overflow;
      }
    }
    this.stepIndex = stepIndex;
    playbackPosition = pos;
    extraTicks = 0L;
  }

  public void clearBeatFlag() {
    beatFlag = false;
  }

  /**
   * Makes another pattern current. An old pattern still stored in a slot is only suspended; any
   * other old pattern is deactivated and released. Loop counters are reset, queued delayed MIDI is
   * shifted by the difference in sub-steps per bar, and timing, tempo, mixer length and both
   * quantize grids are then recomputed for the new pattern.
   */
  public void switchPattern(TrackSet newPattern, int clipCount, int rebuild) {
    TrackSet oldPattern = currentPattern;
    if (newPattern == oldPattern) {
      return;
    }
    resetCounters();
    if (oldPattern != null) {
      TrackSet[] patterns = this.patterns;
      int length = patterns.length;
      int index = 0;
      while (true) {
        if (index >= length) {
          oldPattern.deactivate();
          oldPattern.release();
          break;
        }
        if (patterns[index] == oldPattern) {
          oldPattern.suspend();
          break;
        }
        index++;
      }
    }

    float previousTempo;
    // Before initialize completes there may be no current pattern to read a tempo from, so -1
    // disables the position rescale below.
    if (initialized) {
      previousTempo = getTempoSeconds();
    } else {
      previousTempo = -1.0f;
    }

    if (playing && Limits.midiEnabled) {
      int offset = newPattern.span - currentPattern.span;
      if (offset != 0) {
        Iterator iterator = noteOnQueue.iterator();
        while (iterator.hasNext()) {
          ((MidiEvent) iterator.next()).step += offset;
        }
        iterator = noteOffQueue.iterator();
        while (iterator.hasNext()) {
          ((MidiEvent) iterator.next()).step += offset;
        }
      }
    }

    currentPattern = newPattern;
    float currentTempo = getTempoSeconds();
    newPattern.activate(currentTempo, clipCount, rebuild, Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16);

    // The new pattern may carry a different tempo, so the position is rescaled to keep its musical
    // place.
    if (previousTempo != -1.0f && previousTempo != currentTempo) {
      scaleTempoPosition(previousTempo, currentTempo);
    }

    recalcTiming();
    updateTiming(true);
    applyTempo();
    mixer.setPartLength(getPartLength());
    recalcDrift();
    recalcStopQuantize();
  }

  /**
   * Retargets a queued switch to another slot and clears its immediate and keep-position flags.
   */
  public void resetPendingNote(SongStep note, int partIndex) {
    note.pattern = partIndex;
    note.immediate = false;
    note.keepPosition = false;
  }

  /**
   * Returns every position and grid counter to the start and clears stop markers. It restarts the
   * song only in song mode when asked. The beat and swing setters still honour syncPending.
   */
  public void resetPlayback(boolean restartSong) {
    playbackPosition = 0L;
    latencyOffset = 0L;
    resetDrift();
    clearMarkerFlag();
    clearStopMarkers();
    stepIndex = 0;
    setBeatIndex(0);
    noteStep = 0;
    timingStep = 0;
    setSwingValue(0.0f);
    currentNoteStep = 0;
    currentTimingStep = 0;
    if (restartSong && songMode) {
      restartSong(true);
    }
  }

  /**
   * Wraps only by one: -1 becomes the last bar and bars becomes 0. The position moves by whole
   * bars and keeps its offset within the bar; for example, going from bar 1 to bar 3 with 2e9 bars
   * moves 2.5e9 to 6.5e9. While playing, advancePlayhead updates the beat index instead.
   */
  public void setStepIndex(int index) {
    int bars = currentPattern.bars;
    if (index < 0) {
      index = bars - 1;
    } else if (index >= bars) {
      index = 0;
    }
    int previous = stepIndex;
    if (index != previous) {
      long position = playbackPosition;
      long barLength = stepLengthNs;
      playbackPosition = position - previous * barLength + barLength * index;
      stepIndex = index;
      if (!playing) {
        setBeatIndex(index);
      }
    }
  }

  /**
   * Must run once before any playback. It reads the sample rate and buffer size, creates value
   * buffers and audio slots for every synth and drum track, sizes the output and MIDI pools, waits
   * for drum kits to load, and builds and cycles the patterns. It finishes with a fresh song and
   * default tempo, swing, quantize and stop-quantize settings. initialized is set last, so
   * switchPattern calls made here skip tempo rescaling.
   */
  public void initialize(SourceHost context) {
    super.init(5);

    songSource = context;
    latencyLimit = Limits.getLatencyLimit(sampleRate = context.getSampleRate());
    stepLengthTicks = (bufferFrames = context.getBufferFrames()) * 1000000000L / sampleRate;

    int q = Limits.synthTrackCount;
    int r = Limits.drumTrackCount;
    int s = Limits.drumVoiceCount;

    partDirty = new boolean[q];
    voiceSources = new ValueBuffer[q];
    voicePairs = new ValueBuffer[q][2];

    for (int k = 0; k < q; k++) {
      ValueMapper mapper = new ValueMapper();
      SlotParams[] slots = new SlotParams[2];

      for (int j = 0; j < 2; j++) {
        SlotParams slot = new SlotParams();
        slot.setup(context, false, 2);
        slots[j] = slot;
        AudioDefaults.sequencer.addItem(slot);
        voicePairs[k][j] = new ValueBuffer(5);
      }

      mapper.slots = slots;
      mapper.init(Limits.lowPolyphony ? 1 : 2, 37, context);
      AudioDefaults.sequencer.setTrack(mapper);
      partDirty[k] = false;
      voiceSources[k] = new ValueBuffer(33);
    }

    // key is four times the drum voice count plus 62, and line-sized pools follow from it. For
    // example, 8 voices give 94, which the later increase of 14 makes 108.
    int padValues = s * 2;
    int key = padValues + 62 + padValues;
    partSources = new ValueBuffer[r];
    partPairs = new ValueBuffer[r][2];

    for (int k = 0; k < r; k++) {
      DrumKitInstrument instrument = new DrumKitInstrument();
      SlotParams[] slots = new SlotParams[2];

      for (int j = 0; j < 2; j++) {
        SlotParams slot = new SlotParams();
        slot.setup(context, false, 2);
        slots[j] = slot;
        AudioDefaults.sequencer.addItem(slot);
        partPairs[k][j] = new ValueBuffer(5);
      }

      instrument.slots = slots;
      instrument.init(s, key, context);
      AudioDefaults.sequencer.setTrack(instrument);
      partSources[k] = new ValueBuffer(62);
    }

    drumSources = new ValueBuffer[3];
    for (int k = 0; k < 3; k++) {
      SlotParams slot = new SlotParams();
      slot.setup(context, true, 0);
      AudioDefaults.sequencer.setStep(slot);
      drumSources[k] = new ValueBuffer(5);
    }

    lfoSources = new ValueBuffer[2];
    for (int k = 0; k < 2; k++) {
      SlotParams slot = new SlotParams();
      slot.setup(context, false, 1);
      AudioDefaults.sequencer.setStepAt(slot);
      lfoSources[k] = new ValueBuffer(5);
    }

    recordingSource = new ValueBuffer(12);
    SequencerBase sequencer = AudioDefaults.sequencer;
    sequencer.addItem(sequencer);
    monitorSource = new ValueBuffer(3);
    AudioDefaults.sequencer.removeItem(this);

    MetronomeSettings settings = new MetronomeSettings();
    settings.init(2, 5, context);
    AudioDefaults.sequencer.setTrack(settings);

    int rebuild = 16;
    (mixer = new MixerUnit(8, 16, settings)).applySetup(Defaults.mixerSetup());
    mixer.init();

    key += 14;
    // Output event capacity per synth and drum track plus a fixed extra. With 4 synth tracks, 2
    // drum tracks and 108, it is 204 + 216 + 59 = 479, and the MIDI event pool holds twice that.
    int bufferSize = q * 51 + r * key + 59;
    outputBuffer.events.items = new SequencerEvent[bufferSize];
    midiSequence = new ObjectPool(bufferSize * 2, MidiEvent.class);

    // Blocks the calling thread, polling every 200 ms until no drum kit load is pending.
    while (!DrumKitInstrument.pendingLoads.isEmpty()) {
      BackgroundTasks.sleep(200L);
    }

    int patternCount = Limits.patternCount;
    patterns = new TrackSet[patternCount];
    activePattern = 0;
    for (int k = 0; k < patternCount; k++) {
      patterns[k] = createPattern();
    }

    switchPattern(patterns[activePattern], 0, 0);
    if (patternCount > 1) {
      if (rebuild > patternCount) {
        rebuild = patternCount;
      }
      for (int k = 0; k < rebuild; k++) {
        patterns[k].setNumber(k + 1);
      }
      // Cycle through the patterns a few times so every one has been activated
      for (int j = 0; j < 6; j++) {
        for (int k = 0; k < rebuild; k++) {
          switchPattern(patterns[k], 0, 0);
        }
      }
      for (int k = 0; k < rebuild; k++) {
        TrackSet pattern = patterns[k];
        // The slot switched to last is still current, so it is deactivated before release and
        // unbound so the final switch does not release it again.
        if (pattern == currentPattern) {
          pattern.deactivate();
          currentPattern = null;
        }
        pattern.release();
        patterns[k] = createPattern();
      }
      switchPattern(patterns[activePattern], 0, 0);
    } else if (patternCount == 1) {
      // Each throwaway pattern replaces the slot before the switch, so switchPattern finds the old
      // one outside the slots and deactivates and releases it.
      for (int k = 0; k < 16; k++) {
        patterns[0] = createPattern();
        patterns[0].setNumber(k + 1);
        switchPattern(patterns[0], 0, 0);
      }
      patterns[0] = createPattern();
      switchPattern(patterns[0], 0, 0);
    }

    resetPlayhead();
    song = new Song();

    resetSongState();
    resetPlayback(true);
    resetTempoState();
    setSongTempo(50);
    setStopQuantize(50);
    clearBeatFlag();
    initialized = true;
  }

  /**
   * Empties the song and positions it without starting a pattern.
   */
  public void resetSongState() {
    song.clear();
    markSwingUpdate();
    restartSong(false);
  }

  /**
   * Wraps by at most one song length in either direction, so -1 becomes the last step. While
   * running, a backward jump that leaves the active pattern sets returnPending, and a forward jump
   * clears it. The chosen step's flags are copied into pendingPattern before noteOn requests its
   * pattern directly.
   */
  public void setSongPosition(int value) {
    Song song = this.song;
    if (value < 0) {
      value += song.length;
    } else {
      int maxPos = song.length;
      if (value > maxPos - 1) {
        value -= maxPos;
      }
    }
    int previous = sequenceIndex;
    sequenceIndex = value;

    if (isRunning()) {
      if (value < previous) {
        SongStep[] steps = this.song.steps;
        SongStep current = steps[value];
        if (previous >= 0) {
          int currentPart = steps[previous].pattern;
          if (currentPart == activePattern && current.pattern != currentPart) {
            returnPending = 1;
          } else {
            returnPending = 0;
          }
        }
      } else if (value > previous) {
        returnPending = 0;
      }
    }

    if (value >= 0) {
      SongStep entry = this.song.steps[value];
      SongStep pending = pendingPattern;
      pending.immediate = entry.immediate;
      pending.keepPosition = entry.keepPosition;
      noteOn(entry.pattern, true);
    }
    setSelectedSongPart(value);
    sequenceMarker = sequenceIndex;
    resetLoopCounters();
  }

  /**
   * In record mode a slot counts as active by index, and every slot counts when none is active.
   * Otherwise the slot's stored pattern must be the very object that is playing.
   */
  public boolean isPartActive(int slot) {
    if (recordMode) {
      int active = activePattern;
      return slot == active || active == -1;
    }
    return patterns[slot] == currentPattern;
  }

  /**
   * An empty song leaves the index at -1. With value true, the first step's pattern is played
   * immediately.
   */
  public void restartSong(boolean value) {
    int part;
    if (song.length > 0) {
      sequenceIndex = 0;
      setSelectedSongPart(0);
      part = song.steps[sequenceIndex].pattern;
    } else {
      sequenceIndex = -1;
      setSelectedSongPart(-1);
      part = -1;
    }
    if (value && part != -1) {
      playSongStep(part, true);
    }
  }

  /**
   * Clamps to the synth track range and moves any active hold from the old part to the new one.
   * When the part changes and synth control output is enabled on the selected port, it sends all
   * of the new track's values.
   */
  public void setSelectedPart(int part) {
    int previous = selectedPart;
    int max = Limits.synthTrackCount - 1;
    if (part < 0) {
      part = 0;
    } else if (part > max) {
      part = max;
    }

    if (holdActive) {
      decrementHold();
      selectedPart = part;
      holdPart();
    } else {
      selectedPart = part;
    }

    if (part != previous && Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16 && Limits.selectedSynthPort.isEnabled()) {
      currentPattern.tracks[part].sendAll(-1, -1, part);
    }
  }

  public boolean hasHeldParts() {
    for (boolean value : partDirty) {
      if (value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Defers a pattern reset to the next bar boundary in advanceTime, unless resetPlayhead runs
   * first and clears it.
   */
  public void resetDriftState() {
    currentPattern.requestReset();
    pendingReset = true;
  }

  public void setSongTempo(int value) {
    quantizeAmount = value;
    recalcDrift();
  }

  public boolean canPlay() {
    return !playing && !startDeferred && (!paused || playbackPosition == 0L);
  }

  public void playSongStep(int index, boolean force) {
    playPattern(index, false, force);
  }

  /**
   * Only bars 0..7 are accepted. See syncPending for the hold after a start.
   */
  public void setBeatIndex(int step) {
    if (syncPending) {
      if (step == beatIndex) {
        syncPending = false;
      }
    } else if (step >= 0 && step < 8) {
      beatIndex = step;
    }
  }

  /**
   * holdCount is capped at 2, and the selected part is marked as held and dirty. While playing
   * with recording on, the change is flagged.
   */
  public void holdPart() {
    if (++holdCount > 2) {
      holdCount = 2;
    }
    boolean[] dirty = partDirty;
    int part = selectedPart;
    holdActive = true;
    dirty[part] = true;
    if (playing && recordEnabled) {
      markSwingUpdate();
    }
  }

  public boolean isMixerReady() {
    MixerUnit unit = mixer;
    return unit != null && !unit.disabled;
  }

  public void playPattern(int index, boolean force, boolean fromSequence) {
    playPatternNote(index, force, false, fromSequence);
  }

  /**
   * Same one-length wrap as setSongPosition, applied to the shown song index.
   */
  public void setSelectedSongPart(int value) {
    if (syncPending) {
      if (value == shownSequenceIndex) {
        syncPending = false;
      }
      return;
    }
    Song song = this.song;
    if (value < 0) {
      value += song.length;
    } else {
      int max = song.length;
      if (value > max - 1) {
        value -= max;
      }
    }
    shownSequenceIndex = value;
  }

  /**
   * Only the selected part raises holdCount, capped at 2. Without an active hold the count is
   * capped at 1.
   */
  public void markPartDirty(int slot) {
    if (slot == selectedPart && ++holdCount > 2) {
      holdCount = 2;
    }
    if (!holdActive && holdCount > 1) {
      holdCount = 1;
    }
    partDirty[slot] = true;
    if (playing && recordEnabled) {
      markSwingUpdate();
    }
  }

  public boolean isModWheelOn() {
    return modWheelOn;
  }

  public void playPatternNote(int index, boolean force, boolean append, boolean fromSequence) {
    noteOnInternal(index, force, append, false, fromSequence);
  }

  /**
   * The integer part must be 0..15 to be stored; the fraction is kept in swingValue.
   */
  public void setSwingValue(float value) {
    int current = (int) value;
    if (syncPending) {
      if (current == swingIndex) {
        syncPending = false;
      }
    } else if (current >= 0 && current < 16) {
      swingIndex = current;
      swingValue = value;
    }
  }

  public void markPending() {
    if (playing) {
      markerFlag = true;
    }
  }

  public boolean isRecordingAllowedFlag() {
    return beatFlag;
  }

  /**
   * Routes a request to play a slot. While soloOn allows queueing, requests append to pendingSteps
   * or edit the last queued entry. Otherwise they replace pendingPattern. While stopped and not
   * queued, the switch happens at once. Repeating the same slot with toggle and without append
   * cycles its switch flags through toggleNote, and without toggle it resets them. direct, used by
   * noteOn, never leaves a pending switch.
   */
  public void noteOnInternal(int partIndex, boolean toggle, boolean append, boolean direct, boolean notify) {
    boolean queue = soloOn;
    SongStep existing = null;
    if (playing) {
      boolean skipQueue;
      // A pending switch to the active slot with an empty queue bypasses the queue when hold is
      // off and the pending target is that slot; otherwise, song mode bypasses it for non-toggle
      // requests.
      if (hasPendingNote && partIndex == activePattern && pendingSteps.size() == 0) {
        skipQueue = !holdFlag && pendingPattern.pattern == partIndex;
      } else {
        skipQueue = songMode && !toggle;
      }
      if (skipQueue) {
        queue = false;
      }

      if (queue && hasPendingNote) {
        if (pendingSteps.size() == 0) {
          if (!holdFlag && partIndex == pendingPattern.pattern && toggle && !append) {
            toggleNote(pendingPattern);
            return;
          }
          if (!holdFlag && partIndex == pendingPattern.pattern) {
            resetPendingNote(pendingPattern, partIndex);
            return;
          }
          SongStep target = new SongStep();
          resetPendingNote(target, partIndex);
          pendingSteps.add(target);
        } else {
          if (pendingSteps.size() > 0) {
            try {
              existing = (SongStep) pendingSteps.peekLast();
            } catch (NoSuchElementException ignored) {
            }
          }
          if (existing != null) {
            if (!holdFlag && partIndex == existing.pattern && toggle && !append) {
              toggleNote(existing);
            } else if (!holdFlag && partIndex == existing.pattern) {
              resetPendingNote(existing, partIndex);
            } else {
              SongStep target = new SongStep();
              resetPendingNote(target, partIndex);
              pendingSteps.add(target);
            }
          }
        }
      } else {
        boolean alreadyPending = hasPendingNote;
        if (alreadyPending && partIndex == pendingPattern.pattern && toggle && !append && partIndex != activePattern) {
          toggleNote(pendingPattern);
          return;
        }
        pendingPattern.pattern = partIndex;
        if (direct) {
          hasPendingNote = false;
        } else {
          hasPendingNote = partIndex != activePattern;
        }
        // A toggle discards queued requests. With hold queueing the switch waits for the pattern
        // end; reselecting the playing slot with nothing pending restarts it at the next bar.
        if (toggle) {
          pendingSteps.clear();
          if (queue && holdFlag) {
            hasPendingNote = true;
            pendingPattern.immediate = false;
            pendingPattern.keepPosition = false;
          } else if (partIndex == activePattern && !alreadyPending) {
            hasPendingNote = true;
            pendingPattern.immediate = true;
            pendingPattern.keepPosition = false;
          } else {
            pendingPattern.immediate = false;
            pendingPattern.keepPosition = false;
          }
        }
      }
    } else {
      boolean skipQueue;
      // While stopped, reselecting the active slot with an empty queue bypasses the queue unless
      // hold is on.
      if (partIndex == activePattern && pendingSteps.size() == 0) {
        skipQueue = !holdFlag || songMode && !toggle;
      } else {
        skipQueue = songMode && !toggle;
      }
      if (!skipQueue && queue) {
        if (pendingSteps.size() == 0) {
          if (!holdFlag && partIndex == pendingPattern.pattern && toggle && !append) {
            toggleNote(pendingPattern);
            return;
          }
          if (!holdFlag && partIndex == pendingPattern.pattern) {
            resetPendingNote(pendingPattern, partIndex);
            return;
          }
          SongStep target = new SongStep();
          resetPendingNote(target, partIndex);
          pendingSteps.add(target);
          return;
        }
        if (pendingSteps.size() > 0) {
          try {
            existing = (SongStep) pendingSteps.peekLast();
          } catch (NoSuchElementException ignored) {
          }
        }
        if (existing != null) {
          if (!holdFlag && partIndex == existing.pattern && toggle && !append) {
            toggleNote(existing);
          } else if (!holdFlag && partIndex == existing.pattern) {
            resetPendingNote(existing, partIndex);
          } else {
            SongStep target = new SongStep();
            resetPendingNote(target, partIndex);
            pendingSteps.add(target);
          }
        }
      } else if (partIndex != activePattern) {
        switchPatternAt(partIndex, 0, 0);
        if (notify) {
          sendPatternChange(partIndex, 0, 0);
        }
      }
    }
  }

  /**
   * A looping bar makes advanceTime repeat the current bar, and refreshTiming shortens the timing
   * cycle to one bar.
   */
  public void setLoop(boolean value) {
    restartFlag = value;
    refreshTiming();
  }

  /**
   * Only while playing; advanceTime then picks the stop point on the stop-quantize grid.
   */
  public void markStopPending() {
    if (playing) {
      markerPending = true;
    }
  }

  public boolean isPaused() {
    return !playing && paused;
  }

  public void noteOn(int part, boolean notify) {
    noteOnInternal(part, false, false, true, notify);
  }

  /**
   * Mirrors the state into a static flag and the current pattern. When turning it off, the pattern
   * is told whether synth control output is enabled.
   */
  public void setPitchBend(boolean value, boolean message) {
    if (value != pitchBendOn) {
      pitchBendOn = value;
      PitchBendState.enabled = value;
      TrackSet state = currentPattern;
      if (value) {
        state.enablePitchBend();
      } else {
        state.disablePitchBend(-1, -1, Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16);
      }
      if (message) {
        sendControlEvent(51, (byte) (value ? 1 : 0), -1, -1, false);
      }
    }
  }

  public boolean canRecord() {
    return recordEnabled && isPaused();
  }

  /**
   * While playing, the next queued request becomes the pending switch. Otherwise the pending
   * switch is cleared, which keeps the stopPlayback call below from switching again. A negative
   * index only consumes the queue. When stopped, the switch rewinds playback and turns recording
   * off.
   */
  public void switchPatternAt(int index, int sequence, int flag) {
    SongStep nextPattern;
    if (pendingSteps.size() > 0) {
      try {
        nextPattern = (SongStep) pendingSteps.poll();
      } catch (NoSuchElementException ignored) {
        nextPattern = null;
      }
    } else {
      nextPattern = null;
    }
    if (playing && nextPattern != null) {
      pendingPattern = nextPattern;
    } else {
      hasPendingNote = false;
      pendingPattern.reset();
    }
    if (index >= 0) {
      if (index != activePattern && returnPending > 0) {
        returnPending = 0;
      }
      activePattern = index;
      switchPattern(patterns[index], sequence, flag);
      if (recordMode) {
        startRecorder();
      }
      if (!playing) {
        stopPlayback(false, loopLimitActive, true, false);
      }
    }
  }

  public void setModWheel(boolean value, boolean forwardModWheel) {
    if (value != modWheelOn) {
      modWheelOn = value;
      ModWheelState.enabled = value;
      TrackSet pattern = currentPattern;
      if (value) {
        pattern.enableModWheel();
      } else {
        pattern.disableModWheel();
      }
      if (forwardModWheel) {
        sendControlEvent(97, (byte) (value ? 1 : 0), -1, -1, false);
      }
    }
  }

  public boolean isRunning() {
    return playing && !paused;
  }

  /**
   * Each synth send helper maps its ids to a controller, finds its index in the synth controller
   * list and queues a control change. The port is the track's synth port, and the selected synth
   * port is the alternate only for the selected part. Unmapped ids send nothing.
   */
  public void sendSynthEffectParam(int track, int slot, byte value, int param, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int controller = MidiMap.synthEffectController(slot, param);
      if (controller != -1) {
        int index = MidiMap.synthControllers.indexOf(controller);
        if (index != -1) {
          queueMidi(Limits.synthPorts[track], track == selectedPart ? Limits.selectedSynthPort : defaultPart, 3, index,
              MidiMap.synthValue(controller, value), offset, step, swung);
        }
      }
    }
  }

  /**
   * Mirrors the sustain state into static flags read by each voice and effect class.
   */
  public void setSustain(boolean sustainOn, boolean forwardSustain) {
    if (sustainOn == this.sustainOn) {
      return;
    }
    this.sustainOn = sustainOn;
    SampleVoice.sustainOn = sustainOn;
    SynthVoice.sustainOn = sustainOn;
    DrumVoice.sustainOn = sustainOn;
    EnvelopeUnit.sustainOn = sustainOn;
    com.jalvilix.audio.efx.EffectUnit.sustainOn = sustainOn;
    if (forwardSustain) {
      sendControlEvent(98, (byte) (sustainOn ? 1 : 0), -1, -1, false);
    }
  }

  /**
   * Derives the recording and display position from the playhead minus output latency, so it
   * matches what is heard; a non-positive result wraps by one pattern length. It finds the bar,
   * the fractional sub-step and both grid indices. On a note-grid change while recording, it
   * flushes pending values into every parameter holder, and then it sends the delayed MIDI due at
   * the new steps.
   */
  public final void advancePlayhead() {
    int beat = beatIndex;
    TrackSet pattern = currentPattern;
    long position = playbackPosition - getLatencyTicks();
    if (position <= 0L) {
      position += stepLengthNs * pattern.bars;
    }
    int bar = 0;
    // Picks the first bar whose end is at or after the position; with 2e9 bars, 3e9 falls in bar
    // 1.
    while (true) {
      int next = bar + 1;
      if (position <= next * stepLengthNs) {
        break;
      }
      bar = next;
    }
    // While a bar is looping or a stop is frozen, the beat index only follows when the derived bar
    // equals the bar actually playing.
    if (beat != bar) {
      if (!restartFlag && !frozenPosition) {
        setBeatIndex(bar);
      } else if (bar == stepIndex) {
        setBeatIndex(bar);
      }
    }
    long relative = position - stepLengthNs * bar;
    float swing = interpolate(relative, stepTimings);
    int span = pattern.span;
    if (swing < 0.0f) {
      swing = 0.0f;
    } else {
      float limit = span;
      if (swing >= limit) {
        swing -= limit;
      }
    }
    setSwingValue(swing);

    int noteIndex = findStepIndex(relative, noteTimings);
    int note;
    if (noteIndex < 0) {
      note = 0;
    } else {
      note = noteIndex >= span ? noteIndex - span : noteIndex;
    }
    boolean noteChanged;
    if (note != currentNoteStep) {
      currentNoteStep = note;
      noteChanged = true;
    } else {
      noteChanged = false;
    }
    int timingIndex = findStepIndex(relative, stepTimings);
    int timing;
    if (timingIndex < 0) {
      timing = 0;
    } else {
      timing = timingIndex >= span ? timingIndex - span : timingIndex;
    }
    boolean timingChanged = true;
    if (timing != currentTimingStep) {
      currentTimingStep = timing;
    } else {
      timingChanged = false;
    }
    // At the first sub-step of the pattern, the shown song step catches up with the playing one.
    if (songMode && bar == 0 && timing == 0) {
      setSelectedSongPart(sequenceIndex);
    }

    if (noteChanged && recordEnabled) {
      for (TrackModel track : pattern.tracks) {
        transferPendingValues(track, bar, note);
        for (EfxSlot slot : track.effects) {
          if (slot.host.isSequenced()) {
            transferPendingValues(slot, bar, note);
          }
        }
      }
      for (TrackModel track : pattern.hosts) {
        transferPendingValues(track, bar, note);
        for (EfxSlot slot : track.effects) {
          if (slot.host.isSequenced()) {
            transferPendingValues(slot, bar, note);
          }
        }
      }
      for (ParamValue track : pattern.midiTracks) {
        transferPendingValues(track, bar, note);
      }
      for (ParamValue track : pattern.auxTracks) {
        transferPendingValues(track, bar, note);
      }
      transferPendingValues(pattern.master, bar, note);
      transferPendingValues(pattern.timeline, bar, note);
    }

    // Send the delayed MIDI events that belong to the step just reached
    if (Limits.midiEnabled) {
      // The queues are ordered by step, so draining stops at the first event for another step. The
      // early returns end the method, which does nothing after this block.
      if (noteChanged && timingChanged && !syncPending && playing) {
        RingQueue queue = noteOnQueue;
        while (queue.size() > 0) {
          MidiEvent event = (MidiEvent) queue.peek();
          if (event.step != note) {
            break;
          }
          queue.poll();
          sendNoteRaw(event.port, event.altPort, event.type, event.data1, event.data2);
          event.release();
        }
        RingQueue offQueue = noteOffQueue;
        while (offQueue.size() > 0) {
          MidiEvent event = (MidiEvent) offQueue.peek();
          if (event.step != timing) {
            return;
          }
          offQueue.poll();
          sendNoteRaw(event.port, event.altPort, event.type, event.data1, event.data2);
          event.release();
        }
        return;
      }
      if (noteChanged && !syncPending && playing) {
        RingQueue queue = noteOnQueue;
        while (queue.size() > 0) {
          MidiEvent event = (MidiEvent) queue.peek();
          if (event.step != note) {
            return;
          }
          queue.poll();
          sendNoteRaw(event.port, event.altPort, event.type, event.data1, event.data2);
          event.release();
        }
        return;
      }
      if (timingChanged && !syncPending && playing) {
        RingQueue queue = noteOffQueue;
        while (queue.size() > 0) {
          MidiEvent event = (MidiEvent) queue.peek();
          if (event.step != timing) {
            return;
          }
          queue.poll();
          sendNoteRaw(event.port, event.altPort, event.type, event.data1, event.data2);
          event.release();
        }
      }
    }
  }

  /**
   * Returns true when the source latency is at most 60 ms. Live recording only plays input back
   * immediately in that case.
   */
  public boolean hasNotes() {
    return songSource.latencyMs <= 60;
  }

  public void sendSynthModParam(int track, int slot, byte value, int param, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int controller = MidiMap.synthModController(slot, param);
      if (controller != -1) {
        int index = MidiMap.synthControllers.indexOf(controller);
        if (index != -1) {
          queueMidi(Limits.synthPorts[track], track == selectedPart ? Limits.selectedSynthPort : defaultPart, 3, index,
              MidiMap.synthValue(controller, value), offset, step, swung);
        }
      }
    }
  }

  /**
   * Clamps sub-steps per bar to 1..16 and recomputes timing only if the value changes.
   */
  public void setStepsPerBeat(int value) {
    int steps = value <= 16 ? (value < 1 ? 1 : value) : 16;
    if (getBeatWidth() != steps) {
      currentPattern.span = steps;
      recalcTiming();
      refreshTiming();
      song.touch();
    }
  }

  /**
   * Returns the playhead as a fraction of the timing cycle times bpmValue. With 2 bars of 2e9 ns
   * and bpmValue 8, a position of 2e9 gives 4.0. A looping bar measures only within the current
   * bar.
   */
  public double getPlayheadSeconds() {
    long pl = stepLengthNs;
    long pos = frozenPosition ? savedPosition : playbackPosition;
    if (restartFlag) {
      pos -= stepIndex * pl;
    } else {
      pl *= (long) getBeatCount();
    }
    return pos == 0L ? 0.0d : ((bpmValue * pos) / pl);
  }

  public boolean isNotRecording() {
    return !playing && !paused;
  }

  public void sendSynthParam(int track, int controller, byte value, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int index = MidiMap.synthControllers.indexOf(controller);
      if (index != -1) {
        queueMidi(Limits.synthPorts[track], track == selectedPart ? Limits.selectedSynthPort : defaultPart, 3, index,
            MidiMap.synthValue(controller, value), offset, step, swung);
      }
    }
  }

  /**
   * Clamps bars to 1..8. If the playhead is now beyond the last bar, playback jumps back to bar 0
   * while playing, or is fully reset when stopped.
   */
  public void setBeatsPerPattern(int step) {
    int beats = step > 8 ? 8 : (step < 1 ? 1 : step);
    int currentBeats = getBeatCount();
    if (currentBeats != beats) {
      currentPattern.setBars(currentBeats, beats);
      recalcTiming();
      refreshTiming();
      song.touch();
      if (stepIndex > beats - 1) {
        if (playing) {
          stepIndex = 0;
          setBeatIndex(0);
          return;
        }
        resetPlayback(false);
      }
    }
  }

  public void applyTempo() {
    Limits.setTempo(getTempo());
  }

  /**
   * Synchronized with startClockThread so a thread is not started and dropped at the same time.
   */
  public synchronized void stopClockThread() {
    Limits.ClockThread thread = playbackThread;
    if (thread != null) {
      thread.running = false;
      playbackThread = null;
    }
  }

  public void sendSynthMappedParam(int track, int param, byte value, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int controller = MidiMap.synthMappedController(param);
      if (controller != -1) {
        int index = MidiMap.synthControllers.indexOf(controller);
        if (index != -1) {
          queueMidi(Limits.synthPorts[track], track == selectedPart ? Limits.selectedSynthPort : defaultPart, 3, index,
              MidiMap.synthValue(controller, value), offset, step, swung);
        }
      }
    }
  }

  /**
   * Record mode suppresses the flag that isRecordingAllowedFlag reports.
   */
  public void markSwingUpdate() {
    if (recordMode) {
      return;
    }
    beatFlag = true;
  }

  /**
   * Splits a pair of sub-steps: an active step followed by an inactive one gets period minus
   * amount percent, the reverse gets amount percent, and any other pair gets half. With period 250
   * ms and amount 75, the results are 62.5, 187.5 and 125 ms.
   */
  public final long computeSwingOffset(boolean currentOn, boolean nextOn, long period, int amount) {
    if (currentOn && !nextOn) {
      return period - (amount * period / 100L);
    } else if (!currentOn && nextOn) {
      return (period * amount) / 100L;
    }
    return period / 2L;
  }

  public void sendSynthExtraParam(int track, int param, byte value, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int controller = MidiMap.synthExtraController(param);
      if (controller != -1) {
        int index = MidiMap.synthControllers.indexOf(controller);
        if (index != -1) {
          queueMidi(Limits.synthPorts[track], track == selectedPart ? Limits.selectedSynthPort : defaultPart, 3, index,
              MidiMap.synthValue(controller, value), offset, step, swung);
        }
      }
    }
  }

  /**
   * Turning it on schedules stopCallback to copy the playing pattern into its slot; turning it off
   * lets releaseSelected switch back to the stored slot pattern.
   */
  public void setRecordMode(boolean backupSongState, boolean forwardMode) {
    if (backupSongState != recordMode) {
      recordMode = backupSongState;
      if (backupSongState) {
        startRecorder();
      } else {
        releaseSelected();
      }
      if (forwardMode) {
        sendControlEvent(94, (byte) (backupSongState ? 1 : 0), -1, -1, false);
      }
    }
  }

  /**
   * Zeroes the transpose of every synth track not locked against it and sends that change on each
   * track's controller.
   */
  public void releaseModulation(int triggerFlag) {
    OscState[] tracks = currentPattern.tracks;
    int length = tracks.length;
    for (int index = 0; index < length; index++) {
      ModeSetting track = tracks[index];
      if (!track.transposeLocked && track.transpose != 0) {
        track.transpose = 0;
        sendSynthParam(index, 13, (byte) 0, -1, triggerFlag, false);
      }
    }
  }

  public void startRecorder() {
    new DelayedTask(0, stopCallback);
  }

  public void sendSynthNote(int track, int note, int value) {
    sendSynthNoteEvent(track, note, value, -1, -1, false);
  }

  /**
   * Clamps the swing amount to 50..75 and rebuilds the timing arrays.
   */
  public void setStepCount(int requestedSteps) {
    int value = requestedSteps <= 75 ? (requestedSteps < 50 ? 50 : requestedSteps) : 75;
    if (getSwingStep() != value) {
      currentPattern.pending = value;
      recalcTiming();
    }
  }

  public void clearPendingNotes() {
    pendingNotes.clear();
  }

  /**
   * Resets position and looping and releases transpose. It then applies any pending switch at
   * once, or clears the queue and seeks the pattern to the start. With restoreTempo and the free
   * tempo in use, the effective base tempo is stored and humanize and swing offsets are zeroed.
   */
  public void stopPlayback(boolean restartSong, boolean loopLimit, boolean stopRecording, boolean restoreTempo) {
    if (stopRecording) {
      recordEnabled = false;
    }
    paused = false;
    startDeferred = false;
    tempoDirty = false;
    resetPlayback(restartSong);
    setLoop(false);
    releaseModulation(0);
    if (hasPendingNote) {
      int pattern = pendingPattern.pattern;
      switchPatternAt(pattern, 0, 0);
      sendPatternChange(pattern, 0, 0);
    } else {
      resetCounters();
      pendingSteps.clear();
      pendingPattern.reset();
      currentPattern.seek(stepIndex, timingStep);
    }
    sequenceStepBack = false;
    if (returnPending > 0) {
      returnPending = 0;
    }
    if (useTempoValue && restoreTempo) {
      storeTempoValue();
      resetTempoState();
    }
  }

  /**
   * Sends the note on the track's synth port. When the control port is enabled, it also sends a
   * mirror on that port through the note controller list.
   */
  public void sendSynthNoteEvent(int track, int note, int value, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.noteOutMask & 0x10) == 16) {
      queueMidi(Limits.synthPorts[track], track == selectedPart ? Limits.selectedSynthPort : defaultPart, 2, note, value,
          offset, step, swung);
      if (Limits.controlPort.isEnabled()) {
        int controller = MidiMap.synthNoteController(track);
        int index = MidiMap.noteControllers.indexOf(controller);
        if (index != -1) {
          queueMidi(Limits.controlPort, defaultPart, 2, index, value, offset, step, swung);
        }
      }
    }
  }

  public abstract void onSongWrapped();

  public void resetToLatency() {
    playbackPosition = getLatencyTicks();
  }

  /**
   * The pattern, sequence, tempo, swing, effect, mix and pitch-bend helpers all map an id to a
   * global controller and queue a control change on the control port with a mapped value. Unmapped
   * ids send nothing.
   */
  public void sendPatternControl(int controllerId, byte value, int clipIndex, int offset, int step) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int type = MidiMap.patternController(controllerId, clipIndex);
      if (type != -1) {
        int index = MidiMap.globalControllers.indexOf(type);
        if (index != -1) {
          queueMidi(Limits.controlPort, defaultPart, 3, index, MidiMap.globalValue(type, value), offset, step, false);
        }
      }
    }
  }

  /**
   * Switching modes first stops a paused transport, or turns recording off while playing. When
   * entering song mode, the pattern at the song index is played; if stopAtSongEnd is set and the
   * index is at or past the last step, the song first rewinds to step 0.
   */
  public void setSongMode(boolean value, boolean forwardMode) {
    if (value != songMode) {
      if (isPaused()) {
        stopPlayback(false, loopLimitActive, true, false);
      } else if (recordEnabled) {
        toggleRecord();
      }

      songMode = value;
      if (returnPending > 0) {
        returnPending = 0;
      }

      if (value) {
        int pending = sequenceIndex;
        int part;
        if (pending != -1) {
          if (stopAtSongEnd) {
            int length = song.length;
            if (length > 0 && pending >= length - 1) {
              sequenceIndex = 0;
              pending = 0;
            }
          }
          part = song.steps[pending].pattern;
        } else {
          part = -1;
        }

        if (part != -1) {
          if (playing) {
            playSongStep(part, true);
          } else {
            switchPatternAt(part, 0, 0);
            sendPatternChange(part, 0, 0);
          }
        }
      }

      if (forwardMode) {
        sendControlEvent(89, (byte) (value ? 1 : 0), -1, -1, false);
      }
    }
  }

  /**
   * Cycles the flags of a queued switch: none, then immediate, then immediate with keep-position,
   * then back to none.
   */
  public void toggleNote(SongStep pending) {
    boolean immediate = pending.immediate;
    if (immediate && pending.keepPosition) {
      pending.immediate = false;
      pending.keepPosition = false;
      return;
    }
    if (immediate && !pending.keepPosition) {
      pending.immediate = true;
      pending.keepPosition = true;
      return;
    }
    pending.immediate = true;
    pending.keepPosition = false;
  }

  /**
   * Stops the transport but leaves the engine paused, and the shown position is set back to the
   * engine's own counters. Clearing the delayed MIDI queues, stopping voices and returning pooled
   * events is deferred by a short delayed task. An active loop limit is cancelled.
   */
  public void stopAll(boolean notify) {
    playing = false;
    paused = true;
    if (notify) {
      notifyPlaybackStop();
    }
    if (recordEnabled) {
      clearPendingNotes();
      clearPendingFlags();
    }
    setBeatIndex(stepIndex);
    setSwingValue(timingStep);
    currentNoteStep = noteStep;
    currentTimingStep = timingStep;
    new DelayedTask(25, new Callback() {
      @Override
      public void execute() {
        SequencerEngine.getNoteOnQueue(SequencerEngine.this).clear();
        SequencerEngine.getNoteOffQueue(SequencerEngine.this).clear();
        SequencerEngine.this.currentPattern.stopVoices();
        SequencerEngine.this.currentPattern.resetVoices();
        Iterator iterator = SequencerEngine.getMidiSequence(SequencerEngine.this).iterator();
        while (iterator.hasNext()) {
          ((MidiEvent) iterator.next()).release();
        }
      }
    });
    if (songMode) {
      setSelectedSongPart(sequenceIndex);
    }
    System.gc();
    if (loopLimitActive) {
      loopLimitActive = false;
      firstLoopPending = false;
    }
  }

  public void sendSequenceControl(int controllerId, byte value, int clipIndex, int offset, int step) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int type = MidiMap.sequenceController(controllerId, clipIndex);
      if (type != -1) {
        int index = MidiMap.globalControllers.indexOf(type);
        if (index != -1) {
          queueMidi(Limits.controlPort, defaultPart, 3, index, MidiMap.globalValue(type, value), offset, step, false);
        }
      }
    }
  }

  /**
   * The stop-quantize grid is recomputed from the percentage at once.
   */
  public void setStopQuantize(int value) {
    stopQuantizeAmount = value;
    recalcStopQuantize();
  }

  public void sendControlEvent(int controllerId, byte value, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int index = MidiMap.globalControllers.indexOf(controllerId);
      if (index != -1) {
        queueMidi(Limits.controlPort, defaultPart, 3, index, MidiMap.globalValue(controllerId, value), offset, step, swung);
      }
    }
  }

  /**
   * Freezing snapshots the effective tempo, offset included. Unfreezing writes it back through
   * setTempo without rescaling the position.
   */
  public void setTempoFrozen(boolean frozen) {
    if (frozen != tempoFrozen) {
      if (frozen) {
        tempoBeforeLock = getTempoSeconds();
        tempoFrozen = true;
        return;
      }
      tempoFrozen = false;
      setTempo(tempoBeforeLock, false, false);
    }
  }

  public TrackSet createPattern() {
    return newPattern(false);
  }

  /**
   * Acts as a toggle: when already playing, it posts stopAll to the background task queue.
   * Otherwise it takes a queued solo request as the first switch, rewinds or resumes the playhead,
   * and in song mode starts the current song step. With a frozen tempo and no force, the start is
   * only deferred unless playback resumes mid-pattern. syncPending is set so the shown position
   * waits for the delayed playhead.
   */
  public void startPlayback(boolean notify, boolean force, boolean fromToggle) {
    resetDrift();
    if (playing) {
      BackgroundTasks.post(new Runnable() {
        @Override
        public void run() {
          SequencerEngine.this.stopAll(notify);
        }
      });
      return;
    }

    SongStep heldPattern = null;
    // With hold on, the first queued slot starts at once and the next queued request becomes the
    // pending switch; without hold, the first request itself becomes the pending switch.
    if (!hasPendingNote && soloOn && pendingSteps.size() > 0) {
      try {
        SongStep first = (SongStep) pendingSteps.poll();
        if (holdFlag && first.pattern >= 0) {
          int pattern = first.pattern;
          activePattern = pattern;
          switchPattern(patterns[pattern], 0, 0);
          queueLoopCount = 1;
          if (pendingSteps.size() > 0) {
            heldPattern = (SongStep) pendingSteps.poll();
          }
        } else {
          heldPattern = first;
        }
      } catch (NoSuchElementException ignored) {
      }
    }

    if (paused) {
      if (stepIndex == 0 && timingStep == 0) {
        resetPlayhead();
        if (songMode && recordEnabled && songRecord) {
          appendSongStep(false, false);
        }
      } else {
        resetDriftState();
      }
    } else {
      resetPlayhead();
      if (songMode) {
        int index = sequenceIndex;
        if (index != -1) {
          // The song index steps back one, wrapping to the last step, so the pattern-end advance
          // lands on the same step after the queued switch. sequenceStepBack lets stopAndFinish
          // undo it.
          if (heldPattern != null) {
            if ((sequenceIndex = index - 1) < 0) {
              sequenceIndex = song.length - 1;
            }
            sequenceStepBack = true;
          } else {
            playSongStep(song.steps[index].pattern, true);
          }
        }
      }
    }

    boolean wasPaused = paused;
    boolean frozen = tempoFrozen;
    if (frozen) {
      if (force) {
        startDeferred = false;
      } else if (!wasPaused || playbackPosition == 0L) {
        startDeferred = true;
        tempoDirty = true;
        return;
      }
    }
    syncPending = true;
    playing = true;
    paused = false;
    if (!frozen) {
      tempoDirty = true;
    }
    if (heldPattern != null) {
      pendingPattern = heldPattern;
      hasPendingNote = true;
    }
    if (notify) {
      if (wasPaused) {
        long position = playbackPosition;
        // Resuming off a bar boundary sends the stop marker instead of the start message.
        if (position != 0L && position % stepLengthNs != 0L) {
          sendStopMarker();
          return;
        }
      }
      sendStartMessage(stepIndex, timingStep);
    }
  }

  /**
   * Sends the slot both as a program change and as a global control change, each only if its
   * output mask allows it.
   */
  public void sendPatternChange(int part, int offset, int step) {
    if (Limits.midiEnabled && (Limits.programOutMask & 0x10) == 16) {
      queueMidi(Limits.controlPort, defaultPart, 4, part, -1, offset, step, false);
    }
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int index = MidiMap.globalControllers.indexOf(93);
      if (index != -1) {
        queueMidi(Limits.controlPort, defaultPart, 3, index, part, offset, step, false);
      }
    }
  }

  /**
   * Locking captures the current base tempo; unlocking zeroes humanize and swing offsets. The
   * position is rescaled only if the effective tempo moved.
   */
  public void setTempoLock(boolean locked) {
    float currentTempo = getTempoSeconds();
    tempoLocked = locked;
    if (locked) {
      captureTempo();
    } else {
      resetTempoState();
    }
    float newTempo = getTempoSeconds();
    if (currentTempo != newTempo) {
      applyTempoScale(newTempo, currentTempo);
    }
  }

  /**
   * forceDefault skips both the startup file and its cached copy.
   */
  public TrackSet newPattern(boolean forceDefault) {
    if (!forceDefault && loadStartupPattern && defaultPresetPending) {
      loadStartupFile();
    }
    if (!forceDefault) {
      TrackSet pattern = startupPattern;
      if (pattern != null) {
        return PatternCopier.copy(pattern);
      }
    }
    return createDefaultPattern();
  }

  public void sendTempoControl(int controllerId, byte value, int offset, int step) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int type = MidiMap.tempoController(controllerId);
      if (type != -1) {
        int index = MidiMap.globalControllers.indexOf(type);
        if (index != -1) {
          queueMidi(Limits.controlPort, defaultPart, 3, index, MidiMap.globalValue(type, value), offset, step, false);
        }
      }
    }
  }

  /**
   * While playing, the reset waits for updateStepCounters at the next pattern boundary.
   */
  public void resetCounters() {
    if (playing) {
      countersResetPending = true;
      return;
    }
    patternLoopCount = 0;
    queueLoopCount = 0;
  }

  public void decrementHold() {
    if (--holdCount <= 0) {
      holdCount = 0;
      partDirty[selectedPart] = false;
    }
    holdActive = false;
  }

  /**
   * While playing it flips recording, clearing half-recorded values when turning it off. When
   * stopped, turning it on also marks the transport paused, so canRecord lets toggleRecordOrStart
   * start playback.
   */
  public void toggleRecord() {
    boolean wasPlaying = playing;
    boolean wasRecording = recordEnabled;
    if (wasPlaying) {
      if (wasRecording) {
        clearPendingNotes();
        clearPendingFlags();
      }
      recordEnabled ^= true;
      return;
    }
    if (!wasRecording) {
      recordEnabled = true;
      paused = true;
      return;
    }
    if (wasRecording) {
      recordEnabled = false;
    }
  }

  public void sendSwingControl(int controllerId, byte value, int offset, int step) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int type = MidiMap.swingController(controllerId);
      if (type != -1) {
        int index = MidiMap.globalControllers.indexOf(type);
        if (index != -1) {
          queueMidi(Limits.controlPort, defaultPart, 3, index, MidiMap.globalValue(type, value), offset, step, false);
        }
      }
    }
  }

  public void stopWithSave(boolean keepVoices, boolean notify, boolean fromUser) {
    stopAndFinish(keepVoices, notify, fromUser, true);
  }

  /**
   * The selected part's held flag is only cleared once its hold count runs out; any other part is
   * cleared at once.
   */
  public void releasePartHold(int index) {
    if (index == selectedPart) {
      if (--holdCount <= 0) {
        holdCount = 0;
        partDirty[index] = false;
      }
      return;
    }
    partDirty[index] = false;
  }

  /**
   * Writes a live note onto the nearest step of the current bar. A step that rounds up to span
   * falls on step 0 of the next bar, wrapping to bar 0, or of the same bar when looping; for
   * example, 15.6 with span 16 becomes step 0. A value of -128 leaves slot 14 unchanged. The note
   * is only played back when latency is low.
   */
  public void setNoteValue(int trackIndex, byte value, byte forVelocity, boolean forwardValue, boolean forwardVelocity) {
    int bar = beatIndex;
    TrackSet pattern = currentPattern;
    ParamRef pref = pattern.tracks[trackIndex];
    int step = (int) (swingValue + 0.5f);
    int span = pattern.span;

    if (step < 0) {
      step = span - 1;
      if (!restartFlag && --bar < 0) {
        bar = pattern.bars - 1;
      }
    } else if (step == span) {
      if (!restartFlag) {
        bar++;
        if (bar == pattern.bars) {
          bar = 0;
        }
      }
      step = 0;
    }

    try {
      NoteEvent event = pref.steps[bar][step];
      event.active = true;
      event.tied = false;
      event.setNote(forVelocity);

      if (value != -128) {
        event.values[14] = value;
      }

      if (hasNotes()) {
        sendNoteEvent(trackIndex, value, forVelocity, forwardValue, forwardVelocity);
      }
    } catch (NullPointerException | IndexOutOfBoundsException ignored) {
    }
  }

  public void sendStopMarker() {
    if (Limits.midiEnabled && (Limits.transportOutMask & 0x10) == 16) {
      sendRawControl(103);
    }
  }

  /**
   * Stops playback, or when already stopped, schedules a voice stop after the latency plus 10.
   * Whether a solo request was queued is read before stopPlayback clears the queue. A step back
   * made by startPlayback is then undone, and song mode switches to the song step's pattern. The
   * position is rescaled if the restored tempo differs.
   */
  public void stopAndFinish(boolean keepVoices, boolean notify, boolean fromUser, boolean stopRecording) {
    float currentTempo = getTempoSeconds();
    boolean restartSong;
    if (playing) {
      stopAll(notify);
      restartSong = false;
    } else {
      if (!keepVoices) {
        new DelayedTask((int) getLatencyNs() + 10, new Callback() {
          @Override
          public void execute() {
            SequencerEngine.this.currentPattern.stopVoices();
            SequencerEngine.this.currentPattern.resetVoices();
          }
        });
      }
      restartSong = true;
    }

    boolean queued = soloOn && (pendingSteps.size() > 0 || hasPendingNote && pendingPattern.pattern >= 0);
    boolean steppedBack = sequenceStepBack;
    stopPlayback(restartSong, keepVoices, stopRecording, true);

    if (steppedBack && queued) {
      int next = sequenceIndex + 1;
      sequenceIndex = next;
      if (next > song.length - 1) {
        sequenceIndex = 0;
        next = 0;
      }
      setSelectedSongPart(next);
    }

    if (songMode) {
      Song song = this.song;
      int length = song.length;
      if (length > 0) {
        int index = sequenceIndex;
        if (index >= 0 && index <= length - 1) {
          int pattern = song.steps[index].pattern;
          activePattern = pattern;
          switchPattern(patterns[pattern], 0, 0);
          sendPatternChange(pattern, 0, 0);
        }
      }
    }

    float finalTempo = getTempoSeconds();
    if (currentTempo != finalTempo) {
      applyTempoScale(finalTempo, currentTempo);
    }
  }

  public void clearMarkerFlag() {
    markerFlag = false;
  }

  /**
   * A step of -1 means the last step of the previous bar, wrapping to the last bar.
   */
  public void setVoiceSlot(int paramId, int beatIndex, int stepIndex) {
    if (stepIndex < 0) {
      stepIndex = getBeatWidth() - 1;
      if (--beatIndex < 0) {
        beatIndex = getBeatCount() - 1;
      }
    }
    currentPattern.tracks[paramId].steps[beatIndex][stepIndex].active = true;
  }

  public abstract void sendNoteRaw(MidiPort port, MidiPort altPort, int type, int data1, int data2);

  /**
   * Stops the recorder and, if anything was captured, flushes and closes the raw stream. It then
   * rereads the temporary file, writes a WAV file whose header takes its data length from the
   * input's available bytes, and deletes the temporary file. Formats 0 and 1 scale with the
   * recorder levels, with and without the flag, and any other format copies unchanged. Failures
   * close what is open and are rethrown unchecked.
   */
  public void saveInstantRecording(SaveProgress progress) {
    Recorder recorder = AppContext.instance.recorder;
    Recorder.Session session = recorderState;
    if (session == null) {
      recorder.stop();
      UserLog.error("ERROR: Unable to save instant recording");
      return;
    }
    String tmpPath = session.directory + "/tmp.rec";
    String outPath = session.directory + "/" + session.name + PresetStrings.getExtension(8);
    DataOutputStream recordStream = null;
    DataInputStream input = null;
    DataOutputStream output = null;
    try {
      recordStream = session.stream;
      recorder.stop();
      if (session.getLength() == 0) {
        recordStream.close();
      } else {
        recorder.flush(recordStream);
        recordStream.close();
        input = AudioDefaults.files.openInput(tmpPath);
        WavHeader header = new WavHeader(session.sampleRate, session.channels, session.bitsPerSample, false,
            input.available(), false, session.encoding);
        output = FileUtils.openOutput(outPath, false);
        int format = session.format;
        if (format == 0) {
          WavWriter.writeScaled(input, output, header, recorder.levels, true, progress);
        } else if (format == 1) {
          WavWriter.writeScaled(input, output, header, recorder.levels, false, progress);
        } else {
          WavWriter.writeCopy(input, output, header, progress);
        }
        try {
          input.close();
        } catch (IOException ignored) {
        }
        try {
          output.close();
        } catch (IOException ignored) {
        }
      }
      new File(tmpPath).delete();
    } catch (Exception e) {
      try {
        if (recordStream != null) {
          recordStream.close();
        }
        if (input != null) {
          input.close();
        }
        if (output != null) {
          output.close();
        }
      } catch (IOException ignored) {
      }
      throw new RuntimeException(e);
    } finally {
      closeRecording();
    }
  }

  public void clearStopMarkers() {
    markerPending = false;
    frozenPosition = false;
  }

  /**
   * Early input truncates position minus 0.25, so 3.2 lands on step 2. Otherwise the position is
   * rounded, so 3.7 lands on step 4. The bar wraps the same way as in setNoteValue.
   */
  public void setLiveHiresValue(ParamRef ref, int paramId, short value, boolean early) {
    int bar = beatIndex;
    TrackSet pattern = currentPattern;
    float position = swingValue;
    int step = (int) (early ? position - 0.25f : position + 0.5f);
    int span = pattern.span;
    if (step < 0) {
      step = span - 1;
      if (!restartFlag && --bar < 0) {
        bar = pattern.bars - 1;
      }
    } else if (step == span) {
      boolean loop = restartFlag;
      step = 0;
      if (!loop) {
        bar++;
        if (bar == pattern.bars) {
          bar = 0;
        }
      }
    }
    ref.steps[bar][step].setHiresValue(paramId, value);
  }

  /**
   * With a non-negative step, delay compensation on and the transport playing, the event is taken
   * from the pool and queued to be sent when the delayed playhead reaches that step. Otherwise it
   * goes out at once; the many callers that pass -1 therefore always send immediately.
   */
  public void queueMidi(MidiPort port, MidiPort altPort, int type, int data1, int data2, int offset, int step, boolean swung) {
    if (step >= 0 && Limits.midiDelayCompensation && playing) {
      MidiEvent event = (MidiEvent) midiSequence.obtain();
      event.offset = offset;
      event.step = step;
      event.port = port;
      event.altPort = altPort;
      event.type = type;
      event.data1 = data1;
      event.data2 = data2;
      if (swung) {
        noteOnQueue.add(event);
        return;
      }
      noteOffQueue.add(event);
      return;
    }
    sendNoteRaw(port, altPort, type, data1, data2);
  }

  /**
   * Runs stopWithSave with keepVoices false on the background task queue instead of the calling
   * thread.
   */
  public void stopLater(boolean resetPlayback, boolean recordState) {
    BackgroundTasks.post(new Runnable() {
      @Override
      public void run() {
        SequencerEngine.this.stopWithSave(false, resetPlayback, recordState);
      }
    });
  }

  /**
   * Mirror of advanceBySteps for moving back. On wrapping below bar 0, the position is carried
   * into the last bar; for example, 2 bars of 2e9 at bar 0, 0.1e9, moved back 0.3e9 gives bar 1 at
   * 3.8e9.
   */
  public final void retreatBySteps(long frames) {
    int stepIndex = this.stepIndex;
    long stepLength = this.stepLengthNs;
    long pos = playbackPosition - frames;
    long relative = pos - (stepIndex * stepLength);
    if (relative < 0L) {
      int stepCount = currentPattern.bars;
      if (--stepIndex < 0) {
        stepIndex += stepCount;
        pos = relative + (stepLength * stepCount);
      }
    }
    this.stepIndex = stepIndex;
    playbackPosition = pos;
    extraTicks = 0L;
  }

  /**
   * Same grid rules as setStepValue, for a 16-bit parameter.
   */
  public void setHiresStepValue(ParamRef ref, int paramId, short value, int bar, int step, boolean fillAll) {
    if (step < 0) {
      step = getBeatWidth() - 1;
      if (--bar < 0) {
        bar = getBeatCount() - 1;
      }
    }
    if (fillAll) {
      TrackSet pattern = currentPattern;
      int bars = pattern.bars;
      int span = pattern.span;
      // No automation yet: start it with the current value on every step
      if (ref.findHiresAutomation(paramId, bar, step, bars, span) == -32640) {
        ref.enableAutomation();
        short current = ref.getHiresValue(paramId);
        for (int b = 0; b < bars; b++) {
          for (int s = 0; s < span; s++) {
            ref.steps[b][s].setHiresValue(paramId, current);
          }
        }
      }
    }
    ref.steps[bar][step].setHiresValue(paramId, value);
    if (Limits.interpolateSteps) {
      ref.interpolateHires(bar, currentPattern.bars, step, paramId, Limits.interpolationMode);
    }
  }

  public abstract void sendRawControl(int controllerId);

  /**
   * Same save sequence as saveInstantRecording, using the audio context's recorder. On failure it
   * also stops playback without keeping voices before closing streams and rethrowing.
   */
  public void saveInstantRecordingAndStop(SaveProgress progress) {
    Recorder recorder = AudioDefaults.audio.recorder;
    Recorder.Session session = recorderState;
    if (session == null) {
      recorder.stop();
      UserLog.error("ERROR: Unable to save instant recording");
      return;
    }
    String tmpPath = session.directory + "/tmp.rec";
    String outPath = session.directory + "/" + session.name + PresetStrings.getExtension(8);
    DataOutputStream recordStream = null;
    DataInputStream input = null;
    DataOutputStream output = null;
    try {
      recordStream = session.stream;
      recorder.stop();
      if (session.getLength() == 0) {
        recordStream.close();
      } else {
        recorder.flush(recordStream);
        recordStream.close();
        input = AudioDefaults.files.openInput(tmpPath);
        WavHeader header = new WavHeader(session.sampleRate, session.channels, session.bitsPerSample, false,
            input.available(), false, session.encoding);
        output = FileUtils.openOutput(outPath, false);
        int format = session.format;
        if (format == 0) {
          WavWriter.writeScaled(input, output, header, recorder.levels, true, progress);
        } else if (format == 1) {
          WavWriter.writeScaled(input, output, header, recorder.levels, false, progress);
        } else {
          WavWriter.writeCopy(input, output, header, progress);
        }
        try {
          input.close();
        } catch (IOException ignored) {
        }
        try {
          output.close();
        } catch (IOException ignored) {
        }
      }
      new File(tmpPath).delete();
    } catch (Exception e) {
      stopWithSave(true, false, false);
      try {
        if (recordStream != null) {
          recordStream.close();
        }
        if (input != null) {
          input.close();
        }
        if (output != null) {
          output.close();
        }
      } catch (IOException ignored) {
      }
      throw new RuntimeException(e);
    } finally {
      closeRecording();
    }
  }

  /**
   * The trigger is built for immediate playback when stopped, queued for the next buffer, and
   * optionally echoed as MIDI.
   */
  public void sendControlChange(int part, byte value, boolean notify) {
    SequencerEvent event = currentPattern.hosts[part].createTrigger(value, !playing);
    if (event != null) {
      eventQueue.add(event);
    }
    if (notify) {
      sendPartValue(part, value);
    }
  }

  /**
   * Records a live parameter change at the nearest step. If the step rounds up past the current
   * one, the value is parked in pending.current and that step is blanked for transferPendingValues
   * to fill when it is reached. Otherwise it is written now and noted in held. The following
   * step's old value is saved into pending.next and the step blanked; for example, position 5.7
   * parks the value for step 6 and blanks step 7.
   */
  public void recordLiveValue(ParamRef ref, int paramId, byte value, boolean early) {
    int bar = beatIndex;
    TrackSet pattern = currentPattern;
    float position = swingValue;
    int step = (int) (early ? position - 0.25f : 0.5f + position);
    int nextBar = 0;
    boolean nextStepValue;
    // Rounded up to the next step: keep the value pending until that step is reached
    if (step > (int) position) {
      ValueBuffer pending = ref.pendingValues;
      pending.current[paramId] = value;
      pending.held[paramId] = -128;
      nextStepValue = true;
    } else {
      nextStepValue = false;
    }
    int span = pattern.span;
    if (step < 0) {
      step = span - 1;
      if (!restartFlag && --bar < 0) {
        bar = pattern.bars - 1;
      }
    } else if (step == span) {
      if (!restartFlag) {
        bar++;
        if (bar == pattern.bars) {
          bar = 0;
        }
      }
      step = 0;
    }
    try {
      NoteEvent[][] steps = ref.steps;
      if (nextStepValue) {
        steps[bar][step].values[paramId] = -128;
      } else {
        steps[bar][step].values[paramId] = value;
        ValueBuffer pending = ref.pendingValues;
        pending.held[paramId] = value;
        pending.current[paramId] = -128;
      }
      // nextBar keeps its initial 0 when stepping past the last bar, so the following step wraps
      // to the start of the pattern.
      int next = step + 1;
      if (next == span) {
        next = 0;
        if (!restartFlag) {
          bar++;
          if (bar != pattern.bars) {
            nextBar = bar;
          }
        } else {
          nextBar = bar;
        }
      } else {
        nextBar = bar;
      }
      byte[] following = ref.pendingValues.next;
      // An earlier save is kept unless this step holds a real value to save.
      if (following[paramId] == -128 || steps[nextBar][next].values[paramId] != -128) {
        following[paramId] = steps[nextBar][next].values[paramId];
      }
      steps[nextBar][next].values[paramId] = -128;
    } catch (NullPointerException | IndexOutOfBoundsException ignored) {
    }
  }

  /**
   * Raw transport controls share the timing-grid queue; only the type is filled in.
   */
  public void queueRawControl(int controllerId, int offset, int step) {
    if (step >= 0 && Limits.midiDelayCompensation && playing) {
      MidiEvent event = (MidiEvent) midiSequence.obtain();
      event.offset = offset;
      event.step = step;
      event.type = controllerId;
      noteOffQueue.add(event);
      return;
    }
    sendRawControl(controllerId);
  }

  /**
   * Converts the target playhead value into nanoseconds with the inverse of getPlayheadSeconds and
   * subtracts the current position. The difference is folded into plus or minus one cycle minus a
   * sub-step, then split into whole bars and a sub-step residual. For example, 2.3e9 with 2e9 bars
   * and 1.25e8 sub-steps gives 1 bar and a residual of 5e7. advanceClock applies the result once.
   */
  public void computeDrift(double newBpm) {
    long barLength = stepLengthNs;
    long stepLength = barLength / getBeatWidth();
    long position = frozenPosition ? savedPosition : playbackPosition;
    long cycle;
    if (restartFlag) {
      position -= stepIndex * barLength;
      cycle = barLength;
    } else {
      cycle = getBeatCount() * barLength;
    }

    long drift = (long) (cycle * newBpm / bpmValue) - position;
    long bound = cycle - stepLength;

    if (drift > bound) {
      drift -= cycle;
    } else if (drift < -bound) {
      drift += cycle;
    }

    long bars = drift > barLength ? drift / barLength : drift < -barLength ? drift / barLength : 0L;
    long remainder = bars == 0L ? drift : drift - barLength * bars;
    long steps = remainder > stepLength ? remainder / stepLength : remainder < -stepLength ? remainder / stepLength : 0L;
    long residual = steps != 0L ? remainder - steps * stepLength : remainder;

    driftTotal += drift;
    driftPending = drift;
    driftResidual = residual;
    driftSteps = (int) bars;
  }

  /**
   * The note trigger is built for immediate playback when stopped and queued for the next buffer.
   * notify also sends it as a drum note on.
   */
  public void sendDrumNote(int part, byte note, byte velocity, boolean notify) {
    SequencerEvent event = currentPattern.hosts[part].createNote(note, velocity, !playing);
    if (event != null) {
      eventQueue.add(event);
    }
    if (notify) {
      sendDrumNoteOn(part, note, velocity);
    }
  }

  /**
   * Writes the active slot into the next song step. When the song cannot take another step,
   * recording is toggled off instead. Appending from index -1 writes step 0 and calls
   * onSongWrapped.
   */
  public void appendSongStep(boolean immediate, boolean keepPosition) {
    int index = sequenceIndex;
    int next = index + 1;
    if (!song.canAppend(index)) {
      toggleRecord();
      return;
    }
    SongStep step = song.steps[next];
    step.pattern = activePattern;
    step.immediate = immediate;
    step.keepPosition = keepPosition;
    if (next == 0) {
      onSongWrapped();
    }
    sequenceIndex = next;
    markSwingUpdate();
  }

  public void sendStartMessage(int offset, int step) {
    if (Limits.midiEnabled && (Limits.transportOutMask & 0x10) == 16) {
      queueRawControl(101, offset, step);
    }
  }

  // Moves the playhead to the next bar or step boundary and returns the time until the next step
  public final long advanceTime(boolean force) {
    long barLength = stepLengthNs;
    long barEnd = (stepIndex + 1) * barLength;

    // A requested stop freezes the position at the request. In the boundary pass, if the bar end
    // is within one buffer plus the latency window, the stop is dropped and the position restored.
    // Otherwise the bar end is pulled in to the first stop-quantize boundary after the position;
    // with 2e9 bars, 16 sub-steps and 2 steps per grid, 2.6e9 in bar 1 stops at 2.75e9.
    if (markerPending) {
      if (!frozenPosition) {
        savedPosition = playbackPosition;
        frozenPosition = true;
      }
      if (force && barEnd - savedPosition < stepLengthTicks + latencyLimit) {
        playbackPosition = savedPosition;
        clearStopMarkers();
      } else {
        long quantizeLength = barLength * stopQuantizeSteps / getBeatWidth();
        long limitTime = stepLengthNs * stepIndex;
        do {
          limitTime += quantizeLength;
        } while (playbackPosition > limitTime);
        if (limitTime <= barEnd) {
          barEnd = limitTime;
        }
      }
    }

    // A boundary within the latency window counts as reached now. The skipped time is kept in
    // latencyOffset, which the second advanceClock pass subtracts.
    if (force) {
      long position = playbackPosition;
      if (barEnd - position < latencyLimit) {
        latencyOffset = barEnd - position;
        if (markerFlag) {
          markStopPending();
        }
        if (pendingReset) {
          pendingReset = false;
          currentPattern.applyReset();
        }
        // Decrementing the bar makes the next bar equal the current one, so a frozen stop or a
        // looping bar repeats it.
        if (frozenPosition) {
          savedPosition += barEnd - playbackPosition;
          releaseModulation(0);
          stepIndex--;
        } else if (restartFlag) {
          releaseModulation(0);
          stepIndex--;
        }

        int nextBar = stepIndex + 1;
        int barCount = getBeatCount();
        boolean queueing = soloOn;
        int nextSequence = -1;
        SongStep nextStep = null;

        // Pattern end: apply a pending switch, append to a recording song, follow the song to its
        // next step, or simply wrap. A song that runs out under a loop limit ends with the
        // sentinel duration.
        if (nextBar == barCount) {
          boolean hadQueued = queueing && (pendingSteps.size() > 0 || hasPendingNote && pendingPattern.pattern >= 0);
          releaseModulation(0);
          boolean keepPosition;
          boolean stopSong;
          if (hasPendingNote) {
            SongStep pending = pendingPattern;
            boolean immediate = pending.immediate;
            keepPosition = pending.keepPosition;
            int pattern = pending.pattern;
            switchPatternAt(pattern, 0, 0);
            sendPatternChange(pattern, 0, 0);
            if (songMode && recordEnabled && songRecord) {
              appendSongStep(immediate, keepPosition);
            }
            stopSong = false;
          } else if (recordEnabled && songRecord && songMode) {
            appendSongStep(false, false);
            stopSong = false;
            keepPosition = false;
          } else if (songMode) {
            int candidate = sequenceIndex + 1;
            Song song = this.song;
            int length = song.length;
            SongStep step;
            if (candidate < length) {
              step = song.steps[candidate];
            } else {
              step = null;
            }
            if (step == null) {
              if (loopLimitActive) {
                loopLimitActive = false;
                return 100000L;
              }
              if (length > 0) {
                // stopAtSongEnd holds the last song step and leaves song mode after the position
                // update; otherwise the song wraps to step 0.
                if (stopAtSongEnd) {
                  nextSequence = length - 1;
                  stopSong = true;
                  nextStep = step;
                } else {
                  nextStep = song.steps[0];
                  stopSong = false;
                  nextSequence = 0;
                }
              } else {
                stopSong = false;
              }
            } else {
              nextSequence = candidate;
              nextStep = step;
              stopSong = false;
            }
            int pattern;
            if (nextStep != null) {
              pattern = nextStep.pattern;
            } else {
              pattern = activePattern;
            }
            if (nextStep != null) {
              keepPosition = nextStep.keepPosition;
            } else {
              keepPosition = false;
            }
            sequenceIndex = nextSequence;
            if (pattern != activePattern) {
              sequenceMarker = nextSequence;
            } else if (nextSequence == 0) {
              sequenceMarker = 0;
              resetCounters();
            }
            switchPatternAt(pattern, 0, 0);
            sendPatternChange(pattern, 0, 0);
          } else {
            stopSong = false;
            keepPosition = false;
          }
          // keepPosition continues at the same bar index when the new pattern has that bar, and
          // otherwise starts at bar 0.
          if (keepPosition && nextBar < currentPattern.bars) {
            playbackPosition = stepLengthNs * nextBar;
          } else {
            playbackPosition = 0L;
            nextBar = 0;
          }
          updateStepCounters(hadQueued);
          if (stopSong) {
            setSongMode(false, true);
          }
          // The first pattern end under a loop limit only resets playhead and counters; later ones
          // count loopsRemaining down and end with the sentinel duration.
          if (loopLimitActive && !songMode) {
            if (firstLoopPending) {
              firstLoopPending = false;
              resetPlayhead();
              resetLoopCounters();
            } else if (--loopsRemaining <= 0) {
              loopLimitActive = false;
              return 100000L;
            }
          }
        } else if (hasPendingNote && pendingPattern.immediate) {
          boolean hadQueued = queueing && (pendingSteps.size() > 0 || hasPendingNote && pendingPattern.pattern >= 0);
          SongStep pending = pendingPattern;
          boolean immediate = pending.immediate;
          boolean keepPosition = pending.keepPosition;
          int pattern = pending.pattern;
          switchPatternAt(pattern, keepPosition ? nextBar : 0, 0);
          sendPatternChange(pattern, keepPosition ? nextBar : 0, 0);
          if (songMode && recordEnabled && songRecord) {
            appendSongStep(immediate, keepPosition);
          }
          if (keepPosition && nextBar < currentPattern.bars) {
            playbackPosition = stepLengthNs * nextBar;
          } else {
            playbackPosition = 0L;
            nextBar = 0;
          }
          updateStepCounters(hadQueued);
        } else if (songMode) {
          boolean hadQueued = soloOn && (pendingSteps.size() > 0 || hasPendingNote && pendingPattern.pattern >= 0);
          int candidate = sequenceIndex + 1;
          Song song = this.song;
          int length = song.length;
          SongStep step;
          if (candidate < length) {
            step = song.steps[candidate];
          } else {
            step = null;
          }
          boolean wrapped;
          if (step == null) {
            if (length > 0) {
              SongStep first = song.steps[0];
              if (stopAtSongEnd && first.immediate) {
                nextSequence = length - 1;
              } else {
                nextSequence = 0;
                nextStep = first;
              }
            }
            wrapped = true;
          } else {
            nextSequence = candidate;
            nextStep = step;
            wrapped = false;
          }
          if (nextStep != null ? nextStep.immediate : false) {
            int pattern = nextStep.pattern;
            boolean keepPosition = nextStep.keepPosition;
            if (wrapped && loopLimitActive) {
              loopLimitActive = false;
              return 100000L;
            }
            sequenceIndex = nextSequence;
            switchPatternAt(pattern, keepPosition ? nextBar : 0, 0);
            sendPatternChange(pattern, keepPosition ? nextBar : 0, 0);
            if (keepPosition && nextBar < currentPattern.bars) {
              playbackPosition = stepLengthNs * nextBar;
            } else {
              playbackPosition = 0L;
              nextBar = 0;
            }
            updateStepCounters(hadQueued);
          } else {
            playbackPosition = stepLengthNs * nextBar;
          }
        } else {
          playbackPosition = stepLengthNs * nextBar;
        }
        stepIndex = nextBar;
      }
    }

    // Finds the sub-step on each grid and the time already spent in it. Adding bar lengths keeps
    // that time from going negative.
    long relativeTime = playbackPosition - stepLengthNs * stepIndex;

    int noteIndex = findStepIndex(relativeTime, noteTimings);
    long noteTime;
    for (noteTime = relativeTime - sumStepLengths(noteIndex, noteTimings); noteTime < 0L; noteTime += stepLengthNs) {
    }

    int timingIndex = findStepIndex(relativeTime, stepTimings);
    long timingTime;
    for (timingTime = relativeTime - sumStepLengths(timingIndex, stepTimings); timingTime < 0L;
        timingTime += stepLengthNs) {
    }

    long noteLength = getStepLength(noteIndex, noteTimings);
    long timingLength = getStepLength(timingIndex, stepTimings);

    // A sub-step boundary within the latency window also counts as reached, and the index moves
    // past it.
    if (force) {
      long noteRemaining = noteLength - noteTime;
      int limit = latencyLimit;
      if (noteRemaining < limit) {
        latencyOffset = noteRemaining;
        noteIndex++;
        noteTime = 0L;
      }
      long timingRemaining = timingLength - timingTime;
      if (timingRemaining < limit) {
        latencyOffset = timingRemaining;
        timingIndex++;
        timingTime = 0L;
      }
    }

    if (noteStep != noteIndex) {
      noteStep = noteIndex;
    }
    if (timingStep != timingIndex) {
      timingStep = timingIndex;
    }

    // Returning 0 tells advanceClock to snap to the boundary and nextBuffer to render the grid or
    // grids recorded in timingMode.
    if (force) {
      if (noteTime == 0L && timingTime == 0L) {
        timingMode = 2;
        return 0L;
      }
      if (noteTime == 0L) {
        timingMode = 0;
        return 0L;
      }
      if (timingTime == 0L) {
        timingMode = 1;
        return 0L;
      }
    }

    advancePlayhead();

    long noteRemaining = noteLength - noteTime;
    long timingRemaining = timingLength - timingTime;
    if (noteRemaining < timingRemaining) {
      return noteRemaining;
    }
    return timingRemaining;
  }

  public Recorder.Session getRecorderState() {
    return recorderState;
  }

  public void setStepValue(ParamRef ref, int paramId, byte value, int bar, int step, boolean fillAll) {
    if (step < 0) {
      step = getBeatWidth() - 1;
      if (--bar < 0) {
        bar = getBeatCount() - 1;
      }
    }
    if (fillAll) {
      TrackSet pattern = currentPattern;
      int bars = pattern.bars;
      int span = pattern.span;
      // No automation yet: start it with the current value on every step
      if (ref.findAutomation(paramId, bar, step, bars, span) == -128) {
        ref.enableAutomation();
        byte current = ref.values[paramId];
        for (int b = 0; b < bars; b++) {
          for (int s = 0; s < span; s++) {
            ref.steps[b][s].values[paramId] = current;
          }
        }
      }
    }
    ref.steps[bar][step].values[paramId] = value;
    if (Limits.interpolateSteps) {
      ref.interpolateValues(bar, currentPattern.bars, step, paramId, Limits.interpolationMode);
    }
  }

  public void notifyPlaybackStop() {
    if (Limits.midiEnabled && (Limits.transportOutMask & 0x10) == 16) {
      sendRawControl(102);
    }
  }

  /**
   * Advances the playhead by at most one buffer. A zero result from a boundary pass snaps the
   * position exactly onto the boundary of the reached grid and returns zero frames. Otherwise the
   * time is converted to whole frames and back, so the position advances by exactly the rendered
   * amount; for example, 1,000,010 ns at 48000 Hz becomes 48 frames and 1,000,000 ns.
   */
  public final void advanceClock(boolean force, ClockResult result) {
    long remaining = advanceTime(force);
    long limit = stepLengthTicks;
    if (remaining > limit) {
      remaining = limit;
    }
    if (remaining == 0L && force) {
      int mode = timingMode;
      if (mode != 0) {
        if (mode == 1 || mode == 2) {
          playbackPosition = sumStepLengths(timingStep, stepTimings) + stepIndex * stepLengthNs;
        }
      } else {
        playbackPosition = sumStepLengths(noteStep, noteTimings) + stepIndex * stepLengthNs;
      }
      result.frames = 0;
      result.durationNs = 0L;
      return;
    }
    int rate = sampleRate;
    int frames = (int) (remaining * rate / 1000000000L);
    long duration = frames * 1000000000L / rate;
    // Drift computed by computeDrift is applied once: a negative residual in the boundary pass, a
    // positive one in the normal pass. It may shift the bar by whole bars, and an accumulated
    // drift over 10,000,000 ns also requests a pattern reset.
    if (force) {
      if (driftResidual < 0L) {
        duration += driftPending;
        driftPending = 0L;
        driftResidual = 0L;
        int steps = driftSteps;
        if (steps != 0) {
          int bar = stepIndex + steps;
          int bars = getBeatCount();
          if (bar >= bars) {
            bar -= bars;
          } else if (bar < 0) {
            bar += bars;
          }
          stepIndex = bar;
          driftSteps = 0;
        }
        long total = driftTotal;
        if ((total < 0L ? -total : total) > 10000000L) {
          driftTotal = 0L;
          resetDriftState();
        }
      }
    } else {
      duration -= latencyOffset;
      if (driftResidual > 0L) {
        duration += driftPending;
        driftPending = 0L;
        driftResidual = 0L;
        int steps = driftSteps;
        if (steps != 0) {
          int bar = stepIndex + steps;
          int bars = getBeatCount();
          if (bar >= bars) {
            bar -= bars;
          } else if (bar < 0) {
            bar += bars;
          }
          stepIndex = bar;
          driftSteps = 0;
        }
        long total = driftTotal;
        if ((total < 0L ? -total : total) > 10000000L) {
          driftTotal = 0L;
          resetDriftState();
        }
      }
    }
    playbackPosition += duration;
    if (frozenPosition) {
      savedPosition += duration;
    }
    result.frames = frames;
    result.durationNs = duration;
  }

  /**
   * The pattern's step value, the divisor in the bar length and in bpmValue.
   */
  public int getPartLength() {
    return currentPattern.step;
  }

  /**
   * Turns a held drum note into a note on its step, with its aged length and at least 1. Notes
   * that were never recorded as held are ignored.
   */
  public void releaseDrumNote(int part, byte note, boolean notify) {
    try {
      int index = pendingNotes.indexOfKey(note);
      if (index >= 0) {
        PendingNote pending = (PendingNote) pendingNotes.valueAt(index);
        pendingNotes.removeAt(index);
        NoteEvent event = pending.note;
        short length = pending.length;
        event.addNote(length < 1 ? (short) 1 : length, note, pending.velocity, (byte) 0);
      }
    } catch (IndexOutOfBoundsException | NullPointerException ignored) {
    }
  }

  public void sendEffectControl(int controllerId, byte value, int slot, int offset, int step) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int type = MidiMap.effectController(controllerId, slot);
      if (type != -1) {
        int index = MidiMap.globalControllers.indexOf(type);
        if (index != -1) {
          queueMidi(Limits.controlPort, defaultPart, 3, index, MidiMap.globalValue(type, value), offset, step, false);
        }
      }
    }
  }

  /**
   * Sets the synth's slot 14 to the note unless the note is -128; parts outside the synth range
   * are ignored. Unless stop is set, the live event follows.
   */
  public void sendNoteEvent(int part, byte note, byte value, boolean forward, boolean stop) {
    if (note != -128) {
      if (part >= Limits.synthTrackCount) {
        return;
      }
      currentPattern.tracks[part].synth.setParam(14, note);
    }

    if (!stop) {
      sendPolyPressure(part, value, forward);
    }
  }

  /**
   * Sources in precedence order: frozen tempo, captured locked tempo, free tempo value, then the
   * pattern's own tempo. tempoOffset is not included.
   */
  public float getTempo() {
    if (tempoFrozen) {
      return tempoBeforeLock;
    } else if (tempoLocked && lockedTempo > 0.0f) {
      return lockedTempo;
    } else {
      return useTempoValue ? tempoValue : currentPattern.gain;
    }
  }

  /**
   * Holds a live drum note on the nearest step until releaseDrumNote. A press in the second half
   * of a sub-step rounds up to the next step and starts with length 0, one step shorter than an
   * earlier press, because agePendingNotes counts the step still to come.
   */
  public void recordDrumNote(int part, byte note, byte velocity, boolean notify) {
    int bar = beatIndex;
    TrackSet pattern = currentPattern;
    ParamRef ref = pattern.hosts[part];
    float position = swingValue;
    float fraction = position - (int) position;
    int step = (int) (position + 0.5f);
    int span = pattern.span;
    if (step < 0) {
      step = span - 1;
      if (!restartFlag && --bar < 0) {
        bar = pattern.bars - 1;
      }
    } else if (step == span) {
      if (!restartFlag) {
        bar++;
        if (bar == pattern.bars) {
          bar = 0;
        }
      }
      step = 0;
    }
    ByteKeyMap notes = pendingNotes;
    try {
      if (fraction >= 0.5f) {
        notes.put(note, new PendingNote(ref.steps[bar][step], velocity, (short) 0));
      } else {
        notes.put(note, new PendingNote(ref.steps[bar][step], velocity, (short) 1));
      }
      if (hasNotes()) {
        sendDrumNote(part, note, velocity, notify);
      }
    } catch (IndexOutOfBoundsException | NullPointerException ignored) {
    }
  }

  public void sendEffectSlotControl(int controllerId, byte value, int slot, int offset, int step) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int type = MidiMap.effectSlotController(controllerId, slot);
      if (type != -1) {
        int index = MidiMap.globalControllers.indexOf(type);
        if (index != -1) {
          queueMidi(Limits.controlPort, defaultPart, 3, index, MidiMap.globalValue(type, value), offset, step, false);
        }
      }
    }
  }

  /**
   * Builds a live synth event sized to one sub-step for the part, queued for the next buffer.
   * notify also sends it as a note using the synth's current slot 14.
   */
  public void sendPolyPressure(int part, byte value, boolean notify) {
    if (part < Limits.synthTrackCount) {
      SequencerEvent event = currentPattern.tracks[part].createNoteEvent(!playing, stepFrames, part, value);
      if (event != null) {
        eventQueue.add(event);
      }
      if (notify) {
        sendSynthNote(part, ((ValueMapper) currentPattern.tracks[part].synth).getValue(14), value);
      }
    }
  }

  /**
   * Source latency in milliseconds plus the configured offset; stopAndFinish uses it as a delay.
   */
  public long getLatencyNs() {
    return songSource.latencyMs + Limits.latencyOffsetMs;
  }

  /**
   * An armed but stopped recording starts playback; otherwise recording is toggled.
   */
  public void toggleRecordOrStart(boolean notify) {
    if (canRecord()) {
      startPlayback(notify, false, true);
      return;
    }
    toggleRecord();
  }

  public void sendMixControl(int controllerId, byte value, int offset, int step) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int type = MidiMap.mixController(controllerId);
      if (type != -1) {
        int index = MidiMap.globalControllers.indexOf(type);
        if (index != -1) {
          queueMidi(Limits.controlPort, defaultPart, 3, index, MidiMap.globalValue(type, value), offset, step, false);
        }
      }
    }
  }

  /**
   * Starts a clock thread at the highest thread priority only if none is alive. It sends the clock
   * control once at once and again on every tick.
   */
  public synchronized void startClockThread() {
    if (Limits.midiEnabled && (Limits.clockOutMask & 0x10) == 16) {
      Thread existing = playbackThread;
      if (existing == null || !existing.isAlive()) {
        sendRawControl(100);
        Limits.ClockThread thread = new Limits.ClockThread(System.nanoTime()) {
          @Override
          public void tick() {
            SequencerEngine.this.sendRawControl(100);
          }
        };
        thread.setPriority(10);
        thread.start();
        playbackThread = thread;
      }
    }
  }

  public long getLatencyTicks() {
    return songSource.latencyNs + Limits.latencyOffsetNs;
  }

  public void sendPitchBendValue(int channelBit, byte note, int value, int aux) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int messageType = MidiMap.pitchBendController(channelBit);
      if (messageType != -1) {
        int index = MidiMap.globalControllers.indexOf(messageType);
        if (index != -1) {
          queueMidi(Limits.controlPort, defaultPart, 3, index, MidiMap.globalValue(messageType, note), value, aux, false);
        }
      }
    }
  }

  /**
   * When the active slot's stored pattern is not the one playing, activePattern is cleared so the
   * request is not seen as a repeat, and the stored pattern is played again. Any exception is
   * swallowed.
   */
  public void releaseSelected() {
    try {
      int index = activePattern;
      if (index != -1 && currentPattern != patterns[index]) {
        activePattern = -1;
        playSongStep(index, true);
      }
    } catch (Exception ignored) {
    }
  }

  public TrackSet getCurrentPattern() {
    return currentPattern;
  }

  /**
   * tempoOffset is humanize times stepRatio plus swing times 15. For example, 0.5 × 4 + 0.2 × 15
   * adds 5 to the tempo. The position is rescaled when the effective tempo changes.
   */
  public final void updateTempoLock() {
    float currentTempo = getTempoSeconds();
    tempoOffset = tempoFraction * stepRatio + swingFraction * 15.0f;
    float updatedTempo = getTempoSeconds();
    if (currentTempo != updatedTempo) {
      applyTempoScale(updatedTempo, currentTempo);
    }
  }

  public void sendDrumEffectParam(int track, int slot, byte value, int param, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int controller = MidiMap.drumEffectController(slot, param);
      if (controller != -1) {
        int index = MidiMap.drumControllers.indexOf(controller);
        if (index != -1) {
          queueMidi(Limits.drumPorts[track], track == selectedDrumPart ? Limits.selectedDrumPort : defaultPart, 3, index,
              MidiMap.drumValue(controller, value), offset, step, swung);
        }
      }
    }
  }

  /**
   * A deferred reset wins over counting. Both counters restart at 0 instead of reaching
   * Integer.MAX_VALUE, and the queue counter only counts when a solo request was queued.
   */
  public void updateStepCounters(boolean queued) {
    if (countersResetPending) {
      countersResetPending = false;
      patternLoopCount = 0;
      queueLoopCount = 0;
      return;
    }
    if (++patternLoopCount == Integer.MAX_VALUE) {
      patternLoopCount = 0;
    }
    if (queued && ++queueLoopCount == Integer.MAX_VALUE) {
      queueLoopCount = 0;
    }
  }

  @Override
  public abstract void setParameter(int index, byte value, boolean notify, boolean force);

  public FilterState getSelectedDrumTrack() {
    return currentPattern.hosts[selectedDrumPart];
  }

  /**
   * Drum send helpers mirror the synth ones, using drum controller lists and ports, with the
   * selected drum port as the alternate for the selected drum part.
   */
  public void sendDrumModParam(int track, int slot, byte value, int param, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int controller = MidiMap.drumModController(slot, param);
      if (controller != -1) {
        int index = MidiMap.drumControllers.indexOf(controller);
        if (index != -1) {
          queueMidi(Limits.drumPorts[track], track == selectedDrumPart ? Limits.selectedDrumPort : defaultPart, 3, index,
              MidiMap.drumValue(controller, value), offset, step, swung);
        }
      }
    }
  }

  @Override
  public ParamSet nextBuffer() {
    ParamSet buffer = outputBuffer;
    if (playing) {
      ClockResult result = tempoSource;
      long seek = extraTicks;
      if (seek != 0L) {
        if (seek > 0L) {
          advanceBySteps(seek);
        } else {
          retreatBySteps(-seek);
        }
      }
      advanceClock(true, result);
      // Zero frames means a boundary was reached: the MIDI event pool is reset, and a step-value
      // change deferred by recalcTiming is now applied to the drum hosts.
      if (result.frames == 0) {
        if (Limits.midiEnabled) {
          midiSequence.reset();
        }
        boolean lastBar = restartFlag || stepIndex == currentPattern.bars - 1;
        if (rebuildPending) {
          int oldLength = lastStepCount;
          int partLength = getPartLength();
          FilterState[] hosts = currentPattern.hosts;
          int count = Limits.drumTrackCount;
          for (int k = 0; k < count; k++) {
            hosts[k].updatePartLength(oldLength, partLength);
          }
          lastStepCount = partLength;
          rebuildPending = false;
        }
        int mode = timingMode;
        if (mode != 0) {
          if (mode != 1) {
            if (mode == 2) {
              // The accent flag marks every quantizeSteps-th sub-step across the pattern; bar 1
              // with 16 sub-steps, timing step 4 and a grid of 2 gives 20 % 2 = 0, so it is
              // accented.
              boolean accent = (timingStep + stepIndex * getBeatWidth()) % quantizeSteps == 0;
              currentPattern.render(buffer, stepIndex, noteStep, lastBar, true, stepFrames,
                  getScaledStepLength(noteStep, noteTimings), partDirty, accent);
              currentPattern.render(buffer, stepIndex, timingStep, lastBar, false, stepFrames,
                  getScaledStepLength(timingStep, stepTimings), partDirty, accent);
              MixerUnit unit = mixer;
              if (!unit.disabled) {
                unit.render(buffer, stepIndex, timingStep, true);
              }
              if (recordEnabled) {
                agePendingNotes();
              }
            }
          } else {
            boolean accent = (timingStep + stepIndex * getBeatWidth()) % quantizeSteps == 0;
            currentPattern.render(buffer, stepIndex, timingStep, lastBar, false, stepFrames,
                getScaledStepLength(timingStep, stepTimings), partDirty, accent);
            if (recordEnabled) {
              agePendingNotes();
            }
          }
        } else {
          boolean accent = (noteStep + stepIndex * getBeatWidth()) % quantizeSteps == 0;
          currentPattern.render(buffer, stepIndex, noteStep, lastBar, true, stepFrames,
              getScaledStepLength(noteStep, noteTimings), partDirty, accent);
        }
        advanceClock(false, result);
      }
      int frames = result.frames;
      buffer.frames = frames < 0 ? 0 : frames;
      buffer.durationNs = result.durationNs;
    } else {
      buffer.frames = bufferFrames;
      buffer.durationNs = stepLengthTicks;
    }
    EventArray queue = eventQueue;
    int count = queue.count;
    if (count > 0) {
      SequencerEvent[] events = (SequencerEvent[]) queue.items;
      for (int k = 0; k < count; k++) {
        SequencerEvent event = events[k];
        if (event != null) {
          buffer.events.add(event);
        }
        events[k] = null;
      }
      eventQueue.count = 0;
    }
    return buffer;
  }

  public OscState getSelectedSynthTrack() {
    return currentPattern.tracks[selectedPart];
  }

  /**
   * Recomputes quantizeSteps from quantizeAmount; findNearestStepDown gives the details.
   */
  public final void recalcDrift() {
    quantizeSteps = findNearestStepDown(quantizeAmount, getPartLength());
  }

  /**
   * A controller of -999 is sent as a type 5 message with the value scaled from -100..100 and no
   * second data byte.
   */
  public void sendDrumParam(int track, int controller, byte value, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      if (controller == -999) {
        queueMidi(Limits.drumPorts[track], track == selectedDrumPart ? Limits.selectedDrumPort : defaultPart, 5,
            MidiMap.scale((short) value, -100, 100), -1, offset, step, swung);
        return;
      }
      int index = MidiMap.drumControllers.indexOf(controller);
      if (index != -1) {
        queueMidi(Limits.drumPorts[track], track == selectedDrumPart ? Limits.selectedDrumPort : defaultPart, 3, index,
            MidiMap.drumValue(controller, value), offset, step, swung);
      }
    }
  }

  /**
   * Copies the base tempo from its highest-precedence source into tempoValue.
   */
  public final void storeTempoValue() {
    if (tempoFrozen) {
      tempoValue = tempoBeforeLock;
      return;
    }
    if (tempoLocked) {
      tempoValue = lockedTempo;
      return;
    }
    tempoValue = currentPattern.gain;
  }

  public void sendDrumMappedParam(int track, int param, byte value, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int controller = MidiMap.drumMappedController(param);
      if (controller != -1) {
        if (controller == -999) {
          queueMidi(Limits.drumPorts[track], track == selectedDrumPart ? Limits.selectedDrumPort : defaultPart, 5,
              MidiMap.scale((short) value, -100, 100), -1, offset, step, swung);
          return;
        }
        int index = MidiMap.drumControllers.indexOf(controller);
        if (index != -1) {
          queueMidi(Limits.drumPorts[track], track == selectedDrumPart ? Limits.selectedDrumPort : defaultPart, 3, index,
              MidiMap.drumValue(controller, value), offset, step, swung);
        }
      }
    }
  }

  /**
   * Adds tempoOffset to the base tempo and clamps the sum to 20..999.
   */
  public float getTempoSeconds() {
    float value = getTempo() + tempoOffset;
    if (value > 999.0f) {
      return 999.0f;
    }
    if (value < 20.0f) {
      return 20.0f;
    }
    return value;
  }

  public void sendDrumExtraParam(int track, int param, byte value, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.ccOutMask & 0x10) == 16) {
      int controller = MidiMap.drumExtraController(param);
      if (controller != -1) {
        int index = MidiMap.drumControllers.indexOf(controller);
        if (index != -1) {
          queueMidi(Limits.drumPorts[track], track == selectedDrumPart ? Limits.selectedDrumPort : defaultPart, 3, index,
              MidiMap.drumValue(controller, value), offset, step, swung);
        }
      }
    }
  }

  /**
   * Returns the first sub-step whose cumulative end lies past the time, wrapping through the
   * timing array. With 125 ms steps, 300 ms gives 2; with swung 187.5 and 62.5 ms steps, 300 ms
   * also gives 2. Zero or negative times give 0.
   */
  public final int findStepIndex(long relativeTime, long[] timings) {
    int index = 0;
    long total = 0L;
    while (true) {
      total += getStepLength(index, timings);
      if (total > relativeTime) {
        return index;
      }
      index++;
    }
  }

  public void refreshTiming() {
    updateTiming(false);
  }

  public void sendPartValue(int part, int note) {
    sendPartValueEvent(part, note, -1, -1, false);
  }

  /**
   * Same walk as findStepIndex, but returns the fractional position; 300 ms with 125 ms steps
   * gives 2.4.
   */
  public final float interpolate(long relativeTime, long[] timings) {
    long total = 0L;
    int index = 0;

    while (true) {
      long step = getStepLength(index, timings);
      long next = total + step;
      if (next > relativeTime) {
        return index + (float) ((relativeTime - total) / (double) step);
      }
      total = next;
      index++;
    }
  }

  /**
   * Sets bpmValue to the sub-steps in the timing cycle, or one bar while looping, divided by the
   * step value. A change, or forceDrift, sets tempoDirty unless the tempo is frozen, and a change
   * also sets lengthChanged.
   */
  public void updateTiming(boolean forceDrift) {
    int beatWidth = getBeatWidth();
    int partLength = getPartLength();
    double duration = restartFlag
        ? (double) beatWidth
        : getBeatCount() * beatWidth;
    double previous = bpmValue;
    if ((bpmValue = duration / partLength) != previous) {
      if (!tempoFrozen) {
        tempoDirty = true;
      }
      lengthChanged = true;
      return;
    }
    if (forceDrift && !tempoFrozen) {
      tempoDirty = true;
    }
  }

  public void sendPartValueEvent(int part, int note, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.noteOutMask & 0x10) == 16) {
      queueMidi(Limits.drumPorts[part], part == selectedDrumPart ? Limits.selectedDrumPort : defaultPart, 1, note, 0,
          offset, step, swung);
    }
  }

  public int getBeatWidth() {
    return currentPattern.span;
  }

  public final void recalcStopQuantize() {
    stopQuantizeSteps = findNearestStepDown(stopQuantizeAmount, getPartLength());
  }

  public void sendDrumNoteOn(int part, int note, int velocity) {
    sendDrumNoteOnEvent(part, note, velocity, -1, -1, false);
  }

  public int getBeatCount() {
    return currentPattern.bars;
  }

  /**
   * Releases every stored pattern, the playing one and the mixer.
   */
  public void clearPatterns() {
    for (TrackSet pattern : patterns) {
      if (pattern != null) {
        pattern.release();
      }
    }
    TrackSet pattern = currentPattern;
    if (pattern != null) {
      pattern.release();
    }
    MixerUnit unit = mixer;
    if (unit != null) {
      unit.release();
    }
  }

  public void sendDrumNoteOnEvent(int part, int note, int velocity, int offset, int step, boolean swung) {
    if (Limits.midiEnabled && (Limits.noteOutMask & 0x10) == 16) {
      queueMidi(Limits.drumPorts[part], part == selectedDrumPart ? Limits.selectedDrumPort : defaultPart, 0, note,
          velocity, offset, step, swung);
    }
  }

  /**
   * With the flag set, an active slot resolves to the playing pattern instead of the stored one.
   */
  public TrackSet getPatternAt(int index, boolean useCurrentForActivePart) {
    if (useCurrentForActivePart && isPartActive(index)) {
      return currentPattern;
    }
    return patterns[index];
  }

  public void onIdle() {
  }

  /**
   * Changes the pattern's step value. With applyToPattern, the bars and sub-steps are rescaled and
   * the content converted; otherwise only the step value is set, and the default sub-steps apply
   * when the beat unit changes. Timing, mixer length and both quantize grids are then recomputed.
   */
  public void setTimeSignature(int noteValue, boolean applyToPattern) {
    // Values outside 1..12, except 14 and 16, fall back to 4.
    if (noteValue < 1
        || noteValue > 12
            && noteValue != 14
            && noteValue != 16) {
      noteValue = 4;
    }

    int oldNoteValue = getPartLength();
    if (oldNoteValue == noteValue) {
      return;
    }

    int oldBeatCount = getBeatWidth();
    int oldSubBeats = getBeatCount();

    if (applyToPattern) {
      // Ratio of the old grid to its step value; 2 bars of 16 with step 4 gives 8.
      float currentRatio = (float) (oldBeatCount * oldSubBeats) / oldNoteValue;

      int targetSteps = Limits.convertStepsPerBeat(oldNoteValue, noteValue, oldBeatCount);
      float oldAudibilityBase = Limits.getBeatUnit(oldNoteValue);
      float targetAudibilityBase = Limits.getBeatUnit(noteValue);
      float divisionRatio = 1.0f;

      if (targetAudibilityBase > oldAudibilityBase && targetSteps < oldBeatCount) {
        divisionRatio = 2.0f;
      } else if (targetAudibilityBase < oldAudibilityBase && targetSteps > oldBeatCount) {
        divisionRatio = 0.5f;
      }

      int targetBeats = Limits.convertBars(oldNoteValue, noteValue, oldSubBeats, divisionRatio);
      if (targetBeats == oldSubBeats) {
        int oldLevel = Limits.getSubdivision(oldNoteValue);
        int targetLevel = Limits.getSubdivision(noteValue);
        if (targetLevel > oldLevel) {
          int candidate = targetLevel * targetSteps / oldLevel;
          while (candidate > 16 && candidate > targetSteps) {
            candidate /= 2;
          }
          targetSteps = candidate;
        } else if (targetLevel < oldLevel) {
          int candidate = targetSteps * targetLevel / oldLevel;
          if ((float) targetSteps * targetLevel / oldLevel == candidate) {
            targetSteps = candidate;
          }
        }
      }

      float noteValueFloat = noteValue;
      float targetComputedSteps = targetSteps * targetBeats / noteValueFloat;
      float targetRatioShift = targetComputedSteps / currentRatio;
      float currentRatioShift = currentRatio / targetComputedSteps;

      if (targetRatioShift > 1.0f && targetRatioShift == (int) targetRatioShift) {
        int intShift = (int) targetRatioShift;
        if (targetBeats % intShift == 0) {
          targetBeats /= intShift;
        } else if (targetSteps % intShift == 0) {
          targetSteps /= intShift;
        }
      } else if (currentRatioShift > 1.0f) {
        int intShift = (int) currentRatioShift;
        if (currentRatioShift == intShift) {
          targetBeats *= intShift;
        }
      }

      // Trades bars for sub-steps while sub-steps are at most 8 and bars are even, then halves
      // bars down to 8 or fewer; for example, 6 sub-steps over 4 bars becomes 12 over 2.
      while (targetSteps <= 8 && targetBeats % 2 == 0) {
        targetSteps *= 2;
        targetBeats /= 2;
      }

      while (targetBeats > 8) {
        targetBeats /= 2;
      }

      // Growth happens before convertTimeSignature and shrinking after it, so the conversion
      // always runs on a grid at least as large as both the old and the new one.
      if (targetBeats > oldSubBeats) {
        setBeatsPerPattern(targetBeats);
      }
      if (targetSteps > oldBeatCount) {
        setStepsPerBeat(targetSteps);
      }

      float stretch = Limits.getStepsPerBeatRatio(oldNoteValue, noteValue, oldBeatCount);
      float beatStretch = Limits.getBarsRatio(oldNoteValue, noteValue, oldSubBeats);
      float stretchStep = stretch * beatStretch / noteValueFloat;
      float stretchRatioShift = stretchStep / currentRatio;
      float stretchCurrentRatioShift = currentRatio / stretchStep;

      if (stretchRatioShift > 1.0f && stretchRatioShift == (float) (int) stretchRatioShift) {
        float shift = (int) stretchRatioShift;
        if (beatStretch % shift == 0.0f) {
          beatStretch /= shift;
        } else if (stretch % shift == 0.0f) {
          stretch /= shift;
        }
      } else if (stretchCurrentRatioShift > 1.0f) {
        float shift = (int) stretchCurrentRatioShift;
        if (stretchCurrentRatioShift == shift) {
          beatStretch *= shift;
        }
      }

      while (stretch <= 8.0f && beatStretch % 2.0f == 0.0f) {
        stretch *= 2.0f;
        beatStretch /= 2.0f;
      }

      currentPattern.convertTimeSignature(noteValue, oldSubBeats, targetBeats, beatStretch, oldBeatCount, targetSteps,
          stretch);
      if (targetBeats < oldSubBeats) {
        setBeatsPerPattern(targetBeats);
      }
      if (targetSteps < oldBeatCount) {
        setStepsPerBeat(targetSteps);
      }
    } else {
      currentPattern.setTimeSignature(noteValue);
      if (Limits.getBeatUnit(noteValue) != Limits.getBeatUnit(oldNoteValue)) {
        setStepsPerBeat(Limits.getDefaultStepsPerBeat(noteValue));
      }
    }

    recalcTiming();
    refreshTiming();
    mixer.setPartLength(noteValue);
    recalcDrift();
    recalcStopQuantize();
    song.touch();
  }

  public int getSwingStep() {
    return currentPattern.pending;
  }

  public void onTempoUpdate() {
    onTempoChanged(bpmValue, getPlayheadSeconds());
  }

  public void setTempoValue(float requestedTempo) {
    setTempo(requestedTempo, true, true);
  }

  /**
   * A drum press waiting for release: the step it was recorded on, its length in steps as counted
   * by agePendingNotes, and its velocity.
   */
  public static class PendingNote {
    public NoteEvent note;
    public short length;
    public byte velocity;

    public PendingNote(NoteEvent note, byte velocity, short length) {
      this.note = note;
      this.length = length;
      this.velocity = velocity;
    }
  }
}
