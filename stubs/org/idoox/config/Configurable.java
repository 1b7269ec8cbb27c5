/*
 * Stand-in for the server's configuration entry (org.idoox.config.Configurable), which is not available here.
 */
package org.idoox.config;

public interface Configurable {

    /** The entry's name attribute. */
    String getName();

    /** An object of the given interface that reads this entry. */
    Object narrow(Class type);

    /** The entry that holds this one, or null for a document's root. */
    Configurable getParent();

    /** The location this entry was loaded from. */
    String getReferenceLocation();
}
