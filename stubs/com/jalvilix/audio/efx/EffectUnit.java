package com.jalvilix.audio.efx;

/**
 * Stand-in for the audio library's effect slot: it is active when switched on, and find makes the
 * named effect from the effect list.
 */
public class EffectUnit {
    public boolean active;

    public boolean isActive() {
        return active;
    }

    public Effect find(String name) {
        for (EffectInfo info : EfxManager.effects) {
            if (info.name.equals(name)) {
                return new Effect(info);
            }
        }
        return null;
    }
}
