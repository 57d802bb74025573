package unnamed;

/**
 * Static helpers that move state between a TrackSet snapshot and the patterns of an
 * AbstractSequencer, in both directions.
 */
public abstract class SnapshotSync {

    /**
     * Writes the parts of the snapshot selected by the mask into the given slot,
     * or into each sequencer's active pattern when the slot is out of range.
     */
    public static void applySnapshot(TrackSet tracks, FieldMask mask, int targetSlot, AbstractSequencer seq) {
        int trackCount = Limits.trackCount;
        int patternCount = Limits.hostCount;
        // Any target outside 0..slotCount-1, negative included, makes each sequencer use its own
        // active pattern index, so different sequencers may resolve to different indices.
        boolean isValidSlot = (targetSlot >= 0 && targetSlot < Limits.slotCount);

        // Mask flags are independent, and each enabled block resolves its pattern again rather
        // than sharing one lookup.
        if (mask.trackPitch) {
            for (int i = 0; i < trackCount; i++) {
                Sequencer musicSeq = seq.instrumentTracks[i];
                int slotIndex = isValidSlot ? targetSlot : musicSeq.getActivePatternIndex();
                DeviceSlot slot = (DeviceSlot) musicSeq.getPatternOrActive(slotIndex, true);

                // Only the active pattern gets restoreValue; any other pattern gets clearValue
                // with the same pitch.
                if (slot == musicSeq.activePattern) {
                    slot.params.restoreValue(tracks.tracks[i].pitch, null);
                } else {
                    slot.params.clearValue(tracks.tracks[i].pitch);
                }
            }
        }

        if (mask.trackParams) {
            for (int i = 0; i < trackCount; i++) {
                Sequencer musicSeq = seq.instrumentTracks[i];
                int slotIndex = isValidSlot ? targetSlot : musicSeq.getActivePatternIndex();
                DeviceSlot slot = (DeviceSlot) musicSeq.getPatternOrActive(slotIndex, true);

                ParamSet params = slot.params;
                // The second argument is true only when the written pattern is the active one; the
                // per-slot loop below passes the same flag.
                params.applyState(tracks.tracks[i], slot == musicSeq.activePattern);

                // The bound comes from the pattern, so the snapshot's slots array for this track
                // must be at least params.slots.length long.
                for (int j = 0; j < params.slots.length; j++) {
                    ((ModuleParam) params.slots[j]).apply(tracks.tracks[i].slots[j], slot == musicSeq.activePattern, j);
                }
            }
        }

        if (mask.trackMode) {
            for (int i = 0; i < trackCount; i++) {
                Sequencer musicSeq = seq.instrumentTracks[i];
                int slotIndex = isValidSlot ? targetSlot : musicSeq.getActivePatternIndex();
                DeviceSlot slot = (DeviceSlot) musicSeq.getPatternOrActive(slotIndex, true);
                slot.params.mode = tracks.tracks[i].mode;
            }
        }

        if (mask.trackLevel) {
            for (int i = 0; i < trackCount; i++) {
                Sequencer musicSeq = seq.instrumentTracks[i];
                int slotIndex = isValidSlot ? targetSlot : musicSeq.getActivePatternIndex();
                DeviceSlot slot = (DeviceSlot) musicSeq.getPatternOrActive(slotIndex, true);
                slot.params.level = tracks.tracks[i].level;
            }
        }

        if (mask.channelParams) {
            for (int i = 0; i < patternCount; i++) {
                Sequencer fxSeq = seq.audioTracks[i];
                int slotIndex = isValidSlot ? targetSlot : fxSeq.getActivePatternIndex();
                ChannelDevice slot = (ChannelDevice) fxSeq.getPatternOrActive(slotIndex, true);

                ChannelParams params = slot.params;
                params.applyState(tracks.hosts[i], slot == fxSeq.activePattern, true);

                for (int j = 0; j < params.slots.length; j++) {
                    ((ModuleParam) params.slots[j]).apply(tracks.hosts[i].slots[j], slot == fxSeq.activePattern, j);
                }
            }
        }

        if (mask.channelMode) {
            for (int i = 0; i < patternCount; i++) {
                Sequencer fxSeq = seq.audioTracks[i];
                int slotIndex = isValidSlot ? targetSlot : fxSeq.getActivePatternIndex();
                ChannelDevice slot = (ChannelDevice) fxSeq.getPatternOrActive(slotIndex, true);
                slot.params.mode = tracks.hosts[i].mode;
            }
        }

        if (mask.channelLevel) {
            for (int i = 0; i < patternCount; i++) {
                Sequencer fxSeq = seq.audioTracks[i];
                int slotIndex = isValidSlot ? targetSlot : fxSeq.getActivePatternIndex();
                ChannelDevice slot = (ChannelDevice) fxSeq.getPatternOrActive(slotIndex, true);
                slot.params.level = tracks.hosts[i].level;
            }
        }

        if (mask.envelope) {
            Sequencer lfoSeq = seq.fxRef;
            int slotIndex = isValidSlot ? targetSlot : lfoSeq.getActivePatternIndex();
            EnvelopeModule slot = (EnvelopeModule) lfoSeq.getPatternOrActive(slotIndex, true);
            ParamRef ref = tracks.timeline;
            EnvelopeParams params = slot.params;
            
            // Order matters: clear, copy only the first value, then refresh. Commit follows only
            // for the active pattern.
            params.clear();
            params.values[0] = ref.values[0];
            params.refresh();

            if (slot == lfoSeq.activePattern) {
                params.commit();
            }

            // The bound is slot.modules.length, so midiTracks must hold at least that many
            // entries.
            for (int i = 0; i < slot.modules.length; i++) {
                slot.modules[i].apply(tracks.midiTracks[i], slot == lfoSeq.activePattern, i);
            }
        }

        if (mask.lfo) {
            Sequencer envSeq = seq.auxRef;
            int slotIndex = isValidSlot ? targetSlot : envSeq.getActivePatternIndex();
            LfoModule slot = (LfoModule) envSeq.getPatternOrActive(slotIndex, true);
            ParamRef ref = tracks.master;
            slot.ref.assign(ref, slot == envSeq.activePattern);

            for (int i = 0; i < slot.modules.length; i++) {
                slot.modules[i].apply(tracks.auxTracks[i], slot == envSeq.activePattern, i);
            }
        }

        // Flags are written per pattern, and only the active pattern is refreshed. The four
        // sequencer-wide flags below are written once, after the loop.
        if (mask.trackFlags) {
            for (int i = 0; i < trackCount; i++) {
                Sequencer musicSeq = seq.instrumentTracks[i];
                int slotIndex = isValidSlot ? targetSlot : musicSeq.getActivePatternIndex();
                DeviceSlot slot = (DeviceSlot) musicSeq.getPatternOrActive(slotIndex, true);

                slot.soloFlag = tracks.soloFlags[i];
                slot.muteFlag = tracks.muteFlags[i];
                slot.armFlag = tracks.armFlags[i];
                slot.monitorFlag = tracks.monitorFlags[i];

                if (slot == musicSeq.activePattern) {
                    slot.refresh();
                }
            }

            // soloA to soloD map to flagX, flagY, flagZ and armed, mirroring captureSnapshot.
            seq.flagX = tracks.soloA;
            seq.flagY = tracks.soloB;
            seq.flagZ = tracks.soloC;
            seq.armed = tracks.soloD;
        }
    }

