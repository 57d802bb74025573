package com.jalvilix.audio.composer;

/**
 * Stand-in for the audio library's sequencer event: one message of an event block, addressed to a
 * parameter holder by its id. type 0 is a note (enabled on or off, value the note, -1 for the
 * holder's own), 3 a byte parameter and 4 a hires parameter (controller the index, value the value).
 */
public class SequencerEvent {
    public int type;
    public int controller;
    public int value;
    public int target;
    public boolean enabled;
    public int velocity;
    public int channel;
}
