/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvMsgField), which can't be had here: a named field of a message.
 */
package com.tibco.tibrv;

public class TibrvMsgField {

    public String name;
    public Object data;
    public short type;

    public TibrvMsgField(String name, Object data, short type) {
        this.name = name;
        this.data = data;
        this.type = type;
    }
}
