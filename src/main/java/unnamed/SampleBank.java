package unnamed;

/**
 * An oscillator's samples, one modifier for each pattern; activeIndex is the pattern that plays.
 */
public class SampleBank {
    public final Modifier[] samples;
    public int activeIndex;

    public SampleBank(int patterns) {
        samples = new Modifier[patterns];
        for (int i = 0; i < patterns; i++) {
            samples[i] = new Modifier();
            samples[i].bank = this;
            samples[i].index = i;
        }
    }

    public void select(int pattern) {
        activeIndex = pattern;
    }
}
