/*
 * Builds Aspera node transfer requests, calls the node over HTTP, and copies node-side transfer
 * and file state into Transfer documents. The node address is built from framework properties, and
 * every HTTP call gets a fresh client per action from AsperaClientProvider, closing it with the
 * response. Download and upload specs are first built as AsperaTransferRequests, then posted by
 * executeAsperaTransferSpecsRequest to the node's setup endpoint. Sync and status updates read
 * node transfers tagged with the Renterio transfer id and write results back into the document's
 * file definitions. syncTransfer needs a transaction-bound CoreSession, because it commits and
 * restarts transactions around the remote call.
 */
package com.renterio.aspera.connector.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.AsperaPaths;
import com.renterio.aspera.connector.api.AsperaTransfer;
import com.renterio.aspera.connector.api.AsperaTransferRequestContent;
import com.renterio.aspera.connector.api.AsperaTransferRequests;
import com.renterio.aspera.connector.api.AsperaTransferSpecs;
import com.renterio.aspera.connector.api.ResultSet;
import com.renterio.aspera.connector.api.entities.AsperaFilesBrowseResult;
import com.renterio.aspera.connector.api.entities.AsperaFilesDeletionRequest;
import com.renterio.aspera.connector.api.entities.AsperaTransferEntity;
import com.renterio.aspera.connector.api.entities.AsperaUploadFilter;
import com.renterio.aspera.connector.service.http.AsperaClientProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.Blobs;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.transaction.TransactionHelper;

/**
 * Talks to the Aspera node over HTTP. The node address comes from framework properties, and I/O
 * failures are mostly rethrown as RenterioException.
 */
public class AsperaNodeServiceImpl implements AsperaNodeService {

    private static final Logger log = LogManager.getLogger(AsperaNodeServiceImpl.class);

    /**
     * Framework property keys: the upload and download access key pairs are not read here, while
     * the node URL and port are read by getAsperaServerUrl.
     */
    public static final String ASPERA_ACCESS_KEY = "aspera.access.key.id";

    public static final String ASPERA_SECRET_KEY = "aspera.access.key.secret";

    public static final String ASPERA_ACCESS_KEY_DOWNLOAD = "aspera.download.access.key.id";

    public static final String ASPERA_SECRET_KEY_DOWNLOAD = "aspera.download.access.key.secret";

    public static final String ASPERA_NODE_URL = "aspera.node.url";

    public static final String ASPERA_NODE_PORT = "aspera.node.port";

    public static final String ACTION_UPLOAD = "upload";

    public static final String ACTION_DOWNLOAD = "download";

    /**
     * One Jackson mapper shared by all calls; it is used for both request serialization and
     * response parsing.
     */
    protected ObjectMapper mapper = new ObjectMapper();

    @Override
    public AsperaTransferRequests getDownloadSpecsRequest(List<String> paths, String tag) {
        AsperaTransferRequests.AsperaTransferRequestsBuilder builder = AsperaTransferRequests.builder();
        AsperaTransferRequestContent.AsperaTransferRequestContentBuilder contentBuilder = AsperaTransferRequestContent.builder();

        // Avoid name conflict in destination
        List<String> names = new ArrayList<>();

        // Each entry must be "source:name", split at the first colon only, so the name part may
        // itself contain colons; an entry with no colon makes parsedPath[1] fail with an index
        // error.
        for (int i = 0; i < paths.size(); i++) {
            AsperaPaths path = new AsperaPaths();
            String[] parsedPath = paths.get(i).split(":", 2);
            path.setSource(parsedPath[0]);
            String name = parsedPath[1];
            // A repeated name gets the loop index appended, e.g. "/a:report.pdf", "/b:report.pdf"
            // gives destinations "report.pdf" and "report_1.pdf"; the suffix is the list position,
            // not a duplicate counter.
            String destination = names.contains(name) ? String.format("%s_%d.%s", FilenameUtils.getBaseName(name), i,
                    FilenameUtils.getExtension(name)) : name;
            path.setDestination(destination);
            // The original name is recorded, not the renamed destination, so later duplicates are
            // matched against names as given.
            names.add(name);
            contentBuilder.addPaths(path);
        }
        // All paths go into a single content entry, so one tag and one set of directory and
        // overwrite options apply to every file.
        contentBuilder
                     .withCreateDir(true)
                     .withTag(tag)
                     .withSaveBeforeOverwrite(true);
        builder.addContent(contentBuilder.build());
        return builder.build();
    }

