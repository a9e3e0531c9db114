/*
 * A check box preference that, after the standard binding, turns off single-line mode on the title
 * view so that a long title wraps over several lines.
 */
package com.valratro.walkeer.onmiwaylily;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Check box preference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context,
                               AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context,
                               AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context,
                                    AttributeSet attrs,
                                    int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title view may be absent from the bound layout, hence the null check.
        TextView title = (TextView)holder.findViewById(android.R.id.title);
        if (title != null) {
            // Applied on every bind, because rows can be reused with views whose settings were
            // reset.
            title.setSingleLine(false);
        }
    }
}
