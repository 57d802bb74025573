package com.jalvilix.audio.efx;

/**
 * Stand-in for the audio library's effect description: its name, short name and the names of its
 * two controls, as plain data.
 */
public class EffectInfo {
    public final String name;
    public final String altName;
    public final String control1;
    public final String control2;

    public EffectInfo(String name, String altName, String control1, String control2) {
        this.name = name;
        this.altName = altName;
        this.control1 = control1;
        this.control2 = control2;
    }
}
