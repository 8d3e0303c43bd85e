/*
 * Sorts short lists with RankComparator to pin down three of its kinds: 0 orders categories, 1
 * orders languages and 2 orders sources, each using the map it is given to look up a value for
 * every element. sorted copies its input into a new list before sorting it.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankComparatorTest {

    private static List<String> sorted(HashMap counts, int kind, String... in) {
        List<String> out = new ArrayList<>(Arrays.asList(in));
        Collections.sort(out, new RankComparator(counts, kind));
        return out;
    }

    @Test
    public void categoriesByListedOrderThenLargerCount() {
        HashMap<String, Integer> counts = new HashMap<>();
        counts.put("News", 5);
        counts.put("Sports", 9);
        counts.put("Comedy", 3);
        counts.put("Travel", 7);
        // News is placed before Sports and Travel despite a lower count, so a fixed order comes
        // first; Travel at 7 then beats Comedy at 3 on count.
        assertEquals(Arrays.asList("News", "Sports", "Travel", "Comedy"),
                sorted(counts, 0, "Comedy", "Travel", "Sports", "News"));
    }

    @Test
    public void languagesPutHindiFirstThenLargerCount() {
        HashMap<String, Integer> counts = new HashMap<>();
        counts.put("Hindi", 1);
        counts.put("English", 9);
        counts.put("Tamil", 4);
        // Hindi leads with a count of only 1; English at 9 and then Tamil at 4 follow by count.
        assertEquals(Arrays.asList("Hindi", "English", "Tamil"), sorted(counts, 1, "Tamil", "English", "Hindi"));
    }

    @Test
    public void sourcesByHighestScore() {
        StreamInfo5 slow = new StreamInfo5(), fast = new StreamInfo5(), mid = new StreamInfo5();
        HashMap<StreamInfo5, Double> scores = new HashMap<>();
        scores.put(slow, 0.2);
        scores.put(fast, 3.5);
        scores.put(mid, 1.0);
        List<StreamInfo5> out = new ArrayList<>(Arrays.asList(slow, mid, fast));
        // Kind 2 puts the higher score first: 3.5, then 1.0, then 0.2.
        Collections.sort(out, new RankComparator(scores, 2));
        assertEquals(Arrays.asList(fast, mid, slow), out);
    }
}
