/*
 * Stand-in for the server's WS-Addressing endpoint reference (org.ixretia.wasp.addressing.EndpointReference), which is not available here.
 */
package org.ixretia.wasp.addressing;

public class EndpointReference {

    private final String address;

    public EndpointReference(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
