package unnamed;

import java.util.ArrayList;

/**
 * Stand-in for the audio library's mixer graph: it keeps the units the tracks register (inputs,
 * instruments, inserts, sends, sources and the metronome) and finds them by id for the host.
 * Instruments count as tracks in the order they were added. An export selects tracks with
 * setTracks; with solo only those are heard.
 */
public class Audio {
    public final ArrayList<Object> inputs = new ArrayList<>();
    public final ArrayList<Instrument> instruments = new ArrayList<>();
    public final ArrayList<SlotParams> inserts = new ArrayList<>();
    public final ArrayList<SlotParams> sends = new ArrayList<>();
    public final ArrayList<ParameterHolder> sources = new ArrayList<>();
    public LibraryState library;
    public int[] tracks;
    public boolean solo;

    public void addInput(Object input) {
        inputs.add(input);
    }

    public void addInstrument(Instrument instrument) {
        instruments.add(instrument);
    }

    public void addInsert(SlotParams slot) {
        inserts.add(slot);
    }

    public void addSend(SlotParams slot) {
        sends.add(slot);
    }

    public void addSource(ParameterHolder source) {
        sources.add(source);
    }

    public void setLibrary(LibraryState library) {
        this.library = library;
    }

    public void setTracks(int[] tracks) {
        this.tracks = tracks;
    }

    public void setSolo(boolean solo) {
        this.solo = solo;
    }

    public ParameterHolder find(int id) {
        for (Instrument instrument : instruments) {
            if (instrument.id == id) {
                return instrument;
            }
        }
        for (ParameterHolder source : sources) {
            if (source.id == id) {
                return source;
            }
        }
        return library != null && library.id == id ? library : null;
    }

    /**
     * Whether a holder's sound goes into the output: always, unless a solo selection leaves its
     * track out. The metronome is never part of a solo selection.
     */
    public boolean isHeard(ParameterHolder holder) {
        if (!solo || tracks == null) {
            return true;
        }
        int track = instruments.indexOf(holder);
        for (int selected : tracks) {
            if (selected == track) {
                return true;
            }
        }
        return false;
    }
}
