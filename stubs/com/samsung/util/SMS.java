/**
 * Stand-in for Samsung phones' own SMS API, which no registry serves: this phone supports it,
 * and sending prints the number and the text to standard output, as the SMS centre stand-in does.
 */
package com.samsung.util;

public final class SMS {

    public static boolean isSupported() {
        return true;
    }

    public static void send(SM sm) {
        System.out.println("SMS to " + sm.destAddress + ": " + sm.data);
    }
}
