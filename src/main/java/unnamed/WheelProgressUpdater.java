/*
 * Runnable that shows the wheel's position as a value, progress minus 100 so that 100 reads as 0
 * and 135 as 35, then refreshes the controls of the controller's activeSection when it is
 * non-null.
 */
package unnamed;

import com.jalvilix.android.common.seekbar.VerticalWheel;

public class WheelProgressUpdater implements Runnable {
    public final WheelValueListener listener;
    public final VerticalWheel wheel;

    public WheelProgressUpdater(WheelValueListener listener, VerticalWheel wheel) {
        this.wheel = wheel;
        this.listener = listener;
    }

    @Override
    public void run() {
        int progress = wheel.getProgress();
        wheel.setValueText(TimeFormat.format(progress - 100));
        ButtonGroup2 buttonGroup2 = listener.panelController.activeSection;
        if (buttonGroup2 != null) {
            buttonGroup2.controls.refresh();
        }
    }
}
