package com.valratro.walkeer.onmiwaylily;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void titleWrapsAndCheckboxShowsCheckedState() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download tracks over mobile data as well as over Wi-Fi");
        preference.setChecked(true);
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context),
                adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        assertFalse(((TextView) holder.findViewById(android.R.id.title)).isSingleLine());
        assertTrue(((Checkable) holder.findViewById(android.R.id.checkbox)).isChecked());
    }
}
