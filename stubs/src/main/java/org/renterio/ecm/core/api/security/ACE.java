package org.renterio.ecm.core.api.security;

import java.io.Serializable;

/**
 * Stand-in for the host's access control entry: a permission granted (or denied) to a user.
 */
public class ACE implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String username;

    protected final String permission;

    protected final boolean granted;

    public ACE(String username, String permission, boolean granted) {
        this.username = username;
        this.permission = permission;
        this.granted = granted;
    }

    public String getUsername() {
        return username;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isGranted() {
        return granted;
    }
}
