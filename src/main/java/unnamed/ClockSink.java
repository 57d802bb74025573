/*
 * Holds the bottom bar's buttons and their backgrounds as public fields with no logic; nothing
 * here sets them, so each is null until assigned.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.ReleaseAwareButton;

/**
 * The bottom bar's buttons and their art, handed to the engine's keyboard panel.
 */
public class ClockSink {
    public CustomPaddingButton primaryButton;
    public CustomButton button1;
    public CustomButton button2;
    public CustomButton button3;
    public CustomButton button4;
    public CustomButton button5;
    public CustomPaddingButton menuButton;
    public ReleaseAwareButton playButton;
    public CustomToggleButton soloButton;
    public CustomToggleButton muteButton;
    /**
     * Buttons 1 and 3 each have a plain and a selected background; the other buttons have none
     * here.
     */
    public Drawable background1;
    public Drawable background1Sel;
    public Drawable background3;
    public Drawable background3Sel;
    /**
     * The play button has three backgrounds: normal, pressed and off.
     */
    public Drawable playBackground;
    public Drawable playBackgroundPressed;
    public Drawable playBackgroundOff;
}
