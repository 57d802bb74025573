/*
 * Builds the Android dialogs that edit one track channel's settings and wires their controls to
 * the shared settings controller, its sequencers and their parameter objects. Each tab-dialog open
 * method checks its dialog field, inflates a tab layout, and binds a tab's page through one of the
 * bind methods the first time that tab is shown; the last tab picked is kept in a static field for
 * the next open without a tag. Controls that edit the model write into it straight away and then
 * call markNotesChanged, markModified or pushToSynth, with confirm dialogs gated by preference
 * flags. closeAllPopups hands the child screen and both panel helpers a callback that dismisses
 * the tab dialog, and the tab dialogs' dismiss listeners remove those callbacks again. The
 * group-selection dialogs pass state through the pending fields: the picker fills them and the OK
 * button turns them into a group mask.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.CustomTabHost;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.gstompercommon.BaseApplication;
import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Base screen for the instrument setup dialogs. The primary family works on settings.instrumentTracks
 * with DeviceSlot devices and requires sequencer type 0. The secondary and tertiary families work
 * on settings.audioTracks with ChannelDevice devices and require type 1. Each dialog field is
 * non-null only while its dialog exists, and every open method returns early while its field is
 * set.
 */
public abstract class InstrumentSetupBase extends BaseScreen {
    /**
     * Tab tag last selected in the primary dialog by a tab change after the first one, recorded
     * only when that dialog was opened without a tag. Being static, it outlives this screen and is
     * shared by every instance; openPrimaryTabDialog reopens on it, and a null value means the
     * first tab.
     */
    public static String lastPrimaryTab;
    /**
     * Same role for the tertiary dialog, written and read by openTabDialogWithTag.
     */
    public static String lastTertiaryTab;
    /**
     * Same role for the secondary slider dialog, written and read by
     * openSecondaryTabDialogWithTag.
     */
    public static String lastSecondaryTab;
    /**
     * Confirmed 0-based positions for the primary group selection, in ascending order when set by
     * the picker. Null stands for all positions: showSelectDialogA resets it to null on every
     * open, the all-positions radio does the same, and its OK button passes the value to
     * setGroupMaskPrimary as it is.
     */
    public int[] pendingSelectionA;
    /**
     * Working list of Integer positions while showChannelPickerA is open; each item click rebuilds
     * it, and its OK button turns it into pendingSelectionA and then sets it back to null.
     */
    public ArrayList pendingChannelsA;
    /**
     * The B counterpart of pendingSelectionA, filled by showChannelPickerB and applied by
     * showSelectDialogB through setGroupMaskSecondary.
     */
    public int[] pendingSelectionB;
    /**
     * The B counterpart of pendingChannelsA, used only while showChannelPickerB is open.
     */
    public ArrayList pendingChannelsB;
    /**
     * Used by both openPrimaryTabDialog and openTabDialogWithTag, so at most one of those two
     * dialogs exists at a time and a second open call returns without doing anything.
     * dismissTabDialog closes it, and its dismiss listener sets it back to null.
     */
    public Dialog tabDialog = null;
    /**
     * Set by showPitchBendDialog and cleared by that dialog's dismiss listener.
     */
    public Dialog pitchBendDialog = null;
    /**
     * Kept apart from tabDialog, so the slider dialog can be open at the same time as a primary or
     * tertiary tab dialog.
     */
    public Dialog secondaryTabDialog = null;
    /**
     * Set by createSetupView and cleared, with the overlay released, when that dialog is
     * dismissed.
     */
    public Dialog infoDialog = null;
    /**
     * Helper that builds the primary panel-tab dialogs. Field initializers like this run after the
     * BaseScreen constructor returns, so the BaseScreen constructor cannot see either panel yet.
     * Both panels get the closeAllPopups callback, attachToGroup and onDestroy forwarded from this
     * class.
     */
    public SampleParamDialogs panelPrimary = new SampleParamDialogs(this);
    /**
     * Helper that builds the tertiary panel-tab dialogs, reached from bindPanelSecondary.
     */
    public ParamSelectDialogs panelSecondary = new ParamSelectDialogs(this);

    public InstrumentSetupBase(GprdBaseActivity activity, Integer screenId) {
        super(activity, screenId);
    }

    /**
     * Returns setup.getResources(). confirmClearPrimary calls it from inside an anonymous
     * callback, where the outer instance is passed in explicitly.
     */
    public static Resources resourcesForPrimary(InstrumentSetupBase setup) {
        return setup.getResources();
    }

    /**
     * Same as resourcesForPrimary; confirmClearSecondary uses it.
     */
    public static Resources resourcesForSecondary(InstrumentSetupBase setup) {
        return setup.getResources();
    }

    /**
     * Turns a list of 0-based group positions into an 8-slot mask and stores it on the primary
     * track's DeviceSlot for bank settings.bankIndex2. Example: {0, 3} gives true at slots 0 and 3
     * and false at the other six; a duplicate just sets a slot twice, and an empty array gives an
     * all-false mask. Any entry outside 0..7 throws ArrayIndexOutOfBoundsException before
     * setGroups runs. A null selection, which is what the all-positions choice leaves behind,
     * passes a null mask through unchanged.
     */
    public void setGroupMaskPrimary(int channel, int[] selection) {
        boolean[] mask = null;
        int i;
        if(selection != null) {
            mask = new boolean[8];

            for(i = 0; i < 8; ++i) {
                mask[i] = false;
            }

            for(i = 0; i < selection.length; ++i) {
                mask[selection[i]] = true;
            }
        }

        SynthPanelController settings = this.settings;
        // The track is read from settings on each call, so the mask goes to whatever pattern is
        // active when OK is pressed; markNotesChanged then flags the sequencer, as the other track
        // edits here do after changing track data.
        Sequencer src = settings.instrumentTracks[channel];
        ((DeviceSlot)src.activePattern).setGroups(settings.bankIndex2, mask);
        src.markNotesChanged();
    }

    /**
     * Same as setGroupMaskPrimary, but for the ChannelDevice at settings.audioTracks[channel].
     * The same 0..7 limit and the same null meaning apply.
     */
    public void setGroupMaskSecondary(int channel, int[] selection) {
        boolean[] mask = null;
        int i;
        if(selection != null) {
            mask = new boolean[8];

            for(i = 0; i < 8; ++i) {
                mask[i] = false;
            }

            for(i = 0; i < selection.length; ++i) {
                mask[selection[i]] = true;
            }
        }

        SynthPanelController settings = this.settings;
        // Casting activePattern to ChannelDevice throws ClassCastException if this audio track's
        // active pattern is of another type; the DeviceSlot cast in setGroupMaskPrimary has the
        // same requirement.
        Sequencer src = settings.audioTracks[channel];
        ((ChannelDevice)src.activePattern).setGroups(settings.bankIndex2, mask);
        src.markNotesChanged();
    }

