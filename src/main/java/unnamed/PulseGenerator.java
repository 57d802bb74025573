package unnamed;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.rotaryknob.RotaryKnob;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;

/**
 * The master page's send row: a knob, a slider and a meter, and the buttons of the main and scene
 * menus with their art.
 */
public class PulseGenerator extends CounterListener {
    public RotaryKnob knob;
    public VerticalSeekBar seekBar;
    public VerticalProgressBar meter;
    public CustomButton menuButton;
    public CustomButton sceneButton;
    public Drawable menuBackground;
    public Drawable menuHighlight;
    public Drawable sceneBackground;
    public Drawable sceneHighlight;

    public PulseGenerator(int slotCount) {
        super(slotCount);
    }
}
