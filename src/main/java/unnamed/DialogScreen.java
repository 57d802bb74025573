/*
 * Builds a screen's button panel and the seven popups those buttons open, passing each choice on
 * to the shared settings object and the static TimelineManager. attachToGroup drives setup: once
 * the base class attaches the content, it runs initScreen, prepares two views, and then
 * setupButtons looks up nine controls, gives them their text layout and art, and wires taps and
 * long presses on seven of them. Long presses open popups through the show methods, which all
 * follow one pattern. A non-null dialog field blocks a second copy; otherwise the popup is built
 * from a layout, stored in its field and reset to null by its dismiss listener. Every popup action
 * ends by calling the matching dismiss method, which does nothing when the field is already null.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.gstompercommon.GprdBaseActivity;

/**
 * Subclasses get all their dialogs and button wiring through attachToGroup. The members used
 * throughout but not declared here (settings, activity, container, findView, initScreen,
 * getResources) are inherited from BaseScreen or above.
 */
public abstract class DialogScreen extends BaseScreen {
  /**
   * Each dialog field holds its popup from the moment its show method creates it until that
   * dialog's dismiss listener sets it back to null. A non-null value is the only thing that stops
   * the show method from opening a second copy. The fields are public, so outside code that reads
   * them sees the same open-or-null state.
   */
  public Dialog valueDialog = null;
  public Dialog presetDialog = null;
  public Dialog optionsDialog = null;
  public Dialog resetDialog = null;
  public Dialog clearDialog = null;
  public Dialog exportDialog = null;
  public Dialog deleteDialog = null;

	/** The snap button's art: plain at level 0, selected at level 1 */
	public final Drawable buttonStyle;

