// Replacement for the maker's widget library (com.jalvilix.audio.view), written from this app's
// callers.
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a start, an end and (optionally) a middle marker at the pixel positions it is given (as
 * from a seek bar whose max is its width): a line with a thumb at the top, thumbHeightFactor of
 * the height tall. The range between start and end, or with drawShadowOutside what lies outside
 * it, is shaded in the shadow colour.
 */
public class WaveformMarkers extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int startColor = 0xFF00C000, endColor = 0xFFC00000, middleThumbColor = 0xFFFFFFFF, middleLineColor = 0xFFFFFFFF, shadowColor = 0x80000000;
    private boolean drawMiddleMarker, drawShadowOutside;
    private float thumbHeightFactor = 0.1f;
    private int startPos, endPos, middlePos;

    public WaveformMarkers(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartColor(int color) {
        startColor = color;
        invalidate();
    }

    public void setEndColor(int color) {
        endColor = color;
        invalidate();
    }

    public void setMiddleThumbColor(int color) {
        middleThumbColor = color;
        invalidate();
    }

    public void setMiddleLineColor(int color) {
        middleLineColor = color;
        invalidate();
    }

    public void setShadowColor(int color) {
        shadowColor = color;
        invalidate();
    }

    public void setDrawMiddleMarker(boolean draw) {
        drawMiddleMarker = draw;
        invalidate();
    }

    public void setDrawShadowOutside(boolean outside) {
        drawShadowOutside = outside;
        invalidate();
    }

    public void setThumbHeightFactor(float factor) {
        thumbHeightFactor = factor;
        invalidate();
    }

    public void setStartPos(int pos) {
        startPos = pos;
        invalidate();
    }

    public void setEndPos(int pos) {
        endPos = pos;
        invalidate();
    }

    public void setMiddlePos(int pos) {
        middlePos = pos;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        paint.setColor(shadowColor);
        if (drawShadowOutside) {
            canvas.drawRect(0, 0, startPos, h, paint);
            canvas.drawRect(endPos, 0, Math.max(endPos, getScrollX() + getWidth()), h, paint);
        } else {
            canvas.drawRect(startPos, 0, endPos, h, paint);
        }
        drawMarker(canvas, startPos, startColor, startColor);
        drawMarker(canvas, endPos, endColor, endColor);
        if (drawMiddleMarker) {
            drawMarker(canvas, middlePos, middleLineColor, middleThumbColor);
        }
    }

    private void drawMarker(Canvas canvas, int x, int lineColor, int thumbColor) {
        float thumb = thumbHeightFactor * getHeight();
        paint.setColor(lineColor);
        canvas.drawLine(x, 0, x, getHeight(), paint);
        paint.setColor(thumbColor);
        canvas.drawRect(x - thumb / 2, 0, x + thumb / 2, thumb, paint);
    }
}
