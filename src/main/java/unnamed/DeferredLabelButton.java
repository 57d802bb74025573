/*
 * Holds a button's next appearance in fields and applies it through a task posted to the button,
 * so the show methods need not run on the UI thread. Each show method picks a background, text,
 * line limit and virtual-on flag for one of five states and passes them to applyState.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.jalvilix.android.common.view.CustomButton;

public class DeferredLabelButton extends BaseView {
	public Drawable normalIcon, pressedIcon, checkedIcon, disabledIcon, backgroundIcon;
	public CharSequence normalText, secondText, thirdText, fourthText, disabledText, pendingText;
	public CustomButton button, secondaryButton;
	public boolean virtualOn;
	/**
	 * Only showThirdHint uses defaultLines, which is 2 unless changed; the other states use one
	 * line.
	 */
	public int maxLines, defaultLines = 2;
	public Handler handler;
	public boolean enabled = false;

	// Applies the pending state to the button on its UI thread
	public Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			button.setBackground(backgroundIcon);
			button.setMaxLines(maxLines);
			button.setText(pendingText);
			button.setVirtualOn(virtualOn);
		}
	};

	public void showFirstHint() {
		applyState(normalIcon, normalText, 1, false);
	}

	public void showSecondHint() {
		applyState(checkedIcon, secondText, 1, true);
	}

	public void showThirdHint() {
		applyState(pressedIcon, thirdText, defaultLines, true);
	}

	public void showFourthHint() {
		applyState(pressedIcon, fourthText, 1, true);
	}

	public void showFifthHint() {
		applyState(disabledIcon, disabledText, 1, false);
	}

	/**
	 * The task reads the fields when it runs, not when it is posted. So two calls made before it
	 * runs both display the later state. button must be set before the first call.
	 */
	public void applyState(Drawable backgroundIcon, CharSequence text, int maxLines, boolean virtualOn) {
		this.backgroundIcon = backgroundIcon;
		this.pendingText = text;
		this.maxLines = maxLines;
		this.virtualOn = virtualOn;
		this.button.post(updateTask);
	}

}
