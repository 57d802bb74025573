/*
 * Holds view ids as static fields, each copied from the generated R.id constant when the class is
 * first loaded. The fields are neither final nor constant expressions, so code can reassign one at
 * run time, and every later read through Ids then sees the new value. For the same reason they
 * cannot be used as case labels in a switch statement. The class is abstract and declares only
 * these fields, so it works purely as a holder and is never instantiated.
 */
package unnamed;

/**
 * View ids, each starting out as its R.id value.
 */
public abstract class Ids {
    /**
     * The fields are kept in alphabetical order of their names, which makes a duplicate or a
     * missing entry easy to spot when adding one.
     */
    public static int allPatternsLabel = R.id.allPatternsLabel;
    public static int audioOptionsPanel = R.id.audioOptionsPanel;
    public static int bitDepthSpinner = R.id.bitDepthSpinner;
    public static int channelPanel = R.id.channelPanel;
    public static int channelSpinner = R.id.channelSpinner;
    /**
     * This field's name differs from the R.id it copies (text_1), so a search by either name alone
     * will not find the other.
     */
    public static int checkItemText = R.id.text_1;
    public static int choiceItemText = R.id.choiceItemText;
    public static int clearAllButton = R.id.clearAllButton;
    public static int contactButton = R.id.contactButton;
    public static int contentRoot = R.id.contentRoot;
    public static int exportButton = R.id.exportButton;
    public static int exportOptionsRow = R.id.exportOptionsRow;
    public static int firstDecButton = R.id.firstDecButton;
    public static int firstIncButton = R.id.firstIncButton;
    public static int formatLabel = R.id.formatLabel;
    public static int forumButton = R.id.forumButton;
    public static int infoButton = R.id.infoButton;
    public static int itemName = R.id.itemName;
    public static int itemValue = R.id.itemValue;
    public static int loadButton = R.id.loadButton;
    public static int manualButton = R.id.manualButton;
    public static int newsButton = R.id.newsButton;
    public static int openItemButton = R.id.openItemButton;
    public static int optionCheck = R.id.optionCheck;
    public static int otherAppsButton = R.id.otherAppsButton;
    public static int panelHeader = R.id.panelHeader;
    public static int patternIndicesLabel = R.id.patternIndicesLabel;
    public static int patternListButton = R.id.patternListButton;
    public static int privacyButton = R.id.privacyButton;
    public static int processingSpinner = R.id.processingSpinner;
    public static int rateHintText = R.id.rateHintText;
    public static int rateNoteText = R.id.rateNoteText;
    public static int rateWarningText = R.id.rateWarningText;
    public static int recordChannelButton = R.id.recordChannelButton;
    public static int refreshButton = R.id.refreshButton;
    public static int removeItemButton = R.id.removeItemButton;
    public static int resampleCheck = R.id.resampleCheck;
    public static int resetSceneButton = R.id.resetSceneButton;
    public static int sampleButton = R.id.sampleButton;
    public static int sampleRateSpinner = R.id.sampleRateSpinner;
    public static int saveButton = R.id.saveButton;
    public static int sceneButton = R.id.sceneButton;
    public static int secondDecButton = R.id.secondDecButton;
    public static int secondIncButton = R.id.secondIncButton;
    public static int selectionSpinner = R.id.selectionSpinner;
    public static int separateRadio = R.id.separateRadio;
    public static int sequencesLabel = R.id.sequencesLabel;
    /**
     * slot7Button and slot9Button are the only slot ids held here; no field exists for any other
     * slot number.
     */
    public static int slot7Button = R.id.slot7Button;
    public static int slot9Button = R.id.slot9Button;
    public static int startChannelButton = R.id.startChannelButton;
    public static int stereoCheck = R.id.stereoCheck;
    public static int stopButton = R.id.stopButton;
    public static int storeButton = R.id.storeButton;
    public static int thirdDecButton = R.id.thirdDecButton;
    public static int thirdIncButton = R.id.thirdIncButton;
    public static int versionButton = R.id.versionButton;
    public static int videosButton = R.id.videosButton;
    /**
     * The last field is like the rest: a plain copy of its R.id value with no other setup.
     */
    public static int websiteButton = R.id.websiteButton;
}
