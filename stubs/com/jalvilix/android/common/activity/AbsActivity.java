// Replacement for the maker's widget library (com.jalvilix.android.common.activity), written from
// this app's callers.
package com.jalvilix.android.common.activity;

import android.app.Activity;

/** The activity the library's helpers (the review prompter, say) are given. */
public abstract class AbsActivity extends Activity {
}
