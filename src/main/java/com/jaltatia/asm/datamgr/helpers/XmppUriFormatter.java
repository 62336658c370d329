package com.jaltatia.asm.datamgr.helpers;

/**
 * An XMPP URI, such as "alice@example.com" or "xmpp:alice@example.com"; parsed as
 * {@link UriFormatter} describes.
 */
public class XmppUriFormatter extends UriFormatter {

    public XmppUriFormatter(String uri) {
        super(uri);
    }
}
