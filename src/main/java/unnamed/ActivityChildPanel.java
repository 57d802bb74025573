package unnamed;

import android.view.ViewGroup;

import com.jalvilix.gstompercommon.GprdBaseActivity;

/**
 * Panel that creates a child panel on attach and attaches it to the same container.
 */
public class ActivityChildPanel extends ButtonGridScreen {

	public ActivityChildPanel(GprdBaseActivity activity, int childGridId) {
		super(activity, childGridId);
	}

	@Override
	public void attachToGroup(ViewGroup container) {
		super.attachToGroup(container);

		// The child is created on every attach and is added after this panel's own views.
		childScreen = PanelFactory.createPanel(activity, layoutId);

		childScreen.attachToGroup(container);
	}
}
