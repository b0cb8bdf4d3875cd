package org.renterio.ecm.core.api.security;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the host's access control policy of a document: its lists of entries.
 */
public interface ACP extends Serializable {

    ACL getOrCreateACL();

    List<ACL> getACLs();
}
