/*
 * Stand-in for the server's configurator (org.idoox.config.IConfigurator), which is not available here.
 */
package org.idoox.config;

import java.io.InputStream;
import java.util.Map;

public interface IConfigurator {

    void init(Map params);

    /** Reads a configuration document from the stream and keeps it under its URL. */
    void update(InputStream in, String url) throws Exception;

    /** The top-level entries of the given element name; never null. */
    Configurable[] getTopEntries(String name);

    /** The top-level entry of the given element name whose name attribute is <code>name</code>, or null. */
    Configurable getConfigurable(String type, String name);

    /** Drops what was read, so that the next read sees the configuration anew. */
    void flush();
}
