package org.renterio.ecm.platform.filemanager;

import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.automation.core.annotations.Param;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;

/**
 * Platform stand-in for the host's folder creation: makes a "Folder" of that title under the input
 * document; with overwrite, an existing child folder of that title is returned instead.
 */
@Operation(id = FileManagerCreateFolder.ID, category = "Services", label = "Create Folder")
public class FileManagerCreateFolder {

    public static final String ID = "FileManager.CreateFolder";

    @Context
    protected CoreSession session;

    @Param(name = "title")
    protected String title;

    @Param(name = "overwrite", required = false)
    protected boolean overwrite;

    @OperationMethod
    public DocumentModel run(DocumentModel parent) {
        if (overwrite) {
            for (DocumentModel child : session.getChildren(parent.getRef())) {
                if ("Folder".equals(child.getType()) && title.equals(child.getTitle())) {
                    return child;
                }
            }
        }
        DocumentModel folder = session.createDocumentModel(parent.getPathAsString(), title.replace('/', '-'), "Folder");
        folder.setPropertyValue("dc:title", title);
        return session.createDocument(folder);
    }
}
