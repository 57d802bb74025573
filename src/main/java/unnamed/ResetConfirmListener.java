package unnamed;

import android.content.DialogInterface;

public class ResetConfirmListener implements DialogInterface.OnClickListener {
    public final int bank;
    public final int row;
    public final int pattern;
    public final CopyOptions options;
    public final CopyOptionsClickListener owner;

    public ResetConfirmListener(CopyOptionsClickListener owner, int bank, int row, int pattern, CopyOptions options) {
       this.bank = bank;
       this.row = row;
       this.pattern = pattern;
       this.options = options;
       this.owner = owner;
    }

    /**
     * Runs after the second confirmation. The reset sits between flushTracks and finishCopy like
     * the copy paths, and runs on the UI thread with no progress timer.
     */
    public void onClick(DialogInterface dialog, int which) {
       owner.dialogs.hideDialog();
       owner.dialogs.editor.flushTracks();
       owner.dialogs.editor.resetPattern(this.bank, this.row, this.pattern, this.options);
       owner.dialogs.editor.finishCopy(this.bank, this.row);
    }
}
