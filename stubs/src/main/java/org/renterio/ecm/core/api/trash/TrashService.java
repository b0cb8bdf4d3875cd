package org.renterio.ecm.core.api.trash;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentRef;

/**
 * Stand-in for the host's trash: nothing is trashed here.
 */
public class TrashService {

    public boolean isTrashed(CoreSession session, DocumentRef ref) {
        return false;
    }
}
