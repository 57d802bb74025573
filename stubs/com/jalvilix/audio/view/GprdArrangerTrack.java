// Replacement for the maker's widget library (com.jalvilix.audio.view), written from this app's
// callers.
package com.jalvilix.audio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * One arranger lane: the clips are its children, placed by their left margins. It keeps where
 * the last touch went down, so a tap on the empty lane can tell where it was.
 */
public class GprdArrangerTrack extends FrameLayout {
    /** The x of the last touch down, in the arranger's units (in pixels while it has none). */
    public double touchPosition;

    public GprdArrangerTrack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float unit = getParent() instanceof GprdArrangerContent ? ((GprdArrangerContent) getParent()).unitWidth : 0;
            touchPosition = unit > 0 ? event.getX() / unit : event.getX();
        }
        return super.onTouchEvent(event);
    }
}
