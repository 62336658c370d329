/*
 * Tests VersionHelper: parsing "major.minor[.revision]" strings with an optional suffix, rejecting
 * bad strings, equality and compareTo.
 */
package com.jaltatia.ustore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class VersionHelperTest {

    @Test
    void parsesVersionStrings() {
        // The "-SP1" suffix is dropped, so the result equals VersionHelper(7, 1, 2) and has the
        // same hash.
        VersionHelper v = new VersionHelper("7.1.2-SP1");
        assertEquals(7, v.getMajor());
        assertEquals(1, v.getMinor());
        assertEquals(Integer.valueOf(2), v.getRevision());
        assertEquals(new VersionHelper(7, 1, 2), v);
        assertEquals(new VersionHelper(7, 1, 2).hashCode(), v.hashCode());
        assertEquals("8.1", new VersionHelper("8.1").asReleaseString());
        assertNull(new VersionHelper("8.1").getRevision());
        // A trailing dot gives a null revision, just as "8.1" does.
        assertEquals(new VersionHelper(7, 1, null), new VersionHelper("7.1."));
    }

    @Test
    void rejectsBadStrings() {
        // "7.1-x" is rejected while "7.1.2-SP1" is accepted.
        for (String bad : new String[] { null, "", "7", "x.1", "7.y", "7.1.z", "7.1-x" }) {
            // Passing bad as the message makes a failure name the string.
            assertThrows(IllegalArgumentException.class, () -> new VersionHelper(bad), bad);
        }
    }

    @Test
    void compareToIgnoresMissingRevision() {
        VersionHelper v81 = new VersionHelper("8.1");
        // A missing revision compares equal to any revision: 8.1 against 8.1.5 gives 0, but 8.1.0
        // against 8.1.5 gives -1.
        assertEquals(0, v81.compareTo(new VersionHelper("8.1.5")));
        assertEquals(0, new VersionHelper("8.1.0").compareTo(v81));
        assertEquals(-1, new VersionHelper("8.1.0").compareTo(new VersionHelper("8.1.5")));
        assertEquals(1, new VersionHelper("8.2").compareTo(new VersionHelper("8.1.9")));
        assertEquals(-1, new VersionHelper("7.9.9").compareTo(v81));
    }
}
