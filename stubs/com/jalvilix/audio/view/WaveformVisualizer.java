// Replacement for the maker's widget library (com.jalvilix.audio.view), written from this app's
// callers.
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Draws one channel of the audio it is given across its width: each pixel column shows the
 * lowest and highest sample of its share, over a centre line in the scale colour and half-level
 * lines in the secondary scale colour.
 */
public class WaveformVisualizer extends AudioView {
    private final Paint secondaryPaint = new Paint();
    private int channel;

    public WaveformVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        secondaryPaint.setColor(0xFF404040);
    }

    public void setSecondaryScaleColor(int color) {
        secondaryPaint.setColor(color);
        invalidate();
    }

    public void setWaveformColor(int color) {
        wavePaint.setColor(color);
        invalidate();
    }

    public void setCurrentCh(int channel) {
        this.channel = channel;
        invalidate();
    }

    /** The samples of the channel shown, or null when there are none. */
    float[] channelSamples() {
        return samples != null && channel < samples.length ? samples[channel] : null;
    }

    /** The sample at the left edge. */
    double firstSample(float[] data) {
        return 0;
    }

    /** How many samples one pixel column covers. */
    double samplesPerColumn(float[] data) {
        return (double) data.length / Math.max(1, getWidth());
    }

    @Override
    void drawAudio(Canvas canvas) {
        int w = getWidth();
        float mid = getHeight() / 2f;
        canvas.drawLine(0, mid / 2, w, mid / 2, secondaryPaint);
        canvas.drawLine(0, mid * 1.5f, w, mid * 1.5f, secondaryPaint);
        canvas.drawLine(0, mid, w, mid, scalePaint);
        float[] data = channelSamples();
        if (data == null || data.length == 0) {
            return;
        }
        double first = firstSample(data), perColumn = samplesPerColumn(data);
        for (int x = 0; x < w; x++) {
            int from = (int) Math.floor(first + x * perColumn);
            int to = Math.max(from + 1, (int) Math.floor(first + (x + 1) * perColumn));
            from = Math.max(0, from);
            to = Math.min(data.length, to);
            if (from >= to) {
                continue;
            }
            float low = data[from], high = data[from];
            for (int i = from + 1; i < to; i++) {
                low = Math.min(low, data[i]);
                high = Math.max(high, data[i]);
            }
            canvas.drawLine(x, mid - high * mid, x, mid - low * mid + 1, wavePaint);
        }
    }
}
