/**
 * Stand-in for the short message of Samsung phones' own SMS API, which no registry serves.
 * It holds the number and the text until SMS.send sends it.
 */
package com.samsung.util;

public class SM {

    String destAddress;
    String data;

    public void setDestAddress(String destAddress) {
        this.destAddress = destAddress;
    }

    public void setData(String data) {
        this.data = data;
    }
}
