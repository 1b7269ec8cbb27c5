/*
 * Stand-in for the server's UUID generator (com.idoox.util.UUID), which is not available here.
 */
package com.idoox.util;

public class UUID {

    public static String uuidgen() {
        return java.util.UUID.randomUUID().toString();
    }
}
