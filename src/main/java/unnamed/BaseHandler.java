package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main thread: screens and jobs send it messages from their background work.
 */
public abstract class BaseHandler extends Handler {
    public BaseHandler() {
        super(Looper.getMainLooper());
    }
}
