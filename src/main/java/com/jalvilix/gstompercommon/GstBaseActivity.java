/*
 * Ties the Android lifecycle to the ChannelMatrixPanel project. onStart opens a pending intent URI
 * or restores an autosave, or marks the next stop as deferred when the project has a stop pending.
 * onStop pauses the audio host, turns off recording activity and smooth scrolling when nothing
 * plays, and finalizes an active recording. Autosave names and fields depend on the edition: six,
 * seven or the default, which use extension codes 6, 7 and 1. A polling keyguard watch re-runs
 * onStop once the device locks, and shutdown and onDestroy release services and reset shared
 * static state.
 */
package com.jalvilix.gstompercommon;

import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;

import com.jalvilix.audio.efx.EfxManager;

import unnamed.StorageException;
import unnamed.StoragePaths;
import unnamed.PlatformChecks;
import unnamed.TrackSet;
import unnamed.Callback;
import unnamed.ChannelBank;
import unnamed.DialogActions;
import unnamed.EffectBank;
import unnamed.BackPressCallback;
import unnamed.PresetStrings;
import unnamed.StudioContext;
import unnamed.Features;
import unnamed.ArpMode;
import unnamed.AppFlags;
import unnamed.AppState;
import unnamed.AudioDefaults;
import unnamed.Config;
import unnamed.ProgressModel;
import unnamed.ChannelMatrixPanel;
import unnamed.RecordingSettings;

