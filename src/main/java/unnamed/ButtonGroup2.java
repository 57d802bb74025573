package unnamed;

import android.view.View;

/**
 * A section of the kit panel that a wheel edits: its controls are drawn again after a change.
 */
public class ButtonGroup2 {
    public final Controls controls = new Controls();

    public static class Controls {
        public View view;

        public void refresh() {
            if (view != null) {
                view.postInvalidate();
            }
        }
    }
}
