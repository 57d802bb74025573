// Replacement for the maker's widget library (com.jalvilix.android.common.seekbar), written from
// this app's callers.
package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A wheel turned up and down like a vertical seek bar, showing a value text over it, with a
 * listener of its own kind.
 */
public class VerticalWheel extends VerticalSeekBar {

    public interface OnWheelChangeListener {
        void onStartTracking(VerticalWheel wheel);

        void onValueChanged(VerticalWheel wheel, int progress, boolean fromUser);

        void onStopTracking(VerticalWheel wheel);
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String valueText;

    public VerticalWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnWheelChangeListener(final OnWheelChangeListener listener) {
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onValueChanged(VerticalWheel.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTracking(VerticalWheel.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTracking(VerticalWheel.this);
            }
        });
    }

    public void setValueText(String text) {
        valueText = text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (valueText != null) {
            textPaint.setTextSize(getWidth() * 0.4f);
            canvas.drawText(valueText, getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        }
    }
}
