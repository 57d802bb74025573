// Replacement for the maker's widget library (com.jalvilix.android.common.seekbar), written from
// this app's callers.
package com.jalvilix.android.common.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A determinate progress bar (a range and a progress drawn as a filled bar), never a spinner. */
public class CustomProgressBar extends ProgressBar {

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
    }
}
