package org.renterio.ecm.core.api.security;

/**
 * Stand-in for the host's permission registry: Everything covers ReadWrite, which covers Read and
 * Write.
 */
public class PermissionProvider {

    public String[] getPermissions() {
        return new String[] { SecurityConstants.EVERYTHING, SecurityConstants.READ_WRITE, SecurityConstants.READ,
                SecurityConstants.WRITE };
    }

    /** Whether holding the granted permission gives the asked one. */
    public boolean covers(String granted, String asked) {
        return granted.equals(asked) || SecurityConstants.EVERYTHING.equals(granted)
                || (SecurityConstants.READ_WRITE.equals(granted)
                        && (SecurityConstants.READ.equals(asked) || SecurityConstants.WRITE.equals(asked)));
    }
}
