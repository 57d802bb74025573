/*
 * Builds and swaps the panels of a screen with three slots, top, middle and bottom, each holding a
 * main container and a sub container. Static ids record which slot each role uses, and
 * setMainViewPos reassigns them. Each set method clears the old panel, creates one with
 * createPanel, empties both views of its slot, attaches the new panel and makes it visible 100 ms
 * later. Setting the main, left or right panel also picks a companion through resolvePanelType for
 * the landscape bottom, landscape top or portrait top panel. open restores earlier modes, re-syncs
 * the song selection and picks the left panel from the selected track group.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.gstompercommon.GprdBaseActivity;

public abstract class ViewPanelManager extends PanelLayoutScreen {
    /**
     * Last main panel type actually built; being static, it outlives instances, and open rebuilds
     * it while it is nonzero.
     */
    public static int mainMode;
    /**
     * Position last given to setMainViewPos: 0 puts the main panel in the top slot, 1 in the
     * middle, anything else at the bottom.
     */
    public static int mainViewPos;

    /**
     * Last left and right panel types; 0 means none is recorded, and open then falls back to
     * defaults.
     */
    public static int leftMode;
    public static int rightMode;

    public BaseView portraitTopPanel;
    public BaseView portraitBottomPanel;

    public BaseView landscapeTopPanel;
    public BaseView landscapeBottomPanel;

    /**
     * Layout ids for each role, rewritten by setMainViewPos. Each companion always uses the sub
     * views of its partner's slot: portrait top with the right panel, landscape bottom with the
     * main panel, landscape top with the left panel.
     */
    public static int rightPanelContainerId;
    public static int rightPanelViewId;

    public static int portraitTopContainerId;
    public static int portraitTopViewId;

    public static int leftViewId;
    public static int leftContainerId;

    public static int landscapeTopContainerId;
    public static int landscapeTopViewId;

    public static int mainViewId;
    public static int mainContainerId;

    public static int landscapeBottomContainerId;
    public static int landscapeBottomViewId;

    public int lastMode = -1;

    private int lastBottomMode = -1;

    public GprdBaseActivity activity;

    static {
        // These defaults match setMainViewPos(2): right panel on top, left in the middle, main at
        // the bottom.
        mainViewPos = 2;
        rightPanelContainerId = ResourceIds2.topSlotContainer;
        rightPanelViewId = ResourceIds2.topSlotControls;
        portraitTopContainerId = ResourceIds2.topSlotSubContainer;
        portraitTopViewId = ResourceIds2.topSlotSubControls;
        leftViewId = ResourceIds2.middleSlotControls;
        leftContainerId = ResourceIds2.middleSlotContainer;
        landscapeTopContainerId = ResourceIds2.middleSlotSubContainer;
        landscapeTopViewId = ResourceIds2.middleSlotSubControls;
        mainViewId = ResourceIds2.bottomSlotControls;
        mainContainerId = ResourceIds2.bottomSlotContainer;
        landscapeBottomContainerId = ResourceIds2.bottomSlotSubContainer;
        landscapeBottomViewId = ResourceIds2.bottomSlotSubControls;
    }

    public ViewPanelManager(GprdBaseActivity activity) {
        super(activity, LayoutIds.panelScreen);
        this.activity = activity;
    }

    private void attachPortraitBottomPanel(ViewGroup container, ViewGroup view) {
        if (this.portraitBottomPanel != null) {
            this.portraitBottomPanel.owner = this.owner;
            // The panel takes this screen's owner first, then its view is added to the container
            // and it is bound to the controls view.
            container.addView(this.portraitBottomPanel.view);
            this.portraitBottomPanel.attachToGroup(view);
        }
    }

    private void reloadPortraitBottomPanel() {
        this.clearPortraitBottomPanel();
        // The tool panel always goes to the tool slot, whatever the main view position is.
        final BaseView bottomPanel = this.createToolPanel(ToastIds.BOTTOM_TOOL_PANEL);
        this.portraitBottomPanel = bottomPanel;
        if (bottomPanel != null) {
            ViewGroup panelViewContainer = (ViewGroup)this.rootView.findViewById(ResourceIds2.toolSlotControls);
            // Both the controls and the container are emptied before attaching, so views from an
            // earlier build do not stay beside the new panel.
            panelViewContainer.removeAllViews();
            ViewGroup panelView = (ViewGroup)this.rootView.findViewById(ResourceIds2.toolSlotContainer);
            panelView.removeAllViews();
            this.attachPortraitBottomPanel(panelView, panelViewContainer);
            // Visibility is set through the handler 100 ms later rather than at attach time; the
            // captured final reference keeps the task on this build's panel even if the field is
            // replaced before it runs.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(bottomPanel != null && bottomPanel.view != null) {
                        bottomPanel.view.setVisibility(View.VISIBLE);
                    }

                }
            }, 100L);
        }

    }

    /**
     * Reads the stored position with the current one as default, so a missing preference leaves
     * the layout as is; setMainViewPos runs only when the value differs.
     */
    public static void loadMainViewPos(Context context) {
        int loadedPos = PreferenceStore.get(context).getInt("portraitMainViewPos", getMainViewPos());
        if (loadedPos != getMainViewPos()) {
            setMainViewPos(loadedPos);
        }

    }

    // Reassigns the layout slots so that the main panel sits at the chosen position.
    public static void setMainViewPos(int pos) {
        mainViewPos = pos;
        // Example: pos 0 puts main top, right middle and left bottom; pos 1 puts right top, main
        // middle and left bottom; any other value, such as 5, is stored as given but uses the pos
        // 2 layout.
        switch (pos) {
            case 0:
                mainContainerId = ResourceIds2.topSlotContainer;
                mainViewId = ResourceIds2.topSlotControls;
                landscapeBottomContainerId = ResourceIds2.topSlotSubContainer;
                landscapeBottomViewId = ResourceIds2.topSlotSubControls;
                rightPanelContainerId = ResourceIds2.middleSlotContainer;
                rightPanelViewId = ResourceIds2.middleSlotControls;
                portraitTopContainerId = ResourceIds2.middleSlotSubContainer;
                portraitTopViewId = ResourceIds2.middleSlotSubControls;
                leftContainerId = ResourceIds2.bottomSlotContainer;
                leftViewId = ResourceIds2.bottomSlotControls;
                landscapeTopContainerId = ResourceIds2.bottomSlotSubContainer;
                landscapeTopViewId = ResourceIds2.bottomSlotSubControls;
                break;
            case 1:
                rightPanelContainerId = ResourceIds2.topSlotContainer;
                rightPanelViewId = ResourceIds2.topSlotControls;
                portraitTopContainerId = ResourceIds2.topSlotSubContainer;
                portraitTopViewId = ResourceIds2.topSlotSubControls;
                mainContainerId = ResourceIds2.middleSlotContainer;
                mainViewId = ResourceIds2.middleSlotControls;
                landscapeBottomContainerId = ResourceIds2.middleSlotSubContainer;
                landscapeBottomViewId = ResourceIds2.middleSlotSubControls;
                leftContainerId = ResourceIds2.bottomSlotContainer;
                leftViewId = ResourceIds2.bottomSlotControls;
                landscapeTopContainerId = ResourceIds2.bottomSlotSubContainer;
                landscapeTopViewId = ResourceIds2.bottomSlotSubControls;
                break;
            default:
                rightPanelContainerId = ResourceIds2.topSlotContainer;
                rightPanelViewId = ResourceIds2.topSlotControls;
                portraitTopContainerId = ResourceIds2.topSlotSubContainer;
                portraitTopViewId = ResourceIds2.topSlotSubControls;
                leftContainerId = ResourceIds2.middleSlotContainer;
                leftViewId = ResourceIds2.middleSlotControls;
                landscapeTopContainerId = ResourceIds2.middleSlotSubContainer;
                landscapeTopViewId = ResourceIds2.middleSlotSubControls;
                mainContainerId = ResourceIds2.bottomSlotContainer;
                mainViewId = ResourceIds2.bottomSlotControls;
                landscapeBottomContainerId = ResourceIds2.bottomSlotSubContainer;
                landscapeBottomViewId = ResourceIds2.bottomSlotSubControls;
        }

    }

    private void clearPortraitBottomPanel() {
        if (this.portraitBottomPanel != null) {
            // onPause runs before onDestroy, then the reference is dropped; each clear method in
            // this class uses that order.
            this.portraitBottomPanel.onPause();
            this.portraitBottomPanel.onDestroy();
            this.portraitBottomPanel = null;
        }

    }

    public static int getMainViewPos() {
        return mainViewPos;
    }

    // Picks the companion panel shown beside the given panel.
    private int resolvePanelType(int panelType) {
        if (panelType == ToastIds.MAIN_PANEL || panelType == ToastIds.MAIN_PANEL_ALTERNATE) {
            return ToastIds.DEFAULT_COMPANION_PANEL;
        }
        // All seven edit and mode panel types share EDIT_COMPANION_PANEL; types not named here
        // fall back to DEFAULT_COMPANION_PANEL like the main types.
        if (panelType == ToastIds.SHARED_EDIT_PANEL || panelType == ToastIds.MODE_ZERO_PANEL
                || panelType == ToastIds.MODE_ZERO_THIRD_PANEL || panelType == ToastIds.MODE_ZERO_SECOND_PANEL
                || panelType == ToastIds.MODE_ONE_PANEL || panelType == ToastIds.MODE_ONE_SECOND_PANEL
                || panelType == ToastIds.MODE_ONE_THIRD_PANEL) {
            return ToastIds.EDIT_COMPANION_PANEL;
        }
        if (panelType == ToastIds.DEFAULT_RIGHT_PANEL) {
            return ToastIds.RIGHT_COMPANION_PANEL;
        }
        return ToastIds.DEFAULT_COMPANION_PANEL;
    }

    public final void attachPortraitTopPanel(ViewGroup container, ViewGroup view) {
        if (this.portraitTopPanel != null) {
            this.portraitTopPanel.owner = this.owner;
            container.addView(this.portraitTopPanel.view);
            this.portraitTopPanel.attachToGroup(view);
        }

    }

    public boolean hasActivePanel() {
        // Asks each panel in turn, portrait bottom, main, right, portrait top, left, then
        // landscape top, whether it has a child screen, and returns true at the first that does;
        // null panels are passed over.
        BaseScreen panelView = this.getPortraitBottomPanel();
        if (panelView != null && panelView.hasChildScreen()) {
            return true;
        } else {
            panelView = this.getMainPanel();
            if (panelView != null && panelView.hasChildScreen()) {
                return true;
            } else {
                panelView = this.getRightPanel();
                if (panelView != null && panelView.hasChildScreen()) {
                    return true;
                } else {
                    panelView = this.getPortraitTopPanel();
                    if (panelView != null && panelView.hasChildScreen()) {
                        return true;
                    } else {
                        panelView = this.getLeftPanel();
                        if (panelView != null && panelView.hasChildScreen()) {
                            return true;
                        } else {
                            panelView = this.getLandscapeTopPanel();
                            return panelView != null && panelView.hasChildScreen();
                        }
                    }
                }
            }
        }
    }

    /**
     * The rebuild is skipped only when both the panel type and the song mode match the last build.
     * This is the only place lastMode is written. The bottom panel records its own mode.
     */
    public final void setLandscapeTopPanel(int panelType) {
        int mode = this.activity.song.getSelectedTrackGroup();
        if (this.landscapeTopPanel != null && panelType == this.landscapeTopPanel.layoutId && mode == this.lastMode) {
            return;
        }
        this.clearLandscapeTopPanel();
        // createPanel may return null; attach and the delayed task then do nothing, but lastMode
        // is still recorded.
        final BaseView panelView = this.landscapeTopPanel = this.createPanel(panelType);
        this.lastMode = mode;
        // Views are looked up with the current static ids, so the chosen layout must already be
        // applied through setMainViewPos.
        ViewGroup panelViewContainer = (ViewGroup)this.rootView.findViewById(landscapeTopViewId);
        panelViewContainer.removeAllViews();
        ViewGroup panelView1 = (ViewGroup)this.rootView.findViewById(landscapeTopContainerId);
        panelView1.removeAllViews();
        this.attachLandscapeTopPanel(panelView1, panelViewContainer);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(panelView != null && panelView.view != null) {
                    panelView.view.setVisibility(View.VISIBLE);
                }

            }
        }, 100L);
    }

    public BaseScreen getLandscapeTopPanel() {
        return (BaseScreen)this.landscapeTopPanel;
    }

    public BaseScreen getLeftPanel() {
        // leftPanel, mainPanel and rightPanel are not declared here; they are inherited from
        // PanelLayoutScreen.
        return (BaseScreen)this.leftPanel;
    }

    public BaseScreen getMainPanel() {
        return (BaseScreen)this.mainPanel;
    }

    public BaseScreen getPortraitBottomPanel() {
        return (BaseScreen)this.portraitBottomPanel;
    }

    public BaseScreen getPortraitTopPanel() {
        return (BaseScreen)this.portraitTopPanel;
    }

    public BaseScreen getRightPanel() {
        return (BaseScreen)this.rightPanel;
    }

    public final void setLeftPanel(int panelType) {
        // Unlike the landscape panels there is no skip test: the left panel is rebuilt on every
        // call.
        this.clearLeftPanel();
        final BaseView panelView = this.leftPanel = this.createPanel(panelType);
        ViewGroup panelViewContainer = (ViewGroup)this.rootView.findViewById(leftViewId);
        panelViewContainer.removeAllViews();
        ViewGroup panelView1 = (ViewGroup)this.rootView.findViewById(leftContainerId);
        panelView1.removeAllViews();
        this.attachLeftPanel(panelView1, panelViewContainer);
        leftMode = panelType;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(panelView != null && panelView.view != null) {
                    panelView.view.setVisibility(View.VISIBLE);
                }

            }
        }, 100L);
        // The navigator is updated before setLandscapeTopPanel, which may keep the current
        // companion when its type and the track group are unchanged.
        this.activity.getPanelNavigator().update(this.activity);
        this.setLandscapeTopPanel(this.resolvePanelType(panelType));
    }

    public final void attachLandscapeTopPanel(ViewGroup container, ViewGroup view) {
        if (this.landscapeTopPanel != null) {
            this.landscapeTopPanel.owner = this.owner;
            container.addView(this.landscapeTopPanel.view);
            this.landscapeTopPanel.attachToGroup(view);
        }

    }

    public final void attachLandscapeBottomPanel(ViewGroup container, ViewGroup view) {
        if (this.landscapeBottomPanel != null) {
            this.landscapeBottomPanel.owner = this.owner;
            container.addView(this.landscapeBottomPanel.view);
            this.landscapeBottomPanel.attachToGroup(view);
        }

    }

    /**
     * Uses the same kind of skip test as the top panel, against the mode recorded in lastBottomMode.
     */
    public final void setLandscapeBottomPanel(int panelType) {
        int mode = this.activity.song.getSelectedTrackGroup();
        if (this.landscapeBottomPanel != null && panelType == this.landscapeBottomPanel.layoutId && mode == this.lastBottomMode) {
            return;
        }
        this.clearLandscapeBottomPanel();
        final BaseView panelView = this.landscapeBottomPanel = this.createPanel(panelType);
        // lastBottomMode is written only here, so the top and bottom skip tests stay independent.
        this.lastBottomMode = mode;
        ViewGroup panelViewContainer = (ViewGroup)this.rootView.findViewById(landscapeBottomViewId);
        panelViewContainer.removeAllViews();
        ViewGroup panelView1 = (ViewGroup)this.rootView.findViewById(landscapeBottomContainerId);
        panelView1.removeAllViews();
        this.attachLandscapeBottomPanel(panelView1, panelViewContainer);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(panelView != null && panelView.view != null) {
                    panelView.view.setVisibility(View.VISIBLE);
                }

            }
        }, 100L);
    }

    public final void setMainPanel(int panelType) {
        this.clearMainPanel();
        int actualType = panelType;
        // Only the two main types are remapped: page mode 0 or 1 gives MAIN_PANEL, 2 gives
        // MAIN_PANEL_ALTERNATE, and any other page mode keeps the requested type.
        if (panelType == ToastIds.MAIN_PANEL || panelType == ToastIds.MAIN_PANEL_ALTERNATE) {
            switch(this.activity.song.pageMode) {
                case 0:
                case 1:
                    actualType = ToastIds.MAIN_PANEL;
                    break;
                case 2:
                    actualType = ToastIds.MAIN_PANEL_ALTERNATE;
            }
        }

        final BaseView panelView = this.mainPanel = this.createPanel(actualType);
        ViewGroup panelViewContainer = (ViewGroup)this.rootView.findViewById(mainViewId);
        panelViewContainer.removeAllViews();
        ViewGroup panelView1 = (ViewGroup)this.rootView.findViewById(mainContainerId);
        panelView1.removeAllViews();
        this.attachMainPanel(panelView1, panelViewContainer);
        // mainMode stores the remapped type, so open later restores that, not the type first asked
        // for.
        mainMode = actualType;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(panelView != null && panelView.view != null) {
                    panelView.view.setVisibility(View.VISIBLE);
                }

            }
        }, 100L);
        this.activity.getPanelNavigator().update(this.activity);
        // The companion is chosen from the remapped type; both main types give
        // DEFAULT_COMPANION_PANEL.
        this.setLandscapeBottomPanel(this.resolvePanelType(actualType));
    }

    public final void setPortraitTopPanel(int panelType) {
        // No navigator update and no companion here; this panel is itself the right panel's
        // companion.
        this.clearPortraitTopPanel();
        final BaseView panelView = this.portraitTopPanel = this.createPanel(panelType);
        ViewGroup panelViewContainer = (ViewGroup)this.rootView.findViewById(portraitTopViewId);
        panelViewContainer.removeAllViews();
        ViewGroup panelView1 = (ViewGroup)this.rootView.findViewById(portraitTopContainerId);
        panelView1.removeAllViews();
        this.attachPortraitTopPanel(panelView1, panelViewContainer);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(panelView != null && panelView.view != null) {
                    panelView.view.setVisibility(View.VISIBLE);
                }

            }
        }, 100L);
    }

    public final void setRightPanel(int panelType) {
        this.clearRightPanel();
        final BaseView panelView = this.rightPanel = this.createPanel(panelType);
        ViewGroup panelViewContainer = (ViewGroup)this.rootView.findViewById(rightPanelViewId);
        panelViewContainer.removeAllViews();
        ViewGroup panelView1 = (ViewGroup)this.rootView.findViewById(rightPanelContainerId);
        panelView1.removeAllViews();
        this.attachRightPanel(panelView1, panelViewContainer);
        rightMode = panelType;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(panelView != null && panelView.view != null) {
                    panelView.view.setVisibility(View.VISIBLE);
                }

            }
        }, 100L);
        this.activity.getPanelNavigator().update(this.activity);
        this.setPortraitTopPanel(this.resolvePanelType(panelType));
    }

    public void selectLeftPanel(int panelType) {
        this.setLeftPanel(panelType);
    }

    public void selectMainPanel(int panelType) {
        this.setMainPanel(panelType);
    }

    @Override
    public void release() {
        // The parent releases first; then the four panels whose fields are declared in this class
        // are paused, destroyed and cleared.
        super.release();
        this.clearPortraitTopPanel();
        this.clearLandscapeBottomPanel();
        this.clearLandscapeTopPanel();
        this.clearPortraitBottomPanel();
    }

    @Override
    public void open(int panelType) {
        // All three slot frames get a background before any panel goes in.
        this.rootView.findViewById(ResourceIds2.topSlotFrame).setBackground(PanelDrawables.createBackground());
        this.rootView.findViewById(ResourceIds2.middleSlotFrame).setBackground(PanelDrawables.createBackground());
        this.rootView.findViewById(ResourceIds2.bottomSlotFrame).setBackground(PanelDrawables.createBackground());
        // The stored main position is applied before any panel is built, since every slot lookup
        // reads the static ids.
        loadMainViewPos(this.activity);
        this.reloadPortraitBottomPanel();
        // A nonzero mainMode wins over panelType; panelType is used only while mainMode is 0.
        if (mainMode != 0) {
            this.setMainPanel(mainMode);
        } else {
            this.setMainPanel(panelType);
        }

        if (rightMode != 0) {
            this.setRightPanel(rightMode);
        } else {
            // Without a recorded right mode the default right panel is built, which also builds
            // its portrait top companion.
            this.setRightPanel(ToastIds.DEFAULT_RIGHT_PANEL);
        }

        SynthPanelController song = this.activity.song;
        int mode = song.getSelectedTrackGroup();
        int pageMode = song.pageMode;
        // leftType stays -1 when the track group is not 0 to 4, and -1 is then passed to
        // setLeftPanel as is.
        int leftType = -1;
        // Page modes 0 and 1 re-select the song's last instrument or audio item; in page mode 2
        // the selection is reset with -1 unless the track group is 2, 3 or 4.
        switch(pageMode) {
            case 0:
                song.onSelectionChanged(song.getLastInstrument(), 0);
                break;
            case 1:
                song.onSelectionChanged(song.getLastAudio(), 1);
                break;
            case 2:
                if (mode != 3 && mode != 2 && mode != 4) {
                    song.onSelectionChanged(-1, 2);
                }
                break;
        }

        // The track group is read again after the selection calls above.
        int currentMode = this.activity.song.getSelectedTrackGroup();
        switch(currentMode) {
            case 2:
            case 3:
            case 4:
                // Groups 2 to 4 keep leftMode only while the main panel is SHARED_EDIT_PANEL, else
                // reuse PanelHistory's left type if it is SHARED_EDIT_PANEL, else default to
                // SHARED_EDIT_PANEL.
                if (leftMode != 0 && mainMode == ToastIds.SHARED_EDIT_PANEL) {
                    leftType = leftMode;
                } else if (PanelHistory.leftPanelType != 0 && PanelHistory.leftPanelType == ToastIds.SHARED_EDIT_PANEL) {
                    leftType = PanelHistory.leftPanelType;
                } else {
                    leftType = ToastIds.SHARED_EDIT_PANEL;
                }
                break;
            case 1:
                // Group 1 follows the same three steps with the mode-one panels plus
                // SHARED_EDIT_PANEL as the accepted set and MODE_ONE_PANEL as the default; group 0
                // does likewise with the mode-zero panels. Example: group 1, leftMode 0 and
                // history MODE_ONE_THIRD_PANEL gives MODE_ONE_THIRD_PANEL.
                if (leftMode != 0 && (mainMode == ToastIds.MODE_ONE_PANEL || mainMode == ToastIds.MODE_ONE_THIRD_PANEL || mainMode == ToastIds.MODE_ONE_SECOND_PANEL || mainMode == ToastIds.SHARED_EDIT_PANEL)) {
                    leftType = leftMode;
                } else if (PanelHistory.leftPanelType != 0 && (PanelHistory.leftPanelType == ToastIds.MODE_ONE_PANEL || PanelHistory.leftPanelType == ToastIds.MODE_ONE_THIRD_PANEL || PanelHistory.leftPanelType == ToastIds.MODE_ONE_SECOND_PANEL || PanelHistory.leftPanelType == ToastIds.SHARED_EDIT_PANEL)) {
                    leftType = PanelHistory.leftPanelType;
                } else {
                    leftType = ToastIds.MODE_ONE_PANEL;
                }
                break;
            case 0:
                if (leftMode != 0 && (mainMode == ToastIds.MODE_ZERO_PANEL || mainMode == ToastIds.MODE_ZERO_THIRD_PANEL || mainMode == ToastIds.MODE_ZERO_SECOND_PANEL || mainMode == ToastIds.SHARED_EDIT_PANEL)) {
                    leftType = leftMode;
                } else if (PanelHistory.leftPanelType != 0 && (PanelHistory.leftPanelType == ToastIds.MODE_ZERO_PANEL || PanelHistory.leftPanelType == ToastIds.MODE_ZERO_THIRD_PANEL || PanelHistory.leftPanelType == ToastIds.MODE_ZERO_SECOND_PANEL || PanelHistory.leftPanelType == ToastIds.SHARED_EDIT_PANEL)) {
                    leftType = PanelHistory.leftPanelType;
                } else {
                    leftType = ToastIds.MODE_ZERO_PANEL;
                }
                break;
        }

        // Setting the left panel also rebuilds its landscape top companion, so the parent's open
        // runs only after every slot is filled.
        this.setLeftPanel(leftType);
        super.open(panelType);
    }

    public final void clearLandscapeTopPanel() {
        if (this.landscapeTopPanel != null) {
            this.landscapeTopPanel.onPause();
            this.landscapeTopPanel.onDestroy();
            this.landscapeTopPanel = null;
        }

    }

    public final void clearLandscapeBottomPanel() {
        if (this.landscapeBottomPanel != null) {
            this.landscapeBottomPanel.onPause();
            this.landscapeBottomPanel.onDestroy();
            this.landscapeBottomPanel = null;
        }

    }

    public final void clearPortraitTopPanel() {
        if (this.portraitTopPanel != null) {
            this.portraitTopPanel.onPause();
            this.portraitTopPanel.onDestroy();
            this.portraitTopPanel = null;
        }

    }
}
