/*
 * Builds the main menu and the dialogs of a parameter screen that act on the tracks held in
 * settings, calling resetLinks, paste, initialize, applySource, reset or clear on each track's
 * active pattern. showMainMenu opens the menu, and each of its buttons starts one flow. Each
 * multi-select flow labels its rows as a fixed number per instrument track, then per audio track,
 * then some global rows. It gathers the checked positions into the shared selectedIndices, shows a
 * confirmation listing the picked labels, and on OK turns each row index back into a track and a
 * numeric group code. Every change is followed by settings.markModified(), and confirmations call
 * dismissDialog to close the menu held in the dialog field. The master-track row is gated by
 * Limits.bpmAutomationAllowed, which a prompt can switch on and persist.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomPaddingToggleButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.util.ArrayList;

/**
 * Track counts and labels in the multi-select dialogs are read from settings.instrumentTracks and
 * settings.audioTracks when each dialog is built and captured in final locals. A dialog therefore
 * keeps that layout and those arrays even if settings changes while it is open.
 */
public abstract class ParamDialogs extends BaseScreen {

    /**
     * Raw list of Integer row positions checked in the multi-select dialog built most recently.
     * Each multi-select builder replaces it with an empty list, and each item click rebuilds it
     * from the ListView. The first OK handler takes it and sets the field to null, so a second OK
     * on the same dialog returns early. The item listeners read the field, not a local, so
     * building a second list dialog redirects the first dialog's clicks into the new list.
     */
    public ArrayList selectedIndices;

    /**
     * Main menu dialog while it is showing, otherwise null. showMainMenu sets it and its dismiss
     * listener clears it. dismissDialog closes it, which is how confirmation handlers close the
     * menu behind them.
     */
    public Dialog dialog = null;

    /**
     * Passes the activity and type straight to BaseScreen. No dialog is built until a menu action
     * asks for one.
     */
    public ParamDialogs(GprdBaseActivity activity, int type) {
        super(activity, type);
    }

