/*
 * Exercises the URI helpers on SIP, generic and XMPP formatters. Normalizing fills in a default
 * domain and scheme, unwraps the "@__foreign__" form and keeps a scheme that is already given.
 * Equality treats a missing scheme according to the default passed in, and removeBrackets unwraps
 * only a bracketed IPv6 literal. The two private helpers run a normalizer on a fresh formatter and
 * then read back the rebuilt URI, because the normalizers change the formatter in place.
 */
package com.jaltatia.asm.datamgr.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UriUtilsTest {

    private static String sipWith(String uri, String domain) {
        SipUriFormatter f = new SipUriFormatter(uri);
        UriUtils.normalizeSipURIWithScheme(f, domain);
        return f.getUri();
    }

    private static String sipWithout(String uri, String domain) {
        SipUriFormatter f = new SipUriFormatter(uri);
        UriUtils.normalizeSipURIWithoutScheme(f, domain);
        return f.getUri();
    }

    @Test
    void normalizeSipURIAppliesDefaultDomainSchemeAndForeignForm() {
        assertEquals("sip:bob@example.com", sipWith("bob", "example.com"));
        // A URI that already has a domain keeps it; the default domain only fills a gap.
        assertEquals("sip:alice@example.com", sipWith("alice@example.com", "other.com"));
        // The "@__foreign__" suffix is stripped and the inner URI kept with its own domain, not
        // the default.
        assertEquals("sip:alice@remote.org", sipWith("sip:alice@remote.org@__foreign__", "example.com"));
        assertEquals("bob@example.com", sipWithout("sip:bob", "example.com"));
        assertEquals("alice@remote.org", sipWithout("sip:alice@remote.org@__foreign__", "example.com"));
        // No default domain: a domain-only URI stays as it is.
        assertEquals("example.com", sipWithout("example.com", null));
    }

    @Test
    void normalizeSipURITakesUserAndSchemeFromUrnUser() {
        // A urn user splits at "@": the whole "urn:dot:sip" prefix becomes the scheme and the
        // digits become the user, for both normalizers alike.
        SipUriFormatter with = new SipUriFormatter("urn:dot:sip:4400001@myEnt.com");
        UriUtils.normalizeSipURIWithScheme(with, "example.com");
        SipUriFormatter without = new SipUriFormatter("urn:dot:sip:4400001@myEnt.com");
        UriUtils.normalizeSipURIWithoutScheme(without, "example.com");
        for (SipUriFormatter f : new SipUriFormatter[] { with, without }) {
            assertEquals("4400001", f.getUser());
            assertEquals("myEnt.com", f.getDomain());
            assertEquals("urn:dot:sip", f.getScheme());
        }
    }

    @Test
    void normalizeURIFillsMissingDomainOrUser() {
        // A trailing "@" with nothing after it counts as a missing domain, and a bare word counts
        // as a user with no domain; both get example.com.
        UriFormatter noDomain = new UriFormatter("alice@");
        UriUtils.normalizeURI(noDomain, "example.com");
        assertEquals("alice@example.com", noDomain.getUri());
        UriFormatter noUser = new UriFormatter("bob");
        UriUtils.normalizeURI(noUser, "example.com");
        assertEquals("bob@example.com", noUser.getUri());
        // The foreign form keeps its own xmpp scheme here too, rather than taking any default.
        UriFormatter foreign = new UriFormatter("xmpp:carol@chat.org@__foreign__");
        UriUtils.normalizeURI(foreign, "example.com");
        assertEquals("xmpp:carol@chat.org", foreign.getUri());
    }

    @Test
    void normalizeXmppURIWithSchemeKeepsAGivenScheme() {
        XmppUriFormatter plain = new XmppUriFormatter("alice@example.com");
        UriUtils.normalizeXmppURIWithScheme(plain, "other.com");
        assertEquals("xmpp:alice@example.com", plain.getUri());
        // An "im:" scheme is kept as given, while an unschemed URI gets "xmpp:".
        XmppUriFormatter im = new XmppUriFormatter("im:bob@example.com");
        UriUtils.normalizeXmppURIWithScheme(im, "other.com");
        assertEquals("im:bob@example.com", im.getUri());
        XmppUriFormatter noUser = new XmppUriFormatter("carol");
        UriUtils.normalizeXmppURIWithScheme(noUser, "example.com");
        assertEquals("xmpp:carol@example.com", noUser.getUri());
    }

    @Test
    void equalSipURITakesSipForAMissingScheme() {
        // A formatter without a scheme compares as if it were sip, and the user and domain must
        // both match.
        assertTrue(UriUtils.equalSipURI(new SipUriFormatter("alice@example.com"),
                new SipUriFormatter("sip:alice@example.com")));
        assertFalse(UriUtils.equalSipURI(new SipUriFormatter("sip:alice@example.com"),
                new SipUriFormatter("sip:bob@example.com")));
        assertFalse(UriUtils.equalSipURI(new SipUriFormatter("sip:alice@example.com"),
                new SipUriFormatter("sip:alice@other.com")));
    }

    @Test
    void equalURIAppliesTheDefaultScheme() {
        // The default scheme fills in only for the bare side: with "xmpp" it matches the xmpp URI,
        // and with "sip" it does not.
        UriFormatter bare = new UriFormatter("alice@example.com");
        assertTrue(UriUtils.equalURI(bare, new UriFormatter("xmpp:alice@example.com"), "xmpp"));
        assertFalse(UriUtils.equalURI(bare, new UriFormatter("xmpp:alice@example.com"), "sip"));
        // With no default, a missing scheme matches any scheme, on either side.
        assertTrue(UriUtils.equalURI(bare, new UriFormatter("sip:alice@example.com"), null));
        // An empty default acts like null, and here the bare side is the second argument.
        assertTrue(UriUtils.equalURI(new UriFormatter("sip:alice@example.com"), bare, ""));
        assertFalse(UriUtils.equalURI(new UriFormatter("sip:alice@example.com"),
                new UriFormatter("xmpp:alice@example.com"), null));
    }

    @Test
    void removeBracketsUnwrapsOnlyAnIPv6Address() {
        // Compressed and IPv4-mapped IPv6 forms are accepted, and an unbracketed host name comes
        // back unchanged.
        assertEquals("2001:db8::1", UriUtils.removeBrackets("[2001:db8::1]"));
        assertEquals("::ffff:192.0.2.1", UriUtils.removeBrackets("[::ffff:192.0.2.1]"));
        assertEquals("sip.example.com", UriUtils.removeBrackets("sip.example.com"));
        // These give null: a lone bracket on either side, a bracketed host name, two "::" runs,
        // and an uncompressed address with only seven groups.
        assertNull(UriUtils.removeBrackets("[2001:db8::1"));
        assertNull(UriUtils.removeBrackets("2001:db8::1]"));
        assertNull(UriUtils.removeBrackets("[sip.example.com]"));
        assertNull(UriUtils.removeBrackets("[2001:db8::1::2]"));
        assertNull(UriUtils.removeBrackets("[2001:db8:0:0:0:0:1]"));
    }
}
