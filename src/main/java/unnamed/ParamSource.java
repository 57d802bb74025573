package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Values for the parameter tools: a lane of base values and step values that parameters are
 * copied into and taken from. The clipboard holds what was copied last; a new source holds the
 * defaults (base value 64, no step values).
 */
public class ParamSource {
    /** the parameters copied last (ParamRef.copyParam) */
    public static ParamSource clipboard = new ParamSource();

    public final ParamRef values = new ParamRef(64, 8, 16, null);

    /**
     * Puts the base value and the step values of param of lane into this source.
     */
    public void take(ParamRef lane, int param) {
        copy(lane, values, param, 0, 127, -1);
    }

    /**
     * Gives param of lane this source's base value and its step values in bar bank (every bar for
     * -1), kept within low and high.
     */
    public void applyTo(ParamRef lane, int param, int low, int bank, int high) {
        copy(values, lane, param, low, high, bank);
    }

    public static void copy(ParamRef from, ParamRef to, int param, int low, int high, int bank) {
        if (param >= from.paramCount || param >= to.paramCount) {
            return;
        }
        to.defaults[param] = to.edit[param] = (byte) Math.max(low, Math.min(high, from.defaults[param]));
        for (int bar = 0; bar < Math.min(from.cells.length, to.cells.length); bar++) {
            if (bank < 0 || bar == bank) {
                for (int step = 0; step < Math.min(from.cells[bar].length, to.cells[bar].length); step++) {
                    byte value = from.cells[bar][step].values[param];
                    to.cells[bar][step].values[param] = value == -128 ? value : (byte) Math.max(low, Math.min(high, value));
                }
            }
        }
    }

    /**
     * The text a parameter dialog shows before its list: where the values come from.
     */
    public static View createView(Context context, int textId) {
        TextView text = new TextView(context);
        text.setText(textId);
        int padding = (int) (12.0F * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        return text;
    }
}
