/*
 * Builds the per-slot editing menu and the checklist dialogs behind it, and applies the chosen
 * parameters to voice channels or to a track's active pattern. showSlotMenu opens one menu whose
 * buttons start five flows: edit all, edit one, on/off, value source and reset. Each flow builds
 * row labels from the effect info of two or three VoiceChannel entries, lets the user tick rows,
 * then asks for confirmation before changing anything. Ticked row positions pass through the
 * shared selectedItems field, and fixed switch tables turn each row back into a channel number and
 * an effect number. The menu dialog stays in the dialog field until it is dismissed, so the
 * confirm handlers can close it with dismissMenu.
 */
package unnamed;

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

import com.jalvilix.audio.efx.EffectInfo;

import java.util.ArrayList;

/**
 * Screen that reuses the view and owner of another BaseScreen and forwards view registration to
 * it, so it holds no layout of its own.
 */
public class SlotSettingsPage extends BaseScreen {

    /**
     * Row positions ticked in the checklist that is currently open, stored as boxed Integer
     * values. Every dialog-building method replaces it with a new empty list. The row click
     * listener rebuilds it, and the first OK handler takes it and sets it to null, so a second OK
     * on the same selection finds null and returns without acting.
     */
    public ArrayList selectedItems;

    /**
     * Screen whose view and owner were copied in the constructor; registerView forwards to it, and
     * onDestroy sets it to null.
     */
    public BaseScreen parentScreen = null;
    /**
     * The slot menu while it is showing. A non-null value makes showSlotMenu return at once, and
     * the menu's dismiss listener sets it back to null.
     */
    public Dialog dialog = null;

    /**
     * Passes the original's activity, with null as the second argument, to the base constructor,
     * then shares the original's view and owner fields instead of creating its own. The original
     * is kept for registerView.
     */
    public SlotSettingsPage(BaseScreen original) {
        super(original.activity, null);

        view = original.view;
        owner = original.owner;

        this.parentScreen = original;
    }

