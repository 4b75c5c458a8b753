/**
 * Stand-in for Siemens phones' own SMS API, which no registry serves: sending prints the
 * number and the text to standard output, as the SMS centre stand-in does.
 */
package com.siemens.mp.gsm;

import com.siemens.mp.NotAllowedException;

import java.io.IOException;

public final class SMS {

    public static void send(String number, String data) throws IOException, NotAllowedException {
        System.out.println("SMS to " + number + ": " + data);
    }
}
