package unnamed;

/**
 * What a mixer fader sets: the level of an instrument track's sound (VolumeTarget) or of a kit's
 * pads (PanTarget).
 */
public interface CellState {
}
