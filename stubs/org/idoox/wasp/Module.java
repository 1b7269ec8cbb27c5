/*
 * Stand-in for the server's module interface (org.idoox.wasp.Module), which is not available here.
 */
package org.idoox.wasp;

import org.idoox.config.Configurable;

public interface Module {

    void load(Configurable configurable) throws WaspInternalException;

    void init() throws WaspInternalException;

    void destroy();
}
