/*
 * Runnable that shows the wheel's position as a value and refreshes the controller's boardB
 * controls. Progress minus 100 is shown, so progress 100 reads as 0 and 135 as 35; nothing is
 * refreshed while boardB is null.
 */
package unnamed;

import com.jalvilix.android.common.seekbar.VerticalWheel;

public class SecondWheelProgressUpdater implements Runnable {
    public final SecondWheelValueListener listener;
    public final VerticalWheel wheel;

    public SecondWheelProgressUpdater(SecondWheelValueListener listener, VerticalWheel wheel) {
        this.wheel = wheel;
        this.listener = listener;
    }

    @Override
    public void run() {
        int progress = wheel.getProgress();
        wheel.setValueText(TimeFormat.format(progress - 100));
        ButtonGroup2 buttonGroup2 = listener.panelController.boardB;
        if (buttonGroup2 != null) {
            buttonGroup2.controls.refresh();
        }
    }
}
