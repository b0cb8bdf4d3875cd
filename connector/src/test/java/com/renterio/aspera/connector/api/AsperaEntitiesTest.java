/*
 * Checks the JSON that AsperaNodeServiceImpl builds for upload and download spec requests, the
 * JSON written for browse criteria, and how browse replies and node transfer entities are read
 * back. Everything goes through a plain ObjectMapper on directly built objects, without starting
 * the platform.
 */
package com.renterio.aspera.connector.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renterio.aspera.connector.api.entities.AsperaCriteria;
import com.renterio.aspera.connector.api.entities.AsperaFilesBrowseResult;
import com.renterio.aspera.connector.api.entities.AsperaTransferEntity;
import com.renterio.aspera.connector.api.entities.AsperaUploadFilter;
import com.renterio.aspera.connector.service.AsperaNodeServiceImpl;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The JSON of the requests sent to the node and of its browse replies.
 */
public class AsperaEntitiesTest {

    protected final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void uploadRequestSendsEachPathWithItsNameAsDestination() {
        // Both string arguments are t1, so the destination root and the transferId tag are checked
        // only for that shared value.
        AsperaTransferRequests request = new AsperaNodeServiceImpl().getUploadSpecsRequest("t1",
                List.of("/home/u/a.txt", "/home/u/docs"), "t1");
        JsonNode content = mapper.valueToTree(request).at("/transfer_requests/0/transfer_request");
        assertEquals("/t1", content.get("destination_root").asText());
        assertEquals("t1", content.at("/tags/renterio/transferId").asText());
        assertEquals("/home/u/a.txt", content.at("/paths/0/source").asText());
        // Each destination is the last segment of its source: a.txt for the file, docs for the
        // folder.
        assertEquals("a.txt", content.at("/paths/0/destination").asText());
        assertEquals("docs", content.at("/paths/1/destination").asText());
    }

    @Test
    public void downloadRequestGivesRepeatedNamesTheirIndex() {
        // Entries are "source:name"; the empty last argument is passed through as is.
        AsperaTransferRequests request = new AsperaNodeServiceImpl().getDownloadSpecsRequest(
                List.of("/x/1:r.pdf", "/x/2:r.pdf", "/x/3:s.pdf", "/x/4:r.pdf"), "");
        JsonNode paths = mapper.valueToTree(request).at("/transfer_requests/0/transfer_request/paths");
        assertEquals("/x/2", paths.at("/1/source").asText());
        // A repeated name gets its list index before the extension: the r.pdf at position 1
        // becomes r_1.pdf and the one at position 3 becomes r_3.pdf, while the unique s.pdf stays
        // unchanged.
        assertEquals(List.of("r.pdf", "r_1.pdf", "s.pdf", "r_3.pdf"),
                List.of(paths.at("/0/destination").asText(), paths.at("/1/destination").asText(),
                        paths.at("/2/destination").asText(), paths.at("/3/destination").asText()));
    }

    @Test
    public void browseCriteriaCarriesItsPageAndFilterTypes() {
        // With a page size of PAGE_COUNT (100), a skip of 200 asks for the third page.
        AsperaCriteria criteria = new AsperaCriteria("/t1/", 200);
        criteria.addFilter(new AsperaUploadFilter(List.of(AsperaUploadFilter.Type.DIRECTORY)));
        // The second filter's types are appended to the first, giving directory then file, written
        // as their lower-case values.
        criteria.addFilter(new AsperaUploadFilter(List.of(AsperaUploadFilter.Type.FILE)));
        JsonNode json = mapper.valueToTree(criteria);
        assertEquals("/t1/", json.get("path").asText());
        assertEquals(200, json.get("skip").asInt());
        assertEquals(AsperaCriteria.PAGE_COUNT, json.get("count").asInt());
        assertEquals("[\"directory\",\"file\"]", json.at("/filters/types").toString());
    }

    @Test
    public void browseReplyIsReadWithItsParametersAndItemTypes() throws Exception {
        // The FILE type is given in upper case to check that types are read case-insensitively.
        AsperaFilesBrowseResult result = mapper.readValue("{\"self\":{\"path\":\"/t1\",\"type\":\"directory\"},"
                + "\"items\":[{\"path\":\"/t1/photos/2020\",\"basename\":\"2020\",\"type\":\"directory\"},"
                + "{\"path\":\"/t1/a.txt\",\"type\":\"FILE\",\"size\":3}],"
                + "\"parameters\":{\"skip\":0,\"count\":100},\"item_count\":2,\"total_count\":2}",
                AsperaFilesBrowseResult.class);
        assertEquals(100, result.getParameters().getCount());
        assertEquals(AsperaUploadFilter.Type.DIRECTORY, result.getItems().get(0).getUploadType());
        // An item's root is the segment below the first one: photos for /t1/photos/2020, and t1
        // for /t1/a.txt.
        assertEquals("photos", result.getItems().get(0).getRoot());
        assertEquals(AsperaUploadFilter.Type.FILE, result.getItems().get(1).getUploadType());
        assertEquals("t1", result.getItems().get(1).getRoot());
        // A type value with no matching constant reads as null.
        assertNull(AsperaUploadFilter.Type.fromValue("link"));
    }

    @Test
    public void transferFileRootIsTheFolderBelowTheTransfer() throws Exception {
        AsperaTransferEntity entity = mapper.readValue("{\"id\":\"n1\",\"files\":[{\"path\":\"/t1/photos/2020/x.jpg\"},"
                + "{\"path\":\"/photos/y.jpg\"},{\"path\":\"/a.txt\"}]}", AsperaTransferEntity.class);
        // For transfer files the root is photos both below /t1 and at top level, and empty for a
        // file directly under /.
        assertEquals(List.of("photos", "photos", ""),
                entity.getFiles().stream().map(AsperaTransferEntity.AsperaFile::getRoot).collect(Collectors.toList()));
    }
}
