/*
 * Drives a step sequencer engine built from one master, several instrument, several audio, one
 * envelope and one control Sequencer, and keeps the song clock as nanoseconds into the current bar
 * plus a bar counter. initialize must run first, because it builds the track arrays, the shared
 * event buffer and the mixer that nearly every other method reads. On each host request getParams
 * asks computeBoundary and every track for the nearest step or event, moves the clock with
 * advanceTime, and lets each track write its events for that slice into the static eventBuffer.
 * Around this loop sit transport control, tempo and meter, staged pattern copy, paste and swap,
 * and offline work: rendering takes into a temporary file and converting them to audio files,
 * writing MIDI files, and importing MIDI into patterns.
 */
package unnamed;

import com.jalvilix.audio.composer.SequencerEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

public abstract class AbstractSequencer extends ParameterHolder
        implements ParamProvider, HiresParameterSource, PatternLinkListener {
    /**
     * Shared generator for the probability trig conditions that writeMidi evaluates, so exported
     * MIDI can differ between runs for those steps.
     */
    public static final Random random = new Random();
    /**
     * Compared against nanosecond distances in computeBoundary. When the time left to the bar end
     * or to the next step is below this value, the boundary counts as reached now and the skipped
     * gap is kept in overshoot.
     */
    public static int maxGapSamples = 50000;
    /**
     * Makes isSongModeActive report song mode even while songMode is false, and stops setSongMode
     * from resetting the position while it is set.
     */
    public static boolean pendingResume = false;
    /**
     * Single event buffer that getParams fills and returns on every call. initialize sizes its
     * event array to the summed voice counts of all tracks plus five, and being static it is
     * shared by every instance.
     */
    public static final ParamSet eventBuffer = new ParamSet(new EventList(SequencerEvent.class, 0));
    /**
     * Scratch slice that getParams passes to advanceTime, which writes the sample count and
     * nanoseconds of the slice into it.
     */
    public static final TimeSlice timeSlice = new TimeSlice();
    /**
     * Read by isResumeEnabled, which returns its inverse.
     */
    public static boolean autoRewind = true;
    public boolean linkSelf4;
    /**
     * Audio host given to initialize. sampleRate and bufferLength come from it, and getStartTime
     * and getClockTime add offsets to its clock fields.
     */
    public SourceHost host;
    /**
     * Samples per second from the host; advanceTime and getParams convert nanoseconds to whole
     * samples with it.
     */
    public int sampleRate;
    /**
     * Host buffer size in samples, which getParams reports as the sample count while stopped.
     */
    public int bufferLength;
    /**
     * Passes per take. recordTake copies it into overdubCount or into a track's loopsRemaining,
     * and getTakePosition subtracts the passes still remaining from it.
     */
    public int takePasses;
    /**
     * Duration of one host buffer, bufferLength * 1e9 / sampleRate; for example, 512 samples at
     * 44100 Hz give 11609977 ns. getParams starts its slice plan at this value and only shortens
     * it.
     */
    public long nanosPerBuffer;
    /**
     * When set outside song mode, recordTake gives a take an extra first pass (overdub or
     * pendingReset), and getTakePosition doubles the space reserved per take.
     */
    public boolean overdubEnabled;
    /**
     * True while a master take records, which keeps isRecording true. computeBoundary or
     * checkLoopEnd clear it when the take ends, and pause and stop clear it too.
     */
    public boolean recordingMaster;
    /**
     * Number of the take in progress; getTakePosition and getTotalLength multiply by it to place
     * takes one after another.
     */
    public int takeIndex;
    /**
     * running and paused together give three states: running, paused (running false, paused true)
     * and stopped (both false). isIdle, isPaused and isRunning test these combinations.
     */
    public boolean running;
    public int takeCount;
    /**
     * Toggled by toggleMute. While it is set, checkLoopEnd waits 33 idle steps instead of 17
     * before stopping.
     */
    public boolean muted;
    /**
     * Holds the active pattern index of every entry in tracks, in the same order, between
     * saveActivePatterns and restoreActivePatterns; null when nothing is saved.
     */
    public int[] optionalMutes;
    public boolean paused;
    /**
     * During a master take with overdub, the first bar end clears this, rewinds the tracks and
     * zeroes the bar counter instead of counting down overdubCount.
     */
    public boolean overdub;
    /**
     * Passes left in a master take. computeBoundary decrements it at each bar end, and reaching
     * zero ends the take.
     */
    public int overdubCount;
    /**
     * Index of the step within the bar that the clock is in or about to enter; computeBoundary
     * sets it and resetPosition zeroes it.
     */
    public int currentStep;
    /**
     * Position within the bar in bar-length units, written by updatePositions, setPosition and
     * resetPosition.
     */
    public double fractionalSample;
    public MixEngine mixer;
    /**
     * Loop bounds in absolute position units (whole bars times barLength plus the position in the
     * bar). checkLoopEnd jumps back to loopStart when a step lands on loopEnd.
     */
    public double loopStart;
    /**
     * Nanoseconds from the start of the current bar. The absolute position is derived from it
     * together with barNanos, barLength and barCounter.
     */
    public long positionNanos;
    public double loopEnd;
    /**
     * Length of one bar in nanoseconds. updateLoopLength sets it and stepNanos, the length of one
     * step, from the clamped tempo and the meter.
     */
    public long barNanos;
    /**
     * Enables the jump from loopEnd back to loopStart in checkLoopEnd, which computeBoundary calls
     * only in song mode.
     */
    public boolean loopEnabled;
    public long stepNanos;
    /**
     * Bar length in position units, the denominator divided by the beat count (see updateRatio).
     * With the defaults of 1 beat and denominator 4 it is 4.0.
     */
    public double barLength;
    /**
     * Every sequencer in the fixed order master, instruments, audio, envelope, control, as
     * initialize lays it out. Most loops that must reach every track go through this array.
     */
    public Sequencer[] tracks;
    /**
     * One slot per entry in tracks. getParams stores each track's next event time here and passes
     * it back to processBlock.
     */
    public long[] taskQueue;
    public Sequencer masterTrack;
    public Sequencer[] instrumentTracks;
    public Sequencer[] audioTracks;
    /**
     * While set, getTempo returns frozenTempo, setHiresValue ignores tempo changes, startPlayback
     * may defer the start, and channel loads and refresh requests are held back.
     */
    public boolean tempoFrozen;
    public Sequencer envelopeTrack;
    public float frozenTempo;
    public Sequencer controlTrack;
    /**
     * Track used to send transport and master control messages; initialize points it at
     * controlTrack.
     */
    public Sequencer eventTrack;
    /**
     * One membership flag per instrument track for each of four link groups. applyLinkGroup links
     * every member when a member slot is linked, and linkSelf1 to linkSelf4 decide whether the
     * triggering slot itself is included.
     */
    public boolean[] linkGroup1;
    public boolean[] linkGroup2;
    public boolean[] linkGroup3;
    public boolean[] linkGroup4;
    public boolean linkSelf1;
    public boolean linkSelf2;
    public boolean linkSelf3;
    /**
     * Tempo used when neither the freeze nor the override applies; setTempo writes here in that
     * case.
     */
    public float baseTempo;
    /**
     * Beats per bar, which setMeter keeps within 1 to 4; beatDenominator is kept within 1 to 32.
     */
    public int beatCount = 1;
    public int beatDenominator = 4;
    /**
     * In song mode playback runs through the pattern caches, follows the loop range and lets
     * checkLoopEnd stop idle playback.
     */
    public boolean songMode = false;
    /**
     * Number of soloed instrument and audio tracks. While it is above zero, isAudible lets only
     * soloed tracks through; the per-kind counters below move together with it.
     */
    public int soloCount = 0;
    public int instrumentSoloCount = 0;
    public int audioSoloCount = 0;
    public boolean initialized = false;
    /**
     * Set from the imported sequence title by renderRegion and emptied by resetEngine.
     */
    public String songName = "";
    public String songNameOverride = null;
    public String exportTag = "";
    /**
     * While this is set and overrideTempo is positive, getTempo returns overrideTempo instead of
     * baseTempo.
     */
    public boolean tempoOverrideEnabled = false;
    public float overrideTempo = 0.0F;
    /**
     * setLightMode mirrors this into several engines' static lightMode flags; exports switch it
     * off and restore it afterwards.
     */
    public boolean lightMode = false;
    /**
     * updateSampleRateFlags mirrors this into the synth and voice engines.
     */
    public boolean sampleRateEnabled = false;
    /**
     * While set, markModified does nothing. setLockState also passes the state to each track
     * through setRunning.
     */
    public boolean locked = false;
    /**
     * While set, getCommonQueuedPattern looks at the tracks' switch queues; setQueueEnabled passes
     * the flag to each track's setPaused.
     */
    public boolean queueEnabled = false;
    /**
     * Selected instrument or audio index, or -1 when the selection is of the other kind or a
     * special track. lastInstrument and lastAudio keep the most recent valid index for each kind.
     */
    public int selectedInstrument = -1;
    public int lastInstrument = 0;
    public int selectedAudio = -1;
    public int lastAudio = 0;
    /**
     * Track chosen by selectTrack; isFollowing compares against it.
     */
    public Sequencer selectedTrack = null;
    /**
     * Pattern index that all tracks switch to at the next bar start. switchActiveIndex sets it
     * while running, and -1 means none.
     */
    public int pendingPatternIndex = -1;
    /**
     * Pending clock correction from seekTo in nanoseconds, with the part beyond whole steps in
     * seekRemainder. advanceTime applies seekOffset once: on its advancing pass when the remainder
     * is negative, and on its other pass when it is positive.
     */
    public long seekOffset = 0L;
    public long seekRemainder = 0L;
    /**
     * Length value passed on through setLengthSetting, which then calls onLengthChanged;
     * resetEngine sets it back to 16.
     */
    public double lengthSetting = 16.0;
    /**
     * Set when startPlayback defers a start while the tempo is frozen. A start with startNow
     * clears it, and so does stopPlayback.
     */
    public boolean startPending = false;
    public boolean refreshRequired = false;
    /**
     * Set by updateRatio when the bar length changes.
     */
    public boolean ratioChanged = false;
    /**
     * Whole bars played since the last reset; the absolute position adds barCounter * barLength.
     */
    public int barCounter = 0;
    /**
     * Asks advanceBar to zero barCounter at the next bar end instead of counting up;
     * requestBarReset sets it while running.
     */
    public boolean barResetPending = false;
    /**
     * Set by checkLoopEnd after it moves the clock to loopStart. The next advanceTime at a step
     * boundary then leaves that new position in place instead of snapping to the current step
     * start.
     */
    public boolean skipRewind = false;
    /**
     * Counts step starts in song mode with nothing left to play; it is reset when a track records
     * and by stopPlayback. checkLoopEnd stops playback when it reaches 17, or 33 while muted.
     */
    public int idleCount = 0;
    /**
     * Nanoseconds skipped when computeBoundary treated a nearby bar or step boundary as reached.
     * advanceTime subtracts it on its non-advancing pass, and resetPosition clears it.
     */
    public long overshoot = 0L;
    /**
     * Delayed load started by loadChannels. It is non-null while the load is pending, and
     * loadCallback sets it back to null.
     */
    public ChannelBank loadTask = null;
    /**
     * Runs when the delayed load finishes. It forgets the task so loadChannels can start a new
     * one, and clears the ready flag that loadChannels set on every track.
     */
    public final EffectBank loadCallback = new EffectBank() {

        @Override
        public void execute() {
            AbstractSequencer sequencer = AbstractSequencer.this;
            sequencer.loadTask = null;
            Sequencer[] tracks = sequencer.tracks;
            int length = tracks.length;
            for (int i = 0; i < length; i++) {
                tracks[i].ready = false;
            }
        }
    };
    /**
     * Unsaved-change flag. markModified sets it unless locked, clearModified clears it together
     * with the tracks' dirty flags, and isModified also turns it on when any track reports dirty.
     */
    public boolean modified = false;
    /**
     * Copy-all staging: allCopyActive marks it, allCopyExtended marks the hold variant, and
     * getSoloIndex keeps the slot given to beginCopyAll or beginCopyAllExtended. clearCopyAll
     * resets all three.
     */
    public boolean allCopyActive = false;
    public boolean allCopyExtended = false;
    public int getSoloIndex = -1;
    /**
     * Single-pattern copy staging filled by beginCopy. targetIndex holds the source slot,
     * targetSlot the source track index and targetSection its group code as getTrack uses it.
     * targetIndex -1 means nothing is staged, and swapMode marks a swap rather than a paste.
     */
    public boolean swapMode = false;
    public int targetIndex = -1;
    public int targetSlot = -1;
    public int targetSection = -1;
    /**
     * Copy options for the staged copy; beginCopy substitutes new CopyOptions(true) for null.
     */
    public CopyOptions pendingGroup = null;
    /**
     * Optional list of indexes passed to beginCopy; pasteCopiedPattern extracts only these from
     * the source before copying.
     */
    public int[] heldIndices = null;
    /**
     * Ticker thread started by startPlaybackThread. Both start and stop hold the instance lock
     * while they read and write it.
     */
    public Limits.Ticker playbackThread = null;
    /**
     * Recording in progress for the instant live or host capture, with its open output stream in
     * data.output; null when there is none.
     */
    public PresetFile.SampleData recordingFile = null;
    /**
     * Number of bars written by writeMidi, set by the MIDI export entry points.
     */
    public int exportBars = 0;
    /**
     * Tracks that start playing record when this is set.
     */
    public boolean recordArmed;
    /**
     * The clock follows an outside sync, so tracks do not correct their drift against it.
     */
    public boolean externalSync;
    /**
     * Song recording quantizes switch times instead of rounding them up to a whole unit.
     */
    public static boolean exactTiming;

    /**
     * True when the given track is the one selectTrack chose. The test compares identity, so null
     * matches only while nothing is selected.
     */
    public boolean isFollowing(Sequencer track) {
        return track == selectedTrack;
    }

    /**
     * Without auto rewind, a track launched while stopped stays ready to resume.
     */
    public boolean isResumeEnabled() {
        return !autoRewind;
    }

    public abstract void onDrumHitRecorded(int index, byte accent, byte velocity, boolean echo, boolean remote);

    public abstract void onNoteRecorded(int index, byte note, byte velocity, boolean remote);

    /**
     * Replaces only the first "X-XX" placeholder with the source track's active pattern index as
     * formatted by NoteNameFormatter. With a null source the text comes back unchanged. recordTake
     * uses this to name per-track takes.
     */
    public static String replacePatternName(String text, Sequencer source) {
        if (source == null) {
            return text;
        }
        return text.replaceFirst("X-XX", NoteNameFormatter.format(source.getActivePatternIndex(), 16));
    }

    /**
     * Adds 0.5 and truncates toward zero, so 2.5 becomes 3.0 and 2.4 becomes 2.0. For negative
     * input the truncation also goes toward zero, so -0.7 becomes 0.0.
     */
    public static double roundPosition(double position) {
        return (int) (position + 0.5);
    }

    /**
     * Builds the tempo part of export names; for example, 120.0F gives "_120.0".
     */
    public static String tempoSuffix(float tempo) {
        return "_" + String.valueOf(tempo);
    }

    /**
     * Joins the pattern part and the tempo part of an export name. A negative index gives "X-XX",
     * so index -1 at 120.0 yields "_X-XX_120.0".
     */
    public static String patternSuffix(int index, float tempo) {
        StringBuffer sb = new StringBuffer("_");
        if (index < 0) {
            sb.append("X-XX");
        } else {
            sb.append(NoteNameFormatter.format(index, 16));
        }
        return sb.append(tempoSuffix(tempo)).toString();
    }

    /**
     * Only parameter 0, the tempo, has a high-resolution form, encoded by ValueCodec from
     * getTempo. Any other index is logged and reads as 0.
     */
    public short getHiresValue(int hiresParameter) {
        if (hiresParameter == 0) {
            return ValueCodec.toHires(getTempo());
        }
        AppLog.error("ERROR: The hiresParameter: ", hiresParameter,
                " is not supported for this parameter holder!");
        return 0;
    }

    /**
     * True only in the stopped state, neither running nor paused.
     */
    public boolean isIdle() {
        return !running && !paused;
    }

    /**
     * Drops a seek correction that advanceTime has not applied yet.
     */
    public void clearSeek() {
        seekOffset = 0L;
        seekRemainder = 0L;
    }

    /**
     * Exchanges the staged source slot (see beginSwap) with the given target slot. Both live
     * patterns are committed first when their slots are active, so the copies read current edits.
     * The target is duplicated twice. One copy receives the source and becomes the new target. The
     * other keeps the old target content and is copied into a duplicate of the source, which
     * becomes the new source. The staging is cleared afterwards, so a second call needs a new
     * beginSwap.
     */
    public void swapPattern(int index, int group, int slot) {
        int sourceSlot = targetIndex;
        Sequencer sourceTrack = getTrack(targetSlot, targetSection);
        CopySource sourcePattern = sourceTrack.patterns[sourceSlot];
        if (sourceSlot == sourceTrack.activeIndex) {
            sourceTrack.activePattern.commit();
        }
        CopyOptions options = pendingGroup;
        Sequencer targetTrack = getTrack(index, group);
        if (slot == targetTrack.activeIndex) {
            targetTrack.activePattern.commit();
        }
        // Backup of the target taken before anything is overwritten; it is disposed once both
        // slots are stored.
        CopySource targetBackup = PatternCopier.duplicate(targetTrack.patterns[slot]);
        CopySource newTarget = PatternCopier.duplicate(targetTrack.patterns[slot]);
        PatternCopier.copyInto(sourcePattern, newTarget, options, null);
        CopySource newSource = PatternCopier.duplicate(sourcePattern);
        PatternCopier.copyInto(targetBackup, newSource, options, null);
        targetTrack.storePatternSlot(newTarget, slot);
        sourceTrack.storePatternSlot(newSource, sourceSlot);
        targetBackup.dispose();
        clearPendingCopy();
        markModified();
    }

    /**
     * Counts the whole steps that fit into position by adding step until the sum passes it. With
     * position 250 and step 100, the sums 100 and 200 fit and 300 does not, giving 2. A position
     * below step gives 0. step must be greater than zero for the loop to end, and the loop runs
     * about position / step times.
     */
    public final int countSteps(long position, long step) {
        int count = 0;
        long total = 0L;
        while (true) {
            total += step;
            if (total > position) {
                return count;
            }
            count++;
        }
    }

    /**
     * Clears the ticker's running flag and drops the reference, so a later startPlaybackThread
     * creates a fresh ticker.
     */
    public synchronized void stopPlaybackThread() {
        Limits.Ticker ticker = playbackThread;
        if (ticker != null) {
            ticker.running = false;
            playbackThread = null;
        }
    }

    /**
     * Duplicates a slot of one track; null options become new CopyOptions(true).
     */
    public void setSlotWithGroup(int index, int group, int slot, CopyOptions options) {
        getTrack(index, group).duplicatePattern(slot, options == null ? new CopyOptions(true) : options);
        markModified();
    }

    /**
     * Applies the value to every entry in tracks, not only the instrument tracks, then ends any
     * copy-all staging.
     */
    public void setAllInstruments(int value) {
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.applyInstrument(value);
        }
        clearCopyAll();
        markModified();
    }

    public double getBarLength() {
        return barLength;
    }

    /**
     * Reports the pattern index that every track is on or about to switch to, or -1 when they
     * disagree. A track with a queued switch counts with the queued pattern, or with -99 when that
     * pattern is -1; any other track counts with its active pattern. For example, three tracks on
     * pattern 3 give 3, but if one of them has a switch queued to 5 the result is -1.
     */
    public int getCommonPatternIndex() {
        Sequencer[] tracks = this.tracks;
        int length = tracks.length;
        int i = 0;
        int common = -1;
        while (true) {
            int index = -99;
            if (i >= length) {
                break;
            }
            Sequencer track = tracks[i];
            if (track.switchQueued) {
                int queued = track.nextSwitch.pattern;
                if (queued != -1) {
                    index = queued;
                }
            } else {
                index = track.getActivePatternIndex();
            }
            // A -1 from a track leaves common unset, so the next track's index decides. A -99
            // stays as a value and is turned into -1 at the end.
            if (common == -1) {
                common = index;
            } else if (index != common) {
                return -1;
            }
            i++;
        }
        if (common == -99) {
            return -1;
        }
        return common;
    }

    public void selectPatternSet(int index, int group, int patternSet) {
        getTrack(index, group).selectPatternSet(patternSet);
        markModified();
    }

    /**
     * Converts the clock into position units as positionNanos * barLength / barNanos; for example,
     * 500000000 ns into a 2000000000 ns bar of length 4.0 gives 1.0. The absolute position adds
     * the whole bars. wrapped is true when the new position is below the previous one and inside
     * the first unit, which happens after the clock restarts a bar.
     */
    public void updatePositions() {
        long barNanos = this.barNanos;
        long positionNanos = this.positionNanos;
        double previous = this.fractionalSample;
        double barLength = this.barLength;
        double position = positionNanos * barLength / barNanos;
        this.fractionalSample = position;
        double absolute = position + barLength * barCounter;
        boolean wrapped = previous > position && (int) position == 0;
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.advanceTime(position, absolute, wrapped);
        }
    }

    /**
     * Longest pattern length rounded to whole units, plus 17; a longest length of 16.0 gives 33.
     * getTotalLength reserves this much per take.
     */
    public int getTailLength() {
        return (int) (getMaxPatternLength() + 0.5) + 17;
    }

    /**
     * Active slot shared by all tracks, or -1 when any two differ. As in getCommonPatternIndex, a
     * track at -1 leaves the value unset for the next track.
     */
    public int getCommonActiveIndex() {
        Sequencer[] tracks = this.tracks;
        int common = -1;
        for (Sequencer track : tracks) {
            int active = track.activeIndex;
            if (common == -1) {
                common = active;
            } else if (active != common) {
                return -1;
            }
        }
        return common;
    }

    /**
     * Ends single-pattern copy staging, so hasCopyPending is false afterwards.
     */
    public void clearPendingCopy() {
        targetIndex = -1;
        targetSlot = -1;
        targetSection = -1;
        pendingGroup = null;
        swapMode = false;
        heldIndices = null;
    }

    /**
     * Prepares a jump of the clock to position without moving the clock yet. The distance from the
     * clock to the target is wrapped into the bar so it stays within barNanos - stepNanos in
     * either direction. With barNanos 2000, stepNanos 500 and a target 1600 behind the clock, the
     * limit is 1500, so 2000 is added and the jump becomes 400 forward.
     */
    public void seekTo(double position, double absolute, boolean wrapped) {
        long barNanos = this.barNanos;
        long stepNanos = this.stepNanos;
        long positionNanos = this.positionNanos;
        long offset = (long) (barNanos * position / barLength) - positionNanos;
        long limit = barNanos - stepNanos;
        if (offset > limit) {
            offset -= barNanos;
        } else if (offset < -limit) {
            offset += barNanos;
        }
        // Splits the distance into whole steps and a remainder, counting steps only when the
        // distance exceeds one step. A distance of 1200 with steps of 500 gives 2 steps and
        // remainder 200, while 400 gives 0 steps and remainder 400. advanceTime uses the
        // remainder's sign to decide on which pass it applies seekOffset.
        long steps;
        if (offset > stepNanos) {
            steps = offset / stepNanos;
        } else if (offset < -stepNanos) {
            steps = offset / stepNanos;
        } else {
            steps = 0L;
        }
        long remainder = steps == 0L ? offset : offset - steps * stepNanos;
        seekOffset = offset;
        seekRemainder = remainder;
        // Tracks move to the target at once; the engine clock catches up through the stored
        // correction.
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.advanceTime(position, absolute, wrapped);
        }
    }

    /**
     * Counts the instrument tracks that isPlaying accepts, so muted or unsoloed tracks are left
     * out.
     */
    public int countPlayingInstruments() {
        Sequencer[] instrumentTracks = this.instrumentTracks;
        int count = 0;
        for (Sequencer track : instrumentTracks) {
            if (isPlaying(track)) {
                count++;
            }
        }
        return count;
    }

    /**
     * With the queue enabled, reports the pattern at the end of every track's switch queue when
     * all agree, otherwise -1. An empty queue or a failing queue read counts as -1. A queued
     * pattern of -1 counts as -99, which is reported as -1.
     */
    public int getCommonQueuedPattern() {
        boolean enabled = queueEnabled;
        int none = -1;
        if (!enabled) {
            return -1;
        }
        Sequencer[] tracks = this.tracks;
        int length = tracks.length;
        int i = 0;
        int common = -1;
        while (true) {
            int index = -99;
            if (i >= length) {
                return common != -99 ? common : none;
            }
            Sequencer track = tracks[i];
            if (enabled) {
                try {
                    if (track.switchQueue.size() > 0) {
                        int queued = ((PatternSwitch) track.switchQueue.peekLast()).pattern;
                        if (queued != -1) {
                            index = queued;
                        }
                    } else {
                        index = -1;
                    }
                } catch (Exception ex) {
                    index = -1;
                }
            } else {
                index = -1;
            }
            if (common == -1) {
                common = index;
            } else if (index != common) {
                return -1;
            }
            i++;
        }
    }

    /**
     * Ends copy-all staging without touching the tracks' pending patterns.
     */
    public void clearCopyAll() {
        allCopyActive = false;
        getSoloIndex = -1;
        allCopyExtended = false;
    }

    /**
     * An instrument value of -128 means no new value, so the active pattern's parameter 14 is left
     * alone. Otherwise an index at or past Limits.instrumentCount returns before anything is sent.
     * ignoreNext suppresses the event that would follow.
     */
    public void setInstrumentParam(int index, byte instrument, byte parameter, boolean modulation,
            boolean ignoreNext) {
        if (instrument != -128) {
            if (index >= Limits.instrumentCount) {
                return;
            }
            ((DeviceSlot) instrumentTracks[index].activePattern).params.parameters.setValue(14, instrument);
        }
        if (!ignoreNext) {
            sendInstrumentEvent(index, parameter, modulation);
        }
    }

    /**
     * Tempo changes from the high-resolution path are dropped while the tempo is frozen or
     * overridden, so the held value stays in force.
     */
    @Override
    public void setHiresValue(int hiresParameter, short value) {
        if (hiresParameter == 0) {
            if (tempoFrozen || tempoOverrideEnabled) {
                return;
            }
            setTempo(ValueCodec.fromHires(value));
            return;
        }
        AppLog.error("ERROR: The hiresParameter: ", hiresParameter,
                " is not supported for this parameter holder!");
    }

    public int countPlayingAudio() {
        Sequencer[] audioTracks = this.audioTracks;
        int count = 0;
        for (Sequencer track : audioTracks) {
            if (isPlaying(track)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Absolute position: the position in the bar plus barLength for every completed bar. With
     * barLength 4.0, barCounter 2 and the clock at half a bar, this is 2.0 + 8.0 = 10.0.
     */
    public double getPosition() {
        long barNanos = this.barNanos;
        long positionNanos = this.positionNanos;
        double barLength = this.barLength;
        return positionNanos * barLength / barNanos + barLength * barCounter;
    }

    /**
     * Clears every track's dirty state together with the engine flag, so isModified reports false
     * until the next change.
     */
    public void clearModified() {
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.clearDirty();
        }
        modified = false;
    }

    /**
     * Queues a note event built from the instrument's active parameters on that track, passing
     * whether the track is not recording; a null event is skipped. With modulation, the track also
     * sends pitch using the current value of parameter 14. Indexes at or past
     * Limits.instrumentCount do nothing.
     */
    public void sendInstrumentEvent(int index, byte value, boolean modulation) {
        if (index < Limits.instrumentCount) {
            Sequencer track = instrumentTracks[index];
            DeviceParams params = ((DeviceSlot) track.activePattern).params;
            SequencerEvent event = params.createNoteEvent(!track.recording, track.channel, value);
            if (event != null) {
                track.pendingEvents.add(event);
            }
            if (modulation) {
                track.sendPitch(index, ((ValueMapper) params.parameters).getValue(14), value);
            }
        }
    }

    /**
     * Parameters 0 and 1 are accepted without effect; any other index is logged.
     */
    @Override
    public void setValue(int parameterIndex, byte value) {
        if (parameterIndex != 0 && parameterIndex != 1) {
            AppLog.error("ERROR: The parameter: ", parameterIndex,
                    " is not supported for this parameter holder!");
        }
    }

    public int getSelectedInstrument() {
        return selectedInstrument;
    }

    /**
     * Start of the current bar in position units, barLength * barCounter.
     */
    public double getBarStart() {
        return barLength * barCounter;
    }

    /**
     * Returns the clock to the start of the current bar and drops any pending seek and overshoot;
     * barCounter is kept.
     */
    public void resetPosition() {
        positionNanos = 0L;
        fractionalSample = 0.0;
        overshoot = 0L;
        clearSeek();
        currentStep = 0;
    }

    /**
     * Passes true to setVisible for every instrument and audio track that is not audible under the
     * current mute and solo state. The loops run to Limits.instrumentCount and Limits.audioCount,
     * the sizes initialize gave the arrays.
     */
    public void updateTrackVisibility() {
        int instrumentCount = Limits.instrumentCount;
        int index = 0;
        for (int i = 0; i < instrumentCount; i++) {
            Sequencer track = instrumentTracks[i];
            ((ValueMapper) ((DeviceSlot) track.activePattern).params.parameters).setVisible(!isAudible(track));
        }
        int audioCount = Limits.audioCount;
        for (; index < audioCount; index++) {
            Sequencer track = audioTracks[index];
            ((DrumKitInstrument) ((ChannelDevice) track.activePattern).params.parameters)
                    .setVisible(!isAudible(track));
        }
    }

    public int getLastInstrument() {
        return lastInstrument;
    }

    /**
     * Start of the following bar, barLength * (barCounter + 1).
     */
    public double getNextBarStart() {
        return barLength * (barCounter + 1);
    }

    /**
     * Applies the same duplication to every track; null options become new CopyOptions(true).
     */
    public void duplicateAllPatterns(int slot, CopyOptions options) {
        if (options == null) {
            options = new CopyOptions(true);
        }
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.duplicatePattern(slot, options);
        }
        markModified();
    }

    /**
     * Puts back the slots saved by saveActivePatterns, one per entry in tracks. It does nothing
     * when none are saved, and it clears them so a second call is a no-op.
     */
    public void restoreActivePatterns() {
        int[] patterns = optionalMutes;
        if (patterns == null) {
            return;
        }
        int length = tracks.length;
        for (int i = 0; i < length; i++) {
            tracks[i].activatePattern(patterns[i], 0, 0);
        }
        optionalMutes = null;
    }

    /**
     * Channel of the selected track, or -1 when nothing is selected; getSelectedTrackGroup gives
     * its type in the same way.
     */
    public int getSelectedTrackIndex() {
        Sequencer track = this.selectedTrack;
        if (track == null) {
            return -1;
        }
        return track.channel;
    }

    /**
     * Rounds to the nearer bar start, so from half a bar on it is the next bar. With barLength
     * 4.0, a position of 2.0 in the bar gives the next bar start and 1.9 gives the current one.
     */
    public double getNearestBarStart() {
        long barNanos = this.barNanos;
        long positionNanos = this.positionNanos;
        double barLength = this.barLength;
        if (positionNanos * barLength / barNanos >= barLength * 0.5) {
            return getNextBarStart();
        }
        return getBarStart();
    }

    /**
     * Sets the same pattern set on every track, then marks the song modified.
     */
    public void selectAllPatternSets(int patternSet) {
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.selectPatternSet(patternSet);
        }
        markModified();
    }

    /**
     * Refreshes one instrument's visibility in the same way as updateTrackVisibility.
     */
    public void updateInstrumentVisibility(int index) {
        Sequencer track = instrumentTracks[index];
        ((ValueMapper) ((DeviceSlot) track.activePattern).params.parameters).setVisible(!isAudible(track));
    }

    /**
     * Order matters. The clock is rescaled first so the position in the bar keeps its musical
     * place, then bar and step lengths are recomputed at the new tempo, and only then is the tempo
     * passed on. Going from 120 to 60, a clock of 1000000000 ns becomes 2000000000 ns.
     */
    public final void onTempoChanged(float newTempo, float oldTempo) {
        scalePosition(oldTempo, newTempo);
        updateLoopLength();
        applyTempo();
    }

    public int getSelectedTrackGroup() {
        Sequencer track = this.selectedTrack;
        if (track == null) {
            return -1;
        }
        return track.type;
    }

    /**
     * Returns the track whose active pattern compares greatest, scanning the listed instruments
     * and then the listed audio tracks; on a tie the earlier one stays. Both lists empty give
     * null. recordTracks uses it as the track that limits a mixed take.
     */
    public Sequencer findLongestTrack(int[] instrumentIndexes, int[] audioIndexes) {
        Sequencer result = null;
        int a = 0;
        for (int i = 0; i < instrumentIndexes.length; i++) {
            int index = instrumentIndexes[i];
            Sequencer track = instrumentTracks[index];
            if (result == null || track.activePattern.compare(result.activePattern) > 0) {
                result = track;
            }
        }
        for (; a < audioIndexes.length; a++) {
            int index = audioIndexes[a];
            Sequencer track = audioTracks[index];
            if (result == null || track.activePattern.compare(result.activePattern) > 0) {
                result = track;
            }
        }
        return result;
    }

    /**
     * The loop covers one bar from 0, but at least 1.0, so barLength 0.5 gives loopEnd 1.0. The
     * negated test also gives 1.0 for a NaN length.
     */
    public void resetLoopRange() {
        loopStart = 0.0;
        double barLength = this.barLength;
        loopEnd = !(barLength > 1.0) ? 1.0 : barLength;
    }

    public void updateAudioVisibility(int index) {
        Sequencer track = audioTracks[index];
        ((DrumKitInstrument) ((ChannelDevice) track.activePattern).params.parameters)
                .setVisible(!isAudible(track));
    }

    /**
     * Records each track's active slot, replacing any earlier saved set.
     */
    public void saveActivePatterns() {
        int length = tracks.length;
        int[] patterns = new int[length];
        for (int i = 0; i < length; i++) {
            patterns[i] = tracks[i].activeIndex;
        }
        optionalMutes = patterns;
    }

    public Sequencer getSelectedTrack() {
        return selectedTrack;
    }

    /**
     * Longest pattern-cache length over all tracks, or 0.0 when none is positive.
     */
    public double getMaxPatternLength() {
        Sequencer[] tracks = this.tracks;
        double max = 0.0;
        for (Sequencer track : tracks) {
            double length = track.patternCache.getLength();
            if (length > max) {
                max = length;
            }
        }
        return max;
    }

    /**
     * Runs only when Limits.featureEnabled is on and bit 0x10 of Limits.playFlags is set. It sends
     * realtime code 100 at once, then starts a ticker at the highest thread priority whose tick
     * sends it again. A live ticker is kept rather than replaced.
     */
    public synchronized void startPlaybackThread() {
        if (Limits.featureEnabled && (Limits.playFlags & 0x10) == 16) {
            Thread thread = playbackThread;
            if (thread == null || !thread.isAlive()) {
                sendRealtime(100);
                Limits.Ticker ticker = new Limits.Ticker(System.nanoTime()) {

                    @Override
                    public void tick() {
                        AbstractSequencer.this.sendRealtime(100);
                    }
                };
                ticker.setPriority(10);
                ticker.start();
                playbackThread = ticker;
            }
        }
    }

    /**
     * Position in the bar in units, as in updatePositions. A clock at exactly 0 returns 0.0
     * without dividing.
     */
    public double getBarPosition() {
        long barNanos = this.barNanos;
        long positionNanos = this.positionNanos;
        if (positionNanos == 0L) {
            return 0.0;
        }
        return barLength * positionNanos / barNanos;
    }

    public int getSelectedAudio() {
        return selectedAudio;
    }

    /**
     * Reports the pattern every track has a switch queued to, or -1. A track without a queued
     * switch counts as -99, so a mix of queued and unqueued tracks gives -1, and so does no track
     * queued at all.
     */
    public int getCommonQueuedIndex() {
        Sequencer[] tracks = this.tracks;
        int length = tracks.length;
        int i = 0;
        int common = -1;
        while (true) {
            int index = -99;
            if (i >= length) {
                break;
            }
            Sequencer track = tracks[i];
            if (track.switchQueued) {
                index = track.nextSwitch.pattern;
            }
            if (common == -1) {
                common = index;
            } else if (index != common) {
                return -1;
            }
            i++;
        }
        if (common == -99) {
            return -1;
        }
        return common;
    }

    /**
     * Unmutes every instrument and audio track and refreshes their visibility.
     */
    public void clearTrackMutes() {
        Sequencer[] instrumentTracks = this.instrumentTracks;
        int length = instrumentTracks.length;
        for (int i = 0; i < length; i++) {
            instrumentTracks[i].muted = false;
        }
        Sequencer[] audioTracks = this.audioTracks;
        int length2 = audioTracks.length;
        for (int i = 0; i < length2; i++) {
            audioTracks[i].muted = false;
        }
        updateTrackVisibility();
    }

    /**
     * Hands the current tempo to Limits without clamping it.
     */
    public void applyTempo() {
        Limits.applyTempo(getTempo());
    }

    public int getLastAudio() {
        return lastAudio;
    }

    /**
     * Absolute position rounded as in roundPosition.
     */
    public double getRoundedPosition() {
        return roundPosition(getPosition());
    }

    /**
     * Nearest multiple of barLength, with halves going up. With barLength 4.0, 9.0 gives 8.0 and
     * 10.0 (2.5 bars) gives 12.0. Negative input truncates toward zero, like roundPosition.
     */
    public double snapToBar(double position) {
        double barLength = this.barLength;
        double bars = position / barLength;
        int whole = (int) bars;
        double wholeBars = whole;
        if (bars - wholeBars >= 0.5) {
            whole++;
            return barLength * whole;
        }
        return barLength * wholeBars;
    }

    /**
     * Each cleared track lowers both counters by one, so soloCount stays equal to the number of
     * soloed instrument and audio tracks. Visibility is refreshed afterwards.
     */
    public void clearTrackSolos() {
        for (Sequencer track : instrumentTracks) {
            if (track.soloed) {
                track.soloed = false;
                soloCount--;
                instrumentSoloCount--;
            }
        }
        for (Sequencer track : audioTracks) {
            if (track.soloed) {
                track.soloed = false;
                soloCount--;
                audioSoloCount--;
            }
        }
        updateTrackVisibility();
    }

    /**
     * Stops the live preset capture and discards it: the stream is closed and the temporary file
     * deleted without converting anything. A failure closes the stream and rethrows, and finally
     * detaches the recording either way. Without an active recording it still stops the preset and
     * shows an error.
     */
    public void saveInstantRecording() {
        PresetFile preset = AudioDefaults.host.livePreset;
        PresetFile.SampleData data = recordingFile;
        if (data != null) {
            String tempPath = data.folder + "/tmp.rec";
            OutputStream os = null;
            try {
                os = data.output;
                preset.stopRecording();
                if (os != null) {
                    os.close();
                }
                new File(tempPath).delete();
            } catch (Exception ex) {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ioEx) {
                    }
                }
                throw new RuntimeException(ex);
            } finally {
                clearRecordingFile();
            }
            return;
        }
        preset.stopRecording();
        Messages.error("ERROR: Unable to save instant recording");
    }

    /**
     * Group codes are 0 instrument, 1 audio, 2 envelope, 3 control and 4 master. index is read
     * only for groups 0 and 1, and an unknown group returns null.
     */
    public Sequencer getTrack(int index, int group) {
        switch (group) {
            case 0:
                return instrumentTracks[index];
            case 1:
                return audioTracks[index];
            case 2:
                return envelopeTrack;
            case 3:
                return controlTrack;
            case 4:
                return masterTrack;
            default:
                return null;
        }
    }

    /**
     * True when every track reports initialized.
     */
    public boolean allLoaded() {
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            if (!track.initialized) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts a channel load with a delay of 500, in whatever unit loadChannels passes on.
     */
    public void startDefault() {
        loadChannels(500);
    }

    /**
     * A reset requested while running lands here at the bar end instead of mid-bar. The counter
     * restarts at 0 when it would reach Integer.MAX_VALUE, so counting up cannot overflow.
     */
    public final void advanceBar() {
        if (barResetPending) {
            barResetPending = false;
            barCounter = 0;
            return;
        }
        if (++barCounter == Integer.MAX_VALUE) {
            barCounter = 0;
        }
    }

    public void clearPendingPattern() {
        pendingPatternIndex = -1;
    }

    /**
     * Computes count * step by repeated addition, the same sums countSteps builds; a count of 0 or
     * less gives 0.
     */
    public final long sumSteps(int count, long step) {
        long total = 0L;
        for (int i = 0; i < count; i++) {
            total += step;
        }
        return total;
    }

    /**
     * True when every track's ready flag is set. loadChannels sets these flags and loadCallback
     * clears them.
     */
    public boolean allReady() {
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            if (!track.ready) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allowed only while running, with no global load in progress and the tempo not frozen. A load
     * already waiting is restarted instead of creating a second one. Otherwise every track is
     * marked ready, and a ChannelBank is created with the delay and loadCallback, which clears
     * those flags and the task when it fires.
     */
    public void loadChannels(int delay) {
        if (!canLoadChannels()) {
            return;
        }
        ChannelBank current = loadTask;
        if (current != null) {
            current.restart();
            return;
        }
        Sequencer[] tracks = this.tracks;
        int length = tracks.length;
        for (int i = 0; i < length; i++) {
            tracks[i].ready = true;
        }
        loadTask = new ChannelBank(delay, loadCallback);
    }

    /**
     * Splits an absolute position into whole bars and the rest, then stores the rest both in units
     * and as rounded nanoseconds. With barLength 4.0 and barNanos 2000000000, position 10.0 is 2.5
     * bars, giving barCounter 2, fractionalSample 2.0 and positionNanos 1000000000.
     */
    public void setPosition(double position) {
        double barLength = this.barLength;
        double bars = position / barLength;
        int whole = (int) bars;
        double inBar = (bars - whole) * barLength;
        long nanos = (long) (barNanos * inBar / barLength + 0.5);
        barCounter = whole;
        this.positionNanos = nanos;
        fractionalSample = inBar;
    }

    /**
     * Completely re-initializes the engine.
     *
     * @param loader a loader component called before loading the tracks (can be null)
     */
    public void resetEngine(EditCallback loader) {
        songName = "";
        songNameOverride = null;
        linkSelf1 = false;
        linkSelf2 = false;
        linkSelf3 = false;
        linkSelf4 = false;
        // Position, song mode, meter, length and loop range are reset before the tracks are
        // cleared, so the tracks see the default timing.
        setPosition(0.0);
        setSongModeDirect(false);
        exportTag = "";
        clearTrackMutes();
        clearTrackSolos();
        setMeter(1, 4);
        setLengthSetting(16.0);
        resetLoopRange();
        // While running the bar counter cannot jump mid-bar, so the reset is deferred to the next
        // bar end.
        if (running) {
            requestBarReset();
        }
        // The loader runs before any track is cleared.
        if (loader != null) {
            loader.onEdit();
        }
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.clearAll(loader, false);
        }
        // Every track returns to slot 0. A program change goes out only when that changes the
        // common slot and playback is stopped.
        setTrackIndex(0, true);
        System.gc();
        System.gc();
    }

    public double getLengthSetting() {
        return lengthSetting;
    }

    /**
     * True when every track reports idle.
     */
    public boolean allIdle() {
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            if (!track.isIdle()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls flushActive on every track.
     */
    public void flushTracks() {
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.flushActive();
        }
    }

    public abstract double quantize(double position);

    /**
     * Resets every track, returns the clock to 0 and leaves song mode; running and paused are not
     * changed here.
     */
    public void stopAndRewind() {
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.resetState(true);
        }
        markModified();
        setPosition(0.0);
        setSongModeDirect(false);
        resetLoopRange();
    }

    /**
     * Finds the nanoseconds until the next step start. When advance is true, it also moves the
     * clock over bar and step boundaries that are closer than maxGapSamples. A return of 0 means
     * the clock sits on a step start; in that case a deferred pattern switch and, in song mode,
     * the loop check run. For example, with stepNanos 500000000, a clock at 1200000000 is in step
     * 2 with 200000000 done, so 300000000 is returned.
     */
    public final long computeBoundary(boolean advance) {
        long barNanos = this.barNanos;
        long stepNanos = this.stepNanos;
        if (advance) {
            long position = this.positionNanos;
            // The bar end is near enough to count as reached, so the gap is kept in overshoot and
            // the next bar starts at 0.
            if (barNanos - position < maxGapSamples) {
                overshoot = barNanos - position;
                this.positionNanos = 0L;
                advanceBar();
                // Master takes outside song mode count passes at bar ends. With overdub, the first
                // bar end only clears overdub and restarts the tracks from bar 0. After that each
                // bar end uses one pass, and when none remain the take ends and 100000 ns is
                // returned without further work.
                if (recordingMaster && !songMode) {
                    if (overdub) {
                        overdub = false;
                        rewindTracks();
                        resetBarCounter();
                    } else if (--overdubCount <= 0) {
                        recordingMaster = false;
                        return 100000L;
                    }
                }
            }
        }
        long position = this.positionNanos;
        // Whole steps passed and the time into the current step. A negative clock gives 0 steps
        // and a negative remainder, which is raised by whole bars until it is no longer negative.
        int steps = countSteps(position, stepNanos);
        long remainder;
        for (remainder = position - sumSteps(steps, stepNanos); remainder < 0L; remainder += this.barNanos) {
        }
        // Snaps forward to the next step when it is closer than maxGapSamples. With the default
        // 50000 and stepNanos 500000000, a clock at 1499990000 leaves 10000 ns, so step 3 starts
        // now and the 10000 ns is kept in overshoot.
        if (advance) {
            long left = stepNanos - remainder;
            if (left < maxGapSamples) {
                overshoot = left;
                steps++;
                remainder = 0L;
            }
        }
        if (currentStep != steps) {
            currentStep = steps;
        }
        // A pending pattern switch takes effect only when this step is the first of the bar (see
        // applyPendingPattern).
        if (advance && remainder == 0L) {
            int pending = this.pendingPatternIndex;
            if (pending >= 0) {
                applyPendingPattern(barNanos, steps * stepNanos, pending);
            }
            if (songMode) {
                checkLoopEnd(barNanos, stepNanos * steps);
            }
            return 0L;
        }
        return stepNanos - remainder;
    }

    /**
     * Same agreement rule as getCommonActiveIndex, but only over the listed instrument and audio
     * tracks; empty lists give -1.
     */
    public int getCommonActiveIndexFor(int[] instrumentIndexes, int[] audioIndexes) {
        int a = 0;
        int common = -1;
        for (int i = 0; i < instrumentIndexes.length; i++) {
            int index = instrumentIndexes[i];
            int active = instrumentTracks[index].activeIndex;
            if (common == -1) {
                common = active;
            } else if (active != common) {
                return -1;
            }
        }
        for (; a < audioIndexes.length; a++) {
            int index = audioIndexes[a];
            int active = audioTracks[index].activeIndex;
            if (common == -1) {
                common = active;
            } else if (active != common) {
                return -1;
            }
        }
        return common;
    }

    /**
     * Switches every track at once, dropping any deferred or queued switch first. The previous
     * common slot is read before switching, so the program change is sent only for a real change,
     * while stopped and with sendLaunch set.
     */
    public void setTrackIndex(int activeIndex, boolean sendLaunch) {
        int previousIndex = getCommonActiveIndex();
        clearPendingPattern();
        for (Sequencer track : tracks) {
            track.clearQueuedSwitch(true);
            track.switchTo(activeIndex, sendLaunch);
        }
        if (activeIndex != previousIndex && !running && sendLaunch) {
            eventTrack.sendProgramChange(activeIndex, 0, 0);
        }
    }

    /**
     * Calls finishUpdate on every track.
     */
    public void finishTrackUpdates() {
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.finishUpdate();
        }
    }

    /**
     * Takes the clock from the host clock plus Limits.clockOffset, then lets each track sync to
     * it.
     */
    public void resyncTracks() {
        positionNanos = getClockTime();
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.syncPosition();
        }
    }

    /**
     * Moves the clock by the next slice and reports that slice in slice. The advancing pass
     * receives its boundary from computeBoundary(true), while the other pass works it out with
     * computeBoundary(false). Either way the slice is no longer than the smaller of the boundary
     * and the limit.
     */
    public final void advanceTime(boolean advance, TimeSlice slice, long boundary, long limit) {
        if (!advance) {
            boundary = computeBoundary(advance);
        }
        if (boundary <= limit) {
            limit = boundary;
        }
        // A zero limit on the advancing pass, as at a step start, snaps the clock to the exact
        // start of currentStep. The exception is when checkLoopEnd has just placed the clock at
        // the loop start. The slice is empty in both cases.
        if (limit == 0L && advance) {
            if (skipRewind) {
                skipRewind = false;
            } else {
                this.positionNanos = sumSteps(currentStep, stepNanos);
            }
            slice.samples = 0;
            slice.nanos = 0L;
            return;
        }
        // The slice is cut to whole samples and converted back, so the clock moves by exactly what
        // is rendered. At 48000 Hz, a limit of 1010000 ns gives 48 samples and 1000000 ns.
        int rate = sampleRate;
        int samples = (int) (limit * rate / 1000000000L);
        long nanos = samples * 1000000000L / rate;
        // A backward seek is applied on the advancing pass and a forward one on the other pass,
        // which also subtracts the overshoot skipped at the last boundary. The correction is used
        // once and then cleared.
        if (advance) {
            if (seekRemainder < 0L) {
                nanos += seekOffset;
                seekOffset = 0L;
                seekRemainder = 0L;
            }
        } else {
            nanos -= overshoot;
            if (seekRemainder > 0L) {
                nanos += seekOffset;
                seekOffset = 0L;
                seekRemainder = 0L;
            }
        }
        this.positionNanos += nanos;
        slice.samples = samples;
        slice.nanos = nanos;
    }

    public abstract void onPatternChanged(Sequencer track);

    /**
     * Drops the deferred switch and each track's queued switch, then calls switchWithFade with the
     * value on every track. Deferred switches, exports and stopPlayback go through here.
     */
    public void setTrackFlagsForAll(int flags) {
        clearPendingPattern();
        for (Sequencer track : tracks) {
            track.clearQueuedSwitch(true);
            track.switchWithFade(flags, true);
        }
    }

    /**
     * Spreads timing settings from one slot of one track to the active patterns of all other
     * tracks: rate, width and step count, each when its option is set. Null options become a new
     * CopyOptions2 with all five arguments true. The source is committed first if it is the live
     * pattern. Only when the source belongs to group 0 or 1 and trackData is set do swing and the
     * swing flags also go to the other instrument and audio tracks.
     */
    public void copyPatternSettings(int index, int group, int slot, CopyOptions2 options) {
        if (options == null) {
            options = new CopyOptions2(true, true, true, true, true);
        }
        Sequencer track = getTrack(index, group);
        CopySource source = track.getPattern(slot);
        if (slot == track.activeIndex) {
            source.commit();
        }
        if (group != 0 && group != 1) {
            for (Sequencer other : tracks) {
                if (other != track) {
                    CopySource target = other.activePattern;
                    if (options.beatUnit) {
                        other.changeResolution(source.rate, false);
                    }
                    if (options.resolution) {
                        other.setPatternWidth(source.width);
                    }
                    if (options.length) {
                        other.setChannelCount(source.steps);
                    }
                }
            }
        } else {
            TrackInfo info = (TrackInfo) source;
            for (Sequencer other : tracks) {
                if (other != track) {
                    CopySource target = other.activePattern;
                    if (options.trackData) {
                        int otherGroup = other.type;
                        if (otherGroup == 0 || otherGroup == 1) {
                            TrackInfo targetInfo = (TrackInfo) target;
                            other.setSwing(info.swing);
                            // Copies as many swing flags as the source has, so each target's array
                            // must be at least that long.
                            int length = info.swingFlags.length;
                            for (int i = 0; i < length; i++) {
                                targetInfo.swingFlags[i] = info.swingFlags[i];
                            }
                        }
                    }
                    if (options.beatUnit) {
                        other.changeResolution(source.rate, false);
                    }
                    if (options.resolution) {
                        other.setPatternWidth(source.width);
                    }
                    if (options.length) {
                        other.setChannelCount(source.steps);
                    }
                }
            }
        }
        markModified();
    }

    /**
     * Zeroes the bar counter at once, unlike requestBarReset.
     */
    public final void resetBarCounter() {
        barCounter = 0;
    }

    public abstract void onPatternStepChanged(Sequencer track, int bar);

    /**
     * Changes the active index for all sequencers. While running, the change is deferred
     * until the next bar.
     */
    public void switchActiveIndex(int targetedIndex, boolean sendLaunch) {
        int currentIndex = getCommonActiveIndex();
        clearPendingPattern();
        // When the target already is the common slot, nothing changes apart from dropping a
        // deferred switch.
        if (targetedIndex != currentIndex) {
            boolean running = this.running;
            Sequencer[] tracks = this.tracks;
            int i = 0;
            // While running, only the queued switches are dropped. computeBoundary then applies
            // pendingPatternIndex at the next bar start through applyPendingPattern.
            if (running) {
                int length = tracks.length;
                for (; i < length; i++) {
                    tracks[i].clearQueuedSwitch(true);
                }
                this.pendingPatternIndex = targetedIndex;
                return;
            }
            for (Sequencer track : tracks) {
                track.clearQueuedSwitch(true);
                track.switchTo(targetedIndex, sendLaunch);
            }
            if (sendLaunch) {
                eventTrack.sendProgramChange(targetedIndex, 0, 0);
            }
        }
    }

    /**
     * Copies the staged source slot (see beginCopy) into the target slot. Live patterns are
     * committed first so the copy sees current edits. With held indexes, only those parts are
     * extracted from the source, and that extract is disposed after use. The target slot receives
     * a modified duplicate rather than being changed in place, and the staging is cleared
     * afterwards.
     */
    public void pasteCopiedPattern(int index, int group, int slot) {
        int sourceSlot = targetIndex;
        Sequencer sourceTrack = getTrack(targetSlot, targetSection);
        if (sourceSlot == sourceTrack.activeIndex) {
            sourceTrack.activePattern.commit();
        }
        CopySource source = sourceTrack.patterns[sourceSlot];
        int[] held = heldIndices;
        CopySource extracted;
        if (held != null) {
            extracted = PatternCopier.extractTracks(source, held);
            source = extracted;
        } else {
            extracted = null;
        }
        CopyOptions options = pendingGroup;
        Sequencer targetTrack = getTrack(index, group);
        if (slot == targetTrack.activeIndex) {
            targetTrack.activePattern.commit();
        }
        CopySource target = PatternCopier.duplicate(targetTrack.patterns[slot]);
        // Copies from an instrument to an audio track carry the instrument's parameter 14. It
        // comes from the live parameters when the source is the active pattern, otherwise from the
        // stored defaults, which are loaded on first use.
        if (isAudioTarget(group)) {
            DeviceSlot device = (DeviceSlot) source;
            byte instrument;
            if (source == sourceTrack.activePattern) {
                instrument = device.params.parameters.getValue(14);
            } else {
                DeviceParams params = device.params;
                if (params.defaults == null) {
                    params.loadDefaults();
                }
                instrument = device.params.defaults[14];
            }
            PatternCopier.copyWithTempo(source, target, options, null, instrument, (short) 1);
        } else {
            PatternCopier.copyInto(source, target, options, null);
        }
        targetTrack.storePatternSlot(target, slot);
        if (extracted != null) {
            extracted.dispose();
        }
        clearPendingCopy();
        markModified();
    }

    /**
     * True when the pattern at that slot on any instrument or audio track qualifies in
     * isPlayingAt. Mute and solo are not considered, unlike anyPlaying.
     */
    public boolean anyPlayingAt(int slot) {
        Sequencer[] instrumentTracks = this.instrumentTracks;
        for (Sequencer track : instrumentTracks) {
            if (isPlayingAt(track, slot)) {
                return true;
            }
        }
        Sequencer[] audioTracks = this.audioTracks;
        for (Sequencer track : audioTracks) {
            if (isPlayingAt(track, slot)) {
                return true;
            }
        }
        return false;
    }

    public abstract void onBankChanged(Sequencer track, int previous, int current);

    /**
     * Records the selection for one group code, as used by getTrack. Moving to an instrument or a
     * special track keeps the previous instrument and audio indexes in lastInstrument and
     * lastAudio. Unknown groups change nothing.
     */
    public void selectTrack(int index, int group) {
        switch (group) {
            case 0: {
                lastInstrument = index;
                selectedInstrument = index;
                int audio = this.selectedAudio;
                if (audio != -1) {
                    this.lastAudio = audio;
                }
                this.selectedAudio = -1;
                selectedTrack = instrumentTracks[index];
                return;
            }
            case 1: {
                int instrument = selectedInstrument;
                if (instrument != -1) {
                    lastInstrument = instrument;
                }
                selectedInstrument = -1;
                int audio = this.selectedAudio;
                // When one audio track is replaced by another and the controller feature is open,
                // the track that is still selected is told to sync with its own index before the
                // selection moves.
                if (audio >= 0 && index != audio && Limits.featureEnabled && (Limits.optionFlags & 0x10) == 16
                        && Limits.controller.isOpen()) {
                    selectedTrack.syncAudio(audio);
                }
                this.lastAudio = index;
                this.selectedAudio = index;
                selectedTrack = audioTracks[index];
                return;
            }
            case 2: {
                rememberSelection();
                selectedInstrument = -1;
                this.selectedAudio = -1;
                selectedTrack = envelopeTrack;
                return;
            }
            case 3: {
                rememberSelection();
                selectedInstrument = -1;
                this.selectedAudio = -1;
                selectedTrack = controlTrack;
                return;
            }
            case 4: {
                rememberSelection();
                selectedInstrument = -1;
                this.selectedAudio = -1;
                selectedTrack = masterTrack;
                return;
            }
            default:
                return;
        }
    }

    /**
     * Hands the staged source slot, options and held indexes to the source track, which copies
     * them into the given steps. The staging is cleared afterwards.
     */
    public void pasteSteps(int[] steps, Callback callback) {
        Sequencer track = getTrack(targetSlot, targetSection);
        track.setPendingPattern(targetIndex, pendingGroup, heldIndices);
        track.copyPatterns(steps, callback);
        clearPendingCopy();
    }

    /**
     * True as soon as any instrument or audio track passes isPlaying.
     */
    public boolean anyPlaying() {
        Sequencer[] instrumentTracks = this.instrumentTracks;
        for (Sequencer track : instrumentTracks) {
            if (isPlaying(track)) {
                return true;
            }
        }
        Sequencer[] audioTracks = this.audioTracks;
        for (Sequencer track : audioTracks) {
            if (isPlaying(track)) {
                return true;
            }
        }
        return false;
    }

    public abstract void onCueChanged(Sequencer track, boolean cued);

    /**
     * Each audio track syncs with its own index.
     */
    public void syncAudioTracks() {
        Sequencer[] audioTracks = this.audioTracks;
        int length = audioTracks.length;
        for (int i = 0; i < length; i++) {
            audioTracks[i].syncAudio(i);
        }
    }

    /**
     * Shifts the active pattern of every track, then ends copy-all staging.
     */
    public void shiftAllPatterns(int amount) {
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.shiftPattern(amount);
        }
        clearCopyAll();
        markModified();
    }

    /**
     * True when the pattern's parameters report content within its step count and width; isPlaying
     * and the related checks rely on it.
     */
    public boolean isAudioTrack(TrackInfo info) {
        return info.params.hasContent(info.steps, info.width);
    }

    public abstract void onHoldReset(Sequencer track);

    public abstract void sendMidi(MidiPort port, MidiPort echoPort, int type, int data1, int data2);

    /**
     * With existing set and a valid index, the instrument track builds the pattern itself.
     * Otherwise a detached DeviceSlot is made with the fixed arguments 8 and 16.
     */
    public DeviceSlot createInstrumentPattern(int index, boolean existing) {
        if (existing) {
            Sequencer[] instrumentTracks = this.instrumentTracks;
            if (index < instrumentTracks.length) {
                return (DeviceSlot) instrumentTracks[index].createPattern();
            }
        }
        return new DeviceSlot(8, 16, null, null, null, null, this);
    }

    /**
     * Imports the notes of a MIDI sequence into consecutive patterns.
     *
     * @return the highest number of notes stacked on one audio step
     */
    public int renderRegion(SampleData2 source, boolean fineTiming, boolean highResolution, int startPattern) {
        songName = source.title;
        int trackCount = source.trackCount;
        MidiTrack[] midiTracks = source.tracks;
        TimeBase timeBase = MidiBuilder.timeBase(source.division);
        float tempo = -1.0F;
        // Takes the first positive tempo found while scanning the tracks in order, clamped to
        // 20..999, or 120 when none is found.
        for (int t = 0; t < trackCount; t++) {
            float found = MidiBuilder.findTempo(midiTracks[t]);
            if (found > 0.0F) {
                if (found > 999.0F) {
                    found = 999.0F;
                } else if (found < 20.0F) {
                    found = 20.0F;
                }
                tempo = found;
                break;
            }
        }
        if (tempo == -1.0F) {
            tempo = 120.0F;
        }
        KeySignature key = null;
        // Uses the first key signature found in track order, or KeySignature.DEFAULT.
        for (int t = 0; t < trackCount; t++) {
            key = MidiBuilder.findKey(midiTracks[t]);
            if (key != null) {
                break;
            }
        }
        if (key == null) {
            key = KeySignature.DEFAULT;
        }
        // Loop state. retry marks a second attempt at the same pattern, patternStart is where that
        // pattern begins in the sequence, patternPosition is its start in song units, and maxStack
        // is the most audio notes seen on one step.
        boolean retry = false;
        int patternIndex = 0;
        long patternStart = 0L;
        double patternPosition = 0.0;
        int maxStack = 0;
        while (true) {
            // Patterns may grow to 8 rows, but only to 4 on a first attempt without
            // highResolution.
            int maxLength = 8;
            if (!highResolution && !retry) {
                maxLength = 4;
            }
            // Every attempt starts from fresh copies of the tracks' patterns, transposed by the
            // key; the master lane then receives the tempo.
            ExportSnapshot snapshot = createSnapshot();
            for (CopySource pattern : snapshot.patterns) {
                KeyTransposer.apply(key.root, key.mode(), pattern, retry);
            }
            snapshot.master.track.setValue(0, ValueCodec.toHires(tempo));
            CopySource master = snapshot.master;
            int beatUnit = master.rate;
            int resolution = master.width;
            // Row length comes from tempo, beat unit and resolution. At 120 with beatUnit 4 and
            // resolution 16, a row lasts 6e10 / 120 / 4 * 16 = 2000000000 ns and a beat lasts 4 *
            // 2000000000 / 16 = 500000000 ns. The float arithmetic can round these values.
            long rowNanos = (long) (6E10F / tempo / beatUnit * resolution);
            long resolutionLong = resolution;
            long beatNanos = beatUnit * rowNanos / resolutionLong;
            int patternLength = master.steps;
            long patternNanos = patternLength * rowNanos;
            // On the very first pattern, startPattern whole patterns are skipped before reading
            // begins.
            if (startPattern != 0 && patternIndex == 0 && !retry && patternStart == 0L) {
                patternStart = patternNanos * startPattern;
            }
            long patternEnd = patternStart + patternNanos;
            Counter stackCounts = new Counter();
            TrackAssignment[] assignments = source.assignments;
            int written = 0;
            boolean overflow = false;
            boolean retryNeeded = false;
            for (int t = 0; t < trackCount; t++) {
                MidiTrack midiTrack = midiTracks[t];
                TrackAssignment assignment = assignments[t];
                boolean drums = assignment.drums;
                int instrument = assignment.instrument;
                int audio = assignment.audio;
                boolean toInstrument = drums || instrument >= 0;
                boolean toAudio = audio >= 0;
                if (!toInstrument && !toAudio) {
                    continue;
                }
                NoteMap drumMap = drums ? MidiMapping.drumMap : null;
                int eventCount = midiTrack.size();
                for (int e = 0; e < eventCount; e++) {
                    MidiEvent event = midiTrack.get(e);
                    if (!MidiBuilder.isNoteOn(event)) {
                        continue;
                    }
                    NoteMessage note = (NoteMessage) event.message();
                    // MIDI ticks become nanoseconds through the beat length; if ticksPerBeat gives
                    // 480, tick 960 is two beats, which is 1000000000 ns at 120. Notes before the
                    // pattern start belong to earlier patterns and are skipped.
                    long time = event.tick() * beatNanos / timeBase.ticksPerBeat(tempo);
                    if (time < patternStart) {
                        continue;
                    }
                    if (time >= patternEnd) {
                        // try to fit the note by doubling the pattern length
                        if (patternLength <= maxLength / 2) {
                            int doubled = patternLength * 2;
                            for (CopySource pattern : snapshot.patterns) {
                                pattern.resizeSteps(pattern.steps, doubled);
                            }
                            patternLength = snapshot.master.steps;
                            patternNanos = rowNanos * patternLength;
                            patternEnd = patternStart + patternNanos;
                        }
                        // The note is still outside the pattern, even if it was doubled. The rest
                        // of this MIDI track is left for the next pattern, which starts at this
                        // pattern's end.
                        if (time >= patternEnd) {
                            overflow = true;
                            break;
                        }
                    }
                    long offset = time - patternStart;
                    long rowStart = 0L;
                    int row = 0;
                    // Linear search for the row that holds the note; the last row takes everything
                    // beyond it.
                    while (row < patternLength - 1) {
                        long nextRow = rowStart + rowNanos;
                        if (offset < nextRow) {
                            break;
                        }
                        row++;
                        rowStart = nextRow;
                    }
                    // Place inside the row in columns. With resolution 16 and rowNanos 2000000000,
                    // a point 310000000 ns into the row is 2.48.
                    double stepPosition = (double) resolution * (offset - rowStart) / rowNanos;
                    int column;
                    int micro;
                    // Fine timing keeps the fraction as rounded 32nds, so 2.48 gives column 2 and
                    // micro 15. A micro that rounds to 32 moves to the next column.
                    if (fineTiming) {
                        column = (int) stepPosition;
                        micro = (int) ((stepPosition - column) * 32.0 + 0.5);
                        if (micro >= 32) {
                            column++;
                            micro = 0;
                        }
                    } else {
                        double fraction = stepPosition - (int) stepPosition;
                        // Without fine timing, a note near the middle between two columns on a
                        // first attempt aborts the pattern. The pattern is then rebuilt with retry
                        // set, where rounding is accepted and 8 rows are allowed.
                        if (!retry && fraction >= 0.25 && fraction < 0.75) {
                            retryNeeded = true;
                            break;
                        }
                        column = (int) (stepPosition + 0.5);
                        micro = 0;
                    }
                    // Rounding past the last column moves the note to column 0 of the next row.
                    // Past the last row, the pattern doubles if it still may; otherwise the
                    // track's remaining notes are left for the next pattern.
                    if (column == resolution) {
                        if (++row >= patternLength) {
                            if (patternLength > maxLength / 2) {
                                overflow = true;
                                break;
                            }
                            int doubled = patternLength * 2;
                            for (CopySource pattern : snapshot.patterns) {
                                pattern.resizeSteps(pattern.steps, doubled);
                            }
                            patternLength = snapshot.master.steps;
                            patternNanos = rowNanos * patternLength;
                            patternEnd = patternStart + patternNanos;
                        }
                        column = 0;
                    }
                    int noteNumber = note.note();
                    int velocity = note.velocity();
                    // Tracks assigned only to audio add a stacked note; tracks with drums or an
                    // instrument fill an instrument step below.
                    if (!toInstrument) {
                        if (toAudio) {
                            ChannelParams params = snapshot.channels[audio].params;
                            if (assignment.applyEnvelope) {
                                EnvelopeData envelope = source.envelope;
                                if (envelope != null) {
                                    byte savedDefault = params.defaults[3];
                                    byte savedExtra = params.extras[0];
                                    PatternCopier.applyEnvelope(envelope.data, params, -1, true, true, false, false);
                                    params.defaults[3] = savedDefault;
                                    params.extras[0] = savedExtra;
                                }
                            }
                            Step step = params.cells[row][column];
                            // Length in columns from the matching note off, rounded. With
                            // 125000000 ns per column, a 375000000 ns note is 3 columns. Without a
                            // note off the length is 1.
                            MidiEvent noteOff = MidiBuilder.findNoteOff(midiTrack, e + 1, noteNumber);
                            int noteLength;
                            if (noteOff != null) {
                                noteLength = (int) ((double) (noteOff.tick() * beatNanos / timeBase.ticksPerBeat(tempo)
                                        - time) / (rowNanos / resolutionLong) + 0.5);
                            } else {
                                noteLength = 1;
                            }
                            step.addNote((short) noteLength, (byte) (noteNumber & 0xff), (byte) (velocity & 0xff),
                                    (byte) (micro & 0xff));
                            // key identifying pattern, track, row and column of the step
                            StringBuffer buffer = new StringBuffer();
                            // The leading 1 keeps the zero padding when the key is parsed; for
                            // example, pattern 3, audio 2, row 1 and column 12 give 103020112.
                            buffer.append(1);
                            if (patternIndex < 10) {
                                buffer.append('0');
                            }
                            buffer.append(patternIndex);
                            if (audio < 10) {
                                buffer.append('0');
                            }
                            buffer.append(audio);
                            if (row < 10) {
                                buffer.append('0');
                            }
                            buffer.append(row);
                            if (column < 10) {
                                buffer.append('0');
                            }
                            int stepKey = Integer.parseInt(buffer.append(column).toString());
                            // Counts notes per step key across the whole import, and the largest
                            // count is returned.
                            int stacked = stackCounts.get(stepKey, 0) + 1;
                            stackCounts.put(stepKey, stacked);
                            if (stacked > maxStack) {
                                maxStack = stacked;
                            }
                            written++;
                            snapshot.channelsUsed[audio] = true;
                        }
                        continue;
                    }
                    int target;
                    // Drum notes are mapped to an instrument index through the drum map, and notes
                    // that map outside the instrument range are dropped.
                    if (drums) {
                        target = drumMap.indexOf(noteNumber);
                        if (target < 0 || target > Limits.instrumentCount - 1) {
                            continue;
                        }
                    } else {
                        target = instrument;
                    }
                    Step step = snapshot.instruments[target].params.cells[row][column];
                    // A step already set on a first attempt aborts the pattern for a retry; on the
                    // retry, the later note overwrites it.
                    if (!step.active || retry) {
                        step.active = true;
                        step.velocity = (byte) (velocity & 0xff);
                        step.microOffset = (byte) (micro & 0xff);
                        if (!drums) {
                            step.values[14] = (byte) (noteNumber & 0xff);
                        }
                        written++;
                        snapshot.instrumentsUsed[target] = true;
                        continue;
                    }
                    retryNeeded = true;
                    break;
                }
                if (retryNeeded) {
                    break;
                }
            }
            // The rejected attempt's patterns are disposed and the same pattern is built again
            // with retry set.
            if (retryNeeded) {
                for (CopySource pattern : snapshot.patterns) {
                    pattern.dispose();
                }
                retry = true;
                continue;
            }
            // A pattern with no notes ends the import, and nothing is stored for it.
            if (written == 0 && !overflow) {
                for (CopySource pattern : snapshot.patterns) {
                    pattern.dispose();
                }
            } else {
                // Hands each pattern to its track's applySnapshot for slot patternIndex and
                // imports automation when present. It then registers the slot with the cache of
                // each track that received notes, spanning patternPosition to the pattern's end.
                // For length in units, 4 rows at resolution 16 and beatUnit 4 add 16.0.
                applySnapshot(snapshot, patternIndex);
                if (source.hasAutomation() && source.automation != null) {
                    ImportOptions options = new ImportOptions(false);
                    options.includeParameters = true;
                    options.includeMutes = true;
                    options.includeLevels = true;
                    AutomationImporter.apply(source.automation, options, patternIndex, this);
                }
                double patternEndPosition = patternPosition + (double) (patternLength * resolution) / beatUnit;
                if (snapshot.masterUsed) {
                    CacheManager.instance.register(masterTrack.patternCache, patternIndex, patternPosition,
                            patternEndPosition);
                }
                int instrumentCount = instrumentTracks.length;
                for (int i = 0; i < instrumentCount; i++) {
                    if (snapshot.instrumentsUsed[i]) {
                        CacheManager.instance.register(instrumentTracks[i].patternCache, patternIndex,
                                patternPosition, patternEndPosition);
                    }
                }
                int audioCount = audioTracks.length;
                for (int i = 0; i < audioCount; i++) {
                    if (snapshot.channelsUsed[i]) {
                        CacheManager.instance.register(audioTracks[i].patternCache, patternIndex, patternPosition,
                                patternEndPosition);
                    }
                }
                if (snapshot.envelopeUsed) {
                    CacheManager.instance.register(envelopeTrack.patternCache, patternIndex, patternPosition,
                            patternEndPosition);
                }
                if (snapshot.roundUsed) {
                    CacheManager.instance.register(controlTrack.patternCache, patternIndex, patternPosition,
                            patternEndPosition);
                }
                // The next pattern starts where this one ended, and the retry flag resets.
                patternIndex++;
                patternStart += patternNanos;
                // The import also ends once Limits.patternSlots patterns are filled.
                if (patternIndex < Limits.patternSlots) {
                    retry = false;
                    patternPosition = patternEndPosition;
                    continue;
                }
            }
            // The loop spans from 0 to the longest pattern cache, and the clock returns to the
            // start.
            loopStart = 0.0;
            loopEnd = getMaxPatternLength();
            setPosition(0.0);
            return maxStack;
        }
    }

    public abstract void onTransportChanged(Sequencer track);

    public abstract void sendRealtime(int code);

    /**
     * With existing set, the envelope track builds the pattern. Otherwise a detached
     * EnvelopeModule is made with the track and its fx source.
     */
    public EnvelopeModule createEnvelopePattern(boolean existing) {
        Sequencer track = this.envelopeTrack;
        if (existing) {
            return (EnvelopeModule) track.createPattern();
        }
        return new EnvelopeModule(8, 16, null, null, track, (FxProcessor) track.fxSource);
    }

    /**
     * Builds the engine. It must run before the other methods, which read the arrays and the mixer
     * set up here.
     */
    public void initialize(SourceHost host) {
        super.initParameters(4);
        this.host = host;
        sampleRate = host.getSampleRate();
        // nanosPerBuffer is bufferLength * 1e9 / sampleRate. The long multiply comes before the
        // division.
        long bufferNanos = (bufferLength = host.getBufferLength()) * 1000000000L;
        int rate = sampleRate;
        nanosPerBuffer = bufferNanos / rate;
        Sequencer.lookaheadNanos = Limits.blockSizeFor(rate);
        int instrumentCount = Limits.instrumentCount;
        int audioCount = Limits.audioCount;
        linkGroup1 = new boolean[instrumentCount];
        linkGroup2 = new boolean[instrumentCount];
        linkGroup3 = new boolean[instrumentCount];
        linkGroup4 = new boolean[instrumentCount];
        linkSelf1 = false;
        linkSelf2 = false;
        linkSelf3 = false;
        linkSelf4 = false;
        // Each Sequencer is set up with its group code as in getTrack and its index, which is -1
        // for the single tracks. The voice counts are summed into capacity for the event buffer.
        Sequencer master = new Sequencer(this);
        master.setup(host, 4, -1);
        int capacity = master.voiceCount;
        masterTrack = master;
        instrumentTracks = new Sequencer[instrumentCount];
        for (int i = 0; i < instrumentCount; i++) {
            Sequencer track = new Sequencer(this);
            track.setup(host, 0, i);
            capacity += track.voiceCount;
            instrumentTracks[i] = track;
        }
        audioTracks = new Sequencer[audioCount];
        for (int i = 0; i < audioCount; i++) {
            Sequencer track = new Sequencer(this);
            track.setup(host, 1, i);
            capacity += track.voiceCount;
            audioTracks[i] = track;
        }
        Sequencer envelope = new Sequencer(this);
        envelope.setup(host, 2, -1);
        capacity += envelope.voiceCount;
        this.envelopeTrack = envelope;
        Sequencer control = new Sequencer(this);
        control.setup(host, 3, -1);
        capacity += control.voiceCount;
        this.controlTrack = control;
        // tracks holds the master, instruments, audio, envelope and control tracks. With 16
        // instruments and 8 audio tracks, lastTrack is 25 (the envelope) and trackCount is 27.
        int lastTrack = instrumentTracks.length + 1 + audioTracks.length;
        int trackCount = lastTrack + 2;
        (this.tracks = new Sequencer[trackCount])[0] = masterTrack;
        int writeIndex = 1;
        for (int i = 0; i < instrumentCount; i++) {
            this.tracks[writeIndex] = instrumentTracks[i];
            writeIndex++;
        }
        for (int i = 0; i < audioCount; i++) {
            this.tracks[writeIndex] = audioTracks[i];
            writeIndex++;
        }
        this.tracks[writeIndex] = this.envelopeTrack;
        this.tracks[writeIndex + 1] = this.controlTrack;
        this.taskQueue = new long[trackCount];
        eventTrack = this.controlTrack;
        LibraryState library = new LibraryState();
        library.init(2, 5, host);
        AudioDefaults.exporter.setLibrary(library);
        (this.mixer = new MixEngine(1, Limits.settings().channels, library)).setResources(ResourceSet.defaults());
        this.mixer.prepare();
        this.mixer.setMeter(beatCount, beatDenominator);
        // Room for every voice of every track plus five events.
        eventBuffer.events.items = new SequencerEvent[capacity + 5];
        // Waits in 200 ms sleeps until DrumKitInstrument has no pending loads before the patterns
        // are initialised.
        while (!DrumKitInstrument.pendingLoads.isEmpty()) {
            BackgroundTasks.sleep(200L);
        }
        // Patterns are initialised from the control track back to the master.
        for (int i = lastTrack + 1; i >= 0; i--) {
            this.tracks[i].initPatterns();
        }
        // Timing state is derived last, from the defaults, and initialized is set only at the very
        // end.
        selectTrack(0, 0);
        updateRatio();
        onLengthChanged();
        resetLoopRange();
        resetPosition();
        initialized = true;
    }

    public abstract void onSwitchRecorded(Sequencer track, TimeRange.TimeRangeResult record);

    /**
     * Clamps and applies a tempo, rescaling the clock and notifying the tracks.
     */
    public void setTempo(float tempo) {
        setTempo(tempo, true);
    }

    /**
     * Same choice as createEnvelopePattern, for the control track's LfoModule.
     */
    public LfoModule createRoundPattern(boolean existing) {
        Sequencer track = this.controlTrack;
        if (existing) {
            return (LfoModule) track.createPattern();
        }
        return new LfoModule(8, 16, null, null, track);
    }

    /**
     * Stages a single-pattern copy after dropping any earlier copy or copy-all staging. The fields
     * are mapped as follows: slot goes to targetIndex, the track index to targetSlot and the group
     * to targetSection.
     */
    public void beginCopy(int index, int group, int slot, CopyOptions options, int[] indexes) {
        clearCopyAll();
        clearPendingCopy();
        targetIndex = slot;
        targetSlot = index;
        targetSection = group;
        pendingGroup = options == null ? new CopyOptions(true) : options;
        swapMode = false;
        heldIndices = indexes;
    }

    /**
     * One slot per pattern of every track, plus one.
     */
    public int getPatternSlotCount() {
        return tracks.length * Sequencer.patternCount() + 1;
    }

    public void setTempo(float tempo, boolean notifyTracks) {
        setTempo(tempo, true, notifyTracks);
    }

    /**
     * Builds one fresh pattern per track, laid out in the order of tracks, with every used flag
     * false. renderRegion fills the snapshot and applySnapshot stores it.
     */
    public ExportSnapshot createSnapshot() {
        ExportSnapshot snapshot = new ExportSnapshot();
        (snapshot.patterns = new CopySource[tracks.length])[0] = snapshot.master = createMasterPattern(true);
        snapshot.masterUsed = false;
        int instrumentCount = instrumentTracks.length;
        snapshot.instruments = new DeviceSlot[instrumentCount];
        snapshot.instrumentsUsed = new boolean[instrumentCount];
        int trackIndex = 1;
        for (int i = 0; i < instrumentCount; i++, trackIndex++) {
            snapshot.patterns[trackIndex] = snapshot.instruments[i] = createInstrumentPattern(i, true);
            snapshot.instrumentsUsed[i] = false;
        }
        int audioCount = audioTracks.length;
        snapshot.channels = new ChannelDevice[audioCount];
        snapshot.channelsUsed = new boolean[audioCount];
        for (int i = 0; i < audioCount; i++, trackIndex++) {
            snapshot.patterns[trackIndex] = snapshot.channels[i] = createChannelPattern(i, true);
            snapshot.channelsUsed[i] = false;
        }
        snapshot.patterns[trackIndex] = snapshot.envelope = createEnvelopePattern(true);
        snapshot.envelopeUsed = false;
        snapshot.patterns[trackIndex + 1] = snapshot.round = createRoundPattern(true);
        snapshot.roundUsed = false;
        return snapshot;
    }

    /**
     * Stages like beginCopy without held indexes, then marks the staging as a swap for
     * swapPattern.
     */
    public void beginSwap(int index, int group, int slot, CopyOptions options) {
        beginCopy(index, group, slot, options, null);
        swapMode = true;
    }

    public int getTrackCount() {
        return tracks.length;
    }

    /**
     * Clamps to 20..999, so 1200 becomes 999 and 5 becomes 20, and acts only when the result
     * differs from getTempo. The value goes where getTempo will read it: frozenTempo while frozen,
     * overrideTempo while overridden, baseTempo otherwise. Every track gets the new tempo. With
     * adjustPosition set, onTempoChanged also rescales the clock and recomputes the bar lengths.
     */
    public void setTempo(float tempo, boolean adjustPosition, boolean notifyTracks) {
        float max = 999.0F;
        if (!(tempo > 999.0F)) {
            max = 20.0F;
            if (tempo < 20.0F) {
                tempo = max;
            }
        } else {
            tempo = max;
        }
        if (getTempo() != tempo) {
            float oldTempo = getClampedTempo();
            if (tempoFrozen) {
                this.frozenTempo = tempo;
            } else if (tempoOverrideEnabled) {
                overrideTempo = tempo;
            } else {
                baseTempo = tempo;
            }
            Sequencer[] tracks = this.tracks;
            for (Sequencer track : tracks) {
                track.setTempo(tempo, adjustPosition);
            }
            if (adjustPosition) {
                onTempoChanged(getClampedTempo(), oldTempo);
            }
        }
    }

    /**
     * Same choice as createInstrumentPattern for audio tracks, making a detached ChannelDevice.
     */
    public ChannelDevice createChannelPattern(int index, boolean existing) {
        if (existing) {
            Sequencer[] audioTracks = this.audioTracks;
            if (index < audioTracks.length) {
                return (ChannelDevice) audioTracks[index].createPattern();
            }
        }
        return new ChannelDevice(8, 16, null, null, null, null, this);
    }

    /**
     * Stages a copy of every track. Slot -1 means each track's own active slot, and null options
     * become new CopyOptions(true).
     */
    public void beginCopyAll(int slot, CopyOptions options) {
        clearPendingCopy();
        clearCopyAll();
        allCopyActive = true;
        getSoloIndex = slot;
        if (options == null) {
            options = new CopyOptions(true);
        }
        for (Sequencer track : tracks) {
            track.setPendingPattern(slot == -1 ? track.activeIndex : slot, options, null);
        }
    }

    /**
     * Enters the paused state. Recording tracks are stopped through startOrStop, the others return
     * to playback, and a master take ends. sendStop also sends a stop message.
     */
    public void pausePlayback(boolean sendStop) {
        running = false;
        paused = true;
        for (Sequencer track : tracks) {
            if (track.recording) {
                track.startOrStop(true);
            } else {
                track.enterPlayback(true);
            }
        }
        if (sendStop) {
            eventTrack.sendStop();
        }
        System.gc();
        if (recordingMaster) {
            recordingMaster = false;
            overdub = false;
        }
    }

    /**
     * Changes take effect only on a real change. Each track is paused or resumed with it, and with
     * publish, master control 88 goes out.
     */
    public void setQueueEnabled(boolean enabled, boolean publish) {
        if (enabled != queueEnabled) {
            queueEnabled = enabled;
            Sequencer[] tracks = this.tracks;
            for (Sequencer track : tracks) {
                track.setPaused(enabled);
            }
            if (publish) {
                eventTrack.sendMasterControl(88, (byte) (enabled ? 1 : 0), -1, -1, false);
            }
        }
    }

    /**
     * With existing set, the master track builds the pattern; otherwise a detached MasterPattern
     * is made.
     */
    public MasterPattern createMasterPattern(boolean existing) {
        if (existing) {
            return (MasterPattern) masterTrack.createPattern();
        }
        return new MasterPattern(8, 16, null, this);
    }

    /**
     * Calls beginCopyAll for each track's active slot with default options.
     */
    public void beginCopyAllDefault() {
        beginCopyAll(-1, null);
    }

    /**
     * Starts playback, or toggles it: a call while running posts a pause to BackgroundTasks
     * instead. With the tempo frozen and no startNow, a start from stopped or from a pause at a
     * bar start is only marked pending. In song mode playback starts or resumes through the
     * pattern caches. Otherwise a mid-bar resume restarts only the resumable tracks, and any other
     * start restarts every track.
     */
    public void startPlayback(final boolean sendStart, boolean startNow, boolean stopCurrent) {
        clearSeek();
        if (running) {
            BackgroundTasks.post(new Runnable() {

                @Override
                public void run() {
                    AbstractSequencer.this.pausePlayback(sendStart);
                }
            });
            return;
        }
        boolean wasPaused = paused;
        if (tempoFrozen) {
            if (startNow) {
                startPending = false;
            } else if (!wasPaused || this.positionNanos == 0L) {
                startPending = true;
                refreshRequired = true;
                return;
            }
        }
        running = true;
        paused = false;
        if (songMode) {
            double position = getPosition();
            boolean restart;
            // restart is true when the clock sits on a bar start.
            if (this.positionNanos == 0L) {
                restart = true;
            } else {
                restart = false;
            }
            Sequencer[] tracks = this.tracks;
            if (wasPaused) {
                for (Sequencer track : tracks) {
                    if (track.resumable) {
                        track.prepareStart(restart);
                    } else {
                        track.patternCache.start(track, position, restart);
                    }
                }
            } else {
                for (Sequencer track : tracks) {
                    track.patternCache.start(track, position, restart);
                }
            }
        } else if (wasPaused && this.positionNanos != 0L) {
            for (Sequencer track : this.tracks) {
                if (track.resumable) {
                    track.prepareStart(false);
                }
            }
        } else {
            Sequencer[] tracks = this.tracks;
            for (Sequencer track : tracks) {
                track.prepareStart(true);
            }
        }
        if (!tempoFrozen) {
            refreshRequired = true;
        }
        // A resume mid-bar sends continue; every other start sends start with the current step.
        if (sendStart) {
            if (wasPaused) {
                long position = this.positionNanos;
                if (position != 0L && position % barNanos != 0L) {
                    eventTrack.sendContinue();
                    return;
                }
            }
            eventTrack.sendStart(0, currentStep);
        }
    }

    /**
     * Changes the flag only when the state actually changes, so the counters are never moved
     * twice. Visibility is not refreshed here.
     */
    public void setInstrumentSolo(int index, boolean solo) {
        Sequencer track = instrumentTracks[index];
        if (solo && !track.soloed) {
            track.soloed = true;
            soloCount++;
            instrumentSoloCount++;
            return;
        }
        if (!solo && track.soloed) {
            track.soloed = false;
            soloCount--;
            instrumentSoloCount--;
        }
    }

    /**
     * Records one take into tmp.rec in data.folder and converts it into the target file. The
     * render loop runs until isRecording turns false. For a master take that happens in
     * computeBoundary when the passes run out, or at the song's end in song mode. The temporary file is removed only after a
     * successful conversion. finally always stops and rewinds again.
     */
    public final void recordTake(PresetFile.SampleData data, Sequencer track, boolean renamed) {
        // Playback is stopped and rewound so that every take starts at position 0.
        stopPlayback(true, false, false);
        setPosition(0.0);
        SourceHost host = AudioDefaults.host;
        PresetFile preset = host.preset;
        String tempPath = data.folder + "/tmp.rec";
        String name = data.name;
        // With renamed set, the X-XX placeholder is replaced with the track's pattern.
        String targetName = renamed ? replacePatternName(name, track) : name;
        String targetPath = data.folder + "/" + targetName + PresetStrings.extension(8);
        DataOutputStream tempOut = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            try {
                tempOut = FileResources.openOutput(tempPath, false);
                startPlayback(false, false, false);
                // A track take limits that track's loops to takePasses. A mixed or song take
                // records on the master, with an extra first overdub pass when overdub is on
                // outside song mode.
                if (track != null && !songMode) {
                    track.loopLimited = true;
                    track.pendingReset = overdubEnabled && !songMode;
                    track.loopsRemaining = takePasses;
                } else {
                    recordingMaster = true;
                    overdub = overdubEnabled && !songMode;
                    overdubCount = takePasses;
                }
                preset.beginRecording(data);
                // Renders host blocks until isRecording turns false.
                while (isRecording()) {
                    host.renderBlock(tempOut);
                }
                preset.finishRecording(tempOut);
                if (!songMode) {
                    stopPlayback(true, false, false);
                }
                tempOut.close();
                in = AudioDefaults.files.open(tempPath);
                AudioFormatInfo info = new AudioFormatInfo(data.sampleRate, data.bitDepth, data.channelCount, false,
                        in.available(), false, data.dither);
                out = FileResources.openOutput(targetPath, false);
                // Formats 0 and 1 both write a wave file, differing only in the flag passed to
                // writeWave; any other format is encoded.
                switch (data.format) {
                    case 0:
                        AudioWriter.writeWave(in, out, info, preset.levels, true, null);
                        break;
                    case 1:
                        AudioWriter.writeWave(in, out, info, preset.levels, false, null);
                        break;
                    default:
                        AudioWriter.writeEncoded(in, out, info, null);
                        break;
                }
                try {
                    in.close();
                } catch (IOException ioEx) {
                }
                try {
                    out.close();
                } catch (IOException ioEx) {
                }
                new File(tempPath).delete();
            } catch (Exception ex) {
                stopPlayback(true, false, false);
                try {
                    if (tempOut != null) {
                        tempOut.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ioEx) {
                }
                AudioDefaults.exporter.setTracks(null);
                AudioDefaults.exporter.setSolo(false);
                host.resume();
                throw new RuntimeException(ex);
            }
        } finally {
            stopPlayback(true, false, false);
            setPosition(0.0);
        }
    }

    /**
     * Like beginCopyAll, but asks every track to set and hold the slot. The slot is passed as
     * given, -1 included.
     */
    public void beginCopyAllExtended(int slot, CopyOptions options) {
        clearPendingCopy();
        clearCopyAll();
        allCopyActive = true;
        allCopyExtended = true;
        getSoloIndex = slot;
        if (options == null) {
            options = new CopyOptions(true);
        }
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.setPatternAndHold(slot, options);
        }
    }

    /**
     * Records takes with the exporter limited to the chosen tracks. Exporter groups number the
     * instruments first, then the audio tracks offset by Limits.instrumentCount. separate makes
     * one take per listed track, with takeIndex counting across both lists; for example,
     * instruments [2, 5] and audio [1] give takeIndex 0, 1, 2 and groups {2}, {5}, {1 +
     * instrumentCount}. Otherwise one take covers all of them, limited by the longest track, or by
     * the master in song mode. data.name is restored at the end.
     */
    public final void recordTracks(PresetFile.SampleData data, boolean separate, boolean solo, boolean countTake,
            int[] instrumentIndexes, int[] audioIndexes) {
        String name = data.name;
        if (separate) {
            for (int i = 0; i < instrumentIndexes.length; i++) {
                takeIndex = i;
                AudioDefaults.exporter.setTracks(new int[]{instrumentIndexes[i]});
                AudioDefaults.exporter.setSolo(solo);
                int index = instrumentIndexes[i];
                Sequencer track = instrumentTracks[index];
                data.name = name + Limits.instrumentSuffix(index);
                // Track takes are renamed with their pattern only when not soloing and not in song
                // mode. countTake decides counting only for the mixed take.
                recordTake(data, track, !solo && !songMode);
                if (!solo) {
                    takeCount++;
                }
            }
            for (int i = 0; i < audioIndexes.length; i++) {
                takeIndex = instrumentIndexes.length + i;
                int[] groups = {audioIndexes[i] + Limits.instrumentCount};
                AudioDefaults.exporter.setTracks(groups);
                AudioDefaults.exporter.setSolo(solo);
                int index = audioIndexes[i];
                Sequencer track = audioTracks[index];
                data.name = name + Limits.audioSuffix(index);
                recordTake(data, track, !solo && !songMode);
                if (!solo) {
                    takeCount++;
                }
            }
        } else {
            takeIndex = 0;
            int[] groups = new int[instrumentIndexes.length + audioIndexes.length];
            Sequencer track = songMode ? null : findLongestTrack(instrumentIndexes, audioIndexes);
            int groupsIndex = 0;
            for (int i = 0; i < instrumentIndexes.length; i++, groupsIndex++) {
                groups[groupsIndex] = instrumentIndexes[i];
            }
            for (int i = 0; i < audioIndexes.length; i++, groupsIndex++) {
                groups[groupsIndex] = audioIndexes[i] + Limits.instrumentCount;
            }
            AudioDefaults.exporter.setTracks(groups);
            AudioDefaults.exporter.setSolo(solo);
            data.name = solo ? name + Limits.mixSuffix(instrumentIndexes, audioIndexes) : name;
            recordTake(data, track, false);
            if (countTake) {
                takeCount++;
            }
        }
        data.name = name;
    }

    /**
     * Clamps the denominator to 1..32 and turns any beat count other than 1 to 4 into 1, so (6, 8)
     * becomes (1, 8). Only a real change recomputes the bar and step lengths and the bar length
     * ratio, restarts channel loading, updates the mixer and marks the song modified.
     */
    public void setMeter(int beats, int denominator) {
        boolean changed = false;
        if (denominator > 32) {
            denominator = 32;
        } else if (denominator < 1) {
            denominator = 1;
        }
        if (getBeatDenominator() != denominator) {
            beatDenominator = denominator;
            changed = true;
        }
        if (beats != 1 && beats != 2 && beats != 3 && beats != 4) {
            beats = 1;
        }
        if (getBeatCount() != beats) {
            beatCount = beats;
            changed = true;
        }
        if (changed) {
            updateLoopLength();
            updateRatio();
            startDefault();
            mixer.setMeter(beatCount, beatDenominator);
            markModified();
        }
    }

    /**
     * Renders the listed tracks to audio outside song mode, with light mode off and the mixer
     * disabled, using overdub and passes for every take. Light mode and song mode are restored
     * afterwards, and takeIndex moves past the batch.
     */
    public void exportAudio(PresetFile.SampleData data, boolean separate, boolean solo, int[] instrumentIndexes,
            int[] audioIndexes, boolean overdub, int passes) {
        boolean lightMode = this.lightMode;
        setLightMode(false, false);
        SourceHost host = AudioDefaults.host;
        host.pause();
        boolean songMode = this.songMode;
        setSongMode(false, false);
        mixer.disabled = true;
        overdubEnabled = overdub;
        takePasses = passes;
        recordTracksMixed(data, separate, solo, instrumentIndexes, audioIndexes);
        takeIndex++;
        AudioDefaults.exporter.setTracks(null);
        AudioDefaults.exporter.setSolo(false);
        host.resume();
        setSongMode(songMode, false);
        setLightMode(lightMode, false);
    }

    /**
     * While a copy is staged, the source's own group is a valid target. Copying from an instrument
     * to an audio track is also valid, except in swap mode.
     */
    public boolean isCopyTarget(int group) {
        if (targetIndex != -1) {
            if (targetSection == group) {
                return true;
            }
            if (isAudioTarget(group) && !swapMode) {
                return true;
            }
        }
        return false;
    }

    public final void recordTracksMixed(PresetFile.SampleData data, boolean separate, boolean solo,
            int[] instrumentIndexes, int[] audioIndexes) {
        // Records without counting the mixed take.
        recordTracks(data, separate, solo, false, instrumentIndexes, audioIndexes);
    }

    public void setLoopFlag(boolean enabled) {
        this.loopEnabled = enabled;
    }

    /**
     * Writes one MIDI file with song mode off and the host paused, and restores both afterwards.
     */
    public void exportMidi(String name, String folder, int bars, int mapping, int[] instrumentIndexes,
            int[] audioIndexes, String appName, String appVersion) {
        SourceHost host = AudioDefaults.host;
        host.pause();
        boolean songMode = this.songMode;
        setSongMode(false, false);
        exportBars = bars;
        writeMidi(name, folder, mapping, instrumentIndexes, audioIndexes, appName, appVersion);
        setSongMode(songMode, false);
        host.resume();
    }

    /**
     * True during a master take, or while any instrument or audio track has its loops limited by
     * recordTake.
     */
    public boolean isRecording() {
        if (recordingMaster) {
            return true;
        }
        Sequencer[] instrumentTracks = this.instrumentTracks;
        for (Sequencer track : instrumentTracks) {
            if (track.loopLimited) {
                return true;
            }
        }
        Sequencer[] audioTracks = this.audioTracks;
        for (Sequencer track : audioTracks) {
            if (track.loopLimited) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when slot belongs to the group. Every other member is linked, and slot itself too
     * when includeSelf is set.
     */
    public final void applyLinkGroup(int slot, boolean[] group, boolean includeSelf) {
        if (group[slot]) {
            int length = instrumentTracks.length;
            for (int i = 0; i < length; i++) {
                if ((includeSelf || i != slot) && group[i]) {
                    ((DeviceSlot) instrumentTracks[i].activePattern).params.setLinked(true);
                }
            }
        }
    }

    public void setMixerEnabled(boolean enabled) {
        mixer.disabled = !enabled;
    }

    /**
     * Renders one instrument into an audio file. It marks all patterns dirty and dispatches two
     * events to the instrument's parameters: one setting controller 14 to 60, then one of type 0
     * at velocity 127 on channel 0. The host renders them into the temporary file, which is
     * converted as in recordTake. Light mode is switched off for the render and restored after
     * success.
     */
    public void exportInstrumentSample(PresetFile.SampleData data, int index) {
        boolean lightMode = this.lightMode;
        setLightMode(false, false);
        SourceHost host = AudioDefaults.host;
        PresetFile preset = host.preset;
        host.pause();
        markAudioDirty();
        markInstrumentsDirty();
        String tempPath = data.folder + "/tmp.rec";
        String targetPath = data.folder + "/" + data.name + PresetStrings.extension(8);
        DeviceParams device = ((DeviceSlot) instrumentTracks[index].activePattern).params;
        DataOutputStream tempOut = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            tempOut = FileResources.openOutput(tempPath, false);
            preset.beginRecording(data);
            SequencerEvent noteOn = new SequencerEvent();
            noteOn.type = 3;
            noteOn.controller = 14;
            noteOn.value = 60;
            ParameterHolder parameters = device.parameters;
            noteOn.target = parameters.id;
            parameters.dispatch(noteOn);
            SequencerEvent reset = new SequencerEvent();
            reset.type = 0;
            ParameterHolder resetParameters = device.parameters;
            reset.target = resetParameters.id;
            reset.enabled = true;
            reset.velocity = 127;
            reset.channel = 0;
            reset.controller = -1;
            reset.value = -1;
            resetParameters.dispatch(reset);
            host.renderParameters(device.parameters, tempOut);
            stopPlayback(true, false, false);
            tempOut.close();
            in = AudioDefaults.files.open(tempPath);
            AudioFormatInfo info = new AudioFormatInfo(data.sampleRate, data.bitDepth, data.channelCount, false,
                    in.available(), false, data.dither);
            out = FileResources.openOutput(targetPath, false);
            int format = data.format;
            if (format != 0) {
                if (format != 1) {
                    AudioWriter.writeEncoded(in, out, info, null);
                } else {
                    AudioWriter.writeWave(in, out, info, preset.levels, false, null);
                }
            } else {
                AudioWriter.writeWave(in, out, info, preset.levels, true, null);
            }
            try {
                in.close();
            } catch (IOException ioEx) {
            }
            try {
                out.close();
            } catch (IOException ioEx) {
            }
            new File(tempPath).delete();
        } catch (Exception ex) {
            stopPlayback(true, false, false);
            try {
                if (tempOut != null) {
                    tempOut.close();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioEx) {
            }
            host.resume();
            throw new RuntimeException(ex);
        }
        host.resume();
        setLightMode(lightMode, false);
    }

    /**
     * Channel loads run only while playing, with no global load in progress and the tempo not
     * frozen.
     */
    public boolean canLoadChannels() {
        return running && !Sequencer.loading && !tempoFrozen;
    }

    /**
     * barLength * stepPosition / barNanos is 0.0 only for a step position of 0, so a deferred
     * switch waits for the first step of a bar.
     */
    public final void applyPendingPattern(long barNanos, long stepPosition, int pending) {
        if (barLength * stepPosition / barNanos == 0.0) {
            setTrackFlagsForAll(pending);
        }
    }

    /**
     * Acts only on a real change. Enabling suspends the voices of every instrument and audio
     * track, resets each voice and commits the control pattern. Disabling resumes them and
     * reactivates the control pattern at the clamped tempo. The static engine flags follow, and
     * publish sends master control 97.
     */
    public void updateSampleRateFlags(boolean enabled, boolean publish) {
        if (enabled != sampleRateEnabled) {
            sampleRateEnabled = enabled;
            SynthEngine.sampleRateEnabled = enabled;
            VoiceEngine.sampleRateEnabled = enabled;
            Sequencer[] instrumentTracks = this.instrumentTracks;
            if (enabled) {
                for (Sequencer track : instrumentTracks) {
                    DeviceParams params = ((DeviceSlot) track.activePattern).params;
                    params.suspendVoices();
                    VoiceChannel[] voices = params.voices;
                    for (VoiceChannel voice : voices) {
                        voice.reset();
                    }
                }
                Sequencer[] audioTracks = this.audioTracks;
                for (Sequencer track : audioTracks) {
                    ChannelParams params = ((ChannelDevice) track.activePattern).params;
                    params.suspendChannels();
                    VoiceChannel[] voices = params.voices;
                    for (VoiceChannel voice : voices) {
                        voice.reset();
                    }
                }
                controlTrack.activePattern.commit();
            } else {
                for (Sequencer track : instrumentTracks) {
                    ((DeviceSlot) track.activePattern).params.resume();
                }
                Sequencer[] audioTracks = this.audioTracks;
                for (Sequencer track : audioTracks) {
                    ((ChannelDevice) track.activePattern).params.resume();
                }
                controlTrack.activePattern.activate(getClampedTempo(), -1, -1,
                        Limits.featureEnabled && (Limits.modeFlags & 0x10) == 16);
            }
            if (publish) {
                eventTrack.sendMasterControl(97, (byte) (enabled ? 1 : 0), -1, -1, false);
            }
        }
    }

    /**
     * Writes the active patterns as a MIDI file of exportBars bars at 800 ticks per beat. Callers
     * pause the host beforehand; a failure resumes it and rethrows.
     */
    public final void writeMidi(String name, String folder, int mapping, int[] instrumentIndexes,
            int[] audioIndexes, String appName, String appVersion) {
        stopPlayback(true, false, false);
        SourceHost host = AudioDefaults.host;
        try {
            String sharedName;
            NoteMap noteMap;
            // Mapping 0 puts the instruments on one shared track through the drum map, and mapping
            // 1 through the kit map. Any other value gives each instrument its own track.
            if (mapping != 0) {
                if (mapping != 1) {
                    noteMap = null;
                    sharedName = null;
                } else {
                    noteMap = MidiMapping.kitMap;
                    sharedName = NoteNameFormatter.kitTrackName(Limits.instrumentCount);
                }
            } else {
                noteMap = MidiMapping.drumMap;
                sharedName = NoteNameFormatter.drumTrackName(Limits.instrumentCount);
            }
            // without a note map every instrument gets its own MIDI track
            boolean perTrack = noteMap == null;
            long barNanos = this.barNanos;
            // beatNanos is one beat, and a tick is time * 800 / beatNanos. At 120 with beatCount 1
            // and denominator 4, barNanos 2000000000 gives beatNanos 500000000, so 1000000000 ns
            // is tick 1600 and 4 bars end at tick 12800.
            long beatNanos = getBeatCount() * barNanos / getBeatDenominator();
            MidiSequence sequence = MidiBuilder.createSequence(0.0F, 800);
            MidiTrack meta = sequence.createTrack();
            meta.add(MidiBuilder.trackName("Meta Track"));
            meta.add(MidiBuilder.tempo(getTempo(), 0L));
            TimeSignatures.Signature signature = TimeSignatures.forRatio(barLength);
            if (signature != null) {
                meta.add(MidiBuilder.timeSignature(signature.numerator, signature.denominator, 0L));
            }
            meta.add(MidiBuilder.text(new StringBuffer().append(name).append(" : Exported with ").append(appName)
                    .append(" ").append(appVersion).toString()));
            long endTick = exportBars * barNanos * 800L / beatNanos;
            meta.add(MidiBuilder.endOfTrack(endTick));
            Sequencer masterTrack = this.masterTrack;
            MasterPattern masterPattern = (MasterPattern) masterTrack.activePattern;
            int masterResolution = masterPattern.width;
            int masterLength = masterPattern.steps;
            long masterStepNanos = masterTrack.loopLength;
            ParamRef lane = masterPattern.track;
            short firstTempo = lane.getShort(0, 0, 0, masterLength, masterResolution);
            long masterCycleNanos = masterLength * masterStepNanos;
            // Tempo changes are written only when the first cell of the master lane is not -32640.
            // In that case every cell of every master cycle inside the exported bars adds a tempo
            // event, unless that cell also holds -32640.
            if (firstTempo != -32640) {
                int cycle = 0;
                boolean done = false;
                for (int bar = 0; bar < exportBars; bar++) {
                    long barEnd = (bar + 1) * barNanos;
                    while (true) {
                        long cycleStart = cycle * masterCycleNanos;
                        if (cycleStart >= barEnd) {
                            break;
                        }
                        Step[][] steps = lane.cells;
                        for (int row = 0; row < masterLength; row++) {
                            long rowStart = row * masterStepNanos + cycleStart;
                            for (int col = 0; col < masterResolution; col++) {
                                Step step = steps[row][col];
                                long time = rowStart + masterTrack.sumPeriods(col, masterTrack.stepPeriods);
                                long tick = time * 800L / beatNanos;
                                // A cell past the bar end moves the bar on; past the last exported
                                // bar, the export of this lane stops.
                                if (time >= barEnd) {
                                    int nextBar = bar + 1;
                                    if (nextBar >= exportBars) {
                                        bar = nextBar;
                                        done = true;
                                        break;
                                    }
                                    barEnd = (bar + 2) * barNanos;
                                    bar = nextBar;
                                }
                                short value = step.hiresValue(0);
                                if (value != -32640) {
                                    meta.add(MidiBuilder.tempo(ValueCodec.fromHires(value), tick));
                                }
                            }
                            if (done) {
                                break;
                            }
                        }
                        if (done) {
                            break;
                        }
                        cycle++;
                    }
                    if (done) {
                        break;
                    }
                }
            }
            if (instrumentIndexes.length > 0) {
                Sequencer[] instrumentTracks = this.instrumentTracks;
                int count = instrumentTracks.length;
                MidiTrack sharedTrack;
                if (!perTrack) {
                    sharedTrack = sequence.createTrack();
                    sharedTrack.add(MidiBuilder.trackName(sharedName));
                    sharedTrack.add(MidiBuilder.endOfTrack(endTick));
                } else {
                    sharedTrack = null;
                }
                for (int index = 0; index < count; index++) {
                    Sequencer track = instrumentTracks[index];
                    DeviceSlot pattern = (DeviceSlot) track.activePattern;
                    int resolution = pattern.width;
                    int length = pattern.steps;
                    // Note length in ticks; with a rate of 4 this is 800 / 4 / 2.2 = 90.9,
                    // truncated to 90.
                    long noteLength = (int) (800 / pattern.rate / 2.2);
                    long stepNanos = track.loopLength;
                    long cycleNanos = length * stepNanos;
                    DeviceParams params = pattern.params;
                    boolean recordingTrack = isRecordingTrack(track);
                    // Arrays.binarySearch needs instrumentIndexes sorted in ascending order, which
                    // is how getPlayingInstruments returns them. Recording tracks are exported
                    // even when they are not listed.
                    if (Arrays.binarySearch(instrumentIndexes, index) >= 0 || recordingTrack) {
                        long[] times;
                        // Swinging patterns use the track's swing periods for column times.
                        if (params.swing) {
                            times = track.swingPeriods;
                        } else {
                            times = track.stepPeriods;
                        }
                        MidiTrack trackOut;
                        if (perTrack) {
                            trackOut = sequence.createTrack();
                            trackOut.add(MidiBuilder.trackName(NoteNameFormatter.instrumentName(index) + " : "
                                    + params.getName()));
                            trackOut.add(MidiBuilder.endOfTrack(endTick));
                        } else {
                            trackOut = null;
                        }
                        boolean done = false;
                        boolean play = false;
                        int cycle = 0;
                        for (int bar = 0; bar < exportBars; bar++) {
                            long barEnd = (bar + 1) * barNanos;
                            while (true) {
                                long cycleStart = cycle * cycleNanos;
                                if (cycleStart >= barEnd) {
                                    break;
                                }
                                Step[][] steps = params.cells;
                                for (int row = 0; row < length; row++) {
                                    long rowStart = cycleStart + row * stepNanos;
                                    for (int col = 0; col < resolution; col++) {
                                        Step step = steps[row][col];
                                        long time = rowStart + track.sumPeriods(col, times);
                                        int stepBar;
                                        if (time >= barEnd) {
                                            stepBar = bar + 1;
                                            if (stepBar >= exportBars) {
                                                bar = stepBar;
                                                done = true;
                                                break;
                                            }
                                            barEnd = (bar + 2) * barNanos;
                                        } else {
                                            stepBar = bar;
                                        }
                                        // play carries over from one active step to the next:
                                        // condition 1 keeps the last outcome and condition 2 flips
                                        // it. Conditions 5 to 23 play with a probability from 0.05
                                        // to 0.95 in steps of 0.05. Condition 3 plays only in bar
                                        // 0 and condition 4 only after it. Conditions 24 to 58
                                        // play in one bar of each cycle of 2 to 8 bars; for
                                        // example, 30 plays in bars 1, 5 and 9.
                                        if (step.active) {
                                            // trig conditions decide whether the step sounds in this bar
                                            switch (step.condition) {
                                                case 0: play = true; break;
                                                case 1: break;
                                                case 2: play = !play; break;
                                                case 3: play = stepBar == 0; break;
                                                case 4: play = stepBar > 0; break;
                                                case 5: play = random.nextFloat() < 0.05F; break;
                                                case 6: play = random.nextFloat() < 0.1F; break;
                                                case 7: play = random.nextFloat() < 0.15F; break;
                                                case 8: play = random.nextFloat() < 0.2F; break;
                                                case 9: play = random.nextFloat() < 0.25F; break;
                                                case 10: play = random.nextFloat() < 0.3F; break;
                                                case 11: play = random.nextFloat() < 0.35F; break;
                                                case 12: play = random.nextFloat() < 0.4F; break;
                                                case 13: play = random.nextFloat() < 0.45F; break;
                                                case 14: play = random.nextFloat() < 0.5F; break;
                                                case 15: play = random.nextFloat() < 0.55F; break;
                                                case 16: play = random.nextFloat() < 0.6F; break;
                                                case 17: play = random.nextFloat() < 0.65F; break;
                                                case 18: play = random.nextFloat() < 0.7F; break;
                                                case 19: play = random.nextFloat() < 0.75F; break;
                                                case 20: play = random.nextFloat() < 0.8F; break;
                                                case 21: play = random.nextFloat() < 0.85F; break;
                                                case 22: play = random.nextFloat() < 0.9F; break;
                                                case 23: play = random.nextFloat() < 0.95F; break;
                                                case 24: play = stepBar % 2 == 0; break;
                                                case 25: play = stepBar % 2 == 1; break;
                                                case 26: play = stepBar % 3 == 0; break;
                                                case 27: play = stepBar % 3 == 1; break;
                                                case 28: play = stepBar % 3 == 2; break;
                                                case 29: play = stepBar % 4 == 0; break;
                                                case 30: play = stepBar % 4 == 1; break;
                                                case 31: play = stepBar % 4 == 2; break;
                                                case 32: play = stepBar % 4 == 3; break;
                                                case 33: play = stepBar % 5 == 0; break;
                                                case 34: play = stepBar % 5 == 1; break;
                                                case 35: play = stepBar % 5 == 2; break;
                                                case 36: play = stepBar % 5 == 3; break;
                                                case 37: play = stepBar % 5 == 4; break;
                                                case 38: play = stepBar % 6 == 0; break;
                                                case 39: play = stepBar % 6 == 1; break;
                                                case 40: play = stepBar % 6 == 2; break;
                                                case 41: play = stepBar % 6 == 3; break;
                                                case 42: play = stepBar % 6 == 4; break;
                                                case 43: play = stepBar % 6 == 5; break;
                                                case 44: play = stepBar % 7 == 0; break;
                                                case 45: play = stepBar % 7 == 1; break;
                                                case 46: play = stepBar % 7 == 2; break;
                                                case 47: play = stepBar % 7 == 3; break;
                                                case 48: play = stepBar % 7 == 4; break;
                                                case 49: play = stepBar % 7 == 5; break;
                                                case 50: play = stepBar % 7 == 6; break;
                                                case 51: play = stepBar % 8 == 0; break;
                                                case 52: play = stepBar % 8 == 1; break;
                                                case 53: play = stepBar % 8 == 2; break;
                                                case 54: play = stepBar % 8 == 3; break;
                                                case 55: play = stepBar % 8 == 4; break;
                                                case 56: play = stepBar % 8 == 5; break;
                                                case 57: play = stepBar % 8 == 6; break;
                                                case 58: play = stepBar % 8 == 7; break;
                                                default: play = true; break;
                                            }
                                            if (play) {
                                                // The note on adds the step's micro offset within
                                                // its column length, and the velocity averages the
                                                // step velocity with its scaled level.
                                                long stepLength = track.getPeriod(col, times);
                                                long onTick = (time + params.offsetNanos(step.microOffset, stepLength))
                                                        * 800L / beatNanos;
                                                byte level = params.getByte(0, row, col, length, resolution);
                                                int velocity = (step.velocity
                                                        + params.scaleVelocity(step.velocityRange, level)) / 2;
                                                // Own tracks play the step's note from lane 14,
                                                // falling back to the current parameter value when
                                                // the lane holds -128. The shared track uses channel
                                                // 9 and the mapped note, and skips instruments
                                                // without one.
                                                if (perTrack) {
                                                    byte noteValue = params.getByte(14, row, col, length, resolution);
                                                    if (noteValue == -128) {
                                                        noteValue = params.parameters.getValue(14);
                                                    }
                                                    trackOut.add(MidiBuilder.noteOn(0, noteValue, velocity, onTick));
                                                    trackOut.add(MidiBuilder.noteOff(0, noteValue,
                                                            onTick + noteLength));
                                                } else {
                                                    int drumNote = noteMap.lookup(MidiMapping.instrumentNote(index));
                                                    if (drumNote != -1) {
                                                        sharedTrack.add(MidiBuilder.noteOn(9, drumNote, velocity,
                                                                onTick));
                                                        sharedTrack.add(MidiBuilder.noteOff(9, drumNote,
                                                                onTick + noteLength));
                                                    }
                                                }
                                            }
                                        }
                                        // Own tracks also get controller changes for each lane
                                        // value except 14. The first cell of each cycle reads its
                                        // values through params.getByte, and -128 means no value.
                                        if (perTrack) {
                                            long tick = time * 800L / beatNanos;
                                            byte[] values = step.values;
                                            int valueCount = values.length;
                                            for (int p = 0; p < valueCount; p++) {
                                                if (p != 14) {
                                                    byte value;
                                                    if (row == 0 && col == 0) {
                                                        value = params.getByte(p, 0, 0, length, resolution);
                                                    } else {
                                                        value = values[p];
                                                    }
                                                    if (value != -128) {
                                                        int controller = MidiMapping.instrumentController(p);
                                                        if (controller != -1) {
                                                            int cc = MidiMapping.instrumentControllers
                                                                    .lookup(controller);
                                                            if (cc != -1) {
                                                                trackOut.add(MidiBuilder.controlChange(0, cc,
                                                                        MidiMapping.instrumentControllerValue(
                                                                                controller, value),
                                                                        tick));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Keeps bar in step with the bar crossings found above.
                                        bar = stepBar;
                                    }
                                    if (done) {
                                        break;
                                    }
                                }
                                if (done) {
                                    break;
                                }
                                cycle++;
                            }
                            if (done) {
                                break;
                            }
                        }
                    }
                }
            }
            // Each included audio track gets its own MIDI track with every stacked note of each
            // step.
            if (audioIndexes.length > 0) {
                Sequencer[] audioTracks = this.audioTracks;
                int count = audioTracks.length;
                for (int index = 0; index < count; index++) {
                    Sequencer track = audioTracks[index];
                    ChannelDevice pattern = (ChannelDevice) track.activePattern;
                    int resolution = pattern.width;
                    int length = pattern.steps;
                    long stepNanos = track.loopLength;
                    long cycleNanos = stepNanos * length;
                    ChannelParams params = pattern.params;
                    boolean recordingTrack = isRecordingTrack(track);
                    if (Arrays.binarySearch(audioIndexes, index) >= 0 || recordingTrack) {
                        long[] times;
                        if (params.swing) {
                            times = track.swingPeriods;
                        } else {
                            times = track.stepPeriods;
                        }
                        MidiTrack trackOut = sequence.createTrack();
                        trackOut.add(MidiBuilder.trackName(NoteNameFormatter.audioName(index) + " : "
                                + params.getName()));
                        trackOut.add(MidiBuilder.endOfTrack(endTick));
                        int cycle = 0;
                        boolean done = false;
                        for (int bar = 0; bar < exportBars; bar++) {
                            long barEnd = (bar + 1) * barNanos;
                            while (true) {
                                long cycleStart = cycle * cycleNanos;
                                if (cycleStart >= barEnd) {
                                    break;
                                }
                                Step[][] steps = params.cells;
                                for (int row = 0; row < length; row++) {
                                    long rowStart = cycleStart + row * stepNanos;
                                    for (int col = 0; col < resolution; col++) {
                                        Step step = steps[row][col];
                                        int noteCount = step.noteCount;
                                        long time = rowStart + track.sumPeriods(col, times);
                                        if (time >= barEnd) {
                                            int nextBar = bar + 1;
                                            if (nextBar >= exportBars) {
                                                bar = nextBar;
                                                done = true;
                                                break;
                                            }
                                            barEnd = (bar + 2) * barNanos;
                                            bar = nextBar;
                                        }
                                        if (noteCount > 0) {
                                            for (int n = 0; n < noteCount; n++) {
                                                byte offset = step.offsets[n];
                                                long onTick = (time + params.offsetNanos(offset,
                                                        track.getPeriod(col, times))) * 800L / beatNanos;
                                                byte velocity = step.velocities[n];
                                                byte noteValue = step.notes[n];
                                                // The note end wraps over whole rows: column 14 with
                                                // length 5 at resolution 16 ends at column 3 of the
                                                // next row.
                                                int endCol = col + step.lengths[n];
                                                int endRow = row;
                                                while (endCol >= resolution) {
                                                    endCol -= resolution;
                                                    endRow++;
                                                }
                                                long offTick = (cycleStart + endRow * stepNanos
                                                        + track.sumPeriods(endCol, times)
                                                        + params.offsetNanos(offset, track.getPeriod(endCol, times)))
                                                        * 800L / beatNanos;
                                                trackOut.add(MidiBuilder.noteOn(0, noteValue, velocity, onTick));
                                                trackOut.add(MidiBuilder.noteOff(0, noteValue, offTick));
                                            }
                                        }
                                        long tick = time * 800L / beatNanos;
                                        byte[] values = step.values;
                                        int valueCount = values.length;
                                        for (int p = 0; p < valueCount; p++) {
                                            byte value;
                                            if (row == 0 && col == 0) {
                                                value = params.getByte(p, 0, 0, length, resolution);
                                            } else {
                                                value = values[p];
                                            }
                                            if (value != -128) {
                                                int controller = MidiMapping.audioController(p);
                                                if (controller != -1) {
                                                    // Controller -999 selects a pitch bend scaled from
                                                    // -100..100; other controllers go through the audio
                                                    // controller map.
                                                    if (controller == -999) {
                                                        trackOut.add(MidiBuilder.pitchBend(0,
                                                                MidiMapping.scale((short) value, -100, 100), tick));
                                                    } else {
                                                        int cc = MidiMapping.audioControllers.lookup(controller);
                                                        if (cc != -1) {
                                                            trackOut.add(MidiBuilder.controlChange(0, cc,
                                                                    MidiMapping.audioControllerValue(controller,
                                                                            value),
                                                                    tick));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (done) {
                                        break;
                                    }
                                }
                                if (done) {
                                    break;
                                }
                                cycle++;
                            }
                            if (done) {
                                break;
                            }
                        }
                    }
                }
            }
            // On success the host is left paused for the caller to resume.
            MidiBuilder.write(sequence, folder + "/" + name + PresetStrings.extension(14));
            return;
        } catch (Exception ex) {
            host.resume();
            throw new RuntimeException(ex);
        }
    }

    /**
     * True while a copy is staged and the group is not a valid target.
     */
    public boolean isCopyBlocked(int group) {
        return targetIndex != -1 && !isCopyTarget(group);
    }

    /**
     * Runs at each step start in song mode. With the loop on and no master take, a step that lands
     * on loopEnd within 1e-5 sends the clock and every pattern cache to loopStart and sets
     * skipRewind. Otherwise every cache advances, and any recording track resets the idle count.
     * For example, with barLength 4.0, barCounter 3 and step position 0 the position is 12.0, so a
     * loopEnd of 12.0 jumps back.
     */
    public final void checkLoopEnd(long barNanos, long stepPosition) {
        double barLength = this.barLength;
        double position = stepPosition * barLength / barNanos + barLength * barCounter;
        double distance = loopEnd - position;
        boolean loopEnabled = this.loopEnabled;
        int i = 0;
        if (loopEnabled && !recordingMaster && distance > -1e-05 && distance < 1e-05) {
            setPosition(loopStart);
            Sequencer[] tracks = this.tracks;
            int length = tracks.length;
            for (; i < length; i++) {
                Sequencer track = tracks[i];
                track.patternCache.seek(track, loopStart);
            }
            skipRewind = true;
            return;
        }
        Sequencer[] tracks = this.tracks;
        boolean anyActive = false;
        boolean anyContinuing = false;
        for (Sequencer track : tracks) {
            if (track.patternCache.advance(track, position)) {
                anyContinuing = true;
            }
            if (!anyActive && track.recording) {
                anyActive = true;
            }
        }
        if (anyActive) {
            idleCount = 0;
            return;
        }
        // Playback stops after 17 idle step starts, or 33 while muted. Steps are counted only when
        // the loop cannot bring playback back and no pattern cache continues. stopLater hands
        // stopPlayback to BackgroundTasks rather than stopping inside this call. A master take
        // ends right here, as in computeBoundary, and recordTake stops playback after it.
        if ((!this.loopEnabled || recordingMaster || !(position <= loopEnd)) && !anyContinuing
                && ++idleCount >= (muted ? 33 : 17)) {
            if (recordingMaster) {
                recordingMaster = false;
            } else {
                stopLater(true, false);
            }
        }
    }

    /**
     * Acts only on a real change, copying the flag into the engines' static settings; publish
     * sends master control 98.
     */
    public void setLightMode(boolean enabled, boolean publish) {
        if (enabled != lightMode) {
            lightMode = enabled;
            LfoEngine.lightMode = enabled;
            FilterEngine.lightMode = enabled;
            SamplerEngine.lightMode = enabled;
            DrumEngine.lightMode = enabled;
            com.jalvilix.audio.efx.EffectEngine.lightMode = enabled;
            if (publish) {
                eventTrack.sendMasterControl(98, (byte) (enabled ? 1 : 0), -1, -1, false);
            }
        }
    }

    /**
     * Parameters 0 and 1 read as -128; any other index is logged and reads as 0.
     */
    @Override
    public byte getValue(int parameterIndex) {
        if (parameterIndex != 0 && parameterIndex != 1) {
            AppLog.error("ERROR: The parameter: ", parameterIndex,
                    " is not supported for this parameter holder!");
            return 0;
        }
        return -128;
    }

    /**
     * Renders each listed pattern in turn. All tracks switch to it, the audible playing tracks are
     * collected, and they are recorded under a name with the pattern and tempo suffix; every take
     * is counted. Active slots are saved before and restored after, and locking is turned off and
     * published first.
     */
    public void exportPatternSets(PresetFile.SampleData data, boolean separate, int[] patternIndexes,
            boolean overdub, int passes) {
        boolean lightMode = this.lightMode;
        setLightMode(false, false);
        setLockState(false, true);
        SourceHost host = AudioDefaults.host;
        host.pause();
        boolean songMode = this.songMode;
        setSongMode(false, false);
        mixer.disabled = true;
        overdubEnabled = overdub;
        takePasses = passes;
        int count = patternIndexes.length;
        String name = data.name;
        saveActivePatterns();
        for (int i = 0; i < count; i++) {
            int patternIndex = patternIndexes[i];
            setTrackFlagsForAll(patternIndex);
            int[] instrumentIndexes = getPlayingInstruments();
            int[] audioIndexes = getPlayingAudio();
            data.name = name + patternSuffix(patternIndex, getClampedTempo());
            recordTracks(data, separate, false, true, instrumentIndexes, audioIndexes);
        }
        restoreActivePatterns();
        data.name = name;
        takeIndex++;
        AudioDefaults.exporter.setTracks(null);
        AudioDefaults.exporter.setSolo(false);
        host.resume();
        setSongMode(songMode, false);
        setLightMode(lightMode, false);
    }

    /**
     * A start is possible when not running, not pending, and either stopped or paused at a bar
     * start.
     */
    public boolean canStart() {
        return !running && !startPending && (!paused || positionNanos == 0L);
    }

    /**
     * While running, the mute flips. While stopped, an unmuted engine becomes muted and paused,
     * and a muted one is unmuted. When newly muted while stopped in song mode, only tracks flagged
     * ready take the mute; otherwise every track does.
     */
    public void toggleMute() {
        boolean running = this.running;
        boolean newState = muted;
        int i = 0;
        if (running) {
            newState ^= true;
            muted = newState;
        } else if (!newState) {
            newState = true;
            muted = true;
            paused = true;
        } else if (newState) {
            muted = false;
            newState = false;
        }
        if (songMode && newState && !running) {
            Sequencer[] tracks = this.tracks;
            int length = tracks.length;
            for (; i < length; i++) {
                Sequencer track = tracks[i];
                if (track.ready) {
                    track.setMute(muted);
                }
            }
        } else {
            Sequencer[] tracks = this.tracks;
            int length = tracks.length;
            for (; i < length; i++) {
                tracks[i].setMute(muted);
            }
        }
    }

    /**
     * Acts only on a real change. Each track gets setRunning with the value, and publish sends
     * master control 94.
     */
    public void setLockState(boolean locked, boolean publish) {
        if (locked != this.locked) {
            this.locked = locked;
            Sequencer[] tracks = this.tracks;
            for (Sequencer track : tracks) {
                track.setRunning(locked);
            }
            if (publish) {
                eventTrack.sendMasterControl(94, (byte) (locked ? 1 : 0), -1, -1, false);
            }
        }
    }

    /**
     * Like exportPatternSets, but writes one MIDI file per pattern and counts each file as a take.
     */
    public void exportPatternSetsMidi(String name, String folder, int[] patternIndexes, int bars, int mapping,
            String appName, String appVersion) {
        setLockState(false, true);
        SourceHost host = AudioDefaults.host;
        host.pause();
        boolean songMode = this.songMode;
        setSongMode(false, false);
        exportBars = bars;
        int count = patternIndexes.length;
        saveActivePatterns();
        for (int i = 0; i < count; i++) {
            int patternIndex = patternIndexes[i];
            setTrackFlagsForAll(patternIndex);
            int[] instrumentIndexes = getPlayingInstruments();
            int[] audioIndexes = getPlayingAudio();
            writeMidi(name + patternSuffix(patternIndex, getClampedTempo()), folder, mapping, instrumentIndexes,
                    audioIndexes, appName, appVersion);
            takeCount++;
        }
        restoreActivePatterns();
        setSongMode(songMode, false);
        host.resume();
    }

    /**
     * False before initialize creates the mixer.
     */
    public boolean isMixerEnabled() {
        MixEngine mixer = this.mixer;
        return mixer != null && !mixer.disabled;
    }

    /**
     * Unmutes only while running, through toggleMute.
     */
    public void releaseMute() {
        if (muted && running) {
            toggleMute();
        }
    }

    /**
     * Replaces the patterns of all sequencers with the ones stored in the snapshot.
     */
    public final void applySnapshot(ProgramSnapshot snapshot, int patternIndex) {
        // Stores each pattern into slot patternIndex of its track: the master first, then
        // instruments and audio by index, then envelope and control.
        masterTrack.applySnapshot(snapshot.master, patternIndex);
        int instrumentCount = instrumentTracks.length;
        int a = 0;
        for (int i = 0; i < instrumentCount; i++) {
            instrumentTracks[i].applySnapshot(snapshot.instruments[i], patternIndex);
        }
        int audioCount = audioTracks.length;
        for (; a < audioCount; a++) {
            audioTracks[a].applySnapshot(snapshot.channels[a], patternIndex);
        }
        envelopeTrack.applySnapshot(snapshot.envelope, patternIndex);
        controlTrack.applySnapshot(snapshot.round, patternIndex);
        System.gc();
    }

    /**
     * Renders the whole song once in song mode, without overdub, with the active slots saved and
     * restored.
     */
    public void exportSong(PresetFile.SampleData data, boolean separate, int[] instrumentIndexes,
            int[] audioIndexes) {
        boolean lightMode = this.lightMode;
        setLightMode(false, false);
        setLockState(false, true);
        SourceHost host = AudioDefaults.host;
        host.pause();
        saveActivePatterns();
        boolean songMode = this.songMode;
        setSongMode(true, false);
        mixer.disabled = true;
        overdubEnabled = false;
        takePasses = 1;
        recordTracksMixed(data, separate, false, instrumentIndexes, audioIndexes);
        takeIndex++;
        AudioDefaults.exporter.setTracks(null);
        AudioDefaults.exporter.setSolo(false);
        host.resume();
        setSongMode(songMode, false);
        restoreActivePatterns();
        setLightMode(lightMode, false);
    }

    /**
     * True in song mode or while pendingResume is set.
     */
    public boolean isSongModeActive() {
        return songMode || pendingResume;
    }

    /**
     * A paused and muted engine starts playing; anything else toggles the mute.
     */
    public void toggleOrResume(boolean sendStart) {
        if (isPausedMuted()) {
            startPlayback(sendStart, false, true);
            return;
        }
        toggleMute();
    }

    /**
     * Ignored while locked.
     */
    public void markModified() {
        if (locked) {
            return;
        }
        modified = true;
    }

    /**
     * Queues a program event on the audio track when one is produced, and with publish also sends
     * the program through the track.
     */
    public void sendAudioProgram(int index, byte program, boolean publish) {
        Sequencer track = audioTracks[index];
        SequencerEvent event = ((ChannelDevice) track.activePattern).params.createProgramEvent(program, !track.recording);
        if (event != null) {
            track.pendingEvents.add(event);
        }
        if (publish) {
            track.sendSynthProgram(index, program, -1, -1);
        }
    }

    public boolean isSampleRateEnabled() {
        return sampleRateEnabled;
    }

    /**
     * Computes barNanos = 6e10 / tempo / beats * denominator in float, and stepNanos = barNanos /
     * denominator. At 120 with 1 beat and denominator 4 these are 2000000000 and 500000000 ns. The
     * float math can round the result at other tempos.
     */
    public final void updateLoopLength() {
        stepNanos = (barNanos = (long) (6E10F / getClampedTempo() / getBeatCount() * getBeatDenominator()))
                / getBeatDenominator();
    }

    /**
     * Acts only on a real change. A paused engine is stopped first, resetting tracks only during a
     * master take; otherwise a muted engine is unmuted through toggleMute. The position returns to
     * 0 only while stopped and with no resume pending. Leaving song mode clears each track's song
     * state, and publish sends master control 89.
     */
    public void setSongMode(boolean enabled, boolean publish) {
        if (enabled != songMode) {
            boolean paused = isPaused();
            int i = 0;
            if (paused) {
                stopPlayback(recordingMaster, false, false);
            } else if (muted) {
                toggleMute();
            }
            songMode = enabled;
            if (!running && !pendingResume) {
                setPosition(0.0);
            }
            if (!enabled) {
                Sequencer[] tracks = this.tracks;
                int length = tracks.length;
                for (; i < length; i++) {
                    tracks[i].clearSongState();
                }
            }
            if (publish) {
                eventTrack.sendMasterControl(89, (byte) (enabled ? 1 : 0), -1, -1, false);
            }
        }
    }

    /**
     * Queues a bank event on the audio track when one is produced, and with publish also sends the
     * bank change through the track.
     */
    public void sendAudioBank(int index, byte bank, byte program, boolean publish) {
        Sequencer track = audioTracks[index];
        SequencerEvent event = ((ChannelDevice) track.activePattern).params.createBankEvent(bank, program,
                !track.recording);
        if (event != null) {
            track.pendingEvents.add(event);
        }
        if (publish) {
            track.sendBankChange(index, bank, program);
        }
    }

    /**
     * Tests the pattern in a given slot and ignores mute and solo; isRecordingAt is the same test
     * with mode 2.
     */
    public boolean isPlayingAt(Sequencer track, int slot) {
        return track.getPattern(slot) instanceof TrackInfo && isAudioTrack((TrackInfo) track.getPattern(slot))
                && ((TrackInfo) track.getPattern(slot)).getMode() != 2;
    }

    /**
     * Keeps the musical position when the tempo changes: going from 120 to 60, 1000000000 ns
     * becomes 2000000000 ns.
     */
    public final void scalePosition(float oldTempo, float newTempo) {
        positionNanos = (long) ((double) positionNanos * oldTempo / newTempo);
    }

    /**
     * Same counting rule as setInstrumentSolo, for audio tracks.
     */
    public void setAudioSolo(int index, boolean solo) {
        Sequencer track = audioTracks[index];
        if (solo && !track.soloed) {
            track.soloed = true;
            soloCount++;
            audioSoloCount++;
            return;
        }
        if (!solo && track.soloed) {
            track.soloed = false;
            soloCount--;
            audioSoloCount--;
        }
    }

    public boolean isRecordingAt(Sequencer track, int slot) {
        return track.getPattern(slot) instanceof TrackInfo && isAudioTrack((TrackInfo) track.getPattern(slot))
                && ((TrackInfo) track.getPattern(slot)).getMode() == 2;
    }

    /**
     * Seeds an unset override with baseTempo, so enabling the override does not change the tempo.
     */
    public final void initOverrideTempo() {
        if (tempoOverrideEnabled && overrideTempo <= 0.0F) {
            overrideTempo = baseTempo;
        }
    }

    /**
     * Freezing captures the clamped tempo. Unfreezing applies the frozen tempo as the new base or
     * override without rescaling the clock.
     */
    public void setTempoFrozen(boolean frozen) {
        if (frozen != tempoFrozen) {
            if (frozen) {
                frozenTempo = getClampedTempo();
                tempoFrozen = true;
                return;
            }
            tempoFrozen = false;
            setTempo(frozenTempo, false, false);
        }
    }

    /**
     * True while a single-pattern copy is staged.
     */
    public boolean hasCopyPending() {
        return targetIndex != -1;
    }

    public void updateRatio() {
        updateRatio(false);
    }

    /**
     * Compares the clamped tempo before and after, and runs onTempoChanged only when the switch
     * changes it.
     */
    public void setTempoOverride(boolean enabled) {
        float oldTempo = getClampedTempo();
        tempoOverrideEnabled = enabled;
        if (enabled) {
            initOverrideTempo();
        }
        float newTempo = getClampedTempo();
        if (oldTempo != newTempo) {
            onTempoChanged(newTempo, oldTempo);
        }
    }

    /**
     * Indexes of the instrument tracks that isPlaying accepts, in ascending order.
     */
    public int[] getPlayingInstruments() {
        IntList indexes = new IntList(24);
        Sequencer[] instrumentTracks = this.instrumentTracks;
        int length = instrumentTracks.length;
        for (int i = 0; i < length; i++) {
            if (isPlaying(instrumentTracks[i])) {
                indexes.add(i);
            }
        }
        return indexes.toArray();
    }

    /**
     * True during a master overdub pass, or while any track awaits its overdub reset.
     */
    public boolean isOverdubbing() {
        if (overdub) {
            return true;
        }
        Sequencer[] instrumentTracks = this.instrumentTracks;
        for (Sequencer track : instrumentTracks) {
            if (track.pendingReset) {
                return true;
            }
        }
        Sequencer[] audioTracks = this.audioTracks;
        for (Sequencer track : audioTracks) {
            if (track.pendingReset) {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes barLength = denominator / beats; for example, 3 beats over 4 give 1.333. A change
     * always sets ratioChanged and, unless frozen, refreshRequired. forceRefresh requests a
     * refresh even without a change.
     */
    public void updateRatio(boolean forceRefresh) {
        int beats = getBeatCount();
        double denominator = getBeatDenominator();
        double oldRatio = this.barLength;
        if ((this.barLength = denominator / beats) != oldRatio) {
            if (!tempoFrozen) {
                refreshRequired = true;
            }
            ratioChanged = true;
            return;
        }
        if (forceRefresh && !tempoFrozen) {
            refreshRequired = true;
        }
    }

    /**
     * Stores the length and calls onLengthChanged.
     */
    public void setLengthSetting(double length) {
        this.lengthSetting = length;
        onLengthChanged();
    }

    /**
     * Runs applyLinkGroup for all four link groups with their self flags.
     */
    @Override
    public void onPatternLinked(int slot) {
        applyLinkGroup(slot, linkGroup1, linkSelf1);
        applyLinkGroup(slot, linkGroup2, linkSelf2);
        applyLinkGroup(slot, linkGroup3, linkSelf3);
        applyLinkGroup(slot, linkGroup4, linkSelf4);
    }

    /**
     * Audio counterpart of getPlayingInstruments.
     */
    public int[] getPlayingAudio() {
        IntList indexes = new IntList(12);
        Sequencer[] audioTracks = this.audioTracks;
        int length = audioTracks.length;
        for (int i = 0; i < length; i++) {
            if (isPlaying(audioTracks[i])) {
                indexes.add(i);
            }
        }
        return indexes.toArray();
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Copies the current instrument and audio selections into lastInstrument and lastAudio when
     * they are set.
     */
    public void rememberSelection() {
        int instrument = selectedInstrument;
        if (instrument != -1) {
            lastInstrument = instrument;
        }
        int audio = this.selectedAudio;
        if (audio != -1) {
            lastAudio = audio;
        }
    }

    /**
     * Sets song mode without stopping, unmuting or publishing.
     */
    public void setSongModeDirect(boolean enabled) {
        songMode = enabled;
        if (!enabled) {
            Sequencer[] tracks = this.tracks;
            for (Sequencer track : tracks) {
                track.clearSongState();
            }
        }
    }

    public PresetFile.SampleData getRecordingFile() {
        return recordingFile;
    }

    public boolean isPaused() {
        return !running && paused;
    }

    /**
     * Empty hook called after a length change and during initialize; subclasses may override it.
     */
    public void onLengthChanged() {
    }

    /**
     * While running, the reset is deferred to advanceBar at the next bar end; otherwise the
     * counter is zeroed at once.
     */
    public final void requestBarReset() {
        if (running) {
            barResetPending = true;
            return;
        }
        barCounter = 0;
    }

    /**
     * Prepares one slice for the host. While running, it takes the shortest of one buffer, the
     * time to the next step and each track's next event, cuts that to whole samples and advances
     * the clock. Zero samples mean a step start: the mixer renders that step and advanceTime runs
     * a second, non-advancing pass. Each track then processes into the buffer, and the shortest of
     * buffer, slice and track results becomes durationNanos. While stopped, each track processes
     * with no time and a full buffer is reported.
     */
    @Override
    public ParamSet getParams() {
        ParamSet params = eventBuffer;
        Sequencer[] tracks = this.tracks;
        int count = tracks.length;
        if (running) {
            TimeSlice slice = timeSlice;
            long[] nextTimes = this.taskQueue;
            long next = nanosPerBuffer;
            long boundary = computeBoundary(true);
            // Only positive times shorten the slice; 0 means the clock is at a boundary.
            if (boundary > 0L && boundary < next) {
                next = boundary;
            }
            for (int i = 0; i < count; i++) {
                long trackNext = tracks[i].computeNextEvent(true);
                nextTimes[i] = trackNext;
                if (trackNext > 0L && trackNext < next) {
                    next = trackNext;
                }
            }
            int rate = sampleRate;
            int samples = (int) (next * rate / 1000000000L);
            long sliceNanos = samples * 1000000000L / rate;
            long result = nanosPerBuffer;
            advanceTime(true, slice, boundary, sliceNanos);
            if (slice.samples == 0) {
                MixEngine mixer = this.mixer;
                if (!mixer.disabled) {
                    mixer.render(params, 0, currentStep, true);
                }
                advanceTime(false, slice, nanosPerBuffer, sliceNanos);
            }
            long sliceLength = slice.nanos;
            if (sliceLength > 0L && sliceLength < result) {
                result = sliceLength;
            }
            for (int i = 0; i < count; i++) {
                long trackNext = tracks[i].processBlock(params, nextTimes[i], sliceNanos);
                if (trackNext > 0L && trackNext < result) {
                    result = trackNext;
                }
            }
            // A negative sample count is reported as 0.
            params.sampleCount = samples < 0 ? 0 : samples;
            params.durationNanos = result;
            return params;
        }
        for (int i = 0; i < count; i++) {
            tracks[i].processBlock(params, 0L, 0L);
        }
        params.sampleCount = bufferLength;
        params.durationNanos = nanosPerBuffer;
        return params;
    }

    /**
     * The freeze wins over the override, and an override of 0 or less falls back to baseTempo. No
     * clamping happens here.
     */
    public float getTempo() {
        if (tempoFrozen) {
            return frozenTempo;
        }
        if (tempoOverrideEnabled) {
            float tempo = overrideTempo;
            if (tempo > 0.0F) {
                return tempo;
            }
        }
        return baseTempo;
    }

    public boolean isPausedMuted() {
        return muted && isPaused();
    }

    /**
     * Releases every track and the mixer, tolerating a missing track array or mixer; dispose
     * releases the tracks only.
     */
    public void release() {
        Sequencer[] tracks = this.tracks;
        if (tracks != null) {
            int length = tracks.length;
            for (int i = 0; i < length; i++) {
                Sequencer track = this.tracks[i];
                if (track != null) {
                    track.releaseAll();
                }
            }
        }
        MixEngine mixer = this.mixer;
        if (mixer != null) {
            mixer.release();
        }
    }

    /**
     * Starts an instant capture on the live preset into tmp.rec in data.folder, leaving the stream
     * in data.output. recordingFile is set last, only after the capture has started.
     */
    public void startLiveRecording(PresetFile.SampleData data) {
        clearRecordingFile();
        PresetFile preset = AudioDefaults.host.livePreset;
        String tempPath = data.folder + "/tmp.rec";
        DataOutputStream os = null;
        try {
            os = FileResources.openOutput(tempPath, false);
            data.output = os;
            preset.startCapture(data);
            recordingFile = data;
        } catch (Exception ex) {
            // recordingFile is still null here, so saveLiveRecording only stops the live preset
            // recording and shows its error before this rethrows.
            saveLiveRecording(null);
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioEx) {
                }
            }
            throw new RuntimeException(ex);
        }
    }

    /**
     * Host start time plus Limits.startOffset.
     */
    public long getStartTime() {
        return host.startTime + Limits.startOffset;
    }

    /**
     * True only when copying from an instrument source (section 0) to an audio target (group 1).
     */
    public boolean isAudioTarget(int group) {
        return targetSection == 0 && group == 1;
    }

    public void dispose() {
        Sequencer[] tracks = this.tracks;
        if (tracks != null) {
            int length = tracks.length;
            for (int i = 0; i < length; i++) {
                Sequencer track = this.tracks[i];
                if (track != null) {
                    track.releaseAll();
                }
            }
        }
    }

    /**
     * Host preset counterpart of startLiveRecording. On failure, saveHostRecording(null) finds no
     * recording, so it only stops the preset and shows an error.
     */
    public void startHostRecording(PresetFile.SampleData data) {
        clearRecordingFile();
        PresetFile preset = AudioDefaults.host.preset;
        String tempPath = data.folder + "/tmp.rec";
        DataOutputStream os = null;
        try {
            os = FileResources.openOutput(tempPath, false);
            data.output = os;
            preset.startCapture(data);
            recordingFile = data;
        } catch (Exception ex) {
            saveHostRecording(null);
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioEx) {
                }
            }
            throw new RuntimeException(ex);
        }
    }

    public long getClockTime() {
        return host.clockTime + Limits.clockOffset;
    }

    /**
     * True only while running and not paused.
     */
    public boolean isRunning() {
        return running && !paused;
    }

    /**
     * Passes the bar length and the position in the bar to onRatioChanged.
     */
    public void notifyRatio() {
        onRatioChanged(barLength, getBarPosition());
    }

    /**
     * Stops playback and also clears the mute.
     */
    public void stopPlayback(boolean resetTracks, boolean sendStop, boolean unused) {
        stopPlayback(resetTracks, sendStop, unused, true);
    }

    public int getTakeCount() {
        return takeCount;
    }

    /**
     * A dirty track turns the flag on directly, without the lock check that markModified makes.
     */
    public boolean isModified() {
        if (modified) {
            return true;
        }
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            if (track.isDirty()) {
                modified = true;
                return true;
            }
        }
        return false;
    }

    public abstract void onRatioChanged(double barLength, double position);

    /**
     * Stops playback and decides where the clock ends up; the absolute position is captured before
     * the reset and given to every track's playFrom. Outside song mode the clock returns to 0. In
     * song mode, a stop from the stopped state walks back: past loopEnd to loopEnd, past loopStart
     * to loopStart, else to 0. For example, with barLength 4.0, a loop of 8.0 to 16.0 and
     * barCounter 5 (20.0), the clock goes to 16.0. Stopping during play instead returns to
     * loopStart when play had passed it and the bar start lies before it.
     */
    public void stopPlayback(boolean resetTracks, boolean sendStop, boolean unused, boolean clearMute) {
        boolean wasRunning = running;
        boolean wasPaused = paused;
        running = false;
        if (sendStop) {
            eventTrack.sendStop();
        }
        if (clearMute) {
            muted = false;
        }
        paused = false;
        startPending = false;
        refreshRequired = false;
        double position = getPosition();
        if (isSongModeActive()) {
            resetPosition();
            if (!recordingMaster) {
                if (!wasRunning && !wasPaused) {
                    double current = getPosition();
                    double loopEnd = this.loopEnd;
                    if (current > loopEnd) {
                        setPosition(loopEnd);
                    } else {
                        double loopStart = this.loopStart;
                        if (current > loopStart) {
                            setPosition(loopStart);
                        } else {
                            setPosition(0.0);
                        }
                    }
                } else {
                    double current = getPosition();
                    double loopStart = this.loopStart;
                    if (position > loopStart && current < loopStart) {
                        setPosition(loopStart);
                    }
                }
            }
        } else {
            resetPosition();
            setPosition(0.0);
        }
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.playFrom(!resetTracks, position, clearMute);
        }
        resetIdleCount();
        // A switch deferred by switchActiveIndex is applied now instead of at a bar start.
        int pending = this.pendingPatternIndex;
        if (pending >= 0) {
            setTrackFlagsForAll(pending);
        }
        System.gc();
        if (recordingMaster) {
            recordingMaster = false;
            overdub = false;
        }
    }

    /**
     * Offset of the current take inside a recording, in pattern steps for a track take and in
     * units of 1 for the master. Each take occupies its length, twice that with overdub, plus one
     * length once the overdub pass is over, and the passes already played are added. For length 4,
     * take 2, overdub on and finished, and takePasses 3 with 1 left: 8 + 8 + 4 + 8 = 28.
     */
    public int getTakePosition(Sequencer track) {
        int length;
        int startOffset;
        int passes;
        boolean trackOverdub;
        if (track != null) {
            length = track.activePattern.steps;
            startOffset = track.startOffset;
            passes = track.loopsRemaining;
            trackOverdub = track.pendingReset;
        } else {
            passes = overdubCount;
            trackOverdub = overdub;
            length = 1;
            startOffset = 0;
        }
        int take = takeIndex;
        int position = startOffset + take * length;
        if (overdubEnabled) {
            position += take * length;
            if (!trackOverdub) {
                position += length;
            }
        }
        return position + length * (takePasses - passes);
    }

    public boolean isCopyAllActive() {
        return allCopyActive;
    }

    public void resetIdleCount() {
        idleCount = 0;
    }

    /**
     * Converts the live capture into the target audio file when anything was recorded, passing
     * callback to the writer; an empty capture is only closed. The temporary file is deleted in
     * both cases, and finally detaches the recording. Without a recording, only the preset stops
     * and an error is shown.
     */
    public void saveLiveRecording(EditCallback callback) {
        PresetFile preset = AudioDefaults.host.livePreset;
        PresetFile.SampleData data = recordingFile;
        if (data != null) {
            String tempPath = data.folder + "/tmp.rec";
            String targetPath = data.folder + "/" + data.name + PresetStrings.extension(8);
            DataOutputStream recordingOut = null;
            DataInputStream in = null;
            DataOutputStream out = null;
            try {
                recordingOut = data.output;
                preset.stopRecording();
                if (data.getLength() == 0) {
                    recordingOut.close();
                } else {
                    preset.finishRecording(recordingOut);
                    recordingOut.close();
                    in = AudioDefaults.files.open(tempPath);
                    AudioFormatInfo info = new AudioFormatInfo(data.sampleRate, data.bitDepth, data.channelCount,
                            false, in.available(), false, data.dither);
                    out = FileResources.openOutput(targetPath, false);
                    switch (data.format) {
                        case 0:
                            AudioWriter.writeWave(in, out, info, preset.levels, true, callback);
                            break;
                        case 1:
                            AudioWriter.writeWave(in, out, info, preset.levels, false, callback);
                            break;
                        default:
                            AudioWriter.writeEncoded(in, out, info, callback);
                            break;
                    }
                    try {
                        in.close();
                    } catch (IOException ioEx) {
                    }
                    try {
                        out.close();
                    } catch (IOException ioEx) {
                    }
                }
                new File(tempPath).delete();
            } catch (Exception ex) {
                try {
                    if (recordingOut != null) {
                        recordingOut.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ioEx) {
                }
                throw new RuntimeException(ex);
            } finally {
                clearRecordingFile();
            }
            return;
        }
        preset.stopRecording();
        Messages.error("ERROR: Unable to save instant recording");
    }

    /**
     * Rounded position plus one tail for every finished take; position 10.4, takeIndex 2 and tail
     * 33 give 76.
     */
    public int getTotalLength() {
        return (int) (getPosition() + 0.5) + takeIndex * getTailLength();
    }

    /**
     * True for a track that is audible under mute and solo, has content, and is not in mode 2,
     * which isRecordingTrack accepts instead.
     */
    public boolean isPlaying(Sequencer track) {
        CopySource pattern = track.activePattern;
        if (pattern instanceof TrackInfo) {
            TrackInfo info = (TrackInfo) pattern;
            if (isAudible(track) && isAudioTrack(info) && info.getMode() != 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the recording and its stream reference without closing the stream.
     */
    public void clearRecordingFile() {
        PresetFile.SampleData data = recordingFile;
        if (data != null) {
            data.output = null;
            recordingFile = null;
        }
    }

    /**
     * Marks the active pattern of every instrument track dirty; markAudioDirty does the same for
     * the audio tracks.
     */
    public void markInstrumentsDirty() {
        Sequencer[] instrumentTracks = this.instrumentTracks;
        for (Sequencer track : instrumentTracks) {
            track.activePattern.markDirty(true);
        }
    }

    /**
     * getTempo held within 20..999.
     */
    public float getClampedTempo() {
        float tempo = getTempo();
        if (tempo > 999.0F) {
            return 999.0F;
        }
        if (tempo < 20.0F) {
            return 20.0F;
        }
        return tempo;
    }

    public boolean isRecordingTrack(Sequencer track) {
        CopySource pattern = track.activePattern;
        if (pattern instanceof TrackInfo) {
            TrackInfo info = (TrackInfo) pattern;
            if (isAudible(track) && isAudioTrack(info) && info.getMode() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls rewindPattern on every track.
     */
    public void rewindTracks() {
        Sequencer[] tracks = this.tracks;
        for (Sequencer track : tracks) {
            track.rewindPattern();
        }
    }

    public void markAudioDirty() {
        Sequencer[] audioTracks = this.audioTracks;
        for (Sequencer track : audioTracks) {
            track.activePattern.markDirty(true);
        }
    }

    public int getBeatCount() {
        return beatCount;
    }

    /**
     * With any solo active, only soloed tracks sound and mute is ignored; without one, only
     * unmuted tracks sound.
     */
    public boolean isAudible(Sequencer track) {
        boolean anySolo = soloCount > 0;
        return anySolo && track.soloed || !anySolo && !track.muted;
    }

    /**
     * Clears the take numbering and remaining passes, then stops with a track reset and returns to
     * 0.
     */
    public void resetTakes() {
        takeIndex = 0;
        overdubCount = 0;
        Sequencer[] instrumentTracks = this.instrumentTracks;
        int length = instrumentTracks.length;
        for (int i = 0; i < length; i++) {
            instrumentTracks[i].loopsRemaining = 0;
        }
        Sequencer[] audioTracks = this.audioTracks;
        int length2 = audioTracks.length;
        for (int i = 0; i < length2; i++) {
            audioTracks[i].loopsRemaining = 0;
        }
        takeCount = 0;
        stopPlayback(true, false, false);
        setPosition(0.0);
    }

    /**
     * Posts the stop to BackgroundTasks so it runs outside the current call; track state is kept.
     */
    public void stopLater(final boolean sendStop, final boolean unused) {
        BackgroundTasks.post(new Runnable() {

            @Override
            public void run() {
                AbstractSequencer.this.stopPlayback(false, sendStop, unused);
            }
        });
    }

    public int getBeatDenominator() {
        return beatDenominator;
    }

    public boolean isSongMode() {
        return songMode;
    }

    /**
     * Runs resetTakes with songMode forced true, so its stopPlayback takes the song-mode path,
     * then sets songMode back to false.
     */
    public void resetTakesPlaying() {
        if (!songMode) {
            songMode = true;
            resetTakes();
            songMode = false;
            return;
        }
        resetTakes();
    }

    /**
     * Host preset counterpart of saveLiveRecording; a failure here also stops playback before
     * rethrowing.
     */
    public void saveHostRecording(EditCallback callback) {
        PresetFile preset = AudioDefaults.host.preset;
        PresetFile.SampleData data = recordingFile;
        if (data != null) {
            String tempPath = data.folder + "/tmp.rec";
            String targetPath = data.folder + "/" + data.name + PresetStrings.extension(8);
            DataOutputStream recordingOut = null;
            DataInputStream in = null;
            DataOutputStream out = null;
            try {
                recordingOut = data.output;
                preset.stopRecording();
                if (data.getLength() == 0) {
                    recordingOut.close();
                } else {
                    preset.finishRecording(recordingOut);
                    recordingOut.close();
                    in = AudioDefaults.files.open(tempPath);
                    AudioFormatInfo info = new AudioFormatInfo(data.sampleRate, data.bitDepth, data.channelCount,
                            false, in.available(), false, data.dither);
                    out = FileResources.openOutput(targetPath, false);
                    switch (data.format) {
                        case 0:
                            AudioWriter.writeWave(in, out, info, preset.levels, true, callback);
                            break;
                        case 1:
                            AudioWriter.writeWave(in, out, info, preset.levels, false, callback);
                            break;
                        default:
                            AudioWriter.writeEncoded(in, out, info, callback);
                            break;
                    }
                    try {
                        in.close();
                    } catch (IOException ioEx) {
                    }
                    try {
                        out.close();
                    } catch (IOException ioEx) {
                    }
                }
                new File(tempPath).delete();
            } catch (Exception ex) {
                stopPlayback(true, false, false);
                try {
                    if (recordingOut != null) {
                        recordingOut.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ioEx) {
                }
                throw new RuntimeException(ex);
            } finally {
                clearRecordingFile();
            }
            return;
        }
        preset.stopRecording();
        Messages.error("ERROR: Unable to save instant recording");
    }

    /**
     * Patterns for one program, one per track kind: the master, instruments and audio by index,
     * the envelope, and the control track's LfoModule in round.
     */
    public abstract static class ProgramSnapshot {
        public MasterPattern master;
        public DeviceSlot[] instruments;
        public ChannelDevice[] channels;
        public EnvelopeModule envelope;
        public LfoModule round;
    }

    /**
     * Adds the same patterns in the order of tracks and a used flag per track. renderRegion sets
     * the instrument and audio flags when a note lands on that track, and only tracks whose flag
     * is set get cache registrations.
     */
    public static class ExportSnapshot extends ProgramSnapshot {
        public CopySource[] patterns;
        public boolean masterUsed;
        public boolean[] instrumentsUsed;
        public boolean[] channelsUsed;
        public boolean envelopeUsed;
        public boolean roundUsed;
    }
}