    /**
     * Builds the resetLinks selection dialog with two rows per track (amp suffix, then mod suffix)
     * and three global rows. OK opens a confirmation, and confirming calls resetLinks on each
     * picked target. Example with 4 instrument and 2 audio tracks: 15 rows. Row 9 is audio track 0
     * and passes 2. Row 13 is global row 1 and calls resetLinks(1) on the control track's
     * LfoModule.
     */
    public Dialog createResetDialog() {
        // The list is created before the early return below, so even the disabled case leaves the
        // field as a fresh empty list.
        this.selectedIndices = new ArrayList();
        final Resources localResources = getResources();
        // When linkResetDisabled is set, the user gets only a message dialog with a Cancel button
        // and no list, and nothing is reset.
        if (AppFlags2.linkResetDisabled) {
            return new DialogBuilder(this.activity).setTitle(localResources.getString(R.string.title_reset_linked_disabled)).setMessage(localResources.getString(R.string.msg_selset_reset)).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).create();
        }
        AbstractSequencer localSequencer = this.settings;
        final Sequencer[] arrayOfSequencer1 = localSequencer.instrumentTracks;
        final Sequencer[] arrayOfSequencer2 = localSequencer.audioTracks;
        // Counts come from the live track arrays, not from Limits, and are final so the nested
        // listeners decode indices with the same layout that sized the label array.
        final int instrumentCount = arrayOfSequencer1.length;
        final int audioCount = arrayOfSequencer2.length;
        // Both suffixes are formatted once and then appended to every track name and to the global
        // label.
        String str1 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_amp_env_params));
        String str2 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_mod_env_params));
        // two entries per track, followed by three global entries
        final String[] arrayOfString = new String[(instrumentCount + audioCount) * 2 + 3];
        // j moves two slots per track. After both loops it equals (instrumentCount + audioCount) *
        // 2, the first global slot.
        int j = 0;
        for (int i = 0; i < instrumentCount; i++) {
            arrayOfString[j] = NoteNameFormatter.instrumentName(i) + str1;
            arrayOfString[j + 1] = NoteNameFormatter.instrumentName(i) + str2;
            j += 2;
        }
        for (int i = 0; i < audioCount; i++) {
            arrayOfString[j] = NoteNameFormatter.audioName(i) + str1;
            arrayOfString[j + 1] = NoteNameFormatter.audioName(i) + str2;
            j += 2;
        }
        // Global slot 0 is the row later routed to the master track's pattern. Slots 1 and 2 reuse
        // the amp and mod suffixes after the global label and go to the control track's LfoModule.
        arrayOfString[j] = localResources.getString(R.string.label_selset_is_globalsth);
        String str3 = localResources.getString(R.string.label_is_global);
        arrayOfString[j + 1] = str3 + str1;
        arrayOfString[j + 2] = str3 + str2;

        final ListView localListView = new ListView(this.activity);
        // With multiple choice, the ListView keeps the checked state itself, and the click
        // listener reads it back through getCheckedItemPositions.
        localListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        localListView.setItemsCanFocus(false);
        localListView.setFastScrollEnabled(false);
        localListView.setCacheColorHint(0);
        // The adapter shows the same array whose indices the confirmation decodes, so label order
        // and the index arithmetic below must change together.
        localListView.setAdapter(new CheckListAdapter(this.activity, R.layout.select_setting_item, R.id.linked_item_label, arrayOfString));
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong) {
                // The whole selection is rebuilt on every click instead of toggling only the
                // clicked row, so the list matches the checked state in ascending row order. If an
                // earlier OK nulled the field, clear() throws and the catch leaves the field null.
                try {
                    ParamDialogs.this.selectedIndices.clear();
                    SparseBooleanArray selectedPos = localListView.getCheckedItemPositions();
                    for (int i = 0; i < arrayOfString.length; i++) {
                        if (selectedPos.get(i)) {
                            ParamDialogs.this.selectedIndices.add(Integer.valueOf(i));
                        }
                    }
                } catch (NullPointerException localNullPointerException) {
                }
            }
        });
        // The positive button applies nothing itself. It checks the selection and then opens a
        // second, confirming dialog.
        return new DialogBuilder(this.activity).setTitle(localResources.getString(R.string.title_reset_linked_settings)).setView(localListView).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                // The list is taken and the field nulled before any other step, so a repeated OK
                // on this dialog finds null and returns.
                ArrayList localArrayList = ParamDialogs.this.selectedIndices;
                ParamDialogs.this.selectedIndices = null;
                if (localArrayList == null) {
                    return;
                }
                // With nothing checked, the main menu is closed and a short toast replaces the
                // confirmation.
                if (localArrayList.isEmpty()) {
                    ParamDialogs.this.dismissDialog();
                    Toast.makeText(ParamDialogs.this.activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The selection is copied to a final int array so the confirmation listener keeps
                // it even after another dialog replaces selectedIndices.
                final int[] arrayOfInt = new int[localArrayList.size()];
                for (int i = 0; i < localArrayList.size(); i++) {
                    arrayOfInt[i] = (Integer) localArrayList.get(i);
                }
                // Each picked label is appended after a newline, so every label sits on its own
                // line in the message template.
                StringBuffer localStringBuffer = new StringBuffer();
                for (int i = 0; i < arrayOfInt.length; i++) {
                    localStringBuffer.append('\n');
                    localStringBuffer.append(arrayOfString[arrayOfInt[i]]);
                }
                new DialogBuilder(ParamDialogs.this.activity).setTitle(localResources.getString(R.string.title_reset_linked_confirm) + "?").setMessage(localResources.getString(R.string.msg_reset_selset, localStringBuffer.toString())).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int) {
                        // The main menu is closed first, and then each picked row is applied in
                        // ascending order.
                        ParamDialogs.this.dismissDialog();
                        for (int n = 0; n < arrayOfInt.length; n++) {
                            int index = arrayOfInt[n];
                            // Rows come in pairs per track, so index / 2 is the track slot and
                            // index % 2 picks the amp (even) or mod (odd) row. Slots past the last
                            // audio track are global rows.
                            int track = index / 2;
                            if (track > instrumentCount + audioCount - 1) {
                                // Subtracting all track rows leaves 0, 1 or 2. With 4 instrument
                                // and 2 audio tracks, row 14 gives 14 - 12 = 2, which resets links
                                // 0 on the control track.
                                int globalIndex = index - (instrumentCount + audioCount) * 2;
                                if (globalIndex == 0) {
                                    // When the flag is off, a prompt offers to enable the feature.
                                    // show() returns at once, so the loop carries on with the
                                    // other rows, and the master row is reset only if that prompt
                                    // is accepted later.
                                    if (Limits.bpmAutomationAllowed) {
                                        ((MasterPattern) ParamDialogs.this.settings.masterTrack.activePattern).resetLinks(0);
                                        ParamDialogs.this.settings.markModified();
                                    } else {
                                        new DialogBuilder(ParamDialogs.this.activity).setTitle(localResources.getString(R.string.title_enable_feature, localResources.getString(R.string.cmnwd_has_bpm_automation))).setMessage(localResources.getString(R.string.msg_enable_bpmautomation, localResources.getString(R.string.label_selset_is_globalsth), localResources.getString(R.string.cmnwd_has_bpm_automation))).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface paramAnonymous3DialogInterface, int paramAnonymous3Int) {
                                                PreferenceStore.PreferencesAccess localAccess = PreferenceStore.get(ParamDialogs.this.activity);
                                                // The flag is set in memory and then stored under
                                                // allwBpmAutomation. The master pattern is looked up
                                                // only now, when the prompt is accepted, so the
                                                // reset goes to whichever pattern is active at that
                                                // moment.
                                                Limits.bpmAutomationAllowed = true;
                                                PreferenceStore.PreferencesAccess.Editor localEditor = localAccess.edit();
                                                localEditor.putBoolean("allwBpmAutomation", Limits.bpmAutomationAllowed);
                                                localEditor.save();
                                                ((MasterPattern) ParamDialogs.this.settings.masterTrack.activePattern).resetLinks(0);
                                                ParamDialogs.this.settings.markModified();
                                            }
                                        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
                                    }
                                } else if (globalIndex == 1) {
                                    ((LfoModule) ParamDialogs.this.settings.controlTrack.activePattern).resetLinks(1);
                                    ParamDialogs.this.settings.markModified();
                                } else if (globalIndex == 2) {
                                    ((LfoModule) ParamDialogs.this.settings.controlTrack.activePattern).resetLinks(0);
                                    ParamDialogs.this.settings.markModified();
                                }
                            } else if (track > instrumentCount - 1) {
                                // Audio rows: an even index passes 1 and an odd index passes 2.
                                // With 4 instrument tracks, row 8 is audio track 0 and passes 1.
                                int value = index % 2 != 0 ? 2 : 1;
                                ((ChannelDevice) arrayOfSequencer2[track - instrumentCount].activePattern).resetLinks(value);
                                ParamDialogs.this.settings.markModified();
                            } else {
                                // Instrument rows: an even index passes 27 and an odd index passes
                                // 2. Row 3 is instrument track 1 and passes 2.
                                int value = index % 2 == 0 ? 27 : 2;
                                ((DeviceSlot) arrayOfSequencer1[track].activePattern).resetLinks(value);
                                ParamDialogs.this.settings.markModified();
                            }
                        }
                    }
                }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).create();
    }

    /**
     * Builds a single-choice list with one row per instrument, one per audio track and one global
     * row. A pick opens the reset or the clear confirmation for that target, depending on isReset.
     * Row counts come from Limits.instrumentCount and Limits.audioCount.
     */
    public Dialog createResetChoiceDialog(final boolean isReset) {
        Resources localResources = getResources();
        final int instrumentCount = Limits.instrumentCount;
        final int audioCount = Limits.audioCount;
        String[] arrayOfString = new String[instrumentCount + audioCount + 1];
        for (int i = 0; i < instrumentCount; i++) {
            arrayOfString[i] = NoteNameFormatter.instrumentName(i);
        }
        for (int i = 0; i < audioCount; i++) {
            arrayOfString[i + instrumentCount] = NoteNameFormatter.audioName(i);
        }
        arrayOfString[instrumentCount + audioCount] = localResources.getString(R.string.label_is_global);
        return new DialogBuilder(this.activity).setTitle(localResources.getString(isReset ? R.string.title_selset_reset_choose : R.string.title_selset_clear_choose)).setAdapter(new CheckListAdapter(this.activity, R.layout.select_item, R.id.label, arrayOfString), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Turns the row into at most one of instrumentIndex and audioIndex and leaves the
                // other at -1, while both at -1 means the global row. With 4 instrument and 2
                // audio tracks, which 2 stays instrument 2, which 5 gives audio 1 and which 6
                // gives global.
                int instrumentIndex = which;
                int audioIndex;
                if (which > audioCount + instrumentCount - 1) {
                    audioIndex = -1;
                    instrumentIndex = -1;
                } else if (which > instrumentCount - 1) {
                    audioIndex = which - instrumentCount;
                    instrumentIndex = -1;
                } else {
                    audioIndex = -1;
                }
                // Instrument is checked first, then audio, then global. Each branch returns after
                // showing its dialog, so only one follow-up dialog opens per pick.
                if (instrumentIndex != -1) {
                    if (isReset) {
                        ParamDialogs.this.createResetItemDialog(instrumentIndex).show();
                        return;
                    }
                    ParamDialogs.this.createClearItemDialog(instrumentIndex).show();
                    return;
                }
                if (audioIndex != -1) {
                    if (isReset) {
                        ParamDialogs.this.createResetSecondaryDialog(audioIndex).show();
                        return;
                    }
                    ParamDialogs.this.createClearSecondaryDialog(audioIndex).show();
                    return;
                }
                if (isReset) {
                    ParamDialogs.this.createResetGlobalDialog().show();
                    return;
                }
                ParamDialogs.this.createClearGlobalDialog().show();
            }
        }).create();
    }

    /**
     * Builds the paste dialog with three rows per track (amp, mod and fx suffixes) and four global
     * rows, applied after a confirmation. Example with 4 instrument and 2 audio tracks: 22 rows.
     * Row 14 is audio track 0 with remainder 2 and calls paste(3). Row 19 is global row 1 and
     * pastes code 0 into the envelope track's main lane.
     */
    public Dialog createSettingsSelectDialog() {
        this.selectedIndices = new ArrayList();
        final Resources localResources = getResources();
        AbstractSequencer localSequencer = this.settings;
        final Sequencer[] arrayOfSequencer1 = localSequencer.instrumentTracks;
        final Sequencer[] arrayOfSequencer2 = localSequencer.audioTracks;
        // The track arrays and their lengths are captured final, so the paste loop indexes the
        // same arrays that produced the labels.
        final int instrumentCount = arrayOfSequencer1.length;
        final int audioCount = arrayOfSequencer2.length;
        String str1 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_amp_env_params));
        String str2 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_mod_env_params));
        String str3 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_fx_params));
        // three entries per track, followed by four global entries
        final String[] arrayOfString = new String[(instrumentCount + audioCount) * 3 + 4];
        // m moves three slots per track and ends at (instrumentCount + audioCount) * 3, the first
        // of four global slots.
        int m = 0;
        for (int k = 0; k < instrumentCount; k++) {
            arrayOfString[m] = NoteNameFormatter.instrumentName(k) + str1;
            arrayOfString[m + 1] = NoteNameFormatter.instrumentName(k) + str2;
            arrayOfString[m + 2] = NoteNameFormatter.instrumentName(k) + str3;
            m += 3;
        }
        for (int k = 0; k < audioCount; k++) {
            arrayOfString[m] = NoteNameFormatter.audioName(k) + str1;
            arrayOfString[m + 1] = NoteNameFormatter.audioName(k) + str2;
            arrayOfString[m + 2] = NoteNameFormatter.audioName(k) + str3;
            m += 3;
        }
        // Global rows in order: the master-pattern row, the envelope-track row, and then the
        // global label with the amp and mod suffixes, both handled by the control track's
        // LfoModule.
        arrayOfString[m] = localResources.getString(R.string.label_selset_is_globalsth);
        arrayOfString[m + 1] = localResources.getString(R.string.label_selset_is_master);
        String str4 = localResources.getString(R.string.label_is_global);
        arrayOfString[m + 2] = str4 + str1;
        arrayOfString[m + 3] = str4 + str2;
        final ListView localListView = new ListView(this.activity);
        localListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        localListView.setItemsCanFocus(false);
        localListView.setFastScrollEnabled(false);
        localListView.setCacheColorHint(0);
        localListView.setAdapter(new CheckListAdapter(this.activity, R.layout.select_setting_item, R.id.linked_item_label, arrayOfString));
        // Same rebuild-on-click listener as the other list dialogs. It writes into whatever list
        // selectedIndices holds when the click happens.
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong) {
                try {
                    ParamDialogs.this.selectedIndices.clear();
                    SparseBooleanArray selectedPos = localListView.getCheckedItemPositions();
                    for (int i = 0; i < arrayOfString.length; i++) {
                        if (selectedPos.get(i)) {
                            ParamDialogs.this.selectedIndices.add(Integer.valueOf(i));
                        }
                    }
                } catch (NullPointerException localNullPointerException) {
                }
            }
        });
        // The title is reused with a trailing question mark for the confirmation.
        String localTitle = localResources.getString(R.string.title_paste2);
        return new DialogBuilder(this.activity).setTitle(localTitle).setView(localListView).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                // The list is taken and the field nulled first, so a second OK press returns at
                // the null check.
                ArrayList localArrayList = ParamDialogs.this.selectedIndices;
                ParamDialogs.this.selectedIndices = null;
                if (localArrayList == null) {
                    return;
                }
                if (localArrayList.isEmpty()) {
                    ParamDialogs.this.dismissDialog();
                    Toast.makeText(ParamDialogs.this.activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The final int copy outlives the shared field for the nested confirmation
                // listener.
                final int[] arrayOfInt = new int[localArrayList.size()];
                for (int i = 0; i < localArrayList.size(); i++) {
                    arrayOfInt[i] = (Integer) localArrayList.get(i);
                }
                StringBuffer localStringBuffer = new StringBuffer();
                for (int i = 0; i < arrayOfInt.length; i++) {
                    localStringBuffer.append('\n');
                    localStringBuffer.append(arrayOfString[arrayOfInt[i]]);
                }
                new DialogBuilder(ParamDialogs.this.activity).setTitle(localResources.getString(R.string.title_paste2) + "?").setMessage(localResources.getString(R.string.msg_paste_settings, localStringBuffer.toString())).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int) {
                        ParamDialogs.this.dismissDialog();
                        for (int n = 0; n < arrayOfInt.length; n++) {
                            int index = arrayOfInt[n];
                            // index / 3 is the track slot and index % 3 picks the group, and slots
                            // past the last audio track are the four global rows.
                            int track = index / 3;
                            if (track > instrumentCount + audioCount - 1) {
                                int globalIndex = index - (instrumentCount + audioCount) * 3;
                                if (globalIndex == 0) {
                                    // The master lane is fetched and captured when the
                                    // confirmation is accepted. A later acceptance of the enable
                                    // prompt pastes the tempo into that same lane.
                                    final ParamRef localParamRef = ((MasterPattern) ParamDialogs.this.settings.masterTrack.activePattern).mainLane();
                                    // Same gate as the resetLinks flow. The prompt does not block
                                    // the loop, so the other picked rows are pasted first.
                                    if (Limits.bpmAutomationAllowed) {
                                        localParamRef.pasteTempo(0);
                                        ParamDialogs.this.settings.markModified();
                                    } else {
                                        new DialogBuilder(ParamDialogs.this.activity).setTitle(localResources.getString(R.string.title_enable_feature, localResources.getString(R.string.cmnwd_has_bpm_automation))).setMessage(localResources.getString(R.string.msg_enable_bpmautomation, localResources.getString(R.string.label_selset_is_globalsth), localResources.getString(R.string.cmnwd_has_bpm_automation))).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface paramAnonymous3DialogInterface, int paramAnonymous3Int) {
                                                PreferenceStore.PreferencesAccess localAccess = PreferenceStore.get(ParamDialogs.this.activity);
                                                Limits.bpmAutomationAllowed = true;
                                                PreferenceStore.PreferencesAccess.Editor localEditor = localAccess.edit();
                                                // The preference is written before the deferred
                                                // pasteTempo runs, so the enabled state is saved
                                                // even if the paste then fails.
                                                localEditor.putBoolean("allwBpmAutomation", Limits.bpmAutomationAllowed);
                                                localEditor.save();
                                                localParamRef.pasteTempo(0);
                                                ParamDialogs.this.settings.markModified();
                                            }
                                        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
                                    }
                                } else if (globalIndex == 1) {
                                    ((EnvelopeModule) ParamDialogs.this.settings.envelopeTrack.activePattern).mainLane().paste(0);
                                    ParamDialogs.this.settings.markModified();
                                } else if (globalIndex == 2) {
                                    ((LfoModule) ParamDialogs.this.settings.controlTrack.activePattern).mainLane().paste(1);
                                    ParamDialogs.this.settings.markModified();
                                } else if (globalIndex == 3) {
                                    ((LfoModule) ParamDialogs.this.settings.controlTrack.activePattern).mainLane().paste(0);
                                    ParamDialogs.this.settings.markModified();
                                }
                            } else if (track > instrumentCount - 1) {
                                // Audio remainders 0, 1 and 2 give paste codes 1, 2 and 3.
                                int remainder = index % 3;
                                ParamRef localParamRef = ((ChannelDevice) arrayOfSequencer2[track - instrumentCount].activePattern).mainLane();
                                int value = 1;
                                if (remainder != 0) {
                                    value = remainder != 1 ? (remainder != 2 ? -1 : 3) : 2;
                                }
                                localParamRef.paste(value);
                                ParamDialogs.this.settings.markModified();
                            } else {
                                // Instrument remainders 0, 1 and 2 give paste codes 27, 2 and 9.
                                // With 4 instrument tracks, row 5 is instrument 1 and uses code 9.
                                int remainder = index % 3;
                                ParamRef localParamRef = ((DeviceSlot) arrayOfSequencer1[track].activePattern).mainLane();
                                int value = 2;
                                if (remainder != 0) {
                                    if (remainder != 1) {
                                        value = remainder != 2 ? -1 : 9;
                                    }
                                } else {
                                    value = 27;
                                }
                                localParamRef.paste(value);
                                ParamDialogs.this.settings.markModified();
                            }
                        }
                    }
                }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).create();
    }

    /**
     * Confirmation for resetting group 27 of one instrument track. The message shows that group's
     * summary from the track's active DeviceSlot, read when the dialog is built.
     */
    public Dialog createResetItemDialog(final int track) {
        Resources localResources = getResources();
        // The pattern is cast and captured now, so OK acts on the pattern that was active when the
        // dialog was built.
        final DeviceSlot localDeviceSlot = (DeviceSlot) this.settings.instrumentTracks[track].activePattern;
        String str1 = localResources.getString(R.string.title_selset_reset);
        String str2 = NoteNameFormatter.instrumentName(track);
        AlertDialog.Builder localBuilder = new DialogBuilder(this.activity).setTitle(str2 + ": " + str1 + "?");
        return localBuilder.setMessage(localResources.getString(R.string.msg_selset_reset_cc, str2 + ": " + localResources.getString(R.string.label_amp_env_params), localDeviceSlot.getParamSummary(27))).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                ParamDialogs.this.dismissDialog();
                localDeviceSlot.reset(27);
                ParamDialogs.this.settings.markModified();
                SynthPanelController localController = ParamDialogs.this.settings;
                // The track view is refreshed only while page mode 0 is showing. In other modes
                // the model still changes and is marked modified.
                if (localController.pageMode == 0) {
                    localController.refreshTrack(0, track);
                }
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).create();
    }

    /**
     * Clear version of createResetItemDialog, with the same title format, summary, target and
     * refresh rule, but it calls clear(27).
     */
    public Dialog createClearItemDialog(final int track) {
        Resources localResources = getResources();
        final DeviceSlot localDeviceSlot = (DeviceSlot) this.settings.instrumentTracks[track].activePattern;
        String str1 = localResources.getString(R.string.title_selset_clear);
        String str2 = NoteNameFormatter.instrumentName(track);
        AlertDialog.Builder localBuilder = new DialogBuilder(this.activity).setTitle(str2 + ": " + str1 + "?");
        return localBuilder.setMessage(localResources.getString(R.string.msg_selset_clear_cc, str2 + ": " + localResources.getString(R.string.label_amp_env_params), localDeviceSlot.getParamSummary(27))).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                ParamDialogs.this.dismissDialog();
                localDeviceSlot.clear(27);
                ParamDialogs.this.settings.markModified();
                SynthPanelController localController = ParamDialogs.this.settings;
                if (localController.pageMode == 0) {
                    localController.refreshTrack(0, track);
                }
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).create();
    }

    /**
     * Builds the initialise dialog. Its rows, index decoding and group codes match
     * createSettingsSelectDialog, but each picked group goes to initialize, or initializeTempo for
     * the master row, instead of paste.
     */
    public Dialog createSelectMultiDialog() {
        this.selectedIndices = new ArrayList();
        final Resources localResources = getResources();
        AbstractSequencer localSequencer = this.settings;
        final Sequencer[] arrayOfSequencer1 = localSequencer.instrumentTracks;
        final Sequencer[] arrayOfSequencer2 = localSequencer.audioTracks;
        final int instrumentCount = arrayOfSequencer1.length;
        final int audioCount = arrayOfSequencer2.length;
        String str1 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_amp_env_params));
        String str2 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_mod_env_params));
        String str3 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_fx_params));
        // three entries per track, followed by four global entries
        final String[] arrayOfString = new String[(instrumentCount + audioCount) * 3 + 4];
        // Same slot layout: three slots per track, then four global slots starting at
        // (instrumentCount + audioCount) * 3.
        int m = 0;
        for (int k = 0; k < instrumentCount; k++) {
            arrayOfString[m] = NoteNameFormatter.instrumentName(k) + str1;
            arrayOfString[m + 1] = NoteNameFormatter.instrumentName(k) + str2;
            arrayOfString[m + 2] = NoteNameFormatter.instrumentName(k) + str3;
            m += 3;
        }
        for (int k = 0; k < audioCount; k++) {
            arrayOfString[m] = NoteNameFormatter.audioName(k) + str1;
            arrayOfString[m + 1] = NoteNameFormatter.audioName(k) + str2;
            arrayOfString[m + 2] = NoteNameFormatter.audioName(k) + str3;
            m += 3;
        }
        arrayOfString[m] = localResources.getString(R.string.label_selset_is_globalsth);
        arrayOfString[m + 1] = localResources.getString(R.string.label_selset_is_master);
        String str4 = localResources.getString(R.string.label_is_global);
        arrayOfString[m + 2] = str4 + str1;
        arrayOfString[m + 3] = str4 + str2;
        final ListView localListView = new ListView(this.activity);
        localListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        localListView.setItemsCanFocus(false);
        localListView.setFastScrollEnabled(false);
        localListView.setCacheColorHint(0);
        localListView.setAdapter(new CheckListAdapter(this.activity, R.layout.select_setting_item, R.id.linked_item_label, arrayOfString));
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong) {
                try {
                    ParamDialogs.this.selectedIndices.clear();
                    SparseBooleanArray selectedPos = localListView.getCheckedItemPositions();
                    for (int i = 0; i < arrayOfString.length; i++) {
                        if (selectedPos.get(i)) {
                            ParamDialogs.this.selectedIndices.add(Integer.valueOf(i));
                        }
                    }
                } catch (NullPointerException localNullPointerException) {
                }
            }
        });
        return new DialogBuilder(this.activity).setTitle(localResources.getString(R.string.title_select_multiple)).setView(localListView).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                // Takes and nulls the shared list, as in the other flows, so this OK acts on the
                // selection only once.
                ArrayList localArrayList = ParamDialogs.this.selectedIndices;
                ParamDialogs.this.selectedIndices = null;
                if (localArrayList == null) {
                    return;
                }
                if (localArrayList.isEmpty()) {
                    ParamDialogs.this.dismissDialog();
                    Toast.makeText(ParamDialogs.this.activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                    return;
                }
                final int[] arrayOfInt = new int[localArrayList.size()];
                for (int i = 0; i < localArrayList.size(); i++) {
                    arrayOfInt[i] = (Integer) localArrayList.get(i);
                }
                StringBuffer localStringBuffer = new StringBuffer();
                for (int i = 0; i < arrayOfInt.length; i++) {
                    localStringBuffer.append('\n');
                    localStringBuffer.append(arrayOfString[arrayOfInt[i]]);
                }
                // The confirmation uses msg_selset_init with the picked labels, one per line.
                new DialogBuilder(ParamDialogs.this.activity).setTitle(localResources.getString(R.string.title_select_multiple_confirm) + "?").setMessage(localResources.getString(R.string.msg_selset_init, localStringBuffer.toString())).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int) {
                        ParamDialogs.this.dismissDialog();
                        for (int n = 0; n < arrayOfInt.length; n++) {
                            int index = arrayOfInt[n];
                            // With 4 instrument and 2 audio tracks, row 20 gives track slot 6,
                            // which is past slot 5, so it is global row 2 and calls initialize(1)
                            // on the control track's lane.
                            int track = index / 3;
                            if (track > instrumentCount + audioCount - 1) {
                                int globalIndex = index - (instrumentCount + audioCount) * 3;
                                if (globalIndex == 0) {
                                    // The master lane is captured before the gate, so a deferred
                                    // initializeTempo after enabling acts on this lane.
                                    final ParamRef localParamRef = ((MasterPattern) ParamDialogs.this.settings.masterTrack.activePattern).mainLane();
                                    // When automation is off, the enable prompt appears and the
                                    // loop goes on without waiting for it.
                                    if (Limits.bpmAutomationAllowed) {
                                        localParamRef.initializeTempo(0);
                                        ParamDialogs.this.settings.markModified();
                                    } else {
                                        new DialogBuilder(ParamDialogs.this.activity).setTitle(localResources.getString(R.string.title_enable_feature, localResources.getString(R.string.cmnwd_has_bpm_automation))).setMessage(localResources.getString(R.string.msg_enable_bpmautomation, localResources.getString(R.string.label_selset_is_globalsth), localResources.getString(R.string.cmnwd_has_bpm_automation))).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface paramAnonymous3DialogInterface, int paramAnonymous3Int) {
                                                PreferenceStore.PreferencesAccess localAccess = PreferenceStore.get(ParamDialogs.this.activity);
                                                Limits.bpmAutomationAllowed = true;
                                                PreferenceStore.PreferencesAccess.Editor localEditor = localAccess.edit();
                                                localEditor.putBoolean("allwBpmAutomation", Limits.bpmAutomationAllowed);
                                                localEditor.save();
                                                localParamRef.initializeTempo(0);
                                                ParamDialogs.this.settings.markModified();
                                            }
                                        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
                                    }
                                } else if (globalIndex == 1) {
                                    ((EnvelopeModule) ParamDialogs.this.settings.envelopeTrack.activePattern).mainLane().initialize(0);
                                    ParamDialogs.this.settings.markModified();
                                } else if (globalIndex == 2) {
                                    ((LfoModule) ParamDialogs.this.settings.controlTrack.activePattern).mainLane().initialize(1);
                                    ParamDialogs.this.settings.markModified();
                                } else if (globalIndex == 3) {
                                    ((LfoModule) ParamDialogs.this.settings.controlTrack.activePattern).mainLane().initialize(0);
                                    ParamDialogs.this.settings.markModified();
                                }
                            } else if (track > instrumentCount - 1) {
                                // Audio remainders 0, 1 and 2 give initialise codes 1, 2 and 3.
                                int remainder = index % 3;
                                ParamRef localParamRef = ((ChannelDevice) arrayOfSequencer2[track - instrumentCount].activePattern).mainLane();
                                int value = 1;
                                if (remainder != 0) {
                                    value = remainder != 1 ? (remainder != 2 ? -1 : 3) : 2;
                                }
                                localParamRef.initialize(value);
                                ParamDialogs.this.settings.markModified();
                            } else {
                                // Instrument remainders 0, 1 and 2 give initialise codes 27, 2 and
                                // 9.
                                int remainder = index % 3;
                                ParamRef localParamRef = ((DeviceSlot) arrayOfSequencer1[track].activePattern).mainLane();
                                int value = 2;
                                if (remainder != 0) {
                                    if (remainder != 1) {
                                        value = remainder != 2 ? -1 : 9;
                                    }
                                } else {
                                    value = 27;
                                }
                                localParamRef.initialize(value);
                                ParamDialogs.this.settings.markModified();
                            }
                        }
                    }
                }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).create();
    }

    /**
     * Confirmation for resetting group 1 of the control track's LfoModule. It is reached from the
     * global row of createResetChoiceDialog(true).
     */
    public Dialog createResetGlobalDialog() {
        Resources localResources = getResources();
        final LfoModule localLfoModule = (LfoModule) this.settings.controlTrack.activePattern;
        String str1 = localResources.getString(R.string.title_selset_reset);
        String str2 = localResources.getString(R.string.label_is_global) + ": " + str1 + "?";
        AlertDialog.Builder localBuilder = new DialogBuilder(this.activity).setTitle(str2);
        String str3 = localResources.getString(R.string.label_is_global) + ": " + localResources.getString(R.string.label_amp_env_params);
        return localBuilder.setMessage(localResources.getString(R.string.msg_selset_reset_cc, str3, localLfoModule.getParamSummary(1))).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                ParamDialogs.this.dismissDialog();
                localLfoModule.reset(1);
                ParamDialogs.this.settings.markModified();
                // After the reset, a channel parameter update with 0, (byte) 0 and -1 is sent and
                // every view is refreshed, with no page-mode check, unlike the track dialogs.
                ParamDialogs.this.settings.setChannelParam(0, (byte) 0, -1);
                ParamDialogs.this.settings.refreshViews();
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).create();
    }

    /**
     * Clear version of createResetGlobalDialog. It has the same target, summary and follow-up
     * calls but runs clear(1).
     */
    public Dialog createClearGlobalDialog() {
        Resources localResources = getResources();
        final LfoModule localLfoModule = (LfoModule) this.settings.controlTrack.activePattern;
        String str1 = localResources.getString(R.string.title_selset_clear);
        String str2 = localResources.getString(R.string.label_is_global) + ": " + str1 + "?";
        AlertDialog.Builder localBuilder = new DialogBuilder(this.activity).setTitle(str2);
        String str3 = localResources.getString(R.string.label_is_global) + ": " + localResources.getString(R.string.label_amp_env_params);
        return localBuilder.setMessage(localResources.getString(R.string.msg_selset_clear_cc, str3, localLfoModule.getParamSummary(1))).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                ParamDialogs.this.dismissDialog();
                localLfoModule.clear(1);
                ParamDialogs.this.settings.markModified();
                ParamDialogs.this.settings.setChannelParam(0, (byte) 0, -1);
                ParamDialogs.this.settings.refreshViews();
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).create();
    }

    /**
     * Confirmation for resetting group 1 of one audio track's ChannelDevice. track indexes
     * settings.audioTracks directly, not the combined row list.
     */
    public Dialog createResetSecondaryDialog(final int track) {
        Resources localResources = getResources();
        final ChannelDevice localAudioChannelDevice = (ChannelDevice) this.settings.audioTracks[track].activePattern;
        String str1 = localResources.getString(R.string.title_selset_reset);
        String str2 = NoteNameFormatter.audioName(track);
        AlertDialog.Builder localBuilder = new DialogBuilder(this.activity).setTitle(str2 + ": " + str1 + "?");
        return localBuilder.setMessage(localResources.getString(R.string.msg_selset_reset_cc, str2 + ": " + localResources.getString(R.string.label_amp_env_params), localAudioChannelDevice.getParamSummary(1))).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                ParamDialogs.this.dismissDialog();
                localAudioChannelDevice.reset(1);
                ParamDialogs.this.settings.markModified();
                SynthPanelController localController = ParamDialogs.this.settings;
                // The view is refreshed only while page mode 1 is showing, and 1 is passed as the
                // first argument where the instrument dialogs use 0.
                if (localController.pageMode == 1) {
                    localController.refreshTrack(1, track);
                }
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).create();
    }

    /**
     * Clear version of createResetSecondaryDialog, with the same target and refresh rule, but it
     * calls clear(1).
     */
    public Dialog createClearSecondaryDialog(final int track) {
        Resources localResources = getResources();
        final ChannelDevice localAudioChannelDevice = (ChannelDevice) this.settings.audioTracks[track].activePattern;
        String str1 = localResources.getString(R.string.title_selset_clear);
        String str2 = NoteNameFormatter.audioName(track);
        AlertDialog.Builder localBuilder = new DialogBuilder(this.activity).setTitle(str2 + ": " + str1 + "?");
        return localBuilder.setMessage(localResources.getString(R.string.msg_selset_clear_cc, str2 + ": " + localResources.getString(R.string.label_amp_env_params), localAudioChannelDevice.getParamSummary(1))).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                ParamDialogs.this.dismissDialog();
                localAudioChannelDevice.clear(1);
                ParamDialogs.this.settings.markModified();
                SynthPanelController localController = ParamDialogs.this.settings;
                if (localController.pageMode == 1) {
                    localController.refreshTrack(1, track);
                }
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).create();
    }

    /**
     * Closes only the main menu held in dialog, because the confirmation dialogs built here are
     * never stored in that field. The null check makes a call with no menu open do nothing.
     */
    public void dismissDialog() {
        Dialog localDialog = this.dialog;
        if (localDialog != null) {
            localDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // BaseScreen tears down first, and then the controller's grid panel is cleared if settings
        // was set.
        super.onDestroy();
        SynthPanelController localController = this.settings;
        if (localController != null) {
            localController.clearGridPanel();
        }
    }

    /**
     * setupButtons runs last, after initScreen, title styling and margins, since it looks up its
     * buttons with findView.
     */
    @Override
    public void attachToGroup(ViewGroup group) {
        super.attachToGroup(group);
        initScreen();
        ViewUtil.styleTitle(findView(R.id.screenTitle));
        setViewMargins(view);
        setupButtons();
    }

    /**
     * Fills a HoldButton holder from the screen's views. Each gets a two-state background (toggle
     * buttons pass true), text colours from AppFlags index 2 and a label. The holder then goes to
     * bindButtons. lockButtonC is laid out from layoutId and the current page mode, and its on and
     * selected backgrounds are stored in the holder rather than set on the button.
     */
    public final void setupButtons() {
        Resources localResources = getResources();
        HoldButton localHoldButton = new HoldButton();
        localHoldButton.primaryButton = ((CustomButton) findView(R.id.mainA));
        localHoldButton.primaryButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        localHoldButton.primaryButton.setCustomWidthTextBoxFactor(0.284F);
        localHoldButton.primaryButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
        localHoldButton.primaryButton.setText(localResources.getString(R.string.label_navbar_midi));
        localHoldButton.secondaryButton = ((CustomButton) findView(R.id.mainB));
        localHoldButton.secondaryButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        localHoldButton.secondaryButton.setCustomWidthTextBoxFactor(0.284F);
        localHoldButton.secondaryButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
        localHoldButton.secondaryButton.setText(localResources.getString(R.string.label_navbar_fx));
        // The menu button gets an icon layered on its background, and its label is set through
        // ViewUtil.setLabel rather than setText.
        localHoldButton.menuButton = ((CustomPaddingButton) findView(R.id.mainMenuTitle));
        localHoldButton.menuButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), DrawableUtil.icon(2, "rbutton_cmnland_tmenu.png", false)));
        ViewUtil.setLabel(localHoldButton.menuButton, localResources.getString(R.string.title_sth_menu));
        localHoldButton.toggleButton = ((CustomToggleButton) findView(R.id.mainToggle));
        localHoldButton.toggleButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", true), null));
        localHoldButton.toggleButton.setMaxLines(2);
        localHoldButton.toggleButton.setCustomTextBoxFactor(0.30650663F);
        localHoldButton.toggleButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
        localHoldButton.toggleButton.setText(localResources.getString(R.string.label_param_value));
        localHoldButton.firstLabelButton = ((CustomButton) findView(R.id.arrowLeft));
        localHoldButton.firstLabelButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        localHoldButton.firstLabelButton.setMaxLines(2);
        localHoldButton.firstLabelButton.setCustomTextBoxFactor(0.30650663F);
        localHoldButton.firstLabelButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
        // Both row buttons fill the same label_sel_row2 template and differ only in the row word
        // passed in.
        localHoldButton.firstLabelButton.setText(localResources.getString(R.string.label_sel_row2, localResources.getString(R.string.label_row_first)));
        localHoldButton.secondLabelButton = ((CustomButton) findView(R.id.arrowRight));
        localHoldButton.secondLabelButton.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", false), null));
        localHoldButton.secondLabelButton.setMaxLines(2);
        localHoldButton.secondLabelButton.setCustomTextBoxFactor(0.30650663F);
        localHoldButton.secondLabelButton.setTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
        localHoldButton.secondLabelButton.setText(localResources.getString(R.string.label_sel_row2, localResources.getString(R.string.label_row_second)));
        localHoldButton.lockButtonA = ((CustomPaddingToggleButton) findView(R.id.leftButton));
        localHoldButton.lockButtonA.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", true), DrawableUtil.icon(2, "rbutton_cmnland_tlockmaster.png", true)));
        ViewUtil.setLabel(localHoldButton.lockButtonA, localResources.getString(R.string.init_lockmasterlabel_0));
        localHoldButton.lockButtonB = ((CustomPaddingToggleButton) findView(R.id.layerToggles));
        localHoldButton.lockButtonB.setBackground(DrawableUtil.combine(ButtonImages.twoState("rbutton_on.9.png", "rbutton_off.9.png", true), DrawableUtil.icon(2, "rbutton_cmnland_tlockmaster.png", true)));
        ViewUtil.setLabel(localHoldButton.lockButtonB, localResources.getString(R.string.init_lockmasterlabel_1));
        localHoldButton.lockButtonC = ((CustomPaddingToggleButton) findView(R.id.rightButton));
        // This reads settings.pageMode, so settings must already be set when setupButtons runs.
        localHoldButton.lockButtonC.setupLayout(layoutId, settings.pageMode);
        localHoldButton.bgOn = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), DrawableUtil.icon(2, "rbutton_cmnland_tlockmaster.png", true));
        localHoldButton.bgSelected = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), DrawableUtil.icon(2, "rbutton_cmnland_tlockmaster.png", true));
        ViewUtil.setLabel(localHoldButton.lockButtonC, localResources.getString(R.string.title_selsettings));
        bindButtons(localHoldButton);
    }

    /**
     * Only the menu button is wired here, and every other button in the holder is left to
     * settings.bindToolbar.
     */
    public void bindButtons(HoldButton buttons) {
        buttons.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                ParamDialogs.this.showMainMenu();
            }
        });
        this.settings.bindToolbar(buttons);
    }

    /**
     * First step of the copy flow: it shows a ParamSource view and on OK opens
     * showSelectionDialog. A NullPointerException while creating the view ends the flow with no
     * dialog shown.
     */
    public void showSaveDialog() {
        Resources localResources = getResources();
        View localView;
        try {
            localView = ParamSource.createView(activity, R.string.paramSourceCopied);
        } catch (NullPointerException localNullPointerException) {
            return;
        }
        String str1 = localResources.getString(R.string.title_copy_param);
        new DialogBuilder(this.activity).setTitle(str1).setView(localView).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                // Limits.currentSource() is read when OK is pressed, not when the dialog
                // opens.
                ParamDialogs.this.showSelectionDialog(Limits.currentSource());
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
    }

    /**
     * Copy dialog with two rows per track and two global rows, but no tempo row. Picked rows copy
     * from source using Limits.minValue, settings.bankIndex2 and
     * Limits.maxValue.
     */
    public void showSelectionDialog(final ParamSource source) {
        // A fresh list for this dialog, which also takes over clicks from any other list dialog
        // still open.
        this.selectedIndices = new ArrayList();
        final Resources localResources = getResources();
        AbstractSequencer localSequencer = this.settings;
        final Sequencer[] arrayOfSequencer1 = localSequencer.instrumentTracks;
        final Sequencer[] arrayOfSequencer2 = localSequencer.audioTracks;
        final int instrumentCount = arrayOfSequencer1.length;
        final int audioCount = arrayOfSequencer2.length;
        String str1 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_amp_env_params));
        String str2 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_mod_env_params));
        // Two rows per track plus two global rows. With 3 instrument and 1 audio track that makes
        // 10 rows, with rows 8 and 9 global.
        final String[] arrayOfString = new String[(instrumentCount + audioCount) * 2 + 2];
        int m = 0;
        for (int k = 0; k < instrumentCount; k++) {
            arrayOfString[m] = NoteNameFormatter.instrumentName(k) + str1;
            arrayOfString[m + 1] = NoteNameFormatter.instrumentName(k) + str2;
            m += 2;
        }
        for (int k = 0; k < audioCount; k++) {
            arrayOfString[m] = NoteNameFormatter.audioName(k) + str1;
            arrayOfString[m + 1] = NoteNameFormatter.audioName(k) + str2;
            m += 2;
        }
        String str3 = localResources.getString(R.string.label_is_global);
        arrayOfString[m] = str3 + str1;
        arrayOfString[m + 1] = str3 + str2;
        final ListView localListView = new ListView(this.activity);
        localListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        localListView.setItemsCanFocus(false);
        localListView.setFastScrollEnabled(false);
        localListView.setCacheColorHint(0);
        localListView.setAdapter(new CheckListAdapter(this.activity, R.layout.select_setting_item, R.id.linked_item_label, arrayOfString));
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong) {
                try {
                    ParamDialogs.this.selectedIndices.clear();
                    SparseBooleanArray selectedPos = localListView.getCheckedItemPositions();
                    for (int i = 0; i < arrayOfString.length; i++) {
                        if (selectedPos.get(i)) {
                            ParamDialogs.this.selectedIndices.add(Integer.valueOf(i));
                        }
                    }
                } catch (NullPointerException localNullPointerException) {
                }
            }
        });
        new DialogBuilder(this.activity).setTitle(localResources.getString(R.string.title_copy_param)).setView(localListView).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                // The list is taken and the field nulled before validating, as in the other flows.
                ArrayList localArrayList = ParamDialogs.this.selectedIndices;
                ParamDialogs.this.selectedIndices = null;
                if (localArrayList == null) {
                    return;
                }
                if (localArrayList.isEmpty()) {
                    ParamDialogs.this.dismissDialog();
                    Toast.makeText(ParamDialogs.this.activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                    return;
                }
                final int[] arrayOfInt = new int[localArrayList.size()];
                for (int i = 0; i < localArrayList.size(); i++) {
                    arrayOfInt[i] = (Integer) localArrayList.get(i);
                }
                StringBuffer localStringBuffer = new StringBuffer();
                for (int i = 0; i < arrayOfInt.length; i++) {
                    localStringBuffer.append('\n');
                    localStringBuffer.append(arrayOfString[arrayOfInt[i]]);
                }
                new DialogBuilder(ParamDialogs.this.activity).setTitle(localResources.getString(R.string.title_copy_param) + "?").setMessage(localResources.getString(R.string.msg_copy_param, localStringBuffer.toString())).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int) {
                        ParamDialogs.this.dismissDialog();
                        for (int n = 0; n < arrayOfInt.length; n++) {
                            int index = arrayOfInt[n];
                            // index % 2 picks the group and index / 2 the track. Global rows give
                            // 1 for even and 0 for odd, audio rows 1 or 2, and instrument rows 27
                            // or 2. With 3 instrument and 1 audio track, row 7 is audio track 0
                            // with code 2, and row 9 is global with code 0.
                            int remainder = index % 2;
                            int track = index / 2;
                            if (track > audioCount + instrumentCount - 1) {
                                int value = remainder == 0 ? 1 : 0;
                                SynthPanelController localController = ParamDialogs.this.settings;
                                ((LfoModule) localController.controlTrack.activePattern).applySource(value, source, Limits.minValue, localController.bankIndex2, Limits.maxValue);
                            } else if (track > instrumentCount - 1) {
                                int audioIndex = track - instrumentCount;
                                int value = remainder == 0 ? 1 : 2;
                                ((ChannelDevice) arrayOfSequencer2[audioIndex].activePattern).applySource(value, source, Limits.minValue, ParamDialogs.this.settings.bankIndex2, Limits.maxValue);
                            } else {
                                int value = remainder == 0 ? 27 : 2;
                                ((DeviceSlot) arrayOfSequencer1[track].activePattern).applySource(value, source, Limits.minValue, ParamDialogs.this.settings.bankIndex2, Limits.maxValue);
                            }
                            // Called once per picked row, after whichever branch ran.
                            ParamDialogs.this.settings.markModified();
                        }
                    }
                }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
    }

    /**
     * Opens the main menu unless one is already showing. Each button opens its flow's dialog on
     * top of the menu, which stays until a confirmation calls dismissDialog or the user dismisses
     * it.
     */
    public void showMainMenu() {
        if (this.dialog != null) {
            return;
        }
        // Inflated with a null parent, so the layout is attached only when the dialog takes it as
        // its view.
        View localView = LayoutInflater.from(this.activity).inflate(R.layout.tablet_lockmaster_tmenu, null);
        ViewUtil.prepareView(localView.findViewById(R.id.leftColumn));
        ViewUtil.findView(localView, R.id.copyNoFMult).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                ParamDialogs.this.createSettingsSelectDialog().show();
            }
        });
        ViewUtil.findView(localView, R.id.copyWithFMultButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                ParamDialogs.this.createSelectMultiDialog().show();
            }
        });
        ViewUtil.findView(localView, R.id.initNoFMult).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                ParamDialogs.this.createResetDialog().show();
            }
        });
        ViewUtil.findView(localView, R.id.saveModLockMaster).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                ParamDialogs.this.showSaveDialog();
            }
        });
        localView.findViewById(R.id.copyDivider).setVisibility(View.VISIBLE);
        ViewUtil.findView(localView, R.id.factoryResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                ParamDialogs.this.showResetAllDialog();
            }
        });
        localView.findViewById(R.id.sequencerDivider).setVisibility(View.VISIBLE);
        ViewUtil.findView(localView, R.id.shortHardwareResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                ParamDialogs.this.createResetChoiceDialog(true).show();
            }
        });
        localView.findViewById(R.id.resetDivider).setVisibility(View.VISIBLE);
        ViewUtil.findView(localView, R.id.longHardwareResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                ParamDialogs.this.createResetChoiceDialog(false).show();
            }
        });
        localView.findViewById(R.id.destructionDivider).setVisibility(View.VISIBLE);
        // The dialog is stored before show(), and its dismiss listener clears the field, which
        // lets the guard above allow a later reopen.
        Dialog localDialog = new DialogBuilder(this.activity).setView(localView).create();
        this.dialog = localDialog;
        localDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface paramAnonymousDialogInterface) {
                ParamDialogs.this.dialog = null;
            }
        });
        localDialog.show();
    }

    /**
     * First step of the initialise-all flow: it shows a ParamSource view and on OK moves to
     * showResetSelectedDialog.
     */
    public void showResetAllDialog() {
        Resources localResources = getResources();
        View localView = ParamSource.createView(activity, R.string.paramSourceDefault);
        String str = localResources.getString(R.string.title_init_lockmaster);
        new DialogBuilder(this.activity).setTitle(str).setView(localView).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                ParamDialogs.this.showResetSelectedDialog();
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
    }

    /**
     * Uses the same 14-row layout for 6 tracks as showSelectionDialog. It calls initParams with
     * Limits.defaultSource() instead of copying from a chosen source.
     */
    public void showResetSelectedDialog() {
        // Replaces the shared selection list, as every multi-select builder here does.
        this.selectedIndices = new ArrayList();
        final Resources localResources = getResources();
        AbstractSequencer localSequencer = this.settings;
        final Sequencer[] arrayOfSequencer1 = localSequencer.instrumentTracks;
        final Sequencer[] arrayOfSequencer2 = localSequencer.audioTracks;
        final int instrumentCount = arrayOfSequencer1.length;
        final int audioCount = arrayOfSequencer2.length;
        String str1 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_amp_env_params));
        String str2 = localResources.getString(R.string.label_fmtlstitem_param, localResources.getString(R.string.label_mod_env_params));
        // The row layout and index decoding match showSelectionDialog, so the two methods must
        // change together.
        final String[] arrayOfString = new String[(instrumentCount + audioCount) * 2 + 2];
        int m = 0;
        for (int k = 0; k < instrumentCount; k++) {
            arrayOfString[m] = NoteNameFormatter.instrumentName(k) + str1;
            arrayOfString[m + 1] = NoteNameFormatter.instrumentName(k) + str2;
            m += 2;
        }
        for (int k = 0; k < audioCount; k++) {
            arrayOfString[m] = NoteNameFormatter.audioName(k) + str1;
            arrayOfString[m + 1] = NoteNameFormatter.audioName(k) + str2;
            m += 2;
        }
        String str3 = localResources.getString(R.string.label_is_global);
        arrayOfString[m] = str3 + str1;
        arrayOfString[m + 1] = str3 + str2;
        final ListView localListView = new ListView(this.activity);
        localListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        localListView.setItemsCanFocus(false);
        localListView.setFastScrollEnabled(false);
        localListView.setCacheColorHint(0);
        localListView.setAdapter(new CheckListAdapter(this.activity, R.layout.select_setting_item, R.id.linked_item_label, arrayOfString));
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong) {
                try {
                    ParamDialogs.this.selectedIndices.clear();
                    SparseBooleanArray selectedPos = localListView.getCheckedItemPositions();
                    for (int i = 0; i < arrayOfString.length; i++) {
                        if (selectedPos.get(i)) {
                            ParamDialogs.this.selectedIndices.add(Integer.valueOf(i));
                        }
                    }
                } catch (NullPointerException localNullPointerException) {
                }
            }
        });
        new DialogBuilder(this.activity).setTitle(localResources.getString(R.string.title_init_lockmaster)).setView(localListView).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                // Takes and nulls the shared list so this OK applies the selection only once.
                ArrayList localArrayList = ParamDialogs.this.selectedIndices;
                ParamDialogs.this.selectedIndices = null;
                if (localArrayList == null) {
                    return;
                }
                if (localArrayList.isEmpty()) {
                    ParamDialogs.this.dismissDialog();
                    Toast.makeText(ParamDialogs.this.activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                    return;
                }
                final int[] arrayOfInt = new int[localArrayList.size()];
                for (int i = 0; i < localArrayList.size(); i++) {
                    arrayOfInt[i] = (Integer) localArrayList.get(i);
                }
                StringBuffer localStringBuffer = new StringBuffer();
                for (int i = 0; i < arrayOfInt.length; i++) {
                    localStringBuffer.append('\n');
                    localStringBuffer.append(arrayOfString[arrayOfInt[i]]);
                }
                // The confirmation lists the picked labels one per line through
                // msg_init_lockmaster.
                new DialogBuilder(ParamDialogs.this.activity).setTitle(localResources.getString(R.string.title_init_lockmaster) + "?").setMessage(localResources.getString(R.string.msg_init_lockmaster, localStringBuffer.toString())).setPositiveButton(localResources.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int) {
                        ParamDialogs.this.dismissDialog();
                        for (int n = 0; n < arrayOfInt.length; n++) {
                            int index = arrayOfInt[n];
                            // Codes match showSelectionDialog, and Limits.defaultSource() is
                            // fetched again for each row. With 2 instrument and 2 audio tracks,
                            // row 5 is audio track 0, odd, and passes code 2.
                            int remainder = index % 2;
                            int track = index / 2;
                            if (track > audioCount + instrumentCount - 1) {
                                int value = remainder == 0 ? 1 : 0;
                                SynthPanelController localController = ParamDialogs.this.settings;
                                ((LfoModule) localController.controlTrack.activePattern).applySource(value, Limits.defaultSource(), Limits.minValue, localController.bankIndex2, Limits.maxValue);
                            } else if (track > instrumentCount - 1) {
                                int audioIndex = track - instrumentCount;
                                int value = remainder == 0 ? 1 : 2;
                                ((ChannelDevice) arrayOfSequencer2[audioIndex].activePattern).applySource(value, Limits.defaultSource(), Limits.minValue, ParamDialogs.this.settings.bankIndex2, Limits.maxValue);
                            } else {
                                int value = remainder == 0 ? 27 : 2;
                                ((DeviceSlot) arrayOfSequencer1[track].activePattern).applySource(value, Limits.defaultSource(), Limits.minValue, ParamDialogs.this.settings.bankIndex2, Limits.maxValue);
                            }
                            // Called once per picked row, after its applySource call.
                            ParamDialogs.this.settings.markModified();
                        }
                    }
                }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
            }
        }).setNegativeButton(localResources.getString(R.string.label_cancel), DialogListeners.CANCEL).show();
    }

}
