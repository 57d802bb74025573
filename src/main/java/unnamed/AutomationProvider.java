package unnamed;

/**
 * Links the volume faders: while one fader moves, the others follow it by the same amount. A
 * fader may not move when its step carries automation or its level is 0.
 */
public abstract class AutomationProvider {
    /** The level the moving fader started from; 0 while no linked move is under way */
    public int linkedValue;

    /** The automation value of the step for the target, -128 for none */
    public abstract byte getAutomationValue(int relativeStep, CellState target, int track);

    public abstract boolean isLinked();

    public abstract VolumeTarget[] getVolumeTargets();

    public abstract PanTarget[] getPanTargets();

    public abstract void applyMove(int currentVolTarget, int currentPanTarget);

    /** An instrument track's level, or the level of pad track of a kit */
    public int readVolume(CellState target, int track) {
        if (target instanceof VolumeTarget) {
            return ((VolumeTarget) target).level;
        }
        return ((PanTarget) target).levels[track];
    }
}
