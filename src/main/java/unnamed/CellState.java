package unnamed;

/**
 * What a mixer fader sets: the level of a track's sound (VolumeTarget) or of a kit's pads
 * (PanTarget).
 */
public abstract class CellState {
    /** The fader's level, 0..127 */
    public byte level = 100;
}
