package unnamed;

/**
 * Copies between patterns: whole duplicates, copies under CopyOptions (of all steps or of some
 * step indexes of each bar), extracts of some lanes, instrument hits turned into kit notes, and
 * envelope settings applied to a kit.
 */
public class PatternCopier {

    /**
     * A new pattern of the same kind, for the same track, with everything of source.
     */
    public static CopySource duplicate(CopySource source) {
        CopySource copy = blank(source);
        copyInto(source, copy, new CopyOptions(true), null);
        copy.number = source.number;
        return copy;
    }

    public static CopySource blank(CopySource source) {
        if (source instanceof DeviceSlot) {
            DeviceParams params = ((DeviceSlot) source).params;
            return new DeviceSlot(8, 16, (ValueMapper) params.parameters, params.latch, latches(params.voices),
                    source.sequencer, source.host);
        }
        if (source instanceof ChannelDevice) {
            ChannelParams params = ((ChannelDevice) source).params;
            return new ChannelDevice(8, 16, (DrumKitInstrument) params.parameters, params.latch,
                    latches(params.voices), source.sequencer, source.host);
        }
        if (source instanceof EnvelopeModule) {
            EnvelopeModule module = (EnvelopeModule) source;
            return new EnvelopeModule(8, 16, module.main.latch, latches(module.modules), source.sequencer,
                    module.processor);
        }
        if (source instanceof LfoModule) {
            LfoModule lfo = (LfoModule) source;
            return new LfoModule(8, 16, lfo.main.latch, latches(lfo.modules), source.sequencer);
        }
        return new MasterPattern(8, 16, ((MasterPattern) source).track.latch, source.host);
    }

    public static ValueLatch[] latches(VoiceChannel[] voices) {
        ValueLatch[] latches = new ValueLatch[voices.length];
        for (int i = 0; i < voices.length; i++) {
            latches[i] = voices[i].latch;
        }
        return latches;
    }

    /**
     * Copies what options select from source to target. With steps, only those step indexes of
     * each bar are copied and the base values stay.
     */
    public static void copyInto(CopySource source, CopySource target, CopyOptions options, int[] steps) {
        if (options.patternSettings) {
            target.steps = source.steps;
            target.width = source.width;
            target.rate = source.rate;
        }
        if (options.trackSettings) {
            target.copySettings(source);
        }
        ParamRef[] from = source.lanes();
        ParamRef[] to = target.lanes();
        for (int lane = 0; lane < Math.min(from.length, to.length); lane++) {
            copyLane(from[lane], to[lane], options.noteOn, options.anyValues(), steps);
        }
    }

    public static void copyLane(ParamRef from, ParamRef to, boolean notes, boolean values, int[] steps) {
        int count = Math.min(from.paramCount, to.paramCount);
        for (int bar = 0; bar < to.cells.length; bar++) {
            for (int step = 0; step < to.cells[bar].length; step++) {
                if (steps != null && !contains(steps, step)) {
                    continue;
                }
                Step source = from.cells[bar][step];
                Step target = to.cells[bar][step];
                byte[] kept = target.values.clone();
                if (notes) {
                    target.copyFrom(source);
                    System.arraycopy(kept, 0, target.values, 0, kept.length);
                }
                if (values) {
                    System.arraycopy(source.values, 0, target.values, 0, count);
                }
            }
        }
        if (values && steps == null) {
            System.arraycopy(from.defaults, 0, to.defaults, 0, count);
            System.arraycopy(from.edit, 0, to.edit, 0, count);
            to.automated = from.automated;
        }
    }

    public static boolean contains(int[] values, int value) {
        for (int item : values) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * A duplicate keeping only the listed lanes (0 the main lane, then the voices).
     */
    public static CopySource extractTracks(CopySource source, int[] lanes) {
        CopySource copy = duplicate(source);
        ParamRef[] parts = copy.lanes();
        for (int lane = 0; lane < parts.length; lane++) {
            if (!contains(lanes, lane)) {
                parts[lane].clear();
            }
        }
        return copy;
    }

    /**
     * Copies an instrument pattern onto a kit pattern: what options select, with every hit becoming
     * a note of the instrument's note and length steps.
     */
    public static void copyWithTempo(CopySource source, CopySource target, CopyOptions options, int[] steps,
            byte note, short length) {
        CopyOptions values = options.duplicate();
        values.noteOn = false;
        copyInto(source, target, values, steps);
        if (!options.noteOn) {
            return;
        }
        Step[][] from = source.lanes()[0].cells;
        Step[][] to = target.lanes()[0].cells;
        for (int bar = 0; bar < from.length; bar++) {
            for (int step = 0; step < from[bar].length; step++) {
                Step hit = from[bar][step];
                if (hit.active && (steps == null || contains(steps, step))) {
                    to[bar][step].addNote(length, note, hit.velocity, hit.microOffset);
                }
            }
        }
    }

    /**
     * Puts envelope data into the base values of the kit (main), of its voices (all with voice -1,
     * else that one) and into its extras, then takes them over as the edited values (commit).
     */
    public static void applyEnvelope(byte[] data, ChannelParams params, int voice, boolean main, boolean voices,
            boolean extras, boolean commit) {
        if (main) {
            System.arraycopy(data, 0, params.defaults, 0, Math.min(data.length, params.paramCount));
        }
        if (voices) {
            for (int i = 0; i < params.voices.length; i++) {
                if (voice == -1 || voice == i) {
                    VoiceChannel channel = params.voices[i];
                    System.arraycopy(data, 0, channel.defaults, 0, Math.min(data.length, channel.paramCount));
                    if (commit) {
                        System.arraycopy(channel.defaults, 0, channel.edit, 0, channel.paramCount);
                    }
                }
            }
        }
        if (extras) {
            System.arraycopy(data, 0, params.extras, 0, Math.min(data.length, params.extras.length));
        }
        if (commit) {
            System.arraycopy(params.defaults, 0, params.edit, 0, params.paramCount);
        }
    }
}
