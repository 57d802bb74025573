package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.jalvilix.gstompercommon.GprdBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 7, job 4: the arranger of the started app and its toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrangerJobTest {
    GprdBaseActivity main;
    ArrangerScreen arranger;
    DialogScreen toolbar;
    Mixer engine;

    @Before
    public void start() {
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
        lane.firstToggle.performClick();
        assertTrue(engine.instrumentTracks[1].muted);
        lane.secondToggle.performClick();
        assertTrue(engine.instrumentTracks[1].soloed);

        // the settings dialog: grid lines, zoom and quantize
        arranger.arrangerViews.clearLabel.performClick();
        Dialog settings = TransportJobTest.latest();
        settings.findViewById(ResourceIds2.gridLinesCheckBox).performClick();
        assertFalse(TimelineManager.enabled);
        settings.findViewById(ResourceIds2.zoomUp).performClick();
        assertEquals(20, engine.getSelectedRow());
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
}
