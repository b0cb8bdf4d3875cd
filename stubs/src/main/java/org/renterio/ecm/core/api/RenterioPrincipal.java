package org.renterio.ecm.core.api;

import java.security.Principal;

/**
 * Stand-in for the host's user of a session. A system session's principal is "system", acting
 * for the user it was opened for.
 */
public class RenterioPrincipal implements Principal {

    public static final String ADMINISTRATOR = "Administrator";

    public static final String SYSTEM = "system";

    protected final String name;

    protected final String actingUser;

    public RenterioPrincipal(String name, String actingUser) {
        this.name = name;
        this.actingUser = actingUser;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getActingUser() {
        return actingUser;
    }

    public boolean isAdministrator() {
        return ADMINISTRATOR.equals(name) || SYSTEM.equals(name);
    }
}
