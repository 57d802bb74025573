package com.jalvilix.gstompercommon;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.jalvilix.android.common.activity.AbsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AppFlags;
import unnamed.BackCallback;
import unnamed.BackgroundTasks;
import unnamed.DialogActions;
import unnamed.DialogBuilder;
import unnamed.PanelHistory;
import unnamed.PresetStrings;
import unnamed.SetInfo;
import unnamed.SoundSetController;
import unnamed.StorageException;
import unnamed.StoragePaths;
import unnamed.StringCallback;
import unnamed.StringIds;

/**
 * The main activity's base: the pending file it was asked to open, the autosave flags, the exit
 * prompt, the request and permission codes whose results go to the screens, the copy of a received
 * content URI into a local file, the stored song names and the back-press registry.
 */
public abstract class BaseActivity extends AbsActivity {
	/** Set when an autosave file waits to be restored on this start. */
	public static boolean autosavePending;
	/** The main activity classes for each orientation, which the playback notification opens. */
	public static Class portraitClass;
	public static Class landscapeClass;

	public Handler handler = new Handler (Looper.getMainLooper ());
	/** A file or content URI the activity was started with, handled once in onStart. */
	public Uri pendingUri;
	public String pendingFileName;
	/** Set once the user chose to exit, so onStop does no background work. */
	public boolean shuttingDown;

	public final Set<Integer> requestCodes = new HashSet<Integer> ();
	public final Set<Integer> permissionCodes = new HashSet<Integer> ();
	public final BackPressRegistry backPressRegistry = new BackPressRegistry ();
	public final PanelHistory panelNavigator = new PanelHistory ();

	/** True while a file transfer runs, which an autosave must not interrupt. */
	public abstract boolean isLiveEngineAvailable ();

	public abstract boolean isSongReady ();

	/** True while the song plays. */
	public abstract boolean isSessionActive ();

	public abstract void initializeNativeModules ();

	public abstract void saveAutosave (boolean saveAfter);

	public abstract void registerKeyCodes ();

	public abstract void registerSystemKeys ();

