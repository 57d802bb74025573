package unnamed;

import com.jalvilix.audio.efx.Effect;
import com.jalvilix.audio.efx.EffectUnit;

/**
 * A voice or effect module lane of five values: two amounts, a switch and two more amounts, with the
 * effect slot it drives. A tempo-synced module derives its period from the tempo.
 */
public class VoiceChannel extends ParamRef {
    public final EffectUnit fxSlot = new EffectUnit();
    public Effect effect;
    public boolean synced;
    public boolean inverted;
    public int mode;
    public long periodNanos;

    public VoiceChannel(int bars, int width, ValueLatch latch) {
        super(5, bars, width, latch);
    }

    public void setParams(int first, int second, boolean on, int third, int fourth) {
        defaults[0] = (byte) first;
        defaults[1] = (byte) second;
        defaults[2] = (byte) (on ? 127 : 0);
        defaults[3] = (byte) third;
        defaults[4] = (byte) fourth;
        System.arraycopy(defaults, 0, edit, 0, paramCount);
    }

    /**
     * enabled switches the effect slot on; mode picks the synced period in quarter beats, 0 for one.
     */
    public void setOptions(boolean enabled, boolean synced, boolean inverted, int mode) {
        fxSlot.active = enabled;
        this.synced = synced;
        this.inverted = inverted;
        this.mode = mode;
    }

    /**
     * One beat at the tempo, times (mode + 1) quarters: mode 3 at 120 BPM gives 5e8 ns.
     */
    public void updateTempo(float tempo) {
        periodNanos = (long) (6E10F / tempo / 4.0F * (mode + 1));
    }

    public void commitStepEdit() {
        commitEdit();
    }

    public void reset() {
        if (latch != null) {
            latch.reset();
        }
    }

    // Effect-slot menu (SlotSettingsPage): the edited value of param is taken over.

    /** into the base value */
    public void applyEditOne(int param) {
        defaults[param] = edit[param];
    }

    /** into the base value and every step */
    public void applyEditAll(int param) {
        applyEditOne(param);
        for (Step[] bar : cells) {
            for (Step cell : bar) {
                cell.values[param] = edit[param];
            }
        }
    }
}
