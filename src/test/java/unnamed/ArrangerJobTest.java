package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvilix.gstompercommon.GprdBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The arranger of the started app and its toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrangerJobTest {
    GprdBaseActivity main;
    ArrangerScreen arranger;
    DialogScreen toolbar;
    Mixer engine;

    @Before
    public void start() {
        // as in a new process: no quantize step yet (a static an earlier test may have set)
        TimelineManager.gridStepB = -1.0;
        main = TransportJobTest.startMain();
        arranger = (ArrangerScreen) main.primaryScreen.getRightPanel();
        toolbar = (DialogScreen) main.primaryScreen.getPortraitTopPanel();
        engine = AppContext.engine;
    }

    @Test
    public void lanesSelectMuteSoloSettingsClipAndToolbar() {
        ClipLaneController[] lanes = arranger.arrangerViews.allLanes;
        assertEquals(Limits.instrumentCount + Limits.audioCount + 3, lanes.length);

        // lane 2 is the second instrument track
        ClipLaneController lane = lanes[2];
        lane.trackButton.performClick();
        assertSame(engine.instrumentTracks[1], engine.getSelectedTrack());
        // an audio lane shows the audio track's page, a drum lane the drum page again
        lanes[1 + Limits.instrumentCount].trackButton.performClick();
        ShellTest.idle();
        assertEquals(View.VISIBLE, main.primaryScreen.mainPanel.view.findViewById(ResourceIds2.synthSection).getVisibility());
        lane.trackButton.performClick();
        ShellTest.idle();
        assertEquals(View.VISIBLE, main.primaryScreen.mainPanel.view.findViewById(ResourceIds2.drumSection).getVisibility());
        lane.firstToggle.performClick();
        assertTrue(engine.instrumentTracks[1].muted);
        lane.secondToggle.performClick();
        assertTrue(engine.instrumentTracks[1].soloed);

        // clips snap to the engine's quantize step before the settings are opened
        assertEquals(engine.getDisplayValue(), TimelineManager.gridStepB, 1e-9);
        // the settings dialog: grid lines, zoom and quantize
        arranger.arrangerViews.clearLabel.performClick();
        Dialog settings = TransportJobTest.latest();
        settings.findViewById(ResourceIds2.gridLinesCheckBox).performClick();
        assertFalse(TimelineManager.enabled);
        settings.findViewById(ResourceIds2.zoomUp).performClick();
        assertEquals(20, engine.getZoomDivision());
        settings.findViewById(ResourceIds2.quantizeDown).performClick();
        assertTrue(engine.getDisplayValue() > 0.25);
        settings.dismiss();

        // a tap on the lane makes a clip, and the position dialog puts it at position 5
        lane.clipContainer.performClick();
        Dialog position = TransportJobTest.latest();
        position.findViewById(ResourceIds2.button_5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, engine.instrumentTracks[1].patternCache.clips.size());
        assertEquals(4, engine.instrumentTracks[1].patternCache.clips.get(0).start.pattern);

        // the toolbar: seek to the loop's end, then restart from its start
        engine.loopStart = 1.0;
        engine.loopEnd = 3.0;
        toolbar.findView(ResourceIds.top_left_button).performLongClick();
        TransportJobTest.latest().findViewById(ResourceIds.seek_end_button).performClick();
        assertEquals(3.0, engine.getPosition(), 1e-6);
        toolbar.findView(ResourceIds.top_left_button).performClick();
        assertEquals(1.0, engine.getPosition(), 1e-6);
    }

    /** A tap on the lane at a position and the first place of the position dialog: a new clip */
    static ClipView makeClip(ClipLaneController lane, double position) {
        lane.clipContainer.touchPosition = position;
        lane.clipContainer.performClick();
        TransportJobTest.latest().findViewById(ResourceIds2.button_1).performClick();
        ShellTest.idle();
        return (ClipView) lane.clipContainer.getChildAt(lane.clipContainer.getChildCount() - 1);
    }

    /** A finger drag along the clip by the given song units */
    static void drag(ClipView clip, double units) {
        float dx = (float) (units * TimelineManager.getPixelsPerUnit());
        clip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        clip.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + dx, 5, 0));
        clip.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10 + dx, 5, 0));
    }

    @Test
    public void markedClipsMoveAndResizeTogetherAsTheSnapButtonNames() {
        ClipLaneController[] lanes = arranger.arrangerViews.allLanes;
        ClipView first = makeClip(lanes[1], 0.0);
        makeClip(lanes[2], 2.0);
        // the second clip as the song plays it
        TimeRange.TimeRangeResult played = engine.instrumentTracks[1].patternCache.clips.get(0);

        // the edit-mode button: a second clip is marked beside the one marked last
        View editMode = toolbar.findView(ResourceIds.reset_button);
        assertTrue(editMode.isEnabled());
        editMode.performClick();
        first.performClick();
        assertEquals(2, TimelineManager.getTrackCount());

        // the snap button, pressed twice: whole beats, as it then reads
        TextView snap = (TextView) toolbar.findView(ResourceIds.bottom_right_button);
        snap.performClick();
        snap.performClick();
        assertEquals(main.getString(R.string.arrowformat, main.getString(R.string.arrowsnap1)), snap.getText().toString());

        // a drag of one marked clip by 1.3 moves both by the beat it snaps to
        drag(first, 1.3);
        assertEquals(1.0, first.start.time, 1e-9);
        assertEquals(3.0, played.start.time, 1e-9);
        assertEquals(3.25, played.end.time, 1e-9);

        // the next press: a drag resizes, and the other marked clip's end follows
        editMode.performClick();
        drag(first, 0.75);
        assertEquals(1.0, first.start.time, 1e-9);
        assertEquals(2.0, first.end.time, 1e-9);
        assertEquals(3.0, played.start.time, 1e-9);
        assertEquals(4.0, played.end.time, 1e-9);
    }
}
