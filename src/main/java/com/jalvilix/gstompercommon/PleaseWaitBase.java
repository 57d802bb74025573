package com.jalvilix.gstompercommon;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.jalvilix.gstomperproducer.GstomperMainLandscape;
import com.jalvilix.gstomperproducer.GstomperMainPortrait;

import unnamed.AppContext;
import unnamed.DialogActions;
import unnamed.Limits;
import unnamed.SourceHost;

/**
 * The launcher: builds the engine and the audio host (unless an earlier start left them running),
 * notes a waiting autosave, and hands over to the main activity of the screen's orientation with
 * the file it was asked to open, if any.
 */
public abstract class PleaseWaitBase extends GprdBaseInitActivity {
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		if (AppContext.engine == null || !AppContext.engine.initialized) {
			resetAll ();
			try {
				createEngine (false);
				attachHost (new SourceHost (), 0);
				session.setTempo (Limits.tempo);
			} catch (RuntimeException e) {
				// An engine that could not start is dropped, and the start ends with the error.
				releaseEngine ();
				resetCore ();
				DialogActions.showError (this);
				return;
			}
		}
		GprdBaseActivity.checkAutosaveFile (getPackageName ());

		boolean landscape = getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE;
		Intent main = new Intent (this, landscape ? GstomperMainLandscape.class : GstomperMainPortrait.class);
		Intent received = getIntent ();
		if (received != null && received.getData () != null) {
			main.setAction (received.getAction ());
			main.setData (received.getData ());
			main.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		startActivity (main);
		finish ();
	}
}
