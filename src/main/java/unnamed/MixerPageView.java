package unnamed;

import android.view.ViewGroup;

import com.jalvilix.gstompercommon.GprdBaseActivity;

public class MixerPageView extends BasePageView {

  public MixerPageView(GprdBaseActivity activity, int aPageNr) {
    super(activity, aPageNr);
  }

  @Override
  public void attachViews(ViewGroup vg) {
    super.attachViews(vg);
    // A new panel is built on every attach, after the base has attached.
    panel = PanelFactory.createPanel(owner, panelId);
    panel.attachViews(vg);
  }

}
