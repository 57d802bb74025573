package com.jalvilix.gstompercommon;

import android.app.Activity;
import android.app.Application;
import android.widget.RelativeLayout;

import unnamed.ButtonImages;

/**
 * The app's application object.
 */
public class BaseApplication extends Application {
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		ButtonImages.init (this);
	}

	/**
	 * The overlay a dialog may show beneath its content (where the app would place a banner of the
	 * given kind). This app shows none, so there is no overlay to add or hand back.
	 */
	public RelativeLayout createOverlayLayout (int kind, Activity activity)
	{
		return null;
	}

	public void releaseOverlay ()
	{
	}
}
