package org.renterio.ecm.platform.filemanager;

import org.renterio.ecm.automation.OperationContext;
import org.renterio.ecm.automation.OperationException;
import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.automation.AutomationService;

/**
 * Platform stand-in for the host's file import: makes a "File" document of the input blob, named
 * and titled by its file name, under the context's "currentDocument" (a document, a reference, an
 * id or a path).
 */
@Operation(id = FileManagerImport.ID, category = "Services", label = "Create Document from file")
public class FileManagerImport {

    public static final String ID = "FileManager.Import";

    @Context
    protected OperationContext context;

    @Context
    protected CoreSession session;

    @OperationMethod
    public DocumentModel run(Blob blob) throws OperationException {
        DocumentModel parent = getCurrentDocument();
        String filename = blob.getFilename();
        String name = filename == null ? null : filename.replace('/', '-');
        DocumentModel doc = session.createDocumentModel(parent.getPathAsString(), name, "File");
        doc.setPropertyValue("dc:title", filename);
        doc.setPropertyValue("file:content", blob);
        return session.createDocument(doc);
    }

    protected DocumentModel getCurrentDocument() throws OperationException {
        Object current = context.get("currentDocument");
        if (current == null) {
            throw new OperationException("No currentDocument to import the file into");
        }
        return AutomationService.resolve(current, session);
    }
}
