package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.common.logging.client.Logger;

/**
 * This class helps to normalize and compare URIs.
 */
public class UriUtils {
    private static final Logger log = AsmLogger.getLogger(UriUtils.class);

    /**
     * Compares two URIs for equality with the default scheme.
     *
     * Nominally, a URI looks like
     * {@code <URI> ::= <scheme>:<user>@<domain>} for SIP or
     * {@code <URI> ::= <user>@<domain>} for XMPP.
     * However, not all usages precisely conform to this. Also
     * there are default rules which are applied.
     *
     * @param lhs
     * @param rhs
     * @return
     */
    public static boolean equalSipURI(SipUriFormatter lhs, SipUriFormatter rhs) {
        // Neither lhs nor rhs may be null.
        if (!"sip".equals(lhs.getScheme())) {
            // This normalization really is to apply "sip:" to the
            // scheme if it hadn't been specified.
            lhs = new SipUriFormatter(lhs.getUri());
            lhs.setScheme("sip");
        }
        if (!"sip".equals(rhs.getScheme())) {
            // This same normalization is applied to rhs.
            rhs = new SipUriFormatter(rhs.getUri());
            rhs.setScheme("sip");
        }
        return equalURI(lhs, rhs, "sip");
    }

    /**
     * Compares two URIs for equality with a specified default scheme.
     *
     * Nominally, a URI looks like
     * {@code <URI> ::= <scheme>:<user>@<domain>} for SIP or
     * {@code <URI> ::= <user>@<domain>} for XMPP.
     * However, not all usages precisely conform to this. Also
     * there are default rules which are applied.
     *
     * @param lhs
     * @param rhs
     * @param dfltScheme
     * @return
     */
    public static boolean equalURI(UriFormatter lhs, UriFormatter rhs, String dfltScheme) {
        final String fcn_name = "equalURI";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner)
            log.finer(fcn_name + ": enter, lhs=" + lhs + ", rhs=" + rhs);

