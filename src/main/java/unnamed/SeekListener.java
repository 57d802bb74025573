package unnamed;

import android.widget.SeekBar;

/**
 * A seek bar listener that only needs to override what it uses.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
