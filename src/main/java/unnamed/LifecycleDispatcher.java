/*
 * Replays lifecycle callbacks to a LifecycleCallback so it catches up with its host's current
 * state, passing onCreate the host's saved bundle under the given key.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public final class LifecycleDispatcher implements Runnable {
    public final LifecycleCallback callback;
    public final String bundleKey;
    public final LifecycleHost host;

    public LifecycleDispatcher(LifecycleHost host, LifecycleCallback callback, String bundleKey) {
        this.host = host;
        this.callback = callback;
        this.bundleKey = bundleKey;
    }

    @Override
    public final void run() {
        // Thresholds are cumulative and checked in order: a host at state 3 yields onCreate,
        // onStart and onResume; at 5 all five run; at 0 nothing is called.
        if (LifecycleHost.getState(host) > 0) {
            // With no saved state, onCreate gets null instead of a bundle.
            callback.onCreate(LifecycleHost.getSavedState(host) != null ? LifecycleHost.getSavedState(host).getBundle(bundleKey) : null);
        }
        if (LifecycleHost.getState(host) >= 2) {
            callback.onStart();
        }
        if (LifecycleHost.getState(host) >= 3) {
            callback.onResume();
        }
        if (LifecycleHost.getState(host) >= 4) {
            callback.onStop();
        }
        if (LifecycleHost.getState(host) >= 5) {
            callback.onDestroy();
        }
    }
}
