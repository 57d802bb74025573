/*
 * Builds and drives an arranger screen: a left column of track rows (name, mute and solo buttons)
 * paired with horizontal clip lanes, plus markers, a scale, scroll bars and two dialogs.
 * setupViews creates one row and one lane per slot in a fixed order (master, the instrument group,
 * the audio group, then two extra lanes), wraps each pair in a ClipLaneController and hands the
 * finished Device to settings. One shared scroll listener keeps several scroll views in step. A
 * row button goes through onTrackAction to settings and the activity's messages. SelectionHandler
 * turns TimelineManager messages into the position dialog, whose choices move a clip, copy it or
 * set precision.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomTextView;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.audio.view.GprdArrangerContent;
import com.jalvilix.audio.view.GprdArrangerMarkers;
import com.jalvilix.audio.view.GprdArrangerScale;
import com.jalvilix.audio.view.GprdArrangerTrack;
import com.jalvilix.audio.view.GprdScrollBar;
import com.jalvilix.audio.view.WidthIsMaxHorizontalSeekBar;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.lang.ref.WeakReference;

/**
 * Abstract base: attachToGroup builds every view through setupViews, and onDestroy tears that
 * state down again.
 */
public abstract class ArrangerScreen extends BaseScreen {

  /**
   * Holds every view and lane controller built by setupViews. It is assigned only at the very end
   * of setupViews and set to null in onDestroy, so code that reads it, such as the copy action in
   * the position dialog, must check for null.
   */
  public Device arrangerViews;

  /**
   * Non-null only while the position dialog is showing. showSelectionDialog refuses to open a
   * second one, and the dismiss listener clears this field.
   */
  public Dialog trackDialog = null;
  /**
   * Bank chosen in the position dialog, where each bank covers 16 patterns; -1 when no position
   * dialog is open.
   */
  public int selectedBank = -1;
  /**
   * Works as the same single-instance guard as trackDialog, but for the settings dialog.
   */
  public Dialog settingsDialog = null;

  public ArrangerScreen(final GprdBaseActivity activity, final int resId) {
	super(activity, resId);
  }

