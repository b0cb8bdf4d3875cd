package com.renterio.aspera.connector.service;

import com.renterio.aspera.connector.adapter.Transfer;
import com.renterio.aspera.connector.api.AsperaTransfer;
import com.renterio.aspera.connector.api.AsperaTransferRequests;
import com.renterio.aspera.connector.api.AsperaTransferSpecs;
import com.renterio.aspera.connector.api.entities.AsperaFilesBrowseResult;
import com.renterio.aspera.connector.api.entities.AsperaUploadFilter;

import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.CloseableHttpClient;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;

/**
 * Service for the Aspera Node API: it builds transfer specs, syncs and reads transfers, browses
 * and deletes files.
 */
public interface AsperaNodeService {

    /**
     * Gets a download transfer specs request built with the provided parameters
     * @param paths the paths to download from Aspera
     * @param tag the tag to put on the transfer
     */
    AsperaTransferRequests getDownloadSpecsRequest(List<String> paths, String tag);

    /**
     * Gets an upload transfer specs request built from the provided paths
     * @param path the Aspera root path to upload to
     * @param paths a list of asset paths
     * @param transferId the transfer id
     */
    AsperaTransferRequests getUploadSpecsRequest(String path, List<String> paths, String transferId);

    /**
     * Updates transfer status for files
     * @param transfer the transfer to update
     */
    @Deprecated DocumentModel updateTransferStatuses(Transfer transfer);

    /**
     * Synchronizes an Aspera Transfer (up/download) to Renterio
     * @param session the session to use
     * @param transferId the Aspera transfer identifier
     */
    void syncTransfer(CoreSession session, String transferId);

    /**
     * Gets an Aspera Transfer by its identifier
     * @param transferId the transfer identifier
     * @return the AsperaTransfer entity
     */
    AsperaTransfer getAsperaTransfer(String transferId);

    /**
     * Gets the Aspera transfers matching the given parameters as a JSON blob
     * @param action the transfer action, upload or download, that picks the key pair
     * @param afterTime the node's after_time filter, left out when empty
     * @param tags the tag value, looked up under the "renterio." prefix, left out when empty
     * @param count the node's count limit, left out unless positive
     * @return A Blob representation of the list of the transfers
     */
    Blob getAsperaTransfersAsBlob(String action, String afterTime, String tags, int count);

    /**
     * Executes a request to the Aspera setup endpoint of an action
     * @param action the transfer action, upload or download, that names the endpoint
     * @param request the AsperaTransferRequests related to the endpoint
     * @return the AsperaTransferSpecs response
     */
    AsperaTransferSpecs executeAsperaTransferSpecsRequest(String action, AsperaTransferRequests request);

    /**
     * Gets the files list matching the filterTypes starting from a given Aspera root path.
     * @param path the Aspera root path to crawl from
     * @param filterTypes the type of file to retrieve
     * @return An AsperaFilesBrowseResult list of selected files and folders
     */
    List<AsperaFilesBrowseResult> browseAsperaFiles(String path, List<AsperaUploadFilter.Type> filterTypes);

    /**
     * Deletes files of an Aspera transfer
     * @return a boolean indicating the success of the operation
     */
    boolean delete(CoreSession session, String transferId, List<String> fileNames);

    /**
     * Gets the corresponding Aspera transfers endpoint from given query parameters
     * @param queryParams the query parameters
     * @return the endpoint
     */
    String getAsperaTransfersEndpointWithParams(Map<String, String> queryParams);

    /**
     * Base URL of the Aspera Node. Callers append paths such as "/files/browse" to it directly.
     */
    String getAsperaServerUrl();

    /**
     * The browse iterator closes the returned client after each request, so every call must give a
     * client that the caller may close.
     */
    CloseableHttpClient getAsperaNodeHttpClient();

}
