package org.renterio.ecm.core.api;

import java.util.List;

/**
 * Stand-in for the host's list of documents.
 */
public interface DocumentModelList extends List<DocumentModel> {
}
