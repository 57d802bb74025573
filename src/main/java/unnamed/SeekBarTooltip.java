/*
 * Shows a popup text label next to a seek bar's thumb, either above or below the bar. showText
 * sizes the label, sets its text and places it using the thumb bounds and the bar's on-screen
 * rectangle. updateLayout sets the label's width from the thumb size.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.android.common.seekbar.HorizontalSeekBar;

public class SeekBarTooltip extends BasePopup {

    public HorizontalSeekBar seekBar;

    /**
     * @param anchor the Seekbar
     */
    public SeekBarTooltip(Context ctx, View anchor) {
        super(ctx, anchor);
        seekBar = (HorizontalSeekBar) anchor;
    }

    @Override
    public void showText(String text) {
        if (container == null) {
            return;
        }

        Rect thumbRect = seekBar.getThumbBounds();
        // The thumb size scaled by 1.2 and rounded: a thumb 40 pixels high gives 48.
        int thumbHeight = (int)( (thumbRect.height() * 1.2f) + 0.5f);

        Rect anchorRect = new Rect();
        seekBar.getGlobalVisibleRect(anchorRect);

        // A height of 0 means it has not been measured yet; the measurement happens once,
        // then later calls only update the size.
        if (height==0) {
            updateMetrics();
            int calculatedHeight = height;
            textView.getLayoutParams().height = calculatedHeight;
            textView.setHeight(calculatedHeight);

        } else {
            updateLabelSize();
        }

        if (!sized) {
            textView.setHeight(height);
            sized = true;
        }

        textView.setText(text);

        // Half of what is left of the thumb size after the insets: 48 with insets of 4 and 4 gives
        // 20, which shifts the label that far left of the thumb's left edge.
        int polygonMarginRight = (thumbHeight - seekBar.thumbInsetStart - seekBar.thumbInsetEnd) / 2;

        textView.setX(anchorRect.left - offsetX + (thumbRect.left - polygonMarginRight));

        if (placement == 0) {
            // place on top of anchorView
            textView.setY(anchorRect.top - offsetY - height);
        } else {
            // place under anchorView
            textView.setY(anchorRect.bottom  - offsetY);
        }

        showPopup();
    }

    @Override
    public void updateLayout() {
        Rect thumbRect = seekBar.getThumbBounds();
        int thumbHeight = (int)( (thumbRect.height() * 1.2f) + 0.5f);

        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // Height is measured again only at a scale of exactly 1.0. At any other scale it stays as
        // it was.
        if (scale == 1.0f) {
            updateMetrics();
            int calculatedHeight = height;
            layoutParams.height = calculatedHeight;
            textView.setHeight(calculatedHeight);
        }

        // The label is at least one thumb size and at most two thumb sizes wide: a value of 48
        // allows 48 to 96 pixels.
        textView.setMaxWidth(thumbHeight * 2);
        textView.setMinWidth(thumbHeight);
        layoutParams.width = thumbHeight;

        textView.setLayoutParams(layoutParams);
    }
}
