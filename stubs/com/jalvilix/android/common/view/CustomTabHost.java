// Replacement for the maker's widget library (com.jalvilix.android.common.view), written from
// this app's callers.
package com.jalvilix.android.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/**
 * A vertical layout that puts a row of tab labels above the pages it holds. Each tab names one
 * page (a view inside the host, by id) and has a tag; the current tab's page is shown and the
 * others are hidden, and the adapter is told the tag of every newly chosen tab.
 */
public class CustomTabHost extends LinearLayout {

    public interface OnTabChangedAdapter {
        void onTabChanged(String tag);
    }

    private final LinearLayout tabBar;
    private final List<String> tags = new ArrayList<String>();
    private final List<View> pages = new ArrayList<View>();
    private final List<TextView> labels = new ArrayList<TextView>();
    private int current = -1;
    private static final int SELECTED_BACKGROUND = 0xFF455A64;
    private ColorStateList defaultColors;
    private OnTabChangedAdapter adapter;

    public CustomTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tabBar = new LinearLayout(context);
        addView(tabBar, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnTabChangedAdapter(OnTabChangedAdapter adapter) {
        this.adapter = adapter;
    }

    public void addTab(int contentId, String tag, String label) {
        final int index = tags.size();
        TextView tab = new TextView(getContext());
        tab.setText(label);
        tab.setGravity(Gravity.CENTER);
        if (defaultColors == null) {
            defaultColors = tab.getTextColors();
        }
        // one line, the text shrinking to fit where many tabs share the bar; each tab's share of
        // the bar follows its label's width, so long and short labels shrink alike
        tab.setMaxLines(1);
        tab.setAutoSizeTextTypeUniformWithConfiguration(9, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        int pad = Math.round(getResources().getDisplayMetrics().density * 4);
        tab.setPadding(pad, pad * 2, pad, pad * 2);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTabHostTab(index);
            }
        });
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        float weight = tab.getPaint().measureText(label) + 2 * pad;
        tabBar.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        tags.add(tag);
        pages.add(findViewById(contentId));
        labels.add(tab);
        refreshViews();
    }

    /** An index out of range, or the current one, changes nothing. */
    public void setCurrentTabHostTab(int index) {
        if (index < 0 || index >= tags.size() || index == current) {
            return;
        }
        current = index;
        refreshViews();
        if (adapter != null) {
            adapter.onTabChanged(tags.get(index));
        }
    }

    /** An unknown tag changes nothing. */
    public void setCurrentTabHostTabByTag(String tag) {
        setCurrentTabHostTab(tags.indexOf(tag));
    }

    /** Brings the views in line with the tabs, choosing the first tab when none was chosen. */
    public void refresh() {
        if (current < 0) {
            setCurrentTabHostTab(0);
        }
        refreshViews();
    }

    private void refreshViews() {
        for (int i = 0; i < tags.size(); i++) {
            boolean shown = i == current;
            View page = pages.get(i);
            if (page != null) {
                page.setVisibility(shown ? VISIBLE : GONE);
            }
            labels.get(i).setSelected(shown);
            // the chosen tab stands out as a bold word on the panel colour, the others plain
            labels.get(i).setTypeface(shown ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            labels.get(i).setTextColor(shown ? ColorStateList.valueOf(Color.WHITE) : defaultColors);
            labels.get(i).setBackgroundColor(shown ? SELECTED_BACKGROUND : Color.TRANSPARENT);
        }
    }
}
