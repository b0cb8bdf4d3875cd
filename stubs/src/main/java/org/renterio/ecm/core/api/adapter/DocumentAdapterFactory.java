package org.renterio.ecm.core.api.adapter;

import org.renterio.ecm.core.api.DocumentModel;

/**
 * Stand-in for the host's adapter factory, registered in the "adapters" extension point.
 */
public interface DocumentAdapterFactory {

    Object getAdapter(DocumentModel doc, Class<?> itf);
}
