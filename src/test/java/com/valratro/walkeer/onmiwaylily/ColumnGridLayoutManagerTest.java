/*
 * Checks how ColumnGridLayoutManager, built with a default of 2 spans, chooses its span count from
 * the RecyclerView's width under Robolectric screen qualifiers, both when it is attached after
 * layout and when it is attached before.
 */
package com.valratro.walkeer.onmiwaylily;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh activity, view and
     * manager.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView recyclerView = new RecyclerView(activity);
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);

    // Screen width 800, ideal column 400; a 1280 wide view gives 640, 426, 320: 3 is closest.
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void tabletTakesTheColumnCountClosestToTheIdealWidth() {
        activity.setContentView(recyclerView);
        ShadowLooper.idleMainLooper();
        // Checking the width first shows that the layout finished before the manager is attached.
        assertEquals(1280, recyclerView.getWidth());
        recyclerView.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void attachedBeforeLayoutSetsTheCountOnceLaidOut() {
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        // Before the main looper runs a layout pass the view has no width, so the count stays at
        // the default.
        assertEquals(2, manager.getSpanCount());
        ShadowLooper.idleMainLooper();
        assertEquals(3, manager.getSpanCount());
        for (int i = 0; i < 2; i++) { // reattached, the search starts from the default again
            recyclerView.setLayoutManager(null);
            recyclerView.setLayoutManager(manager);
            assertEquals(3, manager.getSpanCount());
        }
    }

    @Test
    @Config(qualifiers = "sw360dp-w640dp-h360dp-land-mdpi")
    public void phoneKeepsTheDefault() {
        // On these phone qualifiers the count is still 2 after layout, where the tablet got 3.
        activity.setContentView(recyclerView);
        ShadowLooper.idleMainLooper();
        recyclerView.setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }
}
