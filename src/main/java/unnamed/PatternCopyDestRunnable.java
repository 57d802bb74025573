/*
 * Reports a finished copy from the options dialog; it is posted 50 ms after beginCopy. It calls
 * the done listener only if the editor is not busy and a listener exists. It then shows either a
 * notice dialog or a short toast with the copy-done text. The showDestDlgOnPatternCopy preference
 * chooses between them, defaulting to true.
 */
package unnamed;

import android.content.res.Resources;
import android.widget.Toast;

public class PatternCopyDestRunnable implements Runnable {
    public final CopyOptionsClickListener owner;
    public final DialogHelperBase.OnDoneListener listener;
    public final String title;
    public final Resources resources;
    public final String label;

    public PatternCopyDestRunnable(CopyOptionsClickListener owner, DialogHelperBase.OnDoneListener listener, String title, Resources resources, String label) {
        this.listener = listener;
        this.title = title;
        this.resources = resources;
        this.label = label;
        this.owner = owner;
    }

    public void run() {
        if (!owner.dialogs.editor.isBusy() && this.listener != null)
            this.listener.onDone();
        if (PreferenceStore.get(owner.dialogs.activity).getBoolean("showDestDlgOnPatternCopy", true))
            DialogActions.showNotice(owner.dialogs.activity, title, this.resources.getString(ResourceIds4.copyDoneDialogMessage, this.label), "showDestDlgOnPatternCopy");
        else
            Toast.makeText(owner.dialogs.activity, this.resources.getString(ResourceIds4.copyDoneToast, this.label), Toast.LENGTH_SHORT).show();
    }
}