  /**
   * Builds the whole arranger from the already inflated layout, so it must run after the screen's
   * views exist, as attachToGroup arranges. TimelineManager is reset before anything is wired to
   * it, and it is reset again in onDestroy.
   */
  public void setupViews() {
	final Resources res = getResources();

	TimelineManager.reset();

	// Collects views and controllers as they are found; it is published to arrangerViews and
	// settings only at the end of this method.
	final Device v = new Device();
	final View contentScroll = findView(ResourceIds2.arrangerContentScroll);
	final FrameLayout contentFrame = (FrameLayout) findView(ResourceIds2.arrangerContentFrame);
	final GprdArrangerContent contentView =
		(GprdArrangerContent) findView(ResourceIds2.arrangerContent);
	contentView.setBackgroundColor(AppFlags.palette[1]);
	contentView.setLineColors(AppFlags.palette[0], AppFlags.colors[2]);
	v.bindContent(contentScroll, contentView, findView(ResourceIds2.arrangerContentOverlay));

	// Selection with the markers
	final GprdArrangerMarkers markersView =
		(GprdArrangerMarkers) findView(ResourceIds2.markers);
	markersView.setStartColor(ColorFilters.startColor());
	markersView.setEndColor(ColorFilters.endColor());
	markersView.setMiddleThumbColor(AppFlags.colors[2]);
	markersView.setMiddleLineColor(ColorFilters.middleLineColor());
	markersView.setShadowColor(AppFlags.colors[2]);
	markersView.setAlpha(0.5f);
	markersView.setThumbHeightFactor(0.15f);
	v.markers = markersView;

	// The three seek bars share one styling call and are only stored here; this method gives them
	// no listeners.
	v.seekLeft = (WidthIsMaxHorizontalSeekBar) findView(ResourceIds2.seekBarLeft);
	styleSeekBar(v.seekLeft);
	v.seekRight = (WidthIsMaxHorizontalSeekBar) findView(ResourceIds2.seekBarRight);
	styleSeekBar(v.seekRight);
	v.seekMiddle = (WidthIsMaxHorizontalSeekBar) findView(ResourceIds2.seekBarMiddle);
	styleSeekBar(v.seekMiddle);

	// Swallow all touches on the edge views
	final View.OnTouchListener noTouch = new View.OnTouchListener() {
	  @Override
	  public boolean onTouch(final View nv, final MotionEvent event) {
		return true;
	  }
	};
	final View leftEdge = findView(ResourceIds2.leftEdge);
	final View rightEdge = findView(ResourceIds2.rightEdge);
	leftEdge.setOnTouchListener(noTouch);
	rightEdge.setOnTouchListener(noTouch);

	// Event container
	v.contentFrame = (ViewGroup) findView(ResourceIds2.eventContainer);

	// Layout for vertical scroll
	final LinearLayout arrangerLeft = (LinearLayout) findView(ResourceIds2.arrangerLeft);
	final GprdScrollBar vScrollBar = (GprdScrollBar) findView(ResourceIds2.verticalScrollBar);
	// Each scroll bar gets a nine-patch drawable for its scroll area, and a separate mask view
	// gets its own nine-patch background.
	vScrollBar.scrollAreaDrawable = ButtonImages.load("rbutton_scrollarea_v.9.png");
	final View scrollPatchV = findView(ResourceIds2.verticalScrollMask);
	scrollPatchV.setBackground(ButtonImages.load("rbutton_scrollarea_v_mask.9.png"));
	final GprdScrollBar hScrollBar = (GprdScrollBar) findView(ResourceIds2.horizontalScrollBar);
	hScrollBar.scrollAreaDrawable = ButtonImages.load("rbutton_scrollarea_h.9.png");
	final View scrollPatchH = findView(ResourceIds2.horizontalScrollMask);
	scrollPatchH.setBackground(ButtonImages.load("rbutton_scrollarea_h_mask.9.png"));
	// The scale is kept both in a local variable, for the colour call, and in the Device.
	final GprdArrangerScale scaleView = v.scale = (GprdArrangerScale) findView(ResourceIds2.arrangerScale);
	scaleView.setBackgroundColor(AppFlags.palette[1]);

	final ScrollView arrangerLeftScroll =
		(ScrollView) findView(ResourceIds2.arrangerLeftScroll);
	final ScrollView arrangerRightScroll =
		(ScrollView) findView(ResourceIds2.arrangerRightScroll);
	final HorizontalScrollView arrangerTopScroll =
		(HorizontalScrollView) findView(ResourceIds2.arrangerTopScroll);
	// One listener keeps the scrollers aligned. The vertical position is shared by the left rows,
	// the right scroll view and the content frame; the horizontal position by the top scroll, the
	// markers and the content frame. A source takes over when its position differs from the last
	// one recorded, and the left and top scrollers are checked before their alternates.
	v.addScrollListener(new ViewTreeObserver.OnScrollChangedListener() {
	  // USED to SYNCHRONISE scrolling
	  public int lastScrollX = 0;
	  public int lastScrollY = 0;

	  @Override
	  public void onScrollChanged() {
		final int scrollHX = arrangerTopScroll.getScrollX();
		final int scrollHXAlt = markersView.getScrollX();
		final int scrollVY = arrangerLeftScroll.getScrollY();
		final int scrollVYAlt = arrangerRightScroll.getScrollY();
		if (scrollVY != lastScrollY) {
		  // Scrolling left bar
		  this.lastScrollY = scrollVY;
		  contentFrame.scrollTo(contentFrame.getScrollX(), scrollVY);
		  arrangerRightScroll.scrollTo(arrangerRightScroll.getScrollX(), scrollVY);
		} else if (scrollVYAlt != lastScrollY) {
		  // Scrolling right view
		  this.lastScrollY = scrollVYAlt;
		  contentFrame.scrollTo(contentFrame.getScrollX(), scrollVYAlt);
		  arrangerLeftScroll.scrollTo(arrangerLeftScroll.getScrollX(), scrollVYAlt);
		}
		// Either horizontal source also passes the new x offset to
		// TimelineManager.setSelectionLock.
		if (scrollHX != this.lastScrollX) {
		  // top scroll moving horizontally
		  this.lastScrollX = scrollHX;
		  contentFrame.scrollTo(scrollHX, contentFrame.getScrollY());
		  markersView.setScrollPosition(scrollHX, true);
		  TimelineManager.setSelectionLock(scrollHX);
		} else if (scrollHXAlt != this.lastScrollX) {
		  // markers moving horizontally
		  this.lastScrollX = scrollHXAlt;
		  contentFrame.scrollTo(scrollHXAlt, contentFrame.getScrollY());
		  arrangerTopScroll.scrollTo(scrollHXAlt, arrangerTopScroll.getScrollY());
		  TimelineManager.setSelectionLock(scrollHXAlt);
		}
	  }
	});

	// GPRD Scroll Bars
	contentView.attachScrollBars(vScrollBar, arrangerLeft, hScrollBar);

	final LayoutInflater inflater = LayoutInflater.from(activity);
	// One slot per lane: master, Limits.instrumentCount instrument lanes, Limits.audioCount audio
	// lanes and two extra lanes. viewIndex walks this array in the same order that rows are added
	// to arrangerLeft and lanes to contentView, so slot k, row k and lane k describe the same
	// track. Example: with counts 16 and 8 the length is 27, extraLaneA sits at 25 and extraLaneB
	// at 26.
	final ClipLaneController[] newEventViews =
		new ClipLaneController[Limits.instrumentCount + 1 + Limits.audioCount + 2];
	ClipLaneController trackLane;
	int viewIndex = 0;
	LinearLayout trackRow;

	// First row
	trackRow = (LinearLayout) inflater.inflate(LayoutIds.arrangerTrackRow, null);
	CustomPaddingButton mainButton = (CustomPaddingButton) trackRow.findViewById(
		ResourceIds2.trackButton);
	CustomToggleButton muteButton = (CustomToggleButton) trackRow.findViewById(
		ResourceIds2.muteButton);
	CustomToggleButton soloButton = (CustomToggleButton) trackRow.findViewById(
		ResourceIds2.soloButton);
	GprdArrangerTrack laneEventView = (GprdArrangerTrack) inflater.inflate(
		LayoutIds.arrangerTrack, null);
	setupTrackRow(trackRow, mainButton, muteButton, soloButton,
		res.getString(ResourceIds4.masterLaneName), laneEventView, viewIndex, false);
	arrangerLeft.addView(trackRow);
	contentView.addView(laneEventView);
	mainButton.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View view) {
		onTrackAction(-1, 4);
	  }
	});

	// The master lane gets null as its third setup argument, while the grouped tracks get a
	// play-sound image there.
	trackLane = new ClipLaneController();
	trackLane.setup(mainButton, ButtonImages.twoState("rbutton_on.9.png",
		"rbutton_off.9.png", false), null, muteButton, soloButton, laneEventView,
		settings.masterTrack);
	// The controller is stored both in the slot array and as Device.masterLane.
	newEventViews[viewIndex] = v.masterLane = trackLane;
	++viewIndex;

	// Rows for the first track group
	{
	  // Instrument rows: index i goes to onTrackAction with mode 0 and binds
	  // settings.instrumentTracks[i]. The same controller lands in trackLanesA at i and in
	  // allLanes at viewIndex, which is i + 1.
	  final int trackCount = Limits.instrumentCount;
	  final ClipLaneController[] trackEventViews = new ClipLaneController[trackCount];
	  String trackName;
	  // Both counters advance together, so viewIndex keeps pointing at the next free slot in
	  // newEventViews.
	  for (int i = 0; i < trackCount; i++, ++viewIndex) {
		trackRow = (LinearLayout) inflater.inflate(LayoutIds.arrangerTrackRow, null);
		mainButton = (CustomPaddingButton) trackRow.findViewById(
			ResourceIds2.trackButton);
		muteButton = (CustomToggleButton) trackRow.findViewById(
			ResourceIds2.muteButton);
		soloButton = (CustomToggleButton) trackRow.findViewById(
			ResourceIds2.soloButton);
		laneEventView = (GprdArrangerTrack) inflater.inflate(
			LayoutIds.arrangerTrack, null);
		trackName = ViewUtil.bankLabel(i);
		setupTrackRow(trackRow, mainButton, muteButton, soloButton, trackName,
			laneEventView, viewIndex, true);
		arrangerLeft.addView(trackRow);
		contentView.addView(laneEventView);
		// Captures this iteration's index for the click listener.
		final int finalI = i;
		mainButton.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(final View view) {
			onTrackAction(finalI, 0);
		  }
		});
		trackLane = new ClipLaneController();
		trackLane.setup(mainButton, ButtonImages.twoState("rbutton_on.9.png",
			"rbutton_off.9.png", false),
			DrawableUtil.combine(ButtonImages.load("rbutton_playsound.9.png"), null),
			muteButton, soloButton, laneEventView, settings.instrumentTracks[i]);
		trackEventViews[i] = trackLane;
		newEventViews[viewIndex] = trackLane;
	  }
	  v.trackLanesA = trackEventViews;
	}

	// Rows for the second track group
	{
	  // Audio rows mirror the instrument rows with mode 1, names from
	  // NoteNameFormatter.instrumentName and settings.audioTracks. In allLanes they follow the
	  // instrument lanes, at instrumentCount + 1 + i.
	  final int trackCount = Limits.audioCount;
	  final ClipLaneController[] trackEventViews = new ClipLaneController[trackCount];
	  String trackName;
	  for (int i = 0; i < trackCount; i++, ++viewIndex) {
		trackRow = (LinearLayout) inflater.inflate(LayoutIds.arrangerTrackRow, null);
		mainButton = (CustomPaddingButton) trackRow.findViewById(
			ResourceIds2.trackButton);
		muteButton = (CustomToggleButton) trackRow.findViewById(
			ResourceIds2.muteButton);
		soloButton = (CustomToggleButton) trackRow.findViewById(
			ResourceIds2.soloButton);
		laneEventView = (GprdArrangerTrack) inflater.inflate(
			LayoutIds.arrangerTrack, null);
		trackName = NoteNameFormatter.instrumentName(i);
		setupTrackRow(trackRow, mainButton, muteButton, soloButton, trackName,
			laneEventView, viewIndex, true);
		arrangerLeft.addView(trackRow);
		contentView.addView(laneEventView);
		final int finalI = i;
		mainButton.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(final View view) {
			onTrackAction(finalI, 1);
		  }
		});
		trackLane = new ClipLaneController();
		trackLane.setup(mainButton, ButtonImages.twoState("rbutton_on.9.png",
			"rbutton_off.9.png", false),
			DrawableUtil.combine(ButtonImages.load("rbutton_playsound.9.png"), null),
			muteButton, soloButton, laneEventView, settings.audioTracks[i]);
		trackEventViews[i] = trackLane;
		newEventViews[viewIndex] = trackLane;
	  }
	  v.trackLanesB = trackEventViews;
	}

	// First extra lane: fixed name, disabled mute and solo, button mode 2, bound to
	// settings.envelopeTrack.
	trackRow = (LinearLayout) inflater.inflate(LayoutIds.arrangerTrackRow, null);
	mainButton = (CustomPaddingButton) trackRow.findViewById(ResourceIds2.trackButton);
	muteButton = (CustomToggleButton) trackRow.findViewById(ResourceIds2.muteButton);
	soloButton = (CustomToggleButton) trackRow.findViewById(ResourceIds2.soloButton);
	laneEventView = (GprdArrangerTrack) inflater.inflate(LayoutIds.arrangerTrack, null);
	setupTrackRow(trackRow, mainButton, muteButton, soloButton,
		res.getString(ResourceIds4.extraLaneAName), laneEventView, viewIndex, false);
	arrangerLeft.addView(trackRow);
	contentView.addView(laneEventView);
	mainButton.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View view) {
		onTrackAction(-1, 2);
	  }
	});
	trackLane = new ClipLaneController();
	trackLane.setup(mainButton, ButtonImages.twoState("rbutton_on.9.png",
		"rbutton_off.9.png", false), null, muteButton, soloButton, laneEventView,
		settings.envelopeTrack);
	newEventViews[viewIndex] = v.extraLaneA = trackLane;
	++viewIndex;

	// Second extra lane, with mode 3 and bound to settings.controlTrack. It fills the last slot,
	// so viewIndex is not advanced afterwards.
	trackRow = (LinearLayout) inflater.inflate(LayoutIds.arrangerTrackRow, null);
	mainButton = (CustomPaddingButton) trackRow.findViewById(ResourceIds2.trackButton);
	muteButton = (CustomToggleButton) trackRow.findViewById(ResourceIds2.muteButton);
	soloButton = (CustomToggleButton) trackRow.findViewById(ResourceIds2.soloButton);
	laneEventView = (GprdArrangerTrack) inflater.inflate(LayoutIds.arrangerTrack, null);
	setupTrackRow(trackRow, mainButton, muteButton, soloButton,
		res.getString(ResourceIds4.extraLaneBName), laneEventView, viewIndex, false);
	arrangerLeft.addView(trackRow);
	contentView.addView(laneEventView);
	mainButton.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View view) {
		onTrackAction(-1, 3);
	  }
	});
	trackLane = new ClipLaneController();
	trackLane.setup(mainButton, ButtonImages.twoState("rbutton_on.9.png",
		"rbutton_off.9.png", false), null, muteButton, soloButton, laneEventView,
		settings.controlTrack);
	newEventViews[viewIndex] = v.extraLaneB = trackLane;
	v.allLanes = newEventViews;

	// The add and remove buttons only get styling and text here; no click listeners are set on
	// them in this method.
	v.addButton = (CustomButton) findView(ResourceIds2.addButton);
	v.addButton.setCustomWidthTextBoxFactor(0.3715232f);
	v.addButton.setBackground(ButtonImages.twoState("rbutton_on_lc.9.png",
		"rbutton_off_lc.9.png", false));
	v.addButton.setText(res.getString(ResourceIds4.addButtonText));
	v.removeButton = (CustomButton) findView(ResourceIds2.removeButton);
	v.removeButton.setCustomWidthTextBoxFactor(0.2786424f);
	v.removeButton.setBackground(ButtonImages.twoState("rbutton_on_lc.9.png",
		"rbutton_off_lc.9.png", false));
	v.removeButton.setText(res.getString(ResourceIds4.removeButtonText));

	// Label that opens the settings dialog
	v.clearLabel = (CustomTextView) findView(ResourceIds2.arrangerSettingsLabel);
	v.clearLabel.setMaxLines(3);
	v.clearLabel.setCustomWidthTextBoxFactor(0.3715232f);
	ViewUtil.linkLabel(v.clearLabel, v.clearLabel, 3);
	v.clearLabel.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View view) {
		showSettingsDialog();
	  }
	});

	// Messages from TimelineManager reach this screen through SelectionHandler, which opens the
	// position dialog.
	TimelineManager.setUiHandler(new SelectionHandler(this));

	// Published last, so arrangerViews stays null until every lane exists; settings then receives
	// the same Device.
	arrangerViews = v;
	settings.bindPanel(v);
  }

  /**
   * Styles one row and its lane. isTrack true gives working mute and solo toggles with text; false
   * leaves them disabled with the disabled image. Lanes at odd indexes get palette[4] as
   * background, so the lanes alternate, and index 0, the master lane, keeps the default.
   */
  public void setupTrackRow(LinearLayout row, CustomPaddingButton mainButton,
	  CustomToggleButton muteButton, CustomToggleButton soloButton,
	  String name, View rowView, final int index, boolean isTrack) {
	styleTrackButtons(mainButton, muteButton, soloButton);

	mainButton.setText(name);

	if (isTrack) {
	  final Resources res = getResources();

	  muteButton.setBackground(ButtonImages.twoState("rbutton_mute.9.png",
		  "rbutton_off.9.png", true));
	  muteButton.setText(res.getString(ResourceIds4.muteText));
	  applyToggleStyle(muteButton);

	  soloButton.setBackground(ButtonImages.twoState("rbutton_solo.9.png",
		  "rbutton_off.9.png", true));
	  soloButton.setText(res.getString(ResourceIds4.soloText));
	  applyToggleStyle(soloButton);
	} else {
	  muteButton.setBackground(ButtonImages.load("rbutton_disabled.9.png"));
	  muteButton.setEnabled(false);

	  soloButton.setBackground(ButtonImages.load("rbutton_disabled.9.png"));
	  soloButton.setEnabled(false);
	}

	// Zero height with weight 1 gives each row an equal share of a LinearLayout parent's height.
	// The lane view gets the same parameters for sizing in its own parent.
	row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

	// Makes the lane clickable and long-clickable.
	rowView.setClickable(true);
	rowView.setLongClickable(true);
	if (index % 2 != 0) {
	  rowView.setBackgroundColor(AppFlags.palette[4]);
	}
	rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
  }

  public void styleTrackButtons(CustomPaddingButton mainButton,
	  CustomToggleButton muteButton, CustomToggleButton soloButton) {
	mainButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	mainButton.setLeftPaddingFactor(0.14f);
	mainButton.setRightPaddingFactor(0.12f);
	mainButton.setCustomWidthTextBoxFactor(0.26f);
	muteButton.setCustomWidthTextBoxFactor(0.52f);
	soloButton.setCustomWidthTextBoxFactor(0.52f);
  }

  /**
   * Selects a lane and brings the matching editor into view. track is a group index, or -1 for
   * single lanes, and mode names the group as wired in setupViews: 0 instrument, 1 audio, 2 and 3
   * the extra lanes, 4 master. With AppFlags.useViewPanels an already active control is refreshed
   * in place, otherwise a message goes to the primary screen. Without that flag only the secondary
   * screen is notified.
   */
  public void onTrackAction(final int track, final int mode) {
	// Read before selectTrack, so it still holds the group selected before this click; modes 2 to
	// 4 depend on that.
	final int lastSeq = settings.getSelectedTrackGroup();
	settings.selectTrack(track, mode);

	switch (mode) {
	  case 0: {
		final int previousBank = settings.bankIndex;
		// Calculate new bank
		final int bank = track / 12;
		settings.bankOffset = track / AppFlags2.gridSize;
		settings.pageMode = 0;
		settings.pageIndex = track / 6;

		// In dual mode, if the control for a message is already active, the visible views are
		// refreshed directly. Otherwise the message is sent so the other screen is opened. The
		// pattern page is built again either way, for the track's kind. In single mode the
		// secondary screen is only notified.
		if (AppFlags.useViewPanels) {
		  if (activity.isControlActive(ToastIds.bankMessage)) {
			settings.showTrackStates();
			// The comparison is against settings.bankIndex as it was read before this call, since
			// this branch does not change it.
			if (bank != previousBank) {
			  settings.setScreenMode(bank, activity);
			} else {
			  settings.showTrackStates();
			}
		  } else {
			settings.bankIndex = bank;
			activity.sendPrimaryScreenMessage(ToastIds.bankMessage);
		  }
		  if (activity.isControlActive(ToastIds.pageMessage)) {
			activity.sendPrimaryScreenAlert(ToastIds.pageMessage);
		  } else {
			activity.sendPrimaryScreenAlert(ToastIds.pageMessage);
		  }
		} else {
		  settings.bankIndex = bank;
		  activity.notifySecondaryScreen(ToastIds.bankMessage);
		}
		break;
	  }
	  // Audio tracks use pageMode 1 with the same 6-track paging, so track 7 gives pageIndex 1;
	  // bankIndex is left unchanged.
	  case 1: {
		settings.pageMode = 1;
		settings.pageIndex = track / 6;
		if (AppFlags.useViewPanels) {
		  if (activity.isControlActive(ToastIds.selectMessage)) {
			settings.showTrackStates();
		  } else {
			activity.sendPrimaryScreenMessage(ToastIds.selectMessage);
		  }
		  if (activity.isControlActive(ToastIds.pageMessage)) {
			activity.sendPrimaryScreenAlert(ToastIds.pageMessage);
		  } else {
			activity.sendPrimaryScreenAlert(ToastIds.pageMessage);
		  }
		} else {
		  activity.notifySecondaryScreen(ToastIds.selectMessage);
		}
		break;
	  }
	  // All single lanes share pageMode 2 and page 0.
	  case 2:
	  case 3:
	  case 4:
		settings.pageMode = 2;
		settings.pageIndex = 0;
		if (AppFlags.useViewPanels) {
		  if (activity.isControlActive(ToastIds.modeMessage)) {
			settings.onSelectionChanged(-1, 2);
		  } else {
			activity.sendPrimaryScreenAlert(ToastIds.modeMessage);
		  }
		  if (activity.isControlActive(ToastIds.trackMessage)) {
			// If the previous group was also a single lane and the track control is active, only
			// its detail text and view are refreshed; otherwise the track message is sent.
			if (lastSeq == 4 || lastSeq == 2 || lastSeq == 3) {
			  settings.updateDetailText();
			  settings.updateDetailView();
			} else {
			  activity.sendPrimaryScreenMessage(ToastIds.trackMessage);
			}
		  } else {
			activity.sendPrimaryScreenMessage(ToastIds.trackMessage);
		  }
		} else {
		  activity.notifySecondaryScreen(ToastIds.modeMessage);
		}
		break;
	}
  }

  /**
   * Opens at most one settings dialog and returns early if one is already open or
   * DialogActions.canShow refuses. It wires a grid-lines check box and two parallel controls, zoom
   * and quantize. Each control is a seek bar over positions 0 to 26 of Limits.entries(), plus step
   * buttons and six preset buttons.
   */
  public void showSettingsDialog() {
	if (settingsDialog != null) {
	  return;
	}
	if (!DialogActions.canShow(activity)) {
	  return;
	}
	final Resources res = getResources();

	final View settingsView = LayoutInflater.from(activity).inflate(LayoutIds.arrangerSettings, null);
	ViewUtil.hide(settingsView.findViewById(ResourceIds2.optionalRow1));
	ViewUtil.hide(settingsView.findViewById(ResourceIds2.optionalRow2));
	ViewUtil.hide(settingsView.findViewById(ResourceIds2.optionalRow3));
	final CheckBox enableGridView =
		(CheckBox) settingsView.findViewById(ResourceIds2.gridLinesCheckBox);
	// The check box starts from TimelineManager.enabled, but clicks go through
	// settings.setGridLines with the new checked state.
	final boolean gridOn = TimelineManager.enabled;
	enableGridView.setChecked(gridOn);
	enableGridView.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View view) {
		final boolean enabled = ((CompoundButton) view).isChecked();
		settings.setGridLines(enabled, view.getContext());
	  }
	});

	// Read once and used by both seek listeners; the button listeners fetch their own copy.
	// Positions up to 26 are indexed, so the array must hold at least 27 entries.
	final Limits.Entry[] entries = Limits.entries();
	final int division = settings.getZoomDivision();
	final int beats = settings.getZoomBeats();
	final TextView maxZoomText = (TextView) settingsView.findViewById(ResourceIds2.zoomText);
	maxZoomText.setText(res.getString(ResourceIds4.zoomFormat, TimeFormat.format((float) settings.getZoomFactor())));

	// Seek position of the current zoom resolution.
	int index = Limits.indexOf(division, beats);
	final SeekBar maxZoomSeek = (SeekBar) settingsView.findViewById(ResourceIds2.zoomSeekBar);
	maxZoomSeek.setMax(26);
	maxZoomSeek.setProgress(index);
	// Only user drags change the resolution here. A button has already called setResolution before
	// calling setProgress, so in that case this listener just refreshes the text from
	// getZoomFactor, which then shows the new value; swapping that order in a button would show
	// the old factor.
	maxZoomSeek.setOnSeekBarChangeListener(new SeekListener() {
	  @Override
	  public void onProgressChanged(final SeekBar seekBar,
		  final int progress, final boolean fromUser) {
		if (fromUser) {
		  final Limits.Entry entry = entries[progress];
		  settings.setResolution(entry.division, entry.beats);
		}
		maxZoomText.setText(res.getString(ResourceIds4.zoomFormat, TimeFormat.format((float) settings.getZoomFactor())));
	  }
	});
	final CustomButton maxZoomPrevious = ViewUtil.findButton(settingsView, ResourceIds2.zoomDown);
	maxZoomPrevious.setGravity(Gravity.CENTER);
	maxZoomPrevious.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View wrap) {
		// Steps down, clamped at 0. At 0 nothing is set or moved. For example, progress 5 applies
		// entries[4].
		int previous = maxZoomSeek.getProgress() - 1;
		if (previous < 0) {
		  previous = 0;
		}
		if (previous != maxZoomSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setResolution(entries[previous].division, entries[previous].beats);
		  maxZoomSeek.setProgress(previous);
		}
	  }
	});
	final CustomButton maxZoomNext = ViewUtil.findButton(settingsView, ResourceIds2.zoomUp);
	maxZoomNext.setGravity(Gravity.CENTER);
	maxZoomNext.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		// Steps up, clamped at 26 to match setMax.
		int next = maxZoomSeek.getProgress() + 1;
		if (next > 26) {
		  next = 26;
		}
		if (next != maxZoomSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setResolution(entries[next].division, entries[next].beats);
		  maxZoomSeek.setProgress(next);
		}
	  }
	});
	// The preset buttons jump to fixed positions 3, 4, 6, 10, 18 and 26; clicking the position
	// already shown does nothing.
	final CustomButton maxZoom4th = ViewUtil.findButton(settingsView, ResourceIds2.zoomPreset3);
	maxZoom4th.setGravity(Gravity.CENTER);
	maxZoom4th.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View wrap) {
		if (3 != maxZoomSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setResolution(entries[3].division, entries[3].beats);
		  maxZoomSeek.setProgress(3);
		}
	  }
	});
	final CustomButton maxZoom8th = ViewUtil.findButton(settingsView, ResourceIds2.zoomPreset4);
	maxZoom8th.setGravity(Gravity.CENTER);
	maxZoom8th.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		if (4 != maxZoomSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setResolution(entries[4].division, entries[4].beats);
		  maxZoomSeek.setProgress(4);
		}
	  }
	});
	final CustomButton maxZoom16th = ViewUtil.findButton(settingsView, ResourceIds2.zoomPreset6);
	maxZoom16th.setGravity(Gravity.CENTER);
	maxZoom16th.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		if (6 != maxZoomSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setResolution(entries[6].division, entries[6].beats);
		  maxZoomSeek.setProgress(6);
		}
	  }
	});
	final CustomButton maxZoom32nd = ViewUtil.findButton(settingsView, ResourceIds2.zoomPreset10);
	maxZoom32nd.setGravity(Gravity.CENTER);
	maxZoom32nd.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		if (10 != maxZoomSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setResolution(entries[10].division, entries[10].beats);
		  maxZoomSeek.setProgress(10);
		}
	  }
	});
	final CustomButton maxZoom64th = ViewUtil.findButton(settingsView, ResourceIds2.zoomPreset18);
	maxZoom64th.setGravity(Gravity.CENTER);
	maxZoom64th.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		if (18 != maxZoomSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setResolution(entries[18].division, entries[18].beats);
		  maxZoomSeek.setProgress(18);
		}
	  }
	});
	final CustomButton maxZoom128th = ViewUtil.findButton(settingsView, ResourceIds2.zoomPreset26);
	maxZoom128th.setGravity(Gravity.CENTER);
	maxZoom128th.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		if (26 != maxZoomSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setResolution(entries[26].division, entries[26].beats);
		  maxZoomSeek.setProgress(26);
		}
	  }
	});

	// Quantize starts from settings.getDisplayValue, and Limits.indexOfValue gives its seek
	// position.
	final double defaultValue = settings.getDisplayValue();
	final TextView quantizeText = (TextView) settingsView.findViewById(ResourceIds2.quantizeText);
	quantizeText.setText(res.getString(ResourceIds4.quantizeFormat, TimeFormat.format((float) defaultValue)));
	int quantizePosition = Limits.indexOfValue(defaultValue);
	final SeekBar quantizeSeek = (SeekBar) settingsView.findViewById(ResourceIds2.quantizeSeekBar);
	quantizeSeek.setMax(26);
	quantizeSeek.setProgress(quantizePosition);
	// As with zoom, only a drag writes a value, here entries[progress].value() through
	// setCurrentValue; the text always shows getDisplayValue.
	quantizeSeek.setOnSeekBarChangeListener(new SeekListener() {
	  @Override
	  public void onProgressChanged(final SeekBar seekBar,
		  final int progress, final boolean fromUser) {
		if (fromUser) {
		  settings.setCurrentValue(entries[progress].value());
		}
		quantizeText.setText(res.getString(ResourceIds4.quantizeFormat, TimeFormat.format((float) settings.getDisplayValue())));
	  }
	});
	// Step and preset buttons work as they do for zoom, calling setCurrentValue before
	// setProgress.
	final CustomButton quantizePrevious = ViewUtil.findButton(settingsView, ResourceIds2.quantizeDown);
	quantizePrevious.setGravity(Gravity.CENTER);
	quantizePrevious.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		int next = quantizeSeek.getProgress() - 1;
		if (next < 0) {
		  next = 0;
		}
		if (next != quantizeSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setCurrentValue(entries[next].value());
		  quantizeSeek.setProgress(next);
		}
	  }
	});
	final CustomButton quantizeNext = ViewUtil.findButton(settingsView, ResourceIds2.quantizeUp);
	quantizeNext.setGravity(Gravity.CENTER);
	quantizeNext.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		int next = quantizeSeek.getProgress() + 1;
		if (next > 26) {
		  next = 26;
		}
		if (next != quantizeSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setCurrentValue(entries[next].value());
		  quantizeSeek.setProgress(next);
		}
	  }
	});
	final CustomButton quantize4th = ViewUtil.findButton(settingsView, ResourceIds2.quantizePreset3);
	quantize4th.setGravity(Gravity.CENTER);
	quantize4th.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		if (3 != quantizeSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setCurrentValue(entries[3].value());
		  quantizeSeek.setProgress(3);
		}
	  }
	});
	final CustomButton quantize8th = ViewUtil.findButton(settingsView, ResourceIds2.quantizePreset4);
	quantize8th.setGravity(Gravity.CENTER);
	quantize8th.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		if (4 != quantizeSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setCurrentValue(entries[4].value());
		  quantizeSeek.setProgress(4);
		}
	  }
	});
	final CustomButton quantize16th = ViewUtil.findButton(settingsView, ResourceIds2.quantizePreset6);
	quantize16th.setGravity(Gravity.CENTER);
	quantize16th.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		if (6 != quantizeSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setCurrentValue(entries[6].value());
		  quantizeSeek.setProgress(6);
		}
	  }
	});
	final CustomButton quantize32nd = ViewUtil.findButton(settingsView, ResourceIds2.quantizePreset10);
	quantize32nd.setGravity(Gravity.CENTER);
	quantize32nd.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		if (10 != quantizeSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setCurrentValue(entries[10].value());
		  quantizeSeek.setProgress(10);
		}
	  }
	});
	final CustomButton quantize64th = ViewUtil.findButton(settingsView, ResourceIds2.quantizePreset18);
	quantize64th.setGravity(Gravity.CENTER);
	quantize64th.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		if (18 != quantizeSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setCurrentValue(entries[18].value());
		  quantizeSeek.setProgress(18);
		}
	  }
	});
	final CustomButton quantize128th = ViewUtil.findButton(settingsView, ResourceIds2.quantizePreset26);
	quantize128th.setGravity(Gravity.CENTER);
	quantize128th.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(final View advance) {
		if (26 != quantizeSeek.getProgress()) {
		  final Limits.Entry[] entries = Limits.entries();
		  settings.setCurrentValue(entries[26].value());
		  quantizeSeek.setProgress(26);
		}
	  }
	});

	// The field is set before showing, so a second call returns early. The dismiss listener clears
	// it so the dialog can open again.
	final Dialog dialog = new DialogBuilder(activity).setView(settingsView).create();
	this.settingsDialog = dialog;
	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	  @Override
	  public void onDismiss(final DialogInterface dialogInterface) {
		settingsDialog = null;
	  }
	});
	DialogActions.showDialog(dialog, activity);
  }

  /**
   * Opens the position dialog for one clip. Four bank buttons and 16 position buttons select the
   * pattern index bank * 16 + button. action decides what a position click does: 0 calls
   * TimelineManager.setPrecisionAll, 1 moves the clip, 2 copies it to every lane that accepts it.
   * Nothing is shown if a dialog is already open, edit is null or DialogActions.canShow refuses.
   */
  public void showSelectionDialog(final int action, final TrackEntry edit) {
	if (trackDialog != null) {
	  return;
	} else if (edit == null) {
	  return;
	} else if (!DialogActions.canShow(activity)) {
	  return;
	}
	final ClipView event = edit.clip;

	final View view = LayoutInflater.from(activity).inflate(LayoutIds.positionDialog, null);
	// The paste button is hidden in this dialog.
	ViewUtil.hide(view.findViewById(ResourceIds2.btnPaste));
	final Resources res = getResources();

	final TextView message = (TextView) view.findViewById(ResourceIds2.messageText);
	// Any other action leaves the message text as inflated but still makes it visible.
	switch (action) {
	  case 0:
		message.setText(res.getString(ResourceIds4.positionMessageAll));
		break;
	  case 1:
		message.setText(res.getString(ResourceIds4.positionMessageMove));
		break;
	  case 2:
		message.setText(res.getString(ResourceIds4.positionMessageCopy));
		final TextView conflicting = (TextView) view.findViewById(ResourceIds2.extraMessageText);
		conflicting.setText(res.getString(ResourceIds4.positionHint));
		conflicting.setVisibility(View.VISIBLE);
		break;
	}

	message.setVisibility(View.VISIBLE);

	final Dialog dialog = new DialogBuilder(activity).setView(view).create();
	trackDialog = dialog;
	// Dismissal also resets selectedBank to -1, which marks that no dialog is open.
	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	  @Override
	  public void onDismiss(final DialogInterface dialogInterface) {
		trackDialog = null;
		selectedBank = -1;
	  }
	});
	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	  @Override
	  public void onCancel(final DialogInterface dialogInterface) {
	  }
	});
	final CustomToggleButton[] notes = new CustomToggleButton[]{
		(CustomToggleButton) view.findViewById(ResourceIds2.button_1),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_2),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_3),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_4),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_5),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_6),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_7),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_8),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_9),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_10),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_11),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_12),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_13),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_14),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_15),
		(CustomToggleButton) view.findViewById(ResourceIds2.button_16),
	};
	final CustomToggleButton[] bankViews = new CustomToggleButton[]{
		(CustomToggleButton) view.findViewById(ResourceIds2.bankButton1),
		(CustomToggleButton) view.findViewById(ResourceIds2.bankButton2),
		(CustomToggleButton) view.findViewById(ResourceIds2.bankButton3),
		(CustomToggleButton) view.findViewById(ResourceIds2.bankButton4),
	};

	// The starting bank comes from the clip's start pattern: pattern 37 gives bank 2, and position
	// button 5 is checked further down. A pattern of 64 or more gives a bank with no button, so no
	// bank starts checked.
	selectedBank = event.start.pattern / 16;
	for (int i = 0; i < bankViews.length; i++) {
	  final CustomToggleButton bank = bankViews[i];
	  bank.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png",
		  "rbutton_off.9.png", true), null));
	  bank.setText(ViewUtil.bankLabel(i));
	  final int finalI = i;
	  final CustomToggleButton[] toggleButtons = notes;
	  final CustomToggleButton[] toggleBanks = bankViews;
	  final ClipView currentEvent = event;
	  // Picking a bank clears every bank and position check. If (bank + 1) * 16 exceeds
	  // Limits.maxSteps, every position button is disabled and a toast is shown, but the bank is
	  // still selected. The clip's own position is checked again only when it falls inside the
	  // chosen bank.
	  bank.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
		  for (CustomToggleButton bankView : toggleBanks) {
			bankView.setChecked(false);
		  }
		  final boolean withinWindow = (finalI + 1) * 16 <= Limits.maxSteps;
		  for (CustomToggleButton toggleButton : toggleButtons) {
			toggleButton.setChecked(false);
			toggleButton.setEnabled(withinWindow);
		  }
		  if (!withinWindow) {
			settings.showMaxTracksToast(v.getContext());
		  }
		  selectedBank = finalI;
		  ((CustomToggleButton) v).setChecked(true);
		  final int index = currentEvent.start.pattern - selectedBank * 16;
		  if (index >= 0 && index < 16) {
			toggleButtons[index].setChecked(true);
		  }
		}
	  });
	  if (i == selectedBank) {
		bank.setChecked(true);
	  }
	}
	for (int i = 0; i < notes.length; i++) {
	  final CustomToggleButton note = notes[i];
	  // The three-state background includes the disabled image, which the bank listener's
	  // setEnabled(false) brings into view.
	  note.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png",
		  "rbutton_off.9.png", "rbutton_disabled.9.png", true), null));
	  note.setText(ViewUtil.noteLabel(i));
	  final CustomToggleButton[] offBank = notes;
	  final int finalI = i;
	  final ClipView newEvent = event;
	  // Only the clicked position stays checked. The index joins the current bank and the button:
	  // bank 2 with button 5 gives 37.
	  note.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(final View clicked) {
		  for (CustomToggleButton toggleButton : offBank) {
			toggleButton.setChecked(toggleButton == note);
		  }
		  final int index = finalI + selectedBank * 16;
		  switch (action) {
			case 0: {
			  final int count = TimelineManager.getTrackCount();
			  // With more than one track the change needs confirmation, showing the count and the
			  // formatted position; with one or none it applies at once.
			  if (count > 1) {
				new DialogBuilder(activity)
					.setTitle(res.getString(ResourceIds4.confirmAllTitle, count))
					.setIcon(Icons.warningIcon)
					.setMessage(res.getString(ResourceIds4.confirmAllMessage,
						NoteNameFormatter.format(index, 16)))
					.setPositiveButton(res.getString(ResourceIds4.okText), new
						DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(final DialogInterface dialogInterface, final int which) {
							TimelineManager.setPrecisionAll(index);
						  }
						})
					.setNegativeButton(res.getString(ResourceIds4.cancelText),
						DialogListeners.DISMISS)
					.show();
			  } else {
				TimelineManager.setPrecisionAll(index);
			  }
			  break;
			}
			case 1: {
			  newEvent.start.pattern = index;
			  // A move sets both start and end to the same index. edit.commit() runs after the
			  // indexes change and refresh, so it sees the new position.
			  newEvent.end.pattern = index;
			  newEvent.refresh();
			  edit.commit();
			  TimelineManager.setEditMode(0);
			  newEvent.setEventSelectedExternal(true);
			  settings.pushSessionState();
			  settings.runLater(edit.clipLane);
			  break;
			}
			case 2: {
			  // The field is read once into a local; when the views are gone, the copy is skipped.
			  final Device local = arrangerViews;
			  if (local != null) {
				// An unavailable position shows a notice and returns, which also skips the delayed
				// dismiss below, so the position dialog stays open for another choice.
				if (!settings.hasTrack(index)) {
				  new DialogBuilder(activity)
					  .setTitle(res.getString(ResourceIds4.positionUnavailableTitle))
					  .setMessage(res.getString(ResourceIds4.positionUnavailableMessage,
						  NoteNameFormatter.format(index, 16)))
					  .setPositiveButton(res.getString(ResourceIds4.okText), DialogListeners.DISMISS)
					  .show();
				  return;
				}
				TimelineManager.clearSelection();
				// Raw edit mode 1 is held across the loop of commits and reset to 0 afterwards.
				TimelineManager.setEditModeRaw(1);
				// The source clip's start and end times are combined with the target index through
				// TimeRange.create for every receiving lane.
				final double clipStart = newEvent.start.time;
				final double clipEnd = newEvent.end.time;
				for (ClipLaneController trackPanel : local.allLanes) {
				  final Sequencer target = trackPanel.trackModel;
				  final int type = target.type;
				  // Lanes of other types always get the copy
				  if (type != 0 && type != 1 || settings.isEditableAt(target, index)
					  || settings.isLinkedAt(target, index)) {
					final TimeRange.TimeRangeResult range = TimeRange.create(index, clipStart, clipEnd);
					// Each copy is created on its target lane, committed and selected.
					final ClipView clone = trackPanel.createClip(range.start, range.end);
					final TrackEntry newEdit =
						new TrackEntry(trackPanel, clone, target);
					newEdit.commit();
					clone.setEventSelectedExternal(true);
				  }
				}
				TimelineManager.setEditModeRaw(0);
				// Display and state updates run once after all lanes are done.
				settings.updateInfoDisplay();
				settings.pushPlaybackState();
				settings.pushSessionState();
				settings.startDefault();
			  }
			  break;
			}
		  }
		  // The dialog captured at click time is dismissed 200 ms later through the clicked view,
		  // so the new check state stays on screen until then.
		  final Dialog openDialog = trackDialog;
		  if (openDialog != null && clicked != null) {
			clicked.postDelayed(new Runnable() {
			  @Override
			  public void run() {
				openDialog.dismiss();
			  }
			}, 200L);
		  }
		}
	  });
	  // At first, the button matching the clip's start pattern within the starting bank is
	  // checked.
	  if (selectedBank * 16 + i == event.start.pattern) {
		note.setChecked(true);
	  }
	}

	DialogActions.showDialog(dialog, activity);
  }

  /**
   * Releases settings if present, drops the views and resets TimelineManager, undoing what
   * setupViews set up.
   */
  @Override
  public void onDestroy() {
	super.onDestroy();
	if (settings != null) {
	  settings.release();
	}
	arrangerViews = null;
	TimelineManager.reset();
  }

  /**
   * setupViews runs last, after the base attach, initScreen and the default layout of the content
   * scroll view.
   */
  @Override
  public void attachToGroup(final ViewGroup attachTo) {
	super.attachToGroup(attachTo);
	initScreen();
	layoutViewDefault(findView(ResourceIds2.arrangerContentScroll));
	setupViews();
  }

  /**
   * Holds the screen only through a WeakReference, so a queued message does not keep the screen
   * reachable; once the screen is collected, messages are ignored.
   */
  public static class SelectionHandler extends BaseHandler {
	public final WeakReference screenRef;

	public SelectionHandler(final ArrangerScreen screen) {
	  this.screenRef = new WeakReference<ArrangerScreen>(screen);
	}

	@Override
	public void handleMessage(final Message msg) {
	  final ArrangerScreen screen =
		  (ArrangerScreen) screenRef.get();
	  if (screen != null) {
		final Object obj = msg.obj;
		// msg.what is passed as the dialog action. A payload that is not a TrackEntry becomes null,
		// and showSelectionDialog then returns without showing anything.
		final TrackEntry edit = (obj instanceof TrackEntry) ? (TrackEntry) obj : null;
		screen.showSelectionDialog(msg.what, edit);
	  }
	}
  }

}
