// Replacement for the maker's widget library (com.jalvilix.audio.view), written from this app's
// callers.
package com.jalvilix.audio.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvilix.android.common.seekbar.HorizontalSeekBar;

/** A horizontal seek bar whose max is its track's width, so its progress is a pixel position. */
public class WidthIsMaxHorizontalSeekBar extends HorizontalSeekBar {

    public WidthIsMaxHorizontalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int track = w - getPaddingLeft() - getPaddingRight();
        if (track > 0) {
            setMax(track);
        }
    }
}
