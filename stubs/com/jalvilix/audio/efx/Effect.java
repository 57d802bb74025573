package com.jalvilix.audio.efx;

/**
 * Stand-in for the audio library's effect instance: the effect an effect slot runs.
 */
public class Effect {
    public final EffectInfo info;
    public boolean enabled = true;

    public Effect(EffectInfo info) {
        this.info = info;
    }

    public EffectInfo getInfo() {
        return info;
    }
}
