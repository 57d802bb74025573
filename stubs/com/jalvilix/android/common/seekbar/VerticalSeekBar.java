// Replacement for the maker's widget library (com.jalvilix.android.common.seekbar), written from
// this app's callers.
package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;

/**
 * A seek bar that runs from bottom to top: the horizontal bar drawn turned a quarter left, with
 * touch mapped to match. Its listener hears a drag as from the user.
 */
public class VerticalSeekBar extends SeekBar {
    private SeekBar.OnSeekBarChangeListener listener;
    private final SeekBar.OnSeekBarChangeListener relay = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (listener != null) {
                listener.onProgressChanged(seekBar, progress, fromUser || dragging);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (listener != null) {
                listener.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (listener != null) {
                listener.onStopTrackingTouch(seekBar);
            }
        }
    };
    private ViewGroup container;
    private boolean dragging;
    /** Where the current drag went down, and the progress then. */
    protected float downY;
    protected int downProgress;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(relay);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Fits the bar into a dialog drawn at another scale: the thumb is drawn thumbScale times its
     * size, the track barScale times as thick, the thumb is moved in by thumbOffset, and the
     * container (a scroller, say) leaves drags on the bar to the bar.
     */
    public void attach(ViewGroup container, float thumbScale, float barScale, int thumbOffset) {
        this.container = container;
        Drawable thumb = getThumb();
        if (thumb != null && thumb.getIntrinsicWidth() > 0 && thumb.getIntrinsicHeight() > 0) {
            LayerDrawable scaled = new LayerDrawable(new Drawable[] { thumb });
            scaled.setLayerSize(0, Math.round(thumb.getIntrinsicWidth() * thumbScale), Math.round(thumb.getIntrinsicHeight() * thumbScale));
            setThumb(scaled);
        }
        int thickness = Math.round(getMaxHeight() * barScale);
        setMinHeight(thickness);
        setMaxHeight(thickness);
        setThumbOffset(thumbOffset);
        requestLayout();
    }

    /** The progress for a touch: the bar's value at the touch's height. */
    protected int touchProgress(MotionEvent event) {
        int length = getHeight() - getPaddingLeft() - getPaddingRight();
        if (length <= 0) {
            return getProgress();
        }
        float share = (getHeight() - getPaddingLeft() - event.getY()) / length;
        share = Math.max(0f, Math.min(1f, share));
        return getMin() + Math.round(share * (getMax() - getMin()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                downY = event.getY();
                downProgress = getProgress();
                setPressed(true);
                ViewParent parent = container != null ? container : getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                relay.onStartTrackingTouch(this);
                setProgress(touchProgress(event));
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    setProgress(touchProgress(event));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        setProgress(touchProgress(event));
                    }
                    dragging = false;
                    setPressed(false);
                    relay.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed for the turned bar, whose length is this view's height.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
