package unnamed;

import android.graphics.Color;
import android.graphics.LightingColorFilter;

/**
 * The colours of waveforms, scopes and markers, and the tints of a load bar.
 */
public abstract class ColorFilters {
    public static final int FILTER_COUNT = 12;

    public static int backgroundColor() {
        return AppFlags.palette[1];
    }

    public static int textColor() {
        return AppFlags.textColors[2];
    }

    public static int secondaryScaleColor() {
        return AppFlags.palette[0];
    }

    public static int waveformColor() {
        return AppFlags.colors[2];
    }

    public static int phaseColor() {
        return AppFlags.colors[1];
    }

    public static int startColor() {
        return 0xFF40C040;
    }

    public static int endColor() {
        return 0xFFC04040;
    }

    public static int middleLineColor() {
        return AppFlags.colors[0];
    }

    /** The colour lightened halfway to white, keeping its alpha. */
    public static int highlight(int color) {
        return Color.argb(Color.alpha(color), (Color.red(color) + 255) / 2, (Color.green(color) + 255) / 2,
                (Color.blue(color) + 255) / 2);
    }

    /** Tints from green (no load) through yellow to red (full load). */
    public static LightingColorFilter[] createFilters() {
        LightingColorFilter[] filters = new LightingColorFilter[FILTER_COUNT];
        for (int i = 0; i < FILTER_COUNT; i++) {
            float f = i / (float) (FILTER_COUNT - 1);
            int red = (int) (255 * Math.min(1.0F, 2 * f));
            int green = (int) (255 * Math.min(1.0F, 2 * (1 - f)));
            filters[i] = new LightingColorFilter(Color.rgb(red, green, 0), 0);
        }
        return filters;
    }
}
