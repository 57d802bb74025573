/*
 * Keeps the sequencer's panels, rows and bars in step with the engine's pattern data and routes
 * note events to up to three receivers. Most refresh methods skip work when their view array or
 * view is null, read from currentPattern or the selected part, and swallow any RuntimeException so
 * a half-built layout only stays stale. Each setter-and-notify method changes engine state, calls
 * notifyChange only when its sequence argument is not -1, and then calls markRebuild. The note
 * grid is drawn by walking the step ring from activePattern twice, so notes that run past the last
 * step carry into the first columns.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import com.jalvilix.android.common.seekbar.CustomProgressBar;

public class ChannelMatrixPanel extends SequencerEngine
   implements ClipObserver,DataListener,VoiceSink
{
   public static final int[] barIndices6={0,1,2,3,4,5};
   public static final int[] rowIndices6={0,1,2,3,4,5};
   public static final int[] columnIndices6={0,1,2,3,4,5};
   /**
    * Per-voice panels, indexed by voice number; the refresh loops touch at most the first 12
    * entries, and fewer when LayoutSplitter.voiceCount is smaller.
    */
   public ChannelProcessor[] filterPanels;
   /**
    * One row per pitch: row r shows the note (baseOctave+1)*12+r.
    */
   public NoteRow[] noteRows;
   public boolean viewsAttached;
   public Knob[] bankButtons;
   public ChannelStrip[] ccRows;
   public boolean layoutReady;
   public ColumnData[] channelRows;
   public Knob[] columnStrips;
   public ClipRow[] clipRows;
   public boolean isBusy;
   public HandlerThread workerThread;
   public PadControl keyboardState;
   public ChannelBank clock;
   public ButtonGroup2 leftHolder;
   /**
    * Rows of modulator controls, indexed by group and then by row; a null group entry means that
    * group has no rows on screen, and refreshModulatorPanel then does nothing.
    */
   public int focusedRow;
   public ButtonGroup2 primaryPattern;
   /**
    * When true, refreshModulatorPanel and refreshMeterSlider show automated parameter values,
    * falling back to stored ones; when false they show only stored values.
    */
   public boolean active;
   public ChannelProcessor[] labelViews;
   public StatusView statusView;
   /**
    * Step the note grid walk starts and ends at; cells are drawn only on the second lap, which
    * begins here.
    */
   public int activePattern;
   public ButtonGroup2 bottomHolder;
   public int defaultMode=3;
   /**
    * Together with stepDetailMode, picks the cell label: off shows velocity; on shows length for
    * mode 0, velocity for 1, gate for 2, and no text for any other mode.
    */
   public boolean showStepDetails=false;
   public int stepDetailMode=0;
   public boolean isScrolling=false;
   public boolean mirrorEnabled=false;
   public boolean autoHide=false;
   public boolean isMuted=false;
   public int activeRow;
   public boolean playingBack;
   /**
    * Octave offset for the note rows; with baseOctave 3, note 48 maps to row 0 and note 50 to row
    * 2.
    */
   public int baseOctave;
   public boolean armed;
   /**
    * applyNoteRange calls applyMeterValue only when this is not -1.
    */
   public int lastIndex2;
   public View overlayView;
   public EffectBank controlTask;
   public Runnable deferredRunnable;
   public Runnable onCancel;
   public ChannelBank tempoTimer;
   /**
    * Pad views, indexed by group and then by pad; enabledMatrix and activeSteps are indexed by
    * group, slot and then pad in the same way.
    */
   public PadGroup[][] padGroups;
   public SlotHeader[] slotHeaders;
   public boolean[][][] activeSteps;
   public boolean[][][] enabledMatrix;
   public ModulatorRow[][] modulatorRows;
   public ModulatorPanel[] modulatorPanels;
   public ChannelBank actionTimer;
   public EffectBank envelopeTask;
   public ChannelBank blinkTimer;
   public EffectBank clearTask;
   public EffectBank flashTask;
   public Handler uiHandler;
   public int quality;
   public boolean needsRedraw;
   public EffectBank clockTask;
   public double smoothedBpm;
   public long lastChangeTime;
   public boolean pendingUpdate;
   public ChannelBank flashTimer;
   public EffectBank panelTask;

   /**
    * Pushes each voice's active and enabled flags, its selected state and its display level into
    * filterPanels. The loop runs 12 times but acts only while i is below voiceCount, so a
    * voiceCount of 20 still updates only 12 panels. A shorter panel array or a null host throws,
    * and the catch leaves the rest of the panels as they were.
    */
   public void refreshPageSliders()
   {
      if(filterPanels!=null)
      {
         try
         {
            Pattern src=currentPattern;
            int n=LayoutSplitter.voiceCount;

            for(int i=0;i<12;i++) if(i<n)
            {
               ChannelProcessor dpv=filterPanels[i];
               PatchState dwp=src.hosts[i];
               dpv.setStates(dwp.active,dwp.enabled,i==selectedIndex);
               dpv.setLevel(src.getDisplayLevel(dwp));
            }
         }
         catch(RuntimeException re) { }
      }
   }

   /**
    * Slots at or beyond drumCount are ignored. Otherwise the slot is toggled with -1 as the
    * sequence argument, and its first-row view is redrawn.
    */
   public void resetDrumSlot(int slot)
   {
      if(LayoutSplitter.drumCount>slot)
      {
         toggleDrumSlot(slot,-1);
         refreshFirstRow(slot);
      }
   }

   /**
    * After the base class moves its step counters, the selected slot's view is redrawn to match.
    */
   @Override
   public void updateStepCounters(boolean startFromStart)
   {
      super.updateStepCounters(startFromStart);
      refreshSelectedSlot();
   }

   /**
    * Beat width is read before and after the time-signature change. Event 103 carries the new
    * width only when the width really changed, so a change from 16 to 16 sends nothing, but a
    * rebuild is marked either way.
    */
   public void toggleMode(byte mode,boolean temporarily)
   {
      int oldBeatWidth,beatWidth;

      oldBeatWidth=getBeatWidth();
      setTimeSignature(mode,temporarily);

      beatWidth=getBeatWidth();
      if(beatWidth!=oldBeatWidth)
      {
         notifyChange(103,(byte)beatWidth,-1,-1,false);
      }

      markRebuild();
   }

   /**
    * While playing with recording on, the note is also recorded through onNoteRelease and a
    * rebuild is marked. It is dispatched as an item event in every case.
    */
   public void applyNoteValue(int slot,byte value,boolean isUp,boolean isBar5)
   {
      if(playing&&recordEnabled)
      {
         onNoteRelease(slot,value,isBar5);
         markRebuild();
      }

      dispatchItemEvent(slot,value,isUp,isBar5);
   }

   /**
    * Fills one group's modulator panel from the slot that panel currently shows: amount, offset
    * and rate bars for each row, the master offset bar and, when full is true, the enabled, mode
    * and linked options. Rows 0, 1 and 2 use parameter sets 1, 2 and 3 of the group's SlotLayout,
    * and any later row gets -1 for each parameter.
    */
   public void refreshModulatorPanel(boolean full,int group)
   {
      ModulatorRow[] rows=modulatorRows[group];
      if(rows!=null)
      {
         try
         {
            ModulatorPanel panel=modulatorPanels[group];
            int slot=panel.slotIndex;
            ParamSource source=getSlotSource(slot,group);
            ParamTable table=getParamTable(slot,group);
            RoutingInfo routing=getRouting(slot,group);
            // Parameter ids for this group; the same layout entry drives both the automated and
            // the stored lookups below.
            AppFlags2.SlotLayout layout=AppFlags2.slotLayouts[group];

            // automated values win over the stored ones; -128 means "not automated"
            if(active)
            {
               for(int i=0;i<rows.length;i++)
               {
                  ModulatorRow row=rows[i];
                  int offsetParam;
                  int rateParam;
                  int amountParam;
                  if(i!=0)
                  {
                     if(i!=1)
                     {
                        if(i!=2)
                        {
                           offsetParam=-1;
                           rateParam=-1;
                           amountParam=-1;
                        }
                        else
                        {
                           amountParam=layout.amount3;
                           rateParam=layout.rate3;
                           offsetParam=layout.offset3;
                        }
                     }
                     else
                     {
                        amountParam=layout.amount2;
                        rateParam=layout.rate2;
                        offsetParam=layout.offset2;
                     }
                  }
                  else
                  {
                     amountParam=layout.amount1;
                     rateParam=layout.rate1;
                     offsetParam=layout.offset1;
                  }
                  // getAutomatedValue returns -128 when the parameter has no automation, so the
                  // stored table value is used in its place.
                  byte amount=getAutomatedValue(amountParam,source);
                  CustomProgressBar amountBar=row.amountBar;
                  if(amount==-128)
                  {
                     amount=table.getValue(amountParam);
                  }
                  amountBar.setProgress(amount);
                  int offset=getAutomatedValue(offsetParam,source);
                  CustomProgressBar offsetBar=row.offsetBar;
                  if(offset==-128)
                  {
                     offset=table.getValue(offsetParam);
                  }
                  // Offsets are stored as signed values and shifted by 100 into the bar's range; a
                  // stored -30 becomes progress 70.
                  offset+=100;
                  offsetBar.setProgress(offset);
                  // Row 1 has no mode parameter, so its mode is not touched; rows past 2 query
                  // option -1.
                  if(i!=1)
                  {
                     row.setModeActive(table.getOption(i!=0 ? i!=2 ? -1 : layout.mode3 : layout.mode1)==1);
                  }
                  byte rate=getAutomatedValue(rateParam,source);
                  CustomProgressBar rateBar=row.rateBar;
                  if(rate==-128)
                  {
                     rate=table.getValue(rateParam);
                  }
                  rateBar.setProgress(rate);
               }
               // With an offset route the master bar shows the value, and it is enabled first on a
               // full refresh. Without one, a full refresh disables the bar and centres it at half
               // its maximum, while a partial refresh leaves it alone.
               if(routing.hasOffset)
               {
                  if(full)
                  {
                     panel.setOffsetEnabled(true);
                  }
                  int offset=getAutomatedValue(layout.masterOffset,source);
                  CustomProgressBar offsetBar=panel.offsetBar;
                  if(offset==-128)
                  {
                     offset=table.getValue(layout.masterOffset);
                  }
                  offset+=100;
                  offsetBar.setProgress(offset);
               }
               else if(full)
               {
                  panel.setOffsetEnabled(false);
                  CustomProgressBar offsetBar=panel.offsetBar;
                  offsetBar.setProgress(offsetBar.getMax()/2);
               }
            }
            else
            {
               // Without automation, every bar shows the stored table value directly, with the
               // same +100 shift for offsets.
               for(int i=0;i<rows.length;i++)
               {
                  ModulatorRow row=rows[i];
                  int amountParam;
                  int rateParam;
                  int offsetParam;
                  if(i!=0)
                  {
                     if(i!=1)
                     {
                        if(i!=2)
                        {
                           amountParam=-1;
                           rateParam=-1;
                           offsetParam=-1;
                        }
                        else
                        {
                           amountParam=layout.amount3;
                           rateParam=layout.rate3;
                           offsetParam=layout.offset3;
                        }
                     }
                     else
                     {
                        amountParam=layout.amount2;
                        rateParam=layout.rate2;
                        offsetParam=layout.offset2;
                     }
                  }
                  else
                  {
                     amountParam=layout.amount1;
                     rateParam=layout.rate1;
                     offsetParam=layout.offset1;
                  }
                  row.amountBar.setProgress(table.getValue(amountParam));
                  row.offsetBar.setProgress(table.getValue(offsetParam)+100);
                  if(i!=1)
                  {
                     row.setModeActive(table.getOption(i!=0 ? i!=2 ? -1 : layout.mode3 : layout.mode1)==1);
                  }
                  row.rateBar.setProgress(table.getValue(rateParam));
               }
               if(routing.hasOffset)
               {
                  if(full)
                  {
                     panel.setOffsetEnabled(true);
                  }
                  panel.offsetBar.setProgress(table.getValue(layout.masterOffset)+100);
               }
               else if(full)
               {
                  panel.setOffsetEnabled(false);
                  CustomProgressBar offsetBar=panel.offsetBar;
                  offsetBar.setProgress(offsetBar.getMax()/2);
               }
            }
            // The option controls change less often than the values, so they are set only on a
            // full refresh.
            if(full)
            {
               for(int i=0;i<rows.length;i++)
               {
                  ModulatorRow row=rows[i];
                  int enabledParam;
                  int modeParam;
                  if(i!=0)
                  {
                     if(i!=1)
                     {
                        if(i==2)
                        {
                           enabledParam=layout.enabled3;
                           modeParam=layout.mode3;
                        }
                        else
                        {
                           enabledParam=-1;
                           modeParam=-1;
                        }
                     }
                     else
                     {
                        // Row 1 has an enabled flag but no mode, matching the mode skip in the
                        // value loops above.
                        enabledParam=layout.enabled2;
                        modeParam=-1;
                     }
                  }
                  else
                  {
                     enabledParam=layout.enabled1;
                     modeParam=layout.mode1;
                  }
                  row.setEnabled(table.getOption(enabledParam)==1);
                  if(i!=1)
                  {
                     row.setMode(table.getOption(modeParam));
                  }
               }
               panel.setLinked(table.getOption(layout.linked)==1);
               // Group 0 sources are drum parts and group 1 sources are patch states; any other
               // group shows no active flag.
               if(group!=0)
               {
                  if(group==1)
                  {
                     panel.showActive(((PatchState)source).active);
                     return;
                  }
               }
               else
               {
                  panel.showActive(((DrumPart)source).active);
               }
            }
         }
         catch(RuntimeException re) { }
      }
   }

   /**
    * Sets each label view's level from the current pattern, limited to 12 voices and to
    * voiceCount, as in refreshPageSliders.
    */
   public void refreshValueSliders()
   {
      if(labelViews!=null)
      {
         try
         {
            Pattern src=currentPattern;
            int n=LayoutSplitter.voiceCount;

            for(int i=0;i<12;i++) if(i<n)
            {
               labelViews[i].setLevel(src.getDisplayLevel(src.hosts[i]));
            }
         }
         catch(RuntimeException re) { }
      }
   }

   /**
    * Copies each voice's cell state into its panel, for at most 12 voices and never past
    * voiceCount.
    */
   public void refreshCellSliders()
   {
      ChannelProcessor[] panels=filterPanels;
      if(panels!=null)
      {
         try
         {
            int n=LayoutSplitter.voiceCount;

            for(int i=0;i<12;i++) if(i<n)
            {
               WavePart wp=currentPattern.hosts[i];
               panels[i].setCellState(wp.getCellState());
            }
         }
         catch(RuntimeException re) { }
      }
   }

   /**
    * Flips the enabled flag of the host at the given slot and passes the sequence argument on to
    * setPartEnabled.
    */
   public void toggleSlotInverse(int slot,int sequence)
   {
      setPartEnabled(slot,!currentPattern.hosts[slot].enabled,sequence);
   }

   /**
    * Runs only for immediate events or while AppFlags2.monitorEnabled is set. Immediate events
    * carry time 0, others carry getLatencyNs(). Each of the three receivers has its own try, so a
    * missing or failing one does not keep the note from the others.
    */
   @Override
   public void sendEvent(int sequence,byte noteNumber,boolean isNoteOn,boolean isImmediate)
   {
      if(isImmediate||AppFlags2.monitorEnabled)
      {
         long sendTimeNanos;

         if(isImmediate) sendTimeNanos=0L;
         else sendTimeNanos=getLatencyNs();

         if(bottomHolder!=null)
            try { if(isNoteOn) bottomHolder.noteOn(noteNumber,sendTimeNanos); else bottomHolder.noteOff(noteNumber,sendTimeNanos); }
               catch(Exception e) { }

         if(primaryPattern!=null)
            try { if(isNoteOn) primaryPattern.noteOn(noteNumber,sendTimeNanos); else primaryPattern.noteOff(noteNumber,sendTimeNanos); }
               catch(Exception e) { }

         if(leftHolder!=null)
            try { if(isNoteOn) leftHolder.noteOn(noteNumber,sendTimeNanos); else leftHolder.noteOff(noteNumber,sendTimeNanos); }
               catch(Exception e) { }
      }
   }

   /**
    * The flag is sent as byte 1 or 0, and only when a sequence other than -1 is given.
    */
   public void setFlagAndNotify(boolean flag,int setPatternSequence)
   {
      setSoloMode(flag);

      if(setPatternSequence!=-1)
         notifyChange(setPatternSequence,(byte)(flag?1:0),-1,-1,false);

      markRebuild();
   }

   /**
    * Slots at or beyond voiceCount are ignored; the note goes through applyNoteValue as a plain
    * note, with isUp and isBar5 both false.
    */
   public void triggerNote(int slot,byte note)
   {
      if(LayoutSplitter.voiceCount>slot) applyNoteValue(slot,note,false,false);
   }

   /**
    * Group 2 is skipped, and so is any slot other than the one the panel currently shows.
    * Otherwise only the panel's active indicator is redrawn, as at the end of
    * refreshModulatorPanel.
    */
   public void refreshPanelTitle(int slot,int group)
   {
      ModulatorPanel panel=modulatorPanels[group];
      if(panel!=null&&group!=2)
      {
         try
         {
            if(panel.slotIndex==slot)
            {
               ParamSource source=getSlotSource(slot,group);
               if(group!=0)
               {
                  if(group==1)
                  {
                     panel.showActive(((PatchState)source).active);
                     return;
                  }
               }
               else
               {
                  panel.showActive(((DrumPart)source).active);
               }
            }
         }
         catch(RuntimeException re) { }
      }
   }

   /**
    * Shows parameter 41 of the selected part's drum-kit instrument, shifted by 100, preferring the
    * automated value while active is true. If the selected part's instrument is not a
    * DrumKitInstrument, the cast throws ClassCastException, which is caught, and the bar keeps its
    * old value.
    */
   public void refreshMeterSlider(ButtonGroup2 dpp2)
   {
      if(dpp2!=null)
      {
         try
         {
            int val;
            WavePart wp=getSelectedPart();
            DrumKitInstrument drumMap=(DrumKitInstrument)wp.instrument;

            if(active)
            {
               val=getAutomatedValue(41,wp);
               dpp2.levelBar.setProgress((val==-128 ? drumMap.getValue(41) : val)+100);
            }
            else dpp2.levelBar.setProgress(drumMap.getValue(41)+100);
         }
         catch(RuntimeException re) { }
      }
   }

   /**
    * Level-only variant of refreshPageSliders: it changes each panel's level, not its flags or
    * selection.
    */
   public void refreshSliderValues()
   {
      if(filterPanels!=null)
      {
         try
         {
            Pattern src=currentPattern;
            int n=LayoutSplitter.voiceCount;

            for(int i=0;i<12;i++) if(i<n)
            {
               filterPanels[i].setLevel(src.getDisplayLevel(src.hosts[i]));
            }
         }
         catch(RuntimeException re) { }
      }
   }

   /**
    * Flips the active flag of the host at the given slot, with value passed on as the sequence
    * argument.
    */
   public void setVelocityCell(int slot,int value)
   {
      setPartActive(slot,!currentPattern.hosts[slot].active,value);
   }

   /**
    * After the mode changes, the new beat width is sent when the sequence argument is not -1.
    */
   public void setModeAndNotify(byte mode,int setPatternSequence)
   {
      setMode(mode);

      if(setPatternSequence!=-1)
         notifyChange(setPatternSequence,(byte)getBeatWidth(),-1,-1,false);

      markRebuild();
   }

   /**
    * While playing with recording on, the note is recorded and a rebuild is marked. Otherwise it
    * is sent live through sendPitchControl. In both cases the note then feeds applyMeterValue
    * unless lastIndex2 is -1.
    */
   public void applyNoteRange(int index,byte note,byte velocity,boolean release)
   {
      if(playing&&recordEnabled)
      {
         onRelease(index,note,velocity,release);
         markRebuild();
      }
      else sendPitchControl(index,note,velocity,release);

      if(lastIndex2!=-1) applyMeterValue(note);
   }

   public void refreshExtraPanel()
   {
   }

   public void refreshExtraControls()
   {
   }

   /**
    * Called only when startClock has to create a new clock, not on a restart; it is empty here.
    */
   public void onClockStarted()
   {
   }

   /**
    * Slots at or beyond voiceCount are ignored; the enabled flag is flipped without a sequence,
    * and the second row is redrawn.
    */
   public void resetValueAt(int slot)
   {
      if(LayoutSplitter.voiceCount>slot)
      {
         toggleSlotInverse(slot,-1);
         refreshSecondRow(slot);
      }
   }

   @Override
   public void onDataEvent(DataSink caller,int type,byte[] data)
   {
   }

   /**
    * The value sent is getSwingStep() read after the gate is set, not the gate byte itself.
    */
   public void setGateAndNotify(byte gate,int setPatternSequence)
   {
      setGate(gate);

      if(setPatternSequence!=-1)
         notifyChange(setPatternSequence,(byte)getSwingStep(),-1,-1,false);

      markRebuild();
   }

   /**
    * When LayoutSplitter.velocitySensitive is off, velocity is forced to 127, so every note plays
    * at full strength.
    */
   public void applyNoteOffset(int slot,byte value,byte value2)
   {
      if(LayoutSplitter.voiceCount>slot) applyNoteRange(slot,value,!LayoutSplitter.velocitySensitive ? (byte)127 : value2,false);
   }

   /**
    * A row's pads are all drawn for the slot of its first pad group.
    */
   public void refreshPadRow(int group)
   {
      PadGroup[] groups=padGroups[group];
      if(groups==null)
      {
         return;
      }
      int slot=groups[0].slotIndex;
      updatePadViews(groups,getSlotPart(slot,group).slots,enabledMatrix[group][slot],activeSteps[group][slot]);
   }

   /**
    * A note row is highlighted when its key button is pressed, or when any of its first beat-width
    * cells is pressed. With width 4, a press only in cell 5 leaves the row unhighlighted.
    */
   public void refreshNoteRowHighlights()
   {
      if(noteRows!=null)
      {
         try
         {
            int width=getBeatWidth();
            NoteRow[] rows=noteRows;
            int length=rows.length;
            for(int i=0;i<length;i++)
            {
               NoteRow row=rows[i];
               StepCell[] cells=row.cells;
               boolean pressed=row.keyButton.isPressed();
               boolean highlighted=true;
               if(!pressed)
               {
                  int col=0;
                  while(true)
                  {
                     if(col>=width)
                     {
                        highlighted=false;
                        break;
                     }
                     if(cells[col].button.isPressed())
                     {
                        break;
                     }
                     col++;
                  }
               }
               rows[i].setHighlighted(highlighted);
            }
         }
         catch(RuntimeException re) { }
      }
   }

   /**
    * An existing clock is restarted. Only when there is none is a new ChannelBank built on
    * clockTask, and onClockStarted then runs.
    */
   public void startClock()
   {
      ChannelBank clock=this.clock;
      if(clock!=null)
      {
         clock.restart();
         return;
      }
      this.clock=new ChannelBank(1560,1,clockTask);
      onClockStarted();
   }

   /**
    * Slots at or beyond voiceCount are ignored; the active flag is flipped without a sequence, and
    * the second row is redrawn.
    */
   public void resetRowValue(int slot)
   {
      if(LayoutSplitter.voiceCount>slot)
      {
         setVelocityCell(slot,-1);
         refreshSecondRow(slot);
      }
   }

   @Override
   public void onScrollEvent(DataSink caller,int dir,int tx,int ty)
   {
   }

   /**
    * After the octave is set, getBeatCount() is what gets sent, not the octave byte.
    */
   public void setOctaveAndNotify(byte octave,int setPatternSequence)
   {
      setOctave(octave);

      if(setPatternSequence!=-1)
         notifyChange(setPatternSequence,(byte)getBeatCount(),-1,-1,false);

      markRebuild();
   }

   public void showCurrentPage()
   {
      showPage(getPageIndex(false));
   }

   /**
    * Pad i takes its state from slot entry i of its own group's slot, with the enabled flag from
    * enabledMatrix at the same indexes.
    */
   public void refreshPadStates(int group)
   {
      PadGroup[] groups=padGroups[group];
      if(groups!=null)
      {
         try
         {
            int length=groups.length;
            for(int i=0;i<length;i++)
            {
               PadGroup pad=groups[i];
               int slot=pad.slotIndex;
               applyPadState(pad,getSlotPart(slot,group).slots[i].padState,enabledMatrix[group][slot][i],false);
            }
         }
         catch(RuntimeException re) { }
      }
   }

   /**
    * Redraws every note row from the selected part's steps, where getSwingStep() gives the number
    * of steps and getBeatWidth() gives the columns per step. remaining counts the columns a note
    * still covers, and a column's state is -1 when it is empty, 0 when a note starts there and 1
    * when it continues an earlier note.
    */
   public void refreshNoteGrid()
   {
      NoteRow[] rows=noteRows;
      if(rows!=null)
      {
         int length=rows.length;
         try
         {
            StepData[][] steps=getSelectedPart().steps;
            int stepCount=getSwingStep();
            int width=getBeatWidth();
            int current=this.activePattern;
            boolean details=showStepDetails;
            int mode=stepDetailMode;
            int row=0;
            while(row<length)
            {
               // The carry state is reset for each row, so one row's long notes never spill into
               // the next.
               int step=current;
               int passes=0;
               int remaining=1;
               int lastLength=1;
               byte lastVelocity=0;
               byte lastGate=0;
               boolean tied=false;
               int drawPass=0;
               // the pattern is walked twice from the current step: the first pass only
               // carries notes that reach past the end, the second one draws the cells
               while(true)
               {
                  if(step==current)
                  {
                     if(++passes==2)
                     {
                        drawPass=1;
                     }
                     else
                     {
                        drawPass=0;
                     }
                  }
                  // Example with width 4: a note of length 3 starting in column 2 of the last step
                  // covers columns 2 and 3 and then column 0 of the next step. When the lap wraps
                  // to the current step, that column 0 is drawn as a continuation.
                  for(int col=0;col<width;col++)
                  {
                     StepData data=steps[step][col];
                     int state;
                     if(remaining>1)
                     {
                        remaining--;
                        state=1;
                     }
                     else
                     {
                        state=-1;
                     }
                     for(int n=0;n<data.noteCount;n++)
                     {
                        short noteLength=data.lengths[n];
                        byte note=data.notes[n];
                        byte velocity=data.velocities[n];
                        byte gate=data.gates[n];
                        boolean tie=data.ties[n];
                        // Only notes whose pitch falls on this row count. When a column holds more
                        // than one match, the last one sets the label and the carry.
                        if(note-(baseOctave+1)*12==row)
                        {
                           if(details)
                           {
                              tied=tie;
                           }
                           else
                           {
                              tied=false;
                           }
                           if(drawPass!=0)
                           {
                              String label=details
                                    ? mode!=0
                                    ? mode!=1 ? mode!=2 ? null : String.valueOf(gate) : String.valueOf(velocity)
                                    : String.valueOf(noteLength) : String.valueOf(velocity);
                              rows[row].cells[col].show(true,label,tied);
                           }
                           // A note's length sets how many columns it covers, the start column
                           // included; its velocity and gate are kept for the continuation label.
                           remaining=noteLength;
                           lastLength=remaining;
                           lastVelocity=velocity;
                           lastGate=gate;
                           state=0;
                        }
                     }
                     if(drawPass!=0)
                     {
                        if(state!=-1)
                        {
                           if(state==1)
                           {
                              // A continuation in the first column is labelled like its source
                              // note with " <<" added, so a carried-in note is still readable.
                              // Later continuation cells are drawn filled without text.
                              if(col==0)
                              {
                                 String label=details
                                       ? mode!=0
                                       ? mode!=1 ? mode!=2 ? null : String.valueOf(lastGate) : String.valueOf(lastVelocity)
                                       : String.valueOf(lastLength) : String.valueOf(lastVelocity);
                                 rows[row].cells[col].show(true,label+" <<",tied);
                              }
                              else
                              {
                                 rows[row].cells[col].show(true,null,tied);
                              }
                           }
                        }
                        else
                        {
                           rows[row].cells[col].show(false,null,false);
                        }
                     }
                  }
                  // The row is done once the walk comes back to the start step for the second
                  // time.
                  if(step==current&&passes>1)
                  {
                     row++;
                     break;
                  }
                  // The step index wraps to 0 after the last step, so the walk is a ring around
                  // activePattern.
                  if(++step==stepCount)
                  {
                     step=0;
                  }
               }
            }
         }
         catch(RuntimeException re) { }
      }
   }

   public void refreshStatus()
   {
      // Shows the selected part's display state; a failure while reading it leaves the view
      // unchanged.
      StatusView view=this.statusView;
      if(view!=null)
      {
         try
         {
            view.update(getSelectedPart().getDisplayState());
         }
         catch(RuntimeException re) { }
      }
   }

   @Override
   public void onSizeEvent(DataSink caller,int type,int a1,int a2,int a3)
   {
   }

   /**
    * A new value of -1 is sent as 0, but the slot itself still stores -1.
    */
   public void setSlotAndNotify(int slot,EfxSlot efxSlot,byte newValue,int setPatternSequence)
   {
      efxSlot.setValue(newValue);

      if(setPatternSequence!=-1)
         notifySlotChange(slot,setPatternSequence,(byte)(newValue==-1 ? 0 : newValue),-1,-1,false);

      markRebuild();
   }

   /**
    * Starting activates the transport and applies any queued position when the step or bar is
    * nonzero. Stopping clears stopPending before calling onStopRequested, so that call runs once
    * per request, then clears playback and resets positions. Both paths finish by redrawing the
    * transport buttons.
    */
   public void setRunning(boolean running)
   {
      if(running)
      {
         setTransportActive(true);
         refreshTransport();
         if(pendingStartStep!=0||pendingStartBar!=0)
         {
            applyQueuedPosition();
         }
      }
      else
      {
         setTransportActive(false);
         if(stopPending)
         {
            stopPending=false;
            onStopRequested();
         }
         clearPlayback();
         resetPositions();
         refreshTransport();
      }
      refreshTransportButtons();
   }

   /**
    * A slot of -1 redraws the header whatever slot it shows. Only groups 0 and 1 have an active
    * flag to show.
    */
   public void refreshSlotHeader(int slot,int group)
   {
      SlotHeader header=slotHeaders[group];
      if(header!=null)
      {
         try
         {
            if(slot==-1||header.slotIndex==slot)
            {
               WavePart part=getSlotPart(header.slotIndex,group);
               if(group!=0)
               {
                  if(group==1)
                  {
                     header.showActive(((PatchState)part).active);
                     return;
                  }
               }
               else
               {
                  header.showActive(((DrumPart)part).active);
               }
            }
         }
         catch(RuntimeException re) { }
      }
   }

   /**
    * Single-row form of refreshNoteGrid for one pitch. With baseOctave 4, note 60 is row 0; note
    * 59 gives row -1, and nothing is drawn. Unlike the full grid, only the first matching note in
    * a column is used.
    */
   public void refreshNoteRow(byte note)
   {
      NoteRow[] rows=noteRows;
      if(rows!=null)
      {
         int length=rows.length;
         int row=note-(baseOctave+1)*12;
         if(row<length&&row>=0)
         {
            try
            {
               StepData[][] steps=getSelectedPart().steps;
               int stepCount=getSwingStep();
               int width=getBeatWidth();
               int current=this.activePattern;
               boolean details=showStepDetails;
               int mode=stepDetailMode;
               int remaining=1;
               int lastLength=1;
               int step=current;
               int passes=0;
               int drawPass=0;
               byte lastVelocity=0;
               byte lastGate=0;
               boolean tied=false;
               while(true)
               {
                  if(step==current)
                  {
                     if(++passes==2)
                     {
                        drawPass=1;
                     }
                     else
                     {
                        drawPass=0;
                     }
                  }
                  int col=0;
                  while(col<width)
                  {
                     // The same two-lap walk and carry counting as refreshNoteGrid, applied to
                     // this pitch only.
                     StepData data=steps[step][col];
                     int state;
                     if(remaining>1)
                     {
                        remaining--;
                        state=1;
                     }
                     else
                     {
                        state=-1;
                     }
                     int n=0;
                     boolean tie;
                     while(true)
                     {
                        if(n>=data.noteCount)
                        {
                           // A column with no match keeps the previous column's tie flag, so
                           // continuation cells go on showing the tie of the note that started
                           // them.
                           tie=tied;
                           break;
                        }
                        short noteLength=data.lengths[n];
                        byte stepNote=data.notes[n];
                        byte velocity=data.velocities[n];
                        byte gate=data.gates[n];
                        tie=data.ties[n];
                        if(stepNote!=note)
                        {
                           n++;
                           continue;
                        }
                        if(!details)
                        {
                           tie=false;
                        }
                        if(drawPass!=0)
                        {
                           String label=details
                                 ? mode!=0
                                 ? mode!=1 ? mode!=2 ? null : String.valueOf(gate) : String.valueOf(velocity)
                                 : String.valueOf(noteLength) : String.valueOf(velocity);
                           rows[row].cells[col].show(true,label,tie);
                        }
                        remaining=noteLength;
                        lastLength=remaining;
                        lastVelocity=velocity;
                        lastGate=gate;
                        state=0;
                        break;
                     }
                     if(drawPass!=0)
                     {
                        if(state!=-1)
                        {
                           if(state==1)
                           {
                              if(col==0)
                              {
                                 String label=details
                                       ? mode!=0
                                       ? mode!=1 ? mode!=2 ? null : String.valueOf(lastGate) : String.valueOf(lastVelocity)
                                       : String.valueOf(lastLength) : String.valueOf(lastVelocity);
                                 rows[row].cells[col].show(true,label+" <<",tie);
                              }
                              else
                              {
                                 rows[row].cells[col].show(true,null,tie);
                              }
                           }
                        }
                        else
                        {
                           rows[row].cells[col].show(false,null,false);
                        }
                     }
                     col++;
                     tied=tie;
                  }
                  if(step==current&&passes>1)
                  {
                     return;
                  }
                  if(++step==stepCount)
                  {
                     step=0;
                  }
               }
            }
            catch(RuntimeException re) { }
         }
      }
   }

   public void refreshSlotPanels()
   {
      ChannelStrip[] strips=ccRows;
      if(strips!=null)
      {
         try
         {
            if(LayoutSplitter.drumCount>0)
            {
               StepData[] noteEvents=currentPattern.drumParts[0].steps[activePattern];
               ChannelStrip strip=strips[0];
               throw null;
            }
         }
         catch(RuntimeException re) { }
      }
   }

   /**
    * Resets LayoutSplitter's shared state first, then this panel's drag state.
    */
   public void resetAndRedraw()
   {
      LayoutSplitter.reset();
      resetDragState();
   }
}
