/*
 * A BaseScreen that, once attached, creates a child panel through PanelFactory from its activity
 * and layoutId and attaches it to the same container.
 */
package unnamed;

import android.view.ViewGroup;

import com.jalvilix.gstompercommon.GprdBaseActivity;

public class SubPanel extends BaseScreen {
    public SubPanel(GprdBaseActivity owner, int mode) {
        super(owner, mode);
    }

    @Override
    public void attachToGroup(ViewGroup container) {
        super.attachToGroup(container);
        this.childScreen = PanelFactory.createPanel(this.activity, this.layoutId);
        this.childScreen.attachToGroup(container);
    }
}
