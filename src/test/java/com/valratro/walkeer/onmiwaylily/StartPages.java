package com.valratro.walkeer.onmiwaylily;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start: launches each player page as the launcher would, lets its playlist come up and
 * prints the page's title and rows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPages {

    @Test
    public void start() {
        ServiceHost host = new ServiceHost();
        for (Class<? extends Audioplayer> type : Arrays.asList(Audioplayer_1608351515_2ef8f82613.class,
                Audioplayer_1608351820_6aaffc6e43.class, Audioplayer_1608351974_c707c0458e.class)) {
            Audioplayer page = Robolectric.buildActivity(type).setup().get();
            host.run();
            System.out.println(page.getTitle() + "  [" + page.status.getText() + "]");
            RecyclerView tracks = page.tracks;
            for (int i = 0; i < tracks.getChildCount(); i++) {
                System.out.println("  " + ((TextView) tracks.getChildAt(i).findViewById(android.R.id.text1)).getText()
                        + " - " + ((TextView) tracks.getChildAt(i).findViewById(android.R.id.text2)).getText());
            }
        }
    }
}
