/*
 * Pages through the Aspera node's files/browse endpoint, sending one HTTP POST per call to next().
 * Each request carries the root path, the current skip offset and the type filter. Every call to
 * next() adds the page's item count to a running total, and it ends iteration once that total
 * matches the node's total count or a page comes back empty. The instance keeps its paging state
 * across calls, so each iterator walks one listing once.
 */
package com.renterio.aspera.connector.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renterio.aspera.connector.api.entities.AsperaCriteria;
import com.renterio.aspera.connector.api.entities.AsperaFilesBrowseResult;
import com.renterio.aspera.connector.api.entities.AsperaUploadFilter;

import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.Response.Status;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.runtime.api.Framework;

public class AsperaBrowseFilesIterator implements Iterator<AsperaFilesBrowseResult> {
    private static final Logger log = LogManager.getLogger(AsperaBrowseFilesIterator.class);

    protected AsperaNodeService asperaNodeService;
    protected String path;
    protected String endpoint;
    /**
     * Starts true, so the first next() always sends a request, even for an empty folder.
     */
    protected boolean hasNext = true;
    /**
     * Offset sent in the criteria. It advances by PAGE_COUNT per page rather than by the number of
     * items received.
     */
    protected int skip;
    protected int totalRetrieved;
    protected List<AsperaUploadFilter.Type> types;

    public AsperaBrowseFilesIterator(String path, List<AsperaUploadFilter.Type> types) {
        this.path = path;
        this.types = types;
        asperaNodeService = Framework.getService(AsperaNodeService.class);
        // Built once here and reused for every page.
        endpoint = asperaNodeService.getAsperaServerUrl() + "/files/browse";
    }

    @Override public boolean hasNext() {
        return hasNext;
    }

    @Override public AsperaFilesBrowseResult next() {
        try {
            AsperaFilesBrowseResult asperaFilesBrowseResult = getAsperaFilesBrowseResult();
            totalRetrieved += asperaFilesBrowseResult.getItemsCount();
            // Pages of 100, 100 and 50 items from a total of 250 raise totalRetrieved to 100, 200
            // and 250, so iteration stops after the third page. The empty-page test also stops
            // iteration when the total is never matched exactly.
            if (totalRetrieved == asperaFilesBrowseResult.getTotalCount()
                    || asperaFilesBrowseResult.getItems().isEmpty()) {
                hasNext = false;
            } else {
                skip += AsperaCriteria.PAGE_COUNT;
            }
            log.trace("End requesting Aspera Node on path {} Result {}", path, asperaFilesBrowseResult);

            return asperaFilesBrowseResult;
        } catch (Exception e) {
            // Every failure, including HTTP errors, reaches the caller as an unchecked
            // RenterioException.
            throw new RenterioException(e);
        }
    }

    protected AsperaFilesBrowseResult getAsperaFilesBrowseResult() {
        // The same mapper serialises the criteria and parses the response.
        ObjectMapper mapper = new ObjectMapper();
        log.info("Start requesting Aspera Node on path {}, skip {}, type {}", path, skip, types);

        AsperaCriteria criteria = new AsperaCriteria(path, skip);
        criteria.addFilter(new AsperaUploadFilter(types));

        // A client is fetched from the service for every page and closed when the page is done.
        try (CloseableHttpClient client = asperaNodeService.getAsperaNodeHttpClient()) {

            HttpPost httppost = new HttpPost(endpoint);
            httppost.addHeader(HttpHeaders.ACCEPT, "application/json");
            httppost.setEntity(new StringEntity(mapper.writeValueAsString(criteria)));

            // Only a 200 status is parsed. Any other status becomes an exception carrying the code
            // and the reason phrase.
            try (CloseableHttpResponse asperaResponse = client.execute(httppost)) {
                Status status = Status.fromStatusCode(asperaResponse.getStatusLine().getStatusCode());
                if (Status.OK == status) {
                    return mapper.readValue(asperaResponse.getEntity().getContent(), AsperaFilesBrowseResult.class);
                } else {
                    throw new RenterioException(
                            String.format("Error when browsing files: (code: %d) - %s", status.getStatusCode(),
                                    status.getReasonPhrase()));
                }
            }
        } catch (Exception e) {
            // This also catches the RenterioException thrown above for a non-OK status and wraps
            // it again.
            throw new RenterioException(e);
        }
    }

    @Override public void remove() {
        throw new UnsupportedOperationException();
    }
}
