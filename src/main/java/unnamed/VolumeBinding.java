package unnamed;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The tempo popup's label and fine seek bar.
 */
public class VolumeBinding {
    public TextView label;
    public SeekBar seekBar;

    public void refresh(float tempo) {
        label.setText(TimeFormat.format(tempo));
    }
}
