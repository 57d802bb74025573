/*
 * Sequences one track. It keeps a fixed set of pattern slots and one active pattern. It turns
 * tempo, rate, width and swing into step lengths in nanoseconds, and it moves a nanosecond
 * position through them for each audio block. The audio side calls processBlock, which uses
 * advanceSamples and computeNextEvent to find the next swung or straight step boundary, renders
 * the active pattern there and then passes the pending events to the block. Pattern switches wait
 * in nextSwitch and switchQueue until the end of the pattern or, when armed, the next bar, and in
 * song mode each switch closes a time-range record while recording. While playing with scheduled
 * output, MIDI goes into two step-keyed queues that updateStep drains; setup must run before
 * initPatterns, and most methods expect activePattern to be set.
 */
package unnamed;

import com.jalvilix.audio.composer.MidiEvent;
import com.jalvilix.audio.composer.SequencerEvent;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Sequencer {
   /**
    * Window, in the same nanosecond units as position, within which computeNextEvent takes an
    * upcoming bar or step boundary early; every instance shares it.
    */
   public static int lookaheadNanos = 50000;
   public static boolean driftSnapDisabled;
   /**
    * One result holder that every processBlock call reuses, so its fields only hold the latest
    * call's slice.
    */
   public static final TimeSlice scratch = new TimeSlice();
   public static final MidiPort DEFAULT_PORT = MidiPort.DEFAULT;
   /**
    * Playback position in nanoseconds from the start of bar 0: stepPosition * loopLength plus the
    * offset inside the current bar.
    */
   public long position;
   public SourceHost song;
   public int resolution;
   /**
    * Length of one bar (one row of width steps) in nanoseconds, rebuilt by updateSwing; tempo 120,
    * rate 4, width 16 gives 6e10 / 120 / 4 * 16 = 2,000,000,000.
    */
   public long loopLength;
   /**
    * Audio frames in one straight step, derived from resolution in updateSwing and passed to every
    * render call.
    */
   public int sampleBlock;
   /**
    * Straight step length divided by 2,000,000, so half a step in milliseconds; a 125,000,000 ns
    * step gives 62.
    */
   public long timeSpan;
   public int voiceCount;
   public ValueLatch noteBuffer;
   public ValueLatch[] noteBuffers;
   public SoundSource fxSource;
   /**
    * Whole pattern length as bars * width / rate, the unit in which advanceTime receives its
    * target; 8 bars of 16 at rate 4 give 32.0.
    */
   public double loopSamples;
   public boolean pendingReset;
   public int loopsRemaining;
   public boolean loopLimited;
   public boolean playing;
   public boolean recording;
   public boolean resumable;
   public boolean rateChanged;
   public boolean switchCommitted;
   public float tempo;
   /**
    * Current bar (row) index, 0 to activePattern.steps - 1; position is kept consistent with it.
    */
   public int stepPosition;
   /**
    * Swung-lane step index inside the current bar, written by computeNextEvent.
    */
   public int stepA;
   /**
    * Straight-lane step index inside the current bar, written by computeNextEvent.
    */
   public int stepB;
   /**
    * Which lane reached a boundary on the last advancing computeNextEvent: 0 swung only, 1
    * straight only, 2 both; advanceSamples and processBlock branch on it.
    */
   public int mode;
   /**
    * Bar reported to the host, changed only through setPatternStep.
    */
   public int patternIndex;
   /**
    * Integer step reported to the host, changed only through setPatternBank.
    */
   public int bank;
   /**
    * Fractional step last accepted by setPatternBank; the record and note methods round it to pick
    * the target cell.
    */
   public float bankPosition;
   /**
    * Set when playback starts; while set, setPatternStep and setPatternBank keep the shown values
    * until the computed position agrees with them, and updateStep sends no scheduled MIDI.
    */
   public boolean switchPending;
   /**
    * Last swung step seen by updateStep, used to detect when that lane moves on.
    */
   public int stepStateA;
   public ObjectPool eventPool;
   /**
    * Last straight step seen by updateStep, used to detect when that lane moves on.
    */
   public int stepStateB;
   public CopySource activePattern;
   public CopySource[] patterns;
   /**
    * Slot that activePattern belongs to, or -1 while a replacement of that slot is waiting to be
    * switched in.
    */
   public int activeIndex;
   public PatternCache patternCache;
   public boolean running = false;
   public boolean paused = false;
   /**
    * Song record opened at a switch and closed by pushPending; null when no record is open.
    */
   public TimeRange.TimeRangeResult pendingSwitch = null;
   public boolean coreReady = false;
   public boolean initialized = false;
   /**
    * Counts completed passes of the pattern through advanceCounter and wraps to 0 at
    * Integer.MAX_VALUE.
    */
   public int counter = 0;
   /**
    * While playing, markPending defers the counter reset to the next advanceCounter call by
    * setting this.
    */
   public boolean counterResetPending = false;
   /**
    * Swung duration of each step in nanoseconds; only the first Limits.periodCount(rate) entries
    * are used, and getPeriod wraps the index over them.
    */
   public long[] swingPeriods = new long[12];
   /**
    * Straight duration of each step; updateSwing fills all used entries with the same step length.
    */
   public long[] stepPeriods = new long[12];
   /**
    * Events collected for the next block; processBlock moves them into the block and empties the
    * list.
    */
   public final EventList pendingEvents = new EventList(SequencerEvent.class, 100);
   public boolean unusedFlag = false;
   public boolean unusedOption = false;
   public boolean snapDisabled = false;
   /**
    * Running sum of every sync correction from advanceTime; when its magnitude passes 10,000,000,
    * advanceSamples clears it and requests a refresh.
    */
   public long tickCounter = 0L;
   /**
    * Last correction from advanceTime in nanoseconds, added to the next slice by advanceSamples.
    */
   public long driftStep = 0L;
   /**
    * Sub-step part of the last correction; its sign decides whether advanceSamples applies the
    * correction before or after rendering.
    */
   public long driftRemainder = 0L;
   /**
    * Whole bars contained in the last correction, added to stepPosition with wrap-around.
    */
   public int driftSteps = 0;
   /**
    * Track kind, 0 to 4, which selects the instrument, pattern class and casts throughout; -1
    * until setup runs.
    */
   public int type = -1;
   public Instrument instrument = null;
   public int channel = -1;
   /**
    * Notes pressed while recording, keyed by note number and waiting for noteReleased or expiry.
    */
   public KeyedList heldNotes = new KeyedList(20);
   /**
    * Distance by which the last boundary was taken early inside the lookahead window; the second
    * advanceSamples pass subtracts it.
    */
   public long lookaheadOffset = 0L;
   public boolean refreshPending = false;
   public boolean startPending = false;
   public boolean cueActive = false;
   public int lastRate = 0;
   public boolean dirty = false;
   /**
    * Further pattern switches queued while paused, taken in order after nextSwitch.
    */
   public RingQueue switchQueue = new RingQueue(32);
   /**
    * Switch to apply at the next chance: pattern, armed for next-bar switching, keepPosition for
    * continuing at the same bar.
    */
   public PatternSwitch nextSwitch = new PatternSwitch();
   /**
    * Tells whether nextSwitch holds a live request.
    */
   public boolean switchQueued = false;
   // Keeps a copy of the edited active pattern in its slot.
   public final EffectBank snapshotTask = new EffectBank() {
      @Override
      public void execute() {
         try {
            Sequencer sequencer = Sequencer.this;
            int index = sequencer.activeIndex;
            // Skipped when activeIndex is -1. Otherwise the slot gets a duplicate, so while
            // running the slot and activePattern are separate objects, which restoreActive uses to
            // decide whether to switch back.
            if (index != -1) {
               sequencer.patterns[index] = PatternCopier.duplicate(sequencer.activePattern);
            }
         } catch (Exception e) {
         }
      }
   };
   /**
    * Clipboard-style state for pastePattern, swapPatterns and copyPatterns; clearPending resets
    * all four fields together.
    */
   public boolean copyHold = false;
   public int copySourceIndex = -1;
   public CopyOptions copyOptions = null;
   /**
    * Optional subset of tracks to copy; null copies whole patterns.
    */
   public int[] copyTracks = null;
   /**
    * Scheduled MIDI tied to swung steps, ordered by insertion and drained by updateStep when the
    * swung step matches.
    */
   public RingQueue nextOnEvents = new RingQueue(512);
   /**
    * Scheduled MIDI tied to straight steps, including realtime messages, drained by updateStep
    * when the straight step matches.
    */
   public RingQueue nextOffEvents = new RingQueue(512);
   public final AbstractSequencer host;
   public boolean muted;
   public boolean soloed;
   /** Raised while tracks load their sounds; the engine starts no channel load meanwhile. */
   public static boolean loading;
   /** Raised by the engine's channel load until it completes. */
   public boolean ready;
   /** Where this track's takes start in an export, in steps. */
   public int startOffset;

   /**
    * Only stores the host; setup and then initPatterns must run before the sequencer can play.
    */
   public Sequencer(AbstractSequencer host) {
      this.host = host;
   }

   /**
    * Static accessors that the anonymous tasks in enterPlayback use to reach the queues and the
    * pool.
    */
   public static RingQueue onEventsOf(Sequencer sequencer) {
      return sequencer.nextOnEvents;
   }

   public static RingQueue offEventsOf(Sequencer sequencer) {
      return sequencer.nextOffEvents;
   }

   public static ObjectPool eventPoolOf(Sequencer sequencer) {
      return sequencer.eventPool;
   }

   public static int patternCount() {
      return Limits.patternSlots + 1;
   }

   /**
    * For each parameter index, moves recorded values from the latch into cell [bar][step], with
    * -128 meaning empty. A value waiting in next is written and consumed. Otherwise a held marker
    * is cleared and the cell keeps its value. Otherwise a carried value is written back and
    * consumed. Example: next -128 and held 50 clear held, and the cell is left as it is.
    */
   public static void transferNotes(ParamRef ref, int bar, int step) {
      ValueLatch latch = ref.latch;
      byte[] next = latch.next;
      byte[] held = latch.held;
      byte[] carry = latch.carry;
      int length = next.length;
      for (int index = 0; index < length; index++) {
         byte value = next[index];
         if (value != -128) {
            ref.cells[bar][step].values[index] = value;
            next[index] = -128;
         } else if (held[index] != -128) {
            held[index] = -128;
         } else {
            byte carried = carry[index];
            if (carried != -128) {
               ref.cells[bar][step].values[index] = carried;
               carry[index] = -128;
            }
         }
      }
   }

   /**
    * Walks the periods until it finds the one containing offset and returns its index plus the
    * fraction already passed. With every period 125,000,000 and offset 312,500,000, step 2 starts
    * at 250,000,000, so the result is 2.5.
    */
   public final float fractionalStep(long offset, long[] periods) {
      int index = 0;
      long start = 0L;
      while (true) {
         long period = getPeriod(index, periods);
         long end = start + period;
         if (end > offset) {
            // The division is in double before narrowing, so large nanosecond values keep their
            // precision until the final float.
            return (float) index + (float) ((double) (offset - start) / period);
         }
         index++;
         start = end;
      }
   }

   public void resetDrift() {
      tickCounter = 0L;
      driftStep = 0L;
      driftRemainder = 0L;
      driftSteps = 0;
   }

   /**
    * Out-of-range tempos become the nearest bound, 20 or 999, before the comparison, so setting 5
    * on a track already at 20 does nothing.
    */
   public void setTempo(float tempo, boolean notify) {
      if (tempo > 999.0F) {
         tempo = 999.0F;
      } else if (tempo < 20.0F) {
         tempo = 20.0F;
      }
      if (getTempo() != tempo) {
         float previous = getClampedTempo();
         this.tempo = tempo;
         // With notify false only the field changes; position, step periods and the pattern's
         // tempo stay as they were.
         if (notify) {
            onTempoChanged(getClampedTempo(), previous);
         }
      }
   }

   /**
    * Passes the active pattern's bar count and width so the reference can resolve bar and step
    * into a cell.
    */
   public short readShortAt(int param, ParamRef ref, int bar, int step) {
      CopySource pattern = activePattern;
      return ref.getShort(param, bar, step, pattern.steps, pattern.width);
   }

   public void clearDirty() {
      dirty = false;
   }

   /**
    * Leaving pause drops every queued switch and the pending nextSwitch, because the chained
    * switches only apply while paused.
    */
   public void setPaused(boolean paused) {
      if (paused != this.paused) {
         this.paused = paused;
         if (!paused) {
            switchQueue.clear();
            switchQueued = false;
            nextSwitch.reset();
         }
      }
   }

   public byte readByteAt(int param, ParamRef ref, int bar, int step) {
      CopySource pattern = activePattern;
      return ref.getByte(param, bar, step, pattern.steps, pattern.width);
   }

   /**
    * Forgets the copy source, options, hold flag and track subset together.
    */
   public final void clearPending() {
      copySourceIndex = -1;
      copyOptions = null;
      copyHold = false;
      copyTracks = null;
   }

   /**
    * Makes pattern the active one at bar and step. The outgoing pattern is suspended if a slot
    * still holds it, or else deactivated and disposed because nothing else holds it. Position is
    * rescaled if the tempo differs, then step timing and geometry are rebuilt and the host is
    * told.
    */
   public void switchPattern(CopySource pattern, int bar, int step) {
      CopySource previous = activePattern;
      if (pattern == previous) {
         return;
      }
      // Restarts the loop counter now, or at the next loop pass while playing.
      markPending();
      if (previous != null) {
         boolean stored = false;
         // Identity check over all slots; a pattern replaced by storePatternSlot no longer matches
         // and is disposed.
         for (CopySource slot : patterns) {
            if (slot == previous) {
               stored = true;
               break;
            }
         }
         if (stored) {
            previous.suspend();
         } else {
            previous.deactivate();
            previous.dispose();
         }
      }
      float previousTempo;
      // Before initPatterns finishes, -1 marks that there is no previous tempo, so position is not
      // rescaled.
      if (initialized) {
         previousTempo = getClampedTempo();
      } else {
         previousTempo = -1.0F;
      }
      if (playing && Limits.midiOut) {
         // Shift scheduled events to the new pattern width.
         int shift = pattern.width - activePattern.width;
         if (shift != 0) {
            Iterator onIterator = nextOnEvents.iterator();
            while (onIterator.hasNext()) {
               ((MidiEvent) onIterator.next()).step += shift;
            }
            Iterator offIterator = nextOffEvents.iterator();
            while (offIterator.hasNext()) {
               ((MidiEvent) offIterator.next()).step += shift;
            }
         }
      }
      activePattern = pattern;
      float newTempo = getClampedTempo();
      // The last argument is true only when MIDI output is on and bit 0x10 of the controller flags
      // is set.
      pattern.activate(newTempo, bar, step, Limits.midiOut && (Limits.ccFlags & 0x10) == 16);
      // Keeps the same musical position: at 120 moving to 60, position doubles.
      if (previousTempo != -1.0F && previousTempo != newTempo) {
         scaleBase(previousTempo, newTempo);
      }
      // Width, rate and swing may differ in the new pattern, so both step tables and loopSamples
      // are rebuilt after activePattern changes.
      updateSwing();
      updateGeometry();
      host.onPatternChanged(this);
   }

   public int getPatternWidth() {
      return activePattern.width;
   }

   /**
    * Rewinds to bar 0 step 0 and clears drift. Calling setPatternStep(0) and setPatternBank(0)
    * also updates the display, and setPatternStep reports 0 even when already shown.
    */
   public void flushPattern() {
      position = 0L;
      lookaheadOffset = 0L;
      resetDrift();
      stepPosition = 0;
      setPatternStep(0);
      stepA = 0;
      stepB = 0;
      setPatternBank(0.0F);
      stepStateA = 0;
      stepStateB = 0;
   }

   /**
    * Values wrap: -1 selects the last bar and steps selects bar 0. Position moves by whole bars
    * and keeps its offset inside the bar.
    */
   public void setStep(int step) {
      int steps = activePattern.steps;
      if (step < 0) {
         step = steps - 1;
      } else if (step >= steps) {
         step = 0;
      }
      int current = stepPosition;
      if (step != current) {
         long length = loopLength;
         // Example: loopLength 2,000,000,000, bar 1, position 2,500,000,000, target 3 gives
         // 2,500,000,000 - 2,000,000,000 + 6,000,000,000 = 6,500,000,000.
         position = position - current * length + length * step;
         stepPosition = step;
         // While playing, updateStep updates the display from position instead.
         if (!playing) {
            setPatternStep(step);
         }
      }
   }

   public int getPatternSteps() {
      return activePattern.steps;
   }

   /**
    * Replaces slot index with a fresh pattern into which the slot's content is copied. The copy
    * uses options with pattern and track settings turned off.
    */
   public void duplicatePattern(int index, CopyOptions options) {
      CopySource fresh = createPattern();
      CopySource source = patterns[index];
      // The active pattern is committed first so its current edits are part of what is copied.
      if (index == activeIndex) {
         activePattern.commit();
      }
      CopyOptions copy = options.duplicate();
      copy.disablePatternSettings();
      copy.disableTrackSettings();
      PatternCopier.copyInto(source, fresh, copy, null);
      // storePattern reactivates the slot if it is the active one.
      storePattern(fresh, index);
      markNotesChanged();
   }

   /**
    * Updates the shown bar. While switchPending is set the shown bar stays, and the pending flag
    * clears only once the requested bar equals it. Otherwise only 0 to 7 are accepted.
    */
   public void setPatternStep(int index) {
      int current = patternIndex;
      int shown;
      if (switchPending) {
         if (index == current) {
            switchPending = false;
         }
         shown = current;
      } else if (index >= 0 && index < 8) {
         patternIndex = index;
         shown = index;
      } else {
         shown = current;
      }
      // The host hears about every change and also about any request for bar 0 while 0 is shown,
      // so a rewind from flushPattern is always reported.
      if (current == shown && (index != 0 || current != 0)) {
         return;
      }
      host.onPatternStepChanged(this, index);
   }

   /**
    * Always the slot's object; while running, that can be a snapshot rather than activePattern.
    */
   public CopySource getPattern(int index) {
      return getPatternOrActive(index, false);
   }

   /**
    * Clears a duplicate and stores it, leaving the old slot object to storePatternSlot to dispose
    * or switch away from.
    */
   public void clearPattern(int index) {
      CopySource copy = PatternCopier.duplicate(getPattern(index));
      copy.clear();
      storePattern(copy, index);
      markNotesChanged();
   }

   /**
    * Updates the shown step from a fractional position, truncating to target, with 0 to 15
    * accepted. It reports bank changes to the host and turns the type-0 cue on or off.
    */
   public void setPatternBank(float value) {
      int current = bank;
      boolean wasPending = switchPending;
      int target = (int) value;
      int shown;
      boolean stillPending;
      // While switchPending is set the shown step stays; reaching the shown step clears the flag
      // and always takes the reporting branch below.
      if (wasPending) {
         if (target == current) {
            switchPending = false;
            shown = current;
            stillPending = false;
         } else {
            shown = current;
            stillPending = wasPending;
         }
      } else if (target >= 0 && target < 16) {
         bank = target;
         bankPosition = value;
         stillPending = wasPending;
         shown = target;
      } else {
         shown = current;
         stillPending = wasPending;
      }
      // Nothing changed on screen: the cue is released when stopped or once the position is at
      // least half a step past target, for example 5.7 against 5.
      if (shown == current && (!wasPending || stillPending)) {
         if (cueActive && type == 0 && (!playing || value - target >= 0.5F)) {
            host.onCueChanged(this, false);
            cueActive = false;
         }
      } else {
         host.onBankChanged(this, current, shown);
         // A changed step while playing raises the cue when the host follows this track and the
         // cell at the shown bar and step is active.
         if (playing && !cueActive && type == 0 && host.isFollowing(this)) {
            Step[] cells = ((DeviceSlot) activePattern).params.cells[patternIndex];
            if (cells != null && cells[shown].active) {
               host.onCueChanged(this, true);
               cueActive = true;
            }
         }
      }
   }

   /**
    * With preferActive, the running active pattern stands in for its slot.
    */
   public CopySource getPatternOrActive(int index, boolean preferActive) {
      if (preferActive && isPatternActive(index)) {
         return activePattern;
      }
      return patterns[index];
   }

   public void clearSwitchCommitted() {
      switchCommitted = false;
   }

   /**
    * Width is clamped to 1 to 16 steps per bar, and timing is rebuilt only on a real change.
    */
   public void setPatternWidth(int width) {
      if (width > 16) {
         width = 16;
      } else if (width < 1) {
         width = 1;
      }
      if (getPatternWidth() != width) {
         activePattern.width = width;
         updateSwing();
         updateGeometry();
      }
   }

   /**
    * Only types 0 and 1 have swing; other types report 0, and updateSwing then gets null flags and
    * builds even periods.
    */
   public int getSwing() {
      int current = type;
      if (current != 0 && current != 1) {
         return 0;
      }
      return ((TrackInfo) activePattern).swing;
   }

   /**
    * Resyncs now and flags the refresh that computeNextEvent applies when the next bar boundary
    * comes within the lookahead.
    */
   public void requestRefresh() {
      activePattern.resync();
      refreshPending = true;
   }

   /**
    * Sets the number of bars, clamped to 1 to 8, and resizes the active pattern.
    */
   public void setChannelCount(int count) {
      if (count > 8) {
         count = 8;
      } else if (count < 1) {
         count = 1;
      }
      int current = getPatternSteps();
      if (current != count) {
         activePattern.resizeSteps(current, count);
         updateSwing();
         updateGeometry();
         // If the current bar is past the new end: while playing, only the bar and the display go
         // to 0; while stopped, flushPattern rewinds everything.
         if (stepPosition > count - 1) {
            if (playing) {
               stepPosition = 0;
               setPatternStep(0);
               return;
            }
            flushPattern();
         }
      }
   }

   /**
    * Null for track types without swing, which updateSwing reads as even timing.
    */
   public boolean[] getEnabledFlags() {
      int current = type;
      if (current != 0 && current != 1) {
         return null;
      }
      return ((TrackInfo) activePattern).swingFlags;
   }

   /**
    * These edit methods commit through the given object and mark a refresh so the change reaches
    * playback at the next bar boundary.
    */
   public void applyEdit(ModeSetting setting) {
      setting.commitEdit();
      refreshPending = true;
   }

   /**
    * Edits while running leave the dirty flag unchanged.
    */
   public void markNotesChanged() {
      if (running) {
         return;
      }
      dirty = true;
   }

   /**
    * Start time of step count inside the bar; with periods 150,000,000 and 100,000,000, count 2
    * gives 250,000,000.
    */
   public long sumPeriods(int count, long[] periods) {
      long total = 0L;
      for (int index = 0; index < count; index++) {
         total += getPeriod(index, periods);
      }
      return total;
   }

   public void applyStepEdit(VoiceChannel voice) {
      voice.commitStepEdit();
      refreshPending = true;
   }

   /**
    * Starting to run snapshots the active pattern into its slot through a zero-delay ChannelBank;
    * stopping switches back to the slot content if it differs.
    */
   public void setRunning(boolean running) {
      if (running != this.running) {
         this.running = running;
         if (running) {
            scheduleSnapshot();
            return;
         }
         restoreActive();
      }
   }

   /**
    * The index wraps over the used entries: if periodCount gives 4, step 6 uses entry 2.
    */
   public long getPeriod(int index, long[] periods) {
      return periods[index % Limits.periodCount(getRate())];
   }

   public void applyGroupEdit(PanTarget target) {
      target.commitGroupEdit();
      refreshPending = true;
   }

   public void applyGroupReset(PanTarget target) {
      target.resetGroupEdit();
      refreshPending = true;
   }

   /**
    * Also asks the JVM for a garbage collection after the slot is replaced.
    */
   public final void storePattern(CopySource pattern, int index) {
      storePatternSlot(pattern, index);
      System.gc();
   }

   /**
    * Converts a step period to audio frames: 125,000,000 ns at 48,000 Hz gives 6,000.
    */
   public int periodToTicks(int index, long[] periods) {
      return (int) (getPeriod(index, periods) * resolution / 1000000000L);
   }

   /**
    * Puts pattern into slot index. If the slot is the active one, activeIndex is set to -1 so
    * switchTo sees a different index and activates the new object, right away when stopped or as a
    * queued switch while playing.
    */
   public final void storePatternSlot(CopySource pattern, int index) {
      CopySource previous = patterns[index];
      // While running, tells the host the lock state changes before the slot changes.
      if (running) {
         host.setLockState(false, true);
      }
      patterns[index] = pattern;
      if (activeIndex == index) {
         activeIndex = -1;
         switchTo(index, false);
         return;
      }
      // Only a slot that is not active is disposed here; the outgoing active pattern is left for
      // switchPattern.
      previous.dispose();
   }

   public final void resetCounter() {
      counter = 0;
   }

   /**
    * A switch without the toggle behaviour; see queueNote for when it takes effect.
    */
   public void switchTo(int index, boolean sendProgram) {
      switchPatternWithHold(index, false, sendProgram);
   }

   /**
    * Swing is a percentage clamped to 50 to 75 and applies only to types 0 and 1.
    */
   public void setSwing(int swing) {
      int current = type;
      if (current == 0 || current == 1) {
         if (swing > 75) {
            swing = 75;
         } else if (swing < 50) {
            swing = 50;
         }
         if (getSwing() != swing) {
            ((TrackInfo) activePattern).swing = swing;
            updateSwing();
         }
      }
   }

   public boolean hasSwitch() {
      return pendingSwitch != null;
   }

   /**
    * force is always false here, so a repeated toggle cycles the switch mode.
    */
   public void switchPatternWithHold(int index, boolean toggle, boolean sendProgram) {
      queueNote(index, toggle, false, sendProgram);
   }

   /**
    * Flags mark which steps are swung; changing one rebuilds the swing periods.
    */
   public void setEnabledFlag(boolean enabled, int index) {
      int current = type;
      if (current == 0 || current == 1) {
         boolean[] flags = ((TrackInfo) activePattern).swingFlags;
         if (enabled != flags[index]) {
            flags[index] = enabled;
            updateSwing();
            markNotesChanged();
         }
      }
   }

   /**
    * Adds one to each held note's length; a note held past 128 calls is dropped without being
    * written. processBlock calls this on straight steps while recording. A bad entry ends the pass
    * and leaves the rest untouched.
    */
   public final void expireNotes() {
      int index = 0;
      try {
         while (index < heldNotes.size()) {
            // No index++ after a removal, because the next entry has moved into this index.
            if (++((PendingNote) heldNotes.valueAt(index)).length > 128) {
               heldNotes.removeAt(index);
               continue;
            }
            index++;
         }
      } catch (ClassCastException | NullPointerException e) {
      }
   }

   /**
    * Takes a pattern request. When stopped and not paused it activates at once. While playing it
    * sets nextSwitch. While paused it builds a chain of switches. Toggle asks to cycle the mode
    * when the same pattern is requested again, and force turns that cycling off.
    */
   public void queueNote(int index, boolean toggle, boolean force, boolean sendProgram) {
      boolean isPlaying = playing;
      boolean isPaused = paused;
      PatternSwitch last = null;
      if (isPlaying) {
         // Playing, paused and with a switch already queued: the chain grows. If the queue is
         // empty, the request is compared with nextSwitch, otherwise with the last queued entry.
         if (isPaused && switchQueued) {
            if (switchQueue.size() == 0) {
               PatternSwitch next = nextSwitch;
               int queued = next.pattern;
               if (index == queued && toggle && !force) {
                  cycleSwitchMode(next);
                  return;
               }
               // Same pattern without toggling resets it to unarmed, a switch at the end of the
               // pattern.
               if (index == queued) {
                  initNote(next, index);
                  return;
               }
               PatternSwitch added = new PatternSwitch();
               initNote(added, index);
               switchQueue.add(added);
               return;
            }
            if (switchQueue.size() > 0) {
               try {
                  last = (PatternSwitch) switchQueue.peekLast();
               } catch (NoSuchElementException e) {
               }
            }
            if (last != null) {
               int queued = last.pattern;
               if (index == queued && toggle && !force) {
                  cycleSwitchMode(last);
               } else if (index == queued) {
                  initNote(last, index);
               } else {
                  PatternSwitch added = new PatternSwitch();
                  initNote(added, index);
                  switchQueue.add(added);
               }
            }
         } else {
            // Playing without a chain: repeating the queued pattern with toggle cycles its mode.
            if (switchQueued) {
               PatternSwitch next = nextSwitch;
               if (index == next.pattern && toggle && !force) {
                  cycleSwitchMode(next);
                  return;
               }
            }
            // Requesting the pattern that is already active leaves switchQueued false, which
            // cancels a pending switch.
            nextSwitch.pattern = index;
            switchQueued = index != activeIndex;
            // A toggle request drops any chain and resets the mode to a switch at the end of the
            // pattern; a plain request keeps the current mode flags.
            if (toggle) {
               switchQueue.clear();
               PatternSwitch next = nextSwitch;
               next.armed = false;
               next.keepPosition = false;
               return;
            }
         }
      } else if (isPaused) {
         if (switchQueue.size() == 0) {
            PatternSwitch next = nextSwitch;
            int queued = next.pattern;
            if (index == queued && toggle && !force) {
               cycleSwitchMode(next);
               return;
            }
            if (index == queued) {
               initNote(next, index);
               return;
            }
            PatternSwitch added = new PatternSwitch();
            initNote(added, index);
            switchQueue.add(added);
            return;
         }
         if (switchQueue.size() > 0) {
            try {
               last = (PatternSwitch) switchQueue.peekLast();
            } catch (NoSuchElementException e) {
            }
         }
         if (last != null) {
            int queued = last.pattern;
            if (index == queued && toggle && !force) {
               cycleSwitchMode(last);
            } else if (index == queued) {
               initNote(last, index);
            } else {
               PatternSwitch added = new PatternSwitch();
               initNote(added, index);
               switchQueue.add(added);
            }
         }
      } else if (index != activeIndex) {
         activatePattern(index, 0, 0);
         if (sendProgram) {
            sendProgramChange(index, 0, 0);
         }
      }
   }

   /**
    * A counter reset while playing waits until the next loop pass.
    */
   public final void markPending() {
      if (playing) {
         counterResetPending = true;
         return;
      }
      counter = 0;
   }

   /**
    * An unarmed switch waits for the end of the pattern and starts its pattern at bar 0.
    */
   public void initNote(PatternSwitch patternSwitch, int index) {
      patternSwitch.pattern = index;
      patternSwitch.armed = false;
      patternSwitch.keepPosition = false;
   }

   /**
    * Takes the next queued switch, makes slot index active and takes a snapshot if running. When
    * stopped with no start pending, it resets transport state.
    */
   public void activatePattern(int index, int bar, int step) {
      PatternSwitch queued;
      if (switchQueue.size() > 0) {
         try {
            queued = (PatternSwitch) switchQueue.poll();
         } catch (NoSuchElementException e) {
            queued = null;
         }
      } else {
         queued = null;
      }
      // While playing, the head of the chain becomes the next switch, so chained switches run one
      // after another; otherwise the queue state is cleared.
      if (playing && queued != null) {
         nextSwitch = queued;
      } else {
         switchQueued = false;
         nextSwitch.reset();
      }
      activeIndex = index;
      switchPattern(patterns[index], bar, step);
      if (running) {
         scheduleSnapshot();
      }
      // switchQueued was cleared above in the stopped case, so the resetState call cannot call
      // back into activatePattern.
      if (!playing && !startPending) {
         resetState(true);
         if (host.isResumeEnabled()) {
            resumable = true;
         }
      }
      clearSwitchCommitted();
   }

   /**
    * -1 means the song position comes from the host.
    */
   public void startOrStop(boolean stopNotes) {
      playFrom(stopNotes, -1.0, true);
   }

   /**
    * Opens a song record for pattern index starting at time; the end stays -1 until pushPending
    * closes it.
    */
   public void setPendingSwitch(int index, double time) {
      pendingSwitch = TimeRange.create(index, time, -1.0);
   }

   /**
    * Sends a note-off for note numbers 0 to 126 and stops at the first runtime exception.
    */
   public void fillAll(int track) {
      for (int note = 0; note < 127; note++) {
         try {
            sendNoteOff(track, (byte) note);
         } catch (RuntimeException e) {
            break;
         }
      }
   }

   /**
    * Stops or resets transport. While playing, enterPlayback stops it. When stopped with
    * stopNotes, notes are stopped after the output window plus 10. In song mode while recording
    * the open record closes at the given or current position. Then the state is reset.
    */
   public void playFrom(boolean stopNotes, double at, boolean clearRecording) {
      float previous = getClampedTempo();
      if (playing) {
         enterPlayback(stopNotes);
      } else if (stopNotes) {
         new ChannelBank((int) getWindow() + 10, new EffectBank() {
            @Override
            public void execute() {
               Sequencer.this.activePattern.stopNotes(true);
            }
         });
      }
      AbstractSequencer unit = host;
      if (unit.songMode && recording) {
         // With exact timing the position is quantized by the host; otherwise it is rounded up to
         // a whole unit; !(at >= 0.0) also takes the host position for NaN.
         double time = AbstractSequencer.exactTiming ? unit.quantize(AbstractSequencer.roundPosition(!(at >= 0.0) ? unit.getPosition() : at))
               : Math.ceil(AbstractSequencer.roundPosition(!(at >= 0.0) ? unit.getPosition() : at));
         pushPending(getActivePatternIndex(), time);
         patternCache.close();
      }
      // resetState may activate a queued pattern with another tempo, so the tempo is compared
      // before and after.
      resetState(clearRecording);
      float current = getClampedTempo();
      if (previous != current) {
         onTempoChanged(current, previous);
      }
   }

   /**
    * Builds the per-type instrument or processor and registers its parts with the exporter. It
    * also allocates the value latches and sizes the event pool at twice the voice count, and
    * coreReady marks success.
    */
   public void setup(SourceHost song, int type, int channel) {
      this.song = song;
      resolution = song.getSampleRate();
      this.type = type;
      this.channel = channel;
      int voices;
      // Type 0: two slot inputs with five-value latches, a mapper instrument, a 33-value main
      // latch and 51 voices.
      if (type == 0) {
         noteBuffers = new ValueLatch[2];
         ValueMapper mapper = new ValueMapper();
         SlotParams[] slots = new SlotParams[2];
         for (int index = 0; index < 2; index++) {
            SlotParams slot = new SlotParams();
            slot.setup(song, false, 2);
            slots[index] = slot;
            AudioDefaults.exporter.addInput(slot);
            noteBuffers[index] = new ValueLatch(5);
         }
         mapper.slots = slots;
         mapper.setup(Limits.monoKit ? 1 : 2, 37, song);
         AudioDefaults.exporter.addInstrument(mapper);
         instrument = mapper;
         noteBuffer = new ValueLatch(33);
         voices = 51;
         voiceCount = 51;
      } else if (type == 1) {
         int pads = Limits.drumPadCount;
         int size = pads * 2 + 62 + pads * 2;
         noteBuffers = new ValueLatch[2];
         DrumKitInstrument kit = new DrumKitInstrument();
         SlotParams[] slots = new SlotParams[2];
         for (int index = 0; index < 2; index++) {
            SlotParams slot = new SlotParams();
            slot.setup(song, false, 2);
            slots[index] = slot;
            AudioDefaults.exporter.addInput(slot);
            noteBuffers[index] = new ValueLatch(5);
         }
         kit.slots = slots;
         kit.setup(Limits.drumPadCount, size, song);
         AudioDefaults.exporter.addInstrument(kit);
         instrument = kit;
         noteBuffer = new ValueLatch(62);
         voices = size + 14;
         voiceCount = voices;
      } else if (type == 2) {
         FxProcessor processor = new FxProcessor(this);
         processor.init();
         AudioDefaults.exporter.addSource(processor);
         fxSource = processor;
         noteBuffer = new ValueLatch(1);
         noteBuffers = new ValueLatch[3];
         for (int index = 0; index < 3; index++) {
            SlotParams slot = new SlotParams();
            slot.setup(song, true, 0);
            AudioDefaults.exporter.addInsert(slot);
            noteBuffers[index] = new ValueLatch(5);
         }
         voices = 24;
         voiceCount = 24;
      } else if (type == 3) {
         noteBuffer = new ValueLatch(12);
         Audio mixer = AudioDefaults.exporter;
         mixer.addInput(mixer);
         noteBuffers = new ValueLatch[2];
         for (int index = 0; index < 2; index++) {
            SlotParams slot = new SlotParams();
            slot.setup(song, false, 1);
            AudioDefaults.exporter.addSend(slot);
            noteBuffers[index] = new ValueLatch(5);
         }
         voices = 28;
         voiceCount = 28;
      } else if (type == 4) {
         noteBuffer = new ValueLatch(2);
         AudioDefaults.exporter.addSource(host);
         voices = 4;
         voiceCount = 4;
      } else {
         AppLog.error("ERROR: Unsupported Sequencer type : ", type);
         return;
      }
      eventPool = new ObjectPool(voices * 2, MidiEvent.class);
      coreReady = true;
   }

   /**
    * Drum controller senders all need MIDI out and bit 0x10 of the controller flags. A -1 from
    * either lookup drops the message. They send message type 3 to the track's drum port and echo
    * to the focus port when the track is the selected instrument.
    */
   public void sendDrumVoiceControl(int track, int param, byte value, int index, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.drumVoiceCc(param, index);
         if (cc != -1) {
            int mapped = ArpMode.drumCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.drumPorts[track], track == host.selectedInstrument ? Limits.drumFocusPort : DEFAULT_PORT, 3, mapped, ArpMode.drumCcValue(cc, value), offset, step, swung);
            }
         }
      }
   }

   /**
    * Does nothing when neither playing nor waiting to start, and nothing while recording with an
    * open song record.
    */
   public void stopPlayback(int source) {
      if (!playing && !startPending || recording && hasSwitch()) {
         return;
      }
      startOrStop(false);
      host.onTransportChanged(this);
   }

   /**
    * Fills every slot, activates slot 0 and numbers the first up to 16 patterns from 1. It then
    * replaces those first ones with fresh patterns, and slots past 16 keep their first objects.
    * initialized is still false, so none of these switches rescale position.
    */
   public void initPatterns() {
      if (coreReady) {
         patternCache = new PatternCache();
         int count = Limits.patternSlots;
         patterns = new CopySource[count];
         activeIndex = 0;
         for (int index = 0; index < count; index++) {
            patterns[index] = createPattern();
         }
         switchPattern(patterns[activeIndex], 0, 0);
         // At most 16 slots take part in numbering, the warm-up passes and the replacement.
         if (16 <= count) {
            count = 16;
         }
         int number = 0;
         while (number < count) {
            CopySource pattern = patterns[number];
            number++;
            pattern.setNumber(number);
         }
         // Activate each pattern a few times before resetting the slots.
         for (int pass = 0; pass < 7; pass++) {
            for (int index = 0; index < count; index++) {
               switchPattern(patterns[index], 0, 0);
            }
         }
         // The active pattern is deactivated and activePattern cleared before disposing, so the
         // next switchPattern has no previous pattern to suspend.
         for (int index = 0; index < count; index++) {
            CopySource pattern = patterns[index];
            if (pattern == activePattern) {
               pattern.deactivate();
               activePattern = null;
            }
            pattern.dispose();
            patterns[index] = createPattern();
         }
         // Timing and tempo are set for the fresh slot 0, position is rewound, and the dirty flag
         // from creation is cleared.
         switchPattern(patterns[activeIndex], 0, 0);
         refreshTempo();
         flushPattern();
         clearDirty();
         initialized = true;
         return;
      }
      Messages.error("ERROR: Audio Core must be initialized before the Sequencer can be initialized!");
   }

   /**
    * Same checks and routing as the other drum controller senders, keyed by layer parameter and
    * index.
    */
   public void sendDrumLayerControl(int track, int param, byte value, int index, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.drumLayerCc(param, index);
         if (cc != -1) {
            int mapped = ArpMode.drumCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.drumPorts[track], track == host.selectedInstrument ? Limits.drumFocusPort : DEFAULT_PORT, 3, mapped, ArpMode.drumCcValue(cc, value), offset, step, swung);
            }
         }
      }
   }

   /**
    * Exchanges copySourceIndex and target under copyOptions; the track subset is not used here.
    */
   public void swapPatterns(int target) {
      int source = copySourceIndex;
      CopySource sourcePattern = patterns[source];
      if (source == activeIndex) {
         activePattern.commit();
      }
      CopyOptions options = copyOptions;
      if (target == activeIndex) {
         activePattern.commit();
      }
      // Two duplicates of the old target: one receives the source and becomes the new target, the
      // other supplies the old target content to the source.
      CopySource targetCopy = PatternCopier.duplicate(patterns[target]);
      CopySource merged = PatternCopier.duplicate(patterns[target]);
      PatternCopier.copyInto(sourcePattern, merged, options, null);
      // Taken before either slot is stored, so the source side gets the target's content from
      // before the swap.
      CopySource sourceCopy = PatternCopier.duplicate(sourcePattern);
      PatternCopier.copyInto(targetCopy, sourceCopy, options, null);
      storePattern(merged, target);
      storePattern(sourceCopy, source);
      // The extra target duplicate was only a copy source, so it is disposed.
      targetCopy.dispose();
      clearPending();
      markNotesChanged();
   }

   /**
    * Records a copy source; null options become new CopyOptions(true), and hold is cleared.
    */
   public void setPendingPattern(int index, CopyOptions options, int[] tracks) {
      clearPending();
      copySourceIndex = index;
      copyOptions = options == null ? new CopyOptions(true) : options;
      copyHold = false;
      copyTracks = tracks;
   }

   /**
    * Controller sender whose parameter goes to drumCcMap without first passing through a
    * parameter-to-controller step.
    */
   public void sendDrumControl(int track, int param, byte value, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int mapped = ArpMode.drumCcMap.lookup(param);
         if (mapped != -1) {
            sendMidi(Limits.drumPorts[track], track == host.selectedInstrument ? Limits.drumFocusPort : DEFAULT_PORT, 3, mapped, ArpMode.drumCcValue(param, value), offset, step, swung);
         }
      }
   }

   /**
    * Switches at once and, in song mode while recording, closes the previous pattern's record at
    * the host position and opens one for the new pattern.
    */
   public void switchWithFade(int index, boolean force) {
      int previous = getActivePatternIndex();
      switchCore(index, force);
      AbstractSequencer unit = host;
      if (unit.songMode && recording) {
         double time = unit.getPosition();
         if (index != previous) {
            pushPending(previous, time);
            setPendingSwitch(index, time);
         }
      }
   }

   /**
    * Like setPendingPattern but keeps the hold flag set and copies whole patterns.
    */
   public void setPatternAndHold(int index, CopyOptions options) {
      setPendingPattern(index, options, null);
      copyHold = true;
   }

   /**
    * Drum controller sender for mix parameters; same checks and routing.
    */
   public void sendDrumMixControl(int track, int param, byte value, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.drumMixCc(param);
         if (cc != -1) {
            int mapped = ArpMode.drumCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.drumPorts[track], track == host.selectedInstrument ? Limits.drumFocusPort : DEFAULT_PORT, 3, mapped, ArpMode.drumCcValue(cc, value), offset, step, swung);
            }
         }
      }
   }

   /**
    * Immediate switch, skipped when already active unless forced. It releases hold, sends the
    * program and rewinds position and both lanes to bar 0 step 0. Then it counts a loop pass, or
    * applies the reset that switchPattern deferred while playing.
    */
   public final void switchCore(int index, boolean force) {
      if (!force && index == getActivePatternIndex()) {
         return;
      }
      resetHoldState(0);
      activatePattern(index, 0, 0);
      sendProgramChange(index, 0, 0);
      position = 0L;
      stepPosition = 0;
      stepA = 0;
      stepB = 0;
      advanceCounter();
   }

   /**
    * While running the slot holds a snapshot, so activity is decided by index, and -1 counts every
    * index as active; otherwise by identity.
    */
   public boolean isPatternActive(int index) {
      if (running) {
         int active = activeIndex;
         return index == active || active == -1;
      }
      return patterns[index] == activePattern;
   }

   /**
    * Drum controller sender for effect parameters; same checks and routing.
    */
   public void sendDrumFxControl(int track, int param, byte value, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.drumFxCc(param);
         if (cc != -1) {
            int mapped = ArpMode.drumCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.drumPorts[track], track == host.selectedInstrument ? Limits.drumFocusPort : DEFAULT_PORT, 3, mapped, ArpMode.drumCcValue(cc, value), offset, step, swung);
            }
         }
      }
   }

   /**
    * Immediate switch that also marks the switch committed and settles the open song record.
    */
   public void switchAndReset(int index, boolean force) {
      switchCore(index, force);
      commitSwitch();
   }

   public boolean isDirty() {
      return dirty;
   }

   /**
    * Sends a program change when the program flag bit is set, and also the same number as the
    * controller that drumCcMap maps 202 to when the controller flag bit is set.
    */
   public final void sendDrumProgram(int track, int program, int offset, int step) {
      if (Limits.midiOut && (Limits.programFlags & 0x10) == 16) {
         sendMidi(Limits.drumPorts[track], track == host.selectedInstrument ? Limits.drumFocusPort : DEFAULT_PORT, 4, program, -1, offset, step, false);
      }
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int mapped = ArpMode.drumCcMap.lookup(202);
         if (mapped != -1) {
            sendMidi(Limits.drumPorts[track], track == host.selectedInstrument ? Limits.drumFocusPort : DEFAULT_PORT, 3, mapped, program, offset, step, false);
         }
      }
   }

   /**
    * Syncs position to an external target given in loopSamples units. It wraps the target, may
    * start pending playback, and keeps whole-unit jumps out of the sync. It then turns the
    * remaining difference into the shortest nanosecond correction, split into whole bars and a
    * remainder, for advanceSamples to apply.
    */
   public void advanceTime(double unused, double target, boolean start) {
      long length = loopLength;
      long stepLength = length / getPatternWidth();
      long current = position;
      long total = getPatternSteps() * length;
      // Java's % keeps the sign, so negative targets are brought into range by adding loopSamples.
      double targetPosition = target % loopSamples;
      double loop;
      while (true) {
         loop = loopSamples;
         if (!(targetPosition < 0.0)) {
            break;
         }
         targetPosition += loop;
      }
      double totalSamples = total;
      // Current position converted to loopSamples units, so the two sides can be compared.
      double currentPosition = loop * current / totalSamples;
      if (start && startPending) {
         prepareStart(true);
         host.onTransportChanged(this);
      }
      // Unless snapping is off or the host uses external sync, a difference of a unit or more is
      // reduced by a multiple of loopSamples' fractional part, or by whole units when it has none.
      if (!driftSnapDisabled && !host.externalSync && !snapDisabled) {
         double difference = targetPosition - currentPosition;
         if (difference >= 1.0 || difference <= -1.0) {
            double signedDifference = difference;
            if (signedDifference < 0.0) {
               difference = -difference;
            }
            double loopValue = loopSamples;
            double fraction = loopValue - (int) loopValue;
            double snapped;
            if (fraction > 0.0) {
               snapped = (int) (difference / fraction + 0.5) * fraction;
            } else {
               snapped = (int) (difference + 0.5);
            }
            // Example with loopSamples 32: target 10.3 and current 5.1 differ by 5.2, 5 is
            // removed, and the target becomes 5.3, so only the 0.2 drift remains.
            for (targetPosition = (targetPosition - (signedDifference < 0.0 ? -snapped : snapped)) % loopValue; targetPosition < 0.0; targetPosition += loopSamples) {
            }
         }
      }
      // The correction goes the short way round the loop: with total 16e9 and steps of
      // 125,000,000, a raw delta above 15,875,000,000 becomes negative by one loop.
      long delta = (long) (totalSamples * targetPosition / loopSamples) - current;
      long limit = total - stepLength;
      if (delta > limit) {
         delta -= total;
      } else if (delta < -limit) {
         delta += total;
      }
      // Whole bars count only when the correction exceeds a bar. Example: 4,300,000,000 with 2e9
      // bars gives 2 bars and 300,000,000 left, that is 2 steps of 125,000,000 and a remainder of
      // 50,000,000.
      long bars;
      if (delta > length) {
         bars = delta / length;
      } else if (delta < -length) {
         bars = delta / length;
      } else {
         bars = 0L;
      }
      long rest;
      if (bars == 0L) {
         rest = delta;
      } else {
         rest = delta - length * bars;
      }
      long steps;
      if (rest > stepLength) {
         steps = rest / stepLength;
      } else if (rest < -stepLength) {
         steps = rest / stepLength;
      } else {
         steps = 0L;
      }
      long remainder = steps != 0L ? rest - steps * stepLength : rest;
      // Only the total, the remainder and the bar count are kept; the step count serves to derive
      // the remainder.
      tickCounter += delta;
      driftStep = delta;
      driftRemainder = remainder;
      driftSteps = (int) bars;
   }

   /**
    * Stopped, but playback can resume from the current position.
    */
   public boolean isRunningUnheld() {
      return !playing && resumable;
   }

   public void sendPitch(int track, int note, int velocity) {
      sendPitch(track, note, velocity, -1, -1, false);
   }

   /**
    * Returns the nanoseconds to the next swung or straight step boundary, or 0 when a boundary is
    * due now, and sets mode to say which. With advance it also moves across bar and step
    * boundaries within the lookahead window. At the end of the pattern it applies any queued
    * switch and counts the pass.
    */
   public long computeNextEvent(boolean advance) {
      long length = loopLength;
      int step = stepPosition;
      long barEnd = length * (step + 1);
      if (advance) {
         long current = position;
         // The bar boundary is taken early when within lookaheadNanos; the shortfall is kept in
         // lookaheadOffset for the second advanceSamples pass.
         if (barEnd - current < Sequencer.lookaheadNanos) {
            lookaheadOffset = barEnd - current;
            if (refreshPending) {
               refreshPending = false;
               activePattern.applyRefresh();
            }
            step = stepPosition + 1;
            if (step == getPatternSteps()) {
               resetHoldState(0);
               boolean keep;
               // At the end of the pattern any queued switch applies, armed or not, and in song
               // mode while recording it closes and opens records at the nearest bar start.
               if (switchQueued) {
                  keep = nextSwitch.keepPosition;
                  int previous = getActivePatternIndex();
                  int next = nextSwitch.pattern;
                  activatePattern(next, 0, 0);
                  sendProgramChange(next, 0, 0);
                  AbstractSequencer unit = host;
                  if (unit.songMode && recording) {
                     double time = unit.getNearestBarStart();
                     if (next != previous) {
                        pushPending(previous, time);
                        setPendingSwitch(next, time);
                     }
                  }
               } else {
                  keep = false;
               }
               // keepPosition continues at the bar after the old pattern's last one only if the
               // new pattern has that bar: 4 bars into 8 continues at bar 4; otherwise bar 0.
               if (keep && step < activePattern.steps) {
                  position = loopLength * step;
               } else {
                  position = 0L;
                  step = 0;
               }
               advanceCounter();
               // A loop limit outside song mode counts down each pass; on reaching zero it lifts
               // the limit and returns 100,000 before stepPosition is updated. A pending reset
               // instead refreshes tempo and clears the counter.
               if (loopLimited && !host.songMode) {
                  if (pendingReset) {
                     pendingReset = false;
                     refreshTempo();
                     resetCounter();
                  } else if (--loopsRemaining <= 0) {
                     loopLimited = false;
                     return 100000L;
                  }
               }
            } else if (switchQueued) {
               PatternSwitch next = nextSwitch;
               // Mid-pattern, only an armed switch applies at the bar boundary, at the same bar
               // when keepPosition is set.
               if (next.armed) {
                  boolean keep = next.keepPosition;
                  int previous = getActivePatternIndex();
                  int nextIndex = nextSwitch.pattern;
                  activatePattern(nextIndex, keep ? step : 0, 0);
                  sendProgramChange(nextIndex, keep ? step : 0, 0);
                  AbstractSequencer unit = host;
                  if (unit.songMode && recording) {
                     double time = unit.getNearestBarStart();
                     if (nextIndex != previous) {
                        pushPending(previous, time);
                        setPendingSwitch(nextIndex, time);
                     }
                  }
                  if (keep && step < activePattern.steps) {
                     position = loopLength * step;
                  } else {
                     position = 0L;
                     step = 0;
                  }
                  advanceCounter();
               } else {
                  position = loopLength * step;
               }
            } else {
               position = loopLength * step;
            }
            stepPosition = step;
         }
      }
      // Offset inside the bar. Each lane finds its step and the time already spent in it; the
      // loops only matter if that time comes out negative.
      long offset = position - loopLength * step;
      int swungStep = stepAt(offset, swingPeriods);
      long swungOffset;
      for (swungOffset = offset - sumPeriods(swungStep, swingPeriods); swungOffset < 0L; swungOffset += loopLength) {
      }
      int straightStep = stepAt(offset, stepPeriods);
      long straightOffset;
      for (straightOffset = offset - sumPeriods(straightStep, stepPeriods); straightOffset < 0L; straightOffset += loopLength) {
      }
      long swungPeriod = getPeriod(swungStep, swingPeriods);
      long straightPeriod = getPeriod(straightStep, stepPeriods);
      // Each lane whose next step is within the lookahead is moved to that step early, with zero
      // time spent.
      if (advance) {
         long swungLeft = swungPeriod - swungOffset;
         int threshold = Sequencer.lookaheadNanos;
         if (swungLeft < threshold) {
            lookaheadOffset = swungLeft;
            swungStep++;
            swungOffset = 0L;
         }
         long straightLeft = straightPeriod - straightOffset;
         if (straightLeft < threshold) {
            lookaheadOffset = straightLeft;
            straightStep++;
            straightOffset = 0L;
         }
      }
      if (stepA != swungStep) {
         stepA = swungStep;
      }
      if (stepB != straightStep) {
         stepB = straightStep;
      }
      // A lane sitting exactly on a step start means render now: mode 2 for both lanes, 0 for
      // swung only, 1 for straight only.
      if (advance) {
         if (swungOffset == 0L && straightOffset == 0L) {
            mode = 2;
            return 0L;
         }
         if (swungOffset == 0L) {
            mode = 0;
            return 0L;
         }
         if (straightOffset == 0L) {
            mode = 1;
            return 0L;
         }
      }
      // No render is due, so the display and recorded values catch up before the wait is returned.
      updateStep();
      long swungLeft = swungPeriod - swungOffset;
      long straightLeft = straightPeriod - straightOffset;
      if (swungLeft < straightLeft) {
         return swungLeft;
      }
      return straightLeft;
   }

   /**
    * True when the song's output latency is at most 60; recordHit and notePressed only echo to the
    * host then.
    */
   public boolean isPatternShort() {
      return song.outputLatency <= 60;
   }

   /**
    * Sends message type 2 to the drum port and, when the master port is open, also to it with the
    * mapped track note.
    */
   public void sendPitch(int track, int note, int velocity, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.noteFlags & 0x10) == 16) {
         sendMidi(Limits.drumPorts[track], track == host.selectedInstrument ? Limits.drumFocusPort : DEFAULT_PORT, 2, note, velocity, offset, step, swung);
         if (Limits.masterPort.isOpen()) {
            int trackNote = ArpMode.trackNote(track);
            int mapped = ArpMode.noteMap.lookup(trackNote);
            if (mapped != -1) {
               sendMidi(Limits.masterPort, DEFAULT_PORT, 2, mapped, velocity, offset, step, swung);
            }
         }
      }
   }

   /**
    * Builds the slice up to the next boundary or limit, whichever is sooner. The first pass uses
    * the caller's next and applies negative drift. The second pass recomputes next, subtracts
    * lookaheadOffset and applies positive drift. Position always advances by a whole number of
    * frames.
    */
   public final void advanceSamples(boolean first, TimeSlice result, long next, long limit) {
      if (!first) {
         next = computeNextEvent(first);
      }
      if (next <= limit) {
         limit = next;
      }
      // A boundary is due now: position is set exactly to the due lane's step start and an empty
      // slice tells processBlock to render.
      if (limit == 0L && first) {
         int lane = mode;
         if (lane != 0) {
            if (lane == 1 || lane == 2) {
               position = sumPeriods(stepB, stepPeriods) + stepPosition * loopLength;
            }
         } else {
            position = sumPeriods(stepA, swingPeriods) + stepPosition * loopLength;
         }
         result.samples = 0;
         result.nanos = 0L;
         return;
      }
      int rate = resolution;
      // Example: 1,000,000 ns at 44,100 Hz gives 44 frames, and those frames take 997,732 ns,
      // which is what position advances by.
      int frames = (int) (limit * rate / 1000000000L);
      long nanos = frames * 1000000000L / rate;
      if (first) {
         // A correction with a negative remainder is applied before rendering. Its whole bars move
         // stepPosition with wrap-around: bar 6 plus 3 in an 8-bar pattern becomes bar 1.
         if (driftRemainder < 0L) {
            nanos += driftStep;
            driftStep = 0L;
            driftRemainder = 0L;
            int bars = driftSteps;
            if (bars != 0) {
               int bar = stepPosition + bars;
               int count = getPatternSteps();
               if (bar >= count) {
                  bar -= count;
               } else if (bar < 0) {
                  bar += count;
               }
               stepPosition = bar;
               driftSteps = 0;
            }
            long total = tickCounter;
            // Large accumulated drift makes the pattern resync through requestRefresh.
            if ((total < 0L ? -total : total) > 10000000L) {
               tickCounter = 0L;
               requestRefresh();
            }
         }
      } else {
         // Pays back the time by which the last boundary was taken early.
         nanos -= lookaheadOffset;
         // A correction with a positive remainder is applied after rendering, the same way.
         if (driftRemainder > 0L) {
            nanos += driftStep;
            driftStep = 0L;
            driftRemainder = 0L;
            int bars = driftSteps;
            if (bars != 0) {
               int bar = stepPosition + bars;
               int count = getPatternSteps();
               if (bar >= count) {
                  bar -= count;
               } else if (bar < 0) {
                  bar += count;
               }
               stepPosition = bar;
               driftSteps = 0;
            }
            long total = tickCounter;
            if ((total < 0L ? -total : total) > 10000000L) {
               tickCounter = 0L;
               requestRefresh();
            }
         }
      }
      position += nanos;
      result.samples = frames;
      result.nanos = nanos;
   }

   /**
    * Stopped and not resumable, so a start begins from the beginning.
    */
   public boolean isIdle() {
      return !playing && !resumable;
   }

   /**
    * Master controller senders send on the master port with the default echo port and never use
    * the swung queue; same flag checks, with -1 dropping the message.
    */
   public void sendMasterMixControl(int slot, byte value, int offset, int step) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.masterMixCc(slot);
         if (cc != -1) {
            int mapped = ArpMode.masterCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.masterPort, DEFAULT_PORT, 3, mapped, ArpMode.masterCcValue(cc, value), offset, step, false);
            }
         }
      }
   }

   /**
    * Closes the open record if it started on pattern index earlier than time, stores it and
    * notifies the host. Any other open record is dropped, and pendingSwitch ends null either way.
    */
   public void pushPending(int index, double time) {
      TimeRange.TimeRangeResult record = pendingSwitch;
      pendingSwitch = null;
      if (record != null) {
         TimeRange start = record.start;
         if (start.pattern == index && time > start.time) {
            record.end.time = time;
            patternCache.add(record);
            host.onSwitchRecorded(this, record);
         }
      }
   }

   /**
    * Runs snapshotTask through a zero-delay ChannelBank.
    */
   public void scheduleSnapshot() {
      new ChannelBank(0, snapshotTask);
   }

   /**
    * Master controller sender for effect slots.
    */
   public void sendMasterFxControl(int slot, byte value, int offset, int step) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.masterFxCc(slot);
         if (cc != -1) {
            int mapped = ArpMode.masterCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.masterPort, DEFAULT_PORT, 3, mapped, ArpMode.masterCcValue(cc, value), offset, step, false);
            }
         }
      }
   }

   /**
    * After an immediate switch, a stopped sequencer gets prepareStart(false). When the switch has
    * rewound position to 0, that only marks startPending, so play begins on the next advanceTime
    * call with start set.
    */
   public void switchAndRefresh(int index, boolean force) {
      switchAndReset(index, force);
      if (!playing && !startPending) {
         prepareStart(false);
         host.onTransportChanged(this);
      }
   }

   /**
    * While a replacement of the active slot is queued (activeIndex -1), the queued pattern counts
    * as the active one.
    */
   public int getActivePatternIndex() {
      if (switchQueued && activeIndex == -1) {
         return nextSwitch.pattern;
      }
      return activeIndex;
   }

   /**
    * Master controller sender for channel slots with an index.
    */
   public void sendMasterChannelControl(int slot, byte value, int index, int offset, int step) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.masterChannelCc(slot, index);
         if (cc != -1) {
            int mapped = ArpMode.masterCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.masterPort, DEFAULT_PORT, 3, mapped, ArpMode.masterCcValue(cc, value), offset, step, false);
            }
         }
      }
   }

   /**
    * After an immediate switch, a stopped sequencer starts at once through prepareStart(true).
    */
   public void switchAndHold(int index, boolean force) {
      switchAndReset(index, force);
      if (!playing) {
         prepareStart(true);
         host.onTransportChanged(this);
      }
   }

   /**
    * Marks the switch committed so starting playback or recording does not open a new record.
    */
   public void commitSwitch() {
      switchCommitted = true;
      TimeRange.TimeRangeResult record = pendingSwitch;
      if (record != null) {
         // A record for the now active pattern is dropped; one for another pattern is closed at
         // the nearest bar start.
         if (record.start.pattern == getActivePatternIndex()) {
            pendingSwitch = null;
            return;
         }
         double time = host.getNearestBarStart();
         pushPending(record.start.pattern, time);
      }
   }

   /**
    * Master controller sender for send slots with an index.
    */
   public void sendMasterSendControl(int slot, byte value, int index, int offset, int step) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.masterSendCc(slot, index);
         if (cc != -1) {
            int mapped = ArpMode.masterCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.masterPort, DEFAULT_PORT, 3, mapped, ArpMode.masterCcValue(cc, value), offset, step, false);
            }
         }
      }
   }

   /**
    * Switches back to the slot's object when the active pattern is a different object, such as a
    * snapshot; any exception is ignored.
    */
   public void restoreActive() {
      try {
         int index = activeIndex;
         if (index != -1 && activePattern != patterns[index]) {
            activeIndex = -1;
            switchTo(index, true);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Passes the new tempo to the pattern's tempo-dependent parts, which depend on the type, keeps
    * the musical position and rebuilds timing. Type 4 skips the first step.
    */
   public void onTempoChanged(float tempo, float previous) {
      int current = type;
      if (current == 0 || current == 1) {
         ((TrackInfo) activePattern).params.applyTempo(tempo);
      } else if (current == 2) {
         VoiceChannel[] modules = ((EnvelopeModule) activePattern).modules;
         int length = modules.length;
         for (int index = 0; index < length; index++) {
            modules[index].updateTempo(tempo);
         }
      } else if (current == 3) {
         VoiceChannel[] modules = ((LfoModule) activePattern).modules;
         int length = modules.length;
         for (int index = 0; index < length; index++) {
            modules[index].updateTempo(tempo);
         }
      }
      // Example: position 1,000,000,000 at 120 becomes 500,000,000 at 240.
      scaleBase(previous, tempo);
      updateSwing();
      requestRefresh();
   }

   /**
    * Rewinds transport, drops pending start and resume, and releases hold. A queued switch is
    * activated right away, which ends the method. Otherwise the queue is cleared and the pattern
    * is moved to the rewound position.
    */
   public void resetState(boolean clearRecording) {
      if (clearRecording) {
         recording = false;
      }
      resumable = false;
      clearSwitchCommitted();
      startPending = false;
      flushPattern();
      resetHoldState(0);
      // When called while stopped, activatePattern clears switchQueued before it may call
      // resetState again, so that second call takes the other path.
      if (switchQueued) {
         int next = nextSwitch.pattern;
         activatePattern(next, 0, 0);
         sendProgramChange(next, 0, 0);
         return;
      }
      markPending();
      switchQueue.clear();
      // After flushPattern both values are 0, so the pattern starts from the beginning.
      activePattern.seek(stepPosition, stepB);
   }

   /**
    * Master controller sender keyed directly by parameter; it can use the swung queue.
    */
   public void sendMasterControl(int param, byte value, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int mapped = ArpMode.masterCcMap.lookup(param);
         if (mapped != -1) {
            sendMidi(Limits.masterPort, DEFAULT_PORT, 3, mapped, ArpMode.masterCcValue(param, value), offset, step, swung);
         }
      }
   }

   /**
    * Applies a deferred reset instead of counting when one is pending.
    */
   public final void advanceCounter() {
      if (counterResetPending) {
         counterResetPending = false;
         counter = 0;
         return;
      }
      if (++counter == Integer.MAX_VALUE) {
         counter = 0;
      }
   }

   /**
    * Plays one slice while playing. When a boundary is due it renders the lane or lanes that mode
    * names and then computes the slice after it. Deferred rate conversion runs first. It then
    * moves pendingEvents into the block and returns the slice length, or limit unchanged when
    * stopped.
    */
   public long processBlock(ParamSet block, long next, long limit) {
      if (playing) {
         TimeSlice result = Sequencer.scratch;
         advanceSamples(true, result, next, limit);
         // Zero samples means a step boundary is due now.
         if (result.samples == 0) {
            if (Limits.midiOut) {
               // Pooled MIDI events are reclaimed at every boundary when MIDI output is on.
               eventPool.reclaim();
            }
            boolean lastBar = stepPosition == activePattern.steps - 1;
            // A rate change while playing is deferred by updateSwing and converted here at a
            // boundary, for type 1 only.
            if (rateChanged) {
               int previous = lastRate;
               int rate = getRate();
               if (type == 1) {
                  ((ChannelDevice) activePattern).params.convertRate(previous, rate);
               }
               lastRate = rate;
               rateChanged = false;
            }
            // Swung renders pass true and the swung period in frames; straight renders pass false
            // and the straight period. Recorded notes age only on straight steps.
            int lane = mode;
            if (lane == 0) {
               activePattern.render(block, stepPosition, stepA, lastBar, true, sampleBlock, periodToTicks(stepA, swingPeriods));
            } else if (lane == 1) {
               activePattern.render(block, stepPosition, stepB, lastBar, false, sampleBlock, periodToTicks(stepB, stepPeriods));
               if (recording) {
                  expireNotes();
               }
            } else if (lane == 2) {
               activePattern.render(block, stepPosition, stepA, lastBar, true, sampleBlock, periodToTicks(stepA, swingPeriods));
               activePattern.render(block, stepPosition, stepB, lastBar, false, sampleBlock, periodToTicks(stepB, stepPeriods));
               if (recording) {
                  expireNotes();
               }
            }
            // The second pass recomputes the slice from the boundary up to limit.
            advanceSamples(false, result, limit, limit);
         }
         limit = result.nanos;
      }
      EventList events = pendingEvents;
      int count = events.size;
      if (count > 0) {
         SequencerEvent[] items = (SequencerEvent[]) events.items;
         for (int index = 0; index < count; index++) {
            SequencerEvent event = items[index];
            if (event != null) {
               block.events.add(event);
            }
            // Slots are nulled so the list keeps no references after the hand-off.
            items[index] = null;
         }
         pendingEvents.size = 0;
      }
      return limit;
   }

   /**
    * Master program change, plus the value as the controller that masterCcMap maps 93 to when the
    * controller flag bit is set.
    */
   public void sendMasterProgram(int program, int offset, int step) {
      if (Limits.midiOut && (Limits.programFlags & 0x10) == 16) {
         sendMidi(Limits.masterPort, DEFAULT_PORT, 4, program, -1, offset, step, false);
      }
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int mapped = ArpMode.masterCcMap.lookup(93);
         if (mapped != -1) {
            sendMidi(Limits.masterPort, DEFAULT_PORT, 3, mapped, program, offset, step, false);
         }
      }
   }

   /**
    * Commits the active pattern only when a slot holds that same object.
    */
   public void flushActive() {
      for (CopySource pattern : getPatterns()) {
         if (pattern == activePattern) {
            pattern.commit();
         }
      }
   }

   /**
    * Maps position, minus the latency base, to the shown bar and step and detects lane step
    * changes. While recording it writes latched values on a swung step change. It also sends
    * scheduled MIDI whose step has come.
    */
   public final void updateStep() {
      int shownIndex = patternIndex;
      CopySource pattern = activePattern;
      long offset = position - getBase();
      // At or before the base the offset wraps by a whole pattern, so the display shows the end of
      // the loop.
      if (offset <= 0L) {
         offset += loopLength * pattern.steps;
      }
      int bar = 0;
      // Finds the first bar whose end is at or past offset, so an exact boundary belongs to the
      // earlier bar: offset 2,000,000,000 with 2e9 bars is bar 0.
      while (true) {
         int nextBar = bar + 1;
         if (offset <= nextBar * loopLength) {
            break;
         }
         bar = nextBar;
      }
      if (shownIndex != bar) {
         setPatternStep(bar);
      }
      long inBar = offset - loopLength * bar;
      float fraction = fractionalStep(inBar, stepPeriods);
      int width = pattern.width;
      // Values past the width are folded back by one width.
      if (fraction < 0.0F) {
         fraction = 0.0F;
      } else {
         float widthValue = width;
         if (fraction >= widthValue) {
            fraction -= widthValue;
         }
      }
      setPatternBank(fraction);
      // Swung and straight steps are folded the same way and compared with the last seen values.
      int swungStep = stepAt(inBar, swingPeriods);
      if (swungStep < 0) {
         swungStep = 0;
      } else if (swungStep >= width) {
         swungStep -= width;
      }
      boolean swungChanged;
      if (swungStep != stepStateA) {
         stepStateA = swungStep;
         swungChanged = true;
      } else {
         swungChanged = false;
      }
      int straightStep = stepAt(inBar, stepPeriods);
      if (straightStep < 0) {
         straightStep = 0;
      } else if (straightStep >= width) {
         straightStep -= width;
      }
      boolean straightChanged;
      if (straightStep != stepStateB) {
         stepStateB = straightStep;
         straightChanged = true;
      } else {
         straightChanged = false;
      }
      // A new swung step while recording writes each latched value into that step for every lane
      // of the pattern; for types 0 and 1, voices count only when their effect slot is active.
      if (swungChanged && recording) {
         int current = type;
         if (current == 0 || current == 1) {
            PatchState patch = ((TrackInfo) pattern).params;
            transferNotes(patch, bar, swungStep);
            VoiceChannel[] voices = patch.voices;
            int length = voices.length;
            for (int index = 0; index < length; index++) {
               VoiceChannel voice = voices[index];
               if (voice.fxSlot.isActive()) {
                  transferNotes(voice, bar, swungStep);
               }
            }
         } else if (current == 2) {
            VoiceChannel[] modules = ((EnvelopeModule) pattern).modules;
            int length = modules.length;
            for (int index = 0; index < length; index++) {
               transferNotes(modules[index], bar, swungStep);
            }
         } else if (current == 3) {
            LfoModule lfo = (LfoModule) pattern;
            transferNotes(lfo.main, bar, swungStep);
            VoiceChannel[] modules = lfo.modules;
            int length = modules.length;
            for (int index = 0; index < length; index++) {
               transferNotes(modules[index], bar, swungStep);
            }
         } else if (current == 4) {
            transferNotes(((MasterPattern) pattern).track, bar, swungStep);
         }
      }
      if (Limits.midiOut) {
         // Both lanes changed: swung events for the new swung step go first, then straight events
         // for the new straight step. Each queue is read from its head and stops at the first
         // event for another step.
         if (swungChanged && straightChanged && !switchPending && playing) {
            AbstractSequencer unit = host;
            RingQueue onEvents = nextOnEvents;
            while (onEvents.size() > 0) {
               MidiEvent event = (MidiEvent) onEvents.peek();
               if (event.step != swungStep) {
                  break;
               }
               onEvents.poll();
               unit.sendMidi(event.port, event.echoPort, event.type, event.data1, event.data2);
               event.recycle();
            }
            RingQueue offEvents = nextOffEvents;
            while (offEvents.size() > 0) {
               MidiEvent event = (MidiEvent) offEvents.peek();
               if (event.step != straightStep) {
                  return;
               }
               offEvents.poll();
               unit.sendMidi(event.port, event.echoPort, event.type, event.data1, event.data2);
               event.recycle();
            }
            return;
         }
         if (swungChanged && !switchPending && playing) {
            RingQueue onEvents = nextOnEvents;
            while (onEvents.size() > 0) {
               MidiEvent event = (MidiEvent) onEvents.peek();
               if (event.step != swungStep) {
                  return;
               }
               onEvents.poll();
               host.sendMidi(event.port, event.echoPort, event.type, event.data1, event.data2);
               event.recycle();
            }
            return;
         }
         if (straightChanged && !switchPending && playing) {
            RingQueue offEvents = nextOffEvents;
            while (offEvents.size() > 0) {
               MidiEvent event = (MidiEvent) offEvents.peek();
               if (event.step != straightStep) {
                  return;
               }
               offEvents.poll();
               host.sendMidi(event.port, event.echoPort, event.type, event.data1, event.data2);
               event.recycle();
            }
         }
      }
   }

   /**
    * Stops playing but stays resumable. Recording drops held notes and latch values. The display
    * is set to the stopped position. After a 25-unit delay both MIDI queues are cleared, notes
    * stop and pooled events are recycled, and a loop limit is cancelled.
    */
   public void enterPlayback(final boolean stopNotes) {
      playing = false;
      resumable = true;
      if (recording) {
         clearHeldNotes();
         resetVoices();
      }
      setPatternStep(stepPosition);
      setPatternBank(stepB);
      stepStateA = stepA;
      stepStateB = stepB;
      new ChannelBank(25, new EffectBank() {
         @Override
         public void execute() {
            Sequencer.onEventsOf(Sequencer.this).clear();
            Sequencer.offEventsOf(Sequencer.this).clear();
            boolean stop = stopNotes;
            Sequencer sequencer = Sequencer.this;
            if (stop) {
               sequencer.activePattern.stopNotes(true);
            } else if (sequencer.type == 1) {
               sequencer.activePattern.stopNotes(false);
            }
            Iterator iterator = Sequencer.eventPoolOf(Sequencer.this).iterator();
            while (iterator.hasNext()) {
               ((MidiEvent) iterator.next()).recycle();
            }
         }
      });
      if (loopLimited) {
         loopLimited = false;
         pendingReset = false;
      }
   }

   public void sendMasterFilterControl(int slot, byte value, int offset, int step) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.masterFilterCc(slot);
         if (cc != -1) {
            int mapped = ArpMode.masterCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.masterPort, DEFAULT_PORT, 3, mapped, ArpMode.masterCcValue(cc, value), offset, step, false);
            }
         }
      }
   }

   /**
    * Early takes the step a quarter step before the position, otherwise the nearest step: 3.2
    * gives 2 early and 3 otherwise; truncation toward zero turns -0.15 into 0.
    */
   public int getStepOffset(boolean early) {
      float current = bankPosition;
      return (int) (early ? current - 0.25F : current + 0.5F);
   }

   /**
    * Starts playback, or a pending start. When already playing it posts a stop instead. start
    * false only marks startPending unless resuming from a nonzero position. A real start holds the
    * display, takes the record-arm state, opens a song record unless committed and installs a
    * queued chain switch.
    */
   public void prepareStart(boolean start) {
      resetDrift();
      if (playing) {
         BackgroundTasks.post(new Runnable() {
            @Override
            public void run() {
               Sequencer.this.enterPlayback(true);
            }
         });
         return;
      }
      PatternSwitch queued;
      // A chained switch is taken only while paused and with nothing already queued.
      if (!switchQueued && paused && switchQueue.size() > 0) {
         try {
            queued = (PatternSwitch) switchQueue.poll();
         } catch (NoSuchElementException e) {
            queued = null;
         }
      } else {
         queued = null;
      }
      // A fresh start, or a resume from bar 0 step 0, sets the tempo directly; resuming elsewhere
      // only resyncs.
      if (resumable) {
         if (stepPosition == 0 && stepB == 0) {
            refreshTempo();
         } else {
            requestRefresh();
         }
      } else {
         refreshTempo();
      }
      boolean wasResumable = resumable;
      if (start) {
         startPending = false;
      } else {
         // Not resumable, or at position 0: only mark the start as pending for advanceTime. A
         // resume with a start already pending also waits.
         if (!wasResumable || position == 0L) {
            startPending = true;
            return;
         }
         if (wasResumable && startPending) {
            return;
         }
      }
      switchPending = true;
      playing = true;
      resumable = false;
      AbstractSequencer unit = host;
      // Recording follows the host's arm state at the moment of starting.
      boolean armed = recording = unit.recordArmed;
      if (unit.songMode && armed && !switchCommitted) {
         double time = unit.getPosition();
         setPendingSwitch(getActivePatternIndex(), time);
      }
      if (queued != null) {
         nextSwitch = queued;
         switchQueued = true;
      }
   }

   public void sendMasterAmpControl(int slot, byte value, int offset, int step) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.masterAmpCc(slot);
         if (cc != -1) {
            int mapped = ArpMode.masterCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.masterPort, DEFAULT_PORT, 3, mapped, ArpMode.masterCcValue(cc, value), offset, step, false);
            }
         }
      }
   }

   /**
    * Length of a step from its swing flag and the next one's, as a share of the two-step pair.
    * With a 250,000,000 pair at 60: off then on gives 150,000,000, on then off gives 100,000,000,
    * otherwise half.
    */
   public final long computeSwingDelay(boolean current, boolean next, long pairLength, int swing) {
      if (current && !next) {
         return pairLength - swing * pairLength / 100L;
      }
      if (!current && next) {
         return pairLength * swing / 100L;
      }
      return pairLength / 2L;
   }

   /**
    * Realtime code 103 goes straight to the host and is never queued.
    */
   public void sendStop() {
      if (Limits.midiOut && (Limits.transportFlags & 0x10) == 16) {
         host.sendRealtime(103);
      }
   }

   public void clearQueuedSwitch() {
      clearQueuedSwitch(false);
   }

   /**
    * Moves the pattern to the current bar and straight step.
    */
   public void rewindPattern() {
      activePattern.seek(stepPosition, stepB);
   }

   /**
    * Queues the message as a pooled event when it has a step, scheduled output is on and playing:
    * swung messages on the swung queue, others on the straight queue. Otherwise the host sends it
    * at once.
    */
   public void sendMidi(MidiPort port, MidiPort echoPort, int messageType, int data1, int data2, int offset, int step, boolean swung) {
      if (step >= 0 && Limits.scheduledOutput && playing) {
         MidiEvent event = (MidiEvent) eventPool.obtain();
         event.offset = offset;
         event.step = step;
         event.port = port;
         event.echoPort = echoPort;
         event.type = messageType;
         event.data1 = data1;
         event.data2 = data2;
         if (swung) {
            nextOnEvents.add(event);
            return;
         }
         nextOffEvents.add(event);
         return;
      }
      host.sendMidi(port, echoPort, messageType, data1, data2);
   }

   /**
    * Cancels nextSwitch, and the chain too when clearQueue is true.
    */
   public void clearQueuedSwitch(boolean clearQueue) {
      if (clearQueue) {
         switchQueue.clear();
      }
      switchQueued = false;
      nextSwitch.reset();
   }

   /**
    * While playing, stopping recording in song mode closes the record and the cache, and drops
    * held notes and latches. Starting opens a record unless committed. While stopped, arming also
    * makes the sequencer resumable.
    */
   public void setRecording(boolean recording) {
      if (playing) {
         if (!recording && this.recording) {
            AbstractSequencer unit = host;
            if (unit.songMode) {
               // Exact timing uses the host position; otherwise the nearest bar start rounded up.
               double time = AbstractSequencer.exactTiming ? unit.getPosition() : Math.ceil(unit.getNearestBarStart());
               pushPending(getActivePatternIndex(), time);
               patternCache.close();
            }
            clearHeldNotes();
            resetVoices();
         } else if (recording && !this.recording) {
            AbstractSequencer unit = host;
            if (unit.songMode && !switchCommitted) {
               double time = unit.getPosition();
               setPendingSwitch(getActivePatternIndex(), time);
            }
         }
         this.recording = recording;
         return;
      }
      if (recording && !this.recording) {
         this.recording = recording;
         resumable = true;
         return;
      }
      if (!recording && this.recording) {
         this.recording = recording;
      }
   }

   /**
    * Realtime messages are queued only on the straight queue, with only their code and timing set.
    */
   public void sendRealtime(int code, int offset, int step) {
      if (step >= 0 && Limits.scheduledOutput && playing) {
         MidiEvent event = (MidiEvent) eventPool.obtain();
         event.offset = offset;
         event.step = step;
         event.type = code;
         nextOffEvents.add(event);
         return;
      }
      host.sendRealtime(code);
   }

   /**
    * Type 0 only: an unlocked, nonzero hold is zeroed, drum controller 13 is sent with 0 at step,
    * and the host is told.
    */
   public void resetHoldState(int step) {
      if (type == 0) {
         ModeSetting sequence = ((DeviceSlot) activePattern).params;
         if (!sequence.locked && sequence.holdValue != 0) {
            sequence.holdValue = 0;
            sendDrumControl(channel, 13, (byte) 0, -1, step, false);
            host.onHoldReset(this);
         }
      }
   }

   /**
    * Type 0 only: sets the cell nearest to the position active with this velocity, and sets
    * values[14] to accent unless accent is -128. A failed cell lookup is ignored.
    */
   public void recordHit(byte accent, byte velocity, boolean echo, boolean remote) {
      if (type == 0) {
         int bar = patternIndex;
         DeviceSlot slot = (DeviceSlot) activePattern;
         ParamRef sequence = slot.params;
         // Rounding past the last step moves to step 0 of the next bar: 15.6 at width 16 gives bar
         // + 1, and the last bar wraps to bar 0.
         int step = (int) (bankPosition + 0.5F);
         int width = slot.width;
         if (step < 0) {
            step = width - 1;
            if (--bar < 0) {
               bar = slot.steps - 1;
            }
         } else if (step == width) {
            bar++;
            if (bar == slot.steps) {
               bar = 0;
               step = 0;
            } else {
               step = 0;
            }
         }
         try {
            Step cell = sequence.cells[bar][step];
            cell.active = true;
            cell.skipped = false;
            cell.setVelocity(velocity);
            if (accent != -128) {
               cell.values[14] = accent;
            }
            // Recorded hits are echoed to the host only when isPatternShort holds.
            if (isPatternShort()) {
               host.onDrumHitRecorded(channel, accent, velocity, echo, remote);
            }
         } catch (NullPointerException | IndexOutOfBoundsException e) {
         }
      }
   }

   public void sendStart(int offset, int step) {
      if (Limits.midiOut && (Limits.transportFlags & 0x10) == 16) {
         sendRealtime(101, offset, step);
      }
   }

   public void clearHeldNotes() {
      heldNotes.clear();
   }

   /**
    * Step -1 means the last step of the previous bar, and bar -1 the last bar; other values are
    * used as given.
    */
   public void markStep(int bar, int step) {
      if (step < 0) {
         step = getPatternWidth() - 1;
         if (--bar < 0) {
            bar = getPatternSteps() - 1;
         }
      }
      ((DeviceSlot) activePattern).params.cells[bar][step].active = true;
   }

   /**
    * Realtime code 102 goes straight to the host.
    */
   public void sendContinue() {
      if (Limits.midiOut && (Limits.transportFlags & 0x10) == 16) {
         host.sendRealtime(102);
      }
   }

   /**
    * Drops all song records and puts a fresh pattern in each slot. The listener is called once
    * before and once per slot, and collect asks for two garbage collections.
    */
   public void clearAll(EditCallback listener, boolean collect) {
      patternCache.clear();
      if (listener != null) {
         listener.onEdit();
      }
      int count = Limits.patternSlots;
      for (int index = 0; index < count; index++) {
         storePatternSlot(createPattern(), index);
         if (listener != null) {
            listener.onEdit();
         }
      }
      if (collect) {
         System.gc();
         System.gc();
      }
   }

   public void recordShortValue(ParamRef ref, int param, short value, boolean early) {
      int bar = patternIndex;
      CopySource pattern = activePattern;
      float current = bankPosition;
      // Same rounding and wrap rules as recordHit, but the short value is written directly with no
      // latch.
      int step = (int) (early ? current - 0.25F : current + 0.5F);
      int width = pattern.width;
      if (step < 0) {
         step = width - 1;
         if (--bar < 0) {
            bar = pattern.steps - 1;
         }
      } else if (step == width) {
         bar++;
         if (bar == pattern.steps) {
            step = 0;
            bar = 0;
         } else {
            step = 0;
         }
      }
      ref.cells[bar][step].setShort(param, value);
   }

   /**
    * The bar and step arguments are not used: type 0 sends a drum program and type 1 a synth
    * program at step 0. While playing with scheduled output that queues them for step 0 on the
    * straight queue.
    */
   public void sendProgramChange(int program, int bar, int step) {
      int current = type;
      if (current != 0) {
         if (current != 1) {
            return;
         }
         sendSynthProgram(channel, program, 0, 0);
         return;
      }
      sendDrumProgram(channel, program, 0, 0);
   }

   public void clearSwitchLog() {
      patternCache.clear();
   }

   /**
    * Writes a short automation value, with step -1 meaning the last step of the previous bar.
    */
   public void writeShortValue(ParamRef ref, int param, short value, int bar, int step, boolean fill) {
      if (step < 0) {
         step = getPatternWidth() - 1;
         if (--bar < 0) {
            bar = getPatternSteps() - 1;
         }
      }
      if (fill) {
         CopySource pattern = activePattern;
         int steps = pattern.steps;
         int width = pattern.width;
         // Fill every step with the default before the first automated value.
         if (ref.getShort(param, bar, step, steps, width) == -32640) {
            ref.beginAutomation();
            short base = ref.getDefaultShort(param);
            for (int barIndex = 0; barIndex < steps; barIndex++) {
               for (int stepIndex = 0; stepIndex < width; stepIndex++) {
                  ref.cells[barIndex][stepIndex].setShort(param, base);
               }
            }
         }
      }
      ref.cells[bar][step].setShort(param, value);
      // With edit propagation on, the reference spreads the value over the bars according to
      // propagateMode.
      if (Limits.propagateEdits) {
         ref.propagateShort(bar, activePattern.steps, step, param, Limits.propagateMode);
      }
   }

   public void sendMasterInsertControl(int slot, byte value, int index, int offset, int step) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.masterInsertCc(slot, index);
         if (cc != -1) {
            int mapped = ArpMode.masterCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.masterPort, DEFAULT_PORT, 3, mapped, ArpMode.masterCcValue(cc, value), offset, step, false);
            }
         }
      }
   }

   /**
    * Puts position at the latency base that updateStep subtracts.
    */
   public void syncPosition() {
      position = getBase();
   }

   /**
    * Records a byte value at the position. A value rounded to a later step waits in the latch for
    * transferNotes; otherwise it is written now and marked held. The following cell's value moves
    * into carry and the cell is cleared, and transferNotes writes it back unless a newer value
    * takes over.
    */
   public void recordByteValue(ParamRef ref, int param, byte value, boolean early) {
      int bar = patternIndex;
      CopySource pattern = activePattern;
      float current = bankPosition;
      int step = (int) (early ? current - 0.25F : 0.5F + current);
      int nextBar = 0;
      boolean ahead;
      // Example: position 3.6 not early rounds to step 4, past the current step 3, so the value
      // waits in next.
      if (step > (int) current) {
         ValueLatch latch = ref.latch;
         latch.next[param] = value;
         latch.held[param] = -128;
         ahead = true;
      } else {
         ahead = false;
      }
      int width = pattern.width;
      if (step < 0) {
         step = width - 1;
         if (--bar < 0) {
            bar = pattern.steps - 1;
         }
      } else if (step == width) {
         bar++;
         if (bar == pattern.steps) {
            step = 0;
            bar = 0;
         } else {
            step = 0;
         }
      }
      try {
         Step[][] cells;
         if (ahead) {
            cells = ref.cells;
            cells[bar][step].values[param] = -128;
         } else {
            cells = ref.cells;
            cells[bar][step].values[param] = value;
            ValueLatch latch = ref.latch;
            latch.held[param] = value;
            latch.next[param] = -128;
         }
         // The following cell wraps to the next bar; after the last bar, nextBar stays 0.
         int nextStep = step + 1;
         if (nextStep == width) {
            bar++;
            int steps = pattern.steps;
            nextStep = 0;
            if (bar != steps) {
               nextBar = bar;
            }
         } else {
            nextBar = bar;
         }
         byte[] carry = ref.latch.carry;
         // Carry takes the following cell's value unless a carry is already held and that cell is
         // empty, so an earlier carried value is not lost.
         if (carry[param] == -128 || cells[nextBar][nextStep].values[param] != -128) {
            carry[param] = cells[nextBar][nextStep].values[param];
         }
         cells[nextBar][nextStep].values[param] = -128;
      } catch (NullPointerException | IndexOutOfBoundsException e) {
      }
   }

   public void sendMasterAuxControl(int slot, byte value, int index, int offset, int step) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.masterAuxCc(slot, index);
         if (cc != -1) {
            int mapped = ArpMode.masterCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.masterPort, DEFAULT_PORT, 3, mapped, ArpMode.masterCcValue(cc, value), offset, step, false);
            }
         }
      }
   }

   /**
    * Copies the source slot, or just its selected tracks, into target under copyOptions. An
    * out-of-range source does nothing and leaves the pending copy set.
    */
   public void pastePattern(int target) {
      int source = copySourceIndex;
      if (source == activeIndex) {
         activePattern.commit();
      }
      CopySource[] slots = patterns;
      if (source >= slots.length) {
         return;
      }
      CopySource sourcePattern = slots[source];
      int[] tracks = copyTracks;
      CopySource extracted;
      // A track subset is extracted into a temporary pattern, disposed after the copy.
      if (tracks != null) {
         sourcePattern = PatternCopier.extractTracks(sourcePattern, tracks);
         extracted = sourcePattern;
      } else {
         extracted = null;
      }
      CopyOptions options = copyOptions;
      if (target == activeIndex) {
         activePattern.commit();
      }
      CopySource copy = PatternCopier.duplicate(patterns[target]);
      PatternCopier.copyInto(sourcePattern, copy, options, null);
      storePattern(copy, target);
      if (extracted != null) {
         extracted.dispose();
      }
      clearPending();
      markNotesChanged();
   }

   /**
    * Writes a raw byte, with step -1 meaning the last step of the previous bar.
    */
   public void writeByteAt(ParamRef ref, int param, byte value, int bar, int step) {
      if (step < 0) {
         step = getPatternWidth() - 1;
         if (--bar < 0) {
            bar = getPatternSteps() - 1;
         }
      }
      ref.cells[bar][step].values[param] = value;
   }

   /**
    * Synth controller senders need MIDI out and the controller flag bit. They send type 3 to the
    * track's synth port and echo to the synth focus port when the track is the selected audio
    * track.
    */
   public void sendSynthVoiceControl(int track, int param, byte value, int index, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.synthVoiceCc(param, index);
         if (cc != -1) {
            int mapped = ArpMode.synthCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 3, mapped, ArpMode.synthCcValue(cc, value), offset, step, swung);
            }
         }
      }
   }

   /**
    * Copies the source into each target, or every slot when targets is null, calling action after
    * each. The source itself is skipped unless a track subset is copied.
    */
   public void copyPatterns(int[] targets, Callback action) {
      int source = copySourceIndex;
      if (source == activeIndex) {
         activePattern.commit();
      }
      CopySource sourcePattern = patterns[source];
      int[] tracks = copyTracks;
      CopySource extracted;
      if (tracks != null) {
         sourcePattern = PatternCopier.extractTracks(sourcePattern, tracks);
         extracted = sourcePattern;
      } else {
         extracted = null;
      }
      CopyOptions options = copyOptions;
      int count = targets == null ? patterns.length : targets.length;
      for (int index = 0; index < count; index++) {
         int target;
         if (targets == null) {
            target = index;
         } else {
            target = targets[index];
         }
         if (target != source || copyTracks != null) {
            if (target == activeIndex) {
               activePattern.commit();
            }
            CopySource copy = PatternCopier.duplicate(patterns[target]);
            PatternCopier.copyInto(sourcePattern, copy, options, null);
            storePattern(copy, target);
            if (action != null) {
               action.onComplete();
            }
         }
      }
      if (extracted != null) {
         extracted.dispose();
      }
      clearPending();
      markNotesChanged();
   }

   /**
    * Byte version of writeShortValue, with -128 as the empty value checked before filling.
    */
   public void writeByteValue(ParamRef ref, int param, byte value, int bar, int step, boolean fill) {
      if (step < 0) {
         step = getPatternWidth() - 1;
         if (--bar < 0) {
            bar = getPatternSteps() - 1;
         }
      }
      if (fill) {
         CopySource pattern = activePattern;
         int steps = pattern.steps;
         int width = pattern.width;
         // Fill every step with the default before the first automated value.
         if (ref.getByte(param, bar, step, steps, width) == -128) {
            ref.beginAutomation();
            byte base = ref.defaults[param];
            for (int barIndex = 0; barIndex < steps; barIndex++) {
               for (int stepIndex = 0; stepIndex < width; stepIndex++) {
                  ref.cells[barIndex][stepIndex].values[param] = base;
               }
            }
         }
      }
      ref.cells[bar][step].values[param] = value;
      if (Limits.propagateEdits) {
         ref.propagateByte(bar, activePattern.steps, step, param, Limits.propagateMode);
      }
   }

   /**
    * Synth controller sender for layer parameters with an index.
    */
   public void sendSynthLayerControl(int track, int param, byte value, int index, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.synthLayerCc(param, index);
         if (cc != -1) {
            int mapped = ArpMode.synthCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 3, mapped, ArpMode.synthCcValue(cc, value), offset, step, swung);
            }
         }
      }
   }

   /**
    * Each repeated toggle cycles the mode: unarmed to armed (next bar), armed to armed keeping
    * position, and back to unarmed (end of pattern).
    */
   public void cycleSwitchMode(PatternSwitch patternSwitch) {
      boolean armed = patternSwitch.armed;
      if (armed && patternSwitch.keepPosition) {
         patternSwitch.armed = false;
         patternSwitch.keepPosition = false;
         return;
      }
      if (armed && !patternSwitch.keepPosition) {
         patternSwitch.armed = true;
         patternSwitch.keepPosition = true;
         return;
      }
      patternSwitch.armed = true;
      patternSwitch.keepPosition = false;
   }

   /**
    * Type 1 only: writes the held note into its cell with its counted length, at least 1, and
    * velocity 0 for the last argument.
    */
   public void noteReleased(byte note, boolean remote) {
      int current = type;
      short minimum = 1;
      if (current == 1) {
         int index = heldNotes.indexOfKey(note);
         if (index >= 0) {
            PendingNote pending = (PendingNote) heldNotes.valueAt(index);
            heldNotes.removeAt(index);
            Step cell = pending.cell;
            short length = pending.length;
            cell.addNote(length >= 1 ? length : minimum, note, pending.velocity, (byte) 0);
         }
      }
   }

   /**
    * Parameter -999 sends message type 5 with the value scaled from -100..100; other parameters go
    * through synthCcMap as controllers.
    */
   public void sendSynthControl(int track, int param, byte value, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         if (param == -999) {
            sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 5, ArpMode.scale((short) value, -100, 100), -1, offset, step, swung);
            return;
         }
         int mapped = ArpMode.synthCcMap.lookup(param);
         if (mapped != -1) {
            sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 3, mapped, ArpMode.synthCcValue(param, value), offset, step, swung);
         }
      }
   }

   /**
    * Makes a default pattern for the track type: 8 bars of 16 steps at rate 4 and mode 1. Types 0
    * and 1 get 50 swing with odd steps flagged, and type 2 gets three named effects with set
    * parameters; an unknown type logs and returns null.
    */
   public CopySource createPattern() {
      int current = type;
      if (current == 0 || current == 1) {
         Instrument source = instrument;
         TrackInfo track;
         if (current == 0) {
            DeviceSlot slot = new DeviceSlot(8, 16, (ValueMapper) source, noteBuffer, noteBuffers, this, host);
            track = slot;
            KitSettings kit = DefaultKits.create();
            slot.params.setKit(kit);
         } else {
            track = new ChannelDevice(8, 16, (DrumKitInstrument) source, noteBuffer, noteBuffers, this, host);
         }
         track.width = 16;
         track.rate = 4;
         track.setMode(1);
         track.swing = 50;
         int length = track.swingFlags.length;
         for (int index = 0; index < length; index++) {
            // Odd indices are flagged, so with swing above 50 even steps lengthen and odd ones
            // shorten.
            track.swingFlags[index] = index % 2 != 0;
         }
         PatchState patch = track.params;
         patch.resetValues();
         patch.resetAutomation();
         for (VoiceChannel voice : patch.voices) {
            voice.resetValues();
            voice.resetAutomation();
         }
         return track;
      }
      if (current == 2) {
         EnvelopeModule module = new EnvelopeModule(8, 16, noteBuffer, noteBuffers, this, (FxProcessor) fxSource);
         module.width = 16;
         module.rate = 4;
         module.setMode(1);
         VoiceChannel first = module.modules[0];
         first.effect = first.fxSlot.find("Distortion");
         module.modules[0].setParams(100, 15, false, 50, 50);
         module.modules[0].setOptions(false, false, false, 0);
         VoiceChannel second = module.modules[1];
         second.effect = second.fxSlot.find("Single X-Delay");
         module.modules[1].setParams(85, 30, false, 50, 80);
         module.modules[1].setOptions(true, false, false, 3);
         VoiceChannel third = module.modules[2];
         third.effect = third.fxSlot.find("LP Filter 12dB");
         module.modules[2].setParams(32, 40, false, 18, 75);
         module.modules[2].setOptions(true, false, false, 0);
         return module;
      }
      if (current == 3) {
         LfoModule lfo = new LfoModule(8, 16, noteBuffer, noteBuffers, this);
         lfo.width = 16;
         lfo.rate = 4;
         lfo.setMode(1);
         lfo.main.resetValues();
         lfo.main.resetAutomation();
         lfo.modules[0].resetValues();
         lfo.modules[0].resetAutomation();
         lfo.modules[1].resetValues();
         lfo.modules[1].resetAutomation();
         return lfo;
      }
      if (current == 4) {
         MasterPattern control = new MasterPattern(8, 16, noteBuffer, host);
         control.width = 16;
         control.rate = 4;
         control.setMode(1);
         control.track.resetValues();
         control.track.resetAutomation();
         return control;
      }
      AppLog.error("ERROR: Unsupported Sequencer type : ", current);
      return null;
   }

   /**
    * Type 1 only: holds the pressed note against the nearest cell until release. A press in the
    * second half of a step rounds up and starts with length 0, for example 7.7 to step 8;
    * otherwise length 1, for example 7.2 to step 7.
    */
   public void notePressed(byte note, byte velocity, boolean remote) {
      if (type == 1) {
         int bar = patternIndex;
         ChannelDevice device = (ChannelDevice) activePattern;
         ParamRef sequence = device.params;
         float current = bankPosition;
         float fraction = current - (int) current;
         int step = (int) (current + 0.5F);
         int width = device.width;
         if (step < 0) {
            step = width - 1;
            if (--bar < 0) {
               bar = device.steps - 1;
            }
         } else if (step == width) {
            bar++;
            if (bar == device.steps) {
               bar = 0;
               step = 0;
            } else {
               step = 0;
            }
         }
         KeyedList notes = heldNotes;
         try {
            if (fraction >= 0.5F) {
               notes.put(note, new PendingNote(sequence.cells[bar][step], velocity, (short) 0));
            } else {
               notes.put(note, new PendingNote(sequence.cells[bar][step], velocity, (short) 1));
            }
            if (isPatternShort()) {
               host.onNoteRecorded(channel, note, velocity, remote);
            }
         } catch (IndexOutOfBoundsException e) {
         }
      }
   }

   /**
    * Controller -999 from the mapping means the type-5 message with a scaled value; other
    * controllers go through synthCcMap.
    */
   public void sendSynthMappedControl(int track, int param, byte value, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.synthControlCc(param);
         if (cc != -1) {
            if (cc == -999) {
               sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 5, ArpMode.scale((short) value, -100, 100), -1, offset, step, swung);
               return;
            }
            int mapped = ArpMode.synthCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 3, mapped, ArpMode.synthCcValue(cc, value), offset, step, swung);
            }
         }
      }
   }

   public CopySource[] getPatterns() {
      return patterns;
   }

   /**
    * Rebuilds bar length, step periods, frames per step and the swing table from tempo, rate,
    * width and swing. A rate change while playing is only flagged for processBlock to convert. At
    * 120, rate 4, width 16 and 48,000 Hz a step is 125,000,000 ns and 6,000 frames.
    */
   public final void updateSwing() {
      int previous = lastRate;
      int rate = getRate();
      // lastRate is updated here only when the change is not deferred; processBlock updates it
      // after converting.
      if (playing && previous > 0 && previous != rate) {
         rateChanged = true;
      } else if (previous != rate) {
         lastRate = rate;
      }
      loopLength = (long) (6E10F / getClampedTempo() / rate * getPatternWidth());
      int swing = getSwing();
      long stepLength = loopLength / getPatternWidth();
      timeSpan = stepLength / 2000000L;
      sampleBlock = (int) (resolution * stepLength / 1000000000L);
      long pairLength = stepLength * 2L;
      boolean[] flags = getEnabledFlags();
      int count = Limits.periodCount(rate);
      for (int index = 0; index < count; index++) {
         // Without flags every swung period equals a straight step; with flags the last step pairs
         // with step 0.
         if (flags == null) {
            swingPeriods[index] = stepLength;
         } else {
            int next = index + 1;
            if (next == count) {
               next = 0;
            }
            swingPeriods[index] = computeSwingDelay(flags[index], flags[next], pairLength, swing);
         }
         stepPeriods[index] = stepLength;
      }
   }

   /**
    * Synth controller sender for effect parameters.
    */
   public void sendSynthFxControl(int track, int param, byte value, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int cc = ArpMode.synthFxCc(param);
         if (cc != -1) {
            int mapped = ArpMode.synthCcMap.lookup(cc);
            if (mapped != -1) {
               sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 3, mapped, ArpMode.synthCcValue(cc, value), offset, step, swung);
            }
         }
      }
   }

   public int getRate() {
      return activePattern.rate;
   }

   /**
    * Rescales position by the tempo ratio, from over to.
    */
   public final void scaleBase(float from, float to) {
      position = (long) ((double) position * from / to);
   }

   public void sendNoteOff(int track, int note) {
      sendNoteOff(track, note, -1, -1, false);
   }

   public float getTempo() {
      return tempo;
   }

   /**
    * Example: 8 bars of width 16 at rate 4 gives 32.0.
    */
   public void updateGeometry() {
      int width = getPatternWidth();
      int rate = getRate();
      loopSamples = (double) (getPatternSteps() * width) / rate;
   }

   /**
    * Note messages are type 1 for off, sent with velocity 0 on the synth port.
    */
   public void sendNoteOff(int track, int note, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.noteFlags & 0x10) == 16) {
         sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 1, note, 0, offset, step, swung);
      }
   }

   /**
    * Latency of the song output plus the configured extra; playFrom delays note stops by this plus
    * 10.
    */
   public long getWindow() {
      return song.outputLatency + Limits.latencyMs;
   }

   /**
    * Disposes every slot pattern other than the active one and then the active one, so a shared
    * object is disposed once.
    */
   public void releaseAll() {
      for (CopySource pattern : patterns) {
         if (pattern != null && pattern != activePattern) {
            pattern.dispose();
         }
      }
      CopySource pattern = activePattern;
      if (pattern != null) {
         pattern.dispose();
      }
   }

   public void sendNoteOn(int track, int note, int velocity) {
      sendNoteOn(track, note, velocity, -1, -1, false);
   }

   /**
    * Nanosecond offset that updateStep subtracts from position, so the display follows what is
    * heard.
    */
   public long getBase() {
      return song.outputOffset + Limits.latencyNanos;
   }

   public void idle() {
   }

   /**
    * Note-on uses message type 0.
    */
   public void sendNoteOn(int track, int note, int velocity, int offset, int step, boolean swung) {
      if (Limits.midiOut && (Limits.noteFlags & 0x10) == 16) {
         sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 0, note, velocity, offset, step, swung);
      }
   }

   public float getClampedTempo() {
      float current = getTempo();
      if (current > 999.0F) {
         return 999.0F;
      }
      if (current < 20.0F) {
         return 20.0F;
      }
      return current;
   }

   /**
    * Resets the latches each type owns; type 2 has no main latch to reset and type 4 has only the
    * main one.
    */
   public void resetVoices() {
      int current = type;
      if (current == 0 || current == 1) {
         noteBuffer.reset();
         ValueLatch[] latches = noteBuffers;
         int length = latches.length;
         for (int index = 0; index < length; index++) {
            latches[index].reset();
         }
      } else if (current == 2) {
         ValueLatch[] latches = noteBuffers;
         int length = latches.length;
         for (int index = 0; index < length; index++) {
            latches[index].reset();
         }
      } else if (current == 3) {
         noteBuffer.reset();
         ValueLatch[] latches = noteBuffers;
         int length = latches.length;
         for (int index = 0; index < length; index++) {
            latches[index].reset();
         }
      } else if (current == 4) {
         noteBuffer.reset();
      }
   }

   /**
    * Synth program change plus the controller that synthCcMap maps 202 to, under the same flag
    * checks as the drum version.
    */
   public final void sendSynthProgram(int track, int program, int offset, int step) {
      if (Limits.midiOut && (Limits.programFlags & 0x10) == 16) {
         sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 4, program, -1, offset, step, false);
      }
      if (Limits.midiOut && (Limits.ccFlags & 0x10) == 16) {
         int mapped = ArpMode.synthCcMap.lookup(202);
         if (mapped != -1) {
            sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 3, mapped, program, offset, step, false);
         }
      }
   }

   /**
    * Returns the first step whose end is past offset; with periods 150,000,000 and 100,000,000,
    * offset 200,000,000 is step 1.
    */
   public final int stepAt(long offset, long[] periods) {
      int index = 0;
      long end = 0L;
      while (true) {
         end += getPeriod(index, periods);
         if (end > offset) {
            return index;
         }
         index++;
      }
   }

   /**
    * Clears the pending refresh because setting the tempo applies the pattern state directly.
    */
   public void refreshTempo() {
      refreshPending = false;
      activePattern.setTempo(getClampedTempo());
   }

   /**
    * Changes steps per beat. Unlisted rates become 4. With convert the bar count and width are
    * rescaled to keep the pattern's length in beats, growing before the conversion and shrinking
    * after, so the pattern has room for both layouts. Without it only the rate changes, plus a
    * default width if the beat factor differs.
    */
   public void changeResolution(int rate, boolean convert) {
      switch (rate) {
         case 1:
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
         case 12:
         case 14:
         case 16:
            break;
         default:
            rate = 4;
            break;
      }
      int current = getRate();
      if (current != rate) {
         int width = getPatternWidth();
         int steps = getPatternSteps();
         if (convert) {
            // Old length in beats, width * bars / rate: 16 * 4 / 4 = 16.
            float length = (float) (width * steps) / current;
            int newWidth = Limits.scaledWidth(current, rate, width);
            float oldBeat = Limits.beatFactor(current);
            float newBeat = Limits.beatFactor(rate);
            // When the beat factor grows while the width shrinks, the bar count is scaled by 2; in
            // the opposite case by 0.5.
            int newSteps = Limits.scaledSteps(current, rate, steps, newBeat > oldBeat && newWidth < width ? 2.0F : newBeat < oldBeat && newWidth > width ? 0.5F : 1.0F);
            // Bar count unchanged: the width is scaled by the subdivision ratio instead, halving
            // while above 16, or divided down only when that is exact.
            if (newSteps == steps) {
               int oldDivisions = Limits.subdivisions(current);
               int newDivisions = Limits.subdivisions(rate);
               if (newDivisions > oldDivisions) {
                  int scaled;
                  for (scaled = newDivisions * newWidth / oldDivisions; scaled > 16 && scaled > newWidth; scaled /= 2) {
                  }
                  newWidth = scaled;
               } else if (newDivisions < oldDivisions) {
                  int scaled = newWidth * newDivisions / oldDivisions;
                  if ((float) newWidth * newDivisions / oldDivisions == scaled) {
                     newWidth = scaled;
                  }
               }
            }
            float rateValue = rate;
            float newLength = newWidth * newSteps / rateValue;
            float ratio = newLength / length;
            float inverse = length / newLength;
            // Keep the pattern duration by dividing or multiplying the step count.
            fit: {
               // Example: new length exactly twice the old with 4 bars gives 2 bars; if the bars
               // do not divide, the width is divided instead.
               if (ratio > 1.0F) {
                  int factor = (int) ratio;
                  if (ratio == factor) {
                     if (newSteps % factor == 0) {
                        newSteps /= factor;
                        break fit;
                     }
                     if (newWidth % factor == 0) {
                        newWidth /= factor;
                     }
                     break fit;
                  }
               }
               if (inverse > 1.0F) {
                  int factor = (int) inverse;
                  if (inverse == factor) {
                     newSteps *= factor;
                  }
               }
            }
            // Moves bars into width while the width is at most 8: width 8 with 4 bars becomes
            // width 16 with 2 bars; then the bar count is capped at 8 by halving.
            for (; newWidth <= 8 && newSteps % 2 == 0; newWidth *= 2, newSteps /= 2) {
            }
            for (; newSteps > 8; newSteps /= 2) {
            }
            // Growth happens before convertRate so the pattern has space for the converted data.
            if (newSteps > steps) {
               setChannelCount(newSteps);
            }
            if (newWidth > width) {
               setPatternWidth(newWidth);
            }
            // The same fitting is redone in floating point, and these exact values go to
            // convertRate with the integer layout.
            float exactWidth = Limits.exactWidth(current, rate, width);
            float exactSteps = Limits.exactSteps(current, rate, steps);
            float exactLength = exactWidth * exactSteps / rateValue;
            float exactRatio = exactLength / length;
            float exactInverse = length / exactLength;
            fitExact: {
               if (exactRatio > 1.0F) {
                  float factor = (int) exactRatio;
                  if (exactRatio == factor) {
                     if (exactSteps % factor == 0.0F) {
                        exactSteps /= factor;
                        break fitExact;
                     }
                     if (exactWidth % factor == 0.0F) {
                        exactWidth /= factor;
                     }
                     break fitExact;
                  }
               }
               if (exactInverse > 1.0F) {
                  float factor = (int) exactInverse;
                  if (exactInverse == factor) {
                     exactSteps *= factor;
                  }
               }
            }
            for (; exactWidth <= 8.0F && exactSteps % 2.0F == 0.0F; exactWidth *= 2.0F, exactSteps /= 2.0F) {
            }
            activePattern.convertRate(rate, steps, newSteps, exactSteps, width, newWidth, exactWidth);
            // Shrinking happens after the conversion so no data is cut before it is moved.
            if (newSteps < steps) {
               setChannelCount(newSteps);
            }
            if (newWidth < width) {
               setPatternWidth(newWidth);
            }
         } else {
            activePattern.setRate(rate);
            if (Limits.beatFactor(rate) != Limits.beatFactor(current)) {
               setPatternWidth(Limits.defaultWidth(rate));
            }
         }
         updateSwing();
         updateGeometry();
      }
   }

   /**
    * The whole-song mute (while stopped, a count-in) silences the instrument; lifting it leaves the
    * instrument as the track's own mute and solo state say.
    */
   public void setMute(boolean mute) {
      if (instrument != null) {
         instrument.setVisible(mute || !host.isAudible(this));
      }
   }

   /**
    * Sets the instrument (parameter 14) of the track's sound and its active pattern.
    */
   public void applyInstrument(int value) {
      if (instrument != null) {
         instrument.setValue(14, (byte) value);
         ((TrackInfo) activePattern).params.defaults[14] = (byte) value;
         markNotesChanged();
      }
   }

   /**
    * Switches to the same place in another set of 16 patterns: set 1 from pattern 3 is pattern 19.
    */
   public void selectPatternSet(int patternSet) {
      int index = patternSet * 16 + getActivePatternIndex() % 16;
      if (index < patterns.length) {
         switchTo(index, true);
      }
   }

   /**
    * Ends a batch of setting changes: timing is rebuilt and the pattern's values go out again.
    */
   public void finishUpdate() {
      updateSwing();
      updateGeometry();
      requestRefresh();
   }

   /**
    * Brings a controller in step with this audio track by sending it the active pattern as program.
    */
   public void syncAudio(int index) {
      sendSynthProgram(index, getActivePatternIndex(), -1, -1);
   }

   /**
    * Rotates every lane of the active pattern by amount steps, round its whole length.
    */
   public void shiftPattern(int amount) {
      CopySource pattern = activePattern;
      int count = pattern.steps * pattern.width;
      // The amount is normalized into 0 to count - 1: -1 with 128 cells gives 127.
      int shift = (amount % count + count) % count;
      for (ParamRef lane : pattern.lanes()) {
         Step[] order = new Step[count];
         for (int index = 0; index < count; index++) {
            // The cell at flat index i moves to i + shift, wrapping; with shift 1 the last cell of
            // the last bar becomes the first.
            order[(index + shift) % count] = lane.cells[index / pattern.width][index % pattern.width];
         }
         for (int index = 0; index < count; index++) {
            lane.cells[index / pattern.width][index % pattern.width] = order[index];
         }
      }
      markNotesChanged();
   }

   /**
    * Leaving song mode drops the open clip record.
    */
   public void clearSongState() {
      pendingSwitch = null;
      switchCommitted = false;
   }

   /**
    * Bank select (controller 0) and program change for a synth track.
    */
   public void sendBankChange(int track, byte bank, byte program) {
      if (Limits.midiOut && (Limits.programFlags & 0x10) == 16) {
         // The bank goes as controller 0 only when the program flag bit is set; the program
         // follows through sendSynthProgram.
         sendMidi(Limits.synthPorts[track], track == host.selectedAudio ? Limits.synthFocusPort : DEFAULT_PORT, 3, 0, bank, -1, -1, false);
      }
      sendSynthProgram(track, program, -1, -1);
   }

   /**
    * Puts a pattern made elsewhere, such as an import, into slot index.
    */
   public void applySnapshot(CopySource pattern, int index) {
      storePatternSlot(pattern, index);
   }

   /**
    * Note held while recording: its target cell, its length in expireNotes calls and its velocity.
    */
   public static class PendingNote {
      public Step cell;
      public short length;
      public byte velocity;

      public PendingNote(Step cell, byte velocity, short length) {
         this.cell = cell;
         this.length = length;
         this.velocity = velocity;
      }
   }
}
