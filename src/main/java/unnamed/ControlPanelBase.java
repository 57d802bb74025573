/*
 * Builds and wires the rows of an Android control panel screen: a snapshot row, knob row, fader
 * row, send row and meter row, each assembled from views inside the inflated panel, styled with
 * nine-patch images while useScaledLayout is set, and passed to settings together with a message
 * handler. attachToGroup drives the sequence: it attaches the dialog helpers, initialises and lays
 * out the screen, then calls populateRows. populateRows builds rows only when settings.pageMode is
 * 2, and then sets listeners that route grid taps to childScreen and menu taps to three linked
 * menu dialogs. In those menus, slot selections pass through applyEffectSelection to the picker
 * and then to settings. ControlPanelHandler holds the panel weakly and, for each message, either
 * rebuilds the rows (page mode 2) or notifies the secondary screen (modes 0 and 1).
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.rotaryknob.RotaryKnob;
import com.jalvilix.android.common.seekbar.HorizontalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.DynamicSolidTwWithToolTip;
import com.jalvilix.android.common.view.DynamicTextView;
import com.jalvilix.audio.view.StereoPhaseScopeVisualizer;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.lang.ref.WeakReference;

/**
 * Abstract base for a panel screen. It owns seven dialog helpers and fans lifecycle calls (attach,
 * pause, destroy, back) out to them. It builds the row view holders that settings later fills, and
 * it holds the listeners that link the rows to the menus and to childScreen.
 */
public abstract class ControlPanelBase extends BaseScreen {

	/**
	 * Read by every row builder and by buildMeterBars and setupHeaderRow to decide whether to
	 * apply margins, padding and drawables. populateRows sets it to false after its first pass, so
	 * the scaled styling runs at most once per panel instance.
	 */
	public boolean useScaledLayout = true;
	
	/**
	 * Created during field initialisation with this panel. populateRows passes it to
	 * settings.bindPanels. The messages it receives are processed by ControlPanelHandler further
	 * down.
	 */
	public final Handler handler = new ControlPanelHandler(this);
	/**
	 * Passed to mainMenuDialogs.showDialog in showMainMenu. It forwards the index it receives to
	 * settings.clearEffectSlot.
	 */
	public EffectPanel.IndexCallback pageChangeListener = new EffectPanel.IndexCallback() {
		@Override
		public void onIndexChanged(int index) {
			settings.clearEffectSlot(index);
		}
	};
	/**
	 * Passed to menuDialogs.showDialog in showPatternMenu. The index it receives goes to
	 * settings.clearClipSlot.
	 */
	public EffectPanel.IndexCallback knobChangeListener = new EffectPanel.IndexCallback() {
		@Override
		public void onIndexChanged(int index) {
			settings.clearClipSlot(index);
		}
	};
	
	/**
	 * Shared by showSlotMenu and showSceneMenu, both of which open through patternDialogs. It
	 * forwards the index to settings.clearCellSlot.
	 */
	public EffectPanel.IndexCallback toggleChangeListener = new EffectPanel.IndexCallback() {
		@Override
		public void onIndexChanged(int index) {
			settings.clearCellSlot(index);
		}
	};
	
	/**
	 * Each helper is built with this panel as its owner before the constructor body runs.
	 * mainMenuDialogs and menuDialogs are two separate EffectPanel instances, so their dialog
	 * fields are independent. patternDialogs backs both the slot menu and the scene menu, which
	 * means only one of those two can be open at a time.
	 */
	public PickerPanel pickerDialogs = new PickerPanel(this);
	public PatternPanel patternDialogs = new PatternPanel(this);
	public SlotSettingsPage sceneDialogs = new SlotSettingsPage(this);
	public EffectPanel mainMenuDialogs = new EffectPanel(this);
	public ParameterDialogHelper slotDialogs = new ParameterDialogHelper(this);
	public ButtonGridPanel presetDialogs = new ButtonGridPanel(this);
	public EffectPanel menuDialogs = new EffectPanel(this);
	
	/**
	 * The constructor only passes the activity and layout up to the superclass. Rows and listeners
	 * are created later, when attachToGroup calls populateRows.
	 */
	public ControlPanelBase(GprdBaseActivity activityIn, int panelLayout) {
		super(activityIn, panelLayout);
	}

	/**
	 * The three resourcesFor* methods all return getResources(). Anonymous listeners and
	 * callbacks call them with ControlPanelBase.this.
	 */
	public static Resources resourcesForPanel(final ControlPanelBase panel) {
		return panel.getResources();
	}

	public static Resources resourcesForSnapshot(final ControlPanelBase panel) {
		return panel.getResources();
	}

	/**
	 * Static bridge to the private applyStepChange. The picker callback in applyEffectSelection
	 * calls it with the slot index, the pad group, the channel it edited, and the menu kind (2 or
	 * 3) as soundSlot.
	 */
	public static void dispatchStepChange(final ControlPanelBase panel, final int n, final PadGroup padGroup, final VoiceChannel slotParams, final int soundSlot) {
		panel.applyStepChange(n, padGroup, slotParams, soundSlot);
	}

	public static Resources resourcesForEffect(final ControlPanelBase panel) {
		return panel.getResources();
	}
	
	/**
	 * Does work only while useScaledLayout is true. Once populateRows has cleared the flag, a call
	 * here just looks up the view. The value returned by ButtonImages.margin is not used in this
	 * method, and stylePanel receives null as its label view.
	 */
	public final void setupHeaderRow(final int panelId) {
		final View rootView = findView(panelId);
		
		if (useScaledLayout) {
			ButtonImages.margin();
			
			ViewUtil.stylePanel(rootView, null);
		}
	}
	
	/**
	 * Label bag that populateRows fills from string resources once per call and shares with every
	 * row builder. Each builder reads only the fields it needs. For example, buildFaderRow reads
	 * mainLabel, altLabel, toggleLabel, toggleOnLabel, hintText and presetStyles, while
	 * buildToggleRow reads recordLabel, footerText and presetStyles.
	 */
	public static class PanelLabels {
		public String mainLabel;
		public String altLabel;
		public String recordLabel;
		public String knobLabel;
		public String knobAltLabel;
		public String toggleLabel;
		public String statusLabel;
		public String steps1Label;
		public String steps5Label;
		public String steps10Label;
		public String soloLabel;
		public String hintText;
		public String toggleOnLabel;
		public String sliderHint;
		public String headerText;
		public String footerText;
		/**
		 * Labels for the 20-label button grid that presetDialogs.createButtonGroup builds for the
		 * knob, fader, send and snapshot rows. The meter row does not use them.
		 */
		public ButtonGridPanel.ButtonLabels presetStyles;
	}
	
	
	// Main controls
	
