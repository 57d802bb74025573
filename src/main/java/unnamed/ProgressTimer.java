package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * The progress a job shows while it runs: a dialog with a bar, driven from any thread. Stage 0
 * shows the bar without a known end, stage 1 counts up to the maximum given to begin.
 */
public class ProgressTimer {
    public final Activity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ProgressDialog dialog;
    public int max;
    public int progress;
    public int stage;

    public ProgressTimer(Activity activity) {
        this.activity = activity;
    }

    public synchronized void begin(int max) {
        this.max = max;
        progress = 0;
        stage = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog == null && !activity.isFinishing()) {
                    dialog = new ProgressDialog(activity);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setCancelable(false);
                    dialog.show();
                }
                update();
            }
        });
    }

    public synchronized void advance(int steps) {
        progress += steps;
        post();
    }

    public synchronized void setProgress(int value) {
        progress = value;
        post();
    }

    // SoundSetController's saves: the job's own total replaces the one begin was given
    public synchronized void setMax(int max) {
        this.max = max;
        post();
    }

    // SoundSetController's sample saves: whether the progress dialog is up
    public boolean isShowing() {
        return dialog != null;
    }

    public synchronized void setStage(int stage) {
        this.stage = stage;
        post();
    }

    public synchronized void reset() {
        progress = 0;
        stage = 0;
        post();
    }

    public void finish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }

    public void post() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    public synchronized void update() {
        if (dialog != null) {
            dialog.setIndeterminate(stage == 0 && progress == 0);
            dialog.setMax(max);
            dialog.setProgress(Math.min(progress, max));
        }
    }
}
