package unnamed;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.view.CustomButton;

/**
 * The mode button of the kit tracks' buttons: it shows what a tap on a kit track does.
 */
public class FxController {
    public CustomButton button;
    public Drawable muteDrawable;
    public Drawable soloDrawable;
    public Drawable onDrawable;
    public String muteLabel;
    public String soloLabel;
    public String onLabel;
    public Drawable pendingBackground;
    public String pendingLabel;

    public final Runnable updater = new Runnable() {
        public void run() {
            button.setBackground(pendingBackground);
            button.setText(pendingLabel);
        }
    };

    /**
     * Mode 1 is mute, 2 solo and 3 select (on).
     */
    public void showMode(int mode) {
        pendingBackground = mode == 1 ? muteDrawable : mode == 2 ? soloDrawable : onDrawable;
        pendingLabel = mode == 1 ? muteLabel : mode == 2 ? soloLabel : onLabel;
        button.post(updater);
    }
}
