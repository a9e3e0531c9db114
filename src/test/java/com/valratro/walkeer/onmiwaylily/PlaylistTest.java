/*
 * Tests how a PlaylistExpander turns four parallel arrays (files, titles, descriptions, types)
 * into a Playlist, and how PlaylistLoader reacts to unreadable input or a cancel. build() fills
 * the file, description and type columns from each row's index, so rows() can check that every
 * item's columns came from one row and report it as title plus index. Range, sort and shuffle
 * results can then be compared as plain string lists. sample() and dump() give a fully set
 * playlist and a reflective text of its public fields, so a built playlist's settings can be
 * matched against a template.
 */
package com.valratro.walkeer.onmiwaylily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Mixed case makes case-ignoring order differ from plain String order: "Bravo" sorts after
     * "alpha" ignoring case, but before it by character codes.
     */
    private static final String[] TITLES = {"delta", "alpha", "Echo", "Bravo", "charlie"};

    /** A playlist with every field set and two tracks, one without a description. */
    static Playlist sample() {
        Playlist p = new Playlist("pl", "Walk");
        p.description = "d";
        p.notes = "n";
        p.creator = "c";
        p.location = "l";
        p.coverImage = "i";
        p.sortOrder = -1;
        p.randomize = true;
        p.startIndex = 2;
        p.endIndex = 5;
        p.baseIncrementalTrackNo = 3;
        p.incrementForIncrementalTracks = 2;
        p.baseIncrementalId = 4;
        p.freeId = 6;
        p.items.add(new AudioItem(4, 3, "t1", "d1", "u1", "audio/mpeg"));
        p.items.add(new AudioItem(5, 5, "t2", null, "u2", "audio/ogg"));
        return p;
    }

    /** Every public field of the playlist and of its items. */
    static String dump(Playlist p) throws IllegalAccessException {
        StringBuilder s = new StringBuilder();
        for (Field f : Playlist.class.getFields()) {
            // List-typed fields are skipped because the items are written out field by field in
            // the next loop.
            if (f.getType() != List.class) s.append(f.getName()).append('=').append(f.get(p)).append(' ');
        }
        for (AudioItem item : p.items) {
            for (Field f : AudioItem.class.getFields()) s.append(f.get(item)).append(',');
            s.append(' ');
        }
        return s.toString();
    }

    private static Playlist.PlaylistExpander expander() {
        return new Playlist.PlaylistExpander("pl", "Walk");
    }

    private static Playlist build(Playlist.PlaylistExpander e) {
        String[] files = new String[TITLES.length], descriptions = files.clone(), types = files.clone();
        for (int i = 0; i < files.length; i++) {
            files[i] = "f" + i;
            descriptions[i] = "d" + i;
            types[i] = "t" + i;
        }
        return e.expand(files, TITLES, descriptions, types).build();
    }

    /** Titles, each with the index of the row it came from; every column from the same row. */
    private static List<String> rows(Playlist p) {
        List<String> rows = new ArrayList<>();
        for (AudioItem item : p.items) {
            // A location such as "f3" minus its leading "f" gives the row index "3", which the
            // description and type of the same item must share.
            String row = item.location.substring(1);
            assertEquals("d" + row + "t" + row, item.description + item.trackType);
            rows.add(item.title + row);
        }
        return rows;
    }

    @Test
    public void rangeRunsFromStartIndexToBeforeEndIndexOrToTheEnd() {
        Playlist.PlaylistExpander e = expander();
        e.startIndex = 1;
        e.endIndex = 3;
        // startIndex 1 and endIndex 3 keep rows 1 and 2, alpha and Echo.
        assertEquals(Arrays.asList("alpha1", "Echo2"), rows(build(e)));
        // An end of 0 and an end past the array length both run to the last row, so rows 3 and 4
        // remain.
        for (int end : new int[] {0, 99}) {
            e = expander();
            e.startIndex = 3;
            e.endIndex = end;
            assertEquals(Arrays.asList("Bravo3", "charlie4"), rows(build(e)));
        }
    }

    @Test
    public void sortOrderSortsByTitleIgnoringCaseUpOrDown() {
        Playlist.PlaylistExpander e = expander();
        e.sortOrder = 2;
        // Ignoring case, the order is alpha, Bravo, charlie, delta, Echo; sortOrder 2 gives this
        // ascending order and -1 gives its reverse.
        List<String> up = Arrays.asList("alpha1", "Bravo3", "charlie4", "delta0", "Echo2");
        assertEquals(up, rows(build(e)));
        e = expander();
        e.sortOrder = -1;
        List<String> down = new ArrayList<>(up);
        Collections.reverse(down);
        assertEquals(down, rows(build(e)));
    }

    @Test
    public void itemsAreNumberedByPositionFromTheLargerOfBaseIdAndFreeId() throws Exception {
        Playlist template = sample();
        template.items.clear();
        Playlist.PlaylistExpander e = expander();
        // Each public expander field is copied from the template's field of the same name, so
        // startIndex 2, endIndex 5 and the id and track settings come from sample().
        for (Field f : Playlist.PlaylistExpander.class.getFields()) {
            f.set(e, Playlist.class.getField(f.getName()).get(template));
        }
        // Randomizing is turned off on both, so numbering follows position and the two dumps can
        // still agree.
        e.randomize = template.randomize = false;
        Playlist p = build(e);
        int[] ids = new int[3], trackNos = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = p.items.get(i).id;
            trackNos[i] = p.items.get(i).trackNo;
        }
        // Rows 2 to 4 are kept; ids start at the larger of baseIncrementalId 4 and freeId 6, so 6,
        // 7, 8; track numbers start at 3 and step by 2, so 3, 5, 7.
        assertEquals("[6, 7, 8] [3, 5, 7]", Arrays.toString(ids) + " " + Arrays.toString(trackNos));
        // After ids 6 to 8 the next free id is 9; with items cleared, every other setting must
        // equal the template's.
        template.freeId = 9;
        p.items.clear();
        assertEquals(dump(template), dump(p));

        e = expander();
        // Base 10 beats freeId 2, so the five items take ids 10 to 14 and freeId becomes 15.
        e.baseIncrementalId = 10;
        e.freeId = 2;
        p = build(e);
        assertEquals(10, p.items.get(0).id);
        assertEquals(15, p.freeId);
    }

    @Test
    public void randomizeShufflesTheSameItemsStillNumberedByPosition() {
        List<String> inOrder = rows(build(expander()));
        boolean shuffled = false;
        // A shuffle can return the original order by chance, so up to 20 runs are tried before
        // failing.
        for (int run = 0; run < 20 && !shuffled; run++) {
            Playlist.PlaylistExpander e = expander();
            e.randomize = true;
            Playlist p = build(e);
            List<String> rows = rows(p);
            assertEquals(new HashSet<>(inOrder), new HashSet<>(rows));
            // Even after shuffling, track numbers follow position, counting from 1.
            for (int i = 0; i < rows.size(); i++) assertEquals(i + 1, p.items.get(i).trackNo);
            shuffled = !rows.equals(inOrder);
        }
        assertTrue(shuffled);
    }

    @Test
    public void arraysOfDifferentLengthsOrACancelGiveNoPlaylist() {
        String[] three = {"a", "b", "c"}, two = {"a", "b"};
        // Each array in turn is one shorter than the others.
        assertNull(expander().expand(three, two, three, three).build());
        assertNull(expander().expand(three, three, two, three).build());
        assertNull(expander().expand(three, three, three, two).build());
        assertNull(expander().expand(two, three, three, three).build());
        Playlist.PlaylistExpander e = expander().expand(three, three, three, three);
        e.cancel();
        assertNull(e.build());
    }

    @Test
    public void loaderFailsOnAnUnreadableFileAndStopsWhenCancelled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // One text is not JSON at all, the other is JSON with no id.
        for (String text : new String[] {"not json", "{\"title\":\"no id\"}"}) {
            try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "bad.json");
            assertTrue(loader.hasFailed());
            assertNull(loader.getPlaylist(app));
        }
        new Playlist.PlaylistLoader(sample()).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // With the state set to CANCELLED before load, a file saved from sample() still yields no
        // playlist.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(app, "p.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
    }
}
