package com.jaltatia.asm.datamgr.objectapi;

/**
 * IP address families and a textual IPv6 check.
 */
public class IPAddress {

    public enum IPAddressFamily {
        IPV4, IPV6
    }

    /**
     * True only for an IPv6 literal (with or without a trailing dotted IPv4 part), judged from the
     * text alone; no name lookup is made.
     */
    public static boolean isIPv6Address(String address) {
        if (address == null || address.indexOf(':') < 0) {
            return false;
        }
        int doubleColon = address.indexOf("::");
        if (doubleColon >= 0 && address.indexOf("::", doubleColon + 1) >= 0) {
            return false;
        }
        String[] groups = address.split(":", -1);
        int words = 0;
        for (int i = 0; i < groups.length; i++) {
            String group = groups[i];
            if (group.isEmpty()) {
                // Only the empty groups of a single "::" (including one at either end) are allowed.
                // A middle one can only come from the "::"; one at an end needs its neighbour empty too.
                boolean partOfDoubleColon = doubleColon >= 0
                        && (i > 0 || groups[1].isEmpty()) && (i + 1 < groups.length || groups[i - 1].isEmpty());
                if (!partOfDoubleColon) {
                    return false;
                }
            } else if (i == groups.length - 1 && group.indexOf('.') >= 0) {
                if (!isIPv4Address(group)) {
                    return false;
                }
                words += 2;
            } else if (group.length() > 4 || !group.matches("[0-9a-fA-F]+")) {
                return false;
            } else {
                words++;
            }
        }
        return doubleColon >= 0 ? words < 8 : words == 8;
    }

    private static boolean isIPv4Address(String address) {
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
