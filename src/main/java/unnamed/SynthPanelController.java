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
}
