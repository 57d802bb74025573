/*
 * Creates, wires and releases the Mixer audio engine for an init screen, and resets shared static
 * state. createEngine builds the Mixer and publishes it as AppContext.engine. attachHost links a
 * GprdHostAdapter between a SourceHost and that Mixer, and releaseEngine drops the global adapter
 * link. resetAll clears what resetCore does, plus EfxManager and ArpMode.
 */
package com.jalvilix.gstompercommon;

import com.jalvilix.audio.efx.EfxManager;

import unnamed.BackgroundTasks;
import unnamed.AppContext;
import unnamed.AppFlags;
import unnamed.ArpMode;
import unnamed.AudioDefaults;
import unnamed.Mixer;
import unnamed.PreferenceStore;
import unnamed.RecordingSettings;
import unnamed.SourceHost;
import unnamed.GprdHostAdapter;

public abstract class GprdBaseInitActivity
  extends BaseInitActivity
{
  /**
   * Assigned only in createEngine; saveSession, releaseEngine and attachHost dereference it
   * unchecked, so createEngine must run before them.
   */
  public Mixer session;
  
  public GprdBaseInitActivity()
  {
    
  }
  
  @Override
  public void resetCore()
  {
    AppContext.reset();
    
    AppFlags.reset();
    RecordingSettings.reset();
  }
  
  @Override
  public void resetAll()
  {
    AppContext.reset();
    
    EfxManager.reset();
    AppFlags.reset();
    ArpMode.reset();
    RecordingSettings.reset();
  }
  
  public void saveSession()
  {
    // Settings are stored before persistState is called on the session.
    RecordingSettings.store(session.getSettings(), getApplicationContext());
    session.persistState();
  }
  
  @Override
  public void releaseEngine()
  {
    if (AudioDefaults.adapter != null)
    {
      AudioDefaults.adapter = null;
    }
    if (session.initialized)
    {
      session.initialized = false;
    }
    BackgroundTasks.sleep(200L);
    System.gc();
    System.gc();
  }
  
  @Override
  public int attachHost(SourceHost host, int state)
  {
    GprdHostAdapter adapter = new GprdHostAdapter();
    adapter.setHost(host);
    adapter.setEngine(session);
    AudioDefaults.adapter = adapter;
    // state counts setup steps already reported, and each step advances progress only once; from 0
    // it advances twice and returns 2, from 1 once, and from 2 not at all.
    if (state < 1)
    {
      advanceProgress();
      state++;
    }
    host.setAdapter(adapter);
    session.initialize(host);
    if (state < 2)
    {
      advanceProgress();
      state++;
    }
    host.setEngine(session);
    host.addListener(session);
    
    return state;
  }
  
  @Override
  public void createEngine(boolean check)
  {
    AppContext.engine = (session = new Mixer());
    try
    {
      // Preference loading is best effort; any exception is ignored and the engine stays usable.
      PreferenceStore.get(this);
    } catch (Exception ex) {}
  }
}