    /**
     * Closes the slot menu if one is open and does nothing otherwise. The dismiss listener
     * installed in showSlotMenu then sets the field back to null.
     */
    public void dismissMenu() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Edit-all flow. It shows five rows per channel (effect name, alt name, two controls and a
     * fixed text2_c row), and after confirmation calls applyEditAll on the channel of each ticked
     * row. Kind 3 gives three channels and fifteen rows; any other kind gives two channels and ten
     * rows. If getSequenceArray yields null it returns without showing anything, although
     * selectedItems has already been replaced by then.
     */
    public void showExtendedSlotDialog(final int index, final int kind) {
        // Start a new, empty selection for this dialog; a list left over from an earlier dialog is
        // discarded.
        selectedItems = new ArrayList();
        Resources r = getResources();

        // Kind 3 is the only kind with a third channel, and it also switches the row prefixes from
        // the text_s3 strings to the text_s4 strings.
        boolean showS3 = (kind == 3);

        // Five rows per channel: 3 × 5 = 15 for kind 3, 2 × 5 = 10 otherwise. Row positions are
        // fixed by this layout, and the apply step relies on them.
        final String[] labels = new String[(showS3 ? 12 + 3 : 8 + 2)];

        // Channels of this slot. dd[0] and dd[1] are always read, and dd[2] only when showS3, so
        // the array must hold at least that many entries.
        VoiceChannel[] dd = settings.getSequenceArray(index, kind);
        if (dd == null)
            return;

        // Info for each channel's effect, or null when the channel has no effect; a null value
        // selects the placeholder labels below.
        EffectInfo t1 = (dd[0].effect == null ? null : dd[0].effect.getInfo());
        EffectInfo t2 = (dd[1].effect == null ? null : dd[1].effect.getInfo());
        // The third channel is never touched unless kind is 3, so a two-entry array is enough for
        // other kinds.
        EffectInfo t3 = (showS3 ? (dd[2].effect == null ? null : dd[2].effect.getInfo()) : null);

        // Row prefixes: the template_2 resource formatted with the channel's text. v3 is built for
        // every kind but appears only in rows 10 to 14.
        String v1 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_1) : r.getString(R.string.text_s3_1)));
        String v2 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_2) : r.getString(R.string.text_s3_2)));
        String v3 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_3) : r.getString(R.string.text_s3_3)));

        // A channel without an effect still fills all five of its rows, with "-" in place of the
        // four effect texts, so each row keeps its fixed position and meaning.
        if (t1 == null) {
            labels[0] = v1 + "-";
            labels[1] = v1 + "-";
            labels[2] = v1 + "-";
            labels[3] = v1 + "-";
            labels[4] = v1 + r.getString(R.string.text2_c);

        } else {
            labels[0] = v1 + t1.name;
            labels[1] = v1 + t1.altName;
            labels[2] = v1 + t1.control1;
            labels[3] = v1 + t1.control2;
            // The fifth row of each group always shows the text2_c string, whether or not the
            // channel has an effect.
            labels[4] = v1 + r.getString(R.string.text2_c);
        }

        // Rows 5 to 9 repeat the same five-row layout for the second channel.
        if (t2 == null) {
            labels[5] = v2 + "-";
            labels[6] = v2 + "-";
            labels[7] = v2 + "-";
            labels[8] = v2 + "-";
            labels[9] = v2 + r.getString(R.string.text2_c);
        } else {
            labels[5] = v2 + t2.name;
            labels[6] = v2 + t2.altName;
            labels[7] = v2 + t2.control1;
            labels[8] = v2 + t2.control2;
            labels[9] = v2 + r.getString(R.string.text2_c);
        }

        // Rows 10 to 14 exist only for kind 3; for other kinds the array ends at index 9.
        if (showS3) {
            if (t3 == null) {
                labels[10] = v3 + "-";
                labels[11] = v3 + "-";
                labels[12] = v3 + "-";
                labels[13] = v3 + "-";
                labels[14] = v3 + r.getString(R.string.text2_c);
            } else {
                labels[10] = v3 + t3.name;
                labels[11] = v3 + t3.altName;
                labels[12] = v3 + t3.control1;
                labels[13] = v3 + t3.control2;
                labels[14] = v3 + r.getString(R.string.text2_c);
            }
        }

        // Checklist where each row keeps its own checked state. The click listener reads that
        // state back after every tap.
        final ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Rows do not pass focus to child views, so a tap on a row reaches the list's item click
        // handling and toggles its check.
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        // A zero cache colour hint keeps the list background transparent while it scrolls.
        list.setCacheColorHint(0);
        // One row per label, in array order, so a list position equals its label index.
        list.setAdapter(new CheckListAdapter(activity, LayoutIds.check_list_item, R.id.text_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the whole selection on every tap from the list's checked positions
                // instead of toggling one entry, so the list always ends in ascending row order.
                // Example: ticking row 7 and then row 2 leaves [2, 7]. If an OK handler has
                // already taken the list and left the field null, clear throws and the empty catch
                // leaves the field null.
                try {
                    // clear and add currently selected
                    selectedItems.clear();
                    SparseBooleanArray array = list.getCheckedItemPositions();
                    // Only positions below labels.length are checked, so every stored position is
                    // a valid label index.
                    for (int j = 0; j < labels.length; j++) {
                        if (array.get(j))
                            selectedItems.add(j);
                    }
                } catch (NullPointerException ex) {
                }
            }
        });

        // First dialog: the checklist, titled by buildTitle with the edit-all suffix. OK moves on
        // to confirmation, and Cancel only dismisses.
        new DialogBuilder(activity)
                .setTitle(buildTitle(index, kind, r.getString(R.string.title_edit_all)))
                .setView(list)
                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Take the selection and clear the field before acting, so a repeated OK
                        // on this dialog meets the null check below and returns.
                        ArrayList temp = selectedItems;
                        selectedItems = null;

                        // Null means the selection was already taken by an earlier OK.
                        if (temp == null) return;

                        // With nothing ticked, close the slot menu and show a short toast instead
                        // of the confirmation dialog.
                        if (temp.isEmpty()) {
                            dismissMenu();
                            Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Unbox the positions into an int array that the confirmation handler
                        // captures; its order stays ascending, as the click listener built it.
                        int itemCount = temp.size();
                        final int[] indices = new int[itemCount];
                        for (int j = 0; j < temp.size(); j++)
                            indices[j] = (Integer) temp.get(j);

                        // Confirmation text: each chosen label follows a newline. Example: rows 0
                        // and 7 give "\n" + labels[0] + "\n" + labels[7], which the
                        // message_edit_all resource then formats in.
                        StringBuffer buf = new StringBuffer();
                        for (int x = 0; x < itemCount; x++) {
                            int ii = indices[x];
                            buf.append('\n');
                            buf.append(labels[ii]);
                        }
                        // Second dialog: only its OK changes settings. Cancel leaves everything
                        // untouched and leaves the slot menu open.
                        new DialogBuilder(activity)
                                .setTitle(r.getString(R.string.title_edit_all) + "?")
                                .setMessage(r.getString(R.string.message_edit_all, buf.toString()))
                                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Close the slot menu first; the changes below are applied
                                        // after the dismiss call.
                                        dismissMenu();

                                        // Each ticked row maps to a channel and an effect number.
                                        // The channel is the row divided by five. The position
                                        // within the group picks the number: 0 for the name row, 1
                                        // for the alt name, 3 for the first control, 4 for the
                                        // second and 2 for the text2_c row. Example: row 7 is
                                        // channel 1 with number 3, and row 14 is channel 2 with
                                        // number 2.
                                        for (int i : indices) {
                                            int sequenceNumber = 0;
                                            switch (i) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                case 3:
                                                case 4:
                                                    sequenceNumber = 0;
                                                    break;
                                                case 5:
                                                case 6:
                                                case 7:
                                                case 8:
                                                case 9:
                                                    sequenceNumber = 1;
                                                    break;
                                                case 10:
                                                case 11:
                                                case 12:
                                                case 13:
                                                case 14:
                                                    sequenceNumber = 2;
                                                    break;
                                                default:
                                                    sequenceNumber = -1;
                                                    break;
                                            }
                                            // Name rows (0, 5, 10) match no case and keep the
                                            // initial value 0.
                                            int effectNumber = 0;
                                            switch (i) {
                                                case 1:
                                                case 6:
                                                case 11:
                                                    effectNumber = 1;
                                                    break;
                                                case 2:
                                                case 7:
                                                case 12:
                                                    effectNumber = 3;
                                                    break;
                                                case 3:
                                                case 8:
                                                case 13:
                                                    effectNumber = 4;
                                                    break;
                                                case 4:
                                                case 9:
                                                case 14:
                                                    effectNumber = 2;
                                                    break;
                                            }
                                            // dd is the array fetched when the checklist was
                                            // built, so the edit goes to those channel objects.
                                            // The settings are marked modified once for every
                                            // ticked row.
                                            dd[sequenceNumber].applyEditAll(effectNumber);
                                            settings.markModified();
                                        }
                                    }
                                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).show();
                    }
                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).create().show();
    }

    /**
     * Edit-one flow. It uses the same five-row layout and the same row-to-number tables as
     * showExtendedSlotDialog, but takes its title and wording from the edit1 resources and calls
     * applyEditOne in place of applyEditAll.
     */
    public void showExtendedSlotDialogAlt(final int index, final int kind) {
        // This replaces any selection still held from an earlier dialog, including one from the
        // edit-all flow.
        selectedItems = new ArrayList();
        Resources r = getResources();

        boolean showS3 = (kind == 3);

        // Fifteen rows for kind 3, ten otherwise, laid out in groups of five as in the edit-all
        // flow.
        final String[] labels = new String[(showS3 ? 12 + 3 : 8 + 2)];

        // Returning here shows nothing; the new empty selection stays in the field until another
        // dialog replaces it.
        VoiceChannel[] dd = settings.getSequenceArray(index, kind);
        if (dd == null)
            return;

        EffectInfo t1 = (dd[0].effect == null ? null : dd[0].effect.getInfo());
        EffectInfo t2 = (dd[1].effect == null ? null : dd[1].effect.getInfo());
        EffectInfo t3 = (showS3 ? (dd[2].effect == null ? null : dd[2].effect.getInfo()) : null);

        String v1 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_1) : r.getString(R.string.text_s3_1)));
        String v2 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_2) : r.getString(R.string.text_s3_2)));
        String v3 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_3) : r.getString(R.string.text_s3_3)));

        // Placeholder rows keep the group at five entries, so the tables below stay valid for
        // channels without an effect.
        if (t1 == null) {
            labels[0] = v1 + "-";
            labels[1] = v1 + "-";
            labels[2] = v1 + "-";
            labels[3] = v1 + "-";
            labels[4] = v1 + r.getString(R.string.text2_c);
        } else {
            labels[0] = v1 + t1.name;
            labels[1] = v1 + t1.altName;
            labels[2] = v1 + t1.control1;
            labels[3] = v1 + t1.control2;
            labels[4] = v1 + r.getString(R.string.text2_c);
        }

        if (t2 == null) {
            labels[5] = v2 + "-";
            labels[6] = v2 + "-";
            labels[7] = v2 + "-";
            labels[8] = v2 + "-";
            labels[9] = v2 + r.getString(R.string.text2_c);
        } else {
            labels[5] = v2 + t2.name;
            labels[6] = v2 + t2.altName;
            labels[7] = v2 + t2.control1;
            labels[8] = v2 + t2.control2;
            labels[9] = v2 + r.getString(R.string.text2_c);
        }

        if (showS3) {
            if (t3 == null) {
                labels[10] = v3 + "-";
                labels[11] = v3 + "-";
                labels[12] = v3 + "-";
                labels[13] = v3 + "-";
                labels[14] = v3 + r.getString(R.string.text2_c);
            } else {
                labels[10] = v3 + t3.name;
                labels[11] = v3 + t3.altName;
                labels[12] = v3 + t3.control1;
                labels[13] = v3 + t3.control2;
                labels[14] = v3 + r.getString(R.string.text2_c);
            }
        }

        // Same multiple-choice list setup as in the edit-all flow, with positions equal to label
        // indices.
        final ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(new CheckListAdapter(activity, LayoutIds.check_list_item, R.id.text_1, labels));
        // Each tap replaces the selection with every currently checked position in ascending
        // order.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // clear and add currently selected
                    selectedItems.clear();
                    SparseBooleanArray array = list.getCheckedItemPositions();
                    for (int j = 0; j < labels.length; j++) {
                        if (array.get(j))
                            selectedItems.add(j);
                    }
                } catch (NullPointerException ex) {
                }
            }
        });

        // The checklist title ends with the edit1 suffix. The confirmation below uses the separate
        // title_edit1_confirm string.
        new DialogBuilder(activity)
                .setTitle(buildTitle(index, kind, r.getString(R.string.title_edit1)))
                .setView(list)
                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Taking the list and clearing the field means only the first OK on this
                        // dialog acts.
                        ArrayList temp = selectedItems;
                        selectedItems = null;

                        if (temp == null) return;

                        // An empty selection closes the menu and shows the toast, with no
                        // confirmation.
                        if (temp.isEmpty()) {
                            dismissMenu();
                            Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        int itemCount = temp.size();
                        final int[] indices = new int[itemCount];
                        for (int j = 0; j < temp.size(); j++)
                            indices[j] = (Integer) temp.get(j);

                        // One line per chosen label, passed into the message_edit1 resource.
                        StringBuffer buf = new StringBuffer();
                        for (int x = 0; x < itemCount; x++) {
                            int ii = indices[x];
                            buf.append('\n');
                            buf.append(labels[ii]);
                        }
                        new DialogBuilder(activity)
                                .setTitle(r.getString(R.string.title_edit1_confirm) + "?")
                                .setMessage(r.getString(R.string.message_edit1, buf.toString()))
                                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissMenu();

                                        // Same mapping as in the edit-all flow. Example: row 3
                                        // gives channel 0 and number 4, and row 9 gives channel 1
                                        // and number 2.
                                        for (int i : indices) {
                                            int sequenceNumber = 0;
                                            switch (i) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                case 3:
                                                case 4:
                                                    sequenceNumber = 0;
                                                    break;
                                                case 5:
                                                case 6:
                                                case 7:
                                                case 8:
                                                case 9:
                                                    sequenceNumber = 1;
                                                    break;
                                                case 10:
                                                case 11:
                                                case 12:
                                                case 13:
                                                case 14:
                                                    sequenceNumber = 2;
                                                    break;
                                                default:
                                                    sequenceNumber = -1;
                                                    break;
                                            }
                                            int effectNumber = 0;
                                            switch (i) {
                                                case 1:
                                                case 6:
                                                case 11:
                                                    effectNumber = 1;
                                                    break;
                                                case 2:
                                                case 7:
                                                case 12:
                                                    effectNumber = 3;
                                                    break;
                                                case 3:
                                                case 8:
                                                case 13:
                                                    effectNumber = 4;
                                                    break;
                                                case 4:
                                                case 9:
                                                case 14:
                                                    effectNumber = 2;
                                                    break;
                                            }
                                            // Each ticked row calls applyEditOne once, and the
                                            // settings are marked modified after each call.
                                            dd[sequenceNumber].applyEditOne(effectNumber);
                                            settings.markModified();
                                        }
                                    }
                                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).show();
                    }
                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).create().show();
    }

    /**
     * Picks a base title by kind: 0 gives the instrument name for index, 1 the audio name for
     * index, 2 the text_lfo string, and any other value the text2_all string. Index therefore
     * matters only for kinds 0 and 1. A null suffix returns the base alone; otherwise base "A" and
     * suffix "B" give "A: B".
     */
    public String buildTitle(final int index, int kind, String suffix) {
        Resources r = getResources();
        String title;
        switch (kind) {
            case 0:
                title = NoteNameFormatter.instrumentName(index);
                break;
            case 1:
                title = NoteNameFormatter.audioName(index);
                break;
            case 2:
                title = r.getString(R.string.text_lfo);
                break;
            default:
                title = r.getString(R.string.text2_all);
                break;
        }

        if (suffix == null)
            return title;

        return (title + ": " + suffix);
    }

    /**
     * First step of the value-source flow. It shows the view built by ParamSource.createView and,
     * on OK, opens showBasicSlotDialogFor for this slot. If creating the view throws
     * NullPointerException, the method returns and no dialog appears.
     */
    public void showSlotViewDialog(final int index, final int kind) {
        Resources r = getResources();

        View v;
        try {
            v = ParamSource.createView(activity, R.string.paramSourceCopied);
        } catch (NullPointerException ex) {
            return;
        }

        new DialogBuilder(activity)
                .setTitle(buildTitle(index, kind, r.getString(R.string.title_value_midi)))
                .setView(v)
                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Limits.currentSource() is read when OK is pressed, not when this dialog
                        // was built, and the result is passed to the checklist flow.
                        showBasicSlotDialogFor(index, kind, Limits.currentSource());
                    }
                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).show();
    }

    /**
     * On/off flow. It shows four rows per channel with no text2_c row: 12 rows for kind 3, 8
     * otherwise. After confirmation each ticked row calls applyOnOff on the active pattern of the
     * track chosen by kind, passing the effect number first and the channel second.
     */
    public void showBasicSlotDialog(final int index, int kind) {
        selectedItems = new ArrayList();
        Resources r = getResources();

        // When hints are on, a hint dialog with only a Cancel button is shown first. The checklist
        // below is still built and shown straight after it, so both dialogs are open together.
        if (AppFlags2.showHints) {
            new DialogBuilder(activity)
                    .setTitle(r.getString(R.string.title_hints))
                    .setMessage(r.getString(R.string.text_hint))
                    .setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).show();
        }

        boolean showS3 = (kind == 3);

        // Four rows per channel: 3 × 4 = 12 for kind 3, 2 × 4 = 8 otherwise.
        final String[] labels = new String[(showS3 ? 12 : 8)];

        // A null array stops the flow here, after any hint dialog has already been shown.
        VoiceChannel[] dd = settings.getSequenceArray(index, kind);
        if (dd == null)
            return;

        EffectInfo t1 = (dd[0].effect == null ? null : dd[0].effect.getInfo());
        EffectInfo t2 = (dd[1].effect == null ? null : dd[1].effect.getInfo());
        EffectInfo t3 = (showS3 ? (dd[2].effect == null ? null : dd[2].effect.getInfo()) : null);

        String v1 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_1) : r.getString(R.string.text_s3_1)));
        String v2 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_2) : r.getString(R.string.text_s3_2)));
        String v3 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_3) : r.getString(R.string.text_s3_3)));

        // No text2_c row in this layout; a channel without an effect fills its four rows with "-".
        if (t1 == null) {
            labels[0] = v1 + "-";
            labels[1] = v1 + "-";
            labels[2] = v1 + "-";
            labels[3] = v1 + "-";
        } else {
            labels[0] = v1 + t1.name;
            labels[1] = v1 + t1.altName;
            labels[2] = v1 + t1.control1;
            labels[3] = v1 + t1.control2;
        }

        // Rows 4 to 7 belong to the second channel.
        if (t2 == null) {
            labels[4] = v2 + "-";
            labels[5] = v2 + "-";
            labels[6] = v2 + "-";
            labels[7] = v2 + "-";
        } else {
            labels[4] = v2 + t2.name;
            labels[5] = v2 + t2.altName;
            labels[6] = v2 + t2.control1;
            labels[7] = v2 + t2.control2;
        }

        // Rows 8 to 11 are built only for kind 3.
        if (showS3) {
            if (t3 == null) {
                labels[8] = v3 + "-";
                labels[9] = v3 + "-";
                labels[10] = v3 + "-";
                labels[11] = v3 + "-";
            } else {
                labels[8] = v3 + t3.name;
                labels[9] = v3 + t3.altName;
                labels[10] = v3 + t3.control1;
                labels[11] = v3 + t3.control2;
            }
        }

        final ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(new CheckListAdapter(activity, LayoutIds.check_list_item, R.id.text_1, labels));
        // Same selection rebuilding as in the other flows: the field ends up holding the checked
        // positions in ascending order.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // clear and add currently selected
                    selectedItems.clear();
                    SparseBooleanArray array = list.getCheckedItemPositions();
                    for (int j = 0; j < labels.length; j++) {
                        if (array.get(j))
                            selectedItems.add(j);
                    }
                } catch (NullPointerException ex) {
                }
            }
        });

        // Titled with the on/off suffix; OK moves on to confirmation.
        new DialogBuilder(activity)
                .setTitle(buildTitle(index, kind, r.getString(R.string.title_edit_on_off)))
                .setView(list)
                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the first OK acts, because the field is set to null here.
                        ArrayList temp = selectedItems;
                        selectedItems = null;

                        if (temp == null) return;

                        if (temp.isEmpty()) {
                            dismissMenu();
                            Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        int itemCount = temp.size();
                        final int[] indices = new int[itemCount];
                        for (int j = 0; j < temp.size(); j++)
                            indices[j] = (Integer) temp.get(j);

                        // Chosen labels, one per line, formatted into message_edit_on_off.
                        StringBuffer buf = new StringBuffer();
                        for (int x = 0; x < itemCount; x++) {
                            int ii = indices[x];
                            buf.append('\n');
                            buf.append(labels[ii]);
                        }
                        new DialogBuilder(activity)
                                .setTitle(r.getString(R.string.title_edit_on_off_confirm) + "?")
                                .setMessage(r.getString(R.string.message_edit_on_off, buf.toString()))
                                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissMenu();

                                        // Groups of four: the channel is the row divided by four.
                                        // Within a group, position 1 gives effect number 1,
                                        // position 2 gives 3, position 3 gives 4, and position 0
                                        // keeps 0. Example: row 6 is channel 1 with number 3, and
                                        // row 8 is channel 2 with number 0.
                                        for (int i : indices) {
                                            // 0,1,2,3, 4,5,6,7, 8,9,10,11
                                            int sequenceNumber = 0;
                                            switch (i) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                case 3:
                                                    sequenceNumber = 0;
                                                    break;
                                                case 4:
                                                case 5:
                                                case 6:
                                                case 7:
                                                    sequenceNumber = 1;
                                                    break;
                                                case 8:
                                                case 9:
                                                case 10:
                                                case 11:
                                                    sequenceNumber = 2;
                                                    break;
                                                default:
                                                    sequenceNumber = -1;
                                                    break;
                                            }
                                            int effectNumber = 0;
                                            switch (i) {
                                                case 1:
                                                case 5:
                                                case 9:
                                                    effectNumber = 1;
                                                    break;
                                                case 2:
                                                case 6:
                                                case 10:
                                                    effectNumber = 3;
                                                    break;
                                                case 3:
                                                case 7:
                                                case 11:
                                                    effectNumber = 4;
                                                    break;
                                            }

                                            // Kind selects whose activePattern is cast and
                                            // updated: 0 is instrumentTracks[index], 1 is
                                            // audioTracks[index], 2 is controlTrack and 3 is
                                            // envelopeTrack. The pattern must have the cast type
                                            // or a ClassCastException is thrown. Any other kind
                                            // skips the call and only marks the settings modified.
                                            switch (kind) {
                                                case 0:
                                                    ((DeviceSlot) settings.instrumentTracks[index].activePattern)
                                                            .applyOnOff(effectNumber, sequenceNumber);
                                                    break;
                                                case 1:
                                                    ((ChannelDevice) settings.audioTracks[index].activePattern)
                                                            .applyOnOff(effectNumber, sequenceNumber);
                                                    break;
                                                case 2:
                                                    ((LfoModule) settings.controlTrack.activePattern)
                                                            .applyOnOff(effectNumber, sequenceNumber);
                                                    break;
                                                case 3:
                                                    ((EnvelopeModule) settings.envelopeTrack.activePattern)
                                                            .applyOnOff(effectNumber, sequenceNumber);
                                                    break;
                                            }

                                            // Marked modified once for every ticked row, whichever
                                            // branch ran.
                                            settings.markModified();
                                        }
                                    }
                                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).show();
                    }
                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).create().show();
    }

    /**
     * Same four-row checklist as the on/off flow. On confirmation, assignSource is called on the
     * chosen track's active pattern for each ticked row, with midiSource, Limits.minValue,
     * settings.bankIndex2 and Limits.maxValue.
     */
    public void showBasicSlotDialogFor(final int index, int kind, final ParamSource midiSource) {
        // Replaces whatever selection was left by the value-source step or an earlier dialog.
        selectedItems = new ArrayList();
        Resources r = getResources();

        boolean showS3 = (kind == 3);

        // Twelve rows for kind 3, eight otherwise, in groups of four as in the on/off flow.
        final String[] labels = new String[(showS3 ? 12 : 8)];

        VoiceChannel[] dd = settings.getSequenceArray(index, kind);
        if (dd == null)
            return;

        EffectInfo t1 = (dd[0].effect == null ? null : dd[0].effect.getInfo());
        EffectInfo t2 = (dd[1].effect == null ? null : dd[1].effect.getInfo());
        EffectInfo t3 = (showS3 ? (dd[2].effect == null ? null : dd[2].effect.getInfo()) : null);

        String v1 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_1) : r.getString(R.string.text_s3_1)));
        String v2 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_2) : r.getString(R.string.text_s3_2)));
        String v3 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_3) : r.getString(R.string.text_s3_3)));

        // Placeholder labels keep channel 0 at rows 0 to 3 even without an effect.
        if (t1 == null) {
            labels[0] = v1 + "-";
            labels[1] = v1 + "-";
            labels[2] = v1 + "-";
            labels[3] = v1 + "-";
        } else {
            labels[0] = v1 + t1.name;
            labels[1] = v1 + t1.altName;
            labels[2] = v1 + t1.control1;
            labels[3] = v1 + t1.control2;
        }

        if (t2 == null) {
            labels[4] = v2 + "-";
            labels[5] = v2 + "-";
            labels[6] = v2 + "-";
            labels[7] = v2 + "-";
        } else {
            labels[4] = v2 + t2.name;
            labels[5] = v2 + t2.altName;
            labels[6] = v2 + t2.control1;
            labels[7] = v2 + t2.control2;
        }

        if (showS3) {
            if (t3 == null) {
                labels[8] = v3 + "-";
                labels[9] = v3 + "-";
                labels[10] = v3 + "-";
                labels[11] = v3 + "-";
            } else {
                labels[8] = v3 + t3.name;
                labels[9] = v3 + t3.altName;
                labels[10] = v3 + t3.control1;
                labels[11] = v3 + t3.control2;
            }
        }

        final ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(new CheckListAdapter(activity, LayoutIds.check_list_item, R.id.text_1, labels));
        // Selection rebuilt from the checked positions on each tap.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // clear and add currently selected
                    selectedItems.clear();
                    SparseBooleanArray array = list.getCheckedItemPositions();
                    for (int j = 0; j < labels.length; j++) {
                        if (array.get(j))
                            selectedItems.add(j);
                    }
                } catch (NullPointerException ex) {
                }
            }
        });

        // The checklist and the confirmation both use the title_value_midi string; the
        // confirmation adds a question mark.
        new DialogBuilder(activity)
                .setTitle(buildTitle(index, kind, r.getString(R.string.title_value_midi)))
                .setView(list)
                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Taking and clearing the selection limits this dialog to one confirmation
                        // per opening.
                        ArrayList temp = selectedItems;
                        selectedItems = null;

                        if (temp == null) return;

                        if (temp.isEmpty()) {
                            dismissMenu();
                            Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        int itemCount = temp.size();
                        final int[] indices = new int[itemCount];
                        for (int j = 0; j < temp.size(); j++)
                            indices[j] = (Integer) temp.get(j);

                        // Chosen labels, each on its own line, are formatted into
                        // message_value_midi.
                        StringBuffer buf = new StringBuffer();
                        for (int x = 0; x < itemCount; x++) {
                            int ii = indices[x];
                            buf.append('\n');
                            buf.append(labels[ii]);
                        }
                        new DialogBuilder(activity)
                                .setTitle(r.getString(R.string.title_value_midi) + "?")
                                .setMessage(r.getString(R.string.message_value_midi, buf.toString()))
                                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissMenu();

                                        // Same four-per-group mapping as the on/off flow. Example:
                                        // row 11 gives channel 2 with number 4.
                                        for (int i : indices) {
                                            int sequenceNumber = 0;
                                            switch (i) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                case 3:
                                                    sequenceNumber = 0;
                                                    break;
                                                case 4:
                                                case 5:
                                                case 6:
                                                case 7:
                                                    sequenceNumber = 1;
                                                    break;
                                                case 8:
                                                case 9:
                                                case 10:
                                                case 11:
                                                    sequenceNumber = 2;
                                                    break;
                                                default:
                                                    sequenceNumber = -1;
                                                    break;
                                            }
                                            int effectNumber = 0;
                                            switch (i) {
                                                case 1:
                                                case 5:
                                                case 9:
                                                    effectNumber = 1;
                                                    break;
                                                case 2:
                                                case 6:
                                                case 10:
                                                    effectNumber = 3;
                                                    break;
                                                case 3:
                                                case 7:
                                                case 11:
                                                    effectNumber = 4;
                                                    break;
                                            }

                                            // Limits.minValue, settings.bankIndex2 and
                                            // Limits.maxValue are read when OK is pressed.
                                            // midiSource is the value captured when the
                                            // value-source dialog's OK was pressed. Kinds 0 and 1
                                            // use index to pick the track; kinds 2 and 3 ignore
                                            // it.
                                            switch (kind) {
                                                case 0:
                                                    ((DeviceSlot) settings.instrumentTracks[index].activePattern).assignSource(
                                                            effectNumber, sequenceNumber,
                                                            midiSource, Limits.minValue,
                                                            settings.bankIndex2, Limits.maxValue);
                                                    break;
                                                case 1:
                                                    ((ChannelDevice) settings.audioTracks[index].activePattern).assignSource(
                                                            effectNumber, sequenceNumber,
                                                            midiSource, Limits.minValue,
                                                            settings.bankIndex2, Limits.maxValue);
                                                    break;
                                                case 2:
                                                    ((LfoModule) settings.controlTrack.activePattern).assignSource(
                                                            effectNumber, sequenceNumber,
                                                            midiSource, Limits.minValue,
                                                            settings.bankIndex2, Limits.maxValue);
                                                    break;
                                                case 3:
                                                    ((EnvelopeModule) settings.envelopeTrack.activePattern).assignSource(
                                                            effectNumber, sequenceNumber,
                                                            midiSource, Limits.minValue,
                                                            settings.bankIndex2, Limits.maxValue);
                                                    break;
                                            }

                                            // The settings are marked modified for every ticked
                                            // row, including rows whose kind matched no branch.
                                            settings.markModified();
                                        }
                                    }
                                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).show();
                    }
                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).show();
    }

    /**
     * Inflates the slot menu and wires each button to one flow for this index and kind: edit all,
     * edit one, on/off, value source and reset. While a menu is already showing, it returns at
     * once, so at most one menu is open.
     */
    public void showSlotMenu(final int index, final int kind) {
        if (dialog != null)
            return;

        View menuLayout = LayoutInflater.from(activity).inflate(
                LayoutIds.slot_menu, null);

        // The menu root goes through ViewUtil.prepareView before any button is looked up.
        ViewUtil.prepareView(menuLayout.findViewById(R.id.menu_root));

        // Each listener captures index and kind, so every flow opened from this menu works on the
        // same slot.
        ViewUtil.findView(menuLayout, R.id.btn_edit_all).setOnClickListener(new
                                                                   View.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(View v) {
                                                                           showExtendedSlotDialog(index, kind);
                                                                       }
                                                                   });

        ViewUtil.findView(menuLayout, R.id.btn_edit1).setOnClickListener(new
                                                                   View.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(View v) {
                                                                           showExtendedSlotDialogAlt(index, kind);
                                                                       }
                                                                   });

        ViewUtil.findView(menuLayout, R.id.btn_edit_on_off).setOnClickListener(new
                                                                   View.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(View v) {
                                                                           showBasicSlotDialog(index, kind);
                                                                       }
                                                                   });

        ViewUtil.findView(menuLayout, R.id.btn_value_midi).setOnClickListener(new
                                                                   View.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(View v) {
                                                                           // This button opens the source-view step, not the
                                                                           // checklist; the checklist follows only after that
                                                                           // dialog's OK.
                                                                           showSlotViewDialog(index, kind);
                                                                       }
                                                                   });

        View vSection = menuLayout.findViewById(R.id.extra_section);
        vSection.setVisibility(View.VISIBLE);

        // Reset starts with the default-source view and continues in showBasicSlotDialogReset.
        ViewUtil.findView(menuLayout, R.id.btn_reset).setOnClickListener(new
                                                                   View.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(View v) {
                                                                           showResetDialog(index, kind);
                                                                       }
                                                                   });

        View vReset = menuLayout.findViewById(R.id.extra_separator);
        vReset.setVisibility(View.VISIBLE);

        // Created without showing, so the dismiss listener can be attached before the menu
        // appears.
        dialog = new DialogBuilder(activity).
                setView(menuLayout).create();
        // Clearing the field on every dismissal, whether from dismissMenu or from the user, lets
        // the next showSlotMenu open a menu again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SlotSettingsPage.this.dialog = null;
            }
        });

        dialog.show();
    }

    /**
     * First step of the reset flow. It shows the ParamSource view built with the
     * paramSourceDefault string and, on OK, opens the reset checklist for the same slot.
     */
    public void showResetDialog(final int index, final int kind) {
        Resources r = getResources();
        View v = ParamSource.createView(activity, R.string.paramSourceDefault);
        new DialogBuilder(activity)
                .setTitle(buildTitle(index, kind, r.getString(R.string.title_reset)))
                .setView(v)
                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showBasicSlotDialogReset(index, kind);
                    }
                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).show();
    }

    /**
     * Reset flow. It uses the same four-row checklist as the on/off flow, and on confirmation
     * calls assignSource for each ticked row with Limits.defaultSource() in place of a passed
     * source, plus Limits.minValue, settings.bankIndex2 and Limits.maxValue.
     */
    public void showBasicSlotDialogReset(final int index, int kind) {
        selectedItems = new ArrayList();
        Resources r = getResources();

        boolean showS3 = (kind == 3);

        // Twelve rows for kind 3, eight otherwise.
        final String[] labels = new String[(showS3 ? 12 : 8)];

        VoiceChannel[] dd = settings.getSequenceArray(index, kind);
        if (dd == null)
            return;

        EffectInfo t1 = (dd[0].effect == null ? null : dd[0].effect.getInfo());
        EffectInfo t2 = (dd[1].effect == null ? null : dd[1].effect.getInfo());
        EffectInfo t3 = (showS3 ? (dd[2].effect == null ? null : dd[2].effect.getInfo()) : null);

        String v1 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_1) : r.getString(R.string.text_s3_1)));
        String v2 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_2) : r.getString(R.string.text_s3_2)));
        String v3 = r.getString(R.string.template_2, (showS3 ? r.getString(R.string.text_s4_3) : r.getString(R.string.text_s3_3)));

        // Rows 0 to 3 for the first channel, with "-" placeholders when it has no effect.
        if (t1 == null) {
            labels[0] = v1 + "-";
            labels[1] = v1 + "-";
            labels[2] = v1 + "-";
            labels[3] = v1 + "-";
        } else {
            labels[0] = v1 + t1.name;
            labels[1] = v1 + t1.altName;
            labels[2] = v1 + t1.control1;
            labels[3] = v1 + t1.control2;
        }

        if (t2 == null) {
            labels[4] = v2 + "-";
            labels[5] = v2 + "-";
            labels[6] = v2 + "-";
            labels[7] = v2 + "-";
        } else {
            labels[4] = v2 + t2.name;
            labels[5] = v2 + t2.altName;
            labels[6] = v2 + t2.control1;
            labels[7] = v2 + t2.control2;
        }

        if (showS3) {
            if (t3 == null) {
                labels[8] = v3 + "-";
                labels[9] = v3 + "-";
                labels[10] = v3 + "-";
                labels[11] = v3 + "-";
            } else {
                labels[8] = v3 + t3.name;
                labels[9] = v3 + t3.altName;
                labels[10] = v3 + t3.control1;
                labels[11] = v3 + t3.control2;
            }
        }

        final ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        list.setFastScrollEnabled(false);
        list.setCacheColorHint(0);
        list.setAdapter(new CheckListAdapter(activity, LayoutIds.check_list_item, R.id.text_1, labels));
        // Each tap writes the full set of checked positions into the shared field.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // clear and add currently selected
                    selectedItems.clear();
                    SparseBooleanArray array = list.getCheckedItemPositions();
                    for (int j = 0; j < labels.length; j++) {
                        if (array.get(j))
                            selectedItems.add(j);
                    }
                } catch (NullPointerException ex) {
                }
            }
        });

        // Copied into a final local so the nested listeners can read it.
        final int finalKind = kind;
        new DialogBuilder(activity)
                .setTitle(buildTitle(index, finalKind, r.getString(R.string.title_reset)))
                .setView(list)
                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first OK takes the selection; later presses find null and return.
                        ArrayList temp = selectedItems;
                        selectedItems = null;

                        if (temp == null) return;

                        if (temp.isEmpty()) {
                            dismissMenu();
                            Toast.makeText(activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        int itemCount = temp.size();
                        final int[] indices = new int[itemCount];
                        for (int j = 0; j < temp.size(); j++)
                            indices[j] = (Integer) temp.get(j);

                        // Chosen labels, one per line, formatted into message_reset.
                        StringBuffer buf = new StringBuffer();
                        for (int x = 0; x < itemCount; x++) {
                            int ii = indices[x];
                            buf.append('\n');
                            buf.append(labels[ii]);
                        }
                        new DialogBuilder(activity)
                                .setTitle(r.getString(R.string.title_reset) + "?")
                                .setMessage(r.getString(R.string.message_reset, buf.toString()))
                                .setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissMenu();

                                        // Same four-per-group mapping as the other on/off-style
                                        // flows. Example: row 5 gives channel 1 with number 1.
                                        for (int i : indices) {
                                            // 0,1,2,3, 4,5,6,7, 8,9,10,11
                                            int sequenceNumber = 0;
                                            switch (i) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                case 3:
                                                    sequenceNumber = 0;
                                                    break;
                                                case 4:
                                                case 5:
                                                case 6:
                                                case 7:
                                                    sequenceNumber = 1;
                                                    break;
                                                case 8:
                                                case 9:
                                                case 10:
                                                case 11:
                                                    sequenceNumber = 2;
                                                    break;
                                                default:
                                                    sequenceNumber = -1;
                                                    break;
                                            }
                                            int effectNumber = 0;
                                            switch (i) {
                                                case 1:
                                                case 5:
                                                case 9:
                                                    effectNumber = 1;
                                                    break;
                                                case 2:
                                                case 6:
                                                case 10:
                                                    effectNumber = 3;
                                                    break;
                                                case 3:
                                                case 7:
                                                case 11:
                                                    effectNumber = 4;
                                                    break;
                                            }

                                            // Limits.defaultSource() is called again for each
                                            // ticked row, at confirmation time. The target track
                                            // is chosen by kind in the same way as the on/off
                                            // flow.
                                            switch (finalKind) {
                                                case 0:
                                                    ((DeviceSlot) settings.instrumentTracks[index].activePattern)
                                                            .assignSource(effectNumber, sequenceNumber, Limits.defaultSource(), Limits.minValue, settings.bankIndex2, Limits.maxValue);
                                                    break;
                                                case 1:
                                                    ((ChannelDevice) settings.audioTracks[index].activePattern)
                                                            .assignSource(effectNumber, sequenceNumber, Limits.defaultSource(), Limits.minValue, settings.bankIndex2, Limits.maxValue);
                                                    break;
                                                case 2:
                                                    ((LfoModule) settings.controlTrack.activePattern)
                                                            .assignSource(effectNumber, sequenceNumber, Limits.defaultSource(), Limits.minValue, settings.bankIndex2, Limits.maxValue);
                                                    break;
                                                case 3:
                                                    ((EnvelopeModule) settings.envelopeTrack.activePattern)
                                                            .assignSource(effectNumber, sequenceNumber, Limits.defaultSource(), Limits.minValue, settings.bankIndex2, Limits.maxValue);
                                                    break;
                                            }

                                            // One modification mark per ticked row.
                                            settings.markModified();
                                        }
                                    }
                                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).show();
                    }
                }).setNegativeButton(r.getString(R.string.cancel), DialogListeners.DISMISS).show();
    }

    /**
     * Runs the base cleanup first, then drops the reference to the parent screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        parentScreen = null;
    }

    /**
     * Adds nothing beyond the base class behaviour.
     */
    @Override
    public void attachToGroup(ViewGroup parent) {
        super.attachToGroup(parent);
    }

    /**
     * Registers views with the parent screen instead of the base class. It needs parentScreen to
     * be set, so it works only before onDestroy.
     */
    @Override
    public void registerView(View view) {
        parentScreen.registerView(view);
    }
}