	public final MeterPanelView buildSliderRow(final int panelId, final PanelLabels labels, final String infoLabel) {
		// Builds the meter row holder. It has a title, two banks of 16 vertical meter bars, a
		// stereo phase scope, a horizontal balance bar, a tooltip, and four placeholder buttons.
		// Unlike the other builders, it creates no button group and, from the labels, reads only
		// headerText. populateRows attaches a tap listener to the returned rootView that opens the
		// pattern menu.
		final View rowView = findView(panelId);
		MeterPanelView view = new MeterPanelView(16);
		registerView(rowView.findViewById(ResourceIds.rowTitle));
		registerView(rowView.findViewById(ResourceIds.rowToolTip));
		view.valueText = (DynamicTextView) rowView.findViewById(ResourceIds.rowTitle);
		registerView(view.valueText);
		view.valueText.setText(infoLabel);
		// The left and right banks come from separate container views. Each goes through
		// buildMeterBars, which also applies background colour and per-bar margins while the
		// scaled layout is on.
		view.meterBars = buildMeterBars(rowView.findViewById(ResourceIds.meterGroupLeft));
		view.meterBarsAlt = buildMeterBars(rowView.findViewById(ResourceIds.meterGroupRight));
		view.scopeView = (StereoPhaseScopeVisualizer) rowView.findViewById(ResourceIds.phaseScope);
		view.horizontalMeter = (HorizontalProgressBar) rowView.findViewById(ResourceIds.balanceBar);
		if (useScaledLayout) {
			final int inset = ButtonImages.margin();
			ViewUtil.stylePanel(rowView, view.valueText);
			view.valueText.setPadding(inset, 0, inset, 0);
			final float inset2 = ViewUtil.insetSize;
			DialogListeners.setPadding(rowView, inset2, inset2, inset2, inset2);
			// The scope takes its scale colour from entry 2 of AppFlags.colors, a glow mask image,
			// and the phase and background colours from ColorFilters. The background matches the
			// colour buildMeterBars gives the meter containers.
			view.scopeView.setScaleColor(AppFlags.colors[2]);
			view.scopeView.setOverlayMask(ButtonImages.load("generic_glow_mask.9.png", true));
			view.scopeView.setPhaseColor(ColorFilters.phaseColor());
			view.scopeView.setBackgroundColor(ColorFilters.backgroundColor());
			// The layout parameters are cast to MarginLayoutParams, so the scope's parent must
			// supply margin-capable params, or this cast throws ClassCastException. The same holds
			// for every margin cast in this file.
			final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.scopeView.getLayoutParams();
			params.setMargins(inset, inset, inset, inset);
			view.scopeView.setLayoutParams((ViewGroup.LayoutParams)params);
			// The balance bar's range is 0 to 200, while every level bar in the other rows is set
			// to a maximum of 128.
			view.horizontalMeter.setMax(200);
			// The progress drawable is made of three layers: a tinted background, a single primary
			// image, and a transparent third layer. They are passed in the same background,
			// primary, secondary order that the level bars below use.
			final Drawable drawable = DrawableUtil.tinted(2, ButtonImages.load("rseek_h_bg.9.png", true));
			final Drawable drawable2 = ButtonImages.load("rseek_h_prim_single.9.png");
			final Drawable drawable3 = ButtonImages.load("rseek_h_transp.9.png");
			final Drawable progress = ProgressDrawables.create(drawable, drawable2, drawable3);
			view.horizontalMeter.setProgressDrawable(progress);
			final ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams)view.horizontalMeter.getLayoutParams();
			params2.setMargins(inset, 0, inset, 0);
			view.horizontalMeter.setLayoutParams((ViewGroup.LayoutParams)params2);
		}
		view.rootView = rowView.findViewById(ResourceIds.meterArea);
		view.toolTipText = (DynamicSolidTwWithToolTip) rowView.findViewById(ResourceIds.rowToolTip);
		// The tooltip setup runs whether or not scaled layout is on. The tooltip text is
		// headerText from the shared labels.
		this.setupToolTip(view.toolTipText, 1);
		view.toolTipText.setText(labels.headerText);
		// The four placeholders get only the disabled image and setEnabled(false). A disabled
		// Android view does not deliver clicks, so they stay inert, and this method sets no
		// listener on them.
		final CustomButton disabledButton1 = (CustomButton) rowView.findViewById(ResourceIds.disabledButton1);
		disabledButton1.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton1.setEnabled(false);
		final CustomButton disabledButton2 = (CustomButton) rowView.findViewById(ResourceIds.disabledButton2);
		disabledButton2.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton2.setEnabled(false);
		final CustomButton disabledButton3 = (CustomButton) rowView.findViewById(ResourceIds.disabledButton3);
		disabledButton3.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton3.setEnabled(false);
		final CustomButton disabledButton4 = (CustomButton) rowView.findViewById(ResourceIds.disabledButton4);
		disabledButton4.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton4.setEnabled(false);
		return view;
	}
	
	/**
	 * Builds the fader row holder. It has three stereo bar pairs, a 16-slot button group, a title,
	 * a level bar, main and alt buttons with their stored state drawables, four markers, three
	 * inert placeholders, a select button, two toggles and a tooltip. populateRows later wires the
	 * group's slots to childScreen with group value 2, and each pair's area to the slot menu.
	 */
	public final Overlay buildFaderRow(final int panelId, final PanelLabels labels, final String infoLabel) {
		final Resources resources = getResources();
		final View rootView = findView(panelId);
		final Overlay row = new Overlay(16);
		// The array is fixed at three pairs. It uses the same three insertSlot strings that
		// showSlotMenu uses for its three dialog slots.
		row.stereoPairs = new StereoBarPair[3];
		row.stereoPairs[0] = buildStereoBarPair(rootView.findViewById(ResourceIds.stereoPair1), resources.getString(ResourceIds4.insertSlot1));
		row.stereoPairs[1] = buildStereoBarPair(rootView.findViewById(ResourceIds.stereoPair2), resources.getString(ResourceIds4.insertSlot2));
		row.stereoPairs[2] = buildStereoBarPair(rootView.findViewById(ResourceIds.stereoPair3), resources.getString(ResourceIds4.insertSlot3));
		// The group is built by presetDialogs from the panel id and the shared button labels.
		// populateRows later reads its slots and page fields.
		row.buttons = presetDialogs.createButtonGroup(panelId, labels.presetStyles);
		registerView(rootView.findViewById(ResourceIds.rowTitle));
		registerView(rootView.findViewById(ResourceIds.mainButton));
		registerView(rootView.findViewById(ResourceIds.altButton));
		registerView(rootView.findViewById(ResourceIds.rowToolTip));
		row.titleText = (DynamicTextView) rootView.findViewById(ResourceIds.rowTitle);
		registerView(row.titleText);
		row.titleText.setText(infoLabel);
		row.levelBar = (HorizontalProgressBar) rootView.findViewById(ResourceIds.levelBar);
		// A range of 0 to 128 for the level bar. The knob and send rows use the same maximum.
		row.levelBar.setMax(128);
		if (useScaledLayout) {
			final int inset = ButtonImages.margin();
			ViewUtil.stylePanel(rootView, row.titleText);
			row.titleText.setPadding(inset, 0, inset, 0);
			final float inset2 = ViewUtil.insetSize;
			DialogListeners.setPadding(rootView, inset2, inset2, inset2, inset2);
			final Drawable progress = ProgressDrawables.create(ButtonImages.load("rprogress_h_bg.9.png"), ButtonImages.load("rprogress_h_prim.9.png"), ButtonImages.load("rprogress_h_sec.9.png"));
			row.levelBar.setProgressDrawable(progress);
			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)row.levelBar.getLayoutParams();
			layoutParams.setMargins(inset, 0, inset, 0);
			row.levelBar.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
		}
		row.mainButton = (CustomButton) rootView.findViewById(ResourceIds.mainButton);
		row.mainButton.setPressedStateAware(false);
		// The on, off and disabled backgrounds are stored on the row only. This method never sets
		// mainButton's background, and the alt button below is handled the same way.
		row.mainOn = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
		row.mainOff = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
		row.mainDisabled = DrawableUtil.combine(ButtonImages.load("rbutton_disabled_lc.9.png"), null);
		row.mainButton.setCustomWidthTextBoxFactor(0.3f);
		row.mainButton.setText(labels.mainLabel);
		registerView(row.mainButton);
		row.altButton = (CustomButton) rootView.findViewById(ResourceIds.altButton);
		row.altButton.setPressedStateAware(false);
		row.altOn = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
		row.altOff = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
		row.altDisabled = DrawableUtil.combine(ButtonImages.load("rbutton_disabled_lc.9.png"), null);
		row.altButton.setCustomWidthTextBoxFactor(0.3f);
		row.altButton.setText(labels.altLabel);
		registerView(row.altButton);
		row.marker1 = rootView.findViewById(ResourceIds.marker1);
		row.marker2 = rootView.findViewById(ResourceIds.marker2);
		row.marker3 = rootView.findViewById(ResourceIds.marker3);
		row.marker4 = rootView.findViewById(ResourceIds.marker4);
		final CustomButton disabledButton1 = (CustomButton) rootView.findViewById(ResourceIds.disabledButton1);
		disabledButton1.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton1.setEnabled(false);
		final CustomButton disabledButton2 = (CustomButton) rootView.findViewById(ResourceIds.disabledButton2);
		disabledButton2.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton2.setEnabled(false);
		final CustomButton disabledButton3 = (CustomButton) rootView.findViewById(ResourceIds.disabledButton3);
		disabledButton3.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton3.setEnabled(false);
		row.selectButton = (CustomButton) rootView.findViewById(ResourceIds.selectButton);
		// The select button gets a three-state background (on, off, disabled), while the two
		// toggles get two-state on/off backgrounds. Every background is wrapped by
		// DrawableUtil.combine with no icon layer.
		row.selectButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null));
		row.selectButton.setCustomWidthTextBoxFactor(0.3f);
		row.selectButton.setText(labels.toggleLabel);
		// Both toggles show the same toggleOnLabel text.
		row.leftToggle = (CustomToggleButton) rootView.findViewById(ResourceIds.leftToggle);
		row.leftToggle.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", true), null));
		row.leftToggle.setCustomWidthTextBoxFactor(0.3f);
		row.leftToggle.setText(labels.toggleOnLabel);
		row.rightToggle = (CustomToggleButton) rootView.findViewById(ResourceIds.rightToggle);
		row.rightToggle.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", true), null));
		row.rightToggle.setCustomWidthTextBoxFactor(0.3f);
		row.rightToggle.setText(labels.toggleOnLabel);
		row.toolTip = (DynamicSolidTwWithToolTip) rootView.findViewById(ResourceIds.rowToolTip);
		setupToolTip(row.toolTip, 1);
		row.toolTip.setText(labels.hintText);
		return row;
	}
	
	/**
	 * Builds the knob row holder. It combines the fader row's button group, main, alt, select,
	 * marker and placeholder controls with a rotary knob, a vertical seek bar, a vertical meter in
	 * its own frame, menu and scene buttons, and three more inert buttons. populateRows wires the
	 * menu button to the main and pattern menus, the scene button to the scene menu, and the grid
	 * slots to childScreen with group value 3.
	 */
	public final PulseGenerator buildKnobRow(final int panelId, final PanelLabels labels, final String infoLabel) {
		final View rootView = findView(panelId);
		final PulseGenerator row = new PulseGenerator(16);
		row.buttons = presetDialogs.createButtonGroup(panelId, labels.presetStyles);
		// Registration happens before the typed lookups. The knob and seek bar are then registered
		// a second time through their typed references.
		registerView(rootView.findViewById(ResourceIds.knob));
		registerView(rootView.findViewById(ResourceIds.knobSeekBar));
		registerView(rootView.findViewById(ResourceIds.rowTitle));
		registerView(rootView.findViewById(ResourceIds.mainButton));
		registerView(rootView.findViewById(ResourceIds.altButton));
		registerView(rootView.findViewById(ResourceIds.rowToolTip));
		row.knob = (RotaryKnob) rootView.findViewById(ResourceIds.knob);
		registerView(row.knob);
		row.seekBar = (VerticalSeekBar) rootView.findViewById(ResourceIds.knobSeekBar);
		registerView(row.seekBar);
		row.titleText = (DynamicTextView) rootView.findViewById(ResourceIds.rowTitle);
		registerView(row.titleText);
		row.titleText.setText(infoLabel);
		row.meter = (VerticalProgressBar) rootView.findViewById(ResourceIds.knobMeter);
		row.levelBar = (HorizontalProgressBar) rootView.findViewById(ResourceIds.levelBar);
		row.levelBar.setMax(128);
		if (useScaledLayout) {
			final int inset = ButtonImages.margin();
			ViewUtil.stylePanel(rootView, row.titleText);
			row.titleText.setPadding(inset, 0, inset, 0);
			final float inset2 = ViewUtil.insetSize;
			DialogListeners.setPadding(rootView, inset2, inset2, inset2, inset2);
			// styleSeekBar is applied to both the rotary knob and the vertical seek bar.
			// styleLevelBar(..., false) styles the meter in the same way buildStereoBarPair and
			// buildMeterBars style their bars.
			styleSeekBar(row.knob);
			styleSeekBar(row.seekBar);
			styleLevelBar(row.meter, false);
			final View meterFrame = rootView.findViewById(ResourceIds.knobMeterFrame);
			// This rounds 1.75 times the inset to the nearest whole number by adding 0.5 before
			// truncating. For example, inset 4 gives 7.5, which becomes 7, and inset 5 gives 9.25,
			// which becomes 9. The frame gets the plain inset on its left and this larger margin
			// on its top, right and bottom.
			final int margin = (int) (inset * 1.75f + 0.5f);
			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)meterFrame.getLayoutParams();
			layoutParams.setMargins(inset, margin, margin, margin);
			meterFrame.setLayoutParams(layoutParams);
			final Drawable progress = ProgressDrawables.create(ButtonImages.load("rprogress_h_bg.9.png"), ButtonImages.load("rprogress_h_prim.9.png"), ButtonImages.load("rprogress_h_sec.9.png"));
			row.levelBar.setProgressDrawable(progress);
			final ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams)row.levelBar.getLayoutParams();
			layoutParams2.setMargins(inset, 0, inset, 0);
			row.levelBar.setLayoutParams((ViewGroup.LayoutParams)layoutParams2);
		}
		row.mainButton = (CustomButton) rootView.findViewById(ResourceIds.mainButton);
		row.mainButton.setPressedStateAware(false);
		row.mainOn = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
		row.mainOff = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
		row.mainDisabled = DrawableUtil.combine(ButtonImages.load("rbutton_disabled_lc.9.png"), null);
		row.mainButton.setCustomWidthTextBoxFactor(0.3f);
		row.mainButton.setText(labels.mainLabel);
		registerView(row.mainButton);
		row.altButton = (CustomButton) rootView.findViewById(ResourceIds.altButton);
		row.altButton.setPressedStateAware(false);
		row.altOn = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
		row.altOff = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
		row.altDisabled = DrawableUtil.combine(ButtonImages.load("rbutton_disabled_lc.9.png"), null);
		row.altButton.setCustomWidthTextBoxFactor(0.3f);
		row.altButton.setText(labels.altLabel);
		registerView(row.altButton);
		row.marker1 = rootView.findViewById(ResourceIds.marker1);
		row.marker2 = rootView.findViewById(ResourceIds.marker2);
		row.marker3 = rootView.findViewById(ResourceIds.marker3);
		row.marker4 = rootView.findViewById(ResourceIds.marker4);
		final CustomButton disabledButton1 = (CustomButton) rootView.findViewById(ResourceIds.disabledButton1);
		disabledButton1.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton1.setEnabled(false);
		final CustomButton disabledButton2 = (CustomButton) rootView.findViewById(ResourceIds.disabledButton2);
		disabledButton2.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton2.setEnabled(false);
		final CustomButton disabledButton3 = (CustomButton) rootView.findViewById(ResourceIds.disabledButton3);
		disabledButton3.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton3.setEnabled(false);
		row.selectButton = (CustomButton) rootView.findViewById(ResourceIds.selectButton);
		row.selectButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null));
		row.selectButton.setCustomWidthTextBoxFactor(0.3f);
		row.selectButton.setText(labels.toggleLabel);
		row.menuButton = (CustomButton) rootView.findViewById(ResourceIds.menuButton);
		row.menuButton.setCustomWidthTextBoxFactor(0.3f);
		row.sceneButton = (CustomButton) rootView.findViewById(ResourceIds.sceneButton);
		// The scene button allows up to two lines of text, while the other row buttons keep their
		// default line count.
		row.sceneButton.setMaxLines(2);
		row.sceneButton.setCustomWidthTextBoxFactor(0.3f);
		row.toolTip = (DynamicSolidTwWithToolTip) rootView.findViewById(ResourceIds.rowToolTip);
		setupToolTip(row.toolTip, 1);
		row.toolTip.setText(labels.sliderHint);
		final CustomButton extraButton1 = (CustomButton) rootView.findViewById(ResourceIds.extraButton1);
		extraButton1.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		extraButton1.setEnabled(false);
		final CustomButton extraButton2 = (CustomButton) rootView.findViewById(ResourceIds.extraButton2);
		extraButton2.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		extraButton2.setEnabled(false);
		// Menu and scene buttons get two-state backgrounds plus a separate highlight image, all
		// stored on the row. This method does not set either button's background and leaves none
		// of them applied.
		row.menuBackground = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null);
		row.menuHighlight = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
		row.menuButton.setText(labels.knobLabel);
		row.sceneBackground = DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null);
		row.sceneHighlight = DrawableUtil.combine(ButtonImages.load("rbutton_on.9.png"), null);
		row.sceneButton.setText(labels.knobAltLabel);
		final CustomButton extraButton3 = (CustomButton) rootView.findViewById(ResourceIds.extraButton3);
		extraButton3.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		extraButton3.setEnabled(false);
		return row;
	}
	
	/**
	 * Builds the snapshot row holder. It has only a title, a 16-slot button group, a snapshot
	 * button and a tooltip. populateRows wires the grid slots through childScreen.onGridClick and
	 * handleSlotClick rather than the grid-cell calls the other rows use. It also sets a snapshot
	 * listener on the button that may ask for confirmation first.
	 */
	public final EditorHolder buildToggleRow(final int panelId, final PanelLabels labels, final String infoLabel) {
		final View rootView = findView(panelId);
		final EditorHolder row = new EditorHolder(16);
		row.buttons = presetDialogs.createButtonGroup(panelId, labels.presetStyles);
		registerView(rootView.findViewById(ResourceIds.rowTitle));
		registerView(rootView.findViewById(ResourceIds.rowToolTip));
		row.titleText = (DynamicTextView) rootView.findViewById(ResourceIds.rowTitle);
		registerView(row.titleText);
		row.titleText.setText(infoLabel);
		if (useScaledLayout) {
			final int inset = ButtonImages.margin();
			ViewUtil.stylePanel(rootView, row.titleText);
			row.titleText.setPadding(inset, 0, inset, 0);
			final float inset2 = ViewUtil.insetSize;
			DialogListeners.setPadding(rootView, inset2, inset2, inset2, inset2);
		}
		row.snapshotButton = (CustomButton) rootView.findViewById(ResourceIds.snapshotButton);
		// The text box factor here is 0.15, which is half the 0.3 used by most row buttons. The
		// send row's solo button uses the same 0.15.
		row.snapshotButton.setCustomWidthTextBoxFactor(0.15f);
		row.snapshotButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
		row.snapshotButton.setText(labels.recordLabel);
		row.toolTip = (DynamicSolidTwWithToolTip) rootView.findViewById(ResourceIds.rowToolTip);
		this.setupToolTip(row.toolTip, 1);
		row.toolTip.setText(labels.footerText);
		return row;
	}
	
	/**
	 * Fills one StereoBarPair from a container view: left and right vertical bars, a label set to
	 * s, a value text and a clickable area. buildFaderRow calls it three times. Each pair's area
	 * later receives the slot-menu tap listener in populateRows.
	 */
	public final StereoBarPair buildStereoBarPair(final View rootView, final String s) {
		final StereoBarPair pair = new StereoBarPair();
		pair.leftBar = (VerticalProgressBar) rootView.findViewById(ResourceIds.barLeft);
		pair.rightBar = (VerticalProgressBar) rootView.findViewById(ResourceIds.barRight);
		if (useScaledLayout) {
			final int inset = ButtonImages.margin();
			styleLevelBar(pair.leftBar, false);
			styleLevelBar(pair.rightBar, false);
			// The same rounding as the knob meter frame. The margins mirror each other so the
			// outer edges get the larger margin and the inner edges get the inset. With inset 4,
			// margin is 7, so the left bar gets (7, 7, 4, 7) and the right bar gets (4, 7, 7, 7),
			// which leaves 8 pixels between the two bars.
			final int margin = (int) (inset * 1.75f + 0.5f);
			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)pair.leftBar.getLayoutParams();
			layoutParams.setMargins(margin, margin, inset, margin);
			pair.leftBar.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
			final ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams)pair.rightBar.getLayoutParams();
			layoutParams2.setMargins(inset, margin, margin, margin);
			pair.rightBar.setLayoutParams((ViewGroup.LayoutParams)layoutParams2);
		}
		final TextView textView = (DynamicTextView) rootView.findViewById(ResourceIds.pairLabel);
		textView.setText(s);
		pair.valueText = (DynamicTextView) rootView.findViewById(ResourceIds.pairValue);
		// The area lookup is assigned to pair.area inside the call, and then linked to the label
		// view with the value 3. buildSendRow links its step area in the same way.
		ViewUtil.linkLabel(pair.area = rootView.findViewById(ResourceIds.pairArea), textView, 3);
		ViewUtil.setupTextView(pair.valueText);
		return pair;
	}
	
	/**
	 * Builds the send row holder. It has a vertical send slider, a 16-slot button group, a title,
	 * a level bar, main, alt and select buttons, markers, placeholders, a step area with up and
	 * down buttons and three step labels, a solo button with two state drawables, and a tooltip.
	 * populateRows wires the grid slots to childScreen with group value 4 and the select button
	 * through settings.
	 */
	public final SeekBarPanel buildSendRow(final int panelId, final PanelLabels labels, final String infoLabel) {
		final View rootView = findView(panelId);
		final SeekBarPanel row = new SeekBarPanel(16);
		row.buttons = presetDialogs.createButtonGroup(panelId, labels.presetStyles);
		registerView(rootView.findViewById(ResourceIds.sendSeekBar));
		registerView(rootView.findViewById(ResourceIds.stepArea));
		registerView(rootView.findViewById(ResourceIds.stepUpButton));
		registerView(rootView.findViewById(ResourceIds.stepDownButton));
		registerView(rootView.findViewById(ResourceIds.soloButton));
		registerView(rootView.findViewById(ResourceIds.rowTitle));
		registerView(rootView.findViewById(ResourceIds.mainButton));
		registerView(rootView.findViewById(ResourceIds.altButton));
		registerView(rootView.findViewById(ResourceIds.rowToolTip));
		row.slider = (VerticalSeekBar) rootView.findViewById(ResourceIds.sendSeekBar);
		registerView(row.slider);
		final VerticalProgressBar sendMeter = (VerticalProgressBar) rootView.findViewById(ResourceIds.sendMeter);
		row.titleText = (DynamicTextView) rootView.findViewById(ResourceIds.rowTitle);
		registerView(row.titleText);
		row.titleText.setText(infoLabel);
		row.levelBar = (HorizontalProgressBar) rootView.findViewById(ResourceIds.levelBar);
		row.levelBar.setMax(128);
		if (useScaledLayout) {
			final int inset = ButtonImages.margin();
			ViewUtil.stylePanel(rootView, row.titleText);
			row.titleText.setPadding(inset, 0, inset, 0);
			final float inset2 = ViewUtil.insetSize;
			DialogListeners.setPadding(rootView, inset2, inset2, inset2, inset2);
			styleSeekBar(row.slider);
			final Drawable progress = ProgressDrawables.create(ButtonImages.load("rprogress_h_bg.9.png"), ButtonImages.load("rprogress_h_prim.9.png"), ButtonImages.load("rprogress_h_sec.9.png"));
			row.levelBar.setProgressDrawable(progress);
			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) row.levelBar.getLayoutParams();
			layoutParams.setMargins(inset, 0, inset, 0);
			row.levelBar.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
		}
		row.mainButton = (CustomButton) rootView.findViewById(ResourceIds.mainButton);
		row.mainButton.setPressedStateAware(false);
		row.mainOn = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
		row.mainOff = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
		row.mainDisabled = DrawableUtil.combine(ButtonImages.load("rbutton_disabled_lc.9.png"), null);
		row.mainButton.setCustomWidthTextBoxFactor(0.3f);
		row.mainButton.setText(labels.mainLabel);
		registerView(row.mainButton);
		row.altButton = (CustomButton) rootView.findViewById(ResourceIds.altButton);
		row.altButton.setPressedStateAware(false);
		row.altOn = DrawableUtil.combine(ButtonImages.load("rbutton_on_lc.9.png"), null);
		row.altOff = DrawableUtil.combine(ButtonImages.load("rbutton_off_lc.9.png"), null);
		row.altDisabled = DrawableUtil.combine(ButtonImages.load("rbutton_disabled_lc.9.png"), null);
		row.altButton.setCustomWidthTextBoxFactor(0.3f);
		row.altButton.setText(labels.altLabel);
		registerView(row.altButton);
		row.marker1 = rootView.findViewById(ResourceIds.marker1);
		row.marker2 = rootView.findViewById(ResourceIds.marker2);
		row.marker3 = rootView.findViewById(ResourceIds.marker3);
		row.marker4 = rootView.findViewById(ResourceIds.marker4);
		final CustomButton disabledButton1 = (CustomButton) rootView.findViewById(ResourceIds.disabledButton1);
		disabledButton1.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton1.setEnabled(false);
		final CustomButton disabledButton2 = (CustomButton) rootView.findViewById(ResourceIds.disabledButton2);
		disabledButton2.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton2.setEnabled(false);
		final CustomButton disabledButton3 = (CustomButton) rootView.findViewById(ResourceIds.disabledButton3);
		disabledButton3.setBackground(DrawableUtil.combine(ButtonImages.load("rbutton_disabled.9.png"), null));
		disabledButton3.setEnabled(false);
		row.selectButton = (CustomButton) rootView.findViewById(ResourceIds.selectButton);
		row.selectButton.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_disabled.9.png", false), null));
		row.selectButton.setCustomWidthTextBoxFactor(0.3f);
		row.selectButton.setText(labels.toggleLabel);
		row.labelText = (DynamicTextView) rootView.findViewById(ResourceIds.stepLabel);
		row.root = rootView.findViewById(ResourceIds.stepArea);
		registerView(row.root);
		ViewUtil.linkLabel(row.root, row.labelText, 3);
		ViewUtil.setupTextView(row.valueText = (DynamicTextView) rootView.findViewById(ResourceIds.stepValue));
		// The three step labels come from the stepsFormat resource formatted with 1, 5 and 10.
		// They are stored as longLabel, mediumLabel and shortLabel in that order.
		row.longLabel = labels.steps1Label;
		row.mediumLabel = labels.steps5Label;
		row.shortLabel = labels.steps10Label;
		row.firstButton = (CustomButton) rootView.findViewById(ResourceIds.stepUpButton);
		// The step buttons layer an arrow icon over the two-state background through the second
		// argument of DrawableUtil.combine. This is the only place in the file where that argument
		// is not null.
		row.firstButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), DrawableUtil.icon("rbutton_cmnland_tup.png", false)));
		registerView(row.firstButton);
		row.secondButton = (CustomButton) findView(ResourceIds.stepDownButton);
		row.secondButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), DrawableUtil.icon("rbutton_cmnland_tdown.png", false)));
		registerView(row.secondButton);
		row.toggleButton = (CustomButton) rootView.findViewById(ResourceIds.soloButton);
		// onDrawable uses the plain on/off images and offDrawable uses the mute images. The solo
		// button starts on onDrawable, and this method does not switch it.
		row.onDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null);
		row.offDrawable = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_and_mute.9.png", "rbutton_mute.9.png", false), null);
		row.toggleButton.setBackground(row.onDrawable);
		row.toggleButton.setCustomWidthTextBoxFactor(0.15f);
		row.toggleButton.setText(labels.soloLabel);
		registerView(row.toggleButton);
		row.toolTip = (DynamicSolidTwWithToolTip) rootView.findViewById(ResourceIds.rowToolTip);
		setupToolTip(row.toolTip, 1);
		row.toolTip.setText(labels.statusLabel);
		return row;
	}
	
	/**
	 * Returns the 16 bars of one meter bank, with index 0 to 15 matching meterBar1 to meterBar16.
	 * In scaled mode the container gets the scope's background colour and a uniform margin.
	 */
	public final VerticalProgressBar[] buildMeterBars(final View rootView) {
		final VerticalProgressBar[] array = { (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar1), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar2), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar3), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar4), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar5), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar6), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar7), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar8), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar9), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar10), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar11), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar12), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar13), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar14), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar15), (VerticalProgressBar) rootView.findViewById(ResourceIds.meterBar16) };
		if (useScaledLayout) {
			final int n = ButtonImages.margin();
			rootView.setBackgroundColor(ColorFilters.backgroundColor());
			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)rootView.getLayoutParams();
			layoutParams.setMargins(n, n, n, n);
			rootView.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
			// Inner edges between bars get a 1-pixel margin, and the outer edges of the first and
			// last bars get the full margin n. For example, with n 4, bar 0 gets (4, 4, 1, 4),
			// bars 1 to 14 get (1, 4, 1, 4), and bar 15 gets (1, 4, 4, 4), so adjacent bars sit 2
			// pixels apart.
			for (int i = 0; i < array.length; ++i) {
				final VerticalProgressBar verticalProgressBar = array[i];
				styleLevelBar(verticalProgressBar, false);
				final ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams)verticalProgressBar.getLayoutParams();
				
				if (i == 0) {
					layoutParams2.setMargins(n, n, 1, n);
				}
				else if (i == 15) {
					layoutParams2.setMargins(1, n, n, n);
				}
				else {
					layoutParams2.setMargins(1, n, 1, n);
				}
				
				verticalProgressBar.setLayoutParams((ViewGroup.LayoutParams)layoutParams2);
			}
		}
		return array;
	}
	
	/**
	 * Called by attachToGroup and by ControlPanelHandler when the page mode is 2. It first
	 * resolves every label. Then it builds the five rows only in page mode 2, passes them (or five
	 * nulls) to settings.bindPanels, and finally sets the listeners that link the rows to the
	 * menus, to childScreen and to settings. Each call creates new holders and replaces the
	 * listeners on the same views.
	 */
	public void populateRows() {
		final Resources resources = getResources();
		final PanelLabels panelLabels = new PanelLabels();
		panelLabels.mainLabel = resources.getString(ResourceIds4.mainButtonLabel);
		panelLabels.altLabel = resources.getString(ResourceIds4.altButtonLabel);
		panelLabels.recordLabel = resources.getString(ResourceIds4.snapshotButtonLabel);
		panelLabels.knobLabel = resources.getString(ResourceIds4.mainMenuLabel);
		panelLabels.knobAltLabel = resources.getString(ResourceIds4.sceneMenuLabel);
		// Resources.getString with arguments formats the stepsFormat string with each integer. The
		// result is three labels for steps of 1, 5 and 10.
		panelLabels.steps1Label = resources.getString(ResourceIds4.stepsFormat, Integer.valueOf(1));
		panelLabels.steps5Label = resources.getString(ResourceIds4.stepsFormat, Integer.valueOf(5));
		panelLabels.steps10Label = resources.getString(ResourceIds4.stepsFormat, Integer.valueOf(10));
		panelLabels.statusLabel = resources.getString(ResourceIds4.sendHint);
		panelLabels.soloLabel = resources.getString(ResourceIds4.soloLabel);
		panelLabels.toggleOnLabel = resources.getString(ResourceIds4.toggleLabel);
		panelLabels.hintText = resources.getString(ResourceIds4.faderHint);
		panelLabels.sliderHint = resources.getString(ResourceIds4.knobHint);
		panelLabels.headerText = resources.getString(ResourceIds4.meterHint);
		panelLabels.footerText = resources.getString(ResourceIds4.snapshotHint);
		// The button labels object is attached to panelLabels before its fields are filled.
		// Because it is shared by reference, every builder sees the four group labels and the
		// sixteen pad labels set below.
		final ButtonGridPanel.ButtonLabels buttonLabels = new ButtonGridPanel.ButtonLabels();
		panelLabels.presetStyles = buttonLabels;
		
		buttonLabels.label1 = resources.getString(ResourceIds4.groupLabel1);
		buttonLabels.label2 = resources.getString(ResourceIds4.groupLabel2);
		buttonLabels.label3 = resources.getString(ResourceIds4.groupLabel3);
		buttonLabels.label4 = resources.getString(ResourceIds4.groupLabel4);
		buttonLabels.label5 = resources.getString(ResourceIds4.padLabel1);
		buttonLabels.label6 = resources.getString(ResourceIds4.padLabel2);
		buttonLabels.label7 = resources.getString(ResourceIds4.padLabel3);
		buttonLabels.label8 = resources.getString(ResourceIds4.padLabel4);
		buttonLabels.label9 = resources.getString(ResourceIds4.padLabel5);
		buttonLabels.label10 = resources.getString(ResourceIds4.padLabel6);
		buttonLabels.label11 = resources.getString(ResourceIds4.padLabel7);
		buttonLabels.label12 = resources.getString(ResourceIds4.padLabel8);
		buttonLabels.label13 = resources.getString(ResourceIds4.padLabel9);
		buttonLabels.label14 = resources.getString(ResourceIds4.padLabel10);
		buttonLabels.label15 = resources.getString(ResourceIds4.padLabel11);
		buttonLabels.label16 = resources.getString(ResourceIds4.padLabel12);
		buttonLabels.label17 = resources.getString(ResourceIds4.padLabel13);
		buttonLabels.label18 = resources.getString(ResourceIds4.padLabel14);
		buttonLabels.label19 = resources.getString(ResourceIds4.padLabel15);
		buttonLabels.label20 = resources.getString(ResourceIds4.padLabel16);
		panelLabels.toggleLabel = resources.getString(ResourceIds4.selectLabel);
		PulseGenerator knobRow;
		Overlay overlayPanel;
		SeekBarPanel sendRow;
		EditorHolder editorHolder;
		MeterPanelView meterPanelView;
		// In page mode other than 2 all five holders stay null. The null check after bindPanels
		// then returns before any listener is set.
		if (settings.pageMode != 2) {
			knobRow = null;
			overlayPanel = null;
			sendRow = null;
			editorHolder = null;
			meterPanelView = null;
		} else {
			// Build order is header, snapshot, knob, fader, send, meter. Every builder reads
			// useScaledLayout, which is still true here on the first call, so that call gets the
			// scaled styling.
			setupHeaderRow(ResourceIds.headerRow);
			editorHolder = buildToggleRow(ResourceIds.snapshotRow, panelLabels, resources.getString(ResourceIds4.snapshotTitle));
			knobRow = buildKnobRow(ResourceIds.knobRow, panelLabels, resources.getString(ResourceIds4.knobTitle));
			overlayPanel = buildFaderRow(ResourceIds.faderRow, panelLabels, resources.getString(ResourceIds4.faderTitle));
			sendRow = buildSendRow(ResourceIds.sendRow, panelLabels, resources.getString(ResourceIds4.sendTitle));
			meterPanelView = buildSliderRow(ResourceIds.meterRow, panelLabels, resources.getString(ResourceIds4.meterTitle));
		}
		// The flag is cleared after the builders run. Any later call (for example, from the
		// handler in page mode 2) builds new holders but skips all scaled styling blocks. If the
		// first call happened in another page mode, a later mode-2 build also runs without that
		// styling.
		useScaledLayout = false;
		// Settings receives all five holders and the handler before any row listener is attached.
		// The null holders from a non-mode-2 call are passed along unchanged.
		settings.bindPanels(knobRow, overlayPanel, sendRow, editorHolder, meterPanelView, this.handler);
		// Without rows (page mode other than 2) there is nothing to wire.
		if (knobRow == null) {
			return;
		}
		// The tap and long-press handlers in this method and in the menus follow one pattern.
		// handleBackPressed runs the back chain and may close an open layer. If it returns true
		// and the target menu is not already open, onPause pauses the menu dialogs before the
		// target menu is shown. The show methods themselves return early when their dialog is
		// already open.
		knobRow.menuButton.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (handleBackPressed() && mainMenuDialogs.dialog == null) {
					onPause();
				}
				showMainMenu();
			}
		});
		knobRow.menuButton.setOnLongClickListener((View.OnLongClickListener)new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View view) {
				if (handleBackPressed() && menuDialogs.dialog == null) {
					onPause();
				}
				showPatternMenu();
				// Returning true consumes the long press, so Android does not also deliver the
				// tap, which would open the main menu.
				return true;
			}
		});
		knobRow.sceneButton.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (handleBackPressed() && patternDialogs.dialog == null) {
					onPause();
				}
				showSceneMenu();
			}
		});
		// Tapping the meter area opens the pattern menu, which is the same target as a long press
		// on the knob row's menu button.
		meterPanelView.rootView.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (handleBackPressed() && menuDialogs.dialog == null) {
					onPause();
				}
				showPatternMenu();
			}
		});
		// Each of the three stereo pair areas gets its own listener, and all three open the same
		// slot menu whatever pair was tapped.
		for (int length = overlayPanel.stereoPairs.length, i = 0; i < length; ++i) {
			overlayPanel.stereoPairs[i].area.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (handleBackPressed() && patternDialogs.dialog == null) {
						onPause();
					}
					showSlotMenu();
				}
			});
		}
		final ButtonGroup knobButtons = knobRow.buttons;
		final ButtonSlot[] knobSlots = knobButtons.slots;
		// This loop assumes the group holds at least 16 slots, because index 15 is read directly.
		// The final copy of i gives each listener its own slot index. The group's page is read at
		// tap time, so a page change after wiring is reflected. The knob row passes 3 as the group
		// value, the fader row passes 2 and the send row passes 4.
		for (int i = 0; i < 16; ++i) {
			final ButtonSlot buttonSlot = knobSlots[i];
			final int index = i;
			buttonSlot.button.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (childScreen != null) {
						childScreen.onGridCellClick(-1, 3, index, knobButtons.page, false, view);
					}
				}
			});
			buttonSlot.button.setOnLongClickListener((View.OnLongClickListener) new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					// With no child screen, the long press returns false and is not consumed. With
					// a child screen, its handleGridTap result decides.
					return childScreen != null && childScreen.handleGridTap(-1, 3, index, knobButtons.page, false, view);
				}
			});
		}
		// The select flow runs as follows. With view panels on and the row selection control
		// active, a previous group of 2, 3 or 4 only refreshes the detail text and view. Any other
		// previous group sends the primary-screen message. For example, previous group 4 refreshes
		// in place, while previous group 1 sends the message. Without view panels, the secondary
		// screen is notified instead. The fader and send select buttons below repeat this flow
		// with groups 2 and 4.
		knobRow.selectButton.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The group is read before onSelectionChanged so the branch below decides on the
				// selection mode in force before this press.
				int mode = settings.getSelectedTrackGroup();
				settings.onSelectionChanged(-1, 3);
				if (AppFlags.useViewPanels) {
					if (activity.isControlActive(ToastIds.rowSelection)) {
						if (mode == 4 || mode == 2 || mode == 3) {
							settings.updateDetailText();
							settings.updateDetailView();
							return;
						}
						activity.sendPrimaryScreenMessage(ToastIds.rowSelection);
						return;
					}
					activity.sendPrimaryScreenMessage(ToastIds.rowSelection);
				} else {
					activity.notifySecondaryScreen(ToastIds.rowSelection);
				}
			}
		});
		final ButtonGroup faderButtons = overlayPanel.buttons;
		final ButtonSlot[] faderSlots = faderButtons.slots;
		for (int j = 0; j < 16; ++j) {
			final ButtonSlot buttonSlot2 = faderSlots[j];
			final int index = j;
			buttonSlot2.button.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (childScreen != null) {
						childScreen.onGridCellClick(-1, 2, index, faderButtons.page, false, view);
					}
				}
			});
			buttonSlot2.button.setOnLongClickListener((View.OnLongClickListener)new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					return childScreen != null && childScreen.handleGridTap(-1, 2, index, faderButtons.page, false, view);
				}
			});
		}
		overlayPanel.selectButton.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The current group is captured before onSelectionChanged(-1, 2), just as in the
				// knob row's select listener.
				int mode = settings.getSelectedTrackGroup();
				settings.onSelectionChanged(-1, 2);
				if (AppFlags.useViewPanels) {
					if (activity.isControlActive(ToastIds.rowSelection)) {
						if (mode == 4 || mode == 2 || mode == 3) {
							settings.updateDetailText();
							settings.updateDetailView();
							return;
						}
						activity.sendPrimaryScreenMessage(ToastIds.rowSelection);
						return;
					}
					activity.sendPrimaryScreenMessage(ToastIds.rowSelection);
				} else {
					activity.notifySecondaryScreen(ToastIds.rowSelection);
				}
			}
		});
		final ButtonGroup sendButtons = sendRow.buttons;
		final ButtonSlot[] sendSlots = sendButtons.slots;
		for (int k = 0; k < 16; ++k) {
			final ButtonSlot buttonSlot3 = sendSlots[k];
			final int index = k;
			buttonSlot3.button.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (childScreen != null) {
						childScreen.onGridCellClick(-1, 4, index, sendButtons.page, false, view);
					}
				}
			});
			buttonSlot3.button.setOnLongClickListener((View.OnLongClickListener)new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					return childScreen != null && childScreen.handleGridTap(-1, 4, index, sendButtons.page, false, view);
				}
			});
		}
		sendRow.selectButton.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// As with the other select buttons, the group is read before
				// onSelectionChanged(-1, 4) changes it.
				int mode = settings.getSelectedTrackGroup();
				settings.onSelectionChanged(-1, 4);
				if (AppFlags.useViewPanels) {
					if (activity.isControlActive(ToastIds.rowSelection)) {
						if (mode == 4 || mode == 2 || mode == 3) {
							settings.updateDetailText();
							settings.updateDetailView();
							return;
						}
						activity.sendPrimaryScreenMessage(ToastIds.rowSelection);
						return;
					}
					activity.sendPrimaryScreenMessage(ToastIds.rowSelection);
				} else {
					activity.notifySecondaryScreen(ToastIds.rowSelection);
				}
			}
		});
		final ButtonGroup snapshotButtons = editorHolder.buttons;
		final ButtonSlot[] snapshotSlots = snapshotButtons.slots;
		// The snapshot grid calls onGridClick and handleSlotClick without a group value, unlike
		// the three rows above that call onGridCellClick and handleGridTap with group 3, 2 or 4.
		for (int l = 0; l < 16; ++l) {
			final ButtonSlot buttonSlot4 = snapshotSlots[l];
			final int index = l;
			buttonSlot4.button.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (childScreen != null) {
						childScreen.onGridClick(index, snapshotButtons.page, false, view);
					}
				}
			});
			buttonSlot4.button.setOnLongClickListener((View.OnLongClickListener)new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					return childScreen != null && childScreen.handleSlotClick(index, snapshotButtons.page, false, view);
				}
			});
		}
		// Confirms before snapshotting when the preference asks for it, and otherwise snapshots
		// straight away. In both paths the work happens in scheduleSnapshotNotice with the tapped
		// view.
		editorHolder.snapshotButton.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(activity);
				final Resources panelResources = resourcesForPanel(ControlPanelBase.this);
				// An unset preference reads as true, so the confirmation shows by default. The
				// same key is passed to showConfirm along with the callback that runs the snapshot
				// on completion.
				if (prefs.getBoolean("snapshotPtrnsToSceneConfirm", true)) {
					DialogActions.showConfirm(activity, panelResources.getString(ResourceIds4.snapshotConfirmTitle), panelResources.getString(ResourceIds4.snapshotConfirmMessage), "snapshotPtrnsToSceneConfirm", new Callback() {
						@Override
						public void onComplete() {
							scheduleSnapshotNotice(view);
						}
					});
				}
				else {
					scheduleSnapshotNotice(view);
				}
			}
		});
	}
	
	/**
	 * Performs the snapshot first, then posts a short delayed message to the user. The message is
	 * a notice dialog when showDestDlgOnSceneSnapshot is true or unset, and a short Toast
	 * otherwise.
	 */
	public void scheduleSnapshotNotice(final View view) {
		settings.snapshotPatternsToScene();
		// The runnable is posted 50 ms later through the view, so it runs on the UI thread after
		// the current event finishes. The snapshot itself has already run synchronously before the
		// post.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				final Resources forSnapshot = resourcesForSnapshot(ControlPanelBase.this);
				if (PreferenceStore.get(activity).getBoolean("showDestDlgOnSceneSnapshot", true)) {
					DialogActions.showNotice(activity, forSnapshot.getString(ResourceIds4.snapshotDoneTitle), forSnapshot.getString(ResourceIds4.snapshotDoneMessage), "showDestDlgOnSceneSnapshot");
				}
				else {
					Toast.makeText(ControlPanelBase.this.activity, forSnapshot.getString(ResourceIds4.snapshotDoneToast), Toast.LENGTH_SHORT).show();
				}
			}
		}, 50L);
	}
	
	// Dialogs
	
	public void showSlotMenu() {
		// This guard shares patternDialogs with showSceneMenu, so the slot menu does not open
		// while either of those two menus is open.
		if (patternDialogs.dialog != null) {
			return;
		}
		// Kind 3 is passed into every helper call below. Because of it, a long press on a slot
		// does nothing, and a picker selection is written through setInsertEffect.
		final int n = 3;
		final Resources resources = getResources();
		final ViewGroup viewGroup = (ViewGroup)LayoutInflater.from(activity).inflate(LayoutIds.slotMenu, null);
		patternDialogs.styleControls(viewGroup, -1, n);
		final PadGroup[] array = new PadGroup[3];
		// Three insert slots are added at positions 0, 1 and 2, with the same insertSlot labels as
		// the fader row's stereo pairs. bindSlotListeners receives them in this array order.
		array[0] = patternDialogs.addSlot(viewGroup, ResourceIds.dialogSlot1, resources.getString(ResourceIds4.insertSlot1), 0, -1, n);
		array[1] = patternDialogs.addSlot(viewGroup, ResourceIds.dialogSlot2, resources.getString(ResourceIds4.insertSlot2), 1, -1, n);
		array[2] = patternDialogs.addSlot(viewGroup, ResourceIds.dialogSlot3, resources.getString(ResourceIds4.insertSlot3), 2, -1, n);
		final SlotHeader header = patternDialogs.createHeader(viewGroup, -1);
		bindSlotListeners(header, array, n);
		viewGroup.findViewById(ResourceIds.dialogActionButton).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The action button opens the scene dialogs' slot menu with the same kind, 3.
				sceneDialogs.showSlotMenu(-1, n);
			}
		});
		patternDialogs.showDialog(viewGroup, n, toggleChangeListener);
	}
	
	/**
	 * Opens the pattern menu through menuDialogs with kind 2. Its solo row is bound through
	 * settings. Its scene and main buttons jump to the other two menus in the same guarded way as
	 * the row buttons. Closing it reports through knobChangeListener.
	 */
	public void showPatternMenu() {
		if (menuDialogs.dialog != null) {
			return;
		}
		final int n = 2;
		final ViewGroup viewGroup = (ViewGroup)LayoutInflater.from(activity).inflate(LayoutIds.patternMenu, null);
		menuDialogs.styleControls(viewGroup, -1, n);
		// menuDialogs builds the solo row, and settings.bindButtonRow binds it with kind 2.
		settings.bindButtonRow(menuDialogs.buildSoloRow(viewGroup, -1), n);
		viewGroup.findViewById(ResourceIds.sceneMenuButton).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (handleBackPressed() && patternDialogs.dialog == null) {
					onPause();
				}
				showSceneMenu();
			}
		});
		viewGroup.findViewById(ResourceIds.mainMenuButton).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (handleBackPressed() && mainMenuDialogs.dialog == null) {
					onPause();
				}
				showMainMenu();
			}
		});
		menuDialogs.showDialog(viewGroup, n, knobChangeListener);
	}
	
	/**
	 * Opens the main menu through mainMenuDialogs with kind 2. Settings receives both the built
	 * rows and the solo row. The action button opens the slot dialogs' action menu. The scene and
	 * pattern buttons jump to the other menus. pageChangeListener is attached on show.
	 */
	public void showMainMenu() {
		if (mainMenuDialogs.dialog != null) {
			return;
		}
		final int n = 2;
		final ViewGroup viewGroup = (ViewGroup)LayoutInflater.from(activity).inflate(LayoutIds.mainMenu, null);
		mainMenuDialogs.styleControls(viewGroup, -1, n);
		settings.bindChannelControls(mainMenuDialogs.buildRows(viewGroup), mainMenuDialogs.buildSoloRow(viewGroup, -1), n);
		viewGroup.findViewById(ResourceIds.dialogActionButton).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				slotDialogs.showActionMenu(-1, n);
			}
		});
		viewGroup.findViewById(ResourceIds.sceneMenuButton).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (handleBackPressed() && patternDialogs.dialog == null) {
					onPause();
				}
				showSceneMenu();
			}
		});
		viewGroup.findViewById(ResourceIds.patternMenuButton).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (handleBackPressed() && menuDialogs.dialog == null) {
					onPause();
				}
				showPatternMenu();
			}
		});
		mainMenuDialogs.showDialog(viewGroup, n, pageChangeListener);
	}
	
	/**
	 * Opens the scene menu with kind 2, using two send slots, a header and the same listeners as
	 * the slot menu. It shares patternDialogs and toggleChangeListener with showSlotMenu, which
	 * makes the two menus mutually exclusive.
	 */
	public void showSceneMenu() {
		if (patternDialogs.dialog != null) {
			return;
		}
		final int n = 2;
		final Resources resources = getResources();
		final ViewGroup viewGroup = (ViewGroup)LayoutInflater.from(activity).inflate(LayoutIds.sceneMenu, null);
		patternDialogs.styleControls(viewGroup, -1, n);
		final PadGroup[] array = new PadGroup[2];
		array[0] = patternDialogs.addSlot(viewGroup, ResourceIds.dialogSlot1, resources.getString(ResourceIds4.sendSlot1), 0, -1, n);
		array[1] = patternDialogs.addSlot(viewGroup, ResourceIds.dialogSlot2, resources.getString(ResourceIds4.sendSlot2), 2, -1, n);
		final SlotHeader header = patternDialogs.createHeader(viewGroup, -1);
		bindSlotListeners(header, array, n);
		viewGroup.findViewById(ResourceIds.dialogActionButton).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				sceneDialogs.showSlotMenu(-1, n);
			}
		});
		viewGroup.findViewById(ResourceIds.mainMenuButton).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (handleBackPressed() && mainMenuDialogs.dialog == null) {
					onPause();
				}
				showMainMenu();
			}
		});
		viewGroup.findViewById(ResourceIds.patternMenuButton).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (handleBackPressed() && menuDialogs.dialog == null) {
					onPause();
				}
				showPatternMenu();
			}
		});
		patternDialogs.showDialog(viewGroup, n, toggleChangeListener);
	}
	
	/**
	 * Offers the back press to the superclass first, then to the main menu, the pattern menu and
	 * the patternDialogs menus in that order. The first handler that returns true ends the chain.
	 * The picker, scene, slot and preset helpers are not consulted here.
	 */
	@Override
	public boolean handleBackPressed() {
		if (super.handleBackPressed()) {
			return true;
		}
		if (mainMenuDialogs != null && mainMenuDialogs.handleBackPressed()) {
			return true;
		}
		if (menuDialogs != null && menuDialogs.handleBackPressed()) {
			return true;
		}
		return patternDialogs != null && patternDialogs.handleBackPressed();
	}
	
	/**
	 * Attaches a tap and a long-press listener to each slot's selector, then hands the header and
	 * slots to settings. The captured index is the slot's position in the array, starting at 0. It
	 * is later used to index the channel array returned by settings.getSequenceArray.
	 */
	private void bindSlotListeners(final SlotHeader slotHeader, final PadGroup[] array, final int n) {
		final Resources resources = this.getResources();
		for (int length = array.length, i = 0; i < length; ++i) {
			final PadGroup soundSlotView = array[i];
			final int index = i;
			soundSlotView.selector.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
				@Override
				public void onClick(final View inView) {
					// A tap goes through the picker path, because the confirmed flag is false.
					applyEffectSelection(index, n, soundSlotView, false);
				}
			});
			soundSlotView.selector.setOnLongClickListener((View.OnLongClickListener)new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					// In kind 3 the long press is left unconsumed, so Android still delivers the
					// normal tap when the finger lifts, and that tap opens the picker.
					if (n == 3) {
						return false;
					}
					// A long press with no channel array, no effect on the selected channel, or a
					// kind other than 2 is consumed without doing anything.
					final VoiceChannel[] channels = settings.getSequenceArray(soundSlotView.slotId, n);
					if (channels == null) {
						return true;
					}
					if (!(channels[index].effect != null)) {
						return true;
					}
					if (n != 2) {
						return true;
					}
					final String effectLabel = resources.getString(ResourceIds4.effectLabel);
					// The dialog title is formatted from the effect label and the slot name, and
					// the message from the slot name. The positive button reapplies the selection
					// with the confirmed flag set, and the negative button only dismisses.
					final AlertDialog.Builder builder = new DialogBuilder(activity);
					builder.setTitle(resources.getString(ResourceIds4.effectTitleFormat, effectLabel, patternDialogs.slotName(index)))
							.setMessage(resources.getString(ResourceIds4.effectMessageFormat, patternDialogs.slotName(index)))
							.setPositiveButton(resources.getString(ResourceIds4.confirmLabel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialogInterface, final int which) {
									applyEffectSelection(index, n, soundSlotView, true);
								}
							}).setNegativeButton(resources.getString(ResourceIds4.cancelLabel), DialogListeners.DISMISS).show();
					return true;
				}
			});
		}
		// Settings receives the header and slot views only after every selector has its listeners.
		settings.bindSlotControls(slotHeader, array, n);
	}
	
	/**
	 * Handles a slot selection. n is the slot index into the channel array, n2 is the menu kind (2
	 * or 3), and b marks a selection confirmed from the long-press dialog. It returns quietly when
	 * settings has no channel array for the pad group's slot and kind.
	 */
	public void applyEffectSelection(final int n, final int n2, final PadGroup padGroup, final boolean b) {
		final VoiceChannel[] sequenceArray = settings.getSequenceArray(padGroup.slotId, n2);
		if (sequenceArray == null) {
			return;
		}
		final VoiceChannel voiceChannel = sequenceArray[n];
		// The callback carries the selected channel. On selection it writes the chosen value into
		// settings by kind, then applies the step change for that slot. Kinds other than 2 and 3
		// skip the write but still reach dispatchStepChange.
		final PickerPanel.SelectionCallback sc = new PickerPanel.SelectionCallback(voiceChannel) {
			@Override
			public void onSelected(final int selectedValue) {
				if (n2 == 2) {
					// The cast keeps only the low 8 bits, so 200 becomes -56 and -1 stays -1. The
					// type arrays are indexed with the slot index, so n must be within ArpMode's
					// arrays.
					ControlPanelBase.this.settings.setSendEffect(n, (byte)selectedValue, ArpMode.sendEffectTypes[n]);
				}
				else if (n2 == 3) {
					ControlPanelBase.this.settings.setInsertEffect(n, (byte)selectedValue, ArpMode.insertEffectTypes[n]);
				}
				dispatchStepChange(ControlPanelBase.this, n, padGroup, voiceChannel, n2);
				// The notice appears only for kind 2, on the picker path, and while
				// showSelEfxConfirm is true or unset. The confirmed long-press path never shows
				// it.
				if (n2 == 2 && !b && PreferenceStore.get(ControlPanelBase.this.activity).getBoolean("showSelEfxConfirm", true)) {
					final Resources forEffect = resourcesForEffect(ControlPanelBase.this);
					DialogActions.showNotice(ControlPanelBase.this.activity, forEffect.getString(ResourceIds4.effectSelectedTitle), forEffect.getString(ResourceIds4.effectSelectedMessage, patternDialogs.slotName(n)), "showSelEfxConfirm");
				}
			}
		};
		// There are three cases. A tap (b false) opens the picker. A confirmed kind-2 selection
		// calls onSelected(-1) directly, writing byte -1 through setSendEffect and then
		// dispatchStepChange. A confirmed kind-3 selection does nothing, although the callback has
		// already been built.
		if (!b) {
			pickerDialogs.showPicker(sc);
			return;
		}
		if (n2 != 3) {
			sc.onSelected(-1);
		}
	}
	
	/**
	 * Applies slot settings and refreshes the note grid for the given slot kind, with the flag
	 * taken from defaultFlags[soundSlot][0][n]. Kind 2 then repeats the pair and updates the bus
	 * meter. Kind 3 repeats it with an LFO flag and applies effects.
	 */
	private void applyStepChange(final int n, final PadGroup padGroup, final VoiceChannel slotParams, final int soundSlot) {
		// defaultFlags is indexed by kind, then 0, then the slot index. soundSlot and n must be
		// within those dimensions, or this line throws ArrayIndexOutOfBoundsException.
		settings.applySlotSettings(padGroup, slotParams, settings.defaultFlags[soundSlot][0][n], false);
		settings.refreshNoteGrid(soundSlot);
		if (soundSlot == 2) {
			settings.applySlotSettings(padGroup, slotParams, settings.defaultFlags[soundSlot][0][n], false);
			settings.refreshNoteGrid(soundSlot);
			settings.updateBusMeter();
		}
		else if (soundSlot == 3) {
			// Stays false when the slot has no effect, so the effect slot is only read when
			// an effect is set.
			boolean enableLfo = false;
			if (slotParams.effect != null) {
				enableLfo = slotParams.fxSlot.active;
			}
			// For kind 3, enableLfo is true only when the channel has an effect and its fxSlot is
			// active. Otherwise the same default flag is applied with false.
			settings.applySlotSettings(padGroup, slotParams, settings.defaultFlags[soundSlot][0][n], enableLfo);
			settings.refreshNoteGrid(soundSlot);
			settings.applyEffects();
		}
	}
	
	/**
	 * Lets the superclass tear down first, then destroys each of the seven helpers. Finally it
	 * releases the handles in settings and clears effect slot 2, cell slots 2 and 3, and clip slot
	 * 2 through the same settings methods the three index listeners call.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (pickerDialogs != null) {
			pickerDialogs.onDestroy();
		}
		if (patternDialogs != null) {
			patternDialogs.onDestroy();
		}
		if (sceneDialogs != null) {
			sceneDialogs.onDestroy();
		}
		if (mainMenuDialogs != null) {
			mainMenuDialogs.onDestroy();
		}
		if (slotDialogs != null) {
			slotDialogs.onDestroy();
		}
		if (menuDialogs != null) {
			menuDialogs.onDestroy();
		}
		if (presetDialogs != null) {
			presetDialogs.onDestroy();
		}
		if (settings != null) {
			settings.releaseHandles();
			settings.clearEffectSlot(2);
			settings.clearCellSlot(2);
			settings.clearCellSlot(3);
			settings.clearClipSlot(2);
		}
	}
	
	/**
	 * Pauses only the three helpers that handleBackPressed also consults: the main menu, the
	 * pattern menu and patternDialogs. The menu buttons call this before switching menus.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mainMenuDialogs != null) {
			mainMenuDialogs.onPause();
		}
		if (menuDialogs != null) {
			menuDialogs.onPause();
		}
		if (patternDialogs != null) {
			patternDialogs.onPause();
		}
	}
	
	/**
	 * Attaches each helper to the same view group after the superclass. It then initialises the
	 * screen and lays out the panel view, and only then calls populateRows, whose builders look up
	 * views in that panel.
	 */
	@Override
	public void attachToGroup(final ViewGroup viewGroup) {
		super.attachToGroup(viewGroup);
		if (pickerDialogs != null) {
			pickerDialogs.attachToGroup(viewGroup);
		}
		if (patternDialogs != null) {
			patternDialogs.attachToGroup(viewGroup);
		}
		if (sceneDialogs != null) {
			sceneDialogs.attachToGroup(viewGroup);
		}
		if (mainMenuDialogs != null) {
			mainMenuDialogs.attachToGroup(viewGroup);
		}
		if (slotDialogs != null) {
			slotDialogs.attachToGroup(viewGroup);
		}
		if (menuDialogs != null) {
			menuDialogs.attachToGroup(viewGroup);
		}
		if (presetDialogs != null) {
			presetDialogs.attachToGroup(viewGroup);
		}
		initScreen();
		layoutViewDefault(findView(ResourceIds.panelLayout));
		populateRows();
	}
	
	/**
	 * Static handler that turns each message into a rebuild or a notice. Because it holds the
	 * panel through a weak reference, a queued message does not keep a discarded panel reachable.
	 */
	public static class ControlPanelHandler extends BaseHandler {
		/**
		 * Declared as a raw WeakReference, so handleMessage casts the result of get. Once the
		 * panel has been collected, get returns null and the message is dropped.
		 */
		public final WeakReference pageRef;
		
		public ControlPanelHandler(final ControlPanelBase controlPanelBase) {
			this.pageRef = new WeakReference<>(controlPanelBase);
		}
		
		@Override
		public void handleMessage(final Message message) {
			// Message code 25 suppresses the page-switch notice in modes 0 and 1. In mode 2 the
			// code is ignored and the rows are rebuilt.
			final boolean notifyPageSwitch = message.what != 25;
			final ControlPanelBase controlPanelBase = (ControlPanelBase)this.pageRef.get();
			if (controlPanelBase != null) {
				// Only page modes 0, 1 and 2 have a case, so messages in any other mode do
				// nothing.
				switch (controlPanelBase.settings.pageMode) {
					case 2:
						// The rebuild runs populateRows again, with useScaledLayout already false
						// after the first pass. A NullPointerException from the rebuild is caught
						// and dropped, so the message ends quietly.
						try {
							controlPanelBase.populateRows();
						} catch (NullPointerException ex) {
							// ignored
						}
						break;
					case 0:
					case 1:
						try {
							// In modes 0 and 1 the secondary screen receives the page-switch
							// notice, using the same call whichever way useViewPanels is set. Any
							// NullPointerException from it is swallowed like the rebuild's.
							if (notifyPageSwitch) {
								if (AppFlags.useViewPanels) {
									controlPanelBase.activity.notifySecondaryScreen(ToastIds.pageSwitch);
								}
								else {
									controlPanelBase.activity.notifySecondaryScreen(ToastIds.pageSwitch);
								}
							}
						} catch (NullPointerException ex2) {
							// ignored
						}
						break;
				}
			}
		}
	}
}
