package unnamed;

import android.os.Handler;
import android.os.Looper;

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
        if (task == null) {
            ticker.removeCallbacks(tick);
            ticker.postDelayed(tick, (long) delay * first);
        } else if (task.cancel()) {
            schedule();
        }
    }

    // Shell and screens (activities, ReviewPrompter, TransportScreen, the wheel listeners): a timer
    // on the main thread. The callback runs first after first * delay ms, then every delay ms while
    // repeat is set, until cancel.
    public Handler ticker;
    public Runnable tick;
    public int first;

    public ChannelBank(int delay, int first, EffectBank callback) {
        this(delay, first, callback, false);
    }

    public ChannelBank(int delay, int first, final EffectBank callback, final boolean repeat) {
        this.delay = delay;
        this.callback = callback;
        this.first = first;
        ticker = new Handler(Looper.getMainLooper());
        tick = new Runnable() {
            @Override
            public void run() {
                if (repeat) {
                    ticker.postDelayed(this, ChannelBank.this.delay);
                }
                callback.execute();
            }
        };
        ticker.postDelayed(tick, (long) delay * first);
    }

    public synchronized void cancel() {
        if (task != null) {
            task.cancel();
        } else {
            ticker.removeCallbacks(tick);
        }
    }
}
