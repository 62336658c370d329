/*
 * Tests a digit tree that maps origination patterns, each with a min and max digit count, to rows.
 * Routing picks the longest matching pattern whose range holds the length of the digit string, and
 * getAllMatches collects every row that matches. Insert and delete throw on a duplicate or absent
 * entry and leave the tree as it was. The shared router holds "1", "1613" and "16135", inserted
 * out of order so that a shorter pattern lands above a node already made.
 */
package com.jaltatia.asm.datamgr.objectapi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class OriginationPatternSetRouterTest {

    /**
     * Casts the lengths to short to fit the pattern constructor.
     */
    private static DigitPattern p(String digits, int min, int max) {
        return new DigitPattern(digits, (short) min, (short) max);
    }

    /**
     * Rows are told apart by id, so row(2) here equals the row the router stored.
     */
    private static OriginationDigitPatternRow row(long id) {
        return new OriginationDigitPatternRow(id);
    }

    /** "1" goes in ahead of the digit node "1613" made; "16135" goes below "1613". */
    private static OriginationPatternSetRouter router() {
        OriginationPatternSetRouter r = new OriginationPatternSetRouter();
        r.insert(p("1613", 7, 11), row(2));
        r.insert(p("1", 1, 11), row(1));
        r.insert(p("16135", 11, 11), row(3));
        return r;
    }

    @Test
    void insertedPatternsRoute() {
        OriginationPatternSetRouter r = router();
        r.insert(p("1613", 4, 6), row(4)); // same pattern, other range: joins the chain
        assertEquals(1L, r.getRoute("1"));
        // 16134 has five digits, which falls inside 4 to 6, so the second entry of the 1613 chain
        // answers rather than the first.
        assertEquals(4L, r.getRoute("16134"));
        assertEquals(2L, r.getRoute("1613555"));
        assertEquals(3L, r.getRoute("16135551234"));
    }

    @Test
    void bestMatchIsLongestPrefixWithinMinMax() {
        OriginationPatternSetRouter r = router();
        assertEquals(3L, r.getRoute("16135551234"));          // all three hold: longest wins
        assertEquals(row(2), r.findBestMatch("1613555123"));  // 10 digits: below 16135's min
        assertEquals(2L, r.getRoute("1613555"));              // exactly 1613's min
        assertEquals(1L, r.getRoute("161355"));               // one below 1613's min
        assertEquals(1L, r.getRoute("161"));                  // digits end inside 1613
        assertEquals(1L, r.getRoute("16145551234"));          // leaves 1613 at the 4th digit
        assertNull(r.getRoute("161355512345"));               // 12 digits: above every max
        // No pattern begins with 2, and an empty string matches nothing, not even "1".
        assertNull(r.getRoute("2"));
        assertNull(r.getRoute(""));
        // An empty router returns null rather than throwing.
        assertNull(new OriginationPatternSetRouter().findBestMatch("1"));
    }

    @Test
    void getAllMatchesGathersEveryMatch() {
        OriginationPatternSetRouter r = router();
        TreeSet<OriginationDigitPatternRow> set = new TreeSet<>();
        // getAllMatches fills and returns the caller's own set; the expected list follows ids 1,
        // 2, 3.
        assertSame(set, r.getAllMatches("16135551234", set));
        assertEquals(List.of(row(1), row(2), row(3)), List.copyOf(set));
        set.clear();
        // Ten digits fall below 16135's min, so its row is left out.
        assertEquals(List.of(row(1), row(2)), List.copyOf(r.getAllMatches("1613555123", set)));
    }

    @Test
    void deletedPatternNoLongerRoutes() {
        OriginationPatternSetRouter r = router();
        // With 16135 deleted, 1613 becomes the best match again for the same 11 digits.
        r.delete(p("16135", 11, 11), row(3));
        assertEquals(2L, r.getRoute("16135551234"));
        r.delete(p("1", 1, 11), row(1)); // the deeper pattern stays
        // With "1" gone, a one-digit string matches nothing.
        assertNull(r.getRoute("1"));
        assertEquals(2L, r.getRoute("16135551234"));
        r.delete(p("1613", 7, 11), row(2));
        assertNull(r.getRoute("16135551234"));
        // Once the last pattern is removed the dump is empty, and the tree still accepts a new
        // insert.
        assertEquals("", r.toString());
        r.insert(p("1613", 7, 11), row(2));
        assertEquals(2L, r.getRoute("16135551234"));
    }

    @Test
    void duplicateInsertAndAbsentDeleteThrow() {
        OriginationPatternSetRouter r = router();
        r.insert(p("1613", 4, 6), row(4));
        String before = r.toString();
        Class<UnsupportedOperationException> uoe = UnsupportedOperationException.class;
        // Same digits and range count as a duplicate, even with another row.
        assertThrows(uoe, () -> r.insert(p("1613", 7, 11), row(9)));  // first of the chain
        assertThrows(uoe, () -> r.insert(p("1613", 4, 6), row(9)));   // second of the chain
        assertThrows(uoe, () -> r.delete(p("1613", 7, 10), row(2)));  // other max
        assertThrows(uoe, () -> r.delete(p("1613", 8, 11), row(2)));  // other min
        assertThrows(uoe, () -> r.delete(p("1613", 7, 11), row(3)));  // other row
        assertThrows(uoe, () -> r.delete(p("161", 7, 11), row(2)));   // only a prefix
        assertThrows(uoe, () -> r.delete(p("16139", 7, 11), row(2))); // no such digit
        assertThrows(uoe, () -> new OriginationPatternSetRouter().delete(p("1", 1, 11), row(1)));
        // None of the failed calls changed the dump.
        assertEquals(before, r.toString());
    }

    @Test
    void toStringDumpsTree() {
        // One line per pattern, parents before children, each giving the digits, min/max and the
        // row's string form.
        assertEquals("DT: pattern:1 min/max=1/11 OriginationDigitPatternRow[id=1]\n"
                + "DT: pattern:1613 min/max=7/11 OriginationDigitPatternRow[id=2]\n"
                + "DT: pattern:16135 min/max=11/11 OriginationDigitPatternRow[id=3]\n",
                router().toString());
    }
}
