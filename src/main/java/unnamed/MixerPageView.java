/*
 * A screen page that, when it is attached to a view group, builds its child panel through
 * PanelFactory from the inherited owner and layoutId and attaches that panel to the same group.
 */
package unnamed;

import android.view.ViewGroup;

import com.jalvilix.gstompercommon.GprdBaseActivity;

public class MixerPageView extends BaseScreen {

  public MixerPageView(GprdBaseActivity activity, int aPageNr) {
    super(activity, aPageNr);
  }

  @Override
  public void attachToGroup(ViewGroup vg) {
    super.attachToGroup(vg);
    childScreen = PanelFactory.createPanel(owner, layoutId);
    childScreen.attachToGroup(vg);
  }

}
