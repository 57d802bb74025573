// Replacement for the maker's widget library (com.jalvilix.android.common.seekbar), written from
// this app's callers.
package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A progress bar that fills from bottom to top: the vertical seek bar without a thumb, which
 * touch does not move.
 */
public class VerticalProgressBar extends VerticalSeekBar {

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThumb(null);
        setPadding(0, 0, 0, 0);
        setFocusable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
