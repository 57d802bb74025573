/*
 * Shows scene dialogs for the editor: a confirmation that stops playback and clears a row, and a
 * copy-options dialog whose nineteen checkboxes map onto one CopyOptions object. The mode argument
 * picks the action: 0 copies to top right, 2 saves as a template, and 3 asks again, then copies.
 * On OK, playback is stopped, the checkbox states are written into CopyOptions, and the chosen
 * editor action runs after hideDialog and flushTracks. Modes 0 and 2 then post a 50 ms delayed
 * runnable that calls onDone if the editor is idle, and shows either a notice or a toast depending
 * on a stored preference.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.gstompercommon.GprdBaseActivity;

public class SceneCopyDialog extends DialogHelperBase {
  /**
   * Passes the activity, timer and done listener straight to the base class.
   */
  public SceneCopyDialog(GprdBaseActivity activity, ProgressTimer t, OnDoneListener onDone) {
    super(activity, t, onDone);
  }

  /**
   * The title is scene_action_ttl formatted with the part label and the row label followed by ":
   * ", and the confirm dialog adds "?" to it.
   */
  public void showConfirmDialog(int row) {
    Resources res = getResources();

    String rowS = getRowLabel(row);
    // The same text serves as both title and base message, so changing the string resource changes
    // the title.
    String msg = res.getString(R.string.scene_action_ttl, res.getString(R.string.scene_part_label), rowS + ": ");
    String title = msg;

    new DialogBuilder(activity)
      .setTitle(title + "?")
      .setIcon(Icons.alert)
      .setMessage(res.getString(R.string.delete_clear_scene_msg, res.getString(R.string.delete_clear_scene_detail)))
      .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          // Order matters: hideDialog and setPlayback come before flushTracks, the clear happens
          // inside the edit, and refreshViews runs last so the views show the emptied row.
          hideDialog();
          editor.setPlayback(false, true);
          editor.flushTracks();
          editor.clearScene(row);
          editor.refreshViews();
        }
      })
      .setNegativeButton(res.getString(R.string.btn_cancel), DialogListeners.CANCEL)
      .show();
  }

  /**
   * Passes a null onDone, so the delayed runnables in modes 0 and 2 never call back.
   */
  public void showCopyDialog(final int sceneIndex, String sceneName, int mode) {
    showCopyOptionsDialog(sceneIndex, sceneName, mode, null);
  }

  /**
   * sceneName appears only in titles, notices and toasts; sceneIndex is what the editor acts on.
   */
  public void showCopyOptionsDialog(final int sceneIndex, String sceneName, final int mode, final OnDoneListener onDone) {
    Resources res = getResources();
    LayoutInflater li = LayoutInflater.from(activity);
    final View v = li.inflate(LayoutIds.dialog_copy_scene, null);
    prepareView(v.findViewById(ResourceIds2.txt_copy_header));
    prepareView(v.findViewById(ResourceIds2.txt_copy_subheader));
    prepareView(v.findViewById(ResourceIds2.txt_copy_footer));

    // The initial checkbox states are read from this object's fields, and on OK the same object is
    // overwritten and handed to the editor.
    final CopyOptions copyOptionsToModify = new CopyOptions(true);
    // Checkboxes map to fields by position, not by name: chk_controller drives noteOff,
    // chk_effect_match drives pan, and so on. The OK handler must keep exactly the same pairing,
    // or options will swap.
    final CheckBox chk_note = (CheckBox) v.findViewById(ResourceIds2.chk_note);
    chk_note.setChecked(copyOptionsToModify.noteOn);
    final CheckBox chk_controller = (CheckBox) v.findViewById(ResourceIds2.chk_controller);
    chk_controller.setChecked(copyOptionsToModify.noteOff);

    final CheckBox chk_effect_match = (CheckBox) v.findViewById(ResourceIds2.chk_effect_match);
    chk_effect_match.setChecked(copyOptionsToModify.pan);
    final CheckBox chk_effect_dynamics = (CheckBox) v.findViewById(ResourceIds2.chk_effect_dynamics);
    chk_effect_dynamics.setChecked(copyOptionsToModify.modulation);
    final CheckBox chk_effect_mud = (CheckBox) v.findViewById(ResourceIds2.chk_effect_mud);
    chk_effect_mud.setChecked(copyOptionsToModify.portamento);
    final CheckBox chk_effect_delay = (CheckBox) v.findViewById(ResourceIds2.chk_effect_delay);
    chk_effect_delay.setChecked(copyOptionsToModify.chorus);
    final CheckBox chk_effect_vst = (CheckBox) v.findViewById(ResourceIds2.chk_effect_vst);
    chk_effect_vst.setChecked(copyOptionsToModify.volume);
    final CheckBox chk_pad_sync = (CheckBox) v.findViewById(ResourceIds2.chk_pad_sync);
    chk_pad_sync.setChecked(copyOptionsToModify.filter);
    final CheckBox chk_pad_scene_trig = (CheckBox) v.findViewById(ResourceIds2.chk_pad_scene_trig);
    chk_pad_scene_trig.setChecked(copyOptionsToModify.envelope);
    final CheckBox chk_pad_restart = (CheckBox) v.findViewById(ResourceIds2.chk_pad_restart);
    chk_pad_restart.setChecked(copyOptionsToModify.lfo);
    final CheckBox chk_pad_layer = (CheckBox) v.findViewById(ResourceIds2.chk_pad_layer);
    chk_pad_layer.setChecked(copyOptionsToModify.reverb);
    final CheckBox chk_pad_oneshot = (CheckBox) v.findViewById(ResourceIds2.chk_pad_oneshot);
    chk_pad_oneshot.setChecked(copyOptionsToModify.delay);

    final CheckBox chk_arp_note = (CheckBox) v.findViewById(ResourceIds2.chk_arp_note);
    chk_arp_note.setChecked(copyOptionsToModify.gate);
    final CheckBox chk_arp_gesture = (CheckBox) v.findViewById(ResourceIds2.chk_arp_gesture);
    chk_arp_gesture.setChecked(copyOptionsToModify.tuning);
    final CheckBox chk_pedal = (CheckBox) v.findViewById(ResourceIds2.chk_pedal);
    chk_pedal.setChecked(copyOptionsToModify.arp);
    final CheckBox chk_grid_note = (CheckBox) v.findViewById(ResourceIds2.chk_grid_note);
    chk_grid_note.setChecked(copyOptionsToModify.velocity);
    final CheckBox chk_grid_restart = (CheckBox) v.findViewById(ResourceIds2.chk_grid_restart);
    chk_grid_restart.setChecked(copyOptionsToModify.sustain);
    final CheckBox chk_loop_scene_scene = (CheckBox) v.findViewById(ResourceIds2.chk_loop_scene_scene);
    chk_loop_scene_scene.setChecked(copyOptionsToModify.aftertouch);
    final CheckBox chk_loop_scene_pad = (CheckBox) v.findViewById(ResourceIds2.chk_loop_scene_pad);
    chk_loop_scene_pad.setChecked(copyOptionsToModify.release);

    // Select all and deselect all each touch all 19 boxes. A new box must be added to both
    // listeners, to the initial setup and to the OK handler.
    final View btn_select_all = v.findViewById(ResourceIds2.btn_select_all);

    // onClickListener to set all checkboxes to checked
    btn_select_all.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        chk_note.setChecked(true);
        chk_controller.setChecked(true);
        chk_effect_match.setChecked(true);
        chk_effect_dynamics.setChecked(true);
        chk_effect_mud.setChecked(true);
        chk_effect_delay.setChecked(true);
        chk_effect_vst.setChecked(true);
        chk_pad_sync.setChecked(true);
        chk_pad_scene_trig.setChecked(true);
        chk_pad_restart.setChecked(true);
        chk_pad_layer.setChecked(true);
        chk_pad_oneshot.setChecked(true);
        chk_arp_note.setChecked(true);
        chk_arp_gesture.setChecked(true);
        chk_pedal.setChecked(true);
        chk_grid_note.setChecked(true);
        chk_grid_restart.setChecked(true);
        chk_loop_scene_scene.setChecked(true);
        chk_loop_scene_pad.setChecked(true);
      }
    });

    final View btnDeselectAll = v.findViewById(ResourceIds2.btn_deselect_all);

    // onClickListener to set all checkboxes to unchecked
    btnDeselectAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        chk_note.setChecked(false);
        chk_controller.setChecked(false);
        chk_effect_match.setChecked(false);
        chk_effect_dynamics.setChecked(false);
        chk_effect_mud.setChecked(false);
        chk_effect_delay.setChecked(false);
        chk_effect_vst.setChecked(false);
        chk_pad_sync.setChecked(false);
        chk_pad_scene_trig.setChecked(false);
        chk_pad_restart.setChecked(false);
        chk_pad_layer.setChecked(false);
        chk_pad_oneshot.setChecked(false);
        chk_arp_note.setChecked(false);
        chk_arp_gesture.setChecked(false);
        chk_pedal.setChecked(false);
        chk_grid_note.setChecked(false);
        chk_grid_restart.setChecked(false);
        chk_loop_scene_scene.setChecked(false);
        chk_loop_scene_pad.setChecked(false);
      }
    });

    // icn is never changed, so modes 0 and 2 get icon 0 and only mode 3 gets the alert icon.
    String title = null;
    int icn = 0;
    String descr = null;

    // Any other mode leaves title and descr null; OK then only stops playback and reads the boxes.
    switch (mode) {
      case 0:
        // copy scene to top right
        title = res.getString(R.string.menu_scene_copy_auto, res.getString(R.string.song_scene), sceneName + ": ");
        descr = res.getString(R.string.ttl_copy_scene_to_top_right_descr);
        break;
      case 2:
        // save scene as template
        title = res.getString(R.string.menu_scene_template_save, res.getString(R.string.song_scene), sceneName + ": ") + "s";
        descr = res.getString(R.string.save_scene_template_descr);
        break;
      case 3:
        // copy scene to ...
        title = res.getString(R.string.scene_action_ttl, res.getString(R.string.song_scene), sceneName + ": ");
        descr = res.getString(R.string.copy_scene_to_descr);
        break;
    }
    ((TextView) v.findViewById(ResourceIds2.txt_description)).setText(descr);

    // The reveal works one way only: the advanced layout becomes visible and the button disappears
    // for the rest of the dialog.
    final Button btn_advanced_info = (Button) v.findViewById(ResourceIds2.btn_advanced_info);
    btn_advanced_info.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        v.findViewById(ResourceIds2.layout_advanced_info).setVisibility(View.VISIBLE);
        btn_advanced_info.setVisibility(View.GONE);
      }
    });

    // A final copy, so the anonymous listeners and runnables can capture the title.
    final String dialogTitle = title;

    new DialogBuilder(activity)
      .setTitle(title)
      .setIcon((mode == 3 ? Icons.alert : icn))
      .setView(v)
      .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          // Playback is stopped in every mode before anything else, including mode 3, where the
          // second dialog may still be cancelled.
          editor.setPlayback(false, true);

          // The states are copied back into the same CopyOptions, using the same box-to-field
          // pairing as the setup.
          copyOptionsToModify.noteOn = chk_note.isChecked();
          copyOptionsToModify.noteOff = chk_controller.isChecked();
          copyOptionsToModify.pan = chk_effect_match.isChecked();
          copyOptionsToModify.modulation = chk_effect_dynamics.isChecked();
          copyOptionsToModify.portamento = chk_effect_mud.isChecked();
          copyOptionsToModify.chorus = chk_effect_delay.isChecked();
          copyOptionsToModify.volume = chk_effect_vst.isChecked();
          copyOptionsToModify.filter = chk_pad_sync.isChecked();
          copyOptionsToModify.envelope = chk_pad_scene_trig.isChecked();
          copyOptionsToModify.lfo = chk_pad_restart.isChecked();
          copyOptionsToModify.reverb = chk_pad_layer.isChecked();
          copyOptionsToModify.delay = chk_pad_oneshot.isChecked();
          copyOptionsToModify.gate = chk_arp_note.isChecked();
          copyOptionsToModify.tuning = chk_arp_gesture.isChecked();
          copyOptionsToModify.arp = chk_pedal.isChecked();
          copyOptionsToModify.velocity = chk_grid_note.isChecked();
          copyOptionsToModify.sustain = chk_grid_restart.isChecked();
          copyOptionsToModify.aftertouch = chk_loop_scene_scene.isChecked();
          copyOptionsToModify.release = chk_loop_scene_pad.isChecked();

          switch (mode) {
            case 0:
              // copy scene to top right
              hideDialog();
              editor.flushTracks();
              editor.copySceneToTopRight(sceneIndex, copyOptionsToModify);

              // After 50 ms, onDone runs only if the editor is not busy at that moment; there is
              // no retry, so a busy editor skips it. The preference defaults to true, and its key
              // is passed to showNotice.
              v.postDelayed(new Runnable() {
                public void run() {
                  if (!editor.isBusy() && onDone != null) {
                    onDone.onDone();
                  }
                  final boolean showOnCopyToScene = PreferenceStore.get(activity).getBoolean("showDestDlgOnSceneCopy", true);
                  if (showOnCopyToScene) {
                    DialogActions.showNotice(activity, dialogTitle, res.getString(R.string.ttl_load_scene_template_descr2, sceneName), "showDestDlgOnSceneCopy");
                  } else {
                    Toast.makeText(activity, res.getString(R.string.copy_scene_to_top_right_done, sceneName), Toast.LENGTH_SHORT).show();
                  }
                }
              }, 50);

              break;
            case 2:
              // save scene as template
              hideDialog();
              editor.flushTracks();
              editor.saveSceneAsTemplate(sceneIndex, copyOptionsToModify);

              v.postDelayed(new Runnable() {
                public void run() {
                  if (!editor.isBusy() && onDone != null) {
                    onDone.onDone();
                  }
                  final boolean showOnCopyToScene = PreferenceStore.get(activity).getBoolean("showDestDlgOnSceneCopy", true);
                  if (showOnCopyToScene) {
                    DialogActions.showNotice(activity, dialogTitle, res.getString(R.string.selTemplate, sceneName), "showDestDlgOnSceneCopy");
                  } else {
                    Toast.makeText(activity, res.getString(R.string.copy_scene_template_done, sceneName), Toast.LENGTH_SHORT).show();
                  }
                }
              }, 50);

              break;
            case 3:
              // copy scene to ...
              new DialogBuilder(activity)
                      .setTitle(dialogTitle + "?")
                      .setIcon(Icons.alert)
                      .setMessage(res.getString(R.string.copy_scene_to_msg))
                      .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                          hideDialog();
                          // Flushes before copying and refreshes views afterwards, so the target
                          // shows the copied scene.
                          editor.flushTracks();
                          editor.copySceneTo(sceneIndex, copyOptionsToModify);
                          editor.refreshViews();
                        }
                      })
                      .setNegativeButton(res.getString(R.string.btn_cancel), DialogListeners.CANCEL)
                      .show();
              break;
          }
        }
      })
      .setNegativeButton(res.getString(R.string.btn_cancel), DialogListeners.CANCEL).create().show();
  }
}
