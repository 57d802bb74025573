package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.jalvilix.android.common.view.CustomButton;

/**
 * A clip on an arranger lane: a pattern played from start to end, in the arranger's units. It
 * shows its pattern's name, can be marked, is marked in error when it overlaps another clip, and
 * reports horizontal drags in lane units.
 */
public class ClipView extends CustomButton {
    public static interface OnEventSelectedChangedListener {
        public void onEventSelectedChanged(ClipView clip);
    }

    public static interface OnEventHorizDraggedListener {
        /**
         * initialX is where the drag began and trackX where it is now, both in lane units; isEnd
         * marks the last report, when the finger is lifted.
         */
        public void onEventHorizDragged(ClipView clip, double initialX, double trackX, boolean isEnd);
    }

    public TimeRange start;
    public TimeRange end;
    public Drawable normalBackground;
    public Drawable selectedBackground;
    public Drawable errorBackground;
    /** the start and end when the current drag began */
    public double dragOriginStart;
    public double dragOriginEnd;
    public boolean selected;
    public boolean error;
    public OnEventSelectedChangedListener selectedListener;
    public OnEventHorizDraggedListener dragListener;
    public double dragInitialX;
    public float downX;
    public boolean dragging;

    public ClipView(Context context) {
        super(context, null);
    }

    public void setOnEventSelectedChangedListener(OnEventSelectedChangedListener listener) {
        selectedListener = listener;
    }

    public void setOnEventHorizDraggedListener(OnEventHorizDraggedListener listener) {
        dragListener = listener;
    }

    public boolean isEventSelected() {
        return selected;
    }

    /**
     * Marks or unmarks the clip and tells the listener.
     */
    public void setEventSelectedExternal(boolean selected) {
        setEventSelectedInternal(selected);
        if (selectedListener != null) {
            selectedListener.onEventSelectedChanged(this);
        }
    }

    public void setEventSelectedInternal(boolean selected) {
        this.selected = selected;
        updateBackground();
    }

    public void setEventError(boolean error) {
        this.error = error;
        updateBackground();
    }

    public void updateBackground() {
        setBackground(error ? errorBackground : selected ? selectedBackground : normalBackground);
    }

    public void updateLabel() {
        setText(ViewUtil.patternLabel(start.pattern));
    }

    public double getDragStart() {
        return dragOriginStart;
    }

    public double getDragEnd() {
        return dragOriginEnd;
    }

    /**
     * A move to before the lane's start is refused: the clip shows its error look until the
     * overlaps are checked again.
     */
    public void onInvalidStart(double start) {
        setEventError(true);
    }

    /**
     * An end at or before the start is refused the same way.
     */
    public void onInvalidEnd(double end) {
        setEventError(true);
    }

    /**
     * Follows a change another marked clip went through: its start moved from first to second, or
     * while ends are dragged (edit mode 2) its end did. The clip keeps its length when
     * moved and never starts before 0 or ends at or before its start.
     */
    public void sync(double first, double second, boolean notify) {
        double delta = second - first;
        if (TimelineManager.getEditMode() == 2) {
            if (end.time + delta > start.time) {
                end.time += delta;
            }
        } else {
            double length = end.time - start.time;
            start.time = Math.max(0.0, start.time + delta);
            end.time = start.time + length;
        }
        layoutClip();
        if (notify && selectedListener != null) {
            selectedListener.onEventSelectedChanged(this);
        }
    }

    public void layoutClip() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (lp != null) {
            lp.leftMargin = TimelineManager.toPixels(start.time);
            lp.width = TimelineManager.toPixels(end.time - start.time);
            setLayoutParams(lp);
        }
    }

    /**
     * Shows the pattern and state after start or end were set from outside.
     */
    public void refresh() {
        updateLabel();
        updateBackground();
        layoutClip();
    }

    public void doInvalidate() {
        updateBackground();
        invalidate();
    }

    /**
     * A touch that moves further than a tap may is a drag: it is reported in lane units instead of
     * ending in a click or long click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double unitsPerPixel = 1.0 / TimelineManager.getPixelsPerUnit();
        double trackX = (getLeft() + event.getX()) * unitsPerPixel;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = event.getRawX();
                dragInitialX = trackX;
                dragOriginStart = start.time;
                dragOriginEnd = end.time;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getRawX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    cancelLongPress();
                    setPressed(false);
                }
                if (dragging) {
                    reportDrag(event, false);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    reportDrag(event, true);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The finger's position on the lane, from where the drag began, so that moving the clip
     * itself under the finger does not change it.
     */
    public void reportDrag(MotionEvent event, boolean isEnd) {
        if (dragListener != null) {
            double trackX = dragInitialX + (event.getRawX() - downX) / TimelineManager.getPixelsPerUnit();
            dragListener.onEventHorizDragged(this, dragInitialX, trackX, isEnd);
        }
    }
}
