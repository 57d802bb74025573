/*
 * Holds a snapshot of a sequencer's song: tempo, meter, length setting, four link flags, loop
 * range and position, and pattern slots per track. save fills it from an AbstractSequencer using
 * capture on every track, and saveAt keeps one pattern per track using captureAt. apply writes a
 * full snapshot back, trimming slot arrays to Limits and calling the optional EditCallback after
 * each step. applyAt writes only the first pattern of each slot into one pattern index. main,
 * leftSlots, rightSlots, footer and header map to the master, instrument, audio, envelope and
 * control tracks.
 */
package unnamed;

public class SnapshotState {
    /**
     * Holds the clamped tempo from save; apply passes it to setTempo.
     */
    public float volume;
    /**
     * mode holds the beat count and channel the beat denominator; apply passes both to setMeter.
     */
    public int mode;
    public int channel;
    /**
     * The length setting, read by save and restored by apply through setLengthSetting.
     */
    public double ratio;
    public boolean loopStart;
    public boolean loopEnd;
    public boolean reverse;
    public boolean hold;
    /**
     * Copied from loopEnabled by save only. apply may set it to true when endTime is non-positive.
     */
    public boolean looping;
    /**
     * startTime, endTime and offset hold the loop start, the loop end and the playback position.
     */
    public double startTime;
    public double endTime;
    public double offset;
    public SnapshotState.Slot main;
    public SnapshotState.Slot[] leftSlots;
    public SnapshotState.Slot[] rightSlots;
    public SnapshotState.Slot footer;
    public SnapshotState.Slot header;
    /**
     * apply writes presetName to songName and presetCategory to songNameOverride; neither save nor
     * saveAt sets them.
     */
    public String presetName = null;
    public String presetCategory = null;
    /**
     * Restored as exportTag, with null turned into an empty string in both directions.
     */
    public String comment = "";
    public boolean locked = false;
    // the file this snapshot was read from or written to, and its name
    public String name;
    public String path;

    /**
     * The flags are crossed: enabled holds the holder's muted, and muted holds soloed. apply
     * reverses exactly this mapping, so change both together.
     */
    public static SnapshotState.Slot capture(Sequencer holder) {
        SnapshotState.Slot slot = new SnapshotState.Slot();
        slot.values = holder.getPatterns();
        slot.index = holder.getActivePatternIndex();
        // target refers to the holder's own patternCache object, which apply later passes to
        // setTarget.
        slot.target = holder.patternCache;
        slot.enabled = holder.muted;
        slot.muted = holder.soloed;
        return slot;
    }

    /**
     * Keeps only one pattern. An index outside 0 to Limits.patternSlots - 1, such as -1, falls
     * back to the active pattern. The slot's index is always 0 and its target null. The muted and
     * soloed flags are crossed as in capture.
     */
    public static SnapshotState.Slot captureAt(Sequencer holder, int index) {
        boolean valid = index >= 0 && index < Limits.patternSlots;
        SnapshotState.Slot slot = new SnapshotState.Slot();
        slot.values = new CopySource[]{holder.getPatternOrActive(valid ? index : holder.getActivePatternIndex(), true)};
        slot.index = 0;
        slot.target = null;
        slot.enabled = holder.muted;
        slot.muted = holder.soloed;
        return slot;
    }

