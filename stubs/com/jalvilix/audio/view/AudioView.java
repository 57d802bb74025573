// Replacement for the maker's widget library (com.jalvilix.audio.view), written from this app's
// callers: what the waveform and phase-scope views share.
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/** Draws audio it is given, with a scale under it and an overlay mask over it. */
abstract class AudioView extends View {
    final Paint scalePaint = new Paint();
    final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** One array of samples, from -1 to 1, per channel. */
    float[][] samples;
    private Drawable overlayMask;

    AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scalePaint.setColor(0xFF808080);
        wavePaint.setColor(0xFFFFFFFF);
    }

    public void setScaleColor(int color) {
        scalePaint.setColor(color);
        invalidate();
    }

    public void setOverlayMask(Drawable mask) {
        overlayMask = mask;
        invalidate();
    }

    /** The audio to draw: one array of samples, from -1 to 1, per channel. */
    public void setSamples(float[][] channels) {
        samples = channels;
        invalidate();
    }

    abstract void drawAudio(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        drawAudio(canvas);
        if (overlayMask != null) {
            overlayMask.setBounds(0, 0, getWidth(), getHeight());
            overlayMask.draw(canvas);
        }
    }
}
