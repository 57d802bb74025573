// Replacement for the maker's widget library (com.jalvilix.android.common.seekbar), written from
// this app's callers.
package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar with a listener of its own kind (which a plain seek bar listener may join), the
 * thumb's bounds in the bar, and the thumb image's transparent insets at its start and end.
 */
public class HorizontalSeekBar extends SeekBar {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(HorizontalSeekBar seekBar);

        void onStopTrackingTouch(HorizontalSeekBar seekBar);
    }

    public int thumbInsetStart;
    public int thumbInsetEnd;
    private OnSeekBarChangeListener listener;
    private SeekBar.OnSeekBarChangeListener plainListener;

    public HorizontalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(HorizontalSeekBar.this, progress, fromUser);
                }
                if (plainListener != null) {
                    plainListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(HorizontalSeekBar.this);
                }
                if (plainListener != null) {
                    plainListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(HorizontalSeekBar.this);
                }
                if (plainListener != null) {
                    plainListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public OnSeekBarChangeListener getOnSeekBarChangeListener() {
        return listener;
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        plainListener = listener;
    }

    /** Where the thumb is drawn, in the bar's own coordinates. */
    public Rect getThumbBounds() {
        Rect bounds = new Rect(getThumb().getBounds());
        bounds.offset(getPaddingLeft() - getThumbOffset(), getPaddingTop());
        return bounds;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        Rect insets = new Rect();
        if (thumb != null) {
            thumb.getPadding(insets);
        }
        thumbInsetStart = insets.left;
        thumbInsetEnd = insets.right;
    }
}