	/** True while an edit holds the engine, which an autosave must not interrupt. */
	public abstract boolean usesLegacyAudio ();

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		registerKeyCodes ();
		registerSystemKeys ();
		takeIntent (getIntent ());
		initializeNativeModules ();
	}

	@Override
	public void onNewIntent (Intent intent)
	{
		super.onNewIntent (intent);
		takeIntent (intent);
	}

	/**
	 * Keeps a file or content URI that the activity is asked to view, for onStart to handle.
	 */
	public void takeIntent (Intent intent)
	{
		if (intent != null && Intent.ACTION_VIEW.equals (intent.getAction ()) && intent.getData () != null) {
			pendingUri = intent.getData ();
			pendingFileName = intent.getStringExtra (Intent.EXTRA_TITLE);
			if (pendingFileName == null) {
				pendingFileName = pendingUri.getLastPathSegment ();
			}
		}
	}

	public void registerCode (int requestCode)
	{
		requestCodes.add (requestCode);
	}

	public void registerSystemCode (int permissionCode)
	{
		permissionCodes.add (permissionCode);
	}

	/**
	 * The permissions behind a permission code: 2 storage, 4 and 5 bluetooth connect and scan, 6
	 * notifications, 7 the microphone.
	 */
	public static String[] permissionsOf (int permissionCode)
	{
		switch (permissionCode) {
			case 2:
				return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			case 4:
				return new String[] {Manifest.permission.BLUETOOTH_CONNECT};
			case 5:
				return new String[] {Manifest.permission.BLUETOOTH_SCAN};
			case 6:
				return Build.VERSION.SDK_INT >= 33 ? new String[] {Manifest.permission.POST_NOTIFICATIONS} : new String[0];
			case 7:
				return new String[] {Manifest.permission.RECORD_AUDIO};
			default:
				return new String[0];
		}
	}

	public boolean hasSystemCode (int permissionCode)
	{
		for (String permission : permissionsOf (permissionCode)) {
			if (checkSelfPermission (permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks for a registered permission code; the answer reaches setControlState. A code already
	 * granted is answered at once.
	 */
	public void requestSystemCode (int permissionCode)
	{
		if (hasSystemCode (permissionCode)) {
			setControlState (permissionCode, true);
		} else if (permissionCodes.contains (permissionCode)) {
			requestPermissions (permissionsOf (permissionCode), permissionCode);
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult (requestCode, permissions, grantResults);
		if (permissionCodes.contains (requestCode)) {
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				granted &= (result == PackageManager.PERMISSION_GRANTED);
			}
			setControlState (requestCode, granted);
		}
	}

	/**
	 * Told of a permission code's answer after the screens were.
	 */
	public void setControlState (int permissionCode, boolean granted)
	{
		if (permissionCode == 2 && granted) {
			refreshState ();
		}
	}

	public void startForResult (Intent intent, int requestCode)
	{
		startActivityForResult (intent, requestCode);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);
		if (requestCodes.contains (requestCode)) {
			dispatchActivityResult (requestCode, resultCode, data);
		}
	}

	/**
	 * Told of a registered request's result after the screens were: the activity the app started
	 * for it has come back.
	 */
	public void dispatchActivityResult (int requestCode, int resultCode, Intent data)
	{
		unnamed.ViewUtil.externalActivityPending = false;
	}

	/**
	 * Asks whether to open the received file; ok runs the load.
	 */
	public void showConfirmDialog (String displayName, int fileType, String prefix, DialogInterface.OnClickListener ok)
	{
		Resources res = getResources ();
		new DialogBuilder (this)
			.setTitle (res.getString (StringIds.loadConfirmTitle, prefix != null ? prefix : "", displayName))
			.setMessage (res.getString (StringIds.loadConfirmMessage, PresetStrings.typeName (fileType)))
			.setPositiveButton (res.getString (StringIds.ok), ok)
			.setNegativeButton (res.getString (StringIds.cancel), null)
			.show ();
	}

	/**
	 * The exit prompt. Exiting saves the song as autosave first, unless nothing is loaded yet or a
	 * transfer or an edit holds the engine.
	 */
	public void confirmExit ()
	{
		Resources res = getResources ();
		new DialogBuilder (this)
			.setTitle (res.getString (StringIds.exitTitle))
			.setMessage (res.getString (StringIds.exitMessage, AppFlags.APP_NAME))
			.setPositiveButton (res.getString (StringIds.ok), new DialogInterface.OnClickListener () {
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						exit ();
					}
				})
			.setNegativeButton (res.getString (StringIds.cancel), null)
			.show ();
	}

	public void exit ()
	{
		shuttingDown = true;
		if (isSessionActive ()) {
			AudioPlaybackService.stop (getApplicationContext ());
		}
		if (isSongReady () && !isLiveEngineAvailable () && !usesLegacyAudio ()) {
			saveAutosave (true);
		} else {
			quit ();
		}
	}

	public void quit ()
	{
		shuttingDown = true;
		finish ();
	}

	/**
	 * Lets other apps see the app's folders and the files just made in them.
	 */
	public void refreshState ()
	{
		File dataDir = StoragePaths.getDataDir ();
		if (dataDir != null) {
			MediaScannerConnection.scanFile (getApplicationContext (), new String[] {dataDir.getAbsolutePath ()}, null, null);
		}
	}

	/**
	 * Stops the background playback once the activity goes away for good.
	 */
	public void releaseResources ()
	{
		if (isFinishing ()) {
			AudioPlaybackService.stop (getApplicationContext ());
		}
	}

	public void setPanelClasses (Class portrait, Class landscape)
	{
		portraitClass = portrait;
		landscapeClass = landscape;
	}

	/**
	 * The name a content or file URI shows: the provider's display name, else its last segment.
	 */
	public String getDisplayName (Uri uri)
	{
		String name = null;
		if ("content".equals (uri.getScheme ())) {
			try (Cursor cursor = getContentResolver ().query (uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst ()) {
					name = cursor.getString (0);
				}
			} catch (RuntimeException e) {
			}
		}
		return name != null ? name : uri.getLastPathSegment ();
	}

	public String getMimeType (Uri uri)
	{
		return getContentResolver ().getType (uri);
	}

	/**
	 * Copies the URI's content into the app's temp folder in the background, under the display
	 * name, and hands the local path to done on the main thread. A failed copy shows an error.
	 */
	public void copyFromUri (final String displayName, final Uri uri, int fileType, SoundSetController ec, final StringCallback done)
	{
		BackgroundTasks.execute (3, new Runnable () {
				@Override
				public void run ()
				{
					try {
						File dir = StoragePaths.getTempDir (getPackageName ());
						dir.mkdirs ();
						final File local = new File (dir, new File (displayName).getName ());
						try (InputStream in = getContentResolver ().openInputStream (uri);
							 OutputStream out = new FileOutputStream (local)) {
							byte[] buffer = new byte[65536];
							int n;
							while ((n = in.read (buffer)) > 0) {
								out.write (buffer, 0, n);
							}
						}
						handler.post (new Runnable () {
								@Override
								public void run ()
								{
									done.onResult (local.getAbsolutePath ());
								}
							});
					} catch (Exception e) {
						handler.post (new Runnable () {
								@Override
								public void run ()
								{
									DialogActions.showError (BaseActivity.this);
								}
							});
					}
				}
			});
	}

	public SetInfo createSetInfo (String displayName, Uri uri, String localPath)
	{
		return new SetInfo (PresetStrings.baseName (displayName), displayName, localPath);
	}

	/**
	 * Keeps the song names beside the autosave file; a null name removes its file.
	 */
	public void storeSongNames (String songName, String songNameOverride, String folder)
	{
		writeName (new File (folder, "songname"), songName);
		writeName (new File (folder, "songnameoverride"), songNameOverride);
	}

	public String readSongName (String folder)
	{
		return readName (new File (folder, "songname"));
	}

	public String readSongNameOverride (String folder)
	{
		return readName (new File (folder, "songnameoverride"));
	}

	public static void writeName (File file, String name)
	{
		if (name == null) {
			file.delete ();
			return;
		}
		try (OutputStream out = new FileOutputStream (file)) {
			out.write (name.getBytes ("UTF-8"));
		} catch (Exception e) {
			throw new StorageException ("Unable to write " + file + ": " + e);
		}
	}

	public static String readName (File file)
	{
		if (!file.exists ()) {
			return null;
		}
		try (InputStream in = new FileInputStream (file)) {
			byte[] bytes = new byte[(int) file.length ()];
			int read = 0;
			while (read < bytes.length) {
				read += in.read (bytes, read, bytes.length - read);
			}
			return new String (bytes, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public BackPressRegistry getOnBackPressedDispatcher ()
	{
		return backPressRegistry;
	}

	@Override
	public void onBackPressed ()
	{
		if (!backPressRegistry.dispatch ()) {
			super.onBackPressed ();
		}
	}

	/**
	 * Records the panels shown, so a later start of the portrait host picks the last ones again.
	 */
	public PanelHistory getPanelNavigator ()
	{
		return panelNavigator;
	}

	public BaseApplication getBaseApplication ()
	{
		return (BaseApplication) getApplication ();
	}

	/**
	 * The back-press handlers; the latest enabled one gets the press.
	 */
	public static class BackPressRegistry {
		public final List<BackCallback> callbacks = new ArrayList<BackCallback> ();

		public void addCallback (BaseActivity owner, BackCallback callback)
		{
			callbacks.add (callback);
		}

		public boolean dispatch ()
		{
			for (int i = callbacks.size () - 1; i >= 0; i--) {
				BackCallback callback = callbacks.get (i);
				if (callback.enabled) {
					callback.handleOnBackPressed ();
					return true;
				}
			}
			return false;
		}
	}
}
