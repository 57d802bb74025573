package unnamed;

import android.content.res.ColorStateList;

import com.jalvilix.android.common.seekbar.HorizontalSeekBar;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.audio.view.WaveformDetailVisualizer;
import com.jalvilix.audio.view.WaveformMarkers;
import com.jalvilix.audio.view.WaveformVisualizer;

/**
 * The views of the sample editor: the two channels' waveforms, their zoomed details, the start,
 * end and playback markers with a seek bar each, and the info texts. Positions are sample frames
 * of the sample its LoadParams holds; without params or a sample every position is 0.
 */
public class EditorPanel {
    /** a sample editor shows a sample */
    public static boolean isActive;

    public int slot;
    public int bank;
    public FilterControl filter;
    public int sampleRate;
    public PresetFile.SampleData sample;
    public String packageName;
    public LoadParams params;
    public DynamicSolidTextView titleView;
    public DynamicSolidTextView valueView;
    public DynamicSolidTextView labelView;
    public DynamicSolidTextView hintView;
    public HorizontalSeekBar startBar;
    public HorizontalSeekBar middleBar;
    public HorizontalSeekBar endBar;
    public WaveformMarkers markers;
    public WaveformVisualizer waveformView;
    public WaveformVisualizer waveformView2;
    public WaveformDetailVisualizer detailView;
    public WaveformDetailVisualizer detailView2;
    /** the marker moved last: 0 start, 1 end, 2 playback */
    public int activeBar;
    /** the playback marker is being dragged */
    public boolean dragging;
    public int centerPosition;

    public boolean hasSample() {
        return params != null && params.hasSample();
    }

    public int getLastFrame() {
        return hasSample() ? Math.max(0, params.sample.frames() - 1) : 0;
    }

    /**
     * The seek bars span the sample, the waveforms show its channels.
     */
    public void bindViews() {
        int last = getLastFrame();
        startBar.setMax(last);
        middleBar.setMax(last);
        endBar.setMax(last);
        float[][] channels = hasSample() ? params.sample.channels : new float[0][];
        waveformView.setSamples(channels);
        waveformView2.setSamples(channels);
        detailView.setSamples(channels);
        detailView2.setSamples(channels);
    }

    /**
     * Each seek bar in the colour of its marker.
     */
    public void applyColors() {
        startBar.setProgressTintList(ColorStateList.valueOf(ColorFilters.startColor()));
        endBar.setProgressTintList(ColorStateList.valueOf(ColorFilters.endColor()));
        middleBar.setProgressTintList(ColorStateList.valueOf(ColorFilters.middleLineColor()));
    }

    /**
     * While the playback marker is dragged or the preview plays, the markers follow it.
     */
    public boolean isBusy() {
        return dragging || (params != null && params.previewer.isPlaying());
    }

    public int snapPosition(int frame) {
        return params == null ? frame : params.snap(frame);
    }

    public void setCenterPosition(int frame) {
        centerPosition = frame;
    }

    public float getStartPos() {
        return params == null ? 0 : params.selectionStart();
    }

    public float getEndPos() {
        return params == null ? 0 : params.selectionEnd();
    }

    public int getPlaybackPos() {
        return params == null ? 0 : params.cursor();
    }

    public int clampStart(int frame) {
        return Math.max(0, Math.min(frame, (int) getEndPos()));
    }

    public int clampEnd(int frame) {
        return Math.max((int) getStartPos(), Math.min(frame, getLastFrame()));
    }

    public int clampMiddle(int frame) {
        return Math.max(0, Math.min(frame, getLastFrame()));
    }

    public void setActiveBar(int bar) {
        activeBar = bar;
    }

    public void setStartValue(int frame) {
        if (params != null) {
            params.setSelection(frame, params.selectionEnd(), params.cursor(), 1);
        }
    }

    public void setEndValue(int frame) {
        if (params != null) {
            params.setSelection(params.selectionStart(), frame, params.cursor(), 1);
        }
    }

    public void setPlaybackPos(int frame) {
        if (params != null) {
            params.setCursor(frame);
        }
    }

    public void setStartPosition(int frame) {
        startBar.setProgress(frame);
        markers.setStartPos(frame);
    }

    public void setEndPosition(int frame) {
        endBar.setProgress(frame);
        markers.setEndPos(frame);
    }

    public void setMiddleProgress(int frame) {
        middleBar.setProgress(frame);
        markers.setMiddlePos(frame);
    }

    /**
     * The markers and seek bars show the model's start, end and playback position.
     */
    public void refreshMarkers() {
        setStartPosition((int) getStartPos());
        setEndPosition((int) getEndPos());
        setMiddleProgress(getPlaybackPos());
    }

    /**
     * A playing preview continues from the playback position.
     */
    public void flushEdits() {
        if (params != null && params.previewer.isPlaying()) {
            params.previewer.position = params.cursor();
        }
    }

    public void commitEdit() {
        flushEdits();
        updateInfo();
    }

    /**
     * The zoomed views go back to their first scale, centred on the selection.
     */
    public void resetZoom() {
        centerPosition = ((int) getStartPos() + (int) getEndPos()) / 2;
        detailView.setWaveSegmentSize(120);
        detailView2.setWaveSegmentSize(120);
        detailView.setCenterPos(centerPosition);
        detailView2.setCenterPos(centerPosition);
    }

    /**
     * The sample's name, the selection in seconds, its length, and the playback position.
     */
    public void updateInfo() {
        if (!hasSample()) {
            titleView.setText(sample == null ? "" : sample.name);
            valueView.setText("");
            labelView.setText("");
            hintView.setText("");
            return;
        }
        float rate = params.sample.rate();
        titleView.setText(params.info == null ? sample.name : params.info.name);
        valueView.setText(TimeFormat.format(getStartPos() / rate) + " - " + TimeFormat.format(getEndPos() / rate));
        labelView.setText(TimeFormat.format((getEndPos() - getStartPos() + 1) / rate));
        hintView.setText(TimeFormat.format(getPlaybackPos() / rate));
    }

    public void refreshAll() {
        isActive = hasSample();
        bindViews();
        refreshMarkers();
        updateInfo();
    }
}
