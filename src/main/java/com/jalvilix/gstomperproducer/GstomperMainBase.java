/*
 * Starts the main activity, going through the PleaseWait activity of the current orientation when
 * no engine exists yet, and otherwise building its screens. Portrait panels, tool panels and
 * landscape pages are all made by PanelFactory.createScreen from the same type number.
 */
package com.jalvilix.gstomperproducer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.jalvilix.gstompercommon.GprdBaseActivity;
import com.jalvilix.gstompercommon.PleaseWaitLandscape;
import com.jalvilix.gstompercommon.PleaseWaitPortrait;

import unnamed.AppContext;
import unnamed.AppFlags;
import unnamed.BaseView;
import unnamed.PageSwitcherBase;
import unnamed.PanelFactory;
import unnamed.ToastIds;
import unnamed.ViewPanelManager;

/**
 * The main activity: the panels in portrait, the pages in landscape, each made by PanelFactory. A
 * start without an engine (a file opened from another app) goes through the init activity first.
 */
public abstract class GstomperMainBase extends GprdBaseActivity {
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		// Anything but landscape counts as portrait.
		boolean landscape = getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (AppContext.engine == null) {
			// super.onCreate still runs before finish. Clearing pendingUri after it leaves the
			// received URI to the relaunch, which gets the action, the data and the read grant
			// forwarded.
			super.onCreate (savedInstanceState);
			Intent init = new Intent (this, landscape ? PleaseWaitLandscape.class : PleaseWaitPortrait.class);
			init.setAction (getIntent ().getAction ());
			init.setData (getIntent ().getData ());
			init.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
			pendingUri = null;
			startActivity (init);
			finish ();
			return;
		}
		// Set before super.onCreate, so the portrait-or-landscape choice is already in place for
		// the setup that runs there.
		AppFlags.useViewPanels = !landscape;
		super.onCreate (savedInstanceState);

		final GprdBaseActivity activity = this;
		ViewPanelManager panels = new ViewPanelManager (this) {
			@Override
			public BaseView createPanel (int panelType)
			{
				return PanelFactory.createScreen (activity, panelType);
			}

			@Override
			public BaseView createToolPanel (int panelType)
			{
				return PanelFactory.createScreen (activity, panelType);
			}
		};
		PageSwitcherBase pages = new PageSwitcherBase (this) {
			@Override
			public BaseView createPage (int page)
			{
				return PanelFactory.createScreen (activity, page);
			}
		};
		initializeScreens (GstomperMainPortrait.class, GstomperMainLandscape.class, pages, panels, ToastIds.MAIN_PANEL);
	}
}