	/**
	 * Builds buttonStyle once per screen as a two-level drawable, so one Drawable instance can
	 * show either art by level. contentLayoutId goes unchanged to BaseScreen.
	 */
	public DialogScreen(GprdBaseActivity activity, final int contentLayoutId) {
		super(activity, contentLayoutId);
		LevelListDrawable style = new LevelListDrawable();
		style.addLevel(0, 0, ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false));
		// A LevelListDrawable draws nothing for a level outside every added range, so callers must
		// pass 0 or 1. Those are exactly the two values getStyleVariant returns.
		style.addLevel(1, 1, ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false));
		buttonStyle = style;
	}

	/** 1 while the timeline snaps to the grid, else 0 */
	public int getStyleVariant() {
		// Any nonzero snapMode, negative values included, maps to 1. For example, snapMode 4 gives
		// 1 and snapMode 0 gives 0, so the result always picks one of buttonStyle's two levels.
		return (TimelineManager.snapMode != 0) ? 1 : 0;
	}

	/**
	 * Looks up each control by id in the attached content, so it must run after attachment, as
	 * attachToGroup ensures. A view of another class fails the casts with a ClassCastException.
	 * Images and formatted labels go into a fresh ButtonGroupHolder, which is handed to
	 * settings.bindSnapControls at the end.
	 */
	public void setupButtons() {
		Resources activityResources = getResources();
		ButtonGroupHolder buttonGroupHolder = new ButtonGroupHolder();

		// The first three buttons are not pressed-state aware. Their on and off images are only
		// stored in the holder, not set as backgrounds here. Their third text color is the normal
		// color rather than the disabled one used by the other controls.
		buttonGroupHolder.topLeftButton = (CustomButton) findView(ResourceIds.top_left_button);
		buttonGroupHolder.topLeftButton.setPressedStateAware(false);
		buttonGroupHolder.topLeftOffImage = ButtonImages.load("rbutton_off_lc.9.png");
		buttonGroupHolder.topLeftOnImage = ButtonImages.load("rbutton_on_lc.9.png");
		buttonGroupHolder.topLeftButton.setMaxLines(2);
		// All nine controls get this same two-line limit and text box factor, so keeping them
		// alike means changing each of the nine calls.
		buttonGroupHolder.topLeftButton.setCustomTextBoxFactor(0.30650663F);
		// Index 2 of each color array is the one used for every control in this method.
		buttonGroupHolder.topLeftButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.textColors[2]);
		buttonGroupHolder.topLeftButton.setText(activityResources.getString(StringIds.arrowreset));
		buttonGroupHolder.topRightButton = (CustomButton) findView(ResourceIds.top_right_button);
		buttonGroupHolder.topRightButton.setPressedStateAware(false);
		buttonGroupHolder.topRightOffImage = ButtonImages.load("rbutton_off_lc.9.png");
		buttonGroupHolder.topRightOnImage = ButtonImages.load("rbutton_on_lc.9.png");
		buttonGroupHolder.topRightButton.setMaxLines(2);
		buttonGroupHolder.topRightButton.setCustomTextBoxFactor(0.30650663F);
		buttonGroupHolder.topRightButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.textColors[2]);
		buttonGroupHolder.topRightButton.setText(activityResources.getString(StringIds.arrowcursor));
		buttonGroupHolder.bottomLeftButton = (CustomButton) findView(ResourceIds.bottom_left_button);
		buttonGroupHolder.bottomLeftButton.setPressedStateAware(false);
		buttonGroupHolder.bottomLeftOffImage = ButtonImages.load("rbutton_off_lc.9.png");
		buttonGroupHolder.bottomLeftOnImage = ButtonImages.load("rbutton_on_lc.9.png");
		buttonGroupHolder.bottomLeftButton.setMaxLines(2);
		buttonGroupHolder.bottomLeftButton.setCustomTextBoxFactor(0.30650663F);
		buttonGroupHolder.bottomLeftButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.textColors[2]);
		buttonGroupHolder.bottomLeftButton.setText(activityResources.getString(StringIds.arrowstart));
		buttonGroupHolder.bottomRightButton = (CustomButton) findView(ResourceIds.bottom_right_button);
		// Both two-state drawables built for the bottom-right button are only stored in the
		// holder. What the button actually shows comes from the shared level-list art applied
		// next.
		buttonGroupHolder.bottomRightButtonStyle = ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false);
		buttonGroupHolder.bottomRightSelStyle = ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false);
		// The level is read from getStyleVariant once, here, so a later change to snapMode is not
		// reflected by this call.
		buttonGroupHolder.bottomRightButton.applyStyle(buttonStyle, getStyleVariant());
		buttonGroupHolder.bottomRightButton.setMaxLines(2);
		buttonGroupHolder.bottomRightButton.setCustomTextBoxFactor(0.30650663F);
		buttonGroupHolder.bottomRightButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
		// Each label is made by inserting one snap string into the arrowformat pattern and is kept
		// in the holder. No view text is set from these four labels in this method.
		buttonGroupHolder.fourthLabel = activityResources.getString(StringIds.arrowformat, activityResources.getString(StringIds.arrowsnap4));
		buttonGroupHolder.thirdLabel = activityResources.getString(StringIds.arrowformat, activityResources.getString(StringIds.arrowsnap3));
		buttonGroupHolder.leftTopLabel = activityResources.getString(StringIds.arrowformat, activityResources.getString(StringIds.arrowsnap1));
		buttonGroupHolder.leftBottomLabel = activityResources.getString(StringIds.arrowformat, activityResources.getString(StringIds.arrowsnap2));
		buttonGroupHolder.snapTogglesPanel = (CustomToggleButton) findView(ResourceIds.snap_toggles_panel);
		// The toggle panel's background wraps a two-state drawable, built with true as its last
		// argument unlike the other controls, through DrawableUtil.combine with a null second
		// part.
		buttonGroupHolder.snapTogglesPanel.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", true), null));
		buttonGroupHolder.snapTogglesPanel.setMaxLines(2);
		buttonGroupHolder.snapTogglesPanel.setCustomTextBoxFactor(0.30650663F);
		buttonGroupHolder.snapTogglesPanel.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
		buttonGroupHolder.snapTogglesPanel.setText(activityResources.getString(StringIds.snaptogglespanel));
		// The reset button's art is held in the holder as a two-state style plus separate on,
		// selected and disabled images. None of them is set as its background in this method.
		buttonGroupHolder.resetButton = (CustomButton) findView(ResourceIds.reset_button);
		buttonGroupHolder.resetButtonStyle = ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false);
		buttonGroupHolder.resetOnImage = ButtonImages.load("rbutton_on_lc.9.png");
		buttonGroupHolder.resetSelImage = ButtonImages.load("rbutton_on_lc_lcsel.9.png");
		buttonGroupHolder.resetDisabledImage = ButtonImages.load("rbutton_disabled_lc.9.png");
		buttonGroupHolder.resetButton.setMaxLines(2);
		buttonGroupHolder.resetButton.setCustomTextBoxFactor(0.30650663F);
		buttonGroupHolder.resetButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
		buttonGroupHolder.resetButton.setText(activityResources.getString(StringIds.arrowswipe));
		// Reset, clear, export and delete start disabled. Android delivers neither taps nor long
		// presses to a disabled view, so the listeners below stay idle while these buttons are
		// disabled.
		buttonGroupHolder.resetButton.setEnabled(false);
		buttonGroupHolder.clearButton = (CustomButton) findView(ResourceIds.clear_button);
		// Unlike reset, these three buttons take a three-state background that includes the
		// disabled art, so their disabled look comes from the background itself.
		buttonGroupHolder.clearButton.setBackground(ButtonImages.threeState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", "rbutton_disabled_lc.9.png", false));
		buttonGroupHolder.clearButton.setMaxLines(2);
		buttonGroupHolder.clearButton.setCustomTextBoxFactor(0.30650663F);
		buttonGroupHolder.clearButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
		buttonGroupHolder.clearButton.setText(activityResources.getString(StringIds.arrowclear));
		buttonGroupHolder.clearButton.setEnabled(false);
		buttonGroupHolder.exportButton = (CustomButton) findView(ResourceIds.export_button);
		buttonGroupHolder.exportButton.setBackground(ButtonImages.threeState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", "rbutton_disabled_lc.9.png", false));
		buttonGroupHolder.exportButton.setMaxLines(2);
		buttonGroupHolder.exportButton.setCustomTextBoxFactor(0.30650663F);
		buttonGroupHolder.exportButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
		buttonGroupHolder.exportButton.setText(activityResources.getString(StringIds.arrowfull));
		buttonGroupHolder.exportButton.setEnabled(false);
		buttonGroupHolder.deleteButton = (CustomButton) findView(ResourceIds.delete_button);
		buttonGroupHolder.deleteButton.setBackground(ButtonImages.threeState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", "rbutton_disabled_lc.9.png", false));
		buttonGroupHolder.deleteButton.setMaxLines(2);
		buttonGroupHolder.deleteButton.setCustomTextBoxFactor(0.30650663F);
		buttonGroupHolder.deleteButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
		buttonGroupHolder.deleteButton.setText(activityResources.getString(StringIds.arrowerase));
		buttonGroupHolder.deleteButton.setEnabled(false);
		// Long presses on the top-left, top-right and bottom-left buttons open the value, preset
		// and options popups. Returning true marks the press as consumed, so Android does not also
		// fire a normal click.
		buttonGroupHolder.topLeftButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
			@Override // android.view.View.OnLongClickListener
			public boolean onLongClick(View v) {
				DialogScreen.this.showValueDialog();
				return true;
			}
		});
		buttonGroupHolder.topRightButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
			@Override // android.view.View.OnLongClickListener
			public boolean onLongClick(View v) {
				DialogScreen.this.showPresetDialog();
				return true;
			}
		});
		buttonGroupHolder.bottomLeftButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
			@Override // android.view.View.OnLongClickListener
			public boolean onLongClick(View v) {
				DialogScreen.this.showOptionsDialog();
				return true;
			}
		});
		buttonGroupHolder.resetButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
			@Override // android.view.View.OnLongClickListener
			public boolean onLongClick(View v) {
				DialogScreen.this.showResetDialog();
				return true;
			}
		});
		// Clear, export and delete each have both a tap action and a long-press popup. The tap
		// runs the same settings call as the first button inside that popup, so the popup offers
		// the tap action plus further choices.
		buttonGroupHolder.clearButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.settings.restartSequence();
			}
		});
		buttonGroupHolder.clearButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
			@Override // android.view.View.OnLongClickListener
			public boolean onLongClick(View v) {
				DialogScreen.this.showClearDialog();
				return true;
			}
		});
		buttonGroupHolder.exportButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.settings.showLoadDialog(v.getContext());
			}
		});
		buttonGroupHolder.exportButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
			@Override // android.view.View.OnLongClickListener
			public boolean onLongClick(View v) {
				DialogScreen.this.showExportDialog();
				return true;
			}
		});
		buttonGroupHolder.deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.settings.showConflictDialog(v.getContext());
			}
		});
		buttonGroupHolder.deleteButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
			@Override // android.view.View.OnLongClickListener
			public boolean onLongClick(View v) {
				DialogScreen.this.showDeleteDialog();
				return true;
			}
		});
		// The holder is handed over only after every view in it is set up. The bottom-right button
		// and the toggle panel get no listener in this method.
		this.settings.bindSnapControls(buttonGroupHolder);
	}

	/**
	 * Opens the clear popup unless one is already showing, so repeated long presses do nothing
	 * while it is open. Both of its actions, restarting the sequence or refreshing everything,
	 * close the popup afterwards.
	 */
	public void showClearDialog() {
		if (this.clearDialog != null) {
			return;
		}
		// Inflating with a null parent leaves the layout root without parent layout params. The
		// dialog built below provides its window.
		View view = LayoutInflater.from(this.activity).inflate(LayoutIds.dialog_clear, null);
		// Every popup layout in this class is looked up with the same clear_popup_title id for its
		// title.
		ViewUtil.styleTitle(view.findViewById(ResourceIds.clear_popup_title));
		// This lookup runs inside the inflated popup, so this clear_button is the dialog's own
		// button, not the screen button with the same id.
		ViewUtil.findView(view, ResourceIds.clear_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.settings.restartSequence();
				DialogScreen.this.dismissClearDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.refresh_all_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.settings.refreshAll();
				DialogScreen.this.dismissClearDialog();
			}
		});
		// The field is set before show, so the guard above already blocks a second call. The
		// dismiss listener is attached before showing and resets the field however the dialog
		// closes, including cancellation, which also dismisses.
		Dialog create = new DialogBuilder(this.activity).setView(view).create();
		this.clearDialog = create;
		create.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override // android.content.DialogInterface.OnDismissListener
			public void onDismiss(DialogInterface d) {
				DialogScreen.this.clearDialog = null;
			}
		});
		this.clearDialog.show();
	}

	/**
	 * Same pattern as showClearDialog. delete_button repeats the screen delete button's tap.
	 * delete_clear_button instead opens settings' clear dialog with the popup's context.
	 */
	public void showDeleteDialog() {
		if (this.deleteDialog != null) {
			return;
		}
		View view = LayoutInflater.from(this.activity).inflate(LayoutIds.dialog_delete, null);
		ViewUtil.styleTitle(view.findViewById(ResourceIds.clear_popup_title));
		ViewUtil.findView(view, ResourceIds.delete_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.settings.showConflictDialog(v.getContext());
				DialogScreen.this.dismissDeleteDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.delete_clear_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.settings.showClearDialog(v.getContext());
				DialogScreen.this.dismissDeleteDialog();
			}
		});
		Dialog create = new DialogBuilder(this.activity).setView(view).create();
		this.deleteDialog = create;
		create.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override // android.content.DialogInterface.OnDismissListener
			public void onDismiss(DialogInterface d) {
				DialogScreen.this.deleteDialog = null;
			}
		});
		this.deleteDialog.show();
	}

	/**
	 * Offers align starts, align ends and save. Each align action changes TimelineManager first,
	 * and only then pushes the session state and calls startDefault, so both calls run after the
	 * timeline has been aligned.
	 */
	public void showPresetDialog() {
		if (this.presetDialog != null) {
			return;
		}
		View view = LayoutInflater.from(this.activity).inflate(LayoutIds.dialog_preset, null);
		ViewUtil.styleTitle(view.findViewById(ResourceIds.clear_popup_title));
		ViewUtil.findView(view, ResourceIds.align_starts_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				TimelineManager.alignStarts();
				DialogScreen.this.settings.pushSessionState();
				DialogScreen.this.settings.startDefault();
				DialogScreen.this.dismissPresetDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.align_ends_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				TimelineManager.alignEnds();
				DialogScreen.this.settings.pushSessionState();
				DialogScreen.this.settings.startDefault();
				DialogScreen.this.dismissPresetDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.save_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.settings.showSaveDialog(v.getContext());
				DialogScreen.this.dismissPresetDialog();
			}
		});
		Dialog create = new DialogBuilder(this.activity).setView(view).create();
		this.presetDialog = create;
		create.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override // android.content.DialogInterface.OnDismissListener
			public void onDismiss(DialogInterface d) {
				DialogScreen.this.presetDialog = null;
			}
		});
		this.presetDialog.show();
	}

	/**
	 * Sets the loop range or moves the position. The two range buttons write settings.loopStart
	 * and loopEnd directly and refresh the arranger markers. The three seek buttons pass a target
	 * through setValue, which clamps it at zero.
	 */
	public void showValueDialog() {
		if (this.valueDialog != null) {
			return;
		}
		View view = LayoutInflater.from(this.activity).inflate(LayoutIds.dialog_value, null);
		ViewUtil.styleTitle(view.findViewById(ResourceIds.clear_popup_title));
		// Sets the range to the whole song, or calls resetLoopRange when the song is shorter than
		// the bar length.
		ViewUtil.findView(view, ResourceIds.range_full_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				double songLength = DialogScreen.this.settings.getSongLength();
				double barLength = DialogScreen.this.settings.getBarLength();
				// The bar length is floored at 1.0 before the comparison. For example,
				// songLength 0.5 with bar length 0.3 becomes 0.5 < 1.0, so resetLoopRange runs.
				// songLength 8 with bar length 2 gives the range 0 to 8.
				if (barLength < 1.0d) {
					barLength = 1.0d;
				}
				// The whole song becomes the range only if it is long enough
				if (songLength >= barLength) {
					DialogScreen.this.settings.loopStart = 0.0d;
					DialogScreen.this.settings.loopEnd = songLength;
				} else {
					DialogScreen.this.settings.resetLoopRange();
				}
				// The markers refresh in both branches, including after resetLoopRange.
				DialogScreen.this.settings.updateArrangerMarkers();
				DialogScreen.this.dismissValueDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.range_tracks_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				// With no tracks nothing changes, but the popup still closes. Otherwise the loop
				// range becomes getMinStart() to getMaxEnd(), followed by the same marker refresh
				// as the full-range button.
				if (TimelineManager.hasTracks()) {
					DialogScreen.this.settings.loopStart = TimelineManager.getMinStart();
					DialogScreen.this.settings.loopEnd = TimelineManager.getMaxEnd();
					DialogScreen.this.settings.updateArrangerMarkers();
				}
				DialogScreen.this.dismissValueDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.seek_restart_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				// loopStart is read when the button is tapped, not when the popup opened.
				DialogScreen.this.setValue(DialogScreen.this.settings.loopStart);
				DialogScreen.this.dismissValueDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.seek_end_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.setValue(DialogScreen.this.settings.loopEnd);
				DialogScreen.this.dismissValueDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.seek_song_end_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				// Seeks to the song length itself. setValue would turn a negative length into 0.
				DialogScreen.this.setValue(DialogScreen.this.settings.getSongLength());
				DialogScreen.this.dismissValueDialog();
			}
		});
		Dialog create = new DialogBuilder(this.activity).setView(view).create();
		this.valueDialog = create;
		create.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override // android.content.DialogInterface.OnDismissListener
			public void onDismiss(DialogInterface d) {
				DialogScreen.this.valueDialog = null;
			}
		});
		this.valueDialog.show();
	}

	/**
	 * Four actions follow. reset1 and reset2 switch to edit mode 1, push the playback state, clear
	 * the selection and apply a pan span. relink keeps the selection and relinks tracks instead of
	 * panning. erase switches to mode 0 and clears the selection without panning. All four update
	 * the info display last.
	 */
	public void showResetDialog() {
		if (this.resetDialog != null) {
			return;
		}
		View view = LayoutInflater.from(this.activity).inflate(LayoutIds.dialog_reset, null);
		ViewUtil.styleTitle(view.findViewById(ResourceIds.clear_popup_title));
		final View reset1 = ViewUtil.findView(view, ResourceIds.reset_full_button);
		final View reset2 = ViewUtil.findView(view, ResourceIds.reset_range_button);
		final View relink = ViewUtil.findView(view, ResourceIds.relink_button);
		final View erase = ViewUtil.findView(view, ResourceIds.erase_button);
		reset1.setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				TimelineManager.setEditMode(1);
				// In each of the four actions, pushPlaybackState runs after the mode switch and
				// before any selection, pan or relink change.
				DialogScreen.this.settings.pushPlaybackState();
				TimelineManager.deselectAll();
				// The pan span here is 0 to getSongLength(), while reset2 uses loopStart to
				// loopEnd. For example, a loop of 4 to 12 in a song of length 32 gives 0 to 32
				// here and 4 to 12 there.
				DialogScreen.this.settings.applyPanXY(0.0d, DialogScreen.this.settings.getSongLength());
				DialogScreen.this.settings.updateInfoDisplay();
				DialogScreen.this.dismissResetDialog();
			}
		});
		reset2.setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				TimelineManager.setEditMode(1);
				DialogScreen.this.settings.pushPlaybackState();
				TimelineManager.deselectAll();
				DialogScreen.this.settings.applyPanXY(DialogScreen.this.settings.loopStart, DialogScreen.this.settings.loopEnd);
				DialogScreen.this.settings.updateInfoDisplay();
				DialogScreen.this.dismissResetDialog();
			}
		});
		relink.setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				// Unlike the other three actions, relink does not call deselectAll, so the current
				// selection survives.
				TimelineManager.setEditMode(1);
				DialogScreen.this.settings.pushPlaybackState();
				DialogScreen.this.settings.relinkTracks();
				DialogScreen.this.settings.updateInfoDisplay();
				DialogScreen.this.dismissResetDialog();
			}
		});
		erase.setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				TimelineManager.setEditMode(0);
				DialogScreen.this.settings.pushPlaybackState();
				TimelineManager.deselectAll();
				DialogScreen.this.settings.updateInfoDisplay();
				DialogScreen.this.dismissResetDialog();
			}
		});
		Dialog create = new DialogBuilder(this.activity).setView(view).create();
		this.resetDialog = create;
		create.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override // android.content.DialogInterface.OnDismissListener
			public void onDismiss(DialogInterface d) {
				DialogScreen.this.resetDialog = null;
			}
		});
		this.resetDialog.show();
	}

	/**
	 * Offers load, start and import, each run with the popup's context. load repeats the export
	 * button's tap, and start goes through settings.startOrWarn.
	 */
	public void showExportDialog() {
		if (this.exportDialog != null) {
			return;
		}
		View view = LayoutInflater.from(this.activity).inflate(LayoutIds.dialog_export, null);
		ViewUtil.styleTitle(view.findViewById(ResourceIds.clear_popup_title));
		ViewUtil.findView(view, ResourceIds.load_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.settings.showLoadDialog(v.getContext());
				DialogScreen.this.dismissExportDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.start_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.settings.startOrWarn(v.getContext());
				DialogScreen.this.dismissExportDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.import_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				DialogScreen.this.settings.showImportDialog(v.getContext());
				DialogScreen.this.dismissExportDialog();
			}
		});
		Dialog create = new DialogBuilder(this.activity).setView(view).create();
		this.exportDialog = create;
		create.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override // android.content.DialogInterface.OnDismissListener
			public void onDismiss(DialogInterface d) {
				DialogScreen.this.exportDialog = null;
			}
		});
		this.exportDialog.show();
	}

	/**
	 * Four span or grid choices. Each calls one TimelineManager change, then the same
	 * pushSessionState and startDefault sequence as the preset align actions, then dismisses.
	 */
	public void showOptionsDialog() {
		if (this.optionsDialog != null) {
			return;
		}
		View view = LayoutInflater.from(this.activity).inflate(LayoutIds.dialog_options, null);
		ViewUtil.styleTitle(view.findViewById(ResourceIds.clear_popup_title));
		ViewUtil.findView(view, ResourceIds.fractional_span_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				TimelineManager.applyFractionalSpan();
				DialogScreen.this.settings.pushSessionState();
				DialogScreen.this.settings.startDefault();
				DialogScreen.this.dismissOptionsDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.grid_step_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				TimelineManager.applyGridStep();
				DialogScreen.this.settings.pushSessionState();
				DialogScreen.this.settings.startDefault();
				DialogScreen.this.dismissOptionsDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.grid_step_b_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				TimelineManager.applyGridStepB();
				DialogScreen.this.settings.pushSessionState();
				DialogScreen.this.settings.startDefault();
				DialogScreen.this.dismissOptionsDialog();
			}
		});
		ViewUtil.findView(view, ResourceIds.max_span_button).setOnClickListener(new android.view.View.OnClickListener() {
			@Override // android.view.View.OnClickListener
			public void onClick(View v) {
				TimelineManager.applyMaxSpan();
				DialogScreen.this.settings.pushSessionState();
				DialogScreen.this.settings.startDefault();
				DialogScreen.this.dismissOptionsDialog();
			}
		});
		Dialog create = new DialogBuilder(this.activity).setView(view).create();
		this.optionsDialog = create;
		create.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			@Override // android.content.DialogInterface.OnDismissListener
			public void onDismiss(DialogInterface d) {
				DialogScreen.this.optionsDialog = null;
			}
		});
		this.optionsDialog.show();
	}

	/**
	 * Only dismisses. The field becomes null through the listener set in showClearDialog, so
	 * calling this when no clear popup is open does nothing.
	 */
	public void dismissClearDialog() {
		// The field is read once into a local, so the null check and the dismiss act on the same
		// object.
		Dialog dialog = this.clearDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Same null-checked dismiss as dismissClearDialog, for the delete popup.
	 */
	public void dismissDeleteDialog() {
		Dialog dialog = this.deleteDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Same null-checked dismiss, for the preset popup.
	 */
	public void dismissPresetDialog() {
		Dialog dialog = this.presetDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Same null-checked dismiss, for the value popup.
	 */
	public void dismissValueDialog() {
		Dialog dialog = this.valueDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Same null-checked dismiss, for the reset popup.
	 */
	public void dismissResetDialog() {
		Dialog dialog = this.resetDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Same null-checked dismiss, for the export popup.
	 */
	public void dismissExportDialog() {
		Dialog dialog = this.exportDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Same null-checked dismiss, for the options popup.
	 */
	public void dismissOptionsDialog() {
		Dialog dialog = this.optionsDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Clamps the position at zero before handing it to settings, then refreshes the timeline and
	 * then the marker. Negative values become 0, and so does NaN, since NaN > 0 is false. A value
	 * of 3.5 passes through unchanged.
	 */
	public void setValue(double value) {
		this.settings.setPosition(value > 0.0d ? value : 0.0d);
		this.settings.updateTimeline();
		this.settings.updateMarkerPosition(true);
	}

	@Override
	public void onDestroy() {
		// Only defers to BaseScreen.
		super.onDestroy();
	}

	/**
	 * The order matters. The base class attaches the content first, initScreen runs next, and
	 * setupButtons comes last so every findView lookup hits attached views. The snap button's art
	 * level is taken from snapMode at this point.
	 */
	@Override
	public void attachToGroup(final ViewGroup contentView) {
		super.attachToGroup(contentView);

		initScreen();
		// Both the middle workspace panel and the inherited container go through
		// ViewUtil.prepareView before any button is configured.
		ViewUtil.prepareView(findView(ResourceIds.workspace_middle_panel));
		ViewUtil.prepareView(container);
		setupButtons();
	}
}
