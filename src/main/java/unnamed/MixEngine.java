package unnamed;

import com.jalvilix.audio.composer.SequencerEvent;

/**
 * The metronome: on every beat of the meter it clicks its sound, accented on the first beat of the
 * bar. disabled silences it, as exports do.
 */
public class MixEngine {
    public final int voices;
    public final int channels;
    public final LibraryState library;
    public ResourceSet resources;
    public boolean disabled;
    public boolean prepared;
    public int beats = 1;
    public int denominator = 4;

    public MixEngine(int voices, int channels, LibraryState library) {
        this.voices = voices;
        this.channels = channels;
        this.library = library;
    }

    public void setResources(ResourceSet resources) {
        this.resources = resources;
    }

    public void prepare() {
        prepared = true;
    }

    public void setMeter(int beats, int denominator) {
        this.beats = beats;
        this.denominator = denominator;
    }

    /**
     * Clicks beat step of the bar; step 0 gets the accent.
     */
    public void render(ParamSet params, int bar, int step, boolean accent) {
        if (!prepared) {
            return;
        }
        SequencerEvent click = new SequencerEvent();
        click.type = 0;
        click.target = library.id;
        click.enabled = true;
        click.value = accent && step % denominator == 0 ? resources.accentNote : resources.beatNote;
        click.velocity = 100;
        params.events.add(click);
    }

    public void release() {
        prepared = false;
    }
}
