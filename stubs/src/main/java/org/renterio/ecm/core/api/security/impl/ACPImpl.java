package org.renterio.ecm.core.api.security.impl;

import java.util.ArrayList;
import java.util.List;

import org.renterio.ecm.core.api.security.ACL;
import org.renterio.ecm.core.api.security.ACP;

/**
 * Stand-in for the host's access control policy.
 */
public class ACPImpl implements ACP {

    private static final long serialVersionUID = 1L;

    protected final List<ACL> acls = new ArrayList<>();

    /** The local list, made when missing. */
    @Override
    public ACL getOrCreateACL() {
        for (ACL acl : acls) {
            if (ACL.LOCAL_ACL.equals(acl.getName())) {
                return acl;
            }
        }
        ACL acl = new ACL(ACL.LOCAL_ACL);
        acls.add(acl);
        return acl;
    }

    @Override
    public List<ACL> getACLs() {
        return acls;
    }
}
