package org.renterio.ecm.core.api;

import java.io.Serializable;

/**
 * Stand-in for the host's document reference: a document by its id (IdRef) or its path (PathRef).
 */
public interface DocumentRef extends Serializable {
}
