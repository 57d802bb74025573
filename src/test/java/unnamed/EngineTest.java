/*
 * Drives a fully wired Mixer the way its host does and checks the note, controller and MIDI events
 * it emits. build() wires host, adapter and engine, and run() pulls parameter blocks, stamping
 * each event with a running sample clock. starts and velocities filter that list down to the
 * note-ons of one target, and hits writes active steps into a pattern slot before playback. The
 * clock carries across run() calls within a test, so a position is measured either from zero or
 * from a saved clock. Tests cover transport, tempo, meter and swing, step and note edits, mute and
 * solo, launch timing, pattern copy and swap, song mode and live recording.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvilix.audio.composer.SequencerEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's jobs, driven as the host drives it: the init activity's wiring, then one event block
 * per getParams. At 48,000 Hz and 120 BPM a 1/16 step is 6,000 samples and a bar 96,000.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * 120 BPM at 48,000 Hz gives 24,000 samples a beat; a 1/16 step is a quarter of that, and a
     * bar is 16 steps.
     */
    static final int STEP = 6000;
    static final int BAR = 96000;
    Mixer engine;
    SourceHost host;
    /**
     * Sample position reached by run(); it only grows within a test and is reset with each new
     * test instance.
     */
    long clock;

    @Before
    public void build() {
        AppContext.reset();
        // The engine is also set on AppContext, so code that reaches the engine through it sees
        // this one.
        AppContext.engine = engine = new Mixer();
        host = new SourceHost(48000, 480, 2);
        host.pause();
        GprdHostAdapter adapter = new GprdHostAdapter();
        adapter.setHost(host);
        adapter.setEngine(engine);
        host.setAdapter(adapter);
        // The adapter is given the host and the engine before initialize, and the host gets the
        // engine and adds it as a listener afterwards.
        engine.initialize(host);
        host.setEngine(engine);
        host.addListener(engine);
        engine.setTempo(120.0F);
    }

    @After
    public void restore() {
        // playPauseStopResume turns on MIDI output and sets the transport flags; both are cleared
        // here so later tests start without them.
        Limits.midiOut = false;
        Limits.transportFlags = 0;
    }

    /** Pulls blocks for about samples frames; each event as {sample, target, type, value, velocity, on}. */
    List<long[]> run(int samples) {
        List<long[]> events = new ArrayList<>();
        // Blocks are pulled whole, so the loop can pass its end by up to one block; that is why
        // run covers "about" the given frames.
        for (long end = clock + samples; clock < end; ) {
            ParamSet block = engine.getParams();
            for (int i = 0; i < block.events.size; i++) {
                SequencerEvent e = (SequencerEvent) block.events.items[i];
                // Every event is stamped with the clock at the start of its block; index 6 holds
                // the controller number, which stepAndNoteEdit checks.
                events.add(new long[]{clock, e.target, e.type, e.value, e.velocity, e.enabled ? 1 : 0, e.controller});
            }
            // The block's event list is emptied after reading, before the next pull.
            block.events.size = 0;
            // Blocks can be of any length; the clock moves by the count the block reports, not by
            // the host's 480.
            clock += block.sampleCount;
        }
        return events;
    }

    /** Sample positions of the notes started on target, from the start of the run. */
    static long[] starts(List<long[]> events, ParameterHolder target, long from) {
        List<Long> starts = new ArrayList<>();
        for (long[] e : events) {
            // Type 0 with the on flag set is a note start; the offsets are relative to from, which
            // callers pass as 0 for absolute positions.
            if (e[1] == target.id && e[2] == 0 && e[5] == 1) {
                starts.add(e[0] - from);
            }
        }
        return starts.stream().mapToLong(Long::longValue).toArray();
    }

    /** Velocities of the notes started on target. */
    static long[] velocities(List<long[]> events, ParameterHolder target) {
        return events.stream().filter(e -> e[1] == target.id && e[2] == 0 && e[5] == 1).mapToLong(e -> e[4]).toArray();
    }

    Sequencer drum(int index) {
        return engine.instrumentTracks[index];
    }

    static DeviceParams hits(Sequencer track, int slot, int... steps) {
        DeviceParams params = ((DeviceSlot) track.patterns[slot]).params;
        for (int step : steps) {
            // Only row 0 of the slot is written; the params are returned so a caller can also
            // change a velocity.
            params.cells[0][step].active = true;
        }
        return params;
    }

    @Test
    public void initRetiresTheLastWarmUpPatternOnce() {
        // the warm-up leaves the last slot current: retiring it queues one all-notes-off
        assertEquals(1, drum(0).pendingEvents.size);
        assertEquals(1, engine.audioTracks[0].pendingEvents.size);
    }

    @Test
    public void playPauseStopResume() {
        Limits.midiOut = true;
        Limits.transportFlags = 0x10;
        hits(drum(0), 0, 0, 4, 8, 12);
        engine.startPlayback(true, true, false);
        List<long[]> first = run(BAR + STEP);
        // The fifth start is at BAR because the one-bar pattern loops back to step 0.
        assertArrayEquals(new long[]{0, 4 * STEP, 8 * STEP, 12 * STEP, BAR}, starts(first, drum(0).instrument, 0));
        long pausedAt = clock;
        engine.pausePlayback(true);
        assertEquals(0, starts(run(BAR), drum(0).instrument, 0).length);
        engine.startPlayback(true, false, false);
        long resumedAt = clock;
        long[] resumed = starts(run(BAR), drum(0).instrument, resumedAt);
        // paused one step into the second bar, so the next hit is three steps on
        assertEquals(4 * STEP - (pausedAt - BAR), resumed[0], 480);
        engine.stopPlayback(true, true, false);
        assertEquals(0, starts(run(BAR), drum(0).instrument, 0).length);
        int[] sent = host.midi.stream().filter(m -> m[0] == -1).mapToInt(m -> m[1]).toArray();
        // In MIDI these realtime bytes are Start, Stop, Continue and Stop, matching start, pause,
        // resume and stop in that order.
        assertArrayEquals(new int[]{0xFA, 0xFC, 0xFB, 0xFC}, sent);
    }

    @Test
    public void tempoMeterAndSwing() {
        hits(drum(0), 0, 0, 1, 2);
        engine.setTempo(60.0F);
        engine.startPlayback(false, true, false);
        // At 60 BPM a step doubles to 12,000 samples, so steps 0, 1 and 2 start at 0, 2×STEP and
        // 4×STEP.
        assertArrayEquals(new long[]{0, 2 * STEP, 4 * STEP}, starts(run(5 * STEP), drum(0).instrument, 0));
        engine.stopPlayback(true, false, false);
        engine.setTempo(120.0F);
        drum(0).setSwing(75);
        long start = clock;
        engine.startPlayback(false, true, false);
        // step 1 is the flagged half of the first pair, 75% of two steps after step 0
        assertArrayEquals(new long[]{0, 9000, 2 * STEP}, starts(run(3 * STEP), drum(0).instrument, start));
        engine.stopPlayback(true, false, false);
        engine.setMeter(1, 3);
        long meterStart = clock;
        engine.startPlayback(false, true, false);
        List<long[]> events = run(3 * 72000);
        // Events with value 84 on the mixer's library target come every 72,000 samples, which is
        // 1.5 s, or three beats of 24,000 samples at 120 BPM.
        long[] accents = events.stream().filter(e -> e[1] == engine.mixer.library.id && e[3] == 84)
                .mapToLong(e -> e[0] - meterStart).toArray();
        assertArrayEquals(new long[]{0, 72000, 144000}, accents);
    }

    @Test
    public void stepAndNoteEdit() {
        Sequencer drum = drum(0);
        // Step 6 is marked without hits(), and controller 14 is set to 67 on that same step.
        drum.markStep(0, 6);
        drum.writeByteValue(((DeviceSlot) drum.activePattern).params, 14, (byte) 67, 0, 6, false);
        Sequencer kit = engine.audioTracks[0];
        ((ChannelDevice) kit.activePattern).params.cells[0][2].addNote((short) 3, (byte) 64, (byte) 90, (byte) 0);
        engine.startPlayback(false, true, false);
        List<long[]> events = run(8 * STEP);
        assertArrayEquals(new long[]{6 * STEP}, starts(events, drum.instrument, 0));
        // The controller change comes out as a type 3 event at the same sample as the note start.
        assertTrue(events.stream().anyMatch(e -> e[0] == 6 * STEP && e[1] == drum.instrument.id && e[2] == 3
                && e[6] == 14 && e[3] == 67));
        long[][] note = events.stream().filter(e -> e[1] == kit.instrument.id && e[2] == 0 && e[3] == 64)
                .map(e -> new long[]{e[0], e[5]}).toArray(long[][]::new);
        // The kit note starts at step 2 and its off comes three steps later, at step 5.
        assertArrayEquals(new long[][]{{2 * STEP, 1}, {5 * STEP, 0}}, note);
    }

    @Test
    public void muteAndSolo() {
        hits(drum(0), 0, 0);
        hits(drum(1), 0, 0);
        drum(0).muted = true;
        // updateTrackVisibility is called after each change to mute or solo and before playback,
        // and the checks expect the change to be applied.
        engine.updateTrackVisibility();
        engine.startPlayback(false, true, false);
        List<long[]> events = run(STEP);
        assertEquals(0, starts(events, drum(0).instrument, 0).length);
        assertEquals(1, starts(events, drum(1).instrument, 0).length);
        engine.stopPlayback(true, false, false);
        // Mute is cleared first, so in the second pass solo alone decides that track 1 stays
        // silent.
        drum(0).muted = false;
        engine.setInstrumentSolo(0, true);
        engine.updateTrackVisibility();
        long start = clock;
        engine.startPlayback(false, true, false);
        events = run(STEP);
        assertEquals(1, starts(events, drum(0).instrument, start).length);
        assertEquals(0, starts(events, drum(1).instrument, start).length);
    }

    @Test
    public void launchWaitsForTheBarOrThePatternEnd() {
        Sequencer drum = drum(0);
        for (int slot = 0; slot < 2; slot++) {
            DeviceParams params = ((DeviceSlot) drum.patterns[slot]).params;
            for (int bar = 0; bar < 2; bar++) {
                params.cells[bar][0].active = true;
                params.cells[bar][0].velocity = (byte) (slot == 0 ? 100 : 50);
            }
        }
        // Both slots get two bars, with a hit on the first step of each bar: velocity 100 in slot
        // 0 and 50 in slot 1.
        drum.setChannelCount(2);
        drum.patterns[1].steps = 2;
        engine.startPlayback(false, true, false);
        run(4 * STEP);
        // the engine's launch waits for its next bar, then starts the pattern from the top
        engine.switchActiveIndex(1, false);
        // The switch waits until sample BAR, then slot 1 plays from its first bar, giving hits at
        // BAR and 2×BAR, both at velocity 50.
        assertArrayEquals(new long[]{50, 50}, velocities(run(3 * BAR - 4 * STEP), drum.instrument));
        // a track launch waits for the pattern end, or with the switch armed only for the next bar
        run(4 * STEP);
        drum.switchPatternWithHold(0, false, false);
        // Slot 1 restarted at 3×BAR, so its end is at 5×BAR: the hit at 4×BAR is still slot 1's
        // and the one at 5×BAR is slot 0's.
        assertArrayEquals(new long[]{50, 100}, velocities(run(2 * BAR), drum.instrument));
        drum.switchPatternWithHold(1, false, false);
        drum.switchPatternWithHold(1, true, false);
        // The armed request starts slot 1 at the next bar, 6×BAR, rather than at slot 0's end.
        assertArrayEquals(new long[]{50}, velocities(run(BAR), drum.instrument));
    }

    static Step cell(Sequencer track, int slot, int step) {
        return ((DeviceSlot) track.patterns[slot]).params.cells[0][step];
    }

    @Test
    public void copyPasteSwapDuplicateAndClear() {
        hits(drum(0), 0, 3);
        engine.beginCopy(0, 0, 0, null, null);
        engine.pasteCopiedPattern(1, 0, 2);
        assertTrue(cell(drum(1), 2, 3).active);
        hits(drum(0), 1, 5);
        engine.beginSwap(0, 0, 0, null);
        // After the swap, slot 0 of track 0 holds the step-5 hit and slot 1 holds the step-3 hit.
        engine.swapPattern(0, 0, 1);
        assertTrue(cell(drum(0), 0, 5).active && !cell(drum(0), 0, 3).active);
        assertTrue(cell(drum(0), 1, 3).active && !cell(drum(0), 1, 5).active);
        int[] copies = new int[1];
        engine.beginCopy(0, 0, 1, null, null);
        engine.pasteSteps(new int[]{4, 5}, () -> copies[0]++);
        // The callback runs once for each target slot, so two pastes count 2.
        assertEquals(2, copies[0]);
        assertTrue(cell(drum(0), 4, 3).active && cell(drum(0), 5, 3).active);
        drum(0).patterns[4].width = 8;
        engine.duplicateAllPatterns(4, null);
        // Duplicating the 8-wide pattern in slot 4 doubles its width to 16 and keeps the existing
        // step 3.
        assertEquals(16, drum(0).patterns[4].width);
        assertTrue(cell(drum(0), 4, 3).active);
        drum(0).clearPattern(4);
        assertFalse(cell(drum(0), 4, 3).active);
        // the active pattern is replaced in its slot and plays the pasted steps
        engine.startPlayback(false, true, false);
        // Slot 0 holds the step-5 hit from the swap, so its only start in the first eight steps is
        // at 5×STEP.
        assertArrayEquals(new long[]{5 * STEP}, starts(run(8 * STEP), drum(0).instrument, 0));
    }

    @Test
    public void songModePlaysItsClipsAndLoops() {
        hits(drum(0), 0, 0);
        hits(drum(0), 1, 0).cells[0][0].velocity = 50;
        drum(0).patternCache.add(TimeRange.create(0, 0.0, 4.0));
        drum(0).patternCache.add(TimeRange.create(1, 4.0, 8.0));
        // Clips are closed before song mode starts. A length of 4.0 lasts one bar here, so the
        // 0..8 loop repeats the two clips every two bars.
        drum(0).patternCache.close();
        engine.setSongMode(true, false);
        engine.loopStart = 0.0;
        engine.loopEnd = 8.0;
        engine.setLoopFlag(true);
        engine.startPlayback(false, true, false);
        List<long[]> events = run(3 * BAR + STEP);
        assertArrayEquals(new long[]{0, BAR, 2 * BAR, 3 * BAR}, starts(events, drum(0).instrument, 0));
        assertArrayEquals(new long[]{100, 50, 100, 50}, velocities(events, drum(0).instrument));
        // Track 1 has no clips, so it stays silent in song mode.
        assertEquals(0, starts(events, drum(1).instrument, 0).length);
    }

    @Test
    public void liveRecordingWhileArmed() {
        engine.recordArmed = true;
        engine.startPlayback(false, true, false);
        run(4 * STEP + 1000);
        // The playhead is then about 1,000 samples into step 4, so the hit lands on step 4 with
        // velocity 90.
        drum(0).recordHit((byte) -128, (byte) 90, false, false);
        assertTrue(cell(drum(0), 0, 4).active);
        assertEquals(90, cell(drum(0), 0, 4).velocity);
        Sequencer kit = engine.audioTracks[0];
        // the playhead shown, and recorded at, is the one heard: 20 ms (960 samples) of output latency late
        run(STEP + 1200);
        kit.notePressed((byte) 62, (byte) 80, false);
        run(2 * STEP);
        kit.noteReleased((byte) 62, false);
        Step noteCell = ((ChannelDevice) kit.activePattern).params.cells[0][5];
        assertEquals(1, noteCell.noteCount);
        assertEquals(62, noteCell.notes[0]);
        // The key is held from step 5 until about 43,000 heard samples, inside step 7, so the note
        // covers three steps.
        assertEquals(3, noteCell.lengths[0]);
        DeviceParams params = ((DeviceSlot) drum(1).activePattern).params;
        drum(1).recordByteValue(params, 3, (byte) 33, false);
        run(STEP);
        // The value recorded while the heard playhead is in step 7 lands in that cell's slot 3.
        assertEquals(33, params.cells[0][7].values[3]);
        // the hit recorded in the first pass plays in the second
        assertArrayEquals(new long[]{BAR + 4 * STEP}, starts(run(BAR), drum(0).instrument, 0));
    }
}
