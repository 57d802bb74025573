// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers: long-click selection for the custom buttons.
package com.jalvilix.android.common.view;

import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Held for the long-press time, the button flips its selected state and tells the listener; the
 * release that follows then makes no click. The handler times the press.
 */
final class LongClickSelection implements Runnable, View.OnTouchListener {
    private final View view;
    private final View.OnLongClickListener listener;
    private final Handler handler;
    private boolean fired;

    LongClickSelection(View view, View.OnLongClickListener listener, Handler handler) {
        this.view = view;
        this.listener = listener;
        this.handler = handler;
    }

    /** After a long click the button is given a cancel in place of the release. */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fired = false;
                handler.postDelayed(this, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getX() < 0 || event.getY() < 0 || event.getX() > view.getWidth() || event.getY() > view.getHeight()) {
                    handler.removeCallbacks(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(this);
                if (fired) {
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    v.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void run() {
        fired = true;
        view.setSelected(!view.isSelected());
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        listener.onLongClick(view);
    }
}
