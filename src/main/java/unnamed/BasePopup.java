package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A line of text shown over the activity's content next to an anchor view, above it for placement
 * 0 and below it otherwise. The text view goes into the content frame of the anchor's window; an
 * anchor outside a window has no container and shows nothing.
 */
public abstract class BasePopup {
	public View relative;
	public ViewGroup container;
	public TextView textView;
	public int placement;
	/** Height of the text in pixels, 0 until measured */
	public int height;
	public int padding;
	/** Position of the container in the window, taken off the anchor's window position */
	public int offsetX, offsetY;
	public boolean sized;
	/** The text size in pixels the height was measured at */
	public float scale = 1.0f;

	public BasePopup(Context context, View relative) {
		this.relative = relative;
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundColor(0xE0202020);
		textView.setTextColor(0xFFFFFFFF);
		textView.setVisibility(View.GONE);
		container = (ViewGroup) relative.getRootView().findViewById(android.R.id.content);
		if (container != null) {
			container.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	public abstract void showText(String text);

	/** Measures the text height and where the container sits in the window */
	public void updateMetrics() {
		Paint.FontMetrics metrics = textView.getPaint().getFontMetrics();
		height = (int) (metrics.descent - metrics.ascent + 0.5f) + textView.getPaddingTop() + textView.getPaddingBottom();
		Rect bounds = new Rect();
		container.getGlobalVisibleRect(bounds);
		offsetX = bounds.left;
		offsetY = bounds.top;
	}

	/** Sizes the text view to the measured height */
	public void updateLayout() {
		textView.getLayoutParams().height = height;
		textView.setHeight(height);
	}

	/** Measures again when the text size changed since the last measure */
	public void updateLabelSize() {
		float textScale = textView.getTextSize();
		if (textScale != scale) {
			scale = textScale;
			updateMetrics();
			updateLayout();
		}
	}

	public void showPopup() {
		textView.setVisibility(View.VISIBLE);
		textView.bringToFront();
	}

	public void hidePopup() {
		textView.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return textView.getVisibility() == View.VISIBLE;
	}
}
