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
     * @param policy policy to use
     */
    AsperaTransferRequests getDownloadSpecsRequest(List<String> paths, String policy);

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
     * Gets an AsperaTransfer from its identifier as a blob in the given format
     * @param transferId the transfer id
     * @param format the targeted format
     * @param filter File filter to return
     * @param filterCount the count of return items per filter
     * @return A Blob representation of the list of the file statuses
     */
    Blob getAsperaTransfersAsBlob(String transferId, String format, String filter, int filterCount);

    /**
     * Executes a request to an Aspera Endpoint
     * @param endpoint the targeted endpoint
     * @param request the AsperaTransferRequests related to the endpoint
     * @return the AsperaTransferSpecs response
     */
    AsperaTransferSpecs executeAsperaTransferSpecsRequest(String endpoint, AsperaTransferRequests request);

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
    boolean delete(CoreSession session, String asperaTransferId, List<String> files);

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
