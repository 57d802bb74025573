/*
 * Builds the playback button bar when the screen is attached, then wires its clicks. attachToGroup
 * initializes the screen, hides both spacers and prepares the view before setupButtons looks each
 * button up with findView. setupButtons reads the selected track group once. Groups 0 and 1 get
 * the full per-track button set, gathered in a ClockSink holder, while groups 2 to 4 switch to the
 * alternate panel. setupClickListeners then attaches handlers to the holder's buttons and passes
 * the holder to the settings keyboard panel.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.android.common.view.ReleaseAwareButton;
import com.jalvilix.gstompercommon.GprdBaseActivity;

/**
 * Sets up the playback button bar. The buttons shown depend on the mixer mode and on
 * AppFlags.useViewPanels.
 */
public abstract class PlaybackButtonsBase extends InstrumentSetupBase {
	public PlaybackButtonsBase(GprdBaseActivity activity, int layoutId) {
		super(activity, layoutId);
	}

	@Override
	public void onDestroy() {
		// The parent tears down first, and then any popup still held by settings is cleared; the
		// null check skips this when no settings object is present.
		super.onDestroy();
		
		if (settings != null) {
			settings.clearPopup();
		}
	}

	@Override
	public void attachToGroup(ViewGroup group) {
		super.attachToGroup(group);

		// Screen setup runs before any button is looked up and styled, so setupButtons always
		// works on a prepared view.
		initScreen();
		
		ViewUtil.hide(findView(R.id.spacer1));
		ViewUtil.hide(findView(R.id.spacer2));

		ViewUtil.prepareView(view);

		setupButtons();
	}

	public final void setupButtons() {
		Resources res = getResources();

		// Holds every button and background built here; only groups 0 and 1 fill it, and it is
		// passed on to setupClickListeners at the end.
		ClockSink c = new ClockSink();

		c.primaryButton = (CustomPaddingButton)findView(R.id.primaryButton);
		// The icon and label follow AppFlags.useViewPanels: the pattern-settings icon with view
		// panels, the mixer icon without. The click handler branches on the same flag.
		if (AppFlags.useViewPanels) {
			c.primaryButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tptrnset.png", false)));
			ViewUtil.setLabel(c.primaryButton, res.getString(R.string.Pattern_Settings_2));
		}
		else {
			c.primaryButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tmixer.png", false)));
			ViewUtil.setLabel(c.primaryButton, res.getString(R.string.Mixer));
		}
		
		// The group is read once here, and setupClickListeners reads it again for its listeners;
		// refreshPage runs before any button is styled.
		int pageMode = settings.getSelectedTrackGroup();
		settings.refreshPage();

		if ((pageMode == 0) || (pageMode == 1)) {
			String label1, label2, label3;
			// Group 0 labels the track buttons Drums, Live Events and Sound Set, and group 1
			// labels them Master, Mixer Alt and Chords; button2 and button3 both show label3.
			if (pageMode == 0) {
				label1 = res.getString(R.string.Drums);
				label2 = res.getString(R.string.Live_Events);
				label3 = res.getString(R.string.Sound_Set);
			}
			else {
				label1 = res.getString(R.string.Master);
				label2 = res.getString(R.string.Mixer_Alt);
				label3 = res.getString(R.string.Chords);
			}

			c.button1 = (CustomButton)findView(R.id.button1);
			c.button1.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
			c.button1.setMaxLines(2);
			c.button1.setCustomTextBoxFactor(0.30650663f);
			c.button1.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.textColors[2]);
			c.button1.setText(label1);

			c.button4 = (CustomButton)findView(R.id.button4);
			c.button4.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
			c.button4.setMaxLines(2);
			c.button4.setCustomTextBoxFactor(0.30650663f);
			c.button4.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.textColors[2]);
			c.button4.setText(label2);

