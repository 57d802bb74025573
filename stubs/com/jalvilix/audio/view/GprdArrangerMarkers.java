// Replacement for the maker's widget library (com.jalvilix.audio.view), written from this app's
// callers.
package com.jalvilix.audio.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The arranger's start, end and position markers over its timeline, scrolled sideways with it;
 * a scroll is reported to the view tree's scroll listeners.
 */
public class GprdArrangerMarkers extends WaveformMarkers {

    public GprdArrangerMarkers(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Scrolls to x, kept at 0 or more when clamp is set. */
    public void setScrollPosition(int x, boolean clamp) {
        scrollTo(clamp ? Math.max(0, x) : x, getScrollY());
    }
}
