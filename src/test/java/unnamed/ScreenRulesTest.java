/*
 * Checks the rules the screens' jobs depend on, mostly in an app newly started through
 * TransportJobTest.startMain. The note-value test alone calls Limits directly with no activity.
 * The other tests drive one screen each: a long press on the stop button opens the count-in
 * dialog, a permission result is handed straight to the activity, the primary screen gets the back
 * key, and the bottom bar picks a left panel by track kind. Each started test settles the main
 * looper before reading a dialog or panel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalvilix.gstompercommon.GprdBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the screens' jobs rest on: the licence gates stay shut, the note-value table, a refused
 * permission, the back key on a screen's tooltip, and the bottom bar's choice by track kind.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    @Test
    public void licenceGatesStayShut() {
        GprdBaseActivity main = TransportJobTest.startMain();
        TransportScreen transport = (TransportScreen) main.primaryScreen.getPortraitBottomPanel();
        // An unlicensed app is refused: canProceed returns false and shows the limit warning
        // toast, and the step limit stays at 16.
        assertFalse(transport.canProceed());
        assertEquals(main.getString(R.string.limitWarning), ShadowToast.getTextOfLatestToast());
        assertFalse(transport.isNotRestricted());
        assertEquals(16, Limits.maxSteps);
        // the count-in's lead button is only for a licensed app
        transport.findView(R.id.stopButton).performLongClick();
        Dialog countIn = TransportJobTest.latest();
        assertFalse(countIn.findViewById(ResourceIds2.countInLeadButton).isEnabled());
    }

    @Test
    public void noteValuesFindTheNearestEntry() {
        // A note value of 4 against 1 maps to entry 3, whose value is exactly 1.0.
        assertEquals(3, Limits.indexOf(4, 1));
        // 4/10 of a beat lies nearest the twelfth (1/3), not the eighth (1/2)
        assertEquals(5, Limits.indexOf(10, 1));
        // A value of 0.0 maps to index 26 of the table.
        assertEquals(26, Limits.indexOfValue(0.0));
        assertEquals(1.0, Limits.entries()[3].value(), 1e-9);
    }

    @Test
    public void refusedPermissionLeavesBackgroundPlayOff() {
        GprdBaseActivity main = TransportJobTest.startMain();
        TransportScreen transport = (TransportScreen) main.primaryScreen.getPortraitBottomPanel();
        transport.findView(R.id.stopButton).performLongClick();
        CompoundButton toggle = (CompoundButton) TransportJobTest.latest().findViewById(ResourceIds2.countInToggle);
        // Switching the toggle on first asks a question; accepting it leads to the notification
        // permission request.
        toggle.performClick();
        AlertDialog ask = (AlertDialog) TransportJobTest.latest();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric shows no system prompt, so the refusal is handed to the activity directly
        // with request code 6; after it, both the toggle and the engine's background-play flag
        // must be off.
        main.onRequestPermissionsResult(6, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle.isChecked());
        assertFalse(AppContext.engine.playInBackground);
    }

    @Test
    public void theBackKeyClosesAShownTooltip() {
        GprdBaseActivity main = TransportJobTest.startMain();
        BaseScreen page = main.primaryScreen.getMainPanel();
        TooltipPopup tooltip = page.tooltips.get(0);
        ((TextView) tooltip.relative).setText("Instrument 1");
        // A long press on the tooltip's anchor shows it; the anchor's text is set first so the
        // popup has something to show.
        tooltip.relative.performLongClick();
        assertTrue(tooltip.isShowing());
        // The primary screen takes the back key while the tooltip is showing and closes it; after
        // that the page's own handler has nothing left to consume and returns false.
        assertTrue(main.primaryScreen.handleBack());
        assertFalse(tooltip.isShowing());
        assertFalse(page.handleOwnBackPressed());
    }

    @Test
    public void theBottomBarOpensThePageOfTheSelectedTracksKind() {
        GprdBaseActivity main = TransportJobTest.startMain();
        BaseView bar = main.primaryScreen.landscapeBottomPanel;
        AppContext.engine.selectTrack(0, 0);
        // With track 0 of the first kind selected, button 1 opens the drum layout in the left
        // panel; idling lets the posted panel switch run before the check.
        bar.findView(R.id.button1).performClick();
        ShellTest.idle();
        assertEquals(ToastIds.BUTTON1_DRUM, main.primaryScreen.leftPanel.layoutId);
        // Selecting by the other kind makes the same button open the other layout instead.
        AppContext.engine.selectTrack(0, 1);
        bar.findView(R.id.button1).performClick();
        ShellTest.idle();
        assertEquals(ToastIds.BUTTON1_OTHER, main.primaryScreen.leftPanel.layoutId);
    }
}
