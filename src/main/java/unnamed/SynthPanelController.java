package unnamed;

import java.util.BitSet;

/**
 * The engine as the screens hold it. Track changes mark the track for the screens to redraw,
 * transport changes of single tracks start or stop the song clock, and MIDI goes out through the
 * host.
 */
public class SynthPanelController extends AbstractSequencer {
    /** tracks to redraw, by their index in tracks */
    public final BitSet refreshTracks = new BitSet();

    public void refreshTrack(int type, int index) {
        Sequencer track = getTrack(index, type);
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == track) {
                refreshTracks.set(i);
            }
        }
    }

    public void refreshTrack(Sequencer track) {
        refreshTrack(track.type, track.channel);
    }

    @Override
    public void onPatternChanged(Sequencer track) {
        refreshTrack(track);
    }

    @Override
    public void onPatternStepChanged(Sequencer track, int bar) {
        refreshTrack(track);
    }

    @Override
    public void onBankChanged(Sequencer track, int previous, int current) {
        refreshTrack(track);
    }

    @Override
    public void onCueChanged(Sequencer track, boolean cued) {
        refreshTrack(track);
    }

    @Override
    public void onHoldReset(Sequencer track) {
        refreshTrack(track);
    }

    /**
     * A track that starts on its own starts the song clock; when the last playing track stops, the
     * clock stops too.
     */
    @Override
    public void onTransportChanged(Sequencer track) {
        if (track.playing) {
            if (!running) {
                running = true;
                paused = false;
            }
        } else if (running) {
            boolean anyPlaying = false;
            for (Sequencer other : tracks) {
                anyPlaying |= other.playing;
            }
            if (!anyPlaying) {
                running = false;
                paused = false;
            }
        }
        refreshTrack(track);
    }

    @Override
    public void onSwitchRecorded(Sequencer track, TimeRange.TimeRangeResult record) {
        markModified();
        refreshTrack(track);
    }

    @Override
    public void onDrumHitRecorded(int index, byte accent, byte velocity, boolean echo, boolean remote) {
        refreshTrack(0, index);
    }

    @Override
    public void onNoteRecorded(int index, byte note, byte velocity, boolean remote) {
        refreshTrack(1, index);
    }

    @Override
    public void sendMidi(MidiPort port, MidiPort echoPort, int type, int data1, int data2) {
        if (port.isOpen()) {
            host.sendMidi(port.number, type, data1, data2);
        }
        if (echoPort.isOpen()) {
            host.sendMidi(echoPort.number, type, data1, data2);
        }
    }

    @Override
    public void sendRealtime(int code) {
        host.sendRealtime(code);
    }

    @Override
    public double quantize(double position) {
        return snapToBar(position);
    }

    @Override
    public void onRatioChanged(double barLength, double position) {
        refreshTracks.set(0, tracks.length);
    }

    // InstrumentSetupBase: the tab dialogs' switches of an instrument (type 0) or kit (type 1)
    // track. Each change is published as the control given, with value 1 for on, through the
    // track's MIDI port.
    /** The bank the group dialogs assign positions in */
    public int bankIndex2;

    public void toggleTrackMute(int index, int control) {
        switchMute(instrumentTracks[index], control);
    }

    public void toggleChannelMute(int index, int control) {
        switchMute(audioTracks[index], control);
    }

    public void toggleTrackEnabled(int index, int control) {
        switchRecording(instrumentTracks[index], control);
    }

    public void toggleStepGate(int index, int control) {
        switchRecording(audioTracks[index], control);
    }

    public void toggleTrackLock(int index, int control) {
        DeviceParams params = ((DeviceSlot) instrumentTracks[index].activePattern).params;
        params.locked = !params.locked;
        publish(instrumentTracks[index], control, params.locked);
    }

    public void syncMuteState(int index, int control) {
        ChannelParams params = ((ChannelDevice) audioTracks[index].activePattern).params;
        params.locked = !params.locked;
        publish(audioTracks[index], control, params.locked);
    }

    public void switchMute(Sequencer track, int control) {
        track.muted = !track.muted;
        track.setMute(track.muted);
        publish(track, control, track.muted);
    }

    public void switchRecording(Sequencer track, int control) {
        track.setRecording(!track.recording);
        publish(track, control, track.recording);
    }

    public void publish(Sequencer track, int control, boolean on) {
        if (track.type == 0) {
            track.sendDrumControl(track.channel, control, (byte) (on ? 1 : 0), -1, -1, false);
        } else {
            track.sendSynthControl(track.channel, control, (byte) (on ? 1 : 0), -1, -1, false);
        }
        markModified();
    }

    /**
     * Hands the parameter editor's offsets to each kit: a parameter becomes its base value plus
     * the offset, within 0..127. Only the parameters changed since the last push go, or all of
     * them.
     */
    public void pushToSynth(boolean all) {
        for (Sequencer track : audioTracks) {
            ChannelParams params = ((ChannelDevice) track.activePattern).params;
            if (!(params.parameters instanceof DrumKitInstrument)) {
                continue;
            }
            DrumKitInstrument kit = (DrumKitInstrument) params.parameters;
            for (int param = 0; param < params.paramCount; param++) {
                if (all || kit.changedParams.get(param)) {
                    int value = params.defaults[param] + params.values.get(param, 0);
                    kit.setValue(param, (byte) Math.max(0, Math.min(127, value)));
                }
            }
            kit.changedParams.clear();
        }
    }

    // Scene and pattern copy dialogs (DialogHelperBase, SceneCopyDialog, PatternCopyDialogs and its
    // listeners): a copy runs between flushTracks and finishCopy; a scene is one pattern slot of
    // every track.

    /**
     * false stops the song (with MIDI stop when sendTransport), true starts it.
     */
    public void setPlayback(boolean play, boolean sendTransport) {
        if (play) {
            if (!running) {
                startPlayback(sendTransport, true, false);
            }
        } else if (running || paused) {
            stopPlayback(true, sendTransport, false);
        }
    }

    public void finishCopy(int index, int group) {
        refreshTrack(group, index);
        markModified();
    }

    /**
     * A copy or a copy of all tracks waits for its target.
     */
    public boolean isBusy() {
        return hasCopyPending() || isCopyAllActive();
    }

    public void clearPatternSteps(int index, int group, int slot) {
        getTrack(index, group).clearPattern(slot);
    }

    /**
     * What options selects of the slot goes back to a new pattern's content.
     */
    public void resetPattern(int index, int group, int slot, CopyOptions options) {
        Sequencer track = getTrack(index, group);
        CopySource target = PatternCopier.duplicate(track.getPattern(slot));
        PatternCopier.copyInto(track.createPattern(), target, options, null);
        track.storePattern(target, slot);
    }

    public void refreshViews() {
        refreshTracks.set(0, tracks.length);
    }

    public void clearScene(int slot) {
        for (Sequencer track : tracks) {
            track.clearPattern(slot);
        }
        markModified();
    }

    /**
     * Every track's slot becomes the source of a copy; the next slot tapped receives it.
     */
    public void copySceneToTopRight(int slot, CopyOptions options) {
        beginCopyAll(slot, options);
    }

    /**
     * Like copySceneToTopRight, but the copy stays held, so it can be placed in several slots.
     */
    public void saveSceneAsTemplate(int slot, CopyOptions options) {
        beginCopyAllExtended(slot, options);
    }

    /**
     * Stores every track's active pattern in slot.
     */
    public void copySceneTo(int slot, CopyOptions options) {
        beginCopyAll(-1, options);
        for (Sequencer track : tracks) {
            track.pastePattern(slot);
        }
        clearCopyAll();
        markModified();
    }

    // sample editor, sample browsers and mic recording (SoundSetController)
    /** a capture of the live input is running */
    public boolean sampling;
    /** the transport of the open sample editor */
    public FilterControl controls;

    /** Every track is redrawn. */
    public void refresh() {
        refreshTracks.set(0, tracks.length);
    }

    /** A browser's automatic preview was switched; off stops the sample playing. */
    public void setAutoPreview(boolean enabled) {
        if (!enabled) {
            host.sampleCache.stop();
        }
    }

    /** Starts recording the live input into target, in the input's rate and channel count. */
    public void storeSample(PresetFile.SampleData target) {
        if (target.source != null) {
            target.sampleRate = target.source.sampleRate;
            target.channelCount = target.source.channelCount;
        }
        new java.io.File(target.folder).mkdirs();
        startLiveRecording(target);
    }

    /** The capture state follows the recording: on while a take runs. */
    public void finishCapture() {
        sampling = getRecordingFile() != null;
        refresh();
    }

    /** After a sample change: sounding notes end, so the next ones play the new sample. */
    public void restartPlayback() {
        for (Sequencer track : tracks) {
            track.flushActive();
        }
        refresh();
    }

    public void attachControls(FilterControl filters) {
        controls = filters;
    }

    public void onHandlersReleased() {
        controls = null;
    }

    // step samples (SoundSetController: showOptionsDialog, loadSample, selectSavedSample)
    /** the kit pad whose step samples the step editor shows, -1 for none */
    public int selectedSlot = -1;
    /** the kit pad whose sample layers (its pan target group) are edited */
    public int selectedSlot2;
    /** the column edited: a step of the pad, or an entry of the pad's layer group */
    public int editColumn;

    /** The selected track is playing, so its steps are not edited meanwhile. */
    public boolean isPlayingCurrent() {
        Sequencer track = getSelectedTrack();
        return isRunning() && track != null && track.playing;
    }

    /** A pad of the selected kit track is selected in the step editor. */
    public boolean hasOtherSlot() {
        Sequencer track = getSelectedTrack();
        return track != null && track.type == 1 && selectedSlot >= 0;
    }

    /** The edited step sounds: the selected kit track plays the selected pad (a pad per note). */
    public void sendCurrentStepMidi() {
        if (hasOtherSlot()) {
            Sequencer track = getSelectedTrack();
            track.sendNoteOn(track.channel, selectedSlot, 100);
            track.sendNoteOff(track.channel, selectedSlot);
        }
    }

    // Shell (GprdBaseActivity, ViewPanelManager, PageSwitcherBase): the page family the hosts show
    // (0 instrument tracks, 1 audio tracks, 2 the master and effects) and the app's state around
    // the engine.
    public int pageMode;
    /** the song keeps playing while the app is in the background */
    public boolean playInBackground;

    /** 1 while an audio track is selected, else 0. */
    public int getPageOrientation() {
        return getSelectedTrackGroup() == 1 ? 1 : 0;
    }

    /** Shows the page family group; a track index of 0 or more also selects that track. */
    public void onSelectionChanged(int index, int group) {
        pageMode = group;
        if (index >= 0) {
            selectTrack(index, group);
        }
    }

    /** What is kept of the output for the next start. */
    public Limits.Settings getSettings() {
        return Limits.settings();
    }

    /** The song's tempo becomes the tempo the next engine starts at. */
    public void persistState() {
        Limits.tempo = getTempo();
    }

    /** The activity is in front again: the host renders again. */
    public void start() {
        if (host != null) {
            host.resume();
        }
    }

    /** Coming to the front marks every track for the screens to redraw. */
    public static void setRunning(boolean visible) {
        Mixer engine = AppContext.engine;
        if (visible && engine != null && engine.tracks != null) {
            engine.refreshTracks.set(0, engine.tracks.length);
        }
    }

    // Parameter dialogs (ParamDialogs, ParamSelectDialogs, SampleParamDialogs, ParameterDialogHelper,
    // SlotSettingsPage).

    /** the lock-master toolbar while its screen shows */
    public HoldButton toolbar;

    /**
     * The effect modules of a device (kind 0) or channel (1) track's pattern, of the LFO (2) or of
     * the effect track (3).
     */
    public VoiceChannel[] getSequenceArray(int index, int kind) {
        switch (kind) {
            case 0:
                return ((DeviceSlot) instrumentTracks[index].activePattern).params.voices;
            case 1:
                return ((ChannelDevice) audioTracks[index].activePattern).params.voices;
            case 2:
                return ((LfoModule) controlTrack.activePattern).modules;
            case 3:
                return ((EnvelopeModule) envelopeTrack.activePattern).modules;
            default:
                return null;
        }
    }

    /** Every parameter of the device from source. */
    public void overwriteDevice(CopySource device, ParamSource source) {
        for (int param = 0; param < device.mainLane().paramCount; param++) {
            device.applySource(param, source, Limits.minValue, bankIndex2, Limits.maxValue);
        }
        markModified();
    }

    /** Every parameter of the instrument's pattern back to its initial value, in bar bank. */
    public void resetSample(DeviceSlot device, int bank) {
        ParamSource defaults = Limits.defaultSource();
        for (int param = 0; param < device.mainLane().paramCount; param++) {
            device.applySource(param, defaults, Limits.minValue, bank, Limits.maxValue);
        }
        markModified();
    }

    /** A control change to the master port, at once when offset is -1. */
    public void setChannelParam(int param, byte value, int offset) {
        eventTrack.sendMasterControl(param, value, offset, -1, false);
    }

    public void bindToolbar(HoldButton buttons) {
        toolbar = buttons;
    }

    public void clearGridPanel() {
        toolbar = null;
    }

    // Arranger lanes (ClipLaneController, ArrangerScreen, DialogScreen): after an edit of the clips
    // every track's part is put back in order and the song counts as changed.
    public void pushSessionState() {
        for (Sequencer track : tracks) {
            track.patternCache.invalidate();
        }
        markModified();
    }

    // SoundSetController and ExportController: file, scene, slot and export jobs (U6)

    /** The name a track goes by in messages: its instrument or audio track name. */
    public static String describeSetting(int index, int type, Resources resources) {
        return type == 0 ? NoteNameFormatter.instrumentName(index) : NoteNameFormatter.audioName(index);
    }

    /** A bounced track takes over the level (value 0) of the track it was bounced from. */
    public void copyMix(Sequencer source, Sequencer target) {
        ((TrackInfo) target.activePattern).params.defaults[0] = ((TrackInfo) source.activePattern).params.defaults[0];
        markModified();
    }

    /** Whether pattern slot of track holds steps. */
    public boolean hasContent(Sequencer track, int slot) {
        CopySource pattern = track.patterns[slot];
        return pattern instanceof TrackInfo && ((TrackInfo) pattern).params.hasContent(pattern.steps, pattern.width);
    }

    /** Whether the pattern the tracks play now has any track to export. */
    public boolean isPatternUsed() {
        return getPlayingInstruments().length + getPlayingAudio().length > 0;
    }

    /** The progress steps a split export of the playing instrument tracks takes. */
    public int getTrackStepCount() {
        return getPlayingInstruments().length * getTailLength();
    }

    public int getGroupStepCount() {
        return getPlayingAudio().length * getTailLength();
    }

    /** While record-armed, a chosen slot is assigned to the selected track instead of changed to. */
    public boolean canAssignSlot() {
        return recordArmed && getSelectedTrack() != null;
    }

    public void setChannel(int index) {
        getSelectedTrack().switchTo(index, true);
        markModified();
    }
}
