/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvMsg), which can't be had here: a message
 * with named fields in the order they were added, and its send and reply subjects. A certified
 * message also carries its sequence number and sending transport.
 */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps fields in a list in the order they were added and finds a field by a linear search over
 * its name, so the first field of that name wins.
 */
public class TibrvMsg {

    private final List fields = new ArrayList();
    private String sendSubject;
    private String replySubject;
    long sequence;
    TibrvCmTransport cmSender;

    public TibrvMsg() {
    }

    /** A copy, as each listener receives one. */
    TibrvMsg(TibrvMsg src) {
        for (int i = 0; i < src.fields.size(); i++) {
            TibrvMsgField f = (TibrvMsgField) src.fields.get(i);
            fields.add(new TibrvMsgField(f.name, f.data, f.type));
        }
        sendSubject = src.sendSubject;
        replySubject = src.replySubject;
        sequence = src.sequence;
        cmSender = src.cmSender;
    }

    public String getSendSubject() {
        return sendSubject;
    }

    public void setSendSubject(String subject) {
        sendSubject = subject;
    }

    public String getReplySubject() {
        return replySubject;
    }

    public void setReplySubject(String subject) {
        replySubject = subject;
    }

    public void add(String name, Object data) {
        add(name, data, (short) 0);
    }

    public void add(String name, Object data, short type) {
        fields.add(new TibrvMsgField(name, data, type));
    }

    /** Replaces the first field of that name, or adds it. */
    public void update(String name, Object data) throws TibrvException {
        update(name, data, (short) 0);
    }

    public void update(String name, Object data, short type) throws TibrvException {
        TibrvMsgField field = field(name);
        if (field == null) {
            add(name, data, type);
        } else {
            field.data = data;
            field.type = type;
        }
    }

    /** The data of the first field of that name, or null. */
    public Object get(String name) throws TibrvException {
        TibrvMsgField field = field(name);
        return field == null ? null : field.data;
    }

    /**
     * This stub ignores fieldId and looks the field up by name only, unlike Rendezvous, which can
     * also find a field by its id.
     */
    public int getAsInt(String name, int fieldId) throws TibrvException {
        return number(name).intValue();
    }

    public long getAsLong(String name, int fieldId) throws TibrvException {
        return number(name).longValue();
    }

    public int getNumFields() {
        return fields.size();
    }

    public TibrvMsgField getFieldByIndex(int index) throws TibrvException {
        if (index < 0 || index >= fields.size()) {
            throw new TibrvException("No field at index " + index);
        }
        return (TibrvMsgField) fields.get(index);
    }

    private TibrvMsgField field(String name) {
        for (int i = 0; i < fields.size(); i++) {
            TibrvMsgField f = (TibrvMsgField) fields.get(i);
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    private Number number(String name) throws TibrvException {
        Object data = get(name);
        if (!(data instanceof Number)) {
            throw new TibrvException("Field " + name + " is not a number: " + data);
        }
        return (Number) data;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < fields.size(); i++) {
            TibrvMsgField f = (TibrvMsgField) fields.get(i);
            // This stub leaves fields named body out of the text, unlike Rendezvous, which prints
            // every field.
            if (!"body".equals(f.name)) {
                sb.append(sb.length() > 1 ? " " : "").append(f.name).append('=').append(f.data);
            }
        }
        return sb.append('}').toString();
    }
}
