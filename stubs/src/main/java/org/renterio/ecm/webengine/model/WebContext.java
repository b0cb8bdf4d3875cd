package org.renterio.ecm.webengine.model;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.RenterioPrincipal;

/**
 * Stand-in for the host's context of a REST request: its user's session.
 */
public class WebContext {

    protected final CoreSession session;

    public WebContext(CoreSession session) {
        this.session = session;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public RenterioPrincipal getPrincipal() {
        return session.getPrincipal();
    }
}
