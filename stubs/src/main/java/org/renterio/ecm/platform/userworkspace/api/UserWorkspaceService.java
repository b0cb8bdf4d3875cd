package org.renterio.ecm.platform.userworkspace.api;

import org.renterio.ecm.core.api.CloseableCoreSession;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.PathRef;
import org.renterio.ecm.core.api.security.ACP;
import org.renterio.ecm.core.api.security.SecurityConstants;
import org.renterio.ecm.core.api.security.impl.ACPImpl;
import org.renterio.ecm.core.api.security.ACE;

/**
 * Stand-in for the host's personal workspaces: /UserWorkspaces/&lt;user&gt;, made on first use
 * with Everything for that user.
 */
public class UserWorkspaceService {

    public static final String ROOT = "/UserWorkspaces";

    public synchronized DocumentModel getUserPersonalWorkspace(String userName, DocumentModel context) {
        try (CloseableCoreSession session = CoreInstance.openCoreSessionSystem(context.getRepositoryName(), userName)) {
            if (!session.exists(new PathRef(ROOT))) {
                DocumentModel root = session.createDocumentModel(session.getRootDocument().getPathAsString(),
                        "UserWorkspaces", "Folder");
                root.setPropertyValue("dc:title", "UserWorkspaces");
                session.createDocument(root);
            }
            PathRef ref = new PathRef(ROOT + "/" + userName);
            if (!session.exists(ref)) {
                DocumentModel workspace = session.createDocumentModel(ROOT, userName, "Workspace");
                workspace.setPropertyValue("dc:title", userName);
                workspace = session.createDocument(workspace);
                ACP acp = new ACPImpl();
                acp.getOrCreateACL().add(new ACE(userName, SecurityConstants.EVERYTHING, true));
                workspace.setACP(acp, true);
            }
            return context.getCoreSession().getDocument(ref);
        }
    }
}
