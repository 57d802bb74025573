// Replacement for the maker's widget library (com.jalvilix.audio.view), written from this app's
// callers.
package com.jalvilix.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A close view of the waveform around a centre position (a sample index), each pixel column
 * covering waveSegmentSize samples. When seekable, dragging moves the centre and tells the
 * listener; a double tap tells the other listener.
 */
public class WaveformDetailVisualizer extends WaveformVisualizer {

    public interface OnCenterPosChangeListener {
        void onCenterPosChanged(WaveformDetailVisualizer sender, float newCenterPos);
    }

    public interface OnDoubleClickListener {
        void onDoubleClick(WaveformDetailVisualizer sender);
    }

    private int segmentSize = 1;
    private boolean seekable;
    private float centerPos;
    private OnCenterPosChangeListener centerListener;
    private OnDoubleClickListener doubleClickListener;
    private final GestureDetector gestures;

    public WaveformDetailVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!seekable) {
                    return false;
                }
                float[] data = channelSamples();
                float end = data == null ? 0 : data.length;
                setCenterPos(Math.max(0, Math.min(end, centerPos + distanceX * segmentSize)));
                if (centerListener != null) {
                    centerListener.onCenterPosChanged(WaveformDetailVisualizer.this, centerPos);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    doubleClickListener.onDoubleClick(WaveformDetailVisualizer.this);
                }
                return true;
            }
        });
    }

    public void setWaveSegmentSize(int samplesPerColumn) {
        segmentSize = Math.max(1, samplesPerColumn);
        invalidate();
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    /** Moves the view without telling the listener. */
    public void setCenterPos(float centerPos) {
        this.centerPos = centerPos;
        invalidate();
    }

    public void setOnCenterPosChangeListener(OnCenterPosChangeListener listener) {
        centerListener = listener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        doubleClickListener = listener;
    }

    @Override
    double firstSample(float[] data) {
        return centerPos - getWidth() / 2.0 * segmentSize;
    }

    @Override
    double samplesPerColumn(float[] data) {
        return segmentSize;
    }

    @Override
    void drawAudio(Canvas canvas) {
        super.drawAudio(canvas);
        canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), scalePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
