/*
 * Tests of the portrait transport panel of a freshly started app. Each test first sets back the
 * shared statics, including dialog and timeline ones, then starts the app through ShellTest's
 * start. It then clicks, long-clicks and works the popups that open, and checks the engine, the
 * stored preferences and the started service. latest runs the main thread first, so a dialog that
 * was posted is shown before it is looked up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvilix.gstompercommon.AudioPlaybackService;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The transport bar of the started app runs the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportJobTest {
    GprdBaseActivity main;
    TransportScreen transport;
    Mixer engine;

    /**
     * The started app (ShellTest's start), with the statics that earlier tests of this JVM may
     * have left set back first.
     */
    static GprdBaseActivity startMain() {
        // fresh is an instance method, so a new ShellTest is made only to call it; no JUnit run is
        // involved.
        new ShellTest().fresh();
        ConfirmDialog.pending = null;
        SoundSetController.activeDialog = null;
        TimelineManager.enabled = true;
        TimelineManager.snapMode = 2;
        return ShellTest.start(null);
    }

    @Before
    public void start() {
        main = startMain();
        // With no qualifiers set the screen is portrait, and the test expects the portrait bottom
        // panel there to be the transport screen.
        transport = (TransportScreen) main.primaryScreen.getPortraitBottomPanel();
        engine = AppContext.engine;
    }

    static Dialog latest() {
        // A dialog shown through a posted task exists only after the looper has run it.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void playStopRecordTempoMeterMetronomeAndBackgroundPlay() {
        View play = transport.findView(R.id.playButton);
        View stop = transport.findView(R.id.stopButton);
        View record = transport.findView(R.id.recordButton);
        play.performClick();
        assertTrue(engine.isRunning());
        stop.performClick();
        assertFalse(engine.isRunning());
        record.performClick();
        assertTrue(engine.recordArmed);

        // the tempo popup: a nudge and a step of the bar length
        float tempo = engine.getTempo();
        // Long-clicking the play button opens the tempo popup.
        play.performLongClick();
        Dialog tempoPopup = latest();
        tempoPopup.findViewById(ResourceIds2.volumeUpLarge).performClick();
        assertEquals(tempo + 1.0F, engine.getTempo(), 1e-3F);
        // reset: the tempo a new song starts at, set and shown
        tempoPopup.findViewById(ResourceIds2.tempoResetButton).performClick();
        assertEquals(120.0F, engine.getTempo(), 1e-3F);
        assertEquals("120 BPM", ((TextView) tempoPopup.findViewById(ResourceIds2.tempoValueLabel)).getText().toString());
        // This is the position of the current meter in the table; one step up must give the next
        // entry's division.
        int entry = Limits.indexOf(engine.getBeatDenominator(), engine.getBeatCount());
        tempoPopup.findViewById(ResourceIds2.meterUpButton).performClick();
        assertEquals(Limits.entries()[entry + 1].division, engine.getBeatDenominator());
        tempoPopup.dismiss();

        // the metronome popup: off, and its volume kept in the preferences
        record.performLongClick();
        Dialog metronome = latest();
        // The toggle turns the metronome off, and the check reads it through isMixerEnabled.
        metronome.findViewById(ResourceIds2.metronomeToggle).performClick();
        assertFalse(engine.isMixerEnabled());
        SeekBar volume = (SeekBar) metronome.findViewById(ResourceIds2.metronomeVolumeSeek);
        // The listener is called directly with progress 30 marked as from the user. The test
        // expects this to be stored as 80 percent in both the setting and the preference.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
        assertEquals(80, MetronomeSettings.getVolumePercent());
        assertEquals(80, PreferenceStore.get(main).getInt("metronomeVolumePercent", 0));
        metronome.dismiss();

        // background play asks for the notification permission first; with it on, Play starts
        // the playback service, and the popup opens again showing it on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Long-clicking the stop button opens the background-play popup.
        stop.performLongClick();
        Dialog backgroundPopup = latest();
        backgroundPopup.findViewById(ResourceIds2.countInToggle).performClick();
        assertTrue(engine.playInBackground);
        backgroundPopup.dismiss();
        // The main thread runs the work left by the toggle and the dismiss. Then the list of
        // started services is cleared, so the next read sees only the service Play starts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        play.performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioPlaybackService.class.getName(), service.getComponent().getClassName());
        stop.performLongClick();
        Dialog reopened = latest();
        // A new dialog instance, so the checked state comes from the engine's setting and not from
        // the old popup's view.
        assertNotSame(backgroundPopup, reopened);
        assertTrue(((CompoundButton) reopened.findViewById(ResourceIds2.countInToggle)).isChecked());
    }

    @Test
    public void resetToDefaultsReloadsThePlayingChannels() {
        // Playback is running first, so the reset has playing channels to reload.
        transport.findView(R.id.playButton).performClick();
        transport.findView(ResourceIds2.infoPanel).performLongClick();
        AlertDialog confirm = (AlertDialog) latest();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A load task on the engine shows the reset began reloading the channels.
        assertNotNull(engine.loadTask);
    }
}
