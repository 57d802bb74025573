// Replacement for the maker's widget library (com.jalvilix.audio.view), written from this app's
// callers.
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A scroll bar, vertical when taller than wide: scrollAreaDrawable is drawn over the part of its
 * length that is in view. Given a target, dragging along the bar scrolls the target there.
 */
public class GprdScrollBar extends View {
    public Drawable scrollAreaDrawable;
    /** Scrolled when the bar is dragged; null for a bar that only shows. */
    View target;
    private int offset, extent, range;

    public GprdScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The scrolled view's offset and visible length, and the length of what it scrolls. */
    void setScroll(int offset, int extent, int range) {
        if (offset != this.offset || extent != this.extent || range != this.range) {
            this.offset = offset;
            this.extent = extent;
            this.range = range;
            invalidate();
        }
    }

    private boolean vertical() {
        return getHeight() >= getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scrollAreaDrawable == null || range <= 0) {
            return;
        }
        int length = vertical() ? getHeight() : getWidth();
        int start = (int) ((long) offset * length / range);
        int end = Math.min(length, start + (int) ((long) Math.min(extent, range) * length / range));
        if (vertical()) {
            scrollAreaDrawable.setBounds(0, start, getWidth(), end);
        } else {
            scrollAreaDrawable.setBounds(start, 0, end, getHeight());
        }
        scrollAreaDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int length = vertical() ? getHeight() : getWidth();
        if (target == null || range <= 0 || length <= 0) {
            return false;
        }
        float at = vertical() ? event.getY() : event.getX();
        int to = Math.max(0, Math.min(range - extent, (int) (at * range / length) - extent / 2));
        if (vertical()) {
            target.scrollTo(target.getScrollX(), to);
        } else {
            target.scrollTo(to, target.getScrollY());
        }
        return true;
    }
}