			c.button2 = (CustomButton)findView(R.id.button2);
			// In group 0 the normal and selected backgrounds are the same drawable, so selection
			// does not change the look. Group 1 builds a separate selected variant and enables
			// long-click selection with owner and pressListener.
			if (pageMode == 0) {
				c.background1 = c.background1Sel = DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null);
			}
			else {
				c.background1 = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null);
				c.background1Sel = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), null);
				c.button2.enableLongClickSelection(owner, pressListener);
			}
			c.button2.setBackground(c.background1);
			c.button2.setMaxLines(2);
			c.button2.setCustomTextBoxFactor(0.30650663f);
			c.button2.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.textColors[2]);
			c.button2.setText(label3);

			c.button3 = (CustomButton)findView(R.id.button3);
			// Uses the same split as button2, except that both states of each background use the
			// on image, so the button looks pressed either way.
			if (pageMode == 0) {
				c.background3 = c.background3Sel = DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_on.9.png", false), null);
			}
			else {
				c.background3 = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_on_lc.9.png", false), null);
				c.background3Sel = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_on_lc_lcsel.9.png", false), null);
				c.button3.enableLongClickSelection(owner, pressListener);
			}
			c.button3.setBackground(c.background3);
			c.button3.setMaxLines(2);
			c.button3.setCustomTextBoxFactor(0.30650663f);
			// Unlike the other buttons, the pressed text color here equals the normal color.
			c.button3.setTextColors(AppFlags.textColors[2], AppFlags.textColors[2], AppFlags.textColors[2]);
			c.button3.setText(label3);

			c.button5 = (CustomButton)findView(R.id.button5);
			c.button5.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
			c.button5.setMaxLines(2);
			c.button5.setCustomTextBoxFactor(0.30650663f);
			c.button5.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.textColors[2]);
			c.button5.setText(res.getString(R.string.Instruments));

			c.menuButton = (CustomPaddingButton)findView(R.id.menuButton);
			c.menuButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tmenu.png", false)));
			ViewUtil.setLabel(c.menuButton, res.getString(R.string.Menu));

			c.playButton = (ReleaseAwareButton)findView(R.id.playButton);
			// Three play backgrounds go into the holder: the two-state set shown now, plus
			// single-image pressed and off variants.
			c.playBackground = DrawableUtil.combine(ButtonImages.twoState("rbutton_playsound.9.png", "rbutton_off.9.png", false), null);
			c.playBackgroundPressed = DrawableUtil.combine(ButtonImages.load("rbutton_playsound.9.png"), null);
			c.playBackgroundOff = DrawableUtil.combine(ButtonImages.load("rbutton_off.9.png"), null);
			c.playButton.setBackground(c.playBackground);
			c.playButton.setCustomTextBoxFactor(0.30650663f);
			c.playButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
			c.playButton.setText(res.getString(R.string.Play));

			c.soloButton = (CustomToggleButton)findView(R.id.soloButton);
			// Solo and mute pass true as the last argument to the two-state builder, unlike the
			// other buttons, and use toggle-aware text colors.
			c.soloButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_solo.9.png", "rbutton_off.9.png", true), null));
			c.soloButton.setCustomTextBoxFactor(0.30650663f);
			c.soloButton.setToggleTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
			c.soloButton.setText(res.getString(R.string.Solo));

			c.muteButton = (CustomToggleButton)findView(R.id.muteButton);
			c.muteButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_mute.9.png", "rbutton_off.9.png", true), null));
			c.muteButton.setCustomTextBoxFactor(0.30650663f);
			c.muteButton.setToggleTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
			c.muteButton.setText(res.getString(R.string.Mute));
		}
		else if ((pageMode == 2) || (pageMode == 3) || (pageMode == 4)) {
			// Groups 2 to 4 swap panels without filling the holder; any other group value leaves
			// both panels as they are and styles no per-track button.
			findView(R.id.defaultButtonsPanel).setVisibility(View.GONE);
			findView(R.id.alternateButtonsPanel).setVisibility(View.VISIBLE);
		}

		// Runs in every group; setupClickListeners touches the per-track buttons only when the
		// group is 0 or 1, matching the branch above.
		setupClickListeners(c);
	}

	public void setupClickListeners(final ClockSink c) {
		c.primaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With view panels, the click refreshes the child screen. Otherwise it applies
				// zoom and notifies the secondary screen with an id chosen by settings.pageMode,
				// and it sends nothing when pageMode is not 0, 1 or 2.
				if (AppFlags.useViewPanels) {
					if (childScreen != null) {
						childScreen.onRefreshRequested();
					}
				}
				else {
					settings.applyZoom();
					int pageMode = settings.pageMode;
					if ((pageMode == 0) || (pageMode == 1)) {
						activity.notifySecondaryScreen(ToastIds.PRIMARY_PAGE);
					}
					else if (pageMode == 2) {
						activity.notifySecondaryScreen(ToastIds.PRIMARY_PAGE_MODE_2);
					}
				}
			}
		});

		c.primaryButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Refreshes the child screen whatever AppFlags.useViewPanels says, and returns
				// true to consume the long press so no normal click follows.
				if (childScreen != null) {
					childScreen.onRefreshRequested();
				}
				return true;
			}
		});

		// Must agree with the group setupButtons used, because in groups 0 and 1 every button
		// given a listener below was assigned there.
		int pageMode = settings.getSelectedTrackGroup();

		if ((pageMode == 0) || (pageMode == 1)) {
			c.button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The track handlers share one pattern: with no selected track nothing
					// happens, a type 0 track sends the _DRUM id and any other type the _OTHER id,
					// and AppFlags.useViewPanels chooses between messaging the primary screen and
					// notifying the secondary one.
					Sequencer slot = settings.getSelectedTrack();
					if (slot == null) { return; }
					if (slot.type == 0) {
						if (AppFlags.useViewPanels) { activity.sendPrimaryScreenMessage(ToastIds.BUTTON1_DRUM); }
						else { activity.notifySecondaryScreen(ToastIds.BUTTON1_DRUM); }
					}
					else {
						if (AppFlags.useViewPanels) { activity.sendPrimaryScreenMessage(ToastIds.BUTTON1_OTHER); }
						else { activity.notifySecondaryScreen(ToastIds.BUTTON1_OTHER); }
					}
				}
			});
	
			c.button4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Sequencer slot = settings.getSelectedTrack();
					if (slot == null) { return; }
					if (slot.type == 0) {
						if (AppFlags.useViewPanels) { activity.sendPrimaryScreenMessage(ToastIds.BUTTON4_DRUM); }
						else { activity.notifySecondaryScreen(ToastIds.BUTTON4_DRUM); }
					}
					else {
						if (AppFlags.useViewPanels) { activity.sendPrimaryScreenMessage(ToastIds.BUTTON4_OTHER); }
						else { activity.notifySecondaryScreen(ToastIds.BUTTON4_OTHER); }
					}
				}
			});
	
			c.button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Sequencer slot = settings.getSelectedTrack();
					if (slot == null) { return; }
					if (slot.type == 0) {
						if (AppFlags.useViewPanels) { activity.sendPrimaryScreenMessage(ToastIds.BUTTON2_DRUM); }
						else { activity.notifySecondaryScreen(ToastIds.BUTTON2_DRUM); }
					}
					else {
						if (AppFlags.useViewPanels) { activity.sendPrimaryScreenMessage(ToastIds.BUTTON2_OTHER); }
						else { activity.notifySecondaryScreen(ToastIds.BUTTON2_OTHER); }
					}
				}
			});
	
			c.button5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does not consult the selected track, so it acts even when none is selected.
					if (AppFlags.useViewPanels) { activity.sendPrimaryScreenMessage(ToastIds.BUTTON5); }
					else { activity.notifySecondaryScreen(ToastIds.BUTTON5); }
				}
			});
	
			c.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Type 0 tracks open the tab dialog and every other type opens the tertiary
					// one; without a selected track nothing opens.
					Sequencer slot = settings.getSelectedTrack();
					if (slot == null) { return; }
					if (slot.type == 0) {
						openTabDialog(slot);
					}
					else {
						openTertiaryTabDialog(slot);
					}
				}
			});
		}

		// The keyboard panel receives the holder in every group, including groups where this
		// method assigned only the primary button.
		settings.bindKeyboardPanel(c);
	}
}
