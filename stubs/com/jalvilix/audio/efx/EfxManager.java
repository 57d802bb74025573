package com.jalvilix.audio.efx;

import java.util.ArrayList;

/**
 * Stand-in for the audio library's effect registry: the effect list as plain data. reset puts the
 * built-in list back.
 */
public class EfxManager {
    public static final ArrayList<EffectInfo> effects = new ArrayList<>();

    static {
        reset();
    }

    public static void reset() {
        effects.clear();
        effects.add(new EffectInfo("Distortion", "Dist", "Drive", "Level"));
        effects.add(new EffectInfo("Single X-Delay", "Delay", "Time", "Feedback"));
        effects.add(new EffectInfo("LP Filter 12dB", "LP12", "Cutoff", "Resonance"));
    }
}
