/*
 * Stand-in for the server's static configuration access (org.idoox.config.Configurator), which is
 * not available here: one configurator of the process, holding the documents given to its update,
 * and configurables made at run time.
 */
package org.idoox.config;

import com.idoox.config.xml.XMLConfigurator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Configurator {

    private static final IConfigurator configurator = new XMLConfigurator();

    public static IConfigurator getConfigurator() {
        return configurator;
    }

    /** The top-level entry of the given element name and name attribute in the documents read, or null. */
    public static Configurable getConfigurable(String type, String name) {
        return configurator.getConfigurable(type, name);
    }

    /** An empty configurable held in memory, to be filled through the setters of a narrowed interface. */
    public static Configurable newRuntimeConfigurable() {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(document.createElement("runtime"));
            return new XMLConfigurator.XMLConfigurable(() -> document.getDocumentElement(), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
