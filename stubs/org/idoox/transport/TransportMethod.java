/*
 * Stand-in for the server's transport methods (org.idoox.transport.TransportMethod), which are not available here.
 */
package org.idoox.transport;

public final class TransportMethod {

    public static final TransportMethod GET = new TransportMethod("GET");
    public static final TransportMethod POST = new TransportMethod("POST");

    private final String name;

    private TransportMethod(String name) {
        this.name = name;
    }

    public static TransportMethod fromString(String name) {
        return GET.name.equals(name) ? GET : POST.name.equals(name) ? POST : null;
    }

    public String toString() {
        return name;
    }
}