    @Override
    public AsperaTransferRequests getUploadSpecsRequest(String destinationDir, List<String> paths, String tag) {
        AsperaTransferRequests.AsperaTransferRequestsBuilder reqBuilder = AsperaTransferRequests.builder();
        AsperaTransferRequestContent.AsperaTransferRequestContentBuilder contentBuilder = AsperaTransferRequestContent.builder();

        if (StringUtils.isNotEmpty(destinationDir)) {
            // make sure path start with "/"
            contentBuilder.withDestinationRoot(destinationDir.startsWith("/") ? destinationDir : "/" + destinationDir);
        }

        contentBuilder.withCreateDir(true).withTag(tag);
        paths.forEach(p -> {
            AsperaPaths path = new AsperaPaths();
            path.setSource(p);
            // Only the file name is kept as destination, e.g. "/tmp/in/a.txt" is sent to "a.txt"
            // under the destination root.
            path.setDestination(FilenameUtils.getName(p));
            contentBuilder.addPaths(path);
        });

        reqBuilder.addContent(contentBuilder.build());

        return reqBuilder.build();
    }

    @Override
    public DocumentModel updateTransferStatuses(Transfer transfer) {

        try {
            // On any failure this map is empty, so no statuses change but the document is still
            // saved.
            Map<String, String> filesStatuses = getTransferredFilesStatuses(transfer.getId());

            List<Map<String, Serializable>> transferFiles = transfer.getFilesDefinitionProp();
            transferFiles.forEach(file -> {
                // Definitions are matched by their "filename" value against node file names;
                // unmatched files keep their current status.
                String fileStatus = filesStatuses.get(file.get("filename"));
                if (fileStatus != null) {
                    // Node statuses are stored upper-cased, e.g. "completed" becomes "COMPLETED".
                    file.put("status", fileStatus.toUpperCase());
                }
            });
            transfer.setFilesDefinitions(transferFiles);

            transfer.save();
            return transfer.getDocument();
        } catch (Exception e) {
            // Every failure, including save errors, surfaces as RenterioException.
            throw new RenterioException(e);
        }
    }

    @Override
    public void syncTransfer(CoreSession session, String transferId) {

        try {
            // commit the current transaction before reading the transfer document
            TransactionHelper.commitOrRollbackTransaction();
            TransactionHelper.startTransaction();

            Transfer transfer = session.getDocument(new IdRef(transferId)).getAdapter(Transfer.class);

            if (!transfer.canSync()) {
                // Returning here still runs the finally block, which sets syncing back to false.
                return;
            }
            transfer.setSyncing(true);
            transfer.save();
            // The syncing flag is committed before the remote call, so the HTTP round trip runs
            // with no open transaction.
            TransactionHelper.commitOrRollbackTransaction();

            AsperaTransfer asperaTransfer = getAsperaTransfer(transferId);

            TransactionHelper.startTransaction();
            // The document is read again in the new transaction instead of reusing the instance
            // loaded in the committed one.
            transfer = session.getDocument(new IdRef(transferId)).getAdapter(Transfer.class);
            transfer.update(asperaTransfer);
            transfer.save();

            if (transfer.hasAutoCompletion() && asperaTransfer.isCompleted()) {
                // Completion is handed to AsperaService only when the document asks for
                // auto-completion and every node transfer is completed.
                AsperaService asperaService = Framework.getService(AsperaService.class);
                asperaService.completeTransfer(transfer);
            }
        } catch (Exception e) {
            throw new RenterioException(e);
        } finally {
            // If an exception left no active transaction, for example after the commit at the
            // syncing step, a new one is started so the flag can still be reset.
            if (!TransactionHelper.isTransactionActive()) {
                TransactionHelper.commitOrRollbackTransaction();
                TransactionHelper.startTransaction();
            }
            // The transaction should be active at this point, so we can set syncing to false even if there is an
            // exception
            Transfer transfer = session.getDocument(new IdRef(transferId)).getAdapter(Transfer.class);
            transfer.setSyncing(false);
            transfer.save();
            session.save();
            TransactionHelper.commitOrRollbackTransaction();
        }
    }

