/*
 * Builds the dialogs for clearing, copying, swapping and resetting a sequencer track's pattern
 * steps. showCopyOptionsDialog shows the option boxes and hands OK to CopyOptionsClickListener.
 * Its position picker stores the chosen source slots in checkedSlots, which the listener, CopyTask
 * and the step and pattern dialogs read later. The step and pattern dialogs turn a multiple-choice
 * list into target slots and run the copy through BackgroundTasks. They count progress on
 * progressTimer and send the result text to ToastHandler. The clear, step and pattern edits call
 * flushTracks before their work and finishCopy after it.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PatternCopyDialogs extends DialogHelperBase {
  /**
   * Source positions for the copy. Null means all positions; otherwise it holds 0-based slot
   * indices in ascending order, as set by the picker's OK. It is reset to null each time the
   * options dialog opens and whenever All is tapped.
   */
  public int[] checkedSlots;
  /**
   * Live selections of the three pickers, rebuilt on every item tap. Each is set to a new list
   * when its dialog is built and to null once its OK has read it.
   */
  public ArrayList pendingPatternPositions;
  public ArrayList pendingPatternIndices;
  public ArrayList pendingStepPositions;

  public PatternCopyDialogs(GprdBaseActivity activity, ProgressTimer progressTimer, OnDoneListener listener) {
    super(activity, progressTimer, listener);
  }

  public void showConfirmDialog(final int sequencerRow, final int clientId, final int position) {
    editor.getTrack(sequencerRow, clientId);
    Resources res = getResources();

    String caption = describePosition(sequencerRow, clientId, position, res);
    String description = null;
    // clientId 0 to 4 picks the element name for the message. Any other value leaves the message
    // null.
    switch (clientId) {
    case 0:
      String pad = res.getString(ResourceIds4.padName);
      description = res.getString(ResourceIds4.clearConfirmFormat, pad);
      break;
    case 1:
      String screen = res.getString(ResourceIds4.screenName);
      description = res.getString(ResourceIds4.clearConfirmFormat, screen);
      break;
    case 2:
      String slider = res.getString(ResourceIds4.sliderName);
      description = res.getString(ResourceIds4.clearConfirmFormat, slider);
      break;
    case 3:
      String preset = res.getString(ResourceIds4.presetName);
      description = res.getString(ResourceIds4.clearConfirmFormat, preset);
      break;
    case 4:
      String step = res.getString(ResourceIds4.stepName);
      description = res.getString(ResourceIds4.clearConfirmFormat, step);
      break;
    }
    String title = res.getString(ResourceIds4.actionTitleFormat,
        res.getString(ResourceIds4.clearAction), caption + ": ");

    // OK hides the dialog and acts at once on this thread; a clear uses no background task and no
    // progress timer.
    new DialogBuilder(activity).setTitle(title + "?").setIcon(Icons.warning)
            .setMessage(description)
            .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // The dialog is hidden and playback stopped before the steps change. Clearing sits
                // between flushTracks and finishCopy, like every edit in this class.
                hideDialog();
                editor.setPlayback(false, true);
                editor.flushTracks();
                editor.clearPatternSteps(sequencerRow, clientId, position);
                editor.finishCopy(sequencerRow, clientId);
              }
            }).setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).show();
  }

  /**
   * Same as showCopyOptionsDialog with no done listener, so nothing is called back after a copy or
   * swap.
   */
  public void showCopyDialog(final int sequencerRow, final int clientId, final int position, final int copyMode) {
    showCopyOptionsDialog(sequencerRow, clientId, position, copyMode, null);
  }

  public void showCopyOptionsDialog(final int sequencerRow, final int clientId, final int position, final int copyMode,
                                     final OnDoneListener listener) {
    // The sequencer for this row and client. The position picker reads the lanes of its pattern at
    // position.
    final Sequencer sequencer = editor.getTrack(sequencerRow, clientId);
    // Each new options dialog starts from all positions, so a selection made in an earlier dialog
    // never carries over.
    checkedSlots = null;
    Resources res = getResources();
    final String caption = describePosition(sequencerRow, clientId, position, res);
    View contentView = LayoutInflater.from(activity).inflate(LayoutIds.copyOptionsDialog, null);
    // All six groups start hidden. The switch below shows one group again by clientId: 0
    // padOptions, 1 screenOptions, 2 sliderOptions, 3 presetOptions, 4 stepOptions.
    hideView(contentView.findViewById(ResourceIds2.padOptions));
    hideView(contentView.findViewById(ResourceIds2.screenOptions));
    hideView(contentView.findViewById(ResourceIds2.stepOptions));
    hideView(contentView.findViewById(ResourceIds2.sliderOptions));
    hideView(contentView.findViewById(ResourceIds2.presetOptions));
    hideView(contentView.findViewById(ResourceIds2.commonOptions));

    // One options object per dialog. Its defaults preset the boxes below, and
    // CopyOptionsClickListener writes the final box states back into it on OK.
    final CopyOptions options = new CopyOptions(true);
    View subContentView;
    switch (clientId) {
    case 0:  subContentView = contentView.findViewById(ResourceIds2.padOptions); break;
    case 1:  subContentView = contentView.findViewById(ResourceIds2.screenOptions); break;
    case 2:  subContentView = contentView.findViewById(ResourceIds2.sliderOptions); break;
    case 3:  subContentView = contentView.findViewById(ResourceIds2.presetOptions); break;
    case 4:  subContentView = contentView.findViewById(ResourceIds2.stepOptions); break;
    default: subContentView = null; break;
    }
    if (subContentView != null) {
      subContentView.setVisibility(View.VISIBLE);
    }
    // commonOptions is shown for every clientId, including values outside 0 to 4.
    contentView.findViewById(ResourceIds2.commonOptions).setVisibility(View.VISIBLE);

    final CheckBox cNoteOn = (CheckBox)contentView.findViewById(ResourceIds2.noteOnCheck);
    cNoteOn.setChecked(options.noteOn);

    final CheckBox cNoteOff = (CheckBox)contentView.findViewById(ResourceIds2.noteOffCheck);
    cNoteOff.setChecked(options.noteOff);

    final CheckBox cPan = (CheckBox)contentView.findViewById(ResourceIds2.panCheck);
    cPan.setChecked(options.pan);

    final CheckBox cModulation = (CheckBox)contentView.findViewById(ResourceIds2.modulationCheck);
    cModulation.setChecked(options.modulation);

    final CheckBox cPortamento = (CheckBox)contentView.findViewById(ResourceIds2.portamentoCheck);
    cPortamento.setChecked(options.portamento);

    final CheckBox cChorus = (CheckBox)contentView.findViewById(ResourceIds2.chorusCheck);
    cChorus.setChecked(options.chorus);

    final CheckBox cVolume = (CheckBox)contentView.findViewById(ResourceIds2.volumeCheck);
    cVolume.setChecked(options.volume);

    final CheckBox cFilter = (CheckBox)contentView.findViewById(ResourceIds2.filterCheck);
    cFilter.setChecked(options.filter);

    final CheckBox cEnvelope = (CheckBox)contentView.findViewById(ResourceIds2.envelopeCheck);
    cEnvelope.setChecked(options.envelope);

    final CheckBox cLfo = (CheckBox)contentView.findViewById(ResourceIds2.lfoCheck);
    cLfo.setChecked(options.lfo);

    final CheckBox cReverb = (CheckBox)contentView.findViewById(ResourceIds2.reverbCheck);
    cReverb.setChecked(options.reverb);

    final CheckBox cDelay = (CheckBox)contentView.findViewById(ResourceIds2.delayCheck);
    cDelay.setChecked(options.delay);

    final CheckBox cGate = (CheckBox)contentView.findViewById(ResourceIds2.gateCheck);
    cGate.setChecked(options.gate);

    final CheckBox cTuning = (CheckBox)contentView.findViewById(ResourceIds2.tuningCheck);
    cTuning.setChecked(options.tuning);

    final CheckBox cArp = (CheckBox)contentView.findViewById(ResourceIds2.arpCheck);
    cArp.setChecked(options.arp);

    final CheckBox cVelocity = (CheckBox)contentView.findViewById(ResourceIds2.velocityCheck);
    cVelocity.setChecked(options.velocity);

    final CheckBox cSustain = (CheckBox)contentView.findViewById(ResourceIds2.sustainCheck);
    cSustain.setChecked(options.sustain);

    final CheckBox cAftertouch = (CheckBox)contentView.findViewById(ResourceIds2.aftertouchCheck);
    cAftertouch.setChecked(options.aftertouch);

    final CheckBox cRelease = (CheckBox)contentView.findViewById(ResourceIds2.releaseCheck);
    cRelease.setChecked(options.release);

    // Select all and Select none change only the boxes. options changes only when OK reads them.
    contentView.findViewById(ResourceIds2.selectAllButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cNoteOn.setChecked(true);
        cNoteOff.setChecked(true);
        cPan.setChecked(true);
        cModulation.setChecked(true);
        cPortamento.setChecked(true);
        cChorus.setChecked(true);
        cVolume.setChecked(true);
        cFilter.setChecked(true);
        cEnvelope.setChecked(true);
        cLfo.setChecked(true);
        cReverb.setChecked(true);
        cDelay.setChecked(true);
        cGate.setChecked(true);
        cTuning.setChecked(true);
        cArp.setChecked(true);
        cVelocity.setChecked(true);
        cSustain.setChecked(true);
        cAftertouch.setChecked(true);
        cRelease.setChecked(true);
      }
    });

    contentView.findViewById(ResourceIds2.selectNoneButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cNoteOn.setChecked(false);
        cNoteOff.setChecked(false);
        cPan.setChecked(false);
        cModulation.setChecked(false);
        cPortamento.setChecked(false);
        cChorus.setChecked(false);
        cVolume.setChecked(false);
        cFilter.setChecked(false);
        cEnvelope.setChecked(false);
        cLfo.setChecked(false);
        cReverb.setChecked(false);
        cDelay.setChecked(false);
        cGate.setChecked(false);
        cTuning.setChecked(false);
        cArp.setChecked(false);
        cVelocity.setChecked(false);
        cSustain.setChecked(false);
        cAftertouch.setChecked(false);
        cRelease.setChecked(false);
      }
    });

    String title0 = null;
    String caption0 = null;
    final Spinner pDest = (Spinner)contentView.findViewById(ResourceIds2.destinationSpinner);
    // Only mode 0 fills and shows the destination spinner, starting on item 0. Modes other than 0,
    // 2 and 3 leave the title and the description null.
    switch (copyMode) {
    case 0:
      title0 = res.getString(ResourceIds4.copyTitleFormat, new Object[] {res.getString(ResourceIds4.copyAction), caption + ": "});
      caption0 = res.getString(ResourceIds4.copyDescription);
      ((TextView)contentView.findViewById(ResourceIds2.destinationLabel)).setVisibility(View.VISIBLE);
      pDest.setVisibility(View.VISIBLE);
      ArrayAdapter dropdownAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, getItems());
      dropdownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      pDest.setAdapter(dropdownAdapter);
      pDest.setSelection(0);
      break;
    case 3:
      title0 = res.getString(ResourceIds4.actionTitleFormat, res.getString(ResourceIds4.copyAction), caption + ": ");
      caption0 = res.getString(ResourceIds4.resetDescription);
      break;
    case 2:
      title0 = res.getString(ResourceIds4.applyTitleFormat, res.getString(ResourceIds4.copyAction), caption + ": ") + "s";
      caption0 = res.getString(ResourceIds4.applyDescription);
      break;
    }

    ((TextView)contentView.findViewById(ResourceIds2.descriptionText)).setText(caption0);

    final RadioButton rAll = (RadioButton)contentView.findViewById(ResourceIds2.allPositionsRadio);

    final RadioButton rSelect = (RadioButton)contentView.findViewById(ResourceIds2.selectPositionsRadio);
    // All clears checkedSlots and resets the Select label. Select opens the picker, which writes
    // checkedSlots and the label when OK is pressed.
    rAll.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        checkedSlots = null;
        rSelect.setText(res.getString(ResourceIds4.selectPositions));
      }
    });
    rSelect.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showPositionPicker(sequencer, position, caption, rAll, rSelect);
      }
    });

    final Button bExpand = (Button)contentView.findViewById(ResourceIds2.moreButton);
    // More reveals moreOptions, and also patternMoreOptions in copy mode, then hides itself, so it
    // works once per dialog.
    bExpand.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (copyMode == 0)
          contentView.findViewById(ResourceIds2.patternMoreOptions).setVisibility(View.VISIBLE);
        contentView.findViewById(ResourceIds2.moreOptions).setVisibility(View.VISIBLE);
        bExpand.setVisibility(View.GONE);
      }
    });

    // The icon is the warning only for reset (mode 3) and 0 otherwise. The listener receives every
    // box, so the box states are read only when OK is pressed.
    new DialogBuilder(activity).
      setTitle(title0).setIcon(copyMode == 3 ? Icons.warning : 0).
      setView(contentView).
      setPositiveButton(res.getString(ResourceIds4.ok), new CopyOptionsClickListener(this, options, cNoteOn, cNoteOff,
          cPan, cModulation, cPortamento, cChorus, cVolume, cFilter, cEnvelope, cLfo, cReverb, cDelay, cGate, cTuning,
          cArp, cVelocity, cSustain, cAftertouch, cRelease, copyMode, pDest, sequencerRow, clientId, position,
          contentView, listener, title0, res, caption)).setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).
    create().show();
  }

  /**
   * Shows a multiple-choice list of the source pattern's lanes, labelled from 1 as "Position n".
   * It preselects the current checkedSlots. On OK it stores the chosen 0-based indices back into
   * checkedSlots and into the Select label.
   */
  public void showPositionPicker(final Sequencer sequencer, final int position, final String caption, final RadioButton rAll, final RadioButton rSelect) {
    pendingPatternPositions = new ArrayList();
    CopySource pattern = sequencer.getPattern(position);
    final Resources res = getResources();
    String[] items = new String[pattern.lanes().length];
    // One row per lane; a row's index is the slot index that goes into checkedSlots.
    for (int i=0; i < pattern.lanes().length; i++) {
      items[i] = "Position " + (i + 1);
    }
    final ListView patternListView = new ListView(activity);
    patternListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    patternListView.setItemsCanFocus(false);
    patternListView.setFastScrollEnabled(false);
    patternListView.setCacheColorHint(0);
    patternListView.setAdapter(new CheckListAdapter(activity, LayoutIds.checkListItem, ResourceIds2.itemText, items));
    patternListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView parent, View view, int idx, long id) {
        // The list is rebuilt from the ListView's checked state on every tap, so it stays in
        // ascending index order with no duplicates.
        pendingPatternPositions.clear();
        SparseBooleanArray checked = patternListView.getCheckedItemPositions();
        for (int i=0; i < items.length; i++) {
          if (checked.get(i))
            pendingPatternPositions.add(Integer.valueOf(i));
        }
      }
    });

    // Prefilled with the earlier selection so that OK without any tap keeps it. The order then
    // follows checkedSlots, which is already ascending.
    if (checkedSlots != null) {
      for (int i=0; i < checkedSlots.length; i++) {
        int slot = checkedSlots[i];
        patternListView.setItemChecked(slot, true);
        pendingPatternPositions.add(Integer.valueOf(slot));
      }
    }

    new DialogBuilder(activity).
      setTitle(caption + ": " + res.getString(ResourceIds4.positions)).
      setView(patternListView).
      setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            ArrayList pendingPositions = pendingPatternPositions; 
            pendingPatternPositions = null;

            // With nothing checked, the picker falls back to all positions: checkedSlots becomes
            // null, All is checked again and a toast is shown.
            if (pendingPositions.isEmpty()) {
              checkedSlots = null;
              rAll.setChecked(true);
              rSelect.setChecked(false);
              rSelect.setText(res.getString(ResourceIds4.selectPositions));
              Toast.makeText(activity, res.getString(ResourceIds4.noPositionSelected), Toast.LENGTH_SHORT).show();
            }
            else {
              // Example: rows 0, 2 and 3 checked give slots {0, 2, 3} and the label suffix "
              // (1,3,4)", shown one-based.
              int[] slots = new int[pendingPositions.size()];
              for (int i=0; i < pendingPositions.size(); i++) {
                slots[i] = ((Integer) pendingPositions.get(i)).intValue();
              }
              StringBuffer sb = new StringBuffer();
              for (int i=0; i < slots.length; i++) {
                if (i > 0)
                  sb.append(',');
                int position = slots[i] + 1;
                sb.append(String.valueOf(position));
              }
              checkedSlots = slots;
              rSelect.setText(res.getString(ResourceIds4.selectPositions) + " (" + sb.toString() + ")");
            }
          }
        }).
      setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).setOnCancelListener(new DialogInterface.OnCancelListener() {
        // On cancel the radio returns to All only when there is no earlier selection. An existing
        // checkedSlots and its label stay as they were.
        public void onCancel(DialogInterface dialog) {
          if (checkedSlots == null) {
            rAll.setChecked(true);
            rSelect.setChecked(false);
            rSelect.setText(res.getString(ResourceIds4.selectPositions));
          }
        }
      }).show();
  }

  /**
   * Dialog that picks target steps out of Limits.patternSlots and, on OK, copies the source to each
   * checked step on a background task. The source positions come from slots as passed in.
   */
  public Dialog createStepDialog(final int sequencerRow, final int clientId, final int position, final String caption, final CopyOptions options, int[] slots) {
    // The returned dialog is not shown here; the caller shows it. The ticked rows become the
    // target slots given to pasteSteps.
    pendingStepPositions = new ArrayList();
    final int[] sourceSlots = slots;
    final Resources res = getResources();
    // One row per slot, Limits.patternSlots rows in all, so a row's index equals its target slot.
    String[] items = new String[Limits.patternSlots];
    for (int i=0; i < items.length; i++) {
      items[i] = stepLabel(i);
    }

    final ListView listView = new ListView(activity);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    listView.setItemsCanFocus(false);
    listView.setFastScrollEnabled(false);
    listView.setCacheColorHint(0);
    listView.setAdapter(new CheckListAdapter(activity, LayoutIds.checkListItem, ResourceIds2.itemText, items));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView parent, View view, int idx, long id) {
        // Rebuilt from the checked state on every tap, in ascending order.
        pendingStepPositions.clear();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i=0; i < items.length; i++) {
          if (checked.get(i))
            pendingStepPositions.add(Integer.valueOf(i));
        }
      }
    });

    return new DialogBuilder(activity).
      setTitle(res.getString(ResourceIds4.copyToStepsTitle, caption)).
      setView(listView).
      setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The options dialog hides first. An empty selection only shows a toast and copies
            // nothing.
            hideDialog();
            final ArrayList pendingPositions = pendingStepPositions; 
            pendingStepPositions = null;

            if (pendingPositions.isEmpty()) {
              Toast.makeText(activity, res.getString(ResourceIds4.noStepSelected), Toast.LENGTH_SHORT).show();
            }
            else {
              final int[] slots = new int[pendingPositions.size()];
              for (int i=0; i < pendingPositions.size(); i++) {
                slots[i] = ((Integer) pendingPositions.get(i)).intValue();
              }
              StringBuffer sb = new StringBuffer();
              for (int i=0; i < slots.length; i++) {
                if (i > 0)
                  sb.append(',');
                int position = slots[i];
                sb.append(stepLabel(position));
              }

              // One progress unit per chosen step. The callback below adds one each time it is
              // called, and finish runs after finishCopy.
              progressTimer.begin(pendingPositions.size());
              final ToastHandler handler = new ToastHandler(PatternCopyDialogs.this);
              BackgroundTasks.execute(3, new Runnable() {
                public void run() {
                  Callback complete = new Callback() {
                    public void onComplete() {
                      progressTimer.advance(1);
                    }
                  };
                  // Same order as every copy path here: flushTracks, applyCopyOptions for the
                  // source, copySlots for the targets, then finishCopy.
                  editor.flushTracks();
                  editor.beginCopy(sequencerRow, clientId, position, options, sourceSlots);
                  editor.pasteSteps(slots, complete);
                  
                  // The result text, with the chosen steps' stepLabel values joined by commas,
                  // goes to ToastHandler before finishCopy.
                  Message message = new Message();
                  message.what = 0;
                  message.obj = res.getString(ResourceIds4.copiedToSteps, caption, sb.toString());
                  handler.sendMessage(message);
                  
                  editor.finishCopy(sequencerRow, clientId);
                  System.gc();
                  System.gc();
                  progressTimer.finish();
                }
              });
            }
          }
        }).
      setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).
    create();
  }

  /**
   * Dialog that picks whole target patterns. Each of the Limits.patternSlots / 16 entries stands for
   * 16 consecutive slots.
   */
  public Dialog createPatternDialog(final int sequencerRow, final int clientId, final int position, final String caption, final CopyOptions options, int[] slots) {
    // The returned dialog is not shown here. The entry count uses integer division, so slots past
    // the last full group of 16 get no entry.
    pendingPatternIndices = new ArrayList();
    final int[] sourceSlots = slots;
    String title;
    Resources res = getResources();
    String[] items = new String[Limits.patternSlots / 16];
    // Entry i stands for slots 16*i to 16*i+15 and is labelled patternLabel(i).
    for (int i=0; i < items.length; i++) {
      items[i] = patternLabel(i);
    }

    final ListView listView = new ListView(activity);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    listView.setItemsCanFocus(false);
    listView.setFastScrollEnabled(false);
    listView.setCacheColorHint(0);

    final String[] items0 = items;
    listView.setAdapter(new CheckListAdapter(activity, LayoutIds.checkListItem, ResourceIds2.itemText, items0));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView parent, View view, int idx, long id) {
        // Rebuilt from the checked state on every tap, in ascending order.
        pendingPatternIndices.clear();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i=0; i < items0.length; i++) {
          if (checked.get(i))
            pendingPatternIndices.add(Integer.valueOf(i));
        }
      }
    });

    title = res.getString(ResourceIds4.copyToPatternsTitle, caption);
    final Resources res0 = res;

    return new DialogBuilder(activity).
      setTitle(title).
      setView(listView).
      setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The options dialog hides first. When no pattern is ticked, only a toast follows.
            hideDialog();
            final ArrayList pendingIndices = pendingPatternIndices; 
            pendingPatternIndices = null;

            if (pendingIndices.isEmpty()) {
              Toast.makeText(activity, res0.getString(ResourceIds4.noPatternSelected), Toast.LENGTH_SHORT).show();
            }
            else {
              // each selected pattern covers 16 consecutive slots
              int total = pendingIndices.size() * 16;
              final int[] slots = new int[total];
              int slot = 0;
              // Example: patterns 1 and 3 ticked give a total of 32 and the slots 16 to 31
              // followed by 48 to 63.
              for (int i=0; i < pendingIndices.size(); i++) {
                int pattern = ((Integer) pendingIndices.get(i)).intValue();
                for (int base=pattern * 16, end=(pattern + 1) * 16; base < end; base++)
                  slots[slot++] = base;
              }
              StringBuffer sb = new StringBuffer();
              for (int i=0; i < pendingIndices.size(); i++) {
                if (i > 0)
                  sb.append(',');
                int idx = ((Integer) pendingIndices.get(i)).intValue();
                sb.append(patternLabel(idx));
              }

              // Progress counts slots, not patterns: two patterns give 32 units.
              progressTimer.begin(total);
              final ToastHandler handler = new ToastHandler(PatternCopyDialogs.this);
              // Same order of calls as the step dialog, with sourceSlots as the source and the
              // expanded slot list as the targets.
              BackgroundTasks.execute(3, new Runnable() {
                public void run() {
                  Callback complete = new Callback() {
                    public void onComplete() {
                      progressTimer.advance(1);
                    }
                  };
                  editor.flushTracks();
                  editor.beginCopy(sequencerRow, clientId, position, options, sourceSlots);
                  editor.pasteSteps(slots, complete);
                  
                  Message message = new Message();
                  message.what = 0;
                  message.obj = res0.getString(ResourceIds4.copiedToPatterns, caption, sb.toString());
                  handler.sendMessage(message);
                  
                  editor.finishCopy(sequencerRow, clientId);
                  System.gc();
                  System.gc();
                  progressTimer.finish();
                }
              });
            }
          }
        }).
      setNegativeButton(res0.getString(ResourceIds4.cancel), DialogListeners.CANCEL).
    create();
  }


  /**
   * Shows the message text as a short toast for what 0 and ignores other codes. The weak reference
   * lets the dialogs helper be collected while a copy still runs; once it is gone, messages are
   * dropped.
   */
  public static class ToastHandler extends BaseHandler {
    public final WeakReference ownerRef;

    public ToastHandler(PatternCopyDialogs dialogHelper) {
      ownerRef = new WeakReference(dialogHelper);
    }

    public void handleMessage(Message message) {
      PatternCopyDialogs dialogHelper = (PatternCopyDialogs) ownerRef.get();
      if (dialogHelper != null) {
        switch (message.what) {
        case 0:
          Toast.makeText(dialogHelper.activity, (String) message.obj, Toast.LENGTH_SHORT).show();
          break;
        }
      }
    }
  }
}
