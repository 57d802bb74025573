/*
 * Checks the rules under the pattern-settings and instrument setup jobs. The time-signature test
 * runs PatternOps on bare CopySourceImpl patterns, both applying a signature and describing one
 * back from width and rate. The parameter editor test starts the app from fresh statics, opens the
 * kit's editor page and clicks its step buttons. It then reads both the stored offset and the
 * value the kit receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import com.jalvilix.gstompercommon.GprdBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the pattern-settings and instrument setup jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {

    /** A bar of the signature is one row at the finest rate whose row fits 16 steps. */
    @Test
    public void timeSignatureGeometry() {
        // Each row is numerator, denominator, expected rate and expected width: 5/4 at rate 4
        // would need 20 steps, more than 16, so it falls back to rate 2 and width 10; 9/8 needs 18
        // at rate 4, so it gets rate 2 and width 9.
        int[][] cases = {{4, 4, 4, 16}, {3, 4, 4, 12}, {5, 4, 2, 10}, {9, 4, 1, 9}, {7, 8, 4, 14}, {9, 8, 2, 9},
                {18, 8, 1, 9}};
        for (int[] c : cases) {
            CopySource pattern = new CopySourceImpl();
            // Starting from 4 steps shows that applying a signature resets the pattern to a single
            // row.
            pattern.steps = 4;
            PatternOps.applyTimeSignature(c[0], c[1], pattern, false);
            assertEquals(c[0] + "/" + c[1], c[2], pattern.rate);
            assertEquals(c[0] + "/" + c[1], c[3], pattern.width);
            assertEquals(1, pattern.steps);
        }
        // describe works back from width and rate: 12 steps at rate 4 read as 3/4, not 6/8.
        assertEquals("7/8", PatternOps.describe(14, 4));
        assertEquals("3/4", PatternOps.describe(12, 4));
        assertEquals("9/8", PatternOps.describe(9, 2));
    }

    /**
     * The parameter editor's steps stop at the range ends (parameter 30 runs -200..200), a value
     * of 0 is no entry, and the kit gets base plus offset within 0..127.
     */
    @Test
    public void parameterEditorRanges() {
        // Clears the statics an earlier test may have left before the app starts.
        ScreenJobsTest.fresh();
        GprdBaseActivity main = ShellTest.start(null);
        Mixer engine = AppContext.engine;
        Sequencer kit = engine.audioTracks[0];
        ChannelParams params = ((ChannelDevice) kit.activePattern).params;
        InstrumentSetupBase setup = (InstrumentSetupBase) main.primaryScreen.landscapeBottomPanel;
        setup.openSecondaryTabDialog(kit);
        Dialog editor = ScreenJobsTest.latest();
        ((com.jalvilix.android.common.view.CustomTabHost) editor.findViewById(ResourceIds2.tabHost))
                .setCurrentTabHostTabByTag(main.getString(ResourceIds4.sliderRowsETabTitle));

        // From 199, two up steps stop at 200, the range end, while the kit's value is held at 127.
        params.values.put(30, 199);
        editor.findViewById(ResourceIds2.param30Up).performClick();
        editor.findViewById(ResourceIds2.param30Up).performClick();
        assertEquals(200, params.values.get(30, 0));
        assertEquals(127, params.parameters.getValue(30));

        // Stepping -1 up to 0 removes the entry: the enable box clears and the kit falls back to
        // the parameter's default.
        params.values.put(30, -1);
        editor.findViewById(ResourceIds2.param30Up).performClick();
        assertFalse(params.values.entries.containsKey(30));
        assertFalse(((CheckBox) editor.findViewById(ResourceIds2.param30Enable)).isChecked());
        assertEquals(params.defaults[30], params.parameters.getValue(30));

        // From -126 a down step leaves the offset at -126, so the test expects that as parameter
        // 29's lower end; base plus offset is held at 0 for the kit, and the nonzero offset keeps
        // its box checked.
        params.values.put(29, -126);
        editor.findViewById(ResourceIds2.param29Down).performClick();
        assertEquals(-126, params.values.get(29, 0));
        assertEquals(0, params.parameters.getValue(29));
        assertTrue(((CheckBox) editor.findViewById(ResourceIds2.param29Enable)).isChecked());
    }
}
