/*
 * Base for cached configs that never import another document: getImport and newImport return null,
 * so import resolution stops at such objects.
 */
package com.ixretia.transport.tibcorv.config;

import org.ixretia.transport.tibcorv.config.ImportConfig;
import org.ixretia.transport.tibcorv.config.ImportingConfig;

public class CachedConfigDoesNotImport implements ImportingConfig {

    public ImportConfig getImport() {
        return null;
    }

    public ImportConfig newImport() {
        return null;
    }

    public void setImport(ImportConfig importCfg) {
    }
}
