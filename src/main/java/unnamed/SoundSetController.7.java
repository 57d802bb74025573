package unnamed;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvilix.android.common.view.CustomTabHost;
import java.util.HashSet;
import java.util.Set;
import sample.SampleData;

/**
 * Screen dialogs: track/channel selection for export, the export count dialog,
 * file picking and the tabbed instrument dialog.
 */
public abstract class SoundSetController extends BaseScreen {

    // Handlers dropped together in releaseHandlers().
    public static FilterControl midiHandler;
    public static LoadParams audioHandler;
    public static Toast toastMessage;
    public static Dialog confirmDialog3 = null;
    // Last file chosen in the file browser.
    public static String lastRenamedName = null;

    // Parameters of an export request.
    public static class ExportParams {
        public SampleData fileInfo;
        public int bank;
        public int channel;
        public int flags;
        public int[] ids;
        public int[] extraIds;
    }

    public static Dialog confirmDialog4 = null;
    // Tag of the tab last chosen in the instrument dialog.
    public static String exportName = null;
    // Open dialogs; a non-null one blocks opening it again.
    public static Dialog exportDialog = null;
    public Dialog folderDialog = null;
    public Dialog confirmDialog2 = null;

    // Dismissed by dismissActiveDialog().
    public Dialog activeDialog = null;

    // Closed in dispose().
    public SceneCopyDialog listController;

    // Closed in dispose().
    public PatternCopyDialogs mixerControl;

    // Count chosen in the export count dialog (1 to 32).
    public int selectedIndex;

    // Assigns slots to the active entries, then refreshes the list view.
    public void updateListItems(final ListView listView, final SampleData2 data) {
        // Slots are given out in entry order, only to entries with a positive state, and count up
        // from 0 until Limits.maxChannels. Example: in slot mode with a limit of 12 and 15 active
        // entries, the first 12 get slots 0 to 11. The last 3 are left as they were.
        final int size = data.count;
        final boolean sfzState = Features.isClearMode();
        final boolean nativeState = Features.isSlotMode();
        int slot = 0;
        for(int i=0; i<size; ++i) {
            if(data.states[i] > 0) {
                // For type 9 entries clear mode wins over slot mode. In clear mode their slot is
                // cleared and no slot number is used up.
                if(data.types[i] == 9) {
                    if(sfzState) {
                        data.entries[i].clearSlot();
                    }
                    else if(nativeState) {
                        if(slot < Limits.maxChannels) {
                            data.entries[i].assignSlot(slot++, true);
                        }
                    }
                }
                else if(nativeState) {
                    // Other entries get a slot only in slot mode; in clear mode they are left
                    // unchanged. The second argument of assignSlot is true only for type 9.
                    if(slot < Limits.maxChannels) {
                        data.entries[i].assignSlot(slot++, false);
                    }
                }
            }
        }
        // The list is bound after all slots are set, so it shows the final assignment; the dialog
        // button is updated from the same data.
        bindSampleList(listView, data);
        updateDialogButton(data);
    }