    /**
     * Order matters: song settings first, then solos and mutes are cleared, then master,
     * instrument, audio, envelope and control tracks, then the loop and position. history, if
     * given, is called after each step.
     */
    public void apply(AbstractSequencer state, EditCallback history) {
        state.loadChannels(10000);
        state.setMeter(this.mode, this.channel);
        state.setTempo(this.volume);
        state.setLengthSetting(this.ratio);
        state.linkSelf1 = this.loopStart;
        state.linkSelf2 = this.loopEnd;
        state.linkSelf3 = this.reverse;
        state.linkSelf4 = this.hold;
        if (history != null) {
            history.onEdit();
        }

        int limit = Limits.patternSlots;
        // Solos and mutes are cleared first so that tracks with no restored slot do not keep old
        // flags.
        state.clearTrackSolos();
        state.clearTrackMutes();
        Sequencer masterHolder = state.masterTrack;
        // Extra pattern values beyond Limits.patternSlots are ignored; each stored pattern
        // triggers one history call.
        int loopCount = Math.min(limit, this.main.values.length);

        int i;
        for (i = 0; i < loopCount; ++i) {
            masterHolder.storePatternSlot(this.main.values[i], i);
            masterHolder.switchTo(this.main.index, true);
            if (history != null) {
                history.onEdit();
            }
        }

        // Runs even when the pattern loop stored nothing. A slot from captureAt passes a null
        // target here.
        masterHolder.patternCache.setTarget(this.main.target);
        if (history != null) {
            history.onEdit();
        }

        // Bounded by both the array length and Limits.instrumentCount. The first null slot stops
        // the loop, so no later instrument track is restored.
        loopCount = Math.min(this.leftSlots.length, Limits.instrumentCount);

        for (i = 0; i < loopCount; ++i) {
            SnapshotState.Slot slot = this.leftSlots[i];
            if (slot == null) {
                break;
            }

            Sequencer holder = state.instrumentTracks[i];
            int patternCount = Math.min(limit, slot.values.length);

            int index;
            for (index = 0; index < patternCount; ++index) {
                holder.storePatternSlot(slot.values[index], index);
                holder.switchTo(slot.index, true);
                // The crossed mapping from capture is reversed here. These lines sit inside the
                // pattern loop, so a slot with no values leaves the track's solo and mute cleared.
                state.setInstrumentSolo(i, slot.muted);
                holder.muted = slot.enabled;
                if (history != null) {
                    history.onEdit();
                }
            }

            holder.patternCache.setTarget(slot.target);
            if (history != null) {
                history.onEdit();
            }
        }

        // Same rules as the instrument loop, bounded by Limits.audioCount and applied to
        // audioTracks.
        loopCount = Math.min(this.rightSlots.length, Limits.audioCount);

        for (i = 0; i < loopCount; ++i) {
            SnapshotState.Slot slot = this.rightSlots[i];
            if (slot == null) {
                break;
            }

            Sequencer holder = state.audioTracks[i];
            int patternCount = Math.min(limit, slot.values.length);

            int index;
            for (index = 0; index < patternCount; ++index) {
                holder.storePatternSlot(slot.values[index], index);
                holder.switchTo(slot.index, true);
                state.setAudioSolo(i, slot.muted);
                holder.muted = slot.enabled;
                if (history != null) {
                    history.onEdit();
                }
            }

            holder.patternCache.setTarget(slot.target);
            if (history != null) {
                history.onEdit();
            }
        }

        // Runs after instrument and audio tracks are restored, before the envelope and control
        // tracks.
        state.updateTrackVisibility();
        Sequencer fxRef = state.envelopeTrack;
        loopCount = Math.min(limit, this.footer.values.length);

        for (i = 0; i < loopCount; ++i) {
            fxRef.storePatternSlot(this.footer.values[i], i);
            fxRef.switchTo(this.footer.index, true);
            if (history != null) {
                history.onEdit();
            }
        }

        fxRef.patternCache.setTarget(this.footer.target);
        if (history != null) {
            history.onEdit();
        }

        Sequencer auxRef = state.controlTrack;
        loopCount = Math.min(limit, this.header.values.length);

        for (i = 0; i < loopCount; ++i) {
            auxRef.storePatternSlot(this.header.values[i], i);
            auxRef.switchTo(this.header.index, true);
            if (history != null) {
                history.onEdit();
            }
        }

        auxRef.patternCache.setTarget(this.header.target);
        if (history != null) {
            history.onEdit();
        }

        state.loopStart = this.startTime;
        // A non-positive endTime is replaced by the state's length and written back into this
        // snapshot. Looping is turned on when that length exceeds getBarLength().
        if (this.endTime <= 0.0D) {
            this.endTime = state.getMaxPatternLength();
            if (this.endTime > state.getBarLength()) {
                this.looping = true;
            }
        }

        state.setLoopFlag(this.looping);
        state.loopEnd = this.endTime;
        // The position stays non-zero only when looping is on and offset is not negative. For
        // example, an offset of 3.5 with looping false becomes 0.
        if (this.offset < 0.0D) {
            this.offset = 0.0D;
        } else if (!this.looping) {
            this.offset = 0.0D;
        }

        state.setPosition(this.offset);
        state.exportTag = this.comment == null ? "" : this.comment;
        state.songName = this.presetName;
        state.songNameOverride = this.presetCategory;
    }

