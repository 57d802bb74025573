/*
 * Routes incoming local files and content URIs to load actions on the active sound-set controller,
 * drives the shared song controller through the activity lifecycle, and passes control and result
 * events to whichever screen layout is in use. AppFlags.useViewPanels picks one of two layouts,
 * primaryScreen or secondaryScreen, and initializeScreens stores only the chosen one.
 * handleIncomingUri types a pending URI with detectTypeByName and hands each type to a prompt
 * method that shows a confirm dialog; on confirm, content URIs are first copied to a local path
 * through copyFromUri and then loaded. onStart resumes the song and then either marks a restore or
 * posts URI handling or autosave restore. onStop pauses audio, clears running flags and finishes
 * active recordings, and the idle timer can call onStop again once the keyguard locks.
 */
package com.jalvilix.gstompercommon;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;

import unnamed.StorageException;
import unnamed.StoragePaths;
import unnamed.PresetFile;
import unnamed.DialogBuilder;
import unnamed.Sequencer;
import unnamed.Callback;
import unnamed.ChannelBank;
import unnamed.DialogActions;
import unnamed.ItemPicker;
import unnamed.EffectBank;
import unnamed.StringCallback;
import unnamed.BackCallback;
import unnamed.SetInfo;
import unnamed.PageSwitcherBase;
import unnamed.SourceHost;
import unnamed.PresetStrings;
import unnamed.ResourceIds4;
import unnamed.SoundSetController;
import unnamed.ExportController;
import unnamed.AppContext;
import unnamed.ArpMode;
import unnamed.AppFlags;
import unnamed.ViewPanelManager;
import unnamed.SynthPanelController;
import unnamed.AudioDefaults;
import unnamed.AppFlags2;
import unnamed.Limits;
import unnamed.NoteNameFormatter;
import unnamed.RecordingSettings;
import unnamed.ViewUtil;

