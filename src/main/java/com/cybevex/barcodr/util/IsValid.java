/*
 * Checks text with regular expressions; ipv4 builds its pattern by repeating one octet pattern
 * four times, joined by dots.
 */
package com.cybevex.barcodr.util;

public class IsValid {

    /**
     * The alternatives refuse leading zeros, so "01" fails. "256" fails every alternative when the
     * whole string must match.
     */
    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

    /**
     * Four dotted decimal octets, each 0..255.
     */
    public static boolean ipv4(String ip) {
        return ip != null && ip.matches(OCTET + "(\\." + OCTET + "){3}");
    }
}
