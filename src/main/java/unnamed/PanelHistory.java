package unnamed;

import com.jalvilix.gstompercommon.BaseActivity;
import com.jalvilix.gstompercommon.GprdBaseActivity;

/**
 * The panels the portrait host showed last. A later open of the host takes the left panel from
 * here when its own choice does not fit the song's mode.
 */
public class PanelHistory {
    public static int leftPanelType;

    /**
     * Records the left panel the activity's portrait host shows now.
     */
    public void update(BaseActivity activity) {
        ViewPanelManager host = ((GprdBaseActivity) activity).primaryScreen;
        if (host != null && host.leftPanel != null) {
            leftPanelType = host.leftPanel.layoutId;
        }
    }
}