        // Precondition: both lhs and rhs have been Normalized to remove a forein domain, if present.
        if (!equalStrings(lhs.getDomain(), rhs.getDomain())) {
            if (isFiner)
                log.finer(fcn_name + ", leave false, l.domain=" + lhs.getDomain() + ", r.domain=" + rhs.getDomain());
            return false;
        }
        if (!equalStrings(lhs.getUser(), rhs.getUser())) {
            if (isFiner)
                log.finer(fcn_name + ", leave false, l.user=" + lhs.getUser() + ", r.user=" + rhs.getUser());
            return false;
        }
        // An absent or empty scheme takes dfltScheme. With dfltScheme "sip", "alice@host" equals
        // "sip:alice@host".
        String lScheme = lhs.getScheme();
        if (lScheme == null || lScheme.isEmpty()) {
            lScheme = dfltScheme;
        }
        String rScheme = rhs.getScheme();
        if (rScheme == null || rScheme.isEmpty()) {
            rScheme = dfltScheme;
        }
        if (!equalStrings(lScheme, rScheme)) {

            // Reached only when dfltScheme is null or empty. Then a URI with no scheme matches one
            // with any scheme.
            if (lScheme != null && !lScheme.isEmpty() && (rScheme == null || rScheme.isEmpty())) {
                if (isFiner)
                    log.finer(fcn_name + " leave true, lScheme=" + lScheme + ", rScheme=" + rScheme);
                return true;
            }

            if (rScheme != null && !rScheme.isEmpty() && (lScheme == null || lScheme.isEmpty())) {
                if (isFiner)
                    log.finer(fcn_name + " leave true, lScheme=" + lScheme + ", rScheme=" + rScheme);
                return true;
            }

            if (isFiner)
                log.finer(fcn_name + " leave false, lScheme=" + lScheme + ", rScheme=" + rScheme);

            return false;
        }
        return true;
    }

    /**
     * Modifies uri in place; user, domain and scheme may all change.
     */
    private static void normalizeForeignDomain(UriFormatter uri) {
        if ("__foreign__".equals(uri.getDomain())) {
            // Ignore the domain and parse the user field as a full URI;
            // take user and domain from there.
            UriFormatter tmpUri = new UriFormatter(uri.getUser());
            uri.setUser(tmpUri.getUser());
            uri.setDomain(tmpUri.getDomain());
        } else {
            // urn:dot:sip:4400001@myEnt.com
            // check if uri (user) parses as a full sip UriFormatter and
            // that URIs domain matches ours. If so then use its user.
            UriFormatter tmpUri = new UriFormatter(uri.getUser());
            String tmpUser = tmpUri.getUser();
            String tmpDomain = tmpUri.getDomain();
            // Takes the embedded user only when the embedded domain equals this URI's domain.
            if (null != tmpUser && null != tmpDomain
                    && tmpDomain.equals(uri.getDomain()))
                uri.setUser(tmpUser);
            String tmpScheme = tmpUri.getScheme();
            // A scheme found inside the user field overrides the one already on the URI.
            if (null != tmpScheme) {
                // have a tentative URI like urn:dot:sip:4400001@domain
                uri.setScheme(tmpScheme);
                String usr = (null != tmpUser) ? tmpUser : tmpDomain;
                // usr field could still be something valid like 4400001
                if (null != usr && !usr.equals(uri.getUser()))
                    uri.setUser(usr);
            }
        }
    }

    /**
     * This normalizes a SIP URI using the specified domain as the
     * default domain and the specified scheme as the scheme.
     *
     * However there are some special forms which which need to be
     * recognized when parsing and analyzing the URI.
     *
     * <p>This method will examine and parse into its
     * constituent parts any URI whose domain is the foreign
     * domain designator "{@code __foreign__}".</p>
     *
     * <p>Operationally, this normalizes given URI into an
     * equivalent one containing the actual data (user, domain, etc).
     * It will also apply the specified domain if no user is present in the
     * specified URI, and will set the specified scheme.
     *
     * @param sipURI - URI to be normalized
     * @param domain - the default domain, can be null
     * @param scheme - the scheme, can be null
     */
    public static void normalizeSipURI(SipUriFormatter sipURI, String domain, String scheme) {
        // Always sets the scheme, even to null. This runs before foreign-domain handling, so a
        // scheme embedded in the user field still wins.
        sipURI.setScheme(scheme);


        normalizeForeignDomain(sipURI);

        // At this point, URI has been transformed to the level where
        // the normal test for User/Domain can be made. If the URI
        // has and explicit User, nothing will be changed.
        // Otherwise, if the original
        // User is empty, it will be changed to the Domain and the
        // specified domain will be used for a new Domain.
        if ((sipURI.getUser() == null || sipURI.getUser().isEmpty()) && domain != null) {
             sipURI.setUser(sipURI.getDomain());
             sipURI.setDomain(domain);
        }
    } // end normalizeSipURI(sipURI, domain, scheme)

    /**
     * @see #normalizeSipURI(SipUriFormatter, String, String)
     * @param sipURI
     * @param domain
     */
    public static void normalizeSipURIWithScheme(SipUriFormatter sipURI, String domain) {
        normalizeSipURI(sipURI, domain, "sip");
    }

    /**
     * @see #normalizeSipURI(SipUriFormatter, String, String)
     */
    public static void normalizeSipURIWithoutScheme(SipUriFormatter sipURI, String domain) {
        normalizeSipURI(sipURI, domain, null);
    }

    /**
     * This method normalizes an URI using the specified domain
     * as the default domain.
     *
     * However there are some special forms which which need to be
     * recognized when parsing and analyzing the URI.
     *
     * <p>This method will examine and parse into its
     * constituent parts any URI whose domain is the foreign
     * domain designator "{@code __foreign__}".</p>
     *
     * <p>Operationally, this normalizes given URI into an
     * equivalent one containing the actual data (user, domain, etc).
     * It will also apply the specified domain if not present in the
     * specified URI.
     *
     * @param uri - URI to be normalized
     * @param domain - the default domain, can be null
     */
    public static void normalizeURI(UriFormatter uri, String domain) {
        normalizeForeignDomain(uri);

        // Apply the specified domain if the domain is currently empty or blank.
        // Similarly, if the User is empty. Note that normalizeForeignDomain()
        // ensures the username (getUser) will have the right value.
        if (uri.getUser() == null || uri.getUser().isEmpty()) {
            uri.setUser(uri.getDomain());
            uri.setDomain(domain);
        } else if (uri.getDomain() == null || uri.getDomain().isEmpty()) {
            uri.setDomain(domain);
        }
    } // end normalizeURI(uri, domain)

    /**
     * This method normalizes XMPP URI, supplying default scheme if
     * it is not specified and applying the default domain if
     * the URI has no user.
     *
     * @param xmppURI - URI to be normalized
     * @param domain - the default domain, can be null
     */
    public static void normalizeXmppURIWithScheme(XmppUriFormatter xmppURI, String domain) {
        final String defaultXMPPScheme = "xmpp";
        normalizeXmppURI(xmppURI, domain, defaultXMPPScheme);
    }

    public static void normalizeXmppURI(XmppUriFormatter xmppURI, String domain, String scheme) {
        normalizeForeignDomain(xmppURI);

        // normalizeForeignDomain() has normalized a foreign domain, now
        // just set the scheme if not already set.
        if (!isValidData(xmppURI.getScheme())) {
            xmppURI.setScheme(scheme);
        }

        // If the user field is empty, then (and only then) the current domain
        // becomes the user and the parameter domain is used as the
        // actual domain.
        if ((xmppURI.getUser() == null || xmppURI.getUser().isEmpty()) && domain != null) {
             xmppURI.setUser(xmppURI.getDomain());
             xmppURI.setDomain(domain);
        }
    }

    /**
     * Removes brackets (if any) aroung string passed
     * @param ipAddress
     * @return string without bracket, or null if the brackets are unbalanced
     *         or enclose no valid IPv6 address
     */
    public static String removeBrackets(String ipAddress) {
        final String fcn_name = "UriUtils.removeBrackets";
        boolean isFiner = log.isFinerEnabled();
        if(isFiner)
            log.finer(fcn_name + " enter: " + ipAddress);
        if (ipAddress.startsWith("[")) {
            if (ipAddress.endsWith("]")) {
                int len = ipAddress.length();
                String newIpAddress = ipAddress.substring(1, len-1);
                if (IPAddress.isIPv6Address(newIpAddress)) {
                    if (isFiner)
                        log.finer(fcn_name + " leave: " + newIpAddress);
                    return newIpAddress;
                }
                log.warn(fcn_name + " leave: invalid IPv6 address");
                return null;
            }
            log.warn(fcn_name + " leave: no closing bracket");
            return null;
        }
        if (ipAddress.endsWith("]")) {
            log.warn(fcn_name + " leave: no opening bracket");
            return null;
        }
        if(log.isFinerEnabled())
            log.finer(fcn_name + " leave: " + ipAddress);
        return ipAddress;
    }

    /**
     * Compares two strings for equality, taking the nulls
     * into consideration before calling String.equals(o1), if necessary
     * @param str1
     * @param str2
     * @return true if strings are both null or neither is null and String.equal(str1,str2)
     */
    public static boolean equalStrings(String str1, String str2) {
        return equalObjects(str1, str2);
    }

    /**
     * Compares two objects obj1 and obj2 for equality, accounting for one or the
     * other or both being null, before attempting to use the
     * equals method of the object type of obj1.
     *
     * @param obj1
     * @param obj2
     * @return true only if both objects are null, or both objects are non null and obj1.equals(obj2) returns true
     */
    public static boolean equalObjects(Object obj1, Object obj2) {
        // Two nulls are equal; null and non-null are not.
        if (obj1 == null)
            return (obj2 == null);
        if (obj2 == null)
            return false;
        return obj1.equals(obj2);
    }

    /**
     * Returns true if string is not null and not empty
     * @param testStr
     * @return boolean
     */
    public static boolean isValidData(String testStr) {
        if(testStr == null || testStr.isEmpty())
            return false;
        return true;
    }
}
