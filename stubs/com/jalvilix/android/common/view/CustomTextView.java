// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers.
package com.jalvilix.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text view whose text size follows its size through a text box factor, as CustomButton's. */
public class CustomTextView extends TextView {
    private final TextBox box = new TextBox(this);

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        box.defaultPaddingX = true;
    }

    public void setCustomWidthTextBoxFactor(float factor) {
        box.setWidthFactor(factor);
    }
}