    @Override
    public AsperaTransfer getAsperaTransfer(String transferId) {

        try {
            // The result starts as WAITING and stays so when the node returns no tagged transfers.
            AsperaTransfer asperaTransfer = new AsperaTransfer(transferId, Transfer.STATUS.WAITING);

            Map<String, Boolean> statusByAsperaTransfer = new HashMap<>();

            // The iterator pages through node transfers for this transfer id; it also serves the
            // follow-up lookup by ids below.
            AsperaTransferInfoIterator iterator = new AsperaTransferInfoIterator(transferId);

            log.debug("Start retrieving Aspera transfer(s) for Renterio Transfer={}", transferId);

            iterator.forEachRemaining(page -> {

                for (AsperaTransferEntity entity : page.getElements()) {

                    log.debug("For Renterio Transfer={}, we get Aspera transfer entity={}, state={}, with {} files",
                            transferId, entity.getId(), entity.getStatus(), entity.getFiles().size());

                    // Keyed by node id, so an entity seen on several pages counts once, with its
                    // last completion flag.
                    statusByAsperaTransfer.put(entity.getId(), entity.isCompleted());

                    if (!asperaTransfer.isRunning()) {
                        // The first entity found moves the result to running; later entities leave
                        // it unchanged.
                        asperaTransfer.toRunning();
                    }
                }
            });
            List<String> entities = new ArrayList<>(statusByAsperaTransfer.keySet());
            // Full entities are fetched again by id after paging, and their data is added to the
            // result.
            ResultSet<AsperaTransferEntity> resultSet = iterator.getTransfersByIds(entities);
            resultSet.getElements().forEach(asperaTransfer::add);
            log.debug("End retrieving Aspera transfer for Renterio Transfer={}", transferId);

            // Completion needs at least one entity and all of them completed, e.g. two entities
            // with one still active leave the result running.
            if (!statusByAsperaTransfer.isEmpty() && statusByAsperaTransfer.values().stream().allMatch(v -> v)) {
                asperaTransfer.toCompleted();
            }

            if (asperaTransfer.isCompleted()) {
                log.debug("For Transfer {} we get {} files", transferId, asperaTransfer.getFiles().size());
            }

            return asperaTransfer;
        } catch (Exception e) {
            // Errors are not thrown: they are logged and a FAILED transfer with no files is
            // returned instead.
            log.warn("Unable to get the Aspera transfer entities for transfer=" + transferId, e);
            return new AsperaTransfer(transferId, Transfer.STATUS.FAILED);
        }
    }

    @Override
    public Blob getAsperaTransfersAsBlob(String action, String afterTime, String tags, int count) {
        URIBuilder asperaURIBuilder = getAsperaURIBuilder();

        if (StringUtils.isNotEmpty(afterTime)) {
            asperaURIBuilder.addParameter("after_time", afterTime);
        }
        if (StringUtils.isNotEmpty(tags)) {
            // tags are looked up under the "renterio." prefix
            asperaURIBuilder.addParameter("tag", "renterio." + tags);
        }
        // A count of zero or less sends no limit parameter.
        if (count > 0) {
            asperaURIBuilder.addParameter("count", String.valueOf(count));
        }

        try (CloseableHttpClient client = getAsperaNodeHttpClient(action)) {
            HttpGet request = new HttpGet(asperaURIBuilder.build());
            request.addHeader("Accept", "application/json");
            try (CloseableHttpResponse resp = client.execute(request)) {
                // The body is parsed as JSON whatever the HTTP status, so an error body is
                // returned as a blob too.
                return Blobs.createJSONBlobFromValue(mapper.readTree(resp.getEntity().getContent()));
            }
        } catch (IOException | URISyntaxException e) {
            throw new RenterioException(e);
        }
    }

