/*
 * Background job for spinner destination 1. It holds the source slots, runs the editor copy with
 * no explicit target list, and reports through a Handler message and the shared progress timer.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

public class CopyTask implements Runnable {
    public final int bank;
    public final int row;
    public final int pattern;
    public final CopyOptions options;
    public final Resources resources;
    public final String label;
    public final Handler handler;
    public final CopyOptionsClickListener owner;
    /**
     * Read from owner.dialogs at construction, so a later reassignment of checkedSlots does not
     * change this task's source.
     */
    public final int[] checkedSlots;

    public CopyTask(CopyOptionsClickListener owner, int bank, int row, int pattern, CopyOptions options, Resources resources, String label, Handler handler) {
       this.bank = bank;
       this.row = row;
       this.pattern = pattern;
       this.options = options;
       this.resources = resources;
       this.label = label;
       this.handler = handler;
       this.owner = owner;
       this.checkedSlots = owner.dialogs.checkedSlots;
    }

    public void run() {
        Callback complete = new CopyCompleteCallback(this);
        owner.dialogs.editor.flushTracks();
        owner.dialogs.editor.beginCopy(this.bank, this.row, this.pattern, this.options, this.checkedSlots);
        // Passes null targets, unlike the step and pattern dialogs, which pass explicit slots.
        // Each call of complete advances the progress timer by one.
        owner.dialogs.editor.pasteSteps(null, complete);
        Message message = new Message();
        message.what = 0;
        message.obj = this.resources.getString(ResourceIds4.copiedToAll, this.label);
        this.handler.sendMessage(message);
        owner.dialogs.editor.finishCopy(this.bank, this.row);
        System.gc();
        System.gc();
        owner.dialogs.progressTimer.finish();
    }
}
