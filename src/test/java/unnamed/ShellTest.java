/*
 * Robolectric tests that set shared statics back before each case, start the app through its
 * launcher and then drive the main activity it hands over to. The start helper builds the launcher
 * with an optional intent, reads which main activity it started and builds that one with the
 * launcher's intent. The idle helper drains the main looper and the background queues so the
 * asserts see finished work. Tests that need a second start reset the app context in between, so
 * the second run can only get its song from files written to disk.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jalvilix.gstompercommon.BaseActivity;
import com.jalvilix.gstompercommon.GprdBaseActivity;
import com.jalvilix.gstompercommon.PleaseWaitPortrait;
import com.jalvilix.gstomperproducer.GstomperMainLandscape;
import com.jalvilix.gstomperproducer.GstomperMainPortrait;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shell's jobs from the launcher on: the start in each orientation, switching screens, the
 * back key with the autosave and its restore, and a file handed to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Before
    public void fresh() {
        // Static fields keep their values from one test to the next in the same JVM, so without
        // this a test would inherit the previous test's engine, panel modes, layout id and
        // pending-autosave flag.
        AppContext.reset();
        BaseActivity.autosavePending = false;
        ViewPanelManager.mainMode = 0;
        ViewPanelManager.rightMode = 0;
        ViewPanelManager.leftMode = 0;
        PageHost.currentLayoutId = 0;
    }

    /** Starts the launcher and the main activity it hands over to, with the intent it passes. */
    static GprdBaseActivity start(Intent received) {
        PleaseWaitPortrait init = Robolectric.buildActivity(PleaseWaitPortrait.class, received).setup().get();
        // The launcher does not show the main screen itself: it starts a main activity and
        // finishes, and the intent it started is the only record of which one.
        Intent next = shadowOf(init).getNextStartedActivity();
        assertTrue(init.isFinishing());
        // Only the portrait class name is matched; any other component is taken to be the
        // landscape activity.
        Class<? extends GprdBaseActivity> main = GstomperMainPortrait.class.getName().equals(next.getComponent().getClassName())
                ? GstomperMainPortrait.class : GstomperMainLandscape.class;
        // Building with next rather than received gives the main activity whatever the launcher
        // put into the intent it passed on.
        GprdBaseActivity activity = Robolectric.buildActivity(main, next).setup().get();
        idle();
        return activity;
    }

    /** Runs the main thread's due work, then waits for the file jobs' queues, twice. */
    static void idle() {
        // Two rounds, because main-thread work can queue file jobs and those jobs can post results
        // back to the main thread; a single round could leave that second step undone.
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Copied into a new list because the map's values view cannot take the extra executor;
            // a fresh copy each round also picks up queues created during the previous round.
            java.util.List<java.util.concurrent.ExecutorService> queues = new java.util.ArrayList<>(BackgroundTasks.queues.values());
            queues.add(BackgroundTasks.executor);
            for (java.util.concurrent.ExecutorService queue : queues) {
                try {
                    // The empty task finishes only after the work queued ahead of it on a queue
                    // that runs in order, and get blocks until then; any failure there fails the
                    // test.
                    queue.submit(() -> { }).get();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        // A last main-thread pass delivers what the second round of file jobs posted back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void startBuildsTheEngineAndShowsThePanelsInPortrait() {
        // null means the launcher gets no data, as in a plain start from the home screen.
        GprdBaseActivity activity = start(null);
        assertTrue(activity instanceof GstomperMainPortrait);
        assertTrue(AppContext.engine.initialized);
        assertSame(AppContext.engine, activity.song);
        assertNotNull(AudioDefaults.host);
        assertTrue(activity.primaryScreen.mainPanel instanceof PanelFactory.TrackPage);
        assertTrue(activity.primaryScreen.portraitBottomPanel instanceof PanelFactory.Transport);
        assertTrue(activity.getActiveEngine() instanceof ExportController);
        assertEquals(android.view.View.VISIBLE, activity.primaryScreen.mainPanel.view.getVisibility());
        // on a phone screen each of the three panels gets a share of the height
        assertTrue(activity.primaryScreen.mainPanel.view.getHeight() > 0);
        assertTrue(activity.primaryScreen.leftPanel.view.getHeight() > 0);
        assertTrue(activity.primaryScreen.rightPanel.view.getHeight() > 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void startShowsThePagesInLandscape() {
        // In landscape the pages live on secondaryScreen, not on the portrait panels of
        // primaryScreen.
        GprdBaseActivity activity = start(null);
        assertTrue(activity instanceof GstomperMainLandscape);
        assertTrue(activity.secondaryScreen.currentPage instanceof PanelFactory.TrackPage);
        assertTrue(activity.secondaryScreen.rightPage instanceof PanelFactory.Transport);
        assertTrue(activity.secondaryScreen.leftPage instanceof PanelFactory.PlaybackButtons);
    }

    @Test
    @Config(qualifiers = "land")
    public void aPageTabShowsItsPage() {
        GprdBaseActivity activity = start(null);
        activity.secondaryScreen.primaryView.findViewById(ResourceIds2.extraTab).performClick();
        // The page switch is checked only after idle, so work the tab click posts has run.
        idle();
        assertTrue(activity.secondaryScreen.currentPage instanceof PanelFactory.Arranger);
        assertTrue(activity.secondaryScreen.leftPage instanceof PanelFactory.ArrangerTools);
    }

    @Test
    public void aScreenMessageSwitchesThePortraitPanel() {
        GprdBaseActivity activity = start(null);
        // The message's effects are read only after idle, so a posted panel switch has happened by
        // then.
        activity.sendPrimaryScreenMessage(ToastIds.MODE_ZERO_PANEL);
        idle();
        assertTrue(activity.primaryScreen.leftPanel instanceof ActivityChildPanel);
        assertTrue(activity.isControlActive(ToastIds.MODE_ZERO_PANEL));
        assertEquals(ToastIds.MODE_ZERO_PANEL, PanelHistory.leftPanelType);
    }

    @Test
    public void theBottomCompanionIsRebuiltForANewTrackGroup() {
        GprdBaseActivity activity = start(null);
        // The old panel is kept to compare by identity: a rebuild must give a new object, not the
        // same one updated.
        BaseView bottom = activity.primaryScreen.landscapeBottomPanel;
        // Selecting another track group and then reselecting the left and main panels is what
        // should make the screen build the bottom companion again.
        activity.song.selectTrack(0, 1);
        activity.primaryScreen.selectLeftPanel(ToastIds.MODE_ZERO_PANEL);
        activity.primaryScreen.selectMainPanel(ToastIds.MAIN_PANEL);
        idle();
        // Without this, a null before and a panel after would also pass the identity check below.
        assertNotNull(bottom);
        assertNotSame(bottom, activity.primaryScreen.landscapeBottomPanel);
    }

    @Test
    public void backAsksToExitAndTheAutosaveComesBackOnTheNextStart() {
        GprdBaseActivity activity = start(null);
        // A name that a new song would not have, so the second start can show the autosave was
        // read.
        activity.song.songName = "Groove";
        activity.onBackPressed();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exitTitle), shadowOf(prompt).getTitle().toString());
        // Confirming the exit prompt is what finishes the activity and writes the autosave checked
        // below.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        File autosave = new File(StoragePaths.getAutosaveDir(activity.getPackageName()), "autosave" + PresetStrings.extension(19, true));
        assertTrue(autosave.exists());

        // With the in-memory engine reset, the restored name can only come from the autosave file.
        AppContext.reset();
        GprdBaseActivity again = start(null);
        idle();
        assertFalse(BaseActivity.autosavePending);
        assertEquals("Groove", again.song.songName);
    }

    @Test
    public void aReceivedFileIsLoadedAfterTheConfirmation() throws Exception {
        GprdBaseActivity first = start(null);
        // The file's base name is later expected as the song name, so "received" appears in both
        // places.
        File project = new File(first.getCacheDir(), "received" + PresetStrings.extension(19));
        first.song.setTempo(133.0F);
        first.getActiveEngine().saveProjectFile(project.getAbsolutePath(), false, false, null);
        idle();

        AppContext.reset();
        GprdBaseActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(project)));
        // Set before the confirmation, so after loading the tempo must read 133, not 90.
        activity.song.setTempo(90.0F);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getTitle().toString().contains(project.getName()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(133.0F, activity.song.getTempo(), 0.001F);
        // The song takes its name from the file name without the extension.
        assertEquals("received", activity.song.songName);
    }
}
