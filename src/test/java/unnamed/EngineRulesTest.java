/*
 * Checks the engine's timing and range rules directly on a Mixer and its first instrument track,
 * without pulling any audio blocks. It covers swing and straight step periods, whole-sample time
 * slices and step boundaries, and the three-state switch mode. It also covers when a pattern
 * request is applied at once, replaces the pending switch or joins the queue, and the clamps on
 * tempo, meter, width, steps, swing and rate. build() gives each test a fresh context and engine
 * at 44,100 Hz and 120 BPM.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the engine's jobs rest on: step and swing timing, pattern switch modes, and the ranges
 * tempo, meter and pattern sizes are held to.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    Mixer engine;
    Sequencer track;

    @Before
    public void build() {
        // Clears AppContext before a new engine is made, so state left by an earlier test does not
        // reach this one.
        AppContext.reset();
        engine = new Mixer();
        SourceHost host = new SourceHost(44100, 512, 2);
        host.pause();
        engine.initialize(host);
        engine.setTempo(120.0F);
        // Every test works on instrument track 0; its tempo follows the engine's, as the range
        // test checks.
        track = engine.instrumentTracks[0];
    }

    @Test
    public void swingSplitsEachPairOfSteps() {
        // At 60 swing a 250 ms pair of steps splits 150 ms and 100 ms depending on which flag is
        // set; with neither flag set the step gets an even half, 125 ms.
        assertEquals(150000000L, track.computeSwingDelay(false, true, 250000000L, 60));
        assertEquals(100000000L, track.computeSwingDelay(true, false, 250000000L, 60));
        assertEquals(125000000L, track.computeSwingDelay(false, false, 250000000L, 60));
        track.setSwing(60);
        // A bar of 16 steps at 125 ms each lasts 2 s, tolerated to 1 µs.
        assertEquals(2000000000L, track.loopLength, 1000L);
        assertEquals(150000000L, track.getPeriod(0, track.swingPeriods), 100L);
        // Step 5 is the second of its pair, so it gets the other 40% of 250 ms, 100 ms.
        assertEquals(100000000L, track.getPeriod(5, track.swingPeriods), 100L);
        assertEquals(125000000L, track.getPeriod(7, track.stepPeriods), 100L);
        // a bar of swung steps lasts as long as a bar of straight ones
        assertEquals(track.sumPeriods(16, track.stepPeriods), track.sumPeriods(16, track.swingPeriods));
        // 300 ms over 125 ms steps is 2.4, so the whole step is 2 and the fractional step keeps
        // the .4.
        assertEquals(2, track.stepAt(300000000L, track.stepPeriods));
        assertEquals(2.4F, track.fractionalStep(300000000L, track.stepPeriods), 1e-4F);
    }

    @Test
    public void timeAdvancesInWholeSamples() {
        TimeSlice slice = new TimeSlice();
        engine.advanceTime(false, slice, 1000000L, 1000000L);
        // One millisecond at 44,100 Hz is 44.1 samples; only the 44 whole samples are taken, and
        // the slice's time is theirs: 44 / 44,100 s ≈ 997,732 ns.
        assertEquals(44, slice.samples);
        assertEquals(997732L, slice.nanos);
        // 120 BPM in 1/4: 500 ms steps, and 260 ms left of the third step at 1.24 s
        engine.positionNanos = 1240000000L;
        // 1.24 s / 0.5 s = 2.48, so the position lies in step 2, which ends at 1.5 s.
        assertEquals(260000000L, engine.computeBoundary(false), 1000L);
        assertEquals(2, engine.currentStep);
    }

    @Test
    public void switchModesCycleAndQueue() {
        PatternSwitch next = new PatternSwitch();
        boolean[][] modes = new boolean[3][];
        // From a fresh PatternSwitch, three calls walk through the modes and come back to neither
        // flag set.
        for (int i = 0; i < 3; i++) {
            track.cycleSwitchMode(next);
            modes[i] = new boolean[]{next.armed, next.keepPosition};
        }
        assertArrayEquals(new boolean[][]{{true, false}, {true, true}, {false, false}}, modes);
        // stopped: at once
        track.queueNote(2, false, false, false);
        assertEquals(2, track.activeIndex);
        // playing: the last request replaces the next switch
        track.playing = true;
        track.queueNote(3, false, false, false);
        track.queueNote(4, false, false, false);
        assertTrue(track.switchQueued);
        assertEquals(4, track.nextSwitch.pattern);
        // The replacement leaves the queue empty; nextSwitch alone holds the request.
        assertEquals(0, track.switchQueue.size());
        // queue mode: requests chain behind it
        track.setPaused(true);
        track.queueNote(5, false, false, false);
        track.queueNote(6, false, false, false);
        assertEquals(2, track.switchQueue.size());
        // Both requests wait in the queue, and the active index stays at the pattern applied while
        // stopped.
        assertEquals(2, track.activeIndex);
    }

    @Test
    public void tempoMeterAndSizesStayInRange() {
        engine.setTempo(5.0F);
        // Tempo is clamped to 20..999 BPM, and the track's tempo follows the engine's.
        assertEquals(20.0F, engine.getTempo(), 0.0F);
        engine.setTempo(2000.0F);
        assertEquals(999.0F, engine.getTempo(), 0.0F);
        assertEquals(999.0F, track.getTempo(), 0.0F);
        engine.setMeter(7, 64);
        // Neither value of setMeter(7, 64) is read back: the meter becomes 1 beat of 32.
        assertEquals(1, engine.getBeatCount());
        assertEquals(32, engine.getBeatDenominator());
        track.setPatternWidth(0);
        // Width is held to 1..16, the pattern step count to 1..8 and swing to 50..75.
        assertEquals(1, track.getPatternWidth());
        track.setPatternWidth(20);
        assertEquals(16, track.getPatternWidth());
        track.setChannelCount(0);
        assertEquals(1, track.getPatternSteps());
        track.setChannelCount(12);
        assertEquals(8, track.getPatternSteps());
        track.setSwing(10);
        assertEquals(50, track.getSwing());
        track.setSwing(90);
        assertEquals(75, track.getSwing());
        track.changeResolution(8, false);
        track.changeResolution(13, false);
        // After resolutions 8 and 13 are asked for, the rate reads 4.
        assertEquals(4, track.getRate());
        assertFalse(engine.isRunning());
    }
}
