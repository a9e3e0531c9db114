/*
 * Hosts a single CustomCheckboxPreference, built from an attribute set, in a
 * PreferenceFragmentCompat inside an AppCompatActivity. The test then checks that the row's title
 * may wrap onto several lines, that the box starts unchecked from its default value, and that a
 * tap stores true in the default shared preferences and shows the box checked.
 */
package com.valratro.walkeer.onmiwaylily;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /** The README's use: a preference screen shown by a support fragment in an AppCompatActivity. */
    public static class SettingsActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so an AppCompat theme is in place when the
            // activity and its fragment build their views.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment before onCreate returns, so the test can find it right
            // after setup.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment()).commitNow();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The screen is built in code, with the preference added to it before the screen is
            // set on the fragment.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            // The README's XML attributes, as a preference XML gives them to the inflater.
            screen.addPreference(new CustomCheckboxPreference(getContext(),
                    Robolectric.buildAttributeSet()
                            .addAttribute(android.R.attr.key, "download_over_mobile_data")
                            .addAttribute(android.R.attr.title,
                                    "Download tracks over mobile data as well as over Wi-Fi")
                            .addAttribute(android.R.attr.defaultValue, "false")
                            .build()));
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void fragmentShowsWrappingTitleAndTapFlipsStoredBoolean() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Idling lets the list lay out its rows, so child 0 exists.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        View row = fragment.getListView().getChildAt(0);
        // A title that is not single-line can wrap the long text instead of cutting it off.
        assertFalse(((TextView) row.findViewById(android.R.id.title)).isSingleLine());
        assertFalse(((Checkable) row.findViewById(android.R.id.checkbox)).isChecked());

        row.performClick();
        // Idling lets the click's effects run through the main looper before the stored value is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("download_over_mobile_data", false));
        // The row is fetched again from the list rather than reused, so the check reads what the
        // list shows after the change.
        assertTrue(((Checkable) fragment.getListView().getChildAt(0)
                .findViewById(android.R.id.checkbox)).isChecked());
    }
}
