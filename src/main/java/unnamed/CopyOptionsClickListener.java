/*
 * Handles OK on the copy options dialog that PatternCopyDialogs.showCopyOptionsDialog builds. It
 * stops playback and copies the states of all 19 check boxes into the shared CopyOptions object.
 * Then it acts on mode. Copy (0) goes to one of four destinations picked in the spinner, mode 2
 * calls beginSwap straight away, and reset (3) asks for a second confirmation first. Destination 1
 * runs a CopyTask through BackgroundTasks, and destinations 2 and 3 open a further picker dialog.
 * The result is reported by PatternCopyDestRunnable, PatternCopyRunnable, CopyTask's handler or
 * the picker dialogs.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

public class CopyOptionsClickListener implements DialogInterface.OnClickListener {
    public final PatternCopyDialogs dialogs;
    /**
     * This is the same object the dialog used to preset the boxes. onClick overwrites its flags in
     * place, and every later step (copy, swap, reset or picker) reads that one object.
     */
    public final CopyOptions options;
    public final CheckBox noteOnBox;
    public final CheckBox noteOffBox;
    public final CheckBox panBox;
    public final CheckBox modulationBox;
    public final CheckBox portamentoBox;
    public final CheckBox chorusBox;
    public final CheckBox volumeBox;
    public final CheckBox filterBox;
    public final CheckBox envelopeBox;
    public final CheckBox lfoBox;
    public final CheckBox reverbBox;
    public final CheckBox delayBox;
    public final CheckBox gateBox;
    public final CheckBox tuningBox;
    public final CheckBox arpBox;
    public final CheckBox velocityBox;
    public final CheckBox sustainBox;
    public final CheckBox aftertouchBox;
    public final CheckBox releaseBox;
    /**
     * Holds the dialog's copyMode: 0 copies, 2 swaps and 3 resets. Any other value only updates
     * the options and stops playback.
     */
    public final int mode;
    /**
     * The destination spinner is filled and shown only in mode 0, and it is read only then.
     */
    public final Spinner spinner;
    /**
     * Filled from showCopyOptionsDialog's sequencerRow. row holds its clientId and pattern holds
     * its position, in that order, and all three go unchanged to the editor.
     */
    public final int bank;
    public final int row;
    public final int pattern;
    public final View contentView;
    public final DialogHelperBase.OnDoneListener listener;
    /**
     * titleText is the options dialog's title. positionLabel is the caption from describePosition,
     * used inside the result messages.
     */
    public final String titleText;
    public final Resources resources;
    public final String positionLabel;

    public CopyOptionsClickListener(PatternCopyDialogs dialogs, CopyOptions options, CheckBox noteOnBox, CheckBox noteOffBox, CheckBox panBox, CheckBox modulationBox, CheckBox portamentoBox, CheckBox chorusBox, CheckBox volumeBox, CheckBox filterBox, CheckBox envelopeBox, CheckBox lfoBox, CheckBox reverbBox, CheckBox delayBox, CheckBox gateBox, CheckBox tuningBox, CheckBox arpBox, CheckBox velocityBox, CheckBox sustainBox, CheckBox aftertouchBox, CheckBox releaseBox, int mode, Spinner spinner, int bank, int row, int pattern, View contentView, DialogHelperBase.OnDoneListener listener, String titleText, Resources resources, String positionLabel) {
        this.options = options;
        this.noteOnBox = noteOnBox;
        this.noteOffBox = noteOffBox;
        this.panBox = panBox;
        this.modulationBox = modulationBox;
        this.portamentoBox = portamentoBox;
        this.chorusBox = chorusBox;
        this.volumeBox = volumeBox;
        this.filterBox = filterBox;
        this.envelopeBox = envelopeBox;
        this.lfoBox = lfoBox;
        this.reverbBox = reverbBox;
        this.delayBox = delayBox;
        this.gateBox = gateBox;
        this.tuningBox = tuningBox;
        this.arpBox = arpBox;
        this.velocityBox = velocityBox;
        this.sustainBox = sustainBox;
        this.aftertouchBox = aftertouchBox;
        this.releaseBox = releaseBox;
        this.mode = mode;
        this.spinner = spinner;
        this.bank = bank;
        this.row = row;
        this.pattern = pattern;
        this.contentView = contentView;
        this.listener = listener;
        this.titleText = titleText;
        this.resources = resources;
        this.positionLabel = positionLabel;
        this.dialogs = dialogs;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Runs for every mode before anything else, including the branches that then do nothing.
        dialogs.editor.setPlayback(false, true);
        this.options.noteOn = this.noteOnBox.isChecked();
        this.options.noteOff = this.noteOffBox.isChecked();
        this.options.pan = this.panBox.isChecked();
        this.options.modulation = this.modulationBox.isChecked();
        this.options.portamento = this.portamentoBox.isChecked();
        this.options.chorus = this.chorusBox.isChecked();
        this.options.volume = this.volumeBox.isChecked();
        this.options.filter = this.filterBox.isChecked();
        this.options.envelope = this.envelopeBox.isChecked();
        this.options.lfo = this.lfoBox.isChecked();
        this.options.reverb = this.reverbBox.isChecked();
        this.options.delay = this.delayBox.isChecked();
        this.options.gate = this.gateBox.isChecked();
        this.options.tuning = this.tuningBox.isChecked();
        this.options.arp = this.arpBox.isChecked();
        this.options.velocity = this.velocityBox.isChecked();
        this.options.sustain = this.sustainBox.isChecked();
        this.options.aftertouch = this.aftertouchBox.isChecked();
        this.options.release = this.releaseBox.isChecked();
        switch (this.mode) {
        case 0:
            // Index into the getItems() list set as the spinner's adapter. Positions 0 to 3 each
            // have a branch below.
            int dest = this.spinner.getSelectedItemPosition();
            if (dest == 0) {
                // Runs on the click's thread. The dialog hides, then beginCopy gets the current
                // checkedSlots (null means all positions). The report follows 50 ms later from
                // PatternCopyDestRunnable, which calls listener only if the editor is no longer
                // busy by then.
                dialogs.hideDialog();
                dialogs.editor.flushTracks();
                dialogs.editor.beginCopy(this.bank, this.row, this.pattern, this.options, dialogs.checkedSlots);
                this.contentView.postDelayed(new PatternCopyDestRunnable(this, this.listener, this.titleText, this.resources, this.positionLabel), 50);
                return;
            } else if (dest == 1) {
                // One unit per slot of Limits.patternSlots, started before the task runs;
                // CopyCompleteCallback advances it by one per slot.
                dialogs.progressTimer.begin(Limits.patternSlots);
                dialogs.hideDialog();
                // The handler is created here, on the click's thread, so CopyTask can post its
                // result text from whichever thread BackgroundTasks uses.
                PatternCopyDialogs.ToastHandler handler = new PatternCopyDialogs.ToastHandler(dialogs);
                BackgroundTasks.execute(3, new CopyTask(this, this.bank, this.row, this.pattern, this.options, this.resources, this.positionLabel, handler));
                return;
            } else if (dest == 2) {
                // The step and pattern dialogs do the copy on their own OK, from the checkedSlots
                // passed here.
                dialogs.createStepDialog(this.bank, this.row, this.pattern, this.positionLabel, this.options, dialogs.checkedSlots).show();
                return;
            } else if (dest == 3) {
                dialogs.createPatternDialog(this.bank, this.row, this.pattern, this.positionLabel, this.options, dialogs.checkedSlots).show();
                return;
            } else {
                // Any other spinner position leaves with only the options updated.
                return;
            }
        case 2:
            // No slot list is passed, so checkedSlots plays no part. The report uses
            // PatternCopyRunnable and its apply texts.
            dialogs.hideDialog();
            dialogs.editor.flushTracks();
            dialogs.editor.beginSwap(this.bank, this.row, this.pattern, this.options);
            this.contentView.postDelayed(new PatternCopyRunnable(this, this.listener, this.titleText, this.resources, this.positionLabel), 50);
            return;
        case 3:
            // Reset needs a second yes. Nothing changes until ResetConfirmListener's OK, which
            // receives the options just read from the boxes.
            new DialogBuilder(dialogs.activity).
          setTitle(this.titleText + "?").setIcon(Icons.warning).
          setMessage(this.resources.getString(ResourceIds4.resetConfirmMessage)).
          setPositiveButton(this.resources.getString(ResourceIds4.ok), new ResetConfirmListener(this, this.bank, this.row, this.pattern, this.options)).
          setNegativeButton(this.resources.getString(ResourceIds4.cancel), DialogListeners.CANCEL).show();
            return;
        // This includes mode 1, for which showCopyOptionsDialog sets no title or description.
        default:
            return;
        }
    }
}
