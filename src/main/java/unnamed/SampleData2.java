package unnamed;

import java.io.File;

/**
 * A MIDI file prepared for import into patterns: its tracks, and for each track a name, its note
 * count, channel and program, and where its notes go (assignments). Tracks playing on channel 10
 * go to the drum instruments at first.
 */
public class SampleData2 {
    public String title;
    public String path;
    public int division;
    public int trackCount;
    public MidiTrack[] tracks;
    public TrackAssignment[] assignments;
    public String[] names;
    public int[] counts;
    public int[] channels;
    public int[] types;
    public EnvelopeData envelope;
    public MidiSequence automation;

    public SampleData2(MidiSequence file, String path, boolean withAutomation) {
        this.path = path;
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        title = dot > 0 ? name.substring(0, dot) : name;
        division = file.division();
        trackCount = file.tracks.size();
        tracks = file.tracks.toArray(new MidiTrack[trackCount]);
        assignments = new TrackAssignment[trackCount];
        names = new String[trackCount];
        counts = new int[trackCount];
        channels = new int[trackCount];
        types = new int[trackCount];
        automation = withAutomation ? file : null;
        for (int t = 0; t < trackCount; t++) {
            assignments[t] = new TrackAssignment();
            types[t] = -1;
            names[t] = "Track " + (t + 1);
            for (MidiEvent event : tracks[t].events) {
                MidiMessage message = event.message;
                if (message.isMeta() && message.type == 0x03) {
                    names[t] = new String(message.data, java.nio.charset.StandardCharsets.UTF_8);
                } else if (MidiBuilder.isNoteOn(event)) {
                    counts[t]++;
                    types[t] = message.channel();
                } else if (message.command() == 0xC0 && !message.isMeta()) {
                    channels[t] = message.data[0];
                }
            }
            assignments[t].drums = types[t] == 9;
        }
    }

    /** True when the automation file holds control changes. */
    public boolean hasAutomation() {
        if (automation != null) {
            for (MidiTrack track : automation.tracks) {
                for (MidiEvent event : track.events) {
                    if (!event.message.isMeta() && event.message.command() == 0xB0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // SoundSetController's MIDI import dialogs

    /** the factory drum kits an import of drum tracks loads (when the app has them) */
    public TrackSet soundSet;
    public LoadedPreset preset;

    /** The import can start once some track has a target. */
    public boolean isValid() {
        for (TrackAssignment assignment : assignments) {
            if (assignment.isAssigned()) {
                return true;
            }
        }
        return false;
    }

    /** The tracks sent through the drum map play the factory GM drum kit. */
    public boolean needsGmDrumKit() {
        for (TrackAssignment assignment : assignments) {
            if (assignment.drums) {
                return true;
            }
        }
        return false;
    }

    public boolean needsPcmDrumKit() {
        return needsGmDrumKit();
    }
}