    @Override
    public AsperaTransferSpecs executeAsperaTransferSpecsRequest(String action, AsperaTransferRequests request) {

        try (CloseableHttpClient client = getAsperaNodeHttpClient(action)) {

            HttpPost httpPost = new HttpPost(getAsperaFilesEndpointURI(action));
            httpPost.addHeader("Accept", "application/json");

            byte[] requestBody = mapper.writer().writeValueAsBytes(request);
            // Decoding the JSON bytes as ISO-8859-1 maps each byte to one char; StringEntity
            // encodes with ISO-8859-1 by default, so the bytes sent match the bytes Jackson wrote.
            String req = new String(requestBody, StandardCharsets.ISO_8859_1);

            httpPost.setEntity(new StringEntity(req));

            try (CloseableHttpResponse response = client.execute(httpPost)) {

                int statusCode = response.getStatusLine().getStatusCode();

                // Any status other than 200 is rethrown with the response body as message and the
                // node status code.
                if (statusCode != Response.Status.OK.getStatusCode()) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    response.getEntity().writeTo(bos);
                    throw new RenterioException(bos.toString(), statusCode);
                }

                String content = IOUtils.toString(response.getEntity().getContent(), "UTF-8");

                AsperaTransferSpecs transferSpecs = mapper.readValue(content, AsperaTransferSpecs.class);

                // Null entries and entries without a spec are skipped; every remaining spec has
                // its authentication set to "token".
                transferSpecs.getTransferSpecs()
                             .stream()
                             .filter(s -> s != null && s.getTransferSpec() != null)
                             .forEach(s -> s.getTransferSpec().setAuthentication("token"));

                return transferSpecs;
            }
        } catch (IOException e) {
            throw new RenterioException(e);
        }
    }

    @Override
    public List<AsperaFilesBrowseResult> browseAsperaFiles(String path, List<AsperaUploadFilter.Type> types) {

        // A blank or null path fails with IllegalArgumentException before any node call.
        Preconditions.checkArgument(StringUtils.isNotBlank(path));
        log.debug("Start browse Aspera files for path {}, types {}", path, types);

        List<AsperaFilesBrowseResult> results = new ArrayList<>();

        AsperaBrowseFilesIterator iterator = new AsperaBrowseFilesIterator(path, types);
        // The iterator's elements, possibly fetched page by page, are all collected into one list.
        iterator.forEachRemaining(results::add);
        log.debug("End browse Aspera files for path {}, types {}", path, types);

        return results;
    }

    @Override
    public boolean delete(CoreSession session, String transferId, List<String> fileNames) {

        // An empty or null list is a success with no document change and no node call.
        if (CollectionUtils.isEmpty(fileNames)) {
            return true;
        }

        Transfer transfer = session.getDocument(new IdRef(transferId)).getAdapter(Transfer.class);
        List<Map<String, Serializable>> fd = transfer.getFilesDefinitionProp()
                                                     .stream()
                                                     .filter(f -> !fileNames.contains(f.get("filename")))
                                                     .collect(Collectors.toList());
        // Matching definitions are dropped and both document and session are saved before the node
        // call, so they stay removed even if the node deletion returns false.
        transfer.setFilesDefinitions(new ArrayList<>(fd));
        transfer.save();
        session.save();

        return deleteFromAsperaNode(transferId, fileNames);
    }

    @Override
    public String getAsperaTransfersEndpointWithParams(Map<String, String> params) {
        try {
            URIBuilder builder = new URIBuilder(getAsperaTransfersEndpoint());
            params.forEach(builder::addParameter);
            return builder.toString();
        } catch (URISyntaxException e) {
            throw new RenterioException(e);
        }
    }

    protected boolean deleteFromAsperaNode(String transferId, List<String> fileNames) {
        String endpoint = String.format("%s/files/delete", getAsperaServerUrl());
        AsperaFilesDeletionRequest asperaFilesDeletionRequest = new AsperaFilesDeletionRequest();
        List<AsperaFilesDeletionRequest.FileRequest> requests = fileNames.stream()
                                                                         .map(f -> String.format("/%s/%s", transferId,
                                                                                 f))
                                                                         .map(AsperaFilesDeletionRequest.FileRequest::new)
                                                                         .collect(Collectors.toList());
        asperaFilesDeletionRequest.addAll(requests);

        // This client is requested with the empty action, unlike the action-specific calls above.
        try (CloseableHttpClient client = getAsperaNodeHttpClient()) {
            HttpPost httpPost = new HttpPost(endpoint);
            httpPost.addHeader("Accept", "application/json");
            httpPost.setEntity(new StringEntity(mapper.writeValueAsString(asperaFilesDeletionRequest)));

            try (CloseableHttpResponse resp = client.execute(httpPost)) {
                // fromStatusCode gives null for codes the enum lacks, which then counts as not
                // accepted.
                Response.Status status = Response.Status.fromStatusCode(resp.getStatusLine().getStatusCode());
                // A 404 is accepted like 200, since a file already absent on the node needs no
                // deletion.
                boolean accepted = Response.Status.OK == status || Response.Status.NOT_FOUND == status;
                if (!accepted) {
                    log.warn(
                            "Unexpected response for deletion file {}, transfer {}, response status {}",
                            fileNames,
                            transferId,
                            status);
                }
                return accepted;
            }
        } catch (IOException e) {
            throw new RenterioException(e);
        }
    }

    protected Map<String, String> getTransferredFilesStatuses(String transferId) {
        Map<String, String> statuses;
        try {
            // Node transfers are filtered by the tag "renterio.transferId=<id>", the same tag
            // format used when listing transfers.
            URI uri = getAsperaURIBuilder().addParameter("tag", String.format("renterio.transferId=%s", transferId))
                                           .build();

            try (CloseableHttpClient client = getAsperaNodeHttpClient()) {
                HttpGet request = new HttpGet(uri);
                request.addHeader("Accept", "application/json");
                try (CloseableHttpResponse resp = client.execute(request)) {
                    StatusLine statusLine = resp.getStatusLine();
                    // A non-200 status is thrown here but caught below, so the caller receives an
                    // empty map.
                    if (statusLine.getStatusCode() != Response.Status.OK.getStatusCode()) {
                        throw new RenterioException(String.format(
                                "Error when fetching the transfer statuses: (code: %d) - %s",
                                statusLine.getStatusCode(), statusLine.getReasonPhrase()));
                    }
                    AsperaTransferEntity[] transferEntities = mapper.readValue(resp.getEntity().getContent(),
                            AsperaTransferEntity[].class);

                    // Files of all tagged transfers are merged by name; a name present twice makes
                    // toMap throw, which is also caught and yields an empty map.
                    statuses = Arrays.stream(transferEntities)
                                     .map(AsperaTransferEntity::getFiles)
                                     .flatMap(Collection::stream)
                                     .collect(Collectors.toMap(AsperaTransferEntity.AsperaFile::getName,
                                             AsperaTransferEntity.AsperaFile::getStatus));
                }
            }
        } catch (Exception e) {
            log.warn("Unable to get the files statuses for transfer={}", transferId, e);
            statuses = Collections.emptyMap();
        }

        return statuses;
    }

    @Override
    public String getAsperaServerUrl() {
        String asperaServer = Framework.getProperty(ASPERA_NODE_URL);
        if (StringUtils.isBlank(asperaServer)) {
            throw new RenterioException("Set the " + ASPERA_NODE_URL + " property");
        }
        // The port defaults to 443, so a URL "X" with no port property gives "X:443"; a blank URL
        // is rejected with RenterioException.
        return asperaServer + ":" + Framework.getProperty(ASPERA_NODE_PORT, "443");
    }

    protected URIBuilder getAsperaURIBuilder() {
        try {
            return new URIBuilder(getAsperaTransfersEndpoint());
        } catch (URISyntaxException e) {
            // should not reach here
            throw new RenterioException(e);
        }
    }

    protected URI getAsperaFilesEndpointURI(String action) {
        try {
            // setPath replaces the whole path, dropping "/ops/transfers" while keeping scheme,
            // host and port, e.g. action "upload" gives "/files/upload_setup".
            return getAsperaURIBuilder().setPath("/files/" + action + "_setup").build();
        } catch (URISyntaxException e) {
            // should not reach here
            throw new RenterioException(e);
        }
    }

    protected String getAsperaTransfersEndpoint() {
        return getAsperaServerUrl() + "/ops/transfers";
    }

    protected CloseableHttpClient getAsperaNodeHttpClient(String action) {
        // The client comes from AsperaClientProvider for the given action; each caller closes it
        // with try-with-resources.
        return AsperaClientProvider.forAction(action);
    }

    @Override
    public CloseableHttpClient getAsperaNodeHttpClient() {
        return getAsperaNodeHttpClient("");
    }

}
