/*
 * Holds one boolean per kind of pattern data that a copy can carry. The constructor sets every
 * flag at once, duplicate copies them field by field into a new object, and the disable methods
 * clear only the two settings flags. anyValues asks only about the step-value groups.
 */
package unnamed;

/**
 * What a pattern copy carries: the note and trigger data, each group of step values, the pattern
 * settings (bars, width, rate) and the track settings (swing, swing flags, mode).
 */
public class CopyOptions {
    public boolean noteOn;
    public boolean noteOff;
    public boolean velocity;
    public boolean pan;
    public boolean modulation;
    public boolean portamento;
    public boolean chorus;
    public boolean volume;
    public boolean filter;
    public boolean envelope;
    public boolean lfo;
    public boolean reverb;
    public boolean delay;
    public boolean gate;
    public boolean tuning;
    public boolean arp;
    public boolean sustain;
    public boolean aftertouch;
    public boolean release;
    public boolean patternSettings;
    public boolean trackSettings;

    /**
     * all becomes the value of every flag: true carries the whole pattern and false carries
     * nothing.
     */
    public CopyOptions(boolean all) {
        noteOn = noteOff = velocity = pan = modulation = portamento = chorus = volume = filter = envelope = lfo
                = reverb = delay = gate = tuning = arp = sustain = aftertouch = release = all;
        patternSettings = trackSettings = all;
    }

    public CopyOptions duplicate() {
        // The copy starts with every flag false, so a field added to the class later stays false
        // in every copy unless it gets its own line below.
        CopyOptions copy = new CopyOptions(false);
        copy.noteOn = noteOn;
        copy.noteOff = noteOff;
        copy.velocity = velocity;
        copy.pan = pan;
        copy.modulation = modulation;
        copy.portamento = portamento;
        copy.chorus = chorus;
        copy.volume = volume;
        copy.filter = filter;
        copy.envelope = envelope;
        copy.lfo = lfo;
        copy.reverb = reverb;
        copy.delay = delay;
        copy.gate = gate;
        copy.tuning = tuning;
        copy.arp = arp;
        copy.sustain = sustain;
        copy.aftertouch = aftertouch;
        copy.release = release;
        copy.patternSettings = patternSettings;
        copy.trackSettings = trackSettings;
        return copy;
    }

    public void disablePatternSettings() {
        patternSettings = false;
    }

    public void disableTrackSettings() {
        trackSettings = false;
    }

    /**
     * True when any group of step values is copied.
     */
    public boolean anyValues() {
        // noteOn, noteOff, velocity and the two settings flags are left out, so options carrying
        // only triggers and settings return false here.
        return pan || modulation || portamento || chorus || volume || filter || envelope || lfo || reverb || delay
                || gate || tuning || arp || sustain || aftertouch || release;
    }
}
