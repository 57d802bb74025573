/*
 * Turns a kit pattern into note events step by step: renderTriggers adds a note-on for each note
 * of an audible, unskipped cell and records it in sounding with the straight count it ends on, and
 * renderValues advances that count and adds note-offs for entries that have reached it. seek,
 * stopNotes and convertRate keep that bookkeeping consistent when playback jumps, stops or changes
 * rate.
 */
package unnamed;

import com.jalvilix.audio.composer.SequencerEvent;

import java.util.ArrayList;

/**
 * A kit track's pattern: notes start on their step and end as many steps later as their length.
 * Ends are counted in straight steps, so a note of length 2 on step 3 ends on step 5 whatever the
 * swing.
 */
public class ChannelDevice extends TrackInfo<ChannelParams> {
    public final PanTarget panTarget = new PanTarget(Limits.drumPadCount);
    /** sounding notes as {note, the straight count it ends on} */
    public final ArrayList<int[]> sounding = new ArrayList<>();
    public int straightCount;
    public int lastStraight = -1;

    public ChannelDevice(int bars, int width, DrumKitInstrument kit, ValueLatch latch, ValueLatch[] latches,
            Sequencer sequencer, AbstractSequencer host) {
        super(sequencer, host);
        params = new ChannelParams(bars, width, latch, latches, kit);
    }

    @Override
    public void renderTriggers(ParamSet block, int bar, int step) {
        Step cell = params.cells[bar][step];
        if (cell.skipped || !audible()) {
            return;
        }
        if (cell.noteCount > 0) {
            renderCell(block, cell, 0);
        }
        int index = bar * width + step;
        // base is right whichever render call comes first for a step: if renderValues already
        // counted this index the count is current, else it is one behind; e.g. count 7,
        // renderValues not yet run, length 2 gives an end of 10.
        int base = lastStraight == index ? straightCount : straightCount + 1;
        for (int n = 0; n < cell.noteCount; n++) {
            SequencerEvent on = event(0, -1, cell.notes[n]);
            on.enabled = true;
            on.velocity = cell.velocities[n];
            block.events.add(on);
            sounding.add(new int[]{cell.notes[n], base + cell.lengths[n]});
        }
    }

    @Override
    public void renderValues(ParamSet block, int bar, int step) {
        super.renderValues(block, bar, step);
        straightCount++;
        lastStraight = bar * width + step;
        // Walking backwards lets entries be removed without skipping the next one.
        for (int i = sounding.size() - 1; i >= 0; i--) {
            int[] note = sounding.get(i);
            if (note[1] <= straightCount) {
                sounding.remove(i);
                block.events.add(noteOff(note[0]));
            }
        }
    }

    public SequencerEvent noteOff(int note) {
        SequencerEvent off = event(0, -1, note);
        off.enabled = false;
        return off;
    }

    @Override
    public void seek(int bar, int step) {
        super.seek(bar, step);
        // Forgets the last counted index, so the next step's note ends are taken as one ahead.
        lastStraight = -1;
    }

    @Override
    public void stopNotes(boolean all) {
        if (sequencer != null) {
            for (int[] note : sounding) {
                sequencer.pendingEvents.add(noteOff(note[0]));
            }
        }
        sounding.clear();
        super.stopNotes(all);
    }

    @Override
    public void convertRate(int rate, int steps, int newSteps, float exactSteps, int width, int newWidth,
            float exactWidth) {
        // Read before the base call so the note lengths are rescaled from the old rate.
        int previous = this.rate;
        super.convertRate(rate, steps, newSteps, exactSteps, width, newWidth, exactWidth);
        params.convertRate(previous, rate);
    }

    @Override
    public void sendValue(int param, byte value) {
        sequencer.sendSynthControl(sequencer.channel, param, value, -1, -1, false);
    }
}