public abstract class GprdBaseActivity
extends BaseActivity
{
	/**
	 * Shared song controller, taken from AppContext.engine in initializeScreens; isSongReady and
	 * both offset prompts dereference it without a null check, so initializeScreens must run
	 * before they are called.
	 */
	public  SynthPanelController     song;

	/**
	 * Layout used when AppFlags.useViewPanels is set; assigned in initializeScreens, destroyed and
	 * set to null in onDestroy.
	 */
	public  ViewPanelManager         primaryScreen;
	/**
	 * Layout used when AppFlags.useViewPanels is not set; same lifecycle as primaryScreen.
	 */
	public  PageSwitcherBase		secondaryScreen;
	
	/**
	 * Keyguard polling timer created by startIdleTimer; null whenever no timer is running.
	 */
	public  ChannelBank       idleTimer = null;

	/**
	 * Marks the autosave as pending when an autosave file exists in the given folder.
	 */
	static public void checkAutosaveFile
	(String projectFolder)
	{
		// Any exception from the path lookup is swallowed and leaves autosavePending unchanged;
		// this method only ever sets the flag, and restoreAutosave is what clears it.
		try {
			String   absName = StoragePaths.getAutosaveDir (projectFolder).getAbsolutePath ();
			String   name = PresetStrings.join (absName, "autosave" + PresetStrings.extension (19,true));
			// join can return null, and in that case the pending flag is left unchanged.
			if (name != null) {
				File file = new File (name);
				if (file.exists ()) {
					autosavePending = true;
				}
			}
			
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean isLiveEngineAvailable ()
	{
		return SoundSetController.isTransferActive ();
	}
	
	/**
	 * Handles local files of detected type 1: after confirmation the path is loaded directly as a
	 * pattern set, without copying.
	 */
	public void promptOpenFile
	(final String filePath, final String displayName, final int actionCode, final ExportController sc)
	{
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					sc.loadPatternSet (filePath);
				}
			});
	}
	
	/**
	 * Unlike isSessionActive, this reads song without a null check.
	 */
	@Override
	public boolean isSongReady ()
	{
		return song.initialized;
	}
	
	/**
	 * Handles content URIs of type 19: read permission is granted before the dialog, and
	 * confirming goes through openUriIntoTrack, which copies the content and loads the copy as a
	 * project.
	 */
	public void promptOpenUri
	(final String displayName, final Uri uri, final int actionCode, final ExportController sc)
	{
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					openUriIntoTrack (displayName, uri, actionCode, sc);
				}
			});
	}
	
	@Override
	public boolean isSessionActive ()
	{
		return (song != null && song.running);
	}

	/**
	 * Handles local files of type 19 by loading the path directly as a project.
	 */
	public void promptLoadFile
	(final String filePath, final String displayName, final int actionCode, final ExportController sc)
	{
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					sc.loadProject (filePath);
				}
			});
	}

	/**
	 * Handles content URIs of type 20; slot -1 is always out of range, so openUriWithSlot always
	 * asks the user for a slot.
	 */
	public void promptLoadUri
	(final String displayName, final Uri uri, final int actionCode, final ExportController sc)
	{
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					openUriWithSlot (displayName, uri, actionCode, -1, sc);
				}
			});
	}

	/**
	 * Handles local files of type 20 in two steps: confirmation opens the pattern index picker,
	 * and loadScene runs only once a slot is picked.
	 */
	public void promptAssignFileSlot
	(final String filePath, final String displayName, final int actionCode, final ExportController sc)
	{
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					sc.openPatternIndexPicker (new ItemPicker () {
							@Override
							public void onPicked (int slot)
							{
								sc.loadScene (filePath, slot);
							}
						});
				}
			});
	}
	
	/**
	 * Handles content URIs of type 2; slot -1 is forwarded to loadSoundSet, the same value
	 * promptImportFile uses.
	 */
	public void promptImportUri
	(final String displayName, final Uri uri, final int actionCode, final ExportController sc)
	{
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					importUriWithValue (displayName, uri, actionCode, -1, sc);
				}
			});
	}
	
	@Override
	public void initializeNativeModules ()
	{
		// A RuntimeException from storage setup or refreshState is ignored, so the module inits
		// below still run in the order written.
		try {
			StoragePaths.initialize (getPackageName ());
			refreshState ();

		} catch (RuntimeException  e) {
		}
		AudioPlaybackService.init (getApplicationContext ());
		AppFlags2.init (getApplicationContext (), this);
		AppContext.init ();
		com.jalvilix.audio.efx.EfxManager.reset ();
		AppFlags.init ();
		ArpMode.reset ();
		RecordingSettings.init ();
	}
	
	/**
	 * Handles local files of type 2 by loading the path as a sound set with slot -1.
	 */
	public void promptImportFile
	(final String filePath, final String displayName, final int actionCode, final ExportController sc)
	{
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					sc.loadSoundSet (filePath,-1);
				}
			});
	}
	
	/**
	 * Handles content URIs of type 3 by importing a preset at a channel offset.
	 */
	public void promptImportUriWithOffset
	(final String displayName, final Uri uri, final int actionCode, final ExportController sc)
	{
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// The offset is fixed when the prompt is built, not on click: it is the selected track's
		// channel when that track has type 1, otherwise 0. Example: a selected type-1 track on
		// channel 5 labels the dialog with audioName(5) and imports with offset 5; no selection or
		// another type gives 0.
		int offset = 0;
		Sequencer pSeq = song.getSelectedTrack ();
		if (pSeq != null && pSeq.type == 1) {
			offset = pSeq.channel;
		}

		final int         channelOffset = offset;
		showConfirmDialog (displayName, actionCode, NoteNameFormatter.audioName (channelOffset) + ": ",
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					importUriWithOffset (displayName, uri, actionCode, channelOffset, sc);
				}
			});
	}

	/**
	 * File variant of promptImportUriWithOffset; it derives the offset the same way and loads the
	 * local path directly.
	 */
	public void promptImportFileWithOffset
	(final String filePath, final String displayName, final int actionCode, final ExportController sc)
	{
		int offset = 0;
		Sequencer pSeq = song.getSelectedTrack ();
		if (pSeq != null && pSeq.type == 1) {
			offset = pSeq.channel;
		}

		final int         channelOffset = offset;
		showConfirmDialog (displayName, actionCode, NoteNameFormatter.audioName (offset) + ": ",
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					sc.loadPreset (filePath, channelOffset, false);
				}
			});
	}

	/**
	 * Posts the refresh through handler rather than calling it inline; does nothing when the
	 * secondary layout is absent.
	 */
	public void refreshSecondaryScreen ()
	{
		if (secondaryScreen != null) {
			handler.post (new Runnable ()
				{
					@Override
					public void run ()
					{
						secondaryScreen.refresh ();
					}
				});
		}
	}
	
	/**
	 * Saves the current project as autosave file in the app's folder, optionally quitting afterwards.
	 */
	@Override
	public void saveAutosave
	(final boolean saveAfter)
	{
		// Builds the same path as restoreAutosave (the package's autosave dir plus "autosave" with
		// extension 19), so the file written here is the one that is restored later.
		try {
			SoundSetController  engine = getActiveEngine ();
			final String  projectFolder = StoragePaths.getAutosaveDir (getPackageName ()).getAbsolutePath ();
			final String  fileName = PresetStrings.join (projectFolder, "autosave" + PresetStrings.extension (19, true));

			// The names are captured before the save starts, so the callback stores the values
			// current at call time.
			final String    songName = song.songName;
			final String    songNameOverride = song.songNameOverride;
			Callback        callback = new Callback () {
					@Override
					public void onComplete ()
					{
						storeSongNames (songName, songNameOverride, projectFolder);
						if (saveAfter) {
							quit ();
						}
					}
				};
			// storeSongNames and the optional quit run only from the callback once the save
			// completes.
			engine.saveProjectFile (fileName, true, false, callback);

		} catch (StorageException e) {
			// When saving fails, quit still happens if requested, so an exit is not blocked by a
			// failed save.
			if (saveAfter) {
				quit ();
			}
		} catch (NullPointerException npe) {
			if (saveAfter) {
				quit ();
			}
		} catch (RuntimeException e) {
			if (saveAfter) {
				quit ();
			}
		}
	}
	
	/**
	 * Returns the controller of the current layout, falling back to the other layout on failure.
	 */
	public SoundSetController getActiveEngine ()
	{
		SoundSetController controller;

		// The current layout's controller is tried first; a RuntimeException, such as a null
		// panel, falls through to the other layout. If that also throws, the exception reaches the
		// caller, and a null childScreen is returned as is.
		if (AppFlags.useViewPanels) {
			try {
				controller = primaryScreen.getPortraitBottomPanel ().childScreen;
			} catch (RuntimeException e1) {
				controller = secondaryScreen.getRightPage ().childScreen;
			}

		} else {
			try {
				controller = secondaryScreen.getRightPage ().childScreen;
			} catch (RuntimeException e2) {
				controller = primaryScreen.getPortraitBottomPanel ().childScreen;
			}
		}

		return controller;
	}
	
	public void handleBackNavigation ()
	{
		// The current layout gets the back press first; confirmExit follows when the layout is
		// missing or handleBack returns false, and a NullPointerException from handleBack is
		// ignored with no exit prompt.
		if (AppFlags.useViewPanels) {
			if (primaryScreen == null) {
				confirmExit ();

			} else {
				try {
					if (!primaryScreen.handleBack ()) {
						confirmExit ();
					}
				} catch (NullPointerException npe) {
				}
			}

		} else {
			try {
				if (secondaryScreen != null) {
					if (!secondaryScreen.handleBack ()) {
						confirmExit ();
					}
				} else {
					confirmExit ();
				}
			} catch (NullPointerException npe) {
			}
		}
	}
	
	@Override
	public void registerKeyCodes ()
	{
		// Registers a fixed list of codes with the base class, one call per code.
		registerCode (2846);
		registerCode (100);
		registerCode (101);
		registerCode (102);
		registerCode (103);
		registerCode (104);
		registerCode (105);
		registerCode (106);
		registerCode (121);
		registerCode (122);
		registerCode (123);
		registerCode (124);
	}
	
	/**
	 * Same path as the dispatcher callback from onCreate, but without its song.initialized check.
	 */
	public void onBackPressedAction ()
	{
		handleBackNavigation ();
	}
	
	@Override
	public void registerSystemKeys ()
	{
		// Codes 4 and 5 are registered only on API level 31 or higher; the other three are
		// registered on every level.
		if (Build.VERSION.SDK_INT >= 31) {
			registerSystemCode (4);
			registerSystemCode (5);
		}
		registerSystemCode (2);
		registerSystemCode (6);
		registerSystemCode (7);
	}
	
	public void initializeScreens
	(Class portraitClass,
	 Class landscapeClass,
	 PageSwitcherBase secondaryScreen, ViewPanelManager primaryScreen,
	 int initialPage)
	{
		// Receives both layouts but stores only the one for the current AppFlags.useViewPanels
		// value; the other field keeps its previous value. It then sets that layout's content view
		// and opens initialPage.
		super.setPanelClasses (portraitClass, landscapeClass);
		// song must be set from AppContext.engine before the bind call, which receives it.
		song = (SynthPanelController)AppContext.engine;
		// song is passed twice, once for each of the first two parameters.
		AppFlags2.bind (song, song, handler, getApplicationContext (), this, false);
		
		if (AppFlags.useViewPanels) {
			this.primaryScreen = primaryScreen;
			setContentView (primaryScreen.contentView);
			this.primaryScreen.openPage (initialPage);

		} else {
			this.secondaryScreen = secondaryScreen;
			setContentView (secondaryScreen.contentView);
			this.secondaryScreen.openPage (initialPage);
		}
	}

	@Override
	public void dispatchActivityResult
	(int requestCode, int resultCode, Intent data)
	{
		// A non-null primaryScreen takes precedence whatever the flag says; the result goes to the
		// main and portrait bottom panels, or else to the current and right pages, and the base
		// class always receives it last.
		if (primaryScreen != null) {
			if (primaryScreen.mainPanel != null) {
				primaryScreen.mainPanel.onActivityResult (requestCode, resultCode, data);
			}
			if (primaryScreen.portraitBottomPanel != null) {
				primaryScreen.portraitBottomPanel.onActivityResult (requestCode, resultCode, data);
			}
		} else {
			if (secondaryScreen != null) {
				if (secondaryScreen.currentPage != null) {
					secondaryScreen.currentPage.onActivityResult (requestCode, resultCode, data);
				}
				if (secondaryScreen.rightPage != null) {
					secondaryScreen.rightPage.onActivityResult (requestCode, resultCode, data);
				}
			}
		}

		super.dispatchActivityResult (requestCode, resultCode, data);
	}
	
	public boolean isControlActive (int controlId)
	{
		// Returns false when there is no primary layout or when the lookup throws a
		// NullPointerException; the secondary layout never reports a held control.
		boolean bHold = false;

		if (primaryScreen != null) {
			try {
				bHold = primaryScreen.isControlHeld (controlId);
			} catch (NullPointerException npe) {
			}
		}
		
		return bHold;
	}

	@Override
	public void setControlState (int controlId, boolean check)
	{
		// Every existing panel of the primary layout gets the same state; the secondary pages are
		// updated only when primaryScreen is null, and the base class is called last in both
		// cases.
		if (primaryScreen != null) {
			if (primaryScreen.portraitBottomPanel != null) {
				primaryScreen.portraitBottomPanel.handleControlState (controlId, check);
			}
			if (primaryScreen.mainPanel != null) {
				primaryScreen.mainPanel.handleControlState (controlId, check);
			}
			if (primaryScreen.landscapeBottomPanel != null) {
				primaryScreen.landscapeBottomPanel.handleControlState (controlId, check);
			}
			if (primaryScreen.portraitTopPanel != null) {
				primaryScreen.portraitTopPanel.handleControlState (controlId, check);
			}
			if (primaryScreen.leftPanel != null) {
				primaryScreen.leftPanel.handleControlState (controlId, check);
			}
			if (primaryScreen.rightPanel != null) {
				primaryScreen.rightPanel.handleControlState (controlId, check);
			}
			if (primaryScreen.landscapeTopPanel != null) {
				primaryScreen.landscapeTopPanel.handleControlState (controlId, check);
			}
		} else if (secondaryScreen != null) {
			if (secondaryScreen.currentPage != null) {
				secondaryScreen.currentPage.handleControlState (controlId, check);
			}
			if (secondaryScreen.rightPage != null) {
				secondaryScreen.rightPage.handleControlState (controlId, check);
			}
			if (secondaryScreen.leftPage != null) {
				secondaryScreen.leftPage.handleControlState (controlId, check);
			}
		}

		super.setControlState (controlId, check);
	}

	public void importUriIntoEngine
	(final String displayName, final Uri uri, final int actionCode, final int slot, final SoundSetController engine)
	{
		// Copies the content to a local file and, in the callback, loads it into the given slot
		// through a SetInfo built from the name, URI and local path.
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		copyFromUri (displayName, uri, actionCode, engine, new StringCallback () {
				@Override
				public void onResult (String localPath)
				{
					SetInfo  info = createSetInfo (displayName, uri, localPath);
					engine.loadSampleIntoSlot (info, slot, actionCode);
				}
			});
	}

	public void openUriForEngine
	(final String displayName, final Uri uri, final int actionCode, final SoundSetController engine)
	{
		// Reached from type 17 content URIs; the local copy is loaded as a MIDI file.
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		copyFromUri (displayName, uri, actionCode, engine, new StringCallback () {
				@Override
				public void onResult (String localPath)
				{
					engine.loadMidiFile (localPath);
				}
			});
	}

	public void openUriWithParams
	(final String displayName, final Uri uri, final int actionCode,
	 final int mode, final int index, final int flags, final ExportController sc)
	{
		// mode, index and flags are forwarded unchanged; promptBranchUri always passes index -1
		// and flags 0.
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		copyFromUri (displayName, uri, actionCode, sc, new StringCallback () {
				@Override
				public void onResult (String localPath)
				{
					sc.loadFile (localPath, mode, index, flags);
				}
			});
	}

	public void openUriIntoSlot
	(final String displayName, final Uri uri, final int actionCode, final ExportController sc)
	{
		// Reached from type 1 content URIs; the local copy is loaded as a pattern set.
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		copyFromUri (displayName, uri, actionCode, sc, new StringCallback () {
				@Override
				public void onResult (String localPath)
				{
					sc.loadPatternSet (localPath);
				}
			});
	}

	public void openUriIntoTrack
	(final String displayName, final Uri uri, final int actionCode, final ExportController sc)
	{
		// Reached from type 19 content URIs; the local copy is loaded as a project.
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		copyFromUri (displayName, uri, actionCode, sc, new StringCallback () {
				@Override
				public void onResult (String localPath)
				{
					sc.loadProject (localPath);
				}
			});
	}

	/**
	 * Loads the scene into the given slot, or lets the user pick one when the slot is out of range.
	 */
	public void openUriWithSlot
	(final String displayName, final Uri uri, final int actionCode, final int slot, final ExportController sc)
	{
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		copyFromUri (displayName, uri, actionCode, sc, new StringCallback () {
				@Override
				public void onResult (final String localPath)
				{
					// A slot outside 0..Limits.patternSlots-1, such as the -1 passed by
					// promptLoadUri, makes the user pick a slot instead.
					if (slot >= 0 && slot < Limits.patternSlots) {
						sc.loadScene (localPath, slot);

					} else {
						// The picker reuses the same local copy, so the file is copied only once
						// even when the user picks the slot later.
						sc.openPatternIndexPicker (new ItemPicker () {
								@Override
								public void onPicked (int picked)
								{
									sc.loadScene (localPath, picked);
								}
							});
					}
				}
			});
	}

	public void importUriWithTrack
	(final String displayName, final Uri uri, final int actionCode, final SoundSetController engine)
	{
		// Loads the local copy as a sample with the fixed flags false and true, without a slot.
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		copyFromUri (displayName, uri, actionCode, engine, new StringCallback () {
				@Override
				public void onResult (String localPath)
				{
					SetInfo  info = createSetInfo (displayName, uri, localPath);
					engine.loadSample (info, false, true);
				}
			});
	}

	public void importUriWithValue
	(final String displayName, final Uri uri, final int actionCode, final int slot, final SoundSetController engine)
	{
		// slot is forwarded unchanged; promptImportUri passes -1.
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		copyFromUri (displayName, uri, actionCode, engine, new StringCallback () {
				@Override
				public void onResult (String localPath)
				{
					engine.loadSoundSet (localPath, slot);
				}
			});
	}

	public void importUriWithRange
	(final String displayName, final Uri uri, final int actionCode, final int first, final int  second,
	 final SoundSetController engine)
	{
		// first, second and actionCode are forwarded unchanged to loadSample together with the
		// SetInfo.
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		copyFromUri (displayName, uri, actionCode, engine, new StringCallback () {
				@Override
				public void onResult (String localPath)
				{
					SetInfo info = createSetInfo (displayName, uri, localPath);
					engine.loadSample (info, first, second, actionCode);
				}
			});
	}

	public void importUriWithOffset
	(final String displayName, final Uri uri, final int actionCode, final int channelOffset, final SoundSetController engine)
	{
		// channelOffset is the value fixed by promptImportUriWithOffset when its dialog was built.
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		copyFromUri (displayName, uri, actionCode, engine, new StringCallback () {
				@Override
				public void onResult (String localPath)
				{
					engine.loadPreset (localPath, channelOffset, false);
				}
			});
	}

	/** 
	 * Handles the pending file or content URI according to the detected file type
	 * and returns that type, or -999 when it could not be handled.
	 */
	public int handleIncomingUri ()
	{
		Resources localResources = this.getResources ();
		// The pending URI and file name are taken and cleared before any handling, so each pending
		// URI is processed at most once even if handling throws; the URI must be non-null, which
		// onStart checks.
		Uri  uri     = pendingUri;
		pendingUri   = null;
		String  name = pendingFileName;
		pendingFileName = null;
		String  scheme = uri.getScheme ();
		// File URIs are typed by their path. Both branches map the same codes to the same actions:
		// 0, 6 and 7 go to the branch load with modes 0, 1 and 2, then 1 pattern set, 2 sound set,
		// 3 preset at a channel offset, 17 MIDI, 19 project, 20 scene slot.
		if ("file".equals (scheme)) {
			try {
				SoundSetController engine = getActiveEngine ();
				if (engine instanceof ExportController) {
					final ExportController sc = (ExportController)engine;
					String  uriPath   = uri.getPath ();
					String  uriLeaf   = uri.getLastPathSegment ();
					int     folderCode = sc.detectTypeByName (uriPath);
					switch (folderCode) {
						case 0:
							promptBranchFile (uriPath, uriLeaf, folderCode, 0, sc);
							break;

						case 1:
							promptOpenFile (uriPath, uriLeaf, folderCode, sc);
							break;

						case 2:
							promptImportFile (uriPath, uriLeaf, folderCode, sc);
							break;

						case 3:
							promptImportFileWithOffset (uriPath, uriLeaf, folderCode, sc);
							break;

						case 6:
							promptBranchFile (uriPath, uriLeaf, folderCode, 1, sc);
							break;

						case 7:
							promptBranchFile (uriPath, uriLeaf, folderCode, 2, sc);
							break;

						case 17:
							promptOpenFileSecondary (uriPath, uriLeaf, folderCode, sc);
							break;

						case 19:
							promptLoadFile (uriPath, uriLeaf, folderCode, sc);
							break;

						case 20:
							promptAssignFileSlot (uriPath, uriLeaf, folderCode, sc);
							break;

						default:
							break;
					}
					// The detected code is returned even when no case matched; -999 comes only
					// from an unknown scheme, a controller that is not an ExportController, or a
					// caught RuntimeException.
					return folderCode;
				}
			} catch (RuntimeException  e) {
			}
		} else if ("content".equals (scheme)) {
			try {
				String  displayName = getDisplayName (uri);
				SoundSetController engine = getActiveEngine ();
				if (engine instanceof ExportController) {
					final ExportController sc = (ExportController)engine;
					// The file name received with the URI is checked first, the display name only as fallback.
					int  folderCode = sc.detectTypeByName (name);
					if (folderCode == -999) {
						folderCode = sc.detectTypeByName (displayName);
					}

					switch (folderCode) {
						case 0:
							promptBranchUri (displayName, uri, folderCode, 0, sc);
							break;

						case 1:
							promptUriAction (displayName, uri, folderCode, sc);
							break;

						case 2:
							promptImportUri (displayName, uri, folderCode, sc);
							break;

						case 3:
							promptImportUriWithOffset (displayName, uri, folderCode, sc);
							break;

						case 6:
							promptBranchUri (displayName, uri, folderCode, 1, sc);
							break;

						case 7:
							promptBranchUri (displayName, uri, folderCode, 2, sc);
							break;

						case 17:
							promptOpenUriSecondary (displayName, uri, folderCode, sc);
							break;

						case 19:
							promptOpenUri (displayName, uri, folderCode, sc);
							break;

						case 20:
							promptLoadUri (displayName, uri, folderCode, sc);
							break;

						// Any unmatched code, including -999 from both lookups, shows an
						// information dialog naming the file and the app; its button only closes
						// it. Unmatched file URIs get no dialog.
						default:
							new DialogBuilder (this)
								.setTitle (localResources.getString (
									  ResourceIds4.unknownFileTitle, displayName))
								.setMessage (localResources.getString (
									  ResourceIds4.unknownFileMessage, displayName, AppFlags.APP_NAME))
								.setPositiveButton (localResources.getString (ResourceIds4.ok),
									new DialogInterface.OnClickListener () {
											@Override
											public void onClick (DialogInterface dialog, int which) {
											}
										})
								.show ();
							break;
					}
					return folderCode;
				}
			} catch (RuntimeException e) {
			}
		}

		return -999;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		// Back presses reach handleBackNavigation only once song exists and is initialized; before
		// that they do nothing here.
		BackCallback back_cbk = new BackCallback (true) {
			@Override
			public void handleOnBackPressed ()
			{
				if (song != null && song.initialized) {
					handleBackNavigation ();
				}
			}
		};
		getOnBackPressedDispatcher ().addCallback (this, back_cbk);
	}
	
	@Override
	public void onDestroy ()
	{
		// The idle timer is cancelled and resources are released before both layouts are destroyed
		// and cleared; the base class runs last.
		stopIdleTimer ();
		releaseResources ();
		
		if (primaryScreen != null) {
			primaryScreen.destroy ();
			primaryScreen = null;
		}

		if (secondaryScreen != null) {
			secondaryScreen.destroy ();
			secondaryScreen = null;
		}
		
		super.onDestroy ();
	}

	/**
	 * Starts playback state and either marks a session restore or handles a pending URI / autosave.
	 */
	@Override
	public void onStart ()
	{
		// Cancels any idle timer that onStop started.
		if (idleTimer != null) {
			stopIdleTimer ();
			idleTimer = null;
		}

		super.onStart ();
		RecordingSettings.setActive (true);
		SynthPanelController.setRunning (true);
		if (song != null) {
			song.start ();

			// If the song was already running after start, a restore is flagged for onStop and any
			// pending URI is dropped. Otherwise the posted task handles the pending URI, or
			// restores the autosave when none is pending.
			if (song.running) {
				ViewUtil.pendingRestore = true;
				
				pendingUri = null;
				pendingFileName = null;
			} else {
				handler.post (new Runnable () {
					@Override
					public void run ()
					{
						if (pendingUri != null) {
					    	try {
					    		int folderCode = handleIncomingUri ();
					    		// Only codes 1, 17 and 19 trigger refreshState; a RuntimeException
					    		// escaping handleIncomingUri shows an error dialog instead.
					    		if (folderCode == 1 || folderCode == 17 || folderCode == 19) {
					    			refreshState ();
					    		}
					    	} catch (RuntimeException  e) {
								DialogActions.showError (GprdBaseActivity.this);
					    	}

						} else {
					    	restoreAutosave ();
					    }
					}
				});
			}
		}
	}
	
	@Override
	public void onStop ()
	{
		// Read once at entry; decides whether the restore path starts the idle timer.
		boolean shouldStartIdleTimer = ViewUtil.watchKeyguard;
		
		// While shutting down, only the base onStop runs.
		if (!shuttingDown) {
			// The restore flag is consumed here. Audio is paused, and the idle timer started, only
			// for an initialized, running song without playInBackground.
			if (ViewUtil.pendingRestore) {
				ViewUtil.pendingRestore = false;
				
				if (song != null && song.initialized && song.running && !song.playInBackground) {
					if (song.running) {
						AudioDefaults.host.pause ();
					}

					if (shouldStartIdleTimer) {
						startIdleTimer ();
					}
				}

			} else {
				// The audio source keeps running only when the song is playing and
				// playInBackground is set.
				if (song != null && song.initialized && (!song.running || !song.playInBackground)) {
					AudioDefaults.host.pause ();
				}
				
				// The running flags are cleared unless a song exists and is playing.
				if (song == null || !song.running) {
					RecordingSettings.setActive (false);
					SynthPanelController.setRunning (false);
				}
				
				// The host's recording preset is checked first and its live preset only when the
				// first is not active. In both cases an ExportController finishes with argument 1;
				// otherwise the song saves with null, and stopRecording runs only when song is
				// null.
				try {
					boolean isKeepInTmp = false;
					
					SourceHost  host = AudioDefaults.host;
					PresetFile  presetFile;
					if (host != null && (presetFile = host.preset) != null && presetFile.isActive ()) {
						if (song != null) {
							SoundSetController  engine = getActiveEngine ();
							if (engine instanceof ExportController) {
								engine.finishInstantRecording (1);
								isKeepInTmp = true;
							}

							if (!isKeepInTmp) {
								song.saveHostRecording (null);
								isKeepInTmp = true;
							}
						}

						if (!isKeepInTmp) {
							AudioDefaults.host.preset.stopRecording ();
						}
					} else {
						SourceHost  captureHost = AudioDefaults.host;
						if (captureHost != null) {
							presetFile = captureHost.livePreset;
							if (presetFile != null && presetFile.isActive ()) {
								if (song != null) {
									SoundSetController  engine = getActiveEngine ();
									if (engine instanceof ExportController) {
										engine.saveCapturedSample (1);
										isKeepInTmp = true;
									}

									if (!isKeepInTmp) {
										song.saveLiveRecording (null);
										isKeepInTmp = true;
									}
								}

								if (!isKeepInTmp) {
									AudioDefaults.host.livePreset.stopRecording ();
								}
							}
						}
					}

				} catch (RuntimeException e) {
				}
			}
		}

		super.onStop ();
	}

	public void notifySecondaryScreen
	(final int pageIndex)
	{
		// Posted through handler; a NullPointerException inside navigateTo is ignored.
		if (secondaryScreen != null) {
			handler.post (new Runnable () {
					@Override
					public void run ()
					{
						try {
							secondaryScreen.navigateTo (pageIndex);
						} catch (NullPointerException npe) {
						}
					}
				});
		}
	}

	public void sendPrimaryScreenMessage
	(final int panelIndex)
	{
		// Posted through handler; a NullPointerException while selecting the left panel is
		// ignored.
		if (primaryScreen != null) {
			handler.post (new Runnable () {
					@Override
					public void run ()
					{
						try {
							primaryScreen.selectLeftPanel (panelIndex);
						} catch (NullPointerException npe) {
						}
					}
				});
		}
	}

	public void sendPrimaryScreenAlert
	(final int panelIndex)
	{
		// Posted through handler; a NullPointerException while selecting the main panel is
		// ignored.
		if (primaryScreen != null) {
			handler.post (new Runnable () {
					@Override
					public void run ()
					{
						try {
							primaryScreen.selectMainPanel (panelIndex);
						} catch (NullPointerException npe) {
						}
					}
				});
		}
	}

	/**
	 * Polls the keyguard and stops the activity once the screen is locked.
	 */
	public void startIdleTimer ()
	{
		// Cancels any existing timer first, so at most one timer is held in idleTimer.
		stopIdleTimer ();

		// When the task sees the keyguard locked, it cancels the timer and calls onStop directly.
		// Because the restore path already cleared pendingRestore, that call takes the normal stop
		// path: it pauses audio, clears the running flags and finishes any recording.
		idleTimer = new ChannelBank (700, 1,
				new EffectBank () {
					@Override
					public void execute ()
					{
						KeyguardManager keyguardManager = (KeyguardManager)GprdBaseActivity.this.getSystemService (
																			Context.KEYGUARD_SERVICE);
						boolean isLocked = keyguardManager.isKeyguardLocked ();
						if (isLocked) {
							stopIdleTimer ();
							GprdBaseActivity.this.onStop ();
						}
					}
				},
				true);
	}
	
	public void stopIdleTimer ()
	{
		// Does nothing when no timer is running.
		if (idleTimer != null) {
			idleTimer.cancel ();
			idleTimer = null;
		}
	}
	
	/**
	 * Loads the pending autosave file and restores the song names stored with it.
	 */
	public void restoreAutosave ()
	{
		// The flag is cleared before the load, so a failed restore is not retried until
		// checkAutosaveFile sets it again.
		if (autosavePending) {
			autosavePending = false;

			try {
				final SoundSetController  engine = getActiveEngine ();
				final String  projectFolder = StoragePaths.getAutosaveDir (getPackageName ()).getAbsolutePath ();
				String  name = PresetStrings.join (projectFolder, "autosave" + PresetStrings.extension (19,true));

				File file = new File (name);
				if (file.exists ()) {
					Callback callback = new Callback () {
							@Override
							public void onComplete ()
							{
								// The override is read only when a song name was stored; both song
								// fields are overwritten, possibly with null.
								String songName = readSongName (projectFolder);
								String songNameOverride = (songName != null)
															? readSongNameOverride (projectFolder) : null;

								song.songName = songName;
								song.songNameOverride = songNameOverride;
							}
						};
					engine.loadProject (name, callback);
				}

			} catch (RuntimeException e) {
			}
		}
	}
	
	/**
	 * Handles content URIs of type 17 through openUriForEngine.
	 */
	public void promptOpenUriSecondary
	(final String displayName, final Uri uri, final int actionCode, final ExportController sc)
	{
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					openUriForEngine (displayName, uri, actionCode, sc);
				}
			});
	}

	/**
	 * Handles local files of type 17 by loading the path directly as a MIDI file.
	 */
	public void promptOpenFileSecondary
	(final String filePath, final String displayName, final int actionCode, final ExportController sc)
	{
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					sc.loadMidiFile (filePath);
				}
			});
	}

	/**
	 * Handles content URIs of types 0, 6 and 7, which handleIncomingUri maps to modes 0, 1 and 2.
	 */
	public void promptBranchUri
	(final String displayName, final Uri uri, final int actionCode, final int mode, final ExportController sc)
	{
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					openUriWithParams (displayName, uri, actionCode, mode, -1, 0, sc);
				}
			});
	}

	/**
	 * File variant of promptBranchUri; the path is loaded directly with index -1 and flags 0.
	 */
	public void promptBranchFile
	(final String filePath, final String displayName, final int actionCode, final int mode, final ExportController sc)
	{
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					sc.loadFile (filePath, mode, -1, 0);
				}
			});
	}
	
	@Override
	public boolean usesLegacyAudio ()
	{
		return (SoundSetController.isEditLocked ());
	}
	
	/**
	 * Handles content URIs of type 1 through openUriIntoSlot.
	 */
	public void promptUriAction
	(final String displayName, final Uri uri, final int actionCode, final ExportController sc)
	{
		grantUriPermission (getPackageName (), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		showConfirmDialog (displayName, actionCode, null,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					openUriIntoSlot (displayName, uri, actionCode, sc);
				}
			});
	}
}
