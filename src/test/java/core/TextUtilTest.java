/*
 * Checks TextUtil's fuzzy score on normalized names and the ranked tiers of containmentScore.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextUtilTest {

    @Test
    public void spellingVariantsOfANameScoreAsTheSameName() {
        // Close spellings of one name must score above 0.85, unrelated names below 0.6, and an
        // empty side exactly 0.
        assertTrue(TextUtil.nameSimilarity(TextUtil.normalize("Shahrukh Khan"),
                TextUtil.normalize("Sharukh Kan")) > 0.85);
        assertTrue(TextUtil.nameSimilarity(TextUtil.normalize("Raj Kumar"),
                TextUtil.normalize("Tom Hanks")) < 0.6);
        assertEquals(0.0, TextUtil.nameSimilarity("", "raj"), 0.0);
    }

    @Test
    public void containmentRanksExactThenPrefixThenWordThenSubstring() {
        // The tiers as asserted: 3 for an exact match after case folding, 2 for a prefix, 1.5 for
        // the start of a later word (kum), 1 for a match inside a word (umar), 0.5 for no match,
        // and 0 for a blank query.
        assertEquals(3.0, TextUtil.containmentScore("Raj Kumar", "raj kumar"), 0.0);
        assertEquals(2.0, TextUtil.containmentScore("Rajesh", "raj"), 0.0);
        assertEquals(1.5, TextUtil.containmentScore("Raj Kumar", "kum"), 0.0);
        assertEquals(1.0, TextUtil.containmentScore("Raj Kumar", "umar"), 0.0);
        assertEquals(0.5, TextUtil.containmentScore("Raj Kumar", "xyz"), 0.0);
        assertEquals(0.0, TextUtil.containmentScore("Raj Kumar", " "), 0.0);
    }
}
