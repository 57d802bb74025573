// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers: the text box the custom buttons and text views share.
package com.jalvilix.android.common.view;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Sizes a view's text and padding from its own size, at every layout. The text is heightFactor
 * times the height, or widthFactor times the smaller side, whichever is smaller where both are
 * set. Left and right padding are shares of the width and the top padding a share of the height;
 * without defaultPaddingX the sides get their share, but no less than the background's padding
 * (or the view's own when the background has none); with it they keep that padding.
 */
final class TextBox implements View.OnLayoutChangeListener {
    private final TextView view;
    private final Rect own;
    float heightFactor, widthFactor, leftFactor, rightFactor, topFactor, sizeScale = 1f;
    boolean defaultPaddingX;
    int extraPadding;

    TextBox(TextView view) {
        this.view = view;
        own = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        view.addOnLayoutChangeListener(this);
    }

    void setHeightFactor(float factor) {
        heightFactor = factor;
        apply();
    }

    void setWidthFactor(float factor) {
        widthFactor = factor;
        apply();
    }

    void apply() {
        int w = view.getWidth(), h = view.getHeight();
        Rect base = new Rect();
        Drawable background = view.getBackground();
        if (background == null || !background.getPadding(base)) {
            base.set(own);
        }
        int left = defaultPaddingX ? base.left : Math.max(Math.round(leftFactor * w), base.left);
        int right = defaultPaddingX ? base.right : Math.max(Math.round(rightFactor * w), base.right);
        int top = topFactor > 0 ? Math.round(topFactor * h) : base.top;
        view.setPadding(left + extraPadding, top + extraPadding, right + extraPadding, base.bottom + extraPadding);
        float size = 0;
        if (heightFactor > 0) {
            size = heightFactor * h;
        }
        if (widthFactor > 0) {
            float bySide = widthFactor * Math.min(w, h);
            size = size > 0 ? Math.min(size, bySide) : bySide;
        }
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * sizeScale);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        apply();
    }

    /** The drawable state without the given state. */
    static int[] without(int[] state, int removed) {
        int[] kept = new int[state.length];
        int n = 0;
        for (int s : state) {
            if (s != removed) {
                kept[n++] = s;
            }
        }
        return kept;
    }

    /** Text colours: disabled, then the given state (pressed or checked), then normal. */
    static ColorStateList colors(int state, int normal, int special, int disabled) {
        return new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, { state }, {} },
                new int[] { disabled, special, normal });
    }
}
