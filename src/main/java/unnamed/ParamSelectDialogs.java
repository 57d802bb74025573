/*
 * Builds multi-choice dialogs that send, copy, clear or apply a source to the parameters of the
 * device on one audio track, plus two source-picking prompts and an overwrite prompt. Every list
 * dialog follows one flow: the builder stores a fresh selectedIndices list, the list's click
 * listener rebuilds it from the checked rows, and OK takes and nulls it. An empty selection then
 * shows a toast, while any other selection opens a second dialog that lists the chosen labels and,
 * on OK, runs the operation once per parameter id. pendingCallback, set through setCallback, is
 * fired by clearCallback on an empty selection or on confirmation; the cancel buttons use
 * DialogListeners.DISMISS instead. selectedIndices is a single field, so dialogs built one after
 * another all write into whichever list was stored last.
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

public class ParamSelectDialogs extends BaseScreen {

    /**
     * Screen this helper acts for; view registration is forwarded to it, and the reference is
     * dropped in onDestroy.
     */
    public BaseScreen baseScreen;
    /**
     * Row positions, as boxed Integers, currently checked in the open list dialog; null once an OK
     * handler has taken them.
     */
    public ArrayList selectedIndices;
    /**
     * Completed and cleared by clearCallback; replaced without firing by setCallback.
     */
    public Callback pendingCallback;

    /**
     * Passes null to the superclass, then borrows the view and owner of the given screen, so
     * dialogs and registrations use that screen's view and owner rather than any of their own.
     */
    public ParamSelectDialogs(BaseScreen baseScreen) {
        super(baseScreen.activity, null);
        this.view = baseScreen.view;
        this.owner = baseScreen.owner;

        this.baseScreen = baseScreen;
    }

    @Override
    public void attachToGroup(final ViewGroup parent) {
        super.attachToGroup(parent);
    }

    @Override
    public void registerView(final View view) {
        // Views created here are registered with the wrapped screen, not with this object.
        baseScreen.registerView(view);
    }


    /**
     * Returns a created but unshown dialog whose confirmed selection calls device.sendParam for
     * each chosen parameter id. index selects settings.audioTracks[index], whose active pattern
     * must be a ChannelDevice or the cast throws ClassCastException.
     */
    public Dialog buildSendDialog(final int index) {
        selectedIndices = new ArrayList();

        Resources resources = getResources();

        // When the feature is locked, a message dialog with only a cancel button is returned
        // before the track is read, so no selection flow is set up, although selectedIndices has
        // already been replaced.
        if (Config.featureLocked) {
            return new DialogBuilder(activity).setTitle(resources.getString(ResourceIds4.lockedTitle)).setMessage(resources.getString(ResourceIds4.lockedMessage)).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).create();
        }

        // The device is captured now, so confirmation acts on the pattern that was active when the
        // dialog was built.
        final ChannelDevice device = (ChannelDevice) settings.audioTracks[index].activePattern;

        // Built with skipFx true, so this list has no FX Send row.
        final OptionList options = buildParamNames(device.params.paramCount, true);

        final ListView listView = new ListView(activity);
        // Several rows can stay checked, and the listener below rereads the whole checked set on
        // every click instead of toggling a single entry.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        // Row position i shows options.labels[i] and stands for parameter options.ids[i].
        listView.setAdapter(new CheckListAdapter(activity, LayoutIds.multiChoiceItem, ResourceIds2.multiChoiceText, options.labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // Rebuilds the selection from scratch on each click, in ascending row order:
                    // with rows 0 and 2 checked the list becomes [0, 2]. If an OK handler has
                    // already nulled selectedIndices, clear() throws NullPointerException and the
                    // catch leaves the selection unset.
                    selectedIndices.clear();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    for (int i = 0; i < options.count; ++i) {
                        if (checked.get(i)) {
                            selectedIndices.add(i);
                        }
                    }
                } catch (NullPointerException ignored) {
                }
            }
        });

        final String parameter = resources.getString(ResourceIds4.sendParamsTitle);
        final String deviceLabel = NoteNameFormatter.audioName(index);
        // The title reads as the track's audio name, a colon, then the localized operation name.
        final String title = deviceLabel + ": " + parameter;

        return new DialogBuilder(activity).setTitle(title).setView(listView).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Taking the list and nulling the field means any later OK, before a new list is
                // built, returns at the null check instead of running the operation again.
                final ArrayList selected = selectedIndices;
                selectedIndices = null;
                if (selected == null) {
                    return;
                }

                // An empty selection still completes the pending callback, then explains itself
                // with a toast; no confirmation dialog follows.
                if (selected.isEmpty()) {
                    clearCallback();
                    Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Unboxes the positions into an int array that the confirmation listener captures,
                // because the field has already been cleared.
                final int[] indices = new int[selected.size()];
                for (int i = 0; i < selected.size(); ++i)
                    indices[i] = (Integer) selected.get(i);


                // Puts each chosen label on its own line. Positions [0, 2] give a newline,
                // labels[0], a newline, labels[2], and that text is the format argument of the
                // confirmation message.
                final StringBuffer text = new StringBuffer();
                final int n = indices.length;
                for (int i = 0; i < n; ++i) {
                    text.append('\n');
                    text.append(options.labels[indices[i]]);
                }

                new DialogBuilder(activity).setTitle(resources.getString(ResourceIds4.sendParamsConfirmTitle) + "?").setMessage(resources.getString(ResourceIds4.sendParamsConfirmMessage, text.toString())).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback is completed before any parameter is sent.
                        clearCallback();
                        for (int i = 0; i < indices.length; ++i) {
                            // This index is a row position and shadows the track index parameter;
                            // options.ids turns it into the parameter id, and markModified runs
                            // once per parameter.
                            final int index = indices[i];
                            final int id = options.ids[index];

                            device.sendParam(id);
                            settings.markModified();
                        }
                    }
                }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).show();
            }
        }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).create();
    }

    /**
     * Same selection and confirmation flow as buildSendDialog, but the list includes the FX Send
     * row through getParamNames, and confirmation calls copyParam on the track's ChannelParams.
     * There is no locked-feature branch, and the dialog is returned unshown.
     */
    public Dialog buildCopyDialog(final int index) {
        selectedIndices = new ArrayList();

        Resources resources = getResources();

        // Only the params object is kept, and the same ChannelDevice cast precondition on the
        // track's active pattern applies.
        final ChannelParams params = ((ChannelDevice) settings.audioTracks[index].activePattern).params;

        final OptionList options = getParamNames(params.paramCount);

        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        listView.setAdapter(new CheckListAdapter(activity, LayoutIds.multiChoiceItem, ResourceIds2.multiChoiceText, options.labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // Same rebuild-on-click as the send dialog, including the silent skip when the
                    // field is already null.
                    selectedIndices.clear();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    for (int i = 0; i < options.count; ++i) {
                        if (checked.get(i)) {
                            selectedIndices.add(i);
                        }
                    }
                } catch (NullPointerException ignored) {
                }
            }
        });


        final String parameter = resources.getString(ResourceIds4.copyParamsTitle);
        final String deviceLabel = NoteNameFormatter.audioName(index);

        final String title = deviceLabel + ": " + parameter;

        return new DialogBuilder(activity).setTitle(title).setView(listView).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ArrayList selected = selectedIndices;
                // Nulling the field here makes any later OK, before a new list is built, a no-op.
                selectedIndices = null;
                if (selected == null) {
                    return;
                }

                if (selected.isEmpty()) {
                    clearCallback();
                    Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Captured positions stay valid for the confirmation dialog after the field is
                // cleared.
                final int[] indices = new int[selected.size()];
                for (int i = 0; i < selected.size(); ++i)
                    indices[i] = (Integer) selected.get(i);


                final StringBuffer text = new StringBuffer();
                final int n = indices.length;
                for (int i = 0; i < n; ++i) {
                    text.append('\n');
                    text.append(options.labels[indices[i]]);
                }

                // Reuses the list title followed by a question mark as the confirmation title.
                new DialogBuilder(activity).setTitle(resources.getString(ResourceIds4.copyParamsTitle) + "?").setMessage(resources.getString(ResourceIds4.copyParamsConfirmMessage, text.toString())).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearCallback();
                        for (int i = 0; i < indices.length; ++i) {
                            final int index = indices[i];
                            final int id = options.ids[index];

                            // Each chosen id is copied separately, with the settings marked
                            // modified after each copy.
                            params.copyParam(id);
                            settings.markModified();
                        }
                    }
                }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).show();
            }
        }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).create();
    }

    /**
     * Mirrors buildCopyDialog, including the FX Send row, but confirmation calls clearParam for
     * each chosen id. The dialog is returned unshown.
     */
    public Dialog buildClearDialog(final int index) {
        selectedIndices = new ArrayList();

        Resources resources = getResources();

        // Same ClassCastException precondition on the track's active pattern as the other list
        // builders.
        final ChannelParams params = ((ChannelDevice) settings.audioTracks[index].activePattern).params;

        final OptionList options = getParamNames(params.paramCount);

        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        listView.setAdapter(new CheckListAdapter(activity, LayoutIds.multiChoiceItem, ResourceIds2.multiChoiceText, options.labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // Rebuilds the selection from the checked rows on every click.
                    selectedIndices.clear();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    for (int i = 0; i < options.count; ++i) {
                        if (checked.get(i)) {
                            selectedIndices.add(i);
                        }
                    }
                } catch (NullPointerException ignored) {
                }
            }
        });


        final String parameter = resources.getString(ResourceIds4.clearParamsTitle);
        final String deviceLabel = NoteNameFormatter.audioName(index);

        final String title = deviceLabel + ": " + parameter;

        return new DialogBuilder(activity).setTitle(title).setView(listView).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ArrayList selected = selectedIndices;
                // Taking and nulling the selection ensures that only the first OK, before a new
                // list is built, proceeds.
                selectedIndices = null;
                if (selected == null) {
                    return;
                }

                // No parameter is cleared on an empty selection, yet the pending callback is still
                // completed.
                if (selected.isEmpty()) {
                    clearCallback();
                    Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                    return;
                }

                final int[] indices = new int[selected.size()];
                for (int i = 0; i < selected.size(); ++i)
                    indices[i] = (Integer) selected.get(i);


                final StringBuffer text = new StringBuffer();
                final int n = indices.length;
                for (int i = 0; i < n; ++i) {
                    text.append('\n');
                    text.append(options.labels[indices[i]]);
                }

                new DialogBuilder(activity).setTitle(resources.getString(ResourceIds4.clearParamsConfirmTitle) + "?").setMessage(resources.getString(ResourceIds4.clearParamsConfirmMessage, text.toString())).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback fires first, then each chosen parameter is cleared and the
                        // settings are marked modified once per parameter.
                        clearCallback();
                        for (int i = 0; i < indices.length; ++i) {
                            final int index = indices[i];
                            final int id = options.ids[index];

                            params.clearParam(id);
                            settings.markModified();
                        }
                    }
                }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).show();
            }
        }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).create();
    }

    /**
     * Full parameter list including the FX Send row; used by the copy and clear dialogs.
     */
    public final OptionList getParamNames(final int deviceType) {
        return buildParamNames(deviceType, false);
    }

    /**
     * Builds the fixed table of parameter ids and display labels shown by every list dialog.
     * deviceType is only used to size the OptionList, and the size passed is one larger when FX
     * Send is added, matching the one extra entry: 49 entries without it, 50 with it. The ids are
     * not listed in numeric order, so a row position must be looked up in options.ids rather than
     * used as the id. Labels put a hair space (U+200A) between a module name and its number.
     */
    public final OptionList buildParamNames(final int deviceType, boolean skipFx) {
        // The "FX Send" entry is only listed when skipFx is false
        final OptionList options = new OptionList(skipFx ? deviceType - 13 : deviceType - 12);

        if (!skipFx) {
            options.add(3, "FX Send");
        }

        options.add(41, "Pitch Bend");
        options.add(60, "Modulation Wheel");
        options.add(61, "Sustain Pedal");

        options.add(4, "LFO\u200a1: Rate");
        options.add(5, "LFO\u200a1: Depth");
        options.add(6, "LFO\u200a2: Rate");
        options.add(7, "LFO\u200a2: Depth");
        options.add(8, "LFO\u200a3: Rate");
        options.add(9, "LFO\u200a3: Depth");
        options.add(10, "Mod Env\u200a1: Attack");
        options.add(11, "Mod Env\u200a1: Decay");
        options.add(12, "Mod Env\u200a1: Depth ");
        options.add(13, "Mod Env\u200a2: Attack");
        options.add(14, "Mod Env\u200a2: Decay");
        options.add(15, "Mod Env\u200a2: Depth");
        options.add(38, "Mod Env\u200a3: Attack");
        options.add(39, "Mod Env\u200a3: Decay");
        options.add(40, "Mod Env\u200a3: Depth");
        options.add(26, "OSC\u200a1: Shape1");
        options.add(27, "OSC\u200a2: Shape2");
        options.add(28, "OSC\u200a2: Tune");
        options.add(29, "OSC\u200a2: FineTune");
        options.add(30, "OSC Mix 1/2");
        options.add(31, "OSC Mod: Depth");
        options.add(32, "Filter\u200a1: Cutoff");
        options.add(33, "Filter\u200a1: Resonance");
        options.add(21, "Filter\u200a1 Env: Attack");
        options.add(22, "Filter\u200a1 Env: Decay");
        options.add(23, "Filter\u200a1 Env: Sustain");
        options.add(24, "Filter\u200a1 Env: Release");
        options.add(25, "Filter\u200a1 Env: Depth");

        options.add(58, "Filter\u200a2: Cutoff");
        options.add(59, "Filter\u200a2: Resonance");
        options.add(53, "Filter\u200a2 Env: Attack");
        options.add(54, "Filter\u200a2 Env: Decay");
        options.add(55, "Filter\u200a2 Env: Sustain");
        options.add(56, "Filter\u200a2 Env: Release");
        options.add(57, "Filter\u200a2 Env: Depth");
        options.add(34, "Vibrato: Rate");
        options.add(35, "Vibrato: Depth");
        options.add(52, "Unison: Detune");
        options.add(0, "Unison: Spread");
        options.add(36, "Glide: Rate");
        options.add(37, "Arpeggio: Rate");
        options.add(16, "Amp Env: Attack");
        options.add(17, "Amp Env: Decay");
        options.add(18, "Amp Env: Sustain");
        options.add(19, "Amp Env: Release");
        options.add(20, "Amp Env: Level");

        return options;
    }

    /**
     * Replaces any earlier pending callback without firing it; a callback fires only through
     * clearCallback.
     */
    public void setCallback(Callback callback) {
        pendingCallback = callback;
    }


    /**
     * Shows a form from ParamSource.createView. On OK it opens the apply list with the source from
     * Limits.currentSource(), read once at that moment and kept for the whole apply flow.
     */
    public void showConfirmDialog(final int index) {
        Resources resources = getResources();

        final View form;
        // If creating the form throws NullPointerException, no dialog is shown and nothing else
        // changes.
        try {
            form = ParamSource.createView(activity, R.string.paramSourceCopied);
        } catch (NullPointerException ignored) {
            return;
        }

        final String parameter = resources.getString(ResourceIds4.applyParamsTitle);
        final String deviceLabel = NoteNameFormatter.audioName(index);

        final String title = deviceLabel + ": " + parameter;

        new DialogBuilder(activity).setTitle(title).setView(form).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                buildApplyDialog(index, Limits.currentSource());
            }
        }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).show();
    }

    /**
     * Shows the list immediately rather than returning it. The list omits FX Send, and
     * confirmation calls device.applySource for each chosen id with the fixed paramSource, the
     * Limits.minValue and Limits.maxValue bounds, and settings.bankIndex2.
     */
    public void buildApplyDialog(final int index, final ParamSource paramSource) {
        selectedIndices = new ArrayList();

        Resources resources = getResources();

        // Same ClassCastException precondition on the track's active pattern; the device is fixed
        // when the list is built.
        final ChannelDevice device = (ChannelDevice) settings.audioTracks[index].activePattern;

        final OptionList options = buildParamNames(device.params.paramCount, true);


        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        listView.setAdapter(new CheckListAdapter(activity, LayoutIds.multiChoiceItem, ResourceIds2.multiChoiceText, options.labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // Keeps the selection in step with the checked rows; it is ignored once the
                    // field has been nulled.
                    selectedIndices.clear();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    for (int i = 0; i < options.count; ++i) {
                        if (checked.get(i)) {
                            selectedIndices.add(i);
                        }
                    }
                } catch (NullPointerException ignored) {
                }
            }
        });

        final String parameter = resources.getString(ResourceIds4.applyParamsTitle);
        final String deviceLabel = NoteNameFormatter.audioName(index);
        final String title = deviceLabel + ": " + parameter;

        new DialogBuilder(activity).setTitle(title).setView(listView).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ArrayList selected = selectedIndices;
                // Taking and nulling the selection stops a second OK from applying twice.
                selectedIndices = null;
                if (selected == null) {
                    return;
                }

                if (selected.isEmpty()) {
                    clearCallback();
                    Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Positions are copied into an array for the confirmation listener to capture.
                final int[] indices = new int[selected.size()];
                for (int i = 0; i < selected.size(); ++i)
                    indices[i] = (Integer) selected.get(i);


                final StringBuffer text = new StringBuffer();

                final int n = indices.length;
                for (int i = 0; i < n; ++i) {
                    text.append('\n');
                    text.append(options.labels[indices[i]]);
                }

                new DialogBuilder(activity).setTitle(resources.getString(ResourceIds4.applyParamsTitle) + "?").setMessage(resources.getString(ResourceIds4.applyParamsConfirmMessage, text.toString())).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearCallback();
                        for (int i = 0; i < indices.length; ++i) {
                            final int index = indices[i];
                            final int id = options.ids[index];

                            // Every chosen parameter receives the same source object that
                            // showConfirmDialog captured, unlike buildSelectDialog, which reads
                            // the current source again.
                            device.applySource(id, paramSource, Limits.minValue, settings.bankIndex2, Limits.maxValue);
                            settings.markModified();
                        }
                    }
                }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).show();
            }
        }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).show();
    }

    /**
     * Same form as showConfirmDialog but without the NullPointerException guard. On OK it opens
     * buildSelectDialog, which reads the current source later, at confirmation.
     */
    public void showPrompt(final int index) {
        Resources resources = getResources();

        final View form = ParamSource.createView(activity, R.string.paramSourceCopied);

        final String parameter = resources.getString(ResourceIds4.selectParamsTitle);
        final String deviceLabel = NoteNameFormatter.audioName(index);

        final String title = deviceLabel + ": " + parameter;

        new DialogBuilder(activity).setTitle(title).setView(form).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                buildSelectDialog(index);
            }
        }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).show();
    }

    /**
     * Shown directly, with the same flow as buildApplyDialog, except that Limits.currentSource()
     * is called once per parameter at confirmation time, so the source in effect when the user
     * confirms is the one applied.
     */
    public void buildSelectDialog(final int index) {
        selectedIndices = new ArrayList();

        Resources resources = getResources();

        final ChannelDevice device = (ChannelDevice) settings.audioTracks[index].activePattern;

        final OptionList options = buildParamNames(device.params.paramCount, true);


        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(false);
        listView.setCacheColorHint(0);
        listView.setAdapter(new CheckListAdapter(activity, LayoutIds.multiChoiceItem, ResourceIds2.multiChoiceText, options.labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // Rebuilds the selection from the checked rows, as in the other list builders.
                    selectedIndices.clear();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    for (int i = 0; i < options.count; ++i) {
                        if (checked.get(i)) {
                            selectedIndices.add(i);
                        }
                    }
                } catch (NullPointerException ignored) {
                }
            }
        });

        final String parameter = resources.getString(ResourceIds4.selectParamsTitle);
        final String deviceLabel = NoteNameFormatter.audioName(index);
        final String title = deviceLabel + ": " + parameter;

        new DialogBuilder(activity).setTitle(title).setView(listView).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ArrayList selected = selectedIndices;
                // Nulling the field makes any later OK, before a new list is built, return early.
                selectedIndices = null;
                if (selected == null) {
                    return;
                }

                if (selected.isEmpty()) {
                    clearCallback();
                    Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                    return;
                }

                final int[] indices = new int[selected.size()];
                for (int i = 0; i < selected.size(); ++i)
                    indices[i] = (Integer) selected.get(i);


                final StringBuffer text = new StringBuffer();

                final int n = indices.length;
                for (int i = 0; i < n; ++i) {
                    text.append('\n');
                    text.append(options.labels[indices[i]]);
                }

                new DialogBuilder(activity).setTitle(resources.getString(ResourceIds4.selectParamsTitle) + "?").setMessage(resources.getString(ResourceIds4.selectParamsConfirmMessage, text.toString())).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearCallback();
                        for (int i = 0; i < indices.length; ++i) {
                            final int index = indices[i];
                            final int id = options.ids[index];

                            // The source is read again on each loop pass rather than captured when
                            // the list was built.
                            device.applySource(id, Limits.currentSource(), Limits.minValue, settings.bankIndex2, Limits.maxValue);
                            settings.markModified();
                        }
                    }
                }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).show();
            }
        }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).show();
    }

    /**
     * A single confirmation with no parameter list. On OK the pending callback completes, and then
     * the track's active device and the current source are passed to settings.overwriteDevice.
     */
    public void showOverwriteDialog(final int index) {
        Resources resources = getResources();

        final View form = ParamSource.createView(activity, R.string.paramSourceCopied);

        final Sequencer sequencer = settings.audioTracks[index];

        // Read when the prompt is built, so a pattern change before OK still targets this device.
        final ChannelDevice device = (ChannelDevice) sequencer.activePattern;

        final String parameter = resources.getString(ResourceIds4.overwriteTitle);
        // Unlike the other dialogs, the title comes from BaseScreen.buildLabel, using the
        // sequencer's channel, type and active pattern index.
        final String title = BaseScreen.buildLabel(sequencer.channel, sequencer.type, sequencer.getActivePatternIndex(), resources) + ": " + parameter;

        new DialogBuilder(activity).setTitle(title).setView(form).setPositiveButton(resources.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearCallback();
                settings.overwriteDevice(device, Limits.currentSource());
            }
        }).setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.DISMISS).show();
    }


    /**
     * Fires onComplete at most once per setCallback, because the reference is cleared afterwards;
     * with no callback pending it does nothing.
     */
    public void clearCallback() {
        Callback callback = pendingCallback;
        if (callback != null) {
            callback.onComplete();
            pendingCallback = null;
        }
    }


    /**
     * Drops the reference to the wrapped screen after the superclass teardown has run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        baseScreen = null;
    }
}
