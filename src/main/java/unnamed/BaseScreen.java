/*
 * Holds what screens that run on a GprdBaseActivity have in common: button styling and click
 * wiring, margin layout, warning toasts, tooltips and the checks that gate actions. The activity
 * and the shared engine (as settings) are stored at construction. Lifecycle, back-key,
 * activity-result and focus calls go to an optional childScreen as well as to the base view; the
 * order differs per method. checkPreconditions, and canProceed through it, run their checks in a
 * fixed order and show a toast for the first one that fails.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.util.ArrayList;

public abstract class BaseScreen extends BaseView
{
    public GprdBaseActivity activity;
    public SynthPanelController settings;

    /** Reference to the child screen that currently
	 * is being shown **/
	public SoundSetController childScreen;

	/** Hands incoming results on to {@link #forwardResults} */
	public BaseView.ResultsListener resultsListener = new BaseView.ResultsListener()
	{
		@Override
		public void onResults(LabelView[] labels, PadControl control)
		{
			BaseScreen.this.forwardResults(labels, control);
		}
	};

	public BaseScreen(GprdBaseActivity activity, Integer type)
	{
		super(activity, type);
		this.activity = activity;
		// settings is the object held in AppContext.engine, cast once here, so every screen built
		// afterwards refers to that same instance.
		this.settings = (SynthPanelController)AppContext.engine;
	}

    public static void configureButton(int buttonId, int screenId, View view, Dialog dialog, int mode, BaseView listeners, GprdBaseActivity activity)
    {
        // Only modes 2 and 3 do anything; any other mode leaves the button untouched and attaches
        // no click listener.
        switch(mode)
        {
            case 2:
            {
                CustomButton button = (CustomButton) view.findViewById(buttonId);
                button.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
                button.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.textColors[2]);
                ( button).setMaxLines(2);
                bindClickListener(buttonId, screenId, listeners, activity, button);
                return;
            }
            case 3:
            {
                CustomButton button = (CustomButton) view.findViewById(buttonId);
                button.setBackground(DrawableUtil.combine(ButtonImages.threeState("rbutton_on.9.png", "rbutton_off.9.png", "rbutton_on.9.png", false), null));
                button.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.textColors[2]);
                button.setMaxLines(2);
                // Mode 3 differs from mode 2 only in these two lines: text aligned left and
                // vertically centred, with the default horizontal padding.
                button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                button.setUseDefaultPaddingX(true);
                bindClickListener(buttonId, screenId, listeners, activity, button);
            }
        }
    }

    public static String buildLabel(int first, int second, int third, Resources resources)
    {
        return SynthPanelController.formatLabel(first, second, third, resources);
    }

	public static void bindClickListener(int buttonId, int screenId, BaseView listeners, GprdBaseActivity activity, CustomButton button)
	{
        SynthPanelController song;
        // These flags and song are read once, when the listener is bound, and are captured by the
        // click handler; later changes to activity.song do not reach it.
        boolean modeA = buttonId == ViewIds.primaryModeButton;
        boolean modeB = buttonId == ViewIds.secondaryModeButton;
        boolean modeC = buttonId == ViewIds.tertiaryModeButton;
        boolean modeD = listeners instanceof MixerPageView;
        boolean modeE = (buttonId == ViewIds.primarySelectFirst) || (buttonId == ViewIds.primarySelectSecond) || (buttonId == ViewIds.primarySelectThird);
        boolean modeF = (buttonId == ViewIds.secondarySelectFirst) || (buttonId == ViewIds.secondarySelectSecond) || (buttonId == ViewIds.secondarySelectThird);
        song = activity.song;
        // The button is disabled when it leads to the screen that is already active
        boolean disabled = true;
        // Example: a button whose screenId equals the current layoutId stays disabled, unless the
        // mode-screen rule below re-enables it.
        if (listeners.layoutId != screenId)
        {
            disabled = false;
        }
        // On the mode screen, the primary and secondary mode buttons stay disabled only while
        // pageMode is 0 and 1 respectively.
        if ((disabled) && (screenId == ToastIds.modeScreen))
        {
            // On the mode screen a button that is neither the primary nor the secondary mode
            // button stays disabled. For the primary button with pageMode 1, the button is
            // enabled.
            if (modeA)
            {
                if (song.pageMode != 0)
                {
                    disabled = false;
                }
            }
            else if (modeB) {
                if (song.pageMode != 1) {
                    disabled = false;
                }
            }
        }
        // A disabled button returns before any click listener is attached.
        if (disabled)
        {
            button.setEnabled(false);
            return;
        }
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                // When listeners is a MixerPageView, the primary and secondary mode buttons only
                // change pageMode and skip notifySecondaryScreen. Every other path ends by
                // notifying.
                if (modeA)
                {
                    song.onSelectionChanged(-1, 0);
                    if (modeD) {
                        return;
                    }
                }
                else
                {
                    if (!modeB)
                    {
                        // The tertiary mode button sets selection channel 2 and notifies, whatever
                        // the listeners type.
                        if (modeC)
                        {
                            song.onSelectionChanged(-1, 2);
                            activity.notifySecondaryScreen(screenId);
                            return;
                        }
                        // The select buttons first clear the selection on their channel (0 or 1)
                        // with -1, then select the last instrument or audio again. Any other
                        // button only notifies.
                        if (modeE)
                        {
                            song.onSelectionChanged(-1, 0);
                            song.onSelectionChanged(song.getLastInstrument(), 0);
                        }
                        else if (modeF)
                        {
                            song.onSelectionChanged(-1, 1);
                            song.onSelectionChanged(song.getLastAudio(), 1);
                        }
                        activity.notifySecondaryScreen(screenId);
                        return;
                    }
                    song.onSelectionChanged(-1, 1);
                    if (modeD) {
                        return;
                    }
                }
                activity.notifySecondaryScreen(screenId);
            }
        });
    }

    public void setViewMargins(View view)
    {
        DialogListeners.setMargins(view, 0.0F, BaseView.topInset, 0.0F, (BaseView.bottomInset + BaseView.spacing));
    }

    public boolean hasChildScreen()
	{
		// When a child screen exists, its dialog alone decides the result. Otherwise the screen
		// counts only when it is itself a SoundSetController with an open dialog.
		if (childScreen != null) return (childScreen.activeDialog !=null);

		SoundSetController screen = null;
        if (this instanceof SoundSetController)
            screen = (SoundSetController) this;

		return ((screen !=null) && (screen.activeDialog != null));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The child is destroyed after this screen's own teardown, and the reference is cleared.
		if (childScreen != null) { childScreen.onDestroy(); childScreen = null; }
		this.activity = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (childScreen != null) childScreen.onPause();

		// Tooltips are hidden after the child has been paused.
		releaseScreenState();
	}

	@Override
	public boolean handleBackPressed()
	{
		// The checks run in order: the base view, then the child, then this screen's tooltips; the
		// first one that reports the key as handled ends the chain.
		if (super.handleBackPressed()) return true;

		if ((childScreen != null) && (childScreen.handleBackPressed())) return true;

		return handleOwnBackPressed();
	}

	/**
	 * Relays the activity result to the child screen before handling it here
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (childScreen != null) childScreen.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void handleControlState(int windowId, boolean hasFocus)
	{
		// The child is told about the focus change before the base view is.
		if (childScreen != null) childScreen.handleControlState(windowId, hasFocus);
		super.handleControlState(windowId, hasFocus);
	}

    public boolean canProceed()
	{
		return checkPreconditions(false, false);
	}

	/**
	 * Passes the results on to the settings controller
	 */
	public void forwardResults(LabelView[] labels, PadControl control)
	{
		settings.applyResults(labels, control);
	}

    @Override
    public void onBackPressed()
	{
		// The child's handleBackPressed runs first, and when it reports the key as handled, the
		// child's onBackPressed is called as well. Otherwise the base view handles the key.
		if ((this.childScreen != null) && (this.childScreen.handleBackPressed())) {
			this.childScreen.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	public void layoutViewDefault(View view)
	{
		this.layoutViewAt(view, 0);
	}

	public void layoutViewAt(View view, int index)
	{
		this.layoutViewWithOffset(view, index, false);
	}

	public void layoutViewWithOffset(View view, int index, boolean withOffset)
	{
		// Example with withOffset true: index 0 passes toPixels(0.5)+spacing, sideInset+spacing,
		// 2×spacing and spacing. Index 2 passes toPixels(0.5)+spacing, 0, 2×spacing and 2×spacing.
		float offset = (float)0;

		float heightPx;

		float topMargin;
		if (withOffset) offset = BaseView.spacing;

		// Only index 0 gets a non-zero second margin, and only index 2 gets the offset added to
		// the last one.
		topMargin = (index == 0) ? BaseView.sideInset + offset : (float)0;

		heightPx = ((index == 2) ? BaseView.spacing + offset : BaseView.spacing);

		DialogListeners.setMargins(view, DialogListeners.toPixels(0.5F) + offset, topMargin, BaseView.spacing + offset, heightPx);
	}

	public void layoutViewCentered(View view)
	{
		DialogListeners.setMargins(view, DialogListeners.toPixels(0.5F), (float)0, BaseView.sideInset, BaseView.sideInset);
	}

    public boolean checkPreconditions(boolean ignoreRecording, boolean ignoreChild)
    {
        // The recording check and the lock check both depend on ignoreRecording. The limit check
        // always runs.
        if ((!ignoreRecording) && (RecordingSettings.isRecording()))
        {
            showRecordingWarning();
            return false;
        }
        if (Limits.isLimitReached())
        {
            showLimitWarning();
            return false;
        }
        // A child screen with an open dialog blocks the action unless ignoreChild is set.
        if ((!ignoreChild) && (hasChildScreen()))
        {
            showChildWarning();
            return false;
        }
        if ((!ignoreRecording) && (settings.locked))
        {
            showMixerWarning();
            return false;
        }
        return true;
    }

    public boolean isNotRestricted()
    {
        boolean busy = false;
        try
        {
            // The primary screen takes precedence, and the secondary screen is consulted only when
            // there is no primary screen. A NullPointerException anywhere in the lookup counts as
            // not busy.
            if (activity.primaryScreen != null)
            {
                busy = activity.primaryScreen.hasActivePanel();
            }
            else if (activity.secondaryScreen != null)
            {
                busy = activity.secondaryScreen.hasVisiblePage();
            }
        }
        catch (NullPointerException exception) {
            busy = false;
        }
        return (!Limits.isRestricted()) && (!busy);
    }


    /**
     * Computes the same value, in the same way, as isNotRestricted: true only when Limits reports
     * no restriction and neither screen is busy.
     */
    public boolean isRestrictedState()
    {
        boolean busy = false;
        try
        {
            if (activity.primaryScreen != null)
            {
                busy = activity.primaryScreen.hasActivePanel();
            }
            else if (activity.secondaryScreen != null)
            {
                busy = activity.secondaryScreen.hasVisiblePage();
            }
        }
        catch (NullPointerException exception) {
            busy = false;
        }
        return (!Limits.isRestricted()) && (!busy);
    }

	/** The tooltips setupToolTip made; one that shows takes the back key, which closes it */
	public final ArrayList<TooltipPopup> tooltips = new ArrayList<TooltipPopup>();

	/**
	 * A long press on the label shows its whole text in a tooltip, above the label for placement 0
	 * and below it otherwise.
	 */
	public TooltipPopup setupToolTip(final TextView label, int placement)
	{
		// Placement is set before the popup is registered, so handleOwnBackPressed and
		// releaseScreenState reach it right away.
		final TooltipPopup tooltip = new TooltipPopup(activity, label);
		tooltip.placement = placement;
		tooltips.add(tooltip);
		label.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				// The text is read at the moment of the long press, so later changes to the
				// label's text appear in the tooltip.
				tooltip.showText(label.getText().toString());
				return true;
			}
		});
		return tooltip;
	}

	/** The back key closes a tooltip left showing */
	public boolean handleOwnBackPressed()
	{
		boolean shown = false;
		for (TooltipPopup tooltip : tooltips)
		{
			// The non-short-circuit |= lets the loop hide every tooltip, even after one that is
			// showing has been found.
			shown |= tooltip.isShowing();
			tooltip.hidePopup();
		}
		return shown;
	}

	/** Hides the tooltips left showing */
	public void releaseScreenState()
	{
		for (TooltipPopup tooltip : tooltips) tooltip.hidePopup();
	}

	public void showRecordingWarning()
	{
		showWarning(R.string.recordingWarning);
	}

	public void showLimitWarning()
	{
		showWarning(R.string.limitWarning);
	}

	public void showChildWarning()
	{
		showWarning(R.string.childDialogWarning);
	}

	public void showMixerWarning()
	{
		showWarning(R.string.toast_busy);
	}

	public void showWarning(int messageId)
	{
		// The toast uses the activity as its context.
		Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
	}

	/** Sets the song's tempo in beats per minute */
	public void applyVolumeStep(int value)
	{
		settings.setTempo(value);
	}
}

