package com.jaltatia.asm.datamgr.helpers;

/**
 * A SIP URI, such as "sip:alice@example.com"; parsed as {@link UriFormatter} describes.
 */
public class SipUriFormatter extends UriFormatter {

    public SipUriFormatter(String uri) {
        super(uri);
    }
}
