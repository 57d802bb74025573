package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.gstompercommon.GprdBaseActivity;

/**
 * The base of a host that shows panels in the slots of one layout: it makes each panel through
 * createPanel, puts its view into a slot's container and attaches it to the slot's controls.
 */
public abstract class PanelLayoutScreen {
    public final GprdBaseActivity owner;
    public final View rootView;
    /** what the activity shows */
    public final View contentView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public BaseView leftPanel;
    public BaseView mainPanel;
    public BaseView rightPanel;

    public PanelLayoutScreen(GprdBaseActivity activity, int layoutId) {
        this.owner = activity;
        this.rootView = LayoutInflater.from(activity).inflate(layoutId, null);
        this.contentView = rootView;
    }

    /** The panel of a panel id, or null for an id without one. */
    public abstract BaseView createPanel(int panelType);

    /** The tool panel of a panel id, shown in the fixed tool slot. */
    public abstract BaseView createToolPanel(int panelType);

    public void attachPanel(BaseView panel, ViewGroup container, ViewGroup view) {
        if (panel != null) {
            panel.owner = this.owner;
            container.addView(panel.view);
            panel.attachToGroup(view);
        }
    }

    public final void attachLeftPanel(ViewGroup container, ViewGroup view) {
        attachPanel(leftPanel, container, view);
    }

    public final void attachMainPanel(ViewGroup container, ViewGroup view) {
        attachPanel(mainPanel, container, view);
    }

    public final void attachRightPanel(ViewGroup container, ViewGroup view) {
        attachPanel(rightPanel, container, view);
    }

    public static void closePanel(BaseView panel) {
        if (panel != null) {
            panel.onPause();
            panel.onDestroy();
        }
    }

    public final void clearLeftPanel() {
        closePanel(leftPanel);
        leftPanel = null;
    }

    public final void clearMainPanel() {
        closePanel(mainPanel);
        mainPanel = null;
    }

    public final void clearRightPanel() {
        closePanel(rightPanel);
        rightPanel = null;
    }

    /**
     * Shows the layout once its panels are in place.
     */
    public void open(int panelType) {
        contentView.setVisibility(View.VISIBLE);
    }

    public void openPage(int panelType) {
        open(panelType);
    }

    public void release() {
        clearMainPanel();
        clearLeftPanel();
        clearRightPanel();
    }

    public void destroy() {
        release();
        handler.removeCallbacksAndMessages(null);
    }

    /** True when one of the panels handled the back press, the main panel first. */
    public boolean handleBack() {
        return (mainPanel != null && mainPanel.handleBackPressed())
                || (leftPanel != null && leftPanel.handleBackPressed())
                || (rightPanel != null && rightPanel.handleBackPressed());
    }

    /** True when the panel of that id is shown. */
    public boolean isControlHeld(int panelType) {
        return (mainPanel != null && mainPanel.layoutId == panelType)
                || (leftPanel != null && leftPanel.layoutId == panelType)
                || (rightPanel != null && rightPanel.layoutId == panelType);
    }
}
