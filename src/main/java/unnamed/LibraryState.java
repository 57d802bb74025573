/*
 * Passes its arguments straight to Instrument.setup, adding no work of its own.
 */
package unnamed;

/**
 * The metronome's sound.
 */
public class LibraryState extends Instrument {
    public void init(int voices, int parameterCount, SourceHost host) {
        setup(voices, parameterCount, host);
    }
}
