/*
 * Exercises the transfer REST endpoints under /api/v1 over real HTTP against the server that
 * TestPlatform.start brings up once before the tests run. Every request goes through call, which
 * sends basic auth built from the user name and a fixed password part, so only the user name
 * changes between callers. json asserts the expected status and parses the body. createTransfer
 * posts an asperaCreateTransferRequest with extra fields spliced into the JSON. Tests cover
 * creation, per-file status counts, rights, the upload and download flows, and deleting files from
 * a transfer.
 */
package org.renterio.ecm.restapi.server.jaxrs.aspera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renterio.aspera.connector.TestPlatform;
import com.renterio.aspera.connector.api.AsperaTransferSpecs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST objects under /api/v1/aspera, over HTTP against the launcher's server.
 */
public class AsperaRestTest {

    /**
     * One mapper is shared by all tests; it is used here only to parse response bodies.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Header name sent with the value "transfers"; responses then carry the computed counts under
     * /contextParameters/transfers.
     */
    protected static final String ENRICHER = "enrichers-document";

    @BeforeAll
    public static void start() {
        // Returns at once if the platform is already up, so other test classes can call it too.
        TestPlatform.start();
    }

    /**
     * The headers varargs are read as name/value pairs. An odd count fails at headers[i + 1] with
     * an index error, and an empty user encodes ":x", which the server answers with 401.
     */
    protected static HttpResponse<String> call(String user, String method, String path, String body,
            String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://localhost:" + TestPlatform.restPort + "/api/v1/" + path))
                                                 .header("Authorization", "Basic " + Base64.getEncoder()
                                                                                           .encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)))
                                                 .header("Content-Type", "application/json")
                                                 .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                                                         : HttpRequest.BodyPublishers.ofString(body));
        // Steps by two so that each header name is followed by its value.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // A new client is built for each call, and send blocks until the whole body is read as a
        // string.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The body is used as the assertion message, so a wrong status shows the server's reply in the
     * failure.
     */
    protected static JsonNode json(HttpResponse<String> response, int status) throws Exception {
        assertEquals(status, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    /**
     * fields must start with a comma because they are appended after the entity-type property; an
     * empty string sends the minimal request.
     */
    protected static JsonNode createTransfer(String user, String fields) throws Exception {
        return json(call(user, "POST", "aspera/transfer",
                "{\"entity-type\":\"asperaCreateTransferRequest\"" + fields + "}"), 200);
    }

    @Test
    public void createTransferForTheUserOrItsTarget() throws Exception {
        // With no fields, the transfer comes back as a draft titled "<user> Import", with
        // auto-complete off and the user's workspace as its target.
        JsonNode transfer = createTransfer("rest-ann", "");
        assertEquals("Transfer", transfer.get("type").asText());
        assertEquals("draft", transfer.get("state").asText());
        assertEquals("rest-ann Import", transfer.get("title").asText());
        assertFalse(transfer.at("/properties/ca:auto-complete").asBoolean());
        String workspace = transfer.at("/properties/ca:targetDoc").asText();
        // The target is stored as a document id, so it is resolved through id/ to check the
        // workspace path.
        assertEquals("/UserWorkspaces/rest-ann", json(call("rest-ann", "GET", "id/" + workspace, null), 200).get("path").asText());

        // Passing autoComplete and targetDocId overrides both defaults at creation.
        JsonNode targeted = createTransfer("rest-ann", ",\"autoComplete\":true,\"targetDocId\":\"" + workspace + "\"");
        assertEquals(workspace, targeted.at("/properties/ca:targetDoc").asText());
        assertTrue(targeted.at("/properties/ca:auto-complete").asBoolean());
        // Any entity-type other than asperaCreateTransferRequest is rejected with 400.
        assertEquals(400, call("rest-ann", "POST", "aspera/transfer", "{\"entity-type\":\"other\"}").statusCode());
    }

    @Test
    public void readTransferWithTheStatusOfItsFiles() throws Exception {
        String id = createTransfer("rest-ann", "").get("uid").asText();
        // The generic document endpoint writes ca:files directly, so the test controls each
        // entry's status.
        json(call("rest-ann", "PUT", "id/" + id, "{\"properties\":{\"ca:files\":["
                + "{\"filename\":\"a\",\"kind\":\"file\",\"status\":\"COMPLETED\"},"
                + "{\"filename\":\"b\",\"kind\":\"file\",\"status\":\"ERROR\"},"
                + "{\"filename\":\"c\",\"kind\":\"file\",\"status\":\"UPLOADING\"}]}}"), 200);
        // The enricher counts COMPLETED as success, ERROR as error and UPLOADING as pending,
        // giving 1, 1, 1 and a total of 3.
        JsonNode status = json(call("rest-ann", "GET", "aspera/transfer/" + id, null, ENRICHER, "transfers"), 200)
                .at("/contextParameters/transfers/status");
        assertEquals("{\"error\":1,\"success\":1,\"pending\":1,\"total\":3}", status.toString());
        // The /status variant returns the same transfer, but without the enricher header its
        // contextParameters stay empty.
        JsonNode viaStatus = json(call("rest-ann", "GET", "aspera/transfer/" + id + "/status", null), 200);
        assertEquals(id, viaStatus.get("uid").asText());
        assertTrue(viaStatus.get("contextParameters").isEmpty());
        // An unknown uid answers 404, as does PUT on aspera/transfer/complete with no id in front
        // of it.
        assertEquals(404, call("rest-ann", "GET", "aspera/transfer/" + UUID.randomUUID(), null).statusCode());
        assertEquals(404, call("rest-ann", "PUT", "aspera/transfer/complete", null).statusCode());
        // The empty user name gives the ":x" credentials, which are refused with 401.
        assertEquals(401, call("", "GET", "aspera/transfer/" + id, null).statusCode());
    }

    /**
     * rest-bob did not create the transfer and is refused with 401 on both the update and the
     * complete calls, while its creator and Administrator are accepted.
     */
    @Test
    public void onlyAUserWithReadWriteChangesTheTransfer() throws Exception {
        String id = createTransfer("rest-ann", "").get("uid").asText();
        // Updates use the same entity-type as creation; here only autoComplete changes.
        String autoComplete = "{\"entity-type\":\"asperaCreateTransferRequest\",\"autoComplete\":true}";
        assertEquals(401, call("rest-bob", "PUT", "aspera/transfer/" + id, autoComplete).statusCode());
        assertEquals(401, call("rest-bob", "PUT", "aspera/transfer/" + id + "/complete", null).statusCode());
        assertTrue(json(call("rest-ann", "PUT", "aspera/transfer/" + id, autoComplete), 200)
                .at("/properties/ca:auto-complete").asBoolean());
        assertEquals(200, call("Administrator", "PUT", "aspera/transfer/" + id, autoComplete).statusCode());
    }

    @Test
    public void uploadSpecsStartTheTransferThenItsFilesAreImported() throws Exception {
        // The local file holds three bytes, matching the size recorded in the ca:files entry
        // below.
        String id = createTransfer("rest-ann", "").get("uid").asText();
        Path local = Files.writeString(Files.createTempDirectory("local").resolve("a.txt"), "abc");
        json(call("rest-ann", "PUT", "id/" + id, "{\"properties\":{\"ca:files\":["
                + "{\"filename\":\"a.txt\",\"kind\":\"file\",\"size\":3,\"status\":\"UPLOADING\"}]}}"), 200);
        // destinationDir is the transfer id, so the upload lands under the node folder named after
        // the transfer.
        JsonNode specs = json(call("rest-ann", "POST", "aspera/transfer/" + id + "/upload",
                "{\"entity-type\":\"asperaTransferRequest\",\"transfers\":[\"" + local + "\"],\"destinationDir\":\"" + id + "\"}"), 200);
        // The returned spec uses token authentication and carries the transfer id as a tag, which
        // ties node activity back to this document.
        assertEquals("token", specs.at("/transfer_specs/0/transfer_spec/authentication").asText());
        assertEquals(id, specs.at("/transfer_specs/0/transfer_spec/tags/renterio/transferId").asText());
        // Asking for upload specs moves the transfer from draft to started.
        assertEquals("started", json(call("rest-ann", "GET", "aspera/transfer/" + id, null), 200).get("state").asText());

        // Posts each spec to the node the way a sending client would, so the node records a
        // transfer for it.
        TestPlatform.send(MAPPER.treeToValue(specs, AsperaTransferSpecs.class));
        // complete only moves the transfer to pending; the import itself runs later as background
        // work.
        assertEquals("pending", json(call("rest-ann", "PUT", "aspera/transfer/" + id + "/complete", null), 200)
                .get("state").asText());
        // Waits for that work before reading the final state, which is completed with one
        // successful file.
        TestPlatform.awaitWorks();
        JsonNode done = json(call("rest-ann", "GET", "aspera/transfer/" + id, null, ENRICHER, "transfers"), 200);
        assertEquals("completed", done.get("state").asText());
        assertEquals(1, done.at("/contextParameters/transfers/status/success").asInt());
        // Each imported file entry records the id of the document created for it, here titled
        // a.txt.
        String created = done.at("/properties/ca:files/0/createdDocId").asText();
        assertEquals("a.txt", json(call("rest-ann", "GET", "id/" + created, null), 200).get("title").asText());
    }

    @Test
    public void downloadSpecsWithOrWithoutATransfer() throws Exception {
        // Download sources are read from the node storage, so the file is written there directly.
        Files.createDirectories(TestPlatform.storage.resolve("rest-dl"));
        Files.writeString(TestPlatform.storage.resolve("rest-dl/r.pdf"), "r");
        // Each entry is "source:name"; the same name is asked for twice.
        String request = "{\"entity-type\":\"asperaTransferRequest\",\"transfers\":[\"/rest-dl/r.pdf:r.pdf\",\"/rest-dl/r.pdf:r.pdf\"]}";
        JsonNode specs = json(call("rest-bob", "POST", "aspera/transfer/download", request), 200);
        // The repeated name gets its index, so the second r.pdf becomes r_1.pdf.
        assertEquals("r_1.pdf", specs.at("/transfer_specs/0/transfer_spec/paths/1/destination").asText());
        // A transfer created with type download makes its download specs use direction receive.
        String id = createTransfer("rest-ann", ",\"type\":\"download\"").get("uid").asText();
        assertEquals("receive", json(call("rest-bob", "POST", "aspera/transfer/" + id + "/download", request), 200)
                .at("/transfer_specs/0/transfer_spec/direction").asText());
        // A source missing from storage answers 404, and an empty transfers list answers 500.
        assertEquals(404, call("rest-bob", "POST", "aspera/transfer/download",
                "{\"entity-type\":\"asperaTransferRequest\",\"transfers\":[\"/rest-dl/none:n\"]}").statusCode());
        assertEquals(500, call("rest-bob", "POST", "aspera/transfer/download",
                "{\"entity-type\":\"asperaTransferRequest\",\"transfers\":[]}").statusCode());
    }

    @Test
    public void deleteFilesFromTheTransferAndTheNode() throws Exception {
        String id = createTransfer("rest-ann", "").get("uid").asText();
        // The file exists both on node storage under the transfer id and as an entry in ca:files,
        // so the test can check both removals.
        Files.createDirectories(TestPlatform.storage.resolve(id));
        Files.writeString(TestPlatform.storage.resolve(id + "/a.txt"), "a");
        json(call("rest-ann", "PUT", "id/" + id, "{\"properties\":{\"ca:files\":["
                + "{\"filename\":\"a.txt\",\"kind\":\"file\"},{\"filename\":\"b.txt\",\"kind\":\"file\"}]}}"), 200);
        // Deleting a.txt returns the updated transfer, with only b.txt left in ca:files and a.txt
        // gone from storage.
        JsonNode transfer = json(call("rest-ann", "POST", "aspera/transfer/" + id + "/files/delete/",
                "{\"entity-type\":\"asperaTransferFilesRequest\",\"paths\":[\"a.txt\"]}"), 200);
        assertEquals(1, transfer.at("/properties/ca:files").size());
        assertEquals("b.txt", transfer.at("/properties/ca:files/0/filename").asText());
        assertFalse(Files.exists(TestPlatform.storage.resolve(id + "/a.txt")));
        // A user who did not create the transfer gets 401 and cannot delete its files.
        assertEquals(401, call("rest-bob", "POST", "aspera/transfer/" + id + "/files/delete/",
                "{\"entity-type\":\"asperaTransferFilesRequest\",\"paths\":[\"b.txt\"]}").statusCode());
    }
}
