/*
 * Builds the parameter dialogs for one instrument slot: bulk copy, bulk set, bulk reset, apply
 * from a source, copy parameters and reset sample. Each list dialog shows a multiple-choice
 * ListView of labels from buildParamTable and keeps the checked positions in selectedParams. On OK
 * it opens a second dialog that lists the chosen labels, and only that confirmation changes the
 * slot's DeviceParams or DeviceSlot and marks settings modified. finishCallback fires the
 * registered Callback once, when an operation is confirmed or turns out to have an empty
 * selection. The instance borrows its activity, view and owner from a parent screen and forwards
 * view registration to it.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class SampleParamDialogs extends BaseScreen {
    /**
     * Holds checked list positions as boxed Integers, not parameter ids; options.ids maps a
     * position to its id. It is reset when a list dialog is built and nulled by that dialog's OK
     * button, so only one selection is live at a time.
     */
    public ArrayList selectedParams;
    /**
     * A one-shot listener: finishCallback calls it and then clears it.
     */
    public Callback callback;
    /**
     * The screen this one was built from; registerView forwards to it and onDestroy clears it.
     */
    public BaseScreen parentScreen;

    /**
     * Passes null to the superclass constructor, then takes over the parent's view and owner
     * fields directly.
     */
    public SampleParamDialogs(BaseScreen baseScreenA) {
        super(baseScreenA.activity, null);
        view = baseScreenA.view;
        owner = baseScreenA.owner;

        parentScreen = baseScreenA;
    }

    /**
     * Builds the bulk copy list for the track at instrumentSlot but does not show it; the caller
     * shows the returned Dialog. Confirming calls copyParam for each chosen parameter id from the
     * sample table.
     */
    public Dialog createBulkCopyDialog(final int instrumentSlot) {
        // Reset before the restricted check, so an earlier selection never carries over, even when
        // only the notice is returned.
        selectedParams = new ArrayList();

        final Resources res = getResources();
        // When AppFlags2.restricted is set, only a notice with a cancel button is returned and no
        // list is built.
        if (AppFlags2.restricted) {
            return new DialogBuilder(activity)
                    .setTitle(res.getString(ResourceIds4.restrictedTitle))
                    .setMessage(res.getString(ResourceIds4.restrictedMessage))
                    .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                    .create();
        }

        // The track's active pattern must be a DeviceSlot, or this cast throws ClassCastException.
        final DeviceSlot device = (DeviceSlot)settings.instrumentTracks[instrumentSlot].activePattern;
        final DeviceParams paramsA = device.params;

        // The sample table has 12 entries. List position i shows options.labels[i] and stands for
        // parameter id options.ids[i]; for example, position 7 is Filter: Cutoff with id 11.
        final OptionList options = buildParamTable(paramsA.paramCount, true);

        final ListView listView = new ListView(activity);
        // Multiple choice mode makes the ListView track the checked positions itself, and the
        // click listener reads them back from it.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);

        listView.setAdapter(new CheckListAdapter(
                activity,
                LayoutIds.checkListItem,
                ResourceIds2.checkListText,
                options.labels));

        // Each click rebuilds the selection from all checked positions in ascending order, so it
        // mirrors the checkboxes rather than the click order; checking 5 and then 2 yields [2, 5].
        // Positions at or beyond options.count are not scanned.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A NullPointerException, such as after OK has nulled selectedParams, is
                // swallowed, and the click then records nothing.
                try {
                    selectedParams.clear();

                    SparseBooleanArray sparseArray = listView.getCheckedItemPositions();
                    for (int i=0; i<options.count; i++) {
                        if (sparseArray.get(i)) {
                            selectedParams.add(i);
                        }
                    }
                } catch (NullPointerException e) { }
            }
        });

        // The title is the instrument name, a colon and the localized bulk copy title.
        String title =
            NoteNameFormatter.instrumentName(instrumentSlot) +
            ": " +
            res.getString(ResourceIds4.bulkCopyTitle);

        return new DialogBuilder(activity)
                .setTitle(title)
                .setView(listView)
                .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The field is taken and nulled first. A repeated OK press therefore
                        // returns at the null check instead of running the operation twice, and
                        // later list clicks fall into the swallowed NullPointerException.
                        final ArrayList paramIdsAList = selectedParams;
                        selectedParams = null;
                        if (paramIdsAList == null) return;

                        // An empty selection still completes the callback but only shows a toast;
                        // no confirmation dialog appears.
                        if (paramIdsAList.isEmpty()) {
                            finishCallback();
                            Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final int count = paramIdsAList.size();
                        // The positions are unboxed into a final array, so the confirmation
                        // handler keeps this snapshot after the field is nulled.
                        final int[] ids = new int[count];
                        for (int i=0; i<paramIdsAList.size(); i++) {
                            ids[i] = ((Integer)paramIdsAList.get(i)).intValue();
                        }

                        // Each chosen label is preceded by a newline. Choosing positions 0 and 7
                        // gives a newline, Sample: Level, a newline and Filter: Cutoff, and that
                        // text fills the confirm message's format argument.
                        final StringBuffer stringBuffer = new StringBuffer();
                        for (int i=0; i<count; i++) {
                            stringBuffer.append('\n');
                            stringBuffer.append(options.labels[ids[i]]);
                        }

                        new DialogBuilder(activity)
                                .setTitle     (res.getString(ResourceIds4.bulkCopyConfirmTitle) + "?")
                                .setMessage   (res.getString(ResourceIds4.bulkCopyConfirmMessage, stringBuffer.toString()))
                                .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The callback completes before any copyParam call runs.
                                        finishCallback();

                                        for (int i = 0; i < ids.length; i++) {
                                            int ndx = ids[i];

                                            // Maps the list position back to a parameter id; in
                                            // the sample table, position 7 becomes id 11.
                                            int value = options.ids[ndx];

                                            paramsA.copyParam(value);

                                            // Settings are flagged after each parameter, so
                                            // parameters already copied stay marked even if a
                                            // later copyParam throws.
                                            settings.markModified();
                                        }
                                    }
                                })
                                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                                .show();
                    }
                })
                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                .create();
    }

    /**
     * Same flow as createBulkCopyDialog, but over the 21-entry slot table and with no restricted
     * check. Confirming calls paste for each chosen id.
     */
    public Dialog createBulkSetDialog(final int instrumentSlot) {
        selectedParams = new ArrayList();

        final Resources res = getResources();
        final DeviceSlot device = (DeviceSlot)settings.instrumentTracks[instrumentSlot].activePattern;
        final DeviceParams paramsA = device.params;

        // The slot table adds FX Send, Sample Reverse and Roll, Filter Type, Mod Env Destination,
        // Type and Reverse, Mod LFO Destination and Note No. Positions therefore differ from the
        // sample table: here position 0 is FX Send (id 9), and Filter: Cutoff sits at position 11.
        final OptionList options = buildSlotParamList(paramsA.paramCount);

        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);

        listView.setAdapter(new CheckListAdapter(
                activity,
                LayoutIds.checkListItem,
                ResourceIds2.checkListText,
                options.labels));

        // Rebuilds the selection from every checked position, as in the bulk copy list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    selectedParams.clear();

                    SparseBooleanArray sparseArray = listView.getCheckedItemPositions();
                    for (int i=0; i<options.count; i++) {
                        if (sparseArray.get(i)) {
                            selectedParams.add(i);
                        }
                    }
                } catch (NullPointerException e) { }
            }
        });

        String title = NoteNameFormatter.instrumentName(instrumentSlot) + ": " + res.getString(ResourceIds4.bulkSetTitle);

        return new DialogBuilder(activity)
                .setTitle(title)
                .setView(listView)
                .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Taken and nulled before use, so only the first OK press acts.
                        final ArrayList paramIdsAList = selectedParams;
                        selectedParams = null;
                        if (paramIdsAList == null) return;

                        if (paramIdsAList.isEmpty()) {
                            finishCallback();
                            Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final int count = paramIdsAList.size();
                        final int[] ids = new int[count];
                        for (int i=0; i<paramIdsAList.size(); i++) {
                            ids[i] = ((Integer)paramIdsAList.get(i)).intValue();
                        }

                        final StringBuffer stringBuffer = new StringBuffer();
                        for (int i=0; i<count; i++) {
                            stringBuffer.append('\n');
                            stringBuffer.append(options.labels[ids[i]]);
                        }

                        // The confirmation reuses the bulk set title with a question mark added,
                        // rather than a separate confirm title.
                        new DialogBuilder(activity)
                                .setTitle(res.getString(ResourceIds4.bulkSetTitle) + "?")
                                .setMessage(res.getString(ResourceIds4.bulkSetConfirmMessage, stringBuffer.toString()))
                                .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Completes the callback first, then pastes each chosen
                                        // parameter id and flags settings after each one.
                                        finishCallback();
                                        for (int i = 0; i < ids.length; i++) {
                                            int ndx = ids[i];

                                            int value = options.ids[ndx];

                                            paramsA.paste(value);

                                            settings.markModified();
                                        }
                                    }
                                })
                                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                                .show();
                    }
                })
                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                .create();
    }

    /**
     * Same flow again over the slot table; confirming calls initialize for each chosen id.
     */
    public Dialog createBulkResetDialog(final int instrumentSlot) {
        selectedParams = new ArrayList();

        final Resources res = getResources();
        final DeviceSlot device = (DeviceSlot)settings.instrumentTracks[instrumentSlot].activePattern;
        final DeviceParams paramsA = device.params;

        // Uses the same 21-entry slot table as bulk set, so the positions match that list.
        final OptionList options = buildSlotParamList(paramsA.paramCount);

        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);

        listView.setAdapter(new CheckListAdapter(
                activity,
                LayoutIds.checkListItem,
                ResourceIds2.checkListText,
                options.labels));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    selectedParams.clear();

                    SparseBooleanArray sparseArray = listView.getCheckedItemPositions();
                    for (int i=0; i<options.count; i++) {
                        if (sparseArray.get(i)) {
                            selectedParams.add(i);
                        }
                    }
                } catch (NullPointerException e) { }
            }
        });

        String title = NoteNameFormatter.instrumentName(instrumentSlot) + ": " + res.getString(ResourceIds4.bulkResetTitle);

        return new DialogBuilder(activity)
                .setTitle(title)
                .setView(listView)
                .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Nulling the field ends this dialog's selection, so a second OK press
                        // returns at once.
                        final ArrayList paramIdsAList = selectedParams;
                        selectedParams = null;
                        if (paramIdsAList == null) return;

                        if (paramIdsAList.isEmpty()) {
                            finishCallback();
                            Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final int count = paramIdsAList.size();
                        final int[] ids = new int[count];
                        for (int i=0; i<paramIdsAList.size(); i++) {
                            ids[i] = ((Integer)paramIdsAList.get(i)).intValue();
                        }

                        final StringBuffer stringBuffer = new StringBuffer();
                        for (int i=0; i<count; i++) {
                            stringBuffer.append('\n');
                            stringBuffer.append(options.labels[ids[i]]);
                        }

                        new DialogBuilder(activity)
                                .setTitle     (res.getString(ResourceIds4.bulkResetConfirmTitle) + "?")
                                .setMessage   (res.getString(ResourceIds4.bulkResetConfirmMessage, stringBuffer.toString()))
                                .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The callback completes before any parameter is
                                        // initialized.
                                        finishCallback();
                                        for (int i = 0; i < ids.length; i++) {
                                            int ndx = ids[i];

                                            // In the slot table, position 20 maps to Note No, id
                                            // 14.
                                            int value = options.ids[ndx];

                                            paramsA.initialize(value);

                                            settings.markModified();
                                        }
                                    }
                                })
                                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                                .show();
                    }
                })
                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                .create();
    }

    /**
     * Returns the full 21-entry table used by the bulk set and bulk reset lists.
     */
    public final OptionList buildSlotParamList(int type) {
        return buildParamTable(type, false);
    }

    /**
     * Appends entries in display order, so a list position equals its insertion order. With
     * fromSample true, only the 12 rows outside the if blocks are added; false also adds the 9
     * guarded rows, for 21 in all. The value passed to OptionList is typeA minus 21 or minus 12;
     * for example, typeA 40 gives 19 or 28.
     */
    public final OptionList buildParamTable(int typeA, boolean fromSample) {
        OptionList optionalA = new OptionList(fromSample ? (typeA - 21) : (typeA - 12));

        // Each !fromSample block inserts rows only into the slot table and shifts every later
        // position by that many rows.
        if (!fromSample) {
            optionalA.add(   9, "FX Send");
        }

        optionalA.add(   1, "Sample: Level");
        optionalA.add(  31, "Sample: Panorama");
        optionalA.add(   0, "Sample: Accent Amount");
        optionalA.add(   3, "Sample: Start Point");
        optionalA.add(   4, "Sample: Length");
        optionalA.add(   5, "Sample: Pitch");
        optionalA.add(  32, "Sample: Speed");

        if (!fromSample) {
            optionalA.add(   6, "Sample: Reverse");
            optionalA.add(  15, "Sample: Roll");
            optionalA.add(  10, "Filter: Type");
        }

        optionalA.add(  11, "Filter: Cutoff");
        optionalA.add(  12, "Filter: Resonance");

        if (!fromSample) {
            optionalA.add(   7, "Mod Env: Destination (Amp, Filter, Pitch)");
            optionalA.add(   8, "Mod Env: Type");
            optionalA.add(  13, "Mod Env: Reverse");
        }

        optionalA.add(  16, "Mod Env: Depth");

        if (!fromSample) {
            optionalA.add(  28, "Mod LFO: Destination (Amp, Filter, Pitch)");
        }

        optionalA.add(  29, "Mod LFO: Rate");
        optionalA.add(  30, "Mod LFO: Depth");

        if (!fromSample) {
            optionalA.add(  14, "Note No");
        }

        return optionalA;
    }

    /**
     * Replaces any pending callback; finishCallback clears it again after calling it.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Shows the copied source view. OK opens the apply list with whatever source is current when
     * OK is pressed.
     */
    public void showLoadDialog(final int instrumentSlot) {
        final Resources res = getResources();
        View view;
        // If building the view throws NullPointerException, the method returns without showing
        // anything.
        try {
            view = ParamSource.createView(activity, R.string.paramSourceCopied);
        } catch (NullPointerException e) {
            return;
        }

        String title =
            NoteNameFormatter.instrumentName(instrumentSlot) +
            ": " +
            res.getString(ResourceIds4.applyTitle);

                new DialogBuilder(activity)
                .setTitle     (title)
                .setView      (view)
                .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Limits.currentSource() is read when OK is pressed, not when this dialog
                        // opened.
                        showApplyDialog(instrumentSlot, Limits.currentSource());
                    }
                })
                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                .show();
    }

    /**
     * Unlike the bulk dialogs, this one shows itself and returns nothing. Confirming applies the
     * captured source to each chosen parameter of the device.
     */
    public void showApplyDialog(final int instrumentSlot, final ParamSource source) {
        selectedParams = new ArrayList();

        final Resources res = getResources();
        final DeviceSlot device = (DeviceSlot)settings.instrumentTracks[instrumentSlot].activePattern;
        final DeviceParams paramsA = device.params;

        // Uses the 12-entry sample table, so the positions match the bulk copy list.
        final OptionList options = buildParamTable(paramsA.paramCount, true);

        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);

        listView.setAdapter(new CheckListAdapter(
                activity,
                LayoutIds.checkListItem,
                ResourceIds2.checkListText,
                options.labels));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    selectedParams.clear();

                    SparseBooleanArray sparseArray = listView.getCheckedItemPositions();
                    for (int i=0; i<options.count; i++) {
                        if (sparseArray.get(i)) {
                            selectedParams.add(i);
                        }
                    }
                } catch (NullPointerException e) { }
            }
        });

        String title =
            NoteNameFormatter.instrumentName(instrumentSlot) +
            ": " +
            res.getString(ResourceIds4.applyTitle);

        new DialogBuilder(activity)
                .setTitle     (title)
                .setView      (listView)
                .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Taken and nulled first, as in the bulk dialogs, so only one OK press
                        // acts.
                        final ArrayList paramIdsAList = selectedParams;
                        selectedParams = null;
                        if (paramIdsAList == null) return;

                        if (paramIdsAList.isEmpty()) {
                            finishCallback();
                            Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final int count = paramIdsAList.size();
                        final int[] ids = new int[count];
                        for (int i=0; i<paramIdsAList.size(); i++) {
                            ids[i] = ((Integer)paramIdsAList.get(i)).intValue();
                        }

                        final StringBuffer stringBuffer = new StringBuffer();
                        for (int i=0; i<count; i++) {
                            stringBuffer.append('\n');
                            stringBuffer.append(options.labels[ids[i]]);
                        }

                        new DialogBuilder(activity)
                                .setTitle     (res.getString(ResourceIds4.applyTitle) + "?")
                                .setMessage   (res.getString(ResourceIds4.applyConfirmMessage, stringBuffer.toString()))
                                .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The callback completes before any source is applied.
                                        finishCallback();
                                        for (int i = 0; i < ids.length; i++) {
                                            int ndx = ids[i];

                                            int value = options.ids[ndx];

                                            // The source is fixed by the caller, while
                                            // Limits.minValue, Limits.maxValue and
                                            // settings.bankIndex2 are read afresh on each
                                            // iteration.
                                            device.applySource(value, source, Limits.minValue, settings.bankIndex2, Limits.maxValue);

                                            settings.markModified();
                                        }
                                    }
                                })
                                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                                .show();
                    }
                })
                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                .show();
    }

    /**
     * Shows the copied source view; OK opens showCopyParamsDialog for the same slot.
     */
    public void showCopyDialog(final int instrumentSlot) {
        final Resources res = getResources();
        View view = ParamSource.createView(activity, R.string.paramSourceCopied);

        String title =
            NoteNameFormatter.instrumentName(instrumentSlot) +
            ": " +
            res.getString(ResourceIds4.copyParamsTitle);

                        new DialogBuilder(activity)
                        .setTitle     (title)
                        .setView      (view)
                        .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showCopyParamsDialog(instrumentSlot);
                            }
                        })
                        .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                        .show();
    }

    /**
     * Same list and confirmation as showApplyDialog, but no source is passed in; it is looked up
     * from Limits for each parameter when the change is confirmed.
     */
    public void showCopyParamsDialog(final int instrumentSlot) {
        selectedParams = new ArrayList();

        final Resources res = getResources();
        final DeviceSlot device = (DeviceSlot)settings.instrumentTracks[instrumentSlot].activePattern;
        final DeviceParams paramsA = device.params;

        final OptionList options = buildParamTable(paramsA.paramCount, true);

        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);

        listView.setAdapter(new CheckListAdapter(
                activity,
                LayoutIds.checkListItem,
                ResourceIds2.checkListText,
                options.labels));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    selectedParams.clear();

                    SparseBooleanArray sparseArray = listView.getCheckedItemPositions();
                    for (int i=0; i<options.count; i++) {
                        if (sparseArray.get(i)) {
                            selectedParams.add(i);
                        }
                    }
                } catch (NullPointerException e) { }
            }
        });

        String title =
            NoteNameFormatter.instrumentName(instrumentSlot) +
            ": " +
            res.getString(ResourceIds4.copyParamsTitle);

        new DialogBuilder(activity)
                .setTitle     (title)
                .setView      (listView)
                .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Taken and nulled first, so a repeated OK press returns at the null
                        // check.
                        final ArrayList paramIdsAList = selectedParams;
                        selectedParams = null;
                        if (paramIdsAList == null) return;

                        if (paramIdsAList.isEmpty()) {
                            finishCallback();
                            Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final int count = paramIdsAList.size();
                        final int[] ids = new int[count];
                        for (int i=0; i<paramIdsAList.size(); i++) {
                            ids[i] = ((Integer)paramIdsAList.get(i)).intValue();
                        }

                        final StringBuffer b = new StringBuffer();
                        for (int i=0; i<count; i++) {
                            b.append('\n');
                            b.append(options.labels[ids[i]]);
                        }

                        new DialogBuilder(activity)
                                .setTitle     (res.getString(ResourceIds4.copyParamsTitle) + "?")
                                .setMessage   (res.getString(ResourceIds4.copyParamsConfirmMessage, b.toString()))
                                .setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The callback completes before any parameter is changed.
                                        finishCallback();
                                        for (int i = 0; i < ids.length; i++) {
                                            int ndx = ids[i];

                                            int value = options.ids[ndx];

                                            // Reads the current source on every iteration, so each
                                            // parameter gets whatever source Limits reports at
                                            // that moment.
                                            device.applySource(value, Limits.currentSource(), Limits.minValue, settings.bankIndex2, Limits.maxValue);

                                            settings.markModified();
                                        }
                                    }
                                })
                                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                                .show();
                    }
                })
                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                .show();
    }

    /**
     * Resets the whole sample of the track's active DeviceSlot after one confirmation. It shows no
     * parameter list and leaves selectedParams untouched.
     */
    public void showResetSampleDialog(final int instrumentSlot) {
        final Resources res = getResources();
        View resetSampleView = ParamSource.createView(activity, R.string.paramSourceDefault);
        final Sequencer sequencer = settings.instrumentTracks[instrumentSlot];
        final DeviceSlot device = (DeviceSlot)sequencer.activePattern;

        // The title comes from BaseScreen.buildLabel on the track's channel, type and active
        // pattern index, not from the instrument name used by the other dialogs.
        String title =
            BaseScreen.buildLabel(sequencer.channel, sequencer.type, sequencer.getActivePatternIndex(), res) +
            ": " +
            res.getString(ResourceIds4.resetSampleTitle);

        new DialogBuilder(activity)
                .setTitle     (title)
                .setView      (resetSampleView)
                .setPositiveButton(res.getString(ResourceIds4.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback completes before the reset runs.
                                finishCallback();

                                // settings.bankIndex2 is read at the moment of the click.
                                SampleParamDialogs.this.settings.resetSample(device, settings.bankIndex2);
                            }
                        }
                )
                .setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.DISMISS)
                .show();
    }

    /**
     * Calls the pending callback at most once. After onComplete the field is cleared, so later
     * calls do nothing until setCallback is used again.
     */
    public void finishCallback() {
        Callback callbackA = callback;
        if (callbackA != null) {
            callbackA.onComplete();
            // Cleared after onComplete returns, so a callback set from inside onComplete is
            // dropped here.
            callback = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Once the parent reference is dropped, registerView must not be called, because it
        // dereferences parentScreen.
        parentScreen = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Child Panel Stuff

    @Override
    public void attachToGroup(ViewGroup container) {
        super.attachToGroup(container);
    }

    @Override
    public void registerView(View screenToHide) {
        // Registration goes to the parent screen, not to this one.
        parentScreen.registerView(screenToHide);
    }
}
