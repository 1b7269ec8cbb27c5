/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.Tibrv), which can't be had here. The in-process
 * stand-in needs no native library: open and close only count the users.
 */
package com.tibco.tibrv;

public class Tibrv {

    private static int opened;

    public static synchronized void open(int implementation) throws TibrvException {
        // Unlike Rendezvous, which opens the chosen implementation, this stub ignores the
        // argument.
        opened++;
    }

    public static synchronized void close() throws TibrvException {
        if (opened == 0) {
            throw new TibrvException("Tibrv is not open");
        }
        opened--;
    }
}
