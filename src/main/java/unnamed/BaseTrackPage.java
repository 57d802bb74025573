/*
 * Builds and wires one sequencer setup page. attachToGroup styles the panels and calls
 * setupMainLayout, then, by the selected sequencer's type, shows either a drum section with twelve
 * track buttons and a mode button, a synth section with twelve track buttons and a mode button, or
 * an unsupported panel. Each binding method fills a holder object with views, drawables and label
 * strings and hands it to the inherited settings object; click listeners call back into settings
 * to change mixer mode, layout mode or time signature, or to copy pattern settings. Copying runs
 * confirmCopyPattern, showCopyDialog and then copyPatternWithOptions, while a time signature
 * change runs confirmTimeSigWizard, showTimeSigWizard and then the listener set in bindMenuItem. A
 * handler that holds the page only weakly re-runs refreshTrackButtons for every message it
 * receives.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.lang.ref.WeakReference;

public abstract class BaseTrackPage extends InstrumentSetupBase {
    /**
     * Holds the open time signature wizard. showTimeSigWizard returns early while this is
     * non-null, so at most one wizard is open at a time, and the wizard's dismiss listener sets it
     * back to null so the wizard can be opened again. showLargeMenu, showSmallMenu and
     * dismissTimeSigWizard each declare a local with the same name, and only dismissTimeSigWizard
     * fills that local from this field.
     */
    public Dialog dialog = null;

    /**
     * Built once per page and bound to this page. setupOptionButtons passes it to the
     * DeferredLabelButton, so any message sent through it reaches PageHandler.handleMessage.
     */
    public final Handler handler = new PageHandler(this);
    /**
     * This one instance is shared by every page. bindMenuItem passes it to
     * PatternOps.applyTimeSignature and then reads its rate, pattern width and bar count
     * back into the sequencer. Keep those two steps together on the UI thread so another page
     * cannot use it in between.
     */
    public static CopySource copySource = new CopySourceImpl();

    public BaseTrackPage(GprdBaseActivity activity, int i) {
        super(activity, i);
    }

    /**
     * Static nested class, so it holds no implicit reference to the page. The only link is the
     * weak reference, which lets a page be collected while messages for it are still queued.
     */
    public static class PageHandler extends BaseHandler {
        /**
         * Declared as a raw WeakReference, so handleMessage has to cast the result of get() back
         * to BaseTrackPage.
         */
        public final WeakReference owner;

        public PageHandler(BaseTrackPage basePage) {
            owner = new WeakReference<>(basePage);
        }

        @Override
        public void handleMessage(Message message) {
            // get() returns null once the page has been collected, and then the message is dropped
            // without any work. The message's what and arguments are never read, so every message
            // leads to the same full refresh.
            BaseTrackPage basePage = (BaseTrackPage) owner.get();
            if (basePage != null) {
                try {
                    // A NullPointerException stops the refresh where it happens. Slots bound
                    // before that point stay rebound, but settings.setPadViews is not reached for
                    // that refresh, so settings keeps the pad views it was given last time.
                    basePage.refreshTrackButtons();
                } catch (NullPointerException e) {
                    // Views may no longer be available.
                }
            }
        }
    }

    /**
     * When narrowLabel is true, the label text is narrowed to 92.5% width; setupMainLayout does
     * this only for toggles 10 to 12.
     */
    public static ToggleButtonHolder styleToggleButton(CustomToggleButton customToggleButton, String label, boolean narrowLabel) {
        // The holder returned here carries only the button. Label, background and text scale are
        // all applied to the button itself.
        ToggleButtonHolder toggleButtonHolder = new ToggleButtonHolder();

        toggleButtonHolder.button = customToggleButton;
        // The three images are given in on, off, disabled order, and the result is combined with
        // no overlay icon. The same order appears wherever threeState is used with a real disabled
        // image.
        customToggleButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", true), null));
        toggleButtonHolder.button.setCustomTextBoxFactor(0.47175F);
        if (narrowLabel) {
            toggleButtonHolder.button.setTextScaleX(0.925F);
        }
        toggleButtonHolder.button.setText(label);
        return toggleButtonHolder;
    }

    /**
     * flushTracks is called before copyPatternSettings on every copy. The second CopyOptions2 flag
     * is always false from this page. The toast uses duration 0 (Toast.LENGTH_SHORT) and is shown
     * without checking any result.
     */
    public void copyPatternWithOptions(Sequencer sequencer, int patternIndex, boolean trackData, boolean beatUnit, boolean resolution, boolean length) {
        // Resources are fetched before any work so the toast text can be looked up after the copy.
        Resources resources = getResources();
        settings.flushTracks();
        // patternIndex comes from showCopyDialog, which reads the active pattern when the dialog
        // opens. A pattern switched while the dialog is open does not change which pattern is
        // copied. The four booleans go into CopyOptions2 in this order: trackData, the fixed
        // false, beatUnit, resolution, length.
        settings.copyPatternSettings(sequencer.channel, sequencer.type, patternIndex, new CopyOptions2(trackData, false, beatUnit, resolution, length));
        Toast.makeText(activity, resources.getString(ResourceIds4.patternCopiedMessage), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the range text that confirmCopyPattern inserts into the copy confirmation message.
     * Each range is joined with U+2011, a non-breaking hyphen, so a range is not split across
     * lines.
     */
    public String describeTrackRange() {
        Resources resources = getResources();
        // With instrumentCount 16 and audioCount 8, the result is
        // instrumentName(0)‑instrumentName(15), audioName(0)‑audioName(7), and then the three
        // summary items, separated by ", ". It always holds five parts, whatever the current
        // sequencer is.
        return new StringBuffer().append(NoteNameFormatter.instrumentName(0)).append("\u2011")
                .append(NoteNameFormatter.instrumentName(Limits.instrumentCount - 1)).append(", ")
                .append(NoteNameFormatter.audioName(0)).append("\u2011")
                .append(NoteNameFormatter.audioName(Limits.audioCount - 1)).append(", ")
                .append(resources.getString(ResourceIds4.copySummaryItem1)).append(", ")
                .append(resources.getString(ResourceIds4.copySummaryItem2)).append(", ")
                .append(resources.getString(ResourceIds4.copySummaryItem3)).toString();
    }

    /**
     * Binds one drum track slot: i is the button's view id, str its text and i2 the id of its
     * label view. Each call creates a new Knob with newly loaded drawables, so refreshTrackButtons
     * rebuilds all twelve Knobs from scratch every time it runs.
     */
    public final Knob bindTrackButton(int i, String str, int i2) {
        Knob knob = new Knob(9);
        // Both views are registered with the page before the button is cast and configured. The
        // order matters only in that both are registered even if the cast that follows fails.
        registerView(findView(i));
        registerView(findView(i2));
        CustomButton button = (CustomButton) findView(i);
        // Pressed-state drawing is turned off, so only the drawables stored on the Knob affect how
        // the button looks.
        button.setPressedStateAware(false);
        knob.button = button;
        button.setText(str);
        // The label is stored on the Knob and wrapped by setupToolTip in the same expression.
        // labelWrapper is the wrapper returned by setupToolTip, not the label view itself.
        knob.labelWrapper = setupToolTip(knob.label = (DynamicSolidTwWithToolTip) findView(i2), 0);
        // Every slot starts with trackColor(0), whatever its track number.
        knob.labelColor = ViewUtil.trackColor(0);
        // The first eight drawables are single images, one for each button state: playsound,
        // disabled, off, on, solo, mute, on-and-solo and on-and-mute.
        knob.playSoundDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_playsound.9.png"), null);
        knob.disabledDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null);
        knob.offDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_off.9.png"), null);
        knob.onDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null);
        knob.soloDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_solo.9.png"), null);
        knob.muteDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_mute.9.png"), null);
        knob.onAndSoloDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_on_and_solo.9.png"), null);
        knob.onAndMuteDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_on_and_mute.9.png"), null);
        // The last six drawables pair the playsound image with one of the off, on, solo, mute,
        // on-and-solo and on-and-mute images through twoState. This gives the drum Knob fourteen
        // drawables, against eight on the synth ChannelProcessor.
        knob.playSoundOffDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_off.9.png", false), null);
        knob.playSoundOnDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_on.9.png", false), null);
        knob.playSoundSoloDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_solo.9.png", false), null);
        knob.playSoundMuteDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_mute.9.png", false), null);
        knob.playSoundOnAndSoloDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_on_and_solo.9.png", false), null);
        knob.playSoundOnAndMuteDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_on_and_mute.9.png", false), null);
        return knob;
    }

    /**
     * Same binding as bindTrackButton for a synth slot, except that it creates a ChannelProcessor
     * and loads only the eight single-image drawables, with none of the playsound pairs.
     */
    public final ChannelProcessor bindSmallButton(int i, String str, int i2) {
        ChannelProcessor channelProcessor = new ChannelProcessor(10);

        registerView(findView(i));
        registerView(findView(i2));
        CustomButton button = (CustomButton) findView(i);
        button.setPressedStateAware(false);
        channelProcessor.button = button;
        button.setText(str);
        channelProcessor.labelWrapper = setupToolTip(channelProcessor.label = (DynamicSolidTwWithToolTip) findView(i2), 0);
        channelProcessor.labelColor = ViewUtil.trackColor(0);
        channelProcessor.playSoundDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_playsound.9.png"), null);
        channelProcessor.disabledDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null);
        channelProcessor.offDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_off.9.png"), null);
        channelProcessor.onDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null);
        channelProcessor.soloDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_solo.9.png"), null);
        channelProcessor.muteDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_mute.9.png"), null);
        channelProcessor.onAndSoloDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_on_and_solo.9.png"), null);
        channelProcessor.onAndMuteDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_on_and_mute.9.png"), null);
        return channelProcessor;
    }

    /**
     * Rebuilds the twelve drum pad bindings for the current bank and hands them to settings. It
     * runs from attachToGroup for type 0 sequencers and from PageHandler for each message. Unlike
     * refreshSmallButtons, it does not check for null resources.
     */
    public void refreshTrackButtons() {
        Resources resources = getResources();
        Knob[] knobArr = new Knob[12];
        // bankIndex is read once, so the choice of track names and the active checks in the loop
        // below both use the same value even if settings changes while the method runs.
        int bankIndex = settings.bankIndex;
        // Only the exact value 1 selects the second bank of names. Any other value, including 0, 2
        // or a negative number, uses the first bank.
        if (bankIndex == 1) {
            knobArr[0] = bindTrackButton(ResourceIds2.drumTrackButton1, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName13)), ResourceIds2.drumTrackLabel1);
            knobArr[1] = bindTrackButton(ResourceIds2.drumTrackButton2, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName14)), ResourceIds2.drumTrackLabel2);
            knobArr[2] = bindTrackButton(ResourceIds2.drumTrackButton3, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName15)), ResourceIds2.drumTrackLabel3);
            knobArr[3] = bindTrackButton(ResourceIds2.drumTrackButton4, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName16)), ResourceIds2.drumTrackLabel4);
            knobArr[4] = bindTrackButton(ResourceIds2.drumTrackButton5, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName17)), ResourceIds2.drumTrackLabel5);
            knobArr[5] = bindTrackButton(ResourceIds2.drumTrackButton6, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName18)), ResourceIds2.drumTrackLabel6);
            knobArr[6] = bindTrackButton(ResourceIds2.drumTrackButton7, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName19)), ResourceIds2.drumTrackLabel7);
            knobArr[7] = bindTrackButton(ResourceIds2.drumTrackButton8, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName20)), ResourceIds2.drumTrackLabel8);
            knobArr[8] = bindTrackButton(ResourceIds2.drumTrackButton9, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName21)), ResourceIds2.drumTrackLabel9);
            knobArr[9] = bindTrackButton(ResourceIds2.drumTrackButton10, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName22)), ResourceIds2.drumTrackLabel10);
            knobArr[10] = bindTrackButton(ResourceIds2.drumTrackButton11, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName23)), ResourceIds2.drumTrackLabel11);
            knobArr[11] = bindTrackButton(ResourceIds2.drumTrackButton12, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName24)), ResourceIds2.drumTrackLabel12);
        } else {
            // Every slot uses the same drumTrackButtonFormat string, with the track name as its
            // single argument. Only the name resource and the view ids change from slot to slot.
            knobArr[0] = bindTrackButton(ResourceIds2.drumTrackButton1, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName1)), ResourceIds2.drumTrackLabel1);
            knobArr[1] = bindTrackButton(ResourceIds2.drumTrackButton2, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName2)), ResourceIds2.drumTrackLabel2);
            knobArr[2] = bindTrackButton(ResourceIds2.drumTrackButton3, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName3)), ResourceIds2.drumTrackLabel3);
            knobArr[3] = bindTrackButton(ResourceIds2.drumTrackButton4, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName4)), ResourceIds2.drumTrackLabel4);
            knobArr[4] = bindTrackButton(ResourceIds2.drumTrackButton5, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName5)), ResourceIds2.drumTrackLabel5);
            knobArr[5] = bindTrackButton(ResourceIds2.drumTrackButton6, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName6)), ResourceIds2.drumTrackLabel6);
            knobArr[6] = bindTrackButton(ResourceIds2.drumTrackButton7, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName7)), ResourceIds2.drumTrackLabel7);
            knobArr[7] = bindTrackButton(ResourceIds2.drumTrackButton8, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName8)), ResourceIds2.drumTrackLabel8);
            knobArr[8] = bindTrackButton(ResourceIds2.drumTrackButton9, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName9)), ResourceIds2.drumTrackLabel9);
            knobArr[9] = bindTrackButton(ResourceIds2.drumTrackButton10, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName10)), ResourceIds2.drumTrackLabel10);
            knobArr[10] = bindTrackButton(ResourceIds2.drumTrackButton11, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName11)), ResourceIds2.drumTrackLabel11);
            knobArr[11] = bindTrackButton(ResourceIds2.drumTrackButton12, resources.getString(ResourceIds4.drumTrackButtonFormat, resources.getString(ResourceIds4.trackName12)), ResourceIds2.drumTrackLabel12);
        }
        // The second bank covers tracks 13 to 24.
        for (int i = 0; i < 12; i++) {
            boolean active = true;
            // Slot i stands for track i in the first bank and track i + 12 when bankIndex is 1. A
            // slot is active only while that track number is below Limits.instrumentCount. For
            // example, with instrumentCount 16, bank 0 has all 12 slots active, while bank 1 has
            // slots 0 to 3 active and slots 4 to 11 inactive and labelled "-".
            if (bankIndex != 1) {
                if (i >= Limits.instrumentCount) {
                    active = false;
                }
            } else if (i + 12 >= Limits.instrumentCount) {
                active = false;
            }
            // Both branches fill all twelve entries, so knobArr has no null slot when this loop
            // runs.
            knobArr[i].setActive(active);
            if (!active) {
                // An inactive slot keeps the button text set by bindTrackButton. Only its label
                // view is replaced with "-".
                knobArr[i].setLabel("-");
            }
        }
        // settings gets all twelve Knobs, inactive ones included, so indexes in the array stay
        // aligned with the slot positions on screen.
        settings.setPadViews(knobArr);
    }

    /**
     * Binds the drum section's mode button and its options button into one DeferredLabelButton.
     * bindTrackOptions then gives it the click listener and passes it to settings.
     */
    public final void setupOptionButtons() {
        Resources resources = getResources();
        DeferredLabelButton deferredLabelButton = new DeferredLabelButton();
        deferredLabelButton.button = (CustomButton) findView(ResourceIds2.drumModeButton);
        deferredLabelButton.button.setPressedStateAware(false);
        // The four icon fields are loaded from the mute, solo, on and playsound images, in that
        // order, and the five text fields from the mute, solo, on, playsound and alternate
        // playsound strings. The field names do not follow the same order, so check both sides
        // before changing an assignment.
        deferredLabelButton.normalIcon = DrawableUtil.combine(ButtonImages.load("rbutton_mute.9.png"), null);
        deferredLabelButton.disabledIcon = DrawableUtil.combine(ButtonImages.load("rbutton_solo.9.png"), null);
        deferredLabelButton.pressedIcon = DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null);
        deferredLabelButton.checkedIcon = DrawableUtil.combine(ButtonImages.load("rbutton_playsound.9.png"), null);
        deferredLabelButton.normalText = resources.getString(ResourceIds4.labelMute);
        deferredLabelButton.disabledText = resources.getString(ResourceIds4.labelSolo);
        deferredLabelButton.thirdText = resources.getString(ResourceIds4.labelOn);
        deferredLabelButton.secondText = resources.getString(ResourceIds4.labelPlaySound);
        deferredLabelButton.fourthText = resources.getString(ResourceIds4.labelPlaySoundAlt);
        deferredLabelButton.secondaryButton = (CustomButton) findView(ResourceIds2.drumOptionButton);
        // The options button gets its background and text here but no click listener. Any
        // behaviour for it has to come from settings.bindHeader2.
        deferredLabelButton.secondaryButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        deferredLabelButton.secondaryButton.setText(resources.getString(ResourceIds4.labelOptions));
        deferredLabelButton.handler = handler;
        bindTrackOptions(deferredLabelButton);
    }

    /**
     * Looks up, styles and collects every control of the shared main layout into one
     * MainLayoutHolder, then passes the finished holder to bindMainListeners. attachToGroup calls
     * it on every attach, before the type-specific sections are set up.
     */
    public void setupMainLayout() {
        Resources resources = getResources();
        MainLayoutHolder mainLayout = new MainLayoutHolder();
        mainLayout.infoText = (DynamicTextView) findView(ResourceIds2.infoText);
        CustomButton customButton = (CustomButton) findView(ResourceIds2.copyPatternButton);
        // The copy button uses the small on and off images directly. Its background is not wrapped
        // by DrawableUtil.combine.
        customButton.setBackground(ButtonImages.twoState("rbutton_small_on.9.png", "rbutton_small_off.9.png", false));
        customButton.setCustomTextBoxFactor(0.65F);
        customButton.setText(resources.getString(ResourceIds4.labelCopyPattern));
        // A click always goes through confirmCopyPattern first, which may show a confirmation
        // dialog before the copy dialog.
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCopyPattern();
            }
        });
        mainLayout.headerPanel = findView(ResourceIds2.headerPanel);
        mainLayout.rightPanel = findView(ResourceIds2.rightPanel);
        mainLayout.leftPanel = findView(ResourceIds2.leftPanel);
        mainLayout.sliderPanel = findView(ResourceIds2.sliderPanel);
        mainLayout.sliderFrame = findView(ResourceIds2.sliderFrame);
        mainLayout.topPanel = findView(ResourceIds2.topPanel);
        mainLayout.topPanelBorder = findView(ResourceIds2.topPanelBorder);
        // The seek bar is stored in the holder and then set up by its resource id, so setupSeekBar
        // finds the same view again rather than taking the stored reference.
        mainLayout.secondarySeekBar = (VerticalSeekBar) findView(ResourceIds2.secondarySeekBar);
        setupSeekBar(ResourceIds2.secondarySeekBar);
        // The holder's toggleButtons array must already exist with at least twelve entries,
        // because it is filled at indexes 0 to 11 without being allocated here.
        ToggleButtonHolder[] toggleButtonHolderArr = mainLayout.toggleButtons;
        toggleButtonHolderArr[0] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton1), resources.getString(ResourceIds4.toggleLabel1), false);
        toggleButtonHolderArr[1] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton2), resources.getString(ResourceIds4.toggleLabel2), false);
        toggleButtonHolderArr[2] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton3), resources.getString(ResourceIds4.toggleLabel3), false);
        toggleButtonHolderArr[3] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton4), resources.getString(ResourceIds4.toggleLabel4), false);
        toggleButtonHolderArr[4] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton5), resources.getString(ResourceIds4.toggleLabel5), false);
        toggleButtonHolderArr[5] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton6), resources.getString(ResourceIds4.toggleLabel6), false);
        toggleButtonHolderArr[6] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton7), resources.getString(ResourceIds4.toggleLabel7), false);
        toggleButtonHolderArr[7] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton8), resources.getString(ResourceIds4.toggleLabel8), false);
        toggleButtonHolderArr[8] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton9), resources.getString(ResourceIds4.toggleLabel9), false);
        // Only toggles 10 to 12 get the narrowed label. Toggles 1 to 9 keep full width.
        toggleButtonHolderArr[9] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton10), resources.getString(ResourceIds4.toggleLabel10), true);
        toggleButtonHolderArr[10] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton11), resources.getString(ResourceIds4.toggleLabel11), true);
        toggleButtonHolderArr[11] = styleToggleButton((CustomToggleButton) findView(ResourceIds2.toggleButton12), resources.getString(ResourceIds4.toggleLabel12), true);
        mainLayout.toggleTitle = (DynamicTextView) findView(ResourceIds2.toggleTitle);
        mainLayout.screenView = findView(ResourceIds2.screenFrame);
        mainLayout.screenView.setBackground(ButtonImages.load("rbutton_screen_n.9.png"));
        ViewUtil.setupTextView(mainLayout.toggleTitle);
        mainLayout.toggleDownButton = (CustomButton) findView(ResourceIds2.toggleDownButton);
        mainLayout.toggleUpButton = (CustomButton) findView(ResourceIds2.toggleUpButton);
        // The toggle up and down buttons get a three-state background with a disabled image and an
        // arrow icon. The value and step buttons below get only the two-state on and off pair with
        // the same arrow icons.
        mainLayout.toggleDownButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), DrawableUtil.icon("rbutton_cmnland_tdown.png", false)));
        mainLayout.toggleUpButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), DrawableUtil.icon("rbutton_cmnland_tup.png", false)));
        mainLayout.valueDownButton = (CustomButton) findView(ResourceIds2.valueDownButton);
        mainLayout.valueUpButton = (CustomButton) findView(ResourceIds2.valueUpButton);
        mainLayout.valueText = (DynamicTextView) findView(ResourceIds2.valueText);
        // The value text view is linked to its surrounding frame view with the argument 3. The
        // same call is made for the step text and the time signature text.
        ViewUtil.linkLabel(findView(ResourceIds2.valueFrame), mainLayout.valueText, 3);
        mainLayout.valueDownButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), DrawableUtil.icon("rbutton_cmnland_tdown.png", false)));
        mainLayout.valueUpButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), DrawableUtil.icon("rbutton_cmnland_tup.png", false)));
        // For each of the twelve option buttons, this method turns off pressed-state drawing and
        // stores an off and on drawable pair and an off and on label pair in the holder. It sets
        // neither a background nor text on these buttons; it only records the pairs for whatever
        // uses the holder later.
        mainLayout.optionButton1 = (CustomButton) findView(ResourceIds2.optionButton1);
        mainLayout.optionButton1.setPressedStateAware(false);
        mainLayout.offDrawable1 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable1 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel1 = resources.getString(ResourceIds4.optionOffLabel1);
        mainLayout.onLabel1 = resources.getString(ResourceIds4.optionOnLabel1);
        mainLayout.optionButton2 = (CustomButton) findView(ResourceIds2.optionButton2);
        mainLayout.optionButton2.setPressedStateAware(false);
        mainLayout.offDrawable2 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable2 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel2 = resources.getString(ResourceIds4.optionOffLabel2);
        mainLayout.onLabel2 = resources.getString(ResourceIds4.optionOnLabel2);
        mainLayout.optionButton3 = (CustomButton) findView(ResourceIds2.optionButton3);
        mainLayout.optionButton3.setPressedStateAware(false);
        mainLayout.offDrawable3 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable3 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel3 = resources.getString(ResourceIds4.optionOffLabel3);
        mainLayout.onLabel3 = resources.getString(ResourceIds4.optionOnLabel3);
        mainLayout.optionButton4 = (CustomButton) findView(ResourceIds2.optionButton4);
        mainLayout.optionButton4.setPressedStateAware(false);
        mainLayout.offDrawable4 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable4 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel4 = resources.getString(ResourceIds4.optionOffLabel4);
        mainLayout.onLabel4 = resources.getString(ResourceIds4.optionOnLabel4);
        mainLayout.optionButton5 = (CustomButton) findView(ResourceIds2.optionButton5);
        mainLayout.optionButton5.setPressedStateAware(false);
        mainLayout.offDrawable5 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable5 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel5 = resources.getString(ResourceIds4.optionOffLabel5);
        mainLayout.onLabel5 = resources.getString(ResourceIds4.optionOnLabel5);
        mainLayout.optionButton6 = (CustomButton) findView(ResourceIds2.optionButton6);
        mainLayout.optionButton6.setPressedStateAware(false);
        mainLayout.offDrawable6 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable6 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel6 = resources.getString(ResourceIds4.optionOffLabel6);
        mainLayout.onLabel6 = resources.getString(ResourceIds4.optionOnLabel6);
        mainLayout.optionButton7 = (CustomButton) findView(ResourceIds2.optionButton7);
        mainLayout.optionButton7.setPressedStateAware(false);
        mainLayout.offDrawable7 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable7 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel7 = resources.getString(ResourceIds4.optionOffLabel7);
        mainLayout.onLabel7 = resources.getString(ResourceIds4.optionOnLabel7);
        mainLayout.optionButton8 = (CustomButton) findView(ResourceIds2.optionButton8);
        mainLayout.optionButton8.setPressedStateAware(false);
        mainLayout.offDrawable8 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable8 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel8 = resources.getString(ResourceIds4.optionOffLabel8);
        mainLayout.onLabel8 = resources.getString(ResourceIds4.optionOnLabel8);
        mainLayout.optionButton9 = (CustomButton) findView(ResourceIds2.optionButton9);
        mainLayout.optionButton9.setPressedStateAware(false);
        mainLayout.offDrawable9 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable9 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel9 = resources.getString(ResourceIds4.optionOffLabel9);
        mainLayout.onLabel9 = resources.getString(ResourceIds4.optionOnLabel9);
        mainLayout.optionButton10 = (CustomButton) findView(ResourceIds2.optionButton10);
        mainLayout.optionButton10.setPressedStateAware(false);
        mainLayout.offDrawable10 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable10 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel10 = resources.getString(ResourceIds4.optionOffLabel10);
        mainLayout.onLabel10 = resources.getString(ResourceIds4.optionOnLabel10);
        mainLayout.optionButton11 = (CustomButton) findView(ResourceIds2.optionButton11);
        mainLayout.optionButton11.setPressedStateAware(false);
        mainLayout.offDrawable11 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable11 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel11 = resources.getString(ResourceIds4.optionOffLabel11);
        mainLayout.onLabel11 = resources.getString(ResourceIds4.optionOnLabel11);
        mainLayout.optionButton12 = (CustomButton) findView(ResourceIds2.optionButton12);
        mainLayout.optionButton12.setPressedStateAware(false);
        mainLayout.offDrawable12 = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
        mainLayout.onDrawable12 = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
        mainLayout.offLabel12 = resources.getString(ResourceIds4.optionOffLabel12);
        mainLayout.onLabel12 = resources.getString(ResourceIds4.optionOnLabel12);
        mainLayout.optionPanel = findView(ResourceIds2.optionPanel);
        mainLayout.mainSeekBar = (VerticalSeekBar) findView(ResourceIds2.mainSeekBar);
        setupSeekBar(ResourceIds2.mainSeekBar);
        mainLayout.stepDownButton = (CustomButton) findView(ResourceIds2.stepDownButton);
        mainLayout.stepUpButton = (CustomButton) findView(ResourceIds2.stepUpButton);
        mainLayout.stepText = (DynamicTextView) findView(ResourceIds2.stepText);
        // The step display is wired the same way as the value display above: text view linked to
        // its frame, with arrow icons on two-state backgrounds.
        ViewUtil.linkLabel(findView(ResourceIds2.stepFrame), mainLayout.stepText, 3);
        mainLayout.stepDownButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), DrawableUtil.icon("rbutton_cmnland_tdown.png", false)));
        mainLayout.stepUpButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), DrawableUtil.icon("rbutton_cmnland_tup.png", false)));
        // The time signature button and its frame both open the time signature wizard through
        // confirmTimeSigWizard. The click listeners for both are attached in bindMainListeners,
        // not here.
        mainLayout.timeSigButton = (CustomButton) findView(ResourceIds2.timeSigButton);
        mainLayout.timeSigButton.setCustomTextBoxFactor(0.354F);
        mainLayout.timeSigButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        mainLayout.timeSigButton.setText(resources.getString(ResourceIds4.labelTimeSignature));
        mainLayout.timeSigText = (DynamicTextView) findView(ResourceIds2.timeSigText);
        mainLayout.timeSigLabel = (DynamicTextView) findView(ResourceIds2.timeSigLabel);
        mainLayout.timeSigCaption = (DynamicTextView) findView(ResourceIds2.timeSigCaption);
        mainLayout.timeSigFrame = findView(ResourceIds2.timeSigFrame);
        ViewUtil.linkLabel(mainLayout.timeSigFrame, mainLayout.timeSigText, 3);
        ViewUtil.setupTextView(mainLayout.timeSigLabel);
        ViewUtil.setupTextView(mainLayout.timeSigCaption);
        View footer = findView(ResourceIds2.footerView);
        ViewUtil.styleTitle(footer);
        // The footer gets 30 units of left and right padding, each converted by
        // DialogListeners.toPixels, and no top or bottom padding.
        DialogListeners.setPadding(footer, DialogListeners.toPixels(30.0F), 0.0F, DialogListeners.toPixels(30.0F), 0.0F);
        // Must stay last: settings.bindListeners gets the holder through bindMainListeners, so
        // every field has to be filled before this call.
        bindMainListeners(mainLayout);
    }

    /**
     * Binds one entry of the mixer mode menu: i is the button id inside view, and i2 is the mixer
     * mode value that entry selects. The third image in threeState is the on image here, so the
     * disabled entry for the current mode is drawn like a pressed button.
     */
    public final void bindSelectMenuItem(int i, final int i2, View view, final Dialog dialog) {
        CustomButton customButton = (CustomButton) view.findViewById(i);
        customButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
        // All three text color states use index 0 of the AppFlags color tables.
        customButton.setTextColors(AppFlags.textColors[0], AppFlags.pressedTextColors[0], AppFlags.textColors[0]);
        customButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        customButton.setUseDefaultPaddingX(true);
        // The entry for the mode already in use is disabled and gets no listener, so choosing it
        // cannot reapply the same mode. For example, with mixerMode 2, only entries 0, 1, 3 and 4
        // respond.
        if (settings.mixerMode == i2) {
            customButton.setEnabled(false);
        } else {
            customButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode is set before the menu is dismissed, so settings has the new mode
                    // by the time the dismiss happens.
                    settings.setMixerMode(i2);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Same pattern as bindSelectMenuItem, but it compares with and sets settings.layoutMode
     * instead of the mixer mode.
     */
    public final void bindSimpleMenuItem(int i, final int i2, View view, final Dialog dialog) {
        CustomButton customButton = (CustomButton) view.findViewById(i);
        customButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
        customButton.setTextColors(AppFlags.textColors[0], AppFlags.pressedTextColors[0], AppFlags.textColors[0]);
        customButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        customButton.setUseDefaultPaddingX(true);
        if (settings.layoutMode == i2) {
            customButton.setEnabled(false);
        } else {
            customButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.setLayoutMode(i2);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Rebuilds the twelve synth track bindings and hands them to settings.bindStepCells.
     * attachToGroup calls it for type 1 sequencers. It returns without doing anything when
     * resources are not available.
     */
    public void refreshSmallButtons() {
        Resources resources = getResources();
        if (resources == null) {
            return;
        }
        ChannelProcessor[] trackButtons = new ChannelProcessor[12];
        // Synth slots reuse trackName1 to trackName12 with synthTrackButtonFormat. There is no
        // second bank here, unlike the drum slots.
        trackButtons[0] = bindSmallButton(ResourceIds2.synthTrackButton1, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName1)), ResourceIds2.synthTrackLabel1);
        trackButtons[1] = bindSmallButton(ResourceIds2.synthTrackButton2, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName2)), ResourceIds2.synthTrackLabel2);
        trackButtons[2] = bindSmallButton(ResourceIds2.synthTrackButton3, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName3)), ResourceIds2.synthTrackLabel3);
        trackButtons[3] = bindSmallButton(ResourceIds2.synthTrackButton4, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName4)), ResourceIds2.synthTrackLabel4);
        trackButtons[4] = bindSmallButton(ResourceIds2.synthTrackButton5, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName5)), ResourceIds2.synthTrackLabel5);
        trackButtons[5] = bindSmallButton(ResourceIds2.synthTrackButton6, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName6)), ResourceIds2.synthTrackLabel6);
        trackButtons[6] = bindSmallButton(ResourceIds2.synthTrackButton7, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName7)), ResourceIds2.synthTrackLabel7);
        trackButtons[7] = bindSmallButton(ResourceIds2.synthTrackButton8, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName8)), ResourceIds2.synthTrackLabel8);
        trackButtons[8] = bindSmallButton(ResourceIds2.synthTrackButton9, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName9)), ResourceIds2.synthTrackLabel9);
        trackButtons[9] = bindSmallButton(ResourceIds2.synthTrackButton10, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName10)), ResourceIds2.synthTrackLabel10);
        trackButtons[10] = bindSmallButton(ResourceIds2.synthTrackButton11, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName11)), ResourceIds2.synthTrackLabel11);
        trackButtons[11] = bindSmallButton(ResourceIds2.synthTrackButton12, resources.getString(ResourceIds4.synthTrackButtonFormat, resources.getString(ResourceIds4.trackName12)), ResourceIds2.synthTrackLabel12);
        for (int i2 = 0; i2 < 12; i2++) {
            // There is no bank offset for synth tracks, so slot i is track i. With audioCount
            // 8, slots 8 to 11 are deactivated and shown as "-". A count of 12 or more leaves
            // every slot active.
            boolean active = i2 < Limits.audioCount;
            trackButtons[i2].setActive(active);
            if (!active) {
                trackButtons[i2].setLabel("-");
            }
        }
        // All twelve entries are passed, inactive ones included, in slot order.
        settings.bindStepCells(trackButtons);
    }

    /**
     * Binds the synth section's mode button. It loads mute, solo and on drawables with matching
     * labels into an FxController, then bindOptionHandler attaches the click listener and passes
     * the controller to settings.
     */
    public final void setupAccentButton() {
        Resources resources = getResources();
        FxController fxController = new FxController();
        fxController.button = (CustomButton) findView(ResourceIds2.synthModeButton);
        fxController.button.setPressedStateAware(false);
        fxController.muteDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_mute.9.png"), null);
        fxController.soloDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_solo.9.png"), null);
        fxController.onDrawable = DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null);
        fxController.muteLabel = resources.getString(ResourceIds4.labelMute);
        fxController.soloLabel = resources.getString(ResourceIds4.labelSolo);
        fxController.onLabel = resources.getString(ResourceIds4.labelOn);
        bindOptionHandler(fxController);
    }

    /**
     * Attaches one time signature choice to the wizard button with id i inside view. i2 and i3 are
     * the two numbers of the choice; showTimeSigWizard passes, for example, 6 and 8 for the
     * timeSig6Of8 button. The listener captures these numbers, not the sequencer.
     */
    public void bindMenuItem(View view, int i, final int i2, final int i3) {
        // The view is looked up inside the inflated wizard layout passed in, not in the page's own
        // views.
        ViewUtil.findView(view, i).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time signature must be applied to copySource before the sequencer reads
                // rate, width and bar count from it. applyModeLayout runs only after all
                // three have changed, and the wizard is closed last.
                PatternOps.applyTimeSignature(i2, i3, copySource, false);
                // The selected track is read when the button is clicked, not when the wizard was
                // built, so it follows any track change made while the wizard was open.
                Sequencer sequencer = settings.getSelectedTrack();
                sequencer.changeResolution(copySource.rate, false);
                sequencer.setPatternWidth(copySource.width);
                sequencer.setChannelCount(copySource.steps);
                settings.applyModeLayout(true);
                dismissTimeSigWizard();
            }
        });
    }

    /**
     * Both the time signature button and its frame start the same confirmation path, so tapping
     * either one gives the same result. The holder is then passed on to settings.bindListeners.
     */
    public void bindMainListeners(MainLayoutHolder mainLayoutHolder) {
        mainLayoutHolder.timeSigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmTimeSigWizard();
            }
        });
        mainLayoutHolder.timeSigFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmTimeSigWizard();
            }
        });
        settings.bindListeners(mainLayoutHolder);
    }

    /**
     * Sets the drum mode button's behaviour, then passes the whole DeferredLabelButton to
     * settings.bindHeader2.
     */
    public void bindTrackOptions(DeferredLabelButton deferredLabelButton) {
        deferredLabelButton.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AppFlags2.quickSwitch is read on every click, not when the listener is bound.
                // When it is set, a click moves straight to settings.nextMode() without a menu;
                // otherwise it opens the five-entry mixer mode menu.
                if (AppFlags2.quickSwitch) {
                    settings.setMixerMode(settings.nextMode());
                } else {
                    showLargeMenu();
                }
            }
        });
        settings.bindHeader2(deferredLabelButton);
    }

    /**
     * Same pattern as bindTrackOptions for the synth mode button. With quickSwitch set it applies
     * settings.nextCycleValue() as the layout mode; otherwise it opens the three-entry layout mode
     * menu. The controller is then passed to settings.bindTransport.
     */
    public void bindOptionHandler(FxController fxController) {
        fxController.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppFlags2.quickSwitch) {
                    settings.setLayoutMode(settings.nextCycleValue());
                } else {
                    showSmallMenu();
                }
            }
        });
        settings.bindTransport(fxController);
    }

    /**
     * Reads the boolean preference "showCopyPtrnSetgConfirm", which counts as true when absent.
     * While it is true, showCopyDialog runs only from the confirmation's onComplete callback; when
     * it is false, the copy dialog opens straight away. The same key is passed to
     * DialogActions.showConfirm together with the message, which includes the text from
     * describeTrackRange.
     */
    public void confirmCopyPattern() {
        PreferenceStore.PreferencesAccess sharedPreferencesWrapper = PreferenceStore.get(activity);
        if (sharedPreferencesWrapper.getBoolean("showCopyPtrnSetgConfirm", true)) {
            Resources resources = getResources();
            DialogActions.showConfirm(activity, resources.getString(ResourceIds4.copyConfirmTitle), resources.getString(ResourceIds4.copyConfirmMessage, describeTrackRange()), "showCopyPtrnSetgConfirm", new Callback() {
                @Override
                public void onComplete() {
                    showCopyDialog();
                }
            });
        } else {
            showCopyDialog();
        }
    }

    /**
     * Builds and shows the copy options dialog for the selected sequencer's active pattern. It
     * first runs three checks, each of which ends the method: no selected sequencer returns
     * silently, a blocked type shows copyBlocked, and an active copy-all state shows
     * copyUnavailable. Only then is the dialog built.
     */
    public void showCopyDialog() {
        final Resources resources = getResources();
        final Sequencer sequencer = settings.getSelectedTrack();
        if (sequencer == null) {
            return;
        }
        // The blocked check is per type and comes before the copy-all check. When both apply, the
        // user sees only the blocked message.
        if (settings.isCopyBlocked(sequencer.type)) {
            showMessage(resources.getString(ResourceIds4.copyBlockedTitle), resources.getString(ResourceIds4.copyBlockedMessage), true);
            return;
        }
        if (settings.isCopyAllActive()) {
            showMessage(resources.getString(ResourceIds4.copyUnavailableTitle), resources.getString(ResourceIds4.copyUnavailableMessage), true);
            return;
        }
        // The pattern index is captured once, here, and every later copy path from this dialog
        // uses this value.
        final int activePatternIndex = sequencer.getActivePatternIndex();
        String patternLabel = BaseScreen.buildLabel(sequencer.channel, sequencer.type, activePatternIndex, resources);
        View viewInflate = LayoutInflater.from(activity).inflate(LayoutIds.copyPatternDialog, null);
        ViewUtil.prepareView(viewInflate.findViewById(ResourceIds2.copyDialogRoot));
        final CheckBox checkBox = (CheckBox) viewInflate.findViewById(ResourceIds2.copyCheckBox1);
        final CheckBox checkBox2 = (CheckBox) viewInflate.findViewById(ResourceIds2.copyCheckBox2);
        final CheckBox checkBox3 = (CheckBox) viewInflate.findViewById(ResourceIds2.copyCheckBox3);
        final CheckBox checkBox4 = (CheckBox) viewInflate.findViewById(ResourceIds2.copyCheckBox4);
        // The first checkbox applies only to sequencer types 0 and 1. For any other type it is
        // hidden, disabled and unchecked.
        final boolean hasFirstOption = sequencer.type == 0 || sequencer.type == 1;
        if (hasFirstOption) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setEnabled(true);
            checkBox.setChecked(true);
        } else {
            // INVISIBLE rather than GONE keeps the checkbox's space in the layout, so the other
            // three boxes stay in the same place for every type.
            checkBox.setVisibility(View.INVISIBLE);
            checkBox.setEnabled(false);
            checkBox.setChecked(false);
        }
        // The other three boxes start checked for every type, so pressing OK right away copies all
        // the options that apply.
        checkBox2.setChecked(true);
        checkBox3.setChecked(true);
        checkBox4.setChecked(true);
        // Select all and select none leave the first box alone when it does not apply, so for
        // types other than 0 and 1 it stays unchecked.
        viewInflate.findViewById(ResourceIds2.selectAllButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasFirstOption) {
                    checkBox.setChecked(true);
                }
                checkBox2.setChecked(true);
                checkBox3.setChecked(true);
                checkBox4.setChecked(true);
            }
        });
        viewInflate.findViewById(ResourceIds2.selectNoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasFirstOption) {
                    checkBox.setChecked(false);
                }
                checkBox2.setChecked(false);
                checkBox3.setChecked(false);
                checkBox4.setChecked(false);
            }
        });
        // The title fills dialogTitleFormat with the copy label and the pattern label followed by
        // ": ". Cancel uses the shared DialogListeners.DISMISS listener and copies nothing.
        new DialogBuilder(activity).setTitle(resources.getString(ResourceIds4.dialogTitleFormat, resources.getString(ResourceIds4.labelCopy), patternLabel + ": ")).setView(viewInflate).setPositiveButton(resources.getString(ResourceIds4.buttonOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The checkbox states are read when OK is pressed. copyTrackData is forced to
                // false when the first box does not apply. For example, a type 2 sequencer with
                // all visible boxes checked copies with trackData false and beatUnit, resolution
                // and length all true.
                final boolean copyTrackData = hasFirstOption ? checkBox.isChecked() : false;
                final boolean copyBeatUnit = checkBox2.isChecked();
                final boolean copyResolution = checkBox3.isChecked();
                final boolean copyLength = checkBox4.isChecked();
                // A common active index of -1 brings up a second warning dialog. The copy then
                // runs only from its Continue button, using the values already read from the
                // checkboxes, and its Cancel copies nothing.
                if (settings.getCommonActiveIndex() == -1) {
                    new DialogBuilder(activity).setTitle(resources.getString(ResourceIds4.copyWarningTitle)).setMessage(resources.getString(ResourceIds4.copyWarningMessage)).setIcon(Icons.warning).setPositiveButton(resources.getString(ResourceIds4.buttonContinue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface2, int i2) {
                            copyPatternWithOptions(sequencer, activePatternIndex, copyTrackData, copyBeatUnit, copyResolution, copyLength);
                        }
                    }).setNegativeButton(resources.getString(ResourceIds4.buttonCancel), DialogListeners.DISMISS).show();
                    // The return keeps the direct copy below from also running when the warning
                    // dialog was shown.
                    return;
                }
                copyPatternWithOptions(sequencer, activePatternIndex, copyTrackData, copyBeatUnit, copyResolution, copyLength);
            }
        }).setNegativeButton(resources.getString(ResourceIds4.buttonCancel), DialogListeners.DISMISS).show();
    }

    /**
     * Opens the mixer mode menu with entries for modes 0 to 4. It returns without showing anything
     * when createSetupView gives no view.
     */
    public void showLargeMenu() {
        View viewInflate = createSetupView(LayoutIds.mixerModeMenu);
        if (viewInflate == null) {
            return;
        }
        // This local takes the inherited infoDialog, not the time signature wizard held in this
        // page's dialog field, and that dialog is both dismissed by the menu entries and shown
        // here.
        Dialog dialog = infoDialog;
        bindSelectMenuItem(ResourceIds2.modeItem0, 0, viewInflate, dialog);
        bindSelectMenuItem(ResourceIds2.modeItem1, 1, viewInflate, dialog);
        bindSelectMenuItem(ResourceIds2.modeItem2, 2, viewInflate, dialog);
        bindSelectMenuItem(ResourceIds2.modeItem3, 3, viewInflate, dialog);
        bindSelectMenuItem(ResourceIds2.modeItem4, 4, viewInflate, dialog);
        dialog.show();
    }

    /**
     * Opens the layout mode menu with entries for modes 1, 2 and 3 only. It reuses the modeItem1
     * to modeItem3 ids inside its own layout and uses infoDialog the same way showLargeMenu does.
     */
    public void showSmallMenu() {
        View viewInflate = createSetupView(LayoutIds.layoutModeMenu);
        if (viewInflate == null) {
            return;
        }
        Dialog dialog = infoDialog;
        bindSimpleMenuItem(ResourceIds2.modeItem1, 1, viewInflate, dialog);
        bindSimpleMenuItem(ResourceIds2.modeItem2, 2, viewInflate, dialog);
        bindSimpleMenuItem(ResourceIds2.modeItem3, 3, viewInflate, dialog);
        dialog.show();
    }

    /**
     * Same gate as confirmCopyPattern, using the "showTimeSigWizConfirm" preference, which counts
     * as true when absent. While it is true, the wizard opens only after the confirmation
     * completes; otherwise it opens directly.
     */
    public void confirmTimeSigWizard() {
        PreferenceStore.PreferencesAccess sharedPreferencesWrapper = PreferenceStore.get(activity);
        if (sharedPreferencesWrapper.getBoolean("showTimeSigWizConfirm", true)) {
            Resources resources = getResources();
            DialogActions.showConfirm(activity, resources.getString(ResourceIds4.timeSigConfirmTitle), resources.getString(ResourceIds4.timeSigConfirmMessage), "showTimeSigWizConfirm", new Callback() {
                @Override
                public void onComplete() {
                    showTimeSigWizard();
                }
            });
        } else {
            showTimeSigWizard();
        }
    }

    /**
     * Does nothing while a wizard is already open or when there is no activity. Otherwise it
     * inflates the wizard, binds 23 time signature buttons, and stores and shows the new dialog.
     */
    public void showTimeSigWizard() {
        if (dialog != null) {
            return;
        }
        if (activity == null) {
            return;
        }
        // The layout is inflated without a parent, and the view it returns becomes the whole
        // content of the dialog.
        View viewInflate = LayoutInflater.from(activity).inflate(LayoutIds.timeSigWizard, null);
        ViewUtil.prepareView(viewInflate.findViewById(ResourceIds2.timeSigDialogRoot));
        // The choices bound here are 1, 2, 3, 4, 5, 6, 7 and 9 over 4, and 2 to 15 and 18 over 8.
        // Each button's listener applies its pair through bindMenuItem and then closes the wizard.
        bindMenuItem(viewInflate, ResourceIds2.timeSig1Of4, 1, 4);
        bindMenuItem(viewInflate, ResourceIds2.timeSig2Of4, 2, 4);
        bindMenuItem(viewInflate, ResourceIds2.timeSig3Of4, 3, 4);
        bindMenuItem(viewInflate, ResourceIds2.timeSig4Of4, 4, 4);
        bindMenuItem(viewInflate, ResourceIds2.timeSig5Of4, 5, 4);
        bindMenuItem(viewInflate, ResourceIds2.timeSig6Of4, 6, 4);
        bindMenuItem(viewInflate, ResourceIds2.timeSig7Of4, 7, 4);
        bindMenuItem(viewInflate, ResourceIds2.timeSig9Of4, 9, 4);
        bindMenuItem(viewInflate, ResourceIds2.timeSig2Of8, 2, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig3Of8, 3, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig4Of8, 4, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig5Of8, 5, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig6Of8, 6, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig7Of8, 7, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig8Of8, 8, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig9Of8, 9, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig10Of8, 10, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig11Of8, 11, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig12Of8, 12, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig13Of8, 13, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig14Of8, 14, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig15Of8, 15, 8);
        bindMenuItem(viewInflate, ResourceIds2.timeSig18Of8, 18, 8);
        Dialog dialogCreate = new DialogBuilder(activity).setView(viewInflate).create();
        // The field is set before show() so that the early-return guard sees an open wizard
        // straight away, and the dismiss listener set just below can clear it.
        this.dialog = dialogCreate;
        dialogCreate.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Inside the listener, dialog refers to the page's field, so every dismissal,
                // whether from a choice, back press or dismissTimeSigWizard, lets the wizard be
                // opened again.
                dialog = null;
            }
        });
        dialog.show();
    }

    /**
     * Called by every time signature choice after it has been applied. The field is copied to a
     * local first, so the reference being dismissed stays valid even though the dismiss listener
     * sets the field to null.
     */
    public void dismissTimeSigWizard() {
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The base cleanup runs first. settings then has its views and its data cleared, and both
     * calls are skipped when settings is null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (settings != null) {
            settings.clearViews();
            settings.clearData();
        }
    }

    /**
     * Builds the page after the base class attaches it to the group. Styling, the main layout and
     * the type-specific sections are all set up on every attach, and the root view is registered
     * last.
     */
    @Override
    public void attachToGroup(ViewGroup viewGroup) {
        super.attachToGroup(viewGroup);
        // initScreen runs before any findView call in this method, so the panel lookups below come
        // after it.
        initScreen();
        ViewUtil.applyPanelBackground(findView(ResourceIds2.topPanel), findView(ResourceIds2.topPanelBorder));
        ViewUtil.applyPanelBackground(findView(ResourceIds2.sliderFrame), null);
        ViewUtil.applyPanelBackground(findView(ResourceIds2.middlePanel), findView(ResourceIds2.middlePanelBorder));
        ViewUtil.applyPanelBackground(findView(ResourceIds2.lowerPanel), findView(ResourceIds2.lowerPanelBorder));
        // The info panel is styled with its info text view in the second position, where the other
        // panels get their border view.
        ViewUtil.applyPanelBackground(findView(ResourceIds2.infoPanel), findView(ResourceIds2.infoText));
        ViewUtil.applyPanelBackground(findView(ResourceIds2.unsupportedPanel), null);
        ViewUtil.applyPanelBackground(findView(ResourceIds2.sequencerPanel), null);
        // The root panel gets only top and bottom padding, taken from ViewUtil.
        DialogListeners.setPadding(findView(ResourceIds2.rootPanel), 0.0F, ViewUtil.panelPaddingTop, 0.0F, ViewUtil.panelPaddingBottom);
        layoutViewDefault(findView(ResourceIds2.contentPanel));
        View settingsFrame = findView(ResourceIds2.settingsFrame);
        ViewUtil.applyFrame(settingsFrame);
        ViewUtil.styleTitle(findView(ResourceIds2.titleText));
        View leftPanel = findView(ResourceIds2.leftPanel);
        ViewUtil.applyFrame(leftPanel);
        View optionPanel = findView(ResourceIds2.optionPanel);
        ViewUtil.applyFrame(optionPanel);
        View outerFrame = findView(ResourceIds2.outerFrame);
        ViewUtil.applyFrame(outerFrame);
        View rightFrame = findView(ResourceIds2.rightFrame);
        ViewUtil.applyFrame(rightFrame);
        // setupMainLayout runs for every sequencer type, including the unsupported one and the
        // case of no selected sequencer, because it comes before the type check.
        setupMainLayout();
        Sequencer sequencer = settings.getSelectedTrack();
        if (sequencer != null) {
            // Type 0 shows the drum section and type 1 shows the synth section; any other type
            // shows only the unsupported panel. With no
            // current sequencer, all of these panels keep their layout defaults.
            switch (sequencer.type) {
                case 0:
                    findView(ResourceIds2.unsupportedPanel).setVisibility(View.GONE);
                    findView(ResourceIds2.sequencerPanel).setVisibility(View.VISIBLE);
                    findView(ResourceIds2.drumSection).setVisibility(View.VISIBLE);
                    findView(ResourceIds2.synthSection).setVisibility(View.GONE);
                    DialogListeners.setPadding(findView(ResourceIds2.drumSectionContent), 0.0F, 0.0F, 0.0F, ViewUtil.sectionPaddingBottom);
                    View drumFrame = findView(ResourceIds2.drumFrame);
                    ViewUtil.applyFrame(drumFrame);
                    View drumOptionFrame = findView(ResourceIds2.drumOptionFrame);
                    ViewUtil.applyFrame(drumOptionFrame);
                    refreshTrackButtons();
                    setupOptionButtons();
                    break;
                case 1:
                    findView(ResourceIds2.unsupportedPanel).setVisibility(View.GONE);
                    findView(ResourceIds2.sequencerPanel).setVisibility(View.VISIBLE);
                    findView(ResourceIds2.drumSection).setVisibility(View.GONE);
                    findView(ResourceIds2.synthSection).setVisibility(View.VISIBLE);
                    DialogListeners.setPadding(findView(ResourceIds2.synthSectionContent), 0.0F, 0.0F, 0.0F, ViewUtil.sectionPaddingBottom);
                    View synthFrame = findView(ResourceIds2.synthFrame);
                    ViewUtil.applyFrame(synthFrame);
                    refreshSmallButtons();
                    setupAccentButton();
                    break;
                default:
                    findView(ResourceIds2.unsupportedPanel).setVisibility(View.VISIBLE);
                    findView(ResourceIds2.sequencerPanel).setVisibility(View.GONE);
                    findView(ResourceIds2.drumSection).setVisibility(View.GONE);
                    findView(ResourceIds2.synthSection).setVisibility(View.GONE);
                    break;
            }
        }
        // Registered last, after every section for the current type has been bound, with the
        // inherited resultsListener.
        registerRootView(findView(ResourceIds2.rootPanel), resultsListener);
    }
}