    /**
     * Inflates layoutId into a new dialog stored in infoDialog and returns the inflated view so
     * the caller can fill it in. It returns null and builds nothing while infoDialog is still set.
     * The dialog is only created here, so the caller has to show it. When the application's
     * createOverlayLayout returns a layout it is put under the content root, and dismissing the
     * dialog clears infoDialog and calls releaseOverlay whether or not an overlay was inserted.
     */
    public View createSetupView(int layoutId) {
        if (this.infoDialog != null) {
            return null;
        } else {
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            final View layout = inflater.inflate(layoutId, null);
            // prepareView runs on the content root before the overlay is added, so the overlay
            // view is not among what it handles.
            ViewUtil.prepareView(layout.findViewById(ResourceIds2.contentRoot));
            // Kept final so the dismiss listener below can call releaseOverlay on it.
            final BaseApplication app = this.activity.getBaseApplication();
            RelativeLayout overlayView = app.createOverlayLayout(14, this.activity);
            if(overlayView != null) {
                ViewGroup parent = (ViewGroup)layout.findViewById(ResourceIds2.contentRoot);
                // Index 0 makes the overlay the first child, which a ViewGroup draws first, so the
                // layout's own views paint over it.
                parent.addView(overlayView, 0);
            }

            DialogBuilder builder = new DialogBuilder(this.activity);
            this.infoDialog = builder.setView(layout).create();
            // Clearing infoDialog here is what lets the next createSetupView call build a new
            // dialog.
            this.infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    InstrumentSetupBase.this.infoDialog = null;
                    app.releaseOverlay();
                }
            });
            return layout;
        }
    }

    /**
     * Formats 0-based positions as a 1-based, comma-separated list with no spaces: {0, 3, 7}
     * becomes "1,4,8". Null gives the localized all-groups label and an empty array gives an empty
     * string. The array's order is kept; both select dialogs use this for the confirmation toast
     * and for the picker's radio label.
     */
    public String formatChannelList(int[] channels) {
        if(channels == null) {
            return this.getResources().getString(ResourceIds4.allGroupsLabel);
        } else {
            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < channels.length; ++i) {
                if(i > 0) {
                    sb.append(',');
                }

                sb.append(String.valueOf(channels[i] + 1));
            }

            return sb.toString();
        }
    }

    /**
     * Opens the secondary slider dialog for sequencer, first showing a confirmation while the
     * preference "showMorphGrpSetupConfirm" is true or absent. The same key is passed to
     * showConfirm, and in that branch the dialog opens only from the completion callback, so
     * nothing opens if that callback never runs. openSecondaryTabDialog itself returns early
     * unless sequencer is non-null with type 1 and no secondary dialog is open.
     */
    public void confirmMorphSetup(final Sequencer sequencer) {
        Resources res = this.getResources();
        PreferenceStore.PreferencesAccess p = PreferenceStore.get(this.activity);
        if(p.getBoolean("showMorphGrpSetupConfirm", true)) {
            DialogActions.showConfirm(this.activity, res.getString(ResourceIds4.morphGroupSetupConfirmTitle), res.getString(ResourceIds4.morphGroupSetupConfirmText), "showMorphGrpSetupConfirm", new Callback() {
                public void onComplete() {
                    InstrumentSetupBase.this.openSecondaryTabDialog(sequencer);
                }
            }, false);
        } else {
            this.openSecondaryTabDialog(sequencer);
        }
    }

    /**
     * Wires the primary panel tab: six buttons, each first calling closeAllPopups and then handing
     * channel to panelPrimary. The first three get a dialog back and show it here; load,
     * copy-settings and reset leave showing to the panel's own method. The load, copy-settings and
     * reset rows are set visible here, whatever visibility the layout gives them.
     */
    public void bindPanelPrimary(View layoutView, final int channel) {
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        ViewUtil.findButton(layoutView, ResourceIds2.assignButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // closeAllPopups does not close anything itself; it gives the child screen and
                // both panels a callback that dismisses the tab dialog, and those objects decide
                // when to run it.
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelPrimary.createBulkSetDialog(channel).show();
            }
        });
        ViewUtil.findButton(layoutView, ResourceIds2.importButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelPrimary.createBulkResetDialog(channel).show();
            }
        });
        ViewUtil.findButton(layoutView, ResourceIds2.copyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelPrimary.createBulkCopyDialog(channel).show();
            }
        });
        ViewUtil.findButton(layoutView, ResourceIds2.loadButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelPrimary.showLoadDialog(channel);
            }
        });
        layoutView.findViewById(ResourceIds2.loadRow).setVisibility(View.VISIBLE);
        ViewUtil.findButton(layoutView, ResourceIds2.copySettingsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelPrimary.showCopyDialog(channel);
            }
        });
        layoutView.findViewById(ResourceIds2.copySettingsRow).setVisibility(View.VISIBLE);
        ViewUtil.findButton(layoutView, ResourceIds2.resetButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelPrimary.showResetSampleDialog(channel);
            }
        });
        layoutView.findViewById(ResourceIds2.resetRow).setVisibility(View.VISIBLE);
    }

    /**
     * Binds the general tab of the primary dialog to the DeviceSlot in
     * settings.instrumentTracks[channel]. Each control is first set from the model and then writes
     * back on click: mute, enable and lock through settings calls, humanize and pure MIDI into
     * DeviceParams, and four mute-group toggles into the settings' linkGroup and linkSelf fields.
     * The sequencer, slot and params are looked up once here, so the listeners keep editing those
     * objects even if the track's active pattern changes while the dialog is open. Nothing is
     * bound when getResources returns null.
     */
    public void bindMorphGroupRow(View layoutView, final int channel) {
        final Resources res = this.getResources();
        if(res == null) {
            return;
        }

        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        final Sequencer sequencer = this.settings.instrumentTracks[channel];
        final DeviceSlot key = (DeviceSlot)sequencer.activePattern;
        final DeviceParams params = key.params;
        CustomToggleButton muteToggle = ViewUtil.findToggle(layoutView, ResourceIds2.muteToggle);
        muteToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The number goes to toggleTrackMute unchanged. refreshTrack gets 0 as its first
                // argument here, while bindMorphSecondary passes 1, matching the sequencer type
                // each dialog requires.
                InstrumentSetupBase.this.settings.toggleTrackMute(channel, 29);
                InstrumentSetupBase.this.settings.refreshTrack(0, channel);
            }
        });
        // Reflects sequencer.muted at bind time only; the click listener does not read muted again
        // afterwards.
        muteToggle.setChecked(sequencer.muted);
        CustomToggleButton enableToggle = ViewUtil.findToggle(layoutView, ResourceIds2.enableToggle);
        enableToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.settings.toggleTrackEnabled(channel, 28);
                InstrumentSetupBase.this.settings.refreshTrack(0, channel);
            }
        });
        // The enable toggle starts from sequencer.recording, while its click goes through
        // toggleTrackEnabled.
        enableToggle.setChecked(sequencer.recording);
        CustomToggleButton lockToggle = ViewUtil.findToggle(layoutView, ResourceIds2.lockToggle);
        lockToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.settings.toggleTrackLock(channel, 27);
                // Editing is reactivated only when settings.boundRow is non-null.
                if(InstrumentSetupBase.this.settings.boundRow != null) {
                    InstrumentSetupBase.this.settings.activateEditing();
                }

            }
        });
        lockToggle.setChecked(params.locked);
        // Cycles params.humanizeIndex to the value from nextHumanize. A confirmation is shown only
        // for a step from 0 to a non-zero index while "showHumanizeTimingConfirm" is true or
        // absent; every other step, including a return from non-zero to 0, applies at once.
        // Example: index 0, next 2, preference set: the dialog appears, and only its completion
        // callback stores 2 and relabels the button with PatchState.labels[2].
        final CustomButton humanizeButton = ViewUtil.findButton(layoutView, ResourceIds2.humanizeButton);
        View.OnClickListener humanizeListener = new View.OnClickListener() {
            public void onClick(View v) {
                // nextIndex is computed at click time and captured, so the value stored on
                // confirmation is the one from this click even if the dialog stays open a while.
                final int nextIndex = params.nextHumanize();
                PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(InstrumentSetupBase.this.activity);
                boolean confirmEnabled = prefs.getBoolean("showHumanizeTimingConfirm", true);
                int needsConfirm;
                if(params.humanizeIndex == 0 && nextIndex != 0) {
                    needsConfirm = 1;
                } else {
                    needsConfirm = 0;
                }

                if(!confirmEnabled || needsConfirm == 0) {
                    params.humanizeIndex = nextIndex;
                    sequencer.markNotesChanged();
                    // The button is highlighted for any non-zero index; its text is the off label
                    // for 0 and otherwise the value label formatted with PatchState.labels at that
                    // index, so the index has to be a valid position in that array.
                    ViewUtil.setButtonState(humanizeButton, params.humanizeIndex != 0, params.humanizeIndex == 0?res.getString(ResourceIds4.humanizeOffLabel):res.getString(ResourceIds4.humanizeValueLabel, new Object[]{PatchState.labels[params.humanizeIndex]}));
                } else {
                    String slotName = NoteNameFormatter.instrumentName(channel);
                    String confirmTitle = res.getString(ResourceIds4.humanizeConfirmTitle, new Object[]{slotName});
                    String confirmText = res.getString(ResourceIds4.humanizeConfirmText, new Object[]{slotName});
                    DialogActions.showConfirm(InstrumentSetupBase.this.activity, confirmTitle, confirmText, "showHumanizeTimingConfirm", new Callback() {
                        public void onComplete() {
                            params.humanizeIndex = nextIndex;
                            sequencer.markNotesChanged();
                            ViewUtil.setButtonState(humanizeButton, params.humanizeIndex != 0, params.humanizeIndex == 0?res.getString(ResourceIds4.humanizeOffLabel):res.getString(ResourceIds4.humanizeValueLabel, new Object[]{PatchState.labels[params.humanizeIndex]}));
                        }
                    }, true);
                }

            }
        };
        humanizeButton.setOnClickListener(humanizeListener);
        // The initial state uses the same expression as both listener paths; a change to the label
        // logic has to be made in all three places here and in bindMorphSecondary.
        ViewUtil.setButtonState(humanizeButton, params.humanizeIndex != 0, params.humanizeIndex == 0?res.getString(ResourceIds4.humanizeOffLabel):res.getString(ResourceIds4.humanizeValueLabel, new Object[]{PatchState.labels[params.humanizeIndex]}));
        CustomButton renameButton = ViewUtil.findButton(layoutView, ResourceIds2.renameButton);
        renameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.editNameDialog(channel);
            }
        });
        // Pure MIDI toggle. Turning it on while params.pureMidi is false and "showPureMidiConfirm"
        // is true or absent asks first; turning it off, or any change with the preference cleared,
        // applies at once. On confirmation the state read from the toggle at click time is stored;
        // on the second callback both the model and the toggle go back to false, because the
        // toggle already shows the new state when the click arrives.
        final CustomToggleButton pureMidiToggle = ViewUtil.findToggle(layoutView, ResourceIds2.pureMidiToggle);
        View.OnClickListener pureMidiListener = new View.OnClickListener() {
            public void onClick(View v) {
                // A click arriving while activity is null is ignored before the preference lookup
                // that uses it.
                if(InstrumentSetupBase.this.activity == null) {
                    return;
                }

                final boolean checked = ((CompoundButton)v).isChecked();
                PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(InstrumentSetupBase.this.activity);
                boolean confirmEnabled = prefs.getBoolean("showPureMidiConfirm", true);
                if(confirmEnabled && !params.pureMidi) {
                    String slotName = NoteNameFormatter.instrumentName(channel);
                    String confirmTitle = res.getString(ResourceIds4.pureMidiConfirmTitle, new Object[]{slotName});
                    String confirmText = res.getString(ResourceIds4.pureMidiConfirmText, new Object[]{slotName});
                    DialogActions.showConfirm(InstrumentSetupBase.this.activity, confirmTitle, confirmText, "showPureMidiConfirm", new Callback() {
                        public void onComplete() {
                            params.pureMidi = checked;
                            sequencer.markNotesChanged();
                            InstrumentSetupBase.this.settings.updateInstrumentVisibility(channel);
                        }
                    }, new Callback() {
                        public void onComplete() {
                            params.pureMidi = false;
                            pureMidiToggle.setChecked(false);
                        }
                    });
                } else {
                    params.pureMidi = checked;
                    sequencer.markNotesChanged();
                    InstrumentSetupBase.this.settings.updateInstrumentVisibility(channel);
                }

            }
        };
        pureMidiToggle.setOnClickListener(pureMidiListener);
        pureMidiToggle.setChecked(params.pureMidi);
        // Background pair for the first mute-group toggle: the second Drawable is used while
        // settings.linkSelf1 is true. Each toggle builds its own pair instead of sharing one, in
        // line with how Android Drawables work: an instance holds a single callback and one set of
        // bounds, so it is not meant to back two views at once.
        final Drawable defaultBg = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), null);
        final Drawable pressedBg = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), null);
        final CustomToggleButton muteGroupToggle1 = ViewUtil.findToggle(layoutView, ResourceIds2.muteGroupToggle1);
        muteGroupToggle1.setLongClickable(true);
        // A short click stores the channel's membership of the mute group in settings. The notice is shown only when a mute is switched on and its preference
        // is still set.
        muteGroupToggle1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean check = ((CompoundButton)v).isChecked();
                // linkGroup1 is indexed by channel, so each channel has its own membership flag;
                // the notice key is the same for all four toggles, so clearing that preference
                // silences every one of them.
                InstrumentSetupBase.this.settings.linkGroup1[channel] = check;
                sequencer.markNotesChanged();
                PreferenceStore.PreferencesAccess p = PreferenceStore.get(InstrumentSetupBase.this.activity);
                if(p.getBoolean("showSmpMuteGroupConfirm", true) && check) {
                    DialogActions.showNotice(InstrumentSetupBase.this.activity, res.getString(ResourceIds4.muteGroupNoticeTitle), res.getString(ResourceIds4.muteGroupNoticeText), "showSmpMuteGroupConfirm");
                }

            }
        });
        // A long press flips settings.linkSelf1, a single flag for the whole settings object
        // rather than one per channel, marks the settings modified and swaps the background.
        // Returning true consumes the press, so the toggle's click, and with it a change of
        // linkGroup1, does not follow.
        muteGroupToggle1.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                InstrumentSetupBase.this.settings.linkSelf1 = !InstrumentSetupBase.this.settings.linkSelf1;
                InstrumentSetupBase.this.settings.markModified();
                Drawable bg = InstrumentSetupBase.this.settings.linkSelf1?pressedBg:defaultBg;
                muteGroupToggle1.setBackground(bg);
                muteGroupToggle1.updateBackground();
                return true;
            }
        });
        // The initial look comes from the settings: background from linkSelf1 and checked state
        // from linkGroup1 for this channel.
        muteGroupToggle1.setBackground(this.settings.linkSelf1?pressedBg:defaultBg);
        muteGroupToggle1.updateBackground();
        muteGroupToggle1.setChecked(this.settings.linkGroup1[channel]);
        // A fresh pair for the second toggle, chosen by settings.linkSelf2.
        final Drawable defaultBg1 = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), null);
        final Drawable pressedBg1 = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), null);
        final CustomToggleButton muteGroupToggle2 = ViewUtil.findToggle(layoutView, ResourceIds2.muteGroupToggle2);
        muteGroupToggle2.setLongClickable(true);
        // The same click and long-click pattern as the first mute-group toggle, for linkGroup2 and
        // linkSelf2.
        muteGroupToggle2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean check = ((CompoundButton)v).isChecked();
                InstrumentSetupBase.this.settings.linkGroup2[channel] = check;
                sequencer.markNotesChanged();
                PreferenceStore.PreferencesAccess p = PreferenceStore.get(InstrumentSetupBase.this.activity);
                if(p.getBoolean("showSmpMuteGroupConfirm", true) && check) {
                    DialogActions.showNotice(InstrumentSetupBase.this.activity, res.getString(ResourceIds4.muteGroupNoticeTitle), res.getString(ResourceIds4.muteGroupNoticeText), "showSmpMuteGroupConfirm");
                }

            }
        });
        muteGroupToggle2.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                InstrumentSetupBase.this.settings.linkSelf2 = !InstrumentSetupBase.this.settings.linkSelf2;
                InstrumentSetupBase.this.settings.markModified();
                Drawable bg = InstrumentSetupBase.this.settings.linkSelf2?pressedBg1:defaultBg1;
                muteGroupToggle2.setBackground(bg);
                muteGroupToggle2.updateBackground();
                return true;
            }
        });
        muteGroupToggle2.setBackground(this.settings.linkSelf2?pressedBg1:defaultBg1);
        muteGroupToggle2.updateBackground();
        muteGroupToggle2.setChecked(this.settings.linkGroup2[channel]);
        // A fresh pair for the third toggle, chosen by settings.linkSelf3.
        final Drawable defaultBg2 = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), null);
        final Drawable pressedBg2 = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), null);
        final CustomToggleButton muteGroupToggle3 = ViewUtil.findToggle(layoutView, ResourceIds2.muteGroupToggle3);
        muteGroupToggle3.setLongClickable(true);
        // The same pattern for linkGroup3 and linkSelf3.
        muteGroupToggle3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean check = ((CompoundButton)v).isChecked();
                InstrumentSetupBase.this.settings.linkGroup3[channel] = check;
                sequencer.markNotesChanged();
                PreferenceStore.PreferencesAccess p = PreferenceStore.get(InstrumentSetupBase.this.activity);
                if(p.getBoolean("showSmpMuteGroupConfirm", true) && check) {
                    DialogActions.showNotice(InstrumentSetupBase.this.activity, res.getString(ResourceIds4.muteGroupNoticeTitle), res.getString(ResourceIds4.muteGroupNoticeText), "showSmpMuteGroupConfirm");
                }

            }
        });
        muteGroupToggle3.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                InstrumentSetupBase.this.settings.linkSelf3 = !InstrumentSetupBase.this.settings.linkSelf3;
                InstrumentSetupBase.this.settings.markModified();
                Drawable bg = InstrumentSetupBase.this.settings.linkSelf3?pressedBg2:defaultBg2;
                muteGroupToggle3.setBackground(bg);
                muteGroupToggle3.updateBackground();
                return true;
            }
        });
        muteGroupToggle3.setBackground(this.settings.linkSelf3?pressedBg2:defaultBg2);
        muteGroupToggle3.updateBackground();
        muteGroupToggle3.setChecked(this.settings.linkGroup3[channel]);
        // A fresh pair for the fourth toggle, chosen by settings.linkSelf4.
        final Drawable defaultBg3 = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", true), null);
        final Drawable pressedBg3 = DrawableUtil.combine(ButtonImages.twoState("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", true), null);
        final CustomToggleButton muteGroupToggle4 = ViewUtil.findToggle(layoutView, ResourceIds2.muteGroupToggle4);
        muteGroupToggle4.setLongClickable(true);
        // The same pattern for linkGroup4 and linkSelf4.
        muteGroupToggle4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean check = ((CompoundButton)v).isChecked();
                InstrumentSetupBase.this.settings.linkGroup4[channel] = check;
                sequencer.markNotesChanged();
                PreferenceStore.PreferencesAccess p = PreferenceStore.get(InstrumentSetupBase.this.activity);
                if(p.getBoolean("showSmpMuteGroupConfirm", true) && check) {
                    DialogActions.showNotice(InstrumentSetupBase.this.activity, res.getString(ResourceIds4.muteGroupNoticeTitle), res.getString(ResourceIds4.muteGroupNoticeText), "showSmpMuteGroupConfirm");
                }

            }
        });
        muteGroupToggle4.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                InstrumentSetupBase.this.settings.linkSelf4 = !InstrumentSetupBase.this.settings.linkSelf4;
                InstrumentSetupBase.this.settings.markModified();
                Drawable bg = InstrumentSetupBase.this.settings.linkSelf4?pressedBg3:defaultBg3;
                muteGroupToggle4.setBackground(bg);
                muteGroupToggle4.updateBackground();
                return true;
            }
        });
        muteGroupToggle4.setBackground(this.settings.linkSelf4?pressedBg3:defaultBg3);
        muteGroupToggle4.updateBackground();
        muteGroupToggle4.setChecked(this.settings.linkGroup4[channel]);
    }

    /**
     * Binds the copy tab of the primary dialog. A click reads the sequencer's channel, type and
     * active pattern index at that moment, not at bind time, and passes them with the value 3 to
     * the child screen's mixer copy dialog; with no child screen the click only runs
     * closeAllPopups.
     */
    public void bindOptionsRow(View layoutView, final int channel) {
        final Resources res = this.getResources();
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        final Sequencer sequencer = this.settings.instrumentTracks[channel];
        CustomButton copyPatternButton = ViewUtil.findButton(layoutView, ResourceIds2.copyPatternButton);
        copyPatternButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.mixerControl.showCopyDialog(sequencer.channel, sequencer.type, sequencer.getActivePatternIndex(), 3);
                }

            }
        });
        // The button text is replaced from resources whatever the layout sets.
        copyPatternButton.setText(res.getString(ResourceIds4.copyPatternLabel));
    }

    /**
     * Binds the groups tab of the primary dialog: three option rows are hidden and the select
     * button opens showSelectDialogA. No closeAllPopups runs here, so the tab dialog stays open
     * under the selection dialog until that dialog's OK button dismisses it.
     */
    public void bindNavRow(View layoutView, final int channel) {
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        layoutView.findViewById(ResourceIds2.groupOptionRow1).setVisibility(View.GONE);
        layoutView.findViewById(ResourceIds2.groupOptionRow2).setVisibility(View.GONE);
        layoutView.findViewById(ResourceIds2.groupOptionRow3).setVisibility(View.GONE);
        ViewUtil.findButton(layoutView, ResourceIds2.selectGroupsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.showSelectDialogA(channel);
            }
        });
    }

    /**
     * Binds the control tab of the primary dialog. Both buttons first run closeAllPopups, call
     * onPause when handleBackPressed returns true, and then ask the child screen for control
     * dialog 1 for this channel: the control button passes the slot's info, captured at bind time,
     * and the reset button passes null.
     */
    public void bindMuteRow(View layoutView, final int channel) {
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        Sequencer sequencer = this.settings.instrumentTracks[channel];
        DeviceSlot key = (DeviceSlot)sequencer.activePattern;
        final DeviceParams dkp = key.params;
        // isPatch only picks which lookup helper finds the control button: findButton is used when
        // the screen is restricted and the slot is not a patch, findView in every other case. The
        // same listener is attached either way.
        boolean isPatch = PatchTypes.isPatch(dkp.info);
        (this.isRestrictedState() && !isPatch ? ViewUtil.findButton(layoutView, ResourceIds2.controlButton) : ViewUtil.findView(layoutView, ResourceIds2.controlButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                // handleBackPressed is called for its result; only a true result leads to onPause
                // before the control dialog is requested.
                if(InstrumentSetupBase.this.handleBackPressed()) {
                    InstrumentSetupBase.this.onPause();
                }

                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.showControlDialog(1, channel, dkp.info);
                }

            }
        });
        (this.isRestrictedState() ? ViewUtil.findButton(layoutView, ResourceIds2.controlResetButton) : ViewUtil.findView(layoutView, ResourceIds2.controlResetButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.handleBackPressed()) {
                    InstrumentSetupBase.this.onPause();
                }

                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.showControlDialog(1, channel, null);
                }

            }
        });
    }

    /**
     * Binds the scene tab of the primary dialog. The sample-slot button calls onSampleSlotUpdated
     * with the channel first and -1 second; the tertiary binders pass -1 first and the channel
     * second, so the argument positions differ between the two families.
     */
    public void bindNoteButton(View layoutView, final int channel) {
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        ViewUtil.findButton(layoutView, ResourceIds2.sceneButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.onSceneSelected(channel);
                }

            }
        });
        ViewUtil.findButton(layoutView, ResourceIds2.sampleSlotButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.onSampleSlotUpdated(channel, -1);
                }

            }
        });
    }

    /**
     * Binds the track tab of the primary dialog. The value button runs applyValueChange with false
     * on a click and true on a long press, and the long-press handler returns true so no click
     * follows; the slot-long button is a separate button whose ordinary click calls
     * onSlotLongTapped. Every handler first runs closeAllPopups and skips the child-screen call
     * when there is no child screen.
     */
    public void bindTrackRow(View layoutView, final int channel) {
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        ViewUtil.findButton(layoutView, ResourceIds2.slotButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.onSlotTapped(channel);
                }

            }
        });
        View valueButton = ViewUtil.findView(layoutView, ResourceIds2.valueButton, true);
        valueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.applyValueChange(channel, false);
                }

            }
        });
        valueButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.applyValueChange(channel, true);
                }

                return true;
            }
        });
        ViewUtil.findButton(layoutView, ResourceIds2.slotLongButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.onSlotLongTapped(channel);
                }

            }
        });
        (this.isRestrictedState() ? ViewUtil.findButton(layoutView, ResourceIds2.controlClearButton) : ViewUtil.findView(layoutView, ResourceIds2.controlClearButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.handleBackPressed()) {
                    InstrumentSetupBase.this.onPause();
                }

                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.showControlDialog(1, channel, null);
                }

            }
        });
    }

    /**
     * Binds the five rows for ChannelParams parameters 16 to 20 on the SMP tab of the secondary
     * dialog. The five view locals are reused for each row; bindControlRow captures its own
     * references, so reassigning the locals afterwards does not touch rows already bound. The
     * params object comes from the track's active pattern at bind time.
     */
    public void bindSmpRows(final View rootView, final int channel) {
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.smpRowsSection));
        Sequencer sequencer = this.settings.audioTracks[channel];
        ChannelDevice key = (ChannelDevice)sequencer.activePattern;
        ChannelParams dkp = key.params;
        CheckBox aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param16Enable);
        SeekBar aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param16Seek);
        Button acnbb = (Button)rootView.findViewById(ResourceIds2.param16Up);
        Button acbsb = (Button)rootView.findViewById(ResourceIds2.param16Down);
        TextView hetv = (TextView)rootView.findViewById(ResourceIds2.param16Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 16, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param17Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param17Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param17Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param17Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param17Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 17, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param18Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param18Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param18Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param18Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param18Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 18, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param19Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param19Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param19Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param19Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param19Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 19, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param20Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param20Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param20Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param20Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param20Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 20, dkp);
    }

    /**
     * Binds eight rows in this order: 32, 33, then 21 to 25, all with the default -100..100 range.
     * The label for row 33 is chosen from target.parameters.getValue(35) at bind time, and a tab
     * is bound once per dialog, so that label stays as it was read when this tab was first shown.
     */
    public void bindSliderRowsA(final View rootView, final int channel) {
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsASection1));
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsASection2));
        Sequencer sequencer = this.settings.audioTracks[channel];
        ChannelDevice key = (ChannelDevice)sequencer.activePattern;
        ChannelParams dkp = key.params;
        CheckBox aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param32Enable);
        SeekBar aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param32Seek);
        Button acnbb = (Button)rootView.findViewById(ResourceIds2.param32Up);
        Button acbsb = (Button)rootView.findViewById(ResourceIds2.param32Down);
        TextView hetv = (TextView)rootView.findViewById(ResourceIds2.param32Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 32, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param33Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param33Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param33Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param33Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param33Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 33, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param21Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param21Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param21Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param21Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param21Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 21, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param22Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param22Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param22Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param22Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param22Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 22, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param23Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param23Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param23Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param23Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param23Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 23, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param24Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param24Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param24Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param24Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param24Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 24, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param25Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param25Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param25Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param25Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param25Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 25, dkp);
    }

    /**
     * Binds seven rows: 58, 59, then 53 to 57, all with the default range. The label for row 59 is
     * chosen from parameter 58 through target.parameters when the row is bound.
     */
    public void bindSliderRowsB(final View rootView, final int channel) {
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsBSection1));
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsBSection2));
        Sequencer sequencer = this.settings.audioTracks[channel];
        ChannelDevice key = (ChannelDevice)sequencer.activePattern;
        ChannelParams dkp = key.params;
        CheckBox aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param58Enable);
        SeekBar aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param58Seek);
        Button acnbb = (Button)rootView.findViewById(ResourceIds2.param58Up);
        Button acbsb = (Button)rootView.findViewById(ResourceIds2.param58Down);
        TextView hetv = (TextView)rootView.findViewById(ResourceIds2.param58Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 58, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param59Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param59Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param59Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param59Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param59Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 59, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param53Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param53Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param53Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param53Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param53Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 53, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param54Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param54Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param54Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param54Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param54Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 54, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param55Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param55Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param55Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param55Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param55Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 55, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param56Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param56Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param56Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param56Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param56Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 56, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param57Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param57Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param57Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param57Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param57Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 57, dkp);
    }

    /**
     * Binds six rows for parameters 4 to 9, each with the default range and the label from the
     * layout.
     */
    public void bindSliderRowsC(final View rootView, final int channel) {
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsCSection1));
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsCSection2));
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsCSection3));
        Sequencer sequencer = this.settings.audioTracks[channel];
        ChannelDevice key = (ChannelDevice)sequencer.activePattern;
        ChannelParams dkp = key.params;
        CheckBox aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param4Enable);
        SeekBar aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param4Seek);
        Button acnbb = (Button)rootView.findViewById(ResourceIds2.param4Up);
        Button acbsb = (Button)rootView.findViewById(ResourceIds2.param4Down);
        TextView hetv = (TextView)rootView.findViewById(ResourceIds2.param4Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 4, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param5Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param5Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param5Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param5Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param5Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 5, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param6Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param6Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param6Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param6Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param6Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 6, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param7Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param7Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param7Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param7Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param7Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 7, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param8Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param8Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param8Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param8Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param8Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 8, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param9Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param9Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param9Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param9Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param9Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 9, dkp);
    }

    /**
     * Binds nine rows: 10 to 15, then 38, 39 and 40, all with the default range and the labels
     * from the layout.
     */
    public void bindSliderRowsD(final View rootView, final int channel) {
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsDSection1));
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsDSection2));
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsDSection3));
        Sequencer sequencer = this.settings.audioTracks[channel];
        ChannelDevice key = (ChannelDevice)sequencer.activePattern;
        ChannelParams dkp = key.params;
        CheckBox aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param10Enable);
        SeekBar aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param10Seek);
        Button acnbb = (Button)rootView.findViewById(ResourceIds2.param10Up);
        Button acbsb = (Button)rootView.findViewById(ResourceIds2.param10Down);
        TextView hetv = (TextView)rootView.findViewById(ResourceIds2.param10Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 10, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param11Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param11Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param11Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param11Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param11Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 11, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param12Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param12Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param12Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param12Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param12Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 12, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param13Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param13Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param13Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param13Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param13Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 13, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param14Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param14Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param14Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param14Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param14Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 14, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param15Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param15Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param15Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param15Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param15Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 15, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param38Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param38Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param38Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param38Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param38Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 38, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param39Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param39Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param39Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param39Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param39Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 39, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param40Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param40Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param40Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param40Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param40Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 40, dkp);
    }

    /**
     * Binds six rows: 26 to 29, then 31 before 30. Rows 28 and 29 get the -126..126 range and
     * labels chosen from parameters 29 and 30, and row 30 gets -200..200; as with every label
     * here, they are chosen once when the row is bound.
     */
    public void bindSliderRowsE(final View rootView, final int channel) {
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsESection1));
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsESection2));
        Sequencer sequencer = this.settings.audioTracks[channel];
        ChannelDevice key = (ChannelDevice)sequencer.activePattern;
        ChannelParams dkp = key.params;
        CheckBox aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param26Enable);
        SeekBar aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param26Seek);
        Button acnbb = (Button)rootView.findViewById(ResourceIds2.param26Up);
        Button acbsb = (Button)rootView.findViewById(ResourceIds2.param26Down);
        TextView hetv = (TextView)rootView.findViewById(ResourceIds2.param26Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 26, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param27Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param27Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param27Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param27Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param27Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 27, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param28Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param28Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param28Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param28Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param28Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 28, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param29Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param29Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param29Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param29Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param29Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 29, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param31Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param31Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param31Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param31Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param31Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 31, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param30Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param30Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param30Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param30Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param30Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 30, dkp);
    }

    /**
     * Binds six rows in the order 34, 35, 52, 0, 36 and 37, each with the default -100..100 range.
     */
    public void bindSliderRowsF(final View rootView, final int channel) {
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsFSection1));
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsFSection2));
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsFSection3));
        ViewUtil.prepareView(rootView.findViewById(ResourceIds2.sliderRowsFSection4));
        Sequencer sequencer = this.settings.audioTracks[channel];
        ChannelDevice key = (ChannelDevice)sequencer.activePattern;
        ChannelParams dkp = key.params;
        CheckBox aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param34Enable);
        SeekBar aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param34Seek);
        Button acnbb = (Button)rootView.findViewById(ResourceIds2.param34Up);
        Button acbsb = (Button)rootView.findViewById(ResourceIds2.param34Down);
        TextView hetv = (TextView)rootView.findViewById(ResourceIds2.param34Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 34, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param35Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param35Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param35Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param35Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param35Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 35, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param52Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param52Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param52Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param52Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param52Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 52, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param0Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param0Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param0Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param0Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param0Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 0, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param36Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param36Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param36Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param36Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param36Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 36, dkp);
        aidedcb = (CheckBox)rootView.findViewById(ResourceIds2.param37Enable);
        aidedsb = (SeekBar)rootView.findViewById(ResourceIds2.param37Seek);
        acnbb = (Button)rootView.findViewById(ResourceIds2.param37Up);
        acbsb = (Button)rootView.findViewById(ResourceIds2.param37Down);
        hetv = (TextView)rootView.findViewById(ResourceIds2.param37Value);
        this.bindControlRow(aidedcb, aidedsb, acnbb, acbsb, hetv, 37, dkp);
    }

    /**
     * Binds one parameter row (enable checkbox, seek bar, up and down buttons, value text) to
     * paramId in target.values. A value of 0 is never stored; it is kept as an absent entry, which
     * reads back as 0 through values.get(paramId, 0). The checkbox is checked exactly when the
     * value is non-zero. The range is -100..100 by default, -126..126 for parameters 28 and 29,
     * and -200..200 for 30. target.parameters must be a DrumKitInstrument, because every change casts
     * it to notify the device.
     */
    public void bindControlRow(final CheckBox enableBox, final SeekBar valueSeek, Button upButton, Button downButton, final TextView valueText, final int paramId, final ChannelParams target) {
        final ParamValues values = target.values;
        // An absent entry reads as 0, so a parameter never set starts unchecked, with the bar in
        // the middle of its symmetric range.
        int initialValue = values.get(paramId, 0);
        int rangeMin = -100;
        int rangeMax = 100;
        // Only 28, 29, 30, 33 and 59 get special handling; every other id keeps the default range
        // and the label from the layout. 33 and 59 change only the checkbox text, 30 only the
        // range, and 28 and 29 both.
        switch(paramId) {
            case 28:
            case 29:
                Resources res = this.getResources();
                // The label follows value 29 of target.parameters: 4 selects the mode-4 label
                // unless value 30 is 1, which falls back to the default label; 5 selects the
                // mode-5 label; anything else the default. Example: row 28 with value 29 = 4 and
                // value 30 = 2 shows param28Mode4Label.
                switch(target.parameters.getValue(29)) {
                    case 4:
                        if(target.parameters.getValue(30) == 1) {
                            enableBox.setText(res.getString(paramId == 28?ResourceIds4.param28DefaultLabel:ResourceIds4.param29DefaultLabel));
                        } else {
                            enableBox.setText(res.getString(paramId == 28?ResourceIds4.param28Mode4Label:ResourceIds4.param29Mode4Label));
                        }
                        break;
                    case 5:
                        enableBox.setText(res.getString(paramId == 28?ResourceIds4.param28Mode5Label:ResourceIds4.param29Mode5Label));
                        break;
                    default:
                        enableBox.setText(res.getString(paramId == 28?ResourceIds4.param28DefaultLabel:ResourceIds4.param29DefaultLabel));
                }
                rangeMin = -126;
                rangeMax = 126;
                break;
            case 30:
                rangeMin = -200;
                rangeMax = 200;
                break;
            case 33:
                Resources res1 = this.getResources();
                // Values 5 and 6 of parameter 35 select the alternate label for row 33; parameter
                // 58 plays the same role for row 59 below.
                switch(target.parameters.getValue(35)) {
                    case 5:
                    case 6:
                        enableBox.setText(res1.getString(ResourceIds4.param33AltLabel));
                        break;
                    default:
                        enableBox.setText(res1.getString(ResourceIds4.param33DefaultLabel));
                }
                break;
            case 59:
                Resources res2 = this.getResources();
                switch(target.parameters.getValue(58)) {
                    case 5:
                    case 6:
                        enableBox.setText(res2.getString(ResourceIds4.param59AltLabel));
                        break;
                    default:
                        enableBox.setText(res2.getString(ResourceIds4.param59DefaultLabel));
                }
        }

        // min and max are copied into final locals because the listeners capture them, and
        // rangeMin and rangeMax are assigned more than once, which an anonymous class cannot
        // capture.
        final int min = rangeMin;
        enableBox.setChecked(initialValue != 0);
        // Only unchecking acts: the entry is removed, so the value becomes 0, and the seek bar
        // moves to progress -min, which stands for 0. Checking the box by hand writes nothing, so
        // it can show checked with a value of 0 until a button or the seek bar sets a value.
        View.OnClickListener enableBoxListener = new View.OnClickListener() {
            public void onClick(View v) {
                if(!((CheckBox)v).isChecked()) {
                    values.remove(paramId);
                    // Example: min -100 puts the progress at 100. When the progress actually
                    // changes, setProgress runs the seek listener with fromUser false, which
                    // rewrites the value text to 0; that is the only place this path updates the
                    // text.
                    valueSeek.setProgress(0 - min);
                    ((DrumKitInstrument)target.parameters).notifyParamChanged(paramId);
                    // Every change path notifies the parameter object first, then calls
                    // pushToSynth(false) and markModified, in that order.
                    InstrumentSetupBase.this.settings.pushToSynth(false);
                    InstrumentSetupBase.this.settings.markModified();
                }

            }
        };
        enableBox.setOnClickListener(enableBoxListener);
        final int max = rangeMax;
        // Adds 1 to the stored value, capped at max. Reaching 0 removes the entry and unchecks the
        // box, so no 0 is ever stored. Example: -1 becomes 0 and is removed; 100 with max 100
        // stays 100 but is still written, notified and pushed.
        upButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int newValue = values.get(paramId, 0) + 1;
                if(newValue > max) {
                    newValue = max;
                }

                if(newValue != 0) {
                    values.put(paramId, newValue);
                    enableBox.setChecked(true);
                } else {
                    values.remove(paramId);
                    enableBox.setChecked(false);
                }

                // The text is set here and, when the progress changes, set again by the seek
                // listener, which also calls notifyParamChanged a second time.
                valueText.setText(TimeFormat.format(newValue));
                valueSeek.setProgress(newValue - min);
                ((DrumKitInstrument)target.parameters).notifyParamChanged(paramId);
                InstrumentSetupBase.this.settings.pushToSynth(false);
                InstrumentSetupBase.this.settings.markModified();
            }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mirror of the up button: subtracts 1 and stops at min, so on the default range
                // -100 stays -100, and 1 becomes 0 and is removed.
                int newValue = values.get(paramId, 0) - 1;
                if(newValue < min) {
                    newValue = min;
                }

                if(newValue != 0) {
                    values.put(paramId, newValue);
                    enableBox.setChecked(true);
                } else {
                    values.remove(paramId);
                    enableBox.setChecked(false);
                }

                valueText.setText(TimeFormat.format(newValue));
                valueSeek.setProgress(newValue - min);
                ((DrumKitInstrument)target.parameters).notifyParamChanged(paramId);
                InstrumentSetupBase.this.settings.pushToSynth(false);
                InstrumentSetupBase.this.settings.markModified();
            }
        });
        // The bar runs from 0 to max - min and maps value v to progress v - min: on the default
        // range -100 maps to 0, 0 to 100 and 100 to 200, and for row 30 the bar spans 0..400.
        valueSeek.setMax(max - min);
        // The progress is set before the listener is installed on the next call, so this initial
        // positioning notifies and writes nothing.
        valueSeek.setProgress(initialValue - min);
        valueSeek.setOnSeekBarChangeListener(new SeekListener() {
            // Only user drags write values; programmatic changes from the buttons still refresh
            // the text and notify the parameter. pushToSynth and markModified wait for
            // onStopTrackingTouch, so a drag pushes once at release rather than on every step.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = progress + min;
                if(fromUser) {
                    if(value != 0) {
                        values.put(paramId, value);
                        enableBox.setChecked(true);
                    } else {
                        values.remove(paramId);
                        enableBox.setChecked(false);
                    }
                }

                valueText.setText(TimeFormat.format(value));
                ((DrumKitInstrument)target.parameters).notifyParamChanged(paramId);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                InstrumentSetupBase.this.settings.pushToSynth(false);
                InstrumentSetupBase.this.settings.markModified();
            }
        });
        // The initial text is set directly, since the initial setProgress ran before any listener
        // existed.
        valueText.setText(TimeFormat.format(initialValue));
    }

    /**
     * Binds the panel tab of the tertiary dialog as bindPanelSecondary's primary counterpart does,
     * but through panelSecondary: the first three buttons show the dialog they get back, the last
     * three leave showing to the panel, and the same three rows are made visible.
     */
    public void bindPanelSecondary(View layoutView, final int channel) {
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        ViewUtil.findButton(layoutView, ResourceIds2.assignButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelSecondary.buildSendDialog(channel).show();
            }
        });
        ViewUtil.findButton(layoutView, ResourceIds2.importButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelSecondary.buildClearDialog(channel).show();
            }
        });
        ViewUtil.findButton(layoutView, ResourceIds2.copyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelSecondary.buildCopyDialog(channel).show();
            }
        });
        ViewUtil.findButton(layoutView, ResourceIds2.loadButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelSecondary.showConfirmDialog(channel);
            }
        });
        layoutView.findViewById(ResourceIds2.loadRow).setVisibility(View.VISIBLE);
        ViewUtil.findButton(layoutView, ResourceIds2.copySettingsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelSecondary.showPrompt(channel);
            }
        });
        layoutView.findViewById(ResourceIds2.copySettingsRow).setVisibility(View.VISIBLE);
        ViewUtil.findButton(layoutView, ResourceIds2.resetButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                InstrumentSetupBase.this.panelSecondary.showOverwriteDialog(channel);
            }
        });
        layoutView.findViewById(ResourceIds2.resetRow).setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors bindMorphGroupRow for a ChannelDevice, with these differences. The toggles call the
     * channel-level settings methods, and the lock toggle does not reactivate editing. There are
     * no mute-group toggles. Pure MIDI changes call updateAudioVisibility, and the confirm text uses
     * the channel name.
     */
    public void bindMorphSecondary(View layoutView, final int channel) {
        final Resources res = this.getResources();
        if(res == null) {
            return;
        }

        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        final Sequencer sequencer = this.settings.audioTracks[channel];
        ChannelDevice key = (ChannelDevice)sequencer.activePattern;
        final ChannelParams params = key.params;
        CustomToggleButton muteToggle = ViewUtil.findToggle(layoutView, ResourceIds2.muteToggle);
        muteToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The numbers go to the channel-level settings calls unchanged, and refreshTrack
                // receives 1 here where the primary general tab passes 0.
                InstrumentSetupBase.this.settings.toggleChannelMute(channel, 92);
                InstrumentSetupBase.this.settings.refreshTrack(1, channel);
            }
        });
        muteToggle.setChecked(sequencer.muted);
        CustomToggleButton enableToggle = ViewUtil.findToggle(layoutView, ResourceIds2.enableToggle);
        enableToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.settings.toggleStepGate(channel, 91);
                InstrumentSetupBase.this.settings.refreshTrack(1, channel);
            }
        });
        enableToggle.setChecked(sequencer.recording);
        CustomToggleButton lockToggle = ViewUtil.findToggle(layoutView, ResourceIds2.lockToggle);
        lockToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.settings.syncMuteState(channel, 90);
            }
        });
        lockToggle.setChecked(params.locked);
        final CustomButton humanizeButton = ViewUtil.findButton(layoutView, ResourceIds2.humanizeButton);
        View.OnClickListener humanizeListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Same rule as the primary humanize button: only a step from 0 to a non-zero index
                // asks first while the preference is set, and the captured nextIndex is what gets
                // stored.
                final int nextIndex = params.nextHumanize();
                PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(InstrumentSetupBase.this.activity);
                boolean confirmEnabled = prefs.getBoolean("showHumanizeTimingConfirm", true);
                int needsConfirm;
                if(params.humanizeIndex == 0 && nextIndex != 0) {
                    needsConfirm = 1;
                } else {
                    needsConfirm = 0;
                }

                if(!confirmEnabled || needsConfirm == 0) {
                    params.humanizeIndex = nextIndex;
                    sequencer.markNotesChanged();
                    ViewUtil.setButtonState(humanizeButton, params.humanizeIndex != 0, params.humanizeIndex == 0?res.getString(ResourceIds4.humanizeOffLabel):res.getString(ResourceIds4.humanizeValueLabel, new Object[]{PatchState.labels[params.humanizeIndex]}));
                } else {
                    String channelName = NoteNameFormatter.audioName(channel);
                    String confirmTitle = res.getString(ResourceIds4.humanizeConfirmTitle, new Object[]{channelName});
                    String confirmText = res.getString(ResourceIds4.humanizeConfirmText, new Object[]{channelName});
                    DialogActions.showConfirm(InstrumentSetupBase.this.activity, confirmTitle, confirmText, "showHumanizeTimingConfirm", new Callback() {
                        public void onComplete() {
                            params.humanizeIndex = nextIndex;
                            sequencer.markNotesChanged();
                            ViewUtil.setButtonState(humanizeButton, params.humanizeIndex != 0, params.humanizeIndex == 0?res.getString(ResourceIds4.humanizeOffLabel):res.getString(ResourceIds4.humanizeValueLabel, new Object[]{PatchState.labels[params.humanizeIndex]}));
                        }
                    }, true);
                }

            }
        };
        humanizeButton.setOnClickListener(humanizeListener);
        ViewUtil.setButtonState(humanizeButton, params.humanizeIndex != 0, params.humanizeIndex == 0?res.getString(ResourceIds4.humanizeOffLabel):res.getString(ResourceIds4.humanizeValueLabel, new Object[]{PatchState.labels[params.humanizeIndex]}));
        CustomButton renameButton = ViewUtil.findButton(layoutView, ResourceIds2.renameButton);
        renameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.editNameDialogSecondary(channel);
            }
        });
        final CustomToggleButton pureMidiToggle = ViewUtil.findToggle(layoutView, ResourceIds2.pureMidiToggle);
        View.OnClickListener pureMidiListener = new View.OnClickListener() {
            public void onClick(View v) {
                if(InstrumentSetupBase.this.activity == null) {
                    return;
                }

                final boolean checked = ((CompoundButton)v).isChecked();
                PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(InstrumentSetupBase.this.activity);
                boolean confirmEnabled = prefs.getBoolean("showPureMidiConfirm", true);
                // As on the primary tab, only switching pure MIDI on while the preference is set
                // asks first; the second callback forces both the model and the toggle back to
                // false.
                if(confirmEnabled && !params.pureMidi) {
                    String channelName = NoteNameFormatter.audioName(channel);
                    String confirmTitle = res.getString(ResourceIds4.pureMidiConfirmTitle, new Object[]{channelName});
                    String confirmText = res.getString(ResourceIds4.pureMidiConfirmText, new Object[]{channelName});
                    DialogActions.showConfirm(InstrumentSetupBase.this.activity, confirmTitle, confirmText, "showPureMidiConfirm", new Callback() {
                        public void onComplete() {
                            params.pureMidi = checked;
                            sequencer.markNotesChanged();
                            InstrumentSetupBase.this.settings.updateAudioVisibility(channel);
                        }
                    }, new Callback() {
                        public void onComplete() {
                            params.pureMidi = false;
                            pureMidiToggle.setChecked(false);
                        }
                    });
                } else {
                    params.pureMidi = checked;
                    sequencer.markNotesChanged();
                    InstrumentSetupBase.this.settings.updateAudioVisibility(channel);
                }

            }
        };
        pureMidiToggle.setOnClickListener(pureMidiListener);
        pureMidiToggle.setChecked(params.pureMidi);
    }

    /**
     * Forwards destruction to both panels after the base class has run its own onDestroy; the null
     * checks cover the public panel fields having been set to null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(this.panelPrimary != null) {
            this.panelPrimary.onDestroy();
        }

        if(this.panelSecondary != null) {
            this.panelSecondary.onDestroy();
        }

    }

    /**
     * Binds the copy tab of the tertiary dialog. The copy button works like the one in
     * bindOptionsRow, reading the audio track's channel, type and active pattern index at click
     * time; the channel scene button calls onSampleSlotUpdated with -1 first and the channel
     * second, the reverse of bindNoteButton.
     */
    public void bindSecondaryNoteButton(View layoutView, final int channel) {
        final Resources res = this.getResources();
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        final Sequencer sequencer = this.settings.audioTracks[channel];
        CustomButton copyPatternButton = ViewUtil.findButton(layoutView, ResourceIds2.copyPatternButton);
        copyPatternButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.mixerControl.showCopyDialog(sequencer.channel, sequencer.type, sequencer.getActivePatternIndex(), 3);
                }

            }
        });
        copyPatternButton.setText(res.getString(ResourceIds4.copyPatternLabel));
        ViewUtil.findButton(layoutView, ResourceIds2.channelSceneButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.onSampleSlotUpdated(-1, channel);
                }

            }
        });
    }

    /**
     * Binds the groups tab of the tertiary dialog: two option rows are hidden, where the primary
     * groups tab hides three, and the select button opens showSelectDialogB without closing the
     * tab dialog first.
     */
    public void bindSecondaryOptionsRow(View layoutView, final int channel) {
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        layoutView.findViewById(ResourceIds2.groupOptionRow1).setVisibility(View.GONE);
        layoutView.findViewById(ResourceIds2.groupOptionRow2).setVisibility(View.GONE);
        ViewUtil.findButton(layoutView, ResourceIds2.selectGroupsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.showSelectDialogB(channel);
            }
        });
    }

    /**
     * Binds the scene tab of the tertiary dialog; its one button makes the same
     * onSampleSlotUpdated(-1, channel) call as the channel scene button on the copy tab.
     */
    public void bindSecondaryNavRow(View layoutView, final int channel) {
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        ViewUtil.findButton(layoutView, ResourceIds2.sampleSlotButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.onSampleSlotUpdated(-1, channel);
                }

            }
        });
    }

    /**
     * Binds the reset tab of the tertiary dialog: after closeAllPopups, the child screen resets
     * the slot for this channel if there is a child screen.
     */
    public void bindSecondaryClearRow(View layoutView, final int channel) {
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        ViewUtil.findButton(layoutView, ResourceIds2.resetSlotButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.resetSlot(channel);
                }

            }
        });
    }

    /**
     * Binds the track tab of the tertiary dialog. The tap button asks the child screen for value
     * dialog 3 with false; the enabled-state button passes false on a click and true on a long
     * press, and the long-press handler returns true so no click follows.
     */
    public void bindSecondaryTrackRow(View layoutView, final int channel) {
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        ViewUtil.findButton(layoutView, ResourceIds2.channelTapButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.showValueDialog(channel, 3, false);
                }

            }
        });
        View enabledStateButton = ViewUtil.findView(layoutView, ResourceIds2.enabledStateButton, true);
        enabledStateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.setEnabledState(channel, false);
                }

            }
        });
        enabledStateButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.setEnabledState(channel, true);
                }

                return true;
            }
        });
    }

    /**
     * Binds the pattern tab of the tertiary dialog. It looks up the same id as the track tab's
     * enabled-state button, but inside the pattern page, and here a click asks the child screen to
     * apply the pattern with PatternFlags.FLAG_SHOW.
     */
    public void bindSecondaryMuteRow(View layoutView, final int channel) {
        ViewUtil.prepareView(layoutView.findViewById(ResourceIds2.contentRoot));
        ViewUtil.findButton(layoutView, ResourceIds2.enabledStateButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.closeAllPopups();
                if(InstrumentSetupBase.this.childScreen != null) {
                    InstrumentSetupBase.this.childScreen.applyPatternWithPrompt(channel, PatternFlags.FLAG_SHOW);
                }

            }
        });
    }

    /**
     * Runs the child screen's save-name prompt and, in its callback, reopens the primary tab
     * dialog on the track tab, using that tab's title as the tag. Because a tag is given, tab
     * changes in the reopened dialog are not stored in lastPrimaryTab. If tabDialog is still set
     * when the callback runs, the open call returns without effect; with no child screen nothing
     * happens at all.
     */
    public void confirmClearPrimary(final int channel, int slot) {
        if(this.childScreen != null) {
            this.childScreen.promptSaveName(channel, slot, new Callback() {
                public void onComplete() {
                    // The track is looked up again at callback time rather than captured, so the
                    // dialog opens on whatever sequencer instrumentTracks[channel] holds by then.
                    InstrumentSetupBase.this.openPrimaryTabDialog(InstrumentSetupBase.this.settings.instrumentTracks[channel], InstrumentSetupBase.resourcesForPrimary(InstrumentSetupBase.this).getString(ResourceIds4.trackTabTitle));
                }
            });
        }

    }

    /**
     * After the child screen's save-name prompt runs the callback, reopens the tertiary tab dialog
     * on the track tab, using the title string as the tag.
     */
    public void confirmClearSecondary(final int channel, int slot) {
        if(this.childScreen != null) {
            this.childScreen.promptSaveName(channel, slot, new Callback() {
                public void onComplete() {
                    InstrumentSetupBase.this.openTabDialogWithTag(InstrumentSetupBase.this.settings.audioTracks[channel], InstrumentSetupBase.resourcesForSecondary(InstrumentSetupBase.this).getString(ResourceIds4.trackTabTitle));
                }
            });
        }

    }

    /**
     * Gives the child screen and both panels one shared callback that dismisses tabDialog; those
     * objects decide when to run it. Binders call this before handing a click to them, and
     * clearPendingCallbacks undoes it. dismissTabDialog checks for a null dialog, so a late run
     * when no tab dialog is open does nothing.
     */
    public void closeAllPopups() {
        Callback cc = new Callback() {
            public void onComplete() {
                InstrumentSetupBase.this.dismissTabDialog();
            }
        };
        if(this.childScreen != null) {
            this.childScreen.setCallback(cc);
        }

        if(this.panelPrimary != null) {
            this.panelPrimary.setCallback(cc);
        }

        if(this.panelSecondary != null) {
            this.panelSecondary.setCallback(cc);
        }

    }

    /**
     * Attaches the base screen to group first, then passes the same group to both panels.
     */
    @Override
    public void attachToGroup(ViewGroup group) {
        super.attachToGroup(group);
        if(this.panelPrimary != null) {
            this.panelPrimary.attachToGroup(group);
        }

        if(this.panelSecondary != null) {
            this.panelSecondary.attachToGroup(group);
        }

    }

    /**
     * Removes the callback set by closeAllPopups from all three objects by passing null. The
     * primary and tertiary tab dialogs call this from their dismiss listeners, so no dismiss
     * callback stays installed once the tab dialog is gone; the secondary slider dialog's dismiss
     * listener does not call it.
     */
    public void clearPendingCallbacks() {
        if(this.childScreen != null) {
            this.childScreen.setCallback(null);
        }

        if(this.panelPrimary != null) {
            this.panelPrimary.setCallback(null);
        }

        if(this.panelSecondary != null) {
            this.panelSecondary.setCallback(null);
        }

    }

    /**
     * Renames a primary slot. The hint shows getName() and the edit box shows the stored name. An
     * empty entry stores null, not "". OK then calls updateInstrumentVisibility for the channel and dismisses
     * the tab dialog.
     */
    public void editNameDialog(final int channel) {
        Resources res = this.getResources();
        final DeviceParams key = ((DeviceSlot)this.settings.instrumentTracks[channel].activePattern).params;
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View layout = inflater.inflate(LayoutIds.renameDialog, null);
        final EditText nameEdit = (EditText)layout.findViewById(ResourceIds2.nameEdit);
        String currentName = key.getName();
        // The hint shows what getName returns while the text holds the stored name, so with no
        // stored name the box starts empty and only the hint shows a name.
        nameEdit.setHint(currentName);
        nameEdit.setText(key.name);
        String slotName = NoteNameFormatter.instrumentName(channel);
        TextView infoText = (TextView)layout.findViewById(ResourceIds2.nameInfoText);
        infoText.setText(res.getString(ResourceIds4.renameInfo, new Object[]{slotName, currentName}));
        ((Button)layout.findViewById(ResourceIds2.clearNameButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the box is emptied; the stored name changes only when OK is pressed.
                nameEdit.setText(null);
            }
        });
        String title = slotName + ": " + res.getString(ResourceIds4.renameTitle);
        DialogBuilder b = new DialogBuilder(this.activity);
        b.setTitle(title).setView(layout).setPositiveButton(res.getString(ResourceIds4.okLabel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String val = nameEdit.getText().toString();
                if(val != null && val.length() > 0) {
                    key.name = val;
                } else {
                    key.name = null;
                }

                InstrumentSetupBase.this.settings.updateInstrumentVisibility(channel);
                // After the name is stored, the tab dialog is dismissed as well, which runs its
                // dismiss listener and clears the pending callbacks.
                InstrumentSetupBase.this.dismissTabDialog();
            }
        }).setNegativeButton(res.getString(ResourceIds4.cancelLabel), DialogListeners.DISMISS).show();
    }

    /**
     * Same as editNameDialog for a channel device, calling updateAudioVisibility instead.
     */
    public void editNameDialogSecondary(final int channel) {
        Resources res = this.getResources();
        final ChannelParams key = ((ChannelDevice)this.settings.audioTracks[channel].activePattern).params;
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View layout = inflater.inflate(LayoutIds.renameDialog, null);
        final EditText nameEdit = (EditText)layout.findViewById(ResourceIds2.nameEdit);
        String currentName = key.getName();
        nameEdit.setHint(currentName);
        nameEdit.setText(key.name);
        String channelName = NoteNameFormatter.audioName(channel);
        TextView infoText = (TextView)layout.findViewById(ResourceIds2.nameInfoText);
        infoText.setText(res.getString(ResourceIds4.renameInfo, new Object[]{channelName, currentName}));
        ((Button)layout.findViewById(ResourceIds2.clearNameButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nameEdit.setText(null);
            }
        });
        String title = channelName + ": " + res.getString(ResourceIds4.renameTitle);
        DialogBuilder b = new DialogBuilder(this.activity);
        b.setTitle(title).setView(layout).setPositiveButton(res.getString(ResourceIds4.okLabel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String val = nameEdit.getText().toString();
                if(val != null && val.length() > 0) {
                    key.name = val;
                } else {
                    key.name = null;
                }

                InstrumentSetupBase.this.settings.updateAudioVisibility(channel);
                InstrumentSetupBase.this.dismissTabDialog();
            }
        }).setNegativeButton(res.getString(ResourceIds4.cancelLabel), DialogListeners.DISMISS).show();
    }

    /**
     * Opens the group selection dialog for the primary track. pendingSelectionA is reset to null
     * first, so each opening starts from all positions. The all-positions radio clears the
     * selection and restores the plain radio label; the selected-positions radio opens the picker,
     * which fills pendingSelectionA. OK dismisses the tab dialog, writes the mask and shows a
     * toast; cancel changes nothing.
     */
    public void showSelectDialogA(final int channel) {
        final Resources res = this.getResources();
        this.pendingSelectionA = null;
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View layout = inflater.inflate(LayoutIds.groupSelectDialog, null);
        String txt = res.getString(ResourceIds4.groupSelectTitle);
        String title = NoteNameFormatter.instrumentName(channel) + ": " + txt;
        final RadioButton allPositionsRadio = (RadioButton)layout.findViewById(ResourceIds2.allPositionsRadio);
        final RadioButton selectedPositionsRadio = (RadioButton)layout.findViewById(ResourceIds2.selectedPositionsRadio);
        allPositionsRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.pendingSelectionA = null;
                selectedPositionsRadio.setText(res.getString(ResourceIds4.selectedPositionsLabel));
            }
        });
        selectedPositionsRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.showChannelPickerA(channel, allPositionsRadio, selectedPositionsRadio);
            }
        });
        DialogBuilder b = new DialogBuilder(this.activity);
        b.setTitle(title).setView(layout).setPositiveButton(res.getString(ResourceIds4.okLabel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InstrumentSetupBase.this.dismissTabDialog();
                // The mask is written after the tab dialog is dismissed; with pendingSelectionA
                // still null it passes a null mask.
                InstrumentSetupBase.this.setGroupMaskPrimary(channel, InstrumentSetupBase.this.pendingSelectionA);
                // Example toast arguments: bankIndex2 0 with selection {1, 2} gives "1" and "2,3";
                // a null selection gives the all-groups label in place of the list.
                String msg = res.getString(ResourceIds4.groupsAssignedMessage, new Object[]{String.valueOf(InstrumentSetupBase.this.settings.bankIndex2 + 1), InstrumentSetupBase.this.formatChannelList(InstrumentSetupBase.this.pendingSelectionA)});
                Toast.makeText(InstrumentSetupBase.this.activity, msg, Toast.LENGTH_SHORT).show();
            }
        }).setNegativeButton(res.getString(ResourceIds4.cancelLabel), DialogListeners.DISMISS).show();
    }

    /**
     * Same as showSelectDialogA for the audio track: it resets pendingSelectionB, opens
     * showChannelPickerB and applies the result with setGroupMaskSecondary.
     */
    public void showSelectDialogB(final int channel) {
        final Resources res = this.getResources();
        this.pendingSelectionB = null;
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View layout = inflater.inflate(LayoutIds.groupSelectDialog, null);
        String title = NoteNameFormatter.audioName(channel) + ": " + res.getString(ResourceIds4.groupSelectTitle);
        final RadioButton allPositionsRadio = (RadioButton)layout.findViewById(ResourceIds2.allPositionsRadio);
        final RadioButton selectedPositionsRadio = (RadioButton)layout.findViewById(ResourceIds2.selectedPositionsRadio);
        allPositionsRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.pendingSelectionB = null;
                selectedPositionsRadio.setText(res.getString(ResourceIds4.selectedPositionsLabel));
            }
        });
        selectedPositionsRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstrumentSetupBase.this.showChannelPickerB(channel, allPositionsRadio, selectedPositionsRadio);
            }
        });
        DialogBuilder b = new DialogBuilder(this.activity);
        b.setTitle(title).setView(layout).setPositiveButton(res.getString(ResourceIds4.okLabel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InstrumentSetupBase.this.dismissTabDialog();
                InstrumentSetupBase.this.setGroupMaskSecondary(channel, InstrumentSetupBase.this.pendingSelectionB);
                String msg = res.getString(ResourceIds4.groupsAssignedMessage, new Object[]{String.valueOf(InstrumentSetupBase.this.settings.bankIndex2 + 1), InstrumentSetupBase.this.formatChannelList(InstrumentSetupBase.this.pendingSelectionB)});
                Toast.makeText(InstrumentSetupBase.this.activity, msg, Toast.LENGTH_SHORT).show();
            }
        }).setNegativeButton(res.getString(ResourceIds4.cancelLabel), DialogListeners.DISMISS).show();
    }

    /**
     * Shows a multiple-choice list of the track's positions for the group selection. The list
     * starts with the positions of pendingSelectionA checked, and each item click rebuilds
     * pendingChannelsA from every checked position. OK converts it to pendingSelectionA, or to
     * null with a toast when nothing is checked, and updates the radio buttons of the calling
     * dialog.
     */
    public void showChannelPickerA(int channel, final RadioButton allPositionsRadio, final RadioButton selectedPositionsRadio) {
        this.pendingChannelsA = new ArrayList();
        // Only count is read from the slot; it sets how many positions are listed, while
        // setGroupMaskPrimary accepts positions 0 to 7 only.
        TrackInfo key = (DeviceSlot)this.settings.instrumentTracks[channel].activePattern;
        final Resources res = this.getResources();
        int count = key.count;
        final String[] positionLabels = new String[count];

        for(int i = 0; i < count; ++i) {
            // Labels are 1-based: a count of 3 gives "Position 1", "Position 2" and "Position 3";
            // a count of 0 gives an empty list.
            positionLabels[i] = "Position " + (i + 1);
        }

        final ListView list = new ListView(this.activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(new CheckListAdapter(this.activity, LayoutIds.checkListItem, ResourceIds2.checkListText, positionLabels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
                // Rebuilding from getCheckedItemPositions on every click keeps the list in
                // ascending order whatever the click order: checking the fifth item and then the
                // second gives [1, 4].
                InstrumentSetupBase.this.pendingChannelsA.clear();
                SparseBooleanArray all = list.getCheckedItemPositions();

                for(int i = 0; i < positionLabels.length; ++i) {
                    boolean selected = all.get(i);
                    if(selected) {
                        InstrumentSetupBase.this.pendingChannelsA.add(Integer.valueOf(i));
                    }
                }

            }
        });
        // Each stored position is checked and also seeded into pendingChannelsA, so pressing OK
        // without clicking anything keeps the earlier choice.
        if(this.pendingSelectionA != null) {
            for(int ls = 0; ls < this.pendingSelectionA.length; ++ls) {
                int idx = this.pendingSelectionA[ls];
                list.setItemChecked(idx, true);
                this.pendingChannelsA.add(Integer.valueOf(idx));
            }
        }

        String txt = res.getString(ResourceIds4.positionPickerTitle);
        String title = NoteNameFormatter.instrumentName(channel) + ": " + txt;
        DialogBuilder b = new DialogBuilder(this.activity);
        b.setTitle(title).setView(list).setPositiveButton(res.getString(ResourceIds4.okLabel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The working list is taken and the field cleared before the list is converted.
                ArrayList check = InstrumentSetupBase.this.pendingChannelsA;
                InstrumentSetupBase.this.pendingChannelsA = null;
                // An empty choice falls back to all positions: both radios are reset, the label
                // loses its suffix and a toast reports that nothing was selected.
                if(check.isEmpty()) {
                    InstrumentSetupBase.this.pendingSelectionA = null;
                    allPositionsRadio.setChecked(true);
                    selectedPositionsRadio.setChecked(false);
                    selectedPositionsRadio.setText(res.getString(ResourceIds4.selectedPositionsLabel));
                    Toast.makeText(InstrumentSetupBase.this.activity, res.getString(ResourceIds4.noPositionSelectedMessage), Toast.LENGTH_SHORT).show();
                } else {
                    int[] selection = new int[check.size()];

                    for(int i = 0; i < check.size(); ++i) {
                        selection[i] = ((Integer)check.get(i)).intValue();
                    }

                    InstrumentSetupBase.this.pendingSelectionA = selection;
                    // Example: a selection of {0, 2} labels the radio with the selected-positions
                    // text followed by " (1,3)".
                    CharSequence label = res.getString(ResourceIds4.selectedPositionsLabel) + " (" + InstrumentSetupBase.this.formatChannelList(selection) + ")";
                    selectedPositionsRadio.setText(label);
                }

            }
        }).setNegativeButton(res.getString(ResourceIds4.cancelLabel), DialogListeners.DISMISS).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling, for example with the back key, resets the radios to all positions only
            // when no selection has been confirmed; an earlier confirmed selection stays as it
            // was.
            public void onCancel(DialogInterface dialog) {
                if(InstrumentSetupBase.this.pendingSelectionA == null) {
                    allPositionsRadio.setChecked(true);
                    selectedPositionsRadio.setChecked(false);
                    selectedPositionsRadio.setText(res.getString(ResourceIds4.selectedPositionsLabel));
                }

            }
        }).show();
    }

    /**
     * Opens the primary tab dialog without a tag, so it starts on lastPrimaryTab and records later
     * tab changes.
     */
    public void openTabDialog(Sequencer sequencer) {
        this.openPrimaryTabDialog(sequencer, null);
    }

    /**
     * Opens the primary tab dialog for sequencer, doing nothing while tabDialog is set, when
     * resources are missing, when sequencer is null or when its type is not 0. The dialog has
     * seven tabs whose tags are their localized titles, and each page is bound by the matching
     * primary bind method. A non-null tag picks the starting tab and stops tab changes from being
     * recorded; otherwise the dialog starts on lastPrimaryTab or, if that is null, on the first
     * tab.
     */
    public void openPrimaryTabDialog(Sequencer sequencer, final String tag) {
        if(null == this.tabDialog) {
            Resources res = this.getResources();
            if(res == null) {
                return;
            }

            if(sequencer == null) {
                return;
            }

            if(sequencer.type != 0) {
                return;
            }

            // The channel is read from the sequencer once, and every bind method for this dialog
            // receives it.
            final int channel = sequencer.channel;
            final String tabA = res.getString(ResourceIds4.generalTabTitle);
            final String tabB = res.getString(ResourceIds4.trackTabTitle);
            final String tabC = res.getString(ResourceIds4.controlTabTitle);
            final String tabD = res.getString(ResourceIds4.groupsTabTitle);
            final String tabE = res.getString(ResourceIds4.copyTabTitle);
            final String tabF = res.getString(ResourceIds4.sceneTabTitle);
            final String tabG = res.getString(ResourceIds4.panelTabTitle);
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            View layout = inflater.inflate(LayoutIds.primaryTabDialog, null);
            final View generalPage = layout.findViewById(ResourceIds2.tabGeneral);
            final View trackPage = layout.findViewById(ResourceIds2.tabTrack);
            final View controlPage = layout.findViewById(ResourceIds2.tabControl);
            final View groupsPage = layout.findViewById(ResourceIds2.tabGroups);
            final View copyPage = layout.findViewById(ResourceIds2.tabCopy);
            final View scenePage = layout.findViewById(ResourceIds2.tabScene);
            final View panelPage = layout.findViewById(ResourceIds2.tabPanel);
            final CustomTabHost tabHost = (CustomTabHost)layout.findViewById(ResourceIds2.tabHost);
            // The adapter is created per dialog, so its visited set starts empty and each new
            // dialog binds its pages again.
            CustomTabHost.OnTabChangedAdapter tabChangeAdapter = new CustomTabHost.OnTabChangedAdapter() {
                // The first onTabChanged call only sets this flag and is not recorded; later
                // changes are stored in lastPrimaryTab when the dialog has no tag.
                public boolean initialized = false;
                public Set visited = new HashSet();

                public void onTabChanged(String tabId) {
                    if(this.initialized) {
                        if(tag == null) {
                            InstrumentSetupBase.lastPrimaryTab = tabId;
                        }
                    } else {
                        this.initialized = true;
                    }

                    // each tab's content is bound only the first time it is shown
                    if(!this.visited.contains(tabId)) {
                        // The tag is marked before its page is bound, so a bind that throws
                        // partway is not retried on the next visit to that tab.
                        this.visited.add(tabId);
                        // Tags are the localized titles, so the page is chosen by string equality
                        // against tabA to tabG.
                        if(tabA.equals(tabId)) {
                            InstrumentSetupBase.this.bindMorphGroupRow(generalPage, channel);
                        } else if(tabB.equals(tabId)) {
                            InstrumentSetupBase.this.bindTrackRow(trackPage, channel);
                        } else if(tabC.equals(tabId)) {
                            InstrumentSetupBase.this.bindMuteRow(controlPage, channel);
                        } else if(tabD.equals(tabId)) {
                            InstrumentSetupBase.this.bindNavRow(groupsPage, channel);
                        } else if(tabE.equals(tabId)) {
                            InstrumentSetupBase.this.bindOptionsRow(copyPage, channel);
                        } else if(tabF.equals(tabId)) {
                            InstrumentSetupBase.this.bindNoteButton(scenePage, channel);
                        } else if(tabG.equals(tabId)) {
                            InstrumentSetupBase.this.bindPanelPrimary(panelPage, channel);
                        }
                    }

                }
            };
            tabHost.setOnTabChangedAdapter(tabChangeAdapter);
            DialogBuilder b = new DialogBuilder(this.activity);
            DialogInterface.OnShowListener l = new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialog) {
                    // The general tab's caption is the instrument name, but its tag stays tabA,
                    // which is what lastPrimaryTab and the tag argument have to match.
                    tabHost.addTab(ResourceIds2.tabGeneral, tabA, NoteNameFormatter.instrumentName(channel));
                    tabHost.addTab(ResourceIds2.tabTrack, tabB, tabB);
                    tabHost.addTab(ResourceIds2.tabControl, tabC, tabC);
                    tabHost.addTab(ResourceIds2.tabGroups, tabD, tabD);
                    tabHost.addTab(ResourceIds2.tabCopy, tabE, tabE);
                    tabHost.addTab(ResourceIds2.tabScene, tabF, tabF);
                    tabHost.addTab(ResourceIds2.tabPanel, tabG, tabG);
                    if(tag != null) {
                        tabHost.setCurrentTabHostTabByTag(tag);
                    } else if(InstrumentSetupBase.lastPrimaryTab == null) {
                        tabHost.setCurrentTabHostTab(0);
                    } else {
                        tabHost.setCurrentTabHostTabByTag(InstrumentSetupBase.lastPrimaryTab);
                    }

                    tabHost.refresh();
                }
            };
            // The show listener is given to the builder before create, so the tabs are added when
            // the dialog is shown rather than when it is created; the tag chosen there must equal
            // one of the seven titles.
            this.tabDialog = b.withShowListener(l).setView(layout).create();
            // Dismissal removes the callbacks from closeAllPopups and clears tabDialog, which lets
            // the next open call build a dialog.
            this.tabDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    InstrumentSetupBase.this.clearPendingCallbacks();
                    InstrumentSetupBase.this.tabDialog = null;
                }
            });
            this.tabDialog.show();
        }
    }

    /**
     * Opens the secondary slider dialog with no tag, starting on lastSecondaryTab.
     */
    public void openSecondaryTabDialog(Sequencer sequencer) {
        this.openSecondaryTabDialogWithTag(sequencer, null);
    }

    /**
     * Builds the secondary dialog the same way openPrimaryTabDialog builds its own, guarded by
     * secondaryTabDialog and requiring type 1, with seven slider tabs recorded in
     * lastSecondaryTab. Its dismiss listener only clears secondaryTabDialog and does not call
     * clearPendingCallbacks.
     */
    public void openSecondaryTabDialogWithTag(Sequencer sequencer, final String tag) {
        if(null == this.secondaryTabDialog) {
            Resources res = this.getResources();
            if(res == null) {
                return;
            }

            if(sequencer == null) {
                return;
            }

            if(sequencer.type != 1) {
                return;
            }

            final int channel = sequencer.channel;
            // The tabs run C, D, E, A, B, F and then the SMP rows; tabA to tabG name positions in
            // that order, not the slider-row letters.
            final String tabA = res.getString(ResourceIds4.sliderRowsCTabTitle);
            final String tabB = res.getString(ResourceIds4.sliderRowsDTabTitle);
            final String tabC = res.getString(ResourceIds4.sliderRowsETabTitle);
            final String tabD = res.getString(ResourceIds4.sliderRowsATabTitle);
            final String tabE = res.getString(ResourceIds4.sliderRowsBTabTitle);
            final String tabF = res.getString(ResourceIds4.sliderRowsFTabTitle);
            final String tabG = res.getString(ResourceIds4.smpRowsTabTitle);
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            View layout = inflater.inflate(LayoutIds.secondaryTabDialog, null);
            final View sliderRowsCPage = layout.findViewById(ResourceIds2.tabSliderRowsC);
            final View sliderRowsDPage = layout.findViewById(ResourceIds2.tabSliderRowsD);
            final View sliderRowsEPage = layout.findViewById(ResourceIds2.tabSliderRowsE);
            final View sliderRowsAPage = layout.findViewById(ResourceIds2.tabSliderRowsA);
            final View sliderRowsBPage = layout.findViewById(ResourceIds2.tabSliderRowsB);
            final View sliderRowsFPage = layout.findViewById(ResourceIds2.tabSliderRowsF);
            final View smpRowsPage = layout.findViewById(ResourceIds2.tabSmpRows);
            final CustomTabHost tabHost = (CustomTabHost)layout.findViewById(ResourceIds2.tabHost);
            CustomTabHost.OnTabChangedAdapter tabChangeAdapter = new CustomTabHost.OnTabChangedAdapter() {
                public boolean initialized = false;
                public Set visited = new HashSet();

                public void onTabChanged(String tabId) {
                    if(this.initialized) {
                        if(tag == null) {
                            InstrumentSetupBase.lastSecondaryTab = tabId;
                        }
                    } else {
                        this.initialized = true;
                    }

                    if(!this.visited.contains(tabId)) {
                        this.visited.add(tabId);
                        if(tabA.equals(tabId)) {
                            InstrumentSetupBase.this.bindSliderRowsC(sliderRowsCPage, channel);
                        } else if(tabB.equals(tabId)) {
                            InstrumentSetupBase.this.bindSliderRowsD(sliderRowsDPage, channel);
                        } else if(tabC.equals(tabId)) {
                            InstrumentSetupBase.this.bindSliderRowsE(sliderRowsEPage, channel);
                        } else if(tabD.equals(tabId)) {
                            InstrumentSetupBase.this.bindSliderRowsA(sliderRowsAPage, channel);
                        } else if(tabE.equals(tabId)) {
                            InstrumentSetupBase.this.bindSliderRowsB(sliderRowsBPage, channel);
                        } else if(tabF.equals(tabId)) {
                            InstrumentSetupBase.this.bindSliderRowsF(sliderRowsFPage, channel);
                        } else if(tabG.equals(tabId)) {
                            InstrumentSetupBase.this.bindSmpRows(smpRowsPage, channel);
                        }
                    }

                }
            };
            tabHost.setOnTabChangedAdapter(tabChangeAdapter);
            DialogBuilder b = new DialogBuilder(this.activity);
            DialogInterface.OnShowListener l = new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialog) {
                    tabHost.addTab(ResourceIds2.tabSliderRowsC, tabA, tabA);
                    tabHost.addTab(ResourceIds2.tabSliderRowsD, tabB, tabB);
                    tabHost.addTab(ResourceIds2.tabSliderRowsE, tabC, tabC);
                    tabHost.addTab(ResourceIds2.tabSliderRowsA, tabD, tabD);
                    tabHost.addTab(ResourceIds2.tabSliderRowsB, tabE, tabE);
                    tabHost.addTab(ResourceIds2.tabSliderRowsF, tabF, tabF);
                    tabHost.addTab(ResourceIds2.tabSmpRows, tabG, tabG);
                    if(tag != null) {
                        tabHost.setCurrentTabHostTabByTag(tag);
                    } else if(InstrumentSetupBase.lastSecondaryTab == null) {
                        tabHost.setCurrentTabHostTab(0);
                    } else {
                        tabHost.setCurrentTabHostTabByTag(InstrumentSetupBase.lastSecondaryTab);
                    }

                    tabHost.refresh();
                }
            };
            // Created with the same show-listener pattern as the primary dialog, so the tabs are
            // added on show.
            this.secondaryTabDialog = b.withShowListener(l).setView(layout).create();
            this.secondaryTabDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    InstrumentSetupBase.this.secondaryTabDialog = null;
                }
            });
            this.secondaryTabDialog.show();
        }
    }

    /**
     * Shows a dialog for the two pitch-bend ranges, each 0 to 24, held in static DrumKitInstrument
     * fields. Every change writes the static field, the text and the preference "pitchBendUpRange"
     * or "pitchBendDownRange" at once through the store's editor and apply. Only one such dialog
     * exists at a time.
     */
    public void showPitchBendDialog() {
        if(this.pitchBendDialog != null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View layout = inflater.inflate(LayoutIds.pitchBendDialog, null);
        ViewUtil.prepareView(layout.findViewById(ResourceIds2.contentRoot));
        final PreferenceStore.PreferencesAccess prefs = PreferenceStore.get(this.activity);
        // The controls start from the static values as they are now, not from the preferences.
        int upRange = DrumKitInstrument.pitchBendUpRange;
        final TextView upText = (TextView)layout.findViewById(ResourceIds2.bendUpText);
        upText.setText(String.valueOf(upRange));
        final SeekBar upSeek = (SeekBar)layout.findViewById(ResourceIds2.bendUpSeek);
        upSeek.setMax(24);
        upSeek.setProgress(upRange);
        upSeek.setOnSeekBarChangeListener(new SeekListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags store here; the buttons below move the bar programmatically,
                // which reaches this listener with fromUser false, so the value is not saved
                // twice.
                if(fromUser) {
                    DrumKitInstrument.pitchBendUpRange = progress;
                    upText.setText(String.valueOf(progress));
                    PreferenceStore.PreferencesAccess.Editor edit = prefs.edit();
                    edit.putInt("pitchBendUpRange", progress);
                    edit.apply();
                }

            }
        });
        layout.findViewById(ResourceIds2.bendUpMinusButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Minus stops at 0; at 0 it still writes 0 to the field and the preference.
                int newValue = DrumKitInstrument.pitchBendUpRange - 1;
                if(newValue < 0) {
                    newValue = 0;
                }

                DrumKitInstrument.pitchBendUpRange = newValue;
                upText.setText(String.valueOf(newValue));
                upSeek.setProgress(newValue);
                PreferenceStore.PreferencesAccess.Editor edit = prefs.edit();
                edit.putInt("pitchBendUpRange", newValue);
                edit.apply();
            }
        });
        layout.findViewById(ResourceIds2.bendUpPlusButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Plus stops at 24, the seek bar's maximum, so 24 stays 24.
                int newValue = DrumKitInstrument.pitchBendUpRange + 1;
                if(newValue > 24) {
                    newValue = 24;
                }

                DrumKitInstrument.pitchBendUpRange = newValue;
                upText.setText(String.valueOf(newValue));
                upSeek.setProgress(newValue);
                PreferenceStore.PreferencesAccess.Editor edit = prefs.edit();
                edit.putInt("pitchBendUpRange", newValue);
                edit.apply();
            }
        });
        // The down range works exactly like the up range, with its own static field, text, bar and
        // preference key.
        int downRange = DrumKitInstrument.pitchBendDownRange;
        final TextView downText = (TextView)layout.findViewById(ResourceIds2.bendDownText);
        downText.setText(String.valueOf(downRange));
        final SeekBar downSeek = (SeekBar)layout.findViewById(ResourceIds2.bendDownSeek);
        downSeek.setMax(24);
        downSeek.setProgress(downRange);
        downSeek.setOnSeekBarChangeListener(new SeekListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    DrumKitInstrument.pitchBendDownRange = progress;
                    downText.setText(String.valueOf(progress));
                    PreferenceStore.PreferencesAccess.Editor edit = prefs.edit();
                    edit.putInt("pitchBendDownRange", progress);
                    edit.apply();
                }

            }
        });
        layout.findViewById(ResourceIds2.bendDownMinusButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int newValue = DrumKitInstrument.pitchBendDownRange - 1;
                if(newValue < 0) {
                    newValue = 0;
                }

                DrumKitInstrument.pitchBendDownRange = newValue;
                downText.setText(String.valueOf(newValue));
                downSeek.setProgress(newValue);
                PreferenceStore.PreferencesAccess.Editor edit = prefs.edit();
                edit.putInt("pitchBendDownRange", newValue);
                edit.apply();
            }
        });
        layout.findViewById(ResourceIds2.bendDownPlusButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int newValue = DrumKitInstrument.pitchBendDownRange + 1;
                if(newValue > 24) {
                    newValue = 24;
                }

                DrumKitInstrument.pitchBendDownRange = newValue;
                downText.setText(String.valueOf(newValue));
                downSeek.setProgress(newValue);
                PreferenceStore.PreferencesAccess.Editor edit = prefs.edit();
                edit.putInt("pitchBendDownRange", newValue);
                edit.apply();
            }
        });
        DialogBuilder b = new DialogBuilder(this.activity);
        // Created and shown here; the dismiss listener clears pitchBendDialog so the dialog can be
        // opened again.
        this.pitchBendDialog = b.setView(layout).create();
        this.pitchBendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                InstrumentSetupBase.this.pitchBendDialog = null;
            }
        });
        this.pitchBendDialog.show();
    }

    /**
     * Same as showChannelPickerA, but reads and writes the B fields for
     * settings.audioTracks[channel]. Its result feeds setGroupMaskSecondary, with the same 0..7
     * limit.
     */
    public void showChannelPickerB(int channel, final RadioButton allPositionsRadio, final RadioButton selectedPositionsRadio) {
        this.pendingChannelsB = new ArrayList();
        TrackInfo key = (ChannelDevice)this.settings.audioTracks[channel].activePattern;
        final Resources res = this.getResources();
        int count = key.count;
        final String[] positionLabels = new String[count];

        for(int i = 0; i < count; ++i) {
            positionLabels[i] = "Position " + (i + 1);
        }

        final ListView list = new ListView(this.activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(new CheckListAdapter(this.activity, LayoutIds.checkListItem, ResourceIds2.checkListText, positionLabels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
                InstrumentSetupBase.this.pendingChannelsB.clear();
                SparseBooleanArray all = list.getCheckedItemPositions();

                for(int i = 0; i < positionLabels.length; ++i) {
                    boolean selected = all.get(i);
                    if(selected) {
                        InstrumentSetupBase.this.pendingChannelsB.add(Integer.valueOf(i));
                    }
                }

            }
        });
        if(this.pendingSelectionB != null) {
            for(int ls = 0; ls < this.pendingSelectionB.length; ++ls) {
                int idx = this.pendingSelectionB[ls];
                list.setItemChecked(idx, true);
                this.pendingChannelsB.add(Integer.valueOf(idx));
            }
        }

        String txt = res.getString(ResourceIds4.positionPickerTitle);
        String title = NoteNameFormatter.audioName(channel) + ": " + txt;
        DialogBuilder b = new DialogBuilder(this.activity);
        b.setTitle(title).setView(list).setPositiveButton(res.getString(ResourceIds4.okLabel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ArrayList check = InstrumentSetupBase.this.pendingChannelsB;
                InstrumentSetupBase.this.pendingChannelsB = null;
                if(check.isEmpty()) {
                    InstrumentSetupBase.this.pendingSelectionB = null;
                    allPositionsRadio.setChecked(true);
                    selectedPositionsRadio.setChecked(false);
                    selectedPositionsRadio.setText(res.getString(ResourceIds4.selectedPositionsLabel));
                    Toast.makeText(InstrumentSetupBase.this.activity, res.getString(ResourceIds4.noPositionSelectedMessage), Toast.LENGTH_SHORT).show();
                } else {
                    int[] selection = new int[check.size()];

                    for(int i = 0; i < check.size(); ++i) {
                        selection[i] = ((Integer)check.get(i)).intValue();
                    }

                    InstrumentSetupBase.this.pendingSelectionB = selection;
                    CharSequence label = res.getString(ResourceIds4.selectedPositionsLabel) + " (" + InstrumentSetupBase.this.formatChannelList(selection) + ")";
                    selectedPositionsRadio.setText(label);
                }

            }
        }).setNegativeButton(res.getString(ResourceIds4.cancelLabel), DialogListeners.DISMISS).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if(InstrumentSetupBase.this.pendingSelectionB == null) {
                    allPositionsRadio.setChecked(true);
                    selectedPositionsRadio.setChecked(false);
                    selectedPositionsRadio.setText(res.getString(ResourceIds4.selectedPositionsLabel));
                }

            }
        }).show();
    }

    /**
     * Opens the tertiary dialog with no tag, starting on lastTertiaryTab.
     */
    public void openTertiaryTabDialog(Sequencer sequencer) {
        this.openTabDialogWithTag(sequencer, null);
    }

    /**
     * Builds the tertiary dialog for an audio track of type 1 with eight tabs, each page bound on
     * first show by a tertiary bind method. It shares tabDialog with the primary dialog, so it
     * returns without effect while either is open, and its dismiss listener clears the pending
     * callbacks as the primary one does.
     */
    public void openTabDialogWithTag(Sequencer sequencer, final String tag) {
        if(null == this.tabDialog) {
            Resources res = this.getResources();
            if(res == null) {
                return;
            }

            if(sequencer == null) {
                return;
            }

            if(sequencer.type != 1) {
                return;
            }

            final int channel = sequencer.channel;
            final String tabA = res.getString(ResourceIds4.generalTabTitle);
            final String tabB = res.getString(ResourceIds4.trackTabTitle);
            // The pattern and reset tabs exist only here; the other six titles come from the same
            // resources as the primary tabs.
            final String tabC = res.getString(ResourceIds4.patternTabTitle);
            final String tabD = res.getString(ResourceIds4.groupsTabTitle);
            final String tabE = res.getString(ResourceIds4.copyTabTitle);
            final String tabF = res.getString(ResourceIds4.resetTabTitle);
            final String tabG = res.getString(ResourceIds4.sceneTabTitle);
            final String tabH = res.getString(ResourceIds4.panelTabTitle);
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            View layout = inflater.inflate(LayoutIds.tertiaryTabDialog, null);
            final View generalPage = layout.findViewById(ResourceIds2.tabGeneral);
            final View trackPage = layout.findViewById(ResourceIds2.tabTrack);
            final View patternPage = layout.findViewById(ResourceIds2.tabPattern);
            final View groupsPage = layout.findViewById(ResourceIds2.tabGroups);
            final View copyPage = layout.findViewById(ResourceIds2.tabCopy);
            final View resetPage = layout.findViewById(ResourceIds2.tabReset);
            final View scenePage = layout.findViewById(ResourceIds2.tabScene);
            final View panelPage = layout.findViewById(ResourceIds2.tabPanel);
            final CustomTabHost tabHost = (CustomTabHost)layout.findViewById(ResourceIds2.tabHost);
            CustomTabHost.OnTabChangedAdapter tabChangeAdapter = new CustomTabHost.OnTabChangedAdapter() {
                public boolean initialized = false;
                public Set visited = new HashSet();

                public void onTabChanged(String tabId) {
                    if(this.initialized) {
                        if(tag == null) {
                            InstrumentSetupBase.lastTertiaryTab = tabId;
                        }
                    } else {
                        this.initialized = true;
                    }

                    if(!this.visited.contains(tabId)) {
                        this.visited.add(tabId);
                        if(tabA.equals(tabId)) {
                            InstrumentSetupBase.this.bindMorphSecondary(generalPage, channel);
                        } else if(tabB.equals(tabId)) {
                            InstrumentSetupBase.this.bindSecondaryTrackRow(trackPage, channel);
                        } else if(tabC.equals(tabId)) {
                            InstrumentSetupBase.this.bindSecondaryMuteRow(patternPage, channel);
                        } else if(tabD.equals(tabId)) {
                            InstrumentSetupBase.this.bindSecondaryOptionsRow(groupsPage, channel);
                        } else if(tabE.equals(tabId)) {
                            InstrumentSetupBase.this.bindSecondaryNoteButton(copyPage, channel);
                        } else if(tabF.equals(tabId)) {
                            InstrumentSetupBase.this.bindSecondaryClearRow(resetPage, channel);
                        } else if(tabG.equals(tabId)) {
                            InstrumentSetupBase.this.bindSecondaryNavRow(scenePage, channel);
                        } else if(tabH.equals(tabId)) {
                            InstrumentSetupBase.this.bindPanelSecondary(panelPage, channel);
                        }
                    }

                }
            };
            tabHost.setOnTabChangedAdapter(tabChangeAdapter);
            DialogBuilder b = new DialogBuilder(this.activity);
            DialogInterface.OnShowListener l = new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialog) {
                    // The general tab is captioned with the audio channel name while its tag stays
                    // tabA.
                    tabHost.addTab(ResourceIds2.tabGeneral, tabA, NoteNameFormatter.audioName(channel));
                    tabHost.addTab(ResourceIds2.tabTrack, tabB, tabB);
                    tabHost.addTab(ResourceIds2.tabPattern, tabC, tabC);
                    tabHost.addTab(ResourceIds2.tabGroups, tabD, tabD);
                    tabHost.addTab(ResourceIds2.tabCopy, tabE, tabE);
                    tabHost.addTab(ResourceIds2.tabReset, tabF, tabF);
                    tabHost.addTab(ResourceIds2.tabScene, tabG, tabG);
                    tabHost.addTab(ResourceIds2.tabPanel, tabH, tabH);
                    if(tag != null) {
                        tabHost.setCurrentTabHostTabByTag(tag);
                    } else if(InstrumentSetupBase.lastTertiaryTab == null) {
                        tabHost.setCurrentTabHostTab(0);
                    } else {
                        tabHost.setCurrentTabHostTabByTag(InstrumentSetupBase.lastTertiaryTab);
                    }

                    tabHost.refresh();
                }
            };
            this.tabDialog = b.withShowListener(l).setView(layout).create();
            this.tabDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    InstrumentSetupBase.this.clearPendingCallbacks();
                    InstrumentSetupBase.this.tabDialog = null;
                }
            });
            this.tabDialog.show();
        }
    }

    /**
     * Closes the tab dialog if one is open; its dismiss listener then clears tabDialog and the
     * pending callbacks. The secondary slider, pitch-bend and setup dialogs are left as they are.
     */
    public void dismissTabDialog() {
        if(null != this.tabDialog) {
            this.tabDialog.dismiss();
        }

    }
}
