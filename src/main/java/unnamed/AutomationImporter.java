package unnamed;

/**
 * Lays the control changes of a MIDI file onto the imported patterns: a control change on channel
 * c sets the default value of its parameter (MidiMapping) in pattern patternIndex of instrument c.
 * The level takes includeLevels, a level of 0 with includeMutes mutes the pattern instead, and every
 * other parameter takes includeParameters.
 */
public abstract class AutomationImporter {

    public static void apply(MidiSequence automation, ImportOptions options, int patternIndex, AbstractSequencer engine) {
        for (MidiTrack track : automation.tracks) {
            for (MidiEvent event : track.events) {
                MidiMessage message = event.message;
                int channel = message.channel();
                if (message.isMeta() || message.command() != 0xB0 || channel >= engine.instrumentTracks.length) {
                    continue;
                }
                int controller = MidiMapping.instrumentControllers.indexOf(message.data[0]);
                int param = -1;
                for (int p = 0; p < MidiMapping.instrumentParams.length; p++) {
                    if (MidiMapping.instrumentParams[p] == controller && controller >= 0) {
                        param = p;
                    }
                }
                DeviceSlot pattern = (DeviceSlot) engine.instrumentTracks[channel].getPatterns()[patternIndex];
                byte value = message.data[1];
                if (param == 0 && value == 0 && options.includeMutes) {
                    pattern.muteFlag = true;
                } else if (param == 0 ? options.includeLevels : param > 0 && options.includeParameters) {
                    pattern.params.defaults[param] = value;
                }
            }
        }
    }
}
