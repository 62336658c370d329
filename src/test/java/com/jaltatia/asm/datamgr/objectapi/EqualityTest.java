/*
 * Checks equals, hashCode and the identical test on several value objects, pairing each equality
 * check with equal hash codes where the test does. AsmInstance differs when the id, host, password
 * or last constructor argument differs. Contact is equal by URI alone but identical only when its
 * data matches. EntityLink stays equal with its two ends swapped, EventSubscription compares
 * nullable ids, and TimeRange compares its day flags and times.
 */
package com.jaltatia.asm.datamgr.objectapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Time;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class EqualityTest {

    /**
     * Every value is fixed apart from the id, the host and the second-to-last argument; the last
     * argument stays null.
     */
    private static AsmInstance inst(long id, String host, String pw) {
        return new AsmInstance(id, 2, host, false, true, 920, 15, 3, 1, true, "standard_flat", true, true,
                true, true, null, null, false, null, null, null, null, pw, null);
    }

    @Test
    void asmInstanceComparesItsFieldsAndBase() {
        assertEquals(inst(1, "h", "p"), inst(1, "h", "p"));
        assertEquals(inst(1, "h", "p").hashCode(), inst(1, "h", "p").hashCode());
        assertNotEquals(inst(1, "h", "p"), inst(9, "h", "p"));
        assertNotEquals(inst(1, "h", "p"), inst(1, "other", "p"));
        assertNotEquals(inst(1, "h", "p"), inst(1, "h", "q"));
        // Only the final argument differs, 30 instead of null, and that alone breaks equality.
        assertNotEquals(inst(1, "h", "p"), new AsmInstance(1, 2, "h", false, true, 920, 15, 3, 1, true, "standard_flat",
                true, true, true, true, null, null, false, null, null, null, null, "p", 30));
        // The default constructor gives the full one's values with null cdrPassword.
        assertEquals(new AsmInstance(1, 2, "h", false), inst(1, "h", null));
        // The short constructor sets the syslog servers to "" rather than null.
        assertNotEquals(new AsmInstance(1, 2, "h", false), new AsmInstance(1, 2, "h", false, true, 920, 15, 3,
                true, "standard_flat", true, true, true, true, null, null, false, null, null));
    }

    @Test
    void contactEqualByUriIdenticalBySameData() {
        // All contacts share one path vector, so only the argument being varied differs between
        // them.
        Vector<String> path = new Vector<String>();
        path.add("sip:proxy");
        // otherReg differs from c only in the second argument, which equals and hashCode ignore
        // but identical does not.
        Contact c = new Contact("sip:a@x", 1, "inst", 1.0f, 5L, 7L, path, null, "A");
        // A copy made by the copy constructor must be identical to its source; later edits to
        // fresh copies show which fields identical compares.
        Contact copy = new Contact(c);
        Contact otherReg = new Contact("sip:a@x", 2, "inst", 1.0f, 5L, 7L, path, null, "A");
        assertEquals(c, otherReg);
        assertEquals(c.hashCode(), otherReg.hashCode());
        assertFalse(c.identical(otherReg));
        assertTrue(c.identical(copy));
        assertNotEquals(c, new Contact("sip:b@x", 1, "inst", 1.0f, 5L, 7L, path, null, "A"));
        // A null display name is enough to break identical, even though the URI still matches.
        copy.setDisplayName(null);
        assertFalse(c.identical(copy));
        copy = new Contact(c);
        // The fresh copy has its display name back; a registration time just one higher also
        // breaks identical.
        copy.setRegistrationTime(c.getRegistrationTime() + 1);
        assertFalse(c.identical(copy));
    }

    @Test
    void entityLinkEqualWithEndsSwapped() {
        // This constructor has no IP-version argument, while swapped's adds "IPv4" and writes the
        // transport in lower case.
        EntityLink l = new EntityLink(1L, 7, 9, 5060, 5061, true, "TLS", false);
        EntityLink swapped = new EntityLink(2L, 9, 7, 5061, 5060, true, "IPv4", "tls", true);
        // Equal despite the swapped ends and ports, a different first and last argument and the
        // transport's case. So those arguments take no part in equality, transport is compared
        // ignoring case, and an explicit IPv4 matches the constructor without an IP version.
        assertEquals(l, swapped);
        assertEquals(l.hashCode(), swapped.hashCode());
        // Swapping the ends without swapping the ports makes the link differ.
        assertNotEquals(l, new EntityLink(1L, 9, 7, 5060, 5061, true, "TLS", false));
        assertNotEquals(l, new EntityLink(1L, 7, 9, 5060, 5061, false, "TLS", false));
        // An IPv6 link differs where an IPv4 one matched.
        assertNotEquals(l, new EntityLink(1L, 7, 9, 5060, 5061, true, "IPv6", "TLS", false));
        // A null transport is unequal to "TLS" yet still equal to its own copy.
        EntityLink noTransport = new EntityLink(1L, 7, 9, 5060, 5061, true, null, false);
        assertNotEquals(noTransport, l);
        assertEquals(noTransport, new EntityLink(noTransport));
    }

    @Test
    void eventSubscriptionComparesIdsNullSafely() {
        // Ids that are null on both sides are equal; null against a value is unequal on either
        // side, and so is a different third argument.
        assertEquals(new EventSubscription(1, 2, 3, null, null), new EventSubscription(1, 2, 3, null, null));
        assertEquals(new EventSubscription(1, 2, 3, 4L, 5L), new EventSubscription(1, 2, 3, 4L, 5L));
        assertNotEquals(new EventSubscription(1, 2, 3, null, 5L), new EventSubscription(1, 2, 3, 4L, 5L));
        assertNotEquals(new EventSubscription(1, 2, 3, 4L, 5L), new EventSubscription(1, 2, 3, 4L, null));
        assertNotEquals(new EventSubscription(1, 2, 3, 4L, 5L), new EventSubscription(1, 2, 8, 4L, 5L));
    }

    @Test
    void timeRangeComparesDaysAndTimes() {
        // For same, start is a separate but equal Time object, so times compare by value and not
        // by identity.
        Time start = new Time(3600000L);
        Time stop = new Time(7200000L);
        // Seven day flags come before the start and stop times; flipping the first flag or nulling
        // stop breaks equality.
        TimeRange r = new TimeRange(false, true, true, true, true, true, false, start, stop);
        TimeRange same = new TimeRange(false, true, true, true, true, true, false, new Time(3600000L), stop);
        assertEquals(r, same);
        assertEquals(r.hashCode(), same.hashCode());
        assertNotEquals(r, new TimeRange(true, true, true, true, true, true, false, start, stop));
        assertNotEquals(r, new TimeRange(false, true, true, true, true, true, false, start, null));
        // All flags off with both times null still compare equal, so null times are handled.
        assertEquals(new TimeRange(false, false, false, false, false, false, false, null, null),
                new TimeRange(false, false, false, false, false, false, false, null, null));
    }
}