    // Lets the user pick a file and loads it into the channel; when nothing
    // comes back, offers to run the callback instead.
    public void promptSaveName(final int channel, final int bank, final Callback callback) {
        // A pending patch change is flushed before the browser opens. The flag is cleared first,
        // so the notification runs once.
        final SynthPanelController synthPanels = settings;
        final PatchState patchState = ((ChannelDevice)synthPanels.channels[channel].device).patch;
        if(patchState.dirty) {
            patchState.dirty = false;
            synthPanels.onSlotChanged(channel);
        }

        final int folderType;
        // The browser opens in folder type 3 only when the remembered name matches the preset type
        // test; otherwise, including when nothing is remembered yet, it uses 11.
        if(lastRenamedName != null && PresetStrings.matchesType(lastRenamedName)) {
            folderType = 3;
        }
        else {
            folderType = 11;
        }
        // selectNeighbor starts the browser next to the last chosen file, in the given bank.
        new FileBrowserDialog(activity, 0)
        .setFolderType(folderType)
        .setSingleFileCallback(new FileBrowserDialog.FileCallback() {
            @Override
            public void onFileChosen(String selectedFolder) {
                // A null result means there was nothing to pick. The user is offered the callback
                // through the positive button; cancel only closes the prompt.
                if(selectedFolder == null) {
                    Resources resources = activity.getResources();
                    new DialogBuilder(activity)
                    .setTitle(resources.getString(R.string.dialog_no_folders_title))
                    .setMessage(resources.getString(R.string.dialog_no_folders_message))
                    .setPositiveButton(resources.getString(R.string.btn_create_folder),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.call();
                        }
                    })
                    .setNegativeButton(resources.getString(R.string.btn_cancel), DialogListeners.DISMISS)
                    .show();
                }
                else {
                    loadPreset(selectedFolder, channel, false);
                    // The name is remembered only after loadPreset returns, so a load that throws
                    // does not change where the next browse starts.
                    lastRenamedName = selectedFolder;
                }
            }
        }).selectNeighbor(lastRenamedName, bank);
    }

    // Shows the track/channel selection dialog for export mode 0, 1, 4 or 8,
    // then starts the matching action for the checked entries.
    public void showExportOptions(final int channel) {
        // Only one selection dialog at a time. confirmDialog2 is set just before show() and
        // cleared on dismiss, so another call while it is open returns here.
        if(canProceed() == false || confirmDialog2 != null) {
            return;
        }
        // The channel argument is a mode, not a channel index. 0 is full export, 1 the option
        // export, 4 the selection and 8 the target export. Any other value still opens the dialog,
        // but with no title and no action.
        final boolean optionMode = (channel == 1);
        final boolean fullMode = (channel == 0);
        final boolean selectionMode = (channel == 4);
        // Modes 0, 4 and 8 seed the checkboxes from canExport/isSelected. Only mode 1 (and unknown
        // values) seeds them from in-use state and content.
        final boolean fromState = fullMode || selectionMode;
        final boolean targetMode = (channel == 8);
        final Resources resources = res();

        final View view = LayoutInflater.from(activity).inflate(LayoutIds.export_tracks_dialog, null);

        final RadioButton editTemplate = view.findViewById(R.id.option_radio);

        // The option radio is shown only in modes 0 and 1. It is still read on confirm in every
        // mode.
        if(fullMode || optionMode) {
            view.findViewById(R.id.option_section).setVisibility(View.VISIBLE);
        }
        TextView dialogTitle=(TextView)view.findViewById(R.id.dialog_title);
        switch(channel) {
            case 0 :
            case 4 :
            case 8 :
                dialogTitle.setText(resources.getString(R.string.export_tracks_label));
                break;
            case 1 :
                dialogTitle.setText(resources.getString(R.string.export_tracks_label_option));
                break;
        }

        // One checkbox per track.
        final CheckBox[] linearCheckboxes = new CheckBox[] {
            view.findViewById(R.id.track_check_1),
            view.findViewById(R.id.track_check_2),
            view.findViewById(R.id.track_check_3),
            view.findViewById(R.id.track_check_4),
            view.findViewById(R.id.track_check_5),
            view.findViewById(R.id.track_check_6),
            view.findViewById(R.id.track_check_7),
            view.findViewById(R.id.track_check_8),
            view.findViewById(R.id.track_check_9),
            view.findViewById(R.id.track_check_10),
            view.findViewById(R.id.track_check_11),
            view.findViewById(R.id.track_check_12),
            view.findViewById(R.id.track_check_13),
            view.findViewById(R.id.track_check_14),
            view.findViewById(R.id.track_check_15),
            view.findViewById(R.id.track_check_16),
            view.findViewById(R.id.track_check_17),
            view.findViewById(R.id.track_check_18),
            view.findViewById(R.id.track_check_19),
            view.findViewById(R.id.track_check_20),
            view.findViewById(R.id.track_check_21),
            view.findViewById(R.id.track_check_22),
            view.findViewById(R.id.track_check_23),
            view.findViewById(R.id.track_check_24)
        };
        // One checkbox per channel.
        final CheckBox[] splitCheckboxes = new CheckBox[] {
            view.findViewById(R.id.channel_check_1),
            view.findViewById(R.id.channel_check_2),
            view.findViewById(R.id.channel_check_3),
            view.findViewById(R.id.channel_check_4),
            view.findViewById(R.id.channel_check_5),
            view.findViewById(R.id.channel_check_6),
            view.findViewById(R.id.channel_check_7),
            view.findViewById(R.id.channel_check_8),
            view.findViewById(R.id.channel_check_9),
            view.findViewById(R.id.channel_check_10),
            view.findViewById(R.id.channel_check_11),
            view.findViewById(R.id.channel_check_12)
        };
        SongModel model = settings;
        Instrument[] tracks = model.tracks;
        Instrument[] channels = model.channels;
        int disabledColor = Colors.disabledText();
        // The loop bound matches the 24 checkboxes. Track data is read only below
        // Limits.maxTracks, so that limit must not exceed 24.
        for(int i=0; i<24; ++i) {
            linearCheckboxes[i].setText(Labels.trackLabel(i));
            if(i < Limits.maxTracks) {
                // A track that is unused or has no data starts unchecked and disabled, so
                // select-all can never turn it on.
                if(!fromState && !targetMode) {
                    Instrument track = tracks[i];
                    if(settings.isInUse(track) && track.content.hasData()) {
                        linearCheckboxes[i].setChecked(true);
                    }
                    else {
                        linearCheckboxes[i].setChecked(false);
                        linearCheckboxes[i].setEnabled(false);
                        linearCheckboxes[i].setTextColor(disabledColor);
                    }
                }
                else {
                    boolean exportable = settings.canExport(tracks[i]);
                    boolean selected = settings.isSelected(tracks[i]);
                    // In selection mode a box shows only the current selection. In modes 0 and 8
                    // any exportable track also starts checked.
                    if(selectionMode) {
                        linearCheckboxes[i].setChecked(selected);
                    }
                    else {
                        linearCheckboxes[i].setChecked(selected || exportable);
                    }
                    // A box can end up checked but disabled here (selected but not exportable).
                    // The confirm handler ignores disabled boxes, so it is never exported.
                    if(!exportable) {
                        linearCheckboxes[i].setEnabled(false);
                        linearCheckboxes[i].setTextColor(disabledColor);
                    }
                }
            }
            else {
                // Rows past Limits.maxTracks stay visible but are disabled and never count.
                linearCheckboxes[i].setEnabled(false);
                linearCheckboxes[i].setTextColor(disabledColor);
            }
        }
        // Same rules as the track loop, for the 12 channel boxes; Limits.maxChannels must not
        // exceed 12.
        for(int i=0; i<12; ++i) {
            splitCheckboxes[i].setText(Labels.channelLabel(i));
            if(i < Limits.maxChannels) {
                if(!fromState && !targetMode) {
                    Instrument part = channels[i];
                    if(settings.isInUse(part) && part.content.hasData()) {
                        splitCheckboxes[i].setChecked(true);
                    }
                    else {
                        splitCheckboxes[i].setChecked(false);
                        splitCheckboxes[i].setEnabled(false);
                        splitCheckboxes[i].setTextColor(disabledColor);
                    }
                }
                else {
                    boolean exportable = settings.canExport(channels[i]);
                    boolean selected = settings.isSelected(channels[i]);
                    if(selectionMode) {
                        splitCheckboxes[i].setChecked(selected);
                    }
                    else {
                        splitCheckboxes[i].setChecked(selected || exportable);
                    }
                    if(!exportable) {
                        splitCheckboxes[i].setEnabled(false);
                        splitCheckboxes[i].setTextColor(disabledColor);
                    }
                }
            }
            else {
                splitCheckboxes[i].setEnabled(false);
                splitCheckboxes[i].setTextColor(disabledColor);
            }
        }
        // Select-all and deselect-all touch enabled boxes only, so disabled rows keep the state
        // they were seeded with.
        view.findViewById(R.id.select_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0; i<linearCheckboxes.length; ++i) {
                    if(linearCheckboxes[i].isEnabled()) {
                        linearCheckboxes[i].setChecked(true);
                    }
                }
                for(int i=0; i<splitCheckboxes.length; ++i) {
                    if(splitCheckboxes[i].isEnabled()) {
                        splitCheckboxes[i].setChecked(true);
                    }
                }
            }
        });
        view.findViewById(R.id.deselect_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0; i<linearCheckboxes.length; ++i) {
                    if(linearCheckboxes[i].isEnabled()) {
                        linearCheckboxes[i].setChecked(false);
                    }
                }
                for(int i=0; i<splitCheckboxes.length; ++i) {
                    if(splitCheckboxes[i].isEnabled()) {
                        splitCheckboxes[i].setChecked(false);
                    }
                }
            }
        });
        if(selectionMode) {
            view.findViewById(R.id.selection_section).setVisibility(View.VISIBLE);
            view.findViewById(R.id.show_selection_button).setVisibility(View.GONE);
        }
        else {
            // The button reveals the selection section once and then hides itself; there is no way
            // to collapse it again.
            final Button showSelection = view.findViewById(R.id.show_selection_button);
            showSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.findViewById(R.id.selection_section).setVisibility(View.VISIBLE);
                    showSelection.setVisibility(View.GONE);
                }
            });
        }
        final Spinner targetSpinner = view.findViewById(R.id.target_spinner);
        // The target spinner gets an adapter only in target mode with clear mode on. Otherwise it
        // has no items, and the position passed on confirm points at nothing.
        if(targetMode && Features.isClearMode()) {
            ((TextView)view.findViewById(R.id.target_label)).setText(resources.getString(R.string.export_target_label, ""));
            view.findViewById(R.id.target_hint).setVisibility(View.INVISIBLE);
            final Button showTarget = view.findViewById(R.id.target_expand_button);
            showTarget.setVisibility(View.VISIBLE);
            showTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.findViewById(R.id.target_section).setVisibility(View.VISIBLE);
                    showTarget.setVisibility(View.GONE);
                }
            });
            // Spinner positions match the order of getExportTargetNames(), and that index is what
            // openExportTarget and the export receive.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, getExportTargetNames());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            targetSpinner.setAdapter(adapter);
            targetSpinner.setSelection(0);
            view.findViewById(R.id.target_open_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openExportTarget(targetSpinner.getSelectedItemPosition());
                }
            });
        }
        String title;
        switch(channel) {
            case 0 :
                title = resources.getString(R.string.export_title);
                break;
            case 1 :
                title = resources.getString(R.string.export_title_option);
                break;
            case 4 :
                title = resources.getString(R.string.export_title_selection);
                break;
            case 8 :
                title = resources.getString(R.string.export_title_target);
                break;
            default :
                title = null;
                break;
        }
        Dialog dialog = new DialogBuilder(activity).setTitle(title).setView(view)
        .setPositiveButton(resources.getString(R.string.btn_create_folder), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                boolean checked = editTemplate.isChecked();
                IntList trackIds = new IntList(24);
                for(int i=0; i<linearCheckboxes.length; ++i) {
                    // A box counts only if it is both checked and enabled, so stale checks on
                    // disabled rows are dropped.
                    if(linearCheckboxes[i].isChecked() && linearCheckboxes[i].isEnabled()) {
                        trackIds.add(i);
                    }
                }
                IntList channelIds = new IntList(12);
                for(int i=0; i<splitCheckboxes.length; ++i) {
                    if(splitCheckboxes[i].isChecked() && splitCheckboxes[i].isEnabled()) {
                        channelIds.add(i);
                    }
                }
                // Each mode returns after starting its action. The message below is reached only
                // when no enabled box is checked.
                if(trackIds.size + channelIds.size > 0) {
                    int[] checkedTracks = trackIds.toArray();
                    int[] checkedChannels = channelIds.toArray();
                    switch(channel) {
                        case 0 :
                            // The count dialog is not modal for this code: show() returns at once,
                            // so the view switch happens while the count dialog is still open.
                            showExportCountDialog(0, checked, -1, null, checkedTracks, checkedChannels);
                            switchView(Labels.EXPORT_VIEW);
                            return;
                        case 1 :
                            updateSceneBuffers(checked, checkedTracks, checkedChannels);
                            switchView(5);
                            return;
                        case 4 :
                            refreshSceneSlots(checkedTracks, checkedChannels);
                            return;
                        case 8 :
                            // Target mode passes the spinner position as the target and never
                            // passes the option flag.
                            showExportCountDialog(8, false, targetSpinner.getSelectedItemPosition(), null, checkedTracks, checkedChannels);
                            switchView(Labels.EXPORT_VIEW);
                            return;
                        default :
                            return;
                    }
                }
                // Nothing checked: explain why nothing happens.
                String messageTitle;
                String message;
                switch(channel) {
                    case 0 :
                        messageTitle = resources.getString(R.string.nothing_selected_title);
                        message = resources.getString(R.string.nothing_selected_message);
                        break;
                    case 1 :
                        messageTitle = resources.getString(R.string.nothing_selected_title);
                        message = resources.getString(R.string.nothing_selected_message_option);
                        break;
                    case 4 :
                        messageTitle = resources.getString(R.string.nothing_selected_title);
                        message = resources.getString(R.string.nothing_selected_message_selection);
                        break;
                    case 8 :
                        messageTitle = resources.getString(R.string.nothing_selected_title_target);
                        message = resources.getString(R.string.nothing_selected_message_target);
                        break;
                    default :
                        messageTitle = null;
                        message = null;
                        break;
                }
                new DialogBuilder(activity).setTitle(messageTitle).setMessage(message)
                .setPositiveButton(resources.getString(R.string.btn_create_folder), DialogListeners.DISMISS).show();
            }
        }).setNegativeButton(resources.getString(R.string.btn_cancel), DialogListeners.DISMISS).create();
        // The field is set before show() so the guard at the top sees the dialog at once. The
        // dismiss listener clears it, which allows reopening.
        confirmDialog2 = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                confirmDialog2 = null;
            }
        });
        dialog.show();
    }

    public void openInstrumentDialog(int index) {
        showInstrumentDialog(index, null);
    }

    public void releaseHandlers() {
        midiHandler = null;
        // The static field is read once into a local so the null check and release() act on the
        // same object.
        LoadParams handler = audioHandler;
        if(handler != null) {
            handler.release();
        }
        audioHandler = null;
        settings.onHandlersReleased();
    }

    @Override
    public void dispose() {
        // Open dialogs are closed before the controllers. Each controller field is nulled after
        // close(), so a second dispose() skips it.
        closeDialogs();
        DialogController list = listController;
        if(list != null) {
            list.close();
            listController = null;
        }
        DialogController mixer = mixerControl;
        if(mixer != null) {
            mixer.close();
            mixerControl = null;
        }
    }

    public void startSave(int slot) {
        // Any running MIDI handler is stopped before the checks below, even when the save then
        // does not run.
        FilterControl handler = midiHandler;
        if(handler != null) {
            handler.stop();
        }
        // When Limits is not ready, nothing is stored and the operation is completed at once with
        // no retry.
        if(!Limits.isReady()) {
            completeOperation(null);
            return;
        }
        // Without a current project, playback is stopped and the progress is dismissed.
        // completeOperation is not called on this path.
        if(settings.getCurrentProject() == null) {
            App.instance.player.stop();
            dismissProgress();
            return;
        }
        res();
        // Storing and refreshing run on the background executor with id 7, off the calling thread.
        Background.execute(7, new Runnable() {
            @Override
            public void run() {
                try {
                    // The progress is dismissed before store() starts, so it does not stay up
                    // while the save runs.
                    dismissProgress();
                    settings.store();
                    settings.refresh();
                } catch(Exception e) {
                    // On failure the user is offered a retry of refresh() only; store() is not
                    // repeated.
                    dismissProgress();
                    // Offer a retry of the refresh.
                    completeOperation(new Callback() {
                        @Override
                        public void call() {
                            settings.refresh();
                        }
                    });
                    return;
                } finally {
                    // finally runs after the return in the catch as well. Success and failure both
                    // get completeOperation(null) after the 500 delay, and the failure path gets
                    // it after the retry offer.
                    new Delay(500, new Action() {
                        @Override
                        public void perform() {
                            completeOperation(null);
                        }
                    });
                }
            }
        });
    }

    public void loadFile(String name, int target, int offset, int mode) {
        loadFileThen(name, target, offset, mode, null);
    }

    // Asks for the export count (1 to 32), then runs the export of the given type.
    public void showExportCountDialog(final int type, final boolean optionChecked, final int target, final int[] keys, final int[] trackIds, final int[] channelIds) {
        Resources resources = res();
        View view = LayoutInflater.from(activity).inflate(LayoutIds.export_count_dialog, null);
        final CheckBox exportCheck = view.findViewById(R.id.export_check);
        exportCheck.setChecked(true);
        // The count restarts at 1 each time the dialog opens. It lives in a field shared with the
        // click handlers, which read it when the button is pressed.
        selectedIndex = 1;
        final TextView countText = view.findViewById(R.id.count_text);
        countText.setText(String.valueOf(selectedIndex));
        view.findViewById(R.id.count_plus_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus and minus buttons keep the count within 1 to 32; the text is updated
                // only when the value changes.
                if(selectedIndex < 32) {
                    selectedIndex++;
                    countText.setText(String.valueOf(selectedIndex));
                }
            }
        });
        view.findViewById(R.id.count_minus_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedIndex > 1) {
                    selectedIndex--;
                    countText.setText(String.valueOf(selectedIndex));
                }
            }
        });
        TextView summary = view.findViewById(R.id.count_summary_text);
        String title;
        // Types 0 and 7 show the export checkbox and build the summary from the option flag. Type
        // 8 uses no prefix, and type 9 always uses the plain prefix and suffix.
        switch(type) {
            case 0 :
                view.findViewById(R.id.export_check_section).setVisibility(View.VISIBLE);
                summary.setText(resources.getString(R.string.export_count_summary,
                        optionChecked ? resources.getString(R.string.count_prefix_option) : "",
                        resources.getString(optionChecked ? R.string.count_suffix_alt : R.string.count_suffix)));
                title = resources.getString(R.string.export_title);
                break;
            case 7 :
                view.findViewById(R.id.export_check_section).setVisibility(View.VISIBLE);
                summary.setText(resources.getString(R.string.export_count_summary,
                        resources.getString(optionChecked ? R.string.count_prefix_alt : R.string.count_prefix),
                        resources.getString(optionChecked ? R.string.count_suffix_alt : R.string.count_suffix)));
                title = resources.getString(R.string.export_title_all);
                break;
            case 8 :
                summary.setText(resources.getString(R.string.export_count_summary, "", resources.getString(R.string.count_suffix)));
                title = resources.getString(R.string.export_title_target);
                break;
            case 9 :
                summary.setText(resources.getString(R.string.export_count_summary,
                        resources.getString(R.string.count_prefix), resources.getString(R.string.count_suffix)));
                title = resources.getString(R.string.export_title_keys);
                break;
            // An unknown type shows an error and no dialog is opened.
            default :
                showError("Unknown Export Type!", null);
                return;
        }
        new DialogBuilder(activity).setTitle(title).setView(view)
        .setPositiveButton(resources.getString(R.string.btn_create_folder), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // Type 9 applies the key map and type 8 hands the count to onSampleChanged with
                // the target. Only types 0 and 7 reach applySampleSettings below.
                if(type != 0 && type != 7) {
                    if(type != 8) {
                        if(type == 9) {
                            applyKeyMap(keys, selectedIndex, target);
                            return;
                        }
                        showError("Unknown Export Type!", null);
                        return;
                    }
                    onSampleChanged(selectedIndex, target, trackIds, channelIds);
                    return;
                }
                // The export checkbox is read only for types 0 and 7, where it is shown. It starts
                // checked.
                boolean checked = exportCheck.isChecked();
                applySampleSettings(null, type, optionChecked, keys, trackIds, channelIds, -1, checked, selectedIndex, false);
            }
        }).setNegativeButton(resources.getString(R.string.btn_cancel), DialogListeners.DISMISS).show();
    }

    // Tabbed instrument dialog; each page is filled the first time its tab is shown.
    public void showInstrumentDialog(final int index, final String tabTag) {
        // Only one instrument dialog at a time: exportDialog is set before show() and cleared on
        // dismiss.
        if(exportDialog != null) {
            return;
        }
        Resources resources = res();
        // Tab tags are the localized tab titles, so tabs are matched by string equality with these
        // values.
        final String firstTab = resources.getString(R.string.instrument_tab_1);
        final String secondTab = resources.getString(R.string.instrument_tab_2);
        final String thirdTab = resources.getString(R.string.instrument_tab_3);
        final String fourthTab = resources.getString(R.string.instrument_tab_4);
        final String fifthTab = resources.getString(R.string.instrument_tab_5);
        final String sixthTab = resources.getString(R.string.instrument_tab_6);
        View view = LayoutInflater.from(activity).inflate(LayoutIds.instrument_dialog, null);
        final View firstPage = view.findViewById(R.id.instrument_page_1);
        final View secondPage = view.findViewById(R.id.instrument_page_2);
        final View thirdPage = view.findViewById(R.id.instrument_page_3);
        final View fourthPage = view.findViewById(R.id.instrument_page_4);
        final View fifthPage = view.findViewById(R.id.instrument_page_5);
        final View sixthPage = view.findViewById(R.id.instrument_page_6);
        final CustomTabHost host = view.findViewById(R.id.instrument_tab_host);
        // A new adapter is made per dialog, so every open starts with no filled pages and each
        // page is set up again.
        CustomTabHost.OnTabChangedAdapter tabAdapter = new CustomTabHost.OnTabChangedAdapter() {
            public boolean firstCallSeen = false;
            // Holds the tags of pages already set up, so each page is filled only the first time
            // its tab is shown in this dialog.
            public Set<String> filledTabs = new HashSet<>();

            @Override
            public void onTabChanged(String tag) {
                // The first call comes from the initial selection, not from the user.
                if(firstCallSeen) {
                    // A user tab change is remembered only when no tab was requested. Example:
                    // opened with a null tag, the user picks the third tab, and the next open
                    // without a tag starts on the third tab. exportName is static, so this carries
                    // across instances.
                    if(tabTag == null) {
                        exportName = tag;
                    }
                }
                else {
                    firstCallSeen = true;
                }
                // add() before the setup call means a setup that throws is not retried for that
                // tag. A tag that matches no title is recorded and ignored.
                if(!filledTabs.contains(tag)) {
                    filledTabs.add(tag);
                    if(firstTab.equals(tag)) {
                        setupFirstPage(firstPage, index);
                        return;
                    }
                    if(secondTab.equals(tag)) {
                        setupSecondPage(secondPage, index);
                        return;
                    }
                    if(thirdTab.equals(tag)) {
                        setupThirdPage(thirdPage, index);
                        return;
                    }
                    if(fourthTab.equals(tag)) {
                        setupFourthPage(fourthPage, index);
                        return;
                    }
                    if(fifthTab.equals(tag)) {
                        setupFifthPage(fifthPage, index);
                        return;
                    }
                    if(sixthTab.equals(tag)) {
                        setupSixthPage(sixthPage, index);
                    }
                }
            }
        };
        host.setOnTabChangedAdapter(tabAdapter);
        // Tabs are added in onShow, after the view is attached to the shown dialog; that selection
        // is what triggers the first onTabChanged call.
        Dialog dialog = new DialogBuilder(activity).withOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                host.addTab(R.id.instrument_page_1, firstTab, Labels.instrumentLabel(index));
                host.addTab(R.id.instrument_page_2, secondTab, secondTab);
                host.addTab(R.id.instrument_page_3, thirdTab, thirdTab);
                host.addTab(R.id.instrument_page_4, fourthTab, fourthTab);
                host.addTab(R.id.instrument_page_5, fifthTab, fifthTab);
                host.addTab(R.id.instrument_page_6, sixthTab, sixthTab);
                // Tab choice order: the requested tab, else the tab last remembered, else the
                // first tab.
                if(tabTag != null) {
                    host.setCurrentTabHostTabByTag(tabTag);
                }
                else {
                    String lastTab = exportName;
                    if(lastTab == null) {
                        host.setCurrentTabHostTab(0);
                    }
                    else {
                        host.setCurrentTabHostTabByTag(lastTab);
                    }
                }
                // refresh runs last, after all six tabs exist and the current tab is set.
                host.refresh();
            }
        }).setView(view).create();
        // Set before show() so the guard at the top blocks a second open immediately.
        exportDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                exportDialog = null;
            }
        });
        dialog.show();
    }

    public abstract boolean importUri(Uri uri, int mode);

    @Override
    public void dismissActiveDialog() {
        // The dialog is only dismissed here; activeDialog keeps its reference.
        Dialog dialog = activeDialog;
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    public void resetChannelPads(int channel) {
        ChannelPatch patch = ((ChannelDevice)settings.channels[channel].device).patch;
        // The patch is prepared before any pad index is assigned.
        patch.prepare();
        // With indexing on, each pad's index equals its position in the pads array, e.g. pads[3]
        // gets index 3.
        if(isIndexingEnabled()) {
            for(int i=0; i<patch.pads.length; ++i) {
                ((SamplePad)patch.pads[i]).assignIndex(i);
            }
        }
        // Pads, groups and samples are refreshed before the mixer, tracks and channels views.
        settings.refreshPads();
        settings.refreshGroups();
        settings.refreshSamples();
        settings.refreshMixer(true, 1);
        settings.refreshTracks(1);
        settings.refreshChannels(1);
    }
}
