/*
 * Places a tooltip text view next to an anchor view inside a container. The tooltip is centred
 * horizontally on the anchor and kept at least padding away from the container's edges. It sits
 * above the anchor when placement is 0 and below it otherwise, and moves to the other side when it
 * does not fit. Metrics and the text view's sizing are set up lazily on the first call that needs
 * them.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class TooltipPopup extends BasePopup {
		
	public TooltipPopup(Context context, View relative) {
		super(context, relative);
	}

	@Override
	public void updateMetrics() {
		super.updateMetrics();
		
		// padding is 20% of the height
		padding = (int)(height * 0.2f);
	}
	
	@Override
	public void showText(String text) {
		if (container == null)
			return;
		
		// The anchor's global bounds are turned into container coordinates by subtracting offsetX
		// and offsetY.
		int width = relative.getWidth();
		Rect bounds = new Rect();
		relative.getGlobalVisibleRect(bounds);
		int height = this.height;
		// A zero height means metrics were never computed, so they are computed now and the layout
		// height is set to match.
		if (height == 0) {
			updateMetrics();
			height = textView.getLayoutParams().height = this.height;
		}
		// The sized flag limits this sizing to the first call; the max width is six times the
		// anchor's width.
		if (!sized) {				
			textView.setHeight(height);
			textView.setMaxWidth(width * 6);
			textView.setMinWidth(5);
			sized = true;
		}					
		textView.setText(text);
		// Measuring with 0, 0 (unspecified) gives the text's natural width for the new string.
		textView.measure(0, 0);	
		int labelWidth = textView.getMeasuredWidth();
		int parentWidth = container.getWidth();
		// Set +- x-offset
		float X = bounds.left - offsetX - (0.5f * (labelWidth - width));
		if ((X + labelWidth + padding) > parentWidth)
			X = parentWidth - (labelWidth + padding);
		else if ((X - padding) < 0)
			X = padding;
		textView.setX(X);
		// Set +- y-offset; placement 0 shows the tooltip above the view
		if (placement == 0) {
			float Y = bounds.top - offsetY - (height + padding);
			if (Y < 0)
				Y = bounds.bottom - offsetY + padding;
			textView.setY(Y);
		} else {
			int parentHeight = container.getHeight();
			float Y = bounds.bottom - offsetY + padding;
			Y = (Y + height + padding > parentHeight ? (bounds.top - offsetY - (height + padding)) : Y);
			textView.setY(Y);
		}		
		showPopup();
	}
}
