/*
 * Pages through the Aspera Node's transfers tagged with one Renterio transfer id, returning one
 * ResultSet per HTTP GET. The constructor builds the first endpoint. Each next() fetches that
 * endpoint and then advances it to the URL in the response's Link header. It advances only when
 * the page is non-empty and every entity is completed; otherwise endpoint becomes null and hasNext
 * turns false. getTransfersByIds does not read or change the paging state: it fetches single
 * transfers by id from the node's unparameterised transfers endpoint.
 */
package com.renterio.aspera.connector.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renterio.aspera.connector.api.ResultSet;
import com.renterio.aspera.connector.api.entities.AsperaTransferEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.runtime.api.Framework;

/**
 * Iterates over the {@link AsperaTransferEntity} from the Aspera Nodes.
 */
public class AsperaTransferInfoIterator implements Iterator<ResultSet<AsperaTransferEntity>> {

    private static final Logger log = LogManager.getLogger(AsperaTransferInfoIterator.class);

    /**
     * Name of the response header that carries the next page's URL.
     */
    public static final String LINK = "Link";

    /**
     * Compared with the trimmed second part of the Link header value.
     */
    public static final String REL = "rel=\"next\"";

    /**
     * Kept for trace logging in getTransfersByIds. Paging uses only endpoint.
     */
    protected String transferId;

    protected AsperaNodeService asperaNodeService;

    /**
     * URL of the next page to fetch. A null or empty value means iteration has ended.
     */
    protected String endpoint;

    /**
     * One mapper per iterator, reused for every page and entity read.
     */
    protected ObjectMapper mapper = new ObjectMapper();

    /**
     * The first page lists only the Aspera transfers tagged "renterio.transferId=<id>", in the
     * short_summary view.
     */
    public AsperaTransferInfoIterator(String transferId) {
        this.transferId = transferId;
        asperaNodeService = Framework.getService(AsperaNodeService.class);
        // For example, transfer id "42" gives the tag renterio.transferId=42.
        String renterioTransferId = String.format("renterio.transferId=%s", transferId);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("tag", renterioTransferId);
        parameters.put("view", "short_summary");
        endpoint = asperaNodeService.getAsperaTransfersEndpointWithParams(parameters);
    }

    @Override
    public boolean hasNext() {
        // True until next() clears endpoint. A fresh iterator is true if the node service built a
        // non-empty URL.
        return StringUtils.isNotEmpty(endpoint);
    }