    /**
     * Copies the state of the given slot, or of each sequencer's active pattern
     * when the slot is out of range, into a new snapshot.
     */
    public static TrackSet captureSnapshot(int targetSlot, AbstractSequencer seq) {
        TrackSet snapshot = new TrackSet(Limits.trackCount, Limits.hostCount, 8, 16);
        boolean isValidSlot = (targetSlot >= 0 && targetSlot < Limits.slotCount);

        snapshot.soloA = seq.flagX;
        snapshot.soloB = seq.flagY;
        snapshot.soloC = seq.flagZ;
        snapshot.soloD = seq.armed;

        int midiCount = Limits.trackCount;
        for (int i = 0; i < midiCount; i++) {
            Sequencer musicSeq = seq.instrumentTracks[i];
            int slotIndex = isValidSlot ? targetSlot : musicSeq.getActivePatternIndex();
            DeviceSlot slot = (DeviceSlot) musicSeq.getPatternOrActive(slotIndex, true);

            // Capturing calls initialize on the active pattern before reading it, so capture is
            // not read-only for that pattern.
            if (slot == musicSeq.activePattern) {
                slot.initialize();
            }

            snapshot.soloFlags[i] = slot.soloFlag;
            snapshot.muteFlags[i] = slot.muteFlag;
            snapshot.armFlags[i] = slot.armFlag;
            snapshot.monitorFlags[i] = slot.monitorFlag;

            ParamSet source = slot.params;
            OscState dest = snapshot.tracks[i];
            dest.mode = source.mode;
            dest.pitch = source.pitch;
            dest.level = source.level;
            dest.enabled = source.enabled;
            dest.phase = source.phase;
            // The array reference is assigned, not copied, so the snapshot and the pattern share
            // one slots array. Later edits to either show in both.
            dest.slots = source.slots;
        }

        int fxCount = Limits.hostCount;
        for (int i = 0; i < fxCount; i++) {
            Sequencer fxSeq = seq.audioTracks[i];
            int slotIndex = isValidSlot ? targetSlot : fxSeq.getActivePatternIndex();
            ChannelDevice slot = (ChannelDevice) fxSeq.getPatternOrActive(slotIndex, true);

            if (slot == fxSeq.activePattern) {
                slot.initialize();
            }

            ChannelParams source = slot.params;
            FilterState dest = snapshot.hosts[i];
            dest.mode = source.mode;
            dest.cutoff = source.cutoff;
            dest.resonance = source.resonance;
            dest.level = source.level;
            dest.enabled = source.enabled;
            dest.phase = source.phase;
            dest.pitch = source.pitch;
            dest.drive = source.drive;
            // Shared array reference, as for the track slots above.
            dest.slots = source.slots;
        }

        Sequencer lfoSeq = seq.fxRef;
        int slotIndex = isValidSlot ? targetSlot : lfoSeq.getActivePatternIndex();
        EnvelopeModule slot = (EnvelopeModule) lfoSeq.getPatternOrActive(slotIndex, true);

        if (slot == lfoSeq.activePattern) {
            slot.initialize();
        }

        ParamRef source = slot.params;
        EnvelopeState dest = snapshot.timeline;
        
        // load runs before the first value is read. Only that value is carried into the cleared
        // snapshot envelope.
        source.load();
        dest.clear();
        dest.values[0] = source.values[0];
        dest.refresh();

        for (int i = 0; i < slot.modules.length; i++) {
            ModuleParam src = slot.modules[i];
            ParamValue dst = snapshot.midiTracks[i];
            dst.value = src.value;
            dst.target = src.target;
            dst.scale = src.scale;
        }

        Sequencer envSeq = seq.auxRef;
        // A second name is needed because slotIndex is already declared in this method's scope.
        int slotIndex2 = isValidSlot ? targetSlot : envSeq.getActivePatternIndex();
        LfoModule slot2 = (LfoModule) envSeq.getPatternOrActive(slotIndex2, true);

        if (slot2 == envSeq.activePattern) {
            slot2.initialize();
        }

        ParamRef ref = slot2.ref;
        ParamRef dest2 = snapshot.master;
        // The values array is shared with the pattern, not copied.
        dest2.values = ref.values;
        dest2.offset = ref.offset;

        for (int i = 0; i < slot2.modules.length; i++) {
            ModuleParam src = slot2.modules[i];
            ParamValue dst = snapshot.auxTracks[i];
            dst.value = src.value;
            dst.target = src.target;
            dst.scale = src.scale;
        }

        return snapshot;
    }
}
