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
            Map<String, String> properties = new LinkedHashMap<>();
            for (Element property : Framework.children(contribution)) {
                if ("property".equals(property.getTagName())) {
                    properties.put(property.getAttribute("name"), property.getTextContent().trim());
                }
            }
            try {
                BlobProvider provider = (BlobProvider) Class.forName(contribution.getAttribute("class"))
                                                            .getDeclaredConstructor()
                                                            .newInstance();
                provider.initialize(name, properties);
                providers.put(name, provider);
            } catch (ReflectiveOperationException | IOException e) {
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
