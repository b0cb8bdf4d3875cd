package org.renterio.ecm.core.api;

/**
 * Stand-in for the host's session that is closed after use; the in-memory one holds nothing to
 * release.
 */
public class CloseableCoreSession extends CoreSession implements AutoCloseable {

    public CloseableCoreSession(String repositoryName, RenterioPrincipal principal) {
        super(repositoryName, principal);
    }

    @Override
    public void close() {
    }
}
