/*
 * CheckBoxPreference whose title may wrap onto several lines instead of being cut to one; the
 * constructors pass straight through to the parent's.
 */
package com.mivorio.dev127586.app1073609;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up after super binds the row; a layout without android.R.id.title returns null
        // and is left unchanged.
        TextView view = (TextView)holder.findViewById(android.R.id.title); // title
        if (view != null) {
            view.setSingleLine(false);
        }
    }
}
