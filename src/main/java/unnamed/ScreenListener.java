package unnamed;

import android.content.Intent;

/**
 * A screen's second listener beside its child screen: it hears the screen's end, the results and
 * permission answers, and the request for the settings.
 */
public interface ScreenListener {
    void onDestroy();

    void onSettingsRequested();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void handleControlState(int controlId, boolean granted);
}
