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
        int trackCount = Limits.instrumentCount;
        int patternCount = Limits.audioCount;
        // Any target outside 0..slotCount-1, negative included, makes each sequencer use its own
        // active pattern index, so different sequencers may resolve to different indices.
        boolean isValidSlot = (targetSlot >= 0 && targetSlot < Limits.patternSlots);

        // Mask flags are independent, and each enabled block resolves its pattern again rather
        // than sharing one lookup.
        if (mask.trackPitch) {
            for (int i = 0; i < trackCount; i++) {
                Sequencer musicSeq = seq.instrumentTracks[i];
                int slotIndex = isValidSlot ? targetSlot : musicSeq.getActivePatternIndex();
                DeviceSlot slot = (DeviceSlot) musicSeq.getPatternOrActive(slotIndex, true);

                // Only the active pattern sends the pitch (its note, value 14) to its instrument at
                // once; any other pattern only keeps it.
                if (slot == musicSeq.activePattern) {
                    slot.sendValue(14, slot.params.defaults[14] = tracks.tracks[i].pitch);
                } else {
                    slot.params.defaults[14] = tracks.tracks[i].pitch;
                }
            }
        }

        if (mask.trackParams) {
            for (int i = 0; i < trackCount; i++) {
                Sequencer musicSeq = seq.instrumentTracks[i];
                int slotIndex = isValidSlot ? targetSlot : musicSeq.getActivePatternIndex();
                DeviceSlot slot = (DeviceSlot) musicSeq.getPatternOrActive(slotIndex, true);

                DeviceParams params = slot.params;
                // The last argument is true only when the written pattern is the active one; the
                // per-slot loop below passes the same flag.
                applyValues(tracks.tracks[i].values, params, slot, slot == musicSeq.activePattern);

                // The bound comes from the pattern, so the snapshot's slots array for this track
                // must be at least params.voices.length long.
                for (int j = 0; j < params.voices.length; j++) {
                    tracks.tracks[i].slots[j].apply(params.voices[j], slot == musicSeq.activePattern);
                }
            }
        }

        if (mask.trackMode) {
            for (int i = 0; i < trackCount; i++) {
                Sequencer musicSeq = seq.instrumentTracks[i];
                int slotIndex = isValidSlot ? targetSlot : musicSeq.getActivePatternIndex();
                DeviceSlot slot = (DeviceSlot) musicSeq.getPatternOrActive(slotIndex, true);
                slot.mode = tracks.tracks[i].mode;
            }
        }

        if (mask.trackLevel) {
            for (int i = 0; i < trackCount; i++) {
                Sequencer musicSeq = seq.instrumentTracks[i];
                int slotIndex = isValidSlot ? targetSlot : musicSeq.getActivePatternIndex();
                DeviceSlot slot = (DeviceSlot) musicSeq.getPatternOrActive(slotIndex, true);
                slot.params.defaults[0] = tracks.tracks[i].level;
            }
        }

        if (mask.channelParams) {
            for (int i = 0; i < patternCount; i++) {
                Sequencer fxSeq = seq.audioTracks[i];
                int slotIndex = isValidSlot ? targetSlot : fxSeq.getActivePatternIndex();
                ChannelDevice slot = (ChannelDevice) fxSeq.getPatternOrActive(slotIndex, true);

                ChannelParams params = slot.params;
                applyValues(tracks.hosts[i].values, params, slot, slot == fxSeq.activePattern);

                for (int j = 0; j < params.voices.length; j++) {
                    tracks.hosts[i].slots[j].apply(params.voices[j], slot == fxSeq.activePattern);
                }
            }
        }

        if (mask.channelMode) {
            for (int i = 0; i < patternCount; i++) {
                Sequencer fxSeq = seq.audioTracks[i];
                int slotIndex = isValidSlot ? targetSlot : fxSeq.getActivePatternIndex();
                ChannelDevice slot = (ChannelDevice) fxSeq.getPatternOrActive(slotIndex, true);
                slot.mode = tracks.hosts[i].mode;
            }
        }

        if (mask.channelLevel) {
            for (int i = 0; i < patternCount; i++) {
                Sequencer fxSeq = seq.audioTracks[i];
                int slotIndex = isValidSlot ? targetSlot : fxSeq.getActivePatternIndex();
                ChannelDevice slot = (ChannelDevice) fxSeq.getPatternOrActive(slotIndex, true);
                slot.params.defaults[0] = tracks.hosts[i].level;
            }
        }

        if (mask.envelope) {
            Sequencer lfoSeq = seq.envelopeTrack;
            int slotIndex = isValidSlot ? targetSlot : lfoSeq.getActivePatternIndex();
            EnvelopeModule slot = (EnvelopeModule) lfoSeq.getPatternOrActive(slotIndex, true);
            ParamRef params = slot.main;
            
            // Order matters: clear, then copy only the first value. The refresh (the value sent at
            // the next step) follows only for the active pattern.
            params.clear();
            params.defaults[0] = params.edit[0] = tracks.timeline[0];

            if (slot == lfoSeq.activePattern) {
                slot.applyRefresh();
            }

            // The bound is slot.modules.length, so midiTracks must hold at least that many
            // entries.
            for (int i = 0; i < slot.modules.length; i++) {
                tracks.midiTracks[i].apply(slot.modules[i], slot == lfoSeq.activePattern);
            }
        }

        if (mask.lfo) {
            Sequencer envSeq = seq.controlTrack;
            int slotIndex = isValidSlot ? targetSlot : envSeq.getActivePatternIndex();
            LfoModule slot = (LfoModule) envSeq.getPatternOrActive(slotIndex, true);
            applyValues(tracks.master, slot.main, slot, slot == envSeq.activePattern);

            for (int i = 0; i < slot.modules.length; i++) {
                tracks.auxTracks[i].apply(slot.modules[i], slot == envSeq.activePattern);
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
                    slot.applyRefresh();
                }
            }

            // soloA to soloD map to linkSelf1 to linkSelf4, mirroring captureSnapshot.
            seq.linkSelf1 = tracks.soloA;
            seq.linkSelf2 = tracks.soloB;
            seq.linkSelf3 = tracks.soloC;
            seq.linkSelf4 = tracks.soloD;
        }
    }

    /**
     * Copies the state of the given slot, or of each sequencer's active pattern
     * when the slot is out of range, into a new snapshot.
     */
    public static TrackSet captureSnapshot(int targetSlot, AbstractSequencer seq) {
        TrackSet snapshot = new TrackSet(Limits.instrumentCount, Limits.audioCount, 8, 16);
        boolean isValidSlot = (targetSlot >= 0 && targetSlot < Limits.patternSlots);

        snapshot.soloA = seq.linkSelf1;
        snapshot.soloB = seq.linkSelf2;
        snapshot.soloC = seq.linkSelf3;
        snapshot.soloD = seq.linkSelf4;

        int midiCount = Limits.instrumentCount;
        for (int i = 0; i < midiCount; i++) {
            Sequencer musicSeq = seq.instrumentTracks[i];
            int slotIndex = isValidSlot ? targetSlot : musicSeq.getActivePatternIndex();
            DeviceSlot slot = (DeviceSlot) musicSeq.getPatternOrActive(slotIndex, true);

            // Capturing commits the edits of the active pattern before reading it, so capture is
            // not read-only for that pattern.
            if (slot == musicSeq.activePattern) {
                slot.commit();
            }

            snapshot.soloFlags[i] = slot.soloFlag;
            snapshot.muteFlags[i] = slot.muteFlag;
            snapshot.armFlags[i] = slot.armFlag;
            snapshot.monitorFlags[i] = slot.monitorFlag;

            snapshot.tracks[i].capture(slot.mode, slot.params);
        }

        int fxCount = Limits.audioCount;
        for (int i = 0; i < fxCount; i++) {
            Sequencer fxSeq = seq.audioTracks[i];
            int slotIndex = isValidSlot ? targetSlot : fxSeq.getActivePatternIndex();
            ChannelDevice slot = (ChannelDevice) fxSeq.getPatternOrActive(slotIndex, true);

            if (slot == fxSeq.activePattern) {
                slot.commit();
            }

            snapshot.hosts[i].capture(slot.mode, slot.params);
        }

        Sequencer lfoSeq = seq.envelopeTrack;
        int slotIndex = isValidSlot ? targetSlot : lfoSeq.getActivePatternIndex();
        EnvelopeModule slot = (EnvelopeModule) lfoSeq.getPatternOrActive(slotIndex, true);

        if (slot == lfoSeq.activePattern) {
            slot.commit();
        }

        // Only the first value is carried into the snapshot envelope.
        snapshot.timeline = new byte[]{slot.main.defaults[0]};

        for (int i = 0; i < slot.modules.length; i++) {
            snapshot.midiTracks[i].capture(slot.modules[i]);
        }

        Sequencer envSeq = seq.controlTrack;
        // A second name is needed because slotIndex is already declared in this method's scope.
        int slotIndex2 = isValidSlot ? targetSlot : envSeq.getActivePatternIndex();
        LfoModule slot2 = (LfoModule) envSeq.getPatternOrActive(slotIndex2, true);

        if (slot2 == envSeq.activePattern) {
            slot2.commit();
        }

        snapshot.master = slot2.main.defaults.clone();

        for (int i = 0; i < slot2.modules.length; i++) {
            snapshot.auxTracks[i].capture(slot2.modules[i]);
        }

        return snapshot;
    }

    /**
     * values become the base values of lane and the values in edit; a playing pattern sends them
     * at its next step.
     */
    public static void applyValues(byte[] values, ParamRef lane, CopySource pattern, boolean active) {
        System.arraycopy(values, 0, lane.defaults, 0, Math.min(values.length, lane.paramCount));
        System.arraycopy(lane.defaults, 0, lane.edit, 0, lane.paramCount);
        if (active) {
            pattern.applyRefresh();
        }
    }
}