    /**
     * Touches only pattern slot index on each track, using values[0] of each slot, which matches
     * the single-pattern slots from saveAt. Tempo, meter, flags, loop and mute or solo are left as
     * they are. Each slot's values must have at least one entry.
     */
    public void applyAt(AbstractSequencer state, int index, EditCallback history) {
        state.masterTrack.storePatternSlot(this.main.values[0], index);
        if (history != null) {
            history.onEdit();
        }

        int count = Math.min(this.leftSlots.length, Limits.instrumentCount);

        int i;
        SnapshotState.Slot slot;
        for (i = 0; i < count; ++i) {
            slot = this.leftSlots[i];
            if (slot == null) {
                break;
            }

            state.instrumentTracks[i].storePatternSlot(slot.values[0], index);
            if (history != null) {
                history.onEdit();
            }
        }

        count = Math.min(this.rightSlots.length, Limits.audioCount);

        for (i = 0; i < count; ++i) {
            slot = this.rightSlots[i];
            if (slot == null) {
                break;
            }

            state.audioTracks[i].storePatternSlot(slot.values[0], index);
            if (history != null) {
                history.onEdit();
            }
        }

        state.envelopeTrack.storePatternSlot(this.footer.values[0], index);
        if (history != null) {
            history.onEdit();
        }

        state.controlTrack.storePatternSlot(this.header.values[0], index);
        if (history != null) {
            history.onEdit();
        }

        // After all tracks hold the new pattern, index is made the current track index.
        state.setTrackIndex(index, true);
    }

    /**
     * flushTracks runs before anything is read. The slot arrays are sized to the state's own track
     * counts; apply trims them to the limits.
     */
    public void save(AbstractSequencer state) {
        state.flushTracks();
        this.volume = state.getClampedTempo();
        this.mode = state.getBeatCount();
        this.channel = state.getBeatDenominator();
        this.ratio = state.getLengthSetting();
        this.loopStart = state.linkSelf1;
        this.loopEnd = state.linkSelf2;
        this.reverse = state.linkSelf3;
        this.hold = state.linkSelf4;
        this.looping = state.loopEnabled;
        this.startTime = state.loopStart;
        this.endTime = state.loopEnd;
        this.offset = state.getPosition();
        this.main = capture(state.masterTrack);
        int count = state.instrumentTracks.length;
        this.leftSlots = new SnapshotState.Slot[count];

        int i;
        for (i = 0; i < count; ++i) {
            this.leftSlots[i] = capture(state.instrumentTracks[i]);
        }

        count = state.audioTracks.length;
        this.rightSlots = new SnapshotState.Slot[count];

        for (i = 0; i < count; ++i) {
            this.rightSlots[i] = capture(state.audioTracks[i]);
        }

        this.footer = capture(state.envelopeTrack);
        this.header = capture(state.controlTrack);
        // Restored by apply as exportTag.
        this.comment = state.exportTag == null ? "" : state.exportTag;
    }

    /**
     * Unlike save, it does not record looping, the loop range, position or comment, so those
     * fields keep whatever they held before.
     */
    public void saveAt(AbstractSequencer state, int index) {
        state.flushTracks();
        this.volume = state.getClampedTempo();
        this.mode = state.getBeatCount();
        this.channel = state.getBeatDenominator();
        this.ratio = state.getLengthSetting();
        this.loopStart = state.linkSelf1;
        this.loopEnd = state.linkSelf2;
        this.reverse = state.linkSelf3;
        this.hold = state.linkSelf4;
        this.main = captureAt(state.masterTrack, index);
        int count = state.instrumentTracks.length;
        this.leftSlots = new SnapshotState.Slot[count];

        int i;
        for (i = 0; i < count; ++i) {
            this.leftSlots[i] = captureAt(state.instrumentTracks[i], index);
        }

        count = state.audioTracks.length;
        this.rightSlots = new SnapshotState.Slot[count];

        for (i = 0; i < count; ++i) {
            this.rightSlots[i] = captureAt(state.audioTracks[i], index);
        }

        this.footer = captureAt(state.envelopeTrack, index);
        this.header = captureAt(state.controlTrack, index);
    }

    /**
     * values and index hold a track's patterns and active pattern index. target is the track's
     * pattern cache. enabled and muted hold the crossed flags described at capture.
     */
    public static class Slot {
        public CopySource[] values;
        public int index;
        public PatternCache target;
        public boolean enabled;
        public boolean muted;
    }

    // SoundSetController's loads: a reader that could use only part of a damaged file says so
    public boolean rescued;
}
