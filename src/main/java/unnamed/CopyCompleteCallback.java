/*
 * Progress callback that advances the owning dialogs' progress timer by one each time it
 * completes.
 */
package unnamed;

public class CopyCompleteCallback implements Callback {
    public final CopyTask task;
    public CopyCompleteCallback(CopyTask task) {
        this.task = task;
    }

    public void onComplete() {
        task.owner.dialogs.progressTimer.advance(1);
    }
}
