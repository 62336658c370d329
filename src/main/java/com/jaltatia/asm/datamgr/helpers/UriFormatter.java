package com.jaltatia.asm.datamgr.helpers;

/**
 * Splits a URI into scheme, user and domain, nominally
 * {@code [<scheme>:][<user>@]<domain>}.
 *
 * <p>The domain follows the last '@', so a full URI may stand as the user, as in
 * "sip:alice@remote.org@__foreign__" (scheme "sip", user "alice@remote.org"). Before that '@' a
 * scheme is split off only where the text up to its first '@' holds exactly one ':'; otherwise,
 * as with "urn:dot:sip:4400001", it is the user as a whole. With no '@' there is no user: the
 * text after the last ':' outside an IPv6 bracket is the domain and the text before it the
 * scheme, so "urn:dot:sip:4400001" gives scheme "urn:dot:sip" and domain "4400001".</p>
 */
public class UriFormatter {

    private String scheme;
    private String user;
    private String domain;

    public UriFormatter(String uri) {
        if (uri == null)
            return;
        int at = uri.lastIndexOf('@');
        if (at >= 0) {
            String userPart = uri.substring(0, at);
            domain = uri.substring(at + 1);
            int innerAt = userPart.indexOf('@');
            String head = (innerAt >= 0) ? userPart.substring(0, innerAt) : userPart;
            int colon = head.indexOf(':');
            if (colon > 0 && head.indexOf(':', colon + 1) < 0) {
                scheme = userPart.substring(0, colon);
                user = userPart.substring(colon + 1);
            } else {
                user = userPart;
            }
        } else {
            int bracket = uri.indexOf('[');
            int colon = (bracket >= 0) ? uri.lastIndexOf(':', bracket) : uri.lastIndexOf(':');
            if (colon > 0) {
                scheme = uri.substring(0, colon);
                domain = uri.substring(colon + 1);
            } else {
                domain = uri;
            }
        }
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * @return the URI text, each part left out when null or empty
     */
    public String getUri() {
        StringBuilder sb = new StringBuilder();
        if (scheme != null && !scheme.isEmpty())
            sb.append(scheme).append(':');
        if (user != null && !user.isEmpty())
            sb.append(user).append('@');
        if (domain != null)
            sb.append(domain);
        return sb.toString();
    }

    @Override
    public String toString() {
        return getUri();
    }
}