public abstract class GstBaseActivity
  extends BaseActivity
{
  /**
   * isPlaying, onStart and onStop null-check it, but isProjectBusy dereferences it directly.
   */
  public ChannelMatrixPanel project;
  /**
   * Holds the keyguard polling timer; it is non-null only between startKeyguardWatch and
   * stopKeyguardWatch.
   */
  public ChannelBank autoSaveTimer = null;
  
  public GstBaseActivity()
  {
    
  }
  
  @Override
  public boolean isExtendedPlatformSupported()
  {
    return PlatformChecks.isExtendedSupported();
  }
  
  @Override
  public boolean isProjectBusy()
  {
    return project.isBusy();
  }
  
  @Override
  public boolean isPlaying()
  {
    // A missing project counts as not playing.
    return project != null ? project.playing : false;
  }
  
  @Override
  public void shutdown()
  {
    // Folder preparation and the UI reload are best effort: a RuntimeException is swallowed so the
    // service stop and the resets below still run.
    try
    {
      StoragePaths.prepareFolders(getPackageName());
      reloadUi();
    } catch (RuntimeException rex) {}
    AudioPlaybackService.stop(getApplicationContext());
    Config.release(getApplicationContext(), this);
    StudioContext.reset();
    EfxManager.reset();
    AppFlags.reset();
    ArpMode.reset();
    RecordingSettings.reset();
  }
  
  @Override
  public void autoSave(boolean finalSave)
  {
    // Every catch below calls finishAfterSave when finalSave is set, so a final save still ends
    // the flow even when writing fails.
    try
    {
      loadProject();
      final String dir = StoragePaths.getAutosaveDir(getPackageName()).getAbsolutePath();
      // Edition six is checked before seven; the default branch reads the names from
      // project.patternName and songName rather than from the current pattern.
      if (Features.isEditionSix())
      {
        String name = "autosave" + PresetStrings.fileExtension(6, true);
        PresetStrings.buildPath(dir, name);
        TrackSet trackSet = project.getCurrentPattern();
        // Copied into finals so the callback writes the title and label the pattern had when the
        // autosave began.
        final String title = trackSet.title;
        final String label = trackSet.label;
        new Callback()
        {
          @Override
          public void run()
          {
            GstBaseActivity.this.writeAutosave(title, label, dir);
            if (finalSave) {
              GstBaseActivity.this.finishAfterSave();
            }
          }
        };
        throw null;
      }
      else if (Features.isEditionSeven())
      {
        String name = "autosave" + PresetStrings.fileExtension(7, true);
        PresetStrings.buildPath(dir, name);
        TrackSet trackSet = project.getCurrentPattern();
        final String title = trackSet.title;
        final String label = trackSet.label;
        new Callback()
        {
          @Override
          public void run()
          {
            GstBaseActivity.this.writeAutosave(title, label, dir);
            if (finalSave) {
              GstBaseActivity.this.finishAfterSave();
            }
          }
        };
        throw null;
      }
      else
      {
        String name = "autosave" + PresetStrings.fileExtension(1, true);
        PresetStrings.buildPath(dir, name);
        final String title = project.patternName;
        final String label = project.songName;
        new Callback()
        {
          @Override
          public void run()
          {
            GstBaseActivity.this.writeAutosave(title, label, dir);
            if (finalSave) {
              GstBaseActivity.this.finishAfterSave();
            }
          }
        };
        throw null;
      }
    }
    catch (StorageException ex)
    {
      if (finalSave) {
        finishAfterSave();
      }
    }
    catch (NullPointerException ex)
    {
      if (finalSave) {
        finishAfterSave();
      }
    }
    catch (RuntimeException rex)
    {
      if (finalSave) {
        finishAfterSave();
      }
    }
  }
  
  public PlatformChecks loadProject()
  {
    if (AppFlags.enabled)
    {
      try
      {
        throw null;
      }
      catch (RuntimeException rex)
      {
        throw null;
      }
    }
    try
    {
      throw null;
    }
    catch (RuntimeException rex)
    {
      throw null;
    }
  }
  
  public void navigateBack()
  {
    if (AppFlags.enabled)
    {
      exitScreen();
      return;
    }
    exitScreen();
  }
  
  /**
   * Precondition: pendingUri is non-null, as onStart checks. The URI and its info are cleared
   * before use so a later onStart does not open it again. Schemes other than file and content are
   * ignored. The single return gives -999, which matches none of the codes 1, 6, 7 or 17 that make
   * onStart call reloadUi.
   */
  public int openIntentUri()
  {
    getResources();
    Uri intentUri = pendingUri;
    pendingUri = null;
    pendingUriInfo = null;
    String scheme = intentUri.getScheme();
    if ("file".equals(scheme))
    {
      try
      {
        loadProject();
      }
      catch (RuntimeException rex)
      {
        DialogActions.showLoadError(this);
      }
    }
    else if ("content".equals(scheme))
    {
      try
      {
        // Content URIs are prepared before loading; a load failure in either branch shows the load
        // error dialog instead of propagating.
        prepareContentUri(intentUri);
        loadProject();
      }
      catch (RuntimeException rex)
      {
        DialogActions.showLoadError(this);
      }
    }
    return -999;
  }
  
  @Override
  public void registerIds()
  {
    registerId(2846);
    registerId(100);
    registerId(101);
    registerId(102);
    registerId(103);
    registerId(104);
    registerId(121);
    registerId(122);
    registerId(123);
    registerId(124);
  }
  
  public void startKeyguardWatch()
  {
    // Any earlier watch is cancelled first, so at most one timer polls the keyguard.
    stopKeyguardWatch();
    // Runs the stop handling again once the device gets locked
    autoSaveTimer = new ChannelBank(700, 1, new EffectBank()
    {
      @Override
      public void onTick()
      {
        KeyguardManager km = (KeyguardManager)GstBaseActivity.this.getSystemService("keyguard");
        // The watch is cancelled before onStop runs, and startKeyguardWatch is only called after
        // the deferred flag has been cleared. So this onStop takes the normal branch, pausing the
        // host and finalizing any recording.
        if (km.isKeyguardLocked())
        {
          GstBaseActivity.this.stopKeyguardWatch();
          GstBaseActivity.this.onStop();
        }
      }
    }, true);
  }
  
  @Override
  public void registerPermissions()
  {
    // Permissions 4 and 5 are registered only from API level 31; the other three are registered on
    // every version.
    if (Build.VERSION.SDK_INT >= 31)
    {
      registerPermission(4);
      registerPermission(5);
    }
    registerPermission(2);
    registerPermission(6);
    registerPermission(7);
  }
  
  public void stopKeyguardWatch()
  {
    if (autoSaveTimer != null)
    {
      autoSaveTimer.cancel();
      autoSaveTimer = null;
    }
  }
  
  @Override
  public void handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.handleActivityResult(requestCode, resultCode, data);
  }
  
  public void restoreAutosave()
  {
    // The flag is cleared before the attempt, so a failed restore is not retried on the next
    // start.
    if (restorePending)
    {
      restorePending = false;
      try
      {
        loadProject();
        final String dir = StoragePaths.getAutosaveDir(getPackageName()).getAbsolutePath();
        String name;
        String fullPath;
        if (Features.isEditionSix())
        {
          name = "autosave" + PresetStrings.fileExtension(6, true);
          fullPath = PresetStrings.buildPath(dir, name);
          File file = new File(fullPath);
          // Nothing is restored when no autosave file exists for the current edition.
          boolean shouldLoad = file.exists();
          if (shouldLoad)
          {
            new Callback()
            {
              @Override
              public void run()
              {
                String title = GstBaseActivity.this.readAutosaveTitle(dir);
                // The label is read only when a title was found; otherwise title and label are
                // both set to null.
                String label = null;
                if (title != null) {
                  label = GstBaseActivity.this.readAutosaveLabel(dir);
                }
                TrackSet trackSet = GstBaseActivity.this.project.getCurrentPattern();
                trackSet.title = title;
                trackSet.label = label;
              }
            };
            throw null;
          }
        }
        else if (Features.isEditionSeven())
        {
          name = "autosave" + PresetStrings.fileExtension(7, true);
          fullPath = PresetStrings.buildPath(dir, name);
          File file = new File(fullPath);
          boolean shouldLoad = file.exists();
          if (shouldLoad)
          {
            new Callback()
            {
              @Override
              public void run()
              {
                String title = GstBaseActivity.this.readAutosaveTitle(dir);
                String label = null;
                if (title != null) {
                  label = GstBaseActivity.this.readAutosaveLabel(dir);
                }
                TrackSet trackSet = GstBaseActivity.this.project.getCurrentPattern();
                trackSet.title = title;
                trackSet.label = label;
              }
            };
            throw null;
          }
        }
        else
        {
          name = "autosave" + PresetStrings.fileExtension(1, true);
          fullPath = PresetStrings.buildPath(dir, name);
          File file = new File(fullPath);
          boolean shouldLoad = file.exists();
          if (shouldLoad)
          {
            new Callback()
            {
              @Override
              public void run()
              {
                String title = GstBaseActivity.this.readAutosaveTitle(dir);
                String label = null;
                if (title != null) {
                  label = GstBaseActivity.this.readAutosaveLabel(dir);
                }
                ChannelMatrixPanel project = GstBaseActivity.this.project;
                project.patternName = title;
                project.songName = label;
              }
            };
            throw null;
          }
        }
      } catch (RuntimeException rex) {}
    }
  }
  
  @Override
  public void handlePermissionResult(int requestCode, boolean permissionGranted)
  {
    super.handlePermissionResult(requestCode, permissionGranted);
  }
  
  @Override
  public void onCreate(Bundle instanceState)
  {
    super.onCreate(instanceState);
    
    // Back presses are ignored until the project exists and is prepared.
    BackPressCallback backButtonCallback = new BackPressCallback(true)
    {
      @Override
      public void handleBack()
      {
        if ((project != null) && (project.prepared)) {
          navigateBack();
        }
      }
    };
    backDispatcher().register(this, backButtonCallback);
  }
  
  @Override
  public void onDestroy()
  {
    // Resources are released before the superclass tears down the activity.
    releaseResources();
    super.onDestroy();
  }
  
  @Override
  public void onStart()
  {
    // Returning to the foreground cancels a running keyguard watch, so it cannot trigger a delayed
    // stop.
    stopKeyguardWatch();
    
    super.onStart();
    RecordingSettings.setActive(true);
    ChannelMatrixPanel.setSmoothScroll(true);
    if (project != null)
    {
      project.clearPendingCells();
      // With a stop pending, the next onStop is marked deferred and any pending URI is dropped
      // instead of opened.
      if (project.stopPending)
      {
        AppState.stopDeferred = true;
        pendingUri = null;
        pendingUriInfo = null;
        return;
      }
      // Posted to the handler so opening the URI or restoring the autosave runs after onStart
      // returns.
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          if (pendingUri != null)
          {
            try
            {
              int result = GstBaseActivity.this.openIntentUri();
              // The reload codes depend on the edition: for edition seven a result of 7 or 17
              // reloads the UI, while 6 does not.
              if (Features.isEditionSix())
              {
                if ((result == 6) || (result == 17)) {
                  reloadUi();
                }
              }
              else if (Features.isEditionSeven())
              {
                if ((result == 7) || (result == 17)) {
                  reloadUi();
                }
              }
              else if ((result == 1) || (result == 17)) {
                reloadUi();
              }
            }
            catch (RuntimeException rex)
            {
              DialogActions.showLoadError(GstBaseActivity.this);
            }
          }
          else
          {
            restoreAutosave();
          }
        }
      });
    }
  }
  
  @Override
  public void onStop()
  {
    // Decides whether a deferred stop starts the keyguard watch.
    boolean karaokeProject = AppState.keyguardWatch;
    // While the activity is exiting, all stop handling is skipped and only the superclass runs.
    if (!exiting)
    {
      // The deferred branch clears its flag, so it applies to a single stop. It acts only for a
      // prepared, playing project with no preset loaded.
      if (AppState.stopDeferred)
      {
        AppState.stopDeferred = false;
        if ((project != null) && (project.prepared) && (project.playing) && (!project.presetLoaded))
        {
          if (project.stopPending) {
            AudioDefaults.host.pause();
          }
          if (karaokeProject) {
            startKeyguardWatch();
          }
        }
      }
      else
      {
        // The host is paused when the project is prepared and either not playing or has a preset
        // loaded.
        if ((project != null) && (project.prepared) && ((!project.playing) || (!project.presetLoaded))) {
          AudioDefaults.host.pause();
        }
        if ((project == null) || (!project.playing))
        {
          // Recording activity and smooth scrolling stay on only while the project plays; onStart
          // turns them back on.
          RecordingSettings.setActive(false);
          ChannelMatrixPanel.setSmoothScroll(false);
        }
        try
        {
          // The host recorder is checked before the ProgressModel recorder, so at most one is
          // finalized. With a project the recording is saved, and the host case also stops;
          // without one the recorder is simply stopped.
          if ((AudioDefaults.host != null) && (AudioDefaults.host.recorder != null) && (AudioDefaults.host.recorder.isActive()))
          {
            if (project != null)
            {
              loadProject();
              project.saveRecordingAndStop(null);
            }
            else
            {
              AudioDefaults.host.recorder.stop();
            }
          }
          else if ((ProgressModel.current != null) && (ProgressModel.current.recorder != null) && (ProgressModel.current.recorder.isActive()))
          {
            if (project != null)
            {
              loadProject();
              project.saveRecording(null);
            }
            else
            {
              ProgressModel.current.recorder.stop();
            }
          }
        }
        catch (RuntimeException rex) {}
      }
    }
    super.onStop();
  }
  
  @Override
  public boolean isPlatformSupported()
  {
    return PlatformChecks.isSupported();
  }
}
