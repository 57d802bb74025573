package com.jalvilix.gstompercommon;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.jalvilix.android.common.activity.AbsActivity;

/**
 * The base of the init activity: it shows the start's progress while the engine is built and
 * attached to the audio host.
 */
public abstract class BaseInitActivity extends AbsActivity {
	public ProgressBar progressBar;

	/** Clears the app-wide state an engine leaves, keeping the effect list. */
	public abstract void resetCore ();

	/** Clears all app-wide state before a new engine. */
	public abstract void resetAll ();

	public abstract void releaseEngine ();

	/** Attaches the engine to the host, advancing the progress from state; returns the new state. */
	public abstract int attachHost (unnamed.SourceHost host, int state);

	public abstract void createEngine (boolean check);

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		progressBar = new ProgressBar (this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax (2);
		setContentView (progressBar);
	}

	public void advanceProgress ()
	{
		progressBar.incrementProgressBy (1);
	}
}
