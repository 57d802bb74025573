package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A track or pad button that can also show that its sound is playing: each state then has its
 * combination with the play-sound art.
 */
public class Knob extends ChannelProcessor {
    public Drawable playSoundOffDrawable;
    public Drawable playSoundOnDrawable;
    public Drawable playSoundSoloDrawable;
    public Drawable playSoundMuteDrawable;
    public Drawable playSoundOnAndSoloDrawable;
    public Drawable playSoundOnAndMuteDrawable;

    public Knob(int maxLabelLength) {
        super(maxLabelLength);
    }

    public void showState(boolean on, boolean solo, boolean mute, boolean playing) {
        if (!playing) {
            showState(on, solo, mute);
        } else if (active) {
            pendingBackground = solo ? (on ? playSoundOnAndSoloDrawable : playSoundSoloDrawable)
                    : mute ? (on ? playSoundOnAndMuteDrawable : playSoundMuteDrawable)
                    : on ? playSoundOnDrawable : playSoundOffDrawable;
            button.post(stateUpdater);
        }
    }
}
