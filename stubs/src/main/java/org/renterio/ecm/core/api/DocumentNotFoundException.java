package org.renterio.ecm.core.api;

/**
 * Stand-in for the host's exception for a missing document (404).
 */
public class DocumentNotFoundException extends RenterioException {

    private static final long serialVersionUID = 1L;

    public DocumentNotFoundException(String message) {
        super(message, 404);
    }
}
