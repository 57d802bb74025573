package com.jalvilix.audio.efx;

/**
 * Stand-in for the audio library's effect renderer: its light mode switch, which a renderer reads
 * to run cheaper effects.
 */
public class EffectEngine {
    public static boolean lightMode;
}
