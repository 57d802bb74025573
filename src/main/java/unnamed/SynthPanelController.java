package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.audio.efx.EfxManager;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.util.Arrays;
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
    /**
     * Background play as the transport reads it (settings.muted). It hides the engine's own
     * muted, which toggleMute and the idle count go on using.
     */
    public boolean muted;

    /** 1 while an audio track is selected, else 0. */
    public int getPageOrientation() {
        return getSelectedTrackGroup() == 1 ? 1 : 0;
    }

    /**
     * Shows the page family of group (2 for the master and effects rows); a track index of 0 or
     * more, or one of those rows, also selects it.
     */
    public void onSelectionChanged(int index, int group) {
        pageMode = Math.min(group, 2);
        if (index >= 0 || group >= 2) {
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

    // Screens (TransportScreen, ArrangerScreen, DialogScreen, PlaybackButtonsBase, BaseScreen): the
    // views the screens bind, kept up to date from the song; the view state the screens share.
    /** The page of the pattern pages' bank */
    public int pageIndex;
    public RowViews transportRow;
    public ControlViews transportControls;
    public ProgressBinder levelView;
    public VolumeBinding tempoView;
    public ClockSink keyboardPanel;
    public Device arranger;
    public ButtonGroupHolder arrangerToolbar;
    /** The arranger's zoom, a note value of beats / division of a whole note */
    public int zoomDivision = 16;
    public int zoomBeats = 1;
    /** The arranger's quantize step in beats */
    public double quantizeValue = 0.25;
    /** Grid width of one zoom step on screen */
    public static final float STEP_PIXELS = DialogListeners.toPixels(24.0F);

    /** A track's name and the pattern, as the dialogs title a track's pattern */
    public static String formatLabel(int index, int type, int pattern, Resources resources) {
        return describeSetting(index, type, resources) + " " + ViewUtil.patternLabel(pattern);
    }

    /** Another bank of pads: the pad page is built again for it */
    public void setScreenMode(int bank, GprdBaseActivity activity) {
        bankIndex = bank;
        activity.sendPrimaryScreenMessage(ToastIds.bankMessage);
    }

    /** The pattern pages open on the track last selected in the page family the hosts show */
    public void applyZoom() {
        if (pageMode == 0) {
            selectTrack(lastInstrument, 0);
        } else if (pageMode == 1) {
            selectTrack(lastAudio, 1);
        }
    }

    /** The page family follows the selected track: instruments, audio, or the master and effects */
    public void refreshPage() {
        int mode = getSelectedTrackGroup();
        if (mode >= 0) {
            pageMode = Math.min(mode, 2);
        }
    }

    public void setRecordEnabled(boolean enabled) {
        recordArmed = enabled;
        refreshToolbar();
    }

    /** The tempo seek's position: tenths of a BPM above the minimum */
    public void setParamFromIndex(int index, boolean adjustPosition, boolean notifyTracks) {
        setTempo(Limits.MIN_TEMPO + index / 10.0F, adjustPosition, notifyTracks);
    }

    public void nudgeBpm(float delta) {
        setTempo(getTempo() + delta);
        VolumeBinding view = tempoView;
        if (view != null) {
            view.seekBar.setProgress(AppFlags2.toProgress(getTempo()));
            view.refresh(getTempo());
        }
    }

    public void setMuted2(boolean on) {
        playInBackground = on;
        muted = on;
    }

    /** The title shows the song's name and its export tag */
    public void refreshLabel() {
        ControlViews views = transportControls;
        if (views != null) {
            String tag = exportTag;
            views.titleView.setText((tag == null || tag.length() == 0) ? songName : songName + " " + tag);
        }
    }

    public void bindToolbar(RowViews row) {
        transportRow = row;
        refreshToolbar();
    }

    /** Play shows the running song, record the armed recording */
    public void refreshToolbar() {
        final RowViews row = transportRow;
        if (row != null) {
            row.playButton.post(new Runnable() {
                @Override
                public void run() {
                    row.playButton.setSelected(running);
                    row.recordButton.setSelected(recordArmed);
                }
            });
        }
    }

    /** The loop button shows the song mode state: the arrangement plays in loop mode */
    public void bindControls(ControlViews controls, ProgressBinder progress) {
        transportControls = controls;
        levelView = progress;
        controls.loopMode = songMode;
        if (controls.loopMode) {
            controls.loopButton.setBackground(controls.loopBackground);
            ViewUtil.setLabel(controls.loopButton, controls.loopLabel);
        } else {
            controls.loopButton.setBackground(controls.alternateBackground);
            ViewUtil.setLabel(controls.loopButton, controls.alternateLabel);
        }
        refreshLabel();
    }

    public void bindVolume(VolumeBinding binding) {
        tempoView = binding;
    }

    /** The tempo popup closed */
    public void clearPending() {
        tempoView = null;
    }

    /** The transport's views are gone */
    public void clearHandles() {
        transportRow = null;
        transportControls = null;
        levelView = null;
        tempoView = null;
    }

    /** A delayed channel load does not outlive the transport */
    public void releaseActiveTask() {
        ChannelBank task = loadTask;
        if (task != null) {
            task.cancel();
            loadTask = null;
        }
    }

    /** The bottom bar's solo and mute act on the selected track */
    public void bindKeyboardPanel(ClockSink panel) {
        keyboardPanel = panel;
        if (panel.soloButton == null) {
            return;
        }
        Sequencer track = getSelectedTrack();
        panel.soloButton.setChecked(track != null && track.soloed);
        panel.muteButton.setChecked(track != null && track.muted);
        panel.soloButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soloTrack(getSelectedTrack(), ((CompoundButton) view).isChecked());
            }
        });
        panel.muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                muteTrack(getSelectedTrack(), ((CompoundButton) view).isChecked());
            }
        });
    }

    /** Solo reaches instrument and audio tracks only */
    public void soloTrack(Sequencer track, boolean solo) {
        if (track != null && track.type == 0) {
            setInstrumentSolo(track.channel, solo);
        } else if (track != null && track.type == 1) {
            setAudioSolo(track.channel, solo);
        }
    }

    public void muteTrack(Sequencer track, boolean mute) {
        if (track != null) {
            track.muted = mute;
            track.setMute(mute);
        }
    }

    public void clearPopup() {
        keyboardPanel = null;
    }

    /**
     * The arranger's views: the timeline is laid out at the zoom chosen, the markers on the loop,
     * and the instrument and audio lanes' mute and solo act on their tracks.
     */
    public void bindPanel(Device views) {
        arranger = views;
        setResolution(zoomDivision, zoomBeats);
        setCurrentValue(quantizeValue);
        updateArrangerMarkers();
        for (ClipLaneController lane : views.allLanes) {
            final Sequencer track = lane.trackModel;
            if (track.type > 1) {
                continue;
            }
            lane.setFirstToggle(track.muted);
            lane.setSecondToggle(track.soloed);
            lane.firstToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    muteTrack(track, ((CompoundButton) view).isChecked());
                }
            });
            lane.secondToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    soloTrack(track, ((CompoundButton) view).isChecked());
                }
            });
        }
    }

    public void setGridLines(boolean enabled, Context context) {
        TimelineManager.enabled = enabled;
        updateTimeline();
    }

    /** Zooms the arranger so one grid step of beats / division takes STEP_PIXELS */
    public void setResolution(int division, int beats) {
        zoomDivision = division;
        zoomBeats = beats;
        double step = 4.0 * beats / division;
        TimelineManager.setGridStep(step);
        TimelineManager.setPixelsPerUnit(STEP_PIXELS / step);
        updateTimeline();
    }

    public int getZoomDivision() {
        return zoomDivision;
    }

    public int getZoomBeats() {
        return zoomBeats;
    }

    public double getZoomFactor() {
        return (double) zoomDivision / zoomBeats;
    }

    public double getDisplayValue() {
        return quantizeValue;
    }

    /** Clips snap to this step when they are moved */
    public void setCurrentValue(double value) {
        quantizeValue = value;
        TimelineManager.setGridStepB(value);
    }

    /** The loop markers follow loopStart and loopEnd */
    public void updateArrangerMarkers() {
        Device views = arranger;
        if (views != null) {
            views.markers.setStartPos(TimelineManager.toPixels(loopStart));
            views.markers.setEndPos(TimelineManager.toPixels(loopEnd));
        }
    }

    /** Lays the lanes and the scale out again at the current zoom */
    public void updateTimeline() {
        Device views = arranger;
        if (views != null) {
            float unit = (float) TimelineManager.getPixelsPerUnit();
            views.content.setUnitWidth(unit);
            views.scale.setUnitWidth(unit);
            for (ClipLaneController lane : views.allLanes) {
                lane.updateClipLayouts();
            }
            updateArrangerMarkers();
        }
    }

    /** The play position marker, scrolled into view on request */
    public void updateMarkerPosition(boolean scroll) {
        Device views = arranger;
        if (views != null) {
            int x = TimelineManager.toPixels(getPosition());
            views.markers.setMiddlePos(x);
            if (scroll) {
                views.contentScroll.scrollTo(x, views.contentScroll.getScrollY());
            }
        }
    }

    /** The end of the last clip of any track */
    public double getSongLength() {
        double length = 0.0;
        for (Sequencer track : tracks) {
            length = Math.max(length, track.patternCache.getLength());
        }
        return length;
    }

    /** Zooms and scrolls the arranger so that start to end fills its width */
    public void applyPanXY(double start, double end) {
        Device views = arranger;
        if (views != null && end > start) {
            TimelineManager.setPixelsPerUnit(views.contentScroll.getWidth() / (end - start));
            updateTimeline();
            views.contentScroll.scrollTo(TimelineManager.toPixels(start), views.contentScroll.getScrollY());
        }
    }

    /** Builds every lane's clips again from its track's arrangement */
    public void relinkTracks() {
        Device views = arranger;
        if (views != null) {
            for (ClipLaneController lane : views.allLanes) {
                lane.clearClips();
                for (TimeRange.TimeRangeResult clip : lane.trackModel.patternCache.clips) {
                    lane.addClip(clip.start, clip.end);
                }
            }
        }
    }

    /** The toolbar's delete and reset act on a selection, clear and load on an arrangement */
    public void updateInfoDisplay() {
        ButtonGroupHolder buttons = arrangerToolbar;
        if (buttons != null) {
            boolean selection = TimelineManager.hasTracks();
            boolean clips = getSongLength() > 0.0;
            buttons.deleteButton.setEnabled(selection);
            buttons.resetButton.setEnabled(selection);
            buttons.clearButton.setEnabled(clips);
            buttons.exportButton.setEnabled(clips);
        }
    }

    /** In song mode the tracks follow the edited arrangement from where the song stands */
    public void pushPlaybackState() {
        if (!songMode) {
            return;
        }
        double position = getPosition();
        for (Sequencer track : tracks) {
            track.patternCache.seek(track, position);
        }
    }

    /** Plays from the loop start */
    public void restartSequence() {
        setPosition(loopStart);
        updateMarkerPosition(true);
    }

    public void refreshAll() {
        TimelineManager.updateTracks();
        refreshTracks.set(0, tracks.length);
        updateTimeline();
    }

    /**
     * The toolbar's taps: the loop start, the song start, the edit and snap modes and the grid.
     */
    public void bindSnapControls(final ButtonGroupHolder buttons) {
        arrangerToolbar = buttons;
        buttons.topLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartSequence();
            }
        });
        buttons.bottomLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPosition(0.0);
                updateMarkerPosition(true);
            }
        });
        buttons.topRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimelineManager.deselectAll();
                updateInfoDisplay();
            }
        });
        buttons.bottomRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSnapMode(buttons, TimelineManager.snapMode = TimelineManager.cycleSnapMode());
            }
        });
        showSnapMode(buttons, TimelineManager.snapMode);
        buttons.snapTogglesPanel.setChecked(TimelineManager.enabled);
        buttons.snapTogglesPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGridLines(((CompoundButton) view).isChecked(), view.getContext());
            }
        });
        buttons.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimelineManager.setEditMode(TimelineManager.cycleEditMode());
                updateInfoDisplay();
            }
        });
        updateInfoDisplay();
    }

    public void showSnapMode(ButtonGroupHolder buttons, int mode) {
        String[] labels = {buttons.fourthLabel, buttons.leftTopLabel, buttons.leftBottomLabel, buttons.thirdLabel};
        buttons.bottomRightButton.setText(labels[mode % labels.length]);
        buttons.bottomRightButton.setBackground(mode != 0 ? buttons.bottomRightSelStyle : buttons.bottomRightButtonStyle);
    }

    /** Removes the selected clips from their lanes and tracks */
    public void showConflictDialog(Context context) {
        if (!TimelineManager.hasTracks()) {
            return;
        }
        new DialogBuilder(context).setMessage(context.getString(R.string.deleteClipsMessage))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TimelineManager.removeAllTracks();
                        markModified();
                        updateInfoDisplay();
                    }
                }).setNegativeButton(context.getString(R.string.cancel), DialogListeners.DISMISS).show();
    }

    /** Empties the whole arrangement */
    public void showClearDialog(Context context) {
        new DialogBuilder(context).setMessage(context.getString(R.string.clearArrangementMessage))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TimelineManager.deselectAll();
                        for (Sequencer track : tracks) {
                            track.patternCache.clear();
                        }
                        relinkTracks();
                        markModified();
                        updateInfoDisplay();
                    }
                }).setNegativeButton(context.getString(R.string.cancel), DialogListeners.DISMISS).show();
    }

    /** The lanes show the song's arrangement again */
    public void showLoadDialog(Context context) {
        relinkTracks();
        updateInfoDisplay();
    }

    /** Plays the arrangement from the loop start, or says that it is empty */
    public void startOrWarn(Context context) {
        if (getSongLength() <= 0.0) {
            Toast.makeText(context, R.string.emptyArrangementMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        setSongMode(true, true);
        restartSequence();
        if (!running) {
            startPlayback(true, false, true);
        }
        refreshToolbar();
    }

    /** A MIDI file brings its patterns into the song */
    public void showImportDialog(Context context) {
        ((GprdBaseActivity) context).getActiveEngine().showImportMenu();
    }

    /** The arrangement is saved with the project */
    public void showSaveDialog(Context context) {
        ((GprdBaseActivity) context).getActiveEngine().exportProject(false);
    }

    /** Only the song's pattern slots can take a clip */
    public boolean hasTrack(int index) {
        return index >= 0 && index < Limits.patternSlots;
    }

    public boolean isEditableAt(Sequencer track, int index) {
        return track.getPattern(index) != null;
    }

    public boolean isLinkedAt(Sequencer track, int index) {
        CopySource pattern = track.getPattern(index);
        return pattern instanceof DeviceSlot && ((DeviceSlot) pattern).params.linked;
    }

    /** The lane lays its clips out after the move has been drawn */
    public void runLater(final ClipLaneController lane) {
        lane.clipContainer.post(new Runnable() {
            @Override
            public void run() {
                lane.updateClipLayouts();
            }
        });
    }

    public void showMaxTracksToast(Context context) {
        Toast.makeText(context, context.getString(R.string.maxStepsMessage, Limits.maxSteps), Toast.LENGTH_SHORT).show();
    }

    /** What the page's root holds for the engine to keep up to date */
    public LabelView[] labels;
    public PadControl padControl;

    public void applyResults(LabelView[] labels, PadControl control) {
        this.labels = labels;
        this.padControl = control;
    }

    // Arranger lanes (ClipLaneController, ArrangerScreen, DialogScreen): after an edit of the clips
    // every track's part is put back in order, the lanes mark the clips that overlap, and the song
    // counts as changed.
    public void pushSessionState() {
        for (Sequencer track : tracks) {
            track.patternCache.invalidate();
        }
        if (arranger != null) {
            for (ClipLaneController lane : arranger.allLanes) {
                lane.updateErrorStates();
            }
        }
        markModified();
    }

    // Kit wheels (WheelValueListener, WheelRepeatAction, WheelProgressUpdater and the SecondWheel
    // twins): parameter 41 of the kit the wheel's section edits.
    /** Step editing: the wheels then leave the value where it is */
    public boolean advancedMode;
    /** The kit panel's two sections the wheels act on, while they show */
    public ButtonGroup2 activeSection;
    public ButtonGroup2 boardB;

    /** The first wheel edits the selected track */
    public static Sequencer getSequencerForWheel(SynthPanelController controller) {
        return controller.getSelectedTrack();
    }

    /** The second wheel edits the audio track selected before */
    public static Sequencer getSecondSequencerForWheel(SynthPanelController controller) {
        return controller.audioTracks[controller.lastAudio];
    }

    /**
     * Sets a parameter of the kit of audio track channel; publish also sends it over MIDI. step
     * is -999 for the kit's own value, the only value a kit parameter has.
     */
    public void applyTrackStep(int channel, int param, byte value, boolean publish, int step) {
        Sequencer track = audioTracks[channel];
        DrumKitInstrument kit = (DrumKitInstrument) ((ChannelDevice) track.activePattern).params.parameters;
        kit.setValue(param, value);
        kit.notifyParamChanged(param);
        if (publish) {
            track.sendSynthControl(channel, param, value, -1, -1, false);
        }
        markModified();
    }

    public void updateProgress2(ButtonGroup2 section) {
        section.controls.refresh();
    }

    // SoundSetController and ExportController: file, scene, slot and export jobs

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

    // BaseTrackPage, ButtonGridScreen: the pattern-settings and pad pages' views, bound while a
    // page is up. A tap on an instrument track's button acts by mixerMode (0 mute, 1 play its
    // sound, 2 select, 3 play and select, 4 solo), on a kit track's by layoutMode (1 mute, 2 solo,
    // 3 select); a pad is an instrument track, and a tap on it acts by pageSize as by mixerMode.
    /** The twelve instrument tracks the track buttons show: 0 the first twelve, 1 the next */
    public int bankIndex;
    public int mixerMode = 2;
    public int layoutMode = 3;
    /** The bank of instrument tracks the pad grid shows, in grids of AppFlags2.gridSize */
    public int bankOffset;
    public int pageSize = 2;
    public Knob[] padViews;
    public ChannelProcessor[] stepCells;
    public DeferredLabelButton header;
    public FxController transport;
    public MainLayoutHolder boundRow;
    public Knob[] stepButtons2;
    public DeferredLabelButton pageButton;
    public SettingsMenuState menuState;

    public void setPadViews(Knob[] knobs) {
        padViews = knobs;
        for (int i = 0; i < knobs.length; i++) {
            final int index = bankIndex * 12 + i;
            if (knobs[i].active) {
                knobs[i].button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onInstrumentTap(index, mixerMode);
                    }
                });
            }
        }
        showTrackStates();
    }

    public void bindStepCells(ChannelProcessor[] cells) {
        stepCells = cells;
        for (int i = 0; i < cells.length; i++) {
            final int index = i;
            if (cells[i].active) {
                cells[i].button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onAudioTap(index);
                    }
                });
            }
        }
        showTrackStates();
    }

    public void onInstrumentTap(int index, int mode) {
        Sequencer track = instrumentTracks[index];
        switch (mode) {
            case 0:
                track.muted = !track.muted;
                updateInstrumentVisibility(index);
                break;
            case 1:
                sendInstrumentEvent(index, (byte) 100, false);
                break;
            case 3:
                sendInstrumentEvent(index, (byte) 100, false);
                selectTrack(index, 0);
                break;
            case 4:
                setInstrumentSolo(index, !track.soloed);
                updateTrackVisibility();
                break;
            default:
                selectTrack(index, 0);
        }
        refreshTrack(0, index);
        showTrackStates();
    }

    public void onAudioTap(int index) {
        Sequencer track = audioTracks[index];
        if (layoutMode == 1) {
            track.muted = !track.muted;
            updateAudioVisibility(index);
        } else if (layoutMode == 2) {
            setAudioSolo(index, !track.soloed);
            updateTrackVisibility();
        } else {
            selectTrack(index, 1);
        }
        refreshTrack(1, index);
        showTrackStates();
    }

    /**
     * Shows each bound track button's and pad's state: on for the selected track, the play art
     * for a playing instrument track.
     */
    public void showTrackStates() {
        if (padViews != null) {
            for (int i = 0; i < padViews.length; i++) {
                int index = bankIndex * 12 + i;
                if (index < instrumentTracks.length) {
                    Sequencer track = instrumentTracks[index];
                    padViews[i].showState(selectedInstrument == index, track.soloed, track.muted, track.playing);
                    if (padViews[i].active) {
                        padViews[i].setLabel(((TrackInfo) track.activePattern).params.getName());
                    }
                }
            }
        }
        if (stepCells != null) {
            for (int i = 0; i < stepCells.length && i < audioTracks.length; i++) {
                stepCells[i].showState(selectedAudio == i, audioTracks[i].soloed, audioTracks[i].muted);
                if (stepCells[i].active) {
                    stepCells[i].setLabel(((TrackInfo) audioTracks[i].activePattern).params.getName());
                }
            }
        }
        if (stepButtons2 != null) {
            for (int i = 0; i < stepButtons2.length; i++) {
                int index = i + stepButtons2.length * bankOffset;
                if (index < instrumentTracks.length) {
                    Sequencer track = instrumentTracks[index];
                    stepButtons2[i].showState(selectedInstrument == index, track.soloed, track.muted, track.playing);
                }
            }
        }
    }

    public void setMixerMode(int mode) {
        mixerMode = mode;
        if (header != null) {
            showHint(header, mode);
        }
    }

    public int nextMode() {
        return (mixerMode + 1) % 5;
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
        if (transport != null) {
            transport.showMode(mode);
        }
    }

    public int nextCycleValue() {
        return layoutMode % 3 + 1;
    }

    public void bindHeader2(DeferredLabelButton button) {
        header = button;
        showHint(button, mixerMode);
    }

    public void bindTransport(FxController controller) {
        transport = controller;
        controller.showMode(layoutMode);
    }

    /**
     * Shows hint 0 to 4 of a mode button.
     */
    public static void showHint(DeferredLabelButton button, int hint) {
        switch (hint) {
            case 0:
                button.showFirstHint();
                break;
            case 1:
                button.showSecondHint();
                break;
            case 2:
                button.showThirdHint();
                break;
            case 3:
                button.showFourthHint();
                break;
            default:
                button.showFifthHint();
        }
    }

    /**
     * Binds the pattern-settings row to the selected track's pattern: the step toggles switch its
     * swing flags, the value buttons and main bar its swing, the step buttons and second bar its
     * bar count, the toggle arrows its rate.
     */
    public void bindListeners(final MainLayoutHolder row) {
        boundRow = row;
        for (int i = 0; i < row.toggleButtons.length; i++) {
            final int step = i;
            row.toggleButtons[i].button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editPattern(0, ((CompoundButton) v).isChecked() ? 1 : 0, step);
                }
            });
        }
        bindStepButton(row.valueDownButton, 1, -1);
        bindStepButton(row.valueUpButton, 1, 1);
        bindStepButton(row.stepDownButton, 2, -1);
        bindStepButton(row.stepUpButton, 2, 1);
        bindStepButton(row.toggleDownButton, 3, -1);
        bindStepButton(row.toggleUpButton, 3, 1);
        row.mainSeekBar.setMax(25);
        row.mainSeekBar.setOnSeekBarChangeListener(new SeekListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    Sequencer track = getSelectedTrack();
                    editPattern(1, 50 + progress - track.getSwing(), 0);
                }
            }
        });
        row.secondarySeekBar.setMax(7);
        row.secondarySeekBar.setOnSeekBarChangeListener(new SeekListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    Sequencer track = getSelectedTrack();
                    editPattern(2, 1 + progress - track.getPatternSteps(), 0);
                }
            }
        });
        activateEditing();
    }

    public void bindStepButton(View button, final int setting, final int delta) {
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editPattern(setting, delta, 0);
            }
        });
    }

    /** The rates a pattern can take, in order */
    public static final int[] RATES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 16};

    /**
     * Changes the selected track's pattern: setting 0 sets step's swing flag to value (1 on),
     * 1 moves the swing by value, 2 the bar count, 3 the rate to the next or previous one.
     */
    public void editPattern(int setting, int value, int step) {
        Sequencer track = getSelectedTrack();
        if (track == null || (track.type != 0 && track.type != 1)) {
            return;
        }
        switch (setting) {
            case 0:
                track.setEnabledFlag(value == 1, step);
                break;
            case 1:
                track.setSwing(track.getSwing() + value);
                break;
            case 2:
                track.setChannelCount(track.getPatternSteps() + value);
                break;
            default:
                int rate = Arrays.binarySearch(RATES, track.getRate()) + value;
                if (rate >= 0 && rate < RATES.length) {
                    track.changeResolution(RATES[rate], true);
                }
        }
        applyModeLayout(true);
    }

    /**
     * Shows the selected pattern's settings on the bound row, and marks the song changed when
     * asked.
     */
    public void applyModeLayout(boolean changed) {
        if (changed) {
            markModified();
        }
        MainLayoutHolder row = boundRow;
        Sequencer track = getSelectedTrack();
        if (row == null || track == null || (track.type != 0 && track.type != 1)) {
            return;
        }
        int rate = track.getRate();
        boolean[] flags = track.getEnabledFlags();
        for (int i = 0; i < row.toggleButtons.length; i++) {
            row.toggleButtons[i].button.setChecked(flags[i]);
            row.toggleButtons[i].button.setEnabled(i < Limits.periodCount(rate));
        }
        row.valueText.setText(String.valueOf(track.getSwing()));
        row.mainSeekBar.setProgress(track.getSwing() - 50);
        row.stepText.setText(String.valueOf(track.getPatternSteps()));
        row.secondarySeekBar.setProgress(track.getPatternSteps() - 1);
        row.toggleTitle.setText(String.valueOf(rate));
        row.timeSigText.setText(PatternOps.describe(track.getPatternWidth(), rate));
        activateEditing();
    }

    /**
     * A locked pattern takes no edits from the bound row.
     */
    public void activateEditing() {
        MainLayoutHolder row = boundRow;
        Sequencer track = getSelectedTrack();
        if (row == null || track == null || (track.type != 0 && track.type != 1)) {
            return;
        }
        PatchState params = ((TrackInfo) track.activePattern).params;
        boolean editable = !(params instanceof ModeSetting ? ((ModeSetting) params).locked
                : ((ChannelParams) params).locked);
        View[] controls = {row.valueDownButton, row.valueUpButton, row.stepDownButton, row.stepUpButton,
                row.toggleDownButton, row.toggleUpButton, row.mainSeekBar, row.secondarySeekBar, row.timeSigButton};
        for (View control : controls) {
            control.setEnabled(editable);
        }
    }

    public void clearViews() {
        padViews = null;
        stepCells = null;
        header = null;
        transport = null;
        boundRow = null;
    }

    /**
     * Drops the redraws still pending for the pages.
     */
    public void clearData() {
        refreshTracks.clear();
    }

    /**
     * Binds the pad page's mode button, which shows the page (what a tap does), and its menu: the
     * hold switch queues pattern changes to the bar end, the option steps the grid through 6, 12
     * and 24 pads (kept in the preferences) and has the page rebuild it.
     */
    public void attachPanel(final DeferredLabelButton button, final SettingsMenuState menu) {
        pageButton = button;
        menuState = menu;
        menu.toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setQueueEnabled(!queueEnabled, true);
                menu.toggleButton.setVirtualOn(queueEnabled);
            }
        });
        menu.toggleButton.setVirtualOn(queueEnabled);
        menu.optionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppFlags2.gridSize = AppFlags2.gridSize == 6 ? 12 : AppFlags2.gridSize == 12 ? 24 : 6;
                PreferenceStore.PreferencesAccess.Editor prefs = PreferenceStore.get(v.getContext()).edit();
                prefs.putInt("padGridSize", AppFlags2.gridSize);
                prefs.apply();
                menu.optionButton.setText(gridSizeLabel(menu));
                button.handler.sendEmptyMessage(0);
            }
        });
        menu.optionButton.setText(gridSizeLabel(menu));
        showHint(button, pageSize);
    }

    public static String gridSizeLabel(SettingsMenuState menu) {
        return AppFlags2.gridSize == 6 ? menu.firstLabel
                : AppFlags2.gridSize == 12 ? menu.secondLabel : menu.thirdLabel;
    }

    public void bindStepButtons2(Knob[] pads) {
        stepButtons2 = pads;
        for (int i = 0; i < pads.length; i++) {
            final int index = i + pads.length * bankOffset;
            if (pads[i].active) {
                pads[i].button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onInstrumentTap(index, pageSize);
                    }
                });
            }
        }
        showTrackStates();
    }

    /**
     * Sets what a tap on a pad does, 0 to 4 as mixerMode.
     */
    public void setPage2(int page) {
        pageSize = page;
        if (pageButton != null) {
            showHint(pageButton, page);
        }
    }

    public int nextStep() {
        return (pageSize + 1) % 5;
    }

    public void detachViews() {
        stepButtons2 = null;
        pageButton = null;
        menuState = null;
    }

    // ControlPanelBase: the master page. Its rows show the pattern sets and slots of the effect
    // track (group 2), the send track (group 3) and the master track (group 4), and the scenes;
    // the insert menu (kind 3) edits the effect track's three effects, the send menu (kind 2)
    // the send track's two. Meters show each track's sounding velocity.
    /**
     * The options an effect slot gets with a new effect, [kind][0][slot]: bit 0 on, bit 1
     * inverted, the rest the mode.
     */
    public final int[][][] defaultFlags = {{}, {}, {{1, 1}}, {{0, 13, 1}}};
    public PulseGenerator sendRow;
    public Overlay effectRow;
    public SeekBarPanel masterRow;
    public EditorHolder sceneRow;
    public MeterPanelView meterRow;
    public final PadGroup[][] slotPads = new PadGroup[4][];
    public ColumnData menuColumn;
    public RowData[] channelRows;
    /** The master channel soloed in the channel menu, -1 for none */
    public int soloChannel = -1;

    public final Runnable meterUpdater = new Runnable() {
        public void run() {
            MeterPanelView meters = meterRow;
            if (meters != null) {
                showLevels(meters.meterBars, instrumentTracks);
                showLevels(meters.meterBarsAlt, audioTracks);
                meters.horizontalMeter.setProgress(100 + (level(audioTracks) - level(instrumentTracks)) * 100 / 127);
                ColumnData column = menuColumn;
                if (column != null) {
                    column.meterBar.setProgress(level(tracks) * column.meterBar.getMax() / 127);
                }
                meters.rootView.postDelayed(this, 100L);
            }
        }
    };

    public void bindPanels(PulseGenerator knobRow, Overlay faderRow, SeekBarPanel sendRow, EditorHolder editorHolder,
            MeterPanelView meterPanelView, Handler handler) {
        this.sendRow = knobRow;
        effectRow = faderRow;
        masterRow = sendRow;
        sceneRow = editorHolder;
        meterRow = meterPanelView;
        if (knobRow == null) {
            return;
        }
        bindGroupButtons(knobRow.buttons, 3);
        bindGroupButtons(faderRow.buttons, 2);
        bindGroupButtons(sendRow.buttons, 4);
        bindGroupButtons(editorHolder.buttons, -1);
        showRows();
        meterPanelView.rootView.removeCallbacks(meterUpdater);
        meterPanelView.rootView.post(meterUpdater);
    }

    /**
     * The group buttons pick the pattern set a row shows and its track plays; the scene row's
     * (group -1) only page through the scenes.
     */
    public void bindGroupButtons(final ButtonGroup buttons, final int group) {
        CustomButton[] groupButtons = {buttons.button1, buttons.button2, buttons.button3, buttons.button4};
        for (int i = 0; i < groupButtons.length; i++) {
            final int page = i;
            groupButtons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttons.page = page;
                    if (group != -1) {
                        selectPatternSet(-1, group, page);
                    }
                    showRows();
                }
            });
        }
        if (group != -1) {
            buttons.page = Math.max(0, getTrack(-1, group).activeIndex) / buttons.slots.length;
        }
    }

    /**
     * Shows the rows' slots (a scene is a slot all tracks play) and which row is selected.
     */
    public void showRows() {
        if (sendRow == null) {
            return;
        }
        showSlots(sendRow.buttons, controlTrack);
        showSlots(effectRow.buttons, envelopeTrack);
        showSlots(masterRow.buttons, masterTrack);
        showSlots(sceneRow.buttons, null);
        updateDetailView();
    }

    public void showSlots(ButtonGroup buttons, Sequencer track) {
        Drawable[][] groupArt = {{buttons.offDrawable1, buttons.onDrawable1}, {buttons.offDrawable2, buttons.onDrawable2},
                {buttons.offDrawable3, buttons.onDrawable3}, {buttons.offDrawable4, buttons.onDrawable4}};
        CustomButton[] groupButtons = {buttons.button1, buttons.button2, buttons.button3, buttons.button4};
        for (int i = 0; i < groupButtons.length; i++) {
            groupButtons[i].setBackground(groupArt[i][buttons.page == i ? 1 : 0]);
        }
        int active = track == null ? getCommonActiveIndex() : track.activeIndex;
        for (int i = 0; i < buttons.slots.length; i++) {
            ButtonSlot slot = buttons.slots[i];
            int index = buttons.page * buttons.slots.length + i;
            Drawable art = slot.offDrawable;
            if (index >= Limits.patternSlots) {
                art = slot.disabledDrawable;
            } else if (index == active) {
                art = slot.onDrawable;
            } else if (track != null && track.switchQueued && track.nextSwitch.pattern == index) {
                art = !track.nextSwitch.armed ? slot.eopDrawable
                        : track.nextSwitch.keepPosition ? slot.eobkpDrawable : slot.eobDrawable;
            }
            slot.button.setBackground(art);
            slot.button.setEnabled(index < Limits.patternSlots);
        }
    }

    public void showLevels(VerticalProgressBar[] bars, Sequencer[] tracks) {
        for (int i = 0; i < bars.length; i++) {
            bars[i].setProgress(i < tracks.length ? level(tracks[i]) * bars[i].getMax() / 127 : 0);
        }
    }

    /** The velocity of the note a track's sound plays, 0 when silent */
    public static int level(Sequencer track) {
        Instrument sound = track.instrument;
        return sound == null || sound.note == -1 ? 0 : sound.velocity;
    }

    public static int level(Sequencer[] tracks) {
        int sum = 0;
        for (Sequencer track : tracks) {
            sum += level(track);
        }
        return tracks.length == 0 ? 0 : sum / tracks.length;
    }

    public void setSendEffect(int slot, byte effect, int control) {
        setEffect(getSequenceArray(slot, 2)[slot], effect, control);
    }

    public void setInsertEffect(int slot, byte effect, int control) {
        setEffect(getSequenceArray(slot, 3)[slot], effect, control);
    }

    /**
     * Puts effect (its position in the effect list) into the module, or empties it for -1. The
     * choice is published as the given control of the master port.
     */
    public void setEffect(VoiceChannel module, int effect, int control) {
        module.effect = effect < 0 ? null : module.fxSlot.find(EfxManager.effects.get(effect).name);
        masterTrack.sendMasterControl(control, (byte) effect, -1, -1, false);
        markModified();
    }

    /**
     * Gives the module its options from flags and synced, off while it has no effect, and shows
     * its effect on the pad.
     */
    public void applySlotSettings(PadGroup pad, VoiceChannel module, int flags, boolean synced) {
        module.setOptions((flags & 1) != 0 && module.effect != null, synced, (flags & 2) != 0, flags >> 2);
        pad.showEffect(module.effect == null ? null : module.effect.info.name);
    }

    public void bindSlotControls(SlotHeader header, PadGroup[] pads, int kind) {
        slotPads[kind] = pads;
        refreshNoteGrid(kind);
    }

    /**
     * Shows the effects of kind's modules on the menu's pads.
     */
    public void refreshNoteGrid(int kind) {
        PadGroup[] pads = slotPads[kind];
        if (pads != null) {
            VoiceChannel[] modules = getSequenceArray(0, kind);
            for (int i = 0; i < pads.length; i++) {
                pads[i].showEffect(modules[i].effect == null ? null : modules[i].effect.info.name);
            }
        }
    }

    /**
     * The send row's meter shows how many of the send effects are on.
     */
    public void updateBusMeter() {
        if (sendRow != null) {
            VoiceChannel[] sends = getSequenceArray(0, 2);
            int on = 0;
            for (VoiceChannel send : sends) {
                on += send.fxSlot.active ? 1 : 0;
            }
            sendRow.meter.setProgress(on * sendRow.meter.getMax() / sends.length);
        }
    }

    /**
     * Hands the insert effects' switches and values to the effect processor; the pattern sends
     * them again with its next step.
     */
    public void applyEffects() {
        EnvelopeModule pattern = (EnvelopeModule) envelopeTrack.activePattern;
        for (int i = 0; i < pattern.modules.length; i++) {
            VoiceChannel module = pattern.modules[i];
            module.defaults[2] = (byte) (module.fxSlot.active ? 127 : 0);
            for (int param = 0; param < module.paramCount; param++) {
                pattern.processor.setValue(1 + i * 5 + param, module.defaults[param]);
            }
        }
        pattern.refresh = true;
    }

    /**
     * Copies every track's playing pattern into one slot after the highest one playing, so the
     * scene of that slot plays them all again.
     */
    public void snapshotPatternsToScene() {
        int scene = 0;
        for (Sequencer track : tracks) {
            scene = Math.max(scene, track.activeIndex + 1);
        }
        scene = Math.min(scene, Limits.patternSlots - 1);
        for (Sequencer track : tracks) {
            track.activePattern.commit();
            track.storePattern(PatternCopier.duplicate(track.activePattern), scene);
        }
        markModified();
        showRows();
    }

    /**
     * Shows the selected row's name on the meter row.
     */
    public void updateDetailText() {
        if (meterRow != null) {
            int group = getSelectedTrackGroup();
            CounterListener row = group == 2 ? effectRow : group == 3 ? sendRow : group == 4 ? masterRow : null;
            meterRow.valueText.setText(row == null ? "" : row.titleText.getText());
        }
    }

    /**
     * Marks the select button of the selected row.
     */
    public void updateDetailView() {
        if (sendRow != null) {
            int group = getSelectedTrackGroup();
            sendRow.selectButton.setVirtualOn(group == 3);
            effectRow.selectButton.setVirtualOn(group == 2);
            masterRow.selectButton.setVirtualOn(group == 4);
        }
    }

    public void clearEffectSlot(int kind) {
        channelRows = null;
    }

    public void clearCellSlot(int kind) {
        slotPads[kind] = null;
    }

    public void clearClipSlot(int kind) {
        menuColumn = null;
    }

    public void releaseHandles() {
        if (meterRow != null) {
            meterRow.rootView.removeCallbacks(meterUpdater);
        }
        sendRow = null;
        effectRow = null;
        masterRow = null;
        sceneRow = null;
        meterRow = null;
    }

    /**
     * Binds the channel menu: row r is master channel r, whose volume, pan, send and on switch
     * are values 4r to 4r + 3 of the control track's main lane; its solo goes out as the
     * channel's control 4. The column's fader is the effect track's main value.
     */
    public void bindChannelControls(final RowData[] rows, ColumnData column, int kind) {
        channelRows = rows;
        final LfoModule pattern = (LfoModule) controlTrack.activePattern;
        for (int i = 0; i < rows.length; i++) {
            final int channel = i;
            bindLaneBar(rows[i].volumeBar, pattern, pattern.main, i * 4, rows[i].valueView);
            bindLaneBar(rows[i].panBar, pattern, pattern.main, i * 4 + 1, rows[i].valueView);
            bindLaneBar(rows[i].sendBar, pattern, pattern.main, i * 4 + 2, rows[i].valueView);
            rows[i].muteToggle.setChecked(pattern.main.defaults[i * 4 + 3] != 0);
            rows[i].muteToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setLaneValue(controlTrack.activePattern, pattern.main, channel * 4 + 3,
                            ((CompoundButton) v).isChecked() ? 127 : 0);
                }
            });
            if (rows[i].soloOnLabel != null) {
                rows[i].soloButton.setText(soloChannel == i ? rows[i].soloOnLabel : rows[i].soloOffLabel);
                rows[i].soloButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        soloChannel = soloChannel == channel ? -1 : channel;
                        for (int r = 0; r < rows.length; r++) {
                            masterTrack.sendMasterChannelControl(4, (byte) (soloChannel == r ? 127 : 0), r, -1, -1);
                            if (rows[r].soloOnLabel != null) {
                                rows[r].soloButton.setText(soloChannel == r ? rows[r].soloOnLabel : rows[r].soloOffLabel);
                            }
                        }
                    }
                });
            }
        }
        bindButtonRow(column, kind);
    }

    public void bindButtonRow(ColumnData column, int kind) {
        menuColumn = column;
        EnvelopeModule effects = (EnvelopeModule) envelopeTrack.activePattern;
        bindLaneBar(column.volumeBar, effects, effects.main, 0, null);
    }

    public void bindLaneBar(SeekBar bar, final CopySource pattern, final ParamRef lane, final int param,
            final TextView value) {
        bar.setMax(127);
        bar.setProgress(lane.defaults[param]);
        bar.setOnSeekBarChangeListener(new SeekListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setLaneValue(pattern, lane, param, progress);
                    if (value != null) {
                        value.setText(String.valueOf(progress));
                    }
                }
            }
        });
    }

    /**
     * A lane's base value; the pattern sends it again with its next step.
     */
    public void setLaneValue(CopySource pattern, ParamRef lane, int param, int value) {
        lane.edit[param] = (byte) value;
        lane.defaults[param] = (byte) value;
        pattern.refresh = true;
        markModified();
    }
}
