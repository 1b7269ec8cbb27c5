/*
 * Assembles the TibcoRV settings a client or endpoint needs into cached snapshots. The constructor
 * picks the client and/or endpoint sections named by a type bitmask, follows their import chains
 * and layers them over a parent's sections. It then finds the bus named by the chosen section's
 * reference, checking the source first, then the parent, then the global configurator.
 * resolveImports feeds each imported document to the shared configurator once per caller-supplied
 * URL set and fails on a cycle. Every failure surfaces as a ConfigException.
 */
package com.ixretia.transport.tibcorv.config;

import java.util.HashSet;
import java.util.Set;

import org.idoox.config.Configurable;
import org.idoox.config.Configurator;
import org.idoox.config.IConfigurator;
import org.idoox.transport.InputMessage;
import org.idoox.transport.TransportMethod;
import org.idoox.transport.client.ClientConnection;
import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.Context;
import org.ixretia.transport.tibcorv.config.BusConfig;
import org.ixretia.transport.tibcorv.config.ClientConfig;
import org.ixretia.transport.tibcorv.config.EndpointConfig;
import org.ixretia.transport.tibcorv.config.ImportingConfig;
import org.ixretia.transport.tibcorv.config.TibcoRVConfig;

/**
 * TibcoRV plugin configuration
 */
public class CachedTibcoRVConfig {

    // configuration types
    public static final int CLIENT = 1;
    /**
     * Type flags are bits, so CLIENT | ENDPOINT (value 3) asks for both sections.
     */
    public static final int ENDPOINT = 1 << 1;

    public CachedTibcoRVConfig(TibcoRVConfig src, CachedTibcoRVConfig parent,
                               int requiredType, Set importedDocumentURLs)
            throws ConfigException {
        // Bus name used only when neither type flag is set, in which case the lookups below search
        // for a bus with this literal name.
        String busConfigName = "unspecified";
        try {
            if ((requiredType & CLIENT) != 0) {
                clientConfig = src.getClientConfig();
                if (clientConfig != null) {
                    // client config present -> load imports
                    clientConfig = (ClientConfig) resolveImports(
                            clientConfig, null, "clientConfig", ClientConfig.class,
                            importedDocumentURLs);
                    // Imports are resolved before layering, so the parent's section fills only
                    // fields left unset by the last document in the import chain.
                    clientConfig = new CachedClientConfig(clientConfig, parent != null ? parent.getClientConfig() : null);
                } else if (parent != null) {
                    // discharge to parent config
                    clientConfig = parent.getClientConfig();
                } else {
                    // no parent config
                    throw new ConfigException("TibcoRV configuration clientConfig missing");
                }
                // When both flags are set, the endpoint's bus reference below overwrites this one,
                // so the endpoint section chooses the bus.
                busConfigName = clientConfig.getBus().getRef();
            }

            if ((requiredType & ENDPOINT) != 0) {
                endpointConfig = src.getEndpointConfig();
                if (endpointConfig != null) {
                    // endpoint config present -> load imports
                    endpointConfig = (EndpointConfig) resolveImports(
                            endpointConfig, null, "endpointConfig", EndpointConfig.class,
                            importedDocumentURLs);
                    endpointConfig = new CachedEndpointConfig(endpointConfig, parent != null ? parent.getEndpointConfig() : null);
                } else if (parent != null) {
                    // discharge to parent config
                    endpointConfig = parent.getEndpointConfig();
                } else {
                    // no parent config
                    throw new ConfigException("TibcoRV configuration endpointConfig missing.");
                }
                busConfigName = endpointConfig.getBus().getRef();
            }

            busConfig = src.getBusConfig();
            // A bus declared in this source is used only if its name equals the required
            // reference. Example: a reference "main" with a local bus named "backup" discards the
            // local bus.
            if (busConfig != null && !busConfigName.equals(busConfig.getName())) {
                // given busConig name doesn't match required name
                busConfig = null;
            }
            if (busConfig == null && parent != null) {
                // checking parent busConfig
                busConfig = parent.getBusConfig();
                if (!busConfigName.equals(busConfig.getName())) {
                    // inherited busConfig name doesn't match required name
                    busConfig = null;
                }
            }
            if (busConfig == null) {
                // checking static busConfig
                Configurable busConfigurable = Configurator.getConfigurable("busConfig", busConfigName);
                if (busConfigurable != null) {
                    // static busConfig found -> load imports
                    busConfig = (BusConfig) busConfigurable.narrow(BusConfig.class);
                    busConfig = (BusConfig) resolveImports(busConfig,
                            busConfigurable.getReferenceLocation(), "busConfig", BusConfig.class,
                            importedDocumentURLs);
                } else {
                    // no static busConfig
                    throw new ConfigException("<busConfig name=\"" + busConfigName + "\"/> not found in TibcoRV transport configuration.");
                }
            }
            // new cached config object
            if (!(busConfig instanceof CachedBusConfig)) {
                busConfig = new CachedBusConfig(busConfig);
            }

        } catch (ConfigException e) {
            throw e;

        } catch (Exception e) {
            // Any other exception, such as a ClassCastException from the casts above, becomes a
            // generic configuration error.
            throw new ConfigException("Error reading TibcoRV configuration.");
        }
    }

