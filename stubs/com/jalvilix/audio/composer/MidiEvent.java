package com.jalvilix.audio.composer;

import unnamed.MidiPort;

/**
 * Stand-in for the audio library's pooled MIDI event: a message scheduled for a step, with the
 * port and echo port it goes out on. recycle hands it back to its pool.
 */
public class MidiEvent {
    public int step;
    public int type;
    public int data1;
    public int data2;
    public MidiPort port;
    public MidiPort echoPort;
    public int offset;
    /** true while the event waits in no queue and its pool may hand it out again */
    public boolean recycled = true;

    public void recycle() {
        recycled = true;
    }
}
