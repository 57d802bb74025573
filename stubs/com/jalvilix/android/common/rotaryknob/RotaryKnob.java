// Replacement for the maker's widget library (com.jalvilix.android.common.rotaryknob), written
// from this app's callers.
package com.jalvilix.android.common.rotaryknob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;

/**
 * A knob holding a value in its range (the seek bar's max and progress, with its listener): a
 * drag up turns it up and a drag down turns it down, a full drag over the knob's height covering
 * the whole range. It is drawn as a ring of 270 degrees filled up to the value, with a pointer.
 */
public class RotaryKnob extends VerticalSeekBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public RotaryKnob(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected int touchProgress(MotionEvent event) {
        int range = getMax() - getMin();
        int height = Math.max(1, getHeight());
        int progress = downProgress + Math.round((downY - event.getY()) * range / height);
        return Math.max(getMin(), Math.min(getMax(), progress));
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int side = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(resolveSize(side, widthMeasureSpec), resolveSize(side, heightMeasureSpec));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) * 0.1f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) - stroke;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        int range = Math.max(1, getMax() - getMin());
        float sweep = 270f * (getProgress() - getMin()) / range;
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFF555555);
        canvas.drawArc(ring, 135f, 270f, false, paint);
        paint.setColor(isEnabled() ? 0xFFFFFFFF : 0xFF888888);
        canvas.drawArc(ring, 135f, sweep, false, paint);
        double angle = Math.toRadians(135f + sweep);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius, paint);
    }
}
