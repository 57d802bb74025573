// Replacement for the maker's widget library (com.jalvilix.audio.view), written from this app's
// callers.
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The arranger's time scale: a tick at every unit of time, numbered from 1. */
public class GprdArrangerScale extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float unitWidth;

    public GprdArrangerScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFC0C0C0);
    }

    /** The width of one unit of time; nothing is drawn while it is 0. */
    public void setUnitWidth(float pixels) {
        unitWidth = pixels;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (unitWidth <= 0) {
            return;
        }
        int h = getHeight();
        paint.setTextSize(h * 0.4f);
        int unit = 0;
        for (float x = 0; x < getWidth(); x += unitWidth, unit++) {
            canvas.drawLine(x, h * 0.6f, x, h, paint);
            canvas.drawText(Integer.toString(unit + 1), x + h * 0.08f, h * 0.5f, paint);
        }
    }
}
