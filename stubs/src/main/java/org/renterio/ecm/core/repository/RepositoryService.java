package org.renterio.ecm.core.repository;

import java.util.List;

import org.renterio.ecm.core.api.CoreSession;

/**
 * Stand-in for the host's repository registry: the one in-memory repository.
 */
public class RepositoryService {

    public List<String> getRepositoryNames() {
        return List.of(CoreSession.DEFAULT_REPOSITORY);
    }
}
