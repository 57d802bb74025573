package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The instrument setup dialogs, the pattern-settings page with the pad grid,
 * and the master page, in the started app (portrait).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    GprdBaseActivity main;
    Mixer engine;
    Resources res;

    @Before
    public void start() {
        fresh();
        main = ShellTest.start(null);
        engine = AppContext.engine;
        res = main.getResources();
    }

    /** The statics a new process starts with. */
    static void fresh() {
        new ShellTest().fresh();
        InstrumentSetupBase.lastPrimaryTab = null;
        InstrumentSetupBase.lastSecondaryTab = null;
        InstrumentSetupBase.lastTertiaryTab = null;
        AppFlags2.gridSize = 12;
        DrumKitInstrument.pitchBendUpRange = 2;
    }

    static Dialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static void close(Dialog dialog) {
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ok() {
        ok(latest());
    }

    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The instrument and kit tab dialogs, the parameter editor and the pitch bend range. */
    @Test
    public void instrumentSetup() {
        PlaybackButtonsBase bar = (PlaybackButtonsBase) main.primaryScreen.landscapeBottomPanel;
        Sequencer drum = engine.instrumentTracks[0];
        DeviceParams drumParams = ((DeviceSlot) drum.activePattern).params;
        bar.findView(R.id.menuButton).performClick();
        Dialog tabs = latest();
        tabs.findViewById(ResourceIds2.muteToggle).performClick();
        tabs.findViewById(ResourceIds2.enableToggle).performClick();
        tabs.findViewById(ResourceIds2.lockToggle).performClick();
        assertTrue(drum.muted);
        assertTrue(drum.recording);
        assertTrue(drumParams.locked);
        // the toggles name what they switch, on as off (not the framework's ON and OFF)
        for (int toggle : new int[]{ResourceIds2.muteToggle, ResourceIds2.lockToggle, ResourceIds2.muteGroupToggle1}) {
            assertFalse(((CompoundButton) tabs.findViewById(toggle)).getText().toString().matches("ON|OFF"));
        }
        tabs.findViewById(ResourceIds2.humanizeButton).performClick();
        ok();
        assertEquals(1, drumParams.humanizeIndex);
        tabs.findViewById(ResourceIds2.muteGroupToggle2).performClick();
        assertTrue(engine.linkGroup2[0]);
        tabs.findViewById(ResourceIds2.renameButton).performClick();
        ((EditText) latest().findViewById(ResourceIds2.nameEdit)).setText("Kick");
        ok();
        assertEquals("Kick", drumParams.name);

        // every tab binds its page
        CustomTabHost host = (CustomTabHost) tabs.findViewById(ResourceIds2.tabHost);
        for (int title : new int[]{ResourceIds4.trackTabTitle, ResourceIds4.controlTabTitle, ResourceIds4.copyTabTitle,
                ResourceIds4.sceneTabTitle, ResourceIds4.panelTabTitle}) {
            host.setCurrentTabHostTabByTag(res.getString(title));
        }

        // positions 1 and 3 of the current bank
        host.setCurrentTabHostTabByTag(res.getString(ResourceIds4.groupsTabTitle));
        tabs.findViewById(ResourceIds2.selectGroupsButton).performClick();
        Dialog select = latest();
        select.findViewById(ResourceIds2.selectedPositionsRadio).performClick();
        ListView picker = find(latest().getWindow().getDecorView(), ListView.class);
        picker.performItemClick(null, 0, 0);
        picker.performItemClick(null, 2, 2);
        ok();
        ok(select);
        assertArrayEquals(new boolean[]{true, false, true, false, false, false, false, false},
                ((DeviceSlot) drum.activePattern).groups.get(engine.bankIndex2));

        // the kit's dialog: pure MIDI keeps its instrument silent
        tabs.dismiss();
        engine.selectTrack(1, 1);
        Sequencer kit = engine.audioTracks[1];
        bar.findView(R.id.menuButton).performClick();
        Dialog kitTabs = latest();
        kitTabs.findViewById(ResourceIds2.pureMidiToggle).performClick();
        ok();
        CustomTabHost kitHost = (CustomTabHost) kitTabs.findViewById(ResourceIds2.tabHost);
        for (int title : new int[]{ResourceIds4.trackTabTitle, ResourceIds4.patternTabTitle, ResourceIds4.groupsTabTitle,
                ResourceIds4.copyTabTitle, ResourceIds4.resetTabTitle, ResourceIds4.sceneTabTitle,
                ResourceIds4.panelTabTitle}) {
            kitHost.setCurrentTabHostTabByTag(res.getString(title));
        }
        assertTrue(((ChannelDevice) kit.activePattern).params.pureMidi);
        assertFalse(((ChannelDevice) kit.activePattern).audible());
        close(kitTabs);

        // the parameter editor: a step of parameter 4 reaches the kit
        InstrumentSetupBase setup = bar;
        setup.confirmMorphSetup(kit);
        ok();
        Dialog editor = latest();
        ChannelParams kitParams = ((ChannelDevice) kit.activePattern).params;
        CustomTabHost editorTabs = (CustomTabHost) editor.findViewById(ResourceIds2.tabHost);
        for (int title : new int[]{ResourceIds4.sliderRowsDTabTitle, ResourceIds4.sliderRowsETabTitle,
                ResourceIds4.sliderRowsATabTitle, ResourceIds4.sliderRowsBTabTitle, ResourceIds4.sliderRowsFTabTitle,
                ResourceIds4.smpRowsTabTitle, ResourceIds4.sliderRowsCTabTitle}) {
            editorTabs.setCurrentTabHostTabByTag(res.getString(title));
        }
        int base = kitParams.defaults[4];
        editor.findViewById(ResourceIds2.param4Up).performClick();
        assertEquals(1, kitParams.values.get(4, 0));
        assertEquals(base + 1, kitParams.parameters.getValue(4));
        editor.dismiss();

        // the pitch bend range, kept in the preferences
        setup.showPitchBendDialog();
        latest().findViewById(ResourceIds2.bendUpPlusButton).performClick();
        assertEquals(3, DrumKitInstrument.pitchBendUpRange);
        DrumKitInstrument.pitchBendUpRange = 2;
        ShellTest.start(null);
        assertEquals(3, DrumKitInstrument.pitchBendUpRange);
    }

    /** The pattern-settings page and the pad grid. */
    @Test
    public void patternSettingsAndPadGrid() {
        BaseTrackPage page = (BaseTrackPage) main.primaryScreen.mainPanel;
        Sequencer drum = engine.instrumentTracks[0];
        // a drum track's page shows the drum section's track buttons and not the kit tracks'
        assertTrue(page.findView(ResourceIds2.drumTrackButton1).isShown());
        assertFalse(page.findView(ResourceIds2.synthTrackButton1).isShown());

        // the time-signature wizard: 7/8 is a row of 14 sixteenths
        page.findView(ResourceIds2.timeSigButton).performClick();
        ok();
        latest().findViewById(ResourceIds2.timeSig7Of8).performClick();
        assertEquals(4, drum.getRate());
        assertEquals(14, drum.getPatternWidth());

        // copy pattern settings: every other track's pattern takes the width
        page.findView(ResourceIds2.copyPatternButton).performClick();
        ok();
        ok();
        assertEquals(14, engine.audioTracks[2].getPatternWidth());
        assertEquals(14, engine.instrumentTracks[5].getPatternWidth());

        // the mixer-mode menu: mode 0 makes a tap on a track button mute the track
        page.findView(ResourceIds2.drumModeButton).performClick();
        latest().findViewById(ResourceIds2.modeItem0).performClick();
        assertEquals(0, engine.mixerMode);
        page.findView(ResourceIds2.drumTrackButton2).performClick();
        assertTrue(engine.instrumentTracks[1].muted);

        // the layout-mode menu of a kit track's page: mode 2 makes a tap solo the kit
        engine.onSelectionChanged(0, 1);
        main.primaryScreen.setMainPanel(ToastIds.MAIN_PANEL);
        BaseTrackPage kitPage = (BaseTrackPage) main.primaryScreen.mainPanel;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue(kitPage.findView(ResourceIds2.synthTrackButton1).isShown());
        assertFalse(kitPage.findView(ResourceIds2.drumTrackButton1).isShown());
        kitPage.findView(ResourceIds2.synthModeButton).performClick();
        latest().findViewById(ResourceIds2.modeItem2).performClick();
        assertEquals(2, engine.layoutMode);
        kitPage.findView(ResourceIds2.synthTrackButton4).performClick();
        assertTrue(engine.audioTracks[3].soloed);

        // the pad grid by bank: six pads, the second bank holds tracks 6 to 11 of which 8 are
        // there; the page dialog sets what a tap does (0 mute)
        ButtonGridScreen grid = (ButtonGridScreen) main.primaryScreen.leftPanel;
        grid.findView(ResourceIds2.menuOptionButton).performClick();
        grid.findView(ResourceIds2.menuOptionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, PreferenceStore.get(main).getInt("padGridSize", 0));
        engine.bankOffset = 1;
        grid.rebuildButtonGrid();
        grid.findView(ResourceIds2.modeButton).performClick();
        latest().findViewById(ResourceIds2.pageOptionButton0).performClick();
        assertEquals(0, engine.pageSize);
        grid.findView(ResourceIds2.gridButton1).performClick();
        assertTrue(engine.instrumentTracks[6].muted);
        assertFalse(grid.findView(ResourceIds2.gridButton3).isEnabled());
    }

    /** The master page's menus, effects, pads, scene snapshot and meters. */
    @Test
    public void masterPage() {
        engine.onSelectionChanged(-1, 3);
        main.primaryScreen.setMainPanel(ToastIds.MAIN_PANEL);
        ControlPanelBase master = (ControlPanelBase) main.primaryScreen.mainPanel;
        View knobRow = master.findView(ResourceIds.knobRow);
        LfoModule sends = (LfoModule) engine.controlTrack.activePattern;

        // the channel menu: channel 1's volume fader; the pattern menu's fader
        knobRow.findViewById(ResourceIds.menuButton).performClick();
        SeekBar volume = (SeekBar) latest().findViewById(ViewIds.firstRow).findViewById(ViewIds.volumeSeekBar);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 90, true);
        assertEquals(90, sends.main.defaults[0]);
        close(latest());
        knobRow.findViewById(ResourceIds.menuButton).performLongClick();
        SeekBar column = (SeekBar) latest().findViewById(ViewIds.columnSeekBar);
        shadowOf(column).getOnSeekBarChangeListener().onProgressChanged(column, 40, true);
        assertEquals(40, ((EnvelopeModule) engine.envelopeTrack.activePattern).main.defaults[0]);
        close(latest());

        // the send menu: pick the delay for send 1, then remove it with a long press
        knobRow.findViewById(ResourceIds.sceneButton).performClick();
        View send = ((ViewGroup) latest().findViewById(ResourceIds.dialogSlot1)).getChildAt(0);
        send.performClick();
        ((AlertDialog) latest()).getListView().performItemClick(null, 1, 1);
        assertEquals("Single X-Delay", sends.modules[0].effect.info.name);
        close(latest());
        send.performLongClick();
        ok();
        assertEquals(null, sends.modules[0].effect);
        close(master.patternDialogs.dialog);

        // the insert menu: the third insert takes the distortion
        master.findView(ResourceIds.faderRow).findViewById(ResourceIds.pairArea).performClick();
        ((ViewGroup) latest().findViewById(ResourceIds.dialogSlot3)).getChildAt(0).performClick();
        ((AlertDialog) latest()).getListView().performItemClick(null, 0, 0);
        assertEquals("Distortion", ((EnvelopeModule) engine.envelopeTrack.activePattern).modules[2].effect.info.name);

        // a pad of the send row's selector picks the send track's pattern slot
        knobRow.findViewById(ResourceIds.slotButton5).performClick();
        assertEquals(4, engine.controlTrack.getActivePatternIndex());

        // the scene snapshot copies every playing pattern into the slot after the highest one
        engine.instrumentTracks[0].setSwing(60);
        master.findView(ResourceIds.snapshotButton).performClick();
        ok();
        assertEquals(60, ((TrackInfo) engine.instrumentTracks[0].getPatterns()[5]).swing);

        // meters: a sounding instrument shows its velocity
        engine.instrumentTracks[2].instrument.note = 60;
        engine.instrumentTracks[2].instrument.velocity = 127;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        View meters = master.findView(ResourceIds.meterRow).findViewById(ResourceIds.meterGroupLeft);
        assertTrue(((SeekBar) meters.findViewById(ResourceIds.meterBar3)).getProgress() > 0);
    }

    /** The first view of a type under root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
