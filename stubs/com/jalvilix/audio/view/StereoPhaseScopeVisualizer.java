// Replacement for the maker's widget library (com.jalvilix.audio.view), written from this app's
// callers.
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * A stereo phase scope: every sample pair is a dot, up for what the channels share (mid) and
 * sideways for where they differ (side), so a mono sound is a vertical line. The scale shows the
 * centre line and the left and right diagonals.
 */
public class StereoPhaseScopeVisualizer extends AudioView {

    public StereoPhaseScopeVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhaseColor(int color) {
        wavePaint.setColor(color);
        invalidate();
    }

    @Override
    void drawAudio(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawLine(cx, 0, cx, getHeight(), scalePaint);
        canvas.drawLine(cx - cy, 0, cx + cy, getHeight(), scalePaint);
        canvas.drawLine(cx + cy, 0, cx - cy, getHeight(), scalePaint);
        if (samples == null || samples.length == 0) {
            return;
        }
        float[] left = samples[0], right = samples.length > 1 ? samples[1] : samples[0];
        int count = Math.min(left.length, right.length);
        float[] points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            points[2 * i] = cx + (left[i] - right[i]) / 2 * cy;
            points[2 * i + 1] = cy - (left[i] + right[i]) / 2 * cy;
        }
        canvas.drawPoints(points, wavePaint);
    }
}
