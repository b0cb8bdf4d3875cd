package org.renterio.ecm.core.api.security;

import java.util.ArrayList;

/**
 * Stand-in for the host's named access control list.
 */
public class ACL extends ArrayList<ACE> {

    private static final long serialVersionUID = 1L;

    public static final String LOCAL_ACL = "local";

    protected final String name;

    public ACL(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
