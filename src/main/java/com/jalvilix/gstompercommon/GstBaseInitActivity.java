/*
 * Builds the ChannelMatrixPanel engine for an init screen and wires it to a SourceHost through a
 * GstHostAdapter. createEngine copies the edition flags into SequencerEngine, publishes the panel
 * as StudioContext.engine and applies three stored preferences. releaseEngine clears the global
 * adapter and the panel's prepared flag, and the reset methods clear StudioContext and the shared
 * static settings.
 */
package com.jalvilix.gstompercommon;

import com.jalvilix.audio.efx.EfxManager;

import unnamed.RecordingSettings;
import unnamed.PreferenceStore;
import unnamed.BackgroundTasks;
import unnamed.SourceHost;
import unnamed.SequencerEngine;
import unnamed.StudioContext;
import unnamed.GstHostAdapter;
import unnamed.Features;
import unnamed.ArpMode;
import unnamed.AppFlags;
import unnamed.AudioDefaults;
import unnamed.ChannelMatrixPanel;

public abstract class GstBaseInitActivity
	extends BaseInitActivity
{
	/**
	 * Assigned only in createEngine; releaseEngine and attachHost dereference it unchecked, so
	 * createEngine must run first.
	 */
	public ChannelMatrixPanel project;

	@Override
	public void resetCore()
	{
		StudioContext.reset();
    
		AppFlags.reset();
		RecordingSettings.reset();
	}
  
	@Override
	public void resetAll()
	{
		StudioContext.reset();
    
		EfxManager.reset();
		AppFlags.reset();
		ArpMode.reset();
		RecordingSettings.reset();
	}

	@Override
	public void releaseEngine()
	{
		if (AudioDefaults.adapter != null)
		{
			AudioDefaults.adapter = null;
		}
		if (project.prepared)
		{
			project.prepared = false;
		}
		BackgroundTasks.sleep(200L);
		System.gc();
		System.gc();
	}
	
	@Override
	public int attachHost(SourceHost host, int state)
	{
		GstHostAdapter adapter = new GstHostAdapter();
		adapter.setHost(host);
		adapter.setEngine(project);
		AudioDefaults.adapter = adapter;
		// state counts setup steps already reported: from 0 progress advances twice and 2 is
		// returned; from 2 there is no progress call.
		if (state < 1)
		{
			advanceProgress();
			state++;
		}
		host.setAdapter(adapter);
		project.initialize(host);
		if (state < 2)
		{
			advanceProgress();
			state++;
		}
		host.setEngine(project);
		host.addListener(project);
		
		return state;
	}
	
	@Override
	public void createEngine(boolean check)
	{
		// The edition and check flags are static and are set before the panel is constructed.
		SequencerEngine.editionSix = Features.isEditionSix();
		SequencerEngine.editionSeven = Features.isEditionSeven();
		SequencerEngine.extraEdition = Features.isExtraEdition();
		SequencerEngine.checkFlag = check;
		StudioContext.engine = (project = new ChannelMatrixPanel());
		// If reading preferences fails, the exception is swallowed and the panel keeps whatever
		// values it already had.
		try
		{
			PreferenceStore.Reader pm = PreferenceStore.open(this);
			boolean playChainPosVertical = pm.getBoolean("songEditPlayPosLinked", false);
			project.songEditPlayPosLinked = playChainPosVertical;
			
			boolean useChainEnhancedMode = pm.getBoolean("chainEnhancedModeEnabled", false);
			project.chainEnhancedMode = useChainEnhancedMode;
			
			// A missing value falls back to 50. The second argument to setQuantize is false here.
			int bpmPitchRangePercent = pm.getInt("bpmPitchRangePercent", 50);
			project.setQuantize(bpmPitchRangePercent, false);
		} catch (Exception ex) {}
	}
}
