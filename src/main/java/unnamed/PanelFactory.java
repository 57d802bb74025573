/*
 * Maps a page or panel id to a new screen, and gives the screens defined here a controller for
 * their file, sample and export jobs. createScreen compares the id with ToastIds fields in turn
 * and builds the matching screen, or returns null. Each nested screen subclass extends
 * attachToGroup so that, after its base attaches, attachChild asks createPanel for a new
 * Controller, stores it in the screen's childScreen and attaches it to the same controls. A screen
 * therefore gets its controller only once it is attached, and each later attach replaces that
 * controller with a new one.
 */
package unnamed;

import android.view.ViewGroup;

import com.jalvilix.gstompercommon.GprdBaseActivity;

/**
 * Makes the screens the hosts show, by page or panel id (the layout id of each page), and the
 * controller each screen hands its jobs to.
 */
public abstract class PanelFactory {
    /**
     * The screen of a page or panel id; null for an id without one.
     */
    public static BaseView createScreen(GprdBaseActivity activity, int id) {
        // Ids are tested in this order and the first equal one decides the screen.
        if (id == ToastIds.rightPanelPage) {
            return new Transport(activity, id);
        } else if (id == ToastIds.defaultLeftPage) {
            return new PlaybackButtons(activity, id);
        } else if (id == ToastIds.primaryVariantPage) {
            return new TrackPage(activity, id);
        } else if (id == ToastIds.secondaryVariantPage) {
            return new ControlPanel(activity, id);
        } else if (id == ToastIds.extraPage) {
            return new Arranger(activity, id);
        } else if (id == ToastIds.extraLeftPage) {
            return new ArrangerTools(activity, id);
        } else if (id == ToastIds.orientationLeftPage) {
            return new ParamTools(activity, id);
        } else if (id == ToastIds.firstOrientationZeroPage || id == ToastIds.firstOrientationOnePage) {
            return new ActivityChildPanel(activity, id);
        } else if (id == ToastIds.BUTTON5) {
            return new InstrumentSetup(activity, id);
        } else if (id == ToastIds.secondOrientationZeroPage || id == ToastIds.secondOrientationOnePage) {
            return new MixerPageView(activity, id);
        } else if (id == ToastIds.thirdOrientationZeroPage || id == ToastIds.thirdOrientationOnePage
                || id == ToastIds.fixedPage) {
            return new SubPanel(activity, id);
        }
        // Any id that matched nothing gives null, the value PageHost.createPage promises for an id
        // without a page.
        return null;
    }

    /**
     * The controller of a screen, which runs its file, sample and export jobs.
     */
    public static SoundSetController createPanel(GprdBaseActivity activity, int id) {
        // Each call builds a separate Controller with its own ProgressTimer for the activity, so
        // no two screens share one.
        return new Controller(activity, new ProgressTimer(activity));
    }

    /**
     * Gives a screen its controller and attaches it to the screen's controls.
     */
    public static void attachChild(BaseScreen screen, ViewGroup controls) {
        // The controller is stored on the screen before it attaches, so the screen already holds
        // it while attaching; a second attach overwrites the stored controller with a new one.
        screen.childScreen = createPanel(screen.activity, screen.layoutId);
        // The controller attaches to the same controls group the screen was given.
        screen.childScreen.attachToGroup(controls);
    }

    /**
     * Adds nothing to ExportController; it is the one controller type createPanel makes.
     */
    public static class Controller extends ExportController {
        public Controller(GprdBaseActivity activity, ProgressTimer progressTimer) {
            super(activity, progressTimer);
        }
    }

    /**
     * Each screen subclass below keeps its base constructor and only extends attachToGroup.
     */
    public static class Transport extends TransportScreen {
        public Transport(GprdBaseActivity activity, int id) {
            super(activity, id);
        }

        @Override
        public void attachToGroup(ViewGroup controls) {
            // The base attaches first, so the controller joins the controls after the screen's own
            // parts are in place.
            super.attachToGroup(controls);
            attachChild(this, controls);
        }
    }

    public static class PlaybackButtons extends PlaybackButtonsBase {
        public PlaybackButtons(GprdBaseActivity activity, int id) {
            super(activity, id);
        }

        @Override
        public void attachToGroup(ViewGroup controls) {
            super.attachToGroup(controls);
            attachChild(this, controls);
        }
    }

    public static class TrackPage extends BaseTrackPage {
        public TrackPage(GprdBaseActivity activity, int id) {
            super(activity, id);
        }

        @Override
        public void attachToGroup(ViewGroup controls) {
            super.attachToGroup(controls);
            attachChild(this, controls);
        }
    }

    public static class ControlPanel extends ControlPanelBase {
        public ControlPanel(GprdBaseActivity activity, int id) {
            super(activity, id);
        }

        @Override
        public void attachToGroup(ViewGroup controls) {
            super.attachToGroup(controls);
            attachChild(this, controls);
        }
    }

    public static class Arranger extends ArrangerScreen {
        public Arranger(GprdBaseActivity activity, int id) {
            super(activity, id);
        }

        @Override
        public void attachToGroup(ViewGroup controls) {
            super.attachToGroup(controls);
            attachChild(this, controls);
        }
    }

    public static class ArrangerTools extends DialogScreen {
        public ArrangerTools(GprdBaseActivity activity, int id) {
            super(activity, id);
        }

        @Override
        public void attachToGroup(ViewGroup controls) {
            super.attachToGroup(controls);
            attachChild(this, controls);
        }
    }

    public static class ParamTools extends ParamDialogs {
        public ParamTools(GprdBaseActivity activity, int id) {
            super(activity, id);
        }

        @Override
        public void attachToGroup(ViewGroup controls) {
            super.attachToGroup(controls);
            attachChild(this, controls);
        }
    }

    public static class InstrumentSetup extends InstrumentSetupBase {
        public InstrumentSetup(GprdBaseActivity activity, int id) {
            super(activity, id);
        }

        @Override
        public void attachToGroup(ViewGroup controls) {
            // Same order as the other screens: the base attach first, then the controller.
            super.attachToGroup(controls);
            attachChild(this, controls);
        }
    }
}
