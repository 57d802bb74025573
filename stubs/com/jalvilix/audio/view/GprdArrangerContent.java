// Replacement for the maker's widget library (com.jalvilix.audio.view), written from this app's
// callers.
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * The arranger's lanes, stacked top to bottom, with a line under each lane and a grid line at
 * every unit of time. It keeps its scroll bars in step: the vertical one with the scroller that
 * holds the lanes' row column (and scrolls that scroller when dragged), the horizontal one with
 * the scroller that holds this view.
 */
public class GprdArrangerContent extends LinearLayout {
    private final Paint lanePaint = new Paint();
    private final Paint gridPaint = new Paint();
    /** Pixels per unit of time; 0 while unknown. */
    float unitWidth;
    private GprdScrollBar verticalBar, horizontalBar;
    private LinearLayout rowColumn;

    public GprdArrangerContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    public void setLineColors(int laneColor, int gridColor) {
        lanePaint.setColor(laneColor);
        gridPaint.setColor(gridColor);
        invalidate();
    }

    /** The width of one unit of time, for the grid and the lanes' touch positions. */
    public void setUnitWidth(float pixels) {
        unitWidth = pixels;
        invalidate();
    }

    public void attachScrollBars(GprdScrollBar verticalBar, LinearLayout rowColumn, GprdScrollBar horizontalBar) {
        this.verticalBar = verticalBar;
        this.rowColumn = rowColumn;
        this.horizontalBar = horizontalBar;
        verticalBar.target = (View) rowColumn.getParent();
        getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateScrollBars();
            }
        });
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                updateScrollBars();
            }
        });
        updateScrollBars();
    }

    private void updateScrollBars() {
        View column = (View) rowColumn.getParent();
        verticalBar.setScroll(column.getScrollY(), column.getHeight(), rowColumn.getHeight());
        View frame = (View) getParent();
        horizontalBar.setScroll(frame.getScrollX(), frame.getWidth(), getWidth());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (unitWidth > 0) {
            for (float x = unitWidth; x < w; x += unitWidth) {
                canvas.drawLine(x, 0, x, h, gridPaint);
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            float y = getChildAt(i).getBottom() - 0.5f;
            canvas.drawLine(0, y, w, y, lanePaint);
        }
    }
}