    @Override
    public ResultSet<AsperaTransferEntity> next() {

        try {
            log.trace("Start requesting Aspera Node on endpoint {}", endpoint);
            // A new HTTP client is created for each page and is closed together with the response.
            try (CloseableHttpClient client = asperaNodeService.getAsperaNodeHttpClient();
                    CloseableHttpResponse response = client.execute(new HttpGet(endpoint))) {
                // Only status 200 yields a page. For example, a 404 becomes a RenterioException
                // whose message contains that code and reason phrase.
                if (Response.Status.OK == Response.Status.fromStatusCode(response.getStatusLine().getStatusCode())) {
                    AsperaTransferEntity[] transferEntities = mapper.readValue(response.getEntity().getContent(),
                            AsperaTransferEntity[].class);

                    List<AsperaTransferEntity> entities = Arrays.stream(transferEntities).collect(Collectors.toList());

                    ResultSet<AsperaTransferEntity> resultSet = new ResultSet<>(entities);
                    // Must move the endpoint only if all the entities are completed.
                    boolean isCompleted = entities.stream().allMatch(AsperaTransferEntity::isCompleted);

                    // A page with any unfinished entity, or an empty page, sets endpoint to null
                    // at the else branch. Polling then stops after returning this page. For
                    // example, 3 entities with one still running end the iteration.
                    if (isCompleted && !resultSet.isEmpty()) {
                        // next call must be made
                        List<Header> headers = Arrays.stream(
                                response.getHeaders(LINK)).collect(Collectors.toList());

                        // link header format is: <endpoint>;rel="next"
                        String[] infos = CollectionUtils.isEmpty(headers) ? new String[0] :
                                headers.get(0).getValue().split(";");

                        // the first part is the endpoint, the next one is "rel=\"next\""
                        boolean hasLinkHeader = infos.length == 2 && StringUtils.isNotEmpty(infos[0]) &&
                                REL.equals(infos[1].trim());
                        if (hasLinkHeader) {
                            log.trace("Next link header is present on the Aspera Node response");
                        }

                        // Stops when there is no well-formed next link, or when the link repeats
                        // the current endpoint, which would otherwise refetch the same page
                        // forever.
                        if (!hasLinkHeader || infos[0].equalsIgnoreCase("<" + endpoint + ">")) {
                            if (hasLinkHeader) {
                                log.trace("Next endpoint will be empty. The new value is the same than the last one, current value {}, new value {}",
                                        endpoint, infos[0]);
                            }
                            endpoint = null;
                        } else {
                            // Strips the angle brackets. For example, the header value
                            // "<E2>;rel=\"next\"" splits into "<E2>" and "rel=\"next\"", and
                            // endpoint becomes E2.
                            endpoint = infos[0].substring(1, infos[0].length() - 1);
                        }
                    } else {
                        endpoint = null;
                    }
                    // Logs the endpoint already advanced for the next call, or null, not the one
                    // just fetched.
                    log.trace("End requesting Aspera Node on endpoint {}, we get {} entities", endpoint, resultSet.size());

                    return resultSet;
                } else {
                    throw new RenterioException(String.format(
                            "Error when fetching the transfer statuses: (code: %d) - %s",
                            response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
                }
            }
        } catch (Exception e) {
            // Every failure, including the non-OK status above, surfaces as a RenterioException. The
            // endpoint is left unchanged, so hasNext stays true and the next call re-requests the
            // same page.
            throw new RenterioException(e);
        }
    }

    /**
     * Pages come from the remote node, so removal is not supported.
     */
    @Override
    public void remove() {
        // unsupported operation
        throw new UnsupportedOperationException();
    }


    /**
     * Retrieves the {@link AsperaTransferEntity} by their IDs on the Aspera Node.
     *
     * @param asperaIds a list of Aspera IDs
     * @return a result set of entities
     */
    public ResultSet<AsperaTransferEntity> getTransfersByIds(List<String> asperaIds) {
        ResultSet<AsperaTransferEntity> result = new ResultSet<>();
        // Local endpoint shadows the paging field, so this lookup never disturbs iteration.
        String endpoint = asperaNodeService.getAsperaTransfersEndpointWithParams(Collections.emptyMap());
        // Ensures the id is appended as a path segment. For example, base E gives E/ and id abc
        // gives E/abc.
        if (!endpoint.endsWith("/")) {
            endpoint += "/";
        }

        try {
            // Empty ids are dropped and duplicates removed, keeping first-seen order. A null id
            // fails on isEmpty.
            List<String> ids = asperaIds.stream()
                                        .filter(v -> !v.isEmpty())
                                        .distinct()
                                        .collect(Collectors.toList());
            log.trace("Start requesting Aspera Node by Aspera entity fo Renterio transfer = {}", transferId);
            for (String id : ids) {
                String transferEndpoint = endpoint + id;
                log.trace("Start requesting Aspera Node on endpoint={}", transferEndpoint);
                // One request per distinct id, each with its own client. The first non-OK status
                // aborts the loop, and entities already fetched are not returned.
                try (CloseableHttpClient client = asperaNodeService.getAsperaNodeHttpClient();
                        CloseableHttpResponse response = client.execute(new HttpGet(transferEndpoint))) {
                    if (Response.Status.OK == Response.Status.fromStatusCode(
                            response.getStatusLine().getStatusCode())) {
                        AsperaTransferEntity transferEntity = mapper.readValue(response.getEntity().getContent(),
                                AsperaTransferEntity.class);
                        result.add(transferEntity);
                        log.trace("End requesting Aspera Node on endpoint={}. It contains {} files", transferEndpoint,
                                transferEntity.getFiles().size());
                    } else {
                        throw new RenterioException(String.format(
                                "Error when fetching the Aspera transfer entity: %s statuses: (code: %d) - %s",
                                id, response.getStatusLine().getStatusCode(),
                                response.getStatusLine().getReasonPhrase()));
                    }
                }
            }
            log.trace("Start requesting Aspera Node by Aspera entity fo Renterio transfer={}", transferId);
            return result;
        } catch (Exception e) {
            // Every failure, including the non-OK status above, reaches the caller as a
            // RenterioException.
            throw new RenterioException(e);
        }
    }
}
