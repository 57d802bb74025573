package unnamed;

import com.jalvilix.android.common.seekbar.HorizontalSeekBar;

/**
 * A listener of the sample editor's marker bars that only needs to override what it uses.
 */
public class SeekBarChangeListener implements HorizontalSeekBar.OnSeekBarChangeListener {

    public void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(HorizontalSeekBar seekBar) {
    }

    public void onStopTrackingTouch(HorizontalSeekBar seekBar) {
    }
}
