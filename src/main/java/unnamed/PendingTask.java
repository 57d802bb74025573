/*
 * Runs the callback on a daemon thread once per period milliseconds, sleeping first; release
 * clears the running flag and interrupts the sleep, so the loop ends at its next check.
 */
package unnamed;

/**
 * A watcher thread: it runs its callback every period milliseconds until released.
 */
public class PendingTask extends Thread {
    public final EffectBank callback;
    public final long period;
    public volatile boolean running = true;

    public PendingTask(EffectBank callback, long period) {
        super("PendingTask");
        setDaemon(true);
        this.callback = callback;
        this.period = period;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
            // Checked again after waking, so a release that lands just as the sleep ends skips
            // this callback.
            if (running) {
                callback.execute();
            }
        }
    }

    public void release() {
        running = false;
        interrupt();
    }
}
