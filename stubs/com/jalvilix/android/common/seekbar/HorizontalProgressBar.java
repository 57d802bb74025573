// Replacement for the maker's widget library (com.jalvilix.android.common.seekbar), written from
// this app's callers.
package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.util.AttributeSet;

/** A progress bar that fills from left to right. */
public class HorizontalProgressBar extends CustomProgressBar {

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
