package unnamed;

import android.view.ViewGroup;

import com.jalvilix.gstompercommon.GprdBaseActivity;

public class SubPanel extends BasePanel {
    public SubPanel(GprdBaseActivity owner, int mode) {
        super(owner, mode);
    }

    /**
     * The child screen is created after super.attachView and attached to the same container,
     * chosen by screenId.
     */
    @Override
    public void attachView(ViewGroup container) {
        super.attachView(container);
        this.childScreen = PanelFactory.create(this.activity, this.screenId);
        this.childScreen.attachView(container);
    }
}
