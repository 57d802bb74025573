package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A delayed task: it runs its callback once, delay milliseconds after it is made, on a shared timer
 * thread. restart starts the delay over if the callback has not run yet.
 */
public class ChannelBank {
    public static final Timer timer = new Timer("ChannelBank", true);
    public final int delay;
    public final EffectBank callback;
    public TimerTask task;

    public ChannelBank(int delay, EffectBank callback) {
        this.delay = delay;
        this.callback = callback;
        schedule();
    }

    public synchronized void schedule() {
        task = new TimerTask() {
            @Override
            public void run() {
                callback.execute();
            }
        };
        timer.schedule(task, Math.max(0, delay));
    }

    public synchronized void restart() {
        if (task.cancel()) {
            schedule();
        }
    }
}
