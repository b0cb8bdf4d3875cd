package org.renterio.ecm.core.blob;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.renterio.runtime.api.Framework;
import org.w3c.dom.Element;

/**
 * Stand-in for the host's blob manager: the providers that the "blobProviders" extension point
 * registers ({@code <blobProvider name="…" class="…"><property name="…">value</property></blobProvider>}),
 * each made and initialized with its properties at start.
 */
public class BlobManager {

    protected final Map<String, BlobProvider> providers = new LinkedHashMap<>();

    public BlobManager() {
        for (Element contribution : Framework.getExtensions("blobProviders")) {
            String name = contribution.getAttribute("name");
            try {
                BlobProvider provider = Framework.newInstance(contribution.getAttribute("class"));
                provider.initialize(name, Framework.getProperties(contribution));
                providers.put(name, provider);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to start the blob provider " + name, e);
            }
        }
    }

    public Map<String, BlobProvider> getBlobProviders() {
        return Collections.unmodifiableMap(providers);
    }

    /** The provider of that name, or null. */
    public BlobProvider getBlobProvider(String id) {
        return providers.get(id);
    }
}
