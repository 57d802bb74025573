package unnamed;

import java.util.ArrayList;

/**
 * The tracks of a standard MIDI file. divisionType 0 counts resolution ticks per quarter note;
 * otherwise it is the SMPTE frame rate (24, 25, 29.97, 30) and resolution counts ticks per frame.
 */
public class MidiSequence {
    public float divisionType;
    public int resolution;
    public ArrayList<MidiTrack> tracks = new ArrayList<MidiTrack>();

    public MidiSequence(float divisionType, int resolution) {
        this.divisionType = divisionType;
        this.resolution = resolution;
    }

    public MidiTrack createTrack() {
        MidiTrack track = new MidiTrack();
        track.add(MidiBuilder.endOfTrack(0L));
        tracks.add(track);
        return track;
    }

    /** The division word of the file header. */
    public int division() {
        if (divisionType == 0.0F) {
            return resolution & 0x7FFF;
        }
        int frames = Math.round(divisionType) == 30 && divisionType < 30.0F ? 29 : Math.round(divisionType);
        return (-frames & 0xFF) << 8 | resolution & 0xFF;
    }
}
