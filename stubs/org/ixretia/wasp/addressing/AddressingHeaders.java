/*
 * Stand-in for the server's WS-Addressing headers (org.ixretia.wasp.addressing.AddressingHeaders),
 * which are not available here: destination, message id, reply and fault addresses, related messages.
 */
package org.ixretia.wasp.addressing;

import java.util.HashMap;
import java.util.Map;

public class AddressingHeaders {

    /** The kind of relation to another message. */
    public static final class Relationship {
        public static final Relationship RESPONSE = new Relationship();

        private Relationship() {
        }
    }

    public EndpointReference to;
    public String messageID;
    public EndpointReference replyTo;
    public EndpointReference faultTo;
    private final Map related = new HashMap();

    public AddressingHeaders(EndpointReference to, String messageID) {
        this.to = to;
        this.messageID = messageID;
    }

    /** Relates this message to another one; a null relationship is a response. */
    public void setRelatedMessageID(String id, Relationship relationship) {
        related.put(relationship == null ? Relationship.RESPONSE : relationship, id);
    }

    public String getRelatedMessageID(Relationship relationship) {
        return (String) related.get(relationship);
    }
}