    public BusConfig getBusConfig() {
        return busConfig;
    }

    public EndpointConfig getEndpointConfig() {
        return endpointConfig;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    /**
     * Follows the import chain from src and returns the configuration at its end, or src itself
     * when it imports nothing. A null srcURL means the first import URL is used as given. When
     * importedDocumentURLs is null, each document in the chain is loaded on every call.
     */
    private ImportingConfig resolveImports(
            ImportingConfig src, String srcURL, String configType, Class configClass,
            Set importedDocumentURLs)
            throws ConfigException {
        String importedURL = "<root>";
        // Holds URLs of this one chain for cycle detection; the caller's set spans calls and only
        // prevents reloading.
        Set alreadyImported = new HashSet();
        try {
            Endpoint srcEndpoint = srcURL == null ? null : new Endpoint(srcURL);

            while (src.getImport() != null && (importedURL = src.getImport().getURL()) != null) {
                Endpoint endpoint;
                if (srcEndpoint != null) {
                    // A relative import resolves against the importing document, and its external
                    // form becomes the key for cycle checks, load tracking and the lookup below.
                    endpoint = new Endpoint(srcEndpoint, importedURL);
                    importedURL = endpoint.toExternalForm();
                } else {
                    endpoint = new Endpoint(importedURL);
                }
                // check for cycles
                if (alreadyImported.contains(importedURL)) {
                    throw new ConfigException("Cyclic configuration import detected " +
                            "in \"" + srcURL + "\" importing \"" + importedURL + "\".");
                }
                alreadyImported.add(importedURL);

                ClientConnection connection = endpoint.newConnection(TransportMethod.GET, null);
                InputMessage in = connection.getInputMessage();
                IConfigurator configurator = (IConfigurator) Context.getInstance("org.idoox.config.IConfigurator");

                // A document already in the caller's set is not fed to the configurator again, but
                // its entries are still looked up below.
                if (importedDocumentURLs == null || !importedDocumentURLs.contains(importedURL)) {
                    try {
                        configurator.update(in, importedURL);
                    } catch (Exception ignore) {
                    }
                    in.close();
                    if (importedDocumentURLs != null) {
                        importedDocumentURLs.add(importedURL);
                    }
                }

                src = null;
                // Only the top-level entry of this type read from exactly this URL can become the
                // next link in the chain.
                Configurable configurables[] = configurator.getTopEntries(configType);
                for (int i = 0; i < configurables.length; i++) {
                    Configurable configurable = configurables[i];
                    if (importedURL.equals(configurable.getReferenceLocation())) {
                        src = (ImportingConfig) configurable.narrow(configClass);
                        break;
                    }
                }
                if (src == null) {
                    throw new ConfigException("Configuration \"" + configType +
                            "\" not found in \"" + importedURL +
                            "\" imported from \"" + srcURL + "\".");
                }
                // The imported document becomes the base for resolving its own import on the next
                // pass.
                srcURL = importedURL;
                srcEndpoint = endpoint;
            }
            return src;

        } catch (ConfigException e) {
            throw e;

        } catch (Exception e) {
            throw new ConfigException("Error importing configuration " +
                    "from \"" + importedURL + "\".", e);
        }
    }

    /**
     * A section whose type flag was not requested stays null, and busConfig is a CachedBusConfig
     * once construction succeeds.
     */
    BusConfig busConfig;
    EndpointConfig endpointConfig;
    ClientConfig clientConfig;
}
