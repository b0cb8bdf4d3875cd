/*
 * Post-commit listener that pushes every unfinished upload transfer through a status sync with the
 * Aspera node. The event bundle is never read: each time it fires, it opens a system session on
 * every repository, queries matching Transfer documents and hands each id to
 * AsperaNodeService.syncTransfer. A failure on one transfer is logged and does not stop the
 * others.
 */
package com.renterio.aspera.connector.events;

import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.service.AsperaNodeService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.CloseableCoreSession;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.event.EventBundle;
import org.renterio.ecm.core.event.PostCommitEventListener;
import org.renterio.ecm.core.repository.RepositoryService;
import org.renterio.runtime.api.Framework;

public class CheckTransferredFilesAvailability implements PostCommitEventListener {

    private static final Logger log = LogManager.getLogger(CheckTransferredFilesAvailability.class);

    /**
     * Built once when the class loads. It selects transfers in lifecycle state "started" whose
     * ca:syncing is 0 and that have at least one file entry in status UPLOADING. A transfer drops
     * out of later runs once none of its files is still UPLOADING.
     */
    private static final String TRANSFERS_TO_PROCESS_QUERY = String.format(
            "SELECT * FROM Transfer WHERE %s = '%s' AND %s = %s AND %s = '%s'",
            "ecm:currentLifeCycleState",
            "started",
            "ca:syncing",
            0,
            "ca:files/*/status",
            Transfer.FILE_STATUS.UPLOADING.name()
    );

    @Override
    @SuppressWarnings("java:S3864")
    public void handleEvent(EventBundle event) {
        log.debug("Start checking the availability of the transferred files");
        RepositoryService repositoryService = Framework.getService(RepositoryService.class);
        List<String> repositoryNames = repositoryService.getRepositoryNames();
        AsperaNodeService asperaNodeService = Framework.getService(AsperaNodeService.class);
        for (String repository : repositoryNames) {
            // A system session is used because no user session comes with the event.
            // Try-with-resources closes each repository's session before the next repository is
            // opened.
            try (CloseableCoreSession session = CoreInstance.openCoreSessionSystem(repository)) {
                for (DocumentModel transferDocument : session.query(TRANSFERS_TO_PROCESS_QUERY)) {
                    log.debug("Start checking transfer={} on repository={}", transferDocument.getId(), repository);
                    try {
                        Transfer transfer = transferDocument.getAdapter(Transfer.class);
                        asperaNodeService.syncTransfer(session, transfer.getId());
                        log.debug("End checking transfer={} on repository={}",
                                transferDocument.getId(), repository);
                    } catch (Exception e) { // NOSONAR
                        log.warn("Error on transfer={}", transferDocument.getId(), e);
                    }
                }
            }
        }
        log.debug("End checking the availability of the transferred files");
    }

}
